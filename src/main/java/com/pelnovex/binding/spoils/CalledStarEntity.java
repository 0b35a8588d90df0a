package com.pelnovex.binding.spoils;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A star called down onto a spot. After an optional wait it whistles, shows a warm-up ring of
 * sparks, then strikes everything within its radius and lingers briefly for the impact flash.
 */
public class CalledStarEntity extends Entity {

  /** Ticks between the whistle and the fall. */
  public static final int TELL = 20;
  /** Ticks of white flash after the impact, before the entity discards. */
  public static final int FLASH = 12;
  /** Warm-up for a small star. */
  public static final int SMALL_TELL = 12;

  /** Damage at the centre of a default star. */
  public static final float DAMAGE = 14.0F;
  /** Default reach; a cast may choose another (see {@link #call}). */
  public static final double RADIUS = 3.5;
  /**
   * Ticks a struck target burns when it is not wet; the default for call(level, caller, at).
   */
  public static final int BURN = 100;
  /** Edge of the radius deals this fraction of {@link #DAMAGE}. */
  public static final float EDGE = 0.5F;
  /** Height the culling box extends upward. */
  public static final float HEIGHT = 26.0F;

  private static final DustParticleOptions STARDUST =
      new DustParticleOptions(
          new Vector3f(0.86F, 0.88F, 1.0F), 1.2F);

  /**
   * Synced so clients know the radius for the rim effect and the culling box; damage and burn stay
   * server-side.
   */
  private static final EntityDataAccessor<Float> REACH =
      SynchedEntityData.defineId(CalledStarEntity.class, EntityDataSerializers.FLOAT);
  /** Ticks to wait before the warm-up starts. */
  private static final EntityDataAccessor<Integer> WAIT =
      SynchedEntityData.defineId(CalledStarEntity.class, EntityDataSerializers.INT);
  /** A small star: shorter telegraph, quieter, less lift. */
  private static final EntityDataAccessor<Boolean> SMALL =
      SynchedEntityData.defineId(CalledStarEntity.class, EntityDataSerializers.BOOLEAN);

  /** The player who called it, credited with the damage. */
  @Nullable
  private UUID caller;
  /**
   * Damage, burn, loudness and caller are plain fields, not synced, so they exist only on the
   * server.
   */
  private float damage = DAMAGE;
  private int burn = BURN;
  /** Sound volume multiplier; lower for a small star. */
  private float loudness = 1.0F;

  public CalledStarEntity(EntityType<? extends CalledStarEntity> type, Level level) {
    super(type, level);
    // noPhysics keeps the star from colliding with blocks or being pushed by them while it waits.
    this.noPhysics = true;
  }

  /** Call a full star: the default damage, reach and burn, no wait. */
  public static CalledStarEntity call(ServerLevel level, @Nullable Player caller, Vec3 at) {
    return call(level, caller, at, DAMAGE, RADIUS, BURN, 0, false);
  }

  /**
   * Call a star at {@code at}, starting its warm-up {@code waitTicks} from now ({@code small}
   * shortens it). The whistle plays right away when there is no wait.
   */
  public static CalledStarEntity call(ServerLevel level, @Nullable Player caller, Vec3 at, float damage,
                                      double radius, int burn, int waitTicks, boolean small) {
    // All synced values are set before addFreshEntity, so clients get them in the spawn data
    // rather than in a later update.
    CalledStarEntity star = new CalledStarEntity(FirstdarkEntities.CALLED_STAR.get(), level);
    star.setPos(at.x, at.y, at.z);
    star.caller = caller == null ? null : caller.getUUID();
    star.damage = damage;
    star.burn = burn;
    star.loudness = small ? 0.7F : 1.0F;
    star.entityData.set(REACH, (float) radius);
    // A negative wait counts as none; the whistle check below also treats it as none, so the two
    // agree.
    star.entityData.set(WAIT, Math.max(0, waitTicks));
    star.entityData.set(SMALL, small);
    level.addFreshEntity(star);
    // Only when there is no wait; tick() whistles only when waiting() > 0, so the whistle never
    // plays twice.
    if (waitTicks <= 0) {
      star.whistle(level);
    }
    return star;
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    // Clients hold these defaults until the server's values arrive.
    builder.define(REACH, (float) RADIUS);
    builder.define(WAIT, 0);
    builder.define(SMALL, false);
  }

  public float radius() {
    return this.entityData.get(REACH);
  }

  public int waiting() {
    return this.entityData.get(WAIT);
  }

  public boolean small() {
    return this.entityData.get(SMALL);
  }

  /** Length of the warm-up in ticks. */
  public int tellTicks() {
    return small() ? SMALL_TELL : TELL;
  }

  /** Warm-up progress: negative while still waiting, 1 at the instant of impact. */
  public float tell(float partialTick) {
    // Example: wait 10, warm-up 20, tickCount 5 gives (5 - 10) / 20 = -0.25; tickCount 30 gives 1.
    // Waits longer than the warm-up are clamped at -1.
    return Mth.clamp((tickCount + partialTick - waiting()) / tellTicks(), -1.0F, 1.0F);
  }

  /** 0→1 after impact for the flash; the entity discards at 1. */
  public float flash(float partialTick) {
    // Example: no wait, small star (12-tick warm-up), tickCount 18 gives (18 - 12) / 12 = 0.5.
    return Mth.clamp((tickCount + partialTick - waiting() - tellTicks()) / (float) FLASH, 0.0F, 1.0F);
  }

  @Override
  public void tick() {
    super.tick();
    // Sounds, sparks and the strike run only on the server; clients only read tell() and flash().
    if (!(level() instanceof ServerLevel level)) {
      return;
    }
    // Negative while waiting; 0 is the first warm-up tick.
    int age = tickCount - waiting();

    if (age == 0 && waiting() > 0) {
      whistle(level);
    }

    // Sparse sparks around the rim during the warm-up.
    if (age >= 0 && age < tellTicks() && age % 4 == 0) {
      float r = radius();
      int sparks = small() ? 3 : 6;
      for (int i = 0; i < sparks; i++) {
        float a = level.random.nextFloat() * Mth.TWO_PI;
        level.sendParticles(ParticleTypes.END_ROD, getX() + Mth.cos(a) * r, getY() + 0.1,
            getZ() + Mth.sin(a) * r, 1, 0.0, 0.02, 0.0, 0.01);
      }
    }

    // Exact match, so the strike happens once, on the tick where tell() reaches 1.
    if (age == tellTicks()) {
      strike(level);
    }
    // Discards on the tick where flash() reaches 1.
    if (age >= tellTicks() + FLASH) {
      discard();
    }
  }

  /** The call sound, played when the warm-up starts. */
  private void whistle(ServerLevel level) {
    level.playSound(null, getX(), getY(), getZ(), FirstdarkSounds.STAR_CALL.get(), SoundSource.PLAYERS,
        1.6F * loudness, (small() ? 1.25F : 0.95F) + level.random.nextFloat() * 0.1F);
  }

  /**
   * The fall. Damage runs from {@link #damage} at the centre to {@link #EDGE} of it at the rim;
   * targets not in water, rain or bubbles burn for {@link #burn} ticks; movable targets are pushed
   * outward and lifted.
   */
  private void strike(ServerLevel level) {
    // Null when the caller is offline or not in this level; the hit then uses plain magic damage
    // that credits no player.
    Player by = caller == null ? null : level.getPlayerByUUID(caller);
    Vec3 at = position();
    double reach = radius();
    // The box reaches 1.5 below and 3 above the centre; the distance check below trims its square
    // corners into a circle.
    AABB box = new AABB(at.x - reach, at.y - 1.5, at.z - reach, at.x + reach, at.y + 3.0, at.z + reach);
    for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box,
        e -> SpoilsHarm.fair(by, e, null))) {
      Vec3 away = victim.position().subtract(at);
      double flat = away.horizontalDistance();
      if (flat > reach) {
        continue;
      }
      DamageSource source = by != null
          ? SpoilsDamage.source(level, FirstdarkDamage.CALLED_STAR, this, by)
          : level.damageSources().magic();
      // Example: damage 14, reach 3.5, target 1.75 away gives 14 * (1 - 0.5 * 0.5) = 10.5; the rim
      // takes 7.
      victim.hurt(source, damage * (1.0F - EDGE * (float) (flat / reach)));
      // Wet targets still take the damage; they just do not catch fire.
      if (!victim.isInWaterRainOrBubble()) {
        victim.igniteForTicks(burn);
      }
      if (!SpoilsHarm.immovable(victim)) {
        // Outward push fading with distance, plus a lift; a small star lifts less.
        Vec3 push = flat < 0.1
            ? Vec3.ZERO
            : new Vec3(away.x / flat, 0.0, away.z / flat).scale(0.7 * (1.0 - flat / reach * 0.5));
        victim.setDeltaMovement(victim.getDeltaMovement().add(
            push.x, small() ? 0.25 : 0.35, push.z));
        victim.hasImpulse = true;
        // hurtMarked makes the server send the new velocity to the client. Without it a struck
        // player would not feel the push.
        victim.hurtMarked = true;
      }
    }

    // Scales the burst with the radius: the default radius gives k = 1, and radius 7 doubles the
    // particle counts and speeds.
    float k = (float) (reach / RADIUS);
    level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 0.5, at.z, 1, 0.0, 0.0, 0.0, 0.0);
    level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.4, at.z, Math.round(40 * k), 0.3, 0.2, 0.3, 0.18 * k);
    level.sendParticles(ParticleTypes.FIREWORK, at.x, at.y + 0.3, at.z, Math.round(24 * k), 0.4, 0.1, 0.4, 0.12 * k);
    level.sendParticles(STARDUST, at.x, at.y + 0.2, at.z, Math.round(30 * k), reach * 0.4, 0.1, reach * 0.4, 0.0);
    level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.2, at.z, Math.round(8 * k), 0.5, 0.1, 0.5, 0.01);
    level.playSound(null, at.x, at.y, at.z, FirstdarkSounds.STAR_FALL.get(), SoundSource.PLAYERS,
        2.0F * loudness, (small() ? 1.2F : 0.95F) + level.random.nextFloat() * 0.1F);
  }

  @Override
  public boolean isPickable() {
    return false;
  }

  public boolean isAttackable() {
    return false;
  }

  @Override
  public AABB getBoundingBoxForCulling() {
    float r = radius();
    // Extends HEIGHT upward so the effect drawn above the star is not culled when the star's own
    // small box is out of view.
    return getBoundingBox().inflate(r + 0.5, 1.0, r + 0.5).expandTowards(0.0, HEIGHT, 0.0);
  }

  public boolean shouldRenderAtSqrDistance(double distance) {
    // Drawn out to 160 blocks; the value is compared squared.
    return distance < 160.0 * 160.0;
  }

  @Override
  protected void readAdditionalSaveData(CompoundTag tag) {
  }

  /**
   * Nothing is written or read here, so a reloaded star keeps only its synced defaults and the
   * field values it was constructed with.
   */
  @Override
  protected void addAdditionalSaveData(CompoundTag tag) {
  }
}
