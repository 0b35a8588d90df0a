package com.pelnovex.binding.unwoken.great.carillon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.unwoken.great.carillon.TollWave;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws a toll wave as a glowing band of sound round its centre, as wide as the wave's radius and
 * as high as its reach upward ({@link TollWave#HIGH}), fading as it nears its full reach: pale gold
 * for a toll (brighter for a great toll), iron grey for a clapper's blow.
 */
public class TollWaveRenderer extends EntityRenderer<TollWave> {
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/carillon/toll_wave.png");

    private static final int SEGMENTS = 48;

    public TollWaveRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(TollWave wave, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float r = wave.radius(partialTick);
        float reach = Math.max(wave.start() + 0.01F, wave.reach());
        // Full at birth, gone at full reach.
        float fade = 1.0F - Mth.clamp((r - wave.start()) / (reach - wave.start()), 0.0F, 1.0F);
        if (fade <= 0.01F) return;
        float cr, cg, cb;
        if (wave.clapper()) {
            cr = 0.7F; cg = 0.72F; cb = 0.78F;
        } else {
            float k = wave.great() ? 1.0F : 0.75F;
            cr = 1.0F * k; cg = 0.86F * k; cb = 0.55F * k;
        }
        float a = 0.6F * fade;
        float h = TollWave.HIGH * (0.4F + 0.6F * fade);
        float scroll = (wave.tickCount + partialTick) * 0.05F;
        boolean pack = Glow.pack();
        PoseStack.Pose last = pose.last();
        VertexConsumer vc = buffers.getBuffer(Glow.type(TEXTURE));
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = i * Mth.TWO_PI / SEGMENTS, a1 = (i + 1) * Mth.TWO_PI / SEGMENTS;
            float u0 = i * 6F / SEGMENTS + scroll, u1 = (i + 1) * 6F / SEGMENTS + scroll;
            float x0 = Mth.cos(a0) * r, z0 = Mth.sin(a0) * r, x1 = Mth.cos(a1) * r, z1 = Mth.sin(a1) * r;
            // Bright at the foot, fading to nothing at the top.
            Glow.vertex(vc, last, x0, 0.05F, z0, cr * a, cg * a, cb * a, 1.0F, u0, 1.0F, pack);
            Glow.vertex(vc, last, x1, 0.05F, z1, cr * a, cg * a, cb * a, 1.0F, u1, 1.0F, pack);
            Glow.vertex(vc, last, x1, h, z1, 0.0F, 0.0F, 0.0F, 1.0F, u1, 0.0F, pack);
            Glow.vertex(vc, last, x0, h, z0, 0.0F, 0.0F, 0.0F, 1.0F, u0, 0.0F, pack);
        }
        super.render(wave, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(TollWave wave) {
        return TEXTURE;
    }
}
