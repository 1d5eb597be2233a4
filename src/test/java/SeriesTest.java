/*
 * Plays series rounds from the menus. newSeries walks to the first round's intro, screen 22.
 * playRound goes through one round's states, closing each dialog, and returns the story and
 * standings texts. The tests cover a full six-round series with its final rank, unlock and record,
 * and check that a series in progress survives a MIDlet restart or is cleared by starting a new
 * one. CheatTest also reaches its intro screen through newSeries.
 */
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
      // Screen 16 is the difficulty list, where only the first item opens on a first series.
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
      // A round runs through states 3 (intro), 13 (story), 1 (race), 12 (results) and 14
      // (standings). Each is awaited for at most 10 s, except the race, which drive ends.
      Game.until(3, 10000);
      Game.press(Game.SELECT);
      Game.until(13, 10000);
      String story = Game.dialog();
      Game.until(1, 10000);
      Game.drive(0, 400000);
      Game.until(12, 10000);
      Game.dialog();
      Game.until(14, 10000);
      // The story and standings are joined with "|" so that one check can search both.
      return story + "|" + Game.dialog();
   }

   @Test
   public void sixRoundsToTheFinalRankUnlockAndRecord() throws Exception {
      DCWheel2D game = Game.toMenu();
      newSeries();
      for(int round = 0; round < 6; ++round) {
         String texts = playRound();
         // The story text counts rounds from 1.
         assertTrue(texts, texts.startsWith("Easy series, round " + (round + 1)));
         assertTrue(texts, texts.contains("Standings"));
      }

      // After round 6 come state 15 (final rank), 9 (unlock message) and 10 (record), and 300 ms
      // later the main menu.
      Game.until(15, 10000);
      String rank = Game.dialog();
      assertEquals("You won the easy series!", rank);
      Game.until(9, 10000);
      assertEquals("Medium series and the forest track unlocked!", Game.dialog());
      Game.until(10, 10000);
      assertEquals("New record!", Game.dialog());
      Game.tick(300);
      assertEquals(GameMIDlet.MAIN_MENU, GameSettings.currentScreen());
      // Bit 2 of unlockedSeries is set by this win.
      assertEquals(2, ((Byte)Game.get(DCWheel2D.class, game, "unlockedSeries")).byteValue() & 2);
      assertTrue(GameMIDlet.scoreTable.topScores(0, 0)[0] > 0);
   }

   /**
    * Plays the first round of a new series, then starts the MIDlet again, to its main menu.
    */
   private static DCWheel2D restartAfterARound() throws Exception {
      Game.toMenu();
      newSeries();
      playRound();
      // Waiting for the next intro lets the finished round's progress reach storage, which flag 9
      // shows after the restart.
      Game.until(3, 10000);
      DCWheel2D game = Game.restart();
      // The two SELECTs pass the splash and hint screens as toMenu does, without its screen check.
      Game.tick(100);
      Game.press(Game.SELECT);
      Game.press(Game.SELECT);
      return game;
   }

   @Test
   public void continuesAfterTheMidletStartsAgain() throws Exception {
      DCWheel2D game = restartAfterARound();
      assertEquals(1, GameSettings.getFlag(9));
      Game.choose(0);
      // With flag 9 set, the first main menu item opens a series choice, where item 0 goes on with
      // the saved series.
      assertEquals(GameMIDlet.SERIES_CHOICE, GameSettings.currentScreen());
      Game.choose(0);
      assertEquals(22, GameSettings.currentScreen());
      Game.until(3, 10000);
      assertEquals(1, ((Byte)Game.get(DCWheel2D.class, game, "completedRounds")).byteValue());
      assertEquals("Round 1 of 3", ((String[])Game.get(DCWheel2D.class, game, "introTexts"))[1]);
      Game.press(Game.SELECT);
      Game.until(13, 10000);
      assertTrue(Game.dialog().startsWith("Easy series, round 2"));
   }

   @Test
   public void aNewSeriesClearsTheOneInProgress() throws Exception {
      restartAfterARound();
      // Item 1 on the series choice starts afresh: flag 9 is cleared and screen 41 follows within
      // 200 ms.
      Game.choose(0);
      Game.choose(1);
      Game.tick(200);
      assertEquals(41, GameSettings.currentScreen());
      assertEquals(0, GameSettings.getFlag(9));
      // the back move passes over the clearing screen to the choice
      Game.command("Back");
      Game.tick(100);
      assertEquals(GameMIDlet.SERIES_CHOICE, GameSettings.currentScreen());
   }
}
