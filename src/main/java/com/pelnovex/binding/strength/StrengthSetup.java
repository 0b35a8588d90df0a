/*
 * Must run while the mod's container is active, with the mod event bus. It registers the server
 * config, puts the reload listener on the mod bus, and puts an EnemyStrength instance on the game
 * bus.
 */
package com.pelnovex.binding.strength;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Wires the enemy-strength part in: its config, and its listeners.
 */
public final class StrengthSetup {
    private StrengthSetup() {}

    public static void init(IEventBus modEventBus) {
        ModLoadingContext.get().getActiveContainer().registerConfig(ModConfig.Type.SERVER, StrengthConfig.SPEC);
        modEventBus.addListener(EnemyStrength::onReload);
        NeoForge.EVENT_BUS.register(new EnemyStrength());
    }
}
