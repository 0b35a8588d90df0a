/*
 * Carries a sink event to one client. The kind is one of the integer codes below and ticks is its
 * duration; handle passes both to DreamerClient.sink unchanged.
 */
package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.oldone.dreamer.client.DreamerClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: a sink event of one of the kinds below, with a duration
 * in ticks where one applies.
 */
public record SinkPayload(int kind, int ticks) implements CustomPacketPayload {

    /**
     * These codes are the only thing that travels for the kind, so the client sees the number
     * itself, not the name.
     */
    public static final int SINK = 0;
    public static final int WAKE = 1;
    public static final int SURFACE = 2;
    public static final int CHOKE = 3;
    public static final int HEARD = 4;

    public static final Type<SinkPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "dreamer_sink"));

    /**
     * Both fields are varints in kind-then-ticks order, so codes 0-4 and any duration under 128
     * take one byte each.
     */
    public static final StreamCodec<ByteBuf, SinkPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SinkPayload::kind,
            ByteBufCodecs.VAR_INT, SinkPayload::ticks,
            SinkPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SinkPayload payload, IPayloadContext context) {
        DreamerClient.sink(payload.kind(), payload.ticks());
    }
}
