/*
 * A short-lived arm entity rises at a spot near its owning Cantor and grabs at most one nearby
 * living entity, then drags it toward the shaft until the hold ends. On its first server tick it
 * looks for a victim, applies the held-under effect and damage, and lengthens its synced LIFE.
 * Clients read only LIFE, tickCount and VICTIM, to animate emergence and show particles. Releasing
 * stamps the victim's persistent data with the game time, so holds() skips that entity for a while
 * afterwards.
 */
package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.cult.CultistEntity;
import com.pelnovex.binding.spoils.SpoilsHarm;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One arm, breaking the surface.
 *
 * The server picks a victim in a narrow band around the shaft. If that
 * contact goes away, the arm lets go.
 */
public class CantorArm extends Entity {

    /**
     * Phase lengths in ticks. An arm that grabs nothing lives 6+14+10 = 30 ticks; one that grabs
     * lives 6+50+10 = 66 ticks.
     */
    public static final int RISE = 6, HOLD = 50, EMPTY = 14, SINK = 10;

    /** Horizontal reach from the shaft to the edge of a victim. */
    static final double REACH = 0.95;

    /**
     * THROUGH and ARMOURED are the two amounts passed to CantorDamage.deal at the moment of a
     * grab.
     */
    static final float THROUGH = 3f;
    static final float ARMOURED = 4f;
    /**
     * Starting toughness of the arm. Each hit subtracts at least 1, so three hits of 2 damage cut
     * it.
     */
    static final float TOUGH = 6f;
    /**
     * Ticks after a release before the same entity can be grabbed again. The stamp lives on the
     * entity, so it applies to every arm.
     */
    static final int FREED_FOR = 30;
    private static final String FREED = "binding_cantor_freed";

    /**
     * Holds the victim's network entity id, with -1 meaning none. It is synced so clients can
     * resolve victim() too.
     */
    private static final EntityDataAccessor<Integer> VICTIM = SynchedEntityData.defineId(CantorArm.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(CantorArm.class, EntityDataSerializers.INT);

    @Nullable private UUID cantor;
    private float tough = TOUGH;
    /**
     * Makes sure takeHold runs once, on the first server tick.
     */
    private boolean looked;

    public CantorArm(EntityType<? extends CantorArm> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /**
     * Builds the arm but does not add it to the level; the caller must do that. LIFE starts at the
     * short, empty lifetime.
     */
    static CantorArm burst(ServerLevel level, CantorEntity cantor, Vec3 at, float yaw) {
        CantorArm arm = new CantorArm(CantorEntities.ARM.get(), level);
        arm.moveTo(at.x, at.y, at.z, yaw, 0);
        arm.cantor = cantor.getUUID();
        arm.entityData.set(LIFE, RISE + EMPTY + SINK);
        return arm;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(VICTIM, -1);
        builder.define(LIFE, RISE + EMPTY + SINK);
    }

    public int life() {
        return entityData.get(LIFE);
    }

    /** The thing being held under, if any. */
    @Nullable
    public Entity victim() {
        int id = entityData.get(VICTIM);
        // getEntity can still return null if the id is not loaded on this side.
        return id < 0 ? null : level().getEntity(id);
    }

    /** 0..1 — out of the water on the way up, into it on the way down. */
    public float emerged(float partialTick) {
        // Example: at t = 3 it returns 3/6 = 0.5. For a holding arm with life 66, at t = 61 it
        // returns (66-61)/10 = 0.5.
        float t = tickCount + partialTick;
        if (t < RISE) return Mth.clamp(t / RISE, 0, 1);
        if (t > life() - SINK) return Mth.clamp((life() - t) / SINK, 0, 1);
        return 1;
    }

    @Override
    public void tick() {
        super.tick();

        if (level().isClientSide) {
            // Ground particles while rising and sinking.
            if (tickCount < RISE + 2 || tickCount > life() - SINK) ground(level(), 1);
            return;
        }

        ServerLevel level = (ServerLevel) level();
        if (!looked) {
            looked = true;
            // Runs before victim() is read below, so a fresh grab is dragged on the same tick.
            takeHold(level);
            ground(level, 12);
        }

        Entity held = victim();
        if (held != null) {
            // Let go once the victim is dead, gone, freed or pulled too far away.
            if (!(held instanceof LivingEntity l) || !l.isAlive() || held.level() != level
                    || !l.hasEffect(CantorEffects.HELD_UNDER)
                    || held.position().distanceToSqr(position()) > 6.25) {
                // 6.25 is 2.5 blocks squared. A release that is not a cut leaves LIFE unchanged,
                // so the arm stays up for the rest of its hold time.
                letGo(level, false);
            } else if (tickCount < life() - SINK) {
                // Drag the victim toward the arm.
                Vec3 to = position().subtract(held.position()).multiply(1, 0, 1);
                // 0.09 is 0.3 squared, so dragging stops within 0.3 blocks horizontally. Each tick
                // the speed is set to 30% of the offset. Vertical speed is capped at zero, so the
                // victim can fall but not rise.
                if (to.lengthSqr() > 0.09) {
                    held.setDeltaMovement(to.x * 0.3, Math.min(0, held.getDeltaMovement().y), to.z * 0.3);
                    // Flags the new velocity so it is sent to the victim's client.
                    held.hurtMarked = true;
                }
            }
        }

        if (tickCount >= life()) {
            // Releases through letGo so the effect is removed and the freed stamp is written.
            if (held != null) letGo(level, false);
            discard();
        }
    }

    /** Grabs the nearest valid victim within reach of the shaft. */
    private void takeHold(ServerLevel level) {
        // Is null if the Cantor is not loaded. The grab then deals plain drowning damage of 5
        // instead.
        CantorEntity owner = owner(level);

        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(position(), position()).inflate(1.95, 2, 1.95), e -> holds(e, level))) {
            double dx = e.getX() - getX(), dz = e.getZ() - getZ();
            // This measures distance to the victim's edge, not its centre. A 0.6-wide entity 1.2
            // blocks away gives d = 0.9, which is within REACH.
            double d = Math.sqrt(dx * dx + dz * dz) - e.getBbWidth() * 0.5;
            // The victim's feet must be at most 1.6 above the arm's base, and its top no lower
            // than 0.5 below it.
            if (d <= REACH && e.getY() <= getY() + 1.6
                    && e.getY() + e.getBbHeight() >= getY() - 0.5 && d < bestD) {
                bestD = d;
                best = e;
            }
        }
        if (best == null) return;

        // Dismounts the victim so the drag moves the victim itself rather than its mount.
        if (best.isPassenger()) best.stopRiding();
        entityData.set(VICTIM, best.getId());
        entityData.set(LIFE, RISE + HOLD + SINK);

        // The effect lasts HOLD ticks. Once it ends, the check in tick() releases the victim.
        best.addEffect(new MobEffectInstance(CantorEffects.HELD_UNDER, HOLD, 0, false, true, true), owner);

        // Damage at the moment of the grab.
        if (owner != null) {
            CantorDamage.deal(best, CantorDamage.ARMS, THROUGH, ARMOURED, owner);
        } else {
            best.hurt(level.damageSources().drown(), 5);
        }
        CantorDamage.gulp(level, best);

        level.playSound(null, getX(), getY() + 0.5, getZ(), CantorSounds.GRAB.get(),
                SoundSource.HOSTILE, 1.4f, 0.9f + random.nextFloat() * 0.2f);
        if (owner != null) owner.armTook(best);
    }

    private boolean holds(LivingEntity e, ServerLevel level) {
        if (!e.isAlive() || e instanceof CantorEntity) return false;
        if (SpoilsHarm.immovable(e) || e.hasEffect(CantorEffects.HELD_UNDER)) return false;
        if (e instanceof CultistEntity c && c.cult() == Cult.DROWNED) return false;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        // A missing key reads as 0, which counts as never freed.
        long at = e.getPersistentData().getLong(FREED);
        return at == 0 || level.getGameTime() - at >= FREED_FOR;
    }

    /**
     * Releases the victim. When cut, the arm sinks early with a splash.
     */
    private void letGo(ServerLevel level, boolean cut) {
        Entity held = victim();
        // VICTIM is cleared before the effect is touched, so tick() stops dragging immediately.
        entityData.set(VICTIM, -1);
        if (held instanceof LivingEntity l) {
            l.removeEffect(CantorEffects.HELD_UNDER);
            l.getPersistentData().putLong(FREED, level.getGameTime());
        }
        if (cut) {
            // The min ensures a cut only shortens life. Cut at tick 20 of 66, life becomes 30.
            entityData.set(LIFE, Math.min(life(), tickCount + SINK));
            level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.9, getZ(), 20, 0.25, 0.5, 0.25, 0.1);
            level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + 0.6, getZ(), 10, 0.2, 0.4, 0.2, 0.02);
            level.playSound(null, getX(), getY() + 0.5, getZ(), CantorSounds.ARMS.get(),
                    SoundSource.HOSTILE, 1, 1.4f);
        }
    }

    /** Where it came up from, shown on the client too. */
    private void ground(Level level, int count) {
        // Samples the block just under the arm's base. If it is air, block particles are skipped.
        BlockState ground = level.getBlockState(BlockPos.containing(getX(), getY() - 0.2, getZ()));
        // The server broadcasts particles in bulk. A client adds one local block particle per
        // call.
        if (level instanceof ServerLevel server) {
            if (!ground.isAir()) server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    getX(), getY() + 0.1, getZ(), count, 0.3, 0.05, 0.3, 0.15);
            server.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.1, getZ(), count, 0.3, 0.05, 0.3, 0.2);
        } else if (!ground.isAir()) {
            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    getX() + (random.nextDouble() - 0.5) * 0.5, getY() + 0.1, getZ() + (random.nextDouble() - 0.5) * 0.5,
                    0, 0.15, 0);
        }
    }

    @Nullable
    private CantorEntity owner(ServerLevel level) {
        return cantor != null && level.getEntity(cantor) instanceof CantorEntity c ? c : null;
    }

    @Override
    public boolean isPickable() {
        // Once sinking, the arm can no longer be targeted.
        return tickCount < life() - SINK;
    }

    public boolean isAttackable() {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) return false;
        Entity by = source.getEntity();
        // The Cantor and drowned cultists cannot damage the arm.
        if (by instanceof CantorEntity || by instanceof CultistEntity c && c.cult() == Cult.DROWNED) return false;

        ServerLevel level = (ServerLevel) level();
        level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 1.0, getZ(),
                6, 0.2, 0.3, 0.2, 0.05);
        // Hits below 1 still cost 1 toughness.
        tough -= Math.max(1, amount);
        // Toughness can drop during sinking, but only a cut before that point frees the victim and
        // makes the arm sink early.
        if (tough <= 0 && tickCount < life() - SINK) {
            // Cutting the arm frees the victim.
            letGo(level, true);
        }
        return true;
    }

    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    /**
     * The arm is never saved, so the save-data hooks below write and read nothing. The cantor UUID
     * does not survive a reload.
     */
    @Override public boolean shouldBeSaved() { return false; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
