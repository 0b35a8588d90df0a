package com.pelnovex.binding.camp.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.camp.CultAltarBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * The altar's offering: the relic hangs over the stone, bobbing and turning
 * slowly. While a rite runs, a ring in the cult's colour lies around the altar,
 * a halo forms behind the relic, and the relic lifts, spins faster and grows as
 * the rite progresses.
 *
 * <p>The halo and ring are drawn here as plain two-sided quads.
 */
public class CultAltarRenderer implements BlockEntityRenderer<CultAltarBlockEntity> {

	private static final ResourceLocation HALO =
			ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/camp/rite_halo.png");
	private static final ResourceLocation RING =
			ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/camp/rite_ring.png");

	private final ItemRenderer items;

	public CultAltarRenderer(BlockEntityRendererProvider.Context context) {
		this.items = context.getItemRenderer();
	}

	@Override
	public void render(CultAltarBlockEntity altar, float partialTick, PoseStack pose,
	                   MultiBufferSource buffers, int light, int overlay) {
		Level level = altar.getLevel();
		ItemStack offering = altar.getOffering();
		int rite = altar.riteTicks();
		float ticks = rite >= 0 ? rite + partialTick : -1;          // -1 = at rest
		float time = altar.clientTicks + partialTick;
		float progress = ticks < 0 ? 0 : Mth.clamp(ticks / 800.0F, 0, 1);
		Vector3f colour = altar.cult().colour();

		// The ring needs no offering: it is drawn before the offering is checked.
		if (ticks >= 0) drawRing(pose, buffers, colour, progress, time);

		if (offering.isEmpty()) return;

		double height = CultAltarBlockEntity.offeringHeight(ticks) + Mth.sin(time * 0.08F) * 0.04F;
		float spin = time * 1.4F + (ticks >= 0 ? 900 * progress * progress : 0);

		pose.pushPose();
		pose.translate(0.5, height, 0.5);

		if (ticks >= 0) drawHalo(pose, buffers, colour, progress, time);

		pose.mulPose(Axis.YP.rotationDegrees(spin));
		float scale = 1.1F + 0.25F * progress;
		pose.scale(scale, scale, scale);

		items.renderStatic(offering, ItemDisplayContext.GROUND, ticks >= 0 ? 0xF000F0 : light,
				OverlayTexture.NO_OVERLAY, pose, buffers, level, (int) altar.getBlockPos().asLong());
		pose.popPose();
	}

	/**
	 * The glow around the relic: a billboard of the altar's own colour that grows,
	 * brightens and pulses faster as the rite progresses.
	 */
	private static void drawHalo(PoseStack pose, MultiBufferSource buffers, Vector3f colour,
	                             float progress, float time) {
		float size = 0.45F + 0.75F * progress + 0.06F * Mth.sin(time * (0.2F + 0.4F * progress));
		int alpha = (int) (255 * Mth.clamp(0.25F + 0.6F * progress, 0, 1));

		pose.pushPose();
		// Always facing the camera, whatever way the relic is turning.
		pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());

		VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(HALO));
		quad(vc, pose.last(),
				new float[] { -size, -size, 0, size, -size, 0, size, size, 0, -size, size, 0 },
				colour, alpha, 0, 0, 1);
		pose.popPose();
	}

	/** A flat ring lying around the altar. */
	private static void drawRing(PoseStack pose, MultiBufferSource buffers, Vector3f colour,
	                             float progress, float time) {
		// Fades in with the rite's progress, flickering slightly; skipped while
		// it is still too faint to see.
		int alpha = (int) (255 * Mth.clamp(progress * (0.8F + 0.2F * Mth.sin(time * 0.25F)), 0, 1));
		if (alpha < 4) return;

		float r = 3.9F;
		float y = 0.04F; // fractionally proud, or it z-fights its own stone face

		VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(RING));
		quad(vc, pose.last(),
				new float[] { 0.5F - r, y, 0.5F - r, 0.5F + r, y, 0.5F - r,
						0.5F + r, y, 0.5F + r, 0.5F - r, y, 0.5F + r },
				colour, alpha, 0, 1, 0);
	}

	/**
	 * A two-sided quad, so it is there from whichever way the camera is looking.
	 * Drawn without overlay and at full brightness.
	 */
	private static void quad(VertexConsumer vc, PoseStack.Pose pose, float[] xyz, Vector3f colour,
	                         int alpha, float nx, float ny, float nz) {
		float[][] uv = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
		int r = (int) (colour.x() * 255);
		int g = (int) (colour.y() * 255);
		int b = (int) (colour.z() * 255);

		for (int side = 0; side < 2; side++) {
			for (int k = 0; k < 4; k++) {
				int i = side == 0 ? k : 3 - k; // second face wound the other way round
				vc.addVertex(pose, xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2])
						.setColor(r, g, b, alpha)
						.setUv(uv[i][0], uv[i][1])
						.setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(0xF000F0)
						.setNormal(pose, nx, ny, nz);
			}
		}
	}

	@Override
	public AABB getRenderBoundingBox(CultAltarBlockEntity altar) {
		// Wide enough for the ring and the raised offering, so neither is culled
		// while still on screen.
		return new AABB(altar.getBlockPos()).inflate(4.5, 2, 4.5);
	}
}
