package com.pelnovex.binding.unwoken.well;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Metres, compass and the spiral — the pure half of the well, so the builder
 * and everything reasoning about the well share one geometry.
 *
 * <p>The frame is Minecraft's: +x east, +z south, compass heading
 * atan2(dx, -dz), so every angle here is clockwise from north. Depth along the
 * stair comes in half-blocks, which is what a foot actually meets.
 */
public final class WellLayout {
    private WellLayout() {}

    public static final int INNER = 8;
    public static final int LINING = 2;
    public static final int STAIR_IN = 6;
    public static final int CURB_IN = 5;
    public static final int DEPTH = 40;         // the floor, below the mouth
    public static final int TURN_DROP = 10;

    // --- the stair (phi = unwrapped clockwise degrees from north) -------------
    /** Quarter-turns of the stair, 90° each: four full turns down to the floor. */
    public static final int QUARTERS = 16;
    /** Share of each quarter taken by its landing before the stair falls. */
    public static final double LANDING = 0.25;
    public static final int FIRST_CELL = 2;     // first quarter with a turn-cell
    public static final int LAST_CELL = 13;     // last quarter with a turn-cell

    // --- the bell --------------------------------------------------------------
    public static final int BELL_LIP = 4;
    public static final int BELL_TALL = 3;
    public static final int ARCH_TOP = 7;

    /** Radius of the stair's walking line. */
    public static final double STAIR_MID = 7.0;

    public static final int PAVED = 14;         // radius of the paving round the mouth
    public static final int PILLAR_R = 14;      // the rim pillars on the axes stand this far out
    /**
     * 8 + 2 + 6 = 16.
     */
    public static final int REACH = INNER + LINING + 6;

    /**
     * Even quarters drop 2 and odd ones 3, so each half-turn pair drops 5.
     */
    public static int drop(int q) { return (q & 1) == 0 ? 2 : 3; }

    public static boolean hasCell(int q) { return q >= FIRST_CELL && q <= LAST_CELL; }

    /** Whole-block depth of the landing at the start of quarter q. */
    public static int landingDepth(int q) {
        // q is clamped to 0..16. Depths run 0, 2, 5, 7, 10 … and reach 40 = DEPTH at q = 16.
        q = Mth.clamp(q, 0, QUARTERS);
        return (q / 2) * 5 + (q & 1) * 2;
    }

    public static double depthAt(double phi) {
        if (phi <= 0) return 0;
        if (phi >= 90.0 * QUARTERS) return DEPTH;
        int q = (int) Math.floor(phi / 90.0);
        double u = phi / 90 - q;
        double top = landingDepth(q);
        // The first quarter of each quarter-turn is a flat landing.
        if (u <= LANDING) return top;
        // At phi = 135: q = 1, u = 0.5, and fall = 3 × 0.25 / 0.75 = 1. The depth is 2 + 1 = 3.
        double fall = drop(q) * (u - LANDING) / (1 - LANDING);
        // Half-blocks: 2-then-3 per quarter lands exactly on DEPTH at the end.
        return top + Math.ceil(fall * 2 - 1e-6) / 2;
    }

    /** Clockwise degrees from north. */
    public static double angleOf(double dx, double dz) {
        // Due east (1, 0) gives 90 and due south (0, 1) gives 180.
        double a = Math.toDegrees(Math.atan2(dx, -dz));
        return a < 0 ? a + 360 : a;
    }

    public static double radius(double dx, double dz) { return Math.sqrt(dx * dx + dz * dz); }

    /** Point on the stairway flight at unwrapped angle phi. */
    public static Vec3 stairPoint(BlockPos mouth, double phi) {
        double r = Math.toRadians(phi);
        // At phi = 90 the point is 7 blocks east of the mouth column's centre.
        return new Vec3(mouth.getX() + 0.5 + STAIR_MID * Math.sin(r),
                        mouth.getY() - depthAt(phi),
                        mouth.getZ() + 0.5 - STAIR_MID * Math.cos(r));
    }

    /**
     * Nearest unwrapped stairway angle to a body, matched on depth as well as
     * on compass angle. Returns -1 outside the stair ring, or when no turn's
     * depth is within 1.5 blocks of the body; otherwise the turn whose depth
     * agrees best is picked.
     */
    public static double phiOf(BlockPos mouth, Vec3 pos) {
        double rx = pos.x - (mouth.getX() + 0.5);
        double rz = pos.z - (mouth.getZ() + 0.5);
        double horiz = radius(rx, rz);
        // Bodies outside radius 5.5..11.5 get -1.
        if (horiz < 5.5 || horiz > 11.5) return -1;
        double deg = angleOf(rx, rz);
        double depth = mouth.getY() - pos.y;
        double best = -1;
        double bestGap = 1.5;
        // Tries the four wraps deg, deg + 360 … deg + 1080. A later wrap with an equal gap wins,
        // because the test is <=.
        for (int q = 0; q < 4; q++) {
            double phi = deg + 360.0 * q;
            double gap = Math.abs(depth - depthAt(phi));
            if (gap <= bestGap) {
                best = phi;
                bestGap = gap;
            }
        }
        return best;
    }

    /** Facing of turn-cell q, by its quarter. */
    public static Direction cellFacing(int q) {
        // Quarters four apart share a facing.
        return switch (q & 3) {
            case 0 -> Direction.NORTH;
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            default -> Direction.WEST;
        };
    }

    /** Centre of turn-cell q, at its landing's depth. */
    public static BlockPos cellCentre(BlockPos mouth, int q) {
        // Quarter 0 puts the cell at (1, -9), north of the axis. Quarter 1 turns it to (9, 1),
        // east of the axis.
        int[] c = turn(1, -9, q & 3);
        return mouth.offset(c[0], -landingDepth(q), c[1]);
    }

    /** (x, z) in quarter-turns clockwise about the centre. */
    public static int[] turn(int x, int z, int q) {
        // Each step maps (x, z) to (-z, x): (0, -14) goes to (14, 0), then (0, 14), then (-14, 0).
        for (int i = 0; i < (q & 3); i++) { int t = x; x = -z; z = t; }
        return new int[]{x, z};
    }

    public static BlockPos floor(BlockPos mouth) { return mouth.below(DEPTH); }
    /**
     * The bell hangs 36 below the mouth, 4 above the floor; mouthOfBell undoes it.
     */
    public static BlockPos bell(BlockPos mouth) { return mouth.below(36); }
    public static BlockPos mouthOfBell(BlockPos bell) { return bell.above(36); }

    /** The bells on the eight rim pillars, six blocks above the mouth. */
    public static BlockPos[] rimBells(BlockPos mouth) {
        BlockPos[] out = new BlockPos[8];
        for (int i = 0; i < out.length; i++) {
            int[] at = pillar(i);
            out[i] = mouth.offset(at[0], 6, at[1]);
        }
        return out;
    }

    /** Offset of rim pillar i: even ones on the axes 14 out, odd ones on the
     *  diagonals at (10, 10), turned by i / 2 quarters. */
    public static int[] pillar(int i) {
        // i = 0 is north, 2 east, 4 south, 6 west. i = 1 is at (10, -10), north-east, about 14.1
        // out.
        return (i & 1) == 0 ? turn(0, -14, i / 2) : turn(10, -10, i / 2);
    }

    /** Whether a body is on the well's floor, within 8.3 blocks of the axis. */
    public static boolean onRiteFloor(BlockPos mouth, Vec3 p) {
        double dx = p.x - (mouth.getX() + 0.5);
        double dz = p.z - (mouth.getZ() + 0.5);
        double dy = p.y - floor(mouth).getY();
        // Height runs from half a block below the floor block's y to 2.5 above it.
        return dx * dx + dz * dz <= 8.3 * 8.3 && dy >= -0.5 && dy <= 2.5;
    }

    /** Distance from the vertical axis. */
    public static double fromAxis(BlockPos mouth, Vec3 p) {
        return radius(p.x - (mouth.getX() + 0.5), p.z - (mouth.getZ() + 0.5));
    }

    /** Inside the shaft: within 11.5 blocks of the axis, from just below the
     *  floor to two blocks above the mouth. */
    public static boolean inShaft(BlockPos mouth, Vec3 p) {
        // From y = mouth - 41 up to mouth + 2.
        return fromAxis(mouth, p) < 11.5
            && p.y >= mouth.getY() - DEPTH - 1 && p.y <= mouth.getY() + 2;
    }
}
