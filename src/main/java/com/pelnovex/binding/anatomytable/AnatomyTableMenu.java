package com.pelnovex.binding.anatomytable;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The anatomy table's menu. The table holds no slots of its own: the menu carries the player's
 * inventory, finds the table it was opened at, and runs the screen's buttons (the organ and brain
 * cuts, hollowing and butchering) on the server through {@link AnatomyTableBlockEntity#act}.
 */
public class AnatomyTableMenu extends AbstractContainerMenu {

    /** Top-left of the main inventory's three rows, and the hotbar row below them. */
    private static final int INV_X = 48, INV_Y = 144, HOTBAR_Y = 202;

    private final ContainerLevelAccess access;
    private final BlockPos pos;
    private final Inventory inventory;

    /** Client side: the table is found at the position the server sent. */
    public AnatomyTableMenu(int id, Inventory inventory, BlockPos pos) {
        this(id, inventory, ContainerLevelAccess.create(inventory.player.level(), pos), pos);
    }

    /** Server side: opened at a standing table. */
    public AnatomyTableMenu(int id, Inventory inventory, ContainerLevelAccess access, AnatomyTableBlockEntity table) {
        this(id, inventory, access, table.getBlockPos());
    }

    private AnatomyTableMenu(int id, Inventory inventory, ContainerLevelAccess access, BlockPos pos) {
        super(AnatomyTableBlocks.MENU.get(), id);
        this.access = access;
        this.pos = pos;
        this.inventory = inventory;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col, INV_X + col * 18, HOTBAR_Y));
    }

    /** Where the table stands. */
    public BlockPos pos() {
        return pos;
    }

    /** The table's block entity, or null once it is gone. */
    @Nullable
    public AnatomyTableBlockEntity table() {
        return inventory.player.level().getBlockEntity(pos) instanceof AnatomyTableBlockEntity table ? table : null;
    }

    /** The table's tier; 0 without a table. */
    public int tier() {
        AnatomyTableBlockEntity table = table();
        return table == null ? 0 : table.tier();
    }

    /** A screen button: the cut, hollow or butcher with that id, decided by the table. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        AnatomyTableBlockEntity table = table();
        return table != null && player instanceof ServerPlayer server && table.act(server, id);
    }

    /** Shift-click moves a stack between the main inventory and the hotbar. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = index < 27 ? moveItemStackTo(stack, 27, 36, false) : moveItemStackTo(stack, 0, 27, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, AnatomyTableBlocks.ANATOMY_TABLE.get());
    }
}
