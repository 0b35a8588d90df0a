/*
 * Registers seven entity types on ModEntities.ENTITY_TYPES. The builder lambdas run only when that
 * deferred register fires. init does nothing, and calling it from MotherSetup loads the class so
 * these static registrations take place.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Entity types for the Mother and everything that belongs to her fight.
 */
public final class MotherEntities {
	private MotherEntities() {
	}

	/**
	 * The type's own box is 1 by 1. An update interval of 1 sends her position every tick, and
	 * noSummon keeps the type out of the summon command.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MotherEntity>> MOTHER = ModEntities.ENTITY_TYPES.register(
			"mother",
			() -> EntityType.Builder.of(MotherEntity::new, MobCategory.MONSTER)
					.sized(1.0f, 1.0f)
					.eyeHeight(0.5f)
					.fireImmune()
					.noSummon()
					.clientTrackingRange(10)
					.updateInterval(1)
					.build("mother"));

	/**
	 * The 1.3 height is the one tie and middle() use to centre the cord on its anchor. A 20-tick
	 * interval is enough because the cord doesn't move after tie.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MotherCordEntity>> MOTHER_CORD = ModEntities.ENTITY_TYPES.register(
			"mother_cord",
			() -> EntityType.Builder.of(MotherCordEntity::new, MobCategory.MISC)
					.sized(1.5f, 1.3f)
					.fireImmune()
					.noSummon()
					.clientTrackingRange(10)
					.updateInterval(20)
					.build("mother_cord"));

	public static final DeferredHolder<EntityType<?>, EntityType<BirthSacEntity>> BIRTH_SAC = ModEntities.ENTITY_TYPES.register(
			"birth_sac",
			() -> EntityType.Builder.of(BirthSacEntity::new, MobCategory.MISC)
					.sized(1.2f, 1.2f)
					.fireImmune()
					.noSummon()
					.clientTrackingRange(8)
					.updateInterval(10)
					.build("birth_sac"));

	/**
	 * The only type here without fireImmune or noSummon and with the default update interval.
	 * MotherSetup.onAttributes gives it attributes.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BroodlingEntity>> BROODLING = ModEntities.ENTITY_TYPES.register(
			"broodling",
			() -> EntityType.Builder.of(BroodlingEntity::new, MobCategory.MONSTER)
					.sized(0.7f, 0.8f)
					.eyeHeight(0.55f)
					.clientTrackingRange(8)
					.build("broodling"));

	public static final DeferredHolder<EntityType<?>, EntityType<WombWoundEntity>> WOMB_WOUND = ModEntities.ENTITY_TYPES.register(
			"womb_wound",
			() -> EntityType.Builder.of(WombWoundEntity::new, MobCategory.MISC)
					.sized(2.0f, 3.6f)
					.fireImmune()
					.noSummon()
					.clientTrackingRange(10)
					.updateInterval(20)
					.build("womb_wound"));

	/** Not saved with the world. */
	public static final DeferredHolder<EntityType<?>, EntityType<WombCocoonEntity>> WOMB_COCOON = ModEntities.ENTITY_TYPES.register(
			"womb_cocoon",
			() -> EntityType.Builder.of(WombCocoonEntity::new, MobCategory.MISC)
					.sized(1.2f, 2.2f)
					.fireImmune()
					.noSummon()
					.noSave()
					.clientTrackingRange(8)
					.updateInterval(2)
					.build("womb_cocoon"));

	/** Not saved with the world. */
	public static final DeferredHolder<EntityType<?>, EntityType<AfterbirthEntity>> AFTERBIRTH = ModEntities.ENTITY_TYPES.register(
			"afterbirth",
			() -> EntityType.Builder.of(AfterbirthEntity::new, MobCategory.MISC)
					.sized(0.9f, 0.9f)
					.fireImmune()
					.noSummon()
					.noSave()
					.clientTrackingRange(8)
					.updateInterval(1)
					.build("afterbirth"));

	/**
	 * Empty; calling it loads the class.
	 */
	static void init() {
	}
}
