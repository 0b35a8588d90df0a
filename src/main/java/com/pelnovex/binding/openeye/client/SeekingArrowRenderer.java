/*
 * Draws seeking arrows with the standard arrow renderer, changing only the texture to a fixed
 * binding projectile path.
 */
package com.pelnovex.binding.openeye.client;

import com.pelnovex.binding.openeye.SeekingArrow;

import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renders the seeking arrow with its own texture. */
public class SeekingArrowRenderer extends ArrowRenderer<SeekingArrow> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/projectiles/seeking_arrow.png");

    public SeekingArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(SeekingArrow arrow) {
        // Every seeking arrow gets this same texture, whatever its state.
        return TEXTURE;
    }
}
