/*
 * Hooks the Vigil into the game at mod construction. init loads its registry classes, subscribes
 * attribute, spawn placement and creative tab handlers to the mod bus, and subscribes tick, stop,
 * critical hit and command handlers to the game bus. Client setup runs only on the client
 * distribution. The mod-bus listeners take effect only if init runs before those registration
 * events are posted.
 */
package com.pelnovex.binding.cult.great.vigil;

import com.pelnovex.binding.cult.CultEntities;
import com.pelnovex.binding.cult.great.vigil.client.VigilClientSetup;
import com.pelnovex.binding.registry.ModCreativeTabs;
import com.pelnovex.binding.relic.RelicItems;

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

/** Registers the Vigil and hooks up its events. */
public final class VigilSetup {
    private VigilSetup() {}

    public static void init(IEventBus modEventBus) {
        // Calling these makes each class load. VigilSounds.init has an empty body, so there the
        // only effect is running the static initializers that register the sounds.
        VigilEntities.init();
        VigilItems.init();
        VigilSounds.init();
        VigilEffects.init();

        modEventBus.addListener(VigilSetup::onAttributes);
        modEventBus.addListener(VigilSetup::onSpawnPlacements);
        modEventBus.addListener(VigilSetup::onTabContents);

        VigilEvents.listen();
        // These go on the game bus rather than the mod bus because they fire during play, not
        // during loading.
        NeoForge.EVENT_BUS.addListener(VigilEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(VigilEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(VigilEvents::onServerStopping);
        NeoForge.EVENT_BUS.addListener(VigilMaskPart::onCriticalHit);
        NeoForge.EVENT_BUS.addListener(VigilCommand::register);

        // Guarded by distribution so client-only classes aren't loaded on a dedicated server.
        if (FMLEnvironment.dist.isClient()) VigilClientSetup.init(modEventBus);
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(VigilEntities.VIGIL.get(), VigilEntity.createAttributes().build());
    }

    private static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement registered earlier for this type instead of combining
        // its check with this one.
        event.register(VigilEntities.VIGIL.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                VigilEntity::checkSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /** The spawn egg after the priest's egg and the watch after the mask, in the relics tab. */
    private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != ModCreativeTabs.RELICS.getKey()) return;
        after(event, CultEntities.WATCHFUL_PRIEST_SPAWN_EGG.get(), VigilEntities.VIGIL_SPAWN_EGG.get());
        after(event, RelicItems.WATCHFUL_MASK.get(), VigilItems.VIGIL_WATCH.get());
    }

    /** Files items right after {@code anchor}, keeping them in the order given; appends them if the anchor is missing. */
    private static void after(BuildCreativeModeTabContentsEvent event, ItemLike anchor, ItemLike... items) {
        ItemStack at = new ItemStack(anchor);
        // The anchor must be in both lists because each insert targets the parent and search tabs
        // together. If either list lacks it, every item is appended instead.
        boolean found = event.getParentEntries().contains(at) && event.getSearchEntries().contains(at);
        for (ItemLike item : items) {
            ItemStack stack = new ItemStack(item);
            if (found) {
                event.insertAfter(at, stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                // Moving the anchor to the stack just placed keeps the given order: anchor A with
                // items X, Y yields A X Y, whereas inserting each after A would yield A Y X.
                at = stack;
            } else {
                event.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        }
    }
}
