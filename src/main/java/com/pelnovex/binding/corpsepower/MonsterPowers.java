/*
 * Carries out the active powers a bound monster corpse gives its player: a creeper fuse and blast,
 * spider web shots and the webs they leave, the enderman blink, the endermite skitter, the slime
 * and magma cube bounce, the phantom swoop and the cry. Each entry method takes the player and the
 * corpse data, acts at once and returns a Power.Result. Powers that play out over time hand a
 * Lasting or a PowerState.WorldEffect to PowerState.start, whose tick returns true to keep running
 * and false to finish. Details of the corpse's appearance come from corpse.look(), such as the
 * "powered" flag and "Size".
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseKinds;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/**
 * Powers granted by monster corpses to the player they are bound to.
 */
final class MonsterPowers {
  /**
   * Used both as the Fuse's life and as the duration reported by Power.Result.lasting, so the two
   * always match.
   */
  private static final int FUSE = 30;
  /**
   * Maximum reach of the blink ray; when the ray hits nothing, the blink search starts from this
   * full distance.
   */
  private static final double BLINK_RANGE = 24.0;

  private MonsterPowers() {
  }

  // ---- CREEPER: FUSE · CHARGED DETONATES LARGE ----

  static Power.Result detonate(ServerPlayer user, CorpseData corpse) {
    // A charged creeper corpse raises the blast radius from 3 to 5 and adds sparks to the fuse and
    // the blast.
    boolean charged = corpse.look().getBoolean("powered");
    Fx.play(user, SoundEvents.CREEPER_PRIMED, 1f, 0.5f);
    user.serverLevel().gameEvent(user, GameEvent.PRIME_FUSE, user.position());
    // Lighting only starts the Fuse; the blast itself happens in Fuse.tick once the fuse runs out.
    PowerState.start(user, new Fuse(charged));
    return Power.Result.lasting(FUSE);
  }

  /**
   * Burns the fuse down with smoke (and sparks when charged), then blows. Outlives the skin, so
   * the fuse plays out once lit.
   */
  private static final class Fuse extends Lasting {
    private final boolean charged;

    Fuse(boolean charged) {
      super(FUSE);
      this.charged = charged;
    }

    @Override
    boolean tick(ServerPlayer user) {
      ServerLevel level = user.serverLevel();
      if (age < life) {
        // Puffs come faster as the fuse burns, because the interval is 6 - age / 6: every 6 ticks
        // at ages 0–5, every 5 at 6–11, and so on down to every 2 at 24–29. Math.max keeps the
        // divisor at least 1 if the life is ever made longer than 36.
        if (age % Math.max(1, 6 - age / 6) == 0) {
          Fx.burst(level, ParticleTypes.SMOKE, Fx.middle(user), 3, 0.3, 0.02);
          if (charged) {
            Fx.burst(level, ParticleTypes.ELECTRIC_SPARK, Fx.middle(user), 2, 0.4, 0.05);
          }
        }
        return true;
      }
      // Once age reaches life, the blast fires and returning false ends the effect.
      blast(user, charged);
      return false;
    }

    @Override
    boolean outlivesSkin() {
      return true;
    }
  }

  private static void blast(ServerPlayer user, boolean charged) {
    ServerLevel level = user.serverLevel();
    // The blast is centred at 40% of the player's height, around the torso, rather than at the
    // feet.
    Vec3 at = user.position().add(0, user.getBbHeight() * 0.4, 0);
    float radius = charged ? 5f : 3f;
    // No block damage.
    level.explode(user, null, spare(user), at.x, at.y, at.z, radius, false,
        Level.ExplosionInteraction.NONE);
    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 1, 0, 0, 0, 0);
    if (charged) {
      Fx.burst(level, ParticleTypes.ELECTRIC_SPARK, at, 40, 1.6, 0.4);
    }
  }

  /**
   * A blast calculator that only damages and knocks back entities the player may hit, sparing
   * the player who set it off.
   */
  static ExplosionDamageCalculator spare(ServerPlayer user) {
    return new ExplosionDamageCalculator() {
      @Override
      public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        // Entities that Aim.hittable rejects take no damage from the blast.
        return Aim.hittable(user, entity);
      }

      @Override
      public float getKnockbackMultiplier(Entity entity) {
        // A multiplier of 0 also stops spared entities from being pushed, not just from being
        // hurt.
        return Aim.hittable(user, entity) ? 1f : 0f;
      }
    };
  }

  // ---- SPIDER / CAVE SPIDER: WEB CAST ----

  static Power.Result webShot(ServerPlayer user, CorpseData corpse) {
    ServerLevel level = user.serverLevel();
    // A snowball carries the web, and the cobweb item only sets what it looks like. The tag marks
    // it as a web, with "venom_web" for a cave spider corpse so that the landing can tell whether
    // to poison.
    Snowball web = new Snowball(level, user);
    web.setItem(new ItemStack(Items.COBWEB));
    PowerEvents.tag(web, corpse.type() == EntityType.CAVE_SPIDER ? "venom_web" : "web");
    // Fired along the player's view with speed 1.7 and inaccuracy 0.5.
    web.shootFromRotation(user, user.getXRot(), user.getYRot(), 0, 1.7f, 0.5f);
    level.addFreshEntity(web);
    Fx.play(user, PowerSounds.WEB.get(), 1f, Fx.pitch(level.random, 1f));
    Fx.play(user, SoundEvents.SPIDER_AMBIENT, 0.6f, 1.3f);
    return Power.Result.done();
  }

  /** What a web leaves behind on its victim: stuck fast, slowed, and (cave) venomous. */
  static void entangle(ServerLevel level, LivingEntity victim, int ticks, boolean venom,
      @Nullable Entity owner) {
    // Amplifier 3 gives Slowness IV, and owner is credited as the source of the effect.
    victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 3), owner);
    if (venom) {
      // The poison always lasts 140 ticks, whatever the value of ticks.
      victim.addEffect(new MobEffectInstance(MobEffects.POISON, 140, 0), owner);
    }
    PowerState.start(new PowerState.WorldEffect() {
      private int age;

      @Override
      public boolean tick() {
        // The pre-increment makes the effect run for exactly ticks ticks. It stops early if the
        // victim dies or is removed.
        if (++age > ticks || !victim.isAlive() || victim.isRemoved()) {
          return false;
        }
        // Being stuck in a web has to be reapplied every tick to last, so it holds for the whole
        // duration.
        victim.makeStuckInBlock(Blocks.COBWEB.defaultBlockState(),
            new Vec3(0.25, 0.05, 0.25));
        // Cobweb particles every 4th tick, spread in proportion to the victim's size.
        if (age % 4 == 0) {
          Fx.burst(level, ParticleTypes.ITEM_COBWEB, Fx.middle(victim), 2,
              victim.getBbWidth() * 0.4, victim.getBbHeight() * 0.3, victim.getBbWidth() * 0.4, 0);
        }
        return true;
      }
    });
  }

  /**
   * The web hanging where it lands: slowing, and poisoning if venomous. It lasts 100 ticks.
   */
  static void webPatch(ServerLevel level, Vec3 at, boolean venom, @Nullable Entity owner) {
    // The patch is a box 2.6 blocks wide and deep and 1.2 blocks tall, centred on the landing
    // point.
    AABB patch = new AABB(at, at).inflate(1.3, 0.6, 1.3);
    PowerState.start(new PowerState.WorldEffect() {
      private int age;

      @Override
      public boolean tick() {
        if (++age > 100) {
          return false;
        }
        // The owner, dead entities and spectators are skipped. When a player threw the web, the
        // Aim.hittable check also applies; with a null or non-player owner, every other living
        // entity in the box is caught.
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, patch,
            e -> e != owner && e.isAlive() && !e.isSpectator()
                && (!(owner instanceof ServerPlayer thrower) || Aim.hittable(thrower, e)))) {
          living.makeStuckInBlock(Blocks.COBWEB.defaultBlockState(),
              new Vec3(0.25, 0.05, 0.25));
          // Effects are reapplied every 10 ticks with a 20-tick slowness, so the slowness does not
          // lapse while the entity stays in the patch.
          if (age % 10 == 0) {
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 3), owner);
            if (venom) {
              living.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), owner);
            }
          }
        }
        // Particles every 3rd tick keep the patch visible for its 100 ticks.
        if (age % 3 == 0) {
          level.sendParticles(ParticleTypes.ITEM_COBWEB, at.x, at.y + 0.1, at.z, 2, 0.6, 0.05,
              0.6, 0);
        }
        return true;
      }
    });
  }

  // ---- ENDERMAN: BLINK ----

  /**
   * Step to where you're looking: walks back along the view ray from the target until a spot
   * fits the player, then settles it onto the ground below.
   */
  static Power.Result blink(ServerPlayer user, CorpseData corpse) {
    ServerLevel level = user.serverLevel();
    Vec3 eye = user.getEyePosition();
    Vec3 look = user.getViewVector(1f);
    BlockHitResult hit = Aim.block(user, BLINK_RANGE);
    // MISS means no block lies within BLINK_RANGE along the view.
    boolean sky = hit.getType() == HitResult.Type.MISS;
    // Stop just shy of the block that was hit.
    double reach = sky ? BLINK_RANGE : Math.max(0, hit.getLocation().distanceTo(eye) - 0.6);
    Vec3 dest = null;
    // Steps back one block at a time and stops once a destination is found. With a reach of 9.4 it
    // tries 9.4, 8.4 … 2.4, eight points in all. A reach of 1.5 or less tries nothing and fails.
    for (double d = reach; d > 1.5 && dest == null; d -= 1.0) {
      Vec3 spot = room(user, eye.add(look.scale(d)));
      // Aiming at the sky needs ground within 10 blocks; aiming at a block may leave you hanging.
      if (spot != null) {
        // Hanging in the air is allowed only when a block was hit.
        dest = settle(user, spot, sky ? 10 : 3, !sky);
      }
    }
    if (dest == null) {
      return Power.Result.fail("no_room");
    }
    // Other handlers may cancel the teleport or change its target, so the event's coordinates are
    // used instead of dest.
    EntityTeleportEvent.EnderEntity event =
        EventHooks.onEnderTeleport(user, dest.x, dest.y, dest.z);
    if (event.isCanceled()) {
      return Power.Result.fail("no_room");
    }
    Vec3 from = user.position();
    warp(level, from, user);
    // The player is dismounted first so the teleport is not blocked by riding.
    if (user.isPassenger()) {
      user.stopRiding();
    }
    user.teleportTo(event.getTargetX(), event.getTargetY(), event.getTargetZ());
    // Clears any fall in progress so the player takes no damage from it at the destination.
    user.resetFallDistance();
    // Portal particles and sound play at both the departure and arrival points.
    warp(level, user.position(), user);
    level.gameEvent(GameEvent.TELEPORT, from, GameEvent.Context.of(user));
    return Power.Result.done();
  }

  /**
   * The first spot at a point where the player fits, trying full eye height down to flush, then
   * a little above eye height.
   */
  private static @Nullable Vec3 room(ServerPlayer user, Vec3 point) {
    // Each drop lowers the feet below the aim point. The first puts the eyes at the point (about
    // 1.62 when standing), then 0.9, 0.3 and 0 (feet at the point), and last 0.6 below eye level.
    // The heights depend on the current pose.
    for (double drop : new double[] { user.getEyeHeight(), 0.9, 0.3, 0.0, user.getEyeHeight() + 0.6 }) {
      double y = point.y - drop;
      AABB box = user.getDimensions(user.getPose()).makeBoundingBox(point.x, y, point.z);
      if (user.level().noCollision(user, box)) {
        return new Vec3(point.x, y, point.z);
      }
    }
    return null;
  }

  /**
   * Drops the spot onto the first solid ground within the given depth; without ground it is kept
   * as is only if hanging is allowed.
   */
  private static @Nullable Vec3 settle(ServerPlayer user, Vec3 spot, double within, boolean mayHang) {
    AABB box = user.getDimensions(user.getPose()).makeBoundingBox(spot.x, spot.y, spot.z);
    // Probes in quarter-block steps: 13 probes for a depth of 3, 41 for 10. Each probe tests the
    // box one step lower than drop, and the first collision means ground lies right under the spot
    // lowered by drop.
    for (double drop = 0; drop <= within; drop += 0.25) {
      if (!user.level().noCollision(user, box.move(0, -drop - 0.25, 0))) {
        return spot.subtract(0, drop, 0);
      }
    }
    // No ground within the depth: the spot is kept only if hanging is allowed; otherwise null
    // makes blink try a closer point.
    return mayHang ? spot : null;
  }

  private static void warp(ServerLevel level, Vec3 at, ServerPlayer user) {
    level.sendParticles(ParticleTypes.PORTAL, at.x, at.y + 1.0, at.z, 48, 0.35, 0.8, 0.35, 0.6);
    level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y + 1.0, at.z, 12, 0.25, 0.6, 0.25,
        0.02);
    level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT,
        user.getSoundSource(), 1f, 1f);
  }

  /** Endermite's reflex: a short, random skitter. */
  static Power.Result skitter(ServerPlayer user, CorpseData corpse) {
    ServerLevel level = user.serverLevel();
    RandomSource random = user.getRandom();
    Vec3 from = user.position();
    for (int i = 0; i < 16; i++) {
      // x and z fall within 8 blocks either way. y moves by −6 to +5 and is clamped to the level's
      // build range.
      double x = user.getX() + (random.nextDouble() - 0.5) * 16;
      double y = Mth.clamp(user.getY() + (random.nextInt(12) - 6),
          level.getMinBuildHeight(), level.getMinBuildHeight() + level.getLogicalHeight() - 1);
      double z = user.getZ() + (random.nextDouble() - 0.5) * 16;
      EntityTeleportEvent.ChorusFruit event =
          EventHooks.onChorusFruitTeleport(user, x, y, z);
      // A cancelled event ends the power at once instead of trying another point.
      if (event.isCanceled()) {
        return Power.Result.fail("no_room");
      }
      // Dismounting happens before each attempt, even one that later fails.
      if (user.isPassenger()) {
        user.stopRiding();
      }
      // randomTeleport searches down for footing and returns false when there is none. The loop
      // then tries another of its 16 random points.
      if (user.randomTeleport(
          event.getTargetX(), event.getTargetY(), event.getTargetZ(), true)) {
        user.resetFallDistance();
        // The endermite sound and the portal particles are placed at the departure point.
        level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMITE_AMBIENT,
            user.getSoundSource(), 1f, 1.2f);
        Fx.play(user, SoundEvents.CHORUS_FRUIT_TELEPORT, 0.8f, 1.3f);
        level.sendParticles(ParticleTypes.PORTAL, from.x, from.y + 0.5, from.z, 20, 0.3, 0.4, 0.3,
            0.4);
        level.gameEvent(GameEvent.TELEPORT, from, GameEvent.Context.of(user));
        return Power.Result.done();
      }
    }
    return Power.Result.fail("no_room");
  }

  // ---- SLIME / MAGMA CUBE: THE BOUNCE ----

  static Power.Result bounce(ServerPlayer user, CorpseData corpse) {
    boolean magma = corpse.type() == EntityType.MAGMA_CUBE;
    // Size is clamped to 0–7; it feeds the squash damage and radius and lowers the jump pitch
    // above size 1.
    int size = Mth.clamp(corpse.look().getInt("Size"), 0, 7);
    ServerLevel level = user.serverLevel();
    // A small forward push of 0.35 along the flat look, with an upward 1.1, or 1.25 for magma.
    Vec3 flat = Aim.flatLook(user).scale(0.35);
    Fx.launch(user, new Vec3(flat.x, magma ? 1.25 : 1.1, flat.z));
    Fx.play(user, magma ? SoundEvents.MAGMA_CUBE_JUMP : SoundEvents.SLIME_JUMP, 1.2f,
        Fx.pitch(level.random, size > 1 ? 0.7f : 1f));
    Fx.burst(level, magma ? ParticleTypes.FLAME : ParticleTypes.ITEM_SLIME,
        user.position().add(0, 0.2, 0), 16, 0.4, 0.05);
    // The squash is handed to Lasting.onLanding with a span of 100 ticks.
    PowerState.start(user, Lasting.onLanding(100, player -> squash(player, magma, size)));
    return Power.Result.done();
  }

  private static void squash(ServerPlayer user, boolean magma, int size) {
    ServerLevel level = user.serverLevel();
    Vec3 at = user.position();
    // The radius grows with size: 3.5 at size 0, 4.25 at size 3 and 5.25 at size 7.
    for (LivingEntity victim : Aim.around(user, 3.5 + size * 0.25)) {
      // Damage is 4 plus size, or 5 plus size for magma. Ignition happens only when the hit lands
      // and the corpse is magma.
      if (victim.hurt(user.damageSources().mobAttack(user), (magma ? 5f : 4f) + size) && magma) {
        victim.igniteForSeconds(3f);
      }
      // Every victim in range is pushed away from the landing point, even when the damage did not
      // land.
      Fx.shove(victim, victim.position().subtract(at), 0.9, 0.35);
    }
    ParticleOptions splat = magma ? ParticleTypes.FLAME : ParticleTypes.ITEM_SLIME;
    Fx.ring(level, splat, at.add(0, 0.15, 0), 1.0, 24, 0.25);
    Fx.burst(level, splat, at.add(0, 0.3, 0), 20, 0.8, 0.1);
    if (magma) {
      Fx.burst(level, ParticleTypes.LAVA, at.add(0, 0.3, 0), 6, 0.6, 0);
    }
    Fx.play(user, magma ? SoundEvents.MAGMA_CUBE_SQUISH : SoundEvents.SLIME_SQUISH, 1.6f,
        Fx.pitch(level.random, 0.6f));
    Fx.play(user, SoundEvents.SLIME_BLOCK_FALL, 1f, 0.8f);
  }

  // ---- PHANTOM: SWOOP + STRIKE ----

  static Power.Result swoop(ServerPlayer user, CorpseData corpse) {
    ServerLevel level = user.serverLevel();
    Vec3 look = user.getViewVector(1f);
    // Launches along the full view direction, with extra lift of 0.35 when starting from the
    // ground and 0.1 in the air.
    Fx.launch(user, look.scale(1.6).add(0, user.onGround() ? 0.35 : 0.1, 0));
    Fx.play(user, SoundEvents.PHANTOM_SWOOP, 1.2f, Fx.pitch(level.random, 1f));
    PowerState.start(user, new Lasting.Charge(20, 1, false, 0.6, (player, victim) -> {
      // Each victim the charge reaches takes 6 damage and is pushed along the player's current
      // view.
      victim.hurt(player.damageSources().mobAttack(player), 6f);
      Fx.shove(victim, player.getViewVector(1f), 0.6, 0.2);
      Fx.play(player, SoundEvents.PHANTOM_BITE, 1f, Fx.pitch(player.getRandom(), 1f));
    }) {
      @Override
      void trail(ServerPlayer player) {
        Fx.burst(player.serverLevel(), ParticleTypes.MYCELIUM, Fx.middle(player), 3, 0.4, 0);
      }
    });
    return Power.Result.done();
  }

  // ---- THE CRY ----

  /**
   * Cries with the corpse's own voice: nearby enemies within 10 blocks are weakened and slowed,
   * while animals and small creatures flee.
   */
  static Power.Result cry(ServerPlayer user, CorpseData corpse) {
    ServerLevel level = user.serverLevel();
    Fx.cry(user, corpse, "hurt", 2.2f, 0.7f);
    Fx.cry(user, corpse, "ambient", 1.8f, 0.6f);
    // Creatures of the corpse's own family are left alone.
    String family = CorpseKinds.family(corpse.type());
    // Mobs are gathered within 14 blocks, skipping those Aim.hittable rejects and those of the
    // corpse's own family. Enemies are affected only within 10 blocks, while the others flee from
    // anywhere in the box.
    for (PathfinderMob mob : level.getEntitiesOfClass(
        PathfinderMob.class,
        user.getBoundingBox().inflate(14),
        m -> Aim.hittable(user, m)
            && !family.equals(CorpseKinds.family(m.getType())))) {
      if (mob instanceof Enemy) {
        if (mob.distanceTo(user) <= 10f) {
          mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0), user);
          mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 0), user);
          Fx.burst(level, ParticleTypes.SMOKE, mob.getEyePosition(), 4, 0.2, 0.01);
        }
      } else if (mob instanceof Animal
          || mob.getBbHeight() < 1.0f) {
        flee(mob, user.position());
      }
    }
    Fx.ring(level, ParticleTypes.POOF, user.position().add(0, 0.3, 0), 0.6, 18, 0.35);
    return Power.Result.done();
  }

  /** Sends the mob running to a random spot away from the given point. */
  static void flee(PathfinderMob mob, Vec3 from) {
    // Looks for a spot up to 16 blocks away horizontally and 7 vertically, away from the given
    // point. With no spot found, the mob stays where it is.
    Vec3 away = DefaultRandomPos.getPosAway(mob, 16, 7, from);
    if (away != null) {
      mob.getNavigation().moveTo(away.x, away.y, away.z, 1.6);
    }
  }
}
