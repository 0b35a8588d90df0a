package com.pelnovex.binding.cult.great.cantor;

/**
 * Move codes and timing constants for {@link CantorEntity}.
 */
public final class CantorMotion {

    private CantorMotion() {
    }

    // Move codes.

    public static final byte NONE = 0;
    /**
     * Each move needs a distinct code, with NONE kept as 0.
     */
    public static final byte START = 1;
    public static final byte HYMN = 2;
    public static final byte CHOKE = 3;
    public static final byte CALL = 4;
    public static final byte LURE = 5;
    public static final byte ARMS = 6;
    public static final byte FALL = 7;
    public static final byte LASH = 8;

    // START timing.

    public static final int START_CRY = 10;
    public static final int START_TICKS = 36;

    // HYMN timing: a tell, then one verse per count, then an ebb.
    public static final int HYMN_TELL = 28;
    /**
     * VERSE_PEAK is a tick within one verse, so it should stay below VERSE.
     */
    public static final int VERSE = 50;
    /** Tick within a verse at which the verse peaks. */
    public static final int VERSE_PEAK = 12;

    /** Ticks after the last verse before the hymn ends. */
    public static final int HYMN_EBB = 16;

    // CHOKE timing.
    public static final int CHOKE_TICKS = 50;

    // CALL timing.
    public static final int THUMP0 = 8;
    public static final int THUMP_GAP = 8;
    public static final int CALL_RISE = 26;
    public static final int CALL_END = 40;

    public static final int CLIMB = 22;

    public static final int LURE_TELL = 20;

    // LURE timing.
    public static final int LURE_DRAW = 50;
    public static final int LURE_AFTER = 10;

    /** Total ticks for one LURE move. */
    public static int lureTicks() {
        // With these constants one LURE runs 20 + 50 + 10 = 80 ticks.
        return LURE_TELL + LURE_DRAW + LURE_AFTER;
    }

    // ARMS timing.
    public static final int ARMS_PLUNGE = 8;

    public static final int ARMS_BURST = 20;
    public static final int ARMS_STEP = 2;
    public static final int ARMS_END = 50;

    // FALL timing.
    public static final int FALL_LOCK = 14;
    public static final int FALL_HIT = 24;
    public static final int FALL_UP = 48;
    public static final int FALL_END = 62;
    public static final int LASH_HIT = 17;
    public static final int LASH_END = 28;

    public static final int DEATH_TICKS = 70;

    // Total HYMN length for the given number of verses.
    public static int hymnTicks(int recognisedUnits) {
        // For example, three verses give 28 + 3 * 50 + 16 = 194 ticks. Zero verses still give 44
        // ticks: the tell plus the ebb.
        return HYMN_TELL + recognisedUnits * VERSE + HYMN_EBB;
    }
}
