/*
 * Registers Open Eye's two entity types on the shared deferred entity register: a large
 * fire-immune tear and a small arrow. The empty init() exists only so calling it loads the class
 * and runs these static registrations before the register fires.
 */
package com.pelnovex.binding.openeye;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The two entity types Open Eye owns. */
public final class OpenEyeEntities {
	private OpenEyeEntities() {
	}

	/**
	 * The tear is 6 wide by 4.2 tall. Clients track it out to 10 chunks, and it sends position
	 * updates every 40 ticks.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<EyeTearEntity>> EYE_TEAR =
			ModEntities.ENTITY_TYPES.register("eye_tear", () -> EntityType.Builder
					.<EyeTearEntity>of(EyeTearEntity::new, MobCategory.MISC)
					.sized(6.0f, 4.2f)
					.clientTrackingRange(10)
					.updateInterval(40)
					.fireImmune()
					.build("eye_tear"));

	public static final DeferredHolder<EntityType<?>, EntityType<SeekingArrow>> SEEKING_ARROW =
			ModEntities.ENTITY_TYPES.register("seeking_arrow", () -> EntityType.Builder
					.<SeekingArrow>of(SeekingArrow::new, MobCategory.MISC)
					.sized(0.5f, 0.5f)
					.eyeHeight(0.13f)
					.clientTrackingRange(4)
					.updateInterval(20)
					.build("seeking_arrow"));

	static void init() {
	}
}
