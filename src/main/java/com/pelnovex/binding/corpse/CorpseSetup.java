/*
 * Wires the corpse feature: init registers items, sounds and the flaying loot modifiers on the mod
 * bus, and registerEvents adds the game-bus listeners, including the tag-reload hook that clears
 * cached corpse guesses. The two tab methods fill creative tabs from CorpseKinds. The attribute,
 * spawn-placement and payload hooks have empty bodies.
 */
package com.pelnovex.binding.corpse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Wiring for the corpse feature. */
public final class CorpseSetup {
    private CorpseSetup() {}

    public static void init(IEventBus modEventBus) {
        CorpseItems.init();
        CorpseSounds.init();
        // The loot modifier register is tied to the mod bus here, so init must run while that bus
        // is still accepting registrations.
        Flaying.LOOT_MODIFIERS.register(modEventBus);
    }

    /** Registers the game-bus listeners. */
    public static void registerEvents() {
        // Registered as an instance, so the event bus finds its annotated listener methods on that
        // object.
        NeoForge.EVENT_BUS.register(new Flaying());
        NeoForge.EVENT_BUS.addListener(HollowCorpseItem::onAnvil);
        // Tag reloads invalidate the guessed kinds.
        NeoForge.EVENT_BUS.addListener(CorpseKinds::onTagsUpdated);
        NeoForge.EVENT_BUS.addListener(CorpseCommand::register);
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {
    }

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
    }

    public static void registerPayloads(PayloadRegistrar registrar) {
    }

    // ── inventory tabs ───────────────────────────────────────────────────

    /** Entries for the tools tab. */
    public static void creativeTab(CreativeModeTab.Output output) {
        output.accept(CorpseItems.FLAYING_KNIFE.get());
    }

    /** Every corpse, then every hollow corpse, then the brains, sorted by tier and name. */
    public static void corpsesTab(CreativeModeTab.Output output) {
        List<EntityType<?>> types = new ArrayList<>();
        // Calling hasCorpse for every registered type also guesses and caches a kind for each type
        // not in the table.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (CorpseKinds.hasCorpse(type)) types.add(type);
        }
        // get cannot return null here because the list holds only types that passed hasCorpse;
        // equal tiers are ordered by display name.
        types.sort(Comparator.comparingInt((EntityType<?> t) -> CorpseKinds.get(t).tier())
                .thenComparing(t -> t.getDescription().getString()));
        for (EntityType<?> type : types) {
            output.accept(CorpseItems.corpse(new CorpseData(type, new CompoundTag())));
        }
        for (EntityType<?> type : types) {
            output.accept(CorpseItems.hollow(new CorpseData(type, new CompoundTag())));
        }
        // The generic brain first, then one per type with a brain.
        output.accept(CorpseItems.brain(null));
        for (EntityType<?> type : types) {
            // Uses the same sorted list, so brain items follow the corpse order and skip types
            // whose kind has no brain.
            if (CorpseKinds.get(type).brain()) output.accept(CorpseItems.brain(type));
        }
    }
}
