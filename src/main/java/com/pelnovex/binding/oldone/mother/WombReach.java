/*
 * Models a fixed box of cells around an origin and works out where a walker can go and what it can
 * strike from there. Cells come through the Cells interface and can be copied once into a Grid.
 * walk marks standing and swimming cells and spreads a breadth-first search from the arrival cell
 * through moves. It then runs the same search over reversed moves to find the cells that can get
 * back to the start. clear traces a cell-by-cell line between two points, hits and hitFrom use it
 * to find a reached cell with a free line onto a box, and sacSpots applies that to open cells
 * beside cells marked hers.
 */
package com.pelnovex.binding.oldone.mother;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public final class WombReach {

    private WombReach() {
    }

    /**
     * Cell kinds: OPEN, BILE and THIN can be passed through, STEP and SOLID hold a walker up, and
     * THIN also stops a melee line but not an arrow.
     */
    public static final byte OPEN = 0, BILE = 1, THIN = 2, STEP = 3, SOLID = 4;

    public static final double REACH = 3.0, EYE = 1.62;

    public static final int DROP = 6;

    /**
     * Grid bounds as offsets from the origin: x runs from -40 to 40, y from -26 to 31 and z from
     * -34 to 34, so a grid holds 81*58*69 = 324,162 cells.
     */
    static final int X0 = -40, Y0 = -26, Z0 = -34, SX = 81, SY = 58, SZ = 69;

    /**
     * Read-only view of cells by offset. Grid answers OPEN and false outside its bounds.
     */
    public interface Cells {

        byte at(int dx, int dy, int dz);

        boolean hers(int dx, int dy, int dz);
    }

    /**
     * Snapshot of a Cells source, copied cell by cell in the constructor so later queries are
     * array lookups. Changes to the source after construction are not seen.
     */
    public static final class Grid implements Cells {
        final byte[] kind = new byte[SX * SY * SZ];
        final java.util.BitSet hers = new java.util.BitSet(SX * SY * SZ);

        public Grid(Cells from) {
            for (int i = 0; i < SX; i++) {
                for (int j = 0; j < SY; j++) {
                    for (int k = 0; k < SZ; k++) {
                        // Flat layout with z fastest, then y, then x. index uses the same order,
                        // so Walk bitsets line up with these arrays.
                        int n = (i * SY + j) * SZ + k;
                        kind[n] = from.at(i + X0, j + Y0, k + Z0);
                        if (from.hers(i + X0, j + Y0, k + Z0)) {
                            hers.set(n);
                        }
                    }
                }
            }
        }

        @Override
        public byte at(int dx, int dy, int dz) {
            // Outside the bounds every cell reads as OPEN, so lines and searches near the edge see
            // empty space.
            int i = dx - X0, j = dy - Y0, k = dz - Z0;
            if (i < 0 || i >= SX || j < 0 || j >= SY || k < 0 || k >= SZ) {
                return OPEN;
            }
            return kind[(i * SY + j) * SZ + k];
        }

        @Override
        public boolean hers(int dx, int dy, int dz) {
            int i = dx - X0, j = dy - Y0, k = dz - Z0;
            if (i < 0 || i >= SX || j < 0 || j >= SY || k < 0 || k >= SZ) {
                return false;
            }
            return hers.get((i * SY + j) * SZ + k);
        }
    }

    static boolean inGrid(int dx, int dy, int dz) {
        return dx >= X0 && dx < X0 + SX && dy >= Y0 && dy < Y0 + SY && dz >= Z0 && dz < Z0 + SZ;
    }

    /**
     * Only meaningful for offsets inside the grid, so callers check inGrid first. Example: offset
     * (0,0,0) gives ((40*58)+26)*69+34 = 161,908.
     */
    static int index(int dx, int dy, int dz) {
        return ((dx - X0) * SY + (dy - Y0)) * SZ + (dz - Z0);
    }

    /**
     * Inverse of index. 161,908 / 4,002 = 40, and 40 + X0 gives dx 0; dyOf and dzOf recover 26 -
     * 26 and 34 - 34 the same way.
     */
    static int dxOf(int n) {
        return n / (SY * SZ) + X0;
    }

    static int dyOf(int n) {
        return (n / SZ) % SY + Y0;
    }

    static int dzOf(int n) {
        return n % SZ + Z0;
    }

    static boolean passes(Cells c, int dx, int dy, int dz) {
        byte k = c.at(dx, dy, dz);
        return k == OPEN || k == BILE || k == THIN;
    }

    static boolean holds(Cells c, int dx, int dy, int dz) {
        byte k = c.at(dx, dy, dz);
        return k == STEP || k == SOLID;
    }

    /**
     * Result of walk, with each bitset keyed by index. start is -1 when no arrival cell was found,
     * and then reached and home stay empty.
     */
    public static final class Walk {

        /**
         * Cells a walker can occupy, with a floor below and room for the head.
         */
        public final java.util.BitSet stand = new java.util.BitSet();

        /**
         * Cells on the bile surface, where moves uses swimming rules.
         */
        public final java.util.BitSet swim = new java.util.BitSet();
        /**
         * Cells the forward search reaches from start.
         */
        public final java.util.BitSet reached = new java.util.BitSet();

        /**
         * Reached cells from which start can be reached again by the same moves.
         */
        public final java.util.BitSet home = new java.util.BitSet();
        public final int bileTop, start;

        Walk(int bileTop, int start) {
            this.bileTop = bileTop;
            this.start = start;
        }

        public boolean reached(int dx, int dy, int dz) {
            return inGrid(dx, dy, dz) && reached.get(index(dx, dy, dz));
        }

        public boolean home(int dx, int dy, int dz) {
            return inGrid(dx, dy, dz) && home.get(index(dx, dy, dz));
        }

        public boolean stands(int dx, int dy, int dz) {
            return inGrid(dx, dy, dz) && stand.get(index(dx, dy, dz));
        }

    }

    public static Walk walk(Cells c, int bileTop) {
        Walk w = new Walk(bileTop, 0);
        for (int dx = X0; dx < X0 + SX; dx++) {
            for (int dz = Z0; dz < Z0 + SZ; dz++) {
                // Only y from Y0+1 to Y0+SY-2 is scanned, which keeps the floor and head checks
                // one cell inside the grid.
                for (int dy = Y0 + 1; dy < Y0 + SY - 1; dy++) {

                    byte k = c.at(dx, dy, dz);
                    // A stand cell needs a STEP or SOLID floor, an OPEN or THIN body and a
                    // passable, non-bile head cell, all above bileTop.
                    if (dy > bileTop
                            && holds(c, dx, dy - 1, dz)
                            && (k == OPEN || k == THIN)
                            && passes(c, dx, dy + 1, dz)
                            && c.at(dx, dy + 1, dz) != BILE) {
                        w.stand.set(index(dx, dy, dz));
                    }
                    // Swim cells lie only in the layer directly above bileTop, over a BILE cell.
                    if (dy == bileTop + 1
                            && c.at(dx, bileTop, dz) == BILE
                            && (k == OPEN || k == THIN)) {
                        w.swim.set(index(dx, dy, dz));
                    }
                }
            }
        }
        // A second Walk is built because start is final and can only be chosen once stand and swim
        // are filled.
        Walk out = new Walk(bileTop, startOf(c, w));
        out.stand.or(w.stand);
        out.swim.or(w.swim);
        if (out.start < 0) {
            return out;
        }

        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        out.reached.set(out.start);
        queue.add(out.start);
        // Scratch buffer for moves. One call yields at most 4 sides times 9 entries, which is 36.
        int[] next = new int[64];
        while (!queue.isEmpty()) {
            int p = queue.poll();
            int n = moves(c, out, p, next);
            for (int i = 0; i < n; i++) {
                if (!out.reached.get(next[i])) {
                    out.reached.set(next[i]);
                    queue.add(next[i]);
                }
            }
        }

        // Reverse edges, from each target to the cells that move into it, over reached cells only.
        // A breadth-first search over them from start marks home.
        java.util.Map<Integer, java.util.List<Integer>> back = new java.util.HashMap<>();
        for (int p = out.reached.nextSetBit(0); p >= 0; p = out.reached.nextSetBit(p + 1)) {
            int n = moves(c, out, p, next);
            for (int i = 0; i < n; i++) {
                back.computeIfAbsent(next[i], key -> new java.util.ArrayList<>()).add(p);
            }
        }
        out.home.set(out.start);
        queue.add(out.start);
        while (!queue.isEmpty()) {
            int p = queue.poll();
            for (int q : back.getOrDefault(p, java.util.List.of())) {
                if (!out.home.get(q)) {
                    out.home.set(q);
                    queue.add(q);
                }
            }
        }
        return out;
    }

    private static int startOf(Cells c, Walk w) {
        // The arrival point from WombShape is floored to a cell and tried as a stand cell. After
        // that the 20 cells from it upward are searched, first for a swim cell and then for a
        // stand cell.
        Vec3 a = WombShape.arrival();
        int x = (int) Math.floor(a.x), y = (int) Math.floor(a.y), z = (int) Math.floor(a.z);
        if (w.stand.get(index(x, y, z))) {
            return index(x, y, z);
        }

        for (int dy = y; dy < y + 20; dy++) {
            if (inGrid(x, dy, z) && w.swim.get(index(x, dy, z))) {
                return index(x, dy, z);
            }
        }

        for (int dy = y; dy < y + 20; dy++) {
            if (inGrid(x, dy, z) && w.stand.get(index(x, dy, z))) {
                return index(x, dy, z);
            }
        }
        return -1;
    }

    /**
     * Fills out with the indices a walker at p can move to through its four horizontal neighbours
     * and returns how many there are.
     */
    private static int moves(Cells c, Walk w, int p, int[] out) {
        int x = dxOf(p), y = dyOf(p), z = dzOf(p);
        int n = 0;
        boolean swimming = w.swim.get(p);
        for (int s = 0; s < 4; s++) {
            int nx = x + (s == 0 ? 1 : s == 1 ? -1 : 0), nz = z + (s == 2 ? 1 : s == 3 ? -1 : 0);
            if (!swimming) {

                // Walking onto neighbour stand cells from one above down to DROP below. Several
                // levels can be added for one side. A step up needs room at y+2 over the current
                // cell, and a drop needs the neighbour column clear from the landing up to y+1.
                for (int dy = 1; dy >= -DROP; dy--) {
                    if (inGrid(nx, y + dy, nz) && w.stand.get(index(nx, y + dy, nz))) {
                        if (dy == 1 && !passes(c, x, y + 2, z)) {
                            continue;
                        }
                        if (dy < 0 && !open(c, nx, y + dy, y + 1, nz)) {
                            continue;
                        }
                        out[n++] = index(nx, y + dy, nz);
                    }
                }

                // Then looks down the neighbour column, at most 40 cells from y+1, for a swim cell
                // to drop into. It stops at the first blocking or BILE cell.
                for (int dy = y + 1; dy > y - 40 && inGrid(nx, dy, nz); dy--) {
                    if (w.swim.get(index(nx, dy, nz))) {
                        if (open(c, nx, dy, y + 1, nz)) {
                            out[n++] = index(nx, dy, nz);
                        }
                        break;
                    }
                    if (!passes(c, nx, dy, nz) || c.at(nx, dy, nz) == BILE) {
                        break;
                    }
                }
            } else {
                // Swimming: along the surface, or climbing out onto a stand cell one above, level
                // or one below.
                if (inGrid(nx, y, nz) && w.swim.get(index(nx, y, nz))) {
                    out[n++] = index(nx, y, nz);
                }
                for (int dy = 1; dy >= -1; dy--) {
                    if (inGrid(nx, y + dy, nz) && w.stand.get(index(nx, y + dy, nz))) {
                        if (dy >= 1 && !passes(c, x, y + 2, z)) {
                            continue;
                        }
                        out[n++] = index(nx, y + dy, nz);
                    }
                }
            }
        }
        return n;
    }

    /**
     * True when every cell from y0 to y1 inclusive at (x, z) can be passed. If y0 > y1 the range
     * is empty and the result is true.
     */
    private static boolean open(Cells c, int x, int y0, int y1, int z) {
        for (int y = y0; y <= y1; y++) {
            if (!passes(c, x, y, z)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A melee line is stopped by THIN, STEP and SOLID.
     */
    static boolean stopsBlow(byte k) {
        return k == THIN || k == STEP || k == SOLID;
    }

    /**
     * An arrow is stopped only by STEP and SOLID.
     */
    static boolean stopsArrow(byte k) {
        return k == STEP || k == SOLID;
    }

    /**
     * Steps cell by cell along the segment from a to b and tests each cell the line enters. Cells
     * covered by box are skipped, so the target's own cells never block. t values are fractions of
     * the segment, so t above 1 means b was passed.
     */
    public static boolean clear(Cells c, double ax, double ay, double az,
                                double bx, double by, double bz, boolean arrow, @Nullable double[] box) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        int x = (int) Math.floor(ax), y = (int) Math.floor(ay), z = (int) Math.floor(az);
        int ex = (int) Math.floor(bx), ey = (int) Math.floor(by), ez = (int) Math.floor(bz);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        // Distance in t to the first boundary crossing on each axis. An axis with no motion gets
        // MAX_VALUE, so it is never chosen. Example: ax 0.25 moving +2 in x gives tx = (1 - 0.25)
        // / 2 = 0.375 and ddx = 0.5.
        double tx = sx == 0 ? Double.MAX_VALUE : ((sx > 0 ? x + 1 : x) - ax) / dx;
        double ty = sy == 0 ? Double.MAX_VALUE : ((sy > 0 ? y + 1 : y) - ay) / dy;
        double tz = sz == 0 ? Double.MAX_VALUE : ((sz > 0 ? z + 1 : z) - az) / dz;
        double ddx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
        double ddy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
        double ddz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        // If the 512-step cap runs out, the line counts as clear.
        for (int guard = 0; guard < 512; guard++) {
            if (!inBox(box, x, y, z)) {
                byte k = c.at(x, y, z);
                if (arrow ? stopsArrow(k) : stopsBlow(k)) {
                    return false;
                }
            }
            if (x == ex && y == ey && z == ez) {
                return true;
            }
            // Advances on whichever axis crosses its boundary first. Ties go to x, then y.
            if (tx <= ty && tx <= tz) {
                if (tx > 1) {
                    return true;
                }
                x += sx;
                tx += ddx;
            } else if (ty <= tz) {
                if (ty > 1) {
                    return true;
                }
                y += sy;
                ty += ddy;
            } else {
                if (tz > 1) {
                    return true;
                }
                z += sz;
                tz += ddz;
            }
        }
        return true;
    }

    /**
     * Cells the box overlaps. The upper bound uses max minus 1e-9, so a box ending exactly at 2.0
     * stops at cell 1.
     */
    private static boolean inBox(@Nullable double[] box, int x, int y, int z) {
        return box != null && x >= Math.floor(box[0]) && x <= Math.floor(box[3] - 1e-9)
                && y >= Math.floor(box[1]) && y <= Math.floor(box[4] - 1e-9)
                && z >= Math.floor(box[2]) && z <= Math.floor(box[5] - 1e-9);
    }

    /**
     * Nine aim points: the box centre first, then the eight points at 15% and 85% along each axis.
     */
    private static double[][] aims(double[] b) {
        double[][] out = new double[9][];
        out[0] = new double[]{(b[0] + b[3]) * 0.5, (b[1] + b[4]) * 0.5, (b[2] + b[5]) * 0.5};
        int n = 1;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 2; k++) {
                    out[n++] = new double[]{
                        b[0] + (b[3] - b[0]) * (0.15 + 0.7 * i),
                        b[1] + (b[4] - b[1]) * (0.15 + 0.7 * j),
                        b[2] + (b[5] - b[2]) * (0.15 + 0.7 * k)
                    };
                }
            }
        }
        return out;
    }

    /**
     * Returns the distance from the best eye spot in cell p to its first clearly visible aim
     * point, or -1 if there is none. With reach above 0, eye spots whose nearest box point lies
     * beyond reach are skipped, and aim points beyond reach are swapped for that nearest point.
     */
    public static double hits(Cells c, Walk w, int p, double[] b, double reach, boolean arrow) {
        int x = dxOf(p), y = dyOf(p), z = dzOf(p);
        // A swimmer's eye sits 0.3 above the cell's base, a stander's EYE above it.
        double eyeY = w.swim.get(p) ? y + 0.3 : y + EYE;
        double best = -1;
        double[][] targets = aims(b);
        // Five eye spots: the cell centre, then the four combinations of 0.2 and 0.8 in x and z.
        for (int s = 0; s < 5; s++) {
            double ex = x + (s == 0 ? 0.5 : (s == 1 || s == 2 ? 0.2 : 0.8));
            double ez = z + (s == 0 ? 0.5 : (s == 1 || s == 3 ? 0.2 : 0.8));

            // Nearest point of the box to the eye, found by clamping each coordinate.
            double nx = Math.max(b[0], Math.min(b[3], ex));
            double ny = Math.max(b[1], Math.min(b[4], eyeY));
            double nz = Math.max(b[2], Math.min(b[5], ez));
            double near = Math.sqrt((nx - ex) * (nx - ex) + (ny - eyeY) * (ny - eyeY) + (nz - ez) * (nz - ez));
            if (reach > 0 && near > reach) {
                continue;
            }
            for (double[] t : targets) {
                double d = Math.sqrt((t[0] - ex) * (t[0] - ex) + (t[1] - eyeY) * (t[1] - eyeY) + (t[2] - ez) * (t[2] - ez));
                if (reach > 0 && d > reach) {
                    t = new double[]{nx, ny, nz};
                    d = near;
                }
                // The first clear aim point in list order decides this eye spot's distance, even
                // if a later one is nearer.
                if (clear(c, ex, eyeY, ez, t[0], t[1], t[2], arrow, b)) {
                    if (best < 0 || d < best) {
                        best = d;
                    }
                    break;
                }
            }
        }
        return best;
    }

    public static int hitFrom(Cells c, Walk w, double[] b, double reach, boolean arrow) {
        return hitFrom(c, w, b, reach, arrow, true);
    }

    public static int hitFrom(Cells c, Walk w, double[] b, double reach, boolean arrow, boolean nearest) {
        // Search radius around the box: 48 for an arrow with no reach limit, otherwise reach plus
        // 2 rounded up, so reach 3.0 gives 5. The y range goes 2 further down because eyes sit
        // above their cell.
        int r = arrow && reach <= 0 ? 48 : (int) Math.ceil(reach + 2);
        int x0 = (int) Math.floor(b[0]) - r, x1 = (int) Math.floor(b[3]) + r;
        int y0 = (int) Math.floor(b[1]) - r - 2, y1 = (int) Math.floor(b[4]) + r;
        int z0 = (int) Math.floor(b[2]) - r, z1 = (int) Math.floor(b[5]) + r;
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int dx = x0; dx <= x1; dx++) {
            for (int dy = y0; dy <= y1; dy++) {
                for (int dz = z0; dz <= z1; dz++) {
                    if (inGrid(dx, dy, dz)) {
                        int p = index(dx, dy, dz);
                        if (w.reached.get(p)) {
                            double d = hits(c, w, p, b, reach, arrow);
                            if (d >= 0 && d < bestD) {
                                // With nearest false, the first hitting cell in x, y, z scan order
                                // is returned.
                                if (!nearest) {
                                    return p;
                                }
                                bestD = d;
                                best = p;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Cube 1.2 across, centred on the cell centre moved 0.22 against (ox, oy, oz). sacSpots passes
     * the negated side, so the box leans towards the hers neighbour.
     */
    public static double[] sacBox(int x, int y, int z, int ox, int oy, int oz) {
        double mx = x + 0.5 - ox * 0.22, my = y + 0.5 - oy * 0.22, mz = z + 0.5 - oz * 0.22;
        return new double[]{mx - 0.6, my - 0.6, mz - 0.6, mx + 0.6, my + 0.6, mz + 0.6};
    }

    /**
     * Six face directions in the order down, up, -z, +z, -x, +x. A spot's side is its position
     * here.
     */
    static final int[][] SIX = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    // Each spot is stored as its cell index times 8 plus the index of the side in SIX.
    public static java.util.Set<Integer> sacSpots(Cells c, Walk w) {
        java.util.Set<Integer> out = new java.util.HashSet<>();
        // Skips the outer layer so the neighbour and opposite lookups stay inside the grid.
        for (int dx = X0 + 1; dx < X0 + SX - 1; dx++) {
            for (int dy = Y0 + 1; dy < Y0 + SY - 1; dy++) {
                for (int dz = Z0 + 1; dz < Z0 + SZ - 1; dz++) {
                    if (c.at(dx, dy, dz) != OPEN) {
                        continue;
                    }
                    for (int s = 0; s < 6; s++) {
                        int[] d = SIX[s];
                        // A side counts only if its neighbour is hers and the cell on the opposite
                        // side is OPEN.
                        if (!c.hers(dx + d[0], dy + d[1], dz + d[2])) {
                            continue;
                        }
                        if (c.at(dx - d[0], dy - d[1], dz - d[2]) != OPEN) {
                            continue;
                        }
                        double[] box = sacBox(dx, dy, dz, -d[0], -d[1], -d[2]);
                        // Melee check with REACH and a first-found search, since only whether any
                        // reached cell can strike matters.
                        if (hitFrom(c, w, box, REACH, false, false) >= 0) {
                            out.add(index(dx, dy, dz) * 8 + s);
                        }
                        // Only the first qualifying side is tested, and the loop stops there
                        // whether or not it could be hit.
                        break;
                    }
                }
            }
        }
        return out;
    }
}
