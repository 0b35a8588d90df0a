/*
 * Draws the earth eye for one frame. Pupil size and glow are first derived from the state byte and
 * the time since the last change. The whole model is then lifted and shaken, and nine nerve tubes
 * are swept from the eye's lower shell to anchors below. Next comes the eyeball rotated toward
 * aim, and last any beams, drawn in the lifted but unrotated frame. Each pushPose is matched by a
 * popPose, so the caller's PoseStack is returned as it was given.
 */
package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.client.EyeballMesh;
import com.pelnovex.binding.client.TentacleMesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Draws the earth eye: a large eyeball hanging on nerves that reach
 * down to the ground, with optional beams to targets.
 */
public final class EarthEyeDrawing {

    private EarthEyeDrawing() {
    }

    static final ResourceLocation EYE = Layers.texture("earth_eye");
    static final ResourceLocation GLOW = Layers.texture("earth_eye_glow");
    static final ResourceLocation NERVE = Layers.texture("earth_eye_nerve");
    static final ResourceLocation BEAM = Layers.texture("earth_eye_beam");

    /**
     * Radius of the eyeball in model units.
     */
    private static final float R = 2.4f;
    /** Iris angular radius ({@link EyeballMesh} convention). */
    private static final float IRIS = 0.62f;
    /**
     * Number of nerves, and the number of segments along each nerve.
     */
    private static final int NERVES = 9, SEGMENTS = 14;

    public static void draw(PoseStack pose, Layers layers, float t,
                            byte state, float sinceChange, float lift,
                            float[] aim, float flinch, int light,
                            float[][] fixes, float laserCharge, boolean laserFiring) {
        // Death progress is used only in state 6 and goes from 0 to 1 over 100 units of
        // sinceChange.
        float death = state == 6 ? Mth.clamp(sinceChange / 100f, 0, 1) : 0f;
        // Idle values are a pupil of 0.38 to 0.46 of the iris and a glow of 0.25 to 0.45.
        float pupil = 0.42f + 0.04f * Mth.sin(t * 0.07f);
        float glow = 0.35f + 0.1f * Mth.sin(t * 0.11f);
        switch (state) {
            case 2 -> {
                // In state 2, the pupil factor and the glow ease toward 0.62 and 1 over 30 units.
                float in = Mth.clamp(sinceChange / 30f, 0, 1);
                pupil = Mth.lerp(in, pupil, IRIS);
                glow = Mth.lerp(in, glow, 1f);
            }
            case 3 -> {
                pupil = 0.6f + 0.03f * Mth.sin(t * 0.9f);
                glow = 1f;
            }
            case 5 -> {
                float out = Mth.clamp(sinceChange / 30f, 0, 1);
                pupil = Mth.lerp(out, 0.6f, 0.08f);
                // In state 5, the glow holds at 1 for 30 units and then drops to 0 over 6 more. At
                // 33 it is 1 − 3/6 = 0.5.
                glow = sinceChange < 30f ? 1f : Math.max(0, 1f - (sinceChange - 30f) / 6f);
            }
            case 6 -> {
                pupil = Mth.lerp(death, pupil, 0.95f);
                glow *= 1f - death;
            }
            default -> {
            }
        }
        // The hurt-tint overlay is on while flinching or dying.
        int overlay = OverlayTexture.pack(0, flinch > 0 || death > 0);

        pose.pushPose();
        pose.translate(0, lift, 0);
        if (death > 0 || flinch > 0) {
            // Shake amplitude is 0.14 × max(death, 0.6 × flinch). A full flinch alone gives 0.084.
            float dd = 0.14f * Math.max(death, flinch * 0.6f);
            pose.translate(Mth.sin(t * 3.1f) * dd, Mth.sin(t * 2.3f + 1f) * dd,
                    Mth.sin(t * 2.7f + 2f) * dd);
        }

        // The nerves: swaying tubes from points on the lower shell of
        // the eye down to anchors below it.
        PoseStack.Pose root = pose.last();
        VertexConsumer nerve = layers.solid(NERVE);
        // Anchors are expressed in the lifted frame. With a lift of 2, drop is −5, which puts them
        // 3 below the unlifted origin whatever the lift.
        float drop = -lift - 3f;
        for (int n = 0; n < NERVES; n++) {
            // Longitudes get a fixed jitter per nerve. Latitude falls between 0.66π and 0.9π,
            // which keeps each root on the lower shell.
            float lon = Mth.TWO_PI * n / NERVES + 0.4f * Mth.sin(n * 1.7f);
            float lat = (0.78f + 0.12f * Mth.sin(n * 2.3f)) * Mth.PI;
            Vector3f shell = new Vector3f(
                    Mth.sin(lat) * Mth.cos(lon), Mth.cos(lat), Mth.sin(lat) * Mth.sin(lon)
            ).mul(R * 0.96f);
            // rr ranges from 1.6 to 2.7, spreading each anchor outward from 0.7R.
            float rr = 1.6f + 1.1f * Mth.sin(n * 3.1f + 1f) * Mth.sin(n * 3.1f + 1f);
            Vector3f anchor = new Vector3f(Mth.cos(lon) * (R * 0.7f + rr),
                    drop, Mth.sin(lon) * (R * 0.7f + rr));
            List<Vector3f> line = new ArrayList<>(SEGMENTS + 1);
            float[] radius = new float[SEGMENTS + 1];
            for (int i = 0; i <= SEGMENTS; i++) {
                float f = i / (float) SEGMENTS;
                Vector3f point = new Vector3f(shell).lerp(anchor, f);
                // The sway factor is zero at both ends, so the ends stay pinned to the shell and
                // the anchor while the middle swings and sags by up to 0.6.
                float sway = Mth.sin(f * Mth.PI);
                point.add(Mth.sin(t * 0.06f + n * 1.9f + f * 3f) * 0.45f * sway,
                        -Mth.sin(f * Mth.PI) * 0.6f,
                        Mth.cos(t * 0.05f + n * 2.7f + f * 2.6f) * 0.45f * sway);
                line.add(point);
                // Thickness tapers from 0.34 at the eye to 0.16 at the anchor, with a ±12% pulse.
                radius[i] = Mth.lerp(f, 0.34f, 0.16f) * (1f + 0.12f * Mth.sin(t * 0.2f + n + f * 6f));
            }
            TentacleMesh.tube(root, nerve, line, radius, 7,
                    EarthEyeDrawing.gray(255), light, overlay, t * 0.01f, t * 0.01f + 2f);
        }

        // The eye itself, turned toward the look direction.
        pose.pushPose();
        // Yaw and pitch come from aim as a direction; y is clamped to the domain of asin. An aim
        // of (0, 0, 1) gives no rotation.
        float yaw = (float) Math.toDegrees(Math.atan2(-aim[0], aim[2]));
        float pitch = (float) -Math.toDegrees(Math.asin(Mth.clamp(aim[1], -1f, 1f)));
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        float breathe = 1f + 0.012f * Mth.sin(t * 0.09f);
        pose.scale(breathe, breathe, breathe);
        PoseStack.Pose page = pose.last();
        VertexConsumer between = layers.solid(EYE);
        // Each layer uses a slightly larger radius than the one before (×1.002 to ×1.012), so it
        // sits just outside the layer under it.
        EyeballMesh.sclera(page, between, R, -1, light, overlay);
        EyeballMesh.iris(page, between, R * 1.004f, IRIS, t * 0.003f, -1, light, overlay);
        EyeballMesh.pupil(page, between, R * 1.008f, IRIS * pupil, -1, light, overlay);
        VertexConsumer lit = layers.eyes(GLOW);
        // The glowing ring spans from the pupil edge to the iris edge at full-bright light, tinted
        // by the clamped glow.
        EyeballMesh.irisRing(page, lit, R * 1.012f, IRIS * pupil, IRIS,
                t * 0.003f, EarthEyeDrawing.gray((int) (255 * Mth.clamp(glow, 0, 1))), 15728880, OverlayTexture.NO_OVERLAY);
        // The vein brightness cycles between 54 and 90 and fades to 0 as death completes.
        int veins = (int) (90 * (0.6f + 0.4f * Mth.sin(t * 0.13f)) * (1f - death));
        EyeballMesh.sclera(page, lit, R * 1.002f, EarthEyeDrawing.gray(veins), 15728880, OverlayTexture.NO_OVERLAY);
        // Popping the eye's pose makes the beams ignore the eye's rotation and breathing, but they
        // still follow the lift and the shake.
        pose.popPose();

        // Beams: straight lasers along each given segment.
        if (fixes != null) {
            // Each fix holds six floats: the start point, then the end point, in the lifted frame.
            // Null entries are skipped.
            for (float[] fix : fixes) {
                if (fix != null) {
                    beam(pose, layers, fix, t, laserCharge, laserFiring);
                }
            }
        }
        pose.popPose();
    }

    private static void beam(PoseStack pose, Layers layers, float[] fix,
                             float t, float charge, boolean firing) {
        Vector3f a = new Vector3f(fix[0], fix[1], fix[2]);
        Vector3f b = new Vector3f(fix[3], fix[4], fix[5]);
        float length = b.distance(a);
        // Beams shorter than 0.1 are not drawn.
        if (length < 0.1f) {
            return;
        }
        List<Vector3f> line = new ArrayList<>();
        // The beam is built from nine points, which is eight segments, to match the nine radii.
        for (int i = 0; i <= 8; i++) {
            line.add(new Vector3f(a).lerp(b, i / 8f));
        }
        // Width is 0.31 to 0.41 while firing. While charging it is 0.02 plus 0.05 × charge, so a
        // charge of 1 gives 0.07.
        float width = firing ? 0.36f + 0.05f * Mth.sin(t * 2.1f) : 0.02f + 0.05f * charge;
        float[] radius = new float[9];
        Arrays.fill(radius, width);
        VertexConsumer vc = layers.eyes(BEAM);
        PoseStack.Pose root = pose.last();
        // V runs from scroll to scroll + length × 0.25, so the texture repeats every 4 units and
        // slides along the beam over time.
        float scroll = -t * 0.15f;
        float warmth = firing ? 1f : 0.25f + 0.6f * charge;
        TentacleMesh.tube(root, vc, line, radius, 8,
                EarthEyeDrawing.rgb(0.95f * warmth, 0.7f * warmth, 0.3f * warmth), 15728880, OverlayTexture.NO_OVERLAY, scroll, scroll + length * 0.25f);
        if (firing) {
            // While firing, an inner core at 38% width is added in near-white, scrolling at twice
            // the speed.
            Arrays.fill(radius, width * 0.38f);
            TentacleMesh.tube(root, vc, line, radius, 6,
                    0xFFFFF4D8, 15728880, OverlayTexture.NO_OVERLAY, scroll * 2f, scroll * 2f + length * 0.25f);
        }
    }

    static int rgb(float r, float g, float b) {
        // Packs an opaque ARGB colour from clamped channels. rgb(1, 0.5, 0) gives 0xFFFF7F00,
        // since 127.5 truncates to 127.
        return 0xFF000000 | ((int) (Mth.clamp(r, 0, 1) * 255) << 16)
                | ((int) (Mth.clamp(g, 0, 1) * 255) << 8) | (int) (Mth.clamp(b, 0, 1) * 255);
    }

    static int gray(int v) {
        // Clamps to 0..255 first, so gray(300) is opaque white and a negative value is opaque
        // black.
        int c = Mth.clamp(v, 0, 255);
        return 0xFF000000 | (c << 16) | (c << 8) | c;
    }
}
