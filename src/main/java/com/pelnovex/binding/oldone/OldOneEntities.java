/*
 * Registers the entity types of the gatekeeper fight with the shared deferred register in
 * ModEntities. The holders resolve only once that register fires, and calling `init()` early makes
 * sure this class has loaded first. The gatekeeper is a MONSTER, while its echo, globe and snare
 * are MISC. `noSummon` keeps all but the globe out of `/summon`, and `noSave` keeps the echo and
 * snare out of chunk saves. Tracking ranges are counted in chunks.
 */
package com.pelnovex.binding.oldone;

import com.pelnovex.binding.oldone.yog.YogEchoEntity;
import com.pelnovex.binding.oldone.yog.YogGlobeEntity;
import com.pelnovex.binding.oldone.yog.YogSnareEntity;
import com.pelnovex.binding.oldone.yog.YogSothothEntity;
import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Holds only static holders and is never instantiated.
 */
public final class OldOneEntities {

    private OldOneEntities() {}

    /**
     * `noSummon` means the boss cannot be made with `/summon` and appears only through code such
     * as `YogSothothEntity.open`. It has no `noSave`, so it is written with its chunk.
     * `updateInterval(1)` sends its movement to clients every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<YogSothothEntity>> YOG_SOTHOTH =
            ModEntities.ENTITY_TYPES.register("gatekeeper",
                    () -> EntityType.Builder.of(YogSothothEntity::new, MobCategory.MONSTER)
                            .sized(1.0F, 1.0F)
                            .eyeHeight(0.5F)
                            .fireImmune()
                            .noSummon()
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .build("gatekeeper"));

    /**
     * `noSave` means echoes are never written to disk and vanish when their chunk unloads.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<YogEchoEntity>> YOG_ECHO =
            ModEntities.ENTITY_TYPES.register("gatekeeper_echo",
                    () -> EntityType.Builder.of(YogEchoEntity::new, MobCategory.MISC)
                            .sized(1.0F, 1.0F)
                            .eyeHeight(0.5F)
                            .fireImmune()
                            .noSummon()
                            .noSave()
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .build("gatekeeper_echo"));

    /**
     * The globe is the only type here without `noSummon` or `noSave`, so it can be summoned and
     * persists with its chunk. Its box is 1.2 blocks each way.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<YogGlobeEntity>> YOG_GLOBE =
            ModEntities.ENTITY_TYPES.register("gatekeeper_globe",
                    () -> EntityType.Builder.of(YogGlobeEntity::new, MobCategory.MISC)
                            .sized(1.2F, 1.2F)
                            .eyeHeight(0.6F)
                            .fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build("gatekeeper_globe"));

    /**
     * A flat 0.5 × 0.1 box that is not saved. `updateInterval(20)` sends its position to clients
     * only once every 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<YogSnareEntity>> YOG_SNARE =
            ModEntities.ENTITY_TYPES.register("gatekeeper_snare",
                    () -> EntityType.Builder.of(YogSnareEntity::new, MobCategory.MISC)
                            .sized(0.5F, 0.1F)
                            .noSummon()
                            .noSave()
                            .fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(20)
                            .build("gatekeeper_snare"));

    /** Loading the class registers the holders. */
    static void init() {}
}
