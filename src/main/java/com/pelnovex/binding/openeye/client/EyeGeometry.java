package com.pelnovex.binding.openeye.client;

import java.util.List;

/**
 * The eye in the sky and its beam as plain quads, for {@link OpenEyeClient} to draw through the
 * glow render types. Everything is camera-relative: the eye hangs {@link #DISTANCE} blocks out along
 * its {@link Frame}, the beam runs from its foot on the ground up toward the pupil, and the ground
 * effects follow the ground's height. Sheet 0 is the eye's texture, sheet 1 the beam's.
 */
public final class EyeGeometry {
    private EyeGeometry() {}

    /** How far out the eye hangs. */
    static final float DISTANCE = 600f;
    /** The eye's half-width at full openness. */
    private static final float RADIUS = 120f;
    /** The beam's half-width at width 1. */
    private static final float BEAM = 2.5f;
    /** How far the sky part of the beam reaches on past the world's edge. */
    private static final float SKY_REACH = 3000f;

    /** What the eye is doing this frame. */
    public static final class Pose {
        /** Compass bearing and elevation of the eye, in degrees. */
        public float bearing, elevation;
        /** How open the lids are (1 fully, a little more while staring). */
        public float open;
        /** Where the pupil looks, -1..1 across and up, and its size 0..1. */
        public float lookX, lookY, pupil;
        /** The strike's flare 0..1, and its ring's progress 0..1 (-1 when none). */
        public float flare, ring = -1f;
        /** Overall brightness, and the strength of the bruise-coloured halo. */
        public float glow = 1f, bruise = 1f;
        /** Seconds, for the slow motions. */
        public float time;
    }

    /** The eye's own axes: where it is, its right and its up. */
    public static final class Frame {
        public final float[] dir = new float[3];
        public final float[] right = new float[3];
        public final float[] up = new float[3];
    }

    /** One textured quad. */
    public static final class Quad {
        public final int sheet;
        public final float[] xyz = new float[12];
        public final float[] rgba = new float[16];
        public final float[] uv = new float[8];

        Quad(int sheet) {
            this.sheet = sheet;
        }
    }

    /** The beam this frame, as {@link OpenEyeClient} sets it up. */
    public static final class Beam {
        /** The foot on the ground, camera-relative, and the unit axis up toward the pupil. */
        public float[] foot, axis;
        /** The beam's lower end, as a distance up the axis from the foot (0 once it has fallen). */
        public float from;
        /** Where along the axis the beam leaves the world (0 when it never enters it). */
        public float worldTo;
        /** Width factor, brightness and texture flow. */
        public float width, bright, flow;
    }

    /** The ground's height (camera-relative) at a camera-relative x and z. */
    @FunctionalInterface
    public interface Height {
        float at(float x, float z);
    }

    /** Smoothstep of {@code x} between {@code edge0} and {@code edge1}: 0 below, 1 above. */
    public static float smooth(float edge0, float edge1, float x) {
        float t = (x - edge0) / (edge1 - edge0);
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    /** A fixed pseudo-random value in 0..1 for {@code n}. */
    public static float hash(int n) {
        int h = n * 0x27D4EB2D;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /** The eye's frame at a compass bearing and an elevation, in degrees. */
    public static Frame frame(float bearing, float elevation) {
        double b = Math.toRadians(bearing), e = Math.toRadians(elevation);
        float sb = (float) Math.sin(b), cb = (float) Math.cos(b);
        float se = (float) Math.sin(e), ce = (float) Math.cos(e);
        Frame f = new Frame();
        set(f.dir, -sb * ce, se, cb * ce);
        set(f.right, cb, 0f, sb);
        // up = dir x right, which points skyward
        set(f.up, sb * se, ce, -cb * se);
        return f;
    }

    /** The unit direction from the camera to the pupil. */
    public static float[] pupilDirection(Pose p, Frame f) {
        float[] c = pupilCentre(p, f);
        float len = (float) Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
        return new float[] {c[0] / len, c[1] / len, c[2] / len};
    }

    private static float[] pupilCentre(Pose p, Frame f) {
        float ax = p.lookX * RADIUS * 0.4f, ay = p.lookY * RADIUS * 0.25f * Math.min(1f, p.open);
        float[] c = new float[3];
        for (int i = 0; i < 3; i++) c[i] = f.dir[i] * (DISTANCE - 1f) + f.right[i] * ax + f.up[i] * ay;
        return c;
    }

    /** The eye's quads: the halo, the lids' almond, the iris and pupil, and the strike's flare and ring. */
    public static List<Quad> eye(Pose p) {
        List<Quad> out = new java.util.ArrayList<>();
        if (p.open <= 0.001f) return out;
        Frame f = frame(p.bearing, p.elevation);
        float[] c = new float[3];
        for (int i = 0; i < 3; i++) c[i] = f.dir[i] * DISTANCE;
        float breathe = 1f + 0.02f * (float) Math.sin(p.time * 0.8f);
        float g = p.glow;

        // the bruise-coloured halo behind the eye
        float halo = 0.35f * p.bruise * g * p.open;
        out.add(square(0, c, f.right, f.up, RADIUS * 1.8f * breathe, RADIUS * 1.4f * breathe,
                0.45f * halo, 0.08f * halo, 0.3f * halo, 1f, 0f, 0.5f, 0.5f, 1f));
        // the eye itself, its height following the lids
        float e = g * Math.min(1f, p.open);
        out.add(square(0, c, f.right, f.up, RADIUS * breathe, RADIUS * 0.55f * p.open * breathe,
                e, 0.9f * e, 0.8f * e, 1f, 0f, 0f, 0.5f, 0.5f));
        // the iris and pupil, where it looks
        float[] pc = pupilCentre(p, f);
        float size = RADIUS * (0.2f + 0.25f * p.pupil);
        out.add(square(0, pc, f.right, f.up, size, size * Math.min(1f, p.open * 1.2f),
                g, 0.75f * g, 0.35f * g, 1f, 0.5f, 0f, 1f, 0.5f));
        // the strike's flare
        if (p.flare > 0.001f) {
            float fl = p.flare * g;
            out.add(square(0, pc, f.right, f.up, RADIUS * 2.4f * p.flare, RADIUS * 2.4f * p.flare,
                    fl, 0.85f * fl, 0.55f * fl, 1f, 0.5f, 0.5f, 1f, 1f));
        }
        // the ring thrown out at the strike, growing and fading
        if (p.ring >= 0f) {
            float r = RADIUS * (1.2f + 3f * p.ring);
            float a = (1f - p.ring) * g;
            out.add(square(0, c, f.right, f.up, r, r, a, 0.8f * a, 0.5f * a, 1f, 0.5f, 0.5f, 1f, 1f));
        }
        return out;
    }

    /**
     * The beam's quads: the stretch inside the world goes to {@code world}, the stretch past its edge
     * (drawn with the sky) to {@code sky}.
     */
    public static void beam(Beam b, List<Quad> world, List<Quad> sky) {
        if (b.bright <= 0.001f) return;
        float lo = Math.max(0f, b.from);
        if (lo < b.worldTo) {
            ribbon(world, b, lo, b.worldTo);
        }
        float skyFrom = Math.max(lo, b.worldTo);
        ribbon(sky, b, skyFrom, skyFrom + SKY_REACH);
    }

    /**
     * The ground effects at the foot: a glow over the ground that fades outward, and once the strike
     * lands ({@code strike >= 0}) a ring running outward every 24 ticks.
     */
    public static void ground(List<Quad> world, float[] foot, Height height, float bright, float strike, float time) {
        if (bright <= 0.001f) return;
        int n = 8;
        float cell = 1.5f;
        for (int i = -n; i < n; i++) {
            for (int j = -n; j < n; j++) {
                float x0 = foot[0] + i * cell, z0 = foot[2] + j * cell;
                float x1 = x0 + cell, z1 = z0 + cell;
                float[][] k = {{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
                Quad q = new Quad(1);
                for (int v = 0; v < 4; v++) {
                    float dx = k[v][0] - foot[0], dz = k[v][1] - foot[2];
                    float d = (float) Math.sqrt(dx * dx + dz * dz) / (n * cell);
                    float a = bright * Math.max(0f, 1f - d) * (0.5f + 0.1f * (float) Math.sin(time * 3f));
                    put(q, v, k[v][0], height.at(k[v][0], k[v][1]) + 0.05f, k[v][1],
                            a, 0.8f * a, 0.45f * a, 1f, (dx / (n * cell) + 1f) * 0.5f, (dz / (n * cell) + 1f) * 0.5f);
                }
                world.add(q);
            }
        }
        if (strike < 0f) return;
        float phase = strike - (float) Math.floor(strike);
        float r = 1f + 14f * phase, w = 0.6f;
        float a = bright * (1f - phase);
        int segments = 32;
        for (int s = 0; s < segments; s++) {
            double a0 = s * Math.PI * 2 / segments, a1 = (s + 1) * Math.PI * 2 / segments;
            float[][] k = {
                    {foot[0] + (float) Math.cos(a0) * r, foot[2] + (float) Math.sin(a0) * r},
                    {foot[0] + (float) Math.cos(a1) * r, foot[2] + (float) Math.sin(a1) * r},
                    {foot[0] + (float) Math.cos(a1) * (r + w), foot[2] + (float) Math.sin(a1) * (r + w)},
                    {foot[0] + (float) Math.cos(a0) * (r + w), foot[2] + (float) Math.sin(a0) * (r + w)}};
            Quad q = new Quad(1);
            for (int v = 0; v < 4; v++) {
                put(q, v, k[v][0], height.at(k[v][0], k[v][1]) + 0.08f, k[v][1],
                        a, 0.85f * a, 0.5f * a, 1f, v == 1 || v == 2 ? 1f : 0f, v >= 2 ? 1f : 0f);
            }
            world.add(q);
        }
    }

    /** A camera-facing strip along the axis from {@code d0} to {@code d1} above the foot. */
    private static void ribbon(List<Quad> out, Beam b, float d0, float d1) {
        float[] p0 = new float[3], p1 = new float[3];
        for (int i = 0; i < 3; i++) {
            p0[i] = b.foot[i] + b.axis[i] * d0;
            p1[i] = b.foot[i] + b.axis[i] * d1;
        }
        // side = axis x (mid - camera), with the camera at the origin
        float mx = (p0[0] + p1[0]) / 2, my = (p0[1] + p1[1]) / 2, mz = (p0[2] + p1[2]) / 2;
        float sx = b.axis[1] * mz - b.axis[2] * my;
        float sy = b.axis[2] * mx - b.axis[0] * mz;
        float sz = b.axis[0] * my - b.axis[1] * mx;
        float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (len < 1e-5f) {
            sx = 1; sy = 0; sz = 0;
            len = 1;
        }
        float w = BEAM * b.width / len;
        sx *= w;
        sy *= w;
        sz *= w;
        float v0 = -b.flow * 0.01f, v1 = v0 + (d1 - d0) / 32f;
        float a = b.bright;
        Quad q = new Quad(1);
        put(q, 0, p0[0] - sx, p0[1] - sy, p0[2] - sz, a, 0.85f * a, 0.55f * a, 1f, 0f, v0);
        put(q, 1, p0[0] + sx, p0[1] + sy, p0[2] + sz, a, 0.85f * a, 0.55f * a, 1f, 1f, v0);
        put(q, 2, p1[0] + sx, p1[1] + sy, p1[2] + sz, a, 0.85f * a, 0.55f * a, 1f, 1f, v1);
        put(q, 3, p1[0] - sx, p1[1] - sy, p1[2] - sz, a, 0.85f * a, 0.55f * a, 1f, 0f, v1);
        out.add(q);
    }

    /** A quad centred at {@code c}, {@code w} along {@code right} and {@code h} along {@code up} either way. */
    private static Quad square(int sheet, float[] c, float[] right, float[] up, float w, float h,
                               float r, float g, float b, float a, float u0, float v0, float u1, float v1) {
        Quad q = new Quad(sheet);
        float[][] k = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        float[][] t = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
        for (int i = 0; i < 4; i++) {
            put(q, i,
                    c[0] + right[0] * w * k[i][0] + up[0] * h * k[i][1],
                    c[1] + right[1] * w * k[i][0] + up[1] * h * k[i][1],
                    c[2] + right[2] * w * k[i][0] + up[2] * h * k[i][1],
                    r, g, b, a, t[i][0], t[i][1]);
        }
        return q;
    }

    private static void put(Quad q, int c, float x, float y, float z, float r, float g, float b, float a, float u, float v) {
        q.xyz[c * 3] = x;
        q.xyz[c * 3 + 1] = y;
        q.xyz[c * 3 + 2] = z;
        q.rgba[c * 4] = r;
        q.rgba[c * 4 + 1] = g;
        q.rgba[c * 4 + 2] = b;
        q.rgba[c * 4 + 3] = a;
        q.uv[c * 2] = u;
        q.uv[c * 2 + 1] = v;
    }

    private static void set(float[] v, float x, float y, float z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }
}
