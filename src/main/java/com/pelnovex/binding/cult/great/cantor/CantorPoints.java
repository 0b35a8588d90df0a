package com.pelnovex.binding.cult.great.cantor;

/**
 * Where the Cantor's two hit parts, its throat and its lure, sit through each of its moves, as
 * keyframed pose tables in body space (ahead, up, right of the body, in blocks). {@link CantorEntity}
 * picks the table of its current action and asks {@link #at} for the point at that action's tick;
 * the parts follow, so the throat is where the model's throat swells and the lure where it swings
 * on the staff. The timings follow {@link CantorMotion}.
 *
 * <p>Each table is a run of keys of seven floats: the tick, then the throat's ahead, up, right,
 * then the lure's ahead, up, right. Between keys the point is interpolated linearly; before the
 * first key and after the last it holds.
 */
public final class CantorPoints {
    private CantorPoints() {}

    /** Floats per key. */
    private static final int KEY = 7;

    /** The rest poses: the throat at the jaw, the lure hanging from the staff's hook. */
    public static final float[] ROAMING = {
            0, 0.55F, 2.55F, 0, 1.45F, 2.5F, 1.0F };
    public static final float[] LISTENING = {
            0, 0.5F, 2.7F, 0.1F, 1.35F, 2.6F, 1.0F };
    public static final float[] HUNTING = {
            0, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F };

    /** The waking cry: the head thrown back at the cry, then down again. */
    public static final float[] START = {
            0, 0.55F, 2.55F, 0, 1.45F, 2.5F, 1.0F,
            CantorMotion.START_CRY, 0.3F, 2.95F, 0, 1.4F, 2.9F, 1.0F,
            24, 0.35F, 2.85F, 0, 1.45F, 2.7F, 1.0F,
            CantorMotion.START_TICKS, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F };

    /** The hymn's tell: the throat swells up and back, the staff is planted. */
    public static final float[] HYMN_TELL = {
            0, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F,
            CantorMotion.HYMN_TELL, 0.45F, 2.9F, 0, 1.3F, 2.2F, 1.0F };

    /** One verse, which repeats: it peaks at {@link CantorMotion#VERSE_PEAK} and settles back. */
    public static final float[] HYMN_VERSE = {
            0, 0.45F, 2.9F, 0, 1.3F, 2.2F, 1.0F,
            CantorMotion.VERSE_PEAK, 0.3F, 3.1F, 0, 1.3F, 2.3F, 1.0F,
            CantorMotion.VERSE, 0.45F, 2.9F, 0, 1.3F, 2.2F, 1.0F };

    /** The ebb after the last verse, back to the hunt. */
    public static final float[] HYMN_EBB = {
            0, 0.45F, 2.9F, 0, 1.3F, 2.2F, 1.0F,
            CantorMotion.HYMN_EBB, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F };

    /** Choking on its own flood: the throat drops low and forward, shaking. */
    public static final float[] CHOKE = {
            0, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F,
            10, 1.0F, 2.0F, 0, 1.5F, 1.6F, 1.1F,
            18, 1.05F, 1.9F, 0.15F, 1.5F, 1.5F, 1.1F,
            26, 1.05F, 1.9F, -0.15F, 1.5F, 1.5F, 1.1F,
            34, 1.05F, 1.9F, 0.15F, 1.5F, 1.5F, 1.1F,
            CantorMotion.CHOKE_TICKS, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F };

    /** The call: the staff thumps three times, then the Cantor rises to call its choir. */
    public static final float[] CALL = {
            0, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F,
            CantorMotion.THUMP0, 0.75F, 2.35F, 0, 1.6F, 1.6F, 1.05F,
            CantorMotion.THUMP0 + CantorMotion.THUMP_GAP, 0.75F, 2.35F, 0, 1.6F, 1.6F, 1.05F,
            CantorMotion.THUMP0 + 2 * CantorMotion.THUMP_GAP, 0.75F, 2.35F, 0, 1.6F, 1.6F, 1.05F,
            CantorMotion.CALL_RISE, 0.4F, 3.0F, 0, 1.2F, 3.4F, 0.9F,
            CantorMotion.CALL_END, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F };

    /** The lure: held out far ahead on the tell, drawn back toward the jaw while it pulls. */
    public static final float[] LURE = {
            0, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F,
            CantorMotion.LURE_TELL, 0.8F, 2.5F, 0, 3.2F, 2.6F, 0.6F,
            CantorMotion.LURE_TELL + CantorMotion.LURE_DRAW, 0.7F, 2.5F, 0, 1.8F, 2.4F, 0.8F,
            CantorMotion.lureTicks(), 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F };

    /** The arms: it plunges its staff, then rears as the arms burst out of the ground. */
    public static final float[] ARMS = {
            0, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F,
            CantorMotion.ARMS_PLUNGE, 0.95F, 2.1F, 0, 1.7F, 1.2F, 1.0F,
            CantorMotion.ARMS_BURST, 0.4F, 2.9F, 0, 1.5F, 1.5F, 1.0F,
            CantorMotion.ARMS_END, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F };

    /** The fall: it locks on, drops its whole weight forward, lies there and gets up. */
    public static final float[] FALL = {
            0, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F,
            CantorMotion.FALL_LOCK, 0.5F, 2.8F, 0, 1.4F, 2.9F, 1.0F,
            CantorMotion.FALL_HIT, 2.2F, 0.6F, 0, 2.6F, 0.5F, 1.2F,
            CantorMotion.FALL_UP, 2.1F, 0.7F, 0, 2.5F, 0.6F, 1.2F,
            CantorMotion.FALL_END, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F };

    /** The lash: the lure is swung across in front of it. */
    public static final float[] LASH = {
            0, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F,
            10, 0.65F, 2.5F, 0.2F, 0.8F, 3.0F, 2.0F,
            CantorMotion.LASH_HIT, 0.8F, 2.4F, -0.2F, 2.6F, 1.8F, -1.4F,
            CantorMotion.LASH_END, 0.7F, 2.45F, 0, 1.6F, 2.35F, 1.05F };

    /**
     * Writes into {@code out} the body-space point of part {@code which} (0 throat, 1 lure) in
     * {@code table} at tick {@code t}.
     */
    public static void at(float[] table, float t, int which, double[] out) {
        int keys = table.length / KEY;
        int o = 1 + which * 3;
        int k = 0;
        // the last key at or before t
        while (k + 1 < keys && table[(k + 1) * KEY] <= t) k++;
        if (k + 1 >= keys || t <= table[k * KEY]) {
            for (int i = 0; i < 3; i++) out[i] = table[k * KEY + o + i];
            return;
        }
        float t0 = table[k * KEY], t1 = table[(k + 1) * KEY];
        float f = (t - t0) / (t1 - t0);
        for (int i = 0; i < 3; i++) {
            float a = table[k * KEY + o + i], b = table[(k + 1) * KEY + o + i];
            out[i] = a + (b - a) * f;
        }
    }
}
