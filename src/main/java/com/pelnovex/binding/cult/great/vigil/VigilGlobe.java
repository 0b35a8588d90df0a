/*
 * Runs a floating globe entity as a state machine that the server advances each tick, with the
 * phase kept in a synced byte; clients only drift the globe by its synced motion and spawn trail
 * particles. The two factories set either a warden owner with an orbit slot or a player wielder,
 * never both. Each server tick checks that the owner or wielder still holds and drops a stale
 * target, then dispatches to one tick method per state. The dart path runs SEEK, CIRCLE, POISE,
 * DART and the fall path runs CLIMB, HANG, FALL with a blast around a grounded ring. Both paths
 * end in RETURN, which discards the globe and hands an owned globe's slot back.
 */
package com.pelnovex.binding.cult.great.vigil;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.joml.Vector3f;

/**
 * A floating globe, either loosed by a warden from one of its orbit slots or
 * borrowed by a player. It seeks its target, circles it, poises and darts in;
 * or it climbs above the target, hangs over a ground ring and falls onto it.
 */
public class VigilGlobe extends Entity {
    /**
     * Codes kept in the synced STATE byte; tick's switch sends any value it does not list, RETURN
     * included, to tickReturn.
     */
    public static final byte SEEK = 0;
    public static final byte CIRCLE = 1;
    public static final byte POISE = 2;
    public static final byte DART = 3;
    public static final byte CLIMB = 4;
    public static final byte HANG = 5;
    public static final byte FALL = 6;
    public static final byte RETURN = 7;

    /** Health of a globe. */
    public static final float TOUGH = 8f;

    /** Orbit radius around the target. */
    public static final double CIRCLE_R = 2.4;
    /** Height of the orbit above the target's feet. */
    public static final double CIRCLE_UP = 1.3;
    /** Height above the ring at which it climbs and hangs before falling. */
    public static final double HANG_UP = 9.0;
    /** Radius of the fall's blast. */
    public static final double FALL_R = 1.8;
    /** Contact reach of the dart. */
    public static final double STRIKE_R = 1.1;

    /** Damage values of an owned globe's dart strike. */
    static final float STRIKE_THROUGH = 4f;
    /**
     * Passed as a pair to VigilHarm.deal only for an owned globe; a borrowed globe's strike uses a
     * flat 6 instead.
     */
    static final float STRIKE_ARMOURED = 5f;
    /** Damage values of the fall's blast. */
    static final float FALL_THROUGH = 9f;
    /**
     * Passed as a pair to VigilHarm.deal for each entity caught in the landing blast.
     */
    static final float FALL_ARMOURED = 8f;

    /**
     * Ticks the globe holds still, with its aim already fixed, before it darts.
     */
    static final int POISE_TICKS = 8;
    /**
     * The hang tick at which the ring locks; times five (60 ticks) it also caps how long SEEK and
     * a borrowed RETURN may last.
     */
    static final int FOLLOW_TICKS = 12;
    static final int HOLD_TICKS = 8;

    /**
     * Written together with a reset of stateTicks by setState, so that every phase counts its own
     * ticks from zero.
     */
    private static final EntityDataAccessor<Byte> STATE =
        SynchedEntityData.defineId(VigilGlobe.class, EntityDataSerializers.BYTE);
    /**
     * Entity id of the target, or -1; mark() resolves it on either side, since only the
     * server-side factories fill the target field.
     */
    private static final EntityDataAccessor<Integer> MARK =
        SynchedEntityData.defineId(VigilGlobe.class, EntityDataSerializers.INT);
    /**
     * Set to 6 by each accepted hit and lowered by one per server tick until it reaches 0.
     */
    private static final EntityDataAccessor<Integer> FLINCH =
        SynchedEntityData.defineId(VigilGlobe.class, EntityDataSerializers.INT);
    /** Where the fall lands. Locked partway through the hang. */
    private static final EntityDataAccessor<Vector3f> RING =
        SynchedEntityData.defineId(VigilGlobe.class, EntityDataSerializers.VECTOR3);
    /**
     * True once the hang has fixed the ring; each setRing call that follows the target writes it
     * back to false.
     */
    private static final EntityDataAccessor<Boolean> LOCKED =
        SynchedEntityData.defineId(VigilGlobe.class, EntityDataSerializers.BOOLEAN);
    /** The wielder it belongs to, or -1 for one of the warden's own. */
    private static final EntityDataAccessor<Integer> WIELDER =
        SynchedEntityData.defineId(VigilGlobe.class, EntityDataSerializers.INT);

    /**
     * The client trail uses VIOLET while in FALL or POISE and PEARL in every other state.
     */
    static final DustParticleOptions VIOLET = new DustParticleOptions(
        new Vector3f(0.58f, 0.38f, 0.88f), 0.9f);
    static final DustParticleOptions PEARL = new DustParticleOptions(
        new Vector3f(0.88f, 0.84f, 0.95f), 0.7f);

    /**
     * On the server a globe with neither owner nor wielder pops on its first tick, because tick
     * then takes the owner branch and finds no owner.
     */
    @Nullable private VigilEntity owner;
    @Nullable private ServerPlayer wielder;
    /**
     * Orbit slot of an owned globe, or -1 for a borrowed one; it is handed back through globeHome
     * or globeLost when the globe leaves.
     */
    private int slot = -1;
    @Nullable private LivingEntity target;

    /**
     * Ticks spent in the current state; tick adds one before dispatch, so the first tick of a
     * state sees 1.
     */
    private int stateTicks;
    /**
     * Server ticks lived; a borrowed globe pops once this exceeds 200 and an owned one once it
     * exceeds 600.
     */
    private int age;
    /**
     * Orbit angle in radians around the target, advanced by 0.36 on each circle tick.
     */
    private double angle;
    private float health = TOUGH;
    /**
     * Point the dart flies at, captured at the end of CIRCLE and cleared by home().
     */
    @Nullable private Vec3 aim;

    public VigilGlobe(EntityType<? extends VigilGlobe> type, Level level) {
        super(type, level);
        // Every move in this class is a direct setPos, so the globe neither collides with blocks
        // nor falls on its own.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** An owned globe, released by the warden from orbit slot {@code slot}. */
    static VigilGlobe loose(ServerLevel level, VigilEntity owner,
                            int slot, Vec3 at, LivingEntity target, boolean fall) {
        VigilGlobe g = new VigilGlobe(VigilEntities.GLOBE.get(), level);
        g.owner = owner;
        g.slot = slot;
        g.target = target;
        // A falling globe skips the dart path entirely and starts in CLIMB.
        g.entityData.set(STATE, fall ? CLIMB : SEEK);
        g.entityData.set(MARK, target.getId());
        // Placed 0.35 below at so that middle() starts exactly at at; for example, at.y 70 gives
        // position 69.65 and middle 70.
        g.moveTo(at.x, at.y - 0.35, at.z, 0f, 0f);
        // Start the circle from the side it was loosed.
        Vec3 from = new Vec3(at.x - target.getX(), 0, at.z - target.getZ());
        // The angle of the horizontal offset from the target is the orbit angle the globe already
        // sits at; loosed 2 blocks east of the target, it gets angle 0 and starts circling from
        // that side.
        g.angle = Math.atan2(from.z, from.x);
        if (fall) {
            // A falling one marks its ring under the target right away.
            g.setRing(target.position(), false, level);
        }
        level.addFreshEntity(g);
        level.playSound(null, at.x, at.y, at.z, VigilSounds.GLOBE_LOOSE.get(),
            SoundSource.HOSTILE, 1.8f, fall ? 0.8f : 1.0f);
        return g;
    }

    /** A borrowed one: loosed by the wielder, not the warden. */
    static VigilGlobe borrow(ServerLevel level, ServerPlayer wielder,
                             Vec3 at, LivingEntity target) {
        // A borrowed globe always starts in SEEK, so it only ever darts and never falls.
        VigilGlobe g = new VigilGlobe(VigilEntities.GLOBE.get(), level);
        g.wielder = wielder;
        g.target = target;
        // A non-negative WIELDER id marks the globe as borrowed on both sides, which sounds()
        // reads.
        g.entityData.set(WIELDER, wielder.getId());
        g.entityData.set(STATE, SEEK);
        g.entityData.set(MARK, target.getId());
        g.moveTo(at.x, at.y - 0.35, at.z, 0f, 0f);
        Vec3 from = new Vec3(at.x - target.getX(), 0, at.z - target.getZ());
        g.angle = Math.atan2(from.z, from.x);
        level.addFreshEntity(g);
        level.playSound(null, at.x, at.y, at.z, VigilSounds.GLOBE_LOOSE.get(),
            SoundSource.PLAYERS, 1.2f, 1.15f);
        return g;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults describe a globe with no mark, no ring and no wielder; the factories overwrite
        // them before addFreshEntity.
        builder.define(STATE, SEEK);
        builder.define(MARK, -1);
        builder.define(FLINCH, 0);
        builder.define(RING, new Vector3f());
        builder.define(LOCKED, false);
        builder.define(WIELDER, -1);
    }

    /** The wielder it belongs to, or -1. */
    public int wielderId() {
        return entityData.get(WIELDER);
    }

    private SoundSource sounds() {
        // Because this reads synced data, client and server agree: borrowed globes sound under
        // PLAYERS and owned ones under HOSTILE.
        return wielderId() >= 0 ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    public byte state() {
        return entityData.get(STATE);
    }

    public int flinch() {
        return entityData.get(FLINCH);
    }

    @Nullable
    public Entity mark() {
        int id = entityData.get(MARK);
        // Besides -1, an id that no longer names a loaded entity also yields null here.
        return id < 0 ? null : level().getEntity(id);
    }

    /** Whether the fall's circle is showing on the ground. */
    public boolean ringShown() {
        byte s = state();
        // Covers the whole fall path, so clients show the ring from the climb until landing.
        return s == CLIMB || s == HANG || s == FALL;
    }

    /** Where the fall lands. Only meaningful while {@link #ringShown}. */
    public Vec3 ring() {
        Vector3f r = entityData.get(RING);
        // RING stores floats, so the returned coordinates carry float precision only.
        return new Vec3(r.x(), r.y(), r.z());
    }

    /** Whether the circle has been locked in place. */
    public boolean ringLocked() {
        return entityData.get(LOCKED);
    }

    /** Whether it is hanging still, about to dart. */
    public boolean poised() {
        return state() == POISE;
    }

    @Override
    public void tick() {
        super.tick();

        // Clients do not run the state machine; adding the synced motion each tick keeps the globe
        // moving between position updates, and about one tick in three spawns a trail particle.
        if (level().isClientSide) {
            // Advance by the synced motion between server updates.
            setPos(position().add(getDeltaMovement()));
            if (random.nextInt(3) == 0) {
                level().addParticle(
                    state() == FALL || state() == POISE ? VIOLET : PEARL,
                    getX() + (random.nextDouble() - 0.5) * 0.4,
                    getY() + 0.35 + (random.nextDouble() - 0.5) * 0.4,
                    getZ() + (random.nextDouble() - 0.5) * 0.4,
                    0, 0, 0);
            }
            return;
        }

        ServerLevel level = (ServerLevel) level();
        // The countdown runs only on the server, and clients see the synced value fall.
        int flinch = entityData.get(FLINCH);
        if (flinch > 0) entityData.set(FLINCH, flinch - 1);
        age++;
        stateTicks++;

        // A borrowed globe pops quietly when its wielder dies, changes level or disconnects, or
        // after 200 ticks; a target more than 32 blocks from the wielder (1024 squared) is
        // dropped, which later sends the globe home.
        if (wielder != null) {
            if (!wielder.isAlive() || wielder.level() != level
                    || wielder.hasDisconnected()
                    || age > 200) {
                pop(level, false);
                return;
            }
            if (target != null && (!target.isAlive()
                    || target.level() != level
                    || target.distanceToSqr(wielder) > 1024)) {
                target = null;
            }
        } else {
            // An owned globe answers to its warden instead, with a 600-tick limit and a 64-block
            // (4096 squared) leash on the target.
            if (owner == null || !owner.isAlive() || owner.level() != level || age > 600) {
                pop(level, false);
                return;
            }
            if (target != null && (!target.isAlive()
                    || target.level() != level
                    || target.distanceToSqr(owner) > 4096)) {
                target = null;
            }
            // A blinded warden calls its globes home, except one already falling.
            if (owner.isBlind() && state() != RETURN && state() != FALL) home();
        }

        switch (state()) {
            case SEEK -> tickSeek();
            case CIRCLE -> tickCircle(level);
            case POISE -> tickPoise(level);
            case DART -> tickDart(level);
            case CLIMB -> tickClimb(level);
            case HANG -> tickHang(level);
            case FALL -> tickFall(level);
            default -> tickReturn();
        }
    }

    /**
     * Glides at up to 1.1 toward its orbit point and starts circling once its middle is within 1.2
     * of that point or after 60 ticks.
     */
    private void tickSeek() {
        if (target == null) {
            home();
            return;
        }
        Vec3 want = orbitPoint(target);
        glide(want, 1.1);
        if (middle().distanceTo(want) < 1.2 || stateTicks > FOLLOW_TICKS * 5) {
            setState(CIRCLE);
        }
    }

    private Vec3 orbitPoint(LivingEntity target) {
        // Point on a circle of radius CIRCLE_R around the target's feet, raised by CIRCLE_UP; for
        // example, angle 0 gives the target's position plus (2.4, 1.3, 0).
        return target.position().add(
            Math.cos(angle) * CIRCLE_R, CIRCLE_UP,
            Math.sin(angle) * CIRCLE_R);
    }

    private void tickCircle(ServerLevel level) {
        if (target == null) {
            home();
            return;
        }
        // Tick 1 is the first circle tick, so the sound plays once on entry.
        if (stateTicks == 1) {
            level.playSound(null, getX(), getY(), getZ(), VigilSounds.GLOBE_CIRCLE.get(),
                sounds(), 1.8f, 1.0f);
        }
        // At 0.36 rad per tick a lap takes 2π / 0.36 ≈ 17.5 ticks, so the 18 circle ticks make
        // roughly one lap.
        angle += 0.36; // about a second a lap
        glide(orbitPoint(target), 1.0);

        if (age % 3 == 0) {
            level.sendParticles(VIOLET, getX(), getY() + 0.35, getZ(),
                1, 0.05, 0.05, 0.05, 0.0);
        }

        // After 18 ticks the globe stops dead and waits POISE_TICKS before flying at the point
        // fixed here.
        if (stateTicks >= 18) {
            // Fix the aim at the target's middle now; the dart does not home.
            aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
            setDeltaMovement(Vec3.ZERO);
            setState(POISE);
            level.playSound(null, getX(), getY(), getZ(), VigilSounds.GLOBE_POISE.get(),
                sounds(), 1.6f, 1.0f);
        }
    }

    private void tickPoise(ServerLevel level) {
        // Only home() clears aim, and without an aim there is nothing to dart at.
        if (aim == null) {
            home();
            return;
        }
        if (stateTicks % 2 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.35, getZ(),
                2, 0.12, 0.12, 0.12, 0.01);
        }
        // Launches at 0.95 blocks per tick straight at the fixed aim; an aim closer than 0.01
        // blocks gives zero motion, and the dart then simply times out.
        if (stateTicks >= POISE_TICKS) {
            setState(DART);
            Vec3 to = aim.subtract(middle());
            setDeltaMovement(to.lengthSqr() < 1.0e-4
                ? Vec3.ZERO : to.normalize().scale(0.95));
        }
    }

    private void tickDart(ServerLevel level) {
        // The dart keeps the motion set at launch instead of gliding, so it flies on past a target
        // that has moved.
        setPos(position().add(getDeltaMovement()));
        Vec3 middle = middle();

        // Strike the first harmable entity within reach of the globe.
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(STRIKE_R), this::harms)) {
            // A hit counts when the globe's middle lies inside the entity's box grown by 0.55, or
            // within STRIKE_R of the entity's mid-height point; only the first such entity is
            // struck before the globe returns.
            if (hit.getBoundingBox().inflate(0.55).contains(middle)
                    || hit.position().add(0, hit.getBbHeight() * 0.5, 0)
                        .distanceToSqr(middle)
                    < STRIKE_R * STRIKE_R) {
                strike(level, hit);
                home();
                return;
            }
        }

        // A dot product of zero or less between the motion and the remaining offset means the aim
        // has been reached or passed; that ends the dart after tick 2, and 14 ticks (about 13.3
        // blocks at 0.95) ends it in any case.
        boolean past = aim != null
            && getDeltaMovement().dot(aim.subtract(middle)) <= 0;
        if (stateTicks >= 14 || (past && stateTicks > 2)) {
            home();
        }
    }

    /** Hit an entity with the dart. */
    private void strike(ServerLevel level, LivingEntity hit) {
        // A raised shield stops the strike.
        if (VigilHarm.shieldStops(level, hit, middle())) {
            // A stopped strike only gives a pearl burst and a zero-damage log entry; there is no
            // knockback.
            level.sendParticles(PEARL, getX(), getY() + 0.35, getZ(),
                10, 0.2, 0.2, 0.2, 0.05);
            if (owner != null) owner.logBlow(hit, "globe strike (shield)", 0f);
            return;
        }
        // Knockback follows the dart's horizontal motion scaled to length 0.55, or is zero when
        // the dart had no horizontal motion.
        Vec3 push = getDeltaMovement().multiply(1, 0, 1);
        push = push.lengthSqr() < 1.0e-4 ? Vec3.ZERO : push.normalize().scale(0.55);
        if (wielder != null) {
            // A borrowed globe's hit is credited to its wielder.
            if (hit.hurt(damageSources().thrown(this, wielder), 6f)
                    && !hit.getType().is(Tags.EntityTypes.BOSSES)) {
                hit.push(push.x * 0.6, 0.15, push.z * 0.6);
                hit.hurtMarked = true;
            }
            level.playSound(null, hit.getX(), hit.getY(), hit.getZ(),
                VigilSounds.GLOBE_HIT.get(), SoundSource.PLAYERS,
                1.2f, 1.1f + random.nextFloat() * 0.2f);
            level.sendParticles(VIOLET, hit.getX(), hit.getY() + hit.getBbHeight() * 0.6,
                hit.getZ(), 12, 0.3, 0.3, 0.3, 0.05);
            return;
        }
        // Health is read before the blow so the log records the damage actually taken, which can
        // differ from the values passed in.
        float before = hit.getHealth();
        if (VigilHarm.deal(level, hit, VigilHarm.GLOBE,
                this, owner, damageSources().mobAttack(owner),
                STRIKE_THROUGH, STRIKE_ARMOURED)) {
            if (!hit.getType().is(Tags.EntityTypes.BOSSES)) {
                hit.push(push.x, 0.25, push.z);
                hit.hurtMarked = true;
            }
            if (owner != null) owner.logBlow(hit, "globe strike", before - hit.getHealth());
        }
        level.playSound(null, hit.getX(), hit.getY(), hit.getZ(),
            VigilSounds.GLOBE_HIT.get(), SoundSource.HOSTILE,
            1.8f, 0.9f + random.nextFloat() * 0.2f);
        level.sendParticles(VIOLET, hit.getX(), hit.getY() + hit.getBbHeight() * 0.6,
            hit.getZ(), 16, 0.3, 0.3, 0.3, 0.05);
    }

    private void tickClimb(ServerLevel level) {
        // While climbing, the ring is re-grounded under the moving target every tick, and the
        // globe aims HANG_UP above it.
        if (target != null) setRing(target.position(), false, level);
        Vec3 ring = ring();
        Vec3 want = new Vec3(ring.x, ring.y + HANG_UP, ring.z);
        glide(want, 1.0);
        if (stateTicks == 2) {
            level.playSound(null, getX(), getY(), getZ(),
                VigilSounds.GLOBE_RISE.get(), SoundSource.HOSTILE, 1.8f, 1.0f);
        }
        // Switches to HANG once within 1.5 of the hang point or after 60 ticks.
        if (middle().distanceTo(want) < 1.5 || stateTicks > 60) {
            setState(HANG);
        }
    }

    private void tickHang(ServerLevel level) {
        // For 12 ticks the ring keeps following the target; at tick 12 the follow runs first and
        // the lock then fixes that same spot, re-grounded.
        if (stateTicks <= FOLLOW_TICKS && target != null) {
            setRing(target.position(), false, level);
        }
        if (stateTicks == FOLLOW_TICKS) {
            // Lock the ring in place; from here on it no longer follows the target.
            setRing(ring(), true, level);
            level.playSound(null, ring().x, ring().y, ring().z,
                VigilSounds.RING_LOCK.get(), SoundSource.HOSTILE, 1.6f, 1.0f);
        }
        Vec3 ring = ring();
        // Drifts at the slower 0.6 over the ring, so after the lock it settles over a fixed point.
        glide(new Vec3(ring.x, ring.y + HANG_UP, ring.z), 0.6);
        // After 20 hang ticks, 8 of them over the locked ring, the globe drops with a starting
        // speed of 0.4 downward.
        if (stateTicks >= 20) {
            setState(FALL);
            setDeltaMovement(0, -0.4, 0);
            level.playSound(null, getX(), getY(), getZ(),
                VigilSounds.GLOBE_FALL.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
        }
    }

    private void tickFall(ServerLevel level) {
        Vec3 ring = ring();
        Vec3 v = getDeltaMovement();
        // Each tick the fall gains 0.24 downward speed up to 1.8 and slides at most 0.5 sideways
        // toward the ring; starting at -0.4 it goes -0.64, -0.88, … and is capped at -1.8 on the
        // sixth tick, covering the 9-block drop in about seven ticks.
        Vec3 step = new Vec3(
            net.minecraft.util.Mth.clamp(ring.x - getX(), -0.5, 0.5),
            Math.max(-1.8, v.y - 0.24),
            net.minecraft.util.Mth.clamp(ring.z - getZ(), -0.5, 0.5));
        setDeltaMovement(step);
        setPos(position().add(step));
        // Lands within 0.1 of the ring height or after 40 ticks, snapping onto the ring first so
        // the blast is centred on it.
        if (getY() <= ring.y + 0.1 || stateTicks > 40) {
            setPos(ring.x, ring.y, ring.z);
            land(level, ring);
            home();
        }
    }

    private void land(ServerLevel level, Vec3 at) {
        level.playSound(null, at.x, at.y, at.z, VigilSounds.GLOBE_LAND.get(),
            SoundSource.HOSTILE, 2.8f, 0.9f + random.nextFloat() * 0.1f);

        // Block particles use the block half a block under the landing point; if that block is
        // air, none are spawned.
        BlockState below = level.getBlockState(
            BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (!below.isAir()) {
            level.sendParticles(new BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.BLOCK, below),
                at.x, at.y + 0.1, at.z, 40, 0.7, 0.1, 0.7, 0.15);
        }
        level.sendParticles(VIOLET, at.x, at.y + 0.3, at.z, 30, 0.8, 0.2, 0.8, 0.08);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.2, at.z,
            8, 0.4, 0.1, 0.4, 0.08);
        if (owner != null) owner.shake(at, 12, 0.6f);

        // The box reaches FALL_R + 0.6 sideways, 1 below and 2.6 above; the test below then keeps
        // entities whose horizontal centre distance is at most FALL_R plus half their width, for
        // example up to 2.1 blocks for a width of 0.6.
        AABB box = new AABB(at.x - FALL_R - 0.6, at.y - 1, at.z - FALL_R - 0.6,
            at.x + FALL_R + 0.6, at.y + 2.6, at.z + FALL_R + 0.6);
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, box, this::harms)) {
            double dx = hit.getX() - at.x, dz = hit.getZ() - at.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > FALL_R + hit.getBbWidth() * 0.5) continue;
            // A blocking player's shield is disabled before the blast is dealt.
            if (hit instanceof Player p && p.isBlocking()) p.disableShield();
            float before = hit.getHealth();
            if (!VigilHarm.deal(level, hit, VigilHarm.FALL, this, owner,
                    damageSources().mobAttack(owner), FALL_THROUGH, FALL_ARMOURED)) continue;
            if (owner != null) owner.logBlow(hit, "globe fall", before - hit.getHealth());
            if (!hit.getType().is(Tags.EntityTypes.BOSSES)) {
                // Motion is replaced by an outward throw of 0.7 sideways and 0.55 upward; an
                // entity within 0.05 of the centre has no direction of its own and is thrown along
                // +x.
                Vec3 out = d > 0.05 ? new Vec3(dx / d, 0, dz / d) : new Vec3(0.3, 0, 0);
                hit.setDeltaMovement(out.scale(0.7).add(0, 0.55, 0));
                hit.hurtMarked = true;
            }
        }
    }

    /** Place the circle, grounding it so the fall always has somewhere to land. */
    private void setRing(Vec3 at, boolean locked, ServerLevel level) {
        // The stored height is the ground under the point, not the target's feet, and the locked
        // flag is written in the same call.
        double y = ground(level, at);
        entityData.set(RING, new org.joml.Vector3f(
            (float) at.x, (float) y, (float) at.z));
        entityData.set(LOCKED, locked);
    }

    private void tickReturn() {
        // A borrowed globe flies back to the wielder and vanishes; an owned
        // one flies back to its warden, who reclaims it.
        if (wielder != null) {
            // A borrowed globe aims 0.9 above the wielder's eyes and vanishes within 1 block of
            // that point or after 60 ticks.
            Vec3 back = wielder.getEyePosition().add(0, 0.9, 0);
            if (middle().distanceTo(back) < 1.0 || stateTicks > FOLLOW_TICKS * 5) {
                ((ServerLevel) level()).sendParticles(PEARL, getX(), getY() + 0.35, getZ(),
                    6, 0.15, 0.15, 0.15, 0.02);
                discard();
                return;
            }
            glide(back, 0.9);
            return;
        }
        if (owner == null) return;
        // An owned globe is reclaimed within 1.3 of the orbit centre or after 100 ticks; the slot
        // goes back through globeHome before the discard.
        Vec3 home = owner.orbitCentre();
        if (middle().distanceTo(home) < 1.3 || stateTicks > 100) {
            owner.globeHome(slot);
            discard();
            return;
        }
        glide(home, 0.95);
    }

    /** Send this globe back to the warden or wielder. */
    private void home() {
        // Clearing aim here means a later poise cannot reuse a stale point.
        aim = null;
        setState(RETURN);
    }

    private void setState(byte state) {
        entityData.set(STATE, state);
        stateTicks = 0;
    }

    private Vec3 middle() {
        // Centre of the globe, 0.35 above its position, used for every distance check.
        return position().add(0, 0.35, 0);
    }

    /** Steer toward a point at a bounded speed. */
    private void glide(Vec3 want, double speed) {
        Vec3 to = want.subtract(middle());
        double d = to.length();
        // The step is the smaller of speed and 0.6 times the distance, so the globe slows near the
        // point; 10 blocks away at speed 1.0 it moves 1.0, 1 block away it moves 0.6, and under
        // 0.001 it stops.
        Vec3 v = d < 1.0e-3 ? Vec3.ZERO : to.scale(Math.min(speed, d * 0.6) / d);
        setDeltaMovement(v);
        setPos(position().add(v));
    }

    /** Top of the first collision shape found searching down 16 blocks from
     *  one block above the point, or the point's own height if none. */
    private static double ground(ServerLevel level, Vec3 at) {
        // Starting a block above the point catches a surface the point sits level with; a point at
        // y 64 on a full block finds that block's top again at 64.
        BlockPos.MutableBlockPos p = BlockPos.containing(at.x, at.y + 1, at.z).mutable();
        for (int i = 0; i < 16; i++) {
            BlockState state = level.getBlockState(p);
            // The first block with a non-empty collision shape wins, and its height is the block's
            // y plus the top of that shape.
            if (!state.getCollisionShape(level, p).isEmpty()) {
                return p.getY() + state.getCollisionShape(level, p).max(Direction.Axis.Y);
            }
            p.move(0, -1, 0);
        }
        return at.y;
    }

    private boolean harms(LivingEntity entity) {
        // A borrowed globe asks VigilSkin with its wielder, an owned one asks its warden, and a
        // globe with neither harms nothing.
        if (wielder != null) return VigilSkin.hittable(wielder, entity);
        return owner != null && owner.harms(entity);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Clients, removed globes and zero or negative damage are all refused.
        if (level().isClientSide || isRemoved() || amount <= 0) return false;
        // Fire, falls, drowning and explosions without a source do not hurt it.
        if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypeTags.IS_DROWNING)
                || (source.is(DamageTypeTags.IS_EXPLOSION) && source.getEntity() == null)) {
            return false;
        }
        // Neither its warden nor the warden's allies can hurt it.
        Entity by = source.getEntity();
        // For a borrowed globe owner is null, so this also refuses any damage that has no source
        // entity.
        if (by == owner || by instanceof LivingEntity living && owner != null
                && owner.isAlliedTo(living)) return false;
        // Nor can its wielder.
        if (wielder != null && by == wielder) return false;

        // Each accepted hit takes its full amount from 8 health, so for example two hits of 4 pop
        // the globe.
        health -= amount;
        entityData.set(FLINCH, 6);
        ServerLevel level = (ServerLevel) level();
        level.sendParticles(PEARL, getX(), getY() + 0.35, getZ(),
            8, 0.2, 0.2, 0.2, 0.03);

        if (health <= 0) {
            pop(level, true);
            // A player who pops an owned globe is reported to the warden.
            if (by instanceof ServerPlayer p && owner != null) owner.globePopped(p);
        } else {
            level.playSound(null, getX(), getY(), getZ(), VigilSounds.GLOBE_HIT.get(),
                sounds(), 1.0f, 1.4f);
        }
        return true;
    }

    /**
     * Remove the globe, with sound and particles when {@code loud}, and tell a
     * living warden that its slot is lost.
     */
    void pop(ServerLevel level, boolean loud) {
        // A second pop does nothing, so the warden hears about the slot at most once, and only
        // while it is alive.
        if (isRemoved()) return;
        if (loud) {
            level.playSound(null, getX(), getY(), getZ(), VigilSounds.GLOBE_POP.get(),
                sounds(), 2.0f, 1.0f);
            level.sendParticles(VIOLET, getX(), getY() + 0.35, getZ(),
                30, 0.3, 0.3, 0.3, 0.12);
            level.sendParticles(PEARL, getX(), getY() + 0.35, getZ(),
                20, 0.3, 0.3, 0.3, 0.1);
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.35, getZ(),
                6, 0.2, 0.2, 0.2, 0.08);
        }
        if (owner != null && owner.isAlive()) owner.globeLost(slot, loud);
        discard();
    }

    @Override
    public boolean isPickable() {
        // The globe can be picked and hit while present, yet never blocks movement or gets pushed.
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered only within 96 blocks.
        return distance < 96 * 96;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never saved, so the save hooks below read and write nothing.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
