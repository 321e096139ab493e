// Writes the game's resource files into src/main/resources: placeholder art (flat colour blocks),
// the bitmap font with the text lines, the sounds, the sprite tables, the levels and their rule
// tables, in the formats GameCanvas reads. Run from the project's root:
//     java tools/ResourceGenerator.java
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Each file is written whole by write(). main makes n, fnt and s, then writeLevels makes c1, c2,
 * p, f, l and d.
 */
public class ResourceGenerator {
    /**
     * A relative path, so the files land correctly only when run from the project's root;
     * FileOutputStream throws if the directory is missing.
     */
    static final String OUT = "src/main/resources/";

    /** Flat colour blocks packed in rows; positions stay below 128 so they fit the byte tables. */
    static class Sheet {
        /**
         * Each block is {x, y, w, h, rgb} as placed by add.
         */
        final List<int[]> blocks = new ArrayList<>();
        /**
         * x and y are where the next block goes, and rowH is the tallest block in the current row.
         * width and height start at 1 so an empty sheet still makes a valid 1×1 image.
         */
        int x, y, rowH, width = 1, height = 1;

        /**
         * Places a block left to right and starts a new row when it would pass x 127. For example,
         * adding 8×14 and then 12×20 to an empty sheet puts them at (0,0) and (9,0), leaving x 22,
         * width 22 and height 20.
         */
        int[] add(int w, int h, int rgb) {
            if (x + w > 127) {
                x = 0;
                y += rowH + 1;
                rowH = 0;
            }
            // Only the vertical limit throws; a row that would pass 127 has already wrapped above.
            if (y + h > 127) {
                throw new IllegalStateException("sheet full");
            }
            int[] b = { x, y, w, h, rgb };
            blocks.add(b);
            // One transparent pixel is left between neighbours, so width ends one past the last
            // block's right edge.
            x += w + 1;
            rowH = Math.max(rowH, h);
            width = Math.max(width, x);
            height = Math.max(height, y + h);
            return b;
        }

        /**
         * Pixels outside every block stay transparent, since a new ARGB image starts at zero.
         */
        byte[] png() throws IOException {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int[] b : blocks) {
                for (int i = 0; i < b[2]; i++) {
                    for (int j = 0; j < b[3]; j++) {
                        // The colour tables hold RGB only, so full alpha is added here.
                        img.setRGB(b[0] + i, b[1] + j, 0xff000000 | b[4]);
                    }
                }
            }
            return toPng(img);
        }
    }

    static byte[] toPng(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Because add leaves a one-pixel gap, the image is w + 1 wide with a transparent right column;
     * block(96, 104, …) is 97×104.
     */
    static byte[] block(int w, int h, int rgb) throws IOException {
        Sheet s = new Sheet();
        s.add(w, h, rgb);
        return s.png();
    }

    /** An image pack: int (not read), ushort count, count + 1 offsets, then the images. */
    static byte[] pack(byte[]... images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeShort(images.length);
        int offset = 0;
        // The offsets are running ends with a leading 0: images of 100 and 40 bytes give 0, 100,
        // 140. Image i spans offsets i to i + 1 from the start of the data.
        out.writeInt(0);
        for (byte[] image : images) {
            offset += image.length;
            out.writeInt(offset);
        }
        for (byte[] image : images) {
            out.write(image);
        }
        return bytes.toByteArray();
    }

    /** Sprite parts (image slot, sheet x, y, w, h) and composites (lists of part, dx, dy). */
    static class Sprites {
        /**
         * Index i holds {slot, x, y, w, h}. Slot is the image's position in the p pack written by
         * writeLevels: 0 to 2 for player, actors and things, 3 to 6 for targets, effects, pickups
         * and gun. Parts never set stay all zero.
         */
        final int[][] parts;
        /**
         * For each composite, the index in idx where its list begins.
         */
        final short[] start;
        /**
         * {part, dx, dy} entries. Each list ends with a part of -1.
         */
        final List<int[]> idx = new ArrayList<>();

        Sprites(int partCount, int compositeCount) {
            parts = new int[partCount][5];
            start = new short[compositeCount];
            list(); // list 0 is empty, so composites left unset draw nothing
        }

        /**
         * Sheet position and size come from the sheet's packing, so parts can be added in any
         * order without overlapping.
         */
        void part(int i, int slot, Sheet sheet, int w, int h, int rgb) {
            int[] b = sheet.add(w, h, rgb);
            parts[i] = new int[] { slot, b[0], b[1], w, h };
        }

        /** Part, dx, dy triples; returns where the list starts. */
        int list(int... entries) {
            // The first call, from the constructor, returns 0 and adds only a terminator. Then
            // list(1, -4, -14) adds one entry at 1 and a terminator at 2, returning 1.
            int at = idx.size();
            for (int i = 0; i < entries.length; i += 3) {
                idx.add(new int[] { entries[i], entries[i + 1], entries[i + 2] });
            }
            idx.add(new int[] { -1, 0, 0 });
            return at;
        }

        /** A part centred on the point, standing on it. */
        int feet(int part) {
            // Integer halves the width: the 8×8 part 51 gets dx -4, dy -8, so its bottom edge sits
            // on the point.
            return list(part, -parts[part][3] / 2, -parts[part][4]);
        }

        /**
         * Inclusive at both ends, so set(1, 4, l) points four composites at the one list.
         */
        void set(int from, int to, int list) {
            for (int c = from; c <= to; c++) {
                start[c] = (short) list;
            }
        }

        /**
         * Layout: part count, then five byte planes (every slot, then every x, and so on), a zero
         * short per part, the composite starts, the entry count, and the part, dx and dy planes.
         * writeByte keeps the low 8 bits, so negative offsets like -34 are stored as two's
         * complement and the -1 terminator as 0xFFFF.
         */
        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(parts.length);
            for (int f = 0; f < 5; f++) {
                for (int[] p : parts) {
                    out.writeByte(p[f]);
                }
            }
            for (int[] p : parts) {
                out.writeShort(0);
            }
            out.writeShort(start.length);
            for (short s : start) {
                out.writeShort(s);
            }
            out.writeShort(idx.size());
            for (int[] e : idx) {
                out.writeShort(e[0]);
            }
            for (int[] e : idx) {
                out.writeByte(e[1]);
            }
            for (int[] e : idx) {
                out.writeByte(e[2]);
            }
            return bytes.toByteArray();
        }
    }

    // ---- font and text ----

    static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,!?:'-/+()";
    /**
     * One pattern per character of GLYPHS, in the same order: five rows split by spaces, '1' for a
     * lit pixel. Each glyph is as wide as its first row.
     */
    static final String[] GLYPH_ROWS = {
        "111 101 101 101 111", "010 110 010 010 111", "111 001 111 100 111", "111 001 111 001 111",
        "101 101 111 001 001", "111 100 111 001 111", "111 100 111 101 111", "111 001 010 010 010",
        "111 101 111 101 111", "111 101 111 001 111",
        "010 101 111 101 101", "110 101 110 101 110", "011 100 100 100 011", "110 101 101 101 110",
        "111 100 110 100 111", "111 100 110 100 100", "011 100 101 101 011", "101 101 111 101 101",
        "111 010 010 010 111", "001 001 001 101 010", "101 101 110 101 101", "100 100 100 100 111",
        "10001 11011 10101 10001 10001", "1001 1101 1011 1001 1001", "010 101 101 101 010",
        "110 101 110 100 100", "010 101 101 110 011", "110 101 110 101 101", "011 100 010 001 110",
        "111 010 010 010 010", "101 101 101 101 111", "101 101 101 101 010",
        "10001 10001 10101 11011 10001", "101 101 010 101 101", "101 101 010 010 010",
        "111 001 010 100 111",
        "0 0 0 0 1", "00 00 00 01 10", "1 1 1 0 1", "111 001 010 000 010", "0 1 0 1 0", "1 1 0 0 0",
        "000 000 111 000 000", "001 001 010 100 100", "000 010 111 010 000", "01 10 10 10 01",
        "10 01 01 01 10",
    };
    /**
     * Glyphs have five rows drawn one pixel down, so 7 leaves a blank row above and below.
     */
    static final int FONT_HEIGHT = 7;

    /** The text lines, 0..36; '~' is a paragraph break. */
    static final String[] LINES = {
        "FIGHT YOUR WAY THROUGH EIGHT LEVELS. LEFT AND RIGHT WALK, UP AND DOWN STAND UP AND CROUCH"
            + " OR RIDE A LIFT.~IN THE FIRST TWO LEVELS 5 PUNCHES AND 1 OR 3 BLOCKS. LATER 1, 3, 7, 9,"
            + " 2 AND 5 SHOOT THAT WAY AND 0 THROWS A GRENADE.~ON THE RANGE 4 AND 6 MOVE THE GUN, 5"
            + " FIRES AND 0 HITS EVERY LANE.~THE LEFT SOFT KEY PAUSES, THE RIGHT ONE GOES BACK TO THE"
            + " MENU.~PICK THESE UP:",
        "YOU HAVE FOUGHT THROUGH EVERY STREET, EVERY ROOFTOP AND THE LAST SHOOTING RANGE. THE GANGS"
            + " THAT HELD THE CITY HAVE SCATTERED AND THE LANES ARE QUIET AT LAST.~THE PEOPLE COME BACK"
            + " OUT INTO THE STREETS, AND FOR NOW THE CITY IS SAFE AGAIN.~THANK YOU FOR PLAYING.",
        "CONTINUE", "NEW GAME", "OPTIONS", "INSTRUCTIONS", "ABOUT", "EXIT",
        "A SIDE VIEW", "ACTION GAME", "IN EIGHT LEVELS", "MADE BY", "THE PROGRAM", "DEVELOPERS",
        "SOUND", "ON", "OFF", "VIBRATION", "DIFFICULTY", "EASY", "NORMAL", "HARD", "BACK", "START",
        "CHANGE", "", "PLEASE WAIT", "PAUSE", "RESUME", "HEALTH", "AMMO", "GRENADE", "THE END", "",
        "PROGRAM", "VERSION 1.0", "(C) 2026",
    };

    /**
     * The advance is the index of the first space: "10001 …" gives 5 and "0 0 0 0 1" gives 1. The
     * layout sheet only places cells; its colour-0 blocks are never drawn.
     */
    static byte[] font() throws IOException {
        int n = GLYPHS.length();
        int[] gx = new int[n], gy = new int[n], adv = new int[n];
        Sheet layout = new Sheet();
        for (int i = 0; i < n; i++) {
            adv[i] = GLYPH_ROWS[i].indexOf(' ');
            int[] cell = layout.add(adv[i], FONT_HEIGHT, 0);
            gx[i] = cell[0];
            gy[i] = cell[1];
        }
        // Both colourings use one layout, so the single gx and gy table serves both images in the
        // pack.
        byte[] game = fontSheet(layout, gx, gy, 0xffe890);
        byte[] menu = fontSheet(layout, gx, gy, 0xffffff);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(pack(game, menu));
        out.writeByte(n);
        for (int[] table : new int[][] { gx, gy, adv }) {
            for (int v : table) {
                out.writeByte(v);
            }
        }
        out.writeByte(FONT_HEIGHT);
        out.writeByte(2);
        out.writeByte(0);
        ByteArrayOutputStream chars = new ByteArrayOutputStream();
        // One offset is written before the lines and one after each, so line i runs from offset i
        // to i + 1. The extra short after the loop repeats the total length before the character
        // bytes.
        out.writeShort(LINES.length + 1);
        out.writeShort(0);
        for (String line : LINES) {
            for (char c : line.toCharArray()) {
                // Spaces become 0xFF and '~' becomes 0xFE. Any character missing from GLYPHS, such
                // as a lower-case letter, gets -1 from indexOf and is therefore stored like a
                // space.
                chars.write(c == ' ' ? -1 : c == '~' ? -2 : GLYPHS.indexOf(c));
            }
            out.writeShort(chars.size());
        }
        out.writeShort(chars.size());
        out.write(chars.toByteArray());
        return bytes.toByteArray();
    }

    static byte[] fontSheet(Sheet layout, int[] gx, int[] gy, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(layout.width, layout.height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < gx.length; i++) {
            String[] rows = GLYPH_ROWS[i].split(" ");
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < rows[r].length(); c++) {
                    if (rows[r].charAt(c) == '1') {
                        // The + 1 on y is the blank top row that FONT_HEIGHT allows for.
                        img.setRGB(gx[i] + c, gy[i] + 1 + r, 0xff000000 | rgb);
                    }
                }
            }
        }
        return toPng(img);
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        // The four scroll-bar cells, 7 pixels wide, side by side with no gap.
        int[] cellColours = { 0x400a00, 0xffde43, 0x8a1700, 0xeb5145 };
        BufferedImage cells = new BufferedImage(28, 6, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 28; x++) {
            for (int y = 0; y < 6; y++) {
                // x / 7 picks the cell, so columns 0 to 6 take the first colour and 21 to 27 the
                // last.
                cells.setRGB(x, y, 0xff000000 | cellColours[x / 7]);
            }
        }
        write("n", pack(block(96, 104, 0x2a4d8f), block(112, 28, 0xeb5145), toPng(cells)));
        write("fnt", font());
        ByteArrayOutputStream sounds = new ByteArrayOutputStream();
        // Nine records, each a length byte of 8 and then eight bytes; record 2 is 0x28 to 0x2f.
        for (int i = 0; i < 9; i++) {
            sounds.write(8);
            for (int j = 0; j < 8; j++) {
                sounds.write(0x20 + i * 4 + j);
            }
        }
        write("s", sounds.toByteArray());
        writeLevels();
    }

    // ---- sprites, levels and rule tables ----

    static final int[] ACTOR_COLOURS = { 0xc62828, 0xef8a17, 0x8e24aa, 0x6d4c41, 0x00897b, 0x546e7a, 0xad1457 };
    static final int[] PORTRAIT_COLOURS = { 0x3d6fe0, 0x2e7d32, 0x6a1b9a, 0xf9a825 };
    /** Scrolling shots per direction 1..10: x, y, w, h, dx, dy, life. */
    static final int[][] SHOTS = {
        { -6, -38, 2, 4, -2, -8, 12 }, { -12, -36, 3, 3, -6, -6, 14 }, { -16, -32, 4, 2, -8, 0, 16 },
        { -12, -24, 3, 3, -6, 6, 14 }, { 4, -38, 2, 4, 2, -8, 12 }, { 9, -36, 3, 3, 6, -6, 14 },
        { 12, -32, 4, 2, 8, 0, 16 }, { 9, -24, 3, 3, 6, 6, 14 }, { -1, -12, 2, 4, 0, 8, 12 },
        { -14, -32, 6, 2, 6, 0, 20 },
    };
    /** Hit boxes of object types 7..12 (cover, health, flag, ammo, grenade, exit). */
    static final int[][] OBJECTS = {
        { 16, 24, 0x8d6e63 }, { 10, 8, 0xff80ab }, { 8, 12, 0xffffff }, { 10, 8, 0xfdd835 },
        { 8, 8, 0x43a047 }, { 16, 32, 0x00e5ff },
    };
    /** Pickups of the lane mode and the instructions legend: health, ammo, grenade. */
    static final int[][] PICKUPS = { { 10, 8, 0xff80ab }, { 10, 8, 0xfdd835 }, { 8, 8, 0x43a047 } };

    /** Player composites: legs 1..4, crouched legs 5, body with gun 6..9, body for melee 10..13,
     * block 14, melee 15, stagger 16, fire 17..20, throw 21..22, death 23..25. */
    static final int[] PLAYER_STATS = { 1, 5, 6, 10, 14, 15, 16, 17, 21, 23, 3 };

    static Sprites scrollingSprites(Sheet player, Sheet actors, Sheet things) {
        // The 200 parts and 158 composites fix the table sizes. Composites never set keep list 0
        // and draw nothing.
        Sprites c = new Sprites(200, 158);
        c.part(1, 0, player, 8, 14, 0x1c2f80);
        c.part(2, 0, player, 12, 20, 0x3d6fe0);
        c.part(3, 0, player, 8, 3, 0x9a9a9a);
        c.part(4, 0, player, 4, 4, 0xfff14a);
        c.part(5, 0, player, 5, 4, 0x8fb4ff);
        c.part(6, 0, player, 3, 16, 0x5ee0ff);
        c.part(7, 0, player, 22, 8, 0x3d6fe0);
        c.part(8, 0, player, 8, 6, 0x1c2f80);
        c.part(9, 0, player, 4, 4, 0x2f7d32);
        // The offsets put each part's bottom on the anchor: legs 8×14 at (-4, -14). The 12×20 body
        // at y -34 ends at -14 and so sits on top of the legs.
        c.set(1, 4, c.list(1, -4, -14));
        c.set(5, 5, c.list(8, -4, -6));
        c.set(6, 9, c.list(2, -6, -34, 3, 4, -28));
        c.set(10, 13, c.list(2, -6, -34));
        c.set(14, 14, c.list(2, -6, -34, 6, 6, -34));
        c.set(15, 15, c.list(2, -6, -34, 5, 6, -28));
        c.set(16, 16, c.list(2, -8, -32));
        c.set(17, 20, c.list(2, -6, -34, 3, 4, -28, 4, 12, -30));
        c.set(21, 22, c.list(2, -6, -34, 9, 4, -38));
        // The death frames lay the 22×8 part flat, centred, with its bottom on the anchor.
        c.set(23, 25, c.list(7, -11, -8));
        c.part(10, 1, actors, 8, 14, 0x404040);
        c.part(11, 1, actors, 8, 6, 0x404040);
        c.set(139, 139, c.list(10, -4, -14));
        c.set(140, 140, c.list(11, -4, -6));
        c.set(141, 144, c.list(10, -4, -14));
        // Actor type t: standing 26 + 16t .. + 3, attack + 4 .. + 10, death + 12 .. + 14.
        for (int t = 0; t < 7; t++) {
            int p = 20 + t * 4;
            c.part(p, 1, actors, 12, 20, ACTOR_COLOURS[t]);
            // Type 2 gets a green weapon part where the other types get grey.
            c.part(p + 1, 1, actors, 8, 3, t == 2 ? 0x2f7d32 : 0x9a9a9a);
            c.part(p + 2, 1, actors, 22, 8, ACTOR_COLOURS[t]);
            c.part(p + 3, 1, actors, 4, 4, 0xfff14a);
            int base = 26 + t * 16;
            c.set(base, base + 3, c.list(p, -6, -34, p + 1, 4, -28));
            c.set(base + 4, base + 11, c.list(p, -6, -34, p + 1, 4, -28, p + 3, 12, -30));
            c.set(base + 12, base + 14, c.list(p + 2, -11, -8));
        }
        c.part(50, 2, things, 48, 6, 0xcfd8dc);
        // Five squares growing by 4 from 8 to 24, composites 145 to 149, each standing on its
        // point through feet.
        for (int i = 0; i < 5; i++) {
            c.part(51 + i, 2, things, 8 + 4 * i, 8 + 4 * i, 0xff6f00);
            c.set(145 + i, 145 + i, c.feet(51 + i));
        }
        c.part(56, 2, things, 4, 4, 0x1b5e20);
        c.set(150, 153, c.list(56, -2, -2));
        c.part(57, 2, things, 4, 4, 0xffffff);
        c.set(154, 157, c.list(57, -2, -2));
        // Parts 160 to 165 take their size from the OBJECTS hit boxes, so what is drawn matches
        // the box.
        for (int i = 0; i < OBJECTS.length; i++) {
            c.part(160 + i, 2, things, OBJECTS[i][0], OBJECTS[i][1], OBJECTS[i][2]);
        }
        c.part(166, 2, things, 12, 8, 0xffeb3b);
        c.part(177, 2, things, 6, 2, 0xffb300);
        c.part(178, 2, things, 6, 2, 0xffb300);
        // Only the first nine SHOTS rows get a part, 179 to 187; the tenth row is written to d
        // only.
        for (int d = 0; d < 9; d++) {
            c.part(179 + d, 2, things, SHOTS[d][2], SHOTS[d][3], 0xffff00);
        }
        for (int i = 0; i < 4; i++) {
            c.part(192 + i, 2, things, 4, 4, 0xffffff);
            c.part(196 + i, 2, things, 22, 22, PORTRAIT_COLOURS[i]);
        }
        return c;
    }

    /** Lane enemies of kind k (1..4) start at composite 30 + 8 (k - 1). */
    static Sprites laneSprites(Sheet targets, Sheet effects, Sheet pickups, Sheet gun) {
        // Kind 4's frames run from 54 to 61, so 62 composites is the smallest size that holds
        // them.
        Sprites c = new Sprites(72, 62);
        for (int k = 1; k <= 4; k++) {
            c.part(k, 3, targets, 14, 24, ACTOR_COLOURS[k - 1]);
        }
        c.part(5, 3, targets, 4, 4, 0xfff14a);
        c.part(6, 3, targets, 14, 24, 0xffffff);
        for (int k = 1; k <= 4; k++) {
            int base = 30 + (k - 1) * 8;
            // Standing frame base; frames base + 1 to base + 7 add part 5 near the top left.
            c.set(base, base, c.list(k, -7, -24));
            c.set(base + 1, base + 7, c.list(k, -7, -24, 5, -2, -20));
        }
        c.set(14, 15, c.list(6, -7, -24));
        for (int i = 0; i < 5; i++) {
            c.part(7 + i, 4, effects, 8 + 4 * i, 8 + 4 * i, 0xff6f00);
            c.set(16 + i, 16 + i, c.feet(7 + i));
        }
        // dx is 9 minus half the width, so every square is centred on x 9. The red ones, 4, 8 and
        // 12 wide, get 7, 5 and 3. The orange ones, 3, 6 and 9 wide, get 8, 6 and 5 after integer
        // halving.
        for (int i = 0; i < 3; i++) {
            c.part(12 + i, 4, effects, 4 + 4 * i, 4 + 4 * i, 0xe53935);
            c.set(21 + i, 21 + i, c.list(12 + i, 9 - (2 + 2 * i), 0));
            c.part(15 + i, 4, effects, 3 + 3 * i, 3 + 3 * i, 0xffa726);
            c.set(24 + i, 24 + i, c.list(15 + i, 9 - (3 + 3 * i) / 2, 0));
        }
        c.part(49, 6, gun, 10, 14, 0x9a9a9a);
        c.part(50, 6, gun, 3, 3, 0xffff00);
        for (int i = 0; i < 3; i++) {
            // Same sizes as the PICKUPS boxes that writeLevels also writes into d's lane block.
            c.part(51 + i, 5, pickups, PICKUPS[i][0], PICKUPS[i][1], PICKUPS[i][2]);
        }
        for (int i = 0; i < 4; i++) {
            c.part(64 + i, 6, gun, 22, 22, PORTRAIT_COLOURS[i]);
            c.part(68 + i, 6, gun, 4, 4, 0xffffff);
        }
        return c;
    }

    /** Tiles: 0 air, 1 floor, 2 wall, 3 ground, 4 lift shaft, 5 lane backdrop, 6 counter, 7 range floor. */
    static final String TILE_CHARS = ".=#g|bcf";
    /**
     * One class per TILE_CHARS entry, written as the last table of the l file.
     */
    static final int[] TILE_CLASS = { 0, 2, 3, 3, 1, 0, 3, 2 };

    static byte[] tiles() throws IOException {
        // Eight 16×16 tiles side by side; tile t starts at x 16t, the offset writeLevels records
        // for it.
        BufferedImage img = new BufferedImage(128, 16, BufferedImage.TYPE_INT_ARGB);
        int[] fill = { 0x263238, 0x263238, 0x8d3b2b, 0x4e342e, 0x263238, 0x1a1a2e, 0x795548, 0x616161 };
        for (int t = 0; t < 8; t++) {
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    int rgb = fill[t];
                    // The floor tile's bottom four rows and the shaft tile's two outer columns on
                    // each side get their own colour.
                    if (t == 1 && y >= 12) {
                        rgb = 0x9e9e9e;
                    } else if (t == 4 && (x < 2 || x > 13)) {
                        rgb = 0x607d8b;
                    }
                    img.setRGB(t * 16 + x, y, 0xff000000 | rgb);
                }
            }
        }
        return toPng(img);
    }

    /** A scrolling level: objects are type, x, y, then objData's wave delay, behaviour, [17], timer. */
    static class Scroll {
        /**
         * map is rows of TILE_CHARS, and x, y is the start written after the bucket fields. waves
         * and lift hold indices into objects.
         */
        String[] map;
        int x, y, variant;
        final List<int[]> objects = new ArrayList<>();
        final List<int[]> waves = new ArrayList<>();
        int[] lift;

        /**
         * The returned index is what waves and lift refer to. data fills slots 3 to 6; missing
         * values stay 0, and more than four would overflow the array.
         */
        int add(int type, int x, int y, int... data) {
            int[] o = new int[7];
            o[0] = type;
            o[1] = x;
            o[2] = y;
            System.arraycopy(data, 0, o, 3, data.length);
            objects.add(o);
            return objects.size() - 1;
        }
    }

    static Scroll meleeLevel() {
        Scroll s = new Scroll();
        s.map = new String[10];
        for (int r = 0; r < 10; r++) {
            // Columns 0 to 13 have floor at row 8 over ground. Columns 17 to 39 rise to a floor at
            // row 5 with wall below. Columns 14 to 16 carry the shaft tile at row 5 and floor at
            // row 8, joining both heights.
            String left = r < 8 ? "." : r == 8 ? "=" : "g";
            String shaft = r < 5 ? "." : r == 5 ? "|" : r < 8 ? "." : r == 8 ? "=" : "g";
            String right = r < 5 ? "." : r == 5 ? "=" : "#";
            s.map[r] = left.repeat(14) + shaft.repeat(3) + right.repeat(23);
        }
        s.x = 40;
        s.y = 140;
        s.add(8, 110, 140);
        s.add(127, 224, 141);
        // Two type-60 ends at x 224, one at y 141 and one at y 93. Their indices follow a leading
        // 0 in lift.
        int lower = s.add(60, 224, 141);
        int upper = s.add(60, 224, 93);
        s.lift = new int[] { 0, lower, upper };
        s.add(9, 276, 92);
        s.add(0, 380, 92, 0, 3, 0, 0);
        s.add(30, 470, 92);
        // Both wave members are kept out of every bucket and reached through the wave only. The
        // second has 15 in its first data slot.
        int first = s.add(0, 1, 92, 0, 3, 0, 0);
        int second = s.add(0, 0, 92, 15, 3, 0, 0);
        s.waves.add(new int[] { first, second });
        s.add(12, 600, 92);
        return s;
    }

    static Scroll gunLevel(int variant) {
        Scroll s = new Scroll();
        s.map = new String[10];
        for (int r = 0; r < 10; r++) {
            // One 40-column strip: air, a floor at row 8, ground at row 9.
            s.map[r] = (r < 8 ? "." : r == 8 ? "=" : "g").repeat(40);
        }
        s.x = 40;
        s.y = 140;
        s.variant = variant;
        s.add(10, 90, 140);
        s.add(11, 120, 140);
        s.add(1, 260, 140, 0, 2, 0, 0);
        s.add(7, 300, 140);
        s.add(2, 345, 140, 0, 2, 0, 0);
        s.add(8, 400, 140);
        s.add(30, 460, 140);
        int member = s.add(1, 1, 140, 0, 2, 0, 0);
        s.waves.add(new int[] { member });
        s.add(12, 600, 140);
        return s;
    }

    static void map(DataOutputStream out, String[] map) throws IOException {
        // Width then height as shorts, then one byte per tile row by row. A character missing from
        // TILE_CHARS becomes 0xFF.
        out.writeShort(map[0].length());
        out.writeShort(map.length);
        for (String row : map) {
            for (char ch : row.toCharArray()) {
                out.writeByte(TILE_CHARS.indexOf(ch));
            }
        }
    }

    /**
     * 64 pixels, four 16-pixel tiles, per bucket.
     */
    static final int BUCKET_W = 64;

    static byte[] scrollRecord(Scroll s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A first byte of 0 marks a scrolling record; laneRecord writes 1, and writeLevels
        // branches on this byte.
        out.writeByte(0);
        out.writeByte(0);
        map(out, s.map);
        out.writeShort(BUCKET_W);
        out.writeShort(1024);
        out.writeShort(s.x);
        out.writeShort(s.y);
        out.writeByte(s.variant);
        // One byte each for the counts and indices, so a level holds at most 255 objects.
        out.writeByte(s.objects.size());
        for (int[] o : s.objects) {
            out.writeByte(o[0]);
            out.writeShort(o[1]);
            out.writeShort(o[2]);
        }
        // A second per-object table: a 0 and then the four data slots.
        out.writeByte(s.objects.size());
        for (int[] o : s.objects) {
            out.writeByte(0);
            for (int i = 3; i < 7; i++) {
                out.writeByte(o[i]);
            }
        }
        if (s.lift == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            out.writeByte(0);
            for (int v : s.lift) {
                out.writeByte(v);
            }
        }
        // The bucket under the camera lists, by ascending x, what that camera can reach. Wave
        // members and lift ends are found through their lists only.
        List<Integer> members = new ArrayList<>();
        for (int[] wave : s.waves) {
            for (int m : wave) {
                members.add(m);
            }
        }
        // A 40-column map is 640 pixels, giving 640 / 64 + 1 = 11 buckets.
        int buckets = s.map[0].length() * 16 / BUCKET_W + 1;
        List<List<Integer>> lists = new ArrayList<>();
        int total = 0;
        for (int b = 0; b < buckets; b++) {
            List<Integer> list = new ArrayList<>();
            for (int i = 0; i < s.objects.size(); i++) {
                int[] o = s.objects.get(i);
                // Types 60 (lift ends) and others between 13 and 29 or 51 and 99 are left out of
                // every bucket.
                boolean listed = o[0] <= 12 || (o[0] >= 30 && o[0] <= 50) || o[0] >= 100;
                // Bucket b takes x from 64b - 80 to 64b + 240; bucket 0 spans -80 to 240 and
                // bucket 3 spans 112 to 432. One object can appear in several buckets.
                if (listed && !members.contains(i) && o[1] >= b * BUCKET_W - 80 && o[1] <= (b + 1) * BUCKET_W + 176) {
                    list.add(i);
                }
            }
            // List.sort is stable, so objects at equal x keep their index order.
            list.sort((a, c) -> s.objects.get(a)[1] - s.objects.get(c)[1]);
            lists.add(list);
            total += list.size();
        }
        out.writeByte(buckets);
        out.writeByte(1);
        out.writeShort(total);
        for (List<Integer> list : lists) {
            out.writeByte(list.size());
            for (int i : list) {
                out.writeByte(i);
            }
        }
        out.writeByte(s.waves.size());
        out.writeByte(members.size());
        for (int[] wave : s.waves) {
            out.writeByte(wave.length);
            for (int m : wave) {
                out.writeByte(m);
            }
        }
        return bytes.toByteArray();
    }

    /** A lane level: four lanes, the third one dropped. */
    static byte[] laneRecord(int portrait) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeByte(0);
        String[] map = new String[8];
        for (int r = 0; r < 8; r++) {
            // Rows 0 to 3 take tile 5, rows 4 and 5 tile 6, and rows 6 and 7 tile 7.
            map[r] = (r < 4 ? "b" : r < 6 ? "c" : "f").repeat(8);
        }
        map(out, map);
        out.writeByte(portrait);
        out.writeByte(3);
        int[] xs = { 22, 50, 78, 106 };
        for (int l = 0; l < 4; l++) {
            out.writeShort(xs[l]);
            out.writeShort(64);
            // Four lanes at fixed x values, each followed by 64 and a flag that is 1 only for
            // index 2.
            out.writeShort(l == 2 ? 1 : 0);
        }
        return bytes.toByteArray();
    }

    static void writeLevels() throws IOException {
        Sheet player = new Sheet(), actors = new Sheet(), things = new Sheet();
        Sheet targets = new Sheet(), effects = new Sheet(), pickups = new Sheet(), gun = new Sheet();
        // The sprite builders fill the sheets, so they have to run before the p pack is made, or
        // each image would be an empty 1×1.
        write("c1", scrollingSprites(player, actors, things).bytes());
        write("c2", laneSprites(targets, effects, pickups, gun).bytes());
        // The pack order matches the slot numbers given to parts: player 0 through gun 6.
        write("p", pack(player.png(), actors.png(), things.png(), targets.png(), effects.png(), pickups.png(), gun.png()));
        write("f", pack(tiles()));

        // Records 0 and 1 play by the melee rules, 2 and up by the gun rules; 3, 5 and 7 are lanes.
        byte[][] records = {
            scrollRecord(meleeLevel()), scrollRecord(meleeLevel()), scrollRecord(gunLevel(1)), laneRecord(0),
            scrollRecord(gunLevel(2)), laneRecord(1), scrollRecord(gunLevel(3)), laneRecord(2),
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(records.length);
        // Each record has a ushort length prefix so a reader can step over it.
        for (byte[] r : records) {
            out.writeShort(r.length);
            out.write(r);
        }
        out.writeByte(1);
        // 25 is the byte count that follows: a count byte plus eight offsets, eight zeros and
        // eight classes.
        out.writeShort(1 + 3 * TILE_CLASS.length);
        out.writeByte(TILE_CLASS.length);
        for (int t = 0; t < TILE_CLASS.length; t++) {
            out.writeByte(t * 16);
        }
        for (int t = 0; t < TILE_CLASS.length; t++) {
            out.writeByte(0);
        }
        for (int c : TILE_CLASS) {
            out.writeByte(c);
        }
        write("l", bytes.toByteArray());

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeByte(records.length);
        for (byte[] r : records) {
            // Scrolling records get {3, 0, 1, 2} and lane records {2, 3, 4}, so these entries
            // differ in length.
            if (r[0] == 0) {
                out.write(new byte[] { 3, 0, 1, 2 });
            } else {
                out.write(new byte[] { 2, 3, 4 });
            }
        }
        // Lane block: per enemy kind base frame, frame modulo, last attack frame, leave frame,
        // cost and waiting time; the pickup boxes; the shot path as x, height pairs.
        ByteArrayOutputStream lane = new ByteArrayOutputStream();
        for (int k = 0; k < 4; k++) {
            // Base frames 30, 38, 46 and 54 are the lane composites that laneSprites gives each
            // kind.
            lane.write(new byte[] { (byte) (30 + k * 8), 2, 3, 5, 125, 30 });
        }
        for (int[] p : PICKUPS) {
            lane.write(p[0]);
            lane.write(p[1]);
        }
        // Eight points, each an x byte of 0xFF and a height. The count byte before them, 16, is
        // the number of bytes that follow.
        int[] heights = { 10, 20, 30, 40, 48, 54, 58, 60 };
        lane.write(heights.length * 2);
        for (int h : heights) {
            lane.write(-1);
            lane.write(h);
        }
        // The length prefix lets the lane block be stepped over.
        out.writeShort(lane.size());
        out.write(lane.toByteArray());
        // Scrolling block.
        for (int[] shot : SHOTS) {
            for (int v : shot) {
                out.writeByte(v);
            }
        }
        for (int d = 0; d < 8; d++) {
            out.writeByte(SHOTS[d][0]);
            out.writeByte(SHOTS[d][1]);
        }
        for (int[] o : OBJECTS) {
            out.writeByte(o[0]);
            out.writeByte(o[1]);
        }
        for (int i = 0; i < 2; i++) {
            out.write(new byte[] { 48, 0, 50, 0 });
        }
        // The same PLAYER_STATS row is written four times.
        for (int v = 0; v < 4; v++) {
            for (int stat : PLAYER_STATS) {
                out.writeByte(stat);
            }
        }
        // Standing, attack and death starts per actor type, matching scrollingSprites: type 1
        // gives 42, 46 and 54.
        for (int t = 0; t < 7; t++) {
            out.writeShort(26 + t * 16);
            out.writeShort(26 + t * 16 + 4);
            out.writeShort(26 + t * 16 + 12);
        }
        // Per actor type: weapon (0 shot, 1 melee or grenade), cooldown, attack frames, attack
        // tick (type 0 fights hand to hand, so its tick never comes).
        out.write(new byte[] { 1, 0, 1, 0, 0, 0, 0 });
        out.write(new byte[] { 10, 25, 40, 25, 25, 25, 25 });
        out.write(new byte[] { 2, 3, 3, 3, 3, 3, 3 });
        out.write(new byte[] { 100, 4, 3, 4, 4, 4, 4 });
        write("d", bytes.toByteArray());
    }
}
