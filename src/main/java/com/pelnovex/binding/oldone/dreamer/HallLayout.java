package com.pelnovex.binding.oldone.dreamer;

import java.util.Random;

/**
 * The dreamer's hall as a grid of block kinds: a nave with leaning walls under a barrel vault,
 * raised walkways along both aisles, galleries, an apse, a spring and its flooded floor. Built
 * once from a fixed seed and shared through {@link #get()}.
 */
public final class HallLayout {
    private HallLayout() {}
    /**
     * Everything built lies in this box; set() drops writes outside it and at() reads VOID there.
     */
    public static final int X0 = -27, X1 = +27, Y0 = -3, Y1 = +42, Z0 = -58, Z1 = +45;
    public static final int SX = X1 - X0 + 1, SY = Y1 - Y0 + 1, SZ = Z1 - Z0 + 1;

    // Block kinds. 0 = void.
    public static final byte VOID = 0, AIR = 1, WATER = 2, BRICK = 3, STONE = 4, CHISELED = 5,
            TILE = 6, PILLAR = 7, MIRE = 8, SLAB = 9, SLAB_TOP = 10, TILE_SLAB = 11, STAIRS = 12,
            STAIRS_TOP = 16, LAMP = 20, LANTERN_HANGING = 21, LANTERN = 22, VEINS = 23 /*..28*/,
            CHISELED_TILE = 29;
    public static final int KINDS = 30;

    public static final int LIGHT = 1;

    // --- the plan ---------------------------------------------------------------

    public static final int NAVE_HALF = 20;
    public static final int NAVE_N = -40, NAVE_S = 40;
    public static final int SPRING = 22, CROWN = 34;
    public static final int APSE_Z = -40, APSE_R = 13;
    public static final int PILLAR_X = 13;
    public static final int[] PILLAR_Z = {-30, -20, -10, 0, 10, 20};
    public static final int WATER_START = 2, WATER_HALF = 14, WATER_FULL = 34;
    public static final double[] ARRIVE = {0.5, 5.0, 35.5};
    /** The spring: x and z of its centre, and its radius. */
    public static final double[] BUBBLES = {15.5, 36.5, 1.7};
    public static final double GREAT_X = 0.0, GREAT_Z = -41.5;
    public static final double[][] ARM_ROOT = {{-5.5, -37.0}, {5.5, -37.0}};
    public static final double[][] ARM_REST = {{-7.5, -27.0}, {7.5, -27.0}};
    public static final double[][] KNOTS;
    public static final int FROM_CREST = 10, FROM_TRUNK = 11, FROM_LESSER = 20;
    public static final int[] KNOT_FROM = {0, 1, 21, 10, 22, 11};

    private static double[][] knots() {
        int[] west = pillarAt(1, 3);
        int[] east = pillarAt(8, 0);
        int wall = wallInner(1, 0, 18);
        // pillarAt(1, 3) is (-14, -20) and pillarAt(8, 0) is (13, -10), so the first two points
        // sit 0.25 past the nave-facing face of those pillars' 3x3 bodies, centred in z.
        // wallInner(1, 0, 18) is 18, which puts the third 0.28 short of the east wall's face.
        return new double[][]{{west[0] + 2.25, 3.6, west[1] + 0.5}, {east[0] - 1.25, 0.7, east[1] + 0.5},
                {wall + 0.72, 18.3, 0.5}, {0.5, 9.9, 40.72}, {-16.5, 12.2, -36.72}, {3.5, 31.2, 10.5}};
    }

    private final byte[] cells = new byte[SX * SY * SZ];
    /**
     * Every random choice in build() draws from this one generator in a fixed order, so the hall
     * comes out the same on each run. Adding, removing or reordering a draw in any step shifts
     * every choice made after it.
     */
    private final Random random = new Random(1579055633L);
    private static HallLayout hall;

    /**
     * The grid is fully built before it is stored in hall, and the method is synchronized, so
     * get() never hands out a half-built layout.
     */
    public static synchronized HallLayout get() {
        if (hall == null) {
            HallLayout layout = new HallLayout();
            layout.build();
            hall = layout;
        }
        return hall;
    }

    public static boolean inBox(int x, int y, int z) {
        return x >= X0 && x <= X1 && y >= Y0 && y <= Y1 && z >= Z0 && z <= Z1;
    }

    private static int index(int x, int y, int z) {
        // Cells are stored y-major, then z, then x, and cellX, cellY and cellZ invert this. For
        // example, (0, 0, 0) is (3 * 104 + 58) * 55 + 27 = 20377.
        return ((y - Y0) * SZ + (z - Z0)) * SX + (x - X0);
    }

    /** The block kind at a cell; VOID outside the box. */
    public byte at(int x, int y, int z) {
        return inBox(x, y, z) ? cells[index(x, y, z)] : VOID;
    }

    /** Whether water can stand in this cell. */
    public boolean floodable(int x, int y, int z) {
        byte m = at(x, y, z);
        return m == AIR || m == WATER || waterloggable(m) || isVeins(m);
    }

    public static boolean waterloggable(byte m) {
        return m == SLAB || m == SLAB_TOP || m == TILE_SLAB
                || (m >= STAIRS && m < LAMP) || m == LANTERN || m == LANTERN_HANGING;
    }

    public static boolean isVeins(byte m) {
        return m >= VEINS && m < CHISELED_TILE;
    }

    // --- the nave walls: where they stand at any level ------------------------

    // How far each bay of the two nave walls leans, per side; the offset grows with height up to
    // the spring, where it reaches twice the value given here.
    private static final int[][] LEAN = {{0,-2,1,-1,2,-1,-2,1},{1,0,-2,1,-1,2,0,-1}};
    /** The inner face of a nave wall at (side, z), y blocks above the floor. */
    public static int wallInner(int side, int z, int y) {
        // Bays are ten rows each from NAVE_N, clamped to 0..7 so any z outside the nave uses an
        // end bay; z 0 is bay 4.
        int bay = Math.max(0, Math.min(7, Math.floorDiv(z - NAVE_N, 10)));
        int lean = LEAN[side][bay];
        // The face starts 20 blocks out. lean * min(y, 22) / 11 grows to twice the lean at y 22
        // and stays there, and negative y counts as 0. For example, side 1 at z 0 and y 18 gives
        // round(-18 / 11) = -2, so 18. The result is unsigned; callers mirror it to -result - 1 on
        // the negative-x side.
        return NAVE_S - 20 + Math.round(lean * Math.max(0, Math.min(y, 22)) / 11f);
    }

    // --- the vault --------------------------------------------------------------

    /** The height of the nave's barrel vault at lateral offset x. */
    public static double ceiling(double x) {
        double k = x / 21.0;
        // This is a half ellipse reaching 21 to each side and 12 high: 34 (CROWN) on the axis,
        // falling to SPRING (22) at |x| >= 21.
        return SPRING + 12 * Math.sqrt(Math.max(0, 1 - k * k));
    }

    /** The roof over the nave, or the half dome over the apse north of it. */
    public static double roof(double x, double z) {
        // The nave's roof sits 2 below the vault curve. The apse dome has radius 14, one more than
        // APSE_R, so at its edge (r 13) it still stands about 26.5 high.
        if (z >= NAVE_N) return ceiling(x) - 2;
        double r = Math.sqrt(x * x + (z - APSE_Z) * (z - APSE_Z));
        return apseCeiling(r);
    }

    /** The half dome over the apse. */
    private static double apseCeiling(double r) {
        double k = r / 14.0;
        return SPRING + 12 * Math.sqrt(Math.max(0, 1 - k * k));
    }

    /** Half-width of the arch between nave and apse at height y: straight up to 18, then rounded. */
    private static double archHalf(int y) {
        // Up to y 18 the arch is 14.5 wide on each side; above that a quarter ellipse closes it at
        // y 32.
        if (y <= 18) return 14.5;
        double k = (y - 18) / 14.0;
        return 14.5 * Math.sqrt(Math.max(0, 1 - k * k));
    }

    // --- the shape --------------------------------------------------------------

    /** Whether a cell lies inside the hall. Shape only - the kind is decided by build(). */
    private static boolean interior(int x, int y, int z) {
        if (y < 0) return false; // the floor layer is never interior
        double bx = x + 0.5 - BUBBLES[0], bz = z + 0.5 - BUBBLES[1];
        // The spring's column is tested before the nave's walls and vault, so it stays open up to
        // y 39, far above the vault there (about y 30 at x 15.5).
        if (bx * bx + bz * bz <= BUBBLES[2] * BUBBLES[2] && y <= 39) return true;

        if (z >= NAVE_N && z <= NAVE_S) {
            int side = x < 0 ? 0 : 1;
            // Cells x and -x - 1 have their centres at +(x + 0.5) and -(x + 0.5), so testing |x +
            // 0.5| keeps both halves mirror images. The mirror -ax - 1 recurs throughout. The
            // column at wallInner itself is the last open one.
            if (Math.abs(x + 0.5) > wallInner(side, z, y) + 0.5) return false;
            double top = ceiling(x + 0.5);
            // On the axis this lowers the highest open cell from y 33 to y 31.
            for (int pz : RIBS) if (Math.abs(z - pz) <= 1) top -= 2; // the ribs hang lower
            if (y >= top) return false;
            // the arch into the apse
            if (z <= NAVE_N + 2 && Math.abs(x + 0.5) > archHalf(y)) return false;
            return true;
        }
        if (z < NAVE_N) {
            double r = Math.sqrt((x + 0.5) * (x + 0.5) + (z + 0.5 - APSE_Z) * (z + 0.5 - APSE_Z));
            return r <= APSE_R && y < apseCeiling(r);
        }
        return false;
    }

    /** The z rows of the vault's ribs. */
    private static final int[] RIBS = {-30, -20, -10, 0, 10, 20, 30, 39};

    private void set(int x, int y, int z, byte m) {
        if (inBox(x, y, z)) cells[index(x, y, z)] = m;
    }

    private void place(int x, int y, int z, byte m) {
        if (at(x, y, z) == AIR) set(x, y, z, m);
    }

    // --- the hall ---------------------------------------------------------------

    private void build() {
        for (int y = Y0; y <= Y1; y++) for (int z = Z0; z <= Z1; z++) for (int x = X0; x <= X1; x++) {
            // Interior cells become AIR first, so any cell still VOID lies outside the hall's
            // shape; shell() relies on that.
            if (interior(x, y, z)) set(x, y, z, AIR);
        }
        // place() writes only into AIR, so the order of these steps decides which feature wins a
        // shared cell. Pillars come before walkways and keep their cells, and water() floods only
        // what every structure left open.
        shell();
        floor();
        pillars();
        walkways();
        galleries();
        landing();
        chancel();
        well();
        rubble();
        water();
        veins();
        lanterns();
        light();
    }

    private void shell() {
        // Every void cell within reach of the hall becomes wall, floor or vault.
        byte[] shell = new byte[cells.length];
        for (int y = Y0; y <= Y1; y++) for (int z = Z0; z <= Z1; z++) for (int x = X0; x <= X1; x++) {
            if (at(x, y, z) != VOID || !nearInterior(x, y, z, 2)) continue;
            shell[index(x, y, z)] = shellMaterial(x, y, z);
        }
        for (int i = 0; i < cells.length; i++) if (shell[i] != VOID) cells[i] = shell[i];
    }

    private boolean nearInterior(int x, int y, int z, int reach) {
        for (int dy = -reach; dy <= reach; dy++) for (int dz = -reach; dz <= reach; dz++)
            for (int dx = -reach; dx <= reach; dx++) {
                // With reach 2, a cell counts only if the interior lies within |dx| + |dy| + |dz|
                // <= 3, which drops the cube's corners such as (2, 2, 1).
                if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) > reach + 1) continue;
                if (inBox(x + dx, y + dy, z + dz) && interior(x + dx, y + dy, z + dz)) return true;
            }
        return false;
    }

    private byte shellMaterial(int x, int y, int z) {
        if (y == -1) return TILE;     // the floor
        if (y < -1) return STONE;     // below the floor: rock
        // the vault starts just under the spring, a little higher over the apse
        boolean vault = y >= SPRING - 1 && (z >= APSE_Z - 2 || (z < APSE_Z - 2 && y >= SPRING));
        // ribs: carved bands across the vault
        for (int pz : RIBS) if (Math.abs(z - pz) <= 1 && vault) return CHISELED;
        if (vault) return random.nextInt(9) == 0 ? STONE : BRICK;
        // the arched gate in the south wall: a carved frame around plain stone
        if (z > NAVE_S && Math.abs(x + 0.5) <= 5.5 && y <= 13) {
            double k = Math.abs(x + 0.5) / 5.5;
            // The gate's head is at 13 on the centre line and 9 at its sides. The frame is the two
            // outer columns on each side (x -6, -5, 4, 5) plus the top row under the curve.
            double top = 9.0 + 4 * Math.sqrt(Math.max(0, 1 - k * k));
            if (y <= top) return (Math.abs(x + 0.5) >= 4.5 || y >= top - 1) ? CHISELED
                    : STONE;
        }
        // walls: a carved course every seven blocks
        if (y % 7 == 6) return CHISELED;
        return random.nextInt(14) == 0 ? STONE : BRICK;
    }

    private void floor() {
        // Lamps down the nave's axis and either side of the chancel.
        for (int z : new int[]{-26, -12, 2, 16}) set(0, -1, z, LAMP);
        for (int s = -1; s <= 1; s += 2) set(s * 7, -1, -36, LAMP);
        // Carved tile lines down both sides of the nave floor.
        for (int z = -37; z <= 28; z++) for (int s = -1; s <= 1; s += 2)
            if (at(s * 9, -1, z) == TILE) set(s * 9, -1, z, CHISELED_TILE);
    }

    // --- the arcade pillars -----------------------------------------------------

    /** Each pillar's lean per block of height, in x and z. */
    private static final double[][] PILLAR_LEAN = {
        {0.06,-0.05},{-0.09,0.03},{0.02,0.08},{0.11,-0.02},{-0.05,-0.07},{0.04,0.06},
        {-0.08,0.04},{0.05,0.07},{-0.03,-0.09},{-0.1,0.02},{0.07,-0.04},{-0.02,0.1}};
    /** The heights of the broken pillars; 0 for a whole one that reaches the crown. */
    private static final int[] PILLAR_TOP = {0, 0, 14, 0, 9, 0, 0, 17, 0, 0, 0, 11};
    public static int[] pillarAt(int i, int y) {
        double[] lean = PILLAR_LEAN[i];
        // Pillars 0..5 stand on the negative-x row at x -14 and pillars 6..11 at x 13, with 3x3
        // bodies spanning -15..-13 and 12..14. The lean is rounded per level; pillar 3 at y 30
        // stands at x round(-14 + 3.3) = -11.
        int x = i < 6 ? -PILLAR_X - 1 : PILLAR_X;
        return new int[]{(int)Math.round(x + lean[0] * y), (int)Math.round(PILLAR_Z[i % 6] + lean[1] * y)};
    }

    private void pillars() {
        for (int i = 0; i < 12; i++) {
            int top = PILLAR_TOP[i] == 0 ? CROWN : PILLAR_TOP[i];
            for (int y = 0; y < top; y++) {
                int[] c = pillarAt(i, y);
                if (!interior(c[0], y, c[1])) break; // a pillar that leans into the wall stops
                boolean band = y % 7 == 0;
                boolean broken = PILLAR_TOP[i] != 0 && y >= top - 2;
                for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                    boolean corner = dx != 0 && dz != 0;
                    // Random draws happen only in a broken pillar's top two courses, dropping
                    // about half the cells at top - 1 and a quarter at top - 2.
                    if (broken && random.nextInt(y >= top - 1 ? 2 : 4) == 0) continue; // crumbling top
                    byte m = band ? CHISELED : (corner ? PILLAR : BRICK);
                    place(c[0] + dx, y, c[1] + dz, m);
                }
            }
            // The capital of a whole pillar: a ring of upside-down stairs, then carved stone up to
            // the crown.
            if (PILLAR_TOP[i] == 0) for (int y = 24; y < CROWN; y++) {
                int[] c = pillarAt(i, y);
                for (int dz = -2; dz <= 2; dz++) for (int dx = -2; dx <= 2; dx++)
                    if (y >= 26 || Math.abs(dx) != 2 || Math.abs(dz) != 2)
                        place(c[0] + dx, y, c[1] + dz,
                                y == 24 ? (byte)(STAIRS_TOP + facing(-dx, -dz))
                                        : CHISELED);
            }
        }
    }

    /** The stair facing (0..3) for an offset. */
    private static int facing(int dx, int dz) {
        // Facing codes are 0 = -z, 1 = +x, 2 = +z and 3 = -x, the same order as veins' dirs. Ties
        // go to x, and (0, 0) gives 0. The walkway, flight and landing stairs face the way they
        // climb.
        if (Math.abs(dx) >= Math.abs(dz) && dx != 0) return dx > 0 ? 1 : 3;
        return dz > 0 ? 2 : 0;
    }

    // --- the walkways -------------------------------------------------------------

    /** The aisle walkways' height per side and bay; side 0 is the negative-x aisle. */
    private static final int[][] WALK = {{10,6,3,6,3,6,10},{6,10,6,3,10,6,3}};
    /** The bay on each side where the ladder up to the gallery starts. */
    private static final int[] TO_GALLERY = {0, 4};
    /** Bay b's range of z between the pillar rows. */
    private static int bayStart(int b) { return b == 0 ? NAVE_N + 3 : PILLAR_Z[b - 1] + 2; }
    /**
     * Bays stay clear of each pillar's three-row band: bay 0 runs z -37..-32, bay 1 runs -28..-22,
     * and so on, with bay 6 running 22..28.
     */
    private static int bayEnd(int b) { return b == PILLAR_Z.length ? 28 : PILLAR_Z[b] - 2; }

    /** What is at z on this side's aisle: {standing height, stair height, stair facing or -1};
     *  {0,0,-1} off the walkways. */
    private static int[] aisleSurface(int side, int z) {
        int[] heights = WALK[side];
        for (int b = 0; b < heights.length; b++) {
            int z0 = bayStart(b), z1 = bayEnd(b);
            // A bay answers for rows from three before its start to three after its end. A gap row
            // after a bay falls through to the next bay's "before start" case, which levels it at
            // the higher of the two heights.
            if (z < z0 - 3 || z > z1 + 3) continue;
            int h = heights[b], north = b == 0 ? 10 : heights[b-1], south = b == heights.length - 1 ? 0 : heights[b+1];
            if (z < z0) return new int[]{Math.max(h, north), Math.max(h, north), -1}; // between bays: level
            if (z <= z1) {
                int stair = h, facing = -1;
                // Stairs descend one block per row from a higher neighbour until they meet the
                // bay's own height. For example, side 0 bay 1 (h 6, north 10) has stair tops 9, 8,
                // 7 at z -28, -27, -26, then is level at 6.
                if (north > h && north - (z - z0 + 1) > h) { stair = north - (z - z0 + 1); facing = 0; }
                if (south > h && south - (z1 - z + 1) > h) { stair = south - (z1 - z + 1); facing = 2; }
                // the ladder up to the gallery climbs from a bay at height 10
                if (b == TO_GALLERY[side] && h == 10) {
                    int k = z - z0;
                    // Tops run 11..16 over the six rows after the bay's start. 16 is the gallery's
                    // standing height, and galleries() leaves its inner two columns open over rows
                    // start + 1..start + 5.
                    if (k >= 1 && k <= 6) return new int[]{h, 10 + k, 2};
                }
                return new int[]{h, stair, facing};
            }
            // Past z 28 there is no walkway.
            if (b == heights.length - 1) return new int[]{0, 0, -1};
        }
        return new int[]{0, 0, -1};
    }

    /** The raised walkways of both aisles, from beside the pillars out to the wall, with stairs
     *  between bays of different heights. */
    private void walkways() {
        for (int side = 0; side < 2; side++) {
            int s = side == 0 ? -1 : 1;
            for (int z = -37; z <= 28; z++) {
                int[] surface = aisleSurface(side, z);
                boolean pillarRow = false;
                for (int pz : PILLAR_Z) if (Math.abs(z - pz) <= 1) pillarRow = true;
                // The walkway runs outward until it meets the leaning wall.
                for (int w = 0; ; w++) {
                    // Column 15 is the first clear of the pillars' bodies (12..14); it is laid
                    // carved and lit as the walkway's edge.
                    int ax = 15 + w;
                    // the stairs run along the wall side of the walkway
                    boolean stairColumn = ax >= wallInner(side, z, Math.max(surface[0], surface[1]) - 1) - 1;
                    int t = stairColumn ? surface[1] : surface[0];
                    // The loop stops past the last open column at the block's own height. A height
                    // of 0 places nothing but still advances ax, so the loop ends past wallInner
                    // at y 0.
                    if (ax > wallInner(side, z, Math.max(0, t - 1))) break;
                    if (t <= 0) continue;
                    int x = s > 0 ? ax : -ax - 1;
                    boolean step = stairColumn && surface[2] >= 0 && t != surface[0];
                    place(x, t - 1, z, step ? (byte)(STAIRS + surface[2])
                            : ax == 15 ? CHISELED : BRICK);
                    // foundations: full depth under steps and pillar rows, a short lip on the
                    // inner edge, none elsewhere
                    int down = !pillarRow && !step ? (ax == 15 ? Math.min(t - 1, 2) : 0) : t - 1;
                    for (int y = t - 1 - down; y < t - 1; y++) place(x, y, z, BRICK);
                }
            }
        }
    }

    // --- the galleries ---------------------------------------------------------------

    /** The galleries along both nave walls, and the stairs up to the negative-x one at the south
     *  end. */
    private void galleries() {
        // Gallery slabs at y 15 give a standing height of 16, the height the ladders top out at.
        final int h = 16;
        for (int side = 0; side < 2; side++) {
            int s = side == 0 ? -1 : 1;
            int b = TO_GALLERY[side];
            for (int z = -37; z <= 30; z++) {
                // gaps in the galleries
                if (side == 0 && ((z >= -14 && z <= -13) || (z >= 13 && z <= 14))) continue;
                if (side == 1 && ((z >= -5 && z <= -4) || (z >= 22 && z <= 23))) continue;
                boolean well = z >= bayStart(b) + 1 && z <= bayStart(b) + 5; // the ladder's opening
                int wall = wallInner(side, z, h - 1);
                for (int w = 0; w < 3; w++) {
                    int ax = wall - w, x = s > 0 ? ax : -ax - 1;
                    // only the edge stands over the ladder's opening
                    if (well && w < 2) continue;
                    place(x, h - 1, z, w == 2 ? CHISELED : BRICK);
                    // upside-down stairs under the gallery's edge
                    if (w == 2 && Math.floorMod(z, 3) == 0) place(x, h - 2, z, (byte)(STAIRS_TOP + (s > 0 ? 3 : 1)));
                }
            }
        }
        // The first flight climbs away from the landing along z 37..39.
        int y = 5;
        for (int x = -11; x >= -16; x--) {
            y += 1;
            for (int z = 37; z <= 39; z++) {
                for (int yy = 0; yy <= y - 2; yy++) place(x, yy, z, BRICK);
                place(x, y - 1, z, x == -16 ? BRICK : (byte)(STAIRS + 3));
            }
        }
        // the half-landing
        for (int bx = -21; bx <= -16; bx++) for (int bz = 35; bz <= 39; bz++) {
            for (int yy = 0; yy <= 9; yy++) place(bx, yy, bz, yy == 9 ? TILE : BRICK);
        }
        // The second flight climbs along the wall up to the gallery.
        int y2 = 10;
        // Treads climb from y 10 at z 34 to a level y 15 at z 29, the gallery slab's height; each
        // tread stands on at most three blocks of foundation.
        for (int z = 34; z >= 29; z--) {
            y2 += 1;
            for (int w = 0; w < 3; w++) {
                int ax = wallInner(0, z, y2) - w, x = -ax - 1;
                for (int yy = Math.max(0, y2 - 4); yy <= y2 - 2; yy++) place(x, yy, z, BRICK);
                place(x, y2 - 1, z, z == 29 ? BRICK : STAIRS); // the last tread is level
            }
        }
    }

    private void landing() {
        for (int z = 30; z <= 40; z++)
            for (int x = -10; x <= 9; x++)
                for (int y = 0; y <= 4; y++)
                    place(x, y, z, y == 4 ? (Math.abs(x + 0.5) < 2 ? CHISELED_TILE : TILE) : BRICK);
        // Worn steps down from the landing into the nave.
        for (int k = 0; k < 4; k++) {
            // Rows k 0..3 at z 29..26 have tread blocks at y 3, 2, 1, 0. The last row is shorter
            // (x -5..3), and only rows k >= 2 draw random numbers.
            int z = 29 - k, top = 4 - k;
            for (int x = -7 + (k == 3 ? 2 : 0); x <= 6 - (k == 3 ? 3 : 0); x++) {
                if (k >= 2 && random.nextInt(5) == 0) continue;  // crumbled treads
                for (int y = 0; y <= top - 2; y++) place(x, y, z, BRICK);
                if (top >= 1) place(x, top - 1, z, (byte)(STAIRS + 2));
            }
        }
    }

    /** The chancel: ledges at y 9 and 15 on both sides of the apse, and a carved lintel with a pier
     *  under its corner on each side. */
    private void chancel() {
        for (int s = -1; s <= 1; s += 2) {
            for (int z = APSE_Z - 1; z <= APSE_Z + 4; z++) {
                for (int ax = APSE_R - 3; ax <= APSE_R + 7; ax++) {
                    int x = s > 0 ? ax : -ax - 1;
                    // The ledges span ax 10..20 at y 9 and 15 over z -41..-36; their carved inner
                    // edge is ax 10, with upside-down stairs under it on even z.
                    place(x, 9, z, ax == APSE_R - 3 ? CHISELED : BRICK);
                    place(x, 15, z, ax == APSE_R - 3 ? CHISELED : BRICK);
                    if (ax == APSE_R - 3 && Math.floorMod(z, 2) == 0) {
                        place(x, 8, z, (byte)(STAIRS_TOP + (s > 0 ? 3 : 1)));
                        place(x, 14, z, (byte)(STAIRS_TOP + (s > 0 ? 3 : 1)));
                    }
                }
            }
            // The lintel spans z -36..-32 and ax 5..9 and is carved along ax 5 and z -32. Only
            // their corner (ax 5, z -32) gets a pier, from y 0 to 14, with carved courses at 6 and
            // 13.
            for (int z = APSE_Z + 4; z <= APSE_Z + 8; z++) for (int ax = APSE_R - 8; ax <= APSE_R - 4; ax++) {
                int x = s > 0 ? ax : -ax - 1;
                place(x, 15, z, ax != APSE_R - 8 && z != APSE_Z + 8 ? BRICK : CHISELED);
                if (ax == APSE_R - 8 && z == APSE_Z + 8) for (int y = 0; y < 15; y++)
                    place(x, y, z, y % 7 == 6 ? CHISELED : BRICK);
            }
        }
    }

    /** A low ring of stone around the spring, carved on top. */
    private void well() {
        for (int dz = -3; dz <= 3; dz++) for (int dx = -3; dx <= 3; dx++) {
            double r = Math.sqrt(dx * dx + dz * dz);
            int x = (int)Math.floor(BUBBLES[0]) + dx, z = (int)Math.floor(BUBBLES[1]) + dz;
            double bx = x + 0.5 - BUBBLES[0], bz = z + 0.5 - BUBBLES[1];
            double rr = Math.sqrt(bx * bx + bz * bz);
            // The ring takes cells whose centres lie more than 1.9 and at most 3.0 from the
            // spring's centre, just outside its open column of radius 1.7.
            if (rr > BUBBLES[2] + 0.2 && rr <= BUBBLES[2] + 1.3) {
                for (int y = 0; y <= 2; y++)
                    place(x, y, z, y == 2 ? CHISELED : BRICK);
            }
        }
    }

    // --- rubble and muck ---------------------------------------------------------------

    private void rubble() {
        // Fallen drums lying beside four of the pillars.
        int[][] falls = {{2, 1, 1}, {4, -1, 1}, {7, 1, -1}, {11, -1, -1}};
        for (int[] f : falls) {
            int[] base = pillarAt(f[0], 0);
            // Each entry holds the pillar index, then the x and z directions. The drum starts
            // three x and two z from the pillar's base and runs six rows in z, moving one x every
            // two rows and two cells wide.
            int x = base[0] + f[1] * 3, z = base[1] + f[2] * 2;
            for (int k = 0; k < 6; k++) {
                int cx = x + f[1] * (k / 2), cz = z + f[2] * k;
                for (int d = -1; d <= 0; d++) {
                    place(cx + d, 0, cz, k % 3 == 0 ? CHISELED : BRICK);
                    if (random.nextBoolean()) place(cx + d, 1, cz, random.nextBoolean() ? PILLAR : BRICK);
                }
            }
        }
        // Patches of mire at the foot of the nave walls.
        for (int k = 0; k < 18; k++) {
            int side = random.nextBoolean() ? 0 : 1;
            // Patches land on z -36..31, at the foot of the wall or one cell in from it.
            int z = -36 + random.nextInt(68);
            int ax = wallInner(side, z, 0) - random.nextInt(2);
            int x = (side == 1 ? ax : -ax - 1);
            place(x, 0, z, MIRE);
        }
    }

    // --- the water ---------------------------------------------------------------

    private void water() {
        // The floor stands two blocks deep in water wherever it is still open.
        for (int y = 0; y < 2; y++) for (int z = Z0; z <= Z1; z++) for (int x = X0; x <= X1; x++) {
            if (at(x, y, z) == AIR) set(x, y, z, WATER);
        }
    }

    // --- the veins ---------------------------------------------------------------

    /** Veins on open wall faces, wherever a smooth noise runs high, between y 3 and 25. The kind
     *  carries the direction of the wall they cling to. */
    private void veins() {
        int[][] dirs = {{0,0,-1},{1,0,0},{0,0,1},{-1,0,0}};
        // The outer x and z faces are skipped so neighbour reads stay in the box; y runs 3..25.
        for (int y = Y0 + 6; y < 26; y++) for (int z = Z0 + 1; z < Z1; z++) for (int x = X0 + 1; x < X1; x++) {
            if (at(x, y, z) != AIR) continue;
            double n = Math.sin(x * 0.53 + y * 0.31) + Math.sin(z * 0.37 - y * 0.29 + x * 0.11)
                    + Math.sin((x + z) * 0.21 + y * 0.47);
            // The three sines sum to at most 3. The bar is 1.2 below y 9 and 1.5 from y 9 up.
            if (n < (y < Y0 + 12 ? 1.2 : 1.5)) continue;
            for (int d = 0; d < 4; d++) {
                int[] v = dirs[d];
                byte m = at(x + v[0], y, z + v[2]);
                // The first wall neighbour in the order -z, +x, +z, -x sets the kind VEINS + d,
                // using facing()'s codes.
                if (m == BRICK || m == STONE || m == CHISELED) { set(x, y, z, (byte)(VEINS + d)); break; }
            }
        }
    }

    /** The lanterns: hung from carved brackets on the taller pillars, down the nave's axis under
     *  the vault, beside the south gate and in the galleries. */
    private void lanterns() {
        for (int i = 0; i < 12; i++) {
            // Pillars broken at 9 and 11 get no bracket; those broken at 14 and 17 do.
            if (PILLAR_TOP[i] != 0 && PILLAR_TOP[i] < 12) continue; // too short to hang from
            int[] c = pillarAt(i, 9);
            int toward = i < 6 ? 1 : -1; // hang toward the nave
            // Two cells from the centre is the first column past the pillar's 3x3 body.
            int x = c[0] + toward * (1 + 1);
            if (at(x, 9, c[1]) == AIR) {
                set(x, 9, c[1], CHISELED);
                if (at(x, 8, c[1]) == AIR) set(x, 8, c[1], LANTERN_HANGING);
            }
        }
        // Down the nave's axis: hung from the first solid cell below the vault.
        for (int z : new int[]{-30, -10, 10, 30}) {
            // This starts at y 31. All four rows are rib rows, where the vault on the axis begins
            // at y 32, so each lantern hangs at 31 under its rib.
            int y = (int)Math.ceil(ceiling(0.5)) - 3;
            while (y > 0 && at(0, y, z) != AIR) y--;
            if (at(0, y + 1, z) != AIR) set(0, y, z, LANTERN_HANGING);
        }
        // Beside the south gate.
        for (int x : new int[]{-10, 9}) place(x, 5, NAVE_S, LANTERN);
        // Standing on the galleries.
        for (int side = 0; side < 2; side++)
            for (int z = -32; z <= 28; z += 15) {
                int ax = wallInner(side, z, 16) + 0;
                int x = side == 1 ? ax : -ax - 1;
                // A lantern stands only where something other than air lies at y 15 below it.
                if (at(x, 15, z) != AIR) place(x, 16, z, LANTERN);
            }
    }

    // --- light ---------------------------------------------------------------

    private final byte[] glow = new byte[SX * SY * SZ];

    private static final int WALL_EYE = 12;   // a carved block lit on a wall
    private static final int EDGE = 12;       // the walkways' inner edge
    private static final int FLOOR_EYE = 14;  // a carved floor tile

    /** The hall as built, before light() turned blocks into lamps and glowing carvings. */
    private byte[] unlit;

    /** The cells that differ from the unlit hall or glow, listed once. */
    private int[] lightCells;

    public int glow(int x, int y, int z) {
        // The glow is stored as a byte and read back unsigned.
        return inBox(x, y, z) ? (glow[index(x, y, z)] & 0xff) : 0;
    }

    public byte unlit(int x, int y, int z) {
        return inBox(x, y, z) ? unlit[index(x, y, z)] : VOID;
    }

    /**
     * The list is built on the first call and cached. It holds each index once, in increasing
     * order; the first pass only counts, to size the array.
     */
    public synchronized int[] lightCells() {
        if (lightCells == null) {
            int n = 0;
            // Cells changed after the snapshot count as well: lamps, new carvings, the cleared
            // head room and re-hung lanterns.
            for (int i = 0; i < cells.length; i++) if (cells[i] != unlit[i] || glow[i] > 0) n++;
            int[] list = new int[n];
            n = 0;
            for (int i = 0; i < cells.length; i++) if (cells[i] != unlit[i] || glow[i] > 0) list[n++] = i;
            lightCells = list;
        }
        return lightCells;
    }

    public static int cellX(int i) { return X0 + i % SX; }
    public static int cellY(int i) { return Y0 + i / (SX * SZ); }
    public static int cellZ(int i) { return Z0 + (i / SX) % SZ; }

    /** Sets a carved or pillar block's glow, keeping the brighter one; pillar blocks glow at 7. */
    private void lit(int x, int y, int z, int level) {
        byte m = at(x, y, z);
        if (m != CHISELED && m != CHISELED_TILE && m != PILLAR) return;
        // only a block with open space beside it glows
        if (!openBeside(x, y, z)) return;
        int i = index(x, y, z);
        glow[i] = (byte)Math.max(glow[i] & 0xff, m == PILLAR ? 7 : level);
    }

    /** Turns an exposed wall block into a glowing carved one. */
    private void eye(int x, int y, int z) {
        byte m = at(x, y, z);
        if (m != BRICK && m != STONE && m != CHISELED) return;
        if (!openBeside(x, y, z)) return;
        set(x, y, z, CHISELED);
        lit(x, y, z, WALL_EYE);
    }

    private void lamp(int x, int y, int z) {
        if (at(x, y, z) == TILE) set(x, y, z, LAMP);
    }

    private void floorEye(int x, int y, int z) {
        if (at(x, y, z) != TILE) return;
        set(x, y, z, CHISELED_TILE);
        lit(x, y, z, FLOOR_EYE);
    }

    private boolean openBeside(int x, int y, int z) {
        // air, water, veins and lanterns all count as open
        int[][] around = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
        for (int[] d : around) {
            byte n = at(x + d[0], y + d[1], z + d[2]);
            if (n == AIR || n == WATER || isVeins(n) || n == LANTERN || n == LANTERN_HANGING) return true;
        }
        return false;
    }

    private boolean nearWalk(int x, int y, int z) {
        // open air over a walkable block within a few blocks around and below
        for (int dy = -4; dy <= 1; dy++) for (int dz = -2; dz <= 2; dz++) for (int dx = -2; dx <= 2; dx++) {
            // Water counts neither as the open cell nor as the block below, so the flooded floor
            // is never a walkable spot.
            byte below = at(x + dx, y + dy - 1, z + dz), here = at(x + dx, y + dy, z + dz);
            if (here == AIR && (below == BRICK || below == CHISELED || below == TILE || below == CHISELED_TILE)) return true;
        }
        return false;
    }

    private static boolean nearBubbles(int x, int z) {
        double bx = x + 0.5 - BUBBLES[0], bz = z + 0.5 - BUBBLES[1];
        return bx * bx + bz * bz <= (BUBBLES[2] + 1.6) * (BUBBLES[2] + 1.6);
    }

    private void light() {
        // This snapshot comes before any change made here, so everything light() alters differs
        // from unlit().
        unlit = cells.clone();
        // Floor lamps: two lines down the nave, and single ones around the landing and the apse.
        for (int z : new int[]{-33, -19, -5, 9, 23}) for (int s = -1; s <= 1; s += 2) lamp(s * 5, -1, z);
        for (int[] p : new int[][]{{0, 24}, {-15, 32}, {14, 31}, {-6, -45}, {5, -45},
                {-1, -50}, {0, -50}, {-11, -41}, {10, -41}}) lamp(p[0], -1, p[1]);
        // Every other carved floor tile along the nave.
        for (int z = -36; z <= 28; z += 2) for (int s = -1; s <= 1; s += 2)
            if (at(s * 9, -1, z) == CHISELED_TILE) lit(s * 9, -1, z, 10);

        // The pillars' carved bands, dimmer the higher they are.
        for (int i = 0; i < 12; i++) for (int band = 0; band <= 28; band += 7) {
            // Bands at y 0, 7, 14, 21 and 28 get 11, 9, 9, 6 and 3.
            int level = band == 0 ? 11 : band <= 14 ? 9 : band == 21 ? 6 : 3;
            int[] c = pillarAt(i, band);
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++)
                lit(c[0] + dx, band, c[1] + dz, level);
        }
        for (int i = 0; i < 12; i++) {
            if (PILLAR_TOP[i] == 0) continue;
            // a broken pillar glows at its top: reach down until a course has blocks left
            for (int y = PILLAR_TOP[i] - 1; y >= PILLAR_TOP[i] - 3; y--) {
                int[] c = pillarAt(i, y);
                boolean any = false;
                for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                    byte m = at(c[0] + dx, y, c[1] + dz);
                    if (m == BRICK) set(c[0] + dx, y, c[1] + dz, CHISELED);
                    if (m == BRICK || m == CHISELED || m == PILLAR) {
                        lit(c[0] + dx, y, c[1] + dz, 9); any = true;
                    }
                }
                if (any) break;
            }
        }

        // The walkways: every other block of the inner edge, and an eye in the wall every third row.
        for (int side = 0; side < 2; side++) {
            int s = side == 0 ? -1 : 1;
            for (int z = -37; z <= 28; z++) {
                int[] surface = aisleSurface(side, z);
                // x 15 and -16 are the walkway's carved edge, one below the standing height.
                if (surface[0] > 0 && Math.floorMod(z, 2) == 0) lit(s > 0 ? 15 : -16, surface[0] - 1, z, EDGE);
                int h = Math.max(surface[0], surface[1]);
                if (h > 0 && Math.floorMod(z, 3) == 0) {
                    // wallInner + 1 is the first wall column; the eye sits one above the walkway's
                    // higher level.
                    int ax = wallInner(side, z, h + 1) + 1;
                    eye(s > 0 ? ax : -ax - 1, h + 1, z);
                }
            }
        }

        // The carved wall courses: brighter near a walkable spot, faint elsewhere.
        for (int z = Z0; z <= Z1; z++) for (int x = X0; x <= X1; x++) {
            for (int y = 6; y <= 20; y += 7) {
                if (at(x, y, z) != CHISELED) continue;
                if (nearWalk(x, y, z)) {
                    if (Math.floorMod(x + z, 2) == 0) lit(x, y, z, 10);
                } else if (Math.floorMod(x + z, 3) == 0) {
                    lit(x, y, z, 5);
                }
            }
        }

        for (int side = 0; side < 2; side++) {
            int s = side == 0 ? -1 : 1;
            // every other block of the galleries' edges
            for (int z = -36; z <= 30; z += 2) {
                // wallInner - 2 is the gallery's carved edge, the w = 2 column.
                int ax = wallInner(side, z, 15) - 2;
                lit(s > 0 ? ax : -ax - 1, 15, z, 11);
            }

            // the chancel's ledges and the eyes in the walls above them
            for (int z = APSE_Z - 1; z <= APSE_Z + 4; z++) lit(s > 0 ? APSE_R - 3 : -APSE_R + 2, 9, z, 11);
            for (int z = APSE_Z - 1; z <= APSE_Z + 4; z++) lit(s > 0 ? APSE_R - 3 : -APSE_R + 2, 15, z, 11);
            for (int y : new int[]{11, 17}) {
                for (int z = APSE_Z - 1; z <= APSE_Z + 2; z += 3) eye(s > 0 ? 15 : -16, y, z);
                for (int ax = 16; ax <= 20; ax += 3) eye(s > 0 ? ax : -ax - 1, y, APSE_Z + 2);
            }

            // the chancel's lintels
            for (int z = APSE_Z + 4; z <= APSE_Z + 8; z++) for (int ax = APSE_R - 8; ax <= APSE_R - 4; ax++)
                if (ax == APSE_R - 8 || z == APSE_Z + 8) lit(s > 0 ? ax : -ax - 1, 15, z, 10);
        }

        // The landing: its carved centre line, and eyes in its floor.
        for (int z = 30; z <= 40; z++) for (int x = -2; x <= 1; x++)
            if (Math.floorMod(x + z, 2) == 0) lit(x, 4, z, 10);
        lit(-2, 4, 30, FLOOR_EYE); lit(1, 4, 30, FLOOR_EYE);
        for (int[] p : new int[][]{{-6, 31},{5, 31},{-7, 37},{6, 37}}) floorEye(p[0], 4, p[1]);
        floorEye(-19, 9, 37);
        // Eyes beside both flights up to the gallery.
        for (int x = -11; x >= -16; x -= 2) eye(x, -x - 4, 41);
        for (int z = 33; z >= 30; z -= 2) {
            // At z 33 and 31 this gives y 13 and 15, two above those rows' tread blocks. x is the
            // mirror of wallInner + 1, the first wall column.
            int y = 12 + (34 - z);
            eye(-wallInner(0, z, y) - 2, y, z);
        }
        // Clear the head room over the top of the second flight.
        for (int x = -24; x <= -18; x++) if (at(x, 14, 30) >= STAIRS && at(x, 14, 30) < LAMP
                && at(x, 15, 30) != AIR) { set(x, 15, 30, AIR); set(x, 14, 30, STAIRS); }

        // The carved top of the spring's ring.
        for (int z = Z0; z <= Z1; z++) for (int x = X0; x <= X1; x++) {
            // The ring's tops are at y 2; the radius 1.7 + 1.6 reaches past the ring's outer 3.0.
            if (at(x, 2, z) == CHISELED && nearBubbles(x, z)) lit(x, 2, z, 9);
        }

        // The south gate's carved frame, brighter at its head.
        for (int y = 0; y <= 13; y++) for (int x = -6; x <= 5; x++) if (at(x, y, NAVE_S + 1) == CHISELED)
            lit(x, y, NAVE_S + 1, y >= 8 ? 10 : 6);

        // A pillar bracket whose lantern spot was taken by veins hangs its lantern anyway.
        for (int i = 0; i < 12; i++) {
            if (PILLAR_TOP[i] != 0 && PILLAR_TOP[i] < 12) continue;
            int[] c = pillarAt(i, 9);
            int x = c[0] + (i < 6 ? 2 : -2);
            if (at(x, 9, c[1]) != CHISELED) continue;
            // lanterns() hangs nothing where veins() had already filled the cell under the
            // bracket.
            if (isVeins(at(x, 8, c[1]))) set(x, 8, c[1], LANTERN_HANGING);
        }

        // Carved blocks down in the water, away from the walkways.
        for (int z = Z0; z <= Z1; z++) for (int x = X0; x <= X1; x++)
            for (int y = 0; y <= 1; y++) {
                // Only the flooded layers y 0 and 1 are scanned; the water beside a block counts
                // as open.
                if (at(x, y, z) != CHISELED || nearWalk(x, y, z)) continue;
                lit(x, y, z, 10);
            }

        // A faint glow on the vault's carvings, every fourth column.
        for (int y = Y1 - 20; y <= Y1; y++) for (int z = Z0; z <= Z1; z++) for (int x = X0; x <= X1; x++)
            if (Math.floorMod(x, 4) == 0 && at(x, y, z) == CHISELED)
                lit(x, y, z, 3);
    }

    // after LEAN, PILLAR_LEAN and PILLAR_Z, which knots() reads
    static {
        // Static initializers run in textual order. If this block were moved above those arrays,
        // knots() would read them while they are still null and class initialization would fail.
        KNOTS = knots();
    }
}
