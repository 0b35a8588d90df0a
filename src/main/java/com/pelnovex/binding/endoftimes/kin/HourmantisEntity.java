package com.pelnovex.binding.endoftimes.kin;

import com.pelnovex.binding.registry.ModBlocks;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Hourmantis: a Voidkin stalker with two attacks, both telegraphed by a ring of dust
 * particles on the ground.
 *
 * <ol>
 *   <li><b>Strike.</b> Up close it plants, marks the target's square with a ring, then lunges
 *       and cuts everything inside the ring.
 *   <li><b>Pounce.</b> At range it crouches over the marked square, then leaps toward it and
 *       cuts everything around where it lands.
 *   <li><b>Recover.</b> After either attack it holds still for a moment.
 * </ol>
 *
 * <p>All attacks are driven by the synced {@link #ACTION} byte and server-side tick counters.
 */
public class HourmantisEntity extends Monster {
    // ---- What it is doing, as a byte the synced data can carry.
    /** Idle or stalking. */
    public static final byte NONE = 0;
    /** Planted, drawing the ring before a strike. */
    public static final byte RECKON = 1;
    /** Lunging and cutting. */
    public static final byte STRIKE = 2;
    /** Holding still after an attack. */
    public static final byte RECOVER = 3;
    /** Crouched over the marked square before a pounce. */
    public static final byte CROUCH = 4;
    /** In the air during a pounce. */
    public static final byte POUNCE = 5;

    /** Wind-up before a strike. */
    public static final int RECKON_TICKS = 12;
    /** Length of the strike. */
    public static final int STRIKE_TICKS = 6;
    /** Recovery after an attack. */
    public static final int RECOVER_TICKS = 14;
    /** Crouch before a pounce. */
    public static final int CROUCH_TICKS = 10;
    /** The longest a pounce may run before it lands regardless. */
    public static final int POUNCE_MAX = 24;
    /** Radius of the strike ring. */
    public static final double RING = 1.45;
    /** Horizontal reach of the cut on landing from a pounce. */
    public static final double LANDING = 1.5;

    /** Distance within which it starts a strike. */
    private static final double REACH = 3.4;
    /** Nearest distance at which it may pounce. */
    private static final double POUNCE_NEAR = 5.0;
    /** Farthest distance at which it may pounce. */
    private static final double POUNCE_FAR = 10.0;
    /** How far the marked square may be when the strike lands before it misses. */
    private static final double BLADE_REACH = 4.2;
    private static final int MAX_DROP = 3;

    /** Damage of the strike. */
    public static final float STRIKE_DAMAGE = 7.0f;
    /** Damage of the pounce landing. */
    public static final float POUNCE_DAMAGE = 5.0f;

    // Synced so the renderer can follow the current action.
    private static final EntityDataAccessor<Byte> ACTION =
            SynchedEntityData.defineId(HourmantisEntity.class, EntityDataSerializers.BYTE);

    /** Ticks into the current action, counted on the server. */
    private int actionTicks;
    /** Tick at which {@link #ACTION} last changed, stamped on both sides when it syncs. */
    private int actionStart;
    /** Ticks until the next strike is allowed. */
    private int strikeCooldown = 20;
    /** Ticks until the next pounce is allowed. */
    private int pounceCooldown = 40;
    /** The square the current attack is aimed at. */
    @Nullable
    private Vec3 mark;

    public HourmantisEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 28.0)
                .add(Attributes.ARMOR, 3.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(Attributes.SAFE_FALL_DISTANCE, 5.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every new entity starts idle.
        builder.define(ACTION, NONE);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new StalkGoal());
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.75));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public byte action() {
        return this.entityData.get(ACTION);
    }

    public boolean acting() {
        return action() != NONE;
    }

    /** Ticks into the current action, with partial tick, for the renderer. */
    public float actionTime(float partialTick) {
        // Both sides stamp actionStart when ACTION syncs, so this counts from the same change on
        // client and server, even though actionTicks exists only on the server.
        return (this.tickCount - this.actionStart) + partialTick;
    }

    private void begin(byte action) {
        this.entityData.set(ACTION, action);
        this.actionTicks = 0;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (ACTION.equals(key)) {
            // Runs on client and server alike, so both measure the action from the same point.
            this.actionStart = this.tickCount;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // AI timing and fading run only on the server and only while alive.
        if (this.level().isClientSide || !this.isAlive()) {
            return;
        }

        // Every two seconds, fade away if a gate is nearby.
        if (this.tickCount % 40 == 0 && Voidkin.gateNear(this.level(), this.position())) {
            Voidkin.fade(this);
        }

    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) this.level();
        LivingEntity target = this.getTarget();

        // Cooldowns tick down every AI step, including while an action runs.
        if (this.strikeCooldown > 0) {
            this.strikeCooldown--;
        }
        if (this.pounceCooldown > 0) {
            this.pounceCooldown--;
        }

        byte action = action();
        // The counter runs only during an action. begin() resets it to zero.
        if (action != NONE) {
            this.actionTicks++;
        }

        switch (action) {
            case NONE -> {
                // It needs line of sight to start an attack. Once an action has begun, it no
                // longer checks.
                if (target != null && Voidkin.prey(target, this) && this.getSensing().hasLineOfSight(target)) {
                    choose(level, target);
                }
            }
            case RECKON -> {
                // Planted: turning is allowed, walking is not.
                hold();
                if (this.mark != null) {
                    face(this.mark, 40.0f);
                }
                // With the counter stepping by 3, t reaches 0.25, 0.5, 0.75 and 1.0. The last ring
                // is drawn on the same tick the strike begins.
                if (this.actionTicks % 3 == 0 && this.mark != null) {
                    ring(level, this.mark, this.actionTicks / (float) RECKON_TICKS);
                }
                if (this.actionTicks >= RECKON_TICKS) {
                    strikeBegin(level);
                }
            }
            case STRIKE -> {
                // The cut lands on the second tick of STRIKE, after the lunge has had a tick to
                // carry it forward. It is measured against the mark, not against where the target
                // is now.
                if (this.actionTicks == 2 && this.mark != null) {
                    strikeLand(level);
                }
                if (this.actionTicks >= STRIKE_TICKS) {
                    begin(RECOVER);
                }
            }
            case RECOVER -> {
                hold();
                if (this.actionTicks >= RECOVER_TICKS) {
                    begin(NONE);
                    // The strike cooldown is set only once recovery ends, to 16–27 ticks. It is
                    // set even after a pounce, replacing whatever was left.
                    this.strikeCooldown = 16 + this.random.nextInt(12);
                }
            }
            case CROUCH -> {
                hold();
                if (this.mark != null) {
                    face(this.mark, 40.0f);
                }
                if (this.actionTicks >= CROUCH_TICKS) {
                    leap(level);
                }
            }
            case POUNCE -> {
                // It steers only during the first 7 ticks of the leap.
                if (this.mark != null && this.actionTicks < 8) {
                    face(this.mark, 20.0f);
                }
                // The 3-tick floor keeps it from landing on the take-off tick while it still
                // counts as on the ground. POUNCE_MAX ends the leap after 24 ticks even if it
                // never touches down.
                if ((this.actionTicks >= 3 && this.onGround()) || this.actionTicks >= POUNCE_MAX) {
                    land(level);
                }
            }
            // An unknown action byte falls back to NONE.
            default -> begin(NONE);
        }

    }

    /** Picks a strike when close, or occasionally a pounce at range, and marks the target's square. */
    private void choose(ServerLevel level, LivingEntity target) {
        double dist = this.distanceTo(target);
        // Strike wins whenever it is in reach and ready. Otherwise a pounce has a 1 in 12 chance
        // per tick while every other condition holds.
        if (dist <= REACH && this.strikeCooldown <= 0 && this.onGround()) {
            // Mark the target's square now; moving afterwards does not move the mark.
            this.mark = standing(target);
            if (this.mark == null) {
                return;
            }
            begin(RECKON);
            this.getNavigation().stop();
            this.playSound(VoidkinSounds.HOURMANTIS_RECKON.get(), 1.0f, 0.95f + this.random.nextFloat() * 0.1f);
            ring(level, this.mark, 0.0f);
        } else if (dist >= POUNCE_NEAR && dist <= POUNCE_FAR && this.pounceCooldown <= 0 && this.onGround()
                && Math.abs(target.getY() - this.getY()) < 2.5 && this.random.nextInt(12) == 0) {
            // Only pounce when there is ground all the way to the mark.
            Vec3 at = standing(target);
            // Without ground under the mark, or along the way to it, no attack starts and the
            // check runs again next tick.
            if (at == null || !groundAlong(at)) {
                return;
            }
            this.mark = at;
            begin(CROUCH);
            this.getNavigation().stop();
            this.playSound(VoidkinSounds.HOURMANTIS_CROUCH.get(), 1.0f, 0.95f + this.random.nextFloat() * 0.1f);
            ring(level, this.mark, 0.0f);
        }
    }

    /** The square a target is standing on, or the ground under it if airborne, or null. */
    @Nullable
    private Vec3 standing(LivingEntity target) {
        // Returns null when Voidkin.groundUnder finds nothing. Every caller then starts no attack.
        return target.onGround() ? target.position() : Voidkin.groundUnder(this.level(), target.position(), 3);
    }

    /** Whether there is ground below every sampled point, one per block, on the way to {@code to}. */
    private boolean groundAlong(Vec3 to) {
        Vec3 from = this.position();
        // For example, a horizontal distance of 7.3 gives 8 samples at 1/8, 2/8 … 1 of the way.
        // The start point is never tested and the end point always is. At zero distance n is 1, so
        // the end is still checked.
        double h = Math.sqrt(Mth.square(to.x - from.x) + Mth.square(to.z - from.z));
        int n = Math.max(1, Mth.ceil(h));
        // Samples start half a block above the higher of the two ends, so a drop on either side is
        // looked for from the same height.
        double y = Math.max(from.y, to.y) + 0.5;
        for (int i = 1; i <= n; i++) {
            double f = i / (double) n;
            if (!Voidkin.groundBelow(this.level(), BlockPos.containing(Mth.lerp(f, from.x, to.x), y, Mth.lerp(f, from.z, to.z)), 6)) {
                return false;
            }
        }
        return true;
    }

    private void hold() {
        this.getNavigation().stop();
        // Bleed horizontal speed, keep falling speed.
        Vec3 v = this.getDeltaMovement();
        // Halving each tick stops sliding within a few ticks without cancelling gravity.
        this.setDeltaMovement(v.x * 0.5, v.y, v.z * 0.5);
    }

    /** Turn toward a point by at most {@code maxTurn} degrees, body and head together. */
    private void face(Vec3 at, float maxTurn) {
        double dx = at.x - this.getX();
        double dz = at.z - this.getZ();
        // Within 0.01 blocks the heading is undefined, so it keeps its current rotation.
        if (dx * dx + dz * dz < 1.0e-4) {
            return;
        }
        // atan2 gives the angle from +X. Subtracting 90 turns it into yaw, where 0 faces +Z.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        this.setYRot(Mth.approachDegrees(this.getYRot(), yaw, maxTurn));
        this.yBodyRot = this.getYRot();
        this.yHeadRot = this.getYRot();
    }

    // ---- Strike: reckon, lunge into the cut, recover. -------------------------------

    private void strikeBegin(ServerLevel level) {
        // Lunge toward the mark, if there is ground along the way.
        begin(STRIKE);
        if (this.mark == null) {
            return;
        }
        Vec3 to = new Vec3(this.mark.x - this.getX(), 0.0, this.mark.z - this.getZ());
        double d = to.length();
        if (d > 1.1) {
            // It stops 1.1 short of the mark and lunges at most 2.4. At d = 3.4, go is 2.3 and the
            // push is 2.3 × 0.46 ≈ 1.06 per tick. If the end of the lunge has no ground, it
            // strikes in place.
            double go = Math.min(d - 1.1, 2.4);
            Vec3 dir = to.scale(1.0 / d);
            if (groundAlong(this.position().add(dir.scale(go)))) {
                this.setDeltaMovement(dir.x * go * 0.46, this.getDeltaMovement().y, dir.z * go * 0.46);
                this.hasImpulse = true;
            }
        }
        this.playSound(VoidkinSounds.HOURMANTIS_STRIKE.get(), 1.1f, 0.95f + this.random.nextFloat() * 0.1f);
    }

    private void strikeLand(ServerLevel level) {
        Vec3 m = this.mark;
        // Compared as squares: 4.2 blocks is 17.64.
        if (Mth.square(m.x - this.getX()) + Mth.square(m.z - this.getZ()) > Mth.square(BLADE_REACH)) {
            // The mark is out of reach: the cut hits only air.
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, this.getX() + (m.x - this.getX()) * 0.3,
                    this.getY() + 0.9, this.getZ() + (m.z - this.getZ()) * 0.3, 1, 0.2, 0.1, 0.2, 0.0);
            return;
        }
        // The box runs from 0.5 below the mark to 2.4 above it, so victims on a slightly different
        // level are still caught.
        AABB box = new AABB(m.x - RING, m.y - 0.5, m.z - RING, m.x + RING, m.y + 2.4, m.z + RING);
        for (LivingEntity victim : Voidkin.struck(this, box)) {
            Vec3 c = victim.position();
            // The box only pre-filters. The real test is a horizontal circle of RING plus half the
            // victim's width, so a victim whose edge reaches into the ring is still cut.
            if (Mth.square(c.x - m.x) + Mth.square(c.z - m.z) > Mth.square(RING + victim.getBbWidth() * 0.5)) {
                continue;
            }
            if (!this.hasLineOfSight(victim)) {
                continue;
            }
            cut(victim, STRIKE_DAMAGE, 0.25);
        }
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, m.x, m.y + 0.9, m.z, 2, 0.5, 0.2, 0.5, 0.0);
        ring(level, m, 1.0f);
    }

    /** Deals a hit with knockback away from this mob and applies post-attack enchantment effects. */
    private void cut(LivingEntity victim, float amount, double knock) {
        DamageSource source = this.damageSources().mobAttack(this);
        // If the hit is refused, there is no knockback and no enchantment effect.
        if (!victim.hurt(source, amount)) {
            return;
        }
        double dx = victim.getX() - this.getX();
        double dz = victim.getZ() - this.getZ();
        // The direction is negated because knockback pushes opposite to the vector it is given.
        // The result drives the victim away from this mob.
        victim.knockback(knock, -dx, -dz);
        if (victim instanceof ServerPlayer player) {
            // Marks the player so the server sends the new velocity to that player's client.
            player.hurtMarked = true;
        }
        if (this.level() instanceof ServerLevel level) {
            EnchantmentHelper.doPostAttackEffects(level, victim, source);
        }
    }

    /** Draws the ring around {@code at}, shifting from violet to gold as {@code t} goes to 1. */
    private void ring(ServerLevel level, Vec3 at, float t) {
        // Colour stops changing at t = 1, but particle size keeps growing with t: 0.9 at 0 and 1.3
        // at 1.
        Vector3f from = new Vector3f(Voidkin.VIOLET).lerp(Voidkin.GOLD, Math.min(1.0f, t));
        Vector3f to = new Vector3f(Voidkin.GOLD);
        DustColorTransitionOptions dust = new DustColorTransitionOptions(from, to, 0.9f + 0.4f * t);
        for (int k = 0; k < 12; k++) {
            // Twelve points, 30 degrees apart, starting at -Z.
            double a = k * Math.PI / 6.0;
            level.sendParticles(dust, at.x + Math.sin(a) * RING, at.y + 0.08, at.z - Math.cos(a) * RING,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    // ---- Pounce: leap toward the marked square. --------------------------------------

    private void leap(ServerLevel level) {
        begin(POUNCE);
        if (this.mark == null) {
            return;
        }
        Vec3 to = this.mark.subtract(this.position());
        double h = Math.sqrt(to.x * to.x + to.z * to.z);
        // Horizontal speed scales with distance, vertical with the height difference; both clamped.
        double speed = Mth.clamp(h / POUNCE_NEAR, 0.25, 2.1);
        // Lift is 0.48 plus 0.07 per block the mark sits higher. A mark 2 blocks up gives 0.62.
        // The result is kept within 0.36 to 0.8.
        double up = Mth.clamp(0.48 + to.y * 0.07, 0.36, 0.8);
        // With the mark straight above or below, the leap goes straight up with no horizontal
        // push.
        Vec3 dir = h > 1.0e-4 ? new Vec3(to.x / h, 0.0, to.z / h) : Vec3.ZERO;
        this.setDeltaMovement(dir.x * speed, up, dir.z * speed);
        this.hasImpulse = true;
        this.playSound(VoidkinSounds.HOURMANTIS_LEAP.get(), 1.0f, 0.95f + this.random.nextFloat() * 0.1f);
    }

    private void land(ServerLevel level) {
        // Cuts around where it actually landed, not around the mark.
        Vec3 at = this.position();
        AABB box = this.getBoundingBox().inflate(LANDING, 0.5, LANDING);
        for (LivingEntity victim : Voidkin.struck(this, box)) {
            if (Mth.square(victim.getX() - at.x) + Mth.square(victim.getZ() - at.z)
                    > Mth.square(LANDING + victim.getBbWidth() * 0.5)) {
                continue;
            }
            if (!this.hasLineOfSight(victim)) {
                continue;
            }
            cut(victim, POUNCE_DAMAGE, 0.15);
        }
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y + 0.6, at.z, 1, 0.3, 0.1, 0.3, 0.0);

        // Recovery after a pounce is shorter than after a strike.
        begin(RECOVER);
        // Starting the counter at 4 makes a pounce's recovery last 10 ticks instead of the full
        // 14, because RECOVER ends once the counter reaches RECOVER_TICKS.
        this.actionTicks = RECOVER_TICKS - 10;
        // A pounce cooldown of 80–139 ticks.
        this.pounceCooldown = 80 + this.random.nextInt(60);
        // Keep it from striking straight after landing.
        this.strikeCooldown = Math.max(this.strikeCooldown, 10);
    }

    /** Walks toward the target while not acting, and stops when close. */
    class StalkGoal extends Goal {
        private int repath;

        StalkGoal() {
            // Holding MOVE and LOOK keeps the stroll and look goals from running while it has
            // prey.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = HourmantisEntity.this.getTarget();
            return target != null && Voidkin.prey(target, HourmantisEntity.this);
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void stop() {
            HourmantisEntity.this.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = HourmantisEntity.this.getTarget();
            if (target == null) {
                return;
            }
            // During an action the goal stays active but does nothing, so the action's own
            // movement is not overridden.
            if (HourmantisEntity.this.acting()) {
                return;
            }
            HourmantisEntity.this.getLookControl().setLookAt(target, 30.0f, 30.0f);
            double d = HourmantisEntity.this.distanceToSqr(target);
            // Stop within 2.4 blocks.
            if (d < 5.76) {
                HourmantisEntity.this.getNavigation().stop();
                return;
            }
            // It re-paths every 4–8 ticks. Within 12 blocks (144 squared) it moves faster, at
            // 1.15.
            if (--this.repath <= 0) {
                this.repath = 4 + HourmantisEntity.this.random.nextInt(5);
                HourmantisEntity.this.getNavigation().moveTo(target, d > 144.0 ? 1.0 : 1.15);
            }
        }
    }

    // ---- Spawning, damage, drops and sounds. -----------------------------------------

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        // Only natural spawns are reported to VoidkinSpawns.
        if (spawnType == MobSpawnType.NATURAL) {
            VoidkinSpawns.spawned(VoidkinSpawns.Kind.HOURMANTIS);
        }
        return super.finalizeSpawn(level, difficulty, spawnType, data);
    }

    /**
     * Returning false means the vanilla melee path never deals damage.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        // All damage goes through cut().
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Other Voidkin cannot hurt it.
        if (Voidkin.kin(source.getEntity()) && source.getEntity() != this) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        // No block is preferred, so strolling has no bias toward any spot.
        return 0.0f;
    }

    @Override
    public int getMaxFallDistance() {
        // Pathing never plans a drop of more than 3 blocks, whatever the base value is.
        return Math.min(super.getMaxFallDistance(), 3);
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Adds glass shards to event 60. The parent still handles the event afterwards.
        if (id == 60) {
            BlockParticleOption shard = new BlockParticleOption(ParticleTypes.BLOCK, ModBlocks.VOID_GLASS.get().defaultBlockState());
            for (int i = 0; i < 40; i++) {
                level().addParticle(shard,
                        this.getRandomX(0.8),
                        this.getY() + this.random.nextDouble() * this.getBbHeight(),
                        this.getRandomZ(0.8),
                        (this.random.nextDouble() - 0.5) * 0.3,
                        this.random.nextDouble() * 0.25,
                        (this.random.nextDouble() - 0.5) * 0.3);
            }
        }
        super.handleEntityEvent(id);
    }

    @Override
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float offsetY) {
        return Voidkin.drop(this, stack, offsetY);
    }

    @Override
    protected void dropExperience(@Nullable Entity attacker) {
        if (this.level() instanceof ServerLevel level) {
            Voidkin.dropExperience(this, this.getExperienceReward(level, attacker), attacker, this.lastHurtByPlayer, this.lastHurtByPlayerTime);
        }
    }

    @Override
    protected SoundEvent getAmbientSound() { return VoidkinSounds.HOURMANTIS_AMBIENT.get(); }

    @Override
    public int getAmbientSoundInterval() { return 140; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return VoidkinSounds.HOURMANTIS_HURT.get(); }

    @Override
    protected SoundEvent getDeathSound() { return VoidkinSounds.HOURMANTIS_DEATH.get(); }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(VoidkinSounds.HOURMANTIS_STEP.get(), 0.3f, 0.9f + this.random.nextFloat() * 0.3f);
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.HOSTILE;
    }

    /** A one-line summary of the current AI state. */
    String describe() {
        return String.format("action %d (%d ticks), strike in %d, pounce in %d, target %s, mark %s",
                action(), this.actionTicks, this.strikeCooldown, this.pounceCooldown,
                this.getTarget() == null ? "none" : this.getTarget().getName().getString(),
                this.mark == null ? "none" : String.format("%.1f %.1f %.1f", this.mark.x, this.mark.y, this.mark.z));
    }

    /** Starts a strike or a pounce on the current target right away, ignoring cooldowns and range. */
    boolean forceAttack(boolean pounce) {
        LivingEntity target = this.getTarget();
        if (target == null || acting() || !(level() instanceof ServerLevel level)) {
            return false;
        }
        this.mark = standing(target);
        if (this.mark == null) {
            return false;
        }
        this.getNavigation().stop();
        if (pounce) {
            begin(CROUCH);
            this.playSound(VoidkinSounds.HOURMANTIS_CROUCH.get(), 1.0f, 1.0f);
        } else {
            begin(RECKON);
            this.playSound(VoidkinSounds.HOURMANTIS_RECKON.get(), 1.0f, 1.0f);
        }
        ring(level, this.mark, 0.0f);
        return true;
    }
}
