/*
 * Declares the gate's two entity types in the shared ModEntities deferred register. The
 * registration happens in the static field initializers, so the class must be loaded through the
 * empty init while registration is still open. Both types are fire-immune misc entities with a
 * 10-chunk tracking range and a 100-tick update interval. The 1 by 1 threshold piece is also left
 * out of saves, while the 4 by 6 keyhole is saved.
 */
package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The gate's entities. */
public final class GateEntities {

    /**
     * Never instantiated; the class only holds the registry handles.
     */
    private GateEntities() {
    }

    /** One fragment of the threshold. Not saved and not summonable. */
    public static final DeferredHolder<EntityType<?>, EntityType<ThresholdPieceEntity>> THRESHOLD_PIECE =
            ModEntities.ENTITY_TYPES.register("threshold_piece",
                    () -> EntityType.Builder.of(ThresholdPieceEntity::new, MobCategory.MISC)
                            .sized(1F, 1F)
                            .noSummon().noSave()
                            .fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(100)
                            .build("threshold_piece"));

    /** The keyhole on the summit. Not summonable. */
    public static final DeferredHolder<EntityType<?>, EntityType<KeyholeEntity>> KEYHOLE =
            ModEntities.ENTITY_TYPES.register("keyhole",
                    () -> EntityType.Builder.of(KeyholeEntity::new, MobCategory.MISC)
                            .sized(4F, 6F)
                            .noSummon()
                            .fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(100)
                            .build("keyhole"));

    /** Class-loading this is what registers - called from {@code GateSetup.init}. */
    static void init() {
    }
}
