/*
 * Declares the Anglehound, Broodtree and Broodtree spit entity types in the shared ModEntities
 * register, plus spawn eggs for the two mobs in ModItems. Builder sizes are width then height in
 * blocks. The spit is a MISC entity that is tracked at a shorter range and updated every 10 ticks.
 * Calling init() loads the class, which runs these static registrations before the deferred
 * registers are attached.
 */
package com.pelnovex.binding.outer;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Entity types for the outer mobs and their projectile, plus spawn eggs for both mobs.
 */
public final class OuterEntities {

	private OuterEntities() {}

	public static final DeferredHolder<EntityType<?>, EntityType<HoundEntity>> HOUND = ModEntities.ENTITY_TYPES.register(
			"anglehound",
			() -> EntityType.Builder.of(HoundEntity::new, MobCategory.MONSTER)
					.sized(0.9f, 1.0f)
					.eyeHeight(0.62f)
					.clientTrackingRange(10)
					.build("anglehound"));

	public static final DeferredHolder<EntityType<?>, EntityType<YoungEntity>> YOUNG = ModEntities.ENTITY_TYPES.register(
			"broodtree",
			() -> EntityType.Builder.of(YoungEntity::new, MobCategory.MONSTER)
					.sized(2.0f, 4.4f)
					.eyeHeight(3.4f)
					.clientTrackingRange(10)
					.build("broodtree"));

	public static final DeferredHolder<EntityType<?>, EntityType<YoungSpitEntity>> YOUNG_SPIT = ModEntities.ENTITY_TYPES.register(
			"young_spit",
			() -> EntityType.Builder.<YoungSpitEntity>of(YoungSpitEntity::new, MobCategory.MISC)
					.sized(0.4f, 0.4f)
					.clientTrackingRange(4)
					.updateInterval(10)
					.build("young_spit"));

	/**
	 * The two integers are the egg's base and spot colours. Passing the holder rather than the
	 * type means the type is only looked up once it exists.
	 */
	public static final DeferredItem<DeferredSpawnEggItem> HOUND_SPAWN_EGG = ModItems.ITEMS.register("anglehound_spawn_egg",
			() -> new DeferredSpawnEggItem(OuterEntities.HOUND, 0x5B6674, 0xA9B7C4, new Item.Properties()));

	public static final DeferredItem<DeferredSpawnEggItem> YOUNG_SPAWN_EGG = ModItems.ITEMS.register("broodtree_spawn_egg",
			() -> new DeferredSpawnEggItem(OuterEntities.YOUNG, 0x161C14, 0x7E2A30, new Item.Properties()));

	static void init() {}
}
