/*
 * Registers the Oldest and its mooring as entity types; init only loads the class so these fields
 * reach the shared entity register.
 */
package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class OldestEntities {
    private OldestEntities() {
    }

    /**
     * A 2 by 2 hitbox with its eyes at the middle; it cannot be made by /summon, is tracked from
     * 10 chunks and has its position sent every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OldestEntity>> OLDEST =
            ModEntities.ENTITY_TYPES.register("oldest",
                    () -> EntityType.Builder.of(OldestEntity::new, MobCategory.MONSTER)
                            .sized(2.0F, 2.0F)
                            .eyeHeight(1.0F)
                            .fireImmune()
                            .noSummon()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build("oldest"));

    /**
     * The misc category keeps it out of the monster count; it stands 4 tall, and its updates are
     * sent once a second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MooringEntity>> MOORING =
            ModEntities.ENTITY_TYPES.register("oldest_mooring",
                    () -> EntityType.Builder.of(MooringEntity::new, MobCategory.MISC)
                            .sized(1.4F, 4.0F)
                            .fireImmune()
                            .noSummon()
                            .clientTrackingRange(8)
                            .updateInterval(20)
                            .build("oldest_mooring"));

    static void init() {
    }
}
