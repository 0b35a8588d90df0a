/*
 * Draws each kidney stone by rebuilding a stone mesh into one reused layer every frame, spinning
 * it about two axes and streaming the layer into the cutout buffer for the Stonebearer skin. The
 * spin is driven by tick count plus partial tick, and the base renderer runs last.
 */
package com.pelnovex.binding.viscera.abyss.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.viscera.abyss.KidneyStoneEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

// Renders a kidney stone as a tumbling stone mesh using the Stonebearer stone skin.
public class KidneyStoneRenderer extends EntityRenderer<KidneyStoneEntity> {
	private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath(
			"binding", "textures/entity/stonebearer.png");
	// One persistent layer, cleared and refilled per frame.
	private final Mesh mesh = new Mesh(1);

	public KidneyStoneRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.12f;
	}

	@Override
	public void render(KidneyStoneEntity stone, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
		// Time in ticks including the fraction since the last tick, so the spin advances smoothly
		// between ticks: Y turns 0.23 and X 0.41 radians per tick.
		float t = stone.tickCount + partialTick;
		poseStack.pushPose();
		poseStack.translate(0.0f, 0.15f, 0.0f);
		// Adding the entity id to the Y angle gives stones that spawn together different headings.
		poseStack.mulPose(Axis.YP.rotation(t * 0.23f + stone.getId()));
		poseStack.mulPose(Axis.XP.rotation(t * 0.41f));
		// Every stone this renderer draws shares the layer, so clearing first keeps the previous
		// stone's vertices from being drawn again.
		mesh.clear();
		StonebearerMesh.stone(mesh.layer(0), new V3(), 1.2f, stone.getId() * 0.7f, packedLight);
		MeshDrawer.draw(mesh.layer(0), buffers.getBuffer(RenderType.entityCutout(SKIN)), poseStack.last(), OverlayTexture.NO_OVERLAY);
		poseStack.popPose();
		// This is called after popPose, so the base renderer gets the pose without the lift and
		// tumble.
		super.render(stone, yaw, partialTick, poseStack, buffers, packedLight);
	}

	@Override
	public ResourceLocation getTextureLocation(KidneyStoneEntity stone) {
		return SKIN;
	}
}
