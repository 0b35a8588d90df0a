/*
 * Registers the entity types for the Sleepless, its thrown needle and its pin through the mod's
 * entity register, plus a spawn egg item bound to the Sleepless type. The holders resolve lazily,
 * so the egg is given the holder rather than a built type. init only forces class loading so that
 * these static registrations run.
 */
package com.pelnovex.binding.unwoken.great.sleepless;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class SleeplessEntities {
    private SleeplessEntities() {}

    public static final DeferredHolder<EntityType<?>, EntityType<SleeplessEntity>> SLEEPLESS =
            ModEntities.ENTITY_TYPES.register("sleepless", () -> EntityType.Builder
                    .of(SleeplessEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.9F)
                    .eyeHeight(2.55F)
                    .clientTrackingRange(10)
                    .build("sleepless"));

    /** The thrown needle (see SleeplessNeedle). */
    public static final DeferredHolder<EntityType<?>, EntityType<SleeplessNeedle>> NEEDLE =
            ModEntities.ENTITY_TYPES.register("sleepless_needle", () -> EntityType.Builder
                    .<SleeplessNeedle>of(SleeplessNeedle::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .eyeHeight(0.13F)
                    .clientTrackingRange(4)
                    .updateInterval(20)
                    .build("sleepless_needle"));

    /** The pin holding a pinned entity (see SleeplessPin). */
    public static final DeferredHolder<EntityType<?>, EntityType<SleeplessPin>> PIN =
            ModEntities.ENTITY_TYPES.register("sleepless_pin", () -> EntityType.Builder
                    .<SleeplessPin>of(SleeplessPin::new, MobCategory.MISC)
                    .sized(0.6F, 1.9F)
                    .clientTrackingRange(8)
                    .updateInterval(20)
                    .noSummon()
                    .build("sleepless_pin"));

    /**
     * The two hex values are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> SLEEPLESS_SPAWN_EGG =
            ModItems.ITEMS.register("sleepless_spawn_egg",
                    () -> new DeferredSpawnEggItem(SLEEPLESS, 0xC9C4B8, 0x4E5258, new Item.Properties()));

    /** Loads the class so the entity types and the spawn egg are registered. */
    static void init() {
    }
}
