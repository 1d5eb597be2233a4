/*
 * Runs the menus, races, scoring and saved progress of a racing game on MIDP. On each tick,
 * onEvent applies race events queued through the static queueEvent, counts down timers and
 * advances the integer state machine held in state. paintScreen then draws whatever that state and
 * the current menu screen call for. Every state change goes through changeState: a progress bar
 * shows while onStateEvent loads the target's images and texts one phase per tick, and
 * releaseStateImages first frees those of the state being left. Key presses and soft-key commands
 * only set flags, selections and pendingScreen, which flushPending later turns into menu panel
 * changes. Series progress, scores and unlocks persist in the wheeldata record through
 * loadProgress and saveProgress, which must match.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * States used: 1 racing, 2 the loading transition, 3 the round intro, 6 and 11 menu panels with
 * two soft keys, 7 the pause menu, and 8 to 10 and 12 to 15 result and message dialogs. Menu
 * screens 16, 17, 41 and 42 are checked before state in paintScreen and onKeyPressed, and in
 * onEvent right after the dialog handling.
 */
public class DCWheel2D extends GameMIDlet implements GameCallback {
   /**
    * The active race, created in phase 0 of loading state 1. returnToMenu and finishRound set it
    * to null after RoadRacer.releaseImages, so code outside state 1 must not assume it exists.
    */
   private RoadRacer race;
   private int state;
   /**
    * State to return to from the pause menu; onAction restores it and checks it to decide whether
    * item 1 restarts the race.
    */
   private int prevState;
   /**
    * Target of the running transition; state 2 switches to it once all loading phases are done.
    */
   private int nextState;
   /**
    * countdownTimer is the 3000 ms start countdown and finishTimer the 5000 ms finish phase. Both
    * are static, so they are shared by every instance.
    */
   private static int countdownTimer;
   private static int finishTimer;
   /**
    * Set by the second soft key in state 6; the next buildMenu on screen 22 then goes back to
    * state 6 instead of starting a race, and clears it.
    */
   private boolean backPressed;
   private Image buttonIcon;
   /**
    * Loading phase counter for state 2, running from 0 to 5; paintScreen fills the progress bar to
    * stepCount/5 of its width.
    */
   private int stepCount;
   /**
    * Milliseconds since the last loading phase, zeroed by onStateEvent. It also times the blinking
    * and the digit bounce in the HUD, so those animations start from zero after each transition.
    */
   private int elapsedTime;
   /**
    * Set to 3000 ms when the player earns a 250-point award; while it is positive, paintHud blinks
    * the gauge and draws the shrinking award strip.
    */
   private int hitTimer;
   /**
    * Milliseconds gathered since the race last advanced; onEvent hands it to RoadRacer.update in
    * steps of at least 20 and at most 125 ms.
    */
   private int frameTime;
   private boolean needsRedraw;
   /**
    * The four race tables are filled by readRaceTable and indexed [tier][round]: the 1-based track
    * number, an extra value passed to setupRace, then the opponent ids and their skills.
    */
   private int[][] raceTracks;
   private int[][] raceExtras;
   private int[][][] raceOpponents;
   private int[][][] raceSkills;
   /**
    * Rounds finished in the current series, from 0 to 5; it wraps back to 0 after the sixth. It is
    * also the scoreGrid column for the round being raced, and it is persisted.
    */
   private byte completedRounds;
   /**
    * Series difficulty picked on screen 16; in series mode it becomes the tier and selects the
    * rows of the text id tables.
    */
   private byte seriesDifficulty;
   /**
    * Difficulty picked on screen 42; it is used as the tier for races outside series mode.
    */
   private byte raceDifficulty;
   /**
    * Row of the race tables for the current race, 0 to 2; place bonuses are multiplied by tier+1,
    * so tier 2 triples them.
    */
   private byte tier;
   /**
    * Driver kept in the saved record for a series; driver is copied from it when a series resumes
    * on screen 22.
    */
   private byte savedDriver;
   /**
    * Driver picked on screen 41, 0 or 1. It chooses the dialog portrait and title, and which of
    * name ids 90 and 91 go to racers 0 and 4.
    */
   private byte driver;
   private int bumpDeadline;
   private boolean bumpSounded;
   /**
    * Round index into the race tables, 0 to 8 per tier; the track music and the single-race score
    * table both use currentRound/2. Series rounds start from completedRounds, while the track menu
    * sets 1, 3 or 5.
    */
   private byte currentRound;
   private int racersAhead;
   /**
    * The player's 1-based finishing place, set by the finish event; paintHud and the result dialog
    * turn it into a place bonus.
    */
   private int rankPlace;
   /**
    * finishOrder[p] holds the index of the racer that finished in place p+1. It is persisted and
    * reused as the start order of the next odd round in a series.
    */
   private int[] finishOrder;
   private int[] startOrder;
   private int racerCount;
   /**
    * Score shown on the result screens: the player's round score in a single race, or the sum of
    * the six series rounds once a series ends.
    */
   private int roundScore;
   /**
    * The player's 0-based place in the series standings. It is found while state 14 loads and
    * chooses the end text in state 15.
    */
   private int myRank;
   /**
    * Points each racer earned this round, with index 0 the player; zeroed in loading phase 4 of
    * state 1.
    */
   private int[] roundScores;
   /**
    * Series totals per racer; each is the sum of that racer's scoreGrid row, recomputed when a
    * race loads and after a round is scored.
    */
   private int[] totalScores;
   /**
    * Milliseconds the player has spent in the lead. They are worth 10 points per second through
    * bonusTime*10/1000, so 4500 ms gives 45.
    */
   private int bonusTime;
   /**
    * Sum of the 250-point awards the player collected this round, listed on the single-race result
    * dialog.
    */
   private int extraPoints;
   /**
    * Series round scores as scoreGrid[racer][round], for 6 racers and 6 rounds; persisted, and
    * cleared when a series ends or is reset.
    */
   private int[][] scoreGrid;
   private boolean newRecord;
   private boolean unlockPending;
   /**
    * Decremented each time a series ends and saved with the progress.
    */
   private byte attemptsLeft;
   /**
    * Bit masks of opened menu entries: bit 1<<n opens entry n of the track menu (unlockedTracks)
    * or series menu (unlockedSeries). Entry 0 needs no bit.
    */
   private byte unlockedTracks;
   private byte unlockedSeries;
   private static final int[][] roundTextIds;
   private static final int[][] rankTextIds;
   /**
    * The two lines drawHeaderText puts on the round intro: the string for the current pair of
    * rounds and the round-of-3 heading.
    */
   private String[] introTexts;
   private Image[] hintImages;
   /**
    * Counts down while positive; the round intro ignores the select key until it reaches 0.
    */
   private int delayTimer;
   /**
    * Set to 1 by select on the round intro, so the next tick takes it to 0 or below and onEvent
    * moves to state 13.
    */
   private int exitTimer;
   /**
    * Grows by the tick delta while positive. It is set to 1 when the intro loads and drives the
    * two scroll layers of drawRoundIntro.
    */
   private int scrollOffset;
   private Image titleImage;
   private Image[] images;
   /**
    * Key flags set in onKeyPressed and consumed by the dialog handling in onEvent; resetInput
    * clears all three.
    */
   private boolean leftPressed;
   private boolean rightPressed;
   private boolean selectPressed;
   /**
    * Dialog state. dialogTimer runs the 700 ms opening animation, dialogWait the close, dialogType
    * picks the title and portrait, and dialogDirty asks drawDialog to repaint.
    */
   private boolean dialogShown;
   private boolean dialogDirty;
   private int dialogTimer;
   private int dialogWait;
   private int dialogType;
   private String dialogTitle;
   /**
    * Score popup: popupValue shows for popupTimer ms, then moves to oldPopupValue and spreads
    * apart over popupFadeTimer ms.
    */
   private int popupTimer;
   /**
    * Set to 1500 ms by event 6; while it is positive, paintHud shows the time of the lap just
    * finished.
    */
   private int lapTimeTimer;
   private int popupValue;
   private int popupFadeTimer;
   private int oldPopupValue;
   /**
    * Alert image timer, set to 300 ms by event 3; alertType chooses where the image is drawn.
    */
   private int alertTimer;
   private int alertType;
   /**
    * Set to 300 ms by event 7; while it is positive, the heat gauge blinks.
    */
   private int warningTimer;
   private int effectTimer;
   /**
    * Set by changeState; while it is true, paintScreen draws the loading bar in state 2.
    */
   private boolean menuOpen;
   /**
    * Caption over the loading bar, wrapped by changeState.
    */
   private String[] dialogLines;
   /**
    * Set by a key sequence on the round intro. It blocks score submission, lets key 0 force a win,
    * and adds a marker to the screen. Being static, it lasts as long as the class stays loaded.
    */
   private static boolean cheatOn = false;
   /**
    * Set when the state-6 soft key asks for a mode change; flushPending then removes that panel's
    * soft keys and switches GameSettings to mode 2.
    */
   private boolean commandPending;
   /**
    * Static race event queue of at most 8 entries, filled by queueEvent and emptied by
    * processEvents once per tick; events beyond the eighth in one tick are dropped.
    */
   private static int[] eventTypes = new int[8];
   private static int[] eventArgs = new int[8];
   private static int eventCount = 0;
   /**
    * True once this round's finish event has been scored; later finish events are ignored and the
    * lead bonus stops counting. It is reset when a race loads.
    */
   private static boolean roundScored = false;
   /**
    * The last keys typed on the round intro, four bits each; one int holds the last eight.
    */
   private static int cheatCode = 0;
   private static Font hudFont;
   /**
    * Splash sequence state: loadState -1 is idle, 0 shows the loading image and 1 the hint image.
    * loadDeadline is the tick time at which the current image ends, and loadSkip a key press that
    * ends it early.
    */
   private int loadTime;
   private int loadState;
   private int loadDeadline;
   private boolean loadSkip;
   private Image loadingImage;
   private Image gameOverImage;
   private Image headerImage;
   /**
    * Set by tickLoading so that paintLoading draws on the following paint.
    */
   private boolean needsPaint;
   /**
    * Text of the open dialog, kept so that onAction can show it again after a pause.
    */
   private String dialogText;
   /**
    * Request for flushPending: 1 advances the menu panel and 2 sets panel state 2; any other value
    * is simply cleared.
    */
   private int pendingScreen;
   private Image softKeyImage;
   /**
    * Shared by every instance and created once in setupCommands. onCommand matches commands by
    * identity against these entries, so replacing an entry stops the old instance from matching.
    */
   static Command[] softKeys;
   /**
    * Audio state seen by the previous updateAudio, used to notice when sound is switched back on.
    */
   private boolean audioEnabled;
   private String[] hintTexts;
   private Image overlayImage;
   private Image scrollImage;
   private String[] titleTexts;
   /**
    * System time of the latest racing tick, or -1 when not racing.
    */
   long lastTickTime;
   /**
    * Horizontal spread applied by drawNumber and drawTime: digits in the left half move left and
    * the rest move right. paintHud sets it only around the fading popup.
    */
   private int shakeOffset;
   /**
    * onPause sets its running flag to false and drops the reference.
    */
   KeyPoller keyPoller;
   /**
    * Lock held while paintScreen draws the race and its HUD.
    */
   Object renderLock;

   /**
    * loadState starts at -1, meaning no splash is running, which onKeyPressed requires before it
    * handles keys. The soft-key image is loaded here so that setupCommands has it for the default
    * back command.
    */
   public DCWheel2D() {
      this.nextState = 0;
      this.stepCount = 0;
      this.hitTimer = 0;
      this.tier = 0;
      this.bumpDeadline = 0;
      this.bumpSounded = false;
      this.finishOrder = new int[6];
      this.startOrder = new int[6];
      this.roundScores = new int[6];
      this.totalScores = new int[6];
      this.scoreGrid = new int[6][6];
      this.images = new Image[23];
      this.leftPressed = false;
      this.rightPressed = false;
      this.selectPressed = false;
      this.dialogShown = false;
      this.commandPending = false;
      this.loadState = -1;
      this.loadDeadline = -1;
      this.loadSkip = false;
      this.loadingImage = null;
      this.gameOverImage = null;
      this.headerImage = null;
      this.needsPaint = false;
      this.dialogText = "";
      this.pendingScreen = 0;
      this.softKeyImage = null;
      this.audioEnabled = true;
      this.hintTexts = new String[2];
      new Command(ResourceLoader.getString(26), Command.BACK, 1);
      new Command(ResourceLoader.getString(134), Command.OK, 1);
      new Command(ResourceLoader.getString(23), Command.OK, 1);
      this.getAppProperty("H3GGAMEURL");
      this.lastTickTime = -1L;
      this.shakeOffset = 0;
      this.keyPoller = null;
      this.renderLock = new Object();
      this.softKeyImage = ResourceLoader.loadImage(2);
   }

   /**
    * Must run before anything is painted: drawBackground and drawDialog use images[10], [11], [12]
    * and [22] loaded here, and onStateEvent indexes the race tables read here.
    */
   protected final void loadResources() {
      GameSettings.setFlag(6, 1);
      this.addMenuEntry(ResourceLoader.getString(50), 0);
      this.addMenuEntry(ResourceLoader.getString(51), 1);
      this.addMenuEntry(ResourceLoader.getString(52), 2);
      DataInputStream stream = ResourceLoader.openStream(48);

      // The tier records lie one after another in the stream, so they must be read in the order 0,
      // 1, 2.
      for(int tier = 0; tier < 3; ++tier) {
         this.readRaceTable(stream, tier);
      }

      this.images[11] = ResourceLoader.loadImage(27);
      this.images[10] = ResourceLoader.loadImage(26);
      this.images[12] = ResourceLoader.loadImage(28);
      this.images[22] = ResourceLoader.loadImage(8);
      this.buttonIcon = ResourceLoader.loadImage(9);
   }

   /**
    * Starts the menu music unless the game screen 22 is showing.
    */
   protected final void onStart() {
      if (GameSettings.currentScreen() != 22) {
         this.playSound(-2147483604);
      }

   }

   /**
    * Opens the pause menu when allowed, then stops the key poller and drops it.
    */
   protected final void onPause() {
      this.openPauseMenu();
      if (this.keyPoller != null) {
         this.keyPoller.running = false;
         this.keyPoller = null;
      }

   }

   private void openPauseMenu() {
      // Nothing happens while already paused or in state 6, while an overlay is up, off the game
      // screen 22, or when GameSettings.currentSub() is 2.
      if (this.state != 7 && this.state != 6 && this.overlayScreen == -1 && GameSettings.currentScreen() == 22 && GameSettings.currentSub() != 2) {
         this.stopSound();
         // Resetting stepCount means that a transition paused in state 2 runs all five loading
         // phases again after it resumes.
         if (this.state == 1 || this.state == 2) {
            canvas.removeCommand(softKeys[0]);
            this.stepCount = 0;
         }

         this.prevState = this.state;
         // Racing gets three items, and onAction treats item 1 as a restart of the race. Other
         // states get two items, where item 1 leaves for the menu.
         if (this.state == 1) {
            TextMenu.create(3, null, ResourceLoader.getString(57), 0, 0, 0, screenWidth, screenHeight, null);
            TextMenu.addItem(0, null, ResourceLoader.getString(58), 0);
            TextMenu.addItem(1, null, ResourceLoader.getString(59), 0);
            TextMenu.addItem(2, null, ResourceLoader.getString(60), 0);
            menuPanel.showPanel(0, 3, null);
         } else {
            TextMenu.create(2, null, ResourceLoader.getString(57), 0, 0, 0, screenWidth, screenHeight, null);
            TextMenu.addItem(0, null, ResourceLoader.getString(58), 0);
            TextMenu.addItem(1, null, ResourceLoader.getString(60), 0);
            menuPanel.showPanel(0, 2, null);
         }

         // In state 7, onEvent skips events, timers and the lead count, so they stay frozen until
         // the pause ends.
         this.state = 7;
         this.setupCommands();
         this.resetInput();
      }
   }

   /**
    * Frees the race, queues the menu music and sets pendingScreen 2, so flushPending moves the
    * panel to state 2.
    */
   private void returnToMenu() {
      if (this.race != null) {
         RoadRacer.releaseImages();
         this.race = null;
      }

      scoreTable.returnState = MAIN_MENU;
      this.playSound(-2147483604);
      this.pendingScreen = 2;
      this.resetInput();
   }

   /**
    * Handles the pause menu choice: item 0 resumes, item 1 restarts when the race itself was
    * paused, and anything else leaves for the menu.
    */
   private final void onAction() {
      canvas.removeCommand(softKeys[1]);
      this.resetInput();
      if (GameSettings.selected != 0 && GameSettings.selected != 0) {
         if (GameSettings.selected == 1 && this.prevState == 1) {
            this.changeState(1);
            this.setupCommands();
         } else {
            this.returnToMenu();
         }
      } else {
         this.state = this.prevState;
         // A dialog that was open at pause time is shown again from its text and type, which
         // replays its opening animation.
         if (this.dialogShown) {
            this.showDialog(this.dialogText, this.dialogType);
         }

         // Resuming the race restarts the music for the current track, which is currentRound/2.
         if (this.state == 1) {
            switch(this.currentRound / 2) {
            case 0:
               this.playSound(-2147483603);
               break;
            case 1:
               this.playSound(-2147483602);
               break;
            case 2:
               this.playSound(-2147483601);
               break;
            default:
               break;
            }
         }

         this.setupCommands();
         // The clock is reset here in the same way as when a transition completes in onEvent.
         this.resetClock();
      }

      // Applies flag 3 to the sound player again once the pause menu closes.
      this.updateAudio();
   }

   /**
    * Flag 9 is 1 while a series has completed rounds to continue from, and 0 otherwise.
    */
   private void updateContinueFlag() {
      if (this.completedRounds > 0) {
         GameSettings.setFlag(9, 1);
      } else {
         GameSettings.setFlag(9, 0);
      }

   }

   /**
    * Reads wheeldata in the exact order saveProgress writes it: one byte of completedRounds, 36
    * ints of scoreGrid row by row, five bytes of counters and masks, six finishOrder bytes, then
    * flag 14 as a boolean, 157 bytes in all. Any exception ends reading silently, so fields not
    * yet reached keep their values.
    */
   protected final void loadProgress() {
      try {
         DataInputStream stream = GameSettings.openReader("wheeldata");
         this.completedRounds = stream.readByte();

         for(int racer = 0; racer < 6; ++racer) {
            for(int round = 0; round < 6; ++round) {
               this.scoreGrid[racer][round] = stream.readInt();
            }
         }

         this.attemptsLeft = stream.readByte();
         this.unlockedTracks = stream.readByte();
         this.seriesDifficulty = stream.readByte();
         this.unlockedSeries = stream.readByte();
         this.savedDriver = stream.readByte();

         for(int place = 0; place < 6; ++place) {
            this.finishOrder[place] = stream.readByte();
         }

         if (stream.readBoolean()) {
            GameSettings.setFlag(14, 1);
         } else {
            GameSettings.setFlag(14, 0);
         }

         GameSettings.commitStore();
      } catch (Exception e) {
      }

      // Runs even when reading failed, so flag 9 matches whatever values are in memory.
      this.updateContinueFlag();
   }

   /**
    * Any change to this layout must also be made in loadProgress. finishOrder entries are racer
    * indices from 0 to 5, so each fits in one byte.
    */
   protected final void saveProgress() {
      try {
         DataOutputStream stream;
         (stream = GameSettings.openWriter("wheeldata")).writeByte(this.completedRounds);

         for(int racer = 0; racer < 6; ++racer) {
            for(int round = 0; round < 6; ++round) {
               stream.writeInt(this.scoreGrid[racer][round]);
            }
         }

         stream.writeByte(this.attemptsLeft);
         stream.writeByte(this.unlockedTracks);
         stream.writeByte(this.seriesDifficulty);
         stream.writeByte(this.unlockedSeries);
         stream.writeByte(this.savedDriver);

         for(int place = 0; place < 6; ++place) {
            stream.writeByte(this.finishOrder[place]);
         }

         // Flag 14 is stored as true only when it equals 1, and loadProgress maps it back to 1 or
         // 0. paintHud also reads it to choose the speed divisor and unit frame.
         stream.writeBoolean(GameSettings.getFlag(14) == 1);
         GameSettings.commitStore();
      } catch (Exception e) {
      }

      this.updateContinueFlag();
   }

   /**
    * Loads the splash images; tickLoading counts loadTime in milliseconds from here.
    */
   protected final void loadGameImages() {
      this.loadingImage = ResourceLoader.loadImage(3);
      this.gameOverImage = ResourceLoader.loadImage(-1);
      this.headerImage = ResourceLoader.loadImage(6);
      this.images[11] = ResourceLoader.loadImage(27);
      this.hintImages = new Image[1];
      this.hintImages[0] = ResourceLoader.loadImage(7);
      this.loadTime = 0;
   }

   protected final void releaseImages() {
      this.loadingImage = null;
      this.gameOverImage = null;
      this.headerImage = null;
      this.hintImages = null;
   }

   /**
    * Advances the splash by one tick and returns true while it is still running. From idle it
    * starts a 2000 ms loading screen. Once that deadline passes or a key is pressed, the hint
    * screen follows with menu music and a 5000 ms deadline. When that ends, or if the hint image
    * is missing, the splash goes idle and returns false. Example: first called at now 1000, the
    * hint starts just after 3000 and the splash is over by about 8000.
    */
   protected final boolean tickLoading(int delta, int now) {
      this.loadTime += delta;
      boolean stillLoading = true;
      // The idle and loading steps can both run in the same tick, because each tests the updated
      // loadState.
      if (this.loadState == -1) {
         this.loadDeadline = now + 2000;
         this.loadState = 0;
         this.needsPaint = true;
      }

      if (this.loadState == 0) {
         if (this.loadDeadline < now || this.loadSkip) {
            this.loadDeadline = now + 5000;
            this.loadState = 1;
            this.loadSkip = false;
            this.playSound(-2147483604);
         }

         this.needsPaint = true;
      }

      if (this.loadState == 1) {
         if (this.loadDeadline < now || this.loadSkip || this.hintImages[0] == null) {
            this.loadState = -1;
            stillLoading = false;
            this.loadSkip = false;
         }

         this.needsPaint = true;
      }

      return stillLoading;
   }

   /**
    * Draws only when tickLoading asked for it. Anchor 3 centres an image, 33 puts the hint image
    * at the bottom centre, and drawCentered stretches the header across the top.
    */
   protected final void paintLoading(Graphics graphics) {
      if (this.needsPaint) {
         if (this.loadState == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16646144);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (this.loadingImage != null) {
               graphics.drawImage(this.loadingImage, screenWidth >> 1, screenHeight >> 1, 3);
            }
         } else if (this.loadState == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (this.gameOverImage != null) {
               graphics.drawImage(this.gameOverImage, screenWidth >> 1, screenHeight >> 1, 3);
            }
         } else if (this.loadState == 1) {
            graphics.setColor(3289650);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.hintImages[0], screenWidth >> 1, screenHeight, 33);
            this.drawCentered(graphics, this.headerImage, screenWidth >> 1, 0, 16);
         }

         this.needsPaint = false;
      }
   }

   /**
    * A nonzero flag 3 means muted; -1 is not a sound and is ignored.
    */
   private void playSound(int sound) {
      if (GameSettings.getFlag(3) == 0 && sound != -1) {
         soundPlayer.postEvent(sound, -1);
      }
   }

   private void stopSound() {
      soundPlayer.clearEvents();
   }

   /**
    * Each tier record is one skipped byte followed by 9 rounds of 12 bytes: track, extras, 5
    * opponent ids and 5 skills, so 109 bytes. The arrays hold 3 tiers, so tier must be 0, 1 or 2.
    * Bytes are read as signed values.
    */
   private void readRaceTable(DataInputStream stream, int tier) {
      // Read errors are swallowed: entries not reached keep their previous values, which are zero
      // after the first allocation.
      try {
         stream.readByte();
         // The arrays are allocated on the first call only, so the three tier calls fill one
         // shared table.
         if (this.raceTracks == null) {
            this.raceTracks = new int[3][9];
         }

         if (this.raceExtras == null) {
            this.raceExtras = new int[3][9];
         }

         if (this.raceOpponents == null) {
            this.raceOpponents = new int[3][9][5];
         }

         if (this.raceSkills == null) {
            this.raceSkills = new int[3][9][5];
         }

         for(int round = 0; round < 9; ++round) {
            this.raceTracks[tier][round] = stream.readByte();
            this.raceExtras[tier][round] = stream.readByte();

            for(int i = 0; i < 5; ++i) {
               this.raceOpponents[tier][round][i] = stream.readByte();
            }

            for(int i = 0; i < 5; ++i) {
               this.raceSkills[tier][round][i] = stream.readByte();
            }
         }

      } catch (Exception e) {
      }
   }

   /**
    * Every screen change goes through loading state 2. onEvent then calls onStateEvent(target,
    * 0..4), one phase per tick. Only after all five phases, and more than 1000 ms after the last
    * one, does the state switch to the target. releaseStateImages runs first, so it still sees the
    * state being left.
    */
   private void changeState(int target) {
      this.releaseStateImages();
      int oldState = this.state;
      this.state = 2;
      this.stepCount = 0;
      this.nextState = target;
      this.stopSound();
      this.menuOpen = true;
      // oldState was taken before state was overwritten. Leaving a series race shows caption 75,
      // and every other change shows caption 74.
      if (oldState == 1 && GameSettings.getFlag(13) == 3) {
         this.dialogLines = this.wrapWide(ResourceLoader.getString(75));
      } else {
         this.dialogLines = this.wrapWide(ResourceLoader.getString(74));
      }

      // The dialog and HUD timers are cleared so that nothing from the old state is drawn or keeps
      // ticking during loading.
      this.dialogShown = false;
      this.hitTimer = 0;
      this.dialogTimer = 0;
      this.dialogWait = 0;
      this.lapTimeTimer = 0;
      this.popupTimer = 0;
      this.popupFadeTimer = 0;
      this.setupCommands();
   }

   /**
    * If a popup is still showing, its value passes to the 500 ms fade-out before the new one takes
    * over. paintHud rolls the new value into the score over 1500 ms. Example: a value of 250 with
    * 750 ms left shows a score 125 below the final one.
    */
   private void showPopup(int value) {
      if (this.popupTimer > 0) {
         this.popupFadeTimer = 500;
         this.oldPopupValue = this.popupValue;
      }

      this.popupTimer = 1500;
      this.popupValue = value;
   }

   /**
    * Each phase resets elapsedTime. This makes the 1000 ms wait in onEvent count from the last
    * phase, not from the start of loading. Images that a target state uses are loaded here and
    * freed again in releaseStateImages; the two must stay in step.
    */
   private void onStateEvent(int target, int phase) {
      this.elapsedTime = 0;
      switch(target) {
      case 1:
         switch(phase) {
         case 0:
            this.titleTexts = null;
            this.titleImage = null;
            this.tier = 0;
            // In series mode the round comes from the saved completedRounds and the tier from the
            // series difficulty. On odd rounds the previous finishing order is passed on as the
            // starting order. Even rounds, and single races, pass -1 in the first entry instead.
            if (GameSettings.getFlag(13) == 3) {
               this.currentRound = this.completedRounds;
               this.tier = this.seriesDifficulty;
               if (this.currentRound % 2 == 0) {
                  this.startOrder[0] = -1;
               } else {
                  for(int i = 0; i < 6; ++i) {
                     this.startOrder[i] = this.finishOrder[i];
                  }
               }
            } else {
               this.startOrder[0] = -1;
               this.tier = this.raceDifficulty;
            }

            this.race = new RoadRacer(0, 0, screenWidth, screenHeight);
            // racerCount is one more than the number of positive opponent ids in this round's
            // record. With flag 13 equal to 5 it stays 1, and the copied arrays are empty. Only the
            // first racerCount-1 entries are copied, so positive ids must come first. Example:
            // opponent ids {3,2,0,0,0} give racerCount 3 and arrays of length 2.
            this.racerCount = 1;
            if (GameSettings.getFlag(13) != 5) {
               for(int i = 0; i < 5; ++i) {
                  if (this.raceOpponents[this.tier][this.currentRound][i] > 0) {
                     ++this.racerCount;
                  }
               }
            }

            // Tracks are stored 1-based in the table and passed to setupRace 0-based.
            int track = this.raceTracks[this.tier][this.currentRound];
            int[] opponentIds = new int[this.racerCount - 1];

            for(int i = 0; i < this.racerCount - 1; ++i) {
               opponentIds[i] = this.raceOpponents[this.tier][this.currentRound][i];
            }

            int[] skills = new int[this.racerCount - 1];

            for(int i = 0; i < this.racerCount - 1; ++i) {
               skills[i] = this.raceSkills[this.tier][this.currentRound][i];
            }

            int extras = this.raceExtras[this.tier][this.currentRound];
            // The argument after the three false flags is 1 on even rounds and 2 on odd rounds.
            this.race.setupRace(track - 1, opponentIds, skills, extras, false, false, false, this.currentRound % 2 + 1, false, this.startOrder);
            // Image loading is spread over phases 0, 1, 2 and 4, so each tick does only part of
            // it. releaseStateImages frees the same slots when state 1 is left.
            this.images[5] = ResourceLoader.loadImage(14);
            this.images[13] = ResourceLoader.loadImage(17);
            this.images[20] = ResourceLoader.loadImage(10);
            break;
         case 1:
            this.images[7] = ResourceLoader.loadImage(15);
            this.images[21] = ResourceLoader.loadImage(16);
            this.images[14] = ResourceLoader.loadImage(18);
            this.images[6] = ResourceLoader.loadImage(20);
            this.images[19] = ResourceLoader.loadImage(19);
            break;
         case 2:
            this.images[0] = ResourceLoader.loadImage(11);
            break;
         case 4:
            this.images[3] = ResourceLoader.loadImage(12);
            this.images[4] = ResourceLoader.loadImage(13);
            // Phase 4 arms the 3000 ms countdown and clears every per-round timer and score, so a
            // restart from the pause menu begins clean.
            countdownTimer = 3000;
            finishTimer = 0;
            this.hitTimer = 0;
            roundScored = false;
            this.popupTimer = 0;
            this.alertTimer = 0;
            this.warningTimer = 0;

            for(int i = 0; i < 6; ++i) {
               this.roundScores[i] = 0;
            }

            // This round's series column is cleared before the totals are summed, so a restarted
            // round does not count its earlier score.
            if (GameSettings.getFlag(13) == 3) {
               for(int racer = 0; racer < 6; ++racer) {
                  this.scoreGrid[racer][this.currentRound] = 0;
               }

               for(int racer = 0; racer < 6; ++racer) {
                  this.totalScores[racer] = 0;

                  for(int round = 0; round < 6; ++round) {
                     this.totalScores[racer] += this.scoreGrid[racer][round];
                  }
               }
            }

            this.bonusTime = 0;
            this.extraPoints = 0;
            this.newRecord = false;
            break;
         default:
            break;
         }

         // prepareStage runs for each of the five phases, after this class's own loading for that
         // phase.
         this.race.prepareStage(phase);
         return;
      case 3:
         switch(phase) {
         case 1:
            this.headerImage = ResourceLoader.loadImage(6);
            return;
         case 4:
            // The total covers only the rounds already completed in the series. The heading reads
            // round (completedRounds>>1)+1 of 3; completedRounds 3, for example, shows round 2.
            int total = 0;

            for(int round = 0; round < this.completedRounds; ++round) {
               total += this.scoreGrid[0][round];
            }

            String roundText = "" + ((this.completedRounds >> 1) + 1);
            String roundCount = "3";
            String totalText = "" + total;
            this.introTexts = new String[2];
            // String 84 + completedRounds/2 is one of the three entries the track menu lists, one
            // for each pair of rounds.
            this.introTexts[0] = ResourceLoader.getString(84 + this.completedRounds / 2);
            this.introTexts[1] = ResourceLoader.formatString(83, new String[]{roundText, roundCount});
            this.scrollOffset = 1;
            int backImageId;
            int frontImageId;
            // Each pair of rounds has its own back and front scroll images: 38 and 39, 40 and 41,
            // or 42 and 43.
            switch(this.completedRounds / 2) {
            case 1:
               backImageId = 40;
               frontImageId = 41;
               break;
            case 2:
               backImageId = 42;
               frontImageId = 43;
               break;
            default:
               backImageId = 38;
               frontImageId = 39;
               break;
            }

            this.scrollImage = ResourceLoader.loadImage(backImageId);
            if (frontImageId != -1) {
               this.overlayImage = ResourceLoader.loadImage(frontImageId);
            }

            // Even rounds show hint string 8 and odd rounds string 9; the second hint line gives
            // the running total.
            switch(this.completedRounds % 2) {
            case 0:
               this.hintTexts[0] = ResourceLoader.getString(8);
               break;
            case 1:
               this.hintTexts[0] = ResourceLoader.getString(9);
               break;
            default:
               break;
            }

            this.hintTexts[1] = ResourceLoader.formatString(87, new String[]{totalText});
            return;
         default:
            return;
         }
      case 6:
         if (phase == 0) {
            return;
         }

         if (phase == 4) {
            // State 6 gets a one-entry panel with title string 71 and prompt string 72.
            TextMenu.addPanel(null, ResourceLoader.getString(71), 1, 0, 0, -1, -1, null);
            TextMenu.setPrompt(ResourceLoader.getString(72));
            return;
         }
         break;
      case 8:
         switch(phase) {
         case 1:
            this.images[18] = ResourceLoader.loadImage(24);
            this.images[16] = ResourceLoader.loadImage(25);
            break;
         case 4:
            if (GameSettings.getFlag(13) != 5) {
               // The place bonus repeats the table used in processEvents, and sixth place leaves
               // the field empty. Example: second place at tier 1 shows 16000.
               String placeBonus = "";
               switch(this.rankPlace) {
               case 1:
                  placeBonus = "" + 10000 * (this.tier + 1);
                  break;
               case 2:
                  placeBonus = "" + 8000 * (this.tier + 1);
                  break;
               case 3:
                  placeBonus = "" + 6000 * (this.tier + 1);
                  break;
               case 4:
                  placeBonus = "" + 4000 * (this.tier + 1);
                  break;
               case 5:
                  placeBonus = "" + 2000 * (this.tier + 1);
                  break;
               default:
                  break;
               }

               // The lead bonus is recomputed from bonusTime the same way it was added to the
               // score.
               String leadBonus = "" + this.bonusTime * 10 / 1000;
               String extraText = "" + this.extraPoints;
               String scoreText = "" + this.roundScore;
               int track = this.currentRound / 2 + 1;
               // best[0] is the top stored score for this track; finishRound submitted this
               // round's score before the transition began.
               int[] best = scoreTable.topScores(track, 0);
               String bestText = "" + best[0];
               // Dialog type 3 for driver 0, and 1 otherwise, selects the portrait and title
               // strings.
               this.showDialog(ResourceLoader.formatString(78, new String[]{placeBonus, leadBonus, extraText, scoreText, bestText}), this.driver == 0 ? 3 : 1);
               break;
            }

            // Mode 5, where flag 13 equals 5, shows lap times instead. Each time is divided by 10
            // before formatTime reads it as hundredths.
            int[] laps = RoadRacer.getPlayerLapTimes();
            String lap1 = this.formatTime(laps[0] / 10);
            String lap2 = this.formatTime(laps[1] / 10);
            String lap3 = this.formatTime(laps[2] / 10);
            String totalTime = this.formatTime(RoadRacer.lapTimeBuf[0] / 10);
            this.showDialog(ResourceLoader.formatString(77, new String[]{lap1, lap2, lap3, totalTime}), this.driver == 0 ? 3 : 1);
            break;
         default:
            break;
         }

         return;
      case 9:
         switch(phase) {
         case 1:
            // Background images are loaded only if missing, since drawDialog needs them for the
            // box.
            if (this.images[10] == null) {
               this.images[10] = ResourceLoader.loadImage(26);
            }

            if (this.images[11] == null) {
               this.images[11] = ResourceLoader.loadImage(27);
            }

            if (this.images[22] == null) {
               this.images[22] = ResourceLoader.loadImage(8);
            }
            break;
         case 4:
            // The unlock text depends on which difficulty was won: string 126, 127 or 128.
            if (this.seriesDifficulty == 0) {
               this.showDialog(ResourceLoader.getString(126), -1);
               break;
            }

            if (this.seriesDifficulty == 1) {
               this.showDialog(ResourceLoader.getString(127), -1);
               break;
            }

            this.showDialog(ResourceLoader.getString(128), -1);
            break;
         default:
            break;
         }

         return;
      case 10:
         switch(phase) {
         case 0:
         case 1:
            if (this.images[10] == null) {
               this.images[10] = ResourceLoader.loadImage(26);
            }

            if (this.images[11] == null) {
               this.images[11] = ResourceLoader.loadImage(27);
            }

            if (this.images[22] == null) {
               this.images[22] = ResourceLoader.loadImage(8);
            }
            break;
         case 4:
            // String 63 is the dialog for a new record.
            this.showDialog(ResourceLoader.getString(63), -1);
            break;
         default:
            break;
         }

         return;
      case 12:
         switch(phase) {
         case 1:
            this.images[18] = ResourceLoader.loadImage(24);
            this.images[16] = ResourceLoader.loadImage(25);
            break;
         case 4:
            String[] args = new String[12];
            // Name ids 90 and 91 swap between racer 0 and racer 4 depending on driver. The first
            // six arguments are names in finishing order; the last six are times or scores.
            int[] nameIds = new int[]{this.driver == 1 ? 91 : 90, 92, 89, 93, this.driver == 0 ? 91 : 90, 94};
            String text;
            // Single-racer results list RoadRacer.lapTimeBuf times in finishing order; other races
            // list each racer's round score in that order.
            if (RoadRacer.singleRacer) {
               for(int i = 0; i < args.length >> 1; ++i) {
                  args[i] = ResourceLoader.getString(nameIds[this.finishOrder[i]]);
                  args[i + (args.length >> 1)] = this.formatTime(RoadRacer.lapTimeBuf[this.finishOrder[i]] / 10);
               }

               text = ResourceLoader.formatString(12, args);
            } else {
               for(int i = 0; i < args.length >> 1; ++i) {
                  args[i] = ResourceLoader.getString(nameIds[this.finishOrder[i]]);
               }

               for(int i = args.length >> 1; i < args.length; ++i) {
                  args[i] = "" + this.roundScores[this.finishOrder[i - (args.length >> 1)]];
               }

               text = ResourceLoader.formatString(13, args);
            }

            this.showDialog(text, this.driver == 0 ? 3 : 1);
            break;
         default:
            break;
         }

         return;
      case 13:
         switch(phase) {
         case 4:
            // finishRound has already advanced completedRounds, so this text belongs to the round
            // about to start. Example: difficulty 0 after two rounds reads id 97.
            int difficulty = this.seriesDifficulty;

            int textId;
            // If an entry is -1, the same round is tried at the following difficulties, up to 2.
            do {
               textId = roundTextIds[difficulty][this.completedRounds];
               ++difficulty;
            } while(textId == -1 && difficulty < 3);

            this.showDialog(ResourceLoader.getString(textId), 0);
            break;
         default:
            break;
         }

         return;
      case 14:
         switch(phase) {
         case 1:
            String[] args = new String[12];
            int[] nameIds = new int[]{this.driver == 1 ? 91 : 90, 92, 89, 93, this.driver == 0 ? 91 : 90, 94};
            // standingsRank gives each racer a distinct rank, so ranking is filled completely.
            // Example: totals {5, 9, 5, 0, 0, 0} give ranking {1, 0, 2, 3, 4, 5}.
            int[] ranking = new int[6];

            // rank racers by total score; ties go to the lower index
            for(int racer = 0; racer < 6; ++racer) {
               int rank = this.standingsRank(racer);

               ranking[rank] = racer;
               if (racer == 0) {
                  this.myRank = rank;
               }
            }

            for(int i = 0; i < args.length >> 1; ++i) {
               args[i] = ResourceLoader.getString(nameIds[ranking[i]]);
            }

            for(int i = args.length >> 1; i < args.length; ++i) {
               args[i] = "" + this.totalScores[ranking[i - (args.length >> 1)]];
            }

            this.showDialog(ResourceLoader.formatString(14, args), this.driver == 0 ? 3 : 1);
            break;
         default:
            break;
         }

         return;
      case 15:
         switch(phase) {
         case 4:
            // myRank was set while state 14 loaded, before this state was reached.
            int difficulty = this.seriesDifficulty;

            int textId;
            do {
               switch(this.myRank) {
               case 0:
               case 1:
               case 2:
                  textId = rankTextIds[difficulty][this.myRank];
                  break;
               default:
                  textId = rankTextIds[difficulty][3];
                  break;
               }

               ++difficulty;
            } while(textId == -1 && difficulty < rankTextIds.length);

            this.showDialog(ResourceLoader.getString(textId), -1);
            break;
         default:
            break;
         }

         return;
      default:
         break;
      }

   }

   /**
    * Frees images by the value of this.state, so changeState calls it before overwriting state.
    */
   private void releaseStateImages() {
      switch(this.state) {
      case 1:
         this.images[5] = null;
         this.images[0] = null;
         this.images[7] = null;
         this.images[3] = null;
         this.images[4] = null;
         this.images[13] = null;
         this.images[14] = null;
         this.images[6] = null;
         this.images[19] = null;
         this.images[20] = null;
         this.images[21] = null;
         break;
      case 3:
         this.headerImage = null;
         this.scrollImage = null;
         this.overlayImage = null;
         break;
      case 8:
      case 13:
      case 14:
         this.images[18] = null;
         this.images[16] = null;
         break;
      default:
         break;
      }

   }

   /**
    * The racer's place by total score, counted from 0. Ties go to the lower index.
    */
   private int standingsRank(int racer) {
      int rank = 0;

      for(int other = 0; other < 6; ++other) {
         if (racer != other) {
            if (this.totalScores[other] > this.totalScores[racer]) {
               ++rank;
            }

            if (this.totalScores[other] == this.totalScores[racer] && racer > other) {
               ++rank;
            }
         }
      }

      return rank;
   }

   /**
    * In series mode, completedRounds counts the completed rounds. After the sixth round the
    * series closes. A win at difficulty 0 unlocks bit 2 and a win at difficulty 1 unlocks bit 4.
    * unlockPending is set only when a bit was new, or on any win at difficulty 2; it routes the
    * end of the series through state 9 to show the unlock text.
    */
   private void finishRound() {
      RoadRacer.releaseImages();
      this.race = null;
      if (GameSettings.getFlag(13) == 3) {
         ++this.completedRounds;
         if (this.completedRounds >= 6) {
            // The player is racer 0, so a tie for first counts as a win.
            boolean wonSeries = this.standingsRank(0) == 0;
            if (wonSeries) {
               if (this.seriesDifficulty == 0) {
                  if ((this.unlockedSeries & 2) == 0 || (this.unlockedTracks & 2) == 0) {
                     this.unlockPending = true;
                  }

                  this.unlockedSeries = (byte)(this.unlockedSeries | 2);
                  this.unlockedTracks = (byte)(this.unlockedTracks | 2);
               } else if (this.seriesDifficulty == 1) {
                  if ((this.unlockedSeries & 4) == 0 || (this.unlockedTracks & 4) == 0) {
                     this.unlockPending = true;
                  }

                  this.unlockedSeries = (byte)(this.unlockedSeries | 4);
                  this.unlockedTracks = (byte)(this.unlockedTracks | 4);
               } else if (this.seriesDifficulty == 2) {
                  this.unlockPending = true;
               }
            } else {
               this.unlockPending = false;
            }

            // The finished series is closed: the player's six round scores are summed into
            // roundScore and offered to score table 0 unless cheat mode is on.
            this.completedRounds = 0;
            this.roundScore = 0;

            for(int round = 0; round < 6; ++round) {
               this.roundScore += this.scoreGrid[0][round];
            }

            if (!cheatOn && scoreTable.submitScore(0, new int[]{this.roundScore}, null) == 1) {
               this.newRecord = true;
            }

            // The grid is cleared before saveProgress, so the saved record holds an empty next
            // series.
            for(int racer = 0; racer < 6; ++racer) {
               for(int round = 0; round < 6; ++round) {
                  this.scoreGrid[racer][round] = 0;
               }
            }

            --this.attemptsLeft;
         }

         // Progress is saved before currentRound is advanced. The saved completedRounds, not
         // currentRound, is what resumes a series.
         this.saveProgress();
         this.needsRedraw = true;
         ++this.currentRound;
         this.changeState(12);
      } else {
         // Single race: the player's round score, floored at 0, goes to the table for track
         // currentRound/2+1, so round 3 uses table 2. Mode 5 and cheat mode skip the submission.
         this.roundScore = this.roundScores[0];
         if (this.roundScore < 0) {
            this.roundScore = 0;
         }

         if (GameSettings.getFlag(13) != 5 && !cheatOn) {
            int track = this.currentRound / 2 + 1;
            if (scoreTable.submitScore(track, new int[]{this.roundScore}, null) == 1) {
               this.newRecord = true;
            }
         }

         this.changeState(8);
      }
   }

   /**
    * The record dialog appears only for a new best made without cheat mode; otherwise play goes
    * straight back to the menu.
    */
   private void leaveResults() {
      if (this.newRecord && !cheatOn) {
         this.changeState(10);
      } else {
         this.returnToMenu();
      }

   }

   /**
    * Applies the queued race events in order: 0 is the finish, 1 a 250-point award for racer arg,
    * 2 a bump sound, 3 an alert of type arg, 4 and 5 sounds, 6 the lap time display and 7 the heat
    * warning.
    */
   private void processEvents() {
      for(int ev = 0; ev < eventCount; ++ev) {
         switch(eventTypes[ev]) {
         case 0:
            if (!roundScored) {
               // Starting finishTimer hands control to the 5000 ms run-out in onEvent.
               finishTimer = 5000;
               this.rankPlace = 1;
               this.race.getLapTimes();
               // The player's place counts the rivals ahead: in single-racer mode those with a
               // smaller getLapTimes value, otherwise those with a greater distance. Example:
               // distances {500, 620, 480} give place 2.
               if (RoadRacer.singleRacer) {
                  int[] positions = this.race.getLapTimes();

                  for(int i = 1; i < positions.length; ++i) {
                     if (positions[i] < positions[0]) {
                        ++this.rankPlace;
                     }
                  }
               } else {
                  int[] distances = this.race.getPositions();

                  for(int i = 1; i < distances.length; ++i) {
                     if (distances[i] > distances[0]) {
                        ++this.rankPlace;
                     }
                  }
               }

               // A nonzero argument forces first place; the cheat key queues the finish event with
               // 1.
               if (eventArgs[ev] != 0) {
                  this.rankPlace = 1;
               }

               this.roundScores[0] += this.bonusTime * 10 / 1000;
               if (GameSettings.getFlag(13) != 5) {
                  // Every racer gets a distinct place, with ties going to the lower index, so
                  // finishOrder receives each racer exactly once.
                  for(int racer = 0; racer < 6; ++racer) {
                     int place = 1;
                     if (RoadRacer.singleRacer) {
                        int[] positions = this.race.getLapTimes();

                        for(int other = 0; other < 6; ++other) {
                           if (other != racer && positions[other] < positions[racer]) {
                              ++place;
                           }

                           if (other != racer && positions[other] == positions[racer] && other < racer) {
                              ++place;
                           }
                        }
                     } else {
                        int[] distances = this.race.getPositions();

                        for(int other = 0; other < 6; ++other) {
                           if (other != racer && distances[other] > distances[racer]) {
                              ++place;
                           }

                           if (other != racer && distances[other] == distances[racer] && other < racer) {
                              ++place;
                           }
                        }
                     }

                     this.finishOrder[place - 1] = racer;
                     if (!RoadRacer.singleRacer) {
                        switch(place) {
                        case 1:
                           this.roundScores[racer] += 10000 * (this.tier + 1);
                           break;
                        case 2:
                           this.roundScores[racer] += 8000 * (this.tier + 1);
                           break;
                        case 3:
                           this.roundScores[racer] += 6000 * (this.tier + 1);
                           break;
                        case 4:
                           this.roundScores[racer] += 4000 * (this.tier + 1);
                           break;
                        case 5:
                           this.roundScores[racer] += 2000 * (this.tier + 1);
                           break;
                        default:
                           break;
                        }

                        // Rivals also get 250 for each place they finished ahead of sixth, plus
                        // the absolute value of RoadRacer.randomInt(1000). Example: a rival in
                        // third place at tier 0 gets 6000 + 750 plus that value.
                        if (racer > 0) {
                           this.roundScores[racer] += 250 * (6 - place) + Math.abs(RoadRacer.randomInt(1000));
                        }
                     } else if (place == 1) {
                        this.roundScores[racer] += 5000 * (this.tier + 1);
                     } else {
                        this.roundScores[racer] += 1000 * (this.tier + 1);
                     }
                  }
               }

               // Round scores are written into the column at index completedRounds. That index is
               // not advanced until finishRound runs.
               if (GameSettings.getFlag(13) == 3) {
                  for(int racer = 0; racer < 6; ++racer) {
                     this.scoreGrid[racer][this.completedRounds] = this.roundScores[racer];
                  }

                  for(int racer = 0; racer < 6; ++racer) {
                     this.totalScores[racer] = 0;

                     for(int round = 0; round < 6; ++round) {
                        this.totalScores[racer] += this.scoreGrid[racer][round];
                     }
                  }
               }

               roundScored = true;
            }
            break;
         case 1:
            this.roundScores[eventArgs[ev]] += 250;
            // An award to the player also starts the 3000 ms gauge effect, the popup and a sound.
            if (eventArgs[ev] == 0) {
               this.effectTimer = 1000;
               this.effectTimer = 0;
               this.hitTimer = 3000;
               this.extraPoints += 250;
               this.showPopup(250);
               if (GameSettings.getFlag(3) == 0) {
                  soundPlayer.scheduleEvent(-1, 1);
               }
            }
            break;
         case 2:
            if (GameSettings.getFlag(3) == 0 && !this.bumpSounded) {
               soundPlayer.scheduleEvent(-1, 1);
               this.bumpSounded = true;
            }
            break;
         case 3:
            this.alertType = eventArgs[ev];
            // The sound plays only when no alert is already showing, and each new alert restarts
            // the 300 ms display.
            if (GameSettings.getFlag(3) == 0 && this.alertTimer <= 0) {
               soundPlayer.scheduleEvent(-1, 1);
            }

            this.alertTimer = 300;
            break;
         case 4:
            if (GameSettings.getFlag(3) == 0) {
               soundPlayer.scheduleEvent(-1, 1);
            }
            break;
         case 5:
            if (GameSettings.getFlag(3) == 0) {
               soundPlayer.scheduleEvent(-1, 1);
            }
            break;
         case 6:
            this.lapTimeTimer = 1500;
            break;
         case 7:
            this.warningTimer = 300;
            break;
         default:
            break;
         }
      }

      // Events queued after this drain wait for the next tick.
      eventCount = 0;
   }

   public final void onEvent(int delta, int now) {
      // Screen 34 only requests a panel advance; nothing else runs on that tick.
      if (GameSettings.currentScreen() == 34) {
         this.pendingScreen = 1;
         return;
      }

      this.lastTickTime = this.state == 1 ? System.currentTimeMillis() : -1L;
      // A negative delta is replaced by 125 ms, the same cap the race step uses.
      if (delta < 0) {
         delta = 125;
      }

      // bumpSounded throttles the repeated bump sound. The first tick after it is set stores a
      // deadline 2000 ms ahead; once that deadline passes, the flag clears. A bumpDeadline of 0
      // means no deadline is pending.
      if (this.bumpDeadline == 0 && this.bumpSounded) {
         this.bumpDeadline = now + 2000;
      } else if (this.bumpSounded && now > this.bumpDeadline) {
         this.bumpSounded = false;
         this.bumpDeadline = 0;
      }

      this.frameTime += delta;
      this.elapsedTime += delta;
      // Events, timers and lead time are frozen while paused in state 7.
      if (this.state != 7) {
         if (eventCount > 0) {
            this.processEvents();
         }

         if (this.hitTimer > 0) {
            this.hitTimer -= delta;
         }

         if (this.alertTimer > 0) {
            this.alertTimer -= delta;
         }

         if (this.warningTimer > 0) {
            this.warningTimer -= delta;
         }

         if (this.popupFadeTimer > 0) {
            this.popupFadeTimer -= delta;
         }

         if (this.popupTimer > 0) {
            this.popupTimer -= delta;
            if (this.popupTimer <= 0) {
               this.popupFadeTimer = 500;
               this.oldPopupValue = this.popupValue;
            }
         }

         if (this.lapTimeTimer > 0) {
            this.lapTimeTimer -= delta;
         }

         if (this.delayTimer > 0) {
            this.delayTimer -= delta;
         }

         if (this.scrollOffset > 0) {
            this.scrollOffset += delta;
         }

         if (this.exitTimer > 0) {
            this.exitTimer -= delta;
            if (this.exitTimer <= 0) {
               this.changeState(13);
            }
         }

         if (this.effectTimer > 0) {
            this.effectTimer -= delta;
         }

         // racersAhead is the number of rivals further along than the player. Lead time only
         // builds up when the player is in front, in series mode with rivals or with flag 13 equal
         // to 4, and only after the start countdown.
         if (!roundScored && this.state == 1) {
            this.racersAhead = 0;
            int[] distances = this.race.getPositions();

            for(int i = 1; i < distances.length; ++i) {
               if (distances[i] > distances[0]) {
                  ++this.racersAhead;
               }
            }

            // time spent in the lead counts towards the bonus
            if (this.racersAhead == 0 && (!RoadRacer.singleRacer && GameSettings.getFlag(13) == 3 || GameSettings.getFlag(13) == 4) && countdownTimer <= 0) {
               this.bonusTime += delta;
            }
         }
      }

      // An open dialog takes input each tick. Select pages forward, and on the last item selects
      // it and sets dialogWait to 1 so the dialog closes on the next tick. Left pages back, and
      // right pages forward unless on the last item. Closing calls setupCommands and lets the
      // state handlers below move on.
      if (this.dialogShown) {
         if (this.dialogTimer > 0) {
            this.dialogTimer -= delta;
            this.dialogDirty = true;
         } else if (this.dialogWait > 0) {
            this.dialogWait -= delta;
            if (this.dialogWait > 1) {
               this.dialogDirty = true;
            }

            if (this.dialogWait <= 0) {
               this.dialogShown = false;
               this.setupCommands();
            }
         } else if (this.selectPressed) {
            if (TextMenu.isLastItem()) {
               TextMenu.select();
               this.dialogWait = 1;
            } else {
               TextMenu.moveCursor(1);
               this.dialogDirty = true;
            }
         } else if (this.leftPressed) {
            TextMenu.moveCursor(-1);
            this.dialogDirty = true;
         } else if (this.rightPressed && !TextMenu.isLastItem()) {
            TextMenu.moveCursor(1);
            this.dialogDirty = true;
         }

         this.resetInput();
      }

      // On menu screens only the panel is updated, and the state machine waits.
      if (GameSettings.currentScreen() == 16) {
         this.menuPanel.update(delta, now);
         return;
      }

      if (GameSettings.currentScreen() == 17) {
         this.menuPanel.update(delta, now);
         return;
      }

      if (GameSettings.currentScreen() == 42) {
         // Mode 5 skips the difficulty menu by asking for a panel advance at once.
         if (GameSettings.getFlag(13) == 5) {
            this.pendingScreen = 1;
         }

         this.menuPanel.update(delta, now);
         return;
      }

      if (GameSettings.currentScreen() == 41) {
         this.menuPanel.update(delta, now);
         return;
      }

      switch(this.state) {
      case 1:
         // The race advances at most once every 20 ms. Each step is capped at 125 ms, so a long
         // stall cannot make it jump. Example: a frameTime of 300 advances the race by 125 only.
         if (countdownTimer <= 0 && finishTimer <= 0) {
            if (this.frameTime >= 20) {
               if (this.frameTime > 125) {
                  this.frameTime = 125;
               }

               this.race.update(this.frameTime);
               this.needsRedraw = true;
               this.frameTime = 0;
               return;
            }
            break;
         }

         if (countdownTimer > 0) {
            // countdownTimer equals 3000 only on the first countdown tick, so the track music
            // starts exactly once.
            if (countdownTimer == 3000) {
               switch(this.currentRound / 2) {
               case 0:
                  this.playSound(-2147483603);
                  break;
               case 1:
                  this.playSound(-2147483602);
                  break;
               case 2:
                  this.playSound(-2147483601);
                  break;
               default:
                  break;
               }
            }

            this.needsRedraw = true;
            countdownTimer -= delta;
            if (countdownTimer <= 0) {
               countdownTimer = 0;
            }
         }

         // After the finish the race keeps running for the 5000 ms set by the finish event. Only
         // then does finishRound run.
         if (finishTimer > 0) {
            finishTimer -= delta;
            this.race.update(delta);
            this.needsRedraw = true;
            if (finishTimer <= 0) {
               finishTimer = 0;
               this.finishRound();
               this.playSound(-2147483604);
               return;
            }
         }
         break;
      case 2:
         if (this.stepCount < 5) {
            this.onStateEvent(this.nextState, this.stepCount);
            ++this.stepCount;
         } else {
            if (this.elapsedTime > 1000) {
               this.resetClock();
               this.state = this.nextState;
               // setupCommands runs after state is set, so the soft keys match the new state.
               this.setupCommands();
               this.frameTime = 0;
            }

            // Collection runs while waiting, to reclaim the images releaseStateImages dropped.
            System.gc();
         }

         this.resetInput();
         return;
      case 3:
         // Select leaves the intro only once delayTimer has run out and no exit is already
         // pending.
         if (this.selectPressed && this.delayTimer <= 0 && this.exitTimer <= 0) {
            this.exitTimer = 1;
         }

         this.resetInput();
         return;
      case 6:
         TextMenu.moveCursor(0);
         this.menuPanel.update(delta, now);
         this.resetInput();
         return;
      case 7:
         TextMenu.moveCursor(0);
         this.menuPanel.update(delta, now);
         this.resetInput();
         break;
      // The result states wait for their dialog to close, then move on: 8 and 9 to the record
      // check, 10 to the menu, 12 to the standings, 13 into the next race, and 14 to the intro or
      // the series end.
      case 8:
         if (!this.dialogShown) {
            this.leaveResults();
            return;
         }
         break;
      case 9:
         if (!this.dialogShown) {
            this.leaveResults();
            return;
         }
         break;
      case 10:
         if (!this.dialogShown) {
            this.returnToMenu();
            return;
         }
         break;
      case 12:
         if (!this.dialogShown) {
            this.changeState(14);
            return;
         }
         break;
      case 13:
         if (!this.dialogShown) {
            this.changeState(1);
            return;
         }
         break;
      case 14:
         if (!this.dialogShown) {
            // finishRound has already advanced currentRound, so after the sixth series round it is
            // 6 and the series end follows.
            if (this.currentRound < 6) {
               this.changeState(3);
               return;
            }

            this.changeState(15);
            return;
         }
         break;
      case 15:
         if (!this.dialogShown) {
            // unlockPending is cleared before going to state 9. This keeps the unlock dialog from
            // showing twice.
            if (!this.unlockPending) {
               this.leaveResults();
               return;
            }

            this.unlockPending = false;
            this.changeState(9);
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * A nonzero flag 3 mutes. When sound comes back on outside screen 22, the menu music starts
    * again.
    */
   protected final void updateAudio() {
      boolean wasEnabled = this.audioEnabled;
      if (GameSettings.getFlag(3) == 0) {
         this.audioEnabled = true;
      } else {
         this.audioEnabled = false;
      }

      if (!this.audioEnabled) {
         this.stopSound();
      }

      soundPlayer.setEnabled(this.audioEnabled);
      if (!wasEnabled && this.audioEnabled && GameSettings.currentScreen() != 22) {
         soundPlayer.postEvent(-2147483604, -1);
      }

   }

   /**
    * Builds the menu or action for the current screen. Most cases end by clearing pendingScreen
    * and refreshing the soft keys; screens 20 and 24 return early, so the request they set stays
    * for flushPending.
    */
   public final void buildMenu() {
      this.dialogShown = false;
      this.selectPressed = false;
      switch(GameSettings.currentScreen()) {
      case 16:
         TextMenu.create(3, null, ResourceLoader.getString(46), 0, 0, 0, -1, -1, null);
         TextMenu.addItem(0, null, ResourceLoader.getString(54), 0);
         // Locked entries get the button icon and item type 2. Bit 1<<n of unlockedSeries opens
         // entry n.
         if ((this.unlockedSeries & 2) != 0) {
            TextMenu.addItem(1, null, ResourceLoader.getString(55), 0);
         } else {
            TextMenu.addItem(1, this.buttonIcon, ResourceLoader.getString(55), 2);
         }

         if ((this.unlockedSeries & 4) != 0) {
            TextMenu.addItem(2, null, ResourceLoader.getString(56), 0);
         } else {
            TextMenu.addItem(2, this.buttonIcon, ResourceLoader.getString(56), 2);
         }

         menuPanel.showPanel(0, 3, null);
         this.resetInput();
         break;
      case 17:
         TextMenu.create(3, null, ResourceLoader.getString(62), 0, 0, 0, -1, -1, null);
         TextMenu.addItem(0, null, ResourceLoader.getString(84), 0);
         // Track entries use unlockedTracks with the same bit scheme.
         if ((this.unlockedTracks & 2) != 0) {
            TextMenu.addItem(1, null, ResourceLoader.getString(85), 0);
         } else {
            TextMenu.addItem(1, this.buttonIcon, ResourceLoader.getString(85), 2);
         }

         if ((this.unlockedTracks & 4) != 0) {
            TextMenu.addItem(2, null, ResourceLoader.getString(86), 0);
         } else {
            TextMenu.addItem(2, this.buttonIcon, ResourceLoader.getString(86), 2);
         }

         menuPanel.showPanel(0, 3, null);
         this.resetInput();
         break;
      case 20:
         // Screen 20 resets the series: completed rounds and the score grid are cleared and saved
         // at once.
         this.completedRounds = 0;

         for(int racer = 0; racer < 6; ++racer) {
            for(int round = 0; round < 6; ++round) {
               this.scoreGrid[racer][round] = 0;
            }
         }

         this.saveProgress();
         this.pendingScreen = 1;
         this.setupCommands();
         return;
      case 22:
         // A series resumes from completedRounds through the round intro, while a single race
         // loads at once. If backPressed is set, play returns to state 6 instead.
         if (!this.backPressed) {
            if (GameSettings.getFlag(13) == 3) {
               this.driver = this.savedDriver;
               this.currentRound = this.completedRounds;
               this.newRecord = false;
               this.changeState(3);
               break;
            }

            this.changeState(1);
            break;
         }

         this.changeState(6);
         this.backPressed = false;
         break;
      case 24:
         this.pendingScreen = 3;
         return;
      case 41:
         this.titleImage = ResourceLoader.loadImage(23);
         // Driver choice: two entries, whose texts are kept for the title picture that paintScreen
         // draws.
         TextMenu.create(2, null, ResourceLoader.getString(61), 0, 0, 0, -1, -1, null);
         TextMenu.addItem(0, null, ResourceLoader.getString(3), 0);
         TextMenu.addItem(1, null, ResourceLoader.getString(4), 0);
         menuPanel.showPanel(0, 2, null);
         this.titleTexts = new String[3];
         this.titleTexts[0] = ResourceLoader.getString(61);
         this.titleTexts[1] = ResourceLoader.getString(3);
         this.titleTexts[2] = ResourceLoader.getString(4);
         this.resetInput();
         break;
      case 42:
         if (GameSettings.getFlag(13) != 5) {
            TextMenu.create(3, null, ResourceLoader.getString(46), 0, 0, 0, -1, -1, null);
            TextMenu.addItem(0, null, ResourceLoader.getString(54), 0);
            TextMenu.addItem(1, null, ResourceLoader.getString(55), 0);
            TextMenu.addItem(2, null, ResourceLoader.getString(56), 0);
            menuPanel.showPanel(0, 3, null);
            this.resetInput();
            break;
         }

         this.pendingScreen = 1;
         break;
      default:
         break;
      }

      this.pendingScreen = 0;
      this.setupCommands();
   }

   /**
    * Carries out the pending request once and clears it. Request 1 advances the panel, or, after
    * the state-6 command, removes that panel's soft keys and sets mode 2. Request 2 sets panel
    * state 2.
    */
   public final void flushPending() {
      switch(this.pendingScreen) {
      case 1:
         canvas.removeCommand(softKeys[0]);
         if (this.commandPending) {
            canvas.removeCommand(softKeys[2]);
            canvas.removeCommand(softKeys[3]);
            GameSettings.setMode(2);
            this.commandPending = false;
            break;
         }

         menuPanel.setPanelState(1);
         break;
      case 2:
         canvas.removeCommand(softKeys[0]);
         menuPanel.setPanelState(2);
         break;
      default:
         break;
      }

      this.pendingScreen = 0;
   }

   /**
    * Creates the eight commands once, removes them all, then adds the set for the current screen
    * or state. Removal happens before softKeys[0] is replaced, so the old instance does not stay
    * on the canvas.
    */
   final void setupCommands() {
      if (softKeys == null) {
         softKeys = new Command[8];
         softKeys[0] = new Command("", Command.BACK, 1);
         softKeys[1] = new Command(ResourceLoader.getString(22), Command.OK, 1);
         softKeys[2] = new Command(ResourceLoader.getString(27), Command.OK, 1);
         softKeys[3] = new Command(ResourceLoader.getString(28), Command.BACK, 1);
         softKeys[4] = new Command(ResourceLoader.getString(23), Command.OK, 1);
         softKeys[5] = new Command(ResourceLoader.getString(88), Command.OK, 1);
         softKeys[6] = new Command(ResourceLoader.getString(27), Command.OK, 1);
         softKeys[7] = new Command(ResourceLoader.getString(28), Command.BACK, 1);
      }

      for(int i = 0; i < 8; ++i) {
         canvas.removeCommand(softKeys[i]);
      }

      if (GameSettings.currentScreen() == 16) {
         canvas.addCommand(softKeys[1], null);
         softKeys[0] = new Command(ResourceLoader.getString(25), Command.BACK, 1);
         canvas.addCommand(softKeys[0], null);
      } else if (GameSettings.currentScreen() != 17 && GameSettings.currentScreen() != 42) {
         if (GameSettings.currentScreen() == 41) {
            canvas.addCommand(softKeys[1], null);
            softKeys[0] = new Command(ResourceLoader.getString(25), Command.BACK, 1);
            canvas.addCommand(softKeys[0], null);
         } else {
            switch(this.state) {
            // Loading shows no commands, the pause menu shows only select, and the default case
            // adds the back key with its image.
            case 2:
               break;
            case 6:
               canvas.addCommand(softKeys[2], null);
               canvas.addCommand(softKeys[3], null);
               break;
            case 7:
               canvas.addCommand(softKeys[1], null);
               break;
            case 11:
               canvas.addCommand(softKeys[6], null);
               canvas.addCommand(softKeys[7], null);
               break;
            default:
               canvas.addCommand(softKeys[0], this.softKeyImage);
            }
         }
      } else {
         canvas.addCommand(softKeys[1], null);
         softKeys[0] = new Command(ResourceLoader.getString(25), Command.BACK, 1);
         canvas.addCommand(softKeys[0], null);
      }

   }

   /**
    * The box is 60% of the screen height and centred. Example: a 208 px screen gives a 124 px box
    * with a 42 px margin. dialogTimer starts the 700 ms opening animation.
    */
   private void showDialog(String text, int type) {
      this.dialogShown = true;
      this.dialogText = text;
      this.dialogType = type;
      int boxHeight = screenHeight * 60 / 100;
      int margin = screenHeight - boxHeight >> 1;
      int[] colors = new int[]{-1, -16777216, -1};
      TextMenu.setBounds(0, margin, screenWidth - 0, screenHeight - (margin << 1), 0, 1, colors);
      TextMenu.setPrompt(text);
      this.dialogDirty = true;
      // Type -1 keeps the previous title, which drawDialog does not draw for that type.
      switch(type) {
      case 0:
         this.dialogTitle = ResourceLoader.getString(84 + this.completedRounds / 2);
         break;
      case 1:
         this.dialogTitle = ResourceLoader.getString(91);
         break;
      case 3:
         this.dialogTitle = ResourceLoader.getString(90);
         break;
      default:
         break;
      }

      this.dialogTimer = 700;
      this.setupCommands();
   }

   /**
    * Repaints only when dialogDirty is set. The box fills with tile rows, which slide in as
    * interleaved 2 px lines from left and right while dialogTimer runs. After that, the title and
    * text are drawn until the dialog starts closing.
    */
   private void drawDialog(Graphics graphics) {
      if (!this.dialogDirty) {
         return;
      }

      int iconWidth;
      // Types 1 and 3 use the portraits images[16] and images[18], and the portrait width shifts
      // the centred title left by half that width.
      if (this.dialogType != -1 && this.dialogType != 0) {
         iconWidth = this.images[15 + this.dialogType].getWidth();
         this.images[15 + this.dialogType].getHeight();
      } else {
         iconWidth = 0;
      }

      int margin;
      // On screens taller than 128 px the portrait keeps screenWidth/32 away from the corner.
      if (screenHeight > 128) {
         margin = screenWidth >> 5;
      } else {
         margin = 0;
      }

      int boxX = TextMenu.menuX;
      int boxY = TextMenu.menuY;
      int boxWidth = TextMenu.menuWidth;
      int boxHeight = TextMenu.menuHeight;
      graphics.setColor(-16777216);
      Image tile = this.images[10];
      Image tile2 = this.images[11];
      if (this.dialogTimer <= 0) {
         graphics.setClip(boxX, boxY, boxWidth, boxHeight);

         for(int y = boxY; y < boxY + boxHeight; y += tile.getHeight()) {
            graphics.drawImage(tile2, boxX + (boxWidth >> 1), y, 17);
            if (screenWidth > tile2.getWidth()) {
               graphics.drawImage(tile2, boxX + (boxWidth >> 1) - (tile2.getWidth() >> 1), y, 24);
               graphics.drawImage(tile2, boxX + (boxWidth >> 1) + (tile2.getWidth() >> 1), y, 20);
            }
         }
      } else {
         // opening animation: interleaved stripes slide in from both sides
         for(int y = boxY; y < boxY + boxHeight; y += tile2.getHeight()) {
            // progress grows from 0 to boxWidth over the 700 ms, so 350 ms left gives half the box
            // width. Rows higher on the screen get wider stripes.
            int progress = (700 - this.dialogTimer) * boxWidth / 700;
            int stripeWidth = progress + progress * (boxHeight - y) / 175;
            if (stripeWidth > boxWidth) {
               stripeWidth = boxWidth;
            }

            int rowEnd = y + tile2.getHeight();
            if (rowEnd >= boxY + boxHeight) {
               rowEnd = boxY + boxHeight;
            }

            for(int line = y; line < rowEnd; line += 4) {
               graphics.setClip(boxX, line, stripeWidth, 2);
               graphics.drawImage(tile2, boxX + (boxWidth >> 1), line, 17);
               if (screenWidth > tile2.getWidth()) {
                  graphics.drawImage(tile2, boxX + (boxWidth >> 1) - (tile2.getWidth() >> 1), line, 24);
                  graphics.drawImage(tile2, boxX + (boxWidth >> 1) + (tile2.getWidth() >> 1), line, 20);
               }

               graphics.setClip(boxX + boxWidth - stripeWidth, line + 2, stripeWidth, 2);
               graphics.drawImage(tile2, boxX + (boxWidth >> 1), line, 17);
               if (screenWidth > tile2.getWidth()) {
                  graphics.drawImage(tile2, boxX + (boxWidth >> 1) - (tile2.getWidth() >> 1), line, 24);
                  graphics.drawImage(tile2, boxX + (boxWidth >> 1) + (tile2.getWidth() >> 1), line, 20);
               }
            }
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(-1);
      graphics.fillRect(boxX, boxY, boxWidth, 1);
      graphics.fillRect(boxX, boxY + boxHeight - 1, boxWidth, 1);
      switch(this.dialogType) {
      case 1:
         graphics.drawImage(this.images[16], screenWidth - margin - 1, 0 + margin, 24);
         break;
      case 3:
         graphics.drawImage(this.images[18], screenWidth - margin - 1, 0 + margin, 24);
         break;
      default:
         break;
      }

      if (this.dialogTimer <= 0 && this.dialogWait <= 0) {
         if (this.dialogType != -1) {
            graphics.setColor(-1);
            // Anchor 17 is top and horizontal centre; the title is centred vertically in the space
            // above the box.
            graphics.drawString(this.dialogTitle, screenWidth - iconWidth >> 1, (boxY >> 1) - (hudFont.getHeight() >> 1), 17);
         }

         TextMenu.paint(graphics);
         TextMenu.moveCursor(0);
      }

      this.dialogDirty = false;
   }

   /**
    * Wraps to 15/16 of the screen width, while wrapWide uses 7/8. Example: a 176 px screen gives
    * 165 and 154.
    */
   private String[] wrapNarrow(String text) {
      return TextMenu.wrapText(text, screenWidth - (screenWidth >> 4), hudFont);
   }

   private String[] wrapWide(String text) {
      return TextMenu.wrapText(text, screenWidth - (screenWidth >> 3), hudFont);
   }

   /**
    * Draws each line in black at the eight neighbouring offsets and the spot itself, then in white
    * on top. Anchor bits 4 or 8 align left or right, otherwise the text is centred. Bit 16 puts
    * the first line at y, bit 32 ends the last line at y, otherwise the block is centred on y.
    * Example: three 14 px lines with bit 32 start at y-42.
    */
   private void drawTextLines(Graphics graphics, String[] lines, int x, int y, int anchor) {
      int count = lines.length;
      int textX = x;
      int hAnchor;
      if ((anchor & 4) != 0) {
         hAnchor = 4;
      } else if ((anchor & 8) != 0) {
         hAnchor = 8;
      } else {
         hAnchor = 1;
      }

      int textY;
      if ((anchor & 16) != 0) {
         textY = y;
      } else if ((anchor & 32) != 0) {
         textY = y - count * hudFont.getHeight();
      } else {
         textY = y - (count * hudFont.getHeight() >> 1);
      }

      for(int line = 0; line < count; ++line) {
         graphics.setColor(-16777216);

         for(int dy = -1; dy < 2; ++dy) {
            graphics.drawString(lines[line], textX - 1, textY + dy, 16 | hAnchor);
            graphics.drawString(lines[line], textX, textY + dy, 16 | hAnchor);
            graphics.drawString(lines[line], textX + 1, textY + dy, 16 | hAnchor);
         }

         graphics.setColor(-1);
         graphics.drawString(lines[line], textX, textY, 16 | hAnchor);
         textY += hudFont.getHeight();
      }

   }

   /**
    * Draws a 2 px vertical line and terrainScale+1 ticks. height/terrainScale is divided first, so
    * ticks fall on whole pixels. Example: height 100 and scale 4 give a tick every 25 px. paintHud
    * draws the bar twice, 1 px apart.
    */
   private void drawBar(Graphics graphics, int x, int top, int height, int lineColor, int tickColor) {
      int bottom = top + height;
      this.race.getPositions();
      graphics.setColor(lineColor);
      int tickX = x;
      graphics.fillRect(x, bottom - height, 2, height);
      graphics.setColor(tickColor);

      for(int tick = 0; tick <= RoadRacer.terrainScale; ++tick) {
         graphics.fillRect(tickX - 4, bottom - height / RoadRacer.terrainScale * tick, 10, 2);
      }

   }

   /**
    * Draws the racing HUD over the race: markers for cars behind, the speed and heat gauges, the
    * position bar, score or time, popups, the finish bonus, the place counter and the start
    * lights.
    */
   private void paintHud(Graphics graphics) {
      int marginY = screenHeight >> 5;
      int marginX = screenWidth >> 5;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int[] carsBehind;
      if ((carsBehind = this.race.getCarScreenPositions()) != null) {
         graphics.setColor(16776960);
         // Each marker is a triangle that narrows by half its height each row. Example: a 176 px
         // screen gives rows of 11, 9, 7, 5 and 3 px. Positions are clamped in the array the race
         // returned.
         int markerHeight = screenWidth >> 5;
         int shrink = markerHeight >> 1;

         for(int i = 0; i < carsBehind.length; ++i) {
            int markerWidth = screenWidth >> 4;
            if (carsBehind[i] < 0) {
               carsBehind[i] = 0;
            }

            if (carsBehind[i] >= screenWidth - markerWidth) {
               carsBehind[i] = screenWidth - markerWidth;
            }

            for(int row = 0; row < markerHeight; ++row) {
               graphics.fillRect(carsBehind[i] - (markerWidth >> 1), screenHeight - marginY - markerHeight + row, markerWidth, 1);
               markerWidth -= shrink;
            }
         }
      }

      // The gauge image is four strips stacked vertically: strip 0 the empty gauge, strip 1 the
      // speed fill clipped to 4+speed*111/36000 px, strip 3 a blink layer, and strip 2 the award
      // fill, which shrinks with hitTimer. Example: speed 18000 fills 59 px, and hitTimer 1500
      // shows 68 px.
      Image gauge = this.images[5];
      int speed = this.race.getSpeed();
      int gaugeY = (marginY << 1) + this.images[21].getHeight();
      int gaugeHeight = gauge.getHeight() / 4;
      int gaugeX = screenWidth - gauge.getWidth() >> 1;
      graphics.setClip(gaugeX, gaugeY, gauge.getWidth(), gaugeHeight);
      graphics.drawImage(gauge, gaugeX, gaugeY, 20);
      graphics.setClip(gaugeX, gaugeY, 4 + speed * 111 / 36000, gaugeHeight);
      graphics.drawImage(gauge, gaugeX, gaugeY - 1 * gaugeHeight, 20);
      if (this.hitTimer > 0) {
         if ((this.elapsedTime >> 2 & 1) == 0) {
            graphics.setClip(gaugeX, gaugeY, gauge.getWidth(), gaugeHeight);
            graphics.drawImage(gauge, gaugeX, gaugeY - 3 * gaugeHeight, 20);
         }

         graphics.setClip(gaugeX, gaugeY, 22 + this.hitTimer * 92 / 3000, gaugeHeight);
         graphics.drawImage(gauge, gaugeX, gaugeY - 2 * gaugeHeight, 20);
      }

      int speedValue;
      // Flag 14 picks the shown unit: speed/105 with unit frame 0, or speed/168 with frame 1.
      // Example: speed 21000 shows 200 or 125.
      if (GameSettings.getFlag(14) == 0) {
         speedValue = speed / 105;
      } else {
         speedValue = speed / 168;
      }

      int numberWidth = this.drawNumber(graphics, speedValue, gaugeX, gaugeY + gaugeHeight + 1, 20, false);
      int unitFrame = 1;
      if (GameSettings.getFlag(14) == 0) {
         unitFrame = 0;
      }

      this.drawFrame(graphics, this.images[19], gaugeX + numberWidth, gaugeY + gaugeHeight + 1, 2, unitFrame, false);
      Image heatImage = this.images[20];
      int heatX = screenWidth - (heatImage.getWidth() >> 1) - marginX;
      int heatY = screenHeight - heatImage.getHeight() - marginY;
      // The heat gauge is drawn every frame while there is no warning and heat is below 256;
      // otherwise it shows only when elapsedTime&17 is nonzero, so it blinks. The right half of
      // the image is the fill.
      if (this.warningTimer <= 0 && this.race.getHeat() < 256 || (this.elapsedTime & 17) != 0) {
         graphics.setClip(heatX, heatY, heatImage.getWidth() >> 1, heatImage.getHeight());
         graphics.drawImage(heatImage, heatX, heatY, 20);
         // Heat runs from 0 to 256 over the image height. Example: 128 fills half of it.
         int heatHeight = heatImage.getHeight() * this.race.getHeat() / 256;
         graphics.setClip(heatX, heatY, heatImage.getWidth() >> 1, heatHeight);
         graphics.drawImage(heatImage, screenWidth - heatImage.getWidth() - marginX, heatY, 20);
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      // The position bar runs down most of the right side. Example: a 208 px screen gives
      // 208-52-13 = 143 px.
      int barHeight = screenHeight - (screenHeight >> 2) - (screenHeight >> 4);
      int barX = screenWidth - (screenWidth >> 3);
      int barTop = marginY << 1;
      this.drawBar(graphics, barX + 1, barTop + 1, barHeight, -16777216, -11534336);
      this.drawBar(graphics, barX, barTop, barHeight, -1, -65536);
      int maxDistance = this.race.getFinishLine();
      int[] distances = this.race.getPositions();

      // Each racer's gap to the player is magnified by screenWidth/32 and clamped between 0 and
      // the finish distance, and markers rise with distance. Example: on a 176 px screen, a rival
      // 10 ahead of a player at 1000 is drawn at 1050.
      for(int racer = 0; racer < distances.length; ++racer) {
         int distance;
         if ((distance = distances[0] + (distances[racer] - distances[0]) * (screenWidth >> 5)) > maxDistance) {
            distance = maxDistance;
         }

         if (distance < 0) {
            distance = 0;
         }

         int markerX = barX + 0;
         int markerY = barHeight - distance * barHeight / maxDistance + barTop;
         if (racer == 0) {
            graphics.drawImage(this.images[3], markerX, markerY, 3);
         } else {
            graphics.drawImage(this.images[4], markerX, markerY, 3);
         }
      }

      // Before the finish is scored, the running lead bonus is added, so the score climbs while
      // leading; afterwards it is already in roundScores[0].
      int shownScore;
      if (!roundScored) {
         shownScore = this.roundScores[0] + this.bonusTime * 10 / 1000;
      } else {
         shownScore = this.roundScores[0];
      }

      if (this.popupTimer > 0) {
         // The shown score lags behind by the part of the popup still running, so it rolls up to
         // the final value.
         shownScore -= this.popupValue * this.popupTimer / 1500;
         this.drawNumber(graphics, this.popupValue, screenWidth >> 1, (screenHeight >> 1) - (screenHeight >> 4), 33, true);
      }

      if (this.popupFadeTimer > 0) {
         // The old value spreads apart: its halves move screenWidth*(500-popupFadeTimer)/500 px in
         // opposite directions, and shakeOffset is reset straight after.
         this.shakeOffset = (500 - this.popupFadeTimer) * screenWidth / 500;
         this.drawNumber(graphics, this.oldPopupValue, screenWidth >> 1, (screenHeight >> 1) - (screenHeight >> 4), 33, false);
         this.shakeOffset = 0;
      }

      if (this.alertTimer > 0) {
         int alertY;
         if (this.alertType == 1) {
            alertY = (screenHeight >> 1) - this.images[13].getHeight();
         } else {
            alertY = RoadRacer.lastDrawY - RoadRacer.alertOffset;
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.drawImage(this.images[13], screenWidth >> 1, alertY, 17);
      }

      // After the finish, the place bonus rolls into the shown score over the first 2500 ms of the
      // 5000 ms run-out, and the place is frame rankPlace-1 of images[0]. Example: an 8000 bonus
      // with 3750 ms left shows the score 4000 short.
      if (finishTimer > 0) {
         int placeBonus = 0;
         if (!RoadRacer.singleRacer) {
            switch(this.rankPlace) {
            case 1:
               placeBonus = 10000 * (this.tier + 1);
               break;
            case 2:
               placeBonus = 8000 * (this.tier + 1);
               break;
            case 3:
               placeBonus = 6000 * (this.tier + 1);
               break;
            case 4:
               placeBonus = 4000 * (this.tier + 1);
               break;
            case 5:
               placeBonus = 2000 * (this.tier + 1);
               break;
            default:
               break;
            }
         } else if (this.rankPlace == 1) {
            placeBonus = 5000 * (this.tier + 1);
         }

         if (placeBonus > 0) {
            this.drawNumber(graphics, placeBonus, screenWidth >> 1, (screenHeight >> 1) - (screenHeight >> 4), 20, true);
            int placeX = screenWidth >> 2;
            int placeY = (screenHeight >> 1) - (screenHeight >> 4);
            this.drawFrame(graphics, this.images[0], placeX, placeY, 6, this.rankPlace - 1, false);
            if (finishTimer > 2500) {
               shownScore -= placeBonus * (finishTimer - 2500) / 2500;
            }
         }
      }

      // Shows the time of the lap just finished, indexed by lapsDone-1.
      if (this.lapTimeTimer > 0) {
         int[] laps = RoadRacer.getPlayerLapTimes();
         int lap;
         if ((lap = this.race.lapsDone) >= 1) {
            this.drawTime(graphics, laps[lap - 1] / 10, screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 4), 33, true);
         }
      }

      int centerX = screenWidth >> 1;
      // Multi-racer races outside mode 5 show the score at the top; other races show the running
      // lap time.
      if (!RoadRacer.singleRacer && GameSettings.getFlag(13) != 5) {
         this.drawNumber(graphics, shownScore, centerX, marginY, 17, false);
      } else {
         this.drawTime(graphics, this.race.getLapTime(), centerX, marginY, 17, false);
      }

      int leftX = marginX;
      // Position counter: racersAhead as a place frame, then frame 13 of images[7], then
      // racerCount. While the player leads, the place blinks every 512 ms.
      if (finishTimer <= 0 && (!RoadRacer.singleRacer && GameSettings.getFlag(13) == 3 || GameSettings.getFlag(13) == 4)) {
         if (this.racersAhead != 0 || (this.elapsedTime >> 9 & 1) == 0) {
            this.drawFrame(graphics, this.images[0], leftX, marginY, 6, this.racersAhead, false);
         }

         int slashX = leftX + this.images[0].getWidth() / 6;
         this.drawFrame(graphics, this.images[7], slashX, marginY, 14, 13, false);
         int countX = slashX + this.images[7].getWidth() / 14;
         this.drawFrame(graphics, this.images[7], countX, marginY, 14, this.racerCount, false);
      }

      // images[6] is shown while lapsDone equals 2.
      if (this.race.lapsDone == 2) {
         int lapX = marginX;
         int lapY = marginY + this.images[0].getHeight() + marginY;
         graphics.drawImage(this.images[6], lapX, lapY, 20);
      }

      // Five lights, each two cells tall, cut from a two-column image; lit = 6 -
      // countdownTimer/428 lights that many from the left using the second column. Example: at
      // 3000 ms none are lit, and at 1500 ms three are. Below 428 ms lit reaches 6 and every light
      // goes back to the first column.
      if (countdownTimer > 0) {
         int cell = this.images[14].getWidth() / 2;
         int lit = 7 - countdownTimer / 428 - 1;
         int lightsX = (screenWidth >> 1) - (cell * 5 >> 1);
         int lightsY = (screenHeight >> 1) - (screenHeight >> 3);

         for(int light = 0; light < 5; ++light) {
            int offset = lit > light ? cell : 0;
            if (lit == 6) {
               offset = 0;
            }

            graphics.setClip(lightsX + light * cell, lightsY, cell, cell);
            graphics.drawImage(this.images[14], lightsX + light * cell - offset, lightsY, 20);
            graphics.setClip(lightsX + light * cell, lightsY + cell, cell, cell);
            graphics.drawImage(this.images[14], lightsX + light * cell - offset, lightsY + cell, 20);
         }
      }

   }

   /**
    * Draws the current menu screen or, on the game screen, the current state, then any open dialog
    * and the cheat marker.
    */
   public final void paintScreen(Graphics graphics, boolean full) {
      if (GameSettings.currentScreen() == 16) {
         GameSettings.fullRepaint = true;
         this.drawBackground(graphics);
         TextMenu.paint(graphics);
         return;
      }

      if (GameSettings.currentScreen() != 17 && GameSettings.currentScreen() != 42) {
         if (GameSettings.currentScreen() == 41) {
            GameSettings.fullRepaint = true;
            this.drawBackground(graphics);
            if (this.titleImage != null) {
               int imageX = (screenWidth - this.titleImage.getWidth()) / 2;
               int imageY = (screenHeight - this.titleImage.getHeight() - hudFont.getHeight()) / 2;
               graphics.drawImage(this.titleImage, imageX, imageY, 20);
               graphics.setColor(-16777216);
               // Alternate rows are darkened over the half of the picture not chosen: the right
               // half when entry 0 is selected, the left half when entry 1 is.
               int lineX = imageX + ((1 - GameSettings.selected) * this.titleImage.getWidth() >> 1);

               for(int row = imageY; row < imageY + this.titleImage.getHeight(); row += 2) {
                  graphics.drawLine(lineX, row, lineX + this.titleImage.getWidth() / 2, row);
               }

               this.drawTextLines(graphics, this.wrapNarrow(this.titleTexts[0]), screenWidth >> 1, screenHeight >> 5, 17);
               int textY = imageY + this.titleImage.getHeight();
               this.drawTextLines(graphics, this.wrapNarrow(this.titleTexts[1 + GameSettings.selected]), screenWidth >> 1, textY + (screenHeight >> 5), 17);
               return;
            }

            // Nothing is painted while a panel advance is pending.
            if (this.pendingScreen != 1) {
               TextMenu.paint(graphics);
               return;
            }
         } else {
            switch(this.state) {
            case 1:
               // The race is drawn only after an update asked for it, and not while a dialog is
               // closing; race and HUD are drawn together under renderLock.
               if (this.needsRedraw && this.dialogWait <= 0) {
                  synchronized(this.renderLock) {
                     this.race.draw(graphics);
                     this.paintHud(graphics);
                     this.needsRedraw = false;
                  }
               }
               break;
            case 2:
               if (this.menuOpen) {
                  this.drawBackground(graphics);
                  int barWidth = screenWidth >> 1;
                  int barX = (screenWidth >> 1) - (barWidth >> 1);
                  int barY = (screenHeight >> 1) + (screenHeight >> 4);
                  int barHeight = screenHeight >> 4;
                  graphics.setColor(16777215);
                  graphics.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
                  graphics.setColor(0);
                  graphics.fillRect(barX, barY, barWidth, barHeight);
                  // The bar fills stepCount/5 of its width. Each colour channel falls from 255 by
                  // 223 over the bar height, so the last row is near 32.
                  int filled = barWidth * this.stepCount / 5;
                  // 16.16 fixed-point colour gradient down the bar
                  int redStep = (-223 << 16) / barHeight;
                  int greenStep = (-223 << 16) / barHeight;
                  int blueStep = (-223 << 16) / barHeight;
                  int red = 255 << 16;
                  int green = 255 << 16;
                  int blue = 255 << 16;

                  for(int row = barY; row < barY + barHeight; ++row) {
                     graphics.setColor(red >> 16, green >> 16, blue >> 16);
                     graphics.fillRect(barX, row, filled, 1);
                     red += redStep;
                     green += greenStep;
                     blue += blueStep;
                  }

                  this.drawTextLines(graphics, this.dialogLines, screenWidth >> 1, barY - (screenHeight >> 4), 33);
               }
               break;
            case 3:
               this.drawRoundIntro(graphics);
               break;
            case 6:
               GameSettings.fullRepaint = true;
               this.drawBackground(graphics);
               TextMenu.paint(graphics);
               break;
            case 7:
               GameSettings.fullRepaint = true;
               this.drawBackground(graphics);
               TextMenu.paint(graphics);
               break;
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
               // Result states clear the screen only when the dialog is about to repaint, since
               // drawDialog also draws only when dirty.
               if (this.dialogDirty) {
                  graphics.setColor(-16777216);
                  graphics.fillRect(0, 0, screenWidth, screenHeight);
               }
               break;
            case 11:
               GameSettings.fullRepaint = true;
               this.drawBackground(graphics);
               TextMenu.paint(graphics);
               break;
            default:
               graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            // Dialogs are not drawn during the pause menu or while loading.
            if (this.state != 7 && this.state != 2 && this.dialogShown) {
               this.drawDialog(graphics);
            }

            // marker shown while cheat mode is active
            if (cheatOn) {
               int markX = screenWidth - 18 >> 1;
               graphics.setColor(16776960);
               graphics.fillRect(markX, 6, 18, 6);
               graphics.fillRect(markX, 6, 6, 18);
               graphics.fillRect(markX, 24, 18, 6);
            }
         }

         return;
      }

      GameSettings.fullRepaint = true;
      this.drawBackground(graphics);
      TextMenu.paint(graphics);
   }

   public final void onKeyPressed(int keyCode, int gameAction) {
      // Keys are handled only while the splash is idle; otherwise any key ends the current splash
      // step.
      if (this.loadState == -1 && keyCode != -999) {
         int action = this.mapKey(keyCode, gameAction);
         // Once the countdown and the finish run-out are over, action 6 forces a win in cheat
         // mode, and every other action starts steering.
         if (this.state == 1 && countdownTimer <= 0 && finishTimer <= 0) {
            if (action == 6) {
               if (cheatOn) {
                  queueEvent(0, 1);
               }
            } else {
               this.race.startSteer(action);
            }
         }

         switch(action) {
         case 1:
            this.leftPressed = true;
            break;
         case 2:
            this.rightPressed = true;
            break;
         case 5:
            this.selectPressed = true;
            break;
         default:
            break;
         }

         // Series menu: up and down go to the panel, and fire picks a difficulty only when it is
         // entry 0 or its bit 1<<selected is set, so locked entries ignore fire.
         if (GameSettings.currentScreen() == 16) {
            if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {
               if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                  this.menuPanel.forwardKey(keyCode, gameAction);
                  return;
               }
            } else if (GameSettings.selected == 0 || (this.unlockedSeries & 1 << GameSettings.selected) != 0) {
               this.seriesDifficulty = (byte)GameSettings.selected;
               this.pendingScreen = 1;
               return;
            }
         } else if (GameSettings.currentScreen() == 17) {
            if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {
               if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                  this.menuPanel.forwardKey(keyCode, gameAction);
                  return;
               }
            } else if (GameSettings.selected == 0 || (this.unlockedTracks & 1 << GameSettings.selected) != 0) {
               // Each track starts from its odd round: 1, 3 or 5.
               switch(GameSettings.selected) {
               case 0:
                  this.currentRound = 1;
                  break;
               case 1:
                  this.currentRound = 3;
                  break;
               case 2:
                  this.currentRound = 5;
                  break;
               default:
                  break;
               }

               this.pendingScreen = 1;
               return;
            }
         } else if (GameSettings.currentScreen() == 42) {
            if (GameSettings.getFlag(13) == 5) {
               this.pendingScreen = 1;
            }

            // Difficulty menu: fire stores the selection as raceDifficulty and asks for a panel
            // advance.
            if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
               this.raceDifficulty = (byte)GameSettings.selected;
               this.pendingScreen = 1;
               return;
            }

            if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
               this.menuPanel.forwardKey(keyCode, gameAction);
               return;
            }
         } else if (GameSettings.currentScreen() == 41) {
            if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
               this.driver = (byte)GameSettings.selected;
               if (GameSettings.getFlag(13) == 3) {
                  // Flag 11 records whether the chosen entry belongs to a series. Only a series
                  // keeps the driver in savedDriver.
                  GameSettings.setFlag(11, 1);
                  this.savedDriver = this.driver;
               } else {
                  GameSettings.setFlag(11, 0);
               }

               this.pendingScreen = 1;
               TextMenu.select();
               return;
            }

            if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
               // left/right are mapped onto the menu's up/down keys
               if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                  keyCode = Canvas.KEY_NUM2;
               }

               if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                  keyCode = Canvas.KEY_NUM8;
               }

               this.menuPanel.forwardKey(keyCode, gameAction);
               return;
            }
         } else {
            // Pause menu: fire runs onAction, and up and down move the cursor.
            if (this.state == 7) {
               if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {
                  if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                     this.menuPanel.forwardKey(keyCode, gameAction);
                  }
               } else {
                  this.onAction();
               }
            }

            // State 6 passes every key to its panel.
            if (this.state == 6) {
               this.menuPanel.forwardKey(keyCode, gameAction);
            }

            if (this.state == 3) {
               // the last keys typed on this screen are matched against hidden cheat sequences
               cheatCode <<= 4;
               // Only the low four bits of each key code are kept, and older keys shift out after
               // eight presses.
               cheatCode |= keyCode & 15;
               if (cheatCode == 1720087410) {
                  cheatOn = true;
                  this.resetInput();
                  return;
               }

               // The second sequence also opens every track and series entry and saves that at
               // once.
               if (cheatCode == 1720087394) {
                  cheatOn = true;
                  this.unlockedTracks = (byte)(this.unlockedTracks | 6);
                  this.unlockedSeries = (byte)(this.unlockedSeries | 6);
                  this.resetInput();
                  this.saveProgress();
                  return;
               }
            }
         }
      } else {
         this.loadSkip = true;
      }

   }

   /**
    * Steering stops on release only while racing; outside a race resetInput releases both steering
    * actions.
    */
   public final void onKeyReleased(int keyCode, int gameAction) {
      int action = this.mapKey(keyCode, gameAction);
      if (this.state == 1) {
         this.race.stopSteer(action);
      }

   }

   /**
    * Soft keys are matched by identity. The back key leaves the menu screens and pauses elsewhere;
    * on the track menu in mode 5 it returns to the driver choice, screen 41. Keys 2 and 3 act only
    * in state 6, and key 1 repeats the fire handling of each menu.
    */
   public final void onCommand(Command command) {
      if (command == softKeys[0]) {
         if (GameSettings.currentScreen() == 16) {
            this.pendingScreen = 2;
            return;
         }

         if (GameSettings.currentScreen() == 17) {
            if (GameSettings.getFlag(13) != 5) {
               this.pendingScreen = 2;
               return;
            }

            GameSettings.setMode(0);
            this.menuPanel.open(41);
            return;
         }

         if (GameSettings.currentScreen() == 42) {
            this.pendingScreen = 2;
            return;
         }

         if (GameSettings.currentScreen() == 41) {
            this.pendingScreen = 2;
            return;
         }

         this.openPauseMenu();
         return;
      }

      if (command == softKeys[2]) {
         // Sets backPressed, so the next buildMenu on screen 22 returns to state 6, and
         // commandPending, so flushPending switches the mode.
         if (this.state == 6) {
            scoreTable.returnState = GameSettings.currentScreen();
            this.backPressed = true;
            GameSettings.setFlag(6, 1);
            this.commandPending = true;
            this.pendingScreen = 1;
            return;
         }
      } else if (command == softKeys[3]) {
         if (this.state == 6) {
            this.returnToMenu();
            return;
         }
      } else if (command == softKeys[1]) {
         if (GameSettings.currentScreen() == 16) {
            if (GameSettings.selected == 0 || (this.unlockedSeries & 1 << GameSettings.selected) != 0) {
               this.seriesDifficulty = (byte)GameSettings.selected;
               this.pendingScreen = 1;
               return;
            }
         } else if (GameSettings.currentScreen() == 17) {
            if (GameSettings.selected == 0 || (this.unlockedTracks & 1 << GameSettings.selected) != 0) {
               switch(GameSettings.selected) {
               case 0:
                  this.currentRound = 1;
                  break;
               case 1:
                  this.currentRound = 3;
                  break;
               case 2:
                  this.currentRound = 5;
                  break;
               default:
                  break;
               }

               this.pendingScreen = 1;
               return;
            }
         } else {
            if (GameSettings.currentScreen() == 42) {
               this.raceDifficulty = (byte)GameSettings.selected;
               this.pendingScreen = 1;
               return;
            }

            if (GameSettings.currentScreen() == 41) {
               this.driver = (byte)GameSettings.selected;
               if (GameSettings.getFlag(13) == 3) {
                  this.savedDriver = this.driver;
                  GameSettings.setFlag(11, 1);
               } else {
                  GameSettings.setFlag(11, 0);
               }

               this.pendingScreen = 1;
               TextMenu.select();
               this.resetInput();
               return;
            }

            if (this.state == 7) {
               this.onAction();
            }
         }
      }

   }

   /**
    * Returns four fixed pairs, building a new array on each call.
    */
   public final int[][] getKeyMap() {
      return new int[][]{{79, 0}, {80, 0}, {81, 0}, {82, 0}};
   }

   /**
    * Every value is shown as plain decimal, whatever the row or column.
    */
   public final String formatValue(int row, int column, int value) {
      return "" + value;
   }

   /**
    * Steering actions 3 and 4 are also released, so the car does not keep turning after menus or
    * dialogs.
    */
   private void resetInput() {
      this.leftPressed = false;
      this.rightPressed = false;
      this.selectPressed = false;
      if (this.race != null) {
         this.race.stopSteer(3);
         this.race.stopSteer(4);
      }

   }

   /**
    * Keypad codes are checked first, then game actions: 2 or up gives 1, 8 or down 2, 4 or left 3,
    * 6 or right 4, 5 or fire 5, and 0 gives 6. Key -23 and anything else give -1.
    */
   private int mapKey(int keyCode, int gameAction) {
      int action = -1;
      switch(keyCode) {
      case -23:
         break;
      case Canvas.KEY_NUM0:
         action = 6;
         break;
      case Canvas.KEY_NUM2:
         action = 1;
         break;
      case Canvas.KEY_NUM4:
         action = 3;
         break;
      case Canvas.KEY_NUM5:
         action = 5;
         break;
      case Canvas.KEY_NUM6:
         action = 4;
         break;
      case Canvas.KEY_NUM8:
         action = 2;
         break;
      default:
         switch(gameAction) {
         case Canvas.UP:
            action = 1;
            break;
         case Canvas.LEFT:
            action = 3;
            break;
         case Canvas.RIGHT:
            action = 4;
            break;
         case Canvas.DOWN:
            action = 2;
            break;
         case Canvas.FIRE:
            action = 5;
            break;
         default:
            break;
         }
      }

      return action;
   }

   /**
    * A pointer press only forces a full repaint.
    */
   protected final void onPointerPressed(int x, int y) {
      GameSettings.fullRepaint = true;
   }

   /**
    * Once eight events are waiting, further ones are dropped until processEvents empties the
    * queue.
    */
   public static final void queueEvent(int type, int arg) {
      if (eventCount < 8) {
         eventTypes[eventCount] = type;
         eventArgs[eventCount] = arg;
         ++eventCount;
      }

   }

   /**
    * Draws value with the 14-frame digit strip images[7], one clipped cell per digit, and returns
    * the width drawn. The digit count comes from comparing value with powers of ten, and digit i
    * from the right is value%10^(i+1)/10^i. Example: 4072 gives {4, 0, 7, 2}.
    */
   private int drawNumber(Graphics graphics, int value, int x, int y, int anchor, boolean bounce) {
      int[] limits = new int[]{10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};
      int[] divisors = new int[]{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000};
      int digitCount = 1;

      for(int i = 0; i < 8; ++i) {
         if (value >= limits[i]) {
            ++digitCount;
         }
      }

      Image digitsImage = this.images[7];
      int[] digits = new int[digitCount];

      for(int i = 0; i < digitCount; ++i) {
         digits[digitCount - 1 - i] = value % limits[i] / divisors[i];
      }

      int digitWidth = digitsImage.getWidth() / 14;
      int height = digitsImage.getHeight();
      int offsetY;
      // Anchor bit 16 puts the top at y, otherwise the middle; bit 8 ends the digits at x, bit 4
      // starts them there, otherwise they are centred.
      if ((anchor & 16) != 0) {
         offsetY = 0;
      } else {
         offsetY = height >> 1;
      }

      int offsetX;
      if ((anchor & 8) != 0) {
         offsetX = digits.length * digitWidth;
      } else if ((anchor & 4) != 0) {
         offsetX = 0;
      } else {
         offsetX = digits.length * digitWidth >> 1;
      }

      for(int i = 0; i < digits.length; ++i) {
         int bounceY = 0;
         // The bounce is a 500 ms triangle wave, and even and odd digits move in opposite phase.
         if (bounce) {
            int amplitude = (digitsImage.getHeight() >> 1) - (digitsImage.getHeight() >> 3);
            int phase;
            if ((phase = this.elapsedTime % 500) > 250) {
               bounceY = (500 - phase) * amplitude / 250;
            } else {
               bounceY = phase * amplitude / 250;
            }

            if ((i & 1) == 0) {
               bounceY = amplitude - bounceY;
            }
         }

         int shift;
         if (i < digits.length >> 1) {
            shift = -this.shakeOffset;
         } else {
            shift = this.shakeOffset;
         }

         if (this.clipTo(graphics, x - offsetX + i * digitWidth + shift, y - offsetY + bounceY, digitWidth, height)) {
            // The whole strip is drawn shifted so that frame digits[i] lands in cell i, which the
            // clip isolates.
            graphics.drawImage(digitsImage, x - offsetX - (digits[i] - i) * digitWidth + shift, y - offsetY + bounceY, 20);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      return digits.length * digitWidth;
   }

   /**
    * Draws a time in hundredths as mm:ss:hh, using frame 11 of the strip as the separator;
    * images[7] serves when large is true, images[21] otherwise. Example: 12345 draws 02:03:45.
    */
   private int drawTime(Graphics graphics, int time, int x, int y, int anchor, boolean large) {
      Image digitsImage;
      if (large) {
         digitsImage = this.images[7];
      } else {
         digitsImage = this.images[21];
      }

      int[] digits = new int[8];
      int minutes = time / 6000;
      int seconds = time / 100 - minutes * 60;
      int hundredths = time - seconds * 100 - minutes * 6000;
      digits[0] = minutes / 10;
      digits[1] = minutes % 10;
      digits[2] = 11;
      digits[3] = seconds / 10;
      digits[4] = seconds % 10;
      digits[5] = 11;
      digits[6] = hundredths / 10;
      digits[7] = hundredths % 10;
      int digitWidth = digitsImage.getWidth() / 14;
      int height = digitsImage.getHeight();
      int offsetY;
      if ((anchor & 16) != 0) {
         offsetY = 0;
      } else {
         offsetY = height >> 1;
      }

      int offsetX;
      if ((anchor & 8) != 0) {
         offsetX = digits.length * digitWidth;
      } else if ((anchor & 4) != 0) {
         offsetX = 0;
      } else {
         offsetX = digits.length * digitWidth >> 1;
      }

      for(int i = 0; i < digits.length; ++i) {
         int shift;
         if (i < digits.length >> 1) {
            shift = -this.shakeOffset;
         } else {
            shift = this.shakeOffset;
         }

         if (this.clipTo(graphics, x - offsetX + i * digitWidth + shift, y - offsetY, digitWidth, height)) {
            graphics.drawImage(digitsImage, x - offsetX - (digits[i] - i) * digitWidth + shift, y - offsetY, 20);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      return digits.length * digitWidth;
   }

   /**
    * The key hint is drawn only while no dialog is showing.
    */
   private void drawHint(Graphics graphics) {
      if (!this.dialogShown) {
         TextMenu.drawKeyHint(graphics, (screenWidth >> 1) - 9, screenHeight - (screenHeight >> 4) - 9, true);
      }

   }

   /**
    * Sets the clip to the rectangle trimmed to the screen, and returns false when none of it is
    * visible, so callers skip the drawing.
    */
   private boolean clipTo(Graphics graphics, int x, int y, int width, int height) {
      if (x <= screenWidth && y <= screenHeight) {
         if (x + width >= 0 && y + height >= 0) {
            if (x < 0) {
               x = 0;
            }

            if (y < 0) {
               y = 0;
            }

            if (x + width > screenWidth && (width = screenWidth - x) <= 0) {
               return false;
            }

            if (y + height > screenHeight && (height = screenHeight - y) <= 0) {
               return false;
            }

            graphics.setClip(x, y, width, height);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Draws one cell of a strip of equal frames, laid out horizontally unless vertical is set.
    * Example: a 120 px wide image of 6 frames draws frame 2 starting 40 px into the image.
    */
   private void drawFrame(Graphics graphics, Image image, int x, int y, int frames, int frame, boolean vertical) {
      int frameX = 0;
      int frameY = 0;
      int width;
      int height;
      if (vertical) {
         width = image.getWidth();
         height = image.getHeight() / frames;
         frameY = frame * height;
      } else {
         width = image.getWidth() / frames;
         height = image.getHeight();
         frameX = frame * width;
      }

      if (this.clipTo(graphics, x, y, width, height)) {
         graphics.drawImage(image, x - frameX, y - frameY, 20);
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }

   }

   /**
    * Fills the screen black, then draws a band of alternating tile rows centred on the screen, the
    * footer below it, the corner image at the right and any TextMenu.theme lines at the top.
    * Example: a 208 px screen gives a 136 px band starting at 36.
    */
   public final void drawBackground(Graphics graphics) {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      Image tile = this.images[10];
      Image tile2 = this.images[11];
      Image footer = this.images[12];
      int bandHeight = (screenHeight >> 1) + (screenHeight >> 3) + (screenHeight >> 5);
      int totalHeight = bandHeight + footer.getHeight();
      int top = (screenHeight >> 1) - (bandHeight >> 1);
      top += 0;
      totalHeight += 0;
      graphics.setClip(0, top, screenWidth, totalHeight);
      int y = top;

      for(int row = 0; y < top + totalHeight; ++row) {
         if ((row & 1) == 0) {
            graphics.drawImage(tile, screenWidth >> 1, y, 17);
            if (screenWidth > tile.getWidth()) {
               graphics.drawImage(tile, (screenWidth >> 1) - (tile.getWidth() >> 1), y, 24);
               graphics.drawImage(tile, (screenWidth >> 1) + (tile.getWidth() >> 1), y, 20);
            }
         } else {
            graphics.drawImage(tile2, screenWidth >> 1, y, 17);
            if (screenWidth > tile2.getWidth()) {
               graphics.drawImage(tile2, (screenWidth >> 1) - (tile2.getWidth() >> 1), y, 24);
               graphics.drawImage(tile2, (screenWidth >> 1) + (tile2.getWidth() >> 1), y, 20);
            }
         }

         y += tile.getHeight();
      }

      graphics.drawImage(this.images[22], screenWidth, top, 24);
      this.drawCentered(graphics, footer, screenWidth >> 1, top + totalHeight, 32);
      if (TextMenu.theme != null) {
         this.drawTextLines(graphics, TextMenu.theme, screenWidth >> 1, 1, 16);
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * The title is outlined by drawing it in black at offsets, then drawn plain on top, with the
    * subtitle one line below. Both use anchor 36, bottom and left, at screenWidth/32, below the
    * header image when there is one.
    */
   private void drawHeaderText(Graphics graphics) {
      int top = 0;
      this.images[12].getHeight();
      if (this.headerImage != null) {
         top = 0 + this.headerImage.getHeight();
      }

      int lineHeight = hudFont.getHeight();
      hudFont.getHeight();
      int titleY = lineHeight;
      int subtitleY = lineHeight + hudFont.getHeight();
      graphics.setColor(-16777216);

      for(int dx = -1; dx < 2; ++dx) {
         graphics.drawString(this.introTexts[0], (screenWidth >> 5) + dx, titleY - 1 + top, 36);
         graphics.drawString(this.introTexts[0], (screenWidth >> 5) + dx, titleY + 1 + top, 36);
      }

      graphics.drawString(this.introTexts[0], (screenWidth >> 5) - 1, titleY + top, 36);
      graphics.drawString(this.introTexts[0], (screenWidth >> 5) + 1, titleY + top, 36);
      graphics.setColor(-1);
      graphics.drawString(this.introTexts[0], screenWidth >> 5, titleY + top, 36);
      graphics.setColor(-65536);
      graphics.drawString(this.introTexts[1], screenWidth >> 5, subtitleY + top, 36);
   }

   /**
    * The back layer moves one pixel per 100 ms of scrollOffset and the front layer one per 50 ms,
    * so the front moves twice as fast. Taking the offset modulo the tile width keeps each first
    * tile within one tile of the left edge.
    */
   private void drawRoundIntro(Graphics graphics) {
      this.drawBackground(graphics);
      if (this.headerImage != null) {
         this.drawCentered(graphics, this.headerImage, screenWidth >> 1, 0, 16);
      }

      int textHeight = hudFont.getHeight() * 2;
      int stripY;
      if (this.headerImage != null) {
         stripY = textHeight + this.headerImage.getHeight();
      } else {
         stripY = screenHeight >> 2;
      }

      int tileWidth = this.scrollImage.getWidth();
      int stripHeight = this.scrollImage.getHeight() >> 1;
      int centerX = screenWidth >> 1;
      int textY = stripY + (hudFont.getHeight() >> 1) + stripHeight;
      int backStart = 0 - this.scrollOffset / 100 % tileWidth;
      graphics.setClip(0, stripY, screenWidth, stripHeight);

      for(int x = backStart; x < screenWidth; x += tileWidth) {
         graphics.drawImage(this.scrollImage, x, stripY - (stripHeight >> 1), 20);
      }

      int frontStart = 0 - this.scrollOffset / 50 % tileWidth;
      if (this.overlayImage != null) {
         for(int x = frontStart; x < screenWidth; x += tileWidth) {
            graphics.drawImage(this.overlayImage, x, stripY + (stripHeight - this.overlayImage.getHeight()) + (stripHeight >> 1), 20);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(-65536);
      graphics.fillRect(0, stripY - 1, screenWidth, 1);
      graphics.fillRect(0, stripY + stripHeight, screenWidth, 1);
      this.drawHeaderText(graphics);
      String[] lines;
      this.drawTextLines(graphics, lines = this.wrapNarrow(this.hintTexts[0]), centerX, textY, 17);
      int nextY = textY + lines.length * hudFont.getHeight();
      this.drawTextLines(graphics, this.wrapNarrow(this.hintTexts[1]), centerX, nextY, 17);
      this.drawHint(graphics);
   }

   public final void processCode(int code) {
      super.processCode(code);
   }

   /**
    * Splits the time into minutes, seconds and hundredths as drawTime does, but returns text.
    * Example: 6150 gives 01:01:50.
    */
   private String formatTime(int time) {
      int[] digits = new int[8];
      int minutes = time / 6000;
      int seconds = time / 100 - minutes * 60;
      int hundredths = time - seconds * 100 - minutes * 6000;
      digits[0] = minutes / 10;
      digits[1] = minutes % 10;
      digits[3] = seconds / 10;
      digits[4] = seconds % 10;
      digits[6] = hundredths / 10;
      digits[7] = hundredths % 10;
      return "" + digits[0] + digits[1] + ":" + digits[3] + digits[4] + ":" + digits[6] + digits[7];
   }

   /**
    * Draws the image centred on x. When it is narrower than the screen, its leftmost and rightmost
    * 3 px columns are repeated out to the screen edges through 3 px clips.
    */
   public final void drawCentered(Graphics graphics, Image image, int x, int y, int anchor) {
      int width = image.getWidth();
      image.getHeight();
      graphics.drawImage(image, x, y, 1 | anchor);
      if (width < screenWidth) {
         // stretch the image's edge columns out to the screen borders
         for(int left = x - (width >> 1) - 3; left > -3; left -= 3) {
            graphics.setClip(left, 0, 3, screenHeight);
            graphics.drawImage(image, left, y, 4 | anchor);
         }

         for(int right = x + (width >> 1); right < screenWidth; right += 3) {
            graphics.setClip(right, 0, 3, screenHeight);
            graphics.drawImage(image, right - width + 3, y, 4 | anchor);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   static {
      // hudFont is used for every text measurement and string drawn in this class.
      hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // roundTextIds is indexed by difficulty then round. rankTextIds is indexed by difficulty then
      // place, with places after third sharing the last column.
      roundTextIds = new int[][]{{95, 96, 97, 98, 99, 100}, {105, 106, 107, 108, 109, 110}, {115, 116, 117, 118, 119, 121}};
      rankTextIds = new int[][]{{101, 102, 103, 104}, {111, 112, 113, 114}, {122, 123, 124, 125}};
   }
}
