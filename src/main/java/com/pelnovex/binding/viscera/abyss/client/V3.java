package com.pelnovex.binding.viscera.abyss.client;

/**
 * A small mutable 3D vector for building the Abyss creatures' meshes ({@link GutwyrmMesh},
 * {@link StonebearerMesh}, {@link Shapes}). Every operation changes this vector and returns it, so
 * calls chain; take a {@link #copy()} first to keep the original.
 */
public final class V3 {

    public float x, y, z;

    public V3() {
    }

    public V3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The point {@code th} radians round the circle spanned by the unit vectors {@code n} and {@code b}. */
    public static V3 round(V3 n, V3 b, float th) {
        float c = (float) Math.cos(th), s = (float) Math.sin(th);
        return new V3(n.x * c + b.x * s, n.y * c + b.y * s, n.z * c + b.z * s);
    }

    public V3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public V3 copy() {
        return new V3(x, y, z);
    }

    public V3 add(V3 v) {
        return set(x + v.x, y + v.y, z + v.z);
    }

    public V3 add(float dx, float dy, float dz) {
        return set(x + dx, y + dy, z + dz);
    }

    /** Adds {@code v} scaled by {@code s}. */
    public V3 add(V3 v, float s) {
        return set(x + v.x * s, y + v.y * s, z + v.z * s);
    }

    public V3 sub(V3 v) {
        return set(x - v.x, y - v.y, z - v.z);
    }

    public V3 mul(float s) {
        return set(x * s, y * s, z * s);
    }

    /** Moves this toward {@code v} by the fraction {@code t}. */
    public V3 lerp(V3 v, float t) {
        return set(x + (v.x - x) * t, y + (v.y - y) * t, z + (v.z - z) * t);
    }

    /** This crossed with {@code v} (this x v). */
    public V3 cross(V3 v) {
        return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    /** Removes the part of this that lies along {@code v}. */
    public V3 reject(V3 v) {
        float vv = v.lengthSquared();
        if (vv < 1e-12f) return this;
        return add(v, -dot(v) / vv);
    }

    /** Scales this to length 1; a zero vector stays zero. */
    public V3 normalize() {
        float len = (float) Math.sqrt(lengthSquared());
        return len < 1e-12f ? this : mul(1f / len);
    }

    public float dot(V3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public float lengthSquared() {
        return x * x + y * y + z * z;
    }

    public float distance(V3 v) {
        float dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
