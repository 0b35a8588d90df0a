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
 * A ring of star-light, set flaring out across the ground at the comet's landing. It stands for a moment and
 * fades; it deals no harm of its own.
 */
public class StarburstEntity extends Entity {
    private static final EntityDataAccessor<Float> REACH = SynchedEntityData.defineId(StarburstEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(StarburstEntity.class, EntityDataSerializers.INT);

    public StarburstEntity(EntityType<? extends StarburstEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public static StarburstEntity burst(ServerLevel level, Vec3 at, float reach, int life) {
        StarburstEntity ring = new StarburstEntity(FirstdarkEntities.STARBURST.get(), level);
        ring.setPos(at.x, at.y, at.z);
        ring.entityData.set(REACH, reach);
        // Life never drops below 2 ticks, so progress() never divides by zero and the ring shows
        // for at least two ticks. A life of 0 becomes 2.
        ring.entityData.set(LIFE, Math.max(2, life));
        level.addFreshEntity(ring);
        return ring;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(REACH, 3F);
        builder.define(LIFE, 12);
    }

    public float reach() {
        return entityData.get(REACH);
    }

    public int life() {
        return entityData.get(LIFE);
    }

    /** How far the ring has flared, 0 at birth to 1 at fade. */
    public float progress(float partialTick) {
        // For example, at tickCount 6 with partial tick 0 and a life of 12, progress is 0.5. The
        // clamp keeps it at 1 on any tick before the ring is removed.
        return Mth.clamp((tickCount + partialTick) / life(), 0F, 1F);
    }

    /** The ring's radius at a given partial tick, easing out from 0.3 to its full reach. */
    public float radius(float partialTick) {
        float p = progress(partialTick);
        // This is a cubic ease-out. At p = 0.5 the factor is 1 - 0.125 = 0.875, so a reach of 7
        // gives 0.3 + 6.7 * 0.875 = 6.1625.
        return 0.3F + (reach() - 0.3F) * (1F - (1F - p) * (1F - p) * (1F - p));
    }

    @Override
    public void tick() {
        super.tick();
        // Removal happens on the server only. It waits until tickCount reaches life, so progress
        // has reached 1 before the ring goes.
        if (!level().isClientSide && tickCount >= life()) discard();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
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
        // The culling box is widened by the full reach so the ring keeps drawing while the
        // entity's own small box is off screen.
        float r = reach() + 0.5F;
        return getBoundingBox().inflate(r, 1.5, r);
    }
}
