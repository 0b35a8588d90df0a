package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.backofsky.client.BackOfSkyClientSetup;
import com.pelnovex.binding.oldone.mother.MotherItems;
import com.pelnovex.binding.registry.ModCreativeTabs;
import com.pelnovex.binding.viscera.realm.AbyssKeep;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Wires the Whorl into the game: its blocks, sounds and particles, the sky packet, the
 * rules and command hooks, the Abyss-Keep descriptor, the client setup, and its items on the
 * creative tab.
 */
public final class BackOfSkySetup {

    private BackOfSkySetup() {
    }

    // ── MOD BUS: registries, payloads, tab contents; game bus: rules and command ─────────────────
    public static void init(IEventBus modBus) {
        WhorlBlocks.init();
        WhorlSounds.init();
        WhorlParticles.init();

        modBus.addListener(BackOfSkySetup::registerPayloads);
        modBus.addListener(BackOfSkySetup::onTabContents);

        NeoForge.EVENT_BUS.register(new WhorlRules());
        NeoForge.EVENT_BUS.addListener(WhorlCommand::register);

        AbyssKeep.register(WhorlRules.KEEP);

        // The client setup runs only on a client distribution; a dedicated server skips it.
        if (FMLEnvironment.dist.isClient()) BackOfSkyClientSetup.init(modBus);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar's version string; client and server must register these payloads under the
        // same one.
        PayloadRegistrar r = event.registrar("9");
        r.playToClient(WhorlSkyPayload.TYPE, WhorlSkyPayload.STREAM_CODEC, WhorlSkyPayload::handle);
    }

    // ── creative tab: the Whorl's blocks in their tab order ──────────────────────────────────────
    private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
        // Only the relics tab takes the Whorl's blocks; every other tab's event returns here.
        if (event.getTabKey() != ModCreativeTabs.RELICS.getKey()) return;

        // file the blocks right after the Broodling spawn egg when it is in both the tab and the
        // search list; otherwise append them at the end
        ItemStack tail = new ItemStack(MotherItems.BROODLING_SPAWN_EGG.get());
        // insertAfter places into both the tab and the search list, so the anchor has to be
        // present in both before it is used.
        boolean after = event.getParentEntries().contains(tail) && event.getSearchEntries().contains(tail);
        for (var holder : WhorlBlocks.tabOrder()) {
            ItemStack stack = new ItemStack(holder.get());
            if (after) {
                event.insertAfter(tail, stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                // Each block becomes the next anchor, so the blocks keep tabOrder's sequence
                // instead of landing in reverse.
                tail = stack;
            } else {
                event.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        }
    }
}
