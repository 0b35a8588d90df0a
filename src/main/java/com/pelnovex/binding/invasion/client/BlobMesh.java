/*
 * Tessellates a closed surface from a radius function. It samples the function on a (rings+1) ×
 * (segments+1) latitude/longitude grid, estimates each vertex normal from neighbouring grid
 * points, and then emits one quad per grid cell with UVs running from 0 to 1. Both rings and
 * segments must be at least 1, because they are used as divisors and as a modulus.
 */
package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Draws a UV sphere of quads whose radius in each direction comes from
 * a shape function; normals are taken from the displaced surface.
 * {@link #bump} helps build shape functions.
 */
public final class BlobMesh {

    private BlobMesh() {
    }

    /** Surface radius at a unit direction. */
    @FunctionalInterface
    public interface Shape {
        float radius(float ux, float uy, float uz);
    }

    public static void draw(PoseStack.Pose pose, VertexConsumer consumer,
                            Shape shape, int rings, int segments,
                            int color, int light, int overlay) {
        // The extra column repeats longitude 0 (seg % segments), so the seam shares positions
        // while its UVs reach u = 1.
        Vector3f[][] pos = new Vector3f[rings + 1][segments + 1];
        for (int ring = 0; ring <= rings; ring++) {
            // Latitude runs from 0 at the top pole (y = 1) to π at the bottom pole. ring2 is that
            // ring's radius on the unit sphere.
            float lat = Mth.PI * ring / rings;
            float y = Mth.cos(lat), ring2 = Mth.sin(lat);
            for (int seg = 0; seg <= segments; seg++) {
                float lon = Mth.TWO_PI * (seg % segments) / segments;
                float x = ring2 * Mth.cos(lon), z = ring2 * Mth.sin(lon);
                // The shape function is called once per grid point with a unit direction. A radius
                // of 1.5 there places the vertex at 1.5 times the direction.
                float r = shape.radius(x, y, z);
                pos[ring][seg] = new Vector3f(x * r, y * r, z * r);
            }
        }
        Vector3f[][] nrm = new Vector3f[rings + 1][segments + 1];
        for (int ring = 0; ring <= rings; ring++) {
            for (int seg = 0; seg <= segments; seg++) {
                // The tangent along the ring is a central difference that wraps through the
                // modulo. The tangent across rings is clamped at the poles, where it becomes
                // one-sided.
                Vector3f dl = new Vector3f(pos[ring][(seg + 1) % segments])
                        .sub(pos[ring][(seg + segments - 1) % segments]);
                Vector3f dm = new Vector3f(pos[Math.min(rings, ring + 1)][seg])
                        .sub(pos[Math.max(0, ring - 1)][seg]);
                Vector3f n = dl.cross(dm);
                // At the poles the ring collapses to a point, so the tangent along it is zero. In
                // that case, or for any degenerate cross product, the radial direction stands in.
                if (ring == 0 || ring == rings || n.lengthSquared() < 1.0e-8f) {
                    n.set(pos[ring][seg]);
                }
                // If the radius itself is zero, the normal falls back to straight up for the top
                // ring and straight down otherwise.
                if (n.lengthSquared() < 1.0e-8f) {
                    n.set(0, ring == 0 ? 1 : -1, 0);
                }
                nrm[ring][seg] = n.normalize();
            }
        }
        for (int ring = 0; ring < rings; ring++) {
            float v0 = (float) ring / rings, v1 = (float) (ring + 1) / rings;
            for (int seg = 0; seg < segments; seg++) {
                float u0 = (float) seg / segments, u1 = (float) (seg + 1) / segments;
                // Each quad runs (ring, seg) → (ring, seg+1) → (ring+1, seg+1) → (ring+1, seg),
                // each with its own smoothed normal.
                vertex(pose, consumer, pos[ring][seg], nrm[ring][seg], u0, v0, color, light, overlay);
                vertex(pose, consumer, pos[ring][seg + 1], nrm[ring][seg + 1], u1, v0, color, light, overlay);
                vertex(pose, consumer, pos[ring + 1][seg + 1], nrm[ring + 1][seg + 1], u1, v1, color, light, overlay);
                vertex(pose, consumer, pos[ring + 1][seg], nrm[ring + 1][seg], u0, v1, color, light, overlay);
            }
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer,
                               Vector3f p, Vector3f n, float u, float v,
                               int color, int light, int overlay) {
        // The pose transforms both the position and the normal.
        consumer.addVertex(pose, p.x, p.y, p.z)
                .setColor(color).setUv(u, v).setOverlay(overlay).setLight(light)
                .setNormal(pose, n.x, n.y, n.z);
    }

    /** A Gaussian bump around a point, for building shape functions. */
    public static float bump(float ux, float uy, float uz, float cx, float cy, float cz, float width) {
        float dx = ux - cx, dy = uy - cy, dz = uz - cz;
        // Returns exp(−d²/width): 1 at the centre, and e⁻¹ ≈ 0.37 where the squared distance
        // equals width. Width must not be zero.
        return (float) Math.exp(-(dx * dx + dy * dy + dz * dz) / width);
    }
}
