package com.pelnovex.binding.endoftimes.kin;

import com.pelnovex.binding.camp.TearKin;
import com.pelnovex.binding.cult.Cult;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/** One switch for the Voidkin: registers their entities and sounds, sets their attributes,
 *  their spawning rules and their wild Turn, and adopts them into the TearKin camp system. */
public final class VoidkinSetup {

    private VoidkinSetup() {}

    public static void init(IEventBus modEventBus) {
        // Loading both holder classes here runs their static registration while init runs, ahead
        // of the events added below.
        VoidkinEntities.init();
        VoidkinSounds.init();

        // LivingEntities get their default attributes and their spawning rules from events
        // the mod bus fires as it builds the game.
        modEventBus.addListener(VoidkinSetup::onAttributes);
        modEventBus.addListener(VoidkinSetup::onSpawnPlacements);

        // The summon command, and the slow Turn that stirs them.
        NeoForge.EVENT_BUS.addListener(VoidkinCommand::register);
        NeoForge.EVENT_BUS.addListener(VoidkinSpawner::onLevelTick);
        // Grace begins when you arrive in the dimension or log in there, not merely
        // when the world turns.
        NeoForge.EVENT_BUS.addListener(VoidkinSpawner::onChangedDimension);
        NeoForge.EVENT_BUS.addListener(VoidkinSpawner::onLogin);
        // Dropping the clock on logout keeps NEXT from holding players who have left.
        NeoForge.EVENT_BUS.addListener(VoidkinSpawner::onLogout);

        // The three as tear kin of the Watchful.
        TearKin.add(Cult.WATCHFUL, "binding:hourmantis", 8, false);
        TearKin.add(Cult.WATCHFUL, "binding:voidkite", 6, true);
        TearKin.add(Cult.WATCHFUL, "binding:pendulum", 1, false);
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        // Every LivingEntity type needs a default attribute set before any can be created, so all
        // three get one here.
        event.put(VoidkinEntities.HOURMANTIS.get(), HourmantisEntity.createAttributes().build());
        event.put(VoidkinEntities.VOIDKITE.get(), VoidkiteEntity.createAttributes().build());
        event.put(VoidkinEntities.PENDULUM.get(), PendulumEntity.createAttributes().build());
    }

    /**
     * REPLACE overrides any placement registered earlier for these types. VoidkinSpawner.put
     * checks these predicates through EventHooks.checkSpawnPosition.
     */
    private static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Walkers stand on solid ground.
        event.register(VoidkinEntities.HOURMANTIS.get(), VoidkinSpawns.ON_SOLID,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, VoidkinSpawns::hourmantis,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Flyers take the open air.
        event.register(VoidkinEntities.VOIDKITE.get(), VoidkinSpawns.IN_AIR,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, VoidkinSpawns::voidkite,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // The Pendulum stands on solid ground as well.
        event.register(VoidkinEntities.PENDULUM.get(), VoidkinSpawns.ON_SOLID,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, VoidkinSpawns::pendulum,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
}
