package com.pelnovex.binding.relic;

import com.pelnovex.binding.compat.CuriosCompat;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The relic system's registration and wiring hooks, gathered in one place.
 */
public final class RelicSetup {
    private RelicSetup() {}

    /** Mod bus — the DeferredRegisters. */
    public static void init(IEventBus modEventBus) {
        // Each call only loads its class. Loading runs the static registrations, which must happen
        // before the mod bus fires its register events.
        RelicItems.init();
        RelicComponents.init();
        RelicSounds.init();
    }

    /** The game bus — the relic event handlers and the command. */
    public static void registerEvents() {
        // Each handler is registered as an object, so only its non-static @SubscribeEvent methods
        // are picked up.
        NeoForge.EVENT_BUS.register(new RelicEvents());
        NeoForge.EVENT_BUS.register(new EndRelics());
        NeoForge.EVENT_BUS.register(new DeepRelics());
        NeoForge.EVENT_BUS.register(new VisceraRelics());
        NeoForge.EVENT_BUS.register(new CultRelics());
        NeoForge.EVENT_BUS.register(new TindalosFang());
        NeoForge.EVENT_BUS.addListener(RelicCommand::register);
        // With Curios present, unequipping is refused for stacks RelicEvents says hold on.
        CuriosCompat.guardUnequip(RelicEvents::holdsOn);
    }

    /** Attributes — the relics register none. */
    public static void onAttributes(EntityAttributeCreationEvent event) {}

    /** Spawn placements — no relic entities. */
    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {}

    /** The payloads — hover to the server, gaze to the client. */
    public static void registerPayloads(PayloadRegistrar registrar) {
        // The registrar returns itself, so both payloads go on one chain. Hover runs from client
        // to server and gaze from server to client.
        registrar.playToServer(RelicHoverPayload.TYPE, RelicHoverPayload.STREAM_CODEC, RelicHoverPayload::handle)
                .playToClient(RelicGazePayload.TYPE, RelicGazePayload.STREAM_CODEC, RelicGazePayload::handle);
    }

    /** The creative tab — every relic, in catalog order. */
    public static void creativeTab(CreativeModeTab.Output output) {
        // Tab order follows Relic.values(), which is the enum's declaration order.
        for (Relic relic : Relic.values()) {
            output.accept(relic.item());
        }
    }

    /** The creative tab's icon — the eyeless crown. */
    public static ItemStack tabIcon() {
        // Resolves the deferred item, so this is valid only after registration.
        return new ItemStack(RelicItems.EYELESS_CROWN.get());
    }
}
