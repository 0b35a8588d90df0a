/*
 * Carries a glitch duration in ticks and a kind code to the client. handle passes both values
 * unchanged to ClientHooks.startGlitch.
 */
package com.pelnovex.binding.network;

import com.pelnovex.binding.client.ClientHooks;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tell a player's screen to glitch for a number of ticks. */
public record GlitchPayload(int ticks, int kind) implements CustomPacketPayload {

    /**
     * Named values for the kind field. ENTER (0) and RETURN (2) are the only ones defined here.
     */
    public static final int ENTER = 0;
    public static final int RETURN = 2;

    public static final Type<GlitchPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "glitch"));

    /**
     * Both fields are sent as VarInts, ticks first, and decoded back in that same order.
     */
    public static final StreamCodec<ByteBuf, GlitchPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, GlitchPayload::ticks,
            ByteBufCodecs.VAR_INT, GlitchPayload::kind,
            GlitchPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GlitchPayload payload, IPayloadContext context) {
        ClientHooks.startGlitch(payload.ticks(), payload.kind());
    }
}
