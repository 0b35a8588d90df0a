package com.pelnovex.binding.camp.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.camp.RiteTearEntity;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.viscera.heart.client.FleshRiftShape;
import com.pelnovex.binding.viscera.heart.client.MeshSink;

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

/**
 * The rift: the {@link FleshRiftShape} body, drawn in four passes (solid,
 * translucent, glow and glimmer) under one shared pose, so every pass lines up.
 */
public class RiteTearRenderer extends EntityRenderer<RiteTearEntity> {

	private final FleshRiftShape shape = new FleshRiftShape();

	public RiteTearRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0;
	}

	/** textures/entity/{void,deep,flesh}_rift*.png, by cult. */
	private static ResourceLocation[] textures(Cult cult) {
		String kind = switch (cult) {
			case WATCHFUL -> "void";
			case DROWNED -> "deep";
			case FLESH_WED -> "flesh";
		};
		return new ResourceLocation[] {
				texture(kind + "_rift"),
				texture(kind + "_rift_glow"),
				texture(kind + "_rift_glimmer"),
		};
	}

	private static ResourceLocation texture(String name) {
		return ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/" + name + ".png");
	}

	@Override
	public void render(RiteTearEntity tear, float entityYaw, float partialTick, PoseStack pose,
	                   MultiBufferSource buffers, int light) {
		float age = tear.age(partialTick);
		float yaw = tear.getYRot();

		// The camera, in rift-local space: the shape is rebuilt every frame
		// against where the viewer stands.
		Vec3 eye = entityRenderDispatcher.camera.getPosition().subtract(tear.getPosition(partialTick));
		float r = yaw * Mth.DEG_TO_RAD;
		float c = Mth.cos(r), s = Mth.sin(r);
		float cx = (float) (eye.x * c + eye.z * s);
		float cz = (float) (-eye.x * s + eye.z * c);
		shape.update(age, tear.lifetime(), tear.seed(), cx, (float) eye.y, cz, age);

		if (shape.scale() <= 0) return;

		pose.pushPose();
		pose.mulPose(Axis.YP.rotationDegrees(-yaw));

		// Shared by all four sinks.
		PoseStack.Pose p = pose.last();
		ResourceLocation[] t = textures(tear.cult());

		shape.drawSolid(sink(buffers.getBuffer(RenderType.entityCutoutNoCull(t[0])), p, light));
		shape.drawTranslucent(sink(buffers.getBuffer(RenderType.entityTranslucent(t[0])), p, light));
		shape.drawGlow(sink(buffers.getBuffer(RenderType.eyes(t[1])), p, LightTexture.FULL_BRIGHT));
		shape.drawGlimmer(sink(buffers.getBuffer(RenderType.eyes(t[2])), p, LightTexture.FULL_BRIGHT));

		pose.popPose();
		super.render(tear, entityYaw, partialTick, pose, buffers, light);
	}

	/** One vertex, with the overlay always neutralised. */
	private static MeshSink sink(VertexConsumer vc, PoseStack.Pose p, int light) {
		return (x, y, z, u, v, argb, nx, ny, nz) -> vc.addVertex(p, x, y, z)
				.setColor(argb)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(p, nx, ny, nz);
	}

	/**
	 * Keeps the tear lit to at least 12 block light, so it does not vanish in
	 * the dark.
	 */
	@Override
	protected int getBlockLightLevel(RiteTearEntity entity, BlockPos pos) {
		return Math.max(12, super.getBlockLightLevel(entity, pos));
	}

	@Override
	public ResourceLocation getTextureLocation(RiteTearEntity tear) {
		return textures(tear.cult())[0];
	}
}
