package com.pelnovex.binding.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The giant eye of the End of Times sky as plain quads, for {@link EndOfTimesSky} to draw from the
 * eyes sheet ({@link GlitchOverlay#EYES}). The eye hangs high in the north of the sky; its pupil
 * follows where the viewer looks, tightens when stared at, and it blinks now and then. Positions
 * are in the sky's own frame (camera at the origin, about 100 blocks out); UVs are fractions of
 * the sheet. Additive quads (the halo) go in one pass and blended ones (the eye) in the other.
 */
public final class SkyGeometry {

    private SkyGeometry() {
    }

    /** How far out the eye hangs, inside the 100-block sky cube. */
    private static final float DISTANCE = 90f;
    /** Half-width of the eye; its height is half of that. */
    private static final float RADIUS = 34f;
    /** The eye's direction: north and well up the sky, as a unit vector. */
    private static final float[] DIR = normalize(new float[]{0f, 0.55f, -1f});
    /** Blink frames: the lid slices of the sheet, open to shut. */
    private static final int BLINK_FRAMES = GlitchOverlay.LIDS.length;

    /** One textured quad: four corners in u0v0, u0v1, u1v1, u1v0 order. */
    public static final class Quad {
        public final float[] xyz = new float[12];
        public float u0, v0, u1, v1;
        public int argb;
        public boolean additive;
    }

    /** What the eye carries from frame to frame: its smoothed gaze and its blink. */
    public static final class GiantEyeState {
        float lookX, lookY;
        float pupil = 1f;
        float lastTime = -1f;
        float nextBlink = 6f;
        float blinkStart = -1f;
    }

    /**
     * The eye's quads this frame. {@code time} is in seconds, {@code look} the viewer's unit look
     * vector and {@code beat} the 0..1 heartbeat.
     */
    public static List<Quad> build(float time, float[] look, float beat, GiantEyeState state) {
        float dt = state.lastTime < 0f ? 0f : Math.max(0f, Math.min(0.25f, time - state.lastTime));
        state.lastTime = time;

        float[] right = normalize(cross(DIR, new float[]{0f, 1f, 0f}));
        float[] up = cross(right, DIR);

        // Where the viewer looks, in the eye's plane; the pupil follows, eased.
        float tx = clamp(dot(look, right) * 1.6f), ty = clamp(dot(look, up) * 1.6f);
        float ease = 1f - (float) Math.exp(-dt * 3f);
        state.lookX += (tx - state.lookX) * ease;
        state.lookY += (ty - state.lookY) * ease;
        // Stared at, the pupil tightens to half.
        float stare = Math.max(0f, dot(look, DIR));
        float targetPupil = 1f - 0.5f * stare * stare;
        state.pupil += (targetPupil - state.pupil) * ease;

        int frame = blinkFrame(time, state);
        float open = 1f - frame / (float) (BLINK_FRAMES - 1);
        float swell = 1f + 0.04f * beat;

        float[] c = scale(DIR, DISTANCE);
        List<Quad> out = new ArrayList<>();
        // The halo, brightening with the heartbeat.
        int glow = (int) (90 + 120 * beat);
        out.add(square(c, right, up, RADIUS * 1.9f * swell, RADIUS * 1.9f * swell,
                GlitchOverlay.HALO_U, GlitchOverlay.HALO_V, GlitchOverlay.HALO_SIZE, GlitchOverlay.HALO_SIZE,
                argb(255, glow, glow / 6, glow / 8), true));
        // The white of the eye.
        out.add(square(c, right, up, RADIUS * swell, RADIUS * 0.5f * swell,
                0, 0, 64, 32, 0xFFFFFFFF, false));
        if (open > 0f) {
            float[] pc = add(c, add(scale(right, state.lookX * RADIUS * 0.45f), scale(up, state.lookY * RADIUS * 0.2f)));
            float iris = RADIUS * 0.42f * swell;
            out.add(square(pc, right, up, iris, iris * Math.min(1f, open + 0.2f),
                    GlitchOverlay.IRIS_U, GlitchOverlay.PART_V, 32, 32, 0xFFFFFFFF, false));
            float pupil = iris * (0.35f + 0.35f * state.pupil);
            out.add(square(pc, right, up, pupil, pupil * Math.min(1f, open + 0.2f),
                    GlitchOverlay.PUPIL_U, GlitchOverlay.PART_V, 32, 32, 0xFFFFFFFF, false));
        }
        // The lids over it, in the blink's frame.
        int[] lid = GlitchOverlay.LIDS[frame];
        out.add(square(c, right, up, RADIUS * 1.02f * swell, RADIUS * 0.52f * swell,
                lid[0], lid[1], 64, 32, 0xFFFFFFFF, false));
        return out;
    }

    /** Which lid frame shows: 0 open, the last one shut. A blink runs 0.4 s, every 5 to 14 s. */
    private static int blinkFrame(float time, GiantEyeState state) {
        if (state.blinkStart < 0f && time >= state.nextBlink) {
            state.blinkStart = time;
        }
        if (state.blinkStart < 0f) return 0;
        float t = (time - state.blinkStart) / 0.4f;
        if (t >= 1f || t < 0f) {
            state.blinkStart = -1f;
            // A fixed spread from the time itself, so no random source is needed.
            state.nextBlink = time + 5f + 9f * fract((float) Math.sin(time * 12.9898f) * 43758.547f);
            return 0;
        }
        // Closes over the first half, opens over the second.
        float shut = t < 0.5f ? t * 2f : (1f - t) * 2f;
        return Math.min(BLINK_FRAMES - 1, Math.round(shut * (BLINK_FRAMES - 1)));
    }

    private static Quad square(float[] c, float[] right, float[] up, float hw, float hh,
                               int u, int v, int w, int h, int argb, boolean additive) {
        Quad q = new Quad();
        float[][] corners = {
                add(c, add(scale(right, -hw), scale(up, hh))),
                add(c, add(scale(right, -hw), scale(up, -hh))),
                add(c, add(scale(right, hw), scale(up, -hh))),
                add(c, add(scale(right, hw), scale(up, hh)))};
        for (int i = 0; i < 4; i++) System.arraycopy(corners[i], 0, q.xyz, i * 3, 3);
        q.u0 = u / (float) GlitchOverlay.SHEET_W;
        q.v0 = v / (float) GlitchOverlay.SHEET_H;
        q.u1 = (u + w) / (float) GlitchOverlay.SHEET_W;
        q.v1 = (v + h) / (float) GlitchOverlay.SHEET_H;
        q.argb = argb;
        q.additive = additive;
        return q;
    }

    private static int argb(int a, int r, int g, int b) {
        return (Math.min(255, a) << 24) | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }

    private static float clamp(float x) {
        return Math.max(-1f, Math.min(1f, x));
    }

    private static float fract(float x) {
        return x - (float) Math.floor(x);
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static float[] add(float[] a, float[] b) {
        return new float[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    private static float[] scale(float[] a, float s) {
        return new float[]{a[0] * s, a[1] * s, a[2] * s};
    }

    private static float[] normalize(float[] a) {
        float len = (float) Math.sqrt(dot(a, a));
        return len == 0f ? a : scale(a, 1f / len);
    }
}
