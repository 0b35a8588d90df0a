package com.pelnovex.binding.spoils;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Entity types for the Firstdark set: the called star and the starburst. Neither is saved. */
public final class FirstdarkEntities {
    private FirstdarkEntities() {}

    /**
     * noSave keeps a called star out of saved chunks, so one still in flight is lost when its
     * chunk unloads. noSummon keeps it out of /summon.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CalledStarEntity>> CALLED_STAR =
            ModEntities.ENTITY_TYPES.register("called_star", () ->
                    EntityType.Builder.<CalledStarEntity>of(CalledStarEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f).fireImmune().noSummon()
                            .noSave().clientTrackingRange(10).updateInterval(20)
                            .build("called_star"));

    /**
     * The starburst is also never saved or summonable. Its tracking range is smaller than the
     * called star's.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StarburstEntity>> STARBURST =
            ModEntities.ENTITY_TYPES.register("starburst", () ->
                    EntityType.Builder.<StarburstEntity>of(StarburstEntity::new, MobCategory.MISC)
                            .sized(0.25f, 0.1f).fireImmune().noSummon().noSave()
                            .clientTrackingRange(8).updateInterval(20)
                            .build("starburst"));

    /** Forces the class to load so the entity types are registered. */
    static void init() {}
}
