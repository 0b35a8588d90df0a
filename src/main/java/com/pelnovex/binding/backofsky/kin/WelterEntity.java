/*
 * Drives a hovering hostile mob on the server through a five-state machine kept in synced data:
 * drift toward or hover over a chosen player, a short reach tell, a lunge at a locked point, a
 * hold that carries the rider upward, and a recoil after being hit mid-reach. tick hands each
 * awake tick to tickAwake, which dispatches on the state; target picks the quarry, steer and face
 * turn it into velocity and rotation, and travel applies that velocity with no gravity. take seats
 * a player and records them in a static map keyed by player UUID, and struggle, release, burst,
 * remove and die unwind that entry. State start times and struggle times are synced as masked game
 * ticks, so the client can derive animation phases and rider shake from them.
 */
package com.pelnovex.binding.backofsky.kin;

import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.kin.client.WelterBubbles;
import com.pelnovex.binding.disguise.DisguiseAi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Welter — a floating Sky Kin. He drifts toward nearby players, reaches after a short tell,
 * and on contact engulfs the player and carries them upward. Jumping struggles against him;
 * enough struggles pop him, otherwise he lets go on his own after a while.
 */
public class WelterEntity extends Monster implements SkyKinEntity {
    /**
     * State codes stored in STATE. HOLD is the only one that changes the hitbox, and the synced
     * default of 0 means a new Welter starts in DRIFT.
     */
    public static final byte DRIFT = 0, REACH = 1, LUNGE = 2, HOLD = 3, RECOIL = 4;

    /**
     * Durations in ticks, each compared against stateTicks() while in the matching state; at 20
     * ticks a second the tell lasts one second and a hold lasts ten.
     */
    public static final int REACH_TELL = 20, LUNGE_TICKS = 7, HOLD_TICKS = 200, RECOIL_TICKS = 40;
    /**
     * Struggles are accepted at most once every 3 ticks, so eight of them need at least 21 ticks
     * after the first.
     */
    public static final int STRUGGLES = 8;
    /**
     * REACH_RANGE is measured as the gap between hitbox edges in drift(), not between centres.
     */
    public static final double SEEK_RANGE = 24.0, REACH_RANGE = 3.0;
    /**
     * Velocities in blocks per tick. RISE is the vertical speed for the whole hold, so an
     * unobstructed 200-tick hold lifts the rider up to 16 blocks.
     */
    public static final double SPEED = 0.15, LUNGE_SPEED = 0.45, RISE = 0.08;
    /**
     * SIZE is his normal width in the reach-gap sum; HELD_SIZE is the square hitbox used while in
     * HOLD.
     */
    public static final float SIZE = 1.4F, HELD_SIZE = 2.2F;
    /** Ticks of slow falling given to a released player. */
    public static final int FALL_AFTER = 100;
    /**
     * Set after a missed lunge; a hit taken while reaching sets 70 instead.
     */
    private static final int REACH_COOLDOWN = 30;

    private static final DustParticleOptions INK = new DustParticleOptions(new Vector3f(0.05F, 0.04F, 0.09F), 1.6F);

    /**
     * Synced so the client's hitbox and animation follow the server's state.
     */
    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.defineId(WelterEntity.class, EntityDataSerializers.BYTE);
    /**
     * Masked game tick at which the current state began; stateTicks subtracts it from the current
     * masked tick.
     */
    private static final EntityDataAccessor<Integer> STATE_AT = SynchedEntityData.defineId(WelterEntity.class, EntityDataSerializers.INT);
    /**
     * Struggle count and the masked tick of the latest struggle, both synced for the client's
     * shake and effects.
     */
    private static final EntityDataAccessor<Integer> STRUGGLED = SynchedEntityData.defineId(WelterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STRUGGLED_AT = SynchedEntityData.defineId(WelterEntity.class, EntityDataSerializers.INT);

    /** Server-only: which Welter holds each player. */
    private static final Map<UUID, WelterEntity> HELD = new HashMap<>();

    /**
     * UUID of the fight he belongs to. While it is set he is not saved, drops no loot or
     * experience and is never despawned for distance.
     */
    @Nullable private UUID fight;
    /** The one player he hunts ahead of anyone else. */
    @Nullable private UUID mark;
    /**
     * UUID of the engulfed player, set only in take and cleared in release; it mirrors this
     * Welter's entry in HELD.
     */
    @Nullable private UUID held;
    /**
     * Drift anchor for idle moments; it is saved to NBT, and when set it also keeps him from
     * despawning for distance.
     */
    @Nullable private Vec3 home;
    /**
     * Target centre captured at the end of the tell; LUNGE flies toward it in preference to the
     * target's live position.
     */
    @Nullable private Vec3 lungeAt;

    /**
     * Game time of the last accepted struggle, used for the three-tick rate limit.
     */
    private long lastStruggle;
    /**
     * Counts down once per living server tick, asleep or not; drift starts no reach until it
     * reaches zero. The starting 20 delays the first reach after spawning.
     */
    private int reachCooldown = 20;
    /**
     * Countdown between nearest-player searches while he has no target.
     */
    private int seek;
    /** Set when struggled free, so the held player's finishing blow is not refused. */
    private boolean popped;

    public WelterEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 6;
        // With no gravity, travel() moves him by his delta movement alone.
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 18.0)
                .add(Attributes.MOVEMENT_SPEED, SPEED)
                .add(Attributes.FLYING_SPEED, SPEED)
                .add(Attributes.FOLLOW_RANGE, SEEK_RANGE);
    }

    /** Never spawns naturally or during chunk generation. */
    public static boolean checkSpawnRules(EntityType<WelterEntity> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Any other spawn type, such as a spawn egg, command or structure, is allowed.
        return spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, (byte) 0);
        builder.define(STATE_AT, 0);
        builder.define(STRUGGLED, 0);
        // Starting at -100 makes sinceStruggle far larger than the 6-tick shake window, so a fresh
        // Welter's rider does not shake.
        builder.define(STRUGGLED_AT, -100);
    }

    @Override
    protected void registerGoals() {
        // No goals: the state machine in tick() drives all behaviour.
    }

    public byte state() {
        return entityData.get(STATE);
    }

    /** Animation phase, partial tick included. */
    public float stateTicks(float partialTick) {
        // Game time is masked to 30 bits so it fits in a non-negative int matching STATE_AT. For
        // example, with the state set at masked tick 1000, now 1012 and a partial tick of 0.5,
        // this returns 12.5.
        return (int) (level().getGameTime() & 0x3FFFFFFFL) - entityData.get(STATE_AT) + partialTick;
    }

    private int stateTicks() {
        // Whole ticks only, for the server's threshold checks.
        return (int) stateTicks(0.0F);
    }

    private void setState(byte state) {
        byte was = state();
        entityData.set(STATE, state);
        entityData.set(STATE_AT, (int) (level().getGameTime() & 0x3FFFFFFFL));
        // Only HOLD changes dimensions, so the hitbox is refreshed only when entering or leaving
        // it; DRIFT to REACH skips the refresh.
        if ((was == HOLD) != (state == HOLD)) {
            refreshDimensions();
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Whichever side receives a new STATE value resizes, which keeps the client's hitbox in
        // step with HOLD.
        if (STATE.equals(key)) {
            refreshDimensions();
        }
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return state() == HOLD ? EntityDimensions.scalable(HELD_SIZE, HELD_SIZE) : super.getDefaultDimensions(pose);
    }

    /** Struggles landed so far. */
    public int struggles() {
        return entityData.get(STRUGGLED);
    }

    /** Ticks since the last struggle registered (0 = right now). */
    public float sinceStruggle(float partialTick) {
        return (int) (level().getGameTime() & 0x3FFFFFFFL) - entityData.get(STRUGGLED_AT) + partialTick;
    }

    public void setFight(@Nullable Entity fight) {
        this.fight = fight == null ? null : fight.getUUID();
    }

    @Override
    @Nullable
    public UUID fightId() {
        return fight;
    }

    /** Marks one player to be hunted ahead of anyone else. */
    public void setMark(@Nullable Player mark) {
        this.mark = mark == null ? null : mark.getUUID();
    }

    /** Where he drifts back to when he has no target. */
    public void setHome(@Nullable Vec3 home) {
        this.home = home;
    }

    public boolean holding() {
        // held is set only on the server, so on the client this returns false; holdsSomeone is the
        // check that works there.
        return state() == HOLD && held != null;
    }

    /** Sync-driven: he's taken someone (the passenger list arrives a tick after the state). */
    public boolean holdsSomeone() {
        return state() == HOLD && !getPassengers().isEmpty();
    }

    @Nullable
    public static WelterEntity holding(Player player) {
        // Entries are checked lazily: a Welter that is removed, no longer holding, or no longer
        // the player's vehicle is dropped from the map and null is returned.
        WelterEntity wellie = HELD.get(player.getUUID());
        if (wellie != null && (wellie.isRemoved() || !wellie.holding() || player.getVehicle() != wellie)) {
            HELD.remove(player.getUUID());
            return null;
        }
        return wellie;
    }

    public static boolean refusesToLet(Player player, Entity vehicle) {
        // True only while this Welter is live, holding, and the vehicle's held UUID matches this
        // living player.
        return vehicle instanceof WelterEntity welter && welter.holding() && !welter.isRemoved()
                && player.isAlive() && player.getUUID().equals(welter.held);
    }

    /** Releases the player from whatever Welter holds them, popping it. */
    public static void letGo(Player player) {
        WelterEntity welter = HELD.get(player.getUUID());
        // The Welter is released and popped, which discards it, only if it is still present on a
        // server level; the map entry is removed in every case.
        if (welter != null && !welter.isRemoved() && welter.level() instanceof ServerLevel level) {
            welter.release(true);
            welter.burst(level, false);
        }
        HELD.remove(player.getUUID());
    }

    /** Every Welter lets go of the player it holds. */
    public static void letEveryoneGo() {
        // release removes entries from HELD, so the loop iterates over a copy of the values.
        // Welters are released here but not popped.
        for (WelterEntity welter : List.copyOf(HELD.values())) {
            if (!welter.isRemoved()) {
                welter.release(true);
            }
        }
        HELD.clear();
    }

    // ── Server brain ─────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // On the client only the bubble effects run; every decision below is server-side.
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            WelterBubbles.tick(this);
            return;
        }
        // A dying Welter stays still while tickDeath removes it.
        if (!isAlive()) {
            return;
        }
        if (reachCooldown > 0) {
            reachCooldown--;
        }
        // Elapsed time is read once, before this tick can change the state.
        int t = stateTicks();
        // Asleep and not holding anyone: abandon any reach and just bob in place.
        if (state() == HOLD || !Drowsy.asleep(this)) {
            tickAwake(level, t);
            return;
        }
        // A reach or lunge in progress is dropped when he falls asleep; HOLD never reaches this
        // branch.
        if (state() == REACH || state() == LUNGE) {
            setState(DRIFT);
        }
        // Damping by 0.8 each tick plus a small cosine nudge makes him bob; adding getId() to the
        // phase keeps different Welters out of step.
        setDeltaMovement(getDeltaMovement().scale(0.8).add(0.0,
                net.minecraft.util.Mth.cos(tickCount * 0.12F + getId()) * 0.003, 0.0));
    }

    private void tickAwake(ServerLevel level, int t) {
        switch (state()) {
            case DRIFT -> drift(level);
            case REACH -> {
                LivingEntity target = target(level);
                if (target == null) {
                    setState(DRIFT);
                    break;
                }
                // Creep toward the target during the tell, then lock the lunge point.
                face(target.getBoundingBox().getCenter(), 20.0F);
                // A slow 0.045-block creep during the tell, well under drift speed.
                steer(target.getBoundingBox().getCenter(), 0.045);
                // Once the tell has run its 20 ticks, the target's centre at that moment becomes
                // the fixed lunge point.
                if (t >= REACH_TELL) {
                    lungeAt = target.getBoundingBox().getCenter();
                    setState(LUNGE);
                }
            }
            case LUNGE -> {
                // The reach goes where it was aimed, so stepping back mid-lunge makes it miss.
                LivingEntity target = target(level);
                // The live target's centre is used only if no lunge point was captured.
                Vec3 to = lungeAt != null ? lungeAt : (target != null ? target.getBoundingBox().getCenter() : null);
                if (to != null) {
                    Vec3 d = to.subtract(centre());
                    double len = d.length();
                    // Velocity is scaled to min(LUNGE_SPEED, len), so he closes 0.45 a tick when
                    // far and lands exactly on the point when nearer; at len 2.0 the speed is
                    // 0.45, at len 0.3 it is 0.3. Under 0.05 the velocity is left as it is.
                    if (len > 0.05) {
                        setDeltaMovement(d.scale(Math.min(LUNGE_SPEED, len) / len));
                    }
                }
                // Contact uses his hitbox grown by 0.3 on each side, and only a server player can
                // be taken.
                if (target instanceof ServerPlayer prod && getBoundingBox().inflate(0.3).intersects(prod.getBoundingBox())) {
                    take(level, prod);
                    // Returning skips the timeout check below, since the state is now HOLD.
                    return;
                }
                // A miss: 30 ticks of cooldown, most of the lunge speed shed, then back to
                // drifting.
                if (t >= LUNGE_TICKS) {
                    reachCooldown = REACH_COOLDOWN;
                    setDeltaMovement(getDeltaMovement().scale(0.3));
                    setState(DRIFT);
                }
            }
            case HOLD -> {
                ServerPlayer victim = heldPlayer(level);
                // If the rider logged out, died or dismounted, he releases and pops, which
                // discards him.
                if (victim == null || !victim.isAlive() || victim.getVehicle() != this) {
                    release(false);
                    burst(level, false);
                    break;
                }
                // Rise steadily with a slight forward drift.
                Vec3 forward = Vec3.directionFromRotation(0.0F, getYRot()).scale(0.012);
                setDeltaMovement(forward.x, RISE, forward.z);
                // Ink trails every fifth tick of the hold.
                if (t % 5 == 0) {
                    level.sendParticles(INK, getX(), getY() - 0.1, getZ(), 2, 0.4, 0.05, 0.4, 0.0);
                }
                // After 200 ticks without enough struggles he lets go on his own and pops.
                if (t >= HOLD_TICKS) {
                    release(true);
                    burst(level, false);
                }
            }
            case RECOIL -> {
                // Damped by 0.9 a tick with a small sine wobble until 40 ticks have passed.
                setDeltaMovement(getDeltaMovement().scale(0.9).add(0.0,
                        net.minecraft.util.Mth.sin(t * 0.4F) * 0.004, 0.0));
                if (t >= RECOIL_TICKS) {
                    setState(DRIFT);
                }
            }
            // An unknown state byte behaves like DRIFT.
            default -> drift(level);
        }
    }

    private void drift(ServerLevel level) {
        LivingEntity target = target(level);
        // A vertical offset of up to ±0.35 blocks, phased per entity.
        float bob = net.minecraft.util.Mth.sin(tickCount * 0.12F + getId()) * 0.35F;
        if (target != null) {
            // Hover just above the target's centre.
            Vec3 at = target.getBoundingBox().getCenter().add(0.0, 0.2 + bob, 0.0);
            face(at, 8.0F);
            steer(at, SPEED);
            // Gap between hitbox edges: a centre distance of 4.0 minus 0.7 for half of SIZE and
            // 0.3 for half a 0.6-wide player gives 3.0, not under REACH_RANGE, so no reach yet; at
            // 3.9 the gap is 2.9 and he reaches.
            double gap = centre().distanceTo(target.getBoundingBox().getCenter()) - SIZE * 0.5 - target.getBbWidth() * 0.5;
            // A reach needs all of: close enough, cooldown spent, line of sight, and not asleep.
            if (gap < REACH_RANGE && reachCooldown <= 0 && hasLineOfSight(target) && !Drowsy.asleep(this)) {
                setState(REACH);
                playSound(SkyKinSounds.WELTER_REACH.get(), 1.4F, 0.9F + random.nextFloat() * 0.2F);
            }
        } else if (home != null && home.distanceToSqr(position()) > 4.0) {
            steer(home.add(0.0, bob, 0.0), SPEED * 0.5);
        } else {
            // Close to home or with no home: slow to a hover and bob.
            setDeltaMovement(getDeltaMovement().scale(0.85)
                    .add(0.0, net.minecraft.util.Mth.cos(tickCount * 0.12F + getId()) * 0.004, 0.0));
        }
    }

    /** The quarry: a marked player always wins over whoever is closest. */
    @Nullable
    private LivingEntity target(ServerLevel level) {
        LivingEntity current = getTarget();
        // A marked player within 48 blocks (squared 2304) who can be taken overrides any other
        // target.
        if (mark != null && level.getEntity(mark) instanceof Player marked && canTake(marked) && marked.distanceToSqr(this) < 48 * 48) {
            if (current != marked) {
                setTarget(marked);
            }
            return marked;
        }
        // The current target is dropped when dead, more than about 29.4 blocks away (squared 864),
        // not a player, or no longer takeable.
        if (current != null && (!current.isAlive() || current.distanceToSqr(this) > 864.0
                || !(current instanceof Player p) || !canTake(p))) {
            setTarget(null);
            current = null;
        }
        // seek counts down only while he has no target, so a search runs at most once every 10
        // ticks; the first call starts from 0 and searches at once.
        if (current == null && --seek <= 0) {
            seek = 10;
            Player near = level.getNearestPlayer(getX(), getY(), getZ(), SEEK_RANGE, e -> e instanceof Player p && canTake(p));
            if (near != null) {
                setTarget(near);
            }
            // This may be null, which leaves him without a target until the next search.
            current = near;
        }
        return current;
    }

    private boolean canTake(Player player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
                && holding(player) == null && !DisguiseAi.passesAsKin(player, this);
    }

    private Vec3 centre() {
        return position().add(0.0, getBbHeight() * 0.5, 0.0);
    }

    private void steer(Vec3 to, double maxSpeed) {
        Vec3 d = to.subtract(centre());
        double len = d.length();
        // Slow down on arrival rather than overshoot.
        Vec3 want = len < 0.001 ? Vec3.ZERO : d.scale(Math.min(maxSpeed, len * 0.1) / len);
        Vec3 velocity = getDeltaMovement();
        // Velocity moves 10% of the way toward the wanted velocity each tick, which gives turns
        // inertia.
        Vec3 steered = velocity.add(want.subtract(velocity).scale(0.1));
        // Blocked sideways: nudge upward over the obstacle.
        if (horizontalCollision) {
            steered = steered.add(0.0, 0.05, 0.0);
        }
        setDeltaMovement(steered);
    }

    private void face(Vec3 at, float maxTurn) {
        double dx = at.x - getX();
        double dz = at.z - getZ();
        // With the point almost straight above or below, yaw is undefined, so rotation is left
        // unchanged.
        if (dx * dx + dz * dz < 0.0001) {
            return;
        }
        // atan2 gives the angle from +x; subtracting 90 converts it to the game's yaw, where 0
        // faces +z.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        setYRot(Mth.approachDegrees(getYRot(), yaw, maxTurn));
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        // Pitch is negative when the point is above him, clamped to ±60 degrees and turned at most
        // maxTurn per call, like yaw.
        float pitch = (float) -(Mth.atan2(at.y - centre().y, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);
        setXRot(Mth.approach(getXRot(), Mth.clamp(pitch, -60.0F, 60.0F), maxTurn));
    }

    @Override
    public void travel(Vec3 input) {
        // No gravity, no friction: pure vector motion.
        if (isControlledByLocalInstance()) {
            // Motion is applied only on the side that controls this entity; the server's velocity
            // is never changed by friction or gravity here.
            move(MoverType.SELF, getDeltaMovement());
        }
        calculateEntityAnimation(false);
    }

    private void take(ServerLevel level, ServerPlayer player) {
        // Repeats the takeability check at contact time, so a player who became creative or was
        // seized by another Welter mid-lunge is skipped.
        if (holding(player) != null || !canTake(player)) {
            return;
        }
        // Leaves any other vehicle first, since he can only ride one.
        if (player.isPassenger()) {
            player.stopRiding();
        }
        player.stopUsingItem();
        held = player.getUUID();
        // The map entry lets static lookups such as holding and struggle find this Welter from the
        // player.
        HELD.put(held, this);
        entityData.set(STRUGGLED, 0);
        // He moves just under the player with his pitch flattened, and enters HOLD before the
        // player mounts, so the larger hitbox is in place.
        moveTo(player.getX(), player.getY() - 0.2, player.getZ(), getYRot(), 0.0F);
        setDeltaMovement(Vec3.ZERO);
        setState(HOLD);
        player.setShiftKeyDown(false);
        player.startRiding(this, true);
        level.playSound(null, getX(), getY() + 1.0, getZ(), SkyKinSounds.WELTER_ENGULF.get(), SoundSource.HOSTILE, 1.6F, 1.0F);
        level.sendParticles(INK, getX(), getY() + 1.1, getZ(), 30, 0.7, 0.7, 0.7, 0.02);
        // Action-bar message with the player's jump key inserted, since jumping is how they
        // struggle.
        player.displayClientMessage(Component.translatable("message.binding.skykin.welter.taken", Component.keybind("key.jump"))
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
    }

    @Nullable
    private ServerPlayer heldPlayer(ServerLevel level) {
        // Null when the held player is not in this level, including when they have logged out.
        return held != null && level.getPlayerByUUID(held) instanceof ServerPlayer player ? player : null;
    }

    /** One struggle by a held player; enough of them pop the Welter. */
    public static void struggle(ServerPlayer player) {
        WelterEntity welter = holding(player);
        // Ignored when the player is not held, when off the server, or when Drowsy.asleep reports
        // true for the player.
        if (welter == null || !(welter.level() instanceof ServerLevel level) || Drowsy.asleep(player)) {
            return;
        }
        long now = level.getGameTime();
        if (now - welter.lastStruggle < 3) {
            return; // at most one struggle every 3 ticks
        }
        welter.lastStruggle = now;
        int struggles = welter.struggles() + 1;
        welter.entityData.set(STRUGGLED, struggles);
        welter.entityData.set(STRUGGLED_AT, (int) (now & 0x3FFFFFFFL));
        level.playSound(null, welter.getX(), welter.getY() + 1.0, welter.getZ(), SkyKinSounds.WELTER_HURT.get(),
                SoundSource.PLAYERS, 0.7F, 0.8F + 0.5F * struggles / STRUGGLES);
        level.sendParticles(INK, welter.getX(), welter.getY() + 1.1, welter.getZ(), 5, 0.6, 0.6, 0.6, 0.02);
        if (struggles >= STRUGGLES) {
            // popped is set before the hurt call so hurt's guard against the held player lets this
            // killing blow through; death then runs release and burst via die.
            welter.popped = true;
            welter.hurt(welter.damageSources().playerAttack(player), Float.MAX_VALUE);
        }
    }

    /** Lets the held player go, with slow falling and no stored fall distance. */
    private void release(boolean gently) {
        UUID who = held;
        // held is cleared first, so later calls such as remove() after burst's discard find
        // nothing to release again.
        held = null;
        if (who != null) {
            HELD.remove(who);
        }
        // The map entry is already gone, but the effects below apply only if the player is found
        // in this level.
        if (!(level() instanceof ServerLevel level) || who == null
                || !(level.getPlayerByUUID(who) instanceof ServerPlayer player)) {
            return;
        }
        if (player.getVehicle() == this) {
            player.stopRiding();
        }
        // Slow falling for 100 ticks with visible particles and an icon, plus a cleared fall
        // distance and at least 30 air, so the drop from the rise does not kill them.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, FALL_AFTER, 0, false, true, true));
        player.resetFallDistance();
        player.setAirSupply(Math.max(player.getAirSupply(), 30));
        // A player who died while held gets no message unless the release was gentle.
        if (gently || player.isAlive()) {
            player.displayClientMessage(Component.translatable("message.binding.skykin.welter.freed")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        }
    }

    /** The pop: sound and ink; discards him unless he is dying anyway. */
    private void burst(ServerLevel level, boolean death) {
        Vec3 c = centre();
        level.playSound(null, c.x, c.y, c.z, SkyKinSounds.WELTER_POP.get(), SoundSource.HOSTILE, 1.5F, 0.9F + random.nextFloat() * 0.2F);
        // Particle spread scales with the current hitbox, so a pop during HOLD covers a wider
        // area.
        level.sendParticles(INK, c.x, c.y, c.z, 40, getBbWidth() * 0.35, getBbHeight() * 0.35, getBbWidth() * 0.35, 0.08);
        level.sendParticles(ParticleTypes.SQUID_INK, c.x, c.y, c.z, 12, getBbWidth() * 0.3, getBbHeight() * 0.3, getBbWidth() * 0.3, 0.05);
        level.sendParticles(ParticleTypes.WAX_OFF, c.x, c.y, c.z, 10, getBbWidth() * 0.3, getBbHeight() * 0.3, getBbWidth() * 0.3, 0.3);
        // On death the entity is left for tickDeath to remove.
        if (!death) {
            discard();
        }
    }

    /** Releases anyone held and pops him on the spot. */
    public void dismiss() {
        // Does nothing on the client or if he has already been removed.
        if (level() instanceof ServerLevel level && !isRemoved()) {
            release(true);
            burst(level, false);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The held player can't hurt him, except for the blow that ends a successful struggle.
        if (!level().isClientSide && held != null && source.getEntity() != null
                && held.equals(source.getEntity().getUUID()) && !popped) {
            return false;
        }
        boolean hit = super.hurt(source, amount);
        // Only a hit that lands while reaching or lunging interrupts it; a hit during HOLD does
        // not free the rider.
        if (hit && !level().isClientSide && isAlive() && (state() == REACH || state() == LUNGE)) {
            Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
            // The push is horizontal, away from the attacker, falling back to the direct entity;
            // with no attacker, or one at his position, there is no push.
            Vec3 away = attacker == null ? Vec3.ZERO : position().subtract(attacker.position()).multiply(1, 0, 1);
            if (away.lengthSqr() > 0.0001) {
                // Knocked back 0.35 horizontally and 0.1 upward.
                setDeltaMovement(away.normalize().scale(0.35).add(0.0, 0.1, 0.0));
            }
            // 70 ticks of cooldown, longer than the 30 after a miss.
            reachCooldown = 70;
            setState(RECOIL);
        }
        return hit;
    }

    @Override
    public void die(DamageSource source) {
        if (level() instanceof ServerLevel level) {
            // The rider is let go and the pop effects play before the normal death handling; burst
            // with true does not discard.
            release(true);
            burst(level, true);
        }
        super.die(source);
    }

    /** Vanish at once instead of playing the death animation. */
    @Override
    protected void tickDeath() {
        if (!level().isClientSide && !isRemoved()) {
            // Removes on the server right away with KILLED; the client sees the removal instead of
            // a death animation.
            remove(RemovalReason.KILLED);
        }
    }

    // ── Rider plumbing ───────────────────────────────────────────────────────

    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        // The rider shakes briefly after each struggle.
        float shaken = sinceStruggle(1.0F);
        // Shake fades linearly over 6 ticks after a struggle: 0.07 at once, 0.035 three ticks
        // later, none from six ticks on. Each axis then gets a random offset within half that
        // amount.
        float jiggle = shaken >= 0.0F && shaken < 6.0F ? (1.0F - shaken / 6.0F) * 0.07F : 0.0F;
        callback.accept(passenger,
                getX() + (random.nextFloat() - 0.5F) * jiggle,
                getY() + 0.2,
                getZ() + (random.nextFloat() - 0.5F) * jiggle);
    }

    @Override
    public boolean shouldRiderSit() {
        // The rider keeps a standing pose inside him.
        return false;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Holds at most one passenger, and only a player.
        return getPassengers().isEmpty() && passenger instanceof Player;
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        return null; // the held player can't steer
    }

    /** The passenger is dropped right where they are. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return passenger.position();
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // Keeps him, and so his rider, in the current dimension.
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Enlarged so the visuals, which reach past the hitbox, are not culled early.
        return super.getBoundingBoxForCulling().inflate(0.8, 1.0, 0.8);
    }

    @Override
    public boolean causeFallDamage(float fall, float multiplier, DamageSource source) {
        // Floating mobs take no fall damage.
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // Floats: no fall tracking.
    }

    // ── Spawn / lifecycle ────────────────────────────────────────────────────

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, data);
        // Structure spawns always persist; in levels where BackOfSky.isRealm holds, he persists
        // only when not part of a fight.
        if (spawnType == MobSpawnType.STRUCTURE || (BackOfSky.isRealm(level.getLevel()) && fight == null)) {
            setPersistenceRequired();
        }
        return result;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Any rider is set free with slow falling before the entity goes, whatever the removal
        // reason.
        if (!level().isClientSide && held != null) {
            release(true);
        }
        super.remove(reason);
    }

    @Override
    public boolean shouldBeSaved() {
        // Fight Welters are never written to disk.
        return fight == null && super.shouldBeSaved();
    }

    @Override
    protected boolean shouldDropLoot() {
        return fight == null;
    }

    @Override
    public boolean shouldDropExperience() {
        return fight == null && super.shouldDropExperience();
    }

    @Override
    public boolean removeWhenFarAway(double distanceSq) {
        // Having a home or a fight keeps him from despawning for distance.
        return fight == null && home == null && super.removeWhenFarAway(distanceSq);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // SkyKinEntity.canHarm must also allow the target.
        return SkyKinEntity.canHarm(target, this) && super.canAttack(target);
    }

    // ── Sound ────────────────────────────────────────────────────────────────

    @Override
    protected SoundEvent getAmbientSound() {
        // Silent while holding someone.
        return state() == HOLD ? null : SkyKinSounds.WELTER_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // Interval in ticks between ambient sound chances.
        return 100;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SkyKinSounds.WELTER_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return null; // the pop played in die() stands in for a death sound
    }

    // ── NBT ──────────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the home is saved; the state, timers, held player, mark and fight are not written
        // by this method.
        if (home != null) {
            tag.putDouble("HomeX", home.x);
            tag.putDouble("HomeY", home.y);
            tag.putDouble("HomeZ", home.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The presence of HomeX alone is taken to mean all three coordinates exist.
        if (tag.contains("HomeX")) {
            home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
        }
    }

    // ── Client ───────────────────────────────────────────────────────────────

    /** Sets the synced state and timers directly, as if already that far into them. */
    public void showAsStandIn(byte state, int into, int struggles, int sinceStruggle) {
        // Back-dates both timers so stateTicks reads about `into` and sinceStruggle about
        // `sinceStruggle`; STATE is set last so the resize from onSyncedDataUpdated happens with
        // the timers already in place. held is untouched, so holding() stays false.
        int now = (int) (level().getGameTime() & 0x3FFFFFFFL);
        entityData.set(STATE_AT, now - into);
        entityData.set(STRUGGLED, struggles);
        entityData.set(STRUGGLED_AT, now - sinceStruggle);
        entityData.set(STATE, state);
    }

    /** Engulfs the player at once, skipping the reach and lunge. */
    public void takeNow(ServerPlayer player) {
        // Runs only on the server and still applies take's checks, so a player who cannot be taken
        // is left alone.
        if (level() instanceof ServerLevel level) {
            take(level, player);
        }
    }
}
