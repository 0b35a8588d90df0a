/*
 * Draws a glyph ring entity as flat and stacked amber bands in one of two styles chosen by kind().
 * Kind 0 is a dial on the ground: a glyph band, a thin line band, twelve tick marks and a hand
 * that makes one turn as progress goes from 0 to 1. Any other kind is three bands around the held
 * entity, placed by its height, that fade in and out over the ring's life. All geometry is built
 * by band and spoke through Glow.vertex in the entity's local space.
 */
package com.pelnovex.binding.spoils.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.spoils.GlyphRingEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class GlyphRingRenderer extends EntityRenderer<GlyphRingEntity> {
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/spoils/glyph_ring.png");
    private static final float R = 1.0F;
    private static final float G = 0.76F;
    private static final float B = 0.3F;
    private static final float GLYPHS = 0.0F;
    private static final float LINE = 0.5F;
    private static final int SEGMENTS = 40;

    public GlyphRingRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public void render(GlyphRingEntity ring, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer vc = buffers.getBuffer(Glow.type(TEXTURE));
        PoseStack.Pose last = pose.last();
        boolean pack = Glow.pack();
        float p = ring.progress(partialTick);
        float r = ring.radius();
        if (ring.kind() == 0) {
         // Alpha rises from 0.30 to 0.90 with progress, and past 0.85 it gains an extra 2·(p -
         // 0.85). At p = 1 it reaches 1.2.
         float a = 0.30F + 0.60F * p + (p > 0.85F ? (p - 0.85F) * 2.00F : 0.0F);
         float y = 0.04F;
         // v0 0 takes the glyph row, repeated six times around the circle; the next band uses the
         // row at v0 0.5 once.
         band(vc, last, 0.04F, r * 0.78F, r, 0.0F, 6.00F, a, pack);
         band(vc, last, y, r * 0.70F, r * 0.74F, 0.5F, 1.00F, a * 0.80F, pack);

         for(int i = 0; i < 12; ++i) {
            // Twelve ticks 30° apart; every third one (i = 0, 3, 6, 9) is wider.
            spoke(vc, last, y, (float)i * ((float)Math.PI * 2F) / 12.0F, r * 0.58F, r * 0.68F, r * (i % 3 == 0 ? 0.05F : 0.03F), a, pack);
         }

         // The hand starts at -π/2 and sweeps a full circle as p goes from 0 to 1: p = 0.25 puts
         // it at angle 0.
         float angle = -Mth.HALF_PI + p * ((float)Math.PI * 2F);
         // Starting at a negative distance makes the hand extend slightly past the centre. The
         // next spoke is a short crossbar perpendicular to it.
         spoke(vc, last, y + 0.01F, angle, -r * 0.08F, r * 0.66F, r * 0.05F, Math.min(1.0F, a * 1.3F), pack);
         spoke(vc, last, y + 0.01F, angle + Mth.HALF_PI, -r * 0.06F, r * 0.06F, r * 0.06F, a, pack);
      } else {
         Entity held = ring.held();
         // With no held entity, the bands are placed as if for a 1.8-tall body.
         float h = held != null ? held.getBbHeight() : 1.8F;
         float life = ring.life();
         float age = (float)ring.tickCount + partialTick;
         // Fades in over the first 3 ticks and out over the last 5, then is scaled by 0.85. For
         // example, with life 40 at age 37.5 it is 0.5 · 0.85 = 0.425.
         float a = Mth.clamp(age / 3.0F, 0.0F, 1.0F) * Mth.clamp((life - age) / 5.0F, 0.0F, 1.0F) * 0.85F;
         band(vc, last, 0.05F, r * 0.92F, r, 0.5F, 1.00F, a * 0.80F, pack);
         band(vc, last, h * 0.5F, r * 0.82F, r * 1.05F, 0.0F, 5.00F, a, pack);
         band(vc, last, h + 0.1F, r * 0.92F, r, 0.5F, 1.00F, a * 0.80F, pack);
      }

      super.render(ring, yaw, partialTick, pose, buffers, light);
   }

    /**
     * Builds a flat annulus of 40 segments at height y. u advances by repeat/40 per segment, so
     * the texture repeats `repeat` times around. v runs from v0 on the outer edge to v0 + 0.5 on
     * the inner edge.
     */
    private static void band(VertexConsumer vc, PoseStack.Pose pose, float y, float inner, float outer, float v0, float repeat, float alpha, boolean pack) {
      for(int i = 0; i < 40; ++i) {
         float a0 = (float)i * ((float)Math.PI * 2F) / 40.0F;
         float a1 = (float)(i + 1) * ((float)Math.PI * 2F) / 40.0F;
         float u0 = (float)i * repeat / 40.0F;
         float u1 = (float)(i + 1) * repeat / 40.0F;
         float c0 = Mth.cos(a0);
         float s0 = Mth.sin(a0);
         float c1 = Mth.cos(a1);
         float s1 = Mth.sin(a1);
         Glow.vertex(vc, pose, c0 * inner, y, s0 * inner, 1.00F, 0.76F, 0.30F, alpha, u0, v0 + 0.5F, pack);
         Glow.vertex(vc, pose, c1 * inner, y, s1 * inner, 1.00F, 0.76F, 0.30F, alpha, u1, v0 + 0.5F, pack);
         Glow.vertex(vc, pose, c1 * outer, y, s1 * outer, 1.00F, 0.76F, 0.30F, alpha, u1, v0, pack);
         Glow.vertex(vc, pose, c0 * outer, y, s0 * outer, 1.00F, 0.76F, 0.30F, alpha, u0, v0, pack);
      }

   }

    /**
     * A flat strip along the direction `angle` from distance `from` to `to`, widened by ±width/2
     * along the perpendicular (-sin, cos). It samples v 0.5..1.
     */
    private static void spoke(VertexConsumer vc, PoseStack.Pose pose, float y, float angle, float from, float to, float width, float alpha, boolean pack) {
      float dx = Mth.cos(angle);
      float dz = Mth.sin(angle);
      float nx = -dz * width * 0.5F;
      float nz = dx * width * 0.5F;
      Glow.vertex(vc, pose, dx * from + nx, y, dz * from + nz, 1.00F, 0.76F, 0.30F, alpha, 0.0F, 0.5F, pack);
      Glow.vertex(vc, pose, dx * from - nx, y, dz * from - nz, 1.00F, 0.76F, 0.30F, alpha, 0.0F, 1.0F, pack);
      Glow.vertex(vc, pose, dx * to - nx, y, dz * to - nz, 1.00F, 0.76F, 0.30F, alpha, 1.0F, 1.0F, pack);
      Glow.vertex(vc, pose, dx * to + nx, y, dz * to + nz, 1.00F, 0.76F, 0.30F, alpha, 1.0F, 0.5F, pack);
   }

    public ResourceLocation getTextureLocation(GlyphRingEntity ring) {
      return TEXTURE;
   }
}
