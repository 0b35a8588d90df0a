/*
 * Wires the Oldest's content into mod loading. init first calls the init of the blocks, items,
 * entities, sounds and particles holders, then adds three mod-bus listeners for entity attributes,
 * creative-tab contents and client-bound packets. It also registers an OldestEvents instance on
 * the game event bus and, only on a client, hands the mod bus to OldestClientSetup. init has to
 * run before the mod bus fires those events, or the listeners never see them.
 */
package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.oldone.oldest.client.OldestClientSetup;
import com.pelnovex.binding.registry.ModCreativeTabs;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Registers The Oldest's entity, items, blocks and packets. */
public final class OldestSetup {

    private OldestSetup() {}

    /** Registers the Oldest's content and its event listeners. */
    public static void init(IEventBus modEventBus) {
        OldestBlocks.init();
        OldestItems.init();
        OldestEntities.init();
        // OldestSounds.init has an empty body, so this call only loads the class, which runs its
        // ModSounds.register calls now.
        OldestSounds.init();
        OldestParticles.init();
        modEventBus.addListener(OldestSetup::onAttributes);
        modEventBus.addListener(OldestSetup::onTabContents);
        modEventBus.addListener(OldestSetup::onPayloads);
        NeoForge.EVENT_BUS.register(new OldestEvents());
        // The dist check keeps OldestClientSetup from being called on a dedicated server.
        if (FMLEnvironment.dist.isClient()) OldestClientSetup.init(modEventBus);
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(OldestEntities.OLDEST.get(), OldestEntity.createAttributes().build());
    }

    private static void onPayloads(RegisterPayloadHandlersEvent event) {
        // All three payloads are registered as play-to-client, so only the server sends them and
        // only clients handle them.
        var registrar = event.registrar("9");
        registrar.playToClient(OldestMomentPayload.TYPE, OldestMomentPayload.STREAM_CODEC, OldestMomentPayload::handle);
        registrar.playToClient(OldestReachPayload.TYPE, OldestReachPayload.STREAM_CODEC, OldestReachPayload::handle);
        registrar.playToClient(OldestStrikePayload.TYPE, OldestStrikePayload.STREAM_CODEC, OldestStrikePayload::handle);
    }

    /** Adds the Oldest's items to the Relics tab. */
    private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
        // Only the Relics tab gets these items; every other tab returns here untouched.
        if (event.getTabKey() != ModCreativeTabs.RELICS.getKey()) return;
        // Each item is shown both in the Relics tab and in creative search.
        var both = CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS;
        event.accept(OldestItems.FALLEN_SCALE.get(), both);
        event.accept(OldestItems.FIRSTDARK.get(), both);
        event.accept(OldestItems.HELD_BREATH.get(), both);
        event.accept(OldestBlocks.PIPE_KEYS_ITEM.get(), both);
    }
}
