/*
 * Draws the amalgam with its skin and two extra passes: a fixed eyes-style glow layer and a
 * mending layer that redraws the model full-bright. The mending layer's strength comes from the
 * entity's mend pulse. While it dies, only the body yaw is applied.
 */
package com.pelnovex.binding.viscera.horrors.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.viscera.horrors.AmalgamEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class AmalgamRenderer extends MobRenderer<AmalgamEntity, AmalgamModel> {

    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/amalgam.png");
    private static final RenderType GLOW =
            RenderType.eyes(ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/amalgam_glow.png"));
    private static final RenderType MEND_GLOW =
            RenderType.eyes(ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/amalgam_mend.png"));

    public AmalgamRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new AmalgamModel(context.bakeLayer(AmalgamModel.LAYER)), 1.5F);
        addLayer(new EyesLayer<AmalgamEntity, AmalgamModel>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }
        });
        addLayer(new MendingLayer(this));
    }

    @Override
    protected void setupRotations(AmalgamEntity amalgam, PoseStack pose, float bob, float yBodyRot, float partialTick, float scale) {
        if (amalgam.deathTime > 0) {
            // Only the body yaw is applied here. This skips the base class's death handling, so
            // the figure stays upright instead of tipping over.
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
        } else {
            super.setupRotations(amalgam, pose, bob, yBodyRot, partialTick, scale);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(AmalgamEntity amalgam) {
        return SKIN;
    }

    /** Relights the whole figure, full-bright, with the strength of the mend pulse. */
    private static final class MendingLayer extends RenderLayer<AmalgamEntity, AmalgamModel> {
        MendingLayer(RenderLayerParent<AmalgamEntity, AmalgamModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, AmalgamEntity amalgam,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            float glow = amalgam.mendPulse(partialTick);
            // Pulses at or below 0.01 skip the extra draw entirely.
            if (glow <= 0.01F) return;
            // Pulses above 1 are capped at 1, so g stays within 0 to 255. For example, a pulse of
            // 0.5 gives g = 127.
            int g = (int)(255 * Math.min(1.0F, glow));
            // 15728880 is full sky and block light, so lighting does not darken the layer. The
            // colour is opaque grey scaled by g, so a pulse of 0.5 draws as 0xFF7F7F7F, about half
            // strength.
            getParentModel().renderToBuffer(pose, buffers.getBuffer(MEND_GLOW),
                    15728880, OverlayTexture.NO_OVERLAY, 0xFF000000 | g << 16 | g << 8 | g);
        }
    }
}
