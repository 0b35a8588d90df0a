/*
 * Hooks the six cultist types (watchful, drowned and flesh-wed, each as acolyte and priest) into
 * the game. init loads the entity and sound classes so their static registrations run.
 * onAttributes gives each type its base attributes, and onSpawnPlacements sends every type through
 * one ground placement with the shared cultist spawn rule. creativeTab lists the six spawn eggs,
 * and registerEvents adds the command's registration listener to the NeoForge game bus.
 */
package com.pelnovex.binding.cult;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Wiring for what the cult contributes: entity attributes, spawn rules,
 * the creative tab and the command.
 */
public final class CultSetup {

    private CultSetup() {}

    public static void init(IEventBus modEventBus) {
        // CultSounds.init has an empty body, so calling it only makes the JVM initialize that
        // class, which runs its static ModSounds.register calls here rather than at some later
        // first use.
        CultEntities.init();
        CultSounds.init();
    }

    /** Game-bus listeners. */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(CultCommand::register);
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {
        // Acolyte types get the attribute set from AcolyteEntity.createAttributes and priest types
        // the one from PriestEntity; a fresh builder is built and frozen for each of the six
        // types.
        event.put(CultEntities.WATCHFUL_ACOLYTE.get(), AcolyteEntity.createAttributes().build());
        event.put(CultEntities.DROWNED_ACOLYTE.get(), AcolyteEntity.createAttributes().build());
        event.put(CultEntities.FLESH_WED_ACOLYTE.get(), AcolyteEntity.createAttributes().build());
        event.put(CultEntities.WATCHFUL_PRIEST.get(), PriestEntity.createAttributes().build());
        event.put(CultEntities.DROWNED_PRIEST.get(), PriestEntity.createAttributes().build());
        event.put(CultEntities.FLESH_WED_PRIEST.get(), PriestEntity.createAttributes().build());
    }

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Ground spawns; the spawn rule itself rules out natural and chunk-gen spawning.
        placement(event, CultEntities.WATCHFUL_ACOLYTE.get());
        placement(event, CultEntities.DROWNED_ACOLYTE.get());
        placement(event, CultEntities.FLESH_WED_ACOLYTE.get());
        placement(event, CultEntities.WATCHFUL_PRIEST.get());
        placement(event, CultEntities.DROWNED_PRIEST.get());
        placement(event, CultEntities.FLESH_WED_PRIEST.get());
    }

    private static <T extends CultistEntity> void placement(
            RegisterSpawnPlacementsEvent event, EntityType<T> type) {
        // REPLACE overrides any placement already registered for the type. ON_GROUND with
        // MOTION_BLOCKING_NO_LEAVES finds the ground height while ignoring leaves.
        // checkCultistSpawnRules then refuses peaceful difficulty and the NATURAL and
        // CHUNK_GENERATION spawn types; any other spawn type passes.
        event.register(type, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                CultistEntity::checkCultistSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    public static void registerPayloads(PayloadRegistrar registrar) {}

    public static void creativeTab(CreativeModeTab.Output output) {
        // Eggs are added cult by cult, acolyte before priest, and that call order is the order
        // they appear in the tab.
        output.accept(CultEntities.WATCHFUL_ACOLYTE_SPAWN_EGG.get());
        output.accept(CultEntities.WATCHFUL_PRIEST_SPAWN_EGG.get());
        output.accept(CultEntities.DROWNED_ACOLYTE_SPAWN_EGG.get());
        output.accept(CultEntities.DROWNED_PRIEST_SPAWN_EGG.get());
        output.accept(CultEntities.FLESH_WED_ACOLYTE_SPAWN_EGG.get());
        output.accept(CultEntities.FLESH_WED_PRIEST_SPAWN_EGG.get());
    }
}
