/*
 * Registers three monster entity types with the shared entity register and one spawn egg item per
 * type with the shared item register. Each egg is handed its entity holder, not a resolved type,
 * so the egg looks up the type only when it needs it. byRank turns a rank string into the
 * registered type and needs the registries to be filled first. init does nothing itself; calling
 * it loads the class so these static registrations run.
 */
package com.pelnovex.binding.unwoken;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The three Unwoken ranks and their spawn eggs.
 */
public final class UnwokenEntities {

    private UnwokenEntities() {}

    /**
     * clientTrackingRange is counted in chunks. Hitbox height rises by rank (2.1, 2.4, 2.8
     * blocks), but the bellwarden's eye sits lowest, at 1.75.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UnwokenAcolyteEntity>> ACOLYTE =
            ModEntities.ENTITY_TYPES.register("unwoken_acolyte",
                    () -> EntityType.Builder.of(UnwokenAcolyteEntity::new, MobCategory.MONSTER)
                            .sized(0.6f, 2.1f)
                            .eyeHeight(1.85f)
                            .clientTrackingRange(10)
                            .build("unwoken_acolyte"));

    public static final DeferredHolder<EntityType<?>, EntityType<UnwokenPriestEntity>> PRIEST =
            ModEntities.ENTITY_TYPES.register("unwoken_priest",
                    () -> EntityType.Builder.of(UnwokenPriestEntity::new, MobCategory.MONSTER)
                            .sized(0.65f, 2.4f)
                            .eyeHeight(2.1f)
                            .clientTrackingRange(10)
                            .build("unwoken_priest"));

    public static final DeferredHolder<EntityType<?>, EntityType<UnwokenBellwardenEntity>> BELLWARDEN =
            ModEntities.ENTITY_TYPES.register("unwoken_bellwarden",
                    () -> EntityType.Builder.of(UnwokenBellwardenEntity::new, MobCategory.MONSTER)
                            .sized(1.2f, 2.8f)
                            .eyeHeight(1.75f)
                            .clientTrackingRange(10)
                            .build("unwoken_bellwarden"));

    /**
     * The two hex values are the egg's base and spot colours as 0xRRGGBB.
     */
    public static final DeferredItem<DeferredSpawnEggItem> ACOLYTE_SPAWN_EGG =
            ModItems.ITEMS.register("unwoken_acolyte_spawn_egg",
                    () -> new DeferredSpawnEggItem(ACOLYTE, 0xDAD6CB, 0x8E8A82, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> PRIEST_SPAWN_EGG =
            ModItems.ITEMS.register("unwoken_priest_spawn_egg",
                    () -> new DeferredSpawnEggItem(PRIEST, 0x8E8A82, 0xB08D3C, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> BELLWARDEN_SPAWN_EGG =
            ModItems.ITEMS.register("unwoken_bellwarden_spawn_egg",
                    () -> new DeferredSpawnEggItem(BELLWARDEN, 0x5C564E, 0xB08D3C, new Item.Properties()));

    /** The registered type for a rank name, or null for an unknown one. */
    public static @Nullable EntityType<? extends UnwokenEntity> byRank(String rank) {
        // Matching is exact and case-sensitive, so "Acolyte" gives null. A null rank throws
        // NullPointerException in the switch rather than returning null.
        return switch (rank) {
            case "acolyte" -> ACOLYTE.get();
            case "priest" -> PRIEST.get();
            case "bellwarden" -> BELLWARDEN.get();
            default -> null;
        };
    }

    /** Forces the registration class to load. */
    static void init() {}
}
