/*
 * Checks that two key sequences typed on a series round's intro screen first switch the static
 * cheatOn flag on and then raise both unlock counters to 6, and that with the cheat on, key 48
 * ends the race in first place. Private fields are read by reflection through Game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
   private static final int[] FIRST = {54, 54, 56, 54, 55, 51, 55, 50};
   private static final int[] SECOND = {54, 54, 56, 54, 55, 51, 54, 50};

   private static boolean cheatOn() throws Exception {
      return ((Boolean)Game.get(DCWheel2D.class, null, "cheatOn")).booleanValue();
   }

   @Test
   public void sequencesOnTheRoundIntroTurnTheCheatOnAndUnlock() throws Exception {
      DCWheel2D game = Game.toMenu();
      SeriesTest.newSeries();
      Game.until(3, 10000);
      // All but the last key of the first sequence leave the flag off, so it turns on only with
      // the final key.
      for(int i = 0; i < FIRST.length - 1; ++i) {
         Game.press(FIRST[i]);
      }

      assertFalse(cheatOn());
      Game.press(FIRST[FIRST.length - 1]);
      assertTrue(cheatOn());
      assertEquals(0, ((Byte)Game.get(DCWheel2D.class, game, "unlockedSeries")).byteValue());
      // The second sequence differs from the first only in its seventh key.
      for(int i = 0; i < SECOND.length; ++i) {
         Game.press(SECOND[i]);
      }

      assertEquals(6, ((Byte)Game.get(DCWheel2D.class, game, "unlockedSeries")).byteValue());
      assertEquals(6, ((Byte)Game.get(DCWheel2D.class, game, "unlockedTracks")).byteValue());
      // with the cheat on, key 0 finishes the race in first place
      Game.press(Game.SELECT);
      Game.until(13, 10000);
      Game.dialog();
      Game.until(1, 10000);
      Game.tick(3500);
      Game.press(48);
      Game.tick(100);
      assertTrue(((Boolean)Game.get(DCWheel2D.class, null, "roundScored")).booleanValue());
      assertEquals(1, Game.get(DCWheel2D.class, game, "rankPlace"));
   }
}
