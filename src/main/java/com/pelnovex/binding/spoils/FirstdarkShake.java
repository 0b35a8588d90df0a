/*
 * This payload is a camera shake. The server works out a strength for each player, the shake
 * travels as a float and a varint, and the client hands it to FirstdarkArmsClient.shake.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.spoils.client.FirstdarkArmsClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A camera shake of a given strength and length, sent from the server to nearby players. */
public record FirstdarkShake(float strength, int ticks) implements CustomPacketPayload {
    public static final Type<FirstdarkShake> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "firstdark_shake"));
    /**
     * Strength is written first as a float, then ticks as a variable-length int.
     */
    public static final StreamCodec<ByteBuf, FirstdarkShake> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, FirstdarkShake::strength,
            ByteBufCodecs.VAR_INT, FirstdarkShake::ticks,
            FirstdarkShake::new);

    /** Shake every non-spectator within range, hard close by and less at distance. */
    public static void around(
        ServerLevel level,
        Vec3 at,
        double range,
        float strength,
        int ticks
    ) {
        // Every player in the level is checked, not only those near the point.
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            // This is the straight-line distance in three dimensions, so height counts too.
            double distance = player.position().distanceTo(at);
            if (distance > range) {
                continue;
            }
            // full at the centre, a fifth at the edge
            float felt = strength * (float) (1.0 - (distance / range) * 0.8);
            // Shakes too faint to notice are not sent. With strength 0.2, a player at the edge
            // gets exactly 0.04, which fails this test.
            if (felt > 0.04f) {
                // A strength above 1 is capped here, so the client never gets more than 1.0.
                PacketDistributor.sendToPlayer(player, new FirstdarkShake(Math.min(1.0f, felt), ticks));
            }
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FirstdarkShake payload, IPayloadContext context) {
        FirstdarkArmsClient.shake(payload.strength(), payload.ticks());
    }
}
