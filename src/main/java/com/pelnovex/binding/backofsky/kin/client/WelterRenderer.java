/*
 * Renders a welter entity. For each frame it finds the camera position relative to the entity's
 * centre (half its bounding-box height up), the interpolated yaw and pitch in radians, and a
 * fractional tick count, then fetches one bubble list. Inside a pose shifted to that centre it
 * draws the film unless WelterFilm.defer returns true, then the starfield into an eyes layer and
 * the strands into a cutout no-cull layer, all with one texture. The static film method recomputes
 * the same inputs itself from the main camera, so it can be called outside render with any pose.
 */
package com.pelnovex.binding.backofsky.kin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.backofsky.kin.WelterEntity;
import com.pelnovex.binding.backofsky.kin.WelterShape;
import com.pelnovex.binding.oldone.yog.client.GateRenderTypes;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the welter: the film bubbles (unless WelterFilm draws them later), the starfield inside them and
 * the hanging strands, all around the entity's centre.
 */
public class WelterRenderer extends EntityRenderer<WelterEntity> {

    /**
     * One texture serves all three layers, each reading its own region.
     */
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/skykin/welter.png");

    public WelterRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5f;
        this.shadowStrength = 0.45f;
    }

    @Override
    public ResourceLocation getTextureLocation(WelterEntity welter) {
        return TEXTURE;
    }

    @Override
    public void render(WelterEntity welter, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light) {
        // Camera position relative to the entity's centre.
        float roll = welter.getBbHeight() * 0.5f;
        Vec3 look = entityRenderDispatcher.camera
                .getPosition().subtract(welter.getPosition(partialTicks)).subtract(0d, roll, 0d);
        // rotLerp interpolates across the 360-degree wrap, whereas the pitch uses a plain lerp.
        float ownerYaw = Mth.rotLerp(partialTicks, welter.yRotO, welter.getYRot()) * Mth.DEG_TO_RAD;
        float ownerPitch = Mth.lerp(partialTicks, welter.xRotO, welter.getXRot()) * Mth.DEG_TO_RAD;
        float tickCount = welter.tickCount + partialTicks;
        // This list feeds only the stars and strands, because film builds its own list.
        List<WelterShape.Bubble> bubbles = WelterMesh.bubbles(
                welter.getId(), tickCount, welter.state(), welter.stateTicks(partialTicks));

        pose.pushPose();
        // The meshes are built around the origin, so this shift must match the roll subtracted
        // from look, or the inside tests and shading would use the wrong camera point.
        pose.translate(0f, roll, 0f);
        // Unless WelterFilm takes over drawing the film, draw it now.
        if (!WelterFilm.defer(welter)) {
            film(welter, partialTicks, pose.last(), buffers, light);
        }
        // The eyes render type draws the starfield as a glowing layer; stars also passes
        // full-bright light itself.
        WelterMesh.stars(pose.last(), buffers.getBuffer(RenderType.eyes(TEXTURE)), bubbles,
                tickCount, welter.state(), ownerYaw, ownerPitch, look);
        // Strands are the only layer here lit by the world light value, and the no-cull type shows
        // both faces of each ribbon.
        WelterMesh.strands(pose.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), bubbles,
                welter.getId(), tickCount, welter.state(), welter.getDeltaMovement(), look, light);
        // Popping before super.render leaves the pose as the caller passed it.
        pose.popPose();

        super.render(welter, yaw, partialTicks, pose, buffers, light);
    }

    /** Draws the film layer for one welter; used by render and by WelterFilm when the film is deferred. */
    static void film(WelterEntity welter, float partialTicks, PoseStack.Pose pose, MultiBufferSource buffers, int light) {
        // The main camera is used instead of the dispatcher's, since this method can run outside
        // render.
        Minecraft mc = Minecraft.getInstance();
        float roll = welter.getBbHeight() * 0.5f;
        Vec3 look = mc.gameRenderer.getMainCamera().getPosition()
                .subtract(welter.getPosition(partialTicks)).subtract(0d, roll, 0d);
        float ownerYaw = Mth.rotLerp(partialTicks, welter.yRotO, welter.getYRot()) * Mth.DEG_TO_RAD;
        float ownerPitch = Mth.lerp(partialTicks, welter.xRotO, welter.getXRot()) * Mth.DEG_TO_RAD;
        float tickCount = welter.tickCount + partialTicks;
        float stateTicks = welter.stateTicks(partialTicks);
        List<WelterShape.Bubble> bubbles = WelterMesh.bubbles(welter.getId(), tickCount, welter.state(), stateTicks);
        // The bubble render type and the entity's overlay coordinates (whiteness 0) let the hurt
        // tint show on the film only.
        WelterMesh.film(pose, buffers.getBuffer(GateRenderTypes.bubble(TEXTURE)), bubbles,
                tickCount, welter.state(), stateTicks, welter.struggles(), welter.sinceStruggle(partialTicks),
                ownerYaw, ownerPitch, look, light, LivingEntityRenderer.getOverlayCoords(welter, 0f));
    }
}
