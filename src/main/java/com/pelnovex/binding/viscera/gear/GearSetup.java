/*
 * Connects the gear module to the mod. init calls the sound, material and item init methods in
 * that order, registerEvents puts a GearPowers instance on the game event bus, registerPayloads
 * registers the clotting payload as server-to-client, and creativeTab adds every item in
 * GearItems.ALL.
 */
package com.pelnovex.binding.viscera.gear;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class GearSetup {
    private GearSetup() {
    }

    public static void init(IEventBus modEventBus) {
        GearSounds.init();
        GearMaterials.init();
        GearItems.init();
    }

    public static void registerEvents() {
        // One shared instance is registered because GearPowers keeps its swing records in instance
        // fields.
        NeoForge.EVENT_BUS.register(new GearPowers());
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {
    }

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
    }

    public static void registerPayloads(PayloadRegistrar registrar) {
        registrar.playToClient(
            ClottingPayload.TYPE,
            ClottingPayload.STREAM_CODEC,
            (payload, context) -> ClottingPayload.handle(payload, context)
        );
    }

    public static void creativeTab(CreativeModeTab.Output output) {
        GearItems.ALL.forEach(item -> output.accept(item.get()));
    }
}
