package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.entity.EldritchTentacleEntity;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/**
 * Draws one {@link EldritchTentacleEntity} as a procedural tube: an opaque
 * skin layer plus a pulsing glow layer along a swaying spine. While recoiling
 * it turns toward its victim and flinches. The entity itself has no model.
 */
public class EldritchTentacleRenderer extends EntityRenderer<EldritchTentacleEntity> {
    static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/eldritch_tentacle.png");
    static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/eldritch_tentacle_glow.png");

    private static final int SEGMENTS = 24;

    public EldritchTentacleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f;
    }

    @Override
    public void render(EldritchTentacleEntity entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float time = entity.tickCount + partialTick;

        int recoil = entity.recoilTicks();
        // Fades from about recoil/14 toward 0, e.g. recoil 7 at partialTick 0.5 gives 0.464. The
        // hurt tint shows only above 0.5.
        float flinch = recoil > 0 ? (recoil - partialTick) / 14f : 0f; // flinch strength while recoiling
        Entity victim = entity.victim();
        float facing;
        // A squared distance avoids the square root; the victim is tracked only within 30 blocks.
        if (victim != null && recoil > 0 && victim.distanceToSqr(entity) < 30.0 * 30.0) {
            facing = (float) Mth.atan2(victim.getZ() - entity.getZ(), victim.getX() - entity.getX());
        } else {
            // Otherwise a slow idle sweep around its own yaw.
            facing = entity.getYRot() * Mth.DEG_TO_RAD + Mth.sin(time * 0.006f + entity.getId()) * 1.3f;
        }

        // At flinch 1, sway rises to 0.135 and curl drops to -0.09.
        float sway = 0.075f + 0.06f * flinch; // thrashes harder when flinching
        float curl = 0.13f - 0.22f * flinch;  // flinching uncoils it
        float length = 9.5f;
        List<Vector3f> spine = TentacleMesh.spine(SEGMENTS, length, time, entity.getId() * 1.37f, sway, curl, facing);

        // Fat root tapering to a whip tip, with a slow muscular wave along the body.
        float[] radii = new float[spine.size()];
        for (int i = 0; i < spine.size(); i++) {
            // Assumes the spine has at least two points; one point would divide 0 by 0.
            float f = (float) i / (spine.size() - 1);
            // Radius runs 0.95 → 0.06; f^0.85 thins it faster near the root. There is a bulge of
            // up to 12% at f = 1/3 and a ±4% travelling wave.
            radii[i] = Mth.lerp((float) Math.pow(f, 0.85), 0.95f, 0.06f)
                    * (1f + 0.12f * Mth.sin(f * Mth.PI * 1.5f))
                    * (1f + 0.04f * Mth.sin(time * 0.15f - f * 6f));
        }

        PoseStack.Pose p = pose.last();

        // Opaque skin, with the red hurt overlay while the flinch is strong.
        VertexConsumer skin = buffers.getBuffer(RenderType.entityCutoutNoCull(SKIN));
        TentacleMesh.tube(p, skin, spine, radii, 8, 0xFFFFFFFF, light,
                OverlayTexture.pack(0f, flinch > 0.5f), 0f, 1f);

        // Glow layer: a slightly inflated copy of the skin tube, drawn full
        // bright with the eyes render type and pulsing.
        float pulse = 0.55f + 0.45f * Mth.sin(time * 0.12f);
        // Pulse spans 0.1..1.0, so a spans 25..255, repeated in all four channels.
        int a = (int) (255 * pulse);
        float[] glowRadii = radii.clone();
        for (int i = 0; i < glowRadii.length; i++) {
            // A 1.2% inflation keeps the glow from z-fighting with the skin.
            glowRadii[i] *= 1.012f;
        }
        VertexConsumer glow = buffers.getBuffer(RenderType.eyes(GLOW));
        // Packed full-bright light, so the glow ignores world lighting.
        TentacleMesh.tube(p, glow, spine, glowRadii, 8, a << 24 | a << 16 | a << 8 | a, 15728880,
                OverlayTexture.NO_OVERLAY, 0f, 1f);

        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(EldritchTentacleEntity entity) {
        return SKIN;
    }
}
