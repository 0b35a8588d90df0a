/*
 * Builds, for one eyeball and seed, a block-by-block description of a floating platform in a fixed
 * box around a heart point. The constructor works out the eyeball's unit facing and its
 * perpendicular, takes the floor height from the spire's top, sizes the arrays and runs draw. draw
 * runs its stages in a fixed order: current notches and clearance, rim shape, the flood fill in
 * keepJoined, floor columns, pupil pocket, glyph sill, raised arcs, kerb, pillars, and finally
 * cut, which groups solid cells into pieces with launch timings. Afterwards the public queries
 * only read the per-cell material and role bytes and the per-column flags and rise.
 */
package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.endoftimes.VoidTerrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The threshold, laid out once as data.
 *
 * <p>A box around the heart holds a material and a role for every cell, plus flags and a
 * rise per column. The floor is a noisy disc of {@link #RADIUS} around the heart, which
 * lies {@link #HEART} along the eyeball's facing; the gate's foot lies {@link #GATE}
 * along it. Pillars are placed on the inner floor, and all solid cells are finally cut
 * into assembly pieces.</p>
 *
 * @see VoidTerrain
 */
public final class ThresholdLayout {

    /**
     * Material codes stored per cell in mat. NONE marks an empty cell, and it is also what
     * material() and role() return for an index of -1.
     */
    public static final byte NONE = 0;
    public static final byte STONE = 1;
    public static final byte FLESH = 2;
    public static final byte IRIS = 3;
    public static final byte GLYPH = 4;
    public static final byte VEIN = 5;
    public static final byte IRIS_X = 6;

    /** A cell is part of the floor or a pillar's stem. */
    public static final byte BASE = 1;
    /** A cell is growth on top of a pillar. */
    public static final byte GROWTH = 2;
    /** A cell is on the rim. */
    public static final byte RIM = 4;
    /** A cell is in the pupil's pocket. */
    public static final byte POCKET = 8;

    /** Kinds of piece. */
    public static final int FLOOR = 0;
    /**
     * Piece kinds. cut fills the piece list in this order: all FLOOR pieces, then PILLAR, then
     * GROW, then EDGE.
     */
    public static final int PILLAR = 1;
    public static final int GROW = 2;
    public static final int EDGE = 3;

    /** Column flags. */
    public static final int COL_FLOOR = 1;
    /**
     * Bits OR-ed into one colFlags byte per column. All six fit in a byte because the highest is
     * 32.
     */
    public static final int COL_OPEN = 2;
    public static final int COL_INNER = 4;
    public static final int COL_TRACK = 8;
    public static final int COL_PILLAR = 16;
    public static final int COL_KERB = 32;

    /** Distance from the eyeball to the heart along its facing. */
    public static final double HEART = 29.5;
    /** Base radius of the rim around the heart. */
    public static final double RADIUS = 19.5;
    /** Distance from the eyeball to the gate's foot along its facing. */
    public static final double GATE = 17.5;

    /**
     * Public frame values, all fixed once the constructor finishes.
     */
    public final VoidTerrain.Eyeball eyeball;
    /**
     * Centre of the eyeball's block in x and z. along and across measure from this point.
     */
    public final double ex, ez;
    /**
     * Unit horizontal facing. The constructor expects a non-zero facing, because it divides by the
     * facing's length.
     */
    public final double px, pz;
    /**
     * Perpendicular to the facing, which is the facing turned a quarter turn in the horizontal
     * plane.
     */
    public final double qx, qz;
    /**
     * Top layer of the floor, equal to the spire's top. Standing height is floorY + 1, plus the
     * column's rise.
     */
    public final int floorY;
    public final Vec3 heart;
    public final Vec3 gateFoot;
    public final VoidTerrain.Spire spire;

    /**
     * Lower corner of the box in world coordinates, and its size in cells.
     */
    final int x0, y0, z0;
    final int sx, sy, sz;
    /**
     * Per-cell material and role, laid out as index() describes. Both arrays always have the same
     * length.
     */
    private final byte[] mat;
    private final byte[] role;
    /**
     * Per-column flags and rise, addressed by col(). Only the arc stage sets a rise, and it only
     * sets it to 1.
     */
    private final byte[] colFlags;
    private final byte[] colRise;
    private final List<Piece> pieces = new ArrayList<>();
    /**
     * For each column, the lowest height of a current above floorY + 1. Float.MAX_VALUE means no
     * current passes over. draw fills it and placePillars reads it.
     */
    private float[] clearance;
    /**
     * Centre of each placed pillar at standing height. cut uses the list position as the pillar
     * number when it groups cells.
     */
    private final List<Vec3> pillars = new ArrayList<>();

    /** One assembly piece: its cells, their middle, and its launch timing. */
    public record Piece(int index, int kind, int[] cells, double cx, double cy, double cz, int launch, int rise, double depth) {}

    /**
     * The arrays must be allocated before draw runs, because every stage of draw writes into them.
     */
    private ThresholdLayout(VoidTerrain.Eyeball e, int seed) {
        this.eyeball = e;
        this.ex = e.cx() + 0.5;
        this.ez = e.cz() + 0.5;
        // Divides the facing by its length to get the unit frame. A zero facing would give NaN
        // here.
        double l = Math.sqrt(e.px() * e.px() + e.pz() * e.pz());
        this.px = e.px() / l;
        this.pz = e.pz() / l;
        this.qx = -pz;
        this.qz = px;
        this.spire = VoidTerrain.spire(e.ai(), e.aj(), seed);
        this.floorY = spire.top();
        this.heart = new Vec3(ex + px * HEART, floorY + 1, ez + pz * HEART);
        this.gateFoot = new Vec3(ex + px * GATE, floorY + 1, ez + pz * GATE);

        // reach is ceil(23.5) = 24, so sx = sz = 49 and the box covers the heart's block ±24 in x
        // and z.
        int reach = (int) Math.ceil(RADIUS + 4);
        x0 = (int) Math.floor(heart.x) - reach;
        z0 = (int) Math.floor(heart.z) - reach;
        sx = reach * 2 + 1;
        sz = reach * 2 + 1;
        // The box spans floorY - 12 to floorY + 13. Floor depth is at most 8 and a stalactite adds
        // at most 4, so the lowest cell written is exactly y0. Pillars reach at most floorY + 8.
        y0 = floorY - 12;
        sy = 14 + 12;
        mat = new byte[sx * sy * sz];
        role = new byte[sx * sy * sz];
        colFlags = new byte[sx * sz];
        colRise = new byte[sx * sz];
        draw(seed);
    }

    /** The heart's position, without building the layout. */
    public static Vec3 heartOf(VoidTerrain.Eyeball e, int seed) {
        // Repeats the constructor's arithmetic so the result matches heart exactly, but skips
        // allocating and drawing the box.
        double l = Math.sqrt(e.px() * e.px() + e.pz() * e.pz());
        return new Vec3(e.cx() + 0.5 + e.px() / l * HEART, VoidTerrain.spire(e.ai(), e.aj(), seed).top() + 1, e.cz() + 0.5 + e.pz() / l * HEART);
    }

    public static ThresholdLayout of(VoidTerrain.Eyeball e, int seed) {
        return new ThresholdLayout(e, seed);
    }

    /**
     * Returns -1 outside the box. Otherwise the index runs with x fastest, then z, then y.
     * Example: the cell at (x0+2, y0+1, z0+3) gives (1*49+3)*49+2 = 2550.
     */
    public int index(int x, int y, int z) {
        int lx = x - x0;
        int ly = y - y0;
        int lz = z - z0;
        if (lx < 0 || ly < 0 || lz < 0 || lx >= sx || ly >= sy || lz >= sz) {
            return -1;
        }
        return (ly * sz + lz) * sx + lx;
    }

    /**
     * Inverse of index() for 0 to cellCount()-1. It does not check the range.
     */
    public BlockPos pos(int index) {
        int lx = index % sx;
        int rest = index / sx;
        int lz = rest % sz;
        int ly = rest / sz;
        return new BlockPos(x0 + lx, y0 + ly, z0 + lz);
    }

    public int cellCount() {
        return mat.length;
    }

    public byte material(int index) {
        // A negative index reads as NONE, so the result of index() can be passed straight in
        // without a check.
        return index < 0 ? NONE : mat[index];
    }

    public byte role(int index) {
        return index < 0 ? NONE : role[index];
    }

    public List<Piece> pieces() {
        return pieces;
    }

    public List<Vec3> pillars() {
        return pillars;
    }

    /**
     * Column index, which is the same as the low part of index(). Returns -1 outside the box.
     */
    private int col(int x, int z) {
        int lx = x - x0;
        int lz = z - z0;
        if (lx < 0 || lz < 0 || lx >= sx || lz >= sz) {
            return -1;
        }
        return lz * sx + lx;
    }

    public int flags(int x, int z) {
        int c = col(x, z);
        return c < 0 ? 0 : colFlags[c];
    }

    public int standY(int x, int z) {
        int c = col(x, z);
        // Integer.MIN_VALUE marks a column with no floor. Otherwise the result is one above the
        // floor top, plus the column's rise.
        return (c >= 0 && (colFlags[c] & COL_FLOOR) != 0) ? floorY + 1 + colRise[c] : Integer.MIN_VALUE;
    }

    public boolean inner(double x, double z) {
        // Floors the point to its column, so any point inside a block reads that block's flags.
        return (flags((int) Math.floor(x), (int) Math.floor(z)) & COL_INNER) != 0;
    }

    /** Horizontal distance of a point from the heart. */
    public double fromHeart(double x, double z) {
        double dx = x - heart.x;
        double dz = z - heart.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Checks every pillar centre, comparing squared distances against gap + 1.6. Example: gap 2
     * returns true within 3.6 blocks of any centre.
     */
    public boolean nearPillar(double x, double z, double gap) {
        for (Vec3 p : pillars) {
            double dx = p.x - x;
            double dz = p.z - z;
            // Squared distances are compared here so no square root is needed.
            if (dx * dx + dz * dz < (gap + 1.6) * (gap + 1.6)) {
                return true;
            }
        }
        return false;
    }

    // ============================== frames ===============================

    public double along(double x, double z) {
        // Signed distance along the facing from the eyeball centre. The heart lies at along 29.5
        // and across 0.
        return (x - ex) * px + (z - ez) * pz;
    }

    /**
     * Signed sideways distance, measured along the perpendicular (qx, qz).
     */
    public double across(double x, double z) {
        return (x - ex) * qx + (z - ez) * qz;
    }

    /**
     * Inverse of along and across, placed at standing height. For example, at(GATE, 0) equals
     * gateFoot.
     */
    public Vec3 at(double along, double across) {
        return new Vec3(ex + px * along + qx * across, floorY + 1, ez + pz * along + qz * across);
    }

    // ============================= queries ===============================

    /** Standing spots on open inner columns that hold no pillar. */
    public List<BlockPos> innerStands() {
        // Kerb columns are never returned: a kerb needs an edge of at most 1.0, while an inner
        // column needs an edge above 3.6.
        List<BlockPos> list = new ArrayList<>();
        for (int lz = 0; lz < sz; lz++) {
            for (int lx = 0; lx < sx; lx++) {
                int c = lz * sx + lx;
                // A column must have both OPEN and INNER set, and must not hold a pillar.
                if ((colFlags[c] & (COL_OPEN | COL_INNER)) == (COL_OPEN | COL_INNER) && (colFlags[c] & COL_PILLAR) == 0) {
                    list.add(new BlockPos(x0 + lx, floorY + 1 + colRise[c], z0 + lz));
                }
            }
        }
        return list;
    }

    /**
     * Whether a cell of {@code role} may be placed: always on air, and on membrane only
     * when it belongs to the pocket.
     */
    public static boolean fits(byte role, boolean isAir, boolean isMembrane) {
        // && binds tighter than ||, so membrane is accepted only when the role carries the POCKET
        // bit.
        return isAir || (role & POCKET) != 0 && isMembrane;
    }

    // ============================ the shape ==============================

    private void draw(int seed) {
        // * and + bind tighter than ^, so this computes seed ^ (ri*7349 + rj*4001).
        int salt = seed ^ eyeball.ri() * 7349 + eyeball.rj() * 4001;
        int top = floorY;
        double spR = spire.r();
        double scx = spire.cx() + 0.5;
        double scz = spire.cz() + 0.5;
        // Along-distance of the spire's near edge. The rim, the arcs, the kerb and the pillars are
        // all kept a few blocks short of it.
        double summitNear = along(scx, scz) - spR;

        // Currents passing close to the floor notch it out, and lower the clearance
        // recorded above each column they pass over.
        float[] clear = new float[sx * sz];
        // Starts every column with no current overhead, so lower() can only ever decrease values.
        Arrays.fill(clear, Float.MAX_VALUE);
        boolean[] notch = new boolean[sx * sz];
        for (VoidTerrain.Current c : VoidTerrain.currentsNear(heart.x, heart.z, seed, 1)) {
            // The number of samples grows with the current's length, with a minimum of 40 so short
            // currents are still sampled evenly.
            int n = Math.max(40, (int) (c.length() * 2.0));
            for (int k = 0; k <= n; k++) {
                Vec3 p = c.at(k / (double) n);
                // Skips samples outside a square of RADIUS + 6 around the heart, which is slightly
                // wider than the box's reach of 24.
                if (Math.abs(p.x - heart.x) > RADIUS + 6 || Math.abs(p.z - heart.z) > RADIUS + 6) {
                    continue;
                }
                // Height of the sample above standing level. Example: a sample at top + 3 gives
                // over = 2. That does not notch the floor, but it lowers the clearance to 2, which
                // makes the column a track later.
                float over = (float) (p.y - (top + 1));
                // A current between 9.5 below and 1 above standing level cuts through the floor,
                // so a disc of radius 2.6 is notched out.
                if (over > -9.5f && over < 1) {
                    mark(notch, p.x, p.z, 2.6);
                }
                if (over > -9.5f) {
                    lower(clear, p.x, p.z, 2.6, over);
                }
            }
        }
        // Kept for placePillars, which runs later in draw.
        clearance = clear;

        // The rim: RADIUS around the heart, wobbled by angular and per-cell noise.
        double[] edge = new double[sx * sz];
        for (int lz = 0; lz < sz; lz++) {
            for (int lx = 0; lx < sx; lx++) {
                int x = x0 + lx;
                int z = z0 + lz;
                int c = lz * sx + lx;
                double cx = x + 0.5;
                double cz = z + 0.5;
                double u = along(cx, cz) - HEART;
                double v = across(cx, cz);
                double d = Math.sqrt(u * u + v * v);
                double theta = Math.atan2(v, u);
                // Three noise terms wobble the rim by at most ±1.2, ±0.5 and ±0.4, so the rim lies
                // between 17.4 and 21.6 from the heart. edge is positive inside the rim.
                double rim = RADIUS + 2.4 * (ring(theta, salt, 5) - 0.5) + 1.0 * (ring(theta, salt + 11, 17) - 0.5) + 0.8 * (rnd(x, 3, z, salt) - 0.5);
                edge[c] = rim - d;
                // A column becomes floor only if it is inside the rim, not notched, and at least
                // 0.8 spire radii from the spire's centre.
                if (d <= rim && !notch[c] && Math.hypot(cx - scx, cz - scz) >= spR * 0.8) {
                    colFlags[c] |= COL_FLOOR;
                    // A floor column with a current less than 4.5 blocks overhead becomes a track.
                    // Arcs, the kerb and pillars all avoid tracks.
                    if (clear[c] < 4.5f) {
                        colFlags[c] |= COL_TRACK;
                    }
                }
            }
        }
        // Must run after FLOOR is set and before the floor loop, because it zeroes the flags of
        // every cut-off column.
        keepJoined();

        // ---- The floor. ----
        double eyeHorizon = Math.sqrt(268.75);
        for (int lz = 0; lz < sz; lz++) {
            for (int lx = 0; lx < sx; lx++) {
                int c = lz * sx + lx;
                if ((colFlags[c] & COL_FLOOR) == 0) {
                    continue;
                }
                int x = x0 + lx;
                int z = z0 + lz;
                double cx = x + 0.5;
                double cz = z + 0.5;
                double u = along(cx, cz) - HEART;
                double v = across(cx, cz);
                double d = Math.sqrt(u * u + v * v);
                double theta = Math.atan2(v, u);
                // Open columns lie beyond the eyeball's horizon and clear of the spire.
                double fromEye = Math.hypot(x - eyeball.cx() + 0.5, z - eyeball.cz() + 0.5);
                double sd = Math.hypot(cx - scx, cz - scz);
                // OPEN requires 0.35 beyond the horizon and 1.15 spire radii from the spire's
                // centre.
                boolean open = fromEye > eyeHorizon + 0.35 && sd > spR * 1.15;
                if (open) {
                    colFlags[c] |= COL_OPEN;
                }
                // Inner columns keep a wider margin from the rim, the spire and the eyeball.
                if (edge[c] > 3.6 && sd > spR * 1.15 + 1.5 && fromEye > eyeHorizon + 1.0) {
                    colFlags[c] |= COL_INNER;
                }
                // The surface layer.
                set(x, top, z, surface(x, z, d, theta, salt), BASE);

                // Depth is greatest at the heart and thins towards the rim, with noise.
                double f = Math.max(0, 1 - (d / RADIUS) * (d / RADIUS));
                // Depth is between 5 and 8 at the heart and exactly 1 at or beyond RADIUS.
                int depth = 1 + (int) Math.round(5.5 * Math.pow(f, 0.7) * (0.7 + 0.6 * rnd(x, 7, z, salt)));
                for (int y = top - 1; y >= top - depth; y--) {
                    // Below the surface, about 12% of cells are veins.
                    byte m = rnd(x, y, z, salt + 13) < 0.12 ? VEIN : STONE;
                    set(x, y, z, m, BASE);
                }
                // Occasional stalactites hang under the deeper columns.
                if (depth >= 3 && rnd(x, 17, z, salt) < 0.07) {
                    int hang = 1 + (int) (rnd(x, 19, z, salt) * 4);
                    for (int k = 1; k <= hang; k++) {
                        set(x, top - depth - k, z, k == hang ? VEIN : STONE, BASE);
                    }
                }
                // Near the rim, between the gate side and the summit, the column is
                // marked as rim.
                double a = along(cx, cz);
                // Only cells that already exist, from top - 8 to top + 2, get the RIM bit. The
                // along window runs from RADIUS + 4 up to 3 short of the spire.
                if (edge[c] < 2.2 && a < summitNear - 3 && a > RADIUS + 4) {
                    for (int y = top - 8; y <= top + 2; y++) {
                        int i = index(x, y, z);
                        if (i >= 0 && mat[i] != NONE) {
                            role[i] |= RIM;
                        }
                    }
                }
            }
        }

        // ---- The pupil: where the eyeball's shell meets the floor. ----
        for (int lz = 0; lz < sz; lz++) {
            // Where the shell crosses the surface layer, the top two cells become stone. Only the
            // cells inside the shell get POCKET. This overwrites both the surface material and any
            // RIM bit on those cells.
            for (int lx = 0; lx < sx; lx++) {
                int x = x0 + lx;
                int z = z0 + lz;
                if (pupilAt(x, top, z)) {
                    for (int y = top - 1; y <= top; y++) {
                        set(x, y, z, STONE, pupilAt(x, y, z) ? (byte) (BASE | POCKET) : BASE);
                    }
                }
            }
        }

        // ---- A glyph sill across the gate, leaving the pocket alone. ----
        double sillHalf = Math.sqrt(113.75);
        // Samples every half block across, at three offsets along. Flooring the sample points
        // would otherwise leave gaps in a diagonal line.
        for (double v = -sillHalf; v <= sillHalf; v += 0.5) {
            for (double w = -0.5; w <= 0.5; w += 0.5) {
                Vec3 p = at(GATE + 0.7 + w, v);
                int x = (int) Math.floor(p.x);
                int z = (int) Math.floor(p.z);
                int i = index(x, top, z);
                // Only the material changes. Empty cells and pocket cells are left as they are,
                // and roles are kept.
                if (i >= 0 && mat[i] != NONE && (role[i] & POCKET) == 0) {
                    mat[i] = GLYPH;
                }
            }
        }
        // ---- Three raised arcs, tapering at their ends. ----
        for (int k = 0; k < 3; k++) {
            // The arc centres are angles from the facing, jittered by ±0.2: near +1.45, near
            // -1.45, and π, which points back towards the eyeball.
            double mid = (k == 0 ? 1.45 : k == 1 ? -1.45 : Math.PI) + (rnd(k, 23, 0, salt) - 0.5) * 0.4;
            // Each arc spans between 0.26 and 0.38 radians either side of its centre, in a band
            // 14.3 to 16.9 from the heart.
            double half = 0.26 + rnd(k, 29, 0, salt) * 0.12;
            double r0 = GATE - 3.2;
            double r1 = GATE - 0.6;
            for (int lz = 0; lz < sz; lz++) {
                for (int lx = 0; lx < sx; lx++) {
                    int c = lz * sx + lx;
                    // Arcs only go on open columns that are not tracks and lie at least 1.2 inside
                    // the rim.
                    if ((colFlags[c] & COL_OPEN) == 0 || (colFlags[c] & COL_TRACK) != 0) {
                        continue;
                    }
                    if (edge[c] < 1.2) {
                        continue;
                    }
                    int x = x0 + lx;
                    int z = z0 + lz;
                    double u = along(x + 0.5, z + 0.5) - HEART;
                    double v = across(x + 0.5, z + 0.5);
                    double d = Math.sqrt(u * u + v * v);
                    double dth = angleDiff(Math.atan2(v, u), mid);
                    // taper is 1 at the arc's centre and 0 at its ends. Cells with taper ≤ 0 are
                    // skipped.
                    double taper = 1 - Math.abs(dth) / half;
                    if (taper <= 0) {
                        continue;
                    }
                    // The band narrows towards the ends. Example: taper 0.5 keeps d between 14.9
                    // and 16.5.
                    if (d < r0 + (1 - taper) * 1.2 || d > r1 - (1 - taper) * 0.8) {
                        continue;
                    }
                    // Kept back from the summit and from the gate.
                    if (along(x + 0.5, z + 0.5) > summitNear - 4 || along(x + 0.5, z + 0.5) < RADIUS + 2) {
                        continue;
                    }
                    int under = index(x, top, z);
                    // The raised cell inherits RIM from the surface cell below, so rim arcs are
                    // cut together with the rim.
                    byte r = (byte) (BASE | (under >= 0 ? role[under] & RIM : 0));
                    set(x, top + 1, z, taper < 0.2 || d > r1 - 1 ? GLYPH : surface(x, z, d, Math.atan2(v, u), salt), r);
                    // Raises standY and innerStands for this column by one block.
                    colRise[c] = 1;
                }
            }
        }

        // ---- The kerb. ----
        for (int lz = 0; lz < sz; lz++) {
            for (int lx = 0; lx < sx; lx++) {
                int c = lz * sx + lx;
                // The kerb uses the same open, non-track test as the arcs, but applies it within
                // 1.0 of the rim edge.
                if ((colFlags[c] & COL_OPEN) == 0 || (colFlags[c] & COL_TRACK) != 0) {
                    continue;
                }
                if (edge[c] > 1.0) {
                    continue;
                }
                int x = x0 + lx;
                int z = z0 + lz;
                double a = along(x + 0.5, z + 0.5);
                // The kerb is kept out of the approach from the gate side and back from the spire.
                if (a > summitNear - 2.5 || a < RADIUS + 1) {
                    continue;
                }
                double u = a - HEART;
                double v = across(x + 0.5, z + 0.5);
                // Angular noise leaves gaps wherever it falls below 0.34.
                if (ring(Math.atan2(v, u), salt + 31, 9) < 0.34) {
                    continue;
                }
                set(x, top + 1 + colRise[c], z, STONE, (byte) (BASE | RIM));
                // The kerb is stacked on top of any arc, and the column is flagged so that pillar
                // footprints avoid it.
                colFlags[c] |= COL_KERB;
            }
        }

        // Pillars need the kerb flags, the clearance and the rim roles already in place. cut needs
        // every cell and every pillar, so it runs last.
        placePillars(salt, summitNear);
        cut(salt);
    }

    /** A shell 14 to 17 blocks from the eyeball's centre, in a narrow cone along its facing. */
    private boolean pupilAt(int x, int y, int z) {
        // The offset is measured from the eyeball block's corner plus half a block in each axis.
        double dx = x - eyeball.cx() + 0.5;
        double dy = y - eyeball.cy() + 0.5;
        double dz = z - eyeball.cz() + 0.5;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The horizontal projection of the offset onto the eyeball's raw facing, divided by the
        // full 3D distance. The max guards against division by zero at the centre.
        double along = (dx * eyeball.px() + dz * eyeball.pz()) / Math.max(d, 1e-6);
        return d > 14 && d <= 17 && along > 0.93;
    }

    /**
     * The floor surface, worked from the heart outwards: a stone centre ringed with
     * glyphs, cracks, an iris of fibre with rune sockets and flesh patches, then glyph
     * rings and flesh-spotted stone out to the rim.
     */
    private byte surface(int x, int z, double d, double theta, int salt) {
        // The bands are checked from the heart outwards. Each return ends the test, so earlier
        // bands win over later ones.
        double pupil = 3.6;
        if (d < pupil) {
            return rnd(x, 41, z, salt) < 0.06 ? VEIN : STONE;
        }
        // The glyph ring from 3.6 to 4.65 is tested before cracks, so cracks never break it.
        if (d < pupil + 1.05) {
            return GLYPH;
        }
        if (crack(x, z, salt)) {
            return VEIN;
        }
        // The iris zone runs from 4.65 to 13.6 from the heart.
        if (d < GATE - 3.9) {
            // A broken glyph ring through the iris.
            if (d > 9.0 && d < 9.9) {
                return ring(theta, salt + 5, 23) > 0.36 ? GLYPH : STONE;
            }
            // Rune sockets appear only between 5.6 and 8 or between 11 and 12.6, which keeps them
            // off the broken glyph ring.
            if (d > pupil + 2 && (d < 8 || d > 11) && d < 12.6) {
                // A rune socket, at a hashed point in its grid cell.
                if (rune(x, z, salt)) {
                    return GLYPH;
                }
            }
            // Unit direction from the heart, which is safe because d is at least 4.65 here. Noise
            // sampled on the direction varies with angle only, which gives radial streaks.
            double ux = (x + 0.5 - heart.x) / d;
            double uz = (z + 0.5 - heart.z) / d;
            // Stone patches appear where both the angular noise and the local noise are high.
            if (noise(ux * 4.5 + 9, uz * 4.5 + 9, salt + 111) > 0.66 && noise(x / 2.6, z / 2.6, salt + 113) > 0.42) {
                return STONE;
            }
            if (d > 10.4 && noise(ux * 6 - 5, uz * 6 - 5, salt + 117) > 0.7 && noise(x / 2.4, z / 2.4, salt + 119) > 0.45) {
                return FLESH;
            }
            return fibre(x, z);
        }
        // A plain stone band from 13.6 to 15.2.
        if (d < GATE - 2.3) {
            return STONE;
        }
        // A gapped glyph ring from 15.2 to 16.1. Outside it, a second set of cracks and stone
        // spotted with flesh run out to the rim.
        if (d < GATE - 1.4) {
            return ring(theta, salt + 9, 31) > 0.3 ? GLYPH : STONE;
        }
        if (crack(x, z, salt + 3)) {
            return VEIN;
        }
        return noise(x / 3.4, z / 3.4, salt + 7) > 0.6 ? FLESH : STONE;
    }

    /** Iris fibre, its grain chosen by whether the cell lies further from the heart in x or in z. */
    private byte fibre(int x, int z) {
        // IRIS_X where the cell's x distance from the heart exceeds its z distance. Ties give
        // IRIS.
        return Math.abs(x + 0.5 - heart.x) > Math.abs(z + 0.5 - heart.z) ? IRIS_X : IRIS;
    }

    /** Rune sockets: a 5-block grid, one socket at a hashed offset in most cells. */
    private static boolean rune(int x, int z, int salt) {
        // floorDiv keeps negative coordinates in the right 5-block cell.
        int gx = Math.floorDiv(x, 5);
        int gz = Math.floorDiv(z, 5);
        int h = hash(gx, 131, gz, salt);
        // Two hash bits skip about one cell in four. The socket sits 1 to 3 blocks into the cell
        // on each axis, so never on a cell's edge. Example: gx = 2 allows x of 11, 12 or 13.
        return ((h >>> 8) & 3) != 0 && x == gx * 5 + 1 + Math.floorMod(h, 3) && z == gz * 5 + 1 + Math.floorMod((h >> 4), 3);
    }

    private static boolean crack(int x, int z, int salt) {
        // A crack is a thin contour where noise crosses 0.5, with a width of 0.035 to 0.055 that
        // varies with a second noise.
        double n = noise(x / 5.3, z / 5.3, salt + 101);
        double m = noise(x / 3.1 + 7.7, z / 3.1 - 2.2, salt + 103);
        // Compares how far the first noise is from 0.5 against the crack width.
        return Math.abs(n - 0.5) < 0.035 + 0.02 * m;
    }

    private void placePillars(int salt, double summitNear) {
        // Each candidate stores its along and across position and a random sort key. Sorting by
        // the key gives a shuffled order that is the same for the same salt.
        List<double[]> candidates = new ArrayList<>();
        for (int lz = 0; lz < sz; lz++) {
            for (int lx = 0; lx < sx; lx++) {
                int x = x0 + lx;
                int z = z0 + lz;
                if ((flags(x, z) & COL_INNER) == 0) {
                    continue;
                }
                double u = along(x + 0.5, z + 0.5);
                double v = across(x + 0.5, z + 0.5);
                double d = fromHeart(x + 0.5, z + 0.5);
                // Only in a band around the heart.
                if (d < 8.5 || d > 17.0) {
                    continue;
                }
                // The approach from the gate is kept clear.
                if (u < RADIUS + 3 && Math.abs(v) < 12.5) {
                    continue;
                }
                if (u > summitNear - 3) {
                    continue;
                }
                // Candidates are inner columns 8.5 to 17 from the heart, outside the approach
                // corridor, and at least 3 short of the spire.
                candidates.add(new double[]{u, v, rnd(x, 55, z, salt)});
            }
        }
        // At most seven, in random order, spaced apart and with clearance above them.
        candidates.sort(Comparator.comparingDouble(c -> c[2]));
        // k counts pillars actually placed, so each pillar's shape depends on its placement order
        // rather than on the candidate.
        int k = 0;
        for (double[] cand : candidates) {
            // Stops once seven pillars are placed.
            if (pillars.size() >= 7) {
                break;
            }
            Vec3 p = at(cand[0], cand[1]);
            int bx = (int) Math.floor(p.x);
            int bz = (int) Math.floor(p.z);
            boolean spaced = true;
            for (Vec3 q : pillars) {
                // The candidate must be more than 7.5 blocks from every pillar already placed.
                spaced &= Math.hypot(q.x - (bx + 0.5), q.z - (bz + 0.5)) > 7.5;
            }
            if (!spaced) {
                continue;
            }
            // height is 3 to 5 and growth is 2 to 3.
            boolean wide = rnd(k, 59, 0, salt) < 0.5;
            int height = 3 + (int) (rnd(k, 61, 0, salt) * 3);
            int growth = 2 + (int) (rnd(k, 67, 0, salt) * 2);
            boolean ok = true;
            // Tests a 5x5 footprint. The ok && in both loop conditions stops the scan at the first
            // failure.
            for (int dx = -2; ok && dx <= 2; dx++) {
                for (int dz = -2; ok && dz <= 2; dz++) {
                    int f = flags(bx + dx, bz + dz);
                    int c = col(bx + dx, bz + dz);
                    // Every footprint column must be inside the box, open and not a kerb. c >= 0
                    // is tested before clearance[c] is read. The clearance must exceed the full
                    // height plus 2.5: for example, height 4 and growth 3 need more than 9.5. The
                    // inner 3x3 must also have no RIM under its surface.
                    ok &= (f & COL_OPEN) != 0 && (f & COL_KERB) == 0 && c >= 0 && clearance[c] > height + growth + 2.5f
                        && (Math.abs(dx) > 1 || Math.abs(dz) > 1 || (role(index(bx + dx, floorY, bz + dz)) & RIM) == 0);
                }
            }
            if (!ok) {
                continue;
            }
            // The pillar is recorded before its cells are written, so its list position matches
            // the group that cut later gives it.
            pillars.add(new Vec3(bx + 0.5, floorY + 1, bz + 0.5));
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    boolean corner = dx != 0 && dz != 0;
                    // A narrow pillar keeps dx and dz in {-1, 0}, which is a 2x2 block. A wide
                    // pillar drops the corners, which is a plus shape of 5 columns.
                    if ((!wide && (dx == 1 || dz == 1)) || (wide && corner)) {
                        continue;
                    }
                    int x = bx + dx;
                    int z = bz + dz;
                    int c = col(x, z);
                    // col() cannot return -1 here, because the footprint check already passed for
                    // every one of these columns.
                    colFlags[c] |= COL_PILLAR;
                    // Each column's stem is 0 to 2 below height, so stems are at least one block
                    // tall.
                    int h = height - (int) (rnd(x, 71, z, salt) * 2.2);
                    // A glyph band sits at the second block of the stem.
                    for (int y = 1; y <= Math.max(1, h); y++) {
                        set(x, floorY + y, z, y == 2 ? GLYPH : STONE, BASE);
                    }
                    // Growth sits on top of the stem, up to g, with a glyph band one below its
                    // top.
                    int g = h + growth - (int) (rnd(x, 73, z, salt) * 1.6);
                    for (int y = Math.max(1, h) + 1; y <= g; y++) {
                        set(x, floorY + y, z, y == g - 1 ? GLYPH : STONE, GROWTH);
                    }
                }
            }
            // Advanced only when a pillar is placed.
            k++;
        }
    }

    // ============================== assembly ==============================

    /**
     * Cuts the solid cells into pieces.
     *
     * <p>Floor cells go to the nearest of a jittered set of seeds, pillar stems and
     * growth to their nearest pillar, and rim cells into forty arcs by angle. Floor
     * pieces launch by distance from the gate's foot.</p>
     */
    private void cut(int salt) {
        // The seeds: a jittered grid over the box. Pillars are not seeds.
        List<double[]> seeds = new ArrayList<>();
        // Seeds are one per 4.6-block grid square, each jittered anywhere within its square.
        double step = 4.6;
        for (double gx = x0; gx < x0 + sx; gx += step) {
            for (double gz = z0; gz < z0 + sz; gz += step) {
                int ix = (int) Math.floor(gx);
                int iz = (int) Math.floor(gz);
                // The jitter is hashed from the floored grid point, so the seeds are the same for
                // the same salt.
                double sxj = gx + rnd(ix, 81, iz, salt) * step;
                double szj = gz + rnd(ix, 83, iz, salt) * step;
                // Seeds that fall off the floor are dropped.
                if ((flags((int) Math.floor(sxj), (int) Math.floor(szj)) & COL_FLOOR) != 0) {
                    seeds.add(new double[]{sxj, szj});
                }
            }
        }
        // Guarantees at least one seed, so the default seed of 0 in seedOf is always valid.
        if (seeds.isEmpty()) {
            seeds.add(new double[]{heart.x, heart.z});
        }
        List<List<Integer>> floorCells = new ArrayList<>();
        for (int k = 0; k < seeds.size(); k++) {
            floorCells.add(new ArrayList<>());
        }
        List<List<Integer>> pillarCells = new ArrayList<>();
        List<List<Integer>> growCells = new ArrayList<>();
        for (int k = 0; k < pillars.size(); k++) {
            pillarCells.add(new ArrayList<>());
            growCells.add(new ArrayList<>());
        }

        // Seed choice is made per column, so every cell in a column joins the same floor piece.
        int[] seedOf = new int[sx * sz];
        for (int lz = 0; lz < sz; lz++) {
            for (int lx = 0; lx < sx; lx++) {
                int x = x0 + lx;
                int z = z0 + lz;
                double cx = x + 0.5;
                double cz = z + 0.5;
                // Each column gets one wobble, added for even-numbered seeds and subtracted for
                // odd-numbered ones, so piece borders wander.
                double wob = (rnd(x, 87, z, salt) - 0.5) * 0.8;
                int best = 0;
                double bd = Double.MAX_VALUE;
                for (int k = 0; k < seeds.size(); k++) {
                    double dx = seeds.get(k)[0] - cx;
                    double dz = seeds.get(k)[1] - cz;
                    double dd;
                    // Skips seeds whose plain squared distance already exceeds the best by more
                    // than 40. This saves the square root for far seeds.
                    if ((dd = dx * dx + dz * dz) > bd + 40) {
                        continue;
                    }
                    // The wobbled distance is squared again so it can be compared with bd.
                    dd = Math.sqrt(dd) + wob * (k % 2 == 0 ? 1 : -1);
                    dd *= dd;
                    if (dd < bd) {
                        bd = dd;
                        best = k;
                    }
                }
                seedOf[lz * sx + lx] = best;
            }
        }
        // Cells above floorY in pillar columns go to their nearest pillar, split into stem and
        // growth by the GROWTH bit. Every other solid cell, including arcs, the kerb and
        // stalactites, goes to its column's seed.
        for (int ly = 0; ly < sy; ly++) {
            for (int lz = 0; lz < sz; lz++) {
                for (int lx = 0; lx < sx; lx++) {
                    int i = (ly * sz + lz) * sx + lx;
                    if (mat[i] == NONE) {
                        continue;
                    }
                    int y = y0 + ly;
                    if ((colFlags[lz * sx + lx] & COL_PILLAR) != 0 && y > floorY) {
                        int k = nearestPillar(x0 + lx + 0.5, z0 + lz + 0.5);
                        ((role[i] & GROWTH) != 0 ? growCells : pillarCells).get(k).add(i);
                    } else {
                        floorCells.get(seedOf[lz * sx + lx]).add(i);
                    }
                }
            }
        }

        // Floor launches follow distance from the gate's foot, scaled by the farthest piece.
        double far = 1;
        // far starts at 1, so the division below never divides by zero or by a tiny distance.
        for (List<Integer> cells : floorCells) {
            if (!cells.isEmpty()) {
                far = Math.max(far, distanceFromGate(middle(cells)));
            }
        }

        List<Piece> floors = new ArrayList<>();
        for (List<Integer> cells : floorCells) {
            if (cells.isEmpty()) {
                continue;
            }
            double[] m = middle(cells);
            double wave = distanceFromGate(m) / far;
            int k = floors.size();
            // Launch ranges from 6 to 94. Example: a piece at half the farthest distance with
            // jitter 0.5 gets 6 + round(39 + 5) = 50.
            int launch = 6 + (int) Math.round(wave * 78 + rnd(k, 89, 0, salt) * 10);
            // rise is 26 to 37 and depth is 22 to 34. The index of 0 is a placeholder that add()
            // replaces.
            int rise = 26 + (int) (rnd(k, 91, 0, salt) * 12);
            floors.add(new Piece(0, FLOOR, sorted(cells), m[0], m[1], m[2], launch, rise, 22 + rnd(k, 93, 0, salt) * 12));
        }
        for (Piece p : floors) {
            add(p);
        }
        for (int k = 0; k < pillars.size(); k++) {
            List<Integer> cells = pillarCells.get(k);
            if (cells.isEmpty()) {
                continue;
            }
            double[] m = middle(cells);
            // Pillar launches run from 104 to 117, after the latest floor launch of 94. Growth
            // launches run from 0 to 15.
            int launch = 104 + (int) (rnd(k, 95, 0, salt) * 14);
            add(new Piece(0, PILLAR, sorted(cells), m[0], m[1], m[2], launch, 34, 26));
        }
        for (int k = 0; k < pillars.size(); k++) {
            List<Integer> cells = growCells.get(k);
            if (cells.isEmpty()) {
                continue;
            }
            double[] m = middle(cells);
            // Growth launches early, with a negative depth.
            add(new Piece(0, GROW, sorted(cells), m[0], m[1], m[2], (int) (rnd(k, 97, 0, salt) * 16), 30, -9));
        }
        // The rim is cut by angle into arcs.
        List<Integer> rimCells = new ArrayList<>();
        // Collects every rim cell, whatever floor piece it already joined.
        for (int i = 0; i < mat.length; i++) {
            if (mat[i] != NONE && (role[i] & RIM) != 0) {
                rimCells.add(i);
            }
        }
        // A TreeMap returns the arcs in ascending arc number.
        Map<Integer, List<Integer>> arcs = new TreeMap<>();
        for (int i : rimCells) {
            BlockPos p = pos(i);
            double u = along(p.getX() + 0.5, p.getZ() + 0.5) - HEART;
            double v = across(p.getX() + 0.5, p.getZ() + 0.5);
            // Maps the angle from the heart onto arc numbers 0 to 39. An angle of exactly π gives
            // 40.
            int arc = (int) Math.floor((Math.atan2(v, u) + Math.PI) / (Math.PI * 2) * 40);
            arcs.computeIfAbsent(arc, a -> new ArrayList<>()).add(i);
        }
        for (List<Integer> cells : arcs.values()) {
            double[] m = middle(cells);
            add(new Piece(0, EDGE, sorted(cells), m[0], m[1], m[2], 0, 0, 0));
        }
    }

    private void add(Piece p) {
        // Rebuilds the record so its index equals its position in the pieces list.
        Piece q = new Piece(pieces.size(), p.kind(), p.cells(), p.cx(), p.cy(), p.cz(), p.launch(), p.rise(), p.depth());
        pieces.add(q);
    }

    private int nearestPillar(double x, double z) {
        // Returns 0 when there are no pillars. cut calls this only for pillar columns, which exist
        // only after a pillar has been placed.
        int best = 0;
        double bd = Double.MAX_VALUE;
        for (int k = 0; k < pillars.size(); k++) {
            double d = Math.hypot(pillars.get(k).x - x, pillars.get(k).z - z);
            if (d < bd) {
                bd = d;
                best = k;
            }
        }
        return best;
    }

    private double distanceFromGate(double[] m) {
        // Horizontal distance only. The middle's height is ignored.
        return Math.hypot(m[0] - gateFoot.x, m[2] - gateFoot.z);
    }

    private double[] middle(List<Integer> cells) {
        double x = 0;
        double y = 0;
        double z = 0;
        for (int i : cells) {
            BlockPos p = pos(i);
            x += p.getX() + 0.5;
            y += p.getY() + 0.5;
            z += p.getZ() + 0.5;
        }
        // Mean of the cell centres. Every caller passes a non-empty list.
        return new double[]{x / cells.size(), y / cells.size(), z / cells.size()};
    }

    private int[] sorted(List<Integer> cells) {
        // Orders the cells by layer and then by index, so a piece's cells run from the bottom
        // layer up.
        return cells.stream().sorted(Comparator.comparingInt((Integer i) -> i / (sx * sz)).thenComparingInt(i -> i)).mapToInt(Integer::intValue).toArray();
    }

    /** Clears every column that is not joined to the heart's column through floor columns. */
    private void keepJoined() {
        // If the heart's column is outside the box or not floor, nothing is cleared.
        int start = col((int) Math.floor(heart.x), (int) Math.floor(heart.z));
        if (start < 0 || (colFlags[start] & COL_FLOOR) == 0) {
            return;
        }
        boolean[] seen = new boolean[sx * sz];
        int[] queue = new int[sx * sz];
        int head = 0;
        int tail = 0;
        // Breadth-first search over 4-neighbours. seen is set when a column is queued, so no
        // column enters the queue twice and the array queue of sx*sz cannot overflow.
        queue[tail++] = start;
        seen[start] = true;
        while (head < tail) {
            int c = queue[head++];
            int lx = c % sx;
            int lz = c / sx;
            for (int[] s : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = lx + s[0];
                int nz = lz + s[1];
                if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) {
                    continue;
                }
                int n = nz * sx + nx;
                if (!seen[n] && (colFlags[n] & COL_FLOOR) != 0) {
                    seen[n] = true;
                    queue[tail++] = n;
                }
            }
        }
        // At this stage only FLOOR and TRACK can be set, so zeroing the whole byte removes both
        // from unreached columns.
        for (int c = 0; c < colFlags.length; c++) {
            if (!seen[c]) {
                colFlags[c] = 0;
            }
        }
    }

    // ============================ grids and noise ===========================

    private void lower(float[] field, double x, double z, double r, float v) {
        // Takes the minimum of v into every in-box column whose centre lies within r of the point.
        for (int bx = (int) Math.floor(x - r); bx <= (int) Math.floor(x + r); bx++) {
            for (int bz = (int) Math.floor(z - r); bz <= (int) Math.floor(z + r); bz++) {
                int c = col(bx, bz);
                double dx = bx + 0.5 - x;
                double dz = bz + 0.5 - z;
                if (c >= 0 && dx * dx + dz * dz <= r * r && v < field[c]) {
                    field[c] = v;
                }
            }
        }
    }

    private void mark(boolean[] mask, double x, double z, double r) {
        for (int bx = (int) Math.floor(x - r); bx <= (int) Math.floor(x + r); bx++) {
            for (int bz = (int) Math.floor(z - r); bz <= (int) Math.floor(z + r); bz++) {
                int c = col(bx, bz);
                double dx = bx + 0.5 - x;
                double dz = bz + 0.5 - z;
                if (c >= 0 && dx * dx + dz * dz <= r * r) {
                    mask[c] = true;
                }
            }
        }
    }

    /**
     * Coordinates outside the box are ignored silently. Otherwise both material and role are
     * overwritten, so later stages replace earlier ones.
     */
    private void set(int x, int y, int z, byte m, byte r) {
        int i = index(x, y, z);
        if (i < 0) {
            return;
        }
        mat[i] = m;
        role[i] = r;
    }

    private static int hash(int x, int y, int z, int seed) {
        // Mixes the coordinates and seed, then runs shift and multiply rounds so nearby inputs
        // give unrelated bits.
        int h = seed ^ x * 0x27D4EB2D ^ y * 0x165667B1 ^ z * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return h;
    }

    static double rnd(int x, int y, int z, int seed) {
        // Keeps the top 24 bits and divides by 2^24, which gives a value in [0, 1).
        return (hash(x, y, z, seed) >>> 8) / 16777216.0;
    }

    static double noise(double x, double z, int seed) {
        // Value noise: random values at the four surrounding lattice corners, all taken from the y
        // = 0 layer of rnd.
        int xi = (int) Math.floor(x);
        int zi = (int) Math.floor(z);
        double fx = x - xi;
        double fz = z - zi;
        // Smoothstep weights make the blend flat at lattice lines. The result stays in [0, 1).
        double u = fx * fx * (3 - 2 * fx);
        double v = fz * fz * (3 - 2 * fz);
        double a = rnd(xi, 0, zi, seed);
        double b = rnd(xi + 1, 0, zi, seed);
        double c = rnd(xi, 0, zi + 1, seed);
        double d = rnd(xi + 1, 0, zi + 1, seed);
        double top = a + (b - a) * u;
        double bottom = c + (d - c) * u;
        return top + (bottom - top) * v;
    }

    private static double ring(double theta, int seed, int lobes) {
        // Maps the angle from -π..π onto 0..lobes. Example: with 5 lobes, a t of 4.5 blends value
        // 4 with value 0.
        double t = (theta + Math.PI) / (Math.PI * 2) * lobes;
        int i = (int) Math.floor(t);
        double f = t - i;
        // floorMod wraps the lobe numbers, so the values at -π and π match and the ring has no
        // seam.
        double a = rnd(Math.floorMod(i, lobes), 5, 0, seed);
        double b = rnd(Math.floorMod(i + 1, lobes), 5, 0, seed);
        double s = f * f * (3 - 2 * f);
        return a + (b - a) * s;
    }

    private static double angleDiff(double a, double b) {
        double d = a - b;
        // Wraps the difference into [-π, π]. Example: a = 3 and b = -3 give 6 - 2π ≈ -0.283.
        while (d > Math.PI) {
            d -= Math.PI * 2;
        }
        while (d < -Math.PI) {
            d += Math.PI * 2;
        }
        return d;
    }
}
