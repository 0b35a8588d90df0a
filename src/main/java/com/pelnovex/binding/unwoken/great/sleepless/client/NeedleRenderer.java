/*
 * Draws the needle projectile through the vanilla arrow renderer and changes only the texture it
 * binds.
 */
package com.pelnovex.binding.unwoken.great.sleepless.client;

import com.pelnovex.binding.unwoken.great.sleepless.SleeplessNeedle;

import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** The needle in flight — drawn as the stock arrow model. */
public class NeedleRenderer extends ArrowRenderer<SleeplessNeedle> {

    /**
     * One shared texture is returned for every needle, because the chosen texture never depends on
     * the entity's state.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/sleepless/needle.png");

    public NeedleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(SleeplessNeedle entity) {
        return TEXTURE;
    }
}
