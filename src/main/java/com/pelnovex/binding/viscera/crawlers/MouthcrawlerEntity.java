package com.pelnovex.binding.viscera.crawlers;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Mouthcrawler — a small crawler that clings to walls and hunts in bursts.
 * When it acquires a target it hisses; within leaping range it winds up and
 * springs at the target, biting once on contact.
 *
 * <p>Locomotion: {@link WallClimberNavigation} plans routes across walls,
 * {@link #onClimbable()} lets it scale them, and while holding still against a
 * wall it has no gravity. Spawns on floors and against walls
 * (see {@link #ON_GROUND_OR_WALL}).</p>
 */
public class MouthcrawlerEntity extends Monster {

    // ---- Client-synced state ----
    /** Flag bit: clinging to a wall. Set server-side, synced to clients. */
    private static final int CLIMBING = 1;
    /** Flag bit: mid-leap. */
    private static final int LEAPING = 2;
    /**
     * Byte bitfield of CLIMBING and LEAPING. New bits must be distinct powers of two.
     */
    private static final EntityDataAccessor<Byte> FLAGS =
            SynchedEntityData.defineId(MouthcrawlerEntity.class, EntityDataSerializers.BYTE);

    // ---- Transient animation triggers (server → client via entity events) ----
    /** Idle chatter. */
    public static final byte CHATTER = 61;
    /** Warning hiss (acquired a target or starting a leap). */
    public static final byte HISS = 62;

    /**
     * Spawn placement that accepts a position with a valid floor below or a
     * sturdy wall beside it.
     */
    public static final SpawnPlacementType ON_GROUND_OR_WALL = (level, pos, entityType) ->
            entityType != null
                    && level.getWorldBorder().isWithinBounds(pos)
                    && NaturalSpawner.isValidEmptySpawnBlock(
                            level, pos, level.getBlockState(pos), level.getFluidState(pos), entityType)
                    && (level.getBlockState(pos.below()).isValidSpawn(level, pos.below(), entityType)
                            || wallBeside(level, pos) != null);

    // ---- Hunting ----
    /** Ticks until it may leap again. */
    private int leapCooldown;
    /** Holding still against a wall with no target and no path; disables gravity. */
    private boolean holding;

    /** Client-side chatter animation ticks remaining. */
    public int chatterAnim;
    /** Client-side hiss animation ticks remaining. */
    public int hissAnim;
    /** Client-side eased climb amount; written in {@link #tick()}. */
    public float climb;
    /** Previous tick's climb amount, held for render interpolation. */
    public float climbO;

    public MouthcrawlerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Experience dropped on a player kill.
        this.xpReward = 6;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 16.0D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.34D)
                .add(Attributes.FOLLOW_RANGE, 24.0D)
                .add(Attributes.ARMOR, 2.0D)
                // Survivable drop — crawlers scramble, not fall.
                .add(Attributes.SAFE_FALL_DISTANCE, 6.0D);
    }

    /**
     * Never in peaceful or outside the allowed dimension; spawner spawns always
     * pass, others need a valid floor or a wall beside (see {@link #ON_GROUND_OR_WALL}).
     */
    public static boolean checkSpawnRules(EntityType<MouthcrawlerEntity> type,
                                          ServerLevelAccessor level,
                                          MobSpawnType spawnType,
                                          BlockPos pos,
                                          RandomSource random) {
        // Peaceful and the dimension rule are checked first, so a spawner still fails in peaceful.
        // Only the floor or wall test is skipped for it.
        if (!CrawlersSetup.allowedHere(level, spawnType) || level.getDifficulty() == Difficulty.PEACEFUL) return false;
        return spawnType == MobSpawnType.SPAWNER
                || level.getBlockState(pos.below()).isValidSpawn(level, pos.below(), type)
                || wallBeside(level, pos) != null;
    }

    /** A horizontal neighbour with a sturdy face toward the candidate — a surface to hold. */
    @Nullable
    private static Direction wallBeside(BlockGetter level, BlockPos pos) {
        // Returns the first horizontal side whose block shows a sturdy face back toward pos.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos wall = pos.relative(d);
            if (level.getBlockState(wall).isFaceSturdy(level, wall, d.getOpposite())) return d;
        }
        return null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts with no bits set, so it is neither climbing nor leaping.
        builder.define(FLAGS, (byte) 0);
    }

    // ---- AI ----

    @Override
    protected void registerGoals() {
        // Lower numbers run first. Floating keeps it from drowning before any other goal gets a
        // chance.
        goalSelector.addGoal(1, new FloatGoal(this));
        // Above Attack so the leap decision wins over plain walking a flat path.
        goalSelector.addGoal(2, new LeapGoal());
        // The true argument keeps it chasing after it loses sight of the target.
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.15D, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));

        // Being hurt also alerts nearby mouthcrawlers.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // The true argument requires line of sight to pick a player as a target.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** Wall-aware pathing so it routes across walls to reach targets on other surfaces. */
    @Override
    protected PathNavigation createNavigation(Level level) {
        return new WallClimberNavigation(this, level);
    }

    // ---- Climbing ----

    private boolean flag(int bit) {
        // Reads the synced byte, so the result is valid on both client and server.
        return (entityData.get(FLAGS) & bit) != 0;
    }

    private void setFlag(int bit, boolean on) {
        byte b = entityData.get(FLAGS);
        // Example: flags 3 with CLIMBING cleared gives 2; with LEAPING set from 1 gives 3.
        entityData.set(FLAGS, (byte) (on ? (b | bit) : (b & ~bit)));
    }

    public boolean isClimbing() {
        return flag(CLIMBING);
    }

    public boolean isLeaping() {
        return flag(LEAPING);
    }

    /** Climbing state lets it scale walls. */
    @Override
    public boolean onClimbable() {
        // Returning true lets horizontal collision turn into upward movement, as on a ladder.
        return isClimbing();
    }

    // ---- Tick ----

    @Override
    public void tick() {
        super.tick();

        // Clients only ease animation values. All flag and hold logic below runs on the server.
        if (level().isClientSide) {
            climbO = climb;
            // Moves at most 0.2 per tick, so a full swing between 0 and 1 takes 5 ticks.
            climb = Mth.approach(climb, isClimbing() && !isLeaping() ? 1.0F : 0.0F, 0.2F);
            if (chatterAnim > 0) chatterAnim--;
            if (hissAnim > 0) hissAnim--;
            
            return;
        }

        // Counts down only on the server. LeapGoal cannot start again until it reaches 0.
        if (leapCooldown > 0) leapCooldown--;

        // Wall it touches while airborne and not leaping.
        Direction wall = !onGround() && !isLeaping() && isAlive() ? touchingWall() : null;
        // Holding position = a wall anchors it and there's no road to walk: it waits instead of wandering off.
        holding = wall != null && getTarget() == null && getNavigation().isDone();

        // Clears while leaping, so the arc through the air is never shown or treated as climbing.
        setFlag(CLIMBING, isAlive() && !isLeaping() && (horizontalCollision || wall != null));

        // holding implies wall is non-null, so toYRot() cannot fail here.
        if (holding) {
            setDeltaMovement(Vec3.ZERO); // stay put
            setYRot(wall.toYRot()); // face the wall
            yBodyRot = getYRot();
            yHeadRot = getYRot();
        }
    }

    /** The wall it's against: the facing direction first, then the other horizontal sides. */
    @Nullable
    private Direction touchingWall() {
        // Checking the facing side first keeps it on the wall it already faces when in a corner.
        Direction facing = Direction.fromYRot(getYRot());
        if (againstWall(facing)) return facing;

        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (d != facing && againstWall(d)) return d;
        }

        return null;
    }

    private boolean againstWall(Direction d) {
        // Half the width plus 0.08 lands just past the hitbox edge. At width 0.8 that is 0.48 from
        // centre, sampled at mid-height.
        double reach = getBbWidth() * 0.5D + 0.08D;
        BlockPos at = BlockPos.containing(
                getX() + d.getStepX() * reach, getY() + getBbHeight() * 0.5D, getZ() + d.getStepZ() * reach);
        // Any collision shape counts here, unlike wallBeside, which needs a sturdy face.
        return !level().getBlockState(at).getCollisionShape(level(), at).isEmpty();
    }

    /** No gravity while holding against a wall. */
    @Override
    protected double getDefaultGravity() {
        // holding is only updated in the server half of tick().
        return holding ? 0.0D : super.getDefaultGravity();
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Hiss only when gaining a target, not when switching from one to another.
        if (target != null && getTarget() == null && !level().isClientSide && isAlive()) {
            // Only on a fresh target: getTarget() is still the old value here because
            // super.setTarget runs after.
            hiss();
        }

        super.setTarget(target);
    }

    private void hiss() {
        // Clients get HISS via handleEntityEvent for the animation. The sound is played from the
        // server.
        level().broadcastEntityEvent(this, HISS);
        playSound(CrawlerSounds.MOUTHCRAWLER_HISS.get(), 1.0F, getVoicePitch());
    }

    // ---- Sound & animation ----

    @Override
    public void playAmbientSound() {
        // super plays the chatter sound. The event below only starts the client animation.
        super.playAmbientSound();

        if (!level().isClientSide) {
            // Server plays the real idle sound — broadcast tells clients to animate.
            level().broadcastEntityEvent(this, CHATTER);
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == CHATTER) {
            // Animation lengths in ticks. Unknown ids go to super so vanilla entity events still
            // apply.
            chatterAnim = 18;
        } else if (id == HISS) {
            hissAnim = 20;
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // The bite sound plays only when the hit lands, including the leap's bite.
        boolean hit = super.doHurtTarget(target);

        if (hit) {
            playSound(CrawlerSounds.MOUTHCRAWLER_BITE.get(), 1.0F, getVoicePitch());
        }

        return hit;
    }

    /** Keep the walk animation driving while climbing, counting vertical movement. */
    @Override
    public void calculateEntityAnimation(boolean includeHeight) {
        // Forcing includeHeight while climbing counts vertical speed, so legs animate going up a
        // wall.
        super.calculateEntityAnimation(includeHeight || isClimbing());
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        // Neutral: no position is preferred over another.
        return 0.0F;
    }

    // -- The leap -------------------------------------------------------------------------------------

    /**
     * The committed spring: when the target is 2.5–7 blocks away and in sight,
     * wind up for a few ticks, then launch an arc toward it and bite once on
     * contact. Sets {@link #LEAPING} for the flight and clears
     * {@link #CLIMBING}; ends on landing or once the flight runs too long.
     */
    class LeapGoal extends Goal {
        /** Flight time past which a leap is a miss even if nothing was hit. */
        private static final int MISS_AFTER = 30;

        /**
         * Captured at start, so the leap stays aimed at this entity even if the mob's target
         * changes mid-flight.
         */
        private LivingEntity target;
        private int windup;
        private int flight;
        private boolean bitten;

        LeapGoal() {
            // MOVE and LOOK keep the melee goal from steering while the leap runs.
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();

            if (t == null || !t.isAlive() || leapCooldown > 0) return false;
            // A leap must start from the floor or from a wall.
            if (!onGround() && !isClimbing()) return false; // airborne

            // Squared distance: 6.25 is 2.5², 49 is 7².
            double d = distanceToSqr(t);
            if (d < 6.25D || d > 49.0D) return false; // 2.5–7 blocks: close enough to spring, far enough to see it coming
            if (!getSensing().hasLineOfSight(t)) return false;

            // Opportunistic, not mechanical.
            if (random.nextInt(4) != 0) return false;

            target = t;
            return true;
        }

        /**
         * Always continues through the wind-up. The first 3 flight ticks ignore onGround so the
         * takeoff tick doesn't end it. The leap lasts at most 8 + 30 ticks.
         */
        @Override
        public boolean canContinueToUse() {
            // Flight ends as soon as it lands; a long flight is a miss whatever its altitude.
            return target.isAlive() && (windup > 0 || (flight < MISS_AFTER && (flight < 3 || !onGround())));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            // An 8-tick wind-up is 0.4 s of warning.
            windup = 8;
            flight = 0;
            bitten = false;

            // Stops any path so it holds in place through the wind-up.
            getNavigation().stop();
            hiss(); // the tell: you have the wind-up to leave the line
        }

        @Override
        public void tick() {
            getLookControl().setLookAt(target, 30.0F, 30.0F);

            if (windup > 0) {
                // Hold still horizontally during the wind-up; launch at zero.
                setDeltaMovement(0.0D, Math.max(0.0D, getDeltaMovement().y), 0.0D);
                // Launch happens on the tick windup hits 0. The return means flight only starts
                // counting next tick.
                if (--windup == 0) spring();

                return;
            }

            flight++;

            // The 0.3 inflation extends reach. bitten limits each leap to one bite.
            if (!bitten && getBoundingBox().inflate(0.3D).intersects(target.getBoundingBox())) {
                bitten = true;
                swing(InteractionHand.MAIN_HAND);
                doHurtTarget(target);
            }
        }

        private void spring() {
            // Aims at where the target will be after 6 more ticks at its current velocity.
            Vec3 to = target.position()
                    .add(target.getDeltaMovement().scale(6.0D)) // lead a moving target a few ticks
                    .subtract(position());

            // Horizontal distance only; height is handled by up.
            double h = Math.sqrt(to.x * to.x + to.z * to.z);

            // Faster launch from the ground than from a wall.
            double speed = Mth.clamp(h / (onGround() ? 5.0D : 7.0D), 0.3D, 1.2D);
            // Example: level target gives 0.42, 5 blocks up gives 0.82, clamped to 0.8, and 2
            // blocks down gives 0.26, raised to 0.3.
            double up = Mth.clamp(0.42D + to.y * 0.08D, 0.3D, 0.8D);

            // Guards the division when the target is almost directly above or below; it then jumps
            // straight up.
            Vec3 dir = h > 1.0E-4D ? new Vec3(to.x / h, 0.0D, to.z / h) : Vec3.ZERO;
            setDeltaMovement(dir.x * speed, up, dir.z * speed);

            // Radians to degrees, minus 90 to turn the atan2 angle into Minecraft yaw.
            float yaw = (float) (Mth.atan2(dir.z, dir.x) * 57.2957763671875D) - 90.0F;
            setYRot(yaw);
            yBodyRot = yaw;
            yHeadRot = yaw;
            // Marks the velocity change so it syncs to clients at once.
            hasImpulse = true;

            setFlag(LEAPING, true);
            setFlag(CLIMBING, false);
        }

        @Override
        public void stop() {
            setFlag(LEAPING, false);
            // nextInt(40) gives 0–39, so the cooldown is 50–89 ticks.
            leapCooldown = 50 + random.nextInt(40); // 2.5–4.5 s of walking/wall-sitting between springs
        }
    }

    // ---- Sounds ----

    @Override
    protected SoundEvent getAmbientSound() {
        return CrawlerSounds.MOUTHCRAWLER_CHATTER.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // A larger interval makes chatter rarer. Every chatter also broadcasts CHATTER.
        return 90;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return CrawlerSounds.MOUTHCRAWLER_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return CrawlerSounds.MOUTHCRAWLER_DEATH.get();
    }

    /**
     * Quiet at 0.35 volume, with pitch varying from 0.9 to 1.2.
     */
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Soft multi-leg scuttle.
        playSound(CrawlerSounds.MOUTHCRAWLER_STEP.get(), 0.35F, 0.9F + random.nextFloat() * 0.3F);
    }
}
