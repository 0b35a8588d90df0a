/*
 * Geometry helpers over raw float arrays. A single vector is a float[3]. Grid arrays are flattened
 * row-major with three floats per position or normal and two per UV. Every drawing helper emits
 * quads as four consecutive `vertex` calls to a MeshSink. `gridNormals` fills the normal array
 * that `grid` then reads, while `tube` builds its own ring frames and normals. Many vector
 * operations write into caller-supplied arrays instead of allocating new ones.
 */
package com.pelnovex.binding.viscera.heart.client;

/** Stateless mesh helpers. Positions, normals, UVs and colors go out through a {@link MeshSink}. */
final class Meshes {
    private Meshes() {}

    /**
     * Emits (rows-1)·(cols-1) quads. With cols 4, the first quad uses vertices 0, 4, 5 and 1 in
     * that order, and `flip` reverses this order to reverse the winding.
     */
    static void grid(MeshSink sink, int rows, int cols, float[] pos, float[] nrm, float[] uv, int argb, boolean flip) {
        for (int i = 0; i < rows - 1; i++) {
            for (int k = 0; k < cols - 1; k++) {
                int a = i * cols + k;
                int b = (i + 1) * cols + k;
                int c = (i + 1) * cols + k + 1;
                int d = i * cols + k + 1;
                if (flip) {
                    put(sink, pos, nrm, uv, d, argb);
                    put(sink, pos, nrm, uv, c, argb);
                    put(sink, pos, nrm, uv, b, argb);
                    put(sink, pos, nrm, uv, a, argb);
                } else {
                    put(sink, pos, nrm, uv, a, argb);
                    put(sink, pos, nrm, uv, b, argb);
                    put(sink, pos, nrm, uv, c, argb);
                    put(sink, pos, nrm, uv, d, argb);
                }
            }
        }
    }

    private static void put(MeshSink sink, float[] pos, float[] nrm, float[] uv, int i, int argb) {
        sink.vertex(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2],
            uv[i * 2], uv[i * 2 + 1], argb, nrm[i * 3], nrm[i * 3 + 1], nrm[i * 3 + 2]);
    }

    /** Per-vertex normals from neighbour differences. Columns wrap around the seam; where the
     *  surface is degenerate the normal points away from (cx, cy, cz). */
    static void gridNormals(int rows, int cols, float[] pos, float[] nrm, float cx, float cy, float cz) {
        float[] ta = new float[3], tb = new float[3], c = new float[3];
        for (int i = 0; i < rows; i++) {
            for (int k = 0; k < cols; k++) {
                // Treats the last column as a copy of the first. Stepping past the end goes to
                // column 1 and stepping before 0 goes to cols-2, so with cols 9, k=8 uses 1 and
                // k=0 uses 7.
                int kp = k + 1 < cols ? k + 1 : 1;
                int km = k - 1 >= 0 ? k - 1 : cols - 2;
                // At the first and last rows the difference is one-sided, because the row index is
                // clamped.
                int ip = Math.min(rows - 1, i + 1);
                int im = Math.max(0, i - 1);
                diff(pos, i * cols + kp, i * cols + km, ta);
                diff(pos, ip * cols + k, im * cols + k, tb);
                // The order tb × ta decides which side the normal faces.
                cross(tb, ta, c);

                int j = (i * cols + k) * 3;
                float len = length(c);
                // The cross product vanishes where neighbouring points coincide, such as a pole
                // that collapses to one point.
                if (len < 1e-6f) {
                    c[0] = pos[j] - cx;
                    c[1] = pos[j + 1] - cy;
                    c[2] = pos[j + 2] - cz;
                    len = Math.max(1e-6f, length(c));
                }
                nrm[j] = c[0] / len;
                nrm[j + 1] = c[1] / len;
                nrm[j + 2] = c[2] / len;
            }
        }
    }

    /**
     * Sweeps {@code pts.length} rings along {@code pts}, {@code sides+1} verts each, parallel-
     * transport frame. {@code colors} (per point, or null) overrides {@code argb}.
     */
    static void tube(MeshSink sink, float[][] pts, float[] radii, int sides,
                     float u0, float u1, float v0, float v1, int argb, int[] colors) {
        int n = pts.length;
        // Fewer than two points cannot form a segment, so nothing is emitted.
        if (n < 2) return;

        float[][] tg = new float[n][3], nm = new float[n][3], bn = new float[n][3];
        float[] vAt = new float[n];
        for (int i = 0; i < n; i++) {
            // Central difference for inner points and one-sided differences at the two ends.
            float[] prev = pts[Math.max(0, i - 1)];
            float[] next = pts[Math.min(n - 1, i + 1)];
            sub(next, prev, tg[i]);
            // Repeated points give a zero tangent, which is replaced by +Y.
            if (length(tg[i]) < 1e-6f) {
                tg[i][0] = 0f;
                tg[i][1] = 1f;
                tg[i][2] = 0f;
            }
            normalize(tg[i]);
            // Cumulative arc length, later divided by the total to spread V along the tube.
            if (i > 0) vAt[i] = vAt[i - 1] + distance(pts[i], pts[i - 1]);
        }

        // First frame: project whichever axis isn't nearly parallel to the tangent onto its normal plane.
        float[] ref = Math.abs(tg[0][0]) < 0.9f ? new float[]{1f, 0f, 0f} : new float[]{0f, 0f, 1f};
        float d0 = dot(ref, tg[0]);
        nm[0] = new float[]{ref[0] - tg[0][0] * d0, ref[1] - tg[0][1] * d0, ref[2] - tg[0][2] * d0};
        normalize(nm[0]);
        cross(tg[0], nm[0], bn[0]);

        // Carry the previous frame forward, removing only the part along the new tangent, so the
        // rings don't twist.
        for (int i = 1; i < n; i++) {
            float[] p = nm[i - 1];
            float d = dot(p, tg[i]);
            nm[i] = new float[]{p[0] - tg[i][0] * d, p[1] - tg[i][1] * d, p[2] - tg[i][2] * d};
            // If the new tangent is parallel to the previous normal, the previous normal is kept.
            if (length(nm[i]) < 1e-6f) nm[i] = p.clone();
            normalize(nm[i]);
            cross(tg[i], nm[i], bn[i]);
        }

        // The floor avoids a division by zero when all points coincide.
        float total = Math.max(1e-4f, vAt[n - 1]);
        // Each ring has sides+1 vertices. The last lies on the first so that U can run from u0 to
        // u1 without wrapping.
        float[][] ringA = new float[sides + 1][3], outA = new float[sides + 1][3];
        float[][] ringB = new float[sides + 1][3], outB = new float[sides + 1][3];
        ringAt(pts[0], nm[0], bn[0], radii[0], sides, ringA, outA);

        for (int i = 0; i < n - 1; i++) {
            ringAt(pts[i + 1], nm[i + 1], bn[i + 1], radii[i + 1], sides, ringB, outB);
            float va = v0 + (v1 - v0) * vAt[i] / total;
            float vb = v0 + (v1 - v0) * vAt[i + 1] / total;
            // `colors` and `radii` are indexed per point and must have at least n entries.
            int ca = colors != null ? colors[i] : argb;
            int cb = colors != null ? colors[i + 1] : argb;

            for (int k = 0; k < sides; k++) {
                float ua = u0 + (u1 - u0) * k / sides;
                float ub = u0 + (u1 - u0) * (k + 1) / sides;
                vertex(sink, ringA[k], outA[k], ua, va, ca);
                vertex(sink, ringA[k + 1], outA[k + 1], ub, va, ca);
                vertex(sink, ringB[k + 1], outB[k + 1], ub, vb, cb);
                vertex(sink, ringB[k], outB[k], ua, vb, cb);
            }
            // Swaps the buffers so the ring just built becomes the start of the next segment,
            // without allocating.
            float[][] t;
            t = ringA;
            ringA = ringB;
            ringB = t;
            t = outA;
            outA = outB;
            outB = t;
        }
    }

    private static void ringAt(float[] c, float[] nmv, float[] bnv, float r, int sides,
                               float[][] ringOut, float[][] outOut) {
        for (int k = 0; k <= sides; k++) {
            // k = sides gives an angle of 2π, the same position as k = 0.
            double ang = k * Math.PI * 2d / sides;
            float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
            float ox = nmv[0] * cs + bnv[0] * sn;
            float oy = nmv[1] * cs + bnv[1] * sn;
            float oz = nmv[2] * cs + bnv[2] * sn;
            outOut[k][0] = ox;
            outOut[k][1] = oy;
            outOut[k][2] = oz;
            ringOut[k][0] = c[0] + ox * r;
            ringOut[k][1] = c[1] + oy * r;
            ringOut[k][2] = c[2] + oz * r;
        }
    }

    static void vertex(MeshSink sink, float[] p, float[] n, float u, float v, int argb) {
        sink.vertex(p[0], p[1], p[2], u, v, argb, n[0], n[1], n[2]);
    }

    static void quad(MeshSink sink, float[] a, float[] b, float[] c, float[] d,
                     float[] n, float[] uv, int argb) {
        sink.vertex(a[0], a[1], a[2], uv[0], uv[1], argb, n[0], n[1], n[2]);
        sink.vertex(b[0], b[1], b[2], uv[2], uv[3], argb, n[0], n[1], n[2]);
        sink.vertex(c[0], c[1], c[2], uv[4], uv[5], argb, n[0], n[1], n[2]);
        sink.vertex(d[0], d[1], d[2], uv[6], uv[7], argb, n[0], n[1], n[2]);
    }

    /** Cubic Hermite interpolation between two points with their tangents. */
    static float[] hermite(float[] p0, float[] m0, float[] p1, float[] m1, float t) {
        // Hermite basis weights: t = 0 returns p0 and t = 1 returns p1, while m0 and m1 set the
        // direction of the curve at each end.
        float t2 = t * t, t3 = t2 * t;
        float h00 = 2f * t3 - 3f * t2 + 1f, h10 = t3 - 2f * t2 + t;
        float h01 = -2f * t3 + 3f * t2, h11 = t3 - t2;
        return new float[]{
            h00 * p0[0] + h10 * m0[0] + h01 * p1[0] + h11 * m1[0],
            h00 * p0[1] + h10 * m0[1] + h01 * p1[1] + h11 * m1[1],
            h00 * p0[2] + h10 * m0[2] + h01 * p1[2] + h11 * m1[2]};
    }

    static float[] v(float x, float y, float z) {
        return new float[]{x, y, z};
    }

    static void sub(float[] a, float[] b, float[] out) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        out[2] = a[2] - b[2];
    }

    private static void diff(float[] pos, int i, int j, float[] out) {
        out[0] = pos[i * 3] - pos[j * 3];
        out[1] = pos[i * 3 + 1] - pos[j * 3 + 1];
        out[2] = pos[i * 3 + 2] - pos[j * 3 + 2];
    }

    static void cross(float[] a, float[] b, float[] out) {
        float x = a[1] * b[2] - a[2] * b[1],
            y = a[2] * b[0] - a[0] * b[2],
            z = a[0] * b[1] - a[1] * b[0];
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }

    static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    static float length(float[] a) {
        return (float) Math.sqrt(dot(a, a));
    }

    static float distance(float[] a, float[] b) {
        float x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    static void normalize(float[] a) {
        float l = length(a);
        // Vectors shorter than 1e-8 are left unchanged instead of being divided by almost zero.
        if (l > 1e-8f) {
            a[0] /= l;
            a[1] /= l;
            a[2] /= l;
        }
    }

    static float[] normalized(float x, float y, float z) {
        float[] a = {x, y, z};
        normalize(a);
        return a;
    }

    static float smoothstep(float e0, float e1, float x) {
        // Clamps the position to [0, 1] before easing: e0 0, e1 2 and x 1 give t = 0.5 and a
        // result of 0.5.
        float t = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0)));
        return t * t * (3f - 2f * t);
    }

    static float clamp(float x, float lo, float hi) {
        return Math.max(lo, Math.min(hi, x));
    }

    /**
     * The parameter comes first: lerp(0.25, 2, 6) is 3.
     */
    static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    static float sin(float a) {
        return (float) Math.sin(a);
    }

    static float cos(float a) {
        return (float) Math.cos(a);
    }

    /** Opaque greyscale ARGB for a brightness level in [0, 1]. */
    static int gray(float level) {
        // Level 0.5 gives 127, so the colour is 0xff7f7f7f.
        int l = (int) (clamp(level, 0f, 1f) * 255f);
        return 0xff000000 | l << 16 | l << 8 | l;
    }
}
