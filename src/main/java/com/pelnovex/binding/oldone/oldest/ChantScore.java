package com.pelnovex.binding.oldone.oldest;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The score of the chant the Oldest's chanters sing: three movements of one 576-tick cycle (twelve
 * bars of 48 ticks) for the six voices of {@link #VOICES}. The harmony walks the same twelve chords
 * of D minor in every movement; the first moves in half bars, the second and third in quarters, and
 * the third doubles the upper voices in thirds and opens the drone to a fifth. The score is built
 * once, by voice-leading each voice to the nearest tone of each chord within its range.
 *
 * <p>A note is {@code {start tick, length, pitch, second pitch or -1}}, pitches in MIDI numbers.
 * {@link #RANGE} holds each voice's lowest and highest pitch in each movement.
 */
public final class ChantScore {
    private ChantScore() {}

    /** The six voices, in score order; their samples' pitches are {@link Chant#REF}. */
    public static final String[] VOICES = {"cantus", "alto", "bass", "drone", "tenor", "descant"};

    private static final int CYCLE = 576, BAR = 48;

    /** The chord of each bar, as pitch classes: i VI III VII i iv v i VI iv V i in D minor. */
    private static final int[][] CHORDS = {
            {2, 5, 9}, {10, 2, 5}, {5, 9, 0}, {0, 4, 7}, {2, 5, 9}, {7, 10, 2},
            {9, 0, 4}, {2, 5, 9}, {10, 2, 5}, {7, 10, 2}, {9, 1, 4}, {2, 5, 9}};

    /** Each voice's range, lowest and highest MIDI pitch. */
    private static final int[][] BOUNDS = {{62, 77}, {55, 69}, {38, 52}, {50, 50}, {48, 62}, {69, 84}};

    /** The way each voice leans at each step, so the voices do not move in lockstep. */
    private static final int[][] LEAN = {{2, -1, 3, -2}, {-1, 2, -2, 1}, {-3, 2, 0, -2}, {0}, {1, -2, 2, -1}, {3, 1, -2, -3}};

    /** SCORE[movement][voice] = its notes, in order. */
    private static final int[][][][] SCORE = new int[3][VOICES.length][][];

    /** RANGE[movement][voice] = {lowest, highest} pitch sung. */
    public static final int[][][] RANGE = new int[3][VOICES.length][];

    static {
        for (int m = 0; m < 3; m++) {
            for (int v = 0; v < VOICES.length; v++) {
                SCORE[m][v] = write(m, v);
                int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                for (int[] n : SCORE[m][v]) {
                    lo = Math.min(lo, n[2]);
                    hi = Math.max(hi, n[2]);
                    if (n[3] >= 0) hi = Math.max(hi, n[3]);
                }
                RANGE[m][v] = new int[] {lo, hi};
            }
        }
    }

    /** Writes one voice's part in one movement. */
    private static int[][] write(int m, int v) {
        List<int[]> notes = new ArrayList<>();
        boolean drone = v == 3;
        int step = drone ? BAR : (m == 0 ? BAR / 2 : BAR / 4);
        int pitch = (BOUNDS[v][0] + BOUNDS[v][1]) / 2;
        int k = 0;
        for (int bar = 0; bar < CYCLE / BAR; bar++) {
            // The descant keeps silent through the odd bars of the first movement.
            if (v == 5 && m == 0 && bar % 2 == 1) continue;
            for (int at = bar * BAR; at < (bar + 1) * BAR; at += step) {
                if (drone) {
                    notes.add(new int[] {at, step, 50, m == 2 ? 57 : -1});
                    continue;
                }
                int[] lean = LEAN[v];
                pitch = nearest(CHORDS[bar], pitch + lean[k++ % lean.length], BOUNDS[v]);
                int second = -1;
                // The third movement doubles the cantus and descant a chord tone above.
                if (m == 2 && (v == 0 || v == 5)) second = above(CHORDS[bar], pitch);
                // A small gap before the next note, so the strikes are heard.
                notes.add(new int[] {at, step - 2, pitch, second});
            }
        }
        return notes.toArray(new int[0][]);
    }

    /** The tone of {@code chord} nearest {@code want}, kept within {@code bounds}. */
    private static int nearest(int[] chord, int want, int[] bounds) {
        int best = bounds[0], bestD = Integer.MAX_VALUE;
        for (int p = bounds[0]; p <= bounds[1]; p++) {
            if (!in(chord, p)) continue;
            int d = Math.abs(p - want);
            if (d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    /** The next tone of {@code chord} above {@code pitch}. */
    private static int above(int[] chord, int pitch) {
        for (int p = pitch + 1; p < pitch + 12; p++) {
            if (in(chord, p)) return p;
        }
        return pitch + 12;
    }

    private static boolean in(int[] chord, int pitch) {
        int pc = Math.floorMod(pitch, 12);
        for (int c : chord) {
            if (c == pc) return true;
        }
        return false;
    }

    /**
     * The note {@code voice} holds at {@code tick} of movement {@code movement} (0-based), or null
     * in a rest.
     */
    @Nullable
    public static int[] noteAt(int movement, int voice, int tick) {
        int t = Math.floorMod(tick, CYCLE);
        for (int[] n : SCORE[movement][voice]) {
            if (t >= n[0] && t < n[0] + n[1]) return n;
            if (n[0] > t) break;
        }
        return null;
    }

    /**
     * The last note {@code voice} struck at or before {@code tick}; before its first note, the last
     * note of the cycle, which rings on across the turn.
     */
    public static int[] lastNote(int movement, int voice, int tick) {
        int t = Math.floorMod(tick, CYCLE);
        int[][] notes = SCORE[movement][voice];
        int[] last = notes[notes.length - 1];
        for (int[] n : notes) {
            if (n[0] > t) break;
            last = n;
        }
        return last;
    }
}
