/*
 * Draws the Grafted Heart each frame. It reads the entity's state, state age, rise, beat timing
 * and hurt timing, all interpolated by the partial tick, and hands them to
 * GraftedHeartDrawing.heart, which owns the whole mesh. The base renderer then adds its own
 * extras, such as a name tag.
 */
package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.invasion.GraftedHeartEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the Grafted Heart through {@link GraftedHeartDrawing}, which it
 * shares with the Root.
 */
public class GraftedHeartRenderer extends EntityRenderer<GraftedHeartEntity> {

    public GraftedHeartRenderer(final EntityRendererProvider.Context ctx) {
        super(ctx);
        // No ground shadow is drawn under the heart.
        this.shadowRadius = 0.0F;
    }

    /** The heart never drops below block light 8. */
    @Override
    protected int getBlockLightLevel(final GraftedHeartEntity entity,
                                     final BlockPos pos) {
        // Only block light gets the floor of 8, so the heart stays visible in dark places; the sky
        // light part of the packed value is left as it is.
        return Math.max(8, super.getBlockLightLevel(entity, pos));
    }

    @Override
    public void render(final GraftedHeartEntity entity, final float yaw,
                       final float partialTicks, final PoseStack poseStack,
                       final MultiBufferSource buffer, final int packedLight) {

        // Whole ticks plus the partial tick give a time that keeps moving between ticks, so the
        // sway and pulse animate smoothly.
        final float t = entity.tickCount + partialTicks;
        final byte state = entity.state();
        final float age = entity.stateAge(partialTicks);
        final float risen = entity.risen(partialTicks);
        // Falls from 1 right after a hit to 0 six ticks later, for example 0.5 at three ticks, and
        // stays at 0 after that. Any value above 0 turns on the red overlay and the shake in the
        // drawing.
        final float hurt = Math.max(0.0F,
                1.0F - entity.sinceHurt(partialTicks) / 6.0F);

        // The entity id is the noise seed, so each heart keeps the same surface pattern from frame
        // to frame while hearts differ from one another.
        GraftedHeartDrawing.heart(poseStack, GameLayers.of(buffer), t, state, age, risen,
                entity.sinceBeat(partialTicks), hurt, entity.getYRot(),
                entity.getBbHeight(), entity.getId(), packedLight);

        super.render(entity, yaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(final GraftedHeartEntity entity) {
        return GraftedHeartDrawing.SKIN;
    }
}
