/*
 * Computes a whole structure as a 3D grid of block codes before anything is placed. plan() creates
 * an empty grid and runs the builder passes in a fixed order, each writing through
 * set/clear/setIfAir, so a later pass overwrites an earlier one wherever they meet. While
 * building, passes mark standable cells in stand, tag them in section, and append spots, chests
 * and veil indices. tidySteps then re-faces walkable stairs against their neighbours. The last
 * pass, light(), prunes stand, paves, floods light through the grid and keeps adding inlays or
 * lamps until no standing cell below level 10 remains or is left unhandled.
 */
package com.pelnovex.binding.backofsky;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every block of the whorl, worked out before a single one is placed.
 *
 * <h2>Indexing</h2>
 * <p>x innermost, then z, then y, all shifted to zero-based. x and z run
 * -{@link #R}..{@link #R}; y runs from {@link #Y0} for {@link #NY} layers.</p>
 */
public final class WhorlPlan {

    /**
     * Light level standing cells are meant to reach; light() treats cells below 10 as dark and
     * works on them one at a time.
     */
    public static final int LEAST = 10;

    /**
     * x and z each run from -118 to 118, so NX = NZ = 237 cells per row.
     */
    static final int R = 118, NX = 2 * R + 1, NZ = 2 * R + 1;
    /**
     * y runs from 56 to 220 inclusive (56 + 165 layers, exclusive end at 221).
     */
    static final int Y0 = 56, NY = 165;

    /**
     * One code per cell in idx order: material ordinal in the low byte and variant in bits 8..14,
     * so 0 means AIR with variant 0. The array holds 165 × 237 × 237 = 9,267,885 entries.
     */
    final short[] grid = new short[NY * NZ * NX];
    /**
     * Cells a walker can occupy, indexed like grid; passes set and clear bits freely and light()
     * prunes the survivors.
     */
    final BitSet stand = new BitSet(NY * NZ * NX);
    /**
     * Section ordinal for each cell, written only by standAt; noStand leaves the byte behind, so
     * it is meaningful only where stand is or was set.
     */
    final byte[] section = new byte[NY * NZ * NX];

    /**
     * Facings 0..3 as facing() returns them: north is -z, east +x, south +z, west -x, the same
     * order as the d4 tables in tidySteps. TOP is the bit OR-ed into a stair variant for an
     * upside-down stair, as in 4 | facing(...).
     */
    public static final int N = 0;
    public static final int E = 1;
    public static final int S = 2;
    public static final int W = 3;
    public static final int TOP = 4;
    /**
     * Axis values stored above the light level in a glow variant; the heart's overhead artery
     * picks AXIS_X or AXIS_Z by which way it runs.
     */
    public static final int AXIS_Y = 0;
    public static final int AXIS_X = 1;
    public static final int AXIS_Z = 2;
    /**
     * Bit 8 marks a stair as a walkable step; every road, tower, drift and nave step sets it,
     * tidySteps only reworks stairs that have it, and lightOf gives such stairs STEP_LIGHT.
     */
    public static final int LIT = 8;
    public static final int STEP_LIGHT = 12;
    /**
     * Slab variants: plainFloor accepts a top slab (1) as a floor to inlay, and lowerAt treats a
     * bottom slab (0) as lower ground.
     */
    public static final int SLAB_BOTTOM = 0;
    public static final int SLAB_TOP = 1;
    /**
     * Door-stone channels, stored above the two ring bits: doorStone returns NONE for plain stone,
     * HUB near the centre and GLOBE, PEARL, HEART for spokes 0, 1, 2; lightOf gives channel MARK a
     * light of 4.
     */
    public static final int CH_NONE = 0;
    public static final int CH_HUB = 1;
    public static final int CH_GLOBE = 2;
    public static final int CH_PEARL = 3;
    public static final int CH_HEART = 4;
    public static final int CH_MARK = 5;

    /**
     * x varies fastest, then z, then y. idx(-118, 56, -118) is 0 and idx(118, 220, 118) is
     * 9,267,884, the last cell; callers must check in() first because nothing here does.
     */
    static int idx(int x, int y, int z) {
        return ((y - Y0) * NZ + (z + R)) * NX + (x + R);
    }

    /**
     * The only bounds guard; set, clear, mat, standAt and noStand all go through it, so writes
     * outside the grid are silently dropped.
     */
    static boolean in(int x, int y, int z) {
        return x >= -R && x <= R && z >= -R && z <= R && y >= Y0 && y < Y0 + NY;
    }

    /**
     * Inverse of idx along x: the remainder of the flat index by NX, shifted back by R.
     */
    public static int xOf(int i) {
        return i % NX - R;
    }

    /**
     * Divides away x, then takes the remainder by NZ to drop the y layer.
     */
    public static int zOf(int i) {
        return i / NX % NZ - R;
    }

    /**
     * Each layer holds NX × NZ cells, so the quotient is the layer count above Y0.
     */
    public static int yOf(int i) {
        return i / (NX * NZ) + Y0;
    }

    /**
     * Size of grid, stand and section; loops over all cells run 0 until this.
     */
    public static int cells() {
        return NX * NY * NZ;
    }

    /**
     * Raw code with no bounds check; i must come from idx or the cells() range.
     */
    public int code(int i) {
        return grid[i];
    }

    /**
     * Cells outside the grid read as 0, which is AIR.
     */
    public int code(int x, int y, int z) {
        return in(x, y, z) ? grid[idx(x, y, z)] : 0;
    }

    /**
     * Only the low byte selects the material, so Mat must keep fewer than 256 constants.
     */
    public static Mat matOf(int code) {
        return Mat.VALUES[code & 0xff];
    }

    /**
     * Seven bits after the material byte; bit 15 is never read.
     */
    public static int variantOf(int code) {
        return code >> 8 & 0x7f;
    }

    /**
     * Variants are meant to fit in 0..127, so the result stays within a positive short when the
     * caller casts it.
     */
    static int code(Mat mat, int variant) {
        return mat.ordinal() | variant << 8;
    }

    /**
     * Variant 0 is the plain form of any material.
     */
    void set(int x, int y, int z, Mat mat) { set(x, y, z, mat, 0); }

    /**
     * Overwrites whatever was there, including stand-related blocks; standability is tracked
     * separately and not touched here.
     */
    void set(int x, int y, int z, Mat mat, int variant) {
        if (in(x, y, z)) grid[idx(x, y, z)] = (short) code(mat, variant);
    }

    /**
     * Used for masonry under roads and landings so it only fills empty cells and never replaces
     * what an earlier pass built.
     */
    void setIfAir(int x, int y, int z, Mat mat, int variant) {
        if (in(x, y, z) && grid[idx(x, y, z)] == 0) grid[idx(x, y, z)] = (short) code(mat, variant);
    }

    /**
     * Writes 0, which decodes as AIR with variant 0.
     */
    void clear(int x, int y, int z) {
        if (in(x, y, z)) grid[idx(x, y, z)] = 0;
    }

    /**
     * Out-of-grid cells decode as AIR, which lets neighbour checks at the edge go ahead without
     * their own bounds test.
     */
    Mat mat(int x, int y, int z) {
        return in(x, y, z) ? matOf(grid[idx(x, y, z)]) : Mat.AIR;
    }

    /** Whether the cell is air; cells outside the grid count as air. */
    boolean air(int x, int y, int z) {
        // Compares the decoded material, so AIR with a nonzero variant would still count as air.
        return mat(x, y, z) == Mat.AIR;
    }

    /**
     * Marks the cell and records its section; a later call for the same cell replaces the section,
     * so the last pass to claim a cell owns it.
     */
    void standAt(int x, int y, int z, WhorlShape.Section sec) {
        if (!in(x, y, z)) return;
        int i = idx(x, y, z);
        stand.set(i);
        section[i] = (byte) sec.ordinal();
    }

    /**
     * Clears only the stand bit; the section byte stays as it was.
     */
    void noStand(int x, int y, int z) {
        if (in(x, y, z)) stand.clear(idx(x, y, z));
    }

    /**
     * The palette. Each material carries the light it gives off and whether it
     * is opaque.
     */
    public enum Mat {
        /**
         * AIR must stay the first constant: a zero grid entry decodes to ordinal 0, and air(),
         * setIfAir and the light flood all rely on that. Reordering constants changes the meaning
         * of every stored code.
         */
        AIR(0, false),
        WHORLSTONE(0, true), BRICKS(0, true), TILES(0, true), PILLAR(0, true),
        STAIRS(0, true), SLAB(0, true),
        /**
         * STARGLASS counts as opaque yet shines at 15, so it blocks light spread while seeding it;
         * STAR_LAMP is not opaque and shines at 14.
         */
        STARGLASS(15, true), STAR_LAMP(14, false),
        CUPOLA_GLASS(0, true),
        WAYLIGHT(4, false), UPDRAFT_VENT(7, true),
        DOOR_STONE(0, true),
        GLOBE_SOCKET(5, false), PEARL_SOCKET(5, false), HEART_SOCKET(5, false),
        CHEST(0, false),
        CANDLES(0, false), CHAIN(0, false), BELL(0, false),
        BRASS(0, true), CARPET(0, false), LANTERN(15, false),
        VOID_STONE(0, true), VOID_GLASS(0, false), WATCHING_EYE(0, true),
        SCLERA(0, true), IRIS(3, true), PUPIL(0, true), MIRE(0, true),
        DEEPSTONE(0, true), DEEPSTONE_BRICKS(0, true), ABYSSAL_PILLAR(0, false),
        TENTACLE_SPROUT(2, false), SIGIL_LAMP(15, true),
        /** Light lives in the variant. */
        FLESH(0, true), BONE_MASS(0, true), HEART_BLOCK(0, true), ARTERY(0, true),
        GRASS(0, true), DIRT(0, true), COARSE_DIRT(0, true), STONE(0, true),
        COBBLESTONE(0, true), MOSSY_COBBLESTONE(0, true), OAK_LOG(0, true),
        OAK_LEAVES(0, false),
        SHORT_GRASS(0, false), POPPY(0, false), DANDELION(0, false), CORNFLOWER(0, false),
        OXEYE_DAISY(0, false), AZURE_BLUET(0, false),
        /** The gate curtains; the variant is the gate index. */
        VEIL(0, false);

        /**
         * Cached once so matOf does not copy the array on every call.
         */
        static final Mat[] VALUES = values();

        /** Light this block emits, 0..15. */
        public final int light;
        /** Whether the block is opaque. */
        public final boolean opaque;

        /**
         * light is the default emission; lightOf overrides it for stairs, door stones, candles and
         * the organic blocks.
         */
        Mat(int light, boolean opaque) {
            this.light = light;
            this.opaque = opaque;
        }
    }

    /** Door variant: ring (0..3) in the low two bits, channel above. */
    public static int door(int ring, int channel) {
        // ring uses bits 0..1 and channel bits 2..4. Example: door(2, 3) = 2 | 12 = 14, and
        // lightOf reads the channel back as 14 >> 2 & 7 = 3.
        return ring | channel << 2;
    }

    /** Glow variant: light level in the low four bits, axis above. */
    public static int glow(int level, int axis) {
        // level must fit in four bits; axis sits above it. Example: glow(6, 1) = 6 | 16 = 22, and
        // lightOf reads back 22 & 0xf = 6.
        return level | axis << 4;
    }

    /** Light a block with this code gives off. */
    public static int lightOf(int code) {
        // Splits the code into material and variant; the switch below decides which of the two
        // carries the light.
        Mat m = matOf(code);
        int v = variantOf(code);
        return switch (m) {
            // A walkable step (bit 8) gives 12 whether or not other bits are set; other stairs are
            // dark.
            case STAIRS -> (v & 8) != 0 ? 12 : 0;
            // Only door stones on channel 5 shine, at 4.
            case DOOR_STONE -> (v >> 2 & 7) == 5 ? 4 : 0;
            // The variant is the candle count, clamped to 1..4, giving light 3 to 12; variant 0
            // still counts as one candle.
            case CANDLES -> 3 * Math.max(1, Math.min(4, v));
            // The glow level is the low four bits of the variant; arteries never go below 2.
            // Example: FLESH with glow(9, 0) gives 9, ARTERY with glow(0, 0) gives 2.
            case FLESH, BONE_MASS, HEART_BLOCK, ARTERY -> Math.max(m == Mat.ARTERY ? 2 : 0, v & 0xf);
            default -> m.light;
        };
    }

    /** A marker for something to spawn or place later. */
    public record Spot(String kind, int x, int y, int z, float facing) {}

    /** A chest to fill with loot. */
    public record Chest(int x, int y, int z, int facing, String table) {}

    /** Whether the rail cell at this column is left open. */
    interface GapFn { boolean gap(int x, int z, double yawDeg, double along); }

    /**
     * Callback per x,z column from disc and annulus; the caller supplies the height.
     */
    interface CellFn { void at(int x, int z); }

    /**
     * Column predicate, used as a road's keep-out test.
     */
    interface CellTest { boolean test(int x, int z); }

    /**
     * Filled during plan() in pass order; nothing here reads it back.
     */
    public final List<Spot> spots = new ArrayList<>();
    /**
     * Each chest is recorded both here and as a CHEST block in grid, with the same facing.
     */
    public final List<Chest> chests = new ArrayList<>();
    /** Veil grid indices per gate. */
    public final List<List<Integer>> veils = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

    /** Build the plan. */
    public static WhorlPlan plan() {
        // Pass order matters: later passes overwrite earlier blocks, drift() must fill bridgeDeck
        // before singingWall() reads it, gates() must stand before veils() fill the air under
        // their lintels, tidySteps() must see every stair, and light() must run last because it
        // reads the finished grid.
        WhorlPlan p = new WhorlPlan();
        p.funnel();
        p.bottom();
        p.cupola();
        p.brim();
        p.brimStair();
        p.fold();
        p.nave();
        p.tower();
        p.drift();
        p.singingWall();
        p.lastStair();
        p.forecourt();
        p.door();
        p.gates();
        p.waylights();
        p.tidySteps();
        p.veils();
        p.guardians();
        p.light();
        return p;
    }

    // ---------------------------------------------------------------- primitives

    /** A disc on the x,z plane, its height the caller's business. */
    static void disc(double cx, double cz, double r, CellFn fn) {
        // Scans the bounding square with floor/ceil ends and keeps cells whose integer centre lies
        // within r, boundary included. Example: cx 0.5, r 1 scans x from -1 to 2 and keeps x 0 and
        // 1 on z = cz.
        for (int x = (int) Math.floor(cx - r); x <= (int) Math.ceil(cx + r); x++)
            for (int z = (int) Math.floor(cz - r); z <= (int) Math.ceil(cz + r); z++)
                if ((x - cx) * (x - cx) + (z - cz) * (z - cz) <= r * r) fn.at(x, z);
    }

    /**
     * Centred on the y axis; the test is half-open (rIn ≤ r < rOut), so annuli that share a bound
     * never claim the same column twice.
     */
    static void annulus(double rIn, double rOut, CellFn fn) {
        int m = (int) Math.ceil(rOut);
        for (int x = -m; x <= m; x++)
            for (int z = -m; z <= m; z++) {
                // Doubles before squaring so large coordinates cannot overflow int arithmetic.
                double r = Math.sqrt((double) x * x + (double) z * z);
                if (r >= rIn && r < rOut) fn.at(x, z);
            }
    }

    static double radius(int x, int z) {
        return Math.sqrt((double) x * x + (double) z * z);
    }

    /**
     * Deterministic scatter: the same inputs in the same order always give the same value, so
     * decorations land the same way on every build.
     */
    static double hash(int... v) {
        long h = 0x9E3779B97F4A7C15L;
        for (int k : v) {
            // Mixes each input into the state before rotating, so changing any argument or their
            // order changes the result.
            h ^= k * 0xC2B2AE3D27D4EB4FL;
            h = Long.rotateLeft(h, 31) * 1609587929392839161L;
        }
        h ^= h >>> 29;
        // Keeps the top 53 bits and scales by 2^-53, so the result lies in [0, 1).
        return (h >>> 11) * 0x1p-53;
    }

    /**
     * The larger of |dx| and |dz| wins; ties fall to the z branch. Example: facing(1, 1) = 2
     * (south), facing(0, 0) = 0 (north).
     */
    static int facing(double dx, double dz) {
        return Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? 1 : 3) : (dz > 0 ? 2 : 0);
    }

    /**
     * Samples about three points per block of length, at least two points, so the voxel line has
     * no gaps.
     */
    void line(double ax, double ay, double az, double bx, double by, double bz, Mat mat, int variant) {
        double len = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
        // Example: a segment of length 4.5 gives n = 14, i.e. fifteen samples.
        int n = Math.max(1, (int) Math.ceil(len * 3));
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            set((int) Math.floor(ax + (bx - ax) * t + 0.5), (int) Math.floor(ay + (by - ay) * t),
                    (int) Math.floor(az + (bz - az) * t + 0.5), mat, variant);
        }
    }

    // ------------------------------------------------------------------ the keel

    /** The funnel wall, with tile bands every sixteen blocks. */
    private void funnel() {
        // Builds the funnel shell layer by layer from y 63 to 211; the radius comes from
        // WhorlShape.wall(y).
        for (int y = 63; y < 212; y++) {
            double face = WhorlShape.wall(y);
            int yy = y;
            // A two-block shell: the inner half (r < face + 1) is brick, with tiles where (y - 64)
            // % 16 == 15, i.e. y 79, 95, …; the outer half is whorlstone.
            annulus(face, face + 2, (x, z) -> {
                boolean inner = radius(x, z) < face + 1;
                Mat m = (yy - 64) % 16 == 15 && inner ? Mat.TILES
                        : inner ? Mat.BRICKS : Mat.WHORLSTONE;
                set(x, yy, z, m);
            });
            // twelve buttresses of pillar, with starglass down their middle every sixteen blocks
            annulus(face - 1, face, (x, z) -> {
                // The buttresses sit one block inside the face, between face - 1 and face.
                double t = WhorlShape.theta(x, z);
                // off equals minus the angular distance, in degrees, to the nearest multiple of
                // 30, so the twelve buttresses centre on 0°, 30°, …, 330°.
                double off = Math.abs(((t % 30 + 30) % 30) - 15) - 15;
                // Turns that angle into an arc length in blocks at this radius. Example: face 50
                // and 1° off gives 0.87, a pillar; 2° off gives 1.75, no buttress.
                double blocks = -off * Math.PI / 180 * face;
                if (blocks < 1.5) {
                    // Only the middle strip (under half a block off centre) gets starglass, at y
                    // 72, 88, … where (y - 64) % 16 == 8.
                    boolean mid = blocks < 0.5;
                    set(x, yy, z, mid && (yy - 64) % 16 == 8 ? Mat.STARGLASS : Mat.PILLAR);
                }
            });
        }
    }

    /** The sunken floor, and under it. */
    private void bottom() {
        // Floor ring from radius 48 out to just past the wall at y 64; tiles at 63 over whorlstone
        // at 62, and standing cells at 64.
        annulus(48, WhorlShape.wall(64) + 0.5, (x, z) -> {
            set(x, 63, z, Mat.TILES);
            set(x, 62, z, Mat.WHORLSTONE);
            standAt(x, 64, z, WhorlShape.Section.RING);
        });
        // a ring of starglass inlays along the middle of the floor
        double mid = (48 + WhorlShape.wall(64)) * 0.5;
        // One inlay per 4 blocks of circumference at the ring's middle radius.
        int n = (int) Math.round(2 * Math.PI * mid / 4);
        for (int i = 0; i < n; i++) {
            double t = 360.0 * i / n;
            int x = (int) Math.round(WhorlShape.x(t, mid));
            int z = (int) Math.round(WhorlShape.z(t, mid));
            set(x, 63, z, Mat.STARGLASS);
        }
        // lamp posts along the outer rim
        double lampR = WhorlShape.wall(64) - 0.8;
        // About one lamp per 8 blocks; the half-step offset in t puts lamps between the angles
        // used by the inlays at index 0.
        int lamps = (int) Math.round(2 * Math.PI * lampR / 8);
        for (int i = 0; i < lamps; i++) {
            double t = 360.0 * (i + 0.5) / lamps;
            lampPost((int) Math.round(WhorlShape.x(t, lampR)), 64, (int) Math.round(WhorlShape.z(t, lampR)), 2);
        }
    }

    /** A pillar h blocks high topped with a star lamp, none of it standable. */
    void lampPost(int x, int y, int z, int h) {
        // Every pillar cell and the lamp are removed from stand, since earlier passes may have
        // marked them as floor space.
        for (int k = 0; k < h; k++) {
            set(x, y + k, z, Mat.PILLAR);
            noStand(x, y + k, z);
        }
        set(x, y + h, z, Mat.STAR_LAMP);
        noStand(x, y + h, z);
    }

    /** The drum under the floor and the glass hemisphere over it, with brick ribs. */
    private void cupola() {
        // The drum: a brick ring from radius 46 to 48 between y 56 and 79, with tiles at y 79
        // where (79 - 64) % 16 == 15.
        for (int y = 56; y < 80; y++) {
            int yy = y;
            annulus(46, 48, (x, z) -> set(x, yy, z, (yy - 64) % 16 == 15 ? Mat.TILES : Mat.BRICKS));
        }
        // A slab ring at y 80 and upside-down stairs at y 79 on the outer edge form a cornice;
        // facing(-x, -z) turns each stair toward the axis.
        annulus(46, 49, (x, z) -> set(x, 80, z, Mat.SLAB));
        annulus(48, 49, (x, z) -> set(x, 79, z, Mat.STAIRS, 4 | facing(-x, -z)));

        // The glass hemisphere is centred at (0, 80, 0), which inBall hard-codes.
        double rr = 46.5;
        for (int y = 80; y <= 80 + 47; y++)
            for (int x = -47; x <= 47; x++)
                for (int z = -47; z <= 47; z++) {
                    // Only cells inside the ball are candidates.
                    if (!inBall(x, y, z, rr)) continue;
                    // Skips cells whose five neighbours (not -y) are also inside, leaving a
                    // one-block shell; -y is left out so the flat base at y 80 is skipped too and
                    // the cupola has no floor disc.
                    if (inBall(x + 1, y, z, rr) && inBall(x - 1, y, z, rr)
                            && inBall(x, y + 1, z, rr) && inBall(x, y, z + 1, rr)
                            && inBall(x, y, z - 1, rr)) continue;
                    // twelve ribs, at the same angles as the buttresses
                    double t = WhorlShape.theta(x, z);
                    double off = Math.abs(((t % 30 + 30) % 30) - 15) - 15;
                    // Same angular test as the buttresses; max(1, radius) keeps the arc length
                    // from collapsing near the axis.
                    double blocks = -off * Math.PI / 180 * Math.max(1, radius(x, z));
                    // Ribs stop four blocks from the axis so the crown stays glass.
                    boolean rib = blocks < 0.55 && radius(x, z) > 4;
                    set(x, y, z, rib ? Mat.BRICKS : Mat.CUPOLA_GLASS);
                }
    }

    /**
     * Upper half of a ball centred at y 80; dy < 0 is always outside.
     */
    static boolean inBall(int x, int y, int z, double r) {
        double dy = y - 80;
        return dy >= 0 && x * x + dy * dy + z * z <= r * r;
    }

    /** The open brim at the top of the funnel, with its parapets, lamps and arch. */
    private void brim() {
        // The brim floor sits at y 211, the funnel's last layer.
        int fy = 211;
        annulus(100, 115, (x, z) -> {
            double r = radius(x, z);
            set(x, fy, z, Mat.TILES);
            set(x, fy - 1, z, Mat.WHORLSTONE);
            // Clears four cells above the floor, cutting through the top of the funnel shell.
            for (int y = fy + 1; y < fy + 5; y++) clear(x, y, z);
            // The inner edge (r < 101) and the outer edge (r ≥ 114) are parapet; everything
            // between is standable brim.
            if (r < 101 || r >= 114) {              // parapet and threshold
                set(x, fy + 1, z, Mat.BRICKS);
            } else {
                standAt(x, fy + 1, z, WhorlShape.Section.BRIM);
            }
            // masonry under the brim, deeper toward the outside, with corbels
            double u = (r - 100) / 15;
            // Example: at r 114.9, u ≈ 0.99 and depth = 2 + round(3.47) = 5; near the inner edge
            // depth is 2 and the loop below adds nothing unless it is a corbel.
            int depth = 2 + (int) Math.round(5 * Math.max(0, u - 0.3));
            double t = WhorlShape.theta(x, z);
            // Corbel bands are 2° wide, centred on 3° past each multiple of 6°.
            boolean corbel = Math.abs(((t % 6) + 6) % 6 - 3) < 1;
            // Corbel columns run two layers deeper; their lowest cell (k = depth + 1) is an
            // upside-down stair facing outward.
            for (int k = 2; k < (corbel ? depth + 2 : depth); k++)
                set(x, fy - k, z, k == depth + 1 && corbel ? Mat.STAIRS : Mat.WHORLSTONE,
                        k == depth + 1 && corbel ? 4 | facing(x, z) : 0);
        });
        // star lamps on both rims, leaving the inner rim clear around the arch
        for (int side = 0; side < 2; side++) {
            double r = side == 0 ? 114.4 : 100.6;
            // About one lamp per 12 blocks of rim; the inner rim is offset half a step.
            int n = (int) Math.round(2 * Math.PI * r / 12);
            for (int i = 0; i < n; i++) {
                double t = 360.0 * (i + (side == 0 ? 0 : 0.5)) / n;
                // Leaves out inner-rim lamps within 4° of the arch at 8°.
                if (Math.abs(WhorlShape.unwrap(t - 8, -180)) < 4 && side == 1) continue;
                int x = (int) Math.round(WhorlShape.x(t, r));
                int z = (int) Math.round(WhorlShape.z(t, r));
                set(x, fy + 1, z, Mat.PILLAR);
                set(x, fy + 2, z, Mat.STAR_LAMP);
            }
        }
        // a starglass spiral inlaid in the floor
        double ax = WhorlShape.x(0, 107), az = WhorlShape.z(0, 107);
        double lastX = ax, lastZ = az, along = 0;
        // 810° gives two and a quarter turns; the radius grows by 2.2 per turn from 1.2.
        for (double a = 0; a < 810; a += 1) {
            double rr = 1.2 + a / 360.0 * 2.2;
            double px = ax + WhorlShape.sin(a) * rr;
            double pz = az - WhorlShape.cos(a) * rr;
            along += Math.hypot(px - lastX, pz - lastZ);
            lastX = px;
            lastZ = pz;
            // Places an inlay only once the path walked since the last one exceeds 1.5 +
            // 0.25·radius, so inlays spread out as the spiral widens.
            if (along < 1.5 + rr * 0.25) continue;
            along = 0;
            int x = (int) Math.round(px), z = (int) Math.round(pz);
            // Only plain tiles become starglass, so lamps and parapets on the path stay.
            if (mat(x, fy, z) == Mat.TILES) set(x, fy, z, Mat.STARGLASS);
        }
        // Arch at 8° on the inner parapet radius, starting one above the brim floor, four blocks
        // wide and five high.
        arch(8, 100.5, fy + 1, 4, 5);
    }

    /** A pointed arch set into the parapet: pillars at the sides, stairs for the crown. */
    private void arch(double theta, double r, int y, int width, int height) {
        // Degrees per block of arc at radius r.
        double per = Math.toDegrees(1 / r);
        double half = width * 0.5;
        // d is the offset along the arc in blocks, sampled finely so each column is hit at least
        // once, from 1.5 past each jamb.
        for (double d = -half - 1.5; d <= half + 1.5; d += per * 0.5) {
            double t = theta + d * per / 1.0 * 1.0;
            t = theta + Math.toDegrees(d / r);
            // Three radial samples (-0.6, -0.1, 0.4) cover the parapet's thickness.
            for (double dr = -0.6; dr <= 0.6; dr += 0.5) {
                int x = (int) Math.round(WhorlShape.x(t, r + dr));
                int z = (int) Math.round(WhorlShape.z(t, r + dr));
                double ad = Math.abs(d);
                // Inside the opening the cells are cleared up to a crown stair. Example, width 4,
                // height 5, y 212: |d| < 1 gives top 216, 1 ≤ |d| < 2 gives top 215, and bricks
                // fill above up to 217.
                if (ad < half) {
                    // the opening, crowned by upside-down stairs
                    int top = y + height - 2 + (ad < half * 0.5 ? 1 : 0);
                    for (int yy = y; yy < top; yy++) clear(x, yy, z);
                    set(x, top, z, Mat.STAIRS, 4 | (d < 0
                            ? facing(-WhorlShape.cos(t), -WhorlShape.sin(t))
                            : facing(WhorlShape.cos(t), WhorlShape.sin(t))));
                    for (int yy = top + 1; yy < y + height + 1; yy++) set(x, yy, z, Mat.BRICKS);
                } else if (ad < half + 1.5) {
                    // Jambs run 1.5 blocks past each side of the opening: pillars to y + height -
                    // 1, a brick on top.
                    for (int yy = y; yy < y + height; yy++) set(x, yy, z, Mat.PILLAR);
                    set(x, y + height, z, Mat.BRICKS);
                }
            }
        }
    }

    // ---------------------------------------------------------------- the roads

    /** Carve a road along the funnel wall, with no cells kept out. */
    private void road(WhorlShape.Run run, int room, boolean balustrade, double lampEvery,
                      double inlayEvery, GapFn gaps) {
        // The keep-out test rejects nothing, so every column in the band is floored.
        road(run, room, balustrade, lampEvery, inlayEvery, gaps, (x, z) -> false);
    }

    /**
     * Carve a road along the funnel wall: a stepped floor, head room above it,
     * masonry below, an optional balustrade on the inner edge, lamps and inlays.
     *
     * @param gaps     where the balustrade is left open; may be null
     * @param keepOut  columns the road does not floor
     */
    private void road(WhorlShape.Run run, int room, boolean balustrade, double lampEvery,
                      double inlayEvery, GapFn gaps, CellTest keepOut) {
        // Heights at the run's two ends set the radial band the road can occupy.
        int top = run.ys()[0];
        int bottom = run.ys()[run.ys().length - 1];
        // Scan band: one block past the wall at one end, and the width plus two inside the wall at
        // the other.
        double rMax = WhorlShape.wall(top) + 1;
        double rMin = WhorlShape.wall(bottom) - run.width() - 2;

        int reach = (int) Math.ceil(rMax);
        // First pass collects a target floor height per column; the second pass builds from the
        // smoothed heights, so both passes and the lamp and inlay steps see the same floor.
        WhorlSteps steps = new WhorlSteps(-reach, -reach, reach, reach);
        annulus(rMin, rMax, (x, z) -> {
            // Angles are unwrapped to start at run.from() so covers() and standAt() work across
            // the 0°/360° seam.
            double t = WhorlShape.unwrap(WhorlShape.theta(x, z), run.from());
            if (!run.covers(t) || keepOut.test(x, z)) return;
            int s = run.standAt(t);
            double face = WhorlShape.wall(s);
            double r = radius(x, z);
            // A column belongs to the road when it lies between the inner edge (face - width) and
            // just past the wall face.
            if (r >= face - run.width() && r < face + 0.35) steps.put(x, z, s);
        });
        // Smoothing happens once, before any block is placed.
        steps.smooth();
        annulus(rMin, rMax, (x, z) -> {
            double t = WhorlShape.unwrap(WhorlShape.theta(x, z), run.from());
            if (!run.covers(t)) return;
            int angled = run.standAt(t);
            double face = WhorlShape.wall(angled);
            double r = radius(x, z);
            double edge = face - run.width();
            // Kept-out columns get only masonry, through setIfAir, so whatever another pass builds
            // there is left alone.
            if (keepOut.test(x, z)) {
                if (r >= edge && r < face + 0.35) {
                    // Masonry deepens from 1 at the inner edge to 5 at the wall; k starts at 2
                    // because s - 1 holds the floor.
                    int depth = 1 + (int) Math.round(4 * (r - edge) / run.width());
                    for (int k = 2; k <= depth; k++) setIfAir(x, angled - k, z, Mat.WHORLSTONE, 0);
                }
                return;
            }
            // Road cell: a tile floor at s - 1, room cells cleared above, standing at s.
            if (steps.has(x, z)) {
                int s = steps.get(x, z);
                set(x, s - 1, z, Mat.TILES);
                for (int y = s; y < s + room; y++) clear(x, y, z);
                standAt(x, s, z, run.section());
                // masonry under the road, deeper toward the wall
                double u = (r - edge) / run.width();
                int depth = 1 + (int) Math.round(4 * u);
                // setIfAir keeps this from cutting into the funnel wall or other structures below.
                for (int k = 2; k <= depth; k++) setIfAir(x, s - k, z, Mat.WHORLSTONE, 0);

                // A non-negative result is a stair facing; the walkable bit 8 is added and the
                // standing cell moves up one onto the stair.
                int stair = steps.stair(x, z);
                if (stair >= 0) {
                    set(x, s, z, Mat.STAIRS, stair | 8);
                    noStand(x, s, z);
                    standAt(x, s + 1, z, run.section());
                }
            } else if (balustrade && r >= edge - 1 && r < edge) {
                // Its level is the highest road height among its four neighbours, falling back to
                // the run's height at this angle.
                int s = besideLevel(steps, x, z, angled);
                set(x, s - 1, z, Mat.TILES);
                for (int k = 2; k <= 2; k++) setIfAir(x, s - k, z, Mat.WHORLSTONE, 0);
                // Arc length along the inner edge, passed to the gap test.
                double along = Math.toRadians(t) * edge;
                // An open gap stays walkable space with a starglass cell under it; elsewhere the
                // rail is one brick with head room cleared above.
                if (gaps != null && gaps.gap(x, z, t, along)) {
                    for (int y = s; y < s + room; y++) clear(x, y, z);
                    set(x, s - 1, z, Mat.STARGLASS);
                } else {
                    set(x, s, z, Mat.BRICKS);
                    for (int y = s + 1; y < s + room; y++) clear(x, y, z);
                }
            }
        });

        // Radius of the road's middle line, taken at the average of the two end heights, used to
        // turn block spacings into degrees.
        double midR = WhorlShape.wall((top + bottom) * 0.5) - run.width() * 0.5;
        if (lampEvery > 0) {
            // The first lamp stands half a spacing in from the start; each step adds lampEvery
            // blocks of arc.
            for (double t = run.from() + Math.toDegrees(lampEvery * 0.5 / midR);
                 t < run.to(); t += Math.toDegrees(lampEvery / midR)) {
                int angled = run.standAt(t);
                // With a balustrade the lamp takes the rail ring's place; without one it stands on
                // the road's inner cell.
                double er = WhorlShape.wall(angled) - run.width() - (balustrade ? 0.5 : -0.5);
                int x = (int) Math.round(WhorlShape.x(t, er));
                int z = (int) Math.round(WhorlShape.z(t, er));
                int s = steps.has(x, z) ? steps.get(x, z) : besideLevel(steps, x, z, angled);
                // Skips rail gaps (starglass underfoot) and stair cells so lamps never block a
                // passage or a step.
                if (mat(x, s - 1, z) == Mat.STARGLASS || mat(x, s, z) == Mat.STAIRS) continue;
                lampPost(x, s, z, 2);
            }
        }
        if (inlayEvery > 0) {
            // Inlays start 0.5° in and sit on the road's middle line every inlayEvery blocks.
            for (double t = run.from() + 0.5; t < run.to(); t += Math.toDegrees(inlayEvery / midR)) {
                int angled = run.standAt(t);
                double mr = WhorlShape.wall(angled) - run.width() * 0.5;
                int x = (int) Math.round(WhorlShape.x(t, mr));
                int z = (int) Math.round(WhorlShape.z(t, mr));
                if (!steps.has(x, z)) continue;
                int s = steps.get(x, z);
                // Only plain tile floors with nothing standing on them become starglass.
                if (mat(x, s - 1, z) == Mat.TILES && air(x, s, z)) set(x, s - 1, z, Mat.STARGLASS);
            }
        }
    }

    /**
     * Highest road height among the four neighbours, or otherwise if none is a road cell;
     * steps.get returns Integer.MIN_VALUE where it holds no value. Example: neighbours at 150 and
     * 151 give 151.
     */
    private static int besideLevel(WhorlSteps steps, int x, int z, int otherwise) {
        int best = Integer.MIN_VALUE;
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int n = steps.get(x + d[0], z + d[1]);
            if (n != Integer.MIN_VALUE && n > best) best = n;
        }
        return best == Integer.MIN_VALUE ? otherwise : best;
    }

    /** The stair down from the brim, and its opening through the brim's inner parapet. */
    private void brimStair() {
        // Keep-out r ≥ 100 stops the stair from flooring the brim itself; the landing onto the
        // brim is cut separately below.
        road(WhorlShape.BRIM_STAIR, 4, true, 8, 4, null,
                (x, z) -> radius(x, z) >= 100);

        // drop lamp pillars left hanging over air
        for (int x = 4; x <= 26; x++)
            for (int z = -108; z <= -90; z++)
                for (int y = 212; y < 218; y++)
                    if (mat(x, y, z) == Mat.PILLAR && air(x, y - 1, z)) clear(x, y, z);

        // open the inner parapet where the stair meets the brim, with a step down onto the stair
        double a0 = 8 - Math.toDegrees(0.02);
        double a1 = 8 + Math.toDegrees(0.02);
        // The integer columns whose centres fall inside that span.
        int xa = (int) Math.ceil(WhorlShape.x(a0, 100) - 0.5);
        int xb = (int) Math.floor(WhorlShape.x(a1, 100) - 0.5);
        for (int x = xa; x <= xb; x++) {
            int inner = Integer.MIN_VALUE;
            // The stair meets the brim on the negative-z side; each inner-parapet cell (100 ≤ r <
            // 101) in these columns becomes brim floor.
            for (int z = -115; z < 0; z++) {
                double r = radius(x, z);
                if (r < 100 || r >= 101) continue;
                set(x, 211, z, Mat.TILES);
                for (int y = 212; y < 215; y++) clear(x, y, z);
                standAt(x, 212, z, WhorlShape.Section.BRIM);
                // inner ends as the largest z found, the parapet cell closest to z = 0 in this
                // column.
                inner = Math.max(inner, z);
            }
            if (inner == Integer.MIN_VALUE) continue;
            // The next cell toward z = 0 becomes a walkable step onto the stair at 211, standing
            // at 212 as part of the brim stair; variant 8 is facing 0 with the walk bit, and
            // tidySteps re-faces it later.
            int z = inner + 1;
            set(x, 211, z, Mat.STAIRS, 8);
            set(x, 210, z, Mat.TILES);
            noStand(x, 211, z);
            standAt(x, 212, z, WhorlShape.Section.BRIM_STAIR);
            for (int y = 212; y < 215; y++) clear(x, y, z);
        }

        // Spot on the brim at 330°, radius 107.
        spots.add(new Spot("unwoken_procession",
                (int) Math.round(WhorlShape.x(330, 107)), 212,
                (int) Math.round(WhorlShape.z(330, 107)), 90f));
    }

    /**
     * A round landing off the brim stair at {@link WhorlShape#FOLD_Y}, with a
     * parapet, lamps on the rim, a starglass ring and carpets on its far side.
     */
    private void fold() {
        // The fold branches off the brim stair, so its inner edge follows that run's width.
        WhorlShape.Run run = WhorlShape.BRIM_STAIR;
        int s = WhorlShape.FOLD_Y;
        // Centre at 35.5°, radius 83.5; landing radius 12, with a parapet ring out to 13.
        double cx = WhorlShape.x(35.5, 83.5), cz = WhorlShape.z(35.5, 83.5);
        double lr = 12, edge = WhorlShape.wall(s) - run.width();

        // Columns at or past the stair's inner edge are skipped, so the stair itself is untouched.
        disc(cx, cz, lr + 1, (x, z) -> {
            double d = Math.hypot(x - cx, z - cz);
            double r = radius(x, z);
            if (r >= edge) return;
            boolean rim = d >= lr;
            // no parapet where the landing meets the stair
            if (rim && r >= edge - 1) return;
            set(x, s - 1, z, Mat.TILES);
            // The rim ring d ≥ 12 is a brick parapet with a slab cap; it is skipped within one
            // block of the stair edge so the landing opens onto the stair.
            if (rim) {
                set(x, s, z, Mat.BRICKS);
                set(x, s + 1, z, Mat.SLAB);
                noStand(x, s, z);
                noStand(x, s + 1, z);
                for (int y = s + 2; y < s + 6; y++) clear(x, y, z);
            } else {
                for (int y = s; y < s + 6; y++) clear(x, y, z);
                standAt(x, s, z, WhorlShape.Section.FOLD);
            }
            // a tapering cone of masonry underneath, banded with tiles
            double u = 1 - Math.min(1, d / (lr + 1));
            int depth = 2 + (int) Math.round(10 * u);
            for (int k = 2; k <= depth; k++) {
                // Tile bands at k 5 and 9, only on the cone's outer skin: at layer k the cone's
                // radius is 13·(1 - (k - 1)/10). Example: k 5 gives radius 7.8, so cells with d >
                // 6.6 get the band.
                boolean band = k % 4 == 1 && (k == depth || d > (lr + 1) * (1 - (k - 1) / 10.0) - 1.2);
                set(x, s - k, z, band ? Mat.TILES : Mat.WHORLSTONE);
            }
        });

        // lamp posts in the parapet, away from the stair
        for (int k = 0; k < 12; k++) {
            double a = 30.0 * k + 15.0;
            int x = (int) Math.round(cx + WhorlShape.sin(a) * (lr + 0.4));
            int z = (int) Math.round(cz - WhorlShape.cos(a) * (lr + 0.4));
            if (mat(x, s, z) != Mat.BRICKS || radius(x, z) >= edge - 1.5) continue;
            set(x, s, z, Mat.PILLAR);
            set(x, s + 1, z, Mat.PILLAR);
            set(x, s + 2, z, Mat.STAR_LAMP);
            noStand(x, s + 2, z);
        }
        // a starglass ring around the centre
        for (int k = 0; k < 16; k++) {
            // Sixteen inlays every 22.5° at radius 3.2, on tiles only.
            double a = 22.5 * k;
            int x = (int) Math.round(cx + WhorlShape.sin(a) * 3.2);
            int z = (int) Math.round(cz - WhorlShape.cos(a) * 3.2);
            if (mat(x, s - 1, z) == Mat.TILES) set(x, s - 1, z, Mat.STARGLASS);
        }

        // carpets on the far side
        for (int k = 0; k < 7; k++) {
            // Seven carpet angles from 113.5° to 317.5°, 34° apart and centred on 215.5°.
            double a = 215.5 + (k - 3) * 34.0;
            for (double along = -0.5; along <= 0.5; along += 1.0) {
                // Two samples half a block either side at radius 8.
                double aa = a + Math.toDegrees(along / 8.0);
                int x = (int) Math.round(cx + WhorlShape.sin(aa) * 8.0);
                int z = (int) Math.round(cz - WhorlShape.cos(aa) * 8.0);
                // Carpets go only on standable air cells of the landing.
                if (!in(x, s, z) || !stand.get(idx(x, s, z))) continue;
                if (air(x, s, z)) set(x, s, z, Mat.CARPET);
            }
        }
    }

    /**
     * The nave: a vaulted hall along {@link WhorlShape#NAVE}, with an arcade on
     * its inner side, hanging lamps, bell alcoves in the wall, a landing at its
     * start and the altar at its end.
     */
    private void nave() {
        // Built by hand rather than through road(), since it needs a vault, end walls and an
        // arcade.
        WhorlShape.Run run = WhorlShape.NAVE;
        int width = run.width();
        // Scan band covering the nave's floor heights from 188 to 196, plus room for walls.
        double rMax = WhorlShape.wall(196) + 6;
        double rMin = WhorlShape.wall(188) - width - 2;
        int reach = (int) Math.ceil(rMax);
        WhorlSteps steps = new WhorlSteps(-reach, -reach, reach, reach);
        annulus(rMin, rMax, (x, z) -> {
            // Unwrapping from two degrees before the start keeps the few degrees before run.from()
            // from wrapping round to the far end.
            double tw = WhorlShape.unwrap(WhorlShape.theta(x, z), run.from() - 2);
            if (tw < run.from() || tw >= run.to()) return;
            int s = run.standAt(tw);
            double u = radius(x, z) - (WhorlShape.wall(s) - width);
            // u is the distance out from the inner edge; floor columns are 0 ≤ u < width.
            if (u >= 0 && u < width) steps.put(x, z, s);
        });
        steps.smooth();
        annulus(rMin, rMax, (x, z) -> {
            double tw = WhorlShape.unwrap(WhorlShape.theta(x, z), run.from() - 2);
            // one degree past each end is walled off
            if (tw < run.from() - 1 || tw >= run.to() + 1) return;
            // The angle is clamped into the run so standAt stays valid for the end-wall columns.
            double tc = Math.max(run.from(), Math.min(run.to() - 0.001, tw));
            int angled = run.standAt(tc);
            int s = steps.has(x, z) ? steps.get(x, z) : angled;
            double face = WhorlShape.wall(angled);
            double r = radius(x, z);
            double edge = face - width;
            double u = r - edge;
            boolean end = tw < run.from() || tw >= run.to();
            // Columns from one block inside the inner edge to three past the floor become inner
            // wall, floor, or outer wall.
            if (u < -1 || u >= width + 3) return;
            // the barrel vault
            double c = Math.max(0, Math.min(width, u)) - width * 0.5;
            // Vault height: 10 at the centre, 5 at the walls. Example: c = ±3 gives 5 + round(4) =
            // 9.
            int h = 5 + (int) Math.round(Math.sqrt(Math.max(0, 25 - c * c)));
            for (int y = s - 1; y <= s + 10 + 1; y++) {
                // Cells at or above the vault line are brick, with a tile rib where the arc length
                // at the wall is within 1 of a multiple of 8.
                if (y >= s + h) {
                    boolean rib = Math.abs(Math.toRadians(tw) * face % 8.0) < 1;
                    set(x, y, z, rib && y == s + h ? Mat.TILES : Mat.BRICKS);
                } else if (u >= width || end) {
                    set(x, y, z, Mat.BRICKS);
                } else if (u < 0) {
                    set(x, y, z, Mat.BRICKS);
                } else if (y == s - 1) {
                    set(x, y, z, Mat.TILES);
                } else {
                    clear(x, y, z);
                }
            }
            // Only columns collected as floor are standable.
            if (steps.has(x, z)) standAt(x, s, z, WhorlShape.Section.NAVE);
            // Masonry deepens from 2 at the inner edge to 6 at the wall.
            int depth = 2 + (int) Math.round(4 * Math.max(0, u) / width);
            for (int k = 2; k <= depth; k++) setIfAir(x, s - k, z, Mat.WHORLSTONE, 0);
            int stair = steps.stair(x, z);
            if (stair >= 0) {
                set(x, s, z, Mat.STAIRS, stair | 8);
                noStand(x, s, z);
                standAt(x, s + 1, z, WhorlShape.Section.NAVE);
            }
        });

        // the inner arcade: arches every six blocks, each pier topped with candles
        double edgeR = WhorlShape.wall(192) - width - 0.5;
        double bay = 6;
        for (double along = 3; ; along += bay) {
            double t = run.from() + Math.toDegrees(along / edgeR);
            if (t > run.to() - 2) break;
            int s = run.standAt(t);
            double e = WhorlShape.wall(s) - width - 0.5;
            // Fills the stretch between two piers from 4.5 to 1.5 blocks back; m is the distance
            // from that stretch's middle.
            for (double d = -bay + 1.5; d <= -1.5; d += 0.4) {
                double tt = t + Math.toDegrees(d / e);
                int ss = run.standAt(Math.max(run.from(), tt));
                int x = (int) Math.round(WhorlShape.x(tt, e));
                int z = (int) Math.round(WhorlShape.z(tt, e));
                double m = Math.abs(d + bay * 0.5);
                // The opening is three high, four within 1.2 blocks of its middle, crowned with
                // upside-down stairs facing opposite ways either side of the middle.
                int top = ss + 3 + (m < 1.2 ? 1 : 0);
                for (int y = ss; y < top; y++) clear(x, y, z);
                set(x, top, z, Mat.STAIRS, 4 | (d + bay * 0.5 < 0
                        ? facing(-WhorlShape.cos(tt), -WhorlShape.sin(tt))
                        : facing(WhorlShape.cos(tt), WhorlShape.sin(tt))));
                // A bottom slab sill at floor level with tiles beneath.
                if (ss - 1 >= 0) set(x, ss - 1, z, Mat.TILES);
                set(x, ss, z, Mat.SLAB);
            }
            // The pier stands 1.5 blocks out from the arch line: a three-high pillar with four
            // candles on top.
            double cr = e + 1.5;
            int cx = (int) Math.round(WhorlShape.x(t, cr));
            int cz = (int) Math.round(WhorlShape.z(t, cr));
            for (int y = s; y < s + 3; y++) {
                set(cx, y, cz, Mat.PILLAR);
                noStand(cx, y, cz);
            }
            set(cx, s + 3, cz, Mat.CANDLES, 4);
            noStand(cx, s + 3, cz);
        }

        // lamps on chains down the middle, each over a starglass inlay
        double midR = WhorlShape.wall(192) - width * 0.5;
        // Hanging lamps every 8 blocks from 4 in, stopping 3° before the end.
        for (double along = 4; ; along += 8) {
            double t = run.from() + Math.toDegrees(along / midR);
            if (t > run.to() - 3) break;
            int s = run.standAt(t);
            double mr = WhorlShape.wall(s) - width * 0.5;
            int x = (int) Math.round(WhorlShape.x(t, mr));
            int z = (int) Math.round(WhorlShape.z(t, mr));
            int apex = s + 10;
            // The chain fills only air from s + 5 to s + 9.
            for (int y = s + 5; y < apex; y++) if (air(x, y, z)) set(x, y, z, Mat.CHAIN);
            set(x, s + 4, z, Mat.STAR_LAMP, 1);
            // A starglass inlay under each lamp, on plain tiles only.
            if (mat(x, s - 1, z) == Mat.TILES) set(x, s - 1, z, Mat.STARGLASS);
        }

        // alcoves cut into the wall, each with carpet, candles and a bell
        double wr = WhorlShape.wall(192);
        // Alcoves every 16 blocks from 10 in; the fixed 128° limit ends them regardless of
        // run.to().
        for (double along = 10; ; along += 16) {
            double t = run.from() + Math.toDegrees(along / wr);
            if (t > 128) break;
            int s = run.standAt(t);
            double face = WhorlShape.wall(s);
            // Three blocks of arc wide. The first three blocks into the wall are cleared three
            // high with a brick floor and lintel.
            for (double d = -1.5; d <= 1.5; d += 0.5) {
                double tt = t + Math.toDegrees(d / face);
                for (double dr = 0; dr < 3; dr += 0.5) {
                    int x = (int) Math.round(WhorlShape.x(tt, face + dr));
                    int z = (int) Math.round(WhorlShape.z(tt, face + dr));
                    for (int y = s; y < s + 3; y++) clear(x, y, z);
                    set(x, s - 1, z, Mat.BRICKS);
                    set(x, s + 3, z, Mat.BRICKS);
                }
                // The next two blocks are solid brick, closing the alcove's back.
                for (double dr = 3; dr < 5; dr += 0.5) {
                    int x = (int) Math.round(WhorlShape.x(tt, face + dr));
                    int z = (int) Math.round(WhorlShape.z(tt, face + dr));
                    for (int y = s - 1; y < s + 4; y++) set(x, y, z, Mat.BRICKS);
                }
            }
            // Carpets half a block either side of the centre, 1.5 into the wall; the second is
            // skipped when both round to the same cell.
            int bx = (int) Math.round(WhorlShape.x(t - Math.toDegrees(0.5 / face), face + 1.5));
            int bz = (int) Math.round(WhorlShape.z(t - Math.toDegrees(0.5 / face), face + 1.5));
            set(bx, s, bz, Mat.CARPET);
            int b2x = (int) Math.round(WhorlShape.x(t + Math.toDegrees(0.5 / face), face + 1.5));
            int b2z = (int) Math.round(WhorlShape.z(t + Math.toDegrees(0.5 / face), face + 1.5));
            if (b2x != bx || b2z != bz) set(b2x, s, b2z, Mat.CARPET);
            // Candles and a bell 1.4 blocks either side, 2.4 into the wall.
            int cx = (int) Math.round(WhorlShape.x(t + Math.toDegrees(1.4 / face), face + 2.4));
            int cz = (int) Math.round(WhorlShape.z(t + Math.toDegrees(1.4 / face), face + 2.4));
            set(cx, s, cz, Mat.CANDLES, 2);
            int lx = (int) Math.round(WhorlShape.x(t - Math.toDegrees(1.4 / face), face + 2.4));
            int lz = (int) Math.round(WhorlShape.z(t - Math.toDegrees(1.4 / face), face + 2.4));
            set(lx, s, lz, Mat.BELL, facing(-WhorlShape.sin(t), WhorlShape.cos(t)));
        }

        // the landing at the start of the nave
        for (double u = width - 6.0; u < width; u += 0.5) {
            double r = WhorlShape.wall(196) - width + u;
            for (double tt = run.from() - 1.2; tt < run.from() + 0.1; tt += 0.25) {
                int x = (int) Math.round(WhorlShape.x(tt, r));
                int z = (int) Math.round(WhorlShape.z(tt, r));
                set(x, 195, z, Mat.TILES);
                for (int y = 196; y < 200; y++) clear(x, y, z);
                standAt(x, 196, z, WhorlShape.Section.NAVE);
            }
        }

        // Runs after the nave is carved so the altar is not cleared away.
        altar();

        double spotR = WhorlShape.wall(192) - width * 0.5;
        // Nave spots at fixed angles on the middle line, at the run's floor height there.
        for (double t : new double[]{67, 79, 94, 104, 118, 126}) {
            int s = run.standAt(t);
            spots.add(new Spot("unwoken_nave", (int) Math.round(WhorlShape.x(t, spotR)), s,
                    (int) Math.round(WhorlShape.z(t, spotR)), WhorlShape.yaw(WhorlShape.cos(t), WhorlShape.sin(t))));
        }
        // Priests stand 1.5 blocks further toward the axis than the other spots and face the
        // opposite way.
        for (double t : new double[]{88, 112}) {
            int s = run.standAt(t);
            spots.add(new Spot("unwoken_nave_priest", (int) Math.round(WhorlShape.x(t, spotR - 1.5)), s,
                    (int) Math.round(WhorlShape.z(t, spotR - 1.5)),
                    WhorlShape.yaw(-WhorlShape.cos(t), -WhorlShape.sin(t))));
        }
    }

    /** The altar at the end of the nave, with a chest on either side and the warden. */
    private void altar() {
        WhorlShape.Run run = WhorlShape.NAVE;
        // Altar height is taken one degree before the run's end, while the altar sits 2.5° before
        // it, 3 blocks in from the wall.
        int s = run.standAt(run.to() - 1);
        double face = WhorlShape.wall(s);
        double t = run.to() - 2.5;
        double ar = face - 3;

        int ax = (int) Math.round(WhorlShape.x(t, ar)), az = (int) Math.round(WhorlShape.z(t, ar));
        set(ax, s, az, Mat.BRICKS);
        set(ax, s + 1, az, Mat.SLAB);
        noStand(ax, s, az);
        noStand(ax, s + 1, az);
        // A candle brick one block further out, only if it rounds to a different cell than the
        // altar.
        int bx = (int) Math.round(WhorlShape.x(t, ar + 1)), bz = (int) Math.round(WhorlShape.z(t, ar + 1));
        if (bx != ax || bz != az) {
            set(bx, s, bz, Mat.BRICKS);
            set(bx, s + 1, bz, Mat.CANDLES, 3);
            noStand(bx, s, bz);
        }

        // Chests 3 blocks along the arc either side of the altar, 1.5 further out.
        for (double d : new double[]{-3, 3}) {
            double tt = t + Math.toDegrees(d / ar);
            int cx = (int) Math.round(WhorlShape.x(tt, ar + 1.5));
            int cz = (int) Math.round(WhorlShape.z(tt, ar + 1.5));
            set(cx, s, cz, Mat.CHEST, facing(-WhorlShape.sin(tt), WhorlShape.cos(tt)));
            noStand(cx, s, cz);
            chests.add(new Chest(cx, s, cz, facing(-WhorlShape.sin(tt), WhorlShape.cos(tt)), "chests/whorl_nave"));
        }
        // The warden stands 3° back from the altar and 6 blocks in from the wall.
        spots.add(new Spot("unwoken_warden",
                (int) Math.round(WhorlShape.x(t - 3, face - 6)), s,
                (int) Math.round(WhorlShape.z(t - 3, face - 6)), WhorlShape.yaw(WhorlShape.cos(t), WhorlShape.sin(t))));
    }

    // ---------------------------------------------------------------- the tower

    /**
     * The stair tower: a round shaft with a helical stair climbing sixteen blocks
     * per turn, a stepped roof with a finial, a bridge out to the nave at the
     * top and a doorway at the foot.
     */
    private void tower() {
        // Tower axis at (45, 65); radius 7 outside, wall from 5 to 7, stairwell from 3 to 5, floor
        // 146, top 190, roof base 196.
        int tx = 45, tz = 65;
        double out = 7.0;
        int bottom = 146;
        int top = 190;
        int roof = 196;

        // the helix: one step every 22.5 degrees
        WhorlSteps helix = new WhorlSteps(tx - 9, tz - 9, tx + 9, tz + 9, 16);
        for (int x = tx - 9; x <= tx + 9; x++)
            for (int z = tz - 9; z <= tz + 9; z++) {
                double rho = WhorlShape.towerDistance(x, z);
                if (rho < 3 || rho >= 5) continue;
                // Angles are unwrapped to start at 112°, the top of the helix.
                double a = WhorlShape.unwrap(WhorlShape.towerAngle(x, z), 112);
                // Height offset -(k + 1), where k = floor((a - 112)/22.5) runs from 0 to 15, so a
                // full turn drops 16. Example: a = 150 gives k 1 and offset -2.
                helix.put(x, z, -((int) Math.floor((a - 112) / 22.5) + 1));
            }
        helix.smooth();

        // the roof's stepped rings
        WhorlSteps roofRing = new WhorlSteps(tx - 9, tz - 9, tx + 9, tz + 9);
        for (int x = tx - 9; x <= tx + 9; x++)
            for (int z = tz - 9; z <= tz + 9; z++) {
                double rho = WhorlShape.towerDistance(x, z);
                if (rho >= out + 0.4) continue;
                // Roof height rises inward by one per 0.9 blocks and is capped at 8. Example: rho
                // 3 gives floor(4.4/0.9) = 4; rho 0 gives 8.
                roofRing.put(x, z, Math.max(0, Math.min(8, (int) Math.floor((out + 0.4 - rho) / 0.9))));
            }
        roofRing.smooth(false);

        for (int x = tx - 9; x <= tx + 9; x++)
            for (int z = tz - 9; z <= tz + 9; z++) {
                double rho = WhorlShape.towerDistance(x, z);
                double phi = WhorlShape.towerAngle(x, z);
                // Every column within 7.5 of the axis is part of the tower.
                if (rho >= out + 0.5) continue;

                // a tapering cone of masonry under the foot
                for (int k = 2; k < 16; k++) {
                    double rr = out * (1 - k / 16.0);
                    if (rho < rr)
                        set(x, bottom - k, z, k % 5 == 4 && rho > rr - 1 ? Mat.TILES : Mat.WHORLSTONE);
                }
                // Floor at 145 with starglass near the axis; inside radius 5 the shaft is cleared
                // up to the roof base and the floor is standable.
                if (rho < out) {
                    set(x, bottom - 1, z, rho < 2 ? Mat.STARGLASS : Mat.TILES);
                    if (rho < 5) {
                        for (int y = bottom; y < roof; y++) clear(x, y, z);
                        standAt(x, bottom, z, WhorlShape.Section.STAIR);
                    }
                }
                // the shaft wall, with a tile band every sixteen blocks
                if (rho >= 5 && rho < out)
                    for (int y = bottom - 1; y <= roof; y++)
                        set(x, y, z, (y - bottom) % 16 == 15 ? Mat.TILES : Mat.BRICKS);

                // Roof rings: brick at the wall radius and cleared inside it, up to k layers,
                // capped by a stair or a brick.
                if (roofRing.has(x, z)) {
                    int k = roofRing.get(x, z);
                    for (int y = roof + 1; y < roof + 1 + k; y++)
                        if (rho >= 5) set(x, y, z, Mat.BRICKS);
                        else clear(x, y, z);
                    // These caps carry no walk bit, so tidySteps leaves them alone.
                    int st = roofRing.stairOrCorner(x, z);
                    if (st >= 0) set(x, roof + 1 + k, z, Mat.STAIRS, st);
                    else set(x, roof + 1 + k, z, Mat.BRICKS);
                }

                // the finial
                if (rho < 0.8) set(x, roof + 9, z, Mat.PILLAR);
                if (rho < 0.8) set(x, roof + 10, z, Mat.STAR_LAMP);

                if (rho >= 3 && rho < 5) {
                    double a = WhorlShape.unwrap(phi, 64);
                    // The landing spans the 48° from 64° to 112°, just before the helix begins:
                    // tiles at 189 over a top slab, standing at 190.
                    boolean landing = a - 64 < 48;
                    // the landing at the top
                    if (landing) {
                        set(x, top - 1, z, Mat.TILES);
                        set(x, top - 2, z, Mat.SLAB, 1);
                        standAt(x, top, z, WhorlShape.Section.STAIR);
                    }
                    // every turn of the helix below the top
                    int stair = helix.stair(x, z);
                    int turn = 0;
                    while (true) {
                        int s = top + helix.get(x, z) - 16 * turn;
                        if (s < bottom) break;
                        if (s <= top) {
                            // At the bottom level the floor already exists, so no extra tile is
                            // laid there.
                            if (s > bottom) {
                                set(x, s - 1, z, Mat.TILES);
                                standAt(x, s, z, WhorlShape.Section.STAIR);
                            }
                            // Step cells carry the walk bit, and standing moves up one onto them.
                            if (stair >= 0) {
                                set(x, s, z, Mat.STAIRS, stair | 8);
                                noStand(x, s, z);
                                standAt(x, s + 1, z, WhorlShape.Section.STAIR);
                            }
                        }
                        turn++;
                    }
                }
            }

        // candles and starglass in the shaft wall, by step
        for (int s = top - 1; s > bottom; s--) {
            int step = WhorlShape.stepIndex(s);
            double mid = 112 + (step - 0.5) * 22.5;
            double wx = tx + WhorlShape.sin(mid) * 5.5, wz = tz - WhorlShape.cos(mid) * 5.5;
            int x = (int) Math.round(wx), z = (int) Math.round(wz);
            if (step % 4 == 0) {
                clear(x, s, z);
                set(x, s, z, Mat.CANDLES, 4);
            } else if (step % 4 == 2) {
                // starglass with a window through the wall above it
                set(x, s, z, Mat.STARGLASS);
                int ox = (int) Math.round(tx + WhorlShape.sin(mid) * (out - 0.5));
                int oz = (int) Math.round(tz - WhorlShape.cos(mid) * (out - 0.5));
                clear(x, s + 2, z);
                clear(ox, s + 2, oz);
            } else if (step % 4 == 1) {
                set(x, s, z, Mat.STARGLASS);
            }
        }

        // the bridge from the top landing out to the nave
        WhorlSteps bridge = new WhorlSteps(tx - 12, tz - 12, tx + 12, tz + 12);
        // The bridge leaves at 90°, about three blocks wide, out to radius 10.5.
        for (double d = -1; d <= 1; d += 0.5) {
            double a = 90 + Math.toDegrees(d / 6.0);
            for (double rho = 4.5; rho < out + 3.5; rho += 0.5) {
                int x = (int) Math.round(tx + WhorlShape.sin(a) * rho);
                int z = (int) Math.round(tz - WhorlShape.cos(a) * rho);
                // Level with the top landing out to radius 8, one lower to 9, two lower beyond;
                // smoothing then decides where steps fall.
                bridge.put(x, z, rho < out + 1 ? top : rho < out + 2 ? top - 1 : top - 2);
            }
        }
        bridge.smooth();
        for (int x = tx - 12; x <= tx + 12; x++)
            for (int z = tz - 12; z <= tz + 12; z++) {
                if (!bridge.has(x, z)) continue;
                int s = bridge.get(x, z);
                boolean inside = WhorlShape.towerDistance(x, z) < out - 0.5;
                // Clears up to three above the higher of the deck and the top, so head room
                // matches the landing.
                for (int y = s; y < Math.max(s, top) + 3; y++) clear(x, y, z);
                set(x, s - 1, z, Mat.TILES);
                if (!inside) setIfAir(x, s - 2, z, Mat.WHORLSTONE, 0);
                // Cells inside the shaft count as stair; the rest and any steps count as nave.
                standAt(x, s, z, inside ? WhorlShape.Section.STAIR : WhorlShape.Section.NAVE);
                int stair = bridge.stair(x, z);
                if (stair >= 0) {
                    set(x, s, z, Mat.STAIRS, stair | 8);
                    noStand(x, s, z);
                    standAt(x, s + 1, z, WhorlShape.Section.NAVE);
                }
            }

        // the doorway at the foot
        for (double d = -1; d <= 1; d += 0.5) {
            // The doorway at the foot, at 279°, runs through the wall, three high.
            double a = 279 + Math.toDegrees(d / 6.0);
            for (double rho = 4.5; rho < out + 0.5; rho += 0.5) {
                int x = (int) Math.round(tx + WhorlShape.sin(a) * rho);
                int z = (int) Math.round(tz - WhorlShape.cos(a) * rho);
                // Cells with a stair in them or right above them are kept, so the helix is not
                // cut.
                for (int y = bottom; y < bottom + 3; y++)
                    if (mat(x, y, z) != Mat.STAIRS && mat(x, y + 1, z) != Mat.STAIRS) clear(x, y, z);
                set(x, bottom - 1, z, Mat.TILES);
                standAt(x, bottom, z, WhorlShape.Section.STAIR);
            }
        }
    }

    // ---------------------------------------------------------------- the drift

    /** The floating fragments and bridges of {@link WhorlShape#DRIFT}. */
    private void drift() {
        // Fragment order matters: each index seeds the shape wobble and the hash scatter for its
        // fragment.
        List<WhorlShape.Fragment> all = WhorlShape.DRIFT;
        for (int i = 0; i < all.size(); i++) {
            WhorlShape.Fragment f = all.get(i);
            switch (f.piece()) {
                case BRIDGE -> bridge(f);
                default -> fragment(f, i);
            }
        }
        // spots in the air between some consecutive fragments
        for (int i : new int[]{2, 4, 7, 9}) {
            WhorlShape.Fragment a = all.get(i), b = all.get(i + 1);
            // Three above the higher of the first fragment's exit and the next one's entry, offset
            // 3 blocks from their midpoint.
            int y = Math.max(a.leave(), b.enter()) + 3;
            spots.add(new Spot("welter_air",
                    (int) Math.round((a.x() + b.x()) * 0.5 + 3 * WhorlShape.cos(a.heading())), y,
                    (int) Math.round((a.z() + b.z()) * 0.5 + 3 * WhorlShape.sin(a.heading())), 0));
        }
    }

    /** The top block of each kind of fragment. */
    private static Mat ground(WhorlShape.Piece p) {
        return switch (p) {
            case MEADOW -> Mat.GRASS;
            case GLOBE -> Mat.VOID_STONE;
            case PEARL -> Mat.MIRE;
            case HEART -> Mat.FLESH;
            default -> Mat.TILES;
        };
    }

    /** The blocks under the top, by depth. */
    private static Mat under(WhorlShape.Piece p, double depth) {
        return switch (p) {
            case MEADOW -> depth < 2.5 ? Mat.DIRT : depth < 4 ? Mat.COARSE_DIRT : Mat.STONE;
            case GLOBE -> Mat.VOID_STONE;
            case PEARL -> depth < 2 ? Mat.MIRE : Mat.DEEPSTONE;
            case HEART -> depth < 3 ? Mat.FLESH : Mat.BONE_MASS;
            default -> Mat.WHORLSTONE;
        };
    }

    private void fragment(WhorlShape.Fragment f, int index) {
        // Unit vector of the heading; a is the distance along it and c across it.
        double hx = WhorlShape.sin(f.heading()), hz = -WhorlShape.cos(f.heading());
        double half = f.radius();
        // Semi-axis across: 2.3 for shards, otherwise 72% of the length's half with a 3.2 minimum.
        // Example: half 10 gives 7.2.
        double across = f.piece() == WhorlShape.Piece.SHARD ? 2.3 : Math.max(3.2, half * 0.72);
        int drop = f.enter() - f.leave();
        int x0 = (int) Math.floor(f.x() - half - 2);
        int x1 = (int) Math.ceil(f.x() + half + 2);
        int z0 = (int) Math.floor(f.z() - half - 2);
        int z1 = (int) Math.ceil(f.z() + half + 2);

        WhorlSteps steps = new WhorlSteps(x0, z0, x1, z1);
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                double dx = x - f.x(), dz = z - f.z();
                double a = dx * hx + dz * hz;       // along the heading
                double c = -dx * hz + dz * hx;
                // Lobes three and seven times per turn, phase-shifted by the index, roughen the
                // ellipse; shards wobble at 0.3 of the strength.
                double wob = 0.18 * Math.sin(3 * Math.atan2(c, a) + index)
                        + 0.08 * Math.sin(7 * Math.atan2(c, a) + 2 * index);
                double e = (a / half) * (a / half) + (c / across) * (c / across);
                if (e > 1 + wob * (f.piece() == WhorlShape.Piece.SHARD ? 0.3 : 1.0)) continue;
                // Keeps 7.5 blocks clear around the tower's axis.
                if (WhorlShape.towerDistance(x, z) < 7.5) continue;
                // k is the fraction along the heading, 0 at the back end and just under 1 at the
                // front.
                double k = Math.max(0, Math.min(0.999, (a + half) / (2 * half)));
                // Each of the drop + 1 levels gets an equal share of the length. Example: enter
                // 150, leave 146: k 0.5 gives 150 - floor(2.5) = 148, and k 0.999 gives 146.
                steps.put(x, z, Math.max(f.leave(), f.enter() - (int) Math.floor(k * (drop + 1))));
            }
        steps.smooth();

        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                if (!steps.has(x, z)) continue;
                double dx = x - f.x(), dz = z - f.z();
                double a = dx * hx + dz * hz, c = -dx * hz + dz * hx;
                double e = (a / half) * (a / half) + (c / across) * (c / across);
                int s = steps.get(x, z);
                Mat g = ground(f.piece());
                set(x, s - 1, z, g, g == Mat.FLESH ? glow(0, 0) : 0);
                for (int y = s; y < s + 4; y++) clear(x, y, z);
                standAt(x, s, z, WhorlShape.Section.DRIFT);
                int stair = steps.stair(x, z);
                // Meadow and heart fragments get no step blocks; their height changes stay bare.
                if (stair >= 0 && f.piece() != WhorlShape.Piece.MEADOW && f.piece() != WhorlShape.Piece.HEART) {
                    set(x, s, z, Mat.STAIRS, stair | 8);
                    noStand(x, s, z);
                    standAt(x, s + 1, z, WhorlShape.Section.DRIFT);
                }
                // deeper toward the middle of the fragment
                double depth = (1 - Math.min(1, e)) * (f.piece() == WhorlShape.Piece.SHARD ? 3 : half * 0.9)
                        + 1 + 2 * hash(x, z, index) * (1 - Math.min(1, e));
                for (int d = 2; d <= (int) Math.round(depth) + 1; d++)
                    set(x, s - d, z, under(f.piece(), d), under(f.piece(), d) == Mat.FLESH ? glow(0, 0) : 0);
            }

        dress(f, index, hx, hz, across);
    }

    /** The features on top of a fragment, by kind. */
    private void dress(WhorlShape.Fragment f, int index, double hx, double hz, double across) {
        double half = f.radius();
        int cx = (int) Math.round(f.x()), cz = (int) Math.round(f.z());
        // Standing height at the fragment's centre, or 0 if none.
        int midS = standOn(cx, cz, f);
        // starglass near both ends
        for (double a : new double[]{-half + 1.2, half - 1.2}) {
            int x = (int) Math.round(f.x() + hx * a), z = (int) Math.round(f.z() + hz * a);
            int s = standOn(x, z, f);
            if (s > 0 && f.piece() != WhorlShape.Piece.HEART && f.piece() != WhorlShape.Piece.MEADOW)
                set(x, s - 1, z, Mat.STARGLASS);
        }
        switch (f.piece()) {
            case MEADOW -> meadow(f, hx, hz, across);
            case GLOBE -> globe(f, hx, hz, across);
            case PEARL -> pearl(f, hx, hz, across);
            case HEART -> heart(f, hx, hz, across);
            case SLAB -> {
                // a broken wall of bricks along one side
                for (double a = -half + 1; a < half - 1; a += 0.5) {
                    int x = (int) Math.round(f.x() + hx * a - hz * (across - 0.6));
                    int z = (int) Math.round(f.z() + hz * a + hx * (across - 0.6));
                    int s = standOn(x, z, f);
                    if (s > 0 && hash(x, z, 5) < 0.75) {
                        set(x, s, z, Mat.BRICKS);
                        noStand(x, s, z);
                    }
                }
                // a lamp post on the other side
                int lx = (int) Math.round(f.x() + hz * (across - 0.8)), lz = (int) Math.round(f.z() - hx * (across - 0.8));
                int ls = standOn(lx, lz, f);
                if (ls > 0) lampPost(lx, ls, lz, 2);
            }
            case STARS -> stars(f, hx, hz, across);
            case SHARD -> {
                if (midS > 0) set(cx, midS - 1, cz, Mat.STARGLASS);
            }
            default -> { }
        }
    }

    /** The standing cell in the column within the fragment's height range, or 0. */
    private int standOn(int x, int z, WhorlShape.Fragment f) {
        // Scans from the top of the fragment's height range plus 2 down to one below its bottom;
        // the first standing cell is the highest. The grid starts at y 56, so 0 can never be a
        // real height.
        for (int y = f.enter() + 2; y >= f.leave() - 1; y--)
            if (in(x, y, z) && stand.get(idx(x, y, z))) return y;
        return 0;
    }

    private void meadow(WhorlShape.Fragment f, double hx, double hz, double across) {
        double half = f.radius();
        // a cobble path down the axis, flowers and grass beside it
        for (int x = (int) Math.floor(f.x() - half); x <= (int) Math.ceil(f.x() + half); x++)
            for (int z = (int) Math.floor(f.z() - half); z <= (int) Math.ceil(f.z() + half); z++) {
                // Only columns still topped with grass are changed.
                int s = standOn(x, z, f);
                if (s == 0 || mat(x, s - 1, z) != Mat.GRASS) continue;
                double dx = x - f.x(), dz = z - f.z();
                double c = -dx * hz + dz * hx;
                // The path is the two-block strip along the axis, cobblestone and mossy
                // cobblestone half and half.
                if (Math.abs(c) < 1) set(x, s - 1, z, hash(x, z, 1) < 0.5 ? Mat.COBBLESTONE : Mat.MOSSY_COBBLESTONE);
                else {
                    double h = hash(x, z, 2);
                    // Off the path: poppy 10%, dandelion 8%, cornflower 6%, oxeye daisy 5%, azure
                    // bluet 4%, short grass 27%, and 40% left bare.
                    Mat flower = h < 0.10 ? Mat.POPPY : h < 0.18 ? Mat.DANDELION
                            : h < 0.24 ? Mat.CORNFLOWER : h < 0.29 ? Mat.OXEYE_DAISY
                            : h < 0.33 ? Mat.AZURE_BLUET : h < 0.60 ? Mat.SHORT_GRASS : null;
                    if (flower != null) set(x, s, z, flower);
                }
            }
        // one oak off the path
        int ox = (int) Math.round(f.x() - hz * (across - 1.6)), oz = (int) Math.round(f.z() + hx * (across - 1.6));
        int os = standOn(ox, oz, f);
        if (os > 0) {
            for (int y = os; y < os + 5; y++) {
                set(ox, y, oz, Mat.OAK_LOG);
                noStand(ox, y, oz);
            }
            for (int x = ox - 3; x <= ox + 3; x++)
                for (int z = oz - 3; z <= oz + 3; z++)
                    for (int y = os + 3; y <= os + 7; y++) {
                        // The leaf blob centres 4.5 above the floor and is squashed vertically by
                        // the 1.4 factor; its radius of 3.1 shrinks by up to 0.8 per cell via the
                        // hash.
                        double d = Math.sqrt((x - ox) * (x - ox) + (y - os - 4.5) * (y - os - 4.5) * 1.4
                                + (z - oz) * (z - oz));
                        // Only air becomes leaves, so the trunk survives.
                        if (d < 3.1 - hash(x, y, z) * 0.8 && air(x, y, z)) {
                            set(x, y, z, Mat.OAK_LEAVES);
                            noStand(x, y, z);
                        }
                    }
            // a lantern hanging from the canopy, off the trunk
            int lx = ox + (int) Math.round(hz * 2), lz = oz - (int) Math.round(hx * 2);
            clear(lx, os + 2, lz);
            set(lx, os + 2, lz, Mat.LANTERN, 1);
            if (air(lx, os + 3, lz)) set(lx, os + 3, lz, Mat.OAK_LEAVES);
        }
    }

    private void globe(WhorlShape.Fragment f, double hx, double hz, double across) {
        // a glass pillar topped by a watching eye
        int px = (int) Math.round(f.x() + hz * (across - 1.2)), pz = (int) Math.round(f.z() - hx * (across - 1.2));
        int ps = standOn(px, pz, f);
        if (ps > 0) {
            for (int y = ps; y < ps + 4; y++) {
                set(px, y, pz, Mat.VOID_GLASS);
                noStand(px, y, pz);
            }
            set(px, ps + 4, pz, Mat.WATCHING_EYE);
        }
        // an eye set into the floor
        int ex = (int) Math.round(f.x() - hz * 1), ez = (int) Math.round(f.z() + hx * 1);
        int es = standOn(ex, ez, f);
        if (es > 0) {
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    if (standOn(ex + dx, ez + dz, f) == es)
                        set(ex + dx, es - 1, ez + dz, dx == 0 && dz == 0 ? Mat.IRIS : Mat.SCLERA);
        }
        // Chest 1.3 inside the opposite edge, 1.5 forward; the lamp post is a single pillar high.
        int kx = (int) Math.round(f.x() - hz * (across - 1.3) + hx * 1.5), kz = (int) Math.round(f.z() + hx * (across - 1.3) + hz * 1.5);
        int ks = standOn(kx, kz, f);
        if (ks > 0) {
            set(kx, ks, kz, Mat.CHEST, facing(hz, -hx));
            noStand(kx, ks, kz);
            chests.add(new Chest(kx, ks, kz, facing(hz, -hx), "chests/whorl_drift_gate"));
        }
        int lx = (int) Math.round(f.x() + hz * (across - 1.5) - hx * 3), lz = (int) Math.round(f.z() - hx * (across - 1.5) - hz * 3);
        int ls = standOn(lx, lz, f);
        if (ls > 0) lampPost(lx, ls, lz, 1);
    }

    private void pearl(WhorlShape.Fragment f, double hx, double hz, double across) {
        double half = f.radius();
        // deepstone bricks round the edge, sprouts scattered on the mire
        for (int x = (int) Math.floor(f.x() - half - 1); x <= (int) Math.ceil(f.x() + half + 1); x++)
            for (int z = (int) Math.floor(f.z() - half - 1); z <= (int) Math.ceil(f.z() + half + 1); z++) {
                int s = standOn(x, z, f);
                if (s == 0) continue;
                // A column is on the rim when any of its four neighbours has no standing cell in
                // the fragment's range.
                boolean rim = standOn(x + 1, z, f) == 0 || standOn(x - 1, z, f) == 0
                        || standOn(x, z + 1, f) == 0 || standOn(x, z - 1, f) == 0;
                // Rim mire becomes deepstone bricks; inner mire grows sprouts on about 12% of
                // cells (hash seed 9).
                if (rim && mat(x, s - 1, z) == Mat.MIRE) set(x, s - 1, z, Mat.DEEPSTONE_BRICKS);
                else if (mat(x, s - 1, z) == Mat.MIRE && hash(x, z, 9) < 0.12)
                    set(x, s, z, Mat.TENTACLE_SPROUT);
            }
        // an abyssal pillar with a sigil lamp on top
        int px = (int) Math.round(f.x() - hz * (across - 1.4)), pz = (int) Math.round(f.z() + hx * (across - 1.4));
        int ps = standOn(px, pz, f);
        if (ps > 0) {
            for (int y = ps; y < ps + 3; y++) {
                set(px, y, pz, Mat.ABYSSAL_PILLAR);
                noStand(px, y, pz);
            }
            set(px, ps + 3, pz, Mat.SIGIL_LAMP);
        }
        // Two sigil lamps set into the floor near the opposite edge.
        for (double a : new double[]{-half * 0.4, half * 0.3}) {
            int x = (int) Math.round(f.x() + hx * a + hz * (across - 1.0)), z = (int) Math.round(f.z() + hz * a - hx * (across - 1.0));
            int s = standOn(x, z, f);
            if (s > 0) set(x, s - 1, z, Mat.SIGIL_LAMP);
        }
        // the updraft vent, with sprouts cleared from just above it
        set(WhorlShape.VENT_X, WhorlShape.VENT_Y, WhorlShape.VENT_Z, Mat.UPDRAFT_VENT);
        // Over the 3×3 above the vent, this ends up clearing only tentacle sprouts on the layer
        // right above it.
        for (int y = WhorlShape.VENT_Y + 1; y <= WhorlShape.VENT_Y + 12 + 2; y++)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    if ((y <= WhorlShape.VENT_Y + 1
                                || mat(WhorlShape.VENT_X + dx, y, WhorlShape.VENT_Z + dz) == Mat.TENTACLE_SPROUT
                                || stand.get(idx(WhorlShape.VENT_X + dx, y, WhorlShape.VENT_Z + dz)))) {
                        if (y == WhorlShape.VENT_Y + 1 && mat(WhorlShape.VENT_X + dx, y, WhorlShape.VENT_Z + dz) == Mat.TENTACLE_SPROUT)
                            clear(WhorlShape.VENT_X + dx, y, WhorlShape.VENT_Z + dz);
                    }
        // Chest 1.3 inside the pillar's edge, two blocks back along the heading.
        int kx = (int) Math.round(f.x() - hz * (across - 1.3) - hx * 2), kz = (int) Math.round(f.z() + hx * (across - 1.3) - hz * 2);
        int ks = standOn(kx, kz, f);
        if (ks > 0) {
            set(kx, ks, kz, Mat.CHEST, facing(-hz, hx));
            noStand(kx, ks, kz);
            chests.add(new Chest(kx, ks, kz, facing(-hz, hx), "chests/whorl_drift_mire"));
        }
    }

    private void heart(WhorlShape.Fragment f, double hx, double hz, double across) {
        double half = f.radius();
        // glowing patches in the flesh floor
        for (int x = (int) Math.floor(f.x() - half - 1); x <= (int) Math.ceil(f.x() + half + 1); x++)
            for (int z = (int) Math.floor(f.z() - half - 1); z <= (int) Math.ceil(f.z() + half + 1); z++) {
                int s = standOn(x, z, f);
                // About 18% of the flesh floor (hash seed 4) gets glow 9.
                if (s != 0 && mat(x, s - 1, z) == Mat.FLESH && hash(x, z, 4) < 0.18)
                    set(x, s - 1, z, Mat.FLESH, glow(9, 0));
            }
        // bone ribs on both sides, rising straight and then leaning inward
        for (double a : new double[]{-half * 0.45, half * 0.1}) for (int side = -1; side <= 1; side += 2) {
            double bx = f.x() + hx * a + side * hz * (across - 0.5), bz = f.z() + hz * a - side * hx * (across - 0.5);
            int bs = standOn((int) Math.round(bx), (int) Math.round(bz), f);
            if (bs == 0) continue;
            for (int k = 0; k < 6; k++) {
                // The first three cells rise straight, then lean inward 0.7, 1.4 and 2.1 blocks.
                double inward = k < 3 ? 0.0 : (k - 2) * 0.7;
                int x = (int) Math.round(bx - side * hz * inward), z = (int) Math.round(bz + side * hx * inward);
                set(x, bs + k, z, Mat.BONE_MASS, glow(0, 0));
                noStand(x, bs + k, z);
            }
        }
        // the heart block, held up by two arteries joined by a third overhead
        double ha = half * 0.55;
        int hxp = (int) Math.round(f.x() + hx * ha), hzp = (int) Math.round(f.z() + hz * ha);
        int hs = standOn(hxp, hzp, f);
        if (hs > 0) {
            // (sx, sz) runs across the heading, 2.5 blocks each way.
            double sx = hz * 2.5, sz = -hx * 2.5;
            // Each leg climbs from 2.5 out at floor level to 1 out at 4.5 up.
            line(hxp + sx, hs, hzp + sz, hxp + sx * 0.4, hs + 4.5, hzp + sz * 0.4, Mat.ARTERY, glow(6, 0));
            line(hxp - sx, hs, hzp - sz, hxp - sx * 0.4, hs + 4.5, hzp - sz * 0.4, Mat.ARTERY, glow(6, 0));
            // The crossbar at hs + 5 gets AXIS_X (1) when it runs mostly along x, which is when
            // |hz| > |hx|, and AXIS_Z (2) otherwise.
            line(hxp + sx * 0.4, hs + 5, hzp + sz * 0.4, hxp - sx * 0.4, hs + 5, hzp - sz * 0.4,
                    Mat.ARTERY, glow(6, Math.abs(hz) > Math.abs(hx) ? 1 : 2));
            set(hxp, hs + 4, hzp, Mat.ARTERY, glow(6, 0));
            set(hxp, hs + 3, hzp, Mat.HEART_BLOCK, glow(12, 0));
            // The leg bases' columns are cleared from stand for five layers.
            for (int y = hs; y < hs + 5; y++) noStand((int) Math.round(hxp + sx), y, (int) Math.round(hzp + sz));
            for (int y = hs; y < hs + 5; y++) noStand((int) Math.round(hxp - sx), y, (int) Math.round(hzp - sz));
        }
        // Chest 20% of the length back, 1.4 inside one edge.
        int kx = (int) Math.round(f.x() - hx * half * 0.2 + hz * (across - 1.4));
        int kz = (int) Math.round(f.z() - hz * half * 0.2 - hx * (across - 1.4));
        int ks = standOn(kx, kz, f);
        if (ks > 0) {
            set(kx, ks, kz, Mat.CHEST, facing(-hz, hx));
            noStand(kx, ks, kz);
            chests.add(new Chest(kx, ks, kz, facing(-hz, hx), "chests/whorl_drift_viscera"));
        }
    }

    /** Leaning starglass spires along both edges of the fragment. */
    private void stars(WhorlShape.Fragment f, double hx, double hz, double across) {
        double half = f.radius();
        int k = 0;
        // Spires every 2.6 blocks along both long edges, 0.2 inside.
        for (double a = -half + 1.5; a < half - 1; a += 2.6)
            for (int side = -1; side <= 1; side += 2) {
                double bx = f.x() + hx * a + side * hz * (across - 0.2);
                double bz = f.z() + hz * a - side * hx * (across - 0.2);
                if (standOn((int) Math.round(bx), (int) Math.round(bz), f) == 0) continue;
                int bs = 0;
                // n counts every spire tried so far and seeds its length and lean.
                int n = k++;
                // the nearest cell along the edge that is not the top of a stair
                for (double along : new double[]{0, 1, -1, 2, -2}) {
                    int cx = (int) Math.round(bx + hx * along), cz = (int) Math.round(bz + hz * along);
                    int cs = standOn(cx, cz, f);
                    if (cs != 0 && !stepsUpTo(cx, cs, cz)) {
                        bs = cs;
                        bx += hx * along;
                        bz += hz * along;
                        break;
                    }
                }
                if (bs == 0) continue;

                // Length 3 to 6 and an outward lean of 0.35 to 0.65 blocks per layer.
                int len = 3 + (int) Math.round(3 * hash(n, side, 3));
                double lean = 0.35 + 0.3 * hash(n, side, 4);
                for (int j = 0; j < len; j++) {
                    int x = (int) Math.round(bx + side * hz * lean * j);
                    int z = (int) Math.round(bz - side * hx * lean * j);
                    set(x, bs + j, z, Mat.STARGLASS);
                    noStand(x, bs + j, z);
                }
            }
    }

    private void bridge(WhorlShape.Fragment f) {
        double hx = WhorlShape.sin(f.heading()), hz = -WhorlShape.cos(f.heading());
        // Start point one radius behind the centre; the deck runs the full diameter along the
        // heading.
        double len = f.radius() * 2;
        double sx = f.x() - hx * f.radius(), sz = f.z() - hz * f.radius();
        int drop = f.enter() - f.leave();
        int x0 = (int) Math.floor(Math.min(sx, sx + hx * len) - 4);
        int x1 = (int) Math.ceil(Math.max(sx, sx + hx * len) + 4);
        int z0 = (int) Math.floor(Math.min(sz, sz + hz * len) - 4);
        int z1 = (int) Math.ceil(Math.max(sz, sz + hz * len) + 4);

        WhorlSteps deck = new WhorlSteps(x0, z0, x1, z1);
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                double a = (x - sx) * hx + (z - sz) * hz;
                double c = -(x - sx) * hz + (z - sz) * hx;
                // A three-wide deck (|c| ≤ 1.5), half a block past each end.
                if (a < -0.5 || a > len + 0.5 || Math.abs(c) > 1.5) continue;
                // Heights step down in equal shares from enter to leave, as in fragment().
                deck.put(x, z, Math.max(f.leave(),
                        f.enter() - (int) Math.floor(Math.max(0, Math.min(0.999, a / len)) * (drop + 1))));
            }
        deck.smooth();

        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                double a = (x - sx) * hx + (z - sz) * hz;
                if (deck.has(x, z)) {
                    int s = deck.get(x, z);
                    // Deck columns are recorded for singingWall's rail gaps.
                    bridgeDeck.add(pack(x, z));
                    // A top slab underfoot, unless an earlier pass left starglass there.
                    if (mat(x, s - 1, z) != Mat.STARGLASS) set(x, s - 1, z, Mat.SLAB, 1);
                    for (int y = s; y < s + 3; y++) clear(x, y, z);
                    standAt(x, s, z, WhorlShape.Section.DRIFT);
                    // Step cells become bottom slabs with the standing cell above, so the deck
                    // descends in half-block steps rather than stairs.
                    if (deck.stair(x, z) >= 0) {
                        set(x, s, z, Mat.SLAB, 0);
                        noStand(x, s, z);
                        standAt(x, s + 1, z, WhorlShape.Section.DRIFT);
                    }
                } else if (a >= 0.5 && a <= len - 0.5) {
                    // the rail: pillars at the ends and where the deck steps down, chain between
                    int s = besideLevel(deck, x, z, Integer.MIN_VALUE);
                    if (s == Integer.MIN_VALUE) continue;
                    int low = s;
                    for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                        if (deck.has(x + d[0], z + d[1])) low = Math.min(low, deck.get(x + d[0], z + d[1]));
                    // A pillar post where the deck steps down next to it or within 1.5 of either
                    // end, chain elsewhere; both are capped with a slab.
                    boolean post = low < s || a < 1.5 || a > len - 1.5;
                    if (air(x, s - 1, z)) set(x, s - 1, z, Mat.SLAB, 1);
                    set(x, s, z, post ? Mat.PILLAR : Mat.CHAIN);
                    set(x, s + 1, z, Mat.SLAB);
                    noStand(x, s, z);
                    noStand(x, s + 1, z);
                }
            }
        // Inlays every 4 blocks along the centre line, replacing the top slab.
        for (double a = 1.5; a < len; a += 4) {
            int x = (int) Math.round(sx + hx * a), z = (int) Math.round(sz + hz * a);
            if (deck.has(x, z)) {
                int s = deck.get(x, z);
                if (mat(x, s - 1, z) == Mat.SLAB) set(x, s - 1, z, Mat.STARGLASS);
            }
        }
    }

    /**
     * Packed x,z columns of every drift bridge deck; filled in drift() and read by singingWall's
     * gap test.
     */
    private final Set<Long> bridgeDeck = new HashSet<>();

    /** Distance of the door medallions from the door's centre. */
    static final double MEDALLION_D = 10.2;

    /**
     * Null until light() runs; lightAt returns 0 before then.
     */
    byte[] lightLevels;

    /**
     * Counts the cells light() turned into light sources, including copies made on other helix
     * turns.
     */
    public int added;

    /**
     * x goes in the high 32 bits; z is masked so a negative z cannot sign-extend over x. Example:
     * pack(1, -1) = 0x1_FFFFFFFF.
     */
    static long pack(int x, int z) {
        return ((long) x) << 32 | (z & 0xffffffffL);
    }

    // ------------------------------------------------------------ the singing wall

    /** The road along the wall, its pipes and balconies, and the loft. */
    private void singingWall() {
        // The wall road: room 5, a rail, lamps every 8 blocks and inlays every 4.
        WhorlShape.Run run = WhorlShape.WALL;
        road(run, 5, true, 8, 4,
                (x, z, t, along) -> {
                    // the rail is open at each pipe and over the drift bridges
                    for (WhorlShape.Pipe p : WhorlShape.PIPES) {
                        // Arc distance between this column's angle and the pipe's, measured at the
                        // wall radius at the pipe's base.
                        double d = Math.toRadians(WhorlShape.unwrap(t - p.theta(), -180))
                                * WhorlShape.wall(p.base());
                        // The rail opens within one block of each pipe.
                        if (Math.abs(d) < 1) return true;
                    }
                    // It also opens where a drift bridge deck meets it.
                    return bridgeDeck.contains(pack(x, z));
                },
                // the road is not floored inside a pipe's footprint
                (x, z) -> {
                    // Columns inside any pipe's square footprint are not floored, leaving them to
                    // pipe().
                    for (WhorlShape.Pipe p : WhorlShape.PIPES)
                        if (x >= p.x0() && x < p.x0() + p.width() && z >= p.z0() && z < p.z0() + p.width())
                            return true;
                    return false;
                });

        // Pipes are built after the road so they cut through its floor and rail.
        for (WhorlShape.Pipe p : WhorlShape.PIPES) pipe(p);

        // BALCONY_PIPES and BALCONY_CHANTERS are read as parallel arrays: pipe index and chanter
        // count.
        for (int i = 0; i < WhorlShape.BALCONY_PIPES.length; i++)
            balcony(WhorlShape.PIPES.get(WhorlShape.BALCONY_PIPES[i]), WhorlShape.BALCONY_CHANTERS[i]);

        loft();
    }

    /**
     * A pipe: a square stack with brass bands, a starglass layer near the top,
     * and a mouth opening on its face.
     */
    private void pipe(WhorlShape.Pipe p) {
        // A w × w stack from one below base to height - 1 above it; each cell is removed from
        // stand.
        int w = p.width();
        int base = p.base();
        double[] face = p.face();
        // Mouth width 3 for pipes six or more wide, 2 otherwise.
        int hole = w >= 6 ? 3 : 2;
        for (int x = p.x0(); x < p.x0() + w; x++)
            for (int z = p.z0(); z < p.z0() + w; z++) {
                // Edge cells form the casing; inner cells form the core.
                boolean edge = x == p.x0() || x == p.x0() + w - 1 || z == p.z0() || z == p.z0() + w - 1;
                for (int y = base - 1; y < base + p.height(); y++) {
                    int up = y - base;
                    if (edge) {
                        // Brass bands two layers thick where up % 9 is 7 or 8; layers with up < 1
                        // are tiles.
                        boolean band = up % 9 == 7 || up % 9 == 8;
                        set(x, y, z, up < 1 ? Mat.TILES : band ? Mat.BRASS : Mat.WHORLSTONE);
                    } else {
                        set(x, y, z, y == base - 1 ? Mat.WHORLSTONE
                                : y == base + p.height() - 4 ? Mat.STARGLASS
                                : y > base + p.height() - 4 ? Mat.AIR : Mat.WHORLSTONE);
                    }
                    noStand(x, y, z);
                }
                // Slabs cap the casing only, leaving the core open at the top.
                if (edge) set(x, base + p.height(), z, Mat.SLAB, 0);
            }
        // the mouth, crowned with upside-down stairs
        double cx = p.x0() + (w - 1) * 0.5, cz = p.z0() + (w - 1) * 0.5;
        // A face with x component 0 lies on a ±z side, so the mouth runs along x.
        boolean alongX = face[0] == 0;
        for (int i = 0; i < hole; i++) {
            // Offsets centre the hole on the face. Example: hole 3 gives -1, 0 and 1.
            double off = i - (hole - 1) * 0.5;
            int x = alongX ? (int) Math.round(cx + off) : (int) Math.round(cx + face[0] * (w - 1) * 0.5);
            int z = alongX ? (int) Math.round(cz + face[1] * (w - 1) * 0.5) : (int) Math.round(cz + off);
            // The cell just behind the face is also cleared, making the mouth two deep, unless the
            // pipe is only two wide.
            int ix = x - (int) face[0], iz = z - (int) face[1];
            for (int y = base; y < base + hole; y++) {
                clear(x, y, z);
                if (w > 2) clear(ix, y, iz);
            }
            set(x, base + hole, z, Mat.STAIRS, 4 | facing(face[0], face[1]));
        }
    }

    /** A balcony on a pipe's face, nine blocks up, with a spot per chanter. */
    private void balcony(WhorlShape.Pipe p, int chanters) {
        double[] face = p.face();
        double cx = p.x0() + (p.width() - 1) * 0.5, cz = p.z0() + (p.width() - 1) * 0.5;
        // Standing level nine above the pipe's base.
        int y = p.base() + 9;
        // Three cells wide for a single chanter, five for more.
        int halfW = chanters > 1 ? 2 : 1;
        boolean alongX = face[0] == 0;
        // Two rows out from the face: tiles at y - 1 over upside-down stairs facing the pipe.
        for (int d = 1; d <= 2; d++)
            for (int o = -halfW; o <= halfW; o++) {
                int x = alongX ? (int) Math.round(cx) + o : (int) Math.round(cx + face[0] * ((p.width() - 1) * 0.5 + d));
                int z = alongX ? (int) Math.round(cz + face[1] * ((p.width() - 1) * 0.5 + d)) : (int) Math.round(cz) + o;
                set(x, y - 1, z, Mat.TILES);
                set(x, y - 2, z, Mat.STAIRS, 4 | facing(-face[0], -face[1]));
                // The outer row and both ends get a slab rail; the rest stays open.
                if (d == 2 || Math.abs(o) == halfW) set(x, y, z, Mat.SLAB);
                else clear(x, y, z);
            }
        for (int k = 0; k < chanters; k++) {
            // One chanter stands centred; with more, the first stands at -1 and the rest at +1,
            // all in the first row.
            int o = chanters == 1 ? 0 : k == 0 ? -1 : 1;
            int x = alongX ? (int) Math.round(cx) + o : (int) Math.round(cx + face[0] * ((p.width() - 1) * 0.5 + 1));
            int z = alongX ? (int) Math.round(cz + face[1] * ((p.width() - 1) * 0.5 + 1)) : (int) Math.round(cz) + o;
            spots.add(new Spot("chanter_balcony", x, y, z, WhorlShape.yaw(face[0], face[1])));
        }
    }

    /** A round loft off the wall road, with a bell arch, a chest and its keeper. */
    private void loft() {
        WhorlShape.Run run = WhorlShape.WALL;
        // The loft hangs off the wall road at 352°, centred 11 blocks inside the road's inner
        // edge.
        double t = 352;
        int s = run.standAt(t);
        double edge = WhorlShape.wall(s) - run.width();
        double cr = edge - 11, cx = WhorlShape.x(t, cr), cz = WhorlShape.z(t, cr);
        double lr = 12;
        disc(cx, cz, lr + 1, (x, z) -> {
            double d = Math.hypot(x - cx, z - cz);
            double r = radius(x, z);
            if (r >= edge) return;
            boolean rim = d >= lr;
            // The band one block inside the road edge is the join: the loft steps up, meets level,
            // or gets a wall, depending on the road's height beside it.
            if (r >= edge - 1) {
                if (rim) return;
                // where the loft meets the road: a step up, a level join, or a wall
                int beside = roadLevel(x, z, s);
                set(x, s - 1, z, Mat.TILES);
                for (int y = s; y < s + 6; y++) clear(x, y, z);
                // A road one higher gets a walkable step facing outward; a level road just becomes
                // loft floor; anything else, including no road, becomes a brick wall with a slab.
                if (beside == s + 1) {
                    set(x, s, z, Mat.STAIRS, facing(x, z) | 8);
                    noStand(x, s, z);
                    standAt(x, s + 1, z, WhorlShape.Section.LOFT);
                } else if (beside == s) standAt(x, s, z, WhorlShape.Section.LOFT);
                else {
                    set(x, s, z, Mat.BRICKS);
                    set(x, s + 1, z, Mat.SLAB);
                    noStand(x, s, z);
                }
                return;
            }
            set(x, s - 1, z, Mat.TILES);
            if (rim) {
                set(x, s, z, Mat.BRICKS);
                set(x, s + 1, z, Mat.SLAB);
                noStand(x, s, z);
                noStand(x, s + 1, z);
                for (int y = s + 2; y < s + 6; y++) clear(x, y, z);
            } else {
                for (int y = s; y < s + 6; y++) clear(x, y, z);
                standAt(x, s, z, WhorlShape.Section.LOFT);
            }
            // a tapering cone of masonry underneath
            double u = 1 - Math.min(1, d / (lr + 1));
            int depth = 2 + (int) Math.round(9 * u);
            for (int k = 2; k <= depth; k++) {
                // Tile bands at k 5 and 9 on the cone's outer skin, as under the fold but over
                // nine layers.
                boolean band = k % 4 == 1 && (k == depth || d > (lr + 1) * (1 - (k - 1) / 9.0) - 1.2);
                setIfAir(x, s - k, z, band ? Mat.TILES : Mat.WHORLSTONE, 0);
            }
        });
        // pillars in the parapet: every other one hangs a bell inward if there is room, the rest carry lamps
        for (int k = 0; k < 12; k++) {
            double a = 30.0 * k;
            int x = (int) Math.round(cx + WhorlShape.sin(a) * (lr + 0.4));
            int z = (int) Math.round(cz - WhorlShape.cos(a) * (lr + 0.4));
            // Pillars only where the parapet brick survives and at least 1.5 from the road edge.
            if (mat(x, s, z) != Mat.BRICKS || radius(x, z) >= edge - 1.5) continue;
            set(x, s, z, Mat.PILLAR);
            set(x, s + 1, z, Mat.PILLAR);
            set(x, s + 2, z, Mat.PILLAR);
            // Odd pillars hang a bell on the cell toward the centre when that cell is standable
            // with air two and three up; the pillar then gets a slab cap instead of a lamp.
            if (k % 2 == 1) {
                int face = facing(cx - x, cz - z);
                int ix = x + (face == 1 ? 1 : face == 3 ? -1 : 0);
                int iz = z + (face == 2 ? 1 : face == 0 ? -1 : 0);
                if (air(ix, s + 3, iz) && air(ix, s + 2, iz) && stand.get(idx(ix, s, iz))) {
                    set(ix, s + 3, iz, Mat.BRICKS);
                    set(ix, s + 2, iz, Mat.BELL, 0x10 | facing(WhorlShape.cos(a), WhorlShape.sin(a)));
                    set(x, s + 3, z, Mat.SLAB);
                } else {
                    set(x, s + 3, z, Mat.STAR_LAMP);
                }
            } else {
                set(x, s + 3, z, Mat.STAR_LAMP);
            }
        }
        // an arch of two pillars and a lintel beyond the rim, with a bell hung in it
        double fx = cx - WhorlShape.sin(t) * (lr + 1.5), fz = cz + WhorlShape.cos(t) * (lr + 1.5);
        double ux = WhorlShape.cos(t), uz = WhorlShape.sin(t);
        for (int side = -1; side <= 1; side += 2) {
            // Pillars two blocks either side, from one below the floor to s + 4, with footings
            // down to s - 4 where there is air.
            int px = (int) Math.round(fx + ux * 2 * side), pz = (int) Math.round(fz + uz * 2 * side);
            for (int y = s - 1; y < s + 5; y++) set(px, y, pz, Mat.PILLAR);
            for (int k = 2; k < 5; k++) setIfAir(px, s - k, pz, Mat.WHORLSTONE, 0);
        }
        // The lintel at s + 5 joins the pillar tops; the bell hangs under its middle.
        line(fx - ux * 2, s + 5, fz - uz * 2, fx + ux * 2, s + 5, fz + uz * 2, Mat.BRICKS, 0);
        int bx = (int) Math.round(fx), bz = (int) Math.round(fz);
        set(bx, s + 4, bz, Mat.BELL, 0x10 | facing(ux, uz));
        set(bx, s + 5, bz, Mat.BRICKS);
        // a starglass ring around the centre
        for (int k = 0; k < 24; k++) {
            // 24 inlays every 15° at radius 5.5, only on standable tile cells.
            double a = 15.0 * k;
            int x = (int) Math.round(cx + WhorlShape.sin(a) * 5.5);
            int z = (int) Math.round(cz - WhorlShape.cos(a) * 5.5);
            if (mat(x, s - 1, z) == Mat.TILES && stand.get(idx(x, s, z))) set(x, s - 1, z, Mat.STARGLASS);
        }
        // The chest stands 10.8 from the centre toward the arch and three blocks sideways.
        double ox = cx - WhorlShape.sin(t) * (lr - 1.2) + ux * 3, oz = cz + WhorlShape.cos(t) * (lr - 1.2) + uz * 3;
        int kx = (int) Math.round(ox), kz = (int) Math.round(oz);
        set(kx, s, kz, Mat.CHEST, facing(WhorlShape.sin(t), -WhorlShape.cos(t)));
        noStand(kx, s, kz);
        chests.add(new Chest(kx, s, kz, facing(WhorlShape.sin(t), -WhorlShape.cos(t)), "chests/whorl_loft"));
        // The keeper stands at 350°, 6.5 blocks inside the road's edge.
        double was = 350, old = WhorlShape.wall(s) - run.width() - 4.0 - 2.5;
        spots.add(new Spot("unwoken_loft", (int) Math.round(WhorlShape.x(was, old)), s,
                (int) Math.round(WhorlShape.z(was, old)), WhorlShape.yaw(WhorlShape.cos(was), WhorlShape.sin(was))));
    }

    /** The highest wall-road standing cell beside a column near {@code near}, or {@link Integer#MIN_VALUE}. */
    private int roadLevel(int x, int z, int near) {
        // For each neighbour the scan goes downward from near + 2 and stops at the first wall-road
        // cell, so each neighbour gives its highest; the method returns the largest of these.
        int best = Integer.MIN_VALUE;
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
            for (int y = near + 2; y >= near - 1; y--)
                if (in(x + d[0], y, z + d[1]) && stand.get(idx(x + d[0], y, z + d[1]))
                        && section[idx(x + d[0], y, z + d[1])] == WhorlShape.Section.WALL.ordinal()) {
                    best = Math.max(best, y);
                    break;
                }
        return best;
    }

    /**
     * The last stair down to the floor, with statues along its rail and
     * kneelers beside two of them.
     */
    private void lastStair() {
        WhorlShape.Run run = WhorlShape.LAST;
        // Rail, lamps every 8 and inlays every 4; no gaps and no keep-out.
        road(run, 4, true, 8, 4, null);
        // fill solid under the lowest part of the stair, down to the floor
        annulus(48, WhorlShape.wall(72) + 1, (x, z) -> {
            double t = WhorlShape.unwrap(WhorlShape.theta(x, z), run.from());
            if (!run.covers(t)) return;
            int s = run.standAt(t);
            // Only the part whose floor is within five of the ground (s ≤ 69) is filled.
            if (s - 64 > 5) return;
            double face = WhorlShape.wall(s);
            double r = radius(x, z);
            // Fills from the ground up to just below the floor's tile, including the rail ring, so
            // the low end is not hollow underneath.
            if (r >= face - run.width() - 1 && r < face + 0.35) {
                for (int y = 64; y < s - 1; y++) {
                    set(x, y, z, Mat.WHORLSTONE);
                    noStand(x, y, z);
                }
            }
        });
        // Statues every 12 blocks of arc from 6 in.
        double midR = WhorlShape.wall(90) - run.width();
        int n = 0;
        for (double along = 6; ; along += 12) {
            double t0 = run.from() + Math.toDegrees(along / midR);
            // Returns, ending all statues, at the first position within 6° of the end or within
            // six blocks of the ground.
            if (t0 > run.to() - 6 || run.standAt(t0) - 64 < 6) return;
            // the first nearby rail cell with room for a statue
            int x = 0, z = 0, s = -1;
            double t = t0;
            // Tries shifts 0, ±1, ±2 and ±3 blocks along the arc.
            for (double shift : new double[]{0, 1, -1, 2, -2, 3, -3}) {
                t = t0 + Math.toDegrees(shift / midR);
                int near = run.standAt(t);
                double r = WhorlShape.wall(near) - run.width() - 0.5;
                x = (int) Math.round(WhorlShape.x(t, r));
                z = (int) Math.round(WhorlShape.z(t, r));
                // (ax, az) is one cell in the direction of (sin t, -cos t), the way the statue's
                // cap leans.
                int face = facing(WhorlShape.sin(t), -WhorlShape.cos(t));
                int ax = face == 1 ? 1 : face == 3 ? -1 : 0, az = face == 2 ? 1 : face == 0 ? -1 : 0;
                s = -1;
                for (int y = near + 1; y >= near - 1 && s < 0; y--)
                    if (mat(x, y, z) == Mat.BRICKS && mat(x, y - 1, z) == Mat.TILES && air(x, y + 1, z)) s = y;
                // The cap cell must have air at s + 1 and s + 2, no stair at s, and no standing
                // cell at s + 1 or s + 2.
                if (s <= 0 || mat(x + ax, s, z + az) == Mat.STAIRS || !air(x + ax, s + 2, z + az)) s = -1;
                else if (!air(x + ax, s + 1, z + az) || !in(x + ax, s + 1, z + az)
                        || stand.get(idx(x + ax, s + 1, z + az))
                        || stand.get(idx(x + ax, s + 2, z + az))) s = -1;
                else break;
            }
            if (s < 0) continue;
            int toWall = facing(WhorlShape.sin(t), -WhorlShape.cos(t));
            statue(x, s, z, t, toWall);
            // Kneelers go beside the third and sixth statues placed.
            if (n == 2 || n == 5) {
                // Tries 2.5, 3.5, 1.5 and 4.5 blocks along, 1.5 in from the edge, and takes the
                // first floor cell not on a stair with two air cells above.
                for (double k : new double[]{2.5, 3.5, 1.5, 4.5}) {
                    double kt = t + Math.toDegrees(k / midR);
                    double kr = WhorlShape.wall(run.standAt(kt)) - run.width() + 1.5;
                    int kx = (int) Math.round(WhorlShape.x(kt, kr)), kz = (int) Math.round(WhorlShape.z(kt, kr));
                    int ks = floorAt(kx, kz, run.standAt(kt));
                    if (ks > 0 && air(kx, ks, kz) && air(kx, ks + 1, kz)) {
                        spots.add(new Spot("unwoken_kneeler", kx, ks, kz,
                                WhorlShape.yaw(WhorlShape.sin(t), -WhorlShape.cos(t))));
                        break;
                    }
                }
            }
            n++;
        }
    }

    /** The standing cell near {@code near} in the column that is not on a stair, or -1. */
    private int floorAt(int x, int z, int near) {
        // Scans from near + 1 down to near - 1 and skips cells that stand on a stair.
        for (int y = near + 1; y >= near - 1; y--)
            if (in(x, y, z) && stand.get(idx(x, y, z)) && mat(x, y - 1, z) != Mat.STAIRS) return y;
        return -1;
    }

    /** A statue on the rail: a stair, a pillar and a slab, with a stair cap leaning toward the wall. */
    private void statue(int x, int s, int z, double t, int toWall) {
        set(x, s, z, Mat.STAIRS, (toWall + 2) % 4);
        set(x, s + 1, z, Mat.PILLAR);
        set(x, s + 2, z, Mat.SLAB);
        // One-cell step in the toWall direction, using the same facing numbering as facing().
        int ax = toWall == 1 ? 1 : toWall == 3 ? -1 : 0, az = toWall == 2 ? 1 : toWall == 0 ? -1 : 0;
        set(x + ax, s + 2, z + az, Mat.STAIRS, 4 | ((toWall + 2) % 4));
        // The statue's column and its cap are cleared from stand so nobody is placed on the rail.
        for (int y = s; y < s + 3; y++) noStand(x, y, z);
        noStand(x + ax, s + 2, z + az);
    }

    // ---------------------------------------------------------------- the door

    /**
     * The forecourt before the door: a walled court cut into the funnel wall,
     * with a starglass star, lamp niches and the three sockets.
     */
    private void forecourt() {
        // The court runs x -12 to 12 and z 48 to 66, with a wall ring to 14 and 68; the floor is
        // at y 63.
        int fy = 63;
        int half = 12, outZ = 66;

        for (int x = -half - 2; x <= half + 2; x++)
            for (int z = 48; z <= outZ + 2; z++) {
                // Wall columns lie outside the court; they are built only behind the funnel face
                // (r > wall(y) - 1), so the court cuts into the funnel.
                boolean wall = Math.abs(x) > half || z > outZ;
                double r = radius(x, z);
                for (int y = fy; y < 104; y++) {
                    boolean behind = r > WhorlShape.wall(y) - 1;
                    if (y == fy) {
                        if (wall && behind) set(x, y, z, Mat.BRICKS);
                        else if (!wall) set(x, y, z, Mat.TILES);
                    } else if (wall) {
                        if (behind) set(x, y, z, (y - 64) % 16 == 15 ? Mat.TILES : Mat.BRICKS);
                    } else if (r >= 48 && r > WhorlShape.wall(y) - 3) {
                        clear(x, y, z);
                    }
                }
                // The court's floor is standable from radius 48 outward, past the drum.
                if (!wall && r >= 48) {
                    set(x, fy - 1, z, Mat.WHORLSTONE);
                    standAt(x, 64, z, WhorlShape.Section.FORECOURT);
                }
            }

        // an eight-pointed starglass star in the floor
        double sx = 0, sz = 57;
        for (int k = 0; k < 8; k++) {
            double a = 45.0 * k;
            double len = k % 2 == 0 ? 6.5 : 4;
            for (double d = 0; d <= len; d += 0.4) {
                int x = (int) Math.round(sx + WhorlShape.sin(a) * d);
                int z = (int) Math.round(sz - WhorlShape.cos(a) * d);
                set(x, fy, z, Mat.STARGLASS);
            }
        }

        // lamp niches in the side and end walls
        for (int z = outZ - 1; z >= 50; z -= 3)
            for (int side = -1; side <= 1; side += 2) niche(side * (half + 1), z);
        for (int x = -half + 1; x <= half - 1; x += 3) niche(x, outZ + 1);

        // Sockets at the fixed SOCKETS columns, standing on tiles at 63.
        Mat[] sockets = {Mat.GLOBE_SOCKET, Mat.PEARL_SOCKET, Mat.HEART_SOCKET};
        for (int i = 0; i < 3; i++) {
            int[] s = WhorlShape.SOCKETS[i];
            set(s[0], 64, s[1], sockets[i]);
            noStand(s[0], 64, s[1]);
            set(s[0], fy, s[1], Mat.TILES);
        }
    }

    /** A lamp niche in the forecourt wall, capped with an upside-down stair facing in. */
    private void niche(int x, int z) {
        int y = 64;
        // Only where wall already stands at 64.
        if (mat(x, y, z) != Mat.BRICKS && mat(x, y, z) != Mat.TILES) return;
        set(x, y, z, Mat.STAR_LAMP);
        clear(x, y + 1, z);
        int half = 12;
        // Side-wall niches face the court's centre line (west for x > 0, east for x < 0); end-wall
        // niches face north, toward -z.
        int into = Math.abs(x) > half ? (x > 0 ? 3 : 1) : 0;
        set(x, y + 2, z, Mat.STAIRS, 4 | into);
        set(x, y - 1, z, Mat.TILES);
    }

    /**
     * The round door at the back of the forecourt: carved door stones inside,
     * a pillar casing with starglass, and a ring of alternating tiles and bricks.
     */
    private void door() {
        // Circle centred at (0, 71) in the x,y plane; cells below y 64 are skipped.
        int cy = 71;
        for (int x = -11; x <= 11; x++)
            for (int y = cy - 7 - 4; y <= cy + 7 + 4; y++) {
                double d = Math.sqrt(x * x + (double) (y - cy) * (y - cy));
                if (y < 64) continue;
                // Within 7.5 of the centre, door stones two deep at z 46 and 47, each carved by
                // doorStone.
                if (d <= 7.5) {
                    int v = doorStone(x, y - cy, d);
                    for (int z = 46; z < 48; z++) set(x, y, z, Mat.DOOR_STONE, v);
                } else if (d <= 9) {
                    // the casing, on the inner wall of the drum
                    int z = (int) Math.floor(Math.sqrt(Math.max(0, 2304 - x * x)));
                    double a = Math.toDegrees(Math.atan2(x, y - cy)) + 360;
                    // Starglass in the casing band 7.9 < d < 8.9 within 2.75° of each multiple of
                    // 22.5°.
                    boolean star = Math.abs(a % 22.5 - 11.25) > 8.5 && d > 7.9 && d < 8.9;
                    set(x, y, z, star ? Mat.STARGLASS : Mat.PILLAR, 2);
                    noStand(x, y, z);
                } else if (d <= 10.4) {
                    // the outer ring, alternating every fifteen degrees
                    int z = (int) Math.floor(Math.sqrt(Math.max(0, 2304 - x * x)));
                    double a = Math.toDegrees(Math.atan2(x, y - cy)) + 360;
                    // The outer ring, two deep, alternates tiles and bricks every 15°.
                    Mat stone = (int) (a / 15) % 2 == 0 ? Mat.TILES : Mat.BRICKS;
                    set(x, y, z, stone);
                    set(x, y, z + 1, stone);
                    noStand(x, y, z);
                    noStand(x, y, z + 1);
                    noStand(x, y + 1, z + 1);
                }
            }
        reliefs();
    }

    /**
     * The door stone's variant at an offset from the door's centre: the hub,
     * the three spokes, or plain, each with its ring.
     */
    static int doorStone(int dx, int dy, double d) {
        // Within 1.6 of the centre is the hub, door(0, 1) = 4.
        if (d < 1.6) return door(0, 1);
        // Angle measured from +y toward +x, in degrees 0..360.
        double a = Math.toDegrees(Math.atan2(dx, dy));
        if (a < 0) a += 360;
        for (int i = 0; i < 3; i++) {
            double off = Math.abs(WhorlShape.unwrap(a - WhorlShape.SPOKES[i], -180));
            // Within 0.7 blocks of spoke i's ray gives channel 2 + i.
            if (Math.toRadians(off) * d < 0.7) return door(ring(d), 2 + i);
        }
        return door(ring(d), 0);
    }

    /** The ring index, 0..3, at a distance from the door's centre. */
    static int ring(double d) {
        // Rings 1.5 wide from 1.6 out, clamped to 0..3. Example: d 5 gives (5 - 1.6)/1.5 = 2.27,
        // ring 2; d 9 gives 4.9, clamped to 3.
        return Math.max(0, Math.min(3, (int) ((d - 1.6) / 1.5)));
    }

    /** The gable above the door, and the three medallions. */
    private void reliefs() {
        int py = 80, ph = 7;
        for (int x = -9; x <= 9; x++) {
            // Integer division steps the gable's slope. Example: x 0 gives 87, x 9 gives 87 -
            // 63/10 = 81.
            int top = py + ph - Math.abs(x) * ph / 10;
            for (int y = py - 1; y <= top; y++) {
                Mat m = y == top ? Mat.SLAB : Mat.BRICKS;
                reliefBack(x, y, m);
            }
        }
        for (int i = 0; i < 3; i++) medallion(i, WhorlShape.SPOKES[i]);
    }

    /**
     * One medallion around the door, on its spoke: an eye, a pupil slit, or a
     * glowing heart, backed with bricks down to the door.
     */
    private void medallion(int i, double angle) {
        // The medallion sits 10.2 from the door's centre along its spoke, in x and y.
        int cx = (int) Math.round(WhorlShape.sin(angle) * 10.2);
        int cy = 71 + (int) Math.round(WhorlShape.cos(angle) * 10.2);
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++) {
                int x = cx + dx, y = cy + dy;
                if (y < 64) continue;
                boolean mid = dx == 0 && dy == 0, edge = dx == 0 || dy == 0;
                Mat m;
                int v = 0;
                switch (i) {
                    case 0 -> m = mid ? Mat.IRIS : Mat.SCLERA;
                    case 1 -> m = dy == 0 ? (mid ? Mat.PUPIL : Mat.SCLERA) : (edge ? Mat.DEEPSTONE_BRICKS : Mat.DEEPSTONE);
                    default -> {
                        m = mid ? Mat.HEART_BLOCK : (dx == 0 && dy == 1) ? Mat.ARTERY : Mat.FLESH;
                        v = mid ? glow(9, 0) : (dx == 0 && dy == 1) ? glow(6, 0) : glow(3, 0);
                    }
                }
                // Two past the radius-48 circle, with bricks filling any air back to z 46.
                int z = ringFront(x) + 1;
                set(x, y, z, m, v);
                for (int b = ringFront(x); b >= 46; b--) if (air(x, y, b)) set(x, y, b, Mat.BRICKS);
                noStand(x, y, z);
                noStand(x, y - 1, z);
            }
    }

    /** The z just in front of the outer ring at horizontal offset x. */
    private static int ringFront(int x) {
        // One past the radius-48 circle at this x.
        return (int) Math.floor(Math.sqrt(Math.max(0, 2304 - x * x))) + 1;
    }

    /** A block of the gable, set one block behind the drum's inner face. */
    private void reliefBack(int x, int y, Mat mat) {
        // One inside the radius-48 circle.
        int z = (int) Math.floor(Math.sqrt(Math.max(0, 2304 - x * x))) - 1;
        set(x, y, z, mat, mat == Mat.SLAB ? 0 : 0);
    }

    // ----------------------------------------------------------------- the gates

    /** The gate frames across the brim stair and the wall road. */
    private void gates() {
        // Gates where the brim stair crosses x 65 and where the wall road crosses x 7; veils()
        // uses the same two crossings.
        gate(WhorlShape.BRIM_STAIR, 65);
        gate(WhorlShape.WALL, 7);
    }

    /**
     * A gate across a road where it crosses x = x0: pillars with lamps inside
     * the road's inner edge, a lintel over the road.
     */
    private void gate(WhorlShape.Run run, int x0) {
        // Floor height at the crossing; the lintel sits six above.
        int s = veilLevel(run, x0), top = s + 6;
        List<int[]> line = across(run, x0);
        int firstRoad = -1, lastRoad = -1;
        for (int i = 0; i < line.size(); i++) {
            int x = line.get(i)[0], z = line.get(i)[1];
            double r = radius(x, z);
            double edge = WhorlShape.wall(s) - run.width();
            // Cells inside the road's inner edge get pillars with a lamp; road cells get the
            // lintel's brick and slab at the top.
            if (r < edge) {
                set(x, s - 1, z, Mat.TILES);
                for (int y = s; y <= top; y++) {
                    set(x, y, z, Mat.PILLAR);
                    noStand(x, y, z);
                }
                set(x, top + 1, z, Mat.STAR_LAMP);
            } else {
                set(x, top, z, Mat.BRICKS);
                set(x, top + 1, z, Mat.SLAB);
                if (firstRoad < 0) firstRoad = i;
                lastRoad = i;
            }
        }
        // upside-down stairs under both ends of the lintel
        if (firstRoad >= 0) {
            // The first and last road cells in radial order are the lintel's inner and outer ends,
            // each with an upside-down stair facing inward and outward.
            int[] a = line.get(firstRoad), b = line.get(lastRoad);
            set(a[0], top - 1, a[1], Mat.STAIRS, 4 | facing(-a[0], -a[1]));
            set(b[0], top - 1, b[1], Mat.STAIRS, 4 | facing(b[0], b[1]));
        }
    }

    /** The cells across a road at x = x0, from the inside out. */
    static List<int[]> across(WhorlShape.Run run, int x0) {
        double t0 = crossing(run, x0);
        int s = run.standAt(t0);
        double face = WhorlShape.wall(s), edge = face - run.width();
        // which side of the axis the road crosses
        int sign = WhorlShape.z(t0, face - run.width() * 0.5) < 0 ? -1 : 1;
        List<int[]> out = new ArrayList<>();
        // Gathers cells along x0 from one inside the road's edge to just past the wall.
        for (int k = 0; k < 200; ++k) {
            int z = sign * k;
            double r = radius(x0, z);
            if (r >= edge - 1.0 && r < face + 0.4) out.add(new int[]{x0, z});
        }
        // Sorted by radius so index 0 is innermost.
        out.sort((a, b) -> Double.compare(radius(a[0], a[1]), radius(b[0], b[1])));
        return out;
    }

    /** The road's floor height where it crosses x = x0. */
    static int veilLevel(WhorlShape.Run run, int x0) {
        return run.standAt(crossing(run, x0));
    }

    /** The angle at which the road's middle line first crosses x = x0. */
    static double crossing(WhorlShape.Run run, int x0) {
        double last = Double.NaN;
        // Steps 0.05° from the start and returns the first angle where the middle line's x - x0
        // changes sign.
        for (double t = run.from(); t < run.to(); t += 0.05) {
            double mid = WhorlShape.wall(run.standAt(t)) - run.width() * 0.5;
            double d = WhorlShape.x(t, mid) - x0;
            if (!Double.isNaN(last) && Math.signum(d) != Math.signum(last)) return t;
            last = d;
        }
        // A run that never reaches x0 aborts the whole plan.
        throw new IllegalStateException("the run from " + run.from() + " never crosses x = " + x0);
    }

    private void veils() {
        veil(0, WhorlShape.BRIM_STAIR, 65);
        veil(1, WhorlShape.WALL, 7);
        doorVeil();
    }

    /** Fill the air under a gate's lintel with veil. */
    private void veil(int g, WhorlShape.Run run, int x0) {
        // The veil fills only air on the road part of the gate line, from the floor to five above,
        // and records each cell under its gate index.
        int s = veilLevel(run, x0);
        double edge = WhorlShape.wall(s) - run.width();
        List<int[]> line = across(run, x0);
        for (int y = s; y < s + 6; ++y)
            for (int[] c : line) {
                if (radius(c[0], c[1]) < edge) continue;
                if (!air(c[0], y, c[1])) continue;
                set(c[0], y, c[1], Mat.VEIL, g);
                veils.get(g).add(idx(c[0], y, c[1]));
            }
    }

    /** A veil in front of the door, on a half ring around it. */
    private void doorVeil() {
        // Gate index 2 is the door's veil.
        int g = 2;
        int vz = 47;
        double vr = 7.8;
        int reach = (int) Math.ceil(vr) + 1;
        // A half ring of radius 7.3 to 8.3 around (0, 47) in x,z, on the z ≥ 47 side, from y 64 to
        // 71.
        for (int y = 64; y < 72; y++)
            for (int x = -reach; x <= reach; x++)
                for (int z = vz; z <= vz + reach; z++) {
                    double d = Math.hypot(x, z - vz);
                    if (d < vr - 0.5 || d >= vr + 0.5) continue;
                    if (!air(x, y, z)) continue;
                    set(x, y, z, Mat.VEIL, g);
                    veils.get(g).add(idx(x, y, z));
                }
    }

    // ----------------------------------------------------------------- the hunt

    private void guardians() {
        // One guardian spot per arena, in arena order.
        String[] kinds = {"guardian_dreamherd", "guardian_carillon", "guardian_sleepless"};
        // the angle each guardian faces out along, or negative for a fixed yaw
        double[] outward = {35.5, 352, -1};
        for (int g = 0; g < 3; g++) {
            WhorlShape.Arena a = WhorlShape.ARENAS.get(g);
            // The third guardian has a fixed yaw of -90.
            float yaw = outward[g] < 0 ? -90f
                    : WhorlShape.yaw(WhorlShape.sin(outward[g]), -WhorlShape.cos(outward[g]));
            spots.add(new Spot(kinds[g], (int) Math.round(a.x()), a.y(), (int) Math.round(a.z()), yaw));
        }
    }

    private void waylights() {
        for (WhorlShape.Waylight w : WhorlShape.WAYLIGHTS) {
            set(w.bx(), w.by(), w.bz(), Mat.WAYLIGHT);
            noStand(w.bx(), w.by(), w.bz());
            // Puts a tile under a waylight resting on air or starglass, and clears two above it.
            if (air(w.bx(), w.by() - 1, w.bz()) || mat(w.bx(), w.by() - 1, w.bz()) == Mat.STARGLASS)
                set(w.bx(), w.by() - 1, w.bz(), Mat.TILES);
            for (int y = w.by() + 1; y < w.by() + 3; y++) clear(w.bx(), y, w.bz());
        }
    }

    // ----------------------------------------------------------------- the tidy

    /**
     * Face every walkable step toward the higher ground beside it, turn it into
     * a corner where two sides are higher, and replace steps that lead nowhere.
     */
    private void tidySteps() {
        // Neighbour offsets in facing order: north, east, south, west.
        int[][] d4 = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for (int i = 0; i < grid.length; i++) {
            int code = grid[i];
            if (code == 0 || matOf(code) != Mat.STAIRS) continue;
            int v = variantOf(code);
            // Only upright walkable steps: bit 8 set, bit 4 (upside-down) clear.
            if ((v & 8) == 0 || (v & 4) != 0) continue;
            int x = xOf(i), s = yOf(i), z = zOf(i);
            boolean[] hi = new boolean[4];
            int count = 0;
            for (int d = 0; d < 4; d++) {
                int nx = x + d4[d][0], nz = z + d4[d][1];
                Mat m = mat(nx, s, nz);
                // higher side: a solid floor one up, or another walkable step one up
                boolean b = m != Mat.STAIRS && m.opaque && in(nx, s + 1, nz)
                        && stand.get(idx(nx, s + 1, nz)) && air(nx, s + 1, nz);
                boolean s2 = mat(nx, s + 1, nz) == Mat.STAIRS
                        && (variantOf(grid[idx(nx, s + 1, nz)]) & 8) != 0;
                hi[d] = b || s2;
                if (hi[d]) ++count;
            }
            int facing = -1, shape = 0;
            if (count == 1) {
                for (int d = 0; d < 4; ++d) if (hi[d]) facing = d;
                // f is the front (away from the high side), l and r the two sides.
                int f = facing + 2 & 3, l = facing + 3 & 3, r = facing + 1 & 3;
                // nothing lower in front: look to the sides
                if (!lowerAt(x + d4[f][0], s, z + d4[f][1])) {
                    boolean lowL = lowerAt(x + d4[l][0], s, z + d4[l][1]);
                    boolean lowR = lowerAt(x + d4[r][0], s, z + d4[r][1]);
                    if (!lowL && !lowR) {
                        grid[i] = (short) code(Mat.TILES, 0);
                        continue;
                    }
                    // lower on one side only: move the step to that side
                    if (lowL != lowR && air(x + d4[f][0], s, z + d4[f][1])
                            && air(x + d4[f][0], s - 1, z + d4[f][1])) {
                        int side = lowL ? l : r, sx = x + d4[side][0], sz = z + d4[side][1];
                        if (air(sx, s, sz) && mat(sx, s - 1, sz).opaque && mat(sx, s - 1, sz) != Mat.STAIRS
                                && air(sx, s + 1, sz) && air(sx, s + 2, sz)
                                && lowerAt(sx + d4[side][0], s, sz + d4[side][1])) {
                            grid[i] = (short) code(Mat.TILES, 0);
                            // The moved step faces back toward the original cell; standing goes to
                            // the cell above it, keeping that cell's section.
                            grid[idx(sx, s, sz)] = (short) code(Mat.STAIRS, side + 2 & 3 | 8);
                            standAt(sx, s + 1, sz, WhorlShape.Section.values()[section[idx(sx, s, sz)]]);
                            noStand(sx, s, sz);
                            continue;
                        }
                    }
                }
            } else if (count == 2) for (int d = 0; d < 4; ++d) if (hi[d] && hi[d + 3 & 3]) { facing = d; shape = 1; }
            // Two higher sides that are adjacent make a corner (shape 1) facing the first of the
            // pair; two opposite sides, or three or four, fall to the tile below. With no higher
            // side the stair is removed and standing moves down to s, taking the section from the
            // cell above.
            if (facing >= 0) grid[i] = (short) code(Mat.STAIRS, facing | shape << 4 | 8);
            else if (count == 0) { grid[i] = 0; standAt(x, s, z, WhorlShape.Section.values()[section[idx(x, s + 1, z)]]); noStand(x, s + 1, z); }
            else grid[i] = (short) code(Mat.TILES, 0);
        }
    }

    /** Whether a walkable step beside the cell climbs up onto it. */
    private boolean stepsUpTo(int x, int s, int z) {
        // Same facing order as tidySteps.
        int[][] d4 = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for (int d = 0; d < 4; ++d) {
            int xx = x + d4[d][0], zz = z + d4[d][1];
            if (mat(xx, s - 1, zz) == Mat.STAIRS) {
                int v = variantOf(grid[idx(xx, s - 1, zz)]);
                // Only upright walkable steps count: bits 8 and 4 together must read exactly 8.
                if ((v & 12) == 8) {
                    // toward is the direction from the neighbour back to this cell; a step climbs
                    // onto it when it faces that way, or for a corner when its extra side does.
                    int facing = v & 3, shape = v >> 4 & 7, toward = d + 2 & 3;
                    if (facing == toward || shape == 1 && (facing + 3 & 3) == toward || shape == 2 && (facing + 1 & 3) == toward)
                        return true;
                }
            }
        }
        return false;
    }

    /** Whether the cell is lower ground a step could lead down to. */
    private boolean lowerAt(int x, int s, int z) {
        // Lower ground means a bottom slab at s, a standable non-opaque cell at s, or a walkable
        // upright step beneath at s - 1.
        if (!in(x, s, z)) return false;
        Mat m = mat(x, s, z);
        if (m == Mat.SLAB && variantOf(grid[idx(x, s, z)]) == 0) return true;
        if (stand.get(idx(x, s, z)) && !m.opaque) return true;
        return mat(x, s - 1, z) == Mat.STAIRS && (variantOf(grid[idx(x, s - 1, z)]) & 12) == 8;
    }

    /** Cells the lighting pass turned into light sources. */
    public final java.util.BitSet inlays = new java.util.BitSet();

    /** Standing cells the lighting pass could not light, and so dropped. */
    public final java.util.BitSet unlit = new java.util.BitSet();

    /**
     * Settle which cells are standable, pave, bake the light, and then light
     * every standing cell darker than {@link #LEAST}: first with an inlay, then
     * with a lamp, and failing both drop it as unlit.
     */
    private void light() {
        // 1. standability: open above a floor, with head room
        for (int i = stand.nextSetBit(0); i >= 0; i = stand.nextSetBit(i + 1)) {
            // Step 1 keeps a standing cell only if the cell is open, rests on a floor and has no
            // solid block above.
            int x = xOf(i), y = yOf(i), z = zOf(i);
            Mat m = mat(x, y, z), below = mat(x, y - 1, z);
            // Decorative non-opaque blocks such as chests, lamps, bells and chains block standing
            // even though light passes through them.
            boolean open = !m.opaque && m != Mat.WAYLIGHT && m != Mat.CHEST
                    && m != Mat.GLOBE_SOCKET && m != Mat.PEARL_SOCKET && m != Mat.HEART_SOCKET
                    && m != Mat.STAR_LAMP && m != Mat.BELL && m != Mat.ABYSSAL_PILLAR
                    && m != Mat.OAK_LEAVES && m != Mat.CHAIN && m != Mat.CANDLES
                    && m != Mat.VOID_GLASS && m != Mat.LANTERN;
            // Slabs, stairs and chests count as floor along with any opaque block, starglass
            // included.
            boolean floor = below.opaque || below == Mat.SLAB || below == Mat.STAIRS
                    || below == Mat.CHEST;
            if (!open || !floor || mat(x, y + 1, z).opaque) stand.clear(i);
        }
        // A copy made before dark cells are dropped, so lampSpot keeps lamps out of every original
        // walkway.
        walkable = (java.util.BitSet) stand.clone();
        // Paving runs before the bake so its starglass is included in the first flood.
        pavement();
        // 2. bake light from every emitter
        lightLevels = new byte[grid.length];
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        for (int i = 0; i < grid.length; i++) {
            // Each emitter starts at its own level and is queued.
            int l = grid[i] == 0 ? 0 : lightOf(grid[i]);
            if (l > 0) {
                lightLevels[i] = (byte) l;
                queue.add(i);
            }
        }
        spread(queue);
        // 3. light the darkest standing cell, one at a time
        for (int round = 0; round < 4000; ++round) {
            int dark = -1, least = 10;
            for (int i = stand.nextSetBit(0); i >= 0; i = stand.nextSetBit(i + 1))
                if (lightLevels[i] < least) { least = lightLevels[i]; dark = i; }
            // No standing cell below 10 is left.
            if (dark < 0) break;
            // each dark cell gets at most an inlay and then a lamp
            int tries = (tried.get(dark) ? 1 : 0) + (triedTwice.get(dark) ? 1 : 0), at = tries == 0 ? inlaySpot(dark) : -1;
            // Visits to a dark cell go like this. The first tries an inlay, or a lamp if there is
            // no inlay spot. The second tries a lamp. On the third the cell is dropped into unlit.
            // tried and triedTwice count the visits.
            boolean lamp = false;
            // Trace: visit 1 with an inlay spot places it; visit 1 without one tries a lamp; visit
            // 2 tries a lamp; visit 3 has tries 2, gets no spot, and is dropped.
            if (at < 0 && tries < 2) { at = lampSpot(dark); lamp = at >= 0; }
            if (tried.get(dark)) triedTwice.set(dark);
            tried.set(dark);
            // A cell with no spot is removed from stand and recorded in unlit, so it is never
            // visited again.
            if (at < 0) {
                stand.clear(dark);
                unlit.set(dark);
                continue;
            }
            // A lamp gets variant 0 when it stands on an opaque block and 1 when it hangs; an
            // inlay turns flesh into glowing flesh (12) and anything else into starglass (15).
            int lit = lamp ? code(Mat.STAR_LAMP, mat(xOf(at), yOf(at) - 1, zOf(at)).opaque ? 0 : 1)
                    : matOf(grid[at]) == Mat.FLESH ? code(Mat.FLESH, glow(12, 0)) : code(Mat.STARGLASS, 0);
            if (lamp) ++lamps;
            Mat was = matOf(grid[at]);
            grid[at] = (short) lit;
            inlays.set(at);
            // Light only ever rises, so spread() stops wherever a cell is already bright enough.
            lightLevels[at] = (byte) Math.max(lightLevels[at], lightOf(lit));
            queue.add(at);
            // in the tower, repeat an inlay on every turn of the helix
            int ax = xOf(at), ay = yOf(at), az = zOf(at);
            // Inlays within 8 of the tower's axis are copied onto other helix turns, 16 apart,
            // where the same material sits. Example: an inlay at 170 also lands at 154 and 186;
            // 138 and 202 fall outside 145..190.
            if (!lamp && WhorlShape.towerDistance(ax, az) < 8)
                for (int k = -3; k <= 3; ++k) {
                    int y2 = ay + k * 16;
                    if (k == 0 || y2 < 145 || y2 > 190
                            || !in(ax, y2, az) || mat(ax, y2, az) != was) continue;
                    int j = idx(ax, y2, az);
                    grid[j] = (short) lit;
                    inlays.set(j);
                    lightLevels[j] = (byte) Math.max(lightLevels[j], lightOf(lit));
                    queue.add(j);
                    ++added;
                }
            // Flooded right away so the next round's scan sees the new light.
            spread(queue);
            ++added;
        }
    }

    /**
     * Visit counters per cell index: tried marks one visit, triedTwice a second.
     */
    private final java.util.BitSet tried = new java.util.BitSet(), triedTwice = new java.util.BitSet();
    /**
     * Snapshot of stand taken in light(); empty until then.
     */
    private java.util.BitSet walkable = new java.util.BitSet();

    /** How many lamps the lighting pass placed. */
    public int lamps;

    /** How many floor tiles the pavement pass turned to starglass. */
    public int paved;

    /**
     * A lamp spot for a cell no inlay could reach: the nearest air cell within
     * Manhattan distance 3, not walkable, standing on or hanging from stone.
     */
    private int lampSpot(int dark) {
        // Searches Manhattan shells of distance 1, 2 and 3 in order, so the first hit is among the
        // nearest; within a shell lower dy comes first.
        int x0 = xOf(dark), y0 = yOf(dark), z0 = zOf(dark);
        for (int d = 1; d <= 3; d++)
            for (int dy = -d; dy <= d; dy++)
                for (int dx = -d; dx <= d; dx++) {
                    int rest = d - Math.abs(dy) - Math.abs(dx);
                    if (rest < 0) continue;
                    // rest is the distance left for dz; zero gives one cell, otherwise both signs.
                    for (int dz : rest == 0 ? new int[]{0} : new int[]{-rest, rest}) {
                        int x = x0 + dx, y = y0 + dy, z = z0 + dz;
                        // Needs the cells above and below inside the grid so the idx calls below
                        // are in bounds.
                        if (!in(x, y - 1, z) || !in(x, y + 1, z)) continue;
                        // The lamp cell must be air and neither it nor the cell beneath it
                        // walkable, so it never blocks a path.
                        if (air(x, y, z) && !walkable.get(idx(x, y, z)) && !walkable.get(idx(x, y - 1, z))) {
                            Mat below = mat(x, y - 1, z), above = mat(x, y + 1, z);
                            // Resting on opaque stone or hanging from it both qualify; cupola
                            // glass never does, and starglass does not count as a base.
                            boolean stands = below.opaque && below != Mat.CUPOLA_GLASS
                                    && below != Mat.STARGLASS;
                            boolean hangs = above.opaque && above != Mat.CUPOLA_GLASS;
                            if (stands || hangs) return idx(x, y, z);
                        }
                    }
                }
        return -1;
    }

    /**
     * Starglass in a sparse diagonal pattern across the tiled floors, leaving
     * the forecourt star and the brim spiral alone.
     */
    private void pavement() {
        // The brim spiral's centre, to keep pavement clear of it.
        double ax = WhorlShape.x(0, 107), az = WhorlShape.z(0, 107);
        for (int i = stand.nextSetBit(0); i >= 0; i = stand.nextSetBit(i + 1)) {
            int x = xOf(i), y = yOf(i), z = zOf(i);
            // Tiled floors where (x + 9z) mod 41 is 0 form a sparse diagonal lattice; floorMod
            // keeps negative coordinates in the pattern. Example: x -9, z 1 gives 0.
            if (Math.floorMod(x + 9 * z, 41) != 0 || mat(x, y - 1, z) != Mat.TILES) continue;
            WhorlShape.Section sec = WhorlShape.Section.values()[section[i]];
            // Skips the forecourt star within 7.5 of (0, 57) and the brim spiral within 6.5 of its
            // centre.
            if (sec == WhorlShape.Section.FORECOURT && x * x + (z - 57) * (z - 57) < 56.25) continue;
            if (sec == WhorlShape.Section.BRIM && (x - ax) * (x - ax) + (z - az) * (z - az) < 42.25) continue;
            set(x, y - 1, z, Mat.STARGLASS);
            ++paved;
        }
    }

    /**
     * A block to turn into a light for a dark cell: its own floor, a standing
     * neighbour's floor, an adjacent plain stone, or a plain stone next to an
     * adjacent air cell; -1 if none.
     */
    private int inlaySpot(int dark) {
        // Tries, in order: the cell's own floor, a standing neighbour's floor, plain stone on any
        // of its six faces, then plain stone next to an adjacent air cell (not the dark cell
        // itself).
        int x0 = xOf(dark), y0 = yOf(dark), z0 = zOf(dark);
        if (plainFloor(x0, y0, z0)) return idx(x0, y0 - 1, z0);
        for (int[] b : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int x = x0 + b[0], z = z0 + b[1];
            if (!in(x, y0, z) || !stand.get(idx(x, y0, z))) continue;
            if (plainFloor(x, y0, z)) return idx(x, y0 - 1, z);
        }
        // Four horizontal neighbours first, then below and above.
        int[][] six = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, -1, 0}, {0, 1, 0}};
        for (int[] b : six) if (plainStone(x0 + b[0], y0 + b[1], z0 + b[2])) return idx(x0 + b[0], y0 + b[1], z0 + b[2]);
        for (int[] a : six) {
            int ax = x0 + a[0], ay = y0 + a[1], az = z0 + a[2];
            if (!in(ax, ay, az) || !air(ax, ay, az)) continue;
            for (int[] b : six) {
                int x = ax + b[0], y = ay + b[1], z = az + b[2];
                if ((x != x0 || y != y0 || z != z0) && plainStone(x, y, z))
                    return idx(x, y, z);
            }
        }
        return -1;
    }

    /** Plain masonry: bricks, whorlstone or tiles. */
    private boolean plainStone(int x, int y, int z) {
        Mat m = mat(x, y, z);
        // in() is checked after mat(), which already treats out-of-grid cells as air.
        return in(x, y, z) && (m == Mat.BRICKS || m == Mat.WHORLSTONE || m == Mat.TILES);
    }

    /** Whether the block under the cell is a plain floor that can take an inlay. */
    private boolean plainFloor(int x, int y, int z) {
        // The block under the cell must be in the grid and one of the listed floors or a top slab.
        if (!in(x, y - 1, z)) return false;
        Mat below = mat(x, y - 1, z);
        boolean topSlab = below == Mat.SLAB && variantOf(grid[idx(x, y - 1, z)]) == 1;
        return below == Mat.TILES || below == Mat.BRICKS || below == Mat.WHORLSTONE
                || below == Mat.VOID_STONE || below == Mat.MIRE || below == Mat.DEEPSTONE_BRICKS
                || below == Mat.COBBLESTONE || below == Mat.MOSSY_COBBLESTONE || below == Mat.GRASS
                || below == Mat.FLESH || topSlab;
    }

    /** Flood light from the queued cells; opaque blocks stop it. */
    private void spread(java.util.ArrayDeque<Integer> queue) {
        // Index offsets for +x, -x, +z, -z, +y, -y, in the same order as the neighbour coordinates
        // below.
        int[] step = {1, -1, NX, -NX, NX * NZ, -NX * NZ};
        while (!queue.isEmpty()) {
            int i = queue.poll();
            // Light drops by one per step. Example: a lamp at 14 gives 13 next to it and 10 four
            // steps out through air.
            int l = lightLevels[i] - 1;
            if (l <= 0) continue;
            int x = xOf(i), y = yOf(i), z = zOf(i);
            for (int k = 0; k < 6; ++k) {
                int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0), ny = y + (k == 4 ? 1 : k == 5 ? -1 : 0),
                        nz = z + (k == 2 ? 1 : k == 3 ? -1 : 0);
                // The bounds check keeps raw index steps from wrapping across rows.
                if (!in(nx, ny, nz)) continue;
                int j = i + step[k];
                // Cells already at this level or brighter are not requeued, which is what ends the
                // flood.
                if (lightLevels[j] >= l) continue;
                int c = grid[j];
                // Opaque blocks take no light and pass none on; only emitters seeded from the
                // queue hold light inside solid blocks.
                if (c != 0 && matOf(c).opaque) continue;
                lightLevels[j] = (byte) l;
                queue.add(j);
            }
        }
    }

    /** The baked light level at a cell, 0 outside the grid or before lighting. */
    public int lightAt(int x, int y, int z) {
        // Reads 0 outside the grid and before light() has run.
        return in(x, y, z) && lightLevels != null ? lightLevels[idx(x, y, z)] : 0;
    }

    /** Whether the cell at this index is standable. */
    public boolean standing(int i) { return stand.get(i); }

    /** Whether the cell is standable; false outside the grid. */
    public boolean standingAt(int x, int y, int z) { return in(x, y, z) && stand.get(idx(x, y, z)); }

    /**
     * Section byte of any cell; it is meaningful only where standAt has been called.
     */
    public WhorlShape.Section sectionOf(int i) { return WhorlShape.Section.values()[section[i]]; }

    /** The standable cells. */
    public BitSet stands() { return stand; }
}
