/*
 * Holds a Voidwing folded into its whistle as an item component value: the creature's saved data,
 * an optional custom name, and its current and maximum health. CODEC is used when the item is
 * saved and STREAM_CODEC when it is sent to clients.
 */
package com.pelnovex.binding.servant;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.component.CustomData;

/**
 * A Voidwing kept in its whistle: the creature's saved data plus its name and health.
 */
public record FoldedWing(CustomData creature, Optional<Component> name, float health, float maxHealth) {
    /**
     * An empty name is left out of the saved form and comes back as Optional.empty.
     */
    public static final Codec<FoldedWing> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            CustomData.CODEC.fieldOf("creature").forGetter(FoldedWing::creature),
            ComponentSerialization.CODEC.optionalFieldOf("name").forGetter(FoldedWing::name),
            Codec.FLOAT.fieldOf("health").forGetter(FoldedWing::health),
            Codec.FLOAT.fieldOf("max_health").forGetter(FoldedWing::maxHealth)
    ).apply(instance, FoldedWing::new));

    /**
     * Fields are written and handed to the constructor in this order, which has to match the order
     * of the record's components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FoldedWing> STREAM_CODEC = StreamCodec.composite(
            CustomData.STREAM_CODEC,
            FoldedWing::creature,
            ComponentSerialization.OPTIONAL_STREAM_CODEC,
            FoldedWing::name,
            ByteBufCodecs.FLOAT,
            FoldedWing::health,
            ByteBufCodecs.FLOAT,
            FoldedWing::maxHealth,
            FoldedWing::new
    );
}
