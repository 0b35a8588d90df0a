/*
 * Emits textured, lit quads into a vertex consumer and keeps no state between calls. `curve`
 * samples a Catmull–Rom spline into a point list of the kind `tube` sweeps. `tube` builds a
 * parallel-transported frame per point and emits one quad per side per segment. `rim` fills a grid
 * of rings around an axis, smooths and welds its normals, then emits one quad per cell. Both
 * emitters write each quad's corners in the same order, ring j column k, k+1, then ring j+1 column
 * k+1, k, and map UVs linearly into a given box.
 */
package com.pelnovex.binding.viscera.organs.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Mesh helpers for the organ geometry: tubes swept along a polyline, rims of
 * revolution around an axis, and Catmull–Rom curves through control points.
 */
public final class OrganMesh {
    private OrganMesh() {
    }

    /** Radius multiplier for a rim at angle {@code theta} on ring {@code index}. */
    @FunctionalInterface
    public interface Fold {
        /**
         * Receives the ring angle in [0, 2π] and the ring index; the result multiplies that ring's
         * radius.
         */
        float at(float theta, int index);
    }

    /** Catmull–Rom through the control points, sampled to {@code n} points. */
    public static List<Vector3f> curve(Vector3f[] ctrl, int n) {
        // `t` runs from 0 to `segs`. With 3 control points and n = 5, sample 3 gives t = 1.5,
        // segment 1 and u = 0.5. `j` is clamped so the final sample lands on the last point with u
        // = 1.
        List<Vector3f> out = new ArrayList<>(n);
        int segs = ctrl.length - 1;
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1) * segs;
            int j = Math.min(segs - 1, (int) t);
            float u = t - j;
            float u2 = u * u;
            float u3 = u2 * u;
            // At the ends the missing neighbour is replaced by the end point itself.
            Vector3f p0 = ctrl[Math.max(0, j - 1)];
            Vector3f p1 = ctrl[j];
            Vector3f p2 = ctrl[j + 1];
            Vector3f p3 = ctrl[Math.min(segs, j + 2)];
            // These weights sum to 1. At u = 0 only `w1` is nonzero, so the curve passes through
            // each control point.
            float w0 = -0.5f * u3 + u2 - 0.5f * u;
            float w1 = 1.5f * u3 - 2.5f * u2 + 1f;
            float w2 = -1.5f * u3 + 2f * u2 + 0.5f * u;
            float w3 = 0.5f * u3 - 0.5f * u2;
            out.add(new Vector3f(p0.x * w0 + p1.x * w1 + p2.x * w2 + p3.x * w3, p0.y * w0 + p1.y * w1 + p2.y * w2 + p3.y * w3, p0.z * w0 + p1.z * w1 + p2.z * w2 + p3.z * w3));
        }
        return out;
    }

    /** Sweeps a tube along the points using a parallel-transport frame, so the normal turns with the curve instead of flipping. */
    public static void tube(PoseStack.Pose pose, VertexConsumer vc, List<Vector3f> points, float[] radii, int sides,
                            int argb, int light, int overlay, float[] box) {
        tube(pose, vc, points, radii, sides, null, argb, light, overlay, box[0], box[1], box[2], box[3]);
    }

    /**
     * Per-point colours; the array needs an entry for every point.
     */
    public static void tube(PoseStack.Pose pose, VertexConsumer vc, List<Vector3f> points, float[] radii, int sides,
                            int[] argb, int light, int overlay, float[] box) {
        tube(pose, vc, points, radii, sides, argb, 0, light, overlay, box[0], box[1], box[2], box[3]);
    }

    public static void tube(PoseStack.Pose pose, VertexConsumer vc, List<Vector3f> points, float[] radii, int sides,
                            int argb, int light, int overlay, float u0, float v0, float u1, float v1) {
        tube(pose, vc, points, radii, sides, null, argb, light, overlay, u0, v0, u1, v1);
    }

    /** Per-point colours when {@code colours} is set, otherwise {@code argb} throughout. */
    private static void tube(PoseStack.Pose pose, VertexConsumer vc, List<Vector3f> points, float[] radii, int sides,
                             int[] colours, int argb, int light, int overlay, float boxU0, float boxV0, float boxU1, float boxV1) {
        // `radii` needs an entry for every point, and fewer than two points draw nothing.
        int n = points.size();
        if (n < 2) {
            return;
        }
        Vector3f[] tangent = new Vector3f[n];
        Vector3f[] normal = new Vector3f[n];
        Vector3f[] binormal = new Vector3f[n];
        float[] along = new float[n];
        // Each tangent is a central difference, one-sided at the ends. Coincident neighbours fall
        // back to +y. `along` accumulates arc length for the v coordinate.
        for (int i = 0; i < n; i++) {
            Vector3f prev = points.get(Math.max(0, i - 1));
            Vector3f next = points.get(Math.min(n - 1, i + 1));
            Vector3f t = new Vector3f(next).sub(prev);
            if (t.lengthSquared() < 1e-10f) {
                t.set(0, 1, 0);
            }
            tangent[i] = t.normalize();
            if (i > 0) {
                along[i] = along[i - 1] + points.get(i).distance(points.get(i - 1));
            }
        }
        // The first normal is the x axis with its tangent part removed, or the z axis when the
        // tangent lies almost along x, so the projection never collapses.
        Vector3f init = Math.abs(tangent[0].x) < 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 0, 1);
        normal[0] = init.sub(new Vector3f(tangent[0]).mul(init.dot(tangent[0]))).normalize();
        binormal[0] = new Vector3f(tangent[0]).cross(normal[0]).normalize();
        // Parallel transport projects the previous normal onto the plane across the new tangent.
        // If that vanishes, the previous normal is kept.
        for (int i = 1; i < n; i++) {
            Vector3f n2 = normal[i - 1];
            Vector3f proj = new Vector3f(n2).sub(new Vector3f(tangent[i]).mul(n2.dot(tangent[i])));
            if (proj.lengthSquared() < 1e-10f) {
                proj.set(n2);
            }
            normal[i] = proj.normalize();
            binormal[i] = new Vector3f(tangent[i]).cross(normal[i]).normalize();
        }
        // The floor keeps the division finite when every point coincides.
        float total = Math.max(1e-4f, along[n - 1]);
        // `sides + 1` entries let quad k read k + 1 at the seam, where the angle is 2π and the
        // tube closes.
        float[] cos = new float[sides + 1];
        float[] sin = new float[sides + 1];
        for (int k = 0; k <= sides; k++) {
            float a = k * (float) (Math.PI * 2) / sides;
            cos[k] = Mth.cos(a);
            sin[k] = Mth.sin(a);
        }
        Vector3f p = new Vector3f();
        Vector3f d = new Vector3f();
        for (int i = 0; i < n - 1; i++) {
            // v follows arc length, not index. Points at distances 0, 1 and 3 get v fractions 0,
            // 1/3 and 1.
            float v0 = Mth.lerp(along[i] / total, boxV0, boxV1);
            float v1 = Mth.lerp(along[i + 1] / total, boxV0, boxV1);
            int c0 = colours == null ? argb : colours[i];
            int c1 = colours == null ? argb : colours[i + 1];
            for (int k = 0; k < sides; k++) {
                float u0 = Mth.lerp(k / (float) sides, boxU0, boxU1);
                float u1 = Mth.lerp((k + 1) / (float) sides, boxU0, boxU1);
                ring(pose, vc, points.get(i), normal[i], binormal[i], radii[i], cos[k], sin[k], u0, v0, c0, light, overlay, p, d);
                ring(pose, vc, points.get(i), normal[i], binormal[i], radii[i], cos[k + 1], sin[k + 1], u1, v0, c0, light, overlay, p, d);
                ring(pose, vc, points.get(i + 1), normal[i + 1], binormal[i + 1], radii[i + 1], cos[k + 1], sin[k + 1], u1, v1, c1, light, overlay, p, d);
                ring(pose, vc, points.get(i + 1), normal[i + 1], binormal[i + 1], radii[i + 1], cos[k], sin[k], u0, v1, c1, light, overlay, p, d);
            }
        }
    }

    private static void ring(PoseStack.Pose pose, VertexConsumer vc, Vector3f centre, Vector3f normal, Vector3f binormal,
                             float radius, float cos, float sin, float u, float v, int argb, int light, int overlay,
                             Vector3f p, Vector3f d) {
        // `d` is a unit vector because normal and binormal are orthonormal, so it serves both as
        // the offset direction and as the vertex normal. `p` and `d` are scratch vectors reused
        // across calls.
        d.set(normal).mul(cos).add(binormal.x * sin, binormal.y * sin, binormal.z * sin);
        p.set(d).mul(radius).add(centre);
        vc.addVertex(pose, p.x, p.y, p.z).setColor(argb).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pose, d.x, d.y, d.z);
    }

    /**
     * A surface of revolution around {@code axis}: ring {@code j} sits at
     * {@code a[j]} along the axis with radius {@code r[j]} shaped by
     * {@code fold}. Normals are averaged from the adjoining faces and the
     * seam is welded.
     */
    public static void rim(PoseStack.Pose pose, VertexConsumer vc, Vector3f origin, Vector3f axis, Vector3f ref,
                           float[] a, float[] r, int round, Fold fold, float[] box, int argb, int light, int overlay) {
        int n = a.length;
        // Each ring has `round + 1` columns; the last repeats angle 2π so UVs can reach `box[2]`.
        int w = round + 1;
        Vector3f ax = new Vector3f(axis).normalize();
        // `b` is `ref` with its axis part removed, so `ref` must not lie along the axis; `c`
        // completes the frame.
        Vector3f b = new Vector3f(ref).sub(new Vector3f(ax).mul(ref.dot(ax))).normalize();
        Vector3f c = new Vector3f(ax).cross(b);
        float[] px = new float[n * w], py = new float[n * w], pz = new float[n * w];
        float[] nx = new float[n * w], ny = new float[n * w], nz = new float[n * w];
        for (int j = 0; j < n; j++) {
            for (int k = 0; k <= round; k++) {
                float theta = (float) (Math.PI * 2) * k / round;
                float out = r[j] * fold.at(theta, j);
                float cs = Mth.cos(theta) * out;
                float sn = Mth.sin(theta) * out;
                int q = j * w + k;
                px[q] = origin.x + ax.x * a[j] + b.x * cs + c.x * sn;
                py[q] = origin.y + ax.y * a[j] + b.y * cs + c.y * sn;
                pz[q] = origin.z + ax.z * a[j] + b.z * cs + c.z * sn;
            }
        }
        // face normal from the quad's diagonals, summed onto its four corners
        for (int j = 0; j < n - 1; j++) {
            for (int k = 0; k < round; k++) {
                // The cross product of the two diagonals is normal to the cell, and its length
                // grows with the cell's size, so larger faces weigh more in the averaged normals.
                int q0 = j * w + k, q1 = j * w + k + 1, q2 = (j + 1) * w + k + 1, q3 = (j + 1) * w + k;
                float ux = px[q1] - px[q3], uy = py[q1] - py[q3], uz = pz[q1] - pz[q3];
                float vx = px[q2] - px[q0], vy = py[q2] - py[q0], vz = pz[q2] - pz[q0];
                float fx = uy * vz - uz * vy;
                float fy = uz * vx - ux * vz;
                float fz = ux * vy - uy * vx;
                for (int q = 0; q < 4; q++) {
                    int s = q == 0 ? q0 : q == 1 ? q1 : q == 2 ? q2 : q3;
                    nx[s] += fx;
                    ny[s] += fy;
                    nz[s] += fz;
                }
            }
        }
        // the first and last column of each ring are the same point
        for (int j = 0; j < n; j++) {
            // Column 0 and column `round` each got only one side's faces. Summing them and copying
            // back gives both the same normal.
            int s0 = j * w, s1 = j * w + round;
            nx[s0] += nx[s1];
            ny[s0] += ny[s1];
            nz[s0] += nz[s1];
            nx[s1] = nx[s0];
            ny[s1] = ny[s0];
            nz[s1] = nz[s0];
        }
        for (int q = 0; q < n * w; q++) {
            float len = Mth.sqrt(nx[q] * nx[q] + ny[q] * ny[q] + nz[q] * nz[q]);
            // A sum that cancels to zero falls back to the axis direction.
            if (len > 1e-9f) {
                nx[q] /= len;
                ny[q] /= len;
                nz[q] /= len;
            } else {
                nx[q] = ax.x;
                ny[q] = ax.y;
                nz[q] = ax.z;
            }
        }
        for (int j = 0; j < n - 1; j++) {
            // Unlike `tube`, v here follows ring index, not distance along the axis.
            float v0 = Mth.lerp(j / (float) (n - 1), box[1], box[3]);
            float v1 = Mth.lerp((j + 1) / (float) (n - 1), box[1], box[3]);
            for (int k = 0; k < round; k++) {
                float u0 = Mth.lerp(k / (float) round, box[0], box[2]);
                float u1 = Mth.lerp((k + 1) / (float) round, box[0], box[2]);
                rimVertex(pose, vc, px, py, pz, nx, ny, nz, j * w + k, u0, v0, argb, light, overlay);
                rimVertex(pose, vc, px, py, pz, nx, ny, nz, j * w + k + 1, u1, v0, argb, light, overlay);
                rimVertex(pose, vc, px, py, pz, nx, ny, nz, (j + 1) * w + k + 1, u1, v1, argb, light, overlay);
                rimVertex(pose, vc, px, py, pz, nx, ny, nz, (j + 1) * w + k, u0, v1, argb, light, overlay);
            }
        }
    }

    private static void rimVertex(PoseStack.Pose pose, VertexConsumer vc, float[] px, float[] py, float[] pz,
                                  float[] nx, float[] ny, float[] nz, int q, float u, float v, int argb, int light, int overlay) {
        vc.addVertex(pose, px[q], py[q], pz[q]).setColor(argb).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pose, nx[q], ny[q], nz[q]);
    }

    /**
     * Smoothstep: 0 at or below `a`, 1 at or above `b`. For x a quarter of the way from `a` to
     * `b`, t = 0.25 gives 0.15625.
     */
    static float smooth(float a, float b, float x) {
        float t = Mth.clamp((x - a) / (b - a), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Opaque grey of the given brightness, clamped to 0..1. */
    static int grey(float level) {
        // A level of 0.5 gives channel 127, so the result is 0xFF7F7F7F.
        int g = (int) (255 * Mth.clamp(level, 0, 1));
        return 0xFF000000 | g << 16 | g << 8 | g;
    }
}
