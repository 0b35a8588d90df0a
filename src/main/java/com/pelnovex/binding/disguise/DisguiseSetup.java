/*
 * Wires the corpse disguise into the mod. init loads the registry class so its deferred
 * registrations are made, registerEvents attaches the game-bus handlers, and registerPayloads
 * declares the two network messages. The attribute, spawn-placement and creative-tab hooks add
 * nothing.
 */
package com.pelnovex.binding.disguise;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class DisguiseSetup {
    private DisguiseSetup() {
    }

    public static void init(IEventBus modEventBus) {
        // The method being called is empty; calling it loads DisguiseRegistry, whose static fields
        // register the attachment, sounds and particle with the mod's deferred registers.
        DisguiseRegistry.init();
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(DisguiseEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(DisguiseEvents::onDamage);
        // High priority adds the stripped skin to the drop list before any normal-priority drop
        // listener sees that list.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, DisguiseEvents::onDrops);
        NeoForge.EVENT_BUS.addListener(DisguiseEvents::onClone);
        NeoForge.EVENT_BUS.addListener(DisguiseEvents::onLogin);
        NeoForge.EVENT_BUS.addListener(DisguiseEvents::onRespawn);
        NeoForge.EVENT_BUS.addListener(DisguiseEvents::onChangeDimension);
        NeoForge.EVENT_BUS.addListener(DisguiseEvents::onStartTracking);
        NeoForge.EVENT_BUS.addListener(DisguiseCommand::register);
        NeoForge.EVENT_BUS.addListener(DisguiseAi::onVisibility);
        NeoForge.EVENT_BUS.addListener(DisguiseAi::onChangeTarget);
        NeoForge.EVENT_BUS.addListener(DisguiseAi::onEnderManAnger);
        NeoForge.EVENT_BUS.addListener(DisguiseAi::onHurt);
        NeoForge.EVENT_BUS.addListener(DisguiseAi::onJoin);
    }

    public static void onAttributes(EntityAttributeCreationEvent event) {
    }

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
    }

    public static void registerPayloads(PayloadRegistrar registrar) {
        // The disguise sync travels server to client only, and the corpse key message travels
        // client to server only; each side handles just its own direction.
        registrar
                .playToClient(DisguisePayload.TYPE, DisguisePayload.STREAM_CODEC, DisguisePayload::handle)
                .playToServer(CorpseKeyPayload.TYPE, CorpseKeyPayload.STREAM_CODEC, CorpseKeyPayload::handle);
    }

    public static void creativeTab(CreativeModeTab.Output output) {
    }
}
