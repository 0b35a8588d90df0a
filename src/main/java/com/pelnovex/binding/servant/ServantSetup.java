package com.pelnovex.binding.servant;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Common setup for the Servant: registrations, game-bus listeners, attributes and creative tab
 * entries.
 */
public final class ServantSetup {
    private ServantSetup() {
    }

    /** Loads the registration classes so their deferred entries are created. */
    public static void init(IEventBus modEventBus) {
        // Each call only loads its class. The static fields there do the actual registering, and
        // must run before the registries close.
        ServantEntities.init();
        ServantItems.init();
        ServantSounds.init();
        ServantComponents.init();
    }

    /** Registers the Servant's game-bus listeners and its command. */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.register(new ServantEvents());
        // The event type for the command listener is taken from ServantCommand.register's
        // parameter.
        NeoForge.EVENT_BUS.addListener(ServantCommand::register);
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {
        // Every living type needs its attribute set supplied here before an entity of that type
        // can be created.
        event.put(ServantEntities.EYELING.get(), EyelingEntity.createAttributes().build());
        event.put(ServantEntities.VOIDWING.get(), VoidwingEntity.createAttributes().build());
    }

    // Neither servant spawns naturally.
    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
    }

    public static void registerPayloads(PayloadRegistrar registrar) {
    }

    public static void creativeTab(CreativeModeTab.Output output) {
        // Entries appear in the tab in the order accepted.
        output.accept(ServantItems.VOIDWING_WHISTLE.get());
        output.accept(ServantEntities.EYELING_SPAWN_EGG.get());

        output.accept(ServantEntities.VOIDWING_SPAWN_EGG.get());

    }
}
