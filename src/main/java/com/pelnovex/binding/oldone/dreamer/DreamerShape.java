package com.pelnovex.binding.oldone.dreamer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pure geometry for the Dreamer: the great body, the lesser ones and the arms,
 * each built as a {@link Spine}.
 */
public final class DreamerShape {

    /** Radius of the great body's trunk below the water. */
    public static final double GREAT_UNDER = 3.9;

    /** Radius of the great body where it leaves the water. */
    public static final double GREAT_R0 = 3.6;

    /** Radius of the great body at the head. */
    public static final double GREAT_RA = 2.35;

    /** Radius of the great eye. */
    public static final double EYE_R = 2.25;

    /** Distance the eye sits ahead of the crest along the look. */
    public static final double EYE_SET = 1.25;

    /** Size of the neck's crook. */
    public static final double CROOK = 3.4;

    /** Least raise of the eye above the water; a lower raise is lifted to it and sunk back. */
    public static final double UP_LEAST = 1.2;

    private DreamerShape() {}

    /** A parametrized tube. Arrays are flat x,y,z triples wherever they appear. */
    public static final class Spine {
        /**
         * Station count; p and side hold 3 * n values and r and along hold n.
         */
        public final int n;

        /** Centre per station. */
        public final double[] p;

        /** Cross-section radius per station. */
        public final double[] r;

        /** Unit side vector per station, and arc length up to each station. */
        public final double[] side, along;

        /** Station where the body counts as out of the water. */
        public int wet;

        /** Eye centre and look direction. */
        public Vec3 eye = Vec3.ZERO, look = new Vec3(0, 0, 1);
        public double eyeR;

        /** Stations of the eye and of the crest. */
        public int eyeAt, crestAt;

        Spine(int n) {
            this.n = n;
            p = new double[n * 3];
            r = new double[n];
            side = new double[n * 3];
            along = new double[n];
        }

        public Vec3 point(int i) {
            return new Vec3(p[i * 3], p[i * 3 + 1], p[i * 3 + 2]);
        }

        public Vec3 sideAt(int i) {
            return new Vec3(side[i * 3], side[i * 3 + 1], side[i * 3 + 2]);
        }

        public double length() {
            return along[n - 1];
        }

        /** Box over a station range, padded by k times the local radius. */
        public AABB box(int from, int to, double k) {
            // A reversed range collapses to the single station from.
            from = Mth.clamp(from, 0, n - 1);
            to = Mth.clamp(to, from, n - 1);
            double x0 = Double.MAX_VALUE, y0 = x0, z0 = x0;
            double x1 = -Double.MAX_VALUE, y1 = x1, z1 = x1;
            for (int i = from; i <= to; i++) {
                double rr = r[i] * k;
                x0 = Math.min(x0, p[i * 3] - rr);
                y0 = Math.min(y0, p[i * 3 + 1] - rr);
                z0 = Math.min(z0, p[i * 3 + 2] - rr);
                x1 = Math.max(x1, p[i * 3] + rr);
                y1 = Math.max(y1, p[i * 3 + 1] + rr);
                z1 = Math.max(z1, p[i * 3 + 2] + rr);
            }
            return new AABB(x0, y0, z0, x1, y1, z1);
        }

        /** Last station whose arc length does not pass {@code s}. */
        public int at(double s) {
            int i = 0;
            while (i < n - 1 && along[i + 1] <= s) {
                i++;
            }
            return i;
        }
    }

    /**
     * A cubic Hermite spine through its anchors, resampled evenly by arc
     * length about {@code step} apart and with at least {@code min} stations.
     * The arc length of each anchor is written into {@code knotAt}.
     */
    static Spine curve(Vec3[] k, Vec3[] t, double step, int min, double[] knotAt) {
        // Each segment gets 10 dense samples at u = 0 .. 0.9. u = 1 would repeat the next
        // segment's start, so the final anchor is written on its own below.
        final int per = 10;
        int segs = k.length - 1;
        int dn = segs * per + 1;
        double[] dp = new double[dn * 3];
        double[] ds = new double[dn];
        for (int i = 0; i < segs; i++) {
            Vec3 a = k[i], b = k[i + 1];
            double c = a.distanceTo(b);
            // Tangents are scaled by the chord so a segment's bulge matches its length. The t
            // entries should be unit vectors and as many as k, and k needs at least two anchors.
            Vec3 m0 = t[i].scale(c), m1 = t[i + 1].scale(c);
            for (int j = 0; j < per; j++) {
                double u = (double) j / per;
                double u2 = u * u, u3 = u2 * u;
                double h00 = 2 * u3 - 3 * u2 + 1, h10 = u3 - 2 * u2 + u;
                double h01 = -2 * u3 + 3 * u2, h11 = u3 - u2;
                int q = (i * per + j) * 3;
                dp[q] = h00 * a.x + h10 * m0.x + h01 * b.x + h11 * m1.x;
                dp[q + 1] = h00 * a.y + h10 * m0.y + h01 * b.y + h11 * m1.y;
                dp[q + 2] = h00 * a.z + h10 * m0.z + h01 * b.z + h11 * m1.z;
            }
        }
        Vec3 last = k[segs];
        dp[(dn - 1) * 3] = last.x;
        dp[(dn - 1) * 3 + 1] = last.y;
        dp[(dn - 1) * 3 + 2] = last.z;
        for (int i = 1; i < dn; i++) {
            double dx = dp[i * 3] - dp[i * 3 - 3];
            double dy = dp[i * 3 + 1] - dp[i * 3 - 2];
            double dz = dp[i * 3 + 2] - dp[i * 3 - 1];
            ds[i] = ds[i - 1] + Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        for (int i = 0; i <= segs; i++) {
            // Anchor i is dense sample i * per, so knotAt needs at least k.length slots. Callers
            // read these to place radius profiles.
            knotAt[i] = ds[i * per];
        }
        double total = ds[dn - 1];
        // Station count grows with length but never drops below min. For example, total 10 and
        // step 0.9 give ceil(11.1) + 1 = 13 stations, which min 24 raises to 24. Stations are then
        // exactly total / (n - 1) apart. With total above zero this is at least 2, so the division
        // below cannot be by zero.
        int n = Math.max(min, (int) Math.ceil(total / step) + 1);
        Spine sp = new Spine(n);
        int j = 0;
        for (int i = 0; i < n; i++) {
            double s = total * i / (n - 1);
            // s only grows with i, so j never moves back and the resample is a single pass over
            // the dense points. Stopping at dn - 2 keeps j + 1 inside the arrays.
            while (j < dn - 2 && ds[j + 1] < s) {
                j++;
            }
            double seg = ds[j + 1] - ds[j];
            // Coincident anchors leave a zero-length dense step; f falls back to 0 there instead
            // of dividing by zero.
            double f = seg < 1e-9 ? 0 : (s - ds[j]) / seg;
            for (int c = 0; c < 3; c++) {
                sp.p[i * 3 + c] = dp[j * 3 + c] + (dp[j * 3 + 3 + c] - dp[j * 3 + c]) * f;
            }
            sp.along[i] = s;
        }
        return sp;
    }

    /** Tangent at a station, centred differences. */
    static Vec3 tangent(Spine sp, int i) {
        // End stations use one-sided differences. Coincident neighbours give +Y.
        int a = Math.max(0, i - 1), b = Math.min(sp.n - 1, i + 1);
        Vec3 d = new Vec3(sp.p[b * 3] - sp.p[a * 3], sp.p[b * 3 + 1] - sp.p[a * 3 + 1], sp.p[b * 3 + 2] - sp.p[a * 3 + 2]);
        return d.lengthSqr() < 1e-12 ? new Vec3(0, 1, 0) : d.normalize();
    }

    /**
     * Parallel transport: the side frame rotates as little as possible as the
     * centre path curves. Anchored at the given station, facing as close to
     * {@code want} as the tangent allows, and walked outward in both directions.
     */
    static void transport(Spine sp, int anchor, Vec3 want) {
        anchor = Mth.clamp(anchor, 0, sp.n - 1);
        Vec3 t = tangent(sp, anchor);
        // The wanted side is made perpendicular to the tangent. If it runs along the tangent,
        // world up is used, or X when the tangent is near vertical.
        Vec3 n = want.subtract(t.scale(want.dot(t)));
        if (n.lengthSqr() < 1e-9) {
            n = Math.abs(t.y) < .9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        }
        n = n.subtract(t.scale(n.dot(t))).normalize();
        setSide(sp, anchor, n);
        Vec3 cur = n;
        for (int i = anchor + 1; i < sp.n; i++) {
            Vec3 ti = tangent(sp, i);
            // Each station keeps the previous side minus its part along the new tangent. If
            // nothing is left, the previous side is kept.
            Vec3 m = cur.subtract(ti.scale(cur.dot(ti)));
            cur = m.lengthSqr() < 1e-12 ? cur : m.normalize();
            setSide(sp, i, cur);
        }
        cur = n;
        for (int i = anchor - 1; i >= 0; i--) {
            Vec3 ti = tangent(sp, i);
            Vec3 m = cur.subtract(ti.scale(cur.dot(ti)));
            cur = m.lengthSqr() < 1e-12 ? cur : m.normalize();
            setSide(sp, i, cur);
        }
    }

    private static void setSide(Spine sp, int i, Vec3 v) {
        sp.side[i * 3] = v.x;
        sp.side[i * 3 + 1] = v.y;
        sp.side[i * 3 + 2] = v.z;
    }

    /** First station whose centre is above a given height, or the last station if none is. */
    static int firstAbove(Spine sp, double y) {
        for (int i = 0; i < sp.n; i++) {
            if (sp.p[i * 3 + 1] > y + 0) {
                return i;
            }
        }
        return sp.n - 1;
    }

    /**
     * e0 and e1 must differ. Returns 0 up to e0, 1 from e1 and 0.5 halfway between, with zero
     * slope at both ends.
     */
    static double smooth(double e0, double e1, double x) {
        double t = Mth.clamp((x - e0) / (e1 - e0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Cheap deterministic hash of two ints into [0, 1). */
    public static double hash(int k, int s) {
        double v = Math.sin(k * 12.9898 + s * 78.233) * 43758.5453;
        // Subtracting the floor keeps the result in [0, 1) even for a negative sine. The same pair
        // always gives the same value.
        return v - Math.floor(v);
    }

    /** Rodrigues rotation of v about a unit axis. */
    public static Vec3 rotate(Vec3 v, Vec3 axis, double ang) {
        double c = Math.cos(ang), s = Math.sin(ang);
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    /** Height of the crest above the eye for a given pitch. */
    public static double crestOver(double pitch) {
        // For example, pitch 0 gives GREAT_RA + 0.45 = 2.8.
        return Math.sin(pitch) * EYE_SET + GREAT_RA + 0.45;
    }

    /**
     * The great body: a trunk rising from below the water, a crooked neck and
     * the head, with the tail end hanging down past it. Only {@code time}
     * animates the swell and the breathing.
     *
     * @param bx,bz     where the trunk meets the water
     * @param floor     the floor height; the trunk starts 0.5 below it
     * @param water     the water level
     * @param up        raise of the eye above the water
     * @param reach     forward offset of the eye from the trunk
     * @param yaw       heading
     * @param pitch     tilt of the look; positive looks down
     * @param slump     0..1, tightens the crook
     * @param sink      0..1, lowers the whole body
     * @param time      clock for the sway and breathing
     */
    public static Spine great(double bx, double floor, double bz, double water, double up, double reach, double yaw, double pitch, double slump, double sink, double time) {
        Vec3 f = new Vec3(Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 u = new Vec3(0, 1, 0);
        Vec3 c = f.cross(u).normalize();
        double cp = Math.cos(pitch), sp = Math.sin(pitch);
        // A raise below UP_LEAST builds the neck as if the eye were at UP_LEAST. The same amount
        // is then added to drop, so the eye still ends at the asked raise. For example, up 0.5
        // builds at 1.2 and sinks everything by 0.7.
        double pressed = Math.max(0.0, UP_LEAST - up);
        double ef = reach;
        double eu = up + pressed;
        // The crest anchor sits EYE_SET behind the eye along the look and rises by sin(pitch) *
        // EYE_SET when looking down.
        double af = ef - cp * EYE_SET;
        double au = eu + sp * EYE_SET;
        double rc = CROOK * (1 - 0.35 * slump);
        double depth = floor - water - 0.5;
        double sw2 = 0.7 * Math.sin(time * .017), sw3 = 0.5 * Math.sin(time * .013 + 1.3), swa = 0.35 * Math.sin(time * .011 + 2.4);
        double lean = af;
        // Rows are forward, sideways and up offsets from the trunk's water point. Anchor 1 is at
        // the water and anchor 4 is the crest, which is where at[1] and at[4] come from.
        double[][] pts = {
                {0, 0, depth},
                {0, 0, 0},
                {lean * .32, -.7 * rc + sw2, Math.max(.4, (au - rc) * .42)},
                {lean * .86, -rc + sw3, au - rc * .95},
                {af, swa, au},
                {af - .15, rc + swa, au - rc},
                {af - .4, rc * .52 + swa, au - rc * 1.72},
                {af - .55, rc * .02 + swa, au - rc * 1.5},
        };
        double[][] tans = {
                {0, 0, 1},
                {.05 + .1 * slump, -.05, 1},
                {.25 + .50 * slump, -.1, 1},
                {.12, .25, 1},
                {0, 1, 0},
                {-.05, 0, -1},
                {-.08, -1, -.35},
                {-.05, -1, .45},
        };
        // Sink 1 lowers the body by the crest height plus 9, putting the crest well under the
        // water.
        double drop = sink * (au + 9) + pressed;
        Vec3 base = new Vec3(bx, water, bz);
        Vec3[] k = new Vec3[pts.length], t = new Vec3[pts.length];
        for (int i = 0; i < pts.length; i++) {
            k[i] = base.add(f.scale(pts[i][0])).add(c.scale(pts[i][1])).add(u.scale(pts[i][2] - drop));
            t[i] = f.scale(tans[i][0]).add(c.scale(tans[i][1])).add(u.scale(tans[i][2])).normalize();
        }
        double[] at = new double[pts.length];
        Spine spine = curve(k, t, .9, 24, at);
        double sw = at[1], sa = at[4], end = spine.length();
        // Breathing scales every radius by up to 2% with a period of 120 time units.
        double breath = 1 + .02 * Math.sin(time * 2 * Math.PI / 120);
        for (int i = 0; i < spine.n; i++) {
            double si = spine.along[i], rr;
            // Underwater the radius eases from GREAT_UNDER to GREAT_R0 over the last 3 units
            // before the surface. The neck then narrows to GREAT_RA at the crest, and the tail
            // thins to 0.2 at the end.
            if (si <= sw) {
                rr = GREAT_UNDER + (GREAT_R0 - GREAT_UNDER) * smooth(sw - 3, sw, si);
            } else if (si <= sa) {
                double uu = (si - sw) / Math.max(.001, sa - sw);
                rr = GREAT_R0 + (GREAT_RA - GREAT_R0) * Math.pow(uu, .8);
            } else {
                double uu = (si - sa) / Math.max(.001, end - sa);
                rr = GREAT_RA + (.2 - GREAT_RA) * Math.pow(uu, .7);
            }
            // A bump of up to 0.35 at the crest, fading within about 2 units of arc, swells the
            // head.
            rr += .35 * Math.exp(-Math.pow((si - sa) / 1.9, 2));
            spine.r[i] = rr * breath;
        }
        spine.eyeAt = spine.at(sa);
        spine.crestAt = spine.eyeAt;
        // The side frame is anchored at the head and points straight down there.
        transport(spine, spine.eyeAt, u.scale(-1));
        spine.eye = base.add(f.scale(ef)).add(c.scale(swa)).add(u.scale(eu - drop));
        spine.look = f.scale(cp).subtract(u.scale(sp)).normalize();
        spine.eyeR = EYE_R;
        spine.wet = firstAbove(spine, water);
        return spine;
    }

    /**
     * The lesser Dreamers, one row each. Columns: x and z offset, length,
     * heading, lean, curl, radius, eye radius, look yaw, look pitch, phase,
     * and a last value not used here.
     */
    public static final double[][] LESSER = {
            {-7.5, -47, 18.5, -.75, .8, 1.55, 1.75, 1.05, -.35, .45, 0, 1},
            {6.5, -48, 20.5, .7, .72, 1.7, 1.8, 1.1, .3, .5, 1.7, 1},
            {-11, -39, 13, -1.1, .95, 1.35, 1.5, .95, -.55, .35, 3.1, 1},
            {11.5, -37.5, 11.5, 1.25, 1, 1.45, 1.45, .9, .6, .3, 4.4, 1},
            {-4.8, -34, 8, -.35, .55, 1.9, 1.25, .8, -.15, .2, 5.3, 1},
            {5.2, -32.5, 9, .35, .6, 1.8, 1.3, .82, .2, .25, 6.2, 1},
            {-9.5, -27, 7.5, -.6, .7, 1.7, 1.2, .78, -.3, .2, 7.4, 2},
            {10, -22.5, 8.5, .55, .65, 1.75, 1.25, .8, .3, .2, 8.8, 2},
    };

    public static final int LESSERS = LESSER.length;

    public static final double HUSH = 13;

    /** Arm radii at the root, where it leaves the water, at the grip and at the tip. */
    public static final double ARM_ROOT = 1.75, ARM_WET = 1.5, ARM_GRIP = 1.2, ARM_TIP = .16;

    /** Length of the arm past the grip. */
    public static final double ARM_END = 10.2;

    /** Stations in the arm past the grip. */
    public static final int ARM_END_SEGS = 12;

    /**
     * One lesser Dreamer: a straight column from the floor to the water, then
     * a bending stalk above it with an eye two thirds of the way up.
     *
     * @param k        row in {@link #LESSER}
     * @param ox,oz    origin the row's offsets are taken from
     * @param floor    floor height where the column starts
     * @param water    the water level
     * @param time     clock for the sway
     * @param open     0..1, straightens the lean and curl
     * @param sink     0..1, lowers the whole body
     * @param flinch   pulls the lean and curl back
     * @param roof     ceiling height; the stalk is shortened to fit under it
     */
    public static Spine lesser(int k, double ox, double floor, double oz, double water, double time, double open, double sink, double flinch, double roof) {
        double[] d = LESSER[k];
        // Length is limited by the room under the roof; whatever still does not fit is sunk.
        double room = roof - water - 1.5;
        // The stalk is clamped between 1 and the row's length. For example, roof 10.5 above the
        // water gives room 9, so a row of 18.5 is cut to 9. If room is under 1, the extra len -
        // room is sunk through drop.
        double len = Mth.clamp(room, 1.0, d[2]);
        double r0 = d[6];
        Vec3 head = new Vec3(Math.sin(d[3]), 0, Math.cos(d[3]));
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 axis = up.cross(head).normalize();
        double phase = d[10];
        // At least 10 stalk steps about 0.75 apart; len 9 gives 12 steps of 0.75.
        int segs = Math.max(10, (int) Math.round(len / .75));
        double step = len / segs;
        double lean = d[4] * (1 - .25 * open) - 0.6 * flinch;
        double curl = d[5] * (1 - .45 * open) - 0.4 * flinch;
        // Column stations sit at most 1.5 apart, and there is always at least one even when the
        // floor is at or above the water. For example, a depth of 6 gives 4 stations, with station
        // under at the water.
        int under = Math.max(1, (int) Math.ceil((water - floor) / 1.5));
        int n = under + segs + 1;
        Spine sp = new Spine(n);
        double drop = sink * (len + 2) + Math.max(0, len - room);
        double x = ox + d[0], z = oz + d[1];
        for (int i = 0; i < under; i++) {
            double y = floor + (water - floor) * i / under - drop;
            set(sp, i, x, y, z);
        }
        Vec3 p = new Vec3(x, water - drop, z);
        Vec3 dir = up;
        set(sp, under, p.x, p.y, p.z);
        for (int j = 1; j <= segs; j++) {
            double fr = (double) j / segs;
            // Lean is spread over the stalk and weakens toward the top, while curl acts only on
            // the top 45%. The time terms add a small sway that grows toward the tip.
            double bend = lean / segs * 1.6 * (1 - .6 * fr);
            if (fr > .55) {
                bend += curl / (segs * .45) * Math.pow((fr - .55) / .45, 1.3) * 1.3;
            }
            bend += .05 * fr * Math.sin(time * .041 + phase - fr * 2.4);
            dir = rotate(dir, axis, bend);
            double sideways = .045 * fr * Math.cos(time * .033 + 1.7 * phase - fr * 2.8);
            dir = rotate(dir, head, sideways).normalize();
            p = p.add(dir.scale(step));
            set(sp, under + j, p.x, p.y, p.z);
        }
        double total = 0;
        for (int i = 1; i < n; i++) {
            double dx = sp.p[i * 3] - sp.p[i * 3 - 3];
            double dy = sp.p[i * 3 + 1] - sp.p[i * 3 - 2];
            double dz = sp.p[i * 3 + 2] - sp.p[i * 3 - 1];
            total += Math.sqrt(dx * dx + dy * dy + dz * dz);
            sp.along[i] = total;
        }
        double sw = sp.along[under];
        for (int i = 0; i < n; i++) {
            double fr = Math.max(0, (sp.along[i] - sw) / Math.max(.001, total - sw));
            // The column is slightly thicker than r0. The stalk tapers to a tenth of r0 at the
            // tip, with a bulge at 0.66 of its length where the eye station sits.
            double rr = i < under ? r0 * 1.08 : r0 * (1 - .9 * Math.pow(fr, 1.6)) + .22 * Math.exp(-Math.pow((fr - .66) / .09, 2)) * r0;
            sp.r[i] = rr;
        }
        int e = under + (int) Math.round(segs * .66);
        Vec3 te = tangent(sp, e);
        Vec3 watch = new Vec3(Math.sin(d[8]) * Math.cos(d[9]), -Math.sin(d[9]), Math.cos(d[8]) * Math.cos(d[9]));
        Vec3 face = watch.subtract(te.scale(watch.dot(te)));
        // When the look runs along the stalk there is no sideways part left, so the eye faces the
        // row's heading instead.
        face = face.lengthSqr() < 1e-6 ? head : face.normalize();
        sp.eyeR = d[7];
        sp.eye = sp.point(e).add(face.scale(sp.r[e] * .42));
        sp.look = face;
        sp.eyeAt = e;
        transport(sp, e, face.scale(-1));
        sp.wet = under;
        return sp;
    }

    private static void set(Spine sp, int i, double x, double y, double z) {
        sp.p[i * 3] = x;
        sp.p[i * 3 + 1] = y;
        sp.p[i * 3 + 2] = z;
    }

    /**
     * Where an arm reaching for {@code grip} leaves the water.
     *
     * @return a point on the water level
     */
    public static Vec3 emerge(Vec3 root, double water, Vec3 grip, Vec3 dir, int act) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        flat = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        double high = grip.y - water;
        if (act == 2 || act == 4) {
            // Acts 2 and 4 surface behind the grip along the heading, further back for a higher grip.
            double back = Mth.clamp(0.6 * high + 2.5, 3.0, 9.0);
            return new Vec3(grip.x - flat.x * back, water, grip.z - flat.z * back);
        }
        // Others surface three tenths of the way from root to grip.
        Vec3 r = new Vec3(root.x, water, root.z);
        Vec3 g = new Vec3(grip.x, water, grip.z);
        // For example, with the grip 40 from the root across the water, the point lands 28 from
        // the grip and is pulled in to 9.
        Vec3 e = r.add(g.subtract(r).scale(.3));
        // never more than 9 from the grip
        Vec3 back = e.subtract(g);
        if (back.length() > 9) {
            e = g.add(back.normalize().scale(9));
        }
        return e;
    }

    /**
     * An arm rising from {@code root} through the water to {@code grip}, with
     * {@link #ARM_END} more beyond the grip that bends with the curl and, at
     * high curl, winds into a coil.
     *
     * @param root    anchor of the arm
     * @param water   the water level
     * @param grip    where the arm grips
     * @param dir     direction of the arm at the grip
     * @param palm    the side the end bends toward
     * @param curl    bend of the end; from about 0.72 on it coils
     * @param spread  opens the end near the grip
     * @param act     passed on to {@link #emerge}
     * @param twitch  extra bend growing toward the tip
     */
    public static Spine arm(Vec3 root, double water, Vec3 grip, Vec3 dir, Vec3 palm, double curl, double spread, int act, double twitch) {
        Vec3 f = dir.lengthSqr() < 1e-9 ? new Vec3(0, 0, 1) : dir.normalize();
        Vec3 n = palm.subtract(f.scale(palm.dot(f)));
        // Without a usable palm the end bends toward down, or toward +X when the arm is nearly
        // vertical.
        n = n.lengthSqr() < 1e-9 ? Math.abs(f.y) < .9 ? new Vec3(0, -1, 0) : new Vec3(1, 0, 0) : n.normalize();
        Vec3 e = emerge(root, water, grip, f, act);
        // A grip within 0.2 above the water counts as under.
        boolean under = grip.y < water + 0.2;
        if (under) {
            // grip under or at the water: come up just behind it
            e = new Vec3(grip.x - f.x * 2, Math.min(water, grip.y), grip.z - f.z * 2);
        }
        Vec3 flatToGrip = new Vec3(grip.x - e.x, 0, grip.z - e.z);
        flatToGrip = flatToGrip.lengthSqr() < 1e-6 ? new Vec3(f.x, 0, f.z) : flatToGrip.normalize();
        // Rise is 0 with the grip level with the surfacing point and 1 at 6 or more above it. It
        // tilts the surfacing tangent from mostly flat to steep.
        double rise = Mth.clamp((grip.y - e.y) / 6.0, 0, 1);
        Vec3 te = flatToGrip.scale(1 - .7 * rise).add(0, .25 + 1.2 * rise, 0).normalize();
        // a low knot behind and below the emerge point, so the arm rises to the surface from beneath
        Vec3 low = new Vec3(e.x - flatToGrip.x * 3.5, Math.min(root.y + 1.2, e.y - 1.5), e.z - flatToGrip.z * 3.5);
        Vec3 rootDir = new Vec3(low.x - root.x, 0, low.z - root.z);
        rootDir = rootDir.lengthSqr() < 1e-6 ? flatToGrip : rootDir.normalize();
        Vec3[] k = {root, low, e, grip};
        Vec3[] t = {rootDir, flatToGrip.add(0, .35, 0).normalize(), te, f};
        double[] at = new double[4];
        Spine body = curve(k, t, .85, 8, at);
        int m = ARM_END_SEGS;
        double piece = ARM_END / m;
        double[] ep = new double[(m + 1) * 3];
        // The end is built in ARM_END / ARM_END_SEGS = 0.85 steps. d and nn are rotated together
        // about their cross product, so the bend stays in the palm plane.
        Vec3 pc = grip, d = f, nn = n;
        ep[0] = pc.x;
        ep[1] = pc.y;
        ep[2] = pc.z;
        for (int j = 1; j <= m; j++) {
            double fr = (double) j / m;
            double bend = curl * (.05 + .75 * fr * fr) - spread * .22 * (1 - fr) + twitch * fr;
            Vec3 axis = d.cross(nn);
            // If d and nn are parallel there is no bend axis, and that step goes straight.
            if (axis.lengthSqr() > 1e-9) {
                axis = axis.normalize();
                d = rotate(d, axis, bend).normalize();
                nn = rotate(nn, axis, bend).normalize();
            }
            pc = pc.add(d.scale(piece));
            ep[j * 3] = pc.x;
            ep[j * 3 + 1] = pc.y;
            ep[j * 3 + 2] = pc.z;
        }
        // At high curl, blend the end toward a rising helix around the coil centre.
        double coil = smooth(.72, 1, curl);
        if (coil > 0) {
            Vec3 c = coilCentre(grip, f, n);
            Vec3 start = grip.add(f.scale(1.2)).subtract(c);
            start = new Vec3(start.x, 0, start.z);
            start = start.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : start.normalize();
            double a0 = Math.atan2(start.z, start.x);
            for (int j = 1; j <= m; j++) {
                double fr = (double) j / m;
                double ang = a0 + fr * Math.PI * 3;
                double rad = 1.15 - .25 * fr;
                double hx = c.x + Math.cos(ang) * rad;
                double hy = c.y - .75 + 1.6 * fr;
                double hz = c.z + Math.sin(ang) * rad;
                ep[j * 3] += (hx - ep[j * 3]) * coil;
                ep[j * 3 + 1] += (hy - ep[j * 3 + 1]) * coil;
                ep[j * 3 + 2] += (hz - ep[j * 3 + 2]) * coil;
            }
        }
        int bn = body.n;
        Spine sp = new Spine(bn + m);
        System.arraycopy(body.p, 0, sp.p, 0, bn * 3);
        // ep's first point equals the grip, which is already the body's last station. Copying from
        // the second point avoids a zero-length step.
        System.arraycopy(ep, 3, sp.p, bn * 3, m * 3);
        double total = 0;
        for (int i = 1; i < sp.n; i++) {
            double dx = sp.p[i * 3] - sp.p[i * 3 - 3];
            double dy = sp.p[i * 3 + 1] - sp.p[i * 3 - 2];
            double dz = sp.p[i * 3 + 2] - sp.p[i * 3 - 1];
            total += Math.sqrt(dx * dx + dy * dy + dz * dz);
            sp.along[i] = total;
        }
        // Radius follows arc length, not station index.
        double sE = at[2], sG = at[3];
        for (int i = 0; i < sp.n; i++) {
            double si = sp.along[i], rr;
            if (si <= sE) {
                rr = ARM_ROOT + (ARM_WET - ARM_ROOT) * si / Math.max(.001, sE);
            } else if (si <= sG) {
                rr = ARM_WET + (ARM_GRIP - ARM_WET) * (si - sE) / Math.max(.001, sG - sE);
            } else {
                rr = ARM_GRIP + (ARM_TIP - ARM_GRIP) * Math.pow((si - sG) / Math.max(.001, total - sG), .9);
            }
            sp.r[i] = rr;
        }
        // The frame is anchored at the grip station, facing the palm side.
        transport(sp, bn - 1, n);
        sp.eyeAt = bn - 1;
        // grip under the water: the whole arm counts as wet
        sp.wet = under ? sp.n : firstAbove(sp, water - .3);
        return sp;
    }

    /** Centre of the curl coil: ahead of the grip and toward the palm side. */
    public static Vec3 coilCentre(Vec3 grip, Vec3 dir, Vec3 palm) {
        Vec3 f = dir.normalize();
        Vec3 n = palm.subtract(f.scale(palm.dot(f)));
        n = n.lengthSqr() < 1e-9 ? new Vec3(0, -1, 0) : n.normalize();
        // 3.2 ahead of the grip and 1.1 toward the palm. A palm along dir falls back to down.
        return grip.add(f.scale(3.2)).add(n.scale(1.1));
    }

    /** A point 4.5 ahead of the grip along the horizontal heading. */
    public static Vec3 spot(Vec3 grip, Vec3 dir) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A heading with no horizontal part uses +Z.
        flat = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        return grip.add(flat.scale(4.5));
    }
}
