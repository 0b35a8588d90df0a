/*
 * Common-side wiring for the realm: init sets up the block, feature and voidkin registries, with
 * only the voidkin setup taking the mod bus; registerEvents adds the command listener to the game
 * bus; registerPayloads declares the seed payload; and creativeTab fills a tab output with block
 * items.
 */
package com.pelnovex.binding.endoftimes;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Common registration wiring for the End of Times: blocks, features and voidkin, the
 * command, the seed payload and the creative tab entries.
 */
public final class EndOfTimesSetup {
    private EndOfTimesSetup() {}

    public static void init(IEventBus modEventBus) {
        EotBlocks.init();
        EotFeatures.init();
        com.pelnovex.binding.endoftimes.kin.VoidkinSetup.init(modEventBus);
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(EotCommand::register);
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {}

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {}

    public static void registerPayloads(PayloadRegistrar registrar) {
        // Declared as server-to-client only; EndOfTimesHandler sends it when a player logs in,
        // changes dimension or respawns inside the realm, and the lambda passes each arrival to
        // EotSeedPayload.handle.
        registrar.playToClient(EotSeedPayload.TYPE, EotSeedPayload.STREAM_CODEC,
                (p, ctx) -> EotSeedPayload.handle(p, ctx));
    }

    /** Adds the realm's block items to the creative tab. */
    public static void creativeTab(CreativeModeTab.Output output) {
        // Items appear in the tab in the order they are accepted here.
        output.accept(EotBlocks.VOID_STONE_ITEM.get());
        output.accept(EotBlocks.SCLERA_ITEM.get());
        output.accept(EotBlocks.IRIS_ITEM.get());
        output.accept(EotBlocks.PUPIL_MEMBRANE_ITEM.get());
        output.accept(EotBlocks.RETINA_ITEM.get());
        output.accept(EotBlocks.OPTIC_NERVE_ITEM.get());
    }
}
