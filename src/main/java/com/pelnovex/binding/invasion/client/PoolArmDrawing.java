package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.client.TentacleMesh;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The living-water tentacle, drawn from runtime-computed tube meshes over the eldritch-tentacle
 * skin. The arm's shape follows its attack state — wind-up coils back, slam stretches down to the
 * target, die sinks limp.
 */
public final class PoolArmDrawing {

	private PoolArmDrawing() {}

	static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/eldritch_tentacle.png");
	static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/eldritch_tentacle_glow.png");

	/**
	 * The spine has SEGMENTS + 1 = 23 points. The hook in spine needs at least hook + 2 of them.
	 */
	private static final int SEGMENTS = 22;

	/** Draws the arm rooted at the pose origin, shaped by its state and age. */
	public static void arm(PoseStack pose, Layers layers, float time, byte state, float age, float phase,
			float facingDeg, float aimX, float aimZ, float flinch, int light) {
		// Outward direction at the body's facing; fallback aim direction when there is no target.
		float yaw = facingDeg * Mth.DEG_TO_RAD;
		// Unit horizontal vector for the yaw: 0° points +Z, 90° points -X.
		Vector3f out = new Vector3f(-Mth.sin(yaw), 0f, Mth.cos(yaw));
		Vector3f aim = new Vector3f(aimX, 0f, aimZ);
		// An aim shorter than 0.01 blocks counts as no target, and reach falls back to the facing.
		Vector3f reach = aim.lengthSquared() > 1.0e-4f ? new Vector3f(aim).normalize() : new Vector3f(out);

		float rise = 7.5f;   // full height of the arm
		float grow = 1f;     // 0 = retracted/withdrawn, 1 = fully extended for this state
		float thrash = 0f;
		// Living-water wobble even when idle (two phases so it never feels machined).
		Vector3f wobble = new Vector3f(Mth.sin(time * 0.045f + phase) * 1.1f, 0f, Mth.cos(time * 0.037f + phase * 1.7f) * 1.1f);
		// Bezier shape: root (0,0,0) -> bend -> tip.
		Vector3f tip = new Vector3f(out).mul(2.2f).add(wobble).add(0f, rise, 0f);
		Vector3f bend = new Vector3f(out).mul(0.9f).add(wobble.x * 0.4f, rise * 0.55f, wobble.z * 0.4f);

		// States: 0 emerge (60 ticks), 2 charge, 3 slam, 4 die, 5 retract (50 ticks). Any other
		// value holds idle.
		switch (state) {
			case 0 -> grow = ease(age / 60f);                    // emerge, 3.0s
			case 5 -> grow = 1f - ease(age / 50f);               // retract, 2.5s
			case 2 -> { // charge: tip and bend pull back behind the aim over 22 ticks
				float c = ease(age / 22f);
				Vector3f re = new Vector3f(reach).mul(-2.6f).add(0f, rise + 0.9f, 0f);
				Vector3f rb = new Vector3f(reach).mul(-1.4f).add(0f, rise * 0.6f, 0f);
				tip.lerp(re, c); bend.lerp(rb, c); thrash = 0.15f * c;
			}
			case 3 -> { // slam: tip travels to the target, then recovers partway (5+5 ticks)
				float s = ease(Math.min(1f, age / 5f));
				float back = age > 5f ? ease((age - 5f) / 5f) * 0.35f : 0f; // partial recoil
				Vector3f re = new Vector3f(reach).mul(-2.6f).add(0f, rise + 0.9f, 0f);
				Vector3f slam = new Vector3f(aim).add(0f, 1.3f, 0f);
				Vector3f sb = new Vector3f(aim).mul(0.45f).add(0f, rise * 0.55f, 0f);
				// Aim is used as an offset from the root, not as a unit direction. The tip lands
				// 1.3 blocks above it, then recoils 35% back toward the rest pose over ticks 5 to
				// 10.
				tip.set(re).lerp(slam, s).lerp(new Vector3f(out).mul(2.2f).add(0f, rise, 0f), back);
				bend.lerp(sb, s);
			}
			case 4 -> { // die: thrashes, falls outward, then withdraws
				// The fall completes at age ~31 (d·1.6 = 1). Grow starts shrinking at age 27.5 (d
				// = 0.55) and reaches 0 at age 50.
				float d = age / 50f;
				thrash = 0.6f * (1f - d);
				Vector3f limp = new Vector3f(out).mul(rise * 0.8f).add(0f, 1f, 0f);
				tip.lerp(limp, ease(d * 1.6f));
				bend.lerp(new Vector3f(out).mul(rise * 0.35f).add(0f, 2f, 0f), ease(d * 1.6f));
				grow = 1f - ease((d - 0.55f) / 0.45f);
			}
			default -> {} // idle hold: gentle wobble only
		}
		// Skips drawing an arm shrunk to almost nothing.
		if (grow <= 0.01f) return;

		thrash += 0.25f * flinch; // a hit flinch = a brief wobble
		List<Vector3f> spine = spine(new Vector3f(), bend, tip, grow, time, phase, thrash);
		// Taper: stout at the root, a slim whip end.
		float[] radii = new float[spine.size()];
		for (int i = 0; i < radii.length; i++) {
			float t = (float) i / (radii.length - 1);
			// From 0.78 at the root to 0.07 at the tip. The 0.8 power thins it sooner along the
			// length. The whole taper is scaled by 0.85 to 1.0 with grow.
			radii[i] = Mth.lerp((float) Math.pow(t, 0.8), 0.78f, 0.07f) * (0.85f + 0.15f * grow);
		}

		// Lit skin first, then a pulsing full-bright glow layer.
		int overlay = OverlayTexture.pack(0f, flinch > 0f || state == 4);
		PoseStack.Pose p = pose.last();
		TentacleMesh.tube(p, layers.solid(SKIN), spine, radii, 9, 0xFFFFFFFF, light, overlay, 0f, 3f);
		// Glow shell slightly larger than the skin; fades out while dying.
		float[] grown = new float[radii.length];
		// The shell is 1% wider so it does not z-fight the skin it wraps.
		for (int i = 0; i < radii.length; i++) grown[i] = radii[i] * 1.01f;
		// Alpha swings between 105 and 150, falling to 0 over the 50 dying ticks. It goes into R,
		// G and B with A at 255, so the glow fades by darkening.
		int alpha = (int) (150 * (0.7f + 0.3f * Mth.sin(time * 0.1f + phase)) * (state == 4 ? 1f - age / 50f : 1f));
		alpha = Mth.clamp(alpha, 0, 255);
		TentacleMesh.tube(p, layers.eyes(GLOW),
				spine, grown, 9, 0xFF000000 | (alpha << 16) | (alpha << 8) | alpha,
				LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0f, 3f);
	}

	/** A smaller whip-arm built from the same spine recipe as {@link #arm}, raised by {@code rise}. */
	public static void lash(PoseStack pose, Layers layers, float time, float rise, float phase,
			float facingDeg, int light) {
		// Rise doubles as grow, cutting the spine short as the lash sinks.
		if (rise <= 0.01f) return;
		float yaw = facingDeg * Mth.DEG_TO_RAD;
		Vector3f out = new Vector3f(-Mth.sin(yaw), 0f, Mth.cos(yaw));
		// Mostly upright, cresting slightly outward.
		Vector3f tip = new Vector3f(out).mul(0.8f).add(0f, 3.2f, 0f);
		Vector3f bend = new Vector3f(out).mul(-0.3f).add(0f, 1.8f, 0f);
		// Rooted 0.4 below the origin, wobbling at twice the arm's speed with a fixed 0.35 thrash.
		List<Vector3f> spine = spine(new Vector3f(0f, -0.4f, 0f), bend, tip, rise, time * 2f, phase, 0.35f);
		float[] radii = new float[spine.size()];
		for (int i = 0; i < radii.length; i++) {
			float t = (float) i / (radii.length - 1);
			radii[i] = Mth.lerp(t, 0.34f, 0.04f); // stout shoulder, slim whip end
		}
		TentacleMesh.tube(pose.last(), layers.solid(SKIN), spine, radii, 7, -1, light, OverlayTexture.NO_OVERLAY, 0f, 1.4f);
	}

	/** Sample a quadratic bezier (root, bend, tip, cut short by grow), add a travelling wobble, then
	 *  curl the last few points over so the end points off the arm's axis. */
	static List<Vector3f> spine(Vector3f root, Vector3f bend, Vector3f tip, float grow, float time, float phase, float thrash) {
		List<Vector3f> pts = new ArrayList<>(SEGMENTS + 1);
		for (int i = 0; i <= SEGMENTS; i++) {
			// Grow below 1 samples only the start of the curve. At grow 0.5 the arm ends halfway
			// along the same path.
			float t = ((float) i / SEGMENTS) * grow;
			float u = 1f - t;
			Vector3f q = new Vector3f(root).mul(u * u)
					.add(new Vector3f(bend).mul(2f * u * t))
					.add(new Vector3f(tip).mul(t * t));
			// Living body: a travelling sine down the length, stronger toward the free end.
			float tw = (0.12f + thrash) * t;
			q.add(Mth.sin(time * 0.21f + phase - t * 7f) * tw, 0f,
				  Mth.cos(time * 0.17f + phase - t * 6f) * tw);
			pts.add(q);
		}
		// Hook the last few vertices over so the terminal points off the local axis.
		int hook = 5;
		// The last 5 points are replaced. The hook starts from the sixth-from-last point, with the
		// step before it setting the direction.
		Vector3f last = pts.get(pts.size() - hook - 1);
		Vector3f prev = pts.get(pts.size() - hook - 2);
		Vector3f axis = new Vector3f(last).sub(prev).normalize();
		Vector3f perp = new Vector3f(axis).cross(0f, 1f, 0f);
		// A vertical axis crosses to zero with up, so X is used instead.
		if (perp.lengthSquared() < 1e-4f) perp.set(1f, 0f, 0f);
		perp.normalize();
		// Hook steps copy the first segment's length, so the curl scales with grow.
		float seg = pts.get(1).distance(pts.get(0));
		Vector3f pt = new Vector3f(last);
		Vector3f dir = new Vector3f(axis);
		for (int k = 0; k < hook; k++) {
			// Each of the 5 steps turns about 0.55 radians, roughly 2.75 radians over the whole
			// hook.
			float bendAngle = 0.55f + 0.1f * Mth.sin(time * 0.08f + phase);
			dir.rotateAxis(bendAngle, perp.x, perp.y, perp.z);
			pt.add(new Vector3f(dir).mul(seg));
			pts.set(pts.size() - hook + k, new Vector3f(pt));
		}
		return pts;
	}

	/**
	 * Clamped smoothstep: 0.25 gives 0.156, 0.5 gives 0.5, and inputs past 0 to 1 hold at the
	 * ends.
	 */
	private static float ease(float t) {
		t = Mth.clamp(t, 0f, 1f);
		return t * t * (3f - 2f * t);
	}
}
