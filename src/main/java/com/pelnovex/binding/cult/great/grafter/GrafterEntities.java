/*
 * Registers three entity types and a spawn egg through the mod's deferred entity and item
 * registers. The Grafter is a large monster with a rider seat, and the thread and piece are small
 * misc entities that can't be summoned. The registering happens in the static field initialisers,
 * so the class must be loaded before the registers fire, which calling init does.
 */
package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/** The great Grafter, its sinew-threads, and the pieces it drops. */
public final class GrafterEntities {

    private GrafterEntities() {}

    /**
     * A 1.7 by 3.8 block monster with eyes at 3.0.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GrafterEntity>> GRAFTER =
            ModEntities.ENTITY_TYPES.register("grafter", () -> EntityType.Builder
                    .of(GrafterEntity::new, MobCategory.MONSTER)
                    .sized(1.7f, 3.8f)
                    .eyeHeight(3.0f)
                    .passengerAttachments(2.2f)    //where a rider, such as its shield-bearer, sits
                    .clientTrackingRange(10)
                    .build("grafter"));

    /**
     * noSummon keeps /summon from creating it, and updateInterval 2 sends position updates every
     * other tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SinewThread>> THREAD =
            ModEntities.ENTITY_TYPES.register("sinew_thread", () -> EntityType.Builder
                    .of(SinewThread::new, MobCategory.MISC)
                    .sized(0.6f, 0.6f)
                    .eyeHeight(0.3f)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .noSummon()
                    .build("sinew_thread"));

    public static final DeferredHolder<EntityType<?>, EntityType<GraftPiece>> PIECE =
            ModEntities.ENTITY_TYPES.register("graft_piece", () -> EntityType.Builder
                    .of(GraftPiece::new, MobCategory.MISC)
                    .sized(0.9f, 0.45f)
                    .eyeHeight(0.2f)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .noSummon()
                    .build("graft_piece"));

    /**
     * Points at the GRAFTER holder instead of a built type, so the egg can be created before
     * entity types resolve.
     */
    public static final DeferredItem<DeferredSpawnEggItem> GRAFTER_SPAWN_EGG =
            ModItems.ITEMS.register("grafter_spawn_egg", () -> new DeferredSpawnEggItem(
                    GRAFTER, 0x5A2418, 0xE0D2B0, new Item.Properties()));

    /**
     * The body is empty; calling it only forces this class to initialise, which runs the
     * registrations above.
     */
    static void init() {}
}
