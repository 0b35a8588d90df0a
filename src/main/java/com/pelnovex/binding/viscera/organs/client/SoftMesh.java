package com.pelnovex.binding.viscera.organs.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** A cheap deformable sphere: a rings x segments latitude/longitude grid whose vertices are placed by a
 *  {@link Shape}, with smooth area-weighted vertex normals gathered from the quads. Building allocates
 *  nothing, so one instance can be rebuilt repeatedly. */
public final class SoftMesh {

    /** Maps one unit-sphere direction to an object-space point. */
    @FunctionalInterface
    public interface Shape {
        void place(float nx, float ny, float nz, Vector3f out);
    }

    private final int rings, segments;
    private final float[] x, y, z, nx, ny, nz;
    /**
     * The same scratch vector is shared by every place call, so a Shape must write all of `out`,
     * and only one build can run at a time.
     */
    private final Vector3f scratch = new Vector3f();

    /**
     * rings and segments must be at least 1; build divides by both.
     */
    public SoftMesh(int rings, int segments) {
        this.rings = rings;
        this.segments = segments;
        // One extra column duplicates column 0 to carry the u seam. For example, 8 rings and 16
        // segments give 9 * 17 = 153 vertices.
        int n = (rings + 1) * (segments + 1);
        x = new float[n];
        y = new float[n];
        z = new float[n];
        nx = new float[n];
        ny = new float[n];
        nz = new float[n];
    }

    private int at(int ring, int seg) {
        return ring * (segments + 1) + seg;
    }

    public SoftMesh build(Shape shape) {
        for (int i = 0; i <= rings; i++) {
            float theta = (float) Math.PI * i / rings;
            // Uses exact 0 and ±1 at the poles so every vertex of a pole ring lands on the same
            // point, instead of using a float sin(PI) that is not quite zero.
            float st = (i == 0 || i == rings) ? 0.0F : Mth.sin(theta); // exact pole pinch
            float ct = (i == 0) ? 1.0F : (i == rings) ? -1.0F : Mth.cos(theta);
            // Column `segments` is not placed here; it is copied from column 0 below.
            for (int j = 0; j < segments; j++) {
                float phi = (float) (Math.PI * 2.0) * j / segments;
                shape.place(st * Mth.cos(phi), ct, st * Mth.sin(phi), scratch);
                int k = at(i, j);
                x[k] = scratch.x;
                y[k] = scratch.y;
                z[k] = scratch.z;
            }
            int first = at(i, 0), last = at(i, segments);
            x[last] = x[first];
            y[last] = y[first];
            z[last] = z[first]; // u seam stitched for the draw pass's u interpolation
        }

        // smooth normals: every quad adds its area-weighted face normal to its four corners
        java.util.Arrays.fill(nx, 0.0F);
        java.util.Arrays.fill(ny, 0.0F);
        java.util.Arrays.fill(nz, 0.0F);
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < segments; j++) {
                int a = at(i, j), b = at(i + 1, j), c = at(i + 1, j + 1), d = at(i, j + 1);
                // Takes the cross product of the two diagonals. This gives twice the quad's area
                // vector, and it stays nonzero for pole quads even though two of their corners
                // coincide.
                float ux = x[d] - x[b], uy = y[d] - y[b], uz = z[d] - z[b];
                float vx = x[c] - x[a], vy = y[c] - y[a], vz = z[c] - z[a];
                float fx = uy * vz - uz * vy, fy = uz * vx - ux * vz, fz = ux * vy - uy * vx; // u × v
                addNormal(a, fx, fy, fz);
                addNormal(b, fx, fy, fz);
                addNormal(c, fx, fy, fz);
                addNormal(d, fx, fy, fz);
            }
        }
        // Each seam column got normals from only one adjacent quad. Summing both and copying back
        // gives the seam vertices one shared normal.
        for (int i = 0; i <= rings; i++) { // stitch the seam normals
            int first = at(i, 0), last = at(i, segments);
            nx[first] += nx[last];
            ny[first] += ny[last];
            nz[first] += nz[last];
            nx[last] = nx[first];
            ny[last] = ny[first];
            nz[last] = nz[first];
        }
        mergePole(0);
        mergePole(rings);
        for (int k = 0; k < nx.length; k++) {
            float len = Mth.sqrt(nx[k] * nx[k] + ny[k] * ny[k] + nz[k] * nz[k]);
            if (len > 1.0e-9F) {
                nx[k] /= len;
                ny[k] /= len;
                nz[k] /= len;
            } else {
                // x and z are left at whatever tiny sum they had.
                ny[k] = 1.0F; // faces cancel out: fall back to pointing straight up
            }
        }
        return this;
    }

    private void addNormal(int k, float fx, float fy, float fz) {
        nx[k] += fx;
        ny[k] += fy;
        nz[k] += fz;
    }

    /**
     * Sums j < segments only, so the duplicate seam column is not counted twice. The whole cap's
     * normal then goes to every pole vertex.
     */
    private void mergePole(int ring) { // all pole quads share the apex vertex
        float sx = 0.0F, sy = 0.0F, sz = 0.0F;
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

    /** Draws the built shape into {@code vc}; {@code box} = {u0, v0, u1, v1} texture region. */
    public void draw(PoseStack.Pose pose, VertexConsumer vc, float[] box, int argb, int light, int overlay) {
        for (int i = 0; i < rings; i++) {
            float v0 = Mth.lerp((float) i / rings, box[1], box[3]);
            float v1 = Mth.lerp((float) (i + 1) / rings, box[1], box[3]);
            for (int j = 0; j < segments; j++) {
                float u0 = Mth.lerp((float) j / segments, box[0], box[2]);
                float u1 = Mth.lerp((float) (j + 1) / segments, box[0], box[2]);
                vertex(pose, vc, at(i, j), u0, v0, argb, light, overlay);
                vertex(pose, vc, at(i, j + 1), u1, v0, argb, light, overlay);
                vertex(pose, vc, at(i + 1, j + 1), u1, v1, argb, light, overlay);
                vertex(pose, vc, at(i + 1, j), u0, v1, argb, light, overlay);
            }
        }
    }

    private void vertex(PoseStack.Pose pose, VertexConsumer vc, int k, float u, float v, int argb, int light, int overlay) {
        vc.addVertex(pose, x[k], y[k], z[k]).setColor(argb).setUv(u, v).setOverlay(overlay).setLight(light)
                .setNormal(pose, nx[k], ny[k], nz[k]);
    }
}
