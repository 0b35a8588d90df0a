package com.pelnovex.binding.oldone.mother.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.mother.Absorption;
import com.pelnovex.binding.oldone.mother.MotherEntity;
import com.pelnovex.binding.oldone.mother.WombShape;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The womb's field effects: the contraction rings running along the wall, and the cilia
 * that grow out of the wall during the still action.
 *
 * Rings are grids rebuilt from the wall shape every frame, swelling inward and hugging
 * the wall below the bile surface. Cilia are tapered, wiggling tubes rooted on the wall
 * and on her blocks around nearby players; their roots are reseeded once per action.
 */
final class WombFx
{
	private WombFx()
	{
	}

	/**
	 * These buffers are shared across frames and cleared at the start of every render.
	 */
	private static final MotherMesh.Quads RINGS = new MotherMesh.Quads();
	private static final MotherMesh.Quads RING_GLOW = new MotherMesh.Quads();
	private static final MotherMesh.Quads CILIA = new MotherMesh.Quads();
	private static final MotherMesh.Quads CILIA_GLOW = new MotherMesh.Quads();
	/** per cilium: base position, direction, length, side vector (x, z), thickness */
	private static final List<double[]> ROOTS = new ArrayList<>();
	/**
	 * The start values never match a real action and id, so the first cilia frame always seeds
	 * roots.
	 */
	private static long rootsFor = Long.MIN_VALUE;
	private static int rootsOf = -1;
	/** points along each cilium tube. */
	private static final int CILIUM_STEPS = 9;
	private static final int MAX_CILIA = 260;

	static void render(MotherEntity mother, PoseStack.Pose pose, MultiBufferSource buffers,
		float partialTick, double cx, double cy, double cz, int light)
	{
		RINGS.clear();
		RING_GLOW.clear();
		CILIA.clear();
		CILIA_GLOW.clear();
		byte action = mother.action();
		double bileTop = mother.bileTop() + 1.0;
		if (action == 1)
		{
			float age = mother.actionAge(partialTick);
			// Index 0 never makes a ring. Each later beat's ring lasts 14 ticks and runs out 17.6
			// blocks each way.
			for (int i = 1; i < MotherEntity.CONTRACT_BEATS.length; i++)
			{
				double t = (age - MotherEntity.CONTRACT_BEATS[i]) / 14.0;
				if (t > 0.0 && t < 1.0)
				{
					// each later beat swells a little deeper, running out both ways.
					double amp = (0.6 + 0.2 * i) * Math.sin(Math.PI * t);
					ring(RINGS, RING_GLOW, cx, cy, cz, 17.6 * t, amp, bileTop);
					ring(RINGS, RING_GLOW, cx, cy, cz, -17.6 * t, amp, bileTop);
				}
			}
			// the final, larger ring runs further and slower.
			double t = (age - 60.0f + 4.0) / 22.0;
			if (t > 0.0 && t < 1.0)
			{
				// The lift peaks at 2.3 when t ≈ 0.385 and reaches 0 from t ≈ 0.77 onward. After
				// that ring() draws nothing.
				double lift = 2.3 * Math.sin(Math.PI * Math.min(1.0, t * 1.3));
				ring(RINGS, RING_GLOW, cx, cy, cz, 30.4 * t, lift, bileTop);
				ring(RINGS, RING_GLOW, cx, cy, cz, -30.4 * t, lift, bileTop);
			}
		}
		if (action == 3)
		{
			float age = mother.actionAge(partialTick);
			cilia(mother, CILIA, CILIA_GLOW, cx, cy, cz, age, bileTop);
		}
		if (!RINGS.isEmpty())
		{
			MotherRenderer.solid(RINGS, buffers.getBuffer(RenderType.entityCutoutNoCull(MotherRenderer.MUSCLE)),
				pose, light);
			MotherRenderer.glow(RING_GLOW, buffers.getBuffer(Glow.type(MotherRenderer.SAC_VEINS)), pose, Glow.pack());
		}
		if (!CILIA.isEmpty())
		{
			MotherRenderer.solid(CILIA, buffers.getBuffer(RenderType.entitySolid(MotherRenderer.MUSCLE)), pose, light);
			MotherRenderer.glow(CILIA_GLOW, buffers.getBuffer(Glow.type(MotherRenderer.SAC_VEINS)), pose, Glow.pack());
		}
	}

	/** radius of the ragged wall at (x, angle), relative to the centre. */
	static double wall(double x, double a)
	{
		double s = WombShape.egg(x);
		double sa = Math.sin(a), ca = Math.cos(a);
		// This is an ellipse cross-section with half-axes 22·s on y and 24·s on z, where s is
		// egg(x). At x = 0 and a = 0 the radius is 24·s.
		double k = (sa / (22.0 * s)) * (sa / (22.0 * s)) + (ca / (24.0 * s)) * (ca / (24.0 * s));
		// The length runs to x = ±32, where the radius drops to 0.
		double inside = Math.max(0.0, 1.0 - (x / 32.0) * (x / 32.0));
		double rho = Math.sqrt(inside / k);
		return rho - WombShape.noise(x, rho * sa, rho * ca) - WombShape.bulge(x);
	}

	// === the rings ===

	/** a ring of wall at body-relative x0 swelling inward by amp, with a glowing skin. */
	private static void ring(MotherMesh.Quads out, MotherMesh.Quads glow, double cx, double cy, double cz,
		double x0, double amp, double bileTop)
	{
		// Rings past ±30 are skipped because the wall closes toward ±32.
		if (amp < 0.02 || Math.abs(x0) > 30.0)
		{
			return;
		}
		// The band is 6 blocks wide on a 9 × 49 vertex grid. The extra column repeats angle 0 at
		// 2π so the seam closes.
		int steps = 8, segs = 48;
		int w = segs + 1;
		double[] g = new double[(steps + 1) * w * 3], uv = new double[(steps + 1) * w * 2],
			lit = new double[(steps + 1) * w * 3];
		double[] flare = new double[steps + 1];
		for (int i = 0; i <= steps; i++)
		{
			double dx = -3.0 + 6.0 * i / steps;
			double x = x0 + dx;
			// cos² profile across the ring's width; the glow peaks at its centre.
			double shape = Math.pow(Math.cos(Math.PI * dx / 6.0), 2.0);
			double swell = amp * shape;
			flare[i] = shape * shape * Math.min(1.0, amp / 1.2);
			for (int j = 0; j <= segs; j++)
			{
				double a = 2.0 * Math.PI * j / segs;
				// The ring stays 0.35 inside the wall where not swelling and is never closer than
				// 1 to the axis.
				double rho = Math.max(1.0, wall(x, a) - swell + 0.35);
				double y = rho * Math.sin(a);
				// below the bile surface the ring sits behind the wall instead of swelling.
				if (y < bileTop)
				{
					rho = wall(x, a) + 1.0;
				}
				int o = (i * w + j);
				g[o * 3] = cx + x;
				g[o * 3 + 1] = cy + rho * Math.sin(a);
				g[o * 3 + 2] = cz + rho * Math.cos(a);
				lit[o * 3] = g[o * 3];
				// The glow skin sits 0.03 inside the solid ring.
				lit[o * 3 + 1] = cy + (rho - 0.03) * Math.sin(a);
				lit[o * 3 + 2] = cz + (rho - 0.03) * Math.cos(a);
				uv[o * 2] = j / 6.0;
				uv[o * 2 + 1] = i / 4.0;
			}
		}
		MotherMesh.grid(out, g, uv, steps, segs, 1, 1, 1, 1, null, null, true, cx + x0, cy, cz);
		MotherMesh.grid(glow, lit, uv, steps, segs, 1, 1, 1, 1, (i, j, rgba) -> {
			// The glow reaches 0.85 at the centre row once amp is at least 1.2.
			float k = (float) (0.85 * flare[i]);
			rgba[0] = 0.95f * k;
			rgba[1] = 0.16f * k;
			rgba[2] = 0.1f * k;
			rgba[3] = 1.0f;
		}, null, true, cx + x0, cy, cz);
	}

	// === the still mode's cilia ===

	/** Draws the cilia for the still action: they grow out over 40 ticks, overshoot for
	 * 5 more, then withdraw over 21. Roots are reseeded when a new action starts or the
	 * mother changes. */
	private static void cilia(MotherEntity mother, MotherMesh.Quads out, MotherMesh.Quads glow,
		double cx, double cy, double cz, float age, double bileTop)
	{
		// This is the game time the action began. It keys and seeds the roots, so they stay fixed
		// for one action.
		long at = mother.level().getGameTime() - (long) age;
		if (rootsFor != at || rootsOf != mother.getId())
		{
			rootsFor = at;
			rootsOf = mother.getId();
			grow(mother, bileTop);
		}
		double grow;
		// Length goes 0→1 over ticks 0–40, overshoots to 1.6 by tick 45, then falls back to 0 by
		// tick 66.
		if (age < 40.0f)
		{
			grow = MotherEntity.ease(age / 40.0f);
		}
		else if (age < 45.0f)
		{
			// overshoot past full length.
			grow = 1.0 + 0.6 * MotherEntity.ease((age - 40.0f) / 5.0f);
		}
		else
		{
			double t = MotherEntity.ease((age - 40.0f - 5.0f) / 21.0f);
			grow = 1.6 * (1.0 - t);
		}
		// Nearly withdrawn cilia are not drawn at all.
		if (grow < 0.02)
			return;

		// tickCount has no partial tick, so the wiggle and glow change once per tick.
		double t = mother.tickCount;
		int n = CILIUM_STEPS;
		double[] pos = new double[n * 3], rad = new double[n], lit = new double[n];
		float blink = (float) (0.4 * Math.min(1.0, grow));
		for (int k = 0; k < ROOTS.size(); k++)
		{
			double[] rt = ROOTS.get(k);
			double len = rt[6] * grow;
			// hook direction: the cilium's direction crossed with its side vector; the
			// tip curls that way, sways along the side vector and sags downward.
			double hx = rt[4] * rt[8], hy = rt[5] * rt[7] - rt[3] * rt[8], hz = -rt[4] * rt[7];
			// For a vertical cilium the side vector is zero, so the hook is zero. The floor avoids
			// dividing by zero.
			double hl = Math.max(Math.sqrt(hx * hx + hy * hy + hz * hz), 1e-6);
			for (int i = 0; i < n; i++)
			{
				// f runs from 0 at the root to 1 at the tip over 9 points.
				double f = (double) i / (n - 1);
				double wig = 0.25 * f * Math.sin(t * 0.35 + k * 1.7 + f * 4.0);
				double hk = 0.32 * f * f * f;
				pos[i * 3] = cx + rt[0] + (rt[3] * f + rt[7] * wig + hx / hl * hk) * len;
				// This subtracts 0.2·f²·len from y, which is 0.2·len at the tip.
				pos[i * 3 + 1] = cy + rt[1] + (rt[4] * f + hy / hl * hk) * len - 0.2 * f * f * len;
				pos[i * 3 + 2] = cz + rt[2] + (rt[5] * f + rt[8] * wig + hz / hl * hk) * len;
				// tapered toward the tip, ridged, and thinner while still short.
				rad[i] = rt[9] * (1.0 - 0.85 * f)
					* (1.0 + 0.14 * Math.sin(f * 20.0 + k)) * Math.min(1.0, 0.4 + grow);
				// The glow tube is 4% wider so it encloses the solid one.
				lit[i] = rad[i] * 1.04;
			}
			MotherMesh.roundTube(out, pos, rad, n, 5, 1.0f, 0.8f, 0.8f, 1.0f, 0, 1);
			float glowLevel = blink * (float)(0.6 + 0.4 * Math.sin(t * 0.3 + k * 2.1));
			MotherMesh.roundTube(glow, pos, lit, n, 5, 0.9f * glowLevel, 0.14f * glowLevel, 0.1f * glowLevel, 1.0f, 0, 1);
		}
	}

	/** Reseeds the cilium roots: clumps scattered over the wall, more clumps around each
	 * nearby player, and short tufts on her blocks at their feet leaning toward them. */
	private static void grow(MotherEntity mother, double bileTop)
	{
		ROOTS.clear();
		// Seeding with the action's start time makes a reseed within the same action pick the same
		// random values.
		var random = RandomSource.create(rootsFor);
		for (int i = 0; i < 50; i++)
		{
			clump((random.nextDouble() * 2 - 1) * 28.0, random.nextDouble() * Math.PI * 2, bileTop, random);
		}
		var level = (ClientLevel) mother.level();
		BlockPos centre = mother.centreBlock();
		var cursor = new BlockPos.MutableBlockPos();
		for (Player p : level.players())
		{
			if (p.distanceToSqr(Vec3.atCenterOf(centre)) > 48.0 * 48.0)
			{
				continue;
			}
			double px = p.getX() - centre.getX();
			// The angle is measured like the wall's: y along sin, z along cos, taken from a point
			// 1 above the player's feet.
			double pa = Math.atan2(p.getY() + 1.0 - centre.getY(), p.getZ() - centre.getZ());
			for (int i = 0; i < 36; i++)
			{
				// x is clamped to ±28 so the clumps stay within the range used for the wall
				// clumps.
				double x = Mth.clamp(px + (random.nextDouble() * 2 - 1) * 12.0, -28, 28);
				clump(x, pa + (random.nextDouble() * 2 - 1) * 1.3, bileTop, random);
			}
			// tufts on her blocks with air above, near the player's feet.
			BlockPos feet = p.blockPosition();
			int made = 0;
			// At most 14 tufts per player, from at most 60 tries.
			for (int tries = 0; tries < 60 && made < 14; tries++)
			{
				int dx = random.nextInt(9) - 4, dz = random.nextInt(9) - 4;
				// The blocks checked run from feet level down to three below. The highest match
				// wins.
				for (int dy = 1; dy >= -2; dy--)
				{
					cursor.set(feet.getX() + dx, feet.getY() + dy - 1, feet.getZ() + dz);
					if (Absorption.hers(level.getBlockState(cursor))
						&& level.getBlockState(cursor.above()).isAir())
					{
						double ox = random.nextDouble() * 0.6 - 0.3;
						double oz = random.nextDouble() * 0.6 - 0.3;
						// The lean is the horizontal offset times 0.2 against an upward 1. A
						// player 5 blocks away along x gives direction ≈ (0.71, 0.71, 0).
						double lx = (p.getX() - (cursor.getX() + 0.5)) * 0.2;
						double lz = (p.getZ() - (cursor.getZ() + 0.5)) * 0.2;
						double ll = Math.sqrt(lx * lx + 1.0 + lz * lz);
						add(cursor.getX() - centre.getX() + 0.5 + ox, cursor.getY() + 1.0 - centre.getY(),
							cursor.getZ() - centre.getZ() + 0.5 + oz, lx / ll, 1.0 / ll, lz / ll,
							1.0 + random.nextDouble() * 1.2, 0.2);
						made++;
						break;
					}
				}
			}
		}
	}

	/** A clump of two to four cilia on the wall near (x, angle), pointing roughly inward. */
	private static void clump(double x, double a, double bileTop, RandomSource random)
	{
		int n = 2 + random.nextInt(3);
		for (int k = 0; k < n; k++)
		{
			double xx = x + (random.nextDouble() - 0.5) * 1.4;
			double aa = a + (random.nextDouble() - 0.5) * 0.08;
			double rho = wall(xx, aa) + 0.3;
			double y = rho * Math.sin(aa);
			// no roots at or below the bile surface.
			if (y < bileTop + 0.5)
			{
				continue;
			}
			double z = rho * Math.cos(aa);
			// The direction points toward the axis, pulled only weakly toward x = 0.
			double ix = -xx * 0.15 - 0, iy = -y, iz = -z;
			double il = Math.max(Math.sqrt(ix * ix + iy * iy + iz * iz), 1e-6);
			ix = ix / il + (random.nextDouble() - 0.5) * 0.45;
			iy = iy / il + (random.nextDouble() - 0.5) * 0.45;
			iz = iz / il + (random.nextDouble() - 0.5) * 0.45;
			// The direction is renormalized after the jitter so it stays a unit vector.
			il = Math.max(Math.sqrt(ix * ix + iy * iy + iz * iz), 1e-6);
			add(xx, y, z, ix / il, iy / il, iz / il, 2.5 + random.nextDouble() * 3.0, 0.3);
		}
	}

	private static void add(double x, double y, double z, double dx, double dy, double dz,
		double len, double width)
	{
		// Roots past 260 are dropped. Players handled later may get no clumps or tufts.
		if (ROOTS.size() >= MAX_CILIA)
		{
			return;
		}
		// The side vector is horizontal and perpendicular to the direction. The cilium sways along
		// it.
		double sx = -dz, sz = dx;
		double sl = Math.max(Math.sqrt(sx * sx + sz * sz), 1e-6);
		ROOTS.add(new double[] {x, y, z, dx, dy, dz, len, sx / sl, sz / sl, width});
	}

}
