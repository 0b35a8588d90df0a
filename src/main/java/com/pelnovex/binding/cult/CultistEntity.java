package com.pelnovex.binding.cult;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.relic.RelicWear;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared behaviour for all cult members.
 *
 * <ul>
 *   <li><b>Masked recognition</b> — a player wearing the matching cult relic mask, and who
 *       hasn't lately attacked that cult, is never hunted; the cultists let the wearer pass.</li>
 *   <li><b>Betrayal</b> — harm a follower and that cult remembers you for a while, and the
 *       nearby members of the cult turn on you.</li>
 *   <li><b>Rivalry</b> — cultists of different cults fight each other.</li>
 *   <li><b>Chanting</b> — a synced flag; while chanting the cultist stands still and faces
 *       its focus.</li>
 * </ul>
 */
public abstract class CultistEntity extends Monster {

    /** How long, in ticks, a cult remembers a betrayal. */
    public static final long BETRAYAL_MEMORY = 12_000L;
    /**
     * Key prefix in the player's persistent data, with the cult id appended. The value is the game
     * time of the last hit on that cult.
     */
    private static final String BETRAYED = "binding_cult_betrayed_";
    /**
     * Horizontal radius of the alert box. NOTICE_RANGE is its vertical reach and also the radius
     * of the mask scan.
     */
    private static final double ALERT_RANGE = 24.0;
    private static final double NOTICE_RANGE = 10.0;
    /**
     * Synced so the client can ease the chant pose and choose the ambient interval.
     */
    private static final EntityDataAccessor<Boolean> DATA_CHANTING =
            SynchedEntityData.defineId(CultistEntity.class, EntityDataSerializers.BOOLEAN);

    private final Cult cult;
    /**
     * Players already let pass by this cultist. Entries are never removed here, so each player is
     * let pass at most once per cultist.
     */
    private final Set<UUID> fooled = new HashSet<>();
    /**
     * Ticks left in a timed chant; 0 means no countdown is running.
     */
    private int chantTicks;
    @Nullable private Vec3 chantFocus;
    private float chantPose;
    private float chantPoseO;

    protected CultistEntity(EntityType<? extends CultistEntity> type, Level level, Cult cult) {
        super(type, level);
        this.cult = cult;
    }

    public Cult cult() {
        return cult;
    }

    /** Never in peaceful, and never from natural spawning or world generation. */
    public static boolean checkCultistSpawnRules(
            EntityType<? extends CultistEntity> type,
            ServerLevelAccessor level,
            MobSpawnType spawnType,
            BlockPos pos,
            RandomSource random) {
        // Spawn eggs, spawners and commands still pass unless the difficulty is peaceful.
        return level.getDifficulty() != Difficulty.PEACEFUL
                && spawnType != MobSpawnType.NATURAL
                && spawnType != MobSpawnType.CHUNK_GENERATION;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_CHANTING, false);
    }

    @Override
    protected void registerGoals() {
        // ChantGoal at priority 1 claims MOVE, LOOK and JUMP. Goals with a higher number that use
        // those flags, including any role goals, wait while it runs.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new ChantGoal());
        addFightingGoals();
        goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 1.0));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Retaliation comes first. A masked attacker has just been marked as betrayer in hurt(),
        // so passes() no longer spares them.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Rechecks about one tick in ten, needs sight of the player, and does not require a path.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, Player.class, 10, true, false, this::hunts));
        // Only members of another cult are valid targets. Same-cult members are excluded here and
        // by isAlliedTo.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                this, CultistEntity.class, 10, true, false, this::rival));
    }

    /** The attack goals specific to this cultist's role. */
    protected abstract void addFightingGoals();

    private boolean hunts(LivingEntity entity) {
        return entity instanceof Player player && !passes(player);
    }

    private boolean rival(LivingEntity entity) {
        return entity instanceof CultistEntity other && other.cult != cult;
    }

    /** Whether this cult lets {@code player} pass unchallenged. */
    public boolean passes(Player player) {
        return RelicWear.wearsMaskOf(player, cult.id()) && !betrayed(player, cult);
    }

    /** Whether {@code player} has wronged {@code cult} within the memory window. */
    public static boolean betrayed(Player player, Cult cult) {
        long at = player.getPersistentData().getLong(BETRAYED + cult.id());
        // A stored 0 means no record, since a missing key reads as 0. Example: hit at time 1,000,
        // the cult remembers through 12,999 and lets the player pass again from 13,000.
        return at != 0L && player.level().getGameTime() - at < BETRAYAL_MEMORY;
    }

    /** Cultists stay when the difficulty is set to peaceful. */
    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        // Same-cult members count as allies. This also keeps their hits from counting as betrayal
        // in hurt().
        return (entity instanceof CultistEntity other && other.cult == cult)
                || super.isAlliedTo(entity);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Reactions run only when damage actually landed, and only on the server.
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide
                && source.getEntity() instanceof LivingEntity attacker
                && attacker != this && !isAlliedTo(attacker)) {
            stopChanting();
            if (attacker instanceof Player player) {
                // The betrayal is recorded even for creative players, although they do not rouse
                // the cult below.
                player.getPersistentData().putLong(BETRAYED + cult.id(), level().getGameTime());
            }
            alertCult(attacker);
        }
        return hurt;
    }

    /** When one of us is struck, the nearby brethren turn on the attacker. */
    private void alertCult(LivingEntity attacker) {
        // Creative and spectator attackers don't rouse the cult.
        if (attacker instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return;
        }
        // Example: the box reaches 24 blocks out on each horizontal side and 10 blocks up and down
        // from this cultist's bounds.
        AABB near = getBoundingBox().inflate(ALERT_RANGE, NOTICE_RANGE, ALERT_RANGE);
        for (CultistEntity other : level().getEntitiesOfClass(CultistEntity.class, near,
                c -> c != this && c.cult == cult && c.isAlive())) {
            LivingEntity current = other.getTarget();
            // Only members who are idle, whose target is dead, or who are fighting a rival cultist
            // switch. A member already on a player or another mob keeps that target.
            if (current == null || !current.isAlive() || current instanceof CultistEntity) {
                other.stopChanting();
                other.setTarget(attacker);
            }
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Adding the entity id staggers the check, so nearby cultists don't all scan on the same
        // tick.
        if ((tickCount + getId()) % 10 == 0) {
            checkMasks();
        }
        // The chant ends when the countdown reaches 0. A chant started with no countdown is never
        // ended here.
        if (chantTicks > 0 && --chantTicks == 0) {
            stopChanting();
        }
    }

    /**
     * Stands down for a masked target, and every 40 ticks lets masked players in sight
     * within {@link #NOTICE_RANGE} pass.
     */
    private void checkMasks() {
        // A hunted player who now passes is dropped as target and gets the fooled message.
        if (getTarget() instanceof Player player && passes(player)) {
            setTarget(null);
            letPass(player, true);
        }
        // checkMasks runs only on multiples of 10 of the same sum, so this passes on every fourth
        // call, i.e. every 40 ticks.
        if ((tickCount + getId()) % 40 != 0) {
            return;
        }
        for (Player player : level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(NOTICE_RANGE),
                p -> !p.isSpectator() && !fooled.contains(p.getUUID()))) {
            if (passes(player) && hasLineOfSight(player)) {
                letPass(player, false);
            }
        }
    }

    private void letPass(Player player, boolean wasHunting) {
        // add() returns false for a repeat, so the trigger and message fire once per player per
        // cultist.
        if (!(player instanceof ServerPlayer serverPlayer) || !fooled.add(player.getUUID())) {
            return;
        }
        ModTriggers.fire(serverPlayer, "cult_wolf_in_the_fold");
        if (wasHunting) {
            serverPlayer.displayClientMessage(
                    Component.translatable("message.binding.cult.fooled", getDisplayName())
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC),
                    true);
        }
    }

    public boolean isChanting() {
        return entityData.get(DATA_CHANTING);
    }

    /**
     * Starts (or ends, with {@code ticks <= 0}) a chant. While chanting the cultist plants
     * itself: no moving, and {@code focus} is what its head tracks.
     */
    public void chant(int ticks, @Nullable Vec3 focus) {
        // Negative durations clamp to 0. A null focus leaves the head free.
        chantTicks = Math.max(0, ticks);
        chantFocus = focus;
        entityData.set(DATA_CHANTING, ticks > 0);
    }

    public void stopChanting() {
        // Clearing also drops the focus. This does nothing when no chant is running.
        if (isChanting()) {
            chant(0, null);
        }
    }

    /** The chant pose, 0 at rest to 1 while chanting, interpolated for rendering. */
    public float chantPose(float partialTick) {
        return Mth.lerp(partialTick,chantPoseO, chantPose);
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below is client-side visuals only.
        if (!level().isClientSide) {
            return;
        }
        chantPoseO = chantPose;
        // At 0.08 per tick, a full swing between rest and chanting takes 13 ticks.
        chantPose = Mth.approach(chantPose, isChanting() ? 1.0F : 0.0F, 0.08F);

        // Drowned cultists drip water.
        if (cult == Cult.DROWNED && random.nextInt(dripChance()) == 0) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // The drip starts 0.35 to 0.55 body widths out and 25% to 75% of the body height up.
            double r = getBbWidth() * (0.35 + 0.2 * random.nextDouble());
            level().addParticle(ParticleTypes.DRIPPING_WATER,
                    getX() + Math.cos(a) * r,
                    getY() + getBbHeight() * (0.25 + 0.5 * random.nextDouble()),
                    getZ() + Math.sin(a) * r, 0.0, 0.0, 0.0);
        }
    }

    protected int dripChance() {
        return 14;
    }

    /** A player killing a cultist fires the heretic trigger. */
    @Override
    public void die(DamageSource source) {
        // Guards against a repeated die() call firing the trigger twice.
        boolean wasDead = dead;
        super.die(source);
        if (!wasDead && dead && !level().isClientSide
                && source.getEntity() instanceof ServerPlayer player) {
            ModTriggers.fire(player, "cult_heretic");
        }
    }

    // --- Cult voice ---

    @Override
    protected SoundEvent getAmbientSound() {
        return cult.chant();
    }

    @Override
    public int getAmbientSoundInterval() {
        // Chanting cultists voice their chant every 50 ticks instead of every 160.
        return isChanting() ? 50 : 160;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return cult.hurt();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return cult.death();
    }

    /** Stands fast and faces the focus for the duration of a chant. */
    private final class ChantGoal extends Goal {

        ChantGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            return isChanting();
        }

        @Override
        public void start() {
            getNavigation().stop();
        }

        @Override
        public void tick() {
            // The field is read once, because a hit can clear it through stopChanting.
            Vec3 focus = chantFocus;
            if (focus != null) {
                getLookControl().setLookAt(focus.x, focus.y, focus.z);
            }
        }
    }
}
