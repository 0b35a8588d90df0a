package com.pelnovex.binding.viscera.abyss;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * The Gutwyrm — a long serpentine predator. It lurks deep, rises under a player it senses, stalks from a hover point
 * over open depth, and lunges to bite before sinking away again.
 *
 * <p>The body follows the head along a stored trail, with invisible part colliders placed along it.
 */
public class GutwyrmEntity extends Monster implements IEntityWithComplexSpawn {

    /**
     * Body length in blocks along the trail. The last collider sits 14.4 blocks back, and culling
     * and the death burst use the full length.
     */
    public static final float LENGTH = 20.0f;

    /** Entity event sent when a bite lands. */
    public static final byte BITE = 61;

    /**
     * Height of the spine above the entity's feet. spine() and setSpine() must use the same
     * offset, or the head drifts a little every tick.
     */
    private static final double MID = 0.9;

    /**
     * Each row is {distance behind the head along the trail, collider size}. The row count fixes
     * how many ids the constructor reserves.
     */
    private static final float[][] PARTS = {
            // along, size
            { 2.4f, 1.9f }, { 4.8f, 1.8f }, { 7.2f, 1.75f },
            { 9.6f, 1.7f }, { 12.0f, 1.55f }, { 14.4f, 1.35f },
    };

    // --- hunting ---
    private static final double FEEL = 48.0;
    private static final double FEEL_SNEAKING = 20.0;
    /**
     * Windup and stun lengths are in ticks.
     */
    private static final int WINDUP = 15;
    private static final int STUN = 34;
    private static final double WAVE = 12.0;          // one serpentine wavelength along the path, in blocks
    private static final double[] HOVER_RINGS = { 5.0, 7.5 };
    private static final double STRIKE = 9.5;         // where a windup begins
    private static final double OVERSHOOT = 3.0;
    private static final double MOUTH = 0.35;         // ahead of the head, where the jaw is
    private static final double MOUTH_REACH = 0.75;
    /**
     * Distances ahead, in blocks, that clear() tests for solid blocks.
     */
    private static final double[] PROBES = { 1.4, 2.8, 4.5 };
    // Degrees about the up and side axes, tried in order.
    private static final double[][] DODGES = {
            { 0, 35 }, { 35, 0 }, { -35, 0 }, { 35, 30 }, { -35, 30 }, { 0, -35 }, { 70, 0 }, { -70, 0 }, { 0, 75 },
    };

    public enum Mode {
        LURK, RISE, STALK, WINDUP, LUNGE, STUNNED, RECOVER, SINK;
        private static final Mode[] ALL = values();
    }

    /**
     * The mode is synced as its ordinal, so reordering Mode changes what the client reads.
     */
    private static final EntityDataAccessor<Byte> MODE = SynchedEntityData.defineId(GutwyrmEntity.class,
            EntityDataSerializers.BYTE);

    /** The path the head has swum; the body follows it. */
    public final WyrmTrail trail = new WyrmTrail(LENGTH);

    private final GutwyrmPart[] parts;

    private Vec3 vel = Vec3.ZERO;
    private Vec3 gaze = Vec3.ZERO;
    @Nullable private Vec3 goal;
    @Nullable private Vec3 hover;
    private Vec3 lungeDir = Vec3.ZERO;
    private Vec3 lungeFrom = Vec3.ZERO;
    private double lungeLeft;
    private float weave;

    private int modeTicks;
    private int cooldown;
    private int lunges;
    private int maxLunges;
    private int nextLunge;
    private int lost;
    private int churnIn;
    private boolean bitten;
    private boolean fled;

    private double home;

    /** The player that drops and experience are thrown toward on death. */
    @Nullable private Player spillTo;

    // --- visuals ---
    public float open;
    public float openO;
    public float swell;
    public float swellO;
    public float gulp = -1.0f;
    public float gulpO = -1.0f;
    public Vec3 top = new Vec3(0, 1, 0);
    private int snap;

    private AABB cullBox = new AABB(0, 0, 0, 0, 0, 0);

    public GutwyrmEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.parts = new GutwyrmPart[PARTS.length];
        // The parts must exist before the id below is set, because setId forwards the id to every
        // part.
        for (int i = 0; i < PARTS.length; i++) parts[i] = new GutwyrmPart(this, PARTS[i][0], PARTS[i][1]);
        // Reserve one block of ids for the head and every part.
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
        // Position is driven directly by setSpine, not by collision movement.
        this.noPhysics = true;
        this.xpReward = 20;
        this.lookControl = new HeldLook();
    }

    // --- attributes ---

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 48.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.ATTACK_DAMAGE, 9.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Peaceful and dimension checks apply to every spawn type. Spawn types other than NATURAL skip
     * the height, territory and crowding checks.
     */
    public static boolean checkSpawnRules(EntityType<GutwyrmEntity> type, ServerLevelAccessor level,
            MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (!AbyssSetup.allowedHere(level, spawnType) || level.getDifficulty() == Difficulty.PEACEFUL) return false;
        if (spawnType != MobSpawnType.NATURAL) return true;
        // Natural spawns: within a height band, inside a territory, and with no other Gutwyrm nearby.
        return pos.getY() >= 14 && pos.getY() <= 80
                && territory(level.getLevel().getSeed(), pos.getX(), pos.getZ())
                && level.getEntitiesOfClass(GutwyrmEntity.class, new AABB(pos).inflate(128, 96, 128)).isEmpty();
    }

    /** Whether the 160-block cell holding x, z is Gutwyrm territory; about two cells in five are. */
    public static boolean territory(long seed, int x, int z) {
        // floorDiv puts x = -1 in cell -1, not cell 0, so cells stay 160 wide across the origin.
        long h = seed ^ Math.floorDiv(x, 160) * 0x9E3779B97F4A7C15L ^ Math.floorDiv(z, 160) * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        // floorMod keeps the result in 0..4 even when h is negative, and 0 or 1 passes, so two of
        // five values qualify.
        return Math.floorMod(h ^ (h >>> 31), 5L) < 2;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // The argument is a squared distance, so this means farther than 128 blocks.
        return distanceToClosestPlayer > 128.0 * 128.0;
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        float yaw = random.nextFloat() * 360.0f;
        setYRot(yaw);
        this.yHeadRot = yaw;
        this.yBodyRot = yaw;
        // The yaw must be set first, because the trail is laid out behind the look direction.
        trail.reset(spine(), getLookAngle().scale(-1));
        home = getY();
        return super.finalizeSpawn(world, difficulty, spawnType, data);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MODE, (byte) Mode.LURK.ordinal());
    }

    public Mode mode() {
        // Clamped so an out-of-range synced byte cannot index past the array.
        return Mode.ALL[Mth.clamp(entityData.get(MODE), 0, Mode.ALL.length - 1)];
    }

    private void setMode(Mode mode) {
        entityData.set(MODE, (byte) mode.ordinal());
        modeTicks = 0;
    }

    // --- body ---

    @Override
    public void setId(int id) {
        // Each part gets the head's id plus one plus its index, matching the block the constructor
        // reserved.
        super.setId(id);
        // Parts take the ids right after the head's.
        for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    /** The head's point on the spine, MID above the entity's position. */
    public Vec3 spine() {
        return position().add(0, MID, 0);
    }

    public Vec3 spine(float partialTick) {
        return getPosition(partialTick).add(0, MID, 0);
    }

    private void setSpine(Vec3 at) {
        setPos(at.x, at.y - MID, at.z);
    }

    private void placeParts(Vec3 head) {
        for (GutwyrmPart part : parts) {
            Vec3 pos = trail.along(head, part.along);
            // The old positions are copied before moving, so the client interpolates each collider
            // from last tick's spot.
            part.xo = part.xOld = part.getX();
            part.yo = part.yOld = part.getY();
            part.zo = part.zOld = part.getZ();
            // Centre each collider vertically on its trail point.
            part.setPos(pos.x, pos.y - part.getBbHeight() * 0.5, pos.z);
        }
    }

    // --- tick ---

    @Override
    public void tick() {
        super.tick();

        Vec3 head = spine();
        // The trail is extended from the nose, opposite the look direction.
        trail.update(head, getLookAngle().scale(-1), mode() == Mode.RECOVER);
        placeParts(head);

        if (level().isClientSide) clientTick(head);
    }

    @Override
    public void travel(Vec3 input) {
        // The AI steers with vel in customServerAiStep; no regular travel.
    }

    // --- server ---

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Returns early so a dying wyrm does not run any hunting logic.
        if (!isAlive()) return;

        modeTicks++;
        if (cooldown > 0) cooldown--;

        LivingEntity target = getTarget();
        if (target != null && !huntable(target)) {
            setTarget(null);
            target = null;
        }
        Mode mode = mode();
        // Losing or dropping the target in any hunting mode always ends the hunt with a sink.
        if (target == null && mode != Mode.LURK && mode != Mode.SINK) {
            sink(null);
            mode = Mode.SINK;
        }

        switch (mode) {
            case LURK -> lurk();
            case RISE -> rise(target);
            case STALK -> stalk(target);
            case WINDUP -> windup(target);
            case LUNGE -> lunge(target);
            case STUNNED -> stunned();
            case RECOVER -> recover();
            case SINK -> sinking();
        }

        // Moving after the mode step applies the velocity that step just chose in the same tick.
        setSpine(spine().add(vel));

        faceAlong(gaze, mode == Mode.WINDUP ? 14.0f : mode == Mode.LUNGE ? 20.0f : 9.0f);

        // 0.09 is 0.3 blocks per tick squared. The countdown keeps running while slow, so the
        // churn sound plays on the first fast tick after it expires.
        if (--churnIn <= 0 && vel.lengthSqr() > 0.09) {
            churnIn = 40 + random.nextInt(30);
            playSound(AbyssSounds.GUTWYRM_CHURN.get(), 2.5f, 0.85f + random.nextFloat() * 0.3f);
        }
    }

    // --- lurking ---

    private void lurk() {
        // A new goal is picked when none is set, when within 3 blocks of the goal, or every 240
        // ticks.
        if (goal == null || spine().distanceToSqr(goal) < 9 || modeTicks % 240 == 0) goal = lurkGoal();
        swim(goal, 0.2, 3.0, 0.35);
        gaze = vel;

        // Once a second, feel for prey.
        if (cooldown <= 0 && tickCount % 20 == 0) {
            Player prey = findPrey();
            if (prey != null) {
                setTarget(prey);
                startRise();
            }
        }
    }

    /** The depth band it ranges in: fixed in the Viscera, around its spawn height elsewhere. */
    private double depthLow() {
        // Outside the Viscera the band runs from 10 below to 6 above the height at spawn.
        return level().dimension() == ModDimensions.VISCERA ? 22 : home - 10;
    }

    private double depthHigh() {
        return level().dimension() == ModDimensions.VISCERA ? 50 : home + 6;
    }

    /** A random open point in the depth band; with a player near, usually one around that player. Points inside rock
     *  are moved up until they are clear. */
    private Vec3 lurkGoal() {
        Vec3 head = spine();
        Player above = nearestAbove();
        boolean drift = above != null && random.nextFloat() < 0.6f;
        Vec3 around = drift ? new Vec3(above.getX(), head.y, above.getZ()) : head;
        double low = depthLow();
        double high = depthHigh();
        for (int i = 0; i < 8; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            // Around a player the radius is 0 to 22 blocks. Around the head it is 10 to 32, so the
            // wyrm actually roams.
            double r = (drift ? 0 : 10) + random.nextDouble() * 22;
            BlockPos p = BlockPos.containing(around.x + Math.cos(a) * r,
                    low + random.nextDouble() * (high - low), around.z + Math.sin(a) * r);
            if (!level().isLoaded(p)) continue;
            while (p.getY() < high + 12 && (solid(p) || solid(p.below(3)))) p = p.above(2);
            if (p.getY() < high + 12) return Vec3.atCenterOf(p);
        }
        // If all eight tries fail, it wanders a few blocks around the head.
        return head.add(random.nextGaussian() * 6, random.nextGaussian() * 2, random.nextGaussian() * 6);
    }

    @Nullable
    private Player nearestAbove() {
        Player best = null;
        double bestD = 96 * 96;
        for (Player p : level().players()) {
            double dx = p.getX() - getX();
            double dz = p.getZ() - getZ();
            double d = dx * dx + dz * dz;
            if (d < bestD && huntable(p)) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    @Nullable
    private Player findPrey() {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : level().players()) {
            // Players more than 16 blocks below its feet are ignored.
            if (!huntable(p) || p.getY() < getY() - 16) continue;
            double dx = p.getX() - getX();
            double dz = p.getZ() - getZ();
            double d = dx * dx + dz * dz;
            double feel = p.isShiftKeyDown() ? FEEL_SNEAKING : FEEL;
            // Prey counts only if it has a hover point over open depth. Sneaking shrinks the
            // sensing radius from 48 to 20 blocks.
            if (d < feel * feel && d < bestD && hoverNear(p, spine(), 0) != null) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    private boolean huntable(LivingEntity living) {
        if (!living.isAlive() || living.level() != level() || !canAttack(living)) return false;
        if (living instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        double dx = living.getX() - getX();
        double dz = living.getZ() - getZ();
        // Horizontal distance only. Height never stops a hunt here.
        return dx * dx + dz * dz < 72 * 72;
    }

    // --- hunting ---

    private void startRise() {
        setMode(Mode.RISE);
        hover = null;
        lost = 0;
        lunges = 0;
        // Two or three lunges per hunt.
        maxLunges = 2 + random.nextInt(2);
        level().playSound(null, this, AbyssSounds.GUTWYRM_RISE.get(), getSoundSource(),
                6.0f, 0.85f + random.nextFloat() * 0.15f);
    }

    /** Climbing to a hover point near the target; from far below it first swims under the point, then rises. Gives up
     *  and sinks if no point can be found or it takes too long. */
    private void rise(LivingEntity target) {
        // modeTicks is 1 on the first tick after setMode, so this searches on entering RISE and
        // then every 10 ticks.
        if (modeTicks % 10 == 1 || hover == null) findHover(target, spine(), 0);
        // Each failed search adds 10, so more than 80 means nine failures in a row. 400 ticks is a
        // 20-second limit.
        if (hover == null || lost > 80 || modeTicks > 400) {
            sink(target);
            return;
        }

        Vec3 head = spine();
        double dx = hover.x - head.x;
        double dz = hover.z - head.z;
        // When the hover point is more than 6 blocks off horizontally and more than 10 above, it
        // first heads to a spot 4 above its own height, beneath the point.
        boolean under = dx * dx + dz * dz > 36 && hover.y - head.y > 10;
        swim(under ? new Vec3(hover.x, head.y + 4, hover.z) : hover, 0.75, 7.0, 0.35);
        gaze = vel;

        // Within 4 blocks of the hover point.
        if (head.distanceToSqr(hover) < 16) {
            setMode(Mode.STALK);
            // The first lunge comes 30 to 69 ticks into stalking.
            nextLunge = 30 + random.nextInt(40);
        }
    }

    /** Holding a hover point while watching the target, and winding up a lunge when it is within strike range and in
     *  sight. Every two seconds it looks for a point some way along the ring, so it circles. */
    private void stalk(LivingEntity target) {
        // Asking for a point 8 blocks from the current one makes it circle the target. The other
        // searches pick the point closest to the current hover.
        if (modeTicks % 40 == 0) {
            findHover(target, hover != null ? hover : spine(), 8.0);
        } else if (modeTicks % 10 == 0) {
            findHover(target, hover != null ? hover : spine(), 0);
        }
        // 600 ticks is a 30-second limit.
        if (hover == null || lost > 80 || modeTicks > 600) {
            sink(target);
            return;
        }

        swim(hover, 0.4, 7.0, 0.5);
        // It looks mostly at the target while still partly facing its swim direction.
        gaze = heading().scale(0.35).add(toward(target).scale(0.65));

        if (--nextLunge <= 0) {
            if (spine().distanceToSqr(target.position()) < STRIKE * STRIKE && hasLineOfSight(target)) {
                setMode(Mode.WINDUP);
                playSound(AbyssSounds.GUTWYRM_HISS.get(), 3.0f, 0.9f + random.nextFloat() * 0.2f);
            } else {
                // Out of range or out of sight: it checks again in 10 ticks.
                nextLunge = 10;
            }
        }
    }

    /** Moves to the best hover point found, or counts the search toward giving up. */
    private void findHover(LivingEntity target, Vec3 ref, double want) {
        Vec3 found = hoverNear(target, ref, want);
        if (found != null) {
            hover = found;
            lost = 0;
        } else {
            lost += 10;
        }
    }

    @Nullable
    private Vec3 hoverNear(LivingEntity target, Vec3 ref, double want) {
        Vec3 c = target.position();
        // Angles start from the direction toward ref, so k = 0 is the point nearest ref. The 16
        // steps are 22.5 degrees apart.
        double base = Math.atan2(ref.z - c.z, ref.x - c.x);
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        for (double r : HOVER_RINGS) {
            for (int k = 0; k < 16; k++) {
                double a = base + k * (Math.PI / 8);
                Vec3 p = new Vec3(c.x + Math.cos(a) * r, c.y + 2.5, c.z + Math.sin(a) * r);
                // The ring term adds 1.0 for the inner ring and 1.5 for the outer, so the inner
                // ring wins near-ties.
                double score = Math.abs(p.distanceTo(ref) - want) + r * 0.2;
                // Strict less-than keeps the earlier candidate on an exact tie.
                if (score < bestScore && overAbyss(p)) {
                    best = p;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /** A point with more than 12 blocks of open space below it. */
    private boolean overAbyss(Vec3 p) {
        BlockPos at = BlockPos.containing(p);
        // The highest motion-blocking block in that column must be more than 12 blocks below the
        // point.
        return level().isLoaded(at)
                && level().getHeight(Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ()) < p.y - 12;
    }

    // --- the strike ---

    private void windup(LivingEntity target) {
        // It slows and drifts upward slightly while coiling.
        vel = vel.scale(0.7).add(0, 0.025, 0);
        gaze = toward(target);
        if (modeTicks < WINDUP) return;

        Vec3 head = spine();
        // A little above centre, led by the target's horizontal motion.
        Vec3 aim = target.position().add(0, target.getBbHeight() * 0.55, 0)
                .add(target.getDeltaMovement().multiply(3, 0, 3));
        lungeFrom = head;
        lungeDir = aim.subtract(head).normalize();
        // Distance to the aim plus 3 blocks of overshoot, capped at 12.5 blocks.
        lungeLeft = Math.min(STRIKE + OVERSHOOT, head.distanceTo(aim) + OVERSHOOT);
        bitten = false;
        setMode(Mode.LUNGE);
        playSound(AbyssSounds.GUTWYRM_LUNGE.get(), 3.5f, 0.9f + random.nextFloat() * 0.2f);
    }

    private void lunge(LivingEntity target) {
        // modeTicks is already 1 on the first lunge tick, so the speed runs 0.85, then 1.15, then
        // caps at 1.45 blocks per tick.
        double speed = Math.min(1.45, 0.55 + modeTicks * 0.3);
        // Nearly straight.
        lungeDir = turn(lungeDir, toward(target), 2.5);

        Vec3 head = spine();
        Vec3 step = lungeDir.scale(speed);
        gaze = lungeDir;

        // Tests the block one block beyond where this step ends.
        BlockPos front = BlockPos.containing(head.add(lungeDir).add(step));
        if (level().isLoaded(front) && level().getBlockState(front).isCollisionShapeFullBlock(level(), front)) {
            vel = Vec3.ZERO;
            stun(front);
            return;
        }
        vel = step;

        if (!bitten && mouthReaches(head, step, target)) {
            bite(target);
            return;
        }

        lungeLeft -= speed;
        // The lunge also ends after 16 ticks, even with distance left.
        if (lungeLeft <= 0 || modeTicks > 16) startRecover();
    }

    /** Whether the jaw, just ahead of the head, comes within reach of the target's box anywhere along this step. */
    private boolean mouthReaches(Vec3 head, Vec3 step, LivingEntity target) {
        AABB body = target.getBoundingBox();
        Vec3 mouth = head.add(lungeDir.scale(MOUTH));
        // A step can be 1.45 blocks long, longer than the reach, so four points along it are
        // sampled to avoid passing through the target.
        for (int i = 1; i <= 4; i++) {
            if (body.distanceToSqr(mouth.add(step.scale(i / 4.0))) < MOUTH_REACH * MOUTH_REACH) return true;
        }
        return false;
    }

    private void bite(LivingEntity target) {
        bitten = true;
        DamageSource source = damageSources().source(AbyssEntities.GUTWYRM_BITE, this);
        // Checked before hurt(), so a blocked bite can be told apart from one that failed for
        // another reason.
        boolean blocked = target.isDamageSourceBlocked(source);
        if (target.hurt(source, (float) getAttributeValue(Attributes.ATTACK_DAMAGE))) {
            this.setLastHurtMob(target);
            target.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 100, 0), this);
            // Throws the target toward where the lunge began.
            fling(target, lungeFrom.subtract(target.position()), 1.0);
            level().broadcastEntityEvent(this, BITE);
            playSound(AbyssSounds.GUTWYRM_BITE.get(), 3.0f, 0.9f + random.nextFloat() * 0.2f);
            if (level() instanceof ServerLevel server) {
                server.sendParticles(ModParticles.BLOOD.get(), target.getX(), target.getY(0.5),
                        target.getZ(), 24, 0.3, 0.4, 0.3, 0.2);
            }
            if (target instanceof Player p) ModTriggers.fire(p, "gutwyrm_bite");
            startRecover();
        } else if (blocked) {
            fling(target, lungeDir, 0.45);
            vel = Vec3.ZERO;
            // A blocked bite stuns it just as a wall does. The block at the target's feet is
            // usually air, which gives no block dust.
            stun(BlockPos.containing(target.position()));
        } else {
            startRecover();
        }
    }

    /** Throws the target horizontally along the given way and upward, scaled by its knockback resistance. */
    private void fling(LivingEntity target, Vec3 way, double strength) {
        // Full knockback resistance gives 0, and then nothing happens. Example: strength 1 and
        // resistance 0.4 give k = 0.6, so 0.42 horizontal and 0.46 upward.
        double k = strength * (1 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (k <= 0) return;
        Vec3 h = new Vec3(way.x, 0, way.z);
        // Without a horizontal direction it throws the target in a random one.
        h = h.lengthSqr() < 1.0E-4 ? new Vec3(random.nextGaussian(), 0, random.nextGaussian()).normalize()
                : h.normalize();
        target.setDeltaMovement(h.x * 0.7 * k, 0.4 + 0.1 * k, h.z * 0.7 * k);
        target.hasImpulse = true;
        // hurtMarked makes the server send the new velocity to the client.
        target.hurtMarked = true;
    }

    private void stun(BlockPos hit) {
        setMode(Mode.STUNNED);
        playSound(AbyssSounds.GUTWYRM_SLAM.get(), 3.0f, 0.85f + random.nextFloat() * 0.2f);
        if (level() instanceof ServerLevel server) {
            Vec3 p = spine().add(lungeDir.scale(1.1));
            BlockState state = server.getBlockState(hit);
            if (!state.isAir()) server.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, state), p.x, p.y, p.z, 40, 0.5, 0.4, 0.5, 0.2);
            server.sendParticles(ModParticles.BLOOD.get(), p.x, p.y, p.z, 8, 0.4, 0.3, 0.4, 0.1);
        }
    }

    /** Dazed after a slam or a blocked bite: it stops, dips its head and shivers, and takes extra damage meanwhile. */
    private void stunned() {
        vel = Vec3.ZERO;
        gaze = lungeDir.add(0, -0.35, 0)
                .add(random.nextGaussian() * 0.08, random.nextGaussian() * 0.05, random.nextGaussian() * 0.08);
        if (modeTicks >= STUN) startRecover();
    }

    private void startRecover() {
        setMode(Mode.RECOVER);
        // Every strike counts toward maxLunges, whether it hit, missed or was stopped.
        lunges++;
    }

    /** Back along its own trail toward where the strike started. */
    private void recover() {
        Vec3 head = spine();
        // Aims at a point 0.3 blocks back along the trail, growing 0.12 per tick up to 0.75.
        vel = trail.along(head, Math.min(0.75, 0.3 + modeTicks * 0.12)).subtract(head);

        LivingEntity target = getTarget();
        gaze = target != null ? toward(target) : vel.scale(-1);

        // It stops within 1 block of the lunge start, or after 30 ticks.
        if (head.distanceToSqr(lungeFrom) < 1.0 || modeTicks > 30) {
            vel = Vec3.ZERO;
            if (lunges >= maxLunges) {
                sink(target);
            } else {
                setMode(Mode.STALK);
                nextLunge = 40 + random.nextInt(40);
            }
        }
    }

    private void sink(@Nullable LivingEntity from) {
        setMode(Mode.SINK);
        setTarget(null);
        // max() keeps a longer cooldown already set. Otherwise the cooldown is 500 to 899 ticks.
        cooldown = Math.max(cooldown, 500 + random.nextInt(400));
        Vec3 head = spine();
        // Ten blocks away horizontally, down into its depth band.
        Vec3 away = from != null ? head.subtract(from.position()) : heading();
        away = new Vec3(away.x, 0, away.z);
        // With no horizontal direction it uses +x.
        away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
        // Aims between 40% and 90% of the way up the depth band.
        goal = new Vec3(head.x + away.x * 10, Mth.lerp(0.4 + random.nextDouble() * 0.5, depthLow(), depthHigh()),
                head.z + away.z * 10);
    }

    private void sinking() {
        swim(goal, 0.65, 7.0, 0.3);
        gaze = vel;
        // Done within 4 blocks above the goal height, or after 240 ticks.
        if (spine().y < goal.y + 4 || modeTicks > 240) {
            setMode(Mode.LURK);
            goal = null;
        }
    }

    // --- the swim ---

    /** A serpentine cruise toward a point. The wanted direction weaves side to side once per WAVE blocks, the turn rate
     *  is bounded so it circles rather than snapping, and the speed changes gradually. */
    private void swim(Vec3 to, double speed, double turn, double weaveWidth) {
        Vec3 head = spine();
        Vec3 d = to.subtract(head);
        double dist = d.length();
        // At the goal it keeps its current heading instead of dividing by zero.
        Vec3 want = dist < 1.0E-3 ? heading() : d.scale(1 / dist);

        if (weaveWidth > 0) {
            // The phase advances by 2π per 12 blocks swum. Example: at 0.3 blocks per tick one
            // full weave takes 40 ticks. The 0.1 floor keeps it weaving while nearly still.
            weave += (float) (Math.max(vel.length(), 0.1) * Math.PI * 2 / WAVE);
            want = want.add(side(want).scale(Math.sin(weave) * weaveWidth)).normalize();
        }
        want = clearWay(head, want);

        Vec3 dir = turn(heading(), want, turn);
        double s = vel.length();
        // The target speed falls near the goal, for example 0.3 at 2 blocks. It gains at most 0.05
        // and loses at most 0.06 per tick.
        s += Mth.clamp(Math.min(speed, 0.06 + dist * 0.12) - s, -0.06, 0.05);
        vel = dir.scale(Math.max(0, s));
    }

    private Vec3 heading() {
        return vel.lengthSqr() < 1.0E-6 ? getLookAngle() : vel.normalize();
    }

    private Vec3 toward(LivingEntity target) {
        Vec3 d = target.position().add(0, target.getBbHeight() * 0.55, 0).subtract(spine());
        return d.lengthSqr() < 1.0E-6 ? heading() : d.normalize();
    }

    /** If the direction has solid blocks ahead, the first dodge direction that is clear; otherwise the direction as
     *  given. */
    private Vec3 clearWay(Vec3 head, Vec3 dir) {
        if (clear(head, dir)) return dir;
        Vec3 side = side(dir);
        // Together with side, this gives a frame perpendicular to dir for the dodge rotations.
        Vec3 lift = side.cross(dir).normalize();
        for (double[] dodge : DODGES) {
            // It turns about lift first, then about side, by the degrees in each row.
            Vec3 d = rotate(rotate(dir, lift, Math.toRadians(dodge[0])), side, Math.toRadians(dodge[1]));
            if (clear(head, d)) return d;
        }
        // If no dodge is clear, it keeps the blocked direction.
        return dir;
    }

    private boolean clear(Vec3 head, Vec3 dir) {
        for (double d : PROBES) if (solid(BlockPos.containing(head.add(dir.scale(d))))) return false;
        return true;
    }

    private boolean solid(BlockPos pos) {
        // Unloaded blocks count as solid, so it never steers into unloaded chunks.
        if (!level().isLoaded(pos)) return true;
        BlockState state = level().getBlockState(pos);
        return !state.isAir() && state.isSolid();
    }

    private static Vec3 side(Vec3 dir) {
        Vec3 s = dir.cross(new Vec3(0, 1, 0));
        // Straight up or down, the cross with world up is zero, so world x is used instead.
        if (s.lengthSqr() < 1.0E-6) s = dir.cross(new Vec3(1, 0, 0));
        return s.normalize();
    }

    private static Vec3 turn(Vec3 a, Vec3 b, double deg) {
        // Both vectors are expected to be unit length. The clamp stops rounding from pushing the
        // dot past 1, which would make acos return NaN.
        double angle = Math.acos(Mth.clamp(a.dot(b), -1, 1));
        double max = Math.toRadians(deg);
        if (angle <= max) return b;
        Vec3 axis = a.cross(b);
        // For opposite vectors the cross product vanishes, so any side axis will do.
        return rotate(a, axis.lengthSqr() < 1.0E-8 ? side(a) : axis.normalize(), max);
    }

    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        // Rotates v about a unit axis by the angle.
        return v.scale(c).add(axis.cross(v).scale(s))
                .add(axis.scale(axis.dot(v) * (1 - c)));
    }

    private void faceAlong(Vec3 d, float maxTurn) {
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        // A zero direction leaves the rotation unchanged.
        if (h < 1.0E-5 && Math.abs(d.y) < 1.0E-5) return;
        // When looking nearly straight up or down the yaw is left alone and only the pitch turns.
        if (h > 1.0E-3) {
            // Minecraft yaw 0 faces +z, hence the 90 degrees off atan2(z, x).
            float yaw = Mth.approachDegrees(getYRot(), (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90, maxTurn);
            setYRot(yaw);
            this.yHeadRot = yaw;
            this.yBodyRot = yaw;
        }
        // Negated because positive Minecraft pitch looks down.
        setXRot(Mth.approachDegrees(getXRot(), (float) -(Mth.atan2(d.y, h) * Mth.RAD_TO_DEG), maxTurn));
    }

    // --- hurt ---

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Stunned, it takes 1.5 times the damage. Through a body part that becomes 1.125 times.
        boolean hurt = super.hurt(source, mode() == Mode.STUNNED ? amount * 1.5f : amount);
        if (hurt && !level().isClientSide && isAlive()) {
            // After fleeing once it never again rises at an attacker or flees.
            if (!fled && source.getEntity() instanceof Player p && huntable(p)
                    && (mode() == Mode.LURK || mode() == Mode.SINK)) {
                // Struck while resting: rise at the attacker at once.
                setTarget(p);
                cooldown = 0;
                startRise();
            } else if (!fled && getHealth() < getMaxHealth() * 0.3f
                    && mode() != Mode.LURK && mode() != Mode.SINK) {
                // Badly hurt mid-hunt: it flees, only once.
                fled = true;
                sink(getTarget());
                // Replaces the 500 to 899 tick cooldown that sink set.
                cooldown = 1200;
            }
        }
        return hurt;
    }

    /** Damage taken through a body part counts for three quarters. */
    boolean hurtBody(DamageSource source, float amount) {
        // Example: 8 damage to a part becomes 6, or 9 while stunned.
        return hurt(source, amount * 0.75f);
    }

    /** Remembers the killing player, if near enough, to throw the loot toward. */
    @Override
    public void die(DamageSource source) {
        // Falls back to the last player who hurt it.
        spillTo = source.getEntity() instanceof Player p ? p : lastHurtByPlayer;
        // Dropped if that player is in another level or more than 48 blocks away.
        if (spillTo != null && (spillTo.level() != level() || spillTo.distanceToSqr(this) > 48 * 48)) {
            spillTo = null;
        }
        super.die(source);
    }

    /** Drops are thrown toward the killing player. */
    @Nullable
    @Override
    public ItemEntity spawnAtLocation(ItemStack stack, float offsetY) {
        ItemEntity item = super.spawnAtLocation(stack, offsetY);
        if (item != null && spillTo != null) {
            Vec3 to = spillTo.position().add(random.nextGaussian() * 0.8, 0.2, random.nextGaussian() * 0.8);
            item.setDeltaMovement(throwTo(item.position(), to));
        }
        return item;
    }

    /** An initial velocity meant to carry an item from a to b against its 0.98 drag, over 12 to 30 ticks. */
    private static Vec3 throwTo(Vec3 a, Vec3 b) {
        Vec3 d = b.subtract(a);
        // 1.2 ticks per block, kept between 12 and 30.
        int ticks = Mth.clamp((int) (d.length() * 1.2), 12, 30);
        // k is how far one unit of starting speed carries over that many ticks at 0.98 drag.
        // Example: 10 blocks gives 12 ticks and k ≈ 10.76, so vx ≈ 0.93.
        double k = (1 - Math.pow(0.98, ticks)) / 0.02;
        // Taking gravity as a 0.04 pull per tick, height gained is (vy + 2)·k − 2·ticks. The 0.04
        // offsets the pull applied before the first move.
        double vy = (d.y + 2.0 * ticks) / k - 2.0 + 0.04;
        return new Vec3(d.x / k, vy, d.z / k);
    }

    /** Experience is awarded at the killing player's position instead of the body's. */
    @Override
    protected void dropExperience(@Nullable Entity attacker) {
        if (spillTo == null) {
            super.dropExperience(attacker);
            return;
        }
        if (level() instanceof ServerLevel server && !wasExperienceConsumed()
                && (lastHurtByPlayerTime > 0) && shouldDropExperience()
                && server.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
            // Awarded at the player's feet instead of at the body.
            ExperienceOrb.award(server, spillTo.position(),
                    EventHooks.getExperienceDrop(this, lastHurtByPlayer,
                            getExperienceReward(server, attacker)));
        }
    }

    // --- vanilla death, gutted ---

    @Override
    protected void tickDeath() {
        // deathTime advances on both sides, but the body moves only on the server.
        deathTime++;
        if (level().isClientSide) return;

        // The body slowly sinks, then bursts into blood along its whole length.
        vel = vel.scale(0.9).add(0, -0.06, 0);
        setSpine(spine().add(vel));

        // After 40 ticks it bursts at ten points, 2 blocks apart along the body, and is removed.
        if (deathTime >= 40 && !isRemoved() && level() instanceof ServerLevel server) {
            Vec3 head = spine();
            for (float s = 0; s < LENGTH; s += 2) {
                Vec3 p = trail.along(head, s);
                server.sendParticles(ModParticles.BLOOD.get(), p.x, p.y, p.z, 10, 0.6, 0.6, 0.6, 0.15);
                server.sendParticles(ParticleTypes.POOF, p.x, p.y, p.z, 2, 0.5, 0.5, 0.5, 0.02);
            }
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == BITE) {
            // For 5 ticks the jaw is pulled shut.
            snap = 5;
            // Both values are set so the gulp starts without interpolating from an old value.
            gulpO = 1.5f;
            gulp = 1.5f;
        } else {
            super.handleEntityEvent(id);
        }
    }

    // --- client ---

    private void clientTick(Vec3 head) {
        openO = open;
        swellO = swell;
        gulpO = gulp;

        Mode mode = mode();
        float breathe = Mth.sin(tickCount * 0.07f);
        float want = switch (mode) {
            case LURK, SINK -> 0.12f + 0.08f * breathe;
            case RISE -> 0.55f;
            case STALK, RECOVER -> 0.35f + 0.1f * breathe;
            case WINDUP -> 1.2f;
            case LUNGE -> 1.1f;
            case STUNNED -> 0.75f + 0.2f * Mth.sin(tickCount * 0.35f);
        };
        // A dying wyrm's jaws hang open.
        if (deathTime > 0) want = 1.0f;
        if (snap > 0) {
            snap--;
            // The jaw closes 60% of the remaining gap per tick.
            open += (0 - open) * 0.6f;
        } else {
            open += (want - open) * 0.22f;
        }

        swell += ((mode == Mode.WINDUP || mode == Mode.LUNGE ? 1.0f : 0.0f) - swell) * 0.25f;

        // -1 means no gulp. From 1.5 at 0.25 per tick, one lasts about 75 ticks.
        if (gulp >= 0) {
            gulp += 0.25f;
            if (gulp > 20) {
                gulpO = -1;
                gulp = -1;
            }
        }

        // Where "up" is for the body: keep the previous up perpendicular to the look direction and pull it slightly
        // toward world up, so the roll changes smoothly.
        Vec3 t = getLookAngle();
        // Removes the look component from the previous up vector.
        Vec3 m = top.subtract(t.scale(top.dot(t)));
        Vec3 up = new Vec3(0, 1, 0).subtract(t.scale(t.y));
        if (up.lengthSqr() > 0.01) m = m.normalize().add(up.normalize().scale(0.08));
        m = m.subtract(t.scale(m.dot(t)));
        // If the result collapses to zero, a side vector is used instead.
        top = m.lengthSqr() < 1.0E-6 ? side(t) : m.normalize();

        // Cull by the whole body along the trail.
        cullBox = trail.bounds(head).inflate(1.6);

        // Block dust when the head is inside a solid block.
        BlockPos at = BlockPos.containing(head);
        BlockState in = level().getBlockState(at);
        if (!in.isAir() && in.isSolid() && random.nextBoolean()) {
            level().addParticle(
                    new BlockParticleOption(ParticleTypes.BLOCK, in),
                    head.x + random.nextGaussian() * 0.6,
                    head.y + random.nextGaussian() * 0.6,
                    head.z + random.nextGaussian() * 0.6,
                    0, 0.05, 0);
        }

        // A bleeding body leaves a trail of drips.
        if (tickCount % 5 == 0) {
            Vec3 p = trail.along(head, random.nextFloat() * LENGTH * 0.8f);
            level().addParticle(ModParticles.BLOOD_DRIP.get(),
                    p.x + random.nextGaussian() * 0.4, p.y - 0.6, p.z + random.nextGaussian() * 0.4,
                    0, 0, 0);
        }
    }

    /** The whole body as last traced on the client, or a box one LENGTH around the hitbox before that. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // cullBox is empty until the first client tick, so the hitbox grown by LENGTH stands in
        // before then.
        return cullBox.getSize() > 0 ? cullBox.minmax(getBoundingBox()) : getBoundingBox().inflate(LENGTH);
    }

    /** Render radius 160, times view scale. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        double d = 160.0 * getViewScale();
        return distance < d * d;
    }

    /** Step straight to the latest server position instead of interpolating over several ticks. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Caps the steps at 1, so the head never lags the collider positions.
        super.lerpTo(x, y, z, yRot, xRot, Math.min(steps, 1));
    }

    /** Likewise for the head's yaw. */
    @Override
    public void lerpHeadTo(float yaw, int steps) {
        super.lerpHeadTo(yaw, Math.min(steps, 1));
    }

    @Override
    public boolean isNoGravity() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean canDrownInFluidType(FluidType type) {
        return false;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        return 0.0f;
    }

    // --- look ---

    private final class HeldLook extends LookControl {
        HeldLook() {
            super(GutwyrmEntity.this);
        }

        // The head is aimed by faceAlong, so the look control does nothing.
        @Override
        public void tick() {
        }
    }

    // --- sound ---

    @Override
    protected SoundEvent getAmbientSound() {
        return AbyssSounds.GUTWYRM_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // In ticks.
        return 220;
    }

    @Override
    protected float getSoundVolume() {
        return 4.0f;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return AbyssSounds.GUTWYRM_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return AbyssSounds.GUTWYRM_DEATH.get();
    }

    // --- nbt / sync ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Trail", trail.save(spine()));
        tag.putInt("Cooldown", cooldown);
        tag.putDouble("Home", home);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Entries must be floats. A list of another tag type reads as empty.
        trail.load(tag.getList("Trail", Tag.TAG_FLOAT), spine());
        cooldown = tag.getInt("Cooldown");
        // Saves without Home use the current height.
        home = tag.contains("Home") ? tag.getDouble("Home") : getY();
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buf) {
        // Sent on spawn so the client starts with the same trail.
        trail.write(buf, spine());
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buf) {
        trail.read(buf, spine());
    }
}
