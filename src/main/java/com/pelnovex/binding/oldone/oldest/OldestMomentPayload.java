/*
 * Carries one fight moment from the server to the client as three variable-length ints and hands
 * them unchanged to the client layer. The first int is one of the kind constants below; what the
 * length and argument mean is left to the client.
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
 * A moment of the fight sent from the server to the client: the kind of
 * moment, its length in ticks and one argument, handed to the client layer.
 */
public record OldestMomentPayload(int moment, int ticks, int arg) implements CustomPacketPayload {

    /**
     * Moment kinds, numbered 0 to 6; they travel as the first int, so the server and client must
     * agree on these values.
     */
    public static final int WAKING = 0;
    public static final int START = 1;
    public static final int WORD = 2;
    public static final int EYE = 3;
    public static final int MOVEMENT = 4;
    public static final int WOKE = 5;
    public static final int SHAKE = 6;

    /** Send one moment to each of the given players. */
    public static void send(Iterable<ServerPlayer> players, int moment, int ticks, int arg) {
        // One payload is built and reused for every recipient; an empty iterable sends nothing.
        OldestMomentPayload payload = new OldestMomentPayload(moment, ticks, arg);
        for (ServerPlayer player : players) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    public static final Type<OldestMomentPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "oldest_moment"));

    /**
     * The field order here fixes the wire order (moment, ticks, arg), and the record's canonical
     * constructor rebuilds it on receipt.
     */
    public static final StreamCodec<ByteBuf, OldestMomentPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, OldestMomentPayload::moment,
            ByteBufCodecs.VAR_INT, OldestMomentPayload::ticks,
            ByteBufCodecs.VAR_INT, OldestMomentPayload::arg,
            OldestMomentPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The context goes unused; the three values go straight on to the client layer.
     */
    public static void handle(OldestMomentPayload payload, IPayloadContext context) {
        OldestClient.moment(payload.moment(), payload.ticks(), payload.arg());
    }
}
