package com.pelnovex.binding.backofsky.kin;

import java.util.List;

import net.minecraft.util.Mth;

/**
 * Pure shape-math for the welter form. Deliberately knows nothing about entities or rendering:
 * it turns (seed, age, state) into lists of bubbles for the renderers to draw.
 */
public final class WelterShape {

	private WelterShape() {}

	/** One visual bubble of the body. */
	public record Bubble(float x, float y, float z, float radius, float stretch, int index, float life) {}

	/** The point on a bubble's life (0 birth .. 1) at which it bursts and vanishes. */
	public static final float BURST = 0.955F;
	/** Radius of the core bubble in the held form. */
	public static final float HELD_RADIUS = 1.1F;
	/** Number of small bubbles clinging to the held form. */
	public static final int CLINGERS = 4;

	/** Stable hash of (id, i, salt) to [0,1). */
	public static float rand(int id, int i, int salt) {
		// Int multiplication wraps silently, which the mixing relies on.
		int h = id * 0x9E3779B1 + i * 0x85EBCA6B + salt * 0xC2B2AE35;
		h ^= h >>> 15;
		h *= 0x2C1B3C6D;
		h ^= h >>> 12;
		h *= 0x297A2D39;
		h ^= h >>> 15;
		// Only the low 24 bits are used, so the result is an exact float and never reaches 1.
		return (h & 0xFFFFFF) / (float) 0x1000000;
	}

	/** How many bubbles this body carries: 5 to 8. */
	public static int count(int id) {
		// rand is below 1, so the added term is 0 to 3.
		return 5 + (int) (rand(id, 99, 1) * 4);
	}

	/** A bubble's resting size; bubble 0 is the large core. */
	public static float size(int id, int i) {
		return i == 0 ? 0.5200f : 0.2100f + 0.2100f * rand(id, i, 2);
	}

	/** Length of a bubble's life cycle; the core effectively never cycles. */
	public static float period(int id, int i) {
		// Other bubbles cycle over 70 to 160 age units. At 1e9 the core's life barely moves.
		return i == 0 ? 1.0e9f : 70 + 90 * rand(id, i, 3);
	}

	/** 0..1 position on a bubble's birth->burst cycle. */
	public static float life(int id, int i, float age) {
		float p = period(id, i);
		// A per-bubble phase offset keeps one body's bubbles from bursting together.
		float f = (age + rand(id, i, 4) * p) / p;
		return f - Mth.floor(f);
	}

	/**
	 * The size multiplier over a bubble's life: it grows in, holds with a slight breathing,
	 * swells a touch near the end, then returns 0 from {@link #BURST} on.
	 */
	public static float growth(float life, float age, int i) {
		if (life >= BURST) return 0;
		float breathe = 1 + 0.05f * Mth.sin(age * 0.21f + i * 1.7f);
		if (life < 0.2f) {
			// k runs 0 to 1: the size starts at 0.12 and reaches 1, both times breathe.
			float k = life / 0.2f;
			return (0.12f + 0.88f * (1 - (1 - k) * (1 - k) * (1 - 2.2f * k))) * breathe;
		}
		if (life < 0.8f) return breathe;
		// k runs 0 to 1 between life 0.8 and BURST, ending near 1.3 times full size.
		float k = (life - 0.8f) / (BURST - 0.8f);
		return (1 + 0.3f * k * k) * (1 + 0.04f * k * Mth.sin(age * 1.9f + i));
	}

	/**
	 * The bubbles of the free-drifting form. States 1 and 2 reach forward (2 also squashes
	 * briefly), state 4 recoils.
	 */
	public static void drifting(int id, float age, byte state, float stateT, List<Bubble> out) {
		int n = count(id);
		// Reach ramps in over 20 state ticks, recoil fades over 40, and squash fades over 7.
		float reach = state == 1 ? ease(stateT / 20) : state == 2 ? 1 : 0;
		float recoil = state == 4 ? 1 - ease(stateT / 40) : 0;
		float squash = state == 2 ? 1 - ease(stateT / 7) : 0;
		for (int i = 0; i < n; i++) {
			// The core has a fixed life and its own slow pulse instead of growth, so it never
			// bursts.
			float life = i == 0 ? 0.5f : life(id, i, age);
			float g = i == 0 ? 1 + 0.06f * Mth.sin(age * 0.13f) : growth(life, age, i);
			if (g <= 0) continue; // burst
			float x, y, z;
			if (i == 0) {
				// The core sits at the centre.
				x = 0; y = 0; z = 0;
			} else {
				// Spread over a fibonacci sphere, jittered per body and slowly turning.
				float k = (i - 0.5f) / (n - 1);
				float polar = (float) Math.acos(1 - 2 * k) + (rand(id, i, 5) - 0.5f) * 0.6f;
				float turn = i * 2.39996f + rand(id, i, 6) * 0.8f + age * 0.012f * (i % 2 == 0 ? 1 : -0.7f);
				float dist = 0.45f + 0.18f * rand(id, i, 7) + 0.05f * Mth.sin(age * 0.09f + i * 2.3f);
				// Flattened vertically and nudged down a little.
				x = Mth.sin(polar) * Mth.cos(turn) * dist;
				y = Mth.cos(polar) * dist * 0.8f - 0.05f;
				z = Mth.sin(polar) * Mth.sin(turn) * dist;
			}
			float r = size(id, i) * g;
			float stretch = 1;
			if (reach > 0) {
				// reaching: pushed forward and stretched, the front bubbles most
				float front = Mth.clamp(0.5f + z / 0.9f, 0, 1);
				z += reach * (0.25f + 0.55f * front);
				stretch = 1 + reach * (0.25f + 0.75f * front);
				y *= 1 - 0.3f * reach;
				x *= 1 - 0.25f * reach;
			}
			if (squash > 0) stretch *= 1 - 0.3f * squash;
			if (recoil > 0) {
				// recoil: shrink, jitter and pull back
				r *= 1 - 0.18f * recoil;
				x += 0.05f * recoil * Mth.sin(age * 2.7f + i);
				y += 0.05f * recoil * Mth.sin(age * 3.1f + i * 2);
				z -= 0.12f * recoil;
			}
			out.add(new Bubble(x, y, z, r, stretch, i, life));
		}
	}

	/**
	 * The bubbles of the holding form: a core that closes in over the first ticks and swells
	 * late in the hold, plus a few clingers that come and go on their own life cycles.
	 */
	public static void held(int id, float age, float t, List<Bubble> out) {
		// late ramps over t 150 to 200. close ramps over the first 6: the core grows from 0.88 to
		// 1.1, and late adds up to 10% more.
		float late = ease((t - 150f) / 50f);
		float close = ease(t / 6f);
		out.add(new Bubble(0, 0, 0, HELD_RADIUS * (0.8f + 0.2f * close) * (1 + 0.1f * late), 1, 0, 0.5f));
		for (int i = 1; i <= CLINGERS; i++) {
			// Shifting the index by 20 gives the clingers periods and phases separate from
			// drifting bubbles of the same index.
			float life = life(id, i + 20, age);
			float g = growth(life, age, i);
			if (g <= 0) continue;
			float polar = 0.9f + 1.4f * rand(id, i, 8);
			float turn = i * 2.39996f + age * 0.01f;
			float r = (0.16f + 0.12f * rand(id, i, 9)) * g;
			float dist = HELD_RADIUS * (1 + 0.1f * late) + r * 0.35f;
			out.add(new Bubble(
					Mth.sin(polar) * Mth.cos(turn) * dist,
					Mth.cos(polar) * dist,
					Mth.sin(polar) * Mth.sin(turn) * dist, r, 1, i, life));
		}
	}

	public static float ripple(float t, float sinceStruggle, int struggles) {
		// The shudder falls from 1 to 0 over 10 units after a struggle. A negative sinceStruggle
		// means none. Struggles count up to 8.
		float shudder = sinceStruggle >= 0 && sinceStruggle < 10 ? 1 - sinceStruggle / 10 : 0;
		float late = ease((t - 150f) / 50f);
		return 0.025f + shudder * shudder * (0.07f + 0.012f * Math.min(struggles, 8)) + 0.03f * late;
	}

	public static float thinness(float t, int struggles) {
		float late = ease((t - 150f) / 50f);
		// 8 struggles give 0.64, and with the full 0.35 from late the total clamps at 0.8.
		return Mth.clamp(0.08f * Math.min(struggles, 8) + 0.35f * late, 0, 0.8f);
	}

	private static float ease(float s) {
		s = Mth.clamp(s, 0, 1);
		// Smoothstep on the clamped input: 0 at 0, 1 at 1, flat at both ends.
		return s * s * (3 - 2 * s);
	}
}
