/*
 * Declares two data components in the mod's shared data-component register: a string naming which
 * rite a page belongs to, and a list of integers giving the page's spelling as sigil indices. Each
 * is written to disk through a codec and sent to clients through a stream codec.
 */
package com.pelnovex.binding.summon;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.registry.ModDataComponents;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Data components of the summoning system. */
public final class SummonComponents {

    private SummonComponents() {
    }

    /** Which rite the page belongs to. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> PAGE =
            ModDataComponents.DATA_COMPONENTS.registerComponentType("page",
                    b -> b.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** What the page shows: its spelling as sigil indices. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<Integer>>> SPELLING =
            ModDataComponents.DATA_COMPONENTS.registerComponentType("page_spelling",
                    b -> b.persistent(Codec.INT.listOf())
                            .networkSynchronized(ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list())));

    /**
     * Empty on purpose: calling it loads the class, which runs the static registrations above.
     */
    static void init() {
    }
}
