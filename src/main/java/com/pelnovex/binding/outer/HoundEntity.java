/*
 * Runs the Angle Hound, a persistent monster that hunts one player, its quarry, looked up by UUID,
 * and moves by folding into block corners and coming out near the quarry. Each server AI step
 * advances a phase machine: a hound spawned by call() starts in GONE, then passes through EMERGE
 * into HUNT, where it paths toward and bites its target. When it loses the quarry it goes through
 * FOLD and back out through comeOutNear, and it ends with WAIT and then LEAVE. The phase, corner
 * cell and wall bits are synced data that the client reads for render snapshots, stepped unfold
 * progress and seam smoke. The same step keeps the hound's chunk loaded with a region ticket and
 * manages who sees its boss bar.
 */
package com.pelnovex.binding.outer;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The Angle Hound: it emerges out of block corners and folds back into one when it loses
 * sight of its quarry, falls behind, can't find a path or stops gaining ground. See
 * {@link Corners}. Its navigation refuses cells next to curves and passes doors.
 */
public class HoundEntity extends Monster {
    // Phases, synced and saved by value.
    public static final byte EMERGE = 0;
    /**
     * Phase values are written to the synced PHASE byte and saved under "Phase", so they must stay
     * stable.
     */
    public static final byte HUNT = 1;
    public static final byte FOLD = 2;
    /**
     * In GONE the hound is inside its corner: it is not pickable or pushable, makes no ambient
     * sound, and hurt() ignores ordinary damage.
     */
    public static final byte GONE = 3;
    public static final byte WAIT = 4;
    public static final byte LEAVE = 5;

    /**
     * Length of EMERGE in AI steps. The client also uses it to scale unfolded() and stops seam
     * smoke 9 ticks before the phase ends.
     */
    public static final int EMERGE_TICKS = 26;
    public static final int FOLD_TICKS = 12;
    /**
     * Ticks spent in GONE before emerging: 50 after call(), 22 after stepping through a wall.
     * finalizeSpawn uses 25 for spawns that are not events.
     */
    public static final int FIRST_SMOKE = 50;
    public static final int STEP_SMOKE = 22;
    public static final int SMOKING = 16;
    /** Entity event: (re)start the bite gesture. */
    public static final byte BITE_EVENT = 4;

    /**
     * Distance to the quarry, in blocks, beyond which hunt() folds.
     */
    private static final double BEHIND = 12.0;
    /**
     * unseen must exceed this, so the fold comes on the 31st step in a row without line of sight.
     */
    private static final int LOST_SIGHT = 30;
    /**
     * Compared against noWay, which grows by the repath interval on each failed path attempt, so
     * it approximates ticks spent without a path.
     */
    private static final int NO_WAY = 50;
    /**
     * After coming out near the quarry, folding is held off for this many steps.
     */
    private static final int STEP_REST = 60;
    /**
     * WAIT length while the quarry is offline, in another dimension or spectating.
     */
    private static final int WAIT_TICKS = 1200;
    /** How long to wait after the quarry has died. */
    private static final int SNIFF_TICKS = 80;
    /**
     * How long a hit from a third party keeps that attacker as the target; each new hit restarts
     * the count.
     */
    private static final int GRUDGE_TICKS = 200;
    /** Minimum ticks between bites. */
    private static final int BITE_REST = 18;
    /** Path speed while chasing. */
    private static final double LUNGE = 1.3;

    /**
     * Region ticket keyed by the entity id. The 60 is the ticket's lifetime in ticks, and
     * keepGroundLoaded re-adds it every 20 ticks, well inside that.
     */
    private static final TicketType<Integer> TICKET = TicketType.create("binding_hound", Integer::compareTo, 60);
    /**
     * Radius handed to every add and remove call; removals must pass the same value and id to
     * match the ticket that was added.
     */
    private static final int TICKET_REACH = 3;

    /**
     * Synced so that client-side unfolded(), smoke and head turning follow the server's phase.
     */
    private static final EntityDataAccessor<Byte> PHASE = SynchedEntityData.defineId(HoundEntity.class, EntityDataSerializers.BYTE);
    /**
     * Cell of the corner the hound last arrived at or folded into; smoke() reads it through
     * corner().
     */
    private static final EntityDataAccessor<BlockPos> CORNER = SynchedEntityData.defineId(HoundEntity.class, EntityDataSerializers.BLOCK_POS);
    /** Low four bits: the corner's walls. Bit 0x10 mirrors {@link #smoking()}. */
    private static final EntityDataAccessor<Byte> WALLS = SynchedEntityData.defineId(HoundEntity.class, EntityDataSerializers.BYTE);

    /**
     * Membership is reconciled in bossBar() and cleared on removal, death, stopping tracking and
     * the end of WAIT.
     */
    private final ServerBossEvent boss = new ServerBossEvent(
            Component.translatable("entity.binding.anglehound").withStyle(ChatFormatting.GRAY),
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_6);

    /**
     * Null until call() or adopt() sets it. Once set, only a reload replaces it.
     */
    @Nullable private UUID quarry;
    /** Set once the quarry is found dead; the quarry is never looked up again after that. */
    private boolean quarryDead;
    /** The last attacker other than the quarry, chased until grudgeUntil. */
    @Nullable private LivingEntity grudge;
    /**
     * tickCount value after which hunt() drops the grudge.
     */
    private int grudgeUntil;

    /**
     * Countdown for the timed phases EMERGE, FOLD, GONE, WAIT and LEAVE; HUNT sets 0 and ignores
     * it.
     */
    private int phaseTicks;
    private int stepRest;
    private int biteRest;
    private int unseen;
    /**
     * Approximate ticks without a path, reset by a successful path or by being within 1.6 blocks.
     */
    private int noWay;
    /**
     * Number of 50-tick checks in a row in which the gap to the quarry did not shrink by more than
     * a block.
     */
    private int stalled;
    private int repath;
    /**
     * Steps left in the current movement burst; each time it runs out, a freeze of a few steps may
     * follow.
     */
    private int burst;
    /**
     * Steps left standing still. While it is positive, chase() halts and returns before any other
     * movement logic.
     */
    private int freeze;
    /**
     * Distance at the previous 50-tick check, compared against the next one.
     */
    private double lastDistance;

    /**
     * Chunk currently holding this hound's ticket, or null when none is held.
     */
    @Nullable private ChunkPos ticketAt;
    /**
     * Client tick at which PHASE last changed, used as t = 0 in unfolded() and in the smoke
     * cutoff.
     */
    private int phaseStart;
    /**
     * Starts at -100 so that sinceBite() is at least 100 before the first bite and reads as long
     * finished.
     */
    private int biteStart = -100;

    // Client-side render samples, refreshed at random intervals of one to three ticks.
    private boolean framed;
    /**
     * Client tick at or after which the next render snapshot is taken.
     */
    private int nextFrame;
    private double frameX, frameY, frameZ;
    private float frameBodyYaw, frameHeadYaw, frameHeadPitch;
    private float frameWalk, frameWalkSpeed;
    private float frameAge;

    public HoundEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 40;
    }

    /**
     * Step height 1.0 lets it walk up one-block rises without jumping. Follow range 48 bounds how
     * far its navigation searches.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 80.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults to HUNT, so a hound that never passes through arriveAt starts chasing at once.
        builder.define(PHASE, HUNT);
        builder.define(CORNER, BlockPos.ZERO);
        // No walls and no smoke bit, which is also what a reloaded hound has, because WALLS is not
        // saved.
        builder.define(WALLS, (byte) 0);
    }

    @Override
    protected void registerGoals() {
        // FloatGoal is the only goal, so the hound still swims. Targeting and movement come
        // entirely from customServerAiStep.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // No melee goal: the pursuit and the attack are one owned behaviour in hunt().
    }

    /** Ground navigation that avoids curves and passes doors. */
    @Override
    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level) {
            @Override
            protected PathFinder createPathFinder(int maxVisitedNodes) {
                // CurveShy replaces the default walk evaluator. Door passing is enabled on it here
                // because it is built fresh each time.
                this.nodeEvaluator = new CurveShy();
                this.nodeEvaluator.setCanPassDoors(true);
                return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
            }
        };
    }

    // ---- state ------------------------------------------------------------

    public byte phase() {
        return entityData.get(PHASE);
    }

    public Corners.Corner corner() {
        // Rebuilds the corner from the synced cell and the low four wall bits, dropping the smoke
        // bit.
        return new Corners.Corner(entityData.get(CORNER), entityData.get(WALLS) & 0x0F);
    }

    public boolean smoking() {
        return (entityData.get(WALLS) & 0x10) != 0;
    }

    /**
     * Only GONE counts as absent. A folding or leaving hound is still present, though hurt()
     * ignores it.
     */
    public boolean present() {
        return phase() != GONE;
    }

    // ---- spawning ---------------------------------------------------------

    /** Calls a hound for the prey at a corner near the given spot, unless one is already
     *  hunting that prey. */
    static boolean call(ServerLevel level, BlockPos near, ServerPlayer prey) {
        // No hound spawns on Peaceful, and the call reports failure.
        if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
        // A hound already after this prey, whose prey is not dead and which is not leaving, counts
        // as success, so no second hound is added.
        if (!level.getEntities(OuterEntities.HOUND.get(), hound -> prey.getUUID().equals(hound.quarry)
                && !hound.quarryDead && hound.phase() != LEAVE).isEmpty()) return true;

        HoundEntity hound = OuterEntities.HOUND.get().create(level);
        // create can return null, for example when the type is disabled; that reports failure.
        if (hound == null) return false;
        // Finds a corner around the spot, passing 8.0 and 20.0, the hound's standing size and the
        // prey. If none is found, nothing spawns.
        Corners.Corner at = Corners.find(level, Vec3.atBottomCenterOf(near), 8.0, 20.0,
                hound.getDimensions(Pose.STANDING), prey, true, level.getRandom());
        if (at == null) return false;

        // The quarry is set before spawning, so the first hunt() step never adopts another player.
        hound.quarry = prey.getUUID();
        hound.moveTo(at.feet().x, at.feet().y, at.feet().z, at.facing(level.getRandom()), 0.0f);
        // Runs the spawn finalisation as an EVENT, so finalizeSpawn skips its own arriveAt and the
        // placement below stands.
        EventHooks.finalizeMobSpawn(hound, level, level.getCurrentDifficultyAt(at.cell()), MobSpawnType.EVENT, null);
        // Puts the hound in GONE for 50 ticks at the corner, smoking, before it emerges.
        hound.arriveAt(at, FIRST_SMOKE);
        return level.addFreshEntity(hound);
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        // Together with removeWhenFarAway returning false, this keeps the hound from despawning
        // while it waits or hunts far from players.
        this.setPersistenceRequired();
        // Spawns other than events, such as eggs or commands, arrive in their own cell with its
        // walls and emerge after 25 ticks.
        if (spawnType != MobSpawnType.EVENT) {
            arriveAt(new Corners.Corner(blockPosition(), Corners.walls(level, blockPosition())), 25);
        }
        return super.finalizeSpawn(level, difficulty, spawnType, data);
    }

    /**
     * Snaps to the corner's feet and facing, syncs the cell and walls with smoke bit 0x10 set, and
     * enters GONE for fromSpawn ticks. With 50 from call(), it stays hidden for 50 steps and then
     * emerges for 26 before hunting.
     */
    private void arriveAt(Corners.Corner at, int fromSpawn) {
        Vec3 feet = at.feet();
        float yaw = at.facing(random);
        moveTo(feet.x, feet.y, feet.z, yaw, 0.0f);
        this.setYHeadRot(yaw);
        this.yBodyRot = yaw;
        entityData.set(CORNER, at.cell());
        entityData.set(WALLS, (byte) (at.walls() | 0x10));
        setPhase(GONE, fromSpawn);
        halt();
        playSound(OuterSounds.HOUND_EMERGE.get(), 1.4f, 0.9f + random.nextFloat() * 0.2f);
    }

    /**
     * Also pins the move control to the current spot at speed 0, so a target set by chase()'s
     * close-range step does not keep pulling the hound.
     */
    private void halt() {
        getNavigation().stop();
        getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0.0);
    }

    private void setPhase(byte phase, int ticks) {
        entityData.set(PHASE, phase);
        // The countdown is reset together with the phase; callers that mean "no countdown" pass 0.
        phaseTicks = ticks;
    }

    // ---- the hunt ---------------------------------------------------------

    @Override
    protected void customServerAiStep() {
        // Sets up the chunk ticket before the phase logic, in every phase, so the ground stays
        // loaded even while the hound is hidden or waiting.
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) level();
        keepGroundLoaded(level);

        // Cooldowns run down in every phase, not only while hunting.
        if (biteRest > 0) biteRest--;
        if (stepRest > 0) stepRest--;

        switch (phase()) {
            case EMERGE -> {
                // The countdown is decremented before testing, so a phase started with N ticks
                // lasts N steps.
                if (--phaseTicks <= 0) {
                    setPhase(HUNT, 0);
                    // Fully out: stop the seam smoke.
                    entityData.set(WALLS, (byte) (entityData.get(WALLS) & 0x0F));
                }
            }
            case FOLD -> {
                // When the fold finishes, the hound relocates near the quarry or re-emerges in
                // place.
                if (--phaseTicks <= 0) comeOutNear(level);
            }
            case GONE -> {
                if (--phaseTicks <= 0) {
                    // GONE always leads to EMERGE. The quarry is told only if it is within 24
                    // blocks, which is 576 when squared.
                    setPhase(EMERGE, EMERGE_TICKS);
                    ServerPlayer prey = quarry(level);
                    if (prey != null && distanceToSqr(prey) < 24 * 24) {
                        prey.displayClientMessage(Component.translatable("message.binding.outer.hound_emerges")
                                .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
                    }
                }
            }
            case WAIT -> waitFor(level);
            case LEAVE -> {
                // After a reload LEAVE has 1 tick left, so the hound is discarded on its first
                // step.
                if (--phaseTicks <= 0) discard();
            }
            // HUNT, plus any byte that matches no other phase.
            default -> hunt(level);
        }

        // Runs after the phase logic so the bar reflects this step's phase and health.
        bossBar(level);
    }

    /** Looked up by UUID on every call; null when offline, elsewhere, spectating or dead. */
    @Nullable
    private ServerPlayer quarry(ServerLevel level) {
        // Once the quarry is marked dead, this returns null for good, without looking the player
        // up again.
        if (quarry == null || quarryDead) return null;
        ServerPlayer prey = level.getServer().getPlayerList().getPlayer(quarry);
        // Being away, in another dimension or spectating gives null without marking the quarry
        // dead, so a later return resumes the hunt.
        if (prey == null || prey.level() != level || prey.isSpectator()) return null;
        if (!prey.isAlive()) {
            quarryDead = true;
            return null;
        }
        return prey;
    }

    private void hunt(ServerLevel level) {
        // Adopts only when there is no quarry at all; an offline quarry is kept, not replaced.
        if (quarry == null) adopt(level);
        ServerPlayer prey = quarry(level);
        if (prey == null) {
            // The quarry is out of reach: wait for it.
            setTarget(null);
            halt();
            // A dead quarry gives a short 80-tick WAIT. Any other absence waits 1200 ticks for the
            // player to return.
            setPhase(WAIT, quarryDead ? SNIFF_TICKS : WAIT_TICKS);
            return;
        }

        // Drop the grudge once it expires or the attacker is dead, elsewhere, creative or spectating.
        if (grudge != null && (!grudge.isAlive() || grudge.level() != level || tickCount > grudgeUntil
                || grudge instanceof Player who && (who.isCreative() || who.isSpectator()))) {
            // Dropping the grudge here makes the quarry the target again on this same step.
            grudge = null;
        }
        // A grudge overrides the quarry as the target. Because the fold check requires the target
        // to be the prey, the hound does not fold while it holds a grudge.
        LivingEntity target = grudge != null ? grudge : prey;
        if (getTarget() != target) setTarget(target);

        // Counts consecutive steps without line of sight to the quarry, not to the grudge target.
        unseen = getSensing().hasLineOfSight(prey) ? 0 : unseen + 1;

        // Every 50 ticks, count the checks in a row where the gap to the prey didn't shrink.
        if (tickCount % 50 == 0) {
            double distance = distanceTo(prey);
            // A check counts as stalled when the hound is more than 3 blocks away and the gap did
            // not drop by more than 1. For example, 10.0 then 9.5 is stalled, 10.0 then 8.5 resets
            // the count, and two stalled checks in a row trigger the fold.
            stalled = distance > 3 && distance > lastDistance - 1 ? stalled + 1 : 0;
            lastDistance = distance;
        }

        // Fold into a wall once the step rest is over and the quarry is lost from sight,
        // too far away, unreachable or not getting closer.
        if (target == prey && stepRest == 0
                && (unseen > LOST_SIGHT || distanceTo(prey) > BEHIND || noWay > NO_WAY || stalled >= 2)) {
            // A normal fold leads to FOLD and then comeOutNear, not to LEAVE.
            foldInto(level, false);
            return;
        }

        chase(target);

        // Melee lives here, not in a goal.
        if (biteRest == 0 && isWithinMeleeAttackRange(target) && getSensing().hasLineOfSight(target)) {
            biteRest = BITE_REST + random.nextInt(8);
            doHurtTarget(target);
        }
    }

    /** A hound without a quarry adopts the nearest non-spectator player within 32 blocks. */
    private void adopt(ServerLevel level) {
        // Takes the nearest player within 32 blocks who is not spectating; with none, the quarry
        // stays null.
        Player near = level.getNearestPlayer(getX(), getY(), getZ(), 32.0, p -> !p.isSpectator());
        if (near != null) quarry = near.getUUID();
    }

    private void chase(LivingEntity target) {
        // The hound keeps looking at the target even during a freeze.
        this.getLookControl().setLookAt(target, 40.0f, 40.0f);

        // Stutter: after each burst of movement, sometimes stand still for a few ticks.
        if (freeze > 0) {
            // A frozen step halts and skips the burst count, so a freeze adds to the burst's
            // length.
            freeze--;
            halt();
            return;
        }
        if (--burst <= 0) {
            // Each burst lasts 7 to 20 steps. At its start, a one-in-three roll freezes the hound
            // for 2 to 5 steps.
            burst = 7 + random.nextInt(14);
            if (random.nextInt(3) == 0) {
                freeze = 2 + random.nextInt(4);
            }
        }

        double distance = distanceTo(target);

        // Up close, step straight at the target instead of pathing.
        if (distance < 1.6) {
            // Within 1.6 blocks, pathing stops and the move control heads straight for the target
            // at the base speed; this counts as having a way.
            getNavigation().stop();
            getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0);
            noWay = 0;
            return;
        }

        // Repath every few ticks or when the path runs out; count the ticks without a path.
        if (--repath > 0 && !getNavigation().isDone()) return;
        // The new interval is 4 to 8 steps, and a failed attempt adds that same interval to noWay.
        // For example, eight failures at 7 steps each reach 56, which is more than NO_WAY.
        repath = 4 + random.nextInt(5);
        boolean way = getNavigation().moveTo(target, LUNGE);
        noWay = way ? 0 : noWay + repath;
    }

    /** Fold back into a nearby corner that can be seen from here, or into the hound's own
     *  cell when there is none. */
    private void foldInto(ServerLevel level, boolean leaving) {
        // Searches up to 4.0 blocks around the hound with no prey. A corner is used only if the
        // ray from the eyes reaches it; otherwise the hound folds into its own cell.
        Corners.Corner in = Corners.find(level, position(), 0, 4.0, getDimensions(getPose()),
                null, false, random);
        if (in == null || !canSee(level, in.feet())) {
            in = new Corners.Corner(blockPosition(), Corners.walls(level, blockPosition()));
        }
        Vec3 feet = in.feet();
        float yaw = in.facing(random);
        moveTo(feet.x, feet.y, feet.z, yaw, 0.0f);
        this.setYHeadRot(yaw);
        this.yBodyRot = yaw;
        entityData.set(CORNER, in.cell());
        entityData.set(WALLS, (byte) (in.walls() | 0x10));
        // Both folding and leaving last FOLD_TICKS and set the smoke bit. Only the phase decides
        // whether the hound re-emerges or is discarded.
        setPhase(leaving ? LEAVE : FOLD, FOLD_TICKS);
        setTarget(null);
        halt();
        playSound(OuterSounds.HOUND_ANGLE_STEP.get(), 1.3f, 0.9f + random.nextFloat() * 0.2f);
    }

    /** Come out of a corner near the quarry; without one, emerge where the hound folded. */
    private void comeOutNear(ServerLevel level) {
        // With no reachable quarry there is no search, so out stays null.
        ServerPlayer prey = quarry(level);
        Corners.Corner out = prey == null ? null : Corners.find(level, prey.position(),
                3.0, 9.0,
                getDimensions(getPose()), prey, false, random);
        // Resetting the counters here, together with the 60-step rest, keeps the hound from
        // folding again as soon as it starts hunting.
        stepRest = STEP_REST;
        unseen = 0;
        noWay = 0;
        stalled = 0;
        // Without a corner, the hound emerges where it folded, with no GONE delay. The smoke bit
        // from foldInto stays set until EMERGE ends.
        if (out == null) {
            setPhase(EMERGE, EMERGE_TICKS);
            return;
        }
        // GONE for 22 ticks at the new corner, then EMERGE.
        arriveAt(out, STEP_SMOKE);
        if (prey != null) {
            prey.displayClientMessage(Component.translatable("message.binding.outer.hound_through")
                    .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
        }
    }

    private boolean canSee(Level level, Vec3 at) {
        Vec3 eyes = getEyePosition();
        // Casts from the eyes to half a block above the corner's feet against block colliders,
        // ignoring fluids; a MISS means nothing solid is in the way.
        return level.clip(new ClipContext(eyes, at.add(0.0, 0.5, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    private void waitFor(ServerLevel level) {
        if (quarry == null) adopt(level);
        // Waiting ends as soon as the quarry can be found again. With a dead quarry this never
        // happens, so the hound leaves after 80 ticks.
        if (quarry(level) != null) {
            setPhase(HUNT, 0);
            return;
        }
        if (--phaseTicks <= 0) {
            // The hound folds away for good, and the bar is cleared at once rather than on the
            // next 10-tick check.
            foldInto(level, true);
            boss.removeAllPlayers();
            return;
        }

        // Now and then wander a few blocks at a slow pace while waiting.
        if (getNavigation().isDone() && random.nextInt(30) == 0) {
            // Idle wandering: with the navigation idle, a one-in-thirty chance per step picks a
            // random spot within 5 blocks horizontally and 2 vertically, walked to at 0.6 speed.
            Vec3 where = DefaultRandomPos.getPos(this, 5, 2);
            if (where != null) getNavigation().moveTo(where.x, where.y, where.z, 0.6);
        }
    }

    /** Keeps a region ticket on the hound's chunk, moved along with it and renewed every second. */
    private void keepGroundLoaded(ServerLevel level) {
        ChunkPos here = chunkPosition();
        // Refreshes only on 20-tick boundaries, unless the hound has moved into a chunk that holds
        // no ticket yet, which is handled at once.
        if (tickCount % 20 != 0 && here.equals(ticketAt)) return;
        if (ticketAt != null && !ticketAt.equals(here)) {
            // The old chunk's ticket is removed before the new one is added, so a hound holds at
            // most one ticket.
            level.getChunkSource().removeRegionTicket(TICKET, ticketAt, TICKET_REACH, getId());
        }
        level.getChunkSource().addRegionTicket(TICKET, here, TICKET_REACH, getId());
        ticketAt = here;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Releases the ticket on every removal path: discard, death or unload.
        if (ticketAt != null && level() instanceof ServerLevel level) {
            level.getChunkSource().removeRegionTicket(TICKET, ticketAt, TICKET_REACH, getId());
            ticketAt = null;
        }
        boss.removeAllPlayers();
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // Also clears the bar when the hound leaves the level without passing through remove.
        boss.removeAllPlayers();
    }

    // ---- mechanics --------------------------------------------------------

    @Override
    public boolean canUsePortal(boolean isPortalEntry) {
        // The hound never uses portals, so its quarry lookup and ticket stay in one level.
        return false;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Sent before the damage roll, so the client bite gesture plays on misses too.
        this.level().broadcastEntityEvent(this, BITE_EVENT);
        playSound(OuterSounds.HOUND_BITE.get(), 1.2f, 0.9f + random.nextFloat() * 0.2f);
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity living) {
            living.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 0), this);
        }
        return hit;
    }

    @Override
    protected AABB getAttackBoundingBox() {
        // Widens the reach by 0.3 blocks on each horizontal side only.
        return super.getAttackBoundingBox().inflate(0.3, 0.0, 0.3);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        byte phase = phase();
        // While folding, hidden or leaving, damage lands only if its type bypasses
        // invulnerability.
        if (phase == FOLD || phase == GONE || phase == LEAVE) {
            // Folded away, or folding: only damage that bypasses invulnerability lands.
            if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        }
        boolean hurt = super.hurt(source, amount);
        // A hit sets or refreshes the grudge only if it landed and came from a living attacker
        // other than the hound itself, other than the quarry, and not a creative or spectating
        // player.
        if (hurt && source.getEntity() instanceof LivingEntity attacker && attacker != this
                && !attacker.getUUID().equals(quarry)
                && !(attacker instanceof Player who && (who.isCreative() || who.isSpectator()))) {
            grudge = attacker;
            grudgeUntil = tickCount + GRUDGE_TICKS;
        }
        return hurt;
    }

    @Override
    public boolean isPickable() {
        // A hidden hound cannot be targeted by the crosshair.
        return super.isPickable() && present();
    }

    @Override
    public boolean isPushable() {
        return present() && super.isPushable();
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // The hound never despawns by distance; it only leaves through LEAVE or death.
        return false;
    }

    @Override
    protected float tickHeadTurn(float yBodyRotT, float walkSpeed) {
        // Outside HUNT and WAIT the body is locked to the entity yaw, so the corner facing set on
        // arrival or fold is held.
        if (phase() != HUNT && phase() != WAIT) {
            this.yBodyRot = this.getYRot();
            return walkSpeed;
        }
        return super.tickHeadTurn(yBodyRotT, walkSpeed);
    }

    // ---- boss bar ---------------------------------------------------------

    private void bossBar(ServerLevel level) {
        // Health progress is updated every step, but membership only every 10 ticks.
        boss.setProgress(getHealth() / getMaxHealth());
        if (tickCount % 10 != 0) return;
        byte phase = phase();
        // Only a living hound that is not waiting or leaving keeps a bar. Otherwise every viewer
        // is removed below.
        boolean hunting = isAlive() && phase != WAIT && phase != LEAVE;
        ServerPlayer prey = hunting ? quarry(level) : null;

        // Iterates over a copy because players are removed from the set during the loop.
        for (ServerPlayer player : List.copyOf(boss.getPlayers())) {
            // The quarry is kept at any distance in the same level. Other players are dropped
            // beyond 48 blocks, which is 2304 when squared.
            if (!hunting || player.level() != level || (player != prey && player.distanceToSqr(this) > 48 * 48)) {
                boss.removePlayer(player);
            }
        }
        if (!hunting) return;
        if (prey != null) boss.addPlayer(prey);
        // While hidden, only the quarry is added; other players already on the bar stay as long as
        // they are within 48 blocks.
        if (present()) {
            // While the hound is out, everyone within 32 blocks sees the bar too.
            for (ServerPlayer near : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(32))) {
                if (near.distanceToSqr(this) <= 32 * 32) boss.addPlayer(near);
            }
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Players who stop tracking the hound lose the bar, except the quarry, who keeps it while
        // the hound is out of view.
        if (!player.getUUID().equals(quarry)) boss.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Keeps the bar title in step with the display name, in gray.
        boss.setName(getDisplayName().copy().withStyle(ChatFormatting.GRAY));
    }

    // ---- death ------------------------------------------------------------

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Runs on the server only, and only if the death actually went through.
        if (!level().isClientSide && this.dead) {
            // Drop the bar at death rather than when the twenty-tick death animation ends.
            boss.removeAllPlayers();
        }
    }

    /** Smokes for twenty ticks, then vanishes. */
    @Override
    protected void tickDeath() {
        // Replaces the default death tick. deathTime rises on both sides, and the client returns
        // after the increment so that unfolded() can shrink.
        this.deathTime++;
        Level level = this.level();
        if (!(level instanceof ServerLevel server)) return;

        // Sends 6 smoke particles on every other tick, then a burst of 30 once 20 ticks have
        // passed.
        if (deathTime % 2 == 0) {
            server.sendParticles(OuterParticles.ANGLE_SMOKE.get(),
                    getX(), getY(0.5), getZ(), 6, 0.35, 0.30, 0.35, 0.02);
        }
        if (deathTime >= 20 && !isRemoved()) {
            server.sendParticles(OuterParticles.ANGLE_SMOKE.get(),
                    getX(), getY(0.5), getZ(), 30, 0.50, 0.40, 0.50, 0.05);
            server.broadcastEntityEvent(this, (byte) 60); // one-off vanish
            // The isRemoved check above makes this happen once.
            remove(RemovalReason.KILLED);
        }
    }

    // ---- sync & save ------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Corner cell, walls and counters are not saved; after a reload the hound has no walls and
        // fresh counters.
        super.addAdditionalSaveData(tag);
        if (quarry != null) tag.putUUID("Quarry", quarry);
        tag.putBoolean("QuarryDead", quarryDead);
        byte phase = phase();
        tag.putByte("Phase", phase);
        tag.putInt("PhaseTicks", phaseTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        quarry = tag.hasUUID("Quarry") ? tag.getUUID("Quarry") : null;
        quarryDead = tag.getBoolean("QuarryDead");
        // Only waiting and leaving survive a reload; anything else resumes the hunt.
        byte phase = tag.getByte("Phase");
        // WAIT keeps its remaining ticks, LEAVE is cut to one tick, and EMERGE, FOLD and GONE all
        // resume as HUNT in place.
        if (phase == WAIT) setPhase(WAIT, tag.getInt("PhaseTicks"));
        else if (phase == LEAVE) setPhase(LEAVE, 1);
        else setPhase(HUNT, 0);
    }

    @Override
    public void tick() {
        // Everything after this runs on the client only.
        super.tick();
        if (!level().isClientSide) return;

        // Sample a render frame, then schedule the next sample one to three ticks ahead.
        if (!framed || tickCount >= nextFrame) {
            frameX = getX();
            frameY = getY();
            frameZ = getZ();
            frameBodyYaw = this.yBodyRot;
            frameHeadYaw = this.yHeadRot;
            frameHeadPitch = getXRot();
            frameWalk = walkAnimation.position();
            frameWalkSpeed = walkAnimation.speed();
            frameAge = tickCount;
            framed = true;

            // 16 of 24 → +1, 5 of 24 → +2, 3 of 24 → +3.
            int roll = random.nextInt(24);
            // Drawn from 24 values: rolls 0 to 15 give 1 tick, 16 to 20 give 2, and 21 to 23 give
            // 3.
            nextFrame = tickCount + (roll < 16 ? 1 : roll < 21 ? 2 : 3);
        }

        // Smoke runs while the flag is set, but during EMERGE only for its first 17 ticks, which
        // is 26 minus 9.
        if (smoking() && (phase() != EMERGE || tickCount - phaseStart < EMERGE_TICKS - 9)) smoke();
    }

    /** Seam smoke: two wisps from random points along the corner seam, drifting out of the wall. */
    private void smoke() {
        Corners.Corner corner = corner();
        Vec3[] seam = corner.seam();
        float yaw = corner.facing(random) * Mth.DEG_TO_RAD;
        // The outward direction is the unit vector of the facing yaw, (-sin, cos). A corner with
        // no walls gets no outward push.
        double outX = corner.walls() == 0 ? 0 : -Mth.sin(yaw);
        double outZ = corner.walls() == 0 ? 0 : Mth.cos(yaw);
        for (int i = 0; i < 2; i++) {
            // Each wisp starts at a random point between the two seam ends, 0.05 blocks out and
            // 0.05 up.
            Vec3 at = seam[0].lerp(seam[1], random.nextDouble());
            // Outward drift is 0.02 to 0.05 per tick, plus sideways jitter within ±0.005 and a
            // rise of 0.004 to 0.014.
            double drift = 0.02 + random.nextDouble() * 0.03;
            level().addParticle(OuterParticles.ANGLE_SMOKE.get(),
                    at.x + outX * 0.05, at.y + 0.05, at.z + outZ * 0.05,
                    outX * drift + (random.nextDouble() - 0.5) * 0.01, 0.004 + random.nextDouble() * 0.01,
                    outZ * drift + (random.nextDouble() - 0.5) * 0.01);
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // On each phase change the client restarts the phase clock and forces a snapshot on the
        // next tick, so progress starts from zero.
        if (PHASE.equals(key) && level().isClientSide) {
            phaseStart = tickCount;
            nextFrame = tickCount;
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        // The bite event is consumed here; all other ids go to the default handling.
        if (id == BITE_EVENT) biteStart = tickCount;
        else super.handleEntityEvent(id);
    }

    // Render accessors.
    public boolean framed() { return framed; }
    public double frameX() { return frameX; }
    public double frameY() { return frameY; }
    public double frameZ() { return frameZ; }
    public float frameBodyYaw() { return frameBodyYaw; }
    public float frameHeadYaw() { return frameHeadYaw; }
    public float frameHeadPitch() { return frameHeadPitch; }
    public float frameWalk() { return frameWalk; }
    public float frameWalkSpeed() { return frameWalkSpeed; }
    public float frameAge() { return frameAge; }

    /** Ticks since the last bite, as of the current render frame. */
    public float sinceBite() {
        // Measured from the snapshot age, so it advances in the same 1 to 3 tick jumps as the
        // other frame values.
        return frameAge - biteStart;
    }

    /** How far the body is out of its corner, from 0 to 1 in quarter steps. */
    public float unfolded() {
        // While dying, this falls from 1 to 0 over 20 ticks. For example, deathTime 8 gives 0.6,
        // which steps to 0.75.
        if (deathTime > 0) return steps(1f - deathTime / 20f);
        float t = frameAge - phaseStart;
        return switch (phase()) {
            // Measured from the snapshot age. For example, 13 ticks into EMERGE gives 0.5.
            case EMERGE -> steps(t / EMERGE_TICKS);
            case FOLD, LEAVE -> steps(1f - t / FOLD_TICKS);
            case GONE -> 0f;
            default -> 1f;
        };
    }

    private static float steps(float x) {
        // Maps [0,1] to quarter steps: below 0.2 gives 0, 0.2 to 0.4 gives 0.25, 0.4 to 0.6 gives
        // 0.5, 0.6 to 0.8 gives 0.75, and 0.8 or more gives 1.
        return Mth.clamp(Mth.floor(Mth.clamp(x, 0f, 1f) * 5) / 4f, 0f, 1f);
    }

    // ---- sound & look -----------------------------------------------------

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        // Silent while hidden.
        return present() ? OuterSounds.HOUND_AMBIENT.get() : null;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ambient sounds come at most about every 140 ticks.
        return 140;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return OuterSounds.HOUND_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return OuterSounds.HOUND_DEATH.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Every step plays a quiet click with its pitch varied between 0.9 and 1.2.
        playSound(OuterSounds.HOUND_CLICK.get(), 0.35f, 0.9f + random.nextFloat() * 0.3f);
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        // A flat 0 replaces the monster's light-based preference, so random wander positions are
        // not weighted toward darkness.
        return 0.0f;
    }

    /** The drawn body reaches past the hitbox. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Culling only; the hitbox used for collision and damage is unchanged.
        return getBoundingBox().inflate(0.8, 0.3, 0.8);
    }

    /** Blocks any node with a curve in the 3x3 around it, at its level or one below. */
    private static final class CurveShy extends WalkNodeEvaluator {
        @Override
        public PathType getPathType(PathfindingContext context, int x, int y, int z) {
            // Each node checks 18 block states, a 3x3 area at the node's level and the level
            // below. Any curve blocks the node; otherwise the standard walk evaluation decides.
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    for (int dy = -1; dy <= 0; dy++)
                        if (Corners.isCurve(context.level().getBlockState(at.set(x + dx, y + dy, z + dz))))
                            return PathType.BLOCKED;
            return super.getPathType(context, x, y, z);
        }
    }
}
