package com.pelnovex.binding.armorlook.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Mod-bus client hooks for the armour look: layer definitions get registered and each
 * pack's client extensions are attached to its items.
 */
public final class ArmorLookClientSetup {

    private ArmorLookClientSetup() {}

    /**
     * Both hooks go on the mod bus, and each method reference's parameter type selects the event
     * it receives.
     */
    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(ArmorLook::registerLayers);
        modEventBus.addListener(ArmorLook::registerClientExtensions);
    }
}
