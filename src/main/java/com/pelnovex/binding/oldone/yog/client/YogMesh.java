package com.pelnovex.binding.oldone.yog.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/** Shared rasteriser and palette for the Yog meshes. */
public final class YogMesh {
    private YogMesh() {
    }

    // UV boxes (u0, v0, u1, v1) on the Yog atlas.
    public static final float[] SKIN = {0f, 0f, 1f, 0.5f};
    public static final float[] IRIS = {0f, 0.5f, 0.5f, 1f};
    public static final float[] LID = {0.5f, 0.5f, 1f, 0.75f};
    public static final float[] BLACK = {0.5f, 0.75f, 1f, 1f};

    // Fixed light direction for the specular highlight.
    private static final double LX = -0.37, LY = 0.83, LZ = -0.42;

    /**
     * Per-vertex shading recipe: tint, rim-dependent brightness and alpha, specular highlight,
     * normal lighting, an optional explicit {@link Light} and glow packing.
     */
    public record Shade(float r, float g, float b,  // flat tint the shading multiplies in
            float faceBright, float rimBright,      // colour factor = faceBright + rimBright*rim^2
            float faceAlpha, float rimAlpha,        // alpha = clamp(faceAlpha + rimAlpha*rim)
            float spec, boolean lit, @Nullable Light light, boolean pack) {
        public Shade(float r, float g, float b, float faceBright, float rimBright,
                float faceAlpha, float rimAlpha, float spec, boolean lit) {
            // The nine-argument form has no explicit light and no glow packing.
            this(r, g, b, faceBright, rimBright, faceAlpha, rimAlpha, spec, lit, null, false);
        }

        /** A flat tint at full brightness, lit by its own normal. */
        public static Shade flat(float r, float g, float b, float a) {
            // rimAlpha 0: alpha must not shift with the camera.
            return new Shade(r, g, b, 1f, 0f, a, 0f, 0f, true, null, false);
        }

        /** A flat tint lit by an explicit {@link Light} instead of full brightness, with a +Y normal. */
        public static Shade flat(float r, float g, float b, float a, Light light) {
            // lit is false, so the vertex normal is +Y and the brightness comes from light.packed.
            return new Shade(r, g, b, 1f, 0f, a, 0f, 0f, false, light, false);
        }

        /** A self-lit emissive part: evaluates at full brightness (a = faceAlpha). */
        public static Shade glow(float r, float g, float b, float a, boolean pack) {
            // Same shading as flat(r, g, b, a); only the pack flag differs.
            return new Shade(r, g, b, 1f, 0f, a, 0f, 0f, true, null, pack);
        }
    }

    /**
     * Explicit light for a surface: a base block level, raised on faces turned toward
     * {@code (gx, gy, gz)} by up to {@code gateAdd} and on downward faces by up to {@code floorAdd}.
     */
    public record Light(int block, int sky, double gx, double gy, double gz, int gateAdd, int floorAdd) {
        /** Packed world light for a face, given its outward normal. */
        public int packed(double nx, double ny, double nz) {
            // Gate and floor terms are clamped at zero, so faces turned away gain nothing. The
            // result is rounded and capped at 15. sky passes through unchanged. Example: block 6,
            // gateAdd 8, facing dot 0.5 gives 10.
            double b = block;
            if (gateAdd > 0) {
                b += gateAdd * Math.max(0.0, nx * gx + ny * gy + nz * gz);
            }
            if (floorAdd > 0) {
                b += floorAdd * Math.max(0.0, -ny);
            }
            return LightTexture.pack(Math.min(15, (int) Math.floor(b + 0.5)), sky);
        }
    }

    /**
     * Lat-long patch over a spherical cap: {@code centre + r*(n*cos θ + (e1*cos φ + e2*sin φ)
     * * sin θ)} for θ∈[theta0,theta1] from the pole, φ∈[0,2π). {@code flat} maps u,v off the
     * projected pole disc (for a planar lid/hole rim); otherwise u,v run linearly in φ,θ and
     * {@code du/dv} offset them; {@code (cx,cy,cz)} is the view centre for the rim shade.
     */
    public static void cap(PoseStack.Pose pose, VertexConsumer vc, double centreX, double centreY, double centreZ,
            double radius, double ax, double ay, double az, double rx, double ry, double rz,
            double theta0, double theta1, int rings, int segments, float[] box, boolean flat,
            float du, float dv, double cx, double cy, double cz, Shade shade) {
        // Orthonormal basis: n = pole axis, e1/e2 the equator plane.
        double dot = rx * ax + ry * ay + rz * az;
        // Gram-Schmidt step: strip from r its component along the pole axis, leaving a vector in
        // the equator plane. The dot product only measures that component if (ax, ay, az) is unit
        // length.
        double bx = rx - ax * dot, by = ry - ay * dot, bz = rz - az * dot;
        double bl = Math.sqrt(bx * bx + by * by + bz * bz);
        // The reference vector is parallel to the axis, so any equator vector would do. Use +Y, or
        // +X when the axis is within about 26° of vertical (|ay| >= 0.9), so the fallback is never
        // parallel to the axis as well.
        if (bl < 1.0e-6) {
            double ux = Math.abs(ay) < 0.9 ? 0 : 1, uy = Math.abs(ay) < 0.9 ? 1 : 0;
            dot = ux * ax + uy * ay;
            bx = ux - ax * dot;
            by = uy - ay * dot;
            bz = -az * dot;
            bl = Math.sqrt(bx * bx + by * by + bz * bz);
        }
        bx /= bl;
        by /= bl;
        bz /= bl;
        // q = n × e1. With n and e1 unit and orthogonal, q is unit and (e1, q) spans the equator.
        double qx = ay * bz - az * by, qy = az * bx - ax * bz, qz = ax * by - ay * bx;

        // sin(theta1) is the radius of the cap's rim projected onto the equator plane. Flat mode
        // divides by it so the rim lands on the box edge. With theta1 = π/2, edge = 1 and a vertex
        // at θ = π/4 maps to x = 0.707·cos φ.
        double edge = Math.sin(theta1);
        for (int i = 0; i < rings; i++) {
            double t0 = theta0 + (theta1 - theta0) * i / rings;
            double t1 = theta0 + (theta1 - theta0) * (i + 1) / rings;
            for (int k = 0; k < segments; k++) {
                double phi0 = Math.PI * 2 * k / segments, phi1 = Math.PI * 2 * (k + 1) / segments;
                // Corners go (t0,φ0), (t1,φ0), (t1,φ1), (t0,φ1), so every quad has the same
                // winding. rings or segments of 0 emit nothing.
                emit(pose, vc, centreX, centreY, centreZ, radius, ax, ay, az, bx, by, bz, qx, qy, qz,
                        t0, phi0, theta0, theta1, edge, box, flat, du, dv, cx, cy, cz, shade);
                emit(pose, vc, centreX, centreY, centreZ, radius, ax, ay, az, bx, by, bz, qx, qy, qz,
                        t1, phi0, theta0, theta1, edge, box, flat, du, dv, cx, cy, cz, shade);
                emit(pose, vc, centreX, centreY, centreZ, radius, ax, ay, az, bx, by, bz, qx, qy, qz,
                        t1, phi1, theta0, theta1, edge, box, flat, du, dv, cx, cy, cz, shade);
                emit(pose, vc, centreX, centreY, centreZ, radius, ax, ay, az, bx, by, bz, qx, qy, qz,
                        t0, phi1, theta0, theta1, edge, box, flat, du, dv, cx, cy, cz, shade);
            }
        }
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer vc, double ox, double oy, double oz, double radius,
            double ax, double ay, double az, double bx, double by, double bz, double qx, double qy, double qz,
            double theta, double phi, double theta0, double theta1, double edge, float[] box, boolean flat,
            float du, float dv, double cx, double cy, double cz, Shade shade) {
        double st = Math.sin(theta), ct = Math.cos(theta), sp = Math.sin(phi), cp = Math.cos(phi);
        double nx = ax * ct + (bx * cp + qx * sp) * st,
                ny = ay * ct + (by * cp + qy * sp) * st,
                nz = az * ct + (bz * cp + qz * sp) * st;
        double px = ox + nx * radius, py = oy + ny * radius, pz = oz + nz * radius;
        float u, v;
        if (flat) {
            // A rim radius near zero (theta1 near 0 or π) puts every vertex at the box centre
            // instead of dividing by zero.
            double x = edge < 1.0e-4 ? 0 : st * cp / edge, y = edge < 1.0e-4 ? 0 : st * sp / edge;
            u = Mth.lerp((float) (0.5 + 0.5 * x), box[0], box[2]);
            v = Mth.lerp((float) (0.5 - 0.5 * y), box[1], box[3]);
        } else {
            // phi1 of the last segment is exactly 2π, so u reaches box[2] there and the texture
            // wraps with no seam.
            u = Mth.lerp((float) (phi / (Math.PI * 2)), box[0], box[2]) + du;
            // A zero-height band pins v to box[1] rather than dividing by zero.
            v = Mth.lerp(theta1 - theta0 < 1.0e-6 ? 0 : (float) ((theta - theta0) / (theta1 - theta0)),
                    box[1], box[3]) + dv;
        }
        double vx = px - cx, vy = py - cy, vz = pz - cz;
        // Clamped so a vertex at the view centre does not divide by zero.
        double vl = Math.max(Math.sqrt(vx * vx + vy * vy + vz * vz), 1.0e-4);
        // 0 where the surface faces the view centre, 1 at the silhouette. The abs() shades inner
        // faces like outer ones. At 60° off, |cos| = 0.5, so rim = 0.5 and bright = faceBright +
        // rimBright·0.25.
        float rim = 1f - (float) Math.abs((nx * vx + ny * vy + nz * vz) / vl);
        float bright = shade.faceBright() + shade.rimBright() * rim * rim;
        float alpha = Mth.clamp(shade.faceAlpha() + shade.rimAlpha() * rim, 0f, 1f);
        float gloss = 0f;
        if (shade.spec() > 0) {
            // Half vector between the fixed light direction and the direction from the vertex back
            // toward the view centre.
            double hx = LX - vx / vl, hy = LY - vy / vl, hz = LZ - vz / vl;
            double hl = Math.max(Math.sqrt(hx * hx + hy * hy + hz * hz), 1.0e-4);
            // The exponent 14 keeps the highlight narrow. A half-vector cosine of 0.9 gives 0.9^14
            // ≈ 0.23 × spec.
            gloss = shade.spec() * (float) Math.pow(Math.max(0, (nx * hx + ny * hy + nz * hz) / hl), 14);
            // The highlight also raises alpha so it shows on faded parts.
            alpha = Math.min(1f, alpha + gloss * 0.8f);
        }
        // Unlit shades send a constant +Y normal, so the renderer's normal lighting stays uniform
        // across the surface.
        float lx = shade.lit() ? (float) nx : 0f, ly = shade.lit() ? (float) ny : 1f, lz = shade.lit() ? (float) nz : 0f;
        // Tint scaled by the rim brightness, with the highlight added on top.
        float r = Mth.clamp(shade.r() * bright + gloss, 0f, 1f);
        float g = Mth.clamp(shade.g() * bright + gloss, 0f, 1f);
        float b = Mth.clamp(shade.b() * bright + gloss, 0f, 1f);
        // Packing happens after the clamp, so Glow.forPack always receives values in [0, 1].
        if (shade.pack()) {
            r = Glow.forPack(r);
            g = Glow.forPack(g);
            b = Glow.forPack(b);
        }
        // Without an explicit light the vertex renders fullbright.
        Light light = shade.light();
        vc.addVertex(pose, (float) px, (float) py, (float) pz).setColor(r, g, b, alpha)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light == null ? LightTexture.FULL_BRIGHT : light.packed(nx, ny, nz))
                .setNormal(pose, lx, ly, lz);
    }

    /** A flat annulus in the plane spanned by a and b, from radius r0 to r1, rotated by {@code spin}. */
    public static void ring(PoseStack.Pose pose, VertexConsumer vc, double ox, double oy, double oz,
            double ax, double ay, double az, double bx, double by, double bz, double r0, double r1,
            int segments, float uTurns, float spin, float v0, float v1, float r, float g, float b, float alpha, boolean pack) {
        for (int k = 0; k < segments; k++) {
            // spin offsets the vertex angles, so the geometry itself turns, not just the texture.
            double phi0 = Math.PI * 2 * k / segments + spin, phi1 = Math.PI * 2 * (k + 1) / segments + spin;
            double c0 = Math.cos(phi0), s0 = Math.sin(phi0), c1 = Math.cos(phi1), s1 = Math.sin(phi1);
            // u runs from 0 to uTurns around the ring, so the band texture repeats uTurns times.
            float u0 = uTurns * k / segments, u1 = uTurns * (k + 1) / segments;
            Glow.vertex(vc, pose, (float) (ox + (ax * c0 + bx * s0) * r0), (float) (oy + (ay * c0 + by * s0) * r0),
                    (float) (oz + (az * c0 + bz * s0) * r0), r, g, b, alpha, u0, v0, pack);
            Glow.vertex(vc, pose, (float) (ox + (ax * c0 + bx * s0) * r1), (float) (oy + (ay * c0 + by * s0) * r1),
                    (float) (oz + (az * c0 + bz * s0) * r1), r, g, b, alpha, u0, v1, pack);
            Glow.vertex(vc, pose, (float) (ox + (ax * c1 + bx * s1) * r1), (float) (oy + (ay * c1 + by * s1) * r1),
                    (float) (oz + (az * c1 + bz * s1) * r1), r, g, b, alpha, u1, v1, pack);
            Glow.vertex(vc, pose, (float) (ox + (ax * c1 + bx * s1) * r0), (float) (oy + (ay * c1 + by * s1) * r0),
                    (float) (oz + (az * c1 + bz * s1) * r0), r, g, b, alpha, u1, v0, pack);
        }
    }

    /** A flat disc in the plane spanned by a and b, its rim at 85% alpha and its texture turned by {@code spin}. */
    public static void disc(PoseStack.Pose pose, VertexConsumer vc, double ox, double oy, double oz,
            double ax, double ay, double az, double bx, double by, double bz, double radius, int segments,
            float spin, float[] box, float r, float g, float b, float alpha, boolean pack) {
        float cu = (box[0] + box[2]) * 0.5f, cv = (box[1] + box[3]) * 0.5f;
        float hu = (box[2] - box[0]) * 0.5f, hv = (box[3] - box[1]) * 0.5f;
        for (int k = 0; k < segments; k++) {
            double phi0 = Math.PI * 2 * k / segments, phi1 = Math.PI * 2 * (k + 1) / segments;
            double c0 = Math.cos(phi0), s0 = Math.sin(phi0), c1 = Math.cos(phi1), s1 = Math.sin(phi1);
            // Texture coordinates trace the ellipse inscribed in the box and are turned by spin.
            // The geometry does not turn.
            float tu0 = cu + hu * Mth.cos((float) phi0 + spin), tv0 = cv + hv * Mth.sin((float) phi0 + spin);
            float tu1 = cu + hu * Mth.cos((float) phi1 + spin), tv1 = cv + hv * Mth.sin((float) phi1 + spin);
            // The centre is emitted twice, so each quad collapses into a triangle and the segments
            // form a fan.
            Glow.vertex(vc, pose, (float) ox, (float) oy, (float) oz, r, g, b, alpha, cu, cv, pack);
            Glow.vertex(vc, pose, (float) (ox + (ax * c0 + bx * s0) * radius),
                    (float) (oy + (ay * c0 + by * s0) * radius), (float) (oz + (az * c0 + bz * s0) * radius),
                    r, g, b, alpha * 0.85f, tu0, tv0, pack);
            Glow.vertex(vc, pose, (float) (ox + (ax * c1 + bx * s1) * radius),
                    (float) (oy + (ay * c1 + by * s1) * radius), (float) (oz + (az * c1 + bz * s1) * radius),
                    r, g, b, alpha * 0.85f, tu1, tv1, pack);
            Glow.vertex(vc, pose, (float) ox, (float) oy, (float) oz, r, g, b, alpha, cu, cv, pack);
        }
    }

    /**
     * One beam: a ribbon between two points facing the view centre, its colour cycling
     * through {@code colours} per step and its u offset by {@code scroll}.
     */
    public static void beam(PoseStack.Pose pose, VertexConsumer vc, double ax, double ay, double az,
            double bx, double by, double bz, float width, int steps, float scroll, float[][] colours,
            float alpha, double cx, double cy, double cz, boolean pack) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A near zero-length beam has no direction to face, so nothing is drawn.
        if (len < 1.0e-3) {
            return;
        }
        double tx = dx / len, ty = dy / len, tz = dz / len;
        double lax = 0, lay = 0, laz = 0, lbx = 0, lby = 0, lbz = 0;
        float lu = 0;
        float[] lc = null;
        for (int s = 0; s <= steps; s++) {
            double f = s / (double) steps;
            double px = ax + dx * f, py = ay + dy * f, pz = az + dz * f;
            double vx = px - cx, vy = py - cy, vz = pz - cz;
            // side = tangent × (point − view centre), so the ribbon's width lies across the line
            // of sight.
            double sx = ty * vz - tz * vy, sy = tz * vx - tx * vz, sz = tx * vy - ty * vx;
            double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // The view centre lies on the beam line. Fall back to +Y.
            if (sl < 1.0e-5) {
                sx = 0;
                sy = 1;
                sz = 0;
            } else {
                sx /= sl;
                sy /= sl;
                sz /= sl;
            }
            double wd = width * 0.5;
            double pax = px + sx * wd, pay = py + sy * wd, paz = pz + sz * wd;
            double pbx = px - sx * wd, pby = py - sy * wd, pbz = pz - sz * wd;
            // Each step takes the next colour. An empty colours array throws on the modulo.
            float[] c = colours[s % colours.length];
            // u advances by 1 per 2 units of length. A 6-unit beam runs u from scroll to scroll +
            // 3.
            float u = (float) (len * f / 2.0) + scroll;
            // Step 0 only records the first edge. steps segments produce steps quads, and steps 0
            // emits nothing.
            if (s > 0 && lc != null) {
                Glow.vertex(vc, pose, (float) lax, (float) lay, (float) laz, lc[0], lc[1], lc[2], alpha, lu, 0, pack);
                Glow.vertex(vc, pose, (float) pax, (float) pay, (float) paz, c[0], c[1], c[2], alpha, u, 0, pack);
                Glow.vertex(vc, pose, (float) pbx, (float) pby, (float) pbz, c[0], c[1], c[2], alpha, u, 1, pack);
                Glow.vertex(vc, pose, (float) lbx, (float) lby, (float) lbz, lc[0], lc[1], lc[2], alpha, lu, 1, pack);
            }
            // Each quad starts on the previous step's edge, so neighbouring quads share vertices.
            lax = pax;
            lay = pay;
            laz = paz;
            lbx = pbx;
            lby = pby;
            lbz = pbz;
            lc = c;
            lu = u;
        }
    }
}
