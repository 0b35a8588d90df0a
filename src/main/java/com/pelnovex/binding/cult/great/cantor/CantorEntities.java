/*
 * Registers the Cantor's entity types and its spawn egg through the shared entity and item
 * registers. CANTOR is the monster built from CantorEntity; ARM and THROAT_TIDE are misc entities
 * that are never saved and cannot be summoned. Calling init loads the class so these registrations
 * run.
 */
package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The Cantor's entity types and its spawn egg.
 */
public final class CantorEntities {

    private CantorEntities() {
    }

    /**
     * The Cantor itself, with its eyes high up the body.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CantorEntity>> CANTOR =
            ModEntities.ENTITY_TYPES.register("cantor",
                    () -> EntityType.Builder.of(CantorEntity::new, MobCategory.MONSTER)
                            .sized(2.0F, 3.4F)
                            .eyeHeight(2.9F)
                            .clientTrackingRange(10)
                            .build("cantor"));

    /**
     * The Cantor's arms, as entities. Never saved and not summonable; updated to clients
     * every two ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CantorArm>> ARM =
            ModEntities.ENTITY_TYPES.register("cantor_arm",
                    () -> EntityType.Builder.<CantorArm>of(CantorArm::new, MobCategory.MISC)
                            .sized(0.7F, 1.9F)
                            .clientTrackingRange(8)
                            .updateInterval(2)
                            .noSave()
                            .noSummon()
                            .build("cantor_arm"));

    /**
     * A 0.5 by 0.5 box, tracked within 8 chunks and sent to clients once every 20 ticks; never
     * written to the save and not summonable.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThroatTide>> THROAT_TIDE =
            ModEntities.ENTITY_TYPES.register("throat_tide",
                    () -> EntityType.Builder.<ThroatTide>of(ThroatTide::new, MobCategory.MISC)
                            .sized(0.5F, 0.5F)
                            .clientTrackingRange(8)
                            .updateInterval(20)
                            .noSave()
                            .noSummon()
                            .build("throat_tide"));

    /**
     * Takes the CANTOR holder and not its value, so the entity type is looked up only when the egg
     * needs it; the two numbers are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> CANTOR_SPAWN_EGG =
            ModItems.ITEMS.register("cantor_spawn_egg",
                    () -> new DeferredSpawnEggItem(CANTOR, 0x173A3C, 0x78E8CF,
                            new Item.Properties()));

    /**
     * Has no body; calling it loads the class, which runs the static register calls above.
     */
    static void init() {
    }
}
