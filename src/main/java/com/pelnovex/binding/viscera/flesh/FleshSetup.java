/*
 * Sets up the flesh content: init touches the sound, block and fluid classes so their static
 * fields get created, registerEvents puts a player-tick handler on the game bus, and creativeTab
 * lists every block in VisceraBlocks.ALL, then the bile and plasma buckets.
 */
package com.pelnovex.binding.viscera.flesh;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * Setup hooks for the Viscera flesh content: sounds, blocks, the bile and
 * plasma fluids with their buckets, the game events, and the creative tab
 * entries.
 */
public final class FleshSetup {
    private FleshSetup() {}

    public static void init(final IEventBus modEventBus) {
        // Each is a static call, which makes Java initialize that class and so build its static
        // holders before later setup looks them up.
        FleshSounds.init();
        VisceraBlocks.init();
        VisceraFluids.init();
    }

    // --- events -----------------------------------------------------------

    public static void registerEvents() {
        // NeoForge infers the event type from the parameter of FleshEvents.onPlayerTick; this goes
        // on the game bus, not the mod bus handed to init.
        NeoForge.EVENT_BUS.addListener(FleshEvents::onPlayerTick);
    }

    // --- entities ---------------------------------------------------------

    public static void onAttributes(final EntityAttributeCreationEvent event) {}

    public static void onSpawnPlacements(final RegisterSpawnPlacementsEvent event) {}

    // --- networking -------------------------------------------------------

    public static void registerPayloads(final PayloadRegistrar registrar) {}

    // --- creative tab -----------------------------------------------------

    public static void creativeTab(final CreativeModeTab.Output output) {
        // The tab keeps the order entries are accepted in, so blocks appear in VisceraBlocks.ALL
        // order with the buckets last.
        for (final DeferredBlock<? extends Block> block : VisceraBlocks.ALL) output.accept((ItemLike) block.get());

        output.accept((ItemLike) VisceraFluids.BILE_BUCKET.get());
        output.accept((ItemLike) VisceraFluids.PLASMA_BUCKET.get());
    }
}
