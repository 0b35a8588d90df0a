package com.pelnovex.binding.summon.heart.client;

import com.pelnovex.binding.viscera.heart.client.MeshSink;

/**
 * Shared quad mesh builders (position + normal + uv + color), emitted into a
 * {@link MeshSink}. Grids get smooth analytic normals; tubes and swept rings
 * follow a spine with per-point frames.
 */
public final class StageMeshes {
    public static final float PI = (float) Math.PI;
    public static final float TAU = (float) (Math.PI * 2.0);

    private StageMeshes() {
    }

    /* ---- grid surface ---- */

    /**
     * Emit one quad per grid cell. {@code gcol[i]} packed color per vertex (or
     * {@code baseColour} when null). {@code innerFacing} reverses the winding
     * and flips the normals.
     */
    public static void grid(MeshSink sink, int gu, int gv, float[] pos, float[] n, float[] uv, int baseColour,
            int[] gcol, boolean innerFacing) {
        // Vertex (i, j) is stored at index i * gv + j, so pos and n need gu * gv * 3 floats and uv
        // needs gu * gv * 2. If gu or gv is below 2, nothing is emitted.
        for (int i = 0; i < gu - 1; i++) {
            for (int j = 0; j < gv - 1; j++) {
                int a = i * gv + j;
                int b = (i + 1) * gv + j;
                int c = (i + 1) * gv + j + 1;
                int d = i * gv + j + 1;
                // The inner side reverses a-b-c-d and negates the normals in put, so the same grid
                // can be drawn from inside.
                if (innerFacing) {
                    put(sink, pos, n, uv, d, gcol == null ? baseColour : gcol[d], true);
                    put(sink, pos, n, uv, c, gcol == null ? baseColour : gcol[c], true);
                    put(sink, pos, n, uv, b, gcol == null ? baseColour : gcol[b], true);
                    put(sink, pos, n, uv, a, gcol == null ? baseColour : gcol[a], true);
                } else {
                    put(sink, pos, n, uv, a, gcol == null ? baseColour : gcol[a], false);
                    put(sink, pos, n, uv, b, gcol == null ? baseColour : gcol[b], false);
                    put(sink, pos, n, uv, c, gcol == null ? baseColour : gcol[c], false);
                    put(sink, pos, n, uv, d, gcol == null ? baseColour : gcol[d], false);
                }
            }
        }
    }

    private static void put(MeshSink sink, float[] pos, float[] n, float[] uv, int i, int colour, boolean inner) {
        float mul = inner ? -1F : 1F;
        sink.vertex(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2], uv[i * 2], uv[i * 2 + 1], colour,
                n[i * 3] * mul, n[i * 3 + 1] * mul, n[i * 3 + 2] * mul);
    }

    /**
     * Compute smooth normals for a regular grid from central differences along
     * both grid directions, wrapping around the seam when {@code wrap}. The
     * normals are normalized; degenerate ones point away from the given centre.
     */
    public static void gridNormals(int gu, int gv, float[] pos, float[] n, boolean wrap, float ccx, float ccy, float ccz) {
        float[] du = new float[3];
        float[] dv = new float[3];
        float[] c = new float[3];
        for (int i = 0; i < gu; i++) {
            for (int j = 0; j < gv; j++) {
                int j0;
                int j1;
                if (wrap) {
                    // Wrapped grids need the first and last columns to be the same points. The
                    // last column reads column 1 and column 0 reads column gv - 2, so the
                    // duplicate is never differenced against itself. For example, with gv = 9,
                    // column 8 uses columns 1 and 7.
                    j0 = j + 1 < gv ? j + 1 : 1;      // skip seam column duplicates
                    j1 = j - 1 >= 0 ? j - 1 : gv - 2;
                } else {
                    j0 = Math.min(gv - 1, j + 1);
                    j1 = Math.max(0, j - 1);
                }
                int i0 = Math.min(gu - 1, i + 1);
                int i1 = Math.max(0, i - 1);
                diff(pos, i * gv + j0, i * gv + j1, du);
                diff(pos, i0 * gv + j, i1 * gv + j, dv);
                // dv x du sets the facing. Swapping the operands flips every normal.
                cross(dv, du, c);

                int k = (i * gv + j) * 3;
                float len = length(c);
                // A collapsed row, such as a sphere pole where every column is the same point,
                // gives a zero cross product.
                if (len < 1e-6F) {
                    // Pole/degenerate: point radially from the supplied centre.
                    c[0] = pos[k] - ccx;
                    c[1] = pos[k + 1] - ccy;
                    c[2] = pos[k + 2] - ccz;
                    len = Math.max(1e-6F, length(c));
                }
                n[k] = c[0] / len;
                n[k + 1] = c[1] / len;
                n[k + 2] = c[2] / len;
            }
        }
    }

    /* ---- tube ---- */

    /**
     * Emit a tube along spine points {@code p} with per-point radius {@code r}.
     * u spans {@code uStart..uEnd} around the circumference over {@code sides};
     * v runs along the spine {@code vStart..vEnd}.
     */
    public static void tube(MeshSink sink, float[][] p, float[] r, int sides, float uStart, float uEnd,
            float vStart, float vEnd, int baseColour, int[] gcol) {
        int n = p.length;
        if (n < 2) return;

        float[][] T = new float[n][3];
        float[][] N = new float[n][3];
        float[][] B = new float[n][3];
        float[] arc = new float[n];

        for (int i = 0; i < n; i++) {
            // End points use a one-sided difference. Repeated points fall back to +Y.
            float[] pa = p[Math.max(0, i - 1)];
            float[] pb = p[Math.min(n - 1, i + 1)];
            sub(pb, pa, T[i]);
            if (length(T[i]) < 1e-6F) T[i] = new float[] {0, 1, 0};
            normalize(T[i]);
            if (i > 0) arc[i] = arc[i - 1] + distance(p[i], p[i - 1]);
        }

        // Parallel-transport frame so rings don't twist along the spine.
        float[] up = Math.abs(T[0][0]) < 0.9F ? new float[] {1, 0, 0} : new float[] {0, 0, 1};
        float d0 = dot(up, T[0]);
        N[0] = new float[] {up[0] - T[0][0] * d0, up[1] - T[0][1] * d0, up[2] - T[0][2] * d0};
        normalize(N[0]);
        cross(T[0], N[0], B[0]);
        for (int i = 1; i < n; i++) {
            float[] prev = N[i - 1];
            float dd = dot(prev, T[i]);
            N[i] = new float[] {prev[0] - T[i][0] * dd, prev[1] - T[i][1] * dd, prev[2] - T[i][2] * dd};
            // If T[i] is parallel to the previous N, the projection vanishes. The previous N is
            // kept so the frame stays defined.
            if (length(N[i]) < 1e-6F) N[i] = prev.clone();
            normalize(N[i]);
            cross(T[i], N[i], B[i]);
        }

        // Delegate to the frame variant with a circular cross-section.
        float[] radii = new float[n];
        for (int i = 0; i < n; i++) {
            radii[i] = r[i];
        }
        rings(sink, p, N, B, radii, radii, arc, sides, uStart, uEnd, vStart, vEnd, baseColour, gcol);
    }

    /**
     * Emit a swept cross-section along spine {@code p} using per-point frames
     * {@code N},{@code B} and per-point elliptical radii {@code rx*N + ry*B}.
     * u spans {@code uStart..uEnd} over {@code sides}; v runs
     * {@code vStart..vEnd} along the spine.
     */
    public static void rings(MeshSink sink, float[][] p, float[][] N, float[][] B, float[] rx, float[] ry,
            float[] arc, int sides, float uStart, float uEnd, float vStart, float vEnd, int baseColour, int[] gcol) {
        int n = p.length;
        // The floor stops a division by zero when every spine point is the same. Then every v
        // equals vStart.
        float totalArc = Math.max(1e-4F, arc[n - 1]);

        // If the caller's N/B orientation makes the natural ring winding face
        // inward, reverse each quad's winding so triangles face out.
        float[] cr = new float[3];
        float[] fwd = new float[3];
        cross(N[0], B[0], cr);
        sub(p[Math.min(1, n - 1)], p[0], fwd);
        boolean swap = dot(cr, fwd) < 0;

        // There are sides + 1 points so the last point repeats the first position while carrying u
        // = uEnd at the seam.
        float[][] ring0 = new float[sides + 1][3];
        float[][] nor0 = new float[sides + 1][3];
        float[][] ring1 = new float[sides + 1][3];
        float[][] nor1 = new float[sides + 1][3];

        ringAt(p[0], N[0], B[0], rx[0], ry[0], sides, ring0, nor0);
        for (int i = 0; i < n - 1; i++) {
            ringAt(p[i + 1], N[i + 1], B[i + 1], rx[i + 1], ry[i + 1], sides, ring1, nor1);
            float v0 = vStart + (vEnd - vStart) * arc[i] / totalArc;
            float v1 = vStart + (vEnd - vStart) * arc[i + 1] / totalArc;
            // Here gcol holds one colour per spine point, not per grid vertex as in grid.
            int c0 = gcol != null ? gcol[i] : baseColour;
            int c1 = gcol != null ? gcol[i + 1] : baseColour;

            for (int j = 0; j < sides; j++) {
                float u0 = uStart + (uEnd - uStart) * j / sides;
                float u1 = uStart + (uEnd - uStart) * (j + 1) / sides;
                if (swap) {
                    vertex(sink, ring0[j], nor0[j], u0, v0, c0);
                    vertex(sink, ring1[j], nor1[j], u0, v1, c1);
                    vertex(sink, ring1[j + 1], nor1[j + 1], u1, v1, c1);
                    vertex(sink, ring0[j + 1], nor0[j + 1], u1, v0, c0);
                } else {
                    vertex(sink, ring0[j], nor0[j], u0, v0, c0);
                    vertex(sink, ring0[j + 1], nor0[j + 1], u1, v0, c0);
                    vertex(sink, ring1[j + 1], nor1[j + 1], u1, v1, c1);
                    vertex(sink, ring1[j], nor1[j], u0, v1, c1);
                }
            }

            // Swap the buffers, not copy them, so each ring is computed only once and becomes
            // ring0 for the next segment.
            float[][] tr = ring0;
            ring0 = ring1;
            ring1 = tr;
            tr = nor0;
            nor0 = nor1;
            nor1 = tr;
        }
    }

    /** Place an ellipse at frame centre {@code c}: P = c + rx*N*cos + ry*B*sin. */
    private static void ringAt(float[] c, float[] N, float[] B, float rx, float ry, int sides,
            float[][] ring, float[][] nor) {
        for (int j = 0; j <= sides; j++) {
            double ang = j * Math.PI * 2.0 / sides;
            float co = (float) Math.cos(ang);
            float si = (float) Math.sin(ang);
            ring[j][0] = c[0] + N[0] * co * rx + B[0] * si * ry;
            ring[j][1] = c[1] + N[1] * co * rx + B[1] * si * ry;
            ring[j][2] = c[2] + N[2] * co * rx + B[2] * si * ry;
            // Ellipse outward normal: divide offset by (rx,ry) squared, then normalize.
            nor[j][0] = (N[0] * co * ry + B[0] * si * rx);
            nor[j][1] = (N[1] * co * ry + B[1] * si * rx);
            nor[j][2] = (N[2] * co * ry + B[2] * si * rx);
            normalize(nor[j]);
        }
    }

    /**
     * Emit a cone: ring at {@code base} of {@code radius} around
     * {@code axisUnit}, tapering to a point at {@code base + axisUnit*length}.
     * v runs {@code vRing..vTip}.
     */
    public static void cone(MeshSink sink, float[] base, float[] axisUnit, float radius, float length, int sides,
            float uStart, float uEnd, float vRing, float vTip, int colour) {
        float[] u = Math.abs(axisUnit[1]) < 0.9F ? new float[] {0, 1, 0} : new float[] {1, 0, 0};
        float[] a = new float[3];
        // b is unit length only if axisUnit is unit length, because a is normalized but b is not.
        float[] b = new float[3];
        cross(u, axisUnit, a);
        normalize(a);
        cross(axisUnit, a, b);

        float[] tip = new float[] {
                base[0] + axisUnit[0] * length, base[1] + axisUnit[1] * length, base[2] + axisUnit[2] * length};

        for (int j = 0; j < sides; j++) {
            double ang0 = j * Math.PI * 2.0 / sides;
            double ang1 = (j + 1) * Math.PI * 2.0 / sides;
            float c0 = (float) Math.cos(ang0), s0 = (float) Math.sin(ang0);
            float c1 = (float) Math.cos(ang1), s1 = (float) Math.sin(ang1);

            float[] p0 = {base[0] + (a[0] * c0 + b[0] * s0) * radius, base[1] + (a[1] * c0 + b[1] * s0) * radius,
                    base[2] + (a[2] * c0 + b[2] * s0) * radius};
            float[] p1 = {base[0] + (a[0] * c1 + b[0] * s1) * radius, base[1] + (a[1] * c1 + b[1] * s1) * radius,
                    base[2] + (a[2] * c1 + b[2] * s1) * radius};

            // Smooth cone normal: radial component with a slant toward the apex.
            float slant = radius / Math.max(1e-4F, length);
            float[] n0 = {a[0] * c0 + b[0] * s0 + axisUnit[0] * slant, a[1] * c0 + b[1] * s0 + axisUnit[1] * slant,
                    a[2] * c0 + b[2] * s0 + axisUnit[2] * slant};
            float[] n1 = {a[0] * c1 + b[0] * s1 + axisUnit[0] * slant, a[1] * c1 + b[1] * s1 + axisUnit[1] * slant,
                    a[2] * c1 + b[2] * s1 + axisUnit[2] * slant};
            normalize(n0);
            normalize(n1);

            float uu0 = uStart + (uEnd - uStart) * j / sides;
            float uu1 = uStart + (uEnd - uStart) * (j + 1) / sides;
            vertex(sink, p0, n0, uu0, vRing, colour);
            vertex(sink, p1, n1, uu1, vRing, colour);
            // Both tip vertices sit at the apex and each takes its edge's normal, so every quad
            // becomes a triangle with smooth shading.
            vertex(sink, tip, n1, uu1, vTip, colour);
            vertex(sink, tip, n0, uu0, vTip, colour);
        }
    }

    /* ---- vertex / math helpers ---- */

    public static void vertex(MeshSink sink, float[] p, float[] n, float u, float v, int colour) {
        sink.vertex(p[0], p[1], p[2], u, v, colour, n[0], n[1], n[2]);
    }

    /** Cubic Hermite between p0 and p1 with tangents m0 and m1. */
    public static float[] hermite(float[] p0, float[] m0, float[] p1, float[] m1, float t) {
        float t2 = t * t, t3 = t2 * t;
        float h00 = 2 * t3 - 3 * t2 + 1;
        float h10 = t3 - 2 * t2 + t;
        float h01 = -2 * t3 + 3 * t2;
        float h11 = t3 - t2;
        return new float[] {
                h00 * p0[0] + h10 * m0[0] + h01 * p1[0] + h11 * m1[0],
                h00 * p0[1] + h10 * m0[1] + h01 * p1[1] + h11 * m1[1],
                h00 * p0[2] + h10 * m0[2] + h01 * p1[2] + h11 * m1[2]
        };
    }

    /**
     * This is the polyline length. It is 0 for fewer than two points.
     */
    public static float length(float[][] p) {
        float l = 0;
        for (int i = 1; i < p.length; i++) l += distance(p[i], p[i - 1]);
        return l;
    }

    public static float[] v(float x, float y, float z) {
        return new float[] {x, y, z};
    }

    public static void sub(float[] a, float[] b, float[] out) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        out[2] = a[2] - b[2];
    }

    private static void diff(float[] pos, int i, int j, float[] out) {
        out[0] = pos[i * 3] - pos[j * 3];
        out[1] = pos[i * 3 + 1] - pos[j * 3 + 1];
        out[2] = pos[i * 3 + 2] - pos[j * 3 + 2];
    }

    public static void cross(float[] a, float[] b, float[] out) {
        float x = a[1] * b[2] - a[2] * b[1];
        float y = a[2] * b[0] - a[0] * b[2];
        float z = a[0] * b[1] - a[1] * b[0];
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }

    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    public static float length(float[] a) {
        return (float) Math.sqrt(dot(a, a));
    }

    public static float distance(float[] a, float[] b) {
        float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Vectors no longer than 1e-8 are left unchanged, not set to NaN.
     */
    public static void normalize(float[] a) {
        float l = length(a);
        if (l > 1e-8F) {
            a[0] /= l;
            a[1] /= l;
            a[2] /= l;
        }
    }

    public static float[] normalized(float x, float y, float z) {
        float[] a = {x, y, z};
        normalize(a);
        return a;
    }

    public static float smoothstep(float edge0, float edge1, float x) {
        float t = Math.max(0, Math.min(1, (x - edge0) / (edge1 - edge0)));
        return t * t * (3 - 2 * t);
    }

    public static float clamp(float x, float lo, float hi) {
        return Math.max(lo, Math.min(hi, x));
    }

    public static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    public static float sin(float a) {
        return (float) Math.sin(a);
    }

    public static float cos(float a) {
        return (float) Math.cos(a);
    }

    /**
     * The result is opaque, with the same byte in the three low channels. For example, 0.5 gives
     * 127, which is 0xFF7F7F7F.
     */
    public static int gray(float f) {
        int v = (int) (clamp(f, 0, 1) * 255);
        return 0xFF000000 | (v << 16) | (v << 8) | v;
    }
}
