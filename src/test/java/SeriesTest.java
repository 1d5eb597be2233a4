import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SeriesTest {
   /**
    * Plays the series screens from the main menu to the first round's intro.
    */
   static void newSeries() throws Exception {
      Game.choose(0);
      assertEquals(41, GameSettings.currentScreen());
      Game.press(Game.SELECT);
      assertEquals(16, GameSettings.currentScreen());
      // Medium is locked on a first series
      Game.choose(1);
      assertEquals(16, GameSettings.currentScreen());
      Game.choose(0);
      assertEquals(22, GameSettings.currentScreen());
   }

   /**
    * From a round's intro screen: the story, the race, the results and the standings.
    */
   static String playRound() throws Exception {
      Game.until(3, 3000);
      Game.press(Game.SELECT);
      Game.until(13, 3000);
      String story = Game.dialog();
      Game.until(1, 3000);
      Game.drive(0, 400000);
      Game.until(12, 3000);
      Game.dialog();
      Game.until(14, 3000);
      return story + "|" + Game.dialog();
   }

   @Test
   public void sixRoundsToTheFinalRankUnlockAndRecord() throws Exception {
      DCWheel2D game = Game.toMenu();
      newSeries();
      for(int round = 0; round < 6; ++round) {
         String texts = playRound();
         assertTrue(texts, texts.startsWith("Easy series, round " + (round + 1)));
         assertTrue(texts, texts.contains("Standings"));
      }

      Game.until(15, 3000);
      String rank = Game.dialog();
      assertEquals("You won the easy series!", rank);
      Game.until(9, 3000);
      assertEquals("Medium series and the forest track unlocked!", Game.dialog());
      Game.until(10, 3000);
      assertEquals("New record!", Game.dialog());
      Game.tick(300);
      assertEquals(GameMIDlet.MAIN_MENU, GameSettings.currentScreen());
      assertEquals(2, ((Byte)Game.get(DCWheel2D.class, game, "unlockedFlags")).byteValue() & 2);
      assertTrue(GameMIDlet.carStraight.topScores(0, 0)[0] > 0);
   }
}
