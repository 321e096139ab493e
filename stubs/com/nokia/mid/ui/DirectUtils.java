// Stand-in for the Nokia UI API's DirectUtils: hands out DirectGraphics over a MIDP Graphics, drawing
// through MicroEmulator's Graphics.
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Only FLIP_HORIZONTAL is honoured; Nokia's DirectGraphics also applies vertical
                // flips and rotations.
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    g.drawImage(img, x, y, anchor);
                }
            }

            public void setARGBColor(int argb) {
                g.setColor(argb & 0xffffff);
                // MicroEmulator's Graphics draws with an AWT Graphics2D (getGraphics), which keeps
                // the alpha. It is reached by name: the emulator may load its own copy of the class
                // for the MIDlet.
                try {
                    Graphics2D awt = (Graphics2D) g.getClass().getMethod("getGraphics").invoke(g);
                    awt.setColor(new Color(argb, true));
                } catch (Exception e) {
                    // any other Graphics keeps the colour opaque
                }
            }
        };
    }
}
