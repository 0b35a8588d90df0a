package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.unwoken.great.carillon.CarillonSounds;
import com.pelnovex.binding.unwoken.great.carillon.FallenBell;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A borrowed bell: after a short tell, a bell is thrown from above the player onto the marked target.
 */
final class CarillonPowers {
   private CarillonPowers() {
   }

   // **************************************************************************************************************
   // bellfall
   // **************************************************************************************************************

   /** How far away the mark may be. */
   private static final double BELLFALL_RANGE = 16;

   /** Ticks between the tell and the throw. */
   private static final int BELLFALL_TELL = 16;

   /** The blow handed to the falling bell. */
   private static final float BELLFALL_BLOW = 6.0F;

   /** The widest mark a bell can cover. */
   private static final float BELL_WIDE = 1.6F;

   private static final float BELL_TALL = 2.4F;

   /** Sideways and forward offset of the throwing hand. */
   private static final double HAND_OUT = 0.45;

   /** Height of the throwing hand above the feet. */
   private static final double HAND_UP = 2.75;

   /**
    * Marks a target small enough and standing near the ground, plays the tell and the {@link SkinMoment}, and throws
    * the bell once the tell is over.
    */
   static Power.Result bellfall(final ServerPlayer player, final CorpseData corpse) {
      final LivingEntity mark = Aim.target(player, BELLFALL_RANGE);
      if (mark == null) {
         return Power.Result.fail("no_target");
      }

      // Bosses and Old Ones are refused, as is anything wider than 1.6 or taller than 2.4.
      if (Aim.tooGreat(mark) || mark.getBbWidth() > BELL_WIDE || mark.getBbHeight() > BELL_TALL) {
         return Power.Result.fail("bell_too_small");
      }

      // the mark must stand close to the ground
      final ServerLevel level = player.serverLevel();
      final int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mark.getBlockX(), mark.getBlockZ());
      // The heightmap gives the first motion-blocking surface, ignoring leaves. Standing more than
      // 3 above it fails, for example ground 64 with feet at 68. So does a surface more than 1
      // above the feet, as under a roof.
      if (mark.getY() - ground > 3 || ground > mark.getY() + 1) {
         return Power.Result.fail("no_ground");
      }

      level.playSound(null, player, CarillonSounds.TOLL_TELL.get(), SoundSource.PLAYERS, 1.0F, 1.35F);
      SkinMoment.show(player, (byte) 40, 28);
      // The mark is held for the 16 tick tell. By then it may have died or left, so fling checks
      // both again.
      PowerState.start(player, Lasting.after(BELLFALL_TELL, p -> fling(p, mark)));
      return Power.Result.lasting(BELLFALL_TELL);
   }

   /** Throws the bell from the player's hand at the mark, if the mark is still alive and in the same level. */
   private static void fling(final ServerPlayer player, final LivingEntity mark) {
      if (!mark.isAlive() || mark.level() != player.level()) {
         return;
      }

      final ServerLevel level = player.serverLevel();
      final Vec3 from = hand(player);
      // The sound and sparks play only when the bell was actually thrown.
      if (FallenBell.borrowed(level, player, mark, from, BELLFALL_BLOW)) {
         level.playSound(null, from.x, from.y, from.z, CarillonSounds.BELL_THROW.get(), SoundSource.PLAYERS, 1.6F, 1.15F);
         level.sendParticles(ParticleTypes.END_ROD, from.x, from.y, from.z, 6, 0.2, 0.2, 0.2, 0.04);
      }
   }

   /** Where the bell is thrown from: above the head, forward and to the side of the body. */
   private static Vec3 hand(final ServerPlayer player) {
      final float yaw = player.yBodyRot * (float) (Math.PI / 180.0);
      final double cos = Mth.cos(yaw);
      final double sin = Mth.sin(yaw);
      // In the game's yaw, forward is (-sin, cos) and the right hand is (-cos, -sin). Adding 0.45
      // along each puts the hand about 0.64 out, diagonally ahead and to the right, and 2.75 above
      // the feet.
      final double rightX = -cos;
      final double rightZ = -sin;
      final double forwardX = -sin;
      final double forwardZ = cos;
      return player.position().add(HAND_OUT * (rightX + forwardX), HAND_UP, HAND_OUT * (rightZ + forwardZ));
   }

}
