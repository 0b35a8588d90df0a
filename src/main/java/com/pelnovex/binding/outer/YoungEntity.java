/*
 * Runs a boss monster whose server tick updates its boss bar, applies any pending fling, squeezes
 * players held by brooding, and then either advances the running action or counts down cooldowns
 * and picks the next attack. The current action, whether a victim is held and the arm's aim live
 * in synced entity data, so clients can animate from them; begin() and end() bracket every action.
 * Seizing works by making the victim a passenger whom positionRider places at the grip, and letGo
 * stamps the release time into the victim's persistent data for a grace period. Spawning runs from
 * call or rise through comeUp, whose finalizeMobSpawn reaches finalizeSpawn and starts the emerge
 * action.
 */
package com.pelnovex.binding.outer;

import com.pelnovex.binding.entity.GraspingTentacleEntity;
import com.pelnovex.binding.registry.ModParticles;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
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
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

/**
 * The Outer Realm's boss. It emerges from the ground, roars, tramples, seizes and chews a
 * player before flinging them, spits, and once below half health broods: tentacles rise
 * around every nearby player and hold them.
 *
 * <p>Actions: 0 none, 1 emerge, 2 roar, 3 trample, 4 seize, 5 spit, 6 brood.
 */
public class YoungEntity extends Monster {

    /**
     * Horizontal ranges in blocks, compared in attack() with d, the square root of
     * horizontalDistanceSqr; BROOD_RANGE instead goes to playersNear, which tests full 3D
     * distance.
     */
    private static final double TRAMPLE_RANGE = 5;
    private static final double SEIZE_RANGE = 8;
    private static final double SPIT_MIN = 2.5;
    private static final double SPIT_MAX = 20;
    private static final double BROOD_RANGE = 16;

    /** Damage taken from living attackers while holding before the victim is let go. */
    private static final float BREAK_FREE = 20;

    /** Ticks a brooded player stays held. */
    private static final int BROOD_HOLD = 60;

    /**
     * squeeze only deals damage when tickCount is a multiple of this, so a brood hold of
     * BROOD_HOLD ticks lands about three squeezes of 1.5 each.
     */
    private static final int SQUEEZE_EVERY = 20;

    /** Idle between one gesture and the next. */
    private static final int RECOVER = 10;
    /**
     * Ticks after a release during which seizable refuses the same player; it is measured in game
     * time against the LET_GO_AT stamp.
     */
    private static final int SEIZE_GRACE = 60;

    /** Persistent-data key for the tick a victim was let go. */
    private static final String LET_GO_AT = "binding:young_let_go_at";

    /** Ticks the corpse lies in before it is gone. */
    public static final int DEATH_TICKS = 60;

    /**
     * Action number 0 to 6, set only through begin(), end() and die(); clients read it through
     * action() and time it with actionTime.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(YoungEntity.class, EntityDataSerializers.INT);
    /**
     * True from a successful strike until letGo or end() clears it; the culling box, hurt
     * bookkeeping and tickSeize all branch on it.
     */
    private static final EntityDataAccessor<Boolean> HOLDING =
            SynchedEntityData.defineId(YoungEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Model-space point the seizing arm reaches for, written by aimAt and read by strike and
     * positionRider on both sides.
     */
    private static final EntityDataAccessor<Vector3f> AIM =
            SynchedEntityData.defineId(YoungEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Players are added and removed only in bossBar, stopSeenByPlayer and die.
     */
    private final ServerBossEvent boss = new ServerBossEvent(
            Component.translatable("entity.binding.broodtree").withStyle(ChatFormatting.DARK_GREEN),
            BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * Ticks into the current action: begin() and end() reset it to 0 and tickAction pre-increments
     * it, so the first action tick is 1.
     */
    private int actionTicks;
    /**
     * Attack cooldowns in ticks. They count down only while no action runs, and their starting
     * values stagger the first attacks: spit after 30, seize after 50, trample after 60. broodIn
     * starts at 0, but brooding also needs enraged.
     */
    private int trampleIn = 60;
    private int seizeIn = 50;
    private int spitIn = 30;
    private int broodIn;
    /**
     * Idle ticks set by end(); attack() is only tried once this reaches 0.
     */
    private int recover;
    /**
     * Consecutive ticks with no live target, no hurt time and no action; the boss bar hides once
     * it reaches 200.
     */
    private int calm;
    /**
     * Set once when health first drops below half; nothing here sets it back to false. It shortens
     * the cooldowns in end() and enables brooding.
     */
    private boolean enraged;
    /**
     * Health lost to living attackers since the current seize began; reaching BREAK_FREE makes
     * mustLetGo true.
     */
    private float hurtWhileHolding;

    /** The altar it was called to; the blight leaves the ground around it alone. */
    @Nullable
    private BlockPos spare;

    /**
     * Players held by brooding, each with the game time the hold ends; squeeze prunes expired
     * entries and damages the rest.
     */
    private final List<Held> held = new ArrayList<>();

    /** Whom the last fling threw; shoved on the next tick. */
    @Nullable
    private Entity flung;

    /**
     * Velocity shoveFlung applies to flung on the tick after fling().
     */
    private Vec3 flingVelocity = Vec3.ZERO;

    /**
     * Client tickCount at the last ACTION change, recorded in onSyncedDataUpdated and used as
     * actionTime's origin.
     */
    private int actionStart;

    /**
     * Players are kept by UUID and looked up in squeeze through the server's player list.
     */
    private record Held(UUID player, long until) {}

    public YoungEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 150;
    }

    /**
     * A knockback resistance of 1.0 cancels knockback entirely, and the 10 attack damage feeds
     * stamp's damage formula.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 260.0D)
                .add(Attributes.ARMOR, 10.0D)
                .add(Attributes.ATTACK_DAMAGE, 10.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.2D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 40.0D)
                // Steps up full blocks.
                .add(Attributes.STEP_HEIGHT, 1.1D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(HOLDING, false);
        builder.define(AIM, new Vector3f());
    }

    @Override
    protected void registerGoals() {
        // Strolling is allowed only when it has no target and no action; while fighting,
        // customServerAiStep steers it directly.
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6D) {
            @Override
            public boolean canUse() {
                return YoungEntity.this.getTarget() == null && YoungEntity.this.action() == 0 && super.canUse();
            }
        });
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // The false argument turns off the line-of-sight requirement, so it can pick the nearest
        // player as target even through walls.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    // ------------------------------------------------------------------
    // State readers, client and server
    // ------------------------------------------------------------------

    public int action() {
        return this.entityData.get(ACTION);
    }

    public boolean isHolding() {
        return this.entityData.get(HOLDING);
    }

    /**
     * Converts the synced float vector into a Vec3 for the motion helpers.
     */
    public Vec3 aim() {
        Vector3f v = this.entityData.get(AIM);
        return new Vec3(v.x, v.y, v.z);
    }

    // ------------------------------------------------------------------
    // Waking
    // ------------------------------------------------------------------

    /** The ritual's answer, near the altar it was called on. */
    static boolean call(ServerLevel level, BlockPos altar, ServerPlayer celebrant) {
        // Comes up 8 to 11 blocks from the altar's bottom centre and passes the altar on as spare,
        // so blight leaves that ground alone.
        return comeUp(level, Vec3.atBottomCenterOf(altar), 8, 11, altar, celebrant);
    }

    /** Rises near a player, with no altar to spare. */
    static boolean rise(ServerLevel level, ServerPlayer player) {
        // Comes up 5 to 9 blocks from the player; a null spare lets blight touch every qualifying
        // block.
        return comeUp(level, player.position(), 5, 9, null, player);
    }

    /**
     * Returns false without spawning on peaceful difficulty, when the entity type creates nothing,
     * or when Corners.ground, given the range and the standing size, finds no position; otherwise
     * it returns addFreshEntity's result.
     */
    private static boolean comeUp(ServerLevel level, Vec3 around, double min, double max,
                                  @Nullable BlockPos spare, ServerPlayer toward) {
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return false;
        }
        YoungEntity young = OuterEntities.YOUNG.get().create(level);
        if (young == null) {
            return false;
        }

        BlockPos feet = Corners.ground(level, around, min, max, young.getDimensions(Pose.STANDING), level.random);
        if (feet == null) {
            return false;
        }

        // Face the player it came for.
        float yaw = (float) (Mth.atan2(-(toward.getX() - (feet.getX() + 0.5)),
                toward.getZ() - (feet.getZ() + 0.5)) * Mth.RAD_TO_DEG);
        // The yaw is atan2(-dx, dz) in degrees: with the player due east (dx 1, dz 0) it is -90,
        // which faces +X. Position, head and body all get it so it rises already facing the
        // player.
        young.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, yaw, 0);
        young.setYHeadRot(yaw);
        young.yBodyRot = yaw;
        young.spare = spare;

        // This reaches finalizeSpawn below, which marks it persistent and starts the emerge action
        // before it is added to the level.
        EventHooks.finalizeMobSpawn(young, level, level.getCurrentDifficultyAt(feet), MobSpawnType.EVENT, null);

        // Creative and spectator players are faced but never made the target.
        if (!toward.isCreative() && !toward.isSpectator()) {
            young.setTarget(toward);
        }
        return level.addFreshEntity(young);
    }

    // ------------------------------------------------------------------
    // Behaviour
    // ------------------------------------------------------------------

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        // Without persistence it could despawn; removeWhenFarAway also returns false.
        this.setPersistenceRequired();
        begin(1);
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) this.level();

        LivingEntity target = getTarget();
        boolean fighting = target != null && target.isAlive();
        // Runs before the action branch, so the calm counter sees every tick, including ticks
        // spent in an action.
        bossBar(level, fighting);

        // Apply the velocity of a victim flung last tick.
        shoveFlung();

        // Brood holds keep squeezing whatever action is running.
        squeeze(level);

        // While an action runs, the cooldowns and recover are frozen and no new attack can start.
        if (action() != 0) {
            tickAction(level, target);
            return;
        }
        if (isVehicle()) {
            // Nothing rides it outside an action.
            ejectPassengers();
        }

        if (trampleIn > 0) trampleIn--;
        if (seizeIn > 0) seizeIn--;
        if (spitIn > 0) spitIn--;
        if (broodIn > 0) broodIn--;
        if (recover > 0) recover--;

        if (!fighting) {
            return;
        }

        this.getLookControl().setLookAt(target, 20, 20);
        // Horizontal distance only, so height differences don't keep it out of range.
        double d = Math.sqrt(this.horizontalDistanceSqr(target));

        // When an attack starts it takes over the tick, and no movement is ordered.
        if (recover == 0 && attack(level, target, d)) {
            return;
        }

        // It closes in until it is within SPIT_MIN horizontally, then stands still.
        if (d > SPIT_MIN) {
            // Re-path only when the path is done or every ten ticks, so path-follow state is kept.
            if ((this.getNavigation().isDone() || this.tickCount % 10 == 0)
                    && !this.getNavigation().moveTo(target, 1.0D)) {
                // No path: walk straight at the target instead.
                this.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0D);
            }
        } else {
            this.getNavigation().stop();
        }
    }

    /** Starts the first attack that is ready. Returns whether one began. */
    private boolean attack(ServerLevel level, LivingEntity target, double d) {
        // Checks run in priority order, and the first that passes wins: enrage roar, brood,
        // trample, seize, spit. For example, with 260 max health, dropping to 129 triggers the
        // enrage roar and zeroes broodIn, so brooding can start right after that roar's recovery.
        boolean sees = this.getSensing().hasLineOfSight(target);

        if (!enraged && this.getHealth() < this.getMaxHealth() * 0.5F) {
            enraged = true;
            broodIn = 0;
            begin(2);
        } else if (enraged && broodIn == 0 && !playersNear(level, BROOD_RANGE).isEmpty()) {
            begin(6);
        } else if (trampleIn == 0 && d < TRAMPLE_RANGE && target.onGround()) {
            begin(3);
        } else if (seizeIn == 0 && sees && d < SEIZE_RANGE && seizable(target)
                && (d > 3 || random.nextInt(3) == 0)) {
            begin(4);
            // The first aim is set as the seize begins, and tickSeize refines it through tick 8.
            aimAt(target);
        } else if (spitIn == 0 && sees && d > SPIT_MIN && d < SPIT_MAX) {
            begin(5);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Clears any path so the action plays in place. Sounds here cover only emerge, seize and
     * brood; the roar's sound plays in roar() at tick 8.
     */
    private void begin(int action) {
        this.entityData.set(ACTION, action);
        actionTicks = 0;
        this.getNavigation().stop();
        switch (action) {
            case 1 -> this.playSound(OuterSounds.YOUNG_EMERGE.get(), 3.0F, 0.9F);
            case 4 -> this.playSound(OuterSounds.YOUNG_SEIZE.get(), 2.0F, 0.8F + random.nextFloat() * 0.2F);
            case 6 -> this.playSound(OuterSounds.YOUNG_ROAR.get(), 3.5F, 0.7F);
            default -> {}
        }
    }

    /**
     * Sets the finished attack's cooldown: an enraged trample waits 50 plus 0 to 29 ticks, then
     * RECOVER adds 10 more before any attack is tried. Emerge and roar set no cooldown. HOLDING is
     * cleared here, but riding is not ended.
     */
    private void end() {
        switch (action()) {
            case 3 -> trampleIn = (enraged ? 50 : 70) + random.nextInt(30);
            case 4 -> seizeIn = (enraged ? 100 : 120) + random.nextInt(60);
            case 5 -> spitIn = (enraged ? 30 : 40) + random.nextInt(30);
            case 6 -> broodIn = 300 + random.nextInt(120);
            default -> {}
        }
        this.entityData.set(ACTION, 0);
        this.entityData.set(HOLDING, false);
        actionTicks = 0;
        recover = RECOVER;
    }

    /**
     * Timelines in action ticks: emerge runs to 44 and then roars; roar turns until 8, roars at 8
     * and ends at 40; trample turns until 16, stamps at 20 and ends at 36; spit turns every tick,
     * fires at 12 and ends at 22; brood acts at 20 and ends at 40.
     */
    private void tickAction(ServerLevel level, @Nullable LivingEntity target) {
        int t = ++actionTicks;
        this.getNavigation().stop();

        switch (action()) {
            case 1 -> {
                emerging(level, t);
                if (t >= 44) {
                    // end() sets recover, but begin(2) starts the roar at once, so no idle gap
                    // comes between emerging and roaring.
                    end();
                    // Emerging ends in a roar.
                    begin(2);
                }
            }
            case 2 -> {
                if (target != null && t < 8) {
                    face(target.position(), 10);
                }
                if (t == 8) {
                    roar(level);
                }
                if (t >= 40) {
                    end();
                }
            }
            case 3 -> {
                if (target != null && t < 16) {
                    face(target.position(), 8);
                }
                if (t == 20) {
                    stamp(level);
                }
                if (t >= 36) {
                    end();
                }
            }
            case 4 -> tickSeize(level, target, t);
            case 5 -> {
                if (target != null) {
                    face(target.position(), 12);
                }
                if (t == 12 && target != null) {
                    spit(level, target);
                }
                if (t >= 22) {
                    end();
                }
            }
            case 6 -> {
                if (t == 20) {
                    brood(level);
                }
                if (t >= 40) {
                    end();
                }
            }
            // An action number with no case ends immediately.
            default -> end();
        }
    }

    // ------------------------------------------------------------------
    // Emerging: what it does to the place under it
    // ------------------------------------------------------------------

    private void emerging(ServerLevel level, int t) {
        // Blights the ground once, on the first tick; after that, particles come every third tick
        // and a step sound every ninth (ticks 9, 18, 27 and so on).
        if (t == 1) {
            blight(level);
        }
        if (t % 3 != 0) {
            return;
        }

        // The floor it rides up, erupting under it as it goes.
        BlockState ground = level.getBlockState(blockPosition().below());
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    getX(), getY() + 0.2, getZ(), 40, 1.2, 0.2, 1.2, 0.3);
        }
        level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 0.4, getZ(), 12, 1.0, 0.3, 1.0, 0.25);

        if (t % 9 == 0) {
            level.playSound(null, getX(), getY(), getZ(), OuterSounds.YOUNG_STEP.get(), SoundSource.HOSTILE,
                    2.0F, 0.5F + random.nextFloat() * 0.2F);
        }
    }

    /**
     * Turns the dirt in a ragged ring of three to five blocks around it into podzol or coarse
     * dirt, clearing replaceable blocks above and sparing the ground near the altar.
     */
    private void blight(ServerLevel level) {
        // Does nothing unless entity griefing is allowed and every chunk within 6 blocks is
        // loaded. The box spans 5 blocks out on each side and from 3 below to 1 above. Each block
        // draws its own radius limit between 3 and 5, so a block 4 out is converted only when the
        // random draw exceeds 0.5, giving the ragged edge.
        BlockPos centre = blockPosition();
        if (!EventHooks.canEntityGrief(level, this)
                || !level.hasChunksAt(centre.offset(-6, 0, -6), centre.offset(6, 0, 6))) {
            return;
        }

        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        for (BlockPos p : BlockPos.betweenClosed(centre.offset(-5, -3, -5), centre.offset(5, 1, 5))) {
            double dx = p.getX() - centre.getX();
            double dz = p.getZ() - centre.getZ();
            double r = Math.sqrt(dx * dx + dz * dz);
            if (r > 3 + random.nextFloat() * 2) {
                continue;
            }
            // A squared distance under 36 spares every block within 6 blocks of the altar.
            if (spare != null && p.distSqr(spare) < 36) {
                continue;
            }
            BlockState state = level.getBlockState(p);

            // Dirt, but not mud, becomes podzol or coarse dirt.
            if (state.is(BlockTags.DIRT) && !state.is(Blocks.MUD)) {
                above.setWithOffset(p, 0, 1, 0);
                BlockState over = level.getBlockState(above);
                // Converts a block only if the block above is air or replaceable; a replaceable
                // one is destroyed first, without drops.
                if (over.isAir() || over.canBeReplaced()) {
                    if (!over.isAir()) {
                        level.destroyBlock(above, false, this);
                    }
                    // Flag 3 updates neighbours and sends the change to clients; about 60 percent
                    // of converted blocks become podzol.
                    level.setBlock(p, (random.nextFloat() < 0.6F
                            ? Blocks.PODZOL : Blocks.COARSE_DIRT).defaultBlockState(), 3);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Roar and stamp
    // ------------------------------------------------------------------

    private void roar(ServerLevel level) {
        // Every non-creative living player within 14 blocks gets 50 ticks of level-one slowness.
        // The message goes to the action bar only for the roar that ends emerging (not enraged,
        // within the first 200 ticks), not for the enrage roar.
        this.playSound(OuterSounds.YOUNG_ROAR.get(), 4.0F, 0.9F + random.nextFloat() * 0.15F);
        Vec3 mouth = YoungMotion.toWorld(YoungMotion.MAW, getX(), getY(), getZ(), yBodyRot);
        level.sendParticles(ParticleTypes.ITEM_SLIME, mouth.x, mouth.y, mouth.z, 20, 0.5, 0.4, 0.5, 0.1);

        for (ServerPlayer player : playersNear(level, 14)) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 0), this);
            if (!enraged && this.tickCount < 200) {
                player.displayClientMessage(Component.translatable("message.binding.outer.young_rises")
                        .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
            }
        }
    }

    /**
     * Dust rings: 12 directions at radii 2 and 4.5 (the loop's next radius, 7, exceeds 5).
     */
    private void stamp(ServerLevel level) {
        this.playSound(OuterSounds.YOUNG_TRAMPLE.get(), 3.5F, 0.85F + random.nextFloat() * 0.15F);
        BlockPos under = blockPosition().below();
        BlockState ground = level.getBlockState(under);
        if (!ground.isAir()) {
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, ground);
            for (int k = 0; k < 12; k++) {
                float a = k * Mth.TWO_PI / 12;
                for (double r = 2; r <= 5; r += 2.5) {
                    level.sendParticles(dust, getX() + Mth.cos(a) * r, getY() + 0.1, getZ() + Mth.sin(a) * r,
                            6, 0.4, 0.05, 0.4, 0.2);
                }
            }
        }

        // Skips itself and its own passenger, so a held victim is not trampled.
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(5.0, 1.5, 5.0),
                e -> e != this && e.getVehicle() != this && e.isAlive())) {
            Vec3 away = hit.position().subtract(position()).multiply(1, 0, 1);
            double d = away.length();
            // Entities further than 5 blocks plus half their width are skipped, as are airborne
            // ones more than half a block above its feet.
            if (d > 5 + hit.getBbWidth() * 0.5 || (!hit.onGround() && hit.getY() > getY() + 0.5)) {
                continue;
            }
            // With 10 attack damage this is 14 at the centre and 6 at 5 blocks; the floor of 6
            // holds beyond that.
            float damage = (float) Math.max(6, getAttributeValue(Attributes.ATTACK_DAMAGE) + 4 - d * 1.6);
            if (hit.hurt(damageSources().mobAttack(this), damage)) {
                // The shove falls from 1.4 at the centre to 0.4 at 5 blocks, plus a fixed upward
                // 0.55, and is applied only if the hit landed. hurtMarked sends the new velocity
                // to the client.
                double shove = 1.4 * (1 - d / 7);
                Vec3 push = d > 1.0E-3 ? away.scale(shove / d) : Vec3.ZERO;
                hit.push(push.x, 0.55, push.z);
                hit.hurtMarked = true;
            }
        }
    }

    // ------------------------------------------------------------------
    // Seizing
    // ------------------------------------------------------------------

    private void tickSeize(ServerLevel level, @Nullable LivingEntity target, int t) {
        // Timeline: ticks 1 to 8 track and aim, tick 12 strikes, and a miss ends the seize at 28.
        // While holding, bites land at ticks 34, 48, 62 and 76, the fling comes at 92, and the
        // recoil runs until 108.
        if (t < 13) {
            // Track the target while the arm swings in.
            if (target != null && target.isAlive() && t <= 8) {
                face(target.position(), 15);
                aimAt(target);
            }
            if (t == 12) {
                strike(level, target);
            }
            return;
        }

        // After the fling: wait out the recoil.
        if (t > 92) {
            if (t >= 108) {
                end();
            }
            return;
        }

        LivingEntity victim = victim();
        if (!isHolding()) {
            if (t >= 28) {
                end();
            }
            return;
        }

        // A forced release, such as breaking free, replaces end()'s random seize cooldown with a
        // flat 160 ticks.
        if (victim == null || mustLetGo(victim)) {
            if (victim != null) {
                letGo(victim);
            }
            this.playSound(OuterSounds.YOUNG_HURT.get(), 3.0F, 0.7F);
            end();
            seizeIn = 160;
            return;
        }
        // Keep a held player from sneaking off.
        if (victim instanceof ServerPlayer p) {
            // Sneaking would dismount the player, so it is cleared every held tick.
            p.setShiftKeyDown(false);
        }

        // Chewing.
        if (t > 28 && t < 88 && (t - 28) % 14 == 6) {
            chew(level, victim);
        }
        if (t == 92) {
            fling(victim);
        }
        if (t >= 108) {
            end();
        }
    }

    private void strike(ServerLevel level, @Nullable LivingEntity target) {
        // The grip point comes from the AIM set during ticks 1 to 8; the seize hits only if that
        // point lies inside the target's box grown by 0.8 and the target is seizable and in sight.
        Vec3 tip = YoungMotion.toWorld(aim(), getX(), getY(), getZ(), yBodyRot);
        this.playSound(OuterSounds.YOUNG_SEIZE.get(), 2.0F, 1.1F + random.nextFloat() * 0.2F);

        if (target == null || !seizable(target)
                || !target.getBoundingBox().inflate(0.8).contains(tip)
                || !this.getSensing().hasLineOfSight(target)) {
            return;
        }
        if (target.isPassenger()) {
            target.stopRiding();
        }
        // Clear sneaking so the player stays mounted.
        if (target instanceof ServerPlayer p) {
            p.setShiftKeyDown(false);
        }
        // Forcing is needed because canAddPassenger refuses every passenger; that refusal keeps
        // anything else from mounting it.
        if (!target.startRiding(this, true)) {
            return;
        }
        this.entityData.set(HOLDING, true);
        // Starts the break-free tally from zero for this victim.
        hurtWhileHolding = 0;

        level.sendParticles(ParticleTypes.ITEM_SLIME, tip.x, tip.y, tip.z, 12, 0.3, 0.3, 0.3, 0.1);
        if (target instanceof ServerPlayer p) {
            p.displayClientMessage(Component.translatable("message.binding.outer.young_seized")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }
    }

    /** Only survival players that are free and not let go within the grace period can be seized. */
    private boolean seizable(LivingEntity target) {
        // Only survival or adventure players can be seized, and only if alive, not already held by
        // it and carrying no passenger of their own.
        if (!(target instanceof Player p) || p.isCreative() || p.isSpectator()) {
            return false;
        }
        if (!target.isAlive() || target.getVehicle() == this || target.isVehicle()) {
            return false;
        }
        // A player just let go is safe for SEIZE_GRACE ticks.
        return this.level().getGameTime() - target.getPersistentData().getLong(LET_GO_AT) >= SEIZE_GRACE;
    }

    private boolean mustLetGo(LivingEntity victim) {
        // A victim is released if either party dies, the victim changes level or stops riding it,
        // living attackers have cost it BREAK_FREE health, or the player switches to creative or
        // spectator.
        return !isAlive() || !victim.isAlive() || victim.level() != level()
                || victim.getVehicle() != this
                || hurtWhileHolding >= BREAK_FREE
                || (victim instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    /** Releases a held victim and records when, for the seize grace period. */
    void letGo(Entity victim) {
        // Ends the ride before stamping the time. Fall distance is reset so the drop from the grip
        // does not carry over built-up fall damage.
        if (victim.getVehicle() == this) {
            victim.stopRiding();
        }
        victim.getPersistentData().putLong(LET_GO_AT, this.level().getGameTime());
        victim.resetFallDistance();
        this.entityData.set(HOLDING, false);
        hurtWhileHolding = 0;
    }

    @Nullable
    private LivingEntity victim() {
        // Only the first passenger counts, since strike is the only way anything is mounted.
        return getFirstPassenger() instanceof LivingEntity living ? living : null;
    }

    private void chew(ServerLevel level, LivingEntity victim) {
        victim.hurt(damageSources().mobAttack(this), 3.5F);
        this.playSound(OuterSounds.YOUNG_CHEW.get(), 1.8F, 0.85F + random.nextFloat() * 0.2F);
        Vec3 mouth = YoungMotion.toWorld(YoungMotion.MAW, getX(), getY(), getZ(), yBodyRot);
        level.sendParticles(ModParticles.BLOOD.get(), mouth.x, mouth.y - 0.2, mouth.z, 16, 0.3, 0.3, 0.3, 0.2);
    }

    /**
     * Records the victim and velocity without applying them; shoveFlung applies them next tick,
     * once the victim has been dismounted.
     */
    private void fling(LivingEntity victim) {
        letGo(victim);
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        this.flung = victim;
        // Throws along its facing: at a body yaw of 0 the velocity is (0, 0.55, 1.1), toward +Z.
        this.flingVelocity = new Vec3(-Mth.sin(yaw) * 1.1, 0.55, Mth.cos(yaw) * 1.1);
    }

    private void shoveFlung() {
        // Applies the throw only if the victim is still alive, unmounted and in the same level.
        // flung is cleared on every call, so a throw applies at most once.
        if (flung != null && flung.isAlive() && !flung.isPassenger() && flung.level() == level()) {
            flung.setDeltaMovement(flingVelocity);
            flung.hurtMarked = true;
            flung.hasImpulse = true;
        }
        flung = null;
    }

    // ------------------------------------------------------------------
    // Spitting
    // ------------------------------------------------------------------

    /** Aims the arm at the target's upper body in model space, kept within the arm's reach. */
    private void aimAt(LivingEntity target) {
        // Targets 55 percent of the target's height. YoungMotion.toModel converts that point to
        // model space relative to the body yaw, and YoungMotion.reachable limits it before it is
        // synced.
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0);
        Vec3 m = YoungMotion.reachable(YoungMotion.toModel(at, getX(), getY(), getZ(), yBodyRot));
        this.entityData.set(AIM, new Vector3f((float) m.x, (float) m.y, (float) m.z));
    }

    private void spit(ServerLevel level, LivingEntity target) {
        Vec3 mouth = YoungMotion.toWorld(YoungMotion.MAW, getX(), getY(), getZ(), yBodyRot);
        YoungSpitEntity gob = new YoungSpitEntity(level, this, mouth);
        // Lead the target by six ticks of horizontal motion.
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.5, 0)
                .add(target.getDeltaMovement().multiply(6, 0, 6));
        Vec3 d = at.subtract(mouth);
        double across = Math.sqrt(d.x * d.x + d.z * d.z);
        // Adds a rise of 12 percent of the horizontal gap, 1.2 blocks at 10 blocks, then shoots at
        // speed 1.3 with spread 2.0.
        gob.shoot(d.x, d.y + across * 0.12, d.z, 1.3F, 2.0F);
        level.addFreshEntity(gob);
        this.playSound(OuterSounds.YOUNG_SPIT.get(), 2.0F, 0.9F + random.nextFloat() * 0.2F);
    }

    // ------------------------------------------------------------------
    // Brooding
    // ------------------------------------------------------------------

    /**
     * Raises grasping tentacles around every nearby player and holds them for BROOD_HOLD ticks,
     * during which they are squeezed.
     */
    private void brood(ServerLevel level) {
        // Every hold from one brood shares a single expiry, BROOD_HOLD ticks from now.
        List<ServerPlayer> near = playersNear(level, BROOD_RANGE);
        long until = level.getGameTime() + BROOD_HOLD;

        for (ServerPlayer player : near) {
            // Three to five tentacles per player.
            int count = 3 + random.nextInt(3);
            // Tentacles are spread evenly from a random start angle, each nudged by up to 25
            // degrees: with four, roughly every 90 degrees, at 0.75 to 1.05 blocks from the
            // player.
            float turn = random.nextFloat() * 360;
            for (int i = 0; i < count; i++) {
                double a = Math.toRadians(turn + i * 360F / count + random.nextFloat() * 25);
                // In a tight ring around the player.
                double r = 0.75 + random.nextDouble() * 0.3;
                level.addFreshEntity(GraspingTentacleEntity.rising(level,
                        player.getX() + Math.cos(a) * r, player.getY(), player.getZ() + Math.sin(a) * r, player, 70));
            }

            BlockState ground = level.getBlockState(player.blockPosition().below());
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        player.getX(), player.getY() + 0.1, player.getZ(), 40, 0.6, 0.1, 0.6, 0.15);
            }
            level.playSound(null, player.getX(), player.getY(), player.getZ(), OuterSounds.YOUNG_SEIZE.get(),
                    SoundSource.HOSTILE, 1.4F, 0.7F);

            // OuterEvents.hold gets the same expiry that held records for squeeze.
            OuterEvents.hold(player, until);
            held.add(new Held(player.getUUID(), until));
            player.displayClientMessage(Component.translatable("message.binding.outer.young_brood")
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Prunes expired holds every tick, then every SQUEEZE_EVERY ticks deals 1.5 damage to each
     * remaining player who is online, alive and in this level.
     */
    private void squeeze(ServerLevel level) {
        if (held.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        held.removeIf(h -> h.until() <= now);

        if (tickCount % SQUEEZE_EVERY != 0) {
            return;
        }
        for (Held h : held) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(h.player());
            if (player != null && player.level() == level && player.isAlive()) {
                player.hurt(damageSources().mobAttack(this), 1.5F);
            }
        }
    }

    private List<ServerPlayer> playersNear(ServerLevel level, double range) {
        // The box search narrows candidates and the squared-distance test makes the range
        // spherical; dead, creative and spectator players are excluded.
        return level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(range),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator() && p.distanceToSqr(this) < range * range);
    }

    // ------------------------------------------------------------------
    // Turning
    // ------------------------------------------------------------------

    private void face(Vec3 at, float maxTurn) {
        double dx = at.x - getX();
        double dz = at.z - getZ();
        if (dx * dx + dz * dz < 1.0E-4) {
            return;
        }
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        float turned = Mth.approachDegrees(getYRot(), yaw, maxTurn);
        this.setYRot(turned);
        this.yBodyRot = turned;
        this.yHeadRot = turned;
    }

    private double horizontalDistanceSqr(Entity e) {
        double dx = e.getX() - getX();
        double dz = e.getZ() - getZ();
        return dx * dx + dz * dz;
    }

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        // Outside actions the usual head-turn logic runs.
        if (action() == 0) {
            return super.tickHeadTurn(yRot, animStep);
        }
        // During an action the body follows the yaw set by face().
        this.yBodyRot = this.getYRot();
        return animStep;
    }

    // ------------------------------------------------------------------
    // Riding: the held victim
    // ------------------------------------------------------------------

    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        // The client uses the smoothed actionTime and the server uses actionTicks, so both place
        // the victim along the same grip path.
        float t = level().isClientSide ? actionTime(1.0F) : actionTicks;
        Vec3 tip = YoungMotion.grip(4, t, true, aim(), tickCount);
        Vec3 w = YoungMotion.toWorld(tip, getX(), getY(), getZ(), yBodyRot);
        // Hold the victim with the grip at its upper body.
        callback.accept(passenger, w.x, w.y - passenger.getBbHeight() * 0.8, w.z);
    }

    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return false;
    }

    @Nullable
    @Override
    public LivingEntity getControllingPassenger() {
        return null;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Releases the victim where it hangs if that spot is free of collisions; otherwise the
        // usual dismount search picks a spot.
        if (passenger.level() == level() && level().noCollision(passenger, passenger.getBoundingBox())) {
            return passenger.position();
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    // ------------------------------------------------------------------
    // Hurt and immunities
    // ------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Untouchable while emerging, except by damage that bypasses invulnerability.
        if (action() == 1 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        float before = getHealth();
        boolean hurt = super.hurt(source, amount);
        // Counts only health actually lost, and only from sources with a living attacker. Dropping
        // from 200 to 192 adds 8, so total losses of 20 or more while holding force a release.
        if (hurt && isHolding() && source.getEntity() instanceof LivingEntity) {
            hurtWhileHolding += Math.max(0, before - getHealth());
        }
        return hurt;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Immune to poison.
        return !effect.is(MobEffects.POISON) && super.canBeAffected(effect);
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    // ------------------------------------------------------------------
    // The boss bar and death
    // ------------------------------------------------------------------

    private void bossBar(ServerLevel level, boolean fighting) {
        // Progress is updated every tick, while bar membership is only revisited every 10 ticks.
        calm = fighting || hurtTime > 0 || action() != 0 ? 0 : calm + 1;
        boss.setProgress(this.getHealth() / this.getMaxHealth());
        if (tickCount % 10 != 0) {
            return;
        }
        // The bar hides after 200 calm ticks. Players join within 32 blocks
        // but only leave past 48 blocks, so standing near the edge does not make the bar flicker.
        boolean show = calm < 200;
        // The list is copied because players are removed while it is iterated.
        for (ServerPlayer player : List.copyOf(boss.getPlayers())) {
            if (!show || player.level() != level || player.distanceToSqr(this) > 48 * 48) {
                boss.removePlayer(player);
            }
        }
        if (show) {
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(32))) {
                // A player 40 blocks away keeps the bar if already shown it, but is not newly
                // added.
                if (player.distanceToSqr(this) < 32 * 32) boss.addPlayer(player);
            }
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        boss.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Renames the bar to match the new display name, in the same colour.
        boss.setName(this.getDisplayName().copy().withStyle(ChatFormatting.DARK_GREEN));
    }

    @Override
    public void die(DamageSource source) {
        // The passenger is read before super.die. It is released, and the bar cleared, only on the
        // server and only when dead is set after super.die.
        LivingEntity victim = victim();
        super.die(source);
        if (level().isClientSide || !this.dead) {
            return;
        }
        if (victim != null) {
            letGo(victim);
        }
        boss.removeAllPlayers();
        this.entityData.set(ACTION, 0);
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        if (level() instanceof ServerLevel level) {
            if (deathTime % 4 == 0) {
                BlockState ground = level.getBlockState(blockPosition().below());
                if (!ground.isAir()) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            getX(), getY() + 0.2, getZ(), 30, 1.0, 0.2, 1.0, 0.2);
                }
                level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 0.5, getZ(), 10, 0.8, 0.4, 0.8, 0.2);
            }
            if (deathTime >= DEATH_TICKS && !isRemoved()) {
                level.broadcastEntityEvent(this, (byte) 60);
                this.remove(RemovalReason.KILLED);
            }
        }
    }

    // ------------------------------------------------------------------
    // Client side
    // ------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // The rest runs only on the client, and only while alive.
        if (!level().isClientSide || !isAlive()) {
            return;
        }
        // Drips ichor from a random mouth, except while emerging.
        if (random.nextInt(4) == 0 && action() != 1) {
            // Picks a mouth at random, shifts it up to a block sideways and a block up in model
            // space, and converts it to world space.
            Vec3 m = YoungMotion.MOUTHS[random.nextInt(YoungMotion.MOUTHS.length)]
                    .add((random.nextDouble() - 0.5) * 2, 1.0, 0);
            Vec3 at = YoungMotion.toWorld(m, getX(), getY(), getZ(), yBodyRot);
            level().addParticle(OuterParticles.BLACK_ICHOR.get(), at.x, at.y, at.z, 0, 0, 0);
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Records the client tick of each action change; the server's actionTicks is not synced.
        if (ACTION.equals(key) && level().isClientSide) {
            actionStart = this.tickCount;
        }
    }

    /** Ticks into the current gesture, smooth across the network. */
    public float actionTime(float partialTick) {
        // For example, with tickCount 105, actionStart 100 and partialTick 0.5, this returns 5.5.
        return tickCount - actionStart + partialTick;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // While seizing or holding, the box widens to 9 horizontally so the outstretched arm and
        // the victim stay drawn; otherwise it widens by 2.5, and by 2 vertically in both cases.
        return getBoundingBox().inflate(isHolding() || action() == 4 ? 9 : 2.5, 2, isHolding() || action() == 4 ? 9 : 2.5);
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        // Every position scores the same, so strolling has no preferred ground.
        return 0;
    }

    // ------------------------------------------------------------------
    // Sound
    // ------------------------------------------------------------------

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        // Silent while emerging; otherwise an ambient sound at most every 160 ticks on average.
        return action() == 1 ? null : OuterSounds.YOUNG_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return OuterSounds.YOUNG_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return OuterSounds.YOUNG_DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 2.5F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(OuterSounds.YOUNG_STEP.get(), 1.2F, 0.85F + random.nextFloat() * 0.25F);
    }
}
