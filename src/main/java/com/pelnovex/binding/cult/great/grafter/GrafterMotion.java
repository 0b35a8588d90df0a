/*
 * Defines byte codes for thirteen Grafter animation states, from NONE to VANISH, and tick offsets
 * for the moments within each. length maps a code to its final tick and name maps it to a
 * lowercase label; NONE and any unknown byte give 0 and "none".
 */
package com.pelnovex.binding.cult.great.grafter;

/**
 * One byte picks the Grafter's animation; the tick constants time the moments inside each one. {@link #NONE} is no animation.
 */
public final class GrafterMotion {
    private GrafterMotion() {
    }

    public static final byte NONE = 0;
    public static final byte CALL = 1;
    public static final byte FLENSE = 2;
    public static final byte SAW = 3;
    public static final byte STITCH = 4;
    public static final byte CLAW = 5;
    public static final byte SHOVE = 6;
    public static final byte GRAFT = 7;
    public static final byte SHIELD = 8;
    public static final byte SHED = 9;
    public static final byte REEL = 10;
    public static final byte LOOK = 11;
    public static final byte VANISH = 12;

    /**
     * Within each action the offsets rise toward its END value, which is what length returns; for
     * CALL the rear comes at 8, the cry at 12, and the whole call lasts 40 ticks.
     */
    public static final int CALL_REAR = 8;
    public static final int CALL_CRY = 12;
    public static final int CALL_END = 40;

    /**
     * FLENSE_HIT comes 3 ticks after FLENSE_TELL and 7 after FLENSE_LOCK.
     */
    public static final int FLENSE_RAISED = 8;
    public static final int FLENSE_LOCK = 16;
    public static final int FLENSE_TELL = 20;
    public static final int FLENSE_HIT = 23;
    public static final int FLENSE_END = 40;

    public static final int SAW_RAISED = 8;
    /**
     * The saw's gap from tell to hit is 2 ticks, one shorter than the flense's.
     */
    public static final int SAW_TELL = 18;
    public static final int SAW_HIT = 20;
    public static final int SAW_END = 34;

    public static final int STITCH_COCKED = 6;
    public static final int STITCH_AIM = 14;
    public static final int STITCH_RELEASE = 18;
    public static final int STITCH_END = 30;

    public static final int CLAW_DRAWN = 6;
    public static final int CLAW_HIT = 17;
    public static final int CLAW_END = 28;

    public static final int SHOVE_DRAWN = 8;
    public static final int SHOVE_HIT = 17;
    public static final int SHOVE_END = 30;

    /**
     * The graft is the longest action at 62 ticks, with 40 ticks between GRAFT_BENT and
     * GRAFT_DONE.
     */
    public static final int GRAFT_BENT = 10;
    public static final int GRAFT_DONE = 50;
    public static final int GRAFT_END = 62;

    public static final int SHIELD_CAST = 16;
    public static final int SHIELD_STITCHED = 44;
    public static final int SHIELD_END = 54;

    /**
     * These four actions have only an end tick, with no inner moments.
     */
    public static final int SHED_END = 26;
    public static final int REEL_END = 36;
    public static final int LOOK_END = 50;
    public static final int VANISH_END = 30;

    /**
     * This is not an action code and length never returns it; it stands apart from the action
     * timings.
     */
    public static final int DEATH_TICKS = 60;

    /**
     * Gives the total ticks of an action, its END constant; for example, SAW gives 34.
     */
    public static int length(byte action) {
        return switch (action) {
            case CALL -> CALL_END;
            case FLENSE -> FLENSE_END;
            case SAW -> SAW_END;
            case STITCH -> STITCH_END;
            case CLAW -> CLAW_END;
            case SHOVE -> SHOVE_END;
            case GRAFT -> GRAFT_END;
            case SHIELD -> SHIELD_END;
            case SHED -> SHED_END;
            case REEL -> REEL_END;
            case LOOK -> LOOK_END;
            case VANISH -> VANISH_END;
            default -> 0;
        };
    }

    /**
     * Lowercase label for an action code, matching the constant names.
     */
    public static String name(byte action) {
        return switch (action) {
            case CALL -> "call";
            case FLENSE -> "flense";
            case SAW -> "saw";
            case STITCH -> "stitch";
            case CLAW -> "claw";
            case SHOVE -> "shove";
            case GRAFT -> "graft";
            case SHIELD -> "shield";
            case SHED -> "shed";
            case REEL -> "reel";
            case LOOK -> "look";
            case VANISH -> "vanish";
            default -> "none";
        };
    }
}
