package com.pelnovex.binding.oldone.yog.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.yog.YogGlobeEntity;
import com.pelnovex.binding.oldone.yog.YogShape;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the floating globe: a tinted skinned sphere, an eye (iris and pupil)
 * turned toward the globe's mark, an emissive rim over the skin and a
 * breathing glow over the iris. No shadow.
 */
public class YogGlobeRenderer extends EntityRenderer<YogGlobeEntity> {

    /**
     * This is the alpha passed to the skin's shade.
     */
    static final float FACE_ALPHA = 0.22f;
    /** Strength of the iris glow. */
    static final float EYE_GLOW = 0.85f;

    public YogGlobeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
    }

    @Override
    public void render(YogGlobeEntity globe, float yaw, float partialTick, PoseStack ps,
                       MultiBufferSource buffers, int packed) {
        float t = globe.tickCount + partialTick;
        Vec3 eye = globe.getPosition(partialTick);
        Vec3 camera = entityRenderDispatcher.camera.getPosition();
        Entity quarry = globe.mark();

        // Pulses gently and grows in over the first six ticks.
        double radius = 0.6f * (1.0 + 0.06 * Math.sin(t * 0.35))
            * Math.min(1.0, t / 6.0);
        // The sphere's centre is lifted 0.6 above the entity position. The gaze direction and the
        // light sample both use this lifted centre.
        double layOff = 0.6f;
        PoseStack.Pose pose = ps.last();
        float[] base = new float[3];
        // The 0.137 step per entity id gives each globe its own hue, which then drifts slowly with
        // time.
        Glow.hsv(globe.getId() * 0.137f + t * 0.004f, 0.25f, 1.0f, base);

        // The pupil looks at the mark; with no mark it turns slowly around.
        Vec3 toward = quarry == null
            ? new Vec3(Math.sin(t * 0.05), 0.0, Math.cos(t * 0.05))
            : quarry.getEyePosition(partialTick).subtract(eye.add(0, layOff, 0));
        // A near-zero direction cannot be normalised, so it falls back to +X.
        toward = toward.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : toward.normalize();
        // When the gaze is nearly vertical, Z is used as the up reference so it is not parallel to
        // the gaze. The next line removes the along-gaze part, leaving a unit vector perpendicular
        // to the gaze.
        Vec3 up = Math.abs(toward.y) > 0.95 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 across = up.subtract(toward.scale(up.dot(toward))).normalize();
        float[] iris = YogShape.iris(globe.getId());
        // World light sampled at the globe's centre.
        YogMesh.Light lit = YogRenderer.light(globe.level(), eye.add(0, layOff, 0), null, 7);
        boolean pack = Glow.pack();

        // The skin, then the iris and pupil just above it, in the same buffer.
        VertexConsumer below = buffers.getBuffer(GateRenderTypes.bubble(YogRenderer.GLOBE));
        YogMesh.cap(pose, below, 0.0, layOff, 0.0, radius,
            0.0, 1.0, 0.0, 1.0, 0.0, 0.0, 0.0, Math.PI, 8, 12, YogMesh.SKIN,
            false, t * 0.004f, 0f, camera.x - eye.x, camera.y - eye.y, camera.z - eye.z,
            new YogMesh.Shade(base[0], base[1], base[2], 0.85f, 1.1f, FACE_ALPHA, 0.8f, 0.9f, false, lit, false));
        // Each layer sits slightly further out (1.01, 1.015) and is drawn after the skin in the
        // same buffer, so the iris and pupil cover it.
        YogMesh.cap(pose, below, 0.0, layOff, 0.0, radius * 1.01,
            toward.x, toward.y, toward.z, across.x, across.y, across.z, 0.0, 0.6, 2, 12,
            YogMesh.IRIS, true, 0f, 0f, camera.x - eye.x, camera.y - eye.y, camera.z - eye.z,
            YogMesh.Shade.flat(iris[0], iris[1], iris[2], 0.95f, lit));
        YogMesh.cap(pose, below, 0.0, layOff, 0.0, radius * 1.015,
            toward.x, toward.y, toward.z, across.x, across.y, across.z, 0.0, 0.26, 1, 12,
            YogMesh.BLACK, true, 0f, 0f, camera.x - eye.x, camera.y - eye.y, camera.z - eye.z,
            YogMesh.Shade.flat(1.0f, 1.0f, 1.0f, 0.95f, lit));

        // Emissive rim over the skin.
        VertexConsumer surface = buffers.getBuffer(RenderType.eyes(YogRenderer.GLOBE));
        YogMesh.cap(pose, surface, 0.0, layOff, 0.0, radius * 1.002,
            0.0, 1.0, 0.0, 1.0, 0.0, 0.0, 0.0, Math.PI, 8, 12, YogMesh.SKIN,
            false, t * 0.004f, 0f, camera.x - eye.x, camera.y - eye.y, camera.z - eye.z,
            new YogMesh.Shade(base[0], base[1], base[2], 0.0f, 0.35f, 1.0f, 0.0f, 0.0f, false, null, pack));

        // Breathing glow over the iris ring.
        VertexConsumer glow = buffers.getBuffer(RenderType.eyes(YogRenderer.GLOBE_GLOW));
        // The glow strength swings between 0.34 and 0.85.
        float black = (0.7f + 0.3f * Mth.sin(t * 0.4f)) * EYE_GLOW;
        // These bounds reuse the pupil's 0.26 and the iris's 0.6, so the glow covers the iris ring
        // but not the pupil.
        YogMesh.cap(pose, glow, 0.0, layOff, 0.0, radius * 1.02,
            toward.x, toward.y, toward.z, across.x, across.y, across.z, 0.26, 0.6, 1, 12,
            YogMesh.IRIS, true, 0f, 0f, camera.x - eye.x, camera.y - eye.y, camera.z - eye.z,
            YogMesh.Shade.glow(iris[0] * black, iris[1] * black, iris[2] * black, 1.0f, pack));

        super.render(globe, yaw, partialTick, ps, buffers, packed);
    }

    @Override
    public ResourceLocation getTextureLocation(YogGlobeEntity globe) {
        return YogRenderer.GLOBE;
    }
}
