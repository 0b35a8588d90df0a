/*
 * Registers the client listeners for eldritch enchantments: tooltip and player-tick listeners on
 * the game bus, clearing of the known-inscription list on logout, and, during client setup, a book
 * model property plus entries in the ClientHooks reveal lists backed by LidlessClient.sees. init
 * must receive the mod event bus for clientSetup to be attached. The setup work goes through
 * enqueueWork, so it runs on the main thread rather than the event's thread.
 */
package com.pelnovex.binding.enchant.client;

import com.pelnovex.binding.client.ClientHooks;
import com.pelnovex.binding.enchant.Eldritch;

import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side wiring for eldritch enchantments: tooltips, the book model
 * property, the reveal hooks and clearing the known list on logout.
 */
public final class EnchantClientSetup {

    private EnchantClientSetup() {}

    /**
     * Property id that enchanted book model overrides can match as binding:eldritch, with value 1
     * or 0.
     */
    public static final ResourceLocation ELDRITCH_BOOK =
            ResourceLocation.fromNamespaceAndPath("binding", "eldritch");

    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(EnchantClientSetup::clientSetup);

        NeoForge.EVENT_BUS.addListener(EldritchTooltips::onTooltip);
        NeoForge.EVENT_BUS.addListener(ClingingClient::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(KnownClient::onLogOut);
    }

    private static void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // Lets enchanted book models switch when a stored enchantment is eldritch.
            ItemProperties.register(Items.ENCHANTED_BOOK, ELDRITCH_BOOK,
                    (stack, level, entity, seed) -> holdsEldritch(stack) ? 1.0F : 0.0F);

            // The casts pick the functional interface for the method reference and the lambda. The
            // colour function gives 0xF2E8D2 for entities that sees accepts and -1 for the rest.
            ClientHooks.EXTRA_REVEALS.add((Predicate<Entity>) LidlessClient::sees);
            ClientHooks.EXTRA_REVEAL_COLOURS.add((ToIntFunction<Entity>)
                    entity -> LidlessClient.sees(entity) ? 0xF2E8D2 : -1);
        });
    }

    /** Whether the stack stores any eldritch enchantment. */
    public static boolean holdsEldritch(ItemStack stack) {
        var stored = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        // Looks only at stored enchantments, not applied ones; it returns true on the first holder
        // that Eldritch.of maps.
        if (stored.isEmpty()) return false;
        for (var holder : stored.keySet()) {
            if (Eldritch.of(holder) != null) return true;
        }
        return false;
    }
}
