/*
 * Registers the rite tear entity type on the shared ModEntities register as a fire-immune 6-by-4.2
 * misc entity. It is tracked within 10 chunks and synced every 40 ticks.
 */
package com.pelnovex.binding.camp;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

// The camp's entities: the rite tear.
public final class CampEntities {
  private CampEntities() {}

  public static final DeferredHolder<EntityType<?>, EntityType<RiteTearEntity>>
      RITE_TEAR = ModEntities.ENTITY_TYPES.register("rite_tear", () ->
          EntityType.Builder.of(RiteTearEntity::new, MobCategory.MISC)
              .sized(6.0F, 4.2F)
              .clientTrackingRange(10)
              .updateInterval(40)
              .fireImmune()
              .build("rite_tear"));

  /**
   * Empty; calling it loads the class, so RITE_TEAR registers in time.
   */
  static void init() {}
}
