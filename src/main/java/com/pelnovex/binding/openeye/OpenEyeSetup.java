package com.pelnovex.binding.openeye;

import com.pelnovex.binding.registry.ModCreativeTabs;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.DispenserBlock;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Wires the open eye into the mod: registries, network payload, creative-tab
 * entries, events, command and game rule.
 */
public final class OpenEyeSetup {

    private OpenEyeSetup() {}

    /** Game rule holding the open eye's chance. */
    public static GameRules.Key<GameRules.IntegerValue> CHANCE;

    public static void init(IEventBus modEventBus) {
        OpenEyeSounds.init();
        OpenEyeEntities.init();
        OpenEyeItems.init();

        modEventBus.addListener(OpenEyeSetup::onPayloads);
        modEventBus.addListener(OpenEyeSetup::onTabContents);
        modEventBus.addListener(OpenEyeSetup::commonSetup);

        NeoForge.EVENT_BUS.register(new OpenEyeEvents());
        NeoForge.EVENT_BUS.addListener(OpenEyeCommand::register);
    }

    private static void onPayloads(RegisterPayloadHandlersEvent event) {
        // Peers that register a different version string for this channel are refused. Raise it
        // whenever the payload's wire layout changes.
        event.registrar("9").playToClient(
                OpenEyePayload.TYPE,
                OpenEyePayload.STREAM_CODEC,
                OpenEyePayload::handle
        );
    }

    /**
     * Places the Skylash and the seeking arrow right after the cloudberry
     * tart; when the tart isn't listed, they are appended to the tab instead.
     */
    private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
        // Only the surface tab gets these items.
        if (event.getTabKey() != ModCreativeTabs.SURFACE.getKey()) return;
        ItemStack anchor = new ItemStack(ModItems.CLOUDBERRY_TART.get());
        // insertAfter needs the anchor in every list it targets, and the entries use both parent
        // and search tabs. So the tart must be in both.
        boolean beside = event.getParentEntries().contains(anchor) && event.getSearchEntries().contains(anchor);

        ItemStack skylash = new ItemStack(OpenEyeItems.SKYLASH.get());
        ItemStack arrow = new ItemStack(OpenEyeItems.SEEKING_ARROW.get());

        if (beside) {
            event.insertAfter(anchor, skylash, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            // Inserting after the Skylash keeps the order tart, Skylash, arrow.
            event.insertAfter(skylash, arrow, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        } else {
            event.accept(skylash, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(arrow, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        // Common setup can run off the main thread. The game-rule and dispenser registrations are
        // queued to run on it.
        event.enqueueWork(() -> {
            CHANCE = GameRules.register("openEyeChance", GameRules.Category.MISC,
                    GameRules.IntegerValue.create(10));

            // Dispensers shoot seeking arrows as projectiles instead of dropping them.
            DispenserBlock.registerProjectileBehavior(OpenEyeItems.SEEKING_ARROW.get());
        });
    }
}
