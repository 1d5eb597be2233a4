/*
 * Starts the game and walks it through two SELECT presses: loadState goes from 0 to 1, sound 44
 * plays, and the second press reaches the main menu before one paint.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
   @Test
   public void splashThenHintThenMainMenu() throws Exception {
      DCWheel2D game = Game.start();
      Game.tick(100);
      assertEquals(0, Game.get(DCWheel2D.class, game, "loadState"));
      Game.press(Game.SELECT);
      assertEquals(1, Game.get(DCWheel2D.class, game, "loadState"));
      // the menu music starts with the hint screen
      assertEquals(44, GameMIDlet.soundPlayer.playing);
      Game.press(Game.SELECT);
      assertEquals(GameMIDlet.MAIN_MENU, GameSettings.currentScreen());
      assertEquals("Main menu", TextMenu.theme[0]);
      // The test only needs this paint to finish without an exception, and it checks nothing that
      // is drawn.
      Game.paint();
   }
}
