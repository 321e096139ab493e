/*
 * Checks the damage, pickup, walking and gun rules by calling GameCanvas's static methods
 * directly, without a phone. fresh resets the player before each test, and each test or helper
 * then sets only the fields the method under test reads. In the player array, entry 25 is health
 * and entry 3 is the state, where 10 means dying and 7 blocking. In the objects arrays, scrolling
 * levels use triples of type, x and y, and lane levels use ten entries per lane.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The rules the play rests on, run on GameCanvas's own methods with a small made-up state. */
public class RulesTest {
    @Before
    public void fresh() {
        GameCanvas.player = new short[29];
        GameCanvas.playerStats = new byte[11];
        GameCanvas.player[25] = 100;
        GameCanvas.difficulty = 0;
    }

    @Test
    public void scrollingDamageShrinksWithDifficulty() {
        // Rows are difficulty 0 to 2 and columns damage types 0 to 3. Difficulty 0 hurts most, and
        // a new game's first row plays at difficulty 2.
        int[][] expected = { { 12, 3, 13, 30 }, { 10, 2, 10, 24 }, { 8, 1, 7, 18 } };
        for (int d = 0; d < 3; d++) {
            for (int type = 0; type < 4; type++) {
                // Resetting before each case keeps health at 100 and the player out of the dying
                // state.
                fresh();
                GameCanvas.difficulty = d;
                GameCanvas.damagePlayer(type);
                assertEquals("difficulty " + d + " type " + type, 100 - expected[d][type], GameCanvas.player[25]);
            }
        }
        // 5 health minus 30 from type 3 at difficulty 2 would go below zero, so health is clamped
        // to 0 and the state becomes 10.
        GameCanvas.player[25] = 5;
        GameCanvas.damagePlayer(3);
        assertEquals("health stops at 0", 0, GameCanvas.player[25]);
        assertEquals("and the player dies", 10, GameCanvas.player[3]);
        // The state is still 10, so the hit is ignored.
        GameCanvas.player[25] = 50;
        GameCanvas.damagePlayer(3);
        assertEquals("no damage while dying", 50, GameCanvas.player[25]);
    }

    /** One object of the given type at (100, 140), the player standing on it. */
    private void pickUp(int type) {
        // One triple of type, x and y, listed as segment 0's only object so that updateObjects
        // visits it.
        GameCanvas.objects = new short[] { (short) type, 100, 140 };
        GameCanvas.segStart = new short[] { 0, 1 };
        GameCanvas.segList = new short[] { 0 };
        GameCanvas.segIndex = 0;
        GameCanvas.hitBoxes = new byte[] { 16, 24, 10, 8, 8, 12, 10, 8, 8, 8, 16, 32 };
        GameCanvas.cameraX = 40;
        GameCanvas.cameraY = 30;
        // The player stands 4 px right of the object, on the same y.
        GameCanvas.playerX = 104;
        GameCanvas.playerY = 140;
        GameCanvas.effects = new short[22];
        GameCanvas.bullets = new short[] { -1 };
        GameCanvas.updateObjects();
    }

    @Test
    public void scrollingPickupsAreCappedAndStayWhenFull() {
        GameCanvas.difficulty = 1;
        GameCanvas.player[25] = 60;
        // At difficulty 1 a health pickup gives 30: 60 becomes 90, and the taken object's type
        // changes to 88.
        pickUp(8);
        assertEquals(90, GameCanvas.player[25]);
        assertEquals("taken", 88, GameCanvas.objects[0]);
        GameCanvas.player[25] = 95;
        // 95 + 30 is capped at 100.
        pickUp(8);
        assertEquals(100, GameCanvas.player[25]);
        // At full health the pickup is left, so its type stays 8.
        pickUp(8);
        assertEquals("stays at full health", 8, GameCanvas.objects[0]);

        GameCanvas.ammo = 45;
        pickUp(10);
        assertEquals(50, GameCanvas.ammo);
        pickUp(10);
        assertEquals("stays at 50 shots", 10, GameCanvas.objects[0]);

        // Lives counts grenades and is capped at 3.
        GameCanvas.lives = 2;
        pickUp(11);
        assertEquals(3, GameCanvas.lives);
        pickUp(11);
        assertEquals("stays at 3 grenades", 11, GameCanvas.objects[0]);
    }

    /**
     * A 4 x 2 map, feet in row 1: columns of the given classes there, and of the given classes in
     * row 0. The player walks toward larger x from column 0.
     */
    private void walkInto(int[] feetRow, int[] above, short[] objects) {
        GameCanvas.mapW = 4;
        GameCanvas.mapTiles = new byte[8];
        GameCanvas.tileFlags = new byte[3 * 8];
        GameCanvas.flagStride = 8;
        GameCanvas.flagBase = 16;
        // Row 1 holds tiles 4 + class and row 0 the given tiles. Flags start at 16 and tile t gets
        // class t % 4, so tile 4 + c has class c and an above tile of 3 has class 3.
        for (int c = 0; c < 4; c++) {
            GameCanvas.mapTiles[c] = (byte) above[c];
            GameCanvas.mapTiles[4 + c] = (byte) (4 + feetRow[c]);
        }
        for (int t = 0; t < 8; t++) {
            GameCanvas.tileFlags[16 + t] = (byte) (t % 4);
        }
        GameCanvas.objects = objects;
        GameCanvas.segStart = new short[] { 0, (short) (objects.length / 3) };
        GameCanvas.segList = new short[objects.length / 3];
        for (int i = 0; i < GameCanvas.segList.length; i++) {
            GameCanvas.segList[i] = (short) (i * 3);
        }
        GameCanvas.platforms = new short[] { 0, 0, 0, 29 };
        GameCanvas.frameInfo = new byte[] { 48, 0, 0, 0 };
        GameCanvas.segIndex = 0;
        GameCanvas.horizDir = 1;
        GameCanvas.facingRight = true;
        GameCanvas.lastTile = -1;
        // The player starts at x 10 in column 0, walking right.
        GameCanvas.player[1] = 6;
        GameCanvas.playerX = 10;
        GameCanvas.playerY = 28;
        GameCanvas.checkGround();
    }

    @Test
    public void wallsStopAndGapsNeedAPlatform() {
        // Class 2 is floor, class 1 a gap, and class 3 at the feet a wall only when a class-3 tile
        // is also above it.
        walkInto(new int[] { 2, 2, 2, 2 }, new int[] { 0, 0, 0, 0 }, new short[0]);
        assertEquals("floor lets the player on", 10, GameCanvas.playerX);
        walkInto(new int[] { 2, 3, 2, 2 }, new int[] { 0, 3, 0, 0 }, new short[0]);
        assertEquals("a wall puts the player 6 off its face", 10, GameCanvas.playerX);
        assertEquals("and stops the walk", 0, GameCanvas.horizDir);
        walkInto(new int[] { 2, 3, 2, 2 }, new int[] { 0, 0, 0, 0 }, new short[0]);
        assertEquals("a step with open air above is no wall", 10, GameCanvas.playerX);
        walkInto(new int[] { 2, 1, 2, 2 }, new int[] { 0, 0, 0, 0 }, new short[0]);
        // A gap moves the player back 4 px, from 10 to 6.
        assertEquals("a gap sends the player back", 6, GameCanvas.playerX);
        // A type-127 object at the feet (x 16, y 29) lets the player cross the gap. At x 48 it is
        // too far away.
        walkInto(new int[] { 2, 1, 2, 2 }, new int[] { 0, 0, 0, 0 }, new short[] { 127, 16, 29 });
        assertEquals("a platform at the feet carries over the gap", 10, GameCanvas.playerX);
        walkInto(new int[] { 2, 1, 2, 2 }, new int[] { 0, 0, 0, 0 }, new short[] { 127, 48, 29 });
        assertEquals("nor one beside the gap", 6, GameCanvas.playerX);
    }

    @Test
    public void laneDamageShrinksWithDifficultyAndFlashes() {
        // Lane damage by difficulty row and type. Each hit also sets segIndex to 2, which is the
        // flash.
        int[][] expected = { { 15, 15, 10, 30 }, { 12, 12, 8, 25 }, { 9, 9, 6, 20 } };
        for (int d = 0; d < 3; d++) {
            for (int type = 0; type < 4; type++) {
                GameCanvas.difficulty = d;
                GameCanvas.health = 100;
                // segIndex is reset before each hit so every hit must set it again.
                GameCanvas.segIndex = 0;
                GameCanvas.takeDamage(type);
                assertEquals("difficulty " + d + " type " + type, 100 - expected[d][type], GameCanvas.health);
                assertEquals("flashes", 2, GameCanvas.segIndex);
            }
        }
        // difficulty is still 2 from the loop, so type 3 costs 20: 10 health becomes dying with
        // deathTimer 24.
        GameCanvas.deathTimer = 0;
        GameCanvas.health = 10;
        GameCanvas.takeDamage(3);
        assertEquals("dying", 24, GameCanvas.deathTimer);
        int health = GameCanvas.health;
        GameCanvas.takeDamage(3);
        assertEquals("no damage once dead", health, GameCanvas.health);
    }

    /** Fires into lane 0, which holds a fresh object of the given kind. */
    private void hitLane(int kind, boolean withShot) {
        // objects holds one lane of ten entries, kind in entry 0. hitObject writes the lane's
        // state to entry 3.
        GameCanvas.actorData = new byte[24];
        GameCanvas.objects = new short[10];
        GameCanvas.objects[0] = (short) kind;
        GameCanvas.hitObject(0, withShot);
    }

    @Test
    public void lanePickupsAreCappedAndEnemiesNeedAShot() {
        GameCanvas.difficulty = 0;
        GameCanvas.health = 80;
        // Kind 5 adds health up to the 100 cap, 6 ammo up to 50, and 7 a grenade up to 3. A taken
        // pickup's state becomes 2.
        hitLane(5, false);
        assertEquals(100, GameCanvas.health);
        assertEquals("the pickup leaves", 2, GameCanvas.objects[3]);
        GameCanvas.ammo = 45;
        hitLane(6, false);
        assertEquals(50, GameCanvas.ammo);
        GameCanvas.lives = 3;
        hitLane(7, false);
        assertEquals(3, GameCanvas.lives);
        GameCanvas.lives = 1;
        hitLane(7, false);
        assertEquals(2, GameCanvas.lives);
        // An enemy (kind 2) is hit, state 3, only when withShot is true.
        hitLane(2, false);
        assertEquals("no shot, no hit", 0, GameCanvas.objects[3]);
        hitLane(2, true);
        assertEquals(3, GameCanvas.objects[3]);
    }

    @Test
    public void theGunStaysWithinTheLanes() {
        // level 2 means lanes 0 to 2. segList gives each lane a triple whose first entry is the
        // gun's x: 20, 60 or 100.
        GameCanvas.level = 2;
        GameCanvas.segList = new short[] { 20, 64, 0, 60, 64, 0, 100, 64, 0 };
        GameCanvas.health = 100;
        GameCanvas.onGround = false;
        GameCanvas.timeLeft = 1500;
        // Each row is start lane, move, lane after, x after. 1 + 1 gives lane 2 at x 100, 2 + 1
        // stays at 2, and 0 − 1 stays at 0 at x 20.
        int[][] moves = { { 1, 1, 2, 100 }, { 2, 1, 2, 100 }, { 0, -1, 0, 20 } };
        for (int[] m : moves) {
            GameCanvas.horizDir = m[0];
            GameCanvas.vertDir = m[1];
            GameCanvas.updateShooter();
            assertEquals(m[2], GameCanvas.horizDir);
            assertEquals(m[3], GameCanvas.playerX);
            assertEquals("the move is used up", 0, GameCanvas.vertDir);
        }
    }
}
