/*
 * Common setup that ties the horrors into the game. init forces the entity and sound classes to
 * load. registerEvents adds the server listeners, the event handlers supply attributes and spawn
 * placements, and registerPayloads declares the blink message to the client and the view message
 * to the server. allowedHere is a shared spawn check that only limits natural and chunk-generation
 * spawns.
 */
package com.pelnovex.binding.viscera.horrors;

import com.pelnovex.binding.registry.ModDimensions;

import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Common setup for the horrors: registries, game event listeners, attributes,
 * spawn placements, payloads and the creative tab entries.
 */
public final class HorrorsSetup {
    private HorrorsSetup() {}

    /**
     * Touching the two classes runs their static initialisers, so every deferred entry exists from
     * the start of setup.
     */
    public static void init(IEventBus modEventBus) {
        HorrorEntities.init();
        HorrorSounds.init();
    }

    public static void registerEvents() {
        // With LOWEST priority, this listener runs after those at higher priority, so it sees
        // their changes to the event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AmalgamEntity::onTravel);
        NeoForge.EVENT_BUS.addListener(AmalgamEntity::onLogout);
        NeoForge.EVENT_BUS.addListener(AmalgamEntity::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(SkinlessSight::onLogout);
    }

    /**
     * Every living entity type needs an attribute set, so each type is paired with the builder
     * from its own class.
     */
    public static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(HorrorEntities.AMALGAM.get(), AmalgamEntity.createAttributes().build());
        event.put(HorrorEntities.SKINLESS.get(), SkinlessEntity.createAttributes().build());
    }

    /**
     * REPLACE discards any placement already registered for the type, so these checks are the ones
     * that apply.
     */
    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        event.register(HorrorEntities.AMALGAM.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            AmalgamEntity::checkSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(
            HorrorEntities.SKINLESS.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            SkinlessEntity::checkSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * The direction matters: BlinkPayload is handled on the client and ViewPayload on the server.
     */
    public static void registerPayloads(PayloadRegistrar registrar) {
        registrar.playToClient(BlinkPayload.TYPE, BlinkPayload.STREAM_CODEC, BlinkPayload::handle);
        registrar.playToServer(ViewPayload.TYPE, ViewPayload.STREAM_CODEC, ViewPayload::handle);
    }

    public static void creativeTab(CreativeModeTab.Output output) {
        output.accept(HorrorEntities.AMALGAM_SPAWN_EGG.get());
        output.accept(HorrorEntities.SKINLESS_SPAWN_EGG.get());
    }

    /**
     * Natural and chunk-generation spawns are confined to the Viscera
     * dimension; every other spawn type is allowed anywhere.
     */
    static boolean allowedHere(ServerLevelAccessor level, MobSpawnType spawnType) {
        // Example: a NATURAL spawn in the overworld is wild and outside VISCERA, so false. A
        // SPAWNER spawn is not wild, so true in any dimension.
        return !wild(spawnType) || level.getLevel().dimension() == ModDimensions.VISCERA;
    }

    /**
     * Only these two types count as wild; all others pass allowedHere.
     */
    static boolean wild(MobSpawnType spawnType) {
        return spawnType == MobSpawnType.NATURAL
            || spawnType == MobSpawnType.CHUNK_GENERATION;
    }
}
