package com.pelnovex.binding.oldone.yog;

/**
 * Layout of the Yog's globes: twelve base directions spread over a Fibonacci sphere, each
 * drifting slowly around its base direction while the whole set turns.
 */
public final class YogShape {
    private YogShape() {
    }

    /** Number of globes. */
    public static final int GLOBES = 12;
    /** Radius of the core sphere. */
    public static final double CORE_R = 3.0D;
    /** Per-globe radius, largest first. */
    public static final double[] RADIUS = {3.0, 2.8, 2.6, 2.45, 2.3, 2.15, 2.0, 1.9, 1.75, 1.6, 1.5, 1.4};
    /** Resting distance of a globe from the heart: CORE_R + RADIUS × this. */
    private static final double SINK = 0.62D;
    /**
     * The farthest globe surface from the heart while closed: 3 + 3 × 0.62 + 0.35 + 3 = 8.21.
     */
    public static final double REACH = 8.209999999999999D;
    /**
     * REACH plus the 2.2 outward push at open = 1.
     */
    public static final double REACH_OPEN = 10.41D;
    /** Iris colours, cycled by globe index. */
    public static final float[][] IRIS = {
            {1.00F, 0.78F, 0.28F}, {0.35F, 0.95F, 1.00F}, {0.74F, 0.45F, 1.00F}, {1.00F, 0.48F, 0.72F}};

    /**
     * Unit base direction of each globe as x, y, z triples.
     */
    private static final double[] BASE = new double[GLOBES * 3];
    /** Tangent frame (U, V) around each base direction. */
    private static final double[] U = new double[GLOBES * 3];
    private static final double[] V = new double[GLOBES * 3];
    /** Sway (W1, W2) and breathing (W3) frequencies, with their phases. */
    private static final double[] W1 = new double[GLOBES], W2 = new double[GLOBES], W3 = new double[GLOBES];
    private static final double[] P1 = new double[GLOBES], P2 = new double[GLOBES], P3 = new double[GLOBES];

    static {
        for (int i = 0; i < GLOBES; i++) {
            // Heights are spread evenly from 0.9167 for i = 0 down to -0.9167 for i = 11.
            double y = 1.0D - (i + 0.5D) * 2.0D / GLOBES;
            double r = Math.sqrt(1.0D - y * y);
            // Golden-angle step around the vertical axis.
            double a = i * 2.399963229728653D + 0.4D;
            double bx = Math.cos(a) * r;
            double bz = Math.sin(a) * r;
            BASE[i * 3] = bx;
            BASE[i * 3 + 1] = y;
            BASE[i * 3 + 2] = bz;
            double ux;
            double uy;
            double uz;
            // Near the poles, (-bz, 0, bx) shrinks toward zero length, so this uses a different
            // tangent that is still perpendicular to the base direction. Only i = 0 and i = 11
            // take this branch.
            if (Math.abs(y) > 0.9D) {
                ux = 0.0D;
                uy = bz;
                uz = -y;
            } else {
                ux = -bz;
                uy = 0.0D;
                uz = bx;
            }
            double l = Math.sqrt(ux * ux + uy * uy + uz * uz);
            ux /= l;
            uy /= l;
            uz /= l;
            U[i * 3] = ux;
            U[i * 3 + 1] = uy;
            U[i * 3 + 2] = uz;
            // V is the cross product of the base direction and U, so it is already unit length and
            // completes the frame.
            V[i * 3] = y * uz - bz * uy;
            V[i * 3 + 1] = bz * ux - bx * uz;
            V[i * 3 + 2] = bx * uy - y * ux;
            // Sway frequencies of about 0.01 to 0.018 radians per tick; breathing of 0.02 to
            // 0.035.
            W1[i] = 0.01D + 0.008D * rnd(i, 1);
            W2[i] = 0.009D + 0.008D * rnd(i, 2);
            W3[i] = 0.02D + 0.015D * rnd(i, 3);
            P1[i] = Math.PI * 2.0D * rnd(i, 4);
            P2[i] = Math.PI * 2.0D * rnd(i, 5);
            P3[i] = Math.PI * 2.0D * rnd(i, 6);
        }
    }

    /**
     * A fixed hash into [0, 1), so the layout is the same on every run.
     */
    private static double rnd(int i, int k) {
        double s = Math.sin((i * 7 + k) * 12.9898D) * 43758.5453D;
        return s - Math.floor(s);
    }

    /** Iris colour of globe {@code i}, cycling through {@link #IRIS}. */
    public static float[] iris(int i) {
        return IRIS[i % IRIS.length];
    }

    /**
     * Position of globe {@code i} at time {@code t} relative to the heart, written to {@code out}.
     *
     * @param open how far the globes spread away from the facing ({@code fx}, {@code fy}, {@code fz}); 0 keeps them closed
     */
    public static void offset(int i, double t, double open, double fx, double fy, double fz, double[] out) {
        // Sway moves the direction up to 0.24 along U and V before it is renormalised.
        double s1 = 0.24D * Math.sin(t * W1[i] + P1[i]);
        double s2 = 0.24D * Math.cos(t * W2[i] + P2[i]);
        double dx = BASE[i * 3] + U[i * 3] * s1 + V[i * 3] * s2;
        double dy = BASE[i * 3 + 1] + U[i * 3 + 1] * s1 + V[i * 3 + 1] * s2;
        double dz = BASE[i * 3 + 2] + U[i * 3 + 2] * s1 + V[i * 3 + 2] * s2;
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= l;
        dy /= l;
        dz /= l;
        // Distance from the heart, breathing slowly.
        double dist = CORE_R + RADIUS[i] * SINK + 0.35D * Math.sin(t * W3[i] + P3[i]);

        // Slow roll, pitch and yaw of the whole set.
        double roll = 0.22D * Math.sin(t * 0.0023D + 1.0D);
        double pitch = 0.30D * Math.sin(t * 0.0017D);
        double yaw = t * 0.003D;
        double c = Math.cos(roll), s = Math.sin(roll);
        double x1 = dx * c - dy * s, y1 = dx * s + dy * c, z1 = dz;
        c = Math.cos(pitch);
        s = Math.sin(pitch);
        double y2 = y1 * c - z1 * s, z2 = y1 * s + z1 * c, x2 = x1;
        c = Math.cos(yaw);
        s = Math.sin(yaw);
        dx = x2 * c + z2 * s;
        dy = y2;
        dz = -x2 * s + z2 * c;

        // The facing is taken to be unit length.
        if (open > 0.0D) {
            // Turn away from the facing along the great circle, stopping short of the opposite
            // pole, and push outward.
            double cos = Math.max(-1.0D, Math.min(1.0D, dx * fx + dy * fy + dz * fz));
            double theta = Math.acos(cos);
            double qx = dx - fx * cos;
            double qy = dy - fy * cos;
            double qz = dz - fz * cos;
            double ql = Math.sqrt(qx * qx + qy * qy + qz * qz);
            // A globe lying on the facing axis has no direction to turn in, so a horizontal
            // perpendicular is used. If the facing is vertical, +X is used instead.
            if (ql < 1.0E-6D) {
                qx = -fz;
                qy = 0.0D;
                qz = fx;
                ql = Math.sqrt(qx * qx + qz * qz);
                if (ql < 1.0E-6D) {
                    qx = 1.0D;
                    ql = 1.0D;
                }
            }
            qx /= ql;
            qy /= ql;
            qz /= ql;
            // The turn shrinks as the globe nears the opposite side. With open = 1, a globe on the
            // facing turns 1.25 rad, and one already at π/2 turns 0.625 rad.
            double to = Math.min(theta + open * 1.25D * (1.0D - theta / Math.PI), 3.0473448739820994D);
            double ct = Math.cos(to), st = Math.sin(to);
            dx = fx * ct + qx * st;
            dy = fy * ct + qy * st;
            dz = fz * ct + qz * st;
            dist += open * 2.2D;
        }
        out[0] = dx * dist;
        out[1] = dy * dist;
        out[2] = dz * dist;
    }

    /** Smoothstep of {@code x} clamped to [0, 1]. */
    public static double ease(double x) {
        // For example, ease(0.25) = 0.15625 and ease(0.5) = 0.5.
        double t = Math.max(0.0D, Math.min(1.0D, x));
        return t * t * (3.0D - 2.0D * t);
    }
}
