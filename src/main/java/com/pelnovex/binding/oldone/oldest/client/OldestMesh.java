/*
 * Builds the vertex stream for an animated, displaced sphere creature and the details on its
 * surface: eyes, tears with teeth, veils, seams, glows, a beam and performance pipes. The static
 * initializer lays out the eyes, tears, veils and wave tables once from a seeded Random. Each
 * frame, the caller fills a Pose and builds a Frame from it. The Frame turns the pose into scalar
 * animation factors and displaces a latitude/longitude grid. The caller then calls emit once per
 * layer id with a Sink. Every painter writes quads as four consecutive vertex calls and reads only
 * the Frame and the static tables. Facing values, eye visibility, tear frames and boils are
 * computed once per Frame and shared by all layers.
 */
package com.pelnovex.binding.oldone.oldest.client;

import java.util.Random;
import java.util.function.IntPredicate;

/**
 * Client-side geometry: one mesh for the whole sphere, plus small procedural
 * meshes (for eyes, tears, veils, seams, pipes, the beam).
 *
 * One subdivided sphere serves near and far: the grid density drops when the
 * camera is far away, and the small details (glints, teeth) are skipped there.
 */
public final class OldestMesh {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private OldestMesh() {}

    // ---------- sinks ----------

    public interface Sink {
        /**
         * Receives one vertex: position, colour with alpha, texture u/v, packed light and normal.
         * Every painter emits vertices in groups of four that form one quad, in winding order, so
         * an implementation can assemble quads from consecutive calls.
         */
        void vertex(float x, float y, float z, float r, float g, float b, float a,
                    float u, float v, int light, float nx, float ny, float nz);
    }

    /** Layer ids, matching the model's layers. */
    public static final int L_BODY = 0,
            L_STARS = 1,
            L_RIM = 2,
            L_CORE = 3,
            L_RAW = 4,
            L_EYE = 5,
            L_MILK = 6,
            L_TEAR = 7,
            L_VEIL = 8,
            L_BEAM = 9,
            L_GREAT = 10,
            L_GREAT_MILK = 11,
            L_SEAM = 12,
            L_THROAT = 13,
            L_GREAT_GLOW = 14,
            L_GLINT = 15,
            L_PIPES = 16;
    /**
     * Count of layer ids, 0 through 16; emit silently ignores any other value.
     */
    public static final int LAYERS = 17;

    /**
     * Reports whether a layer counts as glowing; eight of the seventeen ids return true. Body,
     * rim, raw, eye, milk, tear, veil, great and great-milk return false.
     */
    public static boolean glow(int layer) {
        return layer == L_STARS || layer == L_CORE || layer == L_BEAM || layer == L_SEAM
                || layer == L_THROAT || layer == L_GREAT_GLOW || layer == L_GLINT || layer == L_PIPES;
    }

    // ---------- pose ----------

    /**
     * Everything the mesh needs to draw one frame.
     */
    public static final class Pose {
        /**
         * Frame time, in the same units as every *Age field; painters drive texture scrolling and
         * most sine wobbles from it.
         */
        public double time;

        // --- feel ---
        /** current radius */
        public float radius = 22f;
        /** 0..100 => index 0..1 */
        public float sleep = 25f;
        /** horizontal rotation */
        public float spin;

        // --- signatures ---
        /** one of the B_* constants */
        public int beat;
        /**
         * Time since the current beat started; the seam width and the tear gape use beatAge /
         * beatLen as progress through the beat.
         */
        public float beatAge;
        /**
         * Length of a beat; gape and throat clamp it to at least 1 before dividing, while the seam
         * ramps use it directly as the end of smooth().
         */
        public float beatLen = 1f;

        // --- mode ---
        /** 0 asleep, 1 waking, 2 fight, 3 ending, 4 withdraw */
        public int mode;
        /**
         * Time since the current mode began; mode effects are smooth ramps keyed to fixed ages,
         * e.g. ending closes the tears over 60 and cracks the great eye between 100 and 110.
         */
        public float modeAge;

        // --- reflexes ---
        /** 0 none, 1 flinch-tell, 2 flinch, 3 start-tell, 4 start, 5 turn-tell, 6 turn, 7 word-tell, 8 word, 9 woke */
        public int reflex;
        /**
         * During a turn, the side comes from reflexArg & 7 and the direction from the bit with
         * value 8 (+1 when set, -1 otherwise). Flinch effects use the whole value as a side, taken
         * modulo 6 in the ripple helpers.
         */
        public int reflexArg;                 // side in the low bits, bit 8 = turn direction
        /**
         * Ages default to 999 so that every age-gated effect starts inactive, e.g. twitches need
         * an age under 30, seethes under 48 and choking under 90.
         */
        public float reflexAge = 999;

        // --- ambient ---
        /** side of the last twitch */
        public int twitch;
        /**
         * Ripples from a twitch run while this age is under 30.
         */
        public float twitchAge = 999;
        /** longitude of the seethe bulge */
        public float seetheTheta;
        /**
         * The seethe bulge grows until age 40, collapses by 46 and is off from 48 onward.
         */
        public float seetheAge = 999;
        /** -1 none */
        public int raw = -1;
        /**
         * Time since the raw side was set; only read while raw >= 0.
         */
        public float rawAge = 999;
        /**
         * The raw glow fades out over the last 60 ticks before rawTicks. Example: rawTicks 300 and
         * rawAge 270 give smooth(240, 300, 270) = 0.5, so rawness is 0.5.
         */
        public float rawTicks = 300;

        /** player-dealt hits: dir x,y,z, age */
        public float[][] hits = new float[0][];

        // --- camera (relative to the centre) ---
        public double camX;
        /**
         * The default camera sits about 60.8 units from the centre, under the distance of 96
         * beyond which a Frame switches to the coarse far grid.
         */
        public double camY = 10;
        /**
         * Camera Z offset; together with camX and camY it sets per-vertex facing, billboard
         * orientation and the distance test.
         */
        public double camZ = 60;
        public boolean pack;

        /** packed light */
        public int bodyLight = 176;
        /**
         * Packed light for the eye domes, sockets and teeth; body and tear lips use bodyLight.
         */
        public int eyeLight = 224;
        /**
         * Packed light for the veils, the milk films and the raw patch.
         */
        public int veilLight = 192;

        // --- telegraphs ---
        public float turnTell = 50;
        /**
         * Length of the turn roll: the raw point sweeps to its side and the lean settles over this
         * time.
         */
        public float turnRoll = 60;
        /**
         * Length of the flinch tell; the flinch ripple, the side bulge and the seam opening all
         * ramp over it.
         */
        public float flinchTell = 30;
        /**
         * Length of the startle tell, used as the end of the flare ramp.
         */
        public float startTell = 40;
        /**
         * Length of the word tell; speak ramps over a fixed 10 ticks instead and does not read
         * this value.
         */
        public float wordTell = 30;

        // --- performance ---
        public int keys;
        /** base positions of the pipes (x, y, z, optional swell), or empty */
        public float[][] pipes = new float[0][];
        /**
         * When set, pipes draws nothing regardless of keys.
         */
        public boolean silent;

        // --- the tapes ---
        /** which tear is choking, or -1 */
        public int choke = -1;
        /** how long it has been choking */
        public float chokeAge = 999f;
        /** which eye is gazing, or -1; gaze is its strength */
        public int gazeEye = -1;
        /**
         * Strength of the gaze, 0..1, eased through smooth(0, 1, gaze) before it turns the eye and
         * clears its milk.
         */
        public float gaze;
        /** the point the gazing eye looks at */
        public double gazeX, gazeY = 30, gazeZ;
        /** 0..1: extra sideways lash for the veils */
        public float sweep;
    }

    // ---------- constants for the look ----------

    static final int B_IN = 1, B_HOLD = 2, B_EX = 3, B_FULL = 4, B_FROZEN = 5;

    /**
     * Reflex ids matching Pose.reflex; a reflex value outside 1..9 triggers none of the reflex
     * branches.
     */
    static final int R_FLINCH_TELL = 1, R_FLINCH = 2, R_START_TELL = 3, R_START = 4,
            R_TURN_TELL = 5, R_TURN = 6, R_WORD_TELL = 7, R_WORD = 8, R_WOKE = 9;

    /**
     * Mode ids matching Pose.mode.
     */
    static final int M_ASLEEP = 0, M_WAKING = 1, M_FIGHT = 2, M_ENDING = 3, M_WITHDRAW = 4;

    /** number of eyes */
    static final int EYES = 36;
    /**
     * Number of tears; TEAR_LAID has exactly one row per tear.
     */
    static final int TEARS = 6;
    /**
     * Number of veils, spaced 30 degrees apart in longitude.
     */
    static final int VEILS = 12;
    static final int BUBBLES = 15;
    /** resting radius */
    static final double LAID = 22.0;
    /** radius of the great eye */
    static final double GREAT_R = 6.5;

    // ---------- static layout ----------

    /** eyes: dir x,y,z, size, seed */
    static final double[][] EYE = new double[EYES][];
    /** tears: dir x,y,z, length, slack, seed, tilt */
    static final double[][] TEAR = new double[TEARS][];
    /** veils: dir x,y,z, length, width, seed */
    static final double[][] VEIL = new double[VEILS][];
    /** tear placement: lon, lat, length, slack, tilt (degrees) */
    static final double[][] TEAR_LAID = {{5.0, 36.0, 8.5, 2.8, 8.0}, {62.0, 5.0, 10.5, 3.2, 4.0},
            {118.0, 20.0, 7.5, 2.6, 10.0}, {178.0, 36.0, 9.0, 2.9, 6.0}, {238.0, 5.0, 8.0, 2.7, 11.0},
            {298.0, 20.0, 10.0, 3.1, 5.0}};
    /** boil waves: dir x,y,z, frequency, speed, phase, amplitude */
    static final double[][] BOIL = new double[9][];
    /** seam waves: dir x,y,z, frequency, speed, phase */
    static final double[][] SEAMN = new double[5][];
    /**
     * World point the eyes are pulled toward during the first part of waking.
     */
    static final double[] DOORWAY;
    /**
     * Fixed light direction; a glint sits where the half vector between it and the camera
     * direction meets the eye.
     */
    static final double[] GLINT_FROM;

    static {
        // The fixed seed makes every run build the same layout. The tables are drawn in order from
        // one generator, so adding, removing or reordering any draw shifts every table that
        // follows.
        Random rnd = new Random(7477L);
        // Nine waves in three octaves of three; k / 3 picks the octave. Example: k = 4 is octave
        // 1, so its frequency is 4.9 times 0.85..1.15, its speed is 0.017 times 0.8..1.2 with a
        // random sign, and its amplitude is 0.6.
        for (int k = 0; k < BOIL.length; k++) {
            double[] d = unit(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian());
            int octave = k / 3;
            double freq = (new double[]{2.3, 4.9, 10.5})[octave] * (0.85 + 0.3 * rnd.nextDouble());
            double speed = (new double[]{0.01, 0.017, 0.028})[octave] * (rnd.nextBoolean() ? 1 : -1)
                    * (0.8 + 0.4 * rnd.nextDouble());
            double amp = (new double[]{1.5, 0.6, 0.22})[octave];
            BOIL[k] = new double[]{ d[0], d[1], d[2], freq, speed, rnd.nextDouble() * Math.PI * 2.0, amp };
        }
        // Five seam waves with frequency 2.2..4.8 and a slow speed of random sign; seamMask sums
        // them.
        for (int k = 0; k < SEAMN.length; k++) {
            double[] d = unit(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian());
            SEAMN[k] = new double[]{ d[0], d[1], d[2], 2.2 + 2.6 * rnd.nextDouble(),
                    (0.0035 + 0.004 * rnd.nextDouble()) * (rnd.nextBoolean() ? 1 : -1),
                    rnd.nextDouble() * Math.PI * 2.0 };
        }
        // Tears are placed first because eye placement tests candidates against them through
        // nearTear and overTear.
        for (int j = 0; j < TEARS; j++) {
            double[] t = TEAR_LAID[j];
            double[] d = dir(Math.toRadians(t[0]), Math.toRadians(t[1]));
            TEAR[j] = new double[]{ d[0], d[1], d[2], t[2], t[3], rnd.nextDouble() * 1000.0, Math.toRadians(t[4]) };
        }
        // eyes: big ones first, spread apart; the small ones cluster around the big ones
        int placed = 0;
        int tries = 0;
        // The greedy loop is capped at 60000 candidate rounds in total, so a crowded sphere ends
        // placement instead of looping forever.
        while (placed < EYES && tries++ < 60000) {
            // Size tiers by placement order: eyes 0-2 get 2.6..3.1, eyes 3-9 get 1.7..2.2, eyes
            // 10-21 get 1.1..1.5, and the rest get 0.65..0.95.
            double size = placed < 3 ? 2.6 + 0.5 * rnd.nextDouble()
                    : placed < 10 ? 1.7 + 0.5 * rnd.nextDouble()
                    : placed < 22 ? 1.1 + 0.4 * rnd.nextDouble() : 0.65 + 0.3 * rnd.nextDouble();
            double[] best = null;
            double bestGap = -1.0;
            // Bigger eyes score at least 40 candidates and keep the one with the widest gap. The
            // small ones take the first acceptable candidate. With want = 1, the loop runs until
            // one candidate is accepted or 20 tries pass.
            int want = placed < 22 ? 40 : 1;
            for (int c = 0; c < want * 20 && (best == null || c < want); c++) {
                double[] d;
                // 70% of small eyes cluster around one of the first ten eyes, which are already
                // placed once placed >= 22.
                if (placed >= 22 && rnd.nextDouble() < 0.7) {
                    double[] host = EYE[rnd.nextInt(10)];
                    // Angular offset from the host's centre on a radius-22 sphere. Example: host
                    // size 2.8 and size 0.8 give 3.6 * 1.12 / 22 ≈ 0.183 rad, plus 0.03..0.11 rad
                    // of margin.
                    double gap = (host[3] + size) * 1.12 / 22.0 + 0.03 + 0.08 * rnd.nextDouble();
                    double ph = rnd.nextDouble() * Math.PI * 2.0;
                    double[] t1 = tangent(host);
                    double[] t2 = cross(host, t1);
                    double sg = Math.sin(gap);
                    double cg = Math.cos(gap);
                    // Rotates the host direction by gap toward a random azimuth ph in the host's
                    // tangent plane.
                    d = unit(host[0] * cg + (t1[0] * Math.cos(ph) + t2[0] * Math.sin(ph)) * sg,
                            host[1] * cg + (t1[1] * Math.cos(ph) + t2[1] * Math.sin(ph)) * sg,
                            host[2] * cg + (t1[2] * Math.cos(ph) + t2[2] * Math.sin(ph)) * sg);
                } else {
                    // Sine of the latitude is uniform between -0.17 and sin 45°, so candidates
                    // spread evenly by area over a band from about -9.8° to 45°.
                    double la = Math.asin(-0.17 + rnd.nextDouble() * (0.17 + Math.sin(Math.toRadians(45.0))));
                    d = dir(rnd.nextDouble() * Math.PI * 2.0, la);
                }
                // Latitude of the candidate, used to keep eyes in the band between -10° and 46°.
                double lat = Math.asin(clamp(d[1], -1.0, 1.0));
                // Rejects candidates outside -10°..46°, candidates that overlap a tear with a 0.05
                // rad margin, and eyes larger than 0.85 that fall in the band just above a tear.
                if (!(lat > Math.toRadians(46.0)) && !(lat < Math.toRadians(-10.0)) && !nearTear(d, size, 0.05)
                        && (!(size > 0.85) || !overTear(d))) {
                    // Smallest edge-to-edge angular gap to any placed eye, with both radii padded
                    // by 10%. The start value of 10 exceeds any possible angle, so the first
                    // placed eye is always accepted.
                    double gapMin = 10.0;
                    for (int k = 0; k < placed; k++) {
                        gapMin = Math.min(gapMin,
                                Math.acos(clamp(dot(d, EYE[k]), -1.0, 1.0)) - (size + EYE[k][3]) * 1.1 / 22.0);
                    }
                    // Candidates closer than 0.02 rad to another eye are rejected; among the rest,
                    // the widest gap wins.
                    if (!(gapMin < 0.02) && gapMin > bestGap) {
                        bestGap = gapMin;
                        best = d;
                    }
                }
            }
            // A failed round does not advance placed, but it still counts against the tries limit.
            if (best == null) continue;
            EYE[placed++] = new double[]{ best[0], best[1], best[2], size, rnd.nextDouble() * 1000.0 };
        }
        // unplaced eyes are parked underneath, too small to be shown
        while (placed < EYES) {
            // Size 0.5 is below the 0.55 threshold in the eye visibility test, so parked eyes are
            // never drawn.
            EYE[placed++] = new double[]{ 0.0, -1.0, 0.0, 0.5, 0.0 };
        }
        // Veils sit at 30° steps with ±7° jitter, at latitudes 50..60°, with lengths 22..32 and
        // widths 5..7.5.
        for (int k = 0; k < VEILS; k++) {
            double lon = Math.toRadians(k * 30.0 + (rnd.nextDouble() - 0.5) * 14.0);
            double lat = Math.toRadians(50.0 + rnd.nextDouble() * 10.0);
            double[] d = dir(lon, lat);
            VEIL[k] = new double[]{ d[0], d[1], d[2], 22.0 + rnd.nextDouble() * 10.0, 5.0 + rnd.nextDouble() * 2.5,
                    rnd.nextDouble() * 1000.0 };
        }
        DOORWAY = new double[]{ 0.0, -3.0, 46.0 };
        GLINT_FROM = unit(0.35, 1.0, 0.3);
    }

    /** direction and size of one of the three great eyes */
    public static double[] greatEye(int i) {
        // Clamps the index to 0..2, the three eyes from the largest size tier. Returns a fresh
        // array holding direction and size, so callers cannot alter the table.
        double[] e = EYE[Math.max(0, Math.min(2, i))];
        return new double[]{ e[0], e[1], e[2], e[3] };
    }

    /** whether an eye of this size at d would overlap a tear */
    static boolean nearTear(double[] d, double size, double margin) {
        // Tests the eye against each tear's box in tear-aligned angles: a runs along the long
        // axis, b across it. Example for tear 0 (length 8.5, slack 2.8) with size 1.0 and margin
        // 0.05: s ≈ 0.0955, so the limits are about 0.289 rad along and 0.253 rad across.
        for (int j = 0; j < TEARS; j++) {
            double[] c = TEAR[j];
            // Tears on the far hemisphere (negative dot) cannot overlap and are skipped.
            if (c == null || dot(d, c) < 0) continue;
            double[] along = tearAlong(c, c[6]);
            double[] up = cross(along, c);
            double a = Math.asin(clamp(dot(d, along), -1, 1));
            double b = Math.asin(clamp(Math.abs(dot(d, up)), 0, 1));
            double s = size / 22.0 + margin;
            if (Math.abs(a) < c[3] * 0.5 / 22.0 + s && b < c[4] / 22.0 + s + 0.03) return true;
        }
        return false;
    }

    /** whether d lies in the band just above a tear */
    static boolean overTear(double[] d) {
        for (int j = 0; j < TEARS; j++) {
            double[] c = TEAR[j];
            // Only tears within about 60° of the candidate (dot >= 0.5) are considered.
            if (c == null || dot(d, c) < 0.5) continue;
            double[] along = tearAlong(c, c[6]);
            double[] up = cross(along, c);
            // The across axis is flipped to point upward, so b > 0 means above the tear and 0 < b
            // < 0.55 is the band over it.
            if (up[1] < 0) up = new double[]{ -up[0], -up[1], -up[2] };
            double a = Math.asin(clamp(dot(d, along), -1, 1));
            double b = Math.asin(clamp(dot(d, up), -1, 1));
            if (Math.abs(a) < c[3] * 0.5 / 22.0 + 0.14 && b > 0 && b < 0.55) return true;
        }
        return false;
    }

    /** the tear's long axis at c, tilted by tilt radians */
    static double[] tearAlong(double[] c, double tilt) {
        // tangent() gives (-cos lon, 0, -sin lon) for a direction at longitude lon. Negating it
        // yields the east direction, in which longitude increases.
        double[] east = tangent(c);
        east = new double[]{ -east[0], -east[1], -east[2] };
        // u lies in the tangent plane at right angles to east; rotating east toward u by tilt
        // gives the tilted long axis.
        double[] u = cross(c, east);
        double ct = Math.cos(tilt);
        double st = Math.sin(tilt);
        return unit(east[0] * ct + u[0] * st, east[1] * ct + u[1] * st, east[2] * ct + u[2] * st);
    }

    /**
     * Longitude is measured from -Z toward +X, and latitude toward +Y. Example: lon 0 and lat 0
     * give (0, 0, -1); lon 90° gives (1, 0, 0).
     */
    static double[] dir(double lon, double lat) {
        double c = Math.cos(lat);
        return new double[]{ Math.sin(lon) * c, Math.sin(lat), -Math.cos(lon) * c };
    }

    /**
     * A near-zero vector returns straight up instead of dividing by zero, so callers never receive
     * NaN components from it.
     */
    static double[] unit(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return l < 1e-9 ? new double[]{ 0, 1, 0 } : new double[]{ x / l, y / l, z / l };
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Hermite smoothstep clamped to 0..1. Example: smooth(0, 8, 4) = 0.5. Swapping the edges
     * yields a falling curve.
     */
    static double smooth(double e0, double e1, double x) {
        double t = Math.max(0, Math.min(1, (x - e0) / (e1 - e0)));
        return t * t * (3 - 2 * t);
    }

    static double clamp(double x, double lo, double hi) {
        return x < lo ? lo : x > hi ? hi : x;
    }

    /** deterministic hash of two longs, uniform in [0, 1) */
    static double hash(long a, long b) {
        long h = a * -7046029254386353131L + b * -4417276706812531889L + 1609587929392839161L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // Keeps the top 53 bits and scales them by 2^-53, which gives a double in [0, 1).
        return (h >>> 11) * 1.1102230246251565e-16;
    }

    /** boil b at time t: dir x,y,z, size, height, cycle fraction, cycle index */
    public static double[] boil(int b, double t, double sleep) {
        // Each boil has its own period of 80..160, shortened by 30 at full sleep; hash(b, 3)
        // offsets its phase so the boils do not peak together.
        double period = 80.0 + 80.0 * hash(b, 7L) - 30.0 * sleep;
        double cyc = (t + period * hash(b, 3L)) / period;
        // The cycle index c reseeds the boil's position, size and height, so each cycle rises
        // somewhere new.
        long c = (long) Math.floor(cyc);
        double f = cyc - c;
        // Sine of the latitude runs from -0.05 to about 0.95, weighted upward by the 0.7 power, so
        // boils favour the upper body.
        double la = Math.asin(clamp(-0.05 + 1.0 * Math.pow(hash(b, c * 2L + 1L), 0.7), -1.0, 0.97));
        double lo = 2 * Math.PI * hash(b, c * 2L + 2L);
        double[] bd = dir(lo, la);
        // Angular radius: 2.2..4.8 units on a radius-22 sphere.
        double size = (2.2 + 2.6 * hash(b, c * 2L + 5L)) / 22.0;
        // rise, snap down past zero, then settle back
        double h = f < 0.78 ? smooth(0.0, 0.78, f)
                : f < 0.84 ? 1.0 - 1.35 * smooth(0.78, 0.84, f) : -0.35 * (1.0 - smooth(0.84, 1.0, f));
        // Peak height is 1.3..2.8 times h; the cycle index is returned as a double.
        return new double[]{ bd[0], bd[1], bd[2], size, (1.3 + 1.5 * hash(b, c)) * h, f, c };
    }

    /** how many boils run at this sleep index */
    public static int boils(double sleep) {
        // Example: sleep index 0 gives 5 boils, 0.5 gives 10, and 1 gives 15; the value is capped
        // at 15.
        return Math.min(15, 5 + (int) Math.round(10.0 * clamp(sleep, 0.0, 1.0)));
    }

    // ---------- the field ----------

    /**
     * Per-frame state: the derived scalars and the displaced sphere grid.
     */
    public static final class Frame {
        final Pose p;
        final double R, t;
        /**
         * 0 = moving freely, 1 = fully held. It damps churn, boils, eye wander, tear slack and
         * veil sway.
         */
        final double still;          // 0..1 hold factor
        /**
         * churn scales the background boil waves and speed scales their time; cs and sn are the
         * cosine and sine of the spin.
         */
        final double churn, speed, cs, sn;
        /**
         * Number of longitude and latitude cells: 56 × 32 near, halved when far.
         */
        final int nl, nt;

        // sphere grid
        final double[] px, py, pz;   // displaced point
        /**
         * Computed from neighbouring displaced points, so bulges shade correctly.
         */
        final double[] nx, ny, nz;   // outward shading normal
        /**
         * Undisplaced world direction of each grid vertex; painters test it against the raw point
         * and tear directions.
         */
        final double[] dirX, dirY, dirZ; // undisplaced direction
        final double[] lon, lat;
        /**
         * Radial displacement cached per vertex, so at() rebuilds a lifted point without calling
         * disp again.
         */
        final double[] dsp;          // radial displacement
        /**
         * True when the camera is more than 96 units away; it halves the grid and skips teeth and
         * glints.
         */
        final boolean far;

        // scalars decided once per frame
        final double core, flare, rawness;
        /**
         * Null when nothing is raw; every painter that reads it checks for null first.
         */
        final double[] rawDir;
        /**
         * turnLean is already signed by turnDir; turnFrac is the roll progress 0..1.
         */
        final double turnLean, turnFrac;
        final int turnDir;
        final double speak, milk, woke, seam, seamTh, throat, gape, shut;
        /**
         * Sleep mapped from 0..100 onto 0..1.
         */
        final double s01;
        /**
         * Distance from the centre to the camera.
         */
        final double camDist;

        // precomputed direction sets
        final double[][] tearAt = new double[TEARS][];     // tear centre direction
        /**
         * Long axis of each tear in world space, rotated with the spin.
         */
        final double[][] tearAlongW = new double[TEARS][];
        /**
         * Across axis of each tear, flipped to point upward.
         */
        final double[][] tearUpW = new double[TEARS][];
        final double[][] boilNow;
        final double[][] sideMid = new double[6][];
        final double[][] sideFlat = new double[6][];
        /**
         * Centre direction of the seethe bulge, at the pose's seetheTheta longitude.
         */
        final double[] seethe;

        /**
         * Cosine between the outward normal and the direction to the camera: positive faces the
         * camera, negative faces away.
         */
        final double[] fac;        // dot(normal, camera direction) per vertex
        // eyes: normal, surface point, shown (one shared visibility for every eye layer)
        final double[][] eyeN = new double[EYES][];
        final double[][] eyeSurf = new double[EYES][];
        final boolean[] eyeShown = new boolean[EYES];

        /**
         * Builds the full grid; point() builds a frame without it.
         */
        Frame(Pose p) { this(p, true); }

        /**
         * Order matters: disp() reads still, churn, speed, cs, sn, turnDir, boilNow, sideMid,
         * sideFlat and seethe, so all of them are set before the grid loop. Building the grid
         * earlier would read unset fields, and boilNow would still be null.
         */
        Frame(Pose p, boolean grid) {
            this.p = p;
            this.R = p.radius;
            this.t = p.time;
            double cd = Math.sqrt(p.camX * p.camX + p.camY * p.camY + p.camZ * p.camZ);
            this.camDist = cd;
            // Distances beyond 96 switch to the coarse grid and fewer details.
            this.far = cd > 96.0;
            this.nl = far ? 28 : 56;
            this.nt = far ? 16 : 32;

            // ---- scalars ----
            double hold = 0;
            // B_HOLD ramps the hold to 1 over 8 ticks and B_EX releases it over 10. The startle
            // tell, a frozen beat and the ending can only raise it. Example: ending at modeAge 15
            // gives at least smooth(0, 30, 15) = 0.5.
            if (p.beat == B_HOLD) hold = smooth(0, 8, p.beatAge);
            else if (p.beat == B_EX) hold = 1.0 - smooth(0, 10, p.beatAge);
            if (p.reflex == R_START_TELL) hold = Math.max(hold, smooth(0, 6, p.reflexAge));
            if (p.beat == B_FROZEN) hold = 1.0;
            if (p.mode == M_ENDING) hold = Math.max(hold, smooth(0, 30, p.modeAge));
            this.still = hold;

            double s = clamp(p.sleep / 100.0, 0, 1);
            this.s01 = s;
            // Example: s = 0.5 and hold 0 give churn 1.05; a full hold multiplies it by 0.12.
            this.churn = (0.8 + 0.5 * s) * (1.0 - 0.88 * hold);
            this.speed = 0.7 + 1.1 * s;
            this.cs = Math.cos(p.spin);
            this.sn = Math.sin(p.spin);

            // flare: waking and startle
            double woke = (p.reflex == R_WOKE ? smooth(0, 5, p.reflexAge) : 0);
            double flare = woke;
            // The startle tell and the startle replace the woke value here instead of taking the
            // larger one.
            if (p.reflex == R_START_TELL) flare = smooth(0, p.startTell, p.reflexAge);
            if (p.reflex == R_START) flare = 1.0 - smooth(0, 24, p.reflexAge);
            // While waking, flare climbs between ages 60 and 80 to at most 0.6, then fades by 160.
            if (p.mode == M_WAKING) flare = Math.max(flare,
                    smooth(60, 80, p.modeAge) * (1.0 - smooth(90, 160, p.modeAge)) * 0.6);
            this.flare = flare;
            this.woke = woke;

            // Example: s = 1 and no flare give 0.05 + 0.75 = 0.8; full flare adds 0.9, giving 1.7.
            // The core painter clamps alpha to 1.
            double core = 0.05 + 0.75 * s * s + 0.9 * flare;
            if (p.mode == M_ENDING) core *= 1.0 - smooth(0, 40, p.modeAge);
            this.core = core;

            // turn lean and progress
            int td = ((p.reflexArg & 8) != 0) ? 1 : -1;
            double frac = 0;
            double lean = 0;
            // The tell leans to 0.5. During the roll, lean = 0.5 + 0.5·sin(π·progress) − 0.5·frac:
            // it is 0.5 at the start, 0.75 halfway (frac 0.5), and 0 at the end.
            if (p.reflex == R_TURN_TELL) lean = 0.5 * smooth(0, p.turnTell, p.reflexAge);
            else if (p.reflex == R_TURN) {
                frac = smooth(0, p.turnRoll, p.reflexAge);
                lean = 0.5 + 0.5 * Math.sin(Math.PI * Math.min(1, p.reflexAge / p.turnRoll)) - 0.5 * frac;
            }
            this.turnDir = td;
            this.turnFrac = frac;
            this.turnLean = lean * td;

            double rawness = 0;
            double[] rd = null;
            // The raw point starts 60° behind the side in the turn direction and 38° below the
            // equator, then slides onto the side at the equator as frac reaches 1. Rawness rises
            // between frac 0.1 and 0.8.
            if (p.reflex == R_TURN) {
                int side = p.reflexArg & 7;
                double lonR = Math.toRadians(60.0 * side - td * 60.0 * (1.0 - frac));
                double latR = Math.toRadians(-38.0 * (1.0 - frac));
                rd = dir(lonR, latR);
                rawness = smooth(0.1, 0.8, frac);
            } else if (p.raw >= 0) {
                // Without a turn, the raw point sits on the equator at 60° × raw.
                rd = dir(Math.toRadians(60.0 * p.raw), 0);
                rawness = 1.0 - smooth(p.rawTicks - 60, p.rawTicks, p.rawAge);
            }
            this.rawness = rawness;
            this.rawDir = rd;

            // speaking, milking, seams, throat, gape, shut
            double speak = Math.max(woke,
                    p.reflex == R_WORD_TELL ? smooth(0, 10, p.reflexAge)
                            : (p.reflex == R_WORD ? 1.0 - smooth(0, 16, p.reflexAge) : 0));
            this.speak = speak;

            // Full milk below sleep 30, half by 85, and none from 96; woke clears it entirely. The
            // startle tell wipes it within 10 ticks and the startle lets it return between 4 and
            // 30.
            double milk = (1.0 - 0.5 * smooth(30, 85, p.sleep)) * (1.0 - smooth(85, 96, p.sleep)) * (1.0 - woke);
            if (p.reflex == R_START_TELL) milk *= 1.0 - smooth(0, 10, p.reflexAge);
            if (p.reflex == R_START) milk *= smooth(4, 30, p.reflexAge);
            this.milk = milk;

            // seam is the strength and th the threshold. Width grows from 0.14 to 0.88 as s goes 0
            // → 1, and th falls from 0.5 to -0.75; a lower threshold lets more of the wave field
            // pass seamMask.
            double seam = 0.14 + 0.24 * smooth(0.2, 0.6, s) + 0.5 * smooth(0.6, 1.0, s);
            double th = 0.5 - 1.25 * smooth(0.1, 0.95, s);
            // Across a breath the factor runs 1.0 → 0.8 on the in-breath, 0.8 → 1.8 during the
            // hold and 1.8 → 0.8 on the out-breath, so it joins up between beats.
            if (p.beat == B_IN) seam *= 0.8 + 0.2 * (1.0 - smooth(0, p.beatLen, p.beatAge));
            else if (p.beat == B_HOLD) seam *= 0.8 + 1.0 * smooth(0, p.beatLen, p.beatAge);
            else if (p.beat == B_EX) seam *= 1.8 - 0.8 * smooth(0, p.beatLen, p.beatAge);
            // Slow ±10% wobble over time.
            seam *= 1.0 + 0.1 * Math.sin(t * 0.19);
            if (p.reflex == R_START_TELL) seam *= 1.0 - smooth(0, 8, p.reflexAge);
            // A startle forces the seams wide (1.5) with a low threshold (-1.2), then blends back
            // between ages 4 and 50.
            if (p.reflex == R_START) {
                double k = 1.0 - smooth(4, 50, p.reflexAge);
                seam = seam * (1.0 - k) + 1.5 * k;
                th = th * (1.0 - k) - 1.2 * k;
            }
            // Waking gathers the seams (up to +120% width, threshold down 0.5) over 58 ticks, then
            // releases them between 60 and 150.
            if (p.mode == M_WAKING) {
                double gather = smooth(0, 58, p.modeAge);
                double after = smooth(60, 150, p.modeAge);
                seam *= 1.0 + 1.2 * gather * (1.0 - after);
                th -= 0.5 * gather * (1.0 - after);
            }
            if (p.mode == M_ENDING) seam *= 1.0 - smooth(0, 36, p.modeAge);
            // A frozen beat dims the seams to 60%, except while ending or woke.
            if (p.beat == B_FROZEN && p.mode != M_ENDING && woke <= 0) seam *= 0.6;
            // waking: seam wide open
            seam = seam * (1.0 - woke) + 2.0 * woke;
            th = th * (1.0 - woke) - 1.6 * woke;
            this.seam = seam;
            this.seamTh = th;

            // Example: s = 0.5 with no speech or flare gives 0.9.
            double throat = 0.7 + 0.4 * s + 0.7 * speak + 0.7 * flare;
            double gape = 0;
            // An out-breath adds a sine bump that peaks halfway through the beat; the in-breath
            // gives a negative gape, which narrows the tears through the (1 + gape) factor in
            // tearOpen.
            if (p.beat == B_EX) {
                double e = Math.sin(Math.PI * Math.min(1, p.beatAge / Math.max(1f, p.beatLen)));
                throat += 0.35 * e;
                gape = 0.35 * e;
            } else if (p.beat == B_IN) {
                gape = -0.2 * Math.sin(Math.PI * Math.min(1, p.beatAge / Math.max(1f, p.beatLen)));
            }
            if (p.reflex == R_START_TELL) throat *= 1.0 - smooth(0, 8, p.reflexAge);
            if (p.mode == M_ENDING) throat *= 1.0 - smooth(0, 30, p.modeAge);
            this.throat = throat;
            this.gape = gape;
            // Ending closes the tears fully over 60 ticks.
            this.shut = p.mode == M_ENDING ? smooth(0, 60, p.modeAge) : 0;

            // ---- per-tear frames ----
            for (int j = 0; j < TEARS; j++) {
                double[] c = world(TEAR[j][0], TEAR[j][1], TEAR[j][2]);
                double[] along = tearAlong(c, TEAR[j][6]);
                double[] up = cross(along, c);
                if (up[1] < 0) up = new double[]{ -up[0], -up[1], -up[2] };
                tearAt[j] = c;
                tearAlongW[j] = along;
                tearUpW[j] = up;
            }

            // ---- boils, computed once per frame ----
            int nb = hold < 0.95 ? boils(s) : 0;
            this.boilNow = new double[nb][];
            for (int b = 0; b < nb; b++) boilNow[b] = boil(b, t, s);

            // ---- ripple sides ----
            for (int k = 0; k < 6; k++) {
                sideMid[k] = dir(Math.toRadians(60.0 * k), Math.toRadians(4));
                sideFlat[k] = dir(Math.toRadians(60.0 * k), 0);
            }
            // The seethe sits at latitude asin(min(0.9, 7/R)); at R = 22 that is about 18.6°.
            this.seethe = dir(p.seetheTheta, Math.asin(Math.min(0.9, 7.0 / R)));

            // ---- sphere grid ----
            int n = grid ? (nl + 1) * (nt + 1) : 0;
            this.px = new double[n];
            this.py = new double[n];
            this.pz = new double[n];
            this.nx = new double[n];
            this.ny = new double[n];
            this.nz = new double[n];
            this.dirX = new double[n];
            this.dirY = new double[n];
            this.dirZ = new double[n];
            this.lon = new double[n];
            this.lat = new double[n];
            this.dsp = new double[n];

            // Latitudes run from the top pole (90°) down to -52°, leaving the bottom open. Column
            // nl repeats longitude 0 to close the seam. Example near: 57 × 33 = 1881 vertices.
            for (int j = 0; j <= nt && grid; j++) {
                double la = Math.toRadians(90.0 - 142.0 * j / nt);
                for (int i = 0; i <= nl; i++) {
                    double lo = 2 * Math.PI * i / nl;
                    int k = j * (nl + 1) + i;
                    double[] d = dir(lo, la);
                    // disp takes world directions and turns them into the body frame itself for
                    // the boil waves.
                    double dd = disp(d[0], d[1], d[2]);
                    double rr = R + dd;
                    px[k] = d[0] * rr;
                    py[k] = d[1] * rr;
                    pz[k] = d[2] * rr;
                    dirX[k] = d[0];
                    dirY[k] = d[1];
                    dirZ[k] = d[2];
                    lon[k] = lo;
                    lat[k] = la;
                    dsp[k] = dd;
                }
            }
            // normals
            for (int j = 0; j <= nt && grid; j++) for (int i = 0; i <= nl; i++) {
                int k = j * (nl + 1) + i;
                int ip = j * (nl + 1) + (i == nl ? 1 : i + 1);
                int im = j * (nl + 1) + (i == 0 ? nl - 1 : i - 1);
                int jp = Math.min(nt, j + 1) * (nl + 1) + i;
                int jm = Math.max(0, j - 1) * (nl + 1) + i;
                double ax = px[ip] - px[im], ay = py[ip] - py[im], az = pz[ip] - pz[im];
                double bx = px[jp] - px[jm], by = py[jp] - py[jm], bz = pz[jp] - pz[jm];
                double cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
                double l = Math.sqrt(cx * cx + cy * cy + cz * cz);
                // Every vertex of the top row lies on the pole, so the cross product there is
                // meaningless and the radial direction is used.
                if (l < 1e-6 || j == 0) {       // top pole or degenerate: radial normal
                    nx[k] = dirX[k];
                    ny[k] = dirY[k];
                    nz[k] = dirZ[k];
                } else {
                    // Flips the cross product to point outward, whatever the winding of the
                    // neighbours.
                    double s2 = (cx * dirX[k] + cy * dirY[k] + cz * dirZ[k]) < 0 ? -1 : 1;
                    nx[k] = cx / l * s2;
                    ny[k] = cy / l * s2;
                    nz[k] = cz / l * s2;
                }
            }
            // facing
            this.fac = new double[n];
            for (int k = 0; k < n; k++) {
                double vx = p.camX - px[k], vy = p.camY - py[k], vz = p.camZ - pz[k];
                double l = Math.sqrt(vx * vx + vy * vy + vz * vz);
                // A vertex at the camera's own position is treated as facing it.
                fac[k] = l < 1e-6 ? 1 : (nx[k] * vx + ny[k] * vy + nz[k] * vz) / l;
            }

            // ---- eyes ----
            for (int i = 0; i < EYES && grid; i++) {
                double[] e = world(EYE[i][0], EYE[i][1], EYE[i][2]);
                double[] sp = surface(e[0], e[1], e[2], 0);
                this.eyeN[i] = e;
                this.eyeSurf[i] = sp;
                double vx = p.camX - sp[0], vy = p.camY - sp[1], vz = p.camZ - sp[2];
                double l = Math.max(1e-6, Math.sqrt(vx * vx + vy * vy + vz * vz));
                this.eyeShown[i] = EYE[i][3] >= 0.55 && (e[0] * vx + e[1] * vy + e[2] * vz) / l > -0.35;
            }
        }

        // ---------- helpers ----------

        double[] local(double x, double y, double z) {
            // Inverse of world(): undoes the spin about the Y axis.
            return new double[]{ x * cs + z * sn, y, -x * sn + z * cs };
        }

        /**
         * Rotates a body-frame direction by the spin about Y.
         */
        double[] world(double x, double y, double z) {
            return new double[]{ x * cs - z * sn, y, x * sn + z * cs };
        }

        /** radial displacement of the surface at a world direction */
        double disp(double wx, double wy, double wz) {
            Pose q = p;
            double lx = wx * cs + wz * sn, ly = wy, lz = -wx * sn + wz * cs;
            double d = 0;
            double tt = t * speed;
            for (double[] b : BOIL) {
                d += b[6] * Math.sin(b[3] * (lx * b[0] + ly * b[1] + lz * b[2]) + b[4] * tt + b[5]);
            }
            // The waves weaken toward the bottom: 22% at wy <= -0.05, full strength at wy >= 0.55.
            double free = 0.22 + 0.78 * smooth(-0.05, 0.55, wy);
            d *= churn * free;
            for (double[] bs : boilNow) {
                double cosA = lx * bs[0] + ly * bs[1] + lz * bs[2];
                // Only directions within about 35° of a boil are touched; a2 approximates the
                // squared angle, so bs[3] acts as a Gaussian width in radians.
                if (cosA < 0.82) continue;
                double a2 = 2 * (1 - cosA);
                d += bs[4] * Math.exp(-a2 / (bs[3] * bs[3])) * (1.0 - still) * (0.35 + 0.65 * free);
            }
            // A hit sends a ring outward along the surface at 0.9 units per tick, decaying with
            // e^(-age/12); hits older than 40 or with negative age are skipped. Example: at age 10
            // the crest is 9 units of arc from the hit.
            for (float[] h : q.hits) {
                double age = h[3];
                if (age < 0 || age > 40) continue;
                double cosA = wx * h[0] + wy * h[1] + wz * h[2];
                double ang = Math.acos(clamp(cosA, -1, 1)) * R;
                double front = age * 0.9;
                double x = ang - front;
                d += 0.5 * Math.exp(-age / 12.0) * Math.cos(x * 1.1) * Math.exp(-(x * x) / 18.0);
            }
            // Twitch ripple on the twitch side, amplitude 0.28.
            if (q.twitchAge < 30) d += sideRipple(wx, wy, wz, q.twitch, q.twitchAge, 0.28, 0.45);
            // During the flinch tell the ripple grows from 0.55 to 1.05, and a side bulge swells
            // quadratically to 1.5 by the end of the tell.
            if (q.reflex == R_FLINCH_TELL) {
                double a = q.reflexAge;
                d += sideRipple(wx, wy, wz, q.reflexArg, a, 0.55 + 0.5 * a / q.flinchTell, 0.7);
                d += 1.5 * Math.pow(a / q.flinchTell, 2) * sideBulge(wx, wy, wz, q.reflexArg, 0.75);
            } else if (q.reflex == R_FLINCH) {
                double a = q.reflexAge;
                // The slap rises as a quarter sine to 1 at age 4, then rings down as a damped
                // cosine. Example: age 4 pushes the side out by 5.2.
                double slap = a < 4 ? Math.sin(Math.PI / 2 * a / 4) : Math.exp(-(a - 4) / 3.5) * Math.cos((a - 4) * 0.9);
                d += 5.2 * slap * sideBulge(wx, wy, wz, q.reflexArg, 0.62);
            }
            // The startle pumps the whole sphere, peaking near age 3.5, and runs a wave down from
            // the top.
            if (q.reflex == R_START) {
                double a = q.reflexAge;
                d += 1.8 * Math.sin(Math.PI * Math.min(1, a / 7)) * Math.exp(-a / 9.0);
                d += 0.35 * Math.exp(-a / 10.0) * Math.sin((1.0 - wy) * 9 - a * 0.8);
            }
            // Waking sends a ring from the top pole downward at 0.8 units per tick between ages 58
            // and 130.
            if (q.mode == M_WAKING && q.modeAge > 58 && q.modeAge < 130) {
                double a = q.modeAge - 58;
                double from = Math.acos(clamp(wy, -1, 1)) * R;
                double x = from - a * 0.8;
                d += 1.1 * Math.exp(-a / 30.0) * Math.cos(x * 0.7) * Math.exp(-(x * x) / 60.0);
            }
            // A three-lobed wave around the equator travels in the turn direction and fades toward
            // the poles through cos(latitude).
            if (q.reflex == R_TURN_TELL || q.reflex == R_TURN) {
                double theta = Math.atan2(wx, -wz);
                double k = q.reflex == R_TURN_TELL ? smooth(0, q.turnTell, q.reflexAge)
                        : 1.0 - smooth(0, q.turnRoll, q.reflexAge);
                d += 0.45 * k * Math.sin(theta * 3 - turnDir * t * 0.22) * Math.sqrt(Math.max(0, 1 - wy * wy));
            }
            if (q.seetheAge < 48) {
                double cosA = wx * seethe[0] + wy * seethe[1] + wz * seethe[2];
                // Only within about 26° of the seethe centre; the bulge widens as it grows.
                if (cosA > 0.9) {
                    double a2 = 2 * (1 - cosA);
                    // The bulge grows to 3.6 by age 40 and collapses by 46; it is zero from then
                    // until age 48.
                    double grow = q.seetheAge < 40 ? 3.6 * smooth(0, 40, q.seetheAge)
                            : 3.6 * (1.0 - smooth(40, 46, q.seetheAge));
                    double wob = 1 + 0.12 * Math.sin(t * 1.3 + wx * 40);
                    d += grow * wob * Math.exp(-a2 / (0.018 + 0.012 * grow / 3.6));
                }
            }
            return d;
        }

        /**
         * Concentric ripples around the side's mid point, limited to cos >= 0.3. The spatial
         * frequency of 22 per radian gives tight rings, and width sets their Gaussian falloff.
         */
        private double sideRipple(double wx, double wy, double wz, int s, double age, double amp, double width) {
            double[] c = sideMid[Math.floorMod(s, 6)];
            double cosA = wx * c[0] + wy * c[1] + wz * c[2];
            if (cosA < 0.3) return 0;
            double ang = Math.acos(clamp(cosA, -1, 1));
            return amp * Math.sin(ang * 22 - age * 0.9) * Math.exp(-(ang * ang) / (width * width));
        }

        /**
         * Measures only the horizontal angle to the side, using the XZ components, and fades with
         * latitude through up²/0.28, so the bulge is a band around the equator. Directions with a
         * horizontal dot under 0.2 get nothing.
         */
        double sideBulge(double wx, double wy, double wz, int s, double width) {
            double[] c = sideFlat[Math.floorMod(s, 6)];
            double cosA = wx * c[0] + wz * c[2];
            if (cosA < 0.2) return 0;
            double flatAng = Math.acos(clamp(cosA / Math.max(1e-6, Math.sqrt(wx * wx + wz * wz)), -1, 1));
            double up = Math.asin(clamp(wy, -1, 1));
            return Math.exp(-(flatAng * flatAng) / (width * width)) * Math.exp(-(up * up) / 0.28);
        }

        /** surface point along a direction, pushed out by out */
        double[] surface(double wx, double wy, double wz, double out) {
            double rr = R + disp(wx, wy, wz) + out;
            return new double[]{ wx * rr, wy * rr, wz * rr };
        }

        /** surface position of the k-th grid vertex */
        double[] at(int k, double out) {
            double rr = R + dsp[k] + out;
            return new double[]{ dirX[k] * rr, dirY[k] * rr, dirZ[k] * rr };
        }

        /** the seam network field at a direction; high = on the seam */
        double seamMask(double wx, double wy, double wz) {
            double lx = wx * cs + wz * sn, ly = wy, lz = -wx * sn + wz * cs;
            double v = 0;
            for (double[] w : SEAMN) {
                v += Math.sin(w[3] * (lx * w[0] + ly * w[1] + lz * w[2]) + w[4] * t + w[5]);
            }
            v *= 0.42;
            return smooth(seamTh - 0.28, seamTh + 0.28, v);
        }

        /** 1 away from the tears, fading to 0 inside them */
        double offTears(double wx, double wy, double wz) {
            double k = 1;
            for (int j = 0; j < TEARS; j++) {
                double[] c = tearAt[j];
                double cosC = wx * c[0] + wy * c[1] + wz * c[2];
                if (cosC < 0.85) continue;
                double[] along = tearAlongW[j];
                double[] up = tearUpW[j];
                double a = Math.abs(wx * along[0] + wy * along[1] + wz * along[2]) * 22.0;
                double b = Math.abs(wx * up[0] + wy * up[1] + wz * up[2]) * 22.0;
                double e = (a * a) / Math.pow(TEAR[j][3] * 0.5 + 0.8, 2)
                        + (b * b) / Math.pow(TEAR[j][4] + 0.9, 2);
                k = Math.min(k, smooth(0.7, 1.3, e));
            }
            return k;
        }
    }

    // ---------- layer painters ----------

    @FunctionalInterface
    private interface Painter {
        /**
         * Emits grid vertex k into the sink.
         */
        void paint(int k, Sink sink);
    }

    /**
     * Full per-frame state, including the displaced grid.
     */
    public static Frame frame(Pose p) {
        return new Frame(p);
    }

    /** a frame without the sphere grid, for sampling single points */
    public static Frame point(Pose p) {
        return new Frame(p, false);
    }

    /**
     * Dispatches a layer id to its painter. L_EYE and L_MILK share the eye painter, and three
     * layers select parts of the great eye (0 eye, 1 milk, 2 glow).
     */
    public static void emit(Frame f, int layer, Sink s) {
        switch (layer) {
            case L_BODY: body(f, s); break;
            case L_STARS: stars(f, s); break;
            case L_RIM: rim(f, s); break;
            case L_CORE: core(f, s); break;
            case L_RAW: raw(f, s); break;
            case L_EYE: eyes(f, s, false); break;
            case L_MILK: eyes(f, s, true); break;
            case L_TEAR: tears(f, s); break;
            case L_VEIL: veils(f, s); break;
            case L_BEAM: beam(f, s); break;
            case L_GREAT: great(f, s, 0); break;
            case L_GREAT_MILK: great(f, s, 1); break;
            case L_SEAM: seams(f, s); break;
            case L_THROAT: throats(f, s); break;
            case L_GREAT_GLOW: great(f, s, 2); break;
            case L_GLINT: glints(f, s); break;
            case L_PIPES: pipes(f, s); break;
            default: break;
        }
    }

    /**
     * Emits one quad per grid cell, skipping cells where no corner passes keep.
     */
    private static void grid(Frame f, Sink s, Painter paint, IntPredicate keep) {
        int nl = f.nl;
        for (int j = 0; j < f.nt; j++) for (int i = 0; i < nl; i++) {
            int a = j * (nl + 1) + i, b = a + 1, c = a + nl + 2, d = a + nl + 1;
            if (keep != null && !keep.test(a) && !keep.test(b) && !keep.test(c) && !keep.test(d)) continue;
            paint.paint(a, s);
            paint.paint(d, s);
            paint.paint(c, s);
            paint.paint(b, s);
        }
    }

    private static double facing(Frame f, int k) {
        return f.fac[k];
    }

    // -- body

    private static void body(Frame f, Sink s) {
        // The texture wraps three times around and drifts slowly; subtracting the spin makes it
        // turn with the body.
        double scrollU = f.t * 0.00035, scrollV = f.t * 0.00022;
        grid(f, s, (k, sink) -> {
            double lo = f.lon[k] - f.p.spin;
            float u = (float) ((lo / (2 * Math.PI)) * 3 + scrollU);
            float v = (float) ((0.5 - f.lat[k] / Math.PI) * 1.6 + scrollV);
            // Shade goes from 0.72 underneath to full on top. Cells facing well away from the
            // camera (fac <= -0.3) are culled.
            double shade = 0.72 + 0.28 * smooth(-0.5, 0.6, f.dirY[k]);
            float c = (float) shade;
            sink.vertex((float) f.px[k], (float) f.py[k], (float) f.pz[k], c, c, c, 1f, u, v,
                    f.p.bodyLight, (float) f.nx[k], (float) f.ny[k], (float) f.nz[k]);
        }, k -> f.fac[k] > -0.3);
    }

    // -- seams

    private static void seams(Frame f, Sink s) {
        // Seams below strength 0.004 draw nothing.
        if (f.seam <= 0.004) return;
        double su = f.t * 0.00012, sv = -f.t * 0.00007;
        // Colour shifts toward warm with the sleep index and the flare, and woke cools the blue
        // less.
        double hot = clamp(smooth(0.25, 0.95, f.s01) + 0.6 * f.flare, 0, 1);
        float cr = (float) (0.72 + 0.28 * hot);
        float cg = (float) (0.74 + 0.14 * hot + 0.12 * f.woke);
        float cb = (float) (1.0 - 0.36 * hot * (1 - f.woke) - 0.10 * f.woke);
        Pose q = f.p;
        grid(f, s, (k, sink) -> {
            double wx = f.dirX[k], wy = f.dirY[k], wz = f.dirZ[k];
            // The seam field fades out between latitudes 1.0 and 1.2 radians near the top.
            double a = f.seam * f.seamMask(wx, wy, wz) * (1.0 - smooth(1.0, 1.2, f.lat[k]));
            // openings: the flinching side, the raw point, the waking wave
            if (q.reflex == R_FLINCH_TELL) {
                a += 0.9 * smooth(0, q.flinchTell, q.reflexAge) * f.sideBulge(wx, wy, wz, q.reflexArg, 0.8);
            }
            if (f.rawDir != null && f.rawness > 0) {
                double cosR = wx * f.rawDir[0] + wy * f.rawDir[1] + wz * f.rawDir[2];
                a += 0.7 * f.rawness * smooth(0.72, 0.9, cosR);
            }
            if (q.mode == M_WAKING && q.modeAge > 56 && q.modeAge < 140) {
                double from = Math.acos(clamp(wy, -1, 1)) * f.R;
                double x = from - (q.modeAge - 56) * 0.9;
                a += 1.3 * Math.exp(-(x * x) / 40.0) * (1.0 - smooth(90, 140, q.modeAge));
            }
            // Multiplied in so the seams do not cover the tear mouths.
            a *= f.offTears(wx, wy, wz);
            float fa = (float) clamp(a, 0, 1);
            double lo = f.lon[k] - q.spin;
            float u = (float) ((lo / (2 * Math.PI)) * 4 + su);
            float v = (float) ((0.5 - f.lat[k] / Math.PI) * 2.6 + sv);
            // Lifted 0.08 above the body so the seam quads sit over it.
            double[] pnt = f.at(k, 0.08);
            sink.vertex((float) pnt[0], (float) pnt[1], (float) pnt[2], cr * fa, cg * fa, cb * fa, fa,
                    u, v, 0xF000F0, 0, 1, 0);
        }, k -> facing(f, k) > -0.05);
    }

    // -- stars: two layers, view-parallaxed so they slide behind the body

    private static void stars(Frame f, Sink s) {
        for (int layer = 0; layer < 2; layer++) {
            // Layer 0 is shallower (depth 0.17) and brighter; layer 1 is deeper, tiled more finely
            // and scrolls the other way.
            double depth = layer == 0 ? 0.17 : 0.34;
            double scale = layer == 0 ? 2.0 : 3.3;
            double du = f.t * (layer == 0 ? 0.00055 : -0.0004);
            double dv = f.t * (layer == 0 ? 0.0003 : 0.00045);
            float bright = (float) ((layer == 0 ? 0.95 : 0.68) * (0.75 + 0.5 * f.s01) * (1.0 - 0.35 * f.still));
            int lay = layer;
            grid(f, s, (k, sink) -> {
                double fac = facing(f, k);
                // fade toward the silhouette
                double vis = smooth(0.0, 0.45, fac);
                double lo = f.lon[k] - f.p.spin;
                // east/north components of the camera direction at this point
                double vx = f.p.camX - f.px[k], vy = f.p.camY - f.py[k], vz = f.p.camZ - f.pz[k];
                double vl = Math.max(1e-6, Math.sqrt(vx * vx + vy * vy + vz * vz));
                vx /= vl;
                vy /= vl;
                vz /= vl;
                // East and north unit vectors at the vertex, in world space; north is the latitude
                // derivative of dir().
                double ex = Math.cos(f.lon[k]), ez = Math.sin(f.lon[k]);
                double east = vx * ex + vz * ez;
                double nxh = -f.dirY[k] * Math.sin(f.lon[k]), nyh = Math.cos(f.lat[k]),
                        nzh = f.dirY[k] * Math.cos(f.lon[k]);
                double north = vx * nxh + vy * nyh + vz * nzh;
                // The parallax shift grows at grazing angles. Example: layer 0 at R = 22 shifts
                // 3.74 units when facing, and 14.96 once fac drops to 0.25 or below.
                double shift = depth * f.R / Math.max(0.25, fac);
                // The shift is converted to texture units by dividing by the circumference and
                // multiplying by the repeat count; the 0.37 offset separates the two layers.
                float u = (float) ((lo / (2 * Math.PI)) * scale * 2.0 + du - east * shift / (2 * Math.PI * f.R) * scale * 2.0 + lay * 0.37);
                float v = (float) ((0.5 - f.lat[k] / Math.PI) * scale + dv + north * shift / (Math.PI * f.R) * scale);
                float a = (float) (bright * vis);
                // pinned just above the surface
                double[] q = f.at(k, 0.06 + 0.02 * lay);
                sink.vertex((float) q[0], (float) q[1], (float) q[2], 0.82f * a, 0.87f * a, 1f * a, a, u, v, 0xF000F0,
                        0, 1, 0);
            }, k -> facing(f, k) > 0.0);
        }
    }

    // -- rim

    private static void rim(Frame f, Sink s) {
        grid(f, s, (k, sink) -> {
            // Rim weight rises with the fifth power of (1 - |fac|). Example: fac 0.5 gives r5 ≈
            // 0.031, alpha ≈ 0.14 and glow ≈ 0.51; edge-on gives alpha 0.8.
            double fac = Math.abs(facing(f, k));
            double rim = 1.0 - fac;
            double r5 = rim * rim * rim * rim * rim;
            float a = (float) clamp(0.12 + 0.72 * r5, 0, 0.80);
            float glow = (float) clamp(r5 / (r5 + 0.03), 0, 1);
            double[] q = f.at(k, 0.20);
            sink.vertex((float) q[0], (float) q[1], (float) q[2], 0.56f * glow, 0.46f * glow, 1f * glow, a,
                    (float) (f.lon[k] / Math.PI), (float) ((f.lat[k] / Math.PI) + f.t * 0.001), 0xF000F0,
                    (float) f.nx[k], (float) f.ny[k], (float) f.nz[k]);
        }, k -> f.fac[k] > -0.3);
    }

    // -- core

    private static void core(Frame f, Sink s) {
        // Skipped when the core is dim and nothing is raw.
        if (f.core < 0.01 && f.rawness <= 0) return;
        double su = f.t * 0.0021, sv = -f.t * 0.0013;
        grid(f, s, (k, sink) -> {
            double fac = Math.max(0, facing(f, k));
            // A tight term (fac⁷) and a broad term (fac^1.6) concentrate the glow where the
            // surface faces the camera.
            double a = f.core * (0.70 * Math.pow(fac, 7) + 0.30 * Math.pow(fac, 1.6));
            // one sharp point around the raw direction
            if (f.rawDir != null && f.rawness > 0) {
                double cosR = f.dirX[k] * f.rawDir[0] + f.dirY[k] * f.rawDir[1] + f.dirZ[k] * f.rawDir[2];
                // A sharp spot with a Gaussian width of about 0.22 rad around the raw direction.
                a += 0.8 * f.rawness * Math.exp(-2.0 * (1 - cosR) / 0.05) * (0.6 + 0.4 * fac);
            }
            a = clamp(a, 0, 1);
            double[] q = f.at(k, 0.10);
            float u = (float) (f.lon[k] / Math.PI * 1.5 + su);
            float v = (float) (f.lat[k] / Math.PI * 1.5 + sv);
            float fa = (float) a;
            sink.vertex((float) q[0], (float) q[1], (float) q[2], 1f * fa, 0.86f * fa, 0.58f * fa, fa, u, v, 0xF000F0,
                    0, 1, 0);
        }, k -> facing(f, k) > 0.15 || f.rawness > 0);
    }

    // -- raw: a pale patch around the raw direction

    private static void raw(Frame f, Sink s) {
        // Nothing is drawn unless a raw point exists.
        if (f.rawDir == null || f.rawness <= 0) return;
        double[] rd = f.rawDir;
        double pulse = 0.9 + 0.1 * Math.sin(f.t * 0.3);
        grid(f, s, (k, sink) -> {
            double cosR = f.dirX[k] * rd[0] + f.dirY[k] * rd[1] + f.dirZ[k] * rd[2];
            double e = f.rawness * smooth(0.83, 0.96, cosR) * pulse;
            // Across the kept cap (cos > 0.8), alpha never drops below 0.12; the pale centre lies
            // between cos 0.83 and 0.96 and pulses by ±10%.
            float a = (float) clamp(0.12 + 0.83 * e, 0.12, 0.95);
            float c = (float) (0.08 + 0.92 * clamp(e / 0.95, 0, 1));
            double[] q = f.at(k, 0.05);
            float u = (float) (f.lon[k] / Math.PI * 4);
            float v = (float) (f.lat[k] / Math.PI * 4);
            sink.vertex((float) q[0], (float) q[1], (float) q[2], c, c * 0.96f, c, a, u, v, f.p.veilLight,
                    (float) f.nx[k], (float) f.ny[k], (float) f.nz[k]);
        }, k -> f.dirX[k] * rd[0] + f.dirY[k] * rd[1] + f.dirZ[k] * rd[2] > 0.8);
    }

    // -- the beam

    private static void beam(Frame f, Sink s) {
        if (f.rawDir == null || f.rawness <= 0.05) return;
        // The beam starts 0.2 above the displaced raw point.
        double[] o = f.surface(f.rawDir[0], f.rawDir[1], f.rawDir[2], 0.2);
        double len = 9.0 * f.rawness;
        double w = 3.2;
        // Length and alpha scale with rawness.
        double a = 0.55 * f.rawness * (0.8 + 0.2 * Math.sin(f.t * 0.25));
        // one camera-facing quad, widening and fading toward the end
        double[] e = { o[0] + f.rawDir[0] * len, o[1] + f.rawDir[1] * len + 1.0,
                o[2] + f.rawDir[2] * len };
        quadBeam(s, o, e, w, w * 1.6, (float) a, 0f, f, 1f, 0.90f, 0.66f);
    }

    /** a quad from a to b turned to face the camera, width and alpha blended between the ends */
    private static void quadBeam(Sink s, double[] a, double[] b, double w0, double w1,
                                 float a0, float a1, Frame f, float r, float g, float bl) {
        // The side vector is the beam direction crossed with the view from the midpoint, so the
        // quad shows its full width to the camera. It is skipped when the camera looks straight
        // along the beam.
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double mx = (a[0] + b[0]) * 0.5, my = (a[1] + b[1]) * 0.5, mz = (a[2] + b[2]) * 0.5;
        double vx = f.p.camX - mx, vy = f.p.camY - my, vz = f.p.camZ - mz;
        double sx = dy * vz - dz * vy, sy = dz * vx - dx * vz, sz = dx * vy - dy * vx;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl < 1e-6) return;
        sx /= sl;
        sy /= sl;
        sz /= sl;
        s.vertex((float) (a[0] - sx * w0 * 0.5), (float) (a[1] - sy * w0 * 0.5), (float) (a[2] - sz * w0 * 0.5),
                r * a0, g * a0, bl * a0, a0, 0, 0, 0xF000F0, 0, 1, 0);
        s.vertex((float) (b[0] - sx * w1 * 0.5), (float) (b[1] - sy * w1 * 0.5), (float) (b[2] - sz * w1 * 0.5),
                r * a1, g * a1, bl * a1, a1, 0, 1, 0xF000F0, 0, 1, 0);
        s.vertex((float) (b[0] + sx * w1 * 0.5), (float) (b[1] + sy * w1 * 0.5), (float) (b[2] + sz * w1 * 0.5),
                r * a1, g * a1, bl * a1, a1, 1, 1, 0xF000F0, 0, 1, 0);
        s.vertex((float) (a[0] + sx * w0 * 0.5), (float) (a[1] + sy * w0 * 0.5), (float) (a[2] + sz * w0 * 0.5),
                r * a0, g * a0, bl * a0, a0, 1, 0, 0xF000F0, 0, 1, 0);
    }

    // -- performance pipes: straight columns, brighter with the note

    private static void pipes(Frame f, Sink s) {
        // Nothing is drawn when the pose is silent, has no pipes, or has none of the low 18 key
        // bits set.
        Pose q = f.p;
        if (q.silent || q.pipes.length == 0 || (q.keys & 0x3FFFF) == 0) return;
        double thin = 1.0 - 0.35 * smooth(0.7, 1.0, f.s01);
        // At most six pipes are drawn, matching the six bits per group in keys.
        for (int i = 0; i < q.pipes.length && i < 6; i++) {
            // Bits 0-5 mark a chanter, 6-11 a player, and 12-17 a rising pipe, per pipe index.
            boolean chanter = (q.keys >> i & 1) != 0;
            boolean player = (q.keys >> (6 + i) & 1) != 0;
            boolean rising = (q.keys >> (12 + i) & 1) != 0;
            if (!chanter && !player && !rising) continue;
            float[] m = q.pipes[i];
            // While ending, only pipes with a swell above 0.02 keep drawing.
            if (q.mode == M_ENDING && (m.length < 4 || m[3] <= 0.02f)) continue;
            // A sounding pipe with a swell value uses 0.3 + 0.7 × swell; otherwise it breathes
            // between 0.8 and 1.0, faster when only rising.
            double swell = m.length > 3 && (chanter || player)
                    ? 0.3 + 0.7 * m[3]
                    : 0.8 + 0.2 * Math.sin(f.t * (rising && !chanter && !player ? 0.5 : 0.11) + i * 1.9);
            // Priority is player > chanter > rising. Example: a player with swell 1 and sleep
            // index at or below 0.7 gets alpha 0.8 and height 20.
            double a = (player ? 0.8 : chanter ? 0.6 : 0.3) * swell * thin;
            double h = player ? 20.0 : chanter ? 15.0 : (7.0 + 2.0 * Math.sin(f.t * 0.2 + i));
            double[] base = { m[0], m[1], m[2] };
            double[] top = { m[0], m[1] + h, m[2] };
            // a bright column and a wider faint halo
            quadBeam(s, base, top, 5.0, 7.0, (float) a, 0f, f, 0.82f, 0.88f, 1f);
            quadBeam(s, base, top, 11.0, 18.0, (float) (a * 0.4), 0f, f, 0.78f, 0.84f, 1f);
        }
    }

    // -- eyes

    /**
     * Where eye i looks: idle wandering, pulled toward the doorway and
     * jittering while waking, toward the gaze target for the gazing eye,
     * and onto the camera once woke.
     */
    static double[] look(Frame f, int i, double[] n) {
        double seed = EYE[i][4];
        double sleep = f.s01;
        // Wander speed grows with sleep and doubles once sleep passes 97; the per-eye seed offsets
        // the phase.
        double tt = f.t * (0.012 + 0.02 * sleep) * (1.0 + smooth(90, 97, f.p.sleep)) + seed;
        // Bursts of full movement alternate with calmer stretches at 35%.
        double burst = Math.sin(tt * 0.61 + seed) > 0.55 ? 1.0 : 0.35;
        double a = burst * 0.55 * Math.sin(tt * 1.9) + 0.2 * Math.sin(tt * 5.3 + seed * 0.3) * sleep;
        double b = burst * 0.4 * Math.cos(tt * 1.37 + seed);

        // Between ages 10 and 56 of waking, the wander blends toward the doorway, releasing by age
        // 72.
        if (f.p.mode == M_WAKING && f.p.modeAge < 72) {
            double k = smooth(10, 46, f.p.modeAge) * (1.0 - smooth(56, 72, f.p.modeAge));
            if (k > 0) {
                double[] at = { n[0] * f.R, n[1] * f.R, n[2] * f.R };
                double[] to = { DOORWAY[0] - at[0], DOORWAY[1] - at[1], DOORWAY[2] - at[2] };
                double len = Math.max(1e-6, Math.sqrt(dot(to, to)));
                double cosT = dot(to, n) / len;
                double sinT = Math.sqrt(Math.max(0, 1 - cosT * cosT));
                double ta = 0, tb = 0;
                if (sinT > 0.001) {
                    double[] tan = { (to[0] / len - n[0] * cosT) / sinT, (to[1] / len - n[1] * cosT) / sinT,
                            (to[2] / len - n[2] * cosT) / sinT };
                    double[] t1 = tangent(n), t2 = cross(n, t1);
                    // The offset on the tangent plane approximates tan of the angle to the target,
                    // capped at 1.6. Example: a doorway 45° off the normal gives m = 1, turning
                    // the eye about 45° toward it.
                    double m = Math.min(sinT / Math.max(cosT, 0.3), 1.6);
                    ta = m * dot(tan, t1);
                    tb = m * dot(tan, t2);
                }
                a = a * (1 - k) + ta * k;
                b = b * (1 - k) + tb * k;
            }
        }
        // Waking jitter from 58 to 110, fading out.
        if (f.p.mode == M_WAKING && f.p.modeAge > 58 && f.p.modeAge < 110) {
            double k = 1.0 - smooth(58, 110, f.p.modeAge);
            a += 0.9 * k * Math.sin(f.t * 0.9 + seed);
            b += 0.6 * k * Math.cos(f.t * 0.7 + seed);
        }
        // Eyes within 60° of the flinching side twitch during the tell.
        if (f.p.reflex == R_FLINCH_TELL && dot(n, dir(Math.toRadians(60.0 * f.p.reflexArg), 0)) > 0.5) {
            a += 0.7 * Math.sin(f.t * 1.1 + seed);
            b += 0.5 * Math.cos(f.t * 0.9 + seed);
        }
        // Holding cuts the wander by up to 70%.
        double stillness = f.still;
        a *= 1.0 - 0.7 * stillness;
        b *= 1.0 - 0.7 * stillness;

        double[] t1 = tangent(n), t2 = cross(n, t1);
        double[] rolled = unit(n[0] + t1[0] * a + t2[0] * b, n[1] + t1[1] * a + t2[1] * b,
                n[2] + t1[2] * a + t2[2] * b);
        // the gazing eye turns toward its target
        if (i == f.p.gazeEye && f.p.gaze > 0) {
            double[] at = { n[0] * f.R, n[1] * f.R, n[2] * f.R };
            double[] to = unit(f.p.gazeX - at[0], f.p.gazeY - at[1], f.p.gazeZ - at[2]);
            double cosT = dot(to, n);
            double[] on = to;
            if (cosT < 0.25) {
                double[] tan = unit(to[0] - n[0] * cosT, to[1] - n[1] * cosT, to[2] - n[2] * cosT);
                on = unit(n[0] * 0.25 + tan[0] * 0.97, n[1] * 0.25 + tan[1] * 0.97, n[2] * 0.25 + tan[2] * 0.97);
            }
            double k = smooth(0, 1, f.p.gaze);
            rolled = unit(rolled[0] * (1 - k) + on[0] * k, rolled[1] * (1 - k) + on[1] * k,
                    rolled[2] * (1 - k) + on[2] * k);
        }
        // woke: fix on the camera
        if (f.woke <= 0) return rolled;
        double[] at = { n[0] * f.R, n[1] * f.R, n[2] * f.R };
        double[] to = unit(f.p.camX - at[0], f.p.camY - at[1], f.p.camZ - at[2]);
        double cosT = dot(to, n);
        double[] on = to;
        if (cosT < 0.25) {
            double[] tan = unit(to[0] - n[0] * cosT, to[1] - n[1] * cosT, to[2] - n[2] * cosT);
            on = unit(n[0] * 0.25 + tan[0] * 0.97, n[1] * 0.25 + tan[1] * 0.97, n[2] * 0.25 + tan[2] * 0.97);
        }
        double k = f.woke;
        return unit(rolled[0] * (1 - k) + on[0] * k, rolled[1] * (1 - k) + on[1] * k, rolled[2] * (1 - k) + on[2] * k);
    }

    static double[] tangent(double[] n) {
        // Near the poles the X axis replaces Y, so the cross product never collapses; the result
        // is perpendicular to n.
        double[] up = Math.abs(n[1]) < 0.95 ? new double[]{ 0, 1, 0 } : new double[]{ 1, 0, 0 };
        double[] t = cross(up, n);
        return unit(t[0], t[1], t[2]);
    }

    static double[] cross(double[] a, double[] b) {
        return new double[]{ a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    private static void eyes(Frame f, Sink s, boolean milk) {
        // The milk pass is skipped once milk drops to 0.01 or below.
        if (milk && f.milk <= 0.01) return;
        for (int i = 0; i < EYES; i++) {
            if (!f.eyeShown[i]) continue;
            double[] n = f.eyeN[i];
            // Eyes within about 37° of the raw point hide once rawness passes 0.35.
            if (f.rawDir != null && f.rawness > 0.35
                    && n[0] * f.rawDir[0] + n[1] * f.rawDir[1] + n[2] * f.rawDir[2] > 0.8) continue;
            double size = EYE[i][3];
            // Far frames use 3 rings × 6 segments for every eye; near frames scale with size, e.g.
            // size 2.8 gets 7 × 16.
            int rings = f.far ? 3 : size < 1.0 ? 3 : size < 1.6 ? 4 : size < 2.4 ? 6 : 7;
            int segs = f.far ? 6 : size < 1.0 ? 8 : size < 1.6 ? 10 : size < 2.4 ? 12 : 16;
            double[] surf = f.eyeSurf[i];
            // The centre sits 0.45 × size inside the surface, so the cap edge, at cos 0.3, lies
            // 0.15 × size below the surface and the eye protrudes without a gap.
            double sink = 0.45 * size;
            double[] c = { surf[0] - n[0] * sink, surf[1] - n[1] * sink, surf[2] - n[2] * sink };
            // The milk dome is 0.05 larger, so it covers the eye dome.
            double rad = size + (milk ? 0.05 : 0.0);
            double[] L = look(f, i, n);
            double h1 = hash(i, 17), h2 = hash(i, 29);
            // a slight per-eye tint
            Sink tinted = milk ? s
                    : new TintSink(s, (float) (0.94 + 0.08 * h1), (float) (0.95 + 0.04 * h2),
                    (float) (1.02 - 0.10 * h1));
            float milkA = (float) f.milk;
            // the gazing eye clears its milk
            if (milk && i == f.p.gazeEye) milkA *= (float) (1.0 - smooth(0, 1, f.p.gaze));
            if (milk && milkA <= 0.01f) continue;
            dome(f, tinted, c, rad, n, Math.acos(0.3), rings, segs, L, milk, milk ? milkA : 1f,
                    milk ? f.p.veilLight : f.p.eyeLight, 1.0, 0.5);
            // the dark socket ring around the eye
            if (!milk) socket(f, s, n, size * 0.893, f.far ? 8 : Math.max(12, segs));
        }
    }

    /** camera-facing glints on the visible eyes, the gazing eye and the great eye */
    private static void glints(Frame f, Sink s) {
        // Glints are skipped entirely for far cameras.
        if (f.far) return;
        // Brighter as the milk thins: from 0.7 at full milk to 1.0 with none.
        float a = (float) (0.7 + 0.3 * (1.0 - f.milk));
        for (int i = 0; i < EYES; i++) {
            if (!f.eyeShown[i]) continue;
            double[] n = f.eyeN[i];
            if (f.rawDir != null && f.rawness > 0.35
                    && n[0] * f.rawDir[0] + n[1] * f.rawDir[1] + n[2] * f.rawDir[2] > 0.8) continue;
            double size = EYE[i][3];
            double[] surf = f.eyeSurf[i];
            double[] c = { surf[0] - n[0] * 0.45 * size, surf[1] - n[1] * 0.45 * size, surf[2] - n[2] * 0.45 * size };
            glint(f, s, c, size + 0.07, n, Math.acos(0.3), Math.max(0.24, 0.34 * size), a);
        }
        // the gazing eye (one of the three great ones): a warm glow over its iris
        int ge = f.p.gazeEye;
        // Only a gazing eye among the first three gets the warm glow, once gaze exceeds 0.05.
        if (ge >= 0 && ge < 3 && f.p.gaze > 0.05f && f.eyeShown[ge]) {
            double[] n = f.eyeN[ge];
            double size = EYE[ge][3];
            double[] surf = f.eyeSurf[ge];
            double[] c = { surf[0] - n[0] * 0.45 * size, surf[1] - n[1] * 0.45 * size, surf[2] - n[2] * 0.45 * size };
            double[] L = look(f, ge, n);
            // The glow sits 0.10 outside the eye dome along the look direction and pulses in size
            // and alpha.
            double[] iris = { c[0] + L[0] * (size + 0.10), c[1] + L[1] * (size + 0.10),
                    c[2] + L[2] * (size + 0.10) };
            double[] to = unit(f.p.camX - iris[0], f.p.camY - iris[1], f.p.camZ - iris[2]);
            double[] right = tangent(to);
            double[] up = cross(to, right);
            double hs = size * (0.55 + 0.10 * Math.sin(f.t * 0.7));
            float ga = (float) (Math.min(1, f.p.gaze) * (0.8 + 0.2 * Math.sin(f.t * 1.3)));
            float r = 1f * ga, g = 0.84f * ga, b = 0.55f * ga;
            s.vertex((float) (iris[0] - right[0] * hs - up[0] * hs), (float) (iris[1] - right[1] * hs - up[1] * hs),
                    (float) (iris[2] - right[2] * hs - up[2] * hs), r, g, b, ga, 0, 1, 0xF000F0, 0, 1, 0);
            s.vertex((float) (iris[0] + right[0] * hs - up[0] * hs), (float) (iris[1] + right[1] * hs - up[1] * hs),
                    (float) (iris[2] + right[2] * hs - up[2] * hs), r, g, b, ga, 1, 1, 0xF000F0, 0, 1, 0);
            s.vertex((float) (iris[0] + right[0] * hs + up[0] * hs), (float) (iris[1] + right[1] * hs + up[1] * hs),
                    (float) (iris[2] + right[2] * hs + up[2] * hs), r, g, b, ga, 1, 0, 0xF000F0, 0, 1, 0);
            s.vertex((float) (iris[0] - right[0] * hs + up[0] * hs), (float) (iris[1] - right[1] * hs + up[1] * hs),
                    (float) (iris[2] - right[2] * hs + up[2] * hs), r, g, b, ga, 0, 0, 0xF000F0, 0, 1, 0);
        }
        // the great eye, once its milk has slid off
        double slide = greatState(f)[1];
        // The great eye's glint appears once the milk has slid past 0.3.
        if (slide > 0.3) {
            double[][] ball = greatBall(f, slide);
            glint(f, s, ball[0], 6.58, ball[1], Math.acos(-0.2), 1.1, (float) (0.9 * smooth(0.3, 0.8, slide)));
        }
    }

    /** a small camera-facing quad on the eye's surface, skipped when the highlight falls outside the cap */
    private static void glint(Frame f, Sink s, double[] c, double rad, double[] n, double cap, double size, float a) {
        double[] toCam = unit(f.p.camX - c[0], f.p.camY - c[1], f.p.camZ - c[2]);
        // The half vector between the camera and the fixed light picks where on the ball the
        // highlight sits.
        double[] h = unit(toCam[0] + GLINT_FROM[0], toCam[1] + GLINT_FROM[1], toCam[2] + GLINT_FROM[2]);
        // Skipped when the highlight falls outside 85% of the cap angle, i.e. on the part of the
        // ball hidden by the surface.
        if (dot(h, n) < Math.cos(cap * 0.85)) return;
        double[] p = { c[0] + h[0] * rad, c[1] + h[1] * rad, c[2] + h[2] * rad };
        double[] right = tangent(toCam);
        double[] up = cross(toCam, right);
        double hs = size * 0.5;
        float fr = 0.92f * a, fg = 0.95f * a, fb = 1f * a;
        s.vertex((float) (p[0] - right[0] * hs - up[0] * hs), (float) (p[1] - right[1] * hs - up[1] * hs),
                (float) (p[2] - right[2] * hs - up[2] * hs), fr, fg, fb, a, 0, 1, 0xF000F0, 0, 1, 0);
        s.vertex((float) (p[0] + right[0] * hs - up[0] * hs), (float) (p[1] + right[1] * hs - up[1] * hs),
                (float) (p[2] + right[2] * hs - up[2] * hs), fr, fg, fb, a, 1, 1, 0xF000F0, 0, 1, 0);
        s.vertex((float) (p[0] + right[0] * hs + up[0] * hs), (float) (p[1] + right[1] * hs + up[1] * hs),
                (float) (p[2] + right[2] * hs + up[2] * hs), fr, fg, fb, a, 1, 0, 0xF000F0, 0, 1, 0);
        s.vertex((float) (p[0] - right[0] * hs + up[0] * hs), (float) (p[1] - right[1] * hs + up[1] * hs),
                (float) (p[2] - right[2] * hs + up[2] * hs), fr, fg, fb, a, 0, 0, 0xF000F0, 0, 1, 0);
    }

    /** the dark ring of skin between the sphere and the eye */
    private static void socket(Frame f, Sink s, double[] n, double foot, int segs) {
        double[] t1 = tangent(n), t2 = cross(n, t1);
        // The ring spans angles foot × 0.92 / R to foot × 1.45 / R from the eye normal.
        double bIn = foot * 0.92 / f.R, bOut = foot * 1.45 / f.R;
        float[][] in = new float[segs + 1][], out = new float[segs + 1][];
        for (int si = 0; si <= segs; si++) {
            double ph = 2 * Math.PI * si / segs;
            double ex = t1[0] * Math.cos(ph) + t2[0] * Math.sin(ph);
            double ey = t1[1] * Math.cos(ph) + t2[1] * Math.sin(ph);
            double ez = t1[2] * Math.cos(ph) + t2[2] * Math.sin(ph);
            for (int w = 0; w < 2; w++) {
                double b = w == 0 ? bIn : bOut;
                double[] d = unit(n[0] * Math.cos(b) + ex * Math.sin(b), n[1] * Math.cos(b) + ey * Math.sin(b),
                        n[2] * Math.cos(b) + ez * Math.sin(b));
                // The inner edge is lifted 0.10 and the outer edge 0.03, so the ring slopes down
                // into the body.
                double[] q = f.surface(d[0], d[1], d[2], w == 0 ? 0.10 : 0.03);
                float[] v = { (float) q[0], (float) q[1], (float) q[2], (float) d[0], (float) d[1], (float) d[2] };
                if (w == 0) in[si] = v;
                else out[si] = v;
            }
        }
        for (int si = 0; si < segs; si++) {
            float[][] quad = { in[si], out[si], out[si + 1], in[si + 1] };
            for (float[] v : quad) {
                // The inner corners (indices 0 and 3) are darker and redder than the outer ones;
                // every vertex samples the same fixed texel.
                boolean inner = v == quad[0] || v == quad[3];
                float r = inner ? 0.13f : 0.07f, g = inner ? 0.04f : 0.045f, b = inner ? 0.10f : 0.11f;
                s.vertex(v[0], v[1], v[2], r, g, b, 1f, 0.92f, 0.5f, f.p.eyeLight, v[3], v[4], v[5]);
            }
        }
    }

    /** emit a spherical cap around n, with UVs laid out around the look direction L */
    private static void dome(Frame f, Sink s, double[] c, double rad, double[] n, double cap, int rings, int segs,
                             double[] L, boolean film, float alpha, int light, double pupil, double pupilDrawn) {
        double[] t1 = tangent(n), t2 = cross(n, t1);
        double[] l1 = tangent(L), l2 = cross(L, l1);
        float[][] ring0 = null;
        for (int ri = 0; ri <= rings; ri++) {
            // Ring 0 collapses to the cap's apex, so the first row of quads is made of degenerate
            // triangles.
            double th = cap * ri / rings;
            float[][] ring = new float[segs + 1][];
            for (int si = 0; si <= segs; si++) {
                double ph = 2 * Math.PI * si / segs;
                double st = Math.sin(th), ct = Math.cos(th);
                double vx = n[0] * ct + (t1[0] * Math.cos(ph) + t2[0] * Math.sin(ph)) * st;
                double vy = n[1] * ct + (t1[1] * Math.cos(ph) + t2[1] * Math.sin(ph)) * st;
                double vz = n[2] * ct + (t1[2] * Math.cos(ph) + t2[2] * Math.sin(ph)) * st;
                double cosL = clamp(vx * L[0] + vy * L[1] + vz * L[2], -1, 1);
                // rho is the angle from the look direction divided by 90°. u and v lay it out as a
                // disc around the texture centre, so the pupil follows L.
                double rho = Math.acos(cosL) / (Math.PI / 2);
                // Geometry angles below pupilDrawn × pupil stretch to pupilDrawn in texture space.
                // Example: pupil 0.38 with pupilDrawn 0.12 narrows the pupil region to rho 0.0456,
                // shrinking it to 38%.
                if (pupil != 1.0) { // remap so the drawn pupil covers pupil times its size
                    double want = pupilDrawn * pupil;
                    rho = rho < want ? rho * pupilDrawn / want
                            : pupilDrawn + (rho - want) * (1.0 - pupilDrawn) / Math.max(1e-3, 1.0 - want);
                }
                rho = Math.min(rho, 0.98); // stay inside the texture's circle
                double ax = vx * l1[0] + vy * l1[1] + vz * l1[2];
                double ay = vx * l2[0] + vy * l2[1] + vz * l2[2];
                double al = Math.sqrt(ax * ax + ay * ay);
                double cu = al < 1e-6 ? 0 : ax / al, cv = al < 1e-6 ? 0 : ay / al;
                float u = (float) (0.5 + 0.5 * rho * cu);
                float v = (float) (0.5 + 0.5 * rho * cv);
                // Opaque domes darken toward the cap edge; films fade in alpha toward the edge,
                // but never below min(0.12, alpha).
                float edge = (float) smooth(0, 1, 1.0 - th / cap);
                float shade = film ? 1f : 0.6f + 0.4f * edge;
                float a = film ? Math.max(Math.min(0.12f, alpha), alpha * (0.3f + 0.7f * edge)) : alpha;
                ring[si] = new float[]{ (float) (c[0] + vx * rad), (float) (c[1] + vy * rad), (float) (c[2] + vz * rad),
                        u, v, (float) vx, (float) vy, (float) vz, shade, a };
            }
            if (ring0 != null) for (int si = 0; si < segs; si++) {
                float[] a = ring0[si], b = ring0[si + 1], cc = ring[si + 1], d = ring[si];
                for (float[] v : new float[][]{ a, d, cc, b }) {
                    s.vertex(v[0], v[1], v[2], v[8], v[8], v[8], v[9], v[3], v[4], light, v[5], v[6], v[7]);
                }
            }
            ring0 = ring;
        }
    }

    // -- shared tear geometry

    /** direction, long axis and opening axis of tear j at position s in -1..1 */
    static double[][] tearFrame(Frame f, int j, double s) {
        double[] c = f.tearAt[j];
        double[] east = tearAlong(c, TEAR[j][6]);
        // Half-length in radians on the current radius; s from -1 to 1 spans the tear from end to
        // end.
        double half = TEAR[j][3] * 0.5 / f.R;
        double ang = s * half;
        double[] d = unit(c[0] * Math.cos(ang) + east[0] * Math.sin(ang),
                c[1] * Math.cos(ang) + east[1] * Math.sin(ang), c[2] * Math.cos(ang) + east[2] * Math.sin(ang));
        double[] along = unit(east[0] * Math.cos(ang) - c[0] * Math.sin(ang),
                east[1] * Math.cos(ang) - c[1] * Math.sin(ang), east[2] * Math.cos(ang) - c[2] * Math.sin(ang));
        // The across axis at s is flipped to +Y, so the top lip stays up.
        double[] up = cross(along, d);
        if (up[1] < 0) up = new double[]{ -up[0], -up[1], -up[2] };
        return new double[][]{ d, along, up };
    }

    /** how wide tear j is open at s, closing toward both ends */
    static double tearOpen(Frame f, int j, double s) {
        double seed = TEAR[j][5];
        // Slack wobbles by ±15% and drops by up to 40% while holding.
        double slack = TEAR[j][4] * (1 + 0.15 * Math.sin(f.t * 0.05 + seed)) * (1.0 - 0.4 * f.still);
        double open = slack * (1.0 + f.gape) + 0.9 * f.speak
                + (f.p.reflex == R_START_TELL ? 0.4 * smooth(0, 20, f.p.reflexAge) : 0);
        // The lobes give each tear an irregular width along its length.
        double lobes = 0.74 + 0.26 * Math.sin(s * 4.3 + seed * 0.7) + 0.10 * Math.sin(s * 11.0 + seed);
        // Closing, choking and a taper that reaches zero at s = ±1 multiply together. Example:
        // full shut leaves 5% of the opening.
        return open * lobes * (1.0 - 0.95 * f.shut) * (1.0 - 0.75 * choking(f, j))
                * Math.pow(Math.max(0, 1 - s * s), 0.6);
    }

    /** how hard tear j is choking, 0..1 */
    static double choking(Frame f, int j) {
        // Only the choking tear is affected, and only up to chokeAge 90.
        if (f.p.choke != j || f.p.chokeAge > 90) return 0;
        double a = f.p.chokeAge;
        // Ramps in over 4 ticks, flutters by ±15%, and releases between 30 and 90.
        return smooth(0, 4, a) * (1.0 - smooth(30, 90, a)) * (0.85 + 0.15 * Math.sin(a * 1.7));
    }

    /** sawtooth roughness of a lip */
    static double jag(double s, double seed, int side) {
        // Triangle wave with 11 teeth per unit of s, its height hashed per tooth between 0.07 and
        // 0.21. The side offset decorrelates the two lips. Example: saw 0.5 gives the peak.
        double x = s * 11.0 + seed + side * 17.3;
        double saw = x - Math.floor(x);
        double h = hash((long) Math.floor(x), (long) seed + side * 31);
        return (0.07 + 0.14 * h) * (saw < 0.5 ? saw * 2 : 2 - saw * 2);
    }

    private static void tears(Frame f, Sink s) {
        // Each tear is two strips per segment: top lip to centre line (v 0..0.5) and centre line
        // to bottom lip (v 0.5..1).
        int segs = f.far ? 10 : 20;
        for (int j = 0; j < TEARS; j++) {
            double seed = TEAR[j][5];
            double[][] prev = null;
            for (int i = 0; i <= segs; i++) {
                double sv = -1.0 + 2.0 * i / segs;
                double[][] fr = tearFrame(f, j, sv);
                double open = tearOpen(f, j, sv);
                // The jag is added only when the tear is open more than 0.02, so closed tears show
                // no sawtooth gap.
                double top = open * 0.5 + (open > 0.02 ? jag(sv, seed, 0) : 0);
                double bot = open * 0.5 + (open > 0.02 ? jag(sv, seed, 1) : 0);
                double[] mid = f.surface(fr[0][0], fr[0][1], fr[0][2], 0.05);
                double[] a = { mid[0] + fr[2][0] * top, mid[1] + fr[2][1] * top, mid[2] + fr[2][2] * top };
                double[] b = { mid[0] - fr[2][0] * bot, mid[1] - fr[2][1] * bot, mid[2] - fr[2][2] * bot };
                double[][] cur = {a, mid, b, fr[0]};
                if (prev != null) {
                    float u0 = (float) (i - 1) / segs, u1 = (float) i / segs;
                    cavity(s, prev[0], cur[0], cur[1], prev[1], u0, u1, 0f, 0.5f, f);
                    cavity(s, prev[1], cur[1], cur[2], prev[2], u0, u1, 0.5f, 1f, f);
                }
                prev = cur;
            }
            // jagged teeth along both lips
            if (f.far || f.shut > 0.9) continue;
            // 6 to 9 teeth per lip, hashed from the tear's seed; about 16% are dropped by a second
            // hash.
            int teeth = 6 + (int) (hash((long) seed, 1) * 4);
            for (int side = 0; side < 2; side++) for (int k = 0; k < teeth; k++) {
                if (hash(k * 5L + side * 71L, (long) seed + 3L) < 0.16) continue;
                // Teeth stay within s -0.88..0.88 with hashed jitter.
                double sv = -0.88 + 1.76 * (k + 0.7 * hash(k, (long) seed + side)) / teeth;
                double[][] fr = tearFrame(f, j, sv);
                double open = tearOpen(f, j, sv);
                double edge = open * 0.5 + jag(sv, seed, side);
                // Length scales with the tear's slack, is longest mid-tear, and shrinks to zero as
                // the tear shuts.
                double len = (0.20 + 0.55 * Math.pow(hash(k * 7L + side, (long) seed), 1.5)) * TEAR[j][4]
                        * (0.55 + 0.45 * Math.pow(Math.max(0, 1 - sv * sv), 0.5)) * (1.0 - f.shut);
                double lean = (hash(k * 13L + side, (long) seed) - 0.5) * 1.3;
                double width = len * (0.46 + 0.24 * hash(k * 3L, (long) seed + side));
                double sign = side == 0 ? -1 : 1;
                double[] mid = f.surface(fr[0][0], fr[0][1], fr[0][2], 0.06);
                // A top-lip tooth (side 0) starts on the upper edge and points down across the
                // mouth; side 1 mirrors it. The normal term tips both outward.
                double[] base = { mid[0] - sign * fr[2][0] * edge, mid[1] - sign * fr[2][1] * edge,
                        mid[2] - sign * fr[2][2] * edge };
                double[] point = unit(sign * fr[2][0] + fr[1][0] * lean + fr[0][0] * 0.55,
                        sign * fr[2][1] + fr[1][1] * lean + fr[0][1] * 0.55,
                        sign * fr[2][2] + fr[1][2] * lean + fr[0][2] * 0.55);
                double[] tip = { base[0] + point[0] * len, base[1] + point[1] * len, base[2] + point[2] * len };
                tooth(s, base, tip, fr[1], width, f.p.eyeLight, fr[0]);
            }
        }
    }

    /** one quad of a tear's lip, brighter while speaking */
    private static void cavity(Sink s, double[] a, double[] b, double[] c, double[] d,
                               float u0, float u1, float v0, float v1, Frame f) {
        int light = f.p.bodyLight;
        // Lips brighten from 0.6 to 1.0 with speech.
        float glow = (float) (0.6 + 0.4 * f.speak);
        // u stays within 0.02..0.47 of the texture; the teeth use 0.52..0.98.
        s.vertex((float) a[0], (float) a[1], (float) a[2], glow, glow, glow, 1f, 0.02f + u0 * 0.45f, v0,
                light, 0, 1, 0);
        s.vertex((float) d[0], (float) d[1], (float) d[2], glow, glow, glow, 1f, 0.02f + u0 * 0.45f, v1,
                light, 0, 1, 0);
        s.vertex((float) c[0], (float) c[1], (float) c[2], glow, glow, glow, 1f, 0.02f + u1 * 0.45f, v1,
                light, 0, 1, 0);
        s.vertex((float) b[0], (float) b[1], (float) b[2], glow, glow, glow, 1f, 0.02f + u1 * 0.45f, v0,
                light, 0, 1, 0);
    }

    /** one tooth: a tapered quad from base to tip, darker at the base */
    private static void tooth(Sink s, double[] base, double[] tip, double[] across, double width, int light, double[] n) {
        double hw = width * 0.5;
        float nx = (float) n[0], ny = (float) n[1], nz = (float) n[2];
        float r = 0.80f, g = 0.77f, b = 0.72f;
        float tr = 0.95f, tg = 0.93f, tb = 0.88f;
        s.vertex((float) (base[0] - across[0] * hw), (float) (base[1] - across[1] * hw), (float) (base[2] - across[2] * hw),
                r * 0.7f, g * 0.7f, b * 0.7f, 1f, 0.52f, 1f, light, nx, ny, nz);
        s.vertex((float) (tip[0] - across[0] * hw * 0.2), (float) (tip[1] - across[1] * hw * 0.2), (float) (tip[2] - across[2] * hw * 0.2),
                tr, tg, tb, 1f, 0.52f, 0f, light, nx, ny, nz);
        s.vertex((float) (tip[0] + across[0] * hw * 0.2), (float) (tip[1] + across[1] * hw * 0.2), (float) (tip[2] + across[2] * hw * 0.2),
                tr, tg, tb, 1f, 0.98f, 0f, light, nx, ny, nz);
        s.vertex((float) (base[0] + across[0] * hw), (float) (base[1] + across[1] * hw), (float) (base[2] + across[2] * hw),
                r * 0.7f, g * 0.7f, b * 0.7f, 1f, 0.98f, 1f, light, nx, ny, nz);
    }

    /** the glow inside each tear, fading toward its ends */
    private static void throats(Frame f, Sink s) {
        // Skipped when the throat glow is negligible.
        if (f.throat <= 0.01) return;
        int segs = f.far ? 10 : 20;
        // warmer with the sleep index and the flare
        double warm = smooth(0.35, 0.95, f.s01) + 0.8 * f.flare;
        float cr = (float) clamp(0.78 + 0.22 * warm, 0, 1);
        float cg = (float) clamp(0.74 + 0.14 * warm, 0, 1);
        float cb = (float) clamp(1.0 - 0.40 * warm, 0, 1);
        for (int j = 0; j < TEARS; j++) {
            double flick = 0.85 + 0.15 * Math.sin(f.t * 0.13 + TEAR[j][5]);
            // A choking tear gets an extra ember for 60 ticks, fading after age 4.
            double ember = (f.p.choke == j && f.p.chokeAge < 60)
                    ? 1.0 - smooth(4, 60, f.p.chokeAge) : 0;
            float a = (float) clamp(f.throat * flick + 1.2 * ember, 0, 1);
            double[][] prev = null;
            for (int i = 0; i <= segs; i++) {
                double sv = -1.0 + 2.0 * i / segs;
                double[][] fr = tearFrame(f, j, sv);
                // narrower than the lips, widened while choking
                double open = tearOpen(f, j, sv) * 0.36
                        + (f.p.choke == j && f.p.chokeAge < 60 ? 0.45 * (1.0 - smooth(4, 60, f.p.chokeAge)) : 0);
                double[] mid = f.surface(fr[0][0], fr[0][1], fr[0][2], 0.07);
                double[] top = { mid[0] + fr[2][0] * open, mid[1] + fr[2][1] * open, mid[2] + fr[2][2] * open };
                double[] bot = { mid[0] - fr[2][0] * open, mid[1] - fr[2][1] * open, mid[2] - fr[2][2] * open };
                double[][] cur = {top, bot};
                if (prev != null) {
                    float u0 = (float) (i - 1) / segs, u1 = (float) i / segs;
                    // Alpha tapers to zero at both ends through sqrt(1 - s²), evaluated at the
                    // previous and current s.
                    float e0 = (float) Math.pow(Math.max(0, 1 - Math.pow(-1.0 + 2.0 * (i - 1) / segs, 2)), 0.5) * a;
                    float e1 = (float) Math.pow(Math.max(0, 1 - sv * sv), 0.5) * a;
                    s.vertex((float) prev[0][0], (float) prev[0][1], (float) prev[0][2], cr * e0, cg * e0, cb * e0, e0, u0, 0f, 0xF000F0, 0, 1, 0);
                    s.vertex((float) prev[1][0], (float) prev[1][1], (float) prev[1][2], cr * e0, cg * e0, cb * e0, e0, u0, 1f, 0xF000F0, 0, 1, 0);
                    s.vertex((float) cur[1][0], (float) cur[1][1], (float) cur[1][2], cr * e1, cg * e1, cb * e1, e1, u1, 1f, 0xF000F0, 0, 1, 0);
                    s.vertex((float) cur[0][0], (float) cur[0][1], (float) cur[0][2], cr * e1, cg * e1, cb * e1, e1, u1, 0f, 0xF000F0, 0, 1, 0);
                }
                prev = cur;
            }
        }
    }

    /** a point just above tear j's mouth, u running 0..1 along it */
    public static double[] tearMouth(Frame f, int j, double u) {
        // Maps u 0..1 onto s -0.8..0.8, away from the closed ends, and lifts the point 0.3 above
        // the surface. tearAt is filled even without a grid, so this works on point() frames.
        double sv = -0.8 + 1.6 * u;
        double[][] fr = tearFrame(f, j, sv);
        return f.surface(fr[0][0], fr[0][1], fr[0][2], 0.3);
    }

    // -- veils: strips rising from the upper body, swaying with time

    private static void veils(Frame f, Sink s) {
        int segs = f.far ? 12 : 24;
        // Swelling above the resting radius leans the veils outward. Example: R = 25.5 gives
        // breath 1.
        double breath = (f.R - LAID) / 3.5;
        double sway = 1.0 - 0.8 * f.still;
        // While ending, the veils lengthen by up to 50% and rise (sinking), then part outward and
        // fade, drawing nothing once part reaches 0.999.
        double sinking = f.p.mode == M_ENDING ? smooth(40, 120, f.p.modeAge) : 0;
        double part = f.p.mode == M_ENDING ? smooth(96, 126, f.p.modeAge) : 0;
        if (part >= 0.999) return;
        double warm = 0.35 * smooth(0.5, 1.0, f.s01) + 0.4 * f.flare;
        // waking, woke and sweep throw the veils outward
        double draft = 0, lash = 0;
        if (f.p.mode == M_WAKING) {
            draft = 0.14 * smooth(6, 50, f.p.modeAge) * (1.0 - smooth(58, 80, f.p.modeAge));
            double a = f.p.modeAge - 60;
            if (a > 0) lash = 0.6 * Math.sin(Math.min(Math.PI, a / 6.0)) * Math.exp(-a / 30.0)
                    + 0.25 * Math.exp(-a / 25.0) * Math.sin(a * 0.35);
        }
        if (f.woke > 0) lash = Math.max(lash, f.woke * (0.70 + 0.08 * Math.sin(f.t * 1.7)));
        if (f.p.sweep > 0) lash = Math.max(lash, f.p.sweep * (0.55 + 0.06 * Math.sin(f.t * 0.9)));

        for (int k = 0; k < VEILS; k++) {
            double seed = VEIL[k][5];
            double[] root = f.world(VEIL[k][0], VEIL[k][1], VEIL[k][2]);
            // Starting 0.3 below the surface keeps the root from showing a gap.
            double[] base = f.surface(root[0], root[1], root[2], -0.3); // dipped into the surface
            double len = VEIL[k][3] * (1.0 + 0.5 * sinking);
            double width = VEIL[k][4];
            double[] out = unit(root[0], 0, root[2]);                   // horizontal outward
            double[] side = { -out[2], 0, out[0] };
            double step = len / segs;
            // march one curve, recording the points and the across directions
            double[] p = base.clone();
            double[] d = unit(root[0] * 1.15, root[1] * 0.6 + 1.0, root[2] * 1.15); // launch upward-outward
            double[][] pts = new double[segs + 1][], ws = new double[segs + 1][];
            for (int i = 0; i <= segs; i++) {
                double sv = (double) i / segs;
                // The point is stored before stepping, giving segs + 1 points.
                pts[i] = p.clone();
                // twist of the strip along its length
                double tw = 0.5 * sv * Math.sin(seed)
                        + 0.28 * Math.sin(f.t * 0.018 * sway + seed + sv * 2.0);
                // The across direction twists along the strip and over time, with a small vertical
                // wobble.
                double[] w = unit(side[0] * Math.cos(tw) + out[0] * Math.sin(tw),
                        Math.sin(sv * 3.0 + seed) * 0.08, side[2] * Math.cos(tw) + out[2] * Math.sin(tw));
                ws[i] = w;
                double amp = (0.05 + 0.32 * sv) * sway;
                double wave = Math.sin(f.t * 0.045 * (0.6 + 0.4 * sway) - sv * 5.0 + seed) * amp;
                double wave2 = Math.cos(f.t * 0.031 - sv * 3.3 + seed * 1.7) * amp * 0.6;
                double lean = 0.06 * breath * (1.0 - sinking) + lash * (0.5 + 0.4 * Math.sin(sv * 4.0 + seed));
                // sideways lean during a turn, growing toward the tip
                double[] turn = { side[0] * f.turnLean * 0.12 * sv, 0, side[2] * f.turnLean * 0.12 * sv };
                d = unit(d[0] + side[0] * wave + out[0] * (wave2 + lean + 0.7 * part) + turn[0],
                        d[1] + 0.22 + 0.30 * sinking * (1.0 - part) + 0.25 * lash,
                        d[2] + side[2] * wave + out[2] * (wave2 + lean + 0.7 * part) + turn[2] + draft * sv);
                p = new double[]{ p[0] + d[0] * step, p[1] + d[1] * step, p[2] + d[2] * step };
            }
            for (int i = 0; i < segs; i++) {
                double s0 = (double) i / segs, s1 = (double) (i + 1) / segs;
                // Width tapers to 30% at the tip, and alpha falls from 0.92 to 0.60.
                double w0 = width * (1.0 - 0.7 * s0) * 0.5, w1 = width * (1.0 - 0.7 * s1) * 0.5;
                float fade = (float) (1.0 - part);
                float a0 = (float) (0.92 - 0.32 * s0) * fade, a1 = (float) (0.92 - 0.32 * s1) * fade;
                // warm tint strongest at the root
                float h0 = (float) (warm * (1 - s0) * (1 - s0)), h1 = (float) (warm * (1 - s1) * (1 - s1));
                float r0 = 0.93f + 0.07f * h0, g0 = 0.91f - 0.02f * h0, b0 = 1f - 0.22f * h0;
                float r1 = 0.93f + 0.07f * h1, g1 = 0.91f - 0.02f * h1, b1 = 1f - 0.22f * h1;
                double[] p0 = pts[i], p1 = pts[i + 1], q0 = ws[i], q1 = ws[i + 1];
                float v0 = (float) s0, v1 = (float) s1;
                // Normals point horizontally outward, tipped up by 0.2.
                float nx = (float) out[0], nz = (float) out[2];
                s.vertex((float) (p0[0] - q0[0] * w0), (float) (p0[1] - q0[1] * w0), (float) (p0[2] - q0[2] * w0),
                        r0, g0, b0, a0, 0, v0, f.p.veilLight, nx, 0.2f, nz);
                s.vertex((float) (p1[0] - q1[0] * w1), (float) (p1[1] - q1[1] * w1), (float) (p1[2] - q1[2] * w1),
                        r1, g1, b1, a1, 0, v1, f.p.veilLight, nx, 0.2f, nz);
                s.vertex((float) (p1[0] + q1[0] * w1), (float) (p1[1] + q1[1] * w1), (float) (p1[2] + q1[2] * w1),
                        r1, g1, b1, a1, 1, v1, f.p.veilLight, nx, 0.2f, nz);
                s.vertex((float) (p0[0] + q0[0] * w0), (float) (p0[1] + q0[1] * w0), (float) (p0[2] + q0[2] * w0),
                        r0, g0, b0, a0, 1, v0, f.p.veilLight, nx, 0.2f, nz);
            }
        }
    }

    // ---------- the great eye ----------

    /** crack / slide / pupil of the great eye, driven by the ending's age */
    static double[] greatState(Frame f) {
        // Outside the ending, the eye is whole, milk-covered and has a full pupil.
        double crack = 0, slide = 0, pupil = 1;
        if (f.p.mode == M_ENDING) {
            double a = f.p.modeAge;
            // The milk cracks between ages 100 and 110, slides off from 108 to 150, and the pupil
            // shrinks to 38% between 112 and 140.
            crack = smooth(100, 110, a);
            slide = smooth(108, 150, a);
            pupil = 1.0 - 0.62 * smooth(112, 140, a);
        }
        return new double[]{ crack, slide, pupil };
    }

    /** the great eye's frame: center, base normal, slide-blended gaze direction */
    static double[][] greatBall(Frame f, double slide) {
        double[] top = f.surface(0, 1, 0, 0.0);
        // The ball centre sits 1.95 below the displaced top pole, so an eye of radius 6.5 rises
        // 4.55 above the surface.
        double[] c = { top[0], top[1] - 1.95, top[2] };
        double[] n = { 0, 1, 0 };
        double[] L = n;
        // the eye turns toward the camera as the milk slides off
        if (slide > 0) {
            double[] toCam = unit(f.p.camX - c[0], f.p.camY - c[1], f.p.camZ - c[2]);
            double k = smooth(0, 1, slide);
            L = unit(n[0] * (1 - k) + toCam[0] * k, n[1] * (1 - k) + toCam[1] * k, n[2] * (1 - k) + toCam[2] * k);
        }
        return new double[][]{ c, n, L };
    }

    private static void great(Frame f, Sink s, int part) {
        double[] st = greatState(f);
        double crack = st[0], slide = st[1], pupil = st[2];
        double[][] ball = greatBall(f, slide);
        double[] c = ball[0], n = ball[1], L = ball[2];
        // The cap reaches past the equator (cos -0.2, about 101.5°), so the ball shows as more
        // than a hemisphere.
        double cap = Math.acos(-0.2);
        int rings = f.far ? 6 : 12;
        int segs = f.far ? 10 : 22;
        if (part == 0) {
            dome(f, s, c, GREAT_R, n, cap, rings, segs, L, false, 1f, f.p.eyeLight, pupil, 0.12);
        } else if (part == 2) {
            if (slide <= 0) return;
            double a = smooth(0.2, 1.0, slide) * (0.75 + 0.25 * Math.sin(f.t * 0.12))
                    * (1.0 + 0.4 * (1.0 - smooth(150, 190, f.p.modeAge)));
            dome(f, s, c, 6.54, n, cap, rings, segs, L, false, (float) clamp(a, 0, 1), 0xF000F0,
                    pupil, 0.12);
        } else {
            // the milk cap tilts, shrinks and fades as it slides off
            if (slide >= 1.0) return;
            // The milk cap tips about the X axis by up to 1.7 rad, grows by up to 0.5, narrows its
            // cap by 60%, and fades between slides 0.25 and 0.85.
            double ang = slide * 1.7;
            double ca = Math.cos(ang), sa = Math.sin(ang);
            double[] n2 = { n[0], n[1] * ca - n[2] * sa, n[1] * sa + n[2] * ca };
            float alpha = (float) (0.97 * (1.0 - smooth(0.25, 0.85, slide)));
            if (alpha <= 0.01) return;
            // cracked: the other half of the texture
            MilkSink ms = new MilkSink(s, crack >= 0.5 ? 0.5f : 0f);
            dome(f, ms, c, 6.56 + 0.5 * slide, n2, cap * (1.0 - 0.6 * slide), rings, segs, n2,
                    false, alpha, f.p.veilLight, 1.0, 0.5);
        }
    }

    // -- forwards vertices with U squeezed into one half of the texture, picked by off
    private static final class MilkSink implements Sink {
        final Sink to;
        final float off;

        MilkSink(Sink to, float off) {
            this.to = to;
            this.off = off;
        }

        public void vertex(float x, float y, float z, float r, float g, float b, float a,
                           float u, float v, int light, float nx, float ny, float nz) {
            // Squeezes u from 0..1 into off..off+0.5.
            to.vertex(x, y, z, r, g, b, a, off + u * 0.5f, v, light, nx, ny, nz);
        }
    }

    /** tints colors, passing everything else through */
    private static final class TintSink implements Sink {
        final Sink to;
        final float r, g, b;

        TintSink(Sink to, float r, float g, float b) {
            this.to = to;
            this.r = r;
            this.g = g;
            this.b = b;
        }

        public void vertex(float x, float y, float z, float cr, float cg, float cb, float a,
                           float u, float v, int light, float nx, float ny, float nz) {
            // Multiplies each colour channel and caps it at 1, leaving alpha unchanged.
            to.vertex(x, y, z, Math.min(1, cr * r), Math.min(1, cg * g), Math.min(1, cb * b), a,
                    u, v, light, nx, ny, nz);
        }
    }
}
