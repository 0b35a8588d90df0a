package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.endoftimes.VoidTerrain;
import com.pelnovex.binding.oldone.OldOneEntities;
import com.pelnovex.binding.oldone.OldOneSounds;
import com.pelnovex.binding.oldone.Participants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A ring in the arena, in one of three kinds: a <i>snare</i> set under a
 * player, which snaps after {@link #SNAP} ticks and throws every eligible
 * player inside it to another stand; an <i>exit</i> left where a thrown player
 * lands; and a <i>gateway</i>, which can loose a globe at the player it was
 * opened for.
 *
 * <p>The snap is decided on the server; the client only draws particles around
 * the ring. Rings are not saved.
 */
public class YogSnareEntity extends Entity {

  /** A snare set under a player. */
  public static final byte SNARE = 0;

  /** The ring left where a thrown player lands. */
  public static final byte EXIT = 1;

  /** A gateway's ring. */
  public static final byte GATEWAY = 2;

  /** Radius of the ring as drawn. */
  public static final float RING = 2.0f;

  /** The tick at which a snare snaps: forty ticks after it appears. */
  public static final int SNAP = 40;

  /** How many ticks a snare lasts. */
  public static final int SNARE_LIFE = 52;

  /** How many ticks an exit ring lasts. */
  public static final int EXIT_LIFE = 30;

  /** How many ticks a gateway ring lasts. */
  public static final int GATEWAY_LIFE = 26;

  /** Which of the three kinds this ring is. */
  private static final EntityDataAccessor<Byte> DATA_KIND =
      SynchedEntityData.defineId(YogSnareEntity.class, EntityDataSerializers.BYTE);

  /**
   * The normal of the ring's plane. A snare and an exit lie flat; a gateway
   * faces the way it was opened. Synched so the client can draw it.
   */
  private static final EntityDataAccessor<Vector3f> DATA_NORMAL =
      SynchedEntityData.defineId(YogSnareEntity.class, EntityDataSerializers.VECTOR3);

  /** The Yog-Sothoth that set this snare. Not saved. */
  @Nullable
  private YogSothothEntity owner;

  /** The player a gateway was opened for. Not saved. */
  @Nullable
  private UUID through;

  /** Whether this gateway looses a globe at its player. */
  private boolean follows;

  public YogSnareEntity(EntityType<? extends YogSnareEntity> type, Level level) {
    super(type, level);
    this.noPhysics = true;
  }

  /** A snare set where a player stands, owned by {@code owner}. */
  static YogSnareEntity snare(ServerLevel level, YogSothothEntity owner,
      ServerPlayer player) {
    YogSnareEntity ring =
        make(level, SNARE, player.position().add(0.0, 0.05, 0.0), new Vec3(0.0, 1.0, 0.0));
    ring.owner = owner;
    level.playSound(null, player.getX(), player.getY(), player.getZ(),
        OldOneSounds.YOG_SNARE.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
    return ring;
  }

  /** A gateway ring at {@code at}, facing along {@code facing}. */
  public static YogSnareEntity gateway(ServerLevel level, Vec3 at, Vec3 facing,
      @Nullable ServerPlayer through, boolean follows) {
    YogSnareEntity ring = make(level, GATEWAY, at, facing);
    ring.through = through == null ? null : through.getUUID();
    ring.follows = follows;
    return ring;
  }

  private static YogSnareEntity make(ServerLevel level, byte kind, Vec3 at, Vec3 normal) {
    YogSnareEntity ring = new YogSnareEntity(OldOneEntities.YOG_SNARE.get(), level);
    ring.moveTo(at.x, at.y, at.z, 0.0f, 0.0f);
    ring.entityData.set(DATA_KIND, kind);
    Vec3 n = normal.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : normal.normalize();
    ring.entityData.set(DATA_NORMAL, new Vector3f((float) n.x, (float) n.y, (float) n.z));
    level.addFreshEntity(ring);
    return ring;
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    builder.define(DATA_KIND, SNARE);
    builder.define(DATA_NORMAL, new Vector3f(0.0f, 1.0f, 0.0f));
  }

  public byte kind() {
    return entityData.get(DATA_KIND);
  }

  boolean ownedBy(YogSothothEntity yog) {
    return owner == yog && kind() == SNARE;
  }

  /** The normal of this ring's plane. A snare's points straight up. */
  public Vec3 normal() {
    Vector3f n = entityData.get(DATA_NORMAL);
    return new Vec3(n.x, n.y, n.z);
  }

  /** How many ticks this ring lasts, by kind. */
  public int life() {
    return switch (kind()) {
      case EXIT -> EXIT_LIFE;
      case GATEWAY -> GATEWAY_LIFE;
      default -> SNARE_LIFE;
    };
  }

  @Override
  public void tick() {
    super.tick();
    if (level().isClientSide) {
      clientTick();
      return;
    }
    ServerLevel level = (ServerLevel) level();
    if (kind() == SNARE && tickCount == SNAP) {
      snap(level);
    }
    // A following gateway looses a globe at its player twelve ticks in.
    if (kind() == GATEWAY && follows && tickCount == 12 && through != null
        && level.getPlayerByUUID(through) instanceof ServerPlayer player) {
      YogGlobeEntity.loose(level, null, position(), normal().scale(0.2), player);
      level.playSound(null, getX(), getY(), getZ(), OldOneSounds.YOG_GLOBE_LOOSE.get(),
          SoundSource.HOSTILE, 1.5f, 1.2f);
    }
    if (tickCount >= life()) {
      discard();
    }
  }

  /** The snare snaps: every eligible player inside it is thrown elsewhere. */
  private void snap(ServerLevel level) {
    level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 0.3, getZ(), 1,
        0.0, 0.0, 0.0, 0.0);
    AABB box = new AABB(getX() - 2.0, getY() - 1.5, getZ() - 2.0,
        getX() + 2.0, getY() + 2.5, getZ() + 2.0);
    for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, box)) {
      double dx = player.getX() - getX();
      double dz = player.getZ() - getZ();
      if (!Participants.eligible(player)) {
        continue;
      }
      if (dx * dx + dz * dz > 2.3 * 2.3) {
        continue;
      }
      throwThrough(level, player);
    }
  }

  private void throwThrough(ServerLevel level, ServerPlayer player) {
    Vec3 from = player.position();
    Vec3 avoid = owner != null ? owner.centre() : from.add(0.0, 1000.0, 0.0);
    // Stands where an exit ring already lies nearby are avoided.
    List<Vec3> taken = new ArrayList<>();
    for (YogSnareEntity ring : level.getEntitiesOfClass(YogSnareEntity.class,
        getBoundingBox().inflate(64.0), r -> r.kind() == EXIT)) {
      taken.add(ring.position());
    }
    List<Vec3> stands = owner != null ? owner.stands(level) : List.of();
    Vec3 to = YogArena.throwSpot(stands, from, avoid, 5.0, taken, random);
    if (to == null) {
      VoidTerrain.Eyeball e = owner == null ? null : owner.eyeball();
      if (e == null) {
        return;
      }
      to = Vec3.atBottomCenterOf(YogArena.summitStand(level, e));
    }
    level.playSound(null, from.x, from.y, from.z, OldOneSounds.YOG_SNARE_THROW.get(),
        SoundSource.HOSTILE, 2.0f, 1.0f);
    player.stopRiding();
    player.connection.teleport(to.x, to.y + 0.1, to.z, player.getYRot(), player.getXRot());
    player.setDeltaMovement(Vec3.ZERO);
    player.resetFallDistance();
    // Slow falling softens the landing.
    player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));
    make(level, EXIT, to.add(0.0, 0.05, 0.0), new Vec3(0.0, 1.0, 0.0));
    level.playSound(null, to.x, to.y, to.z, OldOneSounds.YOG_SNARE_THROW.get(),
        SoundSource.HOSTILE, 2.0f, 1.3f);
    level.sendParticles(ParticleTypes.REVERSE_PORTAL, to.x, to.y + 1.0, to.z, 30,
        0.5, 1.0, 0.5, 0.2);
  }

  private void clientTick() {
    byte kind = kind();
    float life = life();
    float bright = kind == SNARE ? Math.min(1.0f, tickCount / (float) SNAP)
        : 1.0f - tickCount / life;
    // While a snare arms, sparks rise from the ring's edge, more as it nears the snap.
    if (kind == SNARE && tickCount < SNAP && random.nextFloat() < 0.3f + bright * 0.5f) {
      double a = random.nextDouble() * Math.PI * 2.0;
      level().addParticle(ParticleTypes.END_ROD,
          getX() + Math.cos(a) * RING, getY() + 0.1, getZ() + Math.sin(a) * RING,
          0.0, 0.03 + bright * 0.05, 0.0);
    }
  }

  @Override
  public boolean isPickable() {
    return false;
  }

  @Override
  public boolean isPushable() {
    return false;
  }

  @Override
  public boolean isAttackable() {
    return false;
  }

  @Override
  public boolean shouldBeSaved() {
    return false;
  }

  @Override
  public boolean shouldRenderAtSqrDistance(double distance) {
    return distance < 128.0 * 128.0;
  }

  @Override
  public AABB getBoundingBoxForCulling() {
    return getBoundingBox().inflate(RING + 1.0);
  }

  @Override
  protected void readAdditionalSaveData(CompoundTag tag) {
  }

  @Override
  protected void addAdditionalSaveData(CompoundTag tag) {
  }
}
