package com.pelnovex.binding.unwoken.great.carillon;

import com.pelnovex.binding.backofsky.WhorlSpawns;
import com.pelnovex.binding.registry.ModCreativeTabs;
import com.pelnovex.binding.unwoken.great.carillon.client.CarillonClientSetup;
import com.pelnovex.binding.unwoken.well.WellBlocks;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Wires the Carillon into the mod: its entities, items and sounds, its attributes and tab entries,
 * its shake payload, the night encounters and the dawn, the events of its bell and clapper and of
 * the bells it throws, the {@code /carillon} command, its guardian spawn, and the client setup.
 */
public final class CarillonSetup {

    private CarillonSetup() {}

    public static void init(IEventBus modEventBus) {
        // These calls load the registering classes before the mod bus fires registry events.
        CarillonEntities.init();
        CarillonItems.init();
        CarillonSounds.init();

        modEventBus.addListener(CarillonSetup::onAttributes);
        modEventBus.addListener(CarillonSetup::onTabContents);
        modEventBus.addListener(CarillonSetup::onPayloads);

        NeoForge.EVENT_BUS.addListener(CarillonSetup::onServerTick);
        NeoForge.EVENT_BUS.addListener(CarillonSetup::onServerStopping);
        NeoForge.EVENT_BUS.addListener(CarillonBellPart::onCriticalHit);
        NeoForge.EVENT_BUS.addListener(ClapperItem::onAttack);
        NeoForge.EVENT_BUS.addListener(FallenBell::onTravel);
        NeoForge.EVENT_BUS.addListener(FallenBell::onLogout);
        NeoForge.EVENT_BUS.addListener(FallenBell::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(CarillonCommand::register);

        // Lets the Loft set a Carillon down as its guardian.
        WhorlSpawns.register(WhorlSpawns.GUARDIAN_CARILLON, CarillonSpawner::guardian);

        // Client-only classes are loaded only on the physical client.
        if (FMLEnvironment.dist.isClient()) {
            CarillonClientSetup.init(modEventBus);
        }
    }

    private static void onPayloads(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same version string.
        event.registrar("9").playToClient(CarillonShake.TYPE, CarillonShake.STREAM_CODEC, CarillonShake::handle);
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(CarillonEntities.CARILLON.get(), CarillonEntity.createAttributes().build());
    }

    /** Puts the spawn egg and the clapper after the great bell in the relics tab. */
    private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != ModCreativeTabs.RELICS.getKey()) return;
        ItemStack anchor = new ItemStack(WellBlocks.GREAT_BELL_ITEM.get());
        boolean placeAfter = event.getParentEntries().contains(anchor) && event.getSearchEntries().contains(anchor);
        for (ItemStack stack : new ItemStack[] {
                new ItemStack(CarillonEntities.CARILLON_SPAWN_EGG.get()),
                new ItemStack(CarillonItems.CLAPPER.get())}) {
            if (placeAfter) {
                event.insertAfter(anchor, stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                // Each new stack anchors the next, so the order is kept.
                anchor = stack;
            } else {
                event.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        CarillonSpawner.tick(event.getServer());
    }

    /** Static state outlives a server, so it is cleared for the next one. */
    private static void onServerStopping(ServerStoppingEvent event) {
        CarillonSpawner.clear();
    }
}
