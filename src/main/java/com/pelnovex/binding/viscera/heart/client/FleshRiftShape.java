package com.pelnovex.binding.viscera.heart.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The flesh rift: a stepped outline edged with a lip and teeth, eyes on its convex corners, a rippling
 * membrane inside and a drifting set of cubes gathered around it.
 */
public final class FleshRiftShape {

  // Cells per row, bottom row first.
  private static final int[]   ROWS = { 3, 6, 3, 1 };
  private static final float   CELL = 0.9F;                // size of one cell in model units
  private static final float   LIFT = 0.25F;               // the rift sits this far above the origin
  private static final float   OPENING = 30F;              // ticks to open / to collapse
  private static final float   CLOSING = 50F;

  // Texture atlas size in texels, and the regions used on it.
  private static final float   TW = 256F, TH = 128F;
  private static final float[] MEMBRANE = box(0, 0, 96, 64);
  private static final float[] CUBE = box(96, 0, 128, 32);
  private static final float[] SCLERA = box(96, 32, 128, 48);
  private static final float[] IRIS = box(128, 0, 160, 32);
  private static final float[] LID = box(128, 32, 160, 48);
  private static final float[] HALO = box(0, 64, 64, 80);
  private static final EyeMesh.Boxes EYE = new EyeMesh.Boxes(SCLERA, IRIS, LID);
  private static final float[] UP = { 0, 1, 0 };

  // U ranges of the painted stripes used by the tubes.
  private static final float GUM_U0 = 12F / 16F, GUM_U1 = 14F / 16F;
  private static final float TOOTH_U0 = 14F / 16F, TOOTH_U1 = 15F / 16F;
  private static final float LINE_U0 = 15F / 16F, LINE_U1 = 1F;
  private static final float STRIP = 8F;

  // Rounding radius of the outline's corners.
  private static final float   CORNER = 0.16F;
  private static final float   LIP = 0.115F;               // radius of the lip tube
  private static final float   TWO_PI = (float) Math.PI * 2, HALF_PI = (float) Math.PI / 2;

  private static final int CUBES = 9;

  private final float[]   look = new float[3];

  /**
   * outline and outward are parallel arrays, with one outward unit normal per outline point.
   */
  private final float[][] outline, outward, eyes, teeth;
  // Per tooth: { x, y, inward x, inward y, side }. Side alternates between +1 and -1 along each stretch.

  private float time, open, sealing, scale, scaleX, scaleY;
  private int   seed;

  public FleshRiftShape() {
    // Walk the corners, rounding each one and placing teeth along the straight stretches between them.
    List<float[]> corners = corners();
    List<float[]> pts = new ArrayList<>(), outs = new ArrayList<>();
    List<float[]> eyeSpots = new ArrayList<>(), toothSpots = new ArrayList<>();
    int n = corners.size();
    pts.add(new float[] { 0F, LIFT });  // midpoint of the flat bottom edge
    outs.add(new float[] { 0F, -1F });
    for (int i = 0; i < n; i++) {
      // The "& n - 1" wrap acts as a modulo only because the corner count is a power of two (16).
      // A list of any other size breaks the prev and next lookups.
      float[] prev = corners.get(i + n - 1 & n - 1), c = corners.get(i), next = corners.get(i + 1 & n - 1);
      float[] cin = dir(prev, c), out = dir(c, next);
      // Teeth along the straight stretch up to this corner, one per 0.2 units, pointing into the mouth.
      float[] from = pts.get(pts.size() - 1), to = new float[] { c[0] - cin[0] * CORNER, c[1] - cin[1] * CORNER };
      float runLength = (float) Math.hypot(to[0] - from[0], to[1] - from[1]);
      // A stretch shorter than 0.2 gets no teeth, and the division by count is never reached.
      int count = (int) (runLength / 0.2F);
      for (int k = 0; k < count; k++) {
        float f = (k + 0.5F) / count;
        // (-cin[1], cin[0]) is the incoming direction turned left, which points into a
        // counter-clockwise outline.
        toothSpots.add(new float[] { Meshes.lerp(f, from[0], to[0]), Meshes.lerp(f, from[1], to[1]),
                                      -cin[1], cin[0], k % 2 == 0 ? 1F : -1F });
      }
      pts.add(to);
      // The right-hand normal points out of a counter-clockwise outline.
      outs.add(new float[] { cin[1], -cin[0] });
      float cx = c[0] - cin[0] * CORNER + out[0] * CORNER;  // arc centre: one radius off both stretches
      float cy = c[1] - cin[1] * CORNER + out[1] * CORNER;
      // A positive cross product means a left turn. On this counter-clockwise outline, that is a
      // convex corner.
      boolean convex = cin[0] * out[1] - cin[1] * out[0] > 0;
      // Only the three inner arc points are added here, at 22.5, 45 and 67.5 degrees. The arc's
      // start is the stretch end just added, and its end is added below.
      for (int s = 1; s <= 3; s++) {
        float a = s / 4F * HALF_PI;
        float px = cx + (-out[0] * Meshes.cos(a) + cin[0] * Meshes.sin(a)) * CORNER;
        float py = cy + (-out[1] * Meshes.cos(a) + cin[1] * Meshes.sin(a)) * CORNER;
        // On a concave corner the arc centre lies outside the shape, so the normal is flipped to
        // point away from the mouth.
        float ox = convex ? px - cx : cx - px, oy = convex ? py - cy : cy - py, ol = (float) Math.hypot(ox, oy);
        pts.add(new float[] { px, py });
        outs.add(new float[] { ox / ol, oy / ol });
      }
      pts.add(new float[] { c[0] + out[0] * CORNER, c[1] + out[1] * CORNER });
      outs.add(new float[] { out[1], -out[0] });
      if (convex && c[3] > 0) {
        eyeSpots.add(new float[] { c[0], c[1], c[3] });
      }
    }
    float[] from = pts.get(pts.size() - 1);  // the last stretch, back to the starting point
    int count = (int) (Math.hypot(from[0], from[1] - LIFT) / 0.2F);
    for (int k = 0; k < count; k++) {
      float f = (k + 0.5F) / count;
      // Inward is fixed at (0, 1) because this stretch runs along +x. With 5 teeth here the last
      // side is -1 and the first stretch starts at +1, so the alternation carries across the
      // bottom midpoint.
      toothSpots.add(new float[] { Meshes.lerp(f, from[0], 0F), Meshes.lerp(f, from[1], LIFT), 0F, 1F, k % 2 == 0 ? -1F : 1F });
    }
    // The outline ends on its start point, so loops over consecutive pairs also cover the closing
    // segment.
    pts.add(new float[] { 0F, LIFT });
    outs.add(new float[] { 0F, -1F });
    outline = pts.toArray(new float[0][]);
    outward = outs.toArray(new float[0][]);
    eyes = eyeSpots.toArray(new float[0][]);
    teeth = toothSpots.toArray(new float[0][]);
  }

  /** The outline's corner points, counter-clockwise, as { x, y, 0, eye radius } (0 = no eye). */
  private static List<float[]> corners() {
    float c = CELL;
    float[][] cells = { { 1.5F, 0 }, { 1.5F, 1 }, { 3, 1 }, { 3, 2 }, { 1.5F, 2 }, { 1.5F, 3 }, { 0.5F, 3 },
        { 0.5F, 4 }, { -0.5F, 4 }, { -0.5F, 3 }, { -1.5F, 3 }, { -1.5F, 2 }, { -3, 2 }, { -3, 1 }, { -1.5F, 1 },
        { -1.5F, 0 } };
    // One eye radius per corner; this array must have as many entries as cells.
    float[] eye = { 0.19F, 0, 0.22F, 0.2F, 0, 0.15F, 0, 0.17F, 0.16F, 0, 0.14F, 0, 0.21F, 0.2F, 0, 0.18F };
    List<float[]> out = new ArrayList<>();
    for (int i = 0; i < cells.length; i++) {
      // Example: { 3, 1 } becomes (2.7, 1.15).
      out.add(new float[] { cells[i][0] * c, cells[i][1] * c + LIFT, 0F, eye[i] });
    }
    return out;
  }

  /**
   * Returns a unit vector. Equal points would give NaN, so consecutive corners must differ.
   */
  private static float[] dir(float[] a, float[] b) {
    float dx = b[0] - a[0], dy = b[1] - a[1], l = (float) Math.hypot(dx, dy);
    return new float[] { dx / l, dy / l };
  }

  public void update(float age, float lifetime, int seed, float lookX, float lookY, float lookZ, float time) {
    this.time = time;
    this.seed = seed;
    look[0] = lookX;
    look[1] = lookY;
    look[2] = lookZ;

    // Sealing runs over CLOSING ticks past the lifetime; opening over the first OPENING ticks.
    sealing = Meshes.clamp((age - lifetime) / CLOSING, 0, 1);
    float open1 = Meshes.clamp(age / OPENING, 0, 1);
    open = Math.min(open1, 1 - sealing);
    // Breathing: a slow two-frequency swell, so the rift always has life to it.
    float breathe = 1 + 0.018F * Meshes.sin(time * 0.09F) + 0.008F * Meshes.sin(time * 0.23F);
    // Width springs open first and height follows; sealing collapses height before width.
    scaleX = spring(Meshes.clamp(open1 * 1.8F, 0, 1)) * (1 - Meshes.smoothstep(0.45F, 1, sealing)) * breathe;
    // The 0.04 floor keeps a thin slit visible while the width opens ahead of the height.
    scaleY = Math.max(0.04F, spring(Meshes.clamp((open1 - 0.15F) / 0.85F, 0, 1)))
        * (1 - Meshes.smoothstep(0.05F, 0.75F, sealing)) * breathe;
    scale = Math.min(scaleX, scaleY);
  }

  /** A spring with a small overshoot, clamped clean at 1. */
  private static float spring(float t) {
    // The t >= 1 branch returns exactly 1, so the scales settle with no leftover wiggle.
    return t >= 1 ? 1 : 1 - (float) Math.pow(2, -8 * t) * Meshes.cos(t * 9);
  }

  /** Zero once the width has collapsed, otherwise the smaller of the two axis scales. */
  public float scale() {
    // All four draw passes return early on this. Nothing is drawn before the first update, since
    // the fields start at 0, or after the width has sealed.
    return scaleX <= 0.001F ? 0 : scale;
  }

  public void drawSolid(MeshSink sink) {
    if (scale() <= 0) {
      return;
    }

    MeshSink s = scaled(sink);
    lip(s);
    teeth(s);
    for (int i = 0; i < eyes.length; i++) {
      float[] e = eyes[i], c = eyeCentre(e);
      eye(s, c, e[2], i, false);
    }
    cubeParts(s);
  }

  /** The membrane and the cubes: the see-through parts. */
  public void drawTranslucent(MeshSink sink) {
    if (scale() <= 0) {
      return;
    }

    MeshSink s = scaled(sink);
    membrane(s, false);
    cubes(s, false);
  }

  public void drawGlow(MeshSink sink) {
    if (scale() <= 0) {
      return;
    }

    MeshSink s = scaled(sink);
    // The pulse dims as the rift seals.
    float heat = (0.75F + 0.25F * Meshes.sin(time * 0.13F)) * (1 - 0.6F * sealing);
    border(s, heat);
    membraneLight(s);
    for (int i = 0; i < eyes.length; i++) {
      float[] e = eyes[i];
      eye(s, eyeCentre(e), e[2], i, true);
    }
    cubes(s, true);
  }

  /** The membrane's shimmering glimmer layer. */
  public void drawGlimmer(MeshSink sink) {
    if (scale() <= 0) {
      return;
    }

    membrane(scaled(sink), true);
  }

  private MeshSink scaled(MeshSink sink) {
    // The pivot is at mid-height, 0.25 + 4 x 0.9 x 0.5 = 2.05, so the rift collapses toward its
    // middle, not its base. eyeCentre and cube use the same value.
    float cy = LIFT + ROWS.length * CELL * 0.5F;
    // Depth follows the larger axis, capped at 1.
    float depth = Math.min(1, Math.max(scaleX, scaleY));
    return (x, y, z, u, v, argb, nx, ny, nz)
        -> sink.vertex(x * scaleX, cy + (y - cy) * scaleY, z * depth, u, v, argb, nx, ny, nz);
  }

  // The membrane: the cells re-meshed to a fine grid and rippled.

  private void membrane(MeshSink sink, boolean glimmer) {
    // 24 x 0.225 = 5.4 spans the widest row of 6 cells, and 16 x 0.225 = 3.6 spans the 4 rows.
    // Cols and rows must follow ROWS if it changes.
    float step = CELL / 4;
    int cols = 24, rows = 16;
    float x0 = -ROWS[1] * CELL * 0.5F, y0 = LIFT;
    float glowLevel = (0.4F + 0.2F * Meshes.sin(time * 0.07F)) * open;

    for (int j = 0; j < rows; j++) {
      for (int i = 0; i < cols; i++) {
        float cx = x0 + (i + 0.5F) * step, cy = y0 + (j + 0.5F) * step;
        // Each quad is kept or dropped whole by its centre. Row edges fall on the quarter-cell
        // grid, so no quad straddles the outline. For example, the 3-cell row's edge at x = 1.35
        // is 6 steps from 0.
        if (!inside(cx, cy)) {
          continue;
        }

        float[][] p = new float[4][], uv = new float[4][];
        int[][] corner = { { i, j }, { i + 1, j }, { i + 1, j + 1 }, { i, j + 1 } };
        for (int k = 0; k < 4; k++) {
          float x = x0 + corner[k][0] * step, y = y0 + corner[k][1] * step;
          p[k] = new float[] { x, y, ripple(x, y) };
          if (glimmer) {
            // Slowly scrolling UVs for the glimmer layer.
            uv[k] = new float[] { x * 0.35F + time * 0.004F, -y * 0.35F + time * 0.0025F };
          } else {
            // gx and gy run 0-1 across the grid's bounding box. v is flipped so the region's top
            // lands at the rift's top.
            float gx = (x - x0) / (cols * step), gy = (y - y0) / (rows * step);
            uv[k] = new float[] {
                Meshes.lerp(gx, MEMBRANE[0], MEMBRANE[2]), Meshes.lerp(1 - gy, MEMBRANE[1], MEMBRANE[3]) };
          }
        }

        if (glimmer) {
          int c = Meshes.gray(glowLevel);
          face(sink, p, uv, 0.012F, c, false);
          face(sink, p, uv, -0.012F, c, true);
        } else {
          // Alpha rises with the opening.
          int a = (int) (255 * Meshes.clamp(0.35F + 0.65F * open, 0, 1));
          face(sink, p, uv, 0, (a << 24) | 0xFFFFFF, false);
        }
      }
    }
  }

  /** The membrane's texture drawn again as a double-sided glowing layer, pulsing with the opening. */
  private void membraneLight(MeshSink sink) {
    float step = CELL / 4;
    float x0 = -ROWS[1] * CELL * 0.5F, y0 = LIFT;
    int c = Meshes.gray((0.55F + 0.2F * Meshes.sin(time * 0.045F)) * open);

    // These bounds must stay equal to the membrane's 24 x 16 grid so the glow layer covers the
    // same quads.
    for (int j = 0; j < 16; j++) {
      for (int i = 0; i < 24; i++) {
        if (!inside(x0 + (i + 0.5F) * step, y0 + (j + 0.5F) * step)) {
          continue;
        }

        float[][] p = new float[4][], uv = new float[4][];
        int[][] corner = { { i, j }, { i + 1, j }, { i + 1, j + 1 }, { i, j + 1 } };
        for (int k = 0; k < 4; k++) {
          float x = x0 + corner[k][0] * step, y = y0 + corner[k][1] * step;
          p[k] = new float[] { x, y, ripple(x, y) };
          uv[k] = new float[] {
              Meshes.lerp((x - x0) / (24 * step), MEMBRANE[0], MEMBRANE[2]),
              Meshes.lerp(1 - (y - y0) / (16 * step), MEMBRANE[1], MEMBRANE[3]) };
        }
        face(sink, p, uv, 0.006F, c, false);
        face(sink, p, uv, -0.006F, c, true);
      }
    }
  }

  private static void face(MeshSink sink, float[][] p, float[][] uv, float lift, int argb, boolean back) {
    float nz = back ? -1 : 1;
    for (int k = 0; k < 4; k++) {
      // Reversing the vertex order flips the winding to match the -z normal.
      int i = back ? 3 - k : k;
      sink.vertex(p[i][0], p[i][1], p[i][2] + lift, uv[i][0], uv[i][1], argb, 0, 0, nz);
    }
  }

  /**
   * Depth displacement of the membrane: two sine trains, faded to zero within 0.6 units of the outline so
   * the edge stays flat.
   */
  private float ripple(float x, float y) {
    // edgeDistance walks all 81 outline segments for every vertex. membrane and membraneLight
    // share this function, so their layers sit at a fixed offset from the same rippled surface.
    float d = edgeDistance(x, y);
    float hold = Meshes.smoothstep(0, 0.6F, d);  // zero at the rim
    return hold * (0.07F * Meshes.sin(x * 1.9F + time * 0.07F) * Meshes.sin(y * 1.6F - time * 0.05F)
        + 0.035F * Meshes.sin(x * 3.1F - y * 2.3F + time * 0.11F));
  }

  private static boolean inside(float x, float y) {
    // floor puts points below LIFT in a negative row, which is rejected. The strict < leaves
    // points exactly on a row edge outside.
    int row = (int) Math.floor((y - LIFT) / CELL);
    return row >= 0 && row < ROWS.length && Math.abs(x) < ROWS[row] * CELL * 0.5F;
  }

  /** Distance to the nearest segment of the outline. */
  private float edgeDistance(float x, float y) {
    float best = Float.MAX_VALUE;
    for (int i = 0; i + 1 < outline.length; i++) {
      float ax = outline[i][0], ay = outline[i][1], bx = outline[i + 1][0], by = outline[i + 1][1];
      float dx = bx - ax, dy = by - ay;
      // The 1e-6 floor avoids dividing by zero on a zero-length segment.
      float t = Meshes.clamp(((x - ax) * dx + (y - ay) * dy) / Math.max(1.0E-6F, dx * dx + dy * dy), 0, 1);
      float ex = ax + dx * t - x, ey = ay + dy * t - y;
      best = Math.min(best, ex * ex + ey * ey);
    }
    return (float) Math.sqrt(best);
  }

  // The lip: the outline as one tube, pushed slightly outward.

  private void lip(MeshSink sink) {
    float[][] pts = new float[outline.length][];
    float[] radii = new float[outline.length];
    // The radius swells along the rim and over time.
    for (int i = 0; i < outline.length; i++) {
      // The first term moves over time and the second is fixed per point. Together they keep the
      // radius within LIP x (1 ± 0.22).
      float swell = 1 + 0.12F * Meshes.sin(i * 0.9F + time * 0.05F) + 0.1F * Meshes.sin(i * 0.37F);
      pts[i] = new float[] {
          outline[i][0] + outward[i][0] * LIP * 0.35F, outline[i][1] + outward[i][1] * LIP * 0.35F, 0 };
      radii[i] = LIP * swell;
    }
    // V repeats once every 8 units of rim length.
    Meshes.tube(sink, pts, radii, 8, GUM_U0, GUM_U1, 0, length(pts) / 8F, -1, null);
  }

  /** Teeth grow with the opening and lengthen further while the rift seals; each has fixed random traits. */
  private void teeth(MeshSink sink) {
    // open falls as sealing rises, so the extra length only partly offsets it. From sealing 0.7 on
    // the factor is 2.4, but open is at most 0.3, so grow is at most 0.72.
    float grow = open * (1 + 1.4F * Meshes.smoothstep(0, 0.7F, sealing));
    if (grow <= 0.01F) {
      return;
    }

    for (int i = 0; i < teeth.length; i++) {
      float[] t = teeth[i];
      // Traits hash only the tooth index, so every rift gets the same teeth; the cubes hash seed
      // instead. Length is 0.17-0.38 times grow, and radius is 0.05-0.085.
      float h = hash(i * 7 + 3), length = (0.17F + 0.21F * h) * grow, radius = 0.05F + 0.035F * hash(i * 13 + 1);
      // The side sign alternates the lean, so neighbouring teeth tip toward opposite faces.
      float tilt = t[4] * (0.35F + 0.15F * hash(i * 5 + 2));
      float bend = (hash(i * 11 + 4) - 0.5F) * 0.5F;
      float[][] pts = new float[5][];
      float[] radii = new float[5];
      for (int k = 0; k < 5; k++) {
        float f = k / 4F, reach = f * length;
        // (t[3], -t[2]) is perpendicular to the inward direction. The f² term curves the tooth
        // sideways, more toward the tip.
        float x = t[0] + t[2] * reach + t[3] * bend * f * f * length;
        float y = t[1] + t[3] * reach - t[2] * bend * f * f * length;
        pts[k] = new float[] { x, y, t[4] * LIP * 0.45F + (float) Math.sin(tilt) * reach };
        // The tooth tapers to 8% of its radius at the tip, and the root is 10% thicker.
        radii[k] = radius * (1 - f * 0.92F) * (k == 0 ? 1.1F : 1);
      }
      // Root sunk back into the lip so no gap opens between tooth and gum.
      pts[0] = new float[] { t[0] - t[2] * LIP * 0.5F, t[1] - t[3] * LIP * 0.5F, pts[0][2] };
      // One painted stripe per tooth: U wraps the circumference, V runs root to tip.
      Meshes.tube(sink, pts, radii, 6, TOOTH_U0, TOOTH_U1, 0, 1, -1, null);
    }
  }

  /** Border light: a thin glowing tube just outside the lip, plus flat halo tiles around it. */
  private void border(MeshSink sink, float heat) {
    float[][] pts = new float[outline.length][];
    float[] radii = new float[outline.length];
    int[] colors = new int[outline.length];
    for (int i = 0; i < outline.length; i++) {
      pts[i] = new float[] {
          outline[i][0] + outward[i][0] * LIP * 1.25F, outline[i][1] + outward[i][1] * LIP * 1.25F, 0 };
      radii[i] = 0.04F;
      colors[i] = Meshes.gray(heat * (0.85F + 0.15F * Meshes.sin(i * 0.5F - time * 0.3F)));
    }
    Meshes.tube(sink, pts, radii, 6, LINE_U0, LINE_U1, 0, length(pts) / 8F, -1, colors);

    // Double-sided halo tiles outside the rim, cycling through eight slices of the halo texture.
    int glow = Meshes.gray(heat * 0.7F);
    // in equals LIP x 1.25 = 0.14375, the border tube's centre line, so the halo starts on the
    // tube and extends 0.32 further.
    float in = 0.14375F, out = 0.46375F;
    for (int i = 0; i + 1 < outline.length; i++) {
      float[][] q = new float[4][], uv = new float[4][];
      q[0] = new float[] { outline[i][0] + outward[i][0] * in, outline[i][1] + outward[i][1] * in, 0 };
      q[1] = new float[] { outline[i][0] + outward[i][0] * out, outline[i][1] + outward[i][1] * out, 0 };
      q[2] = new float[] { outline[i + 1][0] + outward[i + 1][0] * out, outline[i + 1][1] + outward[i + 1][1] * out, 0 };
      q[3] = new float[] { outline[i + 1][0] + outward[i + 1][0] * in, outline[i + 1][1] + outward[i + 1][1] * in, 0 };
      // HALO spans 0-0.25 in U, so each slice is 0.03125 wide; segment i uses slice i % 8.
      float u0 = HALO[0] + (HALO[2] - HALO[0]) * (i % 8) / 8, u1 = u0 + (HALO[2] - HALO[0]) / 8;
      uv[0] = new float[] { u0, HALO[1] };
      uv[1] = new float[] { u0, HALO[3] };
      uv[2] = new float[] { u1, HALO[3] };
      uv[3] = new float[] { u1, HALO[1] };
      face(sink, q, uv, 0.005F, glow, false);
      face(sink, q, uv, -0.005F, glow, true);
    }
  }

  private float[] eyeCentre(float[] e) {
    float cy = LIFT + ROWS.length * CELL * 0.5F;
    // Push outward from the rift's middle height, not from (0,0).
    float ox = e[0], oy = e[1] - cy, l = (float) Math.hypot(ox, oy);
    // Example: the corner at (1.35, 0.25) with r 0.19 lies 1.8 below the centre, at an offset
    // length of 2.25. The eye moves 0.0665 outward to about (1.39, 0.20) and sits 0.0475 forward.
    return new float[] { e[0] + ox / l * e[2] * 0.35F, e[1] + oy / l * e[2] * 0.35F, e[2] * 0.25F };
  }

  private void eye(MeshSink sink, float[] c, float r, int index, boolean glow) {
    float blink = EyeMesh.blink(time, hash(index * 3 + 9), hash(index * 17 + 5));
    // The eye stays shut while open is below 0.4, opens fully at 1, and closes over the first half
    // of sealing.
    float shut = Math.max(blink, Math.max(1 - Meshes.smoothstep(0.4F, 1, open), Meshes.smoothstep(0, 0.5F, sealing)));
    EyeMesh.eye(sink, c, r, look, shut, UP, EYE, glow);
  }

  // The floating cubes, each on its own slow course around the rift.

  /** { x, y, z, size, axis x, y, z, spin }. Gathers toward (and dies back into) the centre as the rift closes. */
  private float[] cube(int i) {
    float h1 = hash(seed + i * 31), h2 = hash(seed + i * 47 + 1), h3 = hash(seed + i * 59 + 2), h4 = hash(seed + i * 71 + 3);
    float side = i % 2 == 0 ? 1 : -1;
    float speed = 0.006F + 0.008F * h4;
    float a = time * speed * side + h1 * TWO_PI;
    // |x| stays between 1.1 and 4.0 on its own side.
    float px = side * (1.6F + 1.9F * h2) + Meshes.cos(a) * 0.5F;  // never crosses the axis
    float py = 0.75F + 3.2F * h3 + Meshes.sin(a * 1.3F) * 0.35F;
    float pz = (h4 - 0.5F) * 2.2F + Meshes.sin(a * 0.7F) * 0.3F;
    // At open 0, every cube sits at (0, 2.05, 0).
    float gather = open;
    float cy = LIFT + ROWS.length * CELL * 0.5F;
    return new float[] {
        px * gather, cy + (py - cy) * gather, pz * gather, 0.22F + 0.3F * hash(seed + i * 83 + 4),
        h2 - 0.5F, h3 - 0.5F, h1 - 0.5F, time * (0.01F + 0.02F * h1) + h4 * 6 };
  }

  // Per face: the normal, then the two in-plane axes.
  private static final float[][] CUBE_FACES = {
      { 1, 0, 0, 0, 1, 0, 0, 0, -1 },
      { -1, 0, 0, 0, 1, 0, 0, 0, 1 },
      { 0, 1, 0, 0, 0, -1, 1, 0, 0 },
      { 0, -1, 0, 0, 0, 1, 1, 0, 0 },
      { 0, 0, 1, 0, 1, 0, 1, 0, 0 },
      { 0, 0, -1, 0, 1, 0, -1, 0, 0 } };

  private void cubes(MeshSink sink, boolean glow) {
    for (int i = 0; i < CUBES; i++) {
      float[] c = cube(i);
      float half = c[3] * 0.5F;
      // Translucent white normally; in the glow pass a gray that pulses with the opening.
      int argb = glow ? Meshes.gray((0.7F + 0.3F * Meshes.sin(time * 0.1F + i)) * open) : 0xCCFFFFFF;
      for (float[] f : CUBE_FACES) {
        float[] n = { f[0], f[1], f[2] }, u = { f[3], f[4], f[5] }, w = { f[6], f[7], f[8] };
        float[][] q = new float[4][];
        float[][] sq = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
        for (int k = 0; k < 4; k++) {
          float[] p = {
              (n[0] + w[0] * sq[k][0] + u[0] * sq[k][1]) * half,
              (n[1] + w[1] * sq[k][0] + u[1] * sq[k][1]) * half,
              (n[2] + w[2] * sq[k][0] + u[2] * sq[k][1]) * half };
          q[k] = place(p, c);
        }
        float[] nn = rotate(n, c);
        float[] uv = { CUBE[0], CUBE[3], CUBE[2], CUBE[3], CUBE[2], CUBE[1], CUBE[0], CUBE[1] };
        Meshes.quad(sink, q[0], q[1], q[2], q[3], nn, uv, argb);
        if (glow) {
          // Back faces as well in the glow pass.
          Meshes.quad(sink, q[3], q[2], q[1], q[0], new float[] { -nn[0], -nn[1], -nn[2] },
              new float[] { uv[6], uv[7], uv[4], uv[5], uv[2], uv[3], uv[0], uv[1] }, argb);
        }
      }
    }
  }

  /** The cubes' solid extras: on one face, an eye for every third cube and a tapered spike for the next. */
  private void cubeParts(MeshSink sink) {
    for (int i = 0; i < CUBES; i++) {
      // By i % 3, index 0 gets an eye, 1 a spike and 2 nothing. With 9 cubes that is three of
      // each.
      if (i % 3 == 2) {
        continue;  // every third cube stays bare
      }
      float[] c = cube(i);
      float half = c[3] * 0.5F;
      float[] n = rotate(CUBE_FACES[i % 6], c);
      float[] base = place(
          new float[] { CUBE_FACES[i % 6][0] * half, CUBE_FACES[i % 6][1] * half, CUBE_FACES[i % 6][2] * half }, c);
      if (i % 3 == 0) {
        float r = half * 0.55F;
        float[] centre = { base[0] + n[0] * r * 0.2F, base[1] + n[1] * r * 0.2F, base[2] + n[2] * r * 0.2F };
        // Offsetting the index by 20 keeps the cube eyes' blink hashes clear of the ten rim eyes,
        // indices 0-9.
        eye(sink, centre, r, 20 + i, false);
      } else {
        int segments = 4;
        float[][] pts = new float[segments][];
        float[] radii = new float[segments];
        for (int k = 0; k < segments; k++) {
          float f = k / (float) (segments - 1);
          pts[k] = new float[] { base[0] + n[0] * f * half * 1.1F, base[1] + n[1] * f * half * 1.1F, base[2] + n[2] * f * half * 1.1F };
          radii[k] = half * 0.35F * (1 - f * 0.92F);
        }
        // Same stripe as the teeth.
        Meshes.tube(sink, pts, radii, 6, TOOTH_U0, TOOTH_U1, 0, 1, -1, null);
      }
    }
  }

  private static float[] place(float[] p, float[] c) {
    float[] r = rotate(p, c);
    return new float[] { r[0] + c[0], r[1] + c[1], r[2] + c[2] };
  }

  private static float[] rotate(float[] p, float[] c) {
    // The axis is normalized on a copy, so c keeps its raw values.
    float[] k = { c[4], c[5], c[6] };
    Meshes.normalize(k);
    float a = c[7], ca = Meshes.cos(a), sa = Meshes.sin(a);
    // p·cos + (k×p)·sin + k·(k·p)(1-cos)
    float[] kxp = new float[3];
    Meshes.cross(k, p, kxp);
    float kd = Meshes.dot(k, p) * (1 - ca);
    return new float[] { p[0] * ca + kxp[0] * sa + k[0] * kd, p[1] * ca + kxp[1] * sa + k[1] * kd,
        p[2] * ca + kxp[2] * sa + k[2] * kd };
  }

  private static float length(float[][] pts) {
    float l = 0;
    for (int i = 1; i < pts.length; i++) {
      l += Meshes.distance(pts[i], pts[i - 1]);
    }
    return l;
  }

  private static float hash(int n) {
    // The multiplies wrap in int. Keeping 24 bits gives 2^24 steps that a float holds exactly, so
    // the result stays in [0, 1) and never rounds up to 1.
    int h = n * 0x27D4EB2D;
    h ^= h >>> 15;
    h *= 0x2C1B3C6D;
    h ^= h >>> 12;
    return (h & 0xFFFFFF) / (float) 0x1000000;
  }

  /** A rectangle in texels, converted to 0-1 texture coordinates. */
  private static float[] box(int u0, int v0, int u1, int v1) {
    // Example: MEMBRANE (0, 0, 96, 64) becomes { 0, 0, 0.375, 0.5 }.
    return new float[] { u0 / TW, v0 / TH, u1 / TW, v1 / TH };
  }
}
