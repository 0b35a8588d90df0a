package com.pelnovex.binding.viscera.crawlers;

import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The gutworm: a worm that swims through the Viscera's flesh walls. Hidden in a wall it works
 * from block to block toward its prey; close enough, it bursts its head out of the nearest open
 * face, rears there and bites, then draws back into the flesh. A worm with no flesh around it
 * crawls and bites like any ground hunter until it finds a wall to sink into.
 *
 * <p>The body is drawn along {@link #trail}, the path its head has taken, which both sides keep
 * from the synced head position; {@link #phase()} and the face it works through are synced.</p>
 */
public class GutwormEntity extends Monster {

    /** What the worm is doing. */
    public enum Phase {
        /** Out in the open, moving like a ground mob. */
        CRAWLING,
        /** Inside a flesh wall, moving from block to block. */
        BURROWED,
        /** Pushing its head out of a face of the wall. */
        EMERGING,
        /** Head out of the wall, holding and biting. */
        REARED,
        /** Drawing its head back into the wall. */
        RETRACTING
    }

    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(GutwormEntity.class, EntityDataSerializers.INT);
    /** The face it works through, as a 3D data value. */
    private static final EntityDataAccessor<Integer> FACE =
            SynchedEntityData.defineId(GutwormEntity.class, EntityDataSerializers.INT);

    /** Entity event: a bite, for the mouth's snap. */
    public static final byte BITE = 60;

    /** Ticks to push the head out, and to draw it back. */
    private static final int EMERGE_TICKS = 10;
    /** Longest it stays reared before drawing back. */
    private static final int REAR_TICKS = 60;
    /** How far past the face the head reaches when fully out. */
    private static final double REACH_OUT = 1.0;
    /** Blocks a tick while swimming through flesh. */
    private static final double SWIM_SPEED = 0.12;
    /** Prey nearer than this to the worm's block draws it out of the wall. */
    private static final double STRIKE_RANGE = 5.5;
    /** Bite reach from the head, in blocks. */
    private static final double BITE_REACH = 1.4;

    /** The head's path, oldest first; the renderer draws the body along it. */
    public final WormTrail trail = new WormTrail();
    /** Client: ticks left of the bite's snap, counting down from 8. */
    public int biteAnim;

    /** The flesh block it occupies and the one it swims toward (server). */
    @Nullable
    private BlockPos cell, next, previous;
    private int phaseTicks;
    private int biteCooldown;

    public GutwormEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 5;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 14.0D)
                .add(Attributes.ATTACK_DAMAGE, 5.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.FOLLOW_RANGE, 20.0D);
    }

    /**
     * Never in peaceful or outside the allowed dimension; a spawner always may, anything else needs
     * a floor or flesh beside it to sink into.
     */
    public static boolean checkSpawnRules(EntityType<GutwormEntity> type, ServerLevelAccessor level,
                                          MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (!CrawlersSetup.allowedHere(level, spawnType) || level.getDifficulty() == Difficulty.PEACEFUL) return false;
        if (spawnType == MobSpawnType.SPAWNER) return true;
        if (level.getBlockState(pos.below()).isValidSpawn(level, pos.below(), type)) return true;
        for (Direction d : Direction.values()) {
            if (swimmable(level, pos.relative(d))) return true;
        }
        return false;
    }

    // ---- The flesh it swims in ----

    /** Whether the worm can swim through this block: a full block of Viscera flesh. */
    public static boolean swimmable(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(VisceraBlocks.VISCERA_FLESH) && state.isCollisionShapeFullBlock(level, pos);
    }

    /** Whether a block is open space a head can push into: nothing there to collide with. */
    public static boolean open(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** A face of the block that opens onto open space, or null when it is sealed in. */
    @Nullable
    public static Direction openFace(BlockGetter level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (open(level, pos.relative(d))) return d;
        }
        return null;
    }

    // ---- State ----

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PHASE, Phase.CRAWLING.ordinal());
        builder.define(FACE, Direction.UP.get3DDataValue());
    }

    public Phase phase() {
        int i = entityData.get(PHASE);
        Phase[] all = Phase.values();
        return i >= 0 && i < all.length ? all[i] : Phase.CRAWLING;
    }

    private void setPhase(Phase phase) {
        entityData.set(PHASE, phase.ordinal());
        phaseTicks = 0;
    }

    private Direction face() {
        return Direction.from3DDataValue(entityData.get(FACE));
    }

    private boolean crawling() {
        return phase() == Phase.CRAWLING;
    }

    /** The head's centre, where the mouth is, between the last tick and this one. */
    public Vec3 spine(float partialTick) {
        return getPosition(partialTick).add(0.0, getBbHeight() * 0.5, 0.0);
    }

    // ---- AI ----

    @Override
    protected void registerGoals() {
        // Both ground goals run only while it crawls; in the wall it moves itself.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1D, true) {
            @Override
            public boolean canUse() {
                return crawling() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return crawling() && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D) {
            @Override
            public boolean canUse() {
                return crawling() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return crawling() && super.canContinueToUse();
            }
        });
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // It hunts by feel through the flesh, so it needs no line of sight.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    // ---- Tick ----

    @Override
    public void tick() {
        noPhysics = !crawling();
        super.tick();
        if (!level().isClientSide && isAlive()) {
            phaseTicks++;
            if (biteCooldown > 0) biteCooldown--;
            switch (phase()) {
                case CRAWLING -> crawl();
                case BURROWED -> swim();
                case EMERGING -> emerge();
                case REARED -> rear();
                case RETRACTING -> retract();
            }
            if (!crawling()) {
                setDeltaMovement(Vec3.ZERO);
                getNavigation().stop();
            }
        }
        if (level().isClientSide && biteAnim > 0) biteAnim--;

        // The body trails into the wall behind the face while in it, and behind the worm out in
        // the open.
        Phase phase = phase();
        Vec3 anchor;
        if (phase == Phase.CRAWLING) {
            Vec3 look = getViewVector(1.0F);
            anchor = new Vec3(-look.x, 0.0, -look.z);
        } else {
            Direction f = face();
            anchor = new Vec3(-f.getStepX(), -f.getStepY(), -f.getStepZ());
        }
        trail.update(spine(1.0F), anchor, phase == Phase.REARED, phase == Phase.RETRACTING);
    }

    /** Out in the open: sinks into flesh beside or under it when it has no prey near. */
    private void crawl() {
        if (phaseTicks % 10 != 0) return;
        LivingEntity target = getTarget();
        if (target != null && distanceToSqr(target) < 36.0) return;
        BlockPos at = blockPosition();
        List<BlockPos> spots = new ArrayList<>();
        for (Direction d : Direction.values()) {
            if (d != Direction.UP && swimmable(level(), at.relative(d))) spots.add(at.relative(d));
        }
        if (spots.isEmpty()) return;
        BlockPos into = spots.get(random.nextInt(spots.size()));
        cell = into;
        next = into;
        previous = null;
        setPhase(Phase.BURROWED);
        playSound(CrawlerSounds.GUTWORM_BURROW.get(), 1.0F, getVoicePitch());
    }

    /** In the wall: swims from block to block toward its prey, and strikes out when close. */
    private void swim() {
        if (cell == null) cell = BlockPos.containing(spine(1.0F));
        if (next == null) next = cell;
        if (!swimmable(level(), next)) {
            // The flesh ahead is gone: stay, or fall out into the open if its own block went too.
            next = cell;
            if (!swimmable(level(), cell)) {
                setPhase(Phase.CRAWLING);
                return;
            }
        }
        Vec3 head = spine(1.0F);
        Vec3 goal = Vec3.atCenterOf(next);
        Vec3 step = goal.subtract(head);
        if (step.length() > SWIM_SPEED) {
            placeHead(head.add(step.normalize().scale(SWIM_SPEED)));
            return;
        }
        placeHead(goal);
        if (!next.equals(cell)) {
            previous = cell;
            cell = next;
        }
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            Vec3 toward = target.getEyePosition().subtract(goal);
            if (toward.length() < STRIKE_RANGE) {
                Direction out = strikeFace(cell, toward);
                if (out != null) {
                    entityData.set(FACE, out.get3DDataValue());
                    setPhase(Phase.EMERGING);
                    playSound(CrawlerSounds.GUTWORM_EMERGE.get(), 1.0F, getVoicePitch());
                    return;
                }
            }
        }
        next = chooseNext(target);
    }

    /** The open face of a block that looks most toward the prey, if any looks toward it at all. */
    @Nullable
    private Direction strikeFace(BlockPos from, Vec3 toward) {
        Vec3 dir = toward.normalize();
        Direction best = null;
        double bestDot = 0.3;
        for (Direction d : Direction.values()) {
            if (!open(level(), from.relative(d))) continue;
            double dot = dir.x * d.getStepX() + dir.y * d.getStepY() + dir.z * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    /** The next flesh block: the one nearest the prey, or a random one while it has none. */
    private BlockPos chooseNext(@Nullable LivingEntity target) {
        List<BlockPos> options = new ArrayList<>();
        for (Direction d : Direction.values()) {
            BlockPos p = cell.relative(d);
            if (!p.equals(previous) && swimmable(level(), p)) options.add(p);
        }
        if (options.isEmpty()) {
            // A dead end: turn back if it can.
            return previous != null && swimmable(level(), previous) ? previous : cell;
        }
        if (target == null || !target.isAlive()) {
            // Without prey it lingers now and then instead of always moving.
            return random.nextInt(4) == 0 ? cell : options.get(random.nextInt(options.size()));
        }
        BlockPos best = options.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos p : options) {
            double d = Vec3.atCenterOf(p).distanceToSqr(target.position());
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /** The head pushes out of the face over {@link #EMERGE_TICKS}. */
    private void emerge() {
        if (lostWall()) return;
        float t = Math.min(1.0F, phaseTicks / (float) EMERGE_TICKS);
        placeHead(outAt(t * t * (3.0F - 2.0F * t)));
        if (phaseTicks >= EMERGE_TICKS) setPhase(Phase.REARED);
    }

    /** Reared out of the wall: leans toward the prey and bites what comes within reach. */
    private void rear() {
        if (lostWall()) return;
        Vec3 head = outAt(1.0F);
        LivingEntity target = getTarget();
        boolean keep = target != null && target.isAlive() && phaseTicks < REAR_TICKS
                && target.position().distanceTo(Vec3.atCenterOf(cell)) < STRIKE_RANGE + 1.0;
        if (target != null && target.isAlive()) {
            // Leans up to 0.35 of a block toward the prey.
            Vec3 lean = target.getEyePosition().subtract(head);
            if (lean.length() > 1e-4) head = head.add(lean.normalize().scale(Math.min(0.35, lean.length())));
            getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (biteCooldown == 0 && target.getBoundingBox().inflate(BITE_REACH).contains(head)) {
                biteCooldown = 20;
                doHurtTarget(target);
            }
        }
        placeHead(head);
        if (!keep) setPhase(Phase.RETRACTING);
    }

    /** The head draws back into its block over {@link #EMERGE_TICKS}, then it swims on. */
    private void retract() {
        if (lostWall()) return;
        float t = 1.0F - Math.min(1.0F, phaseTicks / (float) EMERGE_TICKS);
        placeHead(outAt(t * t * (3.0F - 2.0F * t)));
        if (phaseTicks >= EMERGE_TICKS) {
            next = cell;
            setPhase(Phase.BURROWED);
            playSound(CrawlerSounds.GUTWORM_BURROW.get(), 0.8F, getVoicePitch());
        }
    }

    /** Falls out into the open when the flesh it works from is gone. */
    private boolean lostWall() {
        if (cell != null && swimmable(level(), cell)) return false;
        setPhase(Phase.CRAWLING);
        return true;
    }

    /** Where the head is at the given fraction of the way out of its face. */
    private Vec3 outAt(float out) {
        Direction f = face();
        Vec3 dir = new Vec3(f.getStepX(), f.getStepY(), f.getStepZ());
        return Vec3.atCenterOf(cell).add(dir.scale(0.5 * out + REACH_OUT * out));
    }

    /** Moves the worm so its head's centre sits at {@code head}. */
    private void placeHead(Vec3 head) {
        setPos(head.x, head.y - getBbHeight() * 0.5, head.z);
    }

    // ---- Saving ----

    /** The phase, face and block are kept, so a worm saved inside a wall wakes up in it. */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Phase", phase().ordinal());
        tag.putInt("Face", entityData.get(FACE));
        if (cell != null) tag.putLong("Cell", cell.asLong());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        cell = tag.contains("Cell") ? BlockPos.of(tag.getLong("Cell")) : null;
        next = cell;
        entityData.set(FACE, tag.getInt("Face"));
        // Without its block a worm cannot be in the wall, so it wakes crawling.
        entityData.set(PHASE, cell != null ? tag.getInt("Phase") : Phase.CRAWLING.ordinal());
    }

    // ---- Combat and sound ----

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (hit) {
            level().broadcastEntityEvent(this, BITE);
            playSound(CrawlerSounds.GUTWORM_BITE.get(), 1.0F, getVoicePitch());
        }
        return hit;
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == BITE) {
            biteAnim = 8;
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** The flesh around it is no wall to choke in while it swims. */
    @Override
    public boolean isInWall() {
        return crawling() && super.isInWall();
    }

    @Override
    public boolean isPushable() {
        return crawling() && super.isPushable();
    }

    @Override
    protected double getDefaultGravity() {
        return crawling() ? super.getDefaultGravity() : 0.0D;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return CrawlerSounds.GUTWORM_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return CrawlerSounds.GUTWORM_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return CrawlerSounds.GUTWORM_DEATH.get();
    }
}
