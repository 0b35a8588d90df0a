package com.pelnovex.binding.unwoken.great.carillon;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * The Carillon's damage types and the helpers that deal them.
 */
public final class CarillonDamage {

   private CarillonDamage() {}

   /**
    * All four ids live under the 'binding' namespace. Each needs a matching damage type in the
    * loaded registry, or source() throws.
    */
   public static final ResourceKey<DamageType> TOLL  = key("carillon_toll");
   public static final ResourceKey<DamageType> BLOW  = key("carillon_blow");
   public static final ResourceKey<DamageType> BELL  = key("carillon_bell");
   public static final ResourceKey<DamageType> CLAPPER = key("clapper_toll");

   private static ResourceKey<DamageType> key(String id) {
      return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", id));
   }

   /**
    * A source of the given damage type, looked up in the level's registry, with the attacker if there is one.
    */
   public static DamageSource source(ServerLevel level, ResourceKey<DamageType> type, @Nullable Entity by) {
      Holder.Reference<DamageType> holder = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
            .getHolderOrThrow(type);
      // Without an attacker, the source has no attacking entity.
      return by == null ? new DamageSource(holder) : new DamageSource(holder, by);
   }

   /**
    * Difficulty multiplier for the part of a hit that goes through.
    */
   public static float scale(Level level) {
      // For example, a through part of 10 becomes 6 on peaceful or easy, 10 on normal and 13.5 on
      // hard.
      return switch (level.getDifficulty()) {
         case PEACEFUL, EASY -> 0.6f;
         case NORMAL -> 1f;
         case HARD -> 1.35f;
      };
   }

   /**
    * Deals a hit in two parts: an ordinary blow, then a part of the given type scaled by difficulty.
    *
    * @return whether either part hurt the target
    */
   public static boolean strike(ServerLevel level, LivingEntity target, @Nullable Entity by, ResourceKey<DamageType> type,
                                float blow, float through) {
      boolean hit = false;
      // The blow is dealt as given. Only the through part is scaled by difficulty.
      if (blow > 0f) {
         // A living attacker hits as a mob attack; otherwise the blow uses the given type.
         LivingEntity hero = by instanceof LivingEntity living ? living : null;
         hit = target.hurt(hero != null ? level.damageSources().mobAttack(hero) : source(level, type, by), blow);
      }
      // The second part only lands while the target is still alive.
      if (through > 0f && target.isAlive()) {
         // The |= keeps the result true if the blow already hurt the target.
         hit |= target.hurt(source(level, type, by), through * scale(level));
      }
      return hit;
   }
}
