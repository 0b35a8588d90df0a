/*
 * Registers the Unwoken content and hooks it into the mod and game event buses. init must be
 * called with the mod event bus. It first calls each holder class's init so their registrations
 * exist, then adds mod-bus listeners for attributes, spawn placements, creative tab contents and
 * network payloads. Next it adds game-bus listeners for server ticks, login, server stopping and
 * commands. Finally it registers two OpenEye kin entries and the whorl spawn slots, and runs the
 * client setup on the client distribution only. The mod-bus handlers fill their events for the
 * three Unwoken entity types.
 */
package com.pelnovex.binding.unwoken;

import com.pelnovex.binding.cult.CultEntities;
import com.pelnovex.binding.openeye.OpenEye;
import com.pelnovex.binding.registry.ModCreativeTabs;
import com.pelnovex.binding.unwoken.client.UnwokenClientSetup;
import com.pelnovex.binding.unwoken.well.Lift;
import com.pelnovex.binding.unwoken.well.WellBlocks;
import com.pelnovex.binding.unwoken.well.WellFeatures;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Wires the Unwoken in: mod-bus registrations, the network payloads and the per-tick driver.
 */
public final class UnwokenSetup {
    /**
     * Static entry points only; never instantiated.
     */
    private UnwokenSetup() {}

    public static void init(IEventBus modEventBus) {
        // Each init call here comes before any listener is added; for UnwokenSounds it just loads
        // the class so its static holders are registered.
        UnwokenEntities.init();
        UnwokenItems.init();
        UnwokenSounds.init();
        WellBlocks.init();
        WellFeatures.init();

        modEventBus.addListener(UnwokenSetup::onAttributes);
        modEventBus.addListener(UnwokenSetup::onSpawnPlacements);
        modEventBus.addListener(UnwokenSetup::onTabContents);
        modEventBus.addListener(UnwokenSetup::onPayloads);

        // Two separate server-tick listeners run on the game bus: the Unwoken driver and the well
        // lift.
        NeoForge.EVENT_BUS.addListener(UnwokenEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(Lift::onServerTick);
        NeoForge.EVENT_BUS.addListener(UnwokenEvents::onLogin);
        NeoForge.EVENT_BUS.addListener(UnwokenEvents::onServerStopping);
        NeoForge.EVENT_BUS.addListener(UnwokenCommand::register);

        // The entity ids are given as strings; the number and flag are passed through to OpenEye
        // as they stand.
        OpenEye.addKin("binding:unwoken_acolyte", 4, false);
        OpenEye.addKin("binding:unwoken_priest", 2, false);

        UnwokenSpawns.register();

        // Client-only setup is reached only on the client distribution, so a dedicated server
        // never runs UnwokenClientSetup.init.
        if (FMLEnvironment.dist.isClient()) {
            UnwokenClientSetup.init(modEventBus);
        }
    }

    /**
     * Each of the three entity types gets the attribute set built by its own class's
     * createAttributes.
     */
    private static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(UnwokenEntities.ACOLYTE.get(), UnwokenAcolyteEntity.createAttributes().build());
        event.put(UnwokenEntities.PRIEST.get(), UnwokenPriestEntity.createAttributes().build());
        event.put(UnwokenEntities.BELLWARDEN.get(), UnwokenBellwardenEntity.createAttributes().build());
    }

    /**
     * All three types share one placement rule through the helper below.
     */
    private static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        placement(event, UnwokenEntities.ACOLYTE.get());
        placement(event, UnwokenEntities.PRIEST.get());
        placement(event, UnwokenEntities.BELLWARDEN.get());
    }

    /** Ground placement with the Unwoken spawn check, replacing any earlier registration. */
    private static <T extends UnwokenEntity> void placement(RegisterSpawnPlacementsEvent event, EntityType<T> type) {
        // MOTION_BLOCKING_NO_LEAVES takes the top block that blocks motion while skipping leaves,
        // and REPLACE discards any placement registered earlier for the type.
        event.register(type, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                UnwokenEntity::checkUnwokenSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static void onPayloads(RegisterPayloadHandlersEvent event) {
        // Registers a single client-bound payload; LiftPayload.handle runs on the receiving
        // client.
        event.registrar("9")
                .playToClient(LiftPayload.TYPE, LiftPayload.STREAM_CODEC, LiftPayload::handle);
    }

    private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is left untouched, so these items appear only in the relics tab.
        if (event.getTabKey() != ModCreativeTabs.RELICS.getKey()) {
            return;
        }
        after(event, CultEntities.FLESH_WED_PRIEST_SPAWN_EGG.get(),
                UnwokenEntities.ACOLYTE_SPAWN_EGG.get(), UnwokenEntities.PRIEST_SPAWN_EGG.get(),
                UnwokenEntities.BELLWARDEN_SPAWN_EGG.get(), UnwokenItems.MASK.get(),
                UnwokenItems.PILGRIMS_CHART.get(), WellBlocks.GREAT_BELL_ITEM.get());
    }

    /** Slots items in immediately after {@code anchor}, or onto the tab's end when the anchor isn't there. */
    private static void after(BuildCreativeModeTabContentsEvent event, ItemLike anchor,
            ItemLike... items) {
        ItemStack at = new ItemStack(anchor);
        // The anchor counts as found only if it is in both the parent and search entries; if
        // either lacks it, every item is appended instead.
        boolean found = event.getParentEntries().contains(at) && event.getSearchEntries().contains(at);
        // Example with the anchor found: the tab reads flesh-wed priest egg, acolyte egg, priest
        // egg, bellwarden egg, mask, chart, great bell, in the order the items were passed.
        for (ItemLike item : items) {
            ItemStack stack = new ItemStack(item);
            if (found) {
                event.insertAfter(at, stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                at = stack; // chain, so each item lands after the previous one
            } else {
                event.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        }
    }
}
