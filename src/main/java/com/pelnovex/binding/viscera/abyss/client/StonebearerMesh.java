package com.pelnovex.binding.viscera.abyss.client;

/**
 * The Stonebearer, modelled as a kidney-shaped body standing on two legs,
 * with vessels, a ureter ending in a toothed maw, an adrenal cap and lumps of
 * fat. Everything is built in a body frame that hunches and rolls with the
 * pose:
 *
 * <ul>
 *   <li><b>Idle</b> the body swells slowly as it breathes.</li>
 *   <li><b>Cough</b> the body squeezes and stretches, the hunch eases, and a
 *       swelling travels up the ureter toward the maw, which opens as the
 *       cough ends.</li>
 *   <li><b>Hurl</b> the body hunches forward, the ureter pitches up and the
 *       maw opens and closes again.</li>
 * </ul>
 *
 * The kidney shell is a surface field: each ring follows a bean profile and a
 * backward bend, and the parts on the body are placed on that same field.
 */
public final class StonebearerMesh
{
    // Atlas placements in the 128x128 skin.
    private static final float[] BODY = box(0, 0, 128, 64);
    private static final float[] URETER = box(0, 64, 64, 80);
    private static final float[] MAW = box(64, 64, 96, 80);
    private static final float[] LEG = box(0, 80, 32, 96);
    private static final float[] FOOT = box(32, 80, 48, 96);
    private static final float[] TOE = box(48, 80, 56, 96);
    private static final float[] ARTERY = box(56, 80, 64, 96);
    private static final float[] VEIN = box(64, 80, 72, 96);
    private static final float[] FAT = box(72, 80, 88, 96);
    private static final float[] ADRENAL = box(88, 80, 120, 96);
    private static final float[] STONE = box(96, 64, 112, 80);
    private static final float[] SPIKE = box(112, 64, 128, 80);

    // Half-height, half-width and half-depth of the kidney body, and the
    // curvature of its long axis
    private static final float A = 0.46f, W = 0.33f, D = 0.26f, BEND = 0.21f;
    private static final float LEG_H = 0.25f;
    private static final float HIP_X = 0.16f;
    private static final float HUNCH = 0.38f;        // resting torso tip angle
    private static final int TEETH = 9;
    private static final int LAT = 14, LON = 24;

    /**
     * Body frame: parts are modelled upright, then tipped forward by the hunch and rolled sideways
     * by the gait before being placed at o.
     */
    private static final class Frame
    {
        final V3 o;
        final float cosH, sinH, cosR, sinR;

        Frame(V3 o, float hunchRad, float rollRad)
        {
            this.o = o;
            this.cosH = (float) Math.cos(hunchRad);
            this.sinH = (float) Math.sin(hunchRad);
            this.cosR = (float) Math.cos(rollRad);
            this.sinR = (float) Math.sin(rollRad);
        }

        /**
         * Rotates about the x axis by the hunch, then about the z axis by the roll. It adds no
         * translation, so it also serves for normals and tube reference axes.
         */
        V3 dir(V3 v)
        {
            float y = v.y * cosH - v.z * sinH, z = v.y * sinH + v.z * cosH;
            float x = v.x * cosR - y * sinR;
            y = v.x * sinR + y * cosR;
            return new V3(x, y, z);
        }

        /** Local position -> world: lift off the axle, tip, roll, plant. */
        V3 at(V3 p)
        {
            // Adding A puts the kidney's bottom pole (local y = -A at rest) on the frame origin,
            // so the body pivots about its base.
            return dir(new V3(p.x, p.y + A, p.z)).add(o);
        }
    }

    private StonebearerMesh() {}

    private static float[] box(int u0, int v0, int u1, int v1)
    {
        return Shapes.box(u0, v0, u1, v1, 128, 128);
    }

    public static final class Pose
    {
        public float time;     // game ticks plus partial tick
        public float walk;     // walkAnimation position
        public float walking;  // walk speed 0..1
        public float cough;    // 0..1 cough progress
        public float hurl;     // 0..1 hurl progress
        public float yaw, pitch;  // where it's looking
    }

    /** The resting hunch eases as the cough begins, and snaps the other way
     *  as the hurl fires. */
    private static float hunch(Pose p)
    {
        // At rest the tip is 0.38 rad, and a full ease takes it to -0.04. The hurl adds up to 0.35
        // more, peaking at hurl = 0.5.
        return HUNCH - 0.42f * Shapes.smooth(0f, 0.7f, p.cough)
            + 0.35f * (float) Math.sin(Math.PI * p.hurl);
    }

    public static void build(Mesh.Layer m, Pose p, int light)
    {
        float t = p.time;
        // slow breathing swell
        float breathe = 1f + 0.018f * (float) Math.sin(t * 0.09f);
        // Peaks at cough of about 0.42 and is back to zero from about 0.83 on, before the maw has
        // finished opening.
        float squeeze = 0.07f * (float) Math.sin(Math.PI
            * Shapes.clamp(p.cough * 1.2f, 0f, 1f));
        float gait = p.walk * 0.9f;
        float roll = 0.16f * p.walking * (float) Math.sin(gait);
        // Using |cos| gives two bobs per stride, one per footfall.
        float bob = 0.03f * p.walking * Math.abs((float) Math.cos(gait));

        Frame f = new Frame(new V3(0f, 0.23f + bob, 0.02f), hunch(p), roll);

        kidney(m, f, breathe, squeeze, light);
        legs(m, f, p, gait, light);
        vessels(m, f, t, breathe, squeeze, light);
        ureter(m, f, p, light);
        adrenal(m, f, breathe, squeeze, light);
        fat(m, f, breathe, squeeze, light);
    }

    // --- Kidney shell: shared surface field so normals are honest --------

    /** Front-surface depth at axial height {@code y}. */
    private static float frontZ(float y)
    {
        // Equals surface()'s front depth (phi = π) at breathe 1 and squeeze 0, without mottle or
        // hilum dent, since (1 - y²)^0.42 is sin(theta)^0.84. Parts anchored with it sit on the
        // resting shell.
        float q = 1f - y * y;
        return BEND * (y * y - 0.35f)
            + D * (float) Math.pow(Math.max(0f, q), 0.42);
    }

    /** Membrane surface at (theta from the top, phi around). */
    private static V3 surface(float theta, float phi, float breathe, float squeeze)
    {
        // theta 0 is the top pole, so y runs from +1 at the top to -1 at the bottom.
        float y = (float) Math.cos(theta);
        float r = (float) Math.pow(Math.max(0, Math.sin(theta)), 0.84);
        // gentle lobing so the surface isn't perfectly smooth
        float mottle = 1f + 0.035f * (float) Math.sin(phi * 3f + y * 2f) * r;
        // Rings widen 8% toward the top. Squeeze narrows each ring while the axis below lengthens
        // by 0.6 of it.
        float hr = W * r * (1f + 0.08f * y) * mottle * breathe * (1f - squeeze);
        float hd = D * r * mottle * breathe * (1f - squeeze);
        float x = hr * (float) Math.sin(phi);
        float z = -hd * (float) Math.cos(phi) + BEND * (y * y - 0.35f);
        float py = A * y * breathe * (1f + squeeze * 0.6f);
        // hilum dent on the front, just below the middle
        float front = (float) Math.cos(phi - Math.PI) * 0.5f + 0.5f;
        // The band is centred at y = -0.08 with width 0.34, and is at most 0.13 deep.
        float dy = (y + 0.08f) / 0.34f;
        z -= 0.13f * (float) Math.exp(-dy * dy) * (float) Math.pow(front, 5.0);
        return new V3(x, py, z);
    }

    /** Outward normal from central differences of the surface field. */
    private static V3 normal(float theta, float phi, float breathe, float squeeze)
    {
        // The top pole has no usable phi derivative, so it gets a fixed normal.
        if (theta < 0.001f)
        {
            return new V3(0, 1, 0);
        }
        // Central differences over a 0.01 rad step in each parameter.
        float e = 0.01f;
        V3 du = surface(theta + e, phi, breathe, squeeze)
            .sub(surface(theta - e, phi, breathe, squeeze));
        V3 dv = surface(theta, phi + e, breathe, squeeze)
            .sub(surface(theta, phi - e, breathe, squeeze));
        return dv.cross(du).normalize(); // orient outward
    }

    private static void kidney(Mesh.Layer m, Frame f, float breathe, float squeeze, int light)
    {
        // Column LON repeats column 0 in position but gets its own u, so the texture seam does not
        // wrap back across the whole atlas strip.
        V3[][] s = new V3[LAT + 1][LON + 1];
        for (int i = 0; i <= LAT; i++)
        {
            for (int j = 0; j <= LON; j++)
            {
                s[i][j] = surface(i * (float) Math.PI / LAT,
                    j * (float) (2 * Math.PI) / LON, breathe, squeeze);
            }
        }
        // Normals from neighbouring grid points, wrapping around the ring;
        // the poles point straight up and down.
        V3[][] nor = new V3[LAT + 1][LON + 1];
        for (int i = 0; i <= LAT; i++)
        {
            for (int j = 0; j <= LON; j++)
            {
                if (i == 0 || i == LAT)
                {
                    nor[i][j] = new V3(0, i == 0 ? 1f : -1f, 0f);
                }
                else
                {
                    V3 du = s[i + 1][j].copy().sub(s[i - 1][j]);
                    // Wrapping with % LON gives column LON the same neighbours as column 0, so
                    // normals match across the seam.
                    V3 dv = s[i][(j + 1) % LON].copy()
                        .sub(s[i][(j + LON - 1) % LON]);
                    nor[i][j] = dv.cross(du).normalize();
                }
            }
        }
        // 14 × 24 = 336 quads, four vertices each. Row 0, the top pole, maps to BODY[1].
        for (int i = 0; i < LAT; i++)
        {
            float v0 = Shapes.lerp(i / (float) LAT, BODY[1], BODY[3]);
            float v1 = Shapes.lerp((i + 1) / (float) LAT, BODY[1], BODY[3]);
            for (int j = 0; j < LON; j++)
            {
                float u0 = Shapes.lerp(j / (float) LON, BODY[0], BODY[2]);
                float u1 = Shapes.lerp((j + 1) / (float) LON, BODY[0], BODY[2]);
                m.vertex(f.at(s[i][j]), f.dir(nor[i][j]), u0, v0, -1, light);
                m.vertex(f.at(s[i][j + 1]), f.dir(nor[i][j + 1]), u1, v0, -1, light);
                m.vertex(f.at(s[i + 1][j + 1]), f.dir(nor[i + 1][j + 1]), u1, v1, -1, light);
                m.vertex(f.at(s[i + 1][j]), f.dir(nor[i + 1][j]), u0, v1, -1, light);
            }
        }
    }

    // --- Ureter: posture, jaw, teeth, throat --------------------------------

    private static void ureter(Mesh.Layer m, Frame f, Pose p, int light)
    {
        // Anchored a little above the middle, 0.08 inside the resting front surface, so the tube's
        // root is hidden.
        float hy = 0.22f;
        V3 base = new V3(0f, hy * A, frontZ(hy) - 0.08f); // hilum on the kidney
        V3 c1 = base.copy().add(0f, 0f, 0.24f);           // runs forward...
        V3 c2 = base.copy().add(0f, 0.23f, 0.36f);        // ...then heaves up
        // mouth end, high up and forward of the body
        V3 tip = new V3(0f, 0.4232f, frontZ(0.9f) + 0.30f);

        // Rises and falls once over the hurl, peaking at hurl = 0.5.
        float at = (float) Math.sin(Math.PI * p.hurl);
        float yaw = Shapes.clamp(p.yaw, -0.9f, 0.9f);
        float pitch = Shapes.clamp(p.pitch, -0.6f, 0.6f) + 0.55f * at;
        // The inner control point turns half as far, so the tube bends gradually instead of
        // kinking at its root.
        c2 = turn(c2, base, yaw * 0.5f, pitch * 0.5f);
        tip = turn(tip, base, yaw, pitch);
        tip.add(0f, 0.06f * at, 0.16f * at); // the recoil kicks it up and forward

        // Stations from base to tip at s = 0..1 in steps of 1/12 fill indices 1..n. Index 0 is the
        // buried lead-in.
        int n = 13;
        V3[] cl = new V3[n + 1];
        float[] crad = new float[n + 1];
        // a bulge rides up the tract as the cough goes on
        float peri = Shapes.lerp(Shapes.smooth(0.1f, 0.95f, p.cough), -0.20f, 1.0f);
        for (int i = 0; i < n; i++)
        {
            float s = i / (float) (n - 1);
            cl[i + 1] = f.at(Shapes.bezier(base, c1, c2, tip, s));
            float dp = (s - peri) / 0.13f;
            float bulge = p.cough > 0 ? 0.9f * (float) Math.exp(-dp * dp) : 0f;
            // Radius is 0.085 along the tube, flaring to 0.11 over the last quarter.
            float flare = 0.085f + 0.025f * Shapes.smooth(0.75f, 1f, s);
            crad[i + 1] = flare * (1f + bulge)
                * (1f + 0.06f * (float) Math.sin(p.time * 0.2f - s * 6f));
        }
        // lead-in station set back inside the body
        cl[0] = f.at(base.copy().add(0f, 0f, -0.20f));
        // Matching the first visible radius keeps the buried segment from tapering.
        crad[0] = crad[1];
        Shapes.tube(m, cl, crad, f.dir(new V3(0, 0, 1)), 12, URETER, -1, light, false);

        // Maw: a revolved lip at the tip, ringed by teeth.
        V3 bone = cl[n];
        // The mouth axis follows the last tube segment, so the maw faces where the tip points.
        V3 ax = bone.copy().sub(cl[n - 1]).normalize();
        V3 right = square(f.dir(new V3(0, 1, 0)), ax);
        V3 up = ax.copy().cross(right).normalize();
        float mouthRad = crad[n];
        // hurl × 1.6 makes the open-and-close finish by hurl = 0.625. After that sin(π) keeps the
        // hurl term at zero.
        float gape = Math.max(Shapes.smooth(0.75f, 1f, p.cough),
            (float) Math.sin(Math.PI * Math.min(1f, p.hurl * 1.6f)));
        // The lip opening spans 0.5 to 0.85 of the tube radius.
        float mouth = mouthRad * (0.5f + 0.35f * gape);

        // The lip profile starts slightly behind the tip, rolls outward, then turns back into the
        // throat. The final radius of 0 closes it.
        float[] dz = { -0.03f, 0.0f, 0.03f, 0.055f, 0.07f, 0.06f,
            0.03f, -0.04f, -0.11f };
        float[] dr = { mouthRad * 0.95f, mouthRad, mouthRad * 1.20f,
            mouthRad * 1.22f, mouthRad * 1.05f, mouth + 0.02f,
            mouth, mouth * 0.60f, 0.0f };
        Shapes.revolve(m, bone, ax, right, up, dz, dr, 12, MAW, -1, light);

        for (int i = 0; i < TEETH; i++)
        {
            // 0.017453292 converts degrees to radians. The jitter 3·((7i mod 5) - 2) gives -6°,
            // 0°, +6°, -3°, +3°, … per tooth, fixed per index so the teeth never flicker.
            float splay = (50.0f + 35.0f * gape
                + 3f * ((i * 7) % 5 - 2)) * 0.017453292f;
            // Heights cycle 0.050, 0.058, 0.066, 0.074.
            float h = 0.05f + 0.008f * ((i * 5) % 4);
            // Teeth sit 40° apart, offset by half a step.
            V3 r = V3.round(right, up, (i + 0.5f) * (float) (2 * Math.PI) / TEETH);
            V3 b = bone.copy().add(ax, 0.055f).add(r, mouth + 0.015f);
            // Each tooth leans inward along -r by cos(splay) and forward along the axis by
            // sin(splay). More gape means more splay, so the teeth tip further forward.
            V3 tdir = r.copy().mul(-(float) Math.cos(splay))
                .add(ax, (float) Math.sin(splay)).normalize();
            Shapes.cone(m, b, tdir, ax, h, 0.020f, 0.25f, 4, SPIKE, light);
        }

        // a stone sits in the maw late in the cough and early in the hurl
        if (p.cough > 0.8f || (p.hurl > 0f && p.hurl < 0.3f))
        {
            // A size of 0.55 gives a core radius of 0.0605. The stone's roll advances with time.
            stone(m, bone.copy().add(ax, 0.01f), 0.55f, p.time * 0.02f, light);
        }
    }

    private static V3 turn(V3 p, V3 around, float yawRad, float pitchRad)
    {
        // Pitch is applied about the x axis first, then yaw about y, both around the given pivot.
        V3 v = p.copy().sub(around);
        float y = v.y * (float) Math.cos(pitchRad) + v.z * (float) Math.sin(pitchRad);
        float z = -v.y * (float) Math.sin(pitchRad) + v.z * (float) Math.cos(pitchRad);
        float x = v.x * (float) Math.cos(yawRad) + z * (float) Math.sin(yawRad);
        z = -v.x * (float) Math.sin(yawRad) + z * (float) Math.cos(yawRad);
        return new V3(x, y, z).add(around);
    }

    private static V3 square(V3 v, V3 axis)
    {
        V3 r = v.copy().reject(axis);
        // When v lies within 0.01 of the axis direction, rejecting it leaves too little to
        // normalize, so another reference is used.
        if (r.lengthSquared() < 1e-4f)
        {
            r = (Math.abs(axis.y) < 0.9f ? new V3(0, 1, 0) : new V3(1, 0, 0))
                .reject(axis);
        }
        return r.normalize();
    }

    // --- Parts ---------------------------------------------------------------

    private static void vessels(Mesh.Layer m, Frame f, float time, float breathe,
        float squeeze, int light)
    {
        int seg = 12;
        for (int side = -1; side <= 1; side += 2)
        {
            // The side offset keeps the two vessels swaying out of step.
            float sway = (float) Math.sin(time * 0.11f + side);
            // Side -1 is the thicker vein, side +1 the artery.
            float r = side < 0 ? 0.034f : 0.028f;
            V3[] c = new V3[seg];
            float[] rr = new float[seg];
            for (int i = 0; i < seg; i++)
            {
                float s = i / (float) (seg - 1);
                // theta runs from 1.69 to 2.35 rad, below the equator at π/2.
                float left = Shapes.lerp(s, 1.69f, 2.35f);
                // Both vessels start near the front (phi = π) and fan out to mirrored sides,
                // ending about 0.78 rad away.
                float around = (float) Math.PI - side * (Shapes.lerp(
                    Shapes.smooth(0f, 1f, s), 0.20f, 0.78f)
                    + 0.07f * sway * (float) Math.sin(Math.PI * s));
                rr[i] = r * (1f + 0.12f * (float) Math.sin(time * 0.3f - s * 5f));
                // A weight of 0 sinks the vessel 1.6 radii into the shell, and a weight of 1
                // stands it 0.55 radii proud.
                float sag = Shapes.lerp(Shapes.smooth(0f, 0.22f, s)
                    * Shapes.smooth(1f, 0.8f, s), -1.6f, 0.55f);
                V3 p = surface(left, around, breathe, squeeze)
                    .add(normal(left, around, breathe, squeeze), sag * rr[i]);
                c[i] = f.at(p);
            }
            Shapes.tube(m, c, rr, f.dir(new V3(0, 0, 1)), 6,
                side < 0 ? VEIN : ARTERY, -1, light);
        }
    }

    private static void adrenal(Mesh.Layer m, Frame f, float breathe, float squeeze, int light)
    {
        // 6 rings from the top pole outward, 18 steps around.
        int nx = 6;
        int ny = 18;
        V3[][] s = new V3[nx + 1][ny + 1];
        for (int i = 0; i <= nx; i++)
        {
            float x = i / (float) nx;
            for (int j = 0; j <= ny; j++)
            {
                float y = j * (float) (Math.PI * 2.0) / ny;
                // This lobes the cap's edge. Its theta reach stays between 0.32 and 0.72 rad.
                float stretch = 0.52f + 0.13f * (float) Math.cos(y * 3f + 0.4f)
                    + 0.07f * (float) Math.cos(y);
                float left = x * stretch;
                // The cap is 0.085 thick at the pole. At the rim (x = 1) the first term is 0 and
                // the last gives -0.016, tucking the edge just under the shell.
                float thickness = 0.085f * (float) Math.pow(1f - x * x, 0.7)
                    * (1f + x * (0.30f * (float) Math.cos(y) + 0.16f * (float) Math.sin(y * 5f + x * 4f)))
                    - 0.016f * x * x * x;
                V3 n = normal(left, y, breathe, squeeze);
                s[i][j] = surface(left, y, breathe, squeeze).add(n, thickness);
            }
        }
        V3[][] nor = new V3[nx + 1][ny + 1];
        for (int i = 0; i <= nx; i++)
        {
            for (int j = 0; j < ny; j++)
            {
                // Ring 0 collapses to a single point above the pole, so its normal is fixed
                // upward.
                if (i == 0)
                {
                    nor[i][j] = new V3(0, 1, 0);
                }
                else
                {
                    // The rim ring has no outer neighbour, so clamping gives a one-sided
                    // difference there.
                    V3 du = s[Math.min(nx, i + 1)][j].copy().sub(s[i - 1][j]);
                    V3 dv = s[i][(j + 1) % ny].copy()
                        .sub(s[i][(j + ny - 1) % ny]);
                    nor[i][j] = dv.cross(du).normalize();
                }
            }
            // The seam column copies column 0 so shading stays continuous across the wrap.
            nor[i][ny] = nor[i][0];
        }
        for (int i = 0; i < nx; i++)
        {
            // v runs opposite to i, unlike the kidney's mapping.
            float v0 = Shapes.lerp(1f - i / (float) nx, ADRENAL[1], ADRENAL[3]);
            float v1 = Shapes.lerp(1f - (i + 1) / (float) nx, ADRENAL[1], ADRENAL[3]);
            for (int j = 0; j < ny; j++)
            {
                float u0 = Shapes.lerp(j / (float) ny, ADRENAL[0], ADRENAL[2]);
                float u1 = Shapes.lerp((j + 1) / (float) ny, ADRENAL[0], ADRENAL[2]);
                m.vertex(f.at(s[i][j]), f.dir(nor[i][j]), u0, v0, -1, light);
                m.vertex(f.at(s[i][j + 1]), f.dir(nor[i][j + 1]), u1, v0, -1, light);
                m.vertex(f.at(s[i + 1][j + 1]), f.dir(nor[i + 1][j + 1]), u1, v1, -1, light);
                m.vertex(f.at(s[i + 1][j]), f.dir(nor[i + 1][j]), u0, v1, -1, light);
            }
        }
    }

    private static void fat(Mesh.Layer m, Frame f, float breathe, float squeeze, int light)
    {
        // Each lump is given as a theta weight, phi in radians, and size.
        float[][] lump = {
            { 0.50f, 0.45f, 0.11f }, { 0.90f, -0.10f, 0.09f },
            { 0.37f, -0.50f, 0.10f }, { 0.70f, 0.75f, 0.075f },
            { 0.42f, 0.08f, 0.08f },
        };
        for (float[] g : lump)
        {
            // theta = 0.35 + g[0]·π/2, so the first lump sits at about 1.14 rad.
            float left = 0.35f + g[0] * (float) Math.PI * 0.5f;
            float y = g[1];
            V3 c = surface(left, y, breathe, squeeze);
            V3 nor = normal(left, y, breathe, squeeze);
            // sink each lump partly into the body
            c.add(nor, -g[2] * 0.45f);
            // Ellipsoid radii are 0.75, 1 and 0.85 of the size, aligned with the surface normal.
            Shapes.ellipsoid(m, f.at(c), f.dir(nor), f.dir(new V3(0, 1, 0)),
                g[2] * 0.75f, g[2], g[2] * 0.85f, 5, 8, FAT, -1, light);
        }
    }

    private static void legs(Mesh.Layer m, Frame f, Pose p, float gait, int light)
    {
        for (int side = -1; side <= 1; side += 2)
        {
            // The two legs run half a cycle apart, and swing is at most 0.5 rad.
            float swing = 0.5f * p.walking * (float) Math.sin(gait
                + (side > 0 ? 0f : (float) Math.PI));
            // The hip moves with the body frame. The toe is not passed through it, so feet stay
            // planted while the body hunches and rolls.
            V3 hip = f.at(new V3(side * 0.10f, -0.322f, 0.04f));
            // The foot lifts only in the half-cycle where cos is positive, by up to 0.05.
            float lift = Math.max(0f, (float) Math.cos(gait
                + (side > 0 ? 0f : (float) Math.PI))) * 0.05f * p.walking;
            // Feet are placed wider than the hips, 0.18 against 0.10.
            V3 toe = new V3(side * 0.17999999f, 0.05f + lift,
                0.08f + 0.3f * (float) Math.sin(swing));
            int seg = 5;
            V3[] c = new V3[seg];
            float[] r = new float[seg];
            for (int i = 0; i < seg; i++)
            {
                float s = i / (float) (seg - 1);
                c[i] = hip.copy().lerp(toe, s);
                float buckle = 1f + 0.12f * (float) Math.sin(s * Math.PI);
                // Tapers from 0.105 to 0.075, with up to a 12% bulge mid-leg.
                r[i] = Shapes.lerp(s, 0.105f, 0.075f) * buckle;
            }
            Shapes.tube(m, c, r, new V3(0, 0, 1), 8, LEG, -1, light);

            // broad soles
            V3 sole = toe.copy().add(0f, -0.015f, 0.03f);
            Shapes.ellipsoid(m, sole, new V3(0, 1, 0), new V3(0, 0, 1),
                0.05f, 0.14f, 0.11f, 4, 10, FOOT, -1, light);
            for (int k = -1; k <= 1; k++)
            {
                // The three toes fan out by 0.35 per step and point slightly down.
                V3 dir = new V3(k * 0.35f, -0.10f, 1f).normalize();
                V3 b = sole.copy().add(k * 0.055f, 0f, 0.10f);
                Shapes.cone(m, b, dir, new V3(0, -1, 0), 0.07f, 0.030f, 0.5f, 4,
                    TOE, light);
            }
        }
    }

    /**
     * Draws a spiked stone at c with core radius 0.11·size. roll turns its long axis around y.
     */
    public static void stone(Mesh.Layer m, V3 c, float size, float roll, int light)
    {
        float r = 0.11f * size;
        // tilted ellipsoid core with spikes around it
        V3 axis = new V3((float) Math.cos(roll), 0.4f, (float) Math.sin(roll)).normalize();
        Shapes.ellipsoid(m, c, axis, new V3(0, 1, 0), r, r * 1.15f, r * 0.9f, 5, 8,
            STONE, -1, light);
        V3 r1 = square(new V3(0, 1, 0), axis);
        V3 r2 = axis.copy().cross(r1).normalize();
        // SPIKES holds three weights per spike: 27 values, 9 spikes.
        for (int i = 0; i < SPIKES.length; i += 3)
        {
            V3 dir = axis.copy().mul(SPIKES[i]).add(r1, SPIKES[i + 1])
                .add(r2, SPIKES[i + 2]).normalize();
            // (7i mod 5)/4 sets each spike's height between 0.8r and 1.3r, fixed per spike.
            float h = r * (0.8f + 0.5f * ((i * 7) % 5) / 4f);
            // Bases start 0.8r out, inside every core radius, so no gap shows.
            Shapes.cone(m, c.copy().add(dir, r * 0.8f), dir, dir, h, r * 0.42f,
                0f, 4, SPIKE, light);
        }
    }

    /** Spike directions on the stone, as weights of its axis and two side axes. */
    private static final float[] SPIKES = { 1f, 0.2f, 0.1f, -0.9f, 0.3f, -0.2f, 0.1f, 1f, 0.3f, 0.2f, -1f, 0.1f, -0.1f, 0.2f, 1f, 0.3f, -0.1f, -1f, 0.7f, 0.7f, -0.5f, -0.6f, -0.6f, 0.6f, 0.5f, -0.6f, 0.7f };
}
