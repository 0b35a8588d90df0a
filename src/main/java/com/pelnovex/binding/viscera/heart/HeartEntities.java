/*
 * Registers the flesh rift's entity type as a six-by-4.2 miscellaneous, fire-immune entity, which
 * clients track within ten chunks and which is resent every forty ticks.
 */
package com.pelnovex.binding.viscera.heart;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class HeartEntities {
    private HeartEntities() {
    }

    /** The flesh rift (see {@link FleshRiftEntity}): six wide, 4.2 tall. */
    public static final DeferredHolder<EntityType<?>, EntityType<FleshRiftEntity>> FLESH_RIFT =
            ModEntities.ENTITY_TYPES.register("flesh_rift", () -> EntityType.Builder.of(FleshRiftEntity::new, MobCategory.MISC)
                    .sized(6.0F, 4.2F)
                    .clientTrackingRange(10)
                    .updateInterval(40)
                    .fireImmune()
                    .build("flesh_rift"));

    /**
     * Empty; calling it only loads the class, so the static register call above runs before the
     * registry is filled.
     */
    public static void init() {
    }
}
