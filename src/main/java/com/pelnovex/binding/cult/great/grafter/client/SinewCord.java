package com.pelnovex.binding.cult.great.grafter.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * <p>Draws a cord of stretched sinew as crossed ribbons between two points, sagging in the
 * middle, plus the knot and needle that can sit on its ends.</p>
 */
public final class SinewCord {

    /** Longest straight segment of a cord. */
    static final float STRETCH = 0.35F;

    /** Half the width of a cord. */
    static final float HALF = 0.045F;

    private SinewCord() {
    }

    /**
     * Draws a cord between two points, in the matrix the points are relative to. The glow
     * variant is thinner and coloured by {@code strength}.
     */
    public static void cord(VertexConsumer vc, PoseStack.Pose pose, Vec3 start, Vec3 end,
                            float sag, int light, boolean glow, float strength) {
        double len = start.distanceTo(end);
        // Very short cords are skipped, because their direction is too small to normalize into
        // usable ribbons.
        if (len < 1.0E-3) {
            return;
        }
        // Enough segments that the sag reads as a curve.
        int steps = Math.max(1, (int) Math.ceil(len / STRETCH));
        Vec3 prev = start;
        for (int i = 1; i <= steps; i++) {
            double f = (double) i / (double) steps;
            // sin(f·π) is 0 at both ends, so the cord meets start and end exactly. The midpoint
            // drops by the full sag.
            Vec3 next = start.lerp(end, f).add(0.0, -Math.sin(f * Math.PI) * sag, 0.0);
            // The glow cord is 0.45 times as wide, a half-width of about 0.02.
            ribbon(vc, pose, prev, next, light, glow, strength, glow ? HALF * 0.45F : HALF);
            prev = next;
        }
    }

    private static void ribbon(VertexConsumer vc, PoseStack.Pose pose, Vec3 start, Vec3 end,
                               int light, boolean glow, float strength, float half) {
        Vec3 d = end.subtract(start).normalize();
        // Two directions across the line; a vertical line falls back to the X axis.
        Vec3 n1 = d.cross(new Vec3(0.0, 1.0, 0.0));
        if (n1.lengthSqr() < 1.0E-4) {
            n1 = d.cross(new Vec3(1.0, 0.0, 0.0));
        }
        n1 = n1.normalize();
        // d, n1 and n2 are mutually perpendicular. Each strip uses the other cross direction as
        // its normal.
        Vec3 n2 = d.cross(n1).normalize();
        quad(vc, pose, start, end, n1.scale(half), n2, light, glow, strength);
        quad(vc, pose, start, end, n2.scale(half), n1, light, glow, strength);
    }

    /** One flat strip of the ribbon. */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 start, Vec3 end,
                             Vec3 side, Vec3 normal, int light, boolean glow, float s) {
        // The lit cord is always white. The glow cord's strength becomes its grey level.
        float r = glow ? s : 1.0F;
        vertex(vc, pose, start.subtract(side), 0.0F, 0.0F, r, light, normal);
        // Ribbons use the upper half of the texture, v 0 to 0.5.
        vertex(vc, pose, start.add(side), 0.0F, 0.5F, r, light, normal);
        vertex(vc, pose, end.add(side), 1.0F, 0.5F, r, light, normal);
        vertex(vc, pose, end.subtract(side), 1.0F, 0.0F, r, light, normal);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v,
                               float c, int light, Vec3 n) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(c, c, c, 1.0F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }

    /**
     * A knot at the loose end of a thread: an upright peg with three rising rings of
     * ribbon wound round it.
     */
    public static void knot(VertexConsumer vc, PoseStack.Pose pose, Vec3 at, int light) {
        pegOrNeedle(vc, pose, at.add(0.0, -0.1, 0.0), at.add(0.0, 0.32, 0.0), 0.05F, light);
        for (int k = 0; k < 3; k++) {
            // The rings sit at heights 0.02, 0.09 and 0.16 with radii 0.12, 0.10 and 0.08. Each
            // ring climbs 0.03 over its six segments.
            double y = 0.02 + k * 0.07;
            double r = 0.12 - k * 0.02;
            Vec3 prev = at.add(Math.cos(k) * r, y, Math.sin(k) * r);
            for (int i = 1; i <= 6; i++) {
                double a = Math.PI * 2.0 * i / 6.0 + k;
                Vec3 next = at.add(Math.cos(a) * r, y + i * 0.005, Math.sin(a) * r);
                ribbon(vc, pose, prev, next, light, false, 1.0F, HALF * 0.8F);
                prev = next;
            }
        }
    }

    /**
     * The needle at the flying end of a thread: a shaft pointed along its motion with a
     * small hook at the tip.
     */
    public static void needle(VertexConsumer vc, PoseStack.Pose pose, Vec3 at, Vec3 motion, int light) {
        // Near-zero motion points the needle along +Z.
        Vec3 d = motion.lengthSqr() < 1.0E-5 ? new Vec3(0.0, 0.0, 1.0) : motion.normalize();
        // The shaft is 0.8 long: 0.55 behind the point and 0.25 ahead of it.
        Vec3 tail = at.subtract(d.scale(0.55));
        Vec3 tip = at.add(d.scale(0.25));
        pegOrNeedle(vc, pose, tail, tip, 0.035F, light);
        Vec3 side = d.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 1.0E-4) {
            // Unlike ribbon, a vertical needle takes X itself as its side.
            side = new Vec3(1.0, 0.0, 0.0);
        }
        // A hook bent back from the tip.
        Vec3 down = d.cross(side.normalize()).normalize();
        // The hook runs 0.14 along down and 0.06 back from the tip.
        pegOrNeedle(vc, pose, tip, tip.add(down.scale(0.14)).subtract(d.scale(0.06)), 0.03F, light);
    }

    /**
     * A rod between two points as crossed quads, drawn in white.
     */
    private static void pegOrNeedle(VertexConsumer vc, PoseStack.Pose pose, Vec3 start, Vec3 end,
                                    float half, int light) {
        Vec3 d = end.subtract(start);
        // A zero-length rod is skipped, since it cannot be normalized.
        if (d.lengthSqr() < 1.0E-6) {
            return;
        }
        d = d.normalize();
        Vec3 n1 = d.cross(new Vec3(0.0, 1.0, 0.0));
        if (n1.lengthSqr() < 1.0E-4) {
            n1 = d.cross(new Vec3(1.0, 0.0, 0.0));
        }
        n1 = n1.normalize();
        Vec3 n2 = d.cross(n1).normalize();
        for (Vec3[] pair : new Vec3[][]{{n1.scale(half), n2}, {n2.scale(half), n1}}) {
            Vec3 side = pair[0];
            Vec3 normal = pair[1];
            // Uses the lower half of the texture.
            vertexBone(vc, pose, start.subtract(side), 0.0F, 0.5F, light, normal);
            vertexBone(vc, pose, start.add(side), 0.0F, 1.0F, light, normal);
            vertexBone(vc, pose, end.add(side), 1.0F, 1.0F, light, normal);
            vertexBone(vc, pose, end.subtract(side), 1.0F, 0.5F, light, normal);
        }
    }

    private static void vertexBone(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v,
                                   int light, Vec3 n) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(1.0F, 1.0F, 1.0F, 1.0F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
