/*
 * Draws a Root and, when its Grafted Heart can be found, links the two. The heart's beat timing
 * drives the Root's swelling and the nerve's pulse and glow. The heart's body centre gives the
 * nerve's far end as an offset from the Root. Without a heart, neutral values are passed and
 * GraftedHeartDrawing.root draws only the disc and hooks.
 */
package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.invasion.GraftedHeartEntity;
import com.pelnovex.binding.invasion.HeartRootEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders the Root through {@link GraftedHeartDrawing}. When its heart is
 * known, the Root swells with the heart's beat and draws a nerve up to it.
 */
public class HeartRootRenderer extends EntityRenderer<HeartRootEntity> {

    public HeartRootRenderer(final EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(final HeartRootEntity entity, final float yaw,
                       final float partialTicks, final PoseStack poseStack,
                       final MultiBufferSource buffer, final int packedLight) {

        final float t = entity.tickCount + partialTicks;
        final byte state = entity.state();
        final float age = entity.stateAge(partialTicks);
        final float risen = entity.risen(partialTicks);
        final float hurt = Math.max(0.0F,
                1.0F - entity.sinceHurt(partialTicks) / 6.0F);

        // the offset from the Root to the point where the nerve meets the heart.
        float squeeze = 0.0F;
        // Stays -1 when there is no heart. That is the same case where toHeart stays null, so no
        // nerve is drawn.
        float sinceBeat = -1.0F;
        Vector3f toHeart = null;
        final GraftedHeartEntity heart = entity.heart();
        if (heart != null) {
            // Without a heart the squeeze stays 0, which leaves the disc at its base size.
            squeeze = GraftedHeartDrawing.squeeze(heart.sinceBeat(partialTicks));
            sinceBeat = heart.sinceBeat(partialTicks);
            // This matches the body centre that heart() translates to, half the height minus the
            // sink, then lowered 1.1 more. Example: height 3 and fully risen gives 1.5 - 0 - 1.1 =
            // +0.4 above the heart's feet. At risen 0.5 the sink is 3.25, giving -2.85.
            final Vec3 centre = heart.position().add(0.0D,
                    heart.getBbHeight() * 0.5D - 1.1D
                    - GraftedHeartDrawing.sunk(heart.risen(partialTicks)), 0.0D);
            // Measured from the Root's interpolated position, which is the origin the pose stack
            // is drawing from, so the offset can be used directly in pose space.
            final Vec3 rel = centre.subtract(entity.getPosition(partialTicks));
            toHeart = new Vector3f((float) rel.x, (float) rel.y, (float) rel.z);
        }

        GraftedHeartDrawing.root(poseStack, GameLayers.of(buffer), t, state, age, risen, hurt,
                entity.getId(), packedLight, squeeze, toHeart, sinceBeat);

        super.render(entity, yaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public boolean shouldRender(final HeartRootEntity entity, final Frustum frustum,
                                final double camX, final double camY, final double camZ) {
        // The frustum is not used; the entity alone decides from the camera position whether it is
        // drawn.
        return entity.shouldRender(camX, camY, camZ);
    }

    @Override
    public ResourceLocation getTextureLocation(final HeartRootEntity entity) {
        return GraftedHeartDrawing.SKIN;
    }
}
