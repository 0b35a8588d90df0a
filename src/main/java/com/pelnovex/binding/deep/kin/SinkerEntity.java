/*
 * Runs a fluid-dwelling monster as a timed state machine driven from the server tick. Each tick
 * serverTick drops stale targets, forces STRANDED when she leaves fluid outside a strike, then
 * dispatches on the synced state byte. The game time of entering a state is synced too, so the
 * timed states measure their duration from it. Sounds passed to heard set a target or a point of
 * interest, swim steers toward the surface cell nearest it found by flood fill, and close range
 * leads through RISE and GRAB to HOLD while mid range leads to SPIT. The held victim, cooldowns
 * and path goal are shared fields that release and hurt reset, and travel and isNoGravity swap in
 * her own drag-based movement while she is in fluid.
 */
package com.pelnovex.binding.deep.kin;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.deep.Maw;
import com.pelnovex.binding.entity.EldritchTentacleEntity;
import com.pelnovex.binding.entity.IchorGlobEntity;
import com.pelnovex.binding.entity.MawEntity;
import com.pelnovex.binding.registry.ModFluids;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * The Sinker: a creature that swims just under the surface of water and ichor, hunts by hearing,
 * rises to grab prey near the edge and drags it under, or spits ichor globs at prey farther away.
 * Out of fluid it hops back toward the nearest water.
 */
public class SinkerEntity extends DeepKinEntity {

    // ---------------------------------------------------------------- state

    public static final byte SWIM = 0;        // roaming, or swimming toward what she heard
    /**
     * State codes stored in the synced STATE byte; serverTick dispatches on them, and listening
     * and hurt read them to gate hearing and scale damage.
     */
    public static final byte RISE = 1;        // surfacing to strike
    public static final byte GRAB = 2;        // jaws closing
    public static final byte HOLD = 3;        // dragging the victim under
    public static final byte BEACHED = 4;     // missed strike, vulnerable
    public static final byte SPIT = 5;        // spitting a glob from the surface
    public static final byte STRANDED = 6;    // out of all fluid, hopping back

    /**
     * Durations in ticks, counted from the game time stored in STATE_AT on entry; RISE_TICKS of 14
     * plus GRAB_TICKS of 6 means a miss leaves her beached 20 ticks after rising began.
     */
    public static final int RISE_TICKS = 14;
    public static final int GRAB_TICKS = 6;
    /**
     * Must stay below GRAB_TICKS, since the miss check at GRAB_TICKS switches to BEACHED and a
     * later seize tick would never be reached.
     */
    public static final int SEIZE_AT = 2;            // tick of the grab state where she snaps
    public static final int HOLD_TICKS = 60;
    public static final int BEACHED_TICKS = 30;
    public static final int SPIT_TICKS = 14;
    /**
     * Tick within SPIT at which the glob leaves; the state itself lasts SPIT_TICKS before
     * returning to SWIM.
     */
    public static final int SPIT_AT = 9;
    /**
     * Measured from a head point 0.6 ahead and 0.5 up, and compared squared (7.84).
     */
    public static final double REACH = 2.8;

    /** She rises to strike when the aimed point is within this horizontal distance. */
    public static final double RISE_WITHIN = 3.6;
    /**
     * Upper bound on horizontal distance for a spit; the lower bound is RISE_WITHIN, so spits
     * cover more than 3.6 up to 12 blocks.
     */
    public static final double SPIT_RANGE = 12.0;
    public static final int HEAR = 12;
    public static final float BREAK_FREE = 6.0F;
    public static final float BITE = 3.0F;
    public static final float SUBMERGED_HARM = 0.5F;
    public static final float BEACHED_HARM = 1.5F;

    /**
     * A target unheard for more than this many game ticks is dropped at the start of serverTick;
     * heard, hurt and a new setTarget refresh the clock.
     */
    private static final int FORGET_TICKS = 200;

    /** Radius within which no other Sinker may be for a natural spawn. */
    public static final double ALONE = 32.0;
    public static final int RARITY = 2;

    /**
     * Per-tick speed caps passed to steer: CRUISE while wandering, HUNT whenever there is a target
     * or a noise to chase.
     */
    private static final double CRUISE = 0.09;
    private static final double HUNT = 0.2;

    /**
     * Synced so the client can read state() and stateTicks(partialTick); STATE_AT holds the masked
     * game time of the last setState.
     */
    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.defineId(SinkerEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> STATE_AT =
            SynchedEntityData.defineId(SinkerEntity.class, EntityDataSerializers.INT);

    /** Surface cell she's swimming toward. */
    @Nullable
    private BlockPos goal;
    /** Where she last heard something while having no target; she swims there to look. */
    @Nullable
    private Vec3 noise;
    /**
     * Game time the target was last heard or hit her; compared against FORGET_TICKS, and in heard
     * against a 40-tick window.
     */
    private long lastHeard;
    /**
     * Ticks before RISE may start again; set to 50 after a beaching and 60 after a release, and
     * the only field written to NBT.
     */
    private int grabCooldown;
    /**
     * Ticks before the next spit; starting at 40 delays the first spit two seconds, and each spit
     * rerolls it to 70 to 109.
     */
    private int spitCooldown = 40;
    /**
     * Counts down only while she has an aim; at zero or with no goal the rim search reruns and it
     * goes back to 10, and heard zeroes it to force a search.
     */
    private int pathTimer;

    /**
     * Ticks spent in STRANDED, driving the 16-tick hop rhythm and the drying damage after 400;
     * reset only once she is wet again.
     */
    private int strandedTicks;
    /** Consecutive hops on land that did not bring her closer to water. */
    private int stuckHops;
    /**
     * Distance to water at the previous hop; MAX_VALUE means the first hop can never count as
     * stuck.
     */
    private double lastWetDistance = Double.MAX_VALUE;

    /**
     * The victim during HOLD; cleared by release and remove, and skipped by doPush.
     */
    @Nullable
    private LivingEntity held;
    /**
     * Damage taken during the current hold; at 6 or more, hurt frees the victim.
     */
    private float holdDamage;

    // ---------------------------------------------------------------- body

    public SinkerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 32.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
    }

    /** Water or ichor. */
    public static boolean swimmable(FluidState fluid) {
        // Empty fluid is rejected first; any water-tagged fluid or the ichor fluid type passes,
        // whatever its level.
        return !fluid.isEmpty() && (fluid.is(FluidTags.WATER)
                || fluid.getFluidType() == ModFluids.ICHOR_TYPE.value());
    }

    /** Swimmable fluid in a cell without a collision shape. */
    public static boolean swimmable(BlockGetter level, BlockPos pos) {
        // Fluid inside a block that also has a collision shape, such as a waterlogged solid, does
        // not count, so she never aims at a cell she can't occupy.
        return swimmable(level.getFluidState(pos)) && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** Ichor at pos, swimmable fluid below it, and no solid block above it. */
    public static boolean spawnPositionOk(LevelReader level, BlockPos pos) {
        // Needs ichor at pos but accepts water or ichor below, and rejects a conducting block
        // overhead so the surface has open space above it.
        return level.getFluidState(pos).getFluidType() == ModFluids.ICHOR_TYPE.value()
                && swimmable(level, pos.below())
                && !level.getBlockState(pos.above()).isRedstoneConductor(level, pos.above());
    }

    public static boolean checkSpawnRules(EntityType<SinkerEntity> type, ServerLevelAccessor level,
            MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Applies to every spawn type; the extra rules below run only for natural and
        // chunk-generation spawns.
        if (!allowedHere(level, spawnType) || level.getDifficulty() == Difficulty.PEACEFUL) {
            return false;
        }

        if (spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION) {
            // Half of the otherwise valid natural positions are rejected at random by nextInt(2).
            if (!spawnPositionOk(level, pos) || random.nextInt(2) != 0) {
                return false;
            }

            // Only one Sinker in the area.
            if (!level.getEntitiesOfClass(SinkerEntity.class,
                    new AABB(pos).inflate(ALONE, 16.0, ALONE)).isEmpty()) {
                return false;
            }

            // Not next to a tentacle or a maw.
            if (!level.getEntitiesOfClass(EldritchTentacleEntity.class,
                    new AABB(pos).inflate(24, 16, 24)).isEmpty()
                    || !level.getEntitiesOfClass(MawEntity.class,
                            new AABB(pos).inflate(24, 16, 24)).isEmpty()) {
                return false;
            }

            // Not within 20 blocks of any player's maw target.
            for (ServerPlayer player : level.getLevel().players()) {
                BlockPos maw = Maw.target(player);
                // 400 is 20 squared, so any player's Maw.target closer than 20 blocks in 3D blocks
                // the spawn.
                if (maw != null && maw.distSqr(pos) < 400.0) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- sync

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every Sinker starts in SWIM with a STATE_AT of 0 until the first setState records a real
        // time.
        builder.define(STATE, SWIM);
        builder.define(STATE_AT, 0);
    }

    @Override
    protected void registerGoals() {
        // No goals: all behaviour is driven by serverTick.
    }

    public byte state() {
        return this.entityData.get(STATE);
    }

    /** Ticks into the current state, fractional. */
    public float stateTicks(float partialTick) {
        // Masks game time to 30 bits so it fits a non-negative int, subtracts the entry time and
        // adds the render fraction; the server passes 0 and truncates, so t is 1 on the first
        // serverTick after entry.
        return (int) (this.level().getGameTime() & 0x3FFFFFFF) - this.entityData.get(STATE_AT) + partialTick;
    }

    private int stateTicks() {
        return (int) stateTicks(0.0F);
    }

    private void setState(byte s) {
        this.entityData.set(STATE, s);
        // Both values change together so client and server agree on when the state began.
        this.entityData.set(STATE_AT, (int) (this.level().getGameTime() & 0x3FFFFFFF));
    }

    public boolean inSwimmable() {
        // Samples the cell 0.4 above her feet, the same point surfaceY and rimNearest start from.
        return swimmable(this.level(), BlockPos.containing(getX(), getY() + 0.4, getZ()));
    }

    // ---------------------------------------------------------------- brain

    @Override
    public void tick() {
        super.tick();
        // Client copies only run super.tick; all state changes happen here on the server and reach
        // clients through STATE and STATE_AT.
        if (!(this.level() instanceof ServerLevel level) || !isAlive()) {
            return;
        }

        serverTick(level);
    }

    private void serverTick(ServerLevel level) {
        if (grabCooldown > 0) grabCooldown--;
        if (spitCooldown > 0) spitCooldown--;

        LivingEntity target = getTarget();
        // Drops a target canHunt no longer accepts or one unheard for over 200 ticks; last heard
        // at 1000, it is dropped at game time 1201.
        if (target != null && (!canHunt(target) || level.getGameTime() - lastHeard > FORGET_TICKS)) {
            setTarget(null);
            target = null;
        }

        boolean wet = inSwimmable();
        byte s = state();
        int t = stateTicks();

        // Leaving the fluid breaks off whatever she was doing, except mid-strike.
        if (!wet && s != STRANDED && s != BEACHED && s != GRAB && s != RISE) {
            release(level);
            setState(STRANDED);
            return;
        }

        switch (s) {
            case SWIM -> swim(level, target);
            case RISE -> {
                // Faces the target, or the noise when there is none, while holding just under the
                // surface.
                holdAtSurface(level, target != null ? target.position() : noise);
                if (t == 1) {
                    playSound(DeepKinSounds.SINKER_RISE.get(), 1.4F, 0.9F + random.nextFloat() * 0.2F);
                    level.sendParticles(ParticleTypes.SPLASH, getX(), surfaceY(level) + 0.1, getZ(),
                            30, 0.6, 0.1, 0.6, 0.1);
                }
                if (t >= RISE_TICKS) {
                    setState(GRAB);
                }
            }
            case GRAB -> {
                holdAtSurface(level, target != null ? target.position() : noise);
                // Seize may switch to HOLD this very tick, which is why the miss check below
                // rereads state() instead of trusting s.
                if (t == SEIZE_AT) {
                    seize(level, target);
                }
                if (t >= GRAB_TICKS && state() == GRAB) {
                    // nothing caught: she is left beached and vulnerable
                    setState(BEACHED);
                    playSound(DeepKinSounds.SINKER_BEACHED.get(), 1.2F, 1.0F);
                }
            }
            case HOLD -> tickHold(level, t);
            case BEACHED -> {
                holdAtSurface(level, null);
                // Splashes at ticks 8, 16 and 24 of the 30-tick beaching.
                if (t % 8 == 0) {
                    level.sendParticles(ParticleTypes.SPLASH, getX(), surfaceY(level) + 0.1, getZ(),
                            6, 0.5, 0.1, 0.5, 0.05);
                }
                if (t >= BEACHED_TICKS) {
                    // Clearing the noise stops her from rising again at the same spot once the
                    // cooldown ends.
                    grabCooldown = 50;
                    noise = null;
                    setState(wet ? SWIM : STRANDED);
                }
            }
            case SPIT -> {
                holdAtSurface(level, target != null ? target.position() : null);
                if (t == 1) {
                    playSound(DeepKinSounds.SINKER_GURGLE.get(), 1.3F, 1.0F);
                }
                // Without a target at tick 9 the state still runs to its end but launches nothing.
                if (t == SPIT_AT && target != null) {
                    spit(level, target);
                }
                if (t >= SPIT_TICKS) {
                    setState(SWIM);
                }
            }
            case STRANDED -> stranded(level, wet);
        }
    }

    // ---------------------------------------------------------------- swimming

    private void swim(ServerLevel level, @Nullable LivingEntity target) {
        // A target takes priority over a remembered noise as the point to chase.
        Vec3 aim = target != null ? target.position() : noise;

        // --pathTimer is only evaluated when there is an aim, so the timer stands still while
        // wandering; a goal kept from an earlier chase survives until the one-in-200 roll picks a
        // wander cell.
        if (aim != null && (--pathTimer <= 0 || goal == null)) {
            pathTimer = 10;
            goal = rimNearest(level, aim);
        } else if (aim == null && (goal == null || random.nextInt(200) == 0)) {
            goal = wander(level);
        }

        double speed = aim != null ? HUNT : CRUISE;
        // Aims 0.95 below the surface at the goal's centre; with no goal the destination is her
        // own position, so steer brakes her to a stop. If the goal cell has dried, surfaceY falls
        // back to her height plus 0.9.
        Vec3 dest = goal == null ? position() : new Vec3(
                goal.getX() + 0.5, surfaceY(level, goal) - 0.95, goal.getZ() + 0.5);
        steer(dest, speed);

        // A wake while hunting.
        if (aim != null && getDeltaMovement().horizontalDistanceSqr() > 0.004 && tickCount % 2 == 0) {
            double y = surfaceY(level) + 0.05;
            level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), y, getZ(), 3, 0.25, 0.0, 0.25, 0.0);
            level.sendParticles(ParticleTypes.SPLASH, getX(), y, getZ(), 2, 0.2, 0.0, 0.2, 0.0);
        }

        if (aim != null && goal != null) {
            // flatToGoal tells whether she reached the rim cell, toAim whether that cell is close
            // enough to the aim; both ignore height.
            double flatToGoal = Math.sqrt(Mth.square(goal.getX() + 0.5 - getX())
                    + Mth.square(goal.getZ() + 0.5 - getZ()));
            double toAim = Math.sqrt(Mth.square(aim.x - getX()) + Mth.square(aim.z - getZ()));

            // Arrival is judged horizontally. Close to the aim: rise and strike. A target farther
            // away: spit at it. A noise she can't get close to: give up on it.
            if (grabCooldown <= 0 && flatToGoal < 1.2 && toAim <= RISE_WITHIN) {
                setState(RISE);
            }
            else if (target != null && spitCooldown <= 0 && toAim > RISE_WITHIN && toAim <= SPIT_RANGE && flatToGoal < 2.5) {
                spitCooldown = 70 + random.nextInt(40);
                setState(SPIT);
            }
            else if (target == null && flatToGoal < 1.2 && toAim > RISE_WITHIN) {
                // Only a noise is abandoned this way; a target out of reach stays until
                // FORGET_TICKS runs out.
                noise = null;
            }
        }
    }

    private void steer(Vec3 dest, double speed) {
        Vec3 to = dest.subtract(position());
        double d = to.length();
        // Wanted velocity points at dest with length min(speed, half the distance): at speed 0.2,
        // 4 blocks away gives 0.2, 0.3 away gives 0.15, under 0.05 it is zero. Blending 20% toward
        // it per tick smooths turns and stops.
        Vec3 want = d < 0.05 ? Vec3.ZERO : to.scale(Math.min(speed, d * 0.5) / d);
        setDeltaMovement(getDeltaMovement().lerp(want, 0.2));
        // Skips turning when the destination is almost straight above or below, where the yaw
        // would jitter.
        if (to.horizontalDistanceSqr() > 0.01) {
            face(dest);
        }
    }

    private void face(@Nullable Vec3 at) {
        if (at == null) return;
        // Converts the offset to Minecraft yaw, where 0 faces +Z, hence the 90-degree shift from
        // atan2, and turns at most 12 degrees per tick.
        float yaw = (float) (Mth.atan2(at.z - getZ(), at.x - getX()) * Mth.RAD_TO_DEG) - 90.0F;
        float turned = Mth.approachDegrees(getYRot(), yaw, 12.0F);
        setYRot(turned);
        // Body and head take the same yaw so neither lags behind the rotation.
        yBodyRot = turned;
        yHeadRot = turned;
    }

    private void holdAtSurface(ServerLevel level, @Nullable Vec3 facing) {
        face(facing);
        // Out of fluid the velocity is left to gravity and normal travel; only the facing changes.
        if (!inSwimmable()) {
            return;
        }
        // Hold just below the surface.
        double y = surfaceY(level) - 0.45;
        // Replaces all velocity with 30% of the vertical gap, freezing her horizontally: with the
        // surface at 63.0 and her at 62.0 she aims for 62.55 and moves up 0.165 this tick.
        setDeltaMovement(new Vec3(0.0, (y - getY()) * 0.3, 0.0));
    }

    private double surfaceY(ServerLevel level) {
        return surfaceY(level, BlockPos.containing(getX(), getY() + 0.4, getZ()));
    }

    private double surfaceY(ServerLevel level, BlockPos cell) {
        BlockPos.MutableBlockPos p = cell.mutable();
        if (!swimmable(level, p)) {
            return getY() + 0.9; // not in fluid: estimate from her own height
        }
        // Climbs at most 24 cells, then adds the top fluid's height inside its cell, so a shallow
        // flowing layer lowers the result.
        for (int i = 0; i < 24 && swimmable(level, p.above()); i++) {
            p.move(Direction.UP);
        }
        FluidState top = level.getFluidState(p);
        return p.getY() + top.getHeight(level, p);
    }

    /**
     * Flood-fills the surface cells of the fluid she is in and returns the one horizontally
     * closest to {@code at}.
     */
    @Nullable
    private BlockPos rimNearest(ServerLevel level, Vec3 at) {
        // Starts from the surface cell above her; null only when neither her cell nor the one
        // below holds swimmable fluid.
        BlockPos start = topOf(level, BlockPos.containing(getX(), getY() + 0.4, getZ()));
        if (start == null) {
            return null;
        }
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        open.add(start);
        seen.add(start);

        // The start cell is the fallback, so once start exists the result is never null.
        BlockPos best = start;
        double bestD = Mth.square(at.x - start.getX() - 0.5) + Mth.square(at.z - start.getZ() - 0.5);
        // The fill stops once 700 cells have been seen, bounding the work of a search that reruns
        // every 10 ticks while chasing.
        while (!open.isEmpty() && seen.size() < 700) {
            BlockPos c = open.poll();
            double d = Mth.square(at.x - c.getX() - 0.5) + Mth.square(at.z - c.getZ() - 0.5);
            if (d < bestD) {
                bestD = d;
                best = c;
            }
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos n = topOf(level, c.relative(dir));
                // Each neighbour is snapped to its own column's surface; a height step of at most
                // one and a Manhattan distance, height included, of at most 24 from the start keep
                // the fill on nearby connected surface, and seen.add both tests and records.
                if (n != null && Math.abs(n.getY() - c.getY()) <= 1
                        && n.distManhattan(start) <= 24 && seen.add(n)) {
                    open.add(n);
                }
            }
        }
        return best;
    }

    /** The surface cell of the swimmable column containing {@code p} or the cell below it. */
    @Nullable
    private static BlockPos topOf(BlockGetter level, BlockPos p) {
        BlockPos.MutableBlockPos m = p.mutable();
        // Checking one cell lower lets a neighbour whose surface sits a block down still be found
        // from the current cell's height.
        if (!swimmable(level, m)) {
            m.move(Direction.DOWN);
            if (!swimmable(level, m)) {
                return null;
            }
        }
        for (int i = 0; i < 24 && swimmable(level, m.above()); i++) {
            m.move(Direction.UP);
        }
        return m.immutable();
    }

    @Nullable
    private BlockPos wander(ServerLevel level) {
        for (int i = 0; i < 8; i++) {
            // Tries up to 8 random offsets of -4 to 4 on each horizontal axis at her own height;
            // if none lands on fluid the goal stays null and swim tries again next tick.
            BlockPos p = topOf(level, blockPosition().offset(random.nextInt(9) - 4, 0, random.nextInt(9) - 4));
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the grab

    /**
     * The tick the jaws close: grabs the target if it is within reach of the head, otherwise any
     * huntable entity within reach.
     */
    private void seize(ServerLevel level, @Nullable LivingEntity target) {
        // Head point: 0.6 ahead along her yaw and 0.5 up, the origin for the reach and sight
        // tests.
        Vec3 head = position().add(Vec3.directionFromRotation(0.0F, getYRot()).scale(0.6)).add(0, 0.5, 0);
        LivingEntity caught = null;

        // The target is preferred; failing reach or sight, the first entity in query order that
        // canHunt accepts is taken.
        if (target != null && target.distanceToSqr(head) <= REACH * REACH && reachable(level, head, target)) {
            caught = target;
        } else {
            for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(head, head).inflate(REACH))) {
                if (canHunt(near) && near.distanceToSqr(head) <= REACH * REACH && reachable(level, head, near)) {
                    caught = near;
                    break;
                }
            }
        }

        if (caught == null) {
            return;
        }

        // A mounted victim is dismounted so the pull can move it.
        if (caught.isPassenger()) {
            caught.stopRiding();
        }
        held = caught;
        holdDamage = 0.0F;
        // Entering HOLD resets the state clock, so bites in tickHold are timed from the grab.
        setState(HOLD);
        playSound(DeepKinSounds.SINKER_GRAB.get(), 1.5F, 0.9F + random.nextFloat() * 0.2F);
        // The grab hit uses her attack damage attribute, 4 unless modified, apart from the 3-point
        // bites of the hold.
        caught.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        level.sendParticles(ParticleTypes.SPLASH, caught.getX(), caught.getY() + 0.3, caught.getZ(),
                30, 0.4, 0.3, 0.4, 0.2);
    }

    /**
     * Whether a block-collider ray (ignoring fluids) from just above the head reaches the victim's
     * eyes or the centre of its bounding box.
     */
    private boolean reachable(ServerLevel level, Vec3 head, LivingEntity victim) {
        // Rays start 1.1 above her position; block colliders stop them but fluids don't, and
        // either ray reaching its end is enough.
        Vec3 from = head.add(0.0, 0.6, 0.0);
        for (Vec3 to : new Vec3[]{victim.getEyePosition(), victim.getBoundingBox().getCenter()}) {
            HitResult hit = level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.getType() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    /** Drags the held victim under, biting it periodically, until it escapes or the hold runs out. */
    private void tickHold(ServerLevel level, int t) {
        LivingEntity victim = held;
        // Any of these ends the hold: victim missing, dead, in another level, no longer huntable,
        // more than 6 blocks away (36 squared) or 60 ticks elapsed.
        if (victim == null || !victim.isAlive() || victim.level() != level() || !canHunt(victim)
                || victim.distanceToSqr(this) > 36.0 || t >= HOLD_TICKS) {
            release(level);
            return;
        }

        // Sink below the surface.
        double surface = surfaceY(level);
        // Sinks toward 1.4 below the surface, closing 20% of the gap each tick.
        setDeltaMovement(new Vec3(0.0, (surface - 1.4 - getY()) * 0.2, 0.0));

        // Pull the victim toward the point in front of her mouth every tick.
        Vec3 hold = position().add(Vec3.directionFromRotation(0.0F, getYRot()).scale(0.9))
                .add(0, 0.1, 0);
        Vec3 pull = hold.subtract(victim.position());
        // The victim's velocity is overwritten each tick with 35% of its gap to the mouth point,
        // and hurtMarked has the server send that velocity to a player's client.
        victim.setDeltaMovement(pull.scale(0.35));
        victim.hurtMarked = true;
        // Slowness at amplifier 1 for 10 ticks, renewed every tick, so it lingers half a second
        // after release; particles hidden, icon shown.
        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 1, false, false, true), this);

        face(victim.position());

        // Bites at ticks 10, 30 and 50, so an unbroken 60-tick hold deals three bites of 3.
        if (t % 20 == 10) {
            victim.hurt(damageSources().mobAttack(this), 3.0F);
            playSound(DeepKinSounds.SINKER_DRAG.get(), 1.0F, 0.9F + random.nextFloat() * 0.2F);
        }
        if (t % 4 == 0) {
            level.sendParticles(ParticleTypes.BUBBLE_POP, victim.getX(), surface + 0.05, victim.getZ(),
                    6, 0.4, 0.0, 0.4, 0.0);
        }
    }

    /**
     * Returns at once when nothing is held, so the unconditional call in serverTick changes
     * nothing outside a hold.
     */
    private void release(ServerLevel level) {
        if (held == null) {
            return;
        }
        held = null;
        grabCooldown = 60;
        goal = null;
        // Only HOLD becomes SWIM here; serverTick sets STRANDED right after when she is dry.
        if (state() == HOLD) {
            setState(SWIM);
        }
    }

    /** Lobs an ichor glob at the target; flight time grows with horizontal distance. */
    private void spit(ServerLevel level, LivingEntity at) {
        Vec3 mouth = position().add(Vec3.directionFromRotation(0.0F, getYRot()).scale(0.5));
        // Launch from above the surface.
        mouth = new Vec3(mouth.x, Math.max(getY() + 0.9, surfaceY(level) + 1.4), mouth.z);

        IchorGlobEntity glob = new IchorGlobEntity(level, this);
        glob.setPos(mouth.x, mouth.y, mouth.z);

        double dx = at.getX() - mouth.x;
        double dz = at.getZ() - mouth.z;
        double dy = at.getY(0.4) - mouth.y;

        // Flight time is horizontal distance over 0.7 per tick, at least 4: a target 7 blocks away
        // gives 10 ticks, a drag factor of 1.05 and 0.2 of added lift.
        double ticks = Math.max(4.0, Math.sqrt(dx * dx + dz * dz) / 0.7);
        // Compensate for drag over the flight.
        double drag = 1.0 + 0.005 * ticks;

        // Each axis is its gap per tick scaled by the drag factor; the upward 0.02 per tick of
        // flight makes longer shots arc higher, and the triangle jitter spreads shots by a few
        // hundredths.
        glob.setDeltaMovement(new Vec3(dx / ticks * drag, (dy / ticks + 0.02 * ticks) * drag, dz / ticks * drag)
                .add(random.triangle(0.0, 0.03), random.triangle(0.0, 0.02), random.triangle(0.0, 0.03)));
        level.addFreshEntity(glob);
        playSound(DeepKinSounds.SINKER_SPIT.get(), 1.4F, 0.9F + random.nextFloat() * 0.2F);
    }

    // ---------------------------------------------------------------- on land

    /**
     * Out of fluid: every 16 ticks on the ground she hops toward the nearest swimmable cell, or in a
     * random direction when there is none or three hops made no progress. After 400 ticks she
     * starts drying out.
     */
    private void stranded(ServerLevel level, boolean wet) {
        // Reaching fluid resets every landing counter before returning to SWIM.
        if (wet) {
            strandedTicks = 0;
            stuckHops = 0;
            lastWetDistance = Double.MAX_VALUE;
            setState(SWIM);
            return;
        }
        strandedTicks++;

        if (onGround() && strandedTicks % 16 == 0) {
            // A hop that doesn't close the gap counts as stuck; three in a row go random.
            BlockPos water = nearestWet(level);
            double d = water == null ? 0.0 : Vec3.atBottomCenterOf(water).distanceTo(position());
            // A hop counts as stuck unless it gained more than 0.3: from 5.0, reaching 4.8 is
            // stuck and 4.6 is progress. With no water found d is 0 and the count resets.
            if (water != null && d > lastWetDistance - 0.3) {
                stuckHops++;
            } else {
                stuckHops = 0;
            }
            lastWetDistance = d;
            // Three stuck hops send one hop in a random direction and restart the count.
            boolean anywhere = water == null || stuckHops >= 3;
            if (stuckHops >= 3) {
                stuckHops = 0;
            }

            Vec3 hop = anywhere
                    ? new Vec3(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5)
                    : Vec3.atBottomCenterOf(water).subtract(position());
            hop = new Vec3(hop.x, 0, hop.z);
            if (hop.lengthSqr() > 1.0E-4) {
                // The hop is flattened and scaled to 0.32 horizontally with a 0.42 upward kick; a
                // near-zero random vector is left unscaled.
                hop = hop.normalize().scale(0.32);
            }
            setDeltaMovement(hop.x, 0.42, hop.z);
            face(position().add(hop));
            playSound(DeepKinSounds.SINKER_BEACHED.get(), 0.8F, 1.1F);
        }

        // Drying starts after 400 ticks out of fluid and deals 1 every 40 ticks.
        if (strandedTicks > 400 && strandedTicks % 40 == 0) {
            hurt(damageSources().dryOut(), 1.0F);
        }
    }

    /** Nearest swimmable cell within 10 blocks horizontally. */
    @Nullable
    private BlockPos nearestWet(ServerLevel level) {
        BlockPos here = blockPosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Scans a 21 by 6 by 21 box, three below to two above her; betweenClosed reuses one
        // mutable position, hence immutable() on the keeper. Distance is 3D from her block.
        for (BlockPos p : BlockPos.betweenClosed(here.offset(-10, -3, -10), here.offset(10, 2, 10))) {
            if (swimmable(level, p)) {
                double d = p.distSqr(here);
                if (d < bestD) {
                    bestD = d;
                    best = p.immutable();
                }
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- movement

    /** In fluid she moves by her own velocity with simple drag instead of the normal travel code. */
    @Override
    public void travel(Vec3 input) {
        // Only the side that simulates her applies this, moving by her velocity and keeping 90% of
        // it each tick; steer, holdAtSurface and tickHold supply that velocity.
        if (inSwimmable() && this.isControlledByLocalInstance()) {
            this.move(MoverType.SELF, this.getDeltaMovement());
            this.setDeltaMovement(this.getDeltaMovement().scale(0.9));
            return;
        }
        super.travel(input);
    }

    @Override
    public boolean isNoGravity() {
        // Gravity is off in fluid so the vertical speeds from holdAtSurface and tickHold aren't
        // pulled down.
        return inSwimmable() || super.isNoGravity();
    }

    // ---------------------------------------------------------------- fluid

    @Override
    public boolean canDrownInFluidType(FluidType type) {
        return false;
    }

    @Override
    public boolean checkSpawnObstruction(LevelReader level) {
        // No fluid test is made here, so a position inside ichor or water passes whenever
        // isUnobstructed does.
        return level.isUnobstructed(this);
    }

    @Override
    public boolean isPushedByFluid() {
        // Currents don't move her; only her own velocity does.
        return false;
    }

    // ---------------------------------------------------------------- senses

    @Override
    protected void doPush(Entity entity) {
        // The held victim is moved by her pull, not by collision.
        if (entity != held) {
            super.doPush(entity);
        }
    }

    @Override
    protected int hearingRange() {
        return 12;
    }

    @Override
    protected boolean listening() {
        byte s = state();
        // Only while swimming or spitting.
        return (s == SWIM || s == SPIT);
    }

    @Override
    protected void heard(ServerLevel level, BlockPos pos, @Nullable Entity source, @Nullable Entity owner, float distance) {
        // A huntable source becomes the target and clears any noise.
        if (source instanceof LivingEntity living && canHunt(living)) {
            setTarget(living);
            lastHeard = level.getGameTime();
            noise = null;
        } else if (getTarget() == null) {
            // a sound without prey is worth a look
            noise = Vec3.atBottomCenterOf(pos);
        } else if (level.getGameTime() - lastHeard > 40 && getTarget().distanceToSqr(Vec3.atCenterOf(pos)) > 36.0) {
            // target unheard for two seconds and the sound is far from it: go look at the sound
            noise = Vec3.atBottomCenterOf(pos);
            // Target last heard over 40 ticks ago and the sound more than 6 blocks from it: the
            // noise replaces the target.
            setTarget(null);
        }
        // Every heard sound forces a fresh rim search on the next swim tick.
        pathTimer = 0;
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Only a new target refreshes lastHeard; setting the same target again keeps the forget
        // clock running.
        if (target != null && target != getTarget()) {
            lastHeard = level().getGameTime();
        }
        super.setTarget(target);
    }

    // ---------------------------------------------------------------- damage

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Suffocation and drowning are refused outright, before any scaling.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.DROWN)) {
            return false;
        }

        boolean always = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        byte s = state();
        // Scale is 1.5 while beached, 0.5 while swimming with fluid above her back, else 1; damage
        // that bypasses invulnerability is never scaled. A 6-point hit deals 9 beached, 3 swimming
        // deep.
        float worth = s == BEACHED ? 1.5F : (s == SWIM && inSwimmable() && deep() ? 0.5F : 1.0F);
        float dealt = always ? amount : amount * worth;

        boolean hurt = super.hurt(source, dealt);
        if (hurt && level() instanceof ServerLevel level && isAlive()) {
            if (s == HOLD) {
                // In HOLD the scale is 1, so two 4-point hits add to 8 and break the hold on the
                // second.
                holdDamage += dealt;
                if (holdDamage >= 6.0F) {
                    LivingEntity freed = held;
                    release(level);
                    playSound(DeepKinSounds.SINKER_HURT.get(), 1.4F, 0.8F);
                    // Only a freed player fires the escape trigger.
                    if (freed instanceof ServerPlayer swimmer) {
                        ModTriggers.fire(swimmer, "sinker_escape");
                    }
                }
            }
            // Any huntable attacker becomes the target, even one she never heard.
            if (source.getEntity() instanceof LivingEntity attacker && canHunt(attacker)) {
                setTarget(attacker);
                lastHeard = level.getGameTime();
            }
        }
        return hurt;
    }

    /** Whether the fluid reaches above her back. */
    private boolean deep() {
        // Tests the cell 1.4 above her feet, one block higher than the 0.4 point inSwimmable uses.
        return swimmable(level(), BlockPos.containing(getX(), getY() + 1.4, getZ()));
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Drops the victim reference before removal so none outlives her.
        held = null;
        super.remove(reason);
    }

    // ---------------------------------------------------------------- sounds

    @Override
    protected SoundEvent getAmbientSound() {
        return DeepKinSounds.SINKER_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return DeepKinSounds.SINKER_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DeepKinSounds.SINKER_DEATH.get();
    }

    // ---------------------------------------------------------------- nbt

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the grab cooldown persists; the other timers start from their field defaults on
        // load.
        tag.putInt("GrabCooldown", grabCooldown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        grabCooldown = tag.getInt("GrabCooldown");
    }
}
