/*
 * Carries the two cooldown end times, in server game ticks, from server to client.
 * FirstdarkPowers.sync builds it from the player's persistent data and sends it only when the pair
 * differs from the last one sent. A value of 0 means no cooldown is stored, because
 * CompoundTag.getLong returns 0 for a missing key.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.spoils.client.FirstdarkClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Firstdark's spell cooldowns in server ticks, synced to the client. */
public record FirstdarkReadyPayload(long startAt, long starAt) implements CustomPacketPayload {
    public static final Type<FirstdarkReadyPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "firstdark_ready"));
    /**
     * The order of fields here is the order on the wire: startAt first, then starAt.
     */
    public static final StreamCodec<ByteBuf, FirstdarkReadyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, FirstdarkReadyPayload::startAt,
            ByteBufCodecs.VAR_LONG, FirstdarkReadyPayload::starAt,
            FirstdarkReadyPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * This runs on the client and passes both tick values on unchanged.
     */
    public static void handle(FirstdarkReadyPayload payload, IPayloadContext context) {
        FirstdarkClient.ready(payload.startAt(), payload.starAt());
    }
}
