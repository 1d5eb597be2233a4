/*
 * Plays single races and time trials from the menu to their ends, steering with Game.drive. It
 * checks the results dialogs and records, the control lock during the countdown, the obstacle
 * effects, the 5 s run-on after the finish, and the pause menu. startRace is the path shared from
 * the main menu to state 1, and field and race read DCWheel2D's private fields of the current
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RaceTest {
   /**
    * From the main menu: mode entry, driver, difficulty and track, to the start of the race.
    */
   static DCWheel2D startRace(int entry, int track) throws Exception {
      DCWheel2D game = Game.toMenu();
      Game.choose(entry);
      // Every mode entry leads to screen 41. Only entry 1 adds screen 42, where the first item is
      // picked, before the track list on screen 17.
      assertEquals(41, GameSettings.currentScreen());
      Game.press(Game.SELECT);
      if (entry == 1) {
         assertEquals(42, GameSettings.currentScreen());
         Game.choose(0);
      }

      Game.tick(100);
      assertEquals(17, GameSettings.currentScreen());
      Game.choose(track);
      Game.until(1, 10000);
      return game;
   }

   static int field(String name) throws Exception {
      return ((Integer)Game.get(DCWheel2D.class, Game.game, name)).intValue();
   }

   static RoadRacer race() throws Exception {
      return (RoadRacer)Game.get(DCWheel2D.class, Game.game, "race");
   }

   @Test
   public void singleRaceToItsResultAndRecord() throws Exception {
      Game.toMenu();
      Game.choose(1);
      Game.press(Game.SELECT);
      Game.choose(0);
      Game.tick(100);
      // the forest track is locked
      Game.choose(1);
      assertEquals(17, GameSettings.currentScreen());
      Game.choose(0);
      Game.until(1, 10000);
      // Six cars: the player at index 0, as drive assumes, and five rivals.
      assertEquals(6, Game.cars().length);
      Game.drive(0, 400000);
      Game.until(8, 10000);
      String result = Game.dialog();
      assertTrue(result, result.startsWith("Place bonus: "));
      Game.until(10, 10000);
      assertEquals("New record!", Game.dialog());
      Game.tick(300);
      assertEquals(GameMIDlet.MAIN_MENU, GameSettings.currentScreen());
      // A single race on track 0 scores into table 1, the same table that the time trial below
      // leaves at 0.
      assertTrue(GameMIDlet.scoreTable.topScores(1, 0)[0] > 0);
   }

   @Test
   public void timeTrialRunsThreeLapsAlone() throws Exception {
      startRace(2, 0);
      // A time trial sets up only the player's car.
      assertEquals(1, Game.cars().length);
      Game.drive(0, 400000);
      Game.until(8, 10000);
      int[] laps = RoadRacer.getPlayerLapTimes();
      assertTrue(laps[0] > 0 && laps[1] > 0 && laps[2] > 0);
      String result = Game.dialog();
      assertTrue(result, result.startsWith("Lap 1: "));
      Game.tick(300);
      assertEquals(GameMIDlet.MAIN_MENU, GameSettings.currentScreen());
      assertEquals(0, GameMIDlet.scoreTable.topScores(1, 0)[0]);
   }

   @Test
   public void countdownSteeringObstaclesAndFinish() throws Exception {
      startRace(1, 0);
      // cars[0][1] is the distance along the track and cars[0][0] the lateral position, as drive
      // also reads them.
      int start = Game.cars()[0][1];
      // no control and no movement during the 3 s countdown
      Game.hold(Game.RIGHT, 2000);
      assertEquals(start, Game.cars()[0][1]);
      assertEquals(0, Game.cars()[0][0]);
      Game.tick(1000);
      Game.hold(Game.RIGHT, 500);
      int right = Game.cars()[0][0];
      assertTrue(right > 0);
      Game.hold(Game.LEFT, 800);
      assertTrue(Game.cars()[0][0] < right);
      // kind 3 in the centre lane gives a boost and 250 points, kind 2 on the right a spin, kind 1
      // on the left a warning
      boolean boost = false;
      boolean spin = false;
      boolean warning = false;
      for(int t = 0; t < 60000 && !(boost && spin && warning); t += 100) {
         // The lane target changes as each effect is seen: centre until the boost, then right
         // (1000) until the spin, then left (-1000) for the warning, 100 ms of driving per pass.
         Game.drive(boost ? (spin ? -1000 : 1000) : 0, 100);
         boost |= field("extraPoints") > 0;
         spin |= RoadRacer.spinning;
         warning |= field("warningTimer") > 0;
      }

      assertTrue(boost + " " + spin + " " + warning, boost && spin && warning);
      Game.drive(0, 400000);
      // the finish is scored once and the race goes on for 5 s
      assertTrue(((Boolean)Game.get(DCWheel2D.class, null, "roundScored")).booleanValue());
      assertEquals(1, Game.state());
      int placeBonus = field("rankPlace");
      assertTrue(placeBonus >= 1 && placeBonus <= 6);
      // drive returns on the tick that scores the round. State 1 still holds 4800 ms later and
      // turns to 2 within the next 400 ms.
      Game.tick(4800);
      assertEquals(1, Game.state());
      Game.tick(400);
      assertEquals(2, Game.state());
   }

   @Test
   public void pauseMenuResumesRestartsAndQuits() throws Exception {
      DCWheel2D game = startRace(1, 0);
      Game.drive(0, 6000);
      Game.command("Back");
      // State 7 is the pause menu, and the car's distance does not change over a paused second.
      assertEquals(7, Game.state());
      int position = Game.cars()[0][1];
      Game.tick(1000);
      assertEquals(position, Game.cars()[0][1]);
      Game.choose(0);
      assertEquals(1, Game.state());
      // the host's pause opens the same menu
      game.pauseApp();
      assertEquals(7, Game.state());
      // Item 1 restarts the race, putting the car behind where it was paused. Item 2 below quits
      // to the main menu and drops the race object.
      Game.choose(1);
      Game.until(1, 10000);
      assertTrue(Game.cars()[0][1] < position);
      Game.command("Back");
      Game.choose(2);
      Game.tick(300);
      assertEquals(GameMIDlet.MAIN_MENU, GameSettings.currentScreen());
      assertNull(Game.get(DCWheel2D.class, game, "race"));
   }
}
