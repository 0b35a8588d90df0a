/*
 * Hooks the Viscera into mod startup. `init` calls each realm class's `init` and then hands the
 * chunk generator register to the mod bus. `registerEvents` puts a `RealmEvents` listener on the
 * game bus. The attribute, spawn-placement and payload hooks have empty bodies. `creativeTab` adds
 * the gullet item.
 */
package com.pelnovex.binding.viscera.realm;

import com.pelnovex.binding.viscera.realm.atmosphere.AtmosphereSounds;
import com.pelnovex.binding.viscera.realm.worldgen.RealmFeatures;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Mod-bus entry points for the Viscera. */
public final class RealmSetup {
    private RealmSetup() {}

    public static void init(IEventBus bus) {
        RealmBlocks.init();
        RealmSounds.init();
        AtmosphereSounds.init();
        RealmParticles.init();
        RealmFeatures.init();
        // Runs after `RealmFeatures.init()`, so that class has been loaded before its register is
        // attached to the bus.
        RealmFeatures.CHUNK_GENERATORS.register(bus);
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.register(new RealmEvents());
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {}

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {}

    public static void registerPayloads(PayloadRegistrar registrar) {}

    public static void creativeTab(CreativeModeTab.Output output) {
        // The holder's value is cast to `ItemLike` because that is what the creative output
        // accepts.
        output.accept((ItemLike) RealmBlocks.GULLET_ITEM.get());
    }
}
