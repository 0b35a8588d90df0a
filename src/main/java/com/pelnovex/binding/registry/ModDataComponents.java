package com.pelnovex.binding.registry;

import com.mojang.serialization.Codec;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Data components carried by the mod's item stacks. Each is saved with the stack and synced to
 * clients. Other modules add their own components to {@link #DATA_COMPONENTS}, which BindingMod
 * registers on the mod event bus.
 */
public class ModDataComponents {

    public static final DeferredRegister.DataComponents DATA_COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "binding");

    /** The id of the binding a potion, totem or ward carries. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> BINDING =
            DATA_COMPONENTS.registerComponentType("binding",
                    builder -> builder.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** The level of that binding; absent reads as 1. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> BINDING_LEVEL =
            DATA_COMPONENTS.registerComponentType("binding_level",
                    builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /** Blood held by a syringe dagger, in millibuckets. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> BLOOD =
            DATA_COMPONENTS.registerComponentType("blood",
                    builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /** The name of whoever a puppet, potion or hair strand is bound to. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> BOUND_TO =
            DATA_COMPONENTS.registerComponentType("bound_to",
                    builder -> builder.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** The UUID of whoever it is bound to. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> BOUND_UUID =
            DATA_COMPONENTS.registerComponentType("bound_uuid",
                    builder -> builder.persistent(UUIDUtil.CODEC).networkSynchronized(UUIDUtil.STREAM_CODEC));

    /** Ticks of flame left in a Lantern of Hope; absent reads as full. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> LANTERN_CHARGE =
            DATA_COMPONENTS.registerComponentType("lantern_charge",
                    builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /** Whether a Lantern of Hope burns. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> LANTERN_LIT =
            DATA_COMPONENTS.registerComponentType("lantern_lit",
                    builder -> builder.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));

    /** The name of the player an organ was taken from. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> ORGAN_OWNER =
            DATA_COMPONENTS.registerComponentType("organ_owner",
                    builder -> builder.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** A voodoo puppet's own id, given once and kept. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> PUPPET_ID =
            DATA_COMPONENTS.registerComponentType("puppet_id",
                    builder -> builder.persistent(UUIDUtil.CODEC).networkSynchronized(UUIDUtil.STREAM_CODEC));

    /** The sigil a blood chalk draws, as an ordinal of Sigil. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> SIGIL =
            DATA_COMPONENTS.registerComponentType("sigil",
                    builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
}
