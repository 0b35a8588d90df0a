package com.pelnovex.binding.oldone.oldest;

/**
 * Timing and pitch lookups for the chant: where the 576-tick cycle stands,
 * which note a voice sounds at a given tick of the score, and the pitch
 * ratio that shifts a voice's sample to that note.
 */
public final class Chant {
    private Chant() {}

    /** MIDI pitch each of the six voices' samples sound at when played unshifted. */
    public static final int[] REF = {69, 62, 47, 50, 55, 74};
    /** MIDI pitch the toccata's sample sounds at when played unshifted. */
    public static final int REF_TOCCATA = 64;

    /** Position within the 576-tick cycle that started at {@code epoch}; never negative. */
    public static double position(double gameTime, long epoch) {
        // Java's % keeps the sign of the left side, so a time before epoch gives a negative
        // remainder. For example, gameTime 100 and epoch 200 give -100, which is corrected to 476.
        double p = (gameTime - epoch) % 576.0;
        return p < 0 ? p + 576.0 : p;
    }

    /** The first game time at or after {@code gameTime} that falls on a 48-tick boundary. */
    public static long nextBar(long gameTime) {
        // floorMod of the negated time is the distance up to the next multiple of 48. For example,
        // 100 becomes 144, while 96 stays 96.
        return gameTime + Math.floorMod(-gameTime, 48L);
    }

    /** The note {@code voice} sounds at {@code tick} of the cycle, read straight from the score: the note held there, else the last one before it; where a second pitch is given, the lower of the two. Movement is clamped to 1–3. */
    public static int note(int movement, int voice, double tick) {
        int m = Math.max(1, Math.min(3, movement)) - 1;
        int t = (int) Math.floor(tick) % 576;
        int[] n = ChantScore.noteAt(m, voice, t);
        if (n == null) n = ChantScore.lastNote(m, voice, t);
        // A negative n[3] marks a note with a single pitch.
        return n[3] >= 0 ? Math.min(n[2], n[3]) : n[2];
    }

    /** The instrument a voice is played as: voice 4 becomes the toccata (6) from movement 3 on. */
    public static int shot(int movement, int voice) {
        return voice == 4 && movement >= 3 ? 6 : voice;
    }

    /** Pitch ratio taking the instrument's reference pitch to {@code midi}, clamped to 0.5–2.0. */
    public static float pitch(int movement, int voice, int midi) {
        // The toccata takes its own reference; every other instrument indexes REF by voice.
        int ref = shot(movement, voice) == 6 ? REF_TOCCATA : REF[voice];
        // For example, midi 81 against ref 69 gives 2^(12/12) = 2.0. Anything more than an octave
        // away in either direction pins at the clamp.
        return (float) Math.max(0.5, Math.min(2.0, Math.pow(2.0, (midi - ref) / 12.0)));
    }


}
