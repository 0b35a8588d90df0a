package com.pelnovex.binding.viscera.abyss;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Entity registry for the Abyss. Spawn eggs only for the two creatures; the Kidney Stone projectile gets a
 * throwable item instead.
 */
public final class AbyssEntities {
    /**
     * Holds only static registrations; never instantiated.
     */
    private AbyssEntities() {}

    /**
     * Wide and tall at 1.8, with eyes at half height. Position is sent every tick, for smooth
     * movement across a long body.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GutwyrmEntity>> GUTWYRM = ModEntities.ENTITY_TYPES.register("gutwyrm",
            () -> EntityType.Builder.of(GutwyrmEntity::new, MobCategory.MONSTER)
                    .sized(1.8f, 1.8f)
                    .eyeHeight(0.9f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("gutwyrm"));

    /**
     * No updateInterval, so the builder's default applies.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StonebearerEntity>> STONEBEARER = ModEntities.ENTITY_TYPES.register("stonebearer",
            () -> EntityType.Builder.of(StonebearerEntity::new, MobCategory.MONSTER)
                    .sized(0.8f, 1.2f)
                    .eyeHeight(1.05f)
                    .clientTrackingRange(8)
                    .build("stonebearer"));

    /**
     * Small and MISC. Its position is sent only every 10 ticks, as it is short-lived.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KidneyStoneEntity>> KIDNEY_STONE = ModEntities.ENTITY_TYPES.register("kidney_stone",
            () -> EntityType.Builder.<KidneyStoneEntity>of(KidneyStoneEntity::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build("kidney_stone"));

    // Spawn egg base and spot colours.
    public static final DeferredItem<DeferredSpawnEggItem> GUTWYRM_SPAWN_EGG = ModItems.ITEMS.register("gutwyrm_spawn_egg",
            () -> new DeferredSpawnEggItem(GUTWYRM, 0xD49A98, 0x6A1A2C, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> STONEBEARER_SPAWN_EGG = ModItems.ITEMS.register("stonebearer_spawn_egg",
            () -> new DeferredSpawnEggItem(STONEBEARER, 0x6E2230, 0xE0B24C, new Item.Properties()));

    // The throwable stone, which dispensers can fire too. 16 to the stack.
    public static final DeferredItem<KidneyStoneItem> KIDNEY_STONE_ITEM = ModItems.ITEMS.register("kidney_stone",
            () -> new KidneyStoneItem(new Item.Properties().stacksTo(16)));

    /** Damage type of the Gutwyrm's bite. */
    public static final ResourceKey<DamageType> GUTWYRM_BITE = damage("gutwyrm");

    /** Damage type of a hurled kidney stone. */
    public static final ResourceKey<DamageType> KIDNEY_STONE_HIT = damage("kidney_stone");

    /** A damage type key in the mod's namespace. */
    private static ResourceKey<DamageType> damage(String id) {
        // The key must match a damage type data file under the binding namespace, or lookups of it
        // fail.
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("binding", id));
    }

    /** Forces this class to load, so that its registrations run. */
    static void init() {
    }
}
