package com.pelnovex.binding.corpsepower;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Entry point for Corpse Power: registration of sounds, entities, events and
 * network payloads.
 */
public final class PowersSetup {
    private PowersSetup() {}

    public static void init(IEventBus modEventBus) {
        PowerSounds.init();
        PowerEntities.init();
    }

    /** Registers the game-bus listeners. */
    public static void registerEvents() {
        // Registering an instance subscribes its non-static @SubscribeEvent methods; static ones
        // in PowerEvents would not be picked up this way.
        NeoForge.EVENT_BUS.register(new PowerEvents());
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {
    }

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
    }

    /**
     * Registers the Corpse Power network payloads, both sent down to the client:
     * the power sync and the skin moments.
     */
    public static void registerPayloads(PayloadRegistrar registrar) {
        // Both payloads are play-phase and server-to-client only; the client does not send either.
        registrar.playToClient(PowerSyncPayload.TYPE, PowerSyncPayload.STREAM_CODEC,
                (payload, context) -> PowerSyncPayload.handle(payload, context));
        registrar.playToClient(SkinMomentPayload.TYPE, SkinMomentPayload.STREAM_CODEC,
                (payload, context) -> SkinMomentPayload.handle(payload, context));
    }

    public static void creativeTab(CreativeModeTab.Output output) {
    }
}
