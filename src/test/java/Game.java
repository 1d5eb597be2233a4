/*
 * Runs the game MIDlet under a headless MicroEmulator and gives tests a clock that only they move.
 * start and restart hand the MIDlet to take, which empties its thread field and caches the
 * emulator's repaint lock. From then on, every call that may paint (ticks, key presses and
 * releases, commands) runs under that lock, and each step adds 100 ms to the shared now. The
 * higher helpers choose, until, dialog and drive loop over press and tick with bounded tries, and
 * throw AssertionError when the awaited screen or state never comes.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts DCWheel2D in MicroEmulator, headless, and plays it through its canvas's keys and commands.
 * The MIDlet's own tick thread is stopped and the test turns the time.
 */
class Game {
   static final int UP = 50;
   static final int LEFT = 52;
   static final int SELECT = 53;
   static final int RIGHT = 54;
   static final int DOWN = 56;
   /**
    * Set by take on each start or restart and used by every static helper, so start must run
    * before any of them.
    */
   static DCWheel2D game;
   /**
    * Game time in ms passed to tick; take resets it to 0.
    */
   static int now;
   /**
    * MicroEmulator's event thread clears its pending paint under this lock without the lock that
    * a repaint takes to merge into it, so calls from the test thread that may repaint hold it.
    */
   private static Object paintLock;

   static DCWheel2D start() throws Exception {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "DCWheel2D"});
      return take();
   }

   /**
    * Destroys the MIDlet and starts a new one in the same emulator, which keeps the record stores.
    */
   static DCWheel2D restart() throws Exception {
      MIDletBridge.getMIDletAccess().destroyApp(true);
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      return take();
   }

   private static DCWheel2D take() throws Exception {
      game = (DCWheel2D)MIDletBridge.getCurrentMIDlet();
      now = 0;
      set(GameMIDlet.class, game, "thread", null);
      paintLock = get(EventDispatcher.class, get(Display.class, Display.getDisplay(game), "eventDispatcher"), "serviceRepaintsLock");
      Thread.sleep(200);
      return game;
   }

   /**
    * Starts the game and skips the splash and the hint screen to the main menu.
    */
   static DCWheel2D toMenu() throws Exception {
      start();
      tick(100);
      press(SELECT);
      tick(100);
      press(SELECT);
      tick(100);
      if (GameSettings.currentScreen() != GameMIDlet.MAIN_MENU) {
         throw new AssertionError("screen " + GameSettings.currentScreen() + " after the start");
      }

      return game;
   }

   static Object get(Class type, Object owner, String name) throws Exception {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   static void set(Class type, Object owner, String name, Object value) throws Exception {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(owner, value);
   }

   static int state() throws Exception {
      return ((Integer)get(DCWheel2D.class, game, "state")).intValue();
   }

   /**
    * Turns the time in 100 ms ticks, as the MIDlet's thread does.
    */
   static void tick(int ms) {
      // Rounds ms up to whole 100 ms steps: 250 gives three ticks and 0 gives none.
      for(int t = 0; t < ms; t += 100) {
         now += 100;
         synchronized(paintLock) {
            game.tick(100, now);
         }
      }
   }

   private static void keyDown(int keyCode) {
      synchronized(paintLock) {
         GameMIDlet.canvas.keyPressed(keyCode);
      }
   }

   private static void keyUp(int keyCode) {
      synchronized(paintLock) {
         GameMIDlet.canvas.keyReleased(keyCode);
      }
   }

   /**
    * Down and up both reach the canvas before any tick, so the game sees the whole press within
    * one step. hold keeps a key down across ticks instead.
    */
   static void press(int keyCode) {
      keyDown(keyCode);
      keyUp(keyCode);
      tick(100);
   }

   static void hold(int keyCode, int ms) {
      keyDown(keyCode);
      tick(ms);
      keyUp(keyCode);
   }

   /**
    * Chooses the command on the canvas with that label.
    */
   static void command(String label) throws Exception {
      // The first command whose label matches exactly is fired, followed by one tick so that the
      // game acts on it.
      Vector commands = (Vector)get(SoftKeyCanvas.class, GameMIDlet.canvas, "commands");
      for(int i = 0; i < commands.size(); ++i) {
         Command command = (Command)commands.elementAt(i);
         if (command.getLabel().equals(label)) {
            synchronized(paintLock) {
               GameMIDlet.canvas.commandAction(command, GameMIDlet.canvas);
            }

            tick(100);
            return;
         }
      }

      throw new AssertionError("no command " + label + " on screen " + GameSettings.currentScreen());
   }

   /**
    * Selects menu item index on the current menu.
    */
   static void choose(int index) {
      // Only DOWN is pressed, at most eight times, so index must be reachable within eight steps
      // down from the current selection.
      for(int i = 0; i < 8 && GameSettings.selected != index; ++i) {
         press(DOWN);
      }

      if (GameSettings.selected != index) {
         throw new AssertionError("no item " + index + " on screen " + GameSettings.currentScreen());
      }

      press(SELECT);
   }

   /**
    * Ticks until the state is reached, at most ms.
    */
   static void until(int state, int ms) throws Exception {
      // The state is checked before each tick, so a state that is already reached costs no time;
      // 10000 ms allows up to 100 ticks.
      for(int t = 0; t < ms && state() != state; t += 100) {
         tick(100);
      }

      if (state() != state) {
         throw new AssertionError("state " + state() + " where " + state + " was awaited");
      }
   }

   /**
    * Closes the dialog on show, page by page.
    */
   static String dialog() throws Exception {
      // The text is read once, after 800 ms, so the value returned is what dialogText holds before
      // any page is closed.
      tick(800);
      String text = (String)get(DCWheel2D.class, game, "dialogText");
      // At most ten pages are closed. Each pass presses SELECT, which ticks once, and then ticks a
      // further 100 ms.
      for(int i = 0; i < 10 && ((Boolean)get(DCWheel2D.class, game, "dialogShown")).booleanValue(); ++i) {
         press(SELECT);
         tick(100);
      }

      return text;
   }

   static int[][] cars() throws Exception {
      return (int[][])get(RoadRacer.class, null, "cars");
   }

   /**
    * Races until the finish, steering the player's car to lane (-1000 left, 0 centre, 1000
    * right of the road's curve) with the left and right keys.
    */
   static void drive(int lane, int ms) throws Exception {
      int held = 0;
      // Stops at whichever comes first: ms used up, the state leaving 1, or the round being
      // scored.
      for(int t = 0; t < ms && state() == 1 && !((Boolean)get(DCWheel2D.class, null, "roundScored")).booleanValue(); t += 100) {
         int[] player = cars()[0];
         // For example, a car at 300 on a curve height of 100, aiming at lane 0, gives an offset
         // of 200, which is over 120, so LEFT is held. Within ±120 no key is held.
         int offset = player[0] - RoadRacer.trackHeight(player[1]) - lane;
         int key = offset < -120 ? RIGHT : (offset > 120 ? LEFT : 0);
         // A key is changed only when the choice changes, so one key stays down across many ticks
         // rather than being pressed each tick.
         if (key != held) {
            if (held != 0) {
               keyUp(held);
            }

            if (key != 0) {
               keyDown(key);
            }

            held = key;
         }

         tick(100);
      }

      // Releases any key still held so the next helper starts with all keys up.
      if (held != 0) {
         keyUp(held);
      }
   }

   static Image paint() {
      Image image = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      game.paint(image.getGraphics());
      return image;
   }

   static int[] pixels(Image image) {
      // Row-major pixels, so row r starts at index r * width.
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return pixels;
   }
}
