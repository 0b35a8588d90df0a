/*
 * Handles the renderer-registration event by pairing the heart altar's and the rib's block entity
 * types with their renderer constructors, so both draw client-side.
 */
package com.pelnovex.binding.summon.heart.client;

import com.pelnovex.binding.summon.heart.StageBlocks;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class StageClientSetup {
    private StageClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(StageBlocks.HEART_ALTAR_ENTITY.get(), HeartAltarRenderer::new);
        event.registerBlockEntityRenderer(StageBlocks.RIB_ENTITY.get(), RibRenderer::new);
    }
}
