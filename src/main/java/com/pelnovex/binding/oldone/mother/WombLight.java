/*
 * Works out light levels for the Womb's cells and returns them as a map from packed cell to
 * emitted level. It first picks emitters from each cell's kind and position, then adds knots
 * around every anchor with `Math::max`. A `Field` is then built from those emitters and spreads
 * their light. Any standing spot that is still below `LEAST` gets `FILL` on the cell beneath it,
 * and that light is added to the field straight away.
 */
package com.pelnovex.binding.oldone.mother;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Light levels for the Womb: emitters chosen by kind, glowing rims, way-out floor and wall
 * patches, knots around the anchors, and a fill under every standing spot that the spread
 * light leaves dimmer than {@link #LEAST}.
 */
public final class WombLight {
    /**
     * Light levels for each source; light loses one level per step, so a 15 emitter reaches cells
     * up to 14 steps away.
     */
    static final int ARTERY = 15, HEART = 13, EYES = 11, MEMBRANE = 10,
            RIM = 14, BRIDGE = 14, STEP = 13, WAY_OUT = 14, KNOT = 13,
            WALL = 10, LEAST = 10, FILL = 11;
    /**
     * Thresholds compared with `WombShape.hash` results; a lower share lets fewer candidate cells
     * pass.
     */
    static final double RIM_SHARE = 0.55, WALL_SHARE = 0.42;

    private WombLight() {
    }

    static Map<Integer, Integer> levels(Map<Integer, WombTemplate.Kind> kinds, WombReach.Walk walk) {
        Map<Integer, Integer> emit = new HashMap<>();

        for (var entry : kinds.entrySet()) {
            int q = entry.getKey();
            int dx = WombTemplate.dxOf(q);
            int dy = WombTemplate.dyOf(q);
            int dz = WombTemplate.dzOf(q);
            int level = switch (entry.getValue()) {
                case ARTERY_X, ARTERY_Y, ARTERY_Z -> ARTERY;
                case HEART -> HEART;
                // Stairs light alternate cells: dx=3, dy=-1 gives 2, which is even and lit, while
                // dx=3, dy=0 gives 1 and stays dark. `floorMod` keeps negative sums correct, since
                // -1 % 2 would give -1.
                case STAIR_E, STAIR_W -> Math.floorMod(dx + dy, 2) == 0 ? STEP : 0;
                case EYES -> EYES;
                case MEMBRANE -> MEMBRANE;
                // Sinew lights only at height 2 and only on every third dz.
                case SINEW -> dy == 2 && Math.floorMod(dz, 3) == 0 ? BRIDGE : 0;
                default -> 0;
            };
            // Each later test runs only while level is still 0, so a kind-based level beats rim,
            // rim beats way-out, and way-out beats wall.
            if (level == 0 && rim(kinds, dx, dy, dz) && WombShape.hash(dx, dy, dz, 31) < RIM_SHARE) {
                level = RIM;
            }
            if (level == 0 && wayOut(kinds, dx, dy, dz)) {
                level = WAY_OUT;
            }
            if (level == 0 && wall(entry.getValue()) && facesIn(kinds, dx, dy, dz)
                    && WombShape.hash(Math.floorDiv(dx, 2), Math.floorDiv(dy, 2), Math.floorDiv(dz, 2), 71) < WALL_SHARE) {
                level = WALL;
            }
            if (level > 0) {
                emit.put(q, level);
            }
        }
        // Per anchor, a box spanning x±2, z±2 and y from 4 below to 1 above; `&&` binds before
        // `||`, so marrow within 1.6 counts even when covered.
        for (Vec3 anchor : WombShape.anchors()) {
            for (int dx = (int) Math.floor(anchor.x - 2.0); dx <= Math.floor(anchor.x + 2.0); dx++) {
                for (int dy = (int) Math.floor(anchor.y - 4.0); dy <= Math.floor(anchor.y + 1.0); dy++) {
                    for (int dz = (int) Math.floor(anchor.z - 2.0); dz <= Math.floor(anchor.z + 2.0); dz++) {
                        WombTemplate.Kind k = kinds.get(WombTemplate.pack(dx, dy, dz));
                        if ((k == WombTemplate.Kind.BONE_Y || k == WombTemplate.Kind.BONE_Z || k == WombTemplate.Kind.MARROW)
                                && open(kinds, dx, dy + 1, dz)
                                || k == WombTemplate.Kind.MARROW && near(anchor, dx, dy, dz, 1.6)) {
                            // `merge` with `max` keeps a brighter emitter already on that cell.
                            emit.merge(WombTemplate.pack(dx, dy, dz), KNOT, Math::max);
                        }
                    }
                }
            }
        }

        Field field = new Field(kinds, emit);
        // Fills are added to the field as they are placed, so a fill can raise a later spot past
        // `LEAST` and it is then skipped.
        for (int p = walk.reached.nextSetBit(0); p >= 0; p = walk.reached.nextSetBit(p + 1)) {
            if (!walk.stand.get(p)) {
                continue;
            }
            int x = WombReach.dxOf(p), y = WombReach.dyOf(p), z = WombReach.dzOf(p);
            if (field.at(x, y, z) >= LEAST) {
                continue;
            }
            int under = WombTemplate.pack(x, y - 1, z);
            WombTemplate.Kind k = kinds.get(under);
            // The cell below must be solid and not bile, and its emitter is only raised to `FILL`,
            // never lowered.
            if (k != null && k != WombTemplate.Kind.BILE && emit.getOrDefault(under, 0) < FILL) {
                emit.put(under, FILL);
                field.light(x, y - 1, z, FILL);
            }
        }
        return emit;
    }

    /** Flesh or fat floor, open above, at one of the ring heights, lying in the band just
     *  inside the ring's width. */
    private static boolean rim(Map<Integer, WombTemplate.Kind> kinds, int dx, int dy, int dz) {
        // Rims exist only at the three ring heights -10, -2 and 7.
        if (dy != -10 && dy != -2 && dy != 7) {
            return false;
        }
        WombTemplate.Kind k = kinds.get(WombTemplate.pack(dx, dy, dz));
        if ((k != WombTemplate.Kind.FLESH && k != WombTemplate.Kind.FAT) || !open(kinds, dx, dy + 1, dz)) {
            return false;
        }
        double w = WombShape.ringWidth(dy, dx, dz);
        if (w <= 0.0 || w > 90.0) {
            return false;
        }
        double d = WombShape.depth(dx + 0.5, dy + 0.5, dz + 0.5);
        // Keeps a band 1.5 deep starting at -w; for w=6 that is depth -6 up to just below -4.5.
        return d >= -w && d < -w + 1.5;
    }

    /** Flesh or fat floor at the bottom level, open above and near the exit, lit on a share
     *  of its cells. */
    private static boolean wayOut(Map<Integer, WombTemplate.Kind> kinds, int dx, int dy, int dz) {
        if (dy != -10 || !open(kinds, dx, dy + 1, dz)) {
            return false;
        }
        WombTemplate.Kind k = kinds.get(WombTemplate.pack(dx, dy, dz));
        if (k != WombTemplate.Kind.FLESH && k != WombTemplate.Kind.FAT) {
            return false;
        }
        Vec3 exit = WombShape.exit();
        double ex = dx + 0.5 - exit.x;
        double ez = dz + 0.5 - exit.z;
        // 20.25 is 4.5 squared, so the cell must lie within 4.5 horizontally of the exit.
        return ex * ex + ez * ez < 20.25 && WombShape.hash(dx, dy, dz, 53) < 0.6;
    }

    /** Kinds that make up the body's walls. */
    private static boolean wall(WombTemplate.Kind k) {
        return k == WombTemplate.Kind.FLESH || k == WombTemplate.Kind.FAT || k == WombTemplate.Kind.GUM
                || k == WombTemplate.Kind.INTESTINE;
    }

    private static boolean facesIn(Map<Integer, WombTemplate.Kind> kinds, int dx, int dy, int dz) {
        // A wall faces in if any of the six neighbours is membrane, or an empty cell whose
        // `wallDepth` is below zero.
        for (int[] d : WombReach.SIX) {
            int nx = dx + d[0];
            int ny = dy + d[1];
            int nz = dz + d[2];
            WombTemplate.Kind k = kinds.get(WombTemplate.pack(nx, ny, nz));
            if (k == WombTemplate.Kind.MEMBRANE
                    || k == null && WombShape.wallDepth(nx + 0.5, ny + 0.5, nz + 0.5) < 0.0) {
                return true;
            }
        }
        return false;
    }

    /** Air or membrane. */
    private static boolean open(Map<Integer, WombTemplate.Kind> kinds, int dx, int dy, int dz) {
        WombTemplate.Kind k = kinds.get(WombTemplate.pack(dx, dy, dz));
        return k == null || k == WombTemplate.Kind.MEMBRANE;
    }

    private static boolean near(Vec3 a, int dx, int dy, int dz, double r) {
        double x = dx + 0.5 - a.x;
        double y = dy + 0.5 - a.y;
        double z = dz + 0.5 - a.z;
        return x * x + y * y + z * z < r * r;
    }

    /** Light spread breadth-first through air, bile, membrane and stairs, losing one level a
     *  step; a stair blocks its bottom and its full side. */
    static final class Field {
        private final Map<Integer, WombTemplate.Kind> kinds;
        /**
         * Indexed by `WombReach.index`; cells outside `inGrid` read as 0 and are never written.
         */
        private final byte[] light = new byte[324162];

        Field(Map<Integer, WombTemplate.Kind> kinds, Map<Integer, Integer> emit) {
            this.kinds = kinds;
            for (var e : emit.entrySet()) {
                int q = e.getKey();
                light(WombTemplate.dxOf(q), WombTemplate.dyOf(q), WombTemplate.dzOf(q), e.getValue());
            }
        }

        int at(int dx, int dy, int dz) {
            return WombReach.inGrid(dx, dy, dz) ? light[WombReach.index(dx, dy, dz)] : 0;
        }

        private boolean lets(int dx, int dy, int dz) {
            WombTemplate.Kind k = kinds.get(WombTemplate.pack(dx, dy, dz));
            // Missing cells count as air, so light passes through them.
            return k == null || k == WombTemplate.Kind.BILE || k == WombTemplate.Kind.MEMBRANE
                    || k == WombTemplate.Kind.STAIR_E || k == WombTemplate.Kind.STAIR_W;
        }

        private static boolean whole(WombTemplate.Kind k, int[] d) {
            if (k != WombTemplate.Kind.STAIR_E && k != WombTemplate.Kind.STAIR_W) {
                return false;
            }
            // Blocks moving down and toward the stair's full side, +x for east and -x for west. It
            // is checked for the cell being left and, with the step reversed, for the cell being
            // entered: light coming into a `STAIR_E` from the east moves by (-1,0,0), the reversed
            // (1,0,0) matches, and the light is blocked.
            return d[1] == -1 || d[0] == (k == WombTemplate.Kind.STAIR_E ? 1 : -1);
        }

        void light(int dx, int dy, int dz, int level) {
            if (!WombReach.inGrid(dx, dy, dz)) {
                return;
            }
            int n0 = WombReach.index(dx, dy, dz);
            // Light only ever rises, so a call at or below the current level does nothing.
            if (light[n0] >= level) {
                return;
            }
            light[n0] = (byte) level;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(n0);
            while (!queue.isEmpty()) {
                int n = queue.poll();
                // Neighbours get one less than this cell's current value, which may have risen
                // since the cell was queued.
                int v = light[n] - 1;
                if (v <= 0) {
                    continue;
                }
                int x = WombReach.dxOf(n), y = WombReach.dyOf(n), z = WombReach.dzOf(n);
                WombTemplate.Kind from = kinds.get(WombTemplate.pack(x, y, z));
                for (int[] d : WombReach.SIX) {
                    int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                    if (!WombReach.inGrid(nx, ny, nz) || !lets(nx, ny, nz) || whole(from, d)
                            || whole(kinds.get(WombTemplate.pack(nx, ny, nz)), new int[]{-d[0], -d[1], -d[2]})) {
                        continue;
                    }
                    int m = WombReach.index(nx, ny, nz);
                    // A cell is queued only when its value strictly rises, so the search ends.
                    if (light[m] < v) {
                        light[m] = (byte) v;
                        queue.add(m);
                    }
                }
            }
        }
    }
}
