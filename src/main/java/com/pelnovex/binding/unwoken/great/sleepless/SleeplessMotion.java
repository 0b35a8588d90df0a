/*
 * Holds a byte id for each of Sleepless's motions and the tick offsets, counted from each motion's
 * start, at which a motion aims, warns, strikes and ends. length maps an id to its end tick, so a
 * motion runs from tick 0 up to that value. Ids without a fixed end give 0, and callers must time
 * those motions some other way.
 */
package com.pelnovex.binding.unwoken.great.sleepless;

/**
 * Sleepless's motion ids and their timings, in ticks from the start of each motion.
 */
public final class SleeplessMotion {

    public static final byte NONE = 0;
    public static final byte SCREAM = 1;
    public static final byte STAB = 2;
    public static final byte THROW = 3;
    public static final byte PIN = 4;
    public static final byte HUSH = 5;
    public static final byte SLIP_IN = 6;
    public static final byte INSIDE = 7;
    public static final byte SLIP_OUT = 8;
    public static final byte REEL = 9;
    public static final byte DASH = 10;
    public static final byte VANISH = 11;

    public static final int REARED = 8;

    public static final int SCREAMS = 10;
    /**
     * Scream lasts 40 ticks in all: 10 ticks of screaming, then 30 more.
     */
    public static final int SCREAM_END = SCREAMS + 30;

    public static final int STAB_AIM = 14;
    public static final int STAB_TELL = 18;
    public static final int STAB_HIT = 20;
    /**
     * Stab runs aim at 14, warning at 18, hit at 20 and end at 32, so the warning comes 2 ticks
     * before the blow lands.
     */
    public static final int STAB_END = 32;

    public static final int THROW_AIM = 13;
    public static final int THROW_TELL = 16;
    public static final int THROW_RELEASE = 17;
    public static final int THROW_END = 28;

    public static final int PIN_DRAWN = 8;
    public static final int PIN_LOCK = 16;
    public static final int PIN_TELL = 24;
    public static final int PIN_HIT = 26;
    public static final int PIN_END = 46;

    public static final int HUSH_TELL = 16;
    public static final int HUSH_HIT = 17;
    public static final int HUSH_END = 30;

    public static final int SLIP_IN_END = 16;

    /**
     * INSIDE has no case in length, so these constants give its hold time instead; the enraged
     * value is 6 ticks shorter.
     */
    public static final int INSIDE_TICKS = 24;
    public static final int INSIDE_TICKS_ENRAGED = 18;

    public static final int SLIP_OUT_END = 12;

    public static final int REEL_END = 50;

    public static final int DASH_SPRING = 4;
    public static final int DASH_END = 12;
    public static final int VANISH_END = 20;

    public static final int DEATH_TICKS = 50;

    private SleeplessMotion() {}

    /** Length of a motion in ticks; 0 for motions without a fixed length. */
    public static int length(byte action) {
        // Each case returns that motion's *_END constant; NONE, INSIDE and any unknown id fall
        // through to 0.
        return switch (action) {
            case SCREAM -> SCREAM_END;
            case STAB -> STAB_END;
            case THROW -> THROW_END;
            case PIN -> PIN_END;
            case HUSH -> HUSH_END;
            case SLIP_IN -> SLIP_IN_END;
            case SLIP_OUT -> SLIP_OUT_END;
            case REEL -> REEL_END;
            case DASH -> DASH_END;
            case VANISH -> VANISH_END;
            default -> 0;
        };
    }
}
