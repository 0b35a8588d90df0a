/*
 * Connects the Sleepless pieces to the game when init is called with the mod event bus. It first
 * touches the entity, item, sound and effect holders so their static registrations load. It then
 * adds attribute, spawn placement, creative tab and payload listeners to the mod bus, and gameplay
 * and command handlers to the game bus. It also registers a guardian spawn with WhorlSpawns and,
 * on a physical client, runs the client setup. The tab handler places the spawn egg and the eye
 * after chosen anchor items through after, which appends them instead when an anchor is missing.
 */
package com.pelnovex.binding.unwoken.great.sleepless;

import com.pelnovex.binding.backofsky.WhorlSpawns;
import com.pelnovex.binding.registry.ModCreativeTabs;
import com.pelnovex.binding.unwoken.UnwokenEntities;
import com.pelnovex.binding.unwoken.great.sleepless.client.SleeplessClientSetup;
import com.pelnovex.binding.unwoken.well.WellBlocks;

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
 * Wires Sleepless into the mod: entities, items, sounds, effects, events,
 * the command, the guardian spawn, the skin payload and the client setup.
 */
public final class SleeplessSetup {

    private SleeplessSetup() {}

    public static void init(IEventBus modEventBus) {
        // These calls load each holder class so that its static fields, and the registrations they
        // make, exist during init.
        SleeplessEntities.init();
        SleeplessItems.init();
        SleeplessSounds.init();
        SleeplessEffects.init();
        modEventBus.addListener(SleeplessSetup::onAttributes);
        modEventBus.addListener(SleeplessSetup::onSpawnPlacements);
        modEventBus.addListener(SleeplessSetup::onTabContents);
        modEventBus.addListener(SleeplessSetup::onPayloads);
        // Handlers from here on go on the game bus, not the mod bus.
        NeoForge.EVENT_BUS.addListener(SleeplessEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(SleeplessEvents::onApplicable);
        NeoForge.EVENT_BUS.addListener(SleeplessEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(SleeplessEvents::onInteract);
        NeoForge.EVENT_BUS.addListener(SleeplessEvents::onDamaged);
        NeoForge.EVENT_BUS.addListener(SleeplessEvents::onServerStopping);
        NeoForge.EVENT_BUS.addListener(SleeplessCommand::register);
        WhorlSpawns.register("guardian_sleepless", SleeplessSpawner::guardian);
        // Reached only on a physical client, so a dedicated server never loads the client setup.
        if (FMLEnvironment.dist.isClient()) SleeplessClientSetup.init(modEventBus);
    }

    private static void onPayloads(RegisterPayloadHandlersEvent event) {
        // The skin payload is registered only for server-to-client play; STREAM_CODEC reads it and
        // handle receives it.
        event.registrar("9").playToClient(SleeplessSkinPayload.TYPE,
                SleeplessSkinPayload.STREAM_CODEC, SleeplessSkinPayload::handle);
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(SleeplessEntities.SLEEPLESS.get(), SleeplessEntity.createAttributes().build());
    }

    private static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement already registered for this entity; spawns use ground
        // placement and are checked by checkSpawnRules.
        event.register(SleeplessEntities.SLEEPLESS.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                SleeplessEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
        // Every tab other than the relics tab returns here untouched.
        if (event.getTabKey() != ModCreativeTabs.RELICS.getKey()) return;
        // The spawn egg goes after the Bellwarden's, the eye after the great bell.
        after(event, UnwokenEntities.BELLWARDEN_SPAWN_EGG.get(),
                SleeplessEntities.SLEEPLESS_SPAWN_EGG.get());
        after(event, WellBlocks.GREAT_BELL_ITEM.get(),
                SleeplessItems.PINNED_EYE.get());
    }

    /**
     * Put {@code items} after {@code anchor} if the anchor is in the tab, and at
     * the end when it is not.
     */
    private static void after(BuildCreativeModeTabContentsEvent event, ItemLike anchor,
                              ItemLike... items) {
        var at = new ItemStack(anchor);
        // The anchor counts as found only when it is in both the parent list and the search list;
        // otherwise each item is appended with accept.
        boolean found = event.getParentEntries().contains(at) && event.getSearchEntries().contains(at);
        for (var item : items) {
            ItemStack stack = new ItemStack(item);
            if (found) {
                event.insertAfter(at, stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                // Each inserted stack becomes the next anchor, so several items keep their given
                // order: anchor, A, B rather than anchor, B, A.
                at = stack;
            } else {
                event.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        }
    }
}
