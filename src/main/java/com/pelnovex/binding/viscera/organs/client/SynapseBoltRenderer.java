package com.pelnovex.binding.viscera.organs.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.viscera.organs.SynapseBoltEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Draws an in-flight synapse discharge: a textured plasma halo plus a few fresh, jagged lightning
 * forks crackling randomly around the centre, all billboarded toward the camera.
 */
public class SynapseBoltRenderer extends EntityRenderer<SynapseBoltEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/synapse_bolt.png");
    private static final RenderType GLOW = RenderType.eyes(TEXTURE); // unlit, additive-feeling light

    // atlas regions (columns of the 2-frame sheet)
    private static final float CORE_U0 = 0.0F, CORE_U1 = 0.5F;
    private static final float ARC_U0 = 0.5F, ARC_U1 = 1.0F;

    private static final int ARCS = 4;     // forks crackling per frame
    private static final int ARC_STEPS = 5; // zigzag vertices per fork

    /**
     * Reseeded before every use, so its state never carries over between frames.
     */
    private final RandomSource crackle = RandomSource.create();

    public SynapseBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(SynapseBoltEntity bolt, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float time = bolt.tickCount + partialTick;
        pose.pushPose();
        pose.translate(0, bolt.getBbHeight() * 0.5F, 0);
        // After this rotation, anything drawn in the local xy-plane faces the camera.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation()); // billboard to the camera

        var p = pose.last();
        VertexConsumer vc = buffers.getBuffer(GLOW);

        // plasma halo: lavender over a white core, gently breathing
        float halo = 0.42F + 0.05F * Mth.sin(time * 2.3F) + 0.03F * Mth.sin(time * 5.1F);
        quad(p, vc, halo, 0xFF9A8CC8);
        // Drawn after the lavender quad at 55% of its size.
        quad(p, vc, halo * 0.55F, 0xFFFFFFFF);

        // a few fresh forks lashing randomly out from centre, regenerated every other tick
        crackle.setSeed(bolt.getId() * 341L + bolt.tickCount / 2);
        for (int a = 0; a < ARCS; a++) {
            float angle = crackle.nextFloat() * (float) (Math.PI * 2);
            // Each fork reaches between 0.35 and 0.7 from the centre.
            float reach = 0.35F + crackle.nextFloat() * 0.35F;
            float x0 = 0, y0 = 0;
            for (int s = 1; s <= ARC_STEPS; s++) {
                // The direction wanders up to ±0.7 radians at each step, which gives the zigzag.
                angle += (crackle.nextFloat() - 0.5F) * 1.4F;
                float r = reach * s / ARC_STEPS;
                float x1 = Mth.cos(angle) * r, y1 = Mth.sin(angle) * r;
                // The fork tapers from 0.0308 at the first step to 0.014 at the tip.
                float w = 0.035F * (1.0F - 0.6F * s / ARC_STEPS);
                int color = s == ARC_STEPS ? 0xFF8C78D8 : 0xFFD8F0FF; // violet tip, pale blue near centre
                segment(p, vc, x0, y0, x1, y1, w, color);
                x0 = x1;
                y0 = y1;
            }
        }
        pose.popPose();
        // Called after popPose so the base renderer works with the unrotated pose.
        super.render(bolt, yaw, partialTick, pose, buffers, light);
    }

    private static void quad(PoseStack.Pose p, VertexConsumer vc, float r, int argb) {
        vertex(p, vc, -r, -r, CORE_U0, 1, argb);
        vertex(p, vc, r, -r, CORE_U1, 1, argb);
        vertex(p, vc, r, r, CORE_U1, 0, argb);
        vertex(p, vc, -r, r, CORE_U0, 0, argb);
    }

    /** One straight, constant-width arc segment between two billboard-plane points. */
    private static void segment(PoseStack.Pose p, VertexConsumer vc, float x0, float y0, float x1, float y1, float w, int argb) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // Avoids dividing by zero when two points coincide.
        if (len < 1.0e-5F) {
            return;
        }
        // A perpendicular offset of length w, so the strip is 2w wide.
        float nx = -dy / len * w;
        float ny = dx / len * w;
        vertex(p, vc, x0 - nx, y0 - ny, ARC_U0, 1, argb);
        vertex(p, vc, x1 - nx, y1 - ny, ARC_U0, 0, argb);
        vertex(p, vc, x1 + nx, y1 + ny, ARC_U1, 0, argb);
        vertex(p, vc, x0 + nx, y0 + ny, ARC_U1, 1, argb);
    }

    private static void vertex(PoseStack.Pose p, VertexConsumer vc, float x, float y, float u, float v, int argb) {
        vc.addVertex(p, x, y, 0.0F)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0) // full brightness: it is the light source
                .setNormal(p, 0.0F, 0.0F, 1.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(SynapseBoltEntity bolt) {
        return TEXTURE;
    }
}
