/*
 * Declares the deferred Eyeling and Voidwing entity types, both in the MISC category, plus a spawn
 * egg for each. The types exist only once the registries fire. init has an empty body, and calling
 * it just loads this class so these fields are created before registration.
 */
package com.pelnovex.binding.servant;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Registers the Servant's entity types and their spawn eggs through
 * {@link com.pelnovex.binding.registry.ModEntities} and {@link com.pelnovex.binding.registry.ModItems}.
 */
public final class ServantEntities {
    private ServantEntities() {
    }

    /**
     * Hitbox 0.4 wide and 0.5 tall with eyes at 0.25; clients track it within 8 chunks and get
     * position updates every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EyelingEntity>> EYELING =
            ModEntities.ENTITY_TYPES.register("eyeling", () -> EntityType.Builder.<EyelingEntity>of(EyelingEntity::new, MobCategory.MISC)
                        .sized(0.4F, 0.5F)
                        .eyeHeight(0.25F)
                        .clientTrackingRange(8)
                        .updateInterval(2)
                        .build("eyeling"));

    /**
     * A 1.8 by 1.4 hitbox with eyes at 1.3, tracked within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VoidwingEntity>> VOIDWING =
            ModEntities.ENTITY_TYPES.register("voidwing", () -> EntityType.Builder.<VoidwingEntity>of(VoidwingEntity::new, MobCategory.MISC)
                        .sized(1.8F, 1.4F)
                        .eyeHeight(1.3F)
                        .clientTrackingRange(10)
                        .updateInterval(2)
                        .build("voidwing"));

    /**
     * The egg takes the holder rather than the type, so the type is resolved only when the egg
     * needs it; the two hex values are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> EYELING_SPAWN_EGG =
            ModItems.ITEMS.register("eyeling_spawn_egg",
                    () -> new DeferredSpawnEggItem(EYELING, 0xE6DACB, 0xD99A1C, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> VOIDWING_SPAWN_EGG =
            ModItems.ITEMS.register("voidwing_spawn_egg",
                    () -> new DeferredSpawnEggItem(VOIDWING, 0x121019, 0x4A3A66, new Item.Properties()));

    static void init() {
    }
}
