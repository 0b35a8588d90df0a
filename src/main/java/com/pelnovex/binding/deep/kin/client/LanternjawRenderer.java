/*
 * Draws the lanternjaw with the model baked from LanternjawModel.LAYER and its base skin, then
 * adds an emissive glow pass. The shadow is switched off while the entity reports itself buried.
 * The death flip is disabled because poseOf blends its own death pose. The glow layer reads its
 * brightness from LanternjawModel.glowOf each frame and skips drawing when it is nearly dark.
 */
package com.pelnovex.binding.deep.kin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.deep.kin.LanternjawEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

public class LanternjawRenderer extends MobRenderer<LanternjawEntity, LanternjawModel> {
    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/deepkin/lanternjaw.png");
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/deepkin/lanternjaw_glow.png");

    public LanternjawRenderer(EntityRendererProvider.Context context) {
        // 0.9 is the shadow radius, which render restores whenever the creature is not buried.
        super(context, new LanternjawModel(context.bakeLayer(LanternjawModel.LAYER)), 0.9f);
        addLayer(new Glow(this));
    }

    /** Buried, it casts no shadow. */
    @Override
    public void render(LanternjawEntity entity, float yaw, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Set on every frame because shadowRadius is a single field that the super call reads.
        this.shadowRadius = entity.isBuried() ? 0f : 0.9f;
        super.render(entity, yaw, partialTicks, pose, buffers, light);
    }

    /** No flip-over on death; the model poses its own death. */
    @Override
    protected float getFlipDegrees(LanternjawEntity entity) {
        return 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(LanternjawEntity entity) {
        return SKIN;
    }

    /** Fullbright emissive layer, its brightness taken from {@link LanternjawModel#glowOf}. */
    private static final class Glow extends RenderLayer<LanternjawEntity, LanternjawModel> {
        Glow(RenderLayerParent<LanternjawEntity, LanternjawModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           LanternjawEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            float g = LanternjawModel.glowOf(entity, partialTick, ageInTicks);
            // Below 0.02 the pass would be invisible, so it is skipped; this also covers state 5,
            // where the glow is 0.
            if (g <= 0.02f) return;

            // The eyes render type draws the glow texture as an emissive overlay on top of the
            // base skin.
            VertexConsumer buffer = buffers.getBuffer(RenderType.eyes(GLOW));
            // 0xF000F0 is packed full block and sky light, so the glow ignores world lighting;
            // brightness comes from tinting RGB by g with alpha 1.
            this.getParentModel().renderToBuffer(pose, buffer, 0xF000F0, OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.colorFromFloat(1f, g, g, g));
        }
    }
}
