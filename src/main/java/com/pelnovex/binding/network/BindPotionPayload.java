/*
 * Carries a bind request from client to server: the container id of the menu the player had open,
 * plus a potion name, a binding id and a level. STREAM_CODEC writes these four values in that
 * order. On the server, handle checks that the sender is a ServerPlayer whose open menu is a
 * BindingTableMenu with the same container id, and then passes the other three values to tryBind.
 * Any request that fails these checks is dropped.
 */
package com.pelnovex.binding.network;

import com.pelnovex.binding.menu.BindingTableMenu;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The player asking the binding table to bind a potion with the given name, binding and level. */
public record BindPotionPayload(int containerId, String name, String bindingId, int level)
        implements CustomPacketPayload {

    public static final Type<BindPotionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "bind_potion"));

    /**
     * The name is capped at 32 characters and the binding id at 64. A longer string fails to
     * encode or decode; it is not cut short.
     */
    public static final StreamCodec<ByteBuf, BindPotionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, BindPotionPayload::containerId,
                    ByteBufCodecs.stringUtf8(32), BindPotionPayload::name,
                    ByteBufCodecs.stringUtf8(64), BindPotionPayload::bindingId,
                    ByteBufCodecs.VAR_INT, BindPotionPayload::level,
                    BindPotionPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BindPotionPayload payload, IPayloadContext context) {
        // Binding happens only on the server. A sender that is not a ServerPlayer is ignored.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // only act if the menu they have open is the one the request was made for
        if (player.containerMenu instanceof BindingTableMenu menu
                && menu.containerId == payload.containerId()) {
            menu.tryBind(player, payload.name(), payload.bindingId(), payload.level());
        }
    }
}
