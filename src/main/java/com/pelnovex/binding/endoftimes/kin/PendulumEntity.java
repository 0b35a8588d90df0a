/*
 * A boss mob whose server-side AI runs as a small state machine keyed by a synced action byte, so
 * clients can time the model's animation from when that byte last changed. Each AI step ticks the
 * cooldowns, advances the action counter and dispatches on the current action; while idle,
 * choose() starts a return to the Echo, the slam sequence or the leaving of a new Echo. The Echo
 * is linked only by its UUID and is looked up again each time it is needed, and the link is
 * dropped when the Echo is gone, spent, broken or faded. The slam runs TOLL_TELL, then TOLL, then
 * RECOVER and back to NONE. Of this state, only the return count is saved.
 */
package com.pelnovex.binding.endoftimes.kin;

import com.pelnovex.binding.registry.ModBlocks;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
 * PENDULUM — a Voidkin boss. It can leave an Echo holding its current health and later return to it,
 * and it slams the ground around itself (TOLL) when its target comes close.
 */
public class PendulumEntity extends Monster {

    // -- Tuning ---------------------------------------------------------

    public static final int KEEP_TICKS = 20;
    /** The tick within KEEP at which it leaves its Echo. */
    public static final int KEEP_AT = 10;
    /**
     * Length of the pull toward the Echo. The teleport happens on the step where actionTicks
     * reaches this value, which is the 30th step after choose() began RETURN.
     */
    public static final int RETURN_TICKS = 30;
    /** How long the tell before the slam lasts. */
    public static final int TOLL_TELL_TICKS = 18;
    /** Length of the slam itself; it lands on its second tick. */
    public static final int TOLL_TICKS = 6;
    /** After the slam, it stands still this long. */
    public static final int RECOVER_TICKS = 20;
    /** How long it reels after its Echo is broken. */
    public static final int REEL_TICKS = 40;

    /**
     * Target distance at which choose() starts the tell. It is kept below TOLL_RANGE, so a target
     * that starts inside reach is still hit unless it backs off by more than about half a block
     * plus half its width.
     */
    public static final double TOLL_REACH = 3.0;
    /**
     * Horizontal radius of the slam, measured from this mob's position to the victim's position
     * and widened by half the victim's width. It also sets the horizontal inflation of the search
     * box.
     */
    public static final double TOLL_RANGE = 3.5;
    public static final float TOLL_DAMAGE = 10.0f;
    /**
     * Slowness lasts 40 ticks. Amplifier 1 in TOLL_SLOW_LEVEL is effect level II.
     */
    public static final int TOLL_SLOW_TICKS = 40;
    public static final int TOLL_SLOW_LEVEL = 1;

    /** Only leaves an Echo at or above this share of its health. */
    public static final float KEEP_MIN = 0.5f;
    /** At or below this share of its health it returns to the Echo. */
    public static final float RETURN_AT = 0.5f;
    /** The Echo must hold at least this share of max health more than it has now. */
    public static final float RETURN_GAIN = 0.15f;
    /** Damage multiplier while it reels. */
    public static final float REEL_HURT = 1.5f;
    /** How many times it may return to an Echo. */
    public static final int MAX_RETURNS = 2;

    /**
     * Greatest target distance at which choose() will leave an Echo.
     */
    private static final double KEEP_RANGE = 16.0;
    /**
     * Radius of the boss bar audience, always compared as a square (576).
     */
    private static final double BAR_RANGE = 24.0;

    /** Action ids, synced so the model can read the current phase. */
    public static final byte NONE = 0;
    public static final byte KEEP = 1;
    public static final byte RETURN = 2;
    public static final byte TOLL_TELL = 3;
    public static final byte TOLL = 4;
    public static final byte RECOVER = 5;
    /**
     * Nothing in choose() or force() starts REEL; only echoBroken() enters it.
     */
    public static final byte REEL = 6;

    /**
     * Written only through begin() on the server and read through action() on either side. A
     * change of value runs onSyncedDataUpdated, which restarts the model's clock.
     */
    private static final EntityDataAccessor<Byte> ACTION =
            SynchedEntityData.defineId(PendulumEntity.class, EntityDataSerializers.BYTE);

    /**
     * Its audience is managed by bossBar() and emptied on removal, on removal from the level and
     * on death.
     */
    private final ServerBossEvent bar = new ServerBossEvent(
            Component.translatable("entity.binding.pendulum"), BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * Server-side count of AI steps spent in the current action, reset to 0 by begin(). Because it
     * is incremented before the dispatch, the first step after an action starts sees 1.
     */
    private int actionTicks;
    /**
     * Starts at 20, so no slam can begin in the first 20 AI steps. It falls every step, with or
     * without a target.
     */
    private int tollCooldown = 20;
    /**
     * Only counts down while there is a target, so the Echo timer runs only in combat.
     */
    private int keepCooldown = 40;
    /**
     * Completed returns, capped against MAX_RETURNS in choose() and stored in the save data under
     * "Returns".
     */
    private int returns;
    /**
     * Not written to the save data. echo() clears it once the entity can no longer be resolved as
     * a live Echo.
     */
    @Nullable private UUID echoId;
    /** Tick at which the current action began, as seen on this side; the model animates from it. */
    private int actionStart;

    public PendulumEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 30;
    }

    /**
     * A knockback resistance of 0.9 cuts ordinary knockback to a tenth. A step height of 1 lets it
     * walk up full blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The default NONE means both sides start idle before any update arrives.
        builder.define(ACTION, NONE);
    }

    /**
     * StalkGoal holds MOVE and LOOK at priority 2, so while it runs it outranks the stroll and
     * look goals below it, which use the same flags. Targeting prefers whoever hurt it and alerts
     * others, then falls back to the nearest player it must be able to see.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new StalkGoal());
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Reads the synced value, so the model and the goals get the same answer on client and server.
     */
    public byte action() {
        return entityData.get(ACTION);
    }

    public boolean acting() {
        return action() != NONE;
    }

    /** Ticks since the current action began, for the model. */
    public float actionTime(float partialTick) {
        // For example, if the action changed at tickCount 100 and a frame renders at tickCount 104
        // with partialTick 0.5, this returns 4.5.
        return tickCount - actionStart + partialTick;
    }

    /**
     * actionStart is not set here. It is set by the sync callback, which also runs on the server
     * when set() changes the value.
     */
    private void begin(byte action) {
        entityData.set(ACTION, action);
        actionTicks = 0;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // SynchedEntityData only reports a change of value, so calling begin() with the current
        // action leaves actionStart where it was.
        if (ACTION.equals(key)) {
            actionStart = tickCount;
        }
    }

    // -- AI ---------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Every 40 ticks, fade away if a gate is near.
        if (!level().isClientSide && isAlive() && tickCount % 40 == 0 && Voidkin.gateNear(level(), position())) {
            Voidkin.fade(this);
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) level();
        LivingEntity target = getTarget();

        if (tollCooldown > 0) {
            tollCooldown--;
        }
        if (keepCooldown > 0 && target != null) {
            keepCooldown--;
        }
        // Incrementing before the switch means an action begun inside choose() during this step is
        // first handled next step, with actionTicks at 1.
        if (action() != NONE) {
            actionTicks++;
        }

        // Every active case calls hold() first, so the mob stands still for the whole action.
        switch (action()) {
            case NONE -> choose(level, target);
            case KEEP -> {
                hold();
                // An exact match leaves the Echo once, halfway through KEEP, even though the case
                // runs on every step until KEEP_TICKS.
                if (actionTicks == KEEP_AT) {
                    leaveEcho(level);
                }
                if (actionTicks >= KEEP_TICKS) {
                    begin(NONE);
                }
            }
            case RETURN -> {
                hold();
                PendulumEchoEntity echo = echo(level);
                if (echo == null) {
                    begin(NONE); // lost the Echo mid-pull
                } else if (actionTicks >= RETURN_TICKS) {
                    goBack(level, echo);
                } else {
                    drawnTo(level, echo);
                }
            }
            case TOLL_TELL -> {
                hold();
                if (target != null) {
                    // Turns at most 12 degrees per step toward the target during the tell. A
                    // target circling quickly can get ahead of its facing.
                    face(target.position(), 12.0f);
                }
                if (actionTicks >= TOLL_TELL_TICKS) {
                    // The toll sound plays as TOLL begins, two steps before tollLand() deals the
                    // damage.
                    begin(TOLL);
                    playSound(VoidkinSounds.PENDULUM_TOLL.get(), 1.6f, 0.95f + random.nextFloat() * 0.1f);
                }
            }
            case TOLL -> {
                hold();
                if (actionTicks == 2) {
                    tollLand(level);
                }
                if (actionTicks >= TOLL_TICKS) {
                    begin(RECOVER);
                }
            }
            case RECOVER -> {
                hold();
                if (actionTicks >= RECOVER_TICKS) {
                    begin(NONE);
                    // nextInt(20) gives 0 to 19, so the next tell is 24 to 43 steps away. It is
                    // set only after recovery, so the tell, slam and recovery do not count against
                    // it.
                    tollCooldown = 24 + random.nextInt(20);
                }
            }
            case REEL -> {
                hold();
                if (actionTicks >= REEL_TICKS) {
                    begin(NONE);
                }
            }
            // Resets any id outside the known set back to idle.
            default -> begin(NONE); // unknown id
        }

        // Runs after the dispatch so the progress reflects this step's health, including a heal
        // from goBack().
        bossBar(level);
    }

    /**
     * The return check comes before the target check, so it can go back to its Echo with no target
     * at all. The slam is checked before the Echo, so it wins when both qualify.
     */
    private void choose(ServerLevel level, @Nullable LivingEntity target) {
        PendulumEchoEntity echo = echo(level);
        float max = getMaxHealth();

        // Low on health, with returns left and an Echo worth enough more: go back to it.
        if (echo != null && returns < MAX_RETURNS && getHealth() <= max * RETURN_AT
                && echo.kept() >= getHealth() + max * RETURN_GAIN) {
            begin(RETURN);
            getNavigation().stop();
            playSound(VoidkinSounds.PENDULUM_RETURN.get(), 1.6f, 1.0f);
            return;
        }

        // Only a target that counts as prey and is in direct sight starts an attack. Otherwise it
        // stays idle and StalkGoal keeps closing in.
        if (target == null || !Voidkin.prey(target, this) || !getSensing().hasLineOfSight(target)) {
            return;
        }
        // Measured between the two entity positions in three dimensions.
        double d = distanceTo(target);

        if (d <= TOLL_REACH && tollCooldown <= 0 && onGround()) {
            begin(TOLL_TELL);
            getNavigation().stop();
            playSound(VoidkinSounds.PENDULUM_TOLL_TELL.get(), 1.4f, 0.95f + random.nextFloat() * 0.1f);
        } else if (echo == null && keepCooldown <= 0 && getHealth() >= max * KEEP_MIN
                && d <= KEEP_RANGE && d > 2.0 && onGround()) {
            // Leaving an Echo also needs no current Echo, an expired cooldown, at least half
            // health (50 of 100 still qualifies), the target between 2 and 16 blocks away, and
            // solid ground.
            begin(KEEP);
            getNavigation().stop();
            playSound(VoidkinSounds.PENDULUM_KEEP.get(), 1.6f, 1.0f);
        }
    }

    /**
     * Horizontal speed is cut to 40% each step (0.2, then 0.08, then 0.032), while vertical speed
     * is left alone so it still falls or lands normally.
     */
    private void hold() {
        getNavigation().stop();
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * 0.4, v.y, v.z * 0.4);
    }

    /**
     * Turns the yaw toward a point on the horizontal plane only. Body and head rotations are
     * copied from the new yaw so they do not lag behind it.
     */
    private void face(Vec3 at, float maxTurn) {
        double dx = at.x - getX();
        double dz = at.z - getZ();
        // If the point is within 0.01 blocks horizontally the direction is meaningless, so the
        // facing is left unchanged.
        if (dx * dx + dz * dz < 1.0e-4) {
            return;
        }
        // Converts atan2 from radians to degrees and subtracts 90 to match the game's yaw, where 0
        // faces +z. A target due +z gives atan2 = 90°, so yaw = 0.
        float yaw = (float) (Mth.atan2(dz, dx) * 57.295776f) - 90.0f;
        setYRot(Mth.approachDegrees(getYRot(), yaw, maxTurn));
        yBodyRot = getYRot();
        yHeadRot = getYRot();
    }

    // -- Echoes -----------------------------------------------------------

    @Nullable
    PendulumEchoEntity echo(ServerLevel level) {
        if (echoId == null) {
            return null;
        }
        if (level.getEntity(echoId) instanceof PendulumEchoEntity echo && echo.isAlive()) {
            return echo;
        }
        echoId = null;
        return null;
    }

    /**
     * Returns false whenever no Echo is linked, since equals() with a null argument is false.
     */
    boolean owns(PendulumEchoEntity echo) {
        return echo.getUUID().equals(echoId);
    }

    /**
     * If create() returns null, the call does nothing: no Echo, no link and no particles. The Echo
     * stands at its feet, faces its body yaw and records its health at this moment.
     */
    private void leaveEcho(ServerLevel level) {
        PendulumEchoEntity echo = VoidkinEntities.PENDULUM_ECHO.get().create(level);
        if (echo == null) {
            return;
        }
        echo.moveTo(getX(), getY(), getZ(), yBodyRot, 0.0f);
        echo.keep(this, getHealth());
        level.addFreshEntity(echo);
        // The link is set only after the Echo has been added to the level.
        echoId = echo.getUUID();

        // A ring of dust marks where the Echo stands.
        Vec3 c = position();
        DustColorTransitionOptions dust = new DustColorTransitionOptions(Voidkin.GOLD, Voidkin.VIOLET, 1.1f);
        // Twelve motes 30 degrees apart (PI/6) on a ring of radius 1.1, just above its feet.
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6.0;
            level.sendParticles(dust, c.x + Math.sin(a) * 1.1, c.y + 0.1, c.z - Math.cos(a) * 1.1, 1, 0, 0, 0, 0);
        }
    }

    private void drawnTo(ServerLevel level, PendulumEchoEntity echo) {
        // Brightness rises with the pull. At step 15 of 30 it is 0.5, and it is capped at 1.
        echo.brighten(Math.min(1.0f, actionTicks / (float) RETURN_TICKS));
        // Motes are sent only on even steps, halving the particle packets.
        if (actionTicks % 2 != 0) {
            return;
        }
        Vec3 from = getBoundingBox().getCenter();
        Vec3 to = echo.getBoundingBox().getCenter();
        DustColorTransitionOptions dust = new DustColorTransitionOptions(
                Voidkin.VIOLET, new Vector3f(0.8f, 0.85f, 1.0f), 0.9f);
        for (int k = 0; k < 6; k++) {
            // Six motes are spaced evenly along the line, and all shift forward by 0.3/6 of its
            // length every two steps, wrapping at the end. At step 2, mote 0 sits at 0.05 and mote
            // 5 at about 0.88, measured from this mob toward the Echo.
            double f = ((k + actionTicks * 0.15) % 6) / 6.0;
            Vec3 p = from.lerp(to, f);
            level.sendParticles(dust, p.x, p.y, p.z, 1, 0.08, 0.08, 0.08, 0);
        }
    }

    /**
     * The burst is sent from the old spot before the teleport.
     */
    private void goBack(ServerLevel level, PendulumEchoEntity echo) {
        Vec3 from = getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, from.x, from.y, from.z, 30, 0.4, 1.0, 0.4, 0.1);

        teleportTo(echo.getX(), echo.getY(), echo.getZ());
        setYRot(echo.getYRot());
        yBodyRot = yHeadRot = echo.getYRot();
        setDeltaMovement(Vec3.ZERO);
        // Clears the fall distance built up before the jump, so the teleport does not end in fall
        // damage.
        fallDistance = 0.0f;
        // Taking the larger value means a return never lowers its health, even when forced with a
        // weaker Echo.
        setHealth(Math.max(getHealth(), echo.kept()));

        // The Echo is spent and unlinked in the same step, so echo() cannot find it again.
        echo.spend(level);
        echoId = null;
        returns++;
        // The next Echo waits 200 to 259 steps of combat.
        keepCooldown = 200 + random.nextInt(60);
        begin(NONE);
    }

    /**
     * Drops the link. If the mob is still alive it reels for REEL_TICKS, taking extra damage in
     * hurt(), and waits 300 to 399 combat steps before it can leave another Echo.
     */
    void echoBroken() {
        echoId = null;
        if (isAlive()) {
            begin(REEL);
            getNavigation().stop();
            playSound(VoidkinSounds.PENDULUM_REEL.get(), 1.5f, 1.0f);
            keepCooldown = 300 + random.nextInt(100);
        }
    }

    /**
     * Only a RETURN in progress is cancelled. Any other action carries on, and the next Echo waits
     * 60 to 119 combat steps.
     */
    void echoFaded() {
        echoId = null;
        if (action() == RETURN) {
            begin(NONE);
        }
        keepCooldown = 60 + random.nextInt(60);
    }

    // -- Toll -------------------------------------------------------------

    /** Where the slam lands: hits everything around it within TOLL_RANGE that it can see. */
    private void tollLand(ServerLevel level) {
        Vec3 c = position();
        // A coarse candidate box 3.5 blocks out sideways and 0.5 blocks vertically. The exact
        // circle and height window are applied in the loop.
        AABB box = getBoundingBox().inflate(TOLL_RANGE, 0.5, TOLL_RANGE);
        // Radius and height are measured from its own position.
        for (LivingEntity victim : Voidkin.struck(this, box)) {
            double dx = victim.getX() - c.x;
            double dz = victim.getZ() - c.z;
            // A player 0.6 wide is hit up to 3.8 blocks away horizontally, if its feet are no more
            // than 2.5 blocks above this mob's feet and its top is no lower than 0.5 below them.
            if (dx * dx + dz * dz > Mth.square(TOLL_RANGE + victim.getBbWidth() * 0.5)
                    || victim.getY() > c.y + 2.5 || victim.getY() + victim.getBbHeight() < c.y - 0.5) {
                continue;
            }
            if (!hasLineOfSight(victim)) {
                continue;
            }
            DamageSource source = damageSources().mobAttack(this);
            // Knockback, slowness and enchantment effects apply only when the hit actually lands.
            // knockback() pushes opposite to the vector it is given, so passing -dx and -dz pushes
            // the victim away from the center.
            if (victim.hurt(source, TOLL_DAMAGE)) {
                victim.knockback(0.7, -dx, -dz);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, TOLL_SLOW_TICKS, TOLL_SLOW_LEVEL), this);
                if (victim instanceof ServerPlayer player) {
                    // Marks the player's velocity to be sent to its client, so the knockback is
                    // seen at once.
                    player.hurtMarked = true;
                }
                // Runs the post-attack enchantment hooks for this hit, the same as for a regular
                // mob attack.
                EnchantmentHelper.doPostAttackEffects(level, victim, source);
            }
        }

        // Three rings of dust spreading out to the edge of the slam.
        for (int ring = 1; ring <= 3; ring++) {
            // The rings have radii of about 1.17, 2.33 and 3.5, with 14, 20 and 26 motes, and dust
            // sizes of 1.2, 1.4 and 1.6.
            double r = TOLL_RANGE * ring / 3.0;
            DustColorTransitionOptions dust = new DustColorTransitionOptions(
                    Voidkin.GOLD, Voidkin.VIOLET, 1.0f + 0.2f * ring);
            int n = 8 + ring * 6;
            for (int k = 0; k < n; k++) {
                double a = k * (float) (Math.PI * 2.0) / n;
                level.sendParticles(dust, c.x + Math.sin(a) * r, c.y + 0.1, c.z + Math.cos(a) * r, 1, 0, 0, 0, 0);
            }
        }
        // Uses the block below its feet. Air is skipped, since it has no block particle to show.
        var ground = level.getBlockState(blockPosition().below());
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    c.x, c.y + 0.1, c.z, 36, 1.3, 0.05, 1.3, 0.15);
        }
    }

    // -- Stalking ---------------------------------------------------------

    /** Walks toward the target and stops just short of it. */
    class StalkGoal extends Goal {
        /**
         * Counts down the steps between path requests. It starts at 0, so the first tick paths at
         * once.
         */
        private int repath;

        StalkGoal() {
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            // canContinueToUse() repeats this check, so the goal ends as soon as the target is
            // lost or stops counting as prey.
            return target != null && Voidkin.prey(target, PendulumEntity.this);
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Needed so the distance check and repath countdown run on every step rather than
            // every other one.
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            // While an action runs, the goal neither looks nor moves, leaving facing to face() and
            // leaving hold() to stop the path.
            if (target == null || acting()) {
                return;
            }
            getLookControl().setLookAt(target, 20.0f, 20.0f);
            // Compared squared against 2.2 × 2.2 = 4.84, which avoids a square root.
            double d = distanceToSqr(target);
            // Stops a little inside toll reach instead of walking into the target.
            double hold = 2.2;
            if (d < hold * hold) {
                getNavigation().stop();
            } else if (--repath <= 0) {
                // Requests a new path every 5 to 10 steps rather than every step.
                repath = 5 + random.nextInt(6);
                getNavigation().moveTo(target, 1.0);
            }
        }
    }

    // -- Boss bar ---------------------------------------------------------

    private void bossBar(ServerLevel level) {
        bar.setProgress(getHealth() / getMaxHealth());
        if (tickCount % 10 != 0) {
            return;
        }
        boolean hunting = isAlive() && getTarget() != null;
        // Iterates over a copy because removePlayer() changes the set being read.
        for (ServerPlayer player : List.copyOf(bar.getPlayers())) {
            // Players are dropped when it is dead or has no target, when they are in another
            // level, or when they are beyond 24 blocks.
            if (!hunting || player.level() != level || player.distanceToSqr(this) > BAR_RANGE * BAR_RANGE) {
                bar.removePlayer(player);
            }
        }
        if (!hunting) {
            return;
        }
        // The box query is a cube; the squared check below trims it to a 24-block sphere.
        // Spectators never join.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(BAR_RANGE))) {
            if (!player.isSpectator() && player.distanceToSqr(this) <= BAR_RANGE * BAR_RANGE) {
                bar.addPlayer(player);
            }
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Drops the bar for a player whose client stops tracking this entity, without waiting for
        // the 10-tick sweep.
        bar.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Keeps the bar title in step with the display name, which includes any custom name.
        bar.setName(getDisplayName());
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        bar.removeAllPlayers();
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        bar.removeAllPlayers();
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Clears the bar only on the server, and only when super.die() has actually marked it
        // dead.
        if (!level().isClientSide && dead) {
            bar.removeAllPlayers();
        }
    }

    // -- Rules ------------------------------------------------------------

    @Override
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        // Only natural spawns are reported to VoidkinSpawns. Spawner, command and other spawn
        // types are not.
        if (spawnType == MobSpawnType.NATURAL) {
            VoidkinSpawns.spawned(VoidkinSpawns.Kind.PENDULUM);
        }
        return super.finalizeSpawn(level, difficulty, spawnType, data);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // No melee swing: it has TOLL.
        return false;
    }

    /**
     * Damage caused by its own entity is let through; only other kin are refused.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Other kin can't hurt it.
        if (Voidkin.kin(source.getEntity()) && source.getEntity() != this) {
            return false;
        }
        // While reeling it takes extra damage.
        if (action() == REEL && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            amount *= REEL_HURT;
        }
        return super.hurt(source, amount);
    }

    /**
     * Scores every block the same, replacing the monster default that favors darker spots when the
     * stroll goal picks a destination.
     */
    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        return 0.0f;
    }

    @Override
    public int getMaxFallDistance() {
        // It never plans a fall of more than three blocks.
        return Math.min(super.getMaxFallDistance(), 3);
    }

    /**
     * Stays in its dimension, so portals do not carry it elsewhere.
     */
    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    // -- Save / death -----------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The action, cooldowns and Echo link are not written. After a reload it starts idle with
        // the field defaults.
        super.addAdditionalSaveData(tag);
        tag.putInt("Returns", returns);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // getInt() returns 0 when the key is missing, as in older saves, which gives it the full
        // MAX_RETURNS.
        returns = tag.getInt("Returns");
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Adds 70 void-glass shards on the client for this event id, then still calls the default
        // handling so its standard effect plays as well.
        if (id == 60) {
            BlockParticleOption shard = new BlockParticleOption(
                    ParticleTypes.BLOCK, ModBlocks.VOID_GLASS.get().defaultBlockState());
            for (int i = 0; i < 70; i++) {
                level().addParticle(shard, getRandomX(0.9), getY() + random.nextDouble() * getBbHeight(),
                        getRandomZ(0.9),
                        (random.nextDouble() - 0.5) * 0.3, random.nextDouble() * 0.25,
                        (random.nextDouble() - 0.5) * 0.3);
            }
        }
        super.handleEntityEvent(id);
    }

    @Override
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float offsetY) {
        // Every drop goes through Voidkin.drop instead of the default spawn at its location.
        return Voidkin.drop(this, stack, offsetY);
    }

    @Override
    protected void dropExperience(@Nullable Entity attacker) {
        // Only the server hands out experience, passing along the last player who hurt it and
        // when.
        if (level() instanceof ServerLevel level) {
            Voidkin.dropExperience(this, getExperienceReward(level, attacker), attacker,
                    lastHurtByPlayer, lastHurtByPlayerTime);
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return VoidkinSounds.PENDULUM_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // An ambient sound interval of 60 ticks, with the volume set to 1.3 and step pitch varied
        // between 0.9 and 1.1.
        return 60;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return VoidkinSounds.PENDULUM_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return VoidkinSounds.PENDULUM_DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 1.3f;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(VoidkinSounds.PENDULUM_STEP.get(), 0.6f, 0.9f + random.nextFloat() * 0.2f);
    }

    @Override
    public SoundSource getSoundSource() {
        // Hostile category, so players' hostile-creature volume setting controls all of its
        // sounds.
        return SoundSource.HOSTILE;
    }

    /** Operator-facing state, for debugging. */
    String describe() {
        // Calling echo() here can clear a stale echoId as a side effect.
        String echo = "none";
        if (level() instanceof ServerLevel level) {
            PendulumEchoEntity e = echo(level);
            if (e != null) {
                // Prints, for example, "at 10, 64, -3 keeping 62.0, 80 ticks left".
                echo = String.format("at %s keeping %.1f, %d ticks left",
                        e.blockPosition().toShortString(), e.kept(), e.left());
            }
        }
        return String.format("action %d (%d ticks), toll in %d, keep in %d, returns %d/%d, echo %s, target %s",
                action(), actionTicks, tollCooldown, keepCooldown, returns, MAX_RETURNS, echo,
                getTarget() == null ? "none" : getTarget().getName().getString());
    }

    /** Operator action; refuses while another action is running. */
    boolean force(String what) {
        if (acting() || !(level() instanceof ServerLevel level)) {
            return false;
        }
        switch (what) {
            case "keep" -> {
                if (echo(level) != null) {
                    return false;
                }
                begin(KEEP);
                playSound(VoidkinSounds.PENDULUM_KEEP.get(), 1.6f, 1.0f);
            }
            case "return" -> {
                if (echo(level) == null) {
                    return false;
                }
                begin(RETURN);
                playSound(VoidkinSounds.PENDULUM_RETURN.get(), 1.6f, 1.0f);
            }
            case "toll" -> {
                begin(TOLL_TELL);
                playSound(VoidkinSounds.PENDULUM_TOLL_TELL.get(), 1.4f, 1.0f);
            }
            default -> {
                return false;
            }
        }
        // Path stopping is shared here because all three accepted cases reach this line.
        getNavigation().stop();
        return true;
    }
}
