package com.pelnovex.binding.lantern.client;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** The lantern's look: renders the item through {@link LanternRenderer}. */
final class LanternLook implements IClientItemExtensions {
    /**
     * NeoForge draws the item through this renderer rather than a plain item model.
     */
    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return LanternRenderer.get();
    }
}
