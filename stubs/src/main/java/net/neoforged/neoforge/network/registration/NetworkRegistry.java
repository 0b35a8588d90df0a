// Stand-in for NeoForge's NetworkRegistry: the registered payload types, and the delivery of a payload to the other side.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                               IPayloadHandler<T> toClient,
                                                               IPayloadHandler<T> toServer) {
    }

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    /** The client's own player for a payload sent to the given server player; the launcher may set it. */
    private static Function<ServerPlayer, Player> clientPlayer = target -> target;

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                         IPayloadHandler<T> toClient, IPayloadHandler<T> toServer) {
        if (PAYLOADS.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is registered twice");
        }
        PAYLOADS.put(type.id(), new Registration<>(codec, toClient, toServer));
    }

    public static void setClientPlayer(Function<ServerPlayer, Player> player) {
        clientPlayer = player;
    }

    public static boolean isRegistered(ResourceLocation id) {
        return PAYLOADS.containsKey(id);
    }

    /** Encodes the payload, decodes a copy and hands it to the client's handler (when a client runs). */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Registration<?> registration = find(payload);
        if (registration.toClient() == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the client");
        }
        Player receiver = clientPlayer.apply(target);
        deliver(registration, payload, target, registration.toClient(), new Context(receiver, true, target),
                FMLEnvironment.dist.isClient());
    }

    /** Encodes the payload, decodes a copy and hands it to the server's handler, as sent by {@code sender}. */
    public static void sendToServer(ServerPlayer sender, CustomPacketPayload payload) {
        Registration<?> registration = find(payload);
        if (registration.toServer() == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the server");
        }
        deliver(registration, payload, sender, registration.toServer(), new Context(sender, false, sender), true);
    }

    private static Registration<?> find(CustomPacketPayload payload) {
        Registration<?> registration = PAYLOADS.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was never registered");
        }
        return registration;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Registration<T> registration,
                                                                CustomPacketPayload payload, ServerPlayer player,
                                                                IPayloadHandler<?> handler, IPayloadContext context,
                                                                boolean handle) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        try {
            registration.codec().encode(buf, (T) payload);
            T copy = registration.codec().decode(buf);
            // The stub encodes, decodes and handles the payload at once, inside the sending call,
            // instead of writing it to a connection as NeoForge does. A payload for the client is
            // still encoded and decoded when FMLEnvironment.dist is not the client, but no handler
            // runs.
            if (handle) {
                ((IPayloadHandler<T>) handler).handle(copy, context);
            }
        } finally {
            buf.release();
        }
    }

    private record Context(Player player, boolean isClientbound, ServerPlayer serverPlayer) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            // A reply from this stub goes straight back through its own sendToServer or
            // sendToClient, not over a network connection.
            if (isClientbound) {
                sendToServer(serverPlayer, payload);
            } else {
                sendToClient(serverPlayer, payload);
            }
        }
    }
}
