package com.pelnovex.binding.cult.great.vigil.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.cult.great.vigil.VigilClock;
import com.pelnovex.binding.oldone.client.Glow;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws the clock on the floor: a glowing face, two hands that close in
 * steps as the sweep builds, and - for the full clock, not a watch - a rim
 * wall around it.
 */
public class VigilClockRenderer extends EntityRenderer<VigilClock> {

    private static final ResourceLocation FACE =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/vigil/clockface.png");
    private static final ResourceLocation HAND =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/vigil/clock_hand.png");
    private static final ResourceLocation RIM =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/vigil/fall_ring.png");

    /** rim height at full spread */
    private static final float RIM_HIGH = 0.7f;
    private static final int RIM_PIECES = 48;

    /** number of steps the hands advance in over a full sweep */
    private static final int STEPS = 6;

    public VigilClockRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(VigilClock clock) {
        return FACE;
    }

    @Override
    public boolean shouldRender(VigilClock clock, Frustum frustum, double x, double y, double z) {
        // Only the frustum decides here, and the base renderer's distance check is skipped.
        return frustum.isVisible(clock.getBoundingBoxForCulling());
    }

    @Override
    public void render(VigilClock clock, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float spread = clock.spreading(partialTick);
        float sweep = clock.sweep(partialTick);
        float fade = clock.fade(partialTick);
        // Nothing is drawn once fully faded or before it has spread, including what super.render
        // would add.
        if (fade >= 1f || spread <= 0f) {
            return;
        }
        float r = clock.radius() * spread;
        boolean struck = clock.struck();
        // brightens as the sweep builds, and goes full once struck
        float glow = (0.5f + 0.35f * sweep * sweep) * (1f - fade);
        if (struck) {
            glow = Math.max(glow, (1f - fade) * 1f);
        }
        boolean pack = Glow.pack();

        // This is popped before super.render, so that call sees the unrotated pose.
        pose.pushPose();
        // float it just over the platform so it can never z-fight the floor
        pose.translate(0f, 0.04f, 0f);
        // turn to the clock's own yaw
        pose.mulPose(Axis.YP.rotationDegrees(-clock.getYRot()));
        PoseStack.Pose mat = pose.last();

        // a watch is tinted slightly paler than the full clock
        float cr = 1f;
        float cg = clock.watch() ? 0.86f : 0.80f;
        float cb = clock.watch() ? 0.56f : 0.46f;

        // the face - one flat quad
        VertexConsumer face = buffers.getBuffer(Glow.type(FACE));
        vertex(face, mat, -r, 0f, -r, cr * glow, cg * glow, cb * glow, 0f, 0f, pack);
        vertex(face, mat, -r, 0f, r, cr * glow, cg * glow, cb * glow, 0f, 1f, pack);
        vertex(face, mat, r, 0f, r, cr * glow, cg * glow, cb * glow, 1f, 1f, pack);
        vertex(face, mat, r, 0f, -r, cr * glow, cg * glow, cb * glow, 1f, 0f, pack);

        // the hands - two, mirrored either side, closing toward the centreline;
        // they advance one step at a time, each step snapping in quickly
        int k = Math.min(STEPS, (int) Math.floor(sweep * STEPS));
        float frac = sweep * STEPS - k;
        // Each step completes in its first quarter, then holds. Example: sweep 0.54 gives 3.24
        // steps, k = 3, frac 0.24, so stepped = 3.96 / 6 = 0.66.
        float stepped = k >= STEPS ? 1f : (k + Math.min(1f, frac * 4f)) / STEPS;
        float handGlow = Math.min(1f, glow * 1.3f);
        VertexConsumer hand = buffers.getBuffer(Glow.type(HAND));
        for (int side = -1; side <= 1; side += 2) {
            // Each hand starts 90 degrees off the centreline and reaches it when stepped is 1.
            float a = side * (float) (Math.PI / 2) * (1f - stepped);
            hand(hand, mat, a, r * 0.86f, 0.12f * spread, cr * handGlow, cg * handGlow, cb * handGlow, pack);
        }

        // the rim wall, only for the full clock
        if (!clock.watch()) {
            rim(buffers.getBuffer(Glow.type(RIM)), mat, r, spread, cr * glow * 0.6f, cg * glow * 0.6f, cb * glow * 0.6f, pack);
        }

        pose.popPose();
        super.render(clock, yaw, partialTick, pose, buffers, light);
    }

    private void rim(VertexConsumer vc, PoseStack.Pose mat, float r, float spread, float red, float green, float blue, boolean pack) {
        // The rim grows in height as well as radius with spread.
        float high = RIM_HIGH * spread;
        for (int i = 0; i < RIM_PIECES; i++) {
            float a0 = i * (2f * (float) Math.PI) / RIM_PIECES;
            float a1 = (i + 1) * (2f * (float) Math.PI) / RIM_PIECES;
            float x0 = Mth.cos(a0) * r;
            float z0 = Mth.sin(a0) * r;
            float x1 = Mth.cos(a1) * r;
            float z1 = Mth.sin(a1) * r;
            // the top edge fades to black
            float u0 = i * 8f / RIM_PIECES;
            float u1 = (i + 1) * 8f / RIM_PIECES;
            vertex(vc, mat, x0, 0f, z0, red, green, blue, u0, 0f, pack);
            vertex(vc, mat, x1, 0f, z1, red, green, blue, u1, 0f, pack);
            vertex(vc, mat, x1, high, z1, 0f, 0f, 0f, u1, 1f, pack);
            vertex(vc, mat, x0, high, z0, 0f, 0f, 0f, u0, 1f, pack);
        }
    }

    private void hand(VertexConsumer vc, PoseStack.Pose mat, float a, float length, float width, float r, float g, float b, boolean pack) {
        float dx = Mth.sin(a);
        float dz = Mth.cos(a);
        // (sx, sz) is perpendicular to the hand. The base spans twice the width, and the tip 0.3
        // of that, giving a taper.
        float sx = dz * width;
        float sz = -dx * width;
        // Just above the face at y 0, so the hands do not z-fight it.
        float y = 0.015f;
        vertex(vc, mat, -sx, y, -sz, r, g, b, 0f, 1f, pack);
        vertex(vc, mat, dx * length - sx * 0.3f, y, dz * length - sz * 0.3f, r, g, b, 0f, 0f, pack);
        vertex(vc, mat, dx * length + sx * 0.3f, y, dz * length + sz * 0.3f, r, g, b, 1f, 0f, pack);
        vertex(vc, mat, sx, y, sz, r, g, b, 1f, 1f, pack);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose mat, float x, float y, float z,
                               float r, float g, float b, float u, float v, boolean pack) {
        // Alpha is always 1, so dimming is done through the colour alone.
        Glow.vertex(vc, mat, x, y, z, r, g, b, 1f, u, v, pack);
    }
}
