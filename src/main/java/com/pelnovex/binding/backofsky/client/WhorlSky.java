package com.pelnovex.binding.backofsky.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.pelnovex.binding.client.Immediate;
import com.pelnovex.binding.oldone.client.Glow;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

/**
 * The sky of the Back of the Sky.
 *
 * <p>Six textured sheets built by {@link WhorlSkyGeometry}: dust, sprites, arms, ring, the giant
 * and its rim. The additive sheets go through {@link Glow}'s render types; the giant is drawn with
 * the vanilla blended position-texture-colour shader.
 *
 * <p>Additive layers premultiply their colour by alpha and write alpha 1.
 */
public final class WhorlSky {
    private WhorlSky() {}

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/misc/" + name + ".png");
    }

    /**
     * Sheet textures, indexed by {@code Quad.sheet}: dust, sprites, arm, ring, giant, giant rim.
     */
    private static final ResourceLocation[] SHEETS = {
            tex("whorl_sky_dust"), tex("whorl_sky_sprites"),
            tex("whorl_sky_arm"), tex("whorl_sky_ring"),
            tex("whorl_sky_giant"), tex("whorl_sky_giant_rim") };

    /** Render-thread scratch, refilled every frame. */
    private static final WhorlSkyGeometry.State STATE = new WhorlSkyGeometry.State();

    public static void render(ClientLevel level, float partialTick, Matrix4f modelView, Camera camera) {
        // Under blindness or darkness the sky is left undrawn, matching the fog hooks, which leave
        // that fog alone.
        if (camera.getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) {
            return;
        }
        // Must fill STATE before build reads it.
        WhorlClient.skyState(level, partialTick, STATE);
        List<WhorlSkyGeometry.Quad> quads = WhorlSkyGeometry.build(STATE);

        PoseStack ps = new PoseStack();
        ps.mulPose(modelView);
        // The flag is passed to every additive vertex and sets how many passes the giant gets.
        boolean shading = Glow.pack();
        // Save the fog start so it can be restored after drawing the sky without fog.
        float terrainFogStart = RenderSystem.getShaderFogStart();
        FogRenderer.setupNoFog();
        // The sky never writes depth and is drawn from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        // Additive sheets 0-3 through Glow's render types, one batch per sheet.
        MultiBufferSource.BufferSource buf = Immediate.buffers();
        // Depth is not written, so draw order is layer order: sheets 0 to 3, then the giant, then
        // its rim on top.
        for (int sheet : new int[]{0, 1, 2, 3}) {
            addLight(buf, ps.last(), quads, sheet, shading);
        }
        // The giant on the vanilla blended path, repeated three times when Glow packs.
        blended(ps.last().pose(), quads, shading ? 3 : 1);
        // The giant's rim, additive, on top.
        addLight(buf, ps.last(), quads, 5, shading);

        // Put back the cull, depth, blend and shader-colour state changed above before other
        // rendering resumes.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // FogRenderer.setupNoFog changed the shader fog start; restore it.
        RenderSystem.setShaderFogStart(terrainFogStart);
    }

    /**
     * Draws one sheet's additive quads into a single batch, flushed once at the end.
     */
    private static void addLight(MultiBufferSource.BufferSource buf, PoseStack.Pose pose,
                                 List<WhorlSkyGeometry.Quad> quads, int sheet, boolean shading) {
        // One render type per sheet texture, so each sheet is its own batch.
        RenderType type = Glow.type(SHEETS[sheet]);
        VertexConsumer vc = null;
        for (WhorlSkyGeometry.Quad q : quads) {
            if (q.sheet != sheet || !q.add) continue;
            // The buffer is fetched only when a matching quad exists, so a sheet without quads
            // opens and flushes nothing.
            if (vc == null) vc = buf.getBuffer(type);
            for (int c = 0; c < 4; c++) {
                // Premultiply the colour by alpha; the vertex itself is written with alpha 1.
                float a = q.rgba[c * 4 + 3];
                Glow.vertex(vc, pose, q.xyz[c * 3], q.xyz[c * 3 + 1], q.xyz[c * 3 + 2],
                        q.rgba[c * 4] * a, q.rgba[c * 4 + 1] * a, q.rgba[c * 4 + 2] * a,
                        1f, q.uv[c * 2], q.uv[c * 2 + 1], shading);
            }
        }
        if (vc != null) buf.endBatch(type);
    }

    /**
     * Draws sheet 4 with standard alpha blending, whatever each quad's add flag.
     */
    private static void blended(Matrix4f m, List<WhorlSkyGeometry.Quad> quads, int passes) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, SHEETS[4]);
        // Each pass draws the same giant quads again, brightening them.
        for (int pass = 0; pass < passes; pass++) {
        // A new builder each pass, because build ends the previous one.
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        for (WhorlSkyGeometry.Quad q : quads) {
            if (q.sheet != 4) continue;
            for (int c = 0; c < 4; c++) {
                bb.addVertex(m, q.xyz[c * 3], q.xyz[c * 3 + 1], q.xyz[c * 3 + 2])
                        .setUv(q.uv[c * 2], q.uv[c * 2 + 1])
                        .setColor(q.rgba[c * 4], q.rgba[c * 4 + 1],
                                q.rgba[c * 4 + 2], q.rgba[c * 4 + 3]);
            }
        }
        MeshData mesh = bb.build();
        // build returns null when no vertices were added, so nothing is drawn if there are no
        // giant quads.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
        }
    }
}
