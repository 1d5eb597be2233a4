/*
 * Holds the state that the framework and the game share as statics: sixteen int flags, the screen
 * number, the pending move, the mode and the menu selection. It also reads and writes one-record
 * stores. openReader returns record 1 of a store, and openWriter collects bytes that commitStore
 * then saves as that record, so those two calls must come in that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Shared game state: the flags, the current screen and the pending screen move, the menu
 * selection, and the record-store streams.
 */
public class GameSettings {
   /**
    * The selected item of the current menu.
    */
   static int selected;
   /**
    * Asks the next paint to draw everything; cleared after each paint.
    */
   static boolean fullRepaint;
   /**
    * -1 until the first show sets it.
    */
   static int screen = -1;
   /**
    * The pending move: 1 forward, 2 back, 0 none.
    */
   static int move;
   static int mode;
   /**
    * Indexes 0 to 15; other indexes throw ArrayIndexOutOfBoundsException.
    */
   private static final int[] flags = new int[16];
   private static String storeName;
   private static ByteArrayOutputStream buffer;
   private static DataOutputStream writer;

   public static int getFlag(int index) {
      return flags[index];
   }

   public static void setFlag(int index, int value) {
      flags[index] = value;
   }

   public static int currentScreen() {
      return screen;
   }

   public static int currentSub() {
      return move;
   }

   /**
    * Mode 0 is plain menu navigation; in mode 2 the framework opens Options from screen 22.
    */
   public static void setMode(int mode) {
      GameSettings.mode = mode;
   }

   public static DataInputStream openReader(String name) throws Exception {
      // The store is opened without being created, so it must already exist or openRecordStore
      // throws.
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   /**
    * The bytes written are kept until commitStore puts them into the named record store.
    */
   public static DataOutputStream openWriter(String name) {
      storeName = name;
      buffer = new ByteArrayOutputStream();
      writer = new DataOutputStream(buffer);
      return writer;
   }

   public static void commitStore() throws Exception {
      // With no writer open nothing is stored; the fields are cleared before the store is opened,
      // so a second call also does nothing.
      if (writer == null) {
         return;
      }

      writer.close();
      byte[] data = buffer.toByteArray();
      writer = null;
      buffer = null;
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      // A new store's first record gets id 1, which openReader reads; later commits replace it.
      if (store.getNumRecords() == 0) {
         store.addRecord(data, 0, data.length);
      } else {
         store.setRecord(1, data, 0, data.length);
      }

      store.closeRecordStore();
   }
}
