/*
 * Defines a hovering hostile mob whose attack is a timed breath cycle held in one synced byte. On
 * the server, customServerAiStep moves through IDLE, INHALE, HOLD and EXHALE using breathTicks.
 * tick() increments breathTicks, and it is reset whenever the state changes. Inhale pulls items
 * and mobs and drains nearby players' air, and entering EXHALE fires the gust and spore cloud. On
 * the client, clientTick turns the same state and count into smoothed fill, mouth, reach and drift
 * values that the partial-tick getters expose, and applies the pull to the local player. HoverGoal
 * and DriftGoal pick flight targets, HoverControl turns them into velocity, and travel() moves by
 * that velocity and damps it.
 */
package com.pelnovex.binding.viscera.organs;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.registry.ModDimensions;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A floating lung. It breathes in, drawing loose items, mobs and players
 * toward its mouth and draining the air of players close by, holds the
 * breath, then exhales a gust that knocks back and confuses whatever is in
 * front of it and leaves a spore cloud behind.
 * <p>
 * The breath cycle is synced data: IDLE → INHALE (pull + drain) → HOLD →
 * EXHALE (gust, server only) → IDLE (cooldown).
 */
public class BellowsEntity extends Monster {

    /**
     * Breath states stored in DATA_BREATH; the server AI step walks them in this order and then
     * back to IDLE.
     */
    public static final byte IDLE = 0;
    public static final byte INHALE = 1;
    public static final byte HOLD = 2;
    public static final byte EXHALE = 3;

    /** Server → client: gust particles at the mouth. */
    public static final byte GUST = 70;
    /** Death: spore puff from the mouth. */
    public static final byte LAST_BREATH = 71;

    /**
     * Durations compared against breathTicks, which restarts at 0 on each state change, so one
     * attack lasts roughly 70 + 14 + 16 = 100 ticks before the IDLE cooldown begins.
     */
    public static final int INHALE_TICKS = 70;
    public static final int HOLD_TICKS = 14;
    public static final int EXHALE_TICKS = 16;

    /** Reach of the inhale pull. */
    public static final double PULL_RANGE = 13.0;
    /** Acceleration toward the mouth at point-blank, blocks/tick². */
    public static final double PULL = 0.068;
    /** Mouth offset from the feet: height, and distance ahead along the body
        yaw. */
    public static final double MOUTH_Y = 1.9;
    public static final double MOUTH_Z = 0.8;

    /**
     * Beyond 2.5 blocks a gust victim must lie in a cone: the dot of its unit direction with the
     * aim must be at least 0.5, which is within 60 degrees of the aim.
     */
    private static final double GUST_RANGE = 7.5;
    private static final double GUST_CONE = 0.5; // dot with aim
    /**
     * Radius around the mouth within which inhaling drains player air; checked as a true sphere
     * against the eyes.
     */
    private static final double BREATHLESS_RANGE = 4.0;
    /**
     * Per-tick velocity multiplier applied in travel(); HoverControl divides its push by the same
     * factor so the settled speed comes out as intended.
     */
    private static final double DRAG = 0.9;
    /**
     * RGB tint handed to the spore cloud's potion contents.
     */
    private static final int SPORE_COLOR = 0xB8B070;

    /**
     * Synced breath state. Only setBreath writes it, from the server AI step, and both sides read
     * it through breath().
     */
    private static final EntityDataAccessor<Byte> DATA_BREATH =
            SynchedEntityData.defineId(BellowsEntity.class, EntityDataSerializers.BYTE);

    /**
     * Ticks since the last breath-state change; set back to 0 by setBreath and by
     * onSyncedDataUpdated.
     */
    private int breathTicks;
    /**
     * IDLE ticks left before another breath may start; begins at 40 and is reset to 60–109 after
     * each exhale.
     */
    private int cooldown = 40;

    // client-only interpolation state
    private float fill = 0.2f, fillO = 0.2f;
    private float mouth = 0.25f, mouthO = 0.25f;
    /**
     * reach goes negative during exhale and death and up to 1.0 at full inhale. The O copies are
     * taken at the start of each clientTick so the getters can lerp between ticks.
     */
    private float reach, reachO;
    private Vec3 drift = Vec3.ZERO, driftO = Vec3.ZERO;

    /**
     * No gravity plus the custom move and look controls make it a hoverer. A malus of -1 marks
     * water, lava and fire cells as impassable to the path finder.
     */
    public BellowsEntity(EntityType<? extends BellowsEntity> type, Level level) {
        super(type, level);
        this.xpReward = 10;
        this.moveControl = new HoverControl(this);
        this.lookControl = new FixedLook(this);
        this.setNoGravity(true);
        this.setPathfindingMalus(PathType.WATER, -1.0f);
        this.setPathfindingMalus(PathType.LAVA, -1.0f);
        this.setPathfindingMalus(PathType.DANGER_FIRE, -1.0f);
        this.setPathfindingMalus(PathType.DAMAGE_FIRE, -1.0f);
    }

    /**
     * Attributes to register for this type; HoverControl multiplies FLYING_SPEED by the navigation
     * speed modifier.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.09)
                .add(Attributes.FLYING_SPEED, 0.09);
    }

    /** Natural and chunk-gen spawns only happen in the viscera, in open air
        well above the ground, with ground at a similar height a few blocks
        away in at least one sampled direction. Other spawn types always
        pass. */
    public static boolean checkBellowsSpawnRules(EntityType<BellowsEntity> type,
                                                 ServerLevelAccessor level,
                                                 MobSpawnType reason, BlockPos pos,
                                                 RandomSource random) {
        if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) {
            return true;
        }
        if (level.getLevel().dimension() != ModDimensions.VISCERA) return false;
        if (pos.getY() < 64 || !level.getFluidState(pos).isEmpty()) return false;

        // MOTION_BLOCKING height is one above the top blocking block. At Y 80, ground of 70 passes
        // this check and ground of 78 fails it.
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
        if (ground > pos.getY() - 3) return false; // too close to the ground below

        // Samples eight directions 45 degrees apart, each jittered by up to 0.5 radians and 6–12
        // blocks out. The first with ground between 12 below and 2 above the spawn height accepts.
        // Example: a spawn at Y 80 needs a sampled column topping out between 68 and 82.
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4 + random.nextDouble() * 0.5;
            int d = 6 + random.nextInt(7);
            int px = pos.getX() + (int) Math.round(Math.cos(a) * d);
            int pz = pos.getZ() + (int) Math.round(Math.sin(a) * d);
            int g = level.getHeight(Heightmap.Types.MOTION_BLOCKING, px, pz);

            if (g >= pos.getY() - 12 && g <= pos.getY() + 2) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every bellows starts IDLE.
        builder.define(DATA_BREATH, IDLE);
    }

    @Override
    protected void registerGoals() {
        // Both goals claim the MOVE flag, so HoverGoal at priority 2 takes over from DriftGoal
        // whenever a living target exists.
        this.goalSelector.addGoal(2, new HoverGoal());
        this.goalSelector.addGoal(5, new DriftGoal());
        // Retaliating against an attacker ranks above picking the nearest player.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Flying navigation plans paths through open air, and HoverControl then follows them.
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(false);
        nav.setCanPassDoors(true);
        return nav;
    }

    // ---- state -------------------------------------------------------------

    public byte breath() {
        // Synced value, so clients see the state the server last set.
        return this.entityData.get(DATA_BREATH);
    }

    /**
     * Only the server AI step calls this. Resetting breathTicks here keeps each duration check
     * counting from the change.
     */
    private void setBreath(byte state) {
        this.entityData.set(DATA_BREATH, state);
        this.breathTicks = 0;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // When a new state arrives, the count restarts so clientTick animations line up with the
        // server's phase.
        if (DATA_BREATH.equals(key)) {
            this.breathTicks = 0;
        }
    }

    // ---- geometry ----------------------------------------------------------

    /** The mouth, in world space, for a given interpolation time: MOUTH_Y
        above the feet and MOUTH_Z ahead along the body yaw. */
    public Vec3 mouth(float partialTick) {
        // Uses body yaw interpolated with rotLerp so it wraps correctly across ±180. Example: yaw
        // 0 gives sin 0 and cos 1, putting the mouth 0.8 blocks toward +Z; yaw 90 puts it 0.8
        // toward -X.
        float f = Mth.rotLerp(partialTick, this.yBodyRotO, this.yBodyRot) * Mth.DEG_TO_RAD;

        return this.getPosition(partialTick).add(-Mth.sin(f) * MOUTH_Z, MOUTH_Y, Mth.cos(f) * MOUTH_Z);
    }

    /** Where it faces. */
    private Vec3 aim() {
        // View vector from the head yaw and pitch; face() and HoverControl keep head yaw equal to
        // body yaw, so this matches mouth().
        return this.getViewVector(1.0f);
    }

    /**
     * Nonzero only during INHALE. The server item/mob pull and the client player pull both use it,
     * so they agree on strength.
     */
    private double pullStrength() {
        if (breath() != INHALE) return 0.0;

        // Example: ticks 0–4 give 0. At tick 14 the ramp gives 0.5 and the taper 1, so strength is
        // 0.5. From tick 24 to 62 it is 1. At tick 66 the taper gives 0.5, and it never goes below
        // 0.3 before the inhale ends.
        double t = this.breathTicks;

        // ramps in after the start of the inhale, tapers toward its end
        return Mth.clamp((t - 4.0) / 20.0, 0.0, 1.0)
                * Mth.clamp((INHALE_TICKS - t) / 8.0, 0.3, 1.0);
    }

    /** The suction acceleration exerted at `mouth` on `entity` given a
        nominal strength. Falls off quadratically with distance; upward pull
        is dampened. Zero when out of range, too close or blocked. */
    public static Vec3 pull(Level level, Vec3 mouth, Entity entity, double strength, Entity self) {
        // Aims at the entity's vertical middle rather than its feet.
        Vec3 to = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
        Vec3 d = mouth.subtract(to);
        double dist = d.length();

        // Below 0.4 blocks the pull is dropped, which keeps the later division by dist bounded;
        // any collider block on the line also cancels it.
        if (dist > PULL_RANGE || dist < 0.4 || !clear(level, mouth, to, self)) {
            return Vec3.ZERO;
        }

        // a is divided by dist so that multiplying d, whose length is dist, gives a vector of
        // magnitude PULL * strength * (1 - f²). Example: strength 1 at 6.5 blocks gives f 0.5 and
        // a pull of 0.068 * 0.75 = 0.051 per tick.
        double f = dist / PULL_RANGE;
        double a = PULL * strength * (1 - f * f) / dist;

        // Positive d.y means the mouth is above the entity, so lifting is cut to 45 percent while
        // downward pull stays full.
        return new Vec3(d.x * a, (d.y > 0 ? d.y * 0.45 : d.y) * a, d.z * a);
    }

    private static boolean clear(Level level, Vec3 a, Vec3 b, Entity self) {
        // Collider shapes stop the line and fluids don't; the line is clear only if nothing is hit
        // at all.
        return level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, self)).getType() == HitResult.Type.MISS;
    }

    // ---- ticking -----------------------------------------------------------

    @Override
    public void tick() {
        // super.tick runs the server AI step before this increment, so the server sees the count
        // from before this tick.
        super.tick();
        this.breathTicks++;

        // Visual smoothing, breath particles and the local-player pull run only on the client.
        if (level().isClientSide) clientTick();
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        LivingEntity target = getTarget();
        // A dead target is treated as none, so the bellows neither turns toward it nor starts a
        // breath at it.
        if (target != null && !target.isAlive()) target = null;

        // turn quickly while idle, slowly once a breath has started
        if (target != null) {
            face(target, breath() == IDLE ? 8.0f : 3.0f);
        } else {
            // level out the pitch when there is no target
            setXRot(Mth.approachDegrees(getXRot(), 0.0f, 2.0f));
        }

        switch (breath()) {
            case IDLE -> {
                // The cooldown counts down even without a target, so a breath can start as soon as
                // one is in reach.
                if (cooldown > 0) {
                    cooldown--;
                } else if (target != null && canBreatheAt(target)) {
                    setBreath(INHALE);
                    playSound(OrganSounds.BELLOWS_INHALE.get(), 1.6f, 0.9f + random.nextFloat() * 0.2f);
                    gameEvent(GameEvent.ENTITY_ACTION);
                }
            }

            case INHALE -> {
                // Both run every inhale tick, each behind its own gate: pull strength above 0 for
                // items and mobs, breathTicks of at least 12 for the air drain.
                pullLoose();
                drawBreathOut();

                if (breathTicks >= INHALE_TICKS) {
                    setBreath(HOLD);
                }
            }

            case HOLD -> {
                if (breathTicks >= HOLD_TICKS) {
                    // The gust fires once, on entering EXHALE, using this tick's target, which may
                    // be null.
                    setBreath(EXHALE);
                    gust(target);
                }
            }

            // Handles EXHALE. The gust already fired on entry, so this only waits out the exhale,
            // then re-arms the cooldown.
            default -> {
                if (breathTicks >= EXHALE_TICKS) {
                    setBreath(IDLE);
                    cooldown = 60 + random.nextInt(50);
                }
            }
        }
    }

    /**
     * Yaw is taken from the entity's own position to the target's middle, and pitch from the
     * mouth. Example: a target straight toward +X gives atan2 0 minus 90, yaw -90, which faces +X.
     */
    private void face(LivingEntity target, float rate) {
        Vec3 eye = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Vec3 d = eye.subtract(mouth(1.0f));
        float yRot = (float) (Mth.atan2(eye.z - this.getZ(), eye.x - this.getX()) * Mth.RAD_TO_DEG) - 90.0f;
        float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);

        this.setYRot(Mth.approachDegrees(this.getYRot(), yRot, rate));
        // Pitch is clamped to -35..45 degrees, where negative is up; both angles move at most rate
        // degrees per call.
        this.setXRot(Mth.approachDegrees(this.getXRot(), Mth.clamp(xRot, -35.0f, 45.0f), rate));
        // Body and head are set to the same yaw so mouth() and aim() point the same way.
        this.yBodyRot = this.getYRot();
        this.yHeadRot = this.getYRot();
    }

    /** A target can be breathed at if its middle is within 11 blocks of the
        mouth and there's an unbroken line to it. */
    private boolean canBreatheAt(LivingEntity target) {
        Vec3 m = mouth(1.0f);
        Vec3 eye = target.position().add(0, target.getBbHeight() * 0.5, 0);

        return m.distanceToSqr(eye) < 11 * 11 && clear(level(), m, eye, this);
    }

    private void pullLoose() {
        double strength = pullStrength();
        // Zero outside INHALE and during its first four ticks, so nothing is pulled then.
        if (strength <= 0) return;

        Vec3 m = mouth(1.0f);
        // A cube of half-size PULL_RANGE around the mouth; pull() does the exact distance test.
        AABB box = new AABB(m, m).inflate(PULL_RANGE);

        // Items right at the mouth are held there; the rest are drawn in.
        for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, box)) {
            Vec3 to = item.position().add(0, item.getBbHeight() * 0.5, 0);

            if (to.distanceToSqr(m) < 1.0) {
                // Setting rather than adding velocity pins the item at the mouth, closing 30
                // percent of the gap each tick.
                item.setDeltaMovement(m.subtract(to).scale(0.3));
            } else {
                // Items get 1.5 times the strength and mobs 0.8 times.
                item.setDeltaMovement(item.getDeltaMovement()
                        .add(pull(level(), m, item, strength * 1.5, this)));
            }
            // hasImpulse flags the changed velocity to be sent to clients; it is set for every
            // item in the box.
            item.hasImpulse = true;
        }

        // Other mobs are drawn in too, natives excepted.
        for (Mob mob : level().getEntitiesOfClass(Mob.class, box,
                e -> e != this && e.isAlive() && !e.isPassenger()
                        && !e.getType().is(OrganEntities.NATIVES))) {
            Vec3 p = pull(level(), m, mob, strength * 0.8, this);

            // Only mobs that pull() actually moves get the impulse flag.
            if (p.lengthSqr() > 0) {
                mob.setDeltaMovement(mob.getDeltaMovement().add(p));
                mob.hasImpulse = true;
            }
        }
    }

    /** Players near the mouth with a clear line to it lose air while it
        inhales; once out of air they take damage every 10 ticks. */
    private void drawBreathOut() {
        // No air is drained during the first 12 inhale ticks.
        if (breathTicks < 12) return;

        Vec3 m = mouth(1.0f);

        for (ServerPlayer player : level().getEntitiesOfClass(ServerPlayer.class,
                new AABB(m, m).inflate(BREATHLESS_RANGE))) {
            if (player.isCreative() || player.isSpectator()) continue;
            if (player.isEyeInFluid(FluidTags.WATER)) continue;

            Vec3 eye = player.getEyePosition();
            // The AABB is a cube; this check trims it to a sphere of BREATHLESS_RANGE around the
            // mouth.
            if (eye.distanceToSqr(m) > BREATHLESS_RANGE * BREATHLESS_RANGE) continue;
            if (!clear(level(), m, eye, this)) continue;

            int air = Math.max(0, player.getAirSupply() - 12);
            // Takes 12 air a tick against the 4 that breathing gives back, so from tick 12 300
            // air runs out near tick 48 of the 70-tick inhale. After that, damage lands on ticks
            // 50, 60 and 70, 1.5 each.
            player.setAirSupply(air);
            // Damage needs air already at zero and a tick count divisible by 10.
            if (air == 0 && breathTicks % 10 == 0) {
                player.hurt(damageSources().source(OrganEntities.BREATHLESS, this), 1.5f);
            }
        }
    }

    /**
     * Runs once on the server when HOLD turns into EXHALE. It knocks back living entities, throws
     * items, leaves a spore cloud, recoils and tells clients to draw the gust.
     */
    private void gust(@Nullable LivingEntity target) {
        Vec3 m = mouth(1.0f);
        Vec3 dir = aim();
        AABB box = new AABB(m, m).inflate(GUST_RANGE);

        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != this && e.isAlive() && !e.getType().is(OrganEntities.NATIVES))) {
            // Creative and spectator players are not affected.
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;

            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0);
            Vec3 d = to.subtract(m);
            double dist = d.length();
            // Below 0.001 blocks the direction can't be normalised, so that entity is skipped.
            if (dist > GUST_RANGE || dist < 0.001) continue;

            // Beyond 2.5 blocks only what's inside the cone is hit; closer
            // than that, any direction is.
            Vec3 n = d.scale(1 / dist);
            if (dist > 2.5 && n.dot(dir) < GUST_CONE) continue;
            if (!clear(level(), m, to, this)) continue;

            // Knockback falls linearly from 1.6 at the mouth to 0.35 at the edge, times one minus
            // resistance. Example: 3.75 blocks away with resistance 0.4 gives (1.25 * 0.5 + 0.35)
            // * 0.6 = 0.585.
            double k = (1.25 * (1 - dist / GUST_RANGE) + 0.35)
                    * (1 - e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            Vec3 out = new Vec3(n.x, 0, n.z);
            // An entity straight above or below has no horizontal direction, so the aim's
            // horizontal part is used instead.
            out = out.lengthSqr() < 1.0E-4 ? new Vec3(dir.x, 0, dir.z) : out.normalize();

            // Half the existing velocity is kept; the lift is 0.2 plus a quarter of k.
            e.setDeltaMovement(e.getDeltaMovement().scale(0.5)
                    .add(out.x * k, 0.2 + 0.25 * k, out.z * k));
            e.hasImpulse = true;
            // hurtMarked makes the server send the new velocity to the entity's client, which
            // players need because their client moves them.
            e.hurtMarked = true;
            // Nausea for 140 ticks and slowness for 60, both attributed to this bellows.
            e.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 140), this);
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60), this);
        }

        // Items close to the mouth are blown out along the aim.
        for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class,
                new AABB(m, m).inflate(2.5))) {
            // Each item gets a fresh velocity along the aim of 0.55 to 0.85, with a little
            // sideways scatter and 0.15 of lift.
            item.setDeltaMovement(
                    dir.scale(0.55 + random.nextDouble() * 0.3)
                            .add(random.nextGaussian() * 0.08, 0.15, random.nextGaussian() * 0.08));
            item.hasImpulse = true;
        }

        // With a null target, sporeCloud places the cloud four blocks ahead of the mouth.
        sporeCloud(m, dir, target);

        // Recoil.
        setDeltaMovement(getDeltaMovement().subtract(dir.scale(0.3)));
        // Clients react to GUST in handleEntityEvent by drawing the gust particles.
        level().broadcastEntityEvent(this, GUST);
        playSound(OrganSounds.BELLOWS_EXHALE.get(), 1.6f, 0.9f + random.nextFloat() * 0.2f);
        gameEvent(GameEvent.ENTITY_ACTION);
    }

    /** Leaves a lingering spore cloud at the target if it's within gust
        range, otherwise four blocks ahead of the mouth. */
    private void sporeCloud(Vec3 m, Vec3 dir, @Nullable LivingEntity target) {
        // Within GUST_RANGE, so the cloud only lands on a target the gust could have
        // reached.
        Vec3 at = target != null && target.distanceToSqr(m) < GUST_RANGE * GUST_RANGE ? target.position() : m.add(dir.scale(4));

        // placed on the ground below that spot; no ground within six blocks,
        // no cloud
        BlockHitResult ground = level().clip(new ClipContext(
                at.add(0, 0.5, 0), at.subtract(0, 6, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));

        // The ray runs from half a block above the spot to six below, 6.5 blocks in all; Fluid.ANY
        // lets the cloud settle on a liquid surface.
        if (ground.getType() == HitResult.Type.MISS) return;

        Vec3 spot = ground.getLocation();
        AreaEffectCloud cloud = new AreaEffectCloud(level(), spot.x, spot.y, spot.z);
        cloud.setOwner(this);
        cloud.setParticle(OrganParticles.BELLOWS_SPORE.get());
        // The cloud starts at radius 2.2 and loses 0.1 for each entity it affects.
        cloud.setRadius(2.2f);
        cloud.setRadiusOnUse(-0.1f);
        cloud.setWaitTime(0);
        cloud.setDuration(80);
        // The cloud loses half its radius over its duration: 2.2 / 80 * 0.5 = 0.01375 per tick,
        // leaving about 1.1 after 80 ticks if nothing is affected.
        cloud.setRadiusPerTick(-cloud.getRadius() / cloud.getDuration() * 0.5f);
        // No base potion; the custom colour and the two listed effects are all the cloud carries.
        cloud.setPotionContents(new PotionContents(Optional.empty(), Optional.of(SPORE_COLOR), List.of(
                new MobEffectInstance(MobEffects.CONFUSION, 120),
                new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60))));
        level().addFreshEntity(cloud);
    }

    // ---- client ------------------------------------------------------------

    private void clientTick() {
        // Last tick's values are copied first so the getters can lerp from them to this tick's
        // values.
        fillO = fill;
        mouthO = mouth;
        reachO = reach;
        driftO = drift;

        // smoothed recent motion
        drift = drift.scale(0.85).add(new Vec3(
                getX() - xo, getY() - yo, getZ() - zo).scale(0.15));

        float bt = breathTicks;

        // While dying, fill sinks below zero, the mouth sags open and reach pulls back; no state
        // animation or particles run.
        if (deathTime > 0) {
            fill = Mth.approach(fill, -0.3f, 0.06f);
            mouth = Mth.approach(mouth, 0.7f, 0.1f);
            reach = Mth.approach(reach, -0.8f, 0.06f);

            return;
        }

        switch (breath()) {
            case INHALE -> {
                // smoothstep fill over the inhale; the mouth opens over the
                // first 12 ticks and trembles
                float f = Math.min(1.0f, bt / INHALE_TICKS);

                // Smoothstep 3f² - 2f³ eases the fill target from 0.15 to 1.0. Example: at bt 35,
                // f is 0.5 and smoothstep gives 0.5, so the target is 0.575; fill moves toward it
                // by at most 0.06 a tick.
                fill = Mth.approach(fill, 0.15f + 0.85f * f * f * (3 - 2 * f), 0.06f);
                mouth = 0.5f + 0.35f * Math.min(1.0f, bt / 12.0f) + 0.05f * Mth.sin(bt * 1.9f);
                reach = Mth.approach(reach, 1.0f, 0.05f);

                breatheIn(bt);
            }

            case HOLD -> {
                // Fill quivers 3.5 percent around full while the mouth closes by up to 0.25 a
                // tick.
                fill = 1.0f + 0.035f * Mth.sin(bt * 2.3f);

                mouth = Mth.approach(mouth, 0.0f, 0.25f);
                reach = 1.0f;
            }

            case EXHALE -> {
                fill = Mth.approach(fill, -0.08f, 0.2f);
                // For the first six ticks the mouth is thrown open past 1 and shakes, then it
                // closes toward 0.3.
                mouth = bt < 6 ? 1.25f + 0.12f * Mth.sin(bt * 3.1f) : Mth.approach(mouth, 0.3f, 0.08f);
                reach = Mth.approach(reach, -0.2f, 0.15f);
            }

            default -> {
                // relaxed, slow full-ish/empty-ish breathing so it reads as
                // alive and not a prop
                float phase = (this.tickCount + this.getId() * 13) * Mth.TWO_PI / 90.0f;
                // The phase is offset by entity id so neighbours don't breathe in step, with a
                // 90-tick period.
                fill = Mth.approach(fill, 0.18f + 0.1f * Mth.sin(phase), 0.03f);
                mouth = Mth.approach(mouth, 0.22f + 0.06f * Mth.sin(phase + 1.0f), 0.05f);
                reach = Mth.approach(reach, 0.0f, 0.05f);

                // About one tick in 40, a single spore drifts slowly out along the aim.
                if (random.nextInt(40) == 0) {
                    Vec3 m = mouth(1.0f);
                    Vec3 v = aim();

                    level().addParticle(OrganParticles.BELLOWS_SPORE.get(), m.x, m.y, m.z,
                            v.x * 0.05, 0.01, v.z * 0.05);
                }
            }
        }
    }

    /**
     * Client only: draws inbound breath particles and pulls the local player, using the same
     * pullStrength and pull() that the server uses on items and mobs.
     */
    private void breatheIn(float t) {
        double strength = pullStrength();
        Vec3 m = mouth(1.0f);
        Vec3 v = aim();

        // breath particles spawn in a rough cone ahead of the mouth and are
        // given a velocity toward it
        if (t > 3) {
            // No particles for the first three ticks, then two a tick until tick 20, then four.
            int count = t > 20 ? 4 : 2;

            for (int i = 0; i < count; i++) {
                // Weighting the aim by 1.2 against the Gaussian scatter before normalising keeps
                // particles mostly in front.
                Vec3 dir = v.scale(1.2)
                        .add(random.nextGaussian() * 0.75,
                                random.nextGaussian() * 0.5,
                                random.nextGaussian() * 0.75)
                        .normalize();
                double dist = 2.5 + random.nextDouble() * 7.0;
                Vec3 p = m.add(dir.scale(dist));

                // The velocity arguments carry the full offset back to the mouth rather than a
                // scaled speed.
                level().addParticle(OrganParticles.BELLOWS_BREATH.get(),
                        p.x, p.y, p.z, m.x - p.x, m.y - p.y, m.z - p.z);
            }
        }

        if (strength <= 0) return;

        // Players move on their own client, so the pull on them is applied
        // here to the local player; weaker in the air and while sneaking.
        for (Player player : level().players()) {
            // Only the local player is handled; the server-side pull never touches players.
            if (!player.isLocalPlayer() || !player.isAlive()
                    || player.isSpectator() || player.isCreative() || player.isPassenger()) continue;

            Vec3 p = pull(level(), m, player, strength, this);
            if (p.lengthSqr() == 0) continue;

            // Airborne pull drops to 55 percent and sneaking to 45 percent; both together leave
            // about 25 percent.
            if (!player.onGround()) p = p.scale(0.55);
            if (player.isShiftKeyDown()) p = p.scale(0.45);

            player.setDeltaMovement(player.getDeltaMovement().add(p));
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == GUST) {
            Vec3 m = mouth(1.0f);
            Vec3 v = aim();

            // the shock front, then the spore column behind it
            level().addParticle(ParticleTypes.GUST, m.x + v.x * 0.8, m.y + v.y * 0.8, m.z + v.z * 0.8,
                    0, 0, 0);

            // Fifty spores fanned around the aim, starting 0.3 out from the mouth at 0.2 to 0.75
            // blocks per tick.
            for (int i = 0; i < 50; i++) {
                Vec3 d = v.add(random.nextGaussian() * 0.3, random.nextGaussian() * 0.25,
                        random.nextGaussian() * 0.3).normalize();
                double s = 0.2 + random.nextDouble() * 0.55;

                level().addParticle(OrganParticles.BELLOWS_SPORE.get(),
                        m.x + d.x * 0.3, m.y + d.y * 0.3, m.z + d.z * 0.3,
                        d.x * s, d.y * s, d.z * s);
            }
        } else if (id == LAST_BREATH) {
            Vec3 m = mouth(1.0f);

            // Twenty slow, rising spores released at the mouth.
            for (int i = 0; i < 20; i++) {
                level().addParticle(OrganParticles.BELLOWS_SPORE.get(), m.x, m.y, m.z,
                        random.nextGaussian() * 0.04, 0.02 + random.nextDouble() * 0.05,
                        random.nextGaussian() * 0.04);
            }
        } else {
            // Any other id goes to the inherited handling.
            super.handleEntityEvent(id);
        }
    }

    /**
     * Render getters: partialTick 0 gives last tick's value and 1 gives the current one.
     */
    public float getFill(float partialTick) {
        return Mth.lerp(partialTick, fillO, fill);
    }

    public float getMouth(float partialTick) {
        return Mth.lerp(partialTick, mouthO, mouth);
    }

    public float getReach(float partialTick) {
        return Mth.lerp(partialTick, reachO, reach);
    }

    public Vec3 getDrift(float partialTick) {
        return driftO.lerp(drift, partialTick);
    }

    @Override
    public void die(DamageSource source) {
        // die can be called again after death. Capturing dead and the breath state before
        // super.die limits the trigger and the event to the first real death.
        boolean dying = !this.dead;
        byte breath = breath();

        super.die(source);

        if (dying && this.dead && !level().isClientSide) {
            // killed by a player while inhaling or holding its breath
            if ((breath == INHALE || breath == HOLD) && source.getEntity() instanceof ServerPlayer player) {
                ModTriggers.fire(player, "bellows_second_wind");
            }

            // Clients draw the LAST_BREATH puff in handleEntityEvent.
            level().broadcastEntityEvent(this, LAST_BREATH);
        }
    }

    @Override
    protected void tickDeath() {
        // A slight downward drift each death tick, since the entity has no gravity.
        this.setDeltaMovement(this.getDeltaMovement().add(0, -0.012, 0));
        super.tickDeath();
    }

    // ---- movement ----------------------------------------------------------

    @Override
    public void travel(Vec3 travelVector) {
        // The travel vector is ignored. The side that controls the entity moves it by its
        // velocity, then damps that by 0.9 a tick in air or 0.6 in liquid.
        if (this.isControlledByLocalInstance()) {
            this.move(MoverType.SELF, this.getDeltaMovement());

            this.setDeltaMovement(this.getDeltaMovement().scale(this.isInLiquid() ? 0.6 : DRAG));
        }

        // Limb animation is updated on both sides, whether or not a move happened here.
        this.calculateEntityAnimation(false);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        // No fall damage, and checkFallDamage below is empty, so distance fallen never hurts it.
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public boolean onClimbable() {
        return false;
    }

    @Override
    protected MovementEmission getMovementEmission() {
        // Movement emits game events but no step sounds.
        return MovementEmission.EVENTS;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // Never moves between dimensions.
        return false;
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        // Every position scores equally for walk-target choice.
        return 0.0f;
    }

    /** The culling box reaches past the hitbox sideways and further down. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // The box grows 1.1 sideways, 0.3 up and 1.9 down in total.
        return this.getBoundingBox().inflate(1.1, 0.3, 1.1).expandTowards(0, -1.6, 0);
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // The ambient breathing sound is silenced during a breath cycle.
        return breath() == IDLE ? OrganSounds.BELLOWS_BREATHE.get() : null;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 140;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return OrganSounds.BELLOWS_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return OrganSounds.BELLOWS_DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 1.2f;
    }

    // ---- AI ----------------------------------------------------------------

    static final class HoverControl extends MoveControl {
        HoverControl(BellowsEntity mob) {
            super(mob);
        }

        @Override
        public void tick() {
            // Turns the wanted position into a velocity nudge; travel() then moves by that
            // velocity and damps it.
            Vec3 v = mob.getDeltaMovement();

            if (this.operation == MoveControl.Operation.MOVE_TO) {
                // The operation is consumed here, so another MOVE_TO must be set before the next
                // push.
                this.operation = MoveControl.Operation.WAIT;

                double dx = this.wantedX - mob.getX();
                double dy = this.wantedY - mob.getY();
                double dz = this.wantedZ - mob.getZ();
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

                if (dist < 0.001) return;

                double speed = this.speedModifier * mob.getAttributeValue(Attributes.FLYING_SPEED);

                mob.setSpeed((float) speed);

                // With drag 0.9, velocity settles where v = (v + push) * 0.9, so v = push * 9 and
                // top speed equals min(speed, 0.3 * dist). Example: flying speed 0.09 at modifier
                // 1 gives a push of 0.01 and a cruise of 0.09.
                double push = Math.min(speed, dist * 0.3) * (1.0 - DRAG) / DRAG;

                mob.setDeltaMovement(v.add((dx / dist) * push, (dy / dist) * push, (dz / dist) * push));

                // Only turns itself when there is no target; with a target, face() in the AI step
                // sets the yaw.
                if (mob.getTarget() == null && (dx * dx + dz * dz) > 1.0E-4) {
                    float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;

                    mob.setYRot(this.rotlerp(mob.getYRot(), yaw, 4.0f));
                    mob.yBodyRot = mob.getYRot();
                    mob.yHeadRot = mob.getYRot();
                }
            } else {
                // While waiting, a tiny sine bob, phased by id, keeps it from hanging perfectly
                // still.
                mob.setDeltaMovement(v.add(0, Mth.sin((mob.tickCount + mob.getId() * 37) * 0.06f) * 0.002, 0));
            }
        }
    }

    /**
     * With a target: every few seconds pick a vantage point 6–9 blocks from
     * it, with the mouth above its eyes and a clear line between them, and
     * fly there; holds still while breathing.
     */
    final class HoverGoal extends Goal {
        @Nullable
        private Vec3 spot;
        /**
         * Ticks until a new vantage point is chosen; start() sets it to 0, which forces a pick on
         * the first tick.
         */
        private int repick;

        HoverGoal() {
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = BellowsEntity.this.getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public void start() {
            this.repick = 0;
        }

        @Override
        public void stop() {
            this.spot = null;

            // With navigation stopped, HoverControl stays in WAIT, so only drag and the bob act.
            BellowsEntity.this.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticks every game tick, so repick counts real ticks.
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = BellowsEntity.this.getTarget();
            if (target == null) return;

            // stay put while a breath is in progress
            if (BellowsEntity.this.breath() != IDLE) {
                // Navigation is stopped on every non-IDLE tick, so the bellows hangs in place
                // while aiming.
                BellowsEntity.this.getNavigation().stop();

                return;
            }

            // A new spot is picked every 50 to 79 ticks, or at once when there is none.
            if (--this.repick <= 0 || this.spot == null) {
                this.repick = adjustedTickDelay(50 + BellowsEntity.this.random.nextInt(30));
                this.spot = vantage(target);

                if (this.spot != null) {
                    BellowsEntity.this.getNavigation().moveTo(this.spot.x, this.spot.y, this.spot.z, 1.0);
                } else {
                    // With no valid spot, it paths straight toward the target instead.
                    BellowsEntity.this.getNavigation().moveTo(target, 1.0);
                }
            }
        }

        @Nullable
        private Vec3 vantage(LivingEntity target) {
            BellowsEntity self = BellowsEntity.this;
            Level level = self.level();
            RandomSource random = self.random;
            Vec3 best = null;
            double score = -1.0e9;

            // Twelve random candidates on a ring 6 to 9 blocks out, with the mouth 0.5 to 2.5
            // blocks above the target's eyes.
            for (int i = 0; i < 12; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double d = 6.0 + random.nextDouble() * 3.0;
                double dy = target.getEyeY() + 0.5 + random.nextDouble() * 2.0;
                Vec3 p = new Vec3(target.getX() + Math.cos(a) * d,
                        // position is feet; the mouth sits MOUTH_Y higher
                        dy - MOUTH_Y, target.getZ() + Math.sin(a) * d);
                BlockPos bp = BlockPos.containing(p);

                // Candidates are rejected for an unloaded chunk, a blocked or wet hitbox, or no
                // clear line from mouth to eyes.
                if (!level.hasChunkAt(bp)) continue;

                AABB box = self.getType().getSpawnAABB(p.x, p.y, p.z);
                if (!level.noCollision(self, box) || level.containsAnyLiquid(box)) continue;

                Vec3 mouth = p.add(0, MOUTH_Y, 0);
                if (!clear(level, mouth, target.getEyePosition(), self)) continue;

                // prefer nearby spots, and strongly those high above the ground
                double s = random.nextDouble() - p.distanceTo(self.position()) * 0.1;
                // Score is a random 0..1, minus 0.1 per block from the current position, plus 3
                // for ground more than 6 below. Example: a spot 5 blocks away over a deep drop
                // scores at least 2.5, beating any spot over low ground.
                if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, bp.getX(), bp.getZ()) < bp.getY() - 6) {
                    s += 3.0;
                }

                if (s > score) {
                    score = s;
                    best = p;
                }
            }

            // Null only when all twelve candidates were rejected.
            return best;
        }
    }

    /**
     * Without a target: now and then drift to a random nearby spot,
     * preferring ones high above the ground with ground nearby at a similar
     * height.
     */
    final class DriftGoal extends Goal {
        DriftGoal() {
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Starts only with no target and idle navigation, on a random roll of 1 in
            // adjustedTickDelay(80) per check.
            return BellowsEntity.this.getTarget() == null
                    && BellowsEntity.this.getNavigation().isDone()
                    && BellowsEntity.this.random.nextInt(adjustedTickDelay(80)) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            // Ends as soon as a target appears or the path finishes or fails.
            return BellowsEntity.this.getTarget() == null
                    && BellowsEntity.this.getNavigation().isInProgress();
        }

        @Override
        public void start() {
            Vec3 to = edgeSpot();

            // If no candidate qualifies nothing is started, and canContinueToUse then ends the
            // goal.
            if (to != null) {
                BellowsEntity.this.getNavigation().moveTo(to.x, to.y, to.z, 0.6);
            }
        }

        @Nullable
        private Vec3 edgeSpot() {
            BellowsEntity self = BellowsEntity.this;
            Level level = self.level();
            RandomSource random = self.random;
            Vec3 best = null;
            double score = -1.0e9;

            // Ten candidates 4 to 14 blocks out horizontally and up to 3 blocks up or down.
            for (int i = 0; i < 10; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double d = 4.0 + random.nextDouble() * 10.0;
                Vec3 p = self.position().add(
                        Math.cos(a) * d, (random.nextDouble() - 0.5) * 6.0, Math.sin(a) * d);
                BlockPos bp = BlockPos.containing(p);

                if (!level.hasChunkAt(bp) || !level.isInWorldBounds(bp)) continue;

                AABB box = self.getType().getSpawnAABB(p.x, p.y, p.z);
                if (!level.noCollision(self, box) || level.containsAnyLiquid(box)) continue;

                double s = random.nextDouble();

                // favour a deep drop below, avoid hugging the ground
                int g = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bp.getX(), bp.getZ());
                // Example: for a candidate at Y 80, ground below 74 adds 1, ground above 78 takes
                // away 2, and anything between adds nothing.
                if (g < bp.getY() - 6) s += 1.0;
                else if (g > bp.getY() - 2) s -= 2.0;

                // bonus for each of four directions with ground a short way below
                for (int k = 0; k < 4; k++) {
                    // Directions start from the candidate's own angle, 90 degrees apart and 6
                    // blocks out; ground from 10 below to 1 above adds 0.8 each, at most 3.2.
                    double b = a + k * Math.PI * 0.5;
                    int gg = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                            bp.getX() + (int) Math.round(Math.cos(b) * 6),
                            bp.getZ() + (int) Math.round(Math.sin(b) * 6));

                    if (gg >= bp.getY() - 10 && gg <= bp.getY() + 1) s += 0.8;
                }

                if (s > score) {
                    score = s;
                    best = p;
                }
            }

            // Null when all ten candidates fail the chunk, bounds, collision or liquid checks.
            return best;
        }
    }

    /** Look control that does nothing; facing is set by the AI step and the
        move control. */
    static final class FixedLook extends LookControl {
        FixedLook(Mob mob) {
            super(mob);
        }

        @Override
        public void tick() {
        }
    }
}
