/*
 * A glowing, gravity-free echo entity that belongs to one pendulum and holds a health value for
 * it. Each server tick it looks up its owner by UUID. If that owner is missing, dead or no longer
 * claims it, the echo fades silently. Otherwise it counts toward LIFE, then fades with sound and
 * calls echoFaded. On the client it only spawns shimmer particles, sized by the synced glow. A hit
 * from anything but Voidkin breaks it, discards it, notifies the owner through echoBroken and
 * fires a player trigger. keep must run before the first server tick, or the echo fades at once.
 */
package com.pelnovex.binding.endoftimes.kin;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.registry.ModBlocks;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The echo a pendulum leaves behind.
 *
 * <p>A luminous mote without gravity that ignores pushes. It holds the
 * {@code kept} health given to it by its pendulum and lapses on its own after
 * {@link #LIFE} ticks. Breaking it discards it and tells the owning pendulum;
 * if the pendulum is gone, the echo fades quietly.
 */
public class PendulumEchoEntity extends Entity {

    /** 45 seconds. */
    public static final int LIFE = 20 * 45;

    /**
     * Synced float that starts at 0. The server sets it through brighten, and the client reads it
     * in shimmer to choose both particle frequency and particle size.
     */
    private static final EntityDataAccessor<Float> BRIGHT =
            SynchedEntityData.defineId(PendulumEchoEntity.class,
                    EntityDataSerializers.FLOAT);

    /**
     * Null until keep runs. It is not written to save data, so a reloaded echo has no owner.
     */
    @Nullable
    private UUID owner;
    private float kept;
    /**
     * Counts server ticks, but only on ticks where the owner was found valid.
     */
    private int life;

    public PendulumEchoEntity(EntityType<? extends PendulumEchoEntity> type,
                              Level level) {
        super(type, level);
        setNoGravity(true);
    }

    /** Record the owning pendulum and the health this echo holds. */
    void keep(PendulumEntity pendulum, float health) {
        owner = pendulum.getUUID();
        kept = health;
    }

    /** The health this echo holds. */
    public float kept() {
        return kept;
    }

    /** Ticks left before the echo lapses. */
    int left() {
        // With LIFE at 900, an echo that has counted 300 ticks has 600 left.
        return LIFE - life;
    }

    /** The synced glow level. */
    public float bright() {
        return entityData.get(BRIGHT);
    }

    /** Set the synced glow level. */
    void brighten(float bright) {
        entityData.set(BRIGHT, bright);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(BRIGHT, 0f);
    }

    @Override
    public void tick() {
        super.tick();

        if (level().isClientSide) {
            shimmer();
            return;
        }

        ServerLevel level = (ServerLevel) level();
        // The owner counts only if the entity with that UUID is a PendulumEntity, is alive, and
        // still owns this echo.
        PendulumEntity pendulum = owner == null ? null
                : level.getEntity(owner) instanceof PendulumEntity it
                && it.isAlive() && it.owns(this) ? it : null;

        // The owning pendulum is gone or no longer claims this echo — it
        // fades quietly.
        if (pendulum == null) {
            fade(level, false);
            return;
        }

        // Pre-increment means the echo fades on its 900th counted tick.
        if (++life >= LIFE) {
            fade(level, true);
            // The owner is notified after fade has already discarded this echo.
            pendulum.echoFaded();
        }
    }

    private void shimmer() {
        float b = bright();
        // When glow is above 0, particles spawn on roughly half of ticks; at 0, on roughly one in
        // seven. A glow of 1 gives particle size 0.6 + 0.4 = 1.0.
        if (random.nextInt(b > 0 ? 2 : 7) != 0) return;
        Vector3f from = random.nextBoolean() ? Voidkin.VIOLET
                : new Vector3f(0.55f, 0.8f, 0.85f);
        level().addParticle(
                new DustColorTransitionOptions(from,
                        new Vector3f(0.85f, 0.88f, 1f), 0.6f + 0.4f * b),
                getRandomX(0.7), getY() + random.nextDouble() * getBbHeight(),
                getRandomZ(0.7), 0, 0.01, 0);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is resolved only on the server, and a removed echo ignores any further hits.
        if (isRemoved() || level().isClientSide
                || isInvulnerableTo(source)) return false;

        // Voidkin cannot break it.
        if (Voidkin.kin(source.getEntity())) return false;

        ServerLevel level = (ServerLevel) level();
        Vec3 here = getBoundingBox().getCenter();
        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK,
                        ModBlocks.VOID_GLASS.get().defaultBlockState()),
                here.x, here.y, here.z, 60, 0.35, 0.8, 0.35, 0.15);
        level.sendParticles(
                new DustColorTransitionOptions(new Vector3f(0.85f, 0.88f, 1f),
                        Voidkin.VIOLET, 1.2f),
                here.x, here.y, here.z, 16, 0.4, 0.9, 0.4, 0.0);
        level.playSound(null, here.x, here.y, here.z,
                VoidkinSounds.PENDULUM_ECHO_BREAK.get(), SoundSource.HOSTILE,
                1.4f, 0.95f + random.nextFloat() * 0.1f);

        // Tell the owning pendulum its echo was broken.
        PendulumEntity pendulum = owner == null ? null
                : level.getEntity(owner) instanceof PendulumEntity it
                && it.owns(this) ? it : null;
        // The owner is looked up before discard, and unlike in tick it need not be alive. It is
        // notified only after this echo is removed.
        discard();
        if (pendulum != null) pendulum.echoBroken();

        // The trigger fires only when the damage source's causing entity is a player.
        if (source.getEntity() instanceof Player player) {
            ModTriggers.fire(player, "break_pendulum_echo");
        }
        return true;
    }

    /**
     * Called with audible true only for a natural lapse; a lost owner gives a silent fade.
     */
    private void fade(ServerLevel level, boolean audible) {
        Vec3 here = getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                here.x, here.y, here.z, 20, 0.35, 0.9, 0.35, 0.02);
        if (audible) {
            level.playSound(null, here.x, here.y, here.z,
                    VoidkinSounds.PENDULUM_ECHO_FADE.get(), SoundSource.HOSTILE,
                    1f, 1f);
        }
        discard();
    }

    /** Burst into particles and vanish. */
    void spend(ServerLevel level) {
        Vec3 here = getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                here.x, here.y, here.z, 40, 0.4, 1.0, 0.4, 0.15);
        discard();
    }

    @Override
    public boolean isPickable() {
        // Stays targetable by attacks until removed.
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    /**
     * Nothing is saved, so after a reload owner is null and the echo fades on its first tick.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
