/*
 * Common-side wiring for the drifters. init loads the content holder classes so their
 * registrations happen, while the other hooks add attributes, spawn placements, phagocyte game-bus
 * handlers and creative-tab entries. Attribute, placement and tab methods call get() on entity and
 * item holders, so they must run after those registries are filled. Both species share the same
 * placement rules and the same spawn predicate.
 */
package com.pelnovex.binding.viscera.drifters;

import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Common Drifters bindings. */
public final class DriftersSetup {
    private DriftersSetup() {}

    /** Deferred-register the drifter content (entities + sounds + particles). */
    public static void init(IEventBus modEventBus) {
        // Each call just loads a holder class, so its static deferred registrations run.
        DrifterEntities.init();
        DrifterSounds.init();
        DrifterParticles.init();
    }

    /** Game-bus handlers for the phagocyte: travel, logout and player tick. */
    public static void registerEvents() {
        // LOWEST priority runs the phagocyte travel handler after every other listener of that
        // event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PhagocyteEntity::onTravel);
        NeoForge.EVENT_BUS.addListener(PhagocyteEntity::onLogout);
        NeoForge.EVENT_BUS.addListener(PhagocyteEntity::onPlayerTick);
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {
        // Each type gets the attribute set built by its own createAttributes.
        event.put(DrifterEntities.PUSTULE.get(), PustuleEntity.createAttributes().build());
        event.put(DrifterEntities.PHAGOCYTE.get(), PhagocyteEntity.createAttributes().build());
    }

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // NO_RESTRICTIONS places spawns at any free position the heightmap gives. REPLACE
        // overrides any predicate already registered, so checkDrifterSpawnRules alone decides each
        // spawn.
        event.register(DrifterEntities.PUSTULE.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, DrifterEntity::checkDrifterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(DrifterEntities.PHAGOCYTE.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, DrifterEntity::checkDrifterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * Empty body: the drifters register no network payloads.
     */
    public static void registerPayloads(PayloadRegistrar registrar) {}

    /** Spawn eggs for the creative tab. */
    public static void creativeTab(CreativeModeTab.Output output) {
        // Adds the two spawn eggs to the tab, pustule first.
        output.accept(DrifterEntities.PUSTULE_SPAWN_EGG.get());
        output.accept(DrifterEntities.PHAGOCYTE_SPAWN_EGG.get());
    }
}
