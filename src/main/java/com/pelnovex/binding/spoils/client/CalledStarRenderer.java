/*
 * Draws the called star entirely from glowing textured quads in one buffer, at heights measured
 * from the entity's origin. While the flash value is zero or less it shows a warning: an outer
 * ring, a faint inner ring and a rotating sparkle, plus a falling streak once the tell value
 * passes 0.45. While the flash value is positive it shows an expanding pair of rings and a
 * camera-facing sprite instead. Every vertex goes through Glow.vertex with the same pose and pack
 * flag, and side() turns the upright quads toward the main camera.
 */
package com.pelnovex.binding.spoils.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.spoils.CalledStarEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CalledStarRenderer extends EntityRenderer<CalledStarEntity> {
   public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/spoils/firstdark_light.png");
    static final float R = 0.86F;
    static final float G = 0.90F;
    static final float B = 1.00F;
    static final float VR = 0.62F;
    static final float VG = 0.48F;
    static final float VB = 1.00F;
    private static final int SEGMENTS = 48;

    public CalledStarRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public void render(CalledStarEntity star, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer vc = buffers.getBuffer(Glow.type(TEXTURE));
        PoseStack.Pose last = pose.last();
        boolean pack = Glow.pack();
        // A negative tell value returns before any vertex is written, and it also skips
        // super.render.
        float tell = star.tell(partialTick);
        float flash = star.flash(partialTick);
        if (tell < 0.0F) {
            return;
         }

      float r = star.radius();
      float age = (float)star.tickCount + partialTick;
      boolean small = star.small();
      if (flash <= 0.0F) {
         // Alpha runs from 0.25 at tell 0 to 0.90 at tell 1.
         float a = 0.25F + 0.65F * tell;
         // Thin rim straddling the radius: with r = 3 it spans 2.82 to 3.06.
         ring(vc, last, 0.03F, r - 0.18F, r + 0.06F, a, 0.86F, 0.90F, 1.00F, pack);
         // For r at or below 0.225, outer (r - 0.18) is not larger than inner (0.2r), so ring()
         // draws nothing.
         ring(vc, last, 0.02F, r * 0.20F, r - 0.18F, a * 0.18F, 0.62F, 0.48F, 1.00F, pack);
         // The sparkle grows from 0.55r to 0.75r as the tell value rises and turns 0.02 radians
         // per tick of age.
         sparkle(vc, last, 0.04F, r * (0.55F + 0.20F * tell), age * 0.02F, a * 0.80F, pack);
         // Maps tell 0.45..1 onto 0..1: tell 0.725 gives fall 0.5.
         float fall = Mth.clamp((tell - 0.45F) / 0.55F, 0.0F, 1.0F);
         if (fall > 0.0F) {
            // The head falls from 26 blocks (15.6 when small) toward the ground as 1 - fall²: fall
            // 0.5 puts it at 19.5. Alpha reaches full at fall 1/3.
            streak(vc, last, star, partialTick, (small ? 0.60F : 1.0F) * 26.0F * (1.0F - fall * fall), Math.min(1.0F, fall * 3.0F), small ? 0.60F : 1.0F, pack);
         }
      } else {
         float fade = 1.0F - flash;
         // The radius eases out from 0.40 toward 1.35r. With r = 2 and flash 0.5, fade is 0.5 and
         // out = 0.4 + 2.3 * 0.75 = 2.125.
         float out = 0.40F + (r * 1.35F - 0.40F) * (1.0F - fade * fade);
         ring(vc, last, 0.05F, out - 0.50F, out, fade * 0.90F, 0.86F, 0.90F, 1.00F, pack);
         // The inner edge is clamped at zero; while out is at or below 0.5 the outer edge is not
         // above it, and ring() skips this band.
         ring(vc, last, 0.04F, Math.max(0.0F, out - 1.40F), out - 0.50F, fade * 0.35F, 0.62F, 0.48F, 1.00F, pack);
         // The sprite grows from 1.6 to 3.6 across the flash while its alpha follows fade.
         glowSprite(vc, last, star, partialTick, 0.60F, 1.6F + 2.0F * flash, fade, pack);
      }

      super.render(star, yaw, partialTick, pose, buffers, light);
   }

   /**
    * Builds an annulus of 48 quads in the local XZ plane at height y. The inner edge uses v 0.5
    * and the outer edge v 0, and each segment spans u 0 to 1. It writes nothing when alpha is at
    * most zero or the band has no width.
    */
   static void ring(VertexConsumer vc, PoseStack.Pose pose, float y, float inner, float outer, float alpha, float r, float g, float b, boolean pack) {
      if (!(alpha <= 0.0F) && !(outer <= inner)) {
         for(int i = 0; i < 48; ++i) {
            float a0 = (float)i * ((float)Math.PI * 2F) / 48.0F;
            float a1 = (float)(i + 1) * ((float)Math.PI * 2F) / 48.0F;
            float c0 = Mth.cos(a0);
            float s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float s1 = Mth.sin(a1);
            Glow.vertex(vc, pose, c0 * inner, y, s0 * inner, r, g, b, alpha, 0.0F, 0.5F, pack);
            Glow.vertex(vc, pose, c1 * inner, y, s1 * inner, r, g, b, alpha, 1.0F, 0.5F, pack);
            Glow.vertex(vc, pose, c1 * outer, y, s1 * outer, r, g, b, alpha, 1.0F, 0.0F, pack);
            Glow.vertex(vc, pose, c0 * outer, y, s0 * outer, r, g, b, alpha, 0.0F, 0.0F, pack);
         }

      }
   }

   /**
    * A flat square, 2·size on a side, turned by `turn` radians around the vertical axis and using
    * the UV quadrant u,v 0.5..1.
    */
   static void sparkle(VertexConsumer vc, PoseStack.Pose pose, float y, float size, float turn, float alpha, boolean pack) {
      float c = Mth.cos(turn) * size;
      float s = Mth.sin(turn) * size;
      Glow.vertex(vc, pose, -c + s, y, -s - c, 0.86F, 0.90F, 1.00F, alpha, 0.5F, 0.5F, pack);
      Glow.vertex(vc, pose, c + s, y, s - c, 0.86F, 0.90F, 1.00F, alpha, 1.0F, 0.5F, pack);
      Glow.vertex(vc, pose, c - s, y, s + c, 0.86F, 0.90F, 1.00F, alpha, 1.0F, 1.0F, pack);
      Glow.vertex(vc, pose, -c - s, y, -s + c, 0.86F, 0.90F, 1.00F, alpha, 0.5F, 1.0F, pack);
   }

   /**
    * Emits two upright quads that face the camera through side(). The first is a tail from the
    * head up to head + tail that narrows to 30% width and fades to zero alpha in the violet tint
    * at its top. The second is a square of half-size hw centred on the head.
    */
   private void streak(VertexConsumer vc, PoseStack.Pose pose, CalledStarEntity star, float partialTick, float head, float alpha, float size, boolean pack) {
      Vec3 side = side(star, partialTick);
      float tail = 7.0F * size;
      float w = 0.16F * size;
      float hw = 0.55F * size;
      float sx = (float)side.x;
      float sz = (float)side.z;
      Glow.vertex(vc, pose, -sx * w, head, -sz * w, 0.86F, 0.90F, 1.00F, alpha, 0.0F, 0.5F, pack);
      Glow.vertex(vc, pose, sx * w, head, sz * w, 0.86F, 0.90F, 1.00F, alpha, 0.0F, 0.0F, pack);
      Glow.vertex(vc, pose, sx * w * 0.30F, head + tail, sz * w * 0.30F, 0.62F, 0.48F, 1.00F, 0.0F, 1.0F, 0.0F, pack);
      Glow.vertex(vc, pose, -sx * w * 0.30F, head + tail, -sz * w * 0.30F, 0.62F, 0.48F, 1.00F, 0.0F, 1.0F, 0.5F, pack);
      Glow.vertex(vc, pose, -sx * hw, head - hw, -sz * hw, 0.86F, 0.90F, 1.00F, alpha, 0.0F, 1.0F, pack);
      Glow.vertex(vc, pose, sx * hw, head - hw, sz * hw, 0.86F, 0.90F, 1.00F, alpha, 0.5F, 1.0F, pack);
      Glow.vertex(vc, pose, sx * hw, head + hw, sz * hw, 0.86F, 0.90F, 1.00F, alpha, 0.5F, 0.5F, pack);
      Glow.vertex(vc, pose, -sx * hw, head + hw, -sz * hw, 0.86F, 0.90F, 1.00F, alpha, 0.0F, 0.5F, pack);
   }

   /**
    * An upright square of edge `size`, centred at height y, turned to face the camera and sampling
    * u 0..0.5, v 0.5..1.
    */
   static void glowSprite(VertexConsumer vc, PoseStack.Pose pose, Entity e, float partialTick, float y, float size, float alpha, boolean pack) {
      Vec3 side = side(e, partialTick);
      float h = size * 0.5F;
      float sx = (float)side.x * h;
      float sz = (float)side.z * h;
      Glow.vertex(vc, pose, -sx, y - h, -sz, 0.86F, 0.90F, 1.00F, alpha, 0.0F, 1.0F, pack);
      Glow.vertex(vc, pose, sx, y - h, sz, 0.86F, 0.90F, 1.00F, alpha, 0.5F, 1.0F, pack);
      Glow.vertex(vc, pose, sx, y + h, sz, 0.86F, 0.90F, 1.00F, alpha, 0.5F, 0.5F, pack);
      Glow.vertex(vc, pose, -sx, y + h, -sz, 0.86F, 0.90F, 1.00F, alpha, 0.0F, 0.5F, pack);
   }

   // Horizontal unit vector perpendicular to the line from the entity to the camera, for camera-facing quads.
   static Vec3 side(Entity e, float partialTick) {
      // The entity position is interpolated with partialTick, so the quads keep facing the camera
      // between ticks.
      Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
      Vec3 at = e.getPosition(partialTick);
      double dx = camera.getPosition().x - at.x;
      double dz = camera.getPosition().z - at.z;
      double len = Math.sqrt(dx * dx + dz * dz);
      // (dz, 0, -dx)/len is perpendicular to the horizontal entity-to-camera direction. When the
      // camera is almost directly above or below, len is near zero, so +X is used to avoid
      // dividing by it.
      return len < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(dz / len, 0.0D, -dx / len);
   }

    public ResourceLocation getTextureLocation(CalledStarEntity star) {
      return TEXTURE;
   }
}
