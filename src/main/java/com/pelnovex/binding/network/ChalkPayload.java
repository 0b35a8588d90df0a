/*
 * Carries the player's sigil choice from client to server: which hand holds the blood chalk and
 * the sigil's index. handle turns the index into a Sigil and reads the stack from the server's own
 * copy of that hand. It stops if the index gives no sigil or the stack is not a BloodChalkItem.
 * Otherwise it writes the sigil to the stack's SIGIL data component and shows a confirming
 * message.
 */
package com.pelnovex.binding.network;

import com.pelnovex.binding.item.BloodChalkItem;
import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.ritual.Sigil;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The sigil the player picked, sent up to be set on the blood chalk in hand. */
public record ChalkPayload(boolean offhand, int sigil) implements CustomPacketPayload {

    public static final Type<ChalkPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("binding", "chalk"));

    public static final StreamCodec<ByteBuf, ChalkPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ChalkPayload::offhand,
            ByteBufCodecs.VAR_INT, ChalkPayload::sigil,
            ChalkPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ChalkPayload payload, IPayloadContext context) {
        Player player = context.player();
        // Sigil.byIndex returns null for an index that names no sigil, and the check below then
        // ends the handler.
        Sigil chosen = Sigil.byIndex(payload.sigil());
        // the client only names the hand; the stack is the server's own
        ItemStack stack = player.getItemInHand(payload.offhand()
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (chosen == null || !(stack.getItem() instanceof BloodChalkItem)) {
            return;
        }

        // The stored value is the resolved sigil's ordinal, not the raw index the client sent.
        stack.set(ModDataComponents.SIGIL.get(), chosen.ordinal());
        // The final true shows the message on the action bar above the hotbar instead of in chat.
        // It names the sigil's glyph and display name in dark red.
        player.displayClientMessage(Component.translatable(
                "item.binding.blood_chalk.chosen", chosen.glyph(), chosen.displayName())
                .withStyle(ChatFormatting.DARK_RED), true);
    }
}
