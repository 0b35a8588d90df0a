package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.oldone.dreamer.SunkenHall;
import com.pelnovex.binding.oldone.mother.WombRealm;
import com.pelnovex.binding.oldone.yog.YogGates;
import com.pelnovex.binding.oldone.yog.YogSothothEntity;
import com.pelnovex.binding.outer.Corners;
import com.pelnovex.binding.outer.OuterParticles;
import com.pelnovex.binding.outer.OuterSounds;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.servant.ServantSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/**
 * Powers of the called: stepping through the angles between blocks, and borrowed wings. Wings are refused where an
 * Old One fights.
 */
final class CalledPowers {
   private CalledPowers() {
   }

   // **************************************************************************************************************
   // the hound-herald
   // **************************************************************************************************************

   /** How far away a target may be picked. */
   private static final double ANGLE_REACH = 32;

   /** How far along the look the step lands when no target is picked. */
   private static final double ANGLE_POINT = 24;

   /** Length of the wither-bite edge after the step. */
   private static final int BITE_TICKS = 100;

   /** How many candidate cells are tried when looking for an exit. */
   private static final int EXIT_SAMPLES = 48;

   /**
    * Steps the player through the angles to a corner near the target, or near where they look, facing the target,
    * and gives their hits a wither edge for a while.
    */
   static Power.Result throughTheAngles(final ServerPlayer player, final CorpseData corpse) {
      final ServerLevel level = player.serverLevel();
      final RandomSource random = player.getRandom();
      final EntityDimensions size = player.getDimensions(player.getPose());

      // the destination first, so a missing one fails before anything happens
      Corners.Corner out;
      final LivingEntity target = Aim.target(player, ANGLE_REACH);
      if (target != null) {
         // With a target, the exit is sampled 1.5 to 5 blocks from its feet, must be visible from
         // its eyes, and scores higher behind it.
         out = exit(level, target.position(), target.getEyePosition(), 1.5, 5.0, size, target, random);
      } else {
         final BlockHitResult hit = Aim.block(player, ANGLE_POINT);
         Vec3 point;
         if (hit.getType() == HitResult.Type.MISS) {
            point = player.getEyePosition().add(player.getViewVector(1).scale(ANGLE_POINT));
         } else {
            // a step back off the face that was hit, so the search starts outside the block
            point = hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.3));
         }

         out = exit(level, point, point, 0.0, 4.0, size, null, random);
      }

      // A landing spot closer than 2 blocks (squared 4) counts as no room, so the step always
      // moves the player.
      if (out == null || out.feet().distanceToSqr(player.position()) < 4.0) {
         return Power.Result.fail("no_room");
      }

      final Vec3 to = out.feet();
      // Listeners may cancel the step or move it. The teleport below uses the event's coordinates,
      // not to.
      final EntityTeleportEvent.EnderEntity event = EventHooks.onEnderTeleport(player, to.x, to.y, to.z);
      if (event.isCanceled()) {
         return Power.Result.fail("no_room");
      }

      // the corner the player leaves from, for the departing smoke
      Corners.Corner in = exit(level, player.position(), player.getEyePosition(), 0.0, 3.0, size, null, random);
      if (in == null) {
         in = new Corners.Corner(player.blockPosition(), Corners.walls(level, player.blockPosition()));
      }

      smoke(level, in, random, 14);
      Fx.play(level, in.feet(), OuterSounds.HOUND_ANGLE_STEP.get(), 1.3F, Fx.pitch(random, 1.0F));

      // face the target if there is one, else the way the corner opens
      final float yaw = target != null ? (float) (Mth.atan2(target.getZ() - to.z, target.getX() - to.x) * Mth.RAD_TO_DEG) - 90F : out.facing(random);
      if (player.isPassenger()) {
         player.stopRiding();
      }
      player.teleportTo(level, event.getTargetX(), event.getTargetY(), event.getTargetZ(), yaw, player.getXRot());
      player.resetFallDistance();

      smoke(level, out, random, 24);
      Fx.play(player, OuterSounds.HOUND_EMERGE, 1.2F, Fx.pitch(random, 1.1F));

      // a moment of invisibility on arrival
      player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 8, 0, true, false, false), player);

      PowerState.start(player, new UndeadPowers.Edge(
            BITE_TICKS,
            1,
            MobEffects.WITHER,
            80,
            0,
            0,
            OuterSounds.HOUND_BITE.get(),
            ParticleTypes.SMOKE,
            OuterParticles.ANGLE_SMOKE.get()));

      return Power.Result.lasting(BITE_TICKS);
   }

   /** Vertical offsets tried for footing, nearest first. */
   private static final int[] EXIT_LEVELS = {0, -1, 1, -2, 2, -3, 3, -4, 4, -5, -6};

   /**
    * The best corner to stand in within a ring around a point: visible from {@code from}, scored for how cornered it
    * is, how close in height, and whether it is behind the prey.
    */
   @Nullable
   private static Corners.Corner exit(
         final ServerLevel level,
         final Vec3 around,
         final Vec3 from,
         final double minRange,
         final double maxRange,
         final EntityDimensions size,
         @Nullable final LivingEntity prey,
         final RandomSource random) {
      Corners.Corner best = null;
      double bestScore = Double.NEGATIVE_INFINITY;
      // The 0.2 lifts points that sit just under a block top: floor(63.9 + 0.2) = 64.
      final int y = Mth.floor(around.y + 0.2);
      for (int i = 0; i < EXIT_SAMPLES; i++) {
         final double a = random.nextDouble() * Mth.TWO_PI;
         // Taking the root of a lerp between the squared radii spreads samples evenly over the
         // ring's area. For 1.5 to 5, r² falls in 2.25 to 25.
         final double r = Math.sqrt(Mth.lerp(random.nextDouble(), minRange * minRange, maxRange * maxRange));
         final BlockPos cell = footing(level, Mth.floor(around.x + Math.cos(a) * r), y, Mth.floor(around.z + Math.sin(a) * r), size);
         if (cell == null || Corners.nearCurve(level, cell) || !inSight(level, from, cell, size)) {
            continue;
         }

         final Corners.Corner corner = new Corners.Corner(cell, Corners.walls(level, cell));
         // Each grade of cornering is worth 10, each block of height difference costs 0.8, and up
         // to 2 of noise breaks ties. Being behind the prey adds 6.
         double score = corner.grade() * 10.0 - Math.abs(cell.getY() - around.y) * 0.8 + random.nextDouble() * 2.0;
         if (prey != null && behind(prey, cell)) {
            score += 6.0;
         }

         if (score > bestScore) {
            bestScore = score;
            best = corner;
         }
      }
      return best;
   }

   /** A cell in this column, near the given height, where a body of the given size can stand dry and unblocked. */
   @Nullable
   private static BlockPos footing(final ServerLevel level, final int x, final int y, final int z, final EntityDimensions size) {
      // Columns whose nearby chunks are not loaded yield no footing.
      if (!level.hasChunksAt(x - 2, z - 2, x + 2, z + 2)) {
         return null;
      }

      final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
      // The first fitting height is returned, so the nearest wins. The search reaches 6 below but
      // only 4 above.
      for (final int dy : EXIT_LEVELS) {
         at.set(x, y + dy, z);
         if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
            continue;
         }

         final BlockPos below = at.below();
         if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            continue;
         }

         // The whole body, centred in the column, must fit without collision and without touching
         // liquid.
         final AABB box = size.makeBoundingBox(x + 0.5, at.getY(), z + 0.5);
         if (level.noCollision(box) && !level.containsAnyLiquid(box)) {
            return at.immutable();
         }
      }
      return null;
   }

   /** Whether the cell can be seen from {@code from} at two heights of the body. */
   private static boolean inSight(final ServerLevel level, final Vec3 from, final BlockPos cell, final EntityDimensions size) {
      // Both rays, at half and at 0.85 of the body's height, must reach the cell unblocked.
      for (final double up : new double[]{size.height() * 0.5, size.height() * 0.85}) {
         final Vec3 to = new Vec3(cell.getX() + 0.5, cell.getY() + up, cell.getZ() + 0.5);
         if (level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty())).getType() != HitResult.Type.MISS) {
            return false;
         }
      }
      return true;
   }

   /** Whether the cell lies away from the prey's facing, judged on the ground plane. */
   private static boolean behind(final LivingEntity prey, final BlockPos cell) {
      final Vec3 look = prey.getViewVector(1);
      final double tx = cell.getX() + 0.5 - prey.getX();
      final double tz = cell.getZ() + 0.5 - prey.getZ();
      final double across = Math.sqrt(tx * tx + tz * tz);
      final double lookAcross = Math.sqrt(look.x * look.x + look.z * look.z);
      // Without a horizontal offset or a horizontal look there is no angle to judge.
      if (across < 0.001 || lookAcross < 0.001) {
         return false;
      }
      // A cosine under 0.45 means more than about 63° from the prey's facing, so standing squarely
      // to its side already counts as behind.
      return (tx * look.x + tz * look.z) / (across * lookAcross) < 0.45;
   }

   /** Smoke along the corner's seam, drifting out the way the corner faces. */
   private static void smoke(final ServerLevel level, final Corners.Corner corner, final RandomSource random, final int count) {
      final Vec3[] seam = corner.seam();
      final float yaw = corner.facing(random) * (float) (Math.PI / 180.0);
      // A corner with no walls has no facing, so its smoke gets no outward drift.
      final double outX = corner.walls() == 0 ? 0 : -Mth.sin(yaw);
      final double outZ = corner.walls() == 0 ? 0 : Mth.cos(yaw);
      for (int i = 0; i < count; i++) {
         final Vec3 at = seam[0].lerp(seam[1], random.nextDouble());
         final double speed = 0.04 + random.nextDouble() * 0.05;
         // With a count of 0, the three offsets are sent as the particle's motion.
         level.sendParticles(
               OuterParticles.ANGLE_SMOKE.get(),
               at.x + outX * 0.05,
               at.y + 0.05 + random.nextDouble() * 0.3,
               at.z + outZ * 0.05,
               0,
               outX * speed + (random.nextDouble() - 0.5) * 0.02,
               0.01 + random.nextDouble() * 0.02,
               outZ * speed + (random.nextDouble() - 0.5) * 0.02,
               1);
      }
   }

   // **************************************************************************************************************
   // your wings
   // **************************************************************************************************************

   /** How long the wings last: twenty seconds. */
   private static final int WING_TICKS = 20 * 20;

   /** Distance from an open gate's centre within which wings are held. */
   private static final double PULL_REACH = 48;

   private static final ResourceLocation WINGS = ResourceLocation.fromNamespaceAndPath("binding", "worn_wings");

   /**
    * Creative flight for twenty seconds, refused where an Old One fights and in the realm behind the sky.
    */
   static Power.Result takeWing(final ServerPlayer player, final CorpseData corpse) {
      if (Aim.whereAnOldOneFights(player) || BackOfSky.isRealm(player.level())) {
         return Power.Result.fail("wings_held");
      }

      final AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
      if (flight == null) {
         return Power.Result.fail("nothing"); // no flight attribute to grant
      }

      // The modifier is keyed by WINGS, so casting again updates it instead of stacking. end
      // removes it by that key.
      flight.addOrUpdateTransientModifier(new AttributeModifier(WINGS, 1.0, AttributeModifier.Operation.ADD_VALUE));

      final ServerLevel level = player.serverLevel();
      final Vec3 forward = Aim.flatLook(player);
      Fx.launch(player, forward.scale(0.3).add(0, 1.0, 0));
      Fx.play(player, ServantSounds.VOIDWING_FLAP, 1.6F, 0.8F);
      Fx.ring(level, ParticleTypes.POOF, player.position().add(0, 0.1, 0), 0.6, 20, 0.3);
      Fx.ring(level, ParticleTypes.CLOUD, player.position().add(0, 0.15, 0), 1.2, 16, 0.2);

      // The state and the returned result both run for WING_TICKS.
      PowerState.start(player, new Wings());
      return Power.Result.lasting(WING_TICKS);
   }

   /** Lasts until the time runs out or the player enters a place where wings are held. */
   private static final class Wings extends Lasting {
      Wings() {
         super(WING_TICKS);
      }

      @Override
      boolean tick(final ServerPlayer player) {
         // Checked every tick, so entering a held place ends the wings at once.
         if (held(player)) {
            Fx.notify(player, PowerSounds.FIZZLE.get(), 0.6F, 1.0F);
            Fx.tell(player, "power.binding.fail.wings_held");
            return false;
         }

         // a few ticks in, start flying
         if (age == 3 && !player.getAbilities().flying) {
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
         }

         if (age % 16 == 0 && !player.onGround()) {
            Fx.play(player, ServantSounds.VOIDWING_FLAP, 0.7F, Fx.pitch(player.getRandom(), 1.0F));
            final float yaw = player.yBodyRot * (float) (Math.PI / 180.0);
            for (int side = -1; side <= 1; side += 2) {
               // Smoke appears at 1.4 blocks to each side along the body's sideways axis, at 0.7
               // of its height.
               final Vec3 tip = player.position().add(Mth.cos(yaw) * 1.4 * side, player.getBbHeight() * 0.7, Mth.sin(yaw) * 1.4 * side);
               player.serverLevel().sendParticles(ParticleTypes.SMOKE, tip.x, tip.y, tip.z, 3, 0.15, 0.05, 0.15, 0.01);
            }
         }
         return true;
      }

      private static boolean held(final ServerPlayer player) {
         if (WombRealm.isWomb(player.level()) || SunkenHall.isHall(player.level()) || BackOfSky.isRealm(player.level())) {
            return true;
         }

         // Outside the realms above, wings are only held in END_OF_TIMES.
         if (player.level().dimension() != ModDimensions.END_OF_TIMES) {
            return false;
         }

         // near an open gate in its fifth action
         for (final YogSothothEntity gate : YogGates.open(player.level())) {
            // PULL_REACH is compared squared: 48 blocks gives 2304.
            if (gate.action() == 5 && player.distanceToSqr(gate.centre()) <= PULL_REACH * PULL_REACH) {
               return true;
            }
         }
         return false;
      }

      @Override
      void end(final ServerPlayer player) {
         Cooldowns.stopActive(player);
         final AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
         if (flight != null) {
            flight.removeModifier(WINGS);
         }

         // Flight is dropped only if nothing else still allows it once the modifier is gone, so a
         // player who may fly anyway keeps flying.
         if (player.getAbilities().flying && !player.mayFly()) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
         }
      }
   }
}
