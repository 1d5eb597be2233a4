/*
 * Tracks which items of the current framework menu can be chosen and where the current mode is in
 * its list of screens. start, open, forward and back all enter screens through GameMIDlet.show,
 * while setPanelState only records a move in GameSettings for tick to carry out.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The menu selection and the screen sequence of the current mode. Moves asked for with
 * setPanelState are carried out on the framework's next tick.
 */
class MenuPanel {
   private final GameMIDlet game;
   /**
    * Milliseconds since the panel started; the selection marker blinks by it.
    */
   int clock;
   private int first;
   private int count;
   private int[] sequence = new int[0];
   private int position;

   MenuPanel(GameMIDlet game) {
      this.game = game;
   }

   /**
    * Makes items first to first + count - 1 of the menu just built selectable.
    */
   void showPanel(int first, int count, Image icon) {
      this.first = first;
      this.count = count;
      GameSettings.selected = first;
   }

   /**
    * 2 or UP moves the selection up and 8 or DOWN down, wrapping; other keys do nothing.
    */
   void forwardKey(int keyCode, int gameAction) {
      int step = 0;
      if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
         step = -1;
      } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
         step = 1;
      }

      if (this.count > 0) {
         // Adding count keeps the sum non-negative before the modulo: with first 0, count 3 and
         // selection 0, UP gives (0 - 1 + 3) % 3 = 2.
         GameSettings.selected = this.first + (GameSettings.selected - this.first + step + this.count) % this.count;
      }
   }

   void update(int delta, int now) {
      this.clock += delta;
   }

   /**
    * 1 asks for the forward move and 2 for the back move.
    */
   void setPanelState(int state) {
      GameSettings.move = state;
   }

   void start(int[] sequence) {
      this.sequence = sequence;
      this.position = 0;
      // The sequence must hold at least one screen.
      this.game.show(sequence[0]);
   }

   /**
    * Goes to that screen of the sequence.
    */
   void open(int screen) {
      // With duplicate entries the last match wins; a screen not in the sequence keeps the old
      // position.
      for(int i = 0; i < this.sequence.length; ++i) {
         if (this.sequence[i] == screen) {
            this.position = i;
         }
      }

      this.game.show(screen);
   }

   void forward() {
      // At the last screen nothing happens.
      if (this.position + 1 < this.sequence.length) {
         this.game.show(this.sequence[++this.position]);
      }
   }

   /**
    * Goes to returnState when set, else to the previous screen that shows something (screen 20
    * only clears the series and moves on), else to the main menu.
    */
   void back() {
      int screen = GameMIDlet.scoreTable.returnState;
      if (screen != -1) {
         GameMIDlet.scoreTable.returnState = -1;
         this.open(screen);
         return;
      }

      // For the sequence 1, 20, 41 at position 2, back skips 20 and shows 1; from position 0 it
      // shows the main menu.
      do {
         --this.position;
      } while(this.position >= 0 && this.sequence[this.position] == 20);

      this.game.show(this.position < 0 ? GameMIDlet.MAIN_MENU : this.sequence[this.position]);
   }
}
