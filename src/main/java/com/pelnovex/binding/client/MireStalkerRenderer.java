/*
 * Draws the mire stalker with a model baked from MireStalkerModel.LAYER, one fixed skin for every
 * stalker and a 0.6 shadow radius. An eyes layer draws a second glow texture over the model.
 */
package com.pelnovex.binding.client;

import com.pelnovex.binding.entity.MireStalkerEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

public class MireStalkerRenderer
        extends MobRenderer<MireStalkerEntity, MireStalkerModel> {

    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/mire_stalker.png");

    /**
     * RenderType.eyes draws this texture without world lighting, so the glow stays bright in the
     * dark.
     */
    private static final RenderType GLOW = RenderType.eyes(
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/mire_stalker_glow.png"));

    public MireStalkerRenderer(EntityRendererProvider.Context context) {
        super(context, new MireStalkerModel(context.bakeLayer(MireStalkerModel.LAYER)), 0.6F);
        addLayer(new EyesLayer<>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(MireStalkerEntity stalker) {
        return SKIN;
    }
}
