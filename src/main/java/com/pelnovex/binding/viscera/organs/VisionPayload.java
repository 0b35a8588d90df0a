package com.pelnovex.binding.viscera.organs;

import com.pelnovex.binding.viscera.organs.client.CerebrantVisions;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client trigger for a cerebrant vision, handed to
 * {@link CerebrantVisions#start}.
 *
 * @param kind {@link #HAUNT} or {@link #TWIST}.
 * @param ticks how long the vision should run.
 * @param source id of the source entity.
 */
public record VisionPayload(int kind, int ticks, int source) implements CustomPacketPayload {
    /**
     * Kind codes travel as varints. Any other value is passed through unchanged.
     */
    public static final int HAUNT = 0;
    public static final int TWIST = 1;

    public static final Type<VisionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "organs_vision"));

    /**
     * The order of the fields here is the wire order, so both sides must decode them in this
     * sequence.
     */
    public static final StreamCodec<ByteBuf, VisionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, VisionPayload::kind,
            ByteBufCodecs.VAR_INT, VisionPayload::ticks,
            ByteBufCodecs.VAR_INT, VisionPayload::source,
            VisionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(VisionPayload payload, IPayloadContext context) {
        // Values are handed on without any range check.
        CerebrantVisions.start(payload.kind(), payload.ticks(), payload.source());
    }
}
