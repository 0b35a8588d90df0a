package com.pelnovex.binding.cult.great.vigil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Vigil's gateway. It opens over eight ticks, shows gold motes and portal light on the client
 * while open, and once told to shut closes over ten ticks and discards itself. It is never saved
 * and removes itself after 400 ticks at the latest.
 */
public class VigilFrame extends Entity {
    /** Tick at which the frame starts shutting; -1 until it is told to. */
    private static final EntityDataAccessor<Integer> SHUT_AT =
        SynchedEntityData.defineId(VigilFrame.class, EntityDataSerializers.INT);

    public VigilFrame(EntityType<? extends VigilFrame> type, Level level) {
        super(type, level);
        // The frame passes through blocks and hangs where it is placed.
        noPhysics = true;
        setNoGravity(true);
    }

    /** Opens a frame 1.3 blocks ahead of the given spot along the yaw, or on the spot itself. */
    static VigilFrame open(ServerLevel level, Vec3 at, float yaw) {
        float r = yaw * Mth.DEG_TO_RAD;
        // The offset is the reverse of facing(), so at yaw 0 the foot moves 1.3 toward -Z.
        Vec3 foot = at.add(Mth.sin(r) * 1.3F, 0, -Mth.cos(r) * 1.3F);
        // If the spot ahead or the block above it is solid, the frame opens on the given spot.
        BlockPos p = BlockPos.containing(foot.x, foot.y + 0.1, foot.z);
        if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()
            || !level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty())
            foot = at;
        // The sound and particles below follow the frame's final spot.
        at = foot;
        VigilFrame frame = new VigilFrame(VigilEntities.FRAME.get(), level);
        frame.moveTo(at.x, at.y, at.z, yaw, 0);
        frame.setYRot(yaw);
        frame.yRotO = yaw;
        level.addFreshEntity(frame);
        level.playSound(null, at.x, at.y + 1.5, at.z, VigilSounds.FRAME.get(),
            SoundSource.HOSTILE, 2.2F, 1.0F);
        level.sendParticles(VigilEffects.GOLD, at.x, at.y + 0.2, at.z, 24, 0.7, 0.05, 0.25, 0.0);
        return frame;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Synced so the client's openness sees when shutting starts.
        builder.define(SHUT_AT, -1);
    }

    /** Starts shutting 14 ticks from now; later calls change nothing. */
    void shut() {
        // For example, shut() at tick 30 sets 44. The frame is fully closed at 54 and discarded at
        // tick 55.
        if (entityData.get(SHUT_AT) < 0)
            entityData.set(SHUT_AT, tickCount + 14);
    }

    /** Eased openness from 0 to 1: rising over the first eight ticks, falling over ten once shutting. */
    public float openness(float partialTick) {
        float t = tickCount + partialTick;
        float open = Mth.clamp(t / 8.0F, 0, 1);
        int shutAt = entityData.get(SHUT_AT);
        // Taking the minimum means shutting can only lower openness, never raise it past the
        // opening curve.
        if (shutAt >= 0 && t > shutAt) open =
            Math.min(open, Mth.clamp(1 - (t - shutAt) / 10.0F, 0, 1));
        return VigilMotion.ease(open);
    }

    /** Centre of the gateway, 1.5 blocks above its foot. */
    public Vec3 middle() {
        return position().add(0, 1.5, 0);
    }

    public Vec3 facing() {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        // At yaw 0 this is +Z, and at yaw 90 it is -X.
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // Gold motes rising along the sides while mostly open, and now and then portal
            // light across the opening.
            if (openness(0) > 0.5f && random.nextInt(2) == 0) {
                float yaw = getYRot() * Mth.DEG_TO_RAD;
                // This is the frame's sideways axis, perpendicular to facing(). Motes rise at
                // ±0.75 along it.
                double sx = Mth.cos(yaw), sz = Mth.sin(yaw);
                double side = random.nextBoolean() ? 0.75 : -0.75;
                level().addParticle(VigilEffects.GOLD,
                    getX() + sx * side, getY() + random.nextDouble() * 3.0, getZ() + sz * side,
                    0, 0.02, 0);
                if (random.nextInt(3) == 0) {
                    double across = (random.nextDouble() - 0.5) * 1.1;
                    level().addParticle(ParticleTypes.REVERSE_PORTAL,
                        getX() + sx * across, getY() + 0.3 + random.nextDouble() * 2.4, getZ() + sz * across,
                        0, 0.01, 0);
                }
            }
            return;
        }
        int shutAt = entityData.get(SHUT_AT);
        // The frame goes 10 ticks after shutting begins, once fully closed, or after 400 ticks
        // whatever happens.
        if ((shutAt >= 0 && tickCount > shutAt + 10) || tickCount > 400) discard();
    }

    /**
     * It can't be picked, hit, pushed or collided with.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isAttackable() { return false; }
    /**
     * The culling box is the hitbox grown by 1 sideways and 0.5 up and down.
     */
    @Override public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(1, 0.5, 1); }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The frame renders out to 128 blocks.
        return distance < 128 * 128;
    }

    /**
     * It is never written to disk, so a reload drops any open frame.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
