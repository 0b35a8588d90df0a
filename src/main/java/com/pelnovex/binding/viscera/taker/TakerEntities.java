/*
 * Registers the taker entity type with the mod's shared deferred entity register. It is a
 * misc-category 0.8-block cube, fire immune, never written to disk and not summonable by command.
 */
package com.pelnovex.binding.viscera.taker;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The taker's entity type, registered through {@link ModEntities#ENTITY_TYPES}.
 */
public final class TakerEntities {

    /**
     * The client tracks it within 10 chunks and receives position updates every 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TakerEntity>> TAKER =
            ModEntities.ENTITY_TYPES.register("taker",
                    () -> EntityType.Builder.of(TakerEntity::new, MobCategory.MISC)
                            .sized(0.8F, 0.8F)
                            .clientTrackingRange(10)
                            .updateInterval(20)
                            .fireImmune()
                            .noSave()
                            .noSummon()
                            .build("taker"));

    private TakerEntities() {}

    /** Loads this class so that {@link #TAKER} is registered. */
    static void init() {
    }
}
