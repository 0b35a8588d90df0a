/*
 * Registers seven invasion entity types on the shared ModEntities register. Every one is MISC
 * category, noSummon and fireImmune, with an update interval of 20 ticks; they differ in hitbox
 * size, client tracking range and whether they are saved. The builder lambdas run only when that
 * register fires, and only if this class has been loaded by then, which is what init() ensures. A
 * holder's get() can be used only after that registration.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Entity types of the invasions. None can be summoned by command; the lash and
 * the falling star are not saved with chunks.
 */
public final class InvasionEntities {
    private InvasionEntities() {}

    /**
     * The hitbox is 5 blocks wide and 5.4 tall. The tracking range of 12 counts chunks, so clients
     * track the eye within 192 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EarthEyeEntity>> EARTH_EYE =
            ModEntities.ENTITY_TYPES.register("earth_eye",
                    () -> EntityType.Builder.<EarthEyeEntity>of(EarthEyeEntity::new, MobCategory.MISC)
                            .sized(5.0f, 5.4f)
                            .noSummon()
                            .fireImmune()
                            .clientTrackingRange(12)
                            .updateInterval(20)
                            .build("earth_eye"));

    public static final DeferredHolder<EntityType<?>, EntityType<PoolArmEntity>> POOL_ARM =
            ModEntities.ENTITY_TYPES.register("pool_arm",
                    () -> EntityType.Builder.<PoolArmEntity>of(PoolArmEntity::new, MobCategory.MISC)
                            .sized(1.5f, 5.0f)
                            .noSummon()
                            .fireImmune()
                            .clientTrackingRange(12)
                            .updateInterval(20)
                            .build("pool_arm"));

    /**
     * noSave keeps the lash out of chunk data, so after an unload or a restart there is no lash
     * until code spawns another. Its tracking range of 8 chunks is the smallest of these types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PoolLashEntity>> POOL_LASH =
            ModEntities.ENTITY_TYPES.register("pool_lash",
                    () -> EntityType.Builder.<PoolLashEntity>of(PoolLashEntity::new, MobCategory.MISC)
                            .sized(1.2f, 0.5f)
                            .noSave()
                            .noSummon()
                            .fireImmune()
                            .clientTrackingRange(8)
                            .updateInterval(20)
                            .build("pool_lash"));

    /**
     * The id passed to register is the name saved entities refer to, so renaming it stops hearts
     * already saved under the old id from loading as this type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GraftedHeartEntity>> GRAFTED_HEART =
            ModEntities.ENTITY_TYPES.register("grafted_heart",
                    () -> EntityType.Builder.<GraftedHeartEntity>of(GraftedHeartEntity::new, MobCategory.MISC)
                            .sized(3.2f, 3.4f)
                            .noSummon()
                            .fireImmune()
                            .clientTrackingRange(12)
                            .updateInterval(20)
                            .build("grafted_heart"));

    public static final DeferredHolder<EntityType<?>, EntityType<HeartRootEntity>> HEART_ROOT =
            ModEntities.ENTITY_TYPES.register("heart_root",
                    () -> EntityType.Builder.<HeartRootEntity>of(HeartRootEntity::new, MobCategory.MISC)
                            .sized(1.8f, 1.7f)
                            .noSummon()
                            .fireImmune()
                            .clientTrackingRange(12)
                            .updateInterval(20)
                            .build("heart_root"));

    /**
     * Tracked from 16 chunks, the farthest of these types, so clients see the star from up to 256
     * blocks away.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SingingStarEntity>> SINGING_STAR =
            ModEntities.ENTITY_TYPES.register("singing_star",
                    () -> EntityType.Builder.<SingingStarEntity>of(SingingStarEntity::new, MobCategory.MISC)
                            .sized(3.0f, 4.4f)
                            .noSummon()
                            .fireImmune()
                            .clientTrackingRange(16)
                            .updateInterval(20)
                            .build("singing_star"));

    /**
     * Like the lash, it is not saved, so a falling star in a chunk that unloads is lost rather
     * than restored.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FallingStarEntity>> FALLING_STAR =
            ModEntities.ENTITY_TYPES.register("falling_star",
                    () -> EntityType.Builder.<FallingStarEntity>of(FallingStarEntity::new, MobCategory.MISC)
                            .sized(0.8f, 0.8f)
                            .noSave()
                            .noSummon()
                            .fireImmune()
                            .clientTrackingRange(12)
                            .updateInterval(20)
                            .build("falling_star"));

    /** Forces {@code <clinit>} so the registrations above run. */
    static void init() {
    }
}
