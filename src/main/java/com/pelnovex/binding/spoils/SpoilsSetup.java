package com.pelnovex.binding.spoils;

import com.pelnovex.binding.registry.ModCreativeTabs;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registration and event wiring for the spoils.
 */
public final class SpoilsSetup {

	private SpoilsSetup() {
	}

	/** Registers the spoils' content and the creative tab listener. */
	public static void init(IEventBus modBus) {
		// Sounds and materials load before items. The armour materials read the equip sound
		// holders from SpoilsSounds.
		SpoilsSounds.init();
		SpoilsMaterials.init();
		SpoilsItems.init();

		SpoilsEntities.init();
		FirstdarkSetup.init(modBus);

		// Only the relics tab is filled, in onTabContents.
		modBus.addListener(SpoilsSetup::onTabContents);
	}

	/** Registers the spoils' game events and command. */
	public static void registerEvents() {
		// The command holds the same instance that is registered on the bus, so it sees the state
		// that the events build up.
		var irisglass = new IrisglassPowers();
		SpoilsCommand.irisglass = irisglass;
		NeoForge.EVENT_BUS.register(irisglass);
		NeoForge.EVENT_BUS.register(new FathomPowers());
		NeoForge.EVENT_BUS.register(new HeartstringPowers());
		NeoForge.EVENT_BUS.register(new SpoilsEvents());
		NeoForge.EVENT_BUS.addListener(SpoilsCommand::register);
	}

	/** Empty hook for entity attributes. */
	public static void onAttributes(EntityAttributeCreationEvent event) {
	}

	/** Empty hook for spawn placements. */
	public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
	}

	/** Registers the client-bound payloads of the spoils. */
	public static void registerPayloads(PayloadRegistrar registrar) {
		registrar.playToClient(SensePayload.TYPE, SensePayload.STREAM_CODEC, SensePayload::handle)
			.playToClient(ReadyPayload.TYPE, ReadyPayload.STREAM_CODEC, ReadyPayload::handle)
			.playToClient(InkPayload.TYPE, InkPayload.STREAM_CODEC, InkPayload::handle);
	}

	/** Adds every spoil item to the given tab output. */
	public static void creativeTab(CreativeModeTab.Output output) {
		SpoilsItems.ALL.forEach(item -> output.accept(item.get()));
	}

	private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
		// ResourceKey instances are interned, so == is enough to compare the tab keys.
		if (event.getTabKey() == ModCreativeTabs.RELICS.getKey()) {
			creativeTab(event);
		}
	}
}
