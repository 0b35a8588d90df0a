/*
 * Builds the vertex geometry for a bendable rib and feeds it to a MeshSink. update integrates a
 * curved centreline from a bend value and fills per-ring position, frame, radius and light arrays.
 * drawSolid and drawGlow read those arrays, so update has to run before each draw. The shaft and
 * cartilage are tubes along that centreline, with the vessel just off its front face and the spurs
 * off its back. The head and collar roots sit at the foot and ignore the bend, and texture regions
 * are pixel boxes on a 32×64 sheet converted to UV fractions.
 */
package com.pelnovex.binding.summon.heart.client;

import com.pelnovex.binding.viscera.heart.client.MeshSink;

import java.util.function.Function;

/**
 * A tall bowed rib, deformable as a whole: a bone shaft whose centreline
 * curls by a bend amount, a cartilage tip, a lumpy head at the foot, dark
 * collar roots, two thorn spurs and a thin vessel along the inner face that
 * can be drawn lit.
 */
public final class RibMesh {
    /**
     * Texture sheet size in pixels; box divides by these, so SHAFT becomes u 0–0.5, v 0–0.75.
     */
    private static final float TW = 32f, TH = 64f;
    private static final float[] SHAFT = box(0, 0, 16, 48);
    private static final float[] CARTILAGE = box(16, 0, 32, 16);
    private static final float[] HEAD = box(16, 16, 32, 32);
    private static final float[] COLLAR = box(16, 32, 32, 48);
    private static final float[] VESSEL = box(0, 48, 8, 64);
    private static final float[] SPUR = box(8, 48, 16, 64);

    private static final float LENGTH = 3.1f;       // blocks
    private static final float FOOT_Y = 0.05f;
    private static final float FOOT_Z = -0.14f;
    private static final float WIDTH = 0.22f;
    private static final float THICK = 0.08f;
    /**
     * There are SEGMENTS + 1 = 23 rings, indexed 0 at the foot to 22 at the tip, each step LENGTH
     * / SEGMENTS ≈ 0.141 blocks apart.
     */
    private static final int SEGMENTS = 22;
    private static final int SIDES = 8;
    private static final float BONE = 0.84f;
    private final float girth;
    private float scale = 1f;                       // uniform scale on the whole mesh

    /**
     * Per-ring state written by update and read by the draw methods: centre, side and normal
     * vectors, distance along the shaft for texturing, the two section radii and the vessel light.
     */
    private final float[][] pts = new float[SEGMENTS + 1][3];
    private final float[][] side = new float[SEGMENTS + 1][3];
    private final float[][] normal = new float[SEGMENTS + 1][3];
    private final float[] along = new float[SEGMENTS + 1];
    private final float[] rx = new float[SEGMENTS + 1];
    private final float[] ry = new float[SEGMENTS + 1];
    private final float[] light = new float[SEGMENTS + 1];

    public RibMesh() {
        this(1f);
    }

    public RibMesh(float girth) {
        this.girth = girth;
    }

    /** Angle of the centreline at arc-fraction `s` for bend `b`. */
    private static float slope(float b, float s) {
        // The angle grows from base at the foot by gain·s^1.2, steepening toward the tip. At b = 0
        // it runs from -0.2 to 1.5, at b = 1 from 0.05 to 2.25, and at b = -1 from -0.55 to -0.25,
        // so a negative bend flattens the curl.
        float base = -0.2f + (b >= 0 ? 0.25f : 0.35f) * b;
        float gain = 1.7f + (b >= 0 ? 0.5f : 1.4f) * b;
        return base + gain * (float) Math.pow(s, 1.2);
    }

    /**
     * Integrate the centreline for bend `b` and set the vessel light.
     * `pulse(s)`, if given, is added to the light at arc fraction s.
     */
    public void update(float b, float scale, float counterpulse,
            Function<Float, Float> pulse) {
        // Kept for scaled, which the draw calls apply; the centreline itself is built unscaled.
        this.scale = scale;
        float y = FOOT_Y, z = FOOT_Z;
        float step = LENGTH / SEGMENTS;
        for (int i = 0; i <= SEGMENTS; i++) {
            float s = i / (float) SEGMENTS;
            float ang = slope(b, s);
            // The position is stored before advancing, so ring 0 sits exactly at the foot.
            pts[i] = new float[]{0, y, z};
            side[i] = new float[]{1, 0, 0};
            // (0, -sin, cos) is perpendicular to the step direction (0, cos, sin) used below, and
            // points toward the face the vessel lies on.
            normal[i] = new float[]{0, -StageMeshes.sin(ang), StageMeshes.cos(ang)};
            along[i] = i * step;
            // elliptical section: narrower neck at the foot, tapering to a point at the tip
            float bow = 0.72f + 0.28f * StageMeshes.smoothstep(0f, 0.14f, s);
            float taper = 1f - 0.84f * (float) Math.pow(StageMeshes.smoothstep(0.45f, 1f, s), 1.3);
            // Shrinking the last ring to 0.2% closes the tip to a near point instead of leaving an
            // open end.
            float seal = (i == SEGMENTS) ? 0.002f : 1f;
            rx[i] = WIDTH * girth * bow * (0.92f + 0.14f * StageMeshes.sin((float) Math.PI * s))
                    * taper * seal;
            ry[i] = THICK * girth * (1.05f - 0.2f * s)
                    * (1f - 0.5f * StageMeshes.smoothstep(0.6f, 1f, s)) * seal;
            // Light is capped at 1 but not clamped from below; with no pulse every ring gets the
            // same counterpulse value.
            light[i] = Math.min(1f, counterpulse + (pulse == null ? 0f : pulse.apply(s)));
            // Stepping with the angle at the segment's midpoint rather than its start tracks the
            // slope curve more closely for the same segment count.
            float mid = slope(b, (i + 0.5f) / SEGMENTS);
            y += StageMeshes.cos(mid) * step;
            z += StageMeshes.sin(mid) * step;
        }
    }

    /** Bone shaft with the cartilage tip, plus head, collar roots, the
     *  unlit vessel and the spurs. */
    public void drawSolid(MeshSink outer) {
        MeshSink sink = scaled(outer);
        // cart = round(18.48) = 18, so the shaft uses rings 0–18 and the cartilage uses rings
        // 18–22, sharing ring 18 at the join.
        int cart = Math.round(SEGMENTS * 0.84f);
        StageMeshes.rings(sink, slice(pts, 0, cart), slice(side, 0, cart),
                slice(normal, 0, cart), slice(rx, 0, cart), slice(ry, 0, cart),
                slice(along, 0, cart), SIDES, SHAFT[0], SHAFT[2],
                SHAFT[3], SHAFT[1], -1, null);
        // the cartilage texture starts over at the join
        float[] ca = slice(along, cart, SEGMENTS);
        // Running backward leaves ca[0] untouched until last, so every entry has the original join
        // distance subtracted; a forward loop would zero ca[0] first and then subtract nothing
        // from the rest.
        for (int i = ca.length - 1; i >= 0; i--) ca[i] -= ca[0];
        StageMeshes.rings(sink, slice(pts, cart, SEGMENTS), slice(side, cart, SEGMENTS),
                slice(normal, cart, SEGMENTS), slice(rx, cart, SEGMENTS),
                slice(ry, cart, SEGMENTS), ca, SIDES, CARTILAGE[0], CARTILAGE[2],
                CARTILAGE[3], CARTILAGE[1], -1, null);
        head(sink);
        collar(sink);
        vessel(sink, false);
        spurs(sink);
    }

    /** The vessel's light pass; draws nothing while the rib is unlit. */
    public void drawGlow(MeshSink sink) {
        // Only the vessel glows, and it goes through the same scaling as the solid pass so the two
        // line up.
        vessel(scaled(sink), true);
    }

    /** Foot end: a bone lump, not a tube cap. */
    private void head(MeshSink sink) {
        // A 7×13 latitude–longitude grid: t runs pole to pole, u a full turn, and the last column
        // repeats the first angle to close the seam.
        int rows = 7, cols = 13;
        float[] p = new float[rows * cols * 3];
        float[] n = new float[rows * cols * 3];
        float[] uv = new float[rows * cols * 2];
        // Centred slightly above and behind the foot, independent of the bend, so the head does
        // not move when the rib curls.
        float cx = 0f, cy = FOOT_Y + 0.02f, cz = FOOT_Z - 0.06f;
        for (int i = 0; i < rows; i++) {
            float t = (float) Math.PI * i / (rows - 1);
            for (int j = 0; j < cols; j++) {
                float u = 2f * (float) Math.PI * j / (cols - 1);
                // The lump factor wobbles the radius by up to about 13%.
                float lump = 1f + 0.08f * StageMeshes.sin(3f * u + 1f) * StageMeshes.sin(t)
                        + 0.05f * StageMeshes.sin(5f * u - 2f * t);
                int o = (i * cols + j) * 3;
                p[o] = cx + 0.17f * girth * StageMeshes.sin(t) * StageMeshes.cos(u) * lump;
                p[o + 1] = cy + 0.13f * girth * StageMeshes.cos(t) * lump;
                p[o + 2] = cz - 0.13f * girth * StageMeshes.sin(t) * StageMeshes.sin(u) * lump;
                uv[(i * cols + j) * 2] = StageMeshes.lerp((float) j / (cols - 1), HEAD[0], HEAD[2]);
                uv[(i * cols + j) * 2 + 1] = StageMeshes.lerp((float) i / (rows - 1), HEAD[1], HEAD[3]);
            }
        }
        StageMeshes.gridNormals(rows, cols, p, n, true, cx, cy, cz);
        StageMeshes.grid(sink, rows, cols, p, n, uv, -1, null, false);
    }

    /** Dark connective roots forking off the head. */
    private void collar(MeshSink sink) {
        // Five roots fan out at these angles around the vertical through z = -0.2, the same depth
        // as the head's centre.
        float[] angs = {0.35f, 1.55f, 2.6f, 3.9f, 5.1f};
        for (int k = 0; k < angs.length; k++) {
            float a = angs[k];
            // Reach varies per root between 0.14 and 0.26 blocks before girth scaling.
            float reach = 0.2f + 0.06f * StageMeshes.sin(k * 2.3f);
            int steps = 6;
            float[][] ctr = new float[steps + 1][3];
            float[] rr = new float[steps + 1];
            for (int i = 0; i <= steps; i++) {
                float f = i / (float) steps;
                ctr[i][0] = StageMeshes.cos(a) * reach * f * girth;
                // Each root starts 0.1·girth above the foot and ends 0.02 below it, reach away,
                // while its radius narrows from 0.034 to 0.016 times girth.
                ctr[i][1] = FOOT_Y + 0.1f * girth * (1 - f) * (1 - f) - 0.02f * f;
                ctr[i][2] = -0.2f + StageMeshes.sin(a) * reach * f * girth;
                rr[i] = (0.034f - 0.018f * f) * girth;
            }
            StageMeshes.tube(sink, ctr, rr, 5, COLLAR[0], COLLAR[2],
                    COLLAR[1], COLLAR[3], -1, null);
        }
    }

    private void vessel(MeshSink sink, boolean lit) {
        // the vessel runs along the shaft, from just above the foot to below the cartilage
        int bot = 1, top = Math.round(SEGMENTS * 0.84f) - 1;
        int n = top - bot + 1;
        float[][] ctr = new float[n][3];
        float[] rr = new float[n];
        int[] col = lit ? new int[n] : null;
        for (int k = 0; k < n; k++) {
            int i = bot + k;
            // Offsetting along the normal by the ring's thickness plus 0.012 sets the vessel just
            // outside the shaft's front face.
            float off = ry[i] + 0.012f;
            ctr[k][0] = 0;
            ctr[k][1] = pts[i][1] + normal[i][1] * off;
            ctr[k][2] = pts[i][2] + normal[i][2] * off;
            // thins toward the tip
            rr[k] = (lit ? 0.034f : 0.026f) * (1f - 0.3f * i / SEGMENTS);
            if (lit) col[k] = StageMeshes.gray(light[i]);
        }
        // maxOf scans every ring's light, not only the vessel's, and starts from 0, so negative
        // light never counts as lit.
        if (lit && maxOf(light) < 0.02f) return;
        StageMeshes.tube(sink, ctr, rr, 5, VESSEL[0], VESSEL[2],
                VESSEL[1], VESSEL[3], -1, col);
    }

    /** Short thorn spurs on the back of the shaft. */
    private void spurs(MeshSink sink) {
        for (float f : new float[]{0.33f, 0.55f}) {
            // f = 0.33 and 0.55 land on rings 7 and 12.
            int i = Math.round(f * SEGMENTS);
            float[] out = {-normal[i][0], -normal[i][1], -normal[i][2]};
            float[] e = new float[3];
            // With side = (1,0,0), side × normal is minus the step direction, so subtracting it
            // tilts each spur toward the tip while out points away from the vessel side.
            StageMeshes.cross(side[i], normal[i], e);
            float[] dir = {out[0] * 0.75f - e[0] * 0.65f,
                    out[1] * 0.75f - e[1] * 0.65f, out[2] * 0.75f - e[2] * 0.65f};
            StageMeshes.normalize(dir);
            // The base sits at 80% of the thickness out, just inside the surface, so the cone's
            // root is buried in the shaft.
            float[] base = {pts[i][0], pts[i][1] + out[1] * ry[i] * 0.8f,
                    pts[i][2] + out[2] * ry[i] * 0.8f};
            StageMeshes.cone(sink, base, dir, 0.032f, 0.1f, 5,
                    SPUR[0], SPUR[2], SPUR[1], SPUR[3], -1);
        }
    }

    private MeshSink scaled(MeshSink sink) {
        // Only positions are scaled and normals pass through unchanged, which holds because the
        // scale is uniform; a scale of exactly 1 returns the sink itself.
        if (scale == 1f) return sink;
        float s = scale;
        return (x, y, z, u, v, col, nx, ny, nz) ->
                sink.vertex(x * s, y * s, z * s, u, v, col, nx, ny, nz);
    }

    /**
     * Inclusive at both ends, so slice(a, 0, 18) has 19 entries; the rows are shared with the
     * source, not copied.
     */
    private static float[][] slice(float[][] a, int from, int to) {
        float[][] r = new float[to - from + 1][];
        System.arraycopy(a, from, r, 0, r.length);
        return r;
    }

    /**
     * Copies values, so drawSolid can rewrite the cartilage distances without touching along.
     */
    private static float[] slice(float[] a, int from, int to) {
        float[] r = new float[to - from + 1];
        System.arraycopy(a, from, r, 0, r.length);
        return r;
    }

    private static float maxOf(float[] a) {
        float m = 0;
        for (float v : a) m = Math.max(m, v);
        return m;
    }

    private static float[] box(int u0, int v0, int u1, int v1) {
        return new float[]{u0 / TW, v0 / TH, u1 / TW, v1 / TH};
    }
}
