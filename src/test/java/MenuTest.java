/*
 * Drives the main menu paths through the real MIDlet. Options toggles sound and the speed unit;
 * the unit is checked on the HUD pixels and again after a restart. High Scores lists each table,
 * and Exit stops the music and leaves no tick thread. Each test begins with Game.toMenu, which
 * starts the game from its splash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest {
   @Test
   public void soundSwitchStopsAndRestartsTheMusicAndUnitsChangeTheSpeedReadout() throws Exception {
      Game.toMenu();
      // Track 44 plays at the menu, and -1 is the value when nothing plays.
      assertEquals(44, GameMIDlet.soundPlayer.playing);
      Game.choose(4);
      assertEquals(GameMIDlet.OPTIONS, GameSettings.currentScreen());
      Game.choose(0);
      assertEquals(-1, GameMIDlet.soundPlayer.playing);
      assertEquals(1, GameSettings.getFlag(3));
      Game.choose(0);
      assertEquals(44, GameMIDlet.soundPlayer.playing);
      Game.choose(1);
      assertEquals(1, GameSettings.getFlag(14));
      Game.command("Back");
      Game.tick(100);
      assertEquals(GameMIDlet.MAIN_MENU, GameSettings.currentScreen());
      // in a race at a speed that reads 100 to 159 km/h, or 62 to 99 mph
      Game.choose(1);
      Game.press(Game.SELECT);
      Game.choose(0);
      Game.tick(100);
      Game.choose(0);
      Game.until(1, 10000);
      RoadRacer race = (RoadRacer)Game.get(DCWheel2D.class, Game.game, "race");
      // Speed is sampled after each 100 ms tick, so it can pass 10500 by up to one tick's gain;
      // the upper bound is asserted after the loop.
      while(race.getSpeed() < 10500) {
         Game.tick(100);
      }

      assertTrue(race.getSpeed() < 16800);
      int[] mph = readout();
      // Setting flag 14 to 0 in place and repainting must change the speed rows, so flag 14
      // selects the unit drawn.
      GameSettings.setFlag(14, 0);
      assertTrue(!Arrays.equals(mph, readout()));
      // the choice made in Options was saved, so a new start reads mph back
      Game.restart();
      assertEquals(1, GameSettings.getFlag(14));
   }

   /**
    * The rows of the HUD that hold the speed and its unit.
    */
   private static int[] readout() throws Exception {
      // needsRedraw is forced on before each paint, so both readouts are drawn under the same
      // condition.
      Game.set(DCWheel2D.class, Game.game, "needsRedraw", Boolean.TRUE);
      int[] pixels = Game.pixels(Game.paint());
      // Rows 29 to 43, because copyOfRange stops before row 44: 15 rows of screenWidth pixels.
      return Arrays.copyOfRange(pixels, 29 * GameMIDlet.screenWidth, 44 * GameMIDlet.screenWidth);
   }

   @Test
   public void highScoresShowEveryTable() throws Exception {
      Game.toMenu();
      // Table 2 is the one shown under "Forest track": 4321 heads it, above an entry of 0.
      GameMIDlet.scoreTable.submitScore(2, new int[]{4321}, null);
      Game.choose(3);
      assertEquals(GameMIDlet.HIGH_SCORES, GameSettings.currentScreen());
      String shown = String.join("\n", (String[])Game.get(TextMenu.class, null, "prompt"));
      // The prompt is read before DOWN, so it holds the whole listing; the press only checks that
      // it turns to page 1.
      Game.press(Game.DOWN);
      assertEquals(1, Game.get(TextMenu.class, null, "page"));
      assertTrue(shown, shown.contains("Series") && shown.contains("Coast track") && shown.contains("Forest track") && shown.contains("Desert track"));
      assertTrue(shown, shown.contains("Forest track\n1. 4321\n2. 0"));
      Game.command("Back");
      Game.tick(100);
      assertEquals(GameMIDlet.MAIN_MENU, GameSettings.currentScreen());
   }

   @Test
   public void exitEndsTheMidlet() throws Exception {
      DCWheel2D game = Game.toMenu();
      Game.choose(5);
      assertEquals(-1, GameMIDlet.soundPlayer.playing);
      assertEquals(null, Game.get(GameMIDlet.class, game, "thread"));
   }
}
