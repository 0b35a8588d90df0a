package com.pelnovex.binding.spoils;

import com.pelnovex.binding.spoils.client.SpoilsClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * When the spoils' recoveries come back, as absolute game-times.
 *
 * @param momentAt Iris Glass readies at this game-time (0 = ready now)
 * @param inkAt    The Fathom readies at this game-time (0 = ready now)
 */
public record ReadyPayload(long momentAt, long inkAt) implements CustomPacketPayload {

    public static final Type<ReadyPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "spoils_ready"));

    /**
     * The field order here must match the record constructor. VAR_LONG keeps 0 down to a single
     * byte.
     */
    public static final StreamCodec<ByteBuf, ReadyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, ReadyPayload::momentAt,
            ByteBufCodecs.VAR_LONG, ReadyPayload::inkAt,
            ReadyPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ReadyPayload payload, IPayloadContext context) {
        // This passes both absolute times to the client as they are, so the client works out
        // remaining time from its own game-time.
        SpoilsClient.ready(payload.momentAt, payload.inkAt);
    }
}
