package com.pelnovex.binding.summon.heart.client;

import com.pelnovex.binding.summon.heart.HeartRite;
import com.pelnovex.binding.viscera.heart.client.MeshSink;

/**
 * The arteries running out from the altar across the floor, drawn as light only. Each
 * segment is brightened by the pulse of the rite at its distance from the centre.
 */
public final class ArteryGlow {

    private static final int PIECES = 36;
    private static final float HALF_WIDTH = 0.36F;

    /** Height of the strips above the floor. */
    private static final float LIFT = 0.012F;

    private ArteryGlow() { }

    /** Directions of the four arteries. */
    private static final int[][] LINES = {
            { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 }
    };

    /** Draws the four artery strips; draws nothing when no segment is lit. */
    public static void draw(MeshSink sink, float ticks) {
        // There are PIECES + 1 segment boundaries. Each is evaluated once and shared by both
        // neighbouring segments and all four lines.
        float[] light = new float[PIECES + 1];
        float lit = 0.0F;
        for (int i = 0; i <= PIECES; i++) {
            light[i] = HeartRite.pulse(ticks, r(i));
            lit = Math.max(lit, light[i]);
        }
        // The whole draw is skipped when even the brightest boundary is below 0.01.
        if (lit < 0.01F) return;

        for (int[] line : LINES) {
            float dx = line[0];
            float dz = line[1];
            // The line direction turned a quarter turn, scaled to half width. This makes each
            // strip 0.72 wide.
            float sx = -dz * HALF_WIDTH;
            float sz = dx * HALF_WIDTH;
            for (int i = 0; i < PIECES; i++) {
                // Segments dark at both ends are skipped.
                if (light[i] < 0.01F && light[i + 1] < 0.01F) continue;
                float r0 = r(i);
                float r1 = r(i + 1);
                // The 0.95 factor keeps full pulse slightly below white. Math.min caps the value
                // at 1.
                int c0 = StageMeshes.gray(Math.min(1.0F, light[i] * 0.95F));
                int c1 = StageMeshes.gray(Math.min(1.0F, light[i + 1] * 0.95F));
                // The texture runs along the strip once every 5 blocks. V goes from 0.09 at the
                // inner end to 0.92 at the outer end.
                float v0 = r0 / 5.0F;
                float v1 = r1 / 5.0F;
                // Four corners of one upward-facing quad, with u 1 on one side of the strip and 0
                // on the other.
                sink.vertex(dx * r0 + sx, LIFT, dz * r0 + sz, 1, v0, c0, 0, 1, 0);
                sink.vertex(dx * r1 + sx, LIFT, dz * r1 + sz, 1, v1, c1, 0, 1, 0);
                sink.vertex(dx * r1 - sx, LIFT, dz * r1 - sz, 0, v1, c1, 0, 1, 0);
                sink.vertex(dx * r0 - sx, LIFT, dz * r0 - sz, 0, v0, c0, 0, 1, 0);
            }
        }
    }

    /** Distance from the centre of segment boundary {@code i}. */
    private static float r(int i) {
        // Boundary 0 sits at 0.45 and boundary PIECES (36) at 4.6, about 0.115 apart.
        return 0.45F + 4.1500006F * i / PIECES;
    }
}
