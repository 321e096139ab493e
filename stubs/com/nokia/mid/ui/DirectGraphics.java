// Stand-in for the Nokia UI API's DirectGraphics, with the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;

    /** Draws img with the manipulation applied; FLIP_HORIZONTAL mirrors it. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Sets the colour with its alpha byte kept, so later fills are see-through. */
    void setARGBColor(int argb);
}
