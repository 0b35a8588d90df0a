package com.pelnovex.binding.spoils.client;

import com.pelnovex.binding.spoils.FirstdarkEntities;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client setup for the Firstdark set: renderers for the called star and the starburst on the mod
 * bus, and {@link FirstdarkClient}'s star-step input and logout reset on the game bus.
 */
public final class FirstdarkClientSetup {
    private FirstdarkClientSetup() {}

    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(FirstdarkClientSetup::registerRenderers);
        NeoForge.EVENT_BUS.addListener(FirstdarkClient::onInput);
        NeoForge.EVENT_BUS.addListener(FirstdarkClient::onLogout);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(FirstdarkEntities.CALLED_STAR.get(), CalledStarRenderer::new);
        event.registerEntityRenderer(FirstdarkEntities.STARBURST.get(), StarburstRenderer::new);
    }
}
