/*
 * Starts the program, runs the frame loop and drives the framework's own menus. startApp builds
 * the shared canvas, menu panel, sound player and score table and starts one thread, whose run
 * loop calls tick and then repaints. Tick, paint, keys and commands all go through methods
 * synchronized on this object, so they never interleave. Screen moves are asked for through
 * GameSettings.move and carried out on the next tick; show builds each screen, and choose acts on
 * the selected item of a framework menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start and its screens. Screens 16 and up are the game's: they are built by
 * buildMenu and ticked, painted and given keys and commands through GameCallback. The screens
 * below 16 are the framework's own menus. One thread ticks about every 40 ms and repaints.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
   static final int SERIES_CHOICE = 1;
   static final int OPTIONS = 3;
   /**
    * Has no case of its own in show: it gets the default title, no items and the score text as a
    * paged prompt.
    */
   static final int HIGH_SCORES = 4;
   static final int MAIN_MENU = 6;
   /**
    * Read once from the canvas in startApp, after it is made current, and used by TextMenu for
    * layout.
    */
   static int screenWidth;
   static int screenHeight;
   static SoftKeyCanvas canvas;
   static MenuPanel menuPanel;
   static SoundPlayer soundPlayer;
   static ScoreTable scoreTable;
   /**
    * The screen shown over the game, -1 for none.
    */
   int overlayScreen = -1;
   private GameCallback game;
   private Thread thread;
   /**
    * True from startApp until tickLoading returns false; while set, tick and paint go to the
    * loading hooks and only key presses reach the game.
    */
   private boolean loading;
   private long startTime;
   /**
    * -1 makes the next tick's delta 0, so the first frame and the one after resetClock never see a
    * large jump.
    */
   private long lastTime = -1L;
   /**
    * Parallel lists filled by addMenuEntry: entry i's text is shown as main-menu item i, and its
    * code is passed to processCode.
    */
   private final Vector entryTexts = new Vector();
   private final Vector entryCodes = new Vector();
   private Command selectCommand;
   private Command backCommand;

   protected abstract void loadResources();

   protected abstract void onStart();

   protected abstract void onPause();

   protected abstract void loadProgress();

   protected abstract void saveProgress();

   protected abstract void loadGameImages();

   protected abstract void releaseImages();

   /**
    * Returns false once loading is over.
    */
   protected abstract boolean tickLoading(int delta, int now);

   protected abstract void paintLoading(Graphics graphics);

   protected abstract void updateAudio();

   protected abstract void onPointerPressed(int x, int y);

   /**
    * A second call, after a pause, only resumes through onStart. On the first call this object
    * must implement GameCallback or the cast throws. The shared objects are built before the
    * command labels, resources and saved progress are loaded, and startTime is taken just before
    * the thread starts, so now begins near 0.
    */
   protected void startApp() {
      if (this.game != null) {
         this.onStart();
         return;
      }

      this.game = (GameCallback)this;
      this.loading = true;
      canvas = new SoftKeyCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      screenWidth = canvas.getWidth();
      screenHeight = canvas.getHeight();
      menuPanel = new MenuPanel(this);
      soundPlayer = new SoundPlayer();
      // One score table per row of getKeyMap.
      scoreTable = new ScoreTable(this.game.getKeyMap().length);
      this.selectCommand = new Command(ResourceLoader.getString(22), Command.OK, 1);
      this.backCommand = new Command(ResourceLoader.getString(25), Command.BACK, 1);
      this.loadResources();
      this.loadProgress();
      this.loadGameImages();
      this.startTime = System.currentTimeMillis();
      this.thread = new Thread(this);
      this.thread.start();
   }

   protected void pauseApp() {
      this.onPause();
   }

   protected void destroyApp(boolean unconditional) {
      // Clearing the field ends run's loop at its next check.
      this.thread = null;
      soundPlayer.clearEvents();
   }

   public void run() {
      // Loops only while this thread is the one stored, so setting the field to null or to another
      // thread stops it.
      while(this.thread == Thread.currentThread()) {
         long now = System.currentTimeMillis();
         int delta = this.lastTime < 0L ? 0 : (int)(now - this.lastTime);
         this.lastTime = now;
         // now is the time since startApp, as an int of milliseconds.
         this.tick(delta, (int)(now - this.startTime));
         canvas.repaint();
         // serviceRepaints waits for the paint to finish, so each frame's paint comes after this
         // tick and before the sleep.
         canvas.serviceRepaints();
         try {
            // Pads each frame to 40 ms and sleeps at least 1 ms: a frame that took 15 ms sleeps
            // 25, and one that took 60 ms sleeps 1.
            Thread.sleep(Math.max(1L, 40L - (System.currentTimeMillis() - now)));
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * The next tick's delta is 0.
    */
   final void resetClock() {
      this.lastTime = -1L;
   }

   /**
    * Loading, then the pending screen move and the current screen's tick.
    */
   synchronized final void tick(int delta, int now) {
      // When tickLoading reports the end, the loading images are released and the main menu is
      // shown; the first menu tick waits for the next frame.
      if (this.loading) {
         if (!this.tickLoading(delta, now)) {
            this.loading = false;
            this.releaseImages();
            this.show(MAIN_MENU);
         }

         return;
      }

      // The move is read and cleared before it runs, so a move asked for while the next screen is
      // being shown waits for the following tick instead of being lost.
      int move = GameSettings.move;
      GameSettings.move = 0;
      if (move == 1) {
         menuPanel.forward();
      } else if (move == 2) {
         menuPanel.back();
      }

      // In mode 2, reaching screen 22 resets the mode and opens Options instead; this check runs
      // after the move, so it catches a move into 22 on the same tick.
      if (GameSettings.mode == 2 && GameSettings.screen == 22) {
         GameSettings.mode = 0;
         this.show(OPTIONS);
      }

      // Game screens get their event first, then flushPending carries out any screen change the
      // event asked for, before this frame's paint.
      if (GameSettings.screen >= 16) {
         this.game.onEvent(delta, now);
         this.game.flushPending();
      } else {
         // Framework menus only advance the blink clock.
         menuPanel.update(delta, now);
      }
   }

   synchronized final void paint(Graphics graphics) {
      if (this.loading) {
         this.paintLoading(graphics);
      } else if (GameSettings.screen >= 16) {
         // full is true on the first paint after show, because show sets fullRepaint and every
         // paint clears it below.
         this.game.paintScreen(graphics, GameSettings.fullRepaint);
      } else {
         this.game.drawBackground(graphics);
         TextMenu.paint(graphics);
      }

      GameSettings.fullRepaint = false;
   }

   synchronized final void keyPressed(int keyCode, int gameAction) {
      // During loading the game gets key presses too, but not releases, pointer presses or
      // commands.
      if (this.loading || GameSettings.screen >= 16) {
         this.game.onKeyPressed(keyCode, gameAction);
         this.game.flushPending();
      } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
         this.choose();
      } else if (GameSettings.screen == HIGH_SCORES) {
         // On the score screen, 2 or UP pages back and any other key pages forward.
         TextMenu.moveCursor(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP ? -1 : 1);
      } else {
         menuPanel.forwardKey(keyCode, gameAction);
      }
   }

   synchronized final void keyReleased(int keyCode, int gameAction) {
      if (!this.loading && GameSettings.screen >= 16) {
         this.game.onKeyReleased(keyCode, gameAction);
      }
   }

   synchronized final void pointerPressed(int x, int y) {
      if (!this.loading && GameSettings.screen >= 16) {
         this.onPointerPressed(x, y);
      }
   }

   /**
    * Commands are routed by screen only; select and back are the two commands that show adds to
    * framework screens.
    */
   synchronized final void command(Command command) {
      if (GameSettings.screen >= 16) {
         this.game.onCommand(command);
      } else if (command == this.selectCommand) {
         this.choose();
      } else if (command == this.backCommand) {
         menuPanel.back();
      }
   }

   /**
    * A main-menu entry; choosing it calls processCode(code).
    */
   final void addMenuEntry(String text, int code) {
      this.entryTexts.addElement(text);
      this.entryCodes.addElement(new Integer(code));
   }

   /**
    * Flag 13 becomes 3 + code (3 series, 4 single race, 5 time trial) and the mode's screens
    * start. A series in progress (flag 9) first offers Continue or New series.
    */
   public void processCode(int code) {
      // For example, code 1 stores 4 in flag 13 and runs the sequence 41, 42, 17, 22.
      GameSettings.setFlag(13, 3 + code);
      if (code != 0) {
         menuPanel.start(new int[]{41, 42, 17, 22});
      } else if (GameSettings.getFlag(9) == 1) {
         // SERIES_CHOICE comes first; choosing its first item jumps to 22 and its second to 20.
         menuPanel.start(new int[]{SERIES_CHOICE, 20, 41, 16, 22});
      } else {
         menuPanel.start(new int[]{41, 16, 22});
      }
   }

   private void choose() {
      int selected = GameSettings.selected;
      int entries = this.entryCodes.size();
      switch(GameSettings.screen) {
      case SERIES_CHOICE:
         // Item 0 opens 22 and any other item opens 20; open moves the sequence position there, so
         // forward and back continue from it.
         menuPanel.open(selected == 0 ? 22 : 20);
         break;
      case OPTIONS:
         // Item 0 switches the sound (flag 3, 0 on) and item 1 the speed units (flag 14).
         int flag = selected == 0 ? 3 : 14;
         GameSettings.setFlag(flag, 1 - GameSettings.getFlag(flag));
         if (flag == 3) {
            this.updateAudio();
         }

         // The toggled flag is saved, then Options is rebuilt so its labels show the new values.
         // show resets the selection to 0, so the old selection is put back after it.
         this.saveProgress();
         this.show(OPTIONS);
         GameSettings.selected = selected;
         break;
      case MAIN_MENU:
         // Items come in this order: the added entries, then the item opening the score screen,
         // the item opening Options, and a last one that ends the program. With 3 entries, item 3
         // opens scores, 4 opens Options and 5 exits.
         if (selected < entries) {
            this.processCode(((Integer)this.entryCodes.elementAt(selected)).intValue());
         } else if (selected == entries) {
            menuPanel.start(new int[]{HIGH_SCORES});
         } else if (selected == entries + 1) {
            menuPanel.start(new int[]{OPTIONS});
         } else {
            this.destroyApp(true);
            this.notifyDestroyed();
         }
         break;
      default:
         break;
      }
   }

   /**
    * Enters a screen: the game's are built by buildMenu, the framework's here, each with the
    * canvas's commands replaced.
    */
   final void show(int screen) {
      // fullRepaint makes the next paint draw everything, and every old command is removed before
      // the new screen adds its own.
      GameSettings.screen = screen;
      GameSettings.fullRepaint = true;
      canvas.clearCommands();
      if (screen >= 16) {
         this.game.buildMenu();
         return;
      }

      Vector labels = new Vector();
      int title;
      switch(screen) {
      case SERIES_CHOICE:
         title = 50;
         labels.addElement(ResourceLoader.getString(36));
         labels.addElement(ResourceLoader.getString(37));
         break;
      case OPTIONS:
         title = 31;
         // Each label's string id is offset by its flag's value, so toggling the flag switches the
         // text.
         labels.addElement(ResourceLoader.getString(32 + GameSettings.getFlag(3)));
         labels.addElement(ResourceLoader.getString(34 + GameSettings.getFlag(14)));
         break;
      case MAIN_MENU:
         title = 29;
         for(int i = 0; i < this.entryTexts.size(); ++i) {
            labels.addElement(this.entryTexts.elementAt(i));
         }

         labels.addElement(ResourceLoader.getString(30));
         labels.addElement(ResourceLoader.getString(31));
         labels.addElement(ResourceLoader.getString(38));
         break;
      default:
         title = 30;
         break;
      }

      // The menu covers the whole screen, with its items below the wrapped title.
      TextMenu.create(labels.size(), null, ResourceLoader.getString(title), 0, 0, 0, -1, -1, null);
      for(int i = 0; i < labels.size(); ++i) {
         TextMenu.addItem(i, null, (String)labels.elementAt(i), 0);
      }

      // All labels are selectable and the selection starts at item 0.
      menuPanel.showPanel(0, labels.size(), null);
      // The prompt is set after create, which clears any earlier prompt; the score screen gets
      // only Back.
      if (screen == HIGH_SCORES) {
         TextMenu.setPrompt(this.scoreText());
      } else {
         canvas.addCommand(this.selectCommand, null);
      }

      // Every screen but the main menu gets Back, which leads to menuPanel.back.
      if (screen != MAIN_MENU) {
         canvas.addCommand(this.backCommand, null);
      }
   }

   /**
    * Each table's title, then its rows.
    */
   private String scoreText() {
      StringBuffer text = new StringBuffer();
      int[][] tables = this.game.getKeyMap();
      for(int table = 0; table < tables.length; ++table) {
         text.append(ResourceLoader.getString(tables[table][0])).append('\n');
         // Each table shows all five rows; an empty row shows its value 0 through formatValue.
         int[] values = scoreTable.topScores(table, 0);
         for(int row = 0; row < values.length; ++row) {
            text.append(row + 1).append(". ").append(this.game.formatValue(row, 0, values[row])).append('\n');
         }
      }

      return text.toString();
   }
}
