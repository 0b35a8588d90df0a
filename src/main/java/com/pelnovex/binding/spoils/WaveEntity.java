/*
 * A short-lived flash entity with no physics. breakAt is the server-side entry point: it places
 * the flash, stores its reach in synched data and adds it to the level. Clients then read reach
 * and tickCount through progress and radius to size the ring, which starts at 0.5 and eases out to
 * reach. The server discards the flash once tickCount reaches LIFE, and nothing is written to or
 * read from save data.
 */
package com.pelnovex.binding.spoils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Brief expanding flash of a breaking - a pulse of energy, not harm.
 */
public class WaveEntity extends Entity {

    /**
     * Lifetime in ticks, shared by progress and the discard check in tick.
     */
    public static final int LIFE = 12;

    private static final EntityDataAccessor<Float> REACH = SynchedEntityData.defineId(
            WaveEntity.class, EntityDataSerializers.FLOAT);

    public WaveEntity(EntityType<? extends WaveEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public static WaveEntity breakAt(ServerLevel level, Vec3 at, float reach) {
        WaveEntity wave = new WaveEntity(SpoilsEntities.WAVE.get(), level);
        wave.setPos(at.x, at.y, at.z);
        // Reach is set before the entity is added, so the value is already in place when the level
        // starts tracking it.
        wave.entityData.set(REACH, reach);
        level.addFreshEntity(wave);
        return wave;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Default reach of 4 for a flash not made through breakAt.
        builder.define(REACH, 4f);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    public float reach() {
        return this.entityData.get(REACH);
    }

    /** How far along the flash is, 0 to 1. */
    public float progress(float partialTick) {
        // For example, tickCount 6 with partialTick 0.5 gives 6.5/12, about 0.54; the clamp holds
        // it at 1 once LIFE has passed.
        return Mth.clamp((this.tickCount + partialTick) / LIFE, 0f, 1f);
    }

    /** Eased out - the wave runs fast and settles. */
    public float radius(float partialTick) {
        float t = this.progress(partialTick);
        // Quadratic ease-out from 0.5 to reach. With reach 4 at t = 0.5, the eased value is 1 -
        // 0.25 = 0.75, giving 0.5 + 3.5 * 0.75 = 3.125.
        return 0.5f + (this.reach() - 0.5f) * (1f - (1f - t) * (1f - t));
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide && this.tickCount >= LIFE) {
            this.discard();
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Culling is widened horizontally by reach plus 0.5, so the full ring is still drawn when
        // only its edge is in view.
        float r = this.reach() + 0.5f;
        return this.getBoundingBox().inflate(r, 1.0d, r);
    }
}
