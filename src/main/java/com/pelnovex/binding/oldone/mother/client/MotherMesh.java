/*
 * Builds a creature mesh as quads in growable interleaved float buffers, from pose data supplied
 * by MotherShape. Each body-part routine fills position and texture-coordinate arrays from a
 * MotherShape.Pose and hands them to one of three builders: a grid tessellator that estimates
 * normals, a tube sweeper, or a spherical-cap generator. Fixed sample layouts for the sac grid,
 * band centrelines, cap grids, fat lumps and strand roots are built once, in holder classes that
 * load on first use. Per-frame work reuses static scratch arrays, so calls share state, and sac
 * must run before lining in the same frame because lining reads the radii that sac stores. Many
 * parts draw nothing until the pose's split is positive, and vessels stops once split reaches 0.5.
 */
package com.pelnovex.binding.oldone.mother.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Primitives that turn shape data into geometry. */
final class MotherMesh {
    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private MotherMesh() {}

    private static final double PI = Math.PI;
    private static final double TAU = 2.0 * Math.PI;

    /** Growable interleaved vertex buffer: x y z u v r g b a nx ny nz. */
    static final class Quads {
        /**
         * Starts at 98304 floats, which is room for 8192 vertices of 12 floats each; v doubles the
         * array when it is full.
         */
        float[] d = new float[96 * 1024];
        /**
         * Counts floats written, not vertices. Each vertex adds 12, and every four consecutive
         * vertices from the builders below form one quad.
         */
        int n;

        /**
         * Keeps the array and its capacity, so a buffer reused every frame stops reallocating once
         * it has grown to fit the largest frame.
         */
        void clear() { n = 0; }

        boolean isEmpty() { return n == 0; }

        /**
         * Appends one vertex in the layout above, narrowing the doubles to float; the colour
         * already arrives as float.
         */
        void v(double x, double y, double z, double u, double v, float r, float g, float b, float a,
                double nx, double ny, double nz) {
            // One doubling is always enough, because a vertex needs 12 floats and the array is
            // never shorter than that. copyOf keeps the part already written.
            if (n + 12 > d.length) {
                d = Arrays.copyOf(d, d.length * 2);
            }
            float[] f = d;
            f[n] = (float) x; f[n + 1] = (float) y; f[n + 2] = (float) z;
            f[n + 3] = (float) u; f[n + 4] = (float) v;
            f[n + 5] = r; f[n + 6] = g; f[n + 7] = b; f[n + 8] = a;
            f[n + 9] = (float) nx; f[n + 10] = (float) ny; f[n + 11] = (float) nz;
            n += 12;
        }
    }

    /** Recolours (r,g,b,a) in place for grid point (i,j). */
    interface Tint { void at(int i, int j, float[] rgba); }
    /** True skips grid quad (i,j). */
    interface Skip { boolean skip(int i, int j); }

    /**
     * Texture boxes stored as {u0, v0, u1, v1}. IRIS covers u and v 0..0.5, SCLERA covers u 0.5..1
     * with v 0..0.5, and LID covers u 0..0.5 with v 0.5..1.
     */
    static final double[] IRIS = {0.0, 0.0, 0.5, 0.5};
    static final double[] SCLERA = {0.5, 0.0, 1.0, 0.5};
    static final double[] LID = {0.0, 0.5, 0.5, 1.0};
    /**
     * Polar extent in radians of the iris caps, passed to cap as psi1; the sclera cap runs out to
     * 1.9.
     */
    static final double IRIS_A = 0.62;
    /**
     * Sac grid resolution: 32 rings and 64 segments around, which gives 33 x 65 points because the
     * seam column is doubled.
     */
    static final int SAC_RINGS = 32;
    static final int SAC_SEGS = 64;
    private static final int SAC_W = SAC_SEGS + 1;
    /**
     * SAC_N = 33 * 65 = 2145 grid points; SAC stores three doubles per point and SacGrid.UV stores
     * two.
     */
    private static final int SAC_N = (SAC_RINGS + 1) * SAC_W;

    // ------------------------------------------------------------------ grids

    private static double[] normals = new double[12288];

    /**
     * Tessellates a rows x cols grid of precomputed positions, one vertex per
     * grid point with central-difference normals. The last column repeats the
     * first. Where the difference normal degenerates (at the poles) the
     * normal points away from (ox,oy,oz).
     */
    static void grid(Quads out, double[] g, double[] uv, int rows, int cols,
            float r, float gr, float b, float a, Tint tint, Skip skip,
            boolean flip, double ox, double oy, double oz) {
        // The grid holds rows+1 by cols+1 points stored row-major, with three doubles per point in
        // g and two in uv. Column j = cols is the seam copy of column 0.
        int w = cols + 1;
        int need = (rows + 1) * w * 3;
        // The shared normals scratch only ever grows, so no allocation happens after the largest
        // grid. Its contents are valid only until the next grid call.
        if (normals.length < need) normals = new double[need];
        double[] nn = normals;
        for (int i = 0; i <= rows; i++) {
            // Row neighbours are clamped at the first and last ring, so those rings get one-sided
            // differences instead of central ones.
            int up = Math.max(i - 1, 0);
            int dn = Math.min(i + 1, rows);
            for (int j = 0; j <= cols; j++) {
                // Column neighbours wrap modulo cols, so the seam column gets the same neighbours
                // as column 0. With cols = 64, both j = 0 and j = 64 use right 1 and left 63,
                // which keeps the seam normals identical. cols must be positive, or the modulo
                // throws ArithmeticException.
                int rgt = (j + 1) % cols;
                int lft = (j - 1 + cols) % cols;
                int k = (i * w + j) * 3;
                int d1 = (dn * w + j) * 3, d0 = (up * w + j) * 3;
                int p1 = (i * w + rgt) * 3, p0 = (i * w + lft) * 3;
                double ex = g[d1] - g[d0], ey = g[d1 + 1] - g[d0 + 1], ez = g[d1 + 2] - g[d0 + 2];
                double fx = g[p1] - g[p0], fy = g[p1 + 1] - g[p0 + 1], fz = g[p1 + 2] - g[p0 + 2];
                // The normal is the cross product of e, the difference down the rows, with f, the
                // difference around the row. Its sign therefore depends on the order in which the
                // caller lays out rows and columns, and flip can invert it.
                double nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
                double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // Where all points of a row coincide, as at a pole, f is zero and so is the cross
                // product. The fallback then points from the given centre to the vertex, with its
                // length floored so that a vertex sitting on the centre gives a zero normal
                // instead of NaN.
                if (l < 1.0e-9) {
                    nx = g[k] - ox; ny = g[k + 1] - oy; nz = g[k + 2] - oz;
                    l = Math.max(Math.sqrt(nx * nx + ny * ny + nz * nz), 1.0e-9);
                }
                // flip negates every normal; the lining uses it to face inward.
                double s = (flip ? -1.0 : 1.0) / l;
                nn[k] = nx * s; nn[k + 1] = ny * s; nn[k + 2] = nz * s;
            }
        }
        // A single colour array is shared by all vertices and handed to tint, so any change a tint
        // makes carries over to later vertices. Without a tint, every vertex gets the given
        // colour.
        float[] c = {r, gr, b, a};
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // skip is asked once per quad, using the quad's top-left indices, before any
                // vertex is written, so a skipped quad leaves no partial output.
                if (skip != null && skip.skip(i, j)) continue;
                for (int k = 0; k < 4; k++) {
                    // Corners go (i,j), (i+1,j), (i+1,j+1), (i,j+1). flip reverses this order,
                    // which reverses the winding to match the negated normals.
                    int cn = flip ? 3 - k : k;
                    int ii = (cn == 1 || cn == 2) ? i + 1 : i;
                    int jj = cn >= 2 ? j + 1 : j;
                    int idx = ii * w + jj;
                    // tint sees the corner's own grid indices, so neighbouring quads get the same
                    // colour at the points they share.
                    if (tint != null) tint.at(ii, jj, c);
                    out.v(g[idx * 3], g[idx * 3 + 1], g[idx * 3 + 2],
                            uv[idx * 2], uv[idx * 2 + 1],
                            c[0], c[1], c[2], c[3],
                            nn[idx * 3], nn[idx * 3 + 1], nn[idx * 3 + 2]);
                }
            }
        }
    }

    // ---------------------------------------------------------------- tubes

    /**
     * Open elliptical tube along a polyline, given per-point frames (normal,
     * binormal) and half-axes; v runs by arc length from v0 to v1.
     */
    static void ellipseTube(Quads out, double[] pts, double[] frames, double[] rx, double[] ry,
            int n, int seg, double v0, double v1, float r, float g, float b, float a) {
        // Fewer than two points cannot form a segment, so nothing is emitted.
        if (n < 2) return;
        double len = 0.0;
        double[] s = new double[n];
        // s[i] is the cumulative chord length up to point i, with s[0] = 0.
        for (int i = 1; i < n; i++) {
            double dx = pts[i * 3] - pts[i * 3 - 3], dy = pts[i * 3 + 1] - pts[i * 3 - 2],
                    dz = pts[i * 3 + 2] - pts[i * 3 - 1];
            len += Math.sqrt(dx * dx + dy * dy + dz * dz);
            s[i] = len;
        }
        // The floor on the total keeps the division for v finite when all points coincide.
        len = Math.max(len, 1e-4);
        // Each ring has seg+1 vertices so the seam is duplicated: k = 0 and k = seg share a
        // position but take u = 0 and u = 1.
        double[] ring = new double[n * (seg + 1) * 6]; // pos + normal
        for (int i = 0; i < n; i++) {
            // frames holds six doubles per point: a normal direction, then a binormal. rx[i] is
            // the half-axis along the binormal and ry[i] the one along the normal.
            double nx = frames[i * 6], ny = frames[i * 6 + 1], nz = frames[i * 6 + 2];
            double bx = frames[i * 6 + 3], by = frames[i * 6 + 4], bz = frames[i * 6 + 5];
            double ax = rx[i], az = ry[i];
            for (int k = 0; k <= seg; k++) {
                double a0 = TAU * k / seg, co = Math.cos(a0), si = Math.sin(a0);
                int o = (i * (seg + 1) + k) * 6;
                // Ring point = centre + binormal·rx·cos + normal·ry·sin, which traces an ellipse
                // in the plane of the frame.
                ring[o] = pts[i * 3] + bx * ax * co + nx * az * si;
                ring[o + 1] = pts[i * 3 + 1] + by * ax * co + ny * az * si;
                ring[o + 2] = pts[i * 3 + 2] + bz * ax * co + nz * az * si;
                // The ellipse's surface normal is the gradient (cos/rx, sin/ry) in frame axes.
                // With rx = 2 and ry = 1 at 45°, the components are 0.354 and 0.707, so the normal
                // leans toward the shorter axis. Both half-axes are floored at 1e-3 to keep the
                // division finite.
                double tx = bx * co / Math.max(ax, 1e-3) + nx * si / Math.max(az, 1e-3);
                double ty = by * co / Math.max(ax, 1e-3) + ny * si / Math.max(az, 1e-3);
                double tz = bz * co / Math.max(ax, 1e-3) + nz * si / Math.max(az, 1e-3);
                double tl = Math.max(Math.sqrt(tx * tx + ty * ty + tz * tz), 1e-9);
                ring[o + 3] = tx / tl; ring[o + 4] = ty / tl; ring[o + 5] = tz / tl;
            }
        }
        // One quad per ring span per segment, (n-1)·seg quads in all.
        for (int i = 0; i < n - 1; i++) {
            // v follows arc length linearly. For two points 2 apart with v0 = 0 and v1 = 1, the
            // first ring gets v = 0 and the second v = 1.
            double va = v0 + (v1 - v0) * s[i] / len, vb = v0 + (v1 - v0) * s[i + 1] / len;
            for (int k = 0; k < seg; k++) {
                double ua = (double) k / seg, ub = (double) (k + 1) / seg;
                // Corners follow grid's unflipped order: this ring, the next ring, the next ring
                // one step round, then this ring one step round.
                put(out, ring, (i * (seg + 1) + k) * 6, ua, va, r, g, b, a);
                put(out, ring, ((i + 1) * (seg + 1) + k) * 6, ua, vb, r, g, b, a);
                put(out, ring, ((i + 1) * (seg + 1) + k + 1) * 6, ub, vb, r, g, b, a);
                put(out, ring, (i * (seg + 1) + k + 1) * 6, ub, va, r, g, b, a);
            }
        }
    }

    /**
     * Emits one stored ring vertex, taking position and normal from offset o, together with the
     * given texture coordinate and colour.
     */
    private static void put(Quads out, double[] ring, int o, double u, double v,
            float r, float g, float b, float a) {
        out.v(ring[o], ring[o + 1], ring[o + 2], u, v, r, g, b, a,
                ring[o + 3], ring[o + 4], ring[o + 5]);
    }

    /** Round tube with per-point radii and parallel-transport frames. */
    static void roundTube(Quads out, double[] pts, double[] rad, int n, int seg,
            float r, float g, float b, float a, double v0, double v1) {
        // The point count is checked here, before any frames are built.
        if (n < 2) return;
        double[] frames = new double[n * 6];
        double[] t = new double[n * 3];
        for (int i = 0; i < n; i++) {
            // The tangent is a central difference, one-sided at the ends, and is normalised with a
            // 1e-9 floor so that repeated points give a zero tangent instead of NaN.
            int p = Math.max(0, i - 1), q = Math.min(n - 1, i + 1);
            double tx = pts[q * 3] - pts[p * 3], ty = pts[q * 3 + 1] - pts[p * 3 + 1],
                    tz = pts[q * 3 + 2] - pts[p * 3 + 2];
            double tl = Math.max(Math.sqrt(tx * tx + ty * ty + tz * tz), 1e-9);
            t[i * 3] = tx / tl; t[i * 3 + 1] = ty / tl; t[i * 3 + 2] = tz / tl;
        }
        // The starting reference for the first normal is the x axis, unless the first tangent lies
        // mostly along x (|tx| ≥ 0.9); then it is the z axis, so the projection below does not
        // vanish.
        double rx = Math.abs(t[0]) < 0.9 ? 1 : 0, ry = 0, rz = Math.abs(t[0]) < 0.9 ? 0 : 1;
        double nx = 0, ny = 0, nz = 0;
        for (int i = 0; i < n; i++) {
            double tx = t[i * 3], ty = t[i * 3 + 1], tz = t[i * 3 + 2];
            // Parallel transport: each point starts from the previous normal and removes its
            // component along the new tangent, which keeps the frame from twisting between rings.
            double vx = i == 0 ? rx : nx, vy = i == 0 ? ry : ny, vz = i == 0 ? rz : nz;
            double dt = vx * tx + vy * ty + vz * tz;
            vx -= tx * dt; vy -= ty * dt; vz -= tz * dt;
            double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // If the projection collapses, the previous normal is kept. Only the first point falls
            // back to world up.
            if (vl > 1e-6) { nx = vx / vl; ny = vy / vl; nz = vz / vl; }
            else if (i == 0) { nx = 0; ny = 1; nz = 0; }
            // Binormal = tangent × normal, normalised, which completes the frame layout that
            // ellipseTube reads.
            double bx = ty * nz - tz * ny, by = tz * nx - tx * nz, bz = tx * ny - ty * nx;
            double bl = Math.max(Math.sqrt(bx * bx + by * by + bz * bz), 1e-9);
            frames[i * 6] = nx; frames[i * 6 + 1] = ny; frames[i * 6 + 2] = nz;
            frames[i * 6 + 3] = bx / bl; frames[i * 6 + 4] = by / bl; frames[i * 6 + 5] = bz / bl;
        }
        // Passing the same radius for both half-axes makes the elliptical sweep circular.
        ellipseTube(out, pts, frames, rad, rad, n, seg, v0, v1, r, g, b, a);
    }

    // ---------------------------------------------------------- spherical caps

    /** Parametric part of a sphere: psi from the apex axis (0..PI/2 for a dome). */
    static void cap(Quads out, double cx, double cy, double cz, double radius,
            double sx, double sy, double sz, double bx, double by, double bz,
            double psi0, double psi1, int rings, int seg, double[] box,
            boolean polar, float r, float g, float b, float a) {
        // frame
        double dd = bx * sx + by * sy + bz * sz;
        // x0 is the reference b with its component along the apex axis s removed; it fixes where
        // azimuth 0 lies.
        double x0 = bx - sx * dd, y0 = by - sy * dd, z0 = bz - sz * dd;
        double l = Math.sqrt(x0 * x0 + y0 * y0 + z0 * z0);
        // If b is parallel to s, world y is used instead, or world x when s is itself mostly
        // vertical (|sy| ≥ 0.9).
        if (l < 1e-6) {
            double ox = Math.abs(sy) < 0.9 ? 0 : 1, oy = Math.abs(sy) < 0.9 ? 1 : 0;
            dd = ox * sx + oy * sy;
            x0 = ox - sx * dd; y0 = oy - sy * dd; z0 = -sz * dd;
            l = Math.sqrt(x0 * x0 + y0 * y0 + z0 * z0);
        }
        x0 /= l; y0 /= l; z0 /= l;
        // x1 = s × x0; when s has unit length, x0, x1 and s are orthonormal.
        double x1 = sy * z0 - sz * y0, y1 = sz * x0 - sx * z0, z1 = sx * y0 - sy * x0;
        // The sine of the outer polar angle scales the polar texture coordinates so that the cap's
        // rim lands on the edge of the texture box.
        double sinE = Math.sin(psi1);
        for (int i = 0; i < rings; i++) {
            // Rings divide psi0..psi1 evenly and segments divide the full turn, giving rings·seg
            // quads.
            double p0 = psi0 + (psi1 - psi0) * i / rings;
            double p1 = psi0 + (psi1 - psi0) * (i + 1) / rings;
            for (int k = 0; k < seg; k++) {
                double th0 = TAU * k / seg, th1 = TAU * (k + 1) / seg;
                // Corners run from the lower polar angle to the higher one, then on to the next
                // azimuth, matching the other builders.
                capVertex(out, cx, cy, cz, radius, sx, sy, sz, x0, y0, z0, x1, y1, z1,
                        p0, th0, psi0, psi1, sinE, box, polar, r, g, b, a);
                capVertex(out, cx, cy, cz, radius, sx, sy, sz, x0, y0, z0, x1, y1, z1,
                        p1, th0, psi0, psi1, sinE, box, polar, r, g, b, a);
                capVertex(out, cx, cy, cz, radius, sx, sy, sz, x0, y0, z0, x1, y1, z1,
                        p1, th1, psi0, psi1, sinE, box, polar, r, g, b, a);
                capVertex(out, cx, cy, cz, radius, sx, sy, sz, x0, y0, z0, x1, y1, z1,
                        p0, th1, psi0, psi1, sinE, box, polar, r, g, b, a);
            }
        }
    }

    private static void capVertex(Quads out, double cx, double cy, double cz, double radius,
            double sx, double sy, double sz, double x0, double y0, double z0,
            double x1, double y1, double z1, double p, double th,
            double psi0, double psi1, double sinE, double[] box, boolean polar,
            float r, float g, float b, float a) {
        double sp = Math.sin(p), cp = Math.cos(p);
        double st = Math.sin(th), ct = Math.cos(th);
        // Unit direction at polar angle p from s and azimuth th from x0 toward x1. Scaled by
        // radius it gives the offset from the centre, and unscaled it is the vertex normal.
        double px = sx * cp + (x0 * ct + x1 * st) * sp;
        double py = sy * cp + (y0 * ct + y1 * st) * sp;
        double pz = sz * cp + (z0 * ct + z1 * st) * sp;
        double u, v;
        if (polar) {
            // The polar mapping projects the point onto the cap's base plane. rr = sin p / sin
            // psi1 runs from 0 at the apex to 1 at the rim, centred in the box. For IRIS at p =
            // psi1 and th = 0, u = 0.5·(0.5 + 0.5) = 0.5 and v = 0.25. A near-zero sin psi1 sends
            // every vertex to the box centre.
            double rr = sinE < 1e-4 ? 0.0 : sp / sinE;
            u = box[0] + (box[2] - box[0]) * (0.5 + 0.5 * rr * ct);
            v = box[1] + (box[3] - box[1]) * (0.5 - 0.5 * rr * st);
        } else {
            // Otherwise u wraps with azimuth across the box and v follows the fraction of the
            // polar range. The divisor is floored so that psi0 equal to psi1 does not divide by
            // zero.
            u = box[0] + (box[2] - box[0]) * th / TAU;
            v = box[1] + (box[3] - box[1]) * ((p - psi0) / Math.max(psi1 - psi0, 1e-6));
        }
        out.v(cx + px * radius, cy + py * radius, cz + pz * radius, u, v, r, g, b, a, px, py, pz);
    }

    // ---------------------------------------------------------- the sac

    private static final class SacGrid {
        /**
         * Built on first use of the holder. The lambda gives grid point (i, j) the angles PI·i/32
         * and TAU·j/64, so rows step through 0..PI and columns through 0..TAU.
         */
        static final MotherShape.Spots SPOTS = MotherShape.Spots.grid(SAC_RINGS, SAC_SEGS,
                (i, j, o) -> { o[0] = PI * i / SAC_RINGS; o[1] = TAU * j / SAC_SEGS; },
                false);
        /**
         * u = j/64 around and v = i/32 down, in the same point order as the positions.
         */
        static final double[] UV = new double[SAC_N * 2];
        static {
            for (int i = 0; i <= SAC_RINGS; i++) {
                for (int j = 0; j <= SAC_SEGS; j++) {
                    UV[(i * SAC_W + j) * 2] = (double) j / SAC_SEGS;
                    UV[(i * SAC_W + j) * 2 + 1] = (double) i / SAC_RINGS;
                }
            }
        }
    }

    /** Sac surface positions and radii, reused by the lining. */
    private static final double[] SAC = new double[SAC_N * 3];
    /**
     * Per-point radius from the most recent sac call. lining subtracts 0.12 from it, so it reads
     * stale values unless sac ran first for the same pose.
     */
    private static final double[] SAC_R = new double[SAC_N];

    /**
     * The sac skin, with optional glow and beat-flash passes over the same
     * grid; quads above the tear are skipped once the split has opened.
     */
    static void sac(MotherShape.Pose p, Quads out, Quads light, Quads flash) {
        MotherShape.Spots g = SacGrid.SPOTS;
        // Each point's local direction (lx, ly, lz) is mapped through the pose's horizontal
        // forward and side axes for x and z, keeps y vertical, and is scaled by the radius the
        // spots compute for this pose.
        for (int o = 0; o < SAC_N; o++) {
            double rr = g.radius(p, o);
            SAC_R[o] = rr;
            SAC[o * 3] = p.cx + (p.fx * g.lx[o] + p.sx * g.lz[o]) * rr;
            SAC[o * 3 + 1] = p.cy + g.ly[o] * rr;
            SAC[o * 3 + 2] = p.cz + (p.fz * g.lx[o] + p.sz * g.lz[o]) * rr;
        }
        // Once split, quad (i,j) is dropped when the tear angle at the quad's mid-azimuth exceeds
        // the quad's upper ring angle PI·i/32, that is, when the quad starts inside the tear. All
        // three passes share this skip, so they line up.
        Skip skip = p.split > 0.0
                ? (i, j) -> MotherShape.tear(p, TAU * (j + 0.5) / SAC_SEGS) > PI * i / SAC_RINGS
                : null;
        // The skin pass is white, and its pole normals fall back to pointing away from the pose
        // centre.
        grid(out, SAC, SacGrid.UV, SAC_RINGS, SAC_SEGS,
                1f, 1f, 1f, 1f, null, skip, false, p.cx, p.cy, p.cz);
        // Glow scaled by the skin thinness, stronger on the beat.
        double shine = (0.34 + 0.46 * p.beat) * (1.0 - 0.7 * p.hard) * (1.0 - p.still);
        // Below 0.005 the glow pass is not emitted at all.
        if (light != null && shine > 0.005) {
            grid(light, SAC, SacGrid.UV, SAC_RINGS, SAC_SEGS,
                    1f, 1f, 1f, 1f, (i, j, c) -> {
                        // Each vertex colour is GLOW times the point's thin value times shine,
                        // with alpha kept at 1.
                        float f = (float) (g.thin[i * SAC_W + j] * shine);
                        c[0] = MotherShape.GLOW[0] * f; c[1] = MotherShape.GLOW[1] * f; c[2] = MotherShape.GLOW[2] * f; c[3] = 1f;
                    }, skip, false, p.cx, p.cy, p.cz);
        }
        // Beat flash: a deep red burst.
        if (flash != null && p.beat > 0.05) {
            // The squared beat makes the flash fall off quickly. Beat 0.5 with hard and still at 0
            // gives k = 0.25 and colour (0.1375, 0.0175, 0.015).
            float k = (float) (p.beat * p.beat * (1.0 - 0.6 * p.hard) * (1.0 - p.still));
            if (k > 0.01f) {
                grid(flash, SAC, SacGrid.UV, SAC_RINGS, SAC_SEGS,
                        0.55f * k, 0.07f * k, 0.06f * k, 1f, null, skip, false, p.cx, p.cy, p.cz);
            }
        }
    }

    /**
     * Scratch for lining positions and their tiled uv, overwritten on every call.
     */
    private static final double[] LINING = new double[SAC_N * 3];
    private static final double[] LINING_UV = new double[SAC_N * 2];

    /**
     * Inward-facing lining just inside the sac wall, drawn only once the
     * split has opened.
     */
    static void lining(MotherShape.Pose p, Quads out) {
        if (p.split <= 0.0) return;
        MotherShape.Spots g = SacGrid.SPOTS;
        for (int o = 0; o < SAC_N; o++) {
            // Sits 0.12 inside the radius that sac stored.
            double rr = SAC_R[o] - 0.12;
            LINING[o * 3] = p.cx + (p.fx * g.lx[o] + p.sx * g.lz[o]) * rr;
            LINING[o * 3 + 1] = p.cy + g.ly[o] * rr;
            LINING[o * 3 + 2] = p.cz + (p.fz * g.lx[o] + p.sz * g.lz[o]) * rr;
            // texture tiled 8 times around and 4 times down
            LINING_UV[o * 2] = SacGrid.UV[o * 2] * 8.0;
            LINING_UV[o * 2 + 1] = SacGrid.UV[o * 2 + 1] * 4.0;
        }
        // flip = true reverses the winding and negates the normals so the lining faces inward. The
        // tear skip needs no split check, because split > 0 here.
        grid(out, LINING, LINING_UV, SAC_RINGS, SAC_SEGS,
                0.42f, 0.14f, 0.14f, 1f, null,
                (i, j) -> MotherShape.tear(p, TAU * (j + 0.5) / SAC_SEGS) > PI * i / SAC_RINGS,
                true, p.cx, p.cy, p.cz);
    }

    // ------------------------------------------------------------------ floor

    static final double FLOOR_Y = 3.0, FLOOR_IN = 2.2;
    private static final int FLOOR_RINGS = 5, FLOOR_SEGS = 40;
    private static final double[] FLOOR = new double[(FLOOR_RINGS + 1) * (FLOOR_SEGS + 1) * 3];
    private static final double[] FLOOR_UV = new double[(FLOOR_RINGS + 1) * (FLOOR_SEGS + 1) * 2];

    /** Floor of the opened sac: rings from FLOOR_IN out to the torn wall. */
    static void floor(MotherShape.Pose p, Quads out) {
        if (p.split <= 0.0) return;
        // The floor rises to cy + 3 as the split opens. Split 0.2 gives min(1, 0.3) = 0.3 and y =
        // cy + 3 − 1.05 = cy + 1.95; any split ≥ 2/3 gives cy + 3.
        double y = p.cy + FLOOR_Y - 1.5 * (1.0 - Math.min(1.0, p.split * 1.5));
        double[] e = new double[3];
        int w = FLOOR_SEGS + 1;
        for (int j = 0; j <= FLOOR_SEGS; j++) {
            // j % FLOOR_SEGS makes the last column repeat the first exactly, as grid expects.
            double th = TAU * (j % FLOOR_SEGS) / FLOOR_SEGS;
            // polar angle where the surface crosses y (fixed-point search)
            double psi = 1.0;
            // Solves cos psi = (y − cy)/radius(psi) by three iterations starting from psi = 1. The
            // clamp keeps acos defined when the radius is smaller than the height.
            for (int k = 0; k < 3; k++) psi = Math.acos(Math.max(-1, Math.min(1, (y - p.cy) / MotherShape.radius(p, psi, th, false))));
            // Where the tear reaches lower than the floor's crossing, the edge follows the tear
            // instead.
            double psiEdge = Math.max(psi, MotherShape.tear(p, th));
            // Edge point on the surface, with a lift of −0.1.
            MotherShape.surface(p, psiEdge, th, -0.1, e);
            double dx = e[0] - p.cx, dz = e[2] - p.cz;
            // Horizontal distance of the edge from the centre, floored so that the division for
            // the direction stays finite.
            double rr = Math.max(Math.sqrt(dx * dx + dz * dz), 1e-6);
            for (int r = 0; r <= FLOOR_RINGS; r++) {
                // Rings interpolate along the edge's horizontal direction, from radius FLOOR_IN at
                // r = 0 out to the edge at r = 5.
                double sr = FLOOR_IN + (rr - FLOOR_IN) * r / FLOOR_RINGS;
                int idx = (r * w + j) * 3;
                FLOOR[idx] = p.cx + dx / rr * sr;
                // The outer ring meets the edge point but never rises above the floor height.
                // Inner rings ripple by up to ±0.05 around y over time.
                FLOOR[idx + 1] = r == FLOOR_RINGS ? Math.min(y, e[1])
                        : y + 0.05 * Math.sin(th * 5 + r * 1.7) * Math.sin(p.t * 0.03 + r);
                FLOOR[idx + 2] = p.cz + dz / rr * sr;
                // Planar uv taken from the horizontal offset, one texture repeat per 4 units.
                FLOOR_UV[(r * w + j) * 2] = dx / rr * sr * 0.25;
                FLOOR_UV[(r * w + j) * 2 + 1] = dz / rr * sr * 0.25;
            }
        }
        grid(out, FLOOR, FLOOR_UV, FLOOR_RINGS, FLOOR_SEGS, 0.42f, 0.14f, 0.14f, 1f, null, null,
                false, p.cx, p.cy, p.cz);
    }

    // ---------------------------------------------------------------- bands

    /** Sample counts of the main, cross and orbit bands. */
    static final int MAIN_STEPS_DRAWN = 24, CROSS_STEPS_DRAWN = 8, ORBIT_STEPS = 28;

    /**
     * Fills out at parameter t in 0..1 with th, ph, width and height, the order in which Band.of
     * reads them.
     */
    interface Path { void at(double t, double[] out); }

    /** Band centreline spots with per-point widths and heights, sampled once from a path. */
    static final class Band {
        final MotherShape.Spots spots;
        /**
         * Full width and height per sample; bandTube halves the width into a half-axis and uses
         * the height directly.
         */
        final double[] widths, heights;
        /**
         * Number of segments around the tube, passed to ellipseTube.
         */
        final int sides;
        Band(MotherShape.Spots s, double[] w, double[] h, int sides) {
            spots = s; widths = w; heights = h; this.sides = sides;
        }
        /**
         * Samples the path at n + 1 evenly spaced parameters 0, 1/n, ..., 1, so both ends are
         * included; q is reused between samples.
         */
        static Band of(int n, int sides, Path f) {
            double[] th = new double[n + 1], ph = new double[n + 1], w = new double[n + 1], h = new double[n + 1];
            double[] q = new double[4];
            for (int s = 0; s <= n; s++) {
                f.at((double) s / n, q);
                th[s] = q[0]; ph[s] = q[1]; w[s] = q[2]; h[s] = q[3];
            }
            return new Band(new MotherShape.Spots(th, ph, false), w, h, sides);
        }
    }

    /**
     * Built on first use of the holder. Indexes 0..6 hold the main bands, then come one band per
     * CROSS entry, and the orbit band is last; bands leaves it out and eye draws it.
     */
    private static final class Bands {
        static final Band[] ALL = make();
        static Band[] make() {
            Band[] out = new Band[7 + MotherShape.CROSS.length + 1];
            // Scratch shared by the cross-band lambdas, which Band.of calls one at a time during
            // make.
            double[] tp = new double[3];
            for (int k = 0; k < 7; k++) {
                // An effectively final copy of k for the lambda to capture.
                int kk = k;
                out[k] = Band.of(MAIN_STEPS_DRAWN, 8, (s, o) -> {
                    // Maps the sample parameter 0..1 onto path parameter 0.2..0.93.
                    double u = 0.2 + 0.73 * s;
                    MotherShape.mainPath(kk, u, o);
                    double tap = MotherShape.smooth(0, 0.08, s) * MotherShape.smooth(1, 0.85, s);
                    // A sinusoidal ±12% bulge, phase-shifted per band, scales width and height
                    // alike.
                    double bulge = 1.0 + 0.12 * Math.sin(u * 23 + kk * 2.3);
                    o[2] = MotherShape.mainWidth(kk, u) * bulge;
                    // Height shrinks by up to 30% along the band and is multiplied by 0.45 +
                    // 0.55·tap, which is 0.45 where tap is 0 and 1 where tap is 1.
                    o[3] = 0.30 * (1.0 - 0.3 * u) * (0.45 + 0.55 * tap) * bulge;
                });
            }
            for (int c = 0; c < MotherShape.CROSS.length; c++) {
                int cc = c;
                out[7 + c] = Band.of(CROSS_STEPS_DRAWN, 6, (s, o) -> {
                    MotherShape.crossPath(cc, s, tp);
                    o[0] = tp[0]; o[1] = tp[1]; o[2] = tp[2];
                    // Cross bands are tallest at their ends: 0.2 at s = 0 or 1, and 0.16 at the
                    // middle.
                    o[3] = 0.2 * (0.8 + 0.2 * Math.abs(2.0 * s - 1.0));
                });
            }
            out[7 + MotherShape.CROSS.length] = Band.of(ORBIT_STEPS, 8, (s, o) -> {
                // a runs linearly with s, and bow = 0.5 + 0.5·sin a stays within 0..1 and drives
                // both width and height.
                double a = 0.12566370614359174 + 2.8902652413026098 * s;
                double bow = 0.5 + 0.5 * Math.sin(a);
                // both ends taper
                double tap = MotherShape.smooth(0, 0.2, s) * MotherShape.smooth(1, 0.8, s);
                o[0] = 1.4707963267948965 - 0.38 * Math.sin(a) - 0.05 * bow;
                o[1] = 0.47 * Math.cos(a) / Math.sin(1.4707963267948965);
                // Width grows with bow^1.5 plus a small ripple and tapers to 30% where tap is 0;
                // height tapers to 25%.
                o[2] = (0.55 + 1.25 * Math.pow(bow, 1.5) + 0.1 * Math.sin(a * 3 + 0.5)) * (0.3 + 0.7 * tap);
                o[3] = (0.1 + 0.2 * bow) * (0.25 + 0.75 * tap);
            });
            return out;
        }
    }

    /**
     * Reused scratch for bandTube: 64 points of three doubles, 64 frames of six, and 64 widths and
     * heights.
     */
    private static double[] bandPts = new double[192];
    private static double[] bandFrames = new double[384];
    private static double[] bandW = new double[64], bandH = new double[64];
    /**
     * These equal the ring counts that CapGrid uses: 6 for the crown and 5 for the apex.
     */
    static final int CROWN_RINGS = 6;
    static final int APEX_RINGS = 5;
    static final int CAP_SEGS = 48;

    /**
     * Elliptical band tube that swells with the beat, its normal pointing
     * away from the centre. Points inside the tear are dropped once split.
     */
    static void bandTube(MotherShape.Pose p, Quads out, Band band, double vPerBlock) {
        MotherShape.Spots g = band.spots;
        // A 10% swell on a full beat, applied to width, height and the outward push.
        double swell = 1.0 + 0.10 * p.beat;
        double[] pts = bandPts, frames = bandFrames, w = bandW, h = bandH;
        // m counts the kept points. Dropped points are compacted out, so the arrays below use only
        // indexes 0..m−1.
        int m = 0;
        for (int i = 0; i < g.n; i++) {
            // After the split, points whose th lies less than 0.05 past the tear edge are left
            // out.
            if (p.split > 0 && g.th[i] < MotherShape.tear(p, g.ph[i]) + 0.05) continue;
            g.position(p, i, 0, pts, m * 3);
            // Half the band width becomes the binormal half-axis, and the height is reduced by up
            // to 25% when hard.
            w[m] = band.widths[i] * 0.5 * swell;
            h[m] = band.heights[i] * swell * (1.0 - 0.25 * p.hard);
            m++;
        }
        // Fewer than two remaining points cannot form a tube.
        if (m < 2) return;
        double len = 0;
        for (int i = 0; i < m; i++) {
            // The tangent comes from neighbouring kept points, one-sided at the ends.
            int a = Math.max(0, i - 1), b = Math.min(m - 1, i + 1);
            double tx = pts[b * 3] - pts[a * 3], ty = pts[b * 3 + 1] - pts[a * 3 + 1],
                    tz = pts[b * 3 + 2] - pts[a * 3 + 2];
            double tl = Math.max(Math.sqrt(tx * tx + ty * ty + tz * tz), 1e-9);
            tx /= tl; ty /= tl; tz /= tl;
            // fixed normal = outward from creature centre, perpendicular to tangent
            double nx = pts[i * 3] - p.cx, ny = pts[i * 3 + 1] - p.cy, nz = pts[i * 3 + 2] - p.cz;
            // Removing the tangent component leaves an outward direction perpendicular to the
            // band, so the tube's height axis points away from the centre.
            double dtn = nx * tx + ny * ty + nz * tz;
            nx -= tx * dtn; ny -= ty * dtn; nz -= tz * dtn;
            double nl = Math.max(Math.sqrt(nx * nx + ny * ny + nz * nz), 1e-9);
            nx /= nl; ny /= nl; nz /= nl;
            frames[i * 6] = nx; frames[i * 6 + 1] = ny; frames[i * 6 + 2] = nz;
            // Binormal = tangent × normal. Both are unit and perpendicular, so the result already
            // has unit length.
            frames[i * 6 + 3] = ty * nz - tz * ny;
            frames[i * 6 + 4] = tz * nx - tx * nz;
            frames[i * 6 + 5] = tx * ny - ty * nx;
            // Arc length of the kept points, measured before the outward push; it only sets the v
            // range.
            if (i > 0) {
                double dx = pts[i * 3] - pts[i * 3 - 3], dy = pts[i * 3 + 1] - pts[i * 3 - 2],
                        dz = pts[i * 3 + 2] - pts[i * 3 - 1];
                len += Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
        }
        // Push the centreline slightly outward along the normal.
        for (int i = 0; i < m; i++) {
            pts[i * 3] += frames[i * 6] * 0.08 * swell;
            pts[i * 3 + 1] += frames[i * 6 + 1] * 0.08 * swell;
            pts[i * 3 + 2] += frames[i * 6 + 2] * 0.08 * swell;
        }
        // v runs 0..len·vPerBlock, so a 10-unit band with 0.45 ends at v = 4.5. Width is the
        // half-axis across the band and height the half-axis along the outward normal.
        ellipseTube(out, pts, frames, w, h, m, band.sides, 0.0, len * vPerBlock, 1f, 1f, 1f, 1f);
    }

    /** Main and cross bands; the orbit band is drawn with the eye. */
    static void bands(MotherShape.Pose p, Quads out) {
        Band[] all = Bands.ALL;
        // The loop bound stops just before the orbit band's index.
        for (int k = 0; k < 7 + MotherShape.CROSS.length; k++) bandTube(p, out, all[k], 0.45);
    }

    // ------------------------------------------------------------- cap of muscle

    /** Grid for the crown (top) or apex (bottom) cap, lifted outward off the surface. */
    private static final class CapGrid {
        final MotherShape.Spots spots;
        final double[] lift; // outward sculpt per grid point
        final double[] uv; // u,v per grid point
        final int rings;
        CapGrid(boolean crown) {
            // The crown grid has 6 rings and the apex grid 5.
            rings = crown ? 6 : 5;
            int w = CAP_SEGS + 1;
            // lift and uv are allocated before Spots.grid receives the lambda that fills them.
            lift = new double[(rings + 1) * w];
            uv = new double[(rings + 1) * w * 2];
            spots = MotherShape.Spots.grid(rings, CAP_SEGS, (i, j, o) -> {
                // f runs from 0 at the pole to 1 at the cap edge.
                double f = (double) i / rings;
                double ph = TAU * j / CAP_SEGS;
                o[1] = ph;
                if (crown) {
                    // The crown angle reaches crownEdge only once f ≥ 1/1.08: with 6 rings, ring 5
                    // sits at 0.9 of it and ring 6 on the edge. Ring 0 collapses to the pole,
                    // where grid uses its fallback normals.
                    o[0] = MotherShape.crownEdge(ph) * Math.min(1.0, f * 1.08);
                    // Lift peaks at 0.44 at the pole, falls off with f cubed, and tucks the rim
                    // 0.05 below the surface.
                    lift[i * w + j] = i == rings ? -0.05 : 0.34 * (1.0 - f * f * f) + 0.1 * (1.0 - f);
                    // The crown texture repeats 5 times around.
                    uv[(i * w + j) * 2] = j / (double) CAP_SEGS * 5.0;
                    uv[(i * w + j) * 2 + 1] = f * 1.3;
                } else {
                    // Apex angles run from PI at f = 0 up to apexEdge, floored at 0.01.
                    o[0] = Math.max(PI - (PI - MotherShape.apexEdge(ph)) * Math.min(1.0, f * 1.08), 0.01);
                    // Apex lift peaks at 0.38, and its rim also tucks in by 0.05.
                    lift[i * w + j] = i == rings ? -0.05 : 0.30 * (1.0 - f * f * f) + 0.08 * (1.0 - f);
                    // The f·2.2 term shears u with radius, twisting the apex texture.
                    uv[(i * w + j) * 2] = j / (double) CAP_SEGS * 6.0 + f * 2.2;
                    uv[(i * w + j) * 2 + 1] = f * 1.4;
                }
            }, false);
        }
        /**
         * One grid each, built when the holder is first used.
         */
        static final CapGrid CROWN_GRID = new CapGrid(true);
        static final CapGrid APEX_GRID = new CapGrid(false);
    }
    /**
     * Scratch for cap positions, grown when a grid needs more.
     */
    private static double[] capPts = new double[1536];
    private static final int FLAPS = 7;

    /** Crown or apex cap of muscle; the crown cap is held clear of the tear. */
    static void capOfMuscle(MotherShape.Pose p, Quads out, boolean crown) {
        CapGrid cg = crown ? CapGrid.CROWN_GRID : CapGrid.APEX_GRID;
        MotherShape.Spots g = cg.spots;
        // The shared scratch grows only when a grid needs more room than it has.
        if (capPts.length < g.n * 3) capPts = new double[g.n * 3];
        double[] at = capPts;
        double[] e = new double[3];
        for (int o = 0; o < g.n; o++) {
            // Crown points less than 0.02 past the tear edge are pinned onto that edge at their
            // own azimuth and keep their lift, so the cap is pushed back instead of losing quads.
            if (crown && p.split > 0 && g.th[o] < MotherShape.tear(p, g.ph[o]) + 0.02) {
                MotherShape.surface(p, MotherShape.tear(p, g.ph[o]) + 0.02, g.ph[o], cg.lift[o], e);
                at[o * 3] = e[0]; at[o * 3 + 1] = e[1]; at[o * 3 + 2] = e[2];
            } else {
                g.position(p, o, cg.lift[o], at, o * 3);
            }
        }
        // Drawn unflipped in white, with pole normals falling back to pointing away from the pose
        // centre.
        grid(out, at, cg.uv, cg.rings, CAP_SEGS, 1f, 1f, 1f, 1f, null, null, false, p.cx, p.cy, p.cz);
    }

    // ------------------------------------------------------------- body fat

    /** Fat lumps just past the crown edge, one to three in each of eight sectors. */
    private static final class Fats {
        /**
         * Built once on first use, with every lump set by fixed hash seeds.
         */
        static final MotherShape.Spots SPOTS;
        static final double[] SIZE;
        static final int[] SEED;
        static {
            List<double[]> fs = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                // Base azimuth of the sector, offset within its eighth of the turn by a hash.
                double ph = TAU * (i + 0.6 * MotherShape.hash(i, 11)) / 8;
                // Lump count for the sector: one plus three times a hash, truncated.
                int n = 1 + (int) (MotherShape.hash(i, 12) * 3);
                for (int k = 0; k < n; k++) {
                    // Each lump's azimuth jitters around the sector base by 0.3 times a centred
                    // hash.
                    double fph = ph + (MotherShape.hash(i, k, 13) - 0.5) * 0.3;
                    // Stored as {th, ph, size, seed}: th lies past the crown edge by 0.03 plus
                    // 0.06 times a hash, size is 0.22 plus 0.20 times a hash, and seed is i·7 + k.
                    fs.add(new double[] {
                            MotherShape.crownEdge(fph) + 0.03 + 0.06 * MotherShape.hash(i, k, 14),
                            fph, 0.22 + 0.20 * MotherShape.hash(i, k, 15), i * 7 + k});
                }
            }
            // Unpacks the list into parallel arrays indexed like the spots.
            double[] th = new double[fs.size()], ph = new double[fs.size()];
            SIZE = new double[fs.size()];
            SEED = new int[fs.size()];
            for (int i = 0; i < fs.size(); i++) {
                th[i] = fs.get(i)[0]; ph[i] = fs.get(i)[1]; SIZE[i] = fs.get(i)[2]; SEED[i] = (int) fs.get(i)[3];
            }
            SPOTS = new MotherShape.Spots(th, ph, false);
        }
    }

    /**
     * Draws one blob per fat lump, sunk by a lift of −0.08 and flattened along its outward
     * direction. After the split, lumps within 0.1 past the tear edge are skipped.
     */
    static void fat(MotherShape.Pose p, Quads out) {
        MotherShape.Spots g = Fats.SPOTS;
        double[] e = new double[3];
        for (int i = 0; i < g.n; i++) {
            if (p.split > 0 && g.th[i] < MotherShape.tear(p, g.ph[i]) + 0.1) continue;
            g.position(p, i, -0.08, e, 0);
            // oriented outward from the centre
            blob(out, e[0], e[1], e[2], e[0] - p.cx, e[1] - p.cy, e[2] - p.cz, Fats.SIZE[i], Fats.SEED[i]);
        }
    }

    // ------------------------------------------------------------- blobs

    /** Small lumpy ellipsoid, flattened along (dx,dy,dz). */
    static void blob(Quads out, double ox, double oy, double oz,
            double dx, double dy, double dz, double s, int seed) {
        // 4 rings by 6 segments, so 24 quads per blob.
        final int rings = 4, seg = 6;
        int w = seg + 1;
        // The flattening axis is normalised with a floor, so a zero vector does not divide by
        // zero.
        double wl = Math.max(Math.sqrt(dx * dx + dy * dy + dz * dz), 1e-9);
        dx /= wl; dy /= wl; dz /= wl;
        // The reference is world up, or x when the axis is near vertical, so the cross product
        // below does not vanish.
        double rx = Math.abs(dy) < 0.9 ? 0 : 1, ry = Math.abs(dy) < 0.9 ? 1 : 0, rz = 0;
        // a = d × ref and b = d × a give two unit axes across d.
        double ax = dy * rz - dz * ry, ay = dz * rx - dx * rz, az = dx * ry - dy * rx;
        double al = Math.max(Math.sqrt(ax * ax + ay * ay + az * az), 1e-9);
        ax /= al; ay /= al; az /= al;
        double bx = dy * az - dz * ay, by = dz * ax - dx * az, bz = dx * ay - dy * ax;
        double[] g = new double[(rings + 1) * w * 3], uv = new double[(rings + 1) * w * 2];
        for (int i = 0; i <= rings; i++) {
            double th = PI * i / rings;
            for (int j = 0; j <= seg; j++) {
                double ph = TAU * j / seg;
                // The lump varies by 15%, twice around the ring, and vanishes at both poles
                // because of sin th, so the poles stay on the axis.
                double lump = 1.0 + 0.15 * Math.sin(ph * 2 + seed) * Math.sin(th);
                // The half-axis is 0.55·s along d and 1.25·s across it; s = 0.3 gives 0.165 and
                // 0.375.
                double along = Math.cos(th) * 0.55, ring = Math.sin(th) * 1.25;
                int idx = i * w + j;
                g[idx * 3] = ox + (dx * along + (ax * Math.cos(ph) + bx * Math.sin(ph)) * ring) * s * lump;
                g[idx * 3 + 1] = oy + (dy * along + (ay * Math.cos(ph) + by * Math.sin(ph)) * ring) * s * lump;
                g[idx * 3 + 2] = oz + (dz * along + (az * Math.cos(ph) + bz * Math.sin(ph)) * ring) * s * lump;
                uv[idx * 2] = (double) j / seg;
                uv[idx * 2 + 1] = (double) i / rings;
            }
        }
        // Fallback normals at the poles point away from the blob centre.
        grid(out, g, uv, rings, seg, 1f, 1f, 1f, 1f, null, null, false, ox, oy, oz);
    }

    // ------------------------------------------------------------- hanging strands

    /** Roots of the five strands hanging from the underside. */
    private static final class StrandRoots {
        /**
         * Holder for the five strand roots, placed once from hashes.
         */
        static final MotherShape.Spots SPOTS;
        static final double[] LENGTH = new double[5];
        static {
            double[] th = new double[5], ph = new double[5];
            for (int k = 0; k < 5; k++) {
                // Azimuths are spaced a fifth of a turn apart, offset by 0.4 plus up to 0.3 times
                // a hash.
                ph[k] = TAU * k / 5.0 + 0.4 + 0.3 * MotherShape.hash(k, 21);
                // The polar angle stops short of PI by 0.42·(0.5 + 0.4·hash).
                th[k] = Math.PI - 0.42 * (0.5 + 0.4 * MotherShape.hash(k, 22));
                // Length is 2.5 plus 3 times a hash.
                LENGTH[k] = 2.5 + 3.0 * MotherShape.hash(k, 23);
            }
            SPOTS = new MotherShape.Spots(th, ph, false);
        }
    }

    static void strands(MotherShape.Pose p, Quads out) {
        MotherShape.Spots g = StrandRoots.SPOTS;
        double[] pos = new double[3], dir = new double[3];
        // 10 segments and 11 points. The point and radius arrays are refilled for each strand
        // after roundTube has consumed them.
        final int n = 10;
        double[] pts = new double[(n + 1) * 3], rad = new double[n + 1];
        for (int k = 0; k < 5; k++) {
            // The root is sunk 0.1 below the surface, and dir is the spot's local direction mapped
            // to world by the pose.
            g.position(p, k, -0.1, pos, 0);
            p.world(g.lx[k], g.ly[k], g.lz[k], dir);
            double len = StrandRoots.LENGTH[k];
            for (int i = 0; i <= n; i++) {
                double f = (double) i / n;
                // slow sway, growing toward the tip
                double dragX = Math.sin(p.t * 0.04 + k * 2.1) * 0.35 * f * f;
                double dragZ = Math.cos(p.t * 0.033 + k * 1.3) * 0.35 * f * f;
                // dir·0.4·f(1−f) bows the strand outward: zero at both ends and 0.1 at the middle.
                pts[i * 3] = pos[0] + dir[0] * 0.4 * f * (1 - f) + dragX;
                // The strand falls by len·f, reaching len below the root at the tip.
                pts[i * 3 + 1] = pos[1] - len * f + dir[1] * 0.4 * f * (1 - f);
                pts[i * 3 + 2] = pos[2] + dir[2] * 0.4 * f * (1 - f) + dragZ;
                // tapering, with a bulb near the tip
                rad[i] = 0.26 * (1.0 - 0.7 * f) + 0.17 * MotherShape.smooth(0.8, 1.0, f) * (1.0 - MotherShape.smooth(0.97, 1.0, f) * 0.9);
            }
            roundTube(out, pts, rad, n + 1, 6, 1f, 1f, 1f, 1f, 0, 1);
        }
    }

    // ------------------------------------------------------------- vessels

    private static final class VesselFeet {
        /**
         * Four spots: the arch's two feet as (th, ph) pairs from ARCH[0..3], then the first two
         * stumps from STUMPS[k][0..1].
         */
        static final MotherShape.Spots SPOTS = new MotherShape.Spots(
                new double[] {MotherShape.ARCH[0], MotherShape.ARCH[2], MotherShape.STUMPS[0][0], MotherShape.STUMPS[1][0]},
                new double[] {MotherShape.ARCH[1], MotherShape.ARCH[3], MotherShape.STUMPS[0][1], MotherShape.STUMPS[1][1]}, false);
    }

    /** Vessel arch between two surface feet plus the vessel stumps, drawn until the split is half open. */
    static void vessels(MotherShape.Pose p, Quads out, Quads inner) {
        if (p.split >= 0.5) return;
        MotherShape.Spots feet = VesselFeet.SPOTS;
        double[] a = new double[3], d = new double[3];
        // Both feet are sunk 0.3 below the surface.
        feet.position(p, 0, -0.3, a, 0);
        feet.position(p, 1, -0.3, d, 0);
        double ax = a[0] - p.cx, ay = a[1] - p.cy, az = a[2] - p.cz;
        double bx = d[0] - p.cx, by = d[1] - p.cy, bz = d[2] - p.cz;
        // ARCH[4] sets how far the control points stand off the feet.
        double high = MotherShape.ARCH[4];
        double[] na = unitFrom(ax, ay, az), nd = unitFrom(bx, by, bz);
        // Bézier control points: each foot pushed outward from the centre with extra upward bias,
        // 0.6 at the first foot and 0.9 at the second, where the offset is also scaled by 0.8.
        double[] p1 = {a[0] + na[0] * high, a[1] + (na[1] + 0.6) * high, a[2] + na[2] * high};
        double[] p2 = {d[0] + nd[0] * high * 0.8, d[1] + (nd[1] + 0.9) * high * 0.8, d[2] + nd[2] * high * 0.8};
        final int n = 21;
        double[] pts = new double[n * 3], rad = new double[n];
        for (int s = 0; s < n; s++) {
            double t = s / 20.0, u = 1.0 - t;
            for (int k = 0; k < 3; k++) {
                // Cubic Bézier with weights u³, 3u²t, 3ut² and t³, evaluated at 21 samples t = 0,
                // 0.05, ..., 1.
                pts[s * 3 + k] = a[k] * u * u * u
                        + p1[k] * 3 * u * u * t + p2[k] * 3 * u * t * t + d[k] * t * t * t;
            }
            // The radius goes from 0.95 at the first foot to 0.75 at the second, plus 0.06 on a
            // full beat.
            rad[s] = 0.95 - 0.20 * t + 0.06 * p.beat;
        }
        // 12 sides, with v running 0..3 along the arch.
        roundTube(out, pts, rad, n, 12, 1f, 1f, 1f, 1f, 0, 3.0);
        // the vessel stumps
        double[] base = new double[3];
        for (int k = 0; k < MotherShape.STUMPS.length; k++) {
            double[] st = MotherShape.STUMPS[k];
            // Stump k uses spot 2 + k, sunk 0.3.
            feet.position(p, 2 + k, -0.3, base, 0);
            double[] n1 = unitFrom(base[0] - p.cx, base[1] - p.cy, base[2] - p.cz);
            // The outward direction is tilted up by adding 0.8 to y, then renormalised.
            double[] n2 = unitFrom(n1[0], n1[1] + 0.8, n1[2]);
            // STUMPS[k][2] is passed as the length, [3] as the radius and [1] as the rim phase.
            stump(out, inner, base, n2, st[2], st[3], p.beat, st[1]);
        }
    }

    /** Unit vector along (x,y,z). */
    static double[] unitFrom(double x, double y, double z) {
        // The 1e-9 floor returns (0,0,0) for a zero vector instead of NaN.
        double l = Math.max(Math.sqrt(x * x + y * y + z * z), 1.0e-9);
        return new double[] {x / l, y / l, z / l};
    }

    /**
     * Tapered stump along dir that swells with the beat, with an optional
     * dark inner bore and a wavy rim around the opening.
     */
    static void stump(Quads out, Quads inner, double[] base, double[] dir, double len, double r,
            double beat, double id) {
        double[] pts = new double[7 * 3], rad = new double[7];
        for (int s = 0; s < 7; s++) {
            // 7 points from base to base + dir·len.
            for (int k = 0; k < 3; k++) pts[s * 3 + k] = base[k] + dir[k] * len * s / 6.0;
            // The radius tapers from 1.25r at the base to r at the top and swells 8% on a full
            // beat.
            rad[s] = r * (1.25 - 0.25 * s / 6.0) * (1.0 + 0.08 * beat);
        }
        roundTube(out, pts, rad, 7, 12, 1f, 1f, 1f, 1f, 0, 1.5);
        // The top is the last of the 7 points, at offsets 18..20.
        double[] top = {pts[18], pts[19], pts[20]};
        double rt = rad[6];
        if (inner != null) {
            double[] in = new double[4 * 3], ir = new double[4];
            for (int s = 0; s < 4; s++) {
                // The bore runs 0.9 back down from the top at 82% of the top radius, so it sits
                // inside the wall.
                for (int k = 0; k < 3; k++) in[s * 3 + k] = top[k] - dir[k] * 0.9 * s / 3.0;
                ir[s] = rt * 0.82;
            }
            roundTube(inner, in, ir, 4, 12, 0.35f, 0.20f, 0.20f, 1f, 0, 0.5);
        }
        // wavy rim around the opening
        double[] ref = Math.abs(dir[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 0, 1};
        double[] u = unitFrom(dir[1] * ref[2] - dir[2] * ref[1],
                dir[2] * ref[0] - dir[0] * ref[2], dir[0] * ref[1] - dir[1] * ref[0]);
        double[] v = {dir[1] * u[2] - dir[2] * u[1], dir[2] * u[0] - dir[0] * u[2], dir[0] * u[1] - dir[1] * u[0]};
        double[] rim = new double[13 * 3], lr = new double[13];
        // 13 points, with k = 12 landing back on k = 0 to close the ring.
        for (int k = 0; k < 13; k++) {
            // The rim radius wobbles three times round, between 0.87 and 1.03 of the top radius,
            // phased by id.
            double a = TAU * k / 12.0, f = rt * (0.95 + 0.08 * Math.sin(a * 3 + id));
            for (int c = 0; c < 3; c++) rim[k * 3 + c] = top[c] + (u[c] * Math.cos(a) + v[c] * Math.sin(a)) * f;
            // Rim tube thickness is 0.2·r, so r = 0.6 gives 0.12.
            lr[k] = 0.12 * r / 0.6;
        }
        roundTube(out, rim, lr, 13, 6, 1f, 1f, 1f, 1f, 0, 0.5);
    }

    // ------------------------------------------------------------- eyes

    /** The single eye spot on the front of the body. */
    private static final class EyeSpot {
        static final MotherShape.Spots SPOT = new MotherShape.Spots(
                new double[] {1.4707963267948965}, new double[] {0.0}, true);
    }

    /**
     * Radius multiplier at (th, ph), used by lumpy; passing null there means 1.
     */
    interface Lump { double at(double th, double ph); }

    /**
     * The eye centre is the eye spot sunk 1.25 below the surface; every eye shell is built around
     * it.
     */
    static void eyeCentre(MotherShape.Pose p, double[] c) {
        EyeSpot.SPOT.position(p, 0, -1.25, c, 0);
    }

    /**
     * The eye: sclera and iris caps facing (lx,ly,lz), an iris glow scaled by
     * {@code open}, upper and lower lids closed by {@code open}, and the
     * orbit band drawn into {@code muscle}.
     */
    static void eye(MotherShape.Pose p, double lx, double ly, double lz, double open,
            Quads eyes, Quads glow, Quads lids, Quads muscle) {
        double[] c = new double[3];
        eyeCentre(p, c);
        double[] look = unitFrom(lx, ly, lz);
        // gaze frame: look, up*, across* where up is world-up projected off the gaze
        double d = look[1];
        double[] up = unitFrom(-look[0] * d, 1.0 - look[1] * d, -look[2] * d);
        // Shells from the inside out: the sclera at radius 2.2 over polar 0..1.9 with 8×20 quads
        // and banded uv, then the iris at 2.2066 over 0..IRIS_A with 3×20 quads and polar uv.
        double[] across = {up[1] * look[2] - up[2] * look[1],
                up[2] * look[0] - up[0] * look[2], up[0] * look[1] - up[1] * look[0]};
        // sclera
        cap(eyes, c[0], c[1], c[2], 2.2, look[0], look[1], look[2],
                across[0], across[1], across[2], 0, 1.9, 8, 20, SCLERA, false, 1f, 1f, 1f, 1f);
        // iris, just above the sclera
        cap(eyes, c[0], c[1], c[2], 2.2066, look[0], look[1], look[2],
                across[0], across[1], across[2], 0, IRIS_A, 3, 20, IRIS, true, 1f, 1f, 1f, 1f);
        // iris glow
        if (open > 0.02 && glow != null) {
            // The glow is grey at level open, so a half-open eye glows at 0.5. Its radius of
            // 2.2132 puts it outside the iris.
            float glowValue = (float) open;
            cap(glow, c[0], c[1], c[2], 2.2132, look[0], look[1], look[2],
                    across[0], across[1], across[2], 0, IRIS_A, 3, 20, IRIS, true, glowValue, glowValue, glowValue, 1f);
        }
        // lids: upper and lower
        double[] front = new double[3];
        // The lid frame follows the body, not the gaze: front is a local direction turned to world
        // by the pose, upl is world up with its front component removed, and side = upl × front.
        p.world(Math.cos(0.1), Math.sin(0.1), 0, front);
        double[] upl = unitFrom(-front[0] * front[1], 1.0 - front[1] * front[1], -front[2] * front[1]);
        double[] side = {upl[1] * front[2] - upl[2] * front[1],
                upl[2] * front[0] - upl[0] * front[2], upl[0] * front[1] - upl[1] * front[0]};
        // 20 segments by 5 rings per lid. g and uv are refilled for the second lid after grid has
        // consumed them.
        int seg = 20, rings = 5, w = seg + 1;
        double[] g = new double[(rings + 1) * w * 3], uv = new double[(rings + 1) * w * 2];
        for (int l = 0; l < 2; l++) {
            boolean top = l == 0;
            double sign = top ? 1.0 : -1.0;
            // The upper lid shell has radius 2.354 and the lower 2.244, both outside the 2.2
            // sclera.
            double r = 2.2 * (top ? 1.07 : 1.02);
            for (int i = 0; i <= rings; i++) {
                for (int j = 0; j <= seg; j++) {
                    // a sweeps the full turn −PI..PI around the lid's pole axis.
                    double a = -Math.PI + TAU * j / seg;
                    // The polar angle runs from the lid's pole out to the edge given by lidEdge,
                    // in 5 steps.
                    double th = MotherShape.lidEdge(open, a, top) * i / rings;
                    double ct = Math.cos(th), st = Math.sin(th), ca = Math.cos(a), sa = Math.sin(a);
                    int idx = i * w + j;
                    for (int cIdx = 0; cIdx < 3; cIdx++) {
                        double vx = front[cIdx] * ca, vy = upl[cIdx] * sign * ct, vz = side[cIdx] * sign * sa;
                        // Point = centre + r·(±upl·cos th + (front·cos a ± side·sin a)·sin th): a
                        // sphere patch around +upl for the upper lid, with upl and side negated
                        // for the lower lid.
                        g[idx * 3 + cIdx] = c[cIdx] + (vy + (vx + vz) * st) * r;
                    }
                    // uv fills the LID box, with u across the segments and v from the pole to the
                    // edge.
                    uv[idx * 2] = LID[0] + (LID[2] - LID[0]) * j / seg;
                    uv[idx * 2 + 1] = LID[1] + (LID[3] - LID[1]) * i / rings;
                }
            }
            grid(lids, g, uv, rings, seg, 1f, 1f, 1f, 1f, null, null, false, c[0], c[1], c[2]);
            // margin: a tube along the lid's edge
            int mn = 17;
            double[] margin = new double[mn * 3], mr = new double[mn];
            for (int j = 0; j < mn; j++) {
                // The margin spans a = −1.75..1.75 in 17 samples, following the lid edge over only
                // part of the turn.
                double a = -1.75 + (2 * 1.75) * j / (mn - 1);
                double th = MotherShape.lidEdge(open, a, top);
                double ct = Math.cos(th), st = Math.sin(th), ca = Math.cos(a), sa = Math.sin(a);
                for (int k = 0; k < 3; k++) {
                    double vx = front[k] * ca, vy = upl[k] * sign * ct, vz = side[k] * sign * sa;
                    // The margin is pushed 0.05 out on the upper lid and 0.02 in on the lower.
                    margin[j * 3 + k] = c[k] + (vy + (vx + vz) * st) * (r + (top ? 0.05 : -0.02));
                }
                // Thickest at 0.11 in the middle and 0.0605 at the ends.
                mr[j] = 0.11 * (0.55 + 0.45 * Math.sin(PI * j / (mn - 1)));
            }
            // Float count before the margin, marking where its vertices start.
            int mv = lids.n;
            roundTube(lids, margin, mr, mn, 6, 0.62f, 0.62f, 0.62f, 1f, 0, 1);
            // remap the margin uvs into the lid texture box
            for (int k = mv; k < lids.n; k += 12) {
                lids.d[k + 3] = (float) (LID[0] + (LID[2] - LID[0]) * lids.d[k + 3]);
                lids.d[k + 4] = (float) (LID[1] + (LID[3] - LID[1]) * lids.d[k + 4]);
            }
        }
        // orbit band around the eye
        bandTube(p, muscle, Bands.ALL[7 + MotherShape.CROSS.length], 0.45);
    }

    // ------------------------------------------------------------- hanging cords

    /**
     * Root and direction of cord i: the anchor's horizontal direction from the
     * centre, tilted upward, placed near the body's outer shell.
     */
    static void cordRoot(MotherShape.Pose p, int i, double ax, double ay, double az,
            double[] root, double[] dir) {
        // Only the anchor's x and z set the heading; its height does not enter.
        double ox = ax - p.cx, oz = az - p.cz;
        double len = Math.max(Math.sqrt(ox * ox + oz * oz), 1.0e-9);
        // Cords 0 and 3 rise more steeply (0.62) than the others (0.35).
        double hang = (i == 0 || i == 3) ? 0.62 : 0.35;
        // vert = √(1 − hang²) keeps dir at unit length; hang 0.62 gives about 0.785.
        double vert = Math.sqrt(1 - hang * hang);
        dir[0] = ox / len * vert; dir[1] = hang; dir[2] = oz / len * vert;
        // The root sits 5.64 (6·0.94) from the pose centre along dir.
        root[0] = p.cx + dir[0] * 6.0 * 0.94;
        root[1] = p.cy + dir[1] * 6.0 * 0.94;
        root[2] = p.cz + dir[2] * 6.0 * 0.94;
    }

    /**
     * Each anchor gets a tapering stalk in muscle, then either a dangling cut end or a sagging
     * rope to the anchor in ropes, plus an optional vein in veins.
     */
    static void cords(MotherShape.Pose p, double[] anchors, int cut, double slack,
            Quads ropes, Quads muscle, Quads veins) {
        double[] root = new double[3], dir = new double[3];
        // anchors holds x,y,z triples; integer division ignores any trailing values short of a
        // full triple.
        for (int i = 0; i < anchors.length / 3; i++) {
            double ax = anchors[i * 3], ay = anchors[i * 3 + 1], az = anchors[i * 3 + 2];
            cordRoot(p, i, ax, ay, az, root, dir);
            // tapering stalk at the cord root
            double[] stump = new double[6 * 3], sr = new double[6];
            for (int s = 0; s < 6; s++) {
                // The stalk runs from 0.5 behind the root to 1.4 ahead of it along dir.
                for (int k = 0; k < 3; k++) stump[s * 3 + k] = root[k] - dir[k] * 0.5 + dir[k] * (1.9 * s / 5.0);
                sr[s] = 1.25 - 0.62 * Math.pow(MotherShape.smooth(0, 1, s / 5.0), 0.7);
            }
            roundTube(muscle, stump, sr, 6, 10, 1f, 1f, 1f, 1f, 0, 1.2);
            // The stalk's last sample is the grip, where the cord starts.
            double grx = stump[15], gry = stump[16], grz = stump[17];
            // Bit i of cut marks cord i as cut; cut = 5 cuts cords 0 and 2.
            if (((cut >> i) & 1) != 0) {
                // cut cord: a short end hanging down from the stalk
                int n = 9;
                double[] pts = new double[n * 3], rad = new double[n];
                for (int s = 0; s < n; s++) {
                    double f = s / 8.0;
                    pts[s * 3] = grx + Math.sin(p.t * 0.05 + i) * 0.25 * f + dir[0] * 0.5 * f;
                    // The cut end drops 2.8 by its tip, sways by up to 0.25 over time and leans
                    // 0.5 along dir.
                    pts[s * 3 + 1] = gry - 2.8 * Math.pow(f, 1.3) + dir[1] * 0.5 * f;
                    pts[s * 3 + 2] = grz + Math.cos(p.t * 0.04 + i) * 0.25 * f + dir[2] * 0.5 * f;
                    // Radius 0.55 at the grip, down to 0.25 at the tip.
                    rad[s] = 0.55 - 0.30 * f;
                }
                roundTube(ropes, pts, rad, n, 8, 1f, 1f, 1f, 1f, 0, 1.0);
            } else {
                double ex = grx, ey = gry, ez = grz;
                double dx = ax - ex, dy = ay - ey, dz = az - ez;
                // Sagging, swaying cord to the anchor; the sag eases on the
                // beat and when hard.
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // With dist 10, slack 0, beat 0 and hard 0 this gives 0.6; a full beat removes 25%
                // and full hard 80%.
                double sag = (0.06 + 0.25 * slack) * dist
                        * (1.0 - 0.25 * p.beat) * (1.0 - 0.8 * p.hard);
                // A horizontal unit vector across the cord, used as the sway direction; a purely
                // vertical cord gives a zero vector and so no sway.
                double[] side = unitFrom(-dz, 0.0, dx);
                final int STEPS = 20;
                double[] pts = new double[(STEPS + 1) * 3], rad = new double[STEPS + 1];
                for (int s = 0; s <= STEPS; s++) {
                    double f = (double) s / STEPS;
                    // Sway and sag both use 4f(1−f), which is zero at the ends and 1 at the
                    // middle, so the midpoint drops by exactly sag and swings by at most 0.12.
                    double sway = 0.12 * Math.sin(p.t * 0.09 + i * 1.7 + f * 6.0) * 4.0 * f * (1 - f);
                    pts[s * 3] = ex + dx * f + side[0] * sway;
                    pts[s * 3 + 1] = ey + dy * f - sag * 4.0 * f * (1 - f);
                    pts[s * 3 + 2] = ez + dz * f + side[2] * sway;
                    // tapering, with a ripple along the length
                    rad[s] = (0.56 - 0.12 * f) * (1.0 + 0.07 * Math.sin(f * dist * 2.3 + i));
                }
                // v runs 0..dist/3, so longer cords repeat the texture more times.
                roundTube(ropes, pts, rad, STEPS + 1, 8, 1f, 1f, 1f, 1f, 0, dist / 3.0);
                if (veins != null) {
                    // vein spiralling along the root half of the cord
                    int n = (int) ((STEPS + 1) * 0.55);
                    double[] vein = new double[n * 3], vr = new double[n];
                    for (int s = 0; s < n; s++) {
                        // The tangent comes from neighbouring cord samples, clamped at the ends.
                        int s0 = Math.max(0, s - 1), s1 = Math.min(STEPS, s + 1);
                        double[] t = unitFrom(pts[s1 * 3] - pts[s0 * 3], pts[s1 * 3 + 1] - pts[s0 * 3 + 1],
                                pts[s1 * 3 + 2] - pts[s0 * 3 + 2]);
                        // uu is world up with the tangent component removed and ww = t × uu;
                        // together they span the cord's cross-section.
                        double[] uu = unitFrom(-t[0] * t[1], 1.0 - t[1] * t[1], -t[2] * t[1]);
                        double[] ww = {t[1] * uu[2] - t[2] * uu[1],
                                t[2] * uu[0] - t[0] * uu[2], t[0] * uu[1] - t[1] * uu[0]};
                        // The angle grows with distance along the cord, so longer cords wind more
                        // turns, and + i offsets each cord.
                        double a = (double) s / STEPS * dist * 1.1 + i;
                        for (int k = 0; k < 3; k++) {
                            // Placed 2% outside the cord's radius at that sample.
                            vein[s * 3 + k] = pts[s * 3 + k] + (uu[k] * Math.cos(a) + ww[k] * Math.sin(a)) * rad[s] * 1.02;
                        }
                        // Radius 0.14 at the root tapers to about 0.064 at the last point; max(1,
                        // n) guards against n = 0.
                        vr[s] = 0.14 * (1.0 - 0.6 * s / Math.max(1, n));
                    }
                    roundTube(veins, vein, vr, n, 5, 0.50f, 0.26f, 0.42f, 1f, 0, 1);
                }
            }
        }
    }

    // ------------------------------------------------------------- flaps

    /** Skin flaps along the tear edge, curling outward as the split opens. */
    static void flaps(MotherShape.Pose p, Quads out) {
        if (p.split <= 0.0) return;
        double[] e = new double[3];
        final int RINGS = 5, SEG = 3;
        for (int k = 0; k < FLAPS; k++) {
            // Flap k starts at azimuth TAU·k/7 + 0.2 and covers a fixed arc.
            double th0 = TAU * k / FLAPS + 0.2, arc = 0.7180783208205241;
            double[][] prev = null;
            for (int r = 0; r <= RINGS; r++) {
                double f = (double) r / RINGS;
                // A fresh row array each step, so prev keeps the previous row's values.
                double[][] row = new double[SEG + 1][8]; // px py pz nx ny nz u v
                for (int s = 0; s <= SEG; s++) {
                    double th = th0 + arc * s / SEG;
                    // The base point lies on the tear edge at this azimuth, with no lift.
                    double psi = MotherShape.tear(p, th);
                    MotherShape.surface(p, psi, th, 0.0, e);
                    double[] ow = unitFrom(e[0] - p.cx, e[1] - p.cy, e[2] - p.cz);
                    double ox = ow[0], oy = ow[1], oz = ow[2];
                    // curl grows with the split and with distance from the edge, where f = 0.
                    double curl = p.split * f;
                    row[s][0] = e[0] + ox * 1.6 * curl;
                    // The outward push is 1.6·curl and the vertical lift 0.8·curl − 1.6·curl²:
                    // curl 0.25 rises 0.1, curl 0.5 returns to 0, and curl 1 drops 0.8.
                    row[s][1] = e[1] + oy * 1.6 * curl + (0.8 * curl - 1.6 * curl * curl);
                    row[s][2] = e[2] + oz * 1.6 * curl;
                    // The normal is the outward direction at the base point, not the flap's own
                    // surface normal.
                    row[s][3] = ox; row[s][4] = oy; row[s][5] = oz;
                    row[s][6] = s / (double) SEG;
                    // v runs 0.2..0.5 from the edge to the tip, and u runs 0..1 across.
                    row[s][7] = 0.2 + 0.3 * f;
                }
                // Quads join each row to the one before it, and the first row only seeds prev.
                // That gives 5×3 = 15 quads per flap and 105 for all seven.
                if (prev != null) {
                    for (int s = 0; s < SEG; s++) {
                        flapVertex(out, prev[s]); flapVertex(out, row[s]);
                        flapVertex(out, row[s + 1]); flapVertex(out, prev[s + 1]);
                    }
                }
                prev = row;
            }
        }
    }

    private static void flapVertex(Quads out, double[] v) {
        // Fixed colour (0.85, 0.72, 0.72); the row stores the normal at 3..5 and u,v at 6 and 7.
        out.v(v[0], v[1], v[2], v[6], v[7], 0.85f, 0.72f, 0.72f, 1f, v[3], v[4], v[5]);
    }

    // ------------------------------------------------------------- the heart

    /**
     * The heart above the opened sac, growing with the split and swelling on
     * the beat, with a winding vessel and two vessel stumps.
     *
     * @return {x,y,z,size}, or null before the split
     */
    static double[] heart(MotherShape.Pose p, Quads out, Quads vessels, Quads inner) {
        if (p.split <= 0.0) return null;
        // Size reaches 2.6 once split ≥ 2/3, swells 12% on a full beat and shrinks by up to 9.6%
        // with draw. Split 0.4 with beat 0 and draw 0 gives 2.6·0.6 = 1.56.
        double size = 2.6 * Math.min(1.0, p.split * 1.5) * (1.0 + 0.12 * p.beat) * (1.0 - 0.096 * p.draw);
        // The centre sits 2.7 above the pose centre.
        double ox = p.cx, oy = p.cy + 2.7, oz = p.cz;
        // axes tilted forward by 0.35 rad
        double ca = Math.cos(0.35), sa = Math.sin(0.35);
        // f and u are forward and up rotated by 0.35 about the side axis. When (fx, fz) has unit
        // length, f·u = sa·ca·(fx² + fz²) − sa·ca = 0, so the axes stay orthogonal.
        double[] f = {p.fx * ca, -sa, p.fz * ca};
        double[] u = {p.fx * sa, ca, p.fz * sa};
        double[] s = {p.sx, 0.0, p.sz};
        // 16 rings by 24 segments, with u repeating twice around.
        int rings = 16, seg = 24, w = seg + 1;
        double[] g = new double[(rings + 1) * w * 3], uv = new double[(rings + 1) * w * 2];
        for (int i = 0; i <= rings; i++) {
            for (int j = 0; j <= seg; j++) {
                double th = PI * i / rings, ph = TAU * j / seg;
                heartPoint(ox, oy, oz, f, u, s, th, ph, size, 0, g, (i * w + j) * 3);
                uv[(i * w + j) * 2] = j / (double) seg * 2.0;
                uv[(i * w + j) * 2 + 1] = (double) i / rings;
            }
        }
        // Fallback normals at the poles point away from the heart centre.
        grid(out, g, uv, rings, seg, 1f, 1f, 1f, 1f, null, null, false, ox, oy, oz);
        if (vessels != null) {
            // vessel winding over the surface
            double[] arch = new double[13 * 3], archR = new double[13];
            for (int i = 0; i < 13; i++) {
                // th runs 0.4..2.6 while ph climbs with it (0.3 + 0.5·th), so the vessel winds
                // across the surface, lifted 0.04 above it.
                double th = 0.4 + 2.2 * i / 12.0;
                heartPoint(ox, oy, oz, f, u, s, th, 0.3 + 0.5 * th, size, 0.04, arch, i * 3);
                // Radius 0.16, tapering to 0.08.
                archR[i] = 0.16 * (1.0 - 0.5 * i / 12.0);
            }
            roundTube(vessels, arch, archR, 13, 6, 1f, 1f, 1f, 1f, 0, 2.0);
            // two vessel stumps
            double[][] feet = {{0.22, 2.5, 1.3, 0.5}, {0.34, 4.3, 1.0, 0.42}};
            double[] base = new double[3];
            for (double[] sp : feet) {
                // The foot is sunk 0.15 into the heart surface.
                heartPoint(ox, oy, oz, f, u, s, sp[0], sp[1], size, -0.15, base, 0);
                double[] outward = unitFrom(base[0] - ox, base[1] - oy, base[2] - oz);
                // The outward direction is leaned toward the heart's up axis by 1.2, then
                // renormalised.
                outward = unitFrom(outward[0] + u[0] * 1.2, outward[1] + u[1] * 1.2, outward[2] + u[2] * 1.2);
                stump(vessels, inner, base, outward, sp[2], sp[3], p.beat, sp[1]);
            }
        }
        // Returns a new array holding the heart's centre and current size.
        return new double[] {ox, oy, oz, size};
    }

    /** Heart surface point for spherical angles (th from the u axis, ph around it). */
    private static void heartPoint(double ox, double oy, double oz,
            double[] f, double[] u, double[] s, double th, double ph, double size,
            double lift, double[] out, int o) {
        // The local direction has th measured from u and ph starting at f: (sin th cos ph, cos th,
        // sin th sin ph), mapped onto f, u and s.
        double st = Math.sin(th), lx = st * Math.cos(ph), ly = Math.cos(th), lz = st * Math.sin(ph);
        // The radius comes from the heart shape plus lift, so a negative lift sinks the point.
        double r = MotherShape.heartRadius(th, ph, size) + lift;
        out[o] = ox + (f[0] * lx + u[0] * ly + s[0] * lz) * r;
        out[o + 1] = oy + (f[1] * lx + u[1] * ly + s[1] * lz) * r;
        out[o + 2] = oz + (f[2] * lx + u[2] * ly + s[2] * lz) * r;
    }

    // ------------------------------------------------------------- lumps

    /**
     * Ellipsoid with half-axes (sx,sy,sz) along side, up and front, its
     * radius scaled by an optional lump function.
     */
    static void lumpy(Quads out, double cx, double cy, double cz,
            double ux, double uy, double uz, double fx, double fy, double fz,
            double sx, double sy, double sz, int rings, int seg, Lump lump,
            double uScale, double vScale, float r, float gr, float b, float a,
            Skip skip) {
        // side axis = f x u
        double hx = fy * uz - fz * uy, hy = fz * ux - fx * uz, hz = fx * uy - fy * ux;
        // The side axis h = f × u takes sx, u takes sy and f takes sz. When f and u are unit and
        // perpendicular, the three axes are orthonormal.
        int w = seg + 1;
        double[] g = new double[(rings + 1) * w * 3], uv = new double[(rings + 1) * w * 2];
        for (int i = 0; i <= rings; i++) {
            double th = PI * i / rings, st = Math.sin(th), ct = Math.cos(th);
            for (int j = 0; j <= seg; j++) {
                double ph = TAU * j / seg;
                // lump scales all three half-axes at this angle; null leaves a plain ellipsoid.
                double lump_ = lump == null ? 1.0 : lump.at(th, ph);
                // th = 0 is the +u pole; sx 1, sy 2, sz 1 with no lump put the poles 2 along ±u.
                double fs = st * Math.cos(ph) * sx * lump_, fu = ct * sy * lump_, ff = st * Math.sin(ph) * sz * lump_;
                int o = (i * w + j) * 3;
                g[o] = cx + hx * fs + ux * fu + fx * ff;
                g[o + 1] = cy + hy * fs + uy * fu + fy * ff;
                g[o + 2] = cz + hz * fs + uz * fu + fz * ff;
                // uScale and vScale repeat the texture around and down.
                uv[(i * w + j) * 2] = j / (double) seg * uScale;
                uv[(i * w + j) * 2 + 1] = (double) i / rings * vScale;
            }
        }
        // Colour, skip and the pole fallback centre pass straight through to grid, unflipped.
        grid(out, g, uv, rings, seg, r, gr, b, a, null, skip, false, cx, cy, cz);
    }
}
