/*
 * Registers the voidkin's four entity types with the shared entity register, and a spawn egg for
 * each of the three with the shared item register. Each field holds a deferred holder, so its
 * get() yields the type only once registration has run. The eggs take the holder itself rather
 * than the type, which lets them be built before that.
 */
package com.pelnovex.binding.endoftimes.kin;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/** Entity types and spawn eggs of the voidkin. */
public final class VoidkinEntities {

    private VoidkinEntities() {}

    /**
     * Sizes are width then height in blocks; clientTrackingRange counts chunks, so clients track
     * the hourmantis up to 8 chunks away.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HourmantisEntity>> HOURMANTIS =
            ModEntities.ENTITY_TYPES.register("hourmantis", () -> EntityType.Builder
                    .of(HourmantisEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.0F)
                    .eyeHeight(1.75F)
                    .clientTrackingRange(8)
                    .build("hourmantis"));

    /**
     * The voidkite is wide and flat, and sends position updates every 2 ticks rather than at the
     * builder's default interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VoidkiteEntity>> VOIDKITE =
            ModEntities.ENTITY_TYPES.register("voidkite", () -> EntityType.Builder
                    .of(VoidkiteEntity::new, MobCategory.MONSTER)
                    .sized(1.4F, 0.6F)
                    .eyeHeight(0.3F)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build("voidkite"));

    public static final DeferredHolder<EntityType<?>, EntityType<PendulumEntity>> PENDULUM =
            ModEntities.ENTITY_TYPES.register("pendulum", () -> EntityType.Builder
                    .of(PendulumEntity::new, MobCategory.MONSTER)
                    .sized(1.1F, 2.9F)
                    .eyeHeight(2.45F)
                    .clientTrackingRange(10)
                    .build("pendulum"));

    /**
     * The echo shares the pendulum's box but is MISC, never saved with the world, not summonable
     * by command and immune to fire.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PendulumEchoEntity>> PENDULUM_ECHO =
            ModEntities.ENTITY_TYPES.register("pendulum_echo", () -> EntityType.Builder
                    .of(PendulumEchoEntity::new, MobCategory.MISC)
                    .sized(1.1F, 2.9F)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(4)
                    .build("pendulum_echo"));

    /**
     * The two ints are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> HOURMANTIS_SPAWN_EGG =
            ModItems.ITEMS.register("hourmantis_spawn_egg", () -> new DeferredSpawnEggItem(
                    HOURMANTIS, 0x15112B, 0xD8AC4E, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> VOIDKITE_SPAWN_EGG =
            ModItems.ITEMS.register("voidkite_spawn_egg", () -> new DeferredSpawnEggItem(
                    VOIDKITE, 0x1C1536, 0x62C8BC, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> PENDULUM_SPAWN_EGG =
            ModItems.ITEMS.register("pendulum_spawn_egg", () -> new DeferredSpawnEggItem(
                    PENDULUM, 0x100C20, 0xE2DACB, new Item.Properties()));

    /**
     * The body is empty; calling it loads the class, which runs the register calls in the static
     * fields.
     */
    static void init() {
    }
}
