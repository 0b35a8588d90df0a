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

/**
 * The Oldest: a sleeping boss built from many parts. It has no physics and does not move on
 * its own; what clients see of it is driven by the synced state.
 */
public class OldestEntity extends Monster {

    /**
     * The mode bytes are synced through DATA_MODE, so every value must fit in a byte.
     */
    public static final byte ASLEEP = 0;
    public static final byte WAKING = 1;
    public static final byte FIGHT = 2;
    public static final byte ENDING = 3;
    public static final byte WITHDRAW = 4;
    public static final int WAKING_TICKS = 160;
    /**
     * WAKE_FLINCH and WAKE_TITLE both fall inside WAKING_TICKS, with the flinch first.
     */
    public static final int WAKE_FLINCH = 60;
    public static final int WAKE_TITLE = 80;
    /**
     * The END_ values rise from 40 to 250, all under ENDING_TICKS.
     */
    public static final int END_SINK = 40;
    public static final int END_CRACK = 100;
    public static final int END_OPEN = 110;
    public static final int END_REWARD = 160;
    public static final int END_DEEP = 170;
    public static final int END_GONE = 250;
    public static final int ENDING_TICKS = 480;
    public static final int WITHDRAW_TICKS = 60;

    public static final byte B_REST = 0;
    public static final byte B_IN = 1;
    public static final byte B_HOLD = 2;
    public static final byte B_EX = 3;
    public static final byte B_FULL = 4;
    public static final byte B_FROZEN = 5;
    public static final byte B_EASE = 6;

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

    public static final int ALARM_NONE = 0;
    public static final int ALARM_STIRS = 1;
    public static final int ALARM_WAKING = 2;
    public static final int ALARM_WIDE = 3;
    public static final int FLINCH_SLAP = 14;
    public static final int START_BLAST = 24;
    public static final int WORD_AFTER = 16;
    public static final int WEIGHTLESS = 0;
    public static final int SLEEP = 1;

    public static final byte S_NONE = 0;
    public static final byte S_STARFALL = 1;
    public static final byte S_SWEEP = 2;
    public static final byte S_GAZE = 3;
    public static final byte S_QUAKE = 4;
    public static final float SWEEP_ARC = 240.0F;
    public static final float QUAKE_WIDTH = 18.0F;
    public static final double QUAKE_R = 32.0;
    public static final double BODY_UP = 3.0;
    public static final double REACH = 48.0;
    public static final double SINK_DEEP = 60.0;
    public static final float SINK_RADIUS = 16.2F;
    public static final double RIM = 26.5;
    static final int EQUATOR = 24, SHOULDER = 12, UPPER = 6;
    /**
     * 24 + 12 + 6 + 1 = 43. The constructor fills exactly this many slots, so changing a ring
     * count here changes the size of the reserved id block.
     */
    static final int PARTS = EQUATOR + SHOULDER + UPPER + 1;

    private static final ResourceLocation RELICS = ResourceLocation.fromNamespaceAndPath("binding", "relics/whorl");
    private static final ResourceLocation ATTENDANT =
            ResourceLocation.fromNamespaceAndPath("binding", "oldest_attendant");

    /** Which copy it is. */
    private static final EntityDataAccessor<Integer> DATA_COPY =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Byte> DATA_MODE =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_MODE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Byte> DATA_MOVEMENT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    /** The sleep meter, synced for the client. */
    private static final EntityDataAccessor<Float> DATA_SLEEP =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.FLOAT);
    /** z carries the breath phase. */
    private static final EntityDataAccessor<Vector3f> DATA_BREATH =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> DATA_BREATH_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_BREATH_LEN =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_REFLEX =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_REFLEX_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Byte> DATA_REFLEX_ARG =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    /** x=the spiral as it stands, y=where it is turning to. Interpolated only inside a turn. */
    private static final EntityDataAccessor<Vector3f> DATA_SPIN =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Byte> DATA_TWITCH =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_TWITCH_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> DATA_SEETHE =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Long> DATA_SEETHE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Byte> DATA_RAW =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_RAW_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Vector3f> DATA_HIT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> DATA_HIT_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_KEYS =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_CHOKE =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_CHOKE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Byte> DATA_STRIKE =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_STRIKE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_STRIKE_ARG =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> DATA_GAZE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> DATA_MUSIC_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_COPY, -1);
        builder.define(DATA_MODE, ASLEEP);
        builder.define(DATA_MODE_AT, 0L);
        builder.define(DATA_MOVEMENT, (byte) 1);
        // This matches the sleep field's starting value. place overwrites both with the tuning's
        // start.
        builder.define(DATA_SLEEP, 25f);
        // The breath starts at rest, going from 22 to 22, with the beat in z at 0 (B_REST).
        builder.define(DATA_BREATH, new Vector3f(22f, 22f, 0f));
        builder.define(DATA_BREATH_AT, 0L);
        builder.define(DATA_BREATH_LEN, 1);
        builder.define(DATA_REFLEX, R_NONE);
        // The -1000 start times make every timed age at least 1000 ticks while the game time is
        // zero or more, so nothing reads as just started.
        builder.define(DATA_REFLEX_AT, -1000L);
        builder.define(DATA_REFLEX_ARG, (byte) 0);
        builder.define(DATA_SPIN, new Vector3f());
        builder.define(DATA_TWITCH, (byte) 0);
        builder.define(DATA_TWITCH_AT, -1000L);
        builder.define(DATA_SEETHE, 0f);
        builder.define(DATA_SEETHE_AT, -1000L);
        // -1 matches the starting value of rawSector and lastRaw.
        builder.define(DATA_RAW, (byte) -1);
        builder.define(DATA_RAW_AT, -1000L);
        builder.define(DATA_HIT, new Vector3f(0, 0, -1));
        builder.define(DATA_HIT_AT, -1000L);
        builder.define(DATA_KEYS, 0);
        builder.define(DATA_CHOKE, (byte) -1);
        builder.define(DATA_CHOKE_AT, -1000L);
        builder.define(DATA_STRIKE, S_NONE);
        builder.define(DATA_STRIKE_AT, -1000L);
        builder.define(DATA_STRIKE_ARG, 0);
        builder.define(DATA_GAZE_AT, new Vector3f(0, 30, 0));
        builder.define(DATA_MUSIC_AT, 0L);
    }

    /** Live bodies, by copy. */
    private static final Map<Integer, OldestEntity> LIVE = new HashMap<>();

    private final OldestPart[] parts = new OldestPart[PARTS];

    private final Participants participants = new Participants(48.0, 600);

    private final ServerBossEvent bar = new ServerBossEvent(
            barName(1), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_20);

    private final ServerBossEvent sleepBar = new ServerBossEvent(
            sleepName(0), BossEvent.BossBarColor.WHITE,
            BossEvent.BossBarOverlay.NOTCHED_10);
    private int copy = -1;
    @Nullable private UUID opener;
    private final UUID[] setters = new UUID[3];
    private final Set<UUID> party = new LinkedHashSet<>();
    private float sleep = 25.0F;
    private float floor;
    private int starts;
    private boolean everStarted;
    private int alarmTold;
    private boolean startArmed = true;
    private boolean woke;
    private float riseLast;
    private float fallLast;
    private float riseNow;
    private float fallNow;
    private float lostNow;
    private float stirNow;
    private float pendingFall;
    private int lastBand;
    private long bandToldAt = -1000L;
    private byte beat = 0;
    private int beatAge;
    private int beatLen = 1;
    private float beatFrom = 22.0F;
    private float beatTo = 22.0F;
    private byte reflex = 0;
    private int reflexAge;
    private int reflexArg;
    private final float[] ache = new float[6];
    private final boolean[] twitched = new boolean[6];
    private int rawSector = -1;
    private int rawLeft;
    private int lastRaw = -1;
    private float spin;
    private int turnIn;
    private int wordIn;
    private int wordGap;
    private int lastWord = 1;
    private boolean wordOnSurfacing;
    private boolean firstWord;
    private final UUID[] chanters = new UUID[6];
    private final int[] rising = new int[6];
    private final UUID[] keeper = new UUID[6];
    private final long[] keptUntil = new long[6];
    private int remanIn;
    private int welterIn;
    private int seetheLeft = -1;
    @Nullable private UUID seetheMark;
    private final List<UUID> welters = new ArrayList<>();
    private int lullabyCool;
    private final ChanterDefense defense = new ChanterDefense(this);
    private final boolean[] wasHome = new boolean[6];
    private final boolean[] wasPlaying = new boolean[6];
    private int alone;
    private int fighting = 1;
    private final Set<UUID> rewarded = new HashSet<>();
    private final Map<UUID, long[]> struck = new HashMap<>();
    private final Map<String, Long> told = new HashMap<>();
    private final Set<UUID> inside = new HashSet<>();
    public boolean paused;
    private final long[] bellReady = new long[4];
    private final int[] bellShown = {4, 4, 4, 4};
    private final float[] mooringAt = new float[3];
    private final float[] mooringTaken = new float[3];
    private final boolean[] mooringUp = new boolean[3];
    private final long[] mooringGrow = new long[3];
    private final UUID[] mooringId = new UUID[3];
    private long chokeReady;
    private final Map<UUID, Hold> holds = new HashMap<>();
    public float sleepShown;
    public float sleepShownO;
    public float spinShown;
    public float spinShownO;

    public OldestEntity(EntityType<? extends OldestEntity> type, Level level) {
        super(type, level);
        int n = 0;
        // Equator, shoulder and upper rings, then one last single part.
        for (int k = 0; k < EQUATOR; k++)
            this.parts[n++] = new OldestPart(this, 0, sectorOf(7.5 + 15.0 * k), 7.5 + 15.0 * k);
        for (int k = 0; k < SHOULDER; k++)
            this.parts[n++] = new OldestPart(this, 1, sectorOf(15.0 + 30.0 * k), 15.0 + 30.0 * k);
        for (int k = 0; k < UPPER; k++)
            this.parts[n++] = new OldestPart(this, 2, sectorOf(60.0 * k), 60.0 * k);
        // The last part sits on ring 3 with sector -1, which places it in no sector.
        this.parts[n] = new OldestPart(this, 3, -1, 0);
        // Reserve one id block for the body and all of its parts.
        int base = ENTITY_COUNTER.getAndAdd(this.parts.length + 1);
        this.setId(base + 1);
        noPhysics = true;
        setNoGravity(true);
        setPersistenceRequired();
        this.lookControl = new HeldLook();
        xpReward = 0;
        bar.setVisible(true);
        sleepBar.setVisible(true);
    }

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

    static OldestEntity place(ServerLevel realm, int copy) {
        OldestEntity o = new OldestEntity(OldestEntities.OLDEST.get(), realm);
        o.copy = copy;
        // Both the field and the synced value are set here, before moveHome. centre reads the
        // synced copy, so reversing these steps would place the body over copy 0's whorl.
        o.entityData.set(DATA_COPY, copy);
        o.setModeRaw(ASLEEP, realm.getGameTime());
        o.moveHome();
        o.setHealth(o.getMaxHealth());
        o.setBreath(B_REST, 22.0F, 22.0F, 1);
        // The sleep meter starts from the tuning here, replacing the constructor's 25. It is then
        // pushed into DATA_SLEEP so clients read the same value.
        o.sleep = OldestTuning.get().sleepStart();
        o.entityData.set(DATA_SLEEP, o.sleep);
        // The entity joins the level only after its mode, position, health, breath and sleep are
        // all set, so it arrives with that state already in place.
        realm.addFreshEntity(o);
        return o;
    }

    private void moveHome() {
        Vec3 b = bodyCentre(0.0F);
        // The entity's own position is one block below the body centre, with no yaw or pitch.
        moveTo(b.x, b.y - 1.0, b.z, 0.0F, 0.0F);
    }

    @Nullable
    public static OldestEntity in(int copy) {
        OldestEntity o = LIVE.get(copy);
        // Removed bodies can stay in LIVE until clearAll, so a removed entry gives null.
        return o != null && !o.isRemoved() ? o : null;
    }

    public static List<OldestEntity> all() {
        // Returns a new list without removed bodies. Changing it does not touch LIVE.
        List<OldestEntity> list = new ArrayList<>();
        for (OldestEntity o : LIVE.values()) {
            if (!o.isRemoved()) {
                list.add(o);
            }
        }
        return list;
    }

    public static void clearAll() {
        LIVE.clear();
    }

    public int copy() {
        // Reads the synced value rather than the copy field. The field is only set in place, so
        // only this value is right on a client.
        return entityData.get(DATA_COPY);
    }

    private static final class Hold {
        float meter;
        float sent;
        int hitIn;
        boolean told;
    }

    public final List<Hit> hits = new ArrayList<>();

    public record Hit(float x, float y, float z, long at) {}

    private long hitSeen = -1L;
    private float riseSecond;
    private float fallSecond;

    public Participants participants() {
        return participants;
    }

    @Nullable
    public UUID opener() {
        return opener;
    }

    public long now() {
        return level().getGameTime();
    }

    public byte mode() {
        return entityData.get(DATA_MODE);
    }

    public float modeAge(float partialTick) {
        // This is the age in ticks since the last mode change, plus the partial tick for smooth
        // client frames. The other *Age methods measure from their own stamps in the same way.
        return now() - entityData.get(DATA_MODE_AT) + partialTick;
    }

    private void setMode(byte mode) {
        setModeRaw(mode, now());
    }

    private void setModeRaw(byte mode, long at) {
        // The mode and its start time are always written together, so modeAge counts from this
        // change.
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
        // Below restless gives band 0, below surfacing gives band 1, and anything else gives band
        // 2. The band edges come from the live tuning.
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
        // The beat travels as a float in the z of the breath vector and is rounded back to a byte
        // here.
        return (byte) Math.round(entityData.get(DATA_BREATH).z);
    }

    public float beatAge(float partialTick) {
        return now() - entityData.get(DATA_BREATH_AT) + partialTick;
    }

    public int beatLength() {
        return entityData.get(DATA_BREATH_LEN);
    }

    /**
     * Its yaw right now, held still except inside a turn: the tell moves it a little, then the
     * turn eases the rest of the way into place.
     */
    public float spin(float partialTick) {
        Vector3f s = entityData.get(DATA_SPIN);
        byte r = reflex();
        OldestTuning t = OldestTuning.get();
        if (r == R_TURN_TELL) {
            // During the tell the yaw moves at most 6% of the way from x to y, growing linearly
            // with the tell's age.
            return s.x + (s.y - s.x) * 0.06f *
                    Mth.clamp(reflexAge(partialTick) / t.turnTell(), 0f, 1f);
        }
        if (r == R_TURN) {
            // The turn eases from that same 6% to the full distance with smoothstep, so the tell
            // and the turn join without a jump. At f = 0.5, smoothstep gives 0.5 and the factor is
            // 0.06 + 0.94 × 0.5 = 0.53.
            float f = Mth.clamp(reflexAge(partialTick) / t.turnRoll(), 0f, 1f);
            return s.x + (s.y - s.x) * (0.06f + 0.94f * f * f * (3f - 2f * f));
        }
        // Outside a turn the yaw is the target y, so y must already hold the standing yaw whenever
        // no turn reflex is active.
        return s.y;
    }

    /** The centre of this copy's whorl, on its block. */
    public Vec3 centre() {
        // DATA_COPY starts at -1 until place sets it. The clamp makes a body without a copy read
        // copy 0's whorl instead of passing -1 to the layout.
        BlockPos c = WhorlLayout.centre(Math.max(0, copy()));
        // The 0.5 offsets on x and z put the centre in the middle of the block. y stays at the
        // block's base.
        return new Vec3(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
    }

    /** Where the body sits this frame: raised above the centre, less how far it has sunk. */
    public Vec3 bodyCentre(float partialTick) {
        return centre().add(0, BODY_UP - sunk(partialTick), 0);
    }
}
