package com.pelnovex.binding.viscera.abyss.client;

/**
 * The wyrm's body, laid out as an eel.
 *
 * The skeleton is a Catmull-Rom spline through the path the renderer builds from its trail; the flesh is a round
 * tube swept along it with parallel-transported frames, and everything else hangs off that same spine - the fin
 * along its top, the eyes in a ring near the head, the mouth at the head end. One spine, one set of frames, so
 * nothing can drift out of register with anything else.
 *
 * Only the radius waves - rings stay rings - so the skin is round the whole length.
 *
 * Texture geometry (128x128): the body's v runs from head to tail over the whole length; the parts use the
 * per-part boxes below.
 */
public final class GutwyrmMesh {

    /** Four layers: the flesh, the teeth and frill over it, the glow, and the body's glow. */
    public static final int BODY = 0, PARTS = 1, GLOW = 2, BODY_GLOW = 3, LAYERS = 4;

    // ------------------------------------------------------------------
    // Texture boxes on the 128x128 parts sheet.
    // ------------------------------------------------------------------
    private static final float[] LIP = box(0, 0, 128, 16);
    private static final float[] DISC = box(0, 16, 128, 40);
    private static final float[] THROAT = box(0, 40, 128, 52);
    private static final float[] FRILL = box(0, 52, 128, 84);

    private static final float[] FANG = box(0, 84, 8, 100);
    private static final float[] TOOTH = box(8, 84, 16, 100);
    private static final float[] RASP = box(16, 84, 24, 100);
    private static final float[] PAPILLA = box(24, 84, 32, 100);
    private static final float[] LAMINA = box(32, 84, 48, 100);
    private static final float[] EYE = box(48, 84, 80, 100);

    // ------------------------------------------------------------------
    // The proportions, in world units (blocks).
    // ------------------------------------------------------------------
    private static final int SIDES = 18;
    private static final int ROUND = 24;
    private static final float RINGS_PER_BLOCK = 2.6F;

    private static final float HEAD_R = 0.86F;
    private static final float COLLAR_R = 1.06F;
    private static final float BODY_R = 0.9F;
    private static final float POUCH = 1.3F;

    /** Number and depth of the flutes on the collar just behind the maw. */
    private static final int FLUTES = 6;
    private static final float FLUTE = 0.09F;

    private static final float FRILL_FROM = 3.0F;
    private static final float FRILL_TO = 15.5F;
    private static final float FRILL_H = 0.95F;
    private static final float EYES_AT = 1.05F;

    private GutwyrmMesh() {}

    private static float[] box(int u0, int v0, int u1, int v1) {
        return Shapes.box(u0, v0, u1, v1, 128, 128);
    }

    /** The worm as the renderer hands it in. */
    public static final class Pose {
        public float length = 20F;
        public float time;
        public float open;
        /** Arc position of a swallowed lump, or {@code -1}. */
        public float gulp = -1F;
        public float swell;
        /** 0 alive, 1 fully dead. */
        public float dying;
        public final V3 look = new V3(0, 0, 1);
        public final V3 top = new V3(0, 1, 0);
        /** Near enough that the papillae and the teeth should be drawn. */
        public boolean near = true;
    }

    /** Packed light at a point in mesh-local coordinates. */
    public interface Light {
        int at(V3 p);
    }

    // ==================================================================
    // The body
    // ==================================================================

    public static void build(Mesh mesh, float[] path, int count, Pose pose, Light light) {
        // Arc length is measured from the head, so this is how far the body runs back along the
        // path. The tail cone adds 0.3 beyond it.
        final float length = pose.length;
        // There are one more ring than segments, and never fewer than nine rings. Example: length
        // 20 gives 52 + 1 = 53 rings.
        final int rings = Math.max(8, (int) (length * RINGS_PER_BLOCK)) + 1;

        // Sample the spine by arc length, so the rings stay evenly spaced along the body however the trail
        // stretched.
        float[] cum = cumulative(path, count);
        // The extra ring holds the tail tip. It gets radius 0, and its s runs past length.
        final int n = rings + 1; // an extra ring closes the tail to a point
        V3[] c = new V3[n];
        V3[] t = new V3[n];
        float[] s = new float[n];
        for (int i = 0; i < rings; i++) {
            // The first ring sits at s = 0 and the last at exactly length. rings - 1 is at least
            // 8, so this never divides by zero.
            s[i] = (float) i / (rings - 1) * length;
            c[i] = along(path, count, cum, s[i]);
        }
        for (int i = 0; i < rings; i++) {
            // A central difference gives the tangent, one-sided at either end. It points from head
            // toward tail.
            t[i] = c[Math.min(rings - 1, i + 1)].copy().sub(c[Math.max(0, i - 1)]);
            if (t[i].lengthSquared() < 1e-8F) {
                // Coincident samples leave no direction. Reuse the previous tangent, or for the
                // head use the reversed gaze, since the body runs back from the look.
                t[i] = i > 0 ? t[i - 1].copy() : pose.look.copy().mul(-1);
            }
            t[i].normalize();
        }
        s[rings] = length + 0.3F;
        // The tip ring lies 0.3 beyond the last ring, straight along the final tangent.
        c[rings] = c[rings - 1].copy().add(t[rings - 1], 0.3F);
        t[rings] = t[rings - 1].copy();

        // Parallel transport, so the frames don't twist from ring to ring.
        V3[] nrm = new V3[n];
        V3[] bin = new V3[n];
        nrm[0] = square(pose.top, t[0]);
        bin[0] = t[0].copy().cross(nrm[0]).normalize();
        for (int i = 1; i < n; i++) {
            // Project the previous normal off the new tangent. If the tangent has swung onto the
            // old normal, keep the old normal rather than normalise near-zero.
            V3 m = nrm[i - 1].copy().reject(t[i]);
            nrm[i] = m.lengthSquared() < 1e-8F ? nrm[i - 1].copy() : m.normalize();
            bin[i] = t[i].copy().cross(nrm[i]).normalize();
        }

        float[] r = new float[n];
        float[] slope = new float[n];
        int[] lights = new int[n];
        for (int i = 0; i < n; i++) {
            // The tip ring closes to a point. Its fixed slope of -1.5 tilts the tip normals toward
            // the tail.
            r[i] = i == n - 1 ? 0F : radius(s[i], pose);
            slope[i] = i == n - 1 ? -1.5F
                    : (radius(s[i] + 0.05F, pose) - radius(s[i] - 0.05F, pose)) / 0.1F;
            // Light is sampled once per ring, at the spine point, in mesh-local coordinates.
            lights[i] = light.at(c[i]);
        }

        tube(mesh.layer(BODY), mesh.layer(BODY_GLOW), Shapes.grey(0.8F * (1F - pose.dying)),
                c, t, nrm, bin, r, slope, s, lights, length, pose.swell);

        // Once dying reaches 1 the fin's ripple phase is 0, so it stops moving.
        float ripple = pose.time * (1F - pose.dying);
        // -1 is opaque white. The front face only.
        frill(mesh.layer(PARTS), c, nrm, bin, r, s, lights, ripple, -1, false);
        // The glow layer gets the same frill, fading out as the wyrm dies, with both faces emitted.
        frill(mesh.layer(GLOW), c, nrm, bin, r, s, lights, ripple, Shapes.grey(0.55F * (1F - pose.dying)), true);
        eyes(mesh, path, count, cum, pose, light);
        // The maw faces out of the head, against the tangent, which points toward the tail.
        mouth(mesh, c[0], t[0].copy().mul(-1F), nrm[0], bin[0], r[0], pose, lights[0]);
    }

    private static V3 square(V3 v, V3 t) {
        V3 m = v.copy().reject(t);
        if (m.lengthSquared() < 1e-4F) {
            // When v is within 0.01 of parallel to t, fall back to world up. If t is itself near
            // vertical, fall back to world x instead.
            m = (Math.abs(t.y) < 0.9F ? new V3(0, 1, 0) : new V3(1, 0, 0)).reject(t);
        }
        return m.normalize();
    }

    /** Body radius at arc length {@code s} from the head, with breathing, swallowing, swelling and dying. */
    public static float radius(float s, Pose pose) {
        final float L = pose.length;

        // Head, flaring to the collar, settling to the body, then the long taper to the tail.
        float r;
        if (s < 0.7F) {
            r = Shapes.lerp(Shapes.smooth(0F, 0.7F, s), HEAD_R, COLLAR_R);
        } else {
            r = Shapes.lerp(Shapes.smooth(0.7F, 3.2F, s), COLLAR_R, BODY_R);
        }
        // Taper over the last 7.5 blocks down to 10% at the tail. Example L = 20: the taper starts
        // at 12.5, and the radius is 0.1x at 20.
        r *= 1F - 0.9F * Shapes.smooth(L - 7.5F, L, s);

        // Segmented pouches along the gut.
        float gut = Shapes.smooth(2.4F, 3.6F, s) * (1F - Shapes.smooth(L - 3F, L - 0.8F, s));
        // Pouches repeat every 1.3 blocks. The 0.55 power broadens the bulges and sharpens the
        // pinches between them.
        float pouch = (float) Math.pow(Math.abs(Math.sin(Math.PI * s / 1.3F)), 0.55);
        // Pouch 0 gives 0.909x, and pouch 1 gives 1.039x.
        r *= 1F + 0.13F * gut * (pouch - 0.7F);

        // A peristaltic wave of pinches and bulges travelling down the body toward the tail.
        float wave = frac((s - pose.time * 0.11F) / 5.5F);
        // The first 35% of each wavelength pinches down to -1, and the remaining 65% bulges up to
        // 0.55. After the 0.11 factor the radius stays within 0.89x to about 1.06x.
        float squeeze = wave < 0.35F
                ? -(float) Math.sin(Math.PI * wave / 0.35F)
                : 0.55F * (float) Math.sin(Math.PI * (wave - 0.35F) / 0.65F);
        r *= 1F + (0.11F * gut) * squeeze;

        // A swallowed lump at pose.gulp, fading out as it travels toward the tail.
        if (pose.gulp >= 0F) {
            float d = (s - pose.gulp) / 0.9F;
            // A Gaussian lump about 0.9 wide, +42% at its centre. It fades as gulp moves from 55%
            // to 85% of the length. Example L = 20: from 11 to 17.
            r *= 1F + 0.42F * (float) Math.exp(-d * d) * (1F - Shapes.smooth(L * 0.55F, L * 0.85F, pose.gulp));
        }
        if (pose.swell > 0F) {
            // The head end inflates by up to 16%, which is gone by 4.5 blocks.
            r *= 1F + 0.16F * pose.swell * (1F - Shapes.smooth(0.8F, 4.5F, s));
        }
        return r * (1F - 0.18F * pose.dying);
    }

    /** Depth of the flutes: only on the collar just behind the maw, deeper as it swells. */
    private static float flute(float s, float swell) {
        // At full swell the depth is 0.162. Its window rises over 0.15..0.6 and falls over
        // 1.8..3.2.
        return FLUTE * (1F + 0.8F * swell)
                * Shapes.smooth(0.15F, 0.6F, s) * (1F - Shapes.smooth(1.8F, 3.2F, s));
    }

    // ==================================================================
    // The tube
    // ==================================================================

    private static void tube(Mesh.Layer skin, Mesh.Layer glow, int glowGrey, V3[] c, V3[] t, V3[] nrm, V3[] bin,
                             float[] r, float[] slope, float[] s, int[] lights, float length, float swell) {
        final int n = c.length;
        // SIDES + 1 columns: the seam vertex is repeated so u runs 0..1 without wrapping.
        V3[][] pos = new V3[n][SIDES + 1];
        V3[][] out = new V3[n][SIDES + 1];

        for (int i = 0; i < n; i++) {
            float fl = flute(s[i], swell);
            for (int k = 0; k <= SIDES; k++) {
                float th = k * (float) (Math.PI * 2) / SIDES;
                V3 d = V3.round(nrm[i], bin[i], th);
                V3 d90 = V3.round(nrm[i], bin[i], th + (float) (Math.PI / 2));

                // cos(th * FLUTES) puts FLUTES ridges round each ring.
                pos[i][k] = c[i].copy().add(d, r[i] * (1F + fl * (float) Math.cos(th * FLUTES)));

                // The normal: radial, tilted along the spine by the radius slope, plus the flute slope.
                float depart = -slope[i];
                // The flute term follows the angular derivative of the cosine ripple, scaled by
                // 0.9.
                out[i][k] = d.add(t[i], depart)
                        .add(d90, 0.9F * fl * FLUTES * (float) Math.sin(th * FLUTES))
                        .normalize();
            }
        }

        for (Mesh.Layer l : new Mesh.Layer[] {skin, glow}) {
            int argb = l == skin ? 0xFFFFFFFF : glowGrey;
            for (int i = 0; i < n - 1; i++) {
                // v is clamped so the tip ring, at length + 0.3, shares v = 1.
                float v0 = Math.min(s[i], length) / length;
                float v1 = Math.min(s[i + 1], length) / length;
                for (int k = 0; k < SIDES; k++) {
                    float u0 = (float) k / SIDES;
                    float u1 = (float) (k + 1) / SIDES;
                    // Each quad goes k, k+1 on ring i, then k+1, k on ring i+1. Each ring uses its
                    // own light.
                    l.vertex(pos[i][k], out[i][k], u0, v0, argb, lights[i]);
                    l.vertex(pos[i][k + 1], out[i][k + 1], u1, v0, argb, lights[i]);
                    l.vertex(pos[i + 1][k + 1], out[i + 1][k + 1], u1, v1, argb, lights[i + 1]);
                    l.vertex(pos[i + 1][k], out[i + 1][k], u0, v1, argb, lights[i + 1]);
                }
            }
        }
    }

    // ==================================================================
    // The fin - an undulating membrane along the top, fading in and out at its ends
    // ==================================================================

    private static void frill(Mesh.Layer l, V3[] c, V3[] nrm, V3[] bin, float[] r,
                              float[] s, int[] lights, float time, int argb, boolean bothWays) {
        V3 lastB = null, lastT = null, lastSide = null;
        float lastU = 0F;
        int lastLight = 0;
        for (int i = 0; i < c.length; i++) {
            // Rings within 0.4 of the fin's span are kept so it begins and ends at near-zero
            // height.
            if (s[i] < FRILL_FROM - 0.4F || s[i] > FRILL_TO + 0.4F) {
                continue;
            }
            // The fin ramps up over 1.8 blocks from FRILL_FROM and down over the last 2.5 before
            // FRILL_TO.
            float e = Shapes.smooth(FRILL_FROM, FRILL_FROM + 1.8F, s[i]) * (1F - Shapes.smooth(FRILL_TO - 2.5F, FRILL_TO, s[i]));
            // Height wavers between 78% and 100% of the envelope along the body.
            float fr = FRILL_H * e * (0.78F + 0.22F * (float) Math.sin(s[i] * 2.3F + 0.7F));

            // The root sits 6% inside the skin so it stays buried as the radius waves.
            V3 b = c[i].copy().add(nrm[i], r[i] * 0.94F);
            // A floor of 0.01 keeps tip and base apart where the envelope is 0. The sideways sway
            // is 16% of the height.
            V3 tip = b.copy().add(nrm[i], Math.max(fr, 0.01F))
                    .add(bin[i], 0.16F * fr * (float) Math.sin(s[i] * 1.7F - time * 0.13F));

            // u spans the FRILL box over the fin's range and clamps at its edges.
            float u = Shapes.lerp(Shapes.clamp((s[i] - FRILL_FROM) / (FRILL_TO - FRILL_FROM), 0, 1), FRILL[0], FRILL[2]);

            // The first kept ring only primes the strip. Quads join consecutive kept rings.
            if (lastB != null) {
                l.vertex(lastB, lastSide, lastU, FRILL[1], argb, lastLight);
                l.vertex(lastT, lastSide, lastU, FRILL[3], argb, lastLight);
                l.vertex(tip, bin[i], u, FRILL[3], argb, lights[i]);
                l.vertex(b, bin[i], u, FRILL[1], argb, lights[i]);
                if (bothWays) {
                    // The back face, wound the other way with flipped normals.
                    V3 back = bin[i].copy().mul(-1F);
                    V3 lastBack = lastSide.copy().mul(-1F);
                    l.vertex(b, back, u, FRILL[1], argb, lights[i]);
                    l.vertex(tip, back, u, FRILL[3], argb, lights[i]);
                    l.vertex(lastT, lastBack, lastU, FRILL[3], argb, lastLight);
                    l.vertex(lastB, lastBack, lastU, FRILL[1], argb, lastLight);
                }
            }
            lastB = b;
            lastT = tip;
            lastSide = bin[i];
            lastU = u;
            lastLight = lights[i];
        }
    }

    // ==================================================================
    // The eyes - a ring of six just behind the maw
    // ==================================================================

    private static void eyes(Mesh mesh, float[] path, int count, float[] cum, Pose pose, Light light) {
        float s = EYES_AT;
        V3 c = along(path, count, cum, s);
        V3 t = along(path, count, cum, s + 0.1F).sub(along(path, count, cum, s - 0.1F)).normalize();
        V3 up = square(pose.top, t);
        V3 side = t.copy().cross(up).normalize();
        // The eyes sit in the grooves, where cos(FLUTES * th) = -1, so the skin there is at r * (1
        // - flute).
        float r = radius(s, pose) * (1F - flute(s, pose.swell));
        int lit = light.at(c);

        int glowGrey = Shapes.grey(0.75F * (1F - pose.dying));

        for (int k = 0; k < FLUTES; k++) {
            // In the grooves between the flutes.
            V3 d = V3.round(up, side, (k + 0.5F) * (float) (Math.PI * 2) / FLUTES);
            float size = (k % 2 == 0) ? 0.15F : 0.12F;
            // Every other eye is smaller and set further back along the spine.
            V3 at = c.copy().add(d, r - size * 0.55F)
                    .add(t, (k % 2 == 0) ? 0F : 0.32F);
            // The eye's axis points outward, tilted a little toward the maw.
            V3 nrm = d.copy().add(t, -0.25F).normalize();
            Shapes.ellipsoid(mesh.layer(PARTS), at, nrm, up, size, size, size, 5, 8, EYE, 0xFFFFFFFF, lit);
            // The glow shell, inflated a whisker to clear the dome.
            Shapes.ellipsoid(mesh.layer(GLOW), at, nrm, up, size * 1.01F, size * 1.01F, size * 1.01F,
                    5, 8, EYE, glowGrey, lit);
        }
    }

    // ==================================================================
    // The maw
    // ==================================================================

    private static void mouth(Mesh mesh, V3 c, V3 forward, V3 n, V3 b, float r0, Pose pose, int light) {
        // open may reach 1.2, which still widens the lips and throat. o stops at 1 for what must
        // not overshoot.
        float open = Shapes.clamp(pose.open, 0F, 1.2F);
        float o = Math.min(1F, open);
        Mesh.Layer parts = mesh.layer(PARTS);

        // The lip profile: offsets along the axis and radii, widening as the maw opens.
        float[] s = {0F, 0.12F, 0.27F, 0.37F, 0.36F + 0.05F * open};
        float[] rr = {1F, 1.1F + 0.08F * open, 1.1F + 0.14F * open, 0.97F + 0.14F * open, 0.83F + 0.14F * open};

        float rimS = s[4], rimR = rr[4];

        // The disc dips back below the rim down to the throat; it flattens as the maw opens, and the throat
        // never closes completely.
        float hollow = 0.27F * (1F - 0.6F * o);
        // 0.14 closed, 0.36 at open 1, about 0.40 at 1.2.
        float gape = 0.14F + 0.22F * open;
        float[] disc = new float[5], discR = new float[5];
        float[] from = {0F, 0.28F, 0.55F, 0.8F, 1F};
        float[] depth = {0F, 0.22F, 0.52F, 0.8F, 1F};
        for (int i = 0; i < 5; i++) {
            disc[i] = rimS - hollow * depth[i];
            // from = 0 starts at the rim radius, and from = 1 ends at the throat's gape.
            discR[i] = Shapes.lerp(from[i], rimR, gape);
        }

        // The throat narrows to a point a little way in.
        float end = disc[4];
        // The throat runs 1.3 head radii in from the disc's bottom, closing to a point.
        float[] throat = {end, end - 0.3F, end - 0.75F, end - 1.3F};
        float[] throatR = {gape, gape * 0.92F, gape * 0.7F, 0F};

        // These are the same arrays, so the scaling below also scales s and rr, which the papillae
        // then read in world units.
        float[] lipS = s, lipR = rr;

        // Scale every profile to the head's radius.
        float m = r0;
        for (float[] p : new float[][] {lipS, lipR, disc, discR, throat, throatR}) {
            for (int i = 0; i < p.length; i++) {
                p[i] *= m;
            }
        }

        Shapes.revolve(parts, c, forward, n, b, lipS, lipR, ROUND, LIP, 0xFFFFFFFF, light);
        Shapes.revolve(parts, c, forward, n, b, disc, discR, ROUND, DISC, 0xFFFFFFFF, light);
        Shapes.revolve(parts, c, forward, n, b, throat, throatR, ROUND, THROAT, 0xFFFFFFFF, light);
        // The throat glows, brighter as the maw opens.
        Shapes.revolve(mesh.layer(GLOW), c, forward, n, b, throat, throatR, ROUND, THROAT,
                Shapes.grey((0.45F + 0.55F * o) * (1F - pose.dying)), light);

        // Past 40 blocks the papillae and teeth are not drawn.
        if (!pose.near) {
            return;
        }

        // A ring of papillae on the lip.
        for (int i = 0; i < 26; i++) {
            V3 d = V3.round(n, b, (i + 0.5F) / 26F * (float) (Math.PI * 2));
            // Papillae sit at the third lip point, at 97% of its radius.
            V3 at = c.copy().add(forward, s[2]).add(d, rr[2] * 0.97F);
            Shapes.cone(parts, at, d.copy().add(forward, 0.9F).normalize(), d,
                    0.075F * m, 0.03F * m, 0F, 4, PAPILLA, light);
        }

        // The teeth: rings set on the disc, every other ring offset by half a tooth, pointing inward when closed
        // and tipping forward as the maw opens.
        float hinge = Shapes.lerp(o, 1F, 0.3F), away = Shapes.lerp(o, 0.3F, 1F);
        for (int ring = 0; ring < TEETH.length; ring++) {
            float[] g = TEETH[ring];
            float sLocal = g[0];
            float ds = profileAt(disc, from, sLocal);
            float baseR = profileAt(discR, from, sLocal);
            int count = (int) g[1];
            for (int i = 0; i < count; i++) {
                // A slight sway.
                float th = (i + ring % 2 * 0.5F) / count * (float) (Math.PI * 2)
                        + 0.03F * (float) Math.sin(pose.time * 0.05F + i * 1.7F + ring);
                V3 d = V3.round(n, b, th);
                // Bases are lifted 0.01 head radii off the disc.
                V3 base = c.copy().add(forward, ds + 0.01F * m).add(d, baseR);
                V3 ang = d.copy().mul(-hinge).add(forward, away).normalize();
                Shapes.cone(parts, base, ang, d.copy().mul(-1F),
                        g[2] * m * (0.85F + 0.2F * open), g[3] * m, g[4], 5, TOOTH_BOXES[ring], light);
            }
        }
    }

    // { sLocal, count, length, root-radius, lean }
    private static final float[][] TEETH = {
            {0.07F, 18, 0.10F, 0.035F, 0.2F},
            {0.36F, 13, 0.17F, 0.05F, 0.6F},
            {0.66F, 9, 0.25F, 0.065F, 0.8F},
            {0.97F, 5, 0.21F, 0.1F, 0.4F},
    };
    /**
     * Indexed by tooth ring, so this must stay the same length as TEETH.
     */
    private static final float[][] TOOTH_BOXES = {RASP, TOOTH, FANG, LAMINA};

    /** Piecewise-linear value of a profile at {@code at}, given the profile's sample positions {@code g}. */
    private static float profileAt(float[] values, float[] g, float at) {
        // g must be strictly ascending. Points before g[0] extrapolate the first segment, and
        // points past the end take the last value.
        for (int j = 0; j < g.length - 1; j++) {
            if (at <= g[j + 1]) {
                return Shapes.lerp((at - g[j]) / (g[j + 1] - g[j]), values[j], values[j + 1]);
            }
        }
        return values[values.length - 1];
    }

    // ==================================================================
    // Helpers
    // ==================================================================

    private static float[] cumulative(float[] path, int count) {
        // cum[i] is the polyline length from point 0 to point i, with cum[0] = 0. The path is
        // packed as xyz triples.
        float[] cum = new float[count];
        for (int i = 1; i < count; i++) {
            float dx = path[i * 3] - path[i * 3 - 3];
            float dy = path[i * 3 + 1] - path[i * 3 - 2];
            float dz = path[i * 3 + 2] - path[i * 3 - 1];
            cum[i] = cum[i - 1] + (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        return cum;
    }

    private static V3 point(float[] p, int i) {
        return new V3(p[i * 3], p[i * 3 + 1], p[i * 3 + 2]);
    }

    /** A point {@code s} blocks from the maw (local coordinates), along a Catmull-Rom spline. Extrapolates
     *  straight on past the tail end of the path. */
    private static V3 along(float[] path, int count, float[] cum, float s) {
        // With fewer than two points there is no direction, so every s maps to the first point.
        if (count < 2) {
            return point(path, 0);
        }
        float total = cum[count - 1];
        if (s >= total) {
            V3 p = point(path, count - 1);
            // Beyond the end, continue straight along the last segment's direction.
            return p.add(p.copy().sub(point(path, count - 2)).normalize(), s - total);
        }
        if (s <= 0F) {
            return point(path, 0);
        }
        int j = 0;
        // Find the segment with cum[j] < s <= cum[j+1]. j stays at most count - 2.
        while (j < count - 2 && cum[j + 1] < s) {
            j++;
        }
        float len = cum[j + 1] - cum[j];
        // A zero-length segment takes its start point.
        float f = len < 1e-5F ? 0F : (s - cum[j]) / len;

        // The end points are repeated so the first and last segments still have four controls.
        V3 p0 = point(path, Math.max(0, j - 1));
        V3 p1 = point(path, j);
        V3 p2 = point(path, j + 1);
        V3 p3 = point(path, Math.min(count - 1, j + 2));
        float t2 = f * f, t3 = t2 * f;
        // Catmull-Rom basis. The weights sum to 1. At f = 0.5 they are -0.0625, 0.5625, 0.5625,
        // -0.0625.
        return p0.mul(-0.5F * t3 + t2 - 0.5F * f)
                .add(p1, 1.5F * t3 - 2.5F * t2 + 1F)
                .add(p2, -1.5F * t3 + 2F * t2 + 0.5F * f)
                .add(p3, 0.5F * t3 - 0.5F * t2);
    }

    private static float frac(float x) {
        // Always in [0, 1), negative x included: frac(-0.2) = 0.8. The wave phase goes negative.
        return x - (float) Math.floor(x);
    }
}
