/*
 * Writes textured geometry into a mesh layer as four-vertex faces: tubes along a point path,
 * surfaces of revolution, bent three-segment cones and ellipsoids. End caps are quads whose last
 * two vertices coincide. Each builder walks a grid of rings or bands and maps each grid step
 * linearly into a uv rectangle {u0, v0, u1, v1} like the ones box returns. Every builder only
 * appends, so callers clear the layer themselves.
 */
package com.pelnovex.binding.viscera.abyss.client;

// Quad-based primitives (tubes, revolved surfaces, cones, ellipsoids) written into mesh layers.
public final class Shapes {
	private Shapes() {
	}

	public static void tube(Mesh.Layer layer, V3[] points, float[] radii, V3 up, int sides, float[] uv, int argb, int light) {
		tube(layer, points, radii, up, sides, uv, argb, light, true);
	}

	/**
	 * Emits (n-1)*sides side quads plus sides start-cap quads, and sides more when capEnd is set;
	 * for example, 3 points and 6 sides give 24 quads, or 96 vertices. points needs at least one
	 * entry, and radii must match it in length.
	 */
	public static void tube(Mesh.Layer layer, V3[] points, float[] radii, V3 up, int sides, float[] uv, int argb, int light, boolean capEnd) {
		int n = points.length;
		V3[] t = new V3[n], nrm = new V3[n], bin = new V3[n];
		float[] along = new float[n];
		for (int i = 0; i < n; i++) {
			// The tangent is the difference of the neighbouring points, one-sided at the two ends.
			// When repeated points give a zero result, the previous tangent is reused, or +Y at
			// the start.
			t[i] = points[Math.min(n - 1, i + 1)].copy().sub(points[Math.max(0, i - 1)]);
			if (t[i].lengthSquared() < 1e-10f)
				t[i] = i > 0 ? t[i - 1].copy() : new V3(0, 1, 0);
			t[i].normalize();
			if (i > 0)
				along[i] = along[i - 1] + points[i].distance(points[i - 1]);
		}
		// If up gives a nearly degenerate first normal, a world axis is used instead: +Y unless
		// |t.y| is at least 0.9, then +X.
		nrm[0] = up.copy().reject(t[0]);
		if (nrm[0].lengthSquared() < 1e-4f)
			nrm[0] = (Math.abs(t[0].y) < 0.9f ? new V3(0, 1, 0) : new V3(1, 0, 0)).reject(t[0]);
		nrm[0].normalize();
		// Each later normal comes from the previous ring's normal and this ring's tangent rather
		// than from up again; if the result collapses, the previous normal is copied.
		for (int i = 1; i < n; i++) {
			V3 m = nrm[i - 1].copy().reject(t[i]);
			nrm[i] = m.lengthSquared() < 1e-10f ? nrm[i - 1].copy() : m.normalize();
		}
		for (int i = 0; i < n; i++)
			bin[i] = t[i].copy().cross(nrm[i]).normalize();
		// The floor prevents a divide by zero when all points coincide, in which case every ring
		// gets v = uv[1]. Otherwise v follows distance, so along values 0, 1, 3 map to 0, 1/3, 1.
		float total = Math.max(1e-4f, along[n - 1]);
		for (int i = 0; i < n - 1; i++) {
			float v0 = lerp(along[i] / total, uv[1], uv[3]), v1 = lerp(along[i + 1] / total, uv[1], uv[3]);
			float s0 = slope(radii, along, i), s1 = slope(radii, along, i + 1);
			for (int k = 0; k < sides; k++) {
				float a0 = k * 6.2831855f / sides, a1 = (k + 1) * 6.2831855f / sides;
				float u0 = lerp(k / (float) sides, uv[0], uv[2]), u1 = lerp((k + 1) / (float) sides, uv[0], uv[2]);
				ringVertex(layer, points[i], t[i], nrm[i], bin[i], radii[i], s0, a0, u0, v0, argb, light);
				ringVertex(layer, points[i], t[i], nrm[i], bin[i], radii[i], s0, a1, u1, v0, argb, light);
				ringVertex(layer, points[i + 1], t[i + 1], nrm[i + 1], bin[i + 1], radii[i + 1], s1, a1, u1, v1, argb, light);
				ringVertex(layer, points[i + 1], t[i + 1], nrm[i + 1], bin[i + 1], radii[i + 1], s1, a0, u0, v1, argb, light);
			}
		}
		// The start cap swaps the angles and u values relative to the end cap, which reverses its
		// vertex order, and it uses t[0] scaled by -1 as its normal.
		V3 back = t[0].copy().mul(-1);
		for (int k = 0; k < sides; k++) {
			float a0 = k * 6.2831855f / sides, a1 = (k + 1) * 6.2831855f / sides;
			float u0 = lerp(k / (float) sides, uv[0], uv[2]), u1 = lerp((k + 1) / (float) sides, uv[0], uv[2]), um = (u0 + u1) * 0.5f;
			fan(layer, points[0], back, V3.round(nrm[0], bin[0], a1), V3.round(nrm[0], bin[0], a0), radii[0], u1, u0, um, uv[1], argb, light);
			if (capEnd)
				fan(layer, points[n - 1], t[n - 1], V3.round(nrm[n - 1], bin[n - 1], a0), V3.round(nrm[n - 1], bin[n - 1], a1), radii[n - 1], u0, u1, um, uv[3], argb, light);
		}
	}

	/**
	 * Writes one cap wedge as a quad whose last two vertices are both the centre c, which makes a
	 * triangle from d0 to d1.
	 */
	private static void fan(Mesh.Layer layer, V3 c, V3 normal, V3 d0, V3 d1, float r, float u0, float u1, float um, float v, int argb, int light) {
		layer.vertex(c.copy().add(d0, r), normal, u0, v, argb, light);
		layer.vertex(c.copy().add(d1, r), normal, u1, v, argb, light);
		layer.vertex(c, normal, um, v, argb, light);
		layer.vertex(c, normal, um, v, argb, light);
	}

	/**
	 * Returns the central difference of radius over distance, one-sided at the ends; radii 0.5,
	 * 0.4, 0.2 at along 0, 1, 2 give -0.15 for the middle ring. It returns 0 when the neighbours
	 * are less than 1e-5 apart.
	 */
	private static float slope(float[] radii, float[] along, int i) {
		int a = Math.max(0, i - 1), b = Math.min(radii.length - 1, i + 1);
		float d = along[b] - along[a];
		return d < 1e-5f ? 0 : (radii[b] - radii[a]) / d;
	}

	/**
	 * The normal combines the ring direction with the tangent weighted by the negated slope, so it
	 * is not purely radial where the radius changes.
	 */
	private static void ringVertex(Mesh.Layer layer, V3 c, V3 t, V3 n, V3 b, float r, float slope, float angle, float u, float v, int argb, int light) {
		V3 d = V3.round(n, b, angle);
		layer.vertex(c.copy().add(d, r), d.copy().add(t, -slope).normalize(), u, v, argb, light);
	}

	// Revolved surface {c0 + m*f + r*(n cos th + b sin th)}. profA is the axial coordinate m,
	// profR the radius r, rim the number of steps around the axis.
	public static void revolve(Mesh.Layer layer, V3 c0, V3 f, V3 n, V3 b, float[] profA, float[] profR, int rim, float[] uv, int argb, int light) {
		int count = profA.length;
		float[] na = new float[count], nr = new float[count];
		// Each profile normal is (-dr, da)/len, which is perpendicular to the local profile
		// direction. A constant radius gives na = 0 and nr = 1, while a constant axial position
		// with a growing radius gives na = -1. Coincident neighbours fall back to a purely axial
		// normal.
		for (int j = 0; j < count; j++) {
			int j0 = Math.max(0, j - 1), j1 = Math.min(count - 1, j + 1);
			float da = profA[j1] - profA[j0], dr = profR[j1] - profR[j0];
			float len = (float) Math.sqrt(da * da + dr * dr);
			na[j] = len < 1e-6f ? 1 : -dr / len;
			nr[j] = len < 1e-6f ? 0 : da / len;
		}
		// The extra column lets the last quad of each band end at u = uv[2] instead of wrapping
		// back to uv[0].
		V3[][] pos = new V3[count][rim + 1], nrm = new V3[count][rim + 1];
		for (int j = 0; j < count; j++)
			for (int k = 0; k <= rim; k++) {
				V3 rad = V3.round(n, b, k * 6.2831855f / rim);
				pos[j][k] = c0.copy().add(f, profA[j]).add(rad, profR[j]);
				nrm[j][k] = f.copy().mul(na[j]).add(rad, nr[j]).normalize();
			}
		// This sign test picks between two vertex orders that are reverses of each other, so the
		// winding follows the handedness of the n, b, f frame.
		boolean rightHanded = n.copy().cross(b).dot(f) > 0;
		for (int j = 0; j < count - 1; j++) {
			// v steps evenly by profile index, not by distance; a profile with only one point
			// emits nothing.
			float v0 = lerp(j / (float) (count - 1), uv[1], uv[3]), v1 = lerp((j + 1) / (float) (count - 1), uv[1], uv[3]);
			for (int k = 0; k < rim; k++) {
				float u0 = lerp(k / (float) rim, uv[0], uv[2]), u1 = lerp((k + 1) / (float) rim, uv[0], uv[2]);
				layer.vertex(pos[j][k], nrm[j][k], u0, v0, argb, light);
				if (rightHanded) {
					layer.vertex(pos[j][k + 1], nrm[j][k + 1], u1, v0, argb, light);
					layer.vertex(pos[j + 1][k + 1], nrm[j + 1][k + 1], u1, v1, argb, light);
					layer.vertex(pos[j + 1][k], nrm[j + 1][k], u0, v1, argb, light);
				} else {
					layer.vertex(pos[j + 1][k], nrm[j + 1][k], u0, v1, argb, light);
					layer.vertex(pos[j + 1][k + 1], nrm[j + 1][k + 1], u1, v1, argb, light);
					layer.vertex(pos[j][k + 1], nrm[j][k + 1], u1, v0, argb, light);
				}
			}
		}
	}

	/**
	 * Emits 3*sides side quads plus sides base-cap quads, and it writes opaque white because it
	 * takes no color argument.
	 */
	public static void cone(Mesh.Layer layer, V3 base, V3 dir, V3 hookTo, float length, float width, float hook, int sides, float[] uv, int light) {
		// When dir and hookTo are parallel, side falls back to a world axis, using the same |y| <
		// 0.9 choice as tube.
		V3 side = dir.copy().cross(hookTo);
		if (side.lengthSquared() < 1e-6f)
			side = dir.copy().cross(Math.abs(dir.y) < 0.9f ? new V3(0, 1, 0) : new V3(1, 0, 0));
		side.normalize();
		V3 other = dir.copy().cross(side).normalize();
		int segs = 3;
		V3[] axis = new V3[segs + 1], d = new V3[segs + 1];
		axis[0] = base.copy();
		d[0] = dir.copy().normalize();
		for (int j = 1; j <= segs; j++) {
			// Each segment turns its direction further toward hookTo by hook*0.55/3, and each axis
			// point advances along the previous segment's direction.
			d[j] = d[j - 1].copy().add(hookTo, hook * 0.55f / segs).normalize();
			axis[j] = axis[j - 1].copy().add(d[j - 1], length / segs);
		}
		float[] wide = new float[segs + 1];
		for (int j = 0; j <= segs; j++)
			wide[j] = width * (float) Math.pow(1 - j / (float) segs, 0.8);
		for (int j = 0; j < segs; j++) {
			float v0 = lerp(j / (float) segs, uv[1], uv[3]), v1 = lerp((j + 1) / (float) segs, uv[1], uv[3]);
			for (int k = 0; k < sides; k++) {
				float t0 = k * 6.2831855f / sides, t1 = (k + 1) * 6.2831855f / sides;
				float u0 = lerp(k / (float) sides, uv[0], uv[2]), u1 = lerp((k + 1) / (float) sides, uv[0], uv[2]);
				coneVertex(layer, axis[j], d[j], side, other, wide[j], t0, u0, v0, light);
				coneVertex(layer, axis[j], d[j], side, other, wide[j], t1, u1, v0, light);
				coneVertex(layer, axis[j + 1], d[j + 1], side, other, wide[j + 1], t1, u1, v1, light);
				coneVertex(layer, axis[j + 1], d[j + 1], side, other, wide[j + 1], t0, u0, v1, light);
			}
		}
		V3 back = d[0].copy().mul(-1);
		for (int k = 0; k < sides; k++) {
			V3 r0 = V3.round(side, other, k * 6.2831855f / sides).reject(d[0]).normalize();
			V3 r1 = V3.round(side, other, (k + 1) * 6.2831855f / sides).reject(d[0]).normalize();
			float u = lerp((k + 0.5f) / sides, uv[0], uv[2]);
			fan(layer, base, back, r1, r0, wide[0], u, u, u, uv[1], 0xffffffff, light);
		}
	}

	private static void coneVertex(Mesh.Layer layer, V3 at, V3 dir, V3 side, V3 other, float wide, float theta, float u, float v, int light) {
		V3 round = V3.round(side, other, theta).reject(dir).normalize();
		V3 normal = round.copy().add(dir, 0.3f).normalize();
		layer.vertex(at.copy().add(round, wide), normal, u, v, 0xffffffff, light);
	}

	/**
	 * Emits lat*lon quads, with theta covering half a turn and phi a full turn; the bands at both
	 * poles have two coinciding vertices.
	 */
	public static void ellipsoid(Mesh.Layer layer, V3 at, V3 axis, V3 toward, float ra, float rp, float rq, int lat, int lon, float[] uv, int argb, int light) {
		V3 a = axis.copy().normalize();
		V3 p = toward.copy().reject(a);
		if (p.lengthSquared() < 1e-6f)
			p = (Math.abs(a.y) < 0.9f ? new V3(0, 1, 0) : new V3(1, 0, 0)).reject(a);
		p.normalize();
		V3 q = a.copy().cross(p).normalize();
		for (int j = 0; j < lat; j++) {
			float th0 = j * 3.1415927f / lat, th1 = (j + 1) * 3.1415927f / lat;
			float v0 = lerp(j / (float) lat, uv[1], uv[3]), v1 = lerp((j + 1) / (float) lat, uv[1], uv[3]);
			for (int k = 0; k < lon; k++) {
				float ph0 = k * 6.2831855f / lon, ph1 = (k + 1) * 6.2831855f / lon;
				float u0 = lerp(k / (float) lon, uv[0], uv[2]), u1 = lerp((k + 1) / (float) lon, uv[0], uv[2]);
				ellipsoidVertex(layer, at, a, p, q, ra, rp, rq, th0, ph0, u0, v0, argb, light);
				ellipsoidVertex(layer, at, a, p, q, ra, rp, rq, th1, ph0, u0, v1, argb, light);
				ellipsoidVertex(layer, at, a, p, q, ra, rp, rq, th1, ph1, u1, v1, argb, light);
				ellipsoidVertex(layer, at, a, p, q, ra, rp, rq, th0, ph1, u1, v0, argb, light);
			}
		}
	}

	private static void ellipsoidVertex(Mesh.Layer layer, V3 at, V3 a, V3 p, V3 q, float ra, float rp, float rq, float theta, float phi, float u, float v, int argb, int light) {
		float ct = (float) Math.cos(theta), st = (float) Math.sin(theta);
		float cp = (float) Math.cos(phi), sp = (float) Math.sin(phi);
		V3 pos = at.copy().add(a, ra * ct).add(p, rp * st * cp).add(q, rq * st * sp);
		// Each term is divided by its radius, following the gradient of the ellipsoid equation, so
		// ra, rp and rq must be nonzero.
		V3 n = a.copy().mul(ct / ra).add(p, st * cp / rp).add(q, st * sp / rq).normalize();
		layer.vertex(pos, n, u, v, argb, light);
	}

	/**
	 * This is the cubic Bernstein form: at t = 0.5 the weights are 1/8, 3/8, 3/8, 1/8.
	 */
	public static V3 bezier(V3 a, V3 b, V3 c, V3 d, float t) {
		float u = 1 - t;
		return a.copy().mul(u * u * u).add(b, 3 * u * u * t).add(c, 3 * u * t * t).add(d, t * t * t);
	}

	public static float smooth(float a, float b, float x) {
		// x is mapped into 0..1 between a and b, then eased with 3t² - 2t³, so the midpoint gives
		// 0.5. a must differ from b.
		float t = clamp((x - a) / (b - a), 0, 1);
		return t * t * (3 - 2 * t);
	}

	public static float lerp(float t, float a, float b) {
		return a + (b - a) * t;
	}

	public static float clamp(float x, float lo, float hi) {
		return x < lo ? lo : Math.min(x, hi);
	}

	public static int grey(float brightness) {
		// Brightness is clamped and then truncated, so 0.5 gives 127, which is 0xff7f7f7f.
		int g = (int) (clamp(brightness, 0, 1) * 255);
		return 0xff000000 | (g << 16) | (g << 8) | g;
	}

	// A uv sub-rectangle {u0, v0, u1, v1}: given in sheet pixels, returned as fractions of the sheet.
	public static float[] box(int u0, int v0, int u1, int v1, int sheetWidth, int sheetHeight) {
		// For example, pixels 16,0 to 32,16 on a 64×32 sheet give {0.25, 0, 0.5, 0.5}.
		return new float[] { u0 / (float) sheetWidth, v0 / (float) sheetHeight, u1 / (float) sheetWidth, v1 / (float) sheetHeight };
	}
}
