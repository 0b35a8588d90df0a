/*
 * Static entry points for the Dreamer content. init loads the registry classes so their static
 * fields register, registerEvents puts the game-event handlers on the NeoForge bus, and the rest
 * supply attributes, network payloads and creative-tab entries.
 */
package com.pelnovex.binding.oldone.dreamer;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class DreamerSetup {
    private DreamerSetup() {
    }

    public static void init(IEventBus modEventBus) {
        DreamerItems.init();
        DreamerEntities.init();
        DreamerSounds.init();
        DreamerParticles.init();
    }

    public static void registerEvents() {
        // One instance is registered, so each @SubscribeEvent method runs once per event. The
        // static maps in DreamerEvents belong to the class, not to this instance.
        NeoForge.EVENT_BUS.register(new DreamerEvents());
    }

    public static void onAttributes(EntityAttributeCreationEvent e) {
        // Each entity type gets its own attribute set from its class's createAttributes.
        e.put(DreamerEntities.DREAMER.get(), DreamerEntity.createAttributes().build());
        e.put(DreamerEntities.DREAMED.get(), DreamedEntity.createAttributes().build());
    }

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent e) {
    }

    public static void registerPayloads(PayloadRegistrar r) {
        // Both payloads are registered to go only from server to client.
        r.playToClient(LoudPayload.TYPE, LoudPayload.STREAM_CODEC, LoudPayload::handle);
        r.playToClient(SinkPayload.TYPE, SinkPayload.STREAM_CODEC, SinkPayload::handle);
    }

    public static void creativeTab(CreativeModeTab.Output output) {
        output.accept(DreamerItems.SLEEPING_PEARL.get());
        output.accept(DreamerItems.LULLABY_SHELL.get());
    }
}
