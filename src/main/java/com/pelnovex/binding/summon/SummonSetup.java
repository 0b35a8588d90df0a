package com.pelnovex.binding.summon;

import com.pelnovex.binding.summon.heart.StageBlocks;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Entry point for the summoning system: blocks, items, data components, sounds
 * and particles. {@link #init} touches the holder classes to force their
 * construction.
 */
public final class SummonSetup {

    private SummonSetup() {
    }

    /**
     * Each call only loads a holder class so its static entries reach the deferred registers. It
     * must run while those registers still accept entries.
     */
    public static void init(IEventBus modEventBus) {
        SummonBlocks.init();
        StageBlocks.init();
        SummonItems.init();
        SummonComponents.init();
        SummonSounds.init();
        SummonParticles.init();
    }

    public static void registerEvents() {
        // Commands are registered on the game event bus, not the mod bus.
        NeoForge.EVENT_BUS.addListener(SummonCommand::register);
    }

    /* The summoning system registers no entity attributes. */
    public static void onAttributes(EntityAttributeCreationEvent event) {
    }

    /**
     * No spawn placements are registered here.
     */
    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
    }

    /* The summoning system adds no networking of its own. */
    public static void registerPayloads(PayloadRegistrar registrar) {
    }

    public static void creativeTab(CreativeModeTab.Output output) {
        output.accept(SummonBlocks.CANDLE_SKULL_ITEM.get());
        output.accept(SummonBlocks.VOID_OBELISK_ITEM.get());
        output.accept(StageBlocks.HEART_ALTAR_ITEM.get());
        output.accept(StageBlocks.RIB_ITEM.get());
        // The tab holds one Forbidden Page per rite, in the order of Rites.all().
        for (Rite rite : Rites.all()) {
            output.accept(ForbiddenPageItem.of(rite));
        }
    }
}
