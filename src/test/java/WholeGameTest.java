/*
 * Plays the whole game end to end through Phone and checks its fields after key taps and holds.
 * Five scenarios are covered: pausing, leaving for the menu and continuing, keeping progress
 * across restarts, game over, and the ending after the eighth level. Each test stores its Phone in
 * one shared field so that stop() shuts down whichever instance is current when the test ends,
 * including one started after a restart. Screen 5 is the menu in every test that waits for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * Each test method runs on a fresh instance, so the field starts null in every test.
 */
public class WholeGameTest {
    /**
     * Reassigned on each restart in progressIsSavedAndContinuedAfterARestart, so only the latest
     * instance is left for stop() to close.
     */
    private Phone phone;

    @After
    public void stop() {
        // Null when Phone.start threw before returning, so there is nothing to stop.
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void pauseFreezesPlayAndLosingTheScreenPauses() throws Exception {
        phone = Phone.start();
        phone.newGame(1);
        // The left soft key toggles pause: the first tap pauses, and the tap further down resumes.
        phone.tap(Phone.SOFT_LEFT);
        assertTrue(phone.is("paused"));
        // The player's x is taken while paused, so holding RIGHT for 500 ms must leave it
        // unchanged.
        int x = phone.i("playerX");
        phone.hold(Phone.RIGHT, 500);
        assertEquals("frozen", x, phone.i("playerX"));
        phone.tap(Phone.SOFT_LEFT);
        assertFalse(phone.is("paused"));
        phone.hold(Phone.RIGHT, 500);
        assertTrue(phone.i("playerX") > x);

        // Losing the display has to pause the game without any key being pressed.
        phone.showOtherScreen();
        assertTrue("paused when the screen was lost", phone.is("paused"));
    }

    @Test
    public void backToTheMenuAndContinueTheSameGame() throws Exception {
        phone = Phone.start();
        phone.newGame(1);
        phone.hold(Phone.RIGHT, 800);
        int x = phone.i("playerX");
        int health = phone.at("player", 25);
        // The right soft key leaves play for the menu. The position and health read just above are
        // what continuing must restore.
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.i("screen") == 5, 3000);
        phone.sleep(300);
        // 2 is where CONTINUE sits in the generator's text lines; the game-over and ending tests
        // expect 3, NEW GAME, because they have no continue row.
        assertEquals("continue row first", 2, phone.i("menuBase"));
        assertEquals(5, phone.i("menuCount"));
        // FIRE on the first row continues. Play comes back paused, still on level 0, with the same
        // x and health, and moves on after unpausing.
        phone.tap(Phone.FIRE);
        phone.waitForPlay();
        assertTrue(phone.is("paused"));
        assertEquals(0, phone.i("saveLevel"));
        assertEquals(x, phone.i("playerX"));
        assertEquals(health, phone.at("player", 25));
        phone.tap(Phone.SOFT_LEFT);
        phone.hold(Phone.RIGHT, 500);
        assertTrue("plays on", phone.i("playerX") > x);
    }

    @Test
    public void progressIsSavedAndContinuedAfterARestart() throws Exception {
        // A temporary home directory outlives each Phone, so the save written by one start is read
        // by the next.
        File home = Files.createTempDirectory("phone").toFile();
        phone = Phone.start(home);
        // Reaching lane level 2 and skipping it leaves the save on level 4, with the ammo recorded
        // to compare after the restart.
        phone.toLaneLevel(2);
        phone.skipLevel();
        assertEquals(4, phone.i("saveLevel"));
        int ammo = phone.i("ammo");
        phone.stop();

        phone = Phone.start(home);
        assertTrue(phone.is("hasSave"));
        assertEquals("continue row first", 2, phone.i("menuBase"));
        phone.tap(Phone.FIRE);
        phone.waitForPlay();
        assertEquals(4, phone.i("saveLevel"));
        // The continued game keeps difficulty 0 and one life, not the values a new game would
        // pick.
        assertEquals(0, phone.i("difficulty"));
        assertEquals(ammo, phone.i("ammo"));
        assertEquals(1, phone.i("lives"));
        phone.stop();

        phone = Phone.start(home);
        // DOWN moves off the continue row, so newGame(1) starts fresh; after one more restart the
        // save must be gone.
        phone.tap(Phone.DOWN);
        phone.newGame(1);
        assertEquals(0, phone.i("saveLevel"));
        phone.stop();
        phone = Phone.start(home);
        assertFalse("a new game discards the save", phone.is("hasSave"));
    }

    @Test
    public void gameOverReturnsToTheMenuWithoutContinue() throws Exception {
        phone = Phone.start();
        phone.toLaneLevel(2);
        // Standing on the lane level without playing lets health run down, with up to 60000 as the
        // limit.
        phone.waitFor(() -> phone.i("health") <= 0, 60000);
        phone.waitFor(() -> phone.i("screen") == 5, 5000);
        phone.sleep(300);
        // With no save the menu starts at row 3 and has one row fewer than the 5 seen with
        // continue.
        assertEquals(3, phone.i("menuBase"));
        assertEquals(4, phone.i("menuCount"));
        assertFalse(phone.is("hasSave"));
    }

    @Test
    public void finishingTheEighthLevelShowsTheEnding() throws Exception {
        phone = Phone.start();
        phone.newGame(0);
        // Seven skips from level 0 reach level 7, the last of the eight records the generator
        // writes.
        for (int level = 0; level < 7; level++) {
            phone.skipLevel();
        }
        assertEquals(7, phone.i("saveLevel"));
        phone.tap(Phone.SKIP_LEVEL_KEYS);
        phone.waitFor(() -> phone.i("screen") == 30, 5000);
        phone.waitFor(() -> phone.i("scrollPos") > 20, 5000);
        // lineOffsets holds one entry more than there are lines, so 30 offsets mean 29 lines and a
        // scrollMax of 261.
        int lines = ((short[]) phone.get("lineOffsets")).length - 1;
        assertEquals("scrolls up to its last line", 9 * lines, phone.i("scrollMax"));
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(5, phone.i("screen"));
        assertEquals(3, phone.i("menuBase"));
        assertFalse(phone.is("hasSave"));
    }
}
