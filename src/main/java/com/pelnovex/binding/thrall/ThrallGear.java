/*
 * Shows a thrall's armor and hand slots as a six-slot Container, so menus can read and write its
 * gear. Every call maps its index through SLOTS and reads or writes the entity's equipment slot
 * directly. Nothing is cached, so the container and the entity always show the same items.
 */
package com.pelnovex.binding.thrall;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The thrall's six equipment slots as a {@link Container}. */
final class ThrallGear implements Container {

    /**
     * Index order is fixed: 0 to 3 are head, chest, legs and feet, 4 is the main hand and 5 the
     * off hand. An index outside 0 to 5 throws from the array lookup.
     */
    static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    private final ThrallEntity thrall;

    ThrallGear(ThrallEntity thrall) {
        this.thrall = thrall;
    }

    @Override
    public int getContainerSize() {
        return SLOTS.length;
    }

    @Override
    public boolean isEmpty() {
        for (EquipmentSlot slot : SLOTS) {
            if (!thrall.getItemBySlot(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int index) {
        return thrall.getItemBySlot(SLOTS[index]);
    }

    @Override
    public ItemStack removeItem(int index, int amount) {
        ItemStack stack = getItem(index);
        if (stack.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        // split takes at most the stack's size and shrinks it in place. For example, 16 items with
        // amount 20 gives 16 taken and an empty remainder.
        ItemStack taken = stack.split(amount);
        // The stack is written back because split changed it. An emptied stack is stored as EMPTY.
        setItem(index, stack.isEmpty() ? ItemStack.EMPTY : stack);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        ItemStack stack = getItem(index);
        // Clears the slot but returns the stack that was there.
        thrall.setItemSlot(SLOTS[index], ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        thrall.setItemSlot(SLOTS[index], stack);
    }

    @Override
    public void setChanged() {
        // nothing to mark: every change goes straight to the thrall's slots
    }

    @Override
    public boolean stillValid(Player player) {
        // The container is usable only while the thrall is alive. No distance to the player is
        // checked.
        return thrall.isAlive();
    }

    @Override
    public void clearContent() {
        for (EquipmentSlot slot : SLOTS) {
            thrall.setItemSlot(slot, ItemStack.EMPTY);
        }
    }
}
