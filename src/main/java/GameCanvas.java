/*
 * Runs a handset game on one canvas: the constructor starts a thread whose run() loads resources
 * behind a progress bar and then repeats repaint and serviceRepaints, so each paint() call draws
 * one frame of the current screen. Key handlers only set shared static fields such as nextScreen,
 * menu cursors, vertDir, horizDir and action, and paint() reads them on the next frame. Each level
 * record picks one of two play modes: a scrolling side view with tiles, objects, actors, bullets
 * and grenades, or a fixed screen of lanes with a gun and targets. Both modes call
 * handleStateChange whenever nextState is nonzero, and pace frames with sleepFrame. Many helpers
 * work on the record held in cur, so callers must point cur at the player or an actor first. Sound
 * and vibration settings persist in record store "SS", and level progress in "SG".
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: state machine, screens/menus, gameplay
 * (player, objects, actors, bullets, level streaming).
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /** Key sequence that, typed during play, skips to the next level. */
    public static final int[] cheatCode = { 0x36, 0x32, 0x32, 0x36, 0x34, 0x39 };

    /**
     * Number of cheatCode entries matched so far; a wrong key resets it to 0, and a full match
     * also resets it before requesting the level change.
     */
    public static int cheatIndex;
    /**
     * The loop at the end of run() repeats while this is true; screen 15 clears it, and the MIDlet
     * is then destroyed.
     */
    public static boolean running = true;
    /**
     * Set by the constructor so static code can reach the canvas: keyCodeToAction uses it for
     * getGameAction and loadSounds for tick().
     */
    public static GameCanvas instance;
    /**
     * Current screen id chosen in paint: 1 and 2 show startup, 5 the main menu, 11 a three-entry
     * list that sets difficulty, 12 two toggles for sound and vibration, 13 and 30 scrolling text,
     * 14 a static text page, 15 stops the loop, 17 and 18 start or restore a game, and 20 runs
     * play.
     */
    public static int screen;
    /**
     * A nonzero value asks paint to switch screens at the start of its next call; paint then sets
     * enter and redraw and clears this back to 0.
     */
    public static int nextScreen;
    /**
     * Asks the current screen for a full repaint; the draw methods clear it once they have drawn
     * everything, and several key handlers ignore input until then.
     */
    public static boolean redraw = true;
    /**
     * Asks for a partial repaint, such as a moved cursor or one scroll step; menus and scrolling
     * ignore further input until drawing clears it.
     */
    public static boolean dirty;
    /**
     * True when the loaded level record's mode byte is 0, which selects the scrolling mode;
     * otherwise the lane mode runs.
     */
    public static boolean advancedMode;
    /**
     * Shared record store handle; each storage helper first tries to close it and ignores the
     * exception thrown when it is null or already closed.
     */
    public static RecordStore recordStore;
    /**
     * True when store "SG" holds a readable record 1; initMenu then adds an extra entry at the top
     * of the menu.
     */
    public static boolean hasSave;
    /**
     * Bytes of the wrapped text made by wrapLines; row i spans lineOffsets[i] to lineOffsets[i +
     * 1].
     */
    public static byte[] wrappedText;
    /**
     * Start offsets into wrappedText, with one extra entry that marks the end of the last row.
     */
    public static short[] lineOffsets;
    /**
     * Nine image slots. Slots 5 and 6 are loaded at startup and kept by unloadGame; sprite sheets
     * of a level go to the slots their index names, and the tile sheet always goes to slot 8.
     */
    public static Image[] images;
    /**
     * Two glyph codes filled by formatNumber; the digit values 0 to 9 are used directly as glyph
     * indices by drawTextLine.
     */
    public static byte[] digitBuf = new byte[2];
    /**
     * First used index in digitBuf, 1 for a one-digit number and 0 for two digits.
     */
    public static int digitPos;
    /**
     * End index of the digits in digitBuf; formatNumber always sets it to 2.
     */
    public static int digitCount;
    /**
     * Image strip from resource "n", loaded once, whose 7-pixel cells drawScrollBar shows at both
     * ends of the scroll bar.
     */
    public static Image hudImage;
    /**
     * Image from resource "n": the first image during the splash, the second one after it;
     * gameplay sets it to null to free memory and initMenu loads it again.
     */
    public static Image titleImage;
    /**
     * Item that drawOptions or drawLevelSelect last drew as selected; while it differs from
     * menuSel the key handlers ignore input.
     */
    public static int lastMenu;
    /**
     * Selected item on screens 11 (values 2 to 4) and 12 (values 0 and 1); screen 17 turns the
     * value from screen 11 into difficulty.
     */
    public static int menuSel;
    /**
     * Set when an option is toggled; leaving screen 12 then calls saveOptions.
     */
    public static boolean menuChanged;
    /**
     * Two clip rectangles as x1, y1, x2, y2 at offsets 0 and 4; drawEnding uses offset 4 to keep
     * its text inside the band between the bars.
     */
    public static final short[] clipBounds = { 0, 0, 128, 128, 0, 23, 128, 23 + 90 };
    /**
     * Clip rectangle used by slot 99 of setClipFromTable; drawLegendEntry, initLevel and
     * drawTargets write entries 1 to 3 before drawing with it.
     */
    public static final short[] clipBox = new short[4];
    /**
     * Off-screen image: 112 by 99 pixels holding 11 rows of text on screen 13, or 144 by 144
     * pixels holding a wrap-around ring of 9 by 9 tiles during play.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * Graphics that all drawing helpers use; useBackBuffer and useScreenBuffer switch it between
     * the back buffer and the screen.
     */
    public static Graphics gfx;
    /**
     * DirectGraphics paired with gfx; it is null while the back buffer is selected, so
     * drawSpriteDirect, drawSprites and drawSpritesFlipped need the screen selected.
     */
    public static DirectGraphics directGfx;
    /**
     * Graphics passed to the current paint call, stored so static helpers can draw to the screen.
     */
    public static Graphics screenGraphics;
    public static DirectGraphics directScreen;
    /**
     * Text line of the first menu entry, 3 normally and 2 when a saved or parked game adds an
     * entry; keyPressed also uses it to turn the cursor into a screen id.
     */
    public static int menuBase;
    /**
     * Highest cursor index, inclusive, so 4 gives five entries and 5 gives six.
     */
    public static int menuCount;
    public static int menuCursor;
    /**
     * Cursor position that drawMenu last drew; keyPressed ignores menu keys until it matches
     * menuCursor again, so one move is drawn before the next is accepted.
     */
    public static int menuCursorSaved;
    /**
     * Shift amounts for shiftValue: index 0 yields 0 for any non-negative value, index 1 yields
     * minus half the value and index 2 minus the whole value.
     */
    private static final int[] shiftTable = { 31, 1, 0 };
    /**
     * Glyph sheet: loadFont(true) reads the large font at offsets 1 to 2 of "fnt", loadFont(false)
     * the small one at offsets 0 to 1.
     */
    public static Image fontImage;
    /**
     * X position of each glyph inside fontImage; drawGlyph subtracts it to bring the glyph to the
     * target spot.
     */
    private static byte[] glyphW;
    /**
     * Y position of each glyph inside fontImage, used like glyphW.
     */
    private static byte[] glyphH;
    /**
     * Width each glyph advances the pen by, indexed by glyph code.
     */
    private static byte[] glyphAdv;
    public static byte fontHeight;
    /**
     * Advance used for negative codes, which wrapLines treats as a space (-1) or a line break
     * (-2).
     */
    private static byte fontDefaultAdv;
    /**
     * Subtracted from each advance plus one, so it sets the gap between glyphs; measureText and
     * drawTextAt use the same rule.
     */
    private static byte fontSpacing;
    /**
     * Text line i of the font resource is lineChars[lineStarts[i]] up to, but not including,
     * lineChars[lineStarts[i + 1]].
     */
    public static short[] lineStarts;
    public static byte[] lineChars;
    /**
     * Scroll limit from wrapLines: on screen 30 in pixels for drawEnding, elsewhere the count of
     * rows beyond the 11 that fit.
     */
    public static int scrollMax;
    public static int lastLine;
    public static int maxLine;
    /**
     * Current scroll: in rows on screen 13, in pixels on screen 30.
     */
    public static int scrollPos;
    public static int scrollRange;
    /**
     * Timestamp shared by several screens: splash start in run(), last scroll step in updateScroll
     * and last restart of the music in drawEnding.
     */
    public static long timer;
    /**
     * True while a key is held on screen 13; drawLines then keeps vertDir set so scrolling repeats
     * every 100 ms.
     */
    public static boolean keyHeld;
    /**
     * Time of the last key press; scrollCamera shifts the view only once up or down has been held
     * past 500 ms.
     */
    public static long lastKeyTime;
    /**
     * Sprite part tables loaded by loadSpriteParts, all indexed by part: image slot, x and y
     * inside that image, width, height, and DirectGraphics transform flags.
     */
    public static byte[] spriteImg;
    public static byte[] spriteX;
    public static byte[] spriteY;
    public static byte[] spriteW;
    public static byte[] spriteH;
    public static short[] spriteFlags;
    /**
     * For each composite sprite, the first entry in spriteIdx, spriteDx and spriteDy; drawSprites
     * reads entries from there until spriteIdx is negative.
     */
    public static short[] spriteStart;
    /**
     * Offset of each part from the sprite origin, read alongside spriteIdx.
     */
    public static byte[] spriteDx;
    public static byte[] spriteDy;
    public static short[] spriteIdx;
    /**
     * Seeded with the clock at class load, so random choices differ between runs.
     */
    private static final Random rng = new Random(System.currentTimeMillis());
    /**
     * Sound effects and vibration switches, toggled on screen 12 and stored in record store "SS".
     */
    public static boolean sfxOn = true;
    public static boolean vibeOn = true;
    /**
     * Nine clips read from resource "s" by loadSounds; playSound takes an index into this array.
     */
    public static Sound[] sounds = new Sound[9];
    /**
     * Index of the clip started last, stopped before the next one starts.
     */
    public static int currentSound;
    /**
     * Start time of the current frame, set by the frame methods and read by sleepFrame.
     */
    public static long frameStart;
    /**
     * Index of the current level: loadLevel picks the record with this index, saveProgress stores
     * it, and reaching 8 shows the ending instead of a level.
     */
    public static byte saveLevel;
    /**
     * Pending game state change: 10 loads the level, 11 advances a level, 12 ends the game, 13 and
     * 14 park it. While nonzero the frame methods only run handleStateChange and play keys are
     * ignored.
     */
    public static int nextState;
    /**
     * Set to 4 - menuSel, so the three entries of screen 11 give 2, 1 and 0. Higher values lower
     * the damage taken and lengthen several enemy timers.
     */
    public static int difficulty;
    /**
     * Player start y modulo 16; a grenade hitting the ground snaps to its tile row plus this
     * value.
     */
    public static int lowRow;
    /**
     * During startup, the progress count for the bar on screen 2 (13 ticks fill it); during
     * scrolling play, the tile column that checkGround last accepted.
     */
    public static int lastTile;
    /**
     * In the scrolling mode, horizDir holds left/right input and vertDir up/down. The simple mode
     * uses horizDir as the lane and vertDir as a queued lane move.
     */
    public static int horizDir;
    /**
     * On screen 13 it is also the scroll direction, -1 up and 1 down.
     */
    public static int vertDir;
    /**
     * Scrolling mode: which way the player faces, which also picks the camera anchor. Lane mode:
     * set while the all-lanes attack runs.
     */
    public static boolean facingRight;
    /**
     * Set after a turn or a stand-up so the next frame of held input does nothing.
     */
    public static boolean skipFrame;
    /**
     * Scrolling mode: the attack code from handleAction (2, 4, 6, 8, 20, 21 or 50), 0 when none.
     * Lane mode: frame count of the gun cycle.
     */
    public static int action;
    /**
     * Scrolling mode: four slots of 9 shorts: [0] type (-1 never used, 0 free, 1 to 10 a shot's
     * direction, 30 and 31 an impact), [1] and [2] position, [3] and [4] size, [5] and [6]
     * velocity, [7] frames to live, [8] owner (0 player, 1 actor). fireShot fills the lowest free
     * slot, so loops that stop at the first -1 still reach every used slot. Lane mode: five pairs
     * of path frame and x, with frame 666 marking a free pair.
     */
    public static short[] bullets;
    /**
     * Scrolling mode: 2 grenade slots of 11 shorts (see moveGrenades). Simple mode: 6 shorts per
     * lane for projectiles.
     */
    public static short[] effects;
    /**
     * Scrolling mode: buckets per row of the object grid. Lane mode: a byte read from the level
     * that only offsets the HUD sprite.
     */
    public static short rowStride;
    /**
     * Size in pixels of one object bucket; scrollCamera and atBlockEdge divide positions by these
     * to find a bucket.
     */
    public static short tileW;
    public static short tileH;
    /**
     * Scrolling mode: bucket under the camera's top-left corner. Lane mode: frames left of the red
     * damage flash.
     */
    public static int segIndex;
    /**
     * Scrolling mode: prefix offsets so bucket b owns segList[segStart[b]] up to
     * segList[segStart[b + 1]]. Lane mode: an x and y pair per lane for the all-lanes attack.
     */
    public static short[] segStart;
    /**
     * Scrolling mode: object offsets (index times 3) listed per bucket. Lane mode: three shorts
     * per lane: x, y and a flag that lowers targets by 16 pixels.
     */
    public static short[] segList;
    /**
     * Scrolling mode: three shorts per object, type, x and y, where type 88 marks one that is used
     * up. Lane mode: 10 shorts per lane slot, laid out as in updateTargets.
     */
    public static short[] objects;
    /**
     * Five bytes per object: [1] wave tick when it enters, [2] behaviour, [3] row flag, [4] start
     * timer.
     */
    public static byte[] objData;
    /**
     * Object indices of every wave in order; wave g uses objIndex[hits[g]] up to objIndex[hits[g +
     * 1]].
     */
    public static short[] objIndex;
    /**
     * Scrolling mode: the wave boundaries used with objIndex. Lane mode: three spawn cooldowns for
     * the health, ammo and lives pickups.
     */
    public static byte[] hits;
    /**
     * Scrolling mode: 1-based number of the wave running. Lane mode: length of objects, 10 per
     * lane.
     */
    public static byte objCount;
    /**
     * Scrolling mode: next objIndex entry to spawn. Lane mode: highest lane index, so lanes run
     * from 0 to level.
     */
    public static byte level;
    /**
     * Scrolling mode: the wave clock compared with objData[1]. Lane mode: frame of the all-lanes
     * attack.
     */
    public static byte tick;
    /**
     * Scrolling mode: set to 30 when a wave is cleared and lowered by each pixel walked right; the
     * arrow shows while it is positive. Lane mode: a spawn budget, then an end-of-level countdown
     * from -666.
     */
    public static int timeLeft;
    /**
     * Scrolling mode: phase for the arrow (0 to 19) and the bob of type 12. Lane mode: length of
     * effects, 6 per lane.
     */
    public static int anim;
    /**
     * Cycles 0 to 4 on each unpaused frame; drawPuff pulses with it.
     */
    public static int animFrame;
    /**
     * Player resources shown on the HUD. Scrolling mode spends lives on throws; lane mode spends
     * them on the all-lanes attack. Pickups cap ammo at 50 and lives at 3.
     */
    public static int ammo;
    public static int lives;
    /**
     * Set on level 1 and by pickup type 9: melee then deals 50 instead of 34 (25 instead of 15 to
     * a blocking actor), and the HUD shows sprite 162.
     */
    public static boolean bossFlag;
    /**
     * Live actor records, each a short[29] in the player's layout.
     */
    public static Vector actors;
    /**
     * Four shorts per platform: [0] state (0 resting at the lower stop, 1 at the upper stop, 2
     * rising, 3 sinking), [1] and [2] indices of the objects giving the lower and upper stop
     * heights, [3] current y.
     */
    public static short[] platforms;
    /**
     * Set on levels 0 and 1: the fire key then attacks up close and the side keys block, where
     * outside it the player shoots and can throw.
     */
    public static boolean easy;
    /**
     * Scrolling mode: false while the player rides a moving platform. Lane mode: true while the
     * gun cycle runs.
     */
    public static boolean onGround;
    /**
     * Direction of the platform the player rides; tryBoardPlatform checks the 3-pixel gap on the
     * side it moves toward.
     */
    public static boolean movingDown;
    public static int platformOffsetX;
    /**
     * False while a wave holds the camera: scrollCamera stops, walking margins change and
     * updateActors spawns the wave.
     */
    public static boolean ready;
    /**
     * Player record: [0] 666 marks the player, [1] and [2] the committed x and y, [3] state, [4]
     * and [5] step counter and frame, [6] legs sprite, [7] body sprite (negative hides it), [8]
     * shot cooldown, [9] to [11] and [28] countDown's tick, phase, phase count and ticks per
     * phase, [13] aim, [15] timer, [19] pose (1 crouched), [21] facing (1 right), [22] variant and
     * [25] health out of 100.
     */
    public static short[] player;
    /**
     * Record that fireShot, throwGrenade, countDown, advanceStep, stepFrame and the actor helpers
     * work on; loops point it at each actor in turn, so a caller must set it first.
     */
    public static short[] cur;
    public static short[] unused;
    /**
     * Working position: updatePlayer changes it and copies it into player[1] and player[2] at the
     * end. In lane mode x is the lane's x and y the gun's recoil.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Cleared each frame before updateObjects, which sets it when the player stands on a platform;
     * handleAction and walking read it.
     */
    public static boolean onPlatform;
    /**
     * Platform data for this level: [0] width, [1] sprite y offset, [2] sprite, [3] height from
     * its y to the surface.
     */
    public static byte[] frameInfo;
    /**
     * Width and height pairs; scrolling mode indexes them by object type minus 7, lane mode by
     * pickup kind.
     */
    public static byte[] hitBoxes;
    /**
     * Eleven sprite bases for the chosen player variant; [0] and [1] are leg sprites standing and
     * crouched, the others body and pose sprites, and [10] the death frame count.
     */
    public static byte[] playerStats;
    /**
     * Three sprite bases per actor type (idle, attack, death), indexed by cur[22], which is type
     * times 3.
     */
    public static short[] spriteFrames;
    /**
     * Per-type actor tables: [type] weapon kind, [7 + type] cooldown, [14 + type] attack phases,
     * [21 + type] tick that fires. Lane mode reads 6 bytes per enemy kind instead.
     */
    public static byte[] actorData;
    /**
     * Scrolling mode: 7 shot bytes per direction 1 to 10 (offset x, offset y, width, height, speed
     * x, speed y, life) and from 70 offset pairs for type 4. Lane mode: x and y pairs of the
     * bullet path.
     */
    public static byte[] tableData;
    /**
     * Tile ids, row-major, mapW wide and mapH high.
     */
    public static byte[] mapTiles;
    /**
     * Three rows of flagStride bytes per tile id: sheet x, sheet y and collision class; flagBase
     * points at the third row. Class 3 stops bullets and walking.
     */
    public static byte[] tileFlags;
    /**
     * Highest top tile row and column at which drawTiles still draws fresh rows or columns, since
     * 9 fit in the ring.
     */
    public static short maxTileRow;
    public static short maxTileCol;
    public static short playerMinX;
    public static short mapW;
    public static short mapH;
    /**
     * Camera limits keeping the 128-pixel view inside the map.
     */
    public static short maxCameraX;
    public static short maxCameraY;
    /**
     * Width of each row of tileFlags.
     */
    public static short flagStride;
    public static short flagBase;
    /**
     * World position of the view's top-left corner.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Tile row and column of the camera when the back buffer was last updated; drawTiles compares
     * the new ones with them.
     */
    private static int tileCol;
    private static int tileRow;
    /**
     * Ring positions: buffer column and row that hold the tile at tileCol and tileRow.
     */
    private static int mapOffX;
    private static int mapOffY;
    /**
     * Player movement over the last frame; scrollCamera adds it to the camera and then resets it.
     */
    public static int deltaX;
    public static int deltaY;
    /**
     * Left camera limit; raised to the camera's x when a wave is cleared, so the view cannot
     * scroll back.
     */
    public static int minCameraX;
    /**
     * Lane mode health out of 100; in scrolling mode drawHud copies player[25] into it.
     */
    public static int health;
    public static boolean paused;
    /**
     * Frames left before game over once the player is down; while positive the play keys are
     * ignored and the HUD text is hidden.
     */
    public static int deathTimer;

    /**
     * Shows the splash image first, since screen 1 draws titleImage; the loading thread then
     * switches screens.
     */
    public GameCanvas() {
        instance = this;
        loadTitle(true);
        new Thread(this).start();
    }

    /**
     * Loads everything on this thread while paint shows progress, then runs the main loop.
     */
    public void run() {
        try {
            lastTile = 0;
            timer = System.currentTimeMillis();
            nextScreen = 1;
            // splash screen: keep the progress counter at zero while it is shown
            while (System.currentTimeMillis() - timer < 3500L) {
                // The tick below adds one back, so the count stays at zero while the splash is
                // shown.
                lastTile--;
                tick();
            }
            // Replaces the splash image with the title image and loads hudImage.
            loadTitle(false);
            nextScreen = 2;
            // With this decrement and the tick, the counter is 0 when the bar first appears; the
            // later ticks bring it to 13, a full 64-pixel bar.
            lastTile--;
            tick();
            loadOptions();
            tick();
            loadFont(true);
            tick();
            hasSave = hasRecord("SG");
            images = new Image[9];
            tick();
            // Loads images 5 and 6, which unloadGame keeps for the whole run.
            loadSprites(openResource("p"), new byte[] { 5, 6 }, true);
            tick();
            loadSounds();
            // Screen 5 is the main menu, shown once everything is loaded.
            nextScreen = 5;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        playSound(0, false);
        // repaint plus serviceRepaints runs paint synchronously, so each pass is one frame; game
        // frames pace themselves inside paint with sleepFrame.
        while (running) {
            repaint();
            serviceRepaints();
        }
        // Reached once screen 15 clears running.
        MainMidlet.midlet.destroyApp(true);
    }

    /**
     * Advances the progress bar by one step and paints it straight away, so the bar grows while
     * loading blocks this thread.
     */
    public final void tick() {
        lastTile++;
        repaint();
        serviceRepaints();
    }

    /**
     * Applies any pending screen switch, then draws one frame of the current screen.
     */
    public void paint(Graphics g) {
        screenGraphics = g;
        useScreenBuffer();
        boolean enter = false;
        // Leaving screens 13 and 30 frees the wrapped text, leaving 13 also frees its 112 by 99
        // buffer, and leaving 12 saves options only when one was changed.
        if (nextScreen != 0) {
            if (screen == 13 || screen == 30) {
                wrappedText = null;
                lineOffsets = null;
                if (screen == 13) {
                    backBuffer = null;
                    backGraphics = null;
                }
            } else if (screen == 12 && menuChanged) {
                saveOptions();
            }
            // enter is true only on the first frame of a new screen, which is when the init
            // methods run.
            enter = true;
            redraw = true;
            screen = nextScreen;
            nextScreen = 0;
        }
        try {
            switch (screen) {
                // Splash: white screen with the splash image.
                case 1:
                    resetClip();
                    gfx.setColor(0xffffff);
                    gfx.fillRect(0, 0, 128, 128);
                    gfx.drawImage(titleImage, 16, 12, 0);
                    break;
                // Progress bar: the frame is drawn once, then the fill is redrawn each tick.
                // lastTile 13 gives 13 * 64 / 13 = 64 pixels, clipped to the 62 by 8 inside.
                case 2:
                    if (redraw) {
                        clearScreen(0);
                        g.setColor(0xaeff00);
                        g.drawRect(31, 73, 64, 10);
                        g.setColor(0xeb5145);
                        g.fillRect(8, 3, 112, 2);
                        g.drawImage(titleImage, 8, 7, 0);
                        redraw = false;
                    }
                    resetClip();
                    g.setColor(0xffde43);
                    g.setClip(32, 74, 62, 8);
                    g.fillRect(31, 73, lastTile * 64 / 13, 10);
                    break;
                case 5:
                    if (enter) {
                        initMenu();
                    }
                    drawMenu();
                    break;
                // With a save, screen 18 loads it next; without one, this entry resumes the parked
                // game.
                case 10:
                    if (hasSave) {
                        nextScreen = 18;
                        drawBanner();
                    } else {
                        parkGame(false);
                    }
                    break;
                case 11:
                    if (enter) {
                        // The middle of entries 2 to 4 starts selected.
                        menuSel = 3;
                        lastMenu = menuSel;
                    }
                    drawLevelSelect();
                    break;
                case 12:
                    if (enter) {
                        lastMenu = menuSel = 0;
                        menuChanged = false;
                    }
                    drawOptions();
                    break;
                case 13:
                    if (enter) {
                        initInstructions();
                    }
                    drawInstructions();
                    break;
                case 14:
                    drawAbout();
                    break;
                case 15:
                    running = false;
                    break;
                // New game: menuSel 2, 3 or 4 gives difficulty 2, 1 or 0. Any saved or parked game
                // is dropped, and nextState 10 makes the first frame on screen 20 load level 0.
                case 17:
                    difficulty = 2 - (menuSel - 2);
                    saveLevel = 0;
                    if (hasSave || paused) {
                        hasSave = false;
                        paused = false;
                        deleteStore("SG");
                    }
                    unloadGame();
                    titleImage = null;
                    drawBanner();
                    loadFont(false);
                    nextScreen = 20;
                    nextState = 10;
                    break;
                // Continue: restores level, difficulty, ammo and lives from "SG", then loads that
                // level on the first frame on screen 20.
                case 18:
                    drawBanner();
                    loadFont(false);
                    loadProgress();
                    titleImage = null;
                    nextScreen = 20;
                    nextState = 10;
                    hasSave = false;
                    break;
                case 20:
                    // Fetched from the current Graphics each frame, because paint may get a new
                    // Graphics every time.
                    directGfx = directScreen = DirectUtils.getDirectGraphics(g);
                    if (advancedMode) {
                        updateGame();
                    } else {
                        updateSimpleGame();
                    }
                    break;
                case 30:
                    if (enter) {
                        initEnding();
                    }
                    drawEnding();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Thread.yield();
    }

    /**
     * Turns the key into an action code and routes it by screen; most branches only set fields
     * that the next paint reads.
     */
    protected void keyPressed(int keyCode) {
        int action = keyCodeToAction(keyCode);
        lastKeyTime = System.currentTimeMillis();
        switch (screen) {
            case 5:
                // Waits until drawMenu has drawn the last cursor move.
                if (menuCursor != menuCursorSaved) {
                    break;
                }
                // Up and down wrap between 0 and menuCount.
                if (action == UP) {
                    if (menuCursor > 0) {
                        menuCursor--;
                    } else {
                        menuCursor = menuCount;
                    }
                    dirty = true;
                    break;
                }
                if (action == DOWN) {
                    if (menuCursor < menuCount) {
                        menuCursor++;
                    } else {
                        menuCursor = 0;
                    }
                    dirty = true;
                    break;
                }
                // Select or the left soft key picks the entry. Entry ids start at 10 + menuBase -
                // 2, so with menuBase 3 the entries open screens 11 to 15, and with menuBase 2 an
                // extra entry opens screen 10.
                if (action == FIRE || action == 883) {
                    if (nextScreen != screen) {
                        stopSound();
                        nextScreen = menuBase - 2 + 10 + menuCursor;
                        break;
                    }
                    break;
                }
                break;
            case 11:
                // Keys wait until the last change is drawn; up and down wrap within 2 to 4.
                if (menuSel != lastMenu || dirty || redraw) {
                    break;
                }
                if (action == UP) {
                    if (menuSel > 2) {
                        menuSel--;
                    } else {
                        menuSel = 4;
                    }
                    dirty = true;
                    break;
                }
                if (action == DOWN) {
                    if (menuSel < 4) {
                        menuSel++;
                    } else {
                        menuSel = 2;
                    }
                    dirty = true;
                    break;
                }
                if (action == FIRE || action == 883) {
                    nextScreen = 17;
                    break;
                }
                if (action == 884) {
                    nextScreen = 5;
                    break;
                }
                break;
            case 12:
                // Same wait; the two entries toggle sound and vibration, and the right soft key
                // goes back and saves if needed.
                if (menuSel != lastMenu || dirty || redraw) {
                    break;
                }
                if (action == UP) {
                    if (menuSel > 0) {
                        menuSel--;
                    } else {
                        menuSel = 1;
                    }
                    dirty = true;
                    break;
                }
                if (action == DOWN) {
                    if (menuSel < 1) {
                        menuSel++;
                    } else {
                        menuSel = 0;
                    }
                    dirty = true;
                    break;
                }
                if (action == FIRE || action == 883) {
                    if (menuSel == 0) {
                        sfxOn = !sfxOn;
                    } else {
                        vibeOn = !vibeOn;
                    }
                    menuChanged = true;
                    dirty = true;
                    break;
                }
                if (action == 884) {
                    nextScreen = 5;
                    break;
                }
                break;
            case 13:
                // Up or down (also keys 2 and 8) starts scrolling, and keyHeld keeps it going
                // until release.
                if (action == UP || action == 989) {
                    keyHeld = true;
                    vertDir = -1;
                    break;
                }
                if (action == DOWN || action == 988) {
                    keyHeld = true;
                    vertDir = 1;
                    break;
                }
                if (action == 884) {
                    nextScreen = 5;
                    break;
                }
                break;
            case 20:
                if (deathTimer > 0) {
                    break;
                }
                // Raw key codes are matched here, ahead of the pause and state checks, so the
                // sequence also works while paused.
                if (keyCode == cheatCode[cheatIndex]) {
                    cheatIndex++;
                    if (cheatIndex == cheatCode.length) {
                        cheatIndex = 0;
                        nextState = 11;
                    }
                } else {
                    cheatIndex = 0;
                }
                // Keys are ignored while a state change is pending.
                if (nextState > 0) {
                    break;
                }
                // Left soft key toggles pause; the right soft key asks to park the game and return
                // to the menu.
                if (action == 883) {
                    paused = !paused;
                    break;
                }
                if (action == 884) {
                    nextState = 13;
                    break;
                }
                // Pause does not stop these handlers, so input changes while paused take effect on
                // resume.
                if (advancedMode) {
                    handleAction(action);
                    break;
                } else {
                    handleGameKey(action);
                    break;
                }
            case 14:
                if (action == 884) {
                    nextScreen = 5;
                    break;
                }
                break;
            case 30:
                if (action == 884) {
                    stopSound();
                    nextScreen = 5;
                    break;
                }
                break;
        }
    }

    /**
     * Releases matter on screen 13, which stops held scrolling, and in scrolling play, where they
     * clear held movement and attacks.
     */
    protected void keyReleased(int keyCode) {
        int action = keyCodeToAction(keyCode);
        switch (screen) {
            case 13:
                keyHeld = false;
                break;
            case 20:
                if (advancedMode) {
                    releaseAction(action);
                    break;
                }
                break;
        }
    }

    /** Maps a key code to an internal action code (883/884 are the soft keys). */
    public static final int keyCodeToAction(int keyCode) {
        // Soft keys, number keys 1, 3, 7, 9, 0, 2 and 8 get private codes; 4 and 6 act as left and
        // right; 5, star and code -5 fire.
        if (keyCode == -6) {
            return 883;
        }
        if (keyCode == -7) {
            return 884;
        }
        if (keyCode == KEY_NUM1) {
            return 991;
        }
        if (keyCode == KEY_NUM7) {
            return 993;
        }
        if (keyCode == KEY_NUM9) {
            return 994;
        }
        if (keyCode == KEY_NUM3) {
            return 992;
        }
        if (keyCode == KEY_NUM4) {
            return LEFT;
        }
        if (keyCode == KEY_NUM6) {
            return RIGHT;
        }
        if (keyCode == KEY_NUM2) {
            return 989;
        }
        if (keyCode == KEY_NUM8) {
            return 988;
        }
        if (keyCode == KEY_NUM0) {
            return 995;
        }
        if (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == KEY_STAR) {
            return FIRE;
        }
        // Code -10 maps to 0, which no handler reacts to.
        if (keyCode == -10) {
            return 0;
        }
        // Any other key, such as the arrows, uses the platform's game action mapping.
        return instance.getGameAction(keyCode);
    }

    /**
     * Tables store x1, y1, x2, y2. Slot 0 of clipBounds is the full screen and slot 4 the band
     * from y 23 to 113, giving setClip(0, 23, 128, 90). Slot 99 selects clipBox instead.
     */
    public static final void setClipFromTable(int slot) {
        short[] box;
        if (slot == 99) {
            box = clipBox;
            slot = 0;
        } else {
            box = clipBounds;
        }
        gfx.setClip(box[slot], box[slot + 1], box[slot + 2] - box[slot], box[slot + 3] - box[slot + 1]);
    }

    public static final void resetClip() {
        gfx.setClip(0, 0, 128, 128);
    }

    /**
     * Reads the level with index saveLevel from resources "l" and "d", loads its images and sprite
     * parts, and starts the mode it selects.
     */
    public static final void loadLevel() {
        DataInputStream in = null;
        try {
            in = openResource("l");
            byte mapLayer = 0;
            // Resource "l" holds a count, then records each prefixed by its byte size; records
            // other than saveLevel are skipped with that size.
            byte count = in.readByte();
            byte platformSlot = -1;
            for (int i = 0; i < count; i++) {
                short size = in.readShort();
                if (i == saveLevel) {
                    // Mode byte 0 selects scrolling play.
                    advancedMode = in.readByte() == 0;
                    mapLayer = in.readByte();
                    mapW = in.readShort();
                    mapH = in.readShort();
                    mapTiles = new byte[mapW * mapH];
                    in.read(mapTiles);
                    if (advancedMode) {
                        tileW = in.readShort();
                        tileH = in.readShort();
                        player = new short[29];
                        player[1] = in.readShort();
                        player[2] = in.readShort();
                        // Kept for grenade landings, which snap to a tile row plus this offset.
                        lowRow = player[2] % 16;
                        // Player variant; it picks the playerStats record below and the HUD
                        // sprite.
                        player[22] = in.readByte();
                        byte objectCount = in.readByte();
                        objects = new short[objectCount * 3];
                        for (int j = 0; j < objectCount; j++) {
                            int k = j * 3;
                            objects[k] = in.readByte();
                            objects[k + 1] = in.readShort();
                            objects[k + 2] = in.readShort();
                        }
                        objData = new byte[in.readByte() * 5];
                        in.read(objData);
                        // Each platform takes 4 shorts, but only three are read; startGame
                        // computes the fourth. platformSlot picks the frameInfo record.
                        int platCount = in.readByte() * 4;
                        if (platCount > 0) {
                            platformSlot = in.readByte();
                        }
                        platforms = new short[platCount];
                        for (int j = 0; j < platCount; j += 4) {
                            for (int p = 0; p < 3; p++) {
                                platforms[j + p] = in.readByte();
                            }
                        }
                        rowStride = in.readByte();
                        byte segCount = in.readByte();
                        int listIndex = 0;
                        // Prefix sums over rowStride * segCount buckets plus one end entry. Counts
                        // 2, 0 and 1 give segStart 0, 2, 2, 3.
                        segStart = new short[rowStride * segCount + 1];
                        segList = new short[in.readShort()];
                        segStart[0] = 0;
                        for (int r = 0; r < rowStride * segCount; r++) {
                            byte refCount = in.readByte();
                            if (refCount > 0) {
                                for (int q = 0; q < refCount; q++) {
                                    // Stored as index times 3 so it can index objects directly.
                                    segList[listIndex++] = (short)(in.readByte() * 3);
                                }
                            }
                            segStart[r + 1] = (short)listIndex;
                        }
                        int idxPos = 0;
                        byte groupCount = in.readByte();
                        // hits[g] to hits[g + 1] bounds wave g in objIndex, as segStart does for
                        // buckets.
                        hits = new byte[groupCount + 1];
                        objIndex = new short[in.readByte()];
                        hits[0] = 0;
                        for (int g = 0; g < groupCount; g++) {
                            byte groupSize = in.readByte();
                            if (groupSize > 0) {
                                for (int k2 = 0; k2 < groupSize; k2++) {
                                    objIndex[idxPos++] = in.readByte();
                                }
                            }
                            hits[g + 1] = (byte)idxPos;
                        }
                    } else {
                        // Lane mode: level is the highest lane index, and each of the level + 1
                        // lanes reads three shorts into segList.
                        rowStride = in.readByte();
                        level = in.readByte();
                        segList = new short[(level + 1) * 3];
                        for (int l = 0; l < segList.length; l++) {
                            segList[l] = in.readShort();
                        }
                    }
                } else {
                    in.skip(size);
                }
            }
            // Second table in "l": tile flag sets, of which the one named by the level's mapLayer
            // is kept.
            byte count2 = in.readByte();
            for (int i = 0; i < count2; i++) {
                short size = in.readShort();
                if (i == mapLayer) {
                    flagStride = in.readByte();
                    // The collision class row starts two rows in.
                    flagBase = (short)(flagStride << 1);
                    tileFlags = new byte[flagStride * 3];
                    in.read(tileFlags);
                } else {
                    in.skip(size);
                }
            }
            in.close();
            in = null;

            in = openResource("d");
            byte[] spriteIndexList = null;
            count = in.readByte();
            for (int i = 0; i < count; i++) {
                byte listLen = in.readByte();
                if (i == saveLevel) {
                    spriteIndexList = new byte[listLen];
                    in.read(spriteIndexList);
                } else {
                    in.skip(listLen);
                }
            }
            // Length of the lane mode block that comes first; scrolling levels skip it to reach
            // their own tables.
            short skip = in.readShort();
            if (advancedMode) {
                in.skip(skip);
                tableData = new byte[86];
                in.read(tableData);
                hitBoxes = new byte[12];
                in.read(hitBoxes);
                // Two platform records and four player variants follow; only the ones this level
                // names are kept.
                for (int i = 0; i < 2; i++) {
                    if (platformSlot == i) {
                        frameInfo = new byte[4];
                        in.read(frameInfo);
                    } else {
                        in.skip(4L);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    if (player[22] == i) {
                        playerStats = new byte[11];
                        in.read(playerStats);
                    } else {
                        in.skip(11L);
                    }
                }
                spriteFrames = new short[21];
                for (int i = 0; i < 21; i++) {
                    spriteFrames[i] = in.readShort();
                }
                actorData = new byte[28];
                in.read(actorData);
            } else {
                actorData = new byte[24];
                in.read(actorData);
                hitBoxes = new byte[6];
                in.read(hitBoxes);
                tableData = new byte[in.readByte()];
                in.read(tableData);
            }
            in.close();
            in = null;

            // Loads the level's sprite sheets into their own slots and its tile sheet into slot 8,
            // then the matching sprite part set.
            loadSprites(openResource("p"), spriteIndexList, true);
            loadSprites(openResource("f"), new byte[] { mapLayer }, false);
            loadSpriteParts(advancedMode);
            // Resets input and sets per-level flags before the mode's start method sets up play.
            applyLevelRules();
            if (advancedMode) {
                startGame();
            } else {
                initLevel();
            }
            // Ends the load state, so play begins on the next frame.
            nextState = 0;
            System.gc();
            System.out.println("FREE MEM END " + Runtime.getRuntime().freeMemory() / 1024L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the listed images from an archive whose header gives start offsets. The stream can
     * only skip forward, so indices must rise: for {5, 6} it skips offsets[5] - offsets[0], reads
     * image 5 up to offsets[6], then reads image 6 with no skip. With indexed false each image
     * goes to slot 8.
     */
    public static final void loadSprites(DataInputStream in, byte[] indices, boolean indexed) throws IOException {
        int[] offsets = readIntArray(in);
        int prev = 0;
        for (int i = 0; i < indices.length; i++) {
            in.skip(offsets[indices[i]] - offsets[prev]);
            prev = indices[i];
            images[indexed ? prev : 8] = readImage(in, offsets[prev], offsets[prev + 1]);
            prev++;
        }
        in.close();
        in = null;
    }

    /**
     * Resource names are taken from the root of the application's resources.
     */
    public static final DataInputStream openResource(String name) {
        return new DataInputStream(MainMidlet.midlet.getClass().getResourceAsStream("/" + name));
    }

    public static final byte[] readBytes(DataInputStream in, int count) throws Exception {
        byte[] buf = new byte[count];
        in.read(buf);
        return buf;
    }

    public static final short[] readShorts(DataInputStream in, int count) throws Exception {
        short[] buf = new short[count];
        for (int i = 0; i < count; i++) {
            buf[i] = in.readShort();
        }
        return buf;
    }

    /**
     * Negative offset for alignment: index 0 gives 0 for non-negative values, index 1 gives minus
     * half, index 2 minus all. Index 1 with a width of 40 gives -20, which centres text on x.
     */
    public static final int shiftValue(int idx, int value) {
        return -(value >>> shiftTable[idx]);
    }

    /**
     * Full mode loads the large glyph sheet and, the first time only, the metrics and all text
     * lines; otherwise it loads the small sheet and keeps the metrics read earlier. Errors are
     * swallowed and leave fontImage null.
     */
    public static final void loadFont(boolean full) {
        DataInputStream in = null;
        try {
            in = openResource("fnt");
            int[] offsets = readIntArray(in);
            fontImage = null;
            if (full) {
                in.skip(offsets[1]);
                fontImage = readImage(in, offsets[1], offsets[2]);
                if (glyphW == null) {
                    int count = in.readUnsignedByte();
                    glyphW = readBytes(in, count);
                    glyphH = readBytes(in, count);
                    glyphAdv = readBytes(in, count);
                    fontHeight = in.readByte();
                    fontDefaultAdv = in.readByte();
                    fontSpacing = in.readByte();
                    lineStarts = readShorts(in, in.readUnsignedShort());
                    lineChars = readBytes(in, in.readUnsignedShort());
                }
            } else {
                fontImage = readImage(in, offsets[0], offsets[1]);
            }
            in.close();
            in = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Negative codes are spaces or breaks, which have no glyph of their own.
     */
    public static final int glyphAdvance(int ch) {
        if (ch < 0) {
            return fontDefaultAdv;
        }
        return glyphAdv[ch];
    }

    /**
     * Draws one glyph by clipping to its cell and offsetting the whole sheet, and returns the
     * glyph's advance. Bits 0 and 1 of alignMask set horizontal alignment and bits 2 and 3
     * vertical, so 5 centres both ways and 10 aligns right and bottom.
     */
    public static final int drawGlyph(int ch, int x, int y, int alignMask, int clipSlot) {
        int w = glyphAdvance(ch);
        if (ch >= 0) {
            int h = fontHeight;
            int dx = x + shiftValue(alignMask & 3, w);
            int dy = y + shiftValue(alignMask >>> 2, h);
            setClipFromTable(clipSlot);
            gfx.clipRect(dx, dy, w, h);
            gfx.drawImage(fontImage, dx - glyphW[ch], dy - glyphH[ch], Graphics.LEFT | Graphics.TOP);
        }
        return w;
    }

    public static final int lineWidth(int line) {
        return measureText(lineChars, lineStarts[line], lineStarts[line + 1]);
    }

    /**
     * Each glyph adds its advance plus one minus fontSpacing; with an advance of 5 and a spacing
     * of 2, a glyph takes 4 pixels.
     */
    public static final int measureText(byte[] buf, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            int w = glyphAdvance(buf[i]);
            width += w + 1 - fontSpacing;
        }
        return width;
    }

    public static final void drawLineAt(int line, int x, int y, int alignMask, int clipSlot) {
        drawTextAt(lineChars, lineStarts[line], lineStarts[line + 1], x, y, alignMask, clipSlot);
    }

    /**
     * Aligns the whole run once, then draws each glyph left-aligned, moving the pen by the same
     * step that measureText counts.
     */
    public static final void drawTextAt(byte[] buf, int from, int to, int x, int y, int alignMask, int clipSlot) {
        if ((alignMask & 3) != 0) {
            int width = measureText(buf, from, to);
            x += shiftValue(alignMask & 3, width);
        }
        if (alignMask > 3) {
            y += shiftValue(alignMask >>> 2, fontHeight);
        }
        for (int i = from; i < to; i++) {
            x += 1 - fontSpacing + drawGlyph(buf[i], x, y, 0, clipSlot);
        }
    }

    /**
     * Draws the digits that formatNumber left in digitBuf, whatever buffer is passed.
     */
    public static final void drawTextLine(byte[] buf, int x, int y, int alignMask, int clipSlot) {
        drawTextAt(buf, digitPos, digitCount, x, y, alignMask, clipSlot);
    }

    /** Word-wraps text line {@code line} into wrappedText/lineOffsets (-1 marks a space, -2 a line break). */
    public static final void wrapLines(int line) {
        // 112 matches the width of screen 13's text buffer; other screens allow 124.
        short maxWidth = (short)(screen == 13 ? 112 : 124);
        int textLen = lineStarts[line + 1] - lineStarts[line];
        // The output is sized at five quarters of the input, and the row table at one entry per 8
        // output bytes plus two; 80 characters give 100 bytes and 14 entries.
        byte[] wrapped = new byte[textLen * 5 >> 2];
        short[] starts = new short[(wrapped.length >> 3) + 2];
        short from = lineStarts[line];
        short lastSpace = lineStarts[line];
        short pos = lineStarts[line];
        starts[0] = 0;
        short outIdx = 0;
        int lineIdx = 1;
        // pos runs up to the end offset inclusive, so the last row is written at the end.
        do {
            // At a break or at the end the pending row is written; if too wide it is split once,
            // at the last space.
            if (lineChars[pos] == -2 || pos == lineStarts[line + 1]) {
                if (measureText(lineChars, from, pos) > maxWidth) {
                    System.arraycopy(lineChars, from, wrapped, outIdx, lastSpace - from);
                    outIdx = (short)(outIdx + (lastSpace - from));
                    starts[lineIdx++] = outIdx;
                    System.arraycopy(lineChars, lastSpace + 1, wrapped, outIdx, pos - (lastSpace + 1));
                    outIdx = (short)(outIdx + (pos - (lastSpace + 1)));
                    starts[lineIdx++] = outIdx;
                } else {
                    System.arraycopy(lineChars, from, wrapped, outIdx, pos - from);
                    outIdx = (short)(outIdx + (pos - from));
                    starts[lineIdx++] = outIdx;
                }
                from = (short)(pos + 1);
                lastSpace = (short)(pos + 1);
            } else if (lineChars[pos] == -1) {
                if (measureText(lineChars, from, pos) > maxWidth) {
                    System.arraycopy(lineChars, from, wrapped, outIdx, lastSpace - from);
                    outIdx = (short)(outIdx + (lastSpace - from));
                    starts[lineIdx++] = outIdx;
                    from = (short)(lastSpace + 1);
                }
                lastSpace = pos;
            }
            pos++;
        } while (pos <= lineStarts[line + 1]);
        // Screen 30 pads the text with 10 blank lines, then text line 32, then 5 more blank lines.
        // There scrollMax is in pixels (9 per line) for drawEnding. Elsewhere it is the number of
        // lines beyond the 11 that fit.
        if (screen == 30) {
            for (int i = 0; i < 10; i++) {
                starts[lineIdx] = starts[lineIdx - 1];
                lineIdx++;
            }
            System.arraycopy(lineChars, lineStarts[32], wrapped, outIdx, lineStarts[33] - lineStarts[32]);
            outIdx = (short)(outIdx + (lineStarts[33] - lineStarts[32]));
            starts[lineIdx++] = outIdx;
            for (int i = 0; i < 5; i++) {
                starts[lineIdx] = starts[lineIdx - 1];
                lineIdx++;
            }
            scrollMax = (lineIdx - 1) * 9;
        } else {
            scrollMax = lineIdx <= 11 ? 0 : lineIdx - 11;
        }
        // Copies out only the bytes and rows used, sized by the last row start.
        wrappedText = new byte[starts[lineIdx - 1]];
        lineOffsets = new short[lineIdx];
        System.arraycopy(wrapped, 0, wrappedText, 0, wrappedText.length);
        System.arraycopy(starts, 0, lineOffsets, 0, lineOffsets.length);
        // lastLine counts the text lines. On screen 13, maxLine and scrollRange add 6 rows for the
        // entries drawn by drawLegendEntry. 11 rows of 9 pixels fill the 99-pixel view, so
        // elsewhere 20 lines give a scroll range of 9.
        int visibleLines = lineIdx - 1;
        lastLine = visibleLines;
        if (screen == 13) {
            visibleLines += 6;
        }
        maxLine = visibleLines;
        scrollRange = visibleLines <= 11 ? 0 : visibleLines - 11;
        scrollPos = 0;
    }

    public static final void drawStatusBar(int leftLine, int rightLine) {
        resetClip();
        gfx.setColor(0x400a00);
        gfx.fillRect(0, 117, 128, 11);
        if (leftLine > 0) {
            drawLineAt(leftLine, 3, 118, 0, 0);
        }
        if (rightLine > 0) {
            drawLineAt(rightLine, 124, 118, 2, 0);
        }
    }

    /**
     * Draws the top bar with one text line centred.
     */
    public static final void drawHeader(int line) {
        resetClip();
        gfx.setColor(0x400a00);
        gfx.fillRect(0, 0, 128, 11);
        drawLineAt(line, 64, 1, 1, 0);
    }

    /**
     * Fills the screen and draws the two dividers that frame the header and status bars.
     */
    public static final void clearScreen(int color) {
        resetClip();
        gfx.setColor(color);
        gfx.fillRect(0, 0, 128, 128);
        gfx.setColor(0x0b0200);
        gfx.drawLine(0, 11, 128, 11);
        gfx.drawLine(0, 116, 128, 116);
    }

    public static final void initInstructions() {
        wrapLines(0);
        loadSpriteParts(false);
        backBuffer = Image.createImage(112, 99);
        backGraphics = backBuffer.getGraphics();
    }

    /**
     * Text goes into the back buffer first, the frame is drawn only on redraw, and drawScrollBar
     * then copies the buffer and clears the flags.
     */
    public static final void drawInstructions() {
        updateScroll();
        drawLines();
        if (redraw) {
            clearScreen(0x8a1700);
            drawHeader(5);
            drawStatusBar(0, 22);
        }
        drawScrollBar();
    }

    public static final void initMenu() {
        if (titleImage == null) {
            loadTitle(false);
            loadFont(true);
        }
        if (!paused && !hasSave) {
            menuCount = 4;
            menuBase = 3;
        } else {
            menuCount = 5;
            menuBase = 2;
        }
        menuCursorSaved = menuCursor;
    }

    /**
     * A full draw lists the entries 13 pixels apart from y 43. A cursor move erases the old
     * selector in black, draws the new one, and then lets keyPressed accept the next key.
     */
    public static final void drawMenu() {
        if (redraw) {
            clearScreen(0);
            gfx.setColor(0xffffff);
            gfx.drawRoundRect(4, 38, 119, 83, 8, 8);
            gfx.setColor(0xeb5145);
            gfx.fillRect(8, 3, 112, 2);
            gfx.drawImage(titleImage, 8, 7, 0);
            int y = 43;
            for (int i = 0; i <= menuCount; i++) {
                drawLineAt(menuBase + i, 64, y, 1, 0);
                y += 13;
            }
            drawSelector(true);
            redraw = false;
        } else if (dirty) {
            drawSelector(false);
            drawSelector(true);
            menuCursorSaved = menuCursor;
            dirty = false;
        }
    }

    /**
     * Outlines a menu entry with a rounded box sized from its text. A 40-pixel label gives halfW
     * (39 >> 1) + 1 + 5 = 25, a box from x 39 that is 49 wide, at y 41 + 13 * index.
     */
    public static final void drawSelector(boolean active) {
        resetClip();
        int index = active ? menuCursor : menuCursorSaved;
        int color = active ? 0xffffff : 0;
        gfx.setColor(color);
        int halfW = (lineWidth(menuBase + index) - 1 >> 1) + 1 + 5;
        int top = 41 + index * 13;
        gfx.drawRoundRect(64 - halfW, top, (halfW << 1) - 1, 12, 10, 10);
    }

    /**
     * Full draw or, after a move, redraws only the old and new entries and records the one now
     * drawn.
     */
    public static final void drawOptions() {
        if (redraw) {
            clearScreen(0x8a1700);
            drawHeader(4);
            drawStatusBar(24, 22);
            drawMenuItem(0, menuSel == 0);
            drawMenuItem(1, menuSel == 1);
            redraw = false;
        } else if (dirty) {
            drawMenuItem(lastMenu, false);
            drawMenuItem(menuSel, true);
            dirty = false;
            lastMenu = menuSel;
        }
    }

    public static final void drawMenuItem(int idx, boolean active) {
        int bg = active ? 0 : 0x8a1700;
        int top;
        int leftLine;
        int rightLine;
        if (idx == 0) {
            top = 46;
            leftLine = 14;
            rightLine = 15;
            if (!sfxOn) {
                rightLine++;
            }
        } else if (idx == 1) {
            top = 73;
            leftLine = 17;
            rightLine = 15;
            if (!vibeOn) {
                rightLine++;
            }
        } else {
            top = 42 + 18 * (idx - 2);
            leftLine = 19 + idx - 2;
            rightLine = 0;
        }
        resetClip();
        gfx.setColor(0x8a1700);
        // The background is filled first so the old text is covered before redrawing.
        gfx.fillRoundRect(5, top - 2, 119, 14, 6, 6);
        if (rightLine == 0) {
            drawLineAt(leftLine, 63, top, 1, 0);
        } else {
            drawLineAt(leftLine, 8, top, 0, 0);
            drawLineAt(rightLine, 119, top, 2, 0);
        }
        resetClip();
        gfx.setColor(bg);
        // Two outlines one pixel apart make a 2-pixel frame: black when selected, background
        // colour otherwise.
        gfx.drawRoundRect(5, top - 2, 118, 14, 6, 6);
        gfx.drawRoundRect(5, top - 3, 118, 14, 6, 6);
    }

    /**
     * Same drawing pattern as drawOptions, for rows 2 to 4.
     */
    public static final void drawLevelSelect() {
        if (redraw) {
            clearScreen(0x8a1700);
            drawHeader(18);
            drawStatusBar(23, 22);
            drawMenuItem(2, menuSel == 2);
            drawMenuItem(3, menuSel == 3);
            drawMenuItem(4, menuSel == 4);
            redraw = false;
        } else if (dirty) {
            drawMenuItem(lastMenu, false);
            drawMenuItem(menuSel, true);
            dirty = false;
            lastMenu = menuSel;
        }
    }

    /**
     * Moves one row per 100 ms while vertDir is set, stops at 0 and scrollRange, and waits until
     * the last step has been drawn.
     */
    public static final void updateScroll() {
        if (scrollRange > 0 && vertDir != 0 && !dirty && !redraw) {
            if (vertDir < 0) {
                if (scrollPos <= 0) {
                    return;
                }
            } else {
                if (scrollPos >= scrollRange) {
                    return;
                }
            }
            if (System.currentTimeMillis() - timer >= 100L) {
                dirty = true;
                scrollPos += vertDir;
                timer = System.currentTimeMillis();
            }
        }
    }

    /**
     * The back buffer is a ring of 11 rows: text row n lives at buffer row n % 11, and
     * drawScrollBar rotates the ring when copying it.
     */
    public static final void drawLines() {
        useBackBuffer();
        int drawTo = 0;
        int drawFrom = 0;
        int drawY = 0;
        if (redraw) {
            gfx.setClip(0, 0, 112, 99);
            gfx.setColor(0x8a1700);
            gfx.fillRect(0, 0, 112, 99);
            // A full draw renders rows from scrollPos onward, at most 11.
            drawTo = Math.min(lineOffsets.length - 1, scrollPos + 11);
            for (int line = scrollPos; line < drawTo; line++) {
                drawTextAt(wrappedText, lineOffsets[line], lineOffsets[line + 1], 56, drawY, 1, 0);
                drawY += 9;
            }
            if (screen == 13) {
                // When the text ends inside the first page, legend rows fill the space below, two
                // rows per entry and up to three entries.
                int end = Math.min(3, 11 - drawTo);
                for (int k = 0; k < end << 1; k++) {
                    drawLegendEntry(drawTo + k - 1, k);
                }
            }
        } else if (dirty) {
            // One step down brings in row scrollPos + 10, drawn at buffer row (scrollPos - 1) %
            // 11, which is the same ring row; one step up brings in row scrollPos at scrollPos %
            // 11.
            if (vertDir == 1) {
                drawFrom = scrollPos - 1;
                drawTo = 11 + drawFrom;
            } else {
                drawTo = drawFrom = scrollPos;
            }
            // Rows past the text belong to the legend on screen 13.
            if (drawTo < lastLine) {
                int y = drawFrom % 11 * 9;
                gfx.setColor(0x8a1700);
                gfx.setClip(0, y, 112, 9);
                gfx.fillRect(0, y, 112, 9);
                drawTextAt(wrappedText, lineOffsets[drawTo], lineOffsets[drawTo + 1], 56, y, 1, 0);
            } else if (screen == 13) {
                drawLegendEntry(drawFrom, scrollPos);
            }
            // vertDir stays set only while keyHeld, so a tap scrolls one row.
            if (!keyHeld) {
                vertDir = 0;
            }
        }
        useScreenBuffer();
    }

    public static final void drawLegendEntry(int line, int slot) {
        int n = (slot - scrollMax) / 2;
        int contentY = 9 + line % 11 * 9 - (slot - scrollMax) % 2 * 9;
        short target = (short)(slot + (n << 1));
        if (target >= slot + 11 || target + 2 <= slot) {
            return;
        }
        int top = line % 11 * 9;
        gfx.setColor(0x8a1700);
        gfx.setClip(0, top, 112, 9);
        gfx.fillRect(0, top, 112, 9);
        // clipBox limits both draws below to this one row.
        clipBox[1] = (short)top;
        clipBox[2] = 112;
        clipBox[3] = (short)(top + 9);
        drawSpriteClipped(51 + n, 12, contentY - 7, 1);
        drawLineAt(29 + n, 24, contentY - 1, 4, 99);
    }

    /**
     * Copies the text ring to the screen and draws the scroll bar beside it.
     */
    public static final void drawScrollBar() {
        int topCell;
        int bottomCell;
        if (redraw) {
            gfx.setClip(4, 15, 112, 99);
            gfx.drawImage(backBuffer, 4, 15, 0);
            gfx.setColor(0x0b0200);
            resetClip();
            gfx.drawRect(3, 14, 113, 100);
            gfx.setColor(0x8a1700);
            gfx.fillRect(117, 15, 7, 99);
            gfx.setColor(0x0b0200);
            gfx.drawLine(117, 21, 123, 21);
            gfx.drawLine(117, 107, 123, 107);
            gfx.drawRect(116, 14, 8, 100);
        } else if (dirty) {
            // Copies the ring in two parts. For scrollPos 3 the shift is 27: buffer rows from y 27
            // fill the top 72 pixels, and buffer rows 0 to 26 fill the bottom 27.
            int shift = scrollPos % 11 * 9;
            int trackH = 99 - shift;
            gfx.setClip(4, 15, 112, trackH);
            gfx.drawImage(backBuffer, 4, 15 - shift, 0);
            gfx.setClip(4, 15 + trackH, 112, shift);
            gfx.drawImage(backBuffer, 4, 15 + trackH, 0);
        }

        if (redraw || dirty) {
            if (scrollRange > 0) {
                resetClip();
                gfx.setColor(0x8a1700);
                gfx.fillRect(117, 22, 7, 85);
                // The 33-pixel thumb runs from y 22 to 74 at the end; position 2 of 4 puts it at y
                // 48.
                int thumb = 22 + 52 * scrollPos / scrollRange;
                gfx.setColor(0x400a00);
                gfx.fillRect(117, thumb, 7, 33);
                if (vertDir >= 0 && scrollPos > 0) {
                    if (vertDir <= 0 && scrollPos < scrollRange) {
                        topCell = 7;
                        bottomCell = 0;
                    } else {
                        bottomCell = 14;
                        topCell = 7;
                    }
                } else {
                    topCell = 21;
                    bottomCell = 0;
                }
            } else {
                topCell = 21;
                bottomCell = 14;
            }

            // topCell and bottomCell shift hudImage left by 0, 7, 14 or 21 pixels. This picks which
            // 7-pixel-wide cell shows at the top and bottom ends of the bar.
            gfx.setClip(117, 15, 7, 6);
            gfx.drawImage(hudImage, 117 - topCell, 15, 0);
            gfx.setClip(117, 15 + 93, 7, 6);
            gfx.drawImage(hudImage, 117 - bottomCell, 15 + 93, 0);
            redraw = false;
            dirty = false;
        }
    }

    public static final void initEnding() {
        wrapLines(1);
        timer = 0L;
        playSound(1, false);
    }

    /**
     * Restarts the music every 14 seconds and scrolls the text up one pixel per 100 ms frame until
     * scrollPos reaches scrollMax.
     */
    public static final void drawEnding() {
        frameStart = System.currentTimeMillis();
        if (System.currentTimeMillis() - timer >= 14000L) {
            playSound(1, false);
            timer = System.currentTimeMillis();
        }
        resetClip();
        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 128);
        drawLineAt(22, 127, 127, 10, 0);
        for (int i = 0; i < lineOffsets.length - 1; i++) {
            // Rows start just below the band and move up; they are drawn only while some part lies
            // between y 23 and 113, which clip slot 4 keeps them inside.
            int y = 9 * i + 113 - scrollPos;
            if (y + 9 >= 23) {
                if (y >= 113) {
                    break;
                }
                int x;
                int align;
                // Rows before lastLine - 11 are left-aligned at x 2; the last 11, which hold the
                // appended line, are centred.
                if (i < lastLine - 11) {
                    x = 2;
                    align = 0;
                } else {
                    x = 64;
                    align = 1;
                }
                drawTextAt(wrappedText, lineOffsets[i], lineOffsets[i + 1], x, y, align, 4);
            }
        }
        if (scrollPos < scrollMax) {
            scrollPos += Math.min(1, scrollMax - scrollPos);
        }
        sleepFrame(100);
    }

    /**
     * Part set "c1" serves scrolling play and "c2" the lane mode and the legend; all ten tables
     * are replaced together.
     */
    public static final void loadSpriteParts(boolean scrolling) {
        DataInputStream in = null;
        try {
            in = scrolling ? openResource("c1") : openResource("c2");
            int count = in.readShort();
            spriteImg = readBytes(in, count);
            spriteX = readBytes(in, count);
            spriteY = readBytes(in, count);
            spriteW = readBytes(in, count);
            spriteH = readBytes(in, count);
            spriteFlags = readShorts(in, count);
            spriteStart = readShorts(in, in.readShort());
            count = in.readShort();
            spriteIdx = readShorts(in, count);
            spriteDx = readBytes(in, count);
            spriteDy = readBytes(in, count);
            in.close();
            in = null;
        } catch (Exception ex) {
        }
    }

    /**
     * x is the horizontal centre: a part 9 wide starts at x - 6, and the sprite's image is offset
     * so only that part shows.
     */
    public static final void drawSpriteClipped(int idx, int x, int y, int clipSlot) {
        gfx.clipRect(x - (spriteW[idx] + 1 >> 1) - 1, y, spriteW[idx], spriteH[idx]);
        gfx.drawImage(images[spriteImg[idx]], x - spriteX[idx] - (spriteW[idx] + 1 >> 1) - 1, y - spriteY[idx], 0);
    }

    /**
     * Places the part's top-left at x, y, with its transform; needs directGfx, so the screen must
     * be selected.
     */
    public static final void drawSpriteDirect(int idx, int x, int y, int clipSlot) {
        gfx.setClip(x, y, spriteW[idx], spriteH[idx]);
        directGfx.drawImage(images[spriteImg[idx]], x - spriteX[idx], y - spriteY[idx], Graphics.TOP | Graphics.LEFT, spriteFlags[idx]);
    }

    /**
     * Each part is clipped to the table slot and to its own rectangle, and skipped when nothing
     * remains.
     */
    public static final void drawSprites(int startIdx, int x, int y, int clipSlot) {
        int idx = spriteStart[startIdx];
        short part;
        while ((part = spriteIdx[idx]) >= 0) {
            setClipFromTable(clipSlot);
            int dx = x + spriteDx[idx];
            int dy = y + spriteDy[idx];
            gfx.clipRect(dx, dy, spriteW[part], spriteH[part]);
            if (gfx.getClipHeight() > 0 && gfx.getClipWidth() > 0) {
                directGfx.drawImage(images[spriteImg[part]], dx - spriteX[part], dy - spriteY[part], Graphics.TOP | Graphics.LEFT, spriteFlags[part]);
            }
            idx++;
        }
    }

    /**
     * This mirrors drawSprites. Part offsets grow toward smaller x, and each part's
     * DirectGraphics.FLIP_HORIZONTAL is toggled. In the flipped sheet a part's left edge moves to
     * width - sheetX - w. Drawing the sheet at dx - width + sheetX therefore puts the part's right
     * edge at dx.
     */
    public static final void drawSpritesFlipped(int startIdx, int x, int y, int clipSlot) {
        int idx = spriteStart[startIdx];
        short part;
        while ((part = spriteIdx[idx]) >= 0) {
            byte w = spriteW[part];
            int dy = y + spriteDy[idx];
            int dx = x - spriteDx[idx];
            Image img = images[spriteImg[part]];
            setClipFromTable(clipSlot);
            gfx.clipRect(dx - w, dy, w, spriteH[part]);
            if (gfx.getClipHeight() > 0 && gfx.getClipWidth() > 0) {
                directGfx.drawImage(img, dx - img.getWidth() + spriteX[part], dy - spriteY[part], Graphics.TOP | Graphics.LEFT, spriteFlags[part] ^ DirectGraphics.FLIP_HORIZONTAL);
            }
            idx++;
        }
    }

    /**
     * Skips a leading int, then reads count + 1 offsets; the extra one ends the last item, so item
     * i spans offsets[i] to offsets[i + 1].
     */
    public static final int[] readIntArray(DataInputStream in) throws IOException {
        in.readInt();
        int count = in.readUnsignedShort();
        int[] buf = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            buf[i] = in.readInt();
        }
        return buf;
    }

    /**
     * Reads exactly end - start bytes from where the stream stands and decodes them as one image.
     */
    public static final Image readImage(DataInputStream in, int start, int end) {
        byte[] buf = null;
        try {
            buf = new byte[end - start];
            in.read(buf);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return Image.createImage(buf, 0, buf.length);
    }

    /**
     * Drawing then goes to the back buffer; directGfx is null, so only plain Graphics calls work.
     */
    public static final void useBackBuffer() {
        gfx = backGraphics;
        directGfx = null;
    }

    public static final void useScreenBuffer() {
        gfx = screenGraphics;
        directGfx = directScreen;
    }

    /**
     * Writes up to two digits right-aligned: 7 gives digitBuf[1] = 7 and digitPos 1, 42 gives 4
     * and 2 with digitPos 0, and 123 keeps only 2 and 3.
     */
    public static final void formatNumber(int value) {
        digitCount = 2;
        for (int i = 1; i >= 0; i--) {
            digitBuf[i] = (byte)(value % 10);
            digitPos = i;
            value /= 10;
            if (value <= 0) {
                break;
            }
        }
    }

    /**
     * Returns a number from min to max inclusive; masking clears the sign bit before the modulo.
     * 12 to 48 gives 37 possible values.
     */
    public static int randomRange(int min, int max) {
        if (min >= max) {
            return min;
        }
        return min + (rng.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
    }

    /**
     * Deletes and recreates "SS" so its single record 1 always holds the current two flags;
     * failures are ignored.
     */
    public static final void saveOptions() {
        deleteStore("SS");
        try {
            recordStore = RecordStore.openRecordStore("SS", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(sfxOn);
            dos.writeBoolean(vibeOn);
            byte[] buf = baos.toByteArray();
            recordStore.addRecord(buf, 0, buf.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Missing or unreadable data leaves the defaults, both on.
     */
    public static final void loadOptions() {
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
        }
        try {
            recordStore = RecordStore.openRecordStore("SS", false);
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            sfxOn = dis.readBoolean();
            vibeOn = dis.readBoolean();
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Rewrites "SG" with level, difficulty, ammo and lives, one byte each, in the order
     * loadProgress reads them.
     */
    public static final void saveProgress() {
        deleteStore("SG");
        try {
            recordStore = RecordStore.openRecordStore("SG", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(saveLevel);
            dos.writeByte(difficulty);
            dos.writeByte(ammo);
            dos.writeByte(lives);
            byte[] buf = baos.toByteArray();
            recordStore.addRecord(buf, 0, buf.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Restores the four values written by saveProgress; errors leave them unchanged.
     */
    public static final void loadProgress() {
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
        }
        try {
            recordStore = RecordStore.openRecordStore("SG", false);
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            saveLevel = dis.readByte();
            difficulty = dis.readByte();
            ammo = dis.readByte();
            lives = dis.readByte();
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
        }
    }

    /**
     * True only when the store opens without being created and record 1 can be read.
     */
    public static final boolean hasRecord(String storeName) {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            recordStore.getRecord(1);
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Closes any open handle first, then deletes the store, ignoring errors when it does not
     * exist.
     */
    public static void deleteStore(String storeName) {
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
        }
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ex) {
        }
        recordStore = null;
    }

    /**
     * Forces a full redraw when the canvas becomes visible again.
     */
    protected void showNotify() {
        super.showNotify();
        redraw = true;
    }

    protected void hideNotify() {
        super.hideNotify();
        // When play is interrupted, the game pauses and drops held input, so no input stays held
        // after returning. In the simple mode action and horizDir are the gun's cycle and lane.
        if (screen == 20 && nextState == 0) {
            paused = true;
            if (advancedMode) {
                action = 0;
                horizDir = 0;
            }
            vertDir = 0;
        }
    }

    public static final void drawBanner() {
        resetClip();
        int halfW = (lineWidth(26) >> 1) + 8;
        gfx.setColor(0x66180a);
        gfx.fillRoundRect(64 - halfW, 52, (halfW << 1) + 1, 24, 6, 6);
        gfx.setColor(0x0b0200);
        gfx.drawRoundRect(64 - halfW, 52, halfW << 1, 24, 6, 6);
        drawLineAt(26, 64, 64, 5, 0);
    }

    /**
     * The splash uses image 0 of "n"; otherwise image 1 becomes the title, and image 2 becomes
     * hudImage the first time.
     */
    public static final void loadTitle(boolean splash) {
        DataInputStream in = null;
        try {
            in = openResource("n");
            int[] offsets = readIntArray(in);
            if (splash) {
                titleImage = readImage(in, offsets[0], offsets[1]);
            } else {
                in.skip(offsets[1] - offsets[0]);
                titleImage = readImage(in, offsets[1], offsets[2]);
                if (hudImage == null) {
                    hudImage = readImage(in, offsets[2], offsets[3]);
                }
            }
            in.close();
            in = null;
        } catch (Exception ex) {
        }
    }

    public static final void drawAbout() {
        if (redraw) {
            clearScreen(0x8a1700);
            drawHeader(6);
            drawStatusBar(0, 22);
            int y = 46;
            for (int i = 0; i < 3; i++) {
                drawLineAt(36 - i, 64, y, 9, 0);
                y -= 9;
            }
            y = 51;
            for (int i = 0; i < 3; i++) {
                drawLineAt(8 + i, 64, y, 1, 0);
                y += 9;
            }
            y = 82;
            for (int i = 0; i < 3; i++) {
                drawLineAt(11 + i, 64, y, 1, 0);
                y += 9;
            }
            redraw = false;
        }
    }

    /**
     * Each clip is a length byte followed by its data; each clip loaded also advances the progress
     * bar.
     */
    public static final void loadSounds() {
        DataInputStream in = openResource("s");
        try {
            for (int i = 0; i < 9; i++) {
                byte[] buf = new byte[in.readByte()];
                in.read(buf);
                sounds[i] = new Sound(buf, 1);
                sounds[i].setGain(255);
                instance.tick();
            }
            in.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Stops the clip playing before starting another. A negative index skips sound, so callers can
     * ask for vibration only; vibration lasts 400 ms and needs vibeOn.
     */
    public static final void playSound(int index, boolean vibrate) {
        if (sfxOn && index >= 0) {
            try {
                sounds[currentSound].stop();
                sounds[index].play(1);
                currentSound = index;
            } catch (Exception ex) {
            }
        }
        if (vibeOn && vibrate) {
            try {
                DeviceControl.startVibra(50, 400L);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stops the last clip started, if sound is on.
     */
    public static final void stopSound() {
        if (sfxOn) {
            try {
                sounds[currentSound].stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** One frame of the scrolling (advanced) game mode. */
    public static final void updateGame() {
        // While a state change is pending, this frame only runs it.
        if (nextState != 0) {
            handleStateChange();
            return;
        }
        frameStart = System.currentTimeMillis();
        // Updates are skipped while paused, but the scene is still drawn so the pause box appears.
        if (!paused) {
            updatePlayer();
            scrollCamera();
            updateActors();
            updateBullets(true);
        }
        // The tiles are drawn first and everything else on top, with the HUD last.
        drawTiles();
        drawObjects();
        drawActors();
        drawPlayer();
        drawBullets();
        drawHud();
        sleepFrame(100);
    }

    /**
     * Sleeps off the rest of targetMs measured from frameStart; a frame that already took longer
     * gets no sleep.
     */
    public static final void sleepFrame(int targetMs) {
        long remaining = targetMs - (System.currentTimeMillis() - frameStart);
        if (remaining > 0L) {
            try {
                Thread.sleep(remaining);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Applies input to the player for one frame, runs the state's timers, moves grenades and
     * handles objects, walls and ground.
     */
    public static final void updatePlayer() {
        // After the player is down, deathTimer counts down and then ends the game with state 12.
        if (player[25] <= 0) {
            if (--deathTimer <= 0) {
                deathTimer = 1;
                nextState = 12;
            }
        } else {
            if (player[8] > 0) {
                player[8]--;
            }
            if (player[15] > 0) {
                player[15]--;
            }
            // State 8 takes no input until its timer runs out.
            if (player[3] != 8) {
                if (action > 0) {
                    // skipFrame makes a turn or standing up swallow the next frame of the same
                    // input.
                    if (skipFrame) {
                        skipFrame = false;
                    } else if (action == 21 && player[19] == 1) {
                        vertDir = -2;
                        skipFrame = true;
                    } else if (player[3] == 0) {
                        // Outside easy levels, action 50 throws once the timer is clear and lives
                        // are left.
                        if (action == 50 && !easy) {
                            if (player[15] <= 0 && lives > 0) {
                                setPlayerState((short)3);
                            }
                        } else if (easy) {
                            if (action == 2 || action == 6) {
                                if (player[3] != 7) {
                                    setPlayerState((short)7);
                                }
                            } else if (action == 20 && player[8] <= 0) {
                                setPlayerState((short)2);
                            }
                        } else if (player[8] <= 0) {
                            if (ammo > 0) {
                                setPlayerState((short)1);
                            } else {
                                action = 0;
                            }
                        }
                    }
                }
                // Down enters pose 1 outside easy mode when idle or firing and not on a platform;
                // up leaves it.
                if (vertDir != 0) {
                    if (vertDir > 0) {
                        if (!easy && player[3] <= 1 && !onPlatform) {
                            setCrouch(true);
                        }
                    } else if (player[19] == 1) {
                        setCrouch(false);
                    }
                }
                // Walking stops when a live actor on the same row stands within 20 pixels ahead;
                // the player may still walk the other way.
                if (horizDir != 0 && player[3] < 10) {
                    int collision = 0;
                    for (int i = 0; i < actors.size(); i++) {
                        cur = (short[])actors.elementAt(i);
                        if (cur[16] != 0 && playerY == cur[2]) {
                            if (facingRight) {
                                if (cur[1] > playerX && cur[1] - playerX - 20 <= 0) {
                                    collision = 1;
                                    break;
                                }
                            } else if (cur[1] < playerX && playerX - cur[1] - 20 <= 0) {
                                collision = 2;
                                break;
                            }
                        }
                    }
                    if (collision == 0
                            || (collision == 1 && horizDir < 0)
                            || (collision == 2 && horizDir > 0)) {
                        // Pressing against the current facing only turns the player and skips a
                        // frame. Walking moves 4 pixels per frame, only on the ground, and is
                        // clamped inside the view.
                        if (horizDir < 0) {
                            if (facingRight) {
                                facingRight = false;
                                skipFrame = true;
                                if (action > 0) {
                                    setPlayerAim();
                                }
                            } else if (player[19] == 1) {
                                if (skipFrame) {
                                    skipFrame = false;
                                } else {
                                    setCrouch(false);
                                }
                            } else if (onGround) {
                                // Keeps the player inside the view: while a wave holds the camera
                                // (ready false), outside easy levels the right margin grows to 26
                                // pixels; otherwise, outside easy levels, the left margin is 25.
                                // The other margins are 6 and 7. With cameraX 100 and a margin of
                                // 6 the player stops at x 106.
                                int minX = ready && !easy ? 25 : 6;
                                playerX -= 4;
                                if (playerX < cameraX + minX) {
                                    playerX = cameraX + minX;
                                    releaseAction(LEFT);
                                }
                            }
                        } else if (!facingRight) {
                            facingRight = true;
                            skipFrame = true;
                            if (action > 0) {
                                setPlayerAim();
                            }
                        } else if (player[19] == 1) {
                            if (skipFrame) {
                                skipFrame = false;
                            } else {
                                setCrouch(false);
                            }
                        } else if (onGround) {
                            int maxX = !ready && !easy ? 26 : 7;
                            playerX += 4;
                            if (playerX > cameraX + 128 - maxX) {
                                playerX = cameraX + 128 - maxX;
                                releaseAction(RIGHT);
                            }
                        }
                        // Each step advances the walk cycle and sets the legs and, when idle, the
                        // body from the stats plus the frame.
                        if (onGround && player[19] != 1) {
                            cur = player;
                            advanceStep();
                            if (player[3] == 0) {
                                if (easy) {
                                    player[7] = (short)(playerStats[3] + player[5]);
                                } else {
                                    player[7] = (short)(playerStats[2] + player[5]);
                                }
                            }
                            player[6] = (short)(playerStats[0] + player[5]);
                        }
                    }
                    // Copied to the record so actors can compare facings.
                    player[21] = facingRight ? (short)1 : (short)0;
                }
            }
        }
        cur = player;
        switch (player[3]) {
            // Shooting: the body frame comes from the aim as d % 5 + d / 5 - 1, so 3 and 7 give 2,
            // 1 and 5 give 0, and 9 gives 4. The phase count of 1 with 4 ticks per phase fires at
            // tick 1 and ends the cycle at tick 4, one shot every four frames while the key is
            // held.
            case 1:
                if (player[8] > 0) {
                    if (action <= 0) {
                        setPlayerState((short)0);
                    }
                } else {
                    player[7] = (short)(playerStats[7] + (cur[13] % 5 + cur[13] / 5 - 1));
                    if (countDown()) {
                        if (action <= 0 || ammo <= 0) {
                            setPlayerState((short)0);
                        }
                        player[9] = 0;
                    } else if (player[9] == 1 && ammo > 0) {
                        fireShot();
                    }
                }
                break;
            case 2:
                if (!countDown()) {
                    player[7] = playerStats[5];
                } else {
                    setPlayerState((short)0);
                }
                break;
            case 3:
                // Throwing: 2 phases of 2 ticks; the grenade leaves when tick 2 is reached, and
                // the state returns to idle at tick 4.
                if (!countDown()) {
                    player[7] = (short)(playerStats[8] + player[10]);
                    if (player[9] == 2) {
                        throwGrenade(facingRight);
                        lives--;
                    }
                } else {
                    setPlayerState((short)0);
                }
                break;
            case 7:
                if (action != 2 && action != 6) {
                    setPlayerState((short)0);
                }
                break;
            case 8:
                if (player[15] <= 0) {
                    setPlayerState((short)0);
                }
                break;
            // Dying plays the death frames, then moves to state 11, in which no branch here
            // changes anything.
            case 10:
                if (stepFrame()) {
                    setPlayerState((short)11);
                } else {
                    player[7] = (short)(playerStats[9] + player[5]);
                }
                break;
        }
        moveGrenades();
        // onPlatform is recomputed by updateObjects every frame.
        onPlatform = false;
        updateObjects();
        checkGround();
        // Commits the frame's movement; deltaX feeds the camera, and moving right wears down the
        // arrow's timeLeft.
        if (playerX != player[1]) {
            deltaX = playerX - player[1];
            if (timeLeft > 0) {
                timeLeft -= (playerX - player[1]);
            }
            player[1] = (short)playerX;
        }
        if (playerY != player[2]) {
            deltaY = playerY - player[2];
            player[2] = (short)playerY;
        }
    }

    /**
     * Changes the pose and the legs sprite; the body moves 8 pixels down while crouched in
     * drawPlayer.
     */
    public static final void setCrouch(boolean crouched) {
        if (crouched) {
            player[19] = 1;
            player[6] = playerStats[1];
        } else {
            player[19] = 0;
            player[6] = (short)(playerStats[0] + player[5]);
        }
    }

    /**
     * Draws the legs sprite, then the body, mirroring both when facing left.
     */
    public static final void drawPlayer() {
        int x = playerX - cameraX;
        int y = playerY - cameraY;
        if (player[6] > 0) {
            if (facingRight) {
                drawSprites(player[6], x, y, 0);
            } else {
                drawSpritesFlipped(player[6], x, y, 0);
            }
        }
        if (player[7] >= 0) {
            int bodyY = player[19] == 1 ? y + 8 : y;
            if (facingRight) {
                drawSprites(player[7], x, bodyY, 0);
            } else {
                drawSpritesFlipped(player[7], x, bodyY, 0);
            }
        }
    }

    /** Stops horizontal movement at walls and at the edges of platforms. */
    public static final void checkGround() {
        // Runs only while moving left or right (horizDir), and only when the probe column 6 pixels
        // ahead changes. lastTile holds the last column probed.
        if (horizDir == 0) {
            return;
        }
        // Probe column 6 pixels ahead, in tiles: at x 150 facing right it is (156 >> 4) = 9.
        int tx = (playerX + (facingRight ? 6 : -6)) >> 4;
        if (tx != lastTile) {
            int tileIndex = tx + (playerY >> 4) * mapW;
            // A class above 1 at foot level with class 3 above it is a wall: the player is put 6
            // pixels off its edge, for example x 154 when facing right into column 10.
            if (tileFlags[mapTiles[tileIndex] + flagBase] > 1) {
                if (tileFlags[mapTiles[tileIndex - mapW] + flagBase] == 3) {
                    if (facingRight) {
                        playerX = (tx << 4) - 6;
                    } else {
                        playerX = (tx + 1 << 4) + 6;
                    }
                    releaseAction(RIGHT);
                    return;
                }
            } else {
                // Class 1 or lower counts as no floor; the step is kept only while a platform in
                // the current bucket spans the column and its surface is one pixel below the
                // player's feet.
                boolean standing = false;
                for (int s = segStart[segIndex]; s < segStart[segIndex + 1]; s++) {
                    short entity = objects[segList[s] + 0];
                    if (entity >= 100) {
                        int platX = objects[segList[s] + 1] >> 4;
                        if (tx >= platX && tx <= (platX + 2)) {
                            int maxTx;
                            if (tileFlags[mapTiles[tileIndex] + flagBase] == 1) {
                                maxTx = 2;
                            } else {
                                maxTx = 1;
                                if (!facingRight) {
                                    platX++;
                                }
                            }
                            if (tx >= platX && tx <= (platX + maxTx) && (platforms[((entity ^ 0x7f) * 4) + 3] - frameInfo[3]) - playerY == 1) {
                                standing = true;
                            } else {
                                standing = false;
                                break;
                            }
                        }
                    }
                }
                if (!standing) {
                    playerX = player[1];
                    releaseAction(RIGHT);
                    return;
                }
            }
            // Recorded only for accepted steps, so a blocked column is probed again next frame.
            lastTile = tx;
        }
    }

    public static final void handleAction(int action) {
        // Canvas game actions UP and DOWN set vertDir; LEFT and RIGHT set horizDir.
        switch (action) {
            case UP:
                vertDir = -1;
                break;
            case LEFT:
                horizDir = -1;
                break;
            case RIGHT:
                horizDir = 1;
                break;
            case DOWN:
                vertDir = 1;
                break;
            default:
                // On a platform, keys 2 and 8 move the platform instead of attacking.
                if (onPlatform && action == 989) {
                    vertDir = -1;
                } else if (onPlatform && action == 988) {
                    vertDir = 1;
                } else if (GameCanvas.action > 0) {
                    // an action is already in progress
                } else if (action == 991) {
                    GameCanvas.action = 2;
                } else if (action == 992) {
                    GameCanvas.action = 6;
                } else if (action == 993) {
                    GameCanvas.action = 4;
                } else if (action == 994) {
                    GameCanvas.action = 8;
                } else if (action == 989) {
                    GameCanvas.action = 21;
                } else if (action == 988) {
                    vertDir = 1;
                } else if (action == FIRE) {
                    GameCanvas.action = 20;
                } else if (action == 995) {
                    GameCanvas.action = 50;
                }
        }
    }

    /**
     * Clears the input that handleAction set for this key.
     */
    public static final void releaseAction(int key) {
        switch (key) {
            case UP:
            case DOWN:
            case 988:
                vertDir = 0;
                break;
            case LEFT:
            case RIGHT:
                horizDir = 0;
                // Primes the step counter so the next walk step changes frame straight away.
                player[4] = 2;
                break;
            case FIRE:
            case 991:
            case 992:
            case 993:
            case 994:
            case 995:
                action = 0;
                break;
            case 989:
                vertDir = 0;
                action = 0;
                break;
        }
    }

    /**
     * Sets up the player, camera, bullet and grenade slots and platforms for a scrolling level,
     * then fills the tile buffer.
     */
    public static final void startGame() {
        timeLeft = 0;
        skipFrame = false;
        onPlatform = false;
        onGround = true;
        facingRight = true;
        // 666 marks the player record so fireShot and throwGrenade can tell it from actors.
        player[0] = 666;
        player[25] = 100;
        player[12] = playerStats[10];
        player[16] = 1;
        setPlayerState((short)0);
        player[6] = playerStats[0];
        playerX = player[1];
        playerY = player[2];
        // Starts the camera with the player at screen x 42 and y 48.
        cameraX = playerX - 42;
        cameraY = playerY - 48;
        minCameraX = 0;
        bullets = new short[36];
        // Marks every bullet slot as never used.
        for (int i = 0; i < bullets.length; i += 9) {
            bullets[i + 0] = -1;
        }
        effects = new short[22];
        actors = new Vector();
        // Each platform starts at the stop its state names.
        for (int i = 0; i < platforms.length; i += 4) {
            if (platforms[i + 0] == 0) {
                platforms[i + 3] = objects[platforms[i + 1] * 3 + 2];
            } else if (platforms[i + 0] == 1) {
                platforms[i + 3] = objects[platforms[i + 2] * 3 + 2];
            }
        }
        ready = true;
        // Limits from the map size in 16-pixel tiles; 9 tiles fill the ring buffer.
        playerMinX = (short)((mapW << 4) - 6);
        maxCameraX = (short)((mapW << 4) - 128);
        maxCameraY = (short)((mapH << 4) - 128);
        maxTileRow = (short)(mapH - 9);
        maxTileCol = (short)(mapW - 9);
        scrollCamera();
        initBackBuffer();
    }

    public static final void freeLevel() {
        mapTiles = null;
        tileFlags = null;
        objData = null;
        objIndex = null;
        actors = null;
        platforms = null;
        player = null;
        cur = null;
        unused = null;
        frameInfo = null;
        playerStats = null;
        actorData = null;
    }

    /**
     * Sets flags for levels 0 to 2 only; later levels keep easy, bossFlag, ammo and lives as they
     * were. Held input is always cleared.
     */
    public static final void applyLevelRules() {
        if (saveLevel == 0) {
            bossFlag = false;
            easy = true;
        } else if (saveLevel == 1) {
            easy = true;
            bossFlag = true;
        } else if (saveLevel == 2) {
            easy = false;
            bossFlag = false;
            ammo = 12;
            lives = 0;
        }
        deathTimer = 0;
        horizDir = 0;
        vertDir = 0;
        action = 0;
    }

    /**
     * Releases level and sprite data so the next level or the menu can load; images 5 and 6 stay.
     */
    public static final void unloadGame() {
        backBuffer = null;
        backGraphics = null;
        for (int i = 0; i < 9; i++) {
            if (i != 5 && i != 6) {
                images[i] = null;
            }
        }
        spriteImg = null;spriteX = null;spriteY = null;spriteW = null;spriteH = null;spriteFlags = null;spriteStart = null;spriteDx = null;spriteDy = null;spriteIdx = null;
        hits = null;
        bullets = null;
        effects = null;
        segStart = null;
        segList = null;
        objects = null;
        tableData = null;
        spriteFrames = null;
        hitBoxes = null;
        if (advancedMode) {
            freeLevel();
        }
    }

    /**
     * 144 pixels is 9 tiles, one more than the 128-pixel screen, so a partly visible tile row and
     * column fit.
     */
    public static final void initBackBuffer() {
        backBuffer = Image.createImage(144, 144);
        backGraphics = backBuffer.getGraphics();
        redrawTiles();
    }

    /**
     * Redraws all 9 by 9 tiles from the camera's tile with the ring origin reset to 0.
     */
    public static final void redrawTiles() {
        useBackBuffer();
        mapOffX = 0;
        mapOffY = 0;
        tileCol = cameraX >> 4;
        tileRow = cameraY >> 4;
        for (int tx = 0; tx < 9; tx++) {
            if (tx + tileCol < mapW) {
                int x = tx << 4;
                for (int ty = 0; ty < 9; ty++) {
                    if (ty + tileRow < mapH) {
                        int y = ty << 4;
                        gfx.setClip(x, y, 16, 16);
                        byte tileId = mapTiles[tileCol + tx + (ty + tileRow) * mapW];
                        gfx.drawImage(images[8], x - tileFlags[tileId], y - tileFlags[flagStride + tileId], 0);
                    }
                }
            }
        }
        useScreenBuffer();
    }

    /**
     * Moves the camera toward the player, clamps it to the map and picks the object bucket.
     */
    public static final void scrollCamera() {
        if (!ready) {
            return;
        }
        // The camera keeps the player at screen x 42 while facingRight and at 85 otherwise.
        int anchor = facingRight ? 42 : 85;
        if (facingRight && playerX > anchor + cameraX) {
            if (deltaX > 0) {
                // First catches up by the player's own move, then by up to 3 more pixels. With
                // anchor 42, cameraX 0, playerX 50 and deltaX 4: 0 + 4 = 4, then + min(3, 4) = 7.
                cameraX += Math.min(deltaX, playerX - (anchor + cameraX));
            }
            cameraX += Math.min(3, playerX - (anchor + cameraX));
        } else if (!facingRight && playerX < anchor + cameraX) {
            if (deltaX < 0) {
                cameraX -= Math.min(-deltaX, anchor + cameraX - playerX);
            }
            cameraX -= Math.min(3, anchor + cameraX - playerX);
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        } else if (cameraX < minCameraX) {
            cameraX = minCameraX;
        }
        // The player is kept near screen y 79, moved 32 pixels up or down while up or down is
        // held.
        int vpadCenter = 128 - 48 - 1;
        // holding up or down for a while shifts the view
        if (vertDir == -1 && System.currentTimeMillis() - lastKeyTime > 500L) {
            vpadCenter += 32;
        } else if (vertDir > 0 && System.currentTimeMillis() - lastKeyTime > 500L) {
            vpadCenter -= 32;
        }
        if (playerY > cameraY + vpadCenter) {
            if (deltaY > 0) {
                cameraY += Math.min(deltaY, playerY - (cameraY + vpadCenter));
            }
            cameraY += Math.min(4, playerY - (cameraY + vpadCenter));
        } else if (playerY < cameraY + vpadCenter) {
            if (deltaY < 0) {
                cameraY -= Math.min(-deltaY, cameraY + vpadCenter - playerY);
            }
            cameraY -= Math.min(4, cameraY + vpadCenter - playerY);
        }
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        } else if (cameraY < 0) {
            cameraY = 0;
        }
        // The bucket holding the camera's top-left corner; updateObjects, drawObjects and
        // checkGround only look at objects in it.
        segIndex = cameraX / tileW + (cameraY / tileH) * rowStride;
        deltaY = 0;
        deltaX = 0;
    }

    /** Draws newly exposed tile rows/columns into the wrap-around back buffer, then blits it. */
    public static final void drawTiles() {
        useBackBuffer();
        int newTileX = cameraX >> 4;
        int newTileY = cameraY >> 4;
        // A move down writes row newTileY + 8 into the ring row the origin leaves, then advances
        // the origin; a move up steps the origin back first and writes row newTileY there.
        if (newTileY != tileRow) {
            int row;
            int bufRow;
            if (newTileY < tileRow) {
                mapOffY--;
                if (mapOffY < 0) {
                    mapOffY = 8;
                }
                row = newTileY;
                bufRow = mapOffY;
            } else {
                bufRow = mapOffY;
                mapOffY++;
                if (mapOffY >= 9) {
                    mapOffY = 0;
                }
                row = newTileY + 8;
            }
            if (newTileY <= maxTileRow) {
                int y = bufRow << 4;
                int baseOffsetX = mapOffX;
                for (int tx = 0; tx < 9; tx++) {
                    if (tx + newTileX < mapW) {
                        // Wraps the buffer column so the row lands in the ring's columns 0 to 8.
                        if (baseOffsetX + tx >= 9) {
                            baseOffsetX = -tx;
                        }
                        int x = baseOffsetX + tx << 4;
                        gfx.setClip(x, y, 16, 16);
                        byte tileId = mapTiles[tx + newTileX + row * mapW];
                        gfx.drawImage(images[8], x - tileFlags[tileId], y - tileFlags[flagStride + tileId], 0);
                    }
                }
            }
            tileRow = newTileY;
        }
        if (newTileX != tileCol) {
            int col;
            int bufCol;
            if (newTileX < tileCol) {
                mapOffX--;
                if (mapOffX < 0) {
                    mapOffX = 8;
                }
                col = newTileX;
                bufCol = mapOffX;
            } else {
                bufCol = mapOffX;
                mapOffX++;
                if (mapOffX >= 9) {
                    mapOffX = 0;
                }
                col = newTileX + 8;
            }
            if (newTileX <= maxTileCol) {
                int x = bufCol << 4;
                int baseOffsetY = mapOffY;
                for (int ty = 0; ty < 9; ty++) {
                    if (ty + newTileY < mapH) {
                        if (baseOffsetY + ty >= 9) {
                            baseOffsetY = -ty;
                        }
                        int y = baseOffsetY + ty << 4;
                        gfx.setClip(x, y, 16, 16);
                        byte tileId = mapTiles[col + (ty + newTileY) * mapW];
                        gfx.drawImage(images[8], x - tileFlags[tileId], y - tileFlags[flagStride + tileId], 0);
                    }
                }
            }
            tileCol = newTileX;
        }
        useScreenBuffer();
        // Offset of the camera inside the ring; the four copies cover the wrap seams. With cameraX
        // 37 and mapOffX 2, bufX is 37, so the copies start at x -37 and 107.
        int bufX = cameraX % 16 + (mapOffX << 4);
        int bufY = cameraY % 16 + (mapOffY << 4);
        resetClip();
        gfx.drawImage(backBuffer, -bufX, -bufY, 0);
        gfx.drawImage(backBuffer, 144 - bufX, -bufY, 0);
        gfx.drawImage(backBuffer, -bufX, 144 - bufY, 0);
        gfx.drawImage(backBuffer, 144 - bufX, 144 - bufY, 0);
        // The arrow shows after a wave is cleared, bobbing between x 99 and 109.
        if (ready && timeLeft > 0) {
            drawSpriteDirect(166, 99 + Math.abs(anim - 10), playerY - cameraY - 60, 0);
            anim += 2;
            if (anim >= 20) {
                anim -= 20;
            }
        }
    }

    /**
     * Handles the objects in the camera's bucket: spawns actors, starts waves, moves platforms,
     * and applies blocks, pickups and the exit.
     */
    public static final void updateObjects() {
        for (int i = segStart[segIndex]; i < segStart[segIndex + 1]; i++) {
            short objIndex = segList[i];
            short type = objects[objIndex + 0];
            if (type != 88) {
                short objX = objects[objIndex + 1];
                if (type > 6 && objX > cameraX + 128) {
                    // The first object above type 6 beyond the right edge ends the scan of this
                    // bucket.
                    return;
                }
                short objY = objects[objIndex + 2];
                // Types 0 to 6 are actor spawns, taken once in range and then marked 88.
                if (type >= 0 && type <= 6) {
                    if (objY >= cameraY && objY - 37 <= cameraY + 128) {
                        int maxX = cameraX + 128;
                        boolean onScreen = false;
                        if (type >= 0 && type <= 4) {
                            maxX += 29;
                            if (objX <= maxX && objX >= cameraX - 29) {
                                onScreen = true;
                            }
                        } else if (objX <= maxX - 6 && objX >= cameraX + 6) {
                            onScreen = true;
                        }
                        if (onScreen) {
                            spawnActor((short)(objIndex / 3), type, objX, objY);
                            objects[objIndex + 0] = 88;
                        }
                    }
                } else if (type >= 30 && type <= 50) {
                    // Types 30 to 50 start a wave when the player passes them on their row:
                    // objCount takes the wave number and level its first objIndex entry, and ready
                    // false locks the camera.
                    if (objX > cameraX && objX < cameraX + 128 && objY == playerY) {
                        objCount = (byte)(type - 30 + 1);
                        level = hits[objCount - 1];
                        tick = 0;
                        objects[objIndex + 0] = 88;
                        ready = false;
                    }
                } else if (type >= 100) {
                    // Platform types map to their index by xor with 0x7f: 127 gives entry 0 and
                    // 126 entry 4.
                    int entry = (type ^ 0x7f) * 4;
                    int margin = 6;
                    // The player counts as standing when 6 pixels inside either end and one pixel
                    // above the surface.
                    if (playerX - objX >= margin && playerX - objX <= frameInfo[0] - margin && (platforms[entry + 3] - frameInfo[3]) - playerY == 1) {
                        onPlatform = true;
                        if (platforms[entry + 0] == 0) {
                            if (vertDir < 0 && ready) {
                                platforms[entry + 0] = 2;
                                onGround = false;
                                movingDown = false;
                                // platformOffsetX keeps the player's offset along the platform for
                                // tryBoardPlatform.
                                platformOffsetX = playerX - objX;
                            }
                        } else if (platforms[entry + 0] == 1) {
                            if (vertDir > 0 && ready) {
                                platforms[entry + 0] = 3;
                                onGround = false;
                                movingDown = true;
                                platformOffsetX = playerX - objX;
                            }
                        } else {
                            // A riding platform moves 3 pixels per frame, stops at its end stop
                            // and can be reversed by up or down on the way; the player's y follows
                            // it.
                            if (platforms[entry + 0] == 2) {
                                platforms[entry + 3] -= 3;
                                if (platforms[entry + 3] <= objects[platforms[entry + 2] * 3 + 2]) {
                                    platforms[entry + 3] = objects[platforms[entry + 2] * 3 + 2];
                                    platforms[entry + 0] = 1;
                                    onGround = true;
                                } else if (vertDir > 0) {
                                    platforms[entry + 0] = 3;
                                    movingDown = true;
                                }
                            } else if (platforms[entry + 0] == 3) {
                                platforms[entry + 3] += 3;
                                if (platforms[entry + 3] >= objects[platforms[entry + 1] * 3 + 2]) {
                                    platforms[entry + 3] = objects[platforms[entry + 1] * 3 + 2];
                                    platforms[entry + 0] = 0;
                                    onGround = true;
                                } else if (vertDir < 0) {
                                    platforms[entry + 0] = 2;
                                    movingDown = false;
                                }
                            }
                            playerY = (platforms[entry + 3] - frameInfo[3]) - 1;
                        }
                    }
                    // A flying grenade falling through the platform's surface inside its width
                    // lands on it.
                    for (int j = 0; j < effects.length; j += 11) {
                        if (effects[j + 0] == 1 && effects[j + 2] >= objX && effects[j + 2] <= objX + frameInfo[0]) {
                            int targetY = platforms[entry + 3] - frameInfo[3];
                            if (effects[j + 3] >= targetY && effects[j + 8] < targetY) {
                                effects[j + 3] = (short)targetY;
                                effects[j + 0] = 2;
                                effects[j + 1] = 0;
                            }
                        }
                    }
                } else if (type >= 7 && type <= 12) {
                    byte objW = hitBoxes[(type - 7) << 1];
                    byte objH = hitBoxes[((type - 7) << 1) + 1];
                    if (objX <= cameraX + 128 && objX + objW >= cameraX && objY >= cameraY && objY - objH <= cameraY + 128) {
                        // Type 7 is a solid block for grenades and bullets.
                        if (type == 7) {
                            for (int j = 0; j < effects.length; j += 11) {
                                if (effects[j + 0] == 1) {
                                    boolean hitX = false;
                                    boolean hitY = false;
                                    int edge = 0;
                                    if (objX <= effects[j + 2] + 3 && objX + objW >= effects[j + 2] - 3) {
                                        hitX = true;
                                    }
                                    if (objY >= (effects[j + 3] - 3) && objY - objH <= effects[j + 3] + 3) {
                                        hitY = true;
                                    }
                                    // On overlap, the smaller overlap decides the face: the
                                    // grenade rests on top ([6] 1) or against the left or right
                                    // face ([6] 2 or 3).
                                    if (hitX && hitY) {
                                        if (effects[j + 6] > 0) {
                                            edge = (effects[j + 2] + 3) - objX;
                                        } else {
                                            edge = (objX + objW) - (effects[j + 2] - 3);
                                        }
                                        if (edge >= (effects[j + 3] + 3) - (objY - objH)) {
                                            effects[j + 6] = 1;
                                            effects[j + 3] = (short)(objY - objH);
                                        } else if (effects[j + 6] > 0) {
                                            effects[j + 2] = objX;
                                            effects[j + 6] = 2;
                                        } else {
                                            effects[j + 2] = (short)(objX + objW);
                                            effects[j + 6] = 3;
                                        }
                                        effects[j + 0] = 2;
                                        effects[j + 1] = 0;
                                    } else if (hitX) {
                                        effects[j + 9] = objIndex;
                                    } else if (effects[j + 9] == objIndex && effects[j + 3] > objY - objH) {
                                        // Puts the landing point on the path from the last
                                        // position: from (100, 50) to (110, 70) with a top at 60
                                        // gives x 105.
                                        int targetX = (objY - objH - effects[j + 8])
                                                * (effects[j + 2] - effects[j + 7])
                                                / (effects[j + 3] - effects[j + 8])
                                                + effects[j + 7];
                                        effects[j + 2] = (short)targetX;
                                        effects[j + 3] = (short)(objY - objH);
                                        effects[j + 6] = 1;
                                        effects[j + 0] = 2;
                                        effects[j + 1] = 0;
                                        effects[j + 9] = 0;
                                    } else {
                                        effects[j + 9] = 0;
                                    }
                                }
                            }
                            // Horizontal shots (3 and 7) stop at the face they hit; others stop at
                            // the top.
                            for (int j = 0; j < bullets.length && bullets[j + 0] != -1; j += 9) {
                                if (bullets[j + 0] != 0 && bullets[j + 0] < 30 && bullets[j + 1] + bullets[j + 3] >= objX && bullets[j + 1] <= objX + objW && bullets[j + 2] <= objY && bullets[j + 2] + bullets[j + 4] >= objY - objH) {
                                    if (bullets[j + 0] == 3) {
                                        bullets[j + 1] = (short)(objX + objW);
                                    } else if (bullets[j + 0] == 7) {
                                        bullets[j + 1] = objX;
                                    } else if (bullets[j + 2] < objY - objH) {
                                        bullets[j + 2] = (short)(objY - objH);
                                    }
                                    bullets[j + 0] = 0;
                                }
                            }
                        } else if (type == 12) {
                            if (playerX >= objX && playerX <= objX + objW) {
                                nextState = 11;
                            }
                        } else if (objX <= playerX && objX + objW >= playerX && objY == playerY) {
                            if (type == 8) {
                                if (player[25] < 100) {
                                    player[25] += (25 + difficulty * 5);
                                    if (player[25] > 100) {
                                        player[25] = 100;
                                    }
                                    objects[objIndex + 0] = 88;
                                    playSound(2, false);
                                }
                            } else if (type == 9) {
                                bossFlag = true;
                                objects[objIndex + 0] = 88;
                                playSound(3, false);
                            } else if (type == 10) {
                                if (ammo < 50) {
                                    ammo += 12;
                                    if (ammo > 50) {
                                        ammo = 50;
                                    }
                                    objects[objIndex + 0] = 88;
                                    playSound(3, false);
                                }
                            } else if (type == 11) {
                                if (lives < 3) {
                                    lives++;
                                    objects[objIndex + 0] = 88;
                                    playSound(3, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws blocks, pickups, the exit and platforms in the camera's bucket; types 30 to 99
     * (triggers and used objects) are not drawn.
     */
    public static final void drawObjects() {
        for (int i = segStart[segIndex]; i < segStart[segIndex + 1]; i++) {
            short objIndex = segList[i];
            short type = objects[objIndex + 0];
            if (type >= 30 && type < 100) {
                continue;
            }
            int objX = objects[objIndex + 1] - cameraX;
            int objY = objects[objIndex + 2] - cameraY;
            if (objX > 128) {
                continue;
            }
            if (type >= 7 && type <= 12) {
                byte objW = hitBoxes[(type - 7) << 1];
                if (objX + objW < 0) {
                    continue;
                }
                byte objH = hitBoxes[((type - 7) << 1) + 1];
                objY -= objH;
                if (type >= 8 && type <= 11) {
                    drawPuff(objX, objY, objW, objH);
                } else if (type == 12) {
                    if (anim < 4) {
                        anim++;
                    } else {
                        anim = 0;
                    }
                    objY -= Math.abs(anim - 2);
                }
                drawSpriteDirect(160 + (type - 7), objX, objY, 0);
            } else if (type >= 100) {
                drawSpriteDirect(frameInfo[2], objX, (platforms[((type ^ 0x7f) * 4) + 3] - cameraY) - frameInfo[1], 0);
            }
        }
        if (!paused) {
            if (animFrame < 4) {
                animFrame++;
            } else {
                animFrame = 0;
            }
        }
    }

    /** Fires a shot from {@code cur} into the first free bullet slot. */
    public static final void fireShot() {
        // The first slot with type 0 or -1 is free; with all four busy no shot is fired.
        int slot;
        for (slot = 0; slot < bullets.length; slot += 9) {
            if (bullets[slot + 0] <= 0) {
                break;
            }
        }
        if (slot >= bullets.length) {
            return;
        }
        // Copies the 7 shot bytes for aim cur[13] into the slot's position, size, speed and life
        // fields.
        for (int l = 0; l < 7; l++) {
            bullets[slot + l + 1] = tableData[(cur[13] - 1) * 7 + l];
        }
        if (cur[13] == 10) {
            if (cur[21] == 0) {
                bullets[slot + 5] = (short)(-bullets[slot + 5]);
            } else {
                bullets[slot + 1] = (short)(-bullets[slot + 1] - 8);
            }
        } else if (cur[0] == 5) {
            if (cur[13] == 9) {
                bullets[slot + 1]++;
                bullets[slot + 2] += 8;
            } else if (cur[13] == 4) {
                bullets[slot + 1] += 6;
                bullets[slot + 2] += 23;
            } else {
                bullets[slot + 1] -= 10;
                bullets[slot + 2] += 23;
            }
        } else if (cur[0] == 6) {
            if (cur[13] == 9) {
                bullets[slot + 1] -= 3;
                bullets[slot + 2] += 6;
            } else if (cur[13] == 4) {
                bullets[slot + 1] += 3;
                bullets[slot + 2] += 26;
            } else {
                bullets[slot + 1] -= 7;
                bullets[slot + 2] += 26;
            }
        } else if (cur[0] == 4) {
            for (int l = 0; l < 2; l++) {
                bullets[slot + l + 1] = tableData[70 + (cur[13] - 1) * 2 + l];
            }
        }
        bullets[slot + 1] += cur[1];
        bullets[slot + 2] += cur[2];
        if (cur[19] == 1) {
            bullets[slot + 2] += 8;
        }
        bullets[slot + 0] = cur[13];
        // Player shots cost ammo and set a 5-frame cooldown; actor shots use the type's cooldown
        // and owner 1.
        if (cur[0] == 666) {
            bullets[slot + 8] = 0;
            cur[8] = 5;
            ammo--;
        } else {
            bullets[slot + 8] = 1;
            cur[8] = actorData[7 + cur[0]];
        }
        // Checks hits at the muzzle without moving, where a hit deals 100 instead of 50.
        updateBullets(false);
        playSound(6, false);
    }

    /**
     * Moves shots, removes those that hit a class 3 tile or leave the view by 10 pixels, and turns
     * hits into 3-frame impacts.
     */
    public static final void updateBullets(boolean advance) {
        for (int i = 0; i < bullets.length && bullets[i + 0] != -1; i += 9) {
            if (bullets[i + 0] == 0) {
                continue;
            }
            if (bullets[i + 7] <= 0) {
                bullets[i + 0] = 0;
                continue;
            }
            if (advance) {
                bullets[i + 7]--;
            }
            // Impacts (30 and up) only count down their life.
            if (bullets[i + 0] >= 30) {
                if (bullets[i + 7] <= 0) {
                    bullets[i + 0] = 0;
                }
                continue;
            }
            if (advance) {
                bullets[i + 1] = (short)(bullets[i + 1] + bullets[i + 5]);
                bullets[i + 2] = (short)(bullets[i + 2] + bullets[i + 6]);
            }
            short bx = bullets[i + 1];
            short by = bullets[i + 2];
            int tx = (bullets[i + 5] < 0 ? bx + bullets[i + 3] : bx) >> 4;
            int ty = (bullets[i + 6] < 0 ? by + bullets[i + 4] : by) >> 4;
            if (tx >= 0 && ty >= 0 && tx < mapW && ty < mapH && tileFlags[mapTiles[tx + ty * mapW] + flagBase] == 3) {
                bullets[i + 0] = 0;
                continue;
            }
            if (bx + bullets[i + 3] <= cameraX - 10 || bx >= cameraX + 128 + 10 || by >= cameraY + 128 + 10 || by + bullets[i + 4] < cameraY - 10) {
                bullets[i + 0] = 0;
                continue;
            }
            boolean collided = false;
            // cur is restored at the end because fireShot calls this with cur pointing at the
            // shooter.
            short[] saved = cur;
            if (bullets[i + 8] == 0) {
                for (int j = 0; j < actors.size(); j++) {
                    cur = (short[])actors.elementAt(j);
                    if (cur[16] != 0 && shotHits(bx, by, bullets[i + 3], bullets[i + 4])) {
                        collided = true;
                        if (advance) {
                            damageActor(50);
                        } else {
                            damageActor(100);
                        }
                        break;
                    }
                }
            } else if (player[3] < 10) {
                cur = player;
                if (shotHits(bx, by, bullets[i + 3], bullets[i + 4])) {
                    collided = true;
                    damagePlayer(2);
                }
            }
            if (collided) {
                if (bullets[i + 0] == 3) {
                    bullets[i + 1] = (short)(cur[1] + 6);
                } else if (bullets[i + 0] == 7) {
                    bullets[i + 1] = (short)(cur[1] - 6);
                }
                bullets[i + 0] = 31;
                bullets[i + 7] = 3;
            }
            cur = saved;
        }
    }

    /**
     * At zero health the actor switches to behaviour 0, which starts its death.
     */
    public static final void damageActor(int amount) {
        if (cur[16] == 0) {
            return;
        }
        cur[25] -= amount;
        if (cur[25] <= 0) {
            setActorAction((short)0);
        }
    }

    /**
     * Damage per type for difficulty 0, 1, 2: type 0 deals 12, 10, 8; type 1 deals 3, 2, 1; type 2
     * deals 13, 10, 7; others 30, 24, 18. Reaching 0 starts dying.
     */
    public static final void damagePlayer(int type) {
        if (player[3] >= 10) {
            return;
        }
        int dmg;
        switch (type) {
            case 0:
                dmg = 12 - (difficulty << 1);
                break;
            case 1:
                dmg = 3 - difficulty;
                break;
            case 2:
                dmg = 13 - (difficulty * 3);
                break;
            default:
                dmg = 30 - (difficulty * 6);
                break;
        }
        player[25] -= dmg;
        if (player[25] <= 0) {
            player[25] = 0;
            setPlayerState((short)10);
        }
    }

    /**
     * Hit box 10 pixels wide around cur's x, standing on its y: 37 tall, 29 when crouched, 20 in
     * pose 3.
     */
    public static final boolean shotHits(int x, int y, int w, int h) {
        if (cur[1] - 5 > x + w || cur[1] + 5 < x) {
            return false;
        }
        int hitH;
        if (cur[19] == 1) {
            hitH = 29;
        } else if (cur[19] == 3) {
            hitH = 20;
        } else {
            hitH = 37;
        }
        if (cur[2] < y || cur[2] - hitH > y + h) {
            return false;
        }
        return true;
    }

    public static final void drawBullets() {
        for (int i = 0; i < bullets.length && bullets[i + 0] != -1; i += 9) {
            if (bullets[i + 0] == 0) {
                continue;
            }
            // Impacts pick one of four frames from their direction.
            if (bullets[i + 0] == 31) {
                int frame;
                if (bullets[i + 5] > 0) {
                    frame = 155;
                } else if (bullets[i + 5] < 0) {
                    frame = 154;
                } else if (bullets[i + 6] < 0) {
                    frame = 156;
                } else {
                    frame = 157;
                }
                drawSprites(frame, bullets[i + 1] - cameraX, bullets[i + 2] - cameraY, 0);
            } else if (bullets[i + 0] == 30) {
                gfx.setColor(0x00ff00);
                gfx.fillRect(bullets[i + 1] - cameraX - 1, bullets[i + 2] - cameraY - 1, 3, 3);
            } else if (bullets[i + 0] == 10) {
                drawSpriteDirect(177 + (bullets[i + 5] > 0 ? 0 : 1), bullets[i + 1] - cameraX, bullets[i + 2] - cameraY, 0);
            } else {
                drawSpriteDirect(179 + bullets[i + 0] - 1, bullets[i + 1] - cameraX, bullets[i + 2] - cameraY, 0);
            }
        }
        for (int j = 0; j < effects.length; j += 11) {
            if (effects[j + 0] == 0) {
                continue;
            }
            // Flying grenades cycle frames 150 to 153; blasts show 145 to 149, one frame per two
            // ticks.
            if (effects[j + 0] == 1) {
                drawSprites(150 + (effects[j + 1] % 4), effects[j + 2] - cameraX, effects[j + 3] - cameraY, 0);
            } else if (effects[j + 0] == 2) {
                drawSprites(145 + (effects[j + 1] / 2), effects[j + 2] - cameraX, effects[j + 3] - cameraY, 0);
            }
        }
    }

    /** Throws a grenade from {@code cur} into the first free effect slot. */
    public static final void throwGrenade(boolean forward) {
        int slot;
        for (slot = 0; slot < effects.length && effects[slot + 0] != 0; slot += 11) {
        }
        if (slot >= effects.length) {
            return;
        }
        // Slot layout: [0] state (1 flying, 2 blast), [1] tick, [2] and [3] position, [4] and [5]
        // launch point, [6] x speed then the face hit, [7] and [8] last position, [9] block passed
        // over, [10] owner (0 player).
        effects[slot + 0] = 1;
        effects[slot + 9] = -1;
        effects[slot + 1] = 0;
        // Launched 15 pixels ahead or 18 behind and 32 up, or 24 up when crouched.
        effects[slot + 4] = (short)(cur[1] + (forward ? 15 : -18));
        effects[slot + 5] = (short)(cur[2] - 32);
        if (cur[19] == 1) {
            effects[slot + 5] += 8;
        }
        effects[slot + 2] = effects[slot + 4];
        effects[slot + 3] = effects[slot + 5];
        effects[slot + 6] = forward ? (short)3 : (short)-3;
        effects[slot + 9] = 0;
        // The player waits 10 frames before another throw; actors get their type's cooldown.
        if (cur[0] == 666) {
            effects[slot + 10] = 0;
            cur[15] = 10;
        } else {
            effects[slot + 10] = 1;
            cur[8] = actorData[7 + cur[0]];
        }
    }

    public static final void moveGrenades() {
        // Grenade slots hold 11 shorts each.
        grenades: for (int i = 0; i < effects.length; i += 11) {
            if (effects[i + 0] == 0) {
                continue;
            }
            if (effects[i + 0] == 1) {
                effects[i + 7] = effects[i + 2];
                effects[i + 8] = effects[i + 3];
                if (effects[i + 2] < cameraX + 128 + 3 && effects[i + 2] > cameraX - 3 && effects[i + 3] < cameraY + 128 + 3) {
                    effects[i + 1]++;
                    // Arc: x = x0 + 2 * speed * t and y = y0 + t * t - 8 * t, so with speed 3 it
                    // moves 6 pixels a tick, peaks 16 pixels up at t 4 and is back at launch
                    // height at t 8.
                    effects[i + 2] = (short)(effects[i + 4] + ((effects[i + 6] * effects[i + 1]) << 1));
                    effects[i + 3] = (short)(effects[i + 5] + (effects[i + 1] * effects[i + 1] - ((4 * effects[i + 1]) << 1)));
                    if (effects[i + 2] >= 0 && effects[i + 2] < mapW << 4 && effects[i + 3] < mapH << 4) {
                        int tileIndex = (effects[i + 2] >> 4) + (effects[i + 3] >> 4) * mapW;
                        // Any tile class of 1 or more stops it and it explodes, snapped to the
                        // tile row plus lowRow.
                        if (tileFlags[mapTiles[tileIndex] + flagBase] >= 1) {
                            effects[i + 3] = (short)(((effects[i + 3] >> 4) << 4) + lowRow);
                            effects[i + 1] = 0;
                            effects[i + 6] = 0;
                            effects[i + 0] = 2;
                            playSound(7, false);
                        } else {
                            // The player's grenades burst on a live actor on the player's row
                            // within 4 pixels; actors' grenades burst on the player.
                            if (effects[i + 10] == 0) {
                                for (int a2 = 0; a2 < actors.size(); a2++) {
                                    cur = (short[])actors.elementAt(a2);
                                    if (cur[2] != playerY
                                            || cur[16] == 0
                                            || Math.abs(cur[1] - effects[i + 2]) > 4
                                            || cur[2] - 35 > effects[i + 3]) {
                                        continue;
                                    }
                                    effects[i + 1] = 0;
                                    effects[i + 6] = 0;
                                    effects[i + 0] = 2;
                                    playSound(7, false);
                                    continue grenades;
                                }
                                continue grenades;
                            }
                            if (Math.abs(playerX - effects[i + 2]) <= 4) {
                                if (playerY - 37 <= effects[i + 3]
                                        && playerY >= effects[i + 3] - 3) {
                                    effects[i + 1] = 0;
                                    effects[i + 6] = 0;
                                    effects[i + 0] = 2;
                                    playSound(7, false);
                                }
                            }
                        }
                    }
                } else {
                    effects[i + 0] = 0;
                }
            } else {
                // Blast damage is dealt once, on tick 2; the blast ends at tick 10.
                effects[i + 1]++;
                if (effects[i + 1] == 2) {
                    cur = player;
                    if (blastHits(i)) {
                        playSound(-1, true);
                        damagePlayer(3);
                    }
                    for (int j = 0; j < actors.size(); j++) {
                        cur = (short[])actors.elementAt(j);
                        if (blastHits(i)) {
                            damageActor(100);
                        }
                    }
                }
                if (effects[i + 1] >= 10) {
                    effects[i + 0] = 0;
                }
            }
        }
    }

    /**
     * True when cur is alive, within 30 pixels across and 15 pixels of height of the blast. A
     * blast on top of a block spares crouched targets, and one on a side face only reaches targets
     * on that side.
     */
    public static final boolean blastHits(int slot) {
        if (cur[16] == 0) {
            return false;
        }
        if (Math.abs(cur[1] - effects[slot + 2]) > 30) {
            return false;
        }
        if (cur[19] == 1 && effects[slot + 6] == 1) {
            return false;
        }
        if (effects[slot + 6] == 2 && cur[1] - 6 >= effects[slot + 2]) {
            return false;
        }
        if (effects[slot + 6] == 3 && cur[1] + 6 <= effects[slot + 2]) {
            return false;
        }
        if (cur[2] - 37 > effects[slot + 3] + 15) {
            return false;
        }
        if (cur[2] < effects[slot + 3] - 15) {
            return false;
        }
        return true;
    }

    public static final void spawnActor(short objIndex, short type, short x, short y) {
        // Actor records share the player's 29-short layout.
        cur = new short[29];
        cur[23] = (short)(objIndex * 3);
        cur[0] = type;
        cur[22] = (short)(type * 3);
        cur[1] = x;
        cur[18] = cur[1];
        cur[2] = y;
        // Behaviour, row flag and timer come from the object's 5 data bytes; the timer adds 10 per
        // difficulty.
        cur[20] = objData[objIndex * 5 + 2];
        cur[16] = cur[20];
        cur[17] = objData[objIndex * 5 + 3];
        cur[15] = (short)(objData[objIndex * 5 + 4] + difficulty * 10);
        cur[22] = (short)(cur[0] * 3);
        // Faces the player: 0 (left) when spawned to the player's right.
        if (cur[1] - playerX > 0) {
            cur[21] = 0;
        } else {
            cur[21] = 1;
        }
        // Phase count of the attack, death frames (3 for types below 5, else 1) and ticks per
        // phase (2 for types 2 and 3, else 4).
        cur[11] = actorData[14 + type];
        cur[12] = type < 5 ? (short)3 : (short)1;
        // Behaviour 4 uses pose 3 and no legs sprite.
        if (cur[20] == 4) {
            cur[19] = 3;
            cur[6] = 0;
            cur[8] = (short)(actorData[7 + cur[0]] / 2 + 5 * difficulty);
        } else {
            if (cur[20] != 1 && !easy) {
                cur[8] = (short)(actorData[7 + cur[0]] / 3 + 3 * difficulty);
            }
            cur[6] = 139;
        }
        if (cur[0] == 2 || cur[0] == 3) {
            cur[28] = 2;
        } else {
            cur[28] = 4;
        }
        cur[7] = spriteFrames[cur[22] + 0];
        cur[25] = 100;
        actors.addElement(cur);
    }

    /**
     * Runs the locked-camera wave, then updates each actor's timers, state and behaviour.
     */
    public static final void updateActors() {
        if (!ready) {
            // spawn the current wave, then release the camera once it has been defeated
            for (int i = level; i < hits[objCount] && tick >= objData[objIndex[i] * 5 + 1]; i++) {
                int x = objects[objIndex[i] * 3 + 1];
                if (x == 0) {
                    x = cameraX - 25;
                } else if (x == 1) {
                    x = cameraX + 128 + 25;
                }
                spawnActor(objIndex[i], objects[objIndex[i] * 3 + 0], (short)x, objects[objIndex[i] * 3 + 2]);
                cur[15] += (5 * difficulty);
                cur[26] = 1;
                cur[16] = 10;
                level++;
            }
            boolean alive = false;
            for (int a = 0; a < actors.size(); a++) {
                cur = (short[])actors.elementAt(a);
                if (cur[26] > 0 && cur[16] > 0) {
                    alive = true;
                    break;
                }
            }
            // The wave clock only runs while no wave member is alive; after the last entry,
            // clearing the wave frees the camera and shows the arrow.
            if (!alive) {
                if (level < hits[objCount]) {
                    tick++;
                } else {
                    ready = true;
                    minCameraX = cameraX;
                    timeLeft = 30;
                    anim = 0;
                }
            }
        }
        for (int a = 0; a < actors.size(); a++) {
            cur = (short[])actors.elementAt(a);
            if (cur[15] > 0) {
                cur[15]--;
            }
            // Idle actors more than 29 pixels outside the view are skipped.
            if (cur[3] == 0 && (cur[1] > cameraX + 128 + 29 || cur[1] < cameraX - 29)) {
                continue;
            }
            // Cooldowns run only for live actors within 6 pixels of the view, or anywhere on easy
            // levels.
            if (cur[16] > 0 && (cur[1] <= cameraX + 128 + 6 && cur[1] >= cameraX - 6 || easy) && cur[8] > 0) {
                cur[8]--;
            }
            switch (cur[3]) {
                // Attack: picks the frame from the aim, repeats the attack up to three times for
                // types 4 and 6, and uses the weapon on the tick in actorData[21 + type].
                case 1:
                    if (!countDown()) {
                        if (cur[16] == 4) {
                            cur[7] = (short)(spriteFrames[cur[22] + 1] + cur[13] % 4);
                        } else if (cur[13] == 10) {
                            cur[7] = (short)(spriteFrames[cur[22] + 1] + cur[10]);
                        } else {
                            cur[7] = (short)(spriteFrames[cur[22] + 1] + ((cur[13] % 5 + cur[13] / 5) - 1) + cur[10]);
                        }
                    } else if (cur[0] != 4 && cur[0] != 6) {
                        setActorState((short)0);
                    } else if (cur[14] < 2) {
                        cur[14]++;
                        setActorState((short)1);
                    } else {
                        cur[14] = 0;
                        setActorState((short)0);
                    }
                    if (cur[9] == actorData[21 + cur[0]]) {
                        useItem();
                    }
                    break;
                case 4:
                    cur[19] = 1;
                    cur[6] = 140;
                    setActorState((short)0);
                    break;
                case 5:
                    cur[19] = 0;
                    cur[6] = 139;
                    setActorState((short)0);
                    break;
                case 7:
                    if (cur[15] <= 0 || player[3] == 7) {
                        setActorState((short)0);
                    }
                    break;
                case 8:
                    if (cur[15] <= 0) {
                        setActorState((short)0);
                    }
                    break;
                case 10:
                    if (stepFrame()) {
                        setActorState((short)11);
                    } else {
                        cur[7] = (short)(spriteFrames[cur[22] + 2] + cur[5]);
                    }
                    break;
                // After death frames the actor flickers for 24 frames, then clears its legs sprite
                // so behaviour 0 removes it.
                case 11:
                    if (++cur[4] >= 24) {
                        cur[6] = -1;
                        cur[3] = 0;
                    } else {
                        cur[7] = (short)(cur[4] % 6 < 3 ? spriteFrames[cur[22] + 2] + cur[12] - 1 : -1);
                    }
                    break;
            }
            // Row flag 2 makes the actor ride with the player's y.
            if (cur[17] == 2) {
                cur[2] = (short)playerY;
            }
            switch (cur[16]) {
                // Behaviour 0: a down actor enters state 10 when idle, and is removed once its
                // legs sprite is cleared; a-- keeps the next actor from being skipped.
                case 0:
                    if (!tryBoardPlatform(true)) {
                        if (cur[3] == 0) {
                            if (cur[6] >= 0) {
                                setActorState((short)10);
                            } else {
                                actors.removeElementAt(a);
                                a--;
                            }
                        }
                    }
                    break;
                // Behaviour 1 moves 3 pixels away from its facing until within 50 pixels of a
                // block edge, switches to behaviour 2 where the floor to its right is not class 2,
                // and attacks when nearPlayer allows.
                case 1:
                    if (cur[3] == 0 && cur[1] > cameraX + 128 + 9) {
                        setActorAction((short)2);
                    }
                    boolean atBlockEdge = atBlockEdge();
                    if (!atBlockEdge || cur[1] - playerX < 50) {
                        moveActor(cur[21] == 0);
                    }
                    if (cur[3] == 0) {
                        int tileIndex = (cur[1] >> 4) + (cur[2] >> 4) * mapW;
                        if (tileFlags[mapTiles[tileIndex + 1] + flagBase] != 2) {
                            cur[20] = 2;
                            setActorAction((short)2);
                        } else if (nearPlayer()) {
                            setActorState((short)1);
                        } else if (atBlockEdge && cur[1] - playerX >= 50) {
                            setActorAction((short)5);
                        }
                    }
                    break;
                // Behaviour 2 holds its spot: it may crouch while the crouched player is shot at,
                // stands after three uses, and attacks when nearPlayer allows.
                case 2:
                    if (cur[3] == 0) {
                        if (cur[19] == 0) {
                            if (player[19] == 1 && cur[27] >= 1 + difficulty && randomRange(0, 15 + (difficulty << 2)) == 0) {
                                setActorState((short)4);
                                break;
                            }
                        } else if (cur[27] > 3) {
                            setActorState((short)5);
                        }
                        if (cur[20] != 2) {
                            if (cur[1] < cameraX + 128 - 6) {
                                if (cur[19] != 0) {
                                    setActorState((short)5);
                                } else {
                                    setActorAction(cur[20]);
                                }
                            }
                        }
                        if (nearPlayer()) {
                            setActorState((short)1);
                        }
                    }
                    break;
                // Behaviour 3 chases on the player's row: within 20 pixels it attacks or sometimes
                // blocks, otherwise it steps forward unless a class 3 tile is ahead. Off the row
                // it tries the platform or patrols.
                case 3:
                    if (playerY != cur[2]) {
                        if (tryBoardPlatform(false)) {
                            setActorAction((short)14);
                        } else if (Math.abs(cur[2] - playerY) > 20) {
                            setActorAction((short)13);
                        }
                    } else if (cur[3] == 0 && player[25] > 0) {
                        if (cur[17] == 0) {
                            if (cur[8] <= 0) {
                                if (Math.abs(cur[1] - playerX) <= 20) {
                                    if (cur[21] != player[21] && randomRange(0, 5 + difficulty) == 0) {
                                        setActorState((short)7);
                                    } else {
                                        setActorState((short)1);
                                    }
                                } else if (tileAhead(true) != 3) {
                                    moveActor(cur[21] != 0);
                                    if (Math.abs(cur[1] - playerX) <= 20) {
                                        cur[8] = (short)(3 + difficulty);
                                    }
                                }
                            } else if (Math.abs(cur[1] - playerX) <= 20) {
                                if (randomRange(0, 1) == 0) {
                                    if (facingRight == (cur[21] == 0)) {
                                        cur[15] = 10;
                                        setActorAction((short)12);
                                    }
                                }
                            }
                        } else if (cur[8] <= 0) {
                            if (Math.abs(cur[1] - playerX) <= 20) {
                                if (action == 20) {
                                    setActorState((short)7);
                                } else {
                                    setActorState((short)1);
                                }
                            } else if (tileAhead(true) != 3) {
                                moveActor(cur[21] != 0);
                                if (Math.abs(cur[1] - playerX) <= 20) {
                                    cur[8] = (short)(3 + difficulty);
                                }
                            }
                        }
                    }
                    break;
                // Behaviour 4 re-aims each frame until it can attack.
                case 4:
                    if (!nearPlayer() || cur[3] != 0) {
                        aimAtPlayer();
                    } else {
                        setActorState((short)1);
                    }
                    cur[7] = (short)(spriteFrames[cur[22] + 1] + cur[13] % 4);
                    break;
                // Behaviour 5 crouches or stands in answer to the player's attacks.
                case 5:
                    if (cur[3] == 0) {
                        if (cur[20] == 1 && cur[1] - playerX < 50) {
                            setActorAction(cur[20]);
                        } else if (cur[19] == 1) {
                            if (cur[8] <= 0 && (action == 0 || horizDir != 0)) {
                                setActorState((short)5);
                                cur[8] = 2;
                            }
                        } else if (cur[19] == 2) {
                            if (action > 0) {
                                setActorState((short)4);
                                cur[8] += 10;
                            } else if (cur[8] <= 0) {
                                setActorState((short)5);
                            }
                        } else if (nearPlayer()) {
                            cur[19] = 2;
                            setActorState((short)1);
                        }
                    }
                    break;
                // Behaviour 10 walks in from outside the view until the timer ends, then takes its
                // own behaviour.
                case 10:
                    if (cur[15] <= 0) {
                        if (cur[1] - 6 < cameraX && playerX - cur[1] > 20) {
                            moveActor(true);
                        } else if (cur[1] + 6 > cameraX + 128 && cur[1] - playerX > 20) {
                            moveActor(false);
                        } else {
                            setActorAction(cur[20]);
                        }
                    }
                    break;
                case 11:
                    moveActor(cur[21] != 0);
                    if (Math.abs(cur[1] - playerX) <= 20) {
                        setActorAction(cur[20]);
                    }
                    break;
                // Behaviour 12 steps away from its facing while on class 2 tiles, then returns to
                // 11 when the timer ends or it reaches the view's edge.
                case 12:
                    if (tileAhead(true) != 2) {
                        setActorAction((short)3);
                        cur[17] = 1;
                    }
                    if (cur[15] <= 0 || cur[1] <= cameraX || cur[1] >= cameraX + 128) {
                        setActorAction((short)11);
                    } else {
                        moveActor(cur[21] == 0);
                    }
                    break;
                // Behaviour 13 paces up to 25 pixels either side of its spawn x ([18]) until
                // within 20 pixels of the player's row.
                case 13:
                    if (Math.abs(cur[2] - playerY) <= 20) {
                        setActorAction(cur[20]);
                    } else {
                        if (cur[21] == 0) {
                            if (cur[18] - cur[1] > 25 || tileAhead(true) != 2) {
                                cur[21] = 1;
                            }
                        } else if (cur[1] - cur[18] > 25 || tileAhead(true) != 2) {
                            cur[21] = 0;
                        }
                        moveActor(cur[21] != 0);
                    }
                    break;
                case 14:
                    if (onGround) {
                        setActorAction(cur[20]);
                        cur[17] = 1;
                    } else if (cur[8] <= 0) {
                        setActorState((short)1);
                    }
                    break;
            }
        }
    }

    /**
     * On easy levels, while the player rides a platform, puts an actor 3 pixels off the platform's
     * side onto it by setting row flag 2.
     */
    public static final boolean tryBoardPlatform(boolean flag) {
        if (!easy || onGround || cur[17] == 2) {
            return false;
        }
        if (movingDown) {
            if (playerY - cur[2] != 3) {
                return false;
            }
        } else {
            if (cur[2] - playerY != 3) {
                return false;
            }
        }
        if (flag) {
            if (cur[21] == 0 && cur[1] > playerX && cur[1] - 29 < (playerX - platformOffsetX) + 17 || cur[21] != 0 && cur[1] < playerX && cur[1] + 29 > (playerX - platformOffsetX) + 17) {
                cur[17] = 2;
                cur[2] = (short)playerY;
                return true;
            }
        } else if (Math.abs(playerX - cur[1]) <= 20 && (cur[21] == 0 && platformOffsetX <= 14 || cur[21] != 0 && platformOffsetX >= 20)) {
            cur[17] = 2;
            cur[2] = (short)playerY;
            return true;
        }
        return false;
    }

    /**
     * Returns the collision class of the actor's column (or of the next column in its facing when
     * ahead is set), or -1 outside the map.
     */
    public static final int tileAhead(boolean ahead) {
        int tx = cur[1] >> 4;
        if (ahead) {
            tx += (cur[21] == 0 ? -1 : 1);
        }
        if (tx < 0 || tx >= mapW) {
            return -1;
        }
        return tileFlags[mapTiles[tx + (cur[2] >> 4) * mapW] + flagBase];
    }

    /**
     * Requires a ready cooldown and the actor within 9 pixels of the view; then it must be fully
     * in view, already engaged or the player must be attacking. Marks the actor as engaged.
     */
    public static final boolean nearPlayer() {
        if (cur[8] <= 0 && cur[1] - 9 < cameraX + 128 && cur[1] + 9 > cameraX) {
            if (cur[1] <= cameraX + 128 && cur[1] >= cameraX || cur[24] > 0 || action > 0) {
                cur[24] = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the type's weapon from actorData: kinds 0 and 2 shoot, kind 1 throws; [27] counts uses
     * for the crouch rules.
     */
    public static final void useItem() {
        switch (actorData[cur[0]]) {
            case 0:
            case 2:
                fireShot();
                cur[15] = 2;
                break;
            case 1:
                throwGrenade(cur[21] != 0);
                break;
        }
        cur[27]++;
    }

    /**
     * Picks an aim from the player's offset: level gives 3 or 7, and height differences choose
     * between other aims using margins of 13 and 37. With dx 10 and dy 100 the test 23 >= 63
     * fails, giving 1. Aim 9 is only for types above 4.
     */
    public static final void aimAtPlayer() {
        int dx = cur[1] - playerX;
        int dy = cur[2] - playerY;
        int dir;
        if (dx > 0) {
            if (dy == 0) {
                dir = 3;
            } else if (dy > 0) {
                if (dx + 13 >= dy - 37) {
                    dir = 2;
                } else {
                    dir = 1;
                }
            } else if (dx + 13 < -dy - 37 && cur[0] > 4) {
                dir = 9;
            } else {
                dir = 4;
            }
        } else if (dy == 0) {
            dir = 7;
        } else if (dy > 0) {
            if (-dx + 13 >= dy - 37) {
                dir = 6;
            } else {
                dir = 5;
            }
        } else if (-dx + 13 < -dy - 37 && cur[0] > 4) {
            dir = 9;
        } else {
            dir = 8;
        }
        cur[13] = (short)dir;
    }

    /**
     * True when the actor stands 0 to 3 pixels right of a type 7 block on its row.
     */
    public static final boolean atBlockEdge() {
        int bucket = cur[1] / tileW + (cur[2] / tileH) * rowStride;
        boolean atBlockEdge = false;
        for (int s = segStart[bucket]; s < segStart[bucket + 1]; s++) {
            short listIndex = segList[s];
            if (objects[listIndex + 0] == 7) {
                if (objects[listIndex + 2] == cur[2]) {
                    int dist = cur[1] - 6 - (objects[listIndex + 1] + hitBoxes[0]);
                    if (dist >= 0 && dist <= 3) {
                        atBlockEdge = true;
                        break;
                    }
                }
            }
        }
        return atBlockEdge;
    }

    /**
     * Turns live actors toward the player, applies the state's entry effects and stores the state.
     */
    public static final void setActorState(short state) {
        if (cur[16] != 0) {
            if (cur[21] == 0) {
                if (cur[1] - playerX < 0) {
                    cur[21] = 1;
                }
            } else if (cur[1] - playerX > 0) {
                cur[21] = 0;
            }
        }
        if (state == 0) {
            if (cur[16] != 0) {
                cur[7] = (short)(spriteFrames[cur[22] + 0] + cur[5]);
            }
        } else if (state == 1) {
            cur[9] = -1;
            cur[10] = -1;
            if (actorData[cur[0]] == 0) {
                aimAtPlayer();
            } else if (actorData[cur[0]] == 2) {
                cur[13] = 10;
            } else {
                // On easy levels, a melee attack hits the player at once: a player blocking toward
                // it takes type 1 damage, otherwise the player is stunned, turned toward the
                // attacker and takes type 0.
                if (easy) {
                    cur[8] = 10;
                    if (player[3] == 7 && (facingRight && cur[21] == 0 || !facingRight && cur[21] != 0)) {
                        playSound(5, false);
                        damagePlayer(1);
                    } else {
                        setPlayerState((short)8);
                        if (cur[21] == 0) {
                            facingRight = true;
                        } else {
                            facingRight = false;
                        }
                        playSound(5, true);
                        damagePlayer(0);
                    }
                }
                cur[13] = 1;
            }
        } else if (state == 7) {
            cur[15] = 8;
            cur[7] = (short)(spriteFrames[1 + cur[22]] + 1);
        } else if (state == 8) {
            cur[15] = 12;
            cur[7] = (short)(spriteFrames[cur[22] + 1] + 2);
        } else if (state == 4 || state == 5) {
            cur[27] = 0;
        } else if (state >= 10) {
            cur[4] = 0;
            if (cur[19] == 1) {
                cur[19] = 0;
                cur[6] = -1;
                cur[7] = spriteFrames[cur[22] + 2];
                cur[5] = 1;
            } else {
                cur[5] = 0;
            }
        }
        cur[3] = state;
    }

    /**
     * Switches behaviour: behaviour 1 adds 4 to the cooldown, 2 and 5 reset the legs sprite, 0
     * plays sound 8; the actor then returns to idle.
     */
    public static final void setActorAction(short action) {
        if (action == 1) {
            cur[8] += 4;
        } else if (action == 2 || action == 5) {
            cur[6] = 139;
        } else if (action == 0) {
            playSound(8, false);
        }
        cur[5] = 0;
        cur[16] = action;
        setActorState((short)0);
    }

    /**
     * Stores the player's state after its entry effects; state 2 (melee) strikes at once.
     */
    public static final void setPlayerState(short state) {
        if (state == 0) {
            if (easy) {
                player[7] = (short)(playerStats[3] + player[5]);
            } else {
                player[7] = (short)(playerStats[2] + player[5]);
            }
        } else if (state == 1) {
            setPlayerAim();
            player[9] = -1;
            player[10] = -1;
            player[11] = 1;
            player[28] = 4;
        } else if (state == 3) {
            player[9] = -1;
            player[10] = -1;
            player[11] = 2;
            player[28] = 2;
        } else if (state == 2) {
            boolean hit = false;
            action = 0;
            player[9] = -1;
            player[10] = -1;
            player[11] = 1;
            player[28] = 4;
            // The first live actor on the row within 20 pixels ahead takes the blow (34 damage, 50
            // with bossFlag, less if blocking); any further ones in reach switch to behaviour 12.
            for (int i = 0; i < actors.size(); i++) {
                cur = (short[])actors.elementAt(i);
                if (cur[16] != 0 && cur[16] != 12 && cur[2] == playerY) {
                    int diff = cur[1] - playerX;
                    if (!facingRight) {
                        diff = -diff;
                    }
                    if (diff <= 20 && diff >= 0) {
                        if (hit) {
                            setActorAction((short)12);
                        } else {
                            if (cur[3] == 7) {
                                if (bossFlag) {
                                    damageActor(25);
                                } else {
                                    damageActor(15);
                                }
                            } else {
                                setActorState((short)8);
                                if (bossFlag) {
                                    damageActor(50);
                                } else {
                                    damageActor(34);
                                }
                            }
                            hit = true;
                        }
                    }
                }
            }
            if (hit) {
                playSound(5, false);
            }
        } else if (state == 7) {
            player[7] = playerStats[4];
        } else if (state == 8) {
            player[7] = playerStats[6];
            player[15] = 3;
        } else if (state == 10) {
            playSound(8, true);
            deathTimer = 20;
            player[19] = 0;
            player[6] = (short)(playerStats[0] + player[5]);
            player[4] = 0;
            player[5] = 0;
        }
        player[3] = state;
    }

    /** Picks the player's attack frame from the current action and facing. */
    public static final void setPlayerAim() {
        // Fire aims level (7 right, 3 left) and action 21 aims up (5 or 1); the diagonal codes
        // double as aims and turn the player to match their side.
        short dir;
        if (action == 20) {
            if (facingRight) {
                dir = 7;
            } else {
                dir = 3;
            }
        } else if (action == 21) {
            if (facingRight) {
                dir = 5;
            } else {
                dir = 1;
            }
        } else {
            if (facingRight) {
                if (action == 2 || action == 4) {
                    facingRight = false;
                }
            } else if (action == 6 || action == 8) {
                facingRight = true;
            }
            dir = (short)action;
        }
        player[13] = dir;
    }

    /**
     * Draws each actor near the view; legs mirror when facing left, and types 5 and up only mirror
     * the body on their attack base frame.
     */
    public static final void drawActors() {
        for (int i = 0; i < actors.size(); i++) {
            cur = (short[])actors.elementAt(i);
            int x = cur[1] - cameraX;
            int y = cur[2] - cameraY;
            if (x <= 153 && x >= -25 && y >= 0 && y <= 165) {
                if (cur[6] > 0) {
                    if (cur[21] == 0) {
                        drawSpritesFlipped(cur[6], x, y, 0);
                    } else {
                        drawSprites(cur[6], x, y, 0);
                    }
                }
                if (cur[7] >= 0) {
                    if (cur[19] == 1) {
                        y += 8;
                    }
                    if (cur[21] == 0 && (cur[0] < 5 || cur[7] == spriteFrames[cur[22] + 1])) {
                        drawSpritesFlipped(cur[7], x, y, 0);
                    } else {
                        drawSprites(cur[7], x, y, 0);
                    }
                }
            }
        }
    }

    /**
     * Moves 3 pixels and advances the walk cycle; a crouched actor stands first instead.
     */
    public static final void moveActor(boolean forward) {
        if (cur[19] == 1) {
            if (cur[3] == 0) {
                setActorState((short)5);
            }
        } else {
            advanceStep();
            cur[1] = (short)(cur[1] + (forward ? 3 : -3));
            cur[6] = (short)(141 + cur[5]);
            if (cur[3] == 0) {
                cur[7] = (short)(spriteFrames[cur[22] + 0] + cur[5]);
            }
        }
    }

    /**
     * Walk cycle: frame [5] runs 0 to 3 and changes every second call after the first; from [4] =
     * 0 the frame changes on the third call.
     */
    public static final void advanceStep() {
        if (cur[4] >= 2) {
            cur[5]++;
            cur[4] = 0;
            if (cur[5] >= 4) {
                cur[5] = 0;
            }
        }
        cur[4]++;
    }

    /**
     * Advances a frame every second call and returns true once frame [5] reaches the count in
     * [12]; calls in between clear the legs sprite.
     */
    public static final boolean stepFrame() {
        if (cur[4] >= 1) {
            cur[5]++;
            cur[4] = 0;
            if (cur[5] >= cur[12]) {
                return true;
            }
        } else {
            cur[6] = 0;
        }
        cur[4]++;
        return false;
    }

    /**
     * Counts ticks in [9]; every [28] ticks a phase passes, and it returns true once [11] phases
     * are done.
     */
    public static final boolean countDown() {
        cur[9]++;
        if (cur[9] % cur[28] == 0) {
            cur[10]++;
            if (cur[10] >= cur[11]) {
                return true;
            }
        }
        return false;
    }

    public static final void parkGame(boolean park) {
        // With park true, the game is parked paused with its level data kept and control
        // returns to the menu. With false, it resumes and reloads what was released.
        if (park) {
            backBuffer = null;
            backGraphics = null;
            spriteImg = null;spriteX = null;spriteY = null;spriteW = null;spriteH = null;spriteFlags = null;spriteStart = null;spriteDx = null;spriteDy = null;spriteIdx = null;
            paused = true;
            nextScreen = 5;
        } else {
            titleImage = null;
            loadFont(false);
            loadSpriteParts(advancedMode);
            initBackBuffer();
            nextScreen = 20;
            nextState = 0;
        }
    }

    /** One frame of the fixed-screen (simple) game mode. */
    public static final void updateSimpleGame() {
        // Same frame structure as updateGame, with lane targets and the gun instead.
        if (nextState != 0) {
            handleStateChange();
            return;
        }
        frameStart = System.currentTimeMillis();
        if (!paused) {
            updateTargets();
            updateShooter();
        }
        resetClip();
        gfx.drawImage(backBuffer, 0, 0, 0);
        drawTargets();
        updateEffects();
        drawProjectiles();
        // The red flash lasts as many frames as takeDamage or a dead player leave in segIndex.
        if (segIndex > 0) {
            // red flash after taking damage
            resetClip();
            directGfx.setARGBColor(0x55ff0000);
            gfx.fillRect(0, 0, 128, 128);
            segIndex--;
        }
        drawHud();
        // 83 ms per frame, a little faster than scrolling play.
        sleepFrame(83);
    }

    public static final void updateShooter() {
        // After health runs out the screen stays red and the countdown ends the game.
        if (health <= 0) {
            deathTimer--;
            if (deathTimer <= 0) {
                nextState = 12;
                deathTimer = 1;
            }
            segIndex = 1;
            return;
        }
        // vertDir moves one lane and is consumed. The lane is clamped to 0..level, and x comes
        // from the lane table.
        if (vertDir != 0) {
            horizDir += vertDir;
            if (horizDir < 0) {
                horizDir = 0;
            } else if (horizDir > level) {
                horizDir = level;
            }
            playerX = segList[horizDir * 3];
            vertDir = 0;
        }
        // Gun cycle: frame 2 fires, kicking the gun down 15 pixels, taking a bullet slot and
        // hitting the lane's target at offset horizDir * 10 (lane 2 uses offset 20). Later frames
        // raise it 5 pixels each until y 98, where the cycle ends. With no ammo it only collects
        // pickups.
        if (onGround) {
            action++;
            if (action == 2) {
                if (ammo > 0) {
                    playerY += 15;
                    ammo--;
                    playSound(6, false);
                    for (int i = 0; i < bullets.length; i += 2) {
                        if (bullets[i] == 666) {
                            bullets[i] = 0;
                            bullets[i + 1] = (short)(playerX + 5);
                            break;
                        }
                    }
                    hitObject(horizDir * 10, true);
                } else {
                    hitObject(horizDir * 10, false);
                    onGround = false;
                }
            } else if (action > 2) {
                playerY -= 5;
                if (playerY <= 98) {
                    onGround = false;
                }
            }
        }
        // End of level: timeLeft counts from -666 to -678, 13 frames in all, before the next level
        // is requested.
        if (timeLeft <= -666) {
            if (timeLeft <= -678) {
                nextState = 11;
            } else {
                timeLeft--;
            }
        }
    }

    /**
     * Draws the gun, then moves each bullet along the tableData path of x and y pairs, y measured
     * up from 118; a bullet is freed near the end of the path.
     */
    public static final void drawProjectiles() {
        if (deathTimer <= 0) {
            drawSpriteDirect(49, playerX - 5, playerY, 0);
        }
        for (int r = 0; r < bullets.length; r += 2) {
            if (bullets[r] != 666) {
                int offset = bullets[r] << 1;
                if (!paused) {
                    bullets[r]++;
                }
                if (offset + 2 >= tableData.length) {
                    bullets[r] = 666;
                }
                drawSpriteDirect(50, tableData[offset] + bullets[r + 1], 118 - tableData[offset + 1], 0);
            }
        }
    }

    /**
     * Lane moves need the last one consumed. Fire starts the gun cycle only when idle and no
     * attack runs.
     */
    public static final void handleGameKey(int key) {
        if (vertDir != 0) {
            return;
        }
        if (key == LEFT) {
            vertDir = -1;
        } else if (key == RIGHT) {
            vertDir = 1;
        }
        // In this mode facingRight flags the all-lanes attack. FIRE and code 995 act only when the
        // gun is idle and no attack is running, and 995 also needs lives.
        if (!onGround && !facingRight) {
            if (key == FIRE) {
                onGround = true;
                action = 0;
            } else if (key == 995 && lives > 0) {
                facingRight = true;
                tick = 0;
            }
        }
    }

    /**
     * Sets up lane play: 6 effect shorts and 10 target shorts per lane, 5 bullet pairs, 3 pickup
     * cooldowns and a spawn budget of 1500. The gun starts in the middle lane: level 4 gives lane
     * 2.
     */
    public static final void initLevel() {
        anim = 6 * (level + 1);
        effects = new short[anim];
        bullets = new short[10];
        for (int i = 0; i < bullets.length; i += 2) {
            bullets[i] = 666;
        }
        hits = new byte[3];
        health = 100;
        segIndex = 0;
        timeLeft = 1500;
        tick = 0;
        facingRight = false;
        segStart = new short[level + 1 << 1];
        clipBox[1] = 0;
        clipBox[2] = 128;
        objCount = (byte)(10 * (level + 1));
        objects = new short[objCount];
        for (int i = 0; i < objCount; i += 10) {
            // Each lane waits 12 to 48 frames before its first target.
            objects[i + 5] = (short)randomRange(12, 48);
        }
        playerY = 98;
        onGround = false;
        horizDir = level >> 1;
        playerX = segList[horizDir * 3];
        cameraX = 0;
        cameraY = 0;
        initBackBuffer();
    }

    /**
     * Runs each lane's target phases, then spawns new targets. Slot layout: [0] kind (0 empty, 1
     * to 4 enemies, 5 to 7 pickups), [1] lane, [2] y, [3] phase, [4] sprite, [5] timer, [6]
     * sub-tick, [7] attack step, [8] actorData base, [9] lane flag.
     */
    public static final void updateTargets() {
        int freeCount = -1;
        int activeCount = 0;
        for (int i = 0; i < objCount; i += 10) {
            if (objects[i + 5] > 0) {
                objects[i + 5]--;
            }
            if (objects[i + 0] == 0) {
                if (objects[i + 5] <= 0) {
                    freeCount++;
                }
            } else {
                if (objects[i + 0] < 5) {
                    activeCount++;
                }
                // When the timer runs out a target moves to the next phase; pickups and phases 2
                // and up go to phase 4, which frees the slot.
                if (objects[i + 5] <= 0) {
                    if (objects[i + 3] >= 2) {
                        initObject(i, (short)4);
                    } else if (objects[i + 0] >= 5) {
                        initObject(i, (short)4);
                    } else {
                        initObject(i, (short)(objects[i + 3] + 1));
                    }
                }
                // Phase 1 steps the attack every 4 frames; kind 1 fires on step 1, kind 4 hits on
                // odd steps, others launch a projectile at step 1. After the step count passes
                // actorData[base + 3] the target leaves.
                if (objects[i + 3] == 1) {
                    if (objects[i + 6] >= 4) {
                        objects[i + 7]++;
                        objects[i + 6] = 0;
                        objects[i + 4] = (short)(actorData[objects[i + 8]] + 1);
                        if (objects[i + 7] > actorData[objects[i + 8] + 2]) {
                            if (objects[i + 7] > actorData[objects[i + 8] + 3]) {
                                initObject(i, (short)2);
                            }
                        } else if (objects[i + 0] == 1) {
                            objects[i + 4] += objects[i + 7] % actorData[objects[i + 8] + 1];
                            if (objects[i + 7] == 1) {
                                playSound(6, false);
                                takeDamage(0);
                            }
                        } else if (objects[i + 0] == 4) {
                            objects[i + 4] += 1 + (objects[i + 7] - 1) % actorData[objects[i + 8] + 1];
                            if (objects[i + 7] % 2 == 1) {
                                playSound(6, false);
                                takeDamage(1);
                            }
                        } else {
                            if (objects[i + 7] == 1) {
                                launchProjectile(i / 10, objects[i + 0]);
                            }
                            objects[i + 4] += objects[i + 7];
                        }
                    }
                    objects[i + 6]++;
                }
            }
        }
        // freeCount starts at -1, so it ends one below the number of empty, ready slots; spawning
        // needs two such slots, and randomRange(0, freeCount) then picks any one.
        if (freeCount >= 1) {
            if (timeLeft > 0 && !facingRight) {
                for (int i = 0; i < 3; i++) {
                    if (hits[i] > 0) {
                        hits[i]--;
                    }
                }
                int type;
                // Pickup odds: health about 10 in health + 1 when hurt, ammo 1 in 3 + ammo / 8,
                // lives 1 in 5 + 2 * lives; each sets a cooldown of 5, 3 or 10 spawns.
                if (health < 100 && hits[0] <= 0 && randomRange(0, health) < 10) {
                    type = 5;
                    hits[0] = 5;
                } else if (hits[1] <= 0 && randomRange(0, 2 + (ammo >> 3)) == 0) {
                    type = 6;
                    hits[1] = 3;
                } else if (lives < 3 && hits[2] <= 0 && randomRange(0, 4 + (lives << 1)) == 0) {
                    type = 7;
                    hits[2] = 10;
                } else {
                    // Enemies are capped at level - 1 active at once.
                    if (activeCount >= level - 1) {
                        return;
                    }
                    type = 0;
                }
                spawnObject(randomRange(0, freeCount), (short)type);
            } else if (freeCount == level && timeLeft <= 0 && timeLeft > -666) {
                timeLeft = -666;
            }
        }
    }

    /**
     * Enters a phase: 0 appearing (timer from the kind, plus 4 per difficulty), 1 attacking, 2
     * leaving after 18 frames, 3 hit for 4 frames, any other frees the slot with a new delay.
     */
    public static final void initObject(int objIndex, short phase) {
        int type = objects[objIndex + 0];

        if (phase == 0) {
            objects[objIndex + 4] = actorData[objects[objIndex + 8]];
            if (type <= 4) {
                objects[objIndex + 5] = actorData[objects[objIndex + 8] + 5];
            } else if (type == 5) {
                objects[objIndex + 5] = 18;
            } else if (type == 6) {
                objects[objIndex + 5] = 24;
            } else {
                objects[objIndex + 5] = 14;
            }
            objects[objIndex + 5] += (4 * difficulty);
        } else if (phase == 1) {
            objects[objIndex + 4] = (short)(actorData[objects[objIndex + 8]] + 1);
            objects[objIndex + 5] = 255;
            objects[objIndex + 6] = 0;
            objects[objIndex + 7] = 0;
        } else if (phase == 2) {
            objects[objIndex + 4] = actorData[objects[objIndex + 8]];
            objects[objIndex + 5] = 18;
        } else if (phase == 3) {
            objects[objIndex + 4] = 13;
            objects[objIndex + 5] = 4;
        } else {
            objects[objIndex + 0] = 0;
            objects[objIndex + 5] = (short)randomRange(12, 48);
        }
        objects[objIndex + 3] = phase;
    }

    /**
     * Pickups draw above the lane base with a puff unless leaving; enemies clip to clipBox above
     * their y + 1, and the lane flag lowers them 16 pixels.
     */
    public static final void drawTargets() {
        for (int i = 0; i < objCount; i += 10) {
            if (objects[i + 0] != 0) {
                if (objects[i + 0] >= 5) {
                    int kind = objects[i + 0] - 5;
                    int x = segList[objects[i + 1] * 3] - (hitBoxes[kind << 1] >> 1);
                    int y = objects[i + 2] - hitBoxes[(kind << 1) + 1];
                    drawSpriteDirect(51 + kind, x, y, 0);
                    if (objects[i + 3] != 2) {
                        drawPuff(x, y, hitBoxes[kind << 1], hitBoxes[(kind << 1) + 1]);
                    }
                } else {
                    int y = objects[i + 2];
                    clipBox[3] = (short)(y + 1);
                    if (objects[i + 9] != 0) {
                        y += 16;
                    }
                    drawSprites(objects[i + 4], segList[objects[i + 1] * 3], y, 99);
                    if (objects[i + 3] == 3) {
                        // The hit effect frame counts down with the timer, 14 + timer / 3.
                        drawSprites(14 + objects[i + 5] / 3, segList[objects[i + 1] * 3], y, 99);
                    }
                }
            }
        }
        if (!paused) {
            if (animFrame < 4) {
                animFrame++;
            } else {
                animFrame = 0;
            }
        }
    }

    /**
     * skip counts the ready free slots to pass over, so skip 0 takes the first ready free one.
     */
    public static final void spawnObject(int skip, short type) {
        // Each skipped ready slot decreases skip until it reaches 0.
        for (int o = 0; o < objCount; o += 10) {
            if (objects[o + 0] <= 0 && objects[o + 5] <= 0) {
                if (skip == 0) {
                    objects[o + 1] = (short)(o / 10);
                    if (type == 0) {
                        // Enemy kind is random from 1 to 4, with 6 actorData bytes per kind; its
                        // cost actorData[base + 4] comes out of the spawn budget.
                        objects[o + 0] = (short)randomRange(1, 4);
                        objects[o + 8] = (short)((objects[o + 0] - 1) * 6);
                        timeLeft -= actorData[(objects[o + 0] - 1) * 6 + 4];
                    } else {
                        objects[o + 0] = type;
                    }
                    objects[o + 2] = segList[objects[o + 1] * 3 + 1];
                    objects[o + 9] = segList[objects[o + 1] * 3 + 2];
                    initObject(o, (short)0);
                    break;
                }
                skip--;
            }
        }
    }

    /**
     * Starts a falling shot from the target's lane, 9 left and 34 up from its position, 16 lower
     * on a flagged lane; kind 2 gets effect type 1, others type 2.
     */
    public static final void launchProjectile(int idx, int type) {
        effects[idx * 6 + 1] = (short)(segList[objects[idx * 10 + 1] * 3] - 9);
        effects[idx * 6 + 2] = (short)(objects[idx * 10 + 2] - 34);
        if (objects[idx * 10 + 9] != 0) {
            effects[idx * 6 + 2] += 16;
        }
        effects[idx * 6 + 5] = 0;
        effects[idx * 6 + 0] = type == 2 ? (short)1 : (short)2;
    }

    /**
     * Runs the all-lanes attack, then the falling shots.
     */
    public static final void updateEffects() {
        if (facingRight) {
            // Tick 0 records each occupied lane's position and spends one life if any target is
            // there.
            if (tick == 0) {
                boolean found = false;
                for (int i = 0; i < segStart.length; i += 2) {
                    if (objects[(i >> 1) * 10 + 0] != 0) {
                        segStart[i] = segList[objects[(i >> 1) * 10 + 1] * 3];
                        segStart[i + 1] = objects[(i >> 1) * 10 + 2];
                        found = true;
                    } else {
                        segStart[i] = 0;
                    }
                }
                if (found) {
                    lives--;
                    playSound(7, false);
                }
            }
            for (int i = 0; i < segStart.length; i += 2) {
                if (segStart[i] > 0) {
                    drawSprites(16 + tick / 2, segStart[i], segStart[i + 1], 0);
                }
            }
            if (!paused) {
                tick++;
            }
            if (tick >= 10) {
                facingRight = false;
            } else if (tick == 2) {
                for (int i = 0; i < segStart.length; i += 2) {
                    hitObject((i >> 1) * 10, true);
                }
            }
        }
        // Falling shots drop 5 pixels a frame and hit the player after passing 45, the tenth step.
        for (int i = 0; i < anim; i += 6) {
            if (effects[i + 0] != 0) {
                int frame;
                int hitType;
                if (effects[i + 0] == 1) {
                    effects[i + 3] = effects[i + 1];
                    effects[i + 4] = (short)(effects[i + 2] + effects[i + 5]);
                    frame = 21;
                    hitType = 3;
                } else {
                    effects[i + 3] = effects[i + 1];
                    effects[i + 4] = (short)(effects[i + 2] + effects[i + 5]);
                    frame = 24;
                    hitType = 2;
                }
                drawSprites(frame + effects[i + 5] / 16, effects[i + 3], effects[i + 4], 0);
                if (!paused) {
                    effects[i + 5] += 5;
                }
                if (effects[i + 5] > 45) {
                    playSound(-1, true);
                    takeDamage(hitType);
                    effects[i + 0] = 0;
                }
            }
        }
    }

    /**
     * Damage by type for difficulty 0, 1, 2: types 0 and 1 deal 15, 12, 9; type 2 deals 10, 8, 6;
     * others 30, 25, 20. Each hit flashes for 2 frames; reaching 0 starts a 24-frame countdown.
     */
    public static final void takeDamage(int type) {
        int dmg;
        switch (type) {
            case 0:
                dmg = 15 - difficulty * 3;
                break;
            case 1:
                dmg = 15 - difficulty * 3;
                break;
            case 2:
                dmg = 10 - difficulty * 2;
                break;
            default:
                dmg = 30 - difficulty * 5;
                break;
        }
        if (health <= 0) {
            return;
        }
        health -= dmg;
        segIndex = 2;
        if (health <= 0) {
            deathTimer = 24;
            playSound(8, true);
        }
    }

    /**
     * Pickups are collected before they leave, even without a bullet; enemies need a real hit and
     * take phase 3 once.
     */
    public static final void hitObject(int objIndex, boolean hit) {
        if (objects[objIndex + 0] == 0) {
            return;
        }
        if (objects[objIndex + 0] >= 5) {
            if (objects[objIndex + 3] >= 2) {
                return;
            }
            if (objects[objIndex + 0] == 5) {
                health += (25 + difficulty * 5);
                if (health > 100) {
                    health = 100;
                }
                playSound(2, false);
            } else if (objects[objIndex + 0] == 6) {
                ammo += 12;
                if (ammo > 50) {
                    ammo = 50;
                }
                playSound(3, false);
            } else {
                if (lives < 3) {
                    lives++;
                }
                playSound(3, false);
            }
            initObject(objIndex, (short)2);
        } else if (hit && objects[objIndex + 3] < 3) {
            initObject(objIndex, (short)3);
        }
    }

    /**
     * Draws the HUD: variant portrait, ammo and lives counters outside easy levels, health bar,
     * pause box and soft key labels.
     */
    public static final void drawHud() {
        drawSpriteDirect(advancedMode ? 196 + player[22] : 64 + rowStride, 1, 1, 0);
        if (easy) {
            if (bossFlag) {
                drawSpriteDirect(162, 31, 14, 0);
            }
        } else {
            int icon;
            int x;
            int y;
            if (advancedMode) {
                icon = 163;
                x = 31;
                y = 14;
            } else {
                icon = 52;
                x = 78;
                y = 4;
            }
            drawSpriteDirect(icon, x, y, 0);
            formatNumber(ammo);
            drawTextLine(digitBuf, x + 9, y + 15, 8, 0);
            if (lives > 0) {
                drawSpriteDirect(icon + 1, x + 28, y, 0);
                formatNumber(lives);
                drawTextLine(digitBuf, x + 42, y + 15, 8, 0);
            }
        }
        if (advancedMode) {
            health = player[25];
        }
        resetClip();
        // The bar rounds up: 50 health gives (2000 + 99) / 100 = 20 pixels of the 40, and 1 health
        // still shows 1.
        int barW = (health * 40 + 99) / 100;
        gfx.setColor(0xff0000);
        gfx.fillRect(30, 3, barW, 2);
        gfx.setColor(0);
        gfx.fillRect(30 + barW, 3, 40 - barW, 2);
        gfx.setColor(0xddeeff);
        gfx.drawLine(30, 2, 69, 2);
        gfx.drawLine(30, 5, 69, 5);
        gfx.drawLine(29, 3, 29, 4);
        gfx.drawLine(70, 3, 70, 4);
        gfx.setColor(0x161515);
        gfx.drawLine(30, 1, 69, 1);
        gfx.drawLine(30, 6, 69, 6);
        gfx.drawLine(28, 3, 28, 4);
        gfx.drawLine(71, 3, 71, 4);
        gfx.fillRect(29, 2, 1, 1);
        gfx.fillRect(29, 5, 1, 1);
        gfx.fillRect(70, 2, 1, 1);
        gfx.fillRect(70, 5, 1, 1);
        // Text is hidden while the player is down.
        if (deathTimer == 0) {
            if (paused) {
                gfx.setColor(0x99240e);
                int halfW = (lineWidth(27) >> 1) + 8;
                gfx.fillRoundRect(64 - halfW, 52, halfW << 1, 24, 6, 6);
                gfx.setColor(0x0b0200);
                gfx.drawRoundRect(64 - halfW, 52, halfW << 1, 24, 6, 6);
                drawLineAt(27, 64, 64, 5, 0);
            }
            drawLineAt(paused ? 28 : 27, 3, 127, 8, 0);
            drawLineAt(22, 124, 127, 10, 0);
        }
    }

    /**
     * Runs a pending state change; each case sets the next state or screen.
     */
    public static final void handleStateChange() {
        switch (nextState) {
            case 10:
                unloadGame();
                // Levels past the first save progress before loading; after level 7 the save is
                // deleted and the ending screen shows.
                if (saveLevel < 8) {
                    if (saveLevel > 0) {
                        saveProgress();
                    }
                    loadLevel();
                    break;
                }
                deleteStore("SG");
                loadFont(true);
                menuBase = 3;
                menuCursor = 0;
                nextScreen = 30;
                break;
            case 11:
                saveLevel++;
                drawBanner();
                nextState = 10;
                break;
            case 12:
                unloadGame();
                deleteStore("SG");
                menuBase = 3;
                nextScreen = 5;
                break;
            // State 13 draws the banner this frame, and state 14 parks the game on the next.
            case 13:
                drawBanner();
                nextState = 14;
                break;
            case 14:
                parkGame(true);
                break;
        }
    }

    /**
     * Draws four corner sprites around a box, pushed out by |animFrame - 2| pixels (2, 1, 0, 1, 2)
     * so they pulse.
     */
    public static final void drawPuff(int x, int y, int w, int h) {
        int base = advancedMode ? 192 : 68;
        int off = Math.abs(animFrame - 2);
        drawSpriteDirect(base, x - off - 1, y + h + off - 3, 0);
        drawSpriteDirect(base + 1, x - off - 1, y - off - 1, 0);
        drawSpriteDirect(base + 2, x + w + off - 3, y + h + off - 3, 0);
        drawSpriteDirect(base + 3, x + w + off - 3, y - off - 1, 0);
    }
}
