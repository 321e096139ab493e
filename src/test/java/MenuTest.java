/*
 * Checks the start sequence and the main menu's rows, selector and the four screens they open.
 * Each test starts its own phone, so one test can start it on a folder of record stores. stop runs
 * only for a phone that is still set: the exit test clears the field because the game has already
 * ended there. Screen 5 is the menu, and rows 0 to 3 open screens 11 to 14.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startShowsSplashLoadingThenTheMenuWithFiveRows() throws Exception {
        long start = System.currentTimeMillis();
        phone = Phone.start();
        // Phone.start returns once screen 5 shows plus 300 ms. At least 3.5 s in all means the
        // splash and loading screens came first.
        assertTrue(System.currentTimeMillis() - start >= 3500);
        assertEquals("loading bar full", 13, phone.i("lastTile"));
        // menuCount is the last row's index, so five rows give 4.
        assertEquals(4, phone.i("menuCount"));
        assertEquals(3, phone.i("menuBase"));
        assertEquals(0, phone.i("menuCursor"));
    }

    @Test
    public void selectorWrapsAndEachRowOpensItsScreen() throws Exception {
        phone = Phone.start();
        // UP from row 0 wraps to row 4, and DOWN from row 4 back to row 0.
        phone.tap(Phone.UP);
        assertEquals(4, phone.i("menuCursor"));
        phone.tap(Phone.DOWN);
        assertEquals(0, phone.i("menuCursor"));
        int[] screens = { 11, 12, 13, 14 };
        for (int row = 0; row < screens.length; row++) {
            // FIRE and SOFT_LEFT both select, so alternating them checks both. SOFT_RIGHT returns
            // to the menu and DOWN moves to the next row.
            phone.tap(row % 2 == 0 ? Phone.FIRE : Phone.SOFT_LEFT);
            assertEquals(screens[row], phone.i("screen"));
            phone.tap(Phone.SOFT_RIGHT);
            assertEquals(5, phone.i("screen"));
            phone.tap(Phone.DOWN);
        }
    }

    @Test
    public void optionsToggleAndOutliveARestart() throws Exception {
        // A fresh temporary folder as home stores the options in files that the second start reads
        // back.
        File home = Files.createTempDirectory("phone").toFile();
        phone = Phone.start(home);
        phone.tap(Phone.DOWN, Phone.FIRE);
        assertEquals(12, phone.i("screen"));
        phone.tap(Phone.FIRE);
        assertFalse(phone.is("sfxOn"));
        phone.tap(Phone.DOWN, Phone.SOFT_LEFT);
        assertFalse(phone.is("vibeOn"));
        phone.tap(Phone.FIRE);
        assertTrue(phone.is("vibeOn"));
        // Back on the sound row, two FIREs turn sound on and off again, so it ends off while
        // vibration stays on.
        phone.tap(Phone.UP, Phone.FIRE, Phone.FIRE);
        assertFalse(phone.is("sfxOn"));
        phone.tap(Phone.SOFT_RIGHT);
        phone.stop();

        phone = Phone.start(home);
        assertFalse(phone.is("sfxOn"));
        assertTrue(phone.is("vibeOn"));
    }

    @Test
    public void instructionsScrollWhileHeldDownToThePickupLegend() throws Exception {
        phone = Phone.start();
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(13, phone.i("screen"));
        assertEquals("three legend rows follow the text", phone.i("lastLine") + 6, phone.i("maxLine"));
        int range = phone.i("scrollRange");
        assertTrue(range > 0);
        // A 350 ms hold scrolls only part of the way. Sleeping afterwards shows scrolling stops
        // without the key.
        phone.hold(Phone.DOWN, 350);
        int part = phone.i("scrollPos");
        assertTrue(part > 0 && part < range);
        phone.sleep(300);
        assertEquals("stops when released", part, phone.i("scrollPos"));
        // 150 ms per step of range is enough to reach the end, and scrollPos stays at range, not
        // beyond it.
        phone.hold(Phone.DOWN, 150 * range);
        assertEquals(range, phone.i("scrollPos"));
        phone.hold(Phone.UP, 350);
        assertTrue(phone.i("scrollPos") < range);
    }

    @Test
    public void aboutShowsItsLines() throws Exception {
        phone = Phone.start();
        phone.tap(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(14, phone.i("screen"));
        assertFalse("drawn", phone.is("redraw"));
        short[] starts = (short[]) phone.get("lineStarts");
        // A line starts before the next one only when it has text, so each listed line is
        // non-empty.
        for (int line : new int[] { 8, 9, 10, 11, 12, 13, 34, 35, 36 }) {
            assertTrue(starts[line + 1] > starts[line]);
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone = Phone.start();
        // UP from row 0 wraps to the last row, Exit.
        phone.tap(Phone.UP, Phone.FIRE);
        phone.waitFor(() -> !phone.is("running"), 2000);
        phone.sleep(300);
        // Once the game ends, the phone's current MIDlet is its launcher, not MainMidlet.
        assertNotEquals("MainMidlet", phone.midlet().getClass().getName());
        phone = null;
    }

    @Test
    public void newGameOpensTheDifficultyScreen() throws Exception {
        phone = Phone.start();
        phone.tap(Phone.FIRE);
        assertEquals(11, phone.i("screen"));
        // Rows run 3 to 5 around the middle one. DOWN from 4 wraps to 2, and UP from 2 wraps to 4.
        assertEquals("starts on the middle row", 3, phone.i("menuSel"));
        phone.tap(Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.i("menuSel"));
        phone.tap(Phone.UP);
        assertEquals(4, phone.i("menuSel"));
    }
}
