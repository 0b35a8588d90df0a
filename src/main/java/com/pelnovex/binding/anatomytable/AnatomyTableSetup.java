/*
 * Gathers common-side hooks for the anatomy table. init calls AnatomyTableBlocks.init and loads
 * the sound class. registerEvents adds the build command and a sneak right-click listener to the
 * game bus, and creativeTab contributes the table item. The remaining hooks are empty.
 */
package com.pelnovex.binding.anatomytable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registration hooks and server-side events for the anatomy table.
 */
public final class AnatomyTableSetup {
    private AnatomyTableSetup() {}

    public static void init(IEventBus modEventBus) {
        AnatomyTableBlocks.init();
        // The sound class's init is empty; calling it only forces the class to load, which runs
        // its static ModSounds.register calls.
        AnatomyTableSounds.init();
    }

    /** Registers listeners on the NeoForge event bus. */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(AnatomyTableCommand::register);
        NeoForge.EVENT_BUS.addListener(AnatomyTableSetup::onRightClickBlock);
    }

    /** Hands a sneaking, empty-handed main-hand right-click on the table
        straight to the block's own use handler. */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Any click that is not main-hand, not sneaking (secondary use), or made with an item in
        // hand returns here and keeps the default handling.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !event.getEntity().isSecondaryUseActive()
                || !event.getEntity().getMainHandItem().isEmpty()) return;
        if (event.getLevel().getBlockState(event.getPos())
                .is(AnatomyTableBlocks.ANATOMY_TABLE.get())) {
            // Sneaking normally makes the game skip the block's use handler; setting TRUE makes it
            // run anyway, but only when the clicked block is the anatomy table.
            event.setUseBlock(TriState.TRUE);
        }
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {}

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {}

    public static void registerPayloads(PayloadRegistrar registrar) {}

    public static void creativeTab(CreativeModeTab.Output output) {
        output.accept(AnatomyTableBlocks.ANATOMY_TABLE_ITEM.get());
    }
}
