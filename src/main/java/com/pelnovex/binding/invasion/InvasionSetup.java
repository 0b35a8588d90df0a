/*
 * Wires the invasion feature into the mod at start-up. It first loads the entity, sound and effect
 * holders, then adds payload and common-setup listeners on the mod bus and registers the event
 * handler and command on the game bus. Client-only setup runs only on a client distribution. The
 * two game rules are created inside queued common-setup work, so ON and REST are null until that
 * work has run.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.invasion.client.InvasionClientSetup;

import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class InvasionSetup {

    private InvasionSetup() {
    }

    public static void init(IEventBus modEventBus) {
        InvasionEntities.init();
        InvasionSounds.init();
        SoughtEffect.init();
        modEventBus.addListener(InvasionSetup::onPayloads);
        modEventBus.addListener(InvasionSetup::commonSetup);
        NeoForge.EVENT_BUS.register(new InvasionEvents());
        NeoForge.EVENT_BUS.addListener(InvasionCommand::register);
        // The check keeps the client setup class from being loaded on a dedicated server.
        if (FMLEnvironment.dist.isClient()) {
            InvasionClientSetup.init(modEventBus);
        }
    }

    private static void onPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads are registered as play-to-client only, under this registrar's version
        // string.
        PayloadRegistrar r = event.registrar("9");
        r.playToClient(InvasionPayload.TYPE, InvasionPayload.STREAM_CODEC,
                (payload, context) -> InvasionPayload.handle(payload, context));
        r.playToClient(NoisePayload.TYPE, NoisePayload.STREAM_CODEC,
                (payload, context) -> NoisePayload.handle(payload, context));
    }

    /**
     * These stay null until the queued work in commonSetup has registered the rules.
     */
    public static GameRules.Key<GameRules.BooleanValue> ON;
    public static GameRules.Key<GameRules.IntegerValue> REST;

    private static void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork moves the rule registration onto the main thread, after the parallel setup
        // work, because GameRules.register adds to one shared table.
        event.enqueueWork(() -> {
            // The off switch; on by default.
            ON = GameRules.register("oldOneInvasions", GameRules.Category.SPAWNING,
                    GameRules.BooleanValue.create(true));
            // Days of rest between invasions.
            REST = GameRules.register("invasionRestDays", GameRules.Category.SPAWNING,
                    GameRules.IntegerValue.create(4));
        });
    }

}
