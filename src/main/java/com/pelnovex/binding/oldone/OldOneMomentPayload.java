/*
 * Carries a numbered Old One moment and its length in ticks from the server to clients. send
 * builds one payload for a list of players, STREAM_CODEC writes and reads the two ints, and on the
 * client handle passes them straight to OldOneClient.moment. The moment codes sit in bands: gate
 * 0–3, mire 10–12 and womb 20–21.
 */
package com.pelnovex.binding.oldone;

import com.pelnovex.binding.oldone.client.OldOneClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells clients that an Old One moment happened, and for how many ticks it plays.
 * The moment carries no position.
 */
public record OldOneMomentPayload(int moment, int ticks) implements CustomPacketPayload {

    // Gate moments
    public static final int GATE_OPENS = 0;
    public static final int GATE_WIDE = 1;
    public static final int GATE_ALL = 2;
    public static final int GATE_SHUTS = 3;
    // Mire moments
    public static final int MIRE_STIRS = 10;
    public static final int MIRE_WAKES = 11;
    public static final int MIRE_SLEEPS = 12;
    // Womb moments
    public static final int WOMB_LABOUR = 20;
    public static final int WOMB_HEART = 21;

    /**
     * The id binding:oldone_moment is tied to STREAM_CODEC and handle in
     * OldOneSetup.registerPayloads, so both sides must use this same TYPE.
     */
    public static final CustomPacketPayload.Type<OldOneMomentPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("binding", "oldone_moment"));

    /**
     * Writes moment and then ticks as VAR_INTs, and reads them back in that order into the
     * constructor. Swapping the order on one side alone breaks decoding. Values under 128, such as
     * 20, take one byte each.
     */
    public static final StreamCodec<ByteBuf, OldOneMomentPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, OldOneMomentPayload::moment,
            ByteBufCodecs.VAR_INT, OldOneMomentPayload::ticks,
            OldOneMomentPayload::new);

    /**
     * Builds one payload and sends that same instance to each player. An empty iterable sends
     * nothing.
     */
    public static void send(Iterable<ServerPlayer> to, int moment, int ticks) {
        OldOneMomentPayload payload = new OldOneMomentPayload(moment, ticks);
        for (ServerPlayer player : to) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The context is not used; both values go to the client code unchanged.
     */
    public static void handle(OldOneMomentPayload payload, IPayloadContext context) {
        OldOneClient.moment(payload.moment(), payload.ticks());
    }
}
