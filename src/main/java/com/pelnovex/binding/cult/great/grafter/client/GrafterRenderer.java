package com.pelnovex.binding.cult.great.grafter.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.cult.great.grafter.GrafterEntity;
import com.pelnovex.binding.cult.great.grafter.Grafts;
import com.pelnovex.binding.oldone.client.Glow;

import net.minecraft.client.renderer.LightTexture;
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
 * <p>The Grafter's body, drawn with its skin and a glowing layer for the seams of its
 * grafts and for its eyes.</p>
 */
public class GrafterRenderer extends MobRenderer<GrafterEntity, GrafterModel> {

    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/grafter/grafter.png");
    private static final RenderType GLOW = RenderType.eyes(ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/grafter/grafter_glow.png"));

    public GrafterRenderer(EntityRendererProvider.Context context) {
        // 1.1 is the shadow radius.
        super(context, new GrafterModel(context.bakeLayer(GrafterModel.LAYER)), 1.1F);
        addLayer(new Seams(this));
    }

    @Override
    public ResourceLocation getTextureLocation(GrafterEntity entity) {
        return SKIN;
    }

    @Override
    protected void setupRotations(GrafterEntity entity, PoseStack pose, float bob,
                                  float yBodyRot, float partialTick, float scale) {
        // A dying Grafter only keeps its facing, without the usual death tilt.
        if (entity.deathTime > 0) {
            // Applies only the yaw step that the base setupRotations would, with the same 180 -
            // yBodyRot facing.
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
        } else {
            super.setupRotations(entity, pose, bob, yBodyRot, partialTick, scale);
        }
    }

    /** How bright one part of the body's markings is this frame, 0 dark to 1 lit. */
    public static float seamStrength(int grafts, int slot, float ageInTicks, float flash, float hunt, float dying) {
        // A steady base glow, raised while hunting, with a slow per-slot pulse.
        float s = 0.42F + 0.14F * hunt + 0.05F * Mth.sin(ageInTicks * 0.11F + slot * 1.7F);
        // A fresh graft pulses brighter and faster.
        if (Grafts.fresh(grafts, slot)) {
            // This replaces the base value rather than adding to it, so hunting does not brighten
            // a fresh graft.
            s = 0.62F + 0.2F * (0.5F + 0.5F * Mth.sin(ageInTicks * 0.35F + slot));
        }
        // Cuts and a recent flash brighten the seam further.
        s += Grafts.cut(grafts, slot) * 0.06F + flash * 0.5F;
        // dying scales everything, flash included, so at dying 0 every seam is dark.
        return Mth.clamp(s * dying, 0.0F, 1.0F);
    }

    /**
     * <p>Draws the seams and the eyes over the skin, in one full-bright pass.</p>
     */
    private static final class Seams extends RenderLayer<GrafterEntity, GrafterModel> {

        Seams(RenderLayerParent<GrafterEntity, GrafterModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, GrafterEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // An invisible Grafter draws no seams or eyes.
            if (entity.isInvisible()) {
                return;
            }
            GrafterModel model = getParentModel();
            float hunt = entity.huntPose(partialTick);
            // The glow fades out over the first 60 ticks of death.
            float dying = entity.deathTime > 0 ? Math.max(0.0F, 1.0F - (entity.deathTime + partialTick) / 60.0F) : 1.0F;
            VertexConsumer vc = buffers.getBuffer(GLOW);
            int grafts = entity.grafts();
            // Only slots 0 to 7 are read, and only slots with a present graft get a seam.
            for (int slot = 0; slot < 8; slot++) {
                if (!Grafts.present(grafts, slot)) {
                    continue;
                }
                float s = seamStrength(grafts, slot, ageInTicks, entity.seamFlash(slot, partialTick), hunt, dying);
                model.renderSeam(slot, pose, vc, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, shade(s));
            }
            // The eyes brighten while hunting and during action 1.
            float eyes = (0.45F + 0.35F * hunt + (entity.action() == 1 ? 0.2F : 0.0F)) * dying;
            model.renderHead(pose, vc, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, shade(eyes));
        }

        /** Turns a strength into an opaque grey colour, adjusted when a glow pack is active. */
        private static int shade(float strength) {
            // The pack adjustment comes before the clamp, so the channel value stays in 0..255.
            // Alpha is always 255.
            float shown = Glow.pack() ? Glow.forPack(strength) : strength;
            int c = (int) (Mth.clamp(shown, 0.0F, 1.0F) * 255.0F);
            return FastColor.ARGB32.color(255, c, c, c);
        }
    }
}
