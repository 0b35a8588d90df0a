package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Entity types used by the corpse powers. */
public final class PowerEntities {

    /**
     * KEPT_MOMENT is registered only when this class loads, so init() must be called before entity
     * registration runs. The type is never saved with the world and cannot be summoned by command.
     */
    private PowerEntities() {}

    /** A non-saved, non-summonable, fire-immune entity type. */
    public static final DeferredHolder<EntityType<?>, EntityType<KeptMomentEntity>> KEPT_MOMENT =
            ModEntities.ENTITY_TYPES.register("kept_moment", () -> EntityType.Builder
                    .<KeptMomentEntity>of(KeptMomentEntity::new, MobCategory.MISC)
                    .sized(1.0f, 2.6f)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .build("kept_moment"));

    /** Loads this class so its registration runs. */
    static void init() {}

}
