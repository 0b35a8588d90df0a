/*
 * Renders the pendulum as an ordinary mob with the baked pendulum model and a 0.7 shadow, and adds
 * a glow texture as a second pass over the skin.
 */
package com.pelnovex.binding.endoftimes.kin.client;

import com.pelnovex.binding.endoftimes.kin.PendulumEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

public class PendulumRenderer extends MobRenderer<PendulumEntity, PendulumModel> {
    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/voidkin/pendulum.png");
    private static final RenderType GLOW = RenderType.eyes(ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/voidkin/pendulum_glow.png"));

    public PendulumRenderer(EntityRendererProvider.Context context) {
        super(context, new PendulumModel(context.bakeLayer(PendulumModel.LAYER)), 0.7F);

        // The eyes render type draws the glow texture without the world light, so its pixels stay
        // bright in darkness; overriding renderType points the layer at GLOW.
        this.addLayer(new EyesLayer<>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(PendulumEntity pendulum) {
        return SKIN;
    }
}
