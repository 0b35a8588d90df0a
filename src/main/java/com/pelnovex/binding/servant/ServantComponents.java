/*
 * Declares the folded_voidwing component that puts a FoldedWing on an item stack, saved through
 * CODEC and synced to clients through STREAM_CODEC, which the client-side whistle property reads.
 * init only forces this class to load so the field gets registered.
 */
package com.pelnovex.binding.servant;

import com.pelnovex.binding.registry.ModDataComponents;

import net.minecraft.core.component.DataComponentType;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Registers the Servant's data components through {@link com.pelnovex.binding.registry.ModDataComponents}. */
public final class ServantComponents {
    private ServantComponents() {
    }

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<FoldedWing>> FOLDED =
            ModDataComponents.DATA_COMPONENTS.registerComponentType(
                    "folded_voidwing",
                    builder -> builder
                            .persistent(FoldedWing.CODEC)
                            .networkSynchronized(FoldedWing.STREAM_CODEC)
            );

    static void init() {
    }
}
