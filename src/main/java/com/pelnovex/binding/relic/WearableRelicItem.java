/*
 * An item worn by right-clicking it, as vanilla armour is: the Equipable hooks name the slot and
 * sound, and use hands the click to the default swap with that slot.
 */
package com.pelnovex.binding.relic;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A relic you put on by right-clicking, the same way vanilla equipment is worn; the swap itself is
 * done by {@code swapWithEquipmentSlot}.
 */
public class WearableRelicItem extends RelicItem implements Equipable {

    public WearableRelicItem(Relic relic) {
        super(relic);
    }

    /**
     * Throws a NullPointerException when the relic's slot maps to no armour slot, so only relics
     * whose slot has an armour equivalent may be built as this item.
     */
    @Override
    public EquipmentSlot getEquipmentSlot() {
        return Objects.requireNonNull(relic().slot().armour());
    }

    @Override
    public Holder<SoundEvent> getEquipSound() {
        // The Eyeless Crown equips with the iron armour sound; every other relic uses the leather
        // one.
        return relic() == Relic.EYELESS_CROWN ? SoundEvents.ARMOR_EQUIP_IRON : SoundEvents.ARMOR_EQUIP_LEATHER;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // swapWithEquipmentSlot swaps the held stack with whatever already sits in the slot from
        // getEquipmentSlot.
        return swapWithEquipmentSlot(this, level, player, hand);
    }
}
