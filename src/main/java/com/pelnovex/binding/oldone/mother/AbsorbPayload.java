/*
 * Carries the server's per-player absorption to clients as two VAR_INT lists, entity ids and
 * values, encoded in that order and paired by index; on arrival both lists go to
 * MotherClient.absorb.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.oldone.mother.client.MotherClient;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The absorption held by each listed player, as parallel lists of entity ids
 * and rounded values, handed to the client on arrival.
 */
public record AbsorbPayload(List<Integer> ids, List<Integer> values) implements CustomPacketPayload {
    public static final Type<AbsorbPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "mother_absorb"));

    /**
     * Cap on each list's length: the list codec refuses to encode or decode a longer list, so
     * senders must trim to it before building the payload.
     */
    public static final int MOST = 64;
    /**
     * Reads back ids then values in record order into the record constructor; nothing here checks
     * that the two lengths match.
     */
    public static final StreamCodec<ByteBuf, AbsorbPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MOST)), AbsorbPayload::ids,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MOST)), AbsorbPayload::values,
            AbsorbPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The context goes unused; both lists are forwarded as they arrived.
     */
    public static void handle(AbsorbPayload payload, IPayloadContext context) {
        MotherClient.absorb(payload.ids(), payload.values());
    }
}
