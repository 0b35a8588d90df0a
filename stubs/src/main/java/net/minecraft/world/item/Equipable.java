// Stand-in for Minecraft's Equipable: an item worn in one equipment slot, with its equip sound.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    default Holder<SoundEvent> getEquipSound() {
        return SoundEvents.ARMOR_EQUIP_GENERIC;
    }

    /** Swaps the held stack with what the player wears in this item's slot. */
    default InteractionResultHolder<ItemStack> swapWithEquipmentSlot(Item item, Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        EquipmentSlot slot = player.getEquipmentSlotForItem(held);
        if (!player.canUseSlot(slot)) {
            return InteractionResultHolder.pass(held);
        }
        ItemStack worn = player.getItemBySlot(slot);
        // There is no binding-curse check here; in Minecraft a worn item with that effect fails
        // the swap unless the player is in creative.
        if (ItemStack.matches(held, worn)) {
            return InteractionResultHolder.fail(held);
        }
        ItemStack wornCopy = worn.isEmpty() ? held : worn.copyAndClear();
        ItemStack heldCopy = player.isCreative() ? held.copy() : held.copyAndClear();
        player.setItemSlot(slot, heldCopy);
        return InteractionResultHolder.sidedSuccess(wornCopy, level.isClientSide());
    }

    @Nullable
    static Equipable get(ItemStack stack) {
        if (stack.getItem() instanceof Equipable e) {
            return e;
        }
        if (stack.getItem() instanceof BlockItem b && b.getBlock() instanceof Equipable e) {
            return e;
        }
        return null;
    }
}
