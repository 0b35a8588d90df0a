/*
 * Registers the thrall orders menu type. Calling init loads the class, which adds the
 * registration.
 */
package com.pelnovex.binding.thrall;

import com.pelnovex.binding.registry.ModMenus;

import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The thrall's menu types. */
public final class ThrallMenus {

    private ThrallMenus() {}

    /**
     * IMenuTypeExtension.create lets the client build the menu from extra data sent by the server,
     * read back in ThrallOrdersMenu.fromNetwork.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ThrallOrdersMenu>> THRALL_ORDERS =
            ModMenus.MENUS.register("thrall_orders",
                    () -> IMenuTypeExtension.create(
                            (id, inv, data) -> ThrallOrdersMenu.fromNetwork(id, inv, data)));

    /** Calling this loads the class, which registers its entries. */
    static void init() {}
}
