package com.pelnovex.binding.viscera.realm.worldgen;

/** One fang rising from its base, leaning and curving toward a heading. */
final class Fang {
    final double bx, by, bz;       // base
    final double height;
    final double rootRadius;
    final double dx, dy, dz;       // unit growth axis, tilted from straight up
    final double hx, hz;           // unit horizontal heading for the arc
    final double bend;             // horizontal displacement at the tip
    final double minX, maxX, minZ, maxZ;
    final double top;
    final int tipX, tipY, tipZ;    // cell just above the topmost enamel near the tip

    Fang(double bx, double by, double bz, double height, double rootRadius,
         double lean, double angle, double bend) {
        this.bx = bx;
        this.by = by;
        this.bz = bz;
        this.height = height;
        this.rootRadius = rootRadius;
        this.bend = bend;
        // The axis leans by lean from vertical toward the heading; it has unit length since sin^2
        // + cos^2 = 1.
        this.hx = Math.cos(angle);
        this.hz = Math.sin(angle);
        this.dx = Math.sin(lean) * hx;
        this.dy = Math.cos(lean);
        this.dz = Math.sin(lean) * hz;

        double reach = rootRadius + 3;
        double tipX = bx + dx * height + hx * bend;
        double tipZ = bz + dz * height + hz * bend;
        this.minX = Math.min(bx, tipX) - reach;
        this.maxX = Math.max(bx, tipX) + reach;
        this.minZ = Math.min(bz, tipZ) - reach;
        this.maxZ = Math.max(bz, tipZ) + reach;
        // One above the unbent tip height.
        this.top = by + dy * height + 1;

        // Tip cell: the highest enamel cell near the tip, the closest one on ties.
        double px = bx + dx * height + bend * hx;
        double py = by + dy * height;
        double pz = bz + dz * height + bend * hz;
        // test reads fields, so every field it uses must be assigned above this point. If no
        // enamel is found, tipY ends as Integer.MIN_VALUE + 1 with tipX and tipZ at 0.
        int tx = 0, ty = Integer.MIN_VALUE, tz = 0;
        double tipOff = Double.MAX_VALUE;
        // Searches a 5x5 patch of columns around the tip, from one above down to four below.
        for (int cx = (int) Math.floor(px) - 2; cx <= (int) Math.floor(px) + 2; cx++)
            for (int cz = (int) Math.floor(pz) - 2; cz <= (int) Math.floor(pz) + 2; cz++)
                for (int y = (int) Math.floor(py) + 1; y >= (int) Math.floor(py) - 4; y--) {
                    // Lower cells can no longer beat the best height found.
                    if (y < ty) break;
                    if (test(cx, y, cz) == 1) {
                        double off = (cx + 0.5 - px) * (cx + 0.5 - px)
                                + (cz + 0.5 - pz) * (cz + 0.5 - pz);
                        if (y > ty || off < tipOff) {
                            tx = cx;
                            ty = y;
                            tz = cz;
                            tipOff = off;
                        }
                        // The first enamel from the top is this column's highest, so the scan
                        // stops there.
                        break;
                    }
                }
        this.tipX = tx;
        this.tipY = ty + 1; // one above the enamel
        this.tipZ = tz;
    }

    boolean touches(double x0, double z0, double x1, double z1) {
        return maxX >= x0 && minX <= x1 && maxZ >= z0 && minZ <= z1;
    }

    /**
     * Must match the values test returns.
     */
    static final int NONE = 0, ENAMEL = 1, GUM = 2;

    /** 0 empty, 1 enamel, 2 gum collar — against the bent axis. */
    int test(int x, int y, int z) {
        double vx = x + 0.5 - bx, vy = y + 0.5 - by, vz = z + 0.5 - bz;
        // Starting guess: projection onto the straight axis.
        double s = vx * dx + vy * dy + vz * dz;
        // Two Newton-style steps refine s toward the nearest point on the curve, whose sideways
        // shift is bend * q^2.
        for (int iter = 0; iter < 2; iter++) {
            double q = VisceraNoise.clamp01(s / height);
            double over = bend * q * q;
            double px = vx - s * dx - over * hx;
            double py = vy - s * dy;
            double pz = vz - s * dz - over * hz;
            // Derivative of bend * (s/height)^2, and zero outside the shaft.
            double slope = (s > 0 && s < height) ? 2 * bend * s / (height * height) : 0;
            double tx = dx + slope * hx, tz = dz + slope * hz;
            s += (px * tx + py * dy + pz * tz) / (tx * tx + dy * dy + tz * tz);
        }
        double q = VisceraNoise.clamp01(s / height);
        double over = bend * q * q;
        double wx = vx - s * dx - over * hx;
        double wy = vy - s * dy;
        double wz = vz - s * dz - over * hz;
        double off = Math.sqrt(wx * wx + wy * wy + wz * wz);
        // Radius tapers from rootRadius at the base to 0 at the tip.
        double r = rootRadius * Math.pow(1 - q, 0.8);
        if (s >= 0 && s <= height && off <= r) return ENAMEL;
        if (s > height) { // past the tip: distance to the tip point
            double ex = vx - height * dx - bend * hx;
            double ey = vy - height * dy;
            double ez = vz - height * dz - bend * hz;
            off = Math.sqrt(ex * ex + ey * ey + ez * ez);
        }
        // Keeps a core about one cell wide so the tip never thins to nothing.
        if (s >= 0 && off <= 0.87) return ENAMEL; // a thin core stays enamel up to the tip
        // The collar runs from 1 below the base to 2.2 up and narrows by 0.5 per unit; rootRadius
        // 2 gives 3.4 at the base.
        return (s >= -1 && s < 2.2 && off < rootRadius + 1.4 - 0.5 * s) ? GUM : NONE;
    }
}
