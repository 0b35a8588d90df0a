/*
 * Static hooks for mod setup. init loads four registry classes so their static registrations run.
 * registerEvents adds two listeners to the game bus. onAttributes gives attribute sets to the
 * Mother and the broodling only. registerPayloads declares the network messages, and creativeTab
 * lists four items.
 */
package com.pelnovex.binding.oldone.mother;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Wires the Mother into the game.
 */
public final class MotherSetup {
	private MotherSetup() {
	}

	/**
	 * Loads the Mother's registry classes.
	 */
	public static void init(IEventBus modEventBus) {
		MotherBlocks.init();
		MotherEntities.init();
		MotherItems.init();
		MotherSounds.init();
	}

	/**
	 * Registers the Mother's listeners on the game event bus.
	 */
	public static void registerEvents() {
		// Each listener is registered as an instance, so NeoForge uses its non-static handler
		// methods.
		NeoForge.EVENT_BUS.register(new WombEvents());
		NeoForge.EVENT_BUS.register(new WombBile());
	}

	public static void onAttributes(EntityAttributeCreationEvent event) {
		event.put(MotherEntities.MOTHER.get(), MotherEntity.createAttributes().build());
		event.put(MotherEntities.BROODLING.get(), BroodlingEntity.createAttributes().build());
	}

	/**
	 * No spawn placements are registered.
	 */
	public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
	}

	public static void registerPayloads(PayloadRegistrar registrar) {
		// Three payloads go from server to client, and StrugglePayload goes from client to server.
		// Each call returns the registrar, which lets them chain.
		registrar.playToClient(AbsorbPayload.TYPE, AbsorbPayload.STREAM_CODEC,
						(payload, context) -> AbsorbPayload.handle(payload, context))
				.playToClient(WombFadePayload.TYPE, WombFadePayload.STREAM_CODEC,
						(payload, context) -> WombFadePayload.handle(payload, context))
				.playToClient(StillPayload.TYPE, StillPayload.STREAM_CODEC,
						(payload, context) -> StillPayload.handle(payload, context))
				.playToServer(StrugglePayload.TYPE, StrugglePayload.STREAM_CODEC,
						(payload, context) -> StrugglePayload.handle(payload, context));
	}

	public static void creativeTab(CreativeModeTab.Output output) {
		// Items appear in the tab in the order they are accepted.
		output.accept(MotherItems.STILL_HEART.get());
		output.accept(MotherItems.BROOD_SAC.get());
		output.accept(MotherBlocks.STILLED_FLESH_ITEM.get());
		output.accept(MotherItems.BROODLING_SPAWN_EGG.get());
	}
}
