/*
 * Registers the Viscera's entity types and spawn eggs through the shared deferred registers as
 * static fields, so the registrations are queued when this class is first loaded, and the empty
 * init() exists only to cause that load. Each entity type is built lazily inside its supplier, and
 * each spawn egg points at the entity holder rather than the built type. The tag and damage-type
 * fields only create resource keys; this class registers nothing for them.
 */
package com.pelnovex.binding.viscera.organs;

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

/**
 * The Viscera's entity types, spawn eggs, entity tag and damage types.
 */
public final class OrganEntities {

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private OrganEntities() {
    }

    /** The bellows organ. */
    public static final DeferredHolder<EntityType<?>, EntityType<BellowsEntity>> BELLOWS =
            ModEntities.ENTITY_TYPES.register("bellows",
                    () -> EntityType.Builder.of(BellowsEntity::new, MobCategory.MONSTER)
                            .sized(1.6f, 2.2f).eyeHeight(1.9f)
                            .clientTrackingRange(10).updateInterval(2)
                            .build("bellows"));

    /** The cerebrant. */
    public static final DeferredHolder<EntityType<?>, EntityType<CerebrantEntity>> CEREBRANT =
            ModEntities.ENTITY_TYPES.register("cerebrant",
                    () -> EntityType.Builder.of(CerebrantEntity::new, MobCategory.MONSTER)
                            .sized(1.1f, 1.6f).eyeHeight(1.2f)
                            .clientTrackingRange(10)
                            .build("cerebrant"));

    /** The cerebrant's bolt. */
    public static final DeferredHolder<EntityType<?>, EntityType<SynapseBoltEntity>> SYNAPSE_BOLT =
            ModEntities.ENTITY_TYPES.register("synapse_bolt",
                    () -> EntityType.Builder.<SynapseBoltEntity>of(SynapseBoltEntity::new,
                                    MobCategory.MISC)
                            .sized(0.4f, 0.4f)
                            .clientTrackingRange(6).updateInterval(1)
                            .build("synapse_bolt"));

    /**
     * The egg is handed the BELLOWS holder rather than BELLOWS.get(), so creating the egg does not
     * need the entity type to be resolved yet; the two hex values are the egg's base and spot
     * colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> BELLOWS_SPAWN_EGG =
            ModItems.ITEMS.register("bellows_spawn_egg",
                    () -> new DeferredSpawnEggItem(BELLOWS, 0xD9A3A6, 0x6B5A6E, new Item.Properties()));

    /**
     * As with the bellows egg, the CEREBRANT holder is passed unresolved, and the two hex values
     * are the base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> CEREBRANT_SPAWN_EGG =
            ModItems.ITEMS.register("cerebrant_spawn_egg",
                    () -> new DeferredSpawnEggItem(CEREBRANT, 0xDDA7AE, 0xF0E6C8, new Item.Properties()));

    /** Entity types native to the Viscera. */
    public static final TagKey<EntityType<?>> NATIVES = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("binding", "viscera_natives"));

    // ─── Damage types (data-driven) ───

    /** The bellows' exhalation. */
    public static final ResourceKey<DamageType> BREATHLESS = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("binding", "breathless"));
    /** The cerebrant's bolt. */
    public static final ResourceKey<DamageType> SYNAPSE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("binding", "synapse"));

    /** Forces class loading so the holders register. */
    static void init() {
    }
}
