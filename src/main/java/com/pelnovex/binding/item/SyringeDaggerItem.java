package com.pelnovex.binding.item;

import com.pelnovex.binding.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The syringe dagger: a blade that stores drawn blood. Use it in the air to open the harvest screen
 * for yourself, or sneak-use it on a player to open it for them.
 */
public class SyringeDaggerItem extends SwordItem {
    /** A full reservoir, in millibuckets. */
    public static final int MAX_BLOOD = 1000;
    /** Blood taken by one draw. */
    public static final int DRAW = 250;

    public SyringeDaggerItem(Tier tier, Properties props) {
        super(tier, props);
    }

    public static int getBlood(ItemStack stack) {
        // A stack without blood reads as 0. Stored values are clamped to 0..1000, so four draws of
        // 250 fill it.
        return Mth.clamp(stack.getOrDefault(ModDataComponents.BLOOD.get(), 0), 0, MAX_BLOOD);
    }

    public static void setBlood(ItemStack stack, int millibuckets) {
        // Writes are clamped too, so 1100 stores 1000 and a negative value stores 0.
        stack.set(ModDataComponents.BLOOD.get(), Mth.clamp(millibuckets, 0, MAX_BLOOD));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Use in open air opens the harvest screen for yourself.
        if (level.isClientSide) com.pelnovex.binding.client.ClientHooks.openHarvest(player.getId());
        // The screen opens on the client only, with the user's own id. The server just returns the
        // result.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Sneak-use on a player opens the harvest screen for them.
        if (target instanceof Player && player.isShiftKeyDown()) {
            // The screen opens on the client with the target's id. The server only returns the
            // result.
            if (player.level().isClientSide) com.pelnovex.binding.client.ClientHooks.openHarvest(target.getId());
            return InteractionResult.sidedSuccess(player.level().isClientSide);
        }
        // Non-players, and use without sneaking, pass so normal interaction goes ahead.
        return InteractionResult.PASS;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Blood is not compared, so a draw does not replay the equip animation.
        return slotChanged || !oldStack.is(newStack.getItem());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // Uses getBlood, so the amount shown is already clamped and set against 1000.
        tip.add(Component.translatable("item.binding.syringe_dagger.blood", getBlood(stack), MAX_BLOOD)
                .withStyle(ChatFormatting.DARK_RED));
        tip.add(Component.translatable("item.binding.syringe_dagger.tooltip").withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("item.binding.syringe_dagger.tooltip2").withStyle(ChatFormatting.GRAY));
    }
}
