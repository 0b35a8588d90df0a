package com.pelnovex.binding.outer.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Polyline → Catmull–Rom spline → per-point ring radii. Everything the young Outer renders is
 * built here as plain world-space data. Pure functions, no GL.
 */
final class YoungShape {

    /** Number of arms. */
    private static final int ROPES = 6;

    /** Sampled spline points and the ring radius at each of them. */
    record Strand(List<Vector3f> points, float[] radii) {
    }

    /** Spline subdivisions between neighbouring controls. */
    private static final int PER_SPAN = 4;

    /** Angle each successive control point turns about the vertical axis. */
    private static final float TWIST = 0.55F;

    // Per-rope (spread, rise, droop), varied so the six arms read differently.
    private static final float[][] BRANCH = {
            {1.00F, 1.00F, 0.05F}, {1.25F, 0.35F, 0.30F}, {0.75F, 1.45F, 0.00F},
            {1.10F, 0.80F, 0.12F}, {1.35F, 0.25F, 0.35F}, {0.90F, 1.20F, 0.05F}};

    /** Which arms fork. */
    private static final boolean[] FORKS = {true, false, true, true, false, true};

    /** Taper envelope across a rope's control points (base → tip). */
    private static final float[] ROPE_RADII =
            {0.19F, 0.17F, 0.165F, 0.16F, 0.16F, 0.15F, 0.11F, 0.065F, 0.022F};

    /** Taper across a fork's short spline. */
    private static final float[] FORK_RADII = {0.065F, 0.048F, 0.03F, 0.011F};

    /** Per-control sway scale: zero near the base, growing toward the tip. */
    private static final float[] SWAY = {0F, 0F, 0F, 0F, 0F, 0.010F, 0.05F, 0.10F, 0.16F};

    private YoungShape() {
    }

    /**
     * The six arms plus their forks. {@code flare} is a 0→1 value that speeds up the motion and
     * amplifies spread, rise and sway.
     */
    static List<Strand> ropes(float time, float flare) {
        // Room for the six arms plus the four forks that FORKS marks true. Each fork is added
        // right after its own arm.
        List<Strand> out = new ArrayList<>(ROPES + 4);
        // At flare 1 every sway and fork wobble runs twice as fast.
        float speed = 1.0F + flare;
        float t = time * speed;
        for (int i = 0; i < ROPES; i++) {
            float spread = BRANCH[i][0] * (1.0F + 0.30F * flare);
            float rise = BRANCH[i][1] * (1.0F + 0.40F * flare);
            float droop = BRANCH[i][2];
            // evenly spaced arms, offset by 0.26 rad
            float a0 = i * Mth.TWO_PI / ROPES + 0.26F;
            // i * 7 % 3 cycles 0, 1, 2, 0, 1, 2, so the trunk radius alternates between 0.30,
            // 0.325 and 0.35.
            float rr = 0.30F + 0.025F * (i * 7 % 3);
            float phase = i * 1.9F;

            // (radius, height) controls: a descending root that flares outward toward the tip
            float[][] ctl = {
                    {0.52F, 0.30F},
                    {rr + 0.04F, -0.08F},
                    {rr, -0.42F},
                    {rr, -0.78F},
                    {rr + 0.01F, -1.12F},
                    {rr + 0.10F, -1.42F},
                    {rr + 0.45F * spread, -1.74F - 0.10F * rise},
                    {rr + 0.85F * spread, -2.00F - 0.28F * rise},
                    {rr + 1.15F * spread, -2.12F - 0.38F * rise + droop},
            };
            // ctl, SWAY and ROPE_RADII must all hold nine entries: k indexes SWAY directly and
            // radii() expects one radius per control point.
            List<Vector3f> points = new ArrayList<>(ctl.length);
            for (int k = 0; k < ctl.length; k++) {
                // Each control turns another 0.55 rad, so the tip (k = 8) sits 4.4 rad round from
                // the base angle.
                float a = a0 + k * TWIST;
                float s = SWAY[k] * (1.0F + 1.5F * flare);
                float wx = s * Mth.sin(t * 0.050F + phase + k * 0.7F);
                float wy = s * 0.5F * Mth.sin(t * 0.061F + phase * 1.3F + k);
                float wz = s * Mth.cos(t * 0.043F + phase + k * 0.6F);
                points.add(new Vector3f(
                        Mth.cos(a) * ctl[k][0] + wx,
                        ctl[k][1] + wy,
                        Mth.sin(a) * ctl[k][0] + wz));
            }

            List<Vector3f> samples = new ArrayList<>();
            List<Float> params = new ArrayList<>();
            spline(points, samples, params);
            out.add(new Strand(samples, radii(ROPE_RADII, params)));

            if (FORKS[i]) {
                // a short fork branching off the arm near spline parameter 6.4
                int j = nearest(params, 6.4F);
                // With four samples per span, 6.4 resolves to parameter 6.5 (off by 0.1, against
                // 0.15 for 6.25). The fork's first sample equals this arm sample because a
                // Catmull–Rom span starts exactly on its p1.
                Vector3f start = samples.get(j);
                // The fork leaves along control 6's angle, bent 0.7 rad to alternating sides by
                // arm parity.
                float af = a0 + 6 * TWIST + (i % 2 == 0 ? 0.7F : -0.7F);
                float fs = 0.120F * (1.0F + 1.5F * flare);
                Vector3f f1 = new Vector3f(start).add(
                        Mth.cos(af) * 0.22F, -0.42F * (1.0F + 0.30F * flare), Mth.sin(af) * 0.22F);
                Vector3f f2 = new Vector3f(f1).add(
                        Mth.cos(af) * 0.20F + fs * Mth.sin(t * 0.070F + phase),
                        -0.32F + fs * 0.4F * Mth.sin(t * 0.050F + phase),
                        Mth.sin(af) * 0.20F + fs * Mth.cos(t * 0.060F + phase));
                Vector3f f3 = new Vector3f(f2).add(
                        Mth.cos(af) * 0.14F, 0.02F + 0.08F * droop, Mth.sin(af) * 0.14F);
                List<Vector3f> forkSamples = new ArrayList<>();
                List<Float> forkParams = new ArrayList<>();
                spline(List.of(new Vector3f(start), f1, f2, f3), forkSamples, forkParams);
                out.add(new Strand(forkSamples, radii(FORK_RADII, forkParams)));
            }
        }
        return out;
    }

    /** A curve from {@code root} to {@code tip}, leaving along {@code out}; its middle is bowed by
     *  {@code 1 - taut} and sways slowly over time. */
    static Strand hanging(Vector3f root, Vector3f out, Vector3f tip, float taut, float time, float phase) {
        Vector3f p1 = new Vector3f(root).add(new Vector3f(out).mul(0.25F));
        Vector3f mid = new Vector3f(root).lerp(tip, 0.55F);
        // taut 1 gives no bow and taut 0 lifts the middle by 0.35. The sway added on top is ±0.08
        // horizontally.
        float sag = 0.35F * (1 - taut);
        mid.add(Mth.sin(time * 0.07F + phase) * 0.08F, sag, Mth.cos(time * 0.05F + phase) * 0.08F);
        List<Vector3f> samples = new ArrayList<>();
        List<Float> params = new ArrayList<>();
        spline(List.of(new Vector3f(root), p1, mid, new Vector3f(tip)), samples, params);
        // Four radii for four controls, thinning from 0.13 at the root to 0.03 at the tip.
        return new Strand(samples, radii(new float[]{0.13F, 0.11F, 0.075F, 0.030F}, params));
    }

    // ===== Spline and profiles ==================================================

    private static void spline(List<Vector3f> pts, List<Vector3f> samples, List<Float> params) {
        // Appends (n − 1) · PER_SPAN + 1 samples with parameters 0, 0.25 … n − 1, so nine controls
        // give 33. An empty list fails on pts.get(-1).
        int n = pts.size();
        for (int j = 0; j < n - 1; j++) {
            // End indices are clamped so the first and last controls act as their own outer
            // neighbours, and the curve still passes through both.
            Vector3f p0 = pts.get(Math.max(0, j - 1));
            Vector3f p1 = pts.get(j);
            Vector3f p2 = pts.get(j + 1);
            Vector3f p3 = pts.get(Math.min(n - 1, j + 2));
            for (int k = 0; k < PER_SPAN; k++) {
                float t = k / (float) PER_SPAN;
                float t2 = t * t;
                float t3 = t2 * t;
                samples.add(new Vector3f(
                        catmull(p0.x, p1.x, p2.x, p3.x, t, t2, t3),
                        catmull(p0.y, p1.y, p2.y, p3.y, t, t2, t3),
                        catmull(p0.z, p1.z, p2.z, p3.z, t, t2, t3)));
                params.add(j + t);
            }
        }
        // t never reaches 1 inside the loop, so the last control is added on its own.
        samples.add(new Vector3f(pts.get(n - 1)));
        params.add((float) (n - 1));
    }

    /**
     * Uniform Catmull–Rom. At t = 0 this returns p1, so every span starts on its control.
     */
    private static float catmull(float p0, float p1, float p2, float p3, float t, float t2, float t3) {
        return 0.5F * (2 * p1 + (p2 - p0) * t
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (3 * p1 - p0 - 3 * p2 + p3) * t3);
    }

    /**
     * Needs at least two entries and one per spline control. Example: u = 2.25 on ROPE_RADII gives
     * 0.165 + 0.25 · (0.16 − 0.165) = 0.16375.
     */
    private static float[] radii(float[] atControls, List<Float> params) {
        float[] out = new float[params.size()];
        for (int i = 0; i < out.length; i++) {
            float u = params.get(i);
            // Capping k keeps the final parameter n − 1 in range: it maps to the last pair with
            // weight 1, which is the last radius.
            int k = Math.min(atControls.length - 2, Mth.floor(u));
            out[i] = Mth.lerp(Mth.clamp(u - k, 0F, 1F), atControls[k], atControls[k + 1]);
        }
        return out;
    }

    /**
     * Strict < keeps the earliest index on ties. An empty list returns 0.
     */
    private static int nearest(List<Float> params, float u) {
        int best = 0;
        for (int i = 1; i < params.size(); i++) {
            if (Math.abs(params.get(i) - u) < Math.abs(params.get(best) - u)) {
                best = i;
            }
        }
        return best;
    }
}
