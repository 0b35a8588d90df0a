/*
 * Wires the lantern feature in at startup: it registers blocks, components, sounds and particles,
 * hooks event and command handlers on the game bus, and runs client setup only on a client.
 */
package com.pelnovex.binding.lantern;

import com.pelnovex.binding.lantern.client.LanternClientSetup;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class LanternSetup {

	private LanternSetup() {
	}

	public static void init(IEventBus modEventBus) {
		LanternBlocks.init();
		LanternComponents.init();
		LanternSounds.init();
		LanternParticles.init();

		modEventBus.addListener(LanternSetup::onPayloads);

		NeoForge.EVENT_BUS.register(new LanternEvents());
		NeoForge.EVENT_BUS.addListener(LanternCommand::register);

		if (FMLEnvironment.dist.isClient())
			LanternClientSetup.init(modEventBus);
	}

	private static void onPayloads(RegisterPayloadHandlersEvent event) {
		// Payloads are registered under version "1", and the guide payload is only sent from
		// server to client.
		PayloadRegistrar r = event.registrar("1");
		r.playToClient(LanternGuidePayload.TYPE, LanternGuidePayload.STREAM_CODEC,
				(p, ctx) -> LanternGuidePayload.handle(p, ctx));
	}
}
