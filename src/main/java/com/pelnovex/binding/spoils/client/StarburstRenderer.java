/*
 * Draws a star burst entity as an expanding, fading ring of glow quads, sized from the entity's
 * progress and radius at the partial tick. Each frame render draws an outer ring band, a fainter
 * inner echo, eight radial streaks and, during the first half of the burst, a glow sprite. All of
 * these share one vertex consumer and the called star's texture, mostly through CalledStarRenderer
 * helpers.
 */
package com.pelnovex.binding.spoils.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.spoils.StarburstEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the star burst's expanding ring.
 */
public class StarburstRenderer extends EntityRenderer<StarburstEntity> {
    public StarburstRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(StarburstEntity burst, float yaw, float pt,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer vc = buffers.getBuffer(Glow.type(CalledStarRenderer.TEXTURE));
        PoseStack.Pose last = pose.last();
        boolean pack = Glow.pack();
        float age = burst.progress(pt);
        float fade = 1.0F - age;
        float r = burst.radius(pt);
        // Band width is 12% of reach but never under 0.25: reach 5 gives 0.6, while reach 1 gives
        // 0.25.
        float band = Math.max(0.25F, burst.reach() * 0.12F);

        // Alpha falls with the square of the remaining fade, so the ring dims quickly: at progress
        // 0.5, alpha is 0.5 * 0.5 * 0.95 = 0.2375.
        float a = fade * fade * 0.95F;
        CalledStarRenderer.ring(vc, last, 0.04F, Math.max(0.0F, r - band), r,
                a, 0.86F, 0.90F, 1.0F, pack);
        // A faint inner echo, a step behind the shockwave.
        CalledStarRenderer.ring(vc, last, 0.03F, Math.max(0.0F, r - band * 3.5F),
                Math.max(0.0F, r - band), a * 0.4F, 0.62F, 0.48F, 1.0F, pack);

        // Radial star streaks.
        int rays = 8;
        for (int i = 0; i < rays; i++) {
            // The id-based offset turns each burst's streak pattern differently; even-index
            // streaks reach 1.08 r and odd ones 0.9 r, so lengths alternate.
            float ang = i * (Mth.TWO_PI / rays) + burst.getId() * 0.37F;
            float len = r * (i % 2 == 0 ? 1.08F : 0.9F);
            ray(vc, last, 0.05F, ang, r * 0.25F, len, 0.09F, a * 0.8F, pack);
        }

        // The value (0.5 - age) * 1.6 falls from 0.8 at the start to 0 at the halfway point, so
        // the sprite fades out instead of vanishing abruptly.
        if (age < 0.5F) {
            CalledStarRenderer.glowSprite(vc, last, burst, pt, 0.5F,
                    1.2F + burst.reach() * 0.3F, (0.5F - age) * 1.6F, pack);
        }

        super.render(burst, yaw, pt, pose, buffers, light);
    }

    private static void ray(VertexConsumer vc, PoseStack.Pose pose, float y,
                            float angle, float from, float to, float width,
                            float alpha, boolean pack) {
        float dx = Mth.cos(angle);
        float dz = Mth.sin(angle);
        // The offset is perpendicular to the streak in the xz plane. The far end uses only 20% of
        // it and alpha 0, so each streak tapers and fades toward its tip.
        float px = -dz * width;
        float pz = dx * width;
        float r = 0.86F, g = 0.90F, b = 1.0F;
        Glow.vertex(vc, pose, dx * from + px, y, dz * from + pz,
                r, g, b, alpha, 0.0F, 0.0F, pack);
        Glow.vertex(vc, pose, dx * from - px, y, dz * from - pz,
                r, g, b, alpha, 0.0F, 0.5F, pack);
        Glow.vertex(vc, pose, dx * to - px * 0.2F, y, dz * to - pz * 0.2F,
                r, g, b, 0.0F, 1.0F, 0.5F, pack);
        Glow.vertex(vc, pose, dx * to + px * 0.2F, y, dz * to + pz * 0.2F,
                r, g, b, 0.0F, 1.0F, 0.0F, pack);
    }

    @Override
    public ResourceLocation getTextureLocation(StarburstEntity entity) {
        return CalledStarRenderer.TEXTURE;
    }
}
