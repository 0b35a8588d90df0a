package com.pelnovex.binding.spoils.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.spoils.WhirlpoolEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Surface vortex: a layered water-disc (flow-scrolled water) drawn beneath a bright
 * white-water foam layer, both rotating and dipping toward the centre. Flat polar geometry. */
public class WhirlpoolRenderer extends EntityRenderer<WhirlpoolEntity> {
    public static final ResourceLocation WATER =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/spoils/whirlpool.png");
    public static final ResourceLocation FOAM =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/spoils/whirlpool_foam.png");

    private static final int RINGS = 6, SEGMENTS = 36;
    private static final float DEPTH = 0.10f, TWIST = 0.55f;

    public WhirlpoolRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void render(WhirlpoolEntity pool, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float radius = pool.radius(partialTick);
        // Near-zero radius emits nothing.
        if (radius < 0.05f) return;
        float time = pool.tickCount + partialTick;
        // The block is sampled 0.2 below the entity so that an entity sitting on the surface reads
        // the fluid it floats in.
        BlockPos at = BlockPos.containing(pool.getX(), pool.getY() - 0.2, pool.getZ());
        // Over dry land there is no water to funnel: render flat so it reads as stirred foam, not
        // a sucking pit.
        float depth = pool.level().getFluidState(at).isEmpty()
                ? 0.0f : DEPTH * Math.min(1.0f, radius / 3.0f); // deeper as it widens
        float spin = -time * 0.035f;
        PoseStack.Pose last = pose.last();

        VertexConsumer water = buffers.getBuffer(RenderType.entityTranslucent(WATER));
        disc(water, last, radius, depth, spin, light, false);               // full colour
        VertexConsumer foam = buffers.getBuffer(Glow.type(FOAM));
        // The foam layer spins 15% faster than the water, so the two layers slide against each
        // other.
        disc(foam, last, radius, depth, spin * 1.15f, light, true);         // self-lit surf, faster
        super.render(pool, yaw, partialTick, pose, buffers, light);
    }

    /** A radial disc of ring quads: u scrolls with the spin and also shifts with radius (the
     * tangential twist that makes it read as a vortex, not a target). */
    private static void disc(VertexConsumer vc, PoseStack.Pose pose, float radius, float depth,
                             float spin, int light, boolean glow) {
        // Only the glow layer uses Glow.vertex; the water layer ignores pack.
        boolean pack = glow && Glow.pack();
        for (int ring = 0; ring < RINGS; ring++) {
            // Rings run from 12% to 100% of the radius, leaving a small open centre.
            float f0 = 0.12f + 0.88f * ring / RINGS, f1 = 0.12f + 0.88f * (ring + 1) / RINGS;
            for (int i = 0; i < SEGMENTS; i++) {
                float a0 = i * Mth.TWO_PI / SEGMENTS, a1 = (i + 1) * Mth.TWO_PI / SEGMENTS;
                point(vc, pose, a0, f0, radius, depth, spin, i / (float) SEGMENTS, light, glow, pack);
                point(vc, pose, a0, f1, radius, depth, spin, i / (float) SEGMENTS, light, glow, pack);
                point(vc, pose, a1, f1, radius, depth, spin, (i + 1) / (float) SEGMENTS, light, glow, pack);
                point(vc, pose, a1, f0, radius, depth, spin, (i + 1) / (float) SEGMENTS, light, glow, pack);
            }
        }
    }

    private static void point(VertexConsumer vc, PoseStack.Pose pose, float a, float f, float radius,
                              float depth, float spin, float around, int light, boolean glow, boolean pack) {
        float x = Mth.cos(a) * f * radius, z = Mth.sin(a) * f * radius;
        // The dip is quadratic toward the centre: at f=0.12, y = 0.04 − 0.77 × depth. The extra
        // 0.02 lifts the foam off the water layer to avoid z-fighting.
        float y = 0.04f - depth * (1 - f) * (1 - f) + (glow ? 0.02f : 0); // bowl dips to the eye; foam sits on it
        // u repeats 3 times around the ring. The (1 − f) term shifts inner rings along u, which
        // creates the spiral.
        float u = around * 3.0f + spin + (1 - f) * TWIST * 3.0f;          // tangential twist
        float v = f;                                                      // along the radius (outward)
        // Alpha stays at full strength inside f = 2/3 and falls to 0 at the rim, so the disc edge
        // blends away.
        float alpha = Mth.clamp((1 - f) * 3.0f, 0f, 1f) * (glow ? 0.55f : 0.9f);
        if (glow) Glow.vertex(vc, pose, x, y, z, 0.42f, 0.95f, 0.72f, alpha, u, v, pack);
        else vc.addVertex(pose, x, y, z).setColor(1.0f, 1.0f, 1.0f, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

    @Override
    public ResourceLocation getTextureLocation(WhirlpoolEntity pool) { return WATER; }
}
