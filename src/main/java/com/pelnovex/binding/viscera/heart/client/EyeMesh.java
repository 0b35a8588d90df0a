package com.pelnovex.binding.viscera.heart.client;

/// The geometry of an eye: spherical caps for the sclera, the iris and the two lids, or, for the glow pass, only the
/// glowing iris.
final class EyeMesh {
	/// Tau and a half pi: full circle, and quarter turn.
	private static final float TWO_PI = 6.2831855F;
	/**
	 * Float values of 2π and π/2.
	 */
	private static final float HALF_PI = 1.5707964F;

	/// The texture boxes of the eye's parts.
	record Boxes(float[] sclera, float[] iris, float[] lid) {}

	private EyeMesh() {}

	/// Draws one eye into the sink: a sphere at `c`, of radius `r`, gazing at `target`, with `shut` telling how far the
	/// lids are closed - the sclera, then the iris, overlapped by two lids - or, with `glow`, only the glowing iris,
	/// fading as the lids close.
	static void eye(MeshSink sink, float[] c, float r, float[] target, float shut, float[] up, Boxes boxes, boolean glow) {
		float[] gaze = new float[] { target[0] - c[0], target[1] - c[1], target[2] - c[2] };

		// A zero-length gaze would make normalize divide by zero, so the eye looks along +Z
		// instead.
		if (Meshes.length(gaze) < 0.001F) {
			gaze = new float[] { 0.0F, 0.0F, 1.0F };
		}

		Meshes.normalize(gaze);

		MeshSink at = (x, y, z, u, v, argb, nx, ny, nz) -> sink.vertex(c[0] + x, c[1] + y, c[2] + z, u, v, argb, nx, ny, nz);

		float[] ref = new float[3];
		// ref is perpendicular to both up and the gaze. It fixes where the cap's seam and texture
		// start.
		Meshes.cross(up, gaze, ref);

		if (Meshes.length(ref) < 0.05F) {
			// Gazing almost along `up`: take another axis as the reference instead.
			ref = new float[] {up[1], up[2], up[0]};
		}

		if (glow) {
			// Only the iris glows, and only while the lids are not nearly shut.
			if (shut < 0.9F) {
				// The glow cap sits at 1.012r, just outside the iris at 1.006r. Its gray runs from
				// 0.9 when open down to 0.09 at shut 0.9, where it stops.
				cap(at, gaze, ref, r * 1.012F, 0.12F, 0.5F, 2, 14, boxes.iris(), true, Meshes.gray(0.9F * (1.0F - shut)));
			}

			return;
		}

		// The sclera sphere.
		cap(at, gaze, ref, r, 0.0F, 3.1415927F, 8, 14, boxes.sclera(), false, -1);

		// The iris, set just in front of it upon a polar patch by itself: a radial map has no pole.
		cap(at, gaze, ref, r * 1.006F, 0.0F, 0.5F, 3, 14, boxes.iris(), true, -1);

		// The lids: two caps around `up` and its opposite, growing toward each other as the eye shuts.
		float upper = Meshes.lerp(shut, 0.95F, 1.7207963F);
		float lower = Meshes.lerp(shut, 0.75F, 1.7207963F);
		float[] down = new float[] { -up[0], -up[1], -up[2] };
		// across must not be parallel to up, or the cap's frame would collapse.
		float[] across = Math.abs(up[1]) < 0.95F ? new float[] {0.0F, 1.0F, 0.0F} : new float[] {0.0F, 0.0F, 1.0F};

		// The lids sit at 1.08r and 1.07r so that their overlap does not flicker.
		cap(at, up, across, r * 1.08F, 0.0F, upper, 4, 14, boxes.lid(), false, -1);
		cap(at, down, across, r * 1.07F, 0.0F, lower, 3, 14, boxes.lid(), false, -1);
	}

	/// The eye's lid: shut for a few ticks out of every ninety-odd, staggered by `h1` and `h2`.
	static float blink(float time, float h1, float h2) {
		// For h1 from 0 to 1, the period runs from 90 to 160 ticks. h2 shifts the phase so eyes
		// blink apart.
		float period = 90.0F + (70.0F * h1);
		float phase = (time + (h2 * period)) % period;

		// A triangle over 7 ticks, peaking at 1 at phase 3.5. For example, phase 2 gives about
		// 0.57.
		return (phase < 7.0F) ? (1.0F - (Math.abs(phase - 3.5F) / 3.5F)) : 0.0F;
	}

	/// Emits a spherical cap about `a`, from pole `theta0` to `theta1` radians, radius `radius`, swept as a strip of
	/// quads between the rings.
	static void cap(MeshSink sink, float[] a, float[] ref, float radius, float theta0, float theta1, int rings, int segments, float[] box, boolean flat, int argb) {
		// b is ref with its part along a removed. This expects a to be unit length, which gives an
		// orthonormal frame a, b, c.
		float d = Meshes.dot(ref, a);
		float[] b = new float[] { ref[0] - (a[0] * d), ref[1] - (a[1] * d), ref[2] - (a[2] * d) };
		Meshes.normalize(b);

		float[] c = new float[3];
		Meshes.cross(a, b, c);

		// The radius of the cap's rim, mapped to the edge of the flat disc.
		float edge = Meshes.sin(theta1);

		for (int i = 0; i < rings; i++) {
			float t0 = Meshes.lerp((float) i / rings, theta0, theta1);
			float t1 = Meshes.lerp((float) (i + 1) / rings, theta0, theta1);

			for (int k = 0; k < segments; k++) {
				float phi0 = k * TWO_PI / segments;
				float phi1 = (k + 1) * TWO_PI / segments;

				// Each quad is emitted as four corners going round, from ring t0 to t1 and from
				// phi0 to phi1.
				vertex(sink, a, b, c, radius, t0, phi0, theta0, theta1, edge, box, flat, argb);
				vertex(sink, a, b, c, radius, t1, phi0, theta0, theta1, edge, box, flat, argb);
				vertex(sink, a, b, c, radius, t1, phi1, theta0, theta1, edge, box, flat, argb);
				vertex(sink, a, b, c, radius, t0, phi1, theta0, theta1, edge, box, flat, argb);
			}
		}
	}

	private static void vertex(MeshSink sink, float[] a, float[] b, float[] c, float radius, float theta, float phi, float theta0, float theta1, float edge, float[] box, boolean flat, int argb) {
		float st = Meshes.sin(theta);
		float ct = Meshes.cos(theta);
		float sp = Meshes.sin(phi);
		float cp = Meshes.cos(phi);

		float nx = (a[0] * ct) + (b[0] * st * cp) + (c[0] * st * sp);
		float ny = (a[1] * ct) + (b[1] * st * cp) + (c[1] * st * sp);
		float nz = (a[2] * ct) + (b[2] * st * cp) + (c[2] * st * sp);

		float u;
		float v;

		if (flat) {
			// Around the pole: the rim of the disc reaching the box's edges, the pole its middle.
			float x = (edge < 0.0001F) ? 0.0F : ((st * cp) / edge);
			float y = (edge < 0.0001F) ? 0.0F : ((st * sp) / edge);

			u = Meshes.lerp(0.5F + (0.5F * x), box[0], box[2]);
			v = Meshes.lerp(0.5F - (0.5F * y), box[1], box[3]);
		} else {
			u = Meshes.lerp(phi / TWO_PI, box[0], box[2]);
			// A zero polar span puts every vertex at the box's top edge.
			v = Meshes.lerp((theta1 - theta0 < 0.0001F) ? 0.0F : ((theta - theta0) / (theta1 - theta0)), box[1], box[3]);
		}

		// The unit normal scaled by the radius gives the position, so the normal points straight
		// outward.
		sink.vertex(nx * radius, ny * radius, nz * radius, u, v, argb, nx, ny, nz);
	}
}
