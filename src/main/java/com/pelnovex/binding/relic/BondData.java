/*
 * Holds a bond's owner UUID and name, with a map codec for saved data and a stream codec for
 * network buffers.
 */
package com.pelnovex.binding.relic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A bond to its owner: the owner's UUID and name.
 */
public record BondData(UUID owner, String name) {
    /**
     * Both keys use fieldOf, so decoding fails when either is missing.
     */
    public static final Codec<BondData> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("owner").forGetter(BondData::owner),
            Codec.STRING.fieldOf("name").forGetter(BondData::name)
    ).apply(i, BondData::new));

    /**
     * Writes the UUID, then the UTF-8 name, and reads them back in the same order.
     */
    public static final StreamCodec<ByteBuf, BondData> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, BondData::owner,
            ByteBufCodecs.STRING_UTF8, BondData::name,
            BondData::new
    );
}
