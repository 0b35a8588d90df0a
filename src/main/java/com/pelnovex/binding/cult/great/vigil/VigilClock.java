/*
 * Spawns a flat circular face entity that spreads in, sweeps round, and on a set tick (the meet)
 * either hurts and stops the living things in reach or holds nearby hostiles. Both factories,
 * spread and wound, go through make, which sets the owner, the yaw and the synced MEET, REACH and
 * WATCH values before adding the entity to the level. The client reads those synced values for its
 * ring particles and for the spreading, sweep and fade curves. The server plays the tick sounds,
 * calls strike or holdStill once when tickCount equals the meet, then discards the entity. The
 * owner field and the onIt set exist only on the server instance and are never written to save
 * data.
 */
package com.pelnovex.binding.cult.great.vigil;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.spoils.IrisglassPowers;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.Tags;

/**
 * A clock face entity. The gold circle spreads out, ticks through the
 * meet, and on the hour either strikes everything in reach (a face cast
 * by the Vigil) or, as a watch face, holds the hostiles in reach still.
 */
public class VigilClock extends Entity {
    /** The default reach of the face — 7 blocks across. */
    public static final float RADIUS = 3.5F;
    /** The enraged face's reach, wider than the default (3.5). */
    public static final float RADIUS_ENRAGED = 4.5F;
    /** The reach of a watch face. */
    public static final float RADIUS_WATCH = 6.0F;
    /**
     * These are the last two amounts passed to VigilHarm.deal by strike.
     */
    static final float STRIKE_THROUGH = 5.0F;
    static final float STRIKE_ARMOURED = 5.0F;
    /**
     * Duration in ticks of the STOPPED effect that strike applies; 40 ticks is two seconds at 20
     * ticks per second.
     */
    static final int HOLD = 40;

    /**
     * The tick on which the face goes off. It is synced so the client curves and particles time
     * themselves against it.
     */
    private static final EntityDataAccessor<Integer> MEET =
            SynchedEntityData.defineId(VigilClock.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> REACH =
            SynchedEntityData.defineId(VigilClock.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> STRUCK =
            SynchedEntityData.defineId(VigilClock.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> WATCH =
            SynchedEntityData.defineId(VigilClock.class, EntityDataSerializers.BOOLEAN);

    /**
     * Set only by make, so a client copy leaves it null. strike treats the owner as the Vigil only
     * when it is a VigilEntity, and holdStill uses it to leave the caster out.
     */
    @Nullable private LivingEntity owner;
    /**
     * UUIDs of players found inside reach during a striking face's opening ticks. strike reads
     * this set to find who escaped the hold.
     */
    private final Set<UUID> onIt = new HashSet<>();

    public VigilClock(EntityType<? extends VigilClock> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Casts the Vigil's striking face at the given spot. */
    static VigilClock spread(ServerLevel level, VigilEntity vigil, double x, double y, double z,
                             int meet, float radius) {
        VigilClock clock = make(level, vigil, x, y, z, meet, radius, false);
        level.playSound(null, x, y, z, VigilSounds.HOUR_CAST.get(), SoundSource.HOSTILE, 2.2F, 1.0F);
        return clock;
    }

    /** Winds a watch face around the player, owned by that player. */
    static VigilClock wound(ServerLevel level, Player reading, int meet) {
        VigilClock clock = make(level, reading, reading.getX(), reading.getY(), reading.getZ(), meet,
                RADIUS_WATCH, true);
        level.playSound(null, reading.getX(), reading.getY(), reading.getZ(),
                VigilSounds.HOUR_CAST.get(), SoundSource.PLAYERS, 1.6F, 1.25F);
        return clock;
    }

    private static VigilClock make(ServerLevel level, LivingEntity owner, double x, double y, double z,
                                   int meet, float radius, boolean watch) {
        VigilClock clock = new VigilClock(VigilEntities.CLOCK.get(), level);
        clock.owner = owner;
        // Turn the face toward its caster.
        // Watch faces, and faces cast right at the owner, take the owner's yaw instead.
        double dx = owner.getX() - x, dz = owner.getZ() - z;
        // Away from the owner, yaw is the atan2 angle of the offset toward the owner, in degrees,
        // minus 90. For example, an owner 3 blocks east (dx 3, dz 0) gives 0 − 90 = −90. The 0.25
        // threshold is half a block of horizontal distance, squared.
        float yaw = watch || (dx * dx + dz * dz) < 0.25 ? owner.getYRot()
                : (float) (Mth.atan2(dz, dx) * (180F / (float) Math.PI)) - 90;
        clock.moveTo(x, y + 0.02D, z, yaw, 0);
        clock.entityData.set(MEET, meet);
        clock.entityData.set(REACH, radius);
        clock.entityData.set(WATCH, watch);
        level.addFreshEntity(clock);
        return clock;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults apply only until make sets the real values, which then reach the client
        // through entity sync.
        builder.define(MEET, 40);
        builder.define(REACH, RADIUS);
        builder.define(STRUCK, false);
        builder.define(WATCH, false);
    }

    public int meetAt() { return entityData.get(MEET); }
    public float radius() { return entityData.get(REACH); }
    public boolean struck() { return entityData.get(STRUCK); }
    public boolean watch() { return entityData.get(WATCH); }

    /** 0→1 across the first beats of the meet; the face spreading in. */
    public float spreading(float partialTick) {
        // The spread-in lasts meet/2 ticks, clamped to 2..8. A meet of 40 gives 8 ticks and a meet
        // of 6 gives 3. sweep and tick derive the same boundary the same way.
        return VigilMotion.ease((tickCount + partialTick) / (float) Math.min(8, Math.max(2, meetAt() / 2)));
    }

    /** 0→1 across the rest of the meet; the mark sweeping round. */
    public float sweep(float partialTick) {
        int from = Math.min(8, Math.max(2, meetAt() / 2));
        // The sweep runs from the spread-in boundary to the meet. Math.max(1, …) keeps the divisor
        // positive when the meet is not past the boundary: a meet of 2 gives a boundary of 2 and a
        // divisor of 1.
        return Mth.clamp((tickCount + partialTick - from) / (float) Math.max(1, meetAt() - from), 0, 1);
    }

    /** 0→1 fade-out, starting three ticks after the hour. */
    public float fade(float partialTick) {
        // Stays 0 until meet + 3 and reaches 1 at meet + 16, the tick on which tick discards the
        // face.
        return Mth.clamp((tickCount + partialTick - meetAt() - 3F) / 13F, 0, 1);
    }

    @Override
    public void tick() {
        super.tick();
        int meet = meetAt();
        if (level().isClientSide) {
            // On roughly half the ticks between tick 4 and the meet, a gold particle appears on a
            // ring at 92–102% of the radius.
            if (tickCount > 3 && tickCount < meet && random.nextInt(2) == 0) {
                double ang = random.nextDouble() * Math.PI * 2;
                double r = radius() * (0.92D + random.nextDouble() * 0.1D);
                level().addParticle(VigilEffects.GOLD,
                        getX() + Math.cos(ang) * r, getY() + 0.1D, getZ() + Math.sin(ang) * r,
                        0, 0.02D, 0);
            }
            // Sounds, strikes and discarding run only on the server.
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // Remember the players standing on a striking face as it opens.
        if (!watch() && tickCount <= 4) {
            for (Player p : level.getEntitiesOfClass(Player.class, reach(), this::within)) {
                onIt.add(p.getUUID());
            }
        }

        int from = Math.min(8, Math.max(2, meet / 2));
        int every = watch() ? 3 : 6; // watch faces tick faster
        // With a meet of 40, the boundary is 8. A striking face (every 6) sounds at ticks 14, 20,
        // 26, 32 and 38. Odd steps, such as tick 14 where (14 − 8) / 6 = 1, use the lower "tock"
        // pitch.
        if (tickCount > from && tickCount < meet && (tickCount - from) % every == 0) {
            boolean tock = ((tickCount - from) / every) % 2 == 1;
            level.playSound(null, getX(), getY(), getZ(), VigilSounds.TICK.get(), SoundSource.HOSTILE,
                    watch() ? 1.0F : 1.6F, tock ? 0.84F : 1.06F);
        }
        // Exact equality means the strike or hold fires a single time.
        if (tickCount == meet) {
            if (watch()) holdStill(level);
            else strike(level);
        }
        // A normal face ends at meet + 16, when the fade completes. The 300-tick cap ends faces
        // whose meet is very long.
        if (tickCount >= meet + 16 || tickCount > 300) discard();
    }

    /**
     * A broad query box one block wider than the radius, reaching 2 blocks below and 3 above.
     * within does the exact test.
     */
    private AABB reach() {
        double r = radius() + 1.0D;
        return new AABB(getX() - r, getY() - 2.0D, getZ() - r, getX() + r, getY() + 3.0D, getZ() + r);
    }

    /**
     * The circle is widened by 40% of the target's width so wide mobs at the edge still count. For
     * example, radius 3.5 and width 0.6 give 3.74. Vertically, the target must be from just under
     * 2 blocks below to 2.5 blocks above.
     */
    private boolean within(LivingEntity e) {
        double dx = e.getX() - getX(), dz = e.getZ() - getZ();
        double r = radius() + e.getBbWidth() * 0.4;
        return dx * dx + dz * dz <= r * r
                && e.getY() > getY() - 2.0D && e.getY() < getY() + 2.5D;
    }

    private void strike(ServerLevel level) {
        entityData.set(STRUCK, true);
        level.playSound(null, getX(), getY(), getZ(), VigilSounds.HOUR.get(), SoundSource.HOSTILE, 3.0F, 1.0F);
        double r = radius();
        level.sendParticles(VigilEffects.GOLD, getX(), getY() + 0.3D, getZ(), 50, r * 0.55D, 0.2D, r * 0.55D, 0.02D);
        level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.2D, getZ(), 12, r * 0.45D, 0.1D, r * 0.45D, 0.03D);

        VigilEntity vigil = owner instanceof VigilEntity v ? v : null;
        Set<UUID> held = new HashSet<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, reach(), this::within)) {
            // With a Vigil owner, its harms check picks the targets. Otherwise every living entity
            // in reach is hit.
            if (vigil != null ? !vigil.harms(e) : !e.isAlive()) continue;
            // The shield is disabled before the damage is dealt, so blocking doesn't stop the
            // blow.
            if (e instanceof Player victim && victim.isBlocking()) victim.disableShield();
            float before = e.getHealth();
            boolean hit = VigilHarm.deal(level, e, VigilHarm.HOUR, this, vigil,
                    vigil != null ? damageSources().mobAttack(vigil) : damageSources().magic(),
                    STRIKE_THROUGH, STRIKE_ARMOURED);
            // The logged amount is the health lost across the deal call.
            if (hit && vigil != null) vigil.logBlow(e, "hour", before - e.getHealth());
            // Bosses and anything killed by the blow skip the hold. held records who was stopped,
            // for the loop below.
            if (e.isAlive() && !e.getType().is(Tags.EntityTypes.BOSSES)) {
                e.addEffect(new MobEffectInstance(VigilEffects.STOPPED, HOLD, 0, false, true, true), vigil);
                held.add(e.getUUID());
                // Held players get a caption telling them why they can't move.
                if (e instanceof ServerPlayer victim) {
                    victim.displayClientMessage(Component
                            .translatable("message.binding.vigil.stopped")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
                    if (vigil != null) vigil.hourHeld(victim);
                }
            }
        }
        // Players who stood on the face as it opened but escaped the hold, and are still nearby.
        for (UUID id : onIt) {
            if (held.contains(id) || !(level.getPlayerByUUID(id)
                    instanceof ServerPlayer player) || !player.isAlive()) continue;
            // 1024 is 32 blocks, squared.
            if (player.distanceToSqr(this) < 1024) ModTriggers.fire(player, "vigil_not_your_hour");
        }
    }

    /** A watch face doesn't strike: the hostiles in its reach are held still instead. */
    private void holdStill(ServerLevel level) {
        entityData.set(STRUCK, true);
        level.playSound(null, getX(), getY(), getZ(), VigilSounds.HOUR.get(), SoundSource.PLAYERS, 1.8F, 1.2F);
        double r = radius();
        level.sendParticles(VigilEffects.GOLD, getX(), getY() + 0.3D, getZ(), 40, r * 0.55D, 0.2D, r * 0.55D, 0.02D);
        // Only living Enemy mobs inside the circle are held, excluding the owner and any mob that
        // has an owner UUID.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, reach(),
                // Tamed hostiles are spared.
                e -> e.isAlive() && within(e) && e != owner && e instanceof Enemy
                        && (!(e instanceof OwnableEntity owned) || owned.getOwnerUUID() == null))) {
            IrisglassPowers.hold(level, e);
        }
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isAttackable() { return false; }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box spans the full face so it isn't culled while any part is visible.
        double r = radius();
        return new AABB(getX() - r, getY() - 0.5D, getZ() - r, getX() + r, getY() + 1.0D, getZ() + r);
    }

    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 96.0D * 96.0D; }
    /**
     * Faces are never saved, so any that are active disappear when the chunk or world reloads.
     */
    @Override public boolean shouldBeSaved() { return false; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
