/*
 * Checks the game's rules below the screens: the score table, text wrapping and paging, string
 * formatting, saved progress, the event queue, track loading, PNG building, per-slot road events,
 * the starting grid and lap timing, finishing places, and standings. One MIDlet is started for the
 * whole class, and Game.game serves every test. Tests call package methods directly, call private
 * ones through call, and seed private fields by reflection. Several set the static fields they
 * depend on first, because all tests share that one game and its statics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
   @BeforeClass
   public static void startTheHost() throws Exception {
      Game.start();
   }

   @Test
   public void scoreTablePlacesAndRecordStore() {
      ScoreTable scores = new ScoreTable(2);
      // submitScore returns the 1-based place taken: 300 into an empty table is 1st, 500 then
      // takes 1st, and 100 lands 3rd behind both.
      assertEquals(1, scores.submitScore(1, new int[]{300}, null));
      assertEquals(1, scores.submitScore(1, new int[]{500}, null));
      assertEquals(3, scores.submitScore(1, new int[]{100}, null));
      // a score that beats none of five takes no place, nor does one only equal to the fifth
      scores.submitScore(1, new int[]{50}, null);
      scores.submitScore(1, new int[]{40}, null);
      assertEquals(0, scores.submitScore(1, new int[]{40}, null));
      assertArrayEquals(new int[]{500, 300, 100, 50, 40}, scores.topScores(1, 0));
      // Table 0 got no submissions and reads as five zeros.
      assertArrayEquals(new int[5], scores.topScores(0, 0));
      // A second ScoreTable(2) reads back the same five scores, so submitScore stores them beyond
      // this object.
      assertArrayEquals(new int[]{500, 300, 100, 50, 40}, new ScoreTable(2).topScores(1, 0));
   }

   @Test
   public void wrappingAndPaging() {
      Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      // The limit is exactly the width of "one two", so the space before "three" breaks the line,
      // and the newline forces the next one.
      String[] lines = TextMenu.wrapText("one two three\nfour", font.stringWidth("one two"), font);
      assertArrayEquals(new String[]{"one two", "three", "four"}, lines);
      // A word wider than the limit is kept whole on its own line.
      assertArrayEquals(new String[]{"unbreakable"}, TextMenu.wrapText("unbreakable", 1, font));
      // a box two lines high shows five lines on three pages
      TextMenu.setBounds(0, 0, 176, font.getHeight() * 2, 0, 1, new int[]{-1, -16777216, -1});
      TextMenu.setPrompt("a\nb\nc\nd\ne");
      // Five lines at two per page give pages 0, 1 and 2. Stepping -1 then 1 stays short of the
      // last page, a step of 5 reaches it, and select on the last page keeps it there.
      assertFalse(TextMenu.isLastItem());
      TextMenu.moveCursor(-1);
      TextMenu.moveCursor(1);
      assertFalse(TextMenu.isLastItem());
      TextMenu.moveCursor(5);
      assertTrue(TextMenu.isLastItem());
      TextMenu.select();
      assertTrue(TextMenu.isLastItem());
   }

   @Test
   public void formatStringFillsEveryPlace() {
      assertEquals("Round 2 of 3", ResourceLoader.formatString(83, new String[]{"2", "3"}));
      // Only the first 13 characters are compared: the twelve arguments pair arg 0 with arg 6 and
      // arg 1 with arg 7, giving "1. a 7" and "2. b 8".
      assertEquals("1. a 7\n2. b 8", ResourceLoader.formatString(12, new String[]{"a", "b", "c", "d", "e", "f", "7", "8", "9", "10", "11", "12"}).substring(0, 13));
      // An id of -1 gives null rather than an image.
      assertNull(ResourceLoader.loadImage(-1));
   }

   @Test
   public void progressRoundTripAndContinueFlag() throws Exception {
      DCWheel2D game = Game.game;
      // Each saved part gets a marked value: completed rounds, one scoreGrid cell, unlocked
      // tracks, one finishOrder slot and flag 14. The parts are then cleared, so loadProgress must
      // restore each one from storage.
      Game.set(DCWheel2D.class, game, "completedRounds", Byte.valueOf((byte)4));
      ((int[][])Game.get(DCWheel2D.class, game, "scoreGrid"))[5][3] = 123456;
      Game.set(DCWheel2D.class, game, "unlockedTracks", Byte.valueOf((byte)2));
      ((int[])Game.get(DCWheel2D.class, game, "finishOrder"))[2] = 5;
      GameSettings.setFlag(14, 1);
      game.saveProgress();
      // Flag 9 reads 1 after saving with 4 completed rounds and 0 after saving with none, so it
      // marks a series in progress.
      assertEquals(1, GameSettings.getFlag(9));
      Game.set(DCWheel2D.class, game, "completedRounds", Byte.valueOf((byte)0));
      ((int[][])Game.get(DCWheel2D.class, game, "scoreGrid"))[5][3] = 0;
      Game.set(DCWheel2D.class, game, "unlockedTracks", Byte.valueOf((byte)0));
      ((int[])Game.get(DCWheel2D.class, game, "finishOrder"))[2] = 0;
      GameSettings.setFlag(14, 0);
      game.loadProgress();
      assertEquals(4, ((Byte)Game.get(DCWheel2D.class, game, "completedRounds")).byteValue());
      assertEquals(123456, ((int[][])Game.get(DCWheel2D.class, game, "scoreGrid"))[5][3]);
      assertEquals(2, ((Byte)Game.get(DCWheel2D.class, game, "unlockedTracks")).byteValue());
      assertEquals(5, ((int[])Game.get(DCWheel2D.class, game, "finishOrder"))[2]);
      assertEquals(1, GameSettings.getFlag(14));
      Game.set(DCWheel2D.class, game, "completedRounds", Byte.valueOf((byte)0));
      game.saveProgress();
      assertEquals(0, GameSettings.getFlag(9));
   }

   @Test
   public void eventQueueHoldsEight() throws Exception {
      // eventCount is static and shared with other tests, so it is zeroed before and after.
      Game.set(DCWheel2D.class, null, "eventCount", Integer.valueOf(0));
      for(int i = 0; i < 10; ++i) {
         // Ten events with args 0 to 9 are queued. The count stops at eight, and slot 7 keeps arg
         // 7.
         DCWheel2D.queueEvent(7, i);
      }

      assertEquals(8, Game.get(DCWheel2D.class, null, "eventCount"));
      assertEquals(7, ((int[])Game.get(DCWheel2D.class, null, "eventArgs"))[7]);
      Game.set(DCWheel2D.class, null, "eventCount", Integer.valueOf(0));
   }

   @Test
   public void loadTrackExpandsLaps() throws Exception {
      RoadRacer.loadTrack(ResourceLoader.openStream(49), 0, 3);
      // terrainHeights holds three laps of points plus 55 further entries, so (length - 55) / 3
      // gives one lap's 160 points. The loop checks that lap 3 repeats lap 1, and the last entry
      // repeats the lap's last point.
      int points = (RoadRacer.terrainHeights.length - 55) / 3;
      assertEquals(160, points);
      assertEquals(3, RoadRacer.terrainScale);
      for(int i = 0; i < points; ++i) {
         assertEquals(RoadRacer.terrainHeights[i], RoadRacer.terrainHeights[i + points * 2]);
      }

      assertEquals(RoadRacer.terrainHeights[points - 1], RoadRacer.terrainHeights[RoadRacer.terrainHeights.length - 1]);
      int spawns = RoadRacer.objectSpawns.length / 3;
      // Spawns come in three lap copies: bits 20 to 27 hold the kind and the low 16 bits the
      // position, so the third copy sits points * 2 further on.
      int first = RoadRacer.objectSpawns[0];
      int third = RoadRacer.objectSpawns[spawns * 2];
      // the first spawn is kind 1: its first lap copy reads as kind 0, the third keeps the kind
      assertEquals(0, first >> 20 & 0xff);
      assertEquals(1, third >> 20 & 0xff);
      assertEquals((first & 0xffff) + points * 2, third & 0xffff);
      // a kind 2 spawn keeps its kind from the third lap on
      assertEquals(0, RoadRacer.objectSpawns[spawns + 1] >> 20 & 0xff);
      assertEquals(2, RoadRacer.objectSpawns[spawns * 2 + 1] >> 20 & 0xff);
   }

   @Test
   public void builtPngDecodesWithIndexZeroTransparent() throws Exception {
      // Index 0 is transparent. The other colours keep RGB in the top three bytes, so 0x11223300
      // reads back as opaque 0xff112233. The 3 by 2 pixel bytes put value 2 at (1,1), the fifth
      // byte.
      byte[] png = RoadRacer.buildPng(new int[]{0, 0x11223300, 0xaabbcc00}, new byte[]{0, 1, 2, 1, 2, 0}, 3, 2);
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
      assertEquals(3, image.getWidth());
      assertEquals(0, image.getRGB(0, 0) >>> 24);
      assertEquals(0xff112233, image.getRGB(1, 0));
      assertEquals(0xffaabbcc, image.getRGB(2, 0));
      assertEquals(0xffaabbcc, image.getRGB(1, 1));
   }

   @Test
   public void eventsInOneSlotComeBackFarthestFirst() throws Exception {
      RoadRacer.eventSlots = new int[80][8];
      RoadRacer.eventCount = 44;
      // All three positions lie within one slot; findEvent(10) returns them, and 100 << 10 lands
      // past the 80 slots.
      int base = 10 << 10;
      RoadRacer.addEvent(0, base + 500, 0, 1, 0, 0, 0);
      RoadRacer.addEvent(0, base + 900, 0, 2, 0, 0, 0);
      RoadRacer.addEvent(0, base + 100, 0, 3, 0, 0, 0);
      // out of the slots' range: dropped
      RoadRacer.addEvent(0, 100 << 10, 0, 4, 0, 0, 0);
      int[] order = new int[3];
      int[] event;
      // The fourth argument of addEvent ends up in event[3]. Zeroing it marks the event used, so
      // the next findEvent returns the next farthest. The loop stops on null or on an event
      // already zeroed.
      for(int i = 0; (event = RoadRacer.findEvent(10)) != null && event[3] != 0; ++i) {
         order[i] = event[1] - base;
         event[3] = 0;
      }

      assertArrayEquals(new int[]{900, 500, 100}, order);
      assertNull(RoadRacer.findEvent(96));
   }

   @Test
   public void gridAndLapCounting() throws Exception {
      RoadRacer race = new RoadRacer(0, 0, 176, 176);
      // With order {-1}, the player starts at 5400, four behind rival 1 at 8400, and cars 1 and 5
      // take lanes -1000 and 1000.
      race.setupRace(0, new int[]{1, 2, 3, 4, 1}, new int[]{40, 40, 40, 40, 40}, 0, false, false, false, 2, false, new int[]{-1});
      int[][] cars = Game.cars();
      assertEquals(5400, cars[0][1]);
      assertEquals(8400, cars[1][1]);
      assertEquals(-1000, cars[1][19]);
      assertEquals(1000, cars[5][19]);
      race.setupRace(0, new int[]{1, 2, 3, 4, 1}, new int[]{40, 40, 40, 40, 40}, 1, false, false, false, 2, false, new int[]{3, 0, 1, 2, 4, 5});
      cars = Game.cars();
      // an extra row starts parked, and the frames below run over it
      assertEquals(-1, cars[6][1]);
      // started in a given order: slot 1 is the front row's left, slot 2 its right
      assertEquals(8400, cars[3][1]);
      assertEquals(-500, cars[3][19]);
      assertEquals(7400, cars[0][1]);
      assertEquals(500, cars[0][19]);
      for(int stage = 1; stage < 5; ++stage) {
         race.prepareStage(stage);
      }

      // getFinishLine covers three laps, so lap is one lap's length, and each lapAt puts the
      // player just past the end of laps 1, 2 and 3.
      int lap = race.getFinishLine() / 3;
      lapAt(race, lap, 9000);
      lapAt(race, lap * 2, 7000);
      lapAt(race, lap * 3, 8000);
      assertEquals(3, race.lapsDone);
      // Three laps fill three of the four entries. cars[0][31] below ends at 7000, the least of
      // 9000, 7000 and 8000.
      assertArrayEquals(new int[]{9000, 7000, 8000, 0}, RoadRacer.getPlayerLapTimes());
      assertEquals(7000, Game.cars()[0][31]);
      // the final crossing keeps its lap time; earlier ones start the next lap from 0
      assertEquals(8000, Game.cars()[0][28]);
   }

   /**
    * Puts the player just past position after a lap of time ms and turns one frame.
    */
   private static void lapAt(RoadRacer race, int position, int time) throws Exception {
      int[] player = Game.cars()[0];
      // 10 past the line, with player[28] as the lap's elapsed time for the crossing to record.
      // update then turns one 20 ms frame.
      player[1] = position + 10;
      player[28] = time;
      player[4] = 27000;
      race.update(20);
   }

   @Test
   public void finishingPlacesAndBonuses() throws Exception {
      DCWheel2D game = Game.game;
      RoadRacer race = new RoadRacer(0, 0, 176, 176);
      race.setupRace(0, new int[]{1, 2, 3, 4, 1}, new int[]{40, 40, 40, 40, 40}, 0, false, false, false, 2, false, new int[]{-1});
      Game.set(DCWheel2D.class, game, "race", race);
      Game.set(DCWheel2D.class, game, "tier", Byte.valueOf((byte)1));
      Game.set(DCWheel2D.class, null, "roundScored", Boolean.FALSE);
      GameSettings.setFlag(13, 4);
      int[][] cars = Game.cars();
      // Rival 1 at 600000 leads, the player at 500000 is second, rivals 2 and 3 tie at 400000,
      // then 4 and 5.
      int[] positions = {500000, 600000, 400000, 400000, 300000, 200000};
      for(int i = 0; i < 6; ++i) {
         cars[i][1] = positions[i];
      }

      Game.set(DCWheel2D.class, null, "eventCount", Integer.valueOf(0));
      DCWheel2D.queueEvent(0, 0);
      // a second finish in the same pass scores nothing more
      DCWheel2D.queueEvent(0, 0);
      // processEvents is private, so it is invoked by reflection on Game.game.
      call("processEvents", new Class[0], new Object[0]);
      assertEquals(2, Game.get(DCWheel2D.class, game, "rankPlace"));
      // ties go to the lower racer
      assertArrayEquals(new int[]{1, 0, 2, 3, 4, 5}, (int[])Game.get(DCWheel2D.class, game, "finishOrder"));
      int[] scores = (int[])Game.get(DCWheel2D.class, game, "roundScores");
      // The player, second, gets exactly 16000. The winner gets at least 21250 but less than 1000
      // more, and last place less than 1000, so rivals' scores carry an amount below 1000 that
      // this check leaves open.
      assertEquals(16000, scores[0]);
      assertTrue(scores[1] >= 20000 + 1250 && scores[1] < 20000 + 1250 + 1000);
      assertTrue(scores[5] >= 0 && scores[5] < 1000);
      assertTrue(((Boolean)Game.get(DCWheel2D.class, null, "roundScored")).booleanValue());
   }

   private static void call(String name, Class[] types, Object[] args) throws Exception {
      java.lang.reflect.Method method = DCWheel2D.class.getDeclaredMethod(name, types);
      method.setAccessible(true);
      method.invoke(Game.game, args);
   }

   @Test
   public void standingsRankByTotalAndTheLastRoundUnlocks() throws Exception {
      DCWheel2D game = Game.game;
      int[] totals = (int[])Game.get(DCWheel2D.class, game, "totalScores");
      int[] given = {900, 900, 50, 2000, 10, 0};
      System.arraycopy(given, 0, totals, 0, 6);
      // State event 14 with arg 1 ranks totalScores: rival 3 leads with 2000, the player ties
      // rival 1 at 900 and comes first of the two, so myRank is 1.
      call("onStateEvent", new Class[]{int.class, int.class}, new Object[]{Integer.valueOf(14), Integer.valueOf(1)});
      // ties go to the lower racer: the player, racer 0, is second
      assertEquals(1, Game.get(DCWheel2D.class, game, "myRank"));
      assertTrue(((String)Game.get(DCWheel2D.class, game, "dialogText")).contains("1. Ray 2000\n2. Blue 900\n3. Lena 900"));
      // the final totals decide the series: a player who led after round 5 but ends behind
      // gets no unlock
      GameSettings.setFlag(13, 3);
      Game.set(DCWheel2D.class, game, "myRank", Integer.valueOf(0));
      Game.set(DCWheel2D.class, game, "seriesDifficulty", Byte.valueOf((byte)1));
      Game.set(DCWheel2D.class, game, "completedRounds", Byte.valueOf((byte)5));
      call("finishRound", new Class[0], new Object[0]);
      // myRank was forced to 0, yet bit 4 stays clear, so finishRound ranks on totalScores again
      // rather than taking myRank.
      assertEquals(0, ((Byte)Game.get(DCWheel2D.class, game, "unlockedSeries")).byteValue() & 4);
      assertFalse(((Boolean)Game.get(DCWheel2D.class, game, "unlockPending")).booleanValue());
      // level on the final totals with the leader, medium difficulty wins, unlocks bit 4 and shows the unlock text
      totals[0] = 2000;
      Game.set(DCWheel2D.class, game, "completedRounds", Byte.valueOf((byte)5));
      call("finishRound", new Class[0], new Object[0]);
      assertEquals(4, ((Byte)Game.get(DCWheel2D.class, game, "unlockedSeries")).byteValue() & 4);
      assertTrue(((Boolean)Game.get(DCWheel2D.class, game, "unlockPending")).booleanValue());
      // A finished series resets completedRounds and saves flag 9 as 0, so nothing is left to
      // continue.
      assertEquals(0, ((Byte)Game.get(DCWheel2D.class, game, "completedRounds")).byteValue());
      assertEquals(0, GameSettings.getFlag(9));
   }
}
