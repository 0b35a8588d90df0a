/*
 * Defines the hollow corpse item, which a player wears with right click: the server hands a copy
 * of the stack to WornCorpses and spends one item only if wearing succeeds. The name, tooltip and
 * durability-bar colour all read the stack's CorpseData and damage value, with damage measuring
 * lost freshness. Enchanting is refused everywhere, and onAnvil blocks anvil combinations
 * involving the item.
 */
package com.pelnovex.binding.corpse;

import com.pelnovex.binding.corpsepower.CorpsePowers;
import com.pelnovex.binding.disguise.WornCorpses;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

/**
 * A hollowed-out corpse: right click to wear it (see {@link WornCorpses}). The item is consumed
 * when worn.
 */
public class HollowCorpseItem extends Item {

    /** The freshness bar colours at its fresh and rotten ends. */
    private static final int FRESH = 0xC8323C, ROTTEN = 0x7E8C62;

    public HollowCorpseItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        CorpseData data = CorpseItems.data(stack);
        return data == null
                ? super.getName(stack)
                : Component.translatable("item.binding.hollow_corpse.of", data.typeName());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A stack without corpse data cannot be worn.
        if (CorpseItems.data(stack) == null) {
            return InteractionResultHolder.fail(stack);
        }
        if (level.isClientSide) {
            // The client only predicts the result: success if nothing is worn yet, otherwise pass.
            return WornCorpses.worn(player).isEmpty()
                    ? InteractionResultHolder.success(stack)
                    : InteractionResultHolder.pass(stack);
        }
        // A copy is worn so that shrinking the held stack afterwards does not change what was
        // stored; consume leaves the stack alone for players with infinite materials.
        if (player instanceof ServerPlayer serverPlayer && WornCorpses.wear(serverPlayer, stack.copy())) {
            stack.consume(1, player);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CorpseData data = CorpseItems.data(stack);
        if (data == null) {
            tooltip.add(Component.translatable("item.binding.hollow_corpse.empty")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return;
        }
        // Remaining freshness is max damage minus damage, floored at 0, shown as left/60 and
        // two-digit left%60; with max 600 and damage 475 this is 125, shown as 2:05.
        int left = Math.max(0, stack.getMaxDamage() - stack.getDamageValue());
        tooltip.add(Component.translatable("item.binding.hollow_corpse.freshness",
                Component.literal(String.format("%d:%02d", left / 60, left % 60)))
                .withColor(getBarColor(stack)));
        Component power = CorpsePowers.powerName(data.type());
        // Types without a power have an empty name, so the power and description lines are skipped
        // for them.
        if (!power.getString().isEmpty()) {
            tooltip.add(Component.translatable("item.binding.hollow_corpse.power", keyName(), power)
                    .withStyle(ChatFormatting.GOLD));
            Component description = CorpsePowers.powerDescription(data.type());
            if (!description.getString().isEmpty()) {
                tooltip.add(description.copy().withStyle(ChatFormatting.GRAY));
            }
        }
        tooltip.add(Component.translatable("item.binding.hollow_corpse.hint", keyName())
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    /**
     * The keybind component shows whichever key the player currently has bound, not a fixed
     * letter.
     */
    private static Component keyName() {
        // Shows the key currently bound to the corpse power.
        return Component.keybind("key.binding.corpse_power");
    }

    @Override
    public int getBarColor(ItemStack stack) {
        // A stack with no max damage counts as fully rotten, which avoids dividing by zero.
        float fresh = stack.getMaxDamage() <= 0
                ? 0f
                : 1f - (float) stack.getDamageValue() / stack.getMaxDamage();
        // Colour goes from ROTTEN at freshness 0 to FRESH at 1, so damage 150 of 600 sits three
        // quarters of the way to FRESH; the mask keeps only the RGB bits.
        return FastColor.ARGB32.lerp(Mth.clamp(fresh, 0f, 1f), ROTTEN, FRESH) & 0xFFFFFF;
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        // Together with the two overrides below, this keeps the item out of enchanting tables,
        // books and any single enchantment.
        return false;
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    @Override
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
        return false;
    }

    /** Blocks anvil combinations with a hollow corpse on either side. */
    public static void onAnvil(AnvilUpdateEvent event) {
        // Nothing in the right slot means a plain rename, which stays allowed even for a corpse on
        // the left.
        if (event.getRight().isEmpty()) {
            return;
        }
        if (event.getLeft().getItem() instanceof HollowCorpseItem || event.getRight().getItem() instanceof HollowCorpseItem) {
            // Cancelling the update leaves the anvil with no output.
            event.setCanceled(true);
        }
    }
}
