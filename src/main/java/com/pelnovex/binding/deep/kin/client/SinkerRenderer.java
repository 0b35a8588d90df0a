/*
 * Renders the sinker with the baked SinkerModel and its skin texture, plus an eyes layer that
 * draws the glow texture through RenderType.eyes. The shadow is turned off each frame while
 * inSwimmable() reports true.
 */
package com.pelnovex.binding.deep.kin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.deep.kin.SinkerEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

public class SinkerRenderer extends MobRenderer<SinkerEntity, SinkerModel> {

	private static final ResourceLocation SKIN =
		ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/deepkin/sinker.png");
	private static final RenderType GLOW = RenderType.eyes(
		ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/deepkin/sinker_glow.png"));

	public SinkerRenderer(EntityRendererProvider.Context ctx) {
		// 0.4 is the starting shadow radius, the same value render restores when the entity is not
		// in a swimmable medium.
		super(ctx, new SinkerModel(ctx.bakeLayer(SinkerModel.LAYER)), 0.4F);
		addLayer(new EyesLayer<>(this) {
			@Override
			public RenderType renderType() {
				return GLOW;
			}
		});
	}

	@Override
	public void render(SinkerEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		// One renderer instance serves every sinker, so the field is set on each call before
		// super.render reads it; otherwise one entity's value would carry over to the next.
		this.shadowRadius = entity.inSwimmable() ? 0.0F : 0.4F;
		super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}

	@Override
	public ResourceLocation getTextureLocation(SinkerEntity entity) {
		return SKIN;
	}
}
