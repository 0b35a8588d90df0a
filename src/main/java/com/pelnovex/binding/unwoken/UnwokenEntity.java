package com.pelnovex.binding.unwoken;

import com.pelnovex.binding.disguise.DisguiseAi;
import com.pelnovex.binding.relic.RelicWear;
import com.pelnovex.binding.unwoken.well.GreatBellBlockEntity;
import com.pelnovex.binding.unwoken.well.WellLayout;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The shared body of the Unwoken. Asleep, they sleepwalk around their home and ring their bells;
 * a player who lingers close, bumps into one or strikes one wakes it, and waking spreads to the
 * sleepers nearby. Awake, they fight, and after a quiet while they settle back to sleep.
 *
 * <p>Wearing the mask, or passing as kin, lets a player past — unless that player has struck one
 * of them recently ({@link #betrayed(Player)}). One woken by a rite hunts regardless.
 */
public abstract class UnwokenEntity extends Monster {

    /** Asleep: sleepwalks near home and can be woken. */
    public static final byte ASLEEP = 0;
    /** Getting up: holds still for {@link #START_TICKS} ticks. */
    public static final byte STARTING = 1;
    /** Awake: fights, and settles back to sleep after a quiet while. */
    public static final byte AWAKE = 2;

    /** Ticks from waking to standing. */
    public static final int START_TICKS = 12;

    /** How long a player who struck one of the Unwoken is remembered — ~10 minutes. */
    public static final long BETRAYAL_MEMORY = 12000L;
    /** Persistent-data key holding the game time of that strike. */
    public static final String BETRAYED = "binding_unwoken_betrayed";

    /** Reach within which a lingering player wakes a sleeper. */
    public static final double WAKE_REACH = 2.5;
    /** The same reach for a sneaking player. */
    public static final double WAKE_REACH_SNEAKING = 1.5;
    /** Range within which waking one also wakes its sleeping neighbours. */
    public static final double CHAIN_RANGE = 16.0;
    /** Horizontal range within which awake ones take up a struck one's attacker. */
    public static final double ALERT_RANGE = 24.0;

    /** Ticks of cumulative lingering within {@code WAKE_REACH}, per player, before the sleeper wakes. */
    public static final int WAKE_AFTER = 20;

    /** Idle ticks after which an awake one may settle back to sleep. */
    public static final int SETTLE_AFTER = 600;

    /**
     * Holds ASLEEP, STARTING or AWAKE, and is synced to the client for the pose.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(UnwokenEntity.class, EntityDataSerializers.BYTE);
    /** Kneeling in place; a kneeling sleeper does not sleepwalk. */
    private static final EntityDataAccessor<Boolean> DATA_KNEELING =
            SynchedEntityData.defineId(UnwokenEntity.class, EntityDataSerializers.BOOLEAN);

    // ── Synced data ───────────────────────────────────────────────────────────

    /** Lying face-up instead of face-down; read by the client pose. */
    private static final EntityDataAccessor<Boolean> DATA_FACE_UP =
            SynchedEntityData.defineId(UnwokenEntity.class, EntityDataSerializers.BOOLEAN);

    // ── Spawn / home ──────────────────────────────────────────────────────────

    /** Where it sleeps; the sleepwalk circles it and an idle awake one walks back to it. */
    @Nullable
    private BlockPos home;

    /** Radius of the sleepwalk circle around home: 3 by default, 0 for structure spawns. */
    private int homeRadius = 3;

    /** The mouth of the well this one belongs to, or null. */
    @Nullable
    private BlockPos well;

    // ── Waking ────────────────────────────────────────────────────────────────

    private int startLeft;
    /**
     * Ticks until a neighbour's wake reaches this sleeper; -1 means none is scheduled. startAwake
     * only schedules sleepers whose value is below 0, so a pending wake is never pushed back.
     */
    private int chainIn = -1;
    /** Ticks awake without a live target. */
    private int idle;
    /** Counts down to the next chime of the bells. */
    private int bellsIn = 20;

    /** Woken by a rite: hunts even players who would otherwise pass. Cleared on settling. */
    private boolean riteWoken;
    /** Who woke it — targeted once it is up. */
    @Nullable
    private LivingEntity waker;
    /** Cumulative ticks each player has spent within {@code WAKE_REACH}; pruned as they leave. */
    private final Map<UUID, Integer> near = new HashMap<>();

    /** The well procession this Unwoken walks in, if any. Not saved. */
    @Nullable
    Processions.Procession procession;

    /** A procession member that is discarded as soon as it has no procession. */
    private boolean transientOne;

    // ── The look we are shown ─────────────────────────────────────────────────

    /** Client tick at which the current wake began. */
    private int startClock = -1000;
    /** The state seen last tick — to notice the moment a wake begins. */
    private byte seenState = ASLEEP;
    /** 0 = up … 1 = asleep pose. Eased on every client tick. */
    private float sleepPose = 1f, sleepPoseO = 1f;
    /** 0 = face-down … 1 = face-up. Eased on every client tick. */
    private float faceUp, faceUpO;

    protected UnwokenEntity(EntityType<? extends UnwokenEntity> type, Level level) {
        super(type, level);
    }

    // ── Subclass hooks ────────────────────────────────────────────────────────

    /** Walking speed while asleep; divided by {@link #awakeSpeed()} for the sleepwalk. */
    protected abstract double sleepSpeed();

    /** Walking speed once woken, as a multiple of the base speed. */
    protected abstract double awakeSpeed();

    /** Registers the fighting goals; called from {@code registerGoals} between priorities 2 and 5. */
    protected abstract void addFightingGoals();

    /** Never in peaceful, and never as a natural or chunk-generation spawn. */
    public static boolean checkUnwokenSpawnRules(EntityType<? extends UnwokenEntity> type, ServerLevelAccessor level,
               MobSpawnType spawn, BlockPos pos, RandomSource random) {
        // Checked before the spawn type, so peaceful refuses every spawn type.
        if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
        return spawn != MobSpawnType.NATURAL && spawn != MobSpawnType.CHUNK_GENERATION;
    }

    // ── State input ──────────────────────────────────────────────────────────

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, ASLEEP);
        builder.define(DATA_KNEELING, false);
        builder.define(DATA_FACE_UP, false);
    }

    // ── Goals ─────────────────────────────────────────────────────────────────

    @Override
    protected void registerGoals() {
        // Floating runs at priority 0 in every state, so a sleeper in water still swims.
        goalSelector.addGoal(0, new FloatGoal(this));
        // Standing up takes MOVE, LOOK and JUMP above everything but floating.
        goalSelector.addGoal(1, new StartGoal());

        // Inside the well shaft, a target on another level is reached by the stair.
        goalSelector.addGoal(2, new WellStairGoal());
        // Both goals hold MOVE at priority 2. A goal of equal priority cannot interrupt a running
        // one, so whichever started first keeps control.
        goalSelector.addGoal(2, new Processions.WalkGoal(this));

        // Fighting goals sit between priorities 2 and 5, so they outrank sleepwalking and walking
        // home.
        addFightingGoals();

        goalSelector.addGoal(5, new SleepwalkGoal());
        goalSelector.addGoal(6, new ReturnHomeGoal());

        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10f) {
            @Override public boolean canUse() { return isAwake() && super.canUse(); }
        });
        goalSelector.addGoal(8, new RandomLookAroundGoal(this) {
            @Override public boolean canUse() { return isAwake() && super.canUse(); }
        });

        targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override public boolean canUse() { return isAwake() && super.canUse(); }
        });
        // Any player this one hunts (see hunts).
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                target -> target instanceof Player player && hunts(player)) {
            // The target must be in sight (mustSee true) but need not be reachable. No player is
            // picked while the procession is tolling.
            @Override public boolean canUse() { return isAwake() && !busy() && super.canUse(); }
        });
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public byte state() { return entityData.get(DATA_STATE); }
    public boolean isAsleep() { return state() == ASLEEP; }
    public boolean isStarting() { return state() == STARTING; }
    public boolean isAwake() { return state() == AWAKE; }

    public boolean isKneeling() { return entityData.get(DATA_KNEELING); }
    public void setKneeling(boolean kneeling) { entityData.set(DATA_KNEELING, kneeling); }

    /** Lying face-up vs the default face-down — synced for the client pose. */
    public boolean isFacingUp() { return entityData.get(DATA_FACE_UP); }
    public void setFacingUp(boolean faceUp) { entityData.set(DATA_FACE_UP, faceUp); }

    /** Taken up by its procession while the procession is tolling. */
    protected boolean busy() {
        return procession != null && procession.tolling();
    }

    // ── Home / well / transience ─────────────────────────────────────────────

    /** Sets the home and sleepwalk radius, and restricts the mob to the area around it. */
    public void setHome(BlockPos bed, int radius) {
        // An immutable copy is stored, so a mutable position passed in cannot move home later.
        home = bed.immutable();
        // A negative radius is stored as 0, which makes the sleepwalk shuffle on the spot.
        homeRadius = Math.max(0, radius);
        // The restriction is never below 12 blocks. Radius 3 gives 12, radius 10 gives 16.
        restrictTo(bed, Math.max(radius + 6, 12));
    }

    @Nullable
    public BlockPos home() {
        return home;
    }

    public int homeRadius() {
        return homeRadius;
    }

    /** Sets the mouth of the well this one belongs to, or null for none. */
    public void setWell(@Nullable BlockPos mouth) {
        well = mouth == null ? null : mouth.immutable();
    }

    @Nullable
    public BlockPos well() {
        return well;
    }

    /** Marks this as a procession member that goes away once its procession is gone. */
    void setTransient() {
        transientOne = true;
    }

    public boolean isTransient() {
        return transientOne;
    }

    // ── Hostility ─────────────────────────────────────────────────────────────

    /**
     * Whether this Unwoken will turn on the player: never a dead, creative or spectator player;
     * always one it was rite-woken against; otherwise anyone who does not pass.
     */
    public boolean hunts(Player player) {
        if (!player.isAlive() || player.isCreative() || player.isSpectator()) return false;
        // Rite-woken overrides passing, but never the dead, creative or spectator check above.
        return riteWoken || !passes(player);
    }

    /**
     * Whether this Unwoken lets the player past — wearing the mask, or passing as kin — unless the
     * player has recently struck one of the Unwoken.
     */
    public boolean passes(Player player) {
        return (RelicWear.wears(player, UnwokenItems.MASK.get()) || DisguiseAi.passesAsKin(player, this))
                && !betrayed(player);
    }

    /** Whether the player has struck one of the Unwoken within the memory window. */
    public static boolean betrayed(Player player) {
        long at = player.getPersistentData().getLong(BETRAYED);
        // A missing key reads as 0, so 0 means never struck. A strike at game time 5000 is
        // remembered while the time is 5000 … 16999.
        return at != 0L && player.level().getGameTime() - at < BETRAYAL_MEMORY
                && player.level().getGameTime() >= at; // a stored time from the future does not count
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Their own kind are one party.
        return other instanceof UnwokenEntity || super.isAlliedTo(other);
    }

    @Override
    public boolean removeWhenFarAway(double sq) {
        // A transient procession member only despawns once it is very far from any player.
        if (transientOne) return sq > 128 * 128;
        return super.removeWhenFarAway(sq);
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        // Peaceful stops new spawns through the spawn rules, but existing ones are kept.
        return false;
    }

    // ── Waking ────────────────────────────────────────────────────────────────

    /**
     * Wake this Unwoken and schedule its sleeping neighbours.
     *
     * @param cause who woke it; it is targeted once this one is up, if it may be chased.
     * @param rite  whether a rite woke it; the rite-woken hunt regardless of passing, and pass this
     *              on to the neighbours they wake.
     */
    public void startAwake(@Nullable LivingEntity cause, boolean rite) {
        if (level().isClientSide || isDeadOrDying()) return;

        // The rite flag is set before the already-up check, so a mob that is starting or awake
        // still becomes rite-woken.
        if (rite) riteWoken = true;

        if (!isAsleep()) {
            // Already up: an awake one without a target takes the cause; one still getting up
            // remembers it for when it stands.
            if (isAwake() && cause != null && getTarget() == null && mayChase(cause)) {
                setTarget(cause);
            } else if (isStarting() && cause != null) {
                waker = cause;
            }
            return;
        }

        // The state leaves ASLEEP before anything below runs, so a nested call to startAwake from
        // the hooks or events returns early. It also keeps this mob out of its own chain query.
        entityData.set(DATA_STATE, STARTING);
        setKneeling(false);
        startLeft = START_TICKS;
        chainIn = -1;
        idle = 0;
        // Lingering counts are cleared so they do not carry over into the next sleep.
        near.clear();
        waker = cause;

        getNavigation().stop();
        setAggressive(false);
        playSound(UnwokenSounds.START.get(), 1.3f, 0.9f + random.nextFloat() * 0.25f);
        if (cause instanceof ServerPlayer pull) UnwokenEvents.woke(pull);

        // Sleeping neighbours not yet scheduled wake after a short random delay.
        List<UnwokenEntity> neighbours = level().getEntitiesOfClass(UnwokenEntity.class,
                getBoundingBox().inflate(CHAIN_RANGE),
                other -> other != this && other.isAsleep() && other.chainIn < 0
                        && other.distanceToSqr(this) <= CHAIN_RANGE * CHAIN_RANGE);
        for (UnwokenEntity other : neighbours) {
            // Neighbours wake 10 … 30 ticks later. Each was filtered to chainIn < 0, so none is
            // rescheduled.
            other.chainIn = 10 + random.nextInt(21);
            if (rite) other.riteWoken = true; // carried down the chain
        }

        onStart();
    }

    /** Wake after a delay (only if asleep); an earlier wake already scheduled is kept. */
    public void startAwakeIn(int delay, boolean rite) {
        // A mob that is already up only picks up the rite flag. It is not rescheduled.
        if (!isAsleep()) {
            if (rite) riteWoken = true;
            return;
        }
        if (rite) riteWoken = true;
        // A scheduled wake fires only when the count steps from 1 to 0, so a delay of 0 is raised
        // to 1. An earlier pending wake wins: pending 8 with a new delay of 20 stays 8; pending 20
        // with a new delay of 5 becomes 5.
        chainIn = chainIn < 0 ? Math.max(1, delay) : Math.min(chainIn, Math.max(1, delay));
    }

    /** Go back to sleep: drop the target and aggression, and forget the rite and the waker. */
    public void settle() {
        if (level().isClientSide || isAsleep()) return;

        entityData.set(DATA_STATE, ASLEEP);
        setTarget(null);
        setAggressive(false);
        riteWoken = false;
        waker = null;
        idle = 0;
        near.clear();
        getNavigation().stop();

        onSettle();
    }

    /** Called as the Unwoken starts waking (server side). */
    protected void onStart() {
    }

    /** Called as the Unwoken settles back to sleep (server side). */
    protected void onSettle() {
    }

    /**
     * May this Unwoken turn on this living thing? Never a dead one or one of its own kind; a player
     * only if it {@link #hunts} them.
     */
    protected boolean mayChase(LivingEntity entity) {
        if (!entity.isAlive() || entity instanceof UnwokenEntity) return false;
        // Any living non-player that is not one of the Unwoken may always be chased.
        return !(entity instanceof Player player) || hunts(player);
    }

    /** Whether the entity may be chased at this moment; by default the same as {@link #mayChase}. */
    boolean mayChaseNow(LivingEntity entity) {
        return mayChase(entity);
    }

    /** Whether it is fighting back: its live target is what hurt it, within the last 600 ticks. */
    public boolean fighting() {
        LivingEntity target = getTarget();
        // 600 ticks is 30 seconds since the target last hurt it.
        return target != null && target.isAlive() && target == getLastHurtByMob()
                && tickCount - getLastHurtByMobTimestamp() < 600;
    }

    /** Wake straight to awake, with no rise, sound or chain. */
    void wakeQuietly() {
        // Skips the rise. Neighbours are not woken, and waker and rite flag are left as they are.
        entityData.set(DATA_STATE, AWAKE);
        chainIn = -1;
        startLeft = 0;
        idle = 0;
    }

    /** Rite-woken: hunts regardless of passing (see {@code riteQuarry}). Cleared by {@link #settle}. */
    public boolean riteWoken() {
        return riteWoken;
    }

    // ── AI ────────────────────────────────────────────────────────────────────

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // A transient member without a procession is gone.
        if (transientOne && procession == null) {
            // Returns straight after discarding, so a removed mob runs no state step.
            discard();
            return;
        }
        // The cases are the raw values of ASLEEP and STARTING. Any other byte runs the awake step.
        switch (state()) {
            case 0 -> asleepStep();
            case 1 -> {
                // startLeft starts at START_TICKS, so the mob stands on the 12th AI step after
                // waking. The waker is read and then cleared so it is only used once.
                if (--startLeft <= 0) {
                    entityData.set(DATA_STATE, AWAKE);
                    LivingEntity cause = waker;
                    waker = null;
                    // Go for whoever woke it, unless they are already far away.
                    if (cause != null && mayChase(cause) && distanceToSqr(cause) < 48 * 48) {
                        setTarget(cause);
                    }
                }
            }
            default -> awakeStep();
        }
    }

    private void asleepStep() {
        // An open Eye wakes it, unless its procession has it.
        if (UnwokenEye.open(level()) && !busy()) {
            // startAwake moves the state to STARTING, so this does not repeat while the Eye stays
            // open.
            startAwake(null, false);
            return;
        }
        // A neighbour's wake reaches this one.
        if (chainIn > 0 && --chainIn == 0) {
            chainIn = -1;
            startAwake(null, false);
            return;
        }

        feelWhoIsNear();

        // The bells chime on their own, faster while walking.
        if (--bellsIn <= 0) {
            // A squared horizontal speed of 1e-5 is about 0.003 blocks per tick.
            boolean walking = getDeltaMovement().horizontalDistanceSqr() > 1e-5;
            // While walking, the bells chime every 14 … 19 ticks; standing still, every 50 … 109.
            bellsIn = walking ? 14 + random.nextInt(6) : 50 + random.nextInt(60);
            level().playSound(null, getX(), getY() + 1.0, getZ(),
                    UnwokenSounds.BELLS.get(), SoundSource.HOSTILE,
                    walking ? 0.7f : 0.4f, 0.85f + random.nextFloat() * 0.3f);
        }
    }

    private void feelWhoIsNear() {
        List<Player> close = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(WAKE_REACH), p -> !p.isSpectator());
        // Drops counts of players who have left the search box. Line 496 drops those outside their
        // reach, so a count only builds while a player stays close.
        near.keySet().removeIf(id -> close.stream().noneMatch(p -> p.getUUID().equals(id)));

        for (Player player : close) {
            // Sneaking shrinks the reach from 2.5 to 1.5 blocks.
            double reach = player.isShiftKeyDown() ? WAKE_REACH_SNEAKING : WAKE_REACH;
            if (distanceTo(player) > reach) {
                near.remove(player.getUUID());
                continue;
            }
            if (player.isCreative()) continue;
            // A passing player never adds to their count; their existing entry is kept but not
            // incremented.
            if (passes(player)) {
                if (player instanceof ServerPlayer sp) UnwokenEvents.passedClose(sp, this);
                continue;
            }
            // With WAKE_AFTER at 20, one second of continuous presence wakes it.
            int ticks = near.merge(player.getUUID(), 1, Integer::sum);
            if (ticks >= WAKE_AFTER) {
                startAwake(player, false);
                // startAwake clears the counts, so the loop stops here.
                return;
            }
        }
    }

    private void awakeStep() {
        LivingEntity target = getTarget();

        // A player it no longer hunts (now passing, say) is dropped.
        if (target instanceof Player player && !hunts(player)) {
            setTarget(null);
            target = null;
        }

        // Adding the entity id spreads the search across mobs. Each one looks for a quarry once
        // every 10 ticks.
        if ((target == null || !target.isAlive()) && riteWoken && (tickCount + getId()) % 10 == 0) {
            Player quarry = riteQuarry();
            if (quarry != null) {
                setTarget(quarry);
                target = quarry;
            }
        }
        if (target != null && target.isAlive()) {
            idle = 0;
            return;
        }

        // idle keeps climbing while settling is refused, so the mob settles on the first tick
        // maySettle allows after 600 idle ticks (30 seconds).
        if (++idle >= SETTLE_AFTER && maySettle()) {
            settle();
        }
    }

    /**
     * Rite-woken and without a target: while the rite is on at its well and this one is in the
     * shaft, the nearest hunted player in the shaft.
     */
    @Nullable
    private Player riteQuarry() {
        BlockPos mouth = well;
        if (mouth == null || !(level() instanceof ServerLevel server)) return null;
        if (!WellLayout.inShaft(mouth, position())) return null;
        if (!GreatBellBlockEntity.riteOn(server, mouth)) return null;

        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player player : server.players()) {
            // All players in this level are checked, but only those in the shaft and still hunted
            // count.
            if (!hunts(player) || !WellLayout.inShaft(mouth, player.position())) continue;
            double d = player.distanceToSqr(this);
            if (d < bestD) {
                best = player;
                bestD = d;
            }
        }
        return best;
    }

    /**
     * May this settle back to sleep? Not while the Eye is open, not while busy, and not while it is
     * rite-woken and the rite at its well is still on.
     */
    protected boolean maySettle() {
        return !UnwokenEye.open(level()) && !busy()
                && !(riteWoken && well != null && level() instanceof ServerLevel server
                        && GreatBellBlockEntity.riteOn(server, well));
    }

    // ── Pain ──────────────────────────────────────────────────────────────────

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide) {
            // Self-inflicted damage and non-living sources leave the attacker null.
            LivingEntity attacker = source.getEntity() instanceof LivingEntity living && living != this ? living : null;
            // One of their own striking is ignored.
            if (attacker instanceof UnwokenEntity) attacker = null;
            if (attacker instanceof Player player) {
                // Every successful hit by a player is stamped, including creative players and hits
                // on sleepers. The stamp makes them fail passes for BETRAYAL_MEMORY ticks with all
                // Unwoken.
                player.getPersistentData().putLong(BETRAYED, level().getGameTime());
                if (player instanceof ServerPlayer sp) UnwokenEvents.woke(sp);
            }

            onStruck(attacker);

            // A creative or spectator attacker still wakes the mob, but hunts refuses them, so
            // they are never targeted as the waker.
            if (isAsleep()) startAwake(attacker, false);
            if (attacker != null) alert(attacker);
        }
        return hurt;
    }

    /** Called when struck (server side); the attacker is null if none or one of the Unwoken. */
    protected void onStruck(@Nullable LivingEntity attacker) {}

    /** Awake ones nearby without a live target take up the attacker — unless busy with another procession. */
    private void alert(LivingEntity attacker) {
        // Creative and spectator attackers are not passed on to neighbours.
        if (attacker instanceof Player player && (player.isCreative() || player.isSpectator())) return;
        // The alert range is 24 blocks horizontally and only 10 vertically.
        AABB reach = getBoundingBox().inflate(ALERT_RANGE, 10, ALERT_RANGE);
        for (UnwokenEntity other : level().getEntitiesOfClass(UnwokenEntity.class, reach,
                o -> o != this && o.isAlive() && o.isAwake())) {
            if (other.getTarget() != null && other.getTarget().isAlive()) continue;
            // A busy one only answers for its own procession.
            if (other.busy() && (other.procession == null || other.procession != this.procession)) continue;
            other.setTarget(attacker);
        }
    }

    // ── Contact ───────────────────────────────────────────────────────────────

    @Override
    protected void doPush(Entity entity) {
        super.doPush(entity);
        // Bumping into a sleeper wakes it, unless the player passes.
        if (!level().isClientSide && isAsleep() && entity instanceof Player player
                && !player.isCreative() && !player.isSpectator() && !passes(player)) {
            startAwake(player, false);
        }
    }

    // ── Spawning ──────────────────────────────────────────────────────────────

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
               MobSpawnType spawn, @Nullable SpawnGroupData groupData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawn, groupData);
        if (home == null) {
            // Without a home, it sleeps where it spawned.
            setHome(blockPosition(), spawn == MobSpawnType.STRUCTURE ? 0 : 3);
        }
        return data;
    }

    // ── Save ──────────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // A wake in progress is saved as awake.
        tag.putByte("UnwokenState", isAsleep() ? ASLEEP : AWAKE);
        if (home != null) tag.put("SleepHome", NbtUtils.writeBlockPos(home));
        tag.putInt("SleepRadius", homeRadius);
        if (well != null) tag.put("Well", NbtUtils.writeBlockPos(well));
        tag.putBoolean("Kneeling", isKneeling());
        if (transientOne) tag.putBoolean("Procession", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        int state = tag.getByte("UnwokenState");
        // Any stored value other than ASLEEP loads as awake. A missing tag reads as 0 and loads
        // asleep.
        entityData.set(DATA_STATE, state == ASLEEP ? ASLEEP : AWAKE);
        NbtUtils.readBlockPos(tag, "SleepHome")
                .ifPresent(pos -> setHome(pos, tag.contains("SleepRadius") ? tag.getInt("SleepRadius") : 3));
        well = NbtUtils.readBlockPos(tag, "Well").orElse(null);
        setKneeling(tag.getBoolean("Kneeling"));
        // Processions are not saved, so a transient member loaded from disk has none and is
        // discarded on its first server AI step.
        transientOne = tag.getBoolean("Procession");
    }

    // ── Sound ─────────────────────────────────────────────────────────────────

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        // Asleep, it murmurs; awake, it is silent.
        return isAsleep() ? UnwokenSounds.MURMUR.get() : null;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 220;
    }

    @Override
    protected float getSoundVolume() {
        return isAsleep() ? 0.6f : 1f;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return UnwokenSounds.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return UnwokenSounds.DEATH.get();
    }

    /** Only awake ones make footsteps. */
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        if (isAwake()) super.playStepSound(pos, state);
    }

    @Override
    protected float nextStep() {
        // A footstep every 1.2 blocks walked.
        return moveDist + 1.2f;
    }

    // ── Pose (client) ─────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) tickLooks();
    }

    /** Eased each client tick: the sleep and face-up poses, and the start of a wake. */
    protected void tickLooks() {
        byte state = state();
        // Marks the client tick on which STARTING first appears; startPose measures from here.
        if (state == STARTING && seenState != STARTING) startClock = tickCount;
        seenState = state;

        // Slow into the sleep pose, quick out of it.
        boolean lean = state == ASLEEP;
        sleepPoseO = sleepPose;
        // Rates 0.04 and 0.34 give about 25 ticks to lie down and 3 ticks to rise.
        sleepPose = Mth.approach(sleepPose, lean ? 1f : 0f, lean ? 0.04f : 0.34f);

        faceUpO = faceUp;
        // A rate of 0.06 turns the body over in about 17 ticks.
        faceUp = Mth.approach(faceUp, isFacingUp() ? 1f : 0f, 0.06f);
    }

    /**
     * Drive the looks by hand for a stand-in: set the state and the work shown, then ease the poses
     * as a client tick would.
     */
    public void tickAsStandIn(byte state, byte work) {
        // Writes the synced state directly rather than through startAwake or settle, so no wake,
        // chain or sound follows.
        entityData.set(DATA_STATE, state);
        showWork(work);
        tickLooks();
    }

    /** Show a work state on the body; nothing by default. */
    protected void showWork(byte work) {}

    /** 0 = face-down … 1 = face-up, interpolated for this frame. */
    public float faceUpPose(float partialTick) {
        return Mth.lerp(partialTick, faceUpO, faceUp);
    }

    /** 0 = up … 1 = asleep pose, interpolated for this frame. */
    public float sleepPose(float partialTick) {
        return Mth.lerp(partialTick, sleepPoseO, sleepPose);
    }

    /**
     * Progress of the rise since the wake began, in units of {@code START_TICKS}; -1 outside the
     * wake's window.
     */
    public float startPose(float partialTick) {
        float t = tickCount - startClock + partialTick;
        // Shown for 42 ticks after a wake begins, giving 0 … 3.5. The initial startClock of -1000
        // keeps it at -1 until the first wake.
        return (t < 0 || t > 42) ? -1f : t / START_TICKS;
    }

    // ── The goals ─────────────────────────────────────────────────────────────

    /** Holds it still while it gets up. */
    private final class StartGoal extends Goal {
        StartGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            return isStarting();
        }

        @Override
        public void start() {
            // Navigation is stopped on every tick of the rise, cancelling any path set elsewhere
            // during it.
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            getNavigation().stop();
        }
    }

    /**
     * Asleep: walks slowly around home — an orbit of six points on the home radius, in a direction
     * fixed per individual, or a shuffle on the spot for a radius of 0. Far from home, it walks back.
     */
    private final class SleepwalkGoal extends Goal {
        private int pause;
        private int point;
        /**
         * Taken from the UUID, which is saved, so the direction stays the same across reloads.
         */
        private boolean clockwise;

        SleepwalkGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Kneeling sleepers and procession members do not sleepwalk.
            return isAsleep() && procession == null && home != null && !isKneeling();
        }

        @Override
        public void start() {
            // The first move comes after 20 … 59 ticks, from a random point on the ring.
            pause = 20 + random.nextInt(40);
            point = random.nextInt(6);
            clockwise = (UnwokenEntity.this.getUUID().getLeastSignificantBits() & 1) == 0;
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public void tick() {
            BlockPos home = UnwokenEntity.this.home;
            if (home == null) return;
            // A worked example: a sleep speed of 0.3 with an awake speed of 1.2 walks at 0.25 of
            // the base speed.
            double amble = sleepSpeed() / awakeSpeed();
            Vec3 center = Vec3.atBottomCenterOf(home);
            double out = position().distanceTo(center);

            // Too far from home: walk back.
            if (out > homeRadius + 4.0) {
                // With a radius of 3 this means beyond 7 blocks. It re-paths when arrived or every
                // 40 ticks.
                if (getNavigation().isDone() || tickCount % 40 == 0) {
                    Vec3 way = wayHome(center);
                    getNavigation().moveTo(way.x, way.y, way.z, amble);
                }
                return;
            }

            // Wait until arrived and the pause is over.
            if (!getNavigation().isDone() || --pause > 0) return;

            if (homeRadius == 0) {
                // The shuffle waits 60 … 179 ticks between moves.
                pause = 60 + random.nextInt(120);
                // More than 0.8 blocks out, it returns to the centre. Otherwise it steps to a
                // random spot within 0.8 on each axis.
                Vec3 spot = out > 0.8
                        ? center
                        : center.add(random.nextDouble() * 1.6 - 0.8, 0, random.nextDouble() * 1.6 - 0.8);
                getNavigation().moveTo(spot.x, spot.y, spot.z, amble);
                return;
            }

            // Next of six points around home, one step either way.
            point = (point + (clockwise ? 1 : 5)) % 6;
            // Points are 60 degrees apart with up to about 11.5 degrees of jitter. Angle 0 lies
            // towards negative z.
            double angle = point * Math.PI / 3.0 + (random.nextDouble() - 0.5) * 0.4;
            // Each mark lies between 75% and 100% of the home radius.
            double ring = homeRadius * (0.75 + 0.25 * random.nextDouble());
            Vec3 mark = new Vec3(
                    center.x + Math.sin(angle) * ring,
                    center.y,
                    center.z - Math.cos(angle) * ring);
            getNavigation().moveTo(mark.x, mark.y, mark.z, amble);
            // The next move waits 20 … 69 ticks after arriving.
            pause = 20 + random.nextInt(50);
        }
    }

    /** Awake, idle for a while and away from home: walk back to it. */
    private final class ReturnHomeGoal extends Goal {
        ReturnHomeGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (!isAwake()) return false;
            if (getTarget() != null || procession != null || home == null) return false;
            // Only after more than 100 idle ticks, and only without a procession.
            if (idle <= 100) return false;
            // With a radius of 3, it heads home beyond 6 blocks (36 squared).
            return distanceToSqr(Vec3.atBottomCenterOf(home)) > (homeRadius + 3.0) * (homeRadius + 3.0);
        }

        @Override
        public void start() {
            BlockPos bed = home;
            if (bed == null) return;
            Vec3 way = wayHome(Vec3.atBottomCenterOf(bed));
            getNavigation().moveTo(way.x, way.y, way.z, 0.6);
        }

        @Override
        public boolean canContinueToUse() {
            // Stops once a target appears or the path is done.
            return isAwake() && getTarget() == null && !getNavigation().isDone();
        }
    }

    /**
     * Awake in the well shaft with a target in the shaft more than 3.5 blocks above or below:
     * follows it along the well stair via {@link #stairStep}.
     */
    private final class WellStairGoal extends Goal {
        private int repath;

        WellStairGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            BlockPos mouth = well;
            LivingEntity target = getTarget();
            if (!isAwake() || mouth == null || target == null || !target.isAlive()) return false;
            if (!WellLayout.inShaft(mouth, position()) || !WellLayout.inShaft(mouth, target.position())) {
                return false;
            }
            // A difference of 3.5 blocks or less in height is left to the normal path.
            return Math.abs(target.getY() - getY()) > 3.5; // closer than that, there is nothing to climb
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            BlockPos mouth = well;
            LivingEntity target = getTarget();
            if (mouth == null || target == null) return;
            getLookControl().setLookAt(target, 30f, 30f);
            // repath counts down every tick. A new step is chosen every 10 ticks, or at once when
            // the path is done.
            if (--repath > 0 && !getNavigation().isDone()) return;

            repath = 10;
            Vec3 step = stairStep(mouth, position(), target.position());
            getNavigation().moveTo(step.x, step.y, step.z, 1.0);
        }
    }

    /**
     * The next point to walk to on the well stair: the destination's place if it is less than 40
     * along, otherwise 40 along towards it.
     */
    static Vec3 stairStep(BlockPos mouth, Vec3 from, Vec3 to) {
        double mine = stairPlace(mouth, from);
        double theirs = stairPlace(mouth, to);
        // Moves at most 40 along the stair per step. From 100 towards 900 the next point is at
        // 140; from 100 towards 120 it is 120 itself. The result is clamped to 0 … 1440.
        double along = Math.abs(theirs - mine) < 40.0
                ? theirs
                : Mth.clamp(mine + Math.signum(theirs - mine) * 40.0, 0.0, 1440.0);
        return WellLayout.stairPoint(mouth, along);
    }

    /**
     * Where along the stair a position is (0 … 1440): by angle where the layout gives one, else
     * the bottom, the top, or an estimate from the depth below the mouth.
     */
    static double stairPlace(BlockPos mouth, Vec3 at) {
        double phi = WellLayout.phiOf(mouth, at);
        // A negative value means the layout gives no angle for this position, so it falls back to
        // height.
        if (phi >= 0.0) return phi;
        // Within 2.5 blocks of 40 below the mouth counts as the bottom.
        if (at.y <= mouth.getY() - 40 + 2.5) return 1440.0;
        // Anything no lower than half a block below the mouth counts as the top.
        if (at.y >= mouth.getY() - 0.5) return 0.0;
        double depth = mouth.getY() - at.y;
        // The estimate takes 360 per 10 blocks of depth, so 25 blocks below the mouth gives 900,
        // and the 40-block bottom gives 1440.
        return Mth.clamp(depth / 10.0 * 360.0, 0.0, 1440.0);
    }

    /**
     * The way to home: straight at it, unless both this one and home are in the well shaft on
     * different levels — then the next step on the stair.
     */
    Vec3 wayHome(Vec3 bed) {
        BlockPos mouth = well;
        // Uses the same 3.5-block threshold as WellStairGoal.
        if (mouth != null && Math.abs(bed.y - getY()) > 3.5
                && WellLayout.inShaft(mouth, position()) && WellLayout.inShaft(mouth, bed)) {
            return stairStep(mouth, position(), bed);
        }
        return bed;
    }

    // ── The procession ────────────────────────────────────────────────────────

    @Override
    public void die(DamageSource source) {
        // die can run on an already-dead entity. The procession is told only on the call that
        // actually kills it, so it hears once.
        boolean wasAlive = !dead;
        super.die(source);
        // A death inside a procession is reported to it.
        if (wasAlive && dead && !level().isClientSide && procession != null) {
            procession.lost(this, source);
        }
    }

    /** Schedules every living Unwoken within range of a point, except one, to wake after a short delay. */
    public static void wakeAround(ServerLevel level, Vec3 center, double range, @Nullable UnwokenEntity except, boolean rite) {
        // The box is a cube; the filter trims it to a sphere of the given range.
        AABB box = new AABB(center, center).inflate(range);
        List<UnwokenEntity> nearby = level.getEntitiesOfClass(UnwokenEntity.class, box,
                e -> e != except && e.isAlive() && e.position().distanceToSqr(center) <= range * range);
        for (UnwokenEntity u : nearby) {
            // Delays are 2 … 17 ticks. Mobs that are already up only take the rite flag, and an
            // earlier pending wake is kept.
            u.startAwakeIn(2 + level.random.nextInt(16), rite);
        }
    }
}
