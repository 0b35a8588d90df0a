/*
 * Registers the Firstdark arms' pieces on two buses. `init` takes the mod event bus and attaches
 * the payload registration and the client setup to it. On the game bus it registers the
 * `SlumberSplit` and `LevityLeap` handler objects, the `/darkarms` command, and the login and
 * respawn listeners, which push the lift timer to each player's client through
 * `FirstdarkArms.syncLift`.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.spoils.client.FirstdarkArmsClientSetup;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Wires in the Firstdark arms: sounds, entity types, payloads,
 * {@link SlumberSplit}'s and {@link LevityLeap}'s server events, and the command.
 */
public final class FirstdarkArmsSetup {

    private FirstdarkArmsSetup() {}

    public static void init(IEventBus modEventBus) {
        // The empty `init` makes the JVM load `FirstdarkArmsSounds`, so its static fields run
        // their `ModSounds.register` calls.
        FirstdarkArmsSounds.init();
        FirstdarkArmsEntities.init();
        modEventBus.addListener(FirstdarkArmsSetup::registerPayloads);
        // These are registered as instances, so their non-static subscribed methods are the ones
        // that receive events.
        NeoForge.EVENT_BUS.register(new SlumberSplit());
        NeoForge.EVENT_BUS.register(new LevityLeap());
        NeoForge.EVENT_BUS.addListener(FirstdarkArmsCommand::register);
        // Sync the lift timer to the client on join and on respawn.
        NeoForge.EVENT_BUS.addListener(FirstdarkArmsSetup::onLogin);
        NeoForge.EVENT_BUS.addListener(FirstdarkArmsSetup::onRespawn);
        // This is guarded by the physical side, so a dedicated server never loads the client setup
        // class.
        if (FMLEnvironment.dist.isClient()) {
            FirstdarkArmsClientSetup.init(modEventBus);
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The string is the payload protocol version that client and server compare when they
        // connect.
        PayloadRegistrar registrar = event.registrar("11");
        registrar.playToClient(SlumberSplitPayload.TYPE, SlumberSplitPayload.STREAM_CODEC,
                (payload, context) -> SlumberSplitPayload.handle(payload, context));
        // Of the four payloads, this is the only one that travels from client to server.
        registrar.playToServer(SlumberSwingPayload.TYPE, SlumberSwingPayload.STREAM_CODEC,
                (payload, context) -> SlumberSwingPayload.handle(payload, context));
        registrar.playToClient(FirstdarkArmsSync.TYPE, FirstdarkArmsSync.STREAM_CODEC,
                (payload, context) -> FirstdarkArmsSync.handle(payload, context));
        registrar.playToClient(FirstdarkShake.TYPE, FirstdarkShake.STREAM_CODEC,
                (payload, context) -> FirstdarkShake.handle(payload, context));
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The check keeps `syncLift` to server-side players, which it needs in order to send to a
        // client.
        if (event.getEntity() instanceof ServerPlayer player) {
            FirstdarkArms.syncLift(player);
        }
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FirstdarkArms.syncLift(player);
        }
    }
}
