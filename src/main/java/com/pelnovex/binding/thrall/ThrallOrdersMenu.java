package com.pelnovex.binding.thrall;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/** The thrall's command screen: four armour slots, mainhand and offhand, its pack of nine, and
 * a button per order plus select and clearing the drop-off.
 *
 * Button ids below the number of orders are orders; the two after them are select and the
 * drop-off clear. */
public class ThrallOrdersMenu extends AbstractContainerMenu {
    /** Slot positions on the screen. */
    public static final int ARMOR_X = 8, GEAR_Y = 18, HANDS_X = 80, PACK_Y = 121, INV_Y = 153, HOTBAR_Y = 211;
    /** Slots, in order: head, chest, legs, feet, mainhand, offhand, nine of pack, then inventory. */
    public static final int GEAR = 6, PACK = 9;
    /** The menu's buttons. Orders are their own index; these sit past the end. */
    public static final int BUTTON_SELECT = 10, BUTTON_CLEAR_DROP_OFF = 11;

    /** How far the player may stand from the thrall with the menu open. */
    public static final double RANGE = 64;
    /**
     * Empty-slot icon for the mainhand slot, index 4 of EMPTY_ICONS.
     */
    private static final ResourceLocation EMPTY_SWORD = ResourceLocation.withDefaultNamespace("item/empty_slot_sword");
    /** Drawn behind an empty slot, in the order of {@link ThrallGear#SLOTS}. */
    private static final ResourceLocation[] EMPTY_ICONS = {
            InventoryMenu.EMPTY_ARMOR_SLOT_HELMET, InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE,
            InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS, InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS,
            EMPTY_SWORD, InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD,
    };

    /**
     * Null on a client that cannot find the thrall by the id sent with the menu.
     */
    @Nullable
    private final ThrallEntity thrall;

    /** A null thrall gives empty stand-in containers. */
    public ThrallOrdersMenu(int window, Inventory playerInv, @Nullable ThrallEntity thrall) {
        super(ThrallMenus.THRALL_ORDERS.get(), window);
        this.thrall = thrall;
        Container gear = thrall != null ? new ThrallGear(thrall) : new SimpleContainer(GEAR);
        Container pack = thrall != null ? thrall.pack() : new SimpleContainer(PACK);
        for(int i = 0; i < 4; i++) {
            // Menu slots 0 to 3 are head, chest, legs and feet at y 18, 36, 54 and 72, matching
            // the order of ThrallGear.SLOTS and EMPTY_ICONS.
            addSlot(new GearSlot(gear, i, ARMOR_X, GEAR_Y + i * 18, thrall));
        }
        // The hand slots, 4 and 5, sit beside the legs and feet rows.
        addSlot(new GearSlot(gear, 4, HANDS_X, 54, thrall));
        addSlot(new GearSlot(gear, 5, HANDS_X, 72, thrall));
        for(int i = 0; i < PACK; i++) {
            // Pack slots 6 to 14, from x 8 to 152.
            addSlot(new Slot(pack, i, 8 + i * 18, PACK_Y));
        }
        // The player's own inventory, below the pack.
        for(int row = 0; row < 3; row++) { for(int col = 0; col < 9; col++) {
            // Inventory indices 9 to 35 become menu slots 15 to 41. For example, row 2, col 8 is
            // index 35 at y 153 + 36 = 189.
            addSlot(new Slot(playerInv, 9 + col + row * 9, 8 + col * 18, INV_Y + row * 18));
        } }
        for(int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 become menu slots 42 to 50. A y of 211 leaves 4 pixels below
            // the last row, which ends at 207.
            addSlot(new Slot(playerInv, col, 8 + col * 18, HOTBAR_Y));
        }
    }

    static ThrallOrdersMenu fromNetwork(int window, Inventory playerInv, @Nullable RegistryFriendlyByteBuf buffer) {
        // Reads the varint written by open(). Any id that does not resolve to a ThrallEntity gives
        // a null thrall.
        Entity entity = buffer == null ? null : playerInv.player.level().getEntity(buffer.readVarInt());
        return new ThrallOrdersMenu(window, playerInv, entity instanceof ThrallEntity thrall ? thrall : null);
    }

    /** Opens the menu on a thrall from the server. The id rides along, the thrall does not: the
     * client looks it up among the entities it knows. */
    public static void open(ServerPlayer player, ThrallEntity thrall) {
        // The write here and readVarInt in fromNetwork must stay in step.
        player.openMenu(new SimpleMenuProvider((window, playerInv, peer) -> new ThrallOrdersMenu(window, playerInv, thrall),
                thrall.getDisplayName()), data -> data.writeVarInt(thrall.getId()));
    }

    @Nullable public ThrallEntity thrall() {
        return thrall;
    }

    @Override public boolean stillValid(Player player) {
        // Compares squared distances, so 64 blocks means 4096. A null thrall always closes the
        // menu.
        return thrall != null && thrall.isAlive() && thrall.isOwnedBy(player) && player.distanceToSqr(thrall) < RANGE * RANGE;
    }

    @Override public boolean clickMenuButton(Player player, int id) {
        // Only the owner can press buttons, and a null thrall refuses them all.
        if(thrall == null || !thrall.isOwnedBy(player)) return false;
        // Select and clear are checked before the order lookup because their ids are not order
        // indices.
        if(id == BUTTON_SELECT) {
            thrall.setSelected(!thrall.isSelected());
            return true;
        }
        if(id == BUTTON_CLEAR_DROP_OFF) {
            thrall.setDropOff(null);
            return true;
        }
        ThrallOrder order = ThrallOrder.byIndex(id);
        // Ids outside 0 to values().length - 1 are refused, whatever byIndex gave for them.
        if(id < 0 || id >= ThrallOrder.values().length) return false;
        if(order == ThrallOrder.ATTACK) {
            if(thrall.order() == ThrallOrder.ATTACK) thrall.finishAttack(); // only ends an attack, never starts one
        } else {
            // A refused order returns false and starts no chest pick.
            if(!thrall.command(order, null)) return false;
            // The chest pick needs a ServerPlayer, so it only happens on the server.
            if(order == ThrallOrder.FARM && player instanceof ServerPlayer server) {
                Thralls.startChestPick(server, List.of(thrall)); // to choose which is the depot
            }
        }
        return true;
    }

    /** An armour slot takes only what the thrall can wear there; the hand slots take anything. */
    private static final class GearSlot extends Slot {
        private final EquipmentSlot equipment;

        /** Null when the menu has no thrall. */
        @Nullable private final ThrallEntity thrall;

        private final ResourceLocation emptyIcon;

        GearSlot(Container gear, int index, int x, int y, @Nullable ThrallEntity thrall) {
            super(gear, index, x, y);
            // The index picks both the equipment slot and the icon, so both arrays need at least
            // six entries in the same order.
            this.equipment = ThrallGear.SLOTS[index];
            this.thrall = thrall;
            this.emptyIcon = EMPTY_ICONS[index];
        }

        /**
         * Only slots 0 to 3 count as armour; the hand slots do not.
         */
        private boolean armour() { return equipment.getType() == EquipmentSlot.Type.HUMANOID_ARMOR; }

        /**
         * With no thrall, armour slots refuse everything and hand slots take anything.
         */
        @Override public boolean mayPlace(ItemStack stack) { return !armour() || thrall != null && stack.canEquip(equipment, thrall); }
        @Override public int getMaxStackSize() { return armour() ? 1 : super.getMaxStackSize(); }

        /** Armour that prevents being changed stays on, except for a player in creative. */
        @Override public boolean mayPickup(Player user) {
            ItemStack stack = getItem();
            // An empty slot or a creative user skips the enchantment check, and super.mayPickup
            // must still allow it.
            return (!armour() || stack.isEmpty() || user.isCreative()
                    || !EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE))
                    && super.mayPickup(user);
        }

        @Override public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
            return Pair.of(InventoryMenu.BLOCK_ATLAS, emptyIcon);
        }
    }

    /** Gear and pack go to the player; the player's items go to the thrall. */
    @Override public ItemStack quickMoveStack(Player from, int id) {
        Slot slot = slots.get(id);
        if(!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack item = slot.getItem();
        ItemStack copy = item.copy();
        // Slots below 15 belong to the thrall; 15 and up belong to the player.
        int pack = GEAR + PACK;
        if(id < pack) {
            // With reverse set to true, filling starts at the last hotbar slot.
            if(!moveItemStackTo(item, pack, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            // Dressed if it can be, else packed if it can be.
            int gear = thrall != null ? gearSlotFor(thrall.getEquipmentSlotForItem(item)) : -1;
            // A single-slot range holds the dress attempt, and only into an empty gear slot. If it
            // fails, the item tries pack slots 6 to 14.
            if(!(gear >= 0 && !slots.get(gear).hasItem() && moveItemStackTo(item, gear, gear + 1, false))
                    && !moveItemStackTo(item, GEAR, pack, false)) return ItemStack.EMPTY;
        }
        if(item.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning EMPTY when nothing moved stops the caller repeating the shift-click.
        if(item.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slot.onTake(from, item);
        return copy;
    }

    /**
     * Maps to the constructor's gear indices, so a sword from the player goes to the pack.
     */
    private static int gearSlotFor(EquipmentSlot equipment) {
        return switch(equipment) {
            case HEAD -> 0;
            case CHEST -> 1;
            case LEGS -> 2;
            case FEET -> 3;
            case OFFHAND -> 5;
            default -> -1; // mainhand and the rest: pack, not gear
        };
    }
}
