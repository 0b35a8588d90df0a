/*
 * Wires the binding tiers into two buses. The attachment registry, payload registration and
 * creative-tab listener go on the mod bus, while four handler instances and the command listener
 * go on the game bus. The client-only setup is added when running on a client. The payload and tab
 * methods run later, when their events fire, and after chains the Crown items into the tab behind
 * the Heart Idol.
 */
package com.pelnovex.binding.binding;

import com.pelnovex.binding.binding.client.BindingTierClientSetup;
import com.pelnovex.binding.binding.crown.CrownBindings;
import com.pelnovex.binding.binding.crown.CrownBlocks;
import com.pelnovex.binding.binding.crown.CrownCurses;
import com.pelnovex.binding.binding.crown.CrownEffects;
import com.pelnovex.binding.binding.crown.CrownSounds;
import com.pelnovex.binding.binding.crown.Held;
import com.pelnovex.binding.fleshtier.FleshBlocks;
import com.pelnovex.binding.registry.ModCreativeTabs;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Hooks the binding tiers into the game: the Crown registries, the player attachment,
 * its network sync, the event handlers, the creative tab and the /bindingtier command.
 */
public final class BindingTierSetup {
    private BindingTierSetup() {}

    public static void init(IEventBus modEventBus) {
        CrownEffects.init();
        CrownBlocks.init();
        CrownSounds.init();

        TierKnowledge.ATTACHMENTS.register(modEventBus);
        modEventBus.addListener(BindingTierSetup::registerPayloads);
        modEventBus.addListener(BindingTierSetup::onTabContents);

        // Registered as instances, so the game bus binds their non-static @SubscribeEvent methods.
        NeoForge.EVENT_BUS.register(new TierKnowledge());
        NeoForge.EVENT_BUS.register(new CrownBindings());
        NeoForge.EVENT_BUS.register(new CrownCurses());
        NeoForge.EVENT_BUS.register(new Held());
        NeoForge.EVENT_BUS.addListener(BindingTierCommand::register);

        // BindingTierClientSetup is only reached on a physical client, so its classes are never
        // loaded on a dedicated server.
        if (FMLEnvironment.dist.isClient()) {
            BindingTierClientSetup.init(modEventBus);
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Registers protocol version "1". TierKnowledgePayload travels from server to client only,
        // and each received payload goes to its static handle.
        event.registrar("1").playToClient(
                TierKnowledgePayload.TYPE,
                TierKnowledgePayload.STREAM_CODEC,
                (payload, context) -> TierKnowledgePayload.handle(payload, context));
    }

    /** The Crown blocks follow the Heart Idol in the creative tab. */
    private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != ModCreativeTabs.MAIN.getKey()) return;
        after(event, FleshBlocks.HEART_IDOL_ITEM.get(),
                CrownBlocks.CROWNSTONE_ITEM.get(),
                CrownBlocks.IRISGLASS_SPIRE_ITEM.get(),
                CrownBlocks.FATHOM_SPIRE_ITEM.get(),
                CrownBlocks.HEARTSTRING_SPIRE_ITEM.get());
    }

    private static void after(
            BuildCreativeModeTabContentsEvent event,
            net.minecraft.world.level.ItemLike anchor,
            net.minecraft.world.level.ItemLike... items) {
        ItemStack at = new ItemStack(anchor);
        // The chain is only used when the Heart Idol is in both the parent tab and the search
        // entries. Otherwise every Crown item is appended at the end instead.
        boolean found = event.getParentEntries().contains(at)
                && event.getSearchEntries().contains(at);
        for (net.minecraft.world.level.ItemLike item : items) {
            ItemStack stack = new ItemStack(item);
            if (found) {
                event.insertAfter(at, stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                // Moving the anchor to each inserted stack keeps the given order: Crownstone goes
                // after the Heart Idol, Irisglass Spire after Crownstone, and so on.
                at = stack;
            } else {
                event.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        }
    }
}
