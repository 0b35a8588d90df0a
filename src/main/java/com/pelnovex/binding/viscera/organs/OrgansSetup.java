package com.pelnovex.binding.viscera.organs;

import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Common wiring for the Viscera: registration, attributes, spawn placements, payloads
 * and the creative tab entries.
 */
public final class OrgansSetup {

    /**
     * This class holds only static wiring.
     */
    private OrgansSetup() {
    }

    /**
     * Touches the entity/sound/particle holders to force their registration ahead of use.
     */
    public static void init(IEventBus modEventBus) {
        // Loading these classes runs their static fields, which queues the holders.
        OrganEntities.init();
        OrganSounds.init();
        OrganParticles.init();
    }

    /**
     * Gameplay event hooks — none yet.
     */
    public static void registerEvents() {
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {
        // Each living type spawned here needs its attributes supplied, or creating the entity
        // fails.
        event.put(OrganEntities.BELLOWS.get(), BellowsEntity.createAttributes().build());
        event.put(OrganEntities.CEREBRANT.get(), CerebrantEntity.createAttributes().build());
    }

    /** The bellows places without restriction; the cerebrant needs ground. */
    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE drops any placement registered earlier for this type.
        event.register(OrganEntities.BELLOWS.get(),
                SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BellowsEntity::checkBellowsSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // ON_GROUND needs a solid block beneath the spawn position.
        event.register(OrganEntities.CEREBRANT.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                CerebrantEntity::checkCerebrantSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /** The cerebrant's vision payload, sent to clients. */
    public static void registerPayloads(PayloadRegistrar registrar) {
        // This payload only travels from server to client.
        registrar.playToClient(VisionPayload.TYPE, VisionPayload.STREAM_CODEC,
                (payload, context) -> VisionPayload.handle(payload, context));
    }

    /** Spawn eggs for the creative tab. */
    public static void creativeTab(CreativeModeTab.Output output) {
        output.accept(OrganEntities.BELLOWS_SPAWN_EGG.get());
        output.accept(OrganEntities.CEREBRANT_SPAWN_EGG.get());
    }
}
