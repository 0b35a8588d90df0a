/*
 * Registers the Carillon mob type, two helper entity types and a spawn egg in the mod's shared
 * deferred registers. The registrations live in static field initialisers, so they run only when
 * this class is loaded, and calling the empty init forces that.
 */
package com.pelnovex.binding.unwoken.great.carillon;

import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The Carillon's entity types and its spawn egg.
 */
public final class CarillonEntities {

   private CarillonEntities() {}

   /**
    * Hitbox 1.95 wide and 4.5 tall with the eyes at 3.9. Clients track it from up to 10 chunks
    * away.
    */
   public static final DeferredHolder<EntityType<?>, EntityType<CarillonEntity>> CARILLON = ModEntities.ENTITY_TYPES.register(
         "carillon",
         () -> EntityType.Builder.of(CarillonEntity::new, MobCategory.MONSTER).sized(1.95f, 4.5f).eyeHeight(3.9f)
               .clientTrackingRange(10)
               .build("carillon"));

   // Neither of these is saved or summonable.

   public static final DeferredHolder<EntityType<?>, EntityType<TollWave>> TOLL_WAVE = ModEntities.ENTITY_TYPES.register(
         "carillon_toll",
         () -> EntityType.Builder.of(TollWave::new, MobCategory.MISC).sized(0.5f, 0.5f)
               .noSave().noSummon().clientTrackingRange(8).updateInterval(20)
               .build("carillon_toll"));

   /**
    * Sends position updates every tick, unlike the toll wave's 20-tick interval.
    */
   public static final DeferredHolder<EntityType<?>, EntityType<FallenBell>> FALLEN_BELL = ModEntities.ENTITY_TYPES.register(
         "carillon_bell",
         () -> EntityType.Builder.of(FallenBell::new, MobCategory.MISC).sized(1.5f, 1.9f)
               .noSave().noSummon().clientTrackingRange(8).updateInterval(1)
               .build("carillon_bell"));

   /**
    * The egg holds the CARILLON holder itself, not the resolved type, so the two can be registered
    * in either order.
    */
   public static final DeferredItem<DeferredSpawnEggItem> CARILLON_SPAWN_EGG = ModItems.ITEMS.register(
         "carillon_spawn_egg",
         () -> new DeferredSpawnEggItem(CARILLON, 0xC9C3B6, 0x9A7A36, new Item.Properties()));

   static void init() {}
}
