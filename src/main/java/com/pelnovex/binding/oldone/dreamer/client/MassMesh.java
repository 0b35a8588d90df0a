package com.pelnovex.binding.oldone.dreamer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.dreamer.DreamerShape;
import com.pelnovex.binding.oldone.dreamer.HallLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The mass, triangulated: the spines built by {@link DreamerShape} become
 * closed tubes, with suckers, crust cones, weed ribbons, lid shells, eyeballs,
 * irises, veins, cords and a distant haze layered on top.
 * <p>
 * Shaping is deterministic from a {@link MassPose}; drawing sends vertices to
 * a {@link Layers} sink, one layer per id below.
 */
public final class MassMesh {
    private MassMesh() {}

    /** Layer ids passed to {@link Layers#begin(int)}. */
    public static final int SKIN    = 0;
    public static final int SUCKERS = 1;
    public static final int CRUST   = 2;
    public static final int WEED    = 3;
    public static final int LIDS    = 4;
    public static final int EYES    = 5;
    public static final int IRIS    = 6;
    public static final int VEINS   = 7;
    public static final int CORDS   = 8;
    public static final int HAZE = 9;
    /**
     * Count of layer ids, always one past the highest id (HAZE = 9).
     */
    public static final int LAYERS = 10;

    /** Fixed light direction for the specular lobe. */
    private static final double LX = -0.37, LY = 0.83, LZ = -0.42;
    /** Body tint, pale green-white. */
    private static final float[] SKY_T = {0.93f, 1f, 0.95f};
    /** Cord tint, phosphorescent green. */
    private static final float CR = 0.55f, CG = 1f, CB = 0.7f;
    /** Full-bright packed light. */
    static final int FULL = 15728880;

    /** Per-layer vertex builders. */
    public interface Layers {
        /** Begin the given layer and return its builder. */
        VertexConsumer begin(int kind);
    }

    /** Surface geometry of one tube, reused by the vein pass. */
    static final class Tube {
        /**
         * from is the spine station of ring 0. The grid is rings × (sides + 1), where the last
         * column repeats the first position so the seam gets its own u.
         */
        int from, rings, sides;
        double[] rx, ry, rz; // ring vertex positions
        double[] r;          // radius @ each ring
        float[] nx, ny, nz;  // radial vertex normals
        /**
         * True when the vertex faces away from the camera by more than 0.3 of the ring radius. A
         * quad is dropped only when all four corners are set.
         */
        boolean[] away;      // turned from the camera: culled quads
    }

    /** Every spine of the mass and its surface, shaped for one frame. */
    public static final class Mass {
        public DreamerShape.Spine great;
        public final DreamerShape.Spine[] lesser =
                new DreamerShape.Spine[MassPose.LESSERS];
        public final DreamerShape.Spine[] arms = new DreamerShape.Spine[2];
        /**
         * Tubes are filled by draw, not by shape, and stay null for spines with fewer than two
         * stations. The vein pass must run after the tube pass.
         */
        Tube greatTube;
        final Tube[] lesserTube = new Tube[MassPose.LESSERS];
        final Tube[] armTube = new Tube[2];
        double greatD;
        final double[] lesserD = new double[MassPose.LESSERS];
        final double[] armD = new double[2];
    }

    /** Shape the whole mass for this frame. */
    public static Mass shape(MassPose m) {
        Mass s = new Mass();
        // The great body is rooted 41.5 behind the pose origin on z. haze() offsets from the same
        // point.
        s.great = DreamerShape.great(m.ox, m.floor, m.oz - 41.5, m.water,
                m.up, m.reach, m.yaw, m.pitch, m.slump, m.sink, m.time);
        // Camera distance to the eye drives every level-of-detail choice for the great body.
        s.greatD = m.cam.distanceTo(s.great.eye);
        for (int k = 0; k < MassPose.LESSERS; k++) {
            // fully sunk or not yet risen: skip
            float gone = Math.max(m.lesserSink[k],
                    1F - m.lesserRisen[k]);
            // A lesser that is this far gone keeps a null spine. Every later pass checks for null
            // before using lesser[k].
            if (gone >= 0.999f) continue;
            double[] d = DreamerShape.LESSER[k];
            double roof = m.floor + HallLayout.roof(d[0], d[1]);
            s.lesser[k] = DreamerShape.lesser(k, m.ox, m.floor,
                    m.oz, m.water, m.time, m.lesserLid[k], gone,
                    m.lesserFlinch[k], roof);
            s.lesserD[k] = m.cam.distanceTo(s.lesser[k].eye);
        }
        for (int h = 0; h < 2; h++) {
            Vec3 root = new Vec3(m.ox + HallLayout.ARM_ROOT[h][0],
                    m.floor, m.oz + HallLayout.ARM_ROOT[h][1]);
            // Resting acts twitch more than busy ones.
            boolean still = m.act[h] == 0 || m.act[h] == 1 || m.act[h] == 6;
            // Amplitude is 0.045 for acts 0, 1 and 6 and 0.012 otherwise, plus 0.05 per unit of
            // flinch. Offsetting the phase by h * 1.7 keeps the two arms out of step.
            double twitch = (still ? 0.045 : 0.012)
                    * Math.sin(m.time * 0.21 + h * 1.7)
                    + 0.05 * m.armFlinch[h];
            s.arms[h] = DreamerShape.arm(root, m.water, m.grip[h],
                    m.dir[h], m.palm[h], m.curl[h], m.spread[h],
                    m.act[h], twitch);
            // Arm detail is measured from the grip point, not from an eye.
            s.armD[h] = m.cam.distanceTo(m.grip[h]);
        }
        return s;
    }

    /** Draw the mass into the ten layers from a shaped frame. */
    public static void draw(MassPose m, Mass s, PoseStack.Pose pose,
            Vec3 origin, Layers layers) {
        DreamerMesh.Sink sink = new DreamerMesh.Sink();
        boolean under = m.camUnder();

        // ---- body tubes ------------------------------------------------
        sink.set(pose, layers.begin(SKIN), origin, pack(m.greatLight));
        // Great tube sides are 30 near, 22 mid and 16 far. Its texture repeats every 8 units along
        // the body.
        s.greatTube = tube(sink, m, s.great, 0, s.great.n - 1,
                sides(m, s.greatD, 30, 22, 16), 8.0, under, m.flinch);
        for (int k = 0; k < MassPose.LESSERS; k++) {
            if (s.lesser[k] == null) continue;
            sink.light = pack(m.lesserLight[k]);
            s.lesserTube[k] = tube(sink, m, s.lesser[k], 0,
                    s.lesser[k].n - 1,
                    sides(m, s.lesserD[k], 14, 10, 8), 5.0, under,
                    m.lesserFlinch[k]);
        }
        for (int h = 0; h < 2; h++) {
            sink.light = pack(m.armLight[h]);
            s.armTube[h] = tube(sink, m, s.arms[h], 0, s.arms[h].n - 1,
                    sides(m, s.armD[h], 18, 13, 10), 6.0, under,
                    m.armFlinch[h]);
        }

        // ---- suckers: disc, with recessed walls up close -----------------
        sink.set(pose, layers.begin(SUCKERS), origin, pack(m.greatLight));
        // Sucker stations start two past the waterline station and stop three short of the tip.
        if (m.fine || s.greatD < 48) {
            suckers(sink, m, s.great, s.great.wet + 2, s.great.n - 3,
                    1.0, 0.13, 0.14, 0.42, under);
        }
        for (int h = 0; h < 2; h++) {
            // Arms get suckers when fine, or when the arm is not farther than 40.
            if (!(m.fine || !(s.armD[h] > 40))) continue;
            DreamerShape.Spine a = s.arms[h];
            sink.light = pack(m.armLight[h]);
            suckers(sink, m, a, Math.max(a.wet, a.eyeAt - 6),
                    a.n - 2, 1.0, 0.20, 0.08, 0.30, under);
        }

        // ---- crust ------------------------------------------------------
        sink.set(pose, layers.begin(CRUST), origin, pack(m.greatLight));
        if (m.fine || s.greatD < 56)
            crust(sink, m, s.great, 30, 3.2, 11, under);
        for (int h = 0; h < 2; h++) {
            // Arm crust is drawn when fine, or when the arm is not farther than 44. Light is
            // switched per arm before its cones.
            if (m.fine || !(s.armD[h] > 44)) { sink.light = pack(m.armLight[h]);
            crust(sink, m, s.arms[h], 6, 2.2, 23 + h, under);}
        }
        for (int k = 0; k < MassPose.LESSERS; k++) {
            if (s.lesser[k] == null) continue;
            if (m.fine || !(s.lesserD[k] > 44)) { sink.light = pack(m.lesserLight[k]);
            crust(sink, m, s.lesser[k], 4, 1.8, 31 + k, under);}
        }

        // ---- weed -------------------------------------------------------
        sink.set(pose, layers.begin(WEED), origin, pack(m.greatLight));
        weed(sink, m, s.great, 16, 7);
        for (int k = 0; k < MassPose.LESSERS; k++) {
            if (s.lesser[k] == null) continue;
            sink.light = pack(m.lesserLight[k]);
            weed(sink, m, s.lesser[k], 3, 50 + k);
        }

        // ---- lids: the shells the eye opens in ---------------------------
        sink.set(pose, layers.begin(LIDS), origin, pack(m.greatLight));
        eyeLids(sink, s.great, m.lid, gaze(m.gaze, s.great),
                fineness(m, s.greatD, 24, 18, 12), 7);
        for (int k = 0; k < MassPose.LESSERS; k++) {
            if (s.lesser[k] == null) continue;
            sink.light = pack(m.lesserLight[k]);
            eyeLids(sink, s.lesser[k], m.lesserLid[k],
                    gaze(m.lesserGaze[k], s.lesser[k]),
                    fineness(m, s.lesserD[k], 10, 8, 8), 3);
        }

        // ---- eyes: sclera behind the lids --------------------------------
        sink.set(pose, layers.begin(EYES), origin,
                pack(Math.max(m.eyeLight, m.greatLight)));
        // Sclera and iris share the 0.02 openness threshold, so an iris never shows without its
        // ball.
        if (m.lid > 0.02F)
            eyeball(sink, s.great, gaze(m.gaze, s.great),
                    fineness(m, s.greatD, 28, 20, 14), 10, 10, 1f);
        for (int k = 0; k < MassPose.LESSERS; k++) {
            if (s.lesser[k] == null || m.lesserLid[k] <= 0.02F) continue;
            // Lesser eyes are lit at block level 10 or more, however dark their body.
            sink.light = pack(Math.max(10, m.lesserLight[k]));
            eyeball(sink, s.lesser[k],
                    gaze(m.lesserGaze[k], s.lesser[k]),
                    fineness(m, s.lesserD[k], 14, 10, 8), 6, 6, 1f);
        }

        // ---- irises: a fraction of the same ball, full-bright -----------
        sink.set(pose, layers.begin(IRIS), origin, FULL);
        // The iris reuses the sclera's sphere and counts but emits only the inner rings. With 10
        // rings, irisRings gives 4.
        if (m.lid > 0.02F)
            eyeball(sink, s.great, gaze(m.gaze, s.great),
                    fineness(m, s.greatD, 28, 20, 14), 10,
                    irisRings(10),
                    irisGlow(m.lid, m.anger));
        for (int k = 0; k < MassPose.LESSERS; k++) {
            if (s.lesser[k] == null || m.lesserLid[k] <= 0.02F) continue;
            eyeball(sink, s.lesser[k],
                    gaze(m.lesserGaze[k], s.lesser[k]),
                    fineness(m, s.lesserD[k], 14, 10, 8), 6,
                    irisRings(6),
                    0.8F * irisGlow(m.lesserLid[k], m.anger));
        }

        // ---- veins: glowing strips lifted off the tubes ------------------
        sink.set(pose, layers.begin(VEINS), origin, FULL);
        veins(sink, m, s.great, s.greatTube, 8.0, 0.030, 0.0);
        for (int k = 0; k < MassPose.LESSERS; k++) {
            if (s.lesser[k] == null) continue;
            veins(sink, m, s.lesser[k], s.lesserTube[k], 5.0, 0.025, k * 1.9);
        }
        for (int h = 0; h < 2; h++)
            veins(sink, m, s.arms[h], s.armTube[h], 6.0, 0.025, 3.3 + h);

        // ---- cords ---------------------------------------------------------
        sink.set(pose, layers.begin(CORDS), origin, FULL);
        cords(sink, m, s);

        // ---- haze ----------------------------------------------------------
        sink.set(pose, layers.begin(HAZE), origin, FULL);
        haze(sink, m, s);
    }

    // ---- the deep ---------------------------------------------------------

    /**
     * A camera-facing glow behind the great body, fading in with camera
     * distance and out as the body sinks.
     */
    private static void haze(DreamerMesh.Sink s, MassPose m, Mass mass) {
        // Haze sits 5 behind the great body's root, at least 6 above the water.
        Vec3 c = new Vec3(m.ox, m.water + Math.max(6, m.up * 0.8),
                m.oz - 41.5 - 5.0);
        double d = m.cam.distanceTo(c);
        // Fades in between distance 24 and 52; at 38 the factor is 0.5. A fully sunk body keeps
        // 0.3 of it.
        float k = Glow01.smooth(24, 52, (float) d)
                * (1 - 0.7f * (float) m.sink) * m.cordBright;
        if (k <= 0.01f) return;
        float g = 0.30f * k * (0.9f + 0.1f * (float) m.breath);
        DreamerMesh.facing(s, c, 21, 0.32f * g, 0.80f * g, 0.50f * g, 1f,
                m.cam, m.pack);
    }

    /** Packed light for a block-light level. */
    static int pack(int block) {
        // Block light goes in bits 4–7 and sky light is left at 0. FULL (0xF000F0) sets both to
        // 15.
        return net.minecraft.util.Mth.clamp(block, 0, 15) << 4;
    }

    /** Detail by distance: near, mid or far count. */
    private static int sides(MassPose m, double d, int near, int mid,
            int far) {
        // fine forces the near count. Otherwise the near count applies under 26, the mid count
        // under 56, and the far count beyond.
        return m.fine || d < 26 ? near : (d < 56 ? mid : far);
    }

    private static int fineness(MassPose m, double d, int near,
            int mid, int far) {
        return sides(m, d, near, mid, far);
    }

    /**
     * The gaze to render with: the want capped to a cone around the socket
     * direction, or the socket direction when there is nothing to look at.
     */
    private static Vec3 gaze(Vec3 want, DreamerShape.Spine sp) {
        Vec3 s = sp.look;
        // A missing or near-zero want looks straight out of the socket.
        if (want == null || want.lengthSqr() < 1e-6) return s;
        Vec3 g = want.normalize();
        double c = g.dot(s);
        // A cosine of 0.80 is about 36.9°. Gazes inside that cone pass unchanged.
        if (c >= 0.80) return g;
        Vec3 perp = g.subtract(s.scale(c));
        if (perp.lengthSqr() < 1e-9) return s;
        // Since 0.8² + 0.6² = 1, the result sits exactly on the cone edge, tilted toward the
        // wanted side.
        return s.scale(0.8).add(perp.normalize().scale(0.6)).normalize();
    }

    /** The iris glow: how open, how angry. */
    private static float irisGlow(float lid, float anger) {
        // Lid is clamped to 0..1; anger scales it by 0.75 at 0 up to 1.10 at 1.
        return net.minecraft.util.Mth.clamp(lid, 0F, 1F)
                * (0.75F + 0.35F * anger);
    }

    /**
     * One tube: rings along from..to with radial normals, skipping quads
     * whose four corners all face away from the camera. Returns the tube's
     * surface for the vein pass, which rereads the same geometry.
     */
    private static Tube tube(DreamerMesh.Sink s, MassPose m,
            DreamerShape.Spine sp, int from, int to, int sides, double vLen,
            boolean under, float flinch) {
        // Spines with fewer than two stations produce no tube. veins() accepts the null.
        if (to <= from) return null;
        // One extra entry makes angle 2π, closing the ring onto its first vertex.
        double[] cos = new double[sides + 1], sin = new double[sides + 1];
        for (int k = 0; k <= sides; k++) {
            double a = Math.PI * 2 * k / sides;
            cos[k] = Math.cos(a);
            sin[k] = Math.sin(a);
        }
        int rings = to - from + 1;
        double[] rx = new double[rings * (sides + 1)];
        double[] ry = new double[rx.length], rz = new double[rx.length];
        float[] nx = new float[rx.length], ny = new float[rx.length],
                nz = new float[rx.length], sh = new float[rx.length];
        boolean[] away = new boolean[rx.length];
        double[] rad = new double[rings];
        double water = m.water;
        Vec3 cam = m.cam;
        // The tube flinches: a faint tremor ripples along the body, phased
        // to the rings so it travels rather than wobbling rigid.
        double shiver = 0.06 * flinch;
        for (int i = 0; i < rings; i++) {
            int q = from + i;
            double cx = sp.p[q * 3], cy = sp.p[q * 3 + 1],
                    cz = sp.p[q * 3 + 2];
            if (shiver > 0) {
                // The sine is phased by station index and time, so the tremor travels along the
                // body. x and z move in opposite directions.
                double w = Math.sin(q * 1.7 + m.time * 2.3) * shiver;
                cx += w;
                cz -= w;
            }
            Vec3 t = tangentOf(sp, q);
            double sx = sp.side[q * 3], sy = sp.side[q * 3 + 1],
                    sz = sp.side[q * 3 + 2];
            // The ring is spanned by side and tangent × side.
            double bx = t.y * sz - t.z * sy, by = t.z * sx - t.x * sz,
                    bz = t.x * sy - t.y * sx;
            double r = sp.r[q];
            rad[i] = r;
            for (int k = 0; k <= sides; k++) {
                int j = i * (sides + 1) + k;
                double dx = sx * cos[k] + bx * sin[k];
                double dy = sy * cos[k] + by * sin[k];
                double dz = sz * cos[k] + bz * sin[k];
                double px = cx + dx * r, py = cy + dy * r, pz = cz + dz * r;
                rx[j] = px;
                ry[j] = py;
                rz[j] = pz;
                nx[j] = (float) dx;
                ny[j] = (float) dy;
                nz[j] = (float) dz;
                sh[j] = shade(px, py, pz, dx, dy, dz, cam, water);
                // For a unit normal, the dot is the view vector's length along the normal. The 0.3
                // × r margin keeps silhouette quads that are only slightly turned away.
                away[j] = (px - cam.x) * dx + (py - cam.y) * dy
                        + (pz - cam.z) * dz > 0.3 * r;
            }
        }
        float tr = SKY_T[0], tg = SKY_T[1], tb = SKY_T[2];
        double hide = water - 1.2;
        for (int i = 0; i < rings - 1; i++) {
            // q * 3 + 4 is the y of station q + 1. A segment is hidden only when both rings top
            // out below water − 1.2.
            int q = from + i;
            // Segments well below the water are skipped unless the camera
            // is under it.
            if (!under && sp.p[q * 3 + 1] + sp.r[q] < hide
                    && sp.p[q * 3 + 4] + sp.r[q + 1] < hide) continue;
            // v advances one unit per vLen of spine length. Along 20 with vLen 8 gives v = 2.5.
            float v0 = (float) (sp.along[q] / vLen);
            float v1 = (float) (sp.along[q + 1] / vLen);
            for (int k = 0; k < sides; k++) {
                // a and b are columns k and k + 1 on ring i; d and c are the same columns on ring
                // i + 1. Vertices go out as a, d, c, b.
                int a = i * (sides + 1) + k, b = a + 1, c = a + sides + 2,
                    d = a + sides + 1;
                if (away[a] && away[b] && away[c] && away[d]) continue;
                // u runs from 0.5 to 1.5 around the ring.
                float u0 = 0.5f + (float) k / sides;
                float u1 = 0.5f + (float) (k + 1) / sides;
                vert(s, rx, ry, rz, nx, ny, nz, sh, a, tr, tg, tb, u0, v0);
                vert(s, rx, ry, rz, nx, ny, nz, sh, d, tr, tg, tb, u0, v1);
                vert(s, rx, ry, rz, nx, ny, nz, sh, c, tr, tg, tb, u1, v1);
                vert(s, rx, ry, rz, nx, ny, nz, sh, b, tr, tg, tb, u1, v0);
            }
        }
        Tube t = new Tube();
        t.from = from;
        t.rings = rings;
        t.sides = sides;
        t.rx = rx;
        t.ry = ry;
        t.rz = rz;
        t.r = rad;
        t.nx = nx;
        t.ny = ny;
        t.nz = nz;
        t.away = away;
        return t;
    }

    private static void vert(DreamerMesh.Sink s, double[] rx, double[] ry,
            double[] rz, float[] nx, float[] ny, float[] nz, float[] sh,
            int j, float tr, float tg, float tb, float u, float v) {
        // Colour is the body tint scaled by the precomputed shade. Shade may exceed 1.
        float k = sh[j];
        s.vertex(rx[j], ry[j], rz[j], tr * k, tg * k, tb * k, 1, u, v,
                nx[j], ny[j], nz[j]);
    }

    /**
     * The skin lighting: a pale rim at grazing angles, a specular lobe toward
     * the fixed light that grows glossier when wet, and darkening near and
     * below the water.
     */
    static float shade(double px, double py, double pz, double nx, double ny,
            double nz, Vec3 cam, double water) {
        double vx = px - cam.x, vy = py - cam.y, vz = pz - cam.z;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Guards the normalisation when the point sits on the camera.
        if (vl < 1e-4) vl = 1e-4;
        vx /= vl;
        vy /= vl;
        vz /= vl;
        double ndv = nx * vx + ny * vy + nz * vz;
        // Rim is 0 facing the camera and 1 at grazing. Cubing keeps the pale edge thin, reaching
        // at most 0.55.
        double rim = 1 - Math.abs(ndv);
        double pale = 0.55 * rim * rim * rim;
        // Half vector between the light and the direction back toward the camera.
        double hx = LX - vx, hy = LY - vy, hz = LZ - vz;
        double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
        double spec = hl < 1e-4 ? 0 : Math.max(0, (nx * hx + ny * hy
                + nz * hz) / hl);
        // s16 * s4 in the gloss term gives spec to the 20th power.
        double s2 = spec * spec, s4 = s2 * s2, s8 = s4 * s4, s16 = s8 * s8;
        double above = py - water;
        // Wet is 1 at or below the water and 0 from 2.5 above. At 1.25 above it is 0.5, giving k =
        // 0.86 × 0.86 ≈ 0.74.
        double wet = net.minecraft.util.Mth.clamp(1 - above / 2.5, 0, 1);
        double gloss = (0.42 + 0.35 * wet) * s16 * s4;
        double k = 0.86 * (1 - 0.28 * wet);
        // Submerged points are darkened again. Fully wet, k becomes 0.86 × 0.72 × 0.55 ≈ 0.34.
        if (above < 0) k *= 0.55;
        // Capped at 1.45. Suckers, cones and weed clamp it further to 1.
        return (float) Math.min(1.45, k + pale + gloss);
    }

    /** Spine tangent at a station, clamped at the ends. */
    static Vec3 tangentOf(DreamerShape.Spine sp, int i) {
        // Central difference inside the spine, one-sided at the two ends.
        int a = Math.max(0, i - 1), b = Math.min(sp.n - 1, i + 1);
        double dx = sp.p[b * 3] - sp.p[a * 3],
                dy = sp.p[b * 3 + 1] - sp.p[a * 3 + 1],
                dz = sp.p[b * 3 + 2] - sp.p[a * 3 + 2];
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Coincident neighbours give world up instead of a NaN direction.
        if (l < 1e-9) return new Vec3(0, 1, 0);
        return new Vec3(dx / l, dy / l, dz / l);
    }

    /**
     * Veins: a band of the tube's sides from the waterline up, lifted off the
     * skin and pulsing with a {@code 0.5 + 0.5 sin} wave squared that travels
     * along the body.
     */
    private static void veins(DreamerMesh.Sink s, MassPose m,
            DreamerShape.Spine sp, Tube t, double vLen, double lift,
            double phase) {
        if (t == null) return;
        double beat = m.time * (0.08 + 0.12 * m.anger);
        float base = 0.26f + 0.55f * m.anger + 0.08f * (float) m.breath;
        // Outside mode 0 the veins fade out with the mode's age.
        if (m.mode != 0) base *= 1 - Glow01.smooth(0, 80, m.modeAge);
        // Anger and breath set the base brightness. Outside mode 0 it fades with the mode's age,
        // so at age 40 it is halved.
        if (base <= 0.01f) return;
        int sides = t.sides;
        // Veins start one station below the waterline, in tube-ring coordinates, never before ring
        // 0.
        int first = Math.max(0, sp.wet - 1 - t.from);
        for (int i = first; i < t.rings - 1; i++) {
            int q = t.from + i;
            float g0 = glowAt(sp, q, beat, phase, base);
            float g1 = glowAt(sp, q + 1, beat, phase, base);
            float v0 = (float) (sp.along[q] / vLen);
            float v1 = (float) (sp.along[q + 1] / vLen);
            // The lift is proportional to the ring radius, so thick and thin spines float their
            // veins alike.
            double l0 = t.r[i] * lift, l1 = t.r[i + 1] * lift;
            for (int k = 0; k < sides; k++) {
                // Only the middle band of columns is kept. With 30 sides, k runs from 5 to 24,
                // which is 20 of the 30 quads.
                if (k * 6 < sides || k * 6 > sides * 5 - 1) continue;
                int a = i * (sides + 1) + k, b = a + 1, c = a + sides + 2,
                    d = a + sides + 1;
                if (t.away[a] && t.away[b] && t.away[c] && t.away[d]) continue;
                float u0 = 0.5f + (float) k / sides;
                float u1 = 0.5f + (float) (k + 1) / sides;
                vein(s, t, a, l0, g0, u0, v0);
                vein(s, t, d, l1, g1, u0, v1);
                vein(s, t, c, l1, g1, u1, v1);
                vein(s, t, b, l0, g0, u1, v0);
            }
        }
    }

    private static void vein(DreamerMesh.Sink s, Tube t, int j, double lift,
            float g, float u, float v) {
        s.vertex(t.rx[j] + t.nx[j] * lift, t.ry[j] + t.ny[j] * lift,
                t.rz[j] + t.nz[j] * lift, g, g, g, 1, u, v,
                t.nx[j], t.ny[j], t.nz[j]);
    }

    private static float glowAt(DreamerShape.Spine sp, int i, double beat,
            double phase, float base) {
        // Glow ranges from 0.55 to 1.0 of base. The pulse moves along the spine as beat grows.
        double wave = 0.5 + 0.5 * Math.sin(sp.along[i] * 0.35 - beat + phase);
        return base * (float) (0.55 + 0.45 * wave * wave);
    }

    // ---- suckers ----------------------------------------------------------

    private static void suckers(DreamerMesh.Sink s, MassPose m,
            DreamerShape.Spine sp, int from, int to, double gap, double size,
            double min, double max, boolean under) {
        if (to <= from) return;
        // next holds the along-distance the next sucker must reach.
        double next = sp.along[Math.max(0, from)];
        for (int i = from; i < to; i++) {
            if (sp.along[i] < next) continue;
            double r = sp.r[i];
            // Sucker radius is r × size kept within min..max. For the great body, r = 2 gives 0.26
            // and a spacing of 0.676.
            double rs = net.minecraft.util.Mth.clamp(r * size, min, max);
            // Spacing scales with the sucker size, with a minimum gap.
            next = sp.along[i] + Math.max(gap * rs * 2.6, 0.45);
            // Spacing is advanced before this skip, so submerged stations still consume their
            // slot.
            if (!under && sp.p[i * 3 + 1] < m.water - 0.8) continue;
            Vec3 c = sp.point(i);
            Vec3 t = tangentOf(sp, i);
            Vec3 n = sp.sideAt(i);
            Vec3 b = t.cross(n);
            for (int rowSide = -1; rowSide <= 1; rowSide += 2) {
                // Two rows either side of the side direction, slightly
                // staggered from station to station.
                double ang = rowSide * 0.26 + (i % 2 == 0 ? 0.03 : -0.03);
                // Two rows at ±0.26 rad around the side direction, offset by ±0.03 on alternate
                // stations.
                Vec3 out = n.scale(Math.cos(ang)).add(b.scale(Math.sin(ang)));
                Vec3 at = c.add(out.scale(r + 0.06));
                // Walls are added when fine or within 12 of the camera (144 = 12²).
                cup(s, m, at, out, t, rs,
                        m.fine || c.distanceToSqr(m.cam) < 144);
            }
        }
    }

    /**
     * A sucker: a disc whose centre is recessed into the body, and - with
     * {@code walls}, up close - eight darker walls dropping from its edge.
     */
    private static void cup(DreamerMesh.Sink s, MassPose m, Vec3 at,
            Vec3 out, Vec3 t, double rs, boolean walls) {
        // Eight wedges with walls, six without.
        int seg = walls ? 8 : 6;
        Vec3 b = out.cross(t).normalize();
        Vec3 a = b.cross(out).normalize();
        float k = shade(at.x, at.y, at.z, out.x, out.y, out.z, m.cam, m.water);
        float c = Math.min(1f, k);
        // Wall bottoms sit a fixed 0.16 inside the surface, whatever the sucker size.
        Vec3 sunk = at.subtract(out.scale(0.16));
        // The disc centre is recessed a quarter of the radius into the body.
        Vec3 dish = at.subtract(out.scale(rs * 0.25));
        for (int j = 0; j < seg; j++) {
            double a0 = Math.PI * 2 * j / seg, a1 = Math.PI * 2 * (j + 1) / seg;
            Vec3 e0 = a.scale(Math.cos(a0)).add(b.scale(Math.sin(a0)));
            Vec3 e1 = a.scale(Math.cos(a1)).add(b.scale(Math.sin(a1)));
            Vec3 corner0 = at.add(e0.scale(rs));
            Vec3 corner1 = at.add(e1.scale(rs));
            float u0 = (float) (0.5 + 0.5 * Math.cos(a0));
            float v0 = (float) (0.5 + 0.5 * Math.sin(a0));
            float u1 = (float) (0.5 + 0.5 * Math.cos(a1));
            float v1 = (float) (0.5 + 0.5 * Math.sin(a1));
            // One disc wedge, as a quad with the centre repeated.
            s.vertex(dish, c, c, c, 1, 0.5f, 0.5f, out);
            s.vertex(corner0, c, c, c, 1, u0, v0, out);
            s.vertex(corner1, c, c, c, 1, u1, v1, out);
            s.vertex(dish, c, c, c, 1, 0.5f, 0.5f, out);
            if (walls) {
                // Walls widen to 1.08 × rs as they drop. Their u lies in 0.8..1.0 and v in
                // 0.9..1.0 of the texture.
                Vec3 q0 = sunk.add(e0.scale(rs * 1.08));
                Vec3 q1 = sunk.add(e1.scale(rs * 1.08));
                float w = c * 0.8f;
                s.vertex(corner0, w, w, w, 1, u0 * 0.2f + 0.8f, 0.9f, e0);
                s.vertex(q0, w, w, w, 1, u0 * 0.2f + 0.8f, 1f, e0);
                s.vertex(q1, w, w, w, 1, u1 * 0.2f + 0.8f, 1f, e1);
                s.vertex(corner1, w, w, w, 1, u1 * 0.2f + 0.8f, 0.9f, e1);
            }
        }
    }

    // ---- crust: cones standing on the surface -----------------------------

    private static void crust(DreamerMesh.Sink s, MassPose m,
            DreamerShape.Spine sp, int count, double high, int seed,
            boolean under) {
        // Crust needs a station past the waterline to read along[wet].
        if (sp.wet >= sp.n - 1) return;
        double s0 = sp.along[sp.wet];
        for (int j = 0; j < count; j++) {
            // Cones spread from 0.4 below the waterline to `high` above it. The 1.4 power crowds
            // them toward the waterline: hash 0.5 with high 3.2 lands 0.96 above.
            double at = s0 - 0.4 + (high + 0.4)
                    * Math.pow(DreamerShape.hash(j, seed), 1.4);
            int i = sp.at(at);
            if (i >= sp.n - 1) continue;
            Vec3 c = sp.point(i);
            Vec3 t = tangentOf(sp, i);
            Vec3 n = sp.sideAt(i);
            Vec3 b = t.cross(n);
            // The angle spans 0.35π..1.65π, centred on π, so crust grows opposite the side
            // direction that suckers sit on.
            double ang = Math.PI * (0.35 + 1.3
                    * DreamerShape.hash(j, seed + 1));
            Vec3 out = n.scale(Math.cos(ang)).add(b.scale(Math.sin(ang)));
            double r = sp.r[i];
            Vec3 base = c.add(out.scale(r * 0.97)).add(t.scale(
                    (DreamerShape.hash(j, seed + 2) - 0.5) * 0.6));
            if (!under && base.y < m.water - 0.3) continue;
            // Thin spines get smaller cones: full size only from radius 1.5 up.
            double size = 0.16 + 0.22 * DreamerShape.hash(j, seed + 3)
                    * Math.min(1, r / 1.5);
            cone(s, m, base, out, t, size,
                    size * (0.8 + 0.6 * DreamerShape.hash(j, seed + 4)));
            // Some cones get a smaller neighbour offset sideways and along the tangent.
            if (DreamerShape.hash(j, seed + 5) > 0.35) {
                Vec3 by = base.add(b.scale(size * 1.6)).add(t.scale(size * 0.7));
                cone(s, m, by, out, t, size * 0.6, size * 0.55);
            }
        }
    }

    private static void cone(DreamerMesh.Sink s, MassPose m, Vec3 base,
            Vec3 out, Vec3 t, double r, double h) {
        int seg = 5;
        Vec3 b = out.cross(t).normalize();
        Vec3 a = b.cross(out).normalize();
        Vec3 top = base.add(out.scale(h));
        float k = Math.min(1f, shade(base.x, base.y, base.z,
                out.x, out.y, out.z, m.cam, m.water));
        for (int j = 0; j < seg; j++) {
            double a0 = Math.PI * 2 * j / seg, a1 = Math.PI * 2 * (j + 1) / seg;
            Vec3 e0 = a.scale(Math.cos(a0)).add(b.scale(Math.sin(a0)));
            Vec3 e1 = a.scale(Math.cos(a1)).add(b.scale(Math.sin(a1)));
            Vec3 p0 = base.add(e0.scale(r)), p1 = base.add(e1.scale(r));
            Vec3 t0 = top.add(e0.scale(r * 0.3)), t1 = top.add(e1.scale(r * 0.3));
            // Face normal is the wedge's outward direction tilted toward the cone axis.
            Vec3 nrm = e0.add(e1).normalize().add(out.scale(0.6)).normalize();
            float u0 = (float) j / seg, u1 = (float) (j + 1) / seg;
            s.vertex(p0, k, k, k, 1, u0, 1, nrm);
            s.vertex(p1, k, k, k, 1, u1, 1, nrm);
            s.vertex(t1, k, k, k, 1, u1, 0, nrm);
            s.vertex(t0, k, k, k, 1, u0, 0, nrm);
        }
    }

    // ---- weed: ribbons hanging down to the water and trailing on it -------

    private static void weed(DreamerMesh.Sink s, MassPose m,
            DreamerShape.Spine sp, int count, int seed) {
        // Weed needs at least two stations past the waterline.
        if (sp.wet >= sp.n - 2) return;
        double water = m.water;
        for (int j = 0; j < count; j++) {
            double hang = 0.8 + 2.2 * DreamerShape.hash(j, seed);
            int i = sp.at(sp.along[sp.wet] + hang);
            if (i >= sp.n - 1) continue;
            Vec3 c = sp.point(i);
            Vec3 t = tangentOf(sp, i);
            Vec3 n = sp.sideAt(i);
            Vec3 b = t.cross(n);
            double ang = Math.PI * (0.45 + 1.1
                    * DreamerShape.hash(j, seed + 1));
            Vec3 out = n.scale(Math.cos(ang)).add(b.scale(Math.sin(ang)));
            Vec3 root = c.add(out.scale(sp.r[i] * 1.02));
            // Roots must sit 0.2 above the water, so ribbons always hang down to it.
            if (root.y < water + 0.2) continue;
            Vec3 flat = new Vec3(out.x, 0, out.z);
            flat = flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0)
                    : flat.normalize();
            Vec3 across = new Vec3(flat.z, 0, -flat.x);
            double length = 3 + 4.5 * DreamerShape.hash(j, seed + 2);
            double width = 0.35 + 0.3 * DreamerShape.hash(j, seed + 3);
            List<Vec3> pts = new ArrayList<>(12);
            // Three hanging segments (four points) drift 0.35 outward. Seven more trail on the
            // surface, giving 11 points.
            int down = 3;
            for (int q = 0; q <= down; q++) {
                double f = (double) q / down;
                pts.add(new Vec3(root.x + flat.x * 0.35 * f,
                        root.y + (water + 0.04 - root.y) * f,
                        root.z + flat.z * 0.35 * f));
            }
            Vec3 last = pts.get(pts.size() - 1);
            for (int q = 1; q <= 7; q++) {
                double f = q / 7.0;
                // Sideways wave grows with distance along the trail, up to 0.6 at the tip, while
                // the drop stays still.
                double wave = Math.sin(m.time * 0.03 + j * 1.3 + f * 5)
                        * 0.6 * f;
                Vec3 w = last.add(flat.scale(length * f))
                        .add(across.scale(wave));
                pts.add(new Vec3(w.x, water + 0.04, w.z));
            }
            float k = Math.min(1f, shade(root.x, root.y, root.z,
                    out.x, out.y, out.z, m.cam, water)) * 0.9f;
            DreamerMesh.ribbon(s, pts, width, down, c, k, k, k);
        }
    }

    // ---- lids: the shells the eye opens in --------------------------------

    /** Reused grid bank for lid shells and eyeballs, sized for the capped
     *  ring and segment counts. */
    private static final Vec3[][] CAP_P = new Vec3[16][34];
    /**
     * Shared static grids are filled and then consumed by the next capQuads call. Fills must not
     * interleave or run on several threads. 16 × 34 holds 14 rings + 1 by 32 segments + 1.
     */
    private static final Vec3[][] CAP_N = new Vec3[16][34];
    private static final float[][][] CAP_UV = new float[16][34][2];

    /** Up, in the socket plane, for the shell to open along. */
    private static Vec3 lidUp(Vec3 socket) {
        Vec3 up = new Vec3(0, 1, 0);
        // World up projected into the plane across the socket. A vertical socket falls back to x.
        Vec3 u = up.subtract(socket.scale(socket.dot(up)));
        return u.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : u.normalize();
    }

    /** Lid shell corner angle and its position, the eyeball's angular
     *  extent, and the iris's angular radius. */
    private static final double LID_CORNER = 1.6207963267948966;
    private static final double LID_CORNER_AT = 1.15;
    /**
     * Eyeball cap extent is about 111.6°, past the equator.
     */
    private static final double BALL = 1.9477874452256718;
    private static final double IRIS_ROUND = 0.62;

    /** Draw the upper and lower lid shells of one eye, tilted toward the
     *  gaze and bulging as they close. */
    private static void eyeLids(DreamerMesh.Sink s, DreamerShape.Spine sp,
            float open, Vec3 gaze, int segs, int rings) {
        Vec3 e = sp.eye;
        Vec3 sock = sp.look;
        double rad = sp.eyeR;
        Vec3 up0 = lidUp(sock);
        // Gaze tilts the lids only along their up axis, scaled by openness, so a shut lid ignores
        // the gaze.
        Vec3 mid = gaze == null ? sock
                : sock.add(up0.scale(gaze.dot(up0) * 0.7 * open)).normalize();
        Vec3 up = lidUp(mid);
        double[] ang = lidAngles(open);
        // Bulge is 0.18 of the eye radius when shut and 0 when open.
        double bulge = 0.18 * rad * (1 - open);
        segs = Math.min(segs, 32);
        rings = Math.min(rings, 14);
        // Both shells are larger than the ball (1.10 and 1.06 × eyeR), so they enclose the sclera.
        DreamerMesh.capPoints(e, rad * 1.10, up, sock, 0, ang[0],
                LID_CORNER, LID_CORNER_AT, rings, segs, gaze, bulge, 0.42,
                sock, 0.95, CAP_P, CAP_N);
        DreamerMesh.capQuads(s, CAP_P, CAP_N, rings, segs, LID_TOP, null,
                0.95f, 0.97f, 0.95f, 1f);
        // The lower shell opens along the negated up direction.
        DreamerMesh.capPoints(e, rad * 1.06, up.scale(-1), sock, 0, ang[1],
                LID_CORNER, LID_CORNER_AT, rings, segs, gaze, bulge, 0.42,
                sock, 0.95, CAP_P, CAP_N);
        DreamerMesh.capQuads(s, CAP_P, CAP_N, rings, segs, LID_LOW, null,
                0.90f, 0.93f, 0.90f, 1f);
    }

    /** Texture regions (u0, v0, u1, v1) of the upper and lower lid. */
    private static final float[] LID_TOP = {0, 0, 1, 0.5f};
    private static final float[] LID_LOW = {0, 0.5f, 1, 1};

    /** Upper and lower lid angles for an openness from 0 (shut) to 1
     *  (open). */
    public static double[] lidAngles(double open) {
        double up = 1.7307963267948965;
        double low = 1.4507963267948965;
        // Linear from shut to open. At open = 0.5 the upper angle is about 1.45 and the lower
        // about 1.24.
        return new double[] {up + (1.17 - up) * open,
                low + (1.03 - low) * open};
    }

    /** Rings needed to cover the iris out of a ball of {@code rings}. */
    private static int irisRings(int rings) {
        // At 10 rings each spans 0.195 rad, so 0.62 needs 4. At 6 rings 2 are needed.
        return Math.min(rings, (int) Math.ceil(IRIS_ROUND
                / (BALL / rings)));
    }

    // ---- eyes: sclera and iris from the same ringed sphere cap ------------

    /**
     * An eyeball: a sphere cap around the socket centre with the gaze at the
     * pole. Sclera and iris are two draws of this; the iris emits only the
     * first {@code draw} rings.
     */
    private static void eyeball(DreamerMesh.Sink s, DreamerShape.Spine sp,
            Vec3 look, int segs, int rings, int draw, float bright) {
        segs = Math.min(segs, 32);
        rings = Math.min(rings, 14);
        // Capping keeps the grid inside CAP_P, CAP_N and CAP_UV.
        draw = Math.min(draw, rings);
        Vec3[] fr = DreamerMesh.frame(look, new Vec3(0, 1, 0));
        double thMax = BALL;
        // The loop is inclusive, emitting draw + 1 rows for draw bands of quads.
        for (int r = 0; r <= draw; r++) {
            double th = thMax * r / rings;
            // rr is 0 at the pole and 1 at the rim ring. It scales the planar UV disc centred on
            // 0.5, 0.5.
            double rr = Math.sin(th) / Math.sin(thMax);
            for (int k = 0; k <= segs; k++) {
                double ph = Math.PI * 2 * k / segs;
                Vec3 n = look.scale(Math.cos(th))
                        .add(fr[0].scale(Math.cos(ph) * Math.sin(th)))
                        .add(fr[1].scale(Math.sin(ph) * Math.sin(th)));
                // Only eyeballs fill CAP_UV; lids pass a texture region instead.
                CAP_N[r][k] = n;
                CAP_P[r][k] = sp.eye.add(n.scale(sp.eyeR));
                CAP_UV[r][k][0] = (float) (0.5
                        + 0.5 * rr * Math.cos(ph));
                CAP_UV[r][k][1] = (float) (0.5
                        - 0.5 * rr * Math.sin(ph));
            }
        }
        DreamerMesh.capQuads(s, CAP_P, CAP_N, draw, segs, null, CAP_UV,
                bright, bright, bright, 1f);
    }

    /**
     * World position where cord {@code k} attaches to the mass this frame:
     * a point along an arm, the great body or a lesser one.
     */
    public static Vec3 anchor(MassPose m, Mass s, int k) {
        // Source codes: 0 and 1 are arms, 10 is the great crest, 11 the great body, and 20 + n
        // lesser n.
        int from = HallLayout.KNOT_FROM[k];
        DreamerShape.Spine sp;
        double at;
        if (from < 2) {
            sp = s.arms[from];
            at = 0.30;
        } else if (from == 10) { // just behind the great body's crest
            DreamerShape.Spine great = s.great;
            // Two stations past the crest, clamped to the spine, pushed 0.85 of the radius against
            // the side direction.
            int i = net.minecraft.util.Mth.clamp(
                    great.crestAt + 2, 0, great.n - 1);
            return great.point(i).subtract(great.sideAt(i)
                    .scale(great.r[i] * 0.85));
        } else if (from == 11) {
            sp = s.great;
            at = 0.45;
        } else {
            int n = from - 20;
            sp = s.lesser[n];
            // A sunk lesser still gets an anchor 0.6 under the water, so its cord keeps an end.
            if (sp == null) // sunk: a point just under the water
                return new Vec3(m.ox + DreamerShape.LESSER[n][0],
                        m.water - 0.6, m.oz + DreamerShape.LESSER[n][1]);
            at = 0.62;
        }
        // Falls back to the origin when there is no spine.
        if (sp == null) return Vec3.ZERO;
        int w = Math.min(sp.wet, sp.n - 1);
        double s0 = sp.along[w];
        double s1 = sp.length();
        // A fraction of the way from the waterline station to the tip. With the waterline at 2 and
        // length 12, 0.30 lands at 5.
        return sp.point(sp.at(s0 + (s1 - s0) * at));
    }

    /** Fixed world position of knot {@code k}. */
    static Vec3 knot(MassPose m, int k) {
        return new Vec3(m.ox + HallLayout.KNOTS[k][0],
                m.floor + HallLayout.KNOTS[k][1],
                m.oz + HallLayout.KNOTS[k][2]);
    }

    // ---- cords --------------------------------------------------------------

    /**
     * The sampled points of one cord from {@code a} to {@code b}: a straight
     * line with a slight sag and a sideways sway, both zero at the ends.
     * Empty when the ends coincide.
     */
    static List<Vec3> cordPoints(Vec3 a, Vec3 b, double time, int k) {
        Vec3 d = b.subtract(a);
        double ln = d.length();
        List<Vec3> pts = new ArrayList<>();
        if (ln < 1e-3) return pts;
        // Sampled at one step per 1.5 units, at least 8 steps. A 30-long cord gets 20 steps and 21
        // points.
        int steps = Math.max(8, (int) (ln / 1.5));
        Vec3 dir = d.scale(1 / ln);
        // A vertical cord has no horizontal side, so x is used.
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1e-12 ? new Vec3(1, 0, 0) : side.normalize();
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            // Sag peaks at 2% of the length at mid-span: 0.6 for a 30-long cord.
            double sag = 0.02 * ln * Math.sin(Math.PI * t);     // the sag
            double sway = Math.sin(time * 0.025 + k * 2.1 + t * 3)
                    * 0.35 * Math.sin(Math.PI * t);             // bow, held taut at ends
            pts.add(a.add(d.scale(t)).add(0, -sag, 0)
                    .add(side.scale(sway)));
        }
        return pts;
    }

    /**
     * Every cord as two strips, a bright core and a wide faint glow. Live
     * cords pulse with the breath; a freshly cut cord shrinks from its knot
     * back to the anchor with a fading flare.
     */
    private static void cords(DreamerMesh.Sink s, MassPose m, Mass mass) {
        boolean pack = m.pack;
        float bright = (0.75f + 0.25f * (float) m.breath) * m.cordBright;
        // Six cords, indexed like KNOTS and KNOT_FROM.
        for (int k = 0; k < 6; k++) {
            Vec3 a = anchor(m, mass, k);
            Vec3 b = knot(m, k);
            // Bit k of cut marks cord k as cut. A cut cord is never drawn as live.
            if ((m.cut >> k & 1) != 0) {
                // Only the most recent cut is drawn, and only briefly.
                if (m.lastCut != k || m.cutAge > 16) continue;
                float t = Glow01.smooth(0, 12, m.cutAge);
                // The far end slides from the knot back to the anchor over 12 ticks. At age 12 the
                // ends coincide, cordPoints is empty and nothing is drawn.
                Vec3 end = a.add(b.subtract(a).scale(1 - t));
                // Flare starts at 1.6 and fades from age 8 to 16. At age 6 it is 0.9 × 1 = 0.9.
                float flare = (1.6f - 1.4f * t) * (1 - Glow01.smooth(8, 16,
                        m.cutAge)); // a snap sparks before it fades
                List<Vec3> pts = cordPoints(a, end, m.time, k);
                if (pts.size() > 1) {
                    DreamerMesh.strip(s, pts, 0.34, 0.55f * flare,
                            1f * flare, 0.7f * flare, 1f, m.cam, pack);
                    DreamerMesh.strip(s, pts, 1.1, 0.30, 0.55f * flare,
                            1f * flare, 0.7f * flare, 0.28f, m.cam,
                            pack);
                }
                continue;
            }
            // Live cords vanish together when brightness is near zero.
            if (bright <= 0.01f) continue;
            List<Vec3> pts = cordPoints(a, b, m.time, k);
            if (pts.size() < 2) continue;
            DreamerMesh.strip(s, pts, 0.34, 0.55f * bright, 1f * bright,
                    0.7f * bright, 1f, m.cam, pack);
            DreamerMesh.strip(s, pts, 1.1, 0.30, 0.55f * bright,
                    1f * bright, 0.7f * bright, 0.28f, m.cam, pack);
        }
    }

    /** GLSL-style smoothstep. */
    static final class Glow01 {
        private Glow01() {}
        static float smooth(float e0, float e1, float x) {
            // Callers must pass e1 ≠ e0. Here e0 < e1 always, and smooth(0, 12, 6) = 0.5.
            float t = net.minecraft.util.Mth.clamp((x - e0) / (e1 - e0), 0, 1);
            return t * t * (3 - 2 * t);
        }
    }
}
