package com.pelnovex.binding.camp;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Wiring for cult camps: the camp registries, the game-bus events and the
 * camp command, and the altars' creative tab entries.
 */
public final class CampSetup {

    private CampSetup() {}

    /** Initialise the camp blocks, entities, features and sounds. */
    public static void init(IEventBus modEventBus) {
        // Each call loads its class and so runs its static registrations; modEventBus is not used
        // here.
        CampBlocks.init();
        CampEntities.init();
        CampFeatures.init();
        CampSounds.init();
    }

    /** Event wiring on the game bus. */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.register(new CampEvents());
        // The event type this listener receives is taken from CampCommand.register's parameter.
        NeoForge.EVENT_BUS.addListener(CampCommand::register);
    }

    /**
     * These three hooks receive their events but register nothing.
     */
    public static void onAttributes(EntityAttributeCreationEvent event) {
    }

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
    }

    public static void registerPayloads(PayloadRegistrar registrar) {
    }

    /** The three cult altars. */
    public static void creativeTab(CreativeModeTab.Output output) {
        // get() needs the altar items already registered when the tab is built.
        output.accept(CampBlocks.WATCHFUL_ALTAR_ITEM.get());
        output.accept(CampBlocks.DROWNED_ALTAR_ITEM.get());
        output.accept(CampBlocks.FLESH_WED_ALTAR_ITEM.get());
    }
}
