/*
 * Static hooks for the Viscera realm's client side. Most of them register nothing. Two do work:
 * one binds the realm's sky effects to their key, and one gives the pit mote a particle provider.
 * registerClientEvents is separate from the others: it adds five VisceraClient handlers to the
 * NeoForge game bus rather than receiving a mod-bus event.
 */
package com.pelnovex.binding.viscera.realm;

import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.viscera.realm.client.VisceraClient;
import com.pelnovex.binding.viscera.realm.client.VisceraEffects;
import com.pelnovex.binding.viscera.realm.client.VisceraMoteParticle;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client registration for the Viscera realm.
 *
 * @see VisceraEffects
 */
public final class RealmClientSetup {
    private RealmClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // No renderers to register.
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // No layers to register.
    }

    public static void clientSetup(FMLClientSetupEvent event) {
        // Nothing to set up.
    }

    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        // The client looks up sky and fog rendering by the dimension type's effects key, so any
        // dimension whose type names VISCERA_EFFECTS is drawn by this VisceraEffects instance.
        event.register(ModDimensions.VISCERA_EFFECTS, new VisceraEffects());
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // No item tints.
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // No block tints.
    }

    /** Gives the viscera mote its sprite set. */
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // get() needs the particle type to be registered already, which it is by the time the
        // provider event fires. GreatPits sends these motes when a pit breathes, and this provider
        // is how the client turns each one into a VisceraMoteParticle.
        event.registerSpriteSet(RealmParticles.VISCERA_MOTE.get(), VisceraMoteParticle.Provider::new);
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // No client extensions to register.
    }

    /** Handlers for the NeoForge bus. */
    public static void registerClientEvents() {
        // addListener takes the event type from each method's parameter, so every VisceraClient
        // method is called only for its own event.
        NeoForge.EVENT_BUS.addListener(VisceraClient::onRenderFog);
        NeoForge.EVENT_BUS.addListener(VisceraClient::onFogColor);
        NeoForge.EVENT_BUS.addListener(VisceraClient::onRenderStage);
        NeoForge.EVENT_BUS.addListener(VisceraClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(VisceraClient::onRegisterClientCommands);
    }
}
