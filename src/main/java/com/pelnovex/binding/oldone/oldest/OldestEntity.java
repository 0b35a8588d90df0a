/*
 * Runs one sleeping boss per whorl copy as a fight over a sleep gauge. Each server tick dispatches
 * on the synced mode (asleep, waking, fight, ending, withdraw). In the fight, blows taken through
 * hurtPart feed a rise that dial() weighs against the calm from bells, embers, lullabies, held
 * keys and playing chanters. Crossing the brink triggers a start that hurts players, reaching 100
 * wakes it and kills the players in the Round, and driving health down to one begins a sinking
 * ending that hands out rewards. Server state lives in private fields and is mirrored into synced
 * entity data with game-time stamps, so clients work out every age and pose as now() minus a
 * stamp. A static LIVE map registers at most one body per copy, placeParts re-boxes the 43 part
 * entities every tick, and saves store remaining durations that the load rebases on the current
 * game time.
 */
package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.oldone.Participants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import com.pelnovex.binding.backofsky.WhorlSounds;
import java.util.Arrays;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import com.pelnovex.binding.oldone.OldOneTitle;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.block.Blocks;
import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.oldone.OldOneDamage;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.backofsky.kin.EmberLightBlock;
import com.pelnovex.binding.backofsky.kin.SkyKin;
import com.pelnovex.binding.backofsky.kin.SkyKinItems;
import java.util.Collections;
import java.util.Random;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import com.pelnovex.binding.backofsky.WhorlCopies;
import com.pelnovex.binding.oldone.oldest.client.OldestMesh;
import com.pelnovex.binding.backofsky.kin.ChanterEntity;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.ThreefoldDoor;
import com.pelnovex.binding.oldone.OldOne;
import com.pelnovex.binding.oldone.OldOneRecord;
import com.pelnovex.binding.oldone.OldOneRewards;
import com.pelnovex.binding.spoils.SpoilsDamage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import java.util.Collection;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.fluids.FluidType;


/**
 * The Oldest: a sleeping boss built from many parts. It has no physics and does not move on
 * its own; what clients see of it is driven by the synced state.
 */
public class OldestEntity extends Monster {

    /**
     * Mode values stored in DATA_MODE. serverTick, ending checks and the save switch compare
     * against the literals 0 to 4 rather than these names, so the numbers must not be renumbered;
     * info() also indexes its name table with them.
     */
    public static final byte ASLEEP = 0;
    public static final byte WAKING = 1;
    public static final byte FIGHT = 2;
    public static final byte ENDING = 3;
    public static final byte WITHDRAW = 4;
    /**
     * Waking and ending marks in ticks, measured against modeAge. ending() and sunk() use the same
     * numbers as literals (40, 100, 110, 160, 170, 250, 480), so changing a constant alone does
     * not move the event it names.
     */
    public static final int WAKING_TICKS = 160;
    public static final int WAKE_FLINCH = 60;
    public static final int WAKE_TITLE = 80;
    public static final int END_SINK = 40;
    public static final int END_CRACK = 100;
    public static final int END_OPEN = 110;
    public static final int END_REWARD = 160;
    public static final int END_DEEP = 170;
    public static final int END_GONE = 250;
    public static final int ENDING_TICKS = 480;
    /**
     * withdrawing() waits for this many ticks, written there as the literal 60, before it moves
     * players out and settles.
     */
    public static final int WITHDRAW_TICKS = 60;

    /**
     * Beat kinds carried in the z of DATA_BREATH. In radius(), kinds 1 and 6 ease with smoothstep,
     * 3 eases out, 2 and 4 hold at the target, 0 uses the sine rest breath, and 5 falls to the
     * default and stays at its start radius.
     */
    public static final byte B_REST = 0;
    public static final byte B_IN = 1;
    public static final byte B_HOLD = 2;
    public static final byte B_EX = 3;
    public static final byte B_FULL = 4;
    public static final byte B_FROZEN = 5;
    public static final byte B_EASE = 6;

    /**
     * Reflex kinds in DATA_REFLEX. Each odd tell is followed by the even act after it in
     * reflexes(): flinch tell to flinch, start tell to start, turn tell to turn, word tell to
     * word. Kind 9 is the waking that ends in the fight being lost.
     */
    public static final byte R_NONE = 0;
    public static final byte R_FLINCH_TELL = 1;
    public static final byte R_FLINCH = 2;
    public static final byte R_START_TELL = 3;
    public static final byte R_START = 4;
    public static final byte R_TURN_TELL = 5;
    public static final byte R_TURN = 6;
    public static final byte R_WORD_TELL = 7;
    public static final byte R_WORD = 8;
    public static final byte R_WOKE = 9;

    /**
     * Alarm levels returned by alarm(). alarms() tells each level once and re-arms it only after
     * the gauge falls back, and showSleep shows them as stages 3 to 5 of the sleep bar.
     */
    public static final int ALARM_NONE = 0;
    public static final int ALARM_STIRS = 1;
    public static final int ALARM_WAKING = 2;
    public static final int ALARM_WIDE = 3;
    /**
     * Ages at which the flinch, start and word acts hand back to R_NONE. reflexes() compares
     * against the literals 14, 24 and 16 instead of these names.
     */
    public static final int FLINCH_SLAP = 14;
    public static final int START_BLAST = 24;
    public static final int WORD_AFTER = 16;
    /**
     * The two word arguments. 0 gives players levitation then slow falling, 1 puts them to sleep
     * through Drowsy, and timers() alternates between them by lastWord.
     */
    public static final int WEIGHTLESS = 0;
    public static final int SLEEP = 1;

    /**
     * Strike kinds in DATA_STRIKE. strikes() dispatches on the field strike, which mirrors this
     * value on the server. Kind 5 is sent only as a payload kind, for the quake's debris marks.
     */
    public static final byte S_NONE = 0;
    public static final byte S_STARFALL = 1;
    public static final byte S_SWEEP = 2;
    public static final byte S_GAZE = 3;
    public static final byte S_QUAKE = 4;
    /**
     * Arc of the ring sweep in degrees. sweepTick uses the literal 240F for the same value.
     */
    public static final float SWEEP_ARC = 240.0F;
    /**
     * A dropped section is 18° wide, as sectionCells keeps cells within 9° either side of its
     * angle. Its outer edge is QUAKE_R, which sectionCells writes as 32.0.
     */
    public static final float QUAKE_WIDTH = 18.0F;
    public static final double QUAKE_R = 32.0;
    /**
     * The body centre sits BODY_UP blocks above the whorl centre, less sunk() during the ending.
     * SINK_DEEP is the depth sunk() reaches at 250 ticks, and SINK_RADIUS the radius the ending
     * shrinks the body to.
     */
    public static final double BODY_UP = 3.0;
    public static final double REACH = 48.0;
    public static final double SINK_DEEP = 60.0;
    public static final float SINK_RADIUS = 16.2F;
    /**
     * Flat distance from the centre inside which pressOut looks for players caught in the body;
     * pressOut uses the literal 26.5.
     */
    public static final double RIM = 26.5;
    /**
     * Parts per ring. The 24 equator parts are 15° apart, the 12 shoulder parts 30° apart and the
     * 6 upper parts 60° apart, plus one crown: PARTS is 43.
     */
    static final int EQUATOR = 24, SHOULDER = 12, UPPER = 6;
    static final int PARTS = EQUATOR + SHOULDER + UPPER + 1;

    /**
     * RELICS is handed to the reward calls in finish(). ATTENDANT names the max-health modifier
     * stepOut puts on chanters; it is removed before being added, so a reused chanter never
     * carries it twice.
     */
    private static final ResourceLocation RELICS = ResourceLocation.fromNamespaceAndPath("binding", "relics/whorl");
    private static final ResourceLocation ATTENDANT =
            ResourceLocation.fromNamespaceAndPath("binding", "oldest_attendant");

    /** Which copy it is. */
    private static final EntityDataAccessor<Integer> DATA_COPY =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.INT);

    /**
     * Mode and the game time it began. modeAge() derives the age from this pair on both sides, and
     * a load backdates the stamp so the age carries on.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_MODE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    /**
     * Movement 1, 2 or 3. fight() only ever steps it up by one, settle puts it back to 1, and the
     * load clamps it to 1..3.
     */
    private static final EntityDataAccessor<Byte> DATA_MOVEMENT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    /** The sleep meter, synced for the client. */
    private static final EntityDataAccessor<Float> DATA_SLEEP =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.FLOAT);
    /** z carries the breath phase. */
    private static final EntityDataAccessor<Vector3f> DATA_BREATH =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Game time the current beat began. With DATA_BREATH_LEN this gives the 0..1 progress radius()
     * eases by.
     */
    private static final EntityDataAccessor<Long> DATA_BREATH_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    /**
     * Beat length in ticks, at least 1 as setBreath and the load ensure, so the progress division
     * in radius() never divides by zero.
     */
    private static final EntityDataAccessor<Integer> DATA_BREATH_LEN =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.INT);
    /**
     * Current reflex, the time it was armed and its argument. For a turn the argument holds the
     * raw sector in its low three bits and the direction in the value 8.
     */
    private static final EntityDataAccessor<Byte> DATA_REFLEX =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_REFLEX_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Byte> DATA_REFLEX_ARG =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    /** x=the spiral as it stands, y=where it is turning to. Interpolated only inside a turn. */
    private static final EntityDataAccessor<Vector3f> DATA_SPIN =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Sector of the last twitch and when it happened. Clients time the twitch from the stamp; the
     * -1000 default keeps it long past.
     */
    private static final EntityDataAccessor<Byte> DATA_TWITCH =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_TWITCH_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    /**
     * Angle in radians, from atan2 about the centre, that the seethe boils from, and when it
     * began. Setting the stamp back to -1000 is how start, woke, withdraw and the ending cancel
     * its visuals.
     */
    private static final EntityDataAccessor<Float> DATA_SEETHE =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Long> DATA_SEETHE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    /**
     * Raw sector, or -1 for none, and its stamp. The stamp is backdated after a mooring break and
     * on a load, so clients see the raw partway through.
     */
    private static final EntityDataAccessor<Byte> DATA_RAW =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_RAW_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    /**
     * Unit direction of the last hit from the body centre, and its stamp. Clients turn each new
     * stamp into an entry in hits.
     */
    private static final EntityDataAccessor<Vector3f> DATA_HIT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> DATA_HIT_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    /**
     * Packed pipe state for clients. Bits 0 to 5 mark chanters playing, 6 to 11 held keys, and 12
     * to 17 pipes rising; dial() counts the first two groups.
     */
    private static final EntityDataAccessor<Integer> DATA_KEYS =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.INT);
    /**
     * Tear that last choked on an ember and when. The default -1 means no tear.
     */
    private static final EntityDataAccessor<Byte> DATA_CHOKE =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_CHOKE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    /**
     * Strike kind, start time and argument. The argument is the starfall mark count, the packed
     * sweep, the gaze eye or the quake section count.
     */
    private static final EntityDataAccessor<Byte> DATA_STRIKE =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_STRIKE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_STRIKE_ARG =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.INT);
    /**
     * Where the gaze is aimed, relative to centre(), so it stays small and the same on every copy.
     */
    private static final EntityDataAccessor<Vector3f> DATA_GAZE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Game time the chant's music counts from. enterMovement sets it to the next bar, and it is
     * only read from movement 2 on.
     */
    private static final EntityDataAccessor<Long> DATA_MUSIC_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);

    /**
     * Every stamp starts at -1000 (or 0), so each effect age begins long past its end and clients
     * show nothing until the server sets it. DATA_COPY -1 marks a body not yet placed.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_COPY, -1);
        builder.define(DATA_MODE, ASLEEP);
        builder.define(DATA_MODE_AT, 0L);
        builder.define(DATA_MOVEMENT, (byte) 1);
        // Matches the field sleep's start value, so a client sees the same gauge before the first
        // sync arrives.
        builder.define(DATA_SLEEP, 25f);
        builder.define(DATA_BREATH, new Vector3f(22f, 22f, 0f));
        builder.define(DATA_BREATH_AT, 0L);
        builder.define(DATA_BREATH_LEN, 1);
        builder.define(DATA_REFLEX, R_NONE);
        builder.define(DATA_REFLEX_AT, -1000L);
        builder.define(DATA_REFLEX_ARG, (byte) 0);
        builder.define(DATA_SPIN, new Vector3f());
        builder.define(DATA_TWITCH, (byte) 0);
        builder.define(DATA_TWITCH_AT, -1000L);
        builder.define(DATA_SEETHE, 0f);
        builder.define(DATA_SEETHE_AT, -1000L);
        builder.define(DATA_RAW, (byte) -1);
        builder.define(DATA_RAW_AT, -1000L);
        // Hit direction defaults to straight north with a stamp long past, so clientTick adds no
        // hit for it.
        builder.define(DATA_HIT, new Vector3f(0, 0, -1));
        builder.define(DATA_HIT_AT, -1000L);
        builder.define(DATA_KEYS, 0);
        builder.define(DATA_CHOKE, (byte) -1);
        builder.define(DATA_CHOKE_AT, -1000L);
        builder.define(DATA_STRIKE, S_NONE);
        builder.define(DATA_STRIKE_AT, -1000L);
        builder.define(DATA_STRIKE_ARG, 0);
        // The gaze aim starts 30 above the centre, over the body, before any gaze sets it.
        builder.define(DATA_GAZE_AT, new Vector3f(0, 30, 0));
        builder.define(DATA_MUSIC_AT, 0L);
    }

    /** Live bodies, by copy. */
    private static final Map<Integer, OldestEntity> LIVE = new HashMap<>();

    /**
     * One part entity per segment. The constructor fills it in ring order: equator, shoulder,
     * upper, then the crown last.
     */
    private final OldestPart[] parts = new OldestPart[PARTS];

    /**
     * Who is near and who took part. count() refreshes it every 20 ticks, and hurtBy marks players
     * who acted on the fight.
     */
    private final Participants participants = new Participants(48.0, 600);

    /**
     * Health bar. updateBars sets its progress and which players see it, and enterMovement renames
     * it for the movement.
     */
    private final ServerBossEvent bar = new ServerBossEvent(
            barName(1), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_20);

    /**
     * Sleep gauge bar. showSleep renames and recolours it only when its stage changes, and sets
     * its progress every call.
     */
    private final ServerBossEvent sleepBar = new ServerBossEvent(
            sleepName(0), BossEvent.BossBarColor.WHITE,
            BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Server copy index. It is -1 until place() or a load sets it; serverTick discards a body
     * still at -1, and placeParts skips it.
     */
    private int copy = -1;
    /**
     * The player who opened the Door. They get the extra reward in finish(), and it is null when
     * they logged out before the wake.
     */
    @Nullable private UUID opener;
    /**
     * Up to three players who set the Door. wake() pads missing slots with null, and finish() adds
     * the non-null ones to the rewarded set.
     */
    private final UUID[] setters = new UUID[3];
    private final Set<UUID> party = new LinkedHashSet<>();
    /**
     * The sleep gauge, 0 to 100. It is held at floor or above in movement III and pinned at 100
     * once reached. dial() is its only regular writer; forceSleep, settle and lost also set it.
     */
    private float sleep = 25.0F;
    /**
     * Lowest the gauge may fall in movement III. enterMovement sets it, dial() lets it creep up to
     * floorMost, and settle clears it.
     */
    private float floor;
    /**
     * Number of starts that landed this fight. everStarted records whether any start landed at
     * all, and gates the sound-asleep advancement in finish().
     */
    private int starts;
    private boolean everStarted;
    /**
     * Highest alarm level already told. alarms() lowers it only once the gauge is 6 below a zone.
     */
    private int alarmTold;
    /**
     * Whether the next crossing of brinkAt triggers a start. start() clears it and dial() sets it
     * again below startRearm.
     */
    private boolean startArmed = true;
    private boolean woke;
    /**
     * Rise and fall totals of the last whole second, shown by info(). The *Now fields hold this
     * tick's amounts and are reset at the top of serverTick.
     */
    private float riseLast;
    private float fallLast;
    private float riseNow;
    private float fallNow;
    /**
     * This tick's felt health loss and stir from hurtPart. dial() turns them into riseNow, and
     * fight() zeroes them after the dial.
     */
    private float lostNow;
    private float stirNow;
    /**
     * Calm waiting to be applied, from bells, embers, the blinded gaze and lullabies, which happen
     * outside the tick. dial() adds it to fallNow once, then clears it.
     */
    private float pendingFall;
    /**
     * Band last seen by dial(), and when a band change was last told, to space the messages out.
     */
    private int lastBand;
    private long bandToldAt = -1000L;
    /**
     * Server copy of the beat. It is saved as is; its synced form may differ after a load, where
     * kind 5 is sent as 4.
     */
    private byte beat = 0;
    private int beatAge;
    private int beatLen = 1;
    private float beatFrom = 22.0F;
    private float beatTo = 22.0F;
    /**
     * Server side of the reflex. reflexes() counts reflexAge up by one per tick, so acts fire on
     * exact ages rather than from the synced stamp.
     */
    private byte reflex = 0;
    private int reflexAge;
    private int reflexArg;
    /**
     * Felt damage per sector. aches() fades it each tick, twitches a sector near its mark and
     * flinches it at the mark.
     */
    private final float[] ache = new float[6];
    private final boolean[] twitched = new boolean[6];
    /**
     * Raw sector, ticks it has left, and the last raw sector, which turnTell avoids picking twice
     * in a row.
     */
    private int rawSector = -1;
    private int rawLeft;
    private int lastRaw = -1;
    /**
     * Body spin in radians on the server. It only changes at the end of a turn or when settleSpin
     * freezes a turn partway.
     */
    private float spin;
    /**
     * Countdowns and state for turns and words. wordGap is the least time between two words,
     * whatever wordIn says.
     */
    private int turnIn;
    private int wordIn;
    private int wordGap;
    private int lastWord = 1;
    /**
     * Flags that make the next word due at once: on entering the surfacing band in III, and on
     * entering III itself.
     */
    private boolean wordOnSurfacing;
    private boolean firstWord;
    /**
     * Per pipe: the chanter's UUID, the rising countdown, and who holds the key until which game
     * time. Each array is indexed by pipe 0..5.
     */
    private final UUID[] chanters = new UUID[6];
    /**
     * Rising above 0 counts down to the chanter stepping out, 0 means idle, and -1 means waiting
     * until the key is no longer held.
     */
    private final int[] rising = new int[6];
    private final UUID[] keeper = new UUID[6];
    private final long[] keptUntil = new long[6];
    /**
     * Countdowns for raising chanters and for the next seethe; each is reset when it fires.
     */
    private int remanIn;
    private int welterIn;
    /**
     * Ticks left in the current seethe, or -1 for none. seetheMark is the player the welter will
     * hunt.
     */
    private int seetheLeft = -1;
    @Nullable private UUID seetheMark;
    private final List<UUID> welters = new ArrayList<>();
    /**
     * Ticks until another lullaby counts. serverTick counts it down in every mode.
     */
    private int lullabyCool;
    private final ChanterDefense defense = new ChanterDefense(this);
    /**
     * Each pipe's chanter as it stood last tick, at home and playing, so a loss is judged by where
     * it was before it vanished.
     */
    private final boolean[] wasHome = new boolean[6];
    private final boolean[] wasPlaying = new boolean[6];
    /**
     * Ticks counted with no one near. count() adds 20 per call and withdraws the body once this
     * reaches the tuned limit.
     */
    private int alone;
    /**
     * Size of the fight from participants, at least as used here. It scales chanter and mooring
     * health, damage sharing, starfall and quake marks, and welter counts.
     */
    private int fighting = 1;
    /**
     * Players already rewarded, so finish() rewards each at most once and a save keeps it that
     * way.
     */
    private final Set<UUID> rewarded = new HashSet<>();
    /**
     * Per damage source: the game time and float bits of what was last dealt. hurtPart uses it to
     * let a quick repeat hit deal only its excess.
     */
    private final Map<UUID, long[]> struck = new HashMap<>();
    /**
     * Hint bookkeeping keyed by "uuid/what", holding the game time told. wake() clears it so each
     * fight hints afresh.
     */
    private final Map<String, Long> told = new HashMap<>();
    /**
     * Players near at the last count, so greetings go only to arrivals.
     */
    private final Set<UUID> inside = new HashSet<>();
    /**
     * Public switch that stops turns, words, flinches, strikes, starts and woke from beginning;
     * running timers keep counting.
     */
    public boolean paused;
    /**
     * Game time each bell is ready again, and the charge last written to each bell block; 4 means
     * ready.
     */
    private final long[] bellReady = new long[4];
    private final int[] bellShown = {4, 4, 4, 4};
    /**
     * Per mooring slot: bearing, damage taken, whether it stands, when it grew, and its entity's
     * UUID.
     */
    private final float[] mooringAt = new float[3];
    private final float[] mooringTaken = new float[3];
    private final boolean[] mooringUp = new boolean[3];
    private final long[] mooringGrow = new long[3];
    private final UUID[] mooringId = new UUID[3];
    /**
     * Game time before which an ember cannot choke another tear.
     */
    private long chokeReady;
    /**
     * Reach meters per player, made on first entry into the domain and dropped once drained or
     * gone.
     */
    private final Map<UUID, Hold> holds = new HashMap<>();
    /**
     * Client-smoothed gauge and spin with their previous-tick values, for interpolating in
     * rendering.
     */
    public float sleepShown;
    public float sleepShownO;
    public float spinShown;
    public float spinShownO;

    /**
     * Parts are built before the id block is reserved, because the setId override numbers every
     * part from the body's id.
     */
    public OldestEntity(EntityType<? extends OldestEntity> type, Level level) {
        super(type, level);
        int n = 0;
        // Equator, shoulder and upper rings, then one last single part.
        for (int k = 0; k < EQUATOR; k++)
            this.parts[n++] = new OldestPart(this, 0, sectorOf(7.5 + 15.0 * k), 7.5 + 15.0 * k);
        // Shoulder parts sit at 15° + 30°k so each falls between two equator parts. Upper parts
        // sit at 60°k, on sector centres: k=1 gives 60° and sectorOf(60) = 1.
        for (int k = 0; k < SHOULDER; k++)
            this.parts[n++] = new OldestPart(this, 1, sectorOf(15.0 + 30.0 * k), 15.0 + 30.0 * k);
        for (int k = 0; k < UPPER; k++)
            this.parts[n++] = new OldestPart(this, 2, sectorOf(60.0 * k), 60.0 * k);
        // The crown gets sector -1, so hurtPart falls back to the attacker's position to find a
        // sector for blows on it.
        this.parts[n] = new OldestPart(this, 3, -1, 0);
        // Reserve one id block for the body and all of its parts.
        int base = ENTITY_COUNTER.getAndAdd(this.parts.length + 1);
        // Through the override, setId also gives the parts the ids straight after the body's.
        this.setId(base + 1);
        // With no physics and no gravity the body never moves on its own; moveHome sets its
        // position every server tick.
        noPhysics = true;
        setNoGravity(true);
        setPersistenceRequired();
        // HeldLook keeps the mob's own look logic from turning the body, so spin stays under the
        // reflexes' control.
        this.lookControl = new HeldLook();
        // The body drops no experience; rewards come only from finish().
        xpReward = 0;
        // Both bars are visible from the start, but they show only for players updateBars adds.
        bar.setVisible(true);
        sleepBar.setVisible(true);
    }

    /**
     * Movement speed 0 and full knockback resistance keep the mob still. Max health comes from the
     * default tuning, so changing the tuning at runtime does not change this attribute.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, OldestTuning.DEFAULT.health())
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    /** A look control that never turns the body. */
    private class HeldLook extends LookControl {
        HeldLook() {
            super(OldestEntity.this);
        }

        @Override
        public void tick() {}
    }

    /**
     * The private copy and DATA_COPY must both be set before moveHome, because centre() reads the
     * synced copy. The entity is added to the level last, so onAddedToLevel already sees a copy
     * and registers it in LIVE.
     */
    static OldestEntity place(ServerLevel realm, int copy) {
        OldestEntity o = new OldestEntity(OldestEntities.OLDEST.get(), realm);
        o.copy = copy;
        o.entityData.set(DATA_COPY, copy);
        // The mode is stamped at the realm's current time, so the sleep starts at age 0.
        o.setModeRaw(ASLEEP, realm.getGameTime());
        o.moveHome();
        o.setHealth(o.getMaxHealth());
        // Starts on the rest breath, kind 0 from 22 to 22, matching the synced defaults.
        o.setBreath(B_REST, 22.0F, 22.0F, 1);
        // Both the field and the synced gauge take the tuned starting value.
        o.sleep = OldestTuning.get().sleepStart();
        o.entityData.set(DATA_SLEEP, o.sleep);
        realm.addFreshEntity(o);
        return o;
    }

    private void moveHome() {
        // The entity's own position sits one block under the body centre; while sunk() is 0 that
        // is two blocks above the whorl centre.
        Vec3 b = bodyCentre(0.0F);
        moveTo(b.x, b.y - 1.0, b.z, 0.0F, 0.0F);
    }

    @Nullable
    public static OldestEntity in(int copy) {
        // A body that has been removed but not yet taken out of LIVE is treated as absent.
        OldestEntity o = LIVE.get(copy);
        return o != null && !o.isRemoved() ? o : null;
    }

    /**
     * Builds a new list each call, skipping removed bodies, so callers may keep or change it.
     */
    public static List<OldestEntity> all() {
        List<OldestEntity> list = new ArrayList<>();
        for (OldestEntity o : LIVE.values()) {
            if (!o.isRemoved()) {
                list.add(o);
            }
        }
        return list;
    }

    /**
     * Only forgets the registrations; bodies still in a level put themselves back on their next
     * server tick.
     */
    public static void clearAll() {
        LIVE.clear();
    }

    public int copy() {
        // Read from synced data, so it also works on clients, where the private copy field is
        // never set.
        return entityData.get(DATA_COPY);
    }

    /**
     * Per-player reach state. meter fills and drains, sent is the last fraction sent to the HUD,
     * hitIn counts down to the next hurt, and told marks the one warning.
     */
    private static final class Hold {
        float meter;
        float sent;
        int hitIn;
        boolean told;
    }

    /**
     * Client-only list of recent hits for rendering; clientTick keeps at most 8, each up to 40
     * ticks old.
     */
    public final List<Hit> hits = new ArrayList<>();

    public record Hit(float x, float y, float z, long at) {}

    /**
     * Stamp of the last DATA_HIT_AT seen on the client, so each hit is added once.
     */
    private long hitSeen = -1L;
    /**
     * Running totals of the current second. serverTick moves them into riseLast and fallLast every
     * 20 ticks.
     */
    private float riseSecond;
    private float fallSecond;

    public Participants participants() {
        return participants;
    }

    @Nullable
    public UUID opener() {
        return opener;
    }

    /**
     * Game time, not tickCount, so both sides reach the same ages from the synced stamps.
     */
    public long now() {
        return level().getGameTime();
    }

    public byte mode() {
        return entityData.get(DATA_MODE);
    }

    /**
     * Adds the partial tick so client animations run smoothly between ticks.
     */
    public float modeAge(float partialTick) {
        return now() - entityData.get(DATA_MODE_AT) + partialTick;
    }

    private void setMode(byte mode) {
        setModeRaw(mode, now());
    }

    /**
     * Takes the stamp explicitly, so place() and the load can set a mode at a chosen time.
     */
    private void setModeRaw(byte mode, long at) {
        entityData.set(DATA_MODE, mode);
        entityData.set(DATA_MODE_AT, at);
    }

    public int movement() {
        return entityData.get(DATA_MOVEMENT);
    }

    /** The synced sleep meter. */
    public float sleepNow() {
        return entityData.get(DATA_SLEEP);
    }

    public static int band(float sleep) {
        OldestTuning t = OldestTuning.get();
        // Band 0 is below restless(), 1 is from restless() up to surfacing(), and 2 above. With
        // thresholds 40 and 70, a gauge of 55 is band 1.
        return sleep < t.restless() ? 0 : sleep < t.surfacing() ? 1 : 2;
    }

    public byte reflex() {
        return entityData.get(DATA_REFLEX);
    }

    public float reflexAge(float partialTick) {
        return now() - entityData.get(DATA_REFLEX_AT) + partialTick;
    }

    public int reflexArg() {
        return entityData.get(DATA_REFLEX_ARG);
    }

    public int twitchSector() {
        return entityData.get(DATA_TWITCH);
    }

    public float twitchAge(float partialTick) {
        return now() - entityData.get(DATA_TWITCH_AT) + partialTick;
    }

    public float seetheTheta() {
        return entityData.get(DATA_SEETHE);
    }

    public float seetheAge(float partialTick) {
        return now() - entityData.get(DATA_SEETHE_AT) + partialTick;
    }

    public int rawSide() {
        return entityData.get(DATA_RAW);
    }

    public float rawAge(float partialTick) {
        return now() - entityData.get(DATA_RAW_AT) + partialTick;
    }

    public int keysMask() {
        return entityData.get(DATA_KEYS);
    }

    public long musicAt() {
        return entityData.get(DATA_MUSIC_AT);
    }

    public byte beat() {
        // The kind travels as a float in the vector's z, so it is rounded back to a byte.
        return (byte) Math.round(entityData.get(DATA_BREATH).z);
    }

    public float beatAge(float partialTick) {
        return now() - entityData.get(DATA_BREATH_AT) + partialTick;
    }

    /**
     * Never below 1, because setBreath and the load clamp it.
     */
    public int beatLength() {
        return entityData.get(DATA_BREATH_LEN);
    }

    /**
     * Its yaw right now, held still except inside a turn: the tell moves it a little, then the
     * turn eases the rest of the way into place.
     */
    public float spin(float partialTick) {
        // x is the spin as it stands and y the target. Outside a turn y is returned, and
        // settleSpin and turnDone keep x and y equal there.
        Vector3f s = entityData.get(DATA_SPIN);
        byte r = reflex();
        OldestTuning t = OldestTuning.get();
        // During the tell the body leans linearly through 6% of the turn.
        if (r == R_TURN_TELL) {
            return s.x + (s.y - s.x) * 0.06f *
                    Mth.clamp(reflexAge(partialTick) / t.turnTell(), 0f, 1f);
        }
        if (r == R_TURN) {
            float f = Mth.clamp(reflexAge(partialTick) / t.turnRoll(), 0f, 1f);
            // The roll smoothsteps from 6% to 100%. Halfway through, f = 0.5 gives 0.06 + 0.94 ×
            // 0.5 = 0.53 of the way.
            return s.x + (s.y - s.x) * (0.06f + 0.94f * f * f * (3f - 2f * f));
        }
        return s.y;
    }

    /** The centre of this copy's whorl, on its block. */
    public Vec3 centre() {
        // An unplaced body (copy -1) is treated as copy 0, so it still has a position for its
        // parts and sounds.
        BlockPos c = WhorlLayout.centre(Math.max(0, copy()));
        return new Vec3(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
    }

    /** Where the body sits this frame: raised above the centre, less how far it has sunk. */
    public Vec3 bodyCentre(float partialTick) {
        // Every body-relative position (breath, eyes, tears, parts) is built on this, so it sinks
        // with the body during the ending.
        return centre().add(0, BODY_UP - sunk(partialTick), 0);
    }   // totals in the current second
    /** Whether the wall sections are lowered. */
    private boolean sectionsDown;

    /**
     * How far the body has sunk during the ending, in blocks: 0 for the first 40 ticks,
     * then eased down to 18, a slow 2 more, then accelerating to 60 at 250 ticks.
     */
    public double sunk(float t) {
        // Compares the mode with 3, the ending, as a literal.
        if (mode() != 3) {
            return 0.0;
        }
        // A worked example: at age 75, stage one gives 18 × smooth(35 / 70) = 9 blocks.
        double s = modeAge(t);
        if (s < 40.0) {
            return 0.0;
        }
        if (s < 110.0) {
            // At age 110 this reaches 18, which is where the next stage starts, so the descent has
            // no jump.
            return 18.0 * smooth((s - 40.0) / 70.0);
        }
        if (s < 170.0) {
            // Two blocks over 60 ticks, reaching 20 at age 170.
            return 18.0 + 2.0 * (s - 110.0) / 60.0;
        }
        if (s < 250.0) {
            // Quadratic speed-up: at age 210, u = 0.5 gives 20 + 40 × 0.25 = 30, and at 250 it
            // gives 60.
            double u = (s - 170.0) / 80.0;
            return 20.0 + 40.0 * u * u;
        }
        return 60.0;
    }

    /**
     * The live body radius: rest when no beat, else the synced beat curve.
     */
    public float radius(float t) {
        // The beat kind is the rounded z; x is the radius it starts from and y the radius it goes
        // to.
        Vector3f b = entityData.get(DATA_BREATH);
        byte curve = (byte) Math.round(b.z);
        if (curve == 0) {
            return restRadius(now() + t);
        }
        // Progress is the beat age over its length, clamped, so a beat past its end holds its
        // final radius.
        float k = Mth.clamp((beatAge(t)) / Math.max(1, beatLength()), 0f, 1f);
        return switch (curve) {
            case 1 -> b.x + (b.y - b.x) * (float) smooth(k);
            // Ease-out: at k = 0.5 the exhale is 1 − 0.25 = 0.75 of the way.
            case 3 -> b.x + (b.y - b.x) * (1f - (1f - k) * (1f - k));
            case 2, 4 -> b.y;
            case 6 -> b.x + (b.y - b.x) * (float) smooth(k);
            // Kind 5, the frozen breath, holds its start radius, which start, woke and the ending
            // set to the radius of that moment.
            default -> b.x;
        };
    }

    /** The gentle rest breath. */
    public static float restRadius(double tick) {
        // A sine of ±1.2 blocks about radiusRest with a period of 260 ticks, from absolute time,
        // so every viewer sees the same phase.
        return OldestTuning.get().radiusRest() + 1.2f
                * (float) Math.sin(tick * Math.PI * 2.0 / 260.0);
    }

    /** Classic smoothstep easing. */
    private static double smooth(double x) {
        // Clamping first keeps callers that pass out-of-range progress from overshooting.
        x = Mth.clamp(x, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * One of six 60° sectors; sector 0 is centred on north (-Z), the rest follow clockwise.
     */
    public static int sectorOf(double degrees) {
        // Adding 30 centres each sector on a multiple of 60°. 355° gives floor(385 / 60) = 6,
        // wrapped to 0; −45° gives floor(−0.25) = −1, wrapped to 5.
        return Math.floorMod((int) Math.floor((degrees + 30.0) / 60.0), 6);
    }

    public static Vec3 sectorDir(int sector) {
        // Sector 0 points to −Z and the angle grows toward +X. Sector 1 gives (0.87, 0, −0.5).
        double a = Math.toRadians(60.0 * sector);
        return new Vec3(Math.sin(a), 0.0, -Math.cos(a));
    }

    /** Which sector a point is in, about the centre. */
    public int sectorAt(Vec3 p) {
        Vec3 c = centre();
        // atan2(dx, −dz) uses the same zero and turning as sectorDir, so a point straight north of
        // the centre is sector 0.
        return sectorOf(Math.toDegrees(Math.atan2(p.x - c.x, -(p.z - c.z))));
    }

    /** Horizontal distance from the centre. */
    public double flat(Vec3 p) {
        // Ignores height, so players above or below the ring still get the bearing-based rules.
        Vec3 c = centre();
        double dx = p.x - c.x, dz = p.z - c.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Whether an entity stands in the moat: in the ring between 15.5 and 26.8 blocks out,
     * below the centre's level.
     */
    public boolean inMoat(Entity e) {
        double d = flat(e.position());
        double dy = e.getY() - centre().y;
        // The moat is 15.5 < d < 26.8 flat and between 7 and 0.5 blocks below centre y. A player
        // 20 out and 3 down is in the moat; one 27 out is not.
        return d > 15.5 && d < 26.8 && dy < -0.5 && dy > -7.0;
    }

    /** Players within reach of the centre. */
    List<ServerPlayer> within(ServerLevel level, double reach) {
        // Compares squared distances with a strict less-than, so a player exactly at reach is left
        // out.
        List<ServerPlayer> out = new ArrayList<>();
        Vec3 c = centre();
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(c) < reach * reach) {
                out.add(p);
            }
        }
        return out;
    }

    List<ServerPlayer> watching(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        // Players near the doorway stair count as watching even while outside the 70-block sphere
        // around the centre.
        Vec3 stair = Vec3.atBottomCenterOf(WhorlLayout.doorway(copy()));
        Vec3 c = centre();
        for (ServerPlayer p : level.players()) {
            // A player within 70 of the centre, or within 64 of the stair foot, is watching.
            if (p.distanceToSqr(c) < 70 * 70 || p.distanceToSqr(stair) < 64 * 64) {
                out.add(p);
            }
        }
        return out;
    }

    /** Players on THIS body's copy. */
    List<ServerPlayer> inCopy(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            // Chooses by the copy that the player's block lies in, not by distance, so it reaches
            // players anywhere in this copy.
            if (WhorlLayout.copyAt(p.blockPosition()) == copy()) {
                out.add(p);
            }
        }
        return out;
    }

    // ---- lifecycle ----

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // One live body per copy: a spare is discarded on its first server tick.
        if (!level().isClientSide && copy >= 0) {
            // A seat held by a body that is already removed counts as free, so a reloaded body can
            // take it.
            OldestEntity other = LIVE.get(copy);
            if (other == null || other.isRemoved()) {
                LIVE.put(copy, this);
            }
        }
    }

    @Override
    public void onRemovedFromLevel() {
        // Frees the seat only when this body holds it, so removing a discarded spare leaves the
        // live body registered.
        super.onRemovedFromLevel();
        if (!level().isClientSide) {
            if (LIVE.get(copy) == this) {
                LIVE.remove(copy);
            }
            // Bar viewers are dropped here, since the body may be unloaded rather than killed.
            bar.removeAllPlayers();
            sleepBar.removeAllPlayers();
            if (level() instanceof ServerLevel sl) {
                // Defending chanters let go of whatever the defense holds.
                defense.unreelAll(sl);
            }
        }
    }

    @Override
    public void tick() {
        // The Monster tick runs first; movement is a no-op through travel(), and the look control
        // does nothing.
        super.tick();
        if (level() instanceof ServerLevel sl) {
            // An earlier tick or a callback may have removed it, so server logic is skipped then.
            if (!isRemoved()) {
                serverTick(sl);
            }
        } else {
            // Clients only smooth the gauge and spin and collect hits; all game rules run on the
            // server.
            clientTick();
        }
        if (!isRemoved()) {
            // Parts are placed on both sides every tick, so clients' hit boxes follow the breath
            // and the sinking.
            placeParts();
        }
    }

    private void serverTick(ServerLevel level) {
        // Reclaims the seat when LIVE has no entry for this copy, as after clearAll, and discards
        // the body when another one holds the seat or the copy is unset.
        if (copy < 0 || LIVE.get(copy) != this) {
            if (copy < 0 || LIVE.get(copy) != null) {
                // Another body of this copy already holds the seat.
                discard();
                return;
            }
            LIVE.put(copy, this);
        }
        // Cleared before the mode runs, because chanterCut (in keys) and dial() add to them during
        // this tick.
        fallNow = 0f;
        riseNow = 0f;
        switch (mode()) {
            case 0 -> asleep(level);
            case 1 -> waking(level);
            case 2 -> fight(level);
            case 3 -> ending(level);
            case 4 -> withdrawing(level);
            // An unknown mode value falls back to asleep.
            default -> setMode((byte) 0);
        }
        // The ending discards the body at age 480, and nothing after that may run on it.
        if (isRemoved()) {
            return;
        }

        // Pins the position back under the body each tick, since nothing else moves it.
        moveHome();
        // Dropped sections are raised as soon as the mode leaves the fight, for example after a
        // withdraw or the start of the ending.
        if (sectionsDown && mode() != 2) {
            raiseSections(level);
        }
        // Vents work in every mode except the ending, so players can still use them while it
        // sleeps.
        vents(level);
        // The bells' charge display updates every half second.
        if (tickCount % 10 == 3) {
            bells(level);
        }
        // Players inside the body are pushed out four times a second, only during the fight.
        if (mode() == 2 && tickCount % 5 == 0) {
            pressOut(level);
        }

        if (lullabyCool > 0) {
            lullabyCool--;
        }
        if (tickCount % 20 == 0) {   // settle the one-second totals
            riseLast = riseSecond;
            fallLast = fallSecond;
            fallSecond = riseSecond = 0f;
        }
        // Added after the possible reset, so the totals moved into riseLast and fallLast cover 20
        // ticks.
        riseSecond += riseNow;
        fallSecond += fallNow;
    }

    // ---- the modes ----

    /**
     * Wakes the sleeper for a fight: it records who opened and set the Door, holds the Round and
     * starts the WAKING_TICKS of the waking. The opener is null when they have logged out.
     */
    void wake(ServerLevel level, @Nullable ServerPlayer opener, List<ServerPlayer> party, UUID[] setters) {
        // Wakes only from asleep; a repeated call during waking or the fight does nothing.
        if (mode() != 0) {
            return;
        }
        // The opener is kept by UUID only, so rewards can still reach them if they are offline
        // later.
        this.opener = opener == null ? null : opener.getUUID();
        this.party.clear();
        for (ServerPlayer p : party) {
            this.party.add(p.getUUID());
        }
        // Missing setter slots become null and extras beyond three are dropped.
        for (int i = 0; i < this.setters.length; i++) {
            this.setters[i] = i < setters.length ? setters[i] : null;
        }
        // A new fight tells its hints afresh, and its timers start as on a new body.
        told.clear();
        // Timers start at 0, so timers() finds turns and words due as soon as their movement
        // allows.
        alone = 0;
        turnIn = wordIn = wordGap = welterIn = remanIn = 0;
        // lastWord 1 makes the first word the lift, because timers() picks the other one.
        lastWord = 1;
        firstWord = wordOnSurfacing = false;
        // −1 means no strike is scheduled; enterMovement schedules the first quake and strike
        // timers.
        starfallIn = sweepIn = gazeIn = quakeIn = -1;
        setMode(WAKING);
        OldestRecord record = OldestRecord.get(level.getServer());
        // Opens a new round in the record and marks it as a fight; settle later marks it ready and
        // finish() marks it won.
        record.setState(record.begin(copy), OldestRecord.State.FIGHT);
        // Holds the Round for the fight. The ending's final tick and settle release it with false.
        RoundBuilder.hold(level, copy, true);
        Vec3 b = bodyCentre(0.0F);
        level.playSound(null, b.x, b.y, b.z, OldestSounds.WAKE.get(), SoundSource.HOSTILE, 16.0F, 1.0F);
        // Tells clients near the body that the waking has begun and lasts WAKING_TICKS.
        OldestMomentPayload.send(within(level, 64.0), OldestMomentPayload.WAKING, WAKING_TICKS, 0);
    }

    /** Asleep: the chanters rise from their pipes and play it to sleep. */
    private void asleep(ServerLevel level) {
        // keys with fight false never cuts a missing chanter, so chanters may come and go while it
        // sleeps.
        keys(level, false);
        upkeep(level);
    }

    /**
     * The waking: motes drift up in its draft until the flinch at WAKE_FLINCH, the title comes at
     * WAKE_TITLE, and after WAKING_TICKS the fight begins with its moorings.
     */
    private void waking(ServerLevel level) {
        // Age as a whole number, so the exact-tick checks below fire once each.
        int age = (int) modeAge(0.0F);
        keys(level, false);
        upkeep(level);
        if (tickCount % 20 == 0) {
            // Counts once a second but cannot withdraw during the waking.
            count(level, false);
        }
        // The draft strengthens from 1 to 4 before the flinch.
        if (age < WAKE_FLINCH && age % 2 == 0) {
            // Only on even ages, 30 bursts in all; the draft goes from 1 at age 0 to 4 from age
            // 45.
            drift(level, 1 + age / 15);
        }
        if (age == WAKE_FLINCH) {
            Vec3 b = bodyCentre(0.0F);
            level.playSound(null, b.x, b.y, b.z, OldestSounds.WAKE_SWELL.get(), SoundSource.HOSTILE, 14.0F, 1.0F);
            // Shakes players within 90 blocks of the body at strength 0.8.
            shake(level, b, 0.8F, 90.0);
            dust(level, 30);
        }
        if (age == WAKE_TITLE) {
            titleCard(within(level, 64.0), movement(), 10, 60, 25);
        }
        // At WAKING_TICKS the fight begins, and growMoorings tells players near it the
        // first-moorings message because movement is still 1.
        if (age >= WAKING_TICKS) {
            setMode(FIGHT);
            growMoorings(level);
        }
    }

    /** The fight, tick by tick: the count, the movements, the keys, the breath, and the dial. */
    private void fight(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        if (tickCount % 20 == 0) {
            count(level, true);
            // The count may have withdrawn it.
            if (mode() != 2) {
                return;
            }
        }
        // Movements follow the health down one step at a time: II below movementII of the most,
        // III below movementIII.
        float health = getHealth() / getMaxHealth();
        if (movement() == 1 && health < t.movementII()) {
            // Stepping only from the movement below means one heavy blow that drops health past
            // both thresholds enters III on a following tick.
            enterMovement(level, 2);
        } else if (movement() == 2 && health < t.movementIII()) {
            enterMovement(level, 3);
        }
        // With fight true, a chanter missing past tick 100 counts as lost and feeds the rise.
        keys(level, true);
        // The defense acts before the reflexes, so chanters react in the same tick as the body.
        defense.tick(level);
        // Reach meters run even while a reflex plays.
        domain(level);
        reflexes(level);
        // The woke reflex ends in the fight being lost, and nothing more of it runs.
        if (mode() != 2) {
            return;
        }
        // Breathing is skipped inside breathe() itself during a start or woke.
        breathe(level);
        aches(level);
        // While paused it starts no turn or word of its own.
        if (!paused) {
            // timers() only starts new things; reflexes already running go on while paused.
            timers(level);
        }
        // Strikes run after the reflexes, so a start or woke that began this tick has already
        // ended any strike.
        strikes(level);
        seethe(level);
        upkeep(level);
        if (tickCount % 20 == 0) {
            // Mooring damage is read back once a second, and missing moorings are placed again.
            tendMoorings(level);
        }
        // The dial runs last, so it sees every rise and fall added earlier in this tick.
        dial(level);
        // The dial has taken this tick's blows into the rise.
        lostNow = 0.0F;
        stirNow = 0.0F;
        // A raw side lasts rawLeft ticks.
        if (rawLeft > 0 && --rawLeft == 0) {
            // Also clears the synced raw so clients stop showing it.
            rawSector = -1;
            entityData.set(DATA_RAW, (byte) -1);
        }
    }

    /**
     * Moves players caught inside the body out to 28 blocks from the centre, along their own bearing.
     */
    private void pressOut(ServerLevel level) {
        Vec3 c = centre();
        Vec3 body = bodyCentre(1f);
        double rad = radius(1f);
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || p.isCreative()) {
                continue;
            }
            double dx = p.getX() - c.x, dz = p.getZ() - c.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Only within the rim (26.5 blocks flat) and only at heights the body spans.
            if (d > 26.5) {
                continue;
            }
            double dy = (p.getY() + p.getBbHeight() * 0.5) - body.y;
            if (Math.abs(dy) >= rad) {
                continue;   // above or below the body
            }
            // bellyAt is the body's horizontal radius at the player's height. With radius 22 and
            // dy 0 it is 22, so a player closer than 17 blocks flat is moved out.
            double bellyAt = Math.sqrt(rad * rad - dy * dy);
            if (d >= bellyAt - 5.0) {
                continue;   // already outside the body
            }
            // A player exactly on the axis has no bearing and is sent toward +Z.
            double ox = d < 0.001 ? 0.0 : dx / d, oz = d < 0.001 ? 1.0 : dz / d;
            // The landing y is the centre's level, which puts them on the ring floor at 28 blocks.
            p.teleportTo(level, c.x + ox * 28.0, c.y, c.z + oz * 28.0, p.getYRot(), p.getXRot());
        }
    }

    // ---- vents ----
    /** Game time each player was last lifted by a vent, to space out the updraft sound. */
    private final Map<UUID, Long> lifted = new java.util.HashMap<>();
    /** Players being carried from a vent: UUID → { game time the carry ends, vent index }. */
    private final Map<UUID, long[]> carried = new java.util.HashMap<>();
    /** Distance of the moorings from the centre. */
    public static final double R_MOORING = 31.5;

    private void vents(ServerLevel level) {
        // Vents are idle during the ending and skip the loop when the level has no players.
        if (mode() == 3 || level.players().isEmpty()) {
            return;
        }
        Vec3 c = centre();
        long gt = now();
        for (ServerPlayer p : level.players()) {
            // Flying players are left alone, so creative flight is not overridden.
            if (p.isSpectator() || !p.isAlive() || p.getAbilities().flying) {
                continue;
            }
            double h = p.getY() - c.y;
            double dx = p.getX() - c.x, dz = p.getZ() - c.z;
            double rr = dx * dx + dz * dz;

            // A carried player is steered out along the vent's bearing to 44.8 blocks from the
            // centre, still climbing while low and not there yet.
            long[] ride = carried.get(p.getUUID());
            if (ride != null) {
                if (gt <= ride[0]) {
                    // The carry reads the vent it began on from the second slot of the ride.
                    int[] line = RoundTemplate.VENTS[(int) ride[1]];
                    // The target is 44.8 blocks out along the vent's bearing from the centre.
                    double len = Math.sqrt(line[0] * line[0] + line[1] * line[1]);
                    double tx = line[0] / len * 44.8;
                    double tz = line[1] / len * 44.8;
                    double ex = tx - dx, ez = tz - dz;
                    double gap = Math.sqrt(ex * ex + ez * ez);
                    // Drive is capped at 0.32 per tick and tapers near the target: a gap of 0.8
                    // gives 0.2.
                    double drive = Math.min(0.32, gap * 0.25);
                    // Still climbs while below 12.5 and not yet there, otherwise sinks gently.
                    double lift = h < 12.5 && gap > 1.0 ? 0.04 : -0.03;
                    throwPlayer(p, gap < 0.001 ? new Vec3(0, lift, 0) : new Vec3(ex / gap * drive, lift, ez / gap * drive));
                    // Resetting fall distance every tick means the landing does no damage.
                    p.fallDistance = 0f;
                    // The carry ends once within 0.6 of the target, before its 50-tick time runs
                    // out.
                    if (gap < 0.6) {
                        carried.remove(p.getUUID());
                    }
                    continue;
                }
                carried.remove(p.getUUID());   // the carry has run out
            }

            // The vent ring is 34 to 43 blocks flat and from 0.5 below to 14.5 above the centre.
            if (h < -0.5 || h > 14.5 || rr < 34.0 * 34.0 || rr > 43.0 * 43.0) {
                continue;   // not in the vent ring
            }

            for (int k = 0; k < RoundTemplate.VENTS.length; k++) {
                int[] line = RoundTemplate.VENTS[k];
                double vx = dx - line[0], vz = dz - line[1];
                // 2.1025 is 1.45 squared: a player within 1.45 blocks of the vent's column is over
                // it.
                if (vx * vx + vz * vz > 2.1025) {
                    continue;   // not over this vent
                }
                p.fallDistance = 0f;
                // The sound plays only when the last lift was over 40 ticks ago, so standing in a
                // vent does not repeat it every tick.
                Long last = lifted.put(p.getUUID(), gt);
                if (last == null || gt - last > 40) {
                    level.playSound(null, c.x + line[0], c.y, c.z + line[1], WhorlSounds.UPDRAFT.get(), SoundSource.AMBIENT, 1.2f, 1.1f);
                }
                // Below 12.6, a 6-tick Levitation V is renewed each tick, so the climb stops soon
                // after they leave the column.
                if (h < 12.6) {
                    // still rising
                    p.removeEffect(MobEffects.SLOW_FALLING);
                    p.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 6, 4, false, false));
                } else {
                    // at the top: start the carry
                    p.removeEffect(MobEffects.LEVITATION);
                    // At the top, slow falling lasts as long as the carry, so the drop at its end
                    // is gentle.
                    p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 50, 0, false, false));
                    carried.put(p.getUUID(), new long[]{gt + 50, k});
                }
                // A player is handled by the first vent they stand over.
                break;
            }
        }
        if (tickCount % 200 == 0) {
            // Lift times older than 200 ticks are dropped every 200 ticks to keep the map small.
            lifted.values().removeIf(last -> gt - last > 200);
        }
    }

    // ---- the bells ----
    public BlockPos bellPos(int i) {
        int[] b = RoundTemplate.BELLS[i];
        // Bell offsets come from the template, relative to this copy's centre.
        return WhorlLayout.centre(copy()).offset(b[0], b[1], b[2]);
    }

    /** A player strikes bell i. */
    public void ring(ServerPlayer player, int i) {
        // An index outside the four bells is ignored, as is a call on the client.
        if (!(level() instanceof ServerLevel level) || i < 0 || i >= bellReady.length) {
            return;
        }
        OldestTuning t = OldestTuning.get();
        BlockPos pos = bellPos(i);
        long now = now();
        // A bell still cooling only gives a dull ring; the cooldown is not restarted.
        if (now < bellReady[i]) {
            // Still cooling down: a dull ring only.
            level.blockEvent(pos, OldestBlocks.SLEEP_BELL.get(), 1, 0);
            level.playSound(null, pos, OldestSounds.BELL_DULL.get(), SoundSource.BLOCKS, 1.4f, 0.9f + random.nextFloat() * 0.2f);
            // The cooling hint shows at most once per 60 ticks per player.
            if (once(player, "bell_cool", 60L)) {
                player.displayClientMessage(say("message.binding.oldest.bell_cool"), true);
            }
            return;
        }
        // The block event's second argument picks the full ring over the dull one.
        level.blockEvent(pos, OldestBlocks.SLEEP_BELL.get(), 1, 1);
        level.playSound(null, pos, OldestSounds.BELL.get(), SoundSource.BLOCKS, 12.0f, 1.0f);
        if (mode() != 2) {
            return;   // outside the fight the bell only sounds
        }

        // The cooldown and calm apply only in the fight; outside it a bell can be rung freely.
        bellReady[i] = now + t.bellCool();
        // Shows charge 0 at once; bells() then raises it as the cooldown runs.
        showBell(level, i, 0);
        // The calm is queued for the dial, since ringing happens outside the tick.
        pendingFall += t.bellCalm();
        // Ringing counts as taking part, for the rewards.
        participants.hurtBy(player);
        // Rings at the bell and motes along the line to the body.
        Vec3 at = Vec3.atCenterOf(pos);
        Vec3 body = bodyCentre(0f);
        // Three rings, each a little faster and longer-lived than the last.
        for (int r = 0; r < 3; r++) {
            ring(level, at.x, at.y - 0.4, at.z, 0.35 + r * 0.12, 1.0, 34 + r * 6);
        }
        Vec3 to = body.subtract(at);
        // Twelve mote bursts between the bell and the body; k/13 leaves out both ends.
        for (int k = 1; k <= 12; k++) {
            Vec3 p = at.add(to.scale(k / 13.0));
            fx(level, OldestParticles.MOTE.get(), p.x, p.y, p.z, 3, 0.3, 0.3, 0.3, 0.02);
        }
        if (once(player, "bell_rung")) {
            player.displayClientMessage(say("message.binding.oldest.bell_rung"), true);
        }
    }

    /** Hints players near a bell during the fight and updates the bells' charge display. */
    private void bells(ServerLevel level) {
        long now = now();
        OldestTuning t = OldestTuning.get();
        if (mode() == 2) {
            for (ServerPlayer p : participants.near()) {
                for (int i = 0; i < bellReady.length; i++) {
                    // distSqr below 30 means within about 5.5 blocks; the hint is told once per
                    // fight.
                    if (p.blockPosition().distSqr(bellPos(i)) < 30 && once(p, "hint_bell")) {
                        p.displayClientMessage(say("message.binding.oldest.hint_bell"), true);
                    }
                }
            }
        }
        for (int i = 0; i < bellReady.length; i++) {
            // Charge 0..3 while cooling down, 4 once ready.
            long left = bellReady[i] - now;
            // With bellCool 200 and 150 ticks left, 4 × (1 − 0.75) = 1, so charge 1. With 1 tick
            // left it is 3, and at 0 it becomes 4.
            int ch = left <= 0
                    ? 4
                    : Mth.clamp((int) (4.0 * (1.0 - (double) left / Math.max(1, t.bellCool()))), 0, 3);
            if (ch != bellShown[i]) {
                // The ready sound plays only on the step to 4, not when a bell is shown as ready
                // again after a reset.
                if (ch == 4 && bellShown[i] < 4) {
                    BlockPos pos = bellPos(i);
                    level.playSound(null, pos, OldestSounds.BELL_READY.get(), SoundSource.BLOCKS, 2.5f, 1.0f);
                }
                showBell(level, i, ch);
            }
        }
    }

    /**
     * The charge is recorded even when the block is unloaded, so the display is not resent until
     * the charge changes.
     */
    private void showBell(ServerLevel level, int i, int charge) {
        bellShown[i] = charge;
        BlockPos pos = bellPos(i);
        if (!level.isLoaded(pos)) {
            return;
        }
        BlockState st = level.getBlockState(pos);
        // Only a sleep bell whose shown charge differs is updated. Flag 2 sends the change to
        // clients without neighbour updates.
        if (st.getBlock() instanceof SleepBellBlock && st.getValue(SleepBellBlock.CHARGE) != charge) {
            level.setBlock(pos, st.setValue(SleepBellBlock.CHARGE, charge), 2);
        }
    }

    /**
     * Every bell is ready at once, and its block shows full charge.
     */
    private void resetBells(ServerLevel level) {
        Arrays.fill(bellReady, 0L);
        for (int i = 0; i < bellReady.length; i++) {
            showBell(level, i, 4);
        }
    }

    // ---- the moorings ----
    /**
     * Whether m is the standing mooring placed in its slot, during the fight.
     */
    boolean holds(MooringEntity m) {
        int i = m.slot;
        // Only the entity whose UUID is recorded for a standing slot holds it, so a stale
        // duplicate from an old load cannot act for the slot.
        return mode() == 2
                && i >= 0 && i < mooringUp.length
                && mooringUp[i] && m.getUUID().equals(mooringId[i]);
    }

    /**
     * Counts moorings that are up and at least 60 ticks old; hurtPart reduces blows once per
     * counted mooring.
     */
    public int standingMoorings() {
        int n = 0;
        long now = now();
        for (int i = 0; i < mooringUp.length; i++) {
            // A mooring counts only once it is 60 ticks old.
            if (mooringUp[i] && now - mooringGrow[i] >= 60L) {
                n++;
            }
        }
        return n;
    }

    /** Where mooring i stands. */
    Vec3 mooringPos(int i) {
        Vec3 c = centre();
        double a = Math.toRadians(mooringAt[i]);
        // Bearing 0 is north (−Z), as in sectorDir. At 90° the mooring stands 31.5 blocks east of
        // the centre.
        return new Vec3(c.x + R_MOORING * Math.sin(a), c.y + 0.0, c.z - R_MOORING * Math.cos(a));
    }

    /** Grows three moorings at well-separated bearings. */
    private void growMoorings(ServerLevel level) {
        long now = now();
        // Pick bearings at least 55° apart, from 55°–155° and 205°–305°.
        float[] picked = new float[3];
        int n = 0;
        // At most 400 tries; if fewer than three bearings fit, the rest use fixed fallbacks below.
        for (int tries = 0; n < 3 && tries < 400; tries++) {
            // Draws 55–255 and shifts values past 155 up by 50, so picks fall in 55–155 or 205–305
            // and never near north or south.
            float ang = 55f + random.nextFloat() * 200f;
            if (ang > 155f) {
                ang += 50f; // skip 155°–205°
            }
            boolean ok = true;
            for (int k = 0; k < n; k++) {
                // wrapDegrees gives the shorter way round, so 300° and 60° are 120° apart.
                float d = Math.abs(Mth.wrapDegrees(ang - picked[k]));
                if (d < 55f) {
                    ok = false;
                }
            }
            if (ok) {
                picked[n++] = ang;
            }
        }
        OldestTuning.get();
        for (int i = 0; i < 3; i++) {
            // A slot with no pick falls back to 90° + 90° × i.
            mooringAt[i] = i < n ? picked[i] : 90f + 90f * i;
            mooringUp[i] = true;
            mooringTaken[i] = 0f;
            // Grow time is now, so each mooring counts as standing 60 ticks later.
            mooringGrow[i] = now;
            mooringId[i] = null;
            // Clearing the id first lets placeMooring's new entity be the only holder.
            placeMooring(level, i);
            Vec3 p = mooringPos(i);
            level.playSound(null, p.x, p.y + 1.0, p.z, OldestSounds.MOORING_GROW.get(), SoundSource.HOSTILE, 4.0f, 0.9f + 0.1f * i);
        }
        for (ServerPlayer p : participants.near()) {
            // The first set of moorings and a regrowth in a later movement have different
            // messages.
            p.displayClientMessage(say(movement() == 1 ? "message.binding.oldest.moorings" : "message.binding.oldest.moorings_again"), true);
        }
    }

    private void placeMooring(ServerLevel level, int i) {
        Vec3 p = mooringPos(i);
        // In an unloaded spot the slot stays up with no entity; tendMoorings tries again each
        // second.
        if (!level.isLoaded(BlockPos.containing(p))) {
            return;
        }
        MooringEntity m = OldestEntities.MOORING.get().create(level);
        if (m == null) {
            return;
        }
        OldestTuning t = OldestTuning.get();
        // The mooring faces the centre, its bearing turned by 180°.
        m.moveTo(p.x, p.y, p.z, mooringAt[i] + 180f, 0f);
        // Health scales with fighting; taken and grow time carry over from the slot.
        m.setUp(copy, i, t.mooringMost() * (1.0f + t.chanterHealth() * (fighting - 1)), mooringTaken[i], mooringGrow[i]);
        // The slot remembers this entity, and holds() accepts only it.
        mooringId[i] = m.getUUID();
        level.addFreshEntity(m);
    }

    /**
     * Keeps each raised slot's entity: the damage it has taken is carried in the slot, and a slot
     * whose entity is missing (unloaded when it grew, or not carried across a load) is placed again.
     */
    private void tendMoorings(ServerLevel level) {
        for (int i = 0; i < mooringUp.length; i++) {
            if (!mooringUp[i]) {
                continue;
            }
            Entity e = mooringId[i] == null ? null : level.getEntity(mooringId[i]);
            if (e instanceof MooringEntity m && !m.isRemoved()) {
                // Damage is copied back into the slot, so a replacement entity starts from it.
                mooringTaken[i] = m.taken;
            } else {
                // A missing or removed entity in a raised slot is placed again with the slot's
                // damage.
                placeMooring(level, i);
            }
        }
    }

    /** Takes every mooring down; their entities discard themselves once no longer held. */
    private void clearMoorings() {
        // Slot ids are cleared as well, so holds() rejects the old entities.
        Arrays.fill(mooringUp, false);
        Arrays.fill(mooringTaken, 0f);
        Arrays.fill(mooringId, null);
    }

    /** Grows the moorings again, during the fight. */
    public void forceMoorings() {
        if (level() instanceof ServerLevel level && mode() == 2) {
            growMoorings(level);
        }
    }

    /** Breaks mooring i at once; false if it is not standing. */
    public boolean forceMooringBreak(int i) {
        // Only a standing mooring at least 60 ticks old can be broken, the same rule
        // standingMoorings uses.
        if (!(level() instanceof ServerLevel level) || mode() != 2 || i < 0 || i >= mooringUp.length
                || !mooringUp[i] || now() - mooringGrow[i] < 60L) {
            return false;
        }
        breakMooring(level, i, null);
        return true;
    }

    /** A mooring reports that the damage it has taken reached its most. */
    void mooringBroken(MooringEntity m, @Nullable ServerPlayer by) {
        // Only the standing mooring of a slot can break it; a leftover entity cannot.
        if (!(level() instanceof ServerLevel level) || !holds(m)) {
            return;
        }
        // Records the final damage before the slot is taken down.
        mooringTaken[m.slot] = m.taken;
        breakMooring(level, m.slot, by);
    }

    /** Mooring i gives way: its slot goes down, and the side that faced it is raw for mooringRaw ticks. */
    private void breakMooring(ServerLevel level, int i, @Nullable ServerPlayer by) {
        OldestTuning t = OldestTuning.get();
        mooringUp[i] = false;
        // The entity is no longer held, so it can remove itself.
        mooringId[i] = null;
        Vec3 p = mooringPos(i);
        level.playSound(null, p.x, p.y + 1.0, p.z, OldestSounds.MOORING_BREAK.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
        fx(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.AMETHYST_CLUSTER.defaultBlockState()),
                p.x, p.y + 1.5, p.z, 40, 0.8, 1.2, 0.8, 0.15);
        // The raw stamp is set back by rawTicks - mooringRaw, as on a load, so clients fade the
        // shorter raw out when it ends.
        rawSector = sectorOf(mooringAt[i]);
        // Counts as the last raw, so the next turn picks a different side.
        lastRaw = rawSector;
        rawLeft = t.mooringRaw();
        entityData.set(DATA_RAW, (byte) rawSector);
        // With rawTicks 200 and mooringRaw 80, the stamp goes 120 ticks back and clients see a raw
        // already 120 ticks along.
        entityData.set(DATA_RAW_AT, now() - Math.max(0, t.rawTicks() - rawLeft));
        // A break with no player, such as a forced one, credits no one.
        if (by != null) {
            participants.hurtBy(by);
        }
        for (ServerPlayer pl : participants.near()) {
            if (once(pl, "raw")) pl.displayClientMessage(say("message.binding.oldest.raw"), true);
        }
    }

    // ---- the embers ----

    /** Which tear is choking on an ember, or -1. */
    public int chokeTear() {
        // The same byte store as DATA_CHOKE; −1 means no tear has choked since the last reset.
        return entityData.get(DATA_CHOKE);
    }

    /** Ticks since the last tear choked. */
    public float chokeAge(float partialTick) {
        return now() - entityData.get(DATA_CHOKE_AT) + partialTick;
    }

    /** A frame of the body as it stands, to find its tears by. */
    private OldestMesh.Frame tearFrame() {
        OldestMesh.Pose p = new OldestMesh.Pose();
        // The same clock and state the renderer reads, so server and client find the same mouths.
        p.time = now() % 240_000L;
        p.radius = radius(0.0F);
        p.sleep = sleepNow();
        p.spin = spin(0.0F);
        p.beat = beat();
        p.beatAge = beatAge(0.0F);
        p.beatLen = beatLength();
        p.mode = mode();
        p.modeAge = modeAge(0.0F);
        p.reflex = reflex();
        p.reflexAge = reflexAge(0.0F);
        p.reflexArg = reflexArg();
        // Builds a pose from the synced values alone, so the server finds the same tear positions
        // the client draws.
        return OldestMesh.point(p);
    }

    /** The middle of tear j's mouth, where an ember is aimed; j is held to 0..5. */
    public Vec3 tearPoint(int j) {
        // Samples the middle of the mouth, the 0.5 point along it.
        double[] m = OldestMesh.tearMouth(tearFrame(), Mth.clamp(j, 0, 5), 0.5);
        return bodyCentre(0.0F).add(m[0], m[1], m[2]);
    }

    /**
     * A star-ember reaching the body at {@code at}, during the fight: near the open eye it blinds
     * the gaze; within 2.5 blocks of a tear's mouth it chokes that tear and calms the gauge, once
     * per emberCool. False when it bursts on the skin instead.
     */
    public boolean ember(@Nullable Entity owner, Vec3 at) {
        // Outside the fight, or on the client, an ember does nothing and reports a miss.
        if (!(level() instanceof ServerLevel level) || mode() != 2) {
            return false;
        }
        ServerPlayer by = owner instanceof ServerPlayer p ? p : null;
        // The gaze check comes first and ignores the choke cooldown, so an ember can blind the eye
        // at any time.
        if (blinded(level, by, at)) {
            return true;
        }
        long now = now();
        // During the cooldown the ember bursts on the skin.
        if (now < chokeReady) {
            return false;
        }
        // The nearest tear, sampled at five points along each mouth.
        OldestMesh.Frame f = tearFrame();
        // Tear mouths are relative to the body centre, so they are shifted by it before measuring.
        Vec3 b = bodyCentre(0.0F);
        int tear = -1;
        double best = 2.5;
        // Six tears, five samples along each mouth; best starts at 2.5, so only a sample within
        // 2.5 blocks can win.
        for (int j = 0; j < 6; j++) {
            for (int k = 0; k <= 4; k++) {
                double[] m = OldestMesh.tearMouth(f, j, k / 4.0);
                double d = at.distanceTo(b.add(m[0], m[1], m[2]));
                // With <= a later sample at the same distance replaces an earlier one.
                if (d <= best) {
                    best = d;
                    tear = j;
                }
            }
        }
        if (tear < 0) {
            return false;
        }
        OldestTuning t = OldestTuning.get();
        // The cooldown starts only when a tear actually chokes.
        chokeReady = now + t.emberCool();
        // Clients draw the choke from the tear index and the stamp.
        entityData.set(DATA_CHOKE, (byte) tear);
        entityData.set(DATA_CHOKE_AT, now);
        // The calm is queued for the dial, as the bell's is.
        pendingFall += t.emberCalm();
        level.playSound(null, at.x, at.y, at.z, OldestSounds.CHOKE.get(), SoundSource.HOSTILE, 10.0F, 1.0F);
        fx(level, ParticleTypes.END_ROD, at.x, at.y, at.z, 30, 1.0, 1.0, 1.0, 0.15);
        // A thrown ember from a player counts as taking part.
        if (by != null) {
            participants.hurtBy(by);
        }
        return true;
    }
    /**
     * Strike countdowns; −1 means not scheduled. strikes() counts each down to 0 and then starts
     * that strike.
     */
    private int starfallIn = -1;
    private int sweepIn = -1;
    private int gazeIn = -1;
    private int quakeIn = -1;

    // =========================================================================
    //  THE COUNT
    // =========================================================================

    private void count(ServerLevel level, boolean canWithdraw) {
        // Participants are counted within 20 of the centre; their own rules decide who counts as
        // near.
        participants.count(level, centre(), 20);
        // fighting() is asked with the argument 5; the result scales much of the fight.
        fighting = participants.fighting(5);
        updateBars(level);

        // Greet players who have just come near.
        Set<UUID> now = new HashSet<>();
        for (ServerPlayer p : participants.near()) {
            now.add(p.getUUID());
            // A greeting needs the player to be new since the last count, the fight running or the
            // waking past 80 ticks, and no greeting to them in 300 ticks.
            if (!inside.contains(p.getUUID())
                    && (mode() == 2 || mode() == 1 && modeAge(0) > 80F)
                    && once(p, "greet", 300L)) {
                greet(p);
            }
        }
        // inside is replaced by who is near now, so leaving and returning greets again, subject to
        // the 300-tick gap.
        inside.clear();
        inside.addAll(now);

        // The waking never withdraws the body.
        if (!canWithdraw) return;
        // The count runs once a second, so alone grows by 20 while no one is near and drops to 0
        // once someone comes.
        alone = participants.near().isEmpty() ? alone + 20 : 0;
        // On peaceful difficulty the fight withdraws at the first count.
        if (alone < OldestTuning.get().alone() && level.getDifficulty() != Difficulty.PEACEFUL) return;
        withdraw(level);
    }

    /** The title card of the current movement, for one player. */
    public void greet(ServerPlayer player) {
        titleCard(List.of(player), movement(), 20, 60, 25);
    }

    /** Enter movement {@code m}: rename the bar, sound and show the change, and reset the timers. */
    private void enterMovement(ServerLevel level, int m) {
        // The chant restarts on the next bar, and the music position is counted from there.
        entityData.set(DATA_MUSIC_AT, Chant.nextBar(now()));
        entityData.set(DATA_MOVEMENT, (byte) m);
        // The health bar's name shows the new movement.
        bar.setName(barName(m));
        OldestTuning t = OldestTuning.get();
        Vec3 c = centre();
        // The discord sounds 20 up and 30 north of the centre, apart from the body.
        level.playSound(null, c.x, c.y + 20, c.z - 30, OldestSounds.DISCORD.get(),
                SoundSource.HOSTILE, 12F, 1.0F);
        Vec3 b2 = bodyCentre(0);
        // The named cry is pitched lower for III (0.89) than for II (0.94).
        level.playSound(null, b2.x, b2.y + 6, b2.z,
                OldestSounds.NAMED.get(), SoundSource.HOSTILE, 12F, m == 2 ? 0.94F : 0.89F);

        titleCard(within(level, 64.0), m, 10, 60, 25);
        // Moment 4 tells clients nearby about the new movement for 80 ticks.
        OldestMomentPayload.send(within(level, 64.0), 4, 80, m);
        // A quake is due 90 ticks into every new movement.
        quakeIn = 90;

        if (m == 2) {
            // Turns, welters and sweeps are brought forward, and the first starfall is set for 300
            // ticks after II begins.
            turnIn = Math.min(turnIn, 60);
            welterIn = Math.min(welterIn, t.welterEvery() / 2);
            starfallIn = 300;
            sweepIn = t.sweepEvery() / 2;
        } else if (m == 3) {
            // III raises the floor.
            gazeIn = 360;
            // III raises the floor at once, and the gauge is lifted to it if it was below.
            floor = t.floor();
            sleep = Math.max(sleep, floor);
            // III opens with a word as soon as timers() allows.
            firstWord = true;
            // The welter timer takes the shorter III interval if that is sooner.
            welterIn = Math.min(welterIn, t.welterEveryIII());
        }
        // Each new movement grows a fresh set of moorings in place of any still standing.
        growMoorings(level);
    }

    // =========================================================================
    //  THE RATE DIAL
    // =========================================================================

    private void dial(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        // The synced reflex is read here; it is equal to the field reflex on the server.
        byte r = reflex();
        if (r == 9) {
            // While waking the gauge is held.
            entityData.set(DATA_SLEEP, sleep);
            return;
        }
        int m = movement();
        // In III the floor rises by floorCreep per second, in per-tick steps, up to floorMost.
        if (m >= 3)
            floor = Math.min(t.floorMost(), floor + t.floorCreep() / 20.0F);

        // The low six bits of the mask count chanters, the next six keepers.
        int chanting = 0, keeping = 0;
        // Reads the mask keys() synced this tick.
        int mask = keysMask();
        for (int i = 0; i < 6; i++) {
            if ((mask >> i & 1) != 0) chanting++;
            if ((mask >> (6 + i) & 1) != 0) keeping++;
        }
        // The rise blends lost health with stir. With lostNow 4, stirNow 8, riseBeforeSleep 0.5
        // and risePerHealth 1 it is 4 + 0.5 × 4 = 6.
        riseNow += t.risePerHealth() * (lostNow + t.riseBeforeSleep() * (stirNow - lostNow));
        // Queued calm is applied exactly once.
        fallNow += pendingFall;
        pendingFall = 0F;
        // Per-second rates are divided by 20 for one tick. Each held key adds its rate, and the
        // settle applies only above settleAbove.
        fallNow += ((m >= 3 ? t.playerPlaysIII() : t.playerPlays()) * keeping
                + (sleep > t.settleAbove() ? t.settle() : 0.0F)) / 20F;
        // What the gauge would be before the chanter calm.
        float next = sleep + riseNow - fallNow;
        // Chanting lowers the gauge only down to the chanter hold line.
        float chanted = t.chanterPlays() * chanting / 20F;
        // With next 42, chanterHold 40 and 3 of chanting, only 2 is removed.
        if (chanted > 0F && next > t.chanterHold()) {
            // The part the chanters removed counts toward this tick's fall.
            float by = Math.min(chanted, next - t.chanterHold());
            next -= by;
            fallNow += by;
        }
        // Once the gauge reaches 100 it stays there, even if this tick's fall is larger.
        boolean top = sleep >= 100F || next >= 100F;
        // In III the gauge cannot fall below floor; otherwise it is held between 0 and 100.
        sleep = top ? 100F : Mth.clamp(next, m >= 3 ? floor : 0F, 100F);
        entityData.set(DATA_SLEEP, sleep);
        // The band is told on the action bar; a band change into surfacing is always
        // told, the others at most once per 60 ticks.
        int b = band(sleep);
        // Band messages go to players near; lastBand is set on load so a load tells nothing.
        if (b != lastBand) {
            long gt = now();
            // Entering the surfacing band is always told; other changes only when more than 60
            // ticks have passed since the last.
            if (b == 2 && lastBand >= 0 || gt - bandToldAt > 60) {
                bandToldAt = gt;
                String key = b == 0 ? "message.binding.oldest.deep"
                        : b == 1 ? "message.binding.oldest.restless"
                        : "message.binding.oldest.surfacing";
                for (ServerPlayer p : participants.near()) p.displayClientMessage(say(key), true);
            }
            // In III, reaching surfacing makes a word due at once.
            if (b == 2 && m >= 3) wordOnSurfacing = true;
            lastBand = b;
        }
        alarms(level);
        // The alarms and bar follow the new gauge, even while paused.
        showSleep();

        // While paused the gauge still moves, but neither start nor woke can fire.
        if (paused) return;

        // At 100 the woke reflex begins. Otherwise an armed start fires at brinkAt, so one
        // crossing of the brink gives one start.
        if (sleep >= 100F) {
            woke(level);
        } else if (startArmed && sleep >= t.brinkAt()) {
            start(level);
        }
        // The start re-arms only once the gauge falls below startRearm.
        if (!startArmed && sleep < t.startRearm()) startArmed = true;
    }

    // -- The alarms --

    /** The alarm level for a gauge value: 0 none, 1 stir, 2 waking, 3 wide. */
    public static int alarm(float sleep) {
        OldestTuning t = OldestTuning.get();
        // Checks the highest level first, so a gauge past wideAt is 3 even though it is past the
        // others too.
        return sleep >= t.wideAt() ? 3 : sleep >= t.wakingAt() ? 2 : sleep >= t.stirAt() ? 1 : 0;
    }

    // Each alarm re-arms once the gauge is 6 below its zone.
    private void alarms(ServerLevel level) {
        // now is the alarm level, not a time.
        int now = alarm(sleep);
        // The level the gauge would have 6 higher. With stirAt 60 and alarmTold 1, a gauge of 55
        // gives alarm(61) = 1, so no change; at 53, alarm(59) = 0 re-arms the stir.
        int rearm = alarm(sleep + 6);
        if (rearm < alarmTold) alarmTold = rearm;
        // Only a rise above the last told level speaks. A jump from 0 straight to 3 tells only the
        // wide alarm.
        if (now <= alarmTold) return;
        alarmTold = now;
        List<ServerPlayer> near = participants.near();
        Vec3 b = bodyCentre(0);
        switch (now) {
            // The stir is only an action-bar line.
            case 1 -> {
                for (ServerPlayer p : near)
                    p.displayClientMessage(warn("message.binding.oldest.stirs", ChatFormatting.GOLD), true);
            }
            // Waking plays a sound and shows a title to players near.
            case 2 -> {
                level.playSound(null, b.x, b.y + 6, b.z, OldestSounds.WAKING.get(),
                        SoundSource.HOSTILE, 14F, 1F);
                OldOneTitle.show(near,
                        Component.translatable("title.binding.oldest.waking_warn")
                                .withStyle(ChatFormatting.LIGHT_PURPLE),
                        Component.translatable("title.binding.oldest.waking_calm")
                                .withStyle(ChatFormatting.GRAY),
                        4, 44, 16);
            }
            // Wide plays the waking sound higher and louder, with a red line.
            case 3 -> {
                level.playSound(null, b.x, b.y + 6, b.z, OldestSounds.WAKING.get(),
                        SoundSource.HOSTILE, 16F, 1.19F);
                for (ServerPlayer p : near)
                    p.displayClientMessage(warn("message.binding.oldest.wide", ChatFormatting.RED), true);
            }
            default -> { }
        }
    }

    // -- The sleep bar --

    /** Stage 0-2 is the band; an alarm shows as stage 3-5. */
    private void showSleep() {
        int b = band(sleep);
        int a = alarm(sleep);
        // Stage 3 to 5 means alarm 1 to 3; with no alarm the stage is the band.
        int stage = a > 0 ? 2 + a : b;
        // The bar is renamed and recoloured only when the stage changes: white for 0, yellow for
        // 1, red for the rest.
        if (stage != shownStage) {
            shownStage = stage;
            sleepBar.setName(sleepName(stage));
            sleepBar.setColor(stage == 0 ? BossEvent.BossBarColor.WHITE
                    : stage == 1 ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.RED);
        }
        // Progress is refreshed every call, because the gauge moves every tick.
        sleepBar.setProgress(Mth.clamp(sleep / 100.0F, 0.0F, 1.0F));
    }

    /**
     * −1 matches no stage, so the first showSleep always names the bar.
     */
    private int shownStage = -1;

    public void forceSleep(float to) {
        // Uses the same bounds as the dial: floor in III, else 0, and at most 100.
        sleep = Mth.clamp(to, movement() >= 3 ? floor : 0.0F, 100.0F);
        entityData.set(DATA_SLEEP, sleep);
    }

    /** A lullaby lowers the gauge once per cooldown, only in mode 2. */
    boolean lullaby(ServerPlayer by) {
        // Only in the fight, once per 900 ticks; the calm waits in pendingFall for the dial.
        if (mode() == 2 && lullabyCool <= 0) {
            lullabyCool = 900;
            pendingFall += OldestTuning.get().lullaby();
            by.displayClientMessage(say("message.binding.oldest.lullaby"), true);
            return true;
        }
        return false;
    }

    // =========================================================================
    //  THE BREATH
    // =========================================================================

    /** Step the breath cycle: inhale, hold, exhale (then the swell), full. */
    private void breathe(ServerLevel level) {
        byte r = reflex();
        // Breathing pauses during the start tell (3), the start blast (4) and the woke reflex (9).
        if (r != 3 && r != 4 && r != 9) {
            byte kind = beat();
            int age = (int) beatAge(0.0F);
            // Players in the moat get the hold warning once, two ticks into each hold.
            if (kind == 2 && age == 2) {
                holdWarning(level);
            }
            // Moat motes every third tick of the hold, showing where the swell will reach.
            if (kind == 2 && age % 3 == 0) {
                moatMotes(level);
            }
            // Order: inhale, hold, exhale, then the swell and full. Any other kind, including
            // rest, frozen and ease, restarts with an inhale.
            if (age >= beatLength()) {
                switch (kind) {
                    case 1 -> startBeat((byte) 2);
                    case 2 -> startBeat((byte) 3);
                    // The swell fires as the exhale ends, just before the full beat.
                    case 3 -> {
                        swell(level);
                        startBeat((byte) 4);
                    }
                    default -> startBeat((byte) 1);
                }
            }
        }
    }

    private void startBeat(byte kind) {
        OldestTuning t = OldestTuning.get();
        int b = band(sleep);
        // Each beat starts from the radius of this moment, so a kind switched in mid-beat does not
        // jump.
        float now = radius(0.0F);
        Vec3 c = bodyCentre(0.0F);
        // Only called from server paths, so the level is a ServerLevel.
        ServerLevel level = (ServerLevel) level();
        switch (kind) {
            case 1 -> {
                // Lengths come from the band, so surfacing breathes at its own pace.
                int len = b == 0 ? t.inhaleDeep() : b == 1 ? t.inhaleRestless() : t.inhaleSurfacing();
                // Surfacing breaths are ragged.
                if (b == 2) {
                    // Length varies randomly by up to ±ragged and is never under 20. With 60 and
                    // 0.25 it ranges from 45 to 75.
                    len = Math.max(20, Math.round(len * (1.0F + t.ragged() * (random.nextFloat() * 2.0F - 1.0F))));
                }
                // Inhale swells the body toward radiusIn.
                setBreath((byte) 1, now, t.radiusIn(), len);
                level.playSound(null, c.x, c.y + 6.0, c.z, OldestSounds.INHALE.get(),
                        SoundSource.HOSTILE, 10.0F, pitch(b));
            }
            case 2 -> {
                // Hold keeps radiusIn for the band's hold length.
                setBreath((byte) 2, now, t.radiusIn(),
                        b == 0 ? t.holdDeep() : b == 1 ? t.holdRestless() : t.holdSurfacing());
                level.playSound(null, c.x, c.y - 1.0, c.z, OldestSounds.HOLD.get(), SoundSource.HOSTILE,
                        8.0F, pitch(b));
            }
            case 3 -> {
                // Exhale eases out toward radiusOut.
                setBreath((byte) 3, now, t.radiusOut(),
                        b == 0 ? t.exhaleDeep() : b == 1 ? t.exhaleRestless() : t.exhaleSurfacing());
                level.playSound(null, c.x, c.y + 6.0, c.z, OldestSounds.EXHALE.get(), SoundSource.HOSTILE,
                        10.0F, pitch(b));
            }
            // Full, and any kind not listed, holds at radiusOut.
            default -> setBreath((byte) 4, now, t.radiusOut(),
                    b == 0 ? t.fullDeep() : b == 1 ? t.fullRestless() : t.fullSurfacing());
        }
    }

    private float pitch(int band) {
        // Lower for deep sleep, higher when surfacing, with ±0.03 of random spread.
        return (band == 0 ? 0.88F : band == 1 ? 1.0F : 1.1F) + (random.nextFloat() - 0.5F) * 0.06F;
    }

    private void setBreath(byte kind, float from, float to, int len) {
        // Server fields are kept for the save; the synced vector carries from, to and kind for
        // clients.
        beat = kind;
        beatFrom = from;
        beatTo = to;
        // Length is at least 1, so radius() never divides by zero.
        beatLen = Math.max(1, len);
        entityData.set(DATA_BREATH, new Vector3f(from, to, kind));
        entityData.set(DATA_BREATH_AT, now());
        entityData.set(DATA_BREATH_LEN, beatLen);
    }

    private void holdWarning(ServerLevel level) {
        for (ServerPlayer p : participants.near()) {
            // Only players in the moat get the warning, once per fight.
            if (inMoat(p) && once(p, "hold")) {
                p.displayClientMessage(say("message.binding.oldest.hold"), true);
            }
        }
    }

    /** Scattered motes over the moat and a ring of sixteen at its edge. */
    private void moatMotes(ServerLevel level) {
        Vec3 c = centre();
        for (int n = 0; n < 6; n++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // Scattered motes fall between 20 and 26 blocks out, 2.8 below the centre, inside the
            // moat.
            double rr = 20.0 + random.nextDouble() * 6.0;
            fx(level, OldestParticles.MOTE.get(), c.x + Math.sin(a) * rr, c.y - 2.8,
                    c.z - Math.cos(a) * rr, 1, 0.2, 0.0, 0.2, 0.0);
        }
        // A random turn of up to one sixteenth of a circle shifts the ring of 16 motes each time.
        double turn = random.nextDouble() * Math.PI * 2.0 / 16.0;
        for (int n = 0; n < 16; n++) {
            double a = turn + Math.PI * 2.0 * n / 16.0;
            // The edge ring at 26.3 sits just inside the moat's outer edge.
            fx(level, OldestParticles.MOTE.get(), c.x + Math.sin(a) * 26.3, c.y + 0.15,
                    c.z - Math.cos(a) * 26.3, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /** The swell: hurts and throws out every eligible player in the moat. */
    private void swell(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        Vec3 c = centre();
        level.playSound(null, c.x, c.y - 2.0, c.z, OldestSounds.SWELL.get(), SoundSource.HOSTILE, 9.0F,
                0.9F + random.nextFloat() * 0.15F);
        // Two rings spread across the moat floor.
        for (int r = 0; r < 2; r++) {
            ring(level, c.x, c.y - 2.9, c.z, 0.12 + r * 0.05, 24.0 + r, 24 + r * 6);
        }
        // Only players near who stand in the moat and are eligible are hurt and thrown.
        for (ServerPlayer p : participants.near()) {
            if (inMoat(p) && Participants.eligible(p)) {
                OldestDamage.deal(level, p, OldestDamage.SWELL, this, t.swellDamage());
                // A small shake centred on each hit player.
                shake(level, p.position(), 0.6F, 3.0);
                Vec3 out = outward(p.position());
                // Thrown out at 0.85 with a lift of 1.05, usually out of the moat.
                throwPlayer(p, out.scale(0.85).add(0.0, 1.05, 0.0));
                fx(level, OldestParticles.MOTE.get(), p.getX(), p.getY() + 0.5, p.getZ(), 20, 0.6,
                        0.6, 0.6, 0.08);
                if (once(p, "swell")) {
                    p.displayClientMessage(say("message.binding.oldest.swelled"), true);
                }
            }
        }
    }

    public void forceSwell(ServerLevel level) {
        if (mode() != 2) {
            return;
        }
        swell(level);
        // After a forced swell the cycle carries on from the full beat, as after a natural one.
        startBeat((byte) 4);
    }

    /** The equator part of side {@code s}, or null. */
    @Nullable
    OldestPart equatorPart(int s) {
        for (OldestPart p : parts) {
            // Four equator parts share each sector; this returns the first of them in array order.
            if (p.ring == 0 && p.sector == Math.floorMod(s, 6)) {
                return p;
            }
        }
        return null;
    }

    /** The horizontal unit vector from the centre towards {@code at}. */
    Vec3 outward(Vec3 at) {
        Vec3 c = centre();
        Vec3 d = new Vec3(at.x - c.x, 0.0, at.z - c.z);
        double l = d.length();
        // A point on the axis has no bearing and is given +Z.
        return l < 0.001 ? new Vec3(0.0, 0.0, 1.0) : d.scale(1.0 / l);
    }

    // =========================================================================
    //  THE REFLEXES
    // =========================================================================

    /** Arm a reflex; its age counts up every tick in `reflexes`. */
    private void setReflex(byte kind, int arg) {
        // Each new reflex restarts the age at 0; the server age and the synced stamp begin
        // together.
        reflex = kind;
        reflexAge = 0;
        reflexArg = arg;
        entityData.set(DATA_REFLEX, kind);
        entityData.set(DATA_REFLEX_AT, now());
        // The argument is sent as a byte; turn arguments reach at most 15.
        entityData.set(DATA_REFLEX_ARG, (byte) arg);
    }

    /**
     * Any reflex, even a short act, blocks new turns, words and flinches.
     */
    private boolean reflexBusy() {
        return reflex != 0;
    }

    /** Settle the spin to its current pose while turning. */
    private void settleSpin() {
        // Does nothing outside a turn, where spin is already settled.
        if (reflex != 5 && reflex != 6) return;
        // Freezes the spin where it stands, so an interrupting reflex does not snap the body.
        spin = spin(0F);
        entityData.set(DATA_SPIN, new Vector3f(spin, spin, 0F));
    }

    private void reflexes(ServerLevel level) {
        // With no reflex there is nothing to age.
        if (reflex == 0) return;
        OldestTuning t = OldestTuning.get();
        // The age counts before the checks, so an act fires on the tick its age reaches the tell
        // length.
        reflexAge++;
        switch (reflex) {
            case 1 -> {
                // The flinch's tell: falling dust over the side.
                if (reflexAge % 5 == 0) {
                    Vec3 s = sidePoint(reflexArg, 2.0);
                    fx(level, new BlockParticleOption(ParticleTypes.FALLING_DUST,
                                    Blocks.CALCITE.defaultBlockState()),
                            s.x, s.y + 14, s.z, 10, 5.0, 3.0, 5.0, 0.0);
                }
                // The flinch lands after flinchTell ticks of dust.
                if (reflexAge >= t.flinchTell()) flinch(level, reflexArg);
            }
            case 2 -> {
                // The flinch act lasts 14 ticks before the body is free again.
                if (reflexAge >= 14) setReflex((byte) 0, 0);
            }
            case 3 -> {
                // The start lands after startTell ticks of hush.
                if (reflexAge >= t.startTell()) startLands(level);
            }
            case 4 -> {
                // After the 24-tick blast breathing restarts with an inhale; breathe() resumes it
                // next tick.
                if (reflexAge >= 24) { setReflex((byte) 0, 0); startBeat((byte) 1); }
            }
            case 5 -> {
                turnTellTick(level);
                // The turn rolls after turnTell ticks and keeps the same argument.
                if (reflexAge >= t.turnTell()) turnRolls(level);
            }
            case 6 -> {
                turnTick(level);
                // The roll finishes after turnRoll ticks.
                if (reflexAge >= t.turnRoll()) turnDone(level);
            }
            case 7 -> {
                wordTellTick(level, reflexArg);
                // The word is spoken after wordTell ticks.
                if (reflexAge >= t.wordTell()) word(level, reflexArg);
            }
            case 8 -> {
                // The word act lasts 16 ticks.
                if (reflexAge >= 16) setReflex((byte) 0, 0);
            }
            // Woke has no end of its own; wokeTick ends the fight through unmake.
            case 9 -> wokeTick(level);
            // An unknown reflex is cleared.
            default -> setReflex((byte) 0, 0);
        }
    }

    /**
     * Server side of the strike kind; strikes() and the reflexes check it so nothing starts during
     * a strike.
     */
    private byte strike = 0;

    private void aches(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        int b = band(sleep);
        for (int s = 0; s < 6; s++) {
            // Ache fades by acheFades per second, in per-tick steps, and never below 0.
            ache[s] = Math.max(0.0F, ache[s] - t.acheFades() / 20.0F);
            // Deep sleep neither twitches nor flinches, and twitches re-arm.
            if (b == 0) {
                twitched[s] = false;
                continue;
            }
            // A raw side has its mark scaled by rawMark, so it reaches the flinch at a different
            // amount.
            float mark = (b == 1 ? t.markRestless() : t.markSurfacing())
                    * (s == rawSector ? t.rawMark() : 1.0F);
            // A twitch re-arms once the ache falls below half the mark.
            if (ache[s] < mark * 0.5F) twitched[s] = false;
            // Twitches once between twitchAt × mark and the mark. With mark 40 and twitchAt 0.7,
            // an ache from 28 up to 40 twitches.
            if (!twitched[s] && ache[s] >= mark * t.twitchAt() && ache[s] < mark) {
                twitched[s] = true;
                // Clients twitch the side from the sector and the stamp.
                entityData.set(DATA_TWITCH, (byte) s);
                entityData.set(DATA_TWITCH_AT, now());
                Vec3 p = sidePoint(s, 1.0);
                level.playSound(null, p.x, p.y, p.z, OldestSounds.TWITCH.get(),
                        SoundSource.HOSTILE, 5.0F, 0.9F + random.nextFloat() * 0.2F);
                for (ServerPlayer pl : participants.near()) {
                    // Only players in that sector within 34 blocks flat are told.
                    if (sectorAt(pl.position()) == s && flat(pl.position()) < 34.0
                            && once(pl, "twitch")) {
                        pl.displayClientMessage(say("message.binding.oldest.twitch"), true);
                    }
                }
            }
            // A full ache flinches only when nothing else plays. The first such sector arms a
            // reflex, so at most one flinch tell starts per tick.
            if (ache[s] >= mark && !reflexBusy() && !paused && strike == 0) {
                flinchTell(level, s);
            }
        }
    }

    private void flinchTell(ServerLevel level, int s) {
        // The sector goes as the argument, and the flinch later reads it from reflexArg.
        setReflex((byte) 1, s);
        Vec3 p = sidePoint(s, 1.0);
        level.playSound(null, p.x, p.y, p.z, OldestSounds.FLINCH_TELL.get(),
                SoundSource.HOSTILE, 8.0F, 0.95F + random.nextFloat() * 0.1F);
        level.playSound(null, p.x, p.y + 12.0, p.z, OldestSounds.DUST.get(),
                SoundSource.HOSTILE, 4.0F, 1.1F);
        for (ServerPlayer pl : participants.near()) {
            if (sectorAt(pl.position()) == s && flat(pl.position()) < 34.0
                    && once(pl, "shudder")) {
                pl.displayClientMessage(say("message.binding.oldest.shudder"), true);
            }
        }
    }

    private void flinch(ServerLevel level, int s) {
        OldestTuning t = OldestTuning.get();
        setReflex((byte) 2, s);
        // The ache and twitch reset, so the side must be hurt afresh for another flinch.
        ache[s] = 0;
        twitched[s] = false;

        Vec3 p = sidePoint(s, 1.5);
        level.playSound(null, p.x, p.y, p.z, OldestSounds.FLINCH.get(),
                SoundSource.HOSTILE, 10.0F, 0.9F + random.nextFloat() * 0.15F);
        Vec3 c = centre();
        Vec3 d = sectorDir(s);
        // Rings at 24, 27 and 30 blocks out over the flinching side.
        for (int k = 0; k < 3; k++) {
            double rr = 24.0 + k * 3.0;
            ring(level, c.x + d.x * rr, c.y + 0.1, c.z + d.z * rr,
                    0.25 + k * 0.05, 1.5, 22 + k * 4);
        }
        // The burst sits 26 blocks out, on the rim of that side.
        fx(level, OldestParticles.MOTE.get(), c.x + d.x * 26.0, c.y + 1.0,
                c.z + d.z * 26.0, 60, 6.0, 1.5, 6.0, 0.25);
        // The shake is centred there and reaches 30 blocks.
        shake(level, new Vec3(c.x + d.x * 26.0, c.y,
                c.z + d.z * 26.0), 0.6F, 30.0);

        for (ServerPlayer pl : participants.near()) {
            // Only eligible players in that sector are hit.
            if (!Participants.eligible(pl) || sectorAt(pl.position()) != s) continue;
            double r = flat(pl.position());
            double y = pl.getY() - c.y;
            // Players past flinchReach, above flinchHeight, more than 7 below, or holding a key
            // are spared.
            if (r > t.flinchReach() || y > t.flinchHeight() || y < -7.0 || playing(pl)) continue;
            OldestDamage.deal(level, pl, OldestDamage.FLINCH, this, t.flinchDamage());
            // Thrown outward at 0.95 with a lift of 0.55.
            throwPlayer(pl, outward(pl.position()).scale(0.95).add(0.0, 0.55, 0.0));
        }
    }

    public void forceFlinch(int s) {
        if (!(level() instanceof ServerLevel level) || mode() != 2) return;
        // Any turn underway is frozen and the current reflex dropped before the tell.
        settleSpin();
        setReflex((byte) 0, 0);
        flinchTell(level, Math.floorMod(s, 6));
    }

    /**
     * A start cannot begin during another start or the woke reflex, or outside the fight.
     */
    private void start(ServerLevel level) {
        if (reflex == 3 || reflex == 4 || reflex == 9
                || mode() != 2) return;
        // A running strike is ended so the start plays alone.
        endStrike();
        // Disarmed so the next start needs the gauge to fall below startRearm first.
        startArmed = false;
        settleSpin();
        setReflex((byte) 3, 0);
        // An unfinished seethe is cancelled without its welter.
        seetheLeft = -1;
        entityData.set(DATA_SEETHE_AT, -1000L);
        // Breath is frozen at the current radius until the blast's end starts an inhale.
        setBreath((byte) 5, radius(0.0F), radius(0.0F), 1);
        Vec3 b = bodyCentre(0.0F);
        level.playSound(null, b.x, b.y, b.z, OldestSounds.START_HUSH.get(),
                SoundSource.HOSTILE, 12.0F, 1.0F);
        // The moment covers the tell plus the 24-tick blast.
        OldestMomentPayload.send(within(level, 64.0), 1,
                OldestTuning.get().startTell() + 24, 0);
    }

    private void startLands(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        setReflex((byte) 4, 0);
        // Counted for the log and the info output.
        starts++;
        everStarted = true;
        Vec3 b = bodyCentre(0.0F);
        Vec3 c = centre();
        level.playSound(null, b.x, b.y, b.z, OldestSounds.START.get(),
                SoundSource.HOSTILE, 16.0F, 1.0F);
        for (int r = 0; r < 3; r++) {
            ring(level, c.x, c.y + 0.1, c.z, 0.6 + r * 0.15, 24.0, 30 + r * 6);
        }
        fx(level, OldestParticles.MOTE.get(), b.x, b.y, b.z, 200, 16.0, 10.0, 16.0, 0.45);
        shake(level, b, 1.0F, 90.0);
        // Eligible players near are blasted unless they hold a key, in which case they only get a
        // message.
        for (ServerPlayer p : participants.near()) {
            if (!Participants.eligible(p)) continue;
            if (playing(p)) {
                p.displayClientMessage(say("message.binding.oldest.held_on"), true);
                continue;
            }
            // Every other eligible player near takes start damage, wherever they stand.
            OldestDamage.deal(level, p, OldestDamage.START, this, t.startDamage());
            // Thrown out at 0.5 and up at 1.0.
            throwPlayer(p, outward(p.position()).scale(0.5).add(0.0, 1.0, 0.0));
            p.displayClientMessage(warn("message.binding.oldest.started", ChatFormatting.GOLD), true);
        }
    }

    public void forceStart() {
        if (!(level() instanceof ServerLevel level) || mode() != 2) return;
        // Re-arms first so the forced start is not refused.
        startArmed = true;
        start(level);
    }

    private void woke(ServerLevel level) {
        // Only once, and only during the fight.
        if (reflex == 9 || mode() != 2) return;
        endStrike();
        settleSpin();
        setReflex((byte) 9, 0);
        seetheLeft = -1;
        entityData.set(DATA_SEETHE_AT, -1000L);
        // Breath freezes where it is for the whole woke reflex.
        setBreath((byte) 5, radius(0.0F), radius(0.0F), 1);
        Vec3 b = bodyCentre(0.0F);
        level.playSound(null, b.x, b.y, b.z, OldestSounds.WOKE.get(),
                SoundSource.HOSTILE, 24.0F, 1.0F);
        // Watching players, including those near the doorway, get the woke moment for wokeTicks.
        OldestMomentPayload.send(watching(level), 5, OldestTuning.get().wokeTicks(), 0);

        for (ServerPlayer p : watching(level)) {
            p.displayClientMessage(warn("message.binding.oldest.woke_now", ChatFormatting.RED), true);
        }
        shake(level, b, 1.0F, 120.0);
    }

    private void wokeTick(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        Vec3 b = bodyCentre(0.0F);
        if (reflexAge % 2 == 0) {
            // Motes burst every other tick and get faster as the reflex ages.
            fx(level, OldestParticles.MOTE.get(), b.x, b.y, b.z, 30, 14.0, 10.0, 14.0,
                    0.5 + reflexAge * 0.02);
        }
        // Dust falls every sixth tick.
        if (reflexAge % 6 == 0) dust(level, 12);
        // When wokeTicks is reached the Round's players are killed and the fight is lost.
        if (reflexAge >= t.wokeTicks()) unmake(level);
    }

    private void unmake(ServerLevel level) {
        DamageSource source = OldOneDamage.source(level, OldestDamage.WOKE, this);
        int n = 0;
        // The player list is copied because deaths change it during the loop.
        for (ServerPlayer p : List.copyOf(level.players())) {
            // Only living players in the Round who are not spectators or in creative mode are
            // affected.
            if (!p.isAlive() || p.isSpectator() || p.isCreative() || !inRound(p)) continue;
            // A very large hit from the woke damage source.
            p.hurt(source, 1.0E6F);
            // Anything that survived the hit is killed outright.
            if (p.isAlive()) {
                p.getCombatTracker().recordDamage(source, 1.0E6F);
                p.setHealth(0.0F);
                p.die(source);
            }
            // n counts every player affected, whether or not the hit alone killed them.
            n++;
        }
        BindingMod.LOGGER.info("The Old One older than the stars woke in copy {}: {} unmade in the Round", copy, n);
        // lost() then clears the arena and moves to the withdraw.
        lost(level);
    }

    public boolean inRound(Entity e) {
        Vec3 c = centre();
        double dx = e.getX() - c.x;
        double dz = e.getZ() - c.z;
        double dy = e.getY() - c.y;
        // Height counts too: from 16 below to 64 above the centre.
        if (dy < -16.0 || dy > 64.0) return false;
        // A worked example: a player at dx 5, dz 49 (r about 49.3) is in through the gateway; at
        // dx 12 with the same dz they are not.
        double r = Math.sqrt(dx * dx + dz * dz);
        // Inside the ring, or in the gateway on the positive-z side.
        return r <= 47.5
                || dz > 0.0 && Math.abs(dx) <= 9.0
                && r <= 51.0;
    }

    private void lost(ServerLevel level) {
        // Moorings, strikes, sections and reach holds are released first.
        letGo(level);
        // Marks the loss for info(); settle clears it again.
        woke = true;
        // Mode 4 runs withdrawing(), which after 60 ticks moves players out and settles the body.
        setMode((byte) 4);
        setReflex((byte) 0, 0);
        bar.removeAllPlayers();
        sleepBar.removeAllPlayers();
        dismissAll(level, true);
        // The gauge is reset at once, so the sleep bar and alarms start over.
        sleep = OldestTuning.get().sleepStart();
        entityData.set(DATA_SLEEP, sleep);
        // Over 60 ticks the breath eases back to the rest radius.
        setBreath((byte) 6, radius(0.0F), OldestTuning.get().radiusRest(), 60);
        // Everyone in the copy, plus anyone within 68 not already listed, is told once.
        List<ServerPlayer> told = inCopy(level);
        for (ServerPlayer p : within(level, 68.0)) {
            if (!told.contains(p)) told.add(p);
        }
        for (ServerPlayer p : told) {
            // false puts the message in chat rather than on the action bar.
            p.displayClientMessage(warn("message.binding.oldest.woke", ChatFormatting.RED), false);
        }
    }

    private void turnTell(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        // A random direction for each turn.
        int dir = random.nextBoolean() ? 1 : -1;
        int raw;
        // Picks a raw sector different from the last one, so two turns in a row never expose the
        // same side.
        do { raw = random.nextInt(6); } while (raw == lastRaw);
        // Low three bits carry the sector left raw, bit 8 the turning direction.
        setReflex((byte) 5, raw | (dir > 0 ? 8 : 0));
        // The target is 60° (π/3) on from the current spin; spin() eases toward it.
        entityData.set(DATA_SPIN, new Vector3f(spin, spin + dir * (float) (Math.PI / 3.0), 0.0F));
        Vec3 b = bodyCentre(0.0F);
        level.playSound(null, b.x, b.y, b.z, OldestSounds.TURN_TELL.get(),
                SoundSource.HOSTILE, 12.0F, 1.0F);
        for (ServerPlayer p : participants.near()) {
            // Only players in the moat or within 29.5 blocks flat get the turn hint, once per
            // fight.
            if (inMoat(p) || flat(p.position()) < 29.5
                    ? once(p, "turn") : false) {
                p.displayClientMessage(say("message.binding.oldest.turn"), true);
            }
        }
        // The next turn comes turnEvery ± turnJitter ticks later. With 400 and 40 that is 360 to
        // 440.
        turnIn = t.turnEvery() + random.nextInt(2 * t.turnJitter() + 1) - t.turnJitter();
    }

    private void turnTellTick(ServerLevel level) {
        // Particles every third tick of the tell.
        if (reflexAge % 3 != 0) return;
        int dir = (reflexArg & 8) != 0 ? 1 : -1;
        Vec3 c = centre();
        Vec3 b = bodyCentre(0.0F);
        // Motes sit just off the body, 0.8 beyond its radius.
        float r = radius(0.0F) + 0.8F;
        for (int k = 0; k < 6; k++) {
            double a = random.nextDouble() * Math.PI * 2;
            double y = b.y + (random.nextDouble() - 0.4) * 10.0;
            // The horizontal radius at that height, at least 1 so the square root never fails.
            double rr = Math.sqrt(Math.max(1.0, r * r - (y - b.y) * (y - b.y)));
            double x = c.x + Math.sin(a) * rr;
            double z = c.z - Math.cos(a) * rr;
            // (cos a, sin a) is tangent to the circle, and dir picks which way round.
            double vx = Math.cos(a) * dir * 0.35;
            double vz = Math.sin(a) * dir * 0.35;
            // A count of 0 makes the offsets a velocity, so each mote drifts along the surface.
            fx(level, OldestParticles.MOTE.get(), x, y, z, 0, vx, 0.0, vz, 1.0);
        }
        // Dust falls over the moat every sixth tick.
        if (reflexAge % 6 == 0) {
            double a = random.nextDouble() * Math.PI * 2;
            double rr = 18.0 + random.nextDouble() * 8.0;
            fx(level, new BlockParticleOption(ParticleTypes.FALLING_DUST,
                            Blocks.POLISHED_DIORITE.defaultBlockState()),
                    c.x + Math.sin(a) * rr, c.y - 2.8, c.z - Math.cos(a) * rr,
                    8, 1.5, 0.1, 1.5, 0.0);
        }
    }

    /**
     * The turn keeps the tell's argument, so the raw side and direction carry over.
     */
    private void turnRolls(ServerLevel level) {
        setReflex((byte) 6, reflexArg);
        Vec3 b = bodyCentre(0.0F);
        level.playSound(null, b.x, b.y - 2.0, b.z, OldestSounds.TURN.get(),
                SoundSource.HOSTILE, 12.0F, 1.0F);
    }

    private void turnTick(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        // Damage comes at ages 10, 30, 50 and so on through the roll.
        if (reflexAge % 20 != 10) return;
        for (ServerPlayer p : participants.near()) {
            if (!Participants.eligible(p) || !inMoat(p)) continue;
            OldestDamage.deal(level, p, OldestDamage.TURN, this, t.turnDamage());
        }
    }

    private void turnDone(ServerLevel level) {
        Vector3f s = entityData.get(DATA_SPIN);
        // Settles on the target, so spin() returns it with no further easing.
        spin = s.y;
        entityData.set(DATA_SPIN, new Vector3f(spin, spin, 0.0F));
        // The low three bits of the argument hold the raw sector.
        int raw = reflexArg & 7;
        rawSector = raw;
        lastRaw = raw;
        // The raw lasts the full rawTicks after a turn, and its ache is zeroed so it flinches only
        // from new blows.
        rawLeft = OldestTuning.get().rawTicks();
        ache[raw] = 0;
        entityData.set(DATA_RAW, (byte) raw);
        // Stamped now, so clients show a fresh raw.
        entityData.set(DATA_RAW_AT, now());
        setReflex((byte) 0, 0);
        Vec3 p = sidePoint(raw, 0.0);
        level.playSound(null, p.x, p.y, p.z, OldestSounds.RAW.get(), SoundSource.HOSTILE, 6.0F, 1.0F);
        for (ServerPlayer pl : participants.near()) {
            if (once(pl, "raw")) pl.displayClientMessage(say("message.binding.oldest.raw"), true);
        }
    }

    public void forceTurn() {
        if (!(level() instanceof ServerLevel level) || mode() != 2) return;
        settleSpin();
        setReflex((byte) 0, 0);
        turnTell(level);
    }

    /**
     * Works in any mode and does not check the fight.
     */
    public void forceRaw(int s) {
        rawSector = Math.floorMod(s, 6);
        lastRaw = rawSector;
        rawLeft = OldestTuning.get().rawTicks();
        entityData.set(DATA_RAW, (byte) rawSector);
        // Stamped now, as after a turn.
        entityData.set(DATA_RAW_AT, now());
    }

    private void wordTell(ServerLevel level, int which) {
        OldestTuning t = OldestTuning.get();
        setReflex((byte) 7, which);
        // lastWord makes timers() pick the other word next time.
        lastWord = which;
        // wordGap keeps two words apart even if a word is forced.
        wordGap = t.wordGap();
        // The next word comes wordEvery ± wordJitter ticks later, counting only while sleep is at
        // wordSleep or above.
        wordIn = t.wordEvery() + random.nextInt(2 * t.wordJitter() + 1) - t.wordJitter();
        Vec3 b = bodyCentre(0.0F);
        level.playSound(null, b.x, b.y + 4.0, b.z,
                which == 0 ? OldestSounds.WORD_WEIGHTLESS.get()
                        : OldestSounds.WORD_SLEEP.get(),
                SoundSource.HOSTILE, 14.0F, 1.0F);
        String key = which == 0
                ? "message.binding.oldest.word_weightless"
                : "message.binding.oldest.word_sleep";
        for (ServerPlayer p : participants.near()) {
            p.displayClientMessage(say(key), true);
        }
        // Moment 2 covers the tell plus the 16-tick act, with which word.
        OldestMomentPayload.send(within(level, 64.0), 2, t.wordTell() + 16, which);
    }

    private void wordTellTick(ServerLevel level, int which) {
        if (reflexAge % 2 != 0) return;
        Vec3 c = centre();
        for (int k = 0; k < 10; k++) {
            double a = random.nextDouble() * Math.PI * 2;
            // sqrt spreads the points evenly over the area from 17 to 46 blocks out.
            double rr = 17.0 + Math.sqrt(random.nextDouble()) * 29.0;
            double x = c.x + Math.sin(a) * rr;
            double z = c.z - Math.cos(a) * rr;
            if (which == 0) {
                // Lift motes rise from the moat floor inside 26.5, and from the ring outside it.
                fx(level, OldestParticles.MOTE.get(), x, c.y + (rr < 26.5 ? -2.8 : 0.2),
                        z, 0, 0.0, 0.12 + random.nextDouble() * 0.1, 0.0, 1.0);
            } else {
                // Sleep motes drift down from 10 to 22 blocks above.
                fx(level, OldestParticles.MOTE.get(), x, c.y + 10.0 + random.nextDouble() * 12.0,
                        z, 0, 0.0, -0.08 - random.nextDouble() * 0.05, 0.0, 1.0);
            }
        }
    }

    /** Speaks a word: 0 lifts everyone in the round, 1 puts them to sleep. */
    private void word(ServerLevel level, int which) {
        OldestTuning t = OldestTuning.get();
        // The act holds for 16 ticks.
        setReflex((byte) 8, which);
        Vec3 b = bodyCentre(0.0F);
        if (which == 0) {
            level.playSound(null, b.x, b.y, b.z, OldestSounds.LIFT.get(), SoundSource.HOSTILE, 10.0F, 1.0F);
            // Players under a roof are spared.
            for (ServerPlayer p : participants.near()) {
                // Engulfed players are skipped by the lift.
                if (!Participants.eligible(p) || SkyKin.engulfed(p)) continue;
                // Key holders are spared and told so.
                if (playing(p)) { p.displayClientMessage(say("message.binding.oldest.held_on"), true); continue; }
                // A roof within six blocks spares them.
                if (roofed(level, p)) continue;
                // Levitation for floatTicks, then slow falling for driftTicks longer, so the way
                // back down is gentle.
                p.addEffect(new MobEffectInstance(MobEffects.LEVITATION, t.floatTicks(), 0, false, true, true), this);
                p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, t.floatTicks() + t.driftTicks(), 0,
                        false, true, true), this);
            }
            // Living chanters are lifted too, with no particles or icon.
            for (int i = 0; i < 6; i++) {
                Mob ch = chanterAt(level, i);
                if (ch == null) continue;
                ch.addEffect(new MobEffectInstance(MobEffects.LEVITATION, t.floatTicks(), 0, false, false, false), this);
                ch.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, t.floatTicks() + t.driftTicks(), 0,
                        false, false, false), this);
            }
        } else {
            level.playSound(null, b.x, b.y, b.z, OldestSounds.HUSH_FALL.get(), SoundSource.HOSTILE, 10.0F, 1.0F);
            for (ServerPlayer p : participants.near()) {
                if (!Participants.eligible(p)) continue;
                if (playing(p)) { p.displayClientMessage(say("message.binding.oldest.held_on"), true); continue; }
                // A player kept awake is not put to sleep.
                if (Drowsy.keptAwake(p)) continue;
                // Sleep lasts sleepTicks.
                Drowsy.sleep(p, t.sleepTicks());
                p.displayClientMessage(say("message.binding.oldest.asleep"), true);
            }
        }
    }

    /** Starts the tell for a word right away. */
    public void forceWord(int which) {
        // A forced word skips the gap and timers but still needs the fight.
        if (level() instanceof ServerLevel level && mode() == 2) {
            settleSpin();
            setReflex((byte) 0, 0);
            wordTell(level, which);
        }
    }

    /** A roof to stand under: anything solid within six blocks of the head. */
    static boolean roofed(ServerLevel level, Player p) {
        BlockPos head = BlockPos.containing(p.getX(), p.getEyeY(), p.getZ());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Checks the six block positions above the one holding the eyes.
        for (int dy = 1; dy <= 6; dy++) {
            at.set(head.getX(), head.getY() + dy, head.getZ());
            // Any block with a collision shape counts, including slabs and glass.
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty())
                return true;
        }
        return false;
    }

    private void timers(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        int m = movement();
        int b = band(sleep);

        // The gap counts down even while a reflex plays.
        if (wordGap > 0) wordGap--;

        // Turns come from II on, only out of deep sleep and with nothing else playing. turnIn
        // keeps falling while blocked, so the turn fires as soon as it is free.
        if (m >= 2 && --turnIn <= 0 && b > 0 && !reflexBusy() && strike == 0) turnTell(level);

        // Words alternate between the lift and the sleep.
        if (m >= 3) {
            // The word clock runs only while the gauge is at wordSleep or above.
            if (sleep >= t.wordSleep()) wordIn--;
            // A word is due by its timer, on surfacing, or on entering III.
            boolean due = wordIn <= 0 || wordOnSurfacing || firstWord;
            // Even when due, a word waits for the gap, for reflexes and for strikes to end.
            if (due && wordGap <= 0 && !reflexBusy() && strike == 0) {
                wordOnSurfacing = firstWord = false;
                // Alternates with the last word.
                wordTell(level, lastWord == 0 ? 1 : 0);
            }
        }

        // A seethe is considered only when none is underway.
        if (m >= 2 && --welterIn <= 0 && seetheLeft < 0) {
            // The timer restarts whether or not a seethe begins.
            welterIn = m >= 3 ? t.welterEveryIII() : t.welterEvery();
            // A new seethe begins only while fewer than 1 + fighting/2 welters live; with fighting
            // 4, while fewer than 3.
            if (liveWelters(level) < 1 + fighting / 2) seetheBegin(level);
        }

        // Start raising chanters in a few random empty slots.
        if (--remanIn <= 0) {
            // The interval depends on the fight's size.
            remanIn = t.remanEvery(fighting);
            // Fights of two or fewer raise remanFew chanters at a time; larger ones raise
            // remanMany.
            int many = fighting <= 2 ? t.remanFew() : t.remanMany();
            List<Integer> empty = new ArrayList<>();
            // Empty means no chanter and not already rising.
            for (int i = 0; i < 6; i++) if (chanters[i] == null && rising[i] == 0) empty.add(i);
            // Shuffles with a new Random seeded from the entity's random.
            Collections.shuffle(empty, new Random(random.nextLong()));
            // Starts the rising; keys() steps the chanter out after riseTicks.
            for (int k = 0; k < Math.min(many, empty.size()); k++) {
                rising[empty.get(k)] = t.riseTicks();
            }
        }
    }
    /**
     * Server ticks since the strike began, counted in strikes().
     */
    private int strikeAge;
    /** Star-fall craters. */
    private final List<Vec3> marks = new ArrayList<>();
    /**
     * Sweep start angle, current line and direction, in degrees about the centre.
     */
    private float sweepFrom, sweepAt;
    private int sweepDir = 1;
    /**
     * Players already hit by this sweep, so each is hit once.
     */
    private final Set<UUID> swept = new HashSet<>();
    /**
     * Gaze target player, current aim point, and which of the three eyes is open.
     */
    @Nullable private UUID gazeTarget;
    private Vec3 gazeAim = Vec3.ZERO;
    /**
     * Angles of the dropped sections, and how many are down.
     */
    private final float[] dropped = new float[3];
    private int droppedN;
    /** Ticks until the dropped sections are raised again. */
    private int droppedLeft;
    /**
     * Index into the mesh's great eyes, 0 to 2.
     */
    private int gazeEye;

    /**
     * A radius of 33 blocks; domainAt itself uses the literals 34 and 33.
     */
    public static final double DOMAIN_R = 33.0;

    public byte strike() { return entityData.get(DATA_STRIKE); }

    /** Ticks since the current strike began. */
    public float strikeAge(float partialTick) {
        // From the synced stamp, so clients age the strike by game time.
        return now() - entityData.get(DATA_STRIKE_AT) + partialTick;
    }

    /** The strike's parameter: star-fall mark count, or the packed sweep. */
    public int strikeArg() { return entityData.get(DATA_STRIKE_ARG); }

    public Vec3 gazeAt() {
        Vector3f v = entityData.get(DATA_GAZE_AT);
        // Rebuilt on the centre from the synced offset.
        return centre().add(v.x, v.y, v.z);
    }

    /** Pack/unpack the sweep's {from, direction} into the one synced arg (degrees × 10 in the low 16 bits, plus a direction bit). */
    public static int packSweep(float from, int dir) {
        // Degrees times 10 fill the low 16 bits and 1 << 16 holds the direction. From 370.5° with
        // direction 1 it packs 105 | 65536 = 65641.
        return Math.round(Mth.positiveModulo(from, 360.0F) * 10.0F) | (dir > 0 ? 1 << 16 : 0);
    }

    /**
     * Undoes the packing: 65641 & 0xFFFF = 105, giving 10.5°.
     */
    public static float sweepFromOf(int arg) { return (arg & 0xFFFF) / 10.0F; }

    public static int sweepDirOf(int arg) { return (arg & 0x10000) != 0 ? 1 : -1; }

    /**
     * Restarts the server age at 0 and stamps now for clients.
     */
    private void setStrike(byte kind, int arg) {
        strike = kind;
        strikeAge = 0;
        entityData.set(DATA_STRIKE, kind);
        entityData.set(DATA_STRIKE_AT, now());
        entityData.set(DATA_STRIKE_ARG, arg);
    }

    private void endStrike() {
        strike = 0;
        strikeAge = 0;
        marks.clear();
        swept.clear();
        gazeTarget = null;
        // Only the kind is synced back to 0; the stamp and argument stay until the next strike.
        if (entityData.get(DATA_STRIKE) != 0) {
            entityData.set(DATA_STRIKE, (byte) 0);
        }
    }

    /**
     * Jitter is symmetric about every, and the result is at least 60. With 400 and 50 it is 350 to
     * 450.
     */
    private int next(int every, int jitter) { return Math.max(60, every + (jitter > 0 ? random.nextInt(2 * jitter + 1) - jitter : 0)); }

    /** The ground (top block face) under a point, or the point itself if none is close. */
    private Vec3 ground(ServerLevel level, double x, double y, double z) {
        Vec3 from = new Vec3(x, y, z);
        // Searches 14 blocks down for a collider.
        Vec3 to = new Vec3(x, y - 14.0, z);
        BlockHitResult hit = level.clip(
                new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A miss keeps the point as given; a hit sits just above the face.
        return hit.getType() == HitResult.Type.MISS ? from : hit.getLocation().add(0.0, 0.05, 0.0);
    }

    private float angleOf(Vec3 at) {
        Vec3 c = centre();
        // 0 to 360, with 0 at north turning toward east, as in sectorOf.
        return Mth.positiveModulo((float) Math.toDegrees(Math.atan2(at.x - c.x, -(at.z - c.z))), 360.0F);
    }

    /** Is the entity on the ring band (26.2-47 flat, -0.5 to 4.5 above the centre)? */
    boolean onRing(Entity p) {
        // The outer ring floor: 26.2 to 47 flat, 0.5 below to 4.5 above the centre.
        double r = flat(p.position());
        double dy = p.getY() - centre().y;
        return r >= 26.2 && r <= 47.0 && dy >= -0.5 && dy <= 4.5;
    }

    private void strikes(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        // The dropped-section timer runs even while a strike plays.
        if (droppedLeft > 0 && --droppedLeft == 0) raiseSections(level);
        // A running strike is stepped, and no new one starts until it ends.
        if (strike != 0) {
            strikeAge++;
            switch (strike) {
                case 1 -> starfallTick(level);
                case 2 -> sweepTick(level);
                case 3 -> gazeTick(level);
                case 4 -> quakeTick(level);
                default -> endStrike();
            }
            // Nothing else is counted down during a strike.
            return;
        }
        // Paused or during a reflex, the countdowns hold.
        if (paused || reflexBusy()) return;

        int m = movement();
        // The quake countdown runs in every movement; the others wait for their movement.
        if (quakeIn > 0) quakeIn--;
        if (m >= 2 && starfallIn > 0) starfallIn--;
        if (m >= 2 && sweepIn > 0) sweepIn--;
        if (m >= 3 && gazeIn > 0) gazeIn--;

        // One strike per tick: quake first, then starfall, sweep and gaze. A timer that hits 0
        // while another wins waits at 0 for its turn.
        if (quakeIn == 0) {
            quakeIn = -1;
            quakeBegin(level);
        } else if (m >= 2 && starfallIn == 0) {
            // Rescheduled when it fires.
            starfallIn = next(t.starfallEvery(), t.starfallJitter());
            starfallBegin(level);
        } else if (m >= 2 && sweepIn == 0 && beat() == 1 && beatAge(0) < 30) {
            // A sweep starts only in the first 30 ticks of an inhale, so it stays at 0 until then.
            sweepIn = next(t.sweepEvery(), t.sweepJitter());
            sweepBegin(level);
        } else if (m >= 3 && gazeIn == 0) {
            // Gaze comes from III on.
            gazeIn = next(t.gazeEvery(), t.gazeJitter());
            gazeBegin(level);
        }
    }

    /** Force one strike: "starfall", "sweep", "gaze", or "quake". */
    public boolean forceStrike(String name) {
        // Forcing ends any running strike first.
        if (!(level() instanceof ServerLevel level) || mode() != 2) return false;
        // An unknown name still ends the running strike before reporting false.
        endStrike();
        switch (name) {
            case "starfall" -> starfallBegin(level);
            case "sweep" -> sweepBegin(level);
            case "gaze" -> gazeBegin(level);
            case "quake" -> quakeBegin(level);
            default -> { return false; }
        }
        return true;
    }

    // -- star-fall --
    private void starfallBegin(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        marks.clear();
        Vec3 c = centre();
        // One mark beside each player in the round, then a few spare ones spread over the ring.
        for (ServerPlayer p : participants.near()) {
            // Only eligible players in the Round without a key get a mark.
            if (!Participants.eligible(p) || !inRound(p) || playing(p)) continue;
            // Each mark lands up to 1.4 blocks from the player.
            double a = random.nextDouble() * Math.PI * 2.0, d = random.nextDouble() * 1.4;
            marks.add(ground(level, p.getX() + Math.sin(a) * d, p.getY() + 0.5, p.getZ() + Math.cos(a) * d));
            if (once(p, "starfall")) p.displayClientMessage(warn("message.binding.oldest.starfall", ChatFormatting.GOLD), true);
        }
        // Extra marks number 2 + fighting, found in up to 40 tries, with at most 24 marks in all.
        int extra = 2 + fighting;
        for (int k = 0; k < 40 && extra > 0 && marks.size() < 24; k++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double rr = 28.0 + random.nextDouble() * 17.0;
            // One in three extra marks beyond 41.5 blocks starts higher, for the raised outer
            // ring.
            boolean up = random.nextInt(3) == 0 && rr > 41.5;
            Vec3 at = ground(level, c.x + Math.sin(a) * rr, c.y + (up ? 7.0 : 1.0), c.z - Math.cos(a) * rr);
            boolean far = true;
            // Extra marks keep 6 blocks from every other mark.
            for (Vec3 m : marks) if (m.distanceToSqr(at) < 36.0) far = false;
            if (far) { marks.add(at); extra--; }
        }
        // The argument holds the mark count.
        setStrike((byte) 1, marks.size());
        // Clients get the marks and tell time to draw the warnings.
        OldestStrikePayload.send(watching(level), (byte) 1, t.starfallTell(), marks, c);
        Vec3 b = bodyCentre(0);
        level.playSound(null, b.x, b.y + radius(0), b.z, OldestSounds.STARFALL_TELL.get(),
                SoundSource.HOSTILE, 14.0F, 1.0F);
        fx(level, OldestParticles.MOTE.get(), b.x, b.y + radius(0), b.z, 80, 7.0, 3.0, 7.0, 0.35);
    }

    private void starfallTick(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        int tell = t.starfallTell();
        // During the last 10 ticks of the tell, streaks fall from 30 blocks above each mark, 3
        // blocks per tick.
        if (strikeAge >= tell - 10 && strikeAge < tell && strikeAge % 2 == 0) {
            for (Vec3 m : marks) {
                fx(level, ParticleTypes.END_ROD, m.x, m.y + (tell - strikeAge) * 3.0, m.z, 2, 0.1, 0.5, 0.1, 0.0);
            }
        }
        // Lands on the exact tick the tell ends.
        if (strikeAge == tell) starfallLands(level);
        // Ends 14 ticks after landing.
        if (strikeAge >= tell + 14) endStrike();
    }

    private void starfallLands(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        float radius = t.starfallRadius();
        // A player is hit by at most one star per volley.
        Set<UUID> hit = new HashSet<>();
        for (Vec3 m : marks) {
            // A star that meets a roof only sparks there; only open ground takes the full crater.
            Vec3 r = starRoof(level, m);
            // A roofed mark only sparks at the roof and hurts no one.
            if (r != null) {
                fx(level, ParticleTypes.END_ROD, r.x, r.y + 0.3, r.z, 24, 0.6, 0.2, 0.6, 0.15);
                level.playSound(null, r.x, r.y, r.z, OldestSounds.STARFALL.get(), SoundSource.HOSTILE, 3.0F, 1.25F);
                continue;
            }
            level.playSound(null, m.x, m.y, m.z, OldestSounds.STARFALL.get(), SoundSource.HOSTILE,
                    5.0F, 0.9F + random.nextFloat() * 0.2F);
            fx(level, ParticleTypes.END_ROD, m.x, m.y + 0.3, m.z, 40, 0.8, 0.3, 0.8, 0.25);
            fx(level, OldestParticles.MOTE.get(), m.x, m.y + 0.5, m.z, 20, 1.0, 0.6, 1.0, 0.15);
            // A ring of 0.6 × the blast radius marks the crater.
            ring(level, m.x, m.y + 0.1, m.z, 0.3, radius * 0.6, 16);
            shake(level, m, 0.35F, 12.0);
            for (ServerPlayer p : participants.near()) {
                if (!Participants.eligible(p) || hit.contains(p.getUUID())) continue;
                double d = p.position().distanceTo(m);
                // Hit within radius + 0.3 in straight-line distance and within 2.5 blocks of
                // height.
                if (d > radius + 0.3 || Math.abs(p.getY() - m.y) > 2.5) continue;
                hit.add(p.getUUID());
                // Full damage at the centre, half at the edge.
                double edge = Mth.clamp((d - 1.5) / Math.max(0.1, radius - 1.5), 0.0, 1.0);
                // With radius 4, d = 2.75 gives edge 0.5 and 0.75 of the damage.
                float dmg = t.starfallDamage() * (float) (1.0 - 0.5 * edge);
                OldestDamage.deal(level, p, OldestDamage.STARFALL, this, dmg);
                Vec3 away = new Vec3(p.getX() - m.x, 0.0, p.getZ() - m.z);
                double l = away.length();
                // Thrown 0.45 away from the mark and 0.45 up; a player on the mark only goes up.
                throwPlayer(p, (l < 0.001 ? Vec3.ZERO : away.scale(0.45 / l)).add(0, 0.45, 0));
            }
            // The crater glows for 1200 ticks.
            EmberLightBlock.light(level, BlockPos.containing(m.x, m.y + 0.6, m.z), 1200);
            // An ember may drop with emberChance, rising a little with a 10-tick pickup delay.
            if (random.nextFloat() < t.emberChance()) {
                ItemEntity ember = new ItemEntity(level, m.x, m.y + 0.4, m.z,
                        new ItemStack(SkyKinItems.STAR_EMBER.get()));
                ember.setDeltaMovement(0.0, 0.2, 0.0);
                ember.setPickUpDelay(10);
                level.addFreshEntity(ember);
            }
        }
    }

    /** The highest solid face above the mark (within reach), or null if the sky is clear. */
    @Nullable
    private Vec3 starRoof(ServerLevel level, Vec3 m) {
        Vec3 c = centre();
        double dx = m.x - c.x, dz = m.z - c.z;
        double rr = dx * dx + dz * dz;
        double inner = 44.5;
        // The search top follows a dome: 60.5 above the centre at its middle, falling to 16 at
        // 44.5 blocks out.
        double dome = c.y + 16.0 + (rr < inner * inner ? Math.sqrt(inner * inner - rr) : 0.0);
        // At most 30 above the mark.
        double top = Math.min(m.y + 30.0, dome);
        // If the search top is no higher than 2.2 above the mark, there is no room for a roof.
        if (top <= m.y + 2.2) return null;
        // Clips down from the top to 2.2 above the mark, so the floor under the mark is not hit.
        BlockHitResult roof = level.clip(new ClipContext(new Vec3(m.x, top, m.z), m.add(0, 2.2, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return roof.getType() == HitResult.Type.MISS ? null : roof.getLocation();
    }

    // -- ring-sweep --
    private void sweepBegin(ServerLevel level) {
        List<ServerPlayer> ring = new ArrayList<>();
        // Eligible players on the ring without a key are the candidates.
        for (ServerPlayer p : participants.near()) if (Participants.eligible(p) && onRing(p) && !playing(p)) ring.add(p);
        sweepDir = random.nextBoolean() ? 1 : -1;
        // Aims at a random candidate, or at a random angle when there is none.
        float base = ring.isEmpty() ? random.nextFloat() * 360.0F
                : angleOf(ring.get(random.nextInt(ring.size())).position());
        // Starts 8–22° behind the target against the sweep's direction, so the target gets the
        // tell before the line reaches them.
        sweepFrom = Mth.positiveModulo(base - sweepDir * (8.0F + random.nextFloat() * 14.0F), 360.0F);
        sweepAt = sweepFrom;
        swept.clear();
        // Start and direction are packed into the one synced argument.
        setStrike((byte) 2, packSweep(sweepFrom, sweepDir));
        Vec3 b = bodyCentre(0);
        level.playSound(null, b.x, b.y + 16.0, b.z, OldestSounds.SWEEP_TELL.get(), SoundSource.HOSTILE,
                14.0F, 1.0F);
        for (ServerPlayer p : participants.near()) {
            // The sweep hint goes to ring players, at most once per 600 ticks each.
            if (onRing(p) && once(p, "sweep", 600L)) {
                p.displayClientMessage(warn("message.binding.oldest.sweep", ChatFormatting.GOLD), true);
            }
        }
    }

    private void sweepTick(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        int tell = t.sweepTell();
        int time = t.sweepTime();
        Vec3 c = centre();
        // The tell shows the start line and hurts no one.
        if (strikeAge < tell) {
            // The tell: motes rising off the ring along the starting angle.
            if (strikeAge % 4 == 0) {
                double a = Math.toRadians(sweepFrom);
                for (double rr = 27.0; rr < 46.0; rr += 2.5) {
                    fx(level, OldestParticles.MOTE.get(),
                            c.x + Math.sin(a) * rr, c.y + 0.2, c.z - Math.cos(a) * rr, 1, 0.1, 0.3, 0.1, 0.02);
                }
            }
            return;
        }
        if (strikeAge == tell) {
            Vec3 b = bodyCentre(0);
            level.playSound(null, b.x, b.y + 8, b.z, OldestSounds.SWEEP.get(), SoundSource.HOSTILE, 16.0F, 1);
        }
        // The fraction of the swing done, capped at 1.
        float f = Math.min(1, (strikeAge - tell) / (float) time);
        float prev = sweepAt;
        // The line turns through 240° over sweepTime ticks.
        sweepAt = sweepFrom + sweepDir * 240F * f;
        // This tick's swept arc runs from from for span degrees.
        float from = sweepDir > 0 ? prev : sweepAt;
        float span = Math.abs(sweepAt - prev);
        for (ServerPlayer p : participants.near()) {
            if (!Participants.eligible(p) || swept.contains(p.getUUID()) || !onRing(p)) continue;
            if (playing(p)) continue;
            // A worked example: with dir −1, prev 100 and sweepAt 96, from is 96 and span 4, and a
            // player at 98.5° (rel 2.5) is hit; 1.5° of slack is allowed.
            float rel = Mth.positiveModulo(angleOf(p.position()) - from, 360);
            if (rel > span + 1.5F) continue;
            // Recorded so each player is hit once per sweep.
            swept.add(p.getUUID());
            OldestDamage.deal(level, p, OldestDamage.SWEEP, this, t.sweepDamage());
            // Thrown outward and along the direction of the sweep.
            double a = Math.toRadians(sweepAt);
            // The tangent at the line's angle, signed by direction, pushes players along the
            // sweep.
            Vec3 along = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(sweepDir);
            throwPlayer(p, outward(p.position()).scale(0.8).add(along.scale(0.55)).add(0, 0.75, 0));
            fx(level, OldestParticles.MOTE.get(), p.getX(), p.getY() + 1, p.getZ(), 24, 0.6, 0.8, 0.6, 0.15);
            shake(level, p.position(), 0.7F, 8);
        }
        // Motes along the current sweep line.
        if (strikeAge % 2 == 0) {
            double a = Math.toRadians(sweepAt);
            for (double rr = 27.5; rr < 46.0; rr += 3) {
                fx(level, OldestParticles.MOTE.get(),
                        c.x + Math.sin(a) * rr, c.y + 0.4, c.z - Math.cos(a) * rr, 2, 0.3, 0.4, 0.3, 0.08);
            }
        }
        // Ends once the full arc is swept.
        if (f >= 1) endStrike();
    }

    /** An eye's direction off the body centre, turned by the body's spin. */
    Vec3 greatEyeDir(int i) {
        double[] e = OldestMesh.greatEye(i);
        double sp = spin(0);
        double cs = Math.cos(sp), sn = Math.sin(sp);
        // Rotates the mesh eye direction about the vertical by the spin, so the eye turns with the
        // body.
        return new Vec3(e[0] * cs - e[2] * sn, e[1], e[0] * sn + e[2] * cs);
    }

    /** Where an eye opens: its pupil face, standing proud of the hull. */
    public Vec3 greatEyeFront(int i) {
        // The eye front sits 0.6 outside the body's surface.
        return bodyCentre(0).add(greatEyeDir(i).scale(radius(0) + 0.6));
    }

    /** Whether this eye can see a point: it must lie in front of the eye, not behind the body, and not be blocked. */
    boolean eyeSees(ServerLevel level, int i, Vec3 to) {
        Vec3 from = greatEyeFront(i);
        Vec3 n = greatEyeDir(i);
        Vec3 b = bodyCentre(0);
        Vec3 d = to.subtract(from);
        double len2 = d.lengthSqr();
        // A point on the eye itself counts as seen.
        if (len2 < 1.0e-4) return true;
        // The point must lie within about 78° of the eye's facing (dot product 0.2 or more).
        if (d.normalize().dot(n) < 0.2) return false;
        // The closest point of the sight line to the body centre, clamped to the segment.
        double k = Mth.clamp(b.subtract(from).dot(d) / len2, 0, 1);
        double rad = radius(0) - 0.6;
        // A line passing deeper than radius − 0.6 into the body is blocked by the body.
        if (from.add(d.scale(k)).distanceToSqr(b) < rad * rad) return false;
        BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A block hit within 0.6 of the target still counts as seen.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(to) < 0.36;
    }

    private void gazeBegin(ServerLevel level) {
        // Random among the visible players and eyes; with none, try again later.
        ServerPlayer best = null;
        int bestEye = -1;
        double bestScore = -1;
        for (ServerPlayer p : participants.near()) {
            if (!Participants.eligible(p) || !inRound(p) || playing(p)) continue;
            for (int i = 0; i < 3; i++) {
                if (!eyeSees(level, i, p.getEyePosition())) continue;
                // A fresh random score for each visible pair picks uniformly among the
                // player-and-eye pairs.
                double score = random.nextDouble();
                if (score > bestScore) { bestScore = score; best = p; bestEye = i; }
            }
        }
        // With no one visible, it tries again in 200 ticks.
        if (best == null) { gazeIn = 200; return; }
        // The aim starts on the ground six blocks from the target, toward the eye.
        gazeTarget = best.getUUID();
        gazeEye = bestEye;
        Vec3 c = centre();
        Vec3 at = best.position();
        Vec3 from = greatEyeFront(bestEye);
        // The horizontal direction from the target toward the eye.
        Vec3 in = new Vec3(from.x - at.x, 0, from.z - at.z);
        double l = in.length();
        // A target straight under the eye is aimed at directly.
        gazeAim = l < 0.001 ? at : ground(level, at.x + in.x / l * 6, at.y + 1, at.z + in.z / l * 6);
        // The aim is synced relative to the centre.
        entityData.set(DATA_GAZE_AT, gazeAim.subtract(c).toVector3f());
        // The argument holds which eye opens.
        setStrike((byte) 3, bestEye);
        level.playSound(null, from.x, from.y, from.z, OldestSounds.GAZE_OPEN.get(), SoundSource.HOSTILE, 14, 1);
        // Only the target is warned.
        best.displayClientMessage(warn("message.binding.oldest.gaze", ChatFormatting.LIGHT_PURPLE), true);
    }

    private void gazeTick(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        int open = t.gazeOpen();
        int aim = t.gazeAim();
        int stare = t.gazeStare();
        // The target is looked up each tick by UUID.
        ServerPlayer target = gazeTarget == null ? null : level.getServer().getPlayerList().getPlayer(gazeTarget);
        // A target that is dead, elsewhere or no longer eligible stops being tracked, and the aim
        // stays put.
        if (target != null && (!target.isAlive() || target.level() != level || !Participants.eligible(target))) {
            target = null;
        }
        // While aiming and staring, the aim follows the target at a limited speed.
        if (target != null && strikeAge >= open && strikeAge < open + aim + stare) {
            Vec3 want = target.position().add(0, target.getBbHeight() * 0.55, 0);
            Vec3 d = want.subtract(gazeAim);
            // The aim moves up to 0.6 blocks per tick while aiming and 0.3 while staring, so
            // moving players can get out of the beam.
            double most = strikeAge < open + aim ? 0.6 : 0.3;
            gazeAim = d.length() <= most ? want : gazeAim.add(d.normalize().scale(most));
            entityData.set(DATA_GAZE_AT, gazeAim.subtract(centre()).toVector3f());
        }
        Vec3 from = greatEyeFront(gazeEye);
        // The gaze sound plays as the stare begins.
        if (strikeAge == open + aim) level.playSound(null, from.x, from.y, from.z, OldestSounds.GAZE.get(), SoundSource.HOSTILE, 12.0F, 1);
        int into = strikeAge - open - aim;
        // The beam lasts for the stare.
        if (into >= 0 && into < stare) {
            Vec3 dir = gazeAim.subtract(from);
            if (dir.lengthSqr() > 1.0e-4) {
                dir = dir.normalize();
                // The beam reaches 140 blocks or the first block.
                BlockHitResult hit = level.clip(new ClipContext(from, from.add(dir.scale(140)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                Vec3 end = hit.getType() == HitResult.Type.MISS ? from.add(dir.scale(140)) : hit.getLocation();
                if (into % 2 == 0) fx(level, ParticleTypes.END_ROD,
                        end.x, end.y + 0.1, end.z, 3, 0.25, 0.1, 0.25, 0.05);
                // Damage is checked every 10 ticks of the stare.
                if (into % 10 == 0) {
                    Vec3 seg = end.subtract(from);
                    double len2 = seg.lengthSqr();
                    for (ServerPlayer p : participants.near()) {
                        if (!Participants.eligible(p) || playing(p)) continue;
                        Vec3 mid = p.position().add(0, p.getBbHeight() * 0.5, 0);
                        // The nearest point on the beam to the player's middle.
                        double k = Mth.clamp(mid.subtract(from).dot(seg) / len2, 0, 1);
                        // Within 1.1 blocks of the beam.
                        if (from.add(seg.scale(k)).distanceToSqr(mid) <= 1.1 * 1.1) {
                            // The eye must also see that player; a beam grazing past a wall corner
                            // does not count.
                            if (!eyeSees(level, gazeEye, mid)) continue;
                            OldestDamage.deal(level, p, OldestDamage.GAZE, this, t.gazeDamage());
                            fx(level, ParticleTypes.END_ROD,
                                    mid.x, mid.y, mid.z, 6, 0.3, 0.4, 0.3, 0.05);
                        }
                    }
                }
            }
        }
        // Closes 16 ticks after the stare ends.
        if (strikeAge >= open + aim + stare + 16) endStrike();
    }

    /** A hit near the open eye during the gaze interrupts it. */
    private boolean blinded(ServerLevel level, @Nullable ServerPlayer by, Vec3 at) {
        OldestTuning t = OldestTuning.get();
        // Only during a gaze, before its stare ends.
        if (strike != 3 || strikeAge >= t.gazeOpen() + t.gazeAim() + t.gazeStare()) return false;
        // Measures to the eye on the body's surface, not the proud pupil face.
        Vec3 e = bodyCentre(0).add(greatEyeDir(gazeEye).scale(radius(0)));
        double size = OldestMesh.greatEye(gazeEye)[3];
        // Within the eye's size plus 2.5 blocks.
        if (at.distanceTo(e) > size + 2.5) return false;
        endStrike();
        level.playSound(null, e.x, e.y, e.z, OldestSounds.CHOKE.get(), SoundSource.HOSTILE, 10, 1.3F);
        fx(level, ParticleTypes.END_ROD, e.x, e.y, e.z, 40, 1.5, 1.5, 1.5, 0.2);
        // Blinding calms half as much as a choke.
        pendingFall += t.emberCalm() * 0.5F;
        // The hit flash shows at the eye.
        setHit(greatEyeDir(gazeEye));
        for (ServerPlayer p : participants.near()) p.displayClientMessage(
                warn("message.binding.oldest.gaze_blind", ChatFormatting.GOLD), true);
        if (by != null) participants.hurtBy(by);
        return true;
    }

    private void quakeBegin(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        // Sections still down from a last quake are raised before new ones drop.
        if (sectionsDown) raiseSections(level);
        // Up to three section angles, apart from each other and from standing moorings.
        float[] picked = new float[3];
        int n = 0;
        // At most 400 tries for three angles.
        for (int tries = 0; n < 3 && tries < 400; tries++) {
            float a = random.nextFloat() * 360.0F;
            // Skips 315° to 45° around north and 160° to 200° around south.
            if (a < 45.0F || a > 315.0F || (a > 160.0F && a < 200.0F)) continue;
            boolean ok = true;
            for (int k = 0; k < n; k++) {
                if (Math.abs(Mth.wrapDegrees(a - picked[k])) < 60.0F) ok = false;
            }
            // Keeps 18° away from standing moorings so none is undercut.
            for (int i = 0; i < mooringUp.length; i++) {
                if (mooringUp[i] && Math.abs(Mth.wrapDegrees(a - mooringAt[i])) < 18.0F) ok = false;
            }
            if (ok) picked[n++] = a;
        }
        // There may be fewer than three sections.
        droppedN = n;
        // Copies all three slots, including unused ones past droppedN.
        System.arraycopy(picked, 0, dropped, 0, 3);
        List<Vec3> secs = new ArrayList<>();
        // Angles travel in x of each Vec3, sent raw rather than as positions.
        for (int k = 0; k < n; k++) secs.add(new Vec3(picked[k], 0, 0));
        // The argument holds the section count.
        setStrike((byte) 4, n);
        // Watching clients get the sections and tell time.
        OldestStrikePayload.sendRaw(watching(level), (byte) 4, t.quakeTell(), secs);
        Vec3 c = centre();
        level.playSound(null, c.x, c.y + 4, c.z, OldestSounds.QUAKE_TELL.get(), SoundSource.HOSTILE, 16, 1);
        shake(level, c, 0.35F, 90);
        dust(level, 40);
        for (ServerPlayer p : participants.near()) {
            if (once(p, "quake")) {
                p.displayClientMessage(warn("message.binding.oldest.quake", ChatFormatting.GOLD), true);
            }
        }
    }

    private void quakeTick(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        int tell = t.quakeTell();
        Vec3 c = centre();
        // Sparks and chips rise along each section every third tick of the tell.
        if (strikeAge < tell && strikeAge % 3 == 0) {
            for (int k = 0; k < droppedN; k++) {
                // ±9° of jitter about each section's angle.
                double a = Math.toRadians(dropped[k] + (random.nextDouble() - 0.5) * 18.0);
                // Between 26.5 and 32, the section's radius band.
                double rr = 26.5 + random.nextDouble() * 5.5;
                fx(level, ParticleTypes.END_ROD, c.x + Math.sin(a) * rr, c.y + 0.1, c.z - Math.cos(a) * rr,
                        2, 0.3, 0.05, 0.3, 0.03);
                fx(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.CALCITE.defaultBlockState()),
                        c.x + Math.sin(a) * rr, c.y + 0.1, c.z - Math.cos(a) * rr, 4, 0.4, 0.1, 0.4, 0.1);
            }
        }
        // At the end of the tell the sections drop and debris is scheduled.
        if (strikeAge == tell) {
            dropSections(level);
            level.playSound(null, c.x, c.y, c.z, OldestSounds.QUAKE.get(), SoundSource.HOSTILE, 18, 1);
            shake(level, c, 0.9F, 90);
            // Debris lands near each player in the round, plus some at random.
            marks.clear();
            for (ServerPlayer p : participants.near()) {
                if (!Participants.eligible(p) || !inRound(p)) continue;
                double a = random.nextDouble() * Math.PI * 2;
                double d = random.nextDouble() * 2;
                marks.add(ground(level, p.getX() + Math.sin(a) * d, p.getY() + 0.5, p.getZ() + Math.cos(a) * d));
            }
            // Extra debris numbers 4 + 2 × fighting, spread 16.5 to 44.5 blocks out.
            for (int k = 0; k < 4 + 2 * fighting; k++) {
                double a = random.nextDouble() * Math.PI * 2;
                double rr = 16.5 + random.nextDouble() * 28.0;
                // Some outer debris starts higher, for the raised ring.
                boolean up = rr > 41.5 && random.nextBoolean();
                marks.add(ground(level, c.x + Math.sin(a) * rr, c.y + (up ? 7 : 1), c.z - Math.cos(a) * rr));
            }
            // Payload kind 5 marks debris for clients, with the same tell time as its fall.
            OldestStrikePayload.send(watching(level), (byte) 5, tell, marks, c);
        }
        // Dust falls over each mark every third tick for another tell.
        if (strikeAge > tell && strikeAge < 2 * tell && strikeAge % 3 == 0) {
            for (Vec3 m : marks) {
                fx(level, new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.CALCITE.defaultBlockState()),
                        m.x, m.y + 12, m.z, 3, 0.4, 1.5, 0.4, 0);
            }
        }
        // The debris lands one tell after the drop.
        if (strikeAge == 2 * tell) {
            Set<UUID> hit = new HashSet<>();
            for (Vec3 m : marks) {
                fx(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.POLISHED_DIORITE.defaultBlockState()),
                        m.x, m.y + 0.4, m.z, 30, 0.7, 0.4, 0.7, 0.2);
                level.playSound(null, m.x, m.y, m.z, OldestSounds.DEBRIS.get(), SoundSource.HOSTILE, 3,
                        0.85F + random.nextFloat() * 0.3F);
                for (ServerPlayer p : participants.near()) {
                    if (!Participants.eligible(p) || hit.contains(p.getUUID())) continue;
                    // Within 1.9 blocks horizontally.
                    if (p.position().distanceToSqr(m.x, p.getY(), m.z) > 1.9 * 1.9) continue;
                    // And within 2.5 blocks of height.
                    if (Math.abs(p.getY() - m.y) > 2.5) continue;
                    hit.add(p.getUUID());
                    OldestDamage.deal(level, p, OldestDamage.DEBRIS, this, t.debrisDamage());
                }
            }
        }
        // Ends 10 ticks after the debris lands.
        if (strikeAge >= 2 * tell + 10) endStrike();
    }

    /** The ring cells of the section centred on the given angle. */
    private List<int[]> sectionCells(float at) {
        List<int[]> out = new ArrayList<>();
        // The square of offsets spans ±32 blocks.
        int rr = (int) Math.ceil(32.0);
        for (int dx = -rr; dx <= rr; dx++) {
            for (int dz = -rr; dz <= rr; dz++) {
                double r = RoundTemplate.r(dx, dz);
                // Only cells beyond 26.5 and up to 32 from the centre.
                if (r <= 26.5 || r > 32.0) continue;
                // Within 9° of the section's angle either way.
                if (Math.abs(Mth.wrapDegrees((float) RoundTemplate.theta(dx, dz) - at)) > 9.0F) continue;
                out.add(new int[]{dx, dz});
            }
        }
        return out;
    }

    private void dropSections(ServerLevel level) {
        RoundTemplate tpl = RoundTemplate.now();
        // Without a template nothing drops.
        if (tpl == null) return;
        BlockPos c = WhorlLayout.centre(copy);
        for (int k = 0; k < droppedN; k++) {
            for (int[] cell : sectionCells(dropped[k])) {
                for (int dy = -3; dy <= -1; dy++) {
                    // Only blocks the template places in the three layers below the floor are
                    // removed.
                    if (tpl.blockAt(cell[0], dy, cell[1]) >= 0) {
                        // Flag 3 updates neighbours and clients.
                        level.setBlock(c.offset(cell[0], dy, cell[1]), Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
        // sectionsDown is set only if some section dropped.
        sectionsDown = droppedN > 0;
        // The sections come back after quakeDrop ticks.
        droppedLeft = OldestTuning.get().quakeDrop();
    }

    void raiseSections(ServerLevel level) {
        // With nothing down, only the timer is cleared.
        if (!sectionsDown) {
            droppedLeft = 0;
            return;
        }
        RoundTemplate tpl = RoundTemplate.now();
        // Without a template the sections stay down and the flag stays set.
        if (tpl == null) return;
        BlockPos c = WhorlLayout.centre(copy);
        Vec3 cv = centre();
        WhorlCopies placed = WhorlCopies.get(level.getServer());
        // The placed-block record for this copy, if any.
        WhorlCopies.Copy whorl = placed.get(copy);
        for (int k = 0; k < droppedN; k++) {
            float at = dropped[k];
            // Players standing in the gap are lifted back onto the floor.
            for (ServerPlayer p : level.players()) {
                double r = flat(p.position());
                double dy = p.getY() - cv.y;
                // Players in the gap layer between 26.5 and 32.5 blocks out and 0.5 to 3.5 below
                // the centre are lifted.
                if (r <= 26.5 || r > 32.5 || dy < -3.5 || dy > -0.5) continue;
                // And within 10° of the section.
                if (Math.abs(Mth.wrapDegrees(angleOf(p.position()) - at)) > 10.0F) continue;
                // Teleported to just above the floor at the same x and z.
                p.teleportTo(p.getX(), cv.y + 0.05, p.getZ());
            }
            for (int[] cell : sectionCells(at)) {
                for (int dy = -3; dy <= -1; dy++) {
                    int i = tpl.blockAt(cell[0], dy, cell[1]);
                    if (i < 0) continue;
                    BlockPos pos = c.offset(cell[0], dy, cell[1]);
                    // A player-placed block in the gap is broken with drops and forgotten before
                    // the template block goes back.
                    if (whorl != null && whorl.placedByPlayer(pos)) {
                        level.destroyBlock(pos, true);
                        placed.unplaced(whorl, pos);
                    }
                    // The template's block is set back with flag 3.
                    level.setBlock(pos, RoundPalette.state(tpl.part(i), tpl.variant(i)), 3);
                }
            }
        }
        level.playSound(null, cv.x, cv.y, cv.z, OldestSounds.QUAKE.get(), SoundSource.HOSTILE, 10, 1.35F);
        // Cleared last, after every section is back.
        sectionsDown = false;
        droppedN = 0;
        droppedLeft = 0;
    }

    /**
     * Where a player is standing against the reach: {@code 2} inside the body or on the floor below it,
     * {@code 1} under the island, {@code 0} outside.
     */
    int domainAt(Entity p) {
        Vec3 c = centre();
        Vec3 b = bodyCentre(0f);
        double dx = p.getX() - c.x;
        double dz = p.getZ() - c.z;
        double r = Math.sqrt(dx * dx + dz * dz);
        double dy = p.getY() - c.y;

        // Outside 34 flat, or beyond 16 below or 30 above, is outside.
        if (r > 34.0 || dy < -16 || dy > 30) return 0;

        // inside the body
        double rad = radius(0f);
        double mid = p.getY() + p.getBbHeight() * 0.5 - b.y;
        // Inside the body's horizontal slice at the player's middle height, with 1.5 of margin.
        if (Math.abs(mid) < rad && r < Math.sqrt(rad * rad - mid * mid) - 1.5) return 2;

        // the floor beneath it
        if (r < 16.8 && dy < 3.0) return 2;
        // under the island
        if (dy < -0.5 && r < 33) return 1;
        // Outside the body and the floor beneath it.
        return 0;
    }

    private void domain(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            int where = domainAt(p);
            Hold h = holds.get(p.getUUID());
            // No hold is made for a player who has never been inside.
            if (where == 0 && h == null) continue;
            // The hold is made on first entry.
            if (h == null) holds.put(p.getUUID(), h = new Hold());

            // inside jumps the meter to the grace line at once, under the island fills it a tick at a
            // time, outside drains it; capped at four times the grace
            if (where == 2) h.meter = Math.max(h.meter, t.domainGrace()) + t.domainUnder();
            else if (where == 1) h.meter += 1f;
            else h.meter = Math.max(0f, h.meter - t.domainDecay());
            // With grace 60 and domainUnder 2, stepping inside jumps the meter from 0 to 62; under
            // the island adds 1 per tick; the cap is 240.
            h.meter = Math.min(h.meter, t.domainGrace() * 4f);

            // Warned once per hold, at 40% of grace.
            if (where > 0 && !h.told && h.meter >= t.domainGrace() * 0.4f) {
                h.told = true;
                p.displayClientMessage(warn("message.binding.oldest.reach",
                        ChatFormatting.LIGHT_PURPLE), true);
            }

            // Hurts only while in the domain and past grace.
            if (where > 0 && h.meter > t.domainGrace()) {
                // Every 20 ticks.
                if (--h.hitIn <= 0) {
                    h.hitIn = 20;
                    // damage grows with how far past the grace the meter is
                    float dmg = Math.min(t.domainMost(),
                            t.domainStep() * (1 + (int) ((h.meter - t.domainGrace()) / 20f)));
                    // With grace 60 and a meter of 100, the hurt is domainStep × (1 + 2), capped
                    // at domainMost, then scaled by the Old One damage scale.
                    p.hurt(OldOneDamage.source(level, OldestDamage.REACH, this), dmg * OldOneDamage.scale(level));
                    fx(level, REACH_DUST, p.getX(), p.getY() + 0.8, p.getZ(), 14, 0.4, 0.6, 0.4, 0.02);
                }
            } else {
                // A later crossing hurts on its first tick.
                h.hitIn = 0;
            }

            // the meter the HUD shows, sent only when it has moved enough or just emptied
            float shown = h.meter / t.domainGrace();
            // Sent to the HUD only when the value moved by more than 0.04 or just reached 0.
            if (Math.abs(shown - h.sent) > 0.04f || (shown <= 0f && h.sent > 0f)) {
                h.sent = shown;
                OldestReachPayload.send(p, shown);
            }
        }

        // drop holds of players who have left, died or drained, clearing their HUD
        if (tickCount % 40 == 0) {
            // Every 40 ticks.
            holds.entrySet().removeIf(e -> {
                var p = level.getServer().getPlayerList().getPlayer(e.getKey());
                if (p == null || p.level() != level || !p.isAlive() || e.getValue().meter <= 0f) {
                    if (p != null) OldestReachPayload.send(p, 0f);
                    return true;
                }
                return false;
            });
        }
    }

    private void letGo(ServerLevel level) {
        // release everything the fight holds on the arena and on players
        defense.stopAll(level);
        // Moorings taken down; their entities remove themselves.
        clearMoorings();
        endStrike();
        // Raised sections also lift players out of the gap.
        raiseSections(level);
        for (var id : holds.keySet()) {
            var p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null) OldestReachPayload.send(p, 0f);
        }
        // All reach holds cleared; each player's HUD is zeroed first.
        holds.clear();
    }
    /**
     * A purple dust puff for reach hurts.
     */
    private static final DustParticleOptions REACH_DUST =
            new DustParticleOptions(new org.joml.Vector3f(0.32f, 0.12f, 0.5f), 1.6f);
    private static final double VOICES_HEARD = 200.0;

    @Nullable
    Mob chanterAt(ServerLevel level, int i) {
        if (chanters[i] == null) return null;
        Entity e = level.getEntity(chanters[i]);
        // Only living mobs count.
        return e instanceof Mob m && m.isAlive() ? m : null;
    }

    boolean keptBy(int i) {
        // Until the tick given, inclusive.
        return keeper[i] != null && keptUntil[i] >= now();
    }


    /** Whether a player now holds one of the keys. */
    public boolean playing(Player player) {
        // Any key held by this player until now or later.
        for (int i = 0; i < 6; i++)
            if (player.getUUID().equals(keeper[i]) && keptUntil[i] >= now()) return true;
        return false;
    }

    /** Checks the chanters and key holders of each pipe, runs the rising, and syncs the key mask. */
    private void keys(ServerLevel level, boolean fight) {
        OldestTuning.get();
        int mask = 0;
        // For each pipe: chanter, key holder, rising.
        for (int i = 0; i < 6; i++) {

            Mob chanter = null;
            if (chanters[i] != null) {
                // Looked up by UUID each tick.
                Entity e = level.getEntity(chanters[i]);
                if (e instanceof Mob m && m.isAlive()) chanter = m;
                // a dead chanter, or a missing one once the fight has run past its first 100 ticks,
                // counts as lost
                else if (e != null || (fight && tickCount >= 100)) {
                    // The chanter is forgotten and its loss judged from last tick's state.
                    chanters[i] = null;
                    if (fight) chanterCut(level, i, wasHome[i], wasPlaying[i]);
                    wasHome[i] = false;
                    wasPlaying[i] = false;
                } else if (tickCount >= 100 && tickCount % 200 == 0) chanters[i] = null;
            }
            // A playing chanter sets its bit, wherever it stands.
            if (chanter != null && SkyKin.playing(chanter)) mask |= 1 << i;

            // The chanter learns its pipe.
            if (chanter instanceof ChanterEntity ce) ce.setKey(i);

            // Saved for next tick's loss check.
            wasHome[i] = chanter != null && !defense.away(i);
            wasPlaying[i] = wasHome[i] && SkyKin.playing(chanter);

            if (keptBy(i)) {
                var p = level.getServer().getPlayerList().getPlayer(keeper[i]);
                // The keeper must be alive, here, within 6 blocks of the key and not engulfed.
                var here = p != null && p.isAlive() && p.level() == level
                        && p.distanceToSqr(Vec3.atCenterOf(keyPos(i))) <= 36.0
                        && !SkyKin.engulfed(p);
                // Otherwise the key is dropped.
                if (here) mask |= 1 << (6 + i);
                else keeper[i] = null;
            }
            if (rising[i] != 0) {
                // Rising pipes are shown to clients.
                mask |= 1 << (12 + i);
                if (rising[i] > 0) rising[i]--;
                // A worked case: a pipe reaching 0 with a chanter already present ends its rising;
                // with a held key it waits at −1; otherwise the chanter steps out.
                if (rising[i] <= 0) {
                    if (keptBy(i) || chanter != null) {
                        // a chanter already here ends the rising; a held key makes it wait
                        rising[i] = chanter != null ? 0 : -1;
                    } else {
                        rising[i] = 0;
                        stepOut(level, i);
                    }
                }
                // Motes every 6 ticks as the pipe rises.
                if (rising[i] > 0 && rising[i] % 6 == 0) pipeMotes(level, i);
            }
        }
        // Synced only when the mask changed.
        if (mask != keysMask()) entityData.set(DATA_KEYS, mask);

        // once a second, restart the rising of waiting pipes whose key is no longer held
        if (fight && tickCount % 20 == 0) {
            // Waiting pipes whose key is no longer held restart with 1 tick to go.
            for (int i = 0; i < 6; i++) {
                if (rising[i] < 0 && !keptBy(i)) rising[i] = 1;
            }
        }
    }

    private void stepOut(ServerLevel level, int i) {
        BlockPos c = WhorlLayout.centre(copy);
        // Starts at the pipe's foot.
        Vec3 from = new Vec3(c.getX() + RoundTemplate.PIPE[i][0] + 0.5, c.getY() + 0,
                c.getZ() + RoundTemplate.PIPE[i][1] + 0.5);

        // out of the pipe, headed for its post
        BlockPos post = postPos(i);
        // The chanter faces 180° and heads for its post.
        Mob m = SkyKin.chanter(level, from, post, 180.0f, this);
        // If spawning fails the slot stays empty.
        if (m == null) return;
        chanters[i] = m.getUUID();

        // extra health for a larger fight
        AttributeInstance health = m.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            double more = OldestTuning.get().chanterHealth() * (fighting - 1);
            // Removed first, so a chanter never carries the modifier twice.
            health.removeModifier(ATTENDANT);
            // With chanterHealth 0.5 and fighting 3, the chanter gets +100% of its base health.
            if (more > 0) {
                health.addPermanentModifier(new AttributeModifier(ATTENDANT, more,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            // Healed to the new maximum.
            m.setHealth(m.getMaxHealth());
        }
        level.playSound(null, from.x, from.y + 1, from.z, OldestSounds.PIPE_STEP.get(),
                SoundSource.HOSTILE, 4.0f, 0.9f + random.nextFloat() * 0.2f);
    }

    /** Settles a lost chanter: one away from its post raises the rise less than one killed at home. */
    private void chanterCut(ServerLevel level, int i, boolean home, boolean playing) {
        OldestTuning t = OldestTuning.get();
        // A chanter lost away from its post adds chanterAway to the rise.
        if (!home) {
            riseNow += t.chanterAway();
            for (var p : participants.near())
                if (once(p, "cut_away"))
                    p.displayClientMessage(say("message.binding.oldest.cut_away"), true);
            return;
        }
        // A chanter killed at home adds chanterKilled.
        riseNow += t.chanterKilled();
        // a chanter killed while playing chokes off its voice
        if (playing) voiceBreaks(level, i, true);

        for (var p : participants.near())
            if (once(p, "cut"))
                p.displayClientMessage(say("message.binding.oldest.cut"), true);
    }

    /** Plays the break of pipe i's voice at its current note, choked or leaving, to players nearby. */
    void voiceBreaks(ServerLevel level, int i, boolean choked) {
        // The note follows the chant from the music's start in II and III, else from 0.
        int m = movement();
        int note = Chant.note(m, i, Chant.position(now(), m >= 2 ? musicAt() : 0L));
        // A per-pipe variant of the sound.
        int shot = Chant.shot(m, i);
        BlockPos c = WhorlLayout.centre(copy);
        double x = c.getX() + RoundTemplate.PIPE[i][0] + 0.5;
        double y = c.getY() + 8;
        double z = c.getZ() + RoundTemplate.PIPE[i][1] + 0.5;
        // Choke or leave sound.
        var sound = (choked ? OldestSounds.CHANT_CHOKE : OldestSounds.CHANT_LEAVE).get(shot);
        float pitch = Chant.pitch(m, i, note);
        // One seed for every player, so all hear the same variant.
        long seed = level.random.nextLong();

        Vec3 mid = centre();
        // Sent straight to players within 200 as a records sound.
        for (ServerPlayer p : level.players())
            if (p.position().distanceToSqr(mid) < 200 * 200)
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                        sound, SoundSource.RECORDS, x, y, z, 1.0f, pitch, seed));
    }

    /** Whether this pipe's chanter is alive and playing. */
    boolean chanterPlaying(ServerLevel level, int i) {
        // A chanter alive and playing.
        Mob m = chanterAt(level, i);
        return m != null && SkyKin.playing(m);
    }

    /** Where pipe i's foot is in this copy. */
    BlockPos footPos(int i) {
        // Offsets from the template.
        return WhorlLayout.centre(copy()).offset(RoundTemplate.FOOT[i][0], 0, RoundTemplate.FOOT[i][1]);
    }

    /** The fight's size; chanter health scales with it. */
    int fighting() {
        // Read by other classes.
        return fighting;
    }

    /** Tells a player something once, or once per {@code gap} when a gap is given. */
    boolean tell(ServerPlayer p, String what, long gap) {
        // A gap of 0 or less means once per fight.
        return gap <= 0L ? once(p, what) : once(p, what, gap);
    }

    /** Where key i is in this copy. */
    public BlockPos keyPos(int i) {
        // Offsets from the template.
        return WhorlLayout.centre(copy()).offset(RoundTemplate.KEY[i][0], 0, RoundTemplate.KEY[i][1]);
    }

    /** Where chanter i stands to play in this copy. */
    public BlockPos postPos(int i) {
        // Offsets from the template.
        return WhorlLayout.centre(copy()).offset(RoundTemplate.POST[i][0], 0, RoundTemplate.POST[i][1]);
    }

    /** Motes climbing pipe i as it rises. */
    private void pipeMotes(ServerLevel level, int i) {
        BlockPos c = WhorlLayout.centre(copy);
        double x = c.getX() + RoundTemplate.PIPE[i][0] + 0.5;
        double z = c.getZ() + RoundTemplate.PIPE[i][1] + 0.5;
        // Motes climb 0.5 blocks per tick of the rise.
        double y = c.getY() + 2.0 + (OldestTuning.get().riseTicks() - rising[i]) * 0.5;
        fx(level, OldestParticles.MOTE.get(), x, y, z, 6, 0.9, 0.3, 0.9, 0.03);
    }

    /** A player takes key i for a few ticks; a player holds at most one key at a time. */
    boolean play(ServerPlayer player, int i) {
        // Keys work only while waking or fighting.
        if (mode() != 2 && mode() != 1) {
            player.displayClientMessage(say("message.binding.oldest.keys_idle"), true);
            return false;
        }
        if (!(level() instanceof ServerLevel level)) return false;
        // Engulfed players cannot play.
        if (SkyKin.engulfed(player)) return false;

        // the pipe's own chanter at its post has the key
        Mob chanter = chanterAt(level, i);
        // A chanter within 2 blocks of its post holds the key.
        if (chanter != null && chanter.distanceToSqr(Vec3.atBottomCenterOf(postPos(i))) < 4.0) {
            player.displayClientMessage(say("message.binding.oldest.keys_taken"), true);
            return false;
        }
        // Someone else holds it until keptUntil.
        if (keeper[i] != null && keptUntil[i] >= now() && !keeper[i].equals(player.getUUID())) {
            player.displayClientMessage(say("message.binding.oldest.keys_held"), true);
            return false;
        }
        // A player who takes a key drops any other they held.
        for (int k = 0; k < 6; k++)
            if (k != i && player.getUUID().equals(keeper[k])) keeper[k] = null;

        // Fresh when newly taken or when the hold had run out.
        boolean fresh = !player.getUUID().equals(keeper[i]) || keptUntil[i] < now();
        keeper[i] = player.getUUID();
        // Held for 6 ticks; repeated calls keep it.
        keptUntil[i] = now() + 6L;
        // The first-key hint once per fight.
        if (fresh && once(player, "keys"))
            player.displayClientMessage(say("message.binding.oldest.keys_first"), true);
        // Playing counts as taking part.
        participants.hurtBy(player);
        return true;
    }

    /** Has a player take key i and hold it for the given number of ticks. */
    public boolean forcePlay(ServerPlayer player, int i, int ticks) {
        if (!play(player, i)) return false;
        // Overrides the hold time.
        keptUntil[i] = now() + ticks;
        return true;
    }

    /** Sends pipe i's chanter after a target, during the fight. */
    public boolean forceDefend(int i, ServerPlayer target) {
        // Only in the fight.
        return level() instanceof ServerLevel level && mode() == 2
                && defense.forceSend(level, i, target);
    }

    /** Calls every defending chanter back. */
    public void recallDefenders() {
        if (level() instanceof ServerLevel level) defense.recallAll(level);
    }

    /** Sets the number of chanters. */
    public void forceChanters(int n) {
        if (level() instanceof ServerLevel level) {
            for (int i = 0; i < 6; i++) {
                Mob c = chanterAt(level, i);
                // Pipes below n get a chanter; the rest are dismissed.
                if (i < n) {
                    if (c == null) stepOut(level, i);
                } else if (c != null) {
                    SkyKin.dismiss(c);
                    chanters[i] = null;
                }
                // Rising stops for every pipe.
                rising[i] = 0;
            }
        }
    }

    private void seetheBegin(ServerLevel level) {
        // the mark: a random player holding a key, else the nearest eligible player
        ServerPlayer mark = null;
        java.util.List<ServerPlayer> keepers = new java.util.ArrayList<>();
        // Eligible keyholders first.
        for (var p : participants.near()) if (playing(p) && Participants.eligible(p)) keepers.add(p);
        // A random keyholder.
        if (!keepers.isEmpty()) mark = keepers.get(random.nextInt(keepers.size()));
        else {
            // Otherwise the nearest eligible player.
            double best = Double.MAX_VALUE;
            for (var p : participants.near()) {
                if (!Participants.eligible(p)) continue;
                double d = p.distanceToSqr(centre());
                if (d < best) {
                    best = d;
                    mark = p;
                }
            }
        }
        // With no mark, no seethe; the welter timer already restarted.
        if (mark == null) return;

        seetheMark = mark.getUUID();
        // Lasts seetheTicks.
        seetheLeft = OldestTuning.get().seetheTicks();
        // the direction it boils from, fixed now and carried in the sync
        Vec3 c = centre();
        // Radians, in the same convention as sectorOf.
        float theta = (float) Math.atan2(mark.getX() - c.x, -(mark.getZ() - c.z));
        entityData.set(DATA_SEETHE, theta);
        entityData.set(DATA_SEETHE_AT, now());
        // The sound plays at the boil point.
        Vec3 at = boilPoint(theta);
        level.playSound(null, at.x, at.y, at.z, OldestSounds.SEETHE.get(),
                SoundSource.HOSTILE, 6.0f, 0.9f + random.nextFloat() * 0.2f);
    }

    /** The point on the body's surface, 7 above its centre, in the given direction. */
    private Vec3 boilPoint(float theta) {
        Vec3 b = bodyCentre(0f);
        double r = radius(0f);
        double up = 7;
        // With radius 22 and 7 up, the flat radius is the square root of 484 − 49, about 20.86.
        double flatR = Math.sqrt(Math.max(1, r * r - up * up));
        return new Vec3(b.x + Math.sin(theta) * flatR, b.y + up, b.z - Math.cos(theta) * flatR);
    }

    private void seethe(ServerLevel level) {
        // No seethe underway.
        if (seetheLeft < 0) return;
        Vec3 at = boilPoint(seetheTheta());
        // Motes every 4 ticks.
        if (seetheLeft % 4 == 0)
            fx(level, OldestParticles.MOTE.get(), at.x, at.y, at.z, 4, 0.8, 0.8, 0.8, 0.02);
        // Runs down, then the welter comes.
        if (--seetheLeft > 0) return;
        seetheLeft = -1;
        entityData.set(DATA_SEETHE_AT, -1000L);

        // the welter only comes loose during the fight
        if (mode() != 2) return;

        // The mark is looked up at the end.
        ServerPlayer mark = seetheMark == null ? null
                : level.getServer().getPlayerList().getPlayer(seetheMark);
        // A mark who left is replaced by no target.
        if (mark != null && (mark.level() != level || !participants.near().contains(mark))) mark = null;

        // spawned a little out from the surface
        Vec3 out = outward(at).scale(2.2);
        // Spawned 2.2 blocks out from the boil.
        Mob w = SkyKin.welter(level, at.add(out), mark, this);
        // Tracked while alive.
        if (w != null) welters.add(w.getUUID());

        level.playSound(null, at.x, at.y, at.z, OldestSounds.TEAR_LOOSE.get(), SoundSource.HOSTILE, 6f, 1f);
        fx(level, OldestParticles.MOTE.get(), at.x, at.y, at.z, 30, 1.5, 1.5, 1.5, 0.12);
    }

    private int liveWelters(ServerLevel level) {
        // Forgets welters that died or unloaded.
        welters.removeIf(id -> {
            Entity found = level.getEntity(id);
            return !(found instanceof net.minecraft.world.entity.LivingEntity l) || !l.isAlive();
        });
        return welters.size();
    }

    /** Starts a seethe now, if the fight is on and none is under way. */
    public void forceWelter() {
        // Only in the fight, and only without a seethe underway.
        if (level() instanceof ServerLevel level && mode() == 2 && seetheLeft < 0)
            seetheBegin(level);
    }

    // Brings strays back: chanters that wander too far go back to their pipe, welters back inside the rim.
    private void upkeep(ServerLevel level) {
        Vec3 c = centre();
        for (int i = 0; i < 6; i++) {
            Mob m = chanterAt(level, i);
            if (m != null) {
                // Chanters more than 48 out, 8 below or 40 above are sent back to their pipe.
                if (flat(m.position()) > 48.0 || m.getY() < c.y - 8 || m.getY() > c.y + 40) {
                    BlockPos wc = WhorlLayout.centre(copy);
                    m.teleportTo(wc.getX() + RoundTemplate.PIPE[i][0] + 0.5, wc.getY(),
                            wc.getZ() + RoundTemplate.PIPE[i][1] + 0.5);
                }
            }
        }

        // Prunes dead welters first.
        liveWelters(level);
        for (var id : welters) {
            if (level.getEntity(id) instanceof Mob w) {
                double r = flat(w.position());
                // Welters past 47 are pulled in to 40 along their bearing.
                if (r > 47.0) {
                    Vec3 in = outward(w.position()).scale(40.0);
                    w.teleportTo(c.x + in.x, w.getY(), c.z + in.z);
                }
            }
        }
    }

    private void dismissAll(ServerLevel level, boolean chantersToo) {
        for (java.util.UUID w : welters) {
            Entity e = level.getEntity(w);
            if (e != null) {
                SkyKin.dismiss(e);
            }
        }
        // Welters are always dismissed.
        welters.clear();
        // Chanters only when asked.
        if (!chantersToo) {
            return;
        }
        // Chanters, rising and keys cleared.
        for (int i = 0; i < 6; i++) {
            Mob m = chanterAt(level, i);
            if (m != null) {
                SkyKin.dismiss(m);
            }
            chanters[i] = null;
            rising[i] = 0;
            keeper[i] = null;
        }
        // The mask is zeroed so clients show nothing.
        entityData.set(DATA_KEYS, 0);
    }

    // ---- damage and the meter ----

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // All damage goes through hurtPart without a part.
        return hurtPart(null, source, amount);
    }

    /**
     * Every blow the whorl takes passes through here, whatever part it was
     * struck on, or none.
     */
    boolean hurtPart(@Nullable OldestPart part, DamageSource source, float amount) {
        if (level().isClientSide || !isAlive()) {
            return false;
        }
        // Damage tagged as bypassing invulnerability skips every rule here.
        boolean honor = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        Entity cause = source.getEntity();
        // Outside the fight, normal damage is refused; players hitting it while asleep or waking
        // get a hint at most once per 60 ticks.
        if (mode() != 2 && !honor) {
            if ((mode() == 0 || mode() == 1) && cause instanceof ServerPlayer p && once(p, "asleep_hit", 60L)) {
                p.displayClientMessage(say("message.binding.oldest.asleep_hit"), true);
            }
            return false;
        }
        // Environmental damage is refused.
        if (!honor && (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)
                || source.is(DamageTypes.IN_WALL) || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypes.LAVA) || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypes.FLY_INTO_WALL) || source.is(DamageTypes.DROWN))) {
            return false;
        }
        // The boss and its chanters and welters cannot hurt it.
        if (cause instanceof OldestEntity
                || (cause != null && isAttendant(cause.getUUID()))) {
            return false;
        }
        // Keyholders cannot hurt it while they hold a key.
        if (cause instanceof ServerPlayer p && playing(p) && !honor) {
            return false;
        }
        // During the woke reflex it cannot be hurt.
        if (reflex == 9 && !honor) {
            return false;
        }
        if (!(level() instanceof ServerLevel level)) {
            return false;
        }
        OldestTuning tuning = OldestTuning.get();
        // Sector from the part, else the direct entity, else the cause, else none.
        int sector = part != null && part.sector >= 0 ? part.sector
                : source.getDirectEntity() != null ? sectorAt(source.getDirectEntity().position())
                : cause != null ? sectorAt(cause.position()) : -1;
        int b = band(sleep);
        // Worth depends on the band; near the brink, brinkWorth.
        float bandWorth = honor ? 1.0F
                : b == 0 ? tuning.deepWorth()
                : b == 1 ? tuning.restlessWorth()
                : sleep >= tuning.brinkAt() ? tuning.brinkWorth() : tuning.surfacingWorth();
        float worth = bandWorth;
        // Raw applies to equator and shoulder parts, and to blows with no part.
        boolean raw = !honor && sector >= 0 && sector == rawSector && rawLeft > 0
                && (part == null || part.ring == 0 || part.ring == 1);
        if (raw) {
            worth *= tuning.rawWorth();
        }
        // Each standing mooring holds back part of the blow.
        if (!honor) {
            // With mooringHold 0.5 and three standing moorings, worth is multiplied by 0.125.
            worth *= (float) Math.pow(tuning.mooringHold(), standingMoorings());
        }
        // Echo damage bypasses scaling and caps.
        boolean echo = !honor && source.is(SpoilsDamage.ECHO);
        float dealt;
        if (echo) {
            // Echo deals the amount as given.
            dealt = amount;
        } else {
            // Explosions count half.
            if (source.is(DamageTypeTags.IS_EXPLOSION)) {
                worth *= 0.5F;
            }
            // With amount 10, worth 0.8, share 0.25 and fighting 3: 8 / 1.5 = 5.33.
            dealt = amount * worth / (1.0F + tuning.share() * (fighting - 1));
            if (!honor) {
                // Capped at mostABlow.
                dealt = Math.min(dealt, tuning.mostABlow());
            }
        }
        // Within ten ticks a repeat hit from the same source only deals what exceeds the last one.
        java.util.UUID hand = echo && source.getDirectEntity() != null ? source.getDirectEntity().getUUID()
                : cause != null ? cause.getUUID()
                : source.getDirectEntity() != null ? source.getDirectEntity().getUUID() : new java.util.UUID(0, 0);
        // The last hit from this source.
        long[] last = struck.get(hand);
        long gt = now();
        // Within 10 ticks, only the excess counts. A 6 then an 8 deal 6 then 2.
        if (last != null && gt - last[0] < 10 && !honor) {
            float before = Float.intBitsToFloat((int) last[1]);
            // A weaker repeat does nothing.
            if (dealt <= before) {
                return false;
            }
            dealt -= before;
        }
        // Stores what is actually dealt, after the reduction.
        struck.put(hand, new long[]{gt, Float.floatToIntBits(dealt)});
        // Past 64 entries, those older than 40 ticks are dropped.
        if (struck.size() > 64) {
            struck.entrySet().removeIf(e -> gt - e.getValue()[0] > 40);
        }
        // Health never drops below one; reaching it starts the ending.
        dealt = Math.min(dealt, getHealth() - 1.0F);
        // Nothing left to deal.
        if (dealt <= 0.0F) {
            // Already at 1, so the ending begins.
            if (getHealth() <= 1.0F) {
                beginEnding(level);
            }
            return false;
        }
        float before = getHealth();
        // Invulnerable time is zeroed before and after, so rapid blows are not eaten.
        invulnerableTime = 0;
        boolean hurt = super.hurt(source, dealt);
        invulnerableTime = 0;
        // The super call refused it.
        if (!hurt) {
            return false;
        }
        // The real loss.
        float lost = Math.max(0.0F, before - getHealth());
        // The loss scaled back up by share, then down by stirShare.
        float felt = lost
                * (1.0F + tuning.share() * (fighting - 1))
                / (1.0F + tuning.stirShare() * (fighting - 1));
        lostNow += felt;
        // Stir divides by band worth: the blow's raw size.
        stirNow += felt / Math.max(0.01F, bandWorth);
        if (sector >= 0) {
            // Ache on the struck sector.
            ache[sector] += felt;
        }
        if (cause instanceof ServerPlayer player) {
            participants.hurtBy(player);
            // The defense learns who struck.
            defense.struck(player);
        }
        // The hit point: the part's box centre, else the source position, else the body.
        Vec3 at = part == null
                ? source.getSourcePosition() != null ? source.getSourcePosition() : bodyCentre(0.0F)
                : part.getBoundingBox().getCenter();
        // Shown to everyone.
        struckFx(level, at, raw, b);
        // Reaching 1 begins the ending.
        if (getHealth() <= 1.0F) {
            beginEnding(level);
        }
        return true;
    }

    /**
     * Chanters and welters.
     */
    boolean isAttendant(java.util.UUID id) {
        for (java.util.UUID c : chanters) {
            if (id.equals(c)) {
                return true;
            }
        }
        return welters.contains(id);
    }

    private void struckFx(ServerLevel level, Vec3 at, boolean raw, int band) {
        Vec3 b = bodyCentre(0.0F);
        Vec3 d = at.subtract(b);
        // A hit at the centre sets no direction.
        if (d.lengthSqr() > 1.0E-4) {
            setHit(d.normalize());
        }
        SoundEvent sound = raw ? OldestSounds.HURT_RAW.get() : OldestSounds.HURT.get();
        // Louder as it wakes.
        float volume = band == 0 ? 2.2F : band == 1 ? 3.2F : 4.0F;
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume,
                (band == 0 ? 0.8F : 0.95F) + random.nextFloat() * 0.15F);
        // More motes on raw.
        fx(level, OldestParticles.MOTE.get(), at.x, at.y, at.z, raw ? 14 : 6, 0.4, 0.4, 0.4, raw ? 0.12 : 0.05);
        if (raw) {
            fx(level, ParticleTypes.CRIT, at.x, at.y, at.z, 10, 0.4, 0.4, 0.4, 0.3);
        }
    }

    /**
     * Direction and stamp.
     */
    private void setHit(Vec3 dir) {
        entityData.set(DATA_HIT, new org.joml.Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
        entityData.set(DATA_HIT_AT, now());
    }

    /** A point beyond the body's edge in the direction of a sector, one block above the centre. */
    Vec3 sidePoint(int s, double out) {
        Vec3 b = bodyCentre(0.0F);
        Vec3 d = sectorDir(s);
        double r = radius(0.0F) + out;
        // The y stays 1 above the centre regardless of the body's height.
        return new Vec3(b.x + d.x * r, centre().y + 1.0, b.z + d.z * r);
    }

    // ---- the ending ----

    void beginEnding(ServerLevel level) {
        // Only from the fight.
        if (mode() != 2) {
            return;
        }
        // Releases the arena.
        letGo(level);
        // Health held at 1.
        setHealth(1.0F);
        setMode((byte) 3);
        // Spin frozen.
        settleSpin();
        setReflex((byte) 0, 0);
        seetheLeft = -1;
        entityData.set(DATA_SEETHE_AT, -1000L);
        // Raw cleared.
        rawLeft = 0;
        rawSector = -1;
        entityData.set(DATA_RAW, (byte) -1);
        // Breath frozen.
        setBreath((byte) 5, radius(0.0F), radius(0.0F), 1);
        bar.removeAllPlayers();
        sleepBar.removeAllPlayers();
        // Welters go; chanters stay, stunned.
        dismissAll(level, false);
        for (int i = 0; i < 6; i++) {
            Mob m = chanterAt(level, i);
            if (m != null) {
                // Stunned 480 ticks.
                SkyKin.stun(m, 20 * 24);
            }
            // Keys and rising cleared.
            keeper[i] = null;
            rising[i] = 0;
        }
        for (ServerPlayer p : watching(level)) {
            p.displayClientMessage(say("message.binding.oldest.still"), true);
        }
    }

    /** The descent, tick by tick, until the body is discarded. */
    private void ending(ServerLevel level) {
        int age = (int) modeAge(0.0F);
        Vec3 c = centre();
        // Every seven ticks one sector's key bits are cleared, in ENDING_ORDER.
        if (age <= 35 && age % 7 == 0) {
            // At ages 0, 7, …, 35 the index runs 0 to 5: sector 3 first, sector 0 last.
            int i = ENDING_ORDER[age / 7];
            // Clears that pipe's chanting, keeper and rising bits.
            entityData.set(DATA_KEYS, keysMask() & ~(1 << i) & ~(1 << (6 + i)) & ~(1 << (12 + i)));
        }
        // At 40 the bowl opens and the body sinks.
        if (age == 40) {
            // RoundBuilder opens it.
            RoundBuilder.openBowl(level, copy);
            // Shrinks to 16.2 over 70 ticks.
            setBreath((byte) 6, radius(0.0F), 16.2F, 70);
            level.playSound(null, c.x, c.y, c.z, OldestSounds.SINK.get(), SoundSource.HOSTILE, 14.0F, 1.0F);
            for (int r = 0; r < 2; r++) {
                ring(level, c.x, c.y - 2.9, c.z, 0.08 + r * 0.04, 22.0, 60 + r * 20);
            }
            for (ServerPlayer p : watching(level)) {
                p.displayClientMessage(say("message.binding.oldest.sinks"), true);
            }
        }
        // Dust from 41 to 169.
        if (age > 40 && age < 170 && age % 4 == 0) {
            dust(level, 6);
        }
        // The eye sound at 100.
        if (age == 100) {
            Vec3 e = greatEye(0.0F);
            level.playSound(null, e.x, e.y, e.z, OldestSounds.EYE.get(), SoundSource.HOSTILE, 14.0F, 1.0F);
        }
        // Flakes fall from the eye until 170.
        if (age > 100 && age < 170 && age % 2 == 0) {
            Vec3 e = greatEye(0.0F);
            fx(level, OldestParticles.FLAKE.get(), e.x, e.y + 0.5, e.z, 3, 2.5, 0.4, 2.5, 0.0);
        }
        // Moment 3 at 110.
        if (age == 110) {
            OldestMomentPayload.send(inCopy(level), 3, 70, 0);
        }
        // Rewards at 160.
        if (age == 160) {
            finish(level);
        }
        // Motes rising from below across a disc of radius fifteen.
        if (age > 250 && age % 3 == 0) {
            for (int k = 0; k < 5; k++) {
                double a = random.nextDouble() * Math.PI * 2;
                // Motes rise across a disc of radius 15.
                double rr = Math.sqrt(random.nextDouble()) * 15.0;
                fx(level, OldestParticles.MOTE.get(),
                        c.x + Math.sin(a) * rr, c.y - 8.0, c.z - Math.cos(a) * rr,
                        0, 0.0, 0.25 + random.nextDouble() * 0.15, 0.0, 1.0);
            }
        }
        // Wind at 250.
        if (age == 250) {
            level.playSound(null, c.x, c.y - 4.0, c.z, OldestSounds.WIND.get(), SoundSource.HOSTILE, 8.0F, 1.0F);
        }
        // At 480 everything is dismissed and the body removed.
        if (age >= 480) {
            dismissAll(level, true);
            // The Round is released.
            RoundBuilder.hold(level, copy, false);
            discard();
        }
    }

    /** The order in which the sectors' keys are cleared during the ending. */
    private static final int[] ENDING_ORDER = {3, 2, 4, 1, 5, 0};

    /** The great eye: just under the top of the body. */
    public Vec3 greatEye(float partialTick) {
        // Just under the top of the body.
        return bodyCentre(partialTick).add(0.0, radius(partialTick) - 0.4, 0.0);
    }

    private void finish(ServerLevel level) {
        MinecraftServer server = level.getServer();
        // Everyone in the copy, plus those within 68.
        List<ServerPlayer> everyone = inCopy(level);
        for (ServerPlayer p : within(level, 68.0)) {
            if (!everyone.contains(p)) {
                everyone.add(p);
            }
        }
        // A title to all.
        OldOneTitle.show(everyone, Component.translatable("entity.binding.oldest")
                        .withStyle(ChatFormatting.WHITE),
                Component.translatable("title.binding.oldest.won")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), 20, 90, 40);
        // Chat too.
        for (ServerPlayer p : everyone) {
            p.displayClientMessage(say("message.binding.oldest.not_over"), false);
        }
        // Participants, setters and opener, in order.
        Set<java.util.UUID> due = new LinkedHashSet<>(participants.all());
        // Setters added.
        for (java.util.UUID s : setters) {
            if (s != null) {
                due.add(s);
            }
        }
        // Opener added.
        if (opener != null) {
            due.add(opener);
        }
        OldestRecord record = OldestRecord.get(server);
        for (java.util.UUID id : due) {
            // Rewarded at most once.
            if (!rewarded.add(id)) {
                continue;
            }
            // A fallen scale for each.
            List<ItemStack> things = new ArrayList<>();
            things.add(new ItemStack(OldestItems.FALLEN_SCALE.get()));
            // The opener also gets the held breath.
            if (id.equals(opener)) {
                things.add(new ItemStack(OldestItems.HELD_BREATH.get()));
            }
            // Online or not.
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // The record counts the win.
            record.won(id, 1);
            // Absent players get their rewards later.
            if (player == null) {
                OldOneRewards.rewardAbsent(server, id, OldOne.OLDEST, things, RELICS,
                        300, "oldest_let_it_lie");
                // Never started: the advancement waits for them.
                if (!everStarted) {
                    CompoundTag left = new CompoundTag();
                    ListTag events = new ListTag();
                    events.add(StringTag.valueOf("oldest_sound_asleep"));
                    left.put("events", events);
                    OldOneRecord.get(server).leaveFor(id, left);
                }
                continue;
            }
            // Online players are rewarded at once.
            OldOneRewards.reward(player, OldOne.OLDEST, things, RELICS,
                    300, "oldest_let_it_lie");
            // Never started: the advancement fires.
            if (!everStarted) {
                ModTriggers.fire(player, "oldest_sound_asleep");
            }
            player.displayClientMessage(say("message.binding.oldest.rewarded"), true);
        }
        // The round is marked won.
        OldestRecord.Round round = record.begin(copy);
        record.setState(round, OldestRecord.State.WON);
        // The door learns the fight is over.
        ThreefoldDoor.fightOver(level, copy, true);
        // Players are cast out after 300.
        BackOfSky.castOut(level, copy, 300);
        // The log records the count.
        BindingMod.LOGGER.info("The Old One older than the stars was brought to nothing in copy {}: {} rewarded, {} starts",
                copy, due.size(), starts);
    }

    /** Starts the ending straight away, if the fight is on. */
    public void win() {
        // Only in the fight.
        if (level() instanceof ServerLevel level && mode() == 2) {
            beginEnding(level);
        }
    }

    /** Breaks off a waking or running fight and sends the Old One back to sleep. */
    public void withdraw(ServerLevel level) {
        // Only from waking or the fight.
        if (mode() != 2 && mode() != 1) {
            return;
        }
        // Releases the arena.
        letGo(level);
        // Not woke.
        woke = false;
        setMode((byte) 4);
        settleSpin();
        setReflex((byte) 0, 0);
        seetheLeft = -1;
        entityData.set(DATA_SEETHE_AT, -1000L);
        bar.removeAllPlayers();
        sleepBar.removeAllPlayers();
        // Chanters dismissed.
        dismissAll(level, true);
        // Breath eases to rest over 60 ticks.
        setBreath((byte) 6, radius(0.0F), OldestTuning.get().radiusRest(), 60);
        Vec3 b = bodyCentre(0.0F);
        level.playSound(null, b.x, b.y, b.z, OldestSounds.WITHDRAW.get(), SoundSource.HOSTILE, 12.0F, 1.0F);
        // Watching players told in chat.
        for (ServerPlayer p : watching(level)) {
            p.displayClientMessage(say("message.binding.oldest.sleeps_on"), false);
        }
    }

    /** Withdrawal: move the living nearby out to the forecourt, then settle. */
    private void withdrawing(ServerLevel level) {
        // Waits 60 ticks.
        if (modeAge(0.0F) < 60.0F) {
            return;
        }
        // The forecourt, or a fallback.
        BlockPos out = outside(level);
        for (ServerPlayer p : List.copyOf(level.players())) {
            // Living players within 47.
            if (!p.isAlive() || p.distanceToSqr(centre()) > 2209.0) {
                continue;
            }
            // Placed with a little spread, facing south.
            p.teleportTo(level, out.getX() + 0.5 + (random.nextDouble() - 0.5) * 3.0,
                    out.getY(), out.getZ() + 0.5 + random.nextDouble() * 2.0, 180.0F, 0.0F);
        }
        // The door learns it is over.
        ThreefoldDoor.fightOver(level, copy, false);
        // Settles in the same tick.
        settle(level);
    }

    private BlockPos outside(ServerLevel level) {
        BlockPos f = WhorlLayout.forecourt(copy);
        // The first solid block beneath, up to 3 down.
        for (int dy = 0; dy >= -3; dy--) {
            BlockPos under = f.offset(0, dy - 1, 0);
            if (!level.getBlockState(under).getCollisionShape(level, under).isEmpty()) {
                // Two blocks east of the forecourt.
                return f.offset(2, dy, 0);
            }
        }
        // Otherwise 43 south of the centre.
        return WhorlLayout.centre(copy).offset(0, 0, 43);
    }

    private void settle(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        // Full health.
        setHealth(getMaxHealth());
        sleep = t.sleepStart();
        entityData.set(DATA_SLEEP, sleep);
        floor = 0.0F;
        // Alarms reset.
        alarmTold = 0;
        // Start armed.
        startArmed = true;
        woke = false;
        pendingFall = 0.0F;
        shownStage = -1;
        // Bells ready.
        resetBells(level);
        // Moorings down.
        clearMoorings();
        chokeReady = 0L;
        entityData.set(DATA_CHOKE, (byte)-1);
        Arrays.fill(ache, 0.0F);
        rawSector = -1;
        rawLeft = 0;
        entityData.set(DATA_RAW, (byte)-1);
        // Movement 1.
        entityData.set(DATA_MOVEMENT, (byte)1);
        // No music.
        entityData.set(DATA_MUSIC_AT, 0L);
        bar.setName(barName(1));
        // Participants cleared.
        participants.load(null);
        inside.clear();
        opener = null;
        Arrays.fill(setters, null);
        party.clear();
        // Asleep.
        setMode((byte)0);
        // Rest breath.
        setBreath((byte)0, 22.0F, 22.0F, 1);
        OldestRecord record = OldestRecord.get(level.getServer());
        OldestRecord.Round round = record.begin(copy);
        // The round is ready.
        record.setState(round, OldestRecord.State.READY);
        // The Round is released.
        RoundBuilder.hold(level, copy, false);
        // Chanters rise 10 to 69 ticks later.
        for (int i = 0; i < 6; i++) {
            rising[i] = 10 + random.nextInt(60);
        }
        // Older rounds are relaid.
        if (round.version() < 5) {
            RoundBuilder.relay(level, copy);
        }
    }

    public void kill() {
        if (!(level() instanceof ServerLevel level))
            return;
        // In the fight or waking, it withdraws.
        if (mode() == 2 || mode() == 1) {
            withdraw(level);
        } else if (mode() == 0) {
            // Asleep, it is removed.
            dismissAll(level, true);
            discard();
        }
    }

    // The boss never dies normally; lethal damage starts the ending during the fight instead.
    public void die(DamageSource source) {
        // Health held at 1.
        setHealth(1.0F);
        // Only in the fight.
        if (!(level() instanceof ServerLevel level) || mode() != 2)
            return;
        beginEnding(level);
    }

    /**
     * The death timer is held at 0, so no death animation runs.
     */
    protected void tickDeath() {
        deathTime = 0;
    }

    /**
     * Alive whenever not removed, whatever its health.
     */
    public boolean isAlive() {
        return !isRemoved();
    }

    /**
     * Movement names, indexed by movement − 1.
     */
    private static final String[] MOVEMENTS = new String[] { "boss.binding.oldest.phase1", "boss.binding.oldest.phase2", "boss.binding.oldest.phase3" };

    /**
     * The movement is clamped to 1..3.
     */
    private void titleCard(Collection<ServerPlayer> to, int m, int in, int stay, int out) {
        OldOneTitle.show(to, Component.translatable("entity.binding.oldest").withStyle(ChatFormatting.WHITE), Component.translatable(MOVEMENTS[Mth.clamp(m, 1, 3) - 1]).withStyle(new ChatFormatting[]{
                    ChatFormatting.GRAY, ChatFormatting.ITALIC
                }), in, stay, out);
    }

    /**
     * The name, a separator, then the movement.
     */
    private static MutableComponent barName(int m) {
        return Component.translatable("entity.binding.oldest").withStyle(ChatFormatting.WHITE).append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY)).append(
                Component.translatable(MOVEMENTS[Mth.clamp(m, 1, 3) - 1]).withStyle(new ChatFormatting[]{
                    ChatFormatting.GRAY, ChatFormatting.ITALIC
                }));
    }

    /**
     * Stage 5 and any higher stage read as wide.
     */
    private static MutableComponent sleepName(int stage) {
        return Component.translatable(switch (stage) {
            case 0 -> "boss.binding.oldest.sleep.deep";
            case 1 -> "boss.binding.oldest.sleep.restless";
            case 2 -> "boss.binding.oldest.sleep.surfacing";
            case 3 -> "boss.binding.oldest.sleep.stirs";
            case 4 -> "boss.binding.oldest.sleep.waking";
            default -> "boss.binding.oldest.sleep.wide";
        });
    }

    /**
     * Bars show to players within 54.
     */
    private void updateBars(ServerLevel level) {
        bar.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));
        showSleep();
        // Players in range.
        List<ServerPlayer> in = within(level, 54.0D);
        // The list is copied before any players are removed from the bar.
        for (ServerPlayer p : List.copyOf(bar.getPlayers())) {
            if (!in.contains(p))
                bar.removePlayer(p);
        }
        for (ServerPlayer p : List.copyOf(sleepBar.getPlayers())) {
            if (!in.contains(p))
                sleepBar.removePlayer(p);
        }
        // Then the rest are added.
        for (ServerPlayer p : in) {
            bar.addPlayer(p);
            sleepBar.addPlayer(p);
        }
    }

    /**
     * A player who stops seeing the body drops both bars.
     */
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.removePlayer(player);
        sleepBar.removePlayer(player);
    }

    /**
     * Grey italic.
     */
    static MutableComponent say(String key) {
        return Component.translatable(key).withStyle(new ChatFormatting[] {
                    ChatFormatting.GRAY, ChatFormatting.ITALIC
                });
    }

    /**
     * The given colour.
     */
    static MutableComponent warn(String key, ChatFormatting colour) {
        return Component.translatable(key).withStyle(colour);
    }

    private boolean once(ServerPlayer p, String what) {
        // Once per fight.
        return (told.putIfAbsent(String.valueOf(p.getUUID()) + "/" + what, Long.valueOf(now()))) == null;
    }

    /**
     * Once per gap.
     */
    private boolean once(ServerPlayer p, String what, long gap) {
        String key = String.valueOf(p.getUUID()) + "/" + what;
        Long last = told.get(key);
        // Within the gap, no.
        if (last != null && now() - last.longValue() < gap)
            return false;
        told.put(key, Long.valueOf(now()));
        return true;
    }

    /**
     * A riding player is dismounted first.
     */
    static void throwPlayer(ServerPlayer player, Vec3 v) {
        if (player.isPassenger())
            player.stopRiding();
        player.setDeltaMovement(v);
        // hurtMarked makes the server send the new velocity to the player's client, which owns
        // player movement.
        player.hurtMarked = true;
    }

    /**
     * Players within 140.
     */
    void shake(ServerLevel level, Vec3 at, float strength, double reach) {
        for (ServerPlayer p : within(level, 140.0D)) {
            double d = p.position().distanceTo(at);
            if (d > reach)
                continue;
            // Strength 0.6, reach 30, d 15: 0.6 × (1 − 0.35) = 0.39, sent as 39.
            float k = strength * (float)(1.0D - 0.7D * d / reach);
            // Moment 6, 12 ticks.
            OldestMomentPayload.send(List.of(p), 6, 12, Math.round(k * 100.0F));
        }
    }

    /**
     * Sent to players within 140.
     */
    void fx(ServerLevel level, ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // The force flag is set.
        for (ServerPlayer p : within(level, 140.0D))
            level.sendParticles(p, type, true, x, y, z, count, dx, dy, dz, speed);
    }

    /**
     * The ring particle carries grow, size and life in its offset fields.
     */
    private void ring(ServerLevel level, double x, double y, double z, double grow, double size, int life) {
        fx(level, OldestParticles.RING.get(), x, y, z, 0, grow, size, life, 1.0D);
    }

    /**
     * Three spots 30 above, up to 40 out.
     */
    private void dust(ServerLevel level, int count) {
        Vec3 c = centre();
        for (int k = 0; k < 3; k++) {
            double a = this.random.nextDouble() * Math.PI * 2.0D;
            double rr = this.random.nextDouble() * 40.0D;
            // count/3 each.
            fx(level, new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.CALCITE.defaultBlockState()), c.x + Math.sin(a) * rr, c.y + 30.0D, c.z - Math.cos(a) * rr, count / 3, 3.0D, 2.0D, 3.0D, 0.0D);
        }
    }

    /**
     * Motes rise off the body's upper half.
     */
    private void drift(ServerLevel level, int strength) {
        Vec3 b = bodyCentre(0.0F);
        float r = radius(0.0F);
        for (int k = 0; k < strength; k++) {
            double a = this.random.nextDouble() * Math.PI * 2.0D;
            double u = this.random.nextDouble() * 0.9D + 0.1D;
            // Between 0.1 and 1 of the radius above the centre.
            double y = b.y + u * r;
            // At the surface, plus 0.3.
            double flatR = Math.sqrt(Math.max(0.0D, r * r - (y - b.y) * (y - b.y))) + 0.3D;
            // Drifts up faster with strength.
            fx(level, OldestParticles.MOTE.get(), b.x + Math.sin(a) * flatR, y, b.z - Math.cos(a) * flatR, 0, Math.sin(a) * 0.01D, 0.02D + 0.015D * strength, -Math.cos(a) * 0.01D, 1.0D);
        }
    }

    /**
     * A debug description of the state.
     */
    public String info() {
        StringBuilder sb = new StringBuilder();
        OldestTuning t = OldestTuning.get();
        // Mode clamped to the name table.
        sb.append(String.format("The Old One in copy %d: mode %s (%.0f ticks), movement %d, health %.0f/%.0f, fighting %d", new Object[] {
                    Integer.valueOf(this.copy), (new String[] {
                        "asleep", "waking", "fight", "ending", "withdraw"
                    })[Mth.clamp(mode(), 0, 4)], Float.valueOf(modeAge(0.0F)), Integer.valueOf(movement()), Float.valueOf(getHealth()), Float.valueOf(getMaxHealth()),
                    Integer.valueOf(this.fighting)
                }));
        sb.append(String.format("\n  sleep %.1f (%s), floor %.0f, last second +%.2f -%.2f, starts %d%s, lullaby rest %d, alarm %d told %d, start %s%s", new Object[] {
                    Float.valueOf(this.sleep), (new String[] {
                        "deep", "restless", "surfacing"
                    })[band(this.sleep)], Float.valueOf(this.floor), Float.valueOf(this.riseLast), Float.valueOf(this.fallLast), Integer.valueOf(this.starts), (
                        this.everStarted ? "" : " (never started)"), Integer.valueOf(this.lullabyCool), Integer.valueOf(alarm(this.sleep)), Integer.valueOf(this.alarmTold), (this.startArmed ? "armed" : "spent"), (
                        this.woke ? ", woke" : "")
                }));
        sb.append(String.format("\n  breath: beat %s %d/%d radius %.2f; reflex %d age %d arg %d%s", new Object[] {
                    (new String[]{
                        "rest", "in", "hold", "out", "full", "frozen", "ease"
                    })[Mth.clamp(beat(), 0, 6)], Integer.valueOf((int)beatAge(0.0F)), Integer.valueOf(beatLength()), Float.valueOf(radius(0.0F)), Byte.valueOf(this.reflex), Integer.valueOf(this.reflexAge), Integer.valueOf(this.reflexArg), (
                        this.paused ? " (paused)" : "")
                }));
        StringBuilder aches = new StringBuilder("\n  aches:");
        // Aches, with the raw side marked.
        for (int s = 0; s < 6; s++)
            aches.append(String.format(" %d:%.0f%s", new Object[] { Integer.valueOf(s), Float.valueOf(this.ache[s]), (s == this.rawSector) ? ("(raw " + this.rawLeft + ")") : "" }));
        sb.append(aches);
        sb.append(String.format("\n  timers: turn %d, word %d (gap %d), welter %d (seethe %d, %d alive), reman %d; spin %.2f", new Object[] {
                    Integer.valueOf(this.turnIn), Integer.valueOf(this.wordIn), Integer.valueOf(this.wordGap), Integer.valueOf(this.welterIn), Integer.valueOf(this.seetheLeft), Integer.valueOf(this.welters.size()), Integer.valueOf(this.remanIn),
                    Float.valueOf(this.spin)
                }));
        StringBuilder th = new StringBuilder("\n  things: bells");
        long gtNow = now();
        for (int i = 0; i < this.bellReady.length; i++)
            th.append(' ').append(Math.max(0L, this.bellReady[i] - gtNow));
        th.append(String.format("; moorings %d standing:", new Object[] { Integer.valueOf(standingMoorings()) }));
        for (int i = 0; i < this.mooringUp.length; i++)
            th.append(String.format(" %d[%s %.0f deg %.0f taken]", new Object[] { Integer.valueOf(i), this.mooringUp[i] ? "up" : "down", Float.valueOf(this.mooringAt[i]), Float.valueOf(this.mooringTaken[i]) }));
        th.append(String.format("; choke %d (tear %d)", new Object[] { Long.valueOf(Math.max(0L, this.chokeReady - gtNow)), Integer.valueOf(chokeTear()) }));
        sb.append(th);
        sb.append(String.format("\n  strikes: %s age %d; starfall in %d, sweep in %d, gaze in %d, quake in %d; sections %s (%d left); sweep from %.0f dir %d", new Object[] {
                    (new String[]{
                        "none", "starfall", "sweep", "gaze", "quake"
                    })[Mth.clamp(this.strike, 0, 4)], Integer.valueOf(this.strikeAge), Integer.valueOf(this.starfallIn), Integer.valueOf(this.sweepIn), Integer.valueOf(this.gazeIn), Integer.valueOf(this.quakeIn), (
                        this.sectionsDown ? "down" : "up"), Integer.valueOf(this.droppedLeft), Float.valueOf(this.sweepFrom), Integer.valueOf(this.sweepDir)
                }));
        if (level() instanceof ServerLevel level) {
            // The music position.
            long ma = (movement() >= 2) ? musicAt() : 0L;
            sb.append(String.format("\n  music: movement %d from tick %d, at %.1f of %d; defenders: %s", new Object[] {
                        Integer.valueOf(movement()), Long.valueOf(ma), Double.valueOf(Chant.position(now(), ma)), Integer.valueOf(576),
                        this.defense.describe(level)
                    }));
        }
        StringBuilder keys = new StringBuilder("\n  keys:");
        if (level() instanceof ServerLevel level) {
            for (int i = 0; i < 6; i++) {
                Mob c = chanterAt(level, i);
                keys.append(String.format(" %d[%s%s%s]", new Object[] {
                            Integer.valueOf(i), (c == null) ? "-" : (
                            SkyKin.playing(c) ? "chanter plays" : (defense.away(i) ? "chanter away" : "chanter")), keptBy(i) ? " kept" : "", (
                            this.rising[i] != 0) ? (" rising " + this.rising[i]) : ""
                        }));
            }
            sb.append(keys);
            // Each participant.
            for (UUID id : participants.everyone()) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                Hold h = holds.get(id);
                sb.append(String.format("\n  %s: %d ticks here%s%s%s%s", new Object[] {
                            (p == null) ? id : p.getGameProfile().getName(),
                            participants.timeIn(id),
                            participants.tookPart(id) ? ", took part" : "",
                            (p != null && playing(p)) ? ", playing" : "",
                            (p != null && inMoat(p)) ? ", in the moat" : "",
                            (h == null) ? "" : String.format(", held %.0f", h.meter)
                        }));
            }
        }
        sb.append(String.format("\n  opener %s, setters %s, party %d, rewarded %d, tuning %s", new Object[] {
                    this.opener, Arrays.toString(this.setters), Integer.valueOf(this.party.size()),
                    Integer.valueOf(this.rewarded.size()), (t == OldestTuning.DEFAULT) ? "default" : "changed"
                }));
        if (level() instanceof ServerLevel level) {
            StringBuilder tl = new StringBuilder("\n  told:");
            for (String key : this.told.keySet()) {
                // Splits "uuid/what".
                String[] kv = key.split("/", 2);
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(UUID.fromString(kv[0]));
                // Unknown players show the first 8 of the UUID.
                tl.append(' ').append((p == null) ? kv[0].substring(0, 8) : p.getGameProfile().getName()).append(':').append((kv.length > 1) ? kv[1] : "?");
            }
            sb.append(tl);
        }
        return sb.toString();
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // Parts take the ids straight after the body's.
        for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    /**
     * Multipart.
     */
    public boolean isMultipartEntity() {
        return true;
    }

    /**
     * The parts.
     */
    public PartEntity<?>[] getParts() {
        return parts;
    }

    /** Put every part where its segment is this tick. */
    void placeParts() {
        // Unplaced bodies have no parts.
        if (copy() < 0) return;
        // Read each tick.
        float r = radius(0);
        Vec3 b = bodyCentre(0);
        Vec3 c = centre();
        // Strikable except in the ending, and only while not sunk.
        boolean struckable = mode() != 3 && isAlive();
        for (OldestPart part : parts) {
            double t = Math.toRadians(part.theta);
            double sx = Math.sin(t);
            double sz = -Math.cos(t);
            // |sx| + |sz| runs from 1 on the axes to about 1.41 on diagonals, pulling boxes in
            // more there.
            double spread = Math.abs(sx) + Math.abs(sz);
            AABB box;
            switch (part.ring) {
                case 0 -> { // lowest band
                    // The equator box is 6.4 wide and spans 3.3 below to 5 above the centre.
                    double w = 3.2;
                    double out = r + 0.25;
                    // The box centre.
                    double rc = out - w * spread;
                    box = new AABB(b.x + sx * rc - w, c.y - 3.3, b.z + sz * rc - w,
                            b.x + sx * rc + w, c.y + 5.0, b.z + sz * rc + w);
                }
                case 1 -> { // middle band
                    // The middle band spans 5 to 13 above the centre.
                    double lo = c.y + 5.0;
                    double hi = c.y + 13.0;
                    double mid = (lo + hi) * 0.5 - b.y;
                    // The surface radius at the band's middle height.
                    double surface = Math.sqrt(Math.max(1.0, r * r - mid * mid));
                    // Half the arc of one of 12 parts, at least 2.
                    double w = Math.max(2.0, surface * Math.PI / 12 + 0.4);
                    double out = surface + 0.35;
                    double rc = out - w * spread;
                    box = new AABB(b.x + sx * rc - w, lo, b.z + sz * rc - w,
                            b.x + sx * rc + w, hi, b.z + sz * rc + w);
                }
                case 2 -> { // upper band
                    double lo = c.y + 13.0;
                    double hi = c.y + 20.0;
                    double mid = (lo + hi) * 0.5 - b.y;
                    double surface = Math.sqrt(Math.max(1.0, r * r - mid * mid));
                    // Half the arc of one of 6 parts.
                    double w = Math.max(2.0, surface * Math.PI / 6 + 0.3);
                    double out = surface + 0.4;
                    double rc = out - w * spread;
                    box = new AABB(b.x + sx * rc - w, lo, b.z + sz * rc - w,
                            b.x + sx * rc + w, hi, b.z + sz * rc + w);
                }
                // The crown caps the top.
                default -> { // the crown of the dome
                    double lo = c.y + 20.0;
                    double top = b.y + r + 0.3;
                    // Its width is the radius at 20 above the centre.
                    double w = Math.sqrt(Math.max(4.0, r * r - (lo - b.y) * (lo - b.y)));
                    box = new AABB(b.x - w, Math.min(lo, top - 1.0), b.z - w,
                            b.x + w, top, b.z + w);
                }
            }
            // Placed, and strikable only while allowed.
            part.place(box, struckable && sunk(0) < 1);
        }
    }

    private void clientTick() {
        sleepShownO = sleepShown;
        spinShownO = spinShown;
        float s = sleepNow();
        // The gauge eases toward the synced value, and snaps for the first two ticks.
        sleepShown = tickCount <= 2 ? s : Mth.lerp(0.12f, sleepShown, s);
        spinShown = spin(1);
        // No easing for the first two ticks.
        if (tickCount <= 2) spinShownO = spinShown;
        long at = entityData.get(DATA_HIT_AT);
        // Each new hit stamp.
        if (at != hitSeen) {
            hitSeen = at;
            // don't turn a backlog of old hits into effects on arrival
            if (tickCount > 2 && now() - at < 10) {
                Vector3f d = entityData.get(DATA_HIT);
                // Recorded.
                hits.add(new Hit(d.x, d.y, d.z, at));
                // At most 8.
                if (hits.size() > 8) hits.remove(0);
            }
        }
        // Dropped after 40.
        hits.removeIf(h -> now() - h.at() > 40L);
    }

    // ===================== behaviour ======================================

    /** Anchored: it never moves. */
    @Override
    public void travel(Vec3 input) {
    }

    /**
     * Picks go to the parts.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * Not pushed.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Pushes nothing.
     */
    protected void pushEntities() {
    }

    /**
     * Fluids do not push it.
     */
    public boolean isPushedByFluid() {
        return false;
    }

    /**
     * Never drowns.
     */
    public boolean canDrownInFluidType(FluidType fluidType) {
        return false;
    }

    /**
     * No fall damage.
     */
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * No gravity.
     */
    @Override
    public boolean isNoGravity() {
        return true;
    }

    /**
     * Stays in peaceful.
     */
    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    /**
     * Never despawns.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * No effects.
     */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    /**
     * Never changes dimension.
     */
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    /**
     * Never rides.
     */
    protected boolean canRide(Entity vehicle) {
        return false;
    }

    /**
     * Never leashed.
     */
    public boolean canBeLeashed() {
        return false;
    }

    /**
     * Attackable.
     */
    @Override
    public boolean isAttackable() {
        return true;
    }

    /** No mob AI goals. */
    protected void registerGoals() {
    }

    /**
     * Never attacks.
     */
    @Override
    public boolean canAttack(LivingEntity target) {
        return false;
    }

    /** Culled by a fixed box around the body. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // A fixed box around the body.
        Vec3 b = bodyCentre(0);
        // 48 wide, 40 below and 56 above.
        return new AABB(b.x - 48, b.y - 40, b.z - 48, b.x + 48, b.y + 56, b.z + 48);
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // Visible within 256 times the view scale.
        double d = 256.0 * getViewScale();
        return distance < d * d;
    }

    // ===================== sound ==========================================

    // no ambient, hurt or death sounds
    @Nullable
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return null;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    // ===================== persistence ====================================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Ages are saved as durations.
        super.addAdditionalSaveData(tag);
        // Copy.
        tag.putInt("Copy", copy);
        tag.putByte("Mode", mode());
        // Mode age.
        tag.putInt("ModeAge", (int) modeAge(0));
        tag.putByte("Movement", (byte) movement());
        tag.putFloat("Sleep", sleep);
        tag.putFloat("Floor", floor);
        tag.putInt("Starts", starts);
        tag.putBoolean("EverStarted", everStarted);
        tag.putInt("AlarmTold", alarmTold);
        tag.putBoolean("StartArmed", startArmed);
        tag.putBoolean("Woke", woke);
        tag.putByte("Beat", beat);
        // Beat age.
        tag.putInt("BeatAge", (int) beatAge(0));
        tag.putInt("BeatLen", beatLen);
        tag.putFloat("BeatFrom", beatFrom);
        tag.putFloat("BeatTo", beatTo);
        // Aches.
        ListTag aches = new ListTag();
        for (float v : ache) aches.add(FloatTag.valueOf(v));
        tag.put("Aches", aches);
        tag.putInt("Raw", rawSector);
        tag.putInt("RawLeft", rawLeft);
        tag.putInt("LastRaw", lastRaw);
        tag.putFloat("Spin", spin);
        tag.putInt("TurnIn", turnIn);
        tag.putInt("WordIn", wordIn);
        tag.putInt("WordGap", wordGap);
        tag.putInt("LastWord", lastWord);
        tag.putInt("RemanIn", remanIn);
        tag.putInt("WelterIn", welterIn);
        tag.putInt("LullabyCool", lullabyCool);
        tag.putLong("MusicAt", musicAt());
        // Game time for the save.
        long gtSave = level().getGameTime();
        int[] bellsLeft = new int[bellReady.length];
        // Bells' remaining cooldown.
        for (int i = 0; i < bellReady.length; i++) bellsLeft[i] = (int) Math.max(0, bellReady[i] - gtSave);
        // Stored as an array.
        tag.putIntArray("BellsCooling", bellsLeft);
        // Moorings.
        ListTag moor = new ListTag();
        for (int i = 0; i < mooringUp.length; i++) {
            CompoundTag e = new CompoundTag();
            e.putBoolean("Up", mooringUp[i]);
            e.putFloat("At", mooringAt[i]);
            e.putFloat("Taken", mooringTaken[i]);
            // ticks since this mooring began growing, capped
            e.putInt("Grown", (int) Math.min(100_000L, Math.max(0, gtSave - mooringGrow[i])));
            moor.add(e);
        }
        tag.put("Moorings", moor);
        // Choke cooldown.
        tag.putInt("ChokeCool", (int) Math.max(0, chokeReady - gtSave));
        // Strike timers.
        tag.putIntArray("StrikesIn", new int[]{starfallIn, sweepIn, gazeIn, quakeIn});
        // Sections only when down.
        if (sectionsDown) {
            ListTag down = new ListTag();
            for (int k = 0; k < droppedN; k++) down.add(FloatTag.valueOf(dropped[k]));
            tag.put("Dropped", down);
            tag.putInt("DroppedLeft", droppedLeft);
        }
        // Opener.
        if (opener != null) tag.putUUID("Opener", opener);
        // Setters keep their slots.
        ListTag set = new ListTag();
        for (UUID s : setters) {
            CompoundTag e = new CompoundTag();
            if (s != null) e.putUUID("id", s);
            set.add(e);
        }
        tag.put("Setters", set);
        // Party.
        tag.put("Party", uuids(party));
        tag.put("Rewarded", uuids(rewarded));
        // Participants.
        tag.put("Participants", participants.save());
        // Chanters keep their slots.
        ListTag ch = new ListTag();
        for (UUID c : chanters) {
            CompoundTag e = new CompoundTag();
            if (c != null) e.putUUID("id", c);
            ch.add(e);
        }
        tag.put("Chanters", ch);
        // Welters.
        tag.put("Welters", uuids(welters));
    }

    /**
     * A list of UUIDs.
     */
    private static ListTag uuids(Collection<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) list.add(NbtUtils.createUUID(id));
        return list;
    }

    /**
     * Reads UUIDs, skipping bad entries.
     */
    private static void readUuids(ListTag list, Collection<UUID> into) {
        into.clear();
        for (Tag t : list) {
            // Each entry.
            try {
                into.add(NbtUtils.loadUUID(t));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Copy, or −1.
        copy = tag.contains("Copy") ? tag.getInt("Copy") : -1;
        entityData.set(DATA_COPY, copy);
        // Unplaced bodies stop here.
        if (copy < 0) return;

        // Game time for rebasing.
        long gt = level().getGameTime();
        byte m = tag.getByte("Mode");
        int age = tag.getInt("ModeAge");
        // Movement clamped to 1..3.
        int movement = Mth.clamp(tag.getByte("Movement"), 1, 3);
        entityData.set(DATA_MOVEMENT, (byte) movement);
        // The bar is named for the movement.
        bar.setName(barName(movement));
        sleep = tag.getFloat("Sleep");
        entityData.set(DATA_SLEEP, sleep);
        floor = tag.getFloat("Floor");
        starts = tag.getInt("Starts");
        everStarted = tag.getBoolean("EverStarted");
        // Alarms as saved.
        alarmTold = tag.getInt("AlarmTold");
        // a missing key defaults to armed
        startArmed = !tag.contains("StartArmed") || tag.getBoolean("StartArmed");
        woke = tag.getBoolean("Woke");
        // lastBand set so a load tells nothing.
        lastBand = band(sleep);
        ListTag aches = tag.getList("Aches", Tag.TAG_FLOAT);
        // Up to 6 aches.
        for (int s = 0; s < 6 && s < aches.size(); s++) ache[s] = aches.getFloat(s);
        rawSector = tag.getInt("Raw");
        rawLeft = tag.getInt("RawLeft");
        lastRaw = tag.getInt("LastRaw");
        // An expired raw is none.
        if (rawLeft <= 0) rawSector = -1;
        entityData.set(DATA_RAW, (byte) rawSector);
        // continue the raw move from where it was
        entityData.set(DATA_RAW_AT, gt - Math.max(0, OldestTuning.get().rawTicks() - rawLeft));
        // Spin.
        spin = tag.getFloat("Spin");
        // Settled, so any turn in progress is dropped.
        entityData.set(DATA_SPIN, new Vector3f(spin, spin, 0));
        turnIn = tag.getInt("TurnIn");
        wordIn = tag.getInt("WordIn");
        wordGap = tag.getInt("WordGap");
        lastWord = tag.getInt("LastWord");
        remanIn = tag.getInt("RemanIn");
        welterIn = tag.getInt("WelterIn");
        lullabyCool = tag.getInt("LullabyCool");
        // the music position is only kept from movement 2 on
        entityData.set(DATA_MUSIC_AT, movement >= 2 ? tag.getLong("MusicAt") : 0L);
        // Bells.
        int[] bellsLeft = tag.getIntArray("BellsCooling");
        // Rebased on now.
        for (int i = 0; i < bellReady.length; i++)
            bellReady[i] = (i < bellsLeft.length && bellsLeft[i] > 0) ? gt + bellsLeft[i] : 0L;
        // Moorings.
        ListTag moor = tag.getList("Moorings", Tag.TAG_COMPOUND);
        for (int i = 0; i < mooringUp.length; i++) {
            CompoundTag e = i < moor.size() ? moor.getCompound(i) : new CompoundTag();
            // Moorings stand only in the fight.
            mooringUp[i] = e.getBoolean("Up") && m == 2;
            mooringAt[i] = e.getFloat("At");
            mooringTaken[i] = e.getFloat("Taken");
            // Grow time rebased.
            mooringGrow[i] = gt - e.getInt("Grown");
            // Entity ids are not carried across loads; tendMoorings places the entities again.
            mooringId[i] = null; // not carried across loads
        }
        // Choke rebased.
        chokeReady = gt + tag.getInt("ChokeCool");
        // Strike timers.
        int[] si = tag.getIntArray("StrikesIn");
        starfallIn = si.length > 0 ? si[0] : -1;
        sweepIn = si.length > 1 ? si[1] : -1;
        gazeIn = si.length > 2 ? si[2] : -1;
        quakeIn = si.length > 3 ? si[3] : -1;
        // Dropped sections.
        ListTag down = tag.getList("Dropped", Tag.TAG_FLOAT);
        // At most 3.
        droppedN = Math.min(3, down.size());
        for (int k = 0; k < droppedN; k++) dropped[k] = down.getFloat(k);
        sectionsDown = droppedN > 0;
        // Down sections outside the fight rise next tick; in the fight they get at least 1 tick.
        droppedLeft = sectionsDown ? (m == 2 ? Math.max(1, tag.getInt("DroppedLeft")) : 1) : 0;
        opener = tag.hasUUID("Opener") ? tag.getUUID("Opener") : null;
        ListTag set = tag.getList("Setters", Tag.TAG_COMPOUND);
        // Setters.
        for (int i = 0; i < 3; i++)
            setters[i] = i < set.size() && set.getCompound(i).hasUUID("id") ? set.getCompound(i).getUUID("id") : null;
        // Party and rewarded.
        readUuids(tag.getList("Party", Tag.TAG_INT_ARRAY), party);
        readUuids(tag.getList("Rewarded", Tag.TAG_INT_ARRAY), rewarded);
        // Participants.
        participants.load(tag.getCompound("Participants"));
        ListTag ch = tag.getList("Chanters", Tag.TAG_COMPOUND);
        // Chanters.
        for (int i = 0; i < 6; i++)
            chanters[i] = i < ch.size() && ch.getCompound(i).hasUUID("id") ? ch.getCompound(i).getUUID("id") : null;
        // Welters.
        readUuids(tag.getList("Welters", Tag.TAG_INT_ARRAY), welters);
        byte b = tag.getByte("Beat");
        beat = b;
        beatFrom = tag.getFloat("BeatFrom");
        beatTo = tag.getFloat("BeatTo");
        // Beat length at least 1.
        beatLen = Math.max(1, tag.getInt("BeatLen"));
        // beat 5 is synced as beat 4
        entityData.set(DATA_BREATH, new Vector3f(beatFrom, beatTo,
                b == 5 ? 4.0F : b));
        // Beat age rebased.
        entityData.set(DATA_BREATH_AT, gt - tag.getInt("BeatAge"));
        entityData.set(DATA_BREATH_LEN, beatLen);

        // Reflex is not saved; a loaded body starts with none.
        reflex = 0;
        // restore the mode at its saved age
        switch (m) {
            // The mode is backdated to its saved age.
            case 1, 2, 3, 4 -> setModeRaw(m, gt - age);
            default -> setModeRaw((byte) 0, gt);
        }
        // mode 2 with beat 5 or 0 resumes on beat 4
        if (m == 2 && (b == 5 || b == 0)) {
            beat = 4;
            entityData.set(DATA_BREATH, new Vector3f(beatTo, beatTo, 4.0F));
        }
        // mode 3 reopens its bowl once the server is running again
        if (m == 3 && age > 40 && level() instanceof ServerLevel level) {
            // Deferred until the server runs.
            level.getServer().execute(() -> {
                if (!isRemoved() && !RoundBuilder.bowlOpen(level, copy)) RoundBuilder.openBowl(level, copy);
            });
        }
    }
}
