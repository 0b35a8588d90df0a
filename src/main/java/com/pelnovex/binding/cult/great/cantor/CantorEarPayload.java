/*
 * Carries a Cantor's loudness and state to the client as two bytes under the binding:cantor_ear
 * id. STREAM_CODEC writes loudness then state and rebuilds the record in that order, and handle
 * hands both values to CantorClient.ear.
 */
package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.cult.great.cantor.client.CantorClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A loudness and a state for the client's Cantor ear. */
public record CantorEarPayload(byte loudness, byte state)
        implements CustomPacketPayload {
    public static final Type<CantorEarPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "cantor_ear"));
    public static final StreamCodec<ByteBuf, CantorEarPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BYTE, CantorEarPayload::loudness,
                    ByteBufCodecs.BYTE, CantorEarPayload::state,
                    CantorEarPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CantorEarPayload payload, IPayloadContext context) {
        // The mask reads loudness as unsigned, 0 to 255: a byte sent as 200 arrives as -56 and
        // becomes 200 again, while state is passed on signed.
        CantorClient.ear(payload.loudness() & 0xFF, payload.state());
    }
}
