/*
 * Defines a server-to-client packet that carries a single int seed, identified as
 * binding:eot_seed. STREAM_CODEC writes the int and rebuilds the record through its constructor.
 * On arrival, handle passes the seed to EotClient.seed and leaves the context unused.
 */
package com.pelnovex.binding.endoftimes;

import com.pelnovex.binding.endoftimes.client.EotClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: carries the End of Times terrain seed to the client.
 */
public record EotSeedPayload(int seed) implements CustomPacketPayload {
    public static final Type<EotSeedPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "eot_seed"));

    /**
     * ByteBufCodecs.INT is the fixed-width int codec, so the packet body is exactly four bytes.
     */
    public static final StreamCodec<ByteBuf, EotSeedPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.INT, EotSeedPayload::seed, EotSeedPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(EotSeedPayload payload, IPayloadContext context) {
        EotClient.seed(payload.seed());
    }
}
