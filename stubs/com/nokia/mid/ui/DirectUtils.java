// Stand-in for the Nokia UI API's DirectUtils: hands out DirectGraphics over a MIDP Graphics, drawing
// through MicroEmulator's Graphics.
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    g.drawImage(img, x, y, anchor);
                }
            }

            public void setARGBColor(int argb) {
                g.setColor(argb & 0xffffff);
                if (g instanceof J2SEDisplayGraphics) {
                    ((J2SEDisplayGraphics) g).getGraphics().setColor(new Color(argb, true));
                }
            }
        };
    }
}
