package com.pelnovex.binding.summon.heart;

/**
 * The rite's curves: beat timing, rib bends and light pulses, all as functions of the rite's age in ticks.
 *
 * <p>Beat {@code k} strikes at the first instant the accumulated phase reaches {@code k}; the beat times are
 * precomputed once so every caller reads the same dates.
 */
public final class HeartRite {
    private HeartRite() {}

    /** Length of the rite, in ticks. */
    public static final int CLIMAX = 300;

    public static final float ASLEEP_BEAT = 46f;
    public static final float IDLE_BEAT = 34f;
    public static final float FIRST_BEAT = 30f;
    public static final float LAST_BEAT = 6.5f;
    /** Ticks a pulse takes to travel from the rim to the core. */
    public static final float TRAVEL = 12f;
    /** Radius a pulse starts from. */
    public static final float RIM = 4.55f;
    /** Width of the pulse's front. */
    public static final float CORE = 0.55f;

    /** The first creak at this age, then one per {@link #CREAK_STEP}. */
    public static final int FIRST_CREAK = 40;
    public static final int CREAK_STEP = 25;
    /** The ribs close between these ages. */
    public static final int CLOSE_FROM = 240, CLOSE_TO = 285;
    public static final int BLEED_FROM = 200;
    /** Age at which the throes begin, ramping up to {@link #CLIMAX}. */
    public static final int THROES_FROM = 285;

    /** Rib bend for a creak (sixteenths). */
    public static final float CREAK_BEND = 0.5f;
    /** Rib bend at rest (sixteenths). */
    public static final float REST_BEND = 0.0f;
    /** Rib bend when closed (sixteenths). */
    public static final float CLOSED_BEND = 1.0f;
    /** Rib bend when splayed outward (sixteenths). */
    public static final float SPLAYED_BEND = -0.85f;

    /** Duration of the tear, in its own ticks. */
    public static final int TEAR_TICKS = 9;
    /** Duration of the healing, in its own ticks. */
    public static final int HEAL_TICKS = 90;

    public static final int RIBS = 8;
    /** Ticks a pulse takes to run down a rib before the main pulse. */
    public static final float RIB_TRAVEL = 9f;

    /**
     * Two extra entries let PHASE[t + 1] be read for every t up to CLIMAX.
     */
    private static final float[] PHASE = new float[CLIMAX + 2];
    /** The beat times, precomputed from {@link #PHASE}. */
    private static final float[] BEATS;
    static {
        float sum = 0f;
        for (int t = 0; t < PHASE.length; t++) {
            PHASE[t] = sum;
            // Phase gains 1/period per tick, sampled at mid-tick. Near the start the period is
            // about 30, so about 1/30 of a beat is added each tick.
            sum += 1f / period(t + 0.5f);
        }
        // The +1 counts beat 0, which falls at phase 0.
        int n = (int) Math.floor(PHASE[CLIMAX]) + 1;
        BEATS = new float[n];
        // Each tick assigns every beat whose phase is reached by the tick's end. The beats
        // therefore come out ascending, and all n are filled by tick CLIMAX - 1.
        for (int k = 0, t = 0; t < CLIMAX && k < n; t++)
            for (; k < n && PHASE[t + 1] >= k; k++) {
                float into = PHASE[t + 1] - PHASE[t];
                // The beat is placed by linear interpolation within the tick. The guard avoids a
                // zero divide, and the clamp keeps the time inside the tick.
                BEATS[k] = t + (into <= 0f ? 0f : Math.max(0f, Math.min(1f, (k - PHASE[t]) / into)));
            }
    }

    /** Rite progress {@code [0, 1]}. */
    public static float progress(float ticks) {
        return clamp(ticks / CLIMAX, 0f, 1f);
    }

    /** The beat period in ticks, shortening as the rite goes on. */
    public static float period(float ticks) {
        float p = progress(ticks);
        // The 1.35 power keeps beats slow early and quickens them late. At p = 0.5, s is about
        // 0.392 and the period about 20.8 ticks.
        float s = (float) Math.pow(p, 1.35);
        return FIRST_BEAT + (LAST_BEAT - FIRST_BEAT) * s;
    }

    /** Beats struck by {@code ticks}, interpolated within the tick. */
    public static float beats(float ticks) {
        if (ticks <= 0f) {
            return 0f;
        }
        // Past this point the total stays fixed. Below it, t is at most CLIMAX, so t + 1 stays in
        // range.
        if (ticks >= CLIMAX + 1) {
            return PHASE[CLIMAX + 1];
        }
        int t = (int) Math.floor(ticks);
        return PHASE[t] + (PHASE[t + 1] - PHASE[t]) * (ticks - t);
    }

    /** Was a beat struck during game tick {@code tick}? */
    public static boolean beatsAt(int tick) {
        // Tick 0 is listed outright because PHASE[0] and PHASE[1] both floor to 0, so beat 0 would
        // otherwise be missed.
        return tick >= 0 && tick <= CLIMAX && (tick == 0 || Math.floor(PHASE[tick + 1]) > Math.floor(PHASE[tick]));
    }

    /** Total beats in the rite. */
    public static int beatCount() {
        return BEATS.length;
    }

    /** The time of beat {@code beat}, clamped to the known beats. */
    public static float beatTime(int beat) {
        return BEATS[Math.max(0, Math.min(BEATS.length - 1, beat))];
    }

    /**
     * Time since the last beat. Before the first beat it counts on from a full starting period.
     */
    public static float sinceBeat(float ticks) {
        int last = -1;
        // BEATS is ascending, so the scan stops at the first beat after ticks.
        for (int k = 0; k < BEATS.length && BEATS[k] <= ticks; k++) {
            last = k;
        }
        // Before the first beat, ticks = -5 gives 25, since period(0) is 30.
        return last < 0 ? ticks + period(0f) : ticks - BEATS[last];
    }

    /** How hard the heart squeezes: a fixed amount when idle, growing over the rite when running. */
    public static float squeeze(float ticks, boolean running) {
        if (!running) {
            return 0.10f;
        }
        return 0.11f + 0.09f * progress(ticks);
    }

    /** The throes, 0 to 1 across {@link #THROES_FROM}..{@link #CLIMAX}. */
    public static float throes(float ticks) {
        return smoothstep(THROES_FROM, CLIMAX, ticks);
    }

    /** Glow strength: rising with progress while running, otherwise fixed by whether the structure is whole. */
    public static float glow(float ticks, boolean running, boolean whole) {
        if (!running) {
            return whole ? 0.42f : 0.20f;
        }
        return 0.5f + 0.5f * progress(ticks);
    }

    /** Age of the {@code order}th rib's first creak. */
    public static int creakAt(int order) {
        return FIRST_CREAK + CREAK_STEP * order;
    }

    /**
     * A rib's bend target, sixteenths: at rest until its creak is due, then bent, closing fully over
     * {@link #CLOSE_FROM}..{@link #CLOSE_TO}.
     */
    public static float ribTarget(int order, float ticks) {
        if (ticks < creakAt(order)) {
            return REST_BEND;
        }
        // When its creak falls due, the bend jumps to 0.5, then eases to 1 between ages 240 and
        // 285.
        return CREAK_BEND + (CLOSED_BEND - CREAK_BEND) * smoothstep(CLOSE_FROM, CLOSE_TO, ticks);
    }

    /** Damped spring step: {@code state[0]} is the position, {@code state[1]} the velocity. */
    public static void spring(float[] state, float target) {
        // From rest {0, 0} toward 0.5, one step gives a velocity of 0.093 and a position of 0.093.
        state[1] = (state[1] + (target - state[0]) * 0.30f) * 0.62f;
        state[0] += state[1];
    }

    /** The tear's progress: an ease-out to 1 with a small overshoot that settles back. */
    public static float tearing(float age) {
        float u = clamp(age / TEAR_TICKS, 0f, 1f);
        float out = 1f - (1f - u) * (1f - u) * (1f - u);
        // The sine bump peaks at age 11.25 and is gone by 22.5. At age 9 the value is about 1.114,
        // and it settles to 1.
        return out + 0.12f * (float) Math.sin(Math.PI * clamp(age / (TEAR_TICKS * 2.5f), 0f, 1f));
    }

    /** The wound's remaining openness while healing (1 to 0). */
    public static float healing(float age) {
        return 1f - smoothstep(0, HEAL_TICKS, age);
    }

    /** Light at radius {@code r}: for each beat a ring travels from the rim inward, arriving at the strike. */
    public static float pulse(float ticks, float r) {
        float strength = 0.4f + 0.6f * progress(ticks);
        float light = 0f;
        for (int k = 0; k < BEATS.length; k++) {
            // The ring sets off ahead of the strike.
            float start = BEATS[k] - TRAVEL;
            if (ticks < start) {
                // Beats are ascending, so every later ring also starts later.
                break;
            }
            float u = (ticks - start) / TRAVEL;
            if (u > 1.25f) {
                continue;
            }
            // The front runs from 4.55 down to 0.55 at the strike.
            float at = RIM - 4f * clamp(u, 0f, 1f); // from the rim inward
            float d = (r - at) / CORE;
            // Sharp inside the front, a longer tail behind it; fades out after arrival.
            float shape = d < 0f ? (float) Math.exp(-d * d) : (float) Math.exp(-d * d * 0.18f);
            // After arrival the ring fades linearly to zero over 3 ticks (0.25 of TRAVEL). The
            // skip above drops it after that.
            float fade = u > 1f ? 1f - (u - 1f) / 0.25f : 1f;
            light += strength * shape * fade;
        }
        // Overlapping rings add up, so the total is capped.
        return Math.min(1.2f, light);
    }

    /**
     * Light along a rib at surface coordinate {@code s} in [0, 1]: for each beat a pulse runs down the rib
     * ahead of the main pulse.
     */
    public static float ribPulse(float ticks, float s) {
        float strength = 0.35f + 0.65f * progress(ticks);
        float light = 0f;
        for (int k = 0; k < BEATS.length; k++) {
            // The rib pulse finishes exactly as the main ring sets off.
            float start = BEATS[k] - TRAVEL - RIB_TRAVEL;
            if (ticks < start) {
                break;
            }
            float u = (ticks - start) / RIB_TRAVEL;
            if (u > 1.3f) {
                continue;
            }
            // Starts at s = 1 and moves to s = 0.
            float at = 1f - clamp(u, 0f, 1f);
            float d = (s - at) / 0.13f;
            // A longer tail behind the front than ahead of it.
            float shape = d > 0f ? (float) Math.exp(-d * d * 0.25f) : (float) Math.exp(-d * d);
            // After arrival the pulse fades over 2.7 ticks.
            float fade = u > 1f ? 1f - (u - 1f) / 0.30f : 1f;
            light += strength * shape * fade;
        }
        return Math.min(1.2f, light);
    }

    public static float clamp(float x, float lo, float hi) {
        return Math.max(lo, Math.min(hi, x));
    }

    public static float smoothstep(float e0, float e1, float x) {
        // The edges must differ; with equal edges the division gives NaN or infinity.
        float t = clamp((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
