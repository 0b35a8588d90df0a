package com.pelnovex.binding.viscera.heart.client;

import com.pelnovex.binding.viscera.heart.HeartVessels;

/**
 * Procedural mesh of the great heart: ventricles, atria, fat, coronaries,
 * great vessels and eyes, rebuilt from the beat state on every update.
 */
public final class GreatHeartShape {

    private static final float TW = 256f, TH = 128f; // texture size in pixels

    // ==== texture layout ===================================================

    // {u0, v0, u1, v1} per chamber
    private static final float[] VENTRICLE = box(0, 0, 128, 64);
    private static final float[] ATRIUM = box(0, 64, 64, 96);
    private static final float[] AURICLE = box(64, 64, 96, 96);
    private static final EyeMesh.Boxes EYE = new EyeMesh.Boxes(
        box(96, 64, 128, 80), box(96, 96, 128, 128), box(96, 80, 128, 96));
    /**
     * The radius also sets how far the eye is lifted off the wall (radius × 0.3).
     */
    private static final float[][] EYES = {        // {θ, φ, radius} on the ventricle
        {1.35f, 4.95f, 0.25f}, {2.05f, 4.25f, 0.17f},
        {1.5f, 3.55f, 0.15f}, {1.7f, 1.25f, 0.2f}};

    // U spans of the texture strips each kind of tube is drawn on
    private static final float ARTERY_U0 = 0.5f, ARTERY_U1 = 0.625f;
    private static final float VEIN_U0 = 0.625f, VEIN_U1 = 0.75f;
    private static final float CORONARY_U0 = 0.75f, CORONARY_U1 = 0.8125f;
    private static final float FAT_U0 = 0.8125f, FAT_U1 = 0.9375f;
    // tube length covered by one V unit of texture
    private static final float STRIP = 8f;

    /**
     * Column 0 (φ 0) and the last column (φ TAU) coincide, so U runs 0 to 1 without wrapping. The
     * first and last rows collapse to the poles.
     */
    private static final int V_ROWS = 30, V_COLS = 49;   // seam duplicated
    private static final int A_ROWS = 14, A_COLS = 25;

    private static final float PI = (float) Math.PI, TAU = (float) (Math.PI * 2);

    // proportions (sphere radii) ---------------------------------------------
    private static final float W = 1.28f;     // x
    private static final float H = 1.34f;     // y
    private static final float D = 1.12f;     // z
    private static final float VY = -0.36f;   // y-centre
    // tilt angles (radians) about z and x, pivoting at PIVOT_Y
    private static final float TILT_Z = 0.30f;
    private static final float TILT_X = -0.20f;
    private static final float PIVOT_Y = 0.55f;

    // Angles (φ) of the right ventricle's bulge and the two grooves; the fat
    // and the coronaries follow the same lines the relief carves.
    private static final float RV       = 5.262389f;
    private static final float FRONT_GROOVE = 4.412389f;
    private static final float BACK_GROOVE  = 1.7207963f;

    // vessel kinds
    private static final int ARTERY = 0;
    private static final int VEIN = 1;

    /**
     * via holds interior knots between root and end. lead caps the root tangent, and writhe is the
     * sway amplitude (0 = none).
     */
    private record Vessel(float[] root, float[] out, float radius, int kind, float lead,
                          float writhe, float[]... via) {}

    // The first vessel is the arch: the branches in ARCH_BRANCH_AT root on its path.
    private static final Vessel[] VESSELS = {
        new Vessel(Meshes.v(0.08f, 1.1f, 0.08f),   Meshes.normalized(0.05f, 1f, 0.1f), 0.30f, ARTERY, 1f, 0,
                    Meshes.v(0.02f, 1.95f, -0.05f), Meshes.v(-0.22f, 2.4f, -0.62f), Meshes.v(-0.42f, 1.95f, -1.28f),
                    Meshes.v(-0.55f, 1.0f, -1.62f)),
        new Vessel(Meshes.v(-0.30f, 1.0f, 0.55f),  Meshes.normalized(-0.30f, 1f, 0.25f), 0.24f, ARTERY, 0.9f, 0),
        new Vessel(Meshes.v(-0.30f, 1.0f, 0.55f),  Meshes.normalized(-0.10f, 1f, 0.20f), 0.22f, ARTERY, 1.1f, 0),
        new Vessel(Meshes.v(0.75f, 1.35f, -0.3f),  Meshes.normalized(0.05f, 1f, -0.05f), 0.25f, VEIN, 0.8f, 0),
        new Vessel(Meshes.v(0.7f, 0.30f, -0.65f),  Meshes.normalized(0.10f, -0.6f, -0.8f), 0.25f, VEIN, 0.8f, 0),
        new Vessel(Meshes.v(-0.55f, 0.8f, -0.95f), Meshes.normalized(-0.30f, 0f, -1f), 0.14f, VEIN, 0.6f, 0),
        new Vessel(Meshes.v(-0.15f, 0.7f, -1.05f), Meshes.normalized(0.10f, -0.2f, -1f), 0.13f, VEIN, 0.6f, 0),
        new Vessel(Meshes.v(-1.05f, -0.5f, 0.30f), Meshes.normalized(-1f, -0.2f, 0.35f), 0.15f, ARTERY, 0.8f, 0.35f),
        new Vessel(Meshes.v(0.9f, -0.9f, 0.5f),    Meshes.normalized(1f, -0.3f, 0.4f), 0.14f, ARTERY, 0.8f, 0.4f),
        new Vessel(Meshes.v(0.45f, -1.55f, 0.35f), Meshes.normalized(0.2f, -1f, 0.3f), 0.13f, ARTERY, 0.7f, 0.3f),
    };

    // where along the arch's path its branches root (fraction of the path)
    private static final float[] ARCH_BRANCH_AT = {0.20f, 0.27f, 0.34f};
    // radius a plugged vessel end flares out to
    private static final float SOCKET_RADIUS = 0.27f;

    // state set by update() ---------------------------------------------------
    private float time;
    private float sinceBeat;
    private float lub, dub, atrial;
    private final float[] hit = new float[3];
    private float hurt, dying, glow;

    /**
     * Per vessel: {tip x, y, z, arrival direction x, y, z, plugged}; missing or
     * {@code null} entries fall back to a straight run along the vessel's direction.
     */
    private float[][] ends = new float[0][];
    private final float[] look = new float[3];

    /**
     * 30 × 49 vertices: 4410 position floats and 2940 UV floats.
     */
    private final float[] vPos = new float[V_ROWS * V_COLS * 3];
    private final float[] vNrm = new float[vPos.length];
    private final float[] vUv = new float[vPos.length * 2 / 3];
    private final float[] aPos = new float[A_ROWS * A_COLS * 3];
    private final float[] aNrm = new float[aPos.length];
    private final float[] aUv = new float[aPos.length * 2 / 3];

    public void update(float time, float sinceBeat, float beatPeriod,
                       float hurt, float hitX, float hitY, float hitZ, float dying, float life,
                       float[][] ends, float lookX, float lookY, float lookZ) {
        this.time = time;
        this.sinceBeat = sinceBeat;
        this.hurt = hurt;
        this.dying = dying;
        // The caller's array is kept by reference and read again at draw time, not copied.
        this.ends = ends;
        hit[0] = hitX;
        hit[1] = hitY;
        hit[2] = hitZ;
        this.look[0] = lookX;
        this.look[1] = lookY;
        this.look[2] = lookZ;
        // The contraction length is capped. A period of 8 gives 4.8, and any period above about
        // 10.7 gives 6.4. lub rises over the first 1.6 and eases out from systole - 1 to systole +
        // 3. dub peaks 0.8 after systole.
        float systole = Math.min(6.4f, beatPeriod * 0.6f);
        lub = Meshes.smoothstep(-0.2f, 1.6f, sinceBeat) * (1f - Meshes.smoothstep(systole - 1f, systole + 3f, sinceBeat));
        dub = (float) Math.exp(-sq((sinceBeat - systole - 0.8f) / 1.3f));
        float toNext = beatPeriod - sinceBeat;
        // Two bumps. The first peaks 2.2 before the next beat. The second carries that same
        // contraction past the reset of sinceBeat: at sinceBeat 0 it still gives exp(-1.89) ≈ 0.15
        // instead of dropping to nothing.
        atrial = (float) Math.exp(-sq((toNext - 2.2f) / 1.6f)) + (float) Math.exp(-sq((sinceBeat + 2.2f) / 1.6f));
        glow = 0.45f + 0.4f * (1f - life) + 0.3f * lub + 0.3f * dying;
        buildVentricles();
    }

    // ==== ventricles =======================================================
    private void buildVentricles() {
        float[] p = new float[3];
        for (int i = 0; i < V_ROWS; i++) {
            float th = PI * i / (V_ROWS - 1);
            for (int k = 0; k < V_COLS; k++) {
                float fi = TAU * k / (V_COLS - 1);
                ventricle(th, fi, p);
                int j = i * V_COLS + k;
                vPos[j * 3] = p[0];
                vPos[j * 3 + 1] = p[1];
                vPos[j * 3 + 2] = p[2];
                vUv[j * 2]     = lerpU(VENTRICLE, k / (float) (V_COLS - 1));
                vUv[j * 2 + 1] = lerpV(VENTRICLE, i / (float) (V_ROWS - 1));
            }
        }
        Meshes.gridNormals(V_ROWS, V_COLS, vPos, vNrm, 0, VY, 0);
    }

    /** One point on the ventricle surface, dents included. */
    private void ventricle(float th, float fi, float[] out) {
        float st = Meshes.sin(th), ct = Meshes.cos(th);
        float x = st * Meshes.cos(fi), y = ct, z = -st * Meshes.sin(fi); // unit-direction
        // s runs from 0 at the top to 1 at the apex. prof then takes the radius from 1 down to
        // 0.54.
        float s = (1f - y) * 0.5f;                        // 0 top … 1 apex

        // radial profile: round at the top, tapering to the apex
        float prof = 1f - 0.46f * (float) Math.pow(s, 2.3);
        // flattens the top
        float facet = y > 0 ? 1f - 0.22f * y * y * y : 1f;

        // relief: the bulge, the two grooves and a few harmonics
        float fossaAt = RV;
        // s = (1 - cos θ) / 2, so this matches the φ formula used by the fat strip and the
        // coronaries. They stay in the carved groove, which drifts 0.45 rad by the apex.
        float grooveAt = FRONT_GROOVE + 0.45f * s;
        float aorticAt = BACK_GROOVE + 0.3f * s;
        float dent = 1f
            + 0.075f * near(fi, fossaAt, 0.8f) * st * Meshes.smoothstep(-0.9f, 0.2f, y)
            - 0.05f * near(fi, grooveAt, 0.12f) * st
            - 0.04f * near(fi, aorticAt, 0.14f) * st
            + 0.016f * Meshes.sin(3f * fi + 2f * th)
            + 0.011f * Meshes.sin(7f * fi - 4f * th + 1f)
            + 0.006f * Meshes.sin(13f * fi + 5f * th);

        float squeeze = 1f - 0.09f * lub + 0.025f * dub;
        squeeze *= 1f + 0.12f * dying; // swells while dying

        float rx = x * W * prof * dent * squeeze;
        float rz = z * D * prof * dent * squeeze;
        float ry = y * H * facet * (1f - 0.035f * lub) * (1f + 0.08f * dying)
            // relief acts on the height at half strength
            * (0.5f + 0.5f * dent);

        // systole twists slightly
        float twist = 0.14f * lub * s;
        float ct2 = Meshes.cos(twist), st2 = Meshes.sin(twist);

        out[0] = rx * ct2 - rz * st2;
        out[1] = ry + VY;
        out[2] = rx * st2 + rz * ct2;

        // tilt about z, then about x
        tilt(out);
        // The hit point is compared against the final, tilted position.
        dent(out, 0, VY, 0);
    }

    /** Rotates a point by TILT_Z about z, then by TILT_X about x, pivoting at PIVOT_Y. */
    private static void tilt(float[] p) {
        float y = p[1] - PIVOT_Y;
        float ct2 = Meshes.cos(TILT_Z), st2 = Meshes.sin(TILT_Z);
        float x1 = p[0] * ct2 - y * st2;
        float y1 = p[0] * st2 + y * ct2;
        float ct3 = Meshes.cos(TILT_X), st3 = Meshes.sin(TILT_X);
        float y2 = y1 * ct3 - p[2] * st3;
        float z2 = y1 * st3 + p[2] * ct3;
        p[0] = x1;
        p[1] = y2 + PIVOT_Y;
        p[2] = z2;
    }

    /** Dents a point near the hit point toward the chamber centre {cx, cy, cz}. */
    private void dent(float[] p, float cx, float cy, float cz) {
        if (hurt <= 0) return;
        float dx = p[0] - hit[0], dy = p[1] - hit[1], dz = p[2] - hit[2];
        float d = (float) Math.exp(-(dx * dx + dy * dy + dz * dz) / 0.35f);
        if (d < 0.01f) return;
        // pull toward the chamber's own centre
        float ax = p[0] - cx, ay = p[1] - cy, az = p[2] - cz;
        float al = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (al < 1e-4f) return;
        // ax / al is unit length, so the point moves 0.26 × hurt × d inward, for example 0.26 at
        // the hit point with hurt 1. d falls below 0.01 beyond a distance of about 1.27. The al
        // guard avoids dividing by a near-zero length.
        float push = 0.26f * hurt * d / al;
        p[0] -= ax * push;
        p[1] -= ay * push;
        p[2] -= az * push;
    }

    /** A point on the ventricle surface, lifted {@code off} along its normal. */
    private void onSurface(float th, float fi, float off, float[] out) {
        float eps = 0.02f;
        float[] a = new float[3], b = new float[3], c = new float[3], d = new float[3];
        // This goes through ventricle(), so the twist, squeeze and hit dent are included and
        // anything placed here follows the beating wall.
        ventricle(th, fi, out);
        ventricle(Math.max(0, th - eps), fi, a);
        ventricle(Math.min(PI, th + eps), fi, b);
        ventricle(th, fi - eps, c);
        ventricle(th, fi + eps, d);
        float[] dT = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
        float[] dF = {d[0] - c[0], d[1] - c[1], d[2] - c[2]};
        float[] n = new float[3];
        // dT points toward the apex and dF along increasing φ. In this order the cross product
        // points outward (for example (1, 0, 0) at θ = π/2, φ = 0), so a positive off lifts the
        // point off the wall. At θ = 0 or π the φ neighbours coincide and dF vanishes. The callers
        // here keep θ between about 0.55 and 2.8.
        Meshes.cross(dT, dF, n);
        Meshes.normalize(n);
        out[0] += n[0] * off;
        out[1] += n[1] * off;
        out[2] += n[2] * off;
    }

    // ==== atria + auricles =================================================
    private static final float[][] ATRIA = {
        // cx,   cy,  cz,  rx,  ry,  rz, auricle
        {0.66f, 0.86f, -0.12f, 0.76f, 0.62f, 0.62f, 0},
        {-0.50f, 0.90f, -0.38f, 0.70f, 0.56f, 0.60f, 0},
        {1.05f, 0.80f, 0.42f, 0.46f, 0.32f, 0.38f, 1},
        {-0.92f, 0.86f, 0.42f, 0.42f, 0.30f, 0.36f, 1},
    };

    private void atrium(float[] a, int index) {
        // The atria shrink up to 13% on their own beat and swell 6% while the ventricles contract.
        float squeeze = (1f - 0.13f * atrial) * (1f + 0.06f * lub);
        squeeze *= 1f + 0.10f * dying;
        for (int i = 0; i < A_ROWS; i++) {
            float th = PI * i / (A_ROWS - 1);
            for (int k = 0; k < A_COLS; k++) {
                float fi = TAU * k / (A_COLS - 1);
                float st = Meshes.sin(th), ct = Meshes.cos(th);
                float x = st * Meshes.cos(fi), y = ct, z = -st * Meshes.sin(fi);
                // puckered, not spherical
                float wrinkle = 1f
                    + 0.09f * Meshes.sin(3f * fi + index * 1.7f) * st
                    + 0.06f * Meshes.sin(2f * th + 4f * fi + index)
                    + 0.04f * Meshes.sin(5f * fi - 3f * th + index * 2.1f)
                    + a[6] * 0.14f * Meshes.sin(9f * th + 2f * fi) * st; // auricles shaggy
                int j = i * A_COLS + k;
                float px = a[0] + x * a[3] * wrinkle * squeeze,
                      py = a[1] + y * a[4] * wrinkle * squeeze,
                      pz = a[2] + z * a[5] * wrinkle * squeeze;
                float[] p = {px, py, pz};
                dent(p, a[0], a[1], a[2]);
                aPos[j * 3] = p[0];
                aPos[j * 3 + 1] = p[1];
                aPos[j * 3 + 2] = p[2];
                float[] box = a[6] > 0 ? AURICLE : ATRIUM;
                aUv[j * 2]     = lerpU(box, k / (float) (A_COLS - 1));
                aUv[j * 2 + 1] = lerpV(box, i / (float) (A_ROWS - 1));
            }
        }
        Meshes.gridNormals(A_ROWS, A_COLS, aPos, aNrm, a[0], a[1], a[2]);
    }

    // ==== draw =============================================================

    /** The muscle, fat, coronaries, vessels and eyes. */
    public void drawSolid(MeshSink out) {
        Meshes.grid(out, V_ROWS, V_COLS, vPos, vNrm, vUv, -1, false);
        // aPos, aNrm and aUv are one buffer shared by all four atria, so each atrium has to be
        // built and drawn before the next one overwrites it. The atria are therefore rebuilt on
        // every solid draw rather than in update().
        for (int i = 0; i < ATRIA.length; i++) {
            atrium(ATRIA[i], i);
            Meshes.grid(out, A_ROWS, A_COLS, aPos, aNrm, aUv, -1, false);
        }
        fat(out);
        coronaries(out, false);
        vessels(out, false);
        eyes(out, false);
    }

    /** A fat ring around the top of the ventricle and a fat strip down the front groove. */
    private void fat(MeshSink out) {
        final int N = 40;
        float[][] c = new float[N + 1][3];
        float[] r = new float[N + 1];
        for (int i = 0; i <= N; i++) {
            float fi = TAU * i / N;
            onSurface(0.62f, fi, 0.05f, c[i]);
            r[i] = 0.11f + 0.05f * Meshes.sin(fi * 5f + 1f) * Meshes.sin(fi * 3f) + 0.03f * Meshes.sin(fi * 11f);
        }
        // Point N repeats φ = TAU, which closes the ring onto point 0. Dividing by 8 gives the
        // same texture density as STRIP.
        Meshes.tube(out, c, r, 8, FAT_U0, FAT_U1, 0, curveLength(c) / 8f, -1, null);

        final int M = 16;
        float[][] d = new float[M + 1][3];
        float[] dr = new float[M + 1];
        for (int i = 0; i <= M; i++) {
            float t = i / (float) M;
            float th = 0.62f + t * 1.9f;
            onSurface(th, FRONT_GROOVE + 0.45f * (1f - Meshes.cos(th)) * 0.5f, 0.02f, d[i]);
            dr[i] = (0.13f - 0.08f * t) * (1f + 0.25f * Meshes.sin(t * 23f));
        }
        Meshes.tube(out, d, dr, 8, FAT_U0, FAT_U1, 0, curveLength(d) / 8f, -1, null);
    }

    /** Emissive pass: a slightly lifted copy of the ventricle tinted by the glow,
     *  then the coronaries, vessels and eyes. */
    public void drawGlow(MeshSink out) {
        // The copy sits 0.006 out along the normal so it does not fight the muscle for depth. It
        // uses the mesh from the last update().
        float[] nPos = new float[vPos.length];
        for (int i = 0; i < vPos.length; i += 3) {
            nPos[i] = vPos[i] + vNrm[i] * 0.006f;
            nPos[i + 1] = vPos[i + 1] + vNrm[i + 1] * 0.006f;
            nPos[i + 2] = vPos[i + 2] + vNrm[i + 2] * 0.006f;
        }
        Meshes.grid(out, V_ROWS, V_COLS, nPos, vNrm, vUv,
            Meshes.gray(glow), false);
        coronaries(out, true);
        vessels(out, true);
        eyes(out, true);
    }

    /** The eyes, placed on the ventricle surface and looking toward {@code look}. */
    private void eyes(MeshSink out, boolean lit) {
        float[] at = new float[3];
        float[] up = {0, 1, 0};
        for (int i = 0; i < EYES.length; i++) {
            float[] e = EYES[i];
            // The same array is refilled for every eye, so each eye gets its own copy.
            onSurface(e[0], e[1], e[2] * 0.3f, at);
            // blinking, but held shut while hurt or dying
            float shut = Math.max(EyeMesh.blink(time, 0.3f + 0.2f * i, 0.61f * i),
                Math.max(Math.min(1f, hurt * 1.6f), dying));
            EyeMesh.eye(out, at.clone(), e[2], look, shut, up, EYE, lit);
        }
    }

    // ==== vessels ==========================================================

    private void coronaries(MeshSink out, boolean lit) {
        int col = lit ? Meshes.gray(glow * 0.8f) : -1;
        coronary(out, 0.55f, 2.75f, FRONT_GROOVE, 0, 0.075f, col, 18);
        // Constant latitude, running from φ 3.46 past TAU to 6.44, about 0.16 beyond the seam.
        // near() and the trigonometry accept φ above TAU.
        coronary(out, 0.66f, 0.66f, 3.4557521f, 6.440265f, 0.065f, col, 22);
        // branches off the front groove, alternating sides
        float[] arches = {0.90f, 1.30f, 1.70f, 2.05f};
        for (int b = 0; b < arches.length; b++) {
            float side = b % 2 == 0 ? 1f : -1f;
            float f0 = FRONT_GROOVE + 0.45f * (1f - Meshes.cos(arches[b])) * 0.5f;
            // Branches alternate sides and reach 0.80, 0.95, 1.10 and 1.25 rad from the groove.
            coronary(out, arches[b], arches[b] + 0.75f, f0, f0 + side * (0.80f + 0.15f * b), 0.05f, col, 10);
        }
        coronary(out, 0.60f, 2.60f, BACK_GROOVE, BACK_GROOVE + 0.3f, 0.060f, col, 16);
    }

    /** A tapering vessel on the surface from (θ0, φ0) to (θ1, φ1); φ1 = 0 follows the front groove. */
    private void coronary(MeshSink out, float th0, float th1, float f0, float f1, float r, int col, int n) {
        float[][] c = new float[n + 1][3];
        float[] radius = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            float t = i / (float) n;
            float th = th0 + (th1 - th0) * t;
            // f1 == 0 is the marker for following the front groove. A straight run that ends at φ
            // 0 has to be given as TAU instead.
            float fi = f1 == 0 ? f0 + 0.45f * (1f - Meshes.cos(th)) * 0.5f // follows the groove
                : f0 + (f1 - f0) * t;
            // sit just off the wall
            onSurface(th, fi, r * 0.6f + 0.03f, c[i]);
            radius[i] = r * (1f - 0.55f * t);
        }
        Meshes.tube(out, c, radius, 6, CORONARY_U0, CORONARY_U1, 0, curveLength(c) / 8f, col, null);
    }

    private void vessels(MeshSink out, boolean lit) {
        float[][] aorta = null;
        for (int i = 0; i < VESSELS.length; i++) {
            Vessel vessel = VESSELS[i];
            float[] end = endOf(i);
            float[][] pts = path(vessel.root(), vessel.out(), end, vessel.lead(), vessel.writhe(), i, vessel.via());
            if (i == 0) aorta = pts;
            // Only the arch (radius 0.30) gets 12 sides. 0.25 is not above the threshold.
            draw(out, pts, vessel.radius(), vessel.kind(), vessel.radius() > 0.25f ? 12 : 8, end[6] > 0.5f, lit);
        }
        if (aorta == null) return;
        // the arch branches root on the arch's own path
        for (int b = 0; b < ARCH_BRANCH_AT.length; b++) {
            // The path points are live arrays of the arch, so the root is cloned before it is
            // raised. Without the clone the arch itself would get a kink. With 21 path points,
            // 0.20 picks index 4.
            float[] root = aorta[Math.round(ARCH_BRANCH_AT[b] * (aorta.length - 1))].clone();
            root[1] += 0.2f;
            // Branch b uses slot VESSELS.length + b (10 to 12), so HeartVessels.RUNS needs at
            // least 13 runs. ends may be shorter, because endOf falls back for those slots.
            float[] end = endOf(VESSELS.length + b);
            float[] dir = HeartVessels.RUNS[VESSELS.length + b];
            float[][] pts = path(root, dir, end, 0.6f, 0, 20 + b);
            draw(out, pts, 0.13f, ARTERY, 8, end[6] > 0.5f, lit);
        }
    }

    /** The live end of vessel {@code i}, or a straight run along its direction. */
    private float[] endOf(int i) {
        if (i < ends.length && ends[i] != null) return ends[i];
        float[] run = HeartVessels.RUNS[i];
        float t = 7f;
        // With no live end, the tip sits 7 units along the run, arrives along it and is unplugged.
        return new float[]{run[0] * t, run[1] * t, run[2] * t, run[0], run[1], run[2], 0};
    }

    /** A Hermite curve from root through {@code via} to the end, sagging and optionally writhing. */
    private float[][] path(float[] root, float[] out, float[] end, float lead, float writhe, int seed, float[]... via) {
        float[] tip = {end[0], end[1], end[2]};
        float[] into = {end[3], end[4], end[5]};
        float[][] knots = new float[via.length + 2][];
        knots[0] = root;
        System.arraycopy(via, 0, knots, 1, via.length);
        knots[knots.length - 1] = tip;
        // tangents: leave the root along out, arrive at the tip along into
        float[][] heading = new float[knots.length][];
        for (int i = 0; i < knots.length; i++) {
            if (i == 0) {
                // The root tangent is capped at 0.9 of the first segment before the ×1.5, so a
                // short first segment does not overshoot.
                heading[i] = scaled(out, Math.min(lead, Meshes.distance(knots[0], knots[1]) * 0.9f) * 1.5f);
            } else if (i == knots.length - 1) {
                heading[i] = scaled(into, Meshes.distance(knots[i - 1], knots[i]) * 0.9f);
            } else {
                float[] d = sub(knots[i + 1], knots[i - 1]);
                Meshes.normalize(d);
                // The interior tangent length is the shorter adjacent segment, which keeps the
                // curve from looping past a knot.
                heading[i] = scaled(d,
                    Math.min(Meshes.distance(knots[i - 1], knots[i]), Meshes.distance(knots[i], knots[i + 1])));
            }
        }
        float length = 0;
        for (int i = 1; i < knots.length; i++) length += Meshes.distance(knots[i - 1], knots[i]);
        // Example: a path of length 7 gives 21 segments, clamped to 10…40.
        int n = (int) Meshes.clamp(length * 3f, 10f, 40f);
        float[][] pts = new float[n + 1][];
        float[] run = sub(tip, root);
        Meshes.normalize(run);
        float across = 1f - Math.abs(run[1]);
        float[] side = {run[2], 0, -run[0]};
        // A vertical run has no horizontal perpendicular, so x is used.
        if (Meshes.length(side) < 0.001f) side = new float[]{1, 0, 0};
        Meshes.normalize(side);
        float[] up = new float[3];
        Meshes.cross(side, run, up);
        for (int i = 0; i <= n; i++) {
            float t = i / (float) n;
            float at = t * (knots.length - 1);
            // The clamp makes t = 1 evaluate the last piece at 1 instead of indexing past the
            // knots.
            int piece = Math.min(knots.length - 2, (int) at);
            float[] p = Meshes.hermite(knots[piece], heading[piece], knots[piece + 1], heading[piece + 1], at - piece);
            // arc is 0 at both ends, so sag and writhe leave root and tip in place.
            float arc = Meshes.sin(PI * t);
            // sag, more for level runs
            p[1] -= 0.09f * across * length * arc;
            if (writhe > 0) {
                float a = Meshes.sin(time * 0.05f + seed * 1.7f + t * 4f) * writhe * arc
                    * Math.min(1f, length * 0.25f);
                float b = Meshes.cos(time * 0.041f + seed * 2.3f + t * 3.3f) * writhe * arc
                    * Math.min(1f, length * 0.25f);
                p[0] += side[0] * a + up[0] * b;
                p[1] += side[1] * a + up[1] * b;
                p[2] += side[2] * a + up[2] * b;
            }
            pts[i] = p;
        }
        return pts;
    }

    /** Draws a vessel as a tapering tube; arteries carry a pulse wave after each beat. */
    private void draw(MeshSink out, float[][] pts, float radius, int kind, int sides, boolean plugged, boolean lit) {
        int n = pts.length;
        float length = curveLength(pts);
        float[] radii = new float[n];
        int[] colors = lit ? new int[n] : null;
        float travelled = 0;
        // The pulse front moves 0.75 length units per time unit and fades by e every 7 units
        // travelled.
        float swellAt = sinceBeat * 0.75f;
        float swellFade = (float) Math.exp(-swellAt / 7f);
        // a plugged end flares out to SOCKET_RADIUS
        float flare = plugged ? Math.max(0, SOCKET_RADIUS / (radius * 0.58f) - 1f) : 0.6f;
        float flareFrom = plugged ? 0.78f : 0.86f;
        for (int i = 0; i < n; i++) {
            if (i > 0) travelled += Meshes.distance(pts[i], pts[i - 1]);
            float t = travelled / Math.max(0.001f, length);
            float swell;
            if (kind == ARTERY) {
                swell = 0.24f * (float) Math.exp(-sq((travelled - swellAt) / 0.55f)) * swellFade;
            } else {
                swell = 0.07f * Meshes.sin(travelled * 1.6f + time * 0.12f);
            }
            // The tube tapers to 58% at the end, plus 25% extra thickness that fades over the
            // first 12% of the length.
            radii[i] = radius * (1f - 0.42f * t) * (1f + swell)
                * (1f + 0.25f * (1f - Meshes.smoothstep(0, 0.12f, t)))
                * (1f + flare * Meshes.smoothstep(flareFrom, 1f, t)) * (1f + 0.08f * dying);
            if (lit) {
                float light = kind == ARTERY
                    ? 0.1f + 0.9f * (float) Math.exp(-sq((travelled - swellAt) / 0.9f)) * swellFade
                    : 0.08f;
                colors[i] = Meshes.gray(light * (0.6f + 0.4f * glow));
            }
        }
        float u0 = kind == ARTERY ? ARTERY_U0 : VEIN_U0;
        float u1 = kind == ARTERY ? ARTERY_U1 : VEIN_U1;
        Meshes.tube(out, pts, radii, sides, u0, u1, 0, length / STRIP, -1, colors);
    }

    private static float curveLength(float[][] pts) {
        float l = 0;
        for (int i = 1; i < pts.length; i++) l += Meshes.distance(pts[i], pts[i - 1]);
        return l;
    }

    /** Gaussian falloff of the angular distance between {@code a} and {@code target}. */
    private static float near(float a, float target, float width) {
        // Java's % keeps the sign of a - target, so d lies in (-TAU, TAU) for φ in [0, TAU] and
        // slightly outside it. The two corrections fold d into [-π, π].
        float d = (a - target) % TAU;
        if (d > PI) d -= TAU;
        if (d < -PI) d += TAU;
        return (float) Math.exp(-sq(d / width));
    }

    private static float[] scaled(float[] a, float s) {
        return new float[]{a[0] * s, a[1] * s, a[2] * s};
    }

    private static float[] sub(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static float sq(float x) { return x * x; }

    /** A texture box in pixels, as UV fractions. */
    private static float[] box(int u0, int v0, int u1, int v1) {
        return new float[]{
            u0 / TW, v0 / TH,
            u1 / TW, v1 / TH,
        };
    }

    private static float lerpU(float[] box, float s) {
        return box[0] + (box[2] - box[0]) * s;
    }

    private static float lerpV(float[] box, float t) {
        return box[1] + (box[3] - box[1]) * t;
    }


}
