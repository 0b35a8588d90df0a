/*
 * Runs a large sound-hunting monster as a server-side state machine. A synced state byte and the
 * masked game tick it was entered drive a cycle of hunting, a telegraphed frontal slam, a keen, a
 * pull and a one-time toll. serverTick advances the current state each tick, and choose picks the
 * next one from HUNT. While keening, the static soundDuringKeen hook records the UUIDs of living
 * sound makers through the shared weak KEENING set. pull then hurts and drags the heard ones in
 * sight toward the Keener and targets the nearest. HuntGoal walks toward the target or the last
 * noise only while the state is HUNT.
 */
package com.pelnovex.binding.deep.kin;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.entity.MireStalkerEntity;
import com.pelnovex.binding.registry.ModEntities;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.GameEventTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

public class KeenerEntity extends DeepKinEntity {

    /**
     * Values of the synced STATE byte; any value other than HUNT makes busy() true and listening()
     * false.
     */
    public static final byte HUNT = 0;
    public static final byte SLAM_RISE = 1;
    public static final byte SLAM = 2;
    public static final byte KEEN_RISE = 3;
    public static final byte KEEN = 4;
    public static final byte PULL = 5;
    public static final byte TOLL = 6;

    /**
     * Tick counts compared against stateTicks(): SLAM_RISE turns into SLAM at 16, the hit lands on
     * tick 2 of SLAM, and SLAM returns to HUNT at 12.
     */
    public static final int SLAM_TELL = 16;
    public static final int SLAM_TICKS = 12;
    public static final int SLAM_HIT = 2;

    /**
     * KEEN_RISE lasts 24 ticks, KEEN 60 (ring particles every 10), PULL 14 and TOLL 40 before the
     * next state.
     */
    public static final int KEEN_TELL = 24;
    public static final int KEEN_TICKS = 60;
    public static final int PULL_TICKS = 14;
    public static final int TOLL_TICKS = 40;

    /**
     * KEEN_RANGE bounds who is warned, whose sounds count and how far rings spread; SLAM_REACH is
     * the horizontal slam radius before adding half the victim's width.
     */
    public static final double KEEN_RANGE = 24.0;
    public static final double SLAM_REACH = 3.5;

    /**
     * Creatures that stayed silent through a keen and are within this distance at pull time fire
     * the "keener_still" trigger if they are players.
     */
    public static final double HEAR = 16.0;

    public static final float PULL_DAMAGE = 6.0f;
    public static final int PULL_SLOW = 60;

    /**
     * Pull strength is (d - 2.4) / 7.3 for horizontal distance d, clamped to 0..3.
     */
    public static final double PULL_SHORT = 2.4;

    /**
     * A target is dropped after 300 ticks without lastHeard being refreshed; keen cooldown is
     * re-rolled in 260..359.
     */
    private static final int FORGET_TICKS = 300;
    private static final int KEEN_EVERY_MIN = 260;
    private static final int KEEN_EVERY_MAX = 360;
    /**
     * Maximum yaw change in degrees per tick during SLAM_RISE, so the wind-up can turn at most 160
     * degrees over its 16 ticks.
     */
    private static final float SLAM_TURN = 10.0f;

    /**
     * RGB colour of the ring dust particles.
     */
    private static final Vector3f RING = new Vector3f(0.4f, 0.62f, 0.5f);

    /**
     * STATE_AT holds the game time masked to 30 bits, so the cast to int never turns negative.
     */
    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.defineId(KeenerEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> STATE_AT = SynchedEntityData.defineId(KeenerEntity.class, EntityDataSerializers.INT);

    /**
     * Weak keys let unloaded Keeners drop out; membership is kept by setState (only KEEN adds) and
     * remove().
     */
    private static final Set<KeenerEntity> KEENING = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Distinct creatures heard during the current keen; emptied when KEEN begins and when pull
     * consumes it.
     */
    private final Set<UUID> heardInKeen = new HashSet<>();
    /**
     * Position to investigate when there is no target; null means nothing to follow.
     */
    @Nullable private Vec3 noise;
    private long lastHeard;
    /**
     * Counts down one per server tick; the first keen can come no sooner than 100 ticks after
     * creation.
     */
    private int keenCooldown = 100;
    private int slamCooldown;
    private boolean tolled;

    public KeenerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 40;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 120.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ARMOR_TOUGHNESS, 2.0)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    // Natural spawns: only one within 96 blocks, and only on half the rolls.
    public static final double ALONE = 96.0;
    public static final int RARITY = 2;

    /**
     * Non-natural spawn types skip the rarity roll and the loneliness check and go straight to the
     * usual monster rules.
     */
    public static boolean checkSpawnRules(EntityType<KeenerEntity> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (!allowedHere(level, spawnType) || level.getDifficulty() == Difficulty.PEACEFUL) {
            return false;
        }
        if (spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION) {
            if (random.nextInt(RARITY) != 0) return false;
            // The unit block box grows 96 horizontally and spans the full build height, so any
            // Keener in a 193-wide column blocks the spawn.
            AABB alone = new AABB(pos)
                    .inflate(ALONE, 0.0, ALONE)
                    .setMinY(level.getMinBuildHeight())
                    .setMaxY(level.getMaxBuildHeight());
            if (!level.getEntitiesOfClass(KeenerEntity.class, alone).isEmpty()) return false;
        }
        return Monster.checkMonsterSpawnRules(type, level, spawnType, pos, random);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, HUNT);
        builder.define(STATE_AT, 0);
    }

    @Override
    protected void registerGoals() {
        // HuntGoal at priority 2 outranks strolling and looking around, which only run while it
        // cannot (busy, or nothing to chase).
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new HuntGoal());
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // no ranged goal — a Keener keens, it does not throw. It does the slam.
    }

    @Override
    protected int hearingRange() {
        return 16;
    }

    public byte state() {
        return entityData.get(STATE);
    }

    /**
     * Elapsed ticks since the state began; both sides are masked the same way, so e.g. entering at
     * 1000 and reading at 1016 gives 16. The partial tick smooths client-side reads.
     */
    public float stateTicks(float partialTick) {
        return ((int) (level().getGameTime() & 0x3fff_ffff)) - entityData.get(STATE_AT) + partialTick;
    }

    private int stateTicks() {
        return (int) stateTicks(0.0f);
    }

    /**
     * Entering any state resets its timer, so re-entering the same state restarts it.
     */
    private void setState(byte state) {
        entityData.set(STATE, state);
        entityData.set(STATE_AT, (int) (level().getGameTime() & 0x3fff_ffff));
        if (state == KEEN) KEENING.add(this);
        else KEENING.remove(this);
    }

    public boolean busy() {
        return state() != HUNT;
    }

    @Override
    protected boolean listening() {
        return state() == HUNT;
    }

    @Override
    public void tick() {
        super.tick();
        // All state logic runs on the server only, and not after death.
        if (!(level() instanceof ServerLevel server) || !isAlive()) return;
        serverTick(server);
    }

    private void serverTick(ServerLevel level) {
        // Cooldowns tick down before the choice below, so a cooldown of 1 allows that action this
        // same tick.
        if (keenCooldown > 0) keenCooldown--;
        if (slamCooldown > 0) slamCooldown--;

        LivingEntity target = getTarget();
        // When the target becomes unhuntable or has been silent for 300 ticks, its last position
        // becomes the noise, so HuntGoal still walks there.
        if (target != null && (!canHunt(target) || level.getGameTime() - lastHeard > FORGET_TICKS)) {
            noise = target.position();
            setTarget(null);
            target = null;
        }

        // t is read once; a setState inside a branch only affects the next tick's reading.
        int t = stateTicks();
        switch (state()) {
            case HUNT -> choose(level, target);
            case SLAM_RISE -> {
                getNavigation().stop();
                if (target != null) {
                    getLookControl().setLookAt(target);
                    turnToward(target.position(), SLAM_TURN);
                }
                if (t >= SLAM_TELL) setState(SLAM);
            }
            case SLAM -> {
                getNavigation().stop();
                // Equality makes the hit fire exactly once per slam.
                if (t == SLAM_HIT) slam(level);
                if (t >= SLAM_TICKS) setState(HUNT);
            }
            case KEEN_RISE -> {
                getNavigation().stop();
                // After the wind-up, the heard set is reset, then every huntable player within 24
                // blocks gets an action-bar warning.
                if (t >= KEEN_TELL) {
                    heardInKeen.clear();
                    setState(KEEN);
                    level.playSound(null, getX(), getY(), getZ(), DeepKinSounds.KEENER_KEEN.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
                    for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(KEEN_RANGE))) {
                        if (canHunt(player)) {
                            player.displayClientMessage(Component.translatable("message.binding.deepkin.keener.keens")
                                    .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
                        }
                    }
                }
            }
            case KEEN -> {
                getNavigation().stop();
                // Rings are drawn at t = 0, 10 … 60, including the final tick just before the
                // pull.
                if (t % 10 == 0) rings(level, t);
                if (t >= KEEN_TICKS) {
                    // The state changes before pull runs, so this Keener has already left KEENING
                    // and no further sounds are recorded during the pull.
                    setState(PULL);
                    pull(level);
                }
            }
            // PULL is a short recovery; navigation is not stopped here.
            case PULL -> {
                if (t >= PULL_TICKS) setState(HUNT);
            }
            case TOLL -> {
                getNavigation().stop();
                if (t == 12) toll(level);
                if (t >= TOLL_TICKS) setState(HUNT);
            }
        }
    }

    /**
     * Order of preference: the toll (once, below half health, e.g. under 60 of 120), then the
     * slam, then the keen.
     */
    private void choose(ServerLevel level, @Nullable LivingEntity target) {
        if (!tolled && getHealth() < getMaxHealth() * 0.5f) {
            tolled = true;
            setState(TOLL);
            playSound(DeepKinSounds.KEENER_RISE.get(), 2.0f, 0.7f);
            return;
        }
        // The slam starts within 3.2 blocks (10.24 squared), inside the 3.5-block reach it
        // actually hits.
        if (target != null && slamCooldown <= 0 && distanceToSqr(target) < 3.2 * 3.2 && hasLineOfSight(target)) {
            setState(SLAM_RISE);
            playSound(DeepKinSounds.KEENER_RISE.get(), 1.8f, 1.0f);
            return;
        }
        boolean listening = target != null || noise != null;
        // A keen needs something to follow, an expired cooldown, and either no target or one
        // farther than 4 blocks (16 squared).
        if (listening && keenCooldown <= 0 && (target == null || distanceToSqr(target) > 16.0)) {
            keenCooldown = KEEN_EVERY_MIN + random.nextInt(KEEN_EVERY_MAX - KEEN_EVERY_MIN);
            setState(KEEN_RISE);
            playSound(DeepKinSounds.KEENER_KEEN_RISE.get(), 2.2f, 1.0f);
        }
    }

    private void turnToward(Vec3 at, float step) {
        // atan2 measures from +X while Minecraft yaw 0 faces +Z, hence the 90-degree shift: a
        // target due +Z gives 90 - 90 = 0.
        float yaw = (float) (Mth.atan2(at.z - getZ(), at.x - getX()) * Mth.RAD_TO_DEG) - 90.0f;
        float turned = Mth.approachDegrees(getYRot(), yaw, step);
        setYRot(turned);
        yBodyRot = turned;
    }

    private void slam(ServerLevel level) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Zero pitch gives a horizontal unit vector from yaw alone, used both for the impact point
        // and the frontal cone.
        Vec3 facing = Vec3.directionFromRotation(0.0f, getYRot());
        Vec3 front = position().add(facing.scale(1.2));
        level.playSound(null, front.x, front.y, front.z, DeepKinSounds.KEENER_SLAM.get(), SoundSource.HOSTILE, 2.2f, 0.9f + random.nextFloat() * 0.2f);
        // Dust particles use the block under the point 1.2 blocks ahead; air yields none.
        BlockState ground = level.getBlockState(BlockPos.containing(front).below());
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    front.x, front.y + 0.1, front.z, 40, 1.2, 0.1, 1.2, 0.15);
        }
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(SLAM_REACH, 1.5, SLAM_REACH))) {
            if (!canHunt(victim)) continue;
            Vec3 to = victim.position().subtract(position());
            Vec3 flat = new Vec3(to.x, 0.0, to.z);
            // Reach adds half the victim's width, so wide mobs are hit at their edge rather than
            // their centre.
            if (flat.length() > SLAM_REACH + victim.getBbWidth() * 0.5) continue;
            // Victims farther than 1 block must lie within about 78 degrees of facing (dot at
            // least 0.2); anyone closer is hit regardless of side.
            if (flat.lengthSqr() > 1.0 && flat.normalize().dot(facing) < 0.2) continue;
            if (!hasLineOfSight(victim)) continue;
            // Knockback applies only if damage went through; a victim exactly on the Keener's
            // centre is thrown along facing. hurtMarked makes the new velocity reach clients.
            if (victim.hurt(damageSources().mobAttack(this), damage)) {
                Vec3 away = flat.lengthSqr() > 0.0001 ? flat.normalize() : facing;
                victim.push(away.x * 1.1, 0.55, away.z * 1.1);
                victim.hurtMarked = true;
            }
        }
        // Set after every slam, whether or not anything was hit.
        slamCooldown = 40;
    }

    private void rings(ServerLevel level, int t) {
        // Radius grows linearly from 2 at t=0 to 22 at t=60; at t=30 it is 12, drawn with 36
        // particles.
        double r = 2.0 + (t / (double) KEEN_TICKS) * (KEEN_RANGE - 4.0);
        int n = Math.min(72, (int) (r * 3.0));
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2.0 / n;
            level.sendParticles(new DustParticleOptions(RING, 1.4f),
                    getX() + Math.cos(a) * r, getY() + 0.15, getZ() + Math.sin(a) * r, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Only living causes of events in the warden-listen tag count; sneaking-ignorable events while
     * stepping carefully and dampened vibrations are skipped.
     */
    static void soundDuringKeen(ServerLevel level, Holder<GameEvent> event, Vec3 at, @Nullable Entity cause) {
        if (KEENING.isEmpty()) return;
        if (!(cause instanceof LivingEntity living) || !event.is(GameEventTags.WARDEN_CAN_LISTEN)) return;
        if (cause.isSteppingCarefully() && event.is(GameEventTags.IGNORE_VIBRATIONS_SNEAKING)) return;
        if (cause.dampensVibrations()) return;
        // Iterates a snapshot of the shared set; each Keener still keening in the same level
        // within 24 blocks of the sound position records the cause, duplicates collapsing in the
        // set.
        for (KeenerEntity keener : List.copyOf(KEENING)) {
            if (keener.level() != level || keener.isRemoved()) continue;
            if (keener.state() != KEEN || !keener.canHunt(living)) continue;
            if (keener.distanceToSqr(at) > KEEN_RANGE * KEEN_RANGE) continue;
            keener.heardInKeen.add(living.getUUID());
        }
    }

    /**
     * Consumes the heard set. The search box is 28 blocks around, but only creatures heard during
     * the keen are acted on.
     */
    private void pull(ServerLevel level) {
        Set<UUID> heard = new HashSet<>(heardInKeen);
        heardInKeen.clear();
        LivingEntity closest = null;
        double closestD = Double.MAX_VALUE;
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(KEEN_RANGE + 4.0))) {
            if (!canHunt(near)) continue;
            if (!heard.contains(near.getUUID())) {
                // stayed quiet through the whole keen and was close by
                if (near instanceof ServerPlayer player && near.distanceToSqr(this) < HEAR * HEAR) {
                    ModTriggers.fire(player, "keener_still");
                }
                continue;
            }
            // The vector points from the creature to the Keener, so the yank drags it inward.
            Vec3 to = position().subtract(near.position());
            double d = to.horizontalDistance();
            // The nearest heard creature becomes the target even if out of sight; the action-bar
            // message also precedes the line-of-sight check.
            if (d < closestD) {
                closestD = d;
                closest = near;
            }
            if (near instanceof ServerPlayer player) {
                player.displayClientMessage(Component.translatable("message.binding.deepkin.keener.heard")
                        .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
            }
            if (!hasLineOfSight(near)) continue;
            // the pull: a yank toward the Keener, scaled by the distance beyond PULL_SHORT
            Vec3 yank = Vec3.ZERO;
            if (d > 0.01) {
                // E.g. d=12 gives (12 - 2.4) / 7.3 ≈ 1.32; at d ≤ 2.4 only the 0.45 upward push
                // remains, and the cap of 3 is reached near d=24.3.
                yank = new Vec3(to.x, 0.0, to.z).normalize().scale(Math.min(3.0, Math.max(0.0, d - PULL_SHORT) / 7.3));
            }
            if (near.isPassenger()) near.stopRiding();
            near.hurt(damageSources().mobAttack(this), PULL_DAMAGE);
            // clear the current velocity so the push alone decides the motion
            near.setDeltaMovement(0.0, 0.0, 0.0);
            near.push(yank.x, 0.45, yank.z);
            near.hurtMarked = true;
            near.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, PULL_SLOW, 1), this);
            level.sendParticles(ParticleTypes.SONIC_BOOM, near.getX(), near.getY(0.5), near.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        }

        // With nobody heard, the Keener forgets both target and noise and waits at least 360 ticks
        // before the next keen.
        if (closest != null) {
            playSound(DeepKinSounds.KEENER_PULL.get(), 2.5f, 1.0f);
            setTarget(closest);
            lastHeard = level.getGameTime();
        } else {
            playSound(DeepKinSounds.KEENER_SILENT.get(), 1.6f, 1.0f);
            setTarget(null);
            noise = null;
            keenCooldown = Math.max(keenCooldown, KEEN_EVERY_MAX);
        }
    }

    /**
     * The toll: sends up to three nearby Mire Stalkers at the Keener's target
     * (or to the Keener itself), or spawns one close by if none are near.
     */
    private void toll(ServerLevel level) {
        // Stalkers are taken in the order the query returns them, 48 blocks across and 16 up or
        // down; with a target each one it can hunt goes after it, otherwise it walks to the
        // Keener.
        level.playSound(null, getX(), getY(), getZ(), DeepKinSounds.KEENER_TOLL.get(), SoundSource.HOSTILE, 6.0f, 1.0f);
        LivingEntity target = getTarget();
        int came = 0;
        for (MireStalkerEntity stalker : level.getEntitiesOfClass(MireStalkerEntity.class,
                getBoundingBox().inflate(48.0, 16.0, 48.0))) {
            // Every stalker given an order counts, whether retargeted or merely sent walking.
            if (came >= 3) break;
            if (target != null && stalker.canHunt(target)) stalker.setTarget(target);
            else stalker.getNavigation().moveTo(getX(), getY(), getZ(), 1.1);
            came++;
        }
        if (came == 0) {
            // Up to ten tries at a random point 8 to 12 blocks away at the Keener's height; the
            // first spot with room and a sturdy floor gets one stalker, then the loop stops.
            for (int attempt = 0; attempt < 10; attempt++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = 8.0 + random.nextDouble() * 4.0;
                BlockPos at = BlockPos.containing(getX() + Math.cos(a) * r, getY(), getZ() + Math.sin(a) * r);
                MireStalkerEntity stalker = ModEntities.MIRE_STALKER.get().create(level);
                if (stalker == null) break;
                stalker.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360.0f, 0.0f);
                if (level.noCollision(stalker) && level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)) {
                    // The stalker is finalized as a reinforcement before being added to the level.
                    EventHooks.finalizeMobSpawn(stalker, level, level.getCurrentDifficultyAt(at),
                            MobSpawnType.REINFORCEMENT, null);
                    if (target != null) stalker.setTarget(target);
                    level.addFreshEntity(stalker);
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                            20, 0.4, 0.6, 0.4, 0.02);
                    break;
                }
            }
        }
        // Draws the largest ring, radius 22 with 66 particles.
        rings(level, KEEN_TICKS);
    }

    @Override
    protected void heard(ServerLevel level, BlockPos pos, @Nullable Entity source, @Nullable Entity owner, float distance) {
        // A huntable living source becomes the target, refreshing lastHeard and clearing any
        // noise; the call only sounds when the target changes.
        if (source instanceof LivingEntity living && canHunt(living)) {
            if (getTarget() != living) playSound(DeepKinSounds.KEENER_AMBIENT.get(), 1.6f, 1.2f);
            setTarget(living);
            lastHeard = level.getGameTime();
            noise = null;
        } else if (getTarget() == null) {
            noise = Vec3.atBottomCenterOf(pos);
        } else if (level.getGameTime() - lastHeard > 40L && getTarget().distanceToSqr(Vec3.atCenterOf(pos)) > 36.0) {
            noise = Vec3.atBottomCenterOf(pos);
            setTarget(null);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        // Any successful hit from a huntable living attacker retargets it and refreshes lastHeard
        // on the server.
        if (hurt && !level().isClientSide && source.getEntity() instanceof LivingEntity attacker && canHunt(attacker)) {
            // During a keen, a direct hit (attacker is also the direct entity) raises an
            // entity-action game event at the attacker's position; hits whose direct entity
            // differs raise none.
            if (state() == KEEN && source.getDirectEntity() == attacker) {
                level().gameEvent(GameEvent.ENTITY_ACTION, attacker.position(), GameEvent.Context.of(attacker));
            }
            setTarget(attacker);
            lastHeard = level().getGameTime();
        }
        return hurt;
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // lastHeard is refreshed only on a switch to a new non-null target; repeated calls with
        // the same target do not extend the 300-tick window.
        if (target != null && target != getTarget()) lastHeard = level().getGameTime();
        super.setTarget(target);
    }

    /** Creative and spectator players are not real prey. */
    @Override
    public boolean canAttack(LivingEntity target) {
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return super.canAttack(target);
    }

    /** Walks toward its target, or toward the last noise it heard. */
    class HuntGoal extends Goal {
        private int repath;

        HuntGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Becomes false the moment a non-HUNT state starts, and stop() then halts the path.
            return !busy() && (getTarget() != null || noise != null);
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            Vec3 to = target != null ? target.position() : noise;
            if (to == null) return;
            getLookControl().setLookAt(to.x, to.y + 1.0, to.z);
            // repath starts at 0, so the first tick paths at once, then every 10 ticks; a real
            // target gets speed 1.15, a noise 0.9.
            if (--repath <= 0) {
                repath = 10;
                getNavigation().moveTo(to.x, to.y, to.z, target != null ? 1.15 : 0.9);
            }
            // Within 2 blocks of a noise it halts but keeps the noise, so the goal stays active,
            // standing still, until heard() or pull replaces or clears it.
            if (target == null && distanceToSqr(to) < 4.0) {
                getNavigation().stop();
            }
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Leaving the shared set first stops sound events reaching a removed Keener.
        KEENING.remove(this);
        super.remove(reason);
    }

    // sounds

    @Override
    protected SoundEvent getAmbientSound() {
        // Returning null keeps it silent while in any non-HUNT state.
        return busy() ? null : DeepKinSounds.KEENER_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 180;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return DeepKinSounds.KEENER_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DeepKinSounds.KEENER_DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 1.6f;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(DeepKinSounds.KEENER_STEP.get(), 0.8f, 0.9f + random.nextFloat() * 0.2f);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only the toll flag and keen cooldown persist; the state byte is not saved, so a reloaded
        // Keener starts in its defined default, HUNT.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Tolled", tolled);
        tag.putInt("KeenCooldown", keenCooldown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        tolled = tag.getBoolean("Tolled");
        keenCooldown = tag.getInt("KeenCooldown");
    }

    /** Starts one behaviour directly, without waiting on the AI to choose it. */
    public void act(byte what) {
        // Skips choose's conditions; starting a keen this way sets the cooldown to exactly 260,
        // and values other than these three do nothing.
        if (what == KEEN_RISE) {
            keenCooldown = KEEN_EVERY_MIN;
            setState(KEEN_RISE);
            playSound(DeepKinSounds.KEENER_KEEN_RISE.get(), 2.2f, 1.0f);
        } else if (what == SLAM_RISE) {
            setState(SLAM_RISE);
            playSound(DeepKinSounds.KEENER_RISE.get(), 1.8f, 1.0f);
        } else if (what == TOLL) {
            tolled = true;
            setState(TOLL);
            playSound(DeepKinSounds.KEENER_RISE.get(), 2.0f, 0.7f);
        }
    }

    public int heardSoFar() {
        // Number of distinct creatures recorded in the current keen; zero after a pull has
        // consumed them.
        return heardInKeen.size();
    }
}
