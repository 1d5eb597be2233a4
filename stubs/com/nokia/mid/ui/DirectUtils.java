/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member that the
 * game calls. Polygons are filled row by row as ARGB pixels through Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Returns a new object for each call that fills polygons row by row with even-odd spans drawn
 * through drawRGB. Unlike Nokia's DirectGraphics, which also draws images, triangles and pixels,
 * it offers only fillPolygon.
 */
public class DirectUtils {
   public static DirectGraphics getDirectGraphics(final Graphics graphics) {
      return new DirectGraphics() {
         public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            int top = Integer.MAX_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; ++i) {
               top = Math.min(top, yPoints[yOffset + i]);
               bottom = Math.max(bottom, yPoints[yOffset + i]);
            }

            int[] crossings = new int[nPoints];
            for (int y = top; y < bottom; ++y) {
               // Even-odd rule, sampled at the middle of the row.
               int count = 0;
               for (int i = 0; i < nPoints; ++i) {
                  int j = (i + 1) % nPoints;
                  int x1 = xPoints[xOffset + i];
                  int y1 = yPoints[yOffset + i];
                  int x2 = xPoints[xOffset + j];
                  int y2 = yPoints[yOffset + j];
                  if ((y1 <= y) != (y2 <= y)) {
                     crossings[count++] = x1 + (2 * y + 1 - 2 * y1) * (x2 - x1) / (2 * (y2 - y1));
                  }
               }

               for (int k = 1; k < count; ++k) {
                  for (int m = k; m > 0 && crossings[m - 1] > crossings[m]; --m) {
                     int swap = crossings[m];
                     crossings[m] = crossings[m - 1];
                     crossings[m - 1] = swap;
                  }
               }

               for (int k = 0; k + 1 < count; k += 2) {
                  int width = crossings[k + 1] - crossings[k];
                  if (width > 0) {
                     int[] row = new int[width];
                     for (int x = 0; x < width; ++x) {
                        row[x] = argbColor;
                     }

                     graphics.drawRGB(row, 0, width, crossings[k], y, width, 1, true);
                  }
               }
            }
         }
      };
   }
}
