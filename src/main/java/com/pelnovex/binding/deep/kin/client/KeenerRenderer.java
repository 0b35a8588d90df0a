/*
 * Draws the entity with a KeenerModel baked from its layer key, scaled up by SCALE, with a fixed
 * skin. It adds an emissive layer whose brightness comes from glowOf for the entity's state and
 * state ticks. The base pass and the glow pass share one model instance, so the glow pass draws
 * the pose setupAnim left on it.
 */
package com.pelnovex.binding.deep.kin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.deep.kin.KeenerEntity;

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

public class KeenerRenderer extends MobRenderer<KeenerEntity, KeenerModel> {
    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/deepkin/keener.png");
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/deepkin/keener_glow.png");
    /** Render scale applied on top of the mesh. */
    public static final float SCALE = 1.25F;

    public KeenerRenderer(EntityRendererProvider.Context ctx) {
        // The third argument is the shadow radius, 1.1.
        super(ctx, new KeenerModel(ctx.bakeLayer(KeenerModel.LAYER)), 1.1F);
        addLayer(new Glow(this));
    }

    @Override
    protected void scale(KeenerEntity entity, PoseStack pose, float partialTick) {
        // Applied to the pose stack before the model draws; at 1.25, the 16-unit chest box renders
        // 20 units tall.
        pose.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public ResourceLocation getTextureLocation(KeenerEntity entity) {
        return SKIN;
    }

    private static final class Glow extends RenderLayer<KeenerEntity, KeenerModel> {
        Glow(RenderLayerParent<KeenerEntity, KeenerModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           KeenerEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // Uses the same partial tick as setupAnim's state timing, so the glow stays in step
            // with the pose.
            float g = KeenerModel.glowOf(entity.state(), entity.stateTicks(partialTick));
            // Glow below 0.02, including the 0 of states 0 to 2, skips the extra draw entirely.
            if (g <= 0.02F || entity.isInvisible()) return;
            // The eyes render type adds the glow texture onto the frame rather than covering it.
            VertexConsumer buffer = buffers.getBuffer(RenderType.eyes(GLOW));
            // Full-bright light ignores world lighting, and the grey tint of g scales the glow; g
            // 0.5 adds the texture at half strength.
            getParentModel().renderToBuffer(pose, buffer, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, FastColor.ARGB32.colorFromFloat(1.0F, g, g, g));
        }
    }
}
