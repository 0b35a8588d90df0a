package com.pelnovex.binding.summon.heart.client;

import com.pelnovex.binding.viscera.heart.client.MeshSink;

/**
 * A beating heart: the ventricles, atria on top, a band of fat around the
 * base, coronary arteries on the surface and the great vessels, standing in
 * a cradle of ribs.
 *
 * <p>When torn, the front of the ventricle opens into flaps that peel back,
 * showing a hollow behind them, with teeth along the edges between the flaps.</p>
 */
public final class HeartMesh {
    private static final float TW = 128f, TH = 64f;
    private static final float[] VENTRICLE   = box(   0,  0, 64, 32);
    private static final float[] ATRIUM      = box(  64,  0, 96, 16);
    private static final float[] AURICLE     = box(  96,  0, 128, 16);
    private static final float[] ARTERY      = box(  64, 16, 80, 48);
    private static final float[] VEIN        = box(  80, 16, 96, 48);
    private static final float[] CORONARY    = box(  96, 16, 104, 48);
    private static final float[] FAT         = box( 104, 16, 120, 48);
    private static final float[] INSIDE      = box(   0, 32,  32, 64);
    private static final float[] WALL        = box(  32, 32,  48, 48);
    private static final float[] TOOTH       = box(  48, 32,  56, 48);
    private static final float[] STUMP       = box(  56, 32,  64, 40);

    private static final int V_ROWS = 27, V_COLS = 45;
    private static final int A_ROWS = 11, A_COLS = 19;

    /** Resting heart, in heart-local units. */
    private static final float CY = 0.86f;
    private static final float W = 0.30f, H = 0.36f, D = 0.27f;

    /** Fixed tilt of the ventricles, about z and then x, around a pivot near the base. */
    private static final float TILT_Z   =  0.22f;
    private static final float TILT_X   = -0.16f;
    private static final float PIVOT_Y  =  1.04f;

    /** Angles around the ventricle: the front, the right ventricle's bulge, and the two grooves. */
    private static final float FRONT         = (float) (3 * Math.PI / 2);
    private static final float RV            = FRONT + 0.5f;
    private static final float FRONT_GROOVE  = 4.362389f;
    private static final float BACK_GROOVE   = 1.7707964f;

    /** The tear, on the front of the ventricle. */
    private static final float TEAR_THETA    = 1.42f;    // its centre
    private static final float TEAR_UP       = 0.44f;    // extent toward the base
    private static final float TEAR_DOWN     = 0.60f;    // extent toward the apex
    private static final float TEAR_ROUND    = 1.15f;    // half its width around the ventricle

    /** How many flaps the tear splits into. */
    private static final int FLAPS = 5;

    /** The atria, as lumps: center (x,y,z), axis radii (x,y,z), and 1 for an auricle. */
    private static final float[][] ATRIA = {
            { +0.130f, 1.20f, -0.090f, 0.170f, 0.130f, 0.150f, 0f },
            { -0.130f, 1.21f, -0.110f, 0.160f, 0.130f, 0.140f, 0f },
            { +0.260f, 1.12f, +0.040f, 0.090f, 0.055f, 0.075f, 1f },
            { -0.250f, 1.14f, +0.030f, 0.085f, 0.052f, 0.070f, 1f },
    };

    private static final int KIND_ARTERY = 0;
    private static final int KIND_VEIN = 1;
    /** The great vessels: control points, radius, kind, and whether the end is a cut stump. */
    private static final Vessel[] VESSELS = {
            new Vessel(new float[][]{ StageMeshes.v( 0.020f, 1.16f,  0.050f), StageMeshes.v( 0.020f, 1.34f,  0.030f), StageMeshes.v(-0.010f, 1.43f, -0.100f),
                                      StageMeshes.v(-0.040f, 1.37f, -0.240f), StageMeshes.v(-0.060f, 1.12f, -0.310f), StageMeshes.v(-0.070f, 0.62f, -0.310f) },
                    0.056f, KIND_ARTERY, false),
            new Vessel(new float[][]{ StageMeshes.v(-0.090f, 1.12f,  0.120f), StageMeshes.v(-0.110f, 1.27f,  0.090f), StageMeshes.v(-0.190f, 1.29f, -0.060f),
                                      StageMeshes.v(-0.240f, 1.08f, -0.200f), StageMeshes.v(-0.250f, 0.62f, -0.230f) },
                    0.042f, KIND_ARTERY, false),
            new Vessel(new float[][]{ StageMeshes.v(-0.110f, 1.27f,  0.090f), StageMeshes.v( 0.030f, 1.30f, -0.030f), StageMeshes.v( 0.170f, 1.22f, -0.160f),
                                      StageMeshes.v( 0.230f, 0.98f, -0.230f), StageMeshes.v( 0.240f, 0.62f, -0.240f) },
                    0.037f, KIND_ARTERY, false),
            new Vessel(new float[][]{ StageMeshes.v( 0.160f, 1.26f, -0.130f), StageMeshes.v( 0.180f, 1.33f, -0.140f), StageMeshes.v( 0.190f, 1.38f, -0.140f) },
                    0.042f, KIND_VEIN, true),
            new Vessel(new float[][]{ StageMeshes.v( 0.120f, 0.64f, -0.150f), StageMeshes.v( 0.150f, 0.56f, -0.190f), StageMeshes.v( 0.160f, 0.52f, -0.210f) },
                    0.042f, KIND_VEIN, false),
            new Vessel(new float[][]{ StageMeshes.v(-0.140f, 1.10f, -0.180f), StageMeshes.v(-0.180f, 0.92f, -0.260f), StageMeshes.v(-0.190f, 0.62f, -0.270f) },
                    0.028f, KIND_VEIN, false),
            new Vessel(new float[][]{ StageMeshes.v( 0.000f, 1.45f, -0.060f), StageMeshes.v( 0.010f, 1.51f, -0.050f), StageMeshes.v( 0.020f, 1.55f, -0.030f) },
                    0.022f, KIND_ARTERY, true),
            new Vessel(new float[][]{ StageMeshes.v(-0.020f, 1.44f, -0.130f), StageMeshes.v(-0.020f, 1.51f, -0.130f), StageMeshes.v(-0.020f, 1.56f, -0.120f) },
                    0.021f, KIND_ARTERY, true),
            new Vessel(new float[][]{ StageMeshes.v(-0.030f, 1.41f, -0.200f), StageMeshes.v(-0.050f, 1.47f, -0.220f), StageMeshes.v(-0.060f, 1.51f, -0.220f) },
                    0.019f, KIND_ARTERY, true),
    };
    private record Vessel(float[][] via, float radius, int kind, boolean stump) {}

    private static final float SIZE = 1.2f;
    /**
     * Recomputed on every update from the current tear.
     */
    private float size = SIZE;
    /** Height the heart is scaled about. */
    private static final float BOWL_Y = 0.56f;
    /** How much the heart shrinks when fully torn. */
    private static final float DEFLATE = 0.16f;

    private float time;
    /** Time since the last beat. */
    private float sinceBeat;
    private float lub, dub, atrial, throes;
    /** How far the wound is open. */
    private float tear, glow;

    /**
     * Per-vertex xyz, row-major with V_COLS vertices per row. UVs take two floats each.
     */
    private final float[] vPos = new float[V_ROWS * V_COLS * 3];
    private final float[] vNrm = new float[V_ROWS * V_COLS * 3];
    private final float[] vUv  = new float[V_ROWS * V_COLS * 2];
    /** Which lip each vertex belongs to (-1 if not in the wound), and how far toward its edge. */
    private final int[]   flap = new int[V_ROWS * V_COLS];
    /**
     * Normalised distance from the tear's centre, 0..1 inside the rim and 1 outside.
     */
    private final float[] rho  = new float[V_ROWS * V_COLS];
    private final float[] aPos = new float[A_ROWS * A_COLS * 3];
    private final float[] aNrm = new float[A_ROWS * A_COLS * 3];
    private final float[] aUv  = new float[A_ROWS * A_COLS * 2];

    private final RibMesh bone = new RibMesh(1.7f);

    public void update(float time, float sinceBeat, float period, float squeeze, float throes, float tear, float glow) {
        this.time = time;
        this.sinceBeat = sinceBeat;
        this.throes = throes;
        this.tear = Math.max(0f, tear);
        this.glow = glow;
        //  the heart shrinks as it tears
        this.size = SIZE * (1f - DEFLATE * Math.min(1f, this.tear));

        //  lub right after the beat; dub later and shorter
        float dubAt = Math.min(6f, period * 0.55f);
        float t = sinceBeat;
        // Dividing by 0.1 makes a squeeze of 0.1 give lub a peak of about 1. Larger squeezes
        // overshoot 1, which is why light() and the cradle clamp it.
        lub = StageMeshes.smoothstep(-0.2f, 1.6f, t) * (1f - StageMeshes.smoothstep(dubAt - 1f, dubAt + 3f, t)) * squeeze / 0.1f;
        dub = (float) Math.exp(-sq((t - dubAt - 0.8f) / 1.3f)) * squeeze / 0.1f;

        float untilNext = period - t;
        // Two bumps of the same shape. The first peaks 2.2 before the next beat. The second is
        // that same bump's tail after sinceBeat restarts at 0: at t = 0 it gives exp(-1.89), about
        // 0.15.
        atrial = (float) Math.exp(-sq((untilNext - 2.2f) / 1.6f))
               + (float) Math.exp(-sq((t + 2.2f) / 1.6f));

        buildVentricles();
    }

    /** Brightness of the glow pass. */
    private float light() {
        // With glow 1 and no throes, brightness runs from 0.7 at rest to 1.0 at full lub.
        return StageMeshes.clamp(glow * (0.7f + 0.3f * Math.min(1f, lub)) + 0.35f * throes, 0f, 1f);
    }

    // ---------- the two ventricles ----------

    private void buildVentricles() {
        float[] p = new float[3];
        for (int i = 0; i < V_ROWS; i++) {
            float theta = (float) Math.PI * i / (V_ROWS - 1);
            for (int k = 0; k < V_COLS; k++) {
                // The last column repeats the first (phi = 2π). The seam therefore has duplicate
                // vertices and the U coordinate can run 0..1 without wrapping.
                float phi = (float) (2 * Math.PI) * k / (V_COLS - 1);
                int j = i * V_COLS + k;
                ventricle(theta, phi, p);
                vPos[j * 3] = p[0]; vPos[j * 3 + 1] = p[1]; vPos[j * 3 + 2] = p[2];
                vUv[j * 2]     = lerp(VENTRICLE[0], VENTRICLE[2], (float) k / (V_COLS - 1));
                vUv[j * 2 + 1] = lerp(VENTRICLE[1], VENTRICLE[3], (float) i / (V_ROWS - 1));

                placeOnTear(j, theta, phi);
            }
        }
        StageMeshes.gridNormals(V_ROWS, V_COLS, vPos, vNrm, true, 0f, CY, 0f);
        // Normals must be rebuilt after the flaps move. openTear reads vNrm from the first pass,
        // the unopened surface, so the two gridNormals calls can't be merged or reordered.
        if (tear > 0) { openTear(); StageMeshes.gridNormals(V_ROWS, V_COLS, vPos, vNrm, true, 0f, CY, 0f); }
    }

    /** A point on the ventricle surface at the given angles, with the beat applied. */
    private void ventricle(float theta, float phi, float[] out) {
        float st = StageMeshes.sin(theta), ct = StageMeshes.cos(theta);
        float x = st * StageMeshes.cos(phi), y = ct, z = -st * StageMeshes.sin(phi);
        // theta = 0 (y = 1) is the base and theta = π is the apex.
        float below = (1f - y) * 0.5f;                       // 0 base, 1 apex

        // Narrows toward the apex: below = 1 scales the radius by 0.58.
        float taper = 1f - 0.42f * (float) Math.pow(below, 2.2);
        float flat = y > 0 ? 1f - 0.25f * y * y * y : 1f;    // the base is flatter than the point

        float groove = FRONT_GROOVE + 0.4f * below;
        float relief = 1f
                  + 0.08f * near(phi, RV, 0.75f) * st * StageMeshes.smoothstep(-0.9f, 0.2f, y)   // the RV belly, front
                  - 0.055f * near(phi, groove, 0.13f) * st                                         // the interventricular groove
                  - 0.045f * near(phi, BACK_GROOVE + 0.25f * below, 0.15f) * st
                  + 0.018f * StageMeshes.sin(3 * phi + 2 * theta)
                  + 0.012f * StageMeshes.sin(7 * phi - 4 * theta + 1);

        //  the beat draws the walls in; throes swell them, the tear shrinks them
        float squeeze = (1f - 0.10f * lub + 0.028f * dub) * (1f + 0.13f * throes) * (1f - 0.07f * tear);
        //  throes make the surface quiver
        float tremble = 1f + 0.018f * throes
                        * StageMeshes.sin(time * 2.9f + phi * 3f) * StageMeshes.sin(time * 2.3f + theta * 4f);
        float rx = x * W * taper * relief * squeeze * tremble,
              rz = z * D * taper * relief * squeeze * tremble,
              ry = y * H * flat * (1f - 0.04f * lub) * (1f + 0.08f * throes) * (0.5f + 0.5f * relief);

        //  twist: the heart wrings itself a little each beat
        float twist = 0.15f * lub * below;
        float cx = StageMeshes.cos(twist), sx = StageMeshes.sin(twist);
        out[0] = rx * cx - rz * sx;
        out[1] = ry + CY;
        out[2] = rx * sx + rz * cx;
        tilt(out);
    }

    //  the fixed tilt, applied per vertex about the pivot
    private static void tilt(float[] p) {
        // The pivot is offset only in y. x and z rotate about 0.
        float y = p[1] - PIVOT_Y;
        float cz = StageMeshes.cos(TILT_Z), sz = StageMeshes.sin(TILT_Z);
        float x1 = p[0] * cz - y * sz;
        float y1 = p[0] * sz + y * cz;
        float cx = StageMeshes.cos(TILT_X), sx = StageMeshes.sin(TILT_X);
        float y2 = y1 * cx - p[2] * sx;
        float z2 = y1 * sx + p[2] * cx;
        p[0] = x1; p[1] = y2 + PIVOT_Y; p[2] = z2;
    }

    /** Decide where a vertex sits in the wound, and which lip it is. */
    private void placeOnTear(int j, float theta, float phi) {
        // Wrapped into -π..π, so a vertex just across the phi = 0/2π seam still measures a small
        // distance from the front.
        float du = wrap(phi - FRONT) / TEAR_ROUND;                     // around the front
        // The scale differs on each side of the centre, so the tear reaches 0.44 rad toward the
        // base but 0.60 rad toward the apex.
        float dv = (theta - TEAR_THETA) / (theta < TEAR_THETA ? TEAR_UP : TEAR_DOWN);
        float r = (float) Math.sqrt(du * du + dv * dv);
        float a = (float) Math.atan2(dv, du);                          // -π..π, around the tear

        //  the free edge is jagged: a rim whose radius is warped by angle
        float rim = 1f + 0.08f * StageMeshes.sin(a * 5f + 1.3f) + 0.05f * StageMeshes.sin(a * 9f);
        // The jagged rim lies between about 0.87 and 1.13 in normalised tear units. Anything past
        // it is outside the wound: flap -1, rho 1.
        if (r >= rim) { flap[j] = -1; rho[j] = 1f; return; }

        rho[j] = r / rim;
        //  the lip a point belongs to follows the warped angle too, so flaps
        //  reach across to interlock with the next
        float jag = 0.30f * rho[j] * StageMeshes.sin(rho[j] * 13f + a) + 0.13f * rho[j] * StageMeshes.sin(rho[j] * 29f - 2f * a);
        // Splits the tear into FLAPS equal sectors of 2π/5 (about 1.257 rad). The +0.35 shift
        // matches the -0.35 in openTear's pull angles, so each flap is dragged toward the middle
        // of its own sector. floorMod keeps negative angles in 0..FLAPS-1.
        flap[j] = Math.floorMod((int) Math.floor((a + jag + 0.35f) / (2f * (float) Math.PI / FLAPS)), FLAPS);
    }

    /** Carry each flap out of the wall into the air. */
    private void openTear() {
        float[] c = new float[3], up = new float[3], round = new float[3], n = new float[3];

        // the tear's own axes, measured on the surface
        ventricle(TEAR_THETA, FRONT, c);
        float[] a = new float[3], b = new float[3];
        ventricle(TEAR_THETA - 0.05f, FRONT, a); ventricle(TEAR_THETA + 0.05f, FRONT, b);
        StageMeshes.sub(a, b, up); StageMeshes.normalize(up);                       // along theta: up or down
        ventricle(TEAR_THETA, FRONT + 0.05f, a); ventricle(TEAR_THETA, FRONT - 0.05f, b);
        StageMeshes.sub(a, b, round); StageMeshes.normalize(round);                 // around the ventricle
        StageMeshes.cross(round, up, n); StageMeshes.normalize(n);                  // normal out of the wall
        // The cross product's sign depends on sampling order. Flipping it when it points toward
        // the central axis keeps n pointing out of the wall.
        if (StageMeshes.dot(n, new float[]{c[0], c[1] - CY, c[2]}) < 0) { n[0] = -n[0]; n[1] = -n[1]; n[2] = -n[2]; }

        //  each flap is dragged its own way, fanned around the tear
        float[][] pull = new float[FLAPS][3];
        for (int f = 0; f < FLAPS; f++) {
            // Centre of sector f, less the same 0.35 offset used in placeOnTear. For example, f =
            // 0 gives 0.628 - 0.35 = 0.278 rad.
            float angle = (f + 0.5f) * (float) (2 * Math.PI) / FLAPS - 0.35f;
            for (int i = 0; i < 3; i++)
                pull[f][i] = round[i] * StageMeshes.cos(angle) - up[i] * StageMeshes.sin(angle);
        }

        for (int j = 0; j < flap.length; j++) {
            if (flap[j] < 0) continue;
            // Lift and slide are both zero at the rim, so each flap stays joined to the wall
            // there. At tear 1 and the very centre, the lift is 0.20 and the slide 0.23.
            float free = 1f - rho[j];                              //  0 at the rim, 1 at the centre of the tear
            float lift = tear * 0.20f * (float) Math.pow(free, 1.1);   //  lifted off the wall
            float slide = tear * 0.23f * (float) Math.pow(free, 0.8);  //  and dragged along its pull
            float[] pl = pull[flap[j]];
            for (int i = 0; i < 3; i++)
                vPos[j * 3 + i] += vNrm[j * 3 + i] * lift + n[i] * lift * 0.6f + pl[i] * slide;
        }
    }

    /** True when a quad spans two different flaps, so it is left open. */
    private boolean torn(int a, int b, int c, int d) {
        if (tear <= 0) return false;
        // Vertices outside the wound (-1) are ignored. A quad that straddles the rim with only one
        // flap stays closed, and only quads touching two different flaps open.
        int f = -1;
        for (int j : new int[]{a, b, c, d}) {
            if (flap[j] < 0) continue;
            if (f >= 0 && flap[j] != f) return true;
            f = flap[j];
        }
        return false;
    }

    // ---------- drawing ----------

    /** Scales everything about BOWL_Y by the current size. */
    private MeshSink sized(MeshSink sink) {
        float k = size;
        // Scales x and z about 0 and y about BOWL_Y. The scale is uniform, so normals are passed
        // through unchanged.
        return (x, y, z, u, v, argb, nx, ny, nz) -> sink.vertex(
                x * k, BOWL_Y + (y - BOWL_Y) * k, z * k, u, v, argb, nx, ny, nz);
    }

    /** Every opaque face. */
    public void drawSolid(MeshSink target) {
        MeshSink sink = sized(target);
        drawVentricles(sink, vPos, -1);
        if (tear > 0) {
            flapBacks(sink);
            chamber(sink, false);
            teeth(sink);
        }
        for (int i = 0; i < ATRIA.length; i++) {
            // Every atrium rebuilds the shared aPos/aNrm/aUv buffers. Each one has to be emitted
            // before the next is built.
            atrium(ATRIA[i], i);
            StageMeshes.grid(sink, A_ROWS, A_COLS, aPos, aNrm, aUv, -1, null, false);
        }
        fat(sink);
        coronaries(sink, false);
        vessels(sink, false);
    }

    /** The glowing parts, tinted by the heart's light. */
    public void drawGlow(MeshSink target) {
        MeshSink sink = sized(target);
        int c = StageMeshes.gray(light());
        //  pushed out slightly along the normal so the glow sits over the solid surface
        float[] lifted = new float[vPos.length];
        // Pushing the glow out by 0.004 keeps it in front of the solid surface at the same spot.
        for (int i = 0; i < vPos.length; i++) lifted[i] = vPos[i] + vNrm[i] * 0.004f;
        drawVentricles(sink, lifted, c);
        if (tear > 0) chamber(sink, true);
        coronaries(sink, true);
        vessels(sink, true);
    }

    /** The bone cradle, solid and glowing, drawn separately from the heart. */
    public void drawCradle(MeshSink sink)     { cradle(sink, false); }
    public void drawCradleGlow(MeshSink sink) { cradle(sink, true); }

    private void drawVentricles(MeshSink sink, float[] pos, int argb) {
        // Each quad goes out as four vertices in the order a, b, c, d. Torn quads are simply left
        // out, which opens the gaps between flaps.
        for (int i = 0; i + 1 < V_ROWS; i++) {
            for (int k = 0; k + 1 < V_COLS; k++) {
                int a = i * V_COLS + k, b = (i + 1) * V_COLS + k;
                int c = (i + 1) * V_COLS + k + 1, d = i * V_COLS + k + 1;
                if (torn(a, b, c, d)) continue;
                put(sink, pos, vNrm, vUv, a, argb);
                put(sink, pos, vNrm, vUv, b, argb);
                put(sink, pos, vNrm, vUv, c, argb);
                put(sink, pos, vNrm, vUv, d, argb);
            }
        }
    }

    /**
     * A flap's inside: drawn slightly behind it, facing the other way, with
     * the wall texture.
     */
    private void flapBacks(MeshSink sink) {
        for (int i = 0; i + 1 < V_ROWS; i++) {
            for (int k = 0; k + 1 < V_COLS; k++) {
                int a = i * V_COLS + k, b = (i + 1) * V_COLS + k;
                int c = (i + 1) * V_COLS + k + 1, d = i * V_COLS + k + 1;
                // Quads with no vertex in the wound have no back to draw.
                if (flap[a] < 0 && flap[b] < 0 && flap[c] < 0 && flap[d] < 0) continue;
                if (torn(a, b, c, d)) continue;
                // Reversed vertex order (d, c, b, a) and negated normals make this face the other
                // way from the flap's outer surface.
                for (int j : new int[]{d, c, b, a}) {
                    float x = vPos[j * 3] - vNrm[j * 3] * 0.028f;
                    float y = vPos[j * 3 + 1] - vNrm[j * 3 + 1] * 0.028f;
                    float z = vPos[j * 3 + 2] - vNrm[j * 3 + 2] * 0.028f;
                    //  the tear's part of the ventricle texture, remapped onto the wall strip
                    float fu = (vUv[j * 2] - VENTRICLE[0]) / (VENTRICLE[2] - VENTRICLE[0]);
                    float fv = (vUv[j * 2 + 1] - VENTRICLE[1]) / (VENTRICLE[3] - VENTRICLE[1]);
                    // Only a window of the ventricle's U (from 0.567, about 0.366 wide) and V
                    // (from 0.312, about 0.331 wide) is stretched over the wall strip. Points
                    // outside it clamp to the strip's edge.
                    float u = lerp(WALL[0], WALL[2], StageMeshes.clamp((fu - 0.5669718f) / 0.36605635f, 0f, 1f));
                    float v = lerp(WALL[1], WALL[3], StageMeshes.clamp((fv - 0.31194368f) / 0.33104226f, 0f, 1f));
                    sink.vertex(x, y, z, u, v, -1, -vNrm[j * 3], -vNrm[j * 3 + 1], -vNrm[j * 3 + 2]);
                }
            }
        }
    }

    /** A hollow inside the ventricle, a shrunken copy of its wall seen from within. */
    private void chamber(MeshSink sink, boolean lit) {
        int rows = 12, cols = 21;
        float[] pos = new float[rows * cols * 3];
        float[] nrm = new float[rows * cols * 3];
        float[] uv = new float[rows * cols * 2];
        float[] p = new float[3];
        for (int i = 0; i < rows; i++) {
            // Rows span theta 0.35 to about 2.79. Columns cover half a turn of phi, 2π..3π.
            float theta = 0.35f + 2.4415927f * i / (rows - 1);
            for (int k = 0; k < cols; k++) {
                float phi = (float) (2 * Math.PI) + (float) Math.PI * k / (cols - 1);
                ventricle(theta, phi, p);
                int j = i * cols + k;
                // Shrunk by 0.8 about (0, CY, 0), so the hollow sits inside the wall.
                pos[j * 3] = p[0] * 0.8f; pos[j * 3 + 1] = CY + (p[1] - CY) * 0.8f; pos[j * 3 + 2] = p[2] * 0.8f;
                uv[j * 2] = lerp(INSIDE[0], INSIDE[2], (float) k / (cols - 1));
                uv[j * 2 + 1] = lerp(INSIDE[1], INSIDE[3], (float) i / (rows - 1));
            }
        }
        StageMeshes.gridNormals(rows, cols, pos, nrm, false, 0f, CY, 0f);   // inward, so it's seen from the wound
        StageMeshes.grid(sink, rows, cols, pos, nrm, uv,
                lit
                        ? StageMeshes.gray(StageMeshes.clamp(0.5f + 0.5f * tear * (0.8f + 0.2f * StageMeshes.sin(time * 0.3f)), 0f, 1f))
                        : 0xFF6A6A6A, null, true);
    }

    /** Teeth along the edges between flaps, growing as the tear opens. */
    private void teeth(MeshSink sink) {
        // No teeth until the tear passes 0.1. They reach full length at 0.8.
        float grow = StageMeshes.smoothstep(0.1f, 0.8f, tear);
        if (grow <= 0) return;
        boolean[] done = new boolean[flap.length];
        for (int i = 0; i + 1 < V_ROWS; i++) {
            for (int k = 0; k + 1 < V_COLS; k++) {
                int[] q = {i * V_COLS + k, (i + 1) * V_COLS + k, (i + 1) * V_COLS + k + 1, i * V_COLS + k + 1};
                if (!torn(q[0], q[1], q[2], q[3])) continue;
                for (int e = 0; e < 4; e++) {
                    int j = q[e];
                    // A vertex shared by several torn quads gets at most one tooth.
                    if (flap[j] < 0 || done[j]) continue;
                    if (rho[j] > 0.62f) continue;             // only nearer the middle of the tear
                    // Keeps roughly one candidate in three, in a fixed pattern, so the teeth don't
                    // crowd.
                    if (((i * 5 + k * 3 + e)) % 3 != 0) continue;
                    done[j] = true;
                    //  the direction that looks across the tear, at the other lip
                    float[] to = new float[3];
                    // A torn quad always holds a vertex from another flap. The sum therefore
                    // points toward the opposite lip unless the two positions coincide.
                    for (int o : q) if (flap[o] != flap[j] && flap[o] >= 0)
                        for (int c = 0; c < 3; c++) to[c] += vPos[o * 3 + c] - vPos[j * 3 + c];
                    StageMeshes.normalize(to);
                    float[] axis = {to[0] * 0.75f + vNrm[j * 3] * 0.45f,
                                    to[1] * 0.75f + vNrm[j * 3 + 1] * 0.45f,
                                    to[2] * 0.75f + vNrm[j * 3 + 2] * 0.45f};
                    StageMeshes.normalize(axis);
                    // Between 0.75 and 1.25. hash is keyed on the vertex index, so each tooth
                    // keeps its size from frame to frame.
                    float size = 0.75f + 0.5f * hash(j);
                    float[] base = {vPos[j * 3], vPos[j * 3 + 1], vPos[j * 3 + 2]};
                    StageMeshes.cone(sink, base, axis, 0.019f * size, 0.065f * size * grow, 5,
                            TOOTH[0], TOOTH[2], TOOTH[3], TOOTH[1], -1);
                }
            }
        }
    }

    // ---------- atria ----------

    private void atrium(float[] a, int index) {
        float squeeze = (1f - 0.14f * atrial) * (1f + 0.05f * lub) * (1f + 0.08f * throes);
        for (int i = 0; i < A_ROWS; i++) {
            float theta = (float) Math.PI * i / (A_ROWS - 1);
            for (int k = 0; k < A_COLS; k++) {
                float phi = (float) (2 * Math.PI) * k / (A_COLS - 1);
                float st = StageMeshes.sin(theta), ct = StageMeshes.cos(theta);
                //  lumpy; the auricles get extra wrinkles
                float wrin = 1f + 0.09f * StageMeshes.sin(3 * phi + index * 1.7f) * st
                             + 0.06f * StageMeshes.sin(2 * theta + 4 * phi + index)
                             + 0.09f * a[6] * StageMeshes.sin(9 * theta + 2 * phi) * st;
                int j = i * A_COLS + k;
                float[] p = {
                        a[0] + st * StageMeshes.cos(phi) * a[3] * wrin * squeeze,
                        a[1] + ct * a[4] * wrin * squeeze,
                        a[2] - st * StageMeshes.sin(phi) * a[5] * wrin * squeeze,
                };
                aPos[j * 3] = p[0]; aPos[j * 3 + 1] = p[1]; aPos[j * 3 + 2] = p[2];
                float[] box = a[6] > 0 ? AURICLE : ATRIUM;
                aUv[j * 2] = lerp(box[0], box[2], (float) k / (A_COLS - 1));
                aUv[j * 2 + 1] = lerp(box[1], box[3], (float) i / (A_ROWS - 1));
            }
        }
        StageMeshes.gridNormals(A_ROWS, A_COLS, aPos, aNrm, true, a[0], a[1], a[2]);
    }

    // ---------- the exterior furniture ----------

    /** A point pushed out along the surface normal, so nothing drawn on it sinks into the meat. */
    private void onSurface(float theta, float phi, float lift, float[] out) {
        float e = 0.02f;
        float[] a = new float[3], b = new float[3], c = new float[3], d = new float[3], n = new float[3];
        ventricle(theta, phi, out);
        // theta is clamped to 0..π, so at the poles the difference is one-sided.
        ventricle(Math.max(0f, theta - e), phi, a);
        ventricle(Math.min((float) Math.PI, theta + e), phi, b);
        ventricle(theta, phi - e, c);
        ventricle(theta, phi + e, d);
        float[] along = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
        float[] across = {d[0] - c[0], d[1] - c[1], d[2] - c[2]};
        // The normal comes from the cross product of the theta direction and the phi direction.
        // Its sign is taken as it comes, with no outward check.
        StageMeshes.cross(along, across, n);
        StageMeshes.normalize(n);
        out[0] += n[0] * lift; out[1] += n[1] * lift; out[2] += n[2] * lift;
    }

    private void fat(MeshSink sink) {
        int n = 26;
        float[][] ring = new float[n + 1][3];
        float[] radii = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            float f = (float) i / n;
            // The range ends at about 10.2 rad, past 2π. That does no harm because only sin and
            // cos of phi are used.
            float phi = 5.512389f + 4.6831856f * f;  // most of the way around, below the base
            onSurface(0.6f, phi, 0.012f, ring[i]);
            // 0 at both ends, so the band thins to 35% of its radius where it stops.
            float ends = (float) Math.sin(Math.PI * f);
            radii[i] = (0.026f + 0.010f * StageMeshes.sin(phi * 5 + 1) * StageMeshes.sin(phi * 3)
                    + 0.006f * StageMeshes.sin(phi * 11)) * (0.35f + 0.65f * ends);
        }
        StageMeshes.tube(sink, ring, radii, 7, FAT[0], FAT[2], FAT[1], FAT[3], -1, null);
    }

    private void coronaries(MeshSink sink, boolean lit) {
        int c = lit ? StageMeshes.gray(light() * 0.8f) : -1;
        coronary(sink, 0.62f, 2.55f, BACK_GROOVE, 2.0707965f, 0.026f, c, 14);
        coronary(sink, 0.70f, 2.20f, 0.15f, -0.35f, 0.020f, c, 12);
        coronary(sink, 0.70f, 2.25f, 3.0415928f, 3.4415927f, 0.020f, c, 12);
        coronary(sink, 1.10f, 1.90f, BACK_GROOVE, 1.1707964f, 0.016f, c, 8);
    }

    private void coronary(MeshSink sink, float theta0, float theta1, float phi0, float phi1,
                          float radius, int argb, int n) {
        float[][] pts = new float[n + 1][3];
        float[] r = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            float f = (float) i / n;
            // Raised by half the radius plus a margin, so the tube doesn't sink into the wall. The
            // tube narrows to half its radius by the far end.
            onSurface(lerp(theta0, theta1, f), lerp(phi0, phi1, f), radius * 0.5f + 0.006f, pts[i]);
            r[i] = radius * (1f - 0.5f * f);
        }
        StageMeshes.tube(sink, pts, r, 6, CORONARY[0], CORONARY[2], CORONARY[1], CORONARY[3], argb, null);
    }

    /**
     * The great vessels. After each beat a swelling runs out along the
     * arteries and fades; in the glow pass it is lit as it goes. Stumps get a
     * cap on their cut end.
     */
    private void vessels(MeshSink sink, boolean lit) {
        //  where the pulse has travelled since the beat, and how much is left of it
        float swellAt = sinceBeat * 0.08f;
        // For example, at sinceBeat 5 the pulse is 0.4 along the vessel. By sinceBeat 10 it has
        // faded to 0.37.
        float swellFade = (float) Math.exp(-sinceBeat / 10f);
        for (Vessel vessel : VESSELS) {
            float[][] pts = curve(vessel.via(), 7);
            int n = pts.length;
            float length = StageMeshes.length(pts);
            float[] radii = new float[n];
            int[] colors = lit ? new int[n] : null;
            float travelled = 0f;
            for (int i = 0; i < n; i++) {
                if (i > 0) travelled += StageMeshes.distance(pts[i], pts[i - 1]);
                // The floor avoids dividing by zero for a vessel of zero length.
                float t = travelled / Math.max(0.001f, length);
                float swell = vessel.kind() == KIND_ARTERY
                        ? 0.24f * (float) Math.exp(-sq((travelled - swellAt) / 0.12f)) * swellFade : 0f;
                // The root is 28% wider at the start and back to normal by 15% of the length.
                float root = 1f + 0.28f * (1f - StageMeshes.smoothstep(0f, 0.15f, t));
                //  the far end flares; a stump only a little
                float end = vessel.stump()
                        ? 1f + 0.15f * StageMeshes.smoothstep(0.7f, 1f, t)
                        : 1f + 0.45f * StageMeshes.smoothstep(0.8f, 1f, t);
                radii[i] = vessel.radius() * (1f - 0.25f * t) * (1f + swell) * root * end
                        // throes swell the vessels
                        * (1f + 0.08f * throes);
                if (lit) {
                    //  arteries glow with the passing pulse; veins stay dim
                    float light = vessel.kind() == KIND_ARTERY
                            ? 0.15f + 0.85f * (float) Math.exp(-sq((travelled - swellAt) / 0.20f)) * swellFade : 0.1f;
                    colors[i] = StageMeshes.gray(light * light());
                }
            }
            float[] strip = vessel.kind() == KIND_ARTERY ? ARTERY : VEIN;
            StageMeshes.tube(sink, pts, radii, vessel.radius() > 0.06f ? 10 : 7,
                    strip[0], strip[2], strip[1], strip[3], -1, colors);
            // The cap goes only in the solid pass. Its axis comes from the last two curve points.
            if (vessel.stump() && !lit) stump(sink, pts[n - 1], pts[n - 2], radii[n - 1]);
        }
    }

    /** Closes a vessel's cut end with a shallow cone sunk into it. */
    private void stump(MeshSink sink, float[] end, float[] before, float radius) {
        float[] axis = {end[0] - before[0], end[1] - before[1], end[2] - before[2]};
        StageMeshes.normalize(axis);
        // Any helper not near the axis works. Switching at |y| ≥ 0.9 keeps the cross product from
        // vanishing.
        float[] s = Math.abs(axis[1]) < 0.9f ? new float[]{0, 1, 0} : new float[]{1, 0, 0};
        float[] t = new float[3], u = new float[3];
        StageMeshes.cross(s, axis, t); StageMeshes.normalize(t);
        StageMeshes.cross(axis, t, u);

        int n = 8;
        for (int k = 0; k < n; k++) {
            float a = (float) (2 * Math.PI) * k / n, b = (float) (2 * Math.PI) * (k + 1) / n;
            float[] p0 = {end[0] + (t[0] * StageMeshes.cos(a) + u[0] * StageMeshes.sin(a)) * radius,
                          end[1] + (t[1] * StageMeshes.cos(a) + u[1] * StageMeshes.sin(a)) * radius,
                          end[2] + (t[2] * StageMeshes.cos(a) + u[2] * StageMeshes.sin(a)) * radius};
            float[] p1 = {end[0] + (t[0] * StageMeshes.cos(b) + u[0] * StageMeshes.sin(b)) * radius,
                          end[1] + (t[1] * StageMeshes.cos(b) + u[1] * StageMeshes.sin(b)) * radius,
                          end[2] + (t[2] * StageMeshes.cos(b) + u[2] * StageMeshes.sin(b)) * radius};
            float[] sunk = {end[0] - axis[0] * radius * 0.6f, end[1] - axis[1] * radius * 0.6f,
                            end[2] - axis[2] * radius * 0.6f};
            float cu = (STUMP[0] + STUMP[2]) * 0.5f, cv = (STUMP[1] + STUMP[3]) * 0.5f;
            float ru = (STUMP[2] - STUMP[0]) * 0.5f, rv = (STUMP[3] - STUMP[1]) * 0.5f;
            sink.vertex(p0[0], p0[1], p0[2], cu + StageMeshes.cos(a) * ru, cv + StageMeshes.sin(a) * rv, -1, axis[0], axis[1], axis[2]);
            sink.vertex(p1[0], p1[1], p1[2], cu + StageMeshes.cos(b) * ru, cv + StageMeshes.sin(b) * rv, -1, axis[0], axis[1], axis[2]);
            // The sunk point is sent twice, so each triangle goes out as a degenerate quad.
            sink.vertex(sunk[0], sunk[1], sunk[2], cu, cv, -1, axis[0], axis[1], axis[2]);
            sink.vertex(sunk[0], sunk[1], sunk[2], cu, cv, -1, axis[0], axis[1], axis[2]);
        }
    }

    /** A smooth path: control points expanded with Catmull-Rom tangents. */
    private static float[][] curve(float[][] via, int per) {
        int segments = via.length - 1;
        // There are `per` points for each segment plus the final control point. Six control points
        // at per 7 give 36 points. At least two control points are needed.
        float[][] out = new float[segments * per + 1][];
        for (int s = 0; s < segments; s++) {
            float[] p0 = via[s], p1 = via[s + 1];
            float[] m0 = tangent(via, s), m1 = tangent(via, s + 1);
            for (int i = 0; i < per; i++) out[s * per + i] = StageMeshes.hermite(p0, m0, p1, m1, (float) i / per);
        }
        out[segments * per] = via[segments].clone();
        return out;
    }

    private static float[] tangent(float[][] via, int i) {
        float[] a = via[Math.max(0, i - 1)], b = via[Math.min(via.length - 1, i + 1)];
        // End points use a full one-sided difference and inner points a halved central difference.
        float k = (i == 0 || i == via.length - 1) ? 1f : 0.5f;
        return new float[]{(b[0] - a[0]) * k, (b[1] - a[1]) * k, (b[2] - a[2]) * k};
    }

    /** Angles around the heart where the cradle's ribs stand. */
    private static final float[] CRADLE = {1.7278761f, 2.5132742f, 3.1415927f, 3.7699115f, 4.55531f};
    private static final float CRADLE_R = 0.37f, CRADLE_Y = 0.55f, CRADLE_SCALE = 0.17f;

    private void cradle(MeshSink sink, boolean lit) {
        bone.update(0.25f + 0.05f * Math.min(1f, lub), 0.17f, lit ? 0.5f * light() : 0f, null);
        for (int i = 0; i < CRADLE.length; i++) {
            float a = CRADLE[i] + 0.06f * StageMeshes.sin(i * 2.1f);   // never quite even
            float sx = StageMeshes.sin(a), cz = StageMeshes.cos(a);
            float ix = -sx, iz = -cz;
            float fx = sx * CRADLE_R, fz = cz * CRADLE_R;
            //  each rib placed on the ring and turned to face the centre
            MeshSink placed = (x, y, z, u, v, argb, nx, ny, nz) -> sink.vertex(
                    fx + x * iz + z * ix, CRADLE_Y + y, fz - x * ix + z * iz,
                    u, v, argb, nx * iz + nz * ix, ny, -nx * ix + nz * iz);
            if (lit) bone.drawGlow(placed); else bone.drawSolid(placed);
        }
    }

    /** Angles around the ventricle where offerings rest. */
    private static final float[] SPOTS =
            {4.092389f, 5.332389f, 3.162389f, 6.262389f, (float) (Math.PI / 2)};

    /**
     * Where an offering rests: position in the scaled heart's units written
     * into out[0..2], then the unit out-normal into out[3..5].
     */
    public void offeringSpot(int i, float sunk, float[] out) {
        float[] p = new float[3], q = new float[3];
        // floorMod lets any index, including a negative one, cycle through the spots.
        float phi = SPOTS[Math.floorMod(i, SPOTS.length)];
        onSurface(0.72f, phi, 0f, p);
        onSurface(0.72f, phi, 0.1f, q);
        float[] n = {q[0] - p[0], q[1] - p[1], q[2] - p[2]};
        StageMeshes.normalize(n);
        //  sunk into the wall and shrunk about the middle, with the body
        float depth = 0.08f - 0.16f * sunk;
        // The same scaling about BOWL_Y as sized(), so the spot matches the drawn mesh.
        out[0] = (p[0] + n[0] * depth) * size; out[1] = BOWL_Y + (p[1] + n[1] * depth - BOWL_Y) * size;
        out[2] = (p[2] + n[2] * depth) * size;
        out[3] = n[0]; out[4] = n[1]; out[5] = n[2];
    }

    // ---------- helpers ----------

    private static void put(MeshSink sink, float[] pos, float[] nrm, float[] uv, int i, int argb) {
        sink.vertex(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2], uv[i * 2], uv[i * 2 + 1],
                argb, nrm[i * 3], nrm[i * 3 + 1], nrm[i * 3 + 2]);
    }

    private static float near(float phi, float target, float width) {
        float d = wrap(phi - target);
        return (float) Math.exp(-sq(d / width));
    }

    private static float wrap(float a) {
        // Java's % keeps the dividend's sign, so d falls in (-2π, 2π) before being folded into
        // -π..π.
        float d = a % (2f * (float) Math.PI);
        if (d > (float) Math.PI) d -= 2f * (float) Math.PI;
        if (d < -(float) Math.PI) d += 2f * (float) Math.PI;
        return d;
    }

    private static float hash(int j) {
        // An integer hash that repeats for the same j. The result is in 0..1.
        int h = j * 0x27d4eb2d; h ^= h >>> 15; h *= 0x165667b1;
        return ((h >>> 8) & 0xffff) / 65535f;
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    private static float sq(float x) { return x * x; }
    /**
     * Converts a pixel rectangle on the 128×64 texture to UV fractions. VENTRICLE becomes (0, 0,
     * 0.5, 0.5).
     */
    private static float[] box(int u0, int v0, int u1, int v1) { return new float[]{u0 / TW, v0 / TH, u1 / TW, v1 / TH}; }
}
