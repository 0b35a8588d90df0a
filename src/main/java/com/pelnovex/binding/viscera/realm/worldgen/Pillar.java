package com.pelnovex.binding.viscera.realm.worldgen;

/**
 * One buttress of living tissue. Its axis sways a little as it rises, its
 * radius ripples, and its profile holds bulbous knots, so it widens and
 * narrows along its length.
 *
 * <p>Every pillar carries a direct table of radius and axis by height.
 */
final class Pillar {

    /**
     * This scales the mound term added in density().
     */
    static final double MOUNDS = 2.6;

    final double cx;
    final double cz;
    final double radius0;
    /** How far the axis drifts from its centre. */
    final double sway;
    final int arteries;
    final double theta0;
    final double twist;
    /** Bound on the column's width, counting only the largest knot. */
    final double girth;
    /** Bound on the column's furthest reach, counting every knot and the flared foot. */
    final double reach;
    /** Radius by height. */
    private final double[] radius = new double[193];
    /**
     * The tables cover y 0 to 192. radius(y), axisX(y) and axisZ(y) throw outside that range; only
     * swell() clamps.
     */
    private final double[] axisX = new double[193];
    private final double[] axisZ = new double[193];

    Pillar(long seed, double cx, double cz, double radius0, double sway, double[] phases,
           double[][] knots, int arteries, double theta0, double twist) {
        this.cx = cx;
        this.cz = cz;
        this.radius0 = radius0;
        this.sway = sway;
        this.arteries = arteries;
        this.theta0 = theta0;
        this.twist = twist;

        long noiseSeed = seed ^ 0x9c0bL;
        double knotRadius = 0.0;
        double knotSum = 0.0;
        for (double[] knot : knots) {
            knotRadius = Math.max(knotRadius, knot[1]);
            knotSum += knot[1];
        }
        for (int y = 0; y <= 192; y++) {
            double r = radius0 * (1 + 0.22 * VisceraNoise.noise1(y / 29.0 + phases[2], noiseSeed)
                    + 0.10 * VisceraNoise.noise1(y / 9.7 + phases[3], noiseSeed));
            for (double[] knot : knots) {
                // knot[0] is the centre height, knot[1] the added radius and knot[2] the width. At
                // one width from the centre a knot adds knot[1]/e, about 37%.
                r += knot[1] * Math.exp(-((y - knot[0]) / knot[2])
                        * ((y - knot[0]) / knot[2]));
            }
            // Near the floor the column flares into a foot.
            r += 6.0 * Math.exp(-Math.max(0, y - 12) / 6.0);
            radius[y] = r;
            axisX[y] = cx + sway * VisceraNoise.noise1(y / 47.0 + phases[0], noiseSeed);
            axisZ[y] = cz + sway * VisceraNoise.noise1(y / 47.0 + phases[1], noiseSeed);
        }
        // The noise swells the radius by at most a third; knots, foot and
        // sway are added on top.
        girth = radius0 * 1.32 + knotRadius + 4.16 + sway + 1.0;
        // Unlike girth, reach sums every knot and adds the 6.0 foot.
        reach = radius0 * 1.32 + knotSum + 6.0 + 4.16 + sway + 1.0;
    }

    double radius(int y) {
        return radius[y];
    }

    /** Largest reach of the column from its centre over a Y band, with a margin for mounds. */
    double swell(int minY, int maxY) {
        double max = 0.0;
        for (int y = Math.max(0, minY); y <= Math.min(192, maxY); y++) {
            // Axis drift is added so the band's bound holds wherever the axis has wandered.
            max = Math.max(max, radius[y] + Math.hypot(axisX[y] - cx, axisZ[y] - cz));
        }
        return max + 4.42;
    }

    double axisX(int y) {
        return axisX[y];
    }

    double axisZ(int y) {
        return axisZ[y];
    }

    /** Density at a point: positive inside the wall, raised by the mound term. */
    double density(double x, int y, double z, double mound) {
        double dx = x - axisX[y];
        double dz = z - axisZ[y];
        // Density is zero on the wall's surface. For example, radius 5, distance 3 and mound 0
        // give 2.
        return radius[y] - Math.sqrt(dx * dx + dz * dz) + MOUNDS * mound;
    }

    boolean touches(double minX, double minZ, double maxX, double maxZ) {
        // This square test uses reach, so it may report a touch that no block actually makes.
        return cx + reach >= minX && cx - reach <= maxX && cz + reach >= minZ && cz - reach <= maxZ;
    }
}
