/*
 * Item tied to one Organ.Kind that turns one of the user's organs of that kind eldritch. On the
 * server, use() asks Organs.makeEldritch to pick the organ; on success it consumes the item, hurts
 * and bleeds the player, plays a sound and sends two chat lines, and on null it reports that there
 * is no room and fails. The client only predicts the outcome by comparing the eldritch count with
 * the number of organs of that kind.
 */
package com.pelnovex.binding.item;

import com.pelnovex.binding.blood.Harvesting;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.blood.Organs;
import com.pelnovex.binding.registry.ModSounds;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Using it grows an eldritch organ of its kind in the user, if an organ of that kind can still be
 * made eldritch.
 */
public class EldritchOrganItem extends Item {
    private final Organ.Kind kind;

    public EldritchOrganItem(Organ.Kind kind, Item.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Organ.Kind kind() {
        return kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) {
            // This is a client-side prediction: with two organs of this kind and two already
            // eldritch, the result is pass, while the server decides the real outcome.
            return Organs.eldritchCount(player, kind) < slots(kind)
                    ? InteractionResultHolder.success(stack) : InteractionResultHolder.pass(stack);
        }

        // This cast relies on the client-side branch above having already returned.
        ServerPlayer serverPlayer = (ServerPlayer) player;
        Organ grown = Organs.makeEldritch(serverPlayer, kind);
        if (grown == null) {
            player.displayClientMessage(Component.translatable("message.binding.eldritch_no_room",
                    stack.getHoverName()).withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }

        // One item is consumed only after an organ was grown, so a failed use keeps the item.
        stack.consume(1, player);
        // growing the organ hurts and draws blood
        player.hurt(Harvesting.damage(serverPlayer.serverLevel(), Harvesting.HARVEST, null), 2.0f);
        Harvesting.bleed(serverPlayer.serverLevel(), player, 12);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.ELDRITCH_GROW.get(),
                SoundSource.PLAYERS, 1.0f, 1.0f);
        // Passing false sends both lines to chat rather than the action bar.
        player.displayClientMessage(Component.translatable("ritual.binding.eldritch",
                        Component.translatable("organ.binding.eldritch", Component.translatable(grown.nameKey())))
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
        player.displayClientMessage(Component.translatable(Organ.eldritchGiftKey(kind))
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return InteractionResultHolder.consume(stack);
    }

    /**
     * Counts the Organ constants of this kind, which is the upper bound used by the client
     * prediction.
     */
    private static int slots(Organ.Kind kind) {
        int count = 0;
        for (Organ organ : Organ.values()) {
            if (organ.kind == kind) count++;
        }
        return count;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip shows the same gift line the player receives in chat when the organ grows.
        tooltip.add(Component.translatable(Organ.eldritchGiftKey(kind)).withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable("item.binding.eldritch_organ.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
