/*
 * Registers the Dreamherd and its hook as entity types, and a spawn egg item, into the mod's
 * shared deferred registers. Each holder stays empty until those registers fire, and init exists
 * only to load this class so the field initialisers run first. The egg refers to the DREAMHERD
 * holder, so it spawns the type once that holder resolves.
 */
package com.pelnovex.binding.unwoken.great.dreamherd;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The Dreamherd, its hook and its spawn egg.
 */
public final class DreamherdEntities {
    private DreamherdEntities() {}

    /**
     * A monster-category body 1.3 wide and 3.9 tall with eyes at 3.55, tracked for clients within
     * 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DreamherdEntity>> DREAMHERD =
            ModEntities.ENTITY_TYPES.register("dreamherd", () -> EntityType.Builder
                    .of(DreamherdEntity::new, MobCategory.MONSTER)
                    .sized(1.3F, 3.9F).eyeHeight(3.55F)
                    .clientTrackingRange(10)
                    .build("dreamherd"));

    /**
     * updateInterval(1) sends the hook's position every tick so its flight looks smooth, and
     * noSave keeps hooks out of saved chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DreamherdHook>> HOOK =
            ModEntities.ENTITY_TYPES.register("dreamherd_hook", () -> EntityType.Builder
                    .<DreamherdHook>of(DreamherdHook::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .noSave()
                    .build("dreamherd_hook"));

    /** The Dreamherd's spawn egg. */
    public static final DeferredItem<DeferredSpawnEggItem> DREAMHERD_SPAWN_EGG = ModItems.ITEMS.register(
            "dreamherd_spawn_egg",
            () -> new DeferredSpawnEggItem(DREAMHERD, 0x8E8A82, 0xDAD6CB, new Item.Properties()));

    /** Loads the class so the registrations above are made. */
    static void init() {}
}
