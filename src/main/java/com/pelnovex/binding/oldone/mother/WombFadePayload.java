package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.oldone.mother.client.MotherClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: asks the client to fade, with a kind of {@link #IN}, {@link #OUT} or
 * {@link #STILL} over the given number of ticks; handed straight to {@link MotherClient}.
 */
public record WombFadePayload(int kind, int ticks) implements CustomPacketPayload {
    /**
     * These numbers travel in the packet and are read by MotherClient.fade, so both sides must
     * agree on them.
     */
    public static final int IN = 0, OUT = 1, STILL = 2;

    public static final Type<WombFadePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "mother_fade"));
    /**
     * Kind is written before ticks, both as var ints. The decode order must match, and kind is not
     * checked against the three constants.
     */
    public static final StreamCodec<ByteBuf, WombFadePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WombFadePayload::kind,
            ByteBufCodecs.VAR_INT, WombFadePayload::ticks,
            WombFadePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Passes the values straight to MotherClient with no check or thread switch.
     */
    public static void handle(WombFadePayload payload, IPayloadContext context) {
        MotherClient.fade(payload.kind(), payload.ticks());
    }
}
