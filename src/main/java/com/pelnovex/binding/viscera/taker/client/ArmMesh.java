/*
 * Builds the arm and its wound as quads: skin() sweeps Tube objects along the bone joints, along a
 * cord per bone and along each finger, adds an ellipsoid palm and a hooked claw per finger, while
 * woundOutside, woundInside and woundGlow draw the peeled flaps, the hole floor and a rim ring.
 * Positions and directions come from ArmMotion, and random-looking variation comes from
 * ArmMath.hash with a distinct id range per feature (500s bones, 600s tendons, 700–995 wound), so
 * a given seed always yields the same shape. Every vertex goes through corner(), which maps
 * texture coordinates into a sheet box, computes the lamp term and calls ArmSink.vertex. Four
 * corners make one quad, and triangles repeat a vertex. A Tube collects rings with ring() and then
 * writes them out in a single emit() call.
 */
package com.pelnovex.binding.viscera.taker.client;

import static com.pelnovex.binding.viscera.taker.ArmMath.add;
import static com.pelnovex.binding.viscera.taker.ArmMath.cross;
import static com.pelnovex.binding.viscera.taker.ArmMath.distance;
import static com.pelnovex.binding.viscera.taker.ArmMath.dot;
import static com.pelnovex.binding.viscera.taker.ArmMath.length;
import static com.pelnovex.binding.viscera.taker.ArmMath.lerp;
import static com.pelnovex.binding.viscera.taker.ArmMath.madd;
import static com.pelnovex.binding.viscera.taker.ArmMath.rotate;
import static com.pelnovex.binding.viscera.taker.ArmMath.scale;
import static com.pelnovex.binding.viscera.taker.ArmMath.sub;

import com.pelnovex.binding.viscera.taker.ArmMath;
import com.pelnovex.binding.viscera.taker.ArmMotion;

/**
 * Builds the arm's geometry as quads pushed into an {@link ArmSink}: a tube along the bone
 * joints, tendons, an ellipsoid palm, finger tubes with claws, and the torn wound the arm
 * reaches out of. Each ring carries its own colour, and each vertex gets a lamp term that
 * falls off with its distance to the lantern.
 */
public final class ArmMesh {

  private ArmMesh() {
  }

  /**
   * Boxes are {u0, v0, u1, v1} as fractions of the sheet, e.g. LIMB = box(0,0,16,32,32,32) = {0,
   * 0, 0.5, 1}. The wound boxes divide by a height of 64, so HOLE covers the top half of that
   * sheet.
   */
  static final float[] LIMB = box(0, 0, 16, 32, 32, 32);
  static final float[] FINGER = box(16, 0, 24, 16, 32, 32);
  static final float[] NAIL = box(24, 0, 32, 8, 32, 32);
  static final float[] TENDON = box(24, 8, 28, 16, 32, 32);
  static final float[] PALM = box(16, 16, 32, 32, 32, 32);
  static final float[] HOLE = box(0, 0, 32, 32, 32, 64);
  static final float[] RAW = box(0, 32, 32, 48, 32, 64);
  static final float[] GLOW = box(0, 48, 32, 64, 32, 64);

  private static float[] box(int u0, int v0, int u1, int v1, int w, int h) {
    return new float[]{(float) u0 / w, (float) v0 / h, (float) u1 / w, (float) v1 / h};
  }

  private static final int ARM_SIDES = 10;
  private static final int FINGER_SIDES = 7;
  private static final int TENDON_SIDES = 5;
  /**
   * Fractions along each bone where rings sit. Only the entries 0 and 1 get the bent tangent,
   * elbow offset and zero slope; the rings close to the ends leave room for the knuckle swelling.
   */
  private static final float[] BONE_RINGS = {0f, 0.10f, 0.24f, 0.5f, 0.76f, 0.9f, 1f};
  private static final float[] FINGER_RINGS = {0f, 0.22f, 0.5f, 0.78f, 1f};
  /**
   * Flap k spans angle(k) to angle(k+1); hash ids use k % FLAPS so the last flap's far edge reuses
   * the first flap's jitter and the ring closes.
   */
  private static final int FLAPS = 7;
  private static final int WHITE = 0xFFFFFFFF;

  // ---- Flesh -------------------------------------------------------------

  public static void skin(ArmMotion m, ArmSink out) {
    // Parts are emitted in a fixed order: arm tube, tendons, palm, then fingers with their claws.
    if (!m.visible) return;
    arm(m, out);
    tendons(m, out);
    palm(m, out);
    fingers(m, out);
  }

  private static void arm(ArmMotion m, ArmSink out) {
    if (m.bones < 1) return;
    // Capacity is exactly one ring per BONE_RINGS entry per bone, which is what the loop adds;
    // ring() has no bounds check.
    Tube tube = new Tube(m.bones * BONE_RINGS.length);
    // Distance along the arm at its last joint, used by boneRadius to thicken the arm away from
    // the wrist.
    float wrist = m.fromWound[m.bones];
    for (int b = 0; b < m.bones; b++) {
      float[] a = m.joint[b], z = m.joint[b + 1];
      float[] d = sub(z, a);
      // Floored so the slope division below never divides by zero on a collapsed bone.
      float len = Math.max(1e-3f, length(d));
      float[] dir = ArmMath.normalize(d, m.out);
      // At either end of the chain the neighbour direction falls back to dir, so the end rings are
      // not bent.
      float[] before = b > 0 ? ArmMath.normalize(sub(a, m.joint[b - 1]), dir) : dir;
      float[] after = b + 1 < m.bones ? ArmMath.normalize(sub(m.joint[b + 2], z), dir) : dir;
      float tint = 0.93f + 0.07f * ArmMath.hash(m.seed, 500 + b);
      // Joint rings are shifted along the bend, scaled by the local radius.
      float[] elbowA = ArmMath.scale(sub(before, dir), 0.30f * boneRadius(m, b, 0f, wrist));
      // The end ring of bone b and the start ring of bone b+1 get the same offset direction (dir −
      // after) and the same tangent, so the two sections meet at the joint; only their radii may
      // differ.
      float[] elbowZ = ArmMath.scale(sub(dir, after), 0.30f * boneRadius(m, b, 1f, wrist));
      for (float t : BONE_RINGS) {
        float[] tangent = t == 0f ? ArmMath.normalize(add(before, dir), dir)
            : t == 1f ? ArmMath.normalize(add(dir, after), dir) : dir;
        float[] center = t == 0f ? add(a, elbowA) : t == 1f ? add(z, elbowZ) : ArmMath.lerp(a, z, t);
        float along = m.fromWound[b] + (m.fromWound[b + 1] - m.fromWound[b]) * t;
        float r = boneRadius(m, b, t, wrist);
        // Central difference of the radius over ±0.04 in t, divided by 0.08·len to turn it into
        // change per unit length; emit() tilts the normals by it.
        float slope = t == 0f || t == 1f ? 0f
            : (boneRadius(m, b, Math.min(1f, t + 0.04f), wrist)
            - boneRadius(m, b, Math.max(0f, t - 0.04f), wrist)) / (0.08f * len);
        // v is mirrored on odd bones so both sides of a joint use the same texture row: bone 0
        // ends at v=1 and bone 1 starts at v=1.
        float v = (b & 1) == 0 ? t : 1f - t;
        // Close to the wound the skin is tinted toward dark red.
        float blood = 1f - ArmMath.ramp(along, 0.2f, 2.2f);
        // At full blood the colour is tint·(0.80, 0.45, 0.48). Passing t==0 as the cut flag stops
        // emit() from bridging the previous bone's last ring to this bone's first ring.
        tube.ring(center, tangent, r, slope, v, color(
            tint * (1f - 0.20f * blood),
            tint * (1f - 0.55f * blood),
            tint * (1f - 0.52f * blood)), t == 0f);
      }
    }
    tube.emit(out, m, ARM_SIDES, LIMB);
  }

  /**
   * Radius = base · (1 + knuckle − 0.1·sin(πt)). At mid-bone the Gaussians are near zero (t=0.5
   * gives exp(−11.1)), so the bone is pinched to 0.9·base. At a joint the swelling is 0.62, 0 at
   * the wound end and 0.30 at the hand end.
   */
  private static float boneRadius(ArmMotion m, int b, float t, float wrist) {
    float along = m.fromWound[b] + (m.fromWound[b + 1] - m.fromWound[b]) * t;
    // Base 0.125 grows by up to 0.060 with the distance back from the wrist, so the arm thickens
    // toward the wound.
    float r = 0.125f + 0.060f * ArmMath.ramp(wrist - along, 1.5f, 9f);
    // Extra thickness right at the wound.
    r += 0.05f * (1f - ArmMath.ramp(along, -0.3f, 1.2f));
    // Knuckle swelling as a Gaussian at each joint, fading out by mid-bone.
    float start = b == 0 ? 0f : 0.62f;
    float end = b + 1 == m.bones ? 0.30f : 0.62f;
    // Gaussian width 0.15 in t: at t=0.15 the start swelling has fallen to exp(−1)≈0.37 of its
    // peak.
    float ka = t / 0.15f, kb = (1f - t) / 0.15f;
    float knuckle = start * (float) Math.exp(-ka * ka) + end * (float) Math.exp(-kb * kb);
    return r * (1f + knuckle - 0.10f * (float) Math.sin((float) Math.PI * t));
  }

  /**
   * One bowed cord per bone, laid along its side and turned around it by a per-bone angle.
   */
  private static void tendons(ArmMotion m, ArmSink out) {
    float wrist = m.fromWound[m.bones];
    // Ring positions stay clear of both joints, where the knuckle swelling is.
    float[] ts = {0.14f, 0.30f, 0.50f, 0.70f, 0.86f};
    for (int b = 0; b < m.bones; b++) {
      // Bones starting right at the wound, and very short bones, get no cord.
      if (m.fromWound[b] < 0.25f) continue;
      float[] a = m.joint[b];
      float[] d = sub(m.joint[b + 1], a);
      float len = length(d);
      if (len < 0.3f) continue;
      float[] dir = scale(d, 1f / len);
      float[] side = ArmMath.across(dir, ArmMath.UP);
      // The per-bone turn spreads the cords around their bones instead of lining them up on one
      // side.
      float[] side2 = rotate(side, dir, 1.9f * b + 2f * ArmMath.hash(m.seed, 600 + b));
      Tube tube = new Tube(ts.length);
      float[][] centers = new float[ts.length][];
      for (int i = 0; i < ts.length; i++) {
        float t = ts[i];
        // bow is 0 at t=0.14 and t=0.86 and 1 at t=0.5, so the cord lifts 0.10 above 0.8·radius
        // mid-bone.
        float bow = (float) Math.sin((float) Math.PI * (t - 0.14f) / 0.72f);
        centers[i] = madd(madd(a, d, t), side2,
            boneRadius(m, b, t, wrist) * 0.80f + 0.10f * bow);
      }
      for (int i = 0; i < ts.length; i++) {
        // Central difference of neighbouring centers, one-sided at the first and last ring, so the
        // tube follows the bowed curve.
        float[] tangent = ArmMath.normalize(sub(centers[Math.min(ts.length - 1, i + 1)],
            centers[Math.max(0, i - 1)]), dir);
        float bow = (float) Math.sin((float) Math.PI * (ts[i] - 0.14f) / 0.72f);
        // Radius runs from 0.018 at the ends to 0.030 in the middle; v spreads 0..1 over the five
        // rings.
        tube.ring(centers[i], tangent, 0.030f * (0.60f + 0.40f * bow), 0f,
            (float) i / (ts.length - 1), WHITE, false);
      }
      tube.emit(out, m, TENDON_SIDES, TENDON);
    }
  }

  private static void palm(ArmMotion m, ArmSink out) {
    // Latitude rows run from pole to pole along m.fwd and columns go around it. Column cols
    // repeats column 0 at angle 2π so the texture seam closes.
    int rows = 8, cols = 12;
    float a = 0.33f, b = 0.22f;
    float[][][] pos = new float[rows + 1][cols + 1][];
    float[][][] nrm = new float[rows + 1][cols + 1][];
    for (int i = 0; i <= rows; i++) {
      float th = (float) Math.PI * i / rows;
      float st = (float) Math.sin(th), ct = (float) Math.cos(th);
      for (int k = 0; k <= cols; k++) {
        float ph = (float) (2 * Math.PI) * k / cols;
        float sp = (float) Math.sin(ph), cp = (float) Math.cos(ph);
        // The depth semi-axis is 0.08 on the side where sp > 0 and 0.12 on the other. Both halves
        // meet at sp=0 because the term is multiplied by sp.
        float c = sp > 0 ? 0.08f : 0.12f;
        float[] p = madd(madd(madd(m.hand, m.fwd, -ct * a), m.side, st * cp * b),
            m.palm, st * sp * c);
        // The gradient of the ellipsoid, with each component divided by its semi-axis once more
        // than the position, so normals stay right on the flattened palm. At the poles st=0, which
        // leaves only the fwd term.
        float[] n = madd(madd(scale(m.fwd, -ct / a), m.side, st * cp / b),
            m.palm, st * sp / c);
        pos[i][k] = p;
        nrm[i][k] = ArmMath.normalize(n, i == 0 ? scale(m.fwd, -1f) : m.fwd);
      }
    }
    for (int i = 0; i < rows; i++) {
      for (int k = 0; k < cols; k++) {
        // One quad per grid cell, corners in row/column order, with UVs running 0..1 over the PALM
        // box.
        corner(out, m, pos[i][k], nrm[i][k], (float) k / cols, (float) i / rows, PALM, WHITE);
        corner(out, m, pos[i + 1][k], nrm[i + 1][k], (float) k / cols, (float) (i + 1) / rows, PALM, WHITE);
        corner(out, m, pos[i + 1][k + 1], nrm[i + 1][k + 1], (float) (k + 1) / cols, (float) (i + 1) / rows, PALM, WHITE);
        corner(out, m, pos[i][k + 1], nrm[i][k + 1], (float) (k + 1) / cols, (float) i / rows, PALM, WHITE);
      }
    }
  }

  private static void fingers(ArmMotion m, ArmSink out) {
    for (int k = 0; k < 5; k++) {
      // m.finger[k] must hold count+1 points: five for the four longer digits and four for the
      // fifth.
      int count = k < 4 ? 4 : 3;
      // The fifth digit has one segment fewer and is slightly thicker.
      float thick = k < 4 ? 0.050f : 0.056f;
      Tube tube = new Tube(count * FINGER_RINGS.length);
      for (int j = 0; j < count; j++) {
        float[] a = m.finger[k][j], z = m.finger[k][j + 1];
        float[] dir = ArmMath.normalize(sub(z, a), m.fwd);
        float[] before = j > 0 ? ArmMath.normalize(sub(a, m.finger[k][j - 1]), dir) : dir;
        float[] after = j + 1 < count ? ArmMath.normalize(sub(m.finger[k][j + 2], z), dir) : dir;
        float len = Math.max(1e-3f, distance(a, z));
        for (float t : FINGER_RINGS) {
          float[] tangent = t == 0f ? ArmMath.normalize(add(before, dir), dir)
              : t == 1f ? ArmMath.normalize(add(dir, after), dir) : dir;
          float r = fingerRadius(thick, j, count, t);
          float slope = t == 0f || t == 1f ? 0f
              : (fingerRadius(thick, j, count, Math.min(1f, t + 0.05f))
              - fingerRadius(thick, j, count, Math.max(0f, t - 0.05f))) / (0.10f * len);
          // (j+t)/count runs 0..1 along the finger, so brightness falls from 1 to 0.88 at the tip,
          // with green and blue a little lower.
          float shade = 1f - 0.12f * (j + t) / count;
          tube.ring(ArmMath.lerp(a, z, t), tangent, r, slope,
              (j & 1) == 0 ? t : 1f - t,
              color(shade, shade * 0.97f, shade * 0.96f), t == 0f);
        }
      }
      tube.emit(out, m, FINGER_SIDES, FINGER);
      // The claw's base radius is the finger's radius at the end of its last segment, so the claw
      // sits on the tapered tip.
      nail(m, out, m.finger[k][count - 1], m.finger[k][count],
          fingerRadius(thick, count - 1, count, 1f));
    }
  }

  /**
   * Each later segment is 10% thinner than the one before. The swelling is 0.25 at the base of the
   * first segment and 0.45 at the other joints, with width 0.16 in t and none at the fingertip.
   * The last segment is also scaled by 1 − 0.55·smooth(ramp(t, 0.45, 1)) toward the tip.
   */
  private static float fingerRadius(float thick, int j, int count, float t) {
    float r = thick * (1f - 0.10f * j);
    float start = j == 0 ? 0.25f : 0.45f;
    float end = j + 1 == count ? 0f : 0.45f;
    float ka = t / 0.16f, kb = (1f - t) / 0.16f;
    r *= 1f + start * (float) Math.exp(-ka * ka) + end * (float) Math.exp(-kb * kb);
    if (j + 1 == count) r *= 1f - 0.55f * ArmMath.smooth(ArmMath.ramp(t, 0.45f, 1f));
    return r;
  }

  /** A hooked claw extending from the fingertip. */
  private static void nail(ArmMotion m, ArmSink out, float[] last, float[] tip, float r) {
    // The axis is the cross product of the finger direction and the palm vector; the 0.55 rad turn
    // about it gives the hook direction.
    float[] dir = ArmMath.normalize(sub(tip, last), m.fwd);
    // The claw bends about an axis running across the finger.
    float[] axis = ArmMath.normalize(cross(dir, m.palm), m.side);
    float[] hook = rotate(dir, axis, 0.55f);
    float[] mid = madd(tip, dir, 0.07f);
    float[] end = madd(mid, hook, 0.09f);
    Tube tube = new Tube(4);
    // Four rings: 0.04 behind the tip at 1.15r, at the tip 1.20r, 0.07 ahead 0.85r, then 0.09
    // along the hook at a near-point 0.002.
    tube.ring(madd(tip, dir, -0.04f), dir, r * 1.15f, 0f, 0f, WHITE, false);
    tube.ring(tip, dir, r * 1.20f, 0f, 0.30f, WHITE, false);
    tube.ring(mid, ArmMath.normalize(add(dir, hook)), r * 0.85f, 0f, 0.65f, WHITE, false);
    tube.ring(end, hook, 0.002f, 0f, 1f, WHITE, false);
    tube.emit(out, m, FINGER_SIDES, NAIL);
  }

  // ---- The wound ---------------------------------------------------------

  /** Skin flaps peeled back around the wound, textured from the given sprite box. */
  public static void woundOutside(ArmMotion m, ArmSink out, float[] sprite) {
    // Nothing is drawn while the wound is closed. UVs are taken from the unswung flap, so the
    // texture does not stretch as the flap turns.
    if (m.open <= 0f) return;
    float[][] axes = plane(m);
    for (int k = 0; k < FLAPS; k++) {
      float[][] flat = flatFlap(m, axes, k);
      float[][] f = swung(m, flat, k);
      float[][] uv = flapUV(m, axes, k, flat, sprite);
      // The base quad and the tip triangle each get their own face normal.
      float[] outer = normal(f[0], f[1], f[3], m.face);
      float[] inner = normal(f[3], f[2], f[4], m.face);
      // Quad c0, c1, crease-c1, crease-c0, then the tip triangle sent as a quad with the tip
      // repeated. A null motion means these vertices get no lamp term.
      for (int i : new int[]{0, 1, 2, 3}) {
        corner(out, null, f[i], outer, uv[i][0], uv[i][1], null, WHITE);
      }
      for (int i : new int[]{3, 2, 4, 4}) {
        corner(out, null, f[i], inner, uv[i][0], uv[i][1], null, WHITE);
      }
    }
  }

  /** The floor of the hole as a fan, then the back faces of the flaps with the raw-flesh texture. */
  public static void woundInside(ArmMotion m, ArmSink out) {
    if (m.open <= 0f) return;
    float[][] axes = plane(m);
    float[] u = axes[0], w = axes[1];
    // The hole radius scales with m.open, so the floor grows as the wound opens.
    float rim = 0.60f * m.woundSize * m.open;
    // Positions here are relative to the wound centre. The 0.012 lift along m.face matches
    // holePoint and flatFlap.
    float[] mid = scale(m.face, 0.012f);
    float[] midUV = lerpUV(HOLE, 0.5f, 0.5f);
    int segs = 14;
    for (int k = 0; k < segs; k++) {
      float[] p0 = holePoint(m, u, w, k, segs, rim);
      float[] p1 = holePoint(m, u, w, k + 1, segs, rim);
      float[] t0 = holeUV(u, w, p0, rim);
      float[] t1 = holeUV(u, w, p1, rim);
      // Fan triangles sent as quads by repeating the centre vertex.
      corner(out, null, mid, m.face, midUV[0], midUV[1], null, WHITE);
      corner(out, null, p0, m.face, t0[0], t0[1], null, WHITE);
      corner(out, null, p1, m.face, t1[0], t1[1], null, WHITE);
      corner(out, null, mid, m.face, midUV[0], midUV[1], null, WHITE);
    }
    for (int k = 0; k < FLAPS; k++) {
      float[][] f = swung(m, flatFlap(m, axes, k), k);
      // Back faces: normals are negated and corners are listed in reverse order (3,2,1,0 and
      // 4,4,2,3) so they face the other way from woundOutside.
      float[] outer = scale(normal(f[0], f[1], f[3], m.face), -1f);
      float[] inner = scale(normal(f[3], f[2], f[4], m.face), -1f);
      // A per-flap horizontal offset into RAW keeps neighbouring flaps from showing the same
      // strip.
      float x = 0.4f * ArmMath.hash(m.seed, 700 + k);
      float[][] uv = {lerpUV(RAW, x, 0f), lerpUV(RAW, x + 0.55f, 0f), lerpUV(RAW, x + 0.5f, 0.5f),
          lerpUV(RAW, x + 0.05f, 0.5f), lerpUV(RAW, x + 0.28f, 1f)};
      for (int i : new int[]{3, 2, 1, 0}) {
        corner(out, null, f[i], outer, uv[i][0], uv[i][1], null, WHITE);
      }
      for (int i : new int[]{4, 4, 2, 3}) {
        corner(out, null, f[i], inner, uv[i][0], uv[i][1], null, WHITE);
      }
    }
  }

  /** A glowing ring in the given colour around the hole. */
  public static void woundGlow(ArmMotion m, ArmSink out, int argb) {
    if (m.open <= 0f) return;
    float[][] axes = plane(m);
    float[] u = axes[0], w = axes[1];
    float rim = 0.60f * m.woundSize * m.open;
    int segs = 14;
    for (int k = 0; k < segs; k++) {
      // The outer edge sits just beyond the floor's rim, at 1.12 times its radius.
      float[] o0 = madd(holePoint(m, u, w, k, segs, rim * 1.12f), m.face, 0.010f);
      float[] o1 = madd(holePoint(m, u, w, k + 1, segs, rim * 1.12f), m.face, 0.010f);
      // Scaling by 0.45 pulls the point toward the wound centre but also shrinks its lift, so
      // 0.010 along m.face is added again.
      float[] i0 = madd(scale(o0, 0.45f), m.face, 0.010f);
      float[] i1 = madd(scale(o1, 0.45f), m.face, 0.010f);
      // u runs around the ring and v goes from 0 inside to 1 outside in the GLOW box.
      float ua = (float) k / segs, ub = (float) (k + 1) / segs;
      corner(out, null, i0, m.face, ua, 0f, GLOW, argb);
      corner(out, null, o0, m.face, ua, 1f, GLOW, argb);
      corner(out, null, o1, m.face, ub, 1f, GLOW, argb);
      corner(out, null, i1, m.face, ub, 0f, GLOW, argb);
    }
  }

  private static float[][] plane(ArmMotion m) {
    // u is the fixed vector (1, 0, 0.2) passed through ArmMath.across against face, and w = face ×
    // u completes the frame the hole and flaps are laid out in.
    float[] u = ArmMath.across(m.face, ArmMath.vec(1f, 0f, 0.2f));
    return new float[][]{u, cross(m.face, u)};
  }

  private static float[] holePoint(ArmMotion m, float[] u, float[] w, int k, int segs, float rim) {
    float a = (float) (2 * Math.PI) * k / segs;
    // k % segs makes point segs reuse point 0's radius, so the last segment closes the ring.
    float r = rim * (0.84f + 0.30f * ArmMath.hash(m.seed, 800 + k % segs));
    return madd(madd(scale(m.face, 0.012f), u, (float) Math.cos(a) * r), w, (float) Math.sin(a) * r);
  }

  /** Maps a point of the hole into the HOLE texture box. */
  private static float[] holeUV(float[] u, float[] w, float[] p, float rim) {
    // Dividing by 2.3·rim keeps points up to 1.15·rim inside the box; y is flipped so +w maps
    // upward in the texture.
    float x = dot(p, u) / (rim * 2.3f);
    float y = dot(p, w) / (rim * 2.3f);
    return lerpUV(HOLE, 0.5f + x, 0.5f - y);
  }

  /**
   * Returns five points {c0, c1, crease on the c1 side, crease on the c0 side, tip}. c0 and c1 lie
   * on the outer edge at the flap's two angles, and the tip lies 0.07 from the centre.
   */
  private static float[][] flatFlap(ArmMotion m, float[][] axes, int k) {
    float size = 0.95f * m.woundSize;
    float lift = 0.012f;
    float a0 = angle(m, k), a1 = angle(m, k + 1);
    // The radii use the same hash ids as the neighbouring flaps' shared corners, so adjacent flaps
    // meet edge to edge.
    float r0 = size * (0.90f + 0.20f * ArmMath.hash(m.seed, 900 + k % FLAPS));
    float r1 = size * (0.90f + 0.20f * ArmMath.hash(m.seed, 900 + (k + 1) % FLAPS));
    // The tip direction is jittered around the middle of the flap's arc.
    float am = (a0 + a1) * 0.5f + (ArmMath.hash(m.seed, 950 + k) - 0.5f) * 0.3f;
    float[] c0 = madd(pointAt(axes, a0, r0), m.face, lift);
    float[] c1 = madd(pointAt(axes, a1, r1), m.face, lift);
    float[] tip = madd(pointAt(axes, am, 0.07f), m.face, lift);
    float crease = 0.45f + 0.1f * ArmMath.hash(m.seed, 980 + k);
    // The crease points sit at fraction crease (0.45 plus up to 0.1·hash) of the way from each
    // outer corner to the tip.
    return new float[][]{c0, c1, lerp(c1, tip, crease), lerp(c0, tip, crease), tip};
  }

  private static float[][] swung(ArmMotion m, float[][] flat, int k) {
    // About a quarter of the flaps open less far.
    float torn = ArmMath.hash(m.seed, 995 + k) < 0.25f ? 0.55f : 1f;
    // E.g. open=1, torn=1, hash 0.5 gives swing = 2.325 rad, and then curl = min(0.8, 0.525) =
    // 0.525.
    float swing = m.open * torn * (2.15f + 0.35f * ArmMath.hash(m.seed, 990 + k));
    // The tip curls further about the crease, capped so swing plus curl stays within 2.85 rad.
    float curl = Math.min(m.open * 0.8f, 2.85f - swing);
    float[] c0 = flat[0];
    // The hinge is the outer edge c0→c1, which stays fixed, so the flap stays attached to the skin
    // while everything inside it turns.
    float[] hinge = ArmMath.normalize(sub(flat[1], c0), m.face);
    float[] d1 = turn(flat[2], c0, hinge, swing);
    float[] d0 = turn(flat[3], c0, hinge, swing);
    float[] tip = turn(flat[4], c0, hinge, swing);
    // The tip turns again about the crease line d0→d1, which has already been swung.
    tip = turn(tip, d0, ArmMath.normalize(sub(d1, d0), hinge), curl);
    return new float[][]{c0, flat[1], d1, d0, tip};
  }

  private static float angle(ArmMotion m, int k) {
    // Even spacing of 2π/7 plus a jitter of (hash − 0.5)·0.35 rad. For k = FLAPS this gives
    // angle(0) + 2π.
    return (float) (2 * Math.PI) * k / FLAPS
        + (ArmMath.hash(m.seed, 850 + k % FLAPS) - 0.5f) * 0.35f;
  }

  private static float[] pointAt(float[][] axes, float a, float r) {
    return madd(scale(axes[0], (float) Math.cos(a) * r), axes[1], (float) Math.sin(a) * r);
  }

  private static float[] turn(float[] p, float[] pivot, float[] axis, float angle) {
    // Rotates p about an axis through pivot rather than through the origin.
    return add(pivot, rotate(sub(p, pivot), axis, angle));
  }

  private static float[] normal(float[] a, float[] b, float[] c, float[] face) {
    // Face normal from two triangle edges; m.face is passed as the second argument to normalize.
    return ArmMath.normalize(cross(sub(b, a), sub(c, a)), face);
  }

  private static float[][] flapUV(ArmMotion m, float[][] axes, int k, float[][] flat, float[] sprite) {
    // Projects each unswung point onto the flap's own radial/tangential frame. x is the sideways
    // offset centred at 0.5, and y is size minus the radial distance, so the outer edge sits near
    // y=0 and the tip near y=size−0.07, both clamped to 0..1.
    float am = (angle(m, k) + angle(m, k + 1)) * 0.5f;
    float size = 0.95f * m.woundSize;
    float[] radial = pointAt(axes, am, 1f);
    float[] tangential = pointAt(axes, am + (float) (Math.PI / 2), 1f);
    float[][] out = new float[flat.length][];
    for (int i = 0; i < flat.length; i++) {
      float x = clamp(0.5f + dot(flat[i], tangential));
      float y = clamp(size - dot(flat[i], radial));
      out[i] = new float[]{sprite[0] + (sprite[2] - sprite[0]) * x,
          sprite[1] + (sprite[3] - sprite[1]) * y};
    }
    return out;
  }

  private static float clamp(float x) {
    return x < 0f ? 0f : Math.min(x, 1f);
  }

  static float[] lerpUV(float[] box, float x, float y) {
    return new float[]{box[0] + (box[2] - box[0]) * x, box[1] + (box[3] - box[1]) * y};
  }

  // ---- Color and emission ------------------------------------------------

  private static int color(float r, float g, float b) {
    // Packs opaque ARGB; e.g. channel(0.45) = round(114.75) = 115.
    return 0xFF000000 | channel(r) << 16 | channel(g) << 8 | channel(b);
  }

  private static int channel(float f) {
    return Math.max(0, Math.min(255, Math.round(f * 255f)));
  }

  private static void corner(ArmSink out, ArmMotion m, float[] p, float[] n,
      float u, float v, float[] box, int argb) {
    // The lamp term is only computed when a motion is given. It is m.lamp·(1 − d/3.4)^1.4, zero
    // from 3.4 units out; at d=1.7 it is m.lamp·0.5^1.4 ≈ 0.38·m.lamp.
    float lamp = 0f;
    if (m != null && m.lamp > 0f) {
      float d = distance(p, m.lantern);
      lamp = m.lamp * (float) Math.pow(clamp(1f - d / 3.4f), 1.4);
    }
    // With a null box, u and v are already sheet coordinates and are passed through unchanged.
    float tu = box != null ? box[0] + (box[2] - box[0]) * u : u;
    float tv = box != null ? box[1] + (box[3] - box[1]) * v : v;
    out.vertex(p[0], p[1], p[2], tu, tv, argb, n[0], n[1], n[2], lamp);
  }

  // ---- The tube sweeper ----------------------------------------------------

  /**
   * A tube swept through a list of rings with a parallel-transported frame; a ring marked
   * as cut starts a new section instead of joining the previous one.
   */
  private static final class Tube {
    /**
     * Parallel arrays indexed by ring, filled by ring() in call order; n counts the rings filled
     * so far.
     */
    final float[][] center;
    final float[][] tangent;
    final float[] radius;
    final float[] slope;
    final float[] v;
    final int[] argb;
    final boolean[] cut;
    int n;

    Tube(int capacity) {
      center = new float[capacity][];
      tangent = new float[capacity][];
      radius = new float[capacity];
      slope = new float[capacity];
      v = new float[capacity];
      argb = new int[capacity];
      cut = new boolean[capacity];
    }

    /**
     * Writing past the constructor's capacity throws ArrayIndexOutOfBoundsException.
     */
    void ring(float[] c, float[] t, float r, float dr, float texV, int color, boolean cutHere) {
      center[n] = c;
      tangent[n] = t;
      radius[n] = r;
      slope[n] = dr;
      v[n] = texV;
      argb[n] = color;
      cut[n] = cutHere;
      n++;
    }

    void emit(ArmSink out, ArmMotion m, int sides, float[] box) {
      // A single ring cannot form a quad.
      if (n < 2) return;
      float[][][] pos = new float[n][sides + 1][];
      float[][][] nrm = new float[n][sides + 1][];
      // The frame starts from ArmMath.across of the first tangent and UP. Each later ring carries
      // the previous normal over with ArmMath.perp against its own tangent, which keeps the tube
      // from twisting between rings.
      float[] normal = ArmMath.across(tangent[0], ArmMath.UP);
      for (int i = 0; i < n; i++) {
        if (i > 0) {
          float[] p = ArmMath.perp(normal, tangent[i]);
          // If that result is near zero length, the normal is rebuilt from the new tangent and the
          // old normal with ArmMath.across.
          normal = length(p) < 1e-4f ? ArmMath.across(tangent[i], normal) : ArmMath.normalize(p);
        }
        float[] binormal = cross(tangent[i], normal);
        // sides+1 columns repeat the first one at angle 2π, so u reaches 1 at the seam without
        // wrapping.
        for (int k = 0; k <= sides; k++) {
          float a = (float) (2 * Math.PI) * k / sides;
          float[] dir = madd(scale(normal, (float) Math.cos(a)), binormal,
              (float) Math.sin(a));
          pos[i][k] = madd(center[i], dir, radius[i]);
          // Tilting by −slope along the tangent makes a widening tube face partly backward and a
          // narrowing one forward, as its surface does.
          nrm[i][k] = ArmMath.normalize(madd(dir, tangent[i], -slope[i]), dir);
        }
      }
      for (int i = 0; i < n - 1; i++) {
        // A cut on the next ring means no quad is emitted between ring i and ring i+1, so separate
        // sections can share one Tube.
        if (cut[i + 1]) continue;
        for (int k = 0; k < sides; k++) {
          float u0 = (float) k / sides, u1 = (float) (k + 1) / sides;
          // Each quad takes colour and v from its own row, so colour and texture blend between
          // rings.
          corner(out, m, pos[i][k], nrm[i][k], u0, v[i], box, argb[i]);
          corner(out, m, pos[i][k + 1], nrm[i][k + 1], u1, v[i], box, argb[i]);
          corner(out, m, pos[i + 1][k + 1], nrm[i + 1][k + 1], u1, v[i + 1], box, argb[i + 1]);
          corner(out, m, pos[i + 1][k], nrm[i + 1][k], u0, v[i + 1], box, argb[i + 1]);
        }
      }
    }
  }

}
