/*
 * Registers the Amalgam and Skinless entity types and a spawn egg for each, all as deferred
 * entries held in static fields. The fields are filled when the class loads, which init forces.
 * Each egg refers to its entity holder, so the egg can be declared before the entity type exists.
 */
package com.pelnovex.binding.viscera.horrors;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Entity types and spawn eggs of the horrors, registered through
 * {@link ModEntities} and {@link ModItems}.
 */
public final class HorrorEntities {
    private HorrorEntities() {}

    /**
     * A squat, wide body, 2.6 blocks across and 2.1 tall, with eyes at 1.6 blocks and client
     * tracking out to 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AmalgamEntity>> AMALGAM =
        ModEntities.ENTITY_TYPES.register("amalgam", () -> EntityType.Builder.of(
                AmalgamEntity::new, MobCategory.MONSTER)
            .sized(2.6F, 2.1F)
            .eyeHeight(1.6F)
            .clientTrackingRange(10)
            .build("amalgam"));

    /**
     * Narrow and tall, 0.7 by 2.9 blocks, with eyes near the top at 2.62. updateInterval(1) sends
     * position updates every tick rather than the builder's default interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SkinlessEntity>> SKINLESS =
        ModEntities.ENTITY_TYPES.register("skinless", () -> EntityType.Builder.of(
                SkinlessEntity::new, MobCategory.MONSTER)
            .sized(0.7F, 2.9F)
            .eyeHeight(2.62F)
            .clientTrackingRange(8)
            .updateInterval(1)
            .build("skinless"));

    /** Spawn eggs. */
    public static final DeferredItem<DeferredSpawnEggItem> AMALGAM_SPAWN_EGG = ModItems.ITEMS.register(
        "amalgam_spawn_egg",
        () -> new DeferredSpawnEggItem(AMALGAM, 0xB39A91, 0x6A1320, new Item.Properties()));

    /**
     * The two hex values are the egg's base and spot colours, in that order, as for the Amalgam
     * egg above.
     */
    public static final DeferredItem<DeferredSpawnEggItem> SKINLESS_SPAWN_EGG = ModItems.ITEMS.register(
        "skinless_spawn_egg",
        () -> new DeferredSpawnEggItem(SKINLESS, 0x9A1C26, 0xE4D8BC, new Item.Properties()));

    /** Loads this class so the registrations above run. */
    static void init() {
    }
}
