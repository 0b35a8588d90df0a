package com.pelnovex.binding.deep.kin;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * The Lanternjaw — a big, slow deep-kin that lies buried in burrowable ground
 * and waits.
 *
 * <p>A sound close enough overhead, or a blow while it is buried, makes it
 * {@link #tense tense}: the ground churns for a moment, then it snaps up and
 * bites everything it may hunt within {@link #REACH}. It gasps in the open for
 * a while, sinks, resurfaces a few blocks away and buries itself again. Where
 * it cannot bury it crawls off to look for ground it can.
 *
 * <p>State machine (synched so client and server agree):
 *
 * <pre>
 *   BURIED ──tense──▶ TENSE ──▶ SNAP ──▶ GASP ──▶ SINK ──▶ HIDDEN ──▶ RISE ──▶ BURIED
 *                                          │
 *                                          └──cannot bury──▶ CRAWL ──buryable ground──▶ SINK
 *   BURIED ──ground no longer buryable──▶ CRAWL
 * </pre>
 */
public class LanternjawEntity extends DeepKinEntity {

    /** Blocks it can bury itself in. */
    public static final TagKey<Block> BURROWABLE =
            TagKey.create(Registries.BLOCK,
                    ResourceLocation.fromNamespaceAndPath("binding", "lanternjaw_burrowable"));

    // — states —

    public static final byte BURIED = 0;
    public static final byte TENSE = 1;
    public static final byte SNAP = 2;
    public static final byte GASP = 3;
    public static final byte SINK = 4;
    public static final byte HIDDEN = 5;
    public static final byte RISE = 6;
    public static final byte CRAWL = 7;

    // — machine timings (ticks) —

    /** Tense-to-snap, by default. */
    public static final int TENSE_TICKS = 16;

    /** Tense length when it is struck. */
    public static final int STARTLED_TICKS = 9;

    /** Length of the snap. */
    public static final int SNAP_TICKS = 10;

    /** Tick of the snap on which the bite lands. */
    public static final int BITE_AT = 5;

    /** How long it stays up gasping after a snap. */
    public static final int GASP_TICKS = 60;

    /** Head-under-to-settled. */
    public static final int SINK_TICKS = 16;

    /** How long it stays fully hidden before rising. */
    public static final int HIDDEN_TICKS = 40;

    /** Heave-to-surfacing. */
    public static final int RISE_TICKS = 14;

    // — ground —

    /** A heard sound this close horizontally sets it off. */
    public static final double TRIGGER = 3.0;

    /** Horizontal reach of the bite. */
    public static final double REACH = 2.6;

    public static final double ALONE = 32.0;

    /** Hearing range. */
    public static final int HEAR = 10;

    /**
     * Farthest a drift may take it from the centre of home.
     */
    private static final double LEASH = 8.0;
    /**
     * Blocks moved per tick while drifting.
     */
    private static final double DRIFT_SPEED = 0.04;
    /**
     * Drift ends this close to its point.
     */
    private static final double CREEP_CLOSE = 2.0;

    public static final int HOLD_TICKS = 30;

    /** Damage multipliers while buried and while exposed. */
    public static final float BURIED_HARM = 0.5F;
    public static final float EXPOSED_HARM = 1.5F;

    // — client events —

    /** Entity event: it twitched toward a sound. */
    public static final byte TWITCH_EVENT = 61;

    // — synched data —

    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.defineId(LanternjawEntity.class, EntityDataSerializers.BYTE);
    /**
     * Masked game time at which the current state began.
     */
    private static final EntityDataAccessor<Integer> STATE_AT =
            SynchedEntityData.defineId(LanternjawEntity.class, EntityDataSerializers.INT);
    /**
     * Synched so the client can time the tense.
     */
    private static final EntityDataAccessor<Integer> TENSE_LENGTH =
            SynchedEntityData.defineId(LanternjawEntity.class, EntityDataSerializers.INT);

    // — not synched —

    /** Home column (the ground it buries in). Saved. Null until first buried. */
    @Nullable
    private BlockPos home;

    /** Where a heard sound is pulling it. Server only. */
    @Nullable
    private Vec3 drift;

    /**
     * Ticks left before another twitch can fire.
     */
    private int twitchCooldown;

    /** Client-only: twitch animation ticks left. */
    public int twitchAnim;

    public LanternjawEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 15;
    }

    // — attributes + spawning —

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 60.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.ATTACK_DAMAGE, 11.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.16D)
                .add(Attributes.FOLLOW_RANGE, 16.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    /**
     * Natural and chunk-generation spawns need burrowable ground below and no
     * other lanternjaw within 32 blocks (12 vertically).
     */
    public static boolean checkSpawnRules(EntityType<LanternjawEntity> type,
                                          ServerLevelAccessor level,
                                          MobSpawnType spawnType,
                                          BlockPos pos,
                                          RandomSource random) {
        if (!allowedHere(level, spawnType) || level.getDifficulty() == Difficulty.PEACEFUL) {
            return false;
        }
        // The ground and crowding checks apply only to natural and chunk-generation spawns.
        if (spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION) {
            if (!level.getBlockState(pos.below()).is(BURROWABLE)) {
                return false;
            }
            if (!level.getEntitiesOfClass(
                    LanternjawEntity.class, new AABB(pos).inflate(32.0D, 12.0D, 32.0D)).isEmpty()) {
                return false;
            }
        }
        return Monster.checkMonsterSpawnRules(type, level, spawnType, pos, random);
    }

    // — data / goals —

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts crawling unless spawning decides otherwise.
        builder.define(STATE, CRAWL);
        builder.define(STATE_AT, 0);
        builder.define(TENSE_LENGTH, TENSE_TICKS);
    }

    @Override
    protected void registerGoals() {
        // Its only goal: find ground to bury in while crawling.
        this.goalSelector.addGoal(1, new BurrowGoal());
    }

    // — state accessors —

    public byte state() {
        return entityData.get(STATE);
    }

    public int tenseLength() {
        return entityData.get(TENSE_LENGTH);
    }

    /**
     * Ticks since the current state began, with partial-tick smoothing for
     * animation.
     */
    public float stateTicks(float partialTick) {
        // Game time is cut to its low 30 bits so it fits a non-negative int in synched data.
        // setState stamps STATE_AT with the same mask, so the subtraction gives the ticks spent in
        // the current state.
        long now = (level().getGameTime() & 0x3FFFFFFFL);
        return (int) now - entityData.get(STATE_AT) + partialTick;
    }

    private int stateTicks() {
        return (int) stateTicks(0.0F);
    }

    private void setState(byte next) {
        entityData.set(STATE, next);
        // STATE and STATE_AT change together, so client and server count the state's ticks from
        // the same start.
        entityData.set(STATE_AT, (int) (level().getGameTime() & 0x3FFFFFFFL));
    }

    /** The jaw is at or below the ground. */
    public boolean isBuried() {
        byte s = state();
        // SINK does not count as buried, although it ends under ground.
        return s == BURIED || s == TENSE || s == RISE || s == HIDDEN;
    }

    // — server tick —

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel level) {
            // The state machine runs on the server and only while alive; the client only counts
            // down the twitch animation.
            if (isAlive()) {
                serverTick(level);
            }
        } else if (twitchAnim > 0) {
            twitchAnim--;
        }
    }

    private void serverTick(ServerLevel level) {
        int t = stateTicks();
        if (twitchCooldown > 0) {
            twitchCooldown--;
        }

        switch (state()) {
            case BURIED -> {
                // The ground under it is no longer buryable: get up and crawl.
                if (tickCount % 20 == 0 && !canBuryAt(level, blockPosition())) {
                    setState(CRAWL);
                    return;
                }
                creep(level);
            }

            case TENSE -> {
                // Heave the ground every other tick.
                if (t % 2 == 0) {
                    heave(level, t);
                }
                // tenseLength is 16 for a heard sound and 9 when struck.
                if (t >= tenseLength()) {
                    setState(SNAP);
                    level.playSound(null, getX(), getY(), getZ(),
                            DeepKinSounds.LANTERNJAW_SNAP.get(), getSoundSource(),
                            2.0F, 0.9F + random.nextFloat() * 0.2F);
                    burst(level);
                }
            }

            case SNAP -> {
                // This is an equality test, so the bite lands once per snap, on tick 5 of 10.
                if (t == BITE_AT) {
                    bite(level);
                }
                if (t >= SNAP_TICKS) {
                    setState(GASP);
                }
            }

            case GASP -> {
                // Exposed and gasping; then back under, or crawl off if it
                // cannot bury here.
                if (t % 20 == 0) {
                    playSound(DeepKinSounds.LANTERNJAW_GASP.get(), 1.0F,
                            0.9F + random.nextFloat() * 0.2F);
                }
                if (t >= GASP_TICKS) {
                    if (canBuryAt(level, blockPosition())) {
                        setState(SINK);
                        playSound(DeepKinSounds.LANTERNJAW_SINK.get(), 1.2F, 1.0F);
                    } else {
                        setState(CRAWL);
                    }
                }
            }

            case SINK -> {
                if (t % 3 == 0) {
                    mud(level, 6, 1.4D);
                }
                if (t >= SINK_TICKS) {
                    // It moves to a new spot as the sink finishes, so it rises somewhere else;
                    // moveOn also re-anchors home.
                    moveOn(level);
                    setState(HIDDEN);
                }
            }

            case HIDDEN -> {
                if (t % 10 == 0) {
                    level.sendParticles(ParticleTypes.BUBBLE_POP, getX(),
                            getY() + 0.05D, getZ(), 2, 0.3D, 0.0D, 0.3D, 0.0D);
                }
                if (t >= HIDDEN_TICKS) {
                    setState(RISE);
                }
            }

            case RISE -> {
                if (t >= RISE_TICKS) {
                    setState(BURIED);
                    home = blockPosition();
                }
            }

            default -> {
                // CRAWL: BurrowGoal drives it.
            }
        }
    }

    // — hearing —

    @Override
    protected int hearingRange() {
        return HEAR;
    }

    /** Only listens while buried and idle, or while crawling. */
    @Override
    protected boolean listening() {
        byte s = state();
        return s == BURIED || s == CRAWL;
    }

    @Override
    protected void heard(ServerLevel level, BlockPos pos, @Nullable Entity source,
                         @Nullable Entity owner, float distance) {
        Vec3 at = Vec3.atBottomCenterOf(pos);
        // A sound close enough horizontally sets it off.
        double flat = Math.sqrt(Mth.square(at.x - getX()) + Mth.square(at.z - getZ()));
        if (flat <= TRIGGER) {
            tense(level, at, TENSE_TICKS);
        } else if (state() == BURIED) {
            // Otherwise it drifts toward the sound while buried.
            drift = new Vec3(at.x, getY(), at.z);
            face(at);
            // twitchCooldown limits the twitch event and sound to once per 30 ticks, while drift
            // still updates on every sound.
            if (twitchCooldown <= 0) {
                twitchCooldown = 30;
                level.broadcastEntityEvent(this, TWITCH_EVENT);
                playSound(DeepKinSounds.LANTERNJAW_TWITCH.get(), 0.6F,
                        0.9F + random.nextFloat() * 0.3F);
            }
        }
    }

    // — triggering —

    /**
     * Start a tense toward {@code at} lasting {@code deadline} ticks. Only works
     * while buried, crawling or rising.
     */
    public void tense(ServerLevel level, @Nullable Vec3 at, int deadline) {
        byte s = state();
        // RISE is allowed, so a blow while surfacing also sets it off.
        if (s != BURIED && s != CRAWL && s != RISE) {
            // Already tensing, snapping or under: ignore.
            return;
        }
        if (at != null) {
            face(at);
        }
        // Set before setState, so the new length is in place when TENSE begins.
        entityData.set(TENSE_LENGTH, deadline);
        setState(TENSE);
        drift = null;
        // A deadline shorter than the default, as from a startle, raises the pitch.
        level.playSound(null, getX(), getY(), getZ(), DeepKinSounds.LANTERNJAW_TENSE.get(),
                getSoundSource(), 1.6F, deadline < TENSE_TICKS ? 1.2F : 1.0F);
    }

    /** Sink right away if the ground here allows it; returns whether it did. */
    public boolean buryNow() {
        if (!canBuryAt(level(), blockPosition())) {
            return false;
        }
        setState(SINK);
        playSound(DeepKinSounds.LANTERNJAW_SINK.get(), 1.2F, 1.0F);
        return true;
    }

    // — movement (buried) —

    private void creep(ServerLevel level) {
        if (drift == null) {
            return;
        }
        Vec3 to = new Vec3(drift.x - getX(), 0.0D, drift.z - getZ());
        double d = to.length();
        if (d < CREEP_CLOSE) {
            // Close enough; stop.
            drift = null;
            return;
        }
        // The step is min(DRIFT_SPEED, d) along the flat direction. Here d is at least
        // CREEP_CLOSE, so each tick moves 0.04 blocks, 0.8 blocks a second.
        Vec3 next = position().add(to.scale(Math.min(DRIFT_SPEED, d) / d));
        // Drift may not take it more than LEASH (8) blocks from the centre of home, compared
        // squared. While home is null there is no leash.
        if (home != null && next.distanceToSqr(Vec3.atBottomCenterOf(home)) > LEASH * LEASH) {
            drift = null;
            return;
        }
        BlockPos cell = BlockPos.containing(next.x, getY(), next.z);
        // The target column is accepted at the same level, one up or one down, so creeping follows
        // single-block steps.
        Integer y = surfaceNear(level, cell);
        // Any blocked or unburyable step ends the drift rather than trying another way; only a new
        // sound starts it again.
        if (y == null || !level.noCollision(this, getBoundingBox()
                .move(next.x - getX(), y - getY(), next.z - getZ()))) {
            drift = null;
            return;
        }
        setPos(next.x, y, next.z);
        if (tickCount % 8 == 0) {
            level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), y + 0.05D, getZ(),
                    1, 0.2D, 0.0D, 0.2D, 0.0D);
        }
    }

    @Nullable
    private Integer surfaceNear(ServerLevel level, BlockPos cell) {
        // Order matters: the current level wins over one up, which wins over one down.
        for (int dy : new int[] {0, 1, -1}) {
            BlockPos feet = cell.above(dy);
            if (canBuryAt(level, feet)) {
                return feet.getY();
            }
        }
        return null;
    }

    /**
     * A cell it can lie in: burrowable block right under its feet, full blocks
     * in the 3×3 around that, and two blocks of open space above.
     */
    public static boolean canBuryAt(BlockGetter level, BlockPos feet) {
        BlockPos under = feet.below();
        if (!level.getBlockState(under).is(BURROWABLE)) {
            return false;
        }
        // All nine blocks in the layer under its feet need full collision shapes; only the centre
        // one must be burrowable.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos p = under.offset(dx, 0, dz);
                if (!level.getBlockState(p).isCollisionShapeFullBlock(level, p)) {
                    return false;
                }
            }
        }
        // Two open cells are needed: feet height and head height.
        return open(level, feet) && open(level, feet.above());
    }

    private static boolean open(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty();
    }

    private void face(Vec3 at) {
        // Converts the atan2 angle from radians to degrees, then shifts it by 90 into Minecraft
        // yaw, where 0 faces +Z.
        float yaw = (float) (Mth.atan2(at.z - getZ(), at.x - getX()) * 57.2957763671875D) - 90.0F;
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        // The previous-tick rotations are set too, so the turn snaps instead of interpolating over
        // a frame.
        yRotO = yaw;
        yBodyRotO = yaw;
        yHeadRotO = yaw;
    }

    // — particles —

    private void heave(ServerLevel level, int t) {
        BlockState ground = level.getBlockState(blockPosition().below());
        BlockParticleOption mud = new BlockParticleOption(ParticleTypes.BLOCK, ground);
        int n = 14;
        for (int i = 0; i < n; i++) {
            // Adding t * 0.37 turns the ring a little on every call.
            double a = (i + t * 0.37D) * Math.PI * 2.0D / n;
            // The ring radius is 2.5 to 2.75 blocks.
            double r = 2.5D + random.nextDouble() * 0.25D;
            double x = getX() + Math.cos(a) * r;
            double z = getZ() + Math.sin(a) * r;
            // A turning ring of mud around it, spread flat.
            level.sendParticles(mud, x, getY() + 0.1D, z, 1, 0.05D, 0.0D, 0.05D, 0.12D);
        }
        level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + 0.05D, getZ(),
                4, 1.3D, 0.0D, 1.3D, 0.0D);
    }

    private void burst(ServerLevel level) {
        mud(level, 40, 1.2D);
        level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + 0.2D, getZ(),
                20, 1.2D, 0.2D, 1.2D, 0.05D);
    }

    private void mud(ServerLevel level, int count, double spread) {
        BlockState ground = level.getBlockState(blockPosition().below());
        // No mud is thrown while it stands over air.
        if (ground.isAir()) {
            return;
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                getX(), getY() + 0.3D, getZ(), count, spread, 0.3D, spread, 0.15D);
    }

    // — the bite —

    /** Bites everything it may hunt within {@link #REACH} that the jaws can reach. */
    private void bite(ServerLevel level) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // The box runs from 1.5 below its feet to 2.5 above, and REACH out on each side.
        AABB box = new AABB(getX() - REACH, getY() - 1.5D, getZ() - REACH,
                getX() + REACH, getY() + 2.5D, getZ() + REACH);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box)) {
            if (!canHunt(victim)) {
                continue;
            }
            // Horizontal circle of REACH, not the corners of the box.
            double dx = victim.getX() - getX();
            double dz = victim.getZ() - getZ();
            // The box corners lie about 3.68 blocks out (2.6 × √2); this check keeps the bite to a
            // flat circle of 2.6.
            if (dx * dx + dz * dz > REACH * REACH) {
                continue;
            }
            // No biting through terrain.
            if (!jawsReach(level, victim)) {
                continue;
            }
            if (victim.hurt(damageSources().mobAttack(this), damage)) {
                // Slowness with amplifier 4 for 30 ticks, applied only when the hurt went through.
                victim.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, 30, 4, false, true, true), this);
                // Pull the victim toward it.
                Vec3 in = new Vec3(-dx, 0.0D, -dz);
                // A victim almost straight above has no flat direction to normalize, so it gets
                // only the upward push.
                if (in.lengthSqr() > 1.0E-4D) {
                    in = in.normalize().scale(0.25D);
                }
                // The pull is 0.25 blocks a tick horizontally, plus 0.05 upward.
                victim.push(in.x, 0.05D, in.z);
                // Marks the victim so its changed velocity is sent to its client.
                victim.hurtMarked = true;
            }
        }
        level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 0.9D, getZ(),
                12, 1.0D, 0.3D, 1.0D, 0.2D);
    }

    /**
     * True if a line from the jaws to the victim's eyes or to the centre of its
     * body is not blocked by any block collision.
     */
    private boolean jawsReach(ServerLevel level, LivingEntity victim) {
        // Rays start one block above its feet.
        Vec3 from = this.position().add(0.0D, 1.0D, 0.0D);
        // Either ray being clear is enough; if both are blocked there is no bite.
        for (Vec3 to : new Vec3[] {victim.getEyePosition(), victim.getBoundingBox().getCenter()}) {
            BlockHitResult hit = level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.getType() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Move to a random buryable, free cell three to six and a half blocks away
     * (up to 16 tries), then re-anchor home to wherever it ends up.
     */
    private void moveOn(ServerLevel level) {
        for (int attempt = 0; attempt < 16; attempt++) {
            double a = random.nextDouble() * Math.PI * 2.0D;
            // Radius from 3.0 to 6.5 blocks, in any direction.
            double r = 3.0D + random.nextDouble() * 3.5D;
            BlockPos cell = BlockPos.containing(getX() + Math.cos(a) * r, getY(), getZ() + Math.sin(a) * r);
            Integer y = surfaceNear(level, cell);
            // The bounding box is tested at the cell centre and at the surface height it would
            // move to.
            if (y != null && level.noCollision(this, getBoundingBox()
                    .move(cell.getX() + 0.5D - getX(), y - getY(), cell.getZ() + 0.5D - getZ()))) {
                moveTo(cell.getX() + 0.5D, y, cell.getZ() + 0.5D,
                        random.nextFloat() * 360.0F, 0.0F);
                setYHeadRot(getYRot());
                setYBodyRot(getYRot());
                break;
            }
        }
        // Home is re-anchored even when all 16 tries fail, in which case it stays where it sank.
        home = blockPosition();
    }

    // — damage —

    @Override
    public boolean hurt(DamageSource source, float amount) {
        byte s = state();
        // Damage that bypasses invulnerability ignores both the HIDDEN immunity and the state
        // multipliers.
        boolean always = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);

        // It lives in the ground; suffocation never hurts it.
        if (source.is(DamageTypes.IN_WALL)) {
            return false;
        }

        // Fully hidden it can only be hurt by damage that bypasses invulnerability.
        if (s == HIDDEN && !always) {
            return false;
        }

        // Buried it takes less, exposed it takes more.
        float f = switch (s) {
            // For 10 damage: 5 while buried, tensing or rising, 15 while snapping or gasping, and
            // 10 while sinking or crawling.
            case BURIED, TENSE, RISE -> BURIED_HARM;
            case SNAP, GASP -> EXPOSED_HARM;
            default -> 1.0F;
        };

        boolean hurt = super.hurt(source, always ? amount : amount * f);
        // Refused damage, the client side and a killing blow all end here without a counter-snap.
        if (!hurt || !(level() instanceof ServerLevel level) || !isAlive()) {
            return hurt;
        }

        Entity by = source.getEntity();
        // s was read before super.hurt, so the reaction follows the state at the moment of the
        // blow. tense() also refuses any state but BURIED, CRAWL and RISE.
        if ((s == BURIED || s == RISE) && by != null && canHunt(by)) {
            // Struck while buried: snap back at the attacker.
            tense(level, by.position(), STARTLED_TICKS);
        } else if (s == CRAWL && by != null && canHunt(by)
                && by.distanceToSqr(this) < 3.1D * 3.1D) {
            // Struck while crawling: only snaps at an attacker right next to it.
            tense(level, by.position(), STARTLED_TICKS);
        }
        return hurt;
    }

    /** You cannot punch what is not there. */
    @Override
    public boolean isPickable() {
        // While hidden it cannot be targeted or clicked.
        return state() != HIDDEN && super.isPickable();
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
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean canDrownInFluidType(FluidType type) {
        return false;
    }

    /**
     * Does nothing, so it never shoves entities it touches.
     */
    @Override
    protected void doPush(Entity entity) {
    }

    // — spawning / state —

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, data);
        setYRot(random.nextFloat() * 360.0F);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        // On buryable ground, natural and chunk-generation spawns start buried
        // and other spawns start rising. Elsewhere it crawls off to look for
        // ground it can bury in.
        if (canBuryAt(level, blockPosition())) {
            // Natural and chunk-generation spawns start buried; other spawn types start in RISE
            // and surface.
            boolean dealt = spawnType == MobSpawnType.NATURAL
                    || spawnType == MobSpawnType.CHUNK_GENERATION;
            setState(dealt ? BURIED : RISE);
            home = blockPosition();
        } else {
            setState(CRAWL);
        }
        return result;
    }

    // — the crawler's errand —

    /**
     * While crawling: find the nearest buryable cell, walk there and sink into
     * it.
     */
    class BurrowGoal extends Goal {
        @Nullable
        private BlockPos spot;
        private int search;

        BurrowGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return state() == CRAWL;
        }

        @Override
        public void start() {
            spot = null;
            search = 0;
        }

        @Override
        public void tick() {
            if (!(level() instanceof ServerLevel level) || state() != CRAWL) {
                return;
            }
            // onGround keeps it from sinking while falling or mid-jump.
            if (canBuryAt(level, blockPosition()) && onGround()) {
                getNavigation().stop();
                setState(SINK);
                playSound(DeepKinSounds.LANTERNJAW_SINK.get(), 1.2F, 1.0F);
                return;
            }
            // search starts at 0, so the first tick searches; after that it searches again every
            // 40 ticks.
            if (--search <= 0) {
                search = 40;
                spot = findGround(level);
                if (spot != null) {
                    getNavigation().moveTo(spot.getX() + 0.5D, spot.getY(), spot.getZ() + 0.5D, 1.0D);
                }
            }
            // Within 2.5 blocks, pathing stops and the move control steers straight at the cell
            // centre, so it stands on the exact cell that passed canBuryAt.
            if (spot != null && distanceToSqr(Vec3.atBottomCenterOf(spot)) < 2.5D * 2.5D) {
                getNavigation().stop();
                getMoveControl().setWantedPosition(spot.getX() + 0.5D, spot.getY(), spot.getZ() + 0.5D, 1.0D);
            }
        }
    }

    @Nullable
    private BlockPos findGround(ServerLevel level) {
        BlockPos here = blockPosition();
        // Square rings grow one block at a time out to 12, with dy from −3 to 3. The first ring
        // with any match returns its closest cell, so a nearer cell on a later ring loses. For
        // example, ring 1 at dy 3 (√10 ≈ 3.16) beats ring 2 at dy 0 (2).
        for (int r = 1; r <= 12; r++) {
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Skips the interior, which smaller rings already covered.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    for (int dy = -3; dy <= 3; dy++) {
                        BlockPos p = here.offset(dx, dy, dz);
                        if (canBuryAt(level, p)) {
                            double d = p.distSqr(here);
                            if (d < bestD) {
                                bestD = d;
                                best = p;
                            }
                        }
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    // — sound / animation —

    @Override
    public void handleEntityEvent(byte id) {
        if (id == TWITCH_EVENT) {
            twitchAnim = 12;
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        // The lure plays only while BURIED; every other state has no ambient sound.
        return state() == BURIED ? DeepKinSounds.LANTERNJAW_LURE.get() : null;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 200;
    }

    @Override
    protected float getSoundVolume() {
        return 0.8F;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return DeepKinSounds.LANTERNJAW_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DeepKinSounds.LANTERNJAW_DEATH.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        if (state() == CRAWL) {
            playSound(SoundEvents.MUD_STEP, 0.6F, 0.6F);
        }
    }

    // — persistence —

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only CRAWL survives a save; every other state loads back as BURIED.
        byte s = state();
        tag.putByte("State", s == CRAWL ? CRAWL : BURIED);
        if (home != null) {
            tag.put("Home", NbtUtils.writeBlockPos(home));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // STATE is set directly and STATE_AT keeps its old value; neither BURIED nor CRAWL reads
        // the state timer.
        entityData.set(STATE, tag.getByte("State") == CRAWL ? CRAWL : BURIED);
        // With no saved Home, home stays null, which leaves drift without a leash.
        home = NbtUtils.readBlockPos(tag, "Home").orElse(null);
    }
}
