/*
 * Sets up the Firstdark line from a single init call. Sounds and entities are set up first.
 * Payload registration is hooked onto the mod bus, and the powers and arms handlers go on the game
 * event bus. Client setup runs only on the client, and arms setup runs last.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.spoils.client.FirstdarkClientSetup;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Wires the Firstdark line together: sounds, entities, payloads, event handlers and client setup. */
public final class FirstdarkSetup {
    private FirstdarkSetup() {}

    public static void init(IEventBus modEventBus) {
        FirstdarkSounds.init();
        FirstdarkEntities.init();

        modEventBus.addListener(FirstdarkSetup::registerPayloads);

        NeoForge.EVENT_BUS.register(new FirstdarkPowers());
        NeoForge.EVENT_BUS.register(new FirstdarkArms());

        // This check keeps client-only setup, and the client classes it loads, off a dedicated
        // server.
        if (FMLEnvironment.dist.isClient()) {
            FirstdarkClientSetup.init(modEventBus);
        }

        FirstdarkArmsSetup.init(modEventBus);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Client and server compare this version string when the channel is set up.
        // StarStepPayload is accepted only from clients, and FirstdarkReadyPayload only from the
        // server.
        event.registrar("9")
                .playToServer(StarStepPayload.TYPE, StarStepPayload.STREAM_CODEC,
                        (payload, context) -> StarStepPayload.handle(payload, context))
                .playToClient(FirstdarkReadyPayload.TYPE, FirstdarkReadyPayload.STREAM_CODEC,
                        (payload, context) -> FirstdarkReadyPayload.handle(payload, context));
    }
}
