/*
 * Defines an empty payload that the client handles by calling RelicClient.gazed(). Because it
 * carries no fields, its codec writes nothing, and TYPE ties it to the binding:relic_gaze channel
 * id.
 */
package com.pelnovex.binding.relic;

import com.pelnovex.binding.relic.client.RelicClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells this player's client that a relic's gaze has fallen on them.
 */
public record RelicGazePayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RelicGazePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("binding", "relic_gaze"));

    /**
     * A unit codec writes no bytes and decodes to this one instance; since all instances of a
     * record with no components are equal, encoding any of them passes its check.
     */
    public static final StreamCodec<ByteBuf, RelicGazePayload> STREAM_CODEC = StreamCodec.unit(new RelicGazePayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The payload itself is ignored because it holds no data; receiving it is the whole message.
     */
    public static void handle(RelicGazePayload payload, IPayloadContext context) {
        RelicClient.gazed();
    }
}
