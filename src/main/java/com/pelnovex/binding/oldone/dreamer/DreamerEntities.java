/*
 * Queues the Old One's three entity types on the mod's deferred entity-type register: the Old One
 * itself, the dream-cord knots and the Dreamed. The static holders are created when the class
 * loads, and init exists so that calling it forces that load before the register runs. All three
 * are marked noSummon, so /summon won't offer them. Knots and the Dreamed are also noSave, so they
 * are never written with their chunk. Tracking updates are sent every tick for the Old One, every
 * 2 for the Dreamed and every 20 for knots.
 */
package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Old One's entity types. This class only registers them.
 */
public final class DreamerEntities {
    private DreamerEntities() {}

    /** The Old One. */
    public static final DeferredHolder<EntityType<?>, EntityType<DreamerEntity>> DREAMER =
        ModEntities.ENTITY_TYPES.register("dreamer",
            () -> EntityType.Builder.of(DreamerEntity::new, MobCategory.MONSTER)
                .sized(1.0f, 1.0f)
                .eyeHeight(0.5f)
                .fireImmune().noSummon()
                .clientTrackingRange(10).updateInterval(1)
                .build("dreamer"));

    /** A knot of the dream-cord. */
    public static final DeferredHolder<EntityType<?>, EntityType<DreamCordEntity>> DREAM_CORD =
        ModEntities.ENTITY_TYPES.register("dream_cord",
            () -> EntityType.Builder.of(DreamCordEntity::new, MobCategory.MISC)
                .sized(1.2f, 1.2f).eyeHeight(0.6f)
                .fireImmune().noSummon().noSave()
                .clientTrackingRange(10).updateInterval(20)
                .build("dream_cord"));

    /** The Dreamed. */
    public static final DeferredHolder<EntityType<?>, EntityType<DreamedEntity>> DREAMED =
        ModEntities.ENTITY_TYPES.register("dreamed",
            () -> EntityType.Builder.of(DreamedEntity::new, MobCategory.MISC)
                .sized(0.6f, 1.8f).eyeHeight(1.62f)     // player-shaped
                .noSummon().noSave()
                .clientTrackingRange(10).updateInterval(2)
                .build("dreamed"));

    /** Forces class initialization so the entries above are registered. */
    static void init() {}
}
