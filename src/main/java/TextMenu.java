/*
 * Holds one menu or prompt at a time in static fields and paints it. create wraps the title and
 * sets the box below it, and addItem fills in the items. setPrompt replaces the items with wrapped
 * text shown a page at a time; it must follow create, because setBounds clears the prompt. paint
 * draws the prompt page if there is one, else the centred items with a blinking marker on
 * GameSettings.selected.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current menu or prompt: a title, items or paged text in a box, and text wrapping.
 */
public class TextMenu {
   /**
    * The current title's lines.
    */
   static String[] theme;
   static int menuX;
   static int menuY;
   static int menuWidth;
   static int menuHeight;
   private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   private static String[] items = new String[0];
   private static Image[] icons = new Image[0];
   private static int[] types = new int[0];
   private static String[] prompt;
   private static int page;
   /**
    * Text, outline and selection marker colours.
    */
   private static int[] colours;

   /**
    * A menu of count items under the title; width or height -1 is the whole screen. The box
    * starts below the title.
    */
   static void create(int count, Image icon, String title, int x, int y, int style, int width, int height, Image background) {
      // The title wraps to the screen width less 8 px.
      theme = wrapText(title, GameMIDlet.screenWidth - 8, font);
      items = new String[count];
      icons = new Image[count];
      types = new int[count];
      // The box top is the title's height plus 4: two title lines of 12 px give 28.
      int top = theme.length * font.getHeight() + 4;
      // The colours are white text, black outline and a yellow marker, as ARGB ints.
      setBounds(x, y + top, width == -1 ? GameMIDlet.screenWidth : width, (height == -1 ? GameMIDlet.screenHeight : height) - top, style, 0, new int[]{-1, -16777216, -256});
   }

   /**
    * Type 2 is a locked item, drawn with its icon.
    */
   static void addItem(int index, Image icon, String text, int type) {
      items[index] = text;
      icons[index] = icon;
      types[index] = type;
   }

   /**
    * A menu with no items, titled text.
    */
   static void addPanel(Image icon, String text, int style, int x, int y, int width, int height, Image background) {
      create(0, icon, text, x, y, style, width, height, background);
   }

   static void setBounds(int x, int y, int width, int height, int style, int lines, int[] colours) {
      menuX = x;
      menuY = y;
      menuWidth = width;
      menuHeight = height;
      TextMenu.colours = colours;
      // Any prompt is dropped, so a new menu starts as a list of items.
      prompt = null;
   }

   /**
    * Wraps the text to the box and cuts it into pages of as many lines as the box holds.
    */
   static void setPrompt(String text) {
      prompt = wrapText(text, menuWidth - 8, font);
      page = 0;
   }

   private static int pageLines() {
      // At least one line per page, even when the box is shorter than a line.
      return Math.max(1, menuHeight / font.getHeight());
   }

   private static int pageCount() {
      // Rounds up: 12 lines at 5 per page give 3 pages.
      return (prompt.length + pageLines() - 1) / pageLines();
   }

   /**
    * Turns the prompt's page by step, within the first and last page.
    */
   static void moveCursor(int step) {
      if (prompt != null) {
         // Clamped, so stepping past either end stays on the first or last page.
         page = Math.max(0, Math.min(pageCount() - 1, page + step));
      }
   }

   static boolean isLastItem() {
      // Also true when there is no prompt.
      return prompt == null || page >= pageCount() - 1;
   }

   /**
    * Ends the current menu or prompt.
    */
   static void select() {
      theme = null;
      items = new String[0];
      prompt = null;
   }

   static void paint(Graphics graphics) {
      graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      graphics.setFont(font);
      int lineHeight = font.getHeight();
      int centerX = menuX + (menuWidth >> 1);
      if (prompt != null) {
         int y = menuY + 2;
         // With n lines per page, page p shows lines p * n to p * n + n - 1, cut off at the end of
         // the text.
         for(int line = page * pageLines(); line < prompt.length && line < (page + 1) * pageLines(); ++line) {
            drawOutlined(graphics, prompt[line], centerX, y);
            y += lineHeight;
         }

         return;
      }

      // The shift binds after the subtraction, so the items are centred: a 200 px box with 4 items
      // of 15 px starts 70 px down.
      int y = menuY + (menuHeight - items.length * lineHeight >> 1);
      for(int i = 0; i < items.length; ++i) {
         // The marker shows while bit 8 of the clock is 0, so it is on for 256 ms and off for 256
         // ms.
         if (i == GameSettings.selected && (GameMIDlet.menuPanel.clock >> 8 & 1) == 0) {
            graphics.setColor(colours[2]);
            graphics.drawString(">", menuX + 4, y, Graphics.TOP | Graphics.LEFT);
         }

         if (types[i] == 2 && icons[i] != null) {
            graphics.drawImage(icons[i], menuX + menuWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
         }

         drawOutlined(graphics, items[i], centerX, y);
         y += lineHeight;
      }
   }

   private static void drawOutlined(Graphics graphics, String text, int x, int y) {
      graphics.setColor(colours[1]);
      // The outline is the text drawn 1 px left and 1 px right in colours[1], then the text itself
      // in colours[0] on top.
      graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(colours[0]);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Lines no wider than width, broken at spaces and at '\n'. A word wider than width stands
    * alone on its line.
    */
   static String[] wrapText(String text, int width, Font font) {
      Vector lines = new Vector();
      int start = 0;
      while(true) {
         int newline = text.indexOf('\n', start);
         // Each '\n' ends a paragraph that is wrapped on its own, so a trailing '\n' or empty text
         // gives an empty line.
         int end = newline < 0 ? text.length() : newline;
         String line = "";
         int at = start;
         while(at < end) {
            int space = text.indexOf(' ', at);
            if (space < 0 || space > end) {
               space = end;
            }

            String word = text.substring(at, space);
            // A word starts a new line only when the line already holds something, so an over-wide
            // word stands alone rather than being split.
            if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
               lines.addElement(line);
               line = word;
            } else {
               line = line.length() == 0 ? word : line + " " + word;
            }

            at = space + 1;
         }

         lines.addElement(line);
         if (newline < 0) {
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
         }

         start = newline + 1;
      }
   }

   /**
    * An 18 px "press select" key box at (x, y), filled when on.
    */
   static void drawKeyHint(Graphics graphics, int x, int y, boolean on) {
      graphics.setColor(-1);
      // drawRect's size of 17 covers 18 pixels; the fill sits 4 px inside.
      graphics.drawRect(x, y, 17, 17);
      if (on) {
         graphics.fillRect(x + 4, y + 4, 10, 10);
      }
   }
}
