/*
 * Registers the entity types of the three sky kin and of the thrown star ember, and a spawn egg
 * for each kin. The ember has no egg.
 */
package com.pelnovex.binding.backofsky.kin;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class SkyKinEntities {
    private SkyKinEntities() {}

    /**
     * Sized 0.7 wide and 2.3 tall, with eyes at 2.05. Tracked for clients within 10 chunks and
     * synced every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChanterEntity>> CHANTER = ModEntities.ENTITY_TYPES.register(
            "chanter",
            () -> EntityType.Builder.of(ChanterEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.3F)
                    .eyeHeight(2.05F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build("chanter"));

    /**
     * A 1.4 cube with eyes at its middle (0.7). It has a shorter tracking range of 8 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelterEntity>> WELTER = ModEntities.ENTITY_TYPES.register(
            "welter",
            () -> EntityType.Builder.of(WelterEntity::new, MobCategory.MONSTER)
                    .sized(1.4F, 1.4F)
                    .eyeHeight(0.7F)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build("welter"));

    /**
     * The only type here marked fire immune, so fire and lava do not harm it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StarwretchEntity>> STARWRETCH = ModEntities.ENTITY_TYPES.register(
            "starwretch",
            () -> EntityType.Builder.of(StarwretchEntity::new, MobCategory.MONSTER)
                    .sized(1.0F, 1.9F)
                    .eyeHeight(1.6F)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build("starwretch"));

    /**
     * A projectile, so it is MISC instead of MONSTER. It is small (0.25) and tracked only within 4
     * chunks, with position updates every 10 ticks rather than 2. The explicit type argument lets
     * the builder infer the generic type from the constructor reference.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownStarEmber>> THROWN_STAR_EMBER = ModEntities.ENTITY_TYPES.register(
            "thrown_star_ember",
            () -> EntityType.Builder.<ThrownStarEmber>of(ThrownStarEmber::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build("thrown_star_ember"));

    /**
     * DeferredSpawnEggItem takes the holder, not the type, so the egg can be built before the
     * entity type is resolved. The two ints are its base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> CHANTER_SPAWN_EGG = ModItems.ITEMS.register(
            "chanter_spawn_egg",
            () -> new DeferredSpawnEggItem(CHANTER, 0xD9D0BC, 0x4F8578, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> WELTER_SPAWN_EGG = ModItems.ITEMS.register(
            "welter_spawn_egg",
            () -> new DeferredSpawnEggItem(WELTER, 0x0E0B16, 0x7458B0, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> STARWRETCH_SPAWN_EGG = ModItems.ITEMS.register(
            "starwretch_spawn_egg",
            () -> new DeferredSpawnEggItem(STARWRETCH, 0x1C1816, 0xFFE3A6, new Item.Properties()));

    /**
     * Empty; calling it forces the static registrations above to run.
     */
    static void init() {}
}
