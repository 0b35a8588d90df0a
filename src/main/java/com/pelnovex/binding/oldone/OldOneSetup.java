/*
 * Static hooks that register the Old One content. init loads the item, entity and sound holder
 * classes and passes the mod event bus to the gate, dreamer and mother setups. registerEvents adds
 * listeners on the NeoForge game bus. The other methods answer the attribute, spawn-placement,
 * payload and creative-tab calls. Each adds its shared entries first and then passes the same
 * event or registrar to the dreamer and mother setups.
 */
package com.pelnovex.binding.oldone;

import com.pelnovex.binding.oldone.yog.GateSetup;
import com.pelnovex.binding.oldone.yog.YogBody;
import com.pelnovex.binding.oldone.yog.YogGlobeEntity;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registration wiring for the Old Ones and their fights.
 */
public final class OldOneSetup {

    private OldOneSetup() {
    }

    public static void init(IEventBus modEventBus) {
        // OldOneSounds.init is empty, so this call only loads that class and creates its static
        // sound holders.
        OldOneItems.init();
        OldOneEntities.init();
        OldOneSounds.init();
        MomentSounds.init();

        GateSetup.init(modEventBus);
        com.pelnovex.binding.oldone.dreamer.DreamerSetup.init(modEventBus);
        com.pelnovex.binding.oldone.mother.MotherSetup.init(modEventBus);
    }

    public static void registerEvents() {
        // Registers a new OldOneEvents instance, so that object's listener methods receive events.
        // The command registration is added as a single method listener.
        NeoForge.EVENT_BUS.register(new OldOneEvents());
        NeoForge.EVENT_BUS.addListener(OldOneCommand::register);
        FightKeep.register();
        GateSetup.registerEvents();
        com.pelnovex.binding.oldone.dreamer.DreamerSetup.registerEvents();
        com.pelnovex.binding.oldone.mother.MotherSetup.registerEvents();
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {
        // Each put builds a separate attribute set. The two Yog entity types get the same values
        // from YogBody, and the globe uses its own.
        event.put(OldOneEntities.YOG_SOTHOTH.get(), YogBody.createAttributes().build());
        event.put(OldOneEntities.YOG_ECHO.get(), YogBody.createAttributes().build());
        event.put(OldOneEntities.YOG_GLOBE.get(), YogGlobeEntity.createAttributes().build());
        com.pelnovex.binding.oldone.dreamer.DreamerSetup.onAttributes(event);
        com.pelnovex.binding.oldone.mother.MotherSetup.onAttributes(event);
    }

    /**
     * No spawn placements are set here; both calls only pass the event on.
     */
    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        com.pelnovex.binding.oldone.dreamer.DreamerSetup.onSpawnPlacements(event);
        com.pelnovex.binding.oldone.mother.MotherSetup.onSpawnPlacements(event);
    }

    public static void registerPayloads(PayloadRegistrar registrar) {
        // Both payloads go to the client only during play. Each TYPE is bound here to its codec
        // and handler, and OldOneMomentPayload.send depends on that.
        registrar.playToClient(RewindPayload.TYPE, RewindPayload.STREAM_CODEC, RewindPayload::handle);
        registrar.playToClient(OldOneMomentPayload.TYPE, OldOneMomentPayload.STREAM_CODEC, OldOneMomentPayload::handle);
        com.pelnovex.binding.oldone.dreamer.DreamerSetup.registerPayloads(registrar);
        com.pelnovex.binding.oldone.mother.MotherSetup.registerPayloads(registrar);
    }

    public static void creativeTab(CreativeModeTab.Output output) {
        // Items appear in the tab in accept order, and the dreamer and mother items follow these
        // three.
        output.accept(OldOneItems.SILVER_KEY.get());
        output.accept(OldOneItems.KEY_OF_THE_GATE.get());
        output.accept(OldOneItems.IRIDESCENT_GLOBE.get());
        com.pelnovex.binding.oldone.dreamer.DreamerSetup.creativeTab(output);
        com.pelnovex.binding.oldone.mother.MotherSetup.creativeTab(output);
    }
}
