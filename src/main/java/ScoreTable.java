/*
 * Holds, for each table, five rows of int values ranked by their first value, loaded from and
 * saved to the "scores" record store through GameSettings. For each table and row in order, the
 * store holds a byte with the row's length followed by that many ints. It must therefore be read
 * with the same table count it was written with.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The best five scores of each table, highest first, kept in the record store "scores". Also holds
 * the screen that the next back move goes to.
 */
class ScoreTable {
   static final int ROWS = 5;
   /**
    * When not -1, the next back move goes to this screen and clears it.
    */
   int returnState = -1;
   private final int[][][] tables;

   ScoreTable(int count) {
      // Until loaded, each row is a single 0.
      this.tables = new int[count][ROWS][1];
      try {
         // A missing or short store stops the load; rows read so far keep their values and the
         // rest stay 0.
         DataInputStream stream = GameSettings.openReader("scores");
         for(int table = 0; table < count; ++table) {
            for(int row = 0; row < ROWS; ++row) {
               this.tables[table][row] = new int[stream.readByte()];
               for(int column = 0; column < this.tables[table][row].length; ++column) {
                  this.tables[table][row][column] = stream.readInt();
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Returns the 1-based place the score takes, ranked by its first value, or 0 when it takes
    * none. Names are not kept.
    */
   int submitScore(int table, int[] values, String[] names) {
      int[][] rows = this.tables[table];
      for(int place = 0; place < ROWS; ++place) {
         // Only a strictly higher score takes a place, so ties keep the older entry first: with
         // 90, 70, 50, 0, 0, a new 70 takes place 3 and the last row drops off.
         if (values[0] > rows[place][0]) {
            for(int row = ROWS - 1; row > place; --row) {
               rows[row] = rows[row - 1];
            }

            // The caller's array itself becomes the row, not a copy.
            rows[place] = values;
            this.save();
            return place + 1;
         }
      }

      return 0;
   }

   /**
    * Returns the column's values, best first.
    */
   int[] topScores(int table, int column) {
      int[] values = new int[ROWS];
      for(int row = 0; row < ROWS; ++row) {
         // A row shorter than the column gives 0.
         if (column < this.tables[table][row].length) {
            values[row] = this.tables[table][row][column];
         }
      }

      return values;
   }

   private void save() {
      try {
         DataOutputStream stream = GameSettings.openWriter("scores");
         for(int table = 0; table < this.tables.length; ++table) {
            for(int row = 0; row < ROWS; ++row) {
               stream.writeByte(this.tables[table][row].length);
               for(int column = 0; column < this.tables[table][row].length; ++column) {
                  stream.writeInt(this.tables[table][row][column]);
               }
            }
         }

         GameSettings.commitStore();
      } catch (Exception e) {
      }
   }
}
