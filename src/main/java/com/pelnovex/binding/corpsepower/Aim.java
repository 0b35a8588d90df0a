package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.oldone.FightKeep;
import com.pelnovex.binding.oldone.dreamer.SunkenHall;
import com.pelnovex.binding.oldone.mother.WombRealm;
import com.pelnovex.binding.oldone.yog.YogBody;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Where a power points. Every aim here follows the player's look, cut short by the first block it meets, and only
 * picks things the power is allowed to hit.
 */
final class Aim {
   /** Degrees of grace given to aim that is only nearly on a target. */
   private static final double GIVE = 7.0;

   private Aim() {
   }

   /** Whether the power ought to touch this entity: something alive, hurtable and not on the player's side. */
   static boolean hittable(final ServerPlayer player, final Entity taker) {
      // Rejects the player, anything not living or already dead, spectators, armour stands,
      // invulnerable entities and the player's allies, before any costlier test runs.
      if (taker == player || !(taker instanceof final LivingEntity alive) || !alive.isAlive() || taker.isSpectator() || taker instanceof ArmorStand || taker.isInvulnerable() || player.isAlliedTo(taker)) {
         return false;
      }

      // things the player owns are never hit
      if (taker instanceof final OwnableEntity owned && player.getUUID().equals(owned.getOwnerUUID())) {
         return false;
      }

      // Nothing the player rides with, or carries as a passenger, is hit.
      if (taker.isPassengerOfSameVehicle(player) || player.hasPassenger(taker)) {
         return false;
      }

      if (taker instanceof final Player other) {
         return player.canHarmPlayer(other) && !other.getAbilities().invulnerable;
      }

      return true;
   }

   /** The entity under the look, or else the one nearest the look within a small angle and in line of sight. */
   @Nullable
   static LivingEntity target(final ServerPlayer player, final double reach) {
      final Vec3 eye = player.getEyePosition();
      final Vec3 look = player.getViewVector(1);
      // The lane is cut at the first block, so nothing behind a wall is picked here. With a reach
      // of 32 and a wall at 10, only the first 10 blocks count.
      final double named = blockReach(player, eye, look, reach);
      final Vec3 stop = eye.add(look.scale(named));
      final AABB lane = player.getBoundingBox().expandTowards(look.scale(named)).inflate(1.0);
      // The last argument is a squared distance, so it matches the block-cut length: a wall at 10
      // blocks gives 100.
      final EntityHitResult struck = ProjectileUtil.getEntityHitResult(player, eye, stop, lane, taker -> hittable(player, taker), named * named);
      if (struck != null && struck.getEntity() instanceof final LivingEntity alive) {
         return alive;
      }

      LivingEntity best = null;
      // The score is the cosine between the look and the way to the entity's centre. Starting at
      // cos 7°, about 0.9925, keeps anything wider than 7° out, and a higher score is nearer the
      // look.
      double bestScore = Math.cos(Math.toRadians(GIVE));
      // This box uses the full reach, not the cut length. hasLineOfSight below is what keeps walls
      // out of the fallback.
      for (final LivingEntity taker : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().expandTowards(look.scale(reach)).inflate(3.0), taker -> hittable(player, taker))) {
         final Vec3 toward = taker.getBoundingBox().getCenter().subtract(eye);
         final double distance = toward.length();
         // A centre within 0.001 of the eye would make the division below unstable.
         if (distance > reach || distance < 0.001) {
            continue;
         }

         final double score = toward.dot(look) / distance;
         if (score > bestScore && player.hasLineOfSight(taker)) {
            bestScore = score;
            best = taker;
         }
      }
      return best;
   }

   private static double blockReach(final ServerPlayer player, final Vec3 eye, final Vec3 look, final double reach) {
      final BlockHitResult block = player.level().clip(new ClipContext(eye, eye.add(look.scale(reach)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
      return block.getType() == HitResult.Type.MISS ? reach : block.getLocation().distanceTo(eye);
   }

   /** The block the look runs into within reach, or a miss. */
   static BlockHitResult block(final ServerPlayer player, final double reach) {
      final Vec3 eye = player.getEyePosition();
      return player.level().clip(new ClipContext(eye, eye.add(player.getViewVector(1).scale(reach)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
   }

   /** A point to aim at: the target's middle, else the block looked at, else the end of the look. */
   static Vec3 point(final ServerPlayer player, final double reach) {
      final LivingEntity taker = target(player, reach);
      if (taker != null) {
         // position() is the feet, so half the height is added to aim at the middle.
         return taker.position().add(0, taker.getBbHeight() * 0.5, 0);
      }

      final BlockHitResult block = block(player, reach);
      if (block.getType() != HitResult.Type.MISS) {
         return block.getLocation();
      }

      return player.getEyePosition().add(player.getViewVector(1).scale(reach));
   }

   /** Everything hittable within the given radius of the player's middle. */
   static List<LivingEntity> around(final ServerPlayer player, final double reach) {
      final Vec3 middle = player.position().add(0, player.getBbHeight() * 0.5, 0);
      // The inflated box is only a coarse filter. The real test measures to the centre and allows
      // half the width: a 0.6 wide body counts up to reach + 0.3.
      return player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(reach), taker -> hittable(player, taker) && taker.getBoundingBox().getCenter().distanceTo(middle) <= reach + taker.getBbWidth() * 0.5);
   }

   /** Everything hittable in front, within the cone of the look; things right up close always count. */
   static List<LivingEntity> cone(final ServerPlayer player, final double reach, final double degrees) {
      final Vec3 eye = player.getEyePosition();
      final Vec3 look = player.getViewVector(1);
      final double cos = Math.cos(Math.toRadians(degrees));
      return player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(reach), taker -> {
         if (!hittable(player, taker)) {
            return false;
         }
         final Vec3 toward = taker.getBoundingBox().getCenter().subtract(eye);
         final double distance = toward.length();
         // Within 1.2 blocks of the eye the angle is ignored, because there the direction to the
         // centre swings sharply. degrees is measured from the look axis, so 45 gives a 90° wide
         // cone (cos 0.707).
         return distance <= reach + taker.getBbWidth() * 0.5 && (distance < 1.2 || toward.dot(look) / distance >= cos);
      });
   }

   /** The look flattened onto the ground, falling back to the yaw when looking straight up or down. */
   static Vec3 flatLook(final ServerPlayer player) {
      final Vec3 look = player.getViewVector(1);
      final Vec3 flat = new Vec3(look.x, 0, look.z);
      // When looking straight up or down the flat part is nearly zero and normalising it would be
      // unstable. 1.0E-6 squared means under 0.001 across.
      return flat.lengthSqr() < 1.0E-6 ? Vec3.directionFromRotation(0, player.getYRot()) : flat.normalize();
   }

   /** Bosses and Old Ones, which powers are not allowed to take. */
   static boolean tooGreat(final Entity taker) {
      return taker.getType().is(Tags.EntityTypes.BOSSES) || taker instanceof YogBody || OLDEST.equals(BuiltInRegistries.ENTITY_TYPE.getKey(taker.getType()));
   }

   private static final ResourceLocation OLDEST = ResourceLocation.fromNamespaceAndPath("binding", "oldest");

   /** Whether the player stands where an Old One fights. */
   static boolean whereAnOldOneFights(final ServerPlayer player) {
      return WombRealm.isWomb(player.level()) || SunkenHall.isHall(player.level()) || FightKeep.inGateFight(player) || inTheRound(player);
   }

   /** Whether the player is inside the central round of a whorl copy in the realm behind the sky. */
   static boolean inTheRound(final ServerPlayer player) {
      if (!BackOfSky.isRealm(player.level())) {
         return false;
      }

      final int copy = WhorlLayout.copyAt(player.blockPosition());
      if (copy < 0) {
         return false;
      }

      final BlockPos centre = WhorlLayout.centre(copy);
      final double dx = player.getX() - (centre.getX() + 0.5);
      final double dz = player.getZ() - (centre.getZ() + 0.5);
      // The limit is 48 blocks across the ground from the middle of the centre block (48² = 2304),
      // and at or below y 126.
      return dx * dx + dz * dz <= 48.0 * 48.0 && player.getY() <= 126.0;
   }

   /** Whether something is hostile to the player: a recent player attacker, an enemy, or a mob targeting them. */
   static boolean hostile(final ServerPlayer player, final LivingEntity taker) {
      if (!hittable(player, taker)) {
         return false;
      }

      if (taker instanceof Player) {
         // Another player counts only if they were the last to hurt this player within 100 ticks,
         // five seconds.
         return player.getLastHurtByMob() == taker && player.tickCount - player.getLastHurtByMobTimestamp() <= 100;
      }

      // && binds tighter than ||, so any Enemy counts, and other mobs count only while targeting
      // this player.
      return taker instanceof Enemy || taker instanceof final Mob mob && mob.getTarget() == player;
   }
}
