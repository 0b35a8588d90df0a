/*
 * Single entry point that wires the sky kin into the mod: it forces the registration classes to
 * load and hooks each setup step to the right bus. Mod-bus listeners supply attributes, spawn
 * placements, creative-tab entries, the network payload and the dispenser behaviour. Game-bus
 * listeners handle runtime events, the command, the spawner's level ticks and brewing. Client-only
 * setup runs only on a client, so client classes are never loaded on a dedicated server.
 */
package com.pelnovex.binding.backofsky.kin;

import com.pelnovex.binding.backofsky.kin.client.SkyKinClientSetup;
import com.pelnovex.binding.registry.ModCreativeTabs;

import java.util.function.Supplier;

import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class SkyKinSetup {
    private SkyKinSetup() {}

    /**
     * Must run while the mod is constructed, before the registers fire, so that every static
     * holder exists in time.
     */
    public static void init(IEventBus modEventBus) {
        // Each init() is empty; the calls load their classes so the static registrations run.
        Drowsy.init();
        SkyKinEffects.init();
        SkyKinSounds.init();
        SkyKinBlocks.init();
        SkyKinItems.init();
        SkyKinEntities.init();

        // These events fire on the mod bus during loading.
        modEventBus.addListener(SkyKinSetup::onAttributes);
        modEventBus.addListener(SkyKinSetup::onSpawnPlacements);
        modEventBus.addListener(SkyKinSetup::onTabContents);
        modEventBus.addListener(SkyKinSetup::onPayloads);
        modEventBus.addListener(SkyKinSetup::commonSetup);

        // The events handled from here fire on the game bus while the game runs.
        NeoForge.EVENT_BUS.register(new SkyKinEvents());
        NeoForge.EVENT_BUS.addListener(SkyKinCommand::register);
        NeoForge.EVENT_BUS.addListener(SkyKinSpawner::onLevelTick);
        NeoForge.EVENT_BUS.addListener(SkyKinSetup::onBrewing);

        // Called after the listeners are attached.
        SkyKinSpawner.init();

        // The client class is referenced only inside this check, so a dedicated server never loads
        // it.
        if (FMLEnvironment.dist.isClient()) {
            SkyKinClientSetup.init(modEventBus);
        }
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        // Every living entity type needs its attribute set put here before it can be created.
        event.put(SkyKinEntities.CHANTER.get(), ChanterEntity.createAttributes().build());
        event.put(SkyKinEntities.WELTER.get(), WelterEntity.createAttributes().build());
        event.put(SkyKinEntities.STARWRETCH.get(), StarwretchEntity.createAttributes().build());
    }

    private static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement already registered for the type. Chanters and
        // starwretches must spawn on the ground, while welters have no placement limit. All three
        // check height against the motion-blocking map, with leaves ignored.
        event.register(SkyKinEntities.CHANTER.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                ChanterEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(SkyKinEntities.WELTER.get(),
                SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                WelterEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(SkyKinEntities.STARWRETCH.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                StarwretchEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static void onPayloads(RegisterPayloadHandlersEvent event) {
        // The string is the payload network version; both sides must register the same one.
        event.registrar("9")
                .playToServer(WelterStrugglePayload.TYPE,
                        WelterStrugglePayload.STREAM_CODEC,
                        WelterStrugglePayload::handle);
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        // Common setup runs off the main thread, so enqueueWork defers the change to the shared
        // dispenser registry to the main thread.
        event.enqueueWork(() -> {
            // Lets a dispenser fire star embers as projectiles.
            DispenserBlock.registerProjectileBehavior(SkyKinItems.STAR_EMBER.get());
        });
    }

    // awkward potion + froth brews slow falling
    private static void onBrewing(RegisterBrewingRecipesEvent event) {
        PotionBrewing.Builder builder = event.getBuilder();
        final Supplier<Item> froth = SkyKinItems.FROTH;
        // The mix needs an awkward potion as input; brewing froth into it yields a potion of slow
        // falling.
        builder.addMix(Potions.AWKWARD, froth.get(), Potions.SLOW_FALLING);
    }

    private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
        // Every tab fires this event, so any tab other than the relics tab is ignored.
        if (event.getTabKey() != ModCreativeTabs.RELICS.getKey()) {
            return;
        }
        // Entries appear both in the tab and in the creative search.
        CreativeModeTab.TabVisibility both = CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS;
        event.accept(SkyKinItems.WAKEBONE, both);
        event.accept(SkyKinItems.FROTH, both);
        event.accept(SkyKinItems.STAR_EMBER, both);
        event.accept(SkyKinEntities.CHANTER_SPAWN_EGG, both);
        event.accept(SkyKinEntities.WELTER_SPAWN_EGG, both);
        event.accept(SkyKinEntities.STARWRETCH_SPAWN_EGG, both);
    }
}
