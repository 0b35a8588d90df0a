/*
 * Turns a per-frame bubble layout from WelterShape into quads for a VertexConsumer the caller
 * supplies. bubbles picks the held layout when state is 3 and the drifting layout otherwise, and
 * its one list then feeds film, stars and strands. film and stars expand each bubble into a
 * latitude/longitude sphere through sphere and vertex, which rotate it by a yaw/pitch Frame and
 * shade it by the direction to lookDirection, the camera point in the same space. strands builds
 * camera-facing ribbons on its own. Nothing is stored between calls, and per-entity variation
 * comes from WelterShape keyed on the entity id.
 */
package com.pelnovex.binding.backofsky.kin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.backofsky.kin.WelterShape;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The welter's vertex emission, client-only. The bubble layout (positions, radii, phases) comes from
 * `WelterShape`; this class only turns it into film, starfield and strand geometry.
 */
public final class WelterMesh {

    /**
     * Blocks instantiation, since every member is static.
     */
    private WelterMesh() {
    }

    /** Film bubble atlas: top half. */
    private static final float[] FILM = {0f, 0f, 1f, 0.5f};
    /** Starfield atlas region. */
    private static final float[] STARS = {0f, 0.5f, 1f, 0.9375f};
    /** Strand atlas region: bottom strip, left half. */
    private static final float[] STRAND = {0f, 0.9375f, 0.5f, 1f};

    /**
     * Four ribbons per welter, spaced evenly around a circle before each gets a random angular
     * offset.
     */
    private static final int STRANDS = 4;
    /**
     * Each strand has STRAND_SEGMENTS + 1 = 8 points joined by up to 7 quads.
     */
    private static final int STRAND_SEGMENTS = 7;

    /** Fixed light direction used for the film's specular highlight. */
    private static final double LX = 0.33d, LY = 0.9d, LZ = 0.28d;

    /** The bubble set for this entity at this frame. Shared by all three layers. */
    public static List<WelterShape.Bubble> bubbles(int entityId, float tickCount, byte state, float tickInState) {
        // A fresh list is returned on every call, so the three layers can share it without
        // clearing it between frames.
        List<WelterShape.Bubble> out = new ArrayList<>();
        // state 3: held
        if (state == 3) {
            WelterShape.held(entityId, tickCount, tickInState, out);
        } else {
            // Every state other than 3 takes the drifting layout, and the state is passed on so
            // WelterShape can vary it.
            WelterShape.drifting(entityId, tickCount, state, tickInState, out);
        }
        return out;
    }

    /**
     * The glass: every bubble a sphere with an oil sheen and view-dependent rim. When held, the primary bubble
     * is drawn finer, thins with the hold and ripples after struggles.
     *
     * @param deformation the number of struggles so far
     */
    public static void film(
            PoseStack.Pose pose, VertexConsumer consumer, List<WelterShape.Bubble> bubbles,
            float tickCount, byte state, float tickInState, int deformation, float deformationAge,
            float ownerYaw, float ownerPitch, Vec3 lookDirection,
            int origin, int overlay
    ) {
        // While held, pitch is forced to 0, so the bubbles turn only with the owner's yaw.
        boolean held = state == 3;
        Frame frame = new Frame(ownerYaw, held ? 0f : ownerPitch);
        // Thinness fades only the primary bubble: for example, shrink 0.5 gives alpha 0.46 * 0.5 =
        // 0.23.
        float shrink = held ? WelterShape.thinness(tickInState, deformation) : 0f;
        float ripple = held ? WelterShape.ripple(tickInState, deformationAge, deformation) : 0f;
        for (WelterShape.Bubble bubble : bubbles) {
            // Only the bubble at index 0 counts as captured, and only in the held state.
            boolean captured = held && bubble.index() == 0;
            float alpha = captured ? 0.46f * (1f - shrink) : 0.90f;
            float rim    = captured ? 0.50f : 0.10f;
            // The captured bubble gets 14 x 22 = 308 quads, bubbles larger than 0.3 get 9 x 14 =
            // 126, and smaller ones get 7 x 11 = 77.
            int lats = captured ? 14 : (bubble.radius() > 0.3f ? 9 : 7);
            int lons = captured ? 22 : (bubble.radius() > 0.3f ? 14 : 11);
            // Each bubble's film texture scrolls at its own offset.
            float swirl = (tickCount * 0.002f + bubble.index() * 0.37f) % 1f;
            // Ripple is applied only to the captured bubble, and faceFromWithin switches to the
            // darker, highlight-free shading when the camera sits inside this bubble.
            sphere(pose, consumer, frame, bubble, lats, lons, captured ? ripple : 0f,
                    tickCount, FILM, swirl, lookDirection, alpha, rim, origin, overlay, false,
                    inside(frame, bubble, lookDirection));
        }
    }

    /** The starfield inside: skipped for tiny bubbles and for the bubble the camera is inside of. */
    public static void stars(
            PoseStack.Pose pose, VertexConsumer consumer, List<WelterShape.Bubble> bubbles,
            float tickCount, byte state, float ownerYaw, float ownerPitch, Vec3 lookDirection
    ) {
        boolean held = state == 3;
        Frame frame = new Frame(ownerYaw, held ? 0f : ownerPitch);
        for (WelterShape.Bubble filmless : bubbles) {
            // Bubbles with a radius below 0.12 are skipped, and so is any bubble that encloses the
            // camera, so no starfield is ever drawn around the viewer.
            if (filmless.radius() < 0.12f || inside(frame, filmless, lookDirection)) {
                continue;
            }
            boolean captured = held && filmless.index() == 0;
            // The copy keeps the centre, stretch, index and life but shrinks the radius: a 0.5
            // bubble gives a 0.38 star shell, or 0.45 when captured.
            WelterShape.Bubble star = new WelterShape.Bubble(
                    filmless.x(), filmless.y(), filmless.z(),
                    filmless.radius() * (captured ? 0.9f : 0.76f), // star shell sits just inside the film
                    filmless.stretch(), filmless.index(), filmless.life());
            // Non-primary bubbles whose life is past 0.8 brighten: life 0.9 adds 0.3, so glow
            // becomes 0.75 + 0.3 = 1.05.
            float under = filmless.life() > 0.8f && filmless.index() > 0
                    ? (filmless.life() - 0.8f) * 3f : 0f;
            float glow = (captured ? 0.8f : 0.75f) + under;
            int lats = captured ? 10 : 6;
            int lons = captured ? 16 : 10;
            float scroll = (tickCount * 0.004f + filmless.index() * 0.21f) % 1f;
            // Stars use full-bright light 0xF000F0 and no overlay, and emissive is true, so the
            // rim value 0 is never read.
            sphere(pose, consumer, frame, star, lats, lons, 0f,
                    tickCount, STARS, scroll, lookDirection, glow, 0f, 0xF000F0, OverlayTexture.NO_OVERLAY,
                    true, false);
        }
    }

    /** The hanging strands, trailing with the entity's motion. */
    public static void strands(
            PoseStack.Pose pose, VertexConsumer consumer, List<WelterShape.Bubble> bubbles,
            int entityId, float tickCount, byte state, Vec3 carryVelocity, Vec3 lookDirection, int origin
    ) {
        // An empty list falls back to the fixed top of -0.28 instead of reading bubble 0. For
        // example, a held primary radius of 0.6 puts the top at -0.552.
        boolean held = state == 3;
        // When held, the strands start just below the primary bubble.
        float top = held && !bubbles.isEmpty()
                ? -bubbles.get(0).radius() * 0.92f
                : -0.28f;
        float spread = held ? 0.55f : 0.30f;
        // Each strand index selects its own random values in strand(), so the four ribbons differ
        // but stay the same from frame to frame for a given entity.
        for (int s = 0; s < STRANDS; s++) {
            strand(pose, consumer, entityId, s, tickCount, top, spread, carryVelocity, lookDirection, origin);
        }
    }

    // --- Whether the camera is inside a bubble ---

    private static boolean inside(Frame frame, WelterShape.Bubble bubble, Vec3 lookDirection) {
        // Rotates the bubble centre with the same frame that vertex() uses, so the test happens in
        // the space where lookDirection lives.
        double bx = bubble.x() * frame.xx + bubble.y() * frame.yx + bubble.z() * frame.zx;
        double by = bubble.x() * frame.xy + bubble.y() * frame.yy + bubble.z() * frame.zy;
        double bz = bubble.x() * frame.xz + bubble.y() * frame.yz + bubble.z() * frame.zz;
        double ex = lookDirection.x - bx;
        double ey = lookDirection.y - by;
        double ez = lookDirection.z - bz;
        // The test uses an unstretched sphere at 98% of the radius, so a camera right at the film
        // surface counts as outside.
        double radius = bubble.radius() * 0.98d;
        return ex * ex + ey * ey + ez * ez < radius * radius;
    }

    // --- Sphere emission ---

    /** Rotation frame for a yaw/pitch. */
    private record Frame(float xx, float xy, float xz, float yx, float yy, float yz, float zx, float zy, float zz) {
        /**
         * Each triple is the image of one local axis, and a local point (x, y, z) maps to
         * x*(xx,xy,xz) + y*(yx,yy,yz) + z*(zx,zy,zz). With pitch 0 this reduces to a pure yaw turn
         * about Y with yy = 1.
         */
        Frame(float yaw, float pitch) {
            this(Mth.cos(yaw), 0f, Mth.sin(yaw),
                    -Mth.sin(pitch) * Mth.sin(yaw), Mth.cos(pitch), Mth.sin(pitch) * Mth.cos(yaw),
                    -Mth.sin(yaw) * Mth.cos(pitch), -Mth.sin(pitch), Mth.cos(yaw) * Mth.cos(pitch));
        }
    }

    /**
     * Emits stacks * slices quads, with theta running from the top pole (0) to the bottom (PI) and
     * phi running once around the vertical axis. The quads at the poles collapse to triangles
     * because sin(theta) is 0 there.
     */
    private static void sphere(
            PoseStack.Pose pose, VertexConsumer consumer, Frame frame, WelterShape.Bubble bubble,
            int stacks, int slices, float deformation, float tickCount,
            float[] atlas, float scroll, Vec3 lookDirection,
            float topAlpha, float topRim, int origin, int overlay,
            boolean emissive, boolean faceFromWithin
    ) {
        for (int stack = 0; stack < stacks; stack++) {
            float theta0 = (float) Math.PI * stack / stacks;
            float theta1 = (float) Math.PI * (stack + 1) / stacks;
            for (int slice = 0; slice < slices; slice++) {
                float phi0 = (float) (Math.PI * 2d) * slice / slices;
                float phi1 = (float) (Math.PI * 2d) * (slice + 1) / slices;
                // The corner order (theta0,phi0), (theta0,phi1), (theta1,phi1), (theta1,phi0)
                // keeps the same winding on every quad.
                vertex(pose, consumer, frame, bubble, theta0, phi0, deformation, tickCount, atlas, scroll,
                        lookDirection, topAlpha, topRim, origin, overlay, emissive, faceFromWithin);
                vertex(pose, consumer, frame, bubble, theta0, phi1, deformation, tickCount, atlas, scroll,
                        lookDirection, topAlpha, topRim, origin, overlay, emissive, faceFromWithin);
                vertex(pose, consumer, frame, bubble, theta1, phi1, deformation, tickCount, atlas, scroll,
                        lookDirection, topAlpha, topRim, origin, overlay, emissive, faceFromWithin);
                vertex(pose, consumer, frame, bubble, theta1, phi0, deformation, tickCount, atlas, scroll,
                        lookDirection, topAlpha, topRim, origin, overlay, emissive, faceFromWithin);
            }
        }
    }

    private static void vertex(
            PoseStack.Pose pose, VertexConsumer consumer, Frame frame, WelterShape.Bubble bubble,
            float theta, float phi, float deformation, float tickCount,
            float[] atlas, float scroll, Vec3 lookDirection,
            float topAlpha, float topRim, int origin, int overlay,
            boolean emissive, boolean faceFromWithin
    ) {
        float sinTheta = Mth.sin(theta);
        float cosTheta = Mth.cos(theta);
        // This is the unit direction from the centre, with Y as the polar axis, and it serves as
        // both the offset and the normal.
        float nx = sinTheta * Mth.cos(phi);
        float ny = cosTheta;
        float nz = sinTheta * Mth.sin(phi);
        float radius = bubble.radius();
        // The sin(theta) factor pins the poles. For example, deformation 0.1 at the equator with
        // the wave at its peak of 1 + 0.6 scales the radius by 1.16.
        if (deformation > 0f) {
            // Ripple the radius with a time-varying wave, strongest at the equator.
            radius *= 1f + deformation * sinTheta * (
                    Mth.sin(3f * theta + tickCount * 0.31f) * Mth.cos(2f * phi - tickCount * 0.23f)
                            + 0.6f * Mth.sin(5f * phi + 2f * theta + tickCount * 0.53f)
            );
        }
        float ox = bubble.x() + nx * radius;
        float oy = bubble.y() + ny * radius;
        // Stretch scales only the z offset from the centre, so the bubble elongates along its
        // local Z before rotation.
        float oz = bubble.z() + nz * radius * bubble.stretch();
        float wx = ox * frame.xx + oy * frame.yx + oz * frame.zx;
        float wy = ox * frame.xy + oy * frame.yy + oz * frame.zy;
        float wz = ox * frame.xz + oy * frame.yz + oz * frame.zz;
        // The unstretched sphere's normal stands in for the true normal.
        float snx = nx * frame.xx + ny * frame.yx + nz * frame.zx;
        float sny = nx * frame.xy + ny * frame.yy + nz * frame.zy;
        float snz = nx * frame.xz + ny * frame.yz + nz * frame.zz;

        // This is the vector from lookDirection to the vertex, and vl is clamped so a vertex at
        // the camera point cannot divide by zero.
        double vx = wx - lookDirection.x;
        double vy = wy - lookDirection.y;
        double vz = wz - lookDirection.z;
        double vl = Math.max(Math.sqrt(vx * vx + vy * vy + vz * vz), 1.0e-4d);
        // The abs makes front and back faces shade alike. Facing is 1 head-on and 0 at a grazing
        // angle: facing 0.5 gives edge 0.5 and fres 0.25.
        float facing = (float) Math.abs((snx * vx + sny * vy + snz * vz) / vl);
        float edge = 1f - facing;
        float fres = edge * edge;

        // Each atlas array is laid out as {uMin, vMin, uMax, vMax}; u follows phi across the
        // region and is then shifted by scroll, and v follows theta down it.
        float u = Mth.lerp(phi / (Mth.TWO_PI), atlas[0], atlas[2]) + scroll;
        float v = Mth.lerp(theta / ((float) Math.PI), atlas[1], atlas[3]);

        if (emissive) { // starfield: brightness fades toward the rim
            // Brightness is topAlpha * facing squared, so the centre of the disc is brightest and
            // the rim goes black, while alpha stays 1.
            float bright = topAlpha * (1f - edge) * (1f - edge);
            consumer.addVertex(pose, wx, wy, wz)
                    .setColor(bright, bright, bright, 1f)
                    .setUv(u, v)
                    .setOverlay(overlay)
                    .setLight(origin)
                    .setNormal(pose, snx, sny, snz);
            return;
        }

        // Soap film: tint and opacity rise toward the grazing edges.
        float r = 0.85f + 0.50f * fres * (1f - edge * 0.6f);
        float g = 0.85f + 0.35f * fres * edge;
        float b = 0.95f + 0.60f * fres;
        float alpha = Mth.clamp(topAlpha + topRim * edge, 0f, 1f);

        // Specular highlight from a fixed light direction.
        double hx = LX - vx / vl;
        double hy = LY - vy / vl;
        double hz = LZ - vz / vl;
        double hl = Math.max(Math.sqrt(hx * hx + hy * hy + hz * hz), 1.0e-4d);
        // No highlight when seen from inside.
        float spec = faceFromWithin ? 0f
                : (float) Math.pow(Math.max(0d, (snx * hx + sny * hy + snz * hz) / hl), 40d);
        // The darkening comes before the specular add, but spec is already 0 in this case.
        if (faceFromWithin) { // darker when seen from inside
            r *= 0.6f;
            g *= 0.6f;
            b *= 0.65f;
        }
        r += 2.2f * spec;
        g += 2.2f * spec;
        b += 2.4f * spec;
        // The highlight also raises opacity, so bright spots on a faint film stay visible.
        alpha = Math.min(1f, alpha + spec * 0.6f);

        consumer.addVertex(pose, wx, wy, wz)
                .setColor(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), alpha)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(origin)
                .setNormal(pose, snx, sny, snz);
    }

    // --- The strands ---

    /** One hanging ribbon strand, its width turned toward the camera. */
    private static void strand(
            PoseStack.Pose pose, VertexConsumer consumer, int entityId, int strand,
            float tickCount, float top, float spread, Vec3 carryVelocity, Vec3 lookDirection, int origin
    ) {
        // The angle is an even spacing (strand 2 starts at PI) plus a per-entity random offset,
        // keyed by strand index and a distinct salt for each property.
        float angle = (float) (Math.PI * 2d) * strand / STRANDS + WelterShape.rand(entityId, strand, 11) * 1.2f;
        // The anchor sits at between 0.4 and 1 of spread from the axis, scaled separately for X
        // and Z.
        float anchorX = Mth.cos(angle) * spread * (0.4f + 0.6f * WelterShape.rand(entityId, strand, 12));
        float anchorZ = Mth.sin(angle) * spread * (0.4f + 0.6f * WelterShape.rand(entityId, strand, 13));
        float droop = 0.8f + 0.6f * WelterShape.rand(entityId, strand, 14);
        float phase = WelterShape.rand(entityId, strand, 15) * 6f;

        float[] xs = new float[STRAND_SEGMENTS + 1];
        float[] ys = new float[STRAND_SEGMENTS + 1];
        float[] zs = new float[STRAND_SEGMENTS + 1];
        for (int i = 0; i <= STRAND_SEGMENTS; i++) {
            float t = (float) i / STRAND_SEGMENTS;
            float sway = 0.12f * Mth.sin(tickCount * 0.08f + i * 0.55f + phase);
            // The offset grows linearly along the strand, so the root stays put and the tip lags
            // by 4 times the velocity: an x velocity of 0.05 moves the tip by -0.2.
            float trail = -(float) carryVelocity.x * 4f * t;  // trail behind the motion
            float trailZ = -(float) carryVelocity.z * 4f * t;
            // The anchor is pulled 30% toward the axis by the tip, and sway is weighted by t so
            // the root does not sway.
            xs[i] = anchorX * (1f - t * 0.3f) + t * (sway + trail);
            zs[i] = anchorZ * (1f - t * 0.3f) + t * (0.10f * Mth.cos(tickCount * 0.07f + i * 0.5f + phase) + trailZ);
            // The tip hangs droop below top, and the whole strand bobs by 0.04.
            ys[i] = top - t * droop + 0.04f * Mth.sin(tickCount * 0.05f + phase);
        }

        for (int i = 0; i < STRAND_SEGMENTS; i++) {
            // The half-width tapers from 0.041 at the root to 0.006 at the tip.
            float a0 = 0.035f * (1f - (float) i / STRAND_SEGMENTS) + 0.006f;
            float a1 = 0.035f * (1f - (float) (i + 1) / STRAND_SEGMENTS) + 0.006f;
            float ax = xs[i + 1] - xs[i];
            float ay = ys[i + 1] - ys[i];
            float az = zs[i + 1] - zs[i];
            // The cross product of the segment direction with the vector from lookDirection to the
            // point gives a sideways axis that turns the ribbon's width toward the camera.
            float cx = ay * (float) (zs[i] - lookDirection.z) - az * (float) (ys[i] - lookDirection.y);
            float cy = az * (float) (xs[i] - lookDirection.x) - ax * (float) (zs[i] - lookDirection.z);
            float cz = ax * (float) (ys[i] - lookDirection.y) - ay * (float) (xs[i] - lookDirection.x);
            float cl = Mth.sqrt(cx * cx + cy * cy + cz * cz);
            // A segment seen end-on, or of zero length, has no sideways axis and is left out,
            // which leaves a gap in the ribbon.
            if (cl < 1.0e-5f) {
                continue;
            }
            cx /= cl;
            cy /= cl;
            cz /= cl;
            float v0 = Mth.lerp(i / (float) STRAND_SEGMENTS, STRAND[1], STRAND[3]);
            float v1 = Mth.lerp((i + 1) / (float) STRAND_SEGMENTS, STRAND[1], STRAND[3]);
            // Each strand samples its own column: strand 3 spans u from 0.03 to 0.08, while v runs
            // down the strand region along the length.
            float u0 = STRAND[0] + 0.01f * strand; // per-strand offset across the atlas
            float u1 = u0 + 0.05f;
            strandVertex(pose, consumer, xs[i] - cx * a0, ys[i] - cy * a0, zs[i] - cz * a0, u0, v0, origin);
            strandVertex(pose, consumer, xs[i] + cx * a0, ys[i] + cy * a0, zs[i] + cz * a0, u1, v0, origin);
            strandVertex(pose, consumer, xs[i + 1] + cx * a1, ys[i + 1] + cy * a1, zs[i + 1] + cz * a1, u1, v1, origin);
            strandVertex(pose, consumer, xs[i + 1] - cx * a1, ys[i + 1] - cy * a1, zs[i + 1] - cz * a1, u0, v1, origin);
        }
    }

    /**
     * White colour, no overlay and a fixed upward normal, so only the texture and the light value
     * shade the strands.
     */
    private static void strandVertex(
            PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z, float u, float v, int origin
    ) {
        consumer.addVertex(pose, x, y, z)
                .setColor(1f, 1f, 1f, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(origin)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
