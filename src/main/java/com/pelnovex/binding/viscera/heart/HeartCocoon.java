package com.pelnovex.binding.viscera.heart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Grows a cocoon of tissue around a heart at (cx, cy, cz).
 *
 * The cocoon is a hollow, randomly shaped shell with ribs, membrane windows
 * and a floor. If standable ground is found nearby, a doorway is cut toward
 * it and an intestine walkway is laid to it. Vessel sockets are traced from
 * the heart ({@link HeartVessels}), and the lining and skin get details.
 *
 * Everything is planned in memory first and then written through the
 * {@link World} in one pass.
 */
public final class HeartCocoon {

    /** What the cocoon asks of its host. */
    public interface World {
        /**
         * SOFT counts as standable space for landings and paths. Vessel traces treat it as solid
         * only inside this cocoon's shell.
         */
        int AIR = 0, SOLID = 1, LIQUID = 2, SOFT = 3, GUT = 4, HEART = 5;

        /** Kind of the block at a position, one of the constants above. */
        int kind(int x, int y, int z);

        /** True if this block may be written. */
        boolean canWrite(int x, int y, int z);

        /**
         * pillar is the low three bits of a plan entry. The axis picks here use 0 for x, 1 for y
         * and 2 for z.
         */
        void set(int x, int y, int z, Tissue material, int pillar);
    }

    /** The tissues a cocoon is made of. */
    public enum Tissue {
        /**
         * Planned AIR overwrites the world. A block with no plan entry leaves the world alone.
         */
        AIR,        // carved hollow
        FLESH,
        MEMBRANE,   // windows between the ribs
        SINEW,      // ribs, net and strands
        FAT,
        GUM,        // floor patches and the doorway rim
        ARTERY,     // vessels and sockets
        HEART,
        EYES,
        TOOTH,
        INTESTINE   // the walkway leading to the landing
    }

    /**
     * The floor row is one below FEET. Landings and the gut are measured from the standing row cy
     * + FEET.
     */
    public static final int FLOOR = -4;        // the floor row, relative to the centre
    public static final int FEET = -3;         // the row the cocoon is stood on from
    /**
     * These are search radii in columns. A radius no larger than the widest skin radius plus 3 can
     * never yield a landing.
     */
    public static final int SEARCH_WORLDGEN = 34;
    public static final int SEARCH_LIVE = 44;

    // Doorway oval, in blocks.
    private static final float DOOR_HALF_WIDTH = 2.6f;
    /**
     * With the oval centred at row -1 and half height 2.75, rows -3..1 are carved. Row 1 has v² ≈
     * 0.53; row 2 has v² ≈ 1.19 and stays solid.
     */
    private static final float DOOR_HALF_HEIGHT = 2.75f;
    private static final float DOOR_MIDDLE = -1.0f;

    // The shell sits inside a box this size.
    private static final int BOX = 15;
    /**
     * Only offsets with |i|, |k| ≤ BOX and -BOX_DOWN ≤ j ≤ BOX_UP are planned as shell. skinAt
     * also probes only radii below BOX.
     */
    private static final int BOX_UP = 15;
    private static final int BOX_DOWN = 12;

    private final World world;
    private final int cx, cy, cz;
    private final Shape shape;
    private final Rng rng;

    public record Result(float yaw, boolean open, float doorX, float doorZ) {}

    /** Grows the whole cocoon and writes it; returns its yaw and doorway. */
    public static Result grow(World world, long seed, int cx, int cy, int cz, int search) {
        HeartCocoon c = new HeartCocoon(world, seed, cx, cy, cz);
        c.shell();
        int[] target = c.findIsland(search);
        // The doorway is planned before aiming, so traces through cell() see the carved opening.
        if (target != null) c.doorway(target);
        // The jitter is drawn only when a landing exists. Every extra draw from rng shifts all
        // later details for the same seed.
        float yaw = c.chooseYaw(target == null ? HeartVessels.yawOf(cx, cy, cz)
            : HeartVessels.yawFacing(c.ex, c.ez) + c.rng.range(-18f, 18f));
        c.sockets(yaw);
        // Lining and skin come after sockets. replaceable() refuses artery blocks, and ceiling
        // teeth avoid vesselWay, and sockets fills both.
        c.lining();
        c.skin();
        // The gut goes last. It only writes into planned air or unplanned slots, so it never
        // overwrites shell detail.
        if (target != null) c.gut(target);
        c.flush();
        return c.result(yaw);
    }

    /**
     * Cuts the doorway, vessel sockets and gut of an existing cocoon without
     * regrowing the shell; returns null when no landing is found.
     */
    public static Result open(World world, long seed, int cx, int cy, int cz, int search) {
        // The shell is not planned here, and ours() recomputes it from the seed and centre. Pass
        // the same seed and centre that grow used, or the cut will not line up with the blocks
        // already in the world.
        HeartCocoon c = new HeartCocoon(world, seed, cx, cy, cz);
        int[] target = c.findIsland(search);
        // Nothing is written when there is no landing.
        if (target == null) return null;
        c.doorway(target);
        float yaw = c.chooseYaw(HeartVessels.yawFacing(c.ex, c.ez) + c.rng.range(-18f, 18f));
        c.sockets(yaw);
        c.gut(target);
        c.flush();
        return c.result(yaw);
    }

    private Result result(float yaw) {
        if (!hasDoor) return new Result(yaw, false, 0, 0);
        // The door is reported at the skin's radius in the door direction.
        float mouth = skinAt(ex, ez);
        return new Result(yaw, true, ex * mouth, ez * mouth);
    }

    // ---- shape: the warped sphere everything is measured against ----------

    private static final float PI = (float) Math.PI;
    private static final float TAU = PI * 2f;

    /**
     * Everything here comes from the shape's own Rng, and the trigonometry uses StrictMath. Both
     * keep the shell identical from run to run, and open() depends on that.
     */
    private static final class Shape {
        final float a, up, down;          // semi-axes
        final float tip;                  // pinched top
        final float thick;                // skin thickness, before the flaws
        final float twist;                // how far the ribs wind with height
        final float ribPhase, netPhase;
        final int ribs;
        final float[][] swell = new float[9][], lumps = new float[12][];
        final float[] fold = new float[4];
        final boolean[] window;
        final float[] windowLow, windowHigh;

        Shape(Rng r) {
            a = r.range(6.2f, 6.8f);
            up = r.range(8.3f, 9.1f);
            down = r.range(5.7f, 6.2f);
            tip = r.range(0.14f, 0.24f);
            thick = r.range(2.2f, 2.6f);

            // Random bumps on the inner and outer surfaces, and fold phases.
            for (int k = 0; k < swell.length; k++) swell[k] = bump(r, -0.05f, 0.09f, 0.05f, 0.16f);
            for (int k = 0; k < lumps.length; k++) lumps[k] = bump(r, 0.20f, 1.00f, 0.02f, 0.07f);
            for (int k = 0; k < fold.length; k++) fold[k] = r.nextFloat() * TAU;

            ribs = 5 + r.nextInt(2);
            ribPhase = r.nextFloat() * TAU;
            netPhase = r.nextFloat() * TAU;
            // The ribs wind either way around the body.
            twist = r.range(1.1f, 1.5f) * (r.nextFloat() < 0.5f ? -1f : 1f);
            window = new boolean[ribs];
            windowLow = new float[ribs];
            windowHigh = new float[ribs];
            for (int k = 0; k < ribs; k++) {
                window[k] = r.nextFloat() < 0.62f;
                windowLow[k] = r.range(0.20f, 0.34f);
                windowHigh[k] = r.range(0.62f, 0.80f);
            }
        }

        private static float[] bump(Rng r, float amin, float amax, float wmin, float wmax) {
            // Gives a uniform direction on the unit sphere: height uniform in [-1, 1] and a
            // uniform phase. The entries are {x, y, z, amplitude, width}.
            float z = r.range(-1f, 1f), phase = r.nextFloat() * TAU, s = (float) Math.sqrt(1 - z * z);
            return new float[]{s * (float) StrictMath.cos(phase), z, s * (float) StrictMath.sin(phase),
                r.range(amin, amax), r.range(wmin, wmax)};
        }

        private static float bumps(float[][] list, float ux, float uy, float uz) {
            float sum = 0f;
            // Each bump contributes amplitude times exp((cos θ - 1) / width). That is the full
            // amplitude in its own direction, and with width 0.1 it falls to about 0.37 at cos θ =
            // 0.9.
            for (float[] b : list) sum += b[3] * (float) StrictMath.exp((ux * b[0] + uy * b[1] + uz * b[2] - 1f) / b[4]);
            return sum;
        }

        // Radius of the hollow in direction (ux, uy, uz).
        float inner(float ux, float uy, float uz) {
            float b = uy > 0 ? up : down;
            // This is the ellipsoid radius: a horizontally, up straight up, down straight down.
            // The uy^6 factor confines the tip to the top: at uy = 0.7 it adds only tip times
            // 0.118.
            float base = 1f / (float) Math.sqrt((ux * ux + uz * uz) / (a * a) + uy * uy / (b * b));
            // The top is stretched slightly into a tip.
            if (uy > 0) base *= 1f + tip * uy * uy * uy * uy * uy * uy;
            float phi = (float) StrictMath.atan2(uz, ux);
            float folds = 0.028f * (float) StrictMath.sin(4f * phi + 2.5f * uy + fold[0]) * (1f - uy * uy)
                + 0.016f * (float) StrictMath.sin(9f * phi - 4f * uy + fold[1]);
            // Swell is relative, so it dents or bulges the hollow by -5% to +9% per bump.
            return base * (1f + bumps(swell, ux, uy, uz) + folds);
        }

        float outer(float ux, float uy, float uz) {
            float phi = (float) StrictMath.atan2(uz, ux);
            // Lumpy skin over the hollow, thicker toward the bottom.
            float skin = thick + bumps(lumps, ux, uy, uz)
                + 0.30f * (float) StrictMath.sin(6f * phi + 3f * uy + fold[2]) * (1f - uy * uy)
                + (uy < -0.55f ? (-0.55f - uy) * 2f : 0f);
            // The skin is in blocks. Lumps add 0.20 to 1.00 at their centre, and straight down the
            // last term adds (1 - 0.55) × 2 = 0.9.
            return inner(ux, uy, uz) + skin;
        }

        float ribOffset(float phi, float uy) {
            return wrap(phi - ribPhase - twist * uy);
        }

        float netOffset(float phi, float uy) {
            return wrap(phi - netPhase + twist * 1.15f * uy);
        }

        /**
         * Maps an angle to [-spacing/2, spacing/2] around the nearest rib. With 5 ribs the spacing
         * is 72°.
         */
        private float wrap(float rel) {
            float spacing = TAU / ribs;
            return rel - Math.round(rel / spacing) * spacing;
        }

        int gap(float phi, float uy) {
            float spacing = TAU / ribs;
            // Gap g lies between rib g and rib g+1 under the same twist, and is always in
            // 0..ribs-1, so it can index the window arrays.
            return Math.floorMod((int) Math.floor((phi - ribPhase - twist * uy) / spacing), ribs);
        }
    }

    private final Map<Long, Integer> plan = new HashMap<>();
    private final Set<Long> vesselWay = new HashSet<>();
    private final Set<Long> arteries = new HashSet<>();
    private float ex, ez;
    private boolean hasDoor;

    /** Skin radius at the floor row, per 5 degrees of bearing; built lazily. */
    private float[] skinRadius;

    // ---- the shell: pure math, every block of it -------------------------

    /** Cached shellFor results: the tissue ordinal, or -1 where the shell is absent. */
    private final Map<Long, Integer> shellKnown = new HashMap<>();

    private Tissue shellAt(int i, int j, int k) {
        long key = key(i, j, k);
        Integer known = shellKnown.get(key);
        if (known == null) {
            Tissue t = shellFor(i, j, k);
            shellKnown.put(key, t == null ? -1 : t.ordinal());
            return t;
        }
        return known < 0 ? null : Tissue.values()[known];
    }

    private Tissue shellFor(int i, int j, int k) {
        float d = (float) Math.sqrt(i * i + j * j + k * k);
        // The exact centre is inside the heart cube, which shell() and flush() skip anyway.
        if (d < 0.001f) return Tissue.AIR;
        float ux = i / d, uy = j / d, uz = k / d;
        float in = shape.inner(ux, uy, uz), out = shape.outer(ux, uy, uz);
        if (d >= out) return null;
        // Above the floor row the hollow is air.
        if (j > FLOOR && d < in) return Tissue.AIR;
        // Hollow cells below the floor row also reach here and become solid tissue, filling the
        // bottom of the hollow.
        float fromSkin = out - d;
        float phi = (float) StrictMath.atan2(uz, ux);
        // flat is the distance from the vertical axis. An angular offset times flat gives a width
        // in blocks.
        float flat = d * (float) Math.sqrt(Math.max(0f, 1f - uy * uy));

        // The floor row inside the hollow.
        if (j == FLOOR && d < in) return floorTissue(i, k, in - d);

        float off = Math.abs(shape.ribOffset(phi, uy));
        // Membrane windows between the ribs in the upper half.
        if (j >= 1) {
            int g = shape.gap(phi, uy);
            if (shape.window[g]) {
                float halfGap = PI / shape.ribs;
                // margin is the angle that spans 1.25 blocks at this height. pu is 0 at the gap
                // centre and 1 at margin from a rib, so ribs keep a band of at least 1.25 blocks.
                // Windows are tested before the ribs and net, so the net never crosses a window.
                float margin = 1.25f / Math.max(1f, flat);
                float pu = (halfGap - off) / Math.max(0.001f, halfGap - margin);
                float pv = (uy - (shape.windowLow[g] + shape.windowHigh[g]) * 0.5f)
                    / ((shape.windowHigh[g] - shape.windowLow[g]) * 0.5f);
                if (pu < 1f && pu * pu + pv * pv < 1f) return Tissue.MEMBRANE;
            }
        }
        // Ribs and a counter-wound net near the skin.
        if (fromSkin < 1.5f && uy > -0.72f
            && (off * flat < 0.7f || Math.abs(shape.netOffset(phi, uy)) * flat < 0.55f))
            return Tissue.SINEW;
        // A sinew cap at the top.
        if (uy > 0.955f && fromSkin < 1.7f) return Tissue.SINEW;
        // Fat patches in the lower skin.
        if (fromSkin < 1.3f && uy < 0.35f
            && StrictMath.sin(3 * phi + 2 * uy + shape.fold[2])
            * StrictMath.sin(5 * uy - 2 * phi + shape.fold[3]) > 0.62f) return Tissue.FAT;
        return Tissue.FLESH;
    }

    /** Floor tissue: heart patches along the wall, gum patches and flesh elsewhere. */
    private Tissue floorTissue(int i, int k, float fromWall) {
        float n = (float) (StrictMath.sin(i * 0.7f + shape.fold[0]) * StrictMath.sin(k * 0.6f - shape.fold[1])
            + StrictMath.sin((i - k) * 0.35f + shape.fold[3]));
        if (fromWall < 1.2f && StrictMath.sin(StrictMath.atan2(k, i) * 5 + shape.fold[2]) > 0.2f)
            return Tissue.HEART;
        return n > 0.85f ? Tissue.GUM : Tissue.FLESH;
    }

    private boolean ours(int i, int j, int k) {
        Tissue t = shellAt(i, j, k);
        return t != null && t != Tissue.AIR;
    }

    private static boolean heartPart(int i, int j, int k) {
        return Math.abs(i) <= 1 && Math.abs(j) <= 1 && Math.abs(k) <= 1;
    }

    private void shell() {
        for (int i = -BOX; i <= BOX; i++)
            for (int k = -BOX; k <= BOX; k++)
                for (int j = -BOX_DOWN; j <= BOX_UP; j++) {
                    // The heart cube is left unplanned, so the host's heart stays untouched.
                    if (heartPart(i, j, k)) continue;
                    Tissue t = shellAt(i, j, k);
                    if (t == null) continue;
                    if (t == Tissue.SINEW) put(i, j, k, t, sinewAxis(i, j, k));
                    else put(i, j, k, t, 0);
                }
    }

    /** Axis for a sinew block: vertical on the sides, horizontal near the poles. */
    private static int sinewAxis(int i, int j, int k) {
        float d = (float) Math.sqrt(i * i + j * j + k * k);
        float uy = j / d, flat = (float) Math.sqrt(Math.max(0f, 1f - uy * uy));
        // flat > 0.5 means |uy| < 0.866, that is, within 60° of the equator.
        if (flat > 0.5f) return 1;
        return Math.abs(i) > Math.abs(k) ? 0 : 2;
    }

    // ---- prospecting: find a landing outside the body --------------------

    /** Searches the columns around the cocoon for flat, standable ground
     *  outside the skin and returns the cheapest landing as
     *  {x, y, z, cost * 100}, or null. */
    private int[] findIsland(int search) {
        int stand0 = cy + FEET;            // the row the cocoon is stood on
        int n = search * 2 + 1;
        int[] top = new int[n * n];        // floor y per column; MIN_VALUE = no floor in reach
        Arrays.fill(top, Integer.MIN_VALUE);
        // Landings must lie beyond the skin.
        float reachMin = maxSkin() + 3f;

        for (int a = 0; a < n; a++) for (int b = 0; b < n; b++) {
            int i = a - search, k = b - search;
            float flat = (float) Math.sqrt(i * i + k * k);
            // The first pass also fills columns up to 2 blocks inside reachMin, so the 5×5
            // flatness test at reachMin has neighbours.
            if (flat < reachMin - 2f || flat > search) continue;
            int x = cx + i, z = cz + k;
            if (!world.canWrite(x, stand0, z) || !writableAround(x, z, 2)) continue;
            // Takes the highest solid block within 11 rows of the standing row that has three
            // standable blocks above it.
            for (int y = stand0 + 11; y >= stand0 - 11; y--) {
                if (world.kind(x, y, z) == World.SOLID
                    && free(x, y + 1, z) && free(x, y + 2, z) && free(x, y + 3, z)) {
                    top[a * n + b] = y;
                    break;
                }
            }
        }

        List<int[]> candidates = new ArrayList<>();
        // Starting 2 in keeps the 5×5 neighbourhood inside the grid.
        for (int a = 2; a < n - 2; a++) for (int b = 2; b < n - 2; b++) {
            int y = top[a * n + b];
            if (y == Integer.MIN_VALUE) continue;
            int i = a - search, k = b - search;
            float flat = (float) Math.sqrt(i * i + k * k);
            if (flat < reachMin) continue;          // too close to the body
            int broad = 0;
            for (int da = -2; da <= 2; da++) for (int db = -2; db <= 2; db++) {
                int o = top[(a + da) * n + (b + db)];
                if (o != Integer.MIN_VALUE && Math.abs(o - y) <= 1) broad++;
            }
            // At least 15 of the 25 columns in the patch must have ground within one row of this
            // one.
            if (broad < 15) continue;
            // flat ≥ reachMin > 0 here, so the division is defined.
            float run = flat - skinAt(i / flat, k / flat) - 0.5f;    // the walk from the wall
            int rise = (y + 1) - stand0;
            if (run < 2f || Math.abs(rise) > 0.8f * run) continue;   // too short or too steep
            // Stores the standing row y+1. Example: run 10 and rise 3 give (10 + 2.4) × 100 =
            // 1240, kept as an int for sorting.
            candidates.add(new int[]{cx + i, y + 1, cz + k, Math.round((run + 0.8f * Math.abs(rise)) * 100)});
        }
        if (candidates.isEmpty()) return null;
        // List.sort is stable, so equal costs keep grid scan order.
        candidates.sort((c1, c2) -> Integer.compare(c1[3], c2[3]));

        // Among the twelve cheapest, prefer less solid ground in the way.
        int[] best = null;
        float bestCost = Float.MAX_VALUE;
        for (int c = 0; c < Math.min(12, candidates.size()); c++) {
            int[] cand = candidates.get(c);
            // For example, two solid blocks in the corridor add 0.7 to the cost.
            float cost = cand[3] / 100f + 0.35f * blockedOnTheWay(cand);
            if (cost < bestCost) {
                bestCost = cost;
                best = cand;
            }
        }
        return best;
    }

    /** Whether a block can be stood in without digging: air or soft. */
    private boolean free(int x, int y, int z) {
        int kind = world.kind(x, y, z);
        return kind == World.AIR || kind == World.SOFT;
    }

    /** Whether the four corners of a footprint are writable. */
    private boolean writableAround(int x, int z, int margin) {
        return world.canWrite(x - margin, cy, z - margin) && world.canWrite(x + margin, cy, z + margin)
            && world.canWrite(x - margin, cy, z + margin) && world.canWrite(x + margin, cy, z - margin);
    }

    /** Counts solid blocks, three high, on the straight line from the skin
     *  to the target. */
    private int blockedOnTheWay(int[] target) {
        int blocked = 0;
        float dx = target[0] - cx, dz = target[2] - cz;
        float flat = (float) Math.sqrt(dx * dx + dz * dz), ux = dx / flat, uz = dz / flat;
        float start = skinAt(ux, uz);
        int stand0 = cy + FEET;
        // Steps one block at a time from the skin to one short of the landing, interpolating
        // height linearly from the standing row.
        for (float s = start; s < flat - 1f; s += 1f) {
            float f = (s - start) / Math.max(1f, flat - start);
            int y = Math.round(stand0 + (target[1] - stand0) * f);
            int x = (int) Math.floor(cx + 0.5f + ux * s), z = (int) Math.floor(cz + 0.5f + uz * s);
            for (int h = 0; h < 3; h++)
                if (world.kind(x, y + h, z) == World.SOLID) blocked++;
        }
        return blocked;
    }

    /** Radial distance from the centre to the skin in direction (ux,uz), at the floor row. */
    private float skinAt(float ux, float uz) {
        if (skinRadius == null) {
            // 72 bins, each 5° of bearing.
            skinRadius = new float[72];
            for (int a = 0; a < skinRadius.length; a++) {
                float angle = a * TAU / skinRadius.length;
                skinRadius[a] = skinAt(
                    (float) StrictMath.cos(angle), (float) StrictMath.sin(angle), FLOOR);
            }
        }
        float angle = (float) StrictMath.atan2(uz, ux);
        // Example: a bearing of 90° rounds to bin 18. Bearings of +π and -π both land in bin 36.
        return skinRadius[Math.floorMod(Math.round(angle / TAU * skinRadius.length), skinRadius.length)];
    }

    private float skinAt(float ux, float uz, int j) {
        float edge = 3f;
        // Keeps the farthest radius that still has shell, so the hollow in between does not count.
        // It returns 3 when nothing is found. It reads the shape, not the plan, so carving the
        // door does not change it.
        for (float r = 3f; r < BOX; r += 0.25f)
            if (shellAt(Math.round(ux * r), j, Math.round(uz * r)) != null) edge = r;
        return edge;
    }

    private float maxSkin() {
        // Called only to build the table.
        skinAt(1, 0);   // build the table
        float max = 0;
        for (float r : skinRadius) max = Math.max(max, r);
        return max;
    }

    // ---- the doorway: a gum arch on the landing's bearing ----------------

    /** Carves an oval door through the wall toward the target, rims it with
     * gum, and sets teeth under the lip. */
    private void doorway(int[] target) {
        float dx = target[0] - cx, dz = target[2] - cz, l = (float) Math.sqrt(dx * dx + dz * dz);
        ex = dx / l;
        ez = dz / l;
        hasDoor = true;
        float mouth = skinAt(ex, ez);
        for (int i = -BOX; i <= BOX; i++)
            for (int k = -BOX; k <= BOX; k++) {
                // along runs toward the landing and across runs sideways to it. along ≥ 2.5 keeps
                // the cut on the door side.
                float along = i * ex + k * ez, across = -i * ez + k * ex;
                if (along < 2.5f || along > 16f) continue;
                // On the floor row v² ≈ 1.19, so the floor is never carved. It turns to gum near
                // the mouth where u² < 0.71.
                for (int j = FLOOR; j <= 3; j++) {
                    // ours() reads the shape, so this also works in open(), where the shell isn't
                    // planned.
                    if (!ours(i, j, k)) continue;
                    float v = (j - DOOR_MIDDLE) / DOOR_HALF_HEIGHT, u = across / DOOR_HALF_WIDTH;
                    float oval = u * u + v * v;
                    // Inside the oval is air; a ring around it near the skin is gum.
                    if (j >= FEET && oval < 1f) put(i, j, k, Tissue.AIR, 0);
                    else if (oval < 1.9f && along > mouth - 3.2f) put(i, j, k, Tissue.GUM, 0);
                }
            }
        // Teeth hang from the gum at the lip, every other block.
        int j = 1;
        float lip = skinAt(ex, ez, j + 1);
        for (int i = -BOX; i <= BOX; i++)
            for (int k = -BOX; k <= BOX; k++) {
                float along = i * ex + k * ez, across = -i * ez + k * ex;
                if (along < lip - 1.6f || along > lip + 0.5f || Math.abs(across) > 1.5f) continue;
                // Row 1 is the top carved row, and row 2 is the gum just above it, so teeth line
                // the top of the arch. The (i + k) parity places them on every other block.
                if (get(i, j, k) == Tissue.AIR && get(i, j + 1, k) == Tissue.GUM && ((i + k) & 1) == 0)
                    put(i, j, k, Tissue.TOOTH, 0);
            }
    }

    // ---- aiming ----------------------------------------------------------

    /** Tries yaws in 28 degree steps either side of the wanted one and keeps
     *  the first one whose vessel runs miss the shell least often. */
    private float chooseYaw(float wanted) {
        float best = wanted;
        int bestMissed = Integer.MAX_VALUE;
        for (int attempt = 0; attempt < 13; attempt++) {
            // Tries run wanted, +28, -28, +56, -56 and so on, out to -168 at attempt 12. Only a
            // strict improvement replaces best, so ties keep the yaw closer to wanted.
            float yaw = wanted + (attempt == 0 ? 0 : (attempt + 1) / 2 * 28f * (attempt % 2 == 0 ? -1f : 1f));
            int missed = 0;
            for (float[] run : HeartVessels.RUNS) {
                HeartVessels.Hit hit = HeartVessels.trace(this::cell, cx, cy, cz, HeartVessels.toWorld(run, yaw));
                // A run that hits nothing, or hits something other than shell, counts as a miss.
                if (hit == null || !ours(hit.x() - cx, hit.y() - cy, hit.z() - cz)) missed++;
            }
            if (missed < bestMissed) {
                bestMissed = missed;
                best = yaw;
                if (missed == 0) return best;
            }
        }
        return best;
    }

    /** The cocoon world as the trace sees it: 0 passable, 1 the heart itself, 2 anything solid. */
    private int cell(int x, int y, int z) {
        int i = x - cx, j = y - cy, k = z - cz;
        if (heartPart(i, j, k)) return 1;
        Tissue t = get(i, j, k);
        // The plan overrides the world, so planned air such as the hollow or the door passes.
        if (t != null) return t == Tissue.AIR ? 0 : 2;
        int kind = world.kind(x, y, z);
        if (kind == World.AIR || kind == World.LIQUID) return 0;
        // A soft world block blocks a trace only where our shell lies.
        if (kind == World.SOFT) return ours(i, j, k) ? 2 : 0;
        return 2;
    }

    // ---- the sockets: vessels traced from the heart ----------------------

    private void sockets(float yaw) {
        for (float[] run : HeartVessels.RUNS) {
            float[] d = HeartVessels.toWorld(run, yaw);
            HeartVessels.Hit hit = HeartVessels.trace(this::cell, cx, cy, cz, d);
            if (hit == null || !ours(hit.x() - cx, hit.y() - cy, hit.z() - cz)) continue;
            // Axis along the run's dominant direction.
            int along = Math.abs(d[0]) > Math.abs(d[1]) ? (Math.abs(d[0]) > Math.abs(d[2]) ? 0 : 2)
                : (Math.abs(d[1]) > Math.abs(d[2]) ? 1 : 2);
            int[] last = new int[3];
            boolean[] through = new boolean[1];
            HeartVessels.walk(cx, cy, cz, d, 40f, (x, y, z, face, t) -> {
                int i = x - cx, j = y - cy, k = z - cz;
                // Blocks before the hit become path. The 1e-4 keeps the hit block itself out of
                // the path.
                if (t < hit.t() - 1e-4f) {
                    // Remember the path up to the hit, so teeth keep clear of it.
                    if (!heartPart(i, j, k)) vesselWay.add(key(i, j, k));
                    return true;
                }
                // The socket block takes the hit's axis. Blocks past it take the run's dominant
                // axis.
                boolean socket = x == hit.x() && y == hit.y() && z == hit.z();
                if (!socket) {
                    Tissue there = get(i, j, k);
                    // Stop at the hollow, at ground that isn't ours, or 9 blocks past the hit.
                    if (there == Tissue.AIR) return false;
                    if (there == null && !ours(i, j, k)) { through[0] = true; return false; }
                    if (t > hit.t() + 9f) return false;
                }
                put(i, j, k, Tissue.ARTERY, socket ? hit.axis() : along);
                // Recorded so that replaceable() keeps later details off the vessel.
                arteries.add(key(i, j, k));
                last[0] = i;
                last[1] = j;
                last[2] = k;
                return true;
            });
            // A vessel that came out through the underside hangs a few blocks further down.
            if (through[0] && d[1] < -0.55f) {
                int length = 2 + rng.nextInt(5);
                for (int h = 1; h <= length && get(last[0], last[1] - h, last[2]) == null
                    && free(cx + last[0], cy + last[1] - h, cz + last[2]); h++)
                    put(last[0], last[1] - h, last[2], Tissue.ARTERY, 1);
            }
        }
    }

    // ---- the lining: details on the inside -------------------------------

    private void lining() {
        // Heart patches on the inner wall.
        int knots = 7 + rng.nextInt(4);
        for (int n = 0; n < knots; n++) {
            int[] at = wallPoint(-0.30f, 0.90f, true);
            if (at == null) continue;
            int size = 3 + rng.nextInt(4);
            for (int m = 0; m < size; m++) {
                int i = at[0] + rng.nextInt(3) - 1, j = at[1] + rng.nextInt(3) - 1, k = at[2] + rng.nextInt(3) - 1;
                if (replaceable(i, j, k) && touchesHollow(i, j, k)) put(i, j, k, Tissue.HEART, 0);
            }
        }
        // Eyes on the inner wall.
        int eyes = 2 + rng.nextInt(3);
        for (int n = 0; n < eyes; n++) {
            int[] at = wallPoint(-0.25f, 0.55f, true);
            if (at != null && replaceable(at[0], at[1], at[2])) put(at[0], at[1], at[2], Tissue.EYES, 0);
        }
        // Vessel arcs on the inner wall.
        int veins = 3 + rng.nextInt(3);
        for (int n = 0; n < veins; n++) arc(true);
        // Teeth hanging from the ceiling, away from the middle and the vessel paths.
        int teeth = 5 + rng.nextInt(5);
        for (int n = 0; n < teeth; n++) {
            int i = rng.nextInt(11) - 5, k = rng.nextInt(11) - 5;
            // Skips offsets closer than about 2.2 blocks to the centre column.
            if (i * i + k * k < 5) continue;
            for (int j = 3; j < BOX_UP; j++) {
                Tissue t = get(i, j, k);
                if (t == null || t == Tissue.AIR) continue;
                if (replaceable(i, j, k) && get(i, j - 1, k) == Tissue.AIR && get(i, j - 2, k) == Tissue.AIR
                    && !nearVessel(i, j - 1, k)) {
                    put(i, j, k, Tissue.GUM, 0);
                    put(i, j - 1, k, Tissue.TOOTH, 0);
                }
                // Only the first solid block above row 3 is tried in each column.
                break;
            }
        }
    }

    /** A random exposed block on the inner wall (inside) or the outer skin,
     *  found by walking outward or inward from the surface. */
    private int[] wallPoint(float low, float high, boolean inside) {
        // Failed attempts still consume draws.
        for (int attempt = 0; attempt < 10; attempt++) {
            float uy = rng.range(low, high), phase = rng.nextFloat() * TAU, s = (float) Math.sqrt(1 - uy * uy);
            float ux = s * (float) StrictMath.cos(phase), uz = s * (float) StrictMath.sin(phase);
            // Starts half a block on the far side of the surface and steps 0.35 toward it, 16
            // steps in all, or 5.6 blocks.
            float from = inside ? shape.inner(ux, uy, uz) - 0.5f : shape.outer(ux, uy, uz) + 0.5f;
            float step = inside ? 0.35f : -0.35f;
            for (int n = 0; n < 16; n++) {
                float r = from + n * step;
                int i = Math.round(ux * r), j = Math.round(uy * r), k = Math.round(uz * r);
                Tissue t = get(i, j, k);
                if (t == null || t == Tissue.AIR) continue;
                if (inside ? touchesHollow(i, j, k) : touchesOutside(i, j, k)) return new int[]{i, j, k};
                break;   // this surface block is not exposed; try another direction
            }
        }
        return null;
    }

    /** The first planned block walking inward from outside the skin, if it is exposed tissue. */
    private int[] skinPoint(float ux, float uy, float uz) {
        for (float r = shape.outer(ux, uy, uz) + 0.6f; r > 2f; r -= 0.3f) {
            int i = Math.round(ux * r), j = Math.round(uy * r), k = Math.round(uz * r);
            Tissue t = get(i, j, k);
            // Unplanned blocks lie outside, so the walk goes on. The first planned block decides
            // the result.
            if (t == null) continue;
            return t != Tissue.AIR && touchesOutside(i, j, k) ? new int[]{i, j, k} : null;
        }
        return null;
    }

    /** Lays an artery along part of a random great circle, just inside the
     *  inner wall or the outer skin. */
    private void arc(boolean inside) {
        // A random great circle: two orthonormal directions spanning it.
        float ax = rng.range(-1f, 1f), ay = rng.range(-0.4f, 0.4f), az = rng.range(-1f, 1f), al = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // Rejects near-zero vectors before normalising.
        if (al < 0.2f) return;
        ax /= al;
        ay /= al;
        az /= al;
        float ux, uy, uz;
        // (az, 0, -ax) is perpendicular to the axis. The second choice covers an axis near
        // vertical.
        if (Math.abs(ay) < 0.9f) { ux = az; uy = 0; uz = -ax; } else { ux = 0; uy = -az; uz = ay; }
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul;
        uy /= ul;
        uz /= ul;
        // v = a × u completes the basis of the circle's plane.
        float vx = ay * uz - az * uy, vy = az * ux - ax * uz, vz = ax * uy - ay * ux;
        // The span is 1.2 to 2.6 radians, sampled every 0.05, so about 24 to 52 samples.
        float start = rng.nextFloat() * TAU, span = rng.range(1.2f, 2.6f);
        for (float t = 0f; t < span; t += 0.05f) {
            float c = (float) StrictMath.cos(start + t), s = (float) StrictMath.sin(start + t);
            float dx = ux * c + vx * s, dy = uy * c + vy * s, dz = uz * c + vz * s;
            if (dy < -0.45f) continue;      // skip the underside
            // Half a block into the wall.
            float r = inside ? shape.inner(dx, dy, dz) + 0.5f : shape.outer(dx, dy, dz) - 0.5f;
            int i = Math.round(dx * r), j = Math.round(dy * r), k = Math.round(dz * r);
            if (replaceable(i, j, k) && (inside ? touchesHollow(i, j, k) : touchesOutside(i, j, k))) {
                // Axis from the local tangent.
                float tx = -ux * s + vx * c, ty = -uy * s + vy * c, tz = -uz * s + vz * c;
                int axis = Math.abs(tx) > Math.abs(ty) ? (Math.abs(tx) > Math.abs(tz) ? 0 : 2)
                    : (Math.abs(ty) > Math.abs(tz) ? 1 : 2);
                put(i, j, k, Tissue.ARTERY, axis);
            }
        }
    }

    // ---- the skin: details on the outside --------------------------------

    private void skin() {
        int veins = 2 + rng.nextInt(3);
        for (int n = 0; n < veins; n++) arc(false);
        // Heart patches on the skin.
        int knots = 3 + rng.nextInt(3);
        for (int n = 0; n < knots; n++) {
            int[] at = wallPoint(-0.50f, 0.70f, false);
            if (at == null) continue;
            for (int m = 0; m < 4; m++) {
                int i = at[0] + rng.nextInt(3) - 1, j = at[1] + rng.nextInt(3) - 1, k = at[2] + rng.nextInt(3) - 1;
                if (replaceable(i, j, k) && touchesOutside(i, j, k)) put(i, j, k, Tissue.HEART, 0);
            }
        }
        // Three eyes on the skin, either side of the door direction.
        if (hasDoor) {
            for (int n = 0; n < 3; n++) {
                // Turns of 0.45 to 0.75 radians (about 26° to 43°). The first and third eyes go to
                // one side, the second to the other.
                float turn = rng.range(0.45f, 0.75f) * (n % 2 == 0 ? 1f : -1f);
                float uy = rng.range(-0.30f, 0.25f);
                float c = (float) StrictMath.cos(turn), s = (float) StrictMath.sin(turn), flat = (float) Math.sqrt(1 - uy * uy);
                int[] at = skinPoint((ex * c - ez * s) * flat, uy, (ex * s + ez * c) * flat);
                if (at != null && replaceable(at[0], at[1], at[2])) put(at[0], at[1], at[2], Tissue.EYES, 0);
            }
        }
        // The trailing guts: sinew or artery strands hanging from the
        // underside into free space, some ending in a heart block.
        int strands = 5 + rng.nextInt(4);
        for (int n = 0; n < strands; n++) {
            int i = rng.nextInt(13) - 6, k = rng.nextInt(13) - 6;
            int bottom = Integer.MIN_VALUE;
            // Finds the lowest planned tissue in the column, up to row 0.
            for (int j = -BOX_DOWN; j <= 0; j++) {
                Tissue t = get(i, j, k);
                if (t == null || t == Tissue.AIR) continue;
                bottom = j;
                break;
            }
            if (bottom == Integer.MIN_VALUE) continue;
            Tissue strand = rng.nextFloat() < 0.35f ? Tissue.ARTERY : Tissue.SINEW;
            int length = 3 + rng.nextInt(7);
            // A strand stops at a planned block or at a world block that isn't air or soft. The
            // heart tip appears only when the full length was laid.
            for (int h = 1; h <= length && get(i, bottom - h, k) == null
                && free(cx + i, cy + bottom - h, cz + k); h++)
                put(i, bottom - h, k, h == length && rng.nextFloat() < 0.4f ? Tissue.HEART : strand, 1);
        }
    }

    // ---- the conveyor: the gut that leads to the landing -----------------

    /** Lays an intestine walkway from the door to the landing and clears
     *  headroom above it. */
    private void gut(int[] target) {
        int stand0 = cy + FEET;
        float mouth = skinAt(ex, ez);
        // The walkway starts 0.6 inside the skin radius. The +0.5 measures from block centres.
        float sx = cx + 0.5f + ex * (mouth - 0.6f), sz = cz + 0.5f + ez * (mouth - 0.6f);
        float tx = target[0] + 0.5f, tz = target[2] + 0.5f;
        float dx = tx - sx, dz = tz - sz, length = (float) Math.sqrt(dx * dx + dz * dz);
        float ux = dx / length, uz = dz / length;
        int axis = Math.abs(ux) > Math.abs(uz) ? 0 : 2;
        // The walkway sags in the middle, more for longer guts.
        float sag = Math.max(0f, Math.min(1.3f, (length - 8f) * 0.08f));
        // Each column keeps the sample closest to the centre line.
        Map<Long, float[]> columns = new HashMap<>();   // {off, h, s, x, z}
        // The walk overshoots both ends. f is clamped, so height stays level past them.
        for (float s = -0.4f; s <= length + 1.6f; s += 0.2f) {
            float f = Math.max(0f, Math.min(1f, s / length));
            float h = stand0 + (target[1] - stand0) * f - sag * (float) StrictMath.sin(PI * f);
            float px = sx + ux * s, pz = sz + uz * s;
            // The 1.61 bound lets float accumulation still reach 1.6.
            for (float across = -1.6f; across <= 1.61f; across += 0.2f) {
                int x = (int) Math.floor(px - uz * across), z = (int) Math.floor(pz + ux * across);
                long col = key(x - cx, 0, z - cz);
                float[] c = columns.get(col);
                // Ties keep the first sample.
                if (c == null || Math.abs(across) < c[0])
                    columns.put(col, new float[]{Math.abs(across), Math.round(h), s, x, z});
            }
        }
        for (float[] c : columns.values()) {
            int x = (int) c[3], z = (int) c[4], stand = (int) c[1];
            int i = x - cx, k = z - cz; float across = c[0], s = c[2];
            // The walkway bulges out at intervals along its length.
            boolean bulge = s % 5f < 1.6f && s > 1f && s < length - 1f;
            // Three courses under the walkway, narrowing downward.
            layGut(i, stand - 1 - cy, k, axis, across <= 1.52f);
            layGut(i, stand - 2 - cy, k, axis, across <= (bulge ? 1.7f : 1.45f));
            layGut(i, stand - 3 - cy, k, axis, across <= (bulge ? 1.3f : 0.85f));
            // A fourth course under the bulges.
            if (bulge) layGut(i, stand - 4 - cy, k, axis, across <= 0.6f);
            // An artery under the centre line.
            if (across <= 0.25f && s > 0.6f && s < length - 0.8f) {
                int belly = stand - (bulge ? 5 : 4) - cy;
                // The artery lies below the lowest course, and only outside our shell.
                if (get(i, belly, k) == null && !ours(i, belly, k)) put(i, belly, k, Tissue.ARTERY, axis);
            }
            // Clear four blocks of headroom over the walkway, leaving our own shell alone.
            if (across <= 1.52f) for (int h = 0; h < 4; h++) {
                int j = stand + h - cy;
                if (get(i, j, k) != null || ours(i, j, k)) continue;
                int kind = world.kind(x, stand + h, z);
                // Air and liquid are left alone.
                if (kind == World.SOLID || kind == World.SOFT || kind == World.GUT) put(i, j, k, Tissue.AIR, 0);
            }
        }
    }

    /** Lays intestine into planned air or into a slot outside our shell.
     *  @param inside whether the slot lies within the course's width */
    private void layGut(int i, int j, int k, int axis, boolean inside) {
        if (!inside) return;
        Tissue t = get(i, j, k);
        // Planned tissue other than air wins. An unplanned slot is filled only outside our shell.
        if (t != null ? (t != Tissue.AIR) : ours(i, j, k)) return;
        put(i, j, k, Tissue.INTESTINE, axis);
    }

    // ---- the writer ---------------------------------------------------------

    private boolean nearVessel(int i, int j, int k) {
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) for (int c = -1; c <= 1; c++)
            if (vesselWay.contains(key(i + a, j + b, k + c))) return true;
        return false;
    }

    /** Only flesh, fat and sinew that is not a vessel socket may be replaced. */
    private boolean replaceable(int i, int j, int k) {
        Tissue t = get(i, j, k);
        return (t == Tissue.FLESH || t == Tissue.FAT || t == Tissue.SINEW) && !arteries.contains(key(i, j, k));
    }

    private boolean touchesHollow(int i, int j, int k) {
        return get(i + 1, j, k) == Tissue.AIR || get(i - 1, j, k) == Tissue.AIR
            || get(i, j + 1, k) == Tissue.AIR || get(i, j - 1, k) == Tissue.AIR
            || get(i, j, k + 1) == Tissue.AIR || get(i, j, k - 1) == Tissue.AIR;
    }

    private boolean touchesOutside(int i, int j, int k) {
        // An unplanned neighbour counts as outside. In grow the hollow is planned air, so
        // unplanned means beyond the skin.
        return get(i + 1, j, k) == null || get(i - 1, j, k) == null || get(i, j + 1, k) == null
            || get(i, j - 1, k) == null || get(i, j, k + 1) == null || get(i, j, k - 1) == null;
    }

    private Tissue get(int i, int j, int k) {
        Integer v = plan.get(key(i, j, k));
        return v == null ? null : Tissue.values()[v >> 3];
    }

    private void put(int i, int j, int k, Tissue tissue, int dir) {
        // dir must stay in 0..7, or it spills into the tissue ordinal held in bits 3 and up.
        plan.put(key(i, j, k), (tissue.ordinal() << 3) | dir);
    }

    /** Writes the plan into the world, skipping the heart, rows outside
     * 1..190, unwritable blocks, and air planned over air. */
    private void flush() {
        for (Map.Entry<Long, Integer> e : plan.entrySet()) {
            long key = e.getKey();
            // This undoes key(). The shifts sign-extend each field, so key(-1, 2, -3) decodes back
            // to -1, 2, -3. j and k must lie in -2^20..2^20-1.
            int i = (int) (key >> 42), j = (int) ((key << 22) >> 43), k = (int) ((key << 43) >> 43);
            if (heartPart(i, j, k)) continue;
            int x = cx + i, y = cy + j, z = cz + k;
            // Writes only rows 1 to 190.
            if (y <= 0 || y >= 191 || !world.canWrite(x, y, z)) continue;
            Tissue t = Tissue.values()[e.getValue() >> 3];
            if (t == Tissue.AIR && world.kind(x, y, z) == World.AIR) continue;
            world.set(x, y, z, t, e.getValue() & 7);
        }
    }

    private static long key(int i, int j, int k) {
        // Layout: i fills bits 42 and up, j bits 21..41, and k bits 0..20.
        return ((long) i << 42) | (((long) j & 0x1F_FFFFL) << 21) | ((long) k & 0x1F_FFFFL);
    }

    private static long mix(long z) {
        // This is the SplitMix64 finaliser.
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static final class Rng {
        private long state;

        Rng(long seed) { state = seed; }

        /**
         * This is the SplitMix64 step.
         */
        long next() { return mix(state += 0x9E3779B97F4A7C15L); }

        /**
         * The top 24 bits give an exact float in [0, 1).
         */
        float nextFloat() { return (next() >>> 40) / (float) (1 << 24); }

        /**
         * floorMod maps the signed value into 0..bound-1. bound must be positive.
         */
        int nextInt(int bound) { return (int) Math.floorMod(next(), (long) bound); }

        float range(float min, float max) { return min + (max - min) * nextFloat(); }
    }

    private HeartCocoon(World world, long seed, int cx, int cy, int cz) {
        this.world = world;
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        // The seed is mixed with the centre, so each heart position gets its own shape. The int
        // coordinates are widened to long before they are multiplied.
        long h = mix(seed ^ 0x5EEDC0C0L ^ cx * 0x9E3779B97F4A7C15L
            ^ cy * 7146057691288625177L ^ cz * 0xC2B2AE3D27D4EB4FL);
        this.shape = new Shape(new Rng(h));
        // Details use a separate stream from the shape. However many detail draws happen, the same
        // seed and centre always give the same shell.
        this.rng = new Rng(h ^ 0xD1B54A32D192ED03L);
    }
}
