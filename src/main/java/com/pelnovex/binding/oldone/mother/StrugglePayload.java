/*
 * An empty client-to-server packet. The codec writes no bytes and always decodes to the shared
 * INSTANCE. On the server, the handler hands the sending player to WombCocoonEntity.struggle.
 */
package com.pelnovex.binding.oldone.mother;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * From a player's client to the server: the player is struggling to get free.
 */
public record StrugglePayload() implements CustomPacketPayload {

    public static final StrugglePayload INSTANCE = new StrugglePayload();

    public static final Type<StrugglePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "mother_struggle"));

    public static final StreamCodec<ByteBuf, StrugglePayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * This acts only when the context's player is a ServerPlayer, so a packet received anywhere
     * else is ignored.
     */
    public static void handle(StrugglePayload packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            WombCocoonEntity.struggle(player);
        }
    }
}
