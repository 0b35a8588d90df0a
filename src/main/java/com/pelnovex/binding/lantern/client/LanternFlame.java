package com.pelnovex.binding.lantern.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The flame: two quads crossed along their y axis, carrying one band of
 * {@code lantern_of_hope_flame.png} per frame. Then the halo: two quads
 * around the cage center, crossed at 45 degrees to the flame's.
 */
public final class LanternFlame {
    private LanternFlame() {
    }

    /** Atlas of the flame: one band per frame, stacked vertically. */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/lantern_of_hope_flame.png");
    /**
     * Must equal the number of bands in the atlas. Each frame's band is 1/FRAMES of the texture
     * height.
     */
    public static final int FRAMES = 4;

    /** Flame and halo dimensions, in model pixels. */
    public static final float FOOT = 2.0F;
    public static final float WIDTH = 4F;
    public static final float HEIGHT = 8F;
    public static final float HALO = 9.0F;
    public static final float HALO_MIDDLE = 5.5F;
    public static final float HALO_ALPHA = 0.5F;

    /**
     * Render the flame. {@code frame} selects one band of the atlas. {@code right}
     * rotates it about z, {@code away} leans it about x; both in radians.
     * {@code height} scales its length, clamped so it never collapses.
     */
    public static void flame(PoseStack poseStack, VertexConsumer vertexConsumer, int light, int overlay,
                             float right, float away, float height, int frame) {
        poseStack.pushPose();
        // Nudged down so the base burns just above the cage floor.
        poseStack.translate(0F, -0.125F, 0F);
        poseStack.mulPose(Axis.ZP.rotation(right));
        poseStack.mulPose(Axis.XP.rotation(-away));

        // Taller than wide, like a flame should be; clamped so nothing can
        // zero it out.
        float h = 0.5F * Mth.clamp(0.55F + 0.45F * height, 0.3F, 1.25F);
        // The flame spans 2w = 0.25 block across. Its length h runs from 0.15 to 0.625 block:
        // height 1 gives 0.5, and height 0 gives 0.275.
        float w = 0.125F;

        // Each band of the atlas is a quarter of its height; pick this frame's.
        float v0 = Math.floorMod(frame, FRAMES) / (float) FRAMES;
        // floorMod keeps negative frames in range: frame -1 picks band 3, so v0 = 0.75 and v1 = 1.
        float v1 = v0 + 1F / FRAMES;

        // Corners start at y 0 and run to -h. The first two take v1 and the last two take v0.
        PoseStack.Pose pose = poseStack.last();
        // Two crossed quads, so it reads as a volume from any side.
        quad(vertexConsumer, pose, -w, 0, 0, w, 0, 0, w, -h, 0, -w, -h, 0, v0, v1, 255, light, overlay, 0, 0, 1);
        // The same quad turned a quarter turn about y, lying in the z-y plane, so its normal is
        // +x.
        quad(vertexConsumer, pose, 0, 0, -w, 0, 0, w, 0, -h, w, 0, -h, -w, v0, v1, 255, light, overlay, 1, 0, 0);
        poseStack.popPose();
    }

    /**
     * Render the halo: two quads crossed at 45 degrees to the flame's.
     * {@code glow} scales its opacity.
     */
    public static void halo(PoseStack poseStack, VertexConsumer vertexConsumer, int light, int overlay,
                             float glow) {
        // Half the halo's size and its vertical middle, in block units.
        float r = 0.28125F;
        // Equal to -5.5/16, with r = 4.5/16: the cage middle and half the 9-pixel halo, upward
        // being negative y.
        float y = -0.34375F;
        // Horizontal half-extent along the diagonal.
        float d = r * Mth.SQRT_OF_TWO * 0.5F;
        // Glow 1 gives 127 (half of 255, truncated). Glow 2 or more is opaque, and negative glow
        // is invisible.
        int alpha = (int) (255F * Mth.clamp(0.5F * glow, 0F, 1F));
        PoseStack.Pose pose = poseStack.last();
        // Corners (±d, ±d) lie r from the middle, so each quad is 2r wide along a diagonal, with
        // its normal perpendicular to that diagonal. v from 0 to 1 takes the whole texture.
        quad(vertexConsumer, pose, -d, y + r, -d, d, y + r, d, d, y - r, d, -d, y - r, -d,
                0, 1, alpha, light, overlay, 0.7071F, 0, -0.7071F);
        quad(vertexConsumer, pose, -d, y + r, d, d, y + r, -d, d, y - r, -d, -d, y - r, d,
                0, 1, alpha, light, overlay, 0.7071F, 0, 0.7071F);
    }

    /** One quad, given its four corner positions in order, its band of the
     *  texture (v1 on the first two corners, v0 on the last two) and its
     *  normal. */
    private static void quad(VertexConsumer vertexConsumer, PoseStack.Pose pose,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float v0, float v1, int alpha, int light, int overlay,
                             float nx, float ny, float nz) {
        // Corner order fixes the winding; u goes 0, 1, 1, 0 across the four.
        vertex(vertexConsumer, pose, x0, y0, z0, 0, v1, alpha, light, overlay, nx, ny, nz);
        vertex(vertexConsumer, pose, x1, y1, z1, 1, v1, alpha, light, overlay, nx, ny, nz);
        vertex(vertexConsumer, pose, x2, y2, z2, 1, v0, alpha, light, overlay, nx, ny, nz);
        vertex(vertexConsumer, pose, x3, y3, z3, 0, v0, alpha, light, overlay, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vertexConsumer, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, int alpha,
                               int light, int overlay, float nx, float ny, float nz) {
        // White vertex colour, so the texture shows untinted and only alpha varies.
        vertexConsumer.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
