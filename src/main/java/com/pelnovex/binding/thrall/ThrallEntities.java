package com.pelnovex.binding.thrall;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The thrall's entity type: a raised corpse the size of a player. */
public final class ThrallEntities {
    private ThrallEntities() {}

    /**
     * MISC keeps thralls out of the natural spawn caps: they come only from raising, never from
     * spawning.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrallEntity>> THRALL =
            ModEntities.ENTITY_TYPES.register("thrall", () -> EntityType.Builder
                    .<ThrallEntity>of(ThrallEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F)
                    .eyeHeight(1.74F)
                    .clientTrackingRange(10)
                    .build("thrall"));

    /** Loads the class so the type is registered. */
    static void init() {}
}
