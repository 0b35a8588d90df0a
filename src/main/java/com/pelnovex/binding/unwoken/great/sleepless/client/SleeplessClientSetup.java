package com.pelnovex.binding.unwoken.great.sleepless.client;

import com.pelnovex.binding.client.ClientHooks;
import com.pelnovex.binding.unwoken.great.sleepless.SleeplessEntities;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only wiring for the Sleepless: renderers for the body, the needle and
 * the pin, the pinned-eye sight, and the stand-in ticking.
 */
public final class SleeplessClientSetup {

    private SleeplessClientSetup() {
    }

    /**
     * This must be called with the mod event bus before renderer and setup events fire, or none of
     * these listeners run. Client tick events are posted on the NeoForge game bus, so the two tick
     * listeners go there.
     */
    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(SleeplessClientSetup::registerRenderers);
        modEventBus.addListener(SleeplessClientSetup::registerLayers);
        modEventBus.addListener(SleeplessClientSetup::clientSetup);
        NeoForge.EVENT_BUS.addListener(SleeperSight::onClientTick);
        NeoForge.EVENT_BUS.addListener(SleeplessStandIn::onClientTick);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SleeplessEntities.SLEEPLESS.get(), SleeplessRenderer::new);
        event.registerEntityRenderer(SleeplessEntities.NEEDLE.get(), NeedleRenderer::new);
        event.registerEntityRenderer(SleeplessEntities.PIN.get(), PinRenderer::new);
    }

    private static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Both layers must be defined here, because SleeplessRenderer's constructor bakes
        // SleeplessModel.LAYER when renderers are built.
        event.registerLayerDefinition(SleeplessModel.LAYER, SleeplessLayers::sleepless);
        event.registerLayerDefinition(SleeplessModel.PIN_LAYER, SleeplessLayers::pin);
    }

    private static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the lambda on the main thread rather than a parallel setup thread, so
        // the shared hook lists are not changed concurrently.
        event.enqueueWork(() -> {
            ClientHooks.EXTRA_REVEALS.add(SleeperSight::sees);
            // Gives -1 when sees is false, so only a revealed sleeper gets the OUTLINE colour.
            ClientHooks.EXTRA_REVEAL_COLOURS.add(entity -> SleeperSight.sees(entity)
                    ? SleeperSight.OUTLINE : -1);
        });
    }
}
