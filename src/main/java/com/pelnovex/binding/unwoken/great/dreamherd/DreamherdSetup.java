/*
 * Registers the Dreamherd with the game and hooks it into server life. init does the registry work
 * first, then adds listeners on the mod bus (attributes, spawn rules, creative tab) and on the
 * game bus (server ticks, server stop, Flock joins, the command). It also hands the guardian
 * spawner to WhorlSpawns under "guardian_dreamherd". Each server tick advances DreamherdSpawner
 * and then Flock, and a server stop clears both. This matters because DreamherdSpawner keeps
 * per-player look times in a static map that would otherwise outlive the server.
 */
package com.pelnovex.binding.unwoken.great.dreamherd;

import com.pelnovex.binding.backofsky.WhorlSpawns;
import com.pelnovex.binding.registry.ModCreativeTabs;
import com.pelnovex.binding.unwoken.great.dreamherd.client.DreamherdClientSetup;
import com.pelnovex.binding.unwoken.well.WellBlocks;

import net.minecraft.server.MinecraftServer;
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
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Wires the Dreamherd into the registries, the client, and the events it listens to.
 */
public final class DreamherdSetup {

    private DreamherdSetup() {}

    public static void init(IEventBus modBus) {
        // These calls come first so the entity, item and sound holders exist before the mod bus
        // fires the events below that call DREAMHERD.get() and the item holders;
        // DreamherdSounds.init only loads its class.
        DreamherdEntities.init();
        DreamherdItems.init();
        DreamherdSounds.init();

        modBus.addListener(DreamherdSetup::onAttributes);
        modBus.addListener(DreamherdSetup::onSpawnPlacements);
        modBus.addListener(DreamherdSetup::onTabContents);

        NeoForge.EVENT_BUS.addListener(DreamherdSetup::onServerTick);
        NeoForge.EVENT_BUS.addListener(DreamherdSetup::onServerStopping);
        NeoForge.EVENT_BUS.addListener(Flock::onJoin);
        NeoForge.EVENT_BUS.addListener(DreamherdCommand::register);

        // Lets the Folds set a Dreamherd down as their guardian.
        WhorlSpawns.register("guardian_dreamherd", DreamherdSpawner::guardian);

        // Client setup runs only on the client distribution, so a dedicated server never loads
        // DreamherdClientSetup.
        if (FMLEnvironment.dist.isClient()) {
            DreamherdClientSetup.init(modBus);
        }
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        // A living entity type cannot spawn without an attribute set, so the map is filled here
        // from createAttributes.
        event.put(DreamherdEntities.DREAMHERD.get(), DreamherdEntity.createAttributes().build());
    }

    private static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement already registered for the type, so natural spawns must
        // stand on ground at the top non-leaf blocking height and pass checkSpawnRules.
        event.register(DreamherdEntities.DREAMHERD.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                DreamherdEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /** Puts the spawn egg and the crook beside the great bell in the relics tab. */
    private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is left as it was.
        if (event.getTabKey() != ModCreativeTabs.RELICS.getKey()) return;

        ItemStack anchor = new ItemStack(WellBlocks.GREAT_BELL_ITEM.get());
        // Only follow the bell when both the tab and the search entries hold it;
        // otherwise add the items fresh.
        boolean placeAfter = event.getParentEntries().contains(anchor) && event.getSearchEntries().contains(anchor);

        for (ItemStack stack : new ItemStack[]{
                new ItemStack(DreamherdEntities.DREAMHERD_SPAWN_EGG.get()),
                new ItemStack(DreamherdItems.CROOK.get())}) {
            if (placeAfter) {
                event.insertAfter(anchor, stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                // The anchor moves to the item just placed, so the result reads bell, spawn egg,
                // crook instead of the crook landing between bell and egg.
                anchor = stack;
            } else {
                event.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The spawner runs before Flock.tickOrphans in the same tick.
        DreamherdSpawner.tick(server);
        Flock.tickOrphans(server);
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        // Without this, the static per-player look times in DreamherdSpawner would carry over into
        // the next world opened in the same process.
        DreamherdSpawner.clear();
        Flock.clear();
    }
}
