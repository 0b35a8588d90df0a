/*
 * Draws a replacement sky each frame and returns true on every path, including the early exit for
 * a blinded camera entity, which draws nothing. The sky is a cube around the camera, drawn opaque
 * through the optional skyShader with Time and Pulse uniforms or, when that shader is null or
 * IrisCompat reports shaders in use, as a tinted texture on a larger cube. The giant eye quads
 * from SkyGeometry go on top in two passes, additive first and then normally blended. One
 * heartbeat value, taken from the wrapped game time, drives the shader pulse, the fallback tint
 * and the eye geometry. The GL state that render changes is set back before it returns.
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
import com.mojang.math.Axis;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * The End of Times sky: replaces the normal sky with a shader-drawn cube (or
 * a textured fallback cube when no shader is available or Iris shaders are in
 * use), with the giant eye drawn over it.
 */
public final class EndOfTimesSky {
    private EndOfTimesSky() {
    }

    private static final ResourceLocation FALLBACK =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/misc/eot_sky_fallback.png");

    /** Null falls back to the textured sky. */
    @Nullable
    public static ShaderInstance skyShader;

    /**
     * Kept in a static field and passed to every SkyGeometry.build call, so whatever it holds
     * carries over from one frame to the next.
     */
    private static final SkyGeometry.GiantEyeState GIANT = new SkyGeometry.GiantEyeState();

    public static boolean render(ClientLevel level, float partialTick, Matrix4f frustumMatrix, Camera camera) {
        // The check runs before any render state is touched, so the early return needs no cleanup.
        if (camera.getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS)
                || living.hasEffect(MobEffects.DARKNESS))) {
            return true; // blindness seals even the sky
        }
        // wrapped game time in seconds
        float time = ((level.getGameTime() % 240000L) + partialTick) / 20.0f;
        // The same beat is used for the shader Pulse uniform, the fallback grey level and the eye
        // geometry, so all three pulse together.
        float beat = GlitchOverlay.heartbeat(time);

        // With depth writes off, the sky leaves the depth buffer alone and terrain drawn later is
        // not hidden by it; culling is off because the camera sits inside the cube and sees the
        // inward faces.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // Even when a shader is loaded, the textured sky is used while IrisCompat reports shaders
        // in use.
        if (skyShader != null && !IrisCompat.shadersInUse()) {
            drawShaderSky(frustumMatrix, time, beat);
        } else {
            drawTexturedSky(frustumMatrix, beat);
        }
        drawGiantEye(frustumMatrix, camera, time, beat);
        // Undoes the state changes made by render and its draw helpers: culling, depth writes,
        // blend function, blending and shader colour.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc(); // restore default blending
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        return true;
    }

    private static void drawShaderSky(Matrix4f frustumMatrix, float time, float beat) {
        ShaderInstance shader = skyShader;
        // Vertices here are added without a per-vertex matrix, so frustumMatrix is multiplied onto
        // the model-view stack and uploaded; the pop and second apply below put the previous
        // matrix back.
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        stack.mul(frustumMatrix);
        RenderSystem.applyModelViewMatrix();
        // the shader sky is drawn opaque
        RenderSystem.disableBlend();
        // The field is copied into a final local first so the supplier keeps returning the shader
        // this draw uses.
        RenderSystem.setShader(() -> shader);
        shader.safeGetUniform("Time").set(time);
        shader.safeGetUniform("Pulse").set(beat);
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        float r = 50.0f; // half-size of the sky cube
        face(b, -r, -r, -r, r, -r, -r, r, -r, r, -r, -r, r);   // bottom
        face(b, -r, r, -r, -r, r, r, r, r, r, r, r, -r);       // top
        face(b, -r, -r, -r, -r, r, -r, r, r, -r, r, -r, -r);   // -z (front)
        face(b, -r, -r, r, r, -r, r, r, r, r, -r, r, r);       // +z (back)
        face(b, -r, -r, -r, -r, -r, r, -r, r, r, -r, r, -r);   // -x
        face(b, r, -r, -r, r, r, -r, r, r, r, r, -r, r);       // +x
        // Six faces give 24 vertices, so buildOrThrow always has a mesh to build here.
        BufferUploader.drawWithShader(b.buildOrThrow());
        stack.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    private static void face(BufferBuilder b, float x0, float y0, float z0,
                             float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        b.addVertex(x0, y0, z0);
        b.addVertex(x1, y1, z1);
        b.addVertex(x2, y2, z2);
        b.addVertex(x3, y3, z3);
    }

    private static void drawTexturedSky(Matrix4f frustumMatrix, float beat) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, FALLBACK);
        // Grey level for the fallback tint: beat 0 gives 205 and beat 1 gives 255, with alpha held
        // at 255.
        int v = (int) (205 + 50 * beat);
        int color = 255 << 24 | v << 16 | v << 8 | v;
        // A fresh PoseStack whose base is frustumMatrix; each face's matrix goes into the vertices
        // through addVertex(m, ...).
        PoseStack pose = new PoseStack();
        pose.mulPose(frustumMatrix);
        // six faces of a cube, each the bottom face rotated into place
        for (int i = 0; i < 6; i++) {
            pose.pushPose();
            switch (i) {
                case 1 -> pose.mulPose(Axis.XP.rotationDegrees(90)); // -z
                case 2 -> pose.mulPose(Axis.XP.rotationDegrees(-90)); // +z
                case 3 -> pose.mulPose(Axis.XP.rotationDegrees(180)); // top
                case 4 -> pose.mulPose(Axis.ZP.rotationDegrees(90)); // +x
                case 5 -> pose.mulPose(Axis.ZP.rotationDegrees(-90)); // -x
                default -> { /* bottom, untransformed */ }
            }
            Matrix4f m = pose.last().pose();
            BufferBuilder b = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // One quad at y = -100 with UVs running from 0 to 2 on both axes; the rotations in the
            // switch carry it onto each of the other five faces.
            b.addVertex(m, -100, -100, -100).setUv(0, 0).setColor(color);
            b.addVertex(m, -100, -100, 100).setUv(0, 2).setColor(color);
            b.addVertex(m, 100, -100, 100).setUv(2, 2).setColor(color);
            b.addVertex(m, 100, -100, -100).setUv(2, 0).setColor(color);
            BufferUploader.drawWithShader(b.buildOrThrow());
            pose.popPose();
        }
    }

    // === the giant eye: additive quads first, then normally blended ones ===

    private static void drawGiantEye(Matrix4f frustumMatrix, Camera camera, float time, float beat) {
        Vector3f look = camera.getLookVector();
        // The camera's look vector is passed in as a plain three-element array.
        List<SkyGeometry.Quad> quads = SkyGeometry.build(
                time, new float[]{look.x(), look.y(), look.z()}, beat, GIANT);

        PoseStack pose = new PoseStack();
        pose.mulPose(frustumMatrix);
        Matrix4f m = pose.last().pose();

        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, GlitchOverlay.EYES);
        // additive blending
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE);
        // Each emit call draws only the quads whose additive flag matches, so every quad goes out
        // in exactly one of the two passes.
        emit(quads, m, true);
        RenderSystem.defaultBlendFunc();
        emit(quads, m, false);
    }

    private static void emit(List<SkyGeometry.Quad> quads, Matrix4f m, boolean additive) {
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (SkyGeometry.Quad q : quads) {
            if (q.additive != additive) {
                continue;
            }
            float[] p = q.xyz;
            b.addVertex(m, p[0], p[1], p[2]).setUv(q.u0, q.v0).setColor(q.argb);
            b.addVertex(m, p[3], p[4], p[5]).setUv(q.u0, q.v1).setColor(q.argb);
            b.addVertex(m, p[6], p[7], p[8]).setUv(q.u1, q.v1).setColor(q.argb);
            b.addVertex(m, p[9], p[10], p[11]).setUv(q.u1, q.v0).setColor(q.argb);
        }
        // build() is used rather than buildOrThrow because a pass can end up with no matching
        // quads; a null mesh is then skipped.
        MeshData mesh = b.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }
}
