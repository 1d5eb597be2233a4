/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member that
 * the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
   /**
    * Fills the polygon whose corner i is (xPoints[xOffset + i], yPoints[yOffset + i]) with an ARGB
    * colour, its alpha byte blended over what is drawn.
    */
   void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
