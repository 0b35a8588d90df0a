/*
 * Carries a player's Noise from server to client as a single signed byte: Noise sends the rounded
 * 0–100 value every fifth game tick, or -1 once it stops tracking the player.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.invasion.client.InvasionClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NoisePayload(byte loudness) implements CustomPacketPayload {

    public static final Type<NoisePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "invasion_noise"));

    /**
     * One byte each way is enough, since 0–100 and the -1 marker both fit a signed byte.
     */
    public static final StreamCodec<FriendlyByteBuf, NoisePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> buf.writeByte(payload.loudness),
                    buf -> new NoisePayload(buf.readByte()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Passes the raw byte on to the client, including the -1 marker.
     */
    public static void handle(NoisePayload payload, IPayloadContext context) {
        InvasionClient.noise(payload.loudness());
    }
}
