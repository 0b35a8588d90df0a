/*
 * Runs a boss monster whose server behaviour is driven by hand from customServerAiStep rather than
 * by AI goals: each tick it keeps hushed unwoken and beasts asleep, refreshes the nearby door
 * entities, finds or keeps a quarry and updates the boss bar. It then either advances the current
 * timed action or counts down cooldowns and lets decide start a new one. Actions are one synced
 * byte: begin sets it and resets actionTicks, tickAction runs each action's steps at fixed tick
 * numbers, and end writes that action's cooldown and a short recovery. Slipping walks it to one
 * sleeping entity, holds it there without physics and without taking ordinary damage, and brings
 * it out beside another sleeper near the quarry, with fallbacks when either door is lost. The
 * hushed, sleepers and homes collections tie it to the unwoken it keeps and go through save data,
 * while clients read the synced action and hunting flags to time poses and particles.
 */
package com.pelnovex.binding.unwoken.great.sleepless;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.anatomy.Tearing;
import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.unwoken.UnwokenEntities;
import com.pelnovex.binding.unwoken.UnwokenEntity;
import com.pelnovex.binding.unwoken.UnwokenEye;
import com.pelnovex.binding.unwoken.UnwokenMagic;
import com.pelnovex.binding.unwoken.great.GuardianPost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

public class SleeplessEntity extends Monster {

    /** Entity types counted as the great unwoken. */
    public static final TagKey<EntityType<?>> GREATS = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("binding", "unwoken_greats"));

    /**
     * Base max health; growForParty multiplies this base through the PARTY_ID modifier rather than
     * adding flat health.
     */
    public static final double HEALTH = 240.0;

    /** Extra health share per awake player beyond the first, up to PARTY_MOST players. */
    public static final double PER_PLAYER = 0.5;
    /**
     * Caps the counted players, so the largest multiplier is 1 + 0.5 * 5 = 3.5, taking the base
     * 240 up to 840.
     */
    private static final int PARTY_MOST = 6;

    /** How far it notices prey before it is hunting. */
    private static final double SEES = 32.0;
    /**
     * Within this distance findPrey notices a player even without line of sight; between HEARS and
     * SEES line of sight is required. While hunting both become 40.
     */
    private static final double HEARS = 16.0;

    /** Past this it lets its target go. */
    private static final double KEEPS = 64.0;

    /** How far the scream wakes other unwoken. */
    private static final double SCREAM_WAKES = 24.0;

    /** How far away players still count towards its party size. */
    private static final double PARTY = 32.0;

    private static final double FEELS = 48.0;

    /**
     * A stab starts when the flat distance is under 3.2, but stabHits only lands within 2.9 plus
     * half the target's width, so the lunge at tick 18 has to close the gap.
     */
    private static final double STAB_REACH = 2.9;
    private static final double STAB_START = 3.2;

    /**
     * A pin starts under 4.6 flat blocks; it lands on everything within 1.4 plus half its width of
     * the fixed aim point, not of this entity.
     */
    private static final double PIN_START = 4.6;
    private static final double PIN_RADIUS = 1.4;

    /**
     * The hush lands only if the target is still within 4.0 flat blocks at tick 17; the value also
     * sizes the hush search box and its starting rank.
     */
    private static final double HUSH_REACH = 3.0;

    /**
     * Both bounds are exclusive, so a quarry at exactly 5 or 20 blocks is never thrown at.
     */
    private static final double THROW_NEAR = 5.0;
    private static final double THROW_FAR = 20.0;

    /** Doors: how far the entry may be, how far apart entry and exit may be, and how much height difference is allowed. */
    private static final double DOOR_REACH = 14.0;
    private static final double DOOR_FAR = 40.0;
    private static final double DOOR_RISE = 5.0;

    /**
     * Passed as the last two arguments of SleeplessHarm.deal for the stab, the pin and below in
     * the same order.
     */
    static final float STAB_THROUGH = 5.0F;
    static final float STAB_ARMOURED = 6.0F;

    static final float PIN_THROUGH = 9.0F;
    static final float PIN_ARMOURED = 8.0F;

    static final float NEEDLE_THROUGH = 1.5F;
    static final float NEEDLE_ARMOURED = 2.5F;

    /** Ticks of being pinned after a stab and after a needle. */
    static final int STAB_PINS = 20;
    static final int NEEDLE_PINS = 15;

    /**
     * Both the pinned effect given by pierce after a pin and the lifetime handed to the
     * SleeplessPin entity use this.
     */
    static final int PIN_HOLDS = 50;

    /** How long the needled effect lasts. */
    static final int NEEDLED_TICKS = 100;

    /** Highest amplifier the needled effect stacks to. */
    static final int NEEDLED_MOST = 1;

    /** Ticks it stands still after a spent action. */
    private static final int RECOVER = 6;

    /** Ticks without a target before it stops hunting. */
    private static final int CALM_AFTER = 200;

    /** How long a hushed beast is kept asleep. */
    private static final int BEAST_SLEEP = 400;

    /** How far it stays off a pinned quarry while circling. */
    private static final double HELD_OFF = 4.5;

    private static final int DROPS = 4;

    /**
     * Fixed ids let removeModifier and hasModifier find the same modifier again, so the bonus is
     * replaced or checked rather than stacked.
     */
    private static final ResourceLocation PARTY_ID = ResourceLocation.fromNamespaceAndPath("binding", "sleepless_party");
    private static final ResourceLocation ENRAGED_ID = ResourceLocation.fromNamespaceAndPath("binding", "sleepless_enraged");

    /**
     * One of the ACT_ constants, synced so clients can animate the current action;
     * onSyncedDataUpdated notes when it changes.
     */
    private static final EntityDataAccessor<Byte> ACTION = SynchedEntityData.defineId(SleeplessEntity.class, EntityDataSerializers.BYTE);
    /**
     * Synced so the client can ease its hunt pose and show steel particles in tick.
     */
    private static final EntityDataAccessor<Boolean> HUNTING = SynchedEntityData.defineId(SleeplessEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ENRAGED = SynchedEntityData.defineId(SleeplessEntity.class, EntityDataSerializers.BOOLEAN);
    /** Whether the last pin struck someone. */
    private static final EntityDataAccessor<Boolean> PIN_STUCK = SynchedEntityData.defineId(SleeplessEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Dust colours as RGB fractions with a particle scale; STEEL marks blades and throws, PALE
     * marks sleep, doors and hushing.
     */
    static final DustParticleOptions STEEL = new DustParticleOptions(new Vector3f(0.80F, 0.82F, 0.86F), 0.7F);
    static final DustParticleOptions PALE = new DustParticleOptions(new Vector3f(0.93F, 0.91F, 0.85F), 0.9F);

    /**
     * Players are added and removed by bossBar; its colour and name change while in a door or
     * reeling.
     */
    private final ServerBossEvent boss = new ServerBossEvent(Component.translatable("boss.binding.sleepless"), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * Centre of roaming when there is no post; filled from the spawn position in finalizeSpawn or
     * on the first roam, and stored as an immutable copy.
     */
    @Nullable private BlockPos home;

    /** The sleepers spawned with it. */
    private final List<UUID> sleepers = new ArrayList<>();

    /**
     * The unwoken it keeps asleep, by id.
     *
     * <p>A kept one that wakes is settled again unless it was woken for good, and its home is
     * moved to follow this entity.</p>
     */
    private final Set<UUID> hushed = new HashSet<>();

    /** The original homes of hushed unwoken, given back when they are let go. */
    private final Map<UUID, Home> homes = new HashMap<>();

    /**
     * Snapshot of an unwoken's home and radius taken before hush pins it in place with radius 0.
     */
    private record Home(BlockPos pos, int radius) {}

    /**
     * Ticks spent in the current action; begin, end and the slip transitions reset it to 0.
     */
    private int actionTicks;
    private int recover;
    private int repath;
    /**
     * Starts at CALM_AFTER so the boss bar stays hidden until a hunt resets it to 0.
     */
    private int calm = CALM_AFTER;
    private int roamPause;
    /**
     * Throttles findPrey to every 5 ticks while there is no target.
     */
    private int lookIn;
    /**
     * Throttles the Doors.near scan to every 10 ticks; the list is kept between scans.
     */
    private int doorsIn;
    private int shrugIn;

    /**
     * Action cooldowns: 0 means ready. They count down only on ticks with no action running, so an
     * action's own length does not shorten them.
     */
    private int stabIn;
    /**
     * Non-zero starting values delay the first throw, pin, dash, slip and hush after it is
     * created.
     */
    private int throwIn = 30;
    private int pinIn = 80;
    private int dashIn = 30;
    private int slipIn = 100;
    /** Cooldown on hushing. */
    private int hushIn = 60;

    /**
     * Makes the scream at the start of a hunt happen once per hunt; cleared when the hunt calms or
     * the guardian settles.
     */
    private boolean screamed;
    /**
     * Current health multiplier from party size; only growForParty raises it, only SETTLE resets
     * it to 1, and it is saved.
     */
    private double party = 1.0;

    /** Where the current action is aimed. */
    @Nullable private Vec3 aim;
    /**
     * Entity ids from getId, not UUIDs, so they hold only while the entities stay loaded; -1 means
     * none. The hush also reuses entry for its target.
     */
    private int entry = -1;
    private int exit = -1;

    /** Ticks it stays inside a door. */
    private int insideFor;
    /** Recent damage taken, decaying each tick. */
    private float lately;
    /** Where it stood when it slipped into a door, as a last place to come out. */
    @Nullable private Vec3 pouredFrom;
    /** The entity it is walking to, and whether to hush it or to slip into it. */
    private int goingTo = -1;
    /**
     * Ticks spent walking towards goingTo; goTo gives up after 60.
     */
    private int goingFor;
    private boolean goingToHush;
    /**
     * Game time of the last damage that landed; dawn waits 200 ticks after it.
     */
    private long lastHurtAt;
    /**
     * Entities near enough to serve as doors, refreshed every 10 ticks by customServerAiStep.
     */
    private List<LivingEntity> doors = List.of();

    /** Its guardian post, if it holds one. */
    @Nullable private GuardianPost post;
    /**
     * Client-side hunt pose from 0 to 1 and its previous value, so huntPose can interpolate
     * between frames.
     */
    private float hunt;
    private float huntO;
    private static final double GUARDIAN_PACE = 5.0;

    /**
     * Experience dropped on death is set to 50.
     */
    public SleeplessEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 50;
    }

    /**
     * Step height 1.0 lets it walk up full blocks; knockback resistance 0.6 keeps most hits from
     * pushing it.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, HEALTH)
            .add(Attributes.ARMOR, 4.0)
            .add(Attributes.ATTACK_DAMAGE, 6.0)
            .add(Attributes.MOVEMENT_SPEED, 0.33)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
            .add(Attributes.FOLLOW_RANGE, 48.0)
            .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * Refuses natural and chunk-generation spawning and any spawn on peaceful, so it only appears
     * through other spawn types such as events or bringSleepers' callers.
     */
    public static boolean checkSpawnRules(EntityType<SleeplessEntity> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        return level.getDifficulty() != Difficulty.PEACEFUL && spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, (byte) 0);
        builder.define(HUNTING, false);
        builder.define(ENRAGED, false);
        builder.define(PIN_STUCK, false);
    }

    /**
     * Only a float goal is registered; every other movement and attack is chosen in
     * customServerAiStep.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    public byte action() {
        return this.entityData.get(ACTION);
    }

    public boolean isHunting() {
        return this.entityData.get(HUNTING);
    }

    public boolean isEnraged() {
        return this.entityData.get(ENRAGED);
    }

    public boolean pinStuck() {
        return this.entityData.get(PIN_STUCK);
    }

    public boolean isInside() {
        return action() == ACT_INSIDE;
    }

    @Nullable
    public BlockPos home() {
        return home;
    }

    /**
     * The position is copied with immutable so a mutable position passed in cannot move the home
     * later.
     */
    public void setHome(@Nullable BlockPos home) {
        this.home = home == null ? null : home.immutable();
    }

    /** Records a sleeper as its own and keeps it asleep. */
    public void keepAsleep(UnwokenEntity sleeper) {
        // The id goes into both collections: sleepers marks the ones removed with it on vanish or
        // guardian death, hushed makes keepSleepers settle them again.
        sleepers.add(sleeper.getUUID());
        hushed.add(sleeper.getUUID());
    }

    public List<UUID> sleepers() {
        return sleepers;
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        // Every unwoken, every other Sleepless and every type in GREATS count as allies, so stabs,
        // pins and target choice skip them.
        return entity instanceof UnwokenEntity || entity instanceof SleeplessEntity || entity.getType().is(GREATS) || super.isAlliedTo(entity);
    }

    /** Alive, in survival or adventure, and awake. */
    public static boolean prey(Player player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator() && !Drowsy.asleep(player) && !player.isSleeping();
    }

    @Nullable
    public GuardianPost post() {
        return post;
    }

    /** Binds it to a guardian post, which also becomes its home. */
    public void guard(GuardianPost post) {
        this.post = post;
        this.home = post.home;
        // Persistence keeps a guardian from the ordinary despawn rules; removeWhenFarAway and
        // shouldDespawnInPeaceful also check for a post.
        setPersistenceRequired();
    }

    /** Prey, and within its post if it holds one. */
    public boolean mayHunt(Player player) {
        return prey(player) && (post == null || post.holds(player));
    }

    /**
     * Keeps a guardian at its post while idle.
     *
     * @return true when the post handled this tick, so nothing else runs
     */
    private boolean keepPost(ServerLevel level, @Nullable LivingEntity quarry) {
        // The post only acts while idle; any running action is left to finish first.
        if (post == null || action() != ACT_NONE) return false;

        // keepIn takes over the whole tick when it returns true.
        if (post.keepIn(this)) return true;
        if (quarry != null) {
            post.reset();
            return false;
        }
        // Mending happens only when it is calm, has not grown for a party, is not enraged, and the
        // post reports settled or health is full.
        if (!isHunting() && party <= 1.0 && !isEnraged() && (post.settled() || getHealth() >= getMaxHealth())) {
            post.mend(this, level, this::mayHunt);
            return false;
        }

        // HOMEWARD drops the target and ends the tick; SETTLE resets the hunt; any other result
        // lets the normal step continue.
        switch (post.keep(this, post.anyoneOn(level, this::mayHunt))) {
            case HOMEWARD -> {
                setTarget(null);
                return true;
            }
            case SETTLE -> {
                // Back at its post: drop the party and rage bonuses, keeping the same share of health.
                float share = getHealth() / getMaxHealth();
                AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
                if (max != null) max.removeModifier(PARTY_ID);
                AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
                if (speed != null) speed.removeModifier(ENRAGED_ID);
                party = 1.0;
                entityData.set(ENRAGED, false);
                entityData.set(HUNTING, false);
                screamed = false;
                calm = CALM_AFTER;
                // For example 420 of 840 health is a share of 0.5; once the party modifier is gone
                // the max is 240, so health becomes 120. The floor of 1 keeps a tiny share from
                // killing it.
                setHealth(Math.max(1.0F, share * getMaxHealth()));
                BindingMod.LOGGER.info("[sleepless] guardian of copy {} back at its watch, mending ({}/{})", post.copy, (int) getHealth(), (int) getMaxHealth());
                return true;
            }
            default -> { }
        }
        return false;
    }

    @Override
    protected ResourceKey<LootTable> getDefaultLootTable() {
        // Guardians drop from a post-specific table; others use the default one.
        return post != null ? GuardianPost.loot("sleepless") : super.getDefaultLootTable();
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        // A guardian is never removed for peaceful difficulty.
        return post == null && super.shouldDespawnInPeaceful();
    }

    /**
     * Filter for what stabs and pins may damage: alive, not itself, not allied, not a door sleeper
     * and not a creative or spectator player.
     */
    boolean harms(LivingEntity entity) {
        return entity.isAlive() && entity != this && !isAlliedTo(entity) && !Doors.isSleeper(entity)
            && !(entity instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) level();

        // A guardian that its post reports displaced is removed at once, before any other work
        // this tick.
        if (post != null && post.displaced(this)) {
            vanish(level);
            return;
        }

        // These run every tick, even during actions, so hushed sleepers and beasts stay asleep
        // while it is busy.
        if (shrugIn > 0) shrugIn--;
        lately *= 0.97F;
        // keepSleepers and keepBeasts throttle themselves to every tenth tick.
        keepSleepers(level);
        keepBeasts(level);

        // Vanishing overrides everything else, including the quarry and the post.
        if (action() == ACT_VANISH) {
            tickVanish(level);
            return;
        }

        // The door list is rescanned every 10 ticks within DOOR_FAR.
        if (--doorsIn <= 0) {
            doorsIn = 10;
            doors = Doors.near(level, this, DOOR_FAR);
        }

        // quarry also starts or ends the hunt, so it runs before the dawn, post and action checks
        // that read the hunting state.
        LivingEntity quarry = quarry(level);
        bossBar(level, quarry != null);

        // dawn and keepPost both consume the tick when they return true.
        if (dawn(level, quarry)) return;
        if (keepPost(level, quarry)) return;

        // While an action runs, only tickAction runs: no cooldowns tick and no new action is
        // chosen.
        if (action() != ACT_NONE) {
            tickAction(level, quarry);
            return;
        }

        // Cooldowns and recovery tick down only between actions.
        if (stabIn > 0) stabIn--;
        if (throwIn > 0) throwIn--;
        if (pinIn > 0) pinIn--;
        if (dashIn > 0) dashIn--;
        if (slipIn > 0) slipIn--;
        if (hushIn > 0) hushIn--;
        if (recover > 0) recover--;

        // Below half health it enrages, once.
        if (quarry != null && !isEnraged() && getHealth() < getMaxHealth() * 0.5F) {
            enrage();
            begin(ACT_SCREAM);
            return;
        }

        // Outside a hunt it roams; nothing below runs.
        if (!isHunting()) {
            roam(level);
            return;
        }

        // Doors within 24 blocks are marked with particles once a second while hunting.
        if (isHunting() && tickCount % 20 == 0) markDoors(level);

        // A walk to a hush target or entry door takes priority over fighting while goTo reports it
        // is still under way.
        if (goingTo >= 0 && goTo(level)) return;

        // A hunt without a target stands guard over a sleeping player instead.
        if (quarry == null) {
            watchSleeper(level);
            return;
        }

        getLookControl().setLookAt(quarry, 40.0F, 40.0F);
        // Horizontal distance only, so a quarry directly above or below counts as close.
        double d = Math.sqrt(flatDistanceSqr(quarry));

        // decide is skipped during the short recovery after an action, so it walks instead.
        if (recover == 0 && decide(level, quarry, d)) return;

        // A pinned quarry is circled rather than pressed, unless it is a player alone and hushing is nearly ready.
        if (quarry.hasEffect(SleeplessEffects.PINNED) && (hushIn > 20 || !(quarry instanceof Player held) || !otherAwake(level, held))) {
            circle(quarry, d);
        } else {
            press(quarry, d);
        }
    }

    /** Keeps or finds a target and updates the hunting state. Returns null when there is none. */
    @Nullable
    private LivingEntity quarry(ServerLevel level) {
        LivingEntity target = getTarget();
        if (target != null && !keepsAfter(level, target)) {
            setTarget(null);
            target = null;
        }

        // lookIn is only decremented while there is no target, so a fresh search happens at most
        // every 5 ticks.
        if (target == null && --lookIn <= 0) {
            lookIn = 5;
            Player found = findPrey(level);
            if (found != null) {
                setTarget(found);
                target = found;
            }
        }

        // While hunting with a target, party growth is rechecked every 100 ticks.
        if (target != null) {
            calm = 0;
            if (!isHunting()) beginHunt(level);
            else if (tickCount % 100 == 0) growForParty(level);
        } else if (isHunting() && ++calm >= CALM_AFTER) {
            entityData.set(HUNTING, false);
            screamed = false;
        }

        return target;
    }

    private boolean keepsAfter(ServerLevel level, LivingEntity target) {
        // A target is dropped when dead, in another level, or more than 64 blocks away.
        if (!target.isAlive() || target.level() != level || target.distanceToSqr(this) > KEEPS * KEEPS) return false;
        // Players must still be huntable prey inside the post; other entities must not be doors or
        // allies and must be inside the post.
        if (target instanceof Player player) return mayHunt(player);
        return !Doors.isSleeper(target) && !isAlliedTo(target) && (post == null || post.holds(target));
    }

    @Nullable
    private Player findPrey(ServerLevel level) {
        // The nearest qualifying player wins; distances are squared throughout.
        boolean hunting = isHunting();
        Player best = null;
        double bestD = Double.MAX_VALUE;
        // While hunting it notices further than before it started.
        for (Player player : level.players()) {
            if (!mayHunt(player)) continue;
            double d = player.distanceToSqr(this);
            // Example: idle and sneaking, a player at 10 blocks faces sees 16 and hears 8, so 10
            // passes the first test but needs line of sight.
            double sees = hunting ? 40.0 : SEES;
            double hears = hunting ? 40.0 : HEARS;
            if (player.isShiftKeyDown()) {
                sees *= 0.5;
                hears *= 0.5;
            }
            // Invisible players are seen only within 6 blocks, or 3 when sneaking, even while
            // hunting.
            if (player.isInvisible()) {
                sees = Math.min(sees, 6.0);
            }
            if (d > sees * sees) continue;
            if (d > hears * hears && !hasLineOfSight(player)) continue;
            if (d < bestD) {
                best = player;
                bestD = d;
            }
        }
        return best;
    }

    /**
     * Starts the hunt, grows for the party at once, and screams only if this hunt has not screamed
     * yet.
     */
    private void beginHunt(ServerLevel level) {
        entityData.set(HUNTING, true);
        calm = 0;
        growForParty(level);
        if (!screamed) {
            screamed = true;
            begin(ACT_SCREAM);
        }
    }

    /** Raises max health for the number of huntable players; it never lowers it. */
    private void growForParty(ServerLevel level) {
        // Counts players it may hunt; with a post all of them in the level count, without one only
        // those within 32 blocks.
        int n = 0;
        for (Player player : level.players()) {
            if (!mayHunt(player)) continue;
            // Without a post only nearby players count.
            if (post == null && player.distanceToSqr(this) > PARTY * PARTY) continue;
            n++;
        }

        // Example: three players give 1 + 0.5 * 2 = 2.0; at 180/240 health the share is 0.75, so
        // after doubling the base it has 360/480.
        double want = 1.0 + PER_PLAYER * (Math.max(0, Math.min(PARTY_MOST, n) - 1));
        // The multiplier only ever rises; the 0.001 margin avoids re-applying the same value over
        // rounding.
        if (want <= party + 0.001) return;

        AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
        if (max == null) return;
        float share = getHealth() / getMaxHealth();
        // The old modifier is removed first so exactly one party modifier with this id applies.
        max.removeModifier(PARTY_ID);
        max.addPermanentModifier(new AttributeModifier(PARTY_ID, want - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        party = want;
        setHealth(getMaxHealth() * share);
    }

    /** Picks the next action, if any is ready. */
    private boolean decide(ServerLevel level, LivingEntity quarry, double d) {
        // Priority order: slip, hush, then the pinned check, then pin, stab, throw and dash, each
        // gated by its cooldown.
        boolean sees = getSensing().hasLineOfSight(quarry);
        boolean held = quarry.hasEffect(SleeplessEffects.PINNED);

        // A true result means a walk or an action started this tick.
        if (slipIn == 0 && trySlip(level, quarry, d, sees)) return true;
        if (hushIn == 0 && tryHush(level, quarry)) return true;

        if (held) {
            // A pinned quarry is left for another awake player in sight, if there is one.
            Player other = otherPrey(level, quarry);
            if (other != null) setTarget(other);
            return false;
        }
        // The direct attacks all need line of sight.
        if (!sees) return false;

        // With both ready and the quarry within 3.2 blocks, the pin wins half the time; with the
        // stab on cooldown, the pin is taken whenever it is ready.
        if (pinIn == 0 && d < PIN_START && (stabIn > 0 || random.nextFloat() < 0.5F)) {
            aim = quarry.position();
            begin(ACT_PIN);
            return true;
        }
        if (stabIn == 0 && d < STAB_START) {
            aim = quarry.position();
            begin(ACT_STAB);
            return true;
        }
        // Throws cover 5 to 20 blocks; the aim is chest height from aimAt.
        if (throwIn == 0 && d > THROW_NEAR && d < THROW_FAR) {
            aim = aimAt(quarry);
            begin(ACT_THROW);
            return true;
        }
        // A dash needs 7 to 16 blocks, footing now, and ground all along the straight line, so it
        // does not leap over a drop.
        if (dashIn == 0 && d > 7.0 && d < 16.0 && onGround() && groundAlong(level, quarry.position())) {
            aim = quarry.position();
            begin(ACT_DASH);
            return true;
        }
        return false;
    }

    /** The nearest other huntable, unpinned player in sight within 16 blocks. */
    @Nullable
    private Player otherPrey(ServerLevel level, LivingEntity but) {
        Player best = null;
        // 256 is 16 squared, the search radius.
        double bestD = 256.0;
        for (Player player : level.players()) {
            if (player == but || !mayHunt(player) || player.hasEffect(SleeplessEffects.PINNED)) continue;
            double d = player.distanceToSqr(this);
            if (d < bestD && hasLineOfSight(player)) {
                best = player;
                bestD = d;
            }
        }
        return best;
    }

    /** Keeps its distance from a pinned quarry, sidestepping round it. */
    private void circle(LivingEntity quarry, double d) {
        Vec3 from = new Vec3(getX() - quarry.getX(), 0.0, getZ() - quarry.getZ());
        // Standing exactly on the quarry, the outward direction falls back to behind its own
        // facing.
        if (from.lengthSqr() < 0.0001) from = facing().scale(-1.0);
        Vec3 out = from.normalize();
        // A horizontal vector at right angles to the outward one, used for the sideways drift.
        Vec3 side = new Vec3(-out.z, 0.0, out.x);
        getNavigation().stop();

        // It repositions when outside the 4 to 6 block band, and also one second in every three so
        // it keeps drifting round; the spot is 4.5 out and 1.5 to the side.
        if (d < 4.0 || d > 6.0 || tickCount / 20 % 3 == 0) steer(quarry.position().add(out.scale(HELD_OFF)).add(side.scale(1.5)), 1.0);
    }

    /** Whether there is ground all the way along a straight line, so a dash does not go over a drop. */
    private boolean groundAlong(ServerLevel level, Vec3 to) {
        // Samples every 0.75 blocks along the flat line at the starting height; for a length of
        // 10.2 there are 14 samples, the last clamped to the end point.
        Vec3 from = position();
        Vec3 line = to.subtract(from).multiply(1.0, 0.0, 1.0);
        double len = line.length();
        if (len < 0.001) return true;
        for (double s = 0.75; s < len + 0.5; s += 0.75) {
            Vec3 at = from.add(line.scale(Math.min(s, len) / len));
            if (!groundUnder(level, at.x, from.y, at.z)) return false;
        }
        return true;
    }

    /**
     * Whether there is a solid block between one above and five below this point. Unloaded
     * chunks count as no ground.
     */
    private boolean groundUnder(ServerLevel level, double x, double y, double z) {
        // Checks seven blocks from one above down to five below, returning on the first with a
        // collision shape.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x);
        int by = Mth.floor(y + 0.01);
        int bz = Mth.floor(z);
        // Only the starting block's chunk is checked for being loaded.
        if (!level.isLoaded(p.set(bx, by, bz))) return false;
        for (int dy = 1; dy >= -5; dy--) {
            p.set(bx, by + dy, bz);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return true;
        }
        return false;
    }

    @Override
    public int getMaxFallDistance() {
        // Pathfinding accepts a 3-block drop while idle and 4 with a target.
        return getTarget() == null ? 3 : 4;
    }

    private static Vec3 aimAt(LivingEntity target) {
        // 55 percent of the target's height, roughly its chest, so throws aim at the body rather
        // than the feet.
        return target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
    }

    /** Walks at the quarry. */
    private void press(LivingEntity quarry, double d) {
        // Enraged it walks 15 percent faster on top of its speed modifier.
        double speed = isEnraged() ? 1.15 : 1.0;

        if (d > 2.0) {
            // Paths are rebuilt every 5 to 9 ticks or when the last one ends; a failed path falls
            // back to walking straight.
            if (--repath <= 0 || getNavigation().isDone()) {
                repath = 5 + random.nextInt(5);
                if (!getNavigation().moveTo(quarry, speed)) {
                    steer(quarry.position(), speed);
                }
            }
            // No path: walk straight at it.
            if (getNavigation().isDone()) steer(quarry.position(), speed);
        } else {
            // Within 2 blocks it drops the path and edges in at half speed, which keeps it close
            // without overrunning.
            getNavigation().stop();
            steer(quarry.position(), 0.5);
        }
    }

    /** Moves straight towards a point, unless the next step has no ground under it. */
    private void steer(Vec3 at, double speed) {
        // Ground is checked 0.9 blocks ahead; if missing it returns without setting a new wanted
        // position. A point almost on top of it skips the check.
        Vec3 to = new Vec3(at.x - getX(), 0.0, at.z - getZ());
        if (to.lengthSqr() > 0.0001 && level() instanceof ServerLevel level) {
            Vec3 step = position().add(to.normalize().scale(0.9));
            if (!groundUnder(level, step.x, getY(), step.z)) return;
        }
        getMoveControl().setWantedPosition(at.x, at.y, at.z, speed);
    }

    /**
     * Squared horizontal distance; callers take the square root where they compare against ranges.
     */
    private double flatDistanceSqr(Entity e) {
        double dx = e.getX() - getX();
        double dz = e.getZ() - getZ();
        return dx * dx + dz * dz;
    }

    /** With no quarry, it walks to the nearest sleeping player and stands over them. */
    private void watchSleeper(ServerLevel level) {
        // Sleeping players here are the living non-creative, non-spectator ones that fail prey,
        // within 16 blocks and inside the post if it has one.
        Player sleeping = null;
        double best = 16.0 * 16.0;
        for (Player player : level.players()) {
            if (player.isCreative() || player.isSpectator() || !player.isAlive() || prey(player)) continue;
            if (post != null && !post.holds(player)) continue;
            double d = player.distanceToSqr(this);
            if (d < best) { best = d; sleeping = player; }
        }
        if (sleeping == null) {
            getNavigation().stop();
            return;
        }
        getLookControl().setLookAt(sleeping, 20.0F, 20.0F);
        // It walks at 0.6 speed until within 2.5 blocks, repathing once a second, then stands
        // still over them.
        if (best > 2.5 * 2.5) {
            if (getNavigation().isDone() || tickCount % 20 == 0) {
                getNavigation().moveTo(sleeping, 0.6);
            }
        } else {
            getNavigation().stop();
        }
    }

    /**
     * The action is set before the sound, so clients see the new action on the same tick the tell
     * plays.
     */
    private void begin(byte action) {
        entityData.set(ACTION, action);
        actionTicks = 0;
        getNavigation().stop();

        switch (action) {
            case ACT_STAB -> playSound(SleeplessSounds.STAB_TELL.get(), 1.4F, 0.95F + random.nextFloat() * 0.15F);
            case ACT_THROW -> playSound(SleeplessSounds.THROW_TELL.get(), 1.5F, 0.95F + random.nextFloat() * 0.15F);
            case ACT_PIN -> {
                // Cleared at the start of each pin so clients do not show an earlier pin as stuck.
                entityData.set(PIN_STUCK, false);
                playSound(SleeplessSounds.PIN_TELL.get(), 2.2F, 1.0F);
            }
            case ACT_HUSH -> playSound(SleeplessSounds.HUSH.get(), 1.6F, 0.9F + random.nextFloat() * 0.2F);
            case ACT_SLIP_IN -> {
                // The starting spot is kept as a last fallback place to come out.
                pouredFrom = position();
                playSound(SleeplessSounds.SLIP_IN.get(), 1.6F, 1.0F);
            }
            case ACT_VANISH -> playSound(SleeplessSounds.VANISH.get(), 1.6F, 1.0F);
            case ACT_REEL -> playSound(SleeplessSounds.REEL.get(), 2.0F, 0.9F + random.nextFloat() * 0.2F);
            default -> {
            }
        }
    }

    private void end() {
        byte action = action();
        // Example: an enraged pin sets a cooldown of (200 to 279) * 0.75, so 150 to 209 ticks.
        // Slip in and inside never reach end, so slipping's cooldown is set when slip out or reel
        // finish.
        float k = isEnraged() ? 0.75F : 1.0F;

        // Cooldown for the action just finished, shorter when enraged.
        switch (action) {
            case ACT_STAB -> stabIn = (int) ((36 + random.nextInt(20)) * k);
            case ACT_THROW -> throwIn = (int) ((100 + random.nextInt(40)) * k);
            case ACT_PIN -> pinIn = (int) ((200 + random.nextInt(80)) * k);
            case ACT_HUSH -> hushIn = (int) (160 * k);
            case ACT_SLIP_OUT, ACT_REEL -> slipIn = (int) ((140 + random.nextInt(60)) * k);
            case ACT_DASH -> dashIn = (int) ((50 + random.nextInt(20)) * k);
            default -> { }
        }

        // Clearing aim here means each action sets it again when it begins or during its first
        // ticks.
        entityData.set(ACTION, ACT_NONE);
        actionTicks = 0;
        aim = null;

        // Short recovery after the scream and the slip out.
        recover = action == ACT_SCREAM || action == ACT_SLIP_OUT ? 2 : isEnraged() ? 4 : RECOVER;
    }

    private void tickAction(ServerLevel level, @Nullable LivingEntity quarry) {
        // Actions other than the dash and stab stop navigation each tick so it stands still
        // through them.
        int t = ++actionTicks;
        // Only the dash and the stab keep any movement.
        if (action() != ACT_DASH && action() != ACT_STAB) getNavigation().stop();

        switch (action()) {
            // The scream faces the quarry for 10 ticks, screams on tick 10 and ends at tick 40.
            case ACT_SCREAM -> {
                if (quarry != null && t < 10) face(quarry.position(), 15.0F);
                if (t == 10) scream(level, quarry);
                if (t >= 40) end();
            }
            case ACT_STAB -> tickStab(level, quarry, t);
            case ACT_THROW -> tickThrow(level, quarry, t);
            case ACT_PIN -> tickPin(level, quarry, t);
            case ACT_HUSH -> tickHush(level, t);
            case ACT_SLIP_IN -> tickSlipIn(level, t);
            case ACT_INSIDE -> tickInside(level, quarry, t);
            // Slip out lasts 12 ticks while it turns towards the quarry.
            case ACT_SLIP_OUT -> {
                if (quarry != null) face(quarry.position(), 30.0F);
                if (t >= 12) end();
            }
            // Reel lasts 50 ticks; hurt multiplies damage by 1.5 during it and the boss bar turns
            // yellow.
            case ACT_REEL -> {
                if (t % 4 == 0) {
                    level.sendParticles(STEEL, getX(), getY() + 2.4, getZ(), 3, 0.3, 0.2, 0.3, 0.0);
                }
                if (t >= 50) end();
            }
            case ACT_DASH -> tickDash(quarry, t);
            // Unknown or unhandled action values end at once.
            default -> end();
        }
    }

    /** Wakes nearby unwoken and sets idle awake ones on the quarry. */
    private void scream(ServerLevel level, @Nullable LivingEntity quarry) {
        // Lower pitch when enraged; the scream is also the only signal players get of the enrage
        // itself.
        playSound(SleeplessSounds.SCREAM.get(), 4.0F, isEnraged() ? 0.85F : 1.0F);
        level.sendParticles(STEEL, getX(), getY() + 2.5, getZ(), 40, 0.6, 0.4, 0.6, 0.05);
        UnwokenMagic.wave(level, position().add(0.0, 0.3, 0.0), 12.0, 1.2F);

        // Not the ones it keeps asleep itself.
        LivingEntity cause = quarry;
        // The box reaches 24 horizontally and 10 vertically, then the squared check makes it a
        // 24-block sphere; its own hushed unwoken and sleepers are skipped.
        for (UnwokenEntity u : level.getEntitiesOfClass(UnwokenEntity.class,
            getBoundingBox().inflate(SCREAM_WAKES, 10.0, SCREAM_WAKES),
            unwoken -> unwoken.isAlive() && !hushed.contains(unwoken.getUUID()) && !sleepers.contains(unwoken.getUUID())
                && unwoken.distanceToSqr(this) <= SCREAM_WAKES * SCREAM_WAKES)) {

            // Sleeping unwoken are woken with the quarry as cause; awake ones without a live
            // target take the quarry, if it is a player only when they hunt that player.
            if (u.isAsleep()) {
                u.startAwake(cause, false);
            } else if (cause != null && (u.getTarget() == null || !u.getTarget().isAlive())) {
                if (!(cause instanceof Player p) || u.hunts(p)) u.setTarget(cause);
            }
        }

        // Players within a 32-block box get an action-bar line that differs once it is enraged.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(32.0))) {
            player.displayClientMessage(Component.translatable(isEnraged() ? "message.binding.sleepless.enraged" : "message.binding.sleepless.found").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    private void enrage() {
        // ENRAGED stays set until a guardian settles; nothing else in the class clears it.
        entityData.set(ENRAGED, true);
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        // hasModifier keeps repeated calls from stacking the 20 percent base speed bonus.
        if (speed != null && !speed.hasModifier(ENRAGED_ID)) {
            speed.addPermanentModifier(new AttributeModifier(ENRAGED_ID, 0.20, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    // ---- the stab
    //
    // It lunges towards where the quarry was, then stabs in front of it.

    private void tickStab(ServerLevel level, @Nullable LivingEntity quarry, int t) {
        // Tracks the quarry for 14 ticks, then the aim freezes for the lunge at 18, the hit at 20
        // and the end at 32.
        if (quarry != null && t <= 14) {
            aim = quarry.position();
            face(quarry.position(), 25.0F);
        }

        if (t == 18 && aim != null) {
            Vec3 to = aim.subtract(position()).multiply(1.0, 0.0, 1.0);
            double d = to.length();
            if (d > 0.001) {
                // Example: an aim 3.5 blocks away gives (3.5 - 1.3) / 2.2 = 1.0 horizontal speed;
                // at 1.3 blocks or less only the small 0.08 hop remains.
                double v = Mth.clamp((d - 1.3) / 2.2, 0.0, 1.15);
                setDeltaMovement(to.scale(v / d).add(0.0, 0.08, 0.0));
                hasImpulse = true;
            }
            playSound(SleeplessSounds.STAB.get(), 1.6F, 0.9F + random.nextFloat() * 0.2F);
        }

        if (t == 20) {
            stabHits(level);
        }
        if (t >= 32) end();
    }

    /** Hits everything harmable in reach and roughly in front of it. */
    private void stabHits(ServerLevel level) {
        Vec3 ahead = facing();
        // The search box is padded by half a block beyond reach so wide targets at the edge are
        // found before the exact test.
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(STAB_REACH + 0.5, 1.0, STAB_REACH + 0.5), this::harms)) {
            Vec3 to = hit.position().subtract(position()).multiply(1.0, 0.0, 1.0);
            double d = to.length();
            // Reach counts to the edge of the target, not its centre.
            if (d > STAB_REACH + hit.getBbWidth() * 0.5) continue;
            // Only what is in front, except right at its feet.
            if (d > 0.4 && to.dot(ahead) / d < 0.25) continue;
            // Targets whose feet are more than 2.8 above it, or whose top is more than 0.5 below
            // its feet, are out of the stab's height.
            if (hit.getY() > getY() + 2.8) continue;
            if (hit.getY() + hit.getBbHeight() < getY() - 0.5) continue;

            // When deal reports no hit, the pin and the hit sound are skipped for that entity.
            if (!SleeplessHarm.deal(level, hit, SleeplessHarm.NEEDLE, this, this, damageSources().mobAttack(this), STAB_THROUGH, STAB_ARMOURED)) {
                continue;
            }

            pierce(hit, STAB_PINS, 1, this);
            playSound(SleeplessSounds.NEEDLE_HIT.get(), 1.4F, 0.8F + random.nextFloat() * 0.2F);
        }
    }

    /**
     * Pins the entity for at least the given ticks and raises its needled level by {@code more},
     * capped at NEEDLED_MOST. Bosses are not affected.
     */
    static void pierce(LivingEntity hit, int pins, int more, @Nullable Entity by) {
        // Everything tagged as a boss is skipped entirely, so no pin or needled effect is added.
        if (hit.getType().is(Tags.EntityTypes.BOSSES)) return;

        MobEffectInstance pinned = hit.getEffect(SleeplessEffects.PINNED);
        // The pin is extended to the given length but never shortened by a weaker hit.
        if (pinned == null || pinned.getDuration() < pins) {
            hit.addEffect(new MobEffectInstance(SleeplessEffects.PINNED, pins, 0, false, true, true), by);
        }

        MobEffectInstance now = hit.getEffect(SleeplessEffects.NEEDLED);
        // Example: with no needled effect and more = 1 the level is 0; a second stab gives min(1,
        // 0 + 1) = 1; a pin with more = 2 from none also gives 1.
        int level = Math.min(NEEDLED_MOST, (now == null ? -1 : now.getAmplifier()) + more);
        // Removed first so the new level replaces the old one with a fresh duration.
        hit.removeEffect(SleeplessEffects.NEEDLED);
        hit.addEffect(new MobEffectInstance(SleeplessEffects.NEEDLED, NEEDLED_TICKS, Math.max(0, level), false, true, true), by);

        // Every pierced player gets a line on the action bar, including ones pinned by the throw's
        // callers.
        if (hit instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("message.binding.sleepless.pinned").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    // ---- the throw
    //
    // A fan of needles thrown at the quarry.

    private void tickThrow(ServerLevel level, @Nullable LivingEntity quarry, int t) {
        // Tracks the quarry's chest for 13 ticks, throws at 17 and ends at 28.
        if (quarry != null && t <= 13) {
            aim = aimAt(quarry);
            face(quarry.position(), 25.0F);
        }

        // Without a quarry during the tracking ticks, the aim set by decide or force is used.
        if (t == 17 && aim != null) {
            throwFan(level, aim);
        }
        if (t >= 28) end();
    }

    private void throwFan(ServerLevel level, Vec3 at) {
        // Needles start from the hand and head for the aim point, so the fan is centred on the
        // line between them.
        Vec3 hand = handPosition();
        Vec3 line = at.subtract(hand);
        double flat = line.horizontalDistance();
        // More needles, closer together, when enraged.
        int n = isEnraged() ? 5 : 3;
        float spread = isEnraged() ? 7.0F : 8.0F;

        // This yaw is in the atan2 convention, not entity yaw, and is turned back into radians
        // below, so the offsets rotate the line about the vertical.
        float yaw = (float) (Mth.atan2(line.z, line.x) * Mth.RAD_TO_DEG);
        for (int i = 0; i < n; i++) {
            // Example: three needles get offsets of -8, 0 and +8 degrees; enraged, five get -14,
            // -7, 0, 7 and 14.
            float off = (i - (n - 1) / 2.0F) * spread;
            float a = (yaw + off) * (float) (Math.PI / 180.0);
            // A little extra height for the arc.
            Vec3 dir = new Vec3(Math.cos(a) * flat, line.y + flat * 0.015, Math.sin(a) * flat);

            // Each needle is a new entity spawned at the hand with the same speed; the slight
            // extra height in dir lifts the aim by 1.5 percent of the flat distance.
            SleeplessNeedle needle = new SleeplessNeedle(level, this, hand);
            needle.shoot(dir.x, dir.y, dir.z, 1.7F, 0.0F);
            level.addFreshEntity(needle);
        }

        playSound(SleeplessSounds.THROW.get(), 1.8F, 0.95F + random.nextFloat() * 0.15F);
    }

    /** Where the throwing hand is, from its body rotation. */
    private Vec3 handPosition() {
        // The forward vector is (fx, fz) and (-fz, fx) points to one side, so the hand sits 0.5 to
        // the side, 0.3 forward and 2.45 up.
        float yaw = yBodyRot * (float) (Math.PI / 180.0);
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        return position().add(-fz * 0.5 + fx * 0.3, 2.45, fx * 0.5 + fz * 0.3);
    }

    private Vec3 facing() {
        // Unit forward vector in the horizontal plane from the body yaw.
        float yaw = yBodyRot * (float) (Math.PI / 180.0);
        return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
    }

    // ---- the pin

    private void tickPin(ServerLevel level, @Nullable LivingEntity quarry, int t) {
        // Follows the quarry until tick 16, then the aim is fixed and a ring marks where it will land.
        if (quarry != null && t <= 16) aim = quarry.position();
        // Turning is fast while tracking and slow once the aim is fixed, so the last ticks show it
        // committing to the mark.
        if (aim != null) {
            face(aim, t <= 16 ? 25.0F : 8.0F);
            // The ring is drawn on even ticks from 4 to 26, ending with the strike.
            if (t >= 4 && t <= 26 && t % 2 == 0) markRing(level, aim, t);
        }

        // A short lunge towards the mark if it is out of reach.
        if (t == 24 && aim != null) {
            Vec3 to = aim.subtract(position()).multiply(1.0, 0.0, 1.0);
            double d = to.length();
            // Example: a mark 4.6 blocks away gives (4.6 - 2.4) / 2.2 = 1.0; at 2.6 or less there
            // is no lunge.
            if (d > 2.6) {
                double v = Mth.clamp((d - 2.4) / 2.2, 0.0, 1.0);
                setDeltaMovement(to.scale(v / d).add(0.0, 0.05, 0.0));
                hasImpulse = true;
            }
        }

        if (t == 26 && aim != null) pinDown(level, aim);
        if (t >= 46) end();
    }

    /** A ring that narrows once the aim is fixed. */
    private void markRing(ServerLevel level, Vec3 at, int t) {
        // Example: before tick 16 the radius is 1.61; at tick 21 it is 1.4 * 0.875 = 1.225; at
        // tick 26 it is 1.05. The t * 0.08 term turns the ring each tick.
        double r = PIN_RADIUS * (t <= 16 ? 1.15 : 1.0 - 0.25 * (t - 16) / 10.0);
        double y = ground(level, at);
        int points = 16;
        for (int i = 0; i < points; i++) {
            // Sixteen points evenly round the circle, each one particle.
            double a = (Math.PI * 2 * i) / points + t * 0.08;
            level.sendParticles(PALE, at.x + Math.cos(a) * r, y + 0.1, at.z + Math.sin(a) * r, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // A centre mark once the aim is fixed.
        if (t > 16) {
            level.sendParticles(ParticleTypes.END_ROD, at.x, y + 0.15, at.z, 1, 0.1, 0.0, 0.1, 0.01);
        }
    }

    private static double ground(ServerLevel level, Vec3 at) {
        // Starts at the block containing the point, so a point inside a solid block returns that
        // block's height.
        BlockPos pos = BlockPos.containing(at);
        // Steps down through up to four open blocks to find the floor.
        for (int i = 0; i < 4; i++) {
            if (!level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty()) break;
            pos = pos.below();
        }
        // Gives the y of the first open block above a floor, or four blocks below the start if no
        // floor was found.
        return pos.getY();
    }

    private void pinDown(ServerLevel level, Vec3 at) {
        // The strike lands at the fixed aim, wherever the quarry has moved since tick 16.
        playSound(SleeplessSounds.PIN.get(), 3.0F, 0.9F + random.nextFloat() * 0.1F);
        double y = ground(level, at);
        // Block particles use whatever block lies under the floor height; air gives none.
        BlockState below = level.getBlockState(BlockPos.containing(at.x, y - 0.5, at.z));
        if (!below.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, below), at.x, y + 0.1, at.z, 40, 0.6, 0.1, 0.6, 0.15);
        }
        level.sendParticles(STEEL, at.x, y + 0.3, at.z, 20, 0.5, 0.2, 0.5, 0.05);

        // The one nearest the centre that was hit gets the pin entity.
        LivingEntity first = null;
        double firstD = Double.MAX_VALUE;
        // The box is padded by half a block beyond the radius and spans one below to 2.5 above the
        // floor.
        AABB box = new AABB(at.x - PIN_RADIUS - 0.5, y - 1.0, at.z - PIN_RADIUS - 0.5, at.x + PIN_RADIUS + 0.5, y + 2.5, at.z + PIN_RADIUS + 0.5);

        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, box, this::harms)) {
            double dx = hit.getX() - at.x;
            double dz = hit.getZ() - at.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > PIN_RADIUS + hit.getBbWidth() * 0.5) continue;
            // It breaks a raised shield.
            if (hit instanceof Player player && player.isBlocking()) {
                // The shield is disabled before damage is dealt, even when deal then reports no
                // hit.
                player.disableShield();
            }
            // The same deal call as the stab, with the pin's type and amounts.
            if (!SleeplessHarm.deal(level, hit, SleeplessHarm.PIN, this, this, damageSources().mobAttack(this), PIN_THROUGH, PIN_ARMOURED)) {
                continue;
            }
            // With more = 2 the needled level jumps straight to the cap in one pin.
            pierce(hit, PIN_HOLDS, 2, this);
            if (d < firstD) {
                first = hit;
                firstD = d;
            }
        }

        // A boss that was nearest gets no pin entity and leaves PIN_STUCK false.
        if (first != null && !first.getType().is(Tags.EntityTypes.BOSSES)) {
            entityData.set(PIN_STUCK, true);
            SleeplessPin pin = new SleeplessPin(level, first, PIN_HOLDS);
            level.addFreshEntity(pin);
            if (first instanceof ServerPlayer player) {
                ModTriggers.fire(player, "sleepless_pinned");
            }
        }
    }

    // ---- doors

    /** Walks to the best thing to hush nearby, unless two or more doors are already close. */
    private boolean tryHush(ServerLevel level, LivingEntity quarry) {
        // Two or more doors within 14 blocks already give enough ways to slip, so it does not hush
        // more.
        int near = 0;
        for (LivingEntity door : doors) {
            if (door.distanceToSqr(this) <= 14 * 14) near++;
        }
        // Without a hush the cooldown stays at 0, so the check repeats next decide.
        if (near >= 2) return false;

        // Unwoken are preferred, then players, then anything else, weighted by distance.
        LivingEntity best = null;
        // The starting rank of 144 is 12 squared, matching the search box's horizontal reach.
        double bestD = HUSH_REACH * HUSH_REACH * 16;
        // The box reaches 12 blocks horizontally and 4 vertically; Doors.hushable decides which
        // entities qualify.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(HUSH_REACH + 9.0, 4.0, HUSH_REACH + 9.0), Doors::hushable)) {
            // A player is only hushed while someone else is awake nearby.
            if (e instanceof Player player && !otherAwake(level, player)) continue;
            // Not an unwoken with a player beside it.
            if (e instanceof UnwokenEntity && playerBeside(level, e, 4.0)) continue;
            double d = e.distanceToSqr(this);
            // Weights lower the rank of unwoken and players. Example: an unwoken at 8 blocks ranks
            // 64 * 0.5 = 32 and beats a player at 7 blocks ranking 39.2, but loses to that player
            // if it stands at 10 blocks, ranking 50.
            double rank = d * (e instanceof UnwokenEntity ? CONTESTED : e instanceof Player ? GENERAL : 1.0);
            if (rank < bestD) { best = e; bestD = rank; }
        }
        if (best == null) return false;

        // The network id is stored, so goTo looks it up again each tick and notices if it is gone.
        goingTo = best.getId();
        goingToHush = true;
        goingFor = 0;
        return goTo(level);
    }

    /** Whether any other awake player is within 32 blocks. */
    private boolean otherAwake(ServerLevel level, Player but) {
        for (Player player : level.players()) {
            if (player != but && prey(player) && player.distanceToSqr(this) <= 32 * 32) return true;
        }
        return false;
    }

    private static final double CONTESTED = 0.5;
    private static final double GENERAL = 0.8;

    /** Walks towards the chosen entity and starts the hush or the slip in once close enough. Gives up after 60 ticks. */
    private boolean goTo(ServerLevel level) {
        Entity e = level.getEntity(goingTo);
        boolean hush = goingToHush;
        // It gives up if the target is gone, dead, still not reached after 60 ticks, or no longer
        // qualifies, and retries that kind of move after 40 ticks.
        if (!(e instanceof LivingEntity target) || !target.isAlive() || ++goingFor > 60
            || !(hush ? Doors.hushable(target) : Doors.isSleeper(target))) {
            goingTo = -1;
            if (hush) hushIn = 40; else slipIn = 40;
            return false;
        }

        // Flat distance, matching the reach values below.
        double d = Math.sqrt(flatDistanceSqr(target));
        getLookControl().setLookAt(target, 30.0F, 30.0F);

        // A hush starts from 3 blocks; a slip needs 2.2 so it is close enough to step into the
        // door.
        double reach = hush ? 3.0 : 2.2;
        if (d > reach) {
            // The path is refreshed when finished or every 10 ticks; a failed path falls back to
            // walking straight.
            if (getNavigation().isDone() || goingFor % 10 == 0) {
                if (!getNavigation().moveTo(target, 1.25)) steer(target.position(), 1.25);
            }
            return true;
        }

        goingTo = -1;
        // Snaps up to 90 degrees so the action starts facing the target.
        face(target.position(), 90.0F);
        if (hush) {
            aim = target.position();
            entry = target.getId();
            begin(ACT_HUSH);
        } else {
            begin(ACT_SLIP_IN);
        }
        return true;
    }

    private void tickHush(ServerLevel level, int t) {
        // The target is looked up by id each tick because it may have moved, died or unloaded.
        Entity e = level.getEntity(entry);
        if (e instanceof LivingEntity target && t <= 16) face(target.position(), 20.0F);

        // The hush lands at tick 17 only if the target is still alive, still hushable and within 4
        // flat blocks.
        if (t == 17 && e instanceof LivingEntity target && target.isAlive() && Doors.hushable(target)
            && Math.sqrt(flatDistanceSqr(target)) <= HUSH_REACH + 1.0) {
            hush(level, target);
        }
        // Clearing entry here stops the hush target from being taken for a door later.
        if (t >= 30) {
            entry = -1;
            end();
        }
    }

    private void hush(ServerLevel level, LivingEntity target) {
        level.sendParticles(PALE, target.getX(), target.getY() + target.getBbHeight() * 0.85, target.getZ(), 12, 0.2, 0.15, 0.2, 0.0);
        playSound(SleeplessSounds.NEEDLE_HIT.get(), 1.0F, 1.3F);

        // Three outcomes: unwoken are settled and kept, players are put to sleep with their pin
        // and needles removed, and anything else is put to sleep and tracked in hushedBeasts.
        if (target instanceof UnwokenEntity unwoken) {
            // Remember its original home so it can be given back.
            if (!homes.containsKey(unwoken.getUUID()) && !sleepers.contains(unwoken.getUUID()) && unwoken.home() != null) {
                // Only the first home is kept, and not for its own sleepers, so a later hush does
                // not overwrite the home to give back.
                homes.put(unwoken.getUUID(), new Home(unwoken.home(), unwoken.homeRadius()));
            }
            // Settled, then given a home at its current block with radius 0, so it stays where it
            // was hushed until keepSleepers moves its home.
            unwoken.settle();
            unwoken.setHome(unwoken.blockPosition(), 0);
            hushed.add(unwoken.getUUID());
        } else if (target instanceof Player player) {
            // The pinned and needled effects are removed before the sleep.
            player.removeEffect(SleeplessEffects.PINNED);
            player.removeEffect(SleeplessEffects.NEEDLED);
            Drowsy.sleep(player, 60);
            if (player instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable("message.binding.sleepless.hushed").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
        } else {
            // Beasts are renewed by keepBeasts until BEAST_SLEEP ticks of game time have passed.
            Drowsy.sleep(target, 60);
            hushedBeasts.put(target.getUUID(), level.getGameTime() + BEAST_SLEEP);
        }
    }

    /** Hushed beasts and the game time until which they are kept asleep. */
    private final Map<UUID, Long> hushedBeasts = new HashMap<>();

    /** Renews the sleep of hushed beasts until their time runs out or they wake. */
    private void keepBeasts(ServerLevel level) {
        // Runs every 10 ticks. Entries end when the entity is not found, dead, past its time or no
        // longer asleep; the map is not written to save data.
        if (hushedBeasts.isEmpty() || tickCount % 10 != 0) return;
        long now = level.getGameTime();
        var it = hushedBeasts.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Entity entity = level.getEntity(e.getKey());
            if (!(entity instanceof LivingEntity beast) || !beast.isAlive() || now >= e.getValue() || !Drowsy.asleep(beast)) {
                it.remove();
                continue;
            }
            MobEffectInstance sleep = beast.getEffect(Drowsy.EFFECT);
            // Renewed only when under 15 ticks remain, so the effect is topped up rather than
            // restarted every check.
            if (sleep != null && sleep.getDuration() < 15) Drowsy.sleep(beast, 60);
        }
    }

    // ---- slipping through doors

    /** Picks an entry and an exit door and walks to the entry. */
    private boolean trySlip(ServerLevel level, LivingEntity quarry, double d, boolean sees) {
        // A slip needs an entry and a separate exit.
        if (doors.size() < 2) return false;

        // Example: with 240 max health the escape threshold is 28.8; two 20-point hits a few ticks
        // apart leave lately near 39, while it decays by 3 percent per tick.
        float maxHp = getMaxHealth();
        // Escape after heavy recent damage, close in when far or out of sight, otherwise sometimes flank.
        boolean escape = lately > maxHp * 0.12F;
        boolean far = d > 11.0 || !sees;
        boolean flank = random.nextInt(3) == 0;
        // With no reason to slip, the next try is in 20 ticks.
        if (!escape && !far && !flank) {
            slipIn = 20;
            return false;
        }

        LivingEntity bestIn = null;
        LivingEntity bestOut = null;
        double bestScore = Double.MAX_VALUE;
        // Room checks cached per exit door.
        Map<LivingEntity, Boolean> room = new HashMap<>();
        for (LivingEntity in : doors) {
            double din = Math.sqrt(in.distanceToSqr(this));
            // The entry must be within 14 blocks and 5 in height of it.
            if (din > DOOR_REACH || Math.abs(in.getY() - getY()) > DOOR_RISE) continue;
            for (LivingEntity out : doors) {
                // The exit must be between 5 and 40 blocks from the entry.
                if (out == in || out.distanceToSqr(in) > 40 * 40 || out.distanceToSqr(in) < 5 * 5) continue;
                // The exit must be within 5 in height of the quarry.
                if (Math.abs(out.getY() - quarry.getY()) > DOOR_RISE) continue;
                // roomNear can check over a hundred positions, so its result is cached per exit
                // door across all entries.
                if (!room.computeIfAbsent(out, o -> roomNear(level, o.position(), quarry.position()) != null)) continue;

                // Lower scores are better. Escape: an exit 20 from the quarry with an entry 10
                // away scores -18 + 3 = -15. Far: at d = 15 the exit must be 2 to 12 from the
                // quarry, and one at 4 with an entry 6 away scores 1.8.
                double dq = Math.sqrt(out.distanceToSqr(quarry));
                double score;
                if (escape) {
                    // As far from the quarry as possible, up to a cap.
                    score = -Math.min(dq, 18.0) + din * 0.3;
                } else if (far) {
                    // Closer to the quarry than it is now, about four blocks off.
                    if (dq > d - 3.0 || dq < 2.0) continue;
                    // Flanking below uses the same score but also rejects exits within 6 blocks of
                    // where it stands.
                    score = Math.abs(dq - 4.0) + din * 0.3;
                } else {
                    // Beside the quarry, away from where it stands now.
                    if (dq < 2.0 || dq > 10.0 || out.distanceToSqr(this) < 6 * 6) continue;
                    score = Math.abs(dq - 4.0) + din * 0.3;
                }
                if (score < bestScore) { bestScore = score; bestIn = in; bestOut = out; }
            }
        }

        // With no usable pair, the next try is in 30 ticks.
        if (bestIn == null) {
            slipIn = 30;
            return false;
        }

        entry = bestIn.getId();
        exit = bestOut.getId();
        // It stays inside for 24 ticks, 18 when enraged.
        insideFor = isEnraged() ? 18 : 24;
        goingTo = bestIn.getId();
        goingToHush = false;
        goingFor = 0;
        return goTo(level);
    }

    private void tickSlipIn(ServerLevel level, int t) {
        // The entry is re-validated each tick; a lost one throws it out where it stands.
        LivingEntity door = door(level, entry);
        if (door == null) {
            thrownOut(level, position(), null);
            return;
        }
        face(door.position(), 30.0F);
        doorTell(level, door, t, false);

        // After 16 ticks it moves inside: the action becomes INSIDE directly, without begin, so no
        // tell sound plays and navigation is not stopped again.
        if (t >= 16) {
            entityData.set(ACTION, ACT_INSIDE);
            actionTicks = 0;
            // Gravity and physics are off so it hangs at the door's position without colliding or
            // falling.
            setNoGravity(true);
            noPhysics = true;
            setDeltaMovement(Vec3.ZERO);
            moveTo(door.getX(), door.getY(), door.getZ());
            LivingEntity out = door(level, exit);
            if (out != null) {
                // The door sound plays at the exit as a warning of where it will come out.
                level.playSound(null, out.getX(), out.getY() + 1.0, out.getZ(), SleeplessSounds.DOOR.get(), SoundSource.HOSTILE, 2.0F, 1.0F);
            }
        }
    }

    @Nullable
    private LivingEntity door(ServerLevel level, int id) {
        // An id of -1 gives null; an entity that is no longer a sleeper also gives null.
        Entity e = id < 0 ? null : level.getEntity(id);
        return e instanceof LivingEntity living && Doors.isSleeper(living) ? living : null;
    }

    /** While inside, it stays on the entry door and steps out of the exit once its time is up. */
    private void tickInside(ServerLevel level, @Nullable LivingEntity quarry, int t) {
        // The raw entities are fetched as well, so a door that stopped being a sleeper still gives
        // a position to come out at.
        Entity inE = level.getEntity(entry);
        Entity outE = level.getEntity(exit);
        LivingEntity in = door(level, entry);
        LivingEntity out = door(level, exit);
        if (in == null) {
            thrownOut(level, inE != null ? inE.position() : position(), inE instanceof LivingEntity l ? l : null);
            return;
        }
        if (out == null) {
            thrownOut(level, outE != null ? outE.position() : in.position(), outE instanceof LivingEntity l ? l : null);
            return;
        }

        // It is moved back onto the entry and held still every tick it is inside.
        moveTo(in.getX(), in.getY(), in.getZ());
        setDeltaMovement(Vec3.ZERO);
        doorTell(level, out, t, true);
        if (t % 5 == 0) {
            level.sendParticles(PALE, in.getX(), in.getY() + in.getBbHeight() * 0.5, in.getZ(), 2, 0.2, 0.3, 0.2, 0.0);
        }
        // Time is measured from entering, since actionTicks was reset on the switch to INSIDE.
        if (t >= insideFor) {
            stepOut(level, out, in, quarry);
        }
    }

    /** Particles on a door; more, and steel above it, on the way out. */
    private void doorTell(ServerLevel level, LivingEntity door, int t, boolean way) {
        // Only on even ticks; entry uses one end-rod particle, the exit three plus steel above it.
        if (t % 2 != 0) return;
        double h = door.getBbHeight();
        level.sendParticles(ParticleTypes.END_ROD, door.getX(), door.getY() + h * 0.5, door.getZ(), way ? 3 : 1, door.getBbWidth() * 0.4, h * 0.3, door.getBbWidth() * 0.4, 0.03);
        if (way) {
            level.sendParticles(STEEL, door.getX(), door.getY() + h + 0.2, door.getZ(), 2, 0.15, 0.1, 0.15, 0.0);
        }
    }

    private void stepOut(ServerLevel level, LivingEntity out, LivingEntity in, @Nullable LivingEntity quarry) {
        // The stepping-out spot leans towards the quarry when there is one.
        Vec3 toward = quarry != null ? quarry.position() : null;

        // Fallbacks in order: beside the exit, beside the entry, where it started the slip, and
        // finally thrownOut.
        Vec3 at = roomNear(level, out.position(), toward);
        boolean back = false;
        if (at == null) {
            // No room at the exit: come back out of the entry.
            at = roomNear(level, in.position(), toward);
            back = true;
        }
        // pouredFrom is only used if it can still stand there.
        if (at == null && pouredFrom != null && standsAt(level, pouredFrom)) {
            at = pouredFrom;
            back = true;
        }
        if (at == null) {
            thrownOut(level, in.position(), in);
            return;
        }
        // Physics and gravity come back before any further movement.
        appear(at);
        if (quarry != null) face(quarry.position(), 180.0F);

        // Only an exit it actually came out of is released and woken.
        if (!back) {
            release(level, out);
            Doors.wake(out, quarry);
        }
        level.sendParticles(PALE, at.x, at.y + 1.2, at.z, 30, 0.4, 0.8, 0.4, 0.02);
        playSound(SleeplessSounds.SLIP_OUT.get(), 2.2F, 1.0F);
        // The action becomes SLIP_OUT directly, so end later sets the slip cooldown; entry and
        // exit are cleared so no later tick reuses them.
        entityData.set(ACTION, ACT_SLIP_OUT);
        actionTicks = 0;
        entry = -1;
        exit = -1;
    }

    /** Whether its current pose fits here without collision or liquid. */
    private boolean fits(ServerLevel level, Vec3 at) {
        AABB box = getDimensions(getPose()).makeBoundingBox(at);
        return level.noCollision(this, box) && !level.containsAnyLiquid(box);
    }

    /** Height offsets tried at each candidate spot. */
    private static final double[] ROOM_RISE = {0.0, 0.5, 1.0, -0.5, -1.0};
    /**
     * Key of a boolean set in the persistent data of acolytes spawned by bringSleepers.
     */
    public static final String SLEEPER_TAG = "binding_sleepless_sleeper";

    /**
     * A spot near the given point where it can stand, trying first a step towards {@code toward},
     * then the point itself, then rings out to three blocks.
     */
    @Nullable
    private Vec3 roomNear(ServerLevel level, Vec3 at, @Nullable Vec3 toward) {
        // Up to 26 spots, each tried at five heights, so up to 130 checks; the first that fits
        // wins.
        List<Vec3> spots = new ArrayList<>();

        if (toward != null) {
            Vec3 dir = new Vec3(toward.x - at.x, 0.0, toward.z - at.z);
            if (dir.lengthSqr() > 0.001) {
                spots.add(at.add(dir.normalize().scale(Math.min(1.3, dir.length() * 0.5))));
            }
        }

        spots.add(at);
        // Rings of 8 spots at 1, 2 and 3 blocks; the outer ring is turned by half a step, 22.5
        // degrees, so its spots fall between the inner ones.
        for (int r = 1; r <= 3; r++) {
            for (int k = 0; k < 8; k++) {
                double a = (k + (r == 3 ? 0.5 : 0.0)) * Math.PI / 4.0;
                spots.add(at.add(Math.cos(a) * r, 0.0, Math.sin(a) * r));
            }
        }

        // Each spot tries level first, then half a block and one block up, then down.
        for (Vec3 spot : spots) {
            for (double rise : ROOM_RISE) {
                Vec3 s = spot.add(0.0, rise, 0.0);
                if (standsAt(level, s)) return s;
            }
        }
        return null;
    }

    /** Whether it fits standing here, in a loaded chunk, with solid ground just below. */
    private boolean standsAt(ServerLevel level, Vec3 at) {
        // Unloaded positions are refused without reading their blocks.
        if (!level.isLoaded(BlockPos.containing(at))) return false;
        AABB box = getDimensions(Pose.STANDING).makeBoundingBox(at);
        if (!level.noCollision(this, box) || level.containsAnyLiquid(box)) return false;
        // A slab 0.55 deep under the feet, inset 0.05 on each side, must collide with something,
        // so ground is needed under the footprint rather than only at its edge.
        AABB under = new AABB(box.minX + 0.05, at.y - 0.55, box.minZ + 0.05, box.maxX - 0.05, at.y, box.maxZ - 0.05);
        return !level.noCollision(this, under);
    }

    private void appear(Vec3 at) {
        // Undoes the inside state before moving, so the move happens with physics back on.
        noPhysics = false;
        setNoGravity(false);
        moveTo(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
    }

    /** Forced out of a door that was lost: it comes out wherever it can and reels. */
    private void thrownOut(ServerLevel level, Vec3 at, @Nullable LivingEntity door) {
        // With a known door, the search leans towards its current position.
        Vec3 spot = roomNear(level, at, door != null ? position() : null);
        // When no spot near the door fits, it tries where the slip started.
        if (spot == null && pouredFrom != null && standsAt(level, pouredFrom)) spot = pouredFrom;
        if (spot == null) {
            // Last resort: the top of the column.
            spot = new Vec3(at.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.containing(at).getX(), BlockPos.containing(at).getZ()), at.z);
        }
        appear(spot);
        entry = -1;
        exit = -1;
        // Reeling costs it 50 ticks and makes it take 1.5 times damage.
        begin(ACT_REEL);
        level.sendParticles(STEEL, spot.x, spot.y + 1.5, spot.z, 40, 0.5, 0.8, 0.5, 0.08);
        level.sendParticles(ParticleTypes.CRIT, spot.x, spot.y + 1.5, spot.z, 20, 0.5, 0.8, 0.5, 0.3);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, new AABB(spot, spot).inflate(24.0))) {
            player.displayClientMessage(Component.translatable("message.binding.sleepless.thrown_out").withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC), true);
            // Only players within 16 blocks of where it lands fire the advancement trigger; the
            // message reaches out to 24.
            if (player.distanceToSqr(spot) < 256.0) {
                ModTriggers.fire(player, "sleepless_wake_up_call");
            }
        }
        BindingMod.LOGGER.info("[sleepless] thrown out of a sleeper at {}", BlockPos.containing(spot));
    }

    private void tickDash(@Nullable LivingEntity quarry, int t) {
        // Aims for 4 ticks, leaps on tick 4 and ends at 12; navigation is not stopped during the
        // dash.
        if (quarry != null && t <= 4) {
            aim = quarry.position();
            face(quarry.position(), 40.0F);
        }
        // The leap adds 0.32 upwards so it clears small bumps.
        if (t == 4 && aim != null) {
            Vec3 to = aim.subtract(position()).multiply(1.0, 0.0, 1.0);
            double d = to.length();
            if (d > 0.001) {
                // Example: a quarry 8 blocks away gives (8 - 2.5) / 5.5 = 1.0; at 7 blocks about
                // 0.82; below about 4.4 blocks the floor of 0.35 applies.
                double v = Mth.clamp((d - 2.5) / 5.5, 0.35, 1.05);
                setDeltaMovement(to.scale(v / d).add(0.0, 0.32, 0.0));
                hasImpulse = true;
            }
            playSound(SleeplessSounds.STEP.get(), 1.6F, 0.7F);
        }
        if (t >= 12) end();
    }

    // ---- standing about

    private void roam(ServerLevel level) {
        // A missing home is filled from where it stands on the first roam.
        if (home == null) home = blockPosition();

        // A new walk is picked only once the last path ends and a 30 to 89 tick pause has passed.
        if (!getNavigation().isDone()) return;
        if (--roamPause > 0) return;
        roamPause = 30 + random.nextInt(60);

        // At a post it only shuffles close around it.
        if (post != null) {
            // At a post it wanders 1.5 to 5 blocks from the post's home at half speed.
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = 1.5 + random.nextDouble() * 3.5;
            getNavigation().moveTo(post.home.getX() + 0.5 + Math.cos(a) * r, post.home.getY(), post.home.getZ() + 0.5 + Math.sin(a) * r, 0.5);
            return;
        }

        // Mostly it prowls at a distance around the nearest awake player within 48 blocks.
        Player awake = null;
        double nearest = 48.0 * 48.0;
        for (Player player : level.players()) {
            if (prey(player) && player.distanceToSqr(this) < nearest) {
                awake = player;
                nearest = player.distanceToSqr(this);
            }
        }

        // Three times in four it prowls 8 to 14 blocks from the nearest awake player within 48.
        if (awake != null && random.nextInt(4) != 0) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = 8.0 + random.nextDouble() * 6.0;
            double x = awake.getX() + Math.cos(a) * r;
            double z = awake.getZ() + Math.sin(a) * r;
            BlockPos column = BlockPos.containing(x, getY(), z);
            // Unloaded columns keep its own height as the target y.
            double y = level.isLoaded(column) ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ()) : getY();
            getNavigation().moveTo(x, y, z, 0.55);
            return;
        }

        // Otherwise it circles its home 20 to 40 blocks out.
        Vec3 centre = Vec3.atBottomCenterOf(home);
        // The angle advances by 0.35 to 0.75 radians each leg, so it works round the home in one
        // direction.
        Vec3 from = position().subtract(centre);
        double a = Math.atan2(from.z, from.x) + 0.35 + random.nextDouble() * 0.4;
        // Example: at 10 blocks from home the radius is clamped to 20 and shifted by up to 3
        // either way, so it moves out to the 20 to 40 band.
        double r = Mth.clamp(from.horizontalDistance(), 20.0, 40.0) + (random.nextDouble() - 0.5) * 6.0;
        double x = centre.x + Math.cos(a) * r;
        double z = centre.z + Math.sin(a) * r;
        BlockPos column = BlockPos.containing(x, getY(), z);
        double y = level.isLoaded(column) ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ()) : getY();
        getNavigation().moveTo(x, y, z, 0.5);
    }

    // ---- keeping its hushed unwoken

    private void keepSleepers(ServerLevel level) {
        // Runs every 10 ticks, and only while it keeps any unwoken.
        if (hushed.isEmpty() || tickCount % 10 != 0) return;

        LivingEntity quarry = getTarget();
        // Read once per pass and applied to every kept unwoken.
        boolean eye = UnwokenEye.open(level);
        int n = 0;
        var it = hushed.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            // An unwoken that is not loaded is left in the set untouched until it can be found
            // again.
            Entity e = level.getEntity(id);

            if (e instanceof UnwokenEntity u) {
                // Dead ones are dropped along with their saved home.
                if (!u.isAlive()) {
                    it.remove();
                    homes.remove(id);
                    continue;
                }

                // A woken one is released with its home restored if it was struck or a player
                // stands beside it; otherwise it is settled again unless the eye is open.
                if (!u.isAsleep()) {
                    if (wokenForGood(level, u)) {
                        it.remove();
                        giveHomeBack(u);
                        continue;
                    }
                    // While the eye is open, woken ones are not settled again.
                    if (eye) continue;
                    u.settle();
                    level.sendParticles(PALE, u.getX(), u.getY() + u.getBbHeight() * 0.85, u.getZ(), 4, 0.15, 0.1, 0.15, 0.0);
                }

                // While it is inside a door the homes are left where they are.
                if (!isInside()) {
                    Vec3 spot = position();
                    double keep = 5.0;
                    // Idle, homes are kept within 5 blocks of it; while hunting with a target,
                    // they move to a ring 6 blocks round the quarry within 3.
                    if (isHunting() && quarry != null) {
                        // Spread them in a ring round the quarry.
                        double base = Math.atan2(getZ() - quarry.getZ(), getX() - quarry.getX());
                        // Example: with four kept unwoken the spots are 90 degrees apart, starting
                        // from the side of the quarry it stands on.
                        double a = base + n++ * Math.PI * 2 / Math.max(1, hushed.size());
                        spot = quarry.position().add(Math.cos(a) * 6.0, 0.0, Math.sin(a) * 6.0);
                        // Further out if a player is near that spot.
                        if (anyoneNear(level, spot, 4.5)) {
                            spot = quarry.position().add(Math.cos(a) * 9.0, 0.0, Math.sin(a) * 9.0);
                        }
                        keep = 3.0;
                    }
                    // The home is moved only when the unwoken is outside the keep distance, and
                    // always with radius 2.
                    if (u.distanceToSqr(spot) > keep * keep) {
                        u.setHome(BlockPos.containing(spot), 2);
                    }
                }
            }
        }
    }

    private void release(ServerLevel level, LivingEntity door) {
        // An exit it came out of is no longer kept, so the woken door stays awake.
        hushed.remove(door.getUUID());
        if (door instanceof UnwokenEntity u) {
            giveHomeBack(u);
        }
    }

    /** Restores the home it had before it was hushed, if one was recorded. */
    private void giveHomeBack(UnwokenEntity u) {
        Home home = homes.remove(u.getUUID());
        if (home != null && u.isAlive()) u.setHome(home.pos(), home.radius());
    }

    /** Gives every hushed unwoken its home back. */
    private void letGo(ServerLevel level) {
        // The keys are copied because giveHomeBack removes entries from the map during the loop.
        for (UUID id : List.copyOf(homes.keySet())) {
            if (level.getEntity(id) instanceof UnwokenEntity u) giveHomeBack(u);
        }
        homes.clear();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only removals that destroy it give homes back, such as being killed or discarded; being
        // unloaded keeps them.
        if (reason.shouldDestroy() && level() instanceof ServerLevel level) letGo(level);
        super.remove(reason);
    }

    /** Woken for good if recently struck or a player stands beside it. */
    private static boolean wokenForGood(ServerLevel level, UnwokenEntity u) {
        // Struck means hurt right now, or hurt by a mob within the last 100 ticks of its own age;
        // for example a hit 60 ticks ago counts.
        boolean struck = u.hurtTime > 0 || u.getLastHurtByMob() != null && u.tickCount - u.getLastHurtByMobTimestamp() < 100;
        // The player check is skipped when it was already struck.
        boolean beside = !struck && playerBeside(level, u, 2.5);
        if ((struck || beside) && SleeplessEvents.logHits) {
            BindingMod.LOGGER.info("[sleepless] a door woken for good at {} ({})", u.blockPosition(), struck ? "struck" : "someone beside it");
        }
        return struck || beside;
    }

    /** Whether any living non-creative, non-spectator player is within reach of a point. */
    private static boolean anyoneNear(ServerLevel level, Vec3 spot, double reach) {
        for (Player player : level.players()) {
            if (player.isCreative() || player.isSpectator() || !player.isAlive()) continue;
            double dx = player.getX() - spot.x;
            double dz = player.getZ() - spot.z;
            // Horizontal radius with a 4-block vertical limit.
            if (dx * dx + dz * dz < reach * reach && Math.abs(player.getY() - spot.y) < 4.0) return true;
        }
        return false;
    }

    private static boolean playerBeside(ServerLevel level, LivingEntity e, double reach) {
        // The box is the entity's box grown by reach on every side, so corners reach further than
        // reach; creative and spectator players do not count.
        return !level.getEntitiesOfClass(Player.class, e.getBoundingBox().inflate(reach), p -> !p.isCreative() && !p.isSpectator()).isEmpty();
    }

    /** Without a post it vanishes by day when idle and not recently hurt. */
    private boolean dawn(ServerLevel level, @Nullable LivingEntity quarry) {
        // A guardian never vanishes; others need daylight, no quarry, no action and 200 ticks
        // since last hurt.
        if (post != null || !level.isDay() || quarry != null || level.getGameTime() - lastHurtAt < 200 || action() != ACT_NONE) return false;
        // A hunt must have been without a target for 60 ticks before dawn sends it off.
        if (isHunting() && calm < 60) return false;
        begin(ACT_VANISH);
        return true;
    }

    private void tickVanish(ServerLevel level) {
        // Twenty ticks of smoke, then the removal.
        int t = ++actionTicks;
        getNavigation().stop();
        if (t % 3 == 0) level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.6, getZ(), 6, 0.3, 0.4, 0.3, 0.01);
        if (t >= 20) vanish(level);
    }

    /** Removes itself along with its own sleepers that are still asleep. */
    public void vanish(ServerLevel level) {
        // Only its own sleepers still asleep go with it; awake ones and other hushed unwoken stay.
        for (UUID id : sleepers) {
            Entity e = level.getEntity(id);
            if (e instanceof UnwokenEntity u && u.isAlive() && u.isAsleep()) {
                level.sendParticles(ParticleTypes.WHITE_SMOKE, u.getX(), u.getY(0.5), u.getZ(), 12, 0.25, 0.6, 0.25, 0.01);
                u.discard();
            }
        }
        level.sendParticles(ParticleTypes.WHITE_SMOKE, getX(), getY(0.5), getZ(), 20, 0.3, 0.9, 0.3, 0.01);
        // The bar is cleared before the removal so no player keeps it.
        boss.removeAllPlayers();
        BindingMod.LOGGER.info("[sleepless] gone at dawn from {}", blockPosition());
        // discard goes through remove, which gives hushed unwoken their homes back.
        discard();
    }

    private void markDoors(ServerLevel level) {
        // Only doors within 24 blocks are marked.
        for (LivingEntity door : doors) {
            if (door.distanceToSqr(this) > 24 * 24) continue;
            level.sendParticles(PALE, door.getX(), door.getY() + door.getBbHeight() + 0.35, door.getZ(), 3, 0.0, 0.25, 0.0, 0.0);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Inside a door it can't be hurt.
        if (isInside() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;

        // A guardian's post may refuse damage on the server.
        if (post != null && !level().isClientSide && post.shields(this, source)) return false;

        // Immune to tearing.
        if (source.is(Tearing.TORN_APART)) {
            // Tearing always fails, with a note to the player who caused it.
            if (source.getEntity() instanceof ServerPlayer player) {
                player.displayClientMessage(Component.translatable("message.binding.sleepless.no_tearing").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
            return false;
        }

        // Reeling, it takes more damage.
        if (action() == ACT_REEL) amount *= 1.5F;

        // Health is read before and after so lately counts damage actually taken after armour and
        // other reductions.
        float before = getHealth();
        boolean hurt = super.hurt(source, amount);
        if (hurt && level() instanceof ServerLevel level) {
            // Example: a 10-point hit while reeling is raised to 15 before the parent handles it.
            lately += Math.max(0.0F, before - getHealth());
            lastHurtAt = level.getGameTime();

            Entity by = source.getEntity();
            if (by instanceof LivingEntity attacker && attacker != this && !isAlliedTo(attacker)) {
                // Players who hurt it get the current game time stored in their persistent data
                // under a fixed key.
                if (attacker instanceof Player player) player.getPersistentData().putLong("binding_unwoken_betrayed", level.getGameTime());
                // It switches to the attacker if it has no live target, or one time in four.
                if ((getTarget() == null || !getTarget().isAlive() || random.nextInt(4) == 0 && (!(attacker instanceof Player ap) || prey(ap))) && (!(attacker instanceof Player pp) || prey(pp))) {
                    setTarget(attacker);
                }
                // Nearby unwoken are rallied on every landed hit by a non-allied attacker, whether
                // or not it switches target.
                rally(level, attacker);
            }
        }
        return hurt;
    }

    /** Sets idle awake unwoken nearby on the attacker. */
    private void rally(ServerLevel level, LivingEntity attacker) {
        if (attacker instanceof Player player && (player.isCreative() || player.isSpectator())) return;
        // Only awake unwoken within 24 horizontally and 10 vertically, without a live target, and
        // hunting that player if it is one.
        for (UnwokenEntity u : level.getEntitiesOfClass(UnwokenEntity.class, getBoundingBox().inflate(24.0, 10.0, 24.0), unwoken -> unwoken.isAlive() && unwoken.isAwake())) {
            LivingEntity current = u.getTarget();
            if (current != null && current.isAlive()) continue;
            if (attacker instanceof Player ap && !u.hunts(ap)) continue;
            u.setTarget(attacker);
        }
    }

    /** It can't be put to sleep. */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // The sleep effect is always refused, with the shrug shown at most every 40 ticks.
        if (effect.is(Drowsy.EFFECT)) {
            shrug();
            return false;
        }
        return super.canBeAffected(effect);
    }

    /** Shows that the sleep did not take, at most once every 40 ticks. */
    void shrug() {
        // Server only; shrugIn is counted down at the start of each server step.
        if (!(level() instanceof ServerLevel level) || shrugIn > 0) return;
        shrugIn = 40;

        playSound(SleeplessSounds.SHRUG.get(), 1.5F, 1.0F);
        level.sendParticles(STEEL, getX(), getY() + 2.3, getZ(), 16, 0.4, 0.4, 0.4, 0.05);

        // Players within 16 blocks get the message.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(16.0))) {
            player.displayClientMessage(Component.translatable("message.binding.sleepless.cant_sleep").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // It never takes fall damage, which lets dashes and lunges end on lower ground.
        return false;
    }

    @Override
    public boolean isPushable() {
        // While inside a door it cannot be pushed, picked by rays or chosen as an enemy.
        return !isInside() && super.isPushable();
    }

    @Override
    public boolean isPickable() {
        return !isInside() && super.isPickable();
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !isInside() && super.canBeSeenAsEnemy();
    }

    /**
     * The argument is a squared distance, hence the comparison with 128 squared.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Never while holding a post, otherwise only beyond 128 blocks.
        return post == null && distanceToClosestPlayer > 128.0 * 128.0;
    }

    /**
     * Portals never move it, so its post, home and doors stay in one level.
     */
    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    /**
     * Every position scores the same, so no spot is preferred for walking.
     */
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        return 0.0F;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box is wider and taller than its hitbox so it is culled later than its
        // hitbox alone would allow.
        return getBoundingBox().inflate(1.5, 1.2, 1.5);
    }

    /** Turns body, head and yaw towards a point, by at most maxTurn degrees. */
    private void face(Vec3 at, float maxTurn) {
        double dx = at.x - getX();
        double dz = at.z - getZ();
        // A point right at its feet has no direction, so it keeps its current facing.
        if (dx * dx + dz * dz < 0.0001) return;
        // atan2 gives the angle from the x axis; subtracting 90 turns it into entity yaw, where 0
        // faces positive z.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        // approachDegrees turns by at most maxTurn per call, taking the short way round.
        float turned = Mth.approachDegrees(getYRot(), yaw, maxTurn);
        setYRot(turned);
        yBodyRot = turned;
        yHeadRot = turned;
    }

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        // During actions the body is locked to its yaw, so turning comes only from face.
        if (action() != ACT_NONE) {
            yBodyRot = getYRot();
            return animStep;
        }
        return super.tickHeadTurn(yRot, animStep);
    }

    private void bossBar(ServerLevel level, boolean hunting) {
        // Progress updates every tick, while colour and membership checks below are cheaper or
        // throttled.
        boss.setProgress(getHealth() / getMaxHealth());

        // Purple while in a door, yellow while reeling.
        byte action = action();
        // Slip in and inside share purple; reel is yellow.
        BossEvent.BossBarColor colour = action == ACT_INSIDE || action == ACT_SLIP_IN ? BossEvent.BossBarColor.PURPLE : action == ACT_REEL ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.WHITE;
        if (colour != boss.getColor()) {
            boss.setColor(colour);
            // The name is only rebuilt when the colour changes, wrapping a custom name if there is
            // one.
            Component name = hasCustomName() ? getCustomName() : Component.translatable("boss.binding.sleepless");
            boss.setName(
                colour == BossEvent.BossBarColor.PURPLE ? Component.translatable("boss.binding.sleepless.inside", name)
                    : colour == BossEvent.BossBarColor.YELLOW ? Component.translatable("boss.binding.sleepless.reeling", name)
                    : name);
        }

        // Player membership is checked every 10 ticks.
        if (tickCount % 10 != 0) return;

        // The bar shows only while hunting and not yet calm.
        boolean show = isHunting() && calm < CALM_AFTER;
        for (ServerPlayer player : List.copyOf(boss.getPlayers())) {
            // Players are added within 32 blocks and dropped beyond 48 blocks, so the bar
            // does not flicker at the edge.
            if (!show || player.hasDisconnected() || player.level() != level || player.distanceToSqr(this) > 48.0 * 48.0) {
                boss.removePlayer(player);
            }
        }
        if (show) {
            // Players are added within 32 blocks; the removal loop keeps them until 48.
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(SEES))) {
                if (player.distanceToSqr(this) < SEES * SEES) boss.addPlayer(player);
            }
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // A player who stops tracking it also leaves the bar.
        boss.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // The bar follows a renamed entity; clearing the name restores the default.
        boss.setName(name != null ? name : Component.translatable("boss.binding.sleepless"));
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Only on the server, and only once the parent marked it dead.
        if (level().isClientSide || !dead) return;
        boss.removeAllPlayers();
        // Physics and gravity come back and the action clears, so a death inside a door does not
        // leave it floating.
        appearIfInside();
        entityData.set(ACTION, ACT_NONE);
        if (!(level() instanceof ServerLevel level)) return;

        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(32.0))) {
            player.displayClientMessage(Component.translatable("message.binding.sleepless.sleeps").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }

        // Wakes the beasts it hushed.
        for (UUID id : hushedBeasts.keySet()) {
            // Beasts it hushed are woken; unloaded ones are not found and stay as they are.
            Entity e = level.getEntity(id);
            if (e instanceof LivingEntity beast) Drowsy.wake(beast);
        }
        hushedBeasts.clear();

        // A guardian's own sleepers still asleep are removed before the post is told it died.
        if (post != null) {
            for (UUID id : sleepers) {
                Entity e = level.getEntity(id);
                if (!(e instanceof UnwokenEntity u) || !u.isAlive() || !u.isAsleep()) continue;
                level.sendParticles(ParticleTypes.WHITE_SMOKE, u.getX(), u.getY(0.5), u.getZ(), 12, 0.25, 0.6, 0.25, 0.01);
                u.discard();
            }
            post.died(this, source);
        }
    }

    /** Restores physics and gravity if it was inside a door. */
    private void appearIfInside() {
        if (noPhysics) {
            noPhysics = false;
            setNoGravity(false);
        }
    }

    @Override
    protected void tickDeath() {
        // Replaces the default death animation with 50 ticks of particles.
        deathTime++;
        if (!(level() instanceof ServerLevel level)) return;

        // Steel particles in the first 40 ticks, pale ones after 30.
        if (deathTime % 4 == 0 && deathTime < 40) {
            level.sendParticles(STEEL, getX(), getY() + 1.6, getZ(), 3, 0.25, 0.2, 0.25, 0.0);
        }
        if (deathTime > 30 && deathTime % 3 == 0) {
            level.sendParticles(PALE, getX(), getY() + 1.2, getZ(), 2, 0.3, 0.3, 0.3, 0.01);
        }
        // The isRemoved check stops removal from running twice.
        if (deathTime >= 50 && !isRemoved()) {
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.0, getZ(), 30, 0.4, 0.6, 0.4, 0.04);
            level.sendParticles(ParticleTypes.WHITE_SMOKE, getX(), getY() + 0.8, getZ(), 20, 0.4, 0.5, 0.4, 0.01);
            // Broadcasts the same entity event id vanilla uses for death particles before removal.
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, data);
        // Spawned entities get their spawn block as home unless one was set before.
        if (home == null) home = blockPosition();
        return result;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Home is written only when set, so a missing tag reads back as no home.
        if (home != null) tag.put("SleeplessHome", NbtUtils.writeBlockPos(home));

        ListTag list = new ListTag();
        for (UUID id : sleepers) list.add(NbtUtils.createUUID(id));
        tag.put("Sleepers", list);

        ListTag hushedList = new ListTag();
        for (UUID id : hushed) hushedList.add(NbtUtils.createUUID(id));
        tag.put("Hushed", hushedList);

        // Enraged and party are saved, while action, cooldowns, door ids and hushedBeasts are not,
        // so a reload starts with no action.
        tag.putBoolean("Enraged", isEnraged());
        tag.putDouble("Party", party);

        ListTag homeList = new ListTag();
        for (Map.Entry<UUID, Home> e : homes.entrySet()) {
            CompoundTag h = new CompoundTag();
            h.putUUID("Id", e.getKey());
            h.put("Pos", NbtUtils.writeBlockPos(e.getValue().pos()));
            h.putInt("Radius", e.getValue().radius());
            homeList.add(h);
        }
        tag.put("HushedHomes", homeList);

        // The post writes its own keys into the same tag.
        if (post != null) post.write(tag);

        // The no-gravity of being inside a door is not saved.
        if (isInside()) tag.remove("NoGravity");
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing or unreadable home reads as null.
        home = NbtUtils.readBlockPos(tag, "SleeplessHome").orElse(null);
        sleepers.clear();
        // UUIDs are stored as int-array tags, so the list is read with that type.
        for (Tag t : tag.getList("Sleepers", Tag.TAG_INT_ARRAY)) sleepers.add(NbtUtils.loadUUID(t));
        hushed.clear();
        for (Tag t : tag.getList("Hushed", Tag.TAG_INT_ARRAY)) hushed.add(NbtUtils.loadUUID(t));
        entityData.set(ENRAGED, tag.getBoolean("Enraged"));
        // Older saves without Party start at 1.0.
        party = tag.contains("Party") ? tag.getDouble("Party") : 1.0;
        homes.clear();
        for (Tag t : tag.getList("HushedHomes", Tag.TAG_COMPOUND)) {
            CompoundTag h = (CompoundTag) t;
            // Entries without an id or a readable position are skipped.
            if (!h.hasUUID("Id")) continue;
            UUID id = h.getUUID("Id");
            NbtUtils.readBlockPos(h, "Pos").ifPresent(pos -> homes.put(id, new Home(pos, h.getInt("Radius"))));
        }
        // A custom name is put back on the bar after loading.
        if (hasCustomName()) boss.setName(getDisplayName());
        // The post is read from the same tag and may be null.
        post = GuardianPost.read(tag);
    }

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        // Silent inside a door.
        return isInside() ? null : SleeplessSounds.AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // An ambient sound is tried every 90 ticks.
        return 90;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SleeplessSounds.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SleeplessSounds.DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 1.6F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Steps are silent inside a door.
        if (isInside()) return;
        playSound(SleeplessSounds.STEP.get(), 0.6F, 0.9F + random.nextFloat() * 0.25F);
    }

    @Override
    public void tick() {
        super.tick();
        // The rest runs on the client only.
        if (!level().isClientSide) return;

        huntO = hunt;
        // Moves by 0.08 per tick, so a full change takes 13 ticks.
        hunt = Mth.approach(hunt, isHunting() ? 1.0F : 0.0F, 0.08F);

        // Steel particles at its side while hunting.
        if (isHunting() && !isInside() && random.nextInt(6) == 0) {
            float yaw = yBodyRot * (float) (Math.PI / 180.0);
            double fx = -Mth.sin(yaw);
            double fz = Mth.cos(yaw);
            level().addParticle(STEEL, getX() - fz * 0.55 + fx * 0.2, getY() + 1.1, getZ() + fx * 0.55 + fz * 0.2, 0.0, 0.0, 0.0);
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The client notes the tick each action starts, which actionTime uses.
        if (ACTION.equals(key) && level().isClientSide) actionStart = tickCount;
    }

    private int actionStart;

    public float actionTime(float partialTick) {
        // Ticks since the current action started, with the partial tick added for smooth
        // animation.
        return tickCount - actionStart + partialTick;
    }

    public float huntPose(float partialTick) {
        // Interpolates between the last two client ticks' hunt values.
        return Mth.lerp(partialTick, huntO, hunt);
    }

    /** Drives the pose of a copy shown in place of the real entity. */
    public void showAsStandIn(boolean hunting, byte action, int startTick) {
        huntO = hunt;
        hunt = Mth.approach(hunt, hunting ? 1.0F : 0.0F, 0.08F);
        // The action is set only when it changes, then actionStart is overwritten with the given
        // tick, so the given start wins over the one set by the update.
        if (action() != action) entityData.set(ACTION, action);
        actionStart = startTick;
    }

    /** A one-line summary of its state, for debugging. */
    public String describe(ServerLevel level) {
        LivingEntity t = getTarget();
        // Includes health with the party multiplier, cooldowns, home, the boss bar's viewers and
        // colour, and post details when it has one.
        return "%s at %s hp %.0f/%.0f (party x%.1f)%s action %d hunting %s target %s doors %d sleepers %d cooldowns stab %d throw %d pin %d dash %d slip %d hush %d home %s bar %s".formatted(
            getName().getString(), blockPosition().toShortString(), getHealth(), getMaxHealth(), party, isEnraged() ? " ENRAGED" : "",
            action(), isHunting(), t == null ? "-" : t.getName().getString(), doors.size(), sleepers.size(),
            stabIn, throwIn, pinIn, dashIn, slipIn, hushIn, home == null ? "-" : home.toShortString(),
            boss.isVisible() ? boss.getPlayers().size() + " seeing '" + boss.getName().getString() + "' " + boss.getColor() : "none")
            + (post == null ? "" : " guardian " + post.guardian + " of copy " + post.copy + (post.holds(this) ? " (on its ground)" : " (OFF its ground)"));
    }

    /** Forces an action by name, for testing. Returns a message describing the result. */
    public String force(ServerLevel level, String what) {
        LivingEntity quarry = getTarget();
        if (quarry == null) {
            // With no target it takes the nearest player within 32 blocks, if that player is prey,
            // and starts a hunt.
            Player p = level.getNearestPlayer(this, SEES);
            if (p != null && prey(p)) {
                setTarget(p);
                quarry = p;
                if (!isHunting()) beginHunt(level);
            }
        }

        // Clears whatever it was doing, including being inside a door.
        entityData.set(ACTION, ACT_NONE);
        // Physics and gravity come back in case it was inside a door.
        appearIfInside();
        switch (what) {
            case "stab" -> {
                if (quarry == null) return "no one awake near it to do that to";
                aim = quarry.position();
                begin(ACT_STAB);
            }
            case "pin" -> {
                if (quarry == null) return "no one awake near it to do that to";
                aim = quarry.position();
                begin(ACT_PIN);
            }
            case "throw" -> {
                if (quarry == null) return "no one awake near it to do that to";
                aim = aimAt(quarry);
                begin(ACT_THROW);
            }
            case "scream" -> begin(ACT_SCREAM);
            case "dash" -> {
                if (quarry == null) return "no one awake near it to do that to";
                aim = quarry.position();
                begin(ACT_DASH);
            }
            case "hush" -> {
                // The cooldown is zeroed first because tryHush does not check it.
                hushIn = 0;
                if (quarry == null || !tryHush(level, quarry)) return "nothing to hush near it (its own awake, a beast, or someone pinned with someone else awake near)";
            }
            case "slip" -> {
                slipIn = 0;
                // Doors are rescanned at once instead of waiting for the next scan.
                doors = Doors.near(level, this, DOOR_FAR);
                if (quarry == null) return "no one awake near it";
                // lately is set to max health so trySlip takes the escape branch, then reset to 0
                // afterwards.
                lately = getMaxHealth();
                boolean ok = trySlip(level, quarry, Math.sqrt(flatDistanceSqr(quarry)), true);
                lately = 0;
                if (!ok) return "no way through: it needs two sleepers, one within " + (int) DOOR_REACH + " and another within " + (int) DOOR_FAR + " of that with room round it to stand up in (" + doors.size() + " near)";
            }
            case "reel" -> begin(ACT_REEL);
            case "vanish" -> begin(ACT_VANISH);
            default -> {
                return "unknown: " + what;
            }
        }
        return "the Sleepless: " + what;
    }

    /** Comes out beside the given unwoken, if there is room there, as if slipping out of it. */
    void arrive(@Nullable UnwokenEntity from) {
        if (!(level() instanceof ServerLevel level)) return;
        if (from != null) {
            // The spot is 1.1 blocks from the given unwoken towards where it stands now.
            Vec3 at = from.position().add(position().subtract(from.position()).multiply(1.0, 0.0, 1.0).normalize().scale(1.1));
            // It moves only if the height differs by under 2.5 and it can stand there; otherwise
            // it stays put.
            if (Math.abs(at.y - getY()) < 2.5 && standsAt(level, at)) moveTo(at.x, at.y, at.z);
        }
        // The slip-out action starts directly, so end sets the slip cooldown when it finishes.
        entityData.set(ACTION, ACT_SLIP_OUT);
        actionTicks = 0;
        playSound(SleeplessSounds.SLIP_OUT.get(), 2.2F, 1.0F);
        level.sendParticles(PALE, getX(), getY() + 1.2, getZ(), 30, 0.4, 0.8, 0.4, 0.02);
    }

    /**
     * Action values synced through ACTION; 0 is the default meaning no action.
     */
    private static final byte ACT_NONE = 0;
    private static final byte ACT_SCREAM = 1;
    private static final byte ACT_STAB = 2;
    private static final byte ACT_THROW = 3;
    private static final byte ACT_PIN = 4;
    private static final byte ACT_HUSH = 5;
    private static final byte ACT_SLIP_IN = 6;
    private static final byte ACT_INSIDE = 7;
    private static final byte ACT_SLIP_OUT = 8;
    private static final byte ACT_REEL = 9;
    private static final byte ACT_DASH = 10;
    private static final byte ACT_VANISH = 11;

    /** Spawns up to {@code count} sleeping acolytes in a ring around it and keeps them asleep. */
    static List<UnwokenEntity> bringSleepers(ServerLevel level, SleeplessEntity sleepless, int count) {
        List<UnwokenEntity> brought = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Example: with count 4 the slots are 90 degrees apart, each pushed on by up to 45
            // degrees.
            double a = (i + level.random.nextDouble() * 0.5) * Math.PI * 2 / count;
            // Each sleeper lands 2.5 to 4.5 blocks out.
            double r = 2.5 + level.random.nextDouble() * 2.0;
            Vec3 at = sleepless.position().add(Math.cos(a) * r, 0.0, Math.sin(a) * r);

            // Spots with no floor near its height are skipped, so fewer than count may be brought.
            Double y = floorNear(level, at, sleepless.getY());
            if (y == null) continue;
            UnwokenEntity u = UnwokenEntities.ACOLYTE.get().create(level);
            if (u == null) continue;
            u.moveTo(at.x, y, at.z, level.random.nextFloat() * 360.0F, 0.0F);
            // Spawn finalisation runs as an event spawn before adding to the level.
            EventHooks.finalizeMobSpawn(u, level, level.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.EVENT, null);
            // Home is its spawner's block with radius 2, so they stay close.
            u.setHome(sleepless.blockPosition(), 2);
            // The flag in persistent data marks these as sleepers it brought.
            u.getPersistentData().putBoolean(SLEEPER_TAG, true);

            // Only sleepers actually added are kept asleep and returned.
            if (level.addFreshEntity(u)) {
                sleepless.keepAsleep(u);
                brought.add(u);
            }
        }
        return brought;
    }

    /**
     * The highest floor from three above to four below the given height with two blocks of
     * room above it; leaves do not count as floor.
     */
    @Nullable
    private static Double floorNear(ServerLevel level, Vec3 at, double y) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x = Mth.floor(at.x);
        int z = Mth.floor(at.z);
        // Example: for y = 64.2 the scan starts at 67 and checks floor heights 67 down to 60.
        int top = Mth.floor(y) + 3;
        if (!level.isLoaded(p.set(x, top, z))) return null;
        // Eight levels, top first, so the highest fitting floor wins.
        for (int fy = top; fy >= top - 7; fy--) {
            BlockPos below = p.set(x, fy - 1, z).immutable();
            BlockState ground = level.getBlockState(below);
            // The floor is the block under fy; blocks without collision and leaves are skipped.
            if (ground.getCollisionShape(level, below).isEmpty() || ground.is(BlockTags.LEAVES)) continue;
            boolean room = true;
            // fy and fy + 1 must both be free of collision and fluid.
            for (int k = 0; k < 2 && room; k++) {
                BlockPos head = new BlockPos(x, fy + k, z);
                room = level.getBlockState(head).getCollisionShape(level, head).isEmpty()
                    && level.getFluidState(head).isEmpty();
            }
            // Returns the standing height itself.
            if (room) return (double) fy;
        }
        return null;
    }

    /** How many great unwoken are alive in the level. */
    static int countGreats(ServerLevel level) {
        int n = 0;
        // Walks every entity in the level, so its cost grows with the entity count.
        for (Entity e : level.getAllEntities()) {
            if (e != null && e.isAlive() && e.getType().is(GREATS)) n++;
        }
        return n;
    }

    /** How many awake players are within r of a point. */
    static int awakeNear(ServerLevel level, Vec3 at, double r) {
        int n = 0;
        for (Player player : level.players()) if (prey(player) && player.position().distanceToSqr(at) <= r * r) n++;
        return n;
    }
}
