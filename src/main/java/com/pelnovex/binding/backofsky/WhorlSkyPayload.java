/*
 * Carries one numbered event, a game time, an integer argument and a block position to a player.
 * The server-side helpers stamp it with the current game time and send it to one player, to every
 * player standing in a given copy, or as a STATE summary. On receipt, handle passes the four
 * fields to WhorlClient.sky unchanged.
 */
package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.backofsky.client.WhorlClient;
import com.pelnovex.binding.oldone.oldest.OldestFights;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WhorlSkyPayload(int event, long at, int arg, BlockPos pos) implements CustomPacketPayload {

    public static final int BLINK = 0, STOP = 1, HEART = 2, SONG = 3, TURN = 4;

    public static final int ARRIVE = 5, LIFT = 6, OPEN = 7, CLOSE = 8, STATE = 9, WAYLIGHT = 10;

    public static final Type<WhorlSkyPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "whorl_sky"));

    /**
     * Writes and reads event, at, arg, then pos, the ints and the long as variable-length numbers;
     * both ends must keep this same order.
     */
    public static final StreamCodec<ByteBuf, WhorlSkyPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, WhorlSkyPayload::event,
        ByteBufCodecs.VAR_LONG, WhorlSkyPayload::at,
        ByteBufCodecs.VAR_INT, WhorlSkyPayload::arg,
        BlockPos.STREAM_CODEC, WhorlSkyPayload::pos,
        WhorlSkyPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WhorlSkyPayload payload, IPayloadContext context) {
        WhorlClient.sky(payload.event(), payload.at(), payload.arg(), payload.pos());
    }

    static void to(ServerPlayer player, int event, BlockPos pos) {
        // Always sends arg 0 and the game time of the player's own level.
        PacketDistributor.sendToPlayer(player, new WhorlSkyPayload(event, player.level().getGameTime(), 0, pos));
    }

    static void toCopy(ServerLevel realm, int copy, int event, BlockPos pos) {
        WhorlSkyPayload p = new WhorlSkyPayload(event, realm.getGameTime(), 0, pos);
        // Builds one payload and sends it only to players in realm whose block position
        // WhorlLayout.copyAt maps to copy.
        for (ServerPlayer player : realm.players()) if (WhorlLayout.copyAt(player.blockPosition()) == copy) PacketDistributor.sendToPlayer(player, p);
    }

    static void state(ServerPlayer player) {
        int copy = WhorlLayout.copyAt(player.blockPosition());
        WhorlCopies.Copy c = copy < 0 ? null : WhorlCopies.get(player.server).get(copy);
        // Bit 1 is set when OldestFights.anyWon holds, and bit 2 when the player's copy is WON or
        // CLOSED, so both together give 3. A position outside every copy gives a negative index,
        // no copy and bit 2 clear.
        int arg = (OldestFights.anyWon(player.server) ? 1 : 0)
            | ((c != null && (c.state() == WhorlCopies.State.WON || c.state() == WhorlCopies.State.CLOSED)) ? 2 : 0);
        // Falls back to copy 0's centre when the player is in no copy, so centre never gets a
        // negative index.
        PacketDistributor.sendToPlayer(player, new WhorlSkyPayload(STATE, player.level().getGameTime(), arg,
            WhorlLayout.centre(Math.max(0, copy))));
    }
}
