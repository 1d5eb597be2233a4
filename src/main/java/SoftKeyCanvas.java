/*
 * Forwards each key press and release, pointer press and command to the matching synchronized
 * method on GameMIDlet, adding the key's game action. It keeps its own list of the commands on it,
 * each with an optional image, so clearCommands can take them all off and paint can draw their
 * images over the frame.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas. Keys, pointer presses, commands and paint go to the framework; a command's
 * image is drawn in the bottom right corner while the command is on the canvas.
 */
class SoftKeyCanvas extends Canvas implements CommandListener {
   private final GameMIDlet game;
   private final Vector commands = new Vector();
   private final Hashtable images = new Hashtable();

   SoftKeyCanvas(GameMIDlet game) {
      this.game = game;
      this.setCommandListener(this);
   }

   public void addCommand(Command command, Image image) {
      super.addCommand(command);
      // Each command is listed in order; an image is optional.
      this.commands.addElement(command);
      if (image != null) {
         this.images.put(command, image);
      }
   }

   public void removeCommand(Command command) {
      super.removeCommand(command);
      this.commands.removeElement(command);
      this.images.remove(command);
   }

   /**
    * Takes every command off the canvas.
    */
   void clearCommands() {
      while(!this.commands.isEmpty()) {
         // Removing the last command first until the list is empty also takes off commands added
         // twice.
         this.removeCommand((Command)this.commands.lastElement());
      }
   }

   protected void paint(Graphics graphics) {
      this.game.paint(graphics);
      for(int i = 0; i < this.commands.size(); ++i) {
         Image image = (Image)this.images.get(this.commands.elementAt(i));
         if (image != null) {
            // The clip is reset because the frame just painted may have left it narrowed; every
            // image sits in the same corner, so a later one is drawn over an earlier one.
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.drawImage(image, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
         }
      }
   }

   private int actionOf(int keyCode) {
      try {
         // getGameAction throws for a key code that is not valid; such keys get action 0.
         return this.getGameAction(keyCode);
      } catch (Exception e) {
         return 0;
      }
   }

   protected void keyPressed(int keyCode) {
      this.game.keyPressed(keyCode, this.actionOf(keyCode));
   }

   protected void keyReleased(int keyCode) {
      this.game.keyReleased(keyCode, this.actionOf(keyCode));
   }

   protected void pointerPressed(int x, int y) {
      this.game.pointerPressed(x, y);
   }

   public void commandAction(Command command, Displayable displayable) {
      this.game.command(command);
   }
}
