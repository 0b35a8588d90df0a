/*
 * Renders a PoolLashEntity with no shadow by handing its animation time, its rise at the partial
 * tick, a value derived from its entity id and its yaw to PoolArmDrawing.lash. It then lets the
 * base renderer draw its usual extras.
 */
package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.invasion.PoolLashEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class PoolLashRenderer extends EntityRenderer<PoolLashEntity> {

    public PoolLashRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
    }

    @Override
    public void render(PoolLashEntity lash, float yRot, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Time is tickCount plus partialTick so motion stays smooth between ticks, and the id
        // times 0.91 gives each lash its own offset.
        PoolArmDrawing.lash(pose, GameLayers.of(buffers), lash.tickCount + partialTick,
                lash.rise(partialTick), lash.getId() * 0.91f, lash.getYRot(), light);
        super.render(lash, yRot, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(PoolLashEntity lash) {
        return PoolArmDrawing.SKIN;
    }
}
