/*
 * Sends one float, the held reach value, from the server to a single player, where the client
 * layer receives it unchanged.
 */
package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.oldone.oldest.client.OldestClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sends a player the held reach value, which the client layer receives.
 */
public record OldestReachPayload(float hold) implements CustomPacketPayload {

    public static final Type<OldestReachPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "oldest_reach"));

    /**
     * A single full-precision float, so the client sees exactly the value given to send.
     */
    public static final StreamCodec<ByteBuf, OldestReachPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, OldestReachPayload::hold,
            OldestReachPayload::new);

    /**
     * Reaches one player only; to tell several players, call it once for each.
     */
    public static void send(ServerPlayer player, float hold) {
        PacketDistributor.sendToPlayer(player, new OldestReachPayload(hold));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The context goes unused; the value is passed straight to the client layer.
     */
    public static void handle(OldestReachPayload payload, IPayloadContext context) {
        OldestClient.reach(payload.hold());
    }
}
