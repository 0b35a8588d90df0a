package com.pelnovex.binding.oldone.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Edge-glow geometry, drawn as flat coloured quads in GUI space.
 *
 * <p>The band follows the rim of the screen, one strip of quads per edge, and reaches further in
 * near the corners, which turns a rectangle of edge strips into a rounded rectangle with its
 * corners filled in.
 * <ul>
 *   <li><b>band</b>: for each edge a stack of quads running from the rim inward, fading in opacity
 *       as given by a {@link Profile}
 *   <li><b>edgeLine</b>: a line along the inner edge of the band, fading out to either side
 *   <li><b>mark</b>, <b>stroke</b>, <b>ring</b>: simple shapes drawn into the same batch
 *   <li><b>onRim</b>: a direction from the middle of the screen, to the point where it meets the
 *       rim, to put things on the rim
 * </ul>
 */
public final class Rim {

	/**
	 * Rim is a holder for static helpers and has no instances.
	 */
	private Rim() {}

	/** How far in from the rim, in GUI pixels, the band reaches at a point along an edge. */
	@FunctionalInterface
	public interface Depth {
		/**
		 * edge is 0 to 3 for top, right, bottom, left, and along runs 0 to 1 clockwise round the
		 * screen. Negative results count as 0.
		 */
		float at(int edge, float along);
	}

	/** The colour at a point around the rim, the edge index plus the fraction along it. */
	@FunctionalInterface
	public interface Paint { int rgb(float along); }

	/** How opaque the band is from the rim (0) to its inner edge (1). */
	public record Profile(float[] at, float[] alpha) {}

	/** Bright at the rim, fading quickly inward. */
	public static final Profile SOFT = new Profile(
			new float[] {0.0f, 0.30f, 0.65f, 1.0f},
			new float[] {1.0f, 0.50f, 0.17f, 0.0f});

	/** Holds its brightness further in than {@link #SOFT}. */
	public static final Profile BODY = new Profile(
			new float[] {0.0f, 0.55f, 0.88f, 1.0f},
			new float[] {1.0f, 0.72f, 0.42f, 0.0f});

	/** Segments per edge. */
	public static final int STEPS = 24;

	/**
	 * Set by begin and cleared by end, so vertex calls only work between the two.
	 */
	private static BufferBuilder builder;
	private static Matrix4f pose;
	/**
	 * GUI size at the last begin. onRim, Spokes and width() read these, so they are 0 before the
	 * first begin.
	 */
	private static int width;
	private static int height;

	/** How much further the band reaches at the corners. */
	private static final float ROUND = 0.6f;

	public static void begin(GuiGraphics g) {
		// Draws what the GUI has queued so far, so that output is not drawn over this batch later.
		g.flush();
		// The pose is read once here, so transforms pushed after begin do not move the batch.
		pose = g.pose().last().pose();
		width = g.guiWidth();
		height = g.guiHeight();
		builder = Tesselator.getInstance().begin(
				VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
	}

	/** @param light add the colour together instead of blending it, for glow that should only
	 * ever brighten what is behind it. */
	public static void end(boolean light) {
		// build() gives null when no vertex was added, and then no render state is touched.
		// builder is cleared either way, so calling end twice fails on the null builder.
		MeshData mesh = builder.build();
		builder = null;
		if (mesh == null) return;

		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		RenderSystem.enableBlend();
		RenderSystem.disableDepthTest();
		RenderSystem.disableCull();
		if (light) {
			// Additive: the source colour, scaled by its alpha, is added to what is there, so glow
			// can only brighten.
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
					GlStateManager.DestFactor.ONE);
		} else {
			RenderSystem.defaultBlendFunc();
		}

		BufferUploader.drawWithShader(mesh);

		// Leaves blend on with the default function, and cull and depth test on, whatever they
		// were before begin.
		RenderSystem.defaultBlendFunc();
		RenderSystem.enableCull();
		RenderSystem.enableDepthTest();
	}

	/**
	 * Draw the rim, a rounded band around the screen edges that fades inward as the profile gives.
	 *
	 * @param depth how far the band reaches in along each edge
	 * @param paint the colour of the rim around the screen, one unit per edge
	 * @param alpha what the whole rim is dimmed by
	 */
	public static void band(Depth depth, Paint paint, float alpha, Profile profile) {
		// Nearly invisible bands are skipped outright.
		if (alpha <= 0.002f) return;
		Spokes sp = new Spokes(depth);

		for (int edge = 0; edge < 4; edge++) {
			// An edge whose depth never passes 0.01 draws nothing.
			if (!sp.any[edge]) continue;

			for (int i = 0; i < STEPS; i++) {
				// Position round the rim for paint, the edge plus the fraction along it. Edge 1 at
				// step 6 gives 1.25.
				float s0 = edge + i / (float) STEPS;
				float s1 = edge + (i + 1) / (float) STEPS;
				int c0 = paint.rgb(s0);
				int c1 = paint.rgb(s1);

				// One quad per pair of neighbouring profile stops, so SOFT gives 3 rows and 24 × 3
				// = 72 quads per edge. alpha needs at least as many entries as at, and fewer than
				// two stops draw nothing.
				for (int k = 0; k + 1 < profile.at.length; k++) {
					float fa = profile.at[k];
					float fb = profile.at[k + 1];
					float aa = alpha * profile.alpha[k];
					float ab = alpha * profile.alpha[k + 1];

					vertex(sp.x(edge, i, fa), sp.y(edge, i, fa), c0, aa);
					vertex(sp.x(edge, i + 1, fa), sp.y(edge, i + 1, fa), c1, aa);
					vertex(sp.x(edge, i + 1, fb), sp.y(edge, i + 1, fb), c1, ab);
					vertex(sp.x(edge, i, fb), sp.y(edge, i, fb), c0, ab);
				}
			}
		}
	}

	/** {@link #edgeLine(Depth, Paint, float, float, int)}, at every edge. */
	public static void edgeLine(Depth depth, Paint paint, float alpha, float half) {
		// 15 has all four bits set, so every edge is drawn.
		edgeLine(depth, paint, alpha, half, 15);
	}

	/**
	 * A glowing line along the inner edge of the band, fading out to either side of it.
	 *
	 * @param depth where the band's inner edge runs, the line follows it
	 * @param paint the colour of the rim around the screen, one unit per edge
	 * @param alpha what it is dimmed by
	 * @param half how far the line fades out to each side
	 * @param edges which edges to draw on, one bit each (top, right, bottom, left)
	 */
	public static void edgeLine(Depth depth, Paint paint, float alpha, float half, int edges) {
		if (alpha <= 0.002f) return;

		Spokes sp = new Spokes(depth);
		for (int edge = 0; edge < 4; edge++) {
			// Bit 0 is top, 1 right, 2 bottom, 3 left, the same order as NX and NY.
			if (!sp.any[edge] || (edges >> edge & 1) == 0) continue;

			// Normal of this edge, the line fades out along it.
			float nx = NX[edge], ny = NY[edge];

			for (int i = 0; i < STEPS; i++) {
				float s0 = edge + i / (float) STEPS;
				float s1 = edge + (i + 1) / (float) STEPS;
				int c0 = paint.rgb(s0);
				int c1 = paint.rgb(s1);

				// A strip is only as bright as the band is wide where it is, so where the band
				// thins out the line fades with it.
				float a0 = alpha * Mth.clamp(sp.depth[edge][i] / (2.0f * half), 0.0f, 1.0f);
				float a1 = alpha * Mth.clamp(sp.depth[edge][i + 1] / (2.0f * half), 0.0f, 1.0f);

				// Points on the band's inner edge.
				float x0 = sp.x(edge, i, 1.0f), y0 = sp.y(edge, i, 1.0f);
				float x1 = sp.x(edge, i + 1, 1.0f), y1 = sp.y(edge, i + 1, 1.0f);

				// k = 1 runs along the inward normal, away from the rim, and k = -1 back toward
				// it.
				for (int k = -1; k <= 1; k += 2) {
					// One quad to each side of the line, fading to nothing at its outer edge.
					vertex(x0, y0, c0, a0);
					vertex(x1, y1, c1, a1);
					vertex(x1 + nx * half * k, y1 + ny * half * k, c1, 0.0f);
					vertex(x0 + nx * half * k, y0 + ny * half * k, c0, 0.0f);
				}
			}
		}
	}

	/** Extra reach near the ends of an edge, 1 at a corner, falling to 0 a short way in from it. */
	private static float corner(float t) {
		// Each end adds (1 - d / 0.16)² for distance d from that corner. This gives 1 at t = 0,
		// 0.25 at t = 0.08, and 0 from 0.16 to 0.84.
		float a = Math.max(0.0f, 1.0f - t / 0.16f);
		float b = Math.max(0.0f, 1.0f - (1.0f - t) / 0.16f);
		return a * a + b * b;
	}

	// The inward normal of each edge, top, right, bottom, left, in that order.
	private static final float[] NX = {0.0f, -1.0f, 0.0f, 1.0f};
	/**
	 * The top edge's inward normal is +y because GUI y grows downward.
	 */
	private static final float[] NY = {1.0f, 0.0f, -1.0f, 0.0f};

	/** A straight mark of the given length and thickness centred on (x, y), turned by angle. */
	public static void mark(float x, float y, float angle, float length, float thick, int rgb, float alpha) {
		stroke(x - Mth.cos(angle) * length / 2, y - Mth.sin(angle) * length / 2,
				x + Mth.cos(angle) * length / 2, y + Mth.sin(angle) * length / 2, thick, thick, rgb, alpha, alpha);
	}

	/**
	 * A quad from (x0, y0) to (x1, y1), with its own width and alpha at each end.
	 */
	public static void stroke(float x0, float y0, float x1, float y1, float w0, float w1,
						  int rgb, float a0, float a1) {
		if (a0 <= 0.002f && a1 <= 0.002f) return;
		float dx = x1 - x0, dy = y1 - y0;
		float len = Mth.sqrt(dx * dx + dy * dy);
		// A zero-length stroke has no direction and would divide by zero below.
		if (len < 0.0001f) return;

		// Unit perpendicular. Each end is widened by half its own width to either side.
		float px = -dy / len, py = dx / len;
		vertex(x0 + px * w0 / 2, y0 + py * w0 / 2, rgb, a0);
		vertex(x1 + px * w1 / 2, y1 + py * w1 / 2, rgb, a1);
		vertex(x1 - px * w1 / 2, y1 - py * w1 / 2, rgb, a1);
		vertex(x0 - px * w0 / 2, y0 - py * w0 / 2, rgb, a0);
	}

	/**
	 * A ring of radius r and the given thickness, with more segments the larger it is.
	 */
	public static void ring(float cx, float cy, float r, float thick, int rgb, float alpha) {
		if (alpha <= 0.002f || r <= 0.05f) return;
		// Segment count: r = 1 gives 10 after clamping, r = 10 gives 28, and r = 16 or more gives
		// 40.
		int n = Mth.clamp((int) (r * 2) + 8, 10, 40);
		// The inner radius stops at 0, so a ring thicker than twice its radius becomes a filled
		// disc.
		float r0 = Math.max(0.0f, r - thick / 2), r1 = r + thick / 2;

		for (int i = 0; i < n; i++) {
			// 6.2831855f is 2π as a float.
			float a = 6.2831855f * i / n;
			float b = 6.2831855f * (i + 1) / n;
			float ca = Mth.cos(a), sa = Mth.sin(a);
			float cb = Mth.cos(b), sb = Mth.sin(b);

			vertex(cx + ca * r1, cy + sa * r1, rgb, alpha);
			vertex(cx + cb * r1, cy + sb * r1, rgb, alpha);
			vertex(cx + cb * r0, cy + sb * r0, rgb, alpha);
			vertex(cx + ca * r0, cy + sa * r0, rgb, alpha);
		}
	}

	/** A direction from the center of the screen, the point where it meets the rim, inset from
	 * the edges. */
	public static float[] onRim(float angle, float inset) {
		float cx = width / 2f, cy = height / 2f;
		float c = Mth.cos(angle), s = Mth.sin(angle);

		// Distance to the nearer of the vertical and horizontal edges.
		float tx = Math.abs(c) < 1e-4f ? Float.MAX_VALUE : (cx - inset) / Math.abs(c);
		float ty = Math.abs(s) < 1e-4f ? Float.MAX_VALUE : (cy - inset) / Math.abs(s);
		float t = Math.min(tx, ty);
		return new float[] {cx + c * t, cy + s * t};
	}

	/**
	 * The top byte of rgb is ignored. Opacity comes only from alpha, clamped to 0 to 1.
	 */
	private static void vertex(float x, float y, int rgb, float alpha) {
		builder.addVertex(pose, x, y, 0)
				.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f,
						Mth.clamp(alpha, 0, 1));
	}

	/** Mix two colours, 0 is a, 1 is b. */
	public static int mix(int a, int b, float t) {
		t = Mth.clamp(t, 0, 1);
		// Channels are truncated toward zero, and the result has no alpha byte.
		int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
		int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
		int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
		return (r << 16) | (g << 8) | bl;
	}

	/** Blend around a palette, going once through it per unit of t. */
	public static int cycle(int[] colours, float t) {
		// Only the fraction of t counts, so t = 1.25 and t = -0.75 land in the same place. With 4
		// colours that gives u = 1, fully the second colour.
		float u = (t - Mth.floor(t)) * colours.length;
		int i = Mth.floor(u);
		// The modulo wraps the last colour back to the first. An empty palette throws
		// ArithmeticException.
		return mix(colours[i % colours.length], colours[(i + 1) % colours.length], u - i);
	}

	/** 0 till a, 1 by b, ease along between. */
	public static float smooth(float a, float b, float x) {
		float t = Mth.clamp((x - a) / (b - a), 0, 1);
		// Smoothstep, 3t² - 2t³. Halfway between a and b gives 0.5, and the curve is flat at both
		// ends.
		return t * t * (3 - 2 * t);
	}

	public static int width() { return width; }

	public static int height() { return height; }

	/** The band's depth at each step along each edge, and the inner corners where adjacent edges
	 * meet. */
	private static final class Spokes {
		/**
		 * STEPS + 1 samples per edge, so both ends of every segment have a depth.
		 */
		final float[][] depth = new float[4][STEPS + 1];
		final boolean[] any = new boolean[4];
		/** Inner corners of the band: top left, top right, bottom right, bottom left. */
		final float tlx, tly, trx, trY, brx, bry, blx, bly;

		Spokes(Depth d) {
			for (int e = 0; e < 4; e++) {
				for (int i = 0; i <= STEPS; i++) {
					float t = i / (float) STEPS;
					// Reaching further at the corner is what rounds the rectangle off, and what
					// makes the bands meet there instead of leaving the corner unlit.
					float v = Math.max(0, d.at(e, t)) * (1 + ROUND * corner(t));
					depth[e][i] = v;
					if (v > 0.01f) any[e] = true;
				}
			}

			// Edges run clockwise, so the top left corner is the left edge's last sample and the
			// top edge's first. Adjacent edges therefore share their inner corner, leaving no gap
			// in the band there.
			tlx = depth[3][STEPS]; tly = depth[0][0];
			trx = width - depth[1][0]; trY = depth[0][STEPS];
			brx = width - depth[1][STEPS]; bry = height - depth[2][0];
			blx = depth[3][0]; bly = height - depth[2][STEPS];
		}

		/** Step i along edge e, {@code f} of the way from the rim (0) to the band's inner edge (1). */
		float x(int e, int i, float f) {
			float t = i / (float) STEPS;
			// The outer point on the rim and the inner point on the band's edge.
			float ox, ix;
			switch (e) {
				// Along the top and bottom, the inner x is stretched between the two inner
				// corners, so steps 0 and STEPS land exactly on the side edges' inner points.
				case 0 -> { ox = width * t; ix = Mth.lerp(t, tlx, trx); }
				case 1 -> { ox = width; ix = width - depth[1][i]; }
				case 2 -> { ox = width * (1 - t); ix = Mth.lerp(t, brx, blx); }
				default -> { ox = 0; ix = depth[3][i]; }
			}
			// f = 0 is on the rim and f = 1 is on the band's inner edge.
			return ox + f * (ix - ox);
		}

		float y(int e, int i, float f) {
			float t = i / (float) STEPS;
			float oy, iy;
			switch (e) {
				case 0 -> { oy = 0; iy = depth[0][i]; }
				// Along the sides, the inner y is stretched between the inner corners in the same
				// way.
				case 1 -> { oy = height * t; iy = Mth.lerp(t, trY, bry); }
				case 2 -> { oy = height; iy = height - depth[2][i]; }
				default -> { oy = height * (1 - t); iy = Mth.lerp(t, bly, tly); }
			}
			return oy + f * (iy - oy);
		}
	}
}
