package com.pelnovex.binding.unwoken.great.dreamherd;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.disguise.DisguiseAi;
import com.pelnovex.binding.relic.RelicWear;
import com.pelnovex.binding.unwoken.UnwokenEntity;
import com.pelnovex.binding.unwoken.UnwokenEye;
import com.pelnovex.binding.unwoken.UnwokenItems;
import com.pelnovex.binding.unwoken.great.GuardianPost;
import com.pelnovex.binding.unwoken.well.Wells;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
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
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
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

import org.joml.Vector3f;

/**
 * The Dreamherd: a boss that herds a flock of sleeping Unwoken around a well (or, as a guardian, around its post).
 * Disturbed, it wakes and fights with a lullaby, a hook that hauls its catch into the flock, a blow and a sweep,
 * and at set health fractions it sinks into a dream in which it heals while its flock sings.
 */
public class DreamherdEntity extends Monster {

    // ==== MODE (synced byte) ====
    public static final byte HERDING = 0, AWAKE = 1, DREAMING = 2;

    // ==== ACTIONS (synced byte) ====
    public static final byte NONE = 0, START = 1, LULLABY = 2, HOOK = 3, HAUL = 4, RECALL = 5,
            BLOW = 6, SWEEP = 7, SINK = 8, REEL = 9, RISE = 10, CHOKE = 11, BLOW2 = 12;

    // ==== TIMING (ticks, the client model's clocks) ====
    public static final int START_TICKS = 30;
    public static final int SONG_TELL = 24;
    public static final int VERSE = 40;     // one breathed verse
    /**
     * Tick within each verse at which drowsiness lands; must stay below VERSE.
     */
    public static final int VERSE_PEAK = 22;
    public static final int SONG_END = 12;  // after the last verse
    public static final int HOOK_CAST = 20;
    public static final int RECALL_TICKS = 14;
    public static final int HAUL_LONGEST = 40;
    public static final int BLOW_HIT = 22;
    public static final int BLOW_END = 38;
    public static final int BLOW2_HIT = 16;
    public static final int BLOW2_END = 32;
    /**
     * Must stay below BLOW_HIT.
     */
    private static final int BLOW_LOCK = 10; // ticks before the hit at which it stops turning
    private static final int BLOW2_LOCK = 8;
    public static final int SWEEP_SWING = 16;
    public static final int SWEEP_HIT = 20;
    public static final int SWEEP_END = 32;
    public static final int SINK_TICKS = 30;
    public static final int DREAM_LONGEST = 200;
    public static final int REEL_TICKS = 70;
    public static final int RISE_TICKS = 24;
    public static final int CHOKE_TICKS = 24;
    public static final int DEATH_TICKS = 60;

    // ==== TUNING ====
    private static final double WAKE_REACH = 6.0;           // herding: a hunted player this close starts the wake clock
    private static final double WAKE_REACH_SNEAKING = 4.0;  // the same while sneaking
    private static final int WAKE_AFTER = 30;               // close this many ticks straight
    private static final double SONG_REACH = 9.0;
    private static final double SONG_REACH_MAX = 14.0;      // the reach stops growing with the flock here
    private static final int MOST_VERSES = 3;               // most verses the flock's size gives
    /**
     * Multiplied by partyScale: 20 for one player, 40 for three.
     */
    private static final float SONG_BREAK = 20.0f;          // damage during the lullaby that chokes it (party-scaled)
    private static final float HAUL_BREAK = 15.0f;          // damage during a haul that frees the catch (party-scaled)
    public static final double HOOK_REACH = 16.0;
    public static final double HOOK_NEAR = 5.0;             // inside it, it will not hook
    public static final double HOOK_SPEED = 1.15;
    private static final double BLOW_FROM = 0.4, BLOW_TO = 6.2;
    private static final double BLOW_HALF = 1.1;            // half-width of the blow's strip
    private static final double SWEEP_REACH = 4.4;
    public static final float BLOW_THROUGH = 9.0f, BLOW_ARMOURED = 10.0f;
    public static final float SWEEP_THROUGH = 5.0f,  SWEEP_ARMOURED = 7.0f;
    public static final float HOOK_THROUGH = 2.0f,  HOOK_ARMOURED = 3.0f;
    /**
     * Example: at scale 1 with three singers, 1 + 3.75 = 4.75 health a second.
     */
    private static final float DREAM_HEAL = 1.0f, DREAM_HEAL_SINGER = 1.25f; // health per second: base, and per singer
    private static final float DREAM_WAKER = 4.0f;          // damage in a dream that wakes it
    // health fractions at which it dreams, once each
    private static final float[] DREAM_AT = {0.66f, 0.33f};
    private static final float REELING = 1.5f;              // damage multiplier while reeling

    // the party scaling
    private static final double PER_PLAYER = 0.5;           // +50% base max health per player beyond the first
    private static final double PARTY_REACH = 32.0;
    private static final ResourceLocation PARTY =
            ResourceLocation.fromNamespaceAndPath("binding", "dreamherd_party");
    private static final double HERD_PACE = 0.12;           // herding walk speed
    // the grazing circle's radius around a well; past NEAR_WELL it heads back in legs of at most LEG
    private static final double GRAZE = 20.0, NEAR_WELL = 26.0;
    private static final double LEG = 16.0;
    /**
     * 600 ticks is 30 seconds.
     */
    private static final int SETTLE_AFTER = 600;            // calm ticks before it leaves or settles

    public static final DustParticleOptions SONG_MOTE = new DustParticleOptions(
            new Vector3f(0.84f, 0.82f, 0.96f), 1.4f);
    private static final DustParticleOptions TELL_DUST = new DustParticleOptions(
            new Vector3f(0.9f, 0.88f, 0.82f), 1.1f);

    /**
     * Synced so the client model can read mode, action, verse count, rage and whether the hook is
     * out.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE = SynchedEntityData.defineId(DreamherdEntity.class,
            EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_ACTION = SynchedEntityData.defineId(DreamherdEntity.class,
            EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_VERSES = SynchedEntityData.defineId(DreamherdEntity.class,
            EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_ENRAGED = SynchedEntityData.defineId(DreamherdEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_HOOK_OUT = SynchedEntityData.defineId(DreamherdEntity.class,
            EntityDataSerializers.BOOLEAN);

    private final ServerBossEvent boss = new ServerBossEvent(
            Component.translatable("entity.binding.dreamherd").withStyle(ChatFormatting.WHITE),
            BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);

    /** The Unwoken it herds. */
    private final Flock flock = new Flock(this);

    private @Nullable BlockPos well;
    private @Nullable Vec3 home;        // where it grazes when it has no well
    /**
     * NaN until first used; route then starts the angle where it stands.
     */
    private double grazeAngle = Double.NaN;
    private @Nullable Vec3 waypoint;
    private Vec3 lastPlace = Vec3.ZERO;  // position at the last stuck check
    private int stuck;                    // stuck checks in a row without progress
    private int bellsIn = 20;
    private int humIn = 60;
    /**
     * Keyed by player UUID; an entry is dropped when its player leaves the box or stops being
     * hunted.
     */
    private final Map<UUID, Integer> near = new HashMap<>(); // ticks close, the wake clock
    private int actionTicks;
    private int lullabyIn, hookIn, blowIn, sweepIn, recover;
    private int repath, calm;
    private int dreamsUsed;
    private int dreamTicks;
    /**
     * Damage counters for their moves, each reset when that move begins.
     */
    private float songHurt, haulHurt, dreamHurt;
    private boolean hadSingers; // whether any member sang during this dream
    private int dreamFlock;     // members asleep when the dream began
    private @Nullable UUID hauling;
    private @Nullable DreamherdHook hook;
    private @Nullable Vec3 haulTo;
    private @Nullable Player waker; // who struck it during its dream
    private float partyScale = 1f;
    private boolean firstSpawn = true;
    private @Nullable GuardianPost post; // null = a wandering herd
    /**
     * Client side only; read through actionTime.
     */
    private int actionStart; // client: the tick the current action began
    /**
     * Client side; herdPoseO is the previous tick's value for interpolation.
     */
    private float herdPose = 1f, herdPoseO = 1f; // 1 = herding, 0 = upright; eased per tick
    private static final double GUARDIAN_ROUND = 4.0; // radius of a guardian's round about its post
    /**
     * Static, so it affects every instance at once.
     */
    public static boolean puppet; // when set, the fight keeps its clocks but chooses no moves
    private @Nullable Vec3 renderedTip; // the crook tip as the client last rendered it
    private float renderedTipAt;

    public DreamherdEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 50;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 240.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ARMOR_TOUGHNESS, 2.0)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.25);
    }

    public static boolean checkSpawnRules(EntityType<DreamherdEntity> type, ServerLevelAccessor level, MobSpawnType spawnType,
                                          BlockPos pos, RandomSource random) {
        // Never natural or chunk-generation spawns, and never in Peaceful.
        return level.getDifficulty() != Difficulty.PEACEFUL
                && spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_MODE, HERDING);
        builder.define(DATA_ACTION, NONE);
        builder.define(DATA_VERSES, (byte) 0);
        builder.define(DATA_ENRAGED, false);
        builder.define(DATA_HOOK_OUT, false);
    }

    @Override
    protected void registerGoals() {
        // only floating: the rest of its behaviour runs in customServerAiStep
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    // ==== READS ====

    public byte mode() { return this.entityData.get(DATA_MODE); }

    public byte action() { return this.entityData.get(DATA_ACTION); }

    public int verses() { return this.entityData.get(DATA_VERSES); }

    public boolean enraged() { return this.entityData.get(DATA_ENRAGED); }

    public boolean hookOut() { return this.entityData.get(DATA_HOOK_OUT); }

    public boolean herding() { return mode() == HERDING; }

    public boolean dreaming() { return mode() == DREAMING; }

    public Flock flock() { return flock; }

    public @Nullable BlockPos well() { return well; }

    /**
     * Stored immutable so a mutable BlockPos passed in cannot move the well later.
     */
    public void setWell(@Nullable BlockPos mouth) { this.well = mouth == null ? null : mouth.immutable(); }

    /** Whether the entity belongs to its flock. */
    public boolean owns(Entity sheep) {
        return flock.has(sheep);
    }

    public String describe() {
        return String.format(
                "mode %d action %d (%d t) hp %.1f/%.1f party x%.1f flock %d (%d asleep, %d singing) enraged %s dreams %d cooldowns song %d hook %d blow %d sweep %d well %s target %s bar %d calm %d",
                mode(), action(), actionTicks, getHealth(), getMaxHealth(), partyScale,
                flock.size(), flock.asleep(), flock.singers(), enraged(), dreamsUsed,
                lullabyIn, hookIn, blowIn, sweepIn,
                well == null ? "none" : well.toShortString(),
                getTarget() == null ? "none" : getTarget().getName().getString(),
                boss.getPlayers().size(), calm) + (post == null ? ""
                : " guardian " + post.guardian + " of copy " + post.copy + " home "
                + post.home.toShortString() + (post.holds(this) ? " (on its ground)" : " (OFF its ground)"));
    }

    /**
     * A player it goes after: alive, not creative or spectator, on its post's ground if it has a post, and not
     * passing as kin.
     */
    public boolean hunts(Player player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator() && (post == null || post.holds(player)) && !passes(player);
    }

    /** It passes as kin: wearing the mask or disguised as kin, and not marked as a betrayer. */
    public boolean passes(Player player) {
        // A betrayed player never passes, mask or not.
        return (RelicWear.wears(player, UnwokenItems.MASK.get())
                || DisguiseAi.passesAsKin(player, this)) && !UnwokenEntity.betrayed(player);
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        // Unwoken and other Dreamherds count as allies.
        return entity instanceof UnwokenEntity || entity instanceof DreamherdEntity || super.isAlliedTo(entity);
    }

    /** Drowsy does not take hold of it. */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return !effect.is(Drowsy.EFFECT) && super.canBeAffected(effect);
    }

    // ==== CLOCK ====

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) level();
        // a guardian moved off its post leaves with its flock
        if (post != null && post.displaced(this)) {
            leave(level);
            return;
        }
        if (mode() == HERDING) {
            // a wandering herd does not stay into the day
            if (post == null && level.isDay()) {
                leave(level);
                return;
            }
            // A guardian whose post handles the tick through keepIn skips its own herding step.
            if (post == null || !post.keepIn(this)) herdStep(level);
            // Checked again because herdStep may have just woken it; mend runs only while it still
            // herds.
            if (post != null && mode() == HERDING) post.mend(this, level, this::hunts);
        } else if (!keepPost(level)) fightStep(level);
        bossBar(level);
    }

    public @Nullable GuardianPost post() {
        return post;
    }

    /** Makes it the guardian of a post: it grazes around the post instead of a well. */
    public void guard(GuardianPost post) {
        this.post = post;
        this.well = null;
        this.home = post.homeVec();
        // Persistence keeps a guardian from despawning.
        this.setPersistenceRequired();
    }

    /**
     * A guardian's keeping of its post while awake and between actions: heading home or settling there when no
     * one is on its ground. {@code true} = handled, skip fightStep.
     */
    private boolean keepPost(ServerLevel level) {
        if (post == null) return false;
        // Never interrupts an action or a dream; those stay with fightStep.
        if (action() != NONE || dreaming()) return false;
        if (post.keepIn(this)) return true;
        // more players may have come: raise the party scale, never lower it here
        if ((tickCount + getId()) % 100 == 0) {
            // Checked every 100 ticks, offset by the entity id so guardians do not all count
            // players on the same tick. Only a rise rescales here: scaleForParty would also lower
            // the scale, so it is called only when the wanted scale exceeds the current one, and
            // the 1e-3 absorbs float rounding of partyScale.
            int members = partyNow(level);
            double wanted = 1.0 + PER_PLAYER * Math.max(0, members - 1);
            if (wanted > partyScale + 1e-3) scaleForParty(level);
        }
        // Any result other than HOMEWARD or SETTLE leaves the tick to fightStep.
        switch (post.keep(this, post.anyoneOn(level, this::hunts))) {
            case HOMEWARD -> {
                setTarget(null);
                flock.tick(level, Flock.Formation.RING, getYRot());
                return true;
            }
            case SETTLE -> {
                // back to herding at home, the party scaling and dreams reset
                settle(level);
                // The share is taken before the modifier comes off, so the same fraction carries
                // to the unscaled maximum: 300/480 becomes 150/240.
                float share = getHealth() / getMaxHealth();
                AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
                if (max != null) max.removeModifier(PARTY);
                partyScale = 1f;
                setHealth(Math.max(1f, share * getMaxHealth()));
                // Both dream thresholds are available again for the next fight.
                dreamsUsed = 0;
                entityData.set(DATA_ENRAGED, false);
                BindingMod.LOGGER.info("[dreamherd] guardian of copy {} settles at home with its flock ({}), mending ({}/{})",
                        post.copy, flock.size(), (int) getHealth(), (int) getMaxHealth());
                return true;
            }
            default -> { return false; }
        }
    }

    @Override
    protected ResourceKey<LootTable> getDefaultLootTable() {
        return post != null ? GuardianPost.loot("dreamherd") : super.getDefaultLootTable();
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // A guardian takes no fall damage.
        return post == null && super.causeFallDamage(fallDistance, multiplier, source);
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return post == null && super.shouldDespawnInPeaceful(); // a placed guardian waits out Peaceful on its post
    }

    /**
     * Herding: wakes if a member of its flock is awake or a hunted player lingers close, otherwise walks its round
     * with the flock in tow, rings its bells and hums.
     */
    private void herdStep(ServerLevel level) {
        // A herding Dreamherd keeps no action; this clears one left over from the fight.
        if (action() != NONE) setAction(NONE);
        // any member awake wakes it
        for (UnwokenEntity u : flock.members()) {
            // Any member awake wakes it, aimed at the nearest hunted player within 24 blocks, or
            // no one.
            if (!u.isAsleep()) {
                wake(level, nearestHunted(level, 24));
                return;
            }
        }
        if (feelWhoIsNear(level)) return;

        Flock.Formation formation = Flock.Formation.HERD;
        Vec3 to = route(level);
        // Yaw 0 faces +z, hence atan2(dz, dx) in degrees minus 90; with nowhere to go it keeps its
        // heading.
        float yaw = to == null ? getYRot()
                : (float) (Mth.atan2(to.z - getZ(), to.x - getX()) * (180.0 / Math.PI)) - 90f;
        boolean strung = flock.tick(level, formation, yaw);
        // It walks only while flock.tick returns false; otherwise it stands.
        if (to != null && !strung) {
            if (--repath <= 0 || getNavigation().isDone()) {
                repath = 20;
                // The modifier is divided by the base speed so the walk comes out near HERD_PACE:
                // 0.12 / 0.28 is about 0.43. Re-pathed every 20 ticks or when the path ends.
                getNavigation().moveTo(to.x, to.y, to.z, HERD_PACE / getAttributeBaseValue(Attributes.MOVEMENT_SPEED));
            }
        } else {
            getNavigation().stop();
        }
        boolean walking = getDeltaMovement().horizontalDistanceSqr() > 1.0E-4;

        // the bells: often while walking, seldom while standing
        if (--bellsIn <= 0) {
            // Walking: every 16-21 ticks; standing: every 40-79, and quieter.
            bellsIn = walking ? 16 + random.nextInt(6) : 40 + random.nextInt(40);
            level.playSound(null, getX(), getY() + 3, getZ(), DreamherdSounds.BELLS.get(), SoundSource.HOSTILE,
                    walking ? 1f : 0.6f, 0.9f + random.nextFloat() * 0.15f);
        }
        // the hum makes close hunted players drowsy
        if (--humIn <= 0) {
            // Every 100-159 ticks; only hunted players within 10 blocks (100 is 10 squared) with
            // no drowsiness at all are made drowsy, so the hum starts it but never deepens it.
            humIn = 100 + random.nextInt(60);
            level.playSound(null, getX(), getY() + 3.2, getZ(), DreamherdSounds.HUM.get(),
                    SoundSource.HOSTILE, 1.4f, 0.95f + random.nextFloat() * 0.1f);
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(10))) {
                if (hunts(p) && p.distanceToSqr(this) < 100 && Drowsy.depth(p) == 0)
                    Drowsy.deepen(p, 120, 0);
            }
        }
    }

    /**
     * Counts the ticks each hunted player stays close (less reach while sneaking); one who stays
     * {@link #WAKE_AFTER} ticks wakes it, one who walks away is forgotten. Returns true if it woke.
     */
    private boolean feelWhoIsNear(ServerLevel level) {
        // The search box uses the full 6-block reach; sneakers are held to the shorter one below.
        List<Player> close = level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(WAKE_REACH),
                p -> !p.isSpectator());
        // Anyone no longer in the box loses their count, so the 30 ticks must come in a row.
        near.keySet().removeIf(id -> close.stream().noneMatch(p -> p.getUUID().equals(id)));
        for (Player p : close) {
            double reach = p.isShiftKeyDown() ? WAKE_REACH_SNEAKING : WAKE_REACH;
            // Distance runs from its centre, so half its width is added: about 6 (or 4 sneaking)
            // from the edge of its box.
            if (hunts(p) && distanceTo(p) <= reach + getBbWidth() * 0.5) {
                if (near.merge(p.getUUID(), 1, Integer::sum) >= WAKE_AFTER) {
                    wake(level, p);
                    return true;
                }
            } else {
                near.remove(p.getUUID());
            }
        }
        return false;
    }

    /**
     * Where it walks now: a guardian circles its post; otherwise it grazes a circle around its well (or home),
     * and heads back in legs when it has strayed too far. Null when it has nowhere to go.
     */
    private @Nullable Vec3 route(ServerLevel level) {
        Vec3 at = position();
        if (post != null) { // a guardian circles its post
            Vec3 centre = post.homeVec();
            // The angle starts where it stands, so the first point is beside it rather than across
            // the circle.
            if (Double.isNaN(grazeAngle)) grazeAngle = Math.atan2(at.x - centre.x, at.z - centre.z);
            // A guardian steps pi/8 around a 4-block circle, sixteen points a round, moving on
            // within 1.5 blocks or every 200 ticks if the point cannot be reached.
            if (waypoint == null || at.distanceTo(waypoint) < 1.5 || tickCount % 200 == 0) {
                grazeAngle += Math.PI / 8;
                waypoint = centre.add(Math.sin(grazeAngle) * GUARDIAN_ROUND, 0, Math.cos(grazeAngle) * GUARDIAN_ROUND);
            }
            return waypoint;
        }
        Vec3 centre = well != null ? Vec3.atBottomCenterOf(well) : home;
        if (centre == null) return null;
        // Grazing radius: 20 blocks around a well, 10 around home; the leash is 6 or 4 beyond
        // that, 26 or 14.
        double radius = well != null ? GRAZE : 10.0;
        double d = at.subtract(centre).horizontalDistance();

        // stuck = no real displacement since the last check: re-pick the leg
        if (tickCount % 600 == 0) {
            // Every 600 ticks: less than 3 blocks moved since the last check counts as a stall;
            // any real movement resets the count.
            stuck = at.distanceTo(lastPlace) < 3 ? stuck + 1 : 0;
            lastPlace = at;
            if (stuck > 0) waypoint = null;
        }

        // too far out: head back toward the centre in legs
        double leash = radius + (well != null ? 6.0 : 4.0);
        // Example: 40 blocks from a well it aims min(16, 40 - 20) = 16 ahead; at 30 blocks, 10,
        // landing on the circle.
        if (d > leash) {
            if (waypoint == null || at.distanceTo(waypoint) < 4 || tickCount % 200 == 0) {
                Vec3 dir = centre.subtract(at).multiply(1, 0, 1).normalize();
                // After a stall the leg is turned up to 0.8 radians either way.
                double turn = stuck > 0 ? (random.nextDouble() - 0.5) * 1.6 : 0; // unstick: weave off the wall
                double c = Math.cos(turn), s = Math.sin(turn);
                Vec3 ahead = new Vec3(dir.x * c - dir.z * s, 0, dir.x * s + dir.z * c).scale(Math.min(LEG, d - radius));
                waypoint = ground(level, at.add(ahead), at);
            }
            return waypoint;
        }

        // inside it: graze around the circle a step at a time
        if (Double.isNaN(grazeAngle)) grazeAngle = Math.atan2(at.x - centre.x, at.z - centre.z);
        if (waypoint == null || at.distanceTo(waypoint) < 3) {
            // stuck is capped at 1 after each pick, so only a stall counted again at a later check
            // reverses the direction.
            grazeAngle += (Math.PI / 8) * (stuck > 1 ? -1 : 1); // a second stall: walk the circle backwards
            stuck = Math.min(stuck, 1);
            waypoint = ground(level, centre.add(Math.sin(grazeAngle) * radius, 0, Math.cos(grazeAngle) * radius), at);
        }
        return waypoint;
    }

    /** Settle a candidate onto its column at roughly the herd's own height. */
    static Vec3 ground(ServerLevel level, Vec3 at, Vec3 near) {
        BlockPos column = BlockPos.containing(at.x, near.y, at.z);
        // An unloaded column is not read, since reading would load it; the point keeps the herd's
        // own height.
        if (!level.isLoaded(column)) return new Vec3(at.x, near.y, at.z);
        // The y comes from the heightmap, the first block above the highest motion-blocking one,
        // leaves ignored; near.y only picks the column.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
        return new Vec3(column.getX() + 0.5, y, column.getZ() + 0.5);
    }

    // ==== WAKING / DORMANCY ====

    /**
     * Herding to awake: scales to the party, wakes the flock and opens the fight. The cause, if it is hunted,
     * becomes the target.
     */
    public void wake(ServerLevel level, @Nullable LivingEntity cause) {
        // Only from herding, so several triggers in one tick (a hit, a push, a member) wake it
        // once.
        if (mode() != HERDING || isDeadOrDying()) return;
        entityData.set(DATA_MODE, AWAKE);
        near.clear();
        getNavigation().stop();
        scaleForParty(level);
        begin(START);
        playSound(DreamherdSounds.START.get(), 3.0f, 1.0f);
        level.sendParticles(SONG_MOTE, getX(), getY() + 3.4, getZ(), 30, 0.8, 0.5, 0.8, 0.02);
        flock.wakeAll(level, cause);
        // Only a hunted cause becomes the target; otherwise fightStep finds one.
        if (cause instanceof Player p && hunts(p)) setTarget(p);

        // Opening cooldowns; they count only after the 30-tick START, so the first blow can come
        // about 40 ticks after waking and the lullaby about 100.
        lullabyIn = 70;
        hookIn = 50;
        blowIn = 10;
        sweepIn = 30;
        calm = 0;

        if (post != null) post.reset();

        BindingMod.LOGGER.info("[dreamherd] wakes at {} ({} x{}, flock {})",
                blockPosition().toShortString(), cause == null ? "no one" : cause.getName().getString(),
                partyScale, flock.size());
    }

    /** Scales max health to the players present, keeping its share of health. */
    private void scaleForParty(ServerLevel level) {
        // Recomputed from scratch, so the scale can also fall when players have left.
        partyScale = (float) (1.0 + PER_PLAYER * Math.max(0, partyNow(level) - 1));
        AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
        if (max == null) return;
        // Read before the modifier is touched: removing it changes getMaxHealth, and the share
        // must be taken against the old maximum.
        float share = getHealth() / getMaxHealth();
        // Removed first because adding a modifier whose id is already applied throws; with one
        // player the modifier is simply left off.
        max.removeModifier(PARTY);
        // ADD_MULTIPLIED_BASE adds (scale - 1) times the base 240. Example: three players give 1 +
        // 0.5 * 2 = 2.0, so max health is 480, and a Dreamherd at 120/240 is set to 240/480.
        if (partyScale > 1f)
            max.addPermanentModifier(new AttributeModifier(
                    PARTY, partyScale - 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        // The floor of 1 keeps a rescale from setting a living Dreamherd to 0 health.
        setHealth(Math.max(1f, share * getMaxHealth()));
    }

    /**
     * The players it scales to: a guardian asks its post, otherwise those within {@link #PARTY_REACH} that are
     * neither creative nor spectators.
     */
    private int partyNow(ServerLevel level) {
        if (post != null) {
            return post.party(level, w -> !w.isSpectator() && !w.isCreative() && w.isAlive());
        }
        int convoy = 0;
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(PARTY_REACH)))
            if (!p.isSpectator() && !p.isCreative() && p.distanceToSqr(this) <= PARTY_REACH * PARTY_REACH) convoy++;
        return convoy;
    }

    /** Back to herding: drops the fight and lulls the flock. */
    private void settle(ServerLevel level) {
        setAction(NONE);
        entityData.set(DATA_MODE, HERDING);
        // The dream's low box gives way to the normal one.
        refreshDimensions();
        setTarget(null);
        dropHook();
        flock.lull();
        waypoint = null;
        boss.removeAllPlayers();
    }

    /** Vanishes together with its flock. */
    public void leave(ServerLevel level) {
        dropHook();
        flock.vanish(level);
        level.sendParticles(ParticleTypes.WHITE_SMOKE, getX(), getY(0.5), getZ(), 40, 0.5, 1.4, 0.5, 0.01);
        level.sendParticles(SONG_MOTE, getX(), getY() + 3, getZ(), 20, 0.6, 0.8, 0.6, 0.02);
        level.playSound(null, getX(), getY() + 3, getZ(), DreamherdSounds.BELLS.get(), SoundSource.HOSTILE, 1.2f,
                0.7f);
        boss.removeAllPlayers();
        BindingMod.LOGGER.info("[dreamherd] goes with its flock at {}", blockPosition().toShortString());
        // discard removes it without death, loot or the death animation.
        discard();
    }

    // ==== THE FIGHT ====

    /** One awake tick: target, calm and rage, the flock, then the running action, the dream or a new move. */
    private void fightStep(ServerLevel level) {
        LivingEntity target = getTarget();
        // A target that changed level or is no longer hunted is dropped at once.
        if (target != null && (target.level() != level || target instanceof Player p && !hunts(p))) target = null;
        // A new target is looked for only every 10 ticks, within 40 blocks, when it has none, it
        // died or it is beyond 48.
        if ((target == null || !target.isAlive() || target.distanceToSqr(this) > 48 * 48) && tickCount % 10 == 0) {
            target = nearestHunted(level, 40);
            setTarget(target);
        }
        boolean hunting = target != null && target.isAlive();

        // calm: ticks with no target, no hurt and no dream
        calm = hunting || hurtTime > 0 || dreaming() ? 0 : calm + 1;
        // Nothing here clears the rage as health rises again, so a dream's healing does not calm
        // it.
        if (!enraged() && getHealth() < getMaxHealth() * 0.5f)
            entityData.set(DATA_ENRAGED, true);

        // The flock rings it in the fight and takes the dream formation from the sink on.
        flock.tick(level, dreaming() || action() == SINK ? Flock.Formation.DREAM : Flock.Formation.RING, getYRot());

        // A running action takes the whole tick: cooldowns, the calm check and move choice wait
        // until it ends, as they do through a dream.
        if (action() != NONE) {
            tickAction(level, target);
            return;
        }

        if (dreaming()) {
            dreamStep(level);
            return;
        }

        // calm long enough: a wandering herd leaves by day, and settles by night unless the Eye is open
        if (calm >= SETTLE_AFTER && post == null) {
            // SETTLE_AFTER is 600 calm ticks, 30 seconds; guardians are settled by keepPost
            // instead.
            if (level.isDay()) leave(level);
            else if (!UnwokenEye.open(level)) settle(level);
            return;
        }

        if (lullabyIn > 0) lullabyIn--;
        if (hookIn > 0) hookIn--;
        if (blowIn > 0) blowIn--;
        if (sweepIn > 0) sweepIn--;
        if (recover > 0) recover--;

        if (!hunting) {
            getNavigation().stop();
            return;
        }
        getLookControl().setLookAt(target, 30, 30);
        // puppet is static: set, it stops move choice and pursuit in every Dreamherd at once,
        // while clocks and actions still run.
        if (puppet) return;
        // While recover counts down it keeps pressing instead of choosing.
        if (recover == 0 && choose(level, target)) return;
        press(target);
    }

    /**
     * Picks the next move in priority order: dream, lullaby, hook, blow, sweep. Cooldowns shorten while enraged.
     *
     * @return whether a move began
     */
    private boolean choose(ServerLevel level, LivingEntity target) {
        // Flat distance, ignoring height, for every range test here.
        double d = Math.sqrt(flatDistanceSqr(target));
        float scale = enraged() ? 0.75f : 1f;

        // DREAM_AT is indexed by dreams already used, so its fractions must run high to low; one
        // dream begins per call, so a hit from 70% to 20% starts the first dream now and the
        // second after it.
        if (dreamsUsed < DREAM_AT.length && getHealth() < getMaxHealth() * DREAM_AT[dreamsUsed]) {
            dreamsUsed++;
            beginSink(level);
            return true;
        }
        // The start test uses one block less than the song's reach.
        if (lullabyIn == 0 && anyoneWithin(level, songReach() - 1)) {
            beginLullaby(level);
            // Cooldowns start when the move begins and count down only outside actions and dreams.
            // Enraged they are 0.75 of normal: 300-379 becomes 225-284.
            lullabyIn = (int) ((300 + random.nextInt(80)) * scale);
            return true;
        }
        // Only players are hooked, between 5 and 16 blocks flat, and only in sight.
        if (hookIn == 0 && d >= HOOK_NEAR && d <= HOOK_REACH && getSensing().hasLineOfSight(target) && target instanceof Player) {
            begin(HOOK);
            playSound(DreamherdSounds.RATTLE.get(), 2.5f, 1f);
            hookIn = (int) ((160 + random.nextInt(50)) * scale);
            return true;
        }
        double facing = facingDot(target);
        // In front (cosine above 0.55, about 57 degrees either side) and short of the strip's end:
        // a player must be within 6.2 - 0.6 + 0.3 = 5.9 blocks flat.
        if (blowIn == 0 && d < BLOW_TO - 0.6 + target.getBbWidth() * 0.5 && facing > 0.55) {
            begin(BLOW);
            playSound(DreamherdSounds.LIFT.get(), 2.5f, 0.95f + random.nextFloat() * 0.1f);
            blowIn = (int) ((50 + random.nextInt(24)) * scale);
            return true;
        }
        // Two or more hunted players within 4.1 blocks flat, or the target within 3.8 and off to
        // the side or behind (cosine below 0.3, beyond about 72 degrees).
        if (sweepIn == 0 && (huntedWithin(level, SWEEP_REACH - 0.3) >= 2 || d < SWEEP_REACH - 0.6 && facing < 0.3)) {
            begin(SWEEP);
            playSound(DreamherdSounds.SWEEP.get(), 2.2f, 0.8f);
            sweepIn = (int) ((80 + random.nextInt(24)) * scale);
            return true;
        }
        return false;
    }

    /** Closes the distance to the target, or stands and turns to it when close. */
    private void press(LivingEntity target) {
        double d = Math.sqrt(flatDistanceSqr(target));
        double speed = enraged() ? 1.2 : 1.0;
        // Beyond 3.2 blocks flat it walks, re-pathing every 8-11 ticks; when no path is found it
        // steers straight at the target.
        if (d > 3.2) {
            if (--repath <= 0 || getNavigation().isDone()) {
                repath = 8 + random.nextInt(4);
                if (!getNavigation().moveTo(target, speed))
                    getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), speed);
            }
        } else {
            getNavigation().stop();
            // Close in, it stands and turns at most 12 degrees a tick.
            face(target.position(), 12);
        }
    }

    // ==== ACTION CLOCKS ====

    private void begin(byte action) {
        // begin also stops navigation; setAction alone is used where one action turns into another
        // mid-fight (haul, recall, choke).
        setAction(action);
        actionTicks = 0;
        getNavigation().stop();
    }

    private void setAction(byte action) {
        entityData.set(DATA_ACTION, action);
        // Every change of action restarts the action clock.
        actionTicks = 0;
    }

    private void end() {
        byte was = action();
        setAction(NONE);
        // The pause before choose runs again: 4 ticks after the opening, a reel or a rise, 8 after
        // the rest.
        recover = (was == START || was == REEL || was == RISE) ? 4 : 8;
    }

    /** The action state machine: every clock's consequences on its tick. */
    private void tickAction(ServerLevel level, @Nullable LivingEntity target) {
        // Pre-incremented: the first tick of an action sees t = 1, so a check like t == hit fires
        // on tick hit.
        int t = ++actionTicks;
        // Nothing walks during an action; only face turns it.
        getNavigation().stop();

        switch (action()) {
            case START -> {
                // Turns toward the target for the first 23 ticks of the 30-tick opening, then
                // holds.
                if (target != null && t < SONG_TELL) face(target.position(), 10);
                if (t >= START_TICKS) end();
            }
            case LULLABY -> tickLullaby(level, t);
            case HOOK -> tickHook(level, target, t);
            case HAUL -> tickHaul(level, t);
            case RECALL -> {
                // Ends when hookHome cleared the hook, the hook was removed, or after RECALL_TICKS
                // + 20 = 34 ticks as a bound.
                if (hook == null || hook.isRemoved() || t >= RECALL_TICKS + 20) {
                    dropHook();
                    end();
                }
            }
            case BLOW, BLOW2 -> tickBlow(level, target, t);
            case SWEEP -> tickSweep(level, t);
            case SINK -> tickSink(level, t);
            case REEL -> {
                if (t == 1) playSound(DreamherdSounds.WOKEN.get(), 3f, 1f);
                if (t % 10 == 0)
                    level.sendParticles(SONG_MOTE, getX(), getY() + 3.6, getZ(), 4, 0.5, 0.2, 0.5, 0.01);
                if (t >= REEL_TICKS) end();
            }
            case RISE -> {
                if (t >= RISE_TICKS) end();
            }
            case CHOKE -> {
                if (t >= CHOKE_TICKS) end();
            }
            // Any other action value ends at once.
            default -> end();
        }
    }

    // ---- the lullaby ----

    /** The lullaby's reach: {@link #SONG_REACH} plus one block per flock member, up to {@link #SONG_REACH_MAX}. */
    public double songReach() {
        // Example: a flock of 3 reaches 12 blocks; 5 or more reach the cap of 14.
        return Math.min(SONG_REACH_MAX, SONG_REACH + flock.size());
    }

    private void beginLullaby(ServerLevel level) {
        // Example: a flock of 4 gives min(3, 1 + 2) = 3 verses, 4 when enraged; an empty flock
        // still sings one.
        int verses = Math.min(MOST_VERSES, 1 + flock.size() / 2) + (enraged() ? 1 : 0);
        entityData.set(DATA_VERSES, (byte) verses);
        begin(LULLABY);
        songHurt = 0;
        playSound(DreamherdSounds.SONG.get(), 3.0f, 1.0f);
    }

    /** The wind-up, then the verses: each one's peak deepens the drowsiness of the players in reach. */
    private void tickLullaby(ServerLevel level, int t) {
        int verses = verses();
        double reach = songReach();
        // The tell: rings at the song's reach every 4 ticks for 24 ticks.
        if (t < SONG_TELL) {
            if (t % 4 == 1) ring(level, reach, SONG_MOTE, (int) (reach * 4));
            return;
        }
        int into = t - SONG_TELL;
        int verse = into / VERSE;
        // Example: t = 70 is into 46, verse 1 at tick 6 of it; the peak of verse 1 is into 62, t =
        // 86.
        int at = into % VERSE;
        if (verse < verses) {
            // Each later verse is a little lower in pitch.
            if (at == 0) playSound(DreamherdSounds.VERSE.get(), 3.5f, 1.0f - verse * 0.04f);
            if (at == VERSE_PEAK) {
                int steps = 4;
                for (int k = 1; k <= steps; k++) ring(level, reach * k / (double) steps, SONG_MOTE, 16 + 12 * k);
                // Every player in reach who is not creative or a spectator is made drowsy, hunted
                // or not.
                for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                        getBoundingBox().inflate(reach))) {
                    if (p.isSpectator() || p.isCreative()) continue;
                    if (p.distanceToSqr(this) > reach * reach) continue;
                    Drowsy.deepen(p, 200, 40);
                }
                // the flock falls asleep at the first verse's peak
                if (verse == 0) flock.lull();
            }
            if (at % 8 == 0)
                level.sendParticles(ParticleTypes.NOTE, getX(), getY() + 4.2, getZ(), 1, 0.4, 0.2, 0.4, 0.8);
            return;
        }
        // Example: three verses end at into 3 * 40 + 12 = 132, t = 156.
        if (into >= verses * VERSE + SONG_END) end();
    }

    /** The lullaby broken by damage. */
    private void choke(ServerLevel level) {
        // setAction, not begin: the clock restarts for CHOKE's 24 ticks.
        setAction(CHOKE);
        playSound(DreamherdSounds.CHOKE.get(), 3.0f, 1.0f);
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(24))) {
            p.displayClientMessage(Component.translatable("message.binding.dreamherd.choked")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    // ---- the hook ----

    private void tickHook(ServerLevel level, @Nullable LivingEntity target, int t) {
        // Wind-up: it faces the target until two ticks before the cast, then casts on tick 20 from
        // the crook tip toward 55% of the target's height.
        if (t < HOOK_CAST) {
            if (target != null && t < HOOK_CAST - 2) face(target.position(), 12);
            if (t % 5 == 0)
                level.sendParticles(SONG_MOTE, crookTip(1).x, crookTip(1).y, crookTip(1).z, 2, 0.15, 0.15, 0.15, 0);
            return;
        }
        if (t == HOOK_CAST) {
            if (target == null || !target.isAlive()) {
                end();
                return;
            }
            Vec3 from = crookTip(1);
            Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0);
            DreamherdHook cast = new DreamherdHook(level, this, from, at);
            // If the level refuses the hook, the move just ends.
            if (level.addFreshEntity(cast)) {
                hook = cast;
                entityData.set(DATA_HOOK_OUT, true);
                playSound(DreamherdSounds.CAST.get(), 2.5f, 1f);
            } else end();
            return;
        }
        // the hook is in flight: a catch or a miss is reported by the hook itself
        if (hook == null || hook.isRemoved() || t > HOOK_CAST + 40) {
            // A hook still out 40 ticks after the cast is dropped; normally hooked or missed
            // changes the action first.
            dropHook();
            end();
        }
    }

    /** Called by the hook when it catches something: starts the haul toward the flock. */
    void hooked(ServerLevel level, LivingEntity caught) {
        // Ignored unless still casting, so a catch reported after the hook action ended does
        // nothing.
        if (action() != HOOK) return;
        setAction(HAUL);
        hauling = caught.getUUID();
        haulHurt = 0;
        haulTo = flock.fold();
        // Dismounted so the haul moves the catch itself rather than its vehicle.
        if (caught.isPassenger()) caught.stopRiding();
        DreamherdDamage.deal(caught, DreamherdDamage.HOOK, HOOK_THROUGH, HOOK_ARMOURED, this);
        Drowsy.deepen(caught, 200, 40);
        caught.playSound(DreamherdSounds.CATCH.get(), 2.0f, 1f);
        if (caught instanceof ServerPlayer p) p.displayClientMessage(
                Component.translatable("message.binding.dreamherd.hooked")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    /** Called by the hook when it misses: the line is reeled in. */
    void missed() {
        if (action() == HOOK) setAction(RECALL);
    }

    // ---- the haul ----

    private void tickHaul(ServerLevel level, int t) {
        Entity e = hauling == null ? null : level.getEntity(hauling);
        // Re-resolved by UUID every tick: a catch that died, changed level or can no longer be
        // found is let go.
        LivingEntity held = e instanceof LivingEntity le && le.isAlive() && le.level() == level ? le : null;
        boolean untouchable = held instanceof Player pl && (pl.isCreative() || pl.isSpectator());
        // enough damage during the haul frees the catch
        if (held == null || untouchable || haulHurt >= HAUL_BREAK * partyScale) {
            // The choke sound only when something was still held; letGo with null wakes no one but
            // still recalls the line.
            if (held != null) playSound(DreamherdSounds.CHOKE.get(), 1.6f, 1.4f);
            letGo(level, null);
            return;
        }
        // haulTo was fixed once, at the catch; without it, it hauls toward itself.
        Vec3 to = haulTo == null ? position() : haulTo;
        Vec3 way = to.subtract(held.position());
        double flat = way.horizontalDistance();
        if (t % 8 == 1) playSound(DreamherdSounds.HAUL.get(), 1.8f, 0.95f + random.nextFloat() * 0.1f);
        face(to.lerp(held.position(), 0.5), 8);

        // Landing: within 1.6 blocks flat of the destination, or after HAUL_LONGEST ticks wherever
        // the catch is.
        if (flat < 1.6 || t >= HAUL_LONGEST) {
            letGo(level, held);
            return;
        }
        // the pull grows with the distance left, up to a cap
        double pull = Math.min(0.62, 0.18 + flat * 0.06);
        // On the ground the catch gets a 0.16 lift each tick; in the air its own vertical speed is
        // kept, but its fall is held to at most 0.2 a tick.
        Vec3 v = new Vec3(way.x / flat * pull, held.onGround() ? 0.16 : Math.max(-0.2, held.getDeltaMovement().y), way.z / flat * pull);
        held.setDeltaMovement(v);
        // hurtMarked makes the server send the new velocity to the client, which players need
        // since they move themselves.
        held.hurtMarked = true;
        held.hasImpulse = true;
        // Cleared every tick so the haul itself adds no fall damage.
        held.resetFallDistance();
        if (held instanceof ServerPlayer p) p.setShiftKeyDown(false);
    }

    /** Ends the haul and reels the line in; a catch that landed wakes the flock around it. */
    private void letGo(ServerLevel level, @Nullable LivingEntity landed) {
        if (landed != null) {
            // The flock around the landing point, 5.5 blocks, is woken; the message goes only to a
            // player and only when at least one woke.
            int woke = flock.wakeRound(landed.position(), 5.5, landed);
            level.sendParticles(SONG_MOTE, landed.getX(), landed.getY() + 1.0, landed.getZ(), 16, 0.6, 0.6, 0.6, 0.02);
            if (woke > 0 && landed instanceof ServerPlayer p) p.displayClientMessage(
                    Component.translatable("message.binding.dreamherd.among")
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
        hauling = null;
        haulTo = null;
        // Every haul ends in RECALL, which ends when the hook reports home, is removed, or after
        // 34 ticks.
        setAction(RECALL);
        if (hook != null) hook.recall();
    }

    /** Called by the hook once it is back. */
    void hookHome() {
        hook = null;
        entityData.set(DATA_HOOK_OUT, false);
    }

    private void dropHook() {
        if (hook != null && !hook.isRemoved()) hook.discard();
        hook = null;
        hauling = null;
        entityData.set(DATA_HOOK_OUT, false);
    }

    public @Nullable UUID hauling() {
        return hauling;
    }

    // ---- the blow ----

    private void tickBlow(ServerLevel level, @Nullable LivingEntity target, int t) {
        boolean second = action() == BLOW2;
        int hit = second ? BLOW2_HIT : BLOW_HIT;
        int end = second ? BLOW2_END : BLOW_END;

        // Turns toward the target only before the lock: ticks 1-11 for the first blow (22 - 10),
        // 1-7 for the second (16 - 8), so the strip's aim is fixed for the last ticks before the
        // hit.
        if (t < hit - (second ? BLOW2_LOCK : BLOW_LOCK) && target != null)
            face(target.position(), second ? 10 : 14);
        if (t < hit && t % 3 == 0) strip(level, TELL_DUST, 10);
        if (t == hit) slam(level);
        if (t >= end) {
            // enraged, a first blow is followed by a second while the target is still near
            if (second || !enraged() || target == null || !target.isAlive() || flatDistanceSqr(target) >= 64) end();
            else {
                // The chain needs the target within 8 blocks flat (64 is 8 squared); begin resets
                // the clock, so BLOW2 runs its own 32 ticks with its hit at 16.
                begin(BLOW2);
                playSound(DreamherdSounds.LIFT.get(), 2.5f, 1.15f);
            }
        }
    }

    /** The blow: strikes everything in the strip ahead of it and flings it forward. */
    private void slam(ServerLevel level) {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        // Yaw 0 faces +z: forward is (-sin, 0, cos), the same convention face, facingDot and strip
        // use.
        Vec3 ahead = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 side = new Vec3(ahead.z, 0, -ahead.x); // its right
        playSound(DreamherdSounds.SLAM.get(), 3.5f, 0.9f + random.nextFloat() * 0.1f);
        // block dust along the strip
        for (double f = 1.2000000000000002; f <= BLOW_TO; f += 0.9) {
            Vec3 p = position().add(ahead.scale(f));
            BlockPos under = BlockPos.containing(p.x, p.y - 0.5, p.z);
            BlockState state = level.getBlockState(under);
            if (!state.isAir())
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), p.x, p.y + 0.1, p.z, 14,
                        0.5, 0.1, 0.5, 0.15);
        }
        Vec3 tip = position().add(ahead.scale(5.4));
        level.sendParticles(ParticleTypes.EXPLOSION, tip.x, tip.y + 0.3, tip.z, 1, 0.0, 0.0, 0.0, 0.0);
        AABB area = getBoundingBox().inflate(BLOW_TO + 1, 1.0, BLOW_TO + 1);
        // The box is only a coarse search; the strip tests below decide the hit.
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, area, e -> strikes(e))) {
            Vec3 to = hit.position().subtract(position());
            double along = to.x * ahead.x + to.z * ahead.z;
            double across = Math.abs(to.x * side.x + to.z * side.z);
            // The strip runs from 0.4 to 6.2 blocks ahead and 1.1 to each side, both widened by
            // half the victim's width: a player (0.6 wide) is hit up to 6.5 ahead and 1.4 aside.
            if (along < BLOW_FROM || along > BLOW_TO + hit.getBbWidth() * 0.5) continue;
            if (across > BLOW_HALF + hit.getBbWidth() * 0.5) continue;
            // Vertically, anything from 1 block below its feet to 3 above.
            if (hit.getY() > getY() + 3.0 || hit.getY() + hit.getBbHeight() < getY() - 1.0) continue;
            // Knockback and the post's holdLow only when the damage went through.
            if (DreamherdDamage.deal(hit, DreamherdDamage.BLOW, BLOW_THROUGH, BLOW_ARMOURED, this)) {
                hit.setDeltaMovement(hit.getDeltaMovement().add(ahead.x * 0.9, 0.42, ahead.z * 0.9));
                hit.hurtMarked = true;
                if (post != null) post.holdLow(hit);
            }
        }
    }

    // ---- the sweep ----

    private void tickSweep(ServerLevel level, int t) {
        if (t < SWEEP_SWING && t % 4 == 1) ring(level, SWEEP_REACH, TELL_DUST, 36);
        if (t == SWEEP_SWING) playSound(DreamherdSounds.SWEEP.get(), 3f, 1.1f);
        if (t == SWEEP_HIT) sweep(level);
        if (t >= SWEEP_END) end();
    }

    /** The sweep: strikes everything around it on its level and pushes it away. */
    private void sweep(ServerLevel level) {
        // The visible arc is drawn 0.6 inside the real reach.
        ring(level, SWEEP_REACH - 0.6, ParticleTypes.SWEEP_ATTACK, 10);
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(SWEEP_REACH, 1, SWEEP_REACH), e -> strikes(e))) {
            // flat distance
            Vec3 away = hit.position().subtract(position()).multiply(1, 0, 1);
            double d = away.length();
            // Reach 4.4 plus half the victim's width, measured flat.
            if (d > SWEEP_REACH + hit.getBbWidth() * 0.5) continue;
            // airborne above its feet, or too far above or below: missed
            if (!hit.onGround() && hit.getY() > getY() + 0.45) continue;
            // On the ground the band reaches from 0.5 below its feet to 2 above.
            if (hit.getY() > getY() + 2.0) continue;
            if (hit.getY() + hit.getBbHeight() < getY() - 0.5) continue;
            if (DreamherdDamage.deal(hit, DreamherdDamage.SWEEP, SWEEP_THROUGH, SWEEP_ARMOURED, this)) {
                // The guard avoids dividing by zero for a victim exactly on its centre, which is
                // then only lifted.
                Vec3 push = d > 0.001 ? away.scale(0.85 / d) : Vec3.ZERO;
                hit.setDeltaMovement(hit.getDeltaMovement().add(push.x, 0.30, push.z));
                hit.hurtMarked = true;
                if (post != null) post.holdLow(hit);
            }
        }
    }

    /** Whether a swing can hit this entity: never itself, its own kind, or creative and spectator players. */
    private boolean strikes(LivingEntity e) {
        if (e == this || !e.isAlive()) return false;
        if (e instanceof UnwokenEntity || e instanceof DreamherdEntity) return false;
        return !(e instanceof Player p) || (!p.isCreative() && !p.isSpectator());
    }

    // ---- the sink, the dream, the reel, the rise ----

    private void beginSink(ServerLevel level) {
        begin(SINK);
        dreamHurt = 0;
        hadSingers = false;
        waker = null;
        // Any hook out is discarded first, freeing a catch.
        dropHook();
        playSound(DreamherdSounds.SINK.get(), 3f, 1f);
        flock.lull();
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(24))) {
            p.displayClientMessage(Component.translatable("message.binding.dreamherd.sinks")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    /** Sinking: a drowsy pulse midway, then the dream. */
    private void tickSink(ServerLevel level, int t) {
        // One drowsy pulse, on tick 12, to every player within 10 blocks who is not creative or a
        // spectator.
        if (t == 12) {
            playSound(DreamherdSounds.VERSE.get(), 3f, 0.9f);
            ring(level, 10.0, SONG_MOTE, 40);
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                    getBoundingBox().inflate(10.0))) {
                if (p.isSpectator() || p.isCreative()) continue;
                if (p.distanceToSqr(this) > 10.0 * 10.0) continue;
                Drowsy.deepen(p, 200, 40);
            }
        }
        if (t >= SINK_TICKS) {
            setAction(NONE);
            entityData.set(DATA_MODE, DREAMING);
            // The dreaming box is 2.8 wide and 1.3 high; refreshDimensions applies it now.
            refreshDimensions();
            dreamTicks = 0;
            dreamHurt = 0;
            // Sleepers counted as the dream begins; with none, the sleepers-gone ending never
            // applies.
            dreamFlock = flock.asleep();
        }
    }

    /**
     * The dream: it heals, more for every singer, until it is struck hard enough, its singers or sleepers are gone,
     * or the dream runs out or it is whole again.
     */
    private void dreamStep(ServerLevel level) {
        int t = ++dreamTicks;
        int singers = flock.singers();
        // hadSingers latches for the rest of the dream, so a dream whose flock never sang is not
        // ended by having no singers.
        if (singers > 0) hadSingers = true;

        // Per tick, a twentieth of the per-second rate. Example: two singers at party scale 1.5
        // give (1 + 1.25 * 2) * 1.5 = 5.25 health a second, 0.2625 a tick, 52.5 over a full
        // 200-tick dream.
        heal((DREAM_HEAL + DREAM_HEAL_SINGER * singers) * partyScale / 20f);

        if (t % 60 == 30 && singers > 0) {
            playSound(DreamherdSounds.CHORUS.get(), 3f, 1f);
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(10.0))) {
                if (p.isSpectator() || p.isCreative() || p.distanceToSqr(this) > 10.0 * 10.0) continue;
                Drowsy.deepen(p, 160, 40);
            }
            ring(level, 10.0, SONG_MOTE, 30);
        }
        if (t % 10 == 0) {
            for (UnwokenEntity u : flock.members())
                if (u.isAsleep() && u.isKneeling())
                    level.sendParticles(SONG_MOTE, u.getX(), u.getY() + 1.9, u.getZ(), 1, 0.15, 0.1, 0.15, 0); // singers glow
            level.sendParticles(SONG_MOTE, getX(), getY() + 1.4, getZ(), 2, 0.6, 0.2, 0.6, 0);
        }

        // Order matters: a strike that crosses DREAM_WAKER wins over the other endings, so it
        // reels (damage x1.5) rather than rising. The song-broken ending waits 20 ticks and needs
        // some singer to have sung; the sleepers-gone ending waits 10 ticks and applies only if
        // anyone slept when the dream began.
        if (dreamHurt >= DREAM_WAKER) {
            wakeFromDream(level, true);
        } else if ((hadSingers && singers == 0 && t > 20) || (dreamFlock > 0 && flock.asleep() == 0 && t > 10)) {
            // the singers stopped, or no sleeper is left
            wakeFromDream(level, false);
        } else if (t >= DREAM_LONGEST || getHealth() >= getMaxHealth()) {
            // Running out or reaching full health is a quiet end: RISE rather than REEL, with no
            // damage multiplier and no trigger.
            entityData.set(DATA_MODE, AWAKE);
            refreshDimensions();
            begin(RISE);
            flock.wakeAll(level, null);
        }
    }

    /**
     * Woken from the dream: it reels and the flock wakes. The trigger fires for whoever struck it, and, when the
     * song was broken, for everyone close.
     */
    private void wakeFromDream(ServerLevel level, boolean struck) {
        entityData.set(DATA_MODE, AWAKE);
        refreshDimensions();
        begin(REEL);
        flock.wakeAll(level, null);
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(24))) {
            p.displayClientMessage(Component.translatable("message.binding.dreamherd.reels")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            // Broken by the song ending, everyone within 16 blocks earns the trigger; struck or
            // not, the waker earns it too.
            if ((!struck && p.distanceToSqr(this) < 16 * 16) || p == waker)
                ModTriggers.fire(p, "dreamherd_no_rest");
        }
        BindingMod.LOGGER.info("[dreamherd] woken from its dream ({})", struck ? "struck" : "the song broken");
    }

    // ==== DEBUG ====

    /** Forces a move (debug), waking it first if needed; returns a report. */
    public String force(String move) {
        if (!(level() instanceof ServerLevel level) || !isAlive()) return "it can't";

        // Waking sets the cooldowns and START; the forced move then replaces START.
        if (herding()) wake(level, nearestHunted(level, 40));
        if (dreaming()) {
            entityData.set(DATA_MODE, AWAKE);
            refreshDimensions();
        }
        // Any hook out is discarded so a forced move leaves no catch behind.
        dropHook();
        LivingEntity target = getTarget();
        switch (move) {
            case "lullaby" -> beginLullaby(level);
            case "hook" -> {
                if (target == null) return "nobody to hook (it needs a target: come within its sight)";
                begin(HOOK);
                playSound(DreamherdSounds.RATTLE.get(), 2.5f, 1f);
            }
            case "blow" -> {
                begin(BLOW);
                playSound(DreamherdSounds.LIFT.get(), 2.5f, 1f);
            }
            case "sweep" -> {
                begin(SWEEP);
                playSound(DreamherdSounds.SWEEP.get(), 2.2f, 0.8f);
            }
            case "dream" -> beginSink(level);
            default -> {
                return "no such move: " + move;
            }
        }
        return "it begins: " + move + " (" + describe() + ")";
    }

    // ==== DAMAGE ====

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // a guardian's post may shield it
        if (post != null && !level().isClientSide && post.shields(this, source)) return false;
        // Applied before super.hurt, so armour and the health lost below both see the raised
        // amount.
        if (action() == REEL) amount *= REELING;
        float before = getHealth();
        boolean hurt = super.hurt(source, amount);
        // Marking, retargeting and the move bookkeeping happen only when the hit landed, and only
        // on the server.
        if (hurt && level() instanceof ServerLevel level) {
            // Health before minus after, never below 0; with armour this is usually less than
            // amount.
            float lost = Math.max(0, before - getHealth());
            LivingEntity attacker = source.getEntity() instanceof LivingEntity le && le != this ? le : null;
            if (attacker instanceof Player pl) {
                // a player who strikes it is marked as a betrayer and alerts the flock
                pl.getPersistentData().putLong("binding_unwoken_betrayed", level.getGameTime());
                flock.alert(pl);
                // Switches only when it has no target or its target is over 12 blocks away, so a
                // second attacker does not pull it off a close fight.
                if ((getTarget() == null || getTarget().distanceToSqr(this) > 12 * 12) && hunts(pl))
                    setTarget(pl);
            }

            // A strike while herding wakes it and skips the song, haul and dream bookkeeping,
            // which belong to the fight.
            if (mode() == HERDING) {
                wake(level, attacker);
                return true;
            }
            // thorns does not count as a real strike
            boolean real = attacker != null && !source.is(DamageTypes.THORNS);

            // Only real strikes count: attacker known and not thorns. Example: at party scale 2
            // the song breaks after 40 health lost, and a haul frees its catch after 30.
            if (action() == LULLABY && real && (songHurt += lost) >= SONG_BREAK * partyScale)
                choke(level);
            if (action() == HAUL && real) haulHurt += lost;
            if (dreaming() && real && lost > 0) {
                // Counts the larger of health lost and the amount before armour, so armour does
                // not keep it dreaming; lost > 0 still requires the hit to have taken some health.
                dreamHurt += Math.max(lost, amount);
                if (attacker instanceof Player p) waker = p;
            }
            return true;
        }
        return hurt;
    }

    // ==== INTERACTION ====

    @Override
    protected void doPush(Entity entity) {
        super.doPush(entity);
        if (!(level() instanceof ServerLevel level) || !herding()) return;
        // Bumping into it while it herds wakes it, but only for a hunted player.
        if (entity instanceof Player p && hunts(p)) wake(level, p);
    }

    // ==== QUERIES ====

    private @Nullable Player nearestHunted(ServerLevel level, double range) {
        Player best = null;
        // Starting at range squared, only players closer than range are kept; every player in the
        // level is scanned.
        double bestD = range * range;
        for (ServerPlayer p : level.players()) {
            if (!hunts(p)) continue;
            double d = p.distanceToSqr(this);
            if (d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    private boolean anyoneWithin(ServerLevel level, double range) {
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(range)))
            if (hunts(p) && p.distanceToSqr(this) <= range * range) return true;
        return false;
    }

    private int huntedWithin(ServerLevel level, double range) {
        int n = 0;
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(range)))
            if (hunts(p) && flatDistanceSqr(p) <= range * range) n++;
        return n;
    }

    private double flatDistanceSqr(Entity e) {
        double dx = e.getX() - getX();
        double dz = e.getZ() - getZ();
        return dx * dx + dz * dz;
    }

    /** Cosine between its facing and the flat direction to the entity. */
    private double facingDot(Entity e) {
        Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
        double len = to.length();
        // An entity on its centre counts as straight ahead.
        if (len < 0.001) return 1;
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        return (-Mth.sin(yaw) * to.x + Mth.cos(yaw) * to.z) / len;
    }

    /** Turns toward a point by at most {@code maxTurn} degrees. */
    private void face(Vec3 at, float maxTurn) {
        double dx = at.x - getX();
        double dz = at.z - getZ();
        // A point almost on its centre leaves the yaw alone, where the direction is unstable.
        if (dx * dx + dz * dz < 1.0E-4) return;
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
        float turned = Mth.approachDegrees(getYRot(), yaw, maxTurn);
        setYRot(turned);
        // Body and head take the same yaw so neither lags behind it.
        yBodyRot = turned;
        yHeadRot = turned;
    }

    /** During an action the body holds its yaw (except the start, on the client). */
    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        if (action() == NONE || level().isClientSide && action() == START)
            return super.tickHeadTurn(yRot, animStep);
        // During an action the body is pinned to the yaw face set; the normal turn would pull it
        // toward the head.
        yBodyRot = getYRot();
        return animStep;
    }

    // ==== SHAPE ====

    private void ring(ServerLevel level, double r, ParticleOptions particle, int count) {
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2 / count + random.nextDouble() * 0.05;
            level.sendParticles(particle, getX() + Math.sin(a) * r, getY() + 0.15, getZ() + Math.cos(a) * r,
                    1, 0.05, 0.02, 0.05, 0);
        }
    }

    /** The blow's telegraph: dust scattered along the strip ahead of it. */
    private void strip(ServerLevel level, DustParticleOptions dust, int count) {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        for (int i = 0; i < count; i++) {
            double f = 1.0 + (BLOW_TO - 1.0) * i / (count - 1.0);
            double s = (random.nextDouble() - 0.5) * 2 * BLOW_HALF;
            level.sendParticles(dust, getX() + fx * f + fz * s, getY() + 0.12, getZ() + fz * f - fx * s, 1, 0.02, 0,
                    0.02, 0);
        }
    }

    /**
     * Where the crook's tip is, by the current action. On the client, the tip as last rendered is used while it is
     * recent.
     */
    public Vec3 crookTip(float partialTick) {
        // A tip the renderer drew within 2 ticks of now is reused, so particles and the line meet
        // the model's crook.
        if (level().isClientSide && renderedTip != null
                && Math.abs(tickCount + partialTick - renderedTipAt) < 2)
            return renderedTip;
        float yaw = Mth.rotLerp(partialTick, yBodyRotO, yBodyRot) * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double sx = -fz, sz = fx; // the beast's right
        double ahead, up, right;
        switch (action()) {
            case HOOK -> {
                // actionTicks advances only on the server, so the client uses its synced clock
                // from actionStart.
                boolean back = (level().isClientSide ? actionTime(partialTick) : actionTicks) < HOOK_CAST; // draw, then cast
                ahead = back ? -2.1 : 5.4;
                up = back ? 6.3 : 3.3;
                right = back ? -2.3 : -1.4;
            }
            case HAUL -> {
                ahead = 5.15;
                up = 4.1;
                right = 0.05;
            }
            case RECALL -> {
                ahead = 4.7;
                up = 4.5;
                right = -0.25;
            }
            default -> {
                boolean herding = herding();
                ahead = herding ? 1.5 : 2.8;
                up = herding ? 5.45 : 5.55;
                right = herding ? 0.40 : 0.10;
            }
        }
        double x = Mth.lerp(partialTick, xo, getX());
        double y = Mth.lerp(partialTick, yo, getY());
        double z = Mth.lerp(partialTick, zo, getZ());
        return new Vec3(x + fx * ahead + sx * right, y + up, z + fz * ahead + sz * right);
    }

    /** Caches the crook tip as the renderer drew it (see {@link #crookTip}). */
    public void setRenderedTip(Vec3 tip, float at) {
        renderedTip = tip;
        renderedTipAt = at;
    }

    // ==== PHYSICALS ====

    /** Low and wide while dreaming. */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return dreaming() ? EntityDimensions.scalable(2.8f, 1.3f).withEyeHeight(1.0f)
                : super.getDefaultDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A mode change resizes the box on the client too, for the dream's low shape.
        if (DATA_MODE.equals(key)) refreshDimensions();
        // On the client each action change restarts the model's clock, which actionTime reads.
        if (DATA_ACTION.equals(key) && level().isClientSide) actionStart = tickCount;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(3.5, 2.0, 3.5);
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
        // The argument is a squared distance, so this is 128 blocks; a guardian never despawns
        // this way.
        return post == null && distanceToClosestPlayer > 128 * 128;
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        // Every position scores the same.
        return 0f;
    }

    // ==== SOUND ====

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return DreamherdSounds.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DreamherdSounds.DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 2.0f;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Silent while herding.
        if (!herding()) playSound(DreamherdSounds.STEP.get(), 0.9f, 0.9f + random.nextFloat() * 0.2f);
    }

    @Override
    protected float nextStep() {
        // The next step sound comes 1.6 blocks of walking later.
        return moveDist + 1.6f;
    }

    // ==== BAR ====

    private void bossBar(ServerLevel level) {
        boss.setProgress(getHealth() / getMaxHealth());
        boolean dreaming = dreaming() || action() == SINK;
        boolean reeling = action() == REEL;
        BossEvent.BossBarColor colour = dreaming ? BossEvent.BossBarColor.BLUE
                : reeling ? BossEvent.BossBarColor.YELLOW
                : enraged() ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.WHITE;
        // The name is rebuilt only when the colour changes; both follow the same states (dreaming,
        // reeling, enraged).
        if (colour != boss.getColor()) {
            boss.setColor(colour);
            boss.setName(dreaming
                    ? Component.translatable("boss.binding.dreamherd.dreaming", getDisplayName())
                    .withStyle(ChatFormatting.BLUE)
                    : reeling ? Component.translatable("boss.binding.dreamherd.reeling", getDisplayName())
                    .withStyle(ChatFormatting.YELLOW)
                    : getDisplayName().copy().withStyle(enraged() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE));
        }
        // Membership is checked every 10 ticks; progress and colour every tick.
        if (tickCount % 10 != 0) return;
        // Shown only while awake and calm under 200 ticks, 10 seconds.
        boolean show = !herding() && calm < 200;
        // Walks a copy since removePlayer changes the set being walked.
        for (ServerPlayer p : List.copyOf(boss.getPlayers()))
            if (!show || p.hasDisconnected() || p.level() != level || p.distanceToSqr(this) > 56 * 56)
                boss.removePlayer(p);
        // Players join within 40 blocks and leave beyond 56 blocks, so one near the edge does
        // not flicker on and off.
        if (show) {
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(40.0)))
                if (p.distanceToSqr(this) < 40 * 40) boss.addPlayer(p);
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
        boss.setName(getDisplayName().copy().withStyle(ChatFormatting.WHITE));
    }

    // ==== DEATH ====

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // dead is set by super.die; a call that super.die ignores skips this too.
        if (!level().isClientSide && dead) {
            dropHook();
            boss.removeAllPlayers();
            setAction(NONE);
            BindingMod.LOGGER.info("[dreamherd] dies at {} ({})",
                    blockPosition().toShortString(), source.getMsgId());
            if (post != null) post.died(this, source);
        }
    }

    /** A slow death with motes, then a burst of smoke. */
    @Override
    protected void tickDeath() {
        // Replaces the standard death tick: removal waits DEATH_TICKS, 3 seconds, instead of 20
        // ticks.
        deathTime++;
        // On the client deathTime still advances for the model.
        if (!(level() instanceof ServerLevel level)) return;
        if (deathTime % 5 == 0)
            level.sendParticles(SONG_MOTE, getX(), getY() + 1.2, getZ(), 4, 0.8, 0.4, 0.8, 0.01);
        if (deathTime >= DEATH_TICKS && !isRemoved()) {
            level.sendParticles(ParticleTypes.WHITE_SMOKE, getX(), getY(0.3), getZ(), 60, 1.2, 0.5, 1.2, 0.02);
            level.sendParticles(SONG_MOTE, getX(), getY() + 1.0, getZ(), 40, 1.2, 0.8, 1.2, 0.03);
            level.broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    // ==== SPAWNING ====

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        @Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, data);
        // Home defaults to where it spawned unless already set.
        if (home == null) home = position();
        return result;
    }

    /** Gathers a flock around its well if it has none. */
    public void gatherFlock(ServerLevel level) {
        if (flock.size() == 0) flock.gather(level, well);
    }

    // ==== TICK ====

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            herdPoseO = herdPose;
            // Eased by 0.03 a tick toward herding (about 33 ticks) and 0.1 toward upright (10
            // ticks).
            herdPose = Mth.approach(herdPose, herding() ? 1f : 0f, herding() ? 0.03f : 0.1f);
        } else if (tickCount == 1 && home == null) home = position();
        else if (tickCount == 2 && level() instanceof ServerLevel level
                && flock.size() == 0 && firstSpawn) {
            // first spawn: find the nearest well (a wandering herd only) and gather a flock
            if (well == null && post == null)
                well = Wells.nearestSoFar(level, getBlockX(), getBlockZ(), 128, 3).well();
            // Gathering waits until tick 2, after tick 1 fixed home; one loaded with a saved Flock
            // entry skips it.
            gatherFlock(level);
        }
    }

    // ==== SAVE ====

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // a dream is saved as awake
        tag.putByte("DreamMode", mode() == DREAMING ? AWAKE : mode());
        // DREAMING is written as AWAKE since dreamTicks is not saved; the action is not saved
        // either and loads as NONE.
        flock.save(tag);
        if (well != null) tag.put("Well", NbtUtils.writeBlockPos(well));
        if (home != null) {
            tag.putDouble("HomeX", home.x);
            tag.putDouble("HomeY", home.y);
            tag.putDouble("HomeZ", home.z);
        }
        tag.putInt("Dreams", dreamsUsed);
        tag.putBoolean("Enraged", enraged());
        // Saved beside the permanent PARTY modifier, which the attributes save on their own, so
        // the two stay matched.
        tag.putFloat("Party", partyScale);
        if (post != null) post.write(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A save with a Flock entry is not a first spawn, so tick 2 will not gather a new flock.
        firstSpawn = !tag.contains("Flock");
        // Anything but HERDING loads as AWAKE.
        entityData.set(DATA_MODE, tag.getByte("DreamMode") == HERDING ? HERDING : AWAKE);
        flock.load(tag);
        well = NbtUtils.readBlockPos(tag, "Well").orElse(null);
        if (tag.contains("HomeX")) home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
        dreamsUsed = tag.getInt("Dreams");
        entityData.set(DATA_ENRAGED, tag.getBoolean("Enraged"));
        // A save without Party loads at 1.
        partyScale = tag.contains("Party") ? tag.getFloat("Party") : 1f;
        post = GuardianPost.read(tag);
    }

    // ==== the stand-in ====

    /**
     * Drives it from outside as a stand-in: herding or awake, and while singing, the lullaby's client clock set
     * from {@code into}.
     */
    public void tickAsStandIn(boolean awake, boolean singing, int into) {
        entityData.set(DATA_MODE, (byte) (awake || singing ? AWAKE : HERDING));
        // Always the full three verses, whatever the flock.
        entityData.set(DATA_VERSES, (byte) MOST_VERSES);
        byte action = singing ? LULLABY : NONE;
        // Each change of DATA_ACTION resets actionStart on the client through onSyncedDataUpdated;
        // the clock is then set just below.
        if (action() != action) entityData.set(DATA_ACTION, action);
        if (singing) {
            // the caller's verses are 30 ticks: up to the peak they run as is, the rest is stretched to the 40-tick verse
            int sung = into / 30;
            int held = into % 30;
            // Example: held 26 is 4 ticks past the peak, stretched to 22 + 4 * 18 / 8 = 31 of the
            // 40-tick verse; held 22 or less maps to itself.
            int shown = held <= 22 ? held : 22 + (held - 22) * 18 / 8;
            // Sets the client clock that actionTime reads, as if the lullaby had begun that many
            // ticks ago.
            actionStart = tickCount - SONG_TELL - sung * VERSE - shown;
        }
        herdPoseO = herdPose;
        herdPose = Mth.approach(herdPose, herding() ? 1f : 0f, herding() ? 0.03f : 0.1f);
    }

    /** Ticks since the current action began, with the partial tick added (the client's clock). */
    public float actionTime(float partialTick) {
        return tickCount - actionStart + partialTick;
    }

    /** The eased herding pose for the model: 1 herding, 0 upright. */
    public float herdPose(float partialTick) {
        return Mth.lerp(partialTick, herdPoseO, herdPose);
    }
}
