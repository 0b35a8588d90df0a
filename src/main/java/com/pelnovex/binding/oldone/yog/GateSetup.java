/*
 * Holds two entry points: init loads the three registry-holder classes so their static
 * registrations run, and registerEvents puts one GateEvents instance on the game event bus.
 */
package com.pelnovex.binding.oldone.yog;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

/** Wiring for the gate's registries and events. */
public final class GateSetup {

    private GateSetup() {
    }

    public static void init(IEventBus modEventBus) {
        ThresholdBlocks.init();
        GateEntities.init();
        GateSounds.init();
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.register(new GateEvents());
    }
}
