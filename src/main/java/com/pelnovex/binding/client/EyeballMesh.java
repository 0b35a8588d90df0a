package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Spherical cap geometry for eyes. Every part is one cap mesh (lat/lon grid,
 * pole at the cap axis) with its own uv box.
 */
public final class EyeballMesh {
    private EyeballMesh() {
    }

    // uv boxes (u0, v0, u1, v1)
    public static final float[] SCLERA = {0f, 0f, 1f, 0.5f};
    public static final float[] IRIS = {0f, 0.5f, 0.5f, 1f};
    public static final float[] LID = {0.5f, 0.5f, 1f, 0.75f};
    public static final float[] BLACK = {0.5f, 0.75f, 1f, 1f};

    /** More segments for a big eye. */
    private static int segments(float radius) {
        // 32 segments for radius below 1, 56 otherwise.
        return radius >= 1 ? 56 : 32;
    }

    /** The white ball: one cap sweeping from pole to pole. */
    public static void sclera(PoseStack.Pose p, VertexConsumer vc, float r, int color, int light, int overlay) {
        int segs = segments(r);
        // Half as many rings as segments: 16 or 28.
        cap(p, vc, new Vector3f(0, 0, 1), new Vector3f(1, 0, 0),
                r, 0, Mth.PI, segs / 2, segs, SCLERA, false, color, light, overlay);
    }

    /** The iris disc centred on the eye's +z pole, out to {@code halfAngle}
     *  radians, its texture turned by {@code yawK}. */
    public static void iris(PoseStack.Pose p, VertexConsumer vc, float r, float halfAngle, float yawK,
                            int color, int light, int overlay) {
        cap(p, vc, new Vector3f(0, 0, 1), new Vector3f(Mth.cos(yawK), Mth.sin(yawK), 0),
                r, 0, halfAngle, 6, segments(r), IRIS, true, color, light, overlay);
    }

    /** A band of the iris from {@code holeAngle} out to {@code halfAngle}. */
    public static void irisRing(PoseStack.Pose p, VertexConsumer vc, float r, float holeAngle, float halfAngle,
                                float yawK, int color, int light, int overlay) {
        Vector3f yaw = new Vector3f(Mth.cos(yawK), Mth.sin(yawK), 0);
        // Clamping keeps from <= to. A hole at or past the rim gives a zero-width band.
        cap(p, vc, new Vector3f(0, 0, 1), yaw, r, Math.min(holeAngle, halfAngle), halfAngle, 4,
                segments(r), IRIS, true, color, light, overlay);
    }

    /** The pupil disc centred on the +z pole, out to {@code irisRim} radians. */
    public static void pupil(PoseStack.Pose p, VertexConsumer vc, float r, float irisRim, int color, int light, int overlay) {
        cap(p, vc, new Vector3f(0, 0, 1), new Vector3f(1, 0, 0), r,
                0, irisRim, 3, segments(r), BLACK, false, color, light, overlay);
    }

    /** A lid: caps the globe from its +y ({@code apex} true) or -y pole down
     *  to polar angle {@code reach}. */
    public static void lid(PoseStack.Pose p, VertexConsumer vc, float r, float reach, boolean apex,
                           int color, int light, int overlay) {
        Vector3f axis = apex ? new Vector3f(0, 1, 0) : new Vector3f(0, -1, 0);
        int segs = segments(r);
        // Rings are at least 6: 32 segments give 6, 56 give 11.
        cap(p, vc, axis, new Vector3f(0, 0, 1),
                r, 0, reach, Math.max(6, segs / 5), segs, LID, false, color, light, overlay);
    }

    /**
     * A parametric cap: apex at {@code axis}, sweeping from polar angle
     * {@code from} to {@code to} (radians), the u=0 meridian running through
     * {@code yaw}.
     *
     * @param flat map u/v linearly over the cap's bounding square in its own
     *             plane (iris wedges); otherwise u = longitude, v = latitude.
     */
    public static void cap(PoseStack.Pose p, VertexConsumer vc, Vector3f axis, Vector3f yaw, float r,
                           float from, float to, int rings, int segs, float[] box, boolean flat,
                           int color, int light, int overlay) {
        // Removes yaw's component along axis. yaw must not be parallel to axis, or this normalises
        // a zero vector.
        Vector3f m0 = new Vector3f(yaw).sub(new Vector3f(axis).mul(yaw.dot(axis))).normalize();
        // Completes the frame. axis must be unit length for the normals to be unit.
        Vector3f m1 = new Vector3f(axis).cross(m0);
        // Example: to = 0.66 gives a bounding radius of about 0.613.
        float at = Mth.sin(to); // flat mapping's bounding radius
        // Emits rings*segs quads of four vertices, so vc must accept quads.
        for (int i = 0; i < rings; i++) {
            float t0 = Mth.lerp(i / (float) rings, from, to);
            float t1 = Mth.lerp((i + 1) / (float) rings, from, to);
            for (int j = 0; j < segs; j++) {
                float w0 = j * Mth.TWO_PI / segs;
                float w1 = (j + 1) * Mth.TWO_PI / segs;
                vertex(p, vc, axis, m0, m1, r, t0, w0, from, to, at, box, flat, color, light, overlay);
                vertex(p, vc, axis, m0, m1, r, t1, w0, from, to, at, box, flat, color, light, overlay);
                vertex(p, vc, axis, m0, m1, r, t1, w1, from, to, at, box, flat, color, light, overlay);
                vertex(p, vc, axis, m0, m1, r, t0, w1, from, to, at, box, flat, color, light, overlay);
            }
        }
    }

    private static void vertex(PoseStack.Pose p, VertexConsumer vc, Vector3f axis, Vector3f m0, Vector3f m1,
                               float r, float theta, float phi, float from, float to, float at, float[] box,
                               boolean flat, int color, int light, int overlay) {
        float st = Mth.sin(theta), ct = Mth.cos(theta);
        float sp = Mth.sin(phi), cp = Mth.cos(phi);
        Vector3f n = new Vector3f(axis).mul(ct)
                .add(new Vector3f(m0).mul(st * cp))
                .add(new Vector3f(m1).mul(st * sp)); // unit: axis and m0/m1 orthonormal
        float u, v;
        if (flat) {
            // avoid dividing by a vanishing bounding radius
            float ex = at < 1e-4f ? 0 : (st * cp) / at, ey = at < 1e-4f ? 0 : (st * sp) / at;
            u = Mth.lerp(0.5f + 0.5f * ex, box[0], box[2]);
            // Flipped so that +m1 maps toward v0, the top of the box.
            v = Mth.lerp(0.5f - 0.5f * ey, box[1], box[3]);
        } else {
            // The last column reaches box[2] rather than wrapping to box[0], so the seam gets its
            // own vertices.
            u = Mth.lerp(phi / Mth.TWO_PI, box[0], box[2]);
            // v runs 0 at from to 1 at to. A zero-width band maps to v0.
            v = Mth.lerp(to - from < 1e-4f ? 0 : (theta - from) / (to - from), box[1], box[3]);
        }
        // The cap is centred on the origin, so the unit direction n is also the normal.
        vertex(p, vc, new Vector3f(n).mul(r), n, u, v, color, light, overlay);
    }

    private static void vertex(PoseStack.Pose p, VertexConsumer vc, Vector3f pos, Vector3f n,
                               float u, float v, int color, int light, int overlay) {
        vc.addVertex(p, pos.x, pos.y, pos.z).setColor(color).setUv(u, v).setOverlay(overlay)
                .setLight(light).setNormal(p, n.x, n.y, n.z);
    }
}
