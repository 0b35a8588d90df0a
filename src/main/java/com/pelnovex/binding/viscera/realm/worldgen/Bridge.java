/*
 * Models one bridge across a cavern as a centreline from endpoint A to endpoint B, measured by t
 * from 0 at A to 1 at B. The constructor derives the heading, the end margins and a padded
 * bounding box. touches uses that box to skip far regions. column, landsNear and loopColumn each
 * project a block column onto the span to decide what it fills. walk gives the surface height that
 * column and loopColumn both hang from.
 */
package com.pelnovex.binding.viscera.realm.worldgen;

/** One bridge spanning a cavern, along with every column it fills. */
final class Bridge {
    final double ax, az, bx, bz;     // endpoints
    final int ya, yb;                // endpoint floor heights
    final double length, dx, dz;     // unit heading
    final double sag;                // mid-span droop
    final double wobble, wobblePhase;
    final int bulges;                // swellings along the span
    final double bulgePhase;
    final double halfWidth, halfHeight;
    final double leaves, reaches;    // t values 3.5 blocks in from each end
    final double loopFrom, loopTo;   // t-range of the suspended loop
    final double loopOffset, loopSag, loopRadius;
    final double minX, maxX, minZ, maxZ;

    Bridge(double ax, double az, double bx, double bz, int ya, int yb,
           double sag, double wobble, double wobblePhase, int bulges,
           double bulgePhase, double halfWidth, double halfHeight,
           double loopOffset, double loopSag, double loopRadius) {
        this.ax = ax;
        this.az = az;
        this.bx = bx;
        this.bz = bz;
        this.ya = ya;
        this.yb = yb;
        this.length = Math.sqrt((bx - ax) * (bx - ax) + (bz - az) * (bz - az));
        this.dx = (bx - ax) / length;
        this.dz = (bz - az) / length;
        this.sag = sag;
        this.wobble = wobble;
        this.wobblePhase = wobblePhase;
        this.bulges = bulges;
        this.bulgePhase = bulgePhase;
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
        // Converts the 3.5-block end margin into t; for a 20-block span, leaves is 0.175 and
        // reaches is 0.825.
        this.leaves = 3.5 / length;
        this.reaches = 1 - 3.5 / length;
        this.loopFrom = 0.18;
        this.loopTo = 0.82;
        this.loopOffset = loopOffset;
        this.loopSag = loopSag;
        this.loopRadius = loopRadius;
        // Pads the box by 1.25 halfWidth plus 3 blocks, so halfWidth 4 pads 8 blocks on each side.
        double reach = halfWidth * 1.25 + 3;
        this.minX = Math.min(ax, bx) - reach;
        this.maxX = Math.max(ax, bx) + reach;
        this.minZ = Math.min(az, bz) - reach;
        this.maxZ = Math.max(az, bz) + reach;
    }

    /** The walking surface at t: floor to floor, with a parabolic droop. */
    double walk(double t) {
        // Interpolates between the endpoint floors and subtracts a parabola that is zero at both
        // ends and equals sag at t = 0.5; with ya 60, yb 64 and sag 3, the midpoint sits at 59.
        return ya + (yb - ya) * t - sag * 4 * t * (1 - t);
    }

    boolean touches(double x0, double z0, double x1, double z1) {
        return maxX >= x0 && minX <= x1 && maxZ >= z0 && minZ <= z1;
    }

    /**
     * The span's vertical range at x/z: out[0] bottom, out[1] top, out[2] a
     * height to clear up to near the ends, or -1.
     */
    boolean column(int x, int z, int[] out) {
        double px = x + 0.5 - ax;
        double pz = z + 0.5 - az;
        // The column centre's projection onto the heading, divided by length, so columns past
        // either end fall outside 0..1.
        double t = (px * dx + pz * dz) / length;
        if (t < 0 || t > 1) return false;
        // Sideways drift of the centreline, zero at both ends because of the sin(pi t) envelope.
        double side = wobble * Math.sin(Math.PI * t) * Math.sin(2 * Math.PI * t + wobblePhase);
        double u = Math.abs(-px * dz + pz * dx - side);
        double bulge = 1 + 0.16 * Math.sin(2 * Math.PI * bulges * t + bulgePhase);
        double rh = halfWidth * bulge;
        double rv = halfHeight * bulge;
        // Keeps a core at least 1.5 blocks either side of the centreline even where the body is
        // narrower.
        if (u > Math.max(rh, 1.5) + 0.01) return false;
        int walkway = (int) Math.floor(walk(t) + 0.5) - 1;
        int top = walkway;
        // Centres the cross-section ellipse 0.72 rv below the walkway, so most of the body hangs
        // beneath the deck.
        double yc = top + 0.5 - 0.72 * rv;
        int bottom;
        if (u <= 1.5) {
            // The middle keeps its walkway top even where the body is thin.
            double half = u < rh ? rv * Math.sqrt(Math.max(0, 1 - u / rh * (u / rh))) : 0;
            bottom = Math.min((int) Math.floor(yc - half + 0.5), top);
        } else {
            double half = rv * Math.sqrt(Math.max(0, 1 - u / rh * (u / rh)));
            bottom = (int) Math.floor(yc - half + 0.5);
            // Outside the core the top follows the ellipse, so the edges round off; columns with
            // no height left are dropped.
            top = Math.min(top, (int) Math.floor(yc + half - 0.5));
            if (top < bottom) return false;
        }
        // The near-end zone runs 6 blocks in from each end (3.5 + 2.5); there, columns within 2.4
        // of the centreline report walkway + 3 as headroom.
        boolean nearEnd = t < leaves + 2.5 / length || t > reaches - 2.5 / length;
        out[0] = bottom;
        out[1] = top;
        out[2] = nearEnd && u <= 2.4 ? walkway + 3 : -1;
        return true;
    }

    /** Whether the column lies near either end of the span. */
    boolean landsNear(int x, int z) {
        double px = x + 0.5 - ax;
        double pz = z + 0.5 - az;
        double t = (px * dx + pz * dz) / length;
        double across = Math.abs(-px * dz + pz * dx);
        // Unlike column, this ignores wobble and bulge; each end window reaches 7.5 blocks inward
        // and 0.1 of the length beyond the end.
        return across < halfWidth + 3
                && ((t > -0.1 && t < leaves + 4.0 / length) || (t > reaches - 4.0 / length && t < 1.1));
    }

    /** The suspended loop beneath the span, as a vertical range at x/z. */
    boolean loopColumn(int x, int z, int[] out) {
        if (loopSag <= 0) return false;
        // The loop's chord runs parallel to the span from t 0.18 to 0.82, shifted along the normal
        // (-dz, dx) by loopOffset.
        double x0 = ax + dx * length * loopFrom - dz * loopOffset;
        double z0 = az + dz * length * loopFrom + dx * loopOffset;
        double x1 = ax + dx * length * loopTo - dz * loopOffset;
        double z1 = az + dz * length * loopTo + dx * loopOffset;
        // The chord ends sit 1 + 1.2 halfHeight below the walking surface at those points.
        double y0 = walk(loopFrom) - 1 - 1.2 * halfHeight;
        double y1 = walk(loopTo) - 1 - 1.2 * halfHeight;
        double lx = x1 - x0;
        double lz = z1 - z0;
        double ll = Math.sqrt(lx * lx + lz * lz);
        double px = x + 0.5 - x0;
        double pz = z + 0.5 - z0;
        double s = (px * lx + pz * lz) / (ll * ll);
        double lateral = Math.abs(-px * lz / ll + pz * lx / ll);
        double r = loopRadius;
        if (lateral > r || s < -r / ll || s > 1 + r / ll) return false;
        // The loop is a tube of radius r; halfW is its half-extent at this lateral offset.
        double halfW = Math.sqrt(Math.max(0, r * r - lateral * lateral));
        double lo = 1e9;
        double hi = -1e9;
        // Samples seven chord points within halfW either side, clamped to the chord, and unions
        // the vertical extents of the circles around each, because the sagging path tilts the
        // tube.
        for (int j = -3; j <= 3; j++) {
            double ss = Math.min(1, Math.max(0, s + j / 3.0 * halfW / ll));
            double along = (s - ss) * ll;
            if (Math.abs(along) > halfW) continue;
            double yc = y0 + (y1 - y0) * ss - loopSag * 4 * ss * (1 - ss);
            double hv = Math.sqrt(Math.max(0, halfW * halfW - along * along));
            lo = Math.min(lo, yc - hv);
            hi = Math.max(hi, yc + hv);
        }
        if (lo > hi) return false;
        out[0] = (int) Math.floor(lo + 0.5);
        out[1] = (int) Math.floor(hi - 0.5);
        return true;
    }

}
