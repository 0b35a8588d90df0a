/*
 * Registers the gutworm and mouthcrawler entity types in ModEntities.ENTITY_TYPES and a spawn egg
 * for each in ModItems.ITEMS. The egg points at its type's holder. All of this runs in static
 * initialisers, so init must load the class before the registry event.
 */
package com.pelnovex.binding.viscera.crawlers;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The two flesh crawlers and their spawn eggs. Their attributes, spawn rules
 * and renderers are registered separately by {@link CrawlersSetup} and
 * {@link CrawlersClientSetup}.
 */
public final class CrawlerEntities {

    private CrawlerEntities() {}

    /**
     * The box is 0.6 wide by 0.5 tall, with eyes at 0.25. updateInterval(1) sends position updates
     * every tick, and clients within 10 chunks track it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GutwormEntity>> GUTWORM =
            ModEntities.ENTITY_TYPES.register("gutworm", () -> EntityType.Builder
                    .of(GutwormEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 0.5f)
                    .eyeHeight(0.25f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("gutworm"));

    /**
     * Larger box with eyes at 0.6 and a shorter 8-chunk tracking range; the update interval is
     * left at the builder default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MouthcrawlerEntity>> MOUTHCRAWLER =
            ModEntities.ENTITY_TYPES.register("mouthcrawler", () -> EntityType.Builder
                    .of(MouthcrawlerEntity::new, MobCategory.MONSTER)
                    .sized(0.8f, 0.9f)
                    .eyeHeight(0.6f)
                    .clientTrackingRange(8)
                    .build("mouthcrawler"));

    /**
     * The egg receives the holder rather than the resolved type, so it can be built before the
     * entity type exists. The two ints are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> GUTWORM_SPAWN_EGG =
            ModItems.ITEMS.register("gutworm_spawn_egg", () ->
                    new DeferredSpawnEggItem(GUTWORM, 0xE2ADA2, 0x7C1A26, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> MOUTHCRAWLER_SPAWN_EGG =
            ModItems.ITEMS.register("mouthcrawler_spawn_egg", () ->
                    new DeferredSpawnEggItem(MOUTHCRAWLER, 0xA3303E, 0xEDE2C4, new Item.Properties()));

    /** Forces this class to load so its registrations run. */
    static void init() {}
}
