/*
 * Carries one tick count to the client: STREAM_CODEC writes it as a variable-length int, and
 * handle passes it to MotherClient.hush when the packet arrives.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.oldone.mother.client.MotherClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tells the client to hush the Mother for the given number of ticks. */
public record StillPayload(int ticks) implements CustomPacketPayload {
    public static final Type<StillPayload> TYPE =
            new Type<>(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "binding", "mother_still"));
    /**
     * Only ticks is encoded; decoding rebuilds the record through its constructor.
     */
    public static final StreamCodec<ByteBuf, StillPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, StillPayload::ticks, StillPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The context is unused; the count goes straight to hush.
     */
    public static void handle(StillPayload payload, IPayloadContext context) {
        MotherClient.hush(payload.ticks());
    }
}
