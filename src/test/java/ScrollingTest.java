/*
 * Plays the scrolling levels through a phone started fresh for each test. Actors come from the
 * game's actors list as short arrays, where entry 0 is the type, 1 the x, 16 nonzero while alive
 * and 25 health. living finds the first live one, and fightUntil keeps turning toward it and
 * punching with '5' until a condition holds or time runs out. The tests cover walking, walls, the
 * lift, melee, blocking, the wave, the level exit and the gun level reached by two level skips.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScrollingTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @After
    public void stop() {
        phone.stop();
    }

    private short[] living() {
        for (short[] a : phone.actors()) {
            if (a[16] != 0) {
                return a;
            }
        }
        return null;
    }

    /** Melee until done: turns to the nearest living actor and punches. */
    private void fightUntil(java.util.function.BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // Fails the test once time runs out instead of looping forever.
            assertTrue("actors beaten in time", System.currentTimeMillis() < end);
            short[] a = living();
            if (a == null) {
                phone.sleep(100);
                continue;
            }
            // The actor's x against the player's x decides which way to face.
            boolean right = a[1] > phone.i("playerX");
            if (right != phone.is("facingRight")) {
                // One tap toward the other side only turns the player; it does not move it.
                phone.tap(right ? Phone.RIGHT : Phone.LEFT);
            }
            phone.tap('5');
        }
    }

    @Test
    public void newGameShowsLevelOneWithTheHud() {
        phone.newGame(0);
        assertTrue(phone.is("advancedMode"));
        assertEquals(0, phone.i("saveLevel"));
        // The easy row plays at difficulty 2.
        assertEquals(2, phone.i("difficulty"));
        assertTrue("melee rules", phone.is("easy"));
        assertEquals(100, phone.at("player", 25));
        assertEquals("the HUD shows the player's health", 100, phone.i("health"));
        // playerX mirrors the player array's x.
        assertEquals(phone.at("player", 1), phone.i("playerX"));
    }

    @Test
    public void walkTurnStopAtTheWallAndRideTheLift() {
        phone.newGame(1);
        int x = phone.i("playerX");
        phone.hold(Phone.RIGHT, 500);
        assertTrue(phone.i("playerX") > x);
        assertTrue("camera follows", phone.i("cameraX") > 0);
        // 266 is where the wall stops the walk, and holding RIGHT longer leaves x there.
        phone.holdUntil(Phone.RIGHT, () -> phone.i("playerX") == 266, 6000);
        phone.hold(Phone.RIGHT, 300);
        assertEquals("the wall stops the player", 266, phone.i("playerX"));
        // The health pickup's type stays 8 because health is full.
        assertEquals("full health leaves the health pickup", 8, phone.at("objects", 0));
        phone.holdUntil(Phone.LEFT, () -> !phone.is("facingRight"), 1000);
        assertEquals("turning does not move", 266, phone.i("playerX"));

        int cameraY = phone.i("cameraY");
        // UP at the wall rides the lift up to y 92, '8' takes it back down to 140, and '2' up
        // again.
        phone.tap(Phone.UP);
        phone.waitFor(() -> phone.i("playerY") == 92 && phone.is("onGround"), 3000);
        assertTrue("camera follows up", phone.i("cameraY") < cameraY);
        phone.tap('8');
        phone.waitFor(() -> phone.i("playerY") == 140 && phone.is("onGround"), 3000);
        phone.tap('2');
        phone.waitFor(() -> phone.i("playerY") == 92 && phone.is("onGround"), 3000);
        phone.holdUntil(Phone.RIGHT, () -> phone.i("playerX") > 290, 3000);
        assertEquals("walked off onto the upper floor", 92, phone.i("playerY"));
    }

    @Test
    public void meleeBlockAndTheWaveThenTheExitLoadsTheNextLevel() {
        phone.newGame(1);
        phone.holdUntil(Phone.RIGHT, () -> phone.i("playerX") == 266, 6000);
        phone.tap(Phone.UP);
        phone.waitFor(() -> phone.i("playerY") == 92 && phone.is("onGround"), 3000);
        // Walks right until a live actor is less than 40 px ahead.
        phone.holdUntil(Phone.RIGHT, () -> living() != null && living()[1] - phone.i("playerX") < 40, 5000);
        assertTrue("the flag was taken on the way", phone.is("bossFlag"));
        // While '1' is held the player state is 7, blocking.
        phone.tap('1');
        phone.press('1');
        phone.sleep(200);
        assertEquals("blocks while held", 7, phone.at("player", 3));
        phone.release('1');
        fightUntil(() -> living() == null, 20000);

        // Walking right until ready clears starts the wave. The camera's x at that moment is kept
        // for the check below.
        phone.holdUntil(Phone.RIGHT, () -> !phone.is("ready"), 5000);
        int cameraX = phone.i("cameraX");
        phone.sleep(1000);
        fightUntil(() -> phone.is("ready"), 30000);
        // The wave held the camera: its lowest allowed x is still where the wave began.
        assertEquals("the wave held the camera", cameraX, phone.i("minCameraX"));
        assertEquals("the arrow shows", 30, phone.i("timeLeft"));
        // The exit either starts a transition or has already loaded level 1.
        phone.holdUntil(Phone.RIGHT, () -> phone.i("nextState") != 0 || phone.i("saveLevel") == 1, 8000);
        phone.waitForPlay();
        assertEquals(1, phone.i("saveLevel"));
    }

    private short[] actorOfType(int type) {
        for (short[] a : phone.actors()) {
            if (a[0] == type) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void gunLevelCrouchPickUpShootThrowAndKill() {
        phone.newGame(1);
        phone.skipLevel();
        phone.skipLevel();
        assertEquals(2, phone.i("saveLevel"));
        assertFalse("gun rules", phone.is("easy"));
        // The gun level starts with 12 shots and no grenades.
        assertEquals(12, phone.i("ammo"));
        assertEquals(0, phone.i("lives"));
        phone.tap('0');
        assertEquals("no grenade to throw", 0, phone.at("effects", 0));
        // While DOWN is held, player entry 19 is 1, crouched. A tap of UP clears it.
        phone.press(Phone.DOWN);
        phone.sleep(250);
        assertEquals("crouched", 1, phone.at("player", 19));
        phone.release(Phone.DOWN);
        phone.tap(Phone.UP);
        assertEquals("stood up", 0, phone.at("player", 19));

        // Walking right until a grenade is picked up also takes an ammo pickup: 12 becomes 24.
        phone.holdUntil(Phone.RIGHT, () -> phone.i("lives") == 1, 4000);
        assertEquals("ammo pickup", 24, phone.i("ammo"));
        // Pairs of key and expected aim (player entry 13). Each shot costs one ammo.
        int[][] aims = { { '3', 6 }, { '9', 8 }, { '2', 5 }, { '5', 7 }, { '1', 2 }, { '7', 4 } };
        for (int[] aim : aims) {
            int ammo = phone.i("ammo");
            phone.tap(aim[0]);
            phone.sleep(300);
            assertEquals(aim[1], phone.at("player", 13));
            assertEquals(ammo - 1, phone.i("ammo"));
        }
        assertFalse("1 and 7 turn the player", phone.is("facingRight"));
        phone.tap('0');
        assertEquals("a grenade spent", 0, phone.i("lives"));
        assertTrue("and thrown", phone.at("effects", 0) > 0);

        phone.tap(Phone.RIGHT);
        phone.holdUntil(Phone.RIGHT, () -> actorOfType(1) != null && actorOfType(1)[1] < phone.i("cameraX") + 110, 5000);
        // actors copies the list but not its arrays, so this array keeps showing the shooter's
        // live state.
        short[] shooter = actorOfType(1);
        phone.press('5');
        // Holds '5' until the shooter is no longer alive, then checks its health is spent and
        // waits for it to leave the list.
        phone.waitFor(() -> shooter[16] == 0, 8000);
        phone.release('5');
        assertTrue(shooter[25] <= 0);
        phone.waitFor(() -> actorOfType(1) == null, 8000);
    }
}
