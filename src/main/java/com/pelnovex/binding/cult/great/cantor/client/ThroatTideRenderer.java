/*
 * Draws a free-standing tide entity as a TideSurface disc with a fixed 6-block reach, its own tick
 * time and id as seed, alpha scaled to 0.85, and no shadow. shouldRender widens the entity's box
 * by 6 blocks sideways and 3.6 up and down so the disc stays drawn while its edge is on screen
 * even if the small box is not.
 */
package com.pelnovex.binding.cult.great.cantor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.cult.great.cantor.ThroatTide;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class ThroatTideRenderer extends EntityRenderer<ThroatTide> {
	public ThroatTideRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.0F;
	}

	@Override
	public void render(ThroatTide tide, float entityYaw, float partialTick, PoseStack pose,
					   MultiBufferSource buffers, int light) {
		TideSurface.draw(pose, buffers, 6.0F, tide.surface(partialTick),
				tide.tickCount + partialTick, 0.85F, tide.getId());
	}

	@Override
	public boolean shouldRender(ThroatTide tide, Frustum frustum,
								double camX, double camY, double camZ) {
		return frustum.isVisible(tide.getBoundingBox().inflate(6.0, 3.6F, 6.0));
	}

	@Override
	public ResourceLocation getTextureLocation(ThroatTide tide) {
		return ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/cantor/tide.png");
	}
}
