package com.pelnovex.binding.item;

import com.pelnovex.binding.blood.Limbs;
import com.pelnovex.binding.registry.ModSounds;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Sneak-use on a player (or on air, for yourself) to pluck a hair strand bearing that player's name.
 * Each pluck wears the tool.
 */
public class PluckItem extends Item {
    public PluckItem(Properties props) {
        super(props);
    }

    /** Sneak-use on another player plucks a hair from them. */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
            InteractionHand hand) {
        // Non-players and use without sneaking pass, so ordinary interaction with the entity goes
        // ahead.
        if (!(target instanceof Player victim) || !player.isSecondaryUseActive()) return InteractionResult.PASS;
        // Only the server plucks. The client just reports success so the arm swings.
        if (player instanceof ServerPlayer sp) pluck(sp, victim, stack, hand);
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }

    /** Sneak-use on air plucks your own hair; a plain use only shows a hint. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A plain use passes after the hint, so it neither plucks nor wears the tool.
        if (!player.isSecondaryUseActive()) {
            if (!level.isClientSide)
                player.displayClientMessage(
                        Component.translatable("message.binding.pluck_hint").withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.pass(stack);
        }
        if (player instanceof ServerPlayer sp) pluck(sp, player, stack, hand);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /** The whole pluck, onto the plucker — for the plucker's own head too. */
    public static void pluck(ServerPlayer plucker, Player victim, ItemStack pluck, InteractionHand hand) {
        // Checked first, so a headless target yields no hair and no wear.
        if (Limbs.isHeadless(victim)) {
            // Nothing to pluck from a missing head.
            plucker.displayClientMessage(Component.translatable(victim == plucker
                            ? "message.binding.pluck_own_head_gone"
                            : "message.binding.pluck_head_gone").withStyle(ChatFormatting.GRAY),
                    true);
            return;
        }
        // The strand takes the victim's current profile name and UUID. On a self-pluck the plucker
        // is both giver and receiver.
        give(plucker, victim.getGameProfile().getName(), victim.getUUID(), pluck, hand);
        // plucking yourself surprises no one. The victim's cry is for taking from someone else.
        if (victim != plucker)
            victim.displayClientMessage(Component.translatable("message.binding.plucked")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);

        ServerLevel level = plucker.serverLevel();
        // The sound plays at the victim's eyes, with pitch varied between 0.95 and 1.15.
        level.playSound(null, victim.getX(), victim.getEyeY(), victim.getZ(),
                ModSounds.PLUCK.get(), SoundSource.PLAYERS, 0.8f, 0.95f + level.random.nextFloat() * 0.2f);
    }

    /** Hands the plucked hair to the plucker, dropping it if the inventory is full, and wears the tool. */
    public static void give(ServerPlayer plucker, String name, UUID id, ItemStack pluck, InteractionHand hand) {
        ItemStack hair = HairStrandItem.of(name, id);
        // A full inventory drops the strand at the plucker rather than losing it.
        if (!plucker.getInventory().add(hair)) plucker.drop(hair, false);

        // One point of wear goes to the hand holding the tool, so a break lands in the right slot.
        pluck.hurtAndBreak(1, plucker, LivingEntity.getSlotForHand(hand));
        // Sent whether or not the strand fit in the inventory.
        plucker.displayClientMessage(Component.translatable("message.binding.pluck_got", name)
                .withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("item.binding.pluck.tooltip").withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("item.binding.pluck.tooltip2").withStyle(ChatFormatting.DARK_GRAY));
    }
}
