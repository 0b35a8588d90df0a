package com.pelnovex.binding.thrall;

import com.pelnovex.binding.thrall.client.ThrallClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Your whole company at once (server → client). Parallel arrays keep the wire thin — one trait byte
 * and one order byte per thrall.
 */
public record ThrallGroupPayload(boolean open, byte[] traits, byte[] orders) implements CustomPacketPayload {

    public static final Type<ThrallGroupPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "thralls_group"));

    /**
     * Wire order is open, traits, orders. Each array carries its own length prefix.
     */
    public static final StreamCodec<ByteBuf, ThrallGroupPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ThrallGroupPayload::open,
            ByteBufCodecs.BYTE_ARRAY, ThrallGroupPayload::traits,
            ByteBufCodecs.BYTE_ARRAY, ThrallGroupPayload::orders,
            ThrallGroupPayload::new);

    /** How many thralls the payload carries. */
    public int count() {
        // Index i in traits and orders describes the same thrall, so both arrays must be the same
        // length.
        return traits.length;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ThrallGroupPayload payload, IPayloadContext context) {
        // Runs on the client, and the whole snapshot goes to ThrallClient.
        ThrallClient.group(payload);
    }
}
