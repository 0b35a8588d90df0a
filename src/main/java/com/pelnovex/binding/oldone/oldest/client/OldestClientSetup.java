/*
 * Hooks the Oldest client side into NeoForge. Given the mod event bus, init subscribes three
 * registration handlers to it and six gameplay handlers to the global NeoForge bus, then sets
 * ChanterModel's conductor hook. Each registration handler runs when the mod bus fires its event.
 * Between them they bind two entity renderers, two block entity renderers, four particle sprite
 * sets and one GUI layer. init has to run before those events fire, or its handlers never see
 * them.
 */
package com.pelnovex.binding.oldone.oldest.client;

import com.pelnovex.binding.backofsky.kin.client.ChanterModel;
import com.pelnovex.binding.oldone.oldest.OldestBlocks;
import com.pelnovex.binding.oldone.oldest.OldestEntities;
import com.pelnovex.binding.oldone.oldest.OldestParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/** All the Oldest client wiring in one place: entity and block entity renderers, particle
 *  providers, the moment layer, the game event handlers, the chanter's conductor. */
public final class OldestClientSetup {
    private OldestClientSetup() {}

    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(OldestClientSetup::registerRenderers);
        modEventBus.addListener(OldestClientSetup::registerParticles);
        modEventBus.addListener(OldestClientSetup::registerGuiLayers);

        // Tick, music, camera, boss bar, sound and FOV events fire on the game bus, not the mod
        // bus, so these listeners attach there.
        NeoForge.EVENT_BUS.addListener(OldestClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(OldestClient::onSelectMusic);
        NeoForge.EVENT_BUS.addListener(OldestClient::onCameraAngles);
        NeoForge.EVENT_BUS.addListener(OldestClient::onBossBar);
        NeoForge.EVENT_BUS.addListener(ChantClient::onSoundSource);
        NeoForge.EVENT_BUS.addListener(OldestClient::onFov);

        // A static assignment, so every ChanterModel shares this one hook; calling init again only
        // reassigns the same reference.
        ChanterModel.conductor = ChantClient::playing;
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw casts drop the registered types' generic parameters so the constructor
        // references are accepted.
        event.registerEntityRenderer((EntityType) OldestEntities.OLDEST.get(), OldestRenderer::new);
        event.registerEntityRenderer((EntityType) OldestEntities.MOORING.get(), MooringRenderer::new);
        event.registerBlockEntityRenderer((BlockEntityType) OldestBlocks.PIPE_KEYS_ENTITY.get(), PipeKeysRenderer::new);
        event.registerBlockEntityRenderer((BlockEntityType) OldestBlocks.SLEEP_BELL_ENTITY.get(), SleepBellRenderer::new);
    }

    private static void registerParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet((ParticleType) OldestParticles.MOTE.get(), OldestParticleKinds.Mote.Provider::new);
        event.registerSpriteSet((ParticleType) OldestParticles.RING.get(), OldestParticleKinds.Ring.Provider::new);
        event.registerSpriteSet((ParticleType) OldestParticles.FLAKE.get(), OldestParticleKinds.Flake.Provider::new);
        event.registerSpriteSet((ParticleType) OldestParticles.HAZE.get(), OldestParticleKinds.Haze.Provider::new);
    }

    private static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // The layer id is binding:oldest_moments; OldestMoments.render draws each frame just after
        // the vanilla camera overlays.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                ResourceLocation.fromNamespaceAndPath("binding", "oldest_moments"), OldestMoments::render);
    }
}
