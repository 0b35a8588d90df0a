/*
 * Draws the thrall as a mob with a fixed skin and adds layers for armor, its head item, elytra,
 * held items and a glow pass. The glow layer redraws the whole model at full brightness each frame
 * in a colour taken from the trait, pulsing with the entity's age.
 */
package com.pelnovex.binding.thrall.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.thrall.ThrallEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Renders the thrall with armor, head item, elytra and held-item layers, plus a glow layer tinted by
 * its trait colour.
 */
public class ThrallRenderer extends MobRenderer<ThrallEntity, ThrallModel> {
    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/thrall/thrall.png");
    /**
     * Built once and shared by every thrall rendered.
     */
    private static final RenderType GLOW = RenderType.eyes(ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/thrall/thrall_glow.png"));

    public ThrallRenderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius.
        super(context, new ThrallModel(context.bakeLayer(ThrallModel.LAYER)), 0.5f);
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.bakeLayer(ThrallModel.INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ThrallModel.OUTER_ARMOR)),
                context.getModelManager()));
        addLayer(new ThrallHeadLayer(this, context.getModelSet(), context.getItemInHandRenderer()));
        addLayer(new ElytraLayer<>(this, context.getModelSet()));
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        // The glow layer is added last.
        addLayer(new Eyes(this));
    }

    @Override
    public ResourceLocation getTextureLocation(ThrallEntity thrall) {
        return SKIN;
    }

    /**
     * Full-bright glow pass over the model, tinted by the trait colour and pulsing slowly.
     */
    private static final class Eyes extends RenderLayer<ThrallEntity, ThrallModel> {
        Eyes(RenderLayerParent<ThrallEntity, ThrallModel> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, ThrallEntity thrall,
                           float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            if (thrall.isInvisible()) {
                return; // no glow while invisible
            }
            // The tint packs red, green and blue in bits 16 to 23, 8 to 15 and 0 to 7.
            int tint = thrall.trait().color();
            // Brightness pulses slowly around one half.
            float strength = 0.5f + 0.08f * Mth.sin(ageInTicks * 0.09f);
            // channel masks the low byte, so the shifts pick out red and green.
            int r = channel(tint >> 16, strength);
            int g = channel(tint >> 8, strength);
            int b = channel(tint, strength);
            // The model is drawn at full brightness with no damage overlay and full alpha.
            getParentModel().renderToBuffer(pose, buffers.getBuffer(GLOW), LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, FastColor.ARGB32.color(0xFF, r, g, b));
        }

        private static int channel(int tint, float strength) {
            // Maps a 0 to 255 channel into 157.45 to 241.6 before scaling; at strength 0.5 a zero
            // channel gives 78 and 255 gives 120, and the result is clamped to 0 to 255.
            return Mth.clamp((int) ((157.45f + 0.33f * (tint & 0xFF)) * strength), 0, 255);
        }
    }
}
