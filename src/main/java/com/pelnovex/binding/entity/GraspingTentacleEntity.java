/*
 * A short-lived, non-colliding entity that keeps its victim's id and its lifetime in synced entity
 * data, so clients can render and animate it. The rising() factories place one with a random yaw
 * and a lifetime of at least 20 ticks. emerged() turns the tick count into a 0–1 height fraction
 * for rendering. tick() throws ground particles on clients while it rises and sinks, and the
 * server discards it once tickCount reaches the lifetime.
 */
package com.pelnovex.binding.entity;

import com.pelnovex.binding.registry.ModEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A tentacle that rises out of the ground at a victim, stays up for its life and then sinks back.
 * It cannot be hit or pushed, takes no damage and is never saved.
 */
public class GraspingTentacleEntity extends Entity {

    private static final EntityDataAccessor<Integer> VICTIM =
            SynchedEntityData.defineId(GraspingTentacleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFE_TICKS =
            SynchedEntityData.defineId(GraspingTentacleEntity.class, EntityDataSerializers.INT);

    public static final int LIFE = 70;
    public static final int RISE = 7;
    public static final int SINK = 12;

    public GraspingTentacleEntity(EntityType<? extends GraspingTentacleEntity> type, Level level) {
        super(type, level);
        // Skips block collision so the tentacle can sit in the ground it rises out of.
        this.noPhysics = true;
    }

    public static GraspingTentacleEntity rising(Level level, double x, double y, double z, Player victim) {
        return rising(level, x, y, z, victim, LIFE);
    }

    public static GraspingTentacleEntity rising(Level level, double x, double y, double z, Entity victim, int life) {
        GraspingTentacleEntity tentacle = new GraspingTentacleEntity(ModEntities.GRASPING_TENTACLE.get(), level);
        // A random yaw keeps several tentacles from all facing the same way.
        tentacle.moveTo(x, y, z, level.random.nextFloat() * 360f, 0f);
        tentacle.entityData.set(VICTIM, victim.getId());
        // The 20-tick floor keeps the 7-tick rise and the 12-tick sink from overlapping: a
        // requested life of 10 becomes 20, so the rise ends at 7 and the sink starts at 8.
        tentacle.entityData.set(LIFE_TICKS, Math.max(20, life));
        return tentacle;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Holds -1 until rising() stores the victim's real entity id.
        builder.define(VICTIM, -1);
        builder.define(LIFE_TICKS, LIFE);
    }

    public int life() {
        return entityData.get(LIFE_TICKS);
    }

    @Nullable
    public Entity victim() {
        // Looks the id up again on each call, so the result is null whenever that entity cannot be
        // found in this level.
        return level().getEntity(entityData.get(VICTIM));
    }

    /** 0→1 rise / 1→0 sink; full height between. */
    public float emerged(float partialTick) {
        // With the default life of 70: t = 3.5 gives 3.5 / 7 = 0.5, any t from 7 to 58 gives 1,
        // and t = 64 gives (70 - 64) / 12 = 0.5.
        float t = this.tickCount + partialTick;
        if (t < RISE) return Mth.clamp(t / RISE, 0f, 1f);
        if (t > life() - SINK) return Mth.clamp((life() - t) / SINK, 0f, 1f);
        return 1f;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // Ground particles while breaking through and while sinking back.
            if (tickCount < RISE + 2 || tickCount > life() - SINK) {
                // Samples the block just below the base so the particles take that ground's
                // texture. With life 70 they fall on ticks 0–8 and 59–69.
                BlockState ground = level().getBlockState(BlockPos.containing(getX(), getY() - 0.2, getZ()));
                if (!ground.isAir()) {
                    level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            getX() + (random.nextDouble() - 0.5) * 0.5, getY() + 0.1,
                            getZ() + (random.nextDouble() - 0.5) * 0.5,
                            0, 0.15, 0);
                }
            }
            return;
        }

        // Only the server removes it, on the tick where emerged() has fallen back to 0.
        if (tickCount >= life()) {
            discard();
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
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    // ---- NBT ----

    @Override
    public boolean shouldBeSaved() {
        // It is never written to disk, so the two NBT hooks below have nothing to store or
        // restore.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
