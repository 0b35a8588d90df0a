package com.pelnovex.binding.item;

import com.pelnovex.binding.compat.CuriosCompat;
import com.pelnovex.binding.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Seer's Goggles, worn on the head (or in a curio slot): the wearer sees which binding lies on
 * things, and which curse has landed on them, where others see only that something did.
 */
public class SeersGogglesItem extends Item implements Equipable {

    public SeersGogglesItem(Properties properties) {
        super(properties);
    }

    /** True when the player wears the goggles; false for no player. */
    public static boolean canSee(@Nullable Player player) {
        if (player == null) return false;
        return player.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.SEERS_GOGGLES.get())
                || CuriosCompat.isEquipped(player, ModItems.SEERS_GOGGLES.get());
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return EquipmentSlot.HEAD;
    }

    @Override
    public Holder<SoundEvent> getEquipSound() {
        return SoundEvents.ARMOR_EQUIP_LEATHER;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return swapWithEquipmentSlot(this, level, player, hand);
    }
}
