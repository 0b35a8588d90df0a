// Stand-in for Curios' CuriosApi: the way in to each living entity's curio slots.
package top.theillusivec4.curios.api;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    /** Each living entity's curio slots, made on first use and gone with the entity. */
    private static final Map<LivingEntity, Slots> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        // The client's player shows the curios of the server player it stands for, as Curios' sync keeps it.
        LivingEntity owner = entity instanceof LocalPlayer local && local.getMirrored() != null ? local.getMirrored() : entity;
        return Optional.of(INVENTORIES.computeIfAbsent(owner, e -> new Slots()));
    }

    /**
     * One entity's curio slots. The stand-in has no slot types (nothing ships slot data): eight slots that
     * each hold any one item.
     */
    private static final class Slots implements ICuriosItemHandler, IItemHandler {
        private final ItemStack[] stacks = new ItemStack[8];

        Slots() {
            Arrays.fill(stacks, ItemStack.EMPTY);
        }

        @Override
        public Optional<SlotResult> findFirstCurio(Item item) {
            for (ItemStack stack : stacks) {
                if (stack.is(item)) {
                    return Optional.of(new SlotResult(stack));
                }
            }
            return Optional.empty();
        }

        @Override
        public IItemHandler getEquippedCurios() {
            return this;
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.isEmpty() || !stacks[slot].isEmpty()) {
                return stack;
            }
            if (!simulate) {
                stacks[slot] = stack.getCount() == 1 ? stack : stack.copyWithCount(1);
            }
            return stack.getCount() == 1 ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - 1);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack stack = stacks[slot];
            if (amount <= 0 || stack.isEmpty()) {
                return ItemStack.EMPTY;
            }
            if (!simulate) {
                stacks[slot] = ItemStack.EMPTY;
            }
            return stack;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return true;
        }
    }
}
