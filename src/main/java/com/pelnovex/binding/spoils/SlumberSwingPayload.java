/*
 * Carries one split swing from client to server: which blade swung and the id of the entity
 * struck. The handler passes it to SlumberSplit.swing, which rechecks the split state, the
 * main-hand item and the charge before flinging anything, and resets the charge either way.
 */
package com.pelnovex.binding.spoils;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One swing of a split Slumber, client to server; the server decides whether it lands.
 */
public record SlumberSwingPayload(boolean left, int target) implements CustomPacketPayload {
    public static final Type<SlumberSwingPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "slumber_swing"));

    /**
     * A target of -1 still encodes as a var-int, taking five bytes; swing treats any negative id
     * as no target.
     */
    public static final StreamCodec<ByteBuf, SlumberSwingPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, SlumberSwingPayload::left,
                    ByteBufCodecs.VAR_INT, SlumberSwingPayload::target,
                    SlumberSwingPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Only server-side players are handled; swing's landed/missed result is dropped, so no reply
     * goes back from here.
     */
    public static void handle(SlumberSwingPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            SlumberSplit.swing(player, payload.left(), payload.target());
        }
    }
}
