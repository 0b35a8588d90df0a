package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * CPU-skinned tube mesh for tentacles. A spine of points is given, a frame is
 * parallel-transported along it, and rings are emitted as quads, so curves are smooth.
 *
 * <p>Everything is emitted through {@link VertexConsumer#addVertex} transformed by
 * the current {@link PoseStack} pose.</p>
 */
public final class TentacleMesh {
    private TentacleMesh() {}

    /**
     * Emits one tube.
     *
     * @param pts      spine points, root first
     * @param radii    per-point radius (same length as {@code pts})
     * @param sides    cross-section sides
     * @param argb     tint
     * @param vStart   V at the root
     * @param vEnd     V at the tip (scroll it to animate texture flow)
     */
    public static void tube(PoseStack.Pose last, VertexConsumer vc, List<Vector3f> pts,
                            float[] radii, int sides, int argb, int light, int overlay,
                            float vStart, float vEnd) {
        int n = pts.size();
        // At least two points are needed to form one segment. Fewer emits nothing.
        if (n < 2) return;

        // Tangents from neighbour differences.
        Vector3f[] tan = new Vector3f[n];
        Vector3f[] nor = new Vector3f[n];
        Vector3f[] bin = new Vector3f[n];
        float[] arcLen = new float[n];
        for (int i = 0; i < n; i++) {
            // Central differences inside the spine, one-sided at the two ends.
            Vector3f a = pts.get(Math.max(0, i - 1));
            Vector3f b = pts.get(Math.min(n - 1, i + 1));
            Vector3f t = new Vector3f(b).sub(a);
            // Coincident neighbours fall back to +Y, so normalize never sees a zero vector.
            if (t.lengthSquared() < 1.0e-8f) t.set(0, 1, 0);
            tan[i] = t.normalize();
            if (i > 0) arcLen[i] = arcLen[i - 1] + pts.get(i).distance(pts.get(i - 1));
        }

        // Parallel-transported frame: start from an arbitrary normal, rotate minimally.
        Vector3f seed = Math.abs(tan[0].x) < 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 0, 1);
        // Removes the tangent component, leaving a unit normal perpendicular to the first tangent.
        nor[0] = new Vector3f(seed).sub(new Vector3f(tan[0]).mul(seed.dot(tan[0]))).normalize();
        bin[0] = new Vector3f(tan[0]).cross(nor[0]).normalize();
        for (int i = 1; i < n; i++) {
            Vector3f prev = nor[i - 1];
            Vector3f proj = new Vector3f(prev).sub(new Vector3f(tan[i]).mul(prev.dot(tan[i])));
            // If the new tangent lines up with the old normal, the projection vanishes and the old
            // normal is kept as is.
            if (proj.lengthSquared() < 1.0e-8f) proj.set(prev);
            nor[i] = proj.normalize();
            bin[i] = new Vector3f(tan[i]).cross(nor[i]).normalize();
        }

        // Clamped so a spine whose points all coincide does not divide by zero.
        float totalLen = Math.max(1.0e-4f, arcLen[n - 1]);
        // sides + 1 columns: the seam column repeats angle 0 with u = 1, so the last quad does not
        // wrap u back to 0.
        Vector3f[][] ring = new Vector3f[n][sides + 1];
        Vector3f[][] normals = new Vector3f[n][sides + 1];
        for (int i = 0; i < n; i++) {
            Vector3f c = pts.get(i);
            for (int s = 0; s <= sides; s++) {
                float theta = s * Mth.TWO_PI / sides;
                Vector3f dir = new Vector3f(nor[i]).mul(Mth.cos(theta))
                        .add(new Vector3f(bin[i]).mul(Mth.sin(theta)));
                normals[i][s] = dir;
                // radii must hold at least as many entries as pts.
                ring[i][s] = new Vector3f(dir).mul(radii[i]).add(c);
            }
        }

        for (int i = 0; i < n - 1; i++) {
            // V follows arc length, not index, so unevenly spaced points still stretch the texture
            // evenly.
            float v0 = Mth.lerp(arcLen[i] / totalLen, vStart, vEnd);
            float v1 = Mth.lerp(arcLen[i + 1] / totalLen, vStart, vEnd);
            for (int s = 0; s < sides; s++) {
                float u0 = s / (float) sides;
                float u1 = (s + 1) / (float) sides;
                vertex(last, vc, ring[i][s], normals[i][s], u0, v0, argb, light, overlay);
                vertex(last, vc, ring[i][s + 1], normals[i][s + 1], u1, v0, argb, light, overlay);
                vertex(last, vc, ring[i + 1][s + 1], normals[i + 1][s + 1], u1, v1, argb, light, overlay);
                vertex(last, vc, ring[i + 1][s], normals[i + 1][s], u0, v1, argb, light, overlay);
            }
        }
    }

    private static void vertex(PoseStack.Pose last, VertexConsumer vc, Vector3f p, Vector3f n,
                               float u, float v, int argb, int light, int overlay) {
        vc.addVertex(last, p.x, p.y, p.z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(last, n.x, n.y, n.z);
    }

    /**
     * Builds a swaying spine of {@code count} equal segments rising from the origin.
     * {@code sway} bends it back and forth over time, {@code curvature} curls it more
     * strongly toward the tip, and {@code winding} turns the whole spine about the
     * vertical axis.
     */
    public static List<Vector3f> spine(int count, float length, float time, float phase,
                                       float sway, float curvature, float winding) {
        List<Vector3f> out = new ArrayList<>(count + 1);
        // With count 0 or less the loop never runs, and only the origin is returned.
        float step = length / count;
        float rotX = 0, rotZ = 0;
        Vector3f p = new Vector3f();
        out.add(new Vector3f(p));
        for (int i = 1; i <= count; i++) {
            float t = (float) i / count;
            // Accumulate the bend, then turn the step about the vertical axis by winding.
            rotX += sway * t * Mth.sin(time * 0.045f + phase - t * 2.2f) + curvature * t * t * t;
            rotZ += sway * t * Mth.cos(time * 0.037f + phase * 1.7f - t * 2.6f);
            Vector3f dir = new Vector3f(Mth.sin(rotX), Mth.cos(rotX) * Mth.cos(rotZ), Mth.sin(rotZ))
                    .normalize(step);
            // The winding is the same for every step, so it turns the whole spine rigidly about Y.
            float cw = Mth.cos(winding);
            float sw = Mth.sin(winding);
            p.add(dir.x * cw - dir.z * sw, dir.y, dir.x * sw + dir.z * cw);
            out.add(new Vector3f(p));
        }
        return out;
    }
}
