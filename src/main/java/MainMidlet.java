/*
 * MIDlet entry point: stores itself in a static field, builds the game canvas when constructed,
 * and shows it on start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public static MainMidlet midlet = null;
    /**
     * midlet is set before the canvas is built, so code running inside the GameCanvas constructor
     * already sees it.
     */
    public MainMidlet() { midlet = this; new GameCanvas(); }
    protected final void startApp() { Display.getDisplay(this).setCurrent(GameCanvas.instance); }
    protected final void pauseApp() {}
    protected final void destroyApp(boolean unconditional) { notifyDestroyed(); }
}
