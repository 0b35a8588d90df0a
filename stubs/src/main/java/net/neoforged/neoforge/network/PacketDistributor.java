// Stand-in for NeoForge's PacketDistributor: sends payloads to the server or to chosen players.
package net.neoforged.neoforge.network;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** From the client: the server handles it as sent by the client's player (the one logged-in player here). */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) {
            throw new IllegalStateException("No server with a player to send " + payload.type().id() + " to");
        }
        // The stub takes the first player on the current server as the sender and calls
        // NetworkRegistry directly, whereas NeoForge writes the payload to the client's own
        // connection.
        ServerPlayer sender = server.getPlayerList().getPlayers().get(0);
        NetworkRegistry.sendToServer(sender, payload);
        for (CustomPacketPayload p : payloads) {
            NetworkRegistry.sendToServer(sender, p);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload p : payloads) {
            NetworkRegistry.sendToClient(player, p);
        }
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload,
                                                CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload,
                                                   CustomPacketPayload... payloads) {
        for (ServerPlayer player : tracking(entity)) {
            sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
                                                          CustomPacketPayload... payloads) {
        for (ServerPlayer player : tracking(entity)) {
            sendToPlayer(player, payload, payloads);
        }
        if (entity instanceof ServerPlayer self) {
            sendToPlayer(self, payload, payloads);
        }
    }

    /** The players who track the entity, as the level's chunk map keeps them. */
    private static List<ServerPlayer> tracking(Entity entity) {
        return entity.level() instanceof ServerLevel level ? level.getChunkSource().chunkMap.seenBy(entity) : List.of();
    }
}
