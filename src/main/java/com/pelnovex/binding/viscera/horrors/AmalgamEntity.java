package com.pelnovex.binding.viscera.horrors;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * The Amalgam: a boss-barred horror that roars, slams, swipes and grabs its prey.
 *
 * <p>The grab mounts the prey as a passenger and positions it at the grip point
 * (see {@link #positionRider}). While held, the prey is bitten and then flung toward the
 * nearest drop. Damage dealt to him during a carry can make him let go. A roar starts a
 * mend that slowly heals him; a real hit tears it open.
 */
public class AmalgamEntity extends Monster {

    /** Wild spawns need at least this Y. */
    private static final int ISLAND_FLOOR = 60;
    /** How far (horizontally, in blocks) the grab reaches. */
    private static final double GRAB_RANGE = 3.7;
    /** Reach and radius of the slam. */
    private static final double SLAM_RANGE = 3.4;
    private static final double SLAM_RADIUS = 2.8;
    private static final double SWIPE_RANGE = 3.9;
    private static final float SWIPE_DAMAGE = 5;
    /** Ticks he stands idle after most actions before attacking again. */
    private static final int RECOVER = 6;

    /** Health restored per tick while mending. */
    private static final float MEND_RATE = 0.2f;
    /** Minimum damage from an entity that tears a mend open. */
    private static final float MEND_BREAKER = 1.0f;
    /** Base length of a mend, in ticks. */
    private static final int MEND_TICKS = 160;

    /** Length of one heartbeat of the mend glow, in ticks; see {@link #mendPulse(float)}. */
    public static final float MEND_BEAT = 17.0f;

    /** Damage he takes from living attackers during a carry before the jaws open. */
    private static final float BREAK_FREE = 12;
    /** Ticks after release during which the same entity can't be grabbed again. */
    private static final int GRAB_GRACE = 60;
    private static final String LET_GO_AT = "binding:amalgam_let_go_at";

    /** Fraction of the rider's height hung below the grip point. */
    private static final double HANG = 0.62;

    /** Furthest distance and number of directions searched for a drop to throw toward. */
    private static final int EDGE_REACH = 15;
    private static final int EDGE_WAYS = 16;

    /** Length of the death animation, in ticks. */
    public static final int DEATH_TICKS = 40;

    // --- synced: the client renderer animates from these ---
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(AmalgamEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> HOLDING =
            SynchedEntityData.defineId(AmalgamEntity.class, EntityDataSerializers.BOOLEAN);
    /** Model-space point the grabbing paw reaches toward. */
    private static final EntityDataAccessor<Vector3f> AIM =
            SynchedEntityData.defineId(AmalgamEntity.class, EntityDataSerializers.VECTOR3);
    /** Whether a mend is in progress. */
    private static final EntityDataAccessor<Boolean> MENDING =
            SynchedEntityData.defineId(AmalgamEntity.class, EntityDataSerializers.BOOLEAN);

    private final ServerBossEvent boss = new ServerBossEvent(
            Component.translatable("entity.binding.amalgam").withStyle(ChatFormatting.DARK_RED),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    // --- server state -------------------------------------------------------------------
    private int actionTicks;
    private int grabIn = 30;
    private int slamIn = 20;
    private int swipeIn;
    private int roarIn = 200;
    private int recover;
    private int repath;
    private boolean roared;
    private boolean enraged;
    private boolean swipeLeft;
    /** Ticks left in the current mend. */
    private int mendLeft;
    /** Consecutive ticks without a target, hurt or mend; the boss bar hides once it grows large. */
    private int calm;
    /** Damage taken from living attackers during the current carry. */
    private float hurtWhileHolding;
    /** The throw direction, chosen during the carry. */
    private @Nullable Vec3 throwDir;
    private double throwSpeed;

    /** The entity just thrown; its velocity is applied on the next server tick. */
    private @Nullable Entity flung;
    private Vec3 flingVelocity = Vec3.ZERO;

    // --- client blends -------------------------------------------------------------------
    private int actionStart;
    /** Fade of the mend glow, current and previous tick. */
    private float mendGlow, mendGlowO;
    private final Vec3[] lastGrip = new Vec3[2];
    private final Vec3[] blendFrom = new Vec3[2];
    /**
     * Far in the past, so no blend runs before the first action change. Half of MIN_VALUE keeps
     * tickCount − blendStart from overflowing.
     */
    private int blendStart = Integer.MIN_VALUE / 2;

    public AmalgamEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 60;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 150)
                .add(Attributes.ARMOR, 6)
                .add(Attributes.ATTACK_DAMAGE, 8)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 40)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    public static boolean checkSpawnRules(EntityType<AmalgamEntity> type, ServerLevelAccessor level,
                                          MobSpawnType reason, BlockPos pos, RandomSource random) {
        if (!HorrorsSetup.allowedHere(level, reason) || level.getDifficulty() == Difficulty.PEACEFUL) return false;
        if (HorrorsSetup.wild(reason)) {
            // Wild spawns only high up, and never near another Amalgam.
            if (pos.getY() < ISLAND_FLOOR) return false;
            // The box reaches 96 blocks sideways and 48 up and down from the spawn block.
            if (!level.getEntitiesOfClass(AmalgamEntity.class, new AABB(pos).inflate(96, 48, 96)).isEmpty()) return false;
        }
        return Monster.checkAnyLightMonsterSpawnRules(type, level, reason, pos, random);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(HOLDING, false);
        builder.define(AIM, new Vector3f());
        builder.define(MENDING, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7) {
            @Override
            public boolean canUse() {
                // Strolling happens only without a target. All combat movement comes from press().
                return AmalgamEntity.this.getTarget() == null && super.canUse();
            }
        });
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // false: players are targeted without needing sight. Attacks themselves still require
        // sight.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    public int action() { return this.entityData.get(ACTION); }
    public boolean isHolding() { return this.entityData.get(HOLDING); }
    public Vec3 aim() {
        Vector3f v = this.entityData.get(AIM);
        return new Vec3(v.x, v.y, v.z);
    }
    public boolean isMending() { return this.entityData.get(MENDING); }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) this.level();

        // Runs first so a throw queued at tick 61 of the previous grab lands on the very next
        // tick, after stopRiding has already taken the entity off him.
        shoveFlung();
        mend(level);

        LivingEntity target = this.getTarget();
        boolean hunting = target != null && target.isAlive();
        bossBar(level, hunting);

        // While an action runs, the cooldowns below do not tick, so every cooldown counts only
        // idle time.
        if (action() != 0) {
            tickAction(level, target);
            return;
        }
        // Outside a grab nothing may stay mounted, for example a rider left over from a carry that
        // ended another way.
        if (this.isVehicle()) this.ejectPassengers();

        if (grabIn > 0) grabIn--;
        if (slamIn > 0) slamIn--;
        if (swipeIn > 0) swipeIn--;
        if (roarIn > 0) roarIn--;
        if (recover > 0) recover--;
        // Cooldowns keep running without a target, so he may come to a new fight ready.
        if (!hunting) return;

        this.getLookControl().setLookAt(target, 30, 30);
        double d = Math.sqrt(horizontalDistanceSqr(target));

        // Recovery and lack of sight block only new attacks. He still closes in below.
        if (recover == 0 && this.getSensing().hasLineOfSight(target)) {
            if (attack(target, d)) return;
        }
        press(target, d);
    }

    /**
     * Choose the next action against the target. Returns false if nothing was started.
     */
    private boolean attack(LivingEntity target, double d) {
        if (!roared) {
            roared = true;
            begin(1);
        } else if (!enraged && this.getHealth() < this.getMaxHealth() * 0.5f) {
            // Only once: the first drop below half health makes him roar and switch to faster
            // cooldowns and speed 1.3.
            enraged = true;
            begin(1);
        } else if (grabIn == 0 && d < GRAB_RANGE && grabbable(target)
                && (slamIn > 0 || this.random.nextFloat() < 0.55f)) {
            // A grab is forced while the slam is cooling down. Otherwise it wins 55% of the time
            // over a ready slam.
            begin(2);
            aimAt(target);
        } else if (slamIn == 0 && d < SLAM_RANGE + target.getBbWidth() * 0.5) {
            // Reach grows with target size. A target 0.6 wide can be slammed from 3.4 + 0.3 = 3.7
            // blocks.
            begin(3);
        } else if (swipeIn == 0 && d < SWIPE_RANGE + target.getBbWidth() * 0.5) {
            // Alternate arms.
            swipeLeft = !swipeLeft;
            begin(swipeLeft ? 5 : 4);
        } else if (roarIn == 0 && this.getHealth() < this.getMaxHealth() * 0.85f
                && (d > 5.4 || this.random.nextInt(60) == 0)) {
            // A healing roar only below 85% health, and only when the target is over 5.4 blocks
            // away or on a 1-in-60 chance per tick.
            begin(1);
        } else {
            return false;
        }
        return true;
    }

    /** Close in on the target. */
    private void press(LivingEntity target, double d) {
        double speed = this.enraged ? 1.3 : 1.0;
        if (d > 2.2) {
            // repath starts at 0, so the first call paths at once. Afterwards it replans every
            // 6–10 ticks or when the path runs out.
            if (--repath <= 0 || this.getNavigation().isDone()) {
                repath = 6 + this.random.nextInt(5);
                if (!this.getNavigation().moveTo(target, speed)) steer(target, speed);
            }
            // No path: walk straight at the target.
            if (this.getNavigation().isDone()) steer(target, speed);
        } else {
            // Inside 2.2 blocks the pathfinder is dropped and he shuffles straight at the target
            // at speed 0.6.
            this.getNavigation().stop();
            steer(target, 0.6);
        }
    }

    private void steer(Entity target, double speed) {
        this.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), speed);
    }

    private double horizontalDistanceSqr(Entity e) {
        double dx = e.getX() - this.getX(), dz = e.getZ() - this.getZ();
        return dx * dx + dz * dz;
    }

    private void begin(int action) {
        this.entityData.set(ACTION, action);
        this.actionTicks = 0;
        this.getNavigation().stop();
        if (action == 2)
            this.playSound(HorrorSounds.AMALGAM_REACH.get(), 2.0f, 0.9f + this.random.nextFloat() * 0.2f);
        if (action == 5 || action == 4)
            this.playSound(HorrorSounds.AMALGAM_THROW.get(), 1.4f, 1.15f + this.random.nextFloat() * 0.15f);
    }

    private void end() {
        int a = action();
        // Cooldowns start when the action ends.
        switch (a) {
            // Cooldown ranges: roar 360–519 (280–439 enraged), grab 80–109 (60–89), slam 50–69
            // (36–55), swipe 26–37 (18–29).
            case 1 -> roarIn = (this.enraged ? 280 : 360) + this.random.nextInt(160);
            case 2 -> grabIn = (this.enraged ? 60 : 80) + this.random.nextInt(30);
            case 3 -> slamIn = (this.enraged ? 36 : 50) + this.random.nextInt(20);
            case 4, 5 -> swipeIn = (this.enraged ? 18 : 26) + this.random.nextInt(12);
            default -> {}
        }
        this.entityData.set(ACTION, 0);
        this.entityData.set(HOLDING, false);
        this.actionTicks = 0;
        this.throwDir = null;
        // Roars and mends leave no idle gap, so he can attack straight after roaring or once a
        // mend ends.
        this.recover = (a == 6 || a == 1) ? 0 : RECOVER;
    }

    /** Actions: 1 roar, 2 grab, 3 slam, 4/5 swipe right/left, 6 mend. */
    private void tickAction(ServerLevel level, @Nullable LivingEntity target) {
        int t = ++actionTicks;
        // Stopped every tick so no leftover path moves him during an action. Only face() turns
        // him.
        this.getNavigation().stop();
        switch (action()) {
            case 1 -> { // roar
                if (target != null && t < 8) face(target.position(), 10);
                if (t == 8) roar(level);
                if (t >= 54) {
                    end();
                    // startMending() ran at tick 8. If a mend began, he goes on to stand in action
                    // 6 until it ends. end() has already set the roar cooldown.
                    if (this.isMending()) this.begin(6);
                }
            }
            case 2 -> tickGrab(level, target, t);
            case 3 -> { // overhead slam
                if (target != null && t < 14) face(target.position(), 12);
                if (t == 17) slam(level);
                if (t >= 34) end();
            }
            case 4, 5 -> { // swipe
                if (target != null && t < 6) face(target.position(), 15);
                if (t == 8) swipe(level, this.action() == 5);
                if (t >= 20) end();
            }
            case 6 -> { // mend: stand still until the mend ends
                if (target != null) face(target.position(), 6);
                // Action 6 has no timer of its own. It ends when mend() or a tearing hit clears
                // MENDING, and it sets no cooldown.
                if (!this.isMending()) end();
            }
            default -> end();
        }
    }

    private void tickGrab(ServerLevel level, @Nullable LivingEntity target, int t) {
        if (t < 14) { // reach
            if (target != null && target.isAlive() && t <= 10) {
                face(target.position(), 20);
                aimAt(target);
            }
            // Tests against the paw position at tick 14, the first tick of the carry, so the
            // target is caught where the paw will be holding it.
            if (t == 13) strike(level, target);
            return;
        }

        LivingEntity held = held();
        if (!isHolding()) {
            // Missed.
            if (t >= 30) end();
            return;
        }
        if (held == null || mustLetGo(held)) {
            if (held != null) letGo(held);
            this.playSound(HorrorSounds.AMALGAM_HURT.get(), 2.5f, 0.7f);
            end();
            // Must come after end(), which would otherwise overwrite it with the normal 80–109
            // tick grab cooldown. A broken grab waits the longer 140 ticks instead.
            this.grabIn = 140;
            return;
        }

        // Clearing shift every tick keeps a crouching player from dismounting themselves
        // mid-carry.
        if (held instanceof ServerPlayer jailed) jailed.setShiftKeyDown(false);

        // Grab timeline: 16 first bite, 22 pick the throw, 38 main bite, 61 throw, 78 end.
        if (t == 16) {
            held.hurt(this.damageSources().mobAttack(this), 3);
            this.playSound(HorrorSounds.AMALGAM_GRAB.get(), 1.4f, 0.7f);
        }
        if (t == 22) chooseThrow(level);
        // Ticks 23–57 give 35 turns of up to 7° each, 245° in all. That is enough for any heading,
        // so by tick 61 he faces throwDir. fling() throws along his facing, not along throwDir.
        if (throwDir != null && t > 22 && t < 58) face(this.position().add(throwDir), 7);

        if (t == 38) bite(level, held);
        if (t == 61) fling(held);
        if (t >= 78) end();
    }

    private void strike(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 jaws = gripWorld(14);
        // The jaws must lie inside the target's box grown by 0.6. A target that stepped out of
        // reach during the 13-tick reach is missed.
        if (target == null || !grabbable(target) || !target.getBoundingBox().inflate(0.6).contains(jaws))
            return;
        if (target.isPassenger()) target.stopRiding();
        if (target instanceof ServerPlayer p) p.setShiftKeyDown(false);
        // Forced so canAddPassenger() returning false does not block the grab. If mounting still
        // fails, HOLDING stays false and tickGrab treats the grab as a miss.
        if (!target.startRiding(this, true)) return;
        this.entityData.set(HOLDING, true);
        this.hurtWhileHolding = 0;
        this.throwDir = null;
        this.playSound(HorrorSounds.AMALGAM_GRAB.get(), 2.0f, 0.9f + this.random.nextFloat() * 0.2f);
        level.sendParticles(ModParticles.BLOOD.get(), jaws.x, jaws.y, jaws.z,
                14, 0.3, 0.3, 0.3, 0.15);
        if (target instanceof ServerPlayer p)
            p.displayClientMessage(Component.translatable("message.binding.amalgam_grabbed")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    /** Whether the target can be grabbed at all. */
    private boolean grabbable(LivingEntity target) {
        if (!target.isAlive() || target == this || target.getVehicle() == this || target.isVehicle())
            return false;
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        // Too big to hold.
        if (target.getBbWidth() > 1.4f || target.getBbHeight() > 2.6f) return false;
        // Grace period after being let go.
        return this.level().getGameTime() - target.getPersistentData().getLong(LET_GO_AT) >= GRAB_GRACE;
    }

    private boolean mustLetGo(LivingEntity held) {
        return !this.isAlive() || !held.isAlive() || held.level() != this.level()
                || held.getVehicle() != this
                || this.hurtWhileHolding >= BREAK_FREE
                || (held instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    void letGo(Entity held) {
        // Stamps the release time in persistent data to start the GRAB_GRACE window. It is used by
        // every release path, including death, logout and dimension change.
        if (held.getVehicle() == this) held.stopRiding();
        held.getPersistentData().putLong(LET_GO_AT, this.level().getGameTime());
        // Fall distance built up while dangling would otherwise count when the entity lands.
        held.resetFallDistance();
        this.entityData.set(HOLDING, false);
        this.hurtWhileHolding = 0;
    }

    // ---- The throw -----------------------------------------------------------------------

    private @Nullable LivingEntity held() {
        return this.getFirstPassenger() instanceof LivingEntity l ? l : null;
    }

    /**
     * Picks the direction with the nearest drop (no ground within 14 blocks below), unless a
     * wall blocks the way first; with none found, throws roughly forward.
     */
    private void chooseThrow(ServerLevel level) {
        double bestDist = Double.MAX_VALUE;
        Vec3 best = null;
        for (int k = 0; k < EDGE_WAYS; k++) {
            // 16 headings 22.5° apart, each nudged by up to 0.1 rad so repeated throws don't
            // follow identical lines.
            float a = k * 6.2831855f / EDGE_WAYS + this.random.nextFloat() * 0.1f;
            double dx = Mth.cos(a), dz = Mth.sin(a);
            for (int r = 3; r <= EDGE_REACH; r++) {
                // Probes one block above his feet. The wall test checks the block above that, and
                // the drop test scans 14 blocks down from here.
                BlockPos at = BlockPos.containing(getX() + dx * r, getY() + 1, getZ() + dz * r);
                if (!level.getBlockState(at.above())
                        .getCollisionShape(level, at.above()).isEmpty()) break; // wall
                if (!groundBelow(level, at)) {
                    // Strictly nearer wins, so on a tie the first heading found is kept.
                    if (r < bestDist) { bestDist = r; best = new Vec3(dx, 0, dz); }
                    break;
                }
            }
        }
        if (best != null) {
            this.throwDir = best;
            // A closer drop gives a weaker throw: a drop at 3 blocks gives 1.455, one at 15 blocks
            // gives 1.875.
            this.throwSpeed = 1.35 + bestDist * 0.035;
        } else {
            // No drop in any direction: thrown roughly forward, within 30° either side, at the
            // fixed speed 1.05.
            float face = (this.yBodyRot + (this.random.nextFloat() - 0.5f) * 60) * Mth.DEG_TO_RAD;
            this.throwDir = new Vec3(-Mth.sin(face), 0, Mth.cos(face));
            this.throwSpeed = 1.05;
        }
    }

    private static boolean groundBelow(ServerLevel level, BlockPos from) {
        BlockPos.MutableBlockPos p = from.mutable();
        for (int i = 0; i < 14; i++) {
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return true;
            p.move(0, -1, 0);
        }
        return false;
    }

    /** A bite on the held entity, which also makes it bleed. */
    private void bite(ServerLevel level, LivingEntity held) {
        held.hurt(this.damageSources().mobAttack(this), 5);
        held.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 100, 0), this);
        this.playSound(HorrorSounds.AMALGAM_BITE.get(), 2.0f, 0.9f + this.random.nextFloat() * 0.15f);
        level.sendParticles(ModParticles.BLOOD.get(), held.getX(), held.getY(0.5), held.getZ(),
                30, 0.3, 0.4, 0.3, 0.3);
    }

    /** Releases the held entity and queues its throw velocity along his facing. */
    private void fling(LivingEntity held) {
        letGo(held);
        float face = this.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 dir = new Vec3(-Mth.sin(face), 0, Mth.cos(face));
        this.flung = held;
        this.flingVelocity = dir.scale(this.throwSpeed).add(0, 0.55, 0);
        held.hurt(this.damageSources().mobAttack(this), 4);
        this.playSound(HorrorSounds.AMALGAM_THROW.get(), 2.2f, 0.9f + this.random.nextFloat() * 0.2f);
        if (held instanceof ServerPlayer p) ModTriggers.fire(p, "amalgam_thrown");
        // Caps the roar cooldown at 12. Cooldowns do not tick until the grab ends, so he can roar
        // about 12 ticks after the throw, health permitting.
        this.roarIn = Math.min(this.roarIn, 12);
    }

    /**
     * Applies the queued throw velocity one tick after release, once the entity has dismounted.
     */
    private void shoveFlung() {
        if (this.flung != null && this.flung.isAlive() && !this.flung.isPassenger()
                && this.flung.level() == this.level()) {
            this.flung.setDeltaMovement(this.flingVelocity);
            // hurtMarked makes the server send the new velocity to the client. Without it a thrown
            // player would not move on their own screen.
            this.flung.hurtMarked = true;
            this.flung.hasImpulse = true;
        }
        // Always cleared, so a queued throw is applied at most once. If the entity died, changed
        // level or is riding again, its velocity is dropped.
        this.flung = null;
    }

    // ---- Where the jaws are --------------------------------------------------------------

    private Vec3 gripWorld(float t) {
        Vec3 model = AmalgamMotion.grip(false, 2, t, this.isHolding(), this.aim(), 0, 0, this.tickCount);
        return AmalgamMotion.toWorld(model, this.getX(), this.getY(), this.getZ(), this.yBodyRot);
    }

    // ---- His paw, aimed ------------------------------------------------------------------

    /** Points the grabbing paw at the target, synced to the client as {@link #AIM}. */
    private void aimAt(LivingEntity target) {
        Vec3 m = AmalgamMotion.toModel(gripPoint(target, 0.6), this.getX(), this.getY(), this.getZ(), this.yBodyRot);
        this.entityData.set(AIM, new Vector3f((float) m.x, (float) m.y, (float) m.z));
    }

    /**
     * A point at the given fraction of the target's height, moved toward him by 0.3 of the
     * target's width.
     */
    private Vec3 gripPoint(LivingEntity target, double height) {
        Vec3 point = target.position().add(0, target.getBbHeight() * height, 0);
        Vec3 toward = this.position().subtract(target.position()).multiply(1, 0, 1);
        return toward.lengthSqr() > 1e-4
                ? point.add(toward.normalize().scale(target.getBbWidth() * 0.3))
                : point;
    }

    // ---- Roar, slam, swipe ---------------------------------------------------------------

    private void roar(ServerLevel level) {
        this.playSound(HorrorSounds.AMALGAM_ROAR.get(), 4.0f, this.enraged ? 0.85f : 1.0f);
        startMending(level);
        // Breath in front of the mouth.
        Vec3 mouth = AmalgamMotion.toWorld(new Vec3(0, 8, -20), getX(), getY(), getZ(), this.yBodyRot);
        float face = this.yBodyRot * Mth.DEG_TO_RAD;
        level.sendParticles(new DustParticleOptions(new Vector3f(0.45f, 0.04f, 0.06f), 1.8f),
                mouth.x - Mth.sin(face), mouth.y, mouth.z + Mth.cos(face),
                40, 0.8, 0.5, 0.8, 0.05);

        // Anything he is carrying is excluded, so the held entity is neither debuffed nor pushed.
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(14), e -> e != this && e.getVehicle() != this)) {
            // Creative and spectator players are spared both the debuffs and the push.
            if (near instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            if (near instanceof ServerPlayer sp) {
                sp.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0), this);
                sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0), this);
            }
            Vec3 punch = near.position().subtract(this.position()).multiply(1, 0, 1);
            double dist = punch.length();
            // Only within 5 blocks. An entity almost at his center is skipped to avoid dividing by
            // zero.
            if (dist < 5 && dist > 1e-3) {
                near.push(punch.x / dist * 0.9, 0.25, punch.z / dist * 0.9);
                near.hurtMarked = true;
            }
        }
    }

    private void slam(ServerLevel level) {
        Vec3 point = AmalgamMotion.toWorld(new Vec3(0, 24, -34), getX(), getY(), getZ(), this.yBodyRot);
        BlockPos under = BlockPos.containing(point.x, point.y - 0.5, point.z);
        BlockState what = level.getBlockState(under);
        if (!what.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, what),
                    point.x, point.y + 0.1, point.z, 60, 1.4, 0.1, 1.4, 0.2);
        }
        level.sendParticles(ModParticles.BLOOD.get(), point.x, point.y + 0.3, point.z,
                20, 1.0, 0.2, 1.0, 0.3);
        this.playSound(HorrorSounds.AMALGAM_SLAM.get(), 3.0f, 0.9f + this.random.nextFloat() * 0.15f);

        // Attack damage plus one: 9 with the default attribute.
        float dmg = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) + 1;
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(point.x - SLAM_RADIUS, point.y - 1, point.z - SLAM_RADIUS,
                        point.x + SLAM_RADIUS, point.y + 2.5, point.z + SLAM_RADIUS),
                e -> e != this && e.getVehicle() != this && e.isAlive())) {
            Vec3 away = near.position().subtract(point).multiply(1, 0, 1);
            double dist = away.length();
            // The query box is square. This trims it to a circle of SLAM_RADIUS.
            if (dist > SLAM_RADIUS) continue;
            if (near.hurt(this.damageSources().mobAttack(this), dmg)) {
                // Knockback falls off with distance from the impact.
                double f = 1 - 0.4 * dist / SLAM_RADIUS;
                // Push strength falls from 1.0 at the center to 0.6 at the rim. An entity at the
                // exact center gets only the upward push.
                Vec3 hit = dist > 1e-3 ? away.scale(f / dist) : Vec3.ZERO;
                near.push(hit.x, 0.45, hit.z);
                near.hurtMarked = true;
            }
        }
    }

    private void swipe(ServerLevel level, boolean swipeLeft) {
        float face = this.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(face), 0, Mth.cos(face));
        // Sideways direction of the sweep, flipped for the left arm.
        Vec3 sweep = new Vec3(Mth.cos(face), 0, Mth.sin(face)).scale(swipeLeft ? -1 : 1);
        boolean struck = false;
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(SWIPE_RANGE, 1, SWIPE_RANGE),
                e -> e != this && e.getVehicle() != this && e.isAlive())) {
            Vec3 to = near.position().subtract(this.position()).multiply(1, 0, 1);
            double dist = to.length();
            // Half the target's width extends the reach, matching the range check in attack().
            if (dist > SWIPE_RANGE + near.getBbWidth() * 0.5) continue;
            // Skip targets well behind him.
            if (dist > 1e-3 && to.dot(forward) / dist < -0.25) continue;
            // Only entities overlapping the band from half a block below his feet to 3 blocks
            // above are struck.
            if (near.getY() > this.getY() + 3 || near.getY() + near.getBbHeight() < this.getY() - 0.5) continue;
            if (near.hurt(this.damageSources().mobAttack(this), SWIPE_DAMAGE)) {
                Vec3 away = dist > 1e-3 ? to.scale(1 / dist) : forward;
                // Mostly sideways along the swing (0.75), plus a smaller push straight away from
                // him (0.45).
                Vec3 slam = sweep.scale(0.75).add(away.scale(0.45));
                near.push(slam.x, 0.35, slam.z);
                near.hurtMarked = true;
                struck = true;
            }
        }
        if (struck) this.playSound(HorrorSounds.AMALGAM_GRAB.get(), 1.8f, 0.8f + this.random.nextFloat() * 0.2f);
    }

    // ---- The mend ------------------------------------------------------------------------

    /** Starts a mend unless he is at full health, and tells nearby players. */
    private void startMending(ServerLevel level) {
        if (this.getHealth() >= this.getMaxHealth()) return;
        // The extra 46 ticks cover the rest of the roar, from tick 8 to tick 54, so the standing
        // mend still gets its full 160 ticks. The first decrement comes on the next tick, so at
        // most 205 heals × 0.2 = 41 health.
        this.mendLeft = MEND_TICKS + 46;
        this.entityData.set(MENDING, true);
        this.playSound(HorrorSounds.AMALGAM_MEND.get(), 2.0f, 0.9f);
        for (ServerPlayer witness : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(32)))
            witness.displayClientMessage(Component.translatable("message.binding.amalgam_mending")
                    .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC), true);
    }

    /**
     * Heals each tick until the countdown runs out, he is at full health or he dies. Being hit
     * tears it open early (see {@link #hurt}).
     */
    private void mend(ServerLevel level) {
        if (!this.isMending()) return;
        // Decremented before the heal, so mendLeft reaching 0 stops without healing that tick.
        // Full health also ends the mend early.
        if (!this.isAlive() || --this.mendLeft <= 0 || this.getHealth() >= this.getMaxHealth()) {
            stopMending(level, null);
            return;
        }
        this.heal(MEND_RATE);
        // Because mendLeft counts down from 206, this fires every 34 ticks, 6 times in a full
        // mend.
        if (this.mendLeft % 34 == 0)
            this.playSound(HorrorSounds.AMALGAM_MEND.get(), 1.6f,
                    0.85f + this.random.nextFloat() * 0.3f);
    }

    private void stopMending(ServerLevel level, @Nullable Entity tornBy) {
        this.mendLeft = 0;
        this.entityData.set(MENDING, false);
        if (tornBy == null) return;
        this.playSound(HorrorSounds.AMALGAM_MEND_BREAK.get(), 2.4f, 0.9f + this.random.nextFloat() * 0.2f);
        level.sendParticles(ModParticles.BLOOD.get(), this.getX(), this.getY(0.55), this.getZ(),
                40, 1.0, 0.6, 1.0, 0.35);
        // A torn mend readies his swipe and hastens his slam.
        this.swipeIn = 0;
        // The slam cooldown is only shortened, never lengthened, when a mend is torn.
        this.slamIn = Math.min(this.slamIn, 10);
        if (tornBy instanceof ServerPlayer p)
            p.displayClientMessage(Component.translatable("message.binding.amalgam_mend_torn")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    /**
     * Brightness of the mend glow this frame: a heartbeat repeating every {@link #MEND_BEAT}
     * ticks, scaled by the glow's fade.
     */
    public float mendPulse(float partialTick) {
        float glow = Mth.lerp(partialTick, this.mendGlowO, this.mendGlow);
        if (glow <= 0) return 0;
        // Two beats, then a pause.
        float t = (this.tickCount + partialTick) % MEND_BEAT;
        // Two bumps per beat, at ticks 1.5 and 6.5 of each 17-tick cycle, the second one 0.6 as
        // strong.
        float beat = (float) (Math.exp(-(t - 1.5f) * (t - 1.5f) / 2)
                + 0.6 * Math.exp(-(t - 6.5f) * (t - 6.5f) / 3));
        // Never below 35% of the fade. At a bump peak it reaches the full fade.
        return glow * (0.35f + 0.65f * Math.min(1f, beat));
    }

    private void face(Vec3 point, float maxDegrees) {
        double dx = point.x - this.getX(), dz = point.z - this.getZ();
        // A point almost straight above or below him has no usable heading, so it is ignored.
        if (dx * dx + dz * dz < 1e-4) return;
        // Minecraft yaw 0 faces +Z, which matches the forward vector (-sin, 0, cos) used
        // elsewhere.
        float wanted = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;
        float yaw = Mth.approachDegrees(this.getYRot(), wanted, maxDegrees);
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        if (action() == 0) return super.tickHeadTurn(yRot, animStep);
        // During an action the body follows the yaw set by face(), so the head-turn logic cannot
        // drift the body away from where the attack aims.
        yBodyRot = getYRot();
        return animStep;
    }

    // ---- The rider binding ---------------------------------------------------------------

    /**
     * Hangs the held entity from the grip point: on the client from the rendered grip, on the
     * server from the grab motion at the current action tick.
     */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        // The client follows the blended, rendered paw. The server uses the raw grab motion at
        // actionTicks so both agree on where the rider hangs.
        Vec3 grip = this.level().isClientSide
                ? grip(false, 1f, 0, 0)
                : AmalgamMotion.grip(false, 2, actionTicks, true, aim(), 0, 0, tickCount);
        Vec3 holder = AmalgamMotion.toWorld(grip, getX(), getY(), getZ(), this.yBodyRot);
        // Hangs the rider below the grip by HANG of its height: a 1.8-tall player sits 1.116 below
        // the grip point.
        callback.accept(passenger, holder.x, holder.y - passenger.getBbHeight() * HANG, holder.z);
    }

    @Override
    public boolean shouldRiderSit() { return false; }

    /**
     * Refusing every passenger means only the forced startRiding in strike() can mount anything.
     * Forcing skips this check, so nothing can climb on by itself.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) { return false; }

    @Override
    public @Nullable LivingEntity getControllingPassenger() { return null; }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // A rider whose spot is clear stays where it hung instead of being moved to a vanilla
        // dismount spot.
        if (passenger.level() == this.level() && this.level().noCollision(passenger, passenger.getBoundingBox()))
            return passenger.position();
        return super.getDismountLocationForPassenger(passenger);
    }

    // ---- Bookkeeping ---------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        float before = this.getHealth();
        boolean hurt = super.hurt(source, amount);
        if (hurt && this.level() instanceof ServerLevel level) {
            // Counts health actually lost after armor. Only hits whose source entity is living
            // count, which includes the held entity itself.
            if (this.isHolding() && source.getEntity() instanceof LivingEntity)
                this.hurtWhileHolding += Math.max(0, before - this.getHealth());
            // A real hit from an entity (not thorns) tears the mend open.
            if (this.isMending() && amount >= MEND_BREAKER && source.getEntity() != null
                    && !source.is(DamageTypes.THORNS))
                stopMending(level, source.getEntity());
        }
        return hurt;
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide) return;
        this.mendGlowO = this.mendGlow;
        // The fade moves 0.08 per tick, so it takes about 13 ticks to glow fully or go dark.
        this.mendGlow = Mth.approach(this.mendGlow, isMending() ? 1f : 0f, 0.08f);
        if (isMending() && this.isAlive()) {
            for (int i = 0; i < 2; i++) {
                double a = this.random.nextDouble() * Math.PI * 2;
                double out = 1.3 + this.random.nextDouble() * 1.2;
                double x = this.getX() + Math.cos(a) * 1.0, y = this.getY() + 0.4 + this.random.nextDouble() * 1.4,
                        z = this.getZ() + Math.sin(a) * 1.0;
                this.level().addParticle(ModParticles.RITUAL_MOTE.get(), x, y, z,
                        Math.cos(a) * out, (this.random.nextDouble() - 0.3) * 0.9, Math.sin(a) * out);
            }
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (ACTION.equals(key) && this.level().isClientSide) {
            this.actionStart = this.tickCount;
            // Restarts the client's action clock and blend whenever the synced action changes,
            // including a change back to 0.
            this.blendStart = this.tickCount;
            this.blendFrom[0] = this.lastGrip[0];
            this.blendFrom[1] = this.lastGrip[1];
        }
    }

    /** Ticks since the current action started on the client, partial-tick accurate. */
    public float actionTime(float partialTick) {
        return this.tickCount - actionStart + partialTick;
    }

    /**
     * Where a paw is this frame, in model space. For 6 ticks after an action change it eases
     * from the last grip to the new path.
     */
    public Vec3 grip(boolean left, float partialTick, float walk, float walkAmount) {
        int i = left ? 1 : 0;
        Vec3 target = AmalgamMotion.grip(left, action(), actionTime(partialTick), isHolding(), aim(),
                walk, walkAmount, this.tickCount + partialTick);

        // Smoothstep over 6 ticks from the previous grip to the new path. blendFrom is null until
        // a grip has been computed, so no blend happens before that.
        float t = (this.tickCount + partialTick - this.blendStart) / 6f;
        Vec3 out = (t < 1 && this.blendFrom[i] != null)
                ? this.blendFrom[i].lerp(target, t * t * (3 - 2 * t))
                : target;
        this.lastGrip[i] = out;
        return out;
    }

    /** Updates the boss bar: shown to players within 48 blocks until he has been calm for 200 ticks. */
    private void bossBar(ServerLevel level, boolean hunting) {
        // Any target, recent hurt or mend resets the count. The bar hides after 200 calm ticks.
        this.calm = (hunting || this.hurtTime > 0 || this.isMending()) ? 0 : this.calm + 1;
        this.boss.setProgress(this.getHealth() / this.getMaxHealth());
        boolean mending = this.isMending();
        // PINK doubles as the "showing mending" state, so the color and name are rewritten only
        // when mending flips.
        if (mending != (this.boss.getColor() == BossEvent.BossBarColor.PINK)) {
            this.boss.setColor(mending ? BossEvent.BossBarColor.PINK : BossEvent.BossBarColor.RED);
            this.boss.setName(mending
                    ? Component.translatable("boss.binding.amalgam.mending", getDisplayName()).withStyle(ChatFormatting.RED)
                    : getDisplayName().copy().withStyle(ChatFormatting.DARK_RED));
        }
        if (this.tickCount % 10 != 0) return;
        boolean show = this.calm < 200;
        // Copied because removePlayer changes the set being iterated.
        for (ServerPlayer p : List.copyOf(this.boss.getPlayers()))
            if (!show || p.level() != level || p.distanceToSqr(this) > 48 * 48) this.boss.removePlayer(p);
        // Players join within 32 blocks but leave only past 48 blocks, so standing near the
        // edge does not flicker the bar.
        if (show)
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(32)))
                if (p.distanceToSqr(this) < 32 * 32) this.boss.addPlayer(p);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.boss.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        this.boss.setName(getDisplayName().copy().withStyle(ChatFormatting.DARK_RED));
    }

    @Override
    public void die(DamageSource source) {
        LivingEntity held = held(); // taken before super.die can change passengers
        super.die(source);
        if (!this.level().isClientSide && this.dead) {
            // The held entity is released only once the death took hold, using the reference taken
            // before super.die.
            if (held != null) letGo(held);
            this.boss.removeAllPlayers();
            this.entityData.set(ACTION, 0);
        }
    }

    /**
     * Bleeds during the death animation, then bursts and removes itself after
     * {@link #DEATH_TICKS} ticks.
     */
    @Override
    protected void tickDeath() {
        // Counted on both sides so the client can animate the death. Only the server spawns
        // particles and removes the entity.
        this.deathTime++;
        if (!(this.level() instanceof ServerLevel level)) return;
        if (this.deathTime % 3 == 0)
            level.sendParticles(ModParticles.BLOOD.get(), this.getX(), this.getY(0.5), this.getZ(),
                    12, 1.0, 0.5, 1.0, 0.25);
        // The isRemoved guard keeps the burst from firing twice if tickDeath runs again after
        // removal.
        if (this.deathTime >= DEATH_TICKS && !this.isRemoved()) {
            level.sendParticles(ModParticles.BLOOD.get(), this.getX(), this.getY(0.4), this.getZ(),
                    160, 1.3, 0.6, 1.3, 0.5);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.4f, 0.03f, 0.06f), 2.5f),
                    this.getX(), this.getY(0.4), this.getZ(), 60, 1.3, 0.6, 1.3, 0.1);
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    HorrorSounds.AMALGAM_BITE.get(), SoundSource.HOSTILE, 2.0f, 0.5f);
            level.broadcastEntityEvent(this, (byte) 60);
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    // ---- Laws of the body ----------------------------------------------------------------

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected boolean canRide(Entity vehicle) { return false; }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) { return 0; }

    /** Enlarged so the model isn't culled while its limbs reach past the hitbox. */
    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(3, 2.5, 3);
    }

    @Override
    protected SoundEvent getAmbientSound() { return HorrorSounds.AMALGAM_AMBIENT.get(); }
    @Override
    public int getAmbientSoundInterval() { return 120; }
    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return HorrorSounds.AMALGAM_HURT.get(); }
    @Override
    protected SoundEvent getDeathSound() { return HorrorSounds.AMALGAM_DEATH.get(); }
    @Override
    protected float getSoundVolume() { return 2.0f; }
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // A dragging sound instead of footsteps.
        this.playSound(HorrorSounds.AMALGAM_DRAG.get(), 0.7f, 0.85f + this.random.nextFloat() * 0.3f);
    }

    /** Changing dimension releases the held entity. */
    static void onTravel(EntityTravelToDimensionEvent event) {
        Entity e = event.getEntity();
        // Released before the dimension change, so the entity does not arrive still riding him.
        if (!e.level().isClientSide && e.getVehicle() instanceof AmalgamEntity amalgam) amalgam.letGo(e);
    }

    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player p = event.getEntity();
        if (p.getVehicle() instanceof AmalgamEntity amalgam) amalgam.letGo(p);
    }

    /** Dismounts a player riding an Amalgam that is gone, elsewhere or no longer holding them. */
    static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide || !(player.getVehicle() instanceof AmalgamEntity amalgam)) return;

        // Catches a player left mounted after the carry ended, or after he was removed or left the
        // level, and dismounts them.
        if (amalgam.isRemoved() || amalgam.level() != player.level()
                || !amalgam.hasPassenger(player) || !amalgam.isHolding())
            player.stopRiding();
    }
}
