package com.pelnovex.binding.viscera.taker;

/**
 * The small vector and easing kit the Taker's arm is built from, shared by the motion model
 * ({@link ArmMotion}) and the client's mesh. Vectors are plain {@code float[3]}; every operation
 * returns a new array and leaves its arguments alone. Noise and hashes are pure functions of a
 * seed, so both sides agree on every visitor's arm without syncing it.
 */
public final class ArmMath {

    private ArmMath() {
    }

    /** World up. Treat as read-only. */
    public static final float[] UP = {0f, 1f, 0f};

    public static float[] vec(float x, float y, float z) {
        return new float[]{x, y, z};
    }

    public static float[] add(float[] a, float[] b) {
        return new float[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    public static float[] sub(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    public static float[] scale(float[] a, float s) {
        return new float[]{a[0] * s, a[1] * s, a[2] * s};
    }

    /** {@code a + b * s}. */
    public static float[] madd(float[] a, float[] b, float s) {
        return new float[]{a[0] + b[0] * s, a[1] + b[1] * s, a[2] + b[2] * s};
    }

    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    public static float[] cross(float[] a, float[] b) {
        return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    public static float length(float[] a) {
        return (float) Math.sqrt(dot(a, a));
    }

    public static float distance(float[] a, float[] b) {
        return length(sub(a, b));
    }

    /** {@code a} scaled to length 1, or a copy of {@code fallback} when {@code a} is too short to have a direction. */
    public static float[] normalize(float[] a, float[] fallback) {
        float len = length(a);
        return len < 1e-6f ? fallback.clone() : scale(a, 1f / len);
    }

    /** {@code a} scaled to length 1, or straight up when it has no direction. */
    public static float[] normalize(float[] a) {
        return normalize(a, UP);
    }

    /**
     * The unit vector square to both {@code a} and {@code b}; when they are parallel, square to
     * {@code a} and whichever world axis lies least along it.
     */
    public static float[] across(float[] a, float[] b) {
        float[] c = cross(a, b);
        if (length(c) >= 1e-5f) return normalize(c);
        float[] axis = Math.abs(a[0]) < 0.9f ? vec(1f, 0f, 0f) : vec(0f, 0f, 1f);
        return normalize(cross(a, axis));
    }

    /** The part of {@code v} square to {@code t}: {@code v} with its component along {@code t} taken out. */
    public static float[] perp(float[] v, float[] t) {
        float tt = dot(t, t);
        return tt < 1e-12f ? v.clone() : madd(v, t, -dot(v, t) / tt);
    }

    /** {@code v} turned about the unit {@code axis} by {@code angle} radians (right-handed). */
    public static float[] rotate(float[] v, float[] axis, float angle) {
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        float[] k = normalize(axis);
        // Rodrigues: v cos + (k x v) sin + k (k . v)(1 - cos).
        return add(add(scale(v, cos), scale(cross(k, v), sin)), scale(k, dot(k, v) * (1f - cos)));
    }

    public static float[] lerp(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /** The cubic Bezier through {@code p0} and {@code p3}, pulled by {@code p1} and {@code p2}, at {@code t}. */
    public static float[] bezier(float[] p0, float[] p1, float[] p2, float[] p3, float t) {
        float u = 1f - t;
        float a = u * u * u, b = 3f * u * u * t, c = 3f * u * t * t, d = t * t * t;
        return new float[]{
                a * p0[0] + b * p1[0] + c * p2[0] + d * p3[0],
                a * p0[1] + b * p1[1] + c * p2[1] + d * p3[1],
                a * p0[2] + b * p1[2] + c * p2[2] + d * p3[2]};
    }

    /** Where {@code x} lies between {@code from} and {@code to}, clamped to 0..1. */
    public static float ramp(float x, float from, float to) {
        if (to == from) return x >= to ? 1f : 0f;
        return Math.max(0f, Math.min(1f, (x - from) / (to - from)));
    }

    /** Smoothstep of a 0..1 value: flat at both ends. */
    public static float smooth(float x) {
        float t = Math.max(0f, Math.min(1f, x));
        return t * t * (3f - 2f * t);
    }

    public static float easeIn(float x) {
        float t = Math.max(0f, Math.min(1f, x));
        return t * t;
    }

    public static float easeOut(float x) {
        float t = 1f - Math.max(0f, Math.min(1f, x));
        return 1f - t * t;
    }

    public static float easeInOut(float x) {
        float t = Math.max(0f, Math.min(1f, x));
        if (t < 0.5f) return 4f * t * t * t;
        float u = -2f * t + 2f;
        return 1f - u * u * u / 2f;
    }

    /** A 0..1 progress made to stutter as it goes, still starting at 0 and ending at 1. */
    public static float jerky(float x) {
        float t = Math.max(0f, Math.min(1f, x));
        return Math.max(0f, Math.min(1f, t + 0.08f * (float) Math.sin(t * 6f * Math.PI) * (1f - t)));
    }

    /** A fixed pseudo-random value in 0..1 for a seed and an index. */
    public static float hash(int seed, int n) {
        int h = seed * 0x27D4EB2D + n * 0x165667B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /** Smooth value noise in -1..1 along {@code t}: one random value per whole step, eased between. */
    public static float noise(int seed, float t) {
        int i = (int) Math.floor(t);
        float f = smooth(t - i);
        float a = hash(seed, i), b = hash(seed, i + 1);
        return (a + (b - a) * f) * 2f - 1f;
    }
}
