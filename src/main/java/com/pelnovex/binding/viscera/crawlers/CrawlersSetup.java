/*
 * Common-side hooks that tie the crawler registrations into the mod lifecycle. The registry
 * classes are loaded first, and attributes, spawn placements and creative-tab eggs are supplied
 * once the types and items exist. allowedHere is the dimension gate that the entities' spawn
 * checks call.
 */
package com.pelnovex.binding.viscera.crawlers;

import com.pelnovex.binding.registry.ModDimensions;

import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Common-side wiring for the crawlers: registry loading, attributes, spawn
 * placements and creative-tab entries.
 */
public final class CrawlersSetup {

    private CrawlersSetup() {}

    // ========================================================
    //  Registry hooks
    // ========================================================

    /** Force-loads the crawler registry classes. */
    public static void init(IEventBus modEventBus) {
        // Touching each class runs its static initialiser, which queues its entries into the
        // shared deferred registers.
        CrawlerEntities.init();
        CrawlerSounds.init();
    }

    public static void registerEvents() {}

    // ========================================================
    //  Mod-bus lifecycle
    // ========================================================

    public static void onAttributes(EntityAttributeCreationEvent event) {
        // A living entity type must receive its attribute set here before any instance of it can
        // be created.
        event.put(CrawlerEntities.GUTWORM.get(), GutwormEntity.createAttributes().build());
        event.put(CrawlerEntities.MOUTHCRAWLER.get(), MouthcrawlerEntity.createAttributes().build());
    }

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement already registered for the type. The mouthcrawler's
        // ON_GROUND_OR_WALL also accepts an empty spot beside a sturdy wall.
        event.register(CrawlerEntities.GUTWORM.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                GutwormEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);

        event.register(CrawlerEntities.MOUTHCRAWLER.get(),
                MouthcrawlerEntity.ON_GROUND_OR_WALL,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                MouthcrawlerEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    public static void registerPayloads(PayloadRegistrar registrar) {}

    public static void creativeTab(net.minecraft.world.item.CreativeModeTab.Output output) {
        output.accept(CrawlerEntities.GUTWORM_SPAWN_EGG.get());
        output.accept(CrawlerEntities.MOUTHCRAWLER_SPAWN_EGG.get());
    }

    // ========================================================
    //  Shared helpers
    // ========================================================

    /**
     * Natural and chunk-generation spawns are confined to the Viscera
     * dimension; other spawn types are unaffected.
     */
    static boolean allowedHere(net.minecraft.world.level.ServerLevelAccessor level,
                               MobSpawnType spawnType) {
        // Only NATURAL and CHUNK_GENERATION count as wild, so every other spawn type passes in any
        // dimension. For example, a NATURAL spawn outside Viscera gives wild true and a dimension
        // mismatch, so the method returns false.
        boolean wild = spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION;
        return !wild || level.getLevel().dimension() == ModDimensions.VISCERA;
    }
}
