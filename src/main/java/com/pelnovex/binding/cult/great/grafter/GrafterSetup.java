/*
 * Hooks the Grafter into the mod when init is handed the mod event bus. init first calls the
 * entity, item and sound init methods and starts the grudge listener. It then adds four mod-bus
 * listeners (attributes, spawn placement, creative tab contents, the network payload) and eight
 * game-bus listeners from the Grafter's event, item and command classes. The client setup is added
 * only when the physical side is the client.
 */
package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.cult.CultEntities;
import com.pelnovex.binding.cult.great.grafter.client.GrafterClientSetup;
import com.pelnovex.binding.registry.ModCreativeTabs;
import com.pelnovex.binding.relic.RelicItems;

import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The Grafter's wiring: registers, mod-bus listeners (attributes, spawn placement, the creative tab,
 * the payload), game-bus listeners, and the client setup on the physical client only.
 */
public final class GrafterSetup {

	/**
	 * Never instantiated; everything here is static.
	 */
	private GrafterSetup() {
	}

	public static void init(IEventBus modEventBus) {
		GrafterEntities.init();
		GrafterItems.init();
		// GrafterSounds.init has an empty body, so this call only makes that class initialize now,
		// running its register calls during setup.
		GrafterSounds.init();
		GrafterGrudges.listen();
		modEventBus.addListener(GrafterSetup::onAttributes);
		modEventBus.addListener(GrafterSetup::onSpawnPlacements);
		modEventBus.addListener(GrafterSetup::onTabContents);
		modEventBus.addListener(GrafterSetup::onPayloads);

		NeoForge.EVENT_BUS.addListener(GrafterEvents::onServerTick);
		// Lowest priority with receiveCanceled set to true: this runs after every other listener
		// of the event, and it still sees events those listeners canceled.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, GrafterEvents::onChangeTarget);
		NeoForge.EVENT_BUS.addListener(GrafterEvents::onDeath);
		NeoForge.EVENT_BUS.addListener(GrafterEvents::onJoin);
		NeoForge.EVENT_BUS.addListener(GrafterNeedleItem::onInteract);
		NeoForge.EVENT_BUS.addListener(GrafterEvents::onDamaged);
		NeoForge.EVENT_BUS.addListener(GrafterEvents::onServerStopping);
		NeoForge.EVENT_BUS.addListener(GrafterCommand::register);

		// Keeps the client setup from being called on a dedicated server.
		if (FMLEnvironment.dist.isClient()) {
			GrafterClientSetup.init(modEventBus);
		}
	}

	private static void onPayloads(RegisterPayloadHandlersEvent event) {
		event.registrar("1")
				.playToClient(GrafterSkinPayload.TYPE, GrafterSkinPayload.STREAM_CODEC,
						GrafterSkinPayload::handle);
	}

	private static void onAttributes(EntityAttributeCreationEvent event) {
		event.put(GrafterEntities.GRAFTER.get(), GrafterEntity.createAttributes().build());
	}

	private static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any placement already registered for the Grafter type. Spawns must be
		// on the ground, at the height given by the heightmap that ignores leaves.
		event.register(GrafterEntities.GRAFTER.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, GrafterEntity::checkSpawnRules,
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/** Place the egg after the priest's egg, and the needle after the mask, in the creative menu. */
	private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
		// Tab keys are compared by reference, and every tab except the relics tab is left
		// unchanged.
		if (event.getTabKey() != ModCreativeTabs.RELICS.getKey()) {
			return;
		}
		after(event, CultEntities.FLESH_WED_PRIEST_SPAWN_EGG.get(), GrafterEntities.GRAFTER_SPAWN_EGG.get());
		after(event, RelicItems.FLESH_WED_MASK.get(), GrafterItems.GRAFTER_NEEDLE.get());
	}

	/** Insert {@code items} in order after {@code anchor}, or append them if the anchor isn't listed. */
	private static void after(BuildCreativeModeTabContentsEvent event, ItemLike anchor, ItemLike... items) {
		ItemStack previous = new ItemStack(anchor);
		// The anchor counts only if it is in both the tab list and the search list. Otherwise
		// every item is appended at the end instead.
		boolean present = event.getParentEntries().contains(previous) && event.getSearchEntries().contains(previous);
		for (ItemLike item : items) {
			ItemStack next = new ItemStack(item);
			if (present) {
				event.insertAfter(previous, next, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
				// Chaining on the last inserted stack keeps the given order: anchor A with items
				// X, Y gives A, X, Y, not A, Y, X.
				previous = next;
			} else {
				event.accept(next, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
			}
		}
	}
}
