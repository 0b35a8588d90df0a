package com.pelnovex.binding.oldone.oldest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nullable;

/**
 * The round main hall as a fixed block template: a bowl, a moat, a rim
 * floor, six pipe halls with keys, two galleries with stairs, an arch,
 * vents and bells, plus the cells a body can stand on and the expected
 * light. Computed once off-thread; see {@link #prepare()}.
 */
public final class RoundTemplate {

    /** Template version. */
    public static final int VERSION = 5;

    public static final int FLOOR = 0;
    public static final int MOAT = -3;
    public static final int BOTTOM = -8;

    /** Gallery levels (feet Y). */
    public static final int G1 = 6;
    public static final int G2 = 12;

    /* ----------------------------- geometry ------------------------------ */

    /** Radii in cells. */
    public static final double R_BOWL = 16.5;
    public static final double R_RIM = 26.5;
    public static final double R_G1 = 41.0;
    public static final double R_G2 = 43.0;
    public static final double R_DRUM = 46.0;
    public static final double R_FLOOR = 46.4;

    /** Pipe angles in degrees (north = 0). */
    public static final int[] KEY_DEG = {-35, -21, -7, 7, 21, 35};
    public static final int[][] KEY = new int[6][];
    public static final int[][] POST = new int[6][];
    public static final int[][] PIPE = new int[6][];
    /** Per-pipe top layer (dy). */
    public static final int[] PIPE_TOP = {26, 30, 33, 33, 30, 26};
    public static final int PIPE_W = 5;

    /** Row in front of each pipe where its candles stand. */
    public static final int[][] FOOT = new int[6][];

    static {
        for (int i = 0; i < 6; i++) {
            double t = Math.toRadians(KEY_DEG[i]);
            // Rounds half up to the nearest cell. For 7 degrees, 38.5 * sin = 4.69 and -38.5 * cos
            // = -38.21, giving PIPE (5, -38).
            int px = (int) Math.floor(38.5 * Math.sin(t) + 0.5);
            int pz = (int) Math.floor(-38.5 * Math.cos(t) + 0.5);
            PIPE[i] = new int[] { px, pz };
            // Candle row in front (toward centre), then the key and the post.
            FOOT[i] = new int[] { px, pz + 3 };
            KEY[i] = new int[] { px, pz + 4 };
            POST[i] = new int[] { px, pz + 5 };
        }
    }

    public static final int LEAST = 10;     // least light at a standing cell
    public static final int FILL = 14;      // level of the fill lights

    /* ------------------------------ lights ------------------------------- */

    public static final double R_SOLID = 33.0;

    /** Vent anchors at 45 + 90k degrees. */
    public static final int[][] VENTS;
    public static final double R_VENT = 38.5;

    /** Bells at 120 and 240 degrees on the lower gallery and at 75 and
     * 285 degrees on the upper one. */
    public static final int[][] BELLS;

    static {
        VENTS = new int[4][];
        for (int k = 0; k < 4; k++) {
            double t = Math.toRadians(45 + 90 * k);
            VENTS[k] = new int[] {
                    (int) Math.floor(38.5 * Math.sin(t) + 0.5),
                    (int) Math.floor(-38.5 * Math.cos(t) + 0.5) };
        }
        BELLS = new int[4][];
        double[][] at = {
                { 120, R_G1 + 0.5, G1 },
                { 240, R_G1 + 0.5, G1 },
                { 75, R_G2 + 0.5, G2 },
                { 285, R_G2 + 0.5, G2 }
        };
        for (int i = 0; i < 4; i++) {
            double t = Math.toRadians(at[i][0]);
            double r = at[i][1];
            // For 120 degrees at r = 41.5 this gives (36, 21). outward(-36, -21) then yields
            // facing 3 (-x), toward the centre.
            int dx = (int) Math.floor(r * Math.sin(t) + 0.5);
            int dz = (int) Math.floor(-r * Math.cos(t) + 0.5);
            // {x, y, z, facing toward the centre}
            BELLS[i] = new int[] { dx, (int) at[i][2], dz,
                    outward(-dx, -dz) };
        }
    }

    /* ------------------------------ parts ------------------------------- */

    /** Part kinds of the template. */
    public enum Part {
        BRICKS,
        TILES,
        STONE,
        PILLAR,
        STAIR,      // variant = facing
        CORBEL,     // variant = facing
        SLAB,
        STARGLASS,
        STAR_LAMP,
        BRASS,
        BRASS_SLAB,
        VENT,
        BELL,       // variant = facing
        LIGHT,      // placed light source, variant = level
        KEYS,
        CANDLES;    // light is three per variant

        static final Part[] ALL;

        static {
            // values() returns a fresh array on each call. This one is shared by every lookup and
            // must not be modified.
            ALL = values();
        }
    }

    /** Light level a part emits. */
    public static int emits(Part part, int variant) {
        return switch (part) {
            case LIGHT -> variant;
            case CANDLES -> 3 * variant;
            case STARGLASS -> 12;
            case STAR_LAMP -> 14;
            case BELL -> 5;
            case KEYS -> 12;
            default -> 0;
        };
    }

    /** Parts that stop light in the flood. */
    public static boolean opaque(Part part) {
        return switch (part) {
            case BRICKS, TILES, STONE, PILLAR, STARGLASS, BRASS,
                    VENT -> true;
            default -> false;
        };
    }

    /** Parts a body can stand on. */
    public static boolean floorTop(Part part) {
        // Lights, candles and lamps count as space, not floor.
        return part != Part.LIGHT && part != Part.CANDLES
                && part != Part.STAR_LAMP;
    }

    /* --------------------------------------------------------------------- */

    /** Local bounds; X/Z centred on 0. */
    static final int RX = 47;
    static final int YLO = BOTTOM;
    /**
     * YHI = 34 leaves room for the tallest pipe top, 33.
     */
    static final int YHI = G2 + 22;
    /**
     * SX = 95 and SY = 43, so a grid holds 95 * 43 * 95 = 388075 cells.
     */
    static final int SX = 2 * RX + 1, SY = YHI - YLO + 1;

    static int index(int dx, int dy, int dz) {
        // Cells are laid out y-major, then z, then x, with each axis shifted to start at 0. With
        // SX = 95, index(0, 0, 0) = 8 * 9025 + 47 * 95 + 47 = 76712. The decoders in compute and
        // light invert exactly this order.
        return (dy - YLO) * SX * SX + (dz + RX) * SX + (dx + RX);
    }

    static boolean inside(int dx, int dy, int dz) {
        return dx >= -RX && dx <= RX && dz >= -RX && dz <= RX
                && dy >= YLO && dy <= YHI;
    }

    public static double r(int dx, int dz) {
        return Math.sqrt((double) dx * dx + (double) dz * dz);
    }

    /** Template angle, degrees [0, 360): 0 = north (-Z), 90 = east. */
    public static double theta(int dx, int dz) {
        // atan2(dx, -dz) makes -z read 0 and +x read 90: (0, -1) gives 0, and (1, 0) gives 90.
        double t = Math.toDegrees(Math.atan2(dx, -dz));
        return t < 0 ? t + 360 : t;
    }

    /* ---------------------------- construction --------------------------- */

    /** Build scratch: a part and a variant per cell. */
    static final class Grid {
        /** -1 = air, else a {@link Part} ordinal. */
        final byte[] part = new byte[SX * SY * SX];
        final byte[] variant = new byte[SX * SY * SX];

        Grid() {
            java.util.Arrays.fill(part, (byte) -1);
        }

        void set(int dx, int dy, int dz, Part p, int v) {
            if (!inside(dx, dy, dz)) return;
            int i = index(dx, dy, dz);
            part[i] = (byte) p.ordinal();
            variant[i] = (byte) v;
        }

        void set(int dx, int dy, int dz, Part p) {
            set(dx, dy, dz, p, 0);
        }

        void clear(int dx, int dy, int dz) {
            // clear leaves the variant byte as it is. Only the part byte decides emptiness.
            if (inside(dx, dy, dz)) part[index(dx, dy, dz)] = -1;
        }

        @Nullable
        Part at(int dx, int dy, int dz) {
            if (!inside(dx, dy, dz)) return null;
            byte p = part[index(dx, dy, dz)];
            return p < 0 ? null : Part.ALL[p];
        }

        boolean empty(int dx, int dy, int dz) {
            return at(dx, dy, dz) == null;
        }
    }

    /** Callback for a disc cell with its radius and angle. */
    private interface Column {
        void at(int dx, int dz, double r, double theta);
    }

    private interface Spot {
        void at(int dx, int dz);
    }

    /* --------------------------------------------------------------------- */

    static RoundTemplate compute() {
        Grid g = new Grid();

        // Order matters because later steps overwrite earlier cells. underRing fills only what
        // ring(g) left empty, parapets needs the gallery decks already laid, and bells removes
        // lamps that parapets placed.
        bowl(g);
        moat(g);
        ring(g);
        underRing(g);
        moatSteps(g);
        pipes(g);
        keys(g);
        galleries(g);
        stairs(g);
        vents(g);
        arch(g);
        parapets(g);
        bells(g);

        // standing must run before light(), which places lights from it. Added lights do not
        // invalidate the list, because open() treats a LIGHT cell as passable.
        List<Integer> standing = standing(g);
        int fills = light(g, standing);

        // Pack: part cells first, then the lights.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < g.part.length; i++) {
            if (g.part[i] >= 0 && g.part[i] != Part.LIGHT.ordinal()) {
                // Lights added by light() therefore get the highest block indices, after every
                // other part.
                order.add(i);
            }
        }
        for (int i = 0; i < g.part.length; i++) {
            if (g.part[i] == Part.LIGHT.ordinal()) order.add(i);
        }
        int n = order.size();
        int[] offsets = new int[n];
        byte[] parts = new byte[n];
        byte[] variants = new byte[n];
        for (int k = 0; k < n; k++) {
            int i = order.get(k);
            // Inverse of index(): x moves fastest, then z, then y.
            int dx = i % SX - RX;
            int dz = (i / SX) % SX - RX;
            int dy = i / (SX * SX) + YLO;
            offsets[k] = pack(dx, dy, dz);
            parts[k] = g.part[i];
            variants[k] = g.variant[i];
        }
        int[] stands = new int[standing.size()];
        for (int k = 0; k < stands.length; k++) stands[k] = standing.get(k);
        // LIGHT_FIELD is thread-local, so this read must stay on the thread that ran light()
        // above. It yields the field left by that call.
        return new RoundTemplate(offsets, parts, variants, LIGHT_FIELD.get(),
                stands, fills);
    }

    /** A horizontal annulus: visit r in (r0, r1], passing r and theta. */
    private static void ring(double r0, double r1, Column c) {
        // Going one cell beyond ceil(r1) ensures no cell with r <= r1 is missed. An r0 of -1
        // includes the centre cell.
        int lim = (int) Math.ceil(r1) + 1;
        for (int dx = -lim; dx <= lim; dx++) {
            for (int dz = -lim; dz <= lim; dz++) {
                double r = r(dx, dz);
                if (r > r0 && r <= r1) c.at(dx, dz, r, theta(dx, dz));
            }
        }
    }

    /** The bowl: stone top and bottom, a stone wall near its edge, and a
     * brick skirt around its lower part. */
    private static void bowl(Grid g) {
        ring(-1, R_BOWL, (dx, dz, r, t) -> {
            g.set(dx, -1, dz, Part.STONE);
            g.set(dx, BOTTOM, dz, Part.STONE);
            if (r > R_BOWL - 1.3) {
                for (int y = BOTTOM + 1; y < -1; y++) g.set(dx, y, dz, Part.STONE);
            }
        });
        ring(R_BOWL, R_BOWL + 1.6, (dx, dz, r, t) -> {
            for (int y = BOTTOM; y < -5; y++) g.set(dx, y, dz, Part.BRICKS);
        });
    }

    /** The moat floor between bowl and rim: bricks under tiles, with a
     * dotted starglass ring at radius 21. */
    private static void moat(Grid g) {
        ring(R_BOWL, R_RIM, (dx, dz, r, t) -> {
            g.set(dx, MOAT - 2, dz, Part.BRICKS);
            // Alternating 6-degree arcs: an even round(t / 6) lights 0, 12, 24 and so on, each
            // plus or minus 3 degrees.
            boolean lit = r > 20.6 && r <= 21.6
                    && Math.floorMod((int) Math.round(t / 6), 2) == 0;
            g.set(dx, MOAT - 1, dz, lit ? Part.STARGLASS : Part.TILES);
        });
    }

    /** The rim floor: tiles with a starglass inner ring, dotted starglass
     * rings at 32-33 and 38.5-39.5, starglass spokes, and a brick edge
     * toward the moat. */
    private static void ring(Grid g) {
        ring(R_RIM, R_FLOOR, (dx, dz, r, t) -> {
            Part top = Part.TILES;
            if (r <= R_RIM + 1) top = Part.STARGLASS;             // inner ring
            else if (r > 32 && r <= 33 && dot(t, 5)) top = Part.STARGLASS;
            else if (r > 38.5 && r <= 39.5 && dot(t, 4)) top = Part.STARGLASS;
            // Spokes every 15 degrees, lit on every third radius.
            else if (r > R_RIM + 1.5 && r < R_G1 - 0.5
                    && spoke(t, 15) && Math.floorMod((int) Math.round(r), 3) == 0) {
                top = Part.STARGLASS;
            }
            else if (r <= R_RIM + 2) top = Part.BRICKS;
            g.set(dx, -1, dz, top);
            if (r <= R_RIM + 2) {
                g.set(dx, -2, dz, Part.BRICKS);
                g.set(dx, -3, dz, Part.BRICKS);
            }
        });
    }

    /** Fills the empty cells under the inner rim with bricks. */
    private static void underRing(Grid g) {
        ring(R_RIM, R_DRUM - 13, (dx, dz, r, t) -> {
            for (int y = -4; y < -1; y++) {
                if (g.empty(dx, y, dz)) g.set(dx, y, dz, Part.BRICKS);
            }
        });
    }

    private static boolean dot(double theta, double every) {
        // Alternating arcs of width every. For every = 5, 0..5 is lit and 5..10 is dark.
        return Math.floorMod((int) Math.floor(theta / every), 2) == 0;
    }

    private static boolean spoke(double theta, double every) {
        // Angular distance to the nearest multiple of every. Since 360 is a multiple of both 10
        // and 15, there is no seam at north.
        double d = Math.abs(theta / every - Math.rint(theta / every)) * every;
        return d < 1.2; // degrees
    }

    /** The six pipes: hollow square shafts with a door toward the centre
     * and a starglass top. */
    private static void pipes(Grid g) {
        int h = PIPE_W / 2;
        for (int i = 0; i < 6; i++) {
            int px = PIPE[i][0];
            int pz = PIPE[i][1];
            int top = PIPE_TOP[i];
            for (int y = 0; y <= top; y++) {
                for (int x = -h; x <= h; x++) {
                    for (int z = -h; z <= h; z++) {
                        // With h = 2 the pipe is 5 x 5: the outer ring of cells is wall and the
                        // inner 3 x 3 is cleared below the top layer.
                        boolean wall = Math.abs(x) == h || Math.abs(z) == h;
                        if (!wall && y < top) {
                            g.clear(px + x, y, pz + z);
                            continue;
                        }
                        // The door is on the +z face, toward the centre, three wide and three high
                        // (y 0..2).
                        boolean door = z == h && Math.abs(x) <= 1 && y <= 2;
                        if (door) {
                            g.clear(px + x, y, pz + z);
                            continue;
                        }
                        Part p = y <= 1 ? Part.TILES
                                : (y - FLOOR) % 6 == 5 ? Part.BRASS : Part.BRICKS;
                        if (y == top) p = Part.STARGLASS;         // lit ceiling
                        g.set(px + x, y, pz + z, p);
                    }
                }
            }
            // Brass lintel over the door.
            for (int x = -1; x <= 1; x++) g.set(px + x, 3, pz + h,
                    Part.BRASS);
            // Tiled floor inside the pipe.
            for (int x = -h + 1; x <= h - 1; x++) {
                for (int z = -h + 1; z <= h - 1; z++) g.set(px + x, -1, pz + z,
                        Part.TILES);
            }
            // A light inside each pipe.
            g.set(px, 2, pz, Part.LIGHT, 11);
        }
    }

    /** In front of each pipe: a key, a brass slab roof over the candle,
     * key and post rows, and two candles. */
    private static void keys(Grid g) {
        for (int i = 0; i < 6; i++) {
            int kx = KEY[i][0];
            int kz = KEY[i][1];
            g.set(kx, 0, kz, Part.KEYS, 2);
            for (int x = -1; x <= 1; x++) {
                for (int z = FOOT[i][1]; z <= POST[i][1]; z++) {
                    // BOTTOM + 11 = 3 is the lintel height, spanning the rows from FOOT to POST.
                    g.set(kx + x, BOTTOM + 11, z, Part.BRASS_SLAB);
                }
            }
            g.set(kx - 2, 0, FOOT[i][1], Part.CANDLES, 3);
            g.set(kx + 2, 0, FOOT[i][1], Part.CANDLES, 3);
        }
    }

    /** Twelve stairs every 30 degrees from the moat floor up to the rim,
     * each followed by a short tiled walk of up to three cells. */
    private static void moatSteps(Grid g) {
        for (int j = 0; j < 12; j++) {
            double t = Math.toRadians(30 * j);
            double ux = Math.sin(t), uz = -Math.cos(t);
            // Picks the axis facing closest to the spoke direction, with ties going to z, which
            // 30-degree spokes never produce. At 0 degrees, ux = 0 and uz = -1, giving face 0 (-z)
            // with (fx, fz) = (0, -1). Then (px, pz) = (1, 0) spreads the flight along x.
            int face = Math.abs(ux) > Math.abs(uz)
                    ? (ux > 0 ? 1 : 3) : (uz > 0 ? 2 : 0);
            int fx = face == 1 ? 1 : face == 3 ? -1 : 0;
            int fz = face == 2 ? 1 : face == 0 ? -1 : 0;
            int px = -fz, pz = fx;
            // The top step lands at radius 25, just inside the rim edge at 26.5. Lower steps lie
            // toward the centre.
            int tx = (int) Math.floor(25 * ux + 0.5);
            int tz = (int) Math.floor(25 * uz + 0.5);
            for (int w = -1; w <= 1; w++) {
                // Three steps, each filled with bricks below.
                for (int s = 0; s < 3; s++) {
                    int x = tx - fx * (2 - s) + px * w;
                    int z = tz - fz * (2 - s) + pz * w;
                    for (int y = MOAT; y < MOAT + s; y++) g.set(x, y, z, Part.BRICKS);
                    // Step s has its tread at MOAT + s, so the treads sit at -3, -2 and -1, with
                    // bricks filled below each.
                    g.set(x, MOAT + s, z, Part.STAIR, face);
                }
                for (int k = 1; k <= 3; k++) {
                    int x = tx + fx * k + px * w;
                    int z = tz + fz * k + pz * w;
                    // The walk stops once it passes the rim radius, where ring(g) has already laid
                    // the floor.
                    if (!(r(x, z) <= R_RIM)) break;
                    for (int y = -3; y < -1; y++) g.set(x, y, z, Part.BRICKS);
                    g.set(x, -1, z, Part.TILES);
                }
            }
        }
    }

    private static boolean inArch(int dx, int dz) {
        return dz > 30 && Math.abs(dx) <= 8;
    }

    /** The gallery decks with pillars, corbels and starglass dots. Cells
     * inside the arch corridor are skipped. */
    private static void galleries(Grid g) {
        ring(R_G1, R_FLOOR, (dx, dz, r, t) -> {
            if (inArch(dx, dz)) return;
            g.set(dx, G1 - 1, dz, Part.TILES);
        });
        ring(R_G2, R_FLOOR, (dx, dz, r, t) -> {
            if (inArch(dx, dz)) return;
            g.set(dx, G2 - 1, dz, Part.TILES);
        });
        ring(R_G1, R_G1 + 1, (dx, dz, r, t) -> {
            if (inArch(dx, dz)) return;
            if (spoke(t, 10)) for (int y = FLOOR; y < G1 - 1; y++) g.set(dx, y, dz, Part.PILLAR);
        });
        ring(R_G2, R_G2 + 1, (dx, dz, r, t) -> {
            if (inArch(dx, dz)) return;
            if (spoke(t + 5, 10)) g.set(dx, G2 - 2, dz, Part.CORBEL,
                    outward(dx, dz));
        });
        // Starglass dots in both decks every 6 cells, offset on the upper one.
        around(R_G1 + 3, 6, 0, (dx, dz) -> {
            if (!inArch(dx, dz) && g.at(dx, G1 - 1, dz) == Part.TILES) {
                g.set(dx, G1 - 1, dz, Part.STARGLASS);
            }
        });
        around(R_G2 + 2, 6, 3, (dx, dz) -> {
            if (!inArch(dx, dz) && g.at(dx, G2 - 1, dz) == Part.TILES) {
                g.set(dx, G2 - 1, dz, Part.STARGLASS);
            }
        });
    }

    private static void around(double r, double step, double from, Spot c) {
        // The point count is circumference over spacing: for r = 44 and step 6, 2π * 44 / 6 ≈
        // 46.1, giving 46 points. from shifts them by from/step of a slot.
        int n = (int) Math.round(2 * Math.PI * r / step);
        for (int k = 0; k < n; k++) {
            double t = 2 * Math.PI * (k + from / step) / n;
            c.at((int) Math.floor(r * Math.sin(t) + 0.5),
                    (int) Math.floor(-r * Math.cos(t) + 0.5));
        }
    }

    /** Facing away from the centre (0 = -z, 1 = +x, 2 = +z, 3 = -x). */
    static int outward(int dx, int dz) {
        // Ties with |dx| == |dz| go to the z facing.
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? 1 : 3;
        return dz > 0 ? 2 : 0;
    }

    /** Stairs on both sides: from the floor to the lower gallery at
     * x = 38..40, from there to the upper gallery at x = 41..42, and
     * beside the arch at x = 12..20. */
    private static void stairs(Grid g) {
        for (int side : new int[] { 1, -1 }) {
            // Floor to the lower gallery, three wide.
            for (int k = 0; k < 6; k++) {
                // Tread k sits at y = k for z = 3 down to -2. The top tread is at 5, level with
                // the lower deck tiles.
                int z = 3 - k;
                for (int w = 0; w < 3; w++) {
                    int x = side * (38 + w);
                    for (int y = FLOOR; y < FLOOR + k; y++) g.set(x, y, z, Part.TILES);
                    g.set(x, FLOOR + k, z, Part.STAIR, 0);   // -z ascent
                }
            }
            for (int z = -5; z <= -3; z++) {
                for (int w = 0; w < 3; w++) {
                    int x = side * (38 + w);
                    for (int y = FLOOR; y < G1 - 1; y++) g.set(x, y, z, Part.TILES);
                    g.set(x, G1 - 1, z, Part.TILES);       // landing tile
                }
            }
            // Lower to upper gallery, with headroom cleared above each tread.
            for (int k = 0; k < 6; k++) {
                int z = -1 + k;
                for (int w = 0; w < 2; w++) {
                    int x = side * (41 + w);
                    g.set(x, G1 - 1, z, Part.TILES);
                    for (int y = G1; y < G1 + k; y++) g.set(x, y, z, Part.TILES);
                    g.set(x, G1 + k, z, Part.STAIR, 2);    // +z ascent
                    // The last tread (k = 5) is at G1 + 5, the upper deck tile height, so it needs
                    // no clearing.
                    if (k < 5) for (int y = G1 + k + 1; y <= G1 + 5; y++) g.clear(x, y, z);
                }
            }
            // Upper landing.
            for (int z = 5; z <= 6; z++) {
                for (int w = 0; w < 2; w++) {
                    int x = side * (41 + w);
                    for (int y = G1; y < G1 + 5; y++) g.set(x, y, z, Part.TILES);
                    g.set(x, G1 + 5, z, Part.TILES);
                }
            }
            // Flight beside the arch, climbing outward along x.
            int face = side > 0 ? 1 : 3;
            for (int k = 0; k < 6; k++) {
                int x = side * (12 + k);
                for (int z = 35; z <= 37; z++) {
                    for (int y = FLOOR; y < FLOOR + k; y++) g.set(x, y, z, Part.TILES);
                    g.set(x, FLOOR + k, z, Part.STAIR, face);
                }
            }
            // Its top landing at x = 18..20.
            for (int x = 18; x <= 20; x++) {
                for (int z = 35; z <= 37; z++) {
                    for (int y = FLOOR; y < G1 - 1; y++) g.set(side * x, y, z, Part.TILES);
                    g.set(side * x, G1 - 1, z, Part.TILES);
                }
            }
        }
    }

    /** Four vents in the rim floor: a grate with starglass at its sides
     * and tiles at the corners. */
    private static void vents(Grid g) {
        for (int[] v : VENTS) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    g.set(v[0] + x, -1, v[1] + z,
                            x == 0 && z == 0 ? Part.VENT
                                    : Math.abs(x) + Math.abs(z) == 1
                                    ? Part.STARGLASS : Part.TILES);
                }
            }
        }
    }

    /** The south arch: posts at x = 9..10, a lintel with a starglass slot,
     * an open passage below and paving in front. */
    private static void arch(Grid g) {
        for (int side : new int[] { -1, 1 }) {
            for (int w = 9; w <= 10; w++) {
                int x = side * w;
                for (int z = 36; z <= 46; z++) {
                    // Only cells between r = 39.5 and the floor radius are built.
                    if (r(x, z) <= 39.5 || r(x, z) > R_FLOOR) continue;
                    for (int y = 0; y <= 16; y++) {
                        // Brick bands fall every fourth layer, at y = 3, 7, 11 and 15.
                        g.set(x, y, z, y % 4 == 3 ? Part.BRICKS : Part.PILLAR);
                    }
                }
            }
        }
        // Lintel on top; the passage under it is cleared.
        for (int x = -10; x <= 10; x++) {
            for (int z = 36; z <= 46; z++) {
                if (r(x, z) <= 39.5 || r(x, z) > R_FLOOR) continue;
                g.set(x, 15, z, Part.BRICKS);
                g.set(x, 16, z, Math.abs(x) <= 1 ? Part.STARGLASS : Part.BRICKS);
                for (int y = 0; y < 15; y++) {
                    // |x| <= 8 matches inArch, so the passage lines up with the corridor the
                    // galleries skip.
                    if (Math.abs(x) <= 8) g.clear(x, y, z);
                }
            }
        }
        // Paving under the opening, with a dotted starglass centre line.
        for (int z = 36; z <= 46; z++) {
            for (int x = -8; x <= 8; x++) {
                if (r(x, z) > R_FLOOR) continue;
                g.set(x, -1, z, (x == 0 && z % 2 == 0) ? Part.STARGLASS : Part.TILES);
            }
        }
    }

    /** Parapets along both gallery edges, with starglass gaps and lamps on
     * top; the arch and the stairs are left open. */
    private static void parapets(Grid g) {
        for (int y : new int[] { G1, G2 }) {
            double r0 = y == G1 ? R_G1 : R_G2;
            double off = y == G1 ? 15 : 0;
            ring(r0, r0 + 1, (dx, dz, r, t) -> {
                if (inArch(dx, dz) || nearStairs(dx, dz)) return;
                // Applies only where a deck cell has free space above. A gap turns the deck cell
                // itself into starglass instead of adding a brick.
                if (!g.empty(dx, y, dz) || g.empty(dx, y - 1, dz)) return;
                if (gap(t, off, r)) g.set(dx, y - 1, dz, Part.STARGLASS);
                else g.set(dx, y, dz, Part.BRICKS);
            });
            // Lamps on the parapet every 6 cells.
            around(r0 + 0.5, 6, y == G1 ? 1.5 : 4.5, (dx, dz) -> {
                // Lamps go only on parapet bricks, never on gaps.
                if (g.at(dx, y, dz) == Part.BRICKS && g.empty(dx, y + 1, dz)) {
                    g.set(dx, y + 1, dz, Part.STAR_LAMP);
                }
            });
        }
    }

    /** Places the bells and removes any lamp right above one. */
    private static void bells(Grid g) {
        for (int[] b : BELLS) {
            g.set(b[0], b[1], b[2], Part.BELL, b[3]);
            if (g.at(b[0], b[1] + 1, b[2]) == Part.STAR_LAMP) g.clear(b[0], b[1] + 1, b[2]);
        }
    }

    /** Whether a parapet cell is a gap: near the four diagonals, and every
     * 30 degrees (shifted by off) outside the north and south ranges. */
    private static boolean gap(double t, double off, double r) {
        for (int k = 0; k < 4; k++) {
            double d = Math.abs(t - (45 + 90 * k));
            // Gap width is set by arc length rather than angle. At r = 41, one degree is about
            // 0.72 cells.
            if (d * Math.PI / 180 * r < 1.55) return true;
        }
        // No periodic gaps in the north range, which holds all the pipes, nor in the south range,
        // which holds the arch.
        if (t < 45 || t > 315 || (t > 160 && t < 200)) return false;
        // The double modulo keeps d in [0, 30) even when t < off. d then becomes the distance to
        // the nearest 30-degree step.
        double d = Math.abs(((t - off) % 30 + 30) % 30);
        d = Math.min(d, 30 - d);
        return d * Math.PI / 180 * r < 1.05;
    }

    private static boolean nearStairs(int dx, int dz) {
        int ax = Math.abs(dx);
        return ax >= 37 && ax <= 44 && dz >= -6 && dz <= 7
                || ax >= 17 && ax <= 22 && dz >= 34 && dz <= 38;
    }

    /** Standing cells: two open cells over a floor part, outside the bowl
     * and on a walked level. */
    private static List<Integer> standing(Grid g) {
        List<Integer> out = new ArrayList<>();
        // Feet levels run from the moat (-3) to one above the upper deck. The top row is scanned
        // so that walkedLevel can reject parapet tops there.
        for (int dy = FLOOR - 3; dy <= G2 + 1; dy++) {
            for (int dx = -RX; dx <= RX; dx++) {
                for (int dz = -RX; dz <= RX; dz++) {
                    double r = r(dx, dz);
                    // The 0.01 margin keeps cells at exactly R_BOWL out along with the bowl.
                    if (r <= R_BOWL + 0.01 || r > R_DRUM) continue;
                    // Both the feet and the head cell must be passable.
                    if (!open(g, dx, dy, dz) || !open(g, dx, dy + 1, dz)) continue;
                    Part under = g.at(dx, dy - 1, dz);
                    if (under == null || !floorTop(under)) continue;
                    if (walkedLevel(dx, dy, dz, r, under)) {
                        out.add(pack(dx, dy, dz));
                    }
                }
            }
        }
        return out;
    }

    /** Whether a cell lies on a walked level: the moat up to floor level,
     * the rim, the gallery decks and the stairs. Tops of parapets, slabs,
     * keys, lamps and bells are excluded. */
    private static boolean walkedLevel(int dx, int dy, int dz, double r,
                                       Part under) {
        if (under == Part.BRASS_SLAB || under == Part.KEYS
                || under == Part.STAR_LAMP || under == Part.BELL) {
            return false;
        }
        // Inside the rim radius only the moat floor and the steps up to floor level count.
        if (r <= R_RIM) return dy <= 0;
        if (dy <= 0) return true;
        // Parapet tops.
        if ((dy == G1 + 1 || dy == G2 + 1) && under == Part.BRICKS) return false;
        if (dy <= G1) {
            // Below the upper deck, a cell counts on the outer ring (r > 37) at deck height, on
            // the side stair columns (|x| >= 37), or on the flight beside the arch.
            return r > R_DRUM - 9 && (dy == G1 || Math.abs(dx) >= 37)
                    || stairBesideArch(dx, dz);
        }
        // The upper deck uses the same rule with r > 40 and |x| >= 40.
        return r > R_G2 - 3 && (dy == G2 || Math.abs(dx) >= 40);
    }

    /** The stair cells beside the arch. */
    private static boolean stairBesideArch(int dx, int dz) {
        int ax = Math.abs(dx);
        return ax >= 12 && ax <= 20 && dz >= 35 && dz <= 37;
    }

    private static boolean open(Grid g, int dx, int dy, int dz) {
        Part p = g.at(dx, dy, dz);
        return p == null || p == Part.LIGHT || p == Part.CANDLES;
    }

    /* --------------------------------------------------------------------- */

    private static final Part LIGHT_PART = Part.LIGHT;

    /** Light field of the last computation on this thread. */
    private static final ThreadLocal<byte[]> LIGHT_FIELD = new ThreadLocal<>();

    /**
     * Floods the light of the placed sources, where open cells take the
     * brightest neighbour value minus one, then adds lights until the
     * standing cells are lit. Returns the number of lights added.
     */
    private static int light(Grid g, List<Integer> standing) {
        byte[] field = new byte[g.part.length];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        // Sources.
        for (int i = 0; i < g.part.length; i++) {
            if (g.part[i] < 0) continue;
            int e = emits(Part.ALL[g.part[i]], g.variant[i]);
            if (e > 0) {
                int dx = i % SX - RX;
                int dz = (i / SX) % SX - RX;
                int dy = i / (SX * SX) + YLO;
                field[i] = (byte) Math.max(field[i], e);
                queue.add(new int[] { dx, dy, dz, e });
            }
        }
        flood(g, field, queue);

        int laid = 0;
        BitSet stand = new BitSet(g.part.length);
        for (int packed : standing) {
            stand.set(index(dxOf(packed), dyOf(packed), dzOf(packed)));
        }

        // Pass 1: lights on a spaced lattice at each level, where dark.
        for (int dy : new int[] { MOAT, FLOOR, G1, G2 }) {
            for (int a = -20; a <= 20; a++) {
                for (int b = -20; b <= 20; b++) {
                    // The lattice vectors (4, 5) and (5, -4) are orthogonal and both √41 ≈ 6.4
                    // cells long, so candidate lights sit about six cells apart. The range a, b in
                    // -20..20 reaches well past the grid, and inside() trims it.
                    int dx = 4 * a + 5 * b;
                    int dz = 5 * a - 4 * b;
                    // Checking the head cell also keeps dx and dz in bounds for the feet index
                    // below.
                    if (!inside(dx, dy + 1, dz)) continue;
                    if (!stand.get(index(dx, dy, dz))) continue;
                    // Only dark spots get a lattice light. A standing cell already at 13 or more
                    // is skipped.
                    if (field[index(dx, dy, dz)] >= 13) continue;
                    if (g.empty(dx, dy + 1, dz)) {
                        g.set(dx, dy + 1, dz, LIGHT_PART, 15);
                        field[index(dx, dy + 1, dz)] = 15;
                        queue.add(new int[] { dx, dy + 1, dz, 15 });
                        // Flooding after each light lets later lattice points see it and skip
                        // themselves.
                        flood(g, field, queue);
                        laid++;
                    }
                }
            }
        }
        // Pass 2: a fill light over each standing cell still below LEAST,
        // at head height if free, else just above the feet.
        for (int packed : standing) {
            int dx = dxOf(packed);
            int dy = dyOf(packed);
            int dz = dzOf(packed);
            if (field[index(dx, dy, dz)] >= LEAST) continue;
            // Tries the cell two above the feet first. The head cell dy + 1 is the fallback when
            // that one is out of bounds or occupied.
            int ly = dy + 2;
            if (!inside(dx, ly, dz) || !g.empty(dx, ly, dz)) ly = dy + 1;
            // An existing light here is replaced by a FILL light. Candles occupy the cell, so this
            // pass then places nothing for that standing cell.
            if (g.empty(dx, ly, dz) || g.at(dx, ly, dz) == LIGHT_PART) {
                g.set(dx, ly, dz, LIGHT_PART, FILL);
                // max keeps a brighter value already in the field, such as 15 from a lattice
                // light.
                field[index(dx, ly, dz)] = (byte) Math.max(field[index(dx, ly, dz)],
                        FILL);
                queue.add(new int[] { dx, ly, dz, FILL });
                flood(g, field, queue);
                laid++;
            }
        }
        LIGHT_FIELD.set(field);
        return laid;
    }

    private static final int[][] SIX = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private static void flood(Grid g, byte[] field, ArrayDeque<int[]> queue) {
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            int next = c[3] - 1;
            // Light falls by one per step, so a value of 1 spreads nowhere.
            if (next <= 0) continue;
            for (int[] d : SIX) {
                int x = c[0] + d[0], y = c[1] + d[1], z = c[2] + d[2];
                if (!inside(x, y, z)) continue;
                Part p = g.at(x, y, z);
                // The test is on the neighbour, so an opaque emitter such as starglass still
                // lights the cells beside it. Light never enters an opaque cell.
                if (p != null && opaque(p)) continue; // opaque parts stop the light
                int i = index(x, y, z);
                // A cell is requeued only when a brighter value reaches it. The FIFO flood
                // therefore ends even when cells are visited more than once, and each cell ends at
                // the best value over all sources.
                if (field[i] < next) {
                    field[i] = (byte) next;
                    queue.add(new int[] { x, y, z, next });
                }
            }
        }
    }

    /* --------------------------------------------------------------------- */

    private final int[] offsets;
    private final byte[] parts;
    private final byte[] variants;
    private final byte[] light;
    private final int[] stands;
    private final int fills;
    private final BitSet occupied;
    private final int[] at;

    private RoundTemplate(int[] offsets, byte[] parts, byte[] variants,
                          byte[] light,
                          int[] stands, int fills) {
        this.offsets = offsets;
        this.parts = parts;
        this.variants = variants;
        this.light = light;
        this.stands = stands;
        this.fills = fills;
        // Full-grid maps from cell index to a block's position in offsets. at holds -1 where
        // nothing is placed.
        occupied = new BitSet(SX * SY * SX);
        at = new int[SX * SY * SX];
        Arrays.fill(at, -1);
        for (int i = 0; i < offsets.length; i++) {
            int c = index(dxOf(offsets[i]), dyOf(offsets[i]), dzOf(offsets[i]));
            occupied.set(c);
            at[c] = i;
        }
    }

    public boolean has(int dx, int dy, int dz) {
        return inside(dx, dy, dz) && occupied.get(index(dx, dy, dz));
    }

    public int blockAt(int dx, int dy, int dz) {
        return inside(dx, dy, dz) ? at[index(dx, dy, dz)] : -1;
    }

    public int size() {
        return offsets.length;
    }

    public int dx(int i) {
        return dxOf(offsets[i]);
    }

    public int dy(int i) {
        return dyOf(offsets[i]);
    }

    public int dz(int i) {
        return dzOf(offsets[i]);
    }

    public Part part(int i) {
        return Part.ALL[parts[i]];
    }

    public int variant(int i) {
        return variants[i];
    }

    public int fills() {
        return fills;
    }

    /**
     * Returns the backing array, not a copy.
     */
    public int[] stands() {
        return stands;
    }

    /** Expected light at a cell (0 outside the template bounds). */
    public int expectedLight(int dx, int dy, int dz) {
        return inside(dx, dy, dz) ? light[index(dx, dy, dz)] : 0;
    }

    public static int pack(int dx, int dy, int dz) {
        // Each coordinate is biased by 128 into its own byte, so only -128..127 round-trips. The
        // template's -47..47 and -8..34 fit, and pack(0, 0, 0) = 0x808080.
        return (dx + 128) << 16 | (dy + 128) << 8 | (dz + 128);
    }

    public static int dxOf(int packed) {
        return ((packed >> 16) & 0xFF) - 128;
    }

    public static int dyOf(int packed) {
        return ((packed >> 8) & 0xFF) - 128;
    }

    public static int dzOf(int packed) {
        return (packed & 0xFF) - 128;
    }

    /* ----------------------------- computation ---------------------------- */

    @Nullable
    private static CompletableFuture<RoundTemplate> worked;

    /** Starts the computation once. */
    public static synchronized void prepare() {
        if (worked == null) {
            // Only the first call starts compute on the common pool. Later calls reuse the same
            // future.
            worked = CompletableFuture.supplyAsync(RoundTemplate::compute, ForkJoinPool.commonPool());
        }
    }

    @Nullable
    public static RoundTemplate ready() {
        prepare();
        // Never blocks. Returns null while compute is running and also when it failed.
        return worked.isDone() && !worked.isCompletedExceptionally()
                ? worked.join() : null;
    }

    public static RoundTemplate now() {
        prepare();
        // Blocks until compute is done. A failure surfaces as the exception thrown by join().
        return worked.join();
    }

    /** The standing cells as a {@link BitSet} of cell indices. */
    public BitSet standingSet() {
        BitSet b = new BitSet(SX * SY * SX);
        for (int s : stands) b.set(index(dxOf(s), dyOf(s), dzOf(s)));
        return b;
    }
}
