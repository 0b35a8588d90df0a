/*
 * A strike entity that crack builds on the server, fills with three synced values (owner id,
 * caught id or -1, end point) and spawns at the owner's feet; clients read those values back
 * through owner(), caught(), end() and progress(). Each tick, on both sides, it snaps to the
 * owner's current position. Only the server discards it, once LIFE ticks pass or the owner lookup
 * fails, and it writes no save data.
 */
package com.pelnovex.binding.spoils;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A short-lived lash strike. It follows its owner and carries the struck creature and the end
 * point of the strike, synced to clients; it is removed after {@link #LIFE} ticks.
 */
public class LashEntity extends Entity {

    public LashEntity(EntityType<? extends LashEntity> type, Level level) {
        super(type, level);
        // Lets the entity pass through blocks, so being moved onto the owner each tick never
        // pushes it out of terrain.
        this.noPhysics = true;
    }

    public static void crack(ServerLevel level, Player owner, @Nullable LivingEntity caught,
            Vec3 end) {
        // All three synced values are set before addFreshEntity, so the spawned entity already
        // carries them when it is sent to clients.
        LashEntity bolt = new LashEntity(SpoilsEntities.LASH.get(), level);
        bolt.setPos(owner.getX(), owner.getY(), owner.getZ());
        bolt.entityData.set(OWNER, owner.getId());
        // A null creature is stored as -1, which caught() turns back into null without looking
        // anything up.
        bolt.entityData.set(CAUGHT, caught == null ? -1 : caught.getId());
        // The serializer holds floats, so the end point loses precision here, and end() widens it
        // back to doubles.
        bolt.entityData.set(END, new Vector3f((float) end.x, (float) end.y, (float) end.z));
        level.addFreshEntity(bolt);
    }

    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(LashEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CAUGHT =
            SynchedEntityData.defineId(LashEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> END =
            SynchedEntityData.defineId(LashEntity.class, EntityDataSerializers.VECTOR3);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, -1);
        builder.define(CAUGHT, -1);
        builder.define(END, new Vector3f());
    }

    @Nullable
    public Entity owner() {
        return level().getEntity(entityData.get(OWNER));
    }

    /**
     * The creature the lash struck, or {@code null} if it struck none.
     */
    @Nullable
    public Entity caught() {
        int id = entityData.get(CAUGHT);
        return id < 0 ? null : level().getEntity(id);
    }

    public Vec3 end() {
        Vector3f e = entityData.get(END);
        return new Vec3(e.x, e.y, e.z);
    }

    /**
     * How far the strike has run, 0 at the start and 1 once its life is over.
     */
    public float progress(float partialTick) {
        // Adding partialTick gives smooth values between ticks; with LIFE 9, tickCount 4 and
        // partialTick 0.5, the result is 4.5 / 9 = 0.5, and any later moment is clamped to 1.
        return Mth.clamp((tickCount + partialTick) / (float) LIFE, 0.0F, 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        Entity owner = owner();
        if (owner != null) {
            setPos(owner.getX(), owner.getY(), owner.getZ());
        }
        // On tick 9, or on the first tick the owner cannot be found, the server discards the
        // strike, and clients drop it when the server does.
        if (!level().isClientSide && (tickCount >= LIFE || owner == null)) {
            discard();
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
        // Widens the culling box by 14 blocks on each side, so the entity is still drawn when only
        // part of the strike is in view.
        return getBoundingBox().inflate(14.0D);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this renders within 64 blocks (64 × 64 = 4096).
        return distance < 64.0D * 64.0D;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    /** Ticks the strike lasts. */
    public static final int LIFE = 9;
}
