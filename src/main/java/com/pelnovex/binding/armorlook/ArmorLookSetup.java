package com.pelnovex.binding.armorlook;

import com.pelnovex.binding.armorlook.client.ArmorLookClientSetup;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Wires the armour-look feature into the mod bus. Only the physical client registers
 * anything; on a dedicated server this does nothing.
 */
public final class ArmorLookSetup {

    private ArmorLookSetup() {}

    /**
     * Only the physical client reaches the client setup class, so a dedicated server registers no
     * listeners at all.
     */
    public static void init(IEventBus modEventBus) {
        if (FMLEnvironment.dist.isClient()) {
            ArmorLookClientSetup.init(modEventBus);
        }
    }
}
