package com.pelnovex.binding.cult.great.vigil;

import net.minecraft.util.Mth;

/**
 * Timings and pose maths for the Vigil's actions, as pure functions of the action and its tick.
 */
public final class VigilMotion {
    private VigilMotion() {}

    /** Action ids. */
    public static final byte NONE = 0;
    public static final byte WAKE = 1;
    public static final byte GAZE = 2;
    public static final byte GATE = 3;
    public static final byte HOUR = 4;
    public static final byte BLIND = 5;
    public static final byte ARRIVE = 6;
    public static final byte VANISH = 7;

    // Beat timings, in ticks.
    public static final int WAKE_TURN = 10;
    public static final int WAKE_END = 30;
    public static final int GAZE_LINE = 3;
    public static final int GAZE_FIX = 8;
    public static final int GAZE_BOWED = 16;
    public static final int GAZE_OPEN = 20;
    public static final int GAZE_END = 70;
    /** The end of the gaze beat, after the bow is let go. */
    public static final int GAZE_RISE = 84;
    public static final int GAZE_MARKS = 20;
    public static final int GAZE_BURN = 10;
    public static final int GATE_FOLD = 6;
    public static final int GATE_IN = 18;
    public static final int GATE_OUT = 24;
    public static final int GATE_SHOVE = 27;
    public static final int GATE_END = 38;
    public static final int HOUR_CAST = 8;
    public static final int HOUR_END = 20;
    public static final int BLIND_OPEN = 76;
    public static final int BLIND_END = 100;
    public static final int ARRIVE_END = 30;
    public static final int VANISH_END = 30;

    public static final int DEATH_TICKS = 70;
    public static final int CIRCLE_TICKS = 18;

    public static final int DART_MOST = 14;
    public static final int RISE_TICKS = 14;
    public static final int RING_LOCK = 12;
    public static final int DROP = 22;

    public static final int CLOCK_SPREAD = 8;
    public static final int CLOCK_MEET = 40;
    public static final int CLOCK_MEET_QUICK = 34;
    public static final int CLOCK_FADE = 16;

    public static final int FRAME_OPEN = 8;
    public static final int FRAME_LINGER = 14;
    public static final int FRAME_SHUT = 10;

    public static final float FRAME_BACK = 1.3F;
    public static final float FRAME_MIDDLE = 1.5F;

    public static final int GLOBE_REGROW = 400;

    // Where the head and mask sit on the body, in blocks.
    public static final double WAIST = 2.4375;
    public static final double HEAD_UP = 1.3125;
    public static final double HEAD_FORE = 0.09375;
    public static final double MASK_UP = 0.5;
    public static final double MASK_FORE = 0.43125;
    public static final double ORBIT_UP = MASK_UP + 0.1875;
    public static final double ORBIT_FORE = 0.0;
    public static final double ORBIT_R = 1.35;
    public static final double ORBIT_SPIN = 0.06;

    /** Full bow, in degrees, for the gaze and for the blind. */
    public static final float BOW_DEG = 72.0F;
    public static final float BLIND_DEG = 90.0F;
    /** The head's tip against the gaze bow, as a fraction of it. */
    public static final float GAZE_TIP = 0.35F;
    /** The head's tip at the blind's full bow, in degrees. */
    public static final float BLIND_TIP_DEG = 14.0F;

    /** Total length of a beat, in ticks. */
    public static int length(byte action) {
        return switch (action) {
            case WAKE -> WAKE_END;
            case GAZE -> GAZE_RISE;
            case GATE -> GATE_END;
            case HOUR -> HOUR_END;
            case BLIND -> BLIND_END;
            case ARRIVE -> ARRIVE_END;
            case VANISH -> VANISH_END;
            default -> 0;
        };
    }

    /** Whether the gaze holds the eyes fixed at tick {@code t}. */
    public static boolean eyesFixed(byte action, float t) {
        return action == GAZE && t >= GAZE_FIX && t <= GAZE_END;
    }

    /** The body's bow, in degrees: eased in, held, and eased back out. */
    public static float bow(byte action, float t) {
        if (action == GAZE) {
            if (t < GAZE_BOWED) return BOW_DEG * ease(t / GAZE_BOWED);
            if (t <= GAZE_END) return BOW_DEG;
            return BOW_DEG * (1.0F - ease((t - GAZE_END) / (GAZE_RISE - GAZE_END)));
        }
        if (action == BLIND) {
            if (t < 8.0F) return BLIND_DEG * ease(t / 8.0F);
            if (t < BLIND_OPEN) return BLIND_DEG;
            return BLIND_DEG * (1.0F - ease((t - BLIND_OPEN) / (BLIND_END - BLIND_OPEN)));
        }
        return 0.0F;
    }

    /** How far the head tips back against the bow, in degrees, in step with it. */
    public static float tip(byte action, float t) {
        if (action == GAZE) return bow(action, t) * GAZE_TIP;
        if (action == BLIND) return BLIND_TIP_DEG * bow(action, t) / BLIND_DEG;
        return 0.0F;
    }

    /** Smoothstep. */
    public static float ease(float x) {
        x = Mth.clamp(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    /** The mask's {@code {forward, up}} offset from the body's origin. */
    public static double[] mask(byte action, float t) {
        return onHead(action, t, MASK_UP, MASK_FORE);
    }

    /** The point the orbit circles, as {@code {forward, up}} from the body's origin. */
    public static double[] orbit(byte action, float t) {
        return onHead(action, t, ORBIT_UP, ORBIT_FORE);
    }

    /** A point on the bent head, as {@code {forward, up}} from the body's origin: the head is
     *  rotated by {@link #bow} about the waist, and the point by the bow less {@link #tip}. */
    private static double[] onHead(byte action, float t, double up, double fore) {
        double bow = Math.toRadians(bow(action, t));
        double head = bow - Math.toRadians(tip(action, t));
        double y = WAIST + HEAD_UP * Math.cos(bow) - HEAD_FORE * Math.sin(bow)
                + up * Math.cos(head) - fore * Math.sin(head);
        double f = HEAD_FORE * Math.cos(bow) + HEAD_UP * Math.sin(bow)
                + fore * Math.cos(head) + up * Math.sin(head);
        return new double[]{f, y};
    }
}
