/*
 * Defines an empty network message whose only job is to make the receiving client blink. It
 * carries no data, so the codec writes nothing and every decode produces one shared instance; the
 * handler ignores its arguments and calls HorrorsClient.blink.
 */
package com.pelnovex.binding.viscera.horrors;

import com.pelnovex.binding.viscera.horrors.client.HorrorsClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tells the client to blink. */
public record BlinkPayload() implements CustomPacketPayload {
    /**
     * The "binding:horrors_blink" id is how both sides match incoming data to this payload, so it
     * must not change on one side only.
     */
    public static final Type<BlinkPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("binding", "horrors_blink"));
    public static final StreamCodec<ByteBuf, BlinkPayload> STREAM_CODEC =
        StreamCodec.unit(new BlinkPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The payload has no fields, so neither argument affects the result.
     */
    public static void handle(BlinkPayload payload, IPayloadContext context) {
        HorrorsClient.blink();
    }
}
