import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

/**
 * Starts the MIDlet in MicroEmulator's headless phone, in-process, and presses its keys. Each start
 * gets a class loader of its own, as a phone gives each start a fresh VM, so the game's static
 * state begins anew; record stores live in memory for that start, or in a folder kept across
 * starts.
 */
public class Phone {
    /**
     * Negative codes are the phone's navigation and soft keys. Digit keys are passed as their char
     * values, e.g. '6'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final ClassLoader loader;
    private final Class<?> game;

    private Phone(String rms) throws Exception {
        URL[] urls = {
            GameCanvas.class.getProtectionDomain().getCodeSource().getLocation(),
            MIDlet.class.getProtectionDomain().getCodeSource().getLocation(),
        };
        // The platform loader is the parent, so the game and the MIDlet API come only from these
        // URLs. Each start then has statics of its own.
        loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        Method main = loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class);
        main.invoke(null, (Object) new String[] { "--usesystemclassloader", "--rms", rms, "MainMidlet" });
        // Loaded through this loader, not the test's GameCanvas, whose statics are separate and
        // belong to RulesTest.
        game = loader.loadClass("GameCanvas");
    }

    /** Starts the MIDlet with record stores in memory and waits for the main menu. */
    public static Phone start() throws Exception {
        return start("memory");
    }

    /** Starts with record stores in files under home, which outlive this start. */
    public static Phone start(File home) throws Exception {
        // The property is JVM-wide, so it stays set for later starts in the same run.
        System.setProperty("user.home", home.getPath());
        return start("file");
    }

    private static Phone start(String rms) throws Exception {
        Phone phone = new Phone(rms);
        // Screen 5 is the main menu. The extra pause lets it draw before the first key.
        phone.waitFor(() -> phone.i("screen") == 5, 15000);
        phone.sleep(300);
        return phone;
    }

    /** Ends the game loop, which ends the MIDlet. */
    public void stop() {
        set("running", false);
        // Gives the loop time to see running false and end before the next start.
        sleep(300);
    }

    public Object get(String name) {
        try {
            // getField finds only public fields, so every field a test reads must be public
            // static.
            Field f = game.getField(name);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public int i(String name) {
        Object v = get(name);
        // Flags read as 1 or 0, so i works on any field.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    public boolean is(String name) {
        return (Boolean) get(name);
    }

    /** Element k of a static array field. */
    public int at(String name, int k) {
        return ((Number) Array.get(get(name), k)).intValue();
    }

    public void set(String name, Object value) {
        try {
            game.getField(name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** Calls a static method of GameCanvas. */
    public Object call(String name, Object... args) {
        try {
            for (Method m : game.getMethods()) {
                // The first method whose name and parameter count match wins. Overloads with the
                // same count are not told apart.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
        throw new IllegalArgumentException(name);
    }

    /** The MIDlet the phone runs now (its launcher once the game has ended). */
    public Object midlet() {
        try {
            return loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object display() throws Exception {
        Class<?> bridge = loader.loadClass("org.microemu.MIDletBridge");
        Object access = bridge.getMethod("getMIDletAccess").invoke(null);
        // Fetched on each use so keys go to whichever MIDlet is current.
        return access.getClass().getMethod("getDisplayAccess").invoke(access);
    }

    private void key(String method, int code) {
        try {
            Object display = display();
            Method m = loader.loadClass("org.microemu.DisplayAccess").getMethod(method, int.class);
            m.invoke(display, code);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Shows another screen over the game, then the game again, as an incoming call would. */
    public void showOtherScreen() {
        try {
            Object display = display();
            Class<?> displayable = loader.loadClass("javax.microedition.lcdui.Displayable");
            Method setCurrent = loader.loadClass("org.microemu.DisplayAccess").getMethod("setCurrent", displayable);
            // The game's displayable is kept so it can be shown again. Each pause lets the hide
            // and show take effect.
            Object game = loader.loadClass("org.microemu.DisplayAccess").getMethod("getCurrent").invoke(display);
            Object form = loader.loadClass("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("call");
            setCurrent.invoke(display, form);
            sleep(300);
            setCurrent.invoke(display, game);
            sleep(300);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void press(int code) {
        key("keyPressed", code);
    }

    public void release(int code) {
        key("keyReleased", code);
    }

    /** Presses and releases each key in turn, leaving time for the game to draw. */
    public void tap(int... codes) {
        for (int code : codes) {
            press(code);
            // A tap takes 370 ms, so tapping four keys takes about 1.5 s.
            sleep(120);
            release(code);
            sleep(250);
        }
    }

    /** Holds a key for ms milliseconds. */
    public void hold(int code, long ms) {
        press(code);
        sleep(ms);
        release(code);
        sleep(150);
    }

    /** From the main menu's first row: a new game on the difficulty row 0 easy, 1 normal, 2 hard. */
    public void newGame(int row) {
        tap(FIRE);
        // The difficulty screen opens on its middle row. Row 0 sets difficulty 2, so rows run
        // opposite to the difficulty value.
        if (row != 1) {
            tap(row == 0 ? UP : DOWN);
        }
        tap(FIRE);
        waitForPlay();
    }

    /** Waits until a level is loaded and running. */
    public void waitForPlay() {
        // In the scrolling mode, the player array must also exist before play counts as started.
        waitFor(() -> i("screen") == 20 && i("nextState") == 0 && get("objects") != null
                && (!is("advancedMode") || get("player") != null), 8000);
        sleep(200);
    }

    /** The keys of the level-skip sequence. */
    public static final int[] SKIP_LEVEL_KEYS = { '6', '2', '2', '6', '4', '9' };

    /** Types the level-skip sequence and waits for the next level. */
    public void skipLevel() {
        int level = i("saveLevel");
        tap(SKIP_LEVEL_KEYS);
        waitFor(() -> i("saveLevel") == level + 1, 3000);
        waitForPlay();
    }

    /** A new game on the difficulty row, through level 2's grenade pickup, to the first lane level. */
    public void toLaneLevel(int row) {
        newGame(row);
        skipLevel();
        skipLevel();
        // The grenade pickup on level 2 lies to the right. Walking until lives is 1 collects it.
        holdUntil(RIGHT, () -> i("lives") == 1, 4000);
        skipLevel();
    }

    /** The scrolling mode's actors. */
    @SuppressWarnings("unchecked")
    public List<short[]> actors() {
        // The ArrayList copy lets tests iterate while the game thread changes the Vector. The
        // short[] elements are still the game's own.
        return new ArrayList<>((Vector<short[]>) get("actors"));
    }

    /** Holds a key until the condition holds. */
    public void holdUntil(int code, BooleanSupplier condition, long ms) {
        press(code);
        try {
            waitFor(condition, ms);
        } finally {
            // The key is released even on a timeout, so it is never left held for later steps.
            release(code);
            sleep(150);
        }
    }

    public void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + ms + " ms; screen " + i("screen"));
            }
            // The condition is checked once even when ms is 0.
            sleep(20);
        }
    }

    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
