/*
 * The game's half of the framework: GameMIDlet casts itself to this type and calls it to tick,
 * paint and steer screens 16 and up, and to size and fill the score tables.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * What the framework calls on the game: ticks, screens, paint, keys and commands, and the score
 * tables' layout.
 */
public interface GameCallback {
   /**
    * delta is milliseconds since the last tick, 0 on the first tick or after resetClock; now
    * counts from startApp.
    */
   void onEvent(int delta, int now);

   /**
    * Called on entering a game screen.
    */
   void buildMenu();

   /**
    * Carries out the screen move that the game asked for since the last call.
    */
   void flushPending();

   void paintScreen(Graphics graphics, boolean full);

   void onKeyPressed(int keyCode, int gameAction);

   void onKeyReleased(int keyCode, int gameAction);

   void onCommand(Command command);

   /**
    * One row per score table: {title string id, 0}.
    */
   int[][] getKeyMap();

   String formatValue(int row, int column, int value);

   void drawBackground(Graphics graphics);
}
