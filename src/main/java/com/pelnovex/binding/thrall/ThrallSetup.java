/*
 * Registers the thrall content with NeoForge. init calls each holder class's init, which makes the
 * JVM load that class and run its static initialisers; registerEvents adds the gameplay handler to
 * the global bus. The other methods are callbacks for attribute creation, spawn placement, network
 * payload and creative tab events.
 */
package com.pelnovex.binding.thrall;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registration for the thrall part of the mod: registries, events, attributes, payloads and
 * the creative tab entry. */
public final class ThrallSetup {
    private ThrallSetup() {}

    public static void init(IEventBus bus) {
        ThrallEntities.init();
        ThrallItems.init();
        ThrallMenus.init();
        ThrallSounds.init();
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.register(new ThrallEvents());
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {
        // Every thrall shares one attribute set, built here from the entity's builder.
        event.put(ThrallEntities.THRALL.get(), ThrallEntity.createAttributes().build());
    }

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Thralls have no natural spawns.
    }

    public static void registerPayloads(PayloadRegistrar payloads) {
        // One group payload goes to the client and one group order payload comes back to the
        // server. Each is registered with its type, codec and handler.
        payloads.playToClient(ThrallGroupPayload.TYPE, ThrallGroupPayload.STREAM_CODEC,
                ThrallGroupPayload::handle)
        .playToServer(ThrallGroupOrderPayload.TYPE, ThrallGroupOrderPayload.STREAM_CODEC,
                ThrallGroupOrderPayload::handle);
    }

    public static void creativeTab(CreativeModeTab.Output accept) {
        accept.accept(ThrallItems.COMMAND_STAFF.get());
    }
}
