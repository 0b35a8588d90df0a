package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;
import com.pelnovex.binding.viscera.flesh.VisceraFluids;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Womb's chambers as a fixed list of offsets and block states, worked out
 * once in the background and shared after that.
 */
public final class WombTemplate {

    /**
     * Parallel to states: entry i is the packed offset of cell i. After sorting, every non-bile
     * cell comes before every bile cell.
     */
    private final int[] offsets;
    private final BlockState[] states;
    /**
     * Count of non-bile cells. Because bile sorts last, these are exactly indices 0 to solids - 1.
     */
    private final int solids;
    /**
     * Each entry is a reach-grid cell index times 8 plus a way. A way must lie in 0 to 7 so that
     * >> 3 gives back the index.
     */
    private final Set<Integer> sacs;
    // Cells that are both reached and can be stood on.
    private final BitSet stands;

    /**
     * Set once under the class lock and never cleared. A working that fails is not started again,
     * and ready() then returns null from then on.
     */
    private @Nullable static CompletableFuture<WombTemplate> worked;

    private WombTemplate(final int[] offsets, final BlockState[] states,
            final int solids, final Set<Integer> sacs, final BitSet stands) {
        this.offsets = offsets;
        this.states = states;
        this.solids = solids;
        this.sacs = sacs;
        this.stands = stands;
    }

    /** Begins the working, the first time it is wanted.  Safe on any thread. */
    public static synchronized void prepare() {
        if (worked == null) {
            worked = CompletableFuture.supplyAsync(WombTemplate::compute, Util.backgroundExecutor());
        }
    }

    /**
     * The finished womb, or nothing while it is still being worked out.
     * Never waits.
     */
    public static @Nullable WombTemplate ready() {
        prepare();
        // join() is only reached once the future is done, so it never blocks. A failed working
        // reads the same as one not yet ready.
        return worked.isDone() && !worked.isCompletedExceptionally() ? worked.join() : null;
    }

    public int size() {
        return offsets.length;
    }

    public int solids() {
        return solids;
    }

    public int dx(final int i) {
        return dxOf(offsets[i]);
    }

    public int dy(final int i) {
        return dyOf(offsets[i]);
    }

    public int dz(final int i) {
        return dzOf(offsets[i]);
    }

    public BlockState state(final int i) {
        return states[i];
    }

    /** Whether this cell and {@code way} are among the kept sac spots. */
    public boolean sacSpot(final int dx, final int dy, final int dz, final int way) {
        // The grid check comes first because the index only means something for cells inside the
        // reach grid.
        return WombReach.inGrid(dx, dy, dz) && sacs.contains(WombReach.index(dx, dy, dz) * 8 + way);
    }

    /** Whether this cell is both reached and can be stood on. */
    public boolean standing(final int dx, final int dy, final int dz) {
        return WombReach.inGrid(dx, dy, dz) && stands.get(WombReach.index(dx, dy, dz));
    }

    public int sacSpots() {
        return sacs.size();
    }

    // --- Offsets, packed three bytes each and nudged into positives ----------

    static int dxOf(final int packed) {
        // Each axis is stored as value + 128 in one byte, so offsets must lie in -128 to 127.
        // Anything outside bleeds into the neighbouring byte.
        return ((packed >> 16) & 0xFF) - 128;
    }

    static int dyOf(final int packed) {
        return ((packed >> 8) & 0xFF) - 128;
    }

    static int dzOf(final int packed) {
        return (packed & 0xFF) - 128;
    }

    static int pack(final int dx, final int dy, final int dz) {
        // Example: pack(-1, 0, 2) = (127 << 16) | (128 << 8) | 130. With x in the highest byte,
        // sorting packed keys orders cells by x, then y, then z.
        return ((dx + 128) << 16) | ((dy + 128) << 8) | (dz + 128);
    }

    // --- The whole thing, as data ---------------------------------------------

    /** What each cell holds. */
    enum Kind {
        FLESH, FAT, GUM, MEMBRANE, ARTERY_X, ARTERY_Y, ARTERY_Z, EYES, HEART, INTESTINE,
        BONE_Y, BONE_Z, MARROW, SINEW, STAIR_E, STAIR_W, BILE
    }

    // Half-extents of the box, and its top.
    private static final int RX = 38;
    private static final int RZ = 29;
    private static final int YTOP = 27;

    /** Everything there is to be, before any of it is placed. */
    static Map<Integer, Kind> layout() {
        final Map<Integer, Kind> out = new HashMap<>(80_000);
        for (int dx = -RX; dx <= RX; dx++) {
            for (int dz = -RZ; dz <= RZ; dz++) {
                for (int dy = -23; dy <= YTOP; dy++) {
                    // Below -20 every cell stays flesh, whatever the wall depth, which makes the
                    // floor. Deep cells are only dropped from -22 up, so the row at -23 is always
                    // whole.
                    final double d = WombShape.wallDepth(dx + 0.5D, dy + 0.5D, dz + 0.5D);
                    final double top = WombShape.depth(dx + 0.5D, dy + 0.5D, dz + 0.5D);
                    // Open inside the wall above the bottom, and left out where it
                    // lies deep behind both the wall and the chambers.
                    if (dy >= -20 && d < 0.0D) {
                        continue;
                    }
                    if (d > 2.6D && top > 2.5D && dy >= -22) {
                        continue;
                    }
                    out.put(pack(dx, dy, dz), Kind.FLESH);
                }
            }
        }

        // Order matters here. Arteries only follow the soft skin laid by skin(). Rings and bridges
        // test for the bone that ribs() placed, and stairs find their crest from it. Knots cut
        // through all of these. Bile runs last and fills only cavity cells still empty.
        skin(out);
        arteries(out);
        ribs(out);
        rings(out);
        stairs(out);
        bridges(out);
        knots(out);
        bile(out);
        return out;
    }

    /**
     * The worked-out layout: the cells, where the light falls, the walk, and
     * the sac spots.
     */
    record Plan(Map<Integer, Kind> kinds, Map<Integer, Integer> light, WombReach.Walk walk,
            Set<Integer> sacs) {}

    /**
     * Lays out the chambers, then fills in places that can be stood on but
     * not left for home, for up to three rounds.
     */
    static Plan plan() {
        final Map<Integer, Kind> kinds = layout();
        WombReach.Grid grid = new WombReach.Grid(cells(kinds));
        WombReach.Walk walk = WombReach.walk(grid, -18);

        // Reached, standable cells that are not home are filled with flesh,
        // and the walk is worked again from the new walls.
        for (int round = 0; round < 3; round++) {
            // A trap is a cell that is reached and standable but not home. Filling it with flesh
            // turns it into wall, so the next walk sees new floors. Traps still left after the
            // third round stay as they are.
            final BitSet traps = (BitSet) walk.reached.clone();
            traps.and(walk.stand);
            traps.andNot(walk.home);
            if (traps.isEmpty()) {
                break;
            }
            for (int p = traps.nextSetBit(0); p >= 0; p = traps.nextSetBit(p + 1)) {
                kinds.put(pack(WombReach.dxOf(p), WombReach.dyOf(p), WombReach.dzOf(p)), Kind.FLESH);
            }
            grid = new WombReach.Grid(cells(kinds));
            walk = WombReach.walk(grid, -18);
        }

        // Light is worked over the union of walks at every bile level, not just the walk from -18.
        final Map<Integer, Integer> light = WombLight.levels(kinds, everywhere(grid, walk));
        final WombLight.Field field = new WombLight.Field(kinds, light);
        // Only sac spots with a light level of at least 10 are kept.
        final Set<Integer> sacs = new HashSet<>();
        for (final int s : WombReach.sacSpots(grid, walk)) {
            // The low three bits are the way; the rest is the reach-grid cell index.
            final int n = s >> 3;
            if (field.at(WombReach.dxOf(n), WombReach.dyOf(n), WombReach.dzOf(n)) >= 10) {
                sacs.add(s);
            }
        }
        return new Plan(kinds, light, walk, sacs);
    }

    /**
     * The given walk, joined with the standable cells reached while the bile
     * stands at each level from -17 to -6.
     */
    static WombReach.Walk everywhere(final WombReach.Grid grid, final WombReach.Walk walk) {
        WombReach.Walk all = new WombReach.Walk(walk.bileTop, walk.start);
        all.reached.or(walk.reached);
        all.stand.or(walk.stand);
        // Twelve extra walks, one per level from -17 to -6. Each adds only the cells that are both
        // reached and standable in that walk.
        for (int top = -17; top <= -6; top++) {
            final int at = top;
            final WombReach.Grid risen = new WombReach.Grid(new WombReach.Cells() {
                @Override
                public byte at(final int dx, final int dy, final int dz) {
                    // Real bile fills -20 to -18, so only cells above -18 are raised into it.
                    final byte k = grid.at(dx, dy, dz);
                    // Open chamber cells up to the level count as bile.
                    return k == 0 && dy > -18 && dy <= at
                            && WombShape.inChamber(dx, dy, dz) ? (byte) 1 : k;
                }

                @Override
                public boolean hers(final int dx, final int dy, final int dz) {
                    return grid.hers(dx, dy, dz);
                }
            });
            final WombReach.Walk w = WombReach.walk(risen, top);
            final BitSet got = (BitSet) w.reached.clone();
            got.and(w.stand);
            all.reached.or(got);
            all.stand.or(got);
        }
        return all;
    }

    // Cell codes: 0 air, 1 bile, 2 membrane, 3 stair, 4 anything else.
    static WombReach.Cells cells(final Map<Integer, Kind> kinds) {
        return new WombReach.Cells() {
            @Override
            public byte at(final int dx, final int dy, final int dz) {
                // The range test comes first because pack() would alias coordinates outside -128
                // to 127 onto other cells.
                if (dx < -128 || dx > 127 || dy < -128 || dy > 127 || dz < -128 || dz > 127) {
                    return 0;
                }
                final Kind k = kinds.get(pack(dx, dy, dz));
                return k == null ? (byte) 0
                        : k == Kind.MEMBRANE ? (byte) 2
                        : k == Kind.STAIR_E || k == Kind.STAIR_W ? (byte) 3
                        : k == Kind.BILE ? (byte) 1 : (byte) 4;
            }

            @Override
            public boolean hers(final int dx, final int dy, final int dz) {
                final Kind k = kinds.get(pack(dx, dy, dz));
                return k != null && soft(k);
            }
        };
    }

    private static WombTemplate compute() {
        final long began = System.nanoTime();
        final Plan plan = plan();
        final Map<Integer, Kind> out = plan.kinds();

        // Sort keys: bile after everything else, then the y byte so lower cells come first, then
        // the packed key so the order is fixed between runs.
        final List<Map.Entry<Integer, Kind>> all = new ArrayList<>(out.entrySet());
        // Bile last.
        all.sort(Comparator.comparingInt((final Map.Entry<Integer, Kind> e) -> e.getValue() == Kind.BILE ? 1 : 0)
                .thenComparingInt(e -> (e.getKey() >> 8) & 0xFF) // bottom first
                .thenComparingInt(Map.Entry::getKey));

        final int[] offsets = new int[all.size()];
        final BlockState[] states = new BlockState[all.size()];
        int solids = 0;
        for (int i = 0; i < all.size(); i++) {
            offsets[i] = all.get(i).getKey();
            states[i] = state(all.get(i).getValue(), plan.light().getOrDefault(offsets[i], 0));
            if (all.get(i).getValue() != Kind.BILE) {
                solids++;
            }
        }

        // Only cells that are both standable and reached.
        final BitSet stands = (BitSet) plan.walk().stand.clone();
        // Taken from the walk with bile at -18 only, not from the union built in everywhere().
        stands.and(plan.walk().reached);

        BindingMod.LOGGER.info(
                "Worked out the Womb's chambers: {} blocks ({} lit), {} places to stand, "
                        + "{} for sacs, in {} ms", offsets.length, plan.light().size(),
                stands.cardinality(), plan.sacs().size(), (System.nanoTime() - began) / 1_000_000L);
        return new WombTemplate(offsets, states, solids, plan.sacs(), stands);
    }

    /** Lit cells get their glow, capped at 15, where the block has one. */
    private static BlockState state(final Kind kind, final int glow) {
        final BlockState state = state(kind);
        // A glow of 0 leaves the default state untouched.
        return glow > 0 && state.hasProperty(VisceraBlocks.GLOW)
                ? state.setValue(VisceraBlocks.GLOW, Math.min(15, glow)) : state;
    }

    private static BlockState state(final Kind kind) {
        return switch (kind) {
            case FLESH -> VisceraBlocks.FLESH.get().defaultBlockState();
            case FAT -> VisceraBlocks.FATTY_TISSUE.get().defaultBlockState();
            case GUM -> VisceraBlocks.GUM.get().defaultBlockState();
            case MEMBRANE -> VisceraBlocks.FLESH_MEMBRANE.get().defaultBlockState();
            case ARTERY_X -> axis(VisceraBlocks.ARTERY.get(), Direction.Axis.X);
            case ARTERY_Y -> axis(VisceraBlocks.ARTERY.get(), Direction.Axis.Y);
            case ARTERY_Z -> axis(VisceraBlocks.ARTERY.get(), Direction.Axis.Z);
            case EYES -> VisceraBlocks.EYE_CLUSTER.get().defaultBlockState();
            case HEART -> VisceraBlocks.HEART_BLOCK.get().defaultBlockState();
            case INTESTINE -> axis(VisceraBlocks.INTESTINE_BLOCK.get(), Direction.Axis.X);
            case BONE_Y -> axis(VisceraBlocks.BONE_MASS.get(), Direction.Axis.Y);
            case BONE_Z -> axis(VisceraBlocks.BONE_MASS.get(), Direction.Axis.Z);
            case MARROW -> VisceraBlocks.MARROWBONE_BLOCK.get().defaultBlockState();
            case SINEW -> axis(VisceraBlocks.SINEW_BLOCK.get(), Direction.Axis.Z);
            case STAIR_E -> VisceraBlocks.BONE_MASS_BRICK_STAIRS.get().defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.EAST);
            case STAIR_W -> VisceraBlocks.BONE_MASS_BRICK_STAIRS.get().defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.WEST);
            case BILE -> VisceraFluids.BILE_BLOCK.get().defaultBlockState();
        };
    }

    private static BlockState axis(final Block block, final Direction.Axis axis) {
        return block.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis);
    }

    /** Body tissue, as opposed to bone, sinew, stairs and bile. */
    static boolean soft(final Kind kind) {
        return switch (kind) {
            case FLESH, FAT, GUM, MEMBRANE, ARTERY_X, ARTERY_Y, ARTERY_Z, EYES, HEART, INTESTINE -> true;
            default -> false;
        };
    }

    // ------------------------------------------------------------------------
    // The skin: cells facing the cavity, dressed with other tissues.
    // ------------------------------------------------------------------------

    private static final int[][] SIX = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private static final int STEP_ROOM = 3; // tread width of the flights
    private static final int LEDGE_ROOM = 3;

    private static final double ROPE_CLEAR = 8.0D; // how far along a rope tissue is cut
    private static final double ROPE_ROOM = 0.75D; // radius of the cut round a rope
    private static final double PAD = 1.6D; // reach of the bone pad under a mount anchor

    // Size of the hollow cut round each anchor.
    static final double KNOT_W = 1.5D;
    static final double KNOT_H = 1.3D;

    private static boolean exposed(final int dx, final int dy, final int dz) {
        for (final int[] n : SIX) {
            if (WombShape.inCavity(dx + n[0], dy + n[1], dz + n[2])) {
                return true;
            }
        }
        return false;
    }

    private static void skin(final Map<Integer, Kind> out) {
        for (final Integer key : new ArrayList<>(out.keySet())) {
            final int dx = ((key >> 16) & 0xFF) - 128;
            final int dy = ((key >> 8) & 0xFF) - 128;
            final int dz = (key & 0xFF) - 128;
            if (!exposed(dx, dy, dz)) {
                continue;
            }
            final double px = dx + 0.5D;
            final double py = dy + 0.5D;
            final double pz = dz + 0.5D;
            // Slow noise across a few scales.
            final double n1 = Math.sin(0.31D * px + 0.7D * Math.sin(0.2D * pz)) * Math.sin(0.27D * pz + 0.23D * py + 1.3D);
            final double n2 = Math.sin(0.41D * py + 0.3D * px) * Math.sin(0.33D * pz - 0.5D);
            final double n3 = Math.sin(0.17D * px + 0.9D) * Math.sin(0.23D * py + 0.4D * Math.sin(0.3D * pz)) * Math.sin(0.19D * pz + 2.0D);
            final double r = WombShape.hash(dx, dy, dz);
            final boolean upOpen = WombShape.inCavity(dx, dy + 1, dz);

            // The first match wins. Fat comes first, then membrane (only with no cavity directly
            // above and above y -5), then eyes where the hash is under 0.01, then heart, intestine
            // below y -6, and gum.
            if (n1 > 0.62D) {
                out.put(key, Kind.FAT);
            } else if (n2 > 0.7D && !upOpen && dy > -5) {
                out.put(key, Kind.MEMBRANE);
            } else if (r < 0.01D) {
                out.put(key, Kind.EYES);
            } else if (n3 > 0.55D) {
                out.put(key, Kind.HEART);
            } else if (n1 < -0.7D && dy < -6) {
                out.put(key, Kind.INTESTINE);
            } else if (n2 < -0.76D) {
                out.put(key, Kind.GUM);
            }
        }
    }

    // ------------------------------------------------------------------------
    // The arteries: walks across the skin, mostly upward, with the odd branch.
    // ------------------------------------------------------------------------

    private static void arteries(final Map<Integer, Kind> out) {
        // Skin here means exposed soft cells other than membrane. Every artery cell is drawn from
        // this set.
        final Set<Integer> skin = new HashSet<>();
        for (final Map.Entry<Integer, Kind> e : out.entrySet()) {
            final int key = e.getKey();
            final int dx = ((key >> 16) & 0xFF) - 128;
            final int dy = ((key >> 8) & 0xFF) - 128;
            final int dz = (key & 0xFF) - 128;
            if (soft(e.getValue()) && e.getValue() != Kind.MEMBRANE && exposed(dx, dy, dz)) {
                skin.add(key);
            }
        }
        final List<Integer> starts = new ArrayList<>(skin);
        // Starts are taken in a fixed pseudo-random order.
        starts.sort(Comparator
                .comparingDouble((final Integer k) -> WombShape.hash(((k >> 16) & 0xFF) - 128, ((k >> 8) & 0xFF) - 128, (k & 0xFF) - 128, 3))
                .thenComparingInt(k -> k));
        int count = 0;
        final int[][] moves = {
                {0, 1, 0}, {1, 1, 0}, {-1, 1, 0}, {0, 1, 1}, {0, 1, -1},
                {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};
        for (final int start : starts) {
            // At most 24 trees are started, and a start counts even when it yields a single cell.
            // Starts outside y -17 to -6 are skipped without counting.
            if (count >= 24) {
                break;
            }
            final int sy = ((start >> 8) & 0xFF) - 128;
            if (sy > -6 || sy < -17) {
                continue;
            }
            count++;
            final Deque<int[]> stack = new ArrayDeque<>();
            stack.push(new int[] {start, 0});
            while (!stack.isEmpty()) {
                int[] top = stack.pop();
                int p = top[0];
                final int gen = top[1];
                int from = p;
                // Length shrinks by 7 per generation: 26, then 19, then 12 cells.
                for (int step = 0; step < 26 - gen * 7; step++) {
                    if (!skin.contains(p)) {
                        break;
                    }
                    final int px = ((p >> 16) & 0xFF) - 128;
                    final int py = ((p >> 8) & 0xFF) - 128;
                    final int pz = (p & 0xFF) - 128;
                    final int fx = ((from >> 16) & 0xFF) - 128;
                    final int fy = ((from >> 8) & 0xFF) - 128;
                    // The axis follows the last move: a vertical move gives Y, a move along x
                    // gives X, a move along z gives Z. The first cell of each strand is Y.
                    out.put(p, py != fy ? Kind.ARTERY_Y
                            : px != fx ? Kind.ARTERY_X : step == 0 ? Kind.ARTERY_Y : Kind.ARTERY_Z);
                    final List<int[]> cands = new ArrayList<>();
                    for (final int[] m : moves) {
                        final int c = pack(px + m[0], py + m[1], pz + m[2]);
                        // Cells that are already artery are left out, so a strand cannot run back
                        // over itself or over another strand.
                        if (skin.contains(c) && !isArtery(out.get(c))) {
                            cands.add(new int[] {c, px + m[0], py + m[1], pz + m[2]});
                        }
                    }
                    if (cands.isEmpty()) {
                        break;
                    }
                    final int st = step;
                    // The lowest score wins. Each block of rise takes 2 off the score, against up
                    // to 2.5 of hash noise, so strands mostly climb but can wander.
                    cands.sort(Comparator.comparingDouble((final int[] c) ->
                            -(c[2] - py) * 2.0D + WombShape.hash(c[1], c[2], c[3], gen, st) * 2.5D));
                    // A branch takes the second-best candidate and goes one generation deeper.
                    // Generation 2 never branches.
                    if (gen < 2 && WombShape.hash(px, py, pz, 11) < 0.09D && cands.size() > 1) {
                        stack.push(new int[] {cands.get(1)[0], gen + 1});
                    }
                    from = p;
                    p = cands.get(0)[0];
                }
            }
        }
    }

    private static boolean isArtery(@Nullable final Kind kind) {
        return kind == Kind.ARTERY_X || kind == Kind.ARTERY_Y || kind == Kind.ARTERY_Z;
    }

    // ------------------------------------------------------------------------
    // The ribs: bone in the wall at rib columns, marrow at the deepest layer.
    // ------------------------------------------------------------------------

    private static void ribs(final Map<Integer, Kind> out) {
        for (int dx = -RX; dx <= RX; dx++) {
            if (WombShape.ribOf(dx) < 0) {
                continue;
            }
            for (int dz = -RZ; dz <= RZ; dz++) {
                for (int dy = -21; dy <= YTOP; dy++) {
                    final double d = WombShape.depth(dx + 0.5D, dy + 0.5D, dz + 0.5D);
                    final double rd = WombShape.ribDepth(dy);
                    // The loop starts at -21, but rows below -20 are skipped here. Bone fills
                    // depths from -rd up to just under 0.8.
                    if (dy < -20 || d < -rd || d >= 0.8D) {
                        continue;
                    }
                    // The cavity just above the bile is left open.
                    if (dy > -18 && dy <= -15 && WombShape.inCavity(dx, dy, dz)) {
                        continue;
                    }
                    // Where |y| outweighs |z| by the factor 11/12, the bone runs along z;
                    // otherwise it runs along y.
                    final boolean across = Math.abs(dy + 0.5D) > Math.abs(dz + 0.5D) * (11.0D / 12.0D);
                    // The first block of depth, counted from -rd, is marrow.
                    out.put(pack(dx, dy, dz), d < -rd + 1.0D ? Kind.MARROW
                            : across ? Kind.BONE_Z : Kind.BONE_Y);
                }
            }
        }
    }

    private static boolean bone(@Nullable final Kind kind) {
        return kind == Kind.BONE_Y || kind == Kind.BONE_Z || kind == Kind.MARROW;
    }

    // ------------------------------------------------------------------------
    // The rings: flesh ledges at three levels, with air cleared above them.
    // ------------------------------------------------------------------------

    private static void rings(final Map<Integer, Kind> out) {
        for (final int level : new int[] {-10, -2, 7}) {
            for (int dx = -RX; dx <= RX; dx++) {
                for (int dz = -RZ; dz <= RZ; dz++) {
                    final double w = WombShape.ringWidth(level, dx, dz);
                    if (w <= 0.0D) {
                        continue;
                    }
                    final double d = WombShape.depth(dx + 0.5D, level + 0.5D, dz + 0.5D);
                    if (d < -w || d >= 0.5D) {
                        continue;
                    }
                    // Thicker underneath the nearer it lies to the wall; bone is kept.
                    final int under = 1 + (int) (Math.max(0.0D, (w + d) / w) * 2.6D);
                    for (int k = 0; k < under; k++) {
                        final int q = pack(dx, level - k, dz);
                        // The top cell replaces anything but bone. Cells below it only fill gaps.
                        if (!bone(out.get(q)) && (k == 0 || !out.containsKey(q))) {
                            out.put(q, WombShape.hash(dx, level, dz, 7) < 0.10D ? Kind.FAT : Kind.FLESH);
                        }
                    }
                    // Three blocks of air above the ledge, except through bone.
                    for (int k = 1; k <= 3; k++) {
                        if (!bone(out.get(pack(dx, level + k, dz)))) {
                            cut(out, dx, level + k, dz);
                        }
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // The stairs: bone-mass brick steps, with headroom kept clear above them.
    // ------------------------------------------------------------------------

    private static void stairs(final Map<Integer, Kind> out) {
        // {x, y, side, floor, width, facing, edge z} - every tread.
        final List<int[]> steps = new ArrayList<>();
        for (final int[] f : WombShape.FLIGHTS) {
            final int sx = f[0];
            final int dir = f[1];
            final int side = f[2];
            final int level = f[3];
            // Flights from -10 climb to -2; all others climb to 7. Treads run from level + 1 to
            // top - 1, so a flight from -10 has seven treads at -9 to -3.
            final int top = level == -10 ? -2 : 7;
            for (int k = 0; k < top - level - 1; k++) {
                final int x = sx + dir * k;
                final int y = level + 1 + k;
                steps.add(new int[] {x, y, side, level, STEP_ROOM, dir > 0 ? 0 : 1,
                        WombShape.wallZ(x, y, side)});
            }
        }
        // Bridge approaches: three treads, two wide, at y -1, 0 and 1. They step toward the bridge
        // from 3 blocks out to 1 block out, on both z sides.
        int rise = STEP_ROOM;
        for (final int bx : WombShape.BRIDGE_X) {
            final int away = bx > 0 ? 1 : -1;
            final int near = bx > 0 ? bx + 1 : bx;
            for (final int side : new int[] {1, -1}) {
                // The crest is sought at y 3, in the column just off the bridge edge.
                final int crest = crestZ(out, bx > 0 ? bx + 1 : bx, 3, side);
                for (int k = 0; k < rise; k++) {
                    steps.add(new int[] {near + away * (rise - k), -1 + k, side, -2, 2,
                            away > 0 ? 1 : 0, crest});
                }
            }
        }
        // The headroom above every tread is gathered before any of them is placed.
        final Set<Integer> room = new HashSet<>();
        // Headroom is gathered first so that no tread or fill placed afterwards lands in another
        // tread's headroom. The final pass then clears all of it except stair blocks.
        for (final int[] s : steps) {
            for (int i = 1; i <= s[4]; i++) {
                for (int h = 1; h <= 3; h++) {
                    room.add(pack(s[0], s[1] + h, s[6] - s[2] * i));
                }
            }
        }
        // The stair rising west from just above the bile, and its headroom.
        int x = -16;
        int y = -17;
        while (x >= -23) {
            for (int z = -1; z <= 1; z++) {
                for (int h = 1; h <= 3; h++) {
                    room.add(pack(x, y + h, z));
                }
            }
            x--;
            y++;
        }
        for (final int[] s : steps) {
            step(out, room, s[0], s[1], s[2], s[3], s[4], s[5] == 0 ? Kind.STAIR_E : Kind.STAIR_W, s[6]);
        }
        // Its treads, filled underneath.
        x = -16;
        y = -17;
        while (x >= -23) {
            for (int z = -1; z <= 1; z++) {
                out.put(pack(x, y, z), Kind.STAIR_W);
                // Filled down to -20, because fillUnder stops above its floor.
                fillUnder(out, room, x, y, z, -21);
            }
            x--;
            y++;
        }
        // The headroom is cleared of everything but stairs.
        for (final int q : room) {
            final Kind k = out.get(q);
            if (k != Kind.STAIR_E && k != Kind.STAIR_W) {
                cut(out, ((q >> 16) & 0xFF) - 128, ((q >> 8) & 0xFF) - 128, (q & 0xFF) - 128);
            }
        }
    }

    /** Removes the cell, but only where it lies less than half a block into the wall. */
    private static void cut(final Map<Integer, Kind> out, final int dx, final int dy, final int dz) {
        // Cells 0.5 or more into the wall are never removed, so every cutting pass leaves the deep
        // wall whole.
        if (WombShape.depth(dx + 0.5D, dy + 0.5D, dz + 0.5D) < 0.5D) {
            out.remove(pack(dx, dy, dz));
        }
    }

    /** The first z from the middle, going toward {@code side}, that holds bone. */
    private static int crestZ(final Map<Integer, Kind> out, final int x, final int y, final int side) {
        int z = 0;
        // If no bone is found, the search stops at |z| = 29 and the result is ±29.
        while (Math.abs(z) < RZ && !bone(out.get(pack(x, y, z)))) {
            z += side;
        }
        return z;
    }

    /** One tread of the given width, flesh from its edge to the wall, all filled underneath. */
    private static void step(final Map<Integer, Kind> out, final Set<Integer> room, final int x, final int y, final int side,
            final int floor, final int width, final Kind stair, final int edge) {
        final int wall = WombShape.wallZ(x, y, side);
        for (int i = 1; i <= width; i++) {
            // Tread cells run from edge - side to edge - side * width, on the open side of the
            // edge.
            final int z = edge - side * i;
            out.put(pack(x, y, z), stair);
            fillUnder(out, room, x, y, z, floor);
        }
        for (int z = edge; z != wall + side; z += side) {
            if (!out.containsKey(pack(x, y, z)) && !room.contains(pack(x, y, z))) {
                out.put(pack(x, y, z), Kind.FLESH);
            }
            fillUnder(out, room, x, y, z, floor);
        }
        // One more flesh cell just past the wall, placed only if that cell is empty.
        out.putIfAbsent(pack(x, y, wall + side), Kind.FLESH);
    }

    /** Fills empty or bile cells below a point down to the floor, leaving headroom alone. */
    private static void fillUnder(final Map<Integer, Kind> out, final Set<Integer> room, final int x, final int y,
            final int z, final int floor) {
        // The loop stops above floor, so the floor cell itself is never touched.
        for (int yy = y - 1; yy > floor; yy--) {
            final int q = pack(x, yy, z);
            final Kind k = out.get(q);
            if ((k == null || k == Kind.BILE) && !room.contains(q)) {
                out.put(q, Kind.FLESH);
            }
        }
    }

    /**
     * The bridges: sinew decks at height 2, laid over empty cells and bone.
     */
    private static void bridges(final Map<Integer, Kind> out) {
        for (final int bx : WombShape.BRIDGE_X) {
            for (int dx = bx; dx <= bx + 1; dx++) {
                for (int dz = -RZ; dz <= RZ; dz++) {
                    // Decks are laid only in columns bx and bx + 1, at y 2, where the depth is
                    // under 0.6.
                    if (WombShape.depth(dx + 0.5D, 2.5D, dz + 0.5D) >= 0.6D) {
                        continue;
                    }
                    // Only over air or bone; other tissue is kept.
                    final int q = pack(dx, 2, dz);
                    final Kind was = out.get(q);
                    if (was == null || bone(was)) {
                        out.put(q, Kind.SINEW);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // The knots: a hollow cut round each anchor, and a rope cut from it
    // toward home.
    // ------------------------------------------------------------------------

    private static void knots(final Map<Integer, Kind> out) {
        final Vec3[] anchors = WombShape.anchors();
        for (final Vec3 a : anchors) {
            // The box-shaped hollow round the anchor.
            final double hw = KNOT_W / 2.0D;
            final double hh = KNOT_H / 2.0D;
            for (int dx = (int) Math.floor(a.x() - hw); dx <= (int) Math.floor(a.x() + hw); dx++) {
                for (int dy = (int) Math.floor(a.y() - hh); dy <= (int) Math.floor(a.y() + hh); dy++) {
                    for (int dz = (int) Math.floor(a.z() - hw); dz <= (int) Math.floor(a.z() + hw); dz++) {
                        if (Math.abs(dx + 0.5D - a.x()) < hw && Math.abs(dy + 0.5D - a.y()) < hh
                                && Math.abs(dz + 0.5D - a.z()) < hw) {
                            cut(out, dx, dy, dz);
                        }
                    }
                }
            }
            rope(out, a);
            // Anchors at this height get bone under them at level 7, where the
            // soft tissue there has air above it.
            if (a.y() == 10.2D) {
                for (int dx = (int) Math.floor(a.x() - PAD); dx <= (int) Math.floor(a.x() + PAD); dx++) {
                    for (int dz = (int) Math.floor(a.z() - PAD); dz <= (int) Math.floor(a.z() + PAD); dz++) {
                        final int q = pack(dx, 7, dz);
                        final Kind k = out.get(q);
                        // Only soft tissue with air directly above it at y 8 becomes bone.
                        if (k != null && soft(k) && !out.containsKey(pack(dx, 8, dz))) {
                            out.put(q, Kind.BONE_Y);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cuts soft tissue, membrane aside, along the line from the anchor toward
     * a point above home, once at home's height and once lifted.
     */
    private static void rope(final Map<Integer, Kind> out, final Vec3 a) {
        int i = 0;
        final Vec3[] all = WombShape.anchors();
        // Anchors are matched with equals(). One that is not found ends with i = length and takes
        // the 0.35 rise.
        while (i < all.length && !all[i].equals(a)) {
            i++;
        }
        final double up = i == 0 || i == 3 ? 0.62D : 0.35D;
        for (final double lift : new double[] {0.0D, 2.2D}) {
            final Vec3 c = WombShape.HOME.add(0.0D, lift, 0.0D);
            final Vec3 d = a.subtract(c);
            final Vec3 flat = new Vec3(d.x, 0.0D, d.z).normalize();
            // The root lies 5.64 from c along a unit direction tilted up by up. For 0.62 that is
            // about 4.43 out and 3.50 up; for 0.35 it is about 5.28 out and 1.97 up.
            final Vec3 root = c.add(flat.scale(Math.sqrt(1.0D - up * up)).add(0.0D, up, 0.0D).scale(5.64D));
            final Vec3 along = root.subtract(a);
            final double len = along.length();
            final Vec3 u = along.scale(1.0D / len);
            // Samples every 0.25 over the first 8 blocks of the strand, or over its whole length
            // if that is shorter.
            for (double t = 0.0D; t <= Math.min(ROPE_CLEAR, len); t += 0.25D) {
                final Vec3 p = a.add(u.scale(t));
                for (int dx = (int) Math.floor(p.x() - 1.0D); dx <= (int) Math.floor(p.x() + 1.0D); dx++) {
                    for (int dy = (int) Math.floor(p.y() - 1.0D); dy <= (int) Math.floor(p.y() + 1.0D); dy++) {
                        for (int dz = (int) Math.floor(p.z() - 1.0D); dz <= (int) Math.floor(p.z() + 1.0D); dz++) {
                            final Vec3 m = new Vec3(dx + 0.5D, dy + 0.5D, dz + 0.5D);
                            // Distance to the nearest point on the strand, not to
                            // the anchor.
                            final double s = Math.max(0.0D, Math.min(len, m.subtract(a).dot(u)));
                            // A cell is cut only if its centre lies within 0.75 of the segment
                            // from the anchor to the root; the projection is clamped to the
                            // segment's ends.
                            if (m.distanceTo(a.add(u.scale(s))) > ROPE_ROOM) {
                                continue;
                            }
                            final Kind k = out.get(pack(dx, dy, dz));
                            if (k == null || !soft(k) || k == Kind.MEMBRANE) {
                                continue;
                            }
                            cut(out, dx, dy, dz);
                        }
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // The bile: fills the open cavity at the bottom three levels.
    // ------------------------------------------------------------------------

    private static void bile(final Map<Integer, Kind> out) {
        for (int dx = -RX; dx <= RX; dx++) {
            for (int dz = -RZ; dz <= RZ; dz++) {
                // putIfAbsent means only air in the cavity at -20 to -18 becomes bile; anything
                // placed earlier stays.
                for (int dy = -20; dy <= -18; dy++) {
                    if (WombShape.inCavity(dx, dy, dz)) {
                        out.putIfAbsent(pack(dx, dy, dz), Kind.BILE);
                    }
                }
            }
        }
    }
}
