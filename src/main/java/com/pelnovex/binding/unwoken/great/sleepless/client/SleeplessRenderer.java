package com.pelnovex.binding.unwoken.great.sleepless.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.unwoken.great.sleepless.SleeplessEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Renders the Sleepless, with a glowing eye layer.
 *
 * <p>Hidden while the body is inside; the dead body keeps its facing instead of
 * tipping over, and the eye-glow fades out as it dies.
 */
public class SleeplessRenderer extends MobRenderer<SleeplessEntity, SleeplessModel> {

    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/sleepless/sleepless.png");

    /** The eyes' glow texture, drawn fullbright. */
    private static final RenderType EYES = RenderType.eyes(ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/sleepless/sleepless_glow.png"));

    public SleeplessRenderer(EntityRendererProvider.Context context) {
        super(context, new SleeplessModel(context.bakeLayer(SleeplessModel.LAYER)), 0.5f);
        addLayer(new Eyes(this));
    }

    @Override
    public ResourceLocation getTextureLocation(SleeplessEntity entity) {
        return SKIN;
    }

    @Override
    public void render(SleeplessEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Returning before super.render skips the body and all its layers, eye glow included.
        if (entity.isInside()) return;
        this.shadowRadius = 0.5f;
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** Slain, the body keeps its facing instead of tipping over. */
    @Override
    protected void setupRotations(SleeplessEntity entity, PoseStack poseStack, float bob,
                                  float yBodyRot, float partialTick, float scale) {
        // For the dying body the parent's rotations are replaced outright, so the death tip-over
        // is never applied; only the body yaw is turned.
        if (entity.deathTime > 0) {
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - yBodyRot));
        } else {
            super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
        }
    }

    /**
     * The eye glow: a fullbright second pass with the glow texture, brighter
     * with the hunt pose and fading out over 40 ticks of dying.
     */
    private static final class Eyes
            extends RenderLayer<SleeplessEntity, SleeplessModel> {

        Eyes(RenderLayerParent<SleeplessEntity, SleeplessModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                           SleeplessEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float bob, float headYaw, float headPitch) {
            // Invisible, the glow is skipped too.
            if (entity.isInvisible()) return;
            float hunt = entity.huntPose(partialTick);
            // A slow pulse at rest; steady and brighter when it hunts.
            float eye = 0.38f + 0.32f * hunt + 0.06f * Mth.sin(bob * 0.23f) * (1.0f - hunt);
            if (entity.deathTime > 0) {
                // Linear fade: at deathTime 20 the glow is at half, and from 40 on it is zero.
                eye *= Math.max(0.0f, 1.0f - (entity.deathTime + partialTick) / 40.0f);
            }
            // Kept within 0..1 before it is scaled to a colour channel.
            eye = Mth.clamp(eye, 0.0f, 1.0f);
            // With a glow pack active, the brightness goes through its curve first.
            float lit = Glow.pack() ? Glow.forPack(eye) : eye;
            // For example 0.70 gives channel value 178.
            int c = (int) (lit * 255.0f);
            // 0xF000F0 is full block and sky light, so the glow does not darken with its
            // surroundings.
            getParentModel().renderToBuffer(poseStack, buffer.getBuffer(EYES), 0xF000F0, OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.color(255, c, c, c));
        }
    }
}
