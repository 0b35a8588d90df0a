/*
 * Runs a boss mob whose behaviour is a server-side state machine keyed by a synced action byte: 0
 * is idle, 1 wake, 2 gaze, 3 Gate crossing, 4 Hour, 5 blind, 6 arrival and 7 vanishing. Each
 * server tick, customServerAiStep first regrows globes and then picks or drops a target in quarry.
 * It then refreshes the boss bars and checks the dawn departure. Finally it either advances the
 * running action through tickAction, or, when idle, counts down its waits and lets decide start a
 * Gate, an Hour or a gaze. Blows to the mask part go through hurtMask, which sets eyeBlow around
 * hurt and adds bits to the eyes-out mask until blindAt is reached and the blind action starts.
 * The synced fields carry the action's start time, eyes, globes and gaze target, so the client can
 * compute the mask, orbit and globe positions from the world clock.
 */
package com.pelnovex.binding.cult.great.vigil;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.anatomy.Tearing;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.cult.CultistEntity;
import com.pelnovex.binding.item.HexWardItem;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.relic.RelicWear;
import com.pelnovex.binding.unwoken.great.carillon.CarillonShake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Vector3f;

/**
 * The Watchful cult's Great: the Vigil. A masked boss whose mask carries
 * eyes that can be put out, with three globes orbiting it. It keeps watch
 * around its home, and once hunting it gazes to mark, steps through Gates,
 * sets Hours and looses its globes.
 */
public class VigilEntity extends Monster {

    /**
     * Entity-type tag that countGreats checks against every living entity in every loaded level.
     */
    public static final TagKey<EntityType<?>> GREATS = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("binding", "cult_greats"));

    /**
     * Base max health given in createAttributes; growForParty multiplies it through an attribute
     * modifier, so three nearby players give 1.0 + 0.5 × 2 = 2.0 and a maximum of 520.
     */
    public static final double HEALTH = 260.0;
    /** Extra health multiplier per additional player nearby. */
    public static final double PER_PLAYER = 0.5;
    /**
     * Caps the player count used by growForParty, so the multiplier stops at 1 + 0.5 × 5 = 3.5,
     * that is 910 health.
     */
    private static final int PARTY_MOST = 6;

    /**
     * Sight range in blocks for noticing players while not hunting, and for globe targets that are
     * not marked; it is squared before being compared with squared distances.
     */
    private static final double SEES = 32.0;
    /**
     * A player who does not pass and is this close is noticed even without line of sight.
     */
    private static final double FEELS = 8.0;
    /**
     * A target farther than this is dropped by keepsAfter; KEEPS_OWED replaces it for the
     * grudge-holder by night.
     */
    private static final double KEEPS = 64.0;
    /**
     * Radius within which prey players count toward the party size in partyNear.
     */
    private static final double PARTY = 32.0;
    /**
     * Radius of the box used to find players who get its messages and cultists it rallies (the
     * cultist box is 12 blocks tall).
     */
    private static final double CALLS = 32.0;
    /**
     * Keep-after range for the grudge-holder while owed, twice the usual.
     */
    private static final double KEEPS_OWED = 128.0;
    /**
     * Range within which an owed grudge-holder is noticed with no sight check at all.
     */
    private static final double FEELS_OWED = 96.0;
    /**
     * Gaze range; the gaze only marks and burns while the target is closer than this and in sight.
     */
    private static final double STARE = 34.0;
    /**
     * A masked player's stare counter only rises within this range and in sight.
     */
    private static final double LOOKS_AT = 16.0;
    /** Staring needed to see through a Watchful mask. */
    private static final int KNOWS_AFTER = 120;

    /** Damage multipliers: body, eye blows, and while blind. */
    static final float BODY_WORTH = 0.6F;
    /**
     * Applied in hurt while eyeBlow is set; a 10-damage blow to the mask during the fixed-eyes
     * window becomes 15 before armour.
     */
    static final float EYE_WORTH = 1.5F;
    /**
     * Takes precedence over the eye and body multipliers, so any blow while blind is doubled: 10
     * becomes 20.
     */
    static final float BLIND_WORTH = 2.0F;

    /**
     * Bits 0 to 11 of EYES_OUT stand for the twelve eyes, so the mask fits in an int.
     */
    public static final int EYES = 12;
    /**
     * Base number of eyes out that blinds it; blindAt raises this for party size and earlier
     * blindings.
     */
    private static final int BLIND_AT = 6;
    /**
     * Upper bound for blindAt, so at most ten of the twelve eyes are ever needed.
     */
    private static final int BLIND_MOST = 10;
    /** Mask blows of at least this much put out one eye, or two. */
    private static final float EYE_BLOW = 4.0F;
    /**
     * Compared with the raw amount in hurtMask, before any multiplier: 12 or more puts out two
     * eyes, 4 to under 12 puts out one.
     */
    private static final float EYE_BLOW_TWO = 12.0F;

    /** Damage per burn while it stares. */
    static final float GAZE_BURN = 1.5F;
    /**
     * Length of the mark and of the glowing that goes with it, in ticks.
     */
    static final int MARKED_TICKS = 400;
    /**
     * Blindness length of the shroud; darkness is given for 20 ticks longer.
     */
    static final int SHROUD_TICKS = 60;

    /**
     * Two damage values passed to VigilHarm.deal for the Gate shove, alongside the harm kind GATE.
     */
    static final float SHOVE_THROUGH = 3.0F;
    static final float SHOVE_ARMOURED = 5.0F;
    /**
     * Horizontal reach of the shove; a target also counts out to half its own bounding-box width
     * beyond this.
     */
    private static final double SHOVE_REACH = 4.2;

    /**
     * Idle ticks after an action ends before decide may run again; end uses 4 instead while
     * enraged.
     */
    private static final int RECOVER = 8;
    /**
     * Minimum wait before the first thrown globe once a hunt begins; beginHunt only raises
     * strikeIn to it, never lowers it.
     */
    private static final int FIRST_STRIKE = 120;
    /**
     * Minimum wait before the first falling globe once a hunt begins.
     */
    private static final int FIRST_FALL = 200;
    /**
     * Pause after a globe goes before another may go; decide is also held back until it has
     * counted down to 30.
     */
    private static final int GLOBE_GAP = 40;
    /**
     * Shorter globe pause while enraged.
     */
    private static final int GLOBE_GAP_ENRAGED = 24;
    /**
     * Ticks with no target before the hunt ends; the boss bars are also hidden once calm reaches
     * it.
     */
    private static final int CALM_AFTER = 200;
    private static final double POST_IN = 18.0;
    private static final double POST_OUT = 30.0;

    /**
     * Fixed id of the party health modifier, so removing it before adding keeps only one on the
     * attribute.
     */
    private static final ResourceLocation PARTY_ID = ResourceLocation
            .fromNamespaceAndPath("binding", "vigil_party");

    /** Written on a player who betrayed the Watchful, with the game time. */
    private static final String WATCHFUL_BETRAYED = "binding_cult_betrayed_" + Cult.WATCHFUL.id();

    /**
     * Current action; values 1 to 7 are begun by begin and read on both sides through action().
     * tickAction ends any value it does not handle at once.
     */
    private static final EntityDataAccessor<Byte> ACTION = SynchedEntityData
            .defineId(VigilEntity.class, EntityDataSerializers.BYTE);
    /**
     * Game time, cast to int, when the current action was set; clients work out the action's age
     * from it instead of syncing a tick counter.
     */
    private static final EntityDataAccessor<Integer> ACTION_AT = SynchedEntityData
            .defineId(VigilEntity.class, EntityDataSerializers.INT);
    /**
     * Set by beginHunt or force and cleared by quarry after CALM_AFTER calm ticks; drives the
     * client hunting pose.
     */
    private static final EntityDataAccessor<Boolean> HUNTING = SynchedEntityData
            .defineId(VigilEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set in enrage below 40% health and restored from save; it shortens waits, widens the Hour
     * and allows a third loosed globe.
     */
    private static final EntityDataAccessor<Boolean> ENRAGED = SynchedEntityData
            .defineId(VigilEntity.class, EntityDataSerializers.BOOLEAN);
    /** Bitmask of eyes put out. */
    private static final EntityDataAccessor<Integer> EYES_OUT = SynchedEntityData
            .defineId(VigilEntity.class, EntityDataSerializers.INT);
    /** Bitmask of globes home on the orbit. */
    private static final EntityDataAccessor<Byte> GLOBES = SynchedEntityData
            .defineId(VigilEntity.class, EntityDataSerializers.BYTE);
    /**
     * Network id of the gaze target, or -1 when none; cleared when the gaze ends, on blinding and
     * on death.
     */
    private static final EntityDataAccessor<Integer> GAZE_ON = SynchedEntityData
            .defineId(VigilEntity.class, EntityDataSerializers.INT);
    /** Tick of the newest throw, for the flick pose; -100 = none yet. */
    private static final EntityDataAccessor<Integer> FLICK_AT = SynchedEntityData
            .defineId(VigilEntity.class, EntityDataSerializers.INT);

    /** Violet dust, for its gaze and marks. */
    static final DustParticleOptions VIOLET = new DustParticleOptions(
            new Vector3f(0.55F, 0.36F, 0.84F), 0.9F);
    /** Pale dust, for eyes put out. */
    static final DustParticleOptions PALE = new DustParticleOptions(
            new Vector3f(0.9F, 0.88F, 0.86F), 0.8F);

    /**
     * Health bar; bossBars keeps its progress at health over max health and turns it yellow while
     * blind and red while enraged.
     */
    private final ServerBossEvent boss = new ServerBossEvent(
            Component.translatable("boss.binding.vigil"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
    /** Counts down the eyes left before it goes blind. */
    private final ServerBossEvent eyesBar = new ServerBossEvent(
            Component.translatable("boss.binding.vigil.eyes", BLIND_AT),
            BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);

    /**
     * Hurtbox part whose id is always this entity's id plus one, kept so by setId.
     */
    private final VigilMaskPart mask;

    /**
     * Centre of its watch; set on spawn, or on the first keepWatch if still null, and saved.
     */
    @Nullable
    private BlockPos home;

    /** Night-born Vigils leave at dawn and may despawn far from players. */
    private boolean nightBorn;

    /** The player it holds a grudge against; hunted from farther away by night. */
    @Nullable
    private UUID grudge;

    /** Current health multiplier for the party size. */
    private double party = 1.0;
    /**
     * Number of times it has been blinded; each one adds an eye to blindAt, up to the cap.
     */
    private int blindings;

    /**
     * Server-side ticks since the current action began; begin and end reset it, and tickGaze may
     * jump it ahead.
     */
    private int actionTicks;
    /**
     * Idle ticks left before decide may run again.
     */
    private int recover;
    /**
     * Ticks without a target while hunting; quarry resets it to 0 whenever a target is held. Dawn
     * departure also needs it to be at least 60 if still hunting.
     */
    private int calm = 200;

    // Waits in ticks.
    private int lookIn;
    /**
     * Consecutive hunting ticks the quarry has been out of sight; at 50 a Gate becomes eligible.
     */
    private int unseen;
    /**
     * Rises by one each hunting tick a player stands at its feet and falls by two otherwise; at 20
     * the Hour lands on itself, and at 70 a Gate is tried to get away.
     */
    private int crowded;
    /**
     * Countdown to the next post move in keepWatch; it only runs while navigation is done.
     */
    private int postIn = 200;
    /**
     * Hint stage: 0 none shown, 1 after the body-damage hint, 2 after the first-eye hint. Once at
     * 2 the body hint is never shown.
     */
    private int hinted;
    /**
     * Idle waits for the gaze, the Gate and the Hour; decide starts one only at 0, and end sets a
     * fresh wait for the action that just ran.
     */
    private int gazeIn = 40;
    private int gateIn = 100;
    private int hourIn = 120;
    /**
     * Globe waits, counted down only in tickGlobes, so they run while hunting rather than by the
     * idle countdown.
     */
    private int strikeIn = 40;
    private int fallIn = 100;

    /**
     * Ticks left before any globe may be loosed.
     */
    private int globeGap;
    /**
     * Living target of the running gaze; tickGaze drops to the wind-down if it dies, leaves the
     * level or stops being prey.
     */
    @Nullable
    private LivingEntity gazing;
    /**
     * Ticks the gaze target has been in range and sight inside the burn window; 20 marks, and then
     * every 10 more burns.
     */
    private int held;
    /**
     * Whether this gaze marked its target; if not, the lost-gaze sound plays at its end.
     */
    private boolean markedThem;
    /**
     * Landing spot of the current Gate crossing, cleared when the crossing ends.
     */
    @Nullable
    private Vec3 gateTo;
    /**
     * Where the crossing started; the Vigil comes back out here when the landing has no room at
     * tick 24.
     */
    @Nullable
    private Vec3 gateFrom;
    /** Facing on arrival through the Gate. */
    private float gateYaw;
    /**
     * True only for Gates opened behind a marked player; the shove then happens on arrival.
     */
    private boolean shoves;
    /** Id of the open Gate frame, -1 when none. */
    private int frameId = -1;
    /**
     * Centre chosen for the current Hour, used at tick 8 and cleared when the Hour ends.
     */
    @Nullable
    private Vec3 hourAt;
    /** Ids of loosed globes by slot, -1 while none is out. */
    private final int[] globeOut = { -1, -1, -1 };
    /** Ticks until a lost globe grows back on its slot, -1 when none is growing. */
    private final int[] regrow = { -1, -1, -1 };
    /** How long each masked player has been stared at. */
    private final Map<UUID, Integer> looking = new HashMap<>();
    /** Players held by an Hour, with the game time the hold ends. */
    private final Map<UUID, Long> heldByHour = new HashMap<>();

    /** Game time of the last hurt; keeps it from leaving at dawn mid-fight. */
    private long lastHurtAt = -1000L;
    /** Set while a blow through the mask is being applied. */
    private boolean eyeBlow;
    /** Client-side hunting pose, eased between 0 and 1. */
    private float hunt, huntO;
    /** Logs the damage its blows deal to players. */
    static boolean logBlows;

    public VigilEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 50;
        // The mask part must exist before setId runs, since setId forwards id plus one to it.
        // Taking two from the counter keeps that id free: with the counter at 100, getAndAdd(2)
        // returns 100 and leaves 102, so the Vigil gets 101 and the mask 102.
        this.mask = new VigilMaskPart(this);
        // Reserve two ids: the mask part takes the one after ours.
        this.setId(ENTITY_COUNTER.getAndAdd(2) + 1);
    }

    /**
     * Base stats before the party modifier; full knockback resistance means ordinary knockback
     * does not move it, and step height 1 lets it walk up full blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.12)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    public static boolean checkSpawnRules(EntityType<VigilEntity> type, ServerLevelAccessor level,
                                          MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Never in peaceful, and never from natural or chunk-generation spawning, so only other
        // spawn types such as commands, spawners or events place it.
        return level.getDifficulty() != Difficulty.PEACEFUL
                && spawnType != MobSpawnType.NATURAL
                && spawnType != MobSpawnType.CHUNK_GENERATION;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, (byte) 0);
        builder.define(ACTION_AT, 0);
        builder.define(HUNTING, false);
        builder.define(ENRAGED, false);
        builder.define(EYES_OUT, 0);
        // All three globe slots start at home, bits 0 to 2 set.
        builder.define(GLOBES, (byte) 0b0000111);
        builder.define(GAZE_ON, -1);
        builder.define(FLICK_AT, -100);
    }

    @Override
    protected void registerGoals() {
        // Only floating: the action director drives everything else.
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    // region Synced state, read on both sides.

    public byte action() {
        return entityData.get(ACTION);
    }

    public boolean isHunting() {
        return entityData.get(HUNTING);
    }

    public boolean isEnraged() {
        return entityData.get(ENRAGED);
    }

    public boolean isBlind() {
        // Blindness is not a separate flag but action 5, so it ends exactly when that action ends.
        return action() == 5;
    }

    public int eyesOut() {
        return entityData.get(EYES_OUT);
    }

    public byte globesHome() {
        return entityData.get(GLOBES);
    }

    /** The entity it is gazing at, if any. */
    @Nullable
    public Entity gazeTarget() {
        int id = entityData.get(GAZE_ON);
        // Resolved by id on either side; null when no id is set or the entity is not loaded here.
        return id < 0 ? null : level().getEntity(id);
    }

    /** The tick of the newest throw, for the flick pose. */
    public int flickAt() {
        return entityData.get(FLICK_AT);
    }

    /** Hidden inside its Gate frame mid-crossing. */
    public boolean isInside() {
        byte action = action();
        // Clients have no actionTicks, so they use the synced start time; both sides agree on the
        // window.
        int t = level().isClientSide ? (int) actionTime(0.0F) : actionTicks;
        // Hidden during Gate ticks 18 to 23, the six ticks before it moves at 24. Hurt, picking,
        // projectiles, targeting and the ambient sound all check this.
        return action == 3 && t >= 18 && t < 24;
    }

    @Nullable
    public BlockPos home() {
        return home;
    }

    public void setHome(@Nullable BlockPos home) {
        // Stored as an immutable copy, so a mutable position passed in can change later without
        // moving the home.
        this.home = home == null ? null : home.immutable();
    }

    public void setNightBorn(boolean nightBorn) {
        this.nightBorn = nightBorn;
    }

    public void setGrudge(@Nullable UUID player) {
        this.grudge = player;
    }

    @Nullable
    public UUID grudge() {
        return grudge;
    }

    private float actionClock(float partialTick) {
        // Server time is the tick counter plus the partial tick; the client derives the same value
        // from ACTION_AT.
        return level().isClientSide ? actionTime(partialTick) : actionTicks + partialTick;
    }

    /** World position of the mask for the current action. */
    public Vec3 maskPosition(float pt) {
        // VigilMotion.mask gives a forward offset in m[0] and a height in m[1] for the action and
        // its time; both are turned by the interpolated body yaw.
        double[] m = VigilMotion.mask(action(), actionClock(pt));
        float yaw = Mth.lerp(pt, this.yBodyRotO, this.yBodyRot) * ((float) Math.PI / 180F);
        double x = Mth.lerp(pt, this.xo, this.getX());
        double y = Mth.lerp(pt, this.yo, this.getY());
        double z = Mth.lerp(pt, this.zo, this.getZ());
        // At yaw 0 the sine is 0 and the cosine 1, so the forward offset lands along +z, the
        // direction a Minecraft entity faces at yaw 0.
        return new Vec3(x - Mth.sin(yaw) * m[0], y + m[1], z + Mth.cos(yaw) * m[0]);
    }

    /** Centre of the globes' orbit for the current action. */
    public Vec3 orbitCentre() {
        // Uses a full partial tick and the current, not interpolated, body yaw, so it gives the
        // server-tick position rather than a smooth render one.
        double[] o = VigilMotion.orbit(action(), actionClock(1.0F));
        float yaw = this.yBodyRot * ((float) Math.PI / 180F);
        return new Vec3(this.getX() - Mth.sin(yaw) * o[0], this.getY() + o[1], this.getZ() + Mth.cos(yaw) * o[0]);
    }
    // endregion

    // region Who it spares and who it harms.

    /** Watchful cultists are its allies. */
    @Override
    public boolean isAlliedTo(Entity entity) {
        // Allied to itself, to living Watchful cultists and to anything the base team check
        // allows.
        return entity == this
                || entity instanceof CultistEntity c && c.cult() == Cult.WATCHFUL
                || super.isAlliedTo(entity);
    }

    public static boolean prey(Player player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /** Whether it may harm the entity. */
    public boolean harms(LivingEntity entity) {
        // Armour stands and allies are never harmed; other living things are harmed unless they
        // are players in creative or spectator.
        if (!entity.isAlive() || entity == this || isAlliedTo(entity) || entity instanceof ArmorStand) {
            return false;
        }
        return !(entity instanceof Player player) || !player.isCreative() && !player.isSpectator();
    }

    /** A player wearing a Watchful mask passes, unless they hold its grudge
     *  or betrayed the cult. */
    private boolean passes(Player player) {
        // All three must hold: not the grudge-holder, wearing a Watchful mask, and not counted a
        // betrayer by CultistEntity.betrayed.
        return !player.getUUID().equals(grudge)
                && RelicWear.wearsMaskOf(player, Cult.WATCHFUL.id())
                && !CultistEntity.betrayed(player, Cult.WATCHFUL);
    }

    /** Marked by its gaze. */
    public static boolean marked(LivingEntity entity) {
        return entity.hasEffect(ModEffects.MARKED);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // Guards calls made before the mask field is assigned.
        if (mask != null) {
            mask.setId(id + 1);
        }
    }

    // region PartEntity — the mask is the tracked hurtbox.

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        // The mask is its only part, so part-aware hit detection reaches the mask rather than only
        // the body box.
        return new PartEntity[] { mask };
    }

    public VigilMaskPart maskPart() {
        return mask;
    }
    // endregion

    // region The server tick.

    /** Keeps the mask part on the face every tick. */
    @Override
    public void aiStep() {
        super.aiStep();
        // Placed after movement so the hurtbox matches this tick's position; the client does the
        // same in tick.
        mask.place(maskPosition(1.0F));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) level();
        // Regrowth and lost-globe checks run before the vanish check, so they continue even while
        // it fades away.
        tickGlobesHome(level);

        byte action = action();
        // Vanishing has its own path: no targeting, bars or globes, just the fade and removal.
        if (action == 7) {
            tickVanish(level);
            return;
        }

        LivingEntity quarry = quarry(level);
        // quarry may have started the wake, so the action is read again.
        action = action();
        // Bars are refreshed every tick while not vanishing, including during actions.
        bossBars(level);
        // A night-born Vigil leaves at dawn.
        if (dawn(level, quarry)) {
            return;
        }

        // While an action runs the idle waits and recover do not count down; only tickGlobes
        // advances its own timers. It runs for actions other than wake, blind and arrival, and
        // never while inside the Gate.
        if (action != 0) {
            tickAction(level, quarry);
            if (isHunting() && quarry != null && action != 5
                    && action != 6 && action != 1 && !isInside()) {
                tickGlobes(level, quarry); // globes keep flying during most actions
            }
            return;
        }

        // Each wait stops at 0 and decide starts the matching action only there, so a wait of 0
        // means it is ready.
        if (recover > 0) {
            recover--;
        }
        if (this.gazeIn > 0) {
            this.gazeIn--;
        }
        if (this.gateIn > 0) {
            this.gateIn--;
        }
        if (this.hourIn > 0) {
            this.hourIn--;
        }

        // Not hunting: it keeps watch around home and does nothing with the quarry.
        if (!isHunting()) {
            keepWatch(level);
            return;
        }
        // Hunting but with no target: it stands still until the calm count ends the hunt.
        if (quarry == null) {
            getNavigation().stop();
            return;
        }
        // Enrages once, below 40% of the current maximum: with 260 max that is under 104 health.
        if (!isEnraged() && getHealth() < getMaxHealth() * 0.4F) {
            enrage(level);
        }

        tickGlobes(level, quarry);

        // Horizontal distance only, so height differences do not push it toward a Gate.
        double d = Math.sqrt(flatDistanceSqr(quarry));
        boolean sees = sees(quarry);
        // Counts consecutive ticks out of sight; one sighting resets it to 0.
        this.unseen = sees ? 0 : this.unseen + 1;
        this.crowded = crowdedAtFeet(level) ? this.crowded + 1 : Math.max(0, this.crowded - 2);
        // Turns at most 4 degrees a tick toward the quarry while idle.
        face(quarry.position(), 4.0F);

        // Decide runs only after recovery and at least 10 ticks after the last globe (gap 40 down
        // to 30). A started action ends this tick's idle work.
        if (recover == 0 && globeGap <= 30 && decide(level, quarry, d, sees)) {
            return;
        }

        // Walks after a quarry it sees but is far from; otherwise stands.
        if (!sees || d <= 20.0) {
            // Out of sight, or within 20 blocks, it stands still rather than walking in.
            getNavigation().stop();
        } else if (getNavigation().isDone() || tickCount % 40 == 0) {
            // Re-paths when the path is done or every 40 ticks, so a moving quarry is followed
            // without a new path each tick.
            getNavigation().moveTo(quarry, 1.0);
        }
    }

    /** Keeps, drops or finds its target, and starts or ends the hunt. */
    @Nullable
    private LivingEntity quarry(ServerLevel level) {
        // Drops a target it no longer keeps after, then looks for a new one every five ticks;
        // lookIn starts at 0, so the first search happens at once.
        LivingEntity target = getTarget();
        if (target != null && !keepsAfter(level, target)) {
            setTarget(null);
            target = null;
        }

        // The notice countdown only runs while there is no target.
        if (target == null && --this.lookIn <= 0) {
            this.lookIn = 5;
            Player found = notice(level);
            if (found != null) {
                setTarget(found);
                target = found;
            }
        }

        if (target != null) {
            this.calm = 0;
            if (!isHunting()) {
                // The first target starts the hunt; while hunting, the party size is rechecked
                // every 100 ticks.
                beginHunt(level);
            } else if (tickCount % 100 == 0) {
                growForParty(level);
            }
        } else if (isHunting() && ++this.calm >= CALM_AFTER) {
            // Calm long enough: the hunt ends.
            entityData.set(HUNTING, false);
            // Shortens the wait so keeping watch resumes soon after a hunt ends.
            this.postIn = 100;
        }
        return target;
    }

    /** Whether it keeps after a target: alive, in this level and within
     *  reach, farther for the grudge-holder by night. */
    private boolean keepsAfter(ServerLevel level, LivingEntity target) {
        // For example, the grudge-holder by night is kept up to 128 blocks away, anyone else up to
        // 64.
        double keeps = owed(level, target) ? KEEPS_OWED : KEEPS;
        if (!target.isAlive() || target.level() != level || target.distanceToSqr(this) > keeps * keeps) {
            return false;
        }
        if (target instanceof Player player) {
            // A player is kept only while still prey and not passing as masked.
            return prey(player) && !passes(player);
        }
        // Non-player targets, such as a mob that hit it, are kept unless allied.
        return !isAlliedTo(target);
    }

    /** The nearest player it notices; the grudge-holder is found by night
     *  without needing sight. */
    @Nullable
    private Player notice(ServerLevel level) {
        // Returns the closest qualifying player by squared distance; owed and ordinary players
        // compete on the same distance.
        Player best = null;
        double bestD = Double.MAX_VALUE;
        boolean hunting = isHunting();
        for (Player player : level.players()) {
            if (!prey(player)) {
                continue;
            }
            double d = player.distanceToSqr(this);
            boolean owed = owed(level, player);
            // Quick cut before any sight check: 96 blocks for an owed grudge-holder, 40 for
            // everyone else.
            if (d > (owed ? FEELS_OWED * FEELS_OWED : 40.0 * 40.0)) {
                continue;
            }
            if (owed) {
                if (d < bestD) {
                    best = player;
                    bestD = d;
                }
                continue;
            }
            // Sight range: farther while hunting, halved for sneaking,
            // short for the invisible.
            double sees = hunting ? 40.0 : SEES;
            if (player.isShiftKeyDown()) {
                sees *= 0.5;
            }
            if (player.isInvisible()) {
                sees = Math.min(sees, 6.0);
            }
            // In sight only within the sight range and with a clear line from the mask.
            boolean inSight = d <= sees * sees && sees(player);
            // Masked players are not hunted, only stared at.
            if (passes(player)) {
                // Masked players are never returned; each call only moves their stare counter.
                lookAt(level, player, inSight && d <= LOOKS_AT * LOOKS_AT);
                continue;
            }
            // Out of sight, a player is still noticed within 8 blocks.
            if (!inSight && d > FEELS * FEELS) {
                continue;
            }
            if (d < bestD) {
                best = player;
                bestD = d;
            }
        }
        return best;
    }

    /** The grudge-holder is owed only by night. */
    private boolean owed(ServerLevel level, Entity entity) {
        // isDay is false at night, so the grudge-holder is owed only then; with no grudge nobody
        // is owed.
        return grudge != null && entity.getUUID().equals(this.grudge) && !level.isDay();
    }

    /** Staring at a masked player: rises while in sight, falls when not;
     *  held long enough, it sees through the mask and counts them a
     *  betrayer. */
    private void lookAt(ServerLevel level, Player player, boolean inSight) {
        // Gains 5 per call in sight and loses 5 otherwise. Since notice runs every five ticks
        // while there is no target, n roughly tracks ticks in sight: 24 calls in sight reach 120.
        int n = this.looking.getOrDefault(player.getUUID(), 0);
        n = inSight ? n + 5 : Math.max(0, n - 5);
        if (n >= KNOWS_AFTER) {
            this.looking.remove(player.getUUID());
            // Written under the same key hurt uses for attackers, with the current game time.
            player.getPersistentData().putLong(WATCHFUL_BETRAYED, level.getGameTime());
            if (player instanceof ServerPlayer sp) {
                sp.displayClientMessage(
                        Component.translatable("message.binding.vigil.knows_you")
                                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC),
                        true);
            }
            BindingMod.LOGGER.info("[vigil] saw through {}'s mask", player.getGameProfile().getName());
        } else if (n > 0) {
            this.looking.put(player.getUUID(), n);
            // Turns its head to stare only while idle, so a running action keeps its own facing.
            if (inSight && action() == 0) {
                getLookControl().setLookAt(player, 6.0F, 6.0F);
            }
        } else {
            // An entry at 0 is removed so the map only holds players currently being stared at.
            this.looking.remove(player.getUUID());
        }
    }
    // endregion

    // region Hunting and the party's share of it.

    private void beginHunt(ServerLevel level) {
        // Hunting is set before the wake begins, so wake and the globe timers see it at once.
        entityData.set(HUNTING, true);
        this.calm = 0;
        growForParty(level);
        // The globes wait a while before the first throws.
        this.strikeIn = Math.max(this.strikeIn, FIRST_STRIKE);
        this.fallIn = Math.max(this.fallIn, FIRST_FALL);
        // The wake only plays when no other action runs, for example not during an arrival.
        if (action() == 0) {
            begin((byte) 1);
        }
    }

    /** Raises max health for each extra player nearby, up to PARTY_MOST,
     *  keeping the same share of health. Never lowers it. */
    private void growForParty(ServerLevel level) {
        // Example with three players: want = 1 + 0.5 × 2 = 2.0; at 130 of 260 health the share is
        // 0.5, max becomes 520 and health 260.
        int n = partyNear(level);
        double want = 1.0 + PER_PLAYER * Math.max(0, Math.min(PARTY_MOST, n) - 1);
        // The small tolerance stops equal multipliers from reapplying; a smaller party returns
        // here too, so health is never lowered.
        if (want <= this.party + 1.0E-3) {
            return;
        }
        AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
        if (max == null) {
            return;
        }
        float share = getHealth() / getMaxHealth();
        max.removeModifier(PARTY_ID);
        // ADD_MULTIPLIED_BASE adds base × (want − 1), so 260 × 1.0 extra gives 520 for want 2.0.
        max.addPermanentModifier(new AttributeModifier(PARTY_ID, want - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        this.party = want;
        // Health is rescaled to keep the same share of the new maximum.
        setHealth(getMaxHealth() * share);
    }

    private int partyNear(ServerLevel level) {
        int n = 0;
        for (Player player : level.players()) {
            if (prey(player) && player.distanceToSqr(this) <= PARTY * PARTY) {
                n++;
            }
        }
        // Never below 1, so the multiplier formula never goes under 1.0.
        return Math.max(1, n);
    }

    /** Eyes that must be out to blind it: more for a bigger party and after
     *  each blinding, up to BLIND_MOST. */
    public int blindAt() {
        // Integer division after rounding. With party 2.0, (2.0 − 1.0) / 0.5 = 2, halved to 1, so
        // 6 + 1 = 7; two earlier blindings make it 9, and 10 is the most.
        int extra = (int) Math.round((this.party - 1.0) / PER_PLAYER) / 2;
        return Math.min(BLIND_MOST, BLIND_AT + extra + this.blindings);
    }

    /** Horizontal distance squared. */
    private double flatDistanceSqr(Entity e) {
        // Distance in the horizontal plane only; callers take the square root when they need
        // blocks.
        double dx = e.getX() - getX();
        double dz = e.getZ() - getZ();
        return dx * dx + dz * dz;
    }

    /** Line of sight from the mask to the target's eyes, within 80 blocks. */
    public boolean sees(Entity target) {
        // Traced from the mask, not the body's eyes, against block colliders only; fluids do not
        // block it.
        Vec3 from = maskPosition(1.0F);
        Vec3 to = target.getEyePosition();
        if (from.distanceToSqr(to) > 80.0 * 80.0) {
            return false;
        }
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    /** Whether a player stands close around its feet. */
    private boolean crowdedAtFeet(ServerLevel level) {
        // A box 3.2 blocks out horizontally and 1 up and down around its own box; any prey player
        // in it counts.
        return !level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(3.2, 1.0, 3.2),
                p -> prey(p) && harms(p)).isEmpty();
    }

    // endregion

    // region The decision.

    /** Tries the Gate, then the Hour, then the gaze. */
    private boolean decide(ServerLevel level, LivingEntity quarry, double d, boolean sees) {
        // A Gate is eligible after 50 ticks unseen, beyond 26 blocks, or when crowded for 70; only
        // the crowded case passes away = true.
        if (this.gateIn == 0 && (this.unseen >= 50 || d > 26.0 || this.crowded >= 70)) {
            if (tryGate(level, quarry, this.crowded >= 70)) {
                return true;
            }
            this.gateIn = 30; // nowhere with room: try again soon
        }
        // The Hour is tried next, then the gaze; the order sets which one wins when several are
        // ready on the same tick.
        if (this.hourIn == 0 && tryHour(level, quarry)) {
            return true;
        }
        if (this.gazeIn == 0) {
            // Sets up a fresh gaze: held and markedThem are reset so the previous target's count
            // does not carry over.
            LivingEntity on = gazeChoice(level, quarry);
            if (on != null) {
                this.gazing = on;
                this.held = 0;
                this.markedThem = false;
                entityData.set(GAZE_ON, on.getId());
                begin((byte) 2);
                return true;
            }
        }
        return false;
    }

    /** Players held by an Hour come first, then the quarry, if in sight
     *  and range. */
    @Nullable
    private LivingEntity gazeChoice(ServerLevel level, LivingEntity quarry) {
        // Entries are game-time deadlines; expired ones are removed while scanning. The first live
        // held player in range and sight wins, in no particular order of the map.
        long now = level.getGameTime();
        var it = this.heldByHour.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getValue() < now) {
                it.remove();
                continue;
            }
            Player held = level.getPlayerByUUID(e.getKey());
            if (held != null && prey(held) && held.distanceToSqr(this) < STARE * STARE
                    && sees(held)) {
                return held;
            }
        }
        // Falls back to the quarry under the same range and sight tests, or nobody.
        return quarry.distanceToSqr(this) < STARE * STARE && sees(quarry) ? quarry : null;
    }

    /**
     * Players count when harmable and not passing; marked ones out to 40 blocks without sight,
     * others only inside 32 and in sight.
     */
    private List<LivingEntity> globeTargets(ServerLevel level) {
        List<LivingEntity> all = new ArrayList<>();
        for (Player player : level.players()) {
            // Marked players within 40 blocks, others within 32 and in sight.
            if (prey(player) && harms(player) && !passes(player)) {
                double d = player.distanceToSqr(this);
                if (d <= 40.0 * 40.0
                        && (marked(player) || d < SEES * SEES && sees(player))) {
                    all.add(player);
                }
            }
        }
        // A non-player target in sight is a target too.
        LivingEntity target = getTarget();
        // A player target is already covered by the loop; a non-player target counts while alive
        // and in sight, with only the 80-block limit of sees.
        if (target != null && !(target instanceof Player) && target.isAlive() && sees(target)) {
            all.add(target);
        }
        return all;
    }
    // endregion

    // region The action driver.

    private void setAction(byte action) {
        // The start time is synced with the action so clients can time it.
        entityData.set(ACTION, action);
        entityData.set(ACTION_AT, (int) level().getGameTime());
    }

    /**
     * Every action starts at tick 0 with navigation stopped; only wake, gaze, blind and vanish
     * have a start sound here.
     */
    private void begin(byte action) {
        setAction(action);
        this.actionTicks = 0;
        getNavigation().stop();
        switch (action) {
            case 1 -> playSound(VigilSounds.WAKE.get(), 3.0F, 1.0F);
            case 2 -> playSound(VigilSounds.GAZE_TELL.get(),
                    2.6F, 0.95F + this.random.nextFloat() * 0.1F);
            case 5 -> playSound(VigilSounds.BLIND.get(), 3.2F, 1.0F);
            case 7 -> playSound(VigilSounds.VANISH.get(), 2.4F, 1.0F);
            default -> {
            }
        }
    }

    private void end() {
        // Each action sets its own next wait; enraged waits are shorter.
        byte action = action();
        // Enraged waits are three quarters: a gaze wait of 170 to 229 ticks becomes 127 to 171.
        float k = isEnraged() ? 0.75F : 1.0F;
        switch (action) {
            // After waking, the gaze is ready within at most 16 idle ticks.
            case 1 -> this.gazeIn = Math.min(this.gazeIn, 16);
            case 2 -> this.gazeIn = (int) ((170 + this.random.nextInt(60)) * k);
            case 3 -> this.gateIn = (int) ((160 + this.random.nextInt(60)) * k);
            case 4 -> this.hourIn = (int) ((230 + this.random.nextInt(70)) * k);
            default -> {
            }
        }
        if (action == 2) {
            this.gazing = null;
            entityData.set(GAZE_ON, -1);
        }
        setAction((byte) 0);
        this.actionTicks = 0;
        // Every action ends with a short recovery before decide may run again.
        this.recover = isEnraged() ? 4 : RECOVER;
    }

    private void tickAction(ServerLevel level, @Nullable LivingEntity quarry) {
        // Pre-increment, so the first tick after begin sees t = 1.
        int t = ++this.actionTicks;
        getNavigation().stop();
        switch (action()) {
            case 1 -> {
                if (quarry != null) {
                    face(quarry.position(), 12.0F);
                }
                // The rally happens at tick 10 and the wake ends at 30.
                if (t == 10) {
                    callTheWatchful(level, quarry);
                }
                if (t >= 30) {
                    end();
                }
            }
            case 2 -> tickGaze(level, t);
            case 3 -> tickGate(level, t);
            case 4 -> tickHour(level, quarry, t);
            case 5 -> tickBlind(level, t);
            case 6 -> {
                if (quarry != null) {
                    face(quarry.position(), 10.0F);
                }
                // Arrival: a burst of dust at tick 2 and a hold until 30.
                if (t == 2) {
                    level.sendParticles(VIOLET, this.getX(), this.getY() + 2.5, this.getZ(),
                            40, 0.5, 1.4, 0.5, 0.03);
                }
                if (t >= 30) {
                    end();
                    shutFrame(level);
                    // Arriving with a quarry starts the hunt.
                    if (quarry != null && !isHunting()) {
                        beginHunt(level);
                    }
                }
            }
            default -> end(); // unknown actions end
        }
    }

    /** Rallies the Watchful cultists nearby against its quarry. */
    private void callTheWatchful(ServerLevel level, @Nullable LivingEntity quarry) {
        // Dust and sound come even with no quarry; the rally and messages need one.
        playSound(VigilSounds.GAZE_LOST.get(), 0.1F, 1.0F);
        level.sendParticles(VIOLET, orbitCentre().x, orbitCentre().y, orbitCentre().z,
                30, 1.2, 0.6, 1.2, 0.04);
        if (quarry == null) {
            return;
        }
        rally(level, quarry);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(CALLS))) {
            player.displayClientMessage(
                    Component.translatable("message.binding.vigil.wakes")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC),
                    true);
        }
    }

    /** Sets nearby Watchful cultists without a living non-cultist target on
     *  the foe, unless the foe passes them. */
    private void rally(ServerLevel level, LivingEntity foe) {
        // Creative and spectator players are never set as a cultist target.
        if (foe instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return;
        }
        for (CultistEntity c : level.getEntitiesOfClass(CultistEntity.class,
                getBoundingBox().inflate(CALLS, 12.0, CALLS),
                c -> c.isAlive() && c.cult() == Cult.WATCHFUL)) {
            LivingEntity current = c.getTarget();
            // Cultists already after a living non-cultist keep their target; one with no target, a
            // dead one or a cultist target is redirected.
            if (current != null && current.isAlive() && !(current instanceof CultistEntity)) {
                continue;
            }
            // Each cultist's own passes check decides whether a masked player is spared.
            if (foe instanceof Player player && c.passes(player)) {
                continue;
            }
            c.stopChanting();
            c.setTarget(foe);
        }
    }

    private void enrage(ServerLevel level) {
        // Only set here, or on load from save; the hunt code only calls it while not yet enraged.
        entityData.set(ENRAGED, true);
        playSound(VigilSounds.WAKE.get(), 3.5F, 0.8F);
        level.sendParticles(VIOLET, orbitCentre().x, orbitCentre().y, orbitCentre().z,
                60, 1.5, 0.8, 1.5, 0.06);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(CALLS))) {
            player.displayClientMessage(
                    Component.translatable("message.binding.vigil.enraged")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC),
                    true);
        }
    }
    // endregion

    // region The gaze.

    private void tickGaze(ServerLevel level, int t) {
        // Timeline: turning to 20, the gaze sound at 20, the burn window from 21 to 70, the lost
        // sound at 70 if nothing was marked, and the end at 84.
        LivingEntity on = this.gazing;
        if (on == null || !on.isAlive() || on.level() != level || on instanceof Player p && !prey(p)) {
            if (t < 70) {
                // A lost target skips to the wind-down, so the action still ends 14 ticks later
                // instead of at once.
                this.actionTicks = 70; // skip ahead to the wind-down
            }
            if (t >= 84) {
                end();
            }
            return;
        }

        if (t <= 70) {
            // Turns fast (6 degrees a tick) during the tell, then slowly (3) while staring, and
            // not at all during the wind-down.
            face(on.position(), t < 20 ? 6.0F : 3.0F);
        }
        if (t == 20) {
            playSound(VigilSounds.GAZE.get(), 3.0F, 1.0F);
        }

        // Held in sight long enough, the target is marked, then burned
        // every ten ticks.
        if (t > 20 && t <= 70) {
            // Only ticks in range and sight count, so breaking line of sight delays the mark.
            if (on.distanceToSqr(this) < STARE * STARE && sees(on)) {
                this.held++;
                // The window is 50 ticks, so held reaches at most 50: the mark at 20 and burns at
                // 30, 40 and 50, three burns of 1.5 at most.
                if (this.held == 20) {
                    markThem(level, on);
                } else if (this.held > 20 && (this.held - 20) % 10 == 0) {
                    burn(level, on);
                }
            }
        }

        if (t == 70 && !this.markedThem) {
            level.playSound(null, on.getX(), on.getEyeY(), on.getZ(),
                    VigilSounds.GAZE_LOST.get(), SoundSource.HOSTILE, 1.4F, 1.0F);
        }
        if (t >= 84) {
            end();
        }
    }

    private void markThem(ServerLevel level, LivingEntity on) {
        this.markedThem = true;
        // Mark and glow last the same 400 ticks; globe targeting, Gates and the fall order all
        // read the mark.
        on.addEffect(new MobEffectInstance(ModEffects.MARKED, MARKED_TICKS,
                0, false, true, true), this);
        on.addEffect(new MobEffectInstance(MobEffects.GLOWING, MARKED_TICKS,
                0, false, false, true), this);
        shroud(on, true);
        level.playSound(null, on.getX(), on.getEyeY(), on.getZ(),
                VigilSounds.MARK.get(), SoundSource.HOSTILE, 1.8F, 1.0F);
        level.sendParticles(VIOLET, on.getX(), on.getEyeY(), on.getZ(),
                16, 0.3, 0.3, 0.3, 0.02);
        if (on instanceof ServerPlayer player) {
            player.displayClientMessage(
                    Component.translatable("message.binding.vigil.marked")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC),
                    true);
        }
    }

    /** Blinds and darkens the target. On the mark a hex ward may turn it
     *  aside; later burns only renew it on players it still holds. */
    private void shroud(LivingEntity on, boolean first) {
        // On the mark, a player's hex ward may turn the shroud aside entirely.
        Binding hex = Bindings.SHROUD;
        if (first && on instanceof ServerPlayer player && HexWardItem.turnAside(player, hex)) {
            return;
        }
        // On later burns, a player is only renewed while still darkened or blinded, so a player
        // whose ward turned the first shroud stays clear. Non-players are always renewed.
        if (!first && on instanceof ServerPlayer player
                && !player.hasEffect(MobEffects.DARKNESS) && !player.hasEffect(MobEffects.BLINDNESS)) {
            return;
        }
        on.addEffect(new MobEffectInstance(MobEffects.BLINDNESS,
                SHROUD_TICKS, 0, false, true, true), this);
        // Darkness outlasts blindness by 20 ticks.
        on.addEffect(new MobEffectInstance(MobEffects.DARKNESS,
                SHROUD_TICKS + 20, 0, false, true, true), this);
    }

    /** Gaze damage, then the shroud renewed. */
    private void burn(ServerLevel level, LivingEntity on) {
        // Health before the blow, so the log shows what was actually lost after armour and other
        // reductions.
        float before = on.getHealth();
        if (VigilHarm.through(level, on, VigilHarm.GAZE, this, this, GAZE_BURN)) {
            logBlow(on, "gaze", before - on.getHealth());
        }
        shroud(on, false);
        level.sendParticles(VIOLET, on.getX(), on.getEyeY(), on.getZ(),
                6, 0.25, 0.25, 0.25, 0.01);
    }
    // endregion

    // region The eyes.

    /** A blow to the mask part. While the eyes are fixed it counts as an
     *  eye blow, and a heavy one puts out one or two eyes. */
    boolean hurtMask(DamageSource source, float amount) {
        // Client calls and blows while it is inside the Gate are refused.
        if (!isAlive() || isInside() || level().isClientSide) {
            return false;
        }
        // Outside the fixed-eyes window from VigilMotion, a mask hit is an ordinary body hit at
        // the body multiplier.
        if (!VigilMotion.eyesFixed(action(), this.actionTicks)) {
            return hurt(source, amount);
        }

        this.eyeBlow = true;
        boolean hurt;
        // try/finally clears eyeBlow even if hurt throws, so later body hits are not counted as
        // eye blows.
        try {
            hurt = hurt(source, amount);
        } finally {
            this.eyeBlow = false;
        }
        if (!hurt) {
            return false;
        }
        // From the raw amount: 3.9 puts out none, 5 puts out one, 12 puts out two. The eye
        // multiplier still applied to the damage either way.
        int n = amount >= EYE_BLOW_TWO ? 2 : amount >= EYE_BLOW ? 1 : 0;
        // Skipped if the blow killed it.
        if (n > 0 && isAlive()) {
            putOut(n, source);
        }
        return true;
    }

    private void putOut(int n, DamageSource source) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Each eye picked goes into the local mask before the next scan, so two eyes in one blow
        // are never the same one.
        int out = eyesOut();
        for (int k = 0; k < n; k++) {
            List<Integer> open = new ArrayList<>();
            for (int i = 0; i < EYES; i++) {
                if ((out & 1 << i) == 0) {
                    open.add(i);
                }
            }
            if (open.isEmpty()) {
                break; // every eye is already out
            }
            // A random open eye: with eyes 0 and 2 out, the choice is among 1 and 3 to 11.
            out |= 1 << open.get(this.random.nextInt(open.size()));
        }
        entityData.set(EYES_OUT, out);

        Vec3 m = maskPosition(1.0F);
        level.sendParticles(PALE, m.x, m.y, m.z, 14, 0.25, 0.25, 0.25, 0.04);
        level.sendParticles(VIOLET, m.x, m.y, m.z, 10, 0.2, 0.2, 0.2, 0.03);
        playSound(VigilSounds.EYE_OUT.get(), 2.4F, 0.9F + this.random.nextFloat() * 0.2F);

        // The first eye put out tells the player, once.
        if (this.hinted < 2 && source.getEntity() instanceof ServerPlayer player) {
            this.hinted = 2;
            player.displayClientMessage(
                    Component.translatable("message.binding.vigil.eye_out")
                            .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC),
                    true);
        }
        // Compared with the current blindAt, which grows with party size and blindings.
        if (Integer.bitCount(out) >= blindAt()) {
            blind(level);
        }
    }

    private void blind(ServerLevel level) {
        // Any running gaze is dropped and the blind action replaces whatever action was running.
        this.gazing = null;
        entityData.set(GAZE_ON, -1);
        begin((byte) 5);
        Vec3 m = maskPosition(1.0F);
        level.sendParticles(ParticleTypes.CRIT, m.x, m.y, m.z, 30, 0.5, 0.5, 0.5, 0.3);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(CALLS))) {
            player.displayClientMessage(
                    Component.translatable("message.binding.vigil.blind")
                            .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC),
                    true);
            // Every player in the call box gets the message; only prey within 24 blocks get the
            // advancement trigger.
            if (prey(player) && player.distanceToSqr(this) < 24.0 * 24.0) {
                ModTriggers.fire(player, "vigil_eyes_put_out");
            }
        }
        BindingMod.LOGGER.info("[vigil] blinded at {} ({} eyes out)",
                blockPosition(), Integer.bitCount(eyesOut()));
    }

    private void tickBlind(ServerLevel level, int t) {
        if (t % 6 == 0) {
            Vec3 m = maskPosition(1.0F);
            level.sendParticles(VIOLET, m.x, m.y, m.z, 3, 0.3, 0.2, 0.3, 0.01);
        }
        // The eyes-back sound plays 24 ticks before the eyes return.
        if (t == 76) {
            playSound(VigilSounds.EYES_BACK.get(), 2.4F, 1.0F);
        }
        if (t >= 100) {
            // All eyes return at 100 ticks, and the blinding count rises so the next blinding
            // needs one more eye.
            entityData.set(EYES_OUT, 0);
            this.blindings++;
            end();
            // Eyes back: it steps away through a Gate if it can.
            this.gazeIn = Math.max(this.gazeIn, 60);
            LivingEntity quarry = getTarget();
            // Tries a getting-away Gate at once; failing that, the Gate wait is cleared so decide
            // may try again soon.
            if (quarry != null && tryGate(level, quarry, true)) {
                return;
            }
            this.gateIn = 0;
        }
    }
    // endregion

    // region The Hour.

    private boolean tryHour(ServerLevel level, LivingEntity quarry) {
        // Crowded at its feet: on itself. Otherwise on the target with the
        // most players around it, the quarry counting one extra.
        Vec3 at = null;
        // Crowded for 20 ticks, the Hour lands on its own position.
        if (this.crowded >= 20) {
            at = position();
        } else {
            LivingEntity best = null;
            int bestN = -1;
            for (LivingEntity e : globeTargets(level)) {
                // Only targets within 24 blocks are considered.
                if (e.distanceToSqr(this) > 24.0 * 24.0) {
                    continue;
                }
                int n = level.getEntitiesOfClass(Player.class,
                        e.getBoundingBox().inflate(3.5, 1.5, 3.5),
                        p -> p != e && prey(p)).size();
                // The quarry gets one extra. With the quarry near one other player (n = 2) and
                // another target near two (n = 2), the strict greater-than keeps whichever came
                // first in globeTargets.
                if (e == quarry) {
                    n++;
                }
                if (n > bestN) {
                    best = e;
                    bestN = n;
                }
            }
            if (best != null) {
                at = best.position();
            }
        }
        // No target within range means no Hour, and the Hour wait is not reset.
        if (at == null) {
            return false;
        }
        this.hourAt = at;
        begin((byte) 4);
        return true;
    }

    private void tickHour(ServerLevel level, @Nullable LivingEntity quarry, int t) {
        if (this.hourAt != null) {
            face(this.hourAt, 10.0F);
        }
        // The Hour is spread once, at tick 8, with the height snapped to the floor below.
        if (t == 8 && this.hourAt != null) {
            Vec3 at = this.hourAt;
            double y = groundY(level, at);
            float r = isEnraged() ? 4.5F : 3.5F;
            // Enraged Hours use radius 4.5 instead of 3.5 and pass 34 instead of 40 to
            // VigilClock.spread.
            VigilClock.spread(level, this, at.x, y, at.z, isEnraged() ? 34 : 40, r);
        }
        // The action lasts 20 ticks whatever the Hour does afterwards.
        if (t >= 20) {
            this.hourAt = null;
            end();
        }
    }

    /** A player held by an Hour is gazed at and struck sooner. */
    void hourHeld(ServerPlayer player) {
        // Only takes effect on the server level.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // The hold lasts 60 game ticks and makes the player the first gaze choice until then.
        this.heldByHour.put(player.getUUID(), level.getGameTime() + 60L);
        // Brings the gaze within 4 ticks and the falling globe within 10, never lengthening either
        // wait.
        this.gazeIn = Math.min(this.gazeIn, 4);
        this.fallIn = Math.min(this.fallIn, 10);
    }
    // endregion

    // region The globes.

    private void tickGlobesHome(ServerLevel level) {
        // A loosed globe whose entity is gone counts as home again.
        if (this.tickCount % 20 == 0) {
            for (int i = 0; i < 3; i++) {
                if (this.globeOut[i] >= 0 && !(level.getEntity(this.globeOut[i]) instanceof VigilGlobe)) {
                    globeHome(i);
                }
            }
        }
        // Lost globes grow back on their slots.
        for (int i = 0; i < 3; i++) {
            // Counts down each tick; at 0 the slot is home again and the counter goes back to -1.
            if (this.regrow[i] >= 0 && --this.regrow[i] <= 0) {
                this.regrow[i] = -1;
                setGlobeHome(i, true);
                Vec3 c = orbitCentre();
                level.playSound(null, c.x, c.y, c.z, VigilSounds.GLOBE_GROW.get(),
                        SoundSource.HOSTILE, 1.4F, 1.0F);
            }
        }
    }

    /**
     * The timers count on every call, but a globe goes only while idle, after the gap, and on even
     * ticks.
     */
    private void tickGlobes(ServerLevel level, LivingEntity quarry) {
        if (this.strikeIn > 0) {
            this.strikeIn--;
        }
        if (this.fallIn > 0) {
            this.fallIn--;
        }
        if (this.globeGap > 0) {
            this.globeGap--;
        }
        if (action() != 0 || this.globeGap > 0 || this.tickCount % 2 != 0) {
            return;
        }

        // Only loosed globes count toward the limit; which slots are home is checked later in
        // loose.
        int out = 0;
        for (int id : this.globeOut) {
            if (id >= 0) {
                out++;
            }
        }
        // Two globes may be out at once, three while enraged.
        int most = isEnraged() ? 3 : 2;
        float k = isEnraged() ? 0.75F : 1.0F;

        // Falling globes first.
        if (this.fallIn == 0 && out < most) {
            List<LivingEntity> targets = fallTargets(level);
            if (!targets.isEmpty()) {
                // Enraged: up to two at once, on the first two targets.
                int n = isEnraged() ? Math.min(2, most - out) : 1;
                boolean any = false;
                for (int i = 0; i < n; i++) {
                    LivingEntity on = targets.get(Math.min(i, targets.size() - 1));
                    // With one target the second pass stops rather than dropping a second globe on
                    // the same one.
                    if (i > 0 && targets.size() == 1) {
                        break;
                    }
                    any |= loose(level, on, true);
                }
                if (any) {
                    // On success the fall wait is 170 to 229 ticks, three quarters while enraged;
                    // without a target or a globe it retries in 20.
                    this.fallIn = (int) ((170 + this.random.nextInt(60)) * k);
                    this.globeGap = isEnraged() ? GLOBE_GAP_ENRAGED : GLOBE_GAP;
                    return;
                }
                this.fallIn = 20;
            } else {
                this.fallIn = 20;
            }
        }

        if (this.strikeIn == 0 && out < most) {
            List<LivingEntity> targets = globeTargets(level);
            // Nothing within three blocks.
            targets.removeIf(e -> e.distanceToSqr(this) < 3.0 * 3.0);
            // Spare the one it is gazing at when there is anyone else.
            if (targets.size() > 1 && this.gazing != null) {
                // With anyone else to throw at, the gaze target is spared.
                targets.remove(this.gazing);
            }
            if (!targets.isEmpty()
                    && loose(level, targets.get(this.random.nextInt(targets.size())), false)) {
                // The strike wait is 80 to 119 ticks after a throw, three quarters while enraged;
                // with nobody to throw at it retries in 20.
                this.strikeIn = (int) ((80 + this.random.nextInt(40)) * k);
                this.globeGap = isEnraged() ? GLOBE_GAP_ENRAGED : GLOBE_GAP;
            } else {
                this.strikeIn = 20;
            }
        }
    }

    /** Globe targets 5 to 30 blocks away, stopped ones first, then marked. */
    private List<LivingEntity> fallTargets(ServerLevel level) {
        // Only targets 5 to 30 blocks away; the sort is stable, so equal ranks keep their
        // globeTargets order.
        List<LivingEntity> all = globeTargets(level);
        all.removeIf(e -> {
            double d = Math.sqrt(e.distanceToSqr(this));
            return d < 5.0 || d > 30.0;
        });
        all.sort((a, b) -> Integer.compare(fallRank(a), fallRank(b)));
        return all;
    }

    private int fallRank(LivingEntity e) {
        // Stopped targets come first (rank 0), then marked (1), then everyone else (2).
        if (e.hasEffect(VigilEffects.STOPPED)) {
            return 0;
        }
        return marked(e) ? 1 : 2;
    }

    /** Looses one globe from a home slot; true when one went. */
    private boolean loose(ServerLevel level, LivingEntity on, boolean fall) {
        // A slot can go only if its home bit is set and it has no globe out, so a regrowing slot
        // is never used.
        byte home = globesHome();
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if ((home & 1 << i) != 0 && this.globeOut[i] < 0) {
                slots.add(i);
            }
        }
        if (slots.isEmpty()) {
            return false;
        }
        int slot = slots.get(this.random.nextInt(slots.size()));
        Vec3 from = globePosition(slot);
        VigilGlobe globe = VigilGlobe.loose(level, this, slot, from, on, fall);
        // The globe's id is kept so tickGlobesHome, death and vanish can find it.
        this.globeOut[slot] = globe.getId();
        setGlobeHome(slot, false);
        // The flick tick is synced so clients can play the throw pose.
        entityData.set(FLICK_AT, this.tickCount);
        return true;
    }

    /** Position of a slot on the orbit: three slots a third of a turn apart,
     *  bobbing as they turn. */
    public Vec3 globePosition(int slot) {
        // Slots sit 120 degrees apart on the shared orbit angle.
        double a = orbitAngle(level(), 0.0F) + slot * Math.PI * 2.0 / 3.0;
        // Radius 1.35 with a vertical bob of −sin(2a) × 1.35 / 7, about ±0.19 blocks, turned by
        // the body yaw.
        Vec3 local = new Vec3(
                Math.cos(a) * 1.35,
                -Math.sin(a * 2.0) * 1.35 / 7.0,
                -Math.sin(a) * 1.35)
                .yRot(-this.yBodyRot * ((float) Math.PI / 180F));
        return orbitCentre().add(local);
    }

    /** Orbit angle from the world clock, the same on both sides. */
    public static double orbitAngle(Level level, float partialTick) {
        // 0.06 radians a tick is a full turn in about 105 ticks; both sides read the same game
        // time, so they agree without syncing the angle.
        return (level.getGameTime() % 1_000_000L + partialTick) * 0.06;
    }

    private void setGlobeHome(int slot, boolean home) {
        byte b = globesHome();
        // For example, with b = 0b101, homing slot 1 gives 0b111, and clearing slot 0 gives 0b100.
        b = (byte) (home ? b | 1 << slot : b & ~(1 << slot));
        entityData.set(GLOBES, b);
    }

    /** A globe is back on its slot. */
    void globeHome(int slot) {
        // Slots outside 0 to 2 are ignored.
        if (slot < 0 || slot > 2) {
            return;
        }
        this.globeOut[slot] = -1;
        setGlobeHome(slot, true);
    }

    /** A globe is lost; a new one grows on its slot after a while. */
    void globeLost(int slot, boolean popped) {
        if (slot < 0 || slot > 2) {
            return;
        }
        // The slot is cleared both as out and as home, so it cannot be loosed until it regrows
        // after 300 ticks (enraged) or 400.
        this.globeOut[slot] = -1;
        setGlobeHome(slot, false);
        this.regrow[slot] = isEnraged() ? 300 : 400;
    }

    /** Logs who popped a globe. */
    void globePopped(ServerPlayer player) {
        BindingMod.LOGGER.info("[vigil] a globe popped by {}", player.getGameProfile().getName());
    }
    // endregion

    // region The Gate.

    private boolean tryGate(ServerLevel level, LivingEntity quarry, boolean away) {
        // Picks a landing spot and facing, opens a frame there and begins the crossing; false when
        // no spot was found.
        Vec3 spot = null;
        float yaw = 0.0F;
        boolean behind = false;

        // Unless getting away: behind a marked player, the quarry first,
        // then the farthest.
        if (!away) {
            List<LivingEntity> marked = new ArrayList<>();
            for (Player player : level.players()) {
                if (prey(player) && harms(player) && marked(player)
                        && player.distanceToSqr(this) < 48.0 * 48.0) {
                    marked.add(player);
                }
            }
            // The quarry sorts first, then the farthest marked players first.
            marked.sort((a, b) -> a == quarry ? -1
                    : b == quarry ? 1
                    : Double.compare(b.distanceToSqr(this), a.distanceToSqr(this)));
            for (LivingEntity on : marked) {
                spot = behind(level, on);
                if (spot != null) {
                    // Lands facing the marked player, so the shove on arrival hits them.
                    yaw = yawTo(spot, on.position());
                    behind = true;
                    break;
                }
            }
        }
        // Falls back to a view over the quarry, facing it.
        if (spot == null) {
            spot = overlook(level, quarry, away);
            if (spot != null) {
                yaw = yawTo(spot, quarry.position());
            }
        }
        if (spot == null) {
            return false;
        }

        // The frame opens at the landing spot, and its id is kept so shutFrame can close it.
        VigilFrame frame = VigilFrame.open(level, spot, yaw);
        this.frameId = frame.getId();
        this.gateTo = spot;
        this.gateFrom = position();
        this.gateYaw = yaw;
        this.shoves = behind;
        begin((byte) 3);
        BindingMod.LOGGER.debug("[vigil] through the Gate to {} ({})",
                BlockPos.containing(spot), behind ? "behind the marked" : "overlooking");
        return true;
    }

    /** A spot with room a few blocks behind where the target faces. */
    @Nullable
    private Vec3 behind(ServerLevel level, LivingEntity on) {
        // Flattened look direction; when the target looks straight up or down it falls back to +z.
        Vec3 look = on.getLookAngle().multiply(1, 0, 1);
        if (look.lengthSqr() < 1.0E-4) {
            look = new Vec3(0, 0, 1);
        }
        look = look.normalize();
        // Tries 2.8 then 3.6 blocks behind, each at turns of 0, ±0.5 and ±1 radian. A target
        // looking along +x is tried first at −x.
        for (double r : new double[] { 2.8, 3.6 }) {
            for (double turn : new double[] { 0.0, 0.5, -0.5, 1.0, -1.0 }) {
                Vec3 dir = look.scale(-1).yRot((float) turn);
                Vec3 at = VigilGround.floorNear(level, on.position().add(dir.scale(r)),
                        on.getY(), 3);
                if (at != null && VigilGround.room(level, at)) {
                    return at;
                }
            }
        }
        return null;
    }

    /** A spot 10 to 18 blocks from the quarry with a clear view of it;
     *  when getting away, not within 9 blocks of where it stands. */
    @Nullable
    private Vec3 overlook(ServerLevel level, LivingEntity quarry, boolean away) {
        // Up to 20 random tries at 10 to 18 blocks around the quarry, with the floor found within
        // 5 blocks of the quarry's height.
        Vec3 from = quarry.position();
        Vec3 press = position();
        for (int tries = 0; tries < 20; tries++) {
            double a = this.random.nextDouble() * Math.PI * 2.0;
            double r = 10.0 + this.random.nextDouble() * 8.0;
            Vec3 at = VigilGround.floorNear(level, from.add(Math.cos(a) * r, 0.0, Math.sin(a) * r),
                    from.y, 5);
            if (at == null || !VigilGround.room(level, at)) {
                continue;
            }
            // Getting away, spots within 9 blocks of where it now stands are refused.
            if (away && at.distanceToSqr(press) < 9.0 * 9.0) {
                continue;
            }
            // Sight is tested from the idle mask height above the spot to the quarry's eyes.
            Vec3 eye = at.add(0.0, VigilMotion.mask((byte) 0, 0.0F)[1], 0.0);
            if (level.clip(new ClipContext(eye, quarry.getEyePosition(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType()
                    == HitResult.Type.MISS) {
                return at;
            }
        }
        return null;
    }

    /**
     * Timeline: the enter sound at 6, hidden from 18 to 23, moved at 24, the shove at 27, and the
     * end at 38.
     */
    private void tickGate(ServerLevel level, int t) {
        if (t == 6) {
            playSound(VigilSounds.GATE_IN.get(), 2.4F, 1.0F);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 3, getZ(),
                    40, 0.5, 1.2, 0.5, 0.2);
        }
        if (t == 18) {
            getNavigation().stop();
        }
        if (t == 24 && this.gateTo != null) {
            // Without room at the landing it comes back out where it left.
            Vec3 to = this.gateTo;
            // Room is checked again at landing, since the spot may have filled since the Gate
            // opened.
            if (!VigilGround.room(level, to)) {
                to = this.gateFrom != null ? this.gateFrom : position();
            }
            moveTo(to.x, to.y, to.z, this.gateYaw, 0.0F);
            // Body and head are set with the yaw so it faces the chosen way on arrival.
            this.yBodyRot = this.gateYaw;
            this.yHeadRot = this.gateYaw;
            setDeltaMovement(Vec3.ZERO);
            playSound(VigilSounds.GATE_OUT.get(), 2.6F, 1.0F);
            level.sendParticles(VIOLET, to.x, to.y + 2.0, to.z,
                    40, 0.5, 1.2, 0.5, 0.03);
            // After arriving, the gaze is ready within 10 idle ticks.
            this.gazeIn = Math.min(this.gazeIn, 10);
        }
        if (t == 27 && this.shoves) {
            shove(level);
        }
        if (t >= 38) {
            shutFrame(level);
            this.gateTo = null;
            this.gateFrom = null;
            // Counters are reset so decide does not send it straight back through a Gate.
            this.unseen = 0;
            this.crowded = 0;
            end();
        }
    }

    /** On arrival, hurts and pushes away those within reach in front of it. */
    private void shove(ServerLevel level) {
        // Targets come from its box grown by the reach, then are filtered by flat distance and
        // direction.
        Vec3 ahead = facing();
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(SHOVE_REACH, 0.5, SHOVE_REACH), this::harms)) {
            Vec3 to = hit.position().subtract(position()).multiply(1, 0, 1);
            double d = to.length();
            if (d > SHOVE_REACH + hit.getBbWidth() * 0.5) {
                continue;
            }
            // The direction test drops anything more than about 78 degrees off its facing; targets
            // within 0.3 blocks always count.
            if (d > 0.3 && to.dot(ahead) / d < 0.2) {
                continue; // not in front of it
            }
            float before = hit.getHealth();
            if (VigilHarm.deal(level, hit, VigilHarm.GATE, this, this,
                    damageSources().mobAttack(this), SHOVE_THROUGH, SHOVE_ARMOURED)) {
                logBlow(hit, "gate shove", before - hit.getHealth());
                // Bosses are not pushed.
                if (!hit.getType().is(Tags.EntityTypes.BOSSES)) {
                    // Pushed straight away from it, or along its facing when nearly on top of it,
                    // at 0.9 outward plus 0.4 up.
                    Vec3 out = d > 0.05 ? to.scale(1.0 / d) : ahead;
                    hit.setDeltaMovement(out.scale(0.9).add(0.0, 0.4, 0.0));
                    // Marks the velocity change to be sent to the client.
                    hit.hurtMarked = true;
                }
            }
        }
    }

    /** Shuts the open Gate frame, if any. */
    private void shutFrame(ServerLevel level) {
        // The id is cleared even if the frame is already gone.
        if (this.frameId >= 0 && level.getEntity(this.frameId) instanceof VigilFrame frame) {
            frame.shut();
        }
        this.frameId = -1;
    }

    /** Not hunting: now and then moves to a new post around its home,
     *  mostly through a Gate, otherwise on foot. */
    private void keepWatch(ServerLevel level) {
        // Waits for any walk to finish, then counts postIn down; the next post comes in 600 to
        // 1199 ticks.
        if (this.home == null) {
            this.home = blockPosition();
        }
        if (!getNavigation().isDone()) {
            return;
        }
        if (--this.postIn > 0) {
            return;
        }
        this.postIn = 600 + this.random.nextInt(600);
        int HOME_LEASH = 18;
        Vec3 centre = Vec3.atBottomCenterOf(this.home);
        Vec3 from = position().subtract(centre);
        for (int tries = 0; tries < 8; tries++) {
            // Picks a bearing 0.5 to 1.4 radians either side of its current bearing from home, at
            // 18 to 30 blocks, with the floor within 6 blocks of its height.
            double a = Math.atan2(from.z, from.x)
                    + (this.random.nextBoolean() ? 1.0 : -1.0) * (0.5 + this.random.nextDouble() * 0.9);
            double r = HOME_LEASH + this.random.nextDouble() * 12.0;
            Vec3 at = VigilGround.floorNear(level, centre.add(Math.cos(a) * r, 0.0,
                    Math.sin(a) * r), getY(), 6);
            // The spot needs room and open sky; if all eight tries fail it simply waits for the
            // next post.
            if (at != null && VigilGround.room(level, at) && VigilGround.openSky(level, at)) {
                // Two times in three it crosses by Gate facing home, otherwise it walks at 0.8
                // speed.
                if (this.random.nextInt(3) != 0) {
                    VigilFrame frame = VigilFrame.open(level, at, yawTo(at, centre));
                    this.frameId = frame.getId();
                    this.gateTo = at;
                    this.gateFrom = position();
                    this.gateYaw = yawTo(at, centre);
                    this.shoves = false;
                    begin((byte) 3);
                } else {
                    getNavigation().moveTo(at.x, at.y, at.z, 0.8);
                }
                return;
            }
        }
    }

    // endregion

    // region Dawn.

    /** A night-born Vigil leaves at dawn when it has no target, has not
     *  been hurt for 200 ticks and is resting; a hunt must have calmed for
     *  a while first. */
    private boolean dawn(ServerLevel level, @Nullable LivingEntity quarry) {
        // Only a night-born Vigil in daytime with no target leaves.
        if (!this.nightBorn || !level.isDay() || quarry != null) {
            return false;
        }
        // lastHurtAt starts at −1000, so a Vigil never hurt passes this test.
        if (level.getGameTime() - this.lastHurtAt < 200L) {
            return false;
        }
        if (action() != 0) {
            return false;
        }
        // A hunt must have been calm for 60 ticks first.
        if (isHunting() && this.calm < 60) {
            return false;
        }
        begin((byte) 7);
        return true;
    }

    /** Fades into its Gate before vanishing. */
    private void tickVanish(ServerLevel level) {
        // Fades for 30 ticks, then removes itself.
        int t = ++this.actionTicks;
        getNavigation().stop();
        if (t % 3 == 0) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 2.5, getZ(),
                    10, 0.4, 1.2, 0.4, 0.1);
        }
        if (t >= 30) {
            vanish(level);
        }
    }

    /** Removes it with its globes and frame, without dying. */
    public void vanish(ServerLevel level) {
        // Loosed globes are discarded, not popped, unlike on death.
        for (int id : this.globeOut) {
            if (id >= 0 && level.getEntity(id) instanceof VigilGlobe globe) {
                globe.discard();
            }
        }
        shutFrame(level);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 2.5, getZ(),
                60, 0.4, 1.5, 0.4, 0.3);
        this.boss.removeAllPlayers();
        this.eyesBar.removeAllPlayers();
        BindingMod.LOGGER.info("[vigil] folded away into its Gate at {} (the dawn, or a command)",
                blockPosition());
        discard();
    }
    // endregion

    // region Hurt.

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Hidden inside the Gate it takes nothing except damage that bypasses invulnerability.
        if (isInside() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        // Tearing is always refused, with a message to the player who tried.
        if (source.is(Tearing.TORN_APART)) {
            if (source.getEntity() instanceof ServerPlayer player) {
                player.displayClientMessage(
                        Component.translatable("message.binding.vigil.no_tearing")
                                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                        true);
            }
            return false;
        }
        // Blind: double damage; eye blows: half again; the body: reduced,
        // with a one-time hint.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Bypassing damage skips the multipliers. Otherwise, for example, a body hit of 10
            // becomes 6, and the robe hint shows once for a player.
            if (isBlind()) {
                amount *= BLIND_WORTH;
            } else if (this.eyeBlow) {
                amount *= EYE_WORTH;
            } else {
                amount *= BODY_WORTH;
                if (this.hinted == 0 && source.getEntity() instanceof ServerPlayer player) {
                    this.hinted = 1;
                    player.displayClientMessage(
                            Component.translatable("message.binding.vigil.robe")
                                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                            true);
                }
            }
        }
        boolean hurt = super.hurt(source, amount);
        // Only a blow that landed updates the hurt time, the betrayal mark, the target and the
        // rally.
        if (hurt && level() instanceof ServerLevel level) {
            this.lastHurtAt = level.getGameTime();
            Entity by = source.getEntity();
            if (by instanceof LivingEntity attacker && attacker != this && !isAlliedTo(attacker)) {
                if (attacker instanceof Player player) {
                    // Any player who lands a blow is counted as having betrayed the Watchful, even
                    // while masked.
                    player.getPersistentData().putLong(WATCHFUL_BETRAYED, level.getGameTime());
                }
                // Turns on the attacker when it has no living target, or
                // now and then anyway.
                if (getTarget() == null || !getTarget().isAlive() || this.random.nextInt(4) == 0) {
                    // Turns on the attacker when it has no living target, and otherwise one time
                    // in four; creative and spectator attackers are never taken.
                    if (!(attacker instanceof Player p) || prey(p)) {
                        setTarget(attacker);
                    }
                }
                // Cultists are rallied against the attacker whether or not the Vigil itself
                // switched target.
                rally(level, attacker);
            }
        }
        return hurt;
    }

    /** Levitation, slowness and stopping never take hold. */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // These three effects never take hold, so it cannot be lifted, slowed or stopped.
        if (effect.is(MobEffects.LEVITATION) || effect.is(MobEffects.MOVEMENT_SLOWDOWN)
                || effect.is(VigilEffects.STOPPED)) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public int getMaxFallDistance() {
        // Pathfinding treats a drop of more than 3 blocks as too far, even though it takes no fall
        // damage.
        return 3;
    }

    @Override
    public boolean isPushable() {
        // Neither pushable by others nor pushing anything itself, since doPush does nothing.
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    protected boolean canRide(Entity vehicle) {
        return false;
    }

    @Override
    public boolean isPickable() {
        // Inside its Gate it cannot be picked, targeted as an enemy or hit by projectiles.
        return !isInside() && super.isPickable();
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !isInside() && super.canBeSeenAsEnemy();
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Only night-born Vigils despawn, and only far from players.
        return this.nightBorn && distanceToClosestPlayer > 128.0 * 128.0;
    }

    /** Never uses portals. */
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        return 0.0F;
    }

    /** Widened so the mask and globes are not culled with the body. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Grown 2.2 blocks sideways and 1 up and down so the mask and orbit stay drawn when the
        // body box is off screen.
        return getBoundingBox().inflate(2.2, 1.0, 2.2);
    }
    // endregion

    // region Turning.

    /** Turns toward a point, at most maxTurn degrees a tick. */
    private void face(Vec3 at, float maxTurn) {
        double dx = at.x - getX();
        double dz = at.z - getZ();
        if (dx * dx + dz * dz < 1.0E-4) {
            return;
        }
        // Yaw from the heading: a point due +z gives atan2 = 90 degrees, minus 90 is 0, the yaw
        // that faces +z.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        // approachDegrees takes the short way round and turns at most maxTurn.
        float turned = Mth.approachDegrees(getYRot(), yaw, maxTurn);
        setYRot(turned);
        this.yBodyRot = turned;
        this.yHeadRot = turned;
    }

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        // The body always faces where it is turned.
        this.yBodyRot = getYRot();
        return animStep;
    }

    /** The body's facing as a horizontal vector. */
    private Vec3 facing() {
        float yaw = this.yBodyRot * ((float) Math.PI / 180F);
        // Yaw 0 gives (0, 0, 1), matching face and yawTo.
        return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * Mth.RAD_TO_DEG) - 90.0F;
    }

    static double groundY(ServerLevel level, Vec3 at) {
        // Falls back to the given height when no floor is found within 8 blocks.
        Vec3 floor = VigilGround.floorNear(level, at, at.y, 8);
        return floor != null ? floor.y : at.y;
    }
    // endregion

    // region Boss bars.

    private void bossBars(ServerLevel level) {
        this.boss.setProgress(getHealth() / getMaxHealth());
        // Blind takes precedence over enraged for the colour.
        BossEvent.BossBarColor colour = isBlind() ? BossEvent.BossBarColor.YELLOW
                : isEnraged() ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.PURPLE;
        if (colour != this.boss.getColor()) {
            this.boss.setColor(colour);
            // The name is only rebuilt when the colour changes, so the blind name appears and goes
            // with the yellow.
            Component name = hasCustomName() ? getCustomName()
                    : Component.translatable("boss.binding.vigil");
            this.boss.setName(colour == BossEvent.BossBarColor.YELLOW
                    ? Component.translatable("boss.binding.vigil.blind", name) : name);
        }

        // Eyes left before it goes blind; empty while blind.
        int at = blindAt();
        int out = Integer.bitCount(eyesOut());
        int left = Math.max(0, at - out);
        // For example, blindAt 7 with 3 out leaves 4, so progress is 4/7, about 0.57.
        float progress = isBlind() ? 0.0F : (float) left / at;
        // Updates when progress moves, and once a second anyway to refresh the name.
        if (Math.abs(progress - this.eyesBar.getProgress()) > 0.001 || this.tickCount % 20 == 0) {
            this.eyesBar.setProgress(progress);
            this.eyesBar.setName(isBlind()
                    ? Component.translatable("boss.binding.vigil.eyes_blind")
                    : Component.translatable("boss.binding.vigil.eyes", left));
            this.eyesBar.setColor(isBlind() ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.WHITE);
        }

        if (this.tickCount % 10 != 0) {
            return;
        }
        // Shown while hunting to players within 40 blocks, dropped past 56.
        boolean show = isHunting() && this.calm < CALM_AFTER;
        // Every 10 ticks. Players are dropped past 56 blocks but only added within 40, so someone
        // between the two does not flicker on and off.
        for (ServerBossEvent bar : List.of(this.boss, this.eyesBar)) {
            // A copy is taken so removing players does not change the set being walked.
            for (ServerPlayer player : List.copyOf(bar.getPlayers())) {
                if (!show || player.hasDisconnected() || player.level() != level
                        || player.distanceToSqr(this) > 56.0 * 56.0) {
                    bar.removePlayer(player);
                }
            }
            if (show) {
                for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                        getBoundingBox().inflate(40.0))) {
                    if (player.distanceToSqr(this) < 40.0 * 40.0) bar.addPlayer(player);
                }
            }
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        // Both bars drop the player once it stops tracking the Vigil.
        super.stopSeenByPlayer(player);
        this.boss.removePlayer(player);
        this.eyesBar.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // A cleared name brings back the default bar title.
        this.boss.setName(name != null ? name : Component.translatable("boss.binding.vigil"));
    }
    // endregion

    // region Death.

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Only a server-side death that really set the dead flag clears the bars and globes.
        if (level().isClientSide || !this.dead) {
            return;
        }
        this.boss.removeAllPlayers();
        this.eyesBar.removeAllPlayers();
        setAction((byte) 0);
        entityData.set(GAZE_ON, -1);
        if (level() instanceof ServerLevel level) {
            // Loosed globes pop.
            for (int id : this.globeOut) {
                if (id >= 0 && level.getEntity(id) instanceof VigilGlobe globe) {
                    // Loosed globes pop on death, unlike vanishing, which discards them.
                    globe.pop(level, false);
                }
            }
            shutFrame(level);
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                    getBoundingBox().inflate(CALLS))) {
                player.displayClientMessage(
                        Component.translatable("message.binding.vigil.ends")
                                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC),
                        true);
            }
            BindingMod.LOGGER.info("[vigil] its watch ended at {} (killed by {})", blockPosition(),
                    source.getEntity() == null ? "-" : source.getEntity().getName().getString());
        }
    }

    @Override
    protected void tickDeath() {
        // Takes the place of the base death animation: dust from the mask every 5 ticks until 50,
        // portal dust every 2 ticks after 40, and removal at 70.
        this.deathTime++;
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        if (this.deathTime % 5 == 0 && this.deathTime < 50) {
            Vec3 m = maskPosition(1.0F);
            level.sendParticles(VIOLET, m.x, m.y, m.z, 3, 0.3, 0.2, 0.3, 0.0);
        }
        if (this.deathTime > 40 && this.deathTime % 2 == 0) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 2.5, getZ(),
                    8, 0.4, 1.2, 0.4, 0.15);
        }
        if (this.deathTime >= 70 && !isRemoved()) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 2.5, getZ(),
                    80, 0.5, 1.6, 0.5, 0.4);
            level.sendParticles(VIOLET, getX(), getY() + 2.5, getZ(),
                    40, 0.5, 1.6, 0.5, 0.05);
            // Entity event 60 is the one the base game uses for its death puff.
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }
    // endregion

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        // A Vigil spawned with no home takes its spawn position.
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, data);
        if (this.home == null) {
            this.home = blockPosition();
        }
        return result;
    }

    /** Arrives through a Gate frame opened where it stands. */
    void arrive(ServerLevel level, float yaw) {
        // Arrival opens a frame where it already stands and plays the arrival action; the caller
        // places it first.
        VigilFrame frame = VigilFrame.open(level, position(), yaw);
        this.frameId = frame.getId();
        setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
        begin((byte) 6);
        playSound(VigilSounds.GATE_OUT.get(), 3.0F, 0.9F);
    }

    // region Save data.

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.home != null) {
            // Loosed globe ids are not saved, since entity ids do not carry over a reload.
            tag.put("VigilHome", NbtUtils.writeBlockPos(this.home));
        }
        tag.putBoolean("NightBorn", this.nightBorn);
        if (this.grudge != null) {
            tag.putUUID("Grudge", this.grudge);
        }
        tag.putDouble("Party", this.party);
        tag.putBoolean("Enraged", isEnraged());
        tag.putInt("EyesOut", eyesOut());
        tag.putInt("Blindings", this.blindings);
        // Globes still loosed are saved as home.
        byte globes = globesHome();
        for (int i = 0; i < 3; i++) {
            if (this.globeOut[i] >= 0) {
                globes |= 1 << i;
            }
        }
        tag.putByte("Globes", globes);
        // A clone is stored, so the tag does not share the live array.
        tag.putIntArray("Regrow", this.regrow.clone());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.home = NbtUtils.readBlockPos(tag, "VigilHome").orElse(null);
        this.nightBorn = tag.getBoolean("NightBorn");
        this.grudge = tag.hasUUID("Grudge") ? tag.getUUID("Grudge") : null;
        // The party value defaults to 1.0 when missing; the health modifier itself is restored
        // with the saved attributes.
        this.party = tag.contains("Party") ? tag.getDouble("Party") : 1.0;
        entityData.set(ENRAGED, tag.getBoolean("Enraged"));
        entityData.set(EYES_OUT, tag.getInt("EyesOut"));
        this.blindings = tag.getInt("Blindings");
        if (tag.contains("Globes")) {
            entityData.set(GLOBES, tag.getByte("Globes"));
        }
        int[] regrow = tag.getIntArray("Regrow");
        for (int i = 0; i < 3; i++) {
            // Missing or short regrow data leaves the slot not growing.
            this.regrow[i] = i < regrow.length ? regrow[i] : -1;
        }
        if (hasCustomName()) {
            // A custom name is put back on the health bar after loading.
            this.boss.setName(getDisplayName());
        }
    }
    // endregion

    // region Sounds.

    @Override
    protected SoundEvent getAmbientSound() {
        // Silent while inside its Gate.
        return isInside() ? null : VigilSounds.WATCH.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 140;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return VigilSounds.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return VigilSounds.DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 2.0F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(VigilSounds.STEP.get(), 0.8F, 0.85F + this.random.nextFloat() * 0.2F);
    }
    // endregion

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            return;
        }
        // Clients place the mask too, so its hurtbox matches the render position.
        mask.place(maskPosition(1.0F));

        this.huntO = this.hunt;
        // Eases 0.06 a tick toward the hunting pose, about 17 ticks from 0 to 1.
        this.hunt = Mth.approach(this.hunt, isHunting() ? 1.0F : 0.0F, 0.06F);

        // Portal dust around the orbit, never while inside its Gate.
        if (isInside() || this.random.nextInt(isHunting() ? 4 : 10) != 0) {
            // Ambient dust one tick in four while hunting, one in ten otherwise.
            return;
        }
        Vec3 c = orbitCentre();
        double a = this.random.nextDouble() * Math.PI * 2.0;
        level().addParticle(ParticleTypes.REVERSE_PORTAL,
                c.x + Math.cos(a) * 1.35, c.y, c.z + Math.sin(a) * 1.35,
                0.0, 0.0, 0.0);
    }

    // region Renderer hooks.

    public float actionTime(float partialTick) {
        // Game time minus the synced start, clamped at 0: at time 1000 with a start of 990 and a
        // partial of 0.5, this gives 10.5.
        return Math.max(0, (int) level().getGameTime() - entityData.get(ACTION_AT)) + partialTick;
    }

    public float huntPose(float partialTick) {
        return Mth.lerp(partialTick, this.huntO, this.hunt);
    }
    // endregion

    /** Drives the pose of a stand-in that has no AI of its own: hunting,
     *  the throw flick, and one globe shown out. */
    public void showAsStandIn(boolean hunting, int flickTick, boolean globeOut) {
        // Sets the pose fields directly with a slightly faster ease of 0.08 and writes synced
        // values only when they change.
        this.huntO = this.hunt;
        this.hunt = Mth.approach(this.hunt, hunting ? 1.0F : 0.0F, 0.08F);
        if (flickAt() != flickTick) {
            entityData.set(FLICK_AT, flickTick);
        }
        // One globe out shows as 0b110, slot 0 away from home.
        byte globes = (byte) (globeOut ? 0b0000110 : 0b0000111);
        if (globesHome() != globes) {
            entityData.set(GLOBES, globes);
        }
    }

    // region Diagnostics.

    /** Logs a blow to a player while logBlows is on. */
    void logBlow(LivingEntity hit, String what, float amount) {
        // Only players are logged, and only while the static flag is on.
        if (logBlows && hit instanceof Player player) {
            BindingMod.LOGGER.info("[vigil] {} took {} from its {} - health {} / armour {}",
                    player.getGameProfile().getName(),
                    String.format("%.2f", amount),
                    what,
                    String.format("%.2f", player.getHealth()),
                    player.getArmorValue());
        }
    }

    /** Shakes the ground around a point, as the carillon does. */
    void shake(Vec3 at, double radius, float strength) {
        if (level() instanceof ServerLevel level) {
            CarillonShake.around(level, at, radius, strength, 12);
        }
    }
    // endregion

    /** One-line status for debugging. */
    public String describe() {
        // A one-line status for debugging, built from the same fields the tick uses.
        LivingEntity t = getTarget();
        int out = 0;
        for (int id : this.globeOut) {
            if (id >= 0) {
                out++;
            }
        }
        return String.format(
                "Vigil at %s hp %.0f/%.0f (party x%.1f)%s action %d(%d) hunting %s target %s "
                        + "eyes out %d/%d globes home %s out %d regrow [%d %d %d] "
                        + "waits gaze %d gate %d hour %d strike %d fall %d unseen %d crowded %d "
                        + "nightborn %s grudge %s bars %s",
                blockPosition().toShortString(), getHealth(), getMaxHealth(), this.party,
                isEnraged() ? " ENRAGED" : "", action(), this.actionTicks, isHunting(),
                t == null ? "-" : t.getName().getString(),
                Integer.bitCount(eyesOut()), blindAt(),
                Integer.toBinaryString(globesHome() | 0b1000).substring(1), out,
                this.regrow[0], this.regrow[1], this.regrow[2],
                this.gazeIn, this.gateIn, this.hourIn, this.strikeIn, this.fallIn,
                this.unseen, this.crowded, this.nightBorn,
                this.grudge == null ? "-" : this.grudge.toString().substring(0, 8),
                this.boss.getPlayers().size() + " '" + this.boss.getName().getString()
                        + "' " + this.boss.getColor());
    }

    // region Test commands.

    /** Forces an action on its target, or the nearest prey within 40
     *  blocks; returns a message for the command. */
    public String force(ServerLevel level, String what) {
        // With no target it takes the nearest prey player within 40 blocks and starts hunting
        // without the wake.
        LivingEntity quarry = getTarget();
        if (quarry == null) {
            Player p = level.getNearestPlayer(this, 40.0);
            if (p != null && prey(p)) {
                setTarget(p);
                quarry = p;
                if (!isHunting()) {
                    entityData.set(HUNTING, true);
                    growForParty(level);
                }
            }
        }
        // Any running action is cut short, except for globe throws.
        if (action() != 0 && !what.equals("strike") && !what.equals("fall")) {
            if (action() == 2) {
                entityData.set(GAZE_ON, -1);
            }
            setAction((byte) 0);
            this.actionTicks = 0;
        }
        switch (what) {
            case "wake" -> begin((byte) 1);
            case "blind" -> blind(level);
            case "vanish" -> begin((byte) 7);
            case "enrage" -> {
                if (!isEnraged()) {
                    enrage(level);
                }
            }
            case "gaze" -> {
                if (quarry == null) {
                    return "no one near it to stare at";
                }
                this.gazing = quarry;
                this.held = 0;
                this.markedThem = false;
                entityData.set(GAZE_ON, quarry.getId());
                begin((byte) 2);
            }
            case "gate" -> {
                if (quarry == null || !tryGate(level, quarry, false)) {
                    return "no way through: nobody near, or nowhere with room for it "
                            + "(5 blocks) near its quarry";
                }
            }
            case "hour" -> {
                if (quarry == null) {
                    return "no one near it";
                }
                this.hourAt = quarry.position();
                begin((byte) 4);
            }
            case "strike", "fall" -> {
                if (quarry == null) {
                    return "no one near it";
                }
                if (!loose(level, quarry, what.equals("fall"))) {
                    return "no globe on its orbit";
                }
            }
            default -> {
                return "unknown: " + what;
            }
        }
        return "the Vigil: " + what;
    }

    /** Puts eyes out directly, for testing. */
    public void putOutForTest(int n) {
        // A generic source has no player, so no eye hint is shown.
        putOut(n, damageSources().generic());
    }

    /** Pops a loosed globe, or else loses one at home; true when one went. */
    public boolean popForTest() {
        // Pops the first loosed globe found; otherwise it loses the first home slot, which then
        // regrows.
        if (!(level() instanceof ServerLevel level)) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            if (this.globeOut[i] >= 0 && level.getEntity(this.globeOut[i]) instanceof VigilGlobe globe) {
                globe.pop(level, true);
                return true;
            }
        }
        byte home = globesHome();
        for (int i = 0; i < 3; i++) {
            if ((home & 1 << i) != 0) {
                globeLost(i, true);
                return true;
            }
        }
        return false;
    }
    // endregion

    /** Counts living Greats across all levels. */
    static int countGreats(ServerLevel level) {
        // Walks every entity in every loaded level, so its cost grows with the entity count.
        int n = 0;
        for (ServerLevel l : level.getServer().getAllLevels()) {
            for (Entity e : l.getAllEntities()) {
                if (e != null && e.isAlive() && e.getType().is(GREATS)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Projectiles pass through while it is inside its Gate. */
    @Override
    public boolean canBeHitByProjectile() {
        return !isInside() && super.canBeHitByProjectile();
    }
}
