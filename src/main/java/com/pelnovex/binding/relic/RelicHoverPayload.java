/*
 * Defines an empty client-to-server payload that carries only its type id; when it arrives, handle
 * passes the sending player to EndRelics.hover.
 */
package com.pelnovex.binding.relic;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * An empty client-to-server signal; on arrival the server hands the sending player to
 * {@link EndRelics#hover}.
 */
public record RelicHoverPayload() implements CustomPacketPayload {
    public static final Type<RelicHoverPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "relic_hover"));
    /**
     * StreamCodec.unit writes no bytes and decodes every packet to this one shared instance, so
     * nothing beyond the type crosses the wire.
     */
    public static final StreamCodec<ByteBuf, RelicHoverPayload> STREAM_CODEC = StreamCodec.unit(new RelicHoverPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RelicHoverPayload payload, IPayloadContext context) {
        // The pattern match skips any context whose player is not a ServerPlayer, so hover only
        // ever receives a server-side player.
        if (context.player() instanceof ServerPlayer player) {
            EndRelics.hover(player);
        }
    }
}
