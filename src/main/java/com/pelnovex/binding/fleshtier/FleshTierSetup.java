/*
 * Entry points for the flesh tier. init loads the registration holder classes so their deferred
 * registers gain entries. registerEvents puts the tier's listeners and command on the game bus.
 * creativeTab lists the heart idol. The other handlers do nothing.
 */
package com.pelnovex.binding.fleshtier;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registration and event hookup for the flesh tier. */
public final class FleshTierSetup {
	private FleshTierSetup() {}

	public static void init(IEventBus modEventBus) {
		// Each call only loads a class, so this must run before the deferred registers fire.
		FleshEffects.init();
		FleshBlocks.init();
		FleshTierSounds.init();
		FleshParticles.init();
		ShedCurse.init();
	}

	public static void registerEvents() {
		// FleshBindings and Shedding are registered as instances, so their non-static subscribed
		// methods become listeners.
		NeoForge.EVENT_BUS.register(new FleshBindings());
		NeoForge.EVENT_BUS.register(new Shedding());
		NeoForge.EVENT_BUS.addListener(FleshTierCommand::register);
	}

	public static void onAttributes(EntityAttributeCreationEvent event) {}

	public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {}

	public static void registerPayloads(PayloadRegistrar registrar) {}

	public static void creativeTab(CreativeModeTab.Output output) {
		output.accept(FleshBlocks.HEART_IDOL_ITEM.get());
	}
}
