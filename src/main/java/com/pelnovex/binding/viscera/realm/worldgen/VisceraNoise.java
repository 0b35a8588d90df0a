/*
 * Deterministic lattice noise and blend helpers for the Viscera field. Each noise function floors
 * its input to a lattice cell and hashes each cell corner with the seed. It turns the hash into a
 * gradient or slope, then blends the corner values with fade weights. The helpers are pure and
 * share only constant tables.
 */
package com.pelnovex.binding.viscera.realm.worldgen;

// Deterministic gradient noise (1D, 2D, 3D) and smoothing helpers for the Viscera field.
public final class VisceraNoise {

    private VisceraNoise() {
    }

    /**
     * Index is hash & 15, so 16 rows are needed; the last four repeat earlier edge directions to
     * fill the 12 distinct ones out to 16.
     */
    private static final double[][] GRAD3 = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
            {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1},
            {1, 1, 0}, {0, -1, 1}, {-1, 1, 0}, {0, -1, -1}};

    private static final double D = 0.7071067811865476;
    /**
     * Eight paired 2D directions, picked by hash & 7; entry i of each array forms one vector.
     */
    private static final double[] GRAD2X = {1, -1, 0, 0, D, -D, D, -D};
    private static final double[] GRAD2Z = {0, 0, 1, -1, D, D, -D, -D};

    /**
     * Mixes the three coordinates into the seed with odd multipliers, then runs xor-shift and
     * multiply rounds so neighbouring cells get unrelated bits.
     */
    public static long hash(long ix, long iy, long iz, long seed) {
        long h = seed ^ (ix * -7046029254386353131L) ^ (iy * -4417276706812531889L) ^ (iz * 1609587929392839161L);
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        return h ^ (h >>> 31);
    }

    /**
     * Takes the 16 bits starting at shift and maps them to 0.0 (all zero) through 1.0 (all
     * 0xFFFF).
     */
    public static double unit(long h, int shift) {
        return (h >>> shift & 0xFFFFL) / 65535.0;
    }

    /**
     * Flooring handles negatives, for example x = -0.25 gives cell -1 and offset 0.75; offsets to
     * the far corners are then one less.
     */
    public static double noise3(double x, double y, double z, long seed) {
        double fx0 = Math.floor(x), fy0 = Math.floor(y), fz0 = Math.floor(z);
        long ix = (long) fx0, iy = (long) fy0, iz = (long) fz0;
        double fx = x - fx0, fy = y - fy0, fz = z - fz0;
        double u = fade(fx), v = fade(fy), w = fade(fz);

        double c000 = corner(ix, iy, iz, fx, fy, fz, seed);
        double c100 = corner(ix + 1, iy, iz, fx - 1, fy, fz, seed);
        double c010 = corner(ix, iy + 1, iz, fx, fy - 1, fz, seed);
        double c110 = corner(ix + 1, iy + 1, iz, fx - 1, fy - 1, fz, seed);
        double c001 = corner(ix, iy, iz + 1, fx, fy, fz - 1, seed);
        double c101 = corner(ix + 1, iy, iz + 1, fx - 1, fy, fz - 1, seed);
        double c011 = corner(ix, iy + 1, iz + 1, fx, fy - 1, fz - 1, seed);
        double c111 = corner(ix + 1, iy + 1, iz + 1, fx - 1, fy - 1, fz - 1, seed);

        // Interpolates along x, then y, then z, each weighted by the faded offset.
        double x00 = c000 + u * (c100 - c000);
        double x10 = c010 + u * (c110 - c010);
        double x01 = c001 + u * (c101 - c001);
        double x11 = c011 + u * (c111 - c011);
        double y0 = x00 + v * (x10 - x00);
        double y1 = x01 + v * (x11 - x01);
        return y0 + w * (y1 - y0);
    }

    private static double corner(long ix, long iy, long iz, double dx, double dy, double dz, long seed) {
        // Dot product of the corner's gradient with the offset from that corner, so every corner
        // contributes 0 at its own lattice point.
        double[] g = GRAD3[(int) (hash(ix, iy, iz, seed) & 15)];
        return g[0] * dx + g[1] * dy + g[2] * dz;
    }

    public static double noise2(double x, double z, long seed) {
        double fx0 = Math.floor(x), fz0 = Math.floor(z);
        long ix = (long) fx0, iz = (long) fz0;
        double fx = x - fx0, fz = z - fz0;
        double u = fade(fx), w = fade(fz);
        double c00 = corner2(ix, iz, fx, fz, seed);
        double c10 = corner2(ix + 1, iz, fx - 1, fz, seed);
        double c01 = corner2(ix, iz + 1, fx, fz - 1, seed);
        double c11 = corner2(ix + 1, iz + 1, fx - 1, fz - 1, seed);
        double a = c00 + u * (c10 - c00);
        double b = c01 + u * (c11 - c01);
        return (a + w * (b - a)) * Math.sqrt(2.0);
    }

    private static double corner2(long ix, long iz, double dx, double dz, long seed) {
        int g = (int) (hash(ix, 0L, iz, seed) & 7);
        return GRAD2X[g] * dx + GRAD2Z[g] * dz;
    }

    /**
     * Slopes come from unit(...) rescaled to [-1, 1]; at integer t the result is 0.
     */
    public static double noise1(double t, long seed) {
        double f0 = Math.floor(t);
        long i = (long) f0;
        double f = t - f0;
        double g0 = unit(hash(i, 0, 0, seed), 0) * 2.0 - 1.0;
        double g1 = unit(hash(i + 1, 0, 0, seed), 0) * 2.0 - 1.0;
        double a = g0 * f;
        double b = g1 * (f - 1.0);
        return (a + fade(f) * (b - a)) * 2.0;
    }

    /**
     * Equals 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both ends.
     */
    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /**
     * Requires e0 != e1; for example e0 = 0, e1 = 2, x = 1 gives t = 0.5 and returns 0.5.
     */
    public static double smooth(double e0, double e1, double x) {
        double t = Math.min(1.0, Math.max(0.0, (x - e0) / (e1 - e0)));
        return t * t * (3 - 2 * t);
    }

    /**
     * k must be positive; when |a - b| >= k this is plain max, and a = b = 1, k = 0.5 gives 1.125.
     */
    public static double smax(double a, double b, double k) {
        double h = Math.max(k - Math.abs(a - b), 0.0) / k;
        return Math.max(a, b) + h * h * k * 0.25;
    }

    public static double smin(double a, double b, double k) {
        double h = Math.max(k - Math.abs(a - b), 0.0) / k;
        return Math.min(a, b) - h * h * k * 0.25;
    }

    static double clamp01(double v) {
        return v < 0 ? 0 : Math.min(v, 1.0);
    }
}
