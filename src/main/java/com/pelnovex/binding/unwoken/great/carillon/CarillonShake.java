/*
 * Sends a camera shake from the server to the players near a point, and plays it on the client.
 * around walks the level's players and skips spectators and anyone beyond the radius. It weakens
 * the strength with distance and sends a payload to each player whose share stays above a floor.
 * STREAM_CODEC carries strength as a float and ticks as a var-int, and handle passes both to
 * CarillonClient.shake.
 */
package com.pelnovex.binding.unwoken.great.carillon;

import com.pelnovex.binding.unwoken.great.carillon.client.CarillonClient;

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

/**
 * The Carillon's camera shake (its tolls, stamps and falling bells, and the blows that borrow
 * them): sent to the players near a point, weaker with distance, and played by {@link CarillonClient}.
 */
public record CarillonShake(float strength, int ticks) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CarillonShake> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("binding", "carillon_shake"));

    public static final StreamCodec<ByteBuf, CarillonShake> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, CarillonShake::strength,
            ByteBufCodecs.VAR_INT, CarillonShake::ticks,
            CarillonShake::new);

    /** Shake the players near a point, by distance. */
    public static void around(ServerLevel level, Vec3 at, double radius, float strength,
                              int ticks) {
        for (ServerPlayer player : level.players()) {
            double d = player.position().distanceTo(at);
            if (d > radius || player.isSpectator()) {
                continue;
            }
            // The share falls linearly from full strength at the point to a fifth of it at the
            // radius; strength 1, radius 20, d 10 gives 1 × (1 − 0.4) = 0.6.
            float k = strength * (float) (1.0 - d / radius * 0.8);
            // A share of 0.05 or less is not sent, so a shake of strength 0.25 or less never
            // reaches players at the very edge.
            if (k > 0.05f) {
                PacketDistributor.sendToPlayer(player, new CarillonShake(k, ticks));
            }
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CarillonShake payload, IPayloadContext context) {
        CarillonClient.shake(payload.strength, payload.ticks);
    }
}
