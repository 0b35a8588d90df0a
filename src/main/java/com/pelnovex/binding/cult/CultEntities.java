/*
 * Registers six cultist entity types, an acolyte and a priest for each cult, through the shared
 * deferred entity register, plus one spawn egg per type through the item register. Every type is a
 * MONSTER with its own hitbox and eye height and a client tracking range of 10. Each factory
 * passes a fixed `Cult` to the constructor, so one acolyte class and one priest class serve all
 * three cults, and the cult comes from whichever type created the mob. `of` maps a cult and a rank
 * to the matching registered type, and `init` exists so that referencing the class triggers its
 * static registrations.
 */
package com.pelnovex.binding.cult;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/** Entity types and spawn eggs for the six cultists: an acolyte and a priest for each cult. */
public final class CultEntities {

    private CultEntities() {}

    /**
     * `sized` takes width then height in blocks, so this acolyte is 0.6 wide and 2.15 tall, with
     * its eyes at 1.9. The id given to `build` repeats the registry name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AcolyteEntity>> WATCHFUL_ACOLYTE =
            ModEntities.ENTITY_TYPES.register("watchful_acolyte", () -> EntityType.Builder
                    .of((EntityType<AcolyteEntity> type, Level level) -> new AcolyteEntity(type, level, Cult.WATCHFUL),
                            MobCategory.MONSTER)
                    .sized(0.6F, 2.15F)
                    .eyeHeight(1.9F)
                    .clientTrackingRange(10)
                    .build("watchful_acolyte"));

    public static final DeferredHolder<EntityType<?>, EntityType<PriestEntity>> WATCHFUL_PRIEST =
            ModEntities.ENTITY_TYPES.register("watchful_priest", () -> EntityType.Builder
                    .of((EntityType<PriestEntity> type, Level level) -> new PriestEntity(type, level, Cult.WATCHFUL),
                            MobCategory.MONSTER)
                    .sized(0.65F, 2.25F)
                    .eyeHeight(2.0F)
                    .clientTrackingRange(10)
                    .build("watchful_priest"));

    /**
     * The drowned acolyte is the widest and shortest of the six: 0.8 wide, 1.55 tall, with eyes at
     * 1.3.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AcolyteEntity>> DROWNED_ACOLYTE =
            ModEntities.ENTITY_TYPES.register("drowned_acolyte", () -> EntityType.Builder
                    .of((EntityType<AcolyteEntity> type, Level level) -> new AcolyteEntity(type, level, Cult.DROWNED),
                            MobCategory.MONSTER)
                    .sized(0.8F, 1.55F)
                    .eyeHeight(1.3F)
                    .clientTrackingRange(10)
                    .build("drowned_acolyte"));

    public static final DeferredHolder<EntityType<?>, EntityType<PriestEntity>> DROWNED_PRIEST =
            ModEntities.ENTITY_TYPES.register("drowned_priest", () -> EntityType.Builder
                    .of((EntityType<PriestEntity> type, Level level) -> new PriestEntity(type, level, Cult.DROWNED),
                            MobCategory.MONSTER)
                    .sized(0.8F, 1.8F)
                    .eyeHeight(1.5F)
                    .clientTrackingRange(10)
                    .build("drowned_priest"));

    public static final DeferredHolder<EntityType<?>, EntityType<AcolyteEntity>> FLESH_WED_ACOLYTE =
            ModEntities.ENTITY_TYPES.register("flesh_wed_acolyte", () -> EntityType.Builder
                    .of((EntityType<AcolyteEntity> type, Level level) -> new AcolyteEntity(type, level, Cult.FLESH_WED),
                            MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .eyeHeight(1.8F)
                    .clientTrackingRange(10)
                    .build("flesh_wed_acolyte"));

    public static final DeferredHolder<EntityType<?>, EntityType<PriestEntity>> FLESH_WED_PRIEST =
            ModEntities.ENTITY_TYPES.register("flesh_wed_priest", () -> EntityType.Builder
                    .of((EntityType<PriestEntity> type, Level level) -> new PriestEntity(type, level, Cult.FLESH_WED),
                            MobCategory.MONSTER)
                    .sized(0.65F, 2.05F)
                    .eyeHeight(1.9F)
                    .clientTrackingRange(10)
                    .build("flesh_wed_priest"));

    /**
     * The egg is given the holder rather than a resolved type, so the item can be built without
     * reading the entity type early. The two hex numbers are the egg's base and spot colours as
     * RGB.
     */
    public static final DeferredItem<DeferredSpawnEggItem> WATCHFUL_ACOLYTE_SPAWN_EGG =
            ModItems.ITEMS.register("watchful_acolyte_spawn_egg",
                    () -> new DeferredSpawnEggItem(WATCHFUL_ACOLYTE, 0x3A1F5C, 0xC9A24E, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> WATCHFUL_PRIEST_SPAWN_EGG =
            ModItems.ITEMS.register("watchful_priest_spawn_egg",
                    () -> new DeferredSpawnEggItem(WATCHFUL_PRIEST, 0x21102F, 0xE8E2EC, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> DROWNED_ACOLYTE_SPAWN_EGG =
            ModItems.ITEMS.register("drowned_acolyte_spawn_egg",
                    () -> new DeferredSpawnEggItem(DROWNED_ACOLYTE, 0x1E4A52, 0xA8B49A, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> DROWNED_PRIEST_SPAWN_EGG =
            ModItems.ITEMS.register("drowned_priest_spawn_egg",
                    () -> new DeferredSpawnEggItem(DROWNED_PRIEST, 0x143238, 0xD0685C, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> FLESH_WED_ACOLYTE_SPAWN_EGG =
            ModItems.ITEMS.register("flesh_wed_acolyte_spawn_egg",
                    () -> new DeferredSpawnEggItem(FLESH_WED_ACOLYTE, 0x6B2A1C, 0xE2D6B8, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> FLESH_WED_PRIEST_SPAWN_EGG =
            ModItems.ITEMS.register("flesh_wed_priest_spawn_egg",
                    () -> new DeferredSpawnEggItem(FLESH_WED_PRIEST, 0x3E1510, 0x2A2220, new Item.Properties()));

    /** The entity type for a cult's priest or acolyte. */
    public static EntityType<? extends CultistEntity> of(Cult cult, boolean priest) {
        // This is an exhaustive switch expression over the enum with no default, so adding a
        // `Cult` constant stops this from compiling until a case is added. Each `get()` call
        // resolves a deferred holder, so it is valid only after registration has run.
        return switch (cult) {
            case WATCHFUL -> priest ? WATCHFUL_PRIEST.get() : WATCHFUL_ACOLYTE.get();
            case DROWNED -> priest ? DROWNED_PRIEST.get() : DROWNED_ACOLYTE.get();
            case FLESH_WED -> priest ? FLESH_WED_PRIEST.get() : FLESH_WED_ACOLYTE.get();
        };
    }

    /**
     * Empty on purpose: calling it loads the class, which runs every static register call above.
     */
    static void init() {}
}
