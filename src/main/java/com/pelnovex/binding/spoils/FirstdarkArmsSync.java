/*
 * Carries one long, the game time at which the Levity lift is ready again, from the server to a
 * player's client. Setup registers it as play-to-client, and `handle` passes the value to
 * `FirstdarkArmsClient.liftReadyAt`.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.spoils.client.FirstdarkArmsClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells the player's own client the game time at which the Levity lift is
 * ready again.
 */
public record FirstdarkArmsSync(long liftAt) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FirstdarkArmsSync> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "firstdark_arms_sync"));

    /**
     * The codec writes the single field as a variable-length long and rebuilds the record from it
     * through the constructor.
     */
    public static final StreamCodec<ByteBuf, FirstdarkArmsSync> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, FirstdarkArmsSync::liftAt,
            FirstdarkArmsSync::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FirstdarkArmsSync payload, IPayloadContext context) {
        // The value is passed on as received: an absolute game time, not a remaining count of
        // ticks.
        FirstdarkArmsClient.liftReadyAt(payload.liftAt());
    }
}
