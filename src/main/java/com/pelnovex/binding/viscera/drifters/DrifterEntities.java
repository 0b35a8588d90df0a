/*
 * Registers the two drifter entity types and their spawn eggs on the mod's deferred registers, and
 * creates keys for the engulf damage type and the natives entity-type tag, both resolved from
 * data. Every registration happens in a static field initializer, so it runs the first time the
 * class is touched; init() has no body and serves only to trigger that loading. Each spawn egg is
 * handed the entity holder, not the type itself, so the type is only looked up once the registry
 * has filled it.
 */
package com.pelnovex.binding.viscera.drifters;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/** Drifter entity types, spawn eggs, damage type and tags. */
public final class DrifterEntities {
    private DrifterEntities() {}

    /**
     * Pustule: a 0.85-block cube with the eye at about half its height, tracked by clients within
     * 8 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PustuleEntity>> PUSTULE =
            ModEntities.ENTITY_TYPES.register("pustule", () -> EntityType.Builder
                    .of(PustuleEntity::new, MobCategory.MONSTER)
                    .sized(0.85f, 0.85f).eyeHeight(0.42f)
                    .clientTrackingRange(8).build("pustule"));

    /**
     * Phagocyte: 1.8 wide and 1.95 tall, with the eye at exactly half its height (0.975). It is
     * tracked within 10 chunks and its position is sent to clients every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PhagocyteEntity>> PHAGOCYTE =
            ModEntities.ENTITY_TYPES.register("phagocyte", () -> EntityType.Builder
                    .of(PhagocyteEntity::new, MobCategory.MONSTER)
                    .sized(1.8f, 1.95f).eyeHeight(0.975f)
                    .clientTrackingRange(10).updateInterval(2).build("phagocyte"));

    /**
     * The two hex ints are the egg's base and spot colours. The holder PUSTULE is passed as it
     * stands, so the egg never needs the built EntityType while registering.
     */
    public static final DeferredItem<DeferredSpawnEggItem> PUSTULE_SPAWN_EGG = ModItems.ITEMS.register(
            "pustule_spawn_egg",
            () -> new DeferredSpawnEggItem(PUSTULE, 0xC9B85A, 0x7A1E30, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> PHAGOCYTE_SPAWN_EGG = ModItems.ITEMS.register(
            "phagocyte_spawn_egg",
            () -> new DeferredSpawnEggItem(PHAGOCYTE, 0xE4DDEC, 0x4E2A74, new Item.Properties()));

    /** Custom damage type for being engulfed. */
    public static final ResourceKey<DamageType> ENGULFED = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("binding", "engulfed"));

    /** Entity types the drifters never treat as intruders. */
    public static final TagKey<EntityType<?>> NATIVES = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("binding", "viscera_natives"));

    /**
     * Calling this only forces the static fields above to register.
     */
    static void init() {}
}
