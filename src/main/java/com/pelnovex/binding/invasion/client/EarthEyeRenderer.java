package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.invasion.EarthEyeEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders the Earth Eye through {@link EarthEyeDrawing}. Beams are clipped
 * against blocks here and handed to the drawing as offsets from the eye's
 * centre.
 */
public class EarthEyeRenderer extends EntityRenderer<EarthEyeEntity> {

    public EarthEyeRenderer(final EntityRendererProvider.Context ctx) {
        super(ctx);
        // The eye casts no shadow.
        this.shadowRadius = 0.0F;
    }

    /** The eye never drops below block light 10. */
    @Override
    protected int getBlockLightLevel(final EarthEyeEntity entity, final BlockPos pos) {
        return Math.max(10, super.getBlockLightLevel(entity, pos));
    }

    @Override
    public void render(final EarthEyeEntity entity, final float yaw,
                       final float partialTicks, final PoseStack poseStack,
                       final MultiBufferSource buffer, final int packedLight) {

        final float t = entity.tickCount + partialTicks;
        final byte state = entity.state();
        final float age = entity.stateAge(partialTicks);
        final float lift = entity.lift(partialTicks);
        // the eye's centre in world space, raised by its lift.
        final Vec3 eye = entity.position().add(0.0D, lift, 0.0D);

        final float[] look = look(entity, t, state, eye);
        // The hurt tint fades from 1 to 0 over 8 ticks after a hit and stays at 0 after that. For
        // example, 2 ticks after a hit it is 0.75.
        final float hurt = Math.max(0.0F,
                1.0F - entity.sinceHurt(partialTicks) / 8.0F);
        // Beams are built only in states 2 and 3. In every other state `beams` stays null.
        final boolean staring = state == 3;
        final boolean aiming = state == 2;

        // each beam runs from the pupil to the target's eyes, cut short at the
        // first block, stored as start and end offsets from the eye's centre.
        float[][] beams = null;
        if (staring || aiming) {
            final List<float[]> out = new ArrayList<>(2);
            for (final Entity target : new Entity[] {
                    entity.target(), entity.secondTarget()}) {
                if (target == null) continue;
                final Vec3 to = target.getEyePosition();
                final Vec3 tip = entity.pupil(eye, to);
                // Only block colliders stop a beam; fluids are ignored. The eye is passed as the
                // context entity.
                final HitResult hit = entity.level().clip(new ClipContext(
                        tip, to, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, entity));
                // A miss means nothing blocks the line, so the beam reaches the target's eyes.
                final Vec3 end = hit.getType() == HitResult.Type.MISS
                        ? to : hit.getLocation();
                final Vec3 rel0 = tip.subtract(eye);
                final Vec3 rel1 = end.subtract(eye);
                out.add(new float[] {
                        (float) rel0.x, (float) rel0.y, (float) rel0.z,
                        (float) rel1.x, (float) rel1.y, (float) rel1.z});
            }
            // If both targets are null this is an empty array, not null.
            beams = out.toArray(new float[0][]);
        }

        // The last factor is 1 while staring. Otherwise it ramps with the state age over 30 ticks,
        // so an age of 15 gives 0.5.
        EarthEyeDrawing.draw(poseStack, GameLayers.of(buffer), t, state, age, lift, look, hurt,
                packedLight, beams,
                staring ? 1.0F : Mth.clamp(age / 30.0F, 0.0F, 1.0F), staring);

        // This keeps the base renderer's own drawing, such as the name tag, after the eye.
        super.render(entity, yaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * Where the eye looks: at its target or watched entity when the state has
     * one, otherwise along a state-dependent drift. The stored gaze eases
     * toward that direction and is returned.
     */
    private static float[] look(final EarthEyeEntity entity, final float t,
                                final byte state, final Vec3 eye) {

        Entity focus = null;
        if (state == 2 || state == 3 || state == 5) {
            focus = entity.target();
        } else if (state == 1 || state == 4) {
            focus = entity.watched();
        }

        final Vector3f want;
        if (focus != null) {
            final Vec3 to = focus.getEyePosition().subtract(eye);
            want = new Vector3f((float) to.x, (float) to.y, (float) to.z);
        } else if (state == 6) {
            // a fast, trembling glance mostly upward.
            want = new Vector3f(
                    Mth.sin(t * 0.9F) * 0.30F,
                    1.0F,
                    Mth.cos(t * 0.7F) * 0.30F - 0.4F);
        } else if (state == 0 || state == 7) {
            want = new Vector3f(0.0F, 1.0F, 0.0F);
        } else {
            // a slow, lazy wander.
            want = new Vector3f(
                    Mth.sin(t * 0.013F) * 0.70F,
                    0.55F + 0.25F * Mth.sin(t * 0.009F),
                    Mth.cos(t * 0.011F) * 0.70F);
        }
        // A focus sitting at the eye's centre gives a near-zero vector, which cannot be
        // normalised. Fall back to straight up.
        if (want.lengthSquared() < 1.0E-4F) {
            want.set(0.0F, 1.0F, 0.0F);
        }
        want.normalize();

        // ease the stored gaze toward the wanted direction; the turn rate
        // depends on the state.
        final float[] look = entity.look;
        // On the first call (`lookedAt` negative) dt is 100, so k is about 1 and the gaze snaps
        // into place. Later calls clamp dt to 0..5 ticks, so a long pause or time running
        // backwards never jumps the gaze. For example, dt 1 with turning 4 gives k = 1 - e^-0.25 ≈
        // 0.22.
        final float dt = entity.lookedAt < 0.0F
                ? 100.0F
                : Mth.clamp(t - entity.lookedAt, 0.0F, 5.0F);
        // The timestamp lives on the entity. A second call in the same frame sees dt 0 and does
        // not move the gaze.
        entity.lookedAt = t;
        // This is a time constant in ticks, so a larger value turns more slowly: state 2 uses 4,
        // states 3 and 5 use 3, and all others use 14.
        final float turning = state == 2 ? 4.0F
                : state == 3 || state == 5 ? 3.0F : 14.0F;
        final float k = 1.0F - (float) Math.exp(-dt / turning);
        final Vector3f now = new Vector3f(look[0], look[1], look[2])
                .lerp(want, k);
        // Lerping between nearly opposite directions can pass close to zero. In that case the gaze
        // takes the wanted direction outright.
        if (now.lengthSquared() < 1.0E-4F) {
            now.set(want);
        }
        now.normalize();
        look[0] = now.x;
        look[1] = now.y;
        look[2] = now.z;
        return look;
    }

    @Override
    public boolean shouldRender(final EarthEyeEntity entity, final Frustum frustum,
                                final double camX, final double camY, final double camZ) {
        // Culling is left to the entity; the frustum is not consulted.
        return entity.shouldRender(camX, camY, camZ);
    }

    @Override
    public ResourceLocation getTextureLocation(final EarthEyeEntity entity) {
        return EarthEyeDrawing.EYE;
    }
}
