package com.pelnovex.binding.spoils;

import com.pelnovex.binding.spoils.client.SpoilsClient;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The whole sense state, sent whole each time it changes: the entity IDs
 * being hunted and the ones heard. Whole-state is self-healing - anything
 * no longer in a list is forgotten by the client.
 *
 * @param hunting entity IDs being hunted
 * @param heard   entity IDs heard, sorted by ID
 */
public record SensePayload(List<Integer> hunting, List<Integer> heard) implements CustomPacketPayload {

    public static final Type<SensePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "spoils_sense"));

    /** Most entries either list may carry. */
    public static final int MOST = 256;

    /**
     * Either list longer than MOST fails to encode or decode, so senders must cap it first, as
     * Senses does. The entries are var-ints, so small IDs stay short.
     */
    public static final StreamCodec<ByteBuf, SensePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MOST)), SensePayload::hunting,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MOST)), SensePayload::heard,
            SensePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SensePayload payload, IPayloadContext context) {
        // Each payload replaces the client's whole sense state and does not add to it.
        SpoilsClient.sense(payload.hunting, payload.heard);
    }
}
