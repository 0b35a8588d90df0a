package com.pelnovex.binding.relic;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.registry.ModAttachments;
import com.pelnovex.binding.registry.ModDataComponents;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Data components and the state attachment for the macabre relics.
 */
public final class RelicComponents {
    /**
     * BOND and READY are persistent and network-synced, so they are saved with the stack and
     * visible to the client. STATE has no serializer, so a fresh RelicState appears whenever the
     * attachment is recreated.
     */
    private RelicComponents() {
    }

    /** Whose the relic is, if a cursed one has been put on. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BondData>> BOND =
            ModDataComponents.DATA_COMPONENTS.registerComponentType("relic_bond",
                    builder -> builder.persistent(BondData.CODEC).networkSynchronized(BondData.STREAM_CODEC));

    /**
     * The game time (ticks) before which this relic does nothing: its cooldown.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> READY =
            ModDataComponents.DATA_COMPONENTS.registerComponentType("relic_ready",
                    builder -> builder.persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG));

    /** Per-player relic state, such as what was worn a tick ago, for noticing a freshly-put-on relic. */
    static final DeferredHolder<AttachmentType<?>, AttachmentType<RelicState>> STATE = ModAttachments.ATTACHMENTS
            .register("relic_state", () -> AttachmentType.builder(RelicState::new).build());

    /** Call from the mod constructor to make sure this class is loaded. */
    static void init() {
    }
}
