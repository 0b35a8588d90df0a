/*
 * Renders the Gazer entity as a bobbing eyeball aimed along its interpolated head yaw and pitch,
 * trailing three swaying tentacles behind it. It also rolls while dying and is tinted red while
 * hurt or dying. All geometry shares one pose: first tentacle tubes built from nine-point spines,
 * then layered eye caps from EyeballMesh on slightly larger radii so that each layer draws over
 * the one below. A glowing ring pulses on a separate buffer at full brightness, and the lids
 * periodically close in a blink.
 */
package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.entity.GazerEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Renders the Gazer: a floating eyeball trailing three tentacles.
 */
public class GazerRenderer extends EntityRenderer<GazerEntity> {
    public GazerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.25f;
    }

    /** Radius of the eyeball. */
    private static final float R = 0.4f;

    @Override
    public void render(GazerEntity gazer, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float time = gazer.tickCount + partialTick;
        // rotLerp interpolates across the angle wrap-around, so the yaw does not spin the long way
        // round.
        float lookYaw = Mth.rotLerp(partialTick, gazer.yHeadRotO, gazer.yHeadRot);
        float lookPitch = Mth.lerp(partialTick, gazer.xRotO, gazer.getXRot());
        // The hurt flag switches on the red damage overlay while the entity is hurt or dying.
        int overlay = OverlayTexture.pack(
                0, gazer.hurtTime > 0 || gazer.deathTime > 0);

        pose.pushPose();
        // Centres the globe in the bounding box with a 0.06 bob; adding the entity id shifts the
        // phase so separate gazers do not bob in step.
        pose.translate(0, gazer.getBbHeight() * 0.5f + 0.06f * Mth.sin(time * 0.15f + gazer.getId()), 0);
        pose.mulPose(Axis.YP.rotationDegrees(-lookYaw));
        pose.mulPose(Axis.XP.rotationDegrees(lookPitch));
        if (gazer.deathTime > 0) {
            // Nine degrees per death tick, so twenty ticks roll the eye half a turn.
            pose.mulPose(Axis.ZP.rotationDegrees(gazer.deathTime * 9f));
        }
        PoseStack.Pose p = pose.last();

        // tentacles: swaying tube meshes trailing behind the globe (-z),
        // rooted just inside it
        VertexConsumer nerve = buffers.getBuffer(RenderType.entityCutoutNoCull(UnblinkingRenderer.NERVE));
        int count = 3;
        for (int k = 0; k < count; k++) {
            float round = k * Mth.TWO_PI / count + 0.5f;
            // Three roots spaced a third of a turn apart, offset by 0.5 rad, 0.15 from the axis
            // and set back 0.36 behind the centre, just inside the globe.
            Vector3f root = new Vector3f(Mth.cos(round) * 0.15f, Mth.sin(round) * 0.15f, -R * 0.9f);
            List<Vector3f> spine = new ArrayList<>();
            float[] radii = new float[9];
            for (int i = 0; i <= 8; i++) {
                float f = i / 8f;
                // Sway and dip are scaled by f, so the root stays fixed and the tip moves most;
                // the f*f term makes the tentacle droop further toward its tip.
                float sway = Mth.sin(time * 0.25f + k * 2 - f * 4) * f * 0.25f;
                float dip = Mth.cos(time * 0.21f + k * 1.3f - f * 3.5f) * f * 0.2f;
                spine.add(new Vector3f(root).add(
                        sway + Mth.cos(round) * f * 0.2f, dip + Mth.sin(round) * f * 0.2f - f * f * 0.15f, -f * 1.1f));
                // Tapers from 0.07 at the root to 0.012 at the tip.
                radii[i] = Mth.lerp(f, 0.07f, 0.012f);
            }
            TentacleMesh.tube(p, nerve, spine, radii, 5, 0xFFFFFFFF, light, overlay, 0f, 0.6f);
        }

        // the globe: sclera, iris, pupil and two blinking lids, plus a
        // pulsing glow ring on the iris
        float blink = (gazer.tickCount + gazer.getId() * 7) % 90 < 4 ? 0f : 1f;
        VertexConsumer body = buffers.getBuffer(RenderType.entityCutoutNoCull(UnblinkingRenderer.EYE));
        EyeballMesh.sclera(p, body, R, -1, light, overlay);
        // Radii step outward, with the iris at R * 1.006, the pupil at R * 1.012 and the glow at R
        // * 1.016, so each layer sits just outside the one below.
        EyeballMesh.iris(p, body, 0.40240002f, 0.66f, 0f, -1, light, overlay);
        // The pupil's angular size breathes between 0.264 and 0.33 rad, never past the 0.33 rad
        // where the glow ring starts.
        EyeballMesh.pupil(p, body, 0.4048f, 0.66f * (0.45f + 0.05f * Mth.sin(time * 0.2f)), -1, light, overlay);
        // open lids stay clear of the iris (0.66 rad); closed they meet
        // past the equator
        EyeballMesh.lid(p, body, R * 1.08f, Mth.lerp(blink, Mth.HALF_PI + 0.1f, 0.85f), true, -1, light, overlay);
        EyeballMesh.lid(p, body, R * 1.07f, Mth.lerp(blink, Mth.HALF_PI + 0.1f, 0.72f), false, -1, light, overlay);
        VertexConsumer glow = buffers.getBuffer(RenderType.eyes(UnblinkingRenderer.EYE_GLOW));
        // The glow's grey level swings between 80 and 200 at full alpha.
        int g = (int) (140 + 60 * Mth.sin(time * 0.2f));
        // the glow ring spans from just outside the pupil to the iris rim
        EyeballMesh.irisRing(p, glow, R * 1.016f, 0.33f, 0.66f, 0f, 0xFF << 24 | g << 16 | g << 8 | g, 0xF000F0, OverlayTexture.NO_OVERLAY);

        pose.popPose();
        // Called after popPose, so the base renderer sees the original pose.
        super.render(gazer, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(GazerEntity gazer) {
        return UnblinkingRenderer.EYE;
    }
}
