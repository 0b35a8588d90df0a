package com.pelnovex.binding.viscera.realm.client;

import net.minecraft.util.Mth;

/**
 * One heartbeat shared by every pulsing effect in the realm. The beat period eases from
 * {@link #CALM} toward {@link #FAST} with excitement, and excitement decays over time.
 */
public final class VisceraPulse {
    /** Beat period at rest, in seconds. */
    static final float CALM = 1.7f;
    /** Beat period at full excitement, in seconds. */
    static final float FAST = 1.05f;

    private static double now = Double.NaN;
    private static double beatStart, prevBeatStart;
    private static float period = CALM, excitement;
    private static long beats;

    private VisceraPulse() {}

    /**
     * Moves the pulse clock to {@code seconds}, easing the period and starting new beats.
     * A first call or a large jump in time restarts the beat instead.
     */
    static void advance(double seconds) {
        // A step back of more than 1 s or forward of more than 5 s counts as a jump.
        if (Double.isNaN(now) || seconds < now - 1.0 || seconds > now + 5.0) {
            now = seconds; // first call or a time jump: restart the beat
            // Starting 0.9 s into a beat leaves both thumps behind, so a restart shows no thump.
            // At CALM the next beat comes 0.8 s later.
            beatStart = seconds - 0.9;
            prevBeatStart = beatStart - period;
            return;
        }
        // Repeated times and small backward steps are ignored.
        if (seconds <= now) return;
        float dt = (float) (seconds - now);
        now = seconds;
        // Full excitement decays to zero in about 14 s.
        excitement = Math.max(0f, excitement - dt * 0.07f);
        // Eases toward the target at 1.2 per second; a step of 0.83 s or more snaps straight to
        // it.
        period += (Mth.lerp(excitement, CALM, FAST) - period) * Math.min(1f, dt * 1.2f);
        // Loops so that a long step still lands beatStart on the latest beat.
        while (now - beatStart >= period) {
            prevBeatStart = beatStart;
            beatStart += period;
            beats++;
        }
    }

    /** Raises the excitement to at least {@code amount}, clamped to 0..1. */
    static void excite(float amount) {
        excitement = Math.max(excitement, Mth.clamp(amount, 0f, 1f));
    }

    /** Number of beats since the class was loaded. */
    static long beats() {
        return beats;
    }

    /** 0 -> 1 as the period eases CALM -> FAST. */
    static float racing() {
        return (CALM - period) / (CALM - FAST);
    }

    /** Seconds until the next beat starts. */
    static float untilNext() {
        // Before the first advance this gives a full calm period; age gives 9 s, where the
        // envelope is effectively 0.
        return Double.isNaN(now) ? CALM : (float) (beatStart + period - now);
    }

    /** Seconds into the current beat. */
    static float age() {
        return Double.isNaN(now) ? 9f : (float) (now - beatStart);
    }

    static float prevAge() {
        return Double.isNaN(now) ? 9f : (float) (now - prevBeatStart);
    }

    /** The current beat envelope, 0 -> 1 -> 0. */
    public static float beat() {
        return at(0f);
    }

    /** The beat envelope delayed by {@code delay} seconds. */
    static float at(float delay) {
        // Also checks the previous beat, so a delayed envelope keeps running after a new beat
        // starts. Older beats are not considered.
        return Math.max(envelope(age() - delay), envelope(prevAge() - delay));
    }

    /** The heartbeat envelope: a main thump and a weaker second one. */
    static float envelope(float t) {
        // The main thump peaks at 1 at 0.07 s; the second peaks at 0.6 at 0.39 s.
        return Math.min(1f, thump(t, 0.07f) + 0.6f * thump(t - 0.32f, 0.07f)); // +0.32 s: the second, weaker thump
    }

    private static float thump(float t, float peak) {
        return t <= 0f ? 0f : (t / peak) * (float) Math.exp(1 - t / peak); // peaks at 1 when t == peak
    }

    /** Forgets the clock and excitement; the next {@link #advance} restarts the beat. */
    static void reset() {
        // beatStart and beats are kept, so beats keeps counting after the restart.
        now = Double.NaN;
        excitement = 0f;
        period = CALM;
    }
}
