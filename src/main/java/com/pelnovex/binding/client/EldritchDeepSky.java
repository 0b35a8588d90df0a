/*
 * Draws the deep-dimension sky from render(): if the camera entity is blind or in darkness it
 * returns at once, drawing nothing. Otherwise it sets shared RenderSystem state and draws the
 * black sun. blackSun builds each arm's spine with arm() and its side normals with normals(), then
 * draws two band() passes and the spinning textured disc. The tentacles from tentacle() follow as
 * one batched quad buffer, and the global render state is restored at the end. Each pass starts
 * its own Tesselator buffer and flushes it through draw() or BufferUploader before the next pass
 * begins.
 */
package com.pelnovex.binding.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Custom sky for the deep dimension: a textured black sun ringed by writhing
 * arms (an additive glow pass plus an alpha-blended body pass), and giant
 * tentacles rising from below the horizon. Skipped entirely while the camera
 * entity is blinded or under darkness.
 */
public final class EldritchDeepSky {
    private static final ResourceLocation SUN = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/environment/deep_sun.png");

    /**
     * Sun placement in degrees and sky units; SUN_R also scales arm length, arm width and the disc
     * size.
     */
    private static final float SUN_AZ = 40f;
    private static final float SUN_EL = 28f;
    private static final float SUN_DIST = 100f;
    private static final float SUN_R = 9f;

    /** Arms around the sun: {root angle (deg), length, thickness, speed, phase}. */
    private static final float[][] ARMS = {
            {8, 2.6f, 1.0f, 1.0f, 0.0f},
            {47, 1.7f, 0.7f, 1.3f, 1.1f},
            {84, 2.9f, 1.1f, 0.8f, 2.3f},
            {131, 2.1f, 0.8f, 1.1f, 3.7f},
            {168, 3.2f, 1.2f, 0.9f, 4.2f},
            {212, 1.8f, 0.7f, 1.4f, 5.9f},
            {251, 2.7f, 1.0f, 1.0f, 6.6f},
            {297, 2.2f, 0.9f, 1.2f, 7.8f},
            {332, 1.6f, 0.6f, 1.5f, 9.1f},
    };
    /**
     * Body colours from arm edge to spine; alpha is near 1, so the bodies read almost opaque and
     * darken toward the core.
     */
    private static final float[] ARM_EDGE = {0.08f, 0.15f, 0.115f, 0.93f};
    private static final float[] ARM_MID = {0.032f, 0.064f, 0.048f, 0.96f};
    private static final float[] ARM_CORE = {0.012f, 0.028f, 0.02f, 0.97f};
    /**
     * Each arm spine has ARM_SEGMENTS + 1 points, so each band is 22 quads.
     */
    private static final int ARM_SEGMENTS = 22;

    /** Tentacles rising from the horizon: {angle (deg), height scale, thickness, phase}. */
    private static final float[][] TENTACLES = {
            {12, 1.0f, 1.0f, 0.0f},
            {63, 0.72f, 0.8f, 1.7f},
            {118, 1.12f, 1.2f, 3.1f},
            {171, 0.84f, 0.9f, 4.4f},
            {214, 1.05f, 1.1f, 5.3f},
            {262, 0.66f, 0.7f, 6.9f},
            {309, 0.95f, 1.0f, 8.2f},
    };
    /**
     * Tentacle samples: 21 points give 20 quads per tentacle.
     */
    private static final int SEGMENTS = 20;

    private EldritchDeepSky() {}

    public static boolean render(ClientLevel level, float partialTick, Matrix4f frustumMatrix, Camera camera) {
        // Blindness / darkness swallow the whole sky.
        if (camera.getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) {
            // Returns true here as well, so the sky stays empty while either effect lasts.
            return true;
        }

        // Time in seconds at 20 ticks per second, wrapped every 240000 ticks (12000 s) to keep
        // float precision; game time 240010 with partialTick 0.5 gives 0.525.
        float time = ((level.getGameTime() % 240_000L) + partialTick) / 20f;

        // No depth writes, so the sky never hides later geometry; culling is off because the
        // strips face either way depending on winding.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Vertices are given in camera-relative coordinates and transformed only by frustumMatrix.
        PoseStack pose = new PoseStack();
        pose.mulPose(frustumMatrix);
        Matrix4f m = pose.last().pose();

        blackSun(m, time);
        // blackSun switches blend modes, so the ordinary alpha blend is reset before the
        // tentacles.
        RenderSystem.defaultBlendFunc();

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // All seven tentacles go into one quad buffer and are drawn with a single call.
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (float[] t : TENTACLES) {
            tentacle(b, m, t, time);
        }
        MeshData mesh = b.build();
        // build() yields null when nothing was added.
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }

        // Restores state so later rendering sees culling, depth writes, blend off and a white
        // shader colour.
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        return true;
    }

    // --- the black sun ----------------------------------------------------

    private static void blackSun(Matrix4f m, float time) {
        // Sets up a local frame: dir points at the sun, with elevation drifting ±1.5° over about
        // 483 s. The up vector is world up minus its component along dir, and right is up × −dir.
        float az = SUN_AZ * Mth.DEG_TO_RAD;
        float el = (SUN_EL + 1.5f * Mth.sin(time * 0.013f)) * Mth.DEG_TO_RAD; // barely a parallax drift
        Vector3f dir = new Vector3f(Mth.cos(el) * Mth.cos(az), Mth.sin(el), Mth.cos(el) * Mth.sin(az));
        Vector3f c = new Vector3f(dir).mul(SUN_DIST);
        Vector3f up = new Vector3f(0, 1, 0).sub(new Vector3f(dir).mul(dir.y)).normalize();
        Vector3f right = new Vector3f(up).cross(new Vector3f(dir).negate()).normalize();

        // One pulse for the whole sun; the arm rim glow rides on top of it.
        float pulse = 0.82f + 0.12f * Mth.sin(time * 0.7f) + 0.06f * Mth.sin(time * 1.9f + 1.3f);

        // Spines + perpendiculars per arm, computed once and shared by both arm passes.
        float[][][] arms = new float[ARMS.length][][];
        // Parallel to arms: normals[i] belongs to arms[i].
        float[][][] normals = new float[ARMS.length][][];
        for (int i = 0; i < ARMS.length; i++) {
            arms[i] = arm(ARMS[i], time);
            normals[i] = normals(arms[i]);
        }

        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Pass 1 - additive rim glow fading outward from both edges of each arm.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // pulse ranges over 0.64–1.0, so the glow alpha ranges over about 0.10–0.16; with
        // SRC_ALPHA/ONE blending the glow only brightens what lies behind it.
        float[] lit = {0.50f, 0.95f, 0.45f, 0.16f * pulse};
        float[] none = {0.50f, 0.95f, 0.45f, 0f};
        for (int i = 0; i < arms.length; i++) {
            // From 1.0 to 1.7 half-widths the colour fades from lit to none, so the glow dies away
            // outward from the edge.
            band(b, m, c, right, up, arms[i], normals[i], 1.0f, 1.7f, lit, none);    // +side
            // Mirrored band with the colours swapped, keeping the bright side against the arm
            // edge.
            band(b, m, c, right, up, arms[i], normals[i], -1.7f, -1.0f, none, lit);  // -side
        }
        draw(b);

        // Pass 2 - the arm bodies: plain transparent color (ordinary alpha
        // blend), darkest along the spine.
        RenderSystem.defaultBlendFunc();
        // Four bands cover −1 to +1 half-widths, interpolating edge→mid→core→mid→edge.
        b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < arms.length; i++) {
            band(b, m, c, right, up, arms[i], normals[i], -1.0f, -0.5f, ARM_EDGE, ARM_MID);
            band(b, m, c, right, up, arms[i], normals[i], -0.5f, 0.0f, ARM_MID, ARM_CORE);
            band(b, m, c, right, up, arms[i], normals[i], 0.0f, 0.5f, ARM_CORE, ARM_MID);
            band(b, m, c, right, up, arms[i], normals[i], 0.5f, 1.0f, ARM_MID, ARM_EDGE);
        }
        draw(b);

        // Texture layer: the sun disc itself, slowly spinning.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, SUN);
        b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // 0.02 rad/s, one full turn in about 314 s.
        float spin = time * 0.02f;
        float cs = Mth.cos(spin);
        float sn = Mth.sin(spin);
        // Each corner is {local x, local y, u, v}.
        float[][] corners = {{-1, -1, 0f, 1f}, {1, -1, 1f, 1f}, {1, 1, 1f, 0f}, {-1, 1, 0f, 0f}};
        for (float[] k : corners) {
            // Rotates the corner by spin and scales it by SUN_R·1.02, a half-side of about 9.18.
            // The arm roots start at radius 7.2, inside the quad.
            float lx = (k[0] * cs - k[1] * sn) * SUN_R * 1.02f;
            float ly = (k[0] * sn + k[1] * cs) * SUN_R * 1.02f;
            b.addVertex(m, c.x + right.x * lx + up.x * ly, c.y + right.y * lx + up.y * ly, c.z + right.z * lx + up.z * ly)
                    .setUv(k[2], k[3]).setColor(1f, 1f, 1f, 1f);
        }
        // Drawn after the arms, so the disc lies over their roots.
        draw(b);
        RenderSystem.defaultBlendFunc();
    }

    private static void draw(BufferBuilder b) {
        MeshData mesh = b.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }

    // --- the arms of the sun -----------------------------------------------

    private static float[][] arm(float[] a, float time) {
        float root = a[0] * Mth.DEG_TO_RAD;
        // Length is in sun radii; the first arm is 2.6·9 = 23.4 units long.
        float length = a[1] * SUN_R;
        float thick = a[2];
        float speed = a[3];
        float phase = a[4];
        float t = time * speed;

        // Slow drift, slower breathing, and an occasional short lash.
        float period = 6.0f + (phase * 1.7f % 5.0f);
        // Cycle position in [0,1) with a period of 6–11 s; for phase 0 the period is 6. The lash
        // is a half-sine bump over the first 14% of each cycle.
        float lp = ((t + phase * 3.1f) / period) % 1.0f;
        float lash = lp < 0.14f ? Mth.sin(lp / 0.14f * Mth.PI) : 0f;

        // Each row holds x, y and half-width in the sun's plane.
        float[][] out = new float[ARM_SEGMENTS + 1][3]; // x, y, half-width
        // The spine starts on a circle of 0.8·SUN_R and heads radially outward.
        float r0 = SUN_R * 0.80f;
        float x = Mth.cos(root) * r0;
        float y = Mth.sin(root) * r0;
        float heading = root;
        // The first arm steps 23.4/22 ≈ 1.06 units per segment.
        float step = length / ARM_SEGMENTS;
        for (int i = 0; i <= ARM_SEGMENTS; i++) {
            float f = i / (float) ARM_SEGMENTS;
            out[i][0] = x;
            out[i][1] = y;
            // The taper parameter runs 0→1 along the arm, so the half-width goes from
            // 0.34·SUN_R·thick·0.5 (1.53 for the first arm) to almost nothing.
            float taper = Mth.lerp(f * f * 0.3f + f * 0.7f, 0.34f, 0.015f); // fat base, needle tip
            out[i][2] = SUN_R * taper * thick * 0.5f;
            // The bends add up in heading, so curvature accumulates toward the tip. The factors of
            // f keep the root steady, and a lash adds up to 0.42 rad per step.
            float bend = 0.10f * Mth.sin(t * 0.55f + phase - f * 3.2f) * (0.4f + f)
                    + 0.07f * Mth.sin(t * 1.35f + phase * 2.3f - f * 6.0f) * f
                    + 0.42f * lash * Mth.sin(t * 7.0f - f * 7.5f) * f;
            heading += bend;
            // The point is stored before this advance, so the final advance is never used.
            x += Mth.cos(heading) * step;
            y += Mth.sin(heading) * step;
        }
        return out;
    }

    /**
     * The tangent comes from the neighbouring points, one-sided at the ends, and is rotated 90° to
     * (−dy, dx). The 1e-5 avoids dividing by zero when points coincide.
     */
    private static float[][] normals(float[][] pts) {
        int n = pts.length;
        float[][] out = new float[n][2];
        for (int i = 0; i < n; i++) {
            float[] a = pts[Math.max(0, i - 1)];
            float[] b = pts[Math.min(n - 1, i + 1)];
            float dx = b[0] - a[0];
            float dy = b[1] - a[1];
            float len = Mth.sqrt(dx * dx + dy * dy) + 1e-5f;
            out[i][0] = -dy / len;
            out[i][1] = dx / len;
        }
        return out;
    }

    /** Quad strip along the spine, from from*halfWidth to to*halfWidth across it. */
    private static void band(BufferBuilder b, Matrix4f m, Vector3f c, Vector3f right, Vector3f up,
                             float[][] pts, float[][] nrm, float from, float to, float[] cFrom, float[] cTo) {
        // One quad per spine segment, with corners offset along the per-point normal by
        // half-width·from and half-width·to.
        for (int i = 0; i < pts.length - 1; i++) {
            float[] p0 = pts[i];
            float[] p1 = pts[i + 1];
            float[] n0 = nrm[i];
            float[] n1 = nrm[i + 1];
            skyVertex(b, m, c, right, up, p0[0] + n0[0] * p0[2] * from, p0[1] + n0[1] * p0[2] * from, cFrom[0], cFrom[1], cFrom[2], cFrom[3]);
            skyVertex(b, m, c, right, up, p0[0] + n0[0] * p0[2] * to, p0[1] + n0[1] * p0[2] * to, cTo[0], cTo[1], cTo[2], cTo[3]);
            skyVertex(b, m, c, right, up, p1[0] + n1[0] * p1[2] * to, p1[1] + n1[1] * p1[2] * to, cTo[0], cTo[1], cTo[2], cTo[3]);
            skyVertex(b, m, c, right, up, p1[0] + n1[0] * p1[2] * from, p1[1] + n1[1] * p1[2] * from, cFrom[0], cFrom[1], cFrom[2], cFrom[3]);
        }
    }

    private static void skyVertex(BufferBuilder b, Matrix4f m, Vector3f c, Vector3f right, Vector3f up,
                                  float x, float y, float r, float g, float bl, float a) {
        // Maps a 2D sun-plane point to c + right·x + up·y.
        b.addVertex(m, c.x + right.x * x + up.x * y, c.y + right.y * x + up.y * y, c.z + right.z * x + up.z * y)
                .setColor(r, g, bl, a);
    }

    // --- the tentacles rising from the horizon -----------------------------

    private static void tentacle(BufferBuilder b, Matrix4f m, float[] t, float time) {
        float angle = t[0] * Mth.DEG_TO_RAD;
        float scale = t[1];
        float thick = t[2];
        float phase = t[3];

        // Tentacles stand on a circle of radius 110 around the camera, rooted 35 units below it
        // and rising 95·scale.
        float dist = 110f;
        float height = 95f * scale;
        float base = -35f;
        float cx = Mth.cos(angle) * dist;
        float cz = Mth.sin(angle) * dist;
        // (−sin, cos) is perpendicular to the radial direction, so sway and width spread sideways
        // as seen from the centre while y stays vertical.
        float sx = -Mth.sin(angle); // tube's right axis
        float sz = Mth.cos(angle);

        float prevX = 0, prevY = 0, prevW = 0, prevA = 0;
        for (int i = 0; i <= SEGMENTS; i++) {
            float f = i / (float) SEGMENTS;
            float sway = Mth.sin(time * 0.11f + phase + f * 2.6f) * 14f * f * f
                    + Mth.sin(time * 0.05f + phase * 2f) * 6f * f;
            // Curl acts only on the top quarter: at the tip it is 0.0625·160 = 10 at full
            // strength, pushing the tip sideways and down by 3.5.
            float curl = f > 0.75f ? ((f - 0.75f) * (f - 0.75f)) * 160f * (0.5f + 0.5f * Mth.sin(time * 0.07f + phase)) : 0f;
            float x = sway + curl;
            float y = base + height * f - curl * 0.35f;
            // Width runs from 9·thick at the root to 0.6·thick at the tip.
            float w = Mth.lerp(f, 9f, 0.6f) * thick;           // thick root, whip tip
            // Alpha is 0 at the root, 0.45 at f = 1/3 and 0.25 at the tip.
            float a = Mth.clamp(f * 3f, 0f, 1f) * (0.55f - 0.30f * f); // dissolve into the sky

            // The first sample only fills the prev values, and each later sample closes a quad
            // with the one before it.
            if (i > 0) {
                quad(b, m, cx, cz, sx, sz, prevX, prevY, prevW, prevA, x, y, w, a);
            }
            prevX = x;
            prevY = y;
            prevW = w;
            prevA = a;
        }
    }

    private static void quad(BufferBuilder b, Matrix4f m, float cx, float cz, float sx, float sz,
                             float x0, float y0, float w0, float a0, float x1, float y1, float w1, float a1) {
        // A fixed dark colour; only the alpha varies along the tentacle.
        float r = 0.016f;
        float g = 0.050f;
        float bl = 0.026f;
        // Vertex order is left0, right0, right1, left1.
        b.addVertex(m, cx + sx * (x0 - w0 * 0.5f), y0, cz + sz * (x0 - w0 * 0.5f)).setColor(r, g, bl, a0);
        b.addVertex(m, cx + sx * (x0 + w0 * 0.5f), y0, cz + sz * (x0 + w0 * 0.5f)).setColor(r, g, bl, a0);
        b.addVertex(m, cx + sx * (x1 + w1 * 0.5f), y1, cz + sz * (x1 + w1 * 0.5f)).setColor(r, g, bl, a1);
        b.addVertex(m, cx + sx * (x1 - w1 * 0.5f), y1, cz + sz * (x1 - w1 * 0.5f)).setColor(r, g, bl, a1);
    }
}
