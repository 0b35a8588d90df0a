/*
 * Runs a boss monster on the server as a per-tick state machine. Each tick customServerAiStep
 * picks or drops a quarry, refreshes the boss bar and checks for dawn, then either advances the
 * running action through tickAction or chooses a new one through guard, goToPiece, decide,
 * lookOver, roam or press. Actions are byte codes kept in synched data so the client can pose them
 * from actionStart. begin() resets the action clock and plays its tell; end() sets that action's
 * cooldown and a short recovery gap. A packed grafts int, also synched, decides which attacks
 * exist: hurt() maps blows onto seams, cuts them and sheds grafts as GraftPiece entities, which
 * the monster can walk to and sew back on.
 */
package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.anatomy.Tearing;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.cult.CultEntities;
import com.pelnovex.binding.cult.CultistEntity;
import com.pelnovex.binding.disguise.DisguiseAi;
import com.pelnovex.binding.fleshtier.FleshEffects;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.relic.RelicWear;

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
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

/**
 * The Grafter, a Great of the Flesh-Wed.
 *
 * <p>It wears grafted pieces on eight seams. Striking a seam cuts it; cut it deep enough and the graft is
 * shed as a {@link GraftPiece} it will try to pick up and sew back on.</p>
 */
public class GrafterEntity extends Monster {
    /**
     * Entity type tag read by isAlliedTo to treat every tagged type as an ally, and by countGreats
     * to count the live ones in a level.
     */
    public static final TagKey<EntityType<?>> GREATS = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("binding", "cult_greats"));

    /**
     * Base max health before the party multiplier. The party modifier scales this base: three
     * players near give 1 + 0.5 * 2 = 2.0, so 560.
     */
    public static final double HEALTH = 280.0D;
    /** Extra health share per player near it, beyond the first. */
    public static final double PER_PLAYER = 0.5D;

    /**
     * Cap on the players counted for the party bonus, so six or more give the same multiplier, 1 +
     * 0.5 * 5 = 3.5.
     */
    private static final int PARTY_MOST = 6;

    /*
     * Ranges (blocks).
     */
    private static final double SEES = 32.0D;
    /**
     * Within this range findPrey notices prey without line of sight; between this and SEES it
     * needs sight. While hunting, both ranges become SEES * 1.25 = 40.
     */
    private static final double HEARS = 16.0D;
    /** Past this it forgets its target. */
    private static final double KEEPS = 64.0D;
    /**
     * Used as a bounding-box inflation, so the call's messages and rally reach a box around it
     * rather than a sphere.
     */
    private static final double CALL_REACH = 32.0D;
    /** How far players are counted for the party health bonus. */
    private static final double PARTY = 32.0D;

    /**
     * Flat distance at which decide may start a flense. It is 0.7 blocks inside FLENSE_REACH,
     * leaving slack for a target that moves during the 23-tick windup.
     */
    private static final double FLENSE_START = 4.3D;
    /**
     * Length of the cut lane, measured forward from its position; markLine draws its two edges out
     * to here.
     */
    private static final double FLENSE_REACH = 5.0D;
    /**
     * Half the lane's width, so the lane is 1.7 blocks wide; flense widens it by half of each
     * victim's width.
     */
    private static final double FLENSE_HALF = 0.85D;
    /**
     * Also the distance at which press stops walking and turns in place to face the quarry.
     */
    private static final double SAW_REACH = 3.4D;
    private static final double CLAW_REACH = 3.4D;
    /**
     * Distance at which decide may start a shove; the blow itself reaches 0.5 blocks further, to
     * cover a target that drifts during the 17-tick windup.
     */
    private static final double SHOVE_START = 3.0D;
    private static final double SHOVE_REACH = 3.5D;
    /**
     * The stitch is only thrown when the flat distance lies between this and STITCH_FAR, so a
     * quarry up close or far off is not threaded.
     */
    private static final double STITCH_NEAR = 4.5D;
    private static final double STITCH_FAR = 18.0D;
    /**
     * Horizontal radius of the search box in choosePiece and the starting cap on squared distance
     * there, so the nearest piece must be within 16 blocks.
     */
    private static final double PIECE_REACH = 16.0D;
    /**
     * Flat distance at which goToPiece stops and begins grafting; the piece must also be within
     * 2.5 blocks vertically.
     */
    private static final double SEW_REACH = 2.6D;
    /**
     * Box radius and squared-distance cap when tryShield looks for a cultist to haul onto its
     * chest.
     */
    private static final double SHIELD_REACH = 14.0D;

    /*
     * The blows: damage through armour and damage against armour.
     */
    static final float FLENSE_THROUGH = 8.5F;
    static final float FLENSE_ARMOURED = 9.0F;
    static final float SAW_THROUGH = 4.0F;
    static final float SAW_ARMOURED = 7.0F;
    static final float CLAW_THROUGH = 2.0F;
    static final float CLAW_ARMOURED = 5.0F;
    static final float SHOVE_THROUGH = 2.5F;
    static final float SHOVE_ARMOURED = 6.0F;
    /*
     * Effect durations the blows leave behind, in ticks.
     */
    static final int FLENSE_BLEEDS = 120;
    static final int FLENSE_FLAYS = 120;
    static final int SAW_BLEEDS = 60;

    /** Share of max health lost when a graft is shed. */
    static final float SHED_COST = 0.08F;
    /** Share of max health healed when a piece is sewn on. */
    static final float GRAFT_HEALS = 0.04F;
    /** Share of max health taken while sewing that tears the piece loose. */
    static final float TEAR_LOOSE = 0.04F;
    /** Damage multiplier for a blow on a seam. */
    static final float SEAM_BITE = 1.25F;
    /** A blow at least this hard cuts a seam two steps instead of one. */
    static final float DEEP_CUT = 9.0F;
    /** Ticks a freshly sewn graft stays fresh. */
    static final int FRESH_FOR = 240;

    /**
     * Base armour before plates are added.
     */
    private static final double ARMOUR = 6.0D;
    /**
     * Serves as the base armour toughness in createAttributes and as the armour added per plate in
     * updatePlates; three plates add 6.0 armour.
     */
    private static final double PLATE_ARMOUR = 2.0D;

    /** Ticks of recovery after an action before the next one. */
    private static final int RECOVER = 8;
    /** Ticks without a quarry before the hunt ends. */
    private static final int CALM_AFTER = 200;

    private static final int DROPS = 4;

    /** Stamped on a player who attacks it, with the game time. */
    private static final String BETRAYED = "binding_cult_betrayed_" + Cult.FLESH_WED.id();

    /** Marks a cultist brought as one of its attendants. */
    public static final String ATTENDANT_TAG = "binding_grafter_attendant";
    /** Marks the cultist stitched to its chest as a shield. */
    public static final String SHIELD_TAG = "binding_grafter_shield";

    /**
     * Id of the single party max-health modifier; growForParty removes it before adding a new one,
     * so the modifiers never stack.
     */
    private static final ResourceLocation PARTY_ID = ResourceLocation.fromNamespaceAndPath("binding", "grafter_party");
    /**
     * Id of the movement-speed modifier added once by enrage.
     */
    private static final ResourceLocation ENRAGED_ID = ResourceLocation.fromNamespaceAndPath("binding", "grafter_enraged");
    /** Armour from plates; re-derived whenever the grafts change. */
    private static final ResourceLocation PLATES_ID = ResourceLocation.fromNamespaceAndPath("binding", "grafter_plates");

    /*
     * Synched state; the client draws from it.
     *
     * Actions: 0 idle, 1 call, 2 flense, 3 saw, 4 stitch, 5 claw, 6 shove, 7 graft, 8 shield,
     * 9 shed, 10 reel, 11 look over, 12 vanish.
     */
    private static final EntityDataAccessor<Byte> ACTION = SynchedEntityData.defineId(GrafterEntity.class,
            EntityDataSerializers.BYTE);
    /**
     * Synched so the client can ease its hunt pose toward 1 while this is true.
     */
    private static final EntityDataAccessor<Boolean> HUNTING = SynchedEntityData.defineId(GrafterEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Set once by enrage. It shortens cooldowns and recovery, speeds up press, and is saved and
     * reloaded.
     */
    private static final EntityDataAccessor<Boolean> ENRAGED = SynchedEntityData.defineId(GrafterEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Packed graft state read only through Grafts helpers; it starts at Grafts.MADE_WITH and is
     * replaced on every cut, shed, sew or freshness change.
     */
    private static final EntityDataAccessor<Integer> GRAFTS = SynchedEntityData.defineId(GrafterEntity.class,
            EntityDataSerializers.INT);
    /**
     * Per-slot tints packed by GrafterTints; sewOn writes a piece's tint into them and shed and
     * tickDeath read them back for the dropped piece.
     */
    private static final EntityDataAccessor<Integer> TINTS = SynchedEntityData.defineId(GrafterEntity.class,
            EntityDataSerializers.INT);
    /** The slot it last shed, or -1. */
    private static final EntityDataAccessor<Byte> SHED_SLOT = SynchedEntityData.defineId(GrafterEntity.class,
            EntityDataSerializers.BYTE);
    /** Which arms rake in the current claw, as a bitmask: 1 = left, 2 = right. */
    private static final EntityDataAccessor<Byte> CLAWS = SynchedEntityData.defineId(GrafterEntity.class,
            EntityDataSerializers.BYTE);

    /**
     * Dust drawn for sinew: the call, the graft thread, sewing, seam hits and sheds.
     */
    public static final DustParticleOptions SINEW = new DustParticleOptions(
            new Vector3f(1.0F, 0.46F, 0.24F), 0.8F);

    /** Telegraph dust for the cut line. */
    static final DustParticleOptions MARK = new DustParticleOptions(
            new Vector3f(0.66F, 0.04F, 0.07F), 1.0F);

    /** Entity event base for a struck seam; the slot is added to it. */
    private static final byte EVENT_SEAM = 90;

    /**
     * Players are added and removed in bossBar every 10 ticks; vanish, die and stopSeenByPlayer
     * also remove them.
     */
    private final ServerBossEvent boss = new ServerBossEvent(
            Component.translatable("boss.binding.grafter"), BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * Centre of the roaming circle. If still null it is filled from the current block position in
     * finalizeSpawn or on the first roam.
     */
    @Nullable private BlockPos home;
    /**
     * A player it favours: findPrey returns them first within 48 blocks, quarry switches to them
     * within 24, roam walks toward them within 160, and passes and kin are false for them.
     */
    @Nullable private UUID grudge;
    /**
     * Only when this is set does dawn let it vanish by day.
     */
    private boolean nightborn;
    /**
     * UUIDs of summoned cultists. tendAttendants keeps entries whose entity is not loaded and
     * drops those that are dead or no longer a cultist.
     */
    private final List<UUID> attendants = new ArrayList<>();

    /** Server: ticks into the current action. */
    private int actionTicks;
    /**
     * Recovery ticks set by end(). It counts down only on idle ticks, and guard, decide,
     * choosePiece and lookOver all wait for it to reach 0.
     */
    private int recover;
    /**
     * Countdown to the next path request in press, re-randomised to 5 to 9 ticks each time.
     */
    private int repath;
    /** Ticks without a quarry. */
    private int calm = CALM_AFTER;
    /**
     * Ticks to wait before roam picks its next step around home.
     */
    private int roamPause;
    /** Ticks until the next look for prey. */
    private int lookIn;
    /**
     * The cooldown counters below reach 0 when ready. They count down only on idle ticks, so time
     * spent inside an action does not shorten them.
     */
    private int flenseIn;
    private int sawIn;
    private int clawIn;
    private int shoveIn;
    private int stitchIn;
    /**
     * The shield is held back for 200 idle ticks after spawn and after each reload.
     */
    private int shieldIn = 200;
    /**
     * Throttles choosePiece: 10 ticks after each search, 30 after a graft or reel, 40 after giving
     * up on a piece.
     */
    private int pieceIn;
    /**
     * Countdown before roam re-paths toward the grudge player; it resets to 40.
     */
    private int grudgeWalk;
    /** Whether the call has gone out for the current hunt. */
    private boolean called;
    /** The current max-health multiplier from the party. */
    private double party = 1;

    /**
     * Point the current flense or stitch aims at: the quarry's feet for the flense, its body
     * middle for the stitch. end() clears it.
     */
    @Nullable private Vec3 aim;
    /** Entity id of the one marked for the flense, or -1. */
    private int marked = -1;
    /** Entity id of the piece it is going for, or -1. */
    private int piece = -1;
    /**
     * Ticks spent walking to the current piece; goToPiece gives up once it passes 140.
     */
    private int goingFor;
    /**
     * Slot the piece fitted when grafting began, or -1 when it fit none.
     */
    private int sewSlot = -1;
    /**
     * Health lost while the piece is held up; tearLoose fires once this reaches TEAR_LOOSE of max
     * health.
     */
    private float hurtWhileSewing;
    /** Entity id of the cultist it is hauling in as a shield, or -1. */
    private int shieldFrom = -1;
    /** Ticks each slot stays fresh. Server. */
    private final int[] freshLeft = new int[8];
    /** Players it let pass, and when. */
    private final Map<UUID, Long> lookedOver = new HashMap<>();
    /** Players already given a hint this fight. */
    private final Set<UUID> hinted = new HashSet<>();
    /**
     * UUID of the player being looked over during action 11, or null.
     */
    @Nullable private UUID looking;
    /** Game time of the last blow it took. */
    private long lastHurtAt = -1000L;
    /** Debug hold: stand still unless going for a piece. */
    private boolean still;
    /** Client: the tick the current action began. */
    private int actionStart;
    /**
     * Client pose blend between 0 and 1, moved toward the HUNTING flag by a fixed step each tick;
     * huntO keeps the previous value for interpolation.
     */
    private float hunt;
    private float huntO;
    /** Client: seam-struck flash timers, one per slot. */
    private final int[] flash = new int[8];

    /**
     * Calls the Monster constructor and sets the experience dropped on death to 50.
     */
    public GrafterEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 50;
    }

    /**
     * Base attributes. Full knockback resistance and a 1.0 step height go with its steering, which
     * moves it straight through the move control.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ARMOR, ARMOUR)
                .add(Attributes.ARMOR_TOUGHNESS, PLATE_ARMOUR)
                .add(Attributes.ATTACK_DAMAGE, 8.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.27D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    /** Never spawns naturally or with chunk generation, and not on peaceful. */
    public static boolean checkSpawnRules(EntityType<GrafterEntity> type, ServerLevelAccessor level,
            MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Peaceful blocks every spawn; any other spawn type besides natural and chunk generation,
        // such as an event or a command, is allowed.
        if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
        return spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // SHED_SLOT starts at -1 for none shed, and CLAWS at 0 for no arm raking.
        builder.define(ACTION, (byte) 0);
        builder.define(HUNTING, false);
        builder.define(ENRAGED, false);
        builder.define(GRAFTS, Grafts.MADE_WITH);
        builder.define(TINTS, 0);
        builder.define(SHED_SLOT, (byte) -1);
        builder.define(CLAWS, (byte) 0);
    }

    @Override
    protected void registerGoals() {
        // Movement is driven by the action loop in customServerAiStep.
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    public byte action() {
        return entityData.get(ACTION);
    }

    public boolean isHunting() {
        return entityData.get(HUNTING);
    }

    public boolean isEnraged() {
        return entityData.get(ENRAGED);
    }

    public int grafts() {
        return entityData.get(GRAFTS);
    }

    public int tints() {
        return entityData.get(TINTS);
    }

    /**
     * Reads the synched grafts, so the client can ask it as well as the server.
     */
    public boolean has(int slot) {
        return Grafts.present(grafts(), slot);
    }

    public int shedSlot() {
        return entityData.get(SHED_SLOT);
    }

    public int claws() {
        return entityData.get(CLAWS);
    }

    /**
     * Grafts are changed through here so that the plate armour follows. tickDeath and
     * readAdditionalSaveData set GRAFTS directly; the read calls updatePlates itself afterwards.
     */
    private void setGrafts(int grafts) {
        entityData.set(GRAFTS, grafts);
        updatePlates();
    }

    @Nullable
    public BlockPos home() {
        return home;
    }

    /**
     * Stores an immutable copy, so a MutableBlockPos passed in cannot later move home.
     */
    public void setHome(@Nullable BlockPos home) {
        this.home = home == null ? null : home.immutable();
    }

    public void setGrudge(@Nullable UUID player) {
        this.grudge = player;
    }

    @Nullable
    public UUID grudge() {
        return grudge;
    }

    public void setNightborn(boolean nightborn) {
        this.nightborn = nightborn;
    }

    /* ------------------------------------------------------------------ */
    /* Who it will hurt                                                    */
    /* ------------------------------------------------------------------ */

    /** The living passenger stitched to its chest, if any. */
    @Nullable
    public LivingEntity shield() {
        // Only the first passenger counts, and only while it is a living entity that is alive.
        return getFirstPassenger() instanceof LivingEntity l && l.isAlive() ? l : null;
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        // Flesh-Wed cultists, other Grafters and any type in GREATS count as allies, besides what
        // the superclass allows.
        if (entity instanceof LivingEntity l && ownKind(l)) return true;
        return entity.getType().is(GREATS) || super.isAlliedTo(entity);
    }

    public static boolean ownKind(LivingEntity e) {
        return e instanceof GrafterEntity
                || e instanceof CultistEntity c && c.cult() == Cult.FLESH_WED;
    }

    /** Wears the Flesh-Wed mask, has not betrayed them, and is not the one it holds a grudge against. */
    public boolean passes(Player player) {
        // A player passes only while wearing the Flesh-Wed mask, not marked as betrayed by the
        // cult, and not the grudge player.
        return RelicWear.wearsMaskOf(player, Cult.FLESH_WED.id()) && !CultistEntity.betrayed(player, Cult.FLESH_WED)
                && !player.getUUID().equals(grudge);
    }

    /** Passes as kin by disguise. */
    public boolean kin(Player player) {
        // The grudge player never passes as kin, whatever the disguise.
        return !player.getUUID().equals(grudge) && DisguiseAi.passesAsKin(player, this);
    }

    /** A player it will hunt. */
    public boolean prey(Player player) {
        // Only living survival-style players who neither pass by mask nor pass as kin are prey.
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
                && !passes(player) && !kin(player);
    }

    /** Something its blows may hit. */
    boolean harms(LivingEntity entity) {
        // Excludes itself, allies, its own passenger (the shield) and creative or spectator
        // players. It does not check prey, so a masked player inside a blow's area is still hit.
        return !(!entity.isAlive() || entity == this || isAlliedTo(entity) || entity.getVehicle() == this
                || entity instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    /* ------------------------------------------------------------------ */
    /* Server tick                                                         */
    /* ------------------------------------------------------------------ */

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) level();

        // Freshness counts down on every server tick, including during vanish and while standing
        // still.
        tickFresh();

        // Attendants are looked after once a second, before any early return below.
        if (tickCount % 20 == 0) tendAttendants(level);

        // Vanishing overrides everything: no quarry, boss bar or action changes until vanish
        // discards it.
        if (action() == 12) {
            tickVanish(level);
            return;
        }

        // quarry can start or end the hunt, and bossBar reads the hunting state, so quarry runs
        // first.
        LivingEntity quarry = quarry(level);
        bossBar(level);
        // dawn only fires while idle, with no quarry, and not hurt for 200 ticks.
        if (dawn(level, quarry)) return;

        // While an action runs it owns every tick, and none of the cooldowns below count down.
        if (action() != 0) {
            tickAction(level, quarry);
            return;
        }

        // Debug hold: stands in place unless a piece is chosen, in which case it only walks to it.
        if (still && piece < 0) {
            hold();
            return;
        }
        if (still) {
            goToPiece(level);
            return;
        }

        // Cooldowns tick down only here, on idle ticks that reach this point.
        if (flenseIn > 0) flenseIn--;
        if (sawIn > 0) sawIn--;
        if (clawIn > 0) clawIn--;
        if (shoveIn > 0) shoveIn--;
        if (stitchIn > 0) stitchIn--;
        if (shieldIn > 0) shieldIn--;
        if (pieceIn > 0) pieceIn--;
        if (recover > 0) recover--;

        // Enrages once, below 40% health.
        if (quarry != null && !isEnraged() && getHealth() < getMaxHealth() * 0.4F) {
            // Enraging starts the call action; at its tick 12 the call rallies cultists again and
            // sends the enraged message.
            enrage();
            begin((byte) 1);
            return;
        }

        // Guard comes before pieces and attacks, so anyone behind or beside it is answered first.
        if (recover == 0 && guard(level)) return;

        // Carries on with a chosen piece; goToPiece returns false when it gives up, and the choice
        // falls through.
        if (piece >= 0 && goToPiece(level)) return;

        // Out of a hunt, in order: pieces when ready, looking over masked players, then roaming.
        if (!isHunting()) {
            if (recover == 0 && pieceIn == 0 && choosePiece(level)) return;
            if (recover == 0 && lookOver(level)) return;
            roam(level);
            return;
        }
        // Hunting with no quarry, while calm counts toward the end of the hunt: it may still fetch
        // a piece, otherwise it stands.
        if (quarry == null) {
            if (recover == 0 && pieceIn == 0 && choosePiece(level)) return;
            getNavigation().stop();
            return;
        }

        // Horizontal distance only, so height differences do not change which attack is chosen.
        double d = Math.sqrt(flatDistanceSqr(quarry));
        if (recover == 0 && decide(level, quarry, d)) return;

        // Reached when no action was started this tick: it walks at or turns toward the quarry.
        press(quarry, d);
    }

    /** Keeps, finds or switches its target, and starts or ends the hunt. */
    @Nullable
    private LivingEntity quarry(ServerLevel level) {
        // Keeps the current target only while keepsAfter holds; otherwise it is cleared, and a new
        // search runs every 5 ticks.
        LivingEntity target = getTarget();
        if (target != null && !keepsAfter(level, target)) {
            setTarget(null);
            target = null;
        }
        // lookIn starts at 0, so the first tick without a target searches at once.
        if (target == null && --lookIn <= 0) {
            lookIn = 5;
            Player found = findPrey(level);
            if (found != null) {
                setTarget(found);
                target = getTarget();
            }
        }
        // The player it holds a grudge against takes priority when near.
        if (target != null && grudge != null && !grudge.equals(target.getUUID())
                && tickCount % 20 == 0 && level.getPlayerByUUID(grudge) instanceof ServerPlayer owed
                && prey(owed) && owed.distanceToSqr(this) < 24.0 * 24.0) {
            // The switch only counts if getTarget afterward really returns the grudge player;
            // otherwise target stays as it was.
            setTarget(owed);
            if (getTarget() == owed) target = owed;
        }
        // Any target resets calm. A new hunt runs beginHunt; an ongoing one retries a call that
        // was put off and rescales for the party every 100 ticks.
        if (target != null) {
            calm = 0;
            if (!isHunting()) {
                beginHunt(level, target);
            } else {
                if (!called) callOut(level, target);
                if (tickCount % 100 == 0) growForParty(level);
            }
        } else if (isHunting() && ++calm >= CALM_AFTER) {
            // The hunt ends after CALM_AFTER, 200 ticks with no target; called is reset so the
            // next hunt calls again.
            entityData.set(HUNTING, false);
            called = false;
        }
        return target;
    }

    /**
     * A target is kept while alive, in the same level and within KEEPS; a player must still be
     * prey, anything else must still be harmable.
     */
    private boolean keepsAfter(ServerLevel level, LivingEntity target) {
        if (!target.isAlive() || target.level() != level) return false;
        return target.distanceToSqr(this) <= KEEPS * KEEPS
                && (target instanceof Player player ? prey(player) : harms(target));
    }

    /**
     * The same keep test from outside the tick; it is false on the client, where the level is not
     * a ServerLevel.
     */
    boolean keeps(Player player) {
        return level() instanceof ServerLevel level && keepsAfter(level, player);
    }

    @Nullable
    private Player findPrey(ServerLevel level) {
        // The grudge player is returned ahead of everyone within 48 blocks, with no sight or
        // sneaking checks.
        if (grudge != null && level.getPlayerByUUID(grudge) instanceof ServerPlayer owed
                && prey(owed) && owed.distanceToSqr(this) < 48.0 * 48.0) return owed;
        boolean hunting = isHunting();
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player player : level.players()) {
            if (!prey(player)) continue;
            double d = player.distanceToSqr(this);
            // A worked case: not hunting, a sneaking player 10 blocks off gets sees 16 and hears
            // 8, so at 10 > 8 it is found only with line of sight.
            double sees = hunting ? SEES * 1.25D : SEES;
            double hears = hunting ? SEES * 1.25D : HEARS;
            if (player.isShiftKeyDown()) {
                sees *= 0.5D;
                hears *= 0.5D;
            }
            // Invisibility caps sight at 6 blocks but leaves hearing as it is, and hearing is also
            // bounded by sight in the check below.
            if (player.isInvisible()) sees = Math.min(sees, 6.0D);
            // Beyond hearing range it needs line of sight.
            if (d > sees * sees || d > hears * hears && !hasLineOfSight(player)) continue;
            // Keeps the nearest player that passed all the checks.
            if (d < bestD) {
                bestD = d;
                best = player;
            }
        }
        return best;
    }

    /**
     * Starting a hunt holds off the flense for at least 30 idle ticks and the stitch for 40,
     * without shortening longer cooldowns.
     */
    private void beginHunt(ServerLevel level, LivingEntity target) {
        entityData.set(HUNTING, true);
        calm = 0;
        if (flenseIn < 30) flenseIn = 30;
        if (stitchIn < 40) stitchIn = 40;
        growForParty(level);
        callOut(level, target);
    }

    /** Once per hunt, and only when idle or looking over: the call, and a message to nearby players. */
    private void callOut(ServerLevel level, LivingEntity target) {
        byte doing = action();
        // At most once per hunt. It is put off while busy with anything other than looking over,
        // and quarry retries it each tick until it goes out.
        if (called || doing != 0 && doing != 11) return;
        called = true;
        getNavigation().stop();
        begin((byte) 1);

        // The grudge player, as the target, gets a different message from everyone else within
        // reach.
        boolean owed = target instanceof Player p && p.getUUID().equals(grudge);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(CALL_REACH))) {
            player.displayClientMessage(Component.translatable(
                    owed && player == target
                            ? "message.binding.grafter.found_owed"
                            : "message.binding.grafter.found")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }
    }

    /** Raises max health for the players near it; never lowers it. */
    private void growForParty(ServerLevel level) {
        // Counts living survival-style players within PARTY of it, in the same level.
        int n = 0;
        for (Player player : level.players()) {
            if (player.isAlive() && !player.isCreative() && !player.isSpectator()
                    && player.distanceToSqr(this) <= PARTY * PARTY) n++;
        }
        double want = 1.0D + PER_PLAYER * Math.max(0, Math.min(PARTY_MOST, n) - 1);
        // Only ever raises: two players give want 1.5, and if party is already at least 1.5
        // nothing changes, even when players leave.
        if (want <= party + 1.0E-3) return;

        AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
        if (max == null) return;
        // The health share is kept across the change: 200 of 280 is 0.714, and at a new max of 420
        // health becomes 300.
        float share = getHealth() / getMaxHealth();
        max.removeModifier(PARTY_ID);
        max.addPermanentModifier(new AttributeModifier(PARTY_ID, want - 1.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        party = want;
        // Keeps the same health share.
        setHealth(getMaxHealth() * share);
    }

    /* ------------------------------------------------------------------ */
    /* Deciding                                                            */
    /* ------------------------------------------------------------------ */

    /** Answers anyone behind it with the saw, or at its sides with the claws. */
    private boolean guard(ServerLevel level) {
        // Guard only acts while hunting or within 100 ticks of the last blow taken.
        if (!isHunting() && lastHurtAt < level.getGameTime() - 100) return false;

        // The saw answers anyone behind it and needs graft 1; it is checked before the claws.
        if (sawIn == 0 && has(1) && anyoneIn(level, -1, SAW_REACH)) {
            begin((byte) 3);
            return true;
        }

        if (clawIn == 0) {
            int claws = 0;
            // Each taken arm must be present and have someone in its own quarter: bit 1 for graft
            // 3 on the left, bit 2 for graft 4 on the right.
            if (has(3) && anyoneIn(level, 2, CLAW_REACH)) claws |= 1;
            if (has(4) && anyoneIn(level, 3, CLAW_REACH)) claws |= 2;
            if (claws != 0) {
                entityData.set(CLAWS, (byte) claws);
                begin((byte) 5);
                return true;
            }
        }

        return false;
    }

    @Override
    public int getMaxFallDistance() {
        // Its pathing accepts a 4-block drop while it has a target, 3 otherwise.
        return getTarget() == null ? 3 : 4;
    }

    /**
     * Squared distance in x and z only.
     */
    private double flatDistanceSqr(Entity e) {
        double dx = e.getX() - getX();
        double dz = e.getZ() - getZ();
        return dx * dx + dz * dz;
    }

    /** Picks the next action against the quarry, in order: piece, shield, flense, shove, stitch. */
    private boolean decide(ServerLevel level, LivingEntity quarry, double d) {
        // Pieces and the shield are tried before line of sight is checked, so they can start even
        // when the quarry is hidden.
        if (pieceIn == 0 && choosePiece(level)) return true;

        if (shieldIn == 0 && tryShield(level)) return true;

        if (!getSensing().hasLineOfSight(quarry)) return false;

        // The flense and the shove need the quarry within 40 degrees of its facing.
        boolean ahead = ahead(quarry, 40);

        // The flense needs graft 0. Its aim starts at the quarry's feet, and marked names who
        // receives the telegraph.
        if (flenseIn == 0 && has(0) && d < FLENSE_START && ahead) {
            aim = quarry.position();
            marked = quarry.getId();
            begin((byte) 2);
            return true;
        }

        if (shoveIn == 0 && d < SHOVE_START && ahead) {
            begin((byte) 6);
            return true;
        }

        // The stitch needs graft 2, the distance window, and a quarry that SinewThread does not
        // already report as stitched.
        if (stitchIn == 0 && has(2)
                && d > STITCH_NEAR && d < STITCH_FAR && !SinewThread.isStitched(level, quarry)) {
            aim = aimAt(quarry);
            begin((byte) 4);
            return true;
        }

        return false;
    }

    /** Whether {@code e} is within {@code degrees} of its facing. */
    private boolean ahead(Entity e, float degrees) {
        // Compares the normalised flat direction with its facing against cos(degrees): for 40
        // degrees the dot product must be at least 0.766. Anything closer than 0.001 counts as
        // ahead.
        Vec3 to = new Vec3(e.getX() - getX(), 0.0, e.getZ() - getZ());
        double d = to.length();
        return d < 1.0E-3 || to.dot(facing()) / d >= Mth.cos(degrees * Mth.DEG_TO_RAD);
    }

    /** Whether anything hostile to it stands in the given quarter. */
    private boolean anyoneIn(ServerLevel level, int quarter, double reach) {
        // Only entities it may harm are checked. Players must be prey or have hit it in the last
        // 100 ticks, and other mobs must be targeting it.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(reach, 1.0D, reach), this::harms)) {
            boolean meat = e instanceof Player p ? prey(p) || struckLately(p)
                    : e instanceof Mob m && m.getTarget() == this;
            if (meat && inQuarter(e, quarter, reach)) return true;
        }
        return false;
    }

    /** The player hit it within the last five seconds. */
    private boolean struckLately(Player player) {
        // Uses the vanilla last-attacker record, compared in entity ticks against a 100-tick
        // window.
        return getLastHurtByMob() == player && tickCount - getLastHurtByMobTimestamp() < 100;
    }

    /** Inside a quarter: -1 behind, 2 left side, 3 right side. */
    private boolean inQuarter(Entity e, int quarter, double reach) {
        // Distance is measured to the near edge of the other's box, and it must overlap a band
        // from 0.5 below its feet to 3.2 above. Quarter codes other than -1, 2 and 3 always give
        // false.
        Vec3 to = new Vec3(e.getX() - getX(), 0.0, e.getZ() - getZ());
        double d = to.length() - e.getBbWidth() * 0.5;
        if (d > reach || e.getY() > getY() + 3.2 || e.getY() + e.getBbHeight() < getY() - 0.5) return false;
        double n = Math.max(1.0E-3, to.length());
        Vec3 f = facing();
        // Perpendicular to facing; a positive side value is on this side, a negative one on the
        // other.
        Vec3 left = new Vec3(f.z, 0.0, -f.x);
        double along = to.dot(f) / n;
        double side = to.dot(left) / n;
        return switch (quarter) {
            // The left quarter reaches back to along -0.6 and the right to -0.8, while behind
            // starts at -0.15, so a spot can count as both behind and at a side.
            case -1 -> along < -0.15;
            case 2 -> side > 0.55 && along > -0.6;
            case 3 -> side < -0.55 && along > -0.8;
            default -> false;
        };
    }

    /** The middle of the target's body. */
    private static Vec3 aimAt(LivingEntity target) {
        // Half the target's box height above its feet.
        return target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
    }

    /** Between actions: walk at the quarry, or turn to it and edge in when close. */
    private void press(LivingEntity quarry, double d) {
        // Enraged pursuit is 15% faster, on top of the enraged speed modifier.
        double speed = isEnraged() ? 1.15D : 1.0D;
        if (d > SAW_REACH) {
            getLookControl().setLookAt(quarry, 30.0F, 30.0F);
            // A new path is requested every 5 to 9 ticks or once the old one finishes; if pathing
            // fails it steers straight at the quarry.
            if (--repath <= 0 || getNavigation().isDone()) {
                repath = 5 + random.nextInt(5);
                if (!getNavigation().moveTo(quarry, speed)) steer(quarry.position(), speed);
            }
            if (getNavigation().isDone()) steer(quarry.position(), speed);
        } else {
            // Within saw reach it stops pathing and turns at up to 6 degrees a tick, or 8 enraged.
            getNavigation().stop();
            float turn = isEnraged() ? 8.0F : 6.0F;
            face(quarry.position(), turn);
            getLookControl().setLookAt(quarry, turn + 4.0F, 30.0F);
            // It edges forward slowly only while more than 2.3 blocks off and within 30 degrees of
            // facing; otherwise it stands.
            if (d > 2.3 && ahead(quarry, 30.0F)) {
                steer(quarry.position(), 0.6D);
            } else {
                hold();
            }
        }
    }

    /**
     * Setting the wanted position to its own spot at speed 0 cancels any move-control target as
     * well as the path.
     */
    private void hold() {
        getNavigation().stop();
        getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0.0D);
    }

    /** Moves straight toward a point, unless there is no ground a step ahead. */
    private void steer(Vec3 at, double speed) {
        // Probes a point 1.2 blocks along the flat direction and does not move if there is no
        // ground there, so straight steering does not walk it off a ledge.
        Vec3 to = new Vec3(at.x - getX(), 0.0, at.z - getZ());
        if (to.lengthSqr() > 1.0E-4 && level() instanceof ServerLevel level) {
            Vec3 step = position().add(to.normalize().scale(1.2));
            if (!groundUnder(level, step.x, getY(), step.z)) return;
        }
        getMoveControl().setWantedPosition(at.x, at.y, at.z, speed);
    }

    /** Whether there is a solid block from one above to five below the point. */
    private boolean groundUnder(ServerLevel level, double x, double y, double z) {
        // An unloaded column counts as no ground. Otherwise it checks seven blocks, from one above
        // the feet to five below, for any collision shape.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x);
        int by = Mth.floor(y + 0.01);
        int bz = Mth.floor(z);
        if (!level.isLoaded(p.set(bx, by, bz))) return false;
        for (int dy = 1; dy >= -5; dy--) {
            p.set(bx, by + dy, bz);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return true;
        }
        return false;
    }

    /* ------------------------------------------------------------------ */
    /* Actions                                                             */
    /* ------------------------------------------------------------------ */

    /** Starts an action and plays its tell. */
    private void begin(byte action) {
        // begin does not touch aim or marked; callers set those before starting the flense or
        // stitch.
        entityData.set(ACTION, action);
        actionTicks = 0;
        hold();
        switch (action) {
            case 2 -> playSound(GrafterSounds.FLENSE_TELL.get(), 2.0F, 0.95F + random.nextFloat() * 0.1F);
            case 3 -> playSound(GrafterSounds.SAW_TELL.get(), 1.8F, 0.95F + random.nextFloat() * 0.1F);
            case 4 -> playSound(GrafterSounds.STITCH_TELL.get(), 1.6F, 0.95F + random.nextFloat() * 0.1F);
            case 5 -> playSound(GrafterSounds.CLAW_TELL.get(), 1.4F, 0.95F + random.nextFloat() * 0.1F);
            case 6 -> playSound(GrafterSounds.SHOVE.get(), 1.6F, 0.9F + random.nextFloat() * 0.15F);
            case 9 -> playSound(GrafterSounds.SHED.get(), 2.5F, 0.95F + random.nextFloat() * 0.1F);
            case 10 -> playSound(GrafterSounds.REEL.get(), 2.2F, 1.0F);
            case 11 -> playSound(GrafterSounds.SNIFF.get(), 1.4F, 1.0F);
            case 12 -> playSound(GrafterSounds.VANISH.get(), 1.6F, 1.0F);
            default -> {
            }
        }
    }

    /** Ends the current action, sets its cooldown and the recovery gap. */
    private void end() {
        // Enraged cooldowns are a quarter shorter: a flense's 110 to 149 ticks becomes 82 to 111.
        byte action = action();
        // Enraged cooldowns are shorter.
        float k = isEnraged() ? 0.75F : 1.0F;
        switch (action) {
            case 2 -> flenseIn = (int) ((110 + random.nextInt(40)) * k);
            case 3 -> sawIn = (int) ((60 + random.nextInt(20)) * k);
            case 4 -> stitchIn = (int) ((140 + random.nextInt(50)) * k);
            case 5 -> clawIn = (int) ((40 + random.nextInt(20)) * k);
            case 6 -> shoveIn = (int) ((50 + random.nextInt(20)) * k);
            // A finished graft or reel only holds off the next piece search for 30 ticks.
            case 7, 10 -> pieceIn = 30;
            case 8 -> shieldIn = (int) ((360 + random.nextInt(80)) * k);
            default -> {
            }
        }
        entityData.set(ACTION, (byte) 0);
        actionTicks = 0;
        aim = null;
        // Shield, graft and piece state are not reset here; their own code clears them.
        marked = -1;

        // Recovery is 2 ticks after the call or looking over, 5 when enraged, and 8 otherwise.
        recover = action == 1 || action == 11 ? 2 : (isEnraged() ? 5 : RECOVER);
    }

    /**
     * The first tick of an action sees t = 1. hold runs every tick, so nothing moves it during an
     * action except face turning.
     */
    private void tickAction(ServerLevel level, @Nullable LivingEntity quarry) {
        int t = ++actionTicks;
        hold();
        switch (action()) {
            case 1 -> {
                // The call turns toward the quarry for 11 ticks, calls at tick 12 and ends at 40.
                if (quarry != null && t < 12) face(quarry.position(), 10.0F);
                if (t == 12) call(level, quarry);
                if (t >= 40) end();
            }
            case 11 -> tickLook(level, t);
            case 2 -> tickFlense(level, quarry, t);
            case 3 -> tickSaw(level, t);
            case 4 -> tickStitch(level, quarry, t);
            case 5 -> tickClaw(level, t);
            case 6 -> tickShove(level, quarry, t);
            case 7 -> tickGraft(level, t);
            case 8 -> tickShield(level, t);
            // Shed: blood drips every 4 ticks until it ends at tick 26.
            case 9 -> {
                if (t % 4 == 0) level.sendParticles(ModParticles.BLOOD_DRIP.get(),
                        getX(), getY() + 2.6, getZ(), 4, 0.5, 0.3, 0.5, 0.0);
                if (t >= 26) end();
            }
            // Reel after a torn-loose graft: sinew every 4 ticks until it ends at tick 36.
            case 10 -> {
                if (t % 4 == 0) level.sendParticles(SINEW,
                        getX(), getY() + 2.4, getZ(), 3, 0.5, 0.4, 0.5, 0.0);
                if (t >= 36) end();
            }
            // A code with no branch here ends on its first tick.
            default -> end();
        }
    }

    /** The call: sound, particles, and rallying the Flesh-Wed at the quarry. */
    private void call(ServerLevel level, @Nullable LivingEntity quarry) {
        // The enraged call is played at a lower pitch.
        playSound(GrafterSounds.CALL.get(), 4.0F, isEnraged() ? 0.85F : 1.0F);
        level.sendParticles(ModParticles.BLOOD.get(),
                getX(), getY() + 3.0, getZ(), 20, 0.5, 0.3, 0.5, 0.1);
        level.sendParticles(SINEW, getX(), getY() + 2.6, getZ(), 24, 0.9, 0.7, 0.9, 0.02);

        if (quarry != null) rally(level, quarry, CALL_REACH);

        if (isEnraged()) {
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                    getBoundingBox().inflate(CALL_REACH))) {
                player.displayClientMessage(Component.translatable("message.binding.grafter.enraged")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            }
        }
    }

    /** Sets nearby Flesh-Wed cultists on the foe, unless they already have a live non-cultist target. */
    private void rally(ServerLevel level, LivingEntity foe, double reach) {
        // Creative and spectator players are never rallied against. The box is 10 blocks tall, and
        // cultists riding it, such as the shield, are skipped.
        if (foe instanceof Player player && (player.isCreative() || player.isSpectator())) return;
        for (CultistEntity c : level.getEntitiesOfClass(CultistEntity.class,
                getBoundingBox().inflate(reach, 10.0, reach),
                c -> c.isAlive() && c.cult() == Cult.FLESH_WED && c.getVehicle() != this)) {
            LivingEntity current = c.getTarget();
            // A cultist keeps its own live non-cultist target; a cultist whose current target is
            // another cultist is retargeted. A cultist for whom the player passes is left alone
            // too.
            if (current != null && current.isAlive() && !(current instanceof CultistEntity)
                    || foe instanceof Player p && c.passes(p)) continue;
            c.stopChanting();
            c.setTarget(foe);
        }
    }

    /**
     * The speed modifier is 15% of base speed. hasModifier stops a second copy if enrage runs
     * again after the modifier is already present.
     */
    private void enrage() {
        entityData.set(ENRAGED, true);
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null && !speed.hasModifier(ENRAGED_ID)) {
            speed.addPermanentModifier(new AttributeModifier(ENRAGED_ID, 0.15D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /*
     * The flense: mark a line ahead of it, then cut along it at tick 23.
     */
    private void tickFlense(ServerLevel level, @Nullable LivingEntity quarry, int t) {
        // If the cleaver graft is shed during the windup, the flense ends at once.
        if (!has(0)) {
            end();
            return;
        }
        // The aim tracks the quarry until tick 16 and then locks. Turning drops from 7 to 1.5
        // degrees a tick, so the lane hardly moves after lock.
        if (quarry != null && t <= 16) aim = quarry.position();

        if (aim != null) face(aim, t <= 16 ? 7.0F : 1.5F);

        // The telegraph is drawn on even ticks before the cut; the victim is marked only until the
        // lock at 16.
        if (t % 2 == 0 && t < 23) {
            markLine(level, t);
            Entity victim = marked >= 0 ? level.getEntity(marked) : null;
            if (victim instanceof LivingEntity v && t <= 16) markForCut(level, v, t);
        }

        // The cut lands at tick 23 and the action ends at 40.
        if (t == 23) flense(level);
        if (t >= 40) end();
    }

    /** The telegraph: the two edges of the cut on the ground, with drips once it has locked. */
    private void markLine(ServerLevel level, int t) {
        // The lane's edges are drawn every half block from 1 to 5 blocks out, 18 dust particles
        // per call. After the lock, drips appear where (int)(s*2) + t is divisible by 3, so they
        // move along the lane.
        Vec3 f = facing();
        Vec3 side = new Vec3(-f.z, 0, f.x);
        double y = getY() + 0.08;
        boolean locked = t > 16;
        for (double s = 1.0; s <= FLENSE_REACH; s += 0.5) {
            for (int e = -1; e <= 1; e += 2) {
                Vec3 p = position().add(f.scale(s)).add(side.scale(e * FLENSE_HALF));
                level.sendParticles(MARK, p.x, y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
            if (locked && ((int) (s * 2) + t) % 3 == 0) {
                Vec3 p = position().add(f.scale(s));
                level.sendParticles(ModParticles.BLOOD_DRIP.get(), p.x, y + 0.05, p.z, 1, 0.3, 0.0, 0.3, 0.0);
            }
        }
    }

    /** Marks the one the cut is for, and tells a player once. */
    private static void markForCut(ServerLevel level, LivingEntity v, int t) {
        // Six particles in a column from 0.2 to 0.95 of the victim's height, shifted half a step
        // every other call so the column flickers.
        double h = v.getBbHeight();
        double w = v.getBbWidth() * 0.55;
        for (int i = 0; i < 6; i++) {
            double k = (i + (t / 2) % 2 * 0.5) / 6.0;
            level.sendParticles(MARK, v.getX(), v.getY() + h * (0.2 + 0.75 * k), v.getZ(),
                    1, w * 0.1, 0.0, w * 0.1, 0.0);
        }
        // t == 2 is the first marking tick of a flense, so each player is told once per flense.
        if (t == 2 && v instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("message.binding.grafter.marked")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Ground-block particles are spawned at 1.5, 2.5, 3.5 and 4.5 blocks along the lane, wherever
     * the block below is not air.
     */
    private void flense(ServerLevel level) {
        playSound(GrafterSounds.FLENSE.get(), 2.6F, 0.9F + random.nextFloat() * 0.15F);
        Vec3 f = facing();
        Vec3 side = new Vec3(-f.z, 0, f.x);

        for (double s = 1.5; s < FLENSE_REACH; s += 1.0) {
            Vec3 at = position().add(f.scale(s));
            BlockState below = level.getBlockState(BlockPos.containing(at.x, getY() - 0.5, at.z));
            if (!below.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, below),
                        at.x, getY() + 0.1, at.z, 10, 0.35, 0.1, 0.35, 0.15);
            }
        }

        AABB box = getBoundingBox().inflate(FLENSE_REACH + 1.0, 1.0, FLENSE_REACH + 1.0);
        // Each candidate must fall in the lane: between 0.3 and 5 blocks ahead plus half its
        // width, within 0.85 blocks plus half its width sideways, and in a height band around its
        // feet.
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, box, this::harms)) {
            Vec3 to = hit.position().subtract(position()).multiply(1.0, 0.0, 1.0);
            double along = to.dot(f);
            double across = Math.abs(to.dot(side));
            if (along < 0.3 || along > FLENSE_REACH + hit.getBbWidth() * 0.5
                    || across > FLENSE_HALF + hit.getBbWidth() * 0.5
                    || hit.getY() > getY() + 3.5 || hit.getY() + hit.getBbHeight() < getY() - 0.5) continue;

            // A blocking player's shield is disabled, and the blow still lands.
            if (hit instanceof Player player && player.isBlocking()) {
                player.disableShield();
            }

            // When deal reports no hit, the effects, knockback and message are skipped.
            if (!GrafterHarm.deal(level, hit, GrafterHarm.FLENSE, this, this,
                    damageSources().mobAttack(this), FLENSE_THROUGH, FLENSE_ARMOURED)) continue;
            flay(hit, this);
            // Passes the negated facing, which pushes the victim on along the cut, away from it.
            hit.knockback(0.6, -f.x, -f.z);
            level.sendParticles(ModParticles.BLOOD.get(),
                    hit.getX(), hit.getY(0.6), hit.getZ(), 30, 0.3, 0.4, 0.3, 0.2);
            if (hit instanceof ServerPlayer player) {
                player.displayClientMessage(Component.translatable("message.binding.grafter.flensed")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            }
        }
    }

    /**
     * Bleeding and flayed, except on bosses.
     *
     * <p>Flayed is refreshed rather than stacked.</p>
     */
    static void flay(LivingEntity hit, @Nullable Entity by) {
        // Any type in the common bosses tag is spared both effects. Flayed is only re-added if
        // missing or shorter than FLENSE_FLAYS, so a longer one is kept.
        if (hit.getType().is(Tags.EntityTypes.BOSSES)) return;
        hit.addEffect(new MobEffectInstance(ModEffects.BLEEDING, FLENSE_BLEEDS, 0, false, true, true), by);
        MobEffectInstance flayed = hit.getEffect(FleshEffects.FLAYED);
        if (flayed == null || flayed.getDuration() < FLENSE_FLAYS) {
            hit.addEffect(new MobEffectInstance(FleshEffects.FLAYED, FLENSE_FLAYS, 0, false, true, true), by);
        }
    }

    /*
     * The saw: a telegraphed sweep behind it at tick 20.
     */
    private void tickSaw(ServerLevel level, int t) {
        // If the saw graft is lost during the windup, the action ends.
        if (!has(1)) {
            end();
            return;
        }
        // Every third tick before the sweep it draws seven marks on an arc behind it, 24 degrees
        // apart, spanning ±72 degrees at radius 2.89 blocks.
        if (t % 3 == 0 && t < 20) {
            Vec3 back = facing().scale(-1);
            for (int i = -3; i <= 3; i++) {
                double a = i * Math.PI / 7.5;
                Vec3 dir = new Vec3(back.x * Math.cos(a) - back.z * Math.sin(a), 0,
                        back.x * Math.sin(a) + back.z * Math.cos(a));
                Vec3 p = position().add(dir.scale(1.7 * 1.7));
                level.sendParticles(MARK, p.x, getY() + 0.1, p.z, 1, 0.05, 0.0, 0.05, 0.0);
            }
        }
        if (t == 20) sawSweep(level);
        if (t >= 34) end();
    }

    /**
     * Only entities in the behind quarter are hit.
     */
    private void sawSweep(ServerLevel level) {
        playSound(GrafterSounds.SAW.get(), 2.0F, 0.95F + random.nextFloat() * 0.1F);
        Vec3 f = facing();
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(SAW_REACH, 1.0, SAW_REACH), this::harms)) {
            if (!inQuarter(hit, -1, SAW_REACH)) continue;
            // A shield raised toward it is torn away instead of the blow landing.
            if (hit instanceof Player player && player.isBlocking() && facingFrom(player, position())) {
                player.disableShield();
                level.sendParticles(ParticleTypes.CRIT, player.getX(), player.getY(0.6),
                        player.getZ(), 10, 0.3, 0.3, 0.3, 0.2);
                if (player instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.translatable("message.binding.grafter.shield_torn")
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                }
                continue;
            }
            if (!GrafterHarm.deal(level, hit, GrafterHarm.SAW, this, this,
                    damageSources().mobAttack(this), SAW_THROUGH, SAW_ARMOURED)) continue;
            // Bleeding is added after a hit that deal confirmed, whoever was struck.
            hit.addEffect(new MobEffectInstance(ModEffects.BLEEDING, SAW_BLEEDS, 0, false, true, true), this);
            Vec3 away = hit.position().subtract(position()).multiply(1.0, 0.0, 1.0).normalize();
            hit.knockback(0.8, -away.x, -away.z);
            level.sendParticles(ModParticles.BLOOD.get(),
                    hit.getX(), hit.getY(0.5), hit.getZ(), 16, 0.3, 0.3, 0.3, 0.15);
        }
    }

    /** Whether the player is looking roughly toward {@code from}. */
    private static boolean facingFrom(Player player, Vec3 from) {
        // Flat vectors only. A dot product above 0.2 means the look is within about 78 degrees of
        // the direction to the point, and any vector too short to normalise gives false.
        Vec3 look = player.getViewVector(1.0F).multiply(1.0, 0.0, 1.0);
        Vec3 to = from.subtract(player.position()).multiply(1.0, 0.0, 1.0);
        return look.lengthSqr() > 1.0E-4 && to.lengthSqr() > 1.0E-4
                && look.normalize().dot(to.normalize()) > 0.2;
    }

    /*
     * The stitch: throws a sinew thread from the needle hand at tick 18.
     */
    private void tickStitch(ServerLevel level, @Nullable LivingEntity quarry, int t) {
        // The needle graft must stay; the aim follows the quarry's body middle until tick 14.
        if (!has(2)) {
            end();
            return;
        }
        if (quarry != null && t <= 14) {
            aim = aimAt(quarry);
            face(quarry.position(), 12.0F);
        }
        // The thread goes out at tick 18 from the needle hand toward the last aim, and only if an
        // aim was set.
        if (t == 18 && aim != null) {
            Vec3 hand = needleHand();
            level.addFreshEntity(SinewThread.thrown(level, this, hand, aim));
            playSound(GrafterSounds.STITCH.get(), 1.8F, 0.95F + random.nextFloat() * 0.1F);
        }
        if (t >= 30) end();
    }

    /** Where the needle hand is. */
    Vec3 needleHand() {
        // Uses the current position and body yaw; needleHandAt gives the interpolated version for
        // rendering.
        return needleHandAt(position(), yBodyRot);
    }

    /** The needle hand, interpolated for rendering. */
    public Vec3 needleHandAt(float partialTick) {
        return needleHandAt(getPosition(partialTick), Mth.rotLerp(partialTick, yBodyRotO, yBodyRot));
    }

    /**
     * Offset 1.1 blocks forward, 0.9 blocks to the side opposite the left vector, and 1.9 up,
     * turned by the body yaw.
     */
    private Vec3 needleHandAt(Vec3 at, float bodyYaw) {
        float yaw = bodyYaw * Mth.DEG_TO_RAD;
        Vec3 f = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 left = new Vec3(f.z, 0, -f.x);
        return at.add(f.scale(1.1)).add(left.scale(-0.9)).add(0, 1.9, 0);
    }

    /** The front of the chest, interpolated for rendering. */
    public Vec3 chestAt(float partialTick) {
        // 0.9 blocks in front of the body and 2.3 up, at interpolated yaw and position.
        float yaw = Mth.rotLerp(partialTick, yBodyRotO, yBodyRot) * Mth.DEG_TO_RAD;
        return getPosition(partialTick).add(-Mth.sin(yaw) * 0.9, 2.3, Mth.cos(yaw) * 0.9);
    }

    /*
     * The claw: a rake to one or both sides at tick 17.
     */
    private void tickClaw(ServerLevel level, int t) {
        // At tick 17 each arm chosen in CLAWS must still be present and have its target in its own
        // quarter; a hit in either quarter is enough.
        int claws = claws();
        if (t == 17) {
            playSound(GrafterSounds.CLAW.get(), 1.6F, 0.9F + random.nextFloat() * 0.2F);
            for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(CLAW_REACH, 1.0, CLAW_REACH), this::harms)) {
                boolean struck = (claws & 1) != 0 && has(3)
                        && inQuarter(hit, 2, CLAW_REACH)
                        || (claws & 2) != 0 && has(4)
                        && inQuarter(hit, 3, CLAW_REACH);
                if (!struck) continue;
                if (!GrafterHarm.deal(level, hit, GrafterHarm.BLOW, this, this,
                        damageSources().mobAttack(this), CLAW_THROUGH, CLAW_ARMOURED)) continue;
                Vec3 away = hit.position().subtract(position()).multiply(1.0, 0.0, 1.0).normalize();
                hit.knockback(0.6, -away.x, -away.z);
                level.sendParticles(ModParticles.BLOOD.get(),
                        hit.getX(), hit.getY(0.5), hit.getZ(), 8, 0.2, 0.3, 0.2, 0.1);
            }
        }
        if (t >= 28) end();
    }

    /*
     * The shove: knocks back everything in front of it at tick 17.
     */
    private void tickShove(ServerLevel level, @Nullable LivingEntity quarry, int t) {
        // Turns toward the quarry until tick 12, then holds facing until the blow at 17.
        if (quarry != null && t < 13) face(quarry.position(), 8.0F);
        if (t == 17) {
            Vec3 f = facing();
            for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(SHOVE_REACH, 1.0, SHOVE_REACH), this::harms)) {
                Vec3 to = hit.position().subtract(position()).multiply(1.0, 0.0, 1.0);
                double d = to.length();
                // Hit only within reach of the near edge and inside a 60-degree half-cone ahead;
                // anything within 0.3 blocks skips the cone test.
                if (d - hit.getBbWidth() * 0.5 > SHOVE_REACH || d > 0.3 && to.dot(f) / d < 0.5) continue;
                if (hit.getY() > getY() + 3.0 || hit.getY() + hit.getBbHeight() < getY() - 0.5) continue;
                if (!GrafterHarm.deal(level, hit, GrafterHarm.BLOW, this, this,
                        damageSources().mobAttack(this), SHOVE_THROUGH, SHOVE_ARMOURED)) continue;
                // Strong knockback away from it plus a 0.25 upward lift; hurtMarked makes the new
                // velocity go to the client.
                hit.knockback(1.6, -f.x, -f.z);
                hit.setDeltaMovement(hit.getDeltaMovement().add(0, 0.25, 0));
                hit.hurtMarked = true;
            }
        }
        if (t >= 30) end();
    }

    /* ------------------------------------------------------------------ */
    /* Grafting                                                            */
    /* ------------------------------------------------------------------ */

    /**
     * Picks the nearest loose piece it has a slot for, or any piece when hurt, and goes for it.
     */
    private boolean choosePiece(ServerLevel level) {
        // Set before searching, so even a failed search waits 10 ticks before the next.
        pieceIn = 10;

        int grafts = grafts();
        // Below 60% health it takes any piece, even one with no free slot, for the healing in
        // sewOn.
        boolean hurt = getHealth() < getMaxHealth() * 0.6F;
        GraftPiece best = null;
        double bestD = PIECE_REACH * PIECE_REACH;
        // Lifted pieces and pieces aged 320 ticks or more are ignored.
        for (GraftPiece p : level.getEntitiesOfClass(GraftPiece.class,
                getBoundingBox().inflate(PIECE_REACH, 6.0, PIECE_REACH),
                p -> p.isAlive() && !p.isLifted() && p.age() < 320)) {
            if (p.slotOn(grafts) < 0 && !hurt) continue;
            double d = p.distanceToSqr(this);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        if (best == null) return false;
        piece = best.getId();
        goingFor = 0;
        // Walks at once, and may start grafting on this same tick if already in reach.
        return goToPiece(level);
    }

    /** Walks to the chosen piece and starts grafting when in reach; gives up after 140 ticks. */
    private boolean goToPiece(ServerLevel level) {
        // Gives up when the piece is gone, dead, lifted or was sought for more than 140 ticks,
        // then waits 40 ticks before the next search.
        Entity e = level.getEntity(piece);
        if (!(e instanceof GraftPiece p) || !p.isAlive() || p.isLifted() || ++goingFor > 140) {
            piece = -1;
            pieceIn = 40;
            return false;
        }
        double d = Math.sqrt(flatDistanceSqr(p));
        // In reach means 2.6 blocks flat and less than 2.5 blocks vertically.
        if (d <= SEW_REACH && Math.abs(p.getY() - getY()) < 2.5) {
            getNavigation().stop();
            sewSlot = p.slotOn(grafts());
            hurtWhileSewing = 0.0F;
            begin((byte) 7);
            return true;
        }
        // Re-paths when the path finishes or every 10 ticks; when pathing fails it steers
        // straight.
        if (getNavigation().isDone() || goingFor % 10 == 0) {
            if (!getNavigation().moveTo(p, 1.1D)) steer(p.position(), 1.0);
        }
        return true;
    }

    /** Where a seam is in the world. */
    Vec3 slotPosition(int slot) {
        // Seam positions come from the current position and body yaw, so they turn with it.
        return Grafts.seam(slot, position(), yBodyRot);
    }

    /** Lifts the piece at tick 10, holds it up with a thread, and sews it on at tick 50. */
    private void tickGraft(ServerLevel level, int t) {
        // If the piece disappears before tick 50 the graft is abandoned; after 50 the action only
        // waits out its end at 62.
        Entity e = level.getEntity(piece);
        GraftPiece p = e instanceof GraftPiece gp && gp.isAlive() ? gp : null;
        if (p == null && t < 50) {
            piece = -1;
            end();
            return;
        }
        if (p != null && t < 10) face(p.position(), 12.0F);

        // The piece is held 1.45 blocks ahead and 1.95 up, recomputed every tick so it follows its
        // turning.
        Vec3 to = position().add(facing().scale(1.45)).add(0, 1.95, 0);
        if (t == 10 && p != null) {
            p.lift(this, to);
            playSound(GrafterSounds.GRAFT.get(), 1.6F, 1.0F);
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                    getBoundingBox().inflate(24.0))) {
                player.displayClientMessage(Component.translatable("message.binding.grafter.sewing")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
            }
        }
        if (p != null && t > 10 && t < 50) {
            p.liftTo(to);
            if (t % 8 == 0) playSound(GrafterSounds.GRAFT.get(), 1.3F, 0.9F + random.nextFloat() * 0.2F);
            if (t % 3 == 0) {
                // The thread is drawn from the needle hand when it has one, otherwise from a point
                // in front of its chest, in five steps toward the piece.
                Vec3 hand = has(2) ? needleHand() : position().add(facing().scale(0.9)).add(0, 1.8, 0);
                for (int i = 0; i <= 4; i++) {
                    Vec3 q = hand.lerp(p.position().add(0, 0.2, 0), i / 4.0);
                    level.sendParticles(SINEW, q.x, q.y, q.z, 1, 0.02, 0.02, 0.02, 0.0);
                }
            }
        }
        if (t == 50 && p != null) sewOn(level, p);
        if (t >= 62) end();
    }

    /** Sews the piece into its slot if one is free, and heals either way. */
    private void sewOn(ServerLevel level, GraftPiece p) {
        // The slot is worked out again at sewing time, since grafts may have changed during the 50
        // ticks. A new graft comes on fresh with cut 0, and its tint is stored.
        int slot = p.slotOn(grafts());
        if (slot >= 0) {
            setGrafts(Grafts.with(grafts(), slot, true, true, 0));
            entityData.set(TINTS, GrafterTints.with(tints(), slot, p.tint()));
            freshLeft[slot] = FRESH_FOR;
            // A restored cleaver waits at least 40 idle ticks before flensing.
            if (slot == 0) flenseIn = Math.max(flenseIn, 40);
        }
        // Heals 4% of max health even when no slot was free: 11.2 at 280.
        heal(getMaxHealth() * GRAFT_HEALS);
        playSound(GrafterSounds.GRAFT_DONE.get(), 1.8F, 1.0F);
        // With no slot, the particles go to seam 5's position.
        Vec3 at = slotPosition(slot >= 0 ? slot : 5);
        level.sendParticles(SINEW, at.x, at.y, at.z, 20, 0.3, 0.3, 0.3, 0.02);
        level.sendParticles(ModParticles.BLOOD.get(), at.x, at.y, at.z, 12, 0.25, 0.25, 0.25, 0.08);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(24.0))) {
            player.displayClientMessage(Component.translatable("message.binding.grafter.grafted",
                    slot >= 0 ? Grafts.displayName(slot)
                            : Component.translatable("graft.binding.grafter.flesh"))
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
        }
        BindingMod.LOGGER.debug("[grafter] sewed on {} at {}",
                slot >= 0 ? Grafts.name(slot) : "flesh", blockPosition());
        p.discard();
        piece = -1;
    }

    /** Enough damage while sewing destroys the piece and makes it reel. */
    private void tearLoose(ServerLevel level, @Nullable Entity by) {
        // Destroys the piece if it is still loaded, then starts the reel, which sets pieceIn to 30
        // when it ends.
        Entity e = level.getEntity(piece);
        if (e instanceof GraftPiece p) {
            level.sendParticles(ModParticles.BLOOD.get(),
                    p.getX(), p.getY(), p.getZ(), 30, 0.3, 0.3, 0.3, 0.15);
            p.discard();
        }
        piece = -1;
        begin((byte) 10);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(24.0))) {
            player.displayClientMessage(Component.translatable("message.binding.grafter.torn")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
        }
        if (by instanceof ServerPlayer player) ModTriggers.fire(player, "grafter_torn_loose");
    }

    /** Counts down fresh grafts and clears the fresh flag when time runs out. */
    private void tickFresh() {
        // Only a counter that reaches zero this tick clears the fresh flag; the graft's cut is
        // kept. A graft sewn with 240 goes stale after 240 server ticks.
        int grafts = grafts();
        boolean changed = false;
        for (int i = 0; i < 8; i++) {
            if (freshLeft[i] <= 0 || --freshLeft[i] != 0) continue;
            if (Grafts.present(grafts, i) && Grafts.fresh(grafts, i)) {
                grafts = Grafts.with(grafts, i, true, false, Grafts.cut(grafts, i));
                changed = true;
            }
        }
        if (changed) setGrafts(grafts);
    }

    /** Keeps the plates armour modifier in step with the grafts. */
    private void updatePlates() {
        // Server only. It does nothing when the existing modifier already matches plates *
        // PLATE_ARMOUR, and it leaves no modifier when there are no plates.
        if (level().isClientSide) return;
        AttributeInstance armour = getAttribute(Attributes.ARMOR);
        if (armour == null) return;
        int plates = Grafts.plates(grafts());
        AttributeModifier had = armour.getModifier(PLATES_ID);
        if (had != null && Math.abs(had.amount() - plates * PLATE_ARMOUR) < 1.0E-6) return;
        armour.removeModifier(PLATES_ID);
        if (plates > 0) {
            armour.addPermanentModifier(new AttributeModifier(PLATES_ID,
                    plates * PLATE_ARMOUR, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /*
     * The shield: haul a nearby Flesh-Wed cultist onto its chest with the needle arm.
     */
    private boolean tryShield(ServerLevel level) {
        // Needs the needle graft, nobody riding, and health at or below 85%; otherwise it tries
        // again in 40 ticks.
        if (!has(2) || isVehicle() || getHealth() > getMaxHealth() * 0.85F) {
            shieldIn = 40;
            return false;
        }
        CultistEntity best = null;
        double bestD = SHIELD_REACH * SHIELD_REACH;
        // Candidates are living Flesh-Wed cultists under 2.3 blocks tall, neither riding nor
        // carrying anything; the nearest one in sight is chosen.
        for (CultistEntity c : level.getEntitiesOfClass(CultistEntity.class,
                getBoundingBox().inflate(SHIELD_REACH, 4.0, SHIELD_REACH),
                c -> c.isAlive() && c.cult() == Cult.FLESH_WED
                        && !c.isPassenger() && !c.isVehicle() && c.getBbHeight() < 2.3F)) {
            double d = c.distanceToSqr(this);
            if (d < bestD && hasLineOfSight(c)) {
                best = c;
                bestD = d;
            }
        }
        if (best == null) {
            // No candidate: it tries again in 60 ticks.
            shieldIn = 60;
            return false;
        }
        shieldFrom = best.getId();
        begin((byte) 8);
        return true;
    }

    /**
     * If the cultist is lost before tick 44 the action ends. After 44 the action runs on to 54 for
     * the stitched pose.
     */
    private void tickShield(ServerLevel level, int t) {
        Entity e = level.getEntity(shieldFrom);
        boolean ready = e instanceof Mob m && m.isAlive() && !m.isPassenger() && has(2) && !isVehicle();
        if (!ready) {
            if (t < 44) {
                shieldFrom = -1;
                end();
            } else if (t >= 54) {
                end();
            }
            return;
        }
        // Turns toward the cultist, throws the haul thread at 16, then stitches it on once within
        // 2.8 blocks, or at tick 44 if within 7.
        if (t < 16) face(e.position(), 12.0F);

        if (t == 16) {
            level.addFreshEntity(SinewThread.haul(level, this, (Mob) e));
            playSound(GrafterSounds.STITCH.get(), 1.6F, 0.9F);
        }
        if (t > 16 && t <= 44) {
            double d = e.distanceTo(this);
            if (d < 2.8 || t == 44 && d < 7.0) stitchOn(level, (Mob) e);
        }
        if (t >= 54) end();
    }

    /**
     * Riding is forced. Only on success does it lose its AI and get the SHIELD_TAG that freeShield
     * looks for later.
     */
    private void stitchOn(ServerLevel level, Mob m) {
        m.getNavigation().stop();
        m.setTarget(null);
        if (!m.startRiding(this, true)) return;
        m.setNoAi(true);
        m.getPersistentData().putBoolean(SHIELD_TAG, true);
        playSound(GrafterSounds.SHIELD.get(), 1.8F, 1.0F);
        level.sendParticles(SINEW, m.getX(), m.getY(0.6), m.getZ(), 16, 0.3, 0.4, 0.3, 0.02);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(24.0))) {
            player.displayClientMessage(Component.translatable("message.binding.grafter.shielded")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
        }
        shieldFrom = -1;
    }

    /** Drops the shield and gives it its AI back. */
    private void letShieldGo() {
        // Frees only the first passenger, and only a living one.
        if (!(getFirstPassenger() instanceof LivingEntity s)) return;
        s.stopRiding();
        freeShield(s);
    }

    /**
     * Restores AI only for mobs carrying SHIELD_TAG, then removes the tag.
     */
    static void freeShield(LivingEntity s) {
        if (s instanceof Mob m && m.getPersistentData().getBoolean(SHIELD_TAG)) {
            m.setNoAi(false);
            m.getPersistentData().remove(SHIELD_TAG);
        }
    }

    /** The rider sits on its chest, in front of it. */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dimensions, float partialTick) {
        // The rider is set 1.25 blocks in front of it and 1.15 up, turned with the body.
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw) * 1.25, 1.15, Mth.cos(yaw) * 1.25);
    }

    /** The rider faces the way it faces. */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        // The rider's yaw, body and head follow its body yaw every time the rider is positioned.
        super.positionRider(passenger, callback);
        passenger.setYRot(yBodyRot);
        if (passenger instanceof LivingEntity l) {
            l.yBodyRot = yBodyRot;
            l.yHeadRot = yBodyRot;
        }
    }

    /** One passenger, and only a cultist. */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // At most one passenger, and only a cultist.
        return getPassengers().isEmpty() && passenger instanceof CultistEntity;
    }

    @Override
    public boolean shouldRiderSit() {
        // The rider is posed standing, not seated.
        return false;
    }

    /*
     * Wolf in the Fold: it stops to look over a masked player who passes, at most once a minute each.
     */
    private boolean lookOver(ServerLevel level) {
        // Every 10 ticks it looks for a passing player in survival within 7 blocks and in sight,
        // not looked over in the last 1200 ticks. The first such player in the level's list is
        // taken.
        if (tickCount % 10 != 0) return false;
        long now = level.getGameTime();
        for (Player player : level.players()) {
            if (!player.isAlive() || player.isCreative() || player.isSpectator()) continue;
            if (!passes(player)) continue;
            if (player.distanceToSqr(this) > 7.0 * 7.0 || !hasLineOfSight(player)) continue;
            Long at = lookedOver.get(player.getUUID());
            if (at != null && now - at < 1200) continue;
            looking = player.getUUID();
            begin((byte) 11);
            return true;
        }
        return false;
    }

    /**
     * Faces the player for 50 ticks. The time and the advancement are recorded only if the player
     * is still present at the end.
     */
    private void tickLook(ServerLevel level, int t) {
        Player p = looking == null ? null : level.getPlayerByUUID(looking);
        if (p != null) {
            face(p.position(), 8.0F);
            getLookControl().setLookAt(p, 30.0F, 30.0F);
        }
        if (t >= 50) {
            if (p instanceof ServerPlayer sp) {
                lookedOver.put(sp.getUUID(), level.getGameTime());
                sp.displayClientMessage(Component.translatable("message.binding.grafter.passed")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
                ModTriggers.fire(sp, "cult_wolf_in_the_fold");
            }
            looking = null;
            end();
        }
    }

    /**
     * Out of a hunt: walks toward the player it holds a grudge against, or circles its home.
     */
    private void roam(ServerLevel level) {
        // Walks toward a grudge player within 160 blocks, re-pathing every 40 ticks or when the
        // path ends; it does not circle home meanwhile.
        if (grudge != null && level.getPlayerByUUID(grudge) instanceof ServerPlayer owed
                && owed.isAlive() && !owed.isSpectator()
                && owed.distanceToSqr(this) < 160.0 * 160.0) {
            if (--grudgeWalk <= 0 || getNavigation().isDone()) {
                grudgeWalk = 40;
                getNavigation().moveTo(owed.getX(), owed.getY(), owed.getZ(), 0.85);
            }
            return;
        }

        if (home == null) home = blockPosition();

        // A new step is chosen only after the path ends and a pause of 40 to 119 ticks.
        if (!getNavigation().isDone()) return;
        if (--roamPause > 0) return;
        roamPause = 40 + random.nextInt(80);

        // A step around home, 18 to 34 blocks out.
        Vec3 centre = Vec3.atBottomCenterOf(home);
        Vec3 from = position().subtract(centre);
        // Steps 0.3 to 0.65 radians around home. The radius is clamped to 18 to 34 then jittered
        // ±3, so from 10 blocks out it heads to about 18, and circles outward to the ring.
        double a = Math.atan2(from.z, from.x) + 0.3 + random.nextDouble() * 0.35;
        double r = Mth.clamp(from.horizontalDistance(), 18.0, 34.0) + (random.nextDouble() - 0.5) * 6.0;
        double x = centre.x + Math.cos(a) * r;
        double z = centre.z + Math.sin(a) * r;
        BlockPos column = BlockPos.containing(x, getY(), z);
        // Height comes from the heightmap when the column is loaded, otherwise its current height.
        double y = level.isLoaded(column)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        column.getX(), column.getZ())
                : getY();
        getNavigation().moveTo(x, y, z, 0.6);
    }

    /* ------------------------------------------------------------------ */
    /* Attendants                                                          */
    /* ------------------------------------------------------------------ */

    /** Sends attendants at the quarry while hunting, keeps them near otherwise; forgets dead ones. */
    private void tendAttendants(ServerLevel level) {
        // removeIf only drops dead entries and ones that are no longer cultists. A ridden cultist,
        // the shield, is left alone.
        LivingEntity quarry = getTarget();
        attendants.removeIf(id -> {
            Entity e = level.getEntity(id);
            if (e == null) return false;
            if (!(e instanceof CultistEntity c) || !c.isAlive()) return true;
            if (c.isPassenger()) return false;
            if (isHunting() && quarry != null) {
                // While hunting, attendants are unleashed and given the quarry only if they lack a
                // live target and the quarry does not pass for them.
                c.clearRestriction();
                if ((c.getTarget() == null || !c.getTarget().isAlive())
                        && !(quarry instanceof Player p && c.passes(p))) c.setTarget(quarry);
            } else if (c.getTarget() == null) {
                // Idle attendants are leashed within 5 blocks and walk back when more than 9 away.
                c.restrictTo(blockPosition(), 5);
                if (c.distanceToSqr(this) > 9 * 9) c.getNavigation().moveTo(this, 1.0);
            }
            return false;
        });
    }

    public void addAttendant(CultistEntity c) {
        attendants.add(c.getUUID());
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<UUID> attendants() {
        return attendants;
    }

    /* ------------------------------------------------------------------ */
    /* Dawn                                                                */
    /* ------------------------------------------------------------------ */

    /**
     * A night-born Grafter vanishes by day once it is idle, has no quarry and has not been hurt for
     * ten seconds.
     */
    private boolean dawn(ServerLevel level, @Nullable LivingEntity quarry) {
        // Only a nightborn one vanishes, by day, idle, with no quarry and not hurt for 200 ticks.
        // A hunting one also needs 60 calm ticks.
        if (!nightborn || !level.isDay() || quarry != null
                || level.getGameTime() - lastHurtAt < 200 || action() != 0) return false;
        if (isHunting() && calm < 60) return false;
        begin((byte) 12);
        return true;
    }

    /**
     * Smoke every 3 ticks, then vanish at tick 30.
     */
    private void tickVanish(ServerLevel level) {
        int t = ++actionTicks;
        getNavigation().stop();
        if (t % 3 == 0) {
            level.sendParticles(ParticleTypes.SMOKE,
                    getX(), getY() + 1.0, getZ(), 8, 0.5, 0.8, 0.5, 0.01);
        }
        if (t >= 30) vanish(level);
    }

    /**
     * Attendants without a live target are discarded with it; any with a live target stay. The
     * shield is freed and the bar cleared before discarding.
     */
    public void vanish(ServerLevel level) {
        // Attendants without a live target go with it.
        for (UUID id : attendants) {
            Entity e = level.getEntity(id);
            if (!(e instanceof CultistEntity c) || !c.isAlive()
                    || c.getTarget() != null && c.getTarget().isAlive()) continue;
            level.sendParticles(ParticleTypes.SMOKE,
                    c.getX(), c.getY(0.5), c.getZ(), 12, 0.25, 0.6, 0.25, 0.01);
            c.discard();
        }
        letShieldGo();
        level.sendParticles(ParticleTypes.SMOKE, getX(), getY(0.5), getZ(), 30, 0.6, 1.2, 0.6, 0.01);
        boss.removeAllPlayers();
        BindingMod.LOGGER.info("[grafter] gone at dawn from {}", blockPosition());
        discard();
    }

    /*
     * Damage reactions
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Client-side calls and sources it is invulnerable to go straight to the superclass.
        if (level().isClientSide || isInvulnerableTo(source)) return super.hurt(source, amount);
        ServerLevel level = (ServerLevel) level();

        // Immune to tearing.
        if (source.is(Tearing.TORN_APART)) {
            // Tearing never hurts it; the player who tried is told so.
            if (source.getEntity() instanceof ServerPlayer player) {
                player.displayClientMessage(Component.translatable("message.binding.grafter.no_tearing")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
            return false;
        }

        Entity by = source.getEntity();

        // The shield takes blows from the front.
        LivingEntity shield = shield();
        // A frontal blow from someone other than the shield goes to the shield at full amount.
        // Sources that bypass invulnerability are not redirected. It takes no damage, and
        // lastHurtAt is not updated.
        if (shield != null && by != null && by != shield
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && fromFront(source)) {
            shield.hurt(source, amount);
            level.sendParticles(ModParticles.BLOOD.get(),
                    shield.getX(), shield.getY(0.6), shield.getZ(), 8, 0.2, 0.3, 0.2, 0.08);
            return false;
        }

        int grafts = grafts();
        // Seams are checked only for blows from a living entity of at least 2 damage.
        int seam = by instanceof LivingEntity && amount >= 2.0F ? seamStruck(source) : -1;
        float dealt = amount;
        int shed = -1;
        int cut = 0;

        if (seam >= 0) {
            // A 10-damage blow on a seam with cut 1 and 3 steps deals 12.5 and cuts to 1 + 2 = 3,
            // which reaches the steps and sheds it.
            dealt *= SEAM_BITE;
            cut = Grafts.cut(grafts, seam) + (amount >= DEEP_CUT ? 2 : 1);
            if (cut >= Grafts.steps(grafts, seam)) shed = seam;
        }

        float before = getHealth();
        // The cut and shed were worked out above but are applied only if the superclass accepts
        // the damage, so a blow refused by invulnerability frames does not cut.
        boolean hurt = super.hurt(source, dealt);
        if (!hurt) return false;

        // Shedding costs 8% of max health (22.4 at 280) on top of the blow, but never leaves less
        // than 1 health.
        if (shed >= 0 && isAlive()) {
            setHealth(Math.max(1.0F, getHealth() - getMaxHealth() * SHED_COST));
        }
        // took includes the shed cost, which counts toward tearing a graft loose.
        float took = Math.max(0.0F, before - getHealth());
        lastHurtAt = level.getGameTime();

        if (seam >= 0) {
            // Event 90 plus the slot makes the client flash that seam.
            level.broadcastEntityEvent(this, (byte) (EVENT_SEAM + seam));
            Vec3 at = slotPosition(seam);
            level.sendParticles(SINEW, at.x, at.y, at.z, 10, 0.2, 0.2, 0.2, 0.05);
            level.sendParticles(ModParticles.BLOOD.get(), at.x, at.y, at.z, 8, 0.15, 0.15, 0.15, 0.08);
            playSound(GrafterSounds.SEAM.get(), 1.6F, 0.9F + random.nextFloat() * 0.2F);

            if (shed >= 0) {
                shed(level, shed, by);
            } else {
                // A cut that does not shed is stored, keeping the graft's freshness.
                setGrafts(Grafts.with(grafts(), seam, true, Grafts.fresh(grafts(), seam), cut));
                // Once per player: a seam was hit.
                if (by instanceof ServerPlayer player && hinted.add(player.getUUID())) {
                    player.displayClientMessage(Component.translatable("message.binding.grafter.seam")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
                }
            }
        } else if (by instanceof ServerPlayer player && hinted.add(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.binding.grafter.hint")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }

        // Enough damage while sewing tears the piece loose.
        if (action() == 7 && actionTicks >= 10 && actionTicks < 50) {
            // Only damage taken while the piece is held, ticks 10 to 49, counts; 4% of max health,
            // 11.2 at 280, tears it loose.
            hurtWhileSewing += took;
            if (hurtWhileSewing >= getMaxHealth() * TEAR_LOOSE && isAlive()) tearLoose(level, by);
        }

        // Any non-allied attacker is stamped as having betrayed the Flesh-Wed with the current
        // game time, even a masked one, and nearby cultists are rallied against them.
        if (by instanceof LivingEntity attacker && attacker != this && !isAlliedTo(attacker)) {
            if (attacker instanceof Player player) {
                player.getPersistentData().putLong(BETRAYED, level.getGameTime());
            }
            LivingEntity target = getTarget();
            // It switches to the attacker when it has no live target, or on a 1-in-4 roll; never
            // to a player who is not prey.
            if (target == null || !target.isAlive() || random.nextInt(4) == 0) {
                if (!(attacker instanceof Player p) || prey(p)) setTarget(attacker);
            }
            rally(level, attacker, 24.0);
        }
        return true;
    }

    /** Whether the blow came from in front of it. */
    private boolean fromFront(DamageSource source) {
        // A source with no position counts as not from the front, so the shield does not block it.
        Vec3 from = source.getSourcePosition();
        if (from == null) return false;
        Vec3 to = from.subtract(position()).multiply(1.0, 0.0, 1.0);
        double d = to.length();
        return d > 0.3 && to.dot(facing()) / d > 0.35D;
    }

    /**
     * The seam nearest the line of the blow: a player's look for a melee hit, a projectile's path
     * otherwise. -1 if none is close enough, or the blow was neither.
     */
    int seamStruck(DamageSource source) {
        // A melee ray is used only when the player is both the direct and the causing entity; it
        // runs from the eyes along the look, its interaction range plus 1.5 long, with 0.62
        // tolerance.
        Entity direct = source.getDirectEntity();
        Vec3 from;
        Vec3 dir;
        double len;
        double reach;
        if (direct instanceof Player p && direct == source.getEntity()) {
            from = p.getEyePosition();
            dir = p.getViewVector(1.0F);
            len = p.entityInteractionRange() + 1.5;
            reach = 0.62D;
        } else if (direct instanceof Projectile proj) {
            Vec3 v = proj.getDeltaMovement();
            if (v.lengthSqr() < 1.0E-4) return -1;
            // A projectile's ray follows its velocity, from one block behind it, speed plus 3.5
            // long, with 0.75 tolerance.
            dir = v.normalize();
            // Start a block behind the projectile.
            from = proj.position().subtract(dir.scale(1.0));
            len = v.length() + 3.5;
            reach = 0.75D;
        } else {
            return -1;
        }
        int grafts = entityData.get(GRAFTS);
        int best = -1;
        double bestD = reach;
        for (int slot = 0; slot < 8; slot++) {
            if (!Grafts.present(grafts, slot)) continue;
            // The chest seam is covered while it carries a shield.
            if (slot == 5 && isVehicle()) continue;
            Vec3 p = slotPosition(slot);
            // Seams off the body's axis can only be hit from their own side.
            Vec3 axis = new Vec3(getX(), p.y, getZ());
            Vec3 s = p.subtract(axis);
            Vec3 a = from.subtract(axis).multiply(1.0, 0, 1.0);
            // Seams more than 0.2 blocks off the vertical axis are skipped when the ray starts on
            // the opposite side of that axis.
            if (s.horizontalDistance() > 0.2 && s.multiply(1.0, 0, 1.0).dot(a) < 0) continue;
            // Distance from the seam to the nearest point on the clamped ray; the closest seam
            // under the tolerance wins.
            double t = Mth.clamp(p.subtract(from).dot(dir), 0.0, len);
            double d = from.add(dir.scale(t)).distanceTo(p);
            if (d < bestD) {
                bestD = d;
                best = slot;
            }
        }
        return best;
    }

    /** Sheds a graft as a loose piece, keeping its tint. */
    private void shed(ServerLevel level, int slot, @Nullable Entity by) {
        // The tint is read before the graft is removed, so the dropped piece keeps it; the
        // freshness timer for the slot is cleared.
        int tint = GrafterTints.get(tints(), slot);
        setGrafts(Grafts.without(grafts(), slot));
        freshLeft[slot] = 0;

        entityData.set(SHED_SLOT, (byte) slot);
        Vec3 at = slotPosition(slot);
        Vec3 out = at.subtract(position()).multiply(1.0, 0, 1.0);
        // The piece flies outward from the body at 0.3 plus 0.25 upward, or along facing when the
        // seam sits on the axis.
        out = out.lengthSqr() < 1.0E-4 ? facing() : out.normalize();
        GraftPiece piece = GraftPiece.drop(level, GraftPiece.kindOf(slot), tint,
                at, out.scale(0.3).add(0, 0.25, 0));
        level.addFreshEntity(piece);
        level.sendParticles(ModParticles.BLOOD.get(), at.x, at.y, at.z, 40, 0.3, 0.3, 0.3, 0.2);
        level.sendParticles(SINEW, at.x, at.y, at.z, 16, 0.3, 0.3, 0.3, 0.06);

        // Shedding seam 5 drops the shield.
        if (slot == 5) letShieldGo();

        // A piece it was holding is let go, and the shed action then replaces whatever it was
        // doing, including a graft.
        if (isAlive()) {
            if (this.piece >= 0 && level.getEntity(this.piece) instanceof GraftPiece p && p.isLifted()) p.letGo();
            this.piece = -1;
            begin((byte) 9);
        }

        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(24.0))) {
            player.displayClientMessage(Component.translatable("message.binding.grafter.shed",
                            Grafts.displayName(slot))
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
        }
        if (by instanceof ServerPlayer player) ModTriggers.fire(player, "grafter_seam_ripper");
    }

    /*
     * Movement and state.
     */
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // No fall damage up to 8 blocks, and beyond that 5 blocks are taken off: a 10-block fall
        // counts as 5.
        return fallDistance > 8.0F && super.causeFallDamage(fallDistance - 5.0F, multiplier, source);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // The argument is a squared distance, so this despawns it only beyond 128 blocks.
        return distanceToClosestPlayer > 128.0 * 128.0;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        // Every position scores the same for walk targets.
        return 0.0F;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widened so the limbs and the rider outside its box are not culled early.
        return getBoundingBox().inflate(2.0, 1.5, 2.0);
    }

    /**
     * Unit horizontal vector of the body yaw, the same formula needleHandAt and chestAt use.
     */
    private Vec3 facing() {
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    /** Turns body and head toward a point, at most {@code maxTurn} degrees. */
    private void face(Vec3 at, float maxTurn) {
        // Points closer than 0.01 blocks squared are ignored. The yaw is turned by at most maxTurn
        // degrees, and body and head are set to the same value.
        double dx = at.x - getX();
        double dz = at.z - getZ();
        if (dx * dx + dz * dz < 1.0E-4) return;
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        float turned = Mth.approachDegrees(getYRot(), yaw, maxTurn);
        setYRot(turned);
        yBodyRot = turned;
        yHeadRot = turned;
    }

    /*
     * During an action the body holds the rotation face() set.
     */
    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        // During an action the body is pinned to the yaw face() set, so vanilla head turning
        // cannot swing it.
        if (action() == 0) return super.tickHeadTurn(yRot, animStep);
        yBodyRot = getYRot();
        return animStep;
    }

    /*
     * The boss bar
     * ============================================================
     * Shown to players near it while it hunts. Yellow while sewing, white while shedding or reeling.
     */
    private void bossBar(ServerLevel level) {
        // Progress updates every tick. Colour and name change only when the action switches
        // between sewing, shed or reel, and anything else.
        boss.setProgress(getHealth() / getMaxHealth());

        byte action = action();
        BossEvent.BossBarColor colour = action == 7 ? BossEvent.BossBarColor.YELLOW
                : action == 9 || action == 10 ? BossEvent.BossBarColor.WHITE
                : BossEvent.BossBarColor.RED;
        if (colour != boss.getColor()) {
            boss.setColor(colour);
            Component name = hasCustomName() ? getCustomName() : Component.translatable("boss.binding.grafter");
            boss.setName(colour == BossEvent.BossBarColor.YELLOW
                    ? Component.translatable("boss.binding.grafter.sewing", name)
                    : colour == BossEvent.BossBarColor.WHITE
                    ? Component.translatable("boss.binding.grafter.reeling", name)
                    : name);
        }
        // Viewers are updated every 10 ticks: removed beyond 48 blocks, added within 32, so
        // someone between the two keeps the bar.
        if (tickCount % 10 != 0) return;

        boolean show = isHunting() && calm < CALM_AFTER;
        // Iterates a copy because removePlayer changes the viewer set.
        for (ServerPlayer player : List.copyOf(boss.getPlayers())) {
            if (!show || player.hasDisconnected() || player.isRemoved()
                    || player.level() != level || player.distanceToSqr(this) > 48.0 * 48.0) {
                boss.removePlayer(player);
            }
        }
        if (show) {
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                    getBoundingBox().inflate(SEES))) {
                if (player.distanceToSqr(this) < SEES * SEES) boss.addPlayer(player);
            }
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        // A player who stops tracking the entity loses the bar at once.
        super.stopSeenByPlayer(player);
        boss.removePlayer(player);
    }

    /** The bar follows a rename. */
    @Override
    public void setCustomName(@Nullable Component name) {
        // A null name puts back the default bar name.
        super.setCustomName(name);
        boss.setName(name != null ? name : Component.translatable("boss.binding.grafter"));
    }

    /* ------------------------------------------------------------------ */
    /* Death                                                               */
    /* ------------------------------------------------------------------ */

    @Override
    public void die(DamageSource source) {
        // If the superclass did not mark it dead, cleanup is skipped. Otherwise the bar, shield
        // and action are reset, and threads it owns within 32 blocks are removed.
        super.die(source);
        if (level().isClientSide || !dead) return;

        boss.removeAllPlayers();
        letShieldGo();
        entityData.set(ACTION, (byte) 0);
        if (!(level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(32.0))) {
            player.displayClientMessage(Component.translatable("message.binding.grafter.dies")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }
        for (SinewThread thread : level.getEntitiesOfClass(SinewThread.class,
                getBoundingBox().inflate(32.0), t -> t.owner() == this)) {
            thread.discard();
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only removals that destroy it free the shield; an unload keeps the rider stitched.
        if (!level().isClientSide && reason.shouldDestroy()) letShieldGo();
        super.remove(reason);
    }

    /**
     * Drops its grafts one at a time as pieces that rot soon, bleeds, and is removed after 60 ticks.
     */
    @Override
    protected void tickDeath() {
        // Replaces the vanilla death tick. Every 7 ticks before 45 (7, 14, … 42) it drops the
        // first present graft as a piece that rots soon, at most six, then removes itself at tick
        // 60.
        ++deathTime;
        if (!(level() instanceof ServerLevel level)) return;

        if (deathTime % 7 == 0 && deathTime < 45) {
            int grafts = entityData.get(GRAFTS);
            for (int slot = 0; slot < 8; slot++) {
                if (!Grafts.present(grafts, slot)) continue;
                Vec3 at = slotPosition(slot);
                GraftPiece piece = GraftPiece.drop(level, GraftPiece.kindOf(slot),
                        GrafterTints.get(tints(), slot),
                        at, at.subtract(position()).multiply(1.0, 0, 1.0).normalize().scale(0.25).add(0, 0.2, 0));
                piece.rotSoon();
                level.addFreshEntity(piece);
                level.sendParticles(ModParticles.BLOOD.get(), at.x, at.y, at.z, 20, 0.3, 0.3, 0.3, 0.15);
                // Writes GRAFTS directly, without setGrafts, so the plate armour is not
                // recalculated while dying.
                entityData.set(GRAFTS, Grafts.without(grafts, slot));
                break;
            }
        }
        if (deathTime % 3 == 0) {
            level.sendParticles(ModParticles.BLOOD_DRIP.get(),
                    getX(), getY() + 2.0, getZ(), 4, 0.6, 0.6, 0.6, 0.0);
        }
        if (deathTime >= 60 && !isRemoved()) {
            level.sendParticles(ModParticles.BLOOD.get(),
                    getX(), getY() + 1.0, getZ(), 60, 0.8, 0.6, 0.8, 0.2);
            level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.8, getZ(), 20, 0.6, 0.4, 0.6, 0.01);
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, data);
        // Home defaults to the spawn point, and plates are applied for the starting grafts.
        if (home == null) home = blockPosition();
        updatePlates();
        return result;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (home != null) tag.put("GrafterHome", NbtUtils.writeBlockPos(home));
        if (grudge != null) tag.putUUID("Grudge", grudge);
        tag.putBoolean("Nightborn", nightborn);

        ListTag list = new ListTag();
        for (UUID id : attendants) list.add(NbtUtils.createUUID(id));
        tag.put("Attendants", list);

        tag.putInt("Grafts", grafts());
        tag.putInt("Tints", tints());
        // Saves a copy of the freshness timers.
        tag.put("Fresh", new IntArrayTag(freshLeft.clone()));
        tag.putBoolean("Enraged", isEnraged());
        tag.putBoolean("Called", called);
        tag.putDouble("Party", party);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing Grafts entry keeps the MADE_WITH default, a short Fresh array is padded with
        // zeros, and plates are re-derived after loading.
        home = NbtUtils.readBlockPos(tag, "GrafterHome").orElse(null);
        grudge = tag.hasUUID("Grudge") ? tag.getUUID("Grudge") : null;
        nightborn = tag.getBoolean("Nightborn");

        attendants.clear();
        for (Tag t : tag.getList("Attendants", Tag.TAG_INT_ARRAY)) {
            attendants.add(NbtUtils.loadUUID(t));
        }

        if (tag.contains("Grafts")) entityData.set(GRAFTS, tag.getInt("Grafts"));
        entityData.set(TINTS, tag.getInt("Tints"));
        int[] fresh = tag.getIntArray("Fresh");
        for (int i = 0; i < 8; i++) freshLeft[i] = i < fresh.length ? fresh[i] : 0;
        entityData.set(ENRAGED, tag.getBoolean("Enraged"));
        called = tag.getBoolean("Called");
        party = tag.contains("Party") ? tag.getDouble("Party") : 1.0D;
        updatePlates();

        // Restores a custom name on the bar, which otherwise shows the default.
        if (hasCustomName()) boss.setName(getDisplayName());
    }

    /*
     * Sound.
     */
    @Override
    protected SoundEvent getAmbientSound() {
        return GrafterSounds.AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ambient sound interval in ticks, with a volume of 1.8.
        return 120;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return GrafterSounds.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return GrafterSounds.DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 1.8F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(GrafterSounds.STEP.get(), 0.9F, 0.85F + random.nextFloat() * 0.2F);
    }

    /* ------------------------------------------------------------------ */
    /* Client                                                              */
    /* ------------------------------------------------------------------ */

    @Override
    public void tick() {
        // Client only: eases the hunt pose by 0.06 a tick, about 17 ticks from 0 to 1, counts down
        // seam flashes, and drips blood at one side or the other on a tenth of ticks while alive.
        super.tick();
        if (!level().isClientSide) return;

        huntO = hunt;
        hunt = Mth.approach(hunt, isHunting() ? 1.0F : 0.0F, 0.06F);

        for (int i = 0; i < 8; i++) {
            if (flash[i] > 0) flash[i]--;
        }

        if (random.nextInt(10) == 0 && deathTime == 0) {
            float yaw = yBodyRot * Mth.DEG_TO_RAD;
            double fx = -Mth.sin(yaw);
            double fz = Mth.cos(yaw);
            double side = random.nextBoolean() ? 1.0 : -1.0;
            level().addParticle(ModParticles.BLOOD_DRIP.get(),
                    getX() + fx * 0.5 + fz * side * 1.0, getY() + 1.2, getZ() + fz * 0.5 - fx * side * 1.0,
                    0.0, 0.0, 0.0);
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Events 90 to 97 start a 10-tick flash on that seam; other ids go to the superclass.
        if (id >= EVENT_SEAM && id < EVENT_SEAM + 8) {
            flash[id - EVENT_SEAM] = 10;
            return;
        }
        super.handleEntityEvent(id);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The client restarts its action clock whenever the synched action changes.
        if (ACTION.equals(key) && level().isClientSide) actionStart = tickCount;
    }

    /** Ticks into the current action, for the pose. */
    public float actionTime(float partialTick) {
        return tickCount - actionStart + partialTick;
    }

    public float huntPose(float partialTick) {
        return Mth.lerp(partialTick, huntO, hunt);
    }

    /** A seam's flash, 0..1. */
    public float seamFlash(int slot, float partialTick) {
        // Falls linearly from 1.0 when just struck to 0 over 10 ticks.
        return flash[slot] <= 0 ? 0.0F : Math.max(0.0F, (flash[slot] - partialTick) / 10.0F);
    }

    /** Drives the pose of a display copy. */
    public void showAsStandIn(boolean hunting, byte action, int startTick) {
        // Sets the pose directly without the server, easing at 0.08 a tick and writing ACTION
        // locally.
        huntO = hunt;
        hunt = Mth.approach(hunt, hunting ? 1.0F : 0.0F, 0.08F);
        if (action() != action) entityData.set(ACTION, action);
        actionStart = startTick;
    }

    /*
     * The debug surface.
     */
    public String describe(ServerLevel level) {
        // Each present graft appears as name, * when fresh, then cut/steps.
        LivingEntity t = getTarget();
        int g = grafts();
        StringBuilder grafts = new StringBuilder();
        for (int slot = 0; slot < 8; slot++) {
            if (!Grafts.present(g, slot)) continue;
            grafts.append(Grafts.name(slot)).append(Grafts.fresh(g, slot) ? "*" : "")
                    .append(':').append(Grafts.cut(g, slot)).append('/').append(Grafts.steps(g, slot)).append(' ');
        }
        return String.format(
                "Grafter at %s hp %.0f/%.0f (party x%.1f)%s action %s hunting %s target %s grafts [%s] "
                        + "armour %.0f shield %s cooldowns flense %d saw %d claw %d shove %d stitch %d shield %d "
                        + "grudge %s home %s nightborn %s bar %s",
                blockPosition().toShortString(), getHealth(), getMaxHealth(), party,
                isEnraged() ? " ENRAGED" : "",
                GrafterMotion.name(action()), isHunting(), t == null ? "-" : t.getName().getString(),
                grafts.toString().trim(), getAttributeValue(Attributes.ARMOR),
                shield() == null ? "-" : shield().getName().getString(),
                flenseIn, sawIn, clawIn, shoveIn, stitchIn, shieldIn,
                grudge == null ? "-" : grudge.toString().substring(0, 8),
                home == null ? "-" : home.toShortString(), nightborn,
                boss.isVisible() ? boss.getPlayers().size() + " seeing '"
                        + boss.getName().getString() + "' " + boss.getColor() : "none");
    }

    /** Forces an action by name, taking the nearest prey as quarry if it has none. */
    public String force(ServerLevel level, String what) {
        // Without a target it takes the nearest player within SEES who is prey. called is set
        // before beginHunt, so no call replaces the forced action.
        LivingEntity quarry = getTarget();
        if (quarry == null) {
            Player p = level.getNearestPlayer(this, SEES);
            if (p != null && prey(p)) {
                setTarget(p);
                quarry = p;
                if (!isHunting()) {
                    called = true;
                    beginHunt(level, p);
                }
            }
        }
        // Clears the current action without end(), so no cooldown or recovery is set for it.
        entityData.set(ACTION, (byte) 0);
        switch (what) {
            case "call" -> begin((byte) 1);
            case "reel" -> begin((byte) 10);
            case "vanish" -> begin((byte) 12);
            case "saw" -> {
                if (!has(1)) return "it has no saw arm";
                begin((byte) 3);
            }
            case "claw" -> {
                int claws = (has(3) ? 1 : 0) | (has(4) ? 2 : 0);
                if (claws == 0) return "it has no taken arms";
                entityData.set(CLAWS, (byte) claws);
                begin((byte) 5);
            }
            case "flense", "stitch", "shove" -> {
                if (quarry == null) return "no one near it to do that to";
                if (what.equals("flense") && !has(0)) return "it has no cleaver arm";
                if (what.equals("stitch") && !has(2)) return "it has no needle arm";
                aim = what.equals("stitch") ? aimAt(quarry) : quarry.position();
                marked = quarry.getId();
                begin(what.equals("flense") ? (byte) 2 : what.equals("stitch") ? (byte) 4 : (byte) 6);
            }
            case "shield" -> {
                // Health is clamped to 80% so tryShield's 85% check passes.
                shieldIn = 0;
                setHealth(Math.min(getHealth(), getMaxHealth() * 0.8F));
                if (!tryShield(level)) {
                    return "no shield: needs its needle arm, nobody on its chest, and one of the Flesh-Wed within 14 in its sight";
                }
            }
            case "graft" -> {
                pieceIn = 0;
                if (!choosePiece(level)) return "no piece near it that it has room for";
            }
            default -> {
                return "unknown: " + what;
            }
        }
        return "the Grafter: " + what;
    }

    /**
     * Debug hold read at the start of the idle path in customServerAiStep.
     */
    public void setStill(boolean still) {
        this.still = still;
    }

    /** Where each present seam is, as "name x y z; ". */
    public String seams() {
        // Lists present seams with two decimals each.
        StringBuilder out = new StringBuilder();
        for (int slot = 0; slot < 8; slot++) {
            if (!has(slot)) continue;
            Vec3 p = slotPosition(slot);
            out.append(String.format("%s %.2f %.2f %.2f; ", Grafts.name(slot), p.x, p.y, p.z));
        }
        return out.toString().trim();
    }

    /** Puts a graft on or takes it off. */
    public void setGraft(int slot, boolean on, boolean fresh) {
        // A graft put on here has cut 0; its freshness timer runs only when it is on and fresh.
        setGrafts(on ? Grafts.with(grafts(), slot, true, fresh, 0) : Grafts.without(grafts(), slot));
        freshLeft[slot] = on && fresh ? FRESH_FOR : 0;
    }

    /** Sheds a graft without a blow, at the same health cost. */
    public void forceShed(ServerLevel level, int slot, @Nullable Entity by) {
        // Absent slots are ignored. The health cost is taken before shedding, while hurt() takes
        // it after the blow.
        if (!has(slot)) return;
        setHealth(Math.max(1.0F, getHealth() - getMaxHealth() * SHED_COST));
        shed(level, slot, by);
    }

    /*
     * Summoning the attendants.
     */

    /**
     * Spawns up to {@code count} Flesh-Wed acolytes in a ring around the Grafter, on solid ground.
     */
    static List<CultistEntity> bringAttendants(ServerLevel level, GrafterEntity grafter, int count) {
        // Angles are spread evenly with up to half a step of jitter, and the radius is 2.5 to 4
        // blocks: for four attendants the base angles are 0, 90, 180 and 270 degrees plus up to
        // 45.
        List<CultistEntity> brought = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double a = (i + level.random.nextDouble() * 0.5) * Math.PI * 2.0 / count;
            double r = 2.5 + level.random.nextDouble() * 1.5;
            Vec3 at = grafter.position().add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
            // A spot without a floor is skipped, so fewer than count may come.
            Double y = floorNear(level, at, grafter.getY());
            if (y == null) continue;

            CultistEntity c = CultEntities.FLESH_WED_ACOLYTE.get().create(level);
            if (c == null) continue;
            c.moveTo(at.x, y, at.z, level.random.nextFloat() * 360.0F, 0.0F);
            EventHooks.finalizeMobSpawn(c, level,
                    level.getCurrentDifficultyAt(BlockPos.containing(at)),
                    MobSpawnType.EVENT, null);
            // Tagged as an attendant and leashed within 5 blocks before being added.
            c.getPersistentData().putBoolean(ATTENDANT_TAG, true);
            c.restrictTo(grafter.blockPosition(), 5);
            // Only cultists actually added to the level are recorded and returned.
            if (level.addFreshEntity(c)) {
                grafter.addAttendant(c);
                brought.add(c);
            }
        }
        return brought;
    }

    /** A standable floor height near {@code y} in the column, with two clear blocks above it, or null. */
    @Nullable
    static Double floorNear(ServerLevel level, Vec3 at, double y) {
        // Starts three blocks above y and tries eight candidate floors downward. Each needs a
        // colliding non-leaf block below and two non-colliding, fluid-free blocks above. For y 64
        // it checks 67 down to 60.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x = Mth.floor(at.x);
        int z = Mth.floor(at.z);
        int top = Mth.floor(y) + 3;
        if (!level.isLoaded(p.set(x, top, z))) return null;
        for (int fy = top; fy >= top - 7; fy--) {
            BlockPos below = p.set(x, fy - 1, z).immutable();
            BlockState ground = level.getBlockState(below);
            if (ground.getCollisionShape(level, below).isEmpty() || ground.is(BlockTags.LEAVES)) continue;
            boolean room = true;
            for (int k = 0; k < 2; k++) {
                BlockPos head = new BlockPos(x, fy + k, z);
                if (!level.getBlockState(head).getCollisionShape(level, head).isEmpty()
                        || !level.getFluidState(head).isEmpty()) {
                    room = false;
                    break;
                }
            }
            if (room) return (double) fy;
        }
        return null;
    }

    /** How many live Greats are in the level. */
    static int countGreats(ServerLevel level) {
        int n = 0;
        // Walks every entity in the level, so the cost grows with the entity count.
        for (Entity e : level.getAllEntities()) {
            if (e != null && e.isAlive() && e.getType().is(GREATS)) n++;
        }
        return n;
    }

    /** How many live survival players are within {@code r} blocks of {@code at}. */
    static int companyNear(ServerLevel level, Vec3 at, double r) {
        int n = 0;
        // Counts living players not in creative or spectator within r of the point.
        for (Player player : level.players()) {
            if (player.isAlive() && !player.isCreative() && !player.isSpectator()
                    && player.position().distanceToSqr(at) <= r * r) n++;
        }
        return n;
    }
}
