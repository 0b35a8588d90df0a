/*
 * Draws an expanding ring-shaped wave around the entity in three passes, each built from SEGMENTS
 * angular slices: a translucent floor skirt inside the front, the textured wall face with its foam
 * lip, and a white-water curtain along the crest drawn through the Glow render type. render reads
 * progress and radius once per frame and derives height, fade, scroll and a per-entity seed from
 * them. crest and lip shape every pass from the same angle and seed, so the three layers line up
 * around the ring.
 */
package com.pelnovex.binding.spoils.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.spoils.WaveEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class WaveRenderer extends EntityRenderer<WaveEntity> {
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/spoils/wave.png");

    private static final int SEGMENTS = 48;
    private static final float CREST_V = 0.16f;        // texture row that is crest froth

    public WaveRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void render(WaveEntity wave, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float p = wave.progress(partialTick);
        float r = wave.radius(partialTick);
        // Height falls from 0.95 at p=0 to 0.05 at p=1; the 0.7 exponent keeps it tall longer,
        // e.g. p=0.5 gives 0.9*0.616+0.05, about 0.60.
        float height = 0.9f * (float) Math.pow(1.0f - p, 0.7f) + 0.05f;  // recedes as it runs out
        // Fade ramps in over the first 12% of progress, stays at 1 from 0.12 to 0.55, then falls
        // linearly to 0 at p=1; p=0.775 gives 0.5.
        float fade = Mth.clamp(p / 0.12f, 0f, 1f) * (1.0f - Mth.clamp((p - 0.55f) / 0.45f, 0f, 1f));
        // Skipping near-zero fade drops every pass at the very start and end of the wave.
        if (fade <= 0.01f) return;

        float scroll = (wave.tickCount + partialTick) * 0.04f;           // horizontal water flow
        // The seed shifts the sine phases in crest and lip, so different waves get different
        // lumps.
        float seed = wave.getId() * 0.618f;                              // de-correlate per wave
        PoseStack.Pose last = pose.last();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));
        // The foot sits 0.35*height inside the radius, so a taller wall leans further out to reach
        // its lip.
        float foot = r - 0.35f * height;                                 // where the front meets the floor

        // floor skirt just above the ground inside the front, transparent inside and
        // fading in toward the foot of the wall
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = i * Mth.TWO_PI / SEGMENTS, a1 = (i + 1) * Mth.TWO_PI / SEGMENTS;
            // The inner edge stays at least 0.2 from the centre; alpha is 0 there and 0.4*fade at
            // the foot, so the skirt fades in outward.
            float in = Math.max(0.2f, foot * 0.55f);
            water(vc, last, a0, in, 0.03f, 0.95f, 0.0f, light);
            water(vc, last, a1, in, 0.03f, 0.95f, 0.0f, light);
            water(vc, last, a1, foot, 0.03f, 0.95f, 0.4f * fade, light);
            water(vc, last, a0, foot, 0.03f, 0.95f, 0.4f * fade, light);
        }

        // the wall-front face: water scrolling up onto a lumpy crest, ending in a froth lip
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = i * Mth.TWO_PI / SEGMENTS, a1 = (i + 1) * Mth.TWO_PI / SEGMENTS;
            // u wraps the texture 8 times around the ring and slides with scroll; the curtain
            // below uses 4 wraps scrolling the other way.
            float u0 = i * 8f / SEGMENTS + scroll, u1 = (i + 1) * 8f / SEGMENTS + scroll;
            float h0 = crest(a0, seed) * height, h1 = crest(a1, seed) * height;
            float l0 = lip(r, a0, seed), l1 = lip(r, a1, seed);

            // The last argument tilts the normal upward: 0.4 on the body, 0.9 on the foam lip.
            vertex(vc, last, a0, foot, 0.02f, u0, 1.0f, 0.8f * fade, light, 0.4f);      // body foot (rim)
            vertex(vc, last, a1, foot, 0.02f, u1, 1.0f, 0.8f * fade, light, 0.4f);
            vertex(vc, last, a1, l1, h1, u1, CREST_V, 0.9f * fade, light, 0.4f);        // crest ridge
            vertex(vc, last, a0, l0, h0, u0, CREST_V, 0.9f * fade, light, 0.4f);

            vertex(vc, last, a0, l0, h0, u0, CREST_V, 0.9f * fade, light, 0.9f);        // bright foam lip
            vertex(vc, last, a1, l1, h1, u1, CREST_V, 0.9f * fade, light, 0.9f);
            // The lip leans out by 0.14 of the crest height and drops to 80% of it, so the froth
            // curls over the front.
            vertex(vc, last, a1, l1 + 0.14f * h1, h1 * 0.8f, u1, 0.0f, 0.85f * fade, light, 0.9f);
            vertex(vc, last, a0, l0 + 0.14f * h0, h0 * 0.8f, u0, 0.0f, 0.85f * fade, light, 0.9f);
        }

        // turbulent white-water curtain along the crest, drawn bright so it always pops
        VertexConsumer foam = buffers.getBuffer(Glow.type(WhirlpoolRenderer.FOAM));
        boolean pack = Glow.pack();
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = i * Mth.TWO_PI / SEGMENTS, a1 = (i + 1) * Mth.TWO_PI / SEGMENTS;
            float u0 = i * 4f / SEGMENTS - scroll, u1 = (i + 1) * 4f / SEGMENTS - scroll;
            // The curtain sits at 92% of crest height, spanning 0.08 below to 0.02 above, and
            // slightly inside the lip.
            float y0 = crest(a0, seed) * height * 0.92f, y1 = crest(a1, seed) * height * 0.92f;
            float l0 = lip(r, a0, seed), l1 = lip(r, a1, seed);
            // aqua-tinted spray
            Glow.vertex(foam, last, Mth.cos(a0) * (l0 - 0.02f), y0 - 0.08f, Mth.sin(a0) * (l0 - 0.02f),
                    0.42f, 0.95f, 0.72f, 0.5f * fade, u0, 0.3f, pack);
            Glow.vertex(foam, last, Mth.cos(a1) * (l1 - 0.02f), y1 - 0.08f, Mth.sin(a1) * (l1 - 0.02f),
                    0.42f, 0.95f, 0.72f, 0.5f * fade, u1, 0.3f, pack);
            Glow.vertex(foam, last, Mth.cos(a1) * l1, y1 + 0.02f, Mth.sin(a1) * l1, 0.42f, 0.95f,
                    0.72f, 0.5f * fade, u1, 0.7f, pack);
            Glow.vertex(foam, last, Mth.cos(a0) * l0, y0 + 0.02f, Mth.sin(a0) * l0, 0.42f, 0.95f, 0.72f,
                    0.5f * fade, u0, 0.7f, pack);
        }
        super.render(wave, yaw, partialTick, pose, buffers, light);
    }

    /** Crest height ripple (multiplied by wave height): a broad swell plus choppy ripples. */
    private static float crest(float a, float seed) {
        // The two sines keep the factor between 0.54 and 1.10, so the crest never reaches zero
        // height.
        return 0.82f + 0.18f * Mth.sin(3f * a + seed) + 0.1f * Mth.sin(7f * a - 2f * seed);
    }

    /** Outer lip radius: the wall's silhouette, varying a touch around the ring. */
    private static float lip(float r, float a, float seed) {
        // The ripple keeps the lip between r+0.02 and r+0.14, always just outside the radius.
        return r + 0.08f + 0.06f * Mth.sin(5f * a + 1.3f * seed);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float a, float r, float y,
                               float u, float v, float alpha, int light, float ny) {
        float c = Mth.cos(a), s = Mth.sin(a);
        // Because cos²+sin² is 1, (c, ny, s) has length sqrt(1+ny²); multiplying by n makes it
        // unit length, e.g. ny=0.9 gives n of about 0.743.
        float n = Mth.invSqrt(1.0f + ny * ny);     // blend the side normal with "up" on the crest
        vc.addVertex(pose, c * r, y, s * r)
          .setColor(1.0f, 1.0f, 1.0f, alpha).setUv(u, v)
          .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
          .setNormal(pose, c * n, ny * n, s * n);
    }

    private static void water(VertexConsumer vc, PoseStack.Pose pose, float a, float r, float y,
                              float v, float alpha, int light) {
        float c = Mth.cos(a), s = Mth.sin(a);
        // u follows the angle with 8 wraps, matching the unscrolled wall texture; the normal
        // points straight up.
        vc.addVertex(pose, c * r, y, s * r)
          .setColor(0.8f, 0.8f, 0.8f, alpha).setUv(a / Mth.TWO_PI * 8f, v)
          .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
          .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

    @Override
    public ResourceLocation getTextureLocation(WaveEntity wave) { return TEXTURE; }
}
