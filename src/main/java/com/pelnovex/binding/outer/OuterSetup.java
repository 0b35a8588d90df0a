/*
 * Wires the outer creatures into the mod's startup. init calls each holder class's init, which
 * loads that class and so runs its static field initialisers. registerEvents adds game-bus
 * listeners, and the attribute and creative-tab callbacks read the entity and item holders those
 * classes fill.
 */
package com.pelnovex.binding.outer;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class OuterSetup {

    private OuterSetup() {
    }

    public static void init(IEventBus modEventBus) {
        OuterEntities.init();
        OuterItems.init();
        OuterSounds.init();
        OuterParticles.init();
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.register(new OuterEvents());
        NeoForge.EVENT_BUS.addListener(OuterCommand::register);
    }

    /**
     * Every entity type needs an attribute map here, so a new outer mob that is left out of this
     * method has no attributes.
     */
    public static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(OuterEntities.HOUND.get(), HoundEntity.createAttributes().build());
        event.put(OuterEntities.YOUNG.get(), YoungEntity.createAttributes().build());
    }

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
    }

    public static void registerPayloads(PayloadRegistrar registrar) {
    }

    /**
     * Entries appear in the tab in the order they are accepted.
     */
    public static void creativeTab(CreativeModeTab.Output output) {
        output.accept(OuterItems.TINDALOS_DUST.get());
        output.accept(OuterItems.BLACK_GOAT_HORN.get());
        output.accept(OuterEntities.HOUND_SPAWN_EGG.get());
        output.accept(OuterEntities.YOUNG_SPAWN_EGG.get());
    }
}
