// Stand-in for the Nokia UI API's FullCanvas (the phone supplies the real one): a Canvas that takes
// the whole screen, so the soft keys reach keyPressed as key codes -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    /**
     * addCommand is not blocked here; Nokia's FullCanvas throws IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
