package com.pelnovex.binding.cult.great.cantor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A rippling disc of water: a translucent water sheet with a layer of emissive glint lines
 * drawn through {@link Glow} just above it.
 */
public final class TideSurface {
	private TideSurface() {
	}

	private static final ResourceLocation SHEET = ResourceLocation.fromNamespaceAndPath(
			"binding", "textures/entity/cantor/tide.png");
	private static final ResourceLocation GLINT = ResourceLocation.fromNamespaceAndPath(
			"binding", "textures/entity/cantor/tide_glint.png");

	private static final int RINGS = 10;
	private static final int ROUND = 56;
	private static final float R = 0.36F, G = 0.78F, B = 0.72F;

	/** Water sheet, then glint lines over it. {@code fade} scales every alpha. */
	public static void draw(PoseStack pose, MultiBufferSource buffers, float reach, float surface,
							float time, float fade, int seed) {
		// Nothing is drawn for a surface at or below zero, a reach of 0.1 or less, or no fade.
		if (surface <= 0.0F || reach <= 0.1F || fade <= 0.0F) {
			return;
		}
		// Both layers share the current pose, so they stay aligned.
		PoseStack.Pose last = pose.last();
		sheet(last, buffers.getBuffer(RenderType.entityTranslucent(SHEET)), reach, surface, time, fade, seed);
		glints(last, buffers.getBuffer(Glow.type(GLINT)), reach, surface, time, fade, seed, Glow.pack());
	}

	/** Height offset: two travelling ripples plus an outward-moving ring ripple. */
	static float wave(float r, float a, float time, int seed) {
		// The first two ripples follow x and z, so they sweep across the disc; the third follows r
		// and, as time grows, its crests move outward. Heights vary by at most 0.18.
		float x = r * Mth.cos(a), z = r * Mth.sin(a);
		return 0.07F * Mth.sin(x * 0.9F + time * 0.07F + seed)
				+ 0.06F * Mth.sin(z * 1.1F - time * 0.055F + seed * 0.7F)
				+ 0.05F * Mth.sin(r * 1.6F - time * 0.12F);
	}

	/** The water sheet, more opaque and brighter toward the rim. */
	public static void sheet(PoseStack.Pose last, VertexConsumer vc, float reach, float surface,
							 float time, float fade, int seed) {
		for (int ring = 0; ring < RINGS; ring++) {
			// Reach 6 gives rings 0.6 wide; ring 0 starts at r = 0, so its quads collapse to
			// triangles at the centre.
			float r0 = reach * ring / RINGS, r1 = reach * (ring + 1) / RINGS;
			for (int i = 0; i < ROUND; i++) {
				// Each segment spans 2π/56 of the circle.
				float a0 = Mth.TWO_PI * i / ROUND, a1 = Mth.TWO_PI * (i + 1) / ROUND;
				// Inner-outer-outer-inner order closes each quad around its cell.
				sheetVertex(vc, last, r0, a0, surface, reach, time, seed, fade);
				sheetVertex(vc, last, r1, a0, surface, reach, time, seed, fade);
				sheetVertex(vc, last, r1, a1, surface, reach, time, seed, fade);
				sheetVertex(vc, last, r0, a1, surface, reach, time, seed, fade);
			}
		}
	}

	/** The glint lines: faint near the centre, strongest at the rim. */
	public static void glints(PoseStack.Pose last, VertexConsumer vc, float reach, float surface,
							  float time, float fade, int seed, boolean pack) {
		for (int ring = 0; ring < RINGS; ring++) {
			// Same grid as sheet, so glint lines track the water vertices.
			float r0 = reach * ring / RINGS, r1 = reach * (ring + 1) / RINGS;
			for (int i = 0; i < ROUND; i++) {
				float a0 = Mth.TWO_PI * i / ROUND, a1 = Mth.TWO_PI * (i + 1) / ROUND;
				glintVertex(vc, last, r0, a0, surface, reach, time, seed, fade, pack);
				glintVertex(vc, last, r1, a0, surface, reach, time, seed, fade, pack);
				glintVertex(vc, last, r1, a1, surface, reach, time, seed, fade, pack);
				glintVertex(vc, last, r0, a1, surface, reach, time, seed, fade, pack);
			}
		}
	}

	private static void sheetVertex(VertexConsumer vc, PoseStack.Pose pose, float r, float a,
									float surface, float reach, float time, int seed, float fade) {
		float x = r * Mth.cos(a), z = r * Mth.sin(a);
		float y = surface + wave(r, a, time, seed);
		float edge = r / reach;                              // 0 at the centre, 1 at the rim
		// Alpha climbs from 0.26 at the centre to 0.48 at the rim, and brightness from 0.85 to
		// 1.0.
		float alpha = (0.26F + 0.22F * edge * edge) * fade;
		float lit = 0.85F + 0.15F * edge;
		vc.addVertex(pose, x, y, z)
				.setColor(R * lit, G * lit, B * lit, alpha)
				.setUv(x * 0.22F + time * 0.004F, z * 0.22F)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(LightTexture.FULL_BRIGHT)
				.setNormal(pose, 0.0F, 1.0F, 0.0F);
	}

	private static void glintVertex(VertexConsumer vc, PoseStack.Pose pose, float r, float a,
									float surface, float reach, float time, int seed, float fade,
									boolean pack) {
		float x = r * Mth.cos(a), z = r * Mth.sin(a);
		float y = surface + wave(r, a, time, seed) + 0.01F;
		float edge = r / reach;
		// The sixth power keeps glints near 0.16 for most of the disc, e.g. 0.165 at half reach,
		// then rises to 0.5 at the rim.
		float k = (0.16F + 0.34F * (float) Math.pow(edge, 6)) * fade;
		// Colour carries the strength with alpha fixed at 1; the UVs drift diagonally over time.
		Glow.vertex(vc, pose, x, y, z, R * k, G * k, B * k, 1.0F,
				x * 0.16F - time * 0.006F, z * 0.16F + time * 0.004F, pack);
	}
}
