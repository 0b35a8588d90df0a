package com.pelnovex.binding.oldone.mother.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The Mother's shape.
 *
 * <p>The belly is a sphere of radius {@value #R}, displaced by three lobes, a
 * slow ripple and a field of raised bands. The bands are sampled once into a
 * signed-distance field over (θ,φ) and read back with a bilinear fetch.
 * Locally: θ from +Y, φ about +Y, and y up.
 */
public final class MotherShape {

    /** The sphere's radius. */
    public static final double R = 6.0;

    // ── Bands ─────────────────────────────────────────────────────────
    // BAND_PHI is each main strand's starting longitude, BAND_W its width
    // and BAND_TWIST how far it turns in longitude along its length.
    static final int BANDS = 7;

    private MotherShape() {
    }

    static final double[] BAND_PHI = { 0.62,  1.55,  2.35,  3.20,  4.00,  4.85,  5.66 };
    static final double[] BAND_W   = { 1.9,   1.3,   1.7,   1.4,   2.0,   1.2,   1.6 };
    static final double[] BAND_TWIST = { 1.0, 1.25, 0.8,  1.15, 0.9,  1.3,  1.05 };

    static final double BAND_FROM = 0.2;
    static final double BAND_TO   = 0.93;
    /** How far the strands swing in longitude towards their ends. */
    static final double VORTEX = 1.1;

    static final int MAIN_STEPS = 28;

    // ── Cross strands ────────────────────────────────────────────────
    // Each joins a main strand to the next one.
    // {band, u on the from strand, u on the to strand, width}.
    static final double[][] CROSS = {
        { 0, 0.46, 0.56, 1.00 },
        { 1, 0.62, 0.52, 0.80 }, { 1, 0.34, 0.40, 0.70 },
        { 2, 0.50, 0.60, 0.90 },
        { 3, 0.40, 0.32, 0.80 }, { 3, 0.70, 0.78, 0.70 },
        { 4, 0.56, 0.46, 0.90 },
        { 5, 0.38, 0.48, 0.75 }, { 5, 0.70, 0.64, 0.70 },
        { 6, 0.80, 0.76, 0.80 }
    };
    static final int CROSS_STEPS = 10;

    /** Lobe centers, as longitudes. */
    static final double[] LOBES = { Math.PI / 3, Math.PI, 5 * Math.PI / 3 };

    /** Scale of the bare cap around the top pole. */
    static final double CROWN = 0.95;

    /** Scale of the bare cap around the bottom pole. */
    static final double APEX = 0.42;

    // ── The Eye ───────────────────────────────────────────────────────
    static final double EYE_UP      = 0.10;   // the Eye's elevation above the equator, radians
    static final double EYE_R       = 2.2;
    static final double EYE_SINK    = 1.25;
    static final double EYE_THETA   = Math.PI / 2 - EYE_UP;

    static final double ORBIT = 0.5;
    static final double ORBIT_A = 0.47;
    static final double ORBIT_B = 0.38;

    // ── Pillows ───────────────────────────────────────────────────────
    // Skin off the bands sinks by PINCH; over a band it rises by PILLOW.
    static final double PINCH = 0.03;
    static final double PILLOW = 0.11;
    /** The band depth over which the rise saturates. */
    static final double PILLOW_Q = 0.11;

    // Resolution of the band field in θ and φ.
    static final int FT = 72;
    static final int FP = 144;

    static final int FATS   = 8;
    static final int STRANDS = 5;
    static final double[] ARCH = { 0.22, 0.5, 0.8, 2.55, 2.6 };
    static final double[][] STUMPS = { { 0.3, 3.55, 2.0, 0.62 }, { 0.42, 5.15, 1.5, 0.5 } };
    static final double SPLIT_TOP = 1.05;
    static final double HEART = 2.6;
    static final double HEART_TILT = 0.35;
    /** How far the whole body shrinks when fully drawn in. */
    static final double DRAW = 0.06;
    static final float[] GLOW = { 1.0f, 0.42f, 0.22f };

    /** Wraps an angle into [-π, π). */
    static double wrap(double a) {
        // Java's % keeps the sign of the dividend, so a negative remainder needs one more turn.
        // Example: wrap(4) = (4 + π) % 2π − π ≈ −2.283, which is 4 − 2π.
        double x = (a + Math.PI) % (Math.PI * 2);
        if (x < 0) x += Math.PI * 2;
        return x - Math.PI;
    }

    /**
     * Hermite smoothstep of x between a and b, clamped to [0, 1]. a and b must differ.
     */
    static double smooth(double a, double b, double x) {
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    /** A tiny integer hash in [0, 1): deterministic noise needing no LUTs. */
    static double hash(int... v) {
        // int arithmetic wraps on overflow, and the mixing relies on that. Arguments are folded in
        // order, so hash(1, 2) and hash(2, 1) differ.
        int s = 0;
        for (int x : v) s = s * 0x9E3779B1 + x + 0x7F4A7C15;
        s ^= s >>> 15;
        s *= 0x2C1B3C6D;
        s ^= s >>> 12;
        s *= 0x297A2D39;
        s ^= s >>> 15;
        // The mask reads s as unsigned. Dividing by 2^32 then keeps the result in [0, 1).
        return (s & 0xFFFFFFFFL) / 4294967296.0;
    }

    /** The top cap's edge at a longitude: a lumpy shelf. */
    static double crownEdge(double phi) {
        // The factor stays within 0.95 × [0.5, 1.1], so the top cap ends somewhere between θ ≈
        // 0.48 and θ ≈ 1.05.
        return CROWN * (0.8 + 0.2 * Math.sin(phi * 5 + 0.7) + 0.1 * Math.sin(phi * 11));
    }

    /** The bottom cap's edge at a longitude. */
    static double apexEdge(double phi) {
        // Stays between π − 0.454 and π − 0.302.
        return Math.PI - APEX * (0.9 + 0.12 * Math.sin(phi * 4 + 2.1)
                + 0.06 * Math.sin(phi * 9));
    }

    /** (θ, φ) of main strand k at u along it; strands bend aside around the Eye. */
    static void mainPath(int k, double u, double[] out) {
        // u = 0 is the top pole and u = 1 the bottom. The field only samples BAND_FROM..BAND_TO.
        double th = Math.PI * u;
        // The VORTEX swing adds nothing before u = 0.7 and reaches its full 1.1 rad at u = 1.
        double s = smooth(0.7, 1.0, u);
        double ph = BAND_PHI[k] + BAND_TWIST[k] * (u - 0.5) + 0.12 * Math.sin(u * 7 + k * 1.9)
                + VORTEX * s * s;
        // The Eye sits at φ = 0. Strands within 1.1 rad of it are pushed away by up to 0.3 rad,
        // fading with longitude distance and with θ distance from EYE_THETA on a 0.45 scale.
        double d = wrap(ph);
        if (Math.abs(d) < 1.1) {
            double e = (th - EYE_THETA) / 0.45;
            ph += Math.copySign(0.3, d) * Math.exp(-e * e) * (1 - Math.abs(d) / 1.1);
        }
        out[0] = th;
        out[1] = ph;
    }

    static double mainWidth(int k, double u) {
        // Examples: at u = 0.2 the factor is 1.05 × 0.6 = 0.63 of BAND_W. From u = 0.32 on it is
        // 1.15 − 0.5u, or 0.685 at u = 0.93.
        return BAND_W[k] * (1.15 - 0.5 * u) * (0.6 + 0.4 * smooth(0.2, 0.32, u));
    }

    /** (θ, φ, width) of cross strand c at s along it. */
    static void crossPath(int c, double s, double[] out) {
        // Allocates on every call.
        double[] a = new double[2];
        double[] b = new double[2];
        int k = (int) CROSS[c][0];
        mainPath(k, CROSS[c][1], a);
        mainPath((k + 1) % BANDS, CROSS[c][2], b);
        // Wrapped to [0, 2π) so each cross strand always runs towards increasing φ, including the
        // joins from strand 6 back to strand 0.
        double dp = (b[1] - a[1]) % (Math.PI * 2);
        if (dp < 0) dp += Math.PI * 2;
        // The bow in θ changes sign with c's parity.
        out[0] = a[0] + (b[0] - a[0]) * s + 0.07 * Math.sin(Math.PI * s) * (c % 2 == 1 ? 1 : -1);
        out[1] = a[1] + dp * s;
        // Width dips to 70% at the middle and is full at both ends.
        out[2] = CROSS[c][3] * (0.7 + 0.3 * Math.abs(2 * s - 1));
    }

    /** The band field, built on first use. */
    private static final class Field {
        /**
         * Holder class: the JVM runs this initializer once, on the first field() call. Class
         * initialization is thread-safe, so no locking is needed.
         */
        static final float[] F = MotherShape.compute();
    }

    /**
     * Samples the signed distance to the nearest band over the (θ, φ) grid,
     * cut back by the two pole caps and the Eye.
     */
    private static float[] compute() {
        List<double[]> lines = new ArrayList<>();
        double[] tp = new double[3];
        for (int k = 0; k < BANDS; k++) {
            // Four doubles per sample: the unit direction x, y, z, then the half width divided by
            // R, so distances are on the unit sphere.
            double[] line = new double[(MAIN_STEPS + 1) * 4];
            for (int s = 0; s <= MAIN_STEPS; s++) {
                double u = BAND_FROM + (BAND_TO - BAND_FROM) * s / MAIN_STEPS;
                mainPath(k, u, tp);
                unit(tp[0], tp[1], line, s * 4);
                line[s * 4 + 3] = mainWidth(k, u) * 0.5 / R;
            }
            lines.add(line);
        }
        for (int c = 0; c < CROSS.length; c++) {
            double[] line = new double[(CROSS_STEPS + 1) * 4];
            for (int s = 0; s <= CROSS_STEPS; s++) {
                crossPath(c, s / (double) CROSS_STEPS, tp);
                unit(tp[0], tp[1], line, s * 4);
                line[s * 4 + 3] = tp[2] * 0.5 / R;
            }
            lines.add(line);
        }
        double ex = Math.cos(EYE_UP);
        double ey = Math.sin(EYE_UP);
        float[] f = new float[(FT + 1) * (FP + 1)];
        double[] d = new double[3];
        // FT + 1 rows sample both poles. FP + 1 columns make column FP repeat column 0 (φ = 2π),
        // so field() interpolates across the seam without wrapping. The 73 × 145 = 10585 points
        // are each tested against 7 × 28 + 10 × 10 = 296 segments.
        for (int i = 0; i <= FT; i++) {
            double th = Math.PI * i / FT;
            for (int j = 0; j <= FP; j++) {
                double ph = Math.PI * 2 * j / FP;
                unit(th, ph, d, 0);
                // Starts above any real result, since chords on the unit sphere never exceed 2.
                double q = 9.0;
                for (double[] line : lines) {
                    // distance to each tapered segment of the strand
                    for (int s = 0; s + 4 < line.length; s += 4) {
                        double abx = line[s + 4] - line[s];
                        double aby = line[s + 5] - line[s + 1];
                        double abz = line[s + 6] - line[s + 2];
                        // The floor keeps the division finite when two consecutive samples
                        // coincide.
                        double ab2 = Math.max(abx * abx + aby * aby + abz * abz, 1e-9);
                        double t = ((d[0] - line[s]) * abx + (d[1] - line[s + 1]) * aby
                                + (d[2] - line[s + 2]) * abz) / ab2;
                        t = Math.max(0, Math.min(1, t));
                        double cx = line[s] + abx * t - d[0];
                        double cy = line[s + 1] + aby * t - d[1];
                        double cz = line[s + 2] + abz * t - d[2];
                        // Straight-line distance minus the radius interpolated along the segment.
                        // It is negative inside a strand.
                        double dist = Math.sqrt(cx * cx + cy * cy + cz * cz)
                                - (line[s + 3] + (line[s + 7] - line[s + 3]) * t);
                        if (dist < q) q = dist;
                    }
                }
                // The caps also go negative: above the crown edge and below the apex edge.
                q = Math.min(q, th - crownEdge(ph));
                q = Math.min(q, apexEdge(ph) - th);
                // Clamped because rounding can push the dot just past ±1, where acos returns NaN.
                double dot = Math.max(-1, Math.min(1, d[0] * ex + d[1] * ey));
                // Negative within 0.5 rad of the Eye's direction.
                q = Math.min(q, Math.acos(dot) - 0.5);
                f[i * (FP + 1) + j] = (float) q;
            }
        }
        return f;
    }

    /** Writes the unit direction for (θ, φ) into out at the given offset. */
    private static void unit(double th, double ph, double[] out, int at) {
        double st = Math.sin(th);
        out[at] = st * Math.cos(ph);
        out[at + 1] = Math.cos(th);
        out[at + 2] = st * Math.sin(ph);
    }

    /** The band field at (θ, φ), bilinearly interpolated. */
    static double field(double theta, double phi) {
        float[] f = Field.F;
        // The bound sits just under FT so that i ≤ 71 and row i + 1 stays in the grid; it has to
        // move with FT. θ outside [0, π] reads the pole rows.
        double x = Math.max(0, Math.min(71.999999, theta / Math.PI * FT));
        double p = phi % (Math.PI * 2);
        if (p < 0) p += Math.PI * 2;
        double y = p / (Math.PI * 2) * FP;
        int i = (int) x;
        // Guards against y rounding up to FP when p is just under 2π. Column j + 1 can then be FP,
        // the repeated seam column.
        int j = Math.min((int) y, FP - 1);
        double fx = x - i;
        double fy = y - j;
        int w = FP + 1;
        double a = f[i * w + j] * (1 - fy) + f[i * w + j + 1] * fy;
        double b = f[(i + 1) * w + j] * (1 - fy) + f[(i + 1) * w + j + 1] * fy;
        return a * (1 - fx) + b * fx;
    }

    /** Where the body is, which way it faces, and its animation state. */
    public static final class Pose {
        public double cx;
        public double cy;
        public double cz;
        public double t;
        public double fx;
        public double fz;
        public double sx;
        public double sz;
        public double beat;
        public double hard;
        public double heave;
        public double split;
        public double still;
        public double draw;
        /**
         * The heave axis in local coordinates. It should be unit length so that the dot product in
         * radius() is a cosine.
         */
        public double ax = 1.0;
        public double ay;
        public double az;
        double wa;
        double wc;
        double wb;
        double wd;
        double pinch;
        double amp;
        double pulse;

        /**
         * facing is in radians. Sets the forward axis (fx, fz) and side axis (sx, sz) that
         * world(), local() and surface() use.
         */
        public void set(double cx, double cy, double cz, double facing, double t) {
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.t = t;
            fx = Math.sin(facing);
            fz = Math.cos(facing);
            sx = Math.cos(facing);
            sz = -Math.sin(facing);
        }

        /** Caches the per-frame terms that {@link Spots#radius} reads. */
        public void ready() {
            // Phases of the slow ripple, read by Spots.radius. Call ready() again whenever t,
            // beat, hard or draw change.
            wa = Math.sin(t * 0.05);
            wc = Math.cos(t * 0.05);
            wb = Math.sin(t * 0.037);
            wd = Math.cos(t * 0.037);
            // These mirror the factors swell() and radius() compute inline, and must stay in step
            // with them.
            pinch = PINCH * (1 + 0.5 * beat);
            amp = PILLOW * (1 + 0.35 * beat) * (1 - 0.6 * hard);
            pulse = (1 + (0.035 - 0.02 * hard) * beat) * (1 - DRAW * draw);
        }

        /**
         * Local x maps onto the forward axis and local z onto the side axis. The 2×2 map has
         * determinant −1, so it mirrors as well as turns.
         */
        public void world(double lx, double ly, double lz, double[] out) {
            out[0] = fx * lx + sx * lz;
            out[1] = ly;
            out[2] = fz * lx + sz * lz;
        }

        /**
         * The inverse of world(): the map is orthogonal, so its transpose undoes it.
         */
        public void local(double wx, double wy, double wz, double[] out) {
            out[0] = wx * fx + wz * fz;
            out[1] = wy;
            out[2] = wx * sx + wz * sz;
        }
    }

    /** The skin's rise over the band field value q: sunk off the bands, swollen on them. */
    static double swell(Pose p, double q, double theta, double phi) {
        double pinch = PINCH * (1 + 0.5 * p.beat);
        // Non-positive q (on a strand, a cap or near the Eye) holds the skin at −pinch. rise
        // starts at 0 there, so the curve is continuous.
        if (q <= 0) return -pinch;
        double rise = Math.tanh(q / PILLOW_Q);
        double wrinkle = 0.012 * Math.sin(9 * phi + 4 * theta) * Math.sin(7 * theta - 3 * phi) * rise;
        // Example with beat = hard = 0 and q = PILLOW_Q: −0.03 + 0.14 × tanh(1) ≈ 0.077, before
        // the wrinkle.
        return -pinch + (pinch + PILLOW * (1 + 0.35 * p.beat) * (1 - 0.6 * p.hard)) * rise + wrinkle;
    }

    /** The body's radius at (θ, φ); bare leaves out the bands. */
    static double radius(Pose p, double theta, double phi, boolean bare) {
        double ct = Math.cos(theta);
        double st = Math.sin(theta);
        double below = Math.max(0, -ct);
        // Radius in units of R, slightly fuller on top and flattened below the equator.
        double r = 1 + 0.08 * ct - 0.3 * below * below;
        for (double lp : LOBES) {
            double d = wrap(phi - lp);
            double e = (theta - 0.55) / 0.34;
            double g = d / 0.62;
            // Three bumps, each 0.22 high, centered at θ = 0.55 on the LOBES longitudes.
            r += 0.22 * Math.exp(-e * e - g * g);
        }
        r += 0.018 * Math.sin(3 * phi + p.t * 0.05) * Math.sin(2 * theta + p.t * 0.037);
        if (!bare) {
            r += swell(p, field(theta, phi), theta, phi);
        }
        double dx = st * Math.cos(phi);
        double dy = ct;
        double dz = st * Math.sin(phi);
        if (p.heave > 0) {
            double dot = dx * p.ax + dy * p.ay + dz * p.az;
            // Since 1 − dot ≈ angle²/2, the bump falls to 1/e about 0.4 rad from the heave axis.
            r += 0.26 * p.heave * Math.exp(-(1 - dot) / 0.08);
        }
        // the dimple of the Eye
        double dot = dx * Math.cos(EYE_UP) + dy * Math.sin(EYE_UP);
        // With 0.012, the dimple is 0.07 deep and falls to 1/e at about 0.155 rad.
        r -= 0.07 * Math.exp(-(1 - dot) / 0.012);
        double pulse = (0.035 - 0.02 * p.hard) * p.beat;
        // Spots.radius must reproduce this value exactly, so any change here, in swell or in the
        // pulse goes there too.
        return R * r * (1 + pulse) * (1 - DRAW * p.draw);
    }

    /** The world position of the skin at (θ, φ), lifted off it by lift. */
    static void surface(Pose p, double theta, double phi, double lift, double[] out) {
        double st = Math.sin(theta);
        double lx = st * Math.cos(phi);
        double ly = Math.cos(theta);
        double lz = st * Math.sin(phi);
        double r = radius(p, theta, phi, false) + lift;
        out[0] = p.cx + (p.fx * lx + p.sx * lz) * r;
        out[1] = p.cy + ly * r;
        out[2] = p.cz + (p.fz * lx + p.sz * lz) * r;
    }

    /**
     * Fixed surface points with everything that doesn't change per frame
     * precomputed, so {@link #radius(Pose, int)} matches
     * {@link MotherShape#radius} at a fraction of the cost.
     */
    static final class Spots {
        final int n;
        final double[] th;
        final double[] ph;
        final double[] lx;
        final double[] ly;
        final double[] lz;
        final double[] base;
        final double[] rise;
        final double[] wrinkle;
        final double[] thin;
        final double[] s3p;
        final double[] c3p;
        final double[] s2t;
        final double[] c2t;
        final boolean[] under;
        final boolean bare;

        /**
         * The θ and φ arrays are kept, not copied, and must have equal length.
         */
        Spots(double[] th, double[] ph, boolean bare) {
            n = th.length;
            this.th = th;
            this.ph = ph;
            this.bare = bare;
            lx = new double[n];
            ly = new double[n];
            lz = new double[n];
            base = new double[n];
            rise = new double[n];
            wrinkle = new double[n];
            thin = new double[n];
            s3p = new double[n];
            c3p = new double[n];
            s2t = new double[n];
            c2t = new double[n];
            under = new boolean[n];
            for (int i = 0; i < n; i++) {
                double t = th[i];
                double p = ph[i];
                double st = Math.sin(t);
                double ct = Math.cos(t);
                lx[i] = st * Math.cos(p);
                ly[i] = ct;
                lz[i] = st * Math.sin(p);
                double below = Math.max(0, -ct);
                double r = 1 + 0.08 * ct - 0.3 * below * below;
                for (double lp : LOBES) {
                    double d = wrap(p - lp);
                    double e = (t - 0.55) / 0.34;
                    double g = d / 0.62;
                    r += 0.22 * Math.exp(-e * e - g * g);
                }
                // base holds the Eye dimple but not the ripple, which moves with time.
                double dot = lx[i] * Math.cos(EYE_UP) + ly[i] * Math.sin(EYE_UP);
                r -= 0.07 * Math.exp(-(1 - dot) / 0.012);
                base[i] = r;
                // The field is read once per spot here. Only the ripple, pinch, amplitude, heave
                // and pulse vary per frame.
                double q = field(t, p);
                under[i] = q <= 0;
                rise[i] = q <= 0 ? 0 : Math.tanh(q / PILLOW_Q);
                wrinkle[i] = 0.012 * Math.sin(9 * p + 4 * t) * Math.sin(7 * t - 3 * p) * rise[i];
                thin[i] = smooth(0, 0.2, q);
                s3p[i] = Math.sin(3 * p);
                c3p[i] = Math.cos(3 * p);
                s2t[i] = Math.sin(2 * t);
                c2t[i] = Math.cos(2 * t);
            }
        }

        double radius(Pose p, int i) {
            // the ripple's sines expanded against the pose's cached phases
            double r = base[i] + 0.018 * (s3p[i] * p.wc + c3p[i] * p.wa) * (s2t[i] * p.wd + c2t[i] * p.wb);
            if (!bare) {
                // Agrees with swell(): under means q ≤ 0 there, and rise is 0 on that side.
                r += under[i] ? -p.pinch : -p.pinch + (p.pinch + p.amp) * rise[i] + wrinkle[i];
            }
            if (p.heave > 0) {
                double dot = lx[i] * p.ax + ly[i] * p.ay + lz[i] * p.az;
                r += 0.26 * p.heave * Math.exp(-(1 - dot) / 0.08);
            }
            return R * r * p.pulse;
        }

        void position(Pose p, int i, double lift, double[] out, int o) {
            double r = radius(p, i) + lift;
            out[o] = p.cx + (p.fx * lx[i] + p.sx * lz[i]) * r;
            out[o + 1] = p.cy + ly[i] * r;
            out[o + 2] = p.cz + (p.fz * lx[i] + p.sz * lz[i]) * r;
        }

        /** Spots on a (rows + 1) × (cols + 1) grid, placed by fn. */
        static Spots grid(int rows, int cols, GridFn fn, boolean bare) {
            // Row-major with stride cols + 1. fn is called once per cell.
            int w = cols + 1;
            double[] th = new double[(rows + 1) * w];
            double[] ph = new double[(rows + 1) * w];
            double[] tp = new double[2];
            for (int i = 0; i <= rows; i++) {
                for (int j = 0; j <= cols; j++) {
                    fn.at(i, j, tp);
                    th[i * w + j] = tp[0];
                    ph[i * w + j] = tp[1];
                }
            }
            return new Spots(th, ph, bare);
        }
    }

    /** Writes the (θ, φ) of a grid cell into out. */
    interface GridFn {
        void at(int row, int col, double[] out);
    }

    // ── Tears and lids ────────────────────────────────────────────────
    // The split's edge is roughened by three harmonics.
    static double tear(Pose p, double phi) {
        // Zero when split is 0, otherwise within split × (1.05 ± 0.24).
        return p.split * (SPLIT_TOP + 0.16 * Math.sin(phi * 7 + 1.3)
                + 0.08 * Math.sin(phi * 13));
    }

    /** The lid's rim at an azimuth. */
    static double lidEdge(double open, double psi, boolean upper) {
        // open = 1 gives amounts of 0.5 for the upper rim and 0.62 for the lower; open = 0 gives
        // −0.25 and 0.25.
        double amount = upper ? 0.5 * open - 0.25 * (1 - open)
                : 0.62 * open + 0.25 * (1 - open);
        // Only the half where cos ψ > 0 moves. Elsewhere the rim stays at the constant.
        return 1.6407963267948966 - amount * Math.pow(Math.max(0, Math.cos(psi)), 0.8);
    }

    static double heartRadius(double th, double ph, double size) {
        double ct = Math.cos(th);
        double r = 1 + 0.12 * ct - 0.34 * Math.pow(Math.max(0, -ct), 1.6);
        // Two bumps at φ = 1.0 and −1.2. The array is allocated on every call.
        double[] lobes = { 1.0, -1.2 };
        for (double cl : lobes) {
            double a = (th - 0.5) / 0.35;
            double b = wrap(ph - cl) / 0.7;
            r += 0.16 * Math.exp(-a * a - b * b);
        }
        // a groove winding down across it
        double q = wrap(ph - (0.3 + 0.5 * th)) / 0.12;
        r -= 0.05 * Math.exp(-q * q) * Math.sin(th);
        return size * r;
    }
}
