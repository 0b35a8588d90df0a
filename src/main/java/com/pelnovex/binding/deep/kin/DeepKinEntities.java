/*
 * Registers the Deep's three monsters and two small MISC projectiles into the shared ModEntities
 * register, and three spawn eggs plus three items into ModItems. Each registration passes a
 * supplier, so the EntityType or Item is built only when the deferred register fires, and the
 * spawn eggs take the entity holders rather than built types. Calling the empty init() loads this
 * class, which runs these static registrations before the registers are used.
 */
package com.pelnovex.binding.deep.kin;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The Deep's own creatures, their thrown objects, spawn eggs and items.
 */
public final class DeepKinEntities {
    private DeepKinEntities() {}

    // --- The Lanternjaw ---

    public static final DeferredHolder<EntityType<?>, EntityType<LanternjawEntity>> LANTERNJAW =
            ModEntities.ENTITY_TYPES.register("lanternjaw", () -> EntityType.Builder
                    .of(LanternjawEntity::new, MobCategory.MONSTER)
                    .sized(1.9f, 1.9f)
                    .eyeHeight(1.0f)
                    .clientTrackingRange(8)
                    .build("lanternjaw"));

    // --- The Sinker ---

    public static final DeferredHolder<EntityType<?>, EntityType<SinkerEntity>> SINKER =
            ModEntities.ENTITY_TYPES.register("sinker", () -> EntityType.Builder
                    .of(SinkerEntity::new, MobCategory.MONSTER)
                    .sized(1.0f, 0.9f)
                    .eyeHeight(0.5f)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build("sinker"));

    // --- The Keener ---

    public static final DeferredHolder<EntityType<?>, EntityType<KeenerEntity>> KEENER =
            ModEntities.ENTITY_TYPES.register("keener", () -> EntityType.Builder
                    .of(KeenerEntity::new, MobCategory.MONSTER)
                    .sized(1.8f, 2.5f)
                    .eyeHeight(2.0f)
                    .clientTrackingRange(10)
                    .build("keener"));

    // --- Thrown objects: the ichor sac and the lure bulb ---

    public static final DeferredHolder<EntityType<?>, EntityType<IchorSacEntity>> ICHOR_SAC =
            ModEntities.ENTITY_TYPES.register("ichor_sac", () -> EntityType.Builder
                    .<IchorSacEntity>of(IchorSacEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build("ichor_sac"));

    /**
     * The lure bulb has the same size and 10-tick update interval as the ichor sac, but a client
     * tracking range of 6 instead of 4.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LureBulbEntity>> LURE_BULB =
            ModEntities.ENTITY_TYPES.register("lure_bulb", () -> EntityType.Builder
                    .<LureBulbEntity>of(LureBulbEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(6)
                    .updateInterval(10)
                    .build("lure_bulb"));

    // --- Spawn eggs ---

    public static final DeferredItem<DeferredSpawnEggItem> LANTERNJAW_SPAWN_EGG =
            ModItems.ITEMS.register("lanternjaw_spawn_egg", () -> new DeferredSpawnEggItem(
                    LANTERNJAW, 0x2E2B1C, 0xD6E48A, new Item.Properties()));

    /**
     * Each spawn egg takes its entity holder, then a base colour and a spot colour, in that order.
     */
    public static final DeferredItem<DeferredSpawnEggItem> SINKER_SPAWN_EGG =
            ModItems.ITEMS.register("sinker_spawn_egg", () -> new DeferredSpawnEggItem(
                    SINKER, 0x8E9C90, 0x16241C, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> KEENER_SPAWN_EGG =
            ModItems.ITEMS.register("keener_spawn_egg", () -> new DeferredSpawnEggItem(
                    KEENER, 0x1E2E28, 0xB4AE8C, new Item.Properties()));

    // --- Items ---

    public static final DeferredItem<LureBulbItem> LURE_BULB_ITEM =
            ModItems.ITEMS.register("lure_bulb", () -> new LureBulbItem(
                    new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));

    /**
     * The ichor sac item stacks to 16 like the lure bulb item but keeps the default rarity.
     */
    public static final DeferredItem<IchorSacItem> ICHOR_SAC_ITEM =
            ModItems.ITEMS.register("ichor_sac", () -> new IchorSacItem(
                    new Item.Properties().stacksTo(16)));

    /**
     * The hush bell does not stack and has rare rarity.
     */
    public static final DeferredItem<HushBellItem> HUSH_BELL = ModItems.ITEMS.register("hush_bell",
            () -> new HushBellItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /**
     * Its only job is to trigger class loading, and with it every static registration above.
     */
    static void init() {}
}
