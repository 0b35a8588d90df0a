package com.pelnovex.binding.spoils;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Entity types for the Firstdark arms: the Slumber's thrown slash and the Starcaller's comet.
 * Like the Firstdark set's own, neither is saved or summonable.
 */
public final class FirstdarkArmsEntities {
    private FirstdarkArmsEntities() {}

    /** The slash flies for under half a second, so it is tracked briefly and updated often. */
    public static final DeferredHolder<EntityType<?>, EntityType<SlumberSlashEntity>> SLUMBER_SLASH =
            ModEntities.ENTITY_TYPES.register("slumber_slash", () ->
                    EntityType.Builder.<SlumberSlashEntity>of(SlumberSlashEntity::new, MobCategory.MISC)
                            .sized(SlumberSlashEntity.THICK, SlumberSlashEntity.THICK).fireImmune().noSummon()
                            .noSave().clientTrackingRange(8).updateInterval(1)
                            .build("slumber_slash"));

    /** The comet drifts far, so it is tracked from further away. */
    public static final DeferredHolder<EntityType<?>, EntityType<StarcallerCometEntity>> STARCALLER_COMET =
            ModEntities.ENTITY_TYPES.register("starcaller_comet", () ->
                    EntityType.Builder.<StarcallerCometEntity>of(StarcallerCometEntity::new, MobCategory.MISC)
                            .sized(0.6f, 0.6f).fireImmune().noSummon()
                            .noSave().clientTrackingRange(12).updateInterval(1)
                            .build("starcaller_comet"));

    /** Forces the class to load so the entity types are registered. */
    static void init() {}
}
