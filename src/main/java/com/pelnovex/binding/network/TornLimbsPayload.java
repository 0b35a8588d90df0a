/*
 * Tells the client which limbs of an entity are torn, as an entity id and an integer torn. handle
 * passes both to ClientHooks.tornLimbs.
 */
package com.pelnovex.binding.network;

import com.pelnovex.binding.client.ClientHooks;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tell the client which limbs of an entity are torn. */
public record TornLimbsPayload(int entityId, int torn) implements CustomPacketPayload {

    public static final Type<TornLimbsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "torn_limbs"));

    /**
     * Encoded as two VarInts, entityId then torn. composite hands them to the constructor in that
     * same order.
     */
    public static final StreamCodec<ByteBuf, TornLimbsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TornLimbsPayload::entityId,
            ByteBufCodecs.VAR_INT, TornLimbsPayload::torn,
            TornLimbsPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TornLimbsPayload payload, IPayloadContext context) {
        ClientHooks.tornLimbs(payload.entityId(), payload.torn());
    }
}
