/*
 * Keeps a lantern's flame state on the stack itself, in data components: charge in ticks, clamped
 * to 0..600 and read as full when unset; a lit flag; and a Seek id. Use toggles the flame, and
 * crouch-use hands the stack to Guide to pick the next Seek. The charge bar and tooltip are both
 * worked out from getCharge, so they always agree. Other code can call the static helpers to find
 * a lit lantern in a player's inventory, Curios slots or hands.
 */
package com.pelnovex.binding.item;

import com.pelnovex.binding.compat.CuriosCompat;
import com.pelnovex.binding.lantern.Guide;
import com.pelnovex.binding.lantern.LanternComponents;
import com.pelnovex.binding.lantern.LanternSounds;
import com.pelnovex.binding.lantern.Seek;
import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The Lantern of Hope. Use lights or snuffs it while it has charge; crouch-use cycles the Seek.
 */
public class LanternOfHopeItem extends Item {
    /** Ten minutes of flame. */
    public static final int MAX_CHARGE = 600;
    /** At or below this the bar and tooltip show the flame running low. */
    public static final int GUTTER = 60;
    public static final int NEARLY_OUT = 15;

    public LanternOfHopeItem(Properties props) {
        super(props);
    }

    // --- Data-component helpers ---

    public static int getCharge(ItemStack stack) {
        // A stack with no charge component reads as full, so a new lantern starts at 600. A stored
        // value outside the range is pulled back into it, for example 700 reads as 600.
        return Mth.clamp(stack.getOrDefault(ModDataComponents.LANTERN_CHARGE.get(), MAX_CHARGE), 0, MAX_CHARGE);
    }

    public static void setCharge(ItemStack stack, int ticks) {
        // Clamping on write keeps the stored value inside the range the bar and tooltip expect,
        // for example -5 is stored as 0.
        stack.set(ModDataComponents.LANTERN_CHARGE.get(), Mth.clamp(ticks, 0, MAX_CHARGE));
    }

    public static boolean isLit(ItemStack stack) {
        // A missing flag counts as unlit.
        return stack.getOrDefault(ModDataComponents.LANTERN_LIT.get(), false);
    }

    public static void setLit(ItemStack stack, boolean lit) {
        stack.set(ModDataComponents.LANTERN_LIT.get(), lit);
    }

    public static boolean isLitLantern(ItemStack stack) {
        // Also checks the item type, so this can be given any stack, such as whatever is in a
        // hand.
        return stack.is(ModItems.LANTERN_OF_HOPE.get()) && isLit(stack);
    }

    /** The stored Seek, or {@code null} when it seeks anything. */
    @Nullable
    public static Seek getSeek(ItemStack stack) {
        return Seek.byId(stack.get(LanternComponents.LANTERN_SEEK.get()));
    }

    public static void setSeek(ItemStack stack, Seek seek) {
        stack.set(LanternComponents.LANTERN_SEEK.get(), seek.id());
    }

    /** A lit Lantern the player carries — packs first, then any equipped Curios slot. */
    @Nullable
    public static ItemStack findLitLantern(Player player) {
        Inventory inv = player.getInventory();
        // Slots are scanned in index order and the first lit lantern wins; an unlit lantern in an
        // earlier slot does not hide a lit one further on.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(ModItems.LANTERN_OF_HOPE.get()) && isLit(s)) return s;
        }
        // Curios is asked only when no inventory slot held a lit lantern, and its result may be
        // null.
        ItemStack curio = CuriosCompat.findEquipped(player, ModItems.LANTERN_OF_HOPE.get());
        return curio != null && isLit(curio) ? curio : null;
    }

    /** The hand holding a lit Lantern, or null. */
    @Nullable
    public static InteractionHand heldLit(LivingEntity entity) {
        // When both hands hold lit lanterns, the main hand is reported.
        if (isLitLantern(entity.getMainHandItem())) return InteractionHand.MAIN_HAND;
        if (isLitLantern(entity.getOffhandItem())) return InteractionHand.OFF_HAND;
        return null;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The lit flag changes on both sides; sounds, messages and Guide calls happen only on the
        // server. A null player in playSound sends the sound to everyone nearby, the user
        // included.
        boolean server = !level.isClientSide;
        // Crouching is checked first, so crouch-use on a lit lantern cycles the Seek instead of
        // snuffing it.
        if (player.isSecondaryUseActive()) {
            if (server && player instanceof ServerPlayer sp) Guide.chooseNext(sp, stack);
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // Snuffing is allowed at any charge, including zero.
        if (isLit(stack)) {
            setLit(stack, false);
            if (server) {
                level.playSound(null, player.getX(), player.getEyeY(), player.getZ(), LanternSounds.SNUFF.get(),
                        SoundSource.PLAYERS, 0.8f, 1.0f);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // The charge is clamped, so this is true only at exactly 0; an empty lantern cannot be
        // lit.
        if (getCharge(stack) <= 0) {
            if (server) {
                player.displayClientMessage(Component.translatable("message.binding.lantern_empty")
                        .withStyle(ChatFormatting.GOLD), true);
                level.playSound(null, player.blockPosition(), SoundEvents.DISPENSER_FAIL, SoundSource.PLAYERS,
                        0.6f, 1.4f);
            }
            return InteractionResultHolder.fail(stack);
        }
        setLit(stack, true);
        if (server) {
            level.playSound(null, player.getX(), player.getEyeY(), player.getZ(), LanternSounds.LIGHT.get(),
                    SoundSource.PLAYERS, 0.9f, 1.0f);
            // Guide is told after the flag is set, so it sees the lantern as lit.
            if (player instanceof ServerPlayer sp) Guide.lit(sp);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    // --- Charge bar, colored by how much flame is left ---

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // A full lantern shows no bar, and neither does a fresh one with no charge component.
        return getCharge(stack) < MAX_CHARGE;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The bar is 13 pixels wide. For 300 ticks, 13 × 300 / 600 = 6.5, which rounds to 7. For 0
        // ticks it is 0.
        return Math.round(13f * getCharge(stack) / MAX_CHARGE);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        // At 61 and above the bar is gold; at 60 and below it is ember orange.
        return getCharge(stack) > GUTTER ? 0x00FFD35A : 0x00FF7A2A; // warm gold -> ember orange
    }

    /** Re-equip when the slot, the lit state or the item changes, so the lit model swaps in cleanly. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Lighting or snuffing counts as a change even when the item and slot stay the same.
        return slotChanged || isLit(oldStack) != isLit(newStack)
                || !oldStack.is(newStack.getItem());
    }

    // --- Tooltip ---

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        int charge = getCharge(stack);
        boolean lit = isLit(stack);
        tip.add(Component.translatable(lit ? "item.binding.lantern_of_hope.lit" : "item.binding.lantern_of_hope.unlit")
                .withStyle(lit ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
        // The charge is shown as minutes and seconds, for example 600 gives "10:00" and 75 gives
        // "1:15". It is gold above 60, red from 1 to 60, and dark red at 0.
        tip.add(Component.translatable("item.binding.lantern_of_hope.charge", String.format("%d:%02d",
                charge / 60, charge % 60)).withStyle(charge > GUTTER ? ChatFormatting.GOLD
                : charge > 0 ? ChatFormatting.RED : ChatFormatting.DARK_RED));
        Seek seek = getSeek(stack);
        // A stack with no Seek shows the "seeks any" text.
        tip.add(Component.translatable("item.binding.lantern_of_hope.seeks", seek == null
                ? Component.translatable("item.binding.lantern_of_hope.seeks_any") : seek.title())
                .withStyle(ChatFormatting.GOLD));
        tip.add(Component.translatable("item.binding.lantern_of_hope.tooltip").withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("item.binding.lantern_of_hope.tooltip2").withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("item.binding.lantern_of_hope.tooltip3")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
