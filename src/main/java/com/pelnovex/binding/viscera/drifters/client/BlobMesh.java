package com.pelnovex.binding.viscera.drifters.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Unit-sphere subdivision, skewed by a shape function, re-normalised for
 * lighting after the skew.
 *
 * <p>Rings run pole to pole; each ring has {@code segments} points plus a
 * repeated seam point for a clean UV wrap.
 */
public final class BlobMesh {

    /** Radius at a point on the (normalised) sphere. */
    @FunctionalInterface
    public interface Shape {
        /**
         * Called with a unit direction; the vertex is that direction scaled by the result.
         */
        float radius(float dx, float dy, float dz);
    }

    /**
     * Vertex tint.
     *
     * @param facing   how squarely this point faces the camera: 1 = facing it, 0 = edge-on
     * @param down     position from top to bottom of the mesh, 0 at the top pole, 1 at the bottom
     */
    @FunctionalInterface
    public interface Tint {
        int argb(float facing, float down);
    }

    /**
     * Vertex arrays hold rings + 1 rows of segments + 1 points each; 8 rings and 16 segments give
     * 153.
     */
    private final int rings;
    private final int segments;
    private final float[] x;
    private final float[] y;
    private final float[] z;
    private final float[] nx;
    private final float[] ny;
    private final float[] nz;
    /**
     * Written by draw on each call, before any quad is emitted.
     */
    private final int[] colour;

    public BlobMesh(int rings, int segments) {
        this.rings = rings;
        this.segments = segments;
        int n = (rings + 1) * (segments + 1);
        this.x = new float[n];
        this.y = new float[n];
        this.z = new float[n];
        this.nx = new float[n];
        this.ny = new float[n];
        this.nz = new float[n];
        this.colour = new int[n];
    }

    private int at(int ring, int seg) {
        // Row-major, and seg may equal segments to reach the seam copy. With 16 segments, at(2,
        // 16) = 2 * 17 + 16 = 50.
        return ring * (segments + 1) + seg;
    }

    /**
     * Rebuild positions and normals for the given shape. Y points to the
     * top pole.
     *
     * @param spin longitude offset, radians
     */
    public BlobMesh build(Shape shape, float spin) {
        for (int i = 0; i <= rings; i++) {
            // theta runs from 0 at the top pole (y = +r) to pi at the bottom.
            float theta = (float) Math.PI * i / rings;
            // Pin the poles exactly instead of trusting sin/cos there.
            float sinT = (i == 0 || i == rings) ? 0 : Mth.sin(theta);
            float cosT = (i == 0) ? 1 : (i == rings) ? -1 : Mth.cos(theta);
            // Only the distinct points; the seam copy is filled after this loop.
            for (int j = 0; j < segments; j++) {
                // Spin rotates where the shape is sampled, turning the whole shape about Y.
                float phi = (float) (Math.PI * 2.0) * j / segments + spin;
                float dx = sinT * Mth.cos(phi);
                float dz = sinT * Mth.sin(phi);
                float r = shape.radius(dx, cosT, dz);
                // Place the vertex at the unspun direction so the sampled shape turns with spin.
                float base = (float) (Math.PI * 2.0) * j / segments;
                int k = at(i, j);
                x[k] = sinT * Mth.cos(base) * r;
                y[k] = cosT * r;
                z[k] = sinT * Mth.sin(base) * r;
            }
            // The seam column repeats for clean UV wrap.
            int first = at(i, 0);
            int last = at(i, segments);
            x[last] = x[first];
            y[last] = y[first];
            z[last] = z[first];
        }

        // Face normals, summed onto shared vertices for smooth shading.
        Arrays.fill(nx, 0);
        Arrays.fill(ny, 0);
        Arrays.fill(nz, 0);
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < segments; j++) {
                int a = at(i, j);
                int b = at(i + 1, j);
                int c = at(i + 1, j + 1);
                int d = at(i, j + 1);
                // Quad normal from the cross product of its two diagonals.
                float ux = x[d] - x[b], uy = y[d] - y[b], uz = z[d] - z[b];
                float vx = x[c] - x[a], vy = y[c] - y[a], vz = z[c] - z[a];
                // Left unnormalised, so larger quads weigh more in each vertex's sum.
                float fx = uy * vz - uz * vy;
                float fy = uz * vx - ux * vz;
                float fz = ux * vy - uy * vx;
                addNormal(a, fx, fy, fz);
                addNormal(b, fx, fy, fz);
                addNormal(c, fx, fy, fz);
                addNormal(d, fx, fy, fz);
            }
        }
        // Normals must match across the UV seam too, or the shading tears a
        // vertical line up the silhouette.
        for (int i = 0; i <= rings; i++) {
            int first = at(i, 0);
            int last = at(i, segments);
            // Column 0 only collects quads to its right, and the seam copy only quads to its left.
            // Adding them gives both the full sum.
            nx[first] += nx[last];
            ny[first] += ny[last];
            nz[first] += nz[last];
            nx[last] = nx[first];
            ny[last] = ny[first];
            nz[last] = nz[first];
        }
        // Each pole is one point repeated around its ring; give every copy the
        // same normal so the pole doesn't shade as a visible fan.
        mergePole(0);
        mergePole(rings);

        // A vertex whose summed normal is near zero is pointed straight up instead.
        for (int k = 0; k < nx.length; k++) {
            float len = Mth.sqrt(nx[k] * nx[k] + ny[k] * ny[k] + nz[k] * nz[k]);
            if (len > 1e-9F) {
                nx[k] /= len;
                ny[k] /= len;
                nz[k] /= len;
            } else {
                ny[k] = 1;
            }
        }
        return this;
    }

    private void addNormal(int k, float fx, float fy, float fz) {
        nx[k] += fx;
        ny[k] += fy;
        nz[k] += fz;
    }

    /** Make every vertex in a pole ring share their summed normal. */
    private void mergePole(int ring) {
        float sx = 0, sy = 0, sz = 0;
        // Stops before the seam copy. It already equals column 0 after the seam pass and would be
        // counted twice.
        for (int j = 0; j < segments; j++) {
            int k = at(ring, j);
            sx += nx[k];
            sy += ny[k];
            sz += nz[k];
        }
        for (int j = 0; j <= segments; j++) {
            int k = at(ring, j);
            nx[k] = sx;
            ny[k] = sy;
            nz[k] = sz;
        }
    }

    /**
     * Stream the mesh as quads. Each vertex is first tinted by how squarely it
     * faces the camera under the given pose and by how far down the mesh it sits.
     */
    public void draw(PoseStack.Pose pose, VertexConsumer vc, float[] box, Tint tint, int light, int overlay) {
        // box is {u0, v0, u1, v1}. v runs from box[1] at the top pole to box[3] at the bottom.
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();

        for (int i = 0; i <= rings; i++) {
            float down = (float) i / rings;   // 0 at top, 1 at bottom
            for (int j = 0; j <= segments; j++) {
                int k = at(i, j);
                m.transformPosition(x[k], y[k], z[k], p);
                nm.transform(nx[k], ny[k], nz[k], n);
                // facing is the absolute cosine between the view ray from the origin and the
                // normal, so back faces count too. A normal at right angles to the view gives 0.
                float lp = p.length();
                float ln = n.length();
                // A point at the eye, or a zero normal, counts as fully facing.
                float facing = (lp < 1e-4F || ln < 1e-6F) ? 1
                    : Math.min(1, Math.abs(p.dot(n)) / (lp * ln));
                colour[k] = tint.argb(facing, down);
            }
        }

        for (int i = 0; i < rings; i++) {
            float v0 = Mth.lerp((float) i / rings, box[1], box[3]);
            float v1 = Mth.lerp((float) (i + 1) / rings, box[1], box[3]);
            for (int j = 0; j < segments; j++) {
                float u0 = Mth.lerp((float) j / segments, box[0], box[2]);
                float u1 = Mth.lerp((float) (j + 1) / segments, box[0], box[2]);
                // a, d, c, b
                vertex(pose, vc, at(i, j), u0, v0, light, overlay);
                vertex(pose, vc, at(i, j + 1), u1, v0, light, overlay);
                vertex(pose, vc, at(i + 1, j + 1), u1, v1, light, overlay);
                vertex(pose, vc, at(i + 1, j), u0, v1, light, overlay);
            }
        }
    }

    private void vertex(PoseStack.Pose pose, VertexConsumer vc, int k, float u, float v, int light, int overlay) {
        // Position and normal are passed untransformed; the pose is applied here.
        vc.addVertex(pose, x[k], y[k], z[k])
            .setColor(colour[k])
            .setUv(u, v)
            .setOverlay(overlay)
            .setLight(light)
            .setNormal(pose, nx[k], ny[k], nz[k]);
    }

    /**
     * A flat disc of the given radius around {@code centre}, facing
     * {@code normal}. Each segment is an inner wedge out to half the radius
     * plus an outer quad from half the radius to the rim.
     */
    public static void disc(PoseStack.Pose pose, VertexConsumer vc, Vector3f centre, Vector3f normal, float radius,
                            int segments, float[] box, int argb, int light, int overlay) {
        // In-plane basis: any reference axis not close to the normal will do.
        Vector3f ref = Math.abs(normal.x) < 0.9F ? new Vector3f(1, 0, 0) : new Vector3f(0, 0, 1);
        // Removes the normal's component from the reference axis; this projection assumes a
        // unit-length normal. The switch to Z when |normal.x| >= 0.9 keeps the two from being
        // nearly parallel.
        Vector3f u = ref.sub(new Vector3f(normal).mul(ref.dot(normal))).normalize();
        // u, w and normal form a right-handed frame, so a = cos and b = sin walk the rim around
        // the normal.
        Vector3f w = new Vector3f(normal).cross(u);
        // Two quads per segment, eight vertices, so 16 segments emit 128.
        for (int s = 0; s < segments; s++) {
            float a0 = (float) (Math.PI * 2) * s / segments;
            float a1 = (float) (Math.PI * 2) * (s + 1) / segments;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);

            // Inner wedge, drawn as a quad with the centre repeated.
            discVertex(pose, vc, centre, u, w, normal, radius, 0, 0, box, argb, light, overlay);
            discVertex(pose, vc, centre, u, w, normal, radius, c0 * 0.5F, s0 * 0.5F, box, argb, light, overlay);
            discVertex(pose, vc, centre, u, w, normal, radius, c1 * 0.5F, s1 * 0.5F, box, argb, light, overlay);
            discVertex(pose, vc, centre, u, w, normal, radius, 0, 0, box, argb, light, overlay);

            // Outer ring quad.
            discVertex(pose, vc, centre, u, w, normal, radius, c0 * 0.5F, s0 * 0.5F, box, argb, light, overlay);
            discVertex(pose, vc, centre, u, w, normal, radius, c0, s0, box, argb, light, overlay);
            discVertex(pose, vc, centre, u, w, normal, radius, c1, s1, box, argb, light, overlay);
            discVertex(pose, vc, centre, u, w, normal, radius, c1 * 0.5F, s1 * 0.5F, box, argb, light, overlay);
        }
    }

    private static void discVertex(PoseStack.Pose pose, VertexConsumer vc, Vector3f centre, Vector3f u, Vector3f w,
                                   Vector3f normal, float radius, float a, float b, float[] box,
                                   int argb, int light, int overlay) {
        // a and b are in-plane coordinates in units of radius, from -1 to 1. The UV maps them onto
        // box around its middle with b flipped: a = 1, b = 0 lands at u = box[2] with v halfway.
        float px = centre.x + (u.x * a + w.x * b) * radius;
        float py = centre.y + (u.y * a + w.y * b) * radius;
        float pz = centre.z + (u.z * a + w.z * b) * radius;
        vc.addVertex(pose, px, py, pz)
            .setColor(argb)
            .setUv(Mth.lerp(0.5F + 0.5F * a, box[0], box[2]),
                Mth.lerp(0.5F - 0.5F * b, box[1], box[3]))
            .setOverlay(overlay)
            .setLight(light)
            .setNormal(pose, normal.x, normal.y, normal.z);
    }

}
