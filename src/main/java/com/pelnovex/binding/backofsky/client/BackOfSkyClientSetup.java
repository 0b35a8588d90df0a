/*
 * Wires up the client side of the dimension. init adds three listeners on the mod event bus, which
 * register the dimension effects, the two particle providers and the door socket renderer when
 * their events fire. It adds six listeners on the game event bus for ticking, sounds, render
 * stages, logout, fog and fog colour, and sets the door socket's static client ticker. init has to
 * run before those registration events are posted, or these listeners miss them.
 */
package com.pelnovex.binding.backofsky.client;

import com.pelnovex.binding.backofsky.WhorlBlocks;
import com.pelnovex.binding.backofsky.WhorlParticles;
import com.pelnovex.binding.backofsky.door.DoorSocketBlockEntity;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only wiring: dimension effects, particles, block-entity renderers, client ticker. */
public final class BackOfSkyClientSetup {
    private BackOfSkyClientSetup() {}

    /**
     * Dimension effects id under which WhorlEffects is registered; a dimension type naming this id
     * gets the custom sky, fog and lightmap.
     */
    public static final ResourceLocation EFFECTS = ResourceLocation.fromNamespaceAndPath("binding",
            "back_of_the_sky");

    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(BackOfSkyClientSetup::registerDimensionEffects);
        modEventBus.addListener(BackOfSkyClientSetup::registerParticles);
        modEventBus.addListener(BackOfSkyClientSetup::registerRenderers);
        NeoForge.EVENT_BUS.addListener(WhorlClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(WhorlClient::onPlaySound);
        NeoForge.EVENT_BUS.addListener(WhorlClient::onRenderStage);
        NeoForge.EVENT_BUS.addListener(WhorlClient::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(WhorlEffects::onRenderFog);
        NeoForge.EVENT_BUS.addListener(WhorlEffects::onFogColor);
        DoorSocketBlockEntity.clientTicker = WhorlClient::socketTick;
    }

    private static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent e) {
        e.register(EFFECTS, new WhorlEffects());
    }

    private static void registerParticles(RegisterParticleProvidersEvent e) {
        // The raw ParticleType casts let the registered types pass the generic check against each
        // provider's particle type.
        e.registerSpriteSet((ParticleType) WhorlParticles.MOTE.get(), WhorlMoteParticle.Provider::new);
        e.registerSpriteSet((ParticleType) WhorlParticles.DUST.get(), WhorlDustParticle.Provider::new);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer((BlockEntityType) WhorlBlocks.DOOR_SOCKET_ENTITY.get(), DoorSocketRenderer::new);
    }
}
