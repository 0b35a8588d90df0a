/*
 * Wires the Cantor into the mod. init first touches the Cantor holder classes so that their
 * registry entries exist. It then subscribes mod-bus handlers for attributes, spawn placement, the
 * creative tab and network payloads, and game-bus handlers for ticking, hearing, breathing, hits,
 * drops and commands. Each server tick drives the spawner, grudges, hearing, orphaned choristers
 * and worn Lures in a fixed order. Server stop clears their static state.
 */
package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.camp.CampGrudges;
import com.pelnovex.binding.cult.CultEntities;
import com.pelnovex.binding.cult.great.cantor.client.CantorClientSetup;
import com.pelnovex.binding.registry.ModCreativeTabs;

import java.util.List;

import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class CantorSetup {

    private CantorSetup() {}

    public static void init(IEventBus modEventBus) {
        // Loading each holder class runs its static registration fields; this happens here, while
        // the mod is being constructed and before the registry events fire.
        CantorEntities.init();
        CantorItems.init();
        CantorSounds.init();
        CantorEffects.init();

        modEventBus.addListener(CantorSetup::onAttributes);
        modEventBus.addListener(CantorSetup::onSpawnPlacements);
        modEventBus.addListener(CantorSetup::onTabContents);
        modEventBus.addListener(CantorSetup::onPayloads);

        NeoForge.EVENT_BUS.addListener(CantorSetup::onServerTick);
        NeoForge.EVENT_BUS.addListener(CantorSetup::onServerStopping);
        // LOWEST with receiveCanceled true lets hearing see every vanilla game event last,
        // including events that other listeners cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true,
                VanillaGameEvent.class, CantorHearing::onGameEvent);
        NeoForge.EVENT_BUS.addListener(CantorHearing::onDamage);
        // Both breathe listeners run at LOWEST so that they act on the breathing values other
        // listeners have already set.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                LivingBreatheEvent.class, CantorTide::onBreathe);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                LivingBreatheEvent.class, CantorThroatItem::onBreathe);
        NeoForge.EVENT_BUS.addListener(CantorPart::onCriticalHit);
        NeoForge.EVENT_BUS.addListener(Choristers::onJoin);
        NeoForge.EVENT_BUS.addListener(Choristers::onDrops);
        NeoForge.EVENT_BUS.addListener(Choristers::onExperience);
        NeoForge.EVENT_BUS.addListener(CantorCommand::register);
        // Hands CantorGrudges.cleared to CampGrudges as a callback rather than subscribing it on
        // an event bus.
        CampGrudges.listen(CantorGrudges::cleared);

        // CantorClientSetup uses client-only classes, so it is loaded only on a client
        // distribution and never on a dedicated server.
        if (FMLEnvironment.dist.isClient()) {
            CantorClientSetup.init(modEventBus);
        }
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        // Every living entity type needs default attributes supplied here, or creating one fails.
        event.put(CantorEntities.CANTOR.get(), CantorEntity.createAttributes().build());
    }

    private static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement already registered for the type; spawns stand on the
        // ground at the motion-blocking, no-leaves surface, and checkSpawnRules gets the final
        // say.
        event.register(CantorEntities.CANTOR.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CantorEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static void onPayloads(RegisterPayloadHandlersEvent event) {
        // "9" is the channel version, and both sides must register the same string. All three
        // payloads travel server to client only.
        event.registrar("9")
                .playToClient(CantorEarPayload.TYPE, CantorEarPayload.STREAM_CODEC,
                        CantorEarPayload::handle)
                .playToClient(CantorShake.TYPE, CantorShake.STREAM_CODEC, CantorShake::handle)
                .playToClient(CantorSkinPayload.TYPE, CantorSkinPayload.STREAM_CODEC,
                        CantorSkinPayload::handle);
    }

    // Relics tab: placed right after the Drowned Priest egg when it is there, else appended
    private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
        // Resource keys are interned, so an identity check is enough to single out the relics tab.
        if (event.getTabKey() != ModCreativeTabs.RELICS.getKey()) {
            return;
        }

        ItemStack at = new ItemStack(CultEntities.DROWNED_PRIEST_SPAWN_EGG.get());
        // insertAfter needs the anchor in both lists; if either lacks it, both stacks are appended
        // instead.
        boolean found = event.getParentEntries().contains(at) && event.getSearchEntries().contains(at);
        for (ItemStack stack : List.of(new ItemStack(CantorEntities.CANTOR_SPAWN_EGG.get()),
                new ItemStack(CantorItems.THROAT.get()))) {
            if (found) {
                event.insertAfter(at, stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                // Moving the anchor gives the order priest egg, Cantor egg, throat rather than the
                // reverse.
                at = stack;
            } else {
                event.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        }
    }

    /**
     * Runs in the Post phase, after the worlds have ticked; the Lure's tick comes last.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        CantorSpawner.tick(event.getServer());
        CantorGrudges.tick(event.getServer(), false);
        CantorHearing.tell(event.getServer());
        Choristers.tickOrphans(event.getServer());
        CantorSkin.tick(event.getServer());
    }

    /**
     * The static maps live for the whole JVM, so clearing them stops UUIDs leaking into the next
     * world opened in the same session.
     */
    private static void onServerStopping(ServerStoppingEvent event) {
        CantorSpawner.clear();
        CantorHearing.clear();
        Choristers.clear();
        CantorSkin.clear();
    }
}
