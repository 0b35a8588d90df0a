/*
 * Carries the ids of the eldritch enchantments a player knows from server to client, where handle
 * passes the list to KnownClient.set. The codec writes a list of UTF-8 strings, limited to 64
 * entries of at most 64 characters each, and rejects anything longer.
 */
package com.pelnovex.binding.enchant;

import com.pelnovex.binding.enchant.client.KnownClient;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: which eldritch enchantments the player knows, by id. */
public record EldritchKnownPayload(List<String> known) implements CustomPacketPayload {
    /**
     * Both sides identify the payload by the id binding:eldritch_known.
     */
    public static final Type<EldritchKnownPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "eldritch_known"));
    public static final StreamCodec<ByteBuf, EldritchKnownPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.stringUtf8(64).apply(ByteBufCodecs.list(64)), EldritchKnownPayload::known,
        EldritchKnownPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs on receipt and hands the received list unchanged to KnownClient.set.
     */
    public static void handle(EldritchKnownPayload payload, IPayloadContext context) {
        KnownClient.set(payload.known());
    }
}
