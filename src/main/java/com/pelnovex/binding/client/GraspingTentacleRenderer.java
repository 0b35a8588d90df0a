/*
 * Draws a grasping tentacle entity as a tapered tube that bends toward its victim, or along its
 * own yaw when it has none, and sinks below the ground by the part not yet emerged. A spine from
 * TentacleMesh.spine is lowered point by point, paired with per-point radii, then drawn by
 * TentacleMesh.tube with the shared tentacle skin.
 */
package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.entity.GraspingTentacleEntity;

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

/** Renders a grasping tentacle rising out of the ground, bending toward its victim. */
public class GraspingTentacleRenderer extends EntityRenderer<GraspingTentacleEntity> {
    public GraspingTentacleRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.15f;
    }

    @Override
    public void render(GraspingTentacleEntity tentacle, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        float up = tentacle.emerged(partialTick);
        // Nothing is drawn while the tentacle is still almost fully underground.
        if (up <= 0.01f) return;
        float time = tentacle.tickCount + partialTick;
        Entity victim = tentacle.victim();
        // Angle in radians from the tentacle to the victim in the horizontal plane; without a
        // victim, the entity's yaw in degrees is converted to radians instead.
        float facing = victim != null
                ? (float) Mth.atan2(victim.getZ() - tentacle.getZ(),
                        victim.getX() - tentacle.getX())
                : tentacle.getYRot() * ((float) Math.PI / 180f);

        float length = 1.9f;
        List<Vector3f> spine =
                TentacleMesh.spine(12, length, time * 3f, tentacle.getId() * 2.1f,
                0.1f, 0.28f, facing);
        float[] radii = new float[spine.size()];
        for (int i = 0; i < spine.size(); i++) {
            float t = i / (float) (spine.size() - 1);
            // Emerge from below the ground: the tube comes up continuously
            spine.get(i).add(0, -(1f - up) * length, 0);
            // Radius tapers linearly from 0.17 at the base point to 0.025 at the tip.
            radii[i] = Mth.lerp(t, 0.17f, 0.025f);
        }
        TentacleMesh.tube(pose.last(),
                buffers.getBuffer(RenderType.entityCutoutNoCull(EldritchTentacleRenderer.SKIN)),
                spine, radii, 6, 0xFFFFFFFF, light, OverlayTexture.NO_OVERLAY, 0.55f, 1f);
        super.render(tentacle, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(GraspingTentacleEntity tentacle) {
        return EldritchTentacleRenderer.SKIN;
    }
}
