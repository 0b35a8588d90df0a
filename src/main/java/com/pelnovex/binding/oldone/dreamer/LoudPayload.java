/*
 * Carries a player's hearing level and remaining lucid ticks from the server to that player's
 * client. Loudness.sync builds it, STREAM_CODEC writes the byte and then the varint, and handle
 * hands both values to DreamerClient.loud.
 */
package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.oldone.dreamer.client.DreamerClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: the player's Dreamer hearing level, 0-100, plus how many
 * ticks of lucid ward remain.
 */
public record LoudPayload(byte loudness, int lucid) implements CustomPacketPayload {

    public static final Type<LoudPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "dreamer_loud"));

    /**
     * Loudness goes on the wire as one byte, then lucid as a varint. Sync clamps loudness to 0-100
     * first, so it fits a signed byte without wrapping.
     */
    public static final StreamCodec<ByteBuf, LoudPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BYTE, LoudPayload::loudness,
            ByteBufCodecs.VAR_INT, LoudPayload::lucid,
            LoudPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(LoudPayload payload, IPayloadContext context) {
        DreamerClient.loud(payload.loudness(), payload.lucid());
    }
}
