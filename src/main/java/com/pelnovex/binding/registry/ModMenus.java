/*
 * Registers the binding table menu type, whose factory rebuilds the menu on the client from the
 * extra data the server sends when it opens the screen.
 */
package com.pelnovex.binding.registry;

import com.pelnovex.binding.menu.BindingTableMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "binding");

    /**
     * The server side must write the block position into that extra data, since this factory reads
     * exactly one block position from it.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BindingTableMenu>> BINDING_TABLE =
            MENUS.register("binding_table", () -> IMenuTypeExtension.create((containerId, inventory, extraData) -> {
                // Extra data carries the block position; fall back to the player's position without it
                var pos = extraData != null ? extraData.readBlockPos() : inventory.player.blockPosition();
                return new BindingTableMenu(containerId, inventory, pos);
            }));
}
