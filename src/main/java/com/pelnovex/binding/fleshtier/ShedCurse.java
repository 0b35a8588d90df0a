/*
 * Holds a curse id and its level as an item data component that is saved with the item and synced
 * to clients. of reads it from a stack and binding looks the id up in Bindings.
 */
package com.pelnovex.binding.fleshtier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.registry.ModDataComponents;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * A shed curse carried on an item as a data component: the curse's id and
 * its level.
 */
public record ShedCurse(String curse, int level) {

    /**
     * A saved entry without a level loads as level 1; the stream codec always sends both fields.
     */
    public static final Codec<ShedCurse> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("curse").forGetter(ShedCurse::curse),
            Codec.INT.optionalFieldOf("level", 1).forGetter(ShedCurse::level))
            .apply(i, ShedCurse::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShedCurse> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ShedCurse::curse,
            ByteBufCodecs.VAR_INT, ShedCurse::level,
            ShedCurse::new);

    /**
     * Registration runs during static initialisation, which is why init exists.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ShedCurse>> COMPONENT =
            ModDataComponents.DATA_COMPONENTS.registerComponentType("shed_curse", b -> b
                    .persistent(CODEC)
                    .networkSynchronized(STREAM_CODEC));

    @Nullable
    public Binding binding() {
        return Bindings.byId(curse);
    }

    @Nullable
    public static ShedCurse of(ItemStack stack) {
        // An empty stack gives null without reading the component; a non-empty stack without the
        // component also gives null.
        return stack.isEmpty() ? null : stack.get(COMPONENT.get());
    }

    /** Loads this class so that COMPONENT gets registered. */
    static void init() {
    }
}
