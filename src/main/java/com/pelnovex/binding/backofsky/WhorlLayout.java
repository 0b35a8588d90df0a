package com.pelnovex.binding.backofsky;

import net.minecraft.core.BlockPos;

/**
 * Where the copies stand: spaced along the x axis, one per copy number.
 */
public final class WhorlLayout {
    private WhorlLayout() {}

    /** Copy 0's centre x, the spacing between copies, and their shared z. */
    public static final int FIRST_X = 1024, SPACING = 4096, AXIS_Z = 1024;
    public static final int FLOOR_Y = 64;
    public static final int BRIM_Y = 212;

    // Radii and heights around a copy's centre.
    public static final int ROUND_R = 46, DOME_Y = FLOOR_Y + 16, DOME_R = 46;
    public static final int DOOR_R = 7;
    /**
     * A square 513 blocks wide, well inside SPACING, so no two grounds overlap.
     */
    public static final int REACH = 256; // half-width of a copy's ground around its centre

    /**
     * centre(2) is (9216, 64, 1024).
     */
    public static BlockPos centre(int copy) { return new BlockPos(FIRST_X + SPACING * copy, FLOOR_Y, AXIS_Z); }

    /** Which copy's ground a position stands on; -1 off any copy ground. */
    public static int copyAt(BlockPos pos) {
        // Adding half a spacing makes floorDiv round to the nearest centre. x = 5000 gives (5000 -
        // 1024 + 2048) / 4096 = 1, centre 5120, which is within REACH.
        int k = Math.floorDiv(pos.getX() - FIRST_X + SPACING / 2, SPACING);
        // Positions west of copy 0's band give a negative k.
        if (k < 0) return -1;
        int axis = FIRST_X + SPACING * k;
        return (Math.abs(pos.getX() - axis) <= REACH && Math.abs(pos.getZ() - AXIS_Z) <= REACH) ? k : -1;
    }

    /** The doorway, DOME_R south of the centre. */
    public static BlockPos doorway(int copy) { return centre(copy).offset(0, 0, DOME_R); }
    /** A spot 12 blocks beyond the doorway. */
    public static BlockPos forecourt(int copy) { return centre(copy).offset(0, 0, 12 + DOME_R); }
}
