/*
 * Reads resources from the jar by number: raw bytes, data streams and images all go through
 * readAll, which yields null for a missing or unreadable file. Strings come from one text table
 * that getString builds on its first call and keeps. formatString fills numbered placeholders in
 * one of those strings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Each resource is the file /res/<id> in the jar. Strings are the lines of the UTF-8 file
 * /res/strings.txt, counted from 0; a backslash followed by n in a line stands for a line break.
 */
public class ResourceLoader {
   private static String[] strings;

   /**
    * Returns the whole file, or null when there is none.
    */
   public static byte[] loadBytes(int id) {
      return readAll("/res/" + id);
   }

   private static byte[] readAll(String name) {
      try {
         InputStream stream = ResourceLoader.class.getResourceAsStream(name);
         if (stream == null) {
            return null;
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];

         int count;
         // read returns -1 at the end, which ends the loop.
         while((count = stream.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
         }

         stream.close();
         return bytes.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   public static DataInputStream openStream(int id) {
      byte[] data = loadBytes(id);
      return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
   }

   /**
    * Returns null when the resource is missing.
    */
   public static Image loadImage(int id) {
      byte[] data = loadBytes(id);
      return data == null ? null : Image.createImage(data, 0, data.length);
   }

   public static String getString(int id) {
      // A missing or unreadable file is caught and leaves the table empty; because strings is then
      // set, the file is never read again.
      if (strings == null) {
         Vector lines = new Vector();
         try {
            String text = new String(readAll("/res/strings.txt"), "UTF-8");
            int start = 0;
            int end;
            while((end = text.indexOf('\n', start)) >= 0) {
               lines.addElement(text.substring(start, end));
               start = end + 1;
            }

            // Text after the last '\n' becomes the last line, so a file ending in '\n' gets an
            // empty last line.
            lines.addElement(text.substring(start));
         } catch (Exception e) {
         }

         strings = new String[lines.size()];
         for(int i = 0; i < strings.length; ++i) {
            StringBuffer line = new StringBuffer((String)lines.elementAt(i));
            // The scan runs from the end backwards, so each replacement shortens the buffer only
            // past the indexes still to visit; a line holding backslash, n, x becomes newline, x.
            for(int c = line.length() - 2; c >= 0; --c) {
               if (line.charAt(c) == '\\' && line.charAt(c + 1) == 'n') {
                  line.deleteCharAt(c + 1);
                  line.setCharAt(c, '\n');
               }
            }

            strings[i] = line.toString();
         }
      }

      // An id past the last line throws ArrayIndexOutOfBoundsException.
      return strings[id];
   }

   /**
    * Replaces {0}, {1} ... in string id by the args.
    */
   public static String formatString(int id, String[] args) {
      StringBuffer text = new StringBuffer(getString(id));
      for(int i = 0; i < args.length; ++i) {
         String key = "{" + i + "}";
         int at;
         // Every occurrence of each key is replaced: "{0} of {1}" with args 2 and 3 becomes "2 of
         // 3".
         while((at = text.toString().indexOf(key)) >= 0) {
            text.delete(at, at + key.length());
            text.insert(at, args[i]);
         }
      }

      return text.toString();
   }
}
