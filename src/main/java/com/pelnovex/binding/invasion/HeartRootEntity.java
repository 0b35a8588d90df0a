/*
 * Models one heart root as a timed state machine over RISE, HOLD, TORN and WITHDRAW, driven by the
 * server tick and the state age. rise spawns the root in RISE with its heart's entity id in synced
 * data, and serverTick moves it to HOLD after RISE_T; only HOLD is open to strikes. When
 * destroyed, the root enters TORN, spawns two phagocytes and tells players how many roots still
 * stand. TORN and WITHDRAW each end in discard after their own duration, and finish picks between
 * them when the invasion ends.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * A root of the grafted heart. It rises out of the ground, can be struck while
 * holding, and when torn spills phagocytes and tells nearby players how many
 * roots are left. The heart it belongs to is synced by entity id.
 */
public class HeartRootEntity extends ObjectiveEntity {
    public static final float HEALTH = 40f;
    public static final double OUT = 8;

    public static final byte RISE = 0;
    public static final byte HOLD = 1;
    public static final byte TORN = 2;
    public static final byte WITHDRAW = 3;
    /**
     * Durations in state-age units: rising lasts 40, tearing 40 and withdrawing 50, after which
     * the root reaches HOLD or is discarded.
     */
    public static final int RISE_T = 40;
    public static final int TORN_T = 40;
    public static final int WITHDRAW_T = 50;

    /**
     * Entity id of the owning heart, −1 until rise sets it; it is synced, so clients resolve it
     * too.
     */
    private static final EntityDataAccessor<Integer> HEART =
            SynchedEntityData.defineId(HeartRootEntity.class, EntityDataSerializers.INT);

    public HeartRootEntity(EntityType<? extends HeartRootEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(HEART, -1);
    }

    /**
     * Resolves the synced id in the current level. Returns null when the id is −1, the entity is
     * absent, or the entity is not a GraftedHeartEntity.
     */
    @Nullable
    public GraftedHeartEntity heart() {
        return level().getEntity(entityData.get(HEART)) instanceof GraftedHeartEntity h ? h : null;
    }

    /** 0 = still underground, 1 = fully up. */
    public float risen(float partial) {
        // Clamped to 0..1: stateAge 20 in RISE gives 20/40 = 0.5, and stateAge 25 in WITHDRAW
        // gives 1 − 25/50 = 0.5. HOLD and TORN stay fully up.
        return switch (state()) {
            case RISE -> Math.min(1f, stateAge(partial) / (float) RISE_T);
            case WITHDRAW -> 1f - Math.min(1f, stateAge(partial) / (float) WITHDRAW_T);
            default -> 1f;
        };
    }

    @Override
    protected boolean open() {
        // Only a holding root can be struck; in every other state closedWhy supplies the message
        // key.
        return state() == HOLD;
    }

    @Override
    protected String closedWhy() {
        return "invasion.binding.viscera.rising";
    }

    @Override
    protected void serverTick(ServerLevel level, Invasion invasion) {
        // Read with partial 0, i.e. the whole-tick state age.
        float age = stateAge(0);
        switch (state()) {
            case RISE -> {
                // The break sound and flesh particles fire only on the tick the state age is
                // exactly 1, giving one burst at emergence.
                if (age == 1) {
                    InvasionSounds.play(level, position(), "viscera.flesh.break", 2f, 0.6f);
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, VisceraBlocks.FLESH.get().defaultBlockState()),
                            getX(), getY() + 0.3, getZ(), 30, 0.6, 0.2, 0.6, 0.1);
                }
                if (age >= RISE_T) setState(HOLD);
            }
            case TORN -> {
                if (age >= TORN_T) {
                    level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 0.5, getZ(), 30, 0.6, 0.3, 0.6, 0.2);
                    // A blood burst, then removal once the torn time has run out.
                    discard();
                }
            }
            case WITHDRAW -> {
                if (age >= WITHDRAW_T) discard();
            }
            default -> {
            }
        }
    }

    @Override
    protected void struck(ServerLevel level, Invasion invasion, float dealt, Player player) {
        // Sound and particles only, at chest height with pitch 0.8 to 1.0; nothing here changes
        // state.
        InvasionSounds.play(level, position().add(0, 0.8, 0), "viscera.flesh.hit", 1.5f, 0.8f + random.nextFloat() * 0.2f);
        level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 0.8, getZ(), 12, 0.4, 0.4, 0.4, 0.2);
    }

    @Override
    protected void destroyed(ServerLevel level, Invasion invasion) {
        // The state changes first, before the spill and the count below.
        setState(TORN);
        InvasionSounds.play(level, position(), "mother.cord_snap", 4f, 0.8f);
        InvasionSounds.play(level, position(), "viscera.flesh.break", 3f, 0.5f);
        level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 0.8, getZ(), 60, 0.8, 0.6, 0.8, 0.4);

        GraftedHeartEntity heart = heart();
        // The heart's hurt sound plays only if the heart's id still resolves in this level.
        if (heart != null) {
            InvasionSounds.play(level, heart.middle(), "viscera.heart.hurt", 4f, 0.6f);
        }

        // Tearing spills two phagocytes aimed at the nearest player.
        var spill = new InvasionKin.Kin("binding:phagocyte", 1, 1,
                InvasionKin.Way.GROUND, 1, 0);
        for (int i = 0; i < 2; i++) {
            // Each phagocyte lands within ±1.5 blocks of the root and 0.2 above it, with a random
            // yaw, and is aimed at the player nearest that spot. It is adopted only when bring
            // returns a mob.
            Vec3 at = position().add((random.nextDouble() - 0.5) * 3, 0.2, (random.nextDouble() - 0.5) * 3);
            var mob = InvasionKin.bring(level, invasion.id(), spill, at, random.nextFloat() * 360f,
                    invasion.nearestPlayer(level, at));
            if (mob != null) invasion.adopt(mob, 1);
        }

        // Tell nearby players how many roots are still standing.
        int left = 0;
        // Counts loaded roots whose down() is false, so roots in unloaded areas are left out of
        // the number.
        for (ObjectiveEntity p : invasion.loadedParts(level)) {
            if (p instanceof HeartRootEntity r && !r.down()) left++;
        }
        // Every player within 96 gets root_cut with the count, or roots_gone when the count is
        // zero.
        for (ServerPlayer player : invasion.within(level, 96)) {
            player.displayClientMessage(left > 0 ? InvasionKind.VISCERA.say("root_cut", left)
                    : InvasionKind.VISCERA.say("roots_gone"), false);
        }
    }

    @Override
    public void finish(ServerLevel level, boolean killed) {
        // A root already torn or withdrawing keeps its state and timer. Otherwise killed picks
        // TORN, and a non-killed end picks WITHDRAW.
        if (state() == TORN || state() == WITHDRAW) return;
        setState(killed ? TORN : WITHDRAW);
    }

    /** @param heart the heart this root belongs to; can be re-pointed later with {@link #holdOn} */
    public static HeartRootEntity rise(ServerLevel level, Invasion invasion, GraftedHeartEntity heart, Vec3 at, float health) {
        HeartRootEntity me = new HeartRootEntity(InvasionEntities.HEART_ROOT.get(), level);
        me.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360f, 0);
        me.prepare(invasion.id(), health);
        // The heart id is set before addFreshEntity, so the root joins the level already linked;
        // heart must be non-null because its id is read here.
        me.entityData.set(HEART, heart.getId());
        me.setState(RISE);
        level.addFreshEntity(me);
        return me;
    }

    /** Points this root at another heart. */
    public void holdOn(GraftedHeartEntity heart) {
        // Only the synced id changes; the root's state and timer are untouched.
        entityData.set(HEART, heart.getId());
    }
}
