/*
 * Draws the hourmantis using HourmantisModel baked from its layer, with a shadow radius of 0.55
 * and the SKIN texture. An EyesLayer then redraws the model with the GLOW render type, so the glow
 * texture shows over the skin regardless of lighting.
 */
package com.pelnovex.binding.endoftimes.kin.client;

import com.pelnovex.binding.endoftimes.kin.HourmantisEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the hourmantis with an emissive glow layer on top of its skin.
 */
public class HourmantisRenderer extends MobRenderer<HourmantisEntity, HourmantisModel> {

    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/voidkin/hourmantis.png");
    private static final RenderType GLOW =
            RenderType.eyes(ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/voidkin/hourmantis_glow.png"));

    public HourmantisRenderer(EntityRendererProvider.Context context) {
        super(context, new HourmantisModel(context.bakeLayer(HourmantisModel.LAYER)), 0.55f);
        // The anonymous subclass only supplies the render type, so the glow reuses the model's
        // pose from that frame.
        addLayer(new EyesLayer<>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(HourmantisEntity mantis) {
        return SKIN;
    }
}
