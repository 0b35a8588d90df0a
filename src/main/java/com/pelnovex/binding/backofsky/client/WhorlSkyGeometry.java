package com.pelnovex.binding.backofsky.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The sky of the Back of the Sky as plain quads, built from a {@link State} that
 * {@link WhorlClient#skyState} refills each frame and drawn by {@link WhorlSky}. The whorl hangs
 * overhead, centred on the camera: a dust sheet, star sprites and falling streaks, the spiral arms
 * and the ring, all additive, and the giant below the horizon's rim, drawn blended, with its
 * additive rim. Sheets: 0 dust, 1 sprites, 2 arms, 3 ring, 4 giant, 5 giant rim.
 */
public final class WhorlSkyGeometry {
    private WhorlSkyGeometry() {}

    /** The sky's height above the camera, in blocks. */
    private static final float DOME = 100f;
    /** The number of spiral arms. */
    private static final int ARMS = 5;
    /** Star sprites: fixed places on the dome, from a fixed seed so the sky never reshuffles. */
    private static final float[][] STARS = new float[160][];

    static {
        Random r = new Random(0x5EEDL);
        for (int i = 0; i < STARS.length; i++) {
            // {azimuth, elevation, size, twinkle phase, sprite column 0-3}
            STARS[i] = new float[] {
                    r.nextFloat() * (float) (Math.PI * 2), 0.15f + r.nextFloat() * 1.35f,
                    0.6f + r.nextFloat() * 1.6f, r.nextFloat() * 6.2831855f, r.nextInt(4) };
        }
    }

    /** What the sky is doing this frame. */
    public static final class State {
        /** Seconds of game time, wrapped. */
        public float time;
        /** The whorl's turn, in degrees. */
        public float spin;
        /** How far the arms' texture has flowed inward. */
        public float flow;
        /** 0..1 through a blink of the stars, or -1 when none is running. */
        public float blink = -1;
        /** How much the giant sways, 0..1. */
        public float sway = 1;
        /** How far the giant has sunk, 0..1. */
        public float lowered;
        /** The shared breath, 0..1. */
        public float breath;
        /** The overall brightness of the additive sheets. */
        public float glow = 1;
        /** Falling streaks: {index 0-4, position 0..1, width, brightness}. */
        public final List<float[]> streaks = new ArrayList<>();
    }

    /** One textured quad: four corners of position, colour and texture. */
    public static final class Quad {
        public final int sheet;
        /** Drawn additively (true) or blended (false). */
        public final boolean add;
        public final float[] xyz = new float[12];
        public final float[] rgba = new float[16];
        public final float[] uv = new float[8];

        Quad(int sheet, boolean add) {
            this.sheet = sheet;
            this.add = add;
        }
    }

    /** Builds this frame's quads from {@code s}. */
    public static List<Quad> build(State s) {
        List<Quad> out = new ArrayList<>();
        float spin = (float) Math.toRadians(s.spin);
        float glow = s.glow;

        // 0: the dust, a broad sheet overhead that turns slowly with the whorl
        flat(out, 0, true, 0, DOME, 0, 180f, spin * 0.3f, 0.35f * glow, 0.35f * glow, 0.45f * glow, 1f,
                0, 0, 1, 1);

        // 1: the star sprites, twinkling; a blink flashes them all at its middle
        float flash = s.blink < 0 ? 0 : (float) Math.sin(s.blink * Math.PI);
        for (float[] star : STARS) {
            float az = star[0] + spin * 0.1f;
            float el = star[1];
            float x = (float) (Math.cos(az) * Math.cos(el)) * DOME;
            float z = (float) (Math.sin(az) * Math.cos(el)) * DOME;
            float y = (float) Math.sin(el) * DOME;
            float tw = 0.55f + 0.45f * (float) Math.sin(s.time * 1.7f + star[3]);
            float b = Math.min(1f, tw * (1 - flash) + flash) * glow;
            float u0 = star[4] * 0.25f;
            facing(out, 1, x, y, z, star[2], b, b, b, u0, 0, u0 + 0.25f, 1);
        }

        // 1: the streaks, falling from the whorl's edge toward the horizon
        for (float[] st : s.streaks) {
            float az = (float) (st[0] * Math.PI * 2 / 5) + spin * 0.1f;
            float el = (float) Math.toRadians(70 - 60 * st[1]);
            float x = (float) (Math.cos(az) * Math.cos(el)) * DOME;
            float z = (float) (Math.sin(az) * Math.cos(el)) * DOME;
            float y = (float) Math.sin(el) * DOME;
            float fade = 1 - Math.abs(st[1] * 2 - 1);
            float b = st[3] * fade * glow;
            facing(out, 1, x, y, z, st[2] * 20f, b, b, b * 1.1f, 0.75f, 0, 1, 1);
        }

        // 2: the arms, each a long sheet from the centre, turned by the spin, the texture flowing in
        for (int i = 0; i < ARMS; i++) {
            float a = spin + (float) (i * Math.PI * 2 / ARMS);
            float cx = (float) Math.cos(a) * 45f, cz = (float) Math.sin(a) * 45f;
            flat(out, 2, true, cx, DOME - 1, cz, 45f, a, 0.55f * glow, 0.6f * glow, 0.8f * glow, 1f,
                    0, s.flow, 1, s.flow + 1);
        }

        // 3: the ring at the centre, swelling with the breath
        float ring = (0.6f + 0.4f * s.breath) * glow;
        flat(out, 3, true, 0, DOME - 2, 0, 30f + 4f * s.breath, -spin * 0.5f, ring, ring, ring * 0.9f, 1f,
                0, 0, 1, 1);

        // 4 and 5: the giant at the north horizon, swaying, sunk once anything is won; its rim glows
        float sway = s.sway * (float) Math.sin(s.time * 0.2f) * 6f;
        float gy = 10f - 70f * s.lowered;
        vertical(out, 4, false, sway, gy, -DOME * 0.9f, 60f, 1f, 1f, 1f, 1f);
        float rim = (0.5f + 0.5f * s.breath) * glow * (1 - s.lowered);
        vertical(out, 5, true, sway, gy, -DOME * 0.9f + 0.5f, 64f, rim, rim, rim, 1f);
        return out;
    }

    /** A horizontal square of half-size {@code h} at (x, y, z), turned by {@code a} radians. */
    private static void flat(List<Quad> out, int sheet, boolean add, float x, float y, float z, float h, float a,
                             float r, float g, float b, float alpha, float u0, float v0, float u1, float v1) {
        float c = (float) Math.cos(a) * h, sn = (float) Math.sin(a) * h;
        Quad q = new Quad(sheet, add);
        // corners: (-1,-1), (1,-1), (1,1), (-1,1) in the turned frame
        float[][] k = { { -c + sn, -sn - c }, { c + sn, sn - c }, { c - sn, sn + c }, { -c - sn, -sn + c } };
        float[][] t = { { u0, v0 }, { u1, v0 }, { u1, v1 }, { u0, v1 } };
        for (int i = 0; i < 4; i++) {
            put(q, i, x + k[i][0], y, z + k[i][1], r, g, b, alpha, t[i][0], t[i][1]);
        }
        out.add(q);
    }

    /** A square of half-size {@code h} at (x, y, z) turned to face the camera at the origin. */
    private static void facing(List<Quad> out, int sheet, float x, float y, float z, float h,
                               float r, float g, float b, float u0, float v0, float u1, float v1) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        float nx = x / len, ny = y / len, nz = z / len;
        // right = up x n (falling back to the x axis straight overhead), up' = n x right
        float rx = nz, rz = -nx;
        float rl = (float) Math.sqrt(rx * rx + rz * rz);
        if (rl < 1e-4f) {
            rx = 1;
            rz = 0;
            rl = 1;
        }
        rx /= rl;
        rz /= rl;
        float ux = ny * rz, uy = nz * rx - nx * rz, uz = -ny * rx;
        Quad q = new Quad(sheet, true);
        float[][] k = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
        float[][] t = { { u0, v1 }, { u1, v1 }, { u1, v0 }, { u0, v0 } };
        for (int i = 0; i < 4; i++) {
            float px = x + (rx * k[i][0] + ux * k[i][1]) * h;
            float py = y + uy * k[i][1] * h;
            float pz = z + (rz * k[i][0] + uz * k[i][1]) * h;
            put(q, i, px, py, pz, r, g, b, 1f, t[i][0], t[i][1]);
        }
        out.add(q);
    }

    /** An upright square of half-size {@code h} facing south, centred at (x, y, z). */
    private static void vertical(List<Quad> out, int sheet, boolean add, float x, float y, float z, float h,
                                 float r, float g, float b, float alpha) {
        Quad q = new Quad(sheet, add);
        put(q, 0, x - h, y - h, z, r, g, b, alpha, 0, 1);
        put(q, 1, x + h, y - h, z, r, g, b, alpha, 1, 1);
        put(q, 2, x + h, y + h, z, r, g, b, alpha, 1, 0);
        put(q, 3, x - h, y + h, z, r, g, b, alpha, 0, 0);
        out.add(q);
    }

    private static void put(Quad q, int c, float x, float y, float z, float r, float g, float b, float a,
                            float u, float v) {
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
}
