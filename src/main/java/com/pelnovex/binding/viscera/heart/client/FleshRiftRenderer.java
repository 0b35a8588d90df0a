/*
 * Renders a flesh rift from a FleshRiftShape that is refilled each frame with the rift's age,
 * lifetime and seed and with the camera's position turned into the rift's own yaw frame. The shape
 * then emits four passes through MeshSink lambdas that push each vertex through the current pose.
 * The solid cutout and translucent passes use the world light, while the glow and glimmer passes
 * use eyes render types at full brightness. Void rifts swap all three textures, and nothing is
 * drawn when the shape's scale is zero or less.
 */
package com.pelnovex.binding.viscera.heart.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.viscera.heart.FleshRiftEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/// Paints the flesh rift from its shape: the solid and translucent membrane, then the glow and the glimmer at full
/// brightness. A void rift uses its own set of textures.
public class FleshRiftRenderer extends EntityRenderer<FleshRiftEntity> {
	private static final ResourceLocation TEXTURE = texture("flesh_rift");
	private static final ResourceLocation GLOW = texture("flesh_rift_glow");
	private static final ResourceLocation GLIMMER = texture("flesh_rift_glimmer");
	// The void rift's own palette.
	private static final ResourceLocation VOID_TEXTURE = texture("void_rift");
	private static final ResourceLocation VOID_GLOW = texture("void_rift_glow");
	private static final ResourceLocation VOID_GLIMMER = texture("void_rift_glimmer");

	/**
	 * The one shape per renderer is refilled by update on every render call, so its draw methods
	 * always reflect the rift last updated.
	 */
	private final FleshRiftShape shape = new FleshRiftShape();

	public FleshRiftRenderer(EntityRendererProvider.Context context) {
		super(context);

		this.shadowRadius = 0.0F;
	}

	private static ResourceLocation texture(String name) {
		return ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/" + name + ".png");
	}

	@Override
	public void render(FleshRiftEntity rift, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int light) {
		float age = rift.age(partialTick);
		float yaw = rift.getYRot();

		// The camera's position relative to the rift, turned into the rift's own frame.
		Vec3 eye = this.entityRenderDispatcher.camera.getPosition().subtract(rift.getPosition(partialTick));
		// Rotates the offset by the yaw: x' = x cos + z sin, z' = -x sin + z cos. At yaw 90 an eye
		// offset of (1, y, 0) becomes (0, y, -1).
		float r = yaw * Mth.DEG_TO_RAD;
		float c = Mth.cos(r);
		float s = Mth.sin(r);

		this.shape.update(
				age,
				rift.lifetime(),
				rift.seed(),
				(float) (eye.x * c + eye.z * s),
				(float) eye.y,
				(float) (-eye.x * s + eye.z * c),
				age);

		// Returning before the push means no pop is owed.
		if (this.shape.scale() <= 0.0F) {
			return;
		}

		poseStack.pushPose();
		// Turns the pose by the negative yaw, matching the frame in which the eye offset was
		// handed to the shape.
		poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));

		PoseStack.Pose p = poseStack.last();

		boolean isVoid = rift.isVoid();
		ResourceLocation texture = isVoid ? VOID_TEXTURE : TEXTURE;

		VertexConsumer solid = buffer.getBuffer(RenderType.entityCutoutNoCull(texture));
		this.shape.drawSolid(sink(solid, p, light));
		VertexConsumer translucent = buffer.getBuffer(RenderType.entityTranslucent(texture));
		this.shape.drawTranslucent(sink(translucent, p, light));

		// The glow and the glimmer are drawn at full brightness.
		VertexConsumer glow = buffer.getBuffer(RenderType.eyes(isVoid ? VOID_GLOW : GLOW));
		this.shape.drawGlow(sink(glow, p, LightTexture.FULL_BRIGHT));
		VertexConsumer glimmer = buffer.getBuffer(RenderType.eyes(isVoid ? VOID_GLIMMER : GLIMMER));
		this.shape.drawGlimmer(sink(glimmer, p, LightTexture.FULL_BRIGHT));

		poseStack.popPose();

		// Called after the pop, so whatever the base renderer draws uses the unturned pose.
		super.render(rift, entityYaw, partialTick, poseStack, buffer, light);
	}

	/// Lifts the painter's vertex through the pose.
	private static MeshSink sink(VertexConsumer vc, PoseStack.Pose pose, int light) {
		// Positions go through the pose matrix and normals through its normal matrix; every vertex
		// gets no overlay.
		return (x, y, z, u, v, argb, nx, ny, nz) -> vc.addVertex(pose, x, y, z).setColor(argb).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
	}

	/// The rift is never lit dimmer than block light 12.
	@Override
	protected int getBlockLightLevel(FleshRiftEntity entity, BlockPos pos) {
		// A block light of 5 is raised to 12, while 15 stays 15.
		return Math.max(12, super.getBlockLightLevel(entity, pos));
	}

	@Override
	public ResourceLocation getTextureLocation(FleshRiftEntity rift) {
		return rift.isVoid() ? VOID_TEXTURE : TEXTURE;
	}
}
