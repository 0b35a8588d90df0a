package com.pelnovex.binding.viscera.realm.worldgen;

/**
 * one randomized island; everything that makes it unique lives here. height is measured
 * down from its top, and the clip planes cut into its plan outline
 */
final class Island {

    final int i, k;
    final double cx, cz, r, top, elong, ca, sa, cliff, taper, under, warp, roll;
    final boolean anchor;
    final double[][] lobes, clips;

    Island(int gridX, int gridZ, double cx, double cz, double radius, double top, double elong,
            double cosA, double sinA, double cliff, double taper, double under, double warp, double roll,
            boolean anchor, double[][] lobes, double[][] clips) {
        this.i = gridX;
        this.k = gridZ;
        this.cx = cx;
        this.cz = cz;
        this.r = radius;
        this.top = top;
        this.elong = elong;
        this.ca = cosA;
        this.sa = sinA;
        this.cliff = cliff;
        this.taper = taper;
        this.under = under;
        this.warp = warp;
        this.roll = roll;
        this.anchor = anchor;
        this.lobes = lobes;
        this.clips = clips;
    }

    Island withClips(double[][] planes) {
        return new Island(i, k, cx, cz, r, top, elong, ca, sa,
                cliff, taper, under, warp, roll, anchor, lobes, planes);
    }

    /** how far any of this island's mass can stick out */
    double reach() {
        // e.g. r 30 and elong 1.5 give (30 + 22) * 1.5 + 13 = 91 blocks.
        return (r + 22.0) * elong + 13.0;
    }

    /** the island's top, tilted by the world roll */
    double topAt(double worldRoll) {
        return top + roll * worldRoll;
    }

    /** signed-ish distance to the island's plan outline (negative inside) */
    double round(double x, double z, double wx, double wz) {
        double px = x + warp * wx - cx;
        double pz = z + warp * wz - cz;
        // squash along the long axis so the blob is an elongated oval
        double u = (px * ca + pz * sa) / elong;
        double v = -px * sa + pz * ca;
        return Math.sqrt(u * u + v * v) - r;
    }

    /** outline half-plane clip; -inf when the island has none */
    double clip(double x, double z, double wx, double wz) {
        double px = x + warp * wx;
        double pz = z + warp * wz;
        double c = Double.NEGATIVE_INFINITY;
        for (double[] plane : clips) {
            // plane layout: [0],[1] normal, [2],[3] a point on the line, [4] an offset added to
            // the projection.
            double b = (px - plane[2]) * plane[0] + (pz - plane[3]) * plane[1] + plane[4];
            // the first plane is taken as is; later ones are blended in with smax.
            c = c == Double.NEGATIVE_INFINITY ? b : VisceraNoise.smax(c, b, 5.0);
        }
        return c;
    }

    /** the plan outline: the rounded shape cut by the clip planes */
    double outline(double x, double z, double wx, double wz) {
        return VisceraNoise.smax(round(x, z, wx, wz), clip(x, z, wx, wz), 4.0);
    }

    /** signed density: walls, tapered belly, underside, lobes, clip */
    double density(double x, double y, double z, double round, double clip,
            double worldRoll, double lump) {
        double d = topAt(worldRoll) - y;
        // lumps fade in over the first few blocks below the top
        double lumps = lump * VisceraNoise.clamp01((d - 1.0) / 5.0);
        double t = VisceraNoise.clamp01((d - cliff) / under);
        double below = Math.max(0.0, d - cliff - under);
        // girth narrows from r to 0 as t runs over the belly; r 20, t 0.5 and taper 2 give 17.3.
        double girth = r * Math.sqrt(1.0 - Math.pow(t, taper));
        // past the belly's bottom the density falls 2 per block, closing the underside.
        double density = Math.min(d, -round - (r - girth) - 2.0 * below)
                + lumps * VisceraNoise.clamp01(girth / 10.0);
        for (double[] l : lobes) {
            // lobe layout: [0],[1] centre, [2] radius, [3] top y, [4] bottom y, [5],[6] the
            // sideways lean reached at the bottom, [7] taper exponent.
            double span = l[3] - l[4];
            double f = VisceraNoise.clamp01((l[3] - y) / span);
            // each lobe tapers toward its lower end by its own exponent
            double lobeRadius = l[2] * Math.pow(VisceraNoise.clamp01((y - l[4]) / span), l[7]);
            double dx = x - l[0] - l[5] * f, dz = z - l[1] - l[6] * f;
            double past = Math.max(0.0, l[4] - y);
            // capped so no lobe rises more than 2 blocks over its top.
            double lobe = Math.min(lobeRadius - Math.sqrt(dx * dx + dz * dz) - 2.0 * past, l[3] + 2.0 - y)
                    + lumps * VisceraNoise.clamp01(lobeRadius / 10.0);
            density = VisceraNoise.smax(density, lobe, 5.0);
        }
        return clip == Double.NEGATIVE_INFINITY ? density : VisceraNoise.smin(density, -clip, 4.0);
    }
}
