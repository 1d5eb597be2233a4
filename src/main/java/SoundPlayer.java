/*
 * Plays music through one MMAPI player at a time, and short tones through Manager.playTone, while
 * enabled is set. Starting music always closes the player before it, and every audio failure is
 * caught and ignored.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music from the MIDI resources and short feedback tones, on MMAPI. A missing audio device is
 * ignored.
 */
class SoundPlayer {
   private Player player;
   /**
    * The resource id of the music playing, or -1.
    */
   int playing = -1;
   private boolean enabled = true;

   /**
    * Plays resource sound & 0x7fffffff loops times (-1 for ever) in place of what plays.
    */
   void postEvent(int sound, int loops) {
      // The old music stops even when sound is disabled.
      this.clearEvents();
      if (!this.enabled) {
         return;
      }

      // The mask clears the sign bit: 0x80000005 plays resource 5.
      this.playing = sound & 0x7fffffff;
      try {
         this.player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadBytes(this.playing)), "audio/midi");
         this.player.setLoopCount(loops);
         this.player.start();
      } catch (Exception e) {
      }
   }

   void clearEvents() {
      this.playing = -1;
      if (this.player != null) {
         this.player.close();
         this.player = null;
      }
   }

   /**
    * While disabled nothing plays.
    */
   void setEnabled(boolean enabled) {
      this.enabled = enabled;
      if (!enabled) {
         this.clearEvents();
      }
   }

   /**
    * Plays a short tone count times; sound -1 is the plain tone, any other value its note.
    */
   void scheduleEvent(int sound, int count) {
      if (!this.enabled) {
         return;
      }

      try {
         for(int i = 0; i < count; ++i) {
            // Each tone lasts 60 ms at volume 80.
            Manager.playTone(sound == -1 ? 72 : sound, 60, 80);
         }
      } catch (Exception e) {
      }
   }
}
