/*
 * Registers four entity types and a spawn egg into the mod's deferred registers, with each
 * registration running when the class loads, which init triggers. Only the Vigil itself is a
 * MONSTER. The globe, frame and clock are MISC, marked noSummon so /summon cannot create them, and
 * all four are fire-immune. Their update intervals differ: the globe sends position updates every
 * 2 ticks, the frame every 10 and the clock every 20.
 */
package com.pelnovex.binding.cult.great.vigil;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class VigilEntities {
    private VigilEntities() {}

    /**
     * The hitbox is 1.4 wide and 5 tall with eyes at 4.2, and clients track it up to 12 chunks
     * away.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VigilEntity>> VIGIL =
        ModEntities.ENTITY_TYPES.register("vigil", () -> EntityType.Builder
            .of(VigilEntity::new, MobCategory.MONSTER)
            .sized(1.4F, 5.0F)
            .eyeHeight(4.2F)
            .clientTrackingRange(12)
            .fireImmune()
            .build("vigil"));

    /**
     * A small 0.7 cube, synced every 2 ticks so its motion looks smooth on clients.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VigilGlobe>> GLOBE =
        ModEntities.ENTITY_TYPES.register("vigil_globe", () -> EntityType.Builder
            .of(VigilGlobe::new, MobCategory.MISC)
            .sized(0.7F, 0.7F)
            .eyeHeight(0.35F)
            .clientTrackingRange(8)
            .updateInterval(2)
            .noSummon()
            .fireImmune()
            .build("vigil_globe"));

    // The gateway the Vigil opens and shuts; see VigilFrame.
    public static final DeferredHolder<EntityType<?>, EntityType<VigilFrame>> FRAME =
        ModEntities.ENTITY_TYPES.register("vigil_frame", () -> EntityType.Builder
            .of(VigilFrame::new, MobCategory.MISC)
            .sized(1.6F, 3.2F)
            .clientTrackingRange(10)
            .updateInterval(10)
            .noSummon()
            .fireImmune()
            .build("vigil_frame"));

    /**
     * A flat 0.5 by 0.1 box that rarely moves, so it is synced only once per second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VigilClock>> CLOCK =
        ModEntities.ENTITY_TYPES.register("vigil_clock", () -> EntityType.Builder
            .of(VigilClock::new, MobCategory.MISC)
            .sized(0.5F, 0.1F)
            .clientTrackingRange(8)
            .updateInterval(20)
            .noSummon()
            .fireImmune()
            .build("vigil_clock"));

    /**
     * The egg spawns the VIGIL type and uses these two colours for its base and spots.
     */
    public static final DeferredItem<DeferredSpawnEggItem> VIGIL_SPAWN_EGG =
        ModItems.ITEMS.register("vigil_spawn_egg", () -> new DeferredSpawnEggItem(
            VIGIL, 0x241334, 0xD9B45A, new Item.Properties()));

    /**
     * Calling this loads the class so the static registrations above run.
     */
    static void init() {}
}
