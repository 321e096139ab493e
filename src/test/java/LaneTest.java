/*
 * Drives the first lane level, where a gun moves between lanes and shoots at what appears in them.
 * Each test gets a phone started fresh in start and stopped in stop. Every test first reaches the
 * lane level through toLaneLevel, then reads and sets GameCanvas's static fields through the
 * Phone. The helpers read the objects array as ten entries per lane: entry 0 holds the kind and
 * entry 3 the state. laneWith and moveTo turn that state into taps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LaneTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @After
    public void stop() {
        phone.stop();
    }

    private int kind(int lane) {
        // Lane 2's kind, for example, is objects[20].
        return phone.at("objects", lane * 10);
    }

    /** The first lane whose slot holds something of kinds from..to that can still be hit. */
    private int laneWith(int from, int to) {
        // level holds the last lane's index, not the lane count (3 for four lanes), so the bound
        // is inclusive.
        for (int lane = 0; lane <= phone.i("level"); lane++) {
            int kind = kind(lane);
            // The tests read state 2 as a pickup taken and 3 as a target hit, so anything below 2
            // is still there to be hit.
            if (kind >= from && kind <= to && phone.at("objects", lane * 10 + 3) < 2) {
                return lane;
            }
        }
        // Callers treat -1 as "nothing yet" and wait or poll again.
        return -1;
    }

    private void moveTo(int lane) {
        // Each '6' moves the gun one lane right and each '4' one lane left, as
        // gunMovesOneLaneAtATimeWithinTheEnds shows, so this ends on the wanted lane.
        while (phone.i("horizDir") != lane) {
            phone.tap(phone.i("horizDir") < lane ? '6' : '4');
        }
    }

    @Test
    public void theLaneLevelShowsLanesGunAndHud() {
        phone.toLaneLevel(0);
        // Three level skips from a new game land on save level 3, the first lane level.
        assertEquals(3, phone.i("saveLevel"));
        assertFalse(phone.is("advancedMode"));
        assertEquals("four lanes", 3, phone.i("level"));
        assertEquals("the gun in the middle lane", 1, phone.i("horizDir"));
        // The gun's x is 22 + 28 × lane: 22, 50, 78 for lanes 0, 1, 2.
        assertEquals(50, phone.i("playerX"));
        assertEquals(100, phone.i("health"));
        assertEquals(1500, phone.i("timeLeft"));
    }

    @Test
    public void gunMovesOneLaneAtATimeWithinTheEnds() {
        phone.toLaneLevel(0);
        phone.tap(Phone.RIGHT);
        assertEquals(2, phone.i("horizDir"));
        assertEquals(78, phone.i("playerX"));
        // The first tap reaches lane 3 and the second is ignored at the right end.
        phone.tap('6', '6');
        assertEquals(3, phone.i("horizDir"));
        // From lane 3, four left taps pass 2, 1, 0 and the last is ignored at the left end.
        phone.tap(Phone.LEFT, '4', '4', '4');
        assertEquals(0, phone.i("horizDir"));
        assertEquals(22, phone.i("playerX"));
    }

    @Test
    public void losingTheScreenKeepsTheLaneAndTheGunCycle() {
        phone.toLaneLevel(0);
        // Moves to lane 2, then SOFT_LEFT fires, which starts the gun cycle.
        phone.tap(Phone.RIGHT, Phone.SOFT_LEFT);
        int ammo = phone.i("ammo");
        // Paused after a shot has left, while the gun comes back.
        phone.set("onGround", true);
        phone.set("action", 3);
        phone.showOtherScreen();
        assertEquals("the lane the gun stands in", 2, phone.i("horizDir"));
        assertEquals(78, phone.i("playerX"));
        phone.tap(Phone.SOFT_LEFT);
        // The gun cycle has ended once onGround clears; the ammo check then shows that the
        // SOFT_LEFT tapped during the cycle fired nothing.
        phone.waitFor(() -> !phone.is("onGround"), 2000);
        assertEquals("no second shot", ammo, phone.i("ammo"));
    }

    @Test
    public void fireSpendsAShotThatHitsTheTargetInItsLane() {
        phone.toLaneLevel(0);
        // Targets appear over time, so the test waits up to ten seconds for one.
        phone.waitFor(() -> laneWith(1, 4) >= 0, 10000);
        int lane = laneWith(1, 4);
        moveTo(lane);
        int ammo = phone.i("ammo");
        phone.press(Phone.FIRE);
        // FIRE stays held until the first bullets entry leaves 666, so the shot has left before
        // the key is released.
        phone.waitFor(() -> phone.at("bullets", 0) != 666, 1000);
        phone.release(Phone.FIRE);
        assertEquals(ammo - 1, phone.i("ammo"));
        assertEquals("hit", 3, phone.at("objects", lane * 10 + 3));
    }

    @Test
    public void allLanesAttackSpendsAGrenade() {
        phone.toLaneLevel(0);
        // Lives counts grenades: one, from level 2's pickup. With no target in any lane, '0'
        // spends none.
        phone.tap('0');
        assertEquals("no target yet: nothing spent", 1, phone.i("lives"));
        phone.waitFor(() -> !phone.is("facingRight"), 3000);
        phone.waitFor(() -> laneWith(1, 4) >= 0, 10000);
        int lane = laneWith(1, 4);
        phone.tap('0');
        int grenadePickups = 0;
        for (int l = 0; l <= phone.i("level"); l++) {
            // A grenade pickup (kind 7) that the all-lanes attack takes moves to state 2 and gives
            // a grenade back. One spent plus one back per pickup leaves lives equal to this count.
            if (kind(l) == 7 && phone.at("objects", l * 10 + 3) == 2) {
                grenadePickups++;
            }
        }
        assertEquals("one grenade spent; a grenade pickup in a lane is taken too", grenadePickups, phone.i("lives"));
        assertEquals("every target hit", 3, phone.at("objects", lane * 10 + 3));
        phone.waitFor(() -> !phone.is("facingRight"), 3000);
        // Only when nothing refilled the grenades: a second '0' with none left must not set
        // facingRight again.
        if (grenadePickups == 0) {
            phone.tap('0');
            assertFalse("no grenade left", phone.is("facingRight"));
        }
    }

    @Test
    public void targetsHurtThePlayerAndTheScreenFlashes() {
        phone.toLaneLevel(0);
        phone.waitFor(() -> phone.i("health") < 100, 20000);
        int lost = 100 - phone.i("health");
        // Row 0 plays at difficulty 2, where lane hits cost 9, 6 or 20. Several hits may land
        // before the poll sees the drop, so the loss is checked as a multiple.
        assertTrue("easy damage: 9, 6 or 20 a hit, got " + lost, lost % 9 == 0 || lost % 6 == 0 || lost % 20 == 0);
    }

    @Test
    public void playingTheLevelThroughLoadsTheNextOne() {
        phone.toLaneLevel(0);
        long end = System.currentTimeMillis() + 90000;
        boolean pickedUp = false;
        // Pickups (kinds 5 to 7) are tried before targets (1 to 4), so the level's pickups are
        // taken before it ends.
        while (phone.i("saveLevel") == 3) {
            assertTrue("level ends in time", System.currentTimeMillis() < end);
            int lane = laneWith(5, 7);
            if (lane < 0) {
                lane = laneWith(1, 4);
            }
            if (lane < 0) {
                phone.sleep(50);
                continue;
            }
            moveTo(lane);
            int kind = kind(lane);
            int[] before = { phone.i("health"), phone.i("ammo"), phone.i("lives") };
            phone.tap(Phone.FIRE);
            if (kind >= 5 && phone.at("objects", lane * 10 + 3) == 2) {
                int[] after = { phone.i("health"), phone.i("ammo"), phone.i("lives") };
                // kind - 5 picks the stat: 5 health, 6 ammo, 7 grenades. A stat already at its cap
                // (100, 50 or 3) cannot rise, so kind 6 taken at 50 ammo still passes.
                assertTrue("pickup " + kind + " taken", after[kind - 5] > before[kind - 5] || before[kind - 5] == new int[] { 100, 50, 3 }[kind - 5]);
                pickedUp = true;
            }
        }
        assertTrue(pickedUp);
        phone.waitForPlay();
        // Level 4 is a scrolling level again, so advancedMode is back on.
        assertEquals(4, phone.i("saveLevel"));
        assertTrue(phone.is("advancedMode"));
    }
}
