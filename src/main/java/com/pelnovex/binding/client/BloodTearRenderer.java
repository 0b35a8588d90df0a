package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.entity.BloodTearEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A blood tear: a camera-facing quad carrying a single drop, rocking and
 * stretching over time.
 */
public class BloodTearRenderer extends EntityRenderer<BloodTearEntity> {

	private static final ResourceLocation TEXTURE =
			ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/blood_tear.png");

	private static final RenderType TYPE = RenderType.entityTranslucent(TEXTURE);

	public BloodTearRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public void render(BloodTearEntity tear, float yaw, float partialTick, PoseStack pose,
	                   MultiBufferSource buffers, int light) {
		float time = tear.tickCount + partialTick;

		pose.pushPose();
		// lifted a little off the entity's origin
		pose.translate(0, 0.18F, 0);
		// always square on, whatever way the camera is tipped
		pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
		// a slow rocking of its own
		pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(time * 0.6F) * 8));
		// stretching and squashing as it wobbles
		float wobble = 1 + 0.08F * Mth.sin(time * 1.1F);
		pose.scale(0.5F / wobble, 0.5F * wobble, 0.5F);

		PoseStack.Pose p = pose.last();
		VertexConsumer vc = buffers.getBuffer(TYPE);
		vertex(vc, p, -0.5F, -0.5F, 0, 1, light);
		vertex(vc, p, 0.5F, -0.5F, 1, 1, light);
		vertex(vc, p, 0.5F, 0.5F, 1, 0, light);
		vertex(vc, p, -0.5F, 0.5F, 0, 0, light);

		pose.popPose();
		super.render(tear, yaw, partialTick, pose, buffers, light);
	}

	private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float u, float v, int light) {
		vc.addVertex(p, x, y, 0)
				.setColor(-1) // the texture carries the colouring
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(p, 0, 1, 0);
	}

	@Override
	public ResourceLocation getTextureLocation(BloodTearEntity tear) {
		return TEXTURE;
	}
}
