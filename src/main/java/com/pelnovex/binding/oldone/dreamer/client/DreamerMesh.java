package com.pelnovex.binding.oldone.dreamer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;

import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The client's reusable tools for drawing the things the beast is made of.
 */
final class DreamerMesh {

    private DreamerMesh() {
    }

    /**
     * Writes vertices into a mesh's buffer. Points arrive in absolute
     * coordinates and are shifted by the sink's origin before the pose is
     * applied; each vertex is written whole, normal included.
     */
    static final class Sink {
        PoseStack.Pose pose;
        VertexConsumer vc;
        double ox;
        double oy;
        double oz;
        int light;
        int overlay = OverlayTexture.NO_OVERLAY;

        // The pose and normal matrices, copied out once so a vertex is a
        // handful of multiplies instead of calls into JOML.
        private float m00, m01, m02, m10, m11, m12, m20, m21, m22, m30, m31, m32;
        private float n00, n01, n02, n10, n11, n12, n20, n21, n22;

        /**
         * Point the sink at a fresh pose, buffer, origin and light, so one sink
         * serves a whole mesh without allocating anything.
         */
        Sink set(PoseStack.Pose pose, VertexConsumer vc, Vec3 origin, int light) {
            this.pose = pose;
            this.vc = vc;
            this.ox = origin.x;
            this.oy = origin.y;
            this.oz = origin.z;
            this.light = light;

            // The matrix entries are copied here and not read again, so the sink must be set again
            // whenever the pose changes, or later vertices use the old transform.
            Matrix4f m = pose.pose();
            this.m00 = m.m00();
            this.m01 = m.m01();
            this.m02 = m.m02();
            this.m10 = m.m10();
            this.m11 = m.m11();
            this.m12 = m.m12();
            this.m20 = m.m20();
            this.m21 = m.m21();
            this.m22 = m.m22();
            this.m30 = m.m30();
            this.m31 = m.m31();
            this.m32 = m.m32();
            Matrix3f n = pose.normal();
            this.n00 = n.m00();
            this.n01 = n.m01();
            this.n02 = n.m02();
            this.n10 = n.m10();
            this.n11 = n.m11();
            this.n12 = n.m12();
            this.n20 = n.m20();
            this.n21 = n.m21();
            this.n22 = n.m22();
            return this;
        }

        void vertex(double x, double y, double z, float r, float g, float b, float a, float u, float v, double nx,
                double ny, double nz) {
            // Shift to the sink's origin; the pose matrix is applied by hand below.
            float fx = (float) (x - ox);
            float fy = (float) (y - oy);
            float fz = (float) (z - oz);

            // The normal is a vector: no offset, and normalised since the matrix
            // can carry a scale.
            float qx = (float) (n00 * nx + n10 * ny + n20 * nz);
            float qy = (float) (n01 * nx + n11 * ny + n21 * nz);
            float qz = (float) (n02 * nx + n12 * ny + n22 * nz);
            float ql = qx * qx + qy * qy + qz * qz;
            // A normal that maps to near zero length is passed on unscaled rather than divided by
            // zero.
            if (ql > 1.0e-12f) {
                ql = 1.0f / (float) Math.sqrt(ql);
                qx *= ql;
                qy *= ql;
                qz *= ql;
            }

            // This is the pose matrix applied by hand to the shifted point, with translation in
            // the m3x terms. Colour channels are clamped to 0..1, so callers may scale brightness
            // past 1 without wrapping.
            vc.addVertex(
                    m00 * fx + m10 * fy + m20 * fz + m30,
                    m01 * fx + m11 * fy + m21 * fz + m31,
                    m02 * fx + m12 * fy + m22 * fz + m32
            ).setColor(
                    Mth.clamp(r, 0, 1),
                    Mth.clamp(g, 0, 1),
                    Mth.clamp(b, 0, 1),
                    Mth.clamp(a, 0, 1)
            ).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(qx, qy, qz);
        }

        void vertex(Vec3 p, float r, float g, float b, float a, float u, float v, Vec3 n) {
            vertex(p.x, p.y, p.z, r, g, b, a, u, v, n.x, n.y, n.z);
        }

        /**
         * A point for the glow buffer, shifted by the sink's origin like every
         * other vertex.
         */
        void glow(Vec3 p, float r, float g, float b, float a, float u, float v, boolean pack) {
            Glow.vertex(vc, pose, (float) (p.x - ox), (float) (p.y - oy), (float) (p.z - oz), r, g, b, a, u, v, pack);
        }

    }

    // ============ Shared shape stages

    /**
     * An orthonormal frame about {@code axis}, {@code ref} steering where the
     * first meridian sits. When {@code ref} lies along the axis, world up (or
     * world X for a near-vertical axis) is used instead.
     */
    static Vec3[] frame(Vec3 axis, Vec3 ref) {
        // This removes the part of ref along axis, which assumes axis is unit length. Without
        // that, b is not perpendicular to it.
        Vec3 b = ref.subtract(axis.scale(ref.dot(axis)));
        if (b.lengthSqr() < 1.0e-12) {
            // Above 0.9 the axis is too close to vertical for world up to give a stable
            // perpendicular, so world X is used instead.
            Vec3 up = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            b = up.subtract(axis.scale(up.dot(axis)));
        }
        b = b.normalize();
        // With a unit axis, b and axis × b are unit, perpendicular to each other and to the axis.
        return new Vec3[]{b, axis.cross(b)};
    }

    /**
     * Points and normals of a spherical cap about {@code axis}, from
     * {@code theta0} to {@code theta1}, with an optional gaussian bulge toward
     * {@code bulge} and an optional squash along {@code squash}.
     */
    static void capPoints(Vec3 centre, double radius, Vec3 axis, Vec3 ref, double theta0, double theta1, int rings,
            int segs, Vec3 bulge, double bulgeHeight, double bulgeWidth, Vec3 squash, double squashK, Vec3[][] p,
            Vec3[][] n) {
        // Passing theta1 as the corner makes the eased term zero, so every meridian ends at
        // theta1. The 1.0 only keeps the division defined.
        capPoints(centre, radius, axis, ref, theta0, theta1, theta1, 1.0, rings, segs, bulge, bulgeHeight, bulgeWidth,
                squash, squashK, p, n);
    }

    /**
     * The same cap, its edge eased from {@code theta1} toward {@code corner}
     * as the angle round the axis moves away from the first meridian, getting
     * there {@code cornerAt} radians away from it.
     */
    static void capPoints(Vec3 centre, double radius, Vec3 axis, Vec3 ref, double theta0, double theta1, double corner,
            double cornerAt, int rings, int segs, Vec3 bulge, double bulgeHeight, double bulgeWidth, Vec3 squash,
            double squashK, Vec3[][] p, Vec3[][] n) {
        Vec3[] fr = frame(axis, ref);
        Vec3 b = fr[0];
        Vec3 q = fr[1];
        // k runs to segs inclusive, so the seam column is written twice. p and n need rings + 1
        // rows of segs + 1 entries.
        for (int k = 0; k <= segs; k++) {
            double ph = Math.PI * 2 * k / segs;
            // This is the angular distance from the first meridian, 0 at ph = 0 and π opposite it.
            double round = Math.min(ph, Math.PI * 2 - ph);
            double t = Mth.clamp(round / cornerAt, 0, 1);
            // Smoothstep easing, never below theta1. For example, with cornerAt = π/2 and ph =
            // π/4, t = 0.5 and the edge lies halfway to corner. A corner below theta1 has no
            // effect.
            double edge = Math.max(theta1, theta1 + (corner - theta1) * t * t * (3 - 2 * t));
            for (int i = 0; i <= rings; i++) {
                double th = theta0 + (edge - theta0) * i / rings;
                double st = Math.sin(th);
                double ct = Math.cos(th);
                // d is a unit direction only if axis is unit, since b and q come from frame.
                Vec3 d = axis.scale(ct).add(b.scale(Math.cos(ph) * st)).add(q.scale(Math.sin(ph) * st));
                double r = radius;
                if (bulge != null && bulgeHeight > 0) {
                    // The clamp keeps acos defined when rounding pushes the dot product just past
                    // ±1.
                    double ang = Math.acos(Mth.clamp(d.dot(bulge), -1, 1));
                    // This is a gaussian bump. At ang = bulgeWidth the radius gains bulgeHeight ×
                    // e^-1, about 0.37 of the height.
                    r += bulgeHeight * Math.exp(-(ang / bulgeWidth) * (ang / bulgeWidth));
                }
                Vec3 off = d.scale(r);
                if (squash != null) {
                    // The component along squash is scaled by squashK, so 1 leaves the point alone
                    // and 0 flattens it onto the plane. This assumes squash is unit.
                    off = off.subtract(squash.scale(off.dot(squash) * (1 - squashK)));
                }
                p[i][k] = centre.add(off);
                // The normal stays the plain sphere direction, ignoring bulge and squash.
                n[i][k] = d;
            }
        }
    }

    /**
     * Quads across a cap's grid — rings along the arc, segments around it.
     * {@code box} is {u0, v0, u1, v1}, used unless {@code flatUv} gives each
     * point its own UV.
     */
    static void capQuads(Sink s, Vec3[][] p, Vec3[][] n, int rings, int segs, float[] box, float[][][] flatUv, float r,
            float g, float b, float a) {
        // Each cell emits four vertices in a fixed order around the quad. The grids must hold
        // rings + 1 by segs + 1 entries.
        for (int i = 0; i < rings; i++) {
            for (int k = 0; k < segs; k++) {
                capVertex(s, p, n, i, k, rings, segs, box, flatUv, r, g, b, a);
                capVertex(s, p, n, i + 1, k, rings, segs, box, flatUv, r, g, b, a);
                capVertex(s, p, n, i + 1, k + 1, rings, segs, box, flatUv, r, g, b, a);
                capVertex(s, p, n, i, k + 1, rings, segs, box, flatUv, r, g, b, a);
            }
        }
    }

    private static void capVertex(Sink s, Vec3[][] p, Vec3[][] n, int i, int k, int rings, int segs, float[] box,
            float[][][] flatUv, float r, float g, float b, float a) {
        float u;
        float v;
        // flatUv, when given, must match the grid shape, with a pair per point.
        if (flatUv != null) {
            u = flatUv[i][k][0];
            v = flatUv[i][k][1];
        } else {
            // At k = segs, u reaches box[2], so the duplicated seam column closes the texture
            // without reusing u0.
            u = box[0] + (box[2] - box[0]) * k / segs;
            v = box[1] + (box[3] - box[1]) * i / rings;
        }
        s.vertex(p[i][k], r, g, b, a, u, v, n[i][k]);
    }

    /**
     * A textured ribbon along {@code pts}. Segments before
     * {@code drapedUntil} face horizontally away from {@code from}; the rest
     * lie flat. The last three segments taper.
     */
    static void ribbon(Sink s, List<Vec3> pts, double width, int drapedUntil, Vec3 from, float r, float g, float b) {
        int n = pts.size();
        double along = 0;
        // Fewer than two points draw nothing.
        for (int i = 0; i < n - 1; i++) {
            Vec3 a = pts.get(i);
            Vec3 c = pts.get(i + 1);
            Vec3 d = c.subtract(a);
            double ln = d.length();
            // Zero-length segments are skipped without advancing V, but they still count toward
            // the taper index.
            if (ln < 1.0e-6) {
                continue;
            }
            d = d.scale(1 / ln);
            Vec3 nrm;
            if (i < drapedUntil) {
                // Hanging: faces outward from the anchor point.
                Vec3 out = new Vec3(a.x - from.x, 0, a.z - from.z);
                // An anchor directly above or below the point gives no horizontal direction, so
                // the ribbon faces up.
                nrm = out.lengthSqr() < 1.0e-12 ? new Vec3(0, 1, 0) : out.normalize();
            } else {
                // Lying flat.
                nrm = new Vec3(0, 1, 0);
            }
            Vec3 side = d.cross(nrm);
            // A segment parallel to the normal, such as a vertical one lying flat, has no defined
            // side, so world X is used.
            side = side.lengthSqr() < 1.0e-12 ? new Vec3(1, 0, 0) : side.normalize();
            // For n = 10 points, segments 0 to 6 are full width, segment 7 is 2/3 and segment 8 is
            // 1/3. Each quad keeps one width at both ends.
            double w = width * (i < n - 3 ? 1.0 : (n - 1 - i) / 3.0);
            // V advances one texture repeat per four blocks of length.
            float v0 = (float) (along / 4.0);
            float v1 = (float) ((along + ln) / 4.0);
            Vec3 h = side.scale(w * 0.5);
            s.vertex(a.subtract(h), r, g, b, 1, 0, v0, nrm);
            s.vertex(a.add(h), r, g, b, 1, 1, v0, nrm);
            s.vertex(c.add(h), r, g, b, 1, 1, v1, nrm);
            s.vertex(c.subtract(h), r, g, b, 1, 0, v1, nrm);
            along += ln;
        }
    }

    /**
     * Camera-facing glowing quads down a path, widening with distance up to
     * {@code width}.
     */
    static void strip(Sink s, List<Vec3> pts, double width, float r, float g, float b, float a, Vec3 cam, boolean pack) {
        strip(s, pts, width, 0, r, g, b, a, cam, pack);
    }

    /**
     * As the plain strip, but when {@code thin} is positive it starts from
     * that width up close and widens more slowly with distance.
     */
    static void strip(Sink s, List<Vec3> pts, double width, double thin, float r, float g, float b, float a, Vec3 cam,
            boolean pack) {
        Vec3 lastA = null;
        Vec3 lastB = null;
        float lastU = 0;
        float along = 0;
        float lastK = 1;
        int n = pts.size();
        for (int i = 0; i < n; i++) {
            Vec3 p = pts.get(i);
            // This is a central difference, one-sided at the two ends.
            Vec3 t = pts.get(Math.min(n - 1, i + 1)).subtract(pts.get(Math.max(0, i - 1)));
            // A side perpendicular to both the path and the view ray turns the quad toward the
            // camera.
            Vec3 side = t.cross(p.subtract(cam));
            side = side.lengthSqr() < 1.0e-12 ? new Vec3(0, 1, 0) : side.normalize();
            double dist = p.distanceTo(cam);
            // Widen with distance so far lines stay visible, capped at width.
            double w = thin > 0 ? Math.min(width, thin + dist / 30.0) : Math.min(width, 0.06 + dist / 20.0);
            // Dimmed close to the camera, full brightness from six blocks out.
            float k = 0.3f + 0.7f * (float) near(dist);
            Vec3 pa = p.add(side.scale(w * 0.5));
            Vec3 pb = p.subtract(side.scale(w * 0.5));
            if (i > 0) {
                along += (float) (p.distanceTo(pts.get(i - 1)) / 4.0);
            }
            // The first point only records its edge, so n points give n - 1 quads. Each quad
            // reuses the previous edge so the strip has no gaps.
            if (lastA != null) {
                // Each end keeps its own dimming, so brightness blends along a quad.
                s.glow(lastA, r * lastK, g * lastK, b * lastK, a, 0, lastU, pack);
                s.glow(pa, r * k, g * k, b * k, a, 0, along, pack);
                s.glow(pb, r * k, g * k, b * k, a, 1, along, pack);
                s.glow(lastB, r * lastK, g * lastK, b * lastK, a, 1, lastU, pack);
            }
            lastA = pa;
            lastB = pb;
            lastU = along;
            lastK = k;
        }
    }

    /** Smoothstep from 0 at half a block to 1 at six blocks. */
    private static double near(double dist) {
        // For example, at 3.25 blocks t = 0.5 and the result is 0.5.
        double t = Mth.clamp((dist - 0.5) / 5.5, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * A small glowing quad turned to face the camera.
     */
    static void facing(Sink s, Vec3 c, double size, float r, float g, float b, float a, Vec3 cam, boolean pack) {
        Vec3 view = c.subtract(cam);
        // A point at the camera has no view direction, so nothing is drawn.
        if (view.lengthSqr() < 1.0e-8) {
            return;
        }
        // Using world up as the reference keeps the quad upright on screen.
        Vec3[] fr = frame(view.normalize(), new Vec3(0, 1, 0));
        // size is a half-extent, so the quad spans 2 × size on each side.
        Vec3 x = fr[0].scale(size);
        Vec3 y = fr[1].scale(size);
        s.glow(c.subtract(x).subtract(y), r, g, b, a, 0, 0, pack);
        s.glow(c.add(x).subtract(y), r, g, b, a, 1, 0, pack);
        s.glow(c.add(x).add(y), r, g, b, a, 1, 1, pack);
        s.glow(c.subtract(x).add(y), r, g, b, a, 0, 1, pack);
    }

}
