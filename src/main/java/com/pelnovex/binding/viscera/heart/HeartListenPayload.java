/*
 * Carries one heart's block position and a float nearness from server to client. STREAM_CODEC
 * writes the position and then the float, and handle passes both values straight to
 * HeartClient.hearHeart when the packet arrives.
 */
package com.pelnovex.binding.viscera.heart;

import com.pelnovex.binding.viscera.heart.client.HeartClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tells the client where a heart lies, and how close it is. */
public record HeartListenPayload(BlockPos heart, float nearness) implements CustomPacketPayload {

    public static final Type<HeartListenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "heart_listen"));

    /**
     * The order of the pairs sets the byte order on the wire: position first, then nearness.
     * Reordering them changes the format that both sides read.
     */
    public static final StreamCodec<ByteBuf, HeartListenPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, HeartListenPayload::heart,
            ByteBufCodecs.FLOAT, HeartListenPayload::nearness,
            HeartListenPayload::new
    );

    /**
     * Returns the shared TYPE so the network layer can match this payload to its registration
     * under binding:heart_listen.
     */
    @Override
    public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(HeartListenPayload payload, IPayloadContext context) {
        HeartClient.hearHeart(payload.heart(), payload.nearness());
    }
}
