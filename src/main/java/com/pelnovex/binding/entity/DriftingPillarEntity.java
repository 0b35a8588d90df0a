/*
 * Draws a decorative pillar that circles slowly in the sky near a player, with its position worked
 * out from a formula rather than from physics, AI or network movement. around() picks random path
 * parameters and stores them in synched data, so server and clients share the same inputs. Each
 * tick() then calls placeOnPath(), which turns the age since BORN into a point on a wobbling
 * circle with a small vertical bob. The entity cannot be hit or pushed and is never saved. The
 * server drops it on a 40-tick check once no player is within 90 blocks.
 */
package com.pelnovex.binding.entity;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Purely visual pillar drifting on a slow circular path in the sky near a player. There is no AI:
 * the position is computed every tick from its age and seed. It is discarded once no player is within 90 blocks.
 */
public class DriftingPillarEntity extends Entity {

    /**
     * Path inputs are synched data so the client can run placeOnPath() itself; lerpTo() ignores
     * server position packets.
     */
    private static final EntityDataAccessor<Float> CENTER_X = SynchedEntityData.defineId(DriftingPillarEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> CENTER_Z = SynchedEntityData.defineId(DriftingPillarEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BASE_Y = SynchedEntityData.defineId(DriftingPillarEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(DriftingPillarEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ANGLE = SynchedEntityData.defineId(DriftingPillarEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SPEED = SynchedEntityData.defineId(DriftingPillarEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> LENGTH = SynchedEntityData.defineId(DriftingPillarEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(DriftingPillarEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.defineId(DriftingPillarEntity.class, EntityDataSerializers.INT);

    public DriftingPillarEntity(EntityType<? extends DriftingPillarEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** Place a pillar somewhere in the sky around the player and let it go. */
    public static DriftingPillarEntity around(ServerLevel level, Player player, RandomSource random) {
        // Random ranges: centre within ±5 blocks of the player on X and Z, height 3 to 25 above
        // the player, radius 16 to 42, speed 0.0012 to 0.0034 radians per tick in either
        // direction, length 4 to 11.
        DriftingPillarEntity pillar = new DriftingPillarEntity(ModEntities.DRIFTING_PILLAR.get(), level);
        SynchedEntityData data = pillar.entityData;
        data.set(CENTER_X, (float) player.getX() + (random.nextFloat() - 0.5F) * 10F);
        data.set(CENTER_Z, (float) player.getZ() + (random.nextFloat() - 0.5F) * 10F);
        data.set(BASE_Y, (float) player.getY() + 3F + random.nextFloat() * 22F);
        data.set(RADIUS, 16F + random.nextFloat() * 26F);
        data.set(ANGLE, random.nextFloat() * (float) (Math.PI * 2));
        data.set(SPEED, (0.0012F + random.nextFloat() * 0.0022F) * (random.nextBoolean() ? 1F : -1F));
        data.set(LENGTH, 4F + random.nextFloat() * 7F);
        // The birth time is masked the same way age() masks the current time, so their difference
        // is the number of ticks alive.
        data.set(BORN, (int) (level.getGameTime() & 0x3FFFFFFF));
        data.set(SEED, random.nextInt());
        // Placing at age 0 and copying into xo/yo/zo keeps the first rendered frame from
        // interpolating from the origin.
        pillar.placeOnPath(0F);
        pillar.xo = pillar.getX();
        pillar.yo = pillar.getY();
        pillar.zo = pillar.getZ();
        return pillar;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Placeholder values, replaced by around() before the entity is added.
        builder.define(CENTER_X, 0F);
        builder.define(CENTER_Z, 0F);
        builder.define(BASE_Y, 80F);
        builder.define(RADIUS, 20F);
        builder.define(ANGLE, 0F);
        builder.define(SPEED, 0.002F);
        builder.define(LENGTH, 6F);
        builder.define(BORN, 0);
        builder.define(SEED, 0);
    }

    public float length() {
        return this.entityData.get(LENGTH);
    }

    public int seed() {
        return this.entityData.get(SEED);
    }

    /**
     * Age in ticks plus the partial tick; for example born at 1000, now 1100, partial 0.5 gives
     * 100.5.
     */
    public float age(float partialTick) {
        return (int) (this.level().getGameTime() & 0x3FFFFFFF) - this.entityData.get(BORN) + partialTick;
    }

    private void placeOnPath(float partialTick) {
        float t = age(partialTick);
        // The angle grows linearly with age; at speed 0.002, 1000 ticks advance it by 2 radians.
        float angle = this.entityData.get(ANGLE) + t * this.entityData.get(SPEED);
        // The radius swells and shrinks by up to 12 percent, so 20 ranges from 17.6 to 22.4; the
        // low 10 seed bits shift the phase so pillars differ.
        float radius = this.entityData.get(RADIUS) * (1F + 0.12F * Mth.sin(t * 0.004F + (this.seed() & 0x3FF)));
        float bob = Mth.sin(t * 0.015F + (this.seed() & 0xFF)) * 1.4F; // lazy hover around the arch
        this.setPos(
                this.entityData.get(CENTER_X) + Mth.cos(angle) * radius,
                this.entityData.get(BASE_Y) + bob,
                this.entityData.get(CENTER_Z) + Mth.sin(angle) * radius);
    }

    @Override
    public void tick() {
        // The previous position is recorded before moving so the renderer interpolates between
        // last and current tick.
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        super.tick();
        // Runs after super.tick() so the formula overrides any movement the base tick applied.
        this.placeOnPath(0F);
        // Only the server removes it, and only checks every 40 ticks to limit player searches.
        if (!this.level().isClientSide && this.tickCount % 40 == 0
                && this.level().getNearestPlayer(this, 90D) == null) {
            this.discard();
        }
    }

    /** Move by formula, never by packets. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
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

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 16384 is 128 squared, so it renders up to 128 blocks away.
        return distance < 16384D;
    }

    /** Culling box sized to the pillar's length. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Half the length plus a 2-block margin in every direction; length 6 gives a cube 10
        // blocks wide.
        float l = this.length() * 0.5F + 2F;
        return new AABB(this.getX() - l, this.getY() - l, this.getZ() - l,
                this.getX() + l, this.getY() + l, this.getZ() + l);
    }

    /**
     * Empty because shouldBeSaved() returns false, so the pillar is never written to disk.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
