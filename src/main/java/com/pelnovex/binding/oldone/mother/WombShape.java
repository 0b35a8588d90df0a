package com.pelnovex.binding.oldone.mother;

import net.minecraft.world.phys.Vec3;

/**
 * The womb, as numbers: an organic chamber (an ellipsoid whose skin is
 * bulged into ribs and roughened by noise), its ring levels, flights and
 * the two bridges.
 *
 * HOME sits at (0.5, 5.0, 0.5), on a block-center line.
 */
public final class WombShape {

    private WombShape() {}

    // --- the chamber ---------------------------------------------------

    public static final double A = 32.0;   // half-axis along x
    public static final double B = 24.0;   // half-axis along z
    public static final double H = 22.0;   // half-axis along y
    public static final double EGG = 0.07; // x>0 bulges a little (see egg())
    public static final int FLOOR = -20;       // the floor plane
    public static final int BILE_TOP = -18;
    public static final int BILE_MAX = -6;
    public static final double WALL = 2.6;
    public static final double SHELL = 2.5;
    public static final double CUT = 0.5;
    // The three ring levels.
    public static final int LOW = -10;
    public static final int MID = -2;
    public static final int HIGH = 7;

    // Ribs: five bulges along the x axis.
    public static final int[] RIBS = { -18, -9, 0, 9, 18 };
    public static final double RIB_DEPTH = 3.0;

    private static final double RIB_PASS = 2.6;   // ring is widened within this distance of a rib
    private static final double PAST_RIB = 2.4;   // extra ring width beyond the rib depth

    public static final int[] BRIDGE_X = { 8, -10 };
    public static final int BRIDGE_Y = 2;
    public static final Vec3 HOME = new Vec3(0.5, 5.0, 0.5);

    // --- the mouth -----------------------------------------------------

    public static final double RADIUS = 6.0;
    public static final int LIP_X = -23;     // mouth sits past this x
    public static final int LIP_HALF = 7;

    // The flights that climb between ring levels: x0, dirX, dirZ, fromY;
    // upper = fromY == LOW ? MID : HIGH.  Shared so the carver and the
    // placing cannot disagree.
    public static final int[][] FLIGHTS = {
        { -17,  1,  1, -10 },
        {  16, -1, -1, -10 },
        {  -1, -1,  1,  -2 },
        {   0,  1, -1,  -2 },
    };

    // --- the basin steps -------------------------------------------------

    public static final int BASIN_STEPS_FROM = -16;
    public static final int BASIN_STEPS_TO = -23;

    private static final double FLIGHT_PASS = 6.2;    // ring width next to a flight

    public static final double KNOT_OVER_BRIDGE = 5.6;
    public static final double KNOT_OVER_RING = 10.2;
    public static final double KNOT_OUT = 0.6;
    public static final int SAG_HIGH_BILE = -9;   // bile-top at or above this rides high

    // --- the shape -------------------------------------------------------

    // The egg swell scales the y and z half-axes, widening the chamber
    // toward +x and narrowing it toward -x.
    public static double egg(double px) {
        // The ratio is clamped to [-1, 1], so the scale stays within 0.93 to 1.07. For example, px
        // = 16 gives 1 + 0.07 * 0.5 = 1.035.
        return 1 + EGG * Math.max(-1, Math.min(1, px / A));
    }

    public static double noise(double px, double py, double pz) {
        return 0.75 * Math.sin(0.23 * px + 1.1 * Math.sin(0.11 * pz + 0.4))
            + 0.55 * Math.sin(0.19 * pz + 0.13 * py + 0.9)
            + 0.45 * Math.sin(0.21 * py - 0.07 * px + 2.1)
            + 0.30 * Math.sin(0.37 * (px + pz) + 0.8 * Math.sin(0.29 * py));
    }

    // A normalized-ellipsoid depth field (negative inside, positive out),
    // before noise and ribs push it around.
    public static double depth(double px, double py, double pz) {
        double s = egg(px);
        double q = (px / A) * (px / A)
            + (py / (H * s)) * (py / (H * s))
            + (pz / (B * s)) * (pz / (B * s));

        double r = Math.sqrt(px * px + py * py + pz * pz);
        // At the centre q is about 0, and 1 / sqrt(q) would blow up, so the centre is instead
        // reported as far inside.
        if (q < 1e-9) return -r - 99;
        // This is zero on the ellipsoid surface. On the x axis, px = 16 gives q = 0.25 and 16 * (1
        // - 2) = -16; px = 64 gives q = 4 and 64 * 0.5 = +32.
        return r * (1 - 1 / Math.sqrt(q));
    }

    public static double ribDistance(double px) {
        double best = Double.MAX_VALUE;
        for (int r : RIBS) best = Math.min(best, Math.abs(px - r));
        return best;
    }

    public static double bulge(double px) {
        // The bulge is 0 on a rib column and rises to 1.1 at 4.5 or more from every rib, so the
        // skin reaches furthest out at the ribs. At distance 2.25 it is 1.1 * sin(pi/4)^2 = 0.55.
        var s = Math.sin(Math.min(1, ribDistance(px) / 4.5) * Math.PI / 2);
        return 1.1 * s * s;
    }

    // The full wall field: inside the skin where this is < 0.
    public static double wallDepth(double px, double py, double pz) {
        return depth(px, py, pz) + noise(px, py, pz) + bulge(px);
    }

    // --- voxel-space predicates, in integer voxel coordinates ----------

    // The open space between floor and skin.
    public static boolean inCavity(int dx, int dy, int dz) {
        if (dy < FLOOR) return false;
        // The field is sampled at the voxel centre.
        return wallDepth(dx + 0.5, dy + 0.5, dz + 0.5) < 0;
    }

    // The cavity plus everything just inside the bare ellipsoid, from
    // the floor up.
    public static boolean inChamber(int dx, int dy, int dz) {
        return inCavity(dx, dy, dz)
            || (dy >= FLOOR && depth(dx + 0.5, dy + 0.5, dz + 0.5) < 0.5);
    }

    // Index of the rib covering column dx (two blocks wide), or -1.
    public static int ribOf(int dx) {
        for (int i = 0; i < RIBS.length; i++)
            if (dx == RIBS[i] - 1 || dx == RIBS[i]) return i;
        return -1;
    }

    // How deep a rib bites at this height: full depth low down,
    // shallower toward the dome.
    public static double ribDepth(int dy) {
        // At dy -4 and below the rib keeps its full 3.0; at dy 18 and above it is 1.9. At HIGH
        // (7), up = 0.5, giving 2.725.
        var up = Math.max(0, Math.min(1, (dy + 4) / (double) H));
        return RIB_DEPTH - 1.1 * up * up;
    }

    // --- the ring ---------------------------------------------------------

    public static double ringWidth(int level, int dx, int dz) {
        double px = dx + 0.5, pz = dz + 0.5;
        // The angle is in degrees, from -180 to 180, measured from +x.
        double ang = Math.toDegrees(Math.atan2(pz, px));
        double base = level == LOW ? 4.5 : level == MID ? 4.0 : 3.5;
        double w = base + 0.8 * Math.sin(0.35 * px + 0.5 * Math.sin(0.2 * pz) + level);

        // The ring is widened where it meets a rib.
        if (ribDistance(px) < RIB_PASS) w = Math.max(w, ribDepth(level) + PAST_RIB);
        // Same for the flight stairwells.
        if (byFlight(level, dx, dz)) w = Math.max(w, FLIGHT_PASS);

        if (level == LOW) {
            // Under the mouth the ring fills out completely.
            if (px < LIP_X && Math.abs(pz) < LIP_HALF + 0.5) return 99;
            return w;
        } else if (level == MID) {
            // No ring near the x axis at this level.
            double a = Math.abs(ang);
            // The ring is dropped within 22 degrees of either end of the x axis.
            if (a < 22 || a > 158) return 0;
        }
        return w;
    }

    // Whether (dx, dz) lies along a flight's footprint at this level, or
    // along a bridge approach at the middle level.
    public static boolean byFlight(int level, int dx, int dz) {
        for (int[] f : FLIGHTS) {
            int upper = f[3] == LOW ? MID : HIGH;
            if ((f[3] == level || upper == level)
                && (dz >= 0) == (f[2] > 0)) {
                // For {-17, 1, 1, -10}: upper = -2, end = -17 + 6 = -11, and the margin makes the
                // span -19..-9.
                int end = f[0] + f[1] * (upper - f[3] - 2);
                if (dx >= Math.min(f[0], end) - 2 && dx <= Math.max(f[0], end) + 2) return true;
            }
        }
        // The bridge approaches, measured from the bridge's outer edge.
        if (level == MID) {
            int rise = 3;
            for (int bx : BRIDGE_X) {
                int away = bx > 0 ? 1 : -1;
                // The bridge at 8 gives near 9 and a span of 8..14. The bridge at -10 gives near
                // -10 and a span of -15..-9.
                int near = bx > 0 ? bx + 1 : bx;
                int a = near + away;
                int b = near + away * rise;
                if (dx >= Math.min(a, b) - 2 && dx <= Math.max(a, b) + 2) return true;
            }
        }
        return false;
    }

    // --- stateless hashing, because world-gen is called out of order ----

    public static double hash(int... vs) {
        long h = 0;
        // Every step is masked to 32 bits. v & 0xffffffffL reads negative ints as unsigned. The
        // same inputs always give the same value, whatever the call order.
        for (int v : vs) h = (h * 2654435761L + (v & 0xffffffffL) + 0x7f4a7c15) & 0xffffffffL;
        h ^= h >>> 15; h = (h * 0x2c1b3c6dL) & 0xffffffffL;
        h ^= h >>> 12; h = (h * 0x297a2d39L) & 0xffffffffL;
        h ^= h >>> 15;
        // Dividing by 2^32 puts the result in [0, 1).
        return h / (double) 0x100000000L;
    }

    // --- wall scans and anchors -------------------------------------------

    // The first z, stepping by side from 0, that is outside the cavity at
    // (dx, dy), capped at |z| = 40.
    public static int wallZ(int dx, int dy, int side) {
        int dz = 0;
        while (Math.abs(dz) < 40 && inCavity(dx, dy, dz)) dz += side;
        return dz;
    }

    // The first x, stepping by side from 0, that is outside the cavity at
    // (dy, dz), capped at |x| = 50.
    public static int wallX(int dy, int dz, int side) {
        int dx = 0;
        while (Math.abs(dx) < 50 && inCavity(dx, dy, dz)) dx += side;
        return dx;
    }

    // Six anchors in mirrored pairs: points pulled in from the chamber
    // face at KNOT_OVER_RING height, and points off the rib faces at
    // KNOT_OVER_BRIDGE height.
    public static Vec3[] anchors() {
        var out = new Vec3[6];
        // These literals equal KNOT_OVER_RING, KNOT_OVER_BRIDGE and KNOT_OUT; changing only the
        // constants does not move the anchors.
        out[0] = new Vec3(cutFace(10.2, 0.5, 1, 0) - 0.6, 10.2, 0.5);
        // The 0.4 pulls the anchor back toward z = 0, off the rib face.
        out[1] = new Vec3(RIBS[3], 5.6, ribFace(RIBS[3], 5.6, 1) - 0.4);
        out[2] = new Vec3(-12.5, 10.2, cutFace(10.2, -12.5, 1, 2) - 0.6);
        out[3] = new Vec3(cutFace(10.2, 0.5, -1, 0) + 0.6, 10.2, 0.5);
        out[4] = new Vec3(RIBS[1], 5.6, ribFace(RIBS[1], 5.6, -1) + 0.4);
        out[5] = new Vec3(13.5, 10.2, cutFace(10.2, 13.5, -1, 2) + 0.6);
        return out;
    }

    // Where the chamber ends along x (axis 0) or z at (py, across),
    // stepping by side.
    public static double cutFace(double py, double across, int side, int axis) {
        double t = 0;
        // The scan steps 0.05 at a time and stops at the 0.5 band that inChamber also uses, capped
        // at |t| = 50.
        while (Math.abs(t) < 50 && depth(axis == 0 ? t : across, py,
            axis == 0 ? across : t) < 0.5) t += side * 0.05;
        return t;
    }

    // The rib face at (px, py), scanning z by side.
    public static double ribFace(double px, double py, int side) {
        // The height is floored to a whole voxel for ribDepth.
        double rd = ribDepth((int) Math.floor(py));
        double z = 0;
        while (Math.abs(z) < 40 && depth(px, py, z) < -rd) z += side * 0.05;
        return z;
    }

    // Where a prisoner arrives.
    public static Vec3 arrival() {
        return new Vec3(-24.5, -9, 0.5);
    }

    // Just inside the -x wall, a little below the arrival height.
    public static Vec3 exit() {
        // This is the -x wall at dy -7, moved 3.2 back in.
        return new Vec3(wallX(-7, 0, -1) + 3.2, -8.7, 0.5);
    }

    // Two dry arrival points, one near each side wall.
    public static Vec3[] dryArrivals() {
        return new Vec3[] {
            new Vec3(-22.5, -1, wallZ(-23, -1, 1) - 2.0),
            new Vec3(-22.5, -1, wallZ(-23, -1, -1) + 3.0),
        };
    }

    // Where a strand sags to on its side: a fixed point when the bile
    // rides high, otherwise just above the bile surface.
    public static Vec3 sagTo(int side, int bileTop) {
        // When bileTop >= -9 the point is fixed at y -0.5, 12.5 out.
        if (bileTop >= SAG_HIGH_BILE) return new Vec3(0.5, -0.5, 0.5 + 12.5 * side);
        // bileTop -18 gives max(-6.5, -12.5) = -6.5 and a reach of 10.5. bileTop -10 gives -4.5.
        double y = Math.max(-6.5, bileTop + 1 + 4.5);
        double reach = y > -2 ? 12.5 : 10.5;
        return new Vec3(0.5, y, 0.5 + side * reach);
    }

}
