/*
 * A client-to-server message carrying a single integer group action. It is written as a varint. On
 * arrival, a sender that is a ServerPlayer has the action passed, exactly as sent, to
 * Thralls.groupOrder.
 */
package com.pelnovex.binding.thrall;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A group order for the sender's thralls (client → server), passed on to {@link Thralls#groupOrder}.
 */
public record ThrallGroupOrderPayload(int action) implements CustomPacketPayload {

    public static final Type<ThrallGroupOrderPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "thralls_group_order"));

    /**
     * The record is built from the decoded int and written back through action().
     */
    public static final StreamCodec<ByteBuf, ThrallGroupOrderPayload> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(ThrallGroupOrderPayload::new, ThrallGroupOrderPayload::action);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ThrallGroupOrderPayload payload, IPayloadContext context) {
        // The context's player is checked to be a ServerPlayer before any order is given.
        if (context.player() instanceof ServerPlayer player) {
            Thralls.groupOrder(player, payload.action());
        }
    }
}
