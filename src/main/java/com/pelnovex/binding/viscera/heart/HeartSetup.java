/*
 * Hooks the heart feature into mod startup. init calls each heart class's init, and registerEvents
 * attaches HeartEvents and the HeartSpoils tick and stop listeners to the game event bus. The
 * attribute, spawn-placement and creative-tab hooks are empty.
 */
package com.pelnovex.binding.viscera.heart;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class HeartSetup {

    private HeartSetup() {}

    public static void init(IEventBus modEventBus) {
        // The shown init methods of HeartSounds and HeartParticles are empty, so calling them only
        // loads those classes, and their static fields then register themselves.
        HeartBlocks.init();
        HeartEntities.init();
        HeartSounds.init();
        HeartFeatures.init();
        HeartParticles.init();
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.register(new HeartEvents());
        NeoForge.EVENT_BUS.addListener(HeartSpoils::onLevelTick);
        // Clearing the glint map when the server stops stops item entities from one server run
        // being kept into the next.
        NeoForge.EVENT_BUS.addListener(HeartSpoils::onServerStopped);
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {}

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {}

    /** Registers the client-bound payload that tells where a heart lies. */
    public static void registerPayloads(PayloadRegistrar registrar) {
        // playToClient makes this a server-to-client packet, handled by HeartListenPayload.handle.
        registrar.playToClient(HeartListenPayload.TYPE, HeartListenPayload.STREAM_CODEC,
                HeartListenPayload::handle);
    }

    public static void creativeTab(CreativeModeTab.Output output) {}
}
