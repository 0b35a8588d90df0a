// Stand-in for Minecraft's ClickType: how a slot of a menu is clicked.
package net.minecraft.world.inventory;

public enum ClickType {
    /** A plain click: picks the slot's stack up or puts the carried one down. */
    PICKUP,
    /** A shift-click: the menu moves the slot's stack elsewhere. */
    QUICK_MOVE
}
