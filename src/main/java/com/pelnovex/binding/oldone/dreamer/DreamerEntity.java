/*
 * Runs a multipart boss that sits at the tail of a flooded hall, picks arm attacks against whoever
 * it hears loudest, opens its great and lesser eyes, and raises the water layer by layer as its
 * phases advance. The server owns all state and runs it as a per-tick state machine over four
 * modes: fight, sleep, withdraw and drown. Each mode, action and eye change stores its game time
 * in synced data, so both sides can read the same ages from one stamp, and syncAll republishes
 * pose, arms and lesser flags at the end of every server tick. The client only eases and
 * interpolates those values for drawing. Damage arrives from the part entities through hurtPart
 * and counts only on an open eye. A static map keeps one live instance per hall index: begin
 * creates it, and a server tick discards any instance that is not the registered one.
 */
package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.oldone.OldOne;
import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.oldone.OldOneMomentPayload;
import com.pelnovex.binding.oldone.OldOneRewards;
import com.pelnovex.binding.oldone.OldOneTitle;
import com.pelnovex.binding.oldone.Participants;
import com.pelnovex.binding.oldone.dreamer.DreamerShape.Spine;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.spoils.SpoilsDamage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The Dreamer: the Old One of the Sunken Hall. A multipart creature with a great eye, lesser eyes and two arms that
 * listens for loud players, attacks them, and floods the hall as its phases advance.
 */
public class DreamerEntity extends Monster implements DreamerArm.World {
    // ---- the four ends ----
    public static final byte FIGHT = 0;
    /**
     * SLEEP is entered only through die, from FIGHT at zero health; WITHDRAW through withdraw,
     * kill or the end of DROWN; DROWN when the flood reaches 34 layers during FIGHT. The mode byte
     * is synced and saved under "Mode".
     */
    public static final byte SLEEP = 1;
    public static final byte WITHDRAW = 2;
    public static final byte DROWN = 3;
    /** ticks into SLEEP when the rewards are handed out. */
    public static final int SLEEP_REWARD = 160;
    /** ticks into SLEEP when the hall ends. */
    public static final int SLEEP_TICKS = 320;
    /**
     * Ticks spent in WITHDRAW before end tears the hall down; DROWN lasts DROWN_TICKS and then
     * turns into a withdrawal.
     */
    public static final int WITHDRAW_TICKS = 70;
    public static final int DROWN_TICKS = 40;

    // ---- great-eye actions ----
    public static final byte NONE = 0;
    /**
     * Actions of the great body, synced with a start stamp so actionAge reads the same on both
     * sides; mass clears each one once its age reaches its length, and WRITHE uses PAIN_TICKS as
     * its length.
     */
    public static final byte LULLABY = 1;
    public static final byte STIR = 2;
    public static final byte ROAR = 3;
    public static final byte WRITHE = 4;
    /**
     * STIR and ROAR also force the eye into WIDE for as long as they last.
     */
    public static final int LULLABY_TICKS = 60;
    public static final int STIR_TICKS = 70;
    public static final int ROAR_TICKS = 70;

    // ---- great-eye modes ----
    public static final byte SHUT = 0;
    /**
     * Eye modes chosen each fight tick by greatEye in a fixed priority; the byte value also
     * indexes the mode names in info, so the order here and there must match.
     */
    public static final byte RHYTHM = 1;
    public static final byte HEARD = 2;
    public static final byte PAIN = 3;
    public static final byte GRASPED = 4;
    public static final byte WIDE = 5;
    /** {open, shut} ticks per rhythm period, by phase. */
    private static final int[][] RHYTHM_TICKS = {{100, 300}, {120, 180}, {140, 60}};
    /** how long the eye stays on a loud voice; HEARD_REST is the extra cooldown after it, by phase. */
    private static final int HEARD_TICKS = 90;
    /**
     * Example: in phase 1 a voice holds the eye open 90 ticks, and the eye cannot reopen for a
     * voice until 90 + 200 = 290 ticks after it opened.
     */
    private static final int[] HEARD_REST = {200, 160, 100};
    /** loudness at or above which the great eye opens for a voice. */
    public static final float LOUD = 45f;
    /**
     * Length of the pain after a cut cord, during which no attack starts, and of the WRITHE action
     * the cut starts.
     */
    public static final int PAIN_TICKS = 150;

    // ---- lesser sinking ----
    private static final int[] SUNK_TICKS = {500, 400, 300};
    /** a lesser sinks after a single hit of SINK_BLOW, or after SINK_ALL in total while its eye is open. */
    private static final float SINK_BLOW = 5f;
    /**
     * Both limits compare the raw hit amount, before worth, splitting or caps; taken is cleared on
     * every tick the eye is not open. Example: three hits of 4 while open reach 12 and sink it on
     * the third, but a single hit of 5 sinks it at once.
     */
    private static final float SINK_ALL = 10f;

    // ---- hurting: damage multipliers for the open great eye and an open lesser eye ----
    private static final float GREAT_WORTH = 2f;
    /**
     * Used as worth in hurtPart: with one fighter a 10-damage hit deals 20 on the open great eye
     * and 5 on an open lesser eye; any other part, or a shut eye, has worth 0 and takes nothing.
     */
    private static final float LESSER_WORTH = 0.5f;
    public static final double REACH = 64;

    /** ticks with nobody near before the Dreamer withdraws. */
    private static final int ALONE_LIMIT = 1200;
    /** cap on the damage of a single non-forced hit. */
    private static final float MOST_A_BLOW = 60f;
    /** rest height of the great body above the water, by phase. */
    private static final double[] REST_UP = {19.5, 13.0, 7.0};
    /**
     * Rest horizontal distance of the eye from home; greatPose returns to it whenever nothing
     * pulls the body elsewhere.
     */
    private static final double REST_REACH = 8.0;
    /**
     * Passed to OldOneRewards with every sleep reward, for present and absent players alike.
     */
    private static final ResourceLocation RELICS = ResourceLocation.fromNamespaceAndPath("binding", "relics/deep");
    /**
     * Index layout of parts: the great eye, SKINS body boxes, one eye box per lesser, LESSER_BOXES
     * stem boxes per lesser, then ARM_BOXES boxes for each of the two arms. The constructor fills
     * the array in this same order, so the two must change together.
     */
    static final int P_EYE = 0;
    static final int P_SKIN = 1;
    static final int SKINS = 5;
    static final int P_LESSER_EYE = P_SKIN + SKINS;
    static final int P_LESSER = P_LESSER_EYE + DreamerShape.LESSERS;
    static final int LESSER_BOXES = 2;
    static final int P_ARM = P_LESSER + DreamerShape.LESSERS * LESSER_BOXES;
    static final int ARM_BOXES = 4;
    /**
     * Total part count; the constructor reserves this many entity ids after the body's own.
     */
    static final int PARTS = P_ARM + 2 * ARM_BOXES;

    // ---- synced state ----
    private static final EntityDataAccessor<Long> DATA_BORN = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.LONG);
    /**
     * Each *_AT value holds the game time its matching value last changed; the age getters
     * subtract it from now and take one off. DATA_BORN is the spawn or load time that time()
     * counts from.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_MODE_AT = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Byte> DATA_PHASE = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_ACTION = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_ACTION_AT = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Byte> DATA_EYE = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_EYE_AT = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.LONG);
    /**
     * Entity ids of the listened-to player and of the gaze target, -1 for none; both are looked up
     * fresh on each read.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_GAZE = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.INT);
    /**
     * Absolute Y of the water surface as drawn and used for geometry; water eases it toward
     * surfaceTarget instead of jumping.
     */
    private static final EntityDataAccessor<Float> DATA_WATER = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<BlockPos> DATA_CENTRE = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Bit i is set once cord i is cut; only the low six bits are used, and the value is saved
     * under "Cut".
     */
    private static final EntityDataAccessor<Byte> DATA_CUT = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_CUT_AT = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.LONG);
    // the great body pose travels as two vectors: (up, reach, yaw) and (pitch, slump, sink).
    private static final EntityDataAccessor<Vector3f> DATA_POSE = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_POSE_B = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Packed lesser flags written by syncAll; the bit layout is documented there.
     */
    private static final EntityDataAccessor<Integer> DATA_LESSER = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.INT);
    /**
     * Packed flinch stamp and part id; flinch writes it and flinchAge unpacks it.
     */
    private static final EntityDataAccessor<Integer> DATA_FLINCH = SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.INT);
    /**
     * One accessor per arm in each list, indexed by the arm's index 0 or 1.
     */
    private static final List<EntityDataAccessor<Vector3f>> DATA_ARM_POS = List.of(
        SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.VECTOR3),
        SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.VECTOR3));
    private static final List<EntityDataAccessor<Vector3f>> DATA_ARM_DIR = List.of(
        SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.VECTOR3),
        SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.VECTOR3));
    private static final List<EntityDataAccessor<Vector3f>> DATA_ARM_PALM = List.of(
        SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.VECTOR3),
        SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.VECTOR3));
    private static final List<EntityDataAccessor<Vector3f>> DATA_ARM_POSE = List.of(
        SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.VECTOR3),
        SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.VECTOR3));
    private static final List<EntityDataAccessor<Long>> DATA_ARM_AT = List.of(
        SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.LONG),
        SynchedEntityData.defineId(DreamerEntity.class, EntityDataSerializers.LONG));

    /** the one live Dreamer per hall, server side. */
    private static final Map<Integer, DreamerEntity> LIVE = new HashMap<>();

    // ---- wiring ----
    private final DreamerPart[] parts = new DreamerPart[PARTS];
    /**
     * Boss bar whose player set updateBar keeps to players standing inside this hall.
     */
    private final ServerBossEvent boss =
        new ServerBossEvent(barName(1), BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.NOTCHED_20);
    /**
     * Tracks who is near and who took part; fight recounts it every 20 ticks and forceAttack
     * recounts it on demand.
     */
    private final Participants participants = new Participants(REACH, 600);
    /**
     * The two arms; an arm's index also selects its synced accessors, its part slots and its rest
     * spot.
     */
    final DreamerArm[] arms = {new DreamerArm(0), new DreamerArm(1)};
    /** per damage source: the tick of its last hit and the damage it dealt, so rapid hits only count their excess. */
    private final Map<UUID, long[]> struck = new HashMap<>();
    /** throttles for the per-player messages. */
    private final Map<UUID, Long> told = new HashMap<>();
    /**
     * eyed throttles the eye-on-you message to once per 300 ticks per player, as told throttles
     * the listening message to once per 400.
     */
    private final Map<UUID, Long> eyed = new HashMap<>();
    /** player to their dreamed copy, and player to ticks until a copy rises for them. */
    private final Map<UUID, UUID> dreamed = new HashMap<>();
    /**
     * The countdown is decremented only while the player is near and has no live copy.
     */
    private final Map<UUID, Integer> dreamedIn = new HashMap<>();
    /** players dragged under by the lullaby: where they are held and the ticks left. */
    private final Map<UUID, Hold> under = new HashMap<>();

    /**
     * left is a one-element array so holdUnder can count it down in place without rebuilding the
     * record.
     */
    private record Hold(Vec3 at, int[] left) {
    }

    /**
     * Cord entity per cord index; cordCut clears a slot, and knotAll refills slots whose cord is
     * uncut and whose knot is missing or removed.
     */
    private final DreamCordEntity[] knots = new DreamCordEntity[6];
    /**
     * Hall index, -1 until begin or a load sets it; an instance left at -1 is discarded on its
     * first server tick.
     */
    private int k = -1;
    /**
     * Player who receives the Lullaby Shell in closed; set from the arena at spawn and saved as
     * "Bearer".
     */
    @Nullable
    private UUID bearer;

    // ---- server logic state ----
    private int slamIn;
    /**
     * Attack countdowns: attacks decrements them every fight tick out of pain, and each attack
     * resets its own through period when it starts.
     */
    private int sweepIn;
    private int lullabyIn;
    private int graspIn;
    /**
     * Ticks with nobody near, grown in steps of 20 by the once-a-second check and cleared when
     * anyone is near.
     */
    private int alone;
    /**
     * Consecutive ticks with no player at loudness 15 or more; past 40, resting arms switch from
     * act 0 to act 1.
     */
    private int unheard;
    /**
     * Number of fighters counted by participants; every hit is divided by 1 + 0.6 per extra
     * fighter.
     */
    private int fighting = 1;
    /**
     * Water layers fully filled; the hall starts at 2, which is also the floor a load or drain
     * keeps.
     */
    private int layers = 2;
    /**
     * Layer currently being filled, or -1 when idle; cursor is where HallBuilder resumes inside
     * that layer, and is shared with draining while sleeping.
     */
    private int filling = -1;
    private int cursor;
    /**
     * Countdown to the next extra layer in phase 3, reset to RISE_EVERY by wake, by a load and
     * after each rise.
     */
    private int nextLayer;
    /**
     * Set once the sleep rewards are paid; saved so a reload does not pay them twice.
     */
    private boolean rewarded;
    /**
     * False until the cords are first tied; fight retries the ties whenever it is false and also
     * every 100 ticks.
     */
    private boolean knotted;
    /** true stops the Dreamer's own attacks and dreamed copies. */
    public boolean paused;

    // ---- the great body pose (server-owned, smoothed; synced each tick) ----
    private double up = REST_UP[0];
    /**
     * The smoothed great pose: up is height above the water, reach is horizontal distance from
     * home, yaw and pitch are radians, and slump and sink run 0 to 1; greatPose moves each toward
     * a goal by a capped step per tick.
     */
    private double reach = REST_REACH;
    private double yaw;
    private double pitch = 0.3;
    private double slump;
    private double sink;

    /**
     * rhythm counts fight ticks outside the lullaby and places the eye in its open/shut cycle.
     */
    private int rhythm;
    /**
     * Ticks left of the HEARD mode; it counts down each fight tick.
     */
    private int heardLeft;
    /** ticks until the eye may open again for a loud voice. */
    private int eyeCool;
    /**
     * Ticks left of pain after a cut cord; at zero the attack timers get their floors.
     */
    private int painLeft;
    /**
     * Guards the WRITHE crash splash so it plays once per cord cut; cordCut clears it.
     */
    private boolean crashed;

    // ---- server-side smoothed animation state ----
    private float lidS;
    /**
     * Per-lesser easers on the server, each 0 to 1: risen, sunk, lid open and flinch. They drive
     * the spines and are packed into bits by syncAll.
     */
    private final float[] riseS = new float[DreamerShape.LESSERS];
    private final float[] sinkS = new float[DreamerShape.LESSERS];
    private final float[] lesserLidS = new float[DreamerShape.LESSERS];
    private final float[] flinchS = new float[DreamerShape.LESSERS];
    /** damage each lesser eye has taken while open; reaching SINK_ALL sinks it. */
    private final float[] taken = new float[DreamerShape.LESSERS];
    /** ticks each lesser stays sunk. */
    private final int[] down = new int[DreamerShape.LESSERS];
    /** how long each lesser has wanted to open; its lid opens once this passes a per-lesser delay. */
    private final int[] wake = new int[DreamerShape.LESSERS];

    /**
     * Great spine cached at the end of greatPose; eyeCentre, hold and placeParts read it and fall
     * back to great() until the first pose has run.
     */
    @Nullable
    private Spine greatNow;

    // ---- client-interpolated ----
    public final Vector3f poseA = new Vector3f();
    /**
     * Client copies of synced values and their previous-tick values, so the renderer can blend
     * between the two with the partial tick.
     */
    public final Vector3f poseAO = new Vector3f();
    public final Vector3f poseB = new Vector3f();
    public final Vector3f poseBO = new Vector3f();
    public float lid;
    public float lidO;
    public final float[] lesserLid = new float[DreamerShape.LESSERS];
    public final float[] lesserLidO = new float[DreamerShape.LESSERS];
    public final float[] lesserSink = new float[DreamerShape.LESSERS];
    public final float[] lesserSinkO = new float[DreamerShape.LESSERS];
    public final float[] lesserRise = new float[DreamerShape.LESSERS];
    public final float[] lesserRiseO = new float[DreamerShape.LESSERS];
    public final Vector3f[] armPos = {new Vector3f(), new Vector3f()};
    public final Vector3f[] armPosO = {new Vector3f(), new Vector3f()};
    public float waterO;
    public float water;
    /** client side: the cord cut most recently, -1 if none seen. */
    public int lastCut = -1;
    /**
     * Cut bits clientTick has already processed, used to find newly cut cords.
     */
    private byte cutSeen;
    /**
     * WATER_HALF_LAYERS is the goal stir floods to; RISE_EVERY is the ticks between extra layers
     * in phase 3; FLOOD_BUDGET is the per-tick work budget handed to HallBuilder, doubled while
     * draining.
     */
    private static final int WATER_HALF_LAYERS = 14;
    private static final int RISE_EVERY = 160;
    private static final int FLOOD_BUDGET = 290;

    /**
     * Builds every part in the P_* index order with its kind (0 great eye, 1 body, 2 lesser eye, 3
     * lesser stem, 4 arm) and its lesser or arm index. Ids are reserved as one block so the parts
     * follow the body.
     */
    public DreamerEntity(EntityType<? extends DreamerEntity> type, Level level) {
        super(type, level);
        int n = 0;
        parts[n++] = new DreamerPart(this, 0, 0);
        for (int i = 0; i < SKINS; i++) parts[n++] = new DreamerPart(this, 1, 0);
        for (int i = 0; i < DreamerShape.LESSERS; i++) parts[n++] = new DreamerPart(this, 2, i);
        for (int i = 0; i < DreamerShape.LESSERS; i++) {
            for (int j = 0; j < LESSER_BOXES; j++) parts[n++] = new DreamerPart(this, 3, i);
        }
        for (int h = 0; h < 2; h++) {
            for (int j = 0; j < ARM_BOXES; j++) parts[n++] = new DreamerPart(this, 4, h);
        }
        // getAndAdd takes parts.length + 1 ids in one step; the body gets the first and setId
        // hands the parts the following ones.
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
        noPhysics = true;
        setNoGravity(true);
        setPersistenceRequired();
        // the body is turned by greatPose, not by a look control.
        this.lookControl = new HeldLook();
        // No experience drops; the rewards come from closed instead.
        this.xpReward = 0;
    }

    /**
     * Zero movement speed and full knockback resistance; the body never walks and is placed by
     * placeHome instead.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 1000.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.FOLLOW_RANGE, 96.0)
            .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Defaults the client sees until the server writes: phase 1, a shut eye, the rest pose,
        // and a cut stamp of -1000 so cutAge starts far in the past.
        super.defineSynchedData(b);
        b.define(DATA_BORN, 0L);
        b.define(DATA_MODE, FIGHT);
        b.define(DATA_MODE_AT, 0L);
        b.define(DATA_PHASE, (byte) 1);
        b.define(DATA_ACTION, NONE);
        b.define(DATA_ACTION_AT, 0L);
        b.define(DATA_EYE, SHUT);
        b.define(DATA_EYE_AT, 0L);
        b.define(DATA_TARGET, -1);
        b.define(DATA_GAZE, -1);
        b.define(DATA_WATER, 0f);
        b.define(DATA_CENTRE, BlockPos.ZERO);
        b.define(DATA_CUT, (byte) 0);
        b.define(DATA_CUT_AT, -1000L);
        b.define(DATA_POSE, new Vector3f((float) REST_UP[0], (float) REST_REACH, 0f));
        b.define(DATA_POSE_B, new Vector3f(0.3f, 0f, 0f));
        b.define(DATA_LESSER, 0);
        b.define(DATA_FLINCH, 31);
        for (int h = 0; h < 2; h++) {
            b.define(DATA_ARM_POS.get(h), new Vector3f());
            b.define(DATA_ARM_DIR.get(h), new Vector3f(0, 0, 1));
            b.define(DATA_ARM_PALM.get(h), new Vector3f(0, -1, 0));
            b.define(DATA_ARM_POSE.get(h), new Vector3f(0.38f, 0, 0));
            b.define(DATA_ARM_AT.get(h), 0L);
        }
    }

    /** A look control that does nothing: the pose is driven by greatPose alone. */
    private class HeldLook extends LookControl {
        HeldLook() {
            super(DreamerEntity.this);
        }

        @Override
        public void tick() {
        }
    }

    // ---------- spawning ----------

    static void begin(ServerLevel level, int k) {
        // Spawns the Dreamer for hall k unless a live one is registered: it binds the hall, bearer
        // and centre, sets FIGHT, puts the water at the target for the starting two layers, then
        // places the body and arms at rest before adding the entity, tying the cords and
        // publishing everything.
        HallData.Arena a = HallData.get(level.getServer()).arena(k);
        DreamerEntity old = LIVE.get(k);
        if (old != null && !old.isRemoved()) return; // already awake.
        DreamerEntity d = new DreamerEntity(DreamerEntities.DREAMER.get(), level);
        d.k = k;
        d.bearer = a == null ? null : a.bearer;
        d.entityData.set(DATA_CENTRE, SunkenHall.origin(k));
        d.entityData.set(DATA_BORN, level.getGameTime());
        d.setMode(FIGHT);
        // layers is still 2 here, so the water starts at centre Y + 1.89.
        d.entityData.set(DATA_WATER, (float) d.surfaceTarget());
        d.water = d.waterO = (float) d.surfaceTarget();
        d.placeHome();
        for (DreamerArm arm : d.arms) arm.place(d.restGrip(arm), d.restDir(arm), arm.restPalm());
        // Column 11 of a lesser row is the phase from which it stands risen; those due in phase 1
        // start fully risen instead of easing up.
        for (int i = 0; i < DreamerShape.LESSERS; i++) d.riseS[i] = DreamerShape.LESSER[i][11] <= 1 ? 1f : 0f;
        d.armTimers();
        d.setHealth(d.getMaxHealth());
        level.addFreshEntity(d);
        d.knotAll(level);
        // Marks the cords as tied so fight does not retie them on its first tick.
        d.knotted = true;
        d.syncAll();
    }

    /**
     * Pins the entity's own position one block above the water, 41.5 blocks behind centre on Z; it
     * runs every server tick, so the position follows the rising water.
     */
    private void placeHome() {
        BlockPos o = centre();
        final double TAIL_Z = -41.5;
        moveTo(o.getX(), waterSurface() + 1.0, o.getZ() + TAIL_Z, 0f, 0f);
    }

    /**
     * First delays after a spawn or a load: a slam after 80 ticks, a grasp after 200 (counted only
     * from phase 2), a sweep after 260 and the lullaby after 420; the eye ignores voices for 100
     * ticks.
     */
    private void armTimers() {
        slamIn = 80;
        sweepIn = 260;
        lullabyIn = 420;
        graspIn = 200;
        rhythm = 0;
        eyeCool = 100;
    }

    private void knotAll(ServerLevel level) {
        // Ties only cords that are uncut and have no live knot, so rerunning it every 100 fight
        // ticks replaces knots that were removed and leaves the others alone.
        for (int i = 0; i < 6; i++) {
            if (cut(i) || (knots[i] != null && !knots[i].isRemoved())) continue;
            Vec3 at = SunkenHall.at(k, HallLayout.KNOTS[i][0], HallLayout.KNOTS[i][1], HallLayout.KNOTS[i][2]);
            knots[i] = DreamCordEntity.knot(level, this, i, at);
        }
    }

    // ---------- static lookups ----------

    /** True while any Dreamer's arm holds this player. */
    static boolean holds(ServerPlayer player) {
        // Removed instances still in the map are skipped, so a stale entry never claims a player.
        for (DreamerEntity d : LIVE.values()) {
            if (d.isRemoved()) continue;
            for (DreamerArm arm : d.arms) if (arm.held == player) return true;
        }
        return false;
    }

    /** The Dreamer in hall {@code k}, or null. */
    @Nullable
    public static DreamerEntity fighting(MinecraftServer server, int k) {
        // A removed instance still registered reads as no Dreamer.
        DreamerEntity d = LIVE.get(k);
        return d == null || d.isRemoved() ? null : d;
    }

    public static List<DreamerEntity> all() {
        // Returns a new list, so callers may hold it while instances come and go.
        List<DreamerEntity> out = new ArrayList<>();
        for (DreamerEntity d : LIVE.values()) if (!d.isRemoved()) out.add(d);
        return out;
    }

    public static void clearAll() {
        // Drops every registration without discarding any entity.
        LIVE.clear();
    }

    // ---------- state accessors ----------

    public int hall() {
        return k;
    }

    @Nullable
    public UUID bearer() {
        return bearer;
    }

    public Participants participants() {
        return participants;
    }

    @Override
    public long now() {
        return level().getGameTime();
    }

    public double time(float partialTicks) {
        // Ticks since DATA_BORN plus the partial tick; it drives the idle motion, and since a load
        // resets DATA_BORN the idle motion restarts then.
        return now() - entityData.get(DATA_BORN) + partialTicks;
    }

    public byte mode() {
        return entityData.get(DATA_MODE);
    }

    public float modeAge(float partialTicks) {
        // Read on the tick of the change with partialTicks 0, an age is -1; a change at game time
        // 100 reads 0 at 101.
        return now() - (long) entityData.get(DATA_MODE_AT) - 1 + partialTicks;
    }

    private void setMode(byte mode) {
        entityData.set(DATA_MODE, mode);
        entityData.set(DATA_MODE_AT, now());
    }

    public int phase() {
        return entityData.get(DATA_PHASE);
    }

    private void setPhase(int phase) {
        // Also renames the boss bar to the new phase's name.
        entityData.set(DATA_PHASE, (byte) phase);
        boss.setName(barName(phase));
    }

    public byte action() {
        return entityData.get(DATA_ACTION);
    }

    public float actionAge(float partialTicks) {
        return now() - (long) entityData.get(DATA_ACTION_AT) - 1 + partialTicks;
    }

    private void setAction(byte action) {
        entityData.set(DATA_ACTION, action);
        entityData.set(DATA_ACTION_AT, now());
    }

    public byte eye() {
        return entityData.get(DATA_EYE);
    }

    public float eyeAge(float partialTicks) {
        return now() - (long) entityData.get(DATA_EYE_AT) - 1 + partialTicks;
    }

    @Nullable
    public Entity listening() {
        int id = entityData.get(DATA_TARGET);
        return id < 0 ? null : level().getEntity(id);
    }

    /** The entity the great eye looks at: a held player, or else the current target. */
    @Nullable
    public Entity gazing() {
        int id = entityData.get(DATA_GAZE);
        return id < 0 ? null : level().getEntity(id);
    }

    public BlockPos centre() {
        return entityData.get(DATA_CENTRE);
    }

    public boolean cut(int cord) {
        // Cord index 0 to 5 to its bit in DATA_CUT.
        return ((entityData.get(DATA_CUT)) >> cord & 1) != 0;
    }

    public int cutCount() {
        // The 0x3f mask keeps the six cord bits only, so sign bits of the widened byte never
        // count.
        return Integer.bitCount(entityData.get(DATA_CUT) & 0x3f);
    }

    /** the six cord bits. */
    public int cutMask() {
        return entityData.get(DATA_CUT) & 0x3f;
    }

    public float cutAge(float partialTicks) {
        return now() - (long) entityData.get(DATA_CUT_AT) - 1 + partialTicks;
    }

    public float waterSurface() {
        return entityData.get(DATA_WATER);
    }

    public boolean lesserOpen(int n) {
        // Bit n of DATA_LESSER; lesserDown reads bit 8 + n and lesserRisen bit 16 + n.
        return (entityData.get(DATA_LESSER) >> n & 1) != 0;
    }

    public boolean lesserDown(int n) {
        return (entityData.get(DATA_LESSER) >> (8 + n) & 1) != 0;
    }

    public boolean lesserRisen(int n) {
        return (entityData.get(DATA_LESSER) >> (16 + n) & 1) != 0;
    }

    public int flinchWhat() {
        // The low five bits name the part that flinched.
        return entityData.get(DATA_FLINCH) & 31;
    }

    /** Ticks since the last flinch; the flinch tick is packed into 27 bits above the 5-bit part id. */
    public float flinchAge(float partialTicks) {
        int packed = entityData.get(DATA_FLINCH) >>> 5;
        // Example of the wrap: a flinch stored at 0x7FFFFFE read when the low 27 bits of now are 2
        // gives -0x7FFFFFC, plus 0x8000000 gives 4.
        long ago = (now() & 0x7FFFFFFL) - packed;
        if (ago < 0) ago += 0x8000000L; // 27 bits wrapped since the hit.
        return ago - 1 + partialTicks;
    }

    private void flinch(int what) {
        // Stamps the low 27 bits of the game time above a 5-bit part id: 0 for the great body, 1 +
        // n for lesser n and 9 + h for arm h.
        entityData.set(DATA_FLINCH, (int) ((now() & 0x7FFFFFFL) << 5) | (what & 31));
    }

    public Vec3 armPos(int h) {
        // Reads the synced arm state; on the client placeParts copies these into the local arm
        // objects each tick.
        Vector3f v = entityData.get(DATA_ARM_POS.get(h));
        return new Vec3(v.x, v.y, v.z);
    }

    public Vec3 armDir(int h) {
        Vector3f v = entityData.get(DATA_ARM_DIR.get(h));
        return new Vec3(v.x, v.y, v.z);
    }

    public Vec3 armPalm(int h) {
        Vector3f v = entityData.get(DATA_ARM_PALM.get(h));
        return new Vec3(v.x, v.y, v.z);
    }

    /** x = curl, y = spread, z = act. */
    public Vector3f armPose(int h) {
        return entityData.get(DATA_ARM_POSE.get(h));
    }

    public float armAge(int h, float partialTicks) {
        return now() - (long) entityData.get(DATA_ARM_AT.get(h)) - 1 + partialTicks;
    }

    public Vector3f pose() {
        return entityData.get(DATA_POSE);
    }

    public Vector3f poseB() {
        return entityData.get(DATA_POSE_B);
    }

    private void syncAll() {
        // Publishes the server's arm, pose and lesser state at the end of every server tick, after
        // everything else has moved.
        for (int h = 0; h < 2; h++) {
            DreamerArm a = arms[h];
            entityData.set(DATA_ARM_POS.get(h), new Vector3f((float) a.pos.x, (float) a.pos.y, (float) a.pos.z));
            entityData.set(DATA_ARM_DIR.get(h), new Vector3f((float) a.dir.x, (float) a.dir.y, (float) a.dir.z));
            entityData.set(DATA_ARM_PALM.get(h), new Vector3f((float) a.palm.x, (float) a.palm.y, (float) a.palm.z));
            // the animation stamp is rewritten only when the act changes or the arm asks for a resync.
            Vector3f prev = entityData.get(DATA_ARM_POSE.get(h));
            // now - a.age backdates the stamp so armAge on the client tracks the arm's own age; an
            // arm of age 12 at tick 500 stores 488.
            if (prev.z != a.act || a.resync) entityData.set(DATA_ARM_AT.get(h), now() - a.age);
            a.resync = false;
            entityData.set(DATA_ARM_POSE.get(h), new Vector3f(a.curl, a.spread, a.act));
        }
        entityData.set(DATA_POSE, new Vector3f((float) up, (float) reach, (float) yaw));
        entityData.set(DATA_POSE_B, new Vector3f((float) pitch, (float) slump, (float) sink));
        int bits = 0;
        for (int i = 0; i < DreamerShape.LESSERS; i++) {
            // bit n: eye open, bit 8+n: sunk, bit 16+n: risen.
            if (lesserLidS[i] > 0.5f && down[i] <= 0) bits |= 1 << i;
            // Sunk takes its own bit; an eye counts as open only past half lid and only while its
            // lesser is not sunk.
            if (down[i] > 0) bits |= 1 << (8 + i);
            if (riseS[i] > 0.5f) bits |= 1 << (16 + i);
        }
        entityData.set(DATA_LESSER, bits);
    }

    // ---------- DreamerArm.World (geometry) ----------

    /** the waterline the current layer count aims for, as an absolute Y. */
    private double surfaceTarget() {
        // Two layers give centre Y + 1.89; fourteen give centre Y + 13.89.
        return centre().getY() + layers - 0.11;
    }

    @Override
    public Vec3 home() {
        // Fixed point at the tail on the current water surface; the great spine, songs, breathing
        // and thuds without a part all use it.
        BlockPos o = centre();
        return new Vec3(o.getX(), waterSurface(), o.getZ() + -41.5);
    }

    @Override
    public double middleX() {
        return centre().getX();
    }

    @Override
    public double surface() {
        return waterSurface();
    }

    @Override
    public Vec3 restGrip(DreamerArm arm) {
        // hover just off the surface with a slow per-arm bob.
        BlockPos o = centre();
        // Bob of 0.08 blocks at 0.05 radians per tick; the 2-radian offset per index keeps the two
        // arms out of step.
        double bob = 0.08 * Math.sin(now() * 0.05 + arm.index * 2.0);
        return new Vec3(o.getX() + HallLayout.ARM_REST[arm.index][0], waterSurface() + 0.15 + bob, o.getZ() + HallLayout.ARM_REST[arm.index][1]);
    }

    @Override
    public Vec3 restDir(DreamerArm arm) {
        // Mostly along +Z, tilted sideways by 0.2 times the arm's handed value and slightly down,
        // then normalized.
        return new Vec3(-0.2 * arm.handed, -0.03, 1.0).normalize();
    }

    public Vec3 armRoot(int h) {
        // Fixed root of arm h at the hall floor height, offset from centre by the layout table.
        BlockPos o = centre();
        return new Vec3(o.getX() + HallLayout.ARM_ROOT[h][0], o.getY(), o.getZ() + HallLayout.ARM_ROOT[h][1]);
    }

    /** A point in the middle of the hall, used as the centre for nearby-player checks. */
    private Vec3 hallMiddle() {
        BlockPos o = centre();
        return new Vec3(o.getX(), o.getY() + 14, o.getZ() - 6);
    }

    @Override
    public double ceilingOver(Vec3 at) {
        // 2.5 blocks below the hall ceiling at this X offset from centre; only the X offset is
        // passed to the ceiling lookup.
        BlockPos o = centre();
        return o.getY() + HallLayout.ceiling(at.x - o.getX()) - 2.5;
    }

    @Override
    public Vec3 arcCentre() {
        // 6.5 blocks in front of home on Z; sweepPasses measures player angles around it and
        // attacks checks the 34-block sweep range from it.
        BlockPos o = centre();
        return new Vec3(o.getX(), waterSurface(), o.getZ() + -41.5 + 6.5);
    }

    public Spine great() {
        // Builds the great spine from the smoothed pose and the current water; greatPose stores
        // the result in greatNow for the rest of the tick.
        BlockPos o = centre();
        return DreamerShape.great(o.getX(), o.getY(), o.getZ() + -41.5, waterSurface(), up, reach, yaw, pitch, slump, sink, time(0));
    }

    public Vec3 eyeCentre() {
        Spine g = greatNow != null ? greatNow : great();
        return g.eye;
    }

    /** Where a held player hangs: in front of and just below the eye. */
    @Override
    public Vec3 hold() {
        Spine g = greatNow != null ? greatNow : great();
        // 4.6 blocks along the look direction and 0.8 blocks down.
        return g.eye.add(g.look.scale(4.6)).add(0, -0.8, 0);
    }

    /** Lesser n's spine, or null while it is fully sunk or not yet risen. */
    @Nullable
    Spine lesser(int n) {
        // gone is the larger of the sink and the part not yet risen, so a half-risen lesser is
        // drawn at least half gone and a fully sunk one has no spine at all.
        float gone = Math.max(sinkS[n], 1f - riseS[n]);
        if (gone >= 0.999f) return null;
        BlockPos o = centre();
        double[] d = DreamerShape.LESSER[n];
        return DreamerShape.lesser(n, o.getX(), o.getY(), o.getZ(), waterSurface(), time(0), lesserLidS[n], gone, flinchS[n],
            o.getY() + HallLayout.roof(d[0], d[1]));
    }

    /** True when {@code at} is within 13 blocks (horizontally) of a risen lesser that is currently sunk. */
    public boolean hushed(Vec3 at) {
        // Only lessers that are sunk and at least half risen hush; the 13-block radius matches the
        // one sinkLesser uses for its message.
        BlockPos o = centre();
        for (int n = 0; n < DreamerShape.LESSERS; n++) {
            if (down[n] <= 0 || riseS[n] < 0.5f) continue;
            double dx = at.x - (o.getX() + DreamerShape.LESSER[n][0]);
            double dz = at.z - (o.getZ() + DreamerShape.LESSER[n][1]);
            if (dx * dx + dz * dz > 13 * 13) continue;
            return true;
        }
        return false;
    }

    // ---------- entity lifecycle ----------

    @Override
    public void onAddedToLevel() {
        // Registers only on the server and only if the hall has no live instance, so a second
        // instance for the same hall stays unregistered and its server tick discards it.
        super.onAddedToLevel();
        if (level().isClientSide || k < 0) return;
        DreamerEntity other = LIVE.get(k);
        if (other == null || other.isRemoved()) LIVE.put(k, this);
    }

    @Override
    public void onRemovedFromLevel() {
        // Unregisters only if it is the registered instance, leaving a newer one in place.
        super.onRemovedFromLevel();
        if (level().isClientSide) return;
        if (LIVE.get(k) == this) LIVE.remove(k);
        boss.removeAllPlayers();
    }

    @Override
    public void tick() {
        // placeParts runs on both sides after the side-specific update, so the part boxes follow
        // the pose computed this tick.
        super.tick();
        if (level() instanceof ServerLevel s) {
            if (!isRemoved()) serverTick(s);
        } else {
            clientTick();
        }
        placeParts();
    }

    private void serverTick(ServerLevel level) {
        // An instance that is not the registered one for its hall discards itself, which also
        // covers one loaded without a hall.
        if (k < 0 || LIVE.get(k) != this) {
            discard();
            return;
        }
        // Order matters: the mode handler changes state, lessers and greatPose ease toward it,
        // placeHome follows the water, and syncAll publishes the result last.
        switch (mode()) {
            case FIGHT -> fight(level);
            case SLEEP -> sleeping(level);
            case WITHDRAW -> withdrawing(level);
            case DROWN -> drowning(level);
        }
        lessers(level);
        greatPose();
        placeHome();
        syncAll();
    }

    private void fight(ServerLevel level) {
        // A missing knot is retied within 100 ticks of its removal.
        if (!knotted || tickCount % 100 == 0) {
            knotted = true;
            knotAll(level);
        }
        // Once a second: recount participants and fighters, refresh the boss bar, and track how
        // long the hall has been empty.
        if (tickCount % 20 == 0) {
            participants.count(level, hallMiddle(), 20);
            fighting = participants.fighting(5);
            updateBar(level);
            if (participants.near().isEmpty()) alone += 20;
            else alone = 0;
            // Withdraws after 1200 ticks with nobody near, which is 60 empty checks in a row, or
            // as soon as the difficulty is peaceful.
            if (alone >= ALONE_LIMIT || level.getDifficulty() == Difficulty.PEACEFUL) {
                withdraw(level);
                return;
            }
        }
        boss.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0, 1));

        // Phase gates at 65% and 30% health; stir and wake return early once their phase is
        // reached, so these checks can run every tick. A single hit from 70% to 25% runs stir and
        // then wake in the same tick, because the second check reads the phase stir just set.
        float hp = getHealth() / getMaxHealth();
        if (phase() == 1 && hp <= 0.65f) stir(level);
        if (phase() == 2 && hp <= 0.3f) wake(level);
        water(level);
        if (mode() != FIGHT) return; // the flood drowned the hall this tick.

        listen(level);
        greatEye(level);
        mass(level);
        // while in pain no attacks start; when the pain ends, recoiling arms return to rest and the timers get a floor.
        if (painLeft > 0) {
            painLeft--;
            if (painLeft == 0) {
                // Recoiling arms (act 6, started by cordCut) go back to act 0, and the timers get
                // floors so attacks do not fire the moment pain ends.
                for (DreamerArm arm : arms) if (arm.act == 6) arm.start((byte) 0);
                slamIn = Math.max(slamIn, 30);
                sweepIn = Math.max(sweepIn, 60);
                graspIn = Math.max(graspIn, 60);
            }
        } else if (!paused) attacks(level);
        // Arms step every fight tick, even in pain or while paused, so recoils and holds keep
        // playing out.
        for (DreamerArm arm : arms) moveArm(level, arm);
        holdUnder(level);
        if (!paused) dreamed(level);
        if (tickCount % 3 == 0) breathe(level);
    }

    private void listen(ServerLevel level) {
        // Listen to the loudest nearby player, with a +5 bonus for the current target and ties going to the nearest.
        ServerPlayer best = null;
        // Example: the current target at loudness 40 counts as 45 and keeps the ear against a
        // newcomer at 44, while anyone below 15 is never heard.
        float bestLoud = -1f;
        double bestD = Double.MAX_VALUE;
        Vec3 face = eyeCentre();
        Entity now = listening();
        for (ServerPlayer p : participants.near()) {
            float loud = Loudness.of(p);
            if (loud < 15f) continue;
            if (p == now) loud += 5f;
            double d = p.distanceToSqr(face);
            // Loudness within 0.01 counts as a tie and goes to the player nearer the eye.
            if (loud > bestLoud + 0.01f || (Math.abs(loud - bestLoud) <= 0.01f && d < bestD)) {
                best = p;
                bestLoud = loud;
                bestD = d;
            }
        }
        int id = best == null ? -1 : best.getId();
        // The listening message only goes out when the target changes, at most once per 400 ticks
        // per player.
        if (id != entityData.get(DATA_TARGET)) {
            entityData.set(DATA_TARGET, id);
            if (best != null) {
                Long last = told.get(best.getUUID());
                if (last == null || now() - last > 400) {
                    told.put(best.getUUID(), now());
                    best.displayClientMessage(WayBack.say("message.binding.dreamer.listening"), true);
                }
            }
        }
        // unheard counts ticks with no one heard and resets as soon as anyone is.
        unheard = best == null ? unheard + 1 : 0;
    }

    /** The listened-to player, if still near and heard, or null. */
    @Nullable
    private ServerPlayer target() {
        // Loudness.heard is a check separate from the 15 threshold listen uses; a player can be
        // listened to yet fail it.
        return listening() instanceof ServerPlayer p && participants.near().contains(p) && Loudness.heard(p) ? p : null;
    }

    public boolean greatOpen() {
        // Needs the lid past 0.4 as well as a non-shut mode, so a freshly opened eye cannot be
        // hurt for about 6 ticks at 0.07 per tick, or 4 ticks in PAIN or WIDE.
        return eye() != SHUT && lidS >= 0.4f;
    }

    public boolean lesserEyeOpen(int n) {
        // Damage counts only on a lesser that is not sunk, almost fully risen and at least 40%
        // open.
        return down[n] <= 0 && riseS[n] > 0.9f && lesserLidS[n] >= 0.4f;
    }

    private void greatEye(ServerLevel level) {
        // ph is 0 to 2 for phases 1 to 3, clamped so a stray phase still indexes the tables.
        int ph = Mth.clamp(phase(), 1, 3) - 1;
        int hot = RHYTHM_TICKS[ph][0];
        // The cycle is shut first, then open: in phase 1 rhythm % 400 below 300 keeps the eye shut
        // and the last 100 ticks open it, while phase 3 shuts for 60 and opens for 140.
        int cold = RHYTHM_TICKS[ph][1];
        // During the lullaby the rhythm counter pauses and the eye is held shut.
        boolean rgain = action() == LULLABY;
        if (!rgain) rhythm++;
        if (heardLeft > 0) heardLeft--;
        if (eyeCool > 0) eyeCool--;
        byte mode;
        // priority: holding, pain, stir/roar, singing (shut), heard, then the rhythm.
        if (arms[0].held != null || arms[1].held != null) mode = GRASPED;
        else if (painLeft > 0) mode = PAIN;
        else if (action() == STIR || action() == ROAR) mode = WIDE;
        else if (rgain) mode = SHUT;
        else if (heardLeft > 0) mode = HEARD;
        else mode = rhythm % (hot + cold) >= cold ? RHYTHM : SHUT;

        // a shut eye opens for a loud enough target once its cooldown has run out.
        ServerPlayer mark = target();
        // Example: in phase 2 a target at loudness 50 with the cooldown run out holds the eye in
        // HEARD for 90 ticks, and it cannot reopen for a voice until 90 + 160 = 250 ticks later.
        if (mode == SHUT && !rgain && eyeCool <= 0 && mark != null && Loudness.of(mark) >= LOUD) {
            heardLeft = HEARD_TICKS;
            eyeCool = HEARD_TICKS + HEARD_REST[ph];
            mode = HEARD;
            Long last = eyed.get(mark.getUUID());
            if (last == null || now() - last > 300) {
                eyed.put(mark.getUUID(), now());
                mark.displayClientMessage(WayBack.say("message.binding.dreamer.eye_on_you"), true);
            }
        }

        byte was = eye();
        // Sounds play only when opening from SHUT or closing to SHUT; moves between open modes are
        // silent.
        if (mode != was) {
            entityData.set(DATA_EYE, mode);
            entityData.set(DATA_EYE_AT, now());
            Vec3 e = eyeCentre();
            if (was == SHUT) {
                level.playSound(null, e.x, e.y, e.z, DreamerSounds.EYE_OPEN.get(), SoundSource.HOSTILE, 6f,
                    0.85f + random.nextFloat() * 0.2f);
            } else if (mode == SHUT) {
                level.playSound(null, e.x, e.y, e.z, DreamerSounds.EYE_SHUT.get(), SoundSource.HOSTILE, 4f,
                    0.9f + random.nextFloat() * 0.2f);
            }
        }
        // PAIN and WIDE move the lid faster.
        lidS = Mth.approach(lidS, mode == SHUT ? 0 : 1, mode == PAIN || mode == WIDE ? 0.1f : 0.07f);
        // If both arms hold someone, arm 1's player wins, since the loop keeps the last one found.
        Entity gaze = null;
        for (DreamerArm arm : arms) if (arm.held != null) gaze = arm.held;
        if (gaze == null) gaze = mark;
        int gid = gaze == null ? -1 : gaze.getId();
        if (gid != entityData.get(DATA_GAZE)) entityData.set(DATA_GAZE, gid);
    }

    private void greatPose() {
        // Each tick a wanted pose is chosen from the mode and the eye mode, the height is capped
        // under the roof, and then every value steps toward its goal by at most its rate, so the
        // body never jumps.
        int ph = Mth.clamp(phase(), 1, 3) - 1;
        double w = waterSurface();
        Vec3 home = home();
        double t = time(0);

        double wantUp = REST_UP[ph];
        double wantReach = REST_REACH;
        double wantYaw = 0.12 * Math.sin(t * 0.006);
        double wantPitch = 0.3;
        double wantSlump = 0;
        // The body sinks only while sleeping or withdrawing; during DROWN it stays up.
        double wantSink = mode() == SLEEP || mode() == WITHDRAW ? 1 : 0;
        double upRate = 0.3;
        double reachRate = 0.3;
        double yawRate = 0.05;

        Entity gaze = gazing();
        Vec3 look = gaze == null ? null : gaze.getEyePosition();
        byte why = eye();
        if (mode() != FIGHT) {
            wantSlump = 0.25;
        } else if (why == PAIN) {
            float age = eyeAge(0);
            // Pain first lifts the body 2 above rest for 8 ticks, then drops it toward 2.6 at up
            // to 1.1 per tick.
            wantUp = age < 8 ? REST_UP[ph] + 2 : 2.6;
            wantReach = 10.5;
            wantYaw = 0.35 * Math.sin(t * 0.13);
            wantPitch = 0.55;
            wantSlump = 1;
            upRate = age < 8 ? 0.6 : 1.1;
        } else if (why == WIDE) {
            wantUp = REST_UP[ph] + 1;
            wantReach = 7.5;
            wantPitch = 0.15;
            wantYaw = 0.5 * Math.sin(t * 0.05);
        } else if ((why == GRASPED || why == HEARD) && look != null) {
            // turn toward the held or heard player.
            double dx = look.x - home.x;
            double dz = look.z - home.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            wantYaw = dist < 0.001 ? 0 : Math.atan2(dx, dz);
            if (why == HEARD) {
                // Reach follows the heard player's flat distance less 4.5: a voice 12 blocks from
                // home pulls reach to 7.5, one 25 blocks away stops at the 15 cap.
                wantReach = Mth.clamp(dist - 4.5, 5, 15);
                // Height puts the eye 1.8 above the player's eye, relative to the water, between
                // 2.8 and the phase's rest height.
                wantUp = Mth.clamp(look.y + 1.8 - w, 2.8, REST_UP[ph]);
            } else {
                wantUp = REST_UP[ph] - 2;
            }
            upRate = why == HEARD ? 0.8 : 0.45;
            reachRate = why == HEARD ? 0.5 : 0.3;
            yawRate = 0.08;
        } else if (look != null) {
            // Any other gaze only turns the body, by at most 0.9 radians either side.
            double a = Math.atan2(look.x - home.x, look.z - home.z);
            wantYaw = Mth.clamp(a, -0.9, 0.9);
        } else if (why == RHYTHM) {
            wantYaw = 0.6 * Math.sin(eyeAge(0) * 0.03);
        }
        if (look != null && why != SHUT && why != PAIN && why != WIDE) {
            // pitch the eye toward what it looks at.
            Vec3 e = eyeCentre();
            Vec3 d = look.subtract(e);
            double flatD = Math.sqrt(d.x * d.x + d.z * d.z);
            // atan2 of -dy gives a positive pitch for a target below the eye; flat distance has a
            // floor of 0.5, and a target straight below tops out at the 1.1 cap.
            wantPitch = Mth.clamp(Math.atan2(-d.y, Math.max(0.5, flatD)), -0.2, 1.1);
        }

        // keep the crest under the roof above where the eye is heading.
        BlockPos o = centre();
        // Projects the eye's destination from the wanted yaw and reach to sample the roof over it.
        double ex = home.x + Math.sin(wantYaw) * wantReach;
        double ez = home.z + Math.cos(wantYaw) * wantReach;
        double roof = o.getY() + HallLayout.roof(ex - o.getX(), ez - o.getZ());
        // Uses the larger of the current and the wanted pitch, so the cap covers the crest both
        // now and at the goal.
        wantUp = Math.min(wantUp, roof - 0.8 - DreamerShape.crestOver(Math.max(pitch, wantPitch)) - w);

        up += Mth.clamp(wantUp - up, -upRate, upRate);
        reach += Mth.clamp(wantReach - reach, -reachRate, reachRate);
        // The yaw error is wrapped to -180..180 degrees, so the body turns the short way round.
        yaw += Mth.clamp(Mth.wrapDegrees((wantYaw - yaw) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD, -yawRate, yawRate);
        pitch += Mth.clamp(wantPitch - pitch, -0.05, 0.05);
        // Slump rises by up to 0.08 per tick and falls by up to 0.05.
        slump += Mth.clamp(wantSlump - slump, -0.05, 0.08);
        // Sink falls at 0.02 per tick but rises at 0.02 / 3, so a full sink takes 150 ticks.
        sink += Mth.clamp(wantSink - sink, -0.02, 0.02 / 3);
        greatNow = great();
    }

    private void lessers(ServerLevel level) {
        // heard needs a target that passes target(), not just anyone listened to.
        boolean fight = mode() == FIGHT;
        boolean heard = fight && target() != null;
        boolean rgain = action() == LULLABY;
        for (int n = 0; n < DreamerShape.LESSERS; n++) {
            if (!fight) {
                // outside the fight the lessers sink one after another and close their eyes.
                float age = modeAge(0);
                // Lesser n starts sinking n * 8 ticks into the new mode, so they go one after
                // another; under DROWN all sink at once. A lesser not yet due approaches its own
                // value and stays where it is.
                boolean goes = mode() == DROWN || age > n * 8;
                sinkS[n] = Mth.approach(sinkS[n], goes ? 1 : sinkS[n], 0.02f);
                lesserLidS[n] = Mth.approach(lesserLidS[n], 0, 0.1f);
                continue;
            }
            // Rises over about 84 ticks at 0.012 per tick once the phase reaches its column 11,
            // and eases back down the same way if the phase drops below it.
            riseS[n] = Mth.approach(riseS[n], phase() >= DreamerShape.LESSER[n][11] ? 1 : 0, 0.012f);
            // down counts down the sunk time; the tick it reaches zero plays the resurfacing
            // splash.
            if (down[n] > 0) {
                down[n]--;
                if (down[n] == 0) {
                    Vec3 b = lesserBase(n);
                    level.playSound(null, b.x, b.y, b.z, DreamerSounds.LESSER_RISE.get(), SoundSource.HOSTILE, 3f,
                        0.9f + random.nextFloat() * 0.2f);
                    level.sendParticles(ParticleTypes.SPLASH, b.x, b.y + 0.3, b.z, 30, 1.2, 0.2, 1.2, 0.2);
                    spray(level, b.x, b.z, 30, 1.1, 0.16);
                    wake[n] = -30; // a re-risen lesser keeps its lid shut a little longer.
                }
            }
            // A sunk lesser goes under fast, at 0.09 per tick, and comes back up slowly, at 0.018.
            sinkS[n] = Mth.approach(sinkS[n], down[n] > 0 ? 1 : 0, down[n] > 0 ? 0.09f : 0.018f);
            // A lesser wants to open when someone is heard or from phase 3, never during the
            // lullaby, and only when it stands fully risen and unsunk.
            boolean wants = (heard || phase() >= 3) && !rgain && down[n] <= 0 && riseS[n] > 0.9f && sinkS[n] < 0.05f;
            // wake counts up to 60 while wanted and is clipped to at most 0 otherwise, which keeps
            // a negative start from a re-rise; from -30 the lid needs 30 more ticks than usual.
            wake[n] = wants ? Math.min(wake[n] + 1, 60) : Math.min(wake[n], 0);
            int delay = (int) (DreamerShape.hash(n, 71) * 30);
            boolean open = wants && wake[n] > delay;
            float was = lesserLidS[n];
            lesserLidS[n] = Mth.approach(lesserLidS[n], open ? 1 : 0, 0.1f);
            // One in three openings plays a sound.
            if (was == 0 && lesserLidS[n] > 0 && level.random.nextInt(3) == 0) {
                Vec3 b = lesserBase(n);
                level.playSound(null, b.x, b.y + DreamerShape.LESSER[n][2] * 0.6, b.z, DreamerSounds.LESSER_OPEN.get(),
                    SoundSource.HOSTILE, 1.6f, 0.9f + random.nextFloat() * 0.3f);
            }
            if (!open) taken[n] = 0; // damage only counts toward a sink while the eye is open.
            // A full flinch fades out over 8 ticks.
            flinchS[n] = Math.max(0f, flinchS[n] - 0.125f);
        }
    }

    private Vec3 lesserBase(int n) {
        // Point on the water surface under lesser n, used for sounds, splashes and the hush range.
        BlockPos o = centre();
        return new Vec3(o.getX() + DreamerShape.LESSER[n][0], waterSurface(), o.getZ() + DreamerShape.LESSER[n][1]);
    }

    /** Sink lesser n for a while and tell the players near it. */
    private void sinkLesser(ServerLevel level, int n) {
        // The sunk time is taken from the current phase, so later phases bring a lesser back
        // sooner.
        int ph = Mth.clamp(phase(), 1, 3) - 1;
        down[n] = SUNK_TICKS[ph];
        taken[n] = 0;
        flinchS[n] = 1;
        // Part id 1 + n and flinchS 1 drive the recoil on both sides.
        flinch(1 + n);
        Vec3 b = lesserBase(n);
        level.playSound(null, b.x, b.y + 2, b.z, DreamerSounds.LESSER_RECOIL.get(), SoundSource.HOSTILE, 4f,
            0.9f + random.nextFloat() * 0.2f);
        level.sendParticles(ParticleTypes.SPLASH, b.x, b.y + 0.3, b.z, 50, 1.5, 0.3, 1.5, 0.3);
        spray(level, b.x, b.z, 60, 1.3, 0.26);
        for (int r = 0; r < 3; r++) {
            level.sendParticles(DreamerParticles.RIPPLE.get(), b.x, b.y + 0.05, b.z,
                0, 0.3 + r * 0.1, 1.0 + r, 34 + r * 8, 1.0);
        }
        // The message reaches every near player within 13 blocks horizontally, the same radius
        // hushed checks.
        for (ServerPlayer p : participants.near()) {
            double dx = p.getX() - b.x;
            double dz = p.getZ() - b.z;
            if (dx * dx + dz * dz > 13 * 13) continue;
            p.displayClientMessage(WayBack.say("message.binding.dreamer.hushed"), true);
        }
    }

    private void mass(ServerLevel level) {
        byte a = action();
        if (a == NONE) return;
        // actionAge(1) reads one tick ahead of the stamp, so an action set on the previous tick
        // reads age 1 here.
        float age = actionAge(1);
        switch (a) {
            case LULLABY -> {
                // Rings every 4 ticks of the song.
                if ((int) age % 4 == 0) songRings(level);
                if (age >= LULLABY_TICKS) {
                    setAction(NONE);
                    songEnds(level);
                }
            }
            case STIR -> {
                if (age >= STIR_TICKS) setAction(NONE);
            }
            case ROAR -> {
                if (age >= ROAR_TICKS) setAction(NONE);
            }
            case WRITHE -> {
                // one crash into the water once the writhing body has come down low enough.
                if (!crashed && age > 8 && up < 5) {
                    crashed = true;
                    Vec3 e = eyeCentre();
                    level.sendParticles(ParticleTypes.SPLASH, e.x, waterSurface() + 0.3, e.z, 120, 4.0, 0.6, 4.0, 0.5);
                    spray(level, e.x, e.z, 160, 3.2, 0.34);
                    level.playSound(null, e.x, e.y, e.z, DreamerSounds.SLAM.get(), SoundSource.HOSTILE, 8f, 0.6f);
                    for (int r = 0; r < 3; r++) {
                        level.sendParticles(DreamerParticles.RIPPLE.get(), e.x, waterSurface() + 0.05, e.z,
                            0, 0.4 + r * 0.12, 1.5 + r, 36 + r * 8, 1.0);
                    }
                }
                // WRITHE runs for PAIN_TICKS, matching the pain that cordCut sets.
                if (age >= PAIN_TICKS) setAction(NONE);
            }
            default -> setAction(NONE);
        }
    }

    // ---------- attack logic (the server chooses; arms apply) ----------

    /** A period with some random spread, shortened to 4/5 from phase 3. */
    private int period(int ticks) {
        int t = phase() >= 3 ? ticks * 4 / 5 : ticks;
        // Spread from t - t/8 to t + t/8: 120 gives 105 to 135, and in phase 3 the 96 it becomes
        // gives 84 to 108.
        return t - t / 8 + random.nextInt(t / 4 + 1);
    }

    private float scale() {
        // Damage scale applied to every hit the Dreamer deals.
        return OldOneDamage.scale(level());
    }

    private void attacks(ServerLevel level) {
        // Timers count down every tick out of pain, grasp only from phase 2; nothing new starts
        // while an arm threatens or the lullaby plays. After that the priority is lullaby, grasp,
        // sweep, then slam.
        slamIn--;
        sweepIn--;
        lullabyIn--;
        if (phase() >= 2) graspIn--;
        boolean busy = arms[0].threatening() || arms[1].threatening() || action() == LULLABY;
        if (busy) return;
        // The lullaby waits while either arm is in act 4, the grasp, and needs someone near.
        if (lullabyIn <= 0 && arms[0].act != 4 && arms[1].act != 4 && !participants.near().isEmpty()) {
            lullaby(level);
            return;
        }
        ServerPlayer mark = target();
        if (mark == null) {
            // nobody heard: keep the timers from running out so they do not all fire together later.
            if (graspIn < 20) graspIn = 20 + random.nextInt(20);
            if (sweepIn < 20) sweepIn = 20 + random.nextInt(20);
            if (slamIn < 10) slamIn = 10 + random.nextInt(20);
            return;
        }
        DreamerArm free;
        // Grasps need phase 2, a run-out timer and a free arm; the nearest free arm to the target
        // is used.
        if (phase() >= 2 && graspIn <= 0 && (free = nearestFree(mark.position())) != null) {
            grasp(free, mark);
            return;
        }
        if (sweepIn <= 0) {
            // Sweeps only reach targets within 34 blocks of the arc centre.
            if (mark.distanceToSqr(arcCentre()) < 34 * 34) {
                DreamerArm s = sweeper(mark);
                if (s != null) {
                    sweep(level, s, mark);
                    return;
                }
            } else sweepIn = 40; // out of the sweep's reach: check again shortly.
        }
        if (slamIn <= 0 && (free = nearestFree(mark.position())) != null) slam(free, mark);
    }

    @Nullable
    private DreamerArm nearestFree(Vec3 at) {
        // Ties go to arm 0, since only a strictly nearer arm replaces the first one found.
        DreamerArm best = null;
        for (DreamerArm a : arms) {
            if (!a.free()) continue;
            if (best == null || a.pos.distanceToSqr(at) < best.pos.distanceToSqr(at)) best = a;
        }
        return best;
    }

    /** The arm on the far side from the player if free, else the near one, else null. */
    @Nullable
    private DreamerArm sweeper(ServerPlayer mark) {
        // A target left of centre, with a negative X offset, picks arm 1 as the far arm.
        double side = mark.getX() - centre().getX();
        DreamerArm away = arms[side < 0 ? 1 : 0];
        DreamerArm near = arms[side < 0 ? 0 : 1];
        return away.free() ? away : near.free() ? near : null;
    }

    // ---- debug triggers ----

    public boolean forceAttack(String what) {
        // Starts the named action at once, bypassing timers, pain and the busy check; returns
        // false when nothing could start. The participant count runs first so near() is current.
        if (!(level() instanceof ServerLevel level) || mode() != FIGHT) return false;
        participants.count(level, hallMiddle(), 0);
        // prefer the heard target; otherwise the loudest near player.
        ServerPlayer mark = target();
        if (mark == null && !participants.near().isEmpty()) {
            // Without a heard target, the loudest near player is picked instead.
            for (ServerPlayer p : participants.near()) if (mark == null || Loudness.of(p) > Loudness.of(mark)) mark = p;
        }
        switch (what) {
            case "lullaby" -> lullaby(level);
            case "flood" -> {
                // In phase 3 "flood" sets nextLayer to 0, so the next fight tick raises a layer;
                // before phase 3 it runs the stir.
                if (phase() >= 3) nextLayer = 0;
                else stir(level);
            }
            case "dreamed" -> {
                if (participants.near().isEmpty()) return false;
                for (ServerPlayer p : participants.near()) riseFor(level, p);
            }
            default -> {
                if (mark == null) return false;
                // Arm attacks first return any busy arm (act other than 0 or 1) to rest, releasing
                // its held player, and end pain.
                for (DreamerArm arm : arms) {
                    if (arm.act != 0 && arm.act != 1) {
                        letGo(arm, false);
                        arm.start((byte) 0);
                    }
                }
                painLeft = 0;
                DreamerArm arm = what.equals("sweep") ? sweeper(mark) : nearestFree(mark.position());
                if (arm == null) return false;
                switch (what) {
                    case "slam" -> slam(arm, mark);
                    case "sweep" -> sweep(level, arm, mark);
                    case "grasp" -> grasp(arm, mark);
                    default -> {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void slam(DreamerArm arm, ServerPlayer mark) {
        // Resets its own timer, aims at the target's position now and records the target; moveArm
        // may move the aim during the first 28 ticks.
        slamIn = period(120);
        arm.attack((byte) 2, mark.position());
        arm.mark = mark;
    }

    private void sweep(ServerLevel level, DreamerArm arm, ServerPlayer mark) {
        sweepIn = period(300);
        arm.attack((byte) 3, mark.position());
        arm.mark = mark;
        level.playSound(null, arm.pos.x, arm.pos.y, arm.pos.z, DreamerSounds.SWEEP_DRAW.get(), SoundSource.HOSTILE, 6f, 1f);
    }

    private void grasp(DreamerArm arm, ServerPlayer mark) {
        // taken counts damage to the arm while it holds; a new grasp starts it at zero.
        graspIn = period(360);
        arm.attack((byte) 4, mark.position());
        arm.mark = mark;
        arm.taken = 0;
    }

    private void lullaby(ServerLevel level) {
        // Loudness.songBegins marks each near player; songEnds later asks Loudness which of them
        // to drag under.
        lullabyIn = period(500);
        setAction(LULLABY);
        Vec3 h = eyeCentre();
        level.playSound(null, h.x, h.y, h.z, DreamerSounds.LULLABY.get(), SoundSource.HOSTILE, 12f, 1f);
        for (ServerPlayer p : participants.near()) Loudness.songBegins(p);
    }

    /** Ripples scattered over the water and bubbles at home while the lullaby plays. */
    private void songRings(ServerLevel level) {
        BlockPos o = centre();
        // Six ripples per call, spread over a 36 by 74 area starting 40 blocks behind centre.
        for (int n = 0; n < 6; n++) {
            double x = o.getX() + (random.nextDouble() - 0.5) * 36;
            double z = o.getZ() - 40 + random.nextDouble() * 74;
            level.sendParticles(DreamerParticles.RIPPLE.get(), x, waterSurface() + 0.05, z,
                0, 0.09, 0.6, 50, 1.0);
        }
        Vec3 b = home();
        level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, b.x, b.y - 0.5, b.z, 6, 2.5, 0.2, 2.5, 0.05);
    }

    private void songEnds(ServerLevel level) {
        // Each player Loudness reports as caught is dragged under and, from phase 2, gets a copy
        // if they have none.
        for (ServerPlayer p : List.copyOf(participants.near())) {
            if (!Loudness.songEnds(p)) continue;
            dragUnder(level, p);
            if (phase() >= 2 && ownDreamed(p) == null) riseFor(level, p);
        }
    }

    private void dragUnder(ServerLevel level, ServerPlayer p) {
        Vec3 at = p.position();
        for (int d = 2; d > 0; d--) { // pull down as far as open space allows, up to two blocks.
            Vec3 down = at.subtract(0, d, 0);
            // Tries two blocks down first, then one; if neither fits, the player is held where
            // they stand.
            if (level.noCollision(p, p.getBoundingBox().move(0, -d, 0))) {
                at = down;
                break;
            }
        }
        // Held for 40 ticks; the payload to the client carries the same 40.
        under.put(p.getUUID(), new Hold(at, new int[]{40}));
        p.stopRiding();
        level.playSound(null, p.getX(), p.getY(), p.getZ(), DreamerSounds.HEARD.get(), SoundSource.HOSTILE, 2f, 1f);
        p.displayClientMessage(WayBack.say("message.binding.dreamer.heard"), true);
        PacketDistributor.sendToPlayer(p, new SinkPayload(4, 40));
    }

    /** Keep dragged-under players pinned in place and drowning until their hold runs out. */
    private void holdUnder(ServerLevel level) {
        for (Iterator<Map.Entry<UUID, Hold>> it = under.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Hold> e = it.next();
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
            Hold hold = e.getValue();
            // Entries drop when the player is offline, dead, in another level or out of ticks;
            // left is decremented before the check.
            if (p == null || !p.isAlive() || p.level() != level || --hold.left()[0] < 0) {
                it.remove();
                continue;
            }
            int ticks = hold.left()[0];
            // Teleports only when the player has drifted more than about 0.22 blocks, the square
            // root of 0.05.
            if (p.position().distanceToSqr(hold.at()) > 0.05) teleportHeld(p, hold.at());
            p.setDeltaMovement(Vec3.ZERO);
            Loudness.heldStill(p);
            // Air drops 12 per tick, floored at -19.
            p.setAirSupply(Math.max(-19, p.getAirSupply() - 12));
            // With 40 ticks the countdown reads 39 down to 0, so the 2 scaled damage lands at 20
            // and at 0.
            if (ticks % 20 == 0) p.hurt(OldOneDamage.source(level, DreamerDamage.DROWN, this), 2f * scale());
            if (ticks % 3 == 0) {
                level.sendParticles(ParticleTypes.BUBBLE, p.getX(), p.getEyeY(), p.getZ(), 3, 0.3, 0.2, 0.3, 0.02);
                level.sendParticles(ParticleTypes.BUBBLE_POP, p.getX(), p.getY() + 0.2, p.getZ(), 2, 0.4, 0.1, 0.4, 0.0);
            }
        }
    }

    /** Teleport a held player, keeping their own view rotation. */
    private static void teleportHeld(ServerPlayer p, Vec3 to) {
        p.connection.teleport(to.x, to.y, to.z, p.getYRot(), p.getXRot(), EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
    }

    // ---------- arm callbacks ----------

    private void moveArm(ServerLevel level, DreamerArm arm) {
        // early in a slam or grasp the arm keeps tracking the heard target.
        if ((arm.act == 2 && arm.age <= 28) || (arm.act == 4 && arm.age <= 28)) {
            ServerPlayer loudest = target();
            if (loudest != null) arm.mark = loudest;
            ServerPlayer mark = arm.mark;
            if (mark != null && mark.isAlive() && mark.level() == level && Loudness.heard(mark)) arm.spot = mark.position();
        }
        // Resting arms switch to act 1 after 40 unheard ticks and back to act 0 once someone is
        // heard.
        if (arm.act == 0 && unheard > 40) arm.start((byte) 1);
        else if (arm.act == 1 && unheard <= 40) arm.start((byte) 0);
        arm.step(this);
    }

    @Override
    public void risen(DreamerArm arm, boolean grasp) {
        // Callback from the arm: a sound and a splash where it surfaces, louder for a plain rise
        // than for a grasp.
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 s = arm.spot;
        level.playSound(null, s.x, s.y, s.z, grasp ? DreamerSounds.GRASP_OPEN.get() : DreamerSounds.ARM_RISE.get(),
            SoundSource.HOSTILE, grasp ? 5f : 6f, 1f);
        splash(new Vec3(s.x, waterSurface(), s.z), grasp ? 16 : 20);
    }

    @Override
    public void slamLands(DreamerArm arm) {
        // Callback when a slam lands at arm.spot.
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 at = arm.spot;
        level.playSound(null, at.x, at.y, at.z, DreamerSounds.SLAM.get(), SoundSource.HOSTILE, 8f, 0.9f + random.nextFloat() * 0.15f);
        level.playSound(null, at.x, at.y, at.z, DreamerSounds.WAVE.get(), SoundSource.HOSTILE, 5f, 1f);
        splash(at, 60);
        spray(level, at.x, at.z, 110, 2, 0.3);
        for (int r = 0; r < 3; r++) {
            level.sendParticles(DreamerParticles.RIPPLE.get(), at.x, waterSurface() + 0.05, at.z,
                0, 0.35 + r * 0.12, 1.0 + r, 30 + r * 8, 1.0);
        }
        // within 4 blocks: damage and a strong shove; within 8: a lighter shove.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(at, at).inflate(8.5, 5, 8.5))) {
            if (!Participants.eligible(p)) continue;
            Vec3 away = p.position().subtract(at).multiply(1, 0, 1);
            double d = away.length();
            // A player exactly at the centre gets a random direction, so the shove never has zero
            // length.
            away = d < 0.001 ? new Vec3(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5).normalize() : away.scale(1 / d);
            if (d <= 4 && Math.abs(p.getY() - at.y) < 3.5) {
                p.hurt(OldOneDamage.source(level, DreamerDamage.CRUSH, this), 10f * scale());
                push(p, away.scale(1.1).add(0, 0.85, 0));
            } else if (d <= 8) {
                push(p, away.scale(0.6).add(0, 0.3, 0));
            }
        }
    }

    @Override
    public void sweepStarts(DreamerArm arm) {
        level().playSound(null, arm.pos.x, arm.pos.y, arm.pos.z, DreamerSounds.SWEEP.get(), SoundSource.HOSTILE, 8f, 1f);
    }

    @Override
    public void sweepPasses(DreamerArm arm, double prevAngle, double angle) {
        // Callback per tick of a sweep, with the arm's angle before and after the tick.
        if (!(level() instanceof ServerLevel level)) return;
        double surface = waterSurface();
        Vec3 c = arcCentre();
        // lo to hi is the angle span the arm covered this tick, widened by 0.05 radians each side;
        // arm.hit keeps each player to one hit per sweep.
        double lo = Math.min(prevAngle, angle);
        double hi = Math.max(prevAngle, angle);
        double way = Math.signum(angle - prevAngle);
        // hit each player once per sweep whose angle around the arc centre the arm passed this tick.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(c, c).inflate(30, 6, 30))) {
            if (!Participants.eligible(p) || arm.hit.contains(p.getUUID())) continue;
            double y = p.getY();
            // Only players from 2.5 below to 2 above the surface and between 2 and 30 blocks from
            // the centre are hit.
            if (y < surface - 1.5 - 1.0) continue;
            if (y > surface + 2) continue;
            double dx = p.getX() - c.x;
            double dz = p.getZ() - c.z;
            double r = Math.sqrt(dx * dx + dz * dz);
            if (r > 30 || r < 2) continue;
            double a = Math.atan2(dx, dz);
            if (a < lo - 0.05 || a > hi + 0.05) continue;
            arm.hit.add(p.getUUID());
            p.hurt(OldOneDamage.source(level, DreamerDamage.CRUSH, this), 8f * scale());
            // along is the tangent in the sweep's direction; the push adds 0.4 outward and 0.45
            // up.
            Vec3 along = new Vec3(Math.cos(a) * way, 0, -Math.sin(a) * way);
            push(p, along.scale(1.5).add(new Vec3(dx, 0, dz).normalize().scale(0.4)).add(0, 0.45, 0));
        }
        if (arm.age % 2 == 0) {
            Vec3 tip = arm.pos.add(arm.dir.scale(8));
            level.sendParticles(ParticleTypes.SPLASH, tip.x, surface + 0.1, tip.z, 14, 2, 0.2, 2, 0.2);
            level.sendParticles(ParticleTypes.BUBBLE_POP, arm.pos.x, surface + 0.1, arm.pos.z, 6, 2, 0.1, 2, 0);
            spray(level, tip.x, tip.z, 14, 1.6, 0.22);
        }
    }

    @Override
    public double ride(Vec3 grip, Vec3 out, double surface) {
        // how far above the surface the ground rises along the arm, sampled up to 10 blocks out.
        Level level = level();
        // Example: at surface 10.89, high is 12; with y 13 open and a solid block at y 11, top
        // becomes 12 and the result is 1.11.
        double top = surface;
        Vec3 flat = new Vec3(out.x, 0, out.z).normalize();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int high = Mth.floor(surface + 2);
        for (double d = 0; d <= 10; d += 1.0) {
            double x = grip.x + flat.x * d;
            double z = grip.z + flat.z * d;
            at.set(Mth.floor(x), high + 1, Mth.floor(z));
            // Columns whose block above the scan range is solid are skipped entirely.
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) continue;
            for (int y = high; y >= Mth.floor(surface); y--) {
                at.set(Mth.floor(x), y, Mth.floor(z));
                if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
                    top = Math.max(top, y + 1.0);
                    break;
                }
            }
        }
        return Math.max(0.0, top - surface);
    }

    @Override
    public void closes(DreamerArm arm) {
        // Callback when a grasp closes at arm.spot.
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 at = arm.spot;
        level.playSound(null, at.x, at.y, at.z, DreamerSounds.GRASP.get(), SoundSource.HOSTILE, 6f, 1f);
        // grab the loudest heard player within 3 blocks; push the other heard players away.
        ServerPlayer grab = null;
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(at, at).inflate(3.0, 4, 3.0))) {
            if (!Participants.eligible(p) || !Loudness.heard(p)) continue;
            if (p.position().multiply(1, 0, 1).distanceTo(at.multiply(1, 0, 1)) > 3) continue;
            if (grab == null || Loudness.of(p) > Loudness.of(grab)) grab = p;
        }
        // With no heard player within 3 blocks the grasp closes empty and no one is pushed.
        if (grab == null) return;
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(at, at).inflate(3.0, 4, 3.0))) {
            if (p == grab || !Participants.eligible(p) || !Loudness.heard(p)) continue;
            push(p, p.position().subtract(at).multiply(1, 0, 1).normalize().scale(0.8).add(0, 0.4, 0));
        }
        arm.held = grab;
        arm.taken = 0;
        grab.stopRiding();
        grab.displayClientMessage(WayBack.say("message.binding.dreamer.grasped"), true);
    }

    @Override
    public boolean holding(DreamerArm arm) {
        // Called each tick the arm holds; false tells the arm it holds nothing, including after
        // letting go of a dead or departed player.
        ServerPlayer held = arm.held;
        if (held == null || !(level() instanceof ServerLevel level)) return false;
        if (!held.isAlive() || held.level() != level) {
            letGo(arm, false);
            return false;
        }
        // keep the held player inside the coil and squeeze them periodically.
        Vec3 coil = DreamerShape.coilCentre(arm.pos, arm.dir, arm.palm);
        teleportHeld(held, coil.subtract(0, held.getBbHeight() * 0.5, 0));
        HeldInCoil.hold(held);
        held.setDeltaMovement(Vec3.ZERO);
        held.resetFallDistance();
        Loudness.heldStill(held);
        // Squeezes at arm ages 61, 81, 101 and so on; below 42 the remainder is negative and never
        // 19.
        if ((arm.age - 42) % 20 == 19) held.hurt(OldOneDamage.source(level, DreamerDamage.CRUSH, this), 2.5f * scale());
        if (arm.age % 5 == 0) level.sendParticles(ParticleTypes.FALLING_WATER, coil.x, coil.y - 1, coil.z, 6, 1, 0.3, 1, 0);
        return true;
    }

    @Override
    public void letGo(DreamerArm arm, boolean fling) {
        // arm.opened and the coil release run even for a dead or missing player; only a live
        // player on the server is pushed and told.
        ServerPlayer held = arm.held;
        arm.opened();
        if (held != null) HeldInCoil.free(held);
        if (held == null || !held.isAlive() || !(level() instanceof ServerLevel level)) return;
        if (fling) {
            double side = (random.nextDouble() - 0.5) * 0.5;
            push(held, new Vec3(side, 0.75, 1.9));
            level.playSound(null, held.getX(), held.getY(), held.getZ(), DreamerSounds.FLING.get(), SoundSource.HOSTILE, 5f, 1f);
            held.displayClientMessage(WayBack.say("message.binding.dreamer.flung"), true);
        } else {
            push(held, new Vec3(0, -0.2, 0.3));
            held.displayClientMessage(WayBack.say("message.binding.dreamer.freed"), true);
        }
    }

    @Override
    public void splash(Vec3 at, int count) {
        // Spray is added only when the splash is within 3 blocks of the water.
        if (!(level() instanceof ServerLevel level)) return;
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.5, at.z, count, 2, 0.4, 2, 0.3);
        level.sendParticles(ParticleTypes.BUBBLE_POP, at.x, at.y + 0.2, at.z, count / 2, 2, 0.2, 2, 0);
        if (Math.abs(at.y - waterSurface()) < 3) spray(level, at.x, at.z, count, 1.5, 0.16);
    }

    /** Spray particles on the water surface, sent with long range to every player within 96 blocks of the hall middle. */
    private void spray(ServerLevel level, double x, double z, int count, double spread, double speed) {
        // Sent per player with the long-distance flag set.
        for (ServerPlayer p : within(level, 96)) {
            level.sendParticles(p, DreamerParticles.SPRAY.get(), true, x, waterSurface() + 0.05, z,
                count, spread, 0.05, spread, speed);
        }
    }

    /** Set a player's motion directly, dismounting them first. */
    private static void push(ServerPlayer p, Vec3 v) {
        // hurtMarked makes the server send the new motion to the client.
        if (p.isPassenger()) p.stopRiding();
        p.setDeltaMovement(v);
        p.hurtMarked = true;
        p.resetFallDistance();
    }

    // ---------- phase transitions (each runs once, guarded by the phase) ----------

    private void stir(ServerLevel level) {
        // Phase 2: the stir action, first grasp in 160 ticks, a restarted rhythm and a flood to 14
        // layers; each near player gets a copy timer of 200 to 399 ticks.
        if (phase() >= 2) return;
        setPhase(2);
        setAction(STIR);
        graspIn = 160;
        rhythm = 0;
        Vec3 h = eyeCentre();
        level.playSound(null, h.x, h.y, h.z, DreamerSounds.STIR.get(), SoundSource.HOSTILE, 14f, 1f);
        level.playSound(null, h.x, h.y, h.z, DreamerSounds.FLOOD.get(), SoundSource.HOSTILE, 10f, 1f);
        for (ServerPlayer p : within(level, 96)) p.displayClientMessage(WayBack.say("message.binding.dreamer.stirs"), false);
        titleCard(within(level, 96), 2, 10, 50, 25);
        OldOneMomentPayload.send(within(level, 96), 10, 110);
        flood(WATER_HALF_LAYERS);
        for (ServerPlayer p : participants.near()) dreamedIn.put(p.getUUID(), 200 + random.nextInt(200));
    }

    private void wake(ServerLevel level) {
        // Phase 3: a flood to at least 14 layers, the rise every 160 ticks, and every pending copy
        // timer cut to at most 240.
        if (phase() >= 3) return;
        setPhase(3);
        setAction(ROAR);
        rhythm = 0;
        Vec3 h = eyeCentre();
        level.playSound(null, h.x, h.y, h.z, DreamerSounds.WAKE.get(), SoundSource.HOSTILE, 16f, 1f);
        for (ServerPlayer p : within(level, 96)) p.displayClientMessage(WayBack.say("message.binding.dreamer.wakes"), false);
        titleCard(within(level, 96), 3, 10, 50, 25);
        OldOneMomentPayload.send(within(level, 96), 11, 130);
        flood(Math.max(layers, WATER_HALF_LAYERS));
        nextLayer = RISE_EVERY;
        for (Map.Entry<UUID, Integer> e : dreamedIn.entrySet()) e.setValue(Math.min(e.getValue(), 240));
    }

    /** Debug: set health just past a phase boundary and run the real transitions. */
    public void forcePhase(int phase) {
        if (!(level() instanceof ServerLevel level) || mode() != FIGHT) return;
        // With the 1000 maximum health from the attributes, phase 2 sets 649 health and phase 3
        // sets 299.
        float frac = phase == 1 ? 1f : phase == 2 ? 0.65f : 0.3f;
        setHealth(getMaxHealth() * frac - (phase == 1 ? 0f : 1f)); // a hair under, so the gate is crossed.
        if (phase > phase()) {
            if (phase >= 2) stir(level);
            if (phase >= 3) wake(level);
        } else if (phase < phase()) {
            setPhase(phase); // going down changes only the phase; the water stays.
        }
    }

    /** Debug: flood the hall to the top. */
    public void forceDrown() {
        if (!(level() instanceof ServerLevel) || mode() != FIGHT) return;
        // 34 is the top layer; the water then fills layer by layer and water calls drownAll when
        // it is reached.
        if (phase() < 3) forcePhase(3);
        flood(34);
    }

    /** Debug: open the great eye as if it heard a voice, or shut it. */
    public void forceEye(boolean open) {
        if (open) {
            // Opening holds HEARD for 90 ticks and blocks voices for 150; shutting also ends pain
            // and restarts the rhythm.
            heardLeft = HEARD_TICKS;
            eyeCool = HEARD_TICKS + 60;
        } else {
            heardLeft = 0;
            eyeCool = 200;
            painLeft = 0;
            rhythm = 0;
        }
    }

    /** Debug: sink one risen lesser. */
    public boolean forceSink(int n) {
        // Refuses an index out of range or a lesser less than half risen.
        if (!(level() instanceof ServerLevel level) || n < 0 || n >= DreamerShape.LESSERS || riseS[n] < 0.5f) return false;
        sinkLesser(level, n);
        return true;
    }

    // ---------- the flood ----------

    private int draining = -1;
    /**
     * floodTo is the layer count the water grows toward; draining is the layer being emptied while
     * sleeping, or -1.
     */
    private int floodTo = 2;

    private void flood(int to) {
        // Only raises the goal, capped at 34: flood(14) after flood(20) leaves 20.
        floodTo = Math.min(34, Math.max(floodTo, to));
    }

    private void water(ServerLevel level) {
        // in phase 3 the water rises by one layer every RISE_EVERY ticks.
        if (phase() >= 3 && mode() == FIGHT && --nextLayer <= 0) {
            // Each rise asks for one layer above the filled count, not above the goal.
            nextLayer = RISE_EVERY;
            flood(layers + 1);
            Vec3 b = home();
            level.playSound(null, b.x, waterSurface(), b.z, DreamerSounds.FLOOD.get(), SoundSource.HOSTILE, 6f, 0.8f);
        }
        // fill one layer at a time, a limited number of blocks per tick.
        if (filling < 0 && layers < floodTo) {
            // A new layer starts only when none is in progress, so at most one layer fills at a
            // time.
            filling = layers;
            cursor = 0;
        }
        if (filling >= 0) {
            // HallBuilder returns the cursor to resume from, or a negative value once the layer is
            // done.
            cursor = HallBuilder.flood(level, k, filling, cursor, FLOOD_BUDGET);
            if (cursor < 0) {
                layers = filling + 1;
                filling = -1;
            }
        }
        // the synced surface moves toward the target by at most 0.06 per tick.
        float from = entityData.get(DATA_WATER);
        // A change from 2 to 14 layers moves the surface 12 blocks, about 200 ticks at 0.06 per
        // tick.
        float to = (float) surfaceTarget();
        if (Math.abs(to - from) > 0.001f) {
            entityData.set(DATA_WATER, from + Mth.clamp(to - from, -0.06f, 0.06f));
        }

        // Fires only in FIGHT; drownAll leaves FIGHT, so it runs once.
        if (mode() == FIGHT && layers >= 34) drownAll(level);
    }

    // ---------- dreamed copies ----------

    @Nullable
    private DreamedEntity ownDreamed(ServerPlayer p) {
        // Forgets the mapping once the copy is gone or dead.
        UUID id = dreamed.get(p.getUUID());
        if (id == null) return null;
        Entity e = ((ServerLevel) level()).getEntity(id);
        if (e instanceof DreamedEntity d && d.isAlive()) return d;
        dreamed.remove(p.getUUID());
        return null;
    }

    private void dreamed(ServerLevel level) {
        // For a player first seen, the timer starts at 400, or 240 in phase 3, less one.
        if (phase() < 2) return;
        for (ServerPlayer p : participants.near()) {
            if (ownDreamed(p) != null) continue;
            int left = dreamedIn.getOrDefault(p.getUUID(), phase() >= 3 ? 240 : 400) - 1;
            if (left <= 0) riseFor(level, p);
            else dreamedIn.put(p.getUUID(), left);
        }
    }

    private void riseFor(ServerLevel level, ServerPlayer p) {
        // The timer resets even when rise returns null, so a failed rise is retried after a full
        // wait.
        DreamedEntity old = ownDreamed(p);
        if (old != null) return;
        DreamedEntity d = DreamedEntity.rise(level, this, p);
        if (d != null) dreamed.put(p.getUUID(), d.getUUID());
        dreamedIn.put(p.getUUID(), phase() >= 3 ? 240 : 400);
    }

    void dreamedKilled(DreamedEntity d, @Nullable Entity by) {
        // A player who kills their own copy begins Lucid, which doubles their damage in hurtPart.
        UUID owner = d.original();
        if (owner != null) {
            dreamed.remove(owner);
            dreamedIn.put(owner, phase() >= 3 ? 240 : 400);
        }
        if (by instanceof ServerPlayer p && p.getUUID().equals(owner)) Lucid.begin(p);
    }

    // ---------- damage: only open eyes take it ----------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Hits on the body itself arrive with no part, so they count only if aimed along an open
        // eye.
        return hurtPart(null, source, amount);
    }

    boolean hurtPart(@Nullable DreamerPart part, DamageSource source, float amount) {
        // Checks run in order: side and life, mode, ignored damage kinds, self damage, eye
        // redirection, worth, arm holds, scaling, repeat hits, lesser sinking, then the vanilla
        // hurt. Forced damage skips the gates and counts at worth 1, uncapped.
        if (level().isClientSide || !isAlive()) return false;
        boolean forced = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (mode() != FIGHT && !forced) return false;
        if (!forced && (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING) || source.is(DamageTypes.IN_WALL)
            || source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypes.LAVA)
            || source.is(DamageTypes.CRAMMING) || source.is(DamageTypes.FLY_INTO_WALL))) return false;
        Entity by = source.getEntity();
        if (by instanceof DreamerEntity || by instanceof DreamedEntity) return false;

        // a held player hitting the arm that holds them hits the great eye if they can reach it;
        // otherwise a hit that missed an open eye goes to the open eye along its line, if any.
        if (!forced && part != null && part.kind == 4 && heldEye(part.index, by) != null) part = parts[P_EYE];
        else if (!forced && (part == null || !openEye(part))) {
            DreamerPart aimed = aimedEye(source);
            if (aimed != null) part = aimed;
        }

        float worth;
        if (forced) worth = 1f;
        else if (part == null) worth = 0f;
        else if (part.kind == 0) worth = greatOpen() ? GREAT_WORTH : 0f;
        else if (part.kind == 2) worth = lesserEyeOpen(part.index) ? LESSER_WORTH : 0f;
        else worth = 0f;
        if (!(level() instanceof ServerLevel level)) return false;
        // Arm damage counts even when the hit deals nothing to the Dreamer; 40 raw damage on a
        // holding arm breaks the hold.
        if (part != null && part.kind == 4 && !forced) {
            // hits on a holding arm add up; enough of them make it let go.
            DreamerArm arm = arms[part.index];
            if (arm.held != null) {
                arm.taken += amount;
                if (arm.taken >= 40f) letGo(arm, false);
            }
        }
        // A hit on a closed eye or any other part only thuds and returns false.
        if (worth <= 0f) {
            thud(level, part);
            return false;
        }
        // Echo hits keep their amount as it is, with no worth, split or cap.
        boolean echo = !forced && source.is(SpoilsDamage.ECHO);
        float dealt;
        if (echo) {
            dealt = amount;
        } else {
            if (source.is(DamageTypeTags.IS_EXPLOSION)) worth *= 0.5f;
            if (by instanceof ServerPlayer who && Lucid.is(who)) worth *= 2;
            // Example with three fighters: the divisor is 2.2, so a 10-damage hit on the open
            // great eye deals 20 / 2.2, about 9.1.
            dealt = amount * worth / (1 + 0.6f * (fighting - 1)); // each extra fighter makes every hit lighter.
            if (!forced) dealt = Math.min(dealt, MOST_A_BLOW);
        }
        // hits from the same source within 10 ticks only deal what exceeds the previous one.
        UUID hand = echo && source.getDirectEntity() != null ? source.getDirectEntity().getUUID()
            : by != null ? by.getUUID() : (source.getDirectEntity() != null ? source.getDirectEntity().getUUID() : new UUID(0, 0));
        long[] last = struck.get(hand);
        long gt = now();
        // Example: hits of 8 then 12 from one key within 10 ticks deal 8 then 4, and 4 becomes the
        // stored value; a hit no larger than the stored value deals nothing and leaves the record
        // as it was.
        if (last != null && gt - last[0] < 10 && !forced) {
            float before = Float.intBitsToFloat((int) last[1]);
            if (dealt <= before) return false;
            dealt -= before;
        }
        struck.put(hand, new long[]{gt, Float.floatToIntBits(dealt)});
        // Once past 64 entries, every entry older than 40 ticks is dropped.
        if (struck.size() > 64) struck.entrySet().removeIf(e -> gt - e.getValue()[0] > 40);

        if (part != null && part.kind == 2 && !forced) {
            // The raw amount counts toward sinking, before worth.
            taken[part.index] += amount;
            if (amount >= SINK_BLOW || taken[part.index] >= SINK_ALL) sinkLesser(level, part.index);
        }

        // invulnerableTime is cleared before and after, so hits from several players in quick
        // succession all land.
        invulnerableTime = 0;
        boolean hurt = super.hurt(source, dealt);
        invulnerableTime = 0;
        if (hurt && by instanceof ServerPlayer who) participants.hurtBy(who);
        if (hurt) eyeStruck(level, part);
        return hurt;
    }

    /** The great eye, if the attacker is held by this arm, the eye is open and within their reach; else null. */
    @Nullable
    private DreamerPart heldEye(int arm, @Nullable Entity by) {
        // The held player must hold this very arm and be within interaction range plus one block
        // of the eye's box.
        return by instanceof ServerPlayer p && arms[arm].held == p && greatOpen()
            ? parts[P_EYE].isPickable() && p.canInteractWithEntity(parts[P_EYE].getBoundingBox(), 1) ? parts[P_EYE] : null : null;
    }

    /** Whether the part is an eye that is currently open. */
    private boolean openEye(DreamerPart part) {
        return part.kind == 0 ? greatOpen()
            : part.kind == 2 && lesserEyeOpen(part.index);
    }

    /** The nearest open eye along the attack's line: the player's view for melee, the flight path for projectiles. */
    @Nullable
    private DreamerPart aimedEye(DamageSource source) {
        // Uses the player's view line for a player's own hit and the flight path for anything
        // else.
        Entity direct = source.getDirectEntity();
        if (direct == null) return null;
        Vec3 from;
        Vec3 to;
        if (direct instanceof Player p && source.getEntity() == p) {
            from = p.getEyePosition();
            to = from.add(p.getViewVector(1f).scale(p.entityInteractionRange() + 1));
        } else {
            Vec3 v = direct.getDeltaMovement();
            if (v.lengthSqr() < 1e-4) return null;
            // A projectile's line runs from one motion step back to two ahead.
            from = direct.position().subtract(v);
            to = direct.position().add(v.scale(2));
        }
        DreamerPart best = null;
        double bestD = Double.MAX_VALUE;
        // i = -1 stands for the great eye, then each lesser eye; the nearest hit along the line
        // wins, and a start inside a box counts as distance 0.
        for (int i = -1; i < DreamerShape.LESSERS; i++) {
            DreamerPart eye = parts[i < 0 ? P_EYE : P_LESSER_EYE + i];
            if (!eye.isPickable() || !openEye(eye)) continue;
            AABB box = eye.getBoundingBox();
            double d;
            if (box.contains(from)) d = 0;
            else {
                Optional<Vec3> hit = box.clip(from, to);
                if (hit.isEmpty()) continue;
                d = hit.get().distanceToSqr(from);
            }
            if (d < bestD) {
                best = eye;
                bestD = d;
            }
        }
        return best;
    }

    private void eyeStruck(ServerLevel level, @Nullable DreamerPart part) {
        // A null part only reaches here from a forced hit and is treated as the great eye.
        Vec3 at = part == null ? eyeCentre() : part.getBoundingBox().getCenter();
        boolean great = part == null || part.kind == 0;
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, great ? 16 : 8, 0.6, 0.6, 0.6, 0.4);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.9f, 0.3f), 1.5f), at.x, at.y, at.z,
            great ? 12 : 6, 0.5, 0.5, 0.5, 0);
        level.playSound(null, at.x, at.y, at.z, DreamerSounds.HURT.get(), SoundSource.HOSTILE, great ? 5f : 2.5f,
            (great ? 0.9f : 1.3f) + random.nextFloat() * 0.2f);
        flinch(great ? 0 : 1 + part.index);
    }

    /** Feedback for a hit that did no damage: a thud, a splash, a ripple near the water, and the part's flinch. */
    private void thud(ServerLevel level, @Nullable DreamerPart part) {
        // Splash and sound at the part's box, or at home when there is no part.
        Vec3 at = part == null ? home() : part.getBoundingBox().getCenter();
        level.playSound(null, at.x, at.y, at.z, DreamerSounds.THUD.get(), SoundSource.HOSTILE, 1.6f,
            0.8f + random.nextFloat() * 0.25f);
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y, at.z, 6, 0.4, 0.4, 0.4, 0.05);
        double w = waterSurface();
        if (Math.abs(at.y - w) < 6) {
            level.sendParticles(DreamerParticles.RIPPLE.get(), at.x, w + 0.05, at.z, 0, 0.2, 0.8, 22, 1.0);
        }
        if (part == null) return;
        // Flinch ids match flinch: body parts share 0, a lesser's eye and stem share 1 + n, and
        // arm h uses 9 + h.
        switch (part.kind) {
            case 0, 1 -> flinch(0);
            case 2, 3 -> {
                flinch(1 + part.index);
                flinchS[part.index] = Math.max(flinchS[part.index], 0.5f);
            }
            case 4 -> flinch(9 + part.index);
            default -> {
            }
        }
    }

    /** A cord was cut: the Dreamer writhes in pain and its arms let go and recoil. */
    void cordCut(int cord, @Nullable Entity by) {
        // Ignores a cord already cut and any cut outside FIGHT.
        if (!(level() instanceof ServerLevel level) || cut(cord) || mode() != FIGHT) return;
        entityData.set(DATA_CUT, (byte) (entityData.get(DATA_CUT) | 1 << cord));
        entityData.set(DATA_CUT_AT, now());
        knots[cord] = null;
        if (by instanceof ServerPlayer p) participants.hurtBy(p);
        Vec3 h = eyeCentre();
        level.playSound(null, h.x, h.y, h.z, DreamerSounds.GROAN.get(), SoundSource.HOSTILE, 12f,
            0.9f + random.nextFloat() * 0.15f);
        level.playSound(null, h.x, h.y, h.z, DreamerSounds.PAIN.get(), SoundSource.HOSTILE, 10f, 1f);
        // WRITHE does not replace a stir or roar, but the pain, releases and arm recoil follow
        // regardless.
        if (action() != STIR && action() != ROAR) setAction(WRITHE);
        painLeft = PAIN_TICKS;
        crashed = false;
        for (DreamerArm arm : arms) {
            if (arm.held != null) letGo(arm, false);
            arm.start((byte) 6);
            arm.recoil = 30;
        }
        for (ServerPlayer p : participants.near()) {
            p.displayClientMessage(WayBack.say("message.binding.dreamer.cord_cut"), true);
        }
    }

    // ---------- the end: sleep (rewarded), withdraw, drown ----------

    @Override
    public void die(DamageSource source) {
        // The vanilla death never runs: health is set to zero and the mode moves to SLEEP, which
        // isAlive treats as alive, so the sleeping body keeps ticking.
        if (level().isClientSide || mode() != FIGHT) return;
        if (!(level() instanceof ServerLevel level)) return;
        setHealth(0);
        setMode(SLEEP);
        setAction(NONE);
        // The flood stops after the layer in progress, so draining starts from a whole layer.
        floodTo = filling >= 0 ? filling + 1 : layers;
        entityData.set(DATA_EYE, SHUT);
        entityData.set(DATA_EYE_AT, now());
        entityData.set(DATA_TARGET, -1);
        entityData.set(DATA_GAZE, -1);
        painLeft = 0;
        heardLeft = 0;
        boss.setProgress(0f);
        for (DreamerArm arm : arms) {
            letGo(arm, false);
            arm.start((byte) 5);
            arm.recoil = 0;
        }
        under.clear();
        dissolveDreamed(level);
        Vec3 h = eyeCentre();
        for (ServerPlayer p : within(level, 96)) p.displayClientMessage(WayBack.say("message.binding.dreamer.sleeps"), false);
        level.playSound(null, h.x, h.y, h.z, DreamerSounds.SLEEP.get(), SoundSource.HOSTILE, 14f, 1f);
        OldOneMomentPayload.send(within(level, 96), 12, 100);
    }

    /** Debug: end the fight as a win. */
    public void win() {
        // A generic kill with no part still reaches die directly.
        if (mode() == FIGHT) die(damageSources().genericKill());
    }

    @Override
    public void kill() {
        // a kill makes the Dreamer withdraw rather than die.
        if (level() instanceof ServerLevel level && mode() == FIGHT) withdraw(level);
    }

    /** No death animation. */
    @Override
    protected void tickDeath() {
        // Keeping deathTime at zero stops the vanilla death animation and removal from ever
        // running.
        this.deathTime = 0;
    }

    @Override
    public boolean isAlive() {
        // Alive while not removed and either healthy or past the fight.
        return !isRemoved() && (getHealth() > 0 || mode() != FIGHT);
    }

    private void sleeping(ServerLevel level) {
        // Drains one layer at a time at double budget down to 2 layers; a new layer starts on
        // ticks where the age is a multiple of 8 and nothing is filling.
        float age = modeAge(1);
        lidS = Mth.approach(lidS, 0, 0.07f);
        for (DreamerArm arm : arms) arm.step(this);
        // drain the water back down one layer at a time.
        if (draining >= 0) {
            cursor = HallBuilder.drain(level, k, draining, cursor, FLOOD_BUDGET * 2);
            if (cursor < 0) {
                layers = draining;
                floodTo = layers;
                draining = -1;
            }
        } else if ((int) age % 8 == 0 && layers > 2 && filling < 0) {
            draining = layers - 1;
            cursor = 0;
        }
        // water still eases the surface down toward the shrinking layer count.
        water(level);
        if (age > 30 && age < 150 && (int) age % 3 == 0) {
            Vec3 b = home();
            level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, b.x, b.y - 0.5, b.z, 12, 3, 0.5, 3, 0.08);
            level.sendParticles(ParticleTypes.BUBBLE_POP, b.x, waterSurface() + 0.1, b.z + 2, 10, 5, 0.1, 4, 0);
        }
        // Rewards are paid once at 160 ticks and the hall ends at 320.
        if (age >= SLEEP_REWARD && !rewarded) {
            rewarded = true;
            closed(level);
        }
        if (age >= SLEEP_TICKS) end(level, "message.binding.dreamer.woke_sleeping");
    }

    /** Rewards for every participant: a Sleeping Pearl each, and the Lullaby Shell for the bearer. */
    private void closed(ServerLevel level) {
        // Players who are offline get their rewards through rewardAbsent instead.
        for (UUID id : participants.all()) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            List<ItemStack> things = new ArrayList<>();
            ItemStack soul = new ItemStack(DreamerItems.SLEEPING_PEARL.get());
            things.add(soul);
            if (id.equals(bearer)) things.add(new ItemStack(DreamerItems.LULLABY_SHELL.get()));
            if (p == null) {
                OldOneRewards.rewardAbsent(level.getServer(), id, OldOne.DREAMER, things, RELICS, 250, "dreamer_sleep");
                continue;
            }
            OldOneRewards.reward(p, OldOne.DREAMER, things, RELICS, 250, "dreamer_sleep");
            p.displayClientMessage(WayBack.say("message.binding.dreamer.rewarded"), true);
        }
    }

    public void withdraw(ServerLevel level) {
        // Unlike die it removes the boss bar at once and leaves the health as it is.
        if (mode() == SLEEP || mode() == WITHDRAW) return;
        setMode(WITHDRAW);
        setAction(NONE);
        entityData.set(DATA_EYE, SHUT);
        entityData.set(DATA_EYE_AT, now());
        entityData.set(DATA_TARGET, -1);
        entityData.set(DATA_GAZE, -1);
        painLeft = 0;
        heardLeft = 0;
        boss.removeAllPlayers();
        for (DreamerArm arm : arms) {
            letGo(arm, false);
            arm.start((byte) 5);
        }
        under.clear();
        dissolveDreamed(level);
        Vec3 h = eyeCentre();
        level.playSound(null, h.x, h.y, h.z, DreamerSounds.WITHDRAW.get(), SoundSource.HOSTILE, 12f, 1f);
    }

    private void withdrawing(ServerLevel level) {
        lidS = Mth.approach(lidS, 0, 0.07f);
        for (DreamerArm arm : arms) arm.step(this);
        water(level);
        // Ends the hall once WITHDRAW_TICKS have passed.
        if (modeAge(1) >= WITHDRAW_TICKS) {
            // an arena with a heart leaves the Heart of the Maw behind at its rim.
            HallData.Arena arena = HallData.get(level.getServer()).arena(k);
            boolean heart = arena != null && arena.heart;
            if (heart) leaveHeart(level.getServer(), arena);
            end(level, heart ? "message.binding.dreamer.heart_left" : "message.binding.dreamer.woke_closed");
        }
    }

    private void drownAll(ServerLevel level) {
        // Every player in this hall's arena is choked and sent back; the DROWN mode lasts 40 ticks
        // and then becomes a withdrawal.
        setMode(DROWN);
        for (DreamerArm arm : arms) letGo(arm, false);
        for (ServerPlayer p : List.copyOf(level.getServer().getPlayerList().getPlayers())) {
            if (!p.isAlive() || p.level() != level || SunkenHall.arenaAt(p.position()) != k) continue;
            p.playNotifySound(DreamerSounds.DROWNED_OUT.get(), SoundSource.HOSTILE, 1f, 1f);
            PacketDistributor.sendToPlayer(p, new SinkPayload(3, 60));
            choke(p);
            WayBack.send(p, "message.binding.dreamer.drowned_out");
            p.setAirSupply(0);
        }
        dissolveDreamed(level);
    }

    /** Empty the player's air, deal up to 8 drowning damage without killing, and slow and weaken them. */
    private void choke(ServerPlayer p) {
        p.setAirSupply(0);
        // Damage stops one short of the player's health, so a player at 1 health takes none.
        float harm = Math.min(8, p.getHealth() - 1);
        if (harm > 0) p.hurt(p.damageSources().drown(), harm);
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1));
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
    }

    private void drowning(ServerLevel level) {
        if (modeAge(1) >= DROWN_TICKS) {
            // Runs once DROWN_TICKS have passed in DROWN.
            setMode(FIGHT);
            withdraw(level); // withdraw only runs from a mode other than SLEEP or WITHDRAW.
        }
    }

    /** Drop the Heart of the Maw at the arena's rim in its pool level and tell players within 32 blocks. */
    static void leaveHeart(MinecraftServer server, HallData.Arena arena) {
        // Loads the rim's chunk before adding the item; the item does not move and never despawns.
        ServerLevel to = server.getLevel(arena.poolLevel);
        if (to == null) return;
        to.getChunkAt(BlockPos.containing(arena.rim));
        ItemEntity heart = new ItemEntity(to, arena.rim.x, arena.rim.y + 0.25, arena.rim.z,
            new ItemStack(ModItems.HEART_OF_THE_MAW.get()));
        heart.setDeltaMovement(Vec3.ZERO);
        heart.setUnlimitedLifetime();
        to.addFreshEntity(heart);
        to.sendParticles(new DustParticleOptions(new Vector3f(0.4f, 1f, 0.5f), 1.4f), arena.rim.x, arena.rim.y + 0.5,
            arena.rim.z, 20, 0.3, 0.3, 0.3, 0);
        for (ServerPlayer p : to.players()) {
            if (p.distanceToSqr(arena.rim) < 32 * 32) p.displayClientMessage(WayBack.say("message.binding.dreamer.heart_left"), false);
        }
    }

    private void end(ServerLevel level, String woke) {
        // Teardown order: players in the arena get the sink effect and message, the arena is given
        // back, cords and copies are removed, the hall is released and closed, and the bar and
        // entity go last.
        MinecraftServer server = level.getServer();
        HallData data = HallData.get(server);
        HallData.Arena a = data.arena(k);
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            if (!p.isAlive() || p.level() != level || SunkenHall.arenaAt(p.position()) != k) continue;
            PacketDistributor.sendToPlayer(p, new SinkPayload(2, 40));
            WayBack.send(p, woke);
        }
        if (a != null) WayBack.giveBack(level, a);
        for (DreamCordEntity knot : level.getEntitiesOfClass(DreamCordEntity.class, SunkenHall.box(k))) knot.discard();
        dissolveDreamed(level);
        HallBuilder.release(level, k);
        data.close(k);
        boss.removeAllPlayers();
        discard();
    }

    /** Sink away every dreamed copy in and around the hall. */
    private void dissolveDreamed(ServerLevel level) {
        // Searches 16 blocks beyond the hall box, so copies that strayed out are caught too.
        for (DreamedEntity d : level.getEntitiesOfClass(DreamedEntity.class, SunkenHall.box(k).inflate(16))) d.sinkAway();
        dreamed.clear();
    }

    // ---------- presence: boss bar and title cards ----------

    private static final String[] PHASE_NAMES = {
        "boss.binding.dreamer.phase1", "boss.binding.dreamer.phase2", "boss.binding.dreamer.phase3",
    };

    private void titleCard(Collection<ServerPlayer> near, int phase, int in, int stay, int out) {
        // Phase is clamped to 1 to 3 for the name lookup.
        OldOneTitle.show(near, Component.translatable("entity.binding.dreamer").withStyle(ChatFormatting.GREEN),
            Component.translatable(PHASE_NAMES[Mth.clamp(phase, 1, 3) - 1]).withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC),
            in, stay, out);
    }

    public void greet(ServerPlayer p) {
        // Shown with longer fades than the phase cards.
        titleCard(List.of(p), phase(), 30, 70, 30);
    }

    private static MutableComponent barName(int phase) {
        // Phase is clamped to 1 to 3 for the name lookup.
        return Component.translatable("entity.binding.dreamer").withStyle(ChatFormatting.GREEN)
            .append(Component.literal(" \u00b7 ").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.translatable(PHASE_NAMES[Mth.clamp(phase, 1, 3) - 1])
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC));
    }

    private void updateBar(ServerLevel level) {
        // Called once a second in fight; drops players who left the hall and adds those inside it.
        for (ServerPlayer p : List.copyOf(boss.getPlayers())) {
            if (p.level() != level || SunkenHall.arenaAt(p.position()) != k) boss.removePlayer(p);
        }
        for (ServerPlayer p : level.players()) {
            if (SunkenHall.arenaAt(p.position()) == k) boss.addPlayer(p);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer p) {
        // The bar also drops a player as soon as the Dreamer is out of their view.
        super.stopSeenByPlayer(p);
        boss.removePlayer(p);
    }

    List<ServerPlayer> within(ServerLevel level, double dist) {
        // Strict distance to hallMiddle; stir, wake, die, spray and the moment payloads all use
        // this list.
        List<ServerPlayer> out = new ArrayList<>();
        Vec3 m = hallMiddle();
        for (ServerPlayer p : level.players()) if (p.distanceToSqr(m) < dist * dist) out.add(p);
        return out;
    }

    /** Bubbles around home during the low part of a 120-tick breathing cycle. */
    private void breathe(ServerLevel level) {
        // Called every 3 ticks; bubbles only while the sine is at or below -0.3, about 40% of each
        // 120-tick cycle, at a random point 4.2 blocks from home.
        double t = time(1);
        double breath = Math.sin(t * 2 * Math.PI / 120);
        if (breath > -0.3) return;
        Vec3 b = home();
        double surface = waterSurface();
        double a = random.nextDouble() * Math.PI * 2;
        double x = b.x + Math.cos(a) * 4.2;
        double z = b.z + Math.sin(a) * 4.2;
        level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, x, surface - 1, z, 3, 0.6, 0.2, 0.6, 0.05);
        level.sendParticles(ParticleTypes.BUBBLE_POP, x, surface + 0.05, z, 2, 0.8, 0, 0.8, 0);
    }

    public String info() {
        // Debug summary of health, modes, eye, pose, timers, lessers, arms and one line per
        // participant.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("The Old One in hall %d: health %.0f/%.0f, phase %d, mode %d, action %d, fighting %d, water %d layers (to %d, surface %.1f), cords cut %d/6",
            k, getHealth(), getMaxHealth(), phase(), mode(), action(), fighting, layers, floodTo, waterSurface(), cutCount()));
        sb.append(String.format("\n  great eye: %s (lid %.2f), rhythm %d, heard %d, cool %d, pain %d; pose up %.1f reach %.1f yaw %.2f pitch %.2f slump %.2f sink %.2f",
            new String[]{"shut", "rhythm", "heard", "pain", "grasped", "wide"}[eye()], lidS, rhythm, heardLeft, eyeCool, painLeft, up, reach, yaw, pitch, slump, sink));
        Vec3 e = eyeCentre();
        sb.append(String.format(" - eye at %.1f %.1f %.1f", e.x, e.y, e.z));
        sb.append(String.format("\n  timers: slam %d, sweep %d, lullaby %d, grasp %d, next layer %d, alone %d; listening to %s%s",
            slamIn, sweepIn, lullabyIn, graspIn, nextLayer, alone, listening() instanceof Player lp ? lp.getGameProfile().getName() : "nobody",
            paused ? " (paused: no attacks of its own)" : ""));
        StringBuilder les = new StringBuilder("\n  lesser:");
        for (int n = 0; n < DreamerShape.LESSERS; n++) {
            les.append(String.format(" %d[%s%s%s]", n, riseS[n] > 0.5f ? "up" : "under", down[n] > 0 ? " sunk " + down[n] : "",
                lesserEyeOpen(n) ? " open" : ""));
        }
        sb.append(les);
        for (DreamerArm arm : arms) {
            sb.append(String.format("\n  arm %d: act %d age %d at %.1f %.1f %.1f%s",
                arm.index, arm.act, arm.age, arm.pos.x, arm.pos.y, arm.pos.z,
                arm.held != null ? " holding " + arm.held.getGameProfile().getName() : ""));
        }
        // one line per participant.
        if (level() instanceof ServerLevel level) for (UUID id : participants.everyone()) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            sb.append(String.format("\n  %s: loudness %.0f, %d ticks here%s%s%s%s%s",
                p == null ? id : p.getGameProfile().getName(), p == null ? 0f : Loudness.of(p), participants.timeIn(id),
                participants.tookPart(id) ? ", took part" : "", p != null && Lucid.is(p) ? ", lucid" : "",
                p != null && ownDreamed(p) != null ? ", dreamed" : "",
                p != null && hushed(p.position()) ? ", hushed" : "",
                p == null ? "" : " (" + Loudness.describe(p) + ")"));
        }
        return sb.toString();
    }

    // ---------- part placement ----------

    private void placeParts() {
        // Parts are enabled only in FIGHT while alive; the client builds the great spine from the
        // synced pose, the server reads greatNow.
        boolean fight = mode() == FIGHT && isAlive();
        BlockPos o = centre();
        // A centre still at the zero default has not been set up yet, so nothing is placed.
        if (o.equals(BlockPos.ZERO)) return;
        double w = waterSurface();
        double t = time(0);
        Spine g;
        if (level().isClientSide) {
            Vector3f a = pose();
            Vector3f b = poseB();
            g = DreamerShape.great(o.getX(), o.getY(), o.getZ() + -41.5, w, a.x, a.y, a.z, b.x, b.y, b.z, t);
        } else {
            g = greatNow != null ? greatNow : great();
        }
        parts[P_EYE].place(eyeBox(g, 0.35), fight);
        // The body boxes cover the spine from index g.wet, capped at n - 2, to the end in five
        // even runs: with from 10 and n 30 each box spans 4 points.
        int from = Math.min(g.wet, g.n - 2);
        int len = g.n - from;
        for (int i = 0; i < SKINS; i++) {
            int a0 = from + len * i / SKINS;
            int a1 = from + len * (i + 1) / SKINS;
            parts[P_SKIN + i].place(g.box(a0, Math.max(a0, a1), 0.8), fight);
        }

        for (int n = 0; n < DreamerShape.LESSERS; n++) {
            // a lesser with no spine parks its boxes at home, disabled.
            Spine s = level().isClientSide ? clientLesser(n) : lesser(n);
            // A lesser with no spine parks its boxes at home, disabled.
            if (s == null) {
                parts[P_LESSER_EYE + n].place(new AABB(home(), home()), false);
                for (int i = 0; i < LESSER_BOXES; i++) parts[P_LESSER + n * LESSER_BOXES + i].place(
                    new AABB(home(), home()), false);
                continue;
            }
            // The client uses the synced sunk bit, the server its own countdown.
            boolean standing = fight && (level().isClientSide ? !lesserDown(n) : down[n] <= 0);
            parts[P_LESSER_EYE + n].place(eyeBox(s, 0.25), standing);
            int f0 = s.wet;
            int mid = s.eyeAt;
            parts[P_LESSER + n * LESSER_BOXES].place(s.box(f0, Math.max(f0, mid - 1), 0.85), standing);
            parts[P_LESSER + n * LESSER_BOXES + 1].place(s.box(mid, s.n - 1, 0.85), standing);
        }

        for (int h = 0; h < 2; h++) {
            DreamerArm arm = arms[h];
            // The client rebuilds each arm from synced values before shaping it.
            if (level().isClientSide) {
                Vector3f pose = armPose(h);
                arm.place(armPos(h), armDir(h), armPalm(h));
                arm.curl = pose.x;
                arm.spread = pose.y;
                arm.act = (byte) Math.round(pose.z);
            }
            Spine s = arm.shape(armRoot(h), w);
            AABB[] boxes = DreamerArm.boxes(s, ARM_BOXES);
            // Arm boxes are disabled in act 5 and when s.wet has reached the last point.
            boolean out = fight && arm.act != 5 && s.wet < s.n - 1;
            for (int i = 0; i < ARM_BOXES; i++) parts[P_ARM + h * ARM_BOXES + i].place(boxes[i], out);
        }
    }

    /** A cube around the eye, shifted slightly along its look direction. */
    private static AABB eyeBox(Spine s, double pad) {
        // Cube half-size is the eye radius plus pad, centred 0.15 of the radius along the look.
        Vec3 c = s.eye.add(s.look.scale(s.eyeR * 0.15));
        double h = s.eyeR + pad;
        return new AABB(c.x - h, c.y - h, c.z - h, c.x + h, c.y + h, c.z + h);
    }

    /** Like lesser(int), but from the client's interpolated values. */
    @Nullable
    private Spine clientLesser(int n) {
        // Uses the interpolated lid, sink and rise with no flinch.
        float gone = Math.max(lesserSink[n], 1f - lesserRise[n]);
        if (gone >= 0.999f) return null;
        BlockPos o = centre();
        double[] d = DreamerShape.LESSER[n];
        return DreamerShape.lesser(n, o.getX(), o.getY(), o.getZ(), waterSurface(), time(0), lesserLid[n], gone, 0,
            o.getY() + HallLayout.roof(d[0], d[1]));
    }

    // ---------- multipart ids ----------

    @Override
    public void setId(int id) {
        // Parts take the ids right after the body's, inside the block the constructor reserved.
        super.setId(id);
        for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    // ---------- client-side ----------

    private void clientTick() {
        // lastCut is set only for cuts seen after the first two ticks, so cords already cut when
        // the entity loads are not reported.
        byte cutNow = entityData.get(DATA_CUT);
        if (cutNow != cutSeen) {
            int fresh = cutNow & ~cutSeen & 0x3f;
            if (fresh != 0 && tickCount > 2) lastCut = Integer.numberOfTrailingZeros(fresh);
            cutSeen = cutNow;
        }
        waterO = water;
        water = waterSurface();
        poseAO.set(poseA);
        poseBO.set(poseB);
        poseA.set(pose());
        poseB.set(poseB());
        lidO = lid;
        // Mirrors the server's lid easing from the synced eye mode.
        lid = Mth.approach(lid, eye() == SHUT ? 0f : 1f, eye() == PAIN || eye() == WIDE ? 0.1f : 0.07f);
        for (int n = 0; n < DreamerShape.LESSERS; n++) {
            lesserLidO[n] = lesserLid[n];
            lesserSinkO[n] = lesserSink[n];
            lesserRiseO[n] = lesserRise[n];
            lesserLid[n] = Mth.approach(lesserLid[n], lesserOpen(n) ? 1f : 0f, 0.1f);
            // Mirrors the server's staggered sinking outside the fight.
            float sinkTar = lesserDown(n) || (mode() != FIGHT && modeAge(0) > n * 8) ? 1f : 0f;
            lesserSink[n] = Mth.approach(lesserSink[n], sinkTar, lesserDown(n) ? 0.09f : (mode() != FIGHT ? 0.02f : 0.018f));
            lesserRise[n] = Mth.approach(lesserRise[n], lesserRisen(n) ? 1f : 0f, 0.012f);
        }
        // On the first ticks the previous values snap to the current ones, so nothing slides in
        // from defaults.
        if (tickCount <= 1) {
            waterO = water;
            poseAO.set(poseA);
            poseBO.set(poseB);
            for (int n = 0; n < DreamerShape.LESSERS; n++) {
                lesserRise[n] = lesserRiseO[n] = lesserRisen(n) ? 1f : 0f;
                lesserSink[n] = lesserSinkO[n] = lesserDown(n) ? 1f : 0f;
            }
        }
        for (int h = 0; h < 2; h++) {
            armPosO[h].set(armPos[h]);
            Vec3 p = armPos(h);
            armPos[h].set((float) p.x, (float) p.y, (float) p.z);
            // A jump of more than 4 blocks is not interpolated.
            if (armPosO[h].distanceSquared(armPos[h]) > 16 || tickCount <= 1) armPosO[h].set(armPos[h]);
        }
    }

    // ---------- overrides: it does not move, push, fall or despawn ----------

    @Override
    public void travel(Vec3 input) {
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean canDrownInFluidType(FluidType type) {
        return false;
    }

    @Override
    public boolean causeFallDamage(float fall, float mult, DamageSource source) {
        return false;
    }

    @Override
    public boolean isNoGravity() {
        return true;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double dist) {
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return target instanceof Player;
    }

    /** The whole hall, so the creature is never culled while any part of it may be visible. */
    @Override
    public AABB getBoundingBoxForCulling() {
        BlockPos o = centre();
        if (o.equals(BlockPos.ZERO)) return getBoundingBox().inflate(30.0);
        // Shifts hall 0's box so its origin lines up with this centre on X and Z, and moves it by
        // the centre's Y minus 64.
        return SunkenHall.box(0).move(o.getX() - SunkenHall.origin(0).getX(), 0, 0)
            .move(0, o.getY() - 64, o.getZ() - SunkenHall.origin(0).getZ());
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d2) {
        // 200 blocks, scaled by the view scale.
        double d = 200 * getViewScale();
        return d2 < d * d;
    }

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Nullable
    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Nullable
    @Override
    protected SoundEvent getDeathSound() {
        return null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Saves what a reload needs to rebuild the hall; pose, timers, eyes and arms are recreated
        // fresh on load.
        super.addAdditionalSaveData(tag);
        tag.putInt("Hall", k);
        if (bearer != null) tag.putUUID("Bearer", bearer);
        tag.putByte("Mode", mode());
        tag.putInt("ModeAge", (int) modeAge(1));
        tag.putInt("Phase", phase());
        tag.putInt("Layers", layers);
        tag.putInt("FloodTo", floodTo);
        tag.putByte("Cut", entityData.get(DATA_CUT));
        tag.putBoolean("Rewarded", rewarded);
        tag.put("Participants", participants.save());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Participants load before the hall check, so an unbound instance still carries them.
        k = tag.contains("Hall") ? tag.getInt("Hall") : -1;
        bearer = tag.hasUUID("Bearer") ? tag.getUUID("Bearer") : null;
        participants.load(tag.getCompound("Participants"));
        if (k < 0) return; // not bound to a hall: serverTick discards it.
        entityData.set(DATA_CENTRE, SunkenHall.origin(k));
        // Born resets to the load time, so the idle motion restarts.
        entityData.set(DATA_BORN, now());
        entityData.set(DATA_CUT, tag.getByte("Cut"));
        rewarded = tag.getBoolean("Rewarded");
        // Layers have a floor of 2 and the flood goal a floor of the layers.
        layers = Math.max(2, tag.getInt("Layers"));
        floodTo = Math.max(layers, tag.getInt("FloodTo"));
        int phase = Mth.clamp(tag.getInt("Phase"), 1, 3);
        setPhase(phase);
        // The water snaps to the target instead of easing.
        entityData.set(DATA_WATER, (float) surfaceTarget());
        up = REST_UP[phase - 1];
        // Lessers due by the saved phase start fully risen.
        for (int n = 0; n < DreamerShape.LESSERS; n++) riseS[n] = DreamerShape.LESSER[n][11] <= phase ? 1f : 0f;
        armTimers();
        nextLayer = RISE_EVERY;
        byte mode = tag.getByte("Mode");
        if (mode == SLEEP) {
            entityData.set(DATA_MODE, SLEEP);
            // a sleep that already paid out resumes past the reward tick.
            entityData.set(DATA_MODE_AT, now() - (rewarded ? SLEEP_REWARD : 0));
        } else if (mode == WITHDRAW || mode == DROWN) {
            // both resume as a fresh withdrawal.
            entityData.set(DATA_MODE, WITHDRAW);
            // Both resume as a fresh withdrawal.
            entityData.set(DATA_MODE_AT, now());
        } else {
            setMode(FIGHT);
        }
        for (DreamerArm arm : arms) {
            arm.start(mode == FIGHT ? (byte) 0 : (byte) 5);
            arm.place(restGrip(arm), restDir(arm), arm.restPalm());
        }
        // HallBuilder.hold runs as a later server task, not during the read, and only if the
        // entity is still present then.
        if (level() instanceof ServerLevel level) level.getServer().execute(() -> {
            if (!isRemoved()) HallBuilder.hold(level, k);
        });
    }
}
