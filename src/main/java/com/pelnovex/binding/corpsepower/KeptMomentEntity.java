package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.endoftimes.kin.Voidkin;
import com.pelnovex.binding.endoftimes.kin.VoidkinSounds;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A shimmering, untouchable marker left at a player's position. It cannot be hit, pushed or
 * moved between dimensions, saves nothing, and fades away on its own after {@link #MAX_LIFE}
 * ticks.
 */
public class KeptMomentEntity extends Entity {

    /** Twenty-two seconds. */
    private static final int MAX_LIFE = 20 * 22;

    private int life;

    public KeptMomentEntity(EntityType<? extends KeptMomentEntity> type, Level level) {
        super(type, level);
        // With no gravity and no physics, it neither falls nor collides, so it stays where it was
        // placed.
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    /**
     * A new one at the player's position, facing the player's body, or null if it could not be
     * created. It is not added to the level.
     */
    @Nullable
    static KeptMomentEntity of(ServerPlayer player) {
        KeptMomentEntity echo = PowerEntities.KEPT_MOMENT.get().create(player.level());
        if (echo == null) {
            return null;
        }
        echo.moveTo(player.getX(), player.getY(), player.getZ(), player.yBodyRot, 0);
        return echo;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            shimmer();
            return;
        }
        // The life count runs only on the server. It fades on tick 441 after spawning. Since
        // nothing is saved, a reloaded one starts counting again from zero.
        if (++this.life > MAX_LIFE) {
            fade();
        }
    }

    /** Occasional dust particles over the body, client side. */
    private void shimmer() {
        // On average, dust appears on one tick in six.
        if (this.random.nextInt(6) != 0) {
            return;
        }
        // Each mote starts from one of two colours and fades toward a pale colour, at scale 0.6.
        Vector3f from = this.random.nextBoolean()
                ? Voidkin.VIOLET : new Vector3f(0.55f, 0.80f, 0.85f);
        this.level().addParticle(new DustColorTransitionOptions(
                        from, new Vector3f(0.85f, 0.88f, 1.0f), 0.6f),
                this.getRandomX(0.6), this.getY() + this.random.nextDouble() * this.getBbHeight(),
                this.getRandomZ(0.6), 0, 0.01, 0);
    }

    /**
     * Removes this entity, with particles and a sound on the server if it was not already removed.
     */
    void fade() {
        // Effects play only on the server and only if the entity has not already been removed. The
        // entity is discarded in either case.
        if (this.level() instanceof ServerLevel level && !this.isRemoved()) {
            Vec3 c = this.getBoundingBox().getCenter();
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, c.y, c.z, 20, 0.3, 0.8, 0.3, 0.02);
            level.playSound(null, c.x, c.y, c.z, VoidkinSounds.PENDULUM_ECHO_FADE.get(),
                    SoundSource.PLAYERS, 1f, 1f);
        }
        this.discard();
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
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
