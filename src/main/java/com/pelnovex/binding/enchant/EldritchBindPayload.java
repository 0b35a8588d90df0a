/*
 * Carries a client's request to bind an eldritch enchantment at a chosen level, as a container id,
 * an enchantment id and a level. On the server, handle drops the request unless the sender's open
 * menu is a binding table with the same container id and the id names a known constant. It then
 * passes the request to EldritchTable.bind.
 */
package com.pelnovex.binding.enchant;

import com.pelnovex.binding.menu.BindingTableMenu;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent by the binding table screen to bind an eldritch enchantment, named by its id,
 * in the player's open binding table menu.
 */
public record EldritchBindPayload(int containerId, String enchantment, int level) implements CustomPacketPayload {
    public static final Type<EldritchBindPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "eldritch_bind"));

    /**
     * The field order here must match the record's component order for the constructor reference;
     * the id string is limited to 64 characters.
     */
    public static final StreamCodec<ByteBuf, EldritchBindPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, EldritchBindPayload::containerId,
        ByteBufCodecs.stringUtf8(64), EldritchBindPayload::enchantment,
        ByteBufCodecs.VAR_INT, EldritchBindPayload::level,
        EldritchBindPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(EldritchBindPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (!(player.containerMenu instanceof BindingTableMenu menu)) return;
        // Ignores packets aimed at a menu the player has since closed or replaced.
        if (menu.containerId != payload.containerId()) return;

        Eldritch eldritch = Eldritch.byId(payload.enchantment());
        if (eldritch == null) return;

        EldritchTable.bind(player, menu, eldritch, payload.level());
    }
}
