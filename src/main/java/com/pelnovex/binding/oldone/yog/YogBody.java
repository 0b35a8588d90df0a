package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.oldone.OldOneSounds;
import com.pelnovex.binding.oldone.Participants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.fluids.FluidType;

import org.joml.Vector3f;

/**
 * The state the boss syncs, and everything that reads it: where a globe is, where it is pointed, what it has lost,
 * and what the client should draw.
 */
public abstract class YogBody extends Monster {
    // ============================================================ the five states
    public static final byte WAKE = 0;
    public static final byte FIGHT = 1;
    public static final byte CLOSE = 2;
    public static final byte WITHDRAW = 3;
    public static final byte FADE = 4;

    // ============================================================ timing
    public static final int WAKE_TICKS = 200;
    public static final int DILATE = 40, FLOOD = 60, TITLE = 150;
    public static final int GATE_OPENS = 150;
    public static final int CLOSE_TICKS = 140;
    public static final int WITHDRAW_TICKS = 120;

    // ============================================================ the one long action
    public static final byte NONE = 0;
    public static final byte GAZE = 1;
    public static final byte LOOSE = 2;
    public static final byte SNARE = 3;
    public static final byte REWIND = 4;
    public static final byte PULL = 5;
    public static final byte SWAP = 6;

    public static final int GAZE_CHARGE = 30;
    public static final int GAZE_FIRE = 50;
    public static final int REWIND_WARN = 60;
    public static final int PULL_WINDUP = 20;
    public static final int PULL_TICKS = 100;
    /** Most a beam end may slide per tick, in blocks, however far away it lands. */
    static final double GAZE_SWEEP = 0.23;

    /** Tick the boss was born at; ambient motion counts from here. */
    private static final EntityDataAccessor<Long> DATA_BORN = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.LONG);

    private static final EntityDataAccessor<Byte> DATA_MODE = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_MODE_AT = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.LONG);


    // ============================================================ opening and regrowth
    public static final int OPENING = 60;

    public static final int REGROW = 200;
    public static final int REGROW_GAP = 5;

    // ============================================================ the actions that move a globe
    public static final int NO_GLOBE = 255;
    /**
     * Three slots of 8 bits fill the low 24 bits of DATA_REACH.
     */
    public static final int REACH_SLOTS = 3;
    public static final int REACH_TICKS = 26;
    public static final double HANG = 2.0;

    // ============================================================ the core sinking toward the heart
    public static final int CORE_DOWN = 30;
    public static final int CORE_LOW = 120;
    public static final int CORE_UP = 30;
    public static final double CORE_LOW_AT = 4.3;
    public static final double OVER_FLOOR = 10.0;
    private static final EntityDataAccessor<Byte> DATA_PHASE = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_PHASE_AT = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.LONG);

    /** Bitmask of the globes whose eyes are open. */
    private static final EntityDataAccessor<Integer> DATA_EYES = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_LOOSED = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> DATA_LOOSED_AT = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.LONG);
    /** Id of the entity the eyes watch, or -1; the client reads the position off the entity itself. */
    private static final EntityDataAccessor<Integer> DATA_TARGET = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_ACTION = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_ACTION_AT = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.LONG);

    /** ===== GAZE ================================================================================================
     * Up to two globes open and swing to bear on players. All of it is authored on the server.
     * ======================================================================================================== */
    private static final EntityDataAccessor<Integer> DATA_GAZE = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> DATA_GAZE_AT = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Vector3f> DATA_BEAM_A = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.VECTOR3);

    private static final EntityDataAccessor<Vector3f> DATA_BEAM_B = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.VECTOR3);

    private static final EntityDataAccessor<Vector3f> DATA_FRONT = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_GATE = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_GATE_DIR = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> DATA_FLARE_AT = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Vector3f> DATA_HEART = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.VECTOR3);

    private static final EntityDataAccessor<Integer> DATA_REACH = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> DATA_REACH_A = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.VECTOR3);

    private static final EntityDataAccessor<Vector3f> DATA_REACH_B = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_REACH_C = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_SWOOP = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.VECTOR3);

    private static final EntityDataAccessor<Long> DATA_SWOOP_AT = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> DATA_CORE_AT = SynchedEntityData.defineId(YogBody.class, EntityDataSerializers.LONG);

    /* ===== hitboxes ========================================================================================== */

    protected final YogPart[] parts;

    /** scratch out-vector for {@link YogShape#offset}, read immediately after the call */
    private final double[] scratch = new double[3];


    /** Spin per tick of the three gate rings, scaled by the current turn rate. */
    public static final float[] GATE_SPIN = {0.004F, -0.006F, 0.008F};

    protected YogBody(EntityType<? extends YogBody> type, Level level) {
        super(type, level);
        // Parts 0 to 11 are the globes; part 12 is the core and carries index -1.
        parts = new YogPart[13];
        for (int i = 0; i < 12; i++) parts[i] = new YogPart(this, i);
        parts[12] = new YogPart(this, -1);
        // Reserves one id for the body and one for each of the 13 parts in a single block, so
        // setId can number the parts right after the body. With the counter at 100, the body gets
        // 101 and the parts 102 to 114, and the counter is left at 114.
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);

        noPhysics = true;
        setNoGravity(true);
        setPersistenceRequired();
        lookControl = new HeldLook();
        xpReward = 0;
        for (int i = 0; i < 12; i++) look[i] = lookO[i] = Vec3.ZERO;
        for (int i = 0; i < 12; i++) reachAt[i] = Vec3.ZERO;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1_000.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 96.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FLYING_SPEED, 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_BORN, 0L);
        builder.define(DATA_MODE, FIGHT);
        builder.define(DATA_MODE_AT, 0L);
        // Phase 1 keeps the crown shut, since open() is 0 below phase 2.
        builder.define(DATA_PHASE, (byte) 1);
        builder.define(DATA_PHASE_AT, 0L);
        builder.define(DATA_EYES, 0);
        builder.define(DATA_LOOSED, 0);
        builder.define(DATA_LOOSED_AT, 0L);
        builder.define(DATA_TARGET, -1);
        builder.define(DATA_ACTION, NONE);
        builder.define(DATA_ACTION_AT, 0L);
        // 0xFFFF: both gaze slots start as NO_GLOBE.
        builder.define(DATA_GAZE, 0xFFFF);
        builder.define(DATA_GAZE_AT, 0L);
        builder.define(DATA_BEAM_A, new Vector3f());
        builder.define(DATA_BEAM_B, new Vector3f());
        builder.define(DATA_FRONT, new Vector3f(1.0F, 0.0F, 0.0F));
        builder.define(DATA_GATE, new Vector3f());
        builder.define(DATA_GATE_DIR, new Vector3f(1, 0, 0));
        builder.define(DATA_FLARE_AT, -1_000L);
        builder.define(DATA_HEART, new Vector3f());
        // 0xFFFFFF: all three reach slots start as NO_GLOBE.
        builder.define(DATA_REACH, 0xFFFFFF);
        builder.define(DATA_REACH_A, new Vector3f());
        builder.define(DATA_REACH_B, new Vector3f());
        builder.define(DATA_REACH_C, new Vector3f());
        builder.define(DATA_SWOOP, new Vector3f());
        builder.define(DATA_SWOOP_AT, -1_000L);
        builder.define(DATA_CORE_AT, -1_000L);
    }

    public abstract boolean isEcho();

    /** A look control that never turns the body. */
    private class HeldLook extends LookControl {
        HeldLook() {
            super(YogBody.this);
        }

        public void tick() {
        }
    }

    /** The game time every synced timestamp counts on. */
    protected long now() {
        return level().getGameTime();
    }

    /** How long the boss has existed, in ticks. Everything ambient runs on this. */
    public double time(float partialTick) {
        // The stamp is written during a tick, so subtracting 1 makes the age 0 + partialTick on
        // the next tick. Stamped at 1000, it reads 0.5 at game time 1001 with partialTick 0.5.
        // Every age below uses the same rule.
        return now() - entityData.get(DATA_BORN) - 1 + partialTick;
    }

    protected void setBorn(long at) {
        entityData.set(DATA_BORN, at);
    }

    public byte mode() {
        return entityData.get(DATA_MODE);
    }

    /** Ticks into the current mode, counted from when the mode arrived and interpolated across the tick. */
    public float modeAge(float partialTick) {
        return now() - entityData.get(DATA_MODE_AT) - 1 + partialTick;
    }

    protected void setMode(byte mode) {
        entityData.set(DATA_MODE, mode);
        entityData.set(DATA_MODE_AT, now());
    }

    protected void restoreMode(byte mode, long at) {
        entityData.set(DATA_MODE, mode);
        entityData.set(DATA_MODE_AT, at);
    }

    public int phase() {
        return entityData.get(DATA_PHASE);
    }

    /** {@code instantly} backdates the phase by {@link #OPENING} so the crown is already open. */
    protected void setPhase(int phase, boolean instantly) {
        entityData.set(DATA_PHASE, (byte) phase);
        // Stamped OPENING ticks back, open() evaluates to (59 + partialTick) / 60 on the very next
        // frame, so the crown shows fully open.
        entityData.set(DATA_PHASE_AT, instantly ? now() - OPENING : now());
    }

    public float phaseAge(float partialTick) {
        return now() - entityData.get(DATA_PHASE_AT) - 1 + partialTick;
    }

    /** How open the crown is, 0 shut to 1 open. */
    public double open(float partialTick) {
        if (phase() < 2) return 0.0;
        return YogShape.ease((now() - entityData.get(DATA_PHASE_AT) - 1 + partialTick) / (float) OPENING);
    }

    /* ===== the eyes ========================================================================================== */

    public boolean eyeOpen(int i) {
        // Bit i is globe i. Only bits 0 to 11 are used.
        return (entityData.get(DATA_EYES) >> i & 1) != 0;
    }


    public int eyes() {
        return entityData.get(DATA_EYES);
    }

    protected void setEyes(int mask) {
        entityData.set(DATA_EYES, mask);
    }

    public int loosed() {
        return entityData.get(DATA_LOOSED);
    }

    protected long loosedAt() {
        return entityData.get(DATA_LOOSED_AT);
    }

    protected void setLoosed(int mask) {
        entityData.set(DATA_LOOSED, mask);
        entityData.set(DATA_LOOSED_AT, now());
    }

    protected void clearLoosed() {
        entityData.set(DATA_LOOSED, 0);
    }

    /** How far a loosed globe has grown back, 0 gone to 1 whole; globes not loosed are whole. */
    public double regrow(int i, float partialTick) {
        // Once clearLoosed zeroes the mask, every globe reads whole, whatever the old stamp.
        if ((loosed() >> i & 1) == 0) return 1.0;
        // Regrowth starts REGROW_GAP ticks after the loosing and runs over REGROW ticks.
        return YogShape.ease((now() - loosedAt() - 1 + partialTick - REGROW_GAP) / (float) REGROW);
    }

    /* ===== what a globe is doing =============================================================================== */

    /** The entity the eyes are watching, or null. */
    @Nullable public Entity target() {
        int id = entityData.get(DATA_TARGET);
        // Returns null both for -1 and for an id the level does not know.
        return id < 0 ? null : level().getEntity(id);
    }

    protected void setTargetId(int id) {
        entityData.set(DATA_TARGET, id);
    }

    public byte action() {
        return entityData.get(DATA_ACTION);
    }

    public float actionAge(float partialTick) {
        return now() - entityData.get(DATA_ACTION_AT) - 1 + partialTick;
    }

    protected void setAction(byte action) {
        entityData.set(DATA_ACTION, action);
        entityData.set(DATA_ACTION_AT, now());
    }

    /* ===== gaze ============================================================================================== */

    /** Which globe a slot's eye is on, or {@link #NO_GLOBE}. */
    public int gazer(int slot) {
        // Each slot is one byte. The default 0xFFFF puts NO_GLOBE (255) in both slots, so no gaze
        // is running.
        return (entityData.get(DATA_GAZE) >> (slot * 8)) & 0xFF;
    }

    protected void setGazers(int a, int b) {
        // Masked to a byte so NO_GLOBE fits. setGazers(3, NO_GLOBE) packs to 0xFF03.
        entityData.set(DATA_GAZE, (a & 0xFF) | ((b & 0xFF) << 8));
        entityData.set(DATA_GAZE_AT, now());
    }

    public float gazeAge(float partialTick) {
        return now() - entityData.get(DATA_GAZE_AT) - 1 + partialTick;
    }

    public boolean gazing() {
        return gazer(0) != NO_GLOBE || gazer(1) != NO_GLOBE;
    }

    /** Where a slot's beam ends, as last written by the server. */
    public Vector3f beamEnd(int slot) {
        // Any slot other than 0 reads beam B.
        return entityData.get(slot == 0 ? DATA_BEAM_A : DATA_BEAM_B);
    }

    protected void setBeamEnd(int slot, Vec3 end) {
        entityData.set(slot == 0 ? DATA_BEAM_A : DATA_BEAM_B, new Vector3f((float) end.x, (float) end.y, (float) end.z));
    }

    // ============================================================ the pose of the crown

    /** Which way the crown opens. Owned here so that every client opens it the same way. */
    public Vec3 front() {
        Vector3f f = entityData.get(DATA_FRONT);
        return new Vec3(f.x, f.y, f.z);
    }

    protected void setFront(Vec3 f) {
        entityData.set(DATA_FRONT, new Vector3f((float) f.x, (float) f.y, (float) f.z));
    }

    // ============================================================ the gate, and what comes through it

    public Vec3 gateCentre() {
        Vector3f g = entityData.get(DATA_GATE);
        return new Vec3(g.x, g.y, g.z);
    }

    public Vec3 gateDir() {
        Vector3f g = entityData.get(DATA_GATE_DIR);
        return new Vec3(g.x, g.y, g.z);
    }

    protected void setGate(Vec3 centre, Vec3 dir) {
        entityData.set(DATA_GATE, new Vector3f((float) centre.x, (float) centre.y, (float) centre.z));
        entityData.set(DATA_GATE_DIR, new Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
    }

    protected void flare() {
        entityData.set(DATA_FLARE_AT, now());
    }

    /** The heart of the arena, or null while none is set. */
    @Nullable public Vec3 heart() {
        Vector3f h = entityData.get(DATA_HEART);
        // A heart within 0.001 of the origin counts as unset, which is what the zero default
        // means.
        return h.lengthSquared() < 1.0e-6F ? null : new Vec3(h.x, h.y, h.z);
    }

    protected void setHeart(Vec3 heart) {
        entityData.set(DATA_HEART, new Vector3f((float) heart.x, (float) heart.y, (float) heart.z));
    }

    // ============================================================ reaching

    public int reacher(int slot) {
        return (entityData.get(DATA_REACH) >> (slot * 8)) & 0xFF;
    }

    public Vec3 reachSpot(int slot) {
        // Any slot above 1 reads spot C.
        Vector3f v = entityData.get(slot == 0 ? DATA_REACH_A : slot == 1 ? DATA_REACH_B : DATA_REACH_C);
        return new Vec3(v.x, v.y, v.z);
    }

    protected void setReach(int[] globes, Vec3[] spots) {
        int packed = 0;
        for (int s = 0; s < REACH_SLOTS; s++) {
            // Slots past the end of globes are empty. spots is read only for slots that hold a
            // globe, and the other slots keep their old vectors.
            int g = s < globes.length ? globes[s] : NO_GLOBE;
            packed |= (g & 0xFF) << (s * 8);
            if (g != NO_GLOBE) {
                Vec3 v = spots[s];
                entityData.set(s == 0 ? DATA_REACH_A : s == 1 ? DATA_REACH_B : DATA_REACH_C, new Vector3f((float) v.x, (float) v.y, (float) v.z));
            }
        }
        entityData.set(DATA_REACH, packed);
    }

    protected void clearReach() {
        // Three bytes of 0xFF: every slot is NO_GLOBE.
        entityData.set(DATA_REACH, 0xFFFFFF);
    }

    public boolean reaching(int i) {
        for (int s = 0; s < REACH_SLOTS; s++) if (reacher(s) == i) return true;
        return false;
    }

    public Vec3 swoopSpot() {
        Vector3f v = entityData.get(DATA_SWOOP);
        return new Vec3(v.x, v.y, v.z);
    }

    public float swoopAge(float partialTick) {
        return now() - entityData.get(DATA_SWOOP_AT) - 1 + partialTick;
    }

    protected void setSwoop(Vec3 spot) {
        entityData.set(DATA_SWOOP, new Vector3f((float) spot.x, (float) spot.y, (float) spot.z));
        entityData.set(DATA_SWOOP_AT, now());
    }

    public float coreAge(float partialTick) {
        return now() - entityData.get(DATA_CORE_AT) - 1 + partialTick;
    }

    protected void sinkCore() {
        entityData.set(DATA_CORE_AT, now());
    }

    /** How far the core has sunk, 0 to 1: down, held low, then back up. Zero outside a sink. */
    public double coreSink(float partialTick) {
        float age = coreAge(partialTick);
        // The sink lasts 30 + 120 + 30 = 180 ticks. The default stamp of -1000 keeps a new boss
        // outside it.
        if (age < 0 || age > CORE_DOWN + CORE_LOW + CORE_UP) return 0;
        if (age < CORE_DOWN) return YogShape.ease(age / (float) CORE_DOWN);
        if (age < CORE_DOWN + CORE_LOW) return 1;
        return 1 - YogShape.ease((age - CORE_DOWN - CORE_LOW) / (float) CORE_UP);
    }

    /** How bright the flare still is, fading from 1 to 0 over 40 ticks. */
    public float flare(float partialTick) {
        float age = now() - entityData.get(DATA_FLARE_AT) - 1 + partialTick;
        // The default stamp of -1000 means no flare is showing at spawn.
        return age < 0 || age > 40 ? 0 : 1 - age / 40;
    }

    /* ============================================================ WHERE THINGS ARE */

    public Vec3 centre(float partialTick) {
        return getPosition(partialTick).add(0, getBbHeight() * 0.5, 0);
    }

    public Vec3 centre() {
        return position().add(0, getBbHeight() * 0.5, 0);
    }

    /**
     * How present globe {@code i} is, 0 absent to 1 there. Staggered by index while waking, closing and
     * withdrawing.
     */
    public double presence(int i, float partialTick) {
        float age = modeAge(partialTick);
        return switch (mode()) {
            // rises after the title card
            case WAKE -> YogShape.ease((age - TITLE - i * 2.4) / 20.0);
            // Globe i starts fading at 10 + 6i ticks, over 30. Globe 11 is gone by 106, inside
            // CLOSE_TICKS.
            case CLOSE -> 1 - YogShape.ease((age - 10 - i * 6.0) / 30.0);
            // Globe i fades from 5i ticks, over 40. Globe 11 is gone by 95, inside WITHDRAW_TICKS.
            case WITHDRAW -> 1 - YogShape.ease((age - i * 5.0) / 40.0);
            default -> 1;
        };
    }

    /** Where a globe that is not fully present comes from: the gate. */
    protected Vec3 source(float partialTick) {
        return gateCentre();
    }

    /**
     * Where globe {@code i} is, in the level: its place in the formation around {@link #centre(float)}, drawn out
     * of the {@link #source(float)} while not fully present, and lowered toward its reach spot while reaching.
     */
    public Vec3 globe(int i, float partialTick) {
        Vec3 c = centre(partialTick);
        Vec3 f = front();
        // scratch is shared, so this method is not reentrant. The offset must be copied out before
        // anything else calls YogShape.offset.
        YogShape.offset(i, time(partialTick), open(partialTick), f.x, f.y, f.z, scratch);
        Vec3 at = c.add(scratch[0], scratch[1], scratch[2]);

        // not fully present: somewhere between the source and its place
        double p = presence(i, partialTick);
        // While not fully present, a globe moves on a straight line from the gate and ignores any
        // reach.
        if (p < 1) return source(partialTick).lerp(at, p);

        double k = YogShape.ease(Mth.lerp(partialTick, reachO[i], reach[i]));
        if (k <= 0) return at;

        // reaching: hang above the spot, bobbing
        Vec3 spot = reachAt[i];
        double t = time(partialTick);
        Vec3 low = spot.add(
                Math.sin(t * 0.045 + i * 1.3) * 0.35,
                2.0 + YogShape.RADIUS[i] + Math.sin(t * 0.07 + i) * 0.3,
                Math.cos(t * 0.04 + i * 1.7) * 0.35);

        Vec3 mid = at.lerp(low, k);
        // bulge outward on the way so the path arcs around the crown rather than through it
        Vec3 out = new Vec3(at.x - c.x, 0, at.z - c.z);
        // sin(pi * k) is 0 at both ends and peaks at 1.6 blocks halfway, so the arc meets the
        // formation place and the hang point exactly.
        double bulge = Math.sin(Math.PI * k) * 1.6;
        // A globe straight above or below the centre has no horizontal outward direction, and
        // normalizing a zero vector is undefined, so it takes the plain lerp.
        return out.lengthSqr() < 1.0e-6 ? mid : mid.add(out.normalize().scale(bulge));
    }

    /**
     * Where the core is: the centre, or while sinking, eased toward a point {@link #CORE_LOW_AT} above the heart
     * and within {@link #OVER_FLOOR} of it.
     */
    public Vec3 coreCentre(float partialTick) {
        Vec3 c = centre(partialTick);
        double sink = coreSink(partialTick);
        Vec3 heart = heart();
        if (sink <= 0 || heart == null) return c;
        // The sink target is never higher than the centre: y is the lower of the centre and 4.3
        // above the heart. It is then pulled horizontally to within 10 blocks of the heart.
        return c.lerp(overFloor(new Vec3(c.x, Math.min(c.y, heart.y + CORE_LOW_AT), c.z), heart), sink);
    }

    /** Pulls {@code at} horizontally to within {@link #OVER_FLOOR} of the heart. */
    public static Vec3 overFloor(Vec3 at, Vec3 heart) {
        double dx = at.x - heart.x, dz = at.z - heart.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // d exceeds OVER_FLOOR here, so the division is never by zero. A point 20 blocks east of
        // the heart comes back 10 blocks east, at the same height.
        return d <= OVER_FLOOR ? at : new Vec3(heart.x + dx / d * OVER_FLOOR, at.y, heart.z + dz / d * OVER_FLOOR);
    }


    /** How large the core is: the crown's openness, shrinking while closing or withdrawing. */
    public double coreSize(float partialTick) {
        double core = open(partialTick);
        // While closing, the core holds for 60 ticks and then shrinks over 40. While withdrawing,
        // it shrinks from the start over 50.
        if (mode() == CLOSE) core *= 1 - YogShape.ease((modeAge(partialTick) - 60.0) / 40.0);
        else if (mode() == WITHDRAW) core *= 1 - YogShape.ease(modeAge(partialTick) / 50.0);
        return core;
    }

    /** Radius of globe {@code i}, scaled by presence and regrowth. */
    public double globeRadius(int i, float partialTick) {
        // The square root makes the radius grow ahead of presence: presence 0.25 already gives
        // half the radius.
        return YogShape.RADIUS[i]
                * Math.sqrt(presence(i, partialTick))
                * regrow(i, partialTick);
    }

    @Override
    public void tick() {
        super.tick();
        // Reach is eased before the parts are placed, so the hitboxes follow this tick's reach.
        // Both run on both sides.
        tickReach();
        placeParts();
        if (level().isClientSide) clientTick();
    }

    protected void placeParts() {
        boolean fighting = mode() == FIGHT && isAlive();
        for (int i = 0; i < 12; i++) {
            Vec3 g = globe(i, 1);
            double r = globeRadius(i, 1);
            // Boxes are 92% of the globe's diameter. They can be hurt only while fighting and only
            // when the radius exceeds 0.5, so absent or freshly loosed globes take no hits.
            parts[i].place(g.x, g.y, g.z, (float) (r * 2.0 * 0.92), fighting && r > 0.5);
        }
        Vec3 c = coreCentre(1);
        double core = coreSize(1);
        // the core's box never shrinks below a fifth of its size
        parts[12].place(c.x, c.y, c.z, (float) (5.4 * Math.max(core, 0.2)), fighting && core > 0.5);
    }

    /** Eases each globe's reach toward its slot's spot. */
    protected void tickReach() {
        for (int i = 0; i < 12; i++) {
            reachO[i] = reach[i];
            Vec3 want = null;
            // If two slots name the same globe, the last slot's spot wins.
            for (int s = 0; s < REACH_SLOTS; s++) if (reacher(s) == i) want = reachSpot(s);
            boolean down = want != null && mode() == FIGHT;
            // a globe already out whose spot moved goes back up first, then takes the new spot
            if (down && reach[i] > 0 && reachAt[i].distanceToSqr(want) > 1.0e-2) down = false;
            else if (down) reachAt[i] = want;
            // Linear, so a full drop or return takes REACH_TICKS (26) ticks. The easing is applied
            // later, in globe().
            reach[i] = Mth.approach(reach[i], down ? 1 : 0, 1F / REACH_TICKS);
        }
    }

    @Override
    public void travel(Vec3 input) {
    }

    /* ===== gaze, server side: beam directions, aim points, who each beam is on, and who has been told =========== */
    private final Vec3[] beamDir = {new Vec3(1, 0, 0), new Vec3(1, 0, 0)};
    private final Vec3[] beamAim = {Vec3.ZERO, Vec3.ZERO};
    private final ServerPlayer[] beamOn = new ServerPlayer[2];
    private final Set<UUID> aged = new HashSet<>();
    private float gazeWorth = 1;

    /**
     * Picks up to {@code count} (at most two) whole globes that face the targets and can see them, and starts the
     * gaze. False if one is already running or no globe could be picked.
     */
    protected boolean beginGaze(ServerLevel level, List<ServerPlayer> targets, int count, float worth) {
        if (gazing() || targets.isEmpty()) return false;

        int[] picked = {NO_GLOBE, NO_GLOBE};
        int n = 0;
        // Walks the targets at most twice, so with a single player both slots can land on that
        // player with different globes. A count of 0 or less picks nothing and returns false.
        for (int k = 0; k < targets.size() * 2 && n < Math.min(count, 2); k++) {
            ServerPlayer on = targets.get(k % targets.size());
            int best = NO_GLOBE;
            double bestScore = -1;
            Vec3 c = centre();
            for (int i = 0; i < 12; i++) {
                // Skips the globe already in slot 0, and any loosed globe not yet 95% regrown.
                if (i == picked[0] || regrow(i, 1) < 0.95) continue;
                Vec3 g = globe(i, 1);
                Vec3 to = on.getEyePosition().subtract(g).normalize();
                double faces = g.subtract(c).normalize().dot(to);
                // faces is the dot of the globe's outward direction with the direction to the
                // player's eyes. Below 0.15, roughly 81 degrees, the globe is treated as facing
                // away.
                if (faces < 0.15) continue;
                // the globe needs a clear line to the player's eyes
                Vec3 from = g.add(to.scale(globeRadius(i, 1) * 1.05));
                if (level.clip(new ClipContext(from, on.getEyePosition(), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) continue;
                // Already open eyes are preferred by 0.6. The random 0.3 breaks near ties between
                // globes.
                double score = faces + (eyeOpen(i) ? 0.6 : 0.0) + random.nextDouble() * 0.3;
                if (score > bestScore) { bestScore = score; best = i; }
            }
            if (best == NO_GLOBE) continue;

            picked[n] = best;
            beamOn[n] = on;
            beamAim[n] = on.getBoundingBox().getCenter();
            beamDir[n] = beamAim[n].subtract(globe(best, 1)).normalize();
            n++;
        }
        if (n == 0) return false;

        setGazers(picked[0], picked[1]);
        gazeWorth = worth;
        // Clearing aged lets each player get the message once per gaze.
        aged.clear();
        // open the lids of the picked globes
        int mask = eyes();
        // Only sets bits, so lids opened by earlier gazes stay open.
        for (int s = 0; s < n; s++) mask |= 1 << picked[s];
        setEyes(mask);
        if (isEcho()) setTargetId(beamOn[0].getId());
        for (int s = 0; s < n; s++) {
            Vec3 g = globe(picked[s], 1);
            level.playSound(null, g.x, g.y, g.z, OldOneSounds.YOG_GAZE_CHARGE.get(),
                    SoundSource.HOSTILE, 4f, 0.95f + random.nextFloat() * 0.1f);
        }
        return true;
    }

    /** Steers the beams, charges, then burns along them; ends the gaze after the charge and the fire. */
    protected void tickGaze(ServerLevel level) {
        if (!gazing()) return;
        float age = gazeAge(1);
        for (int s = 0; s < 2; s++) {
            int i = gazer(s);
            if (i == NO_GLOBE) continue;
            ServerPlayer on = beamOn[s];
            Vec3 g = globe(i, 1);

            // hold the last aim; turn toward the player only at a capped rate
            Vec3 held = beamAim[s].subtract(g);
            // The held aim is kept at least 1 block out.
            double reach = Math.max(1, held.length());
            // The direction is taken from the globe to the held aim point each tick, so the beam
            // stays on that point while the globe bobs.
            if (held.lengthSqr() > 1.0e-4) beamDir[s] = held.normalize();

            // A dead player, or one in another level, leaves the beam holding its last aim.
            if (on != null && on.isAlive() && on.level() == level) {
                Vec3 want = on.getBoundingBox().getCenter().subtract(g);
                reach = want.length();
                // The turn is capped by follow(), so the beam end slides at most GAZE_SWEEP blocks
                // per tick.
                if (reach > 0.01) beamDir[s] = turn(beamDir[s], want.scale(1 / reach), follow(reach));
            }
            beamAim[s] = g.add(beamDir[s].scale(reach));

            if (age < GAZE_CHARGE) {
                // charging: the beam only points
                setBeamEnd(s, g.add(beamDir[s].scale(reach)));
                continue;
            }

            Vec3 from = g.add(beamDir[s].scale(globeRadius(i, 1) * 1.02));
            // The beam runs 96 blocks from the globe's surface, or stops at the first block it
            // hits.
            Vec3 to = from.add(beamDir[s].scale(96));
            HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            Vec3 end = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
            setBeamEnd(s, end);

            // gazeAge(1) is a whole number of ticks, so burning is exact. Firing spans burning 0
            // to 49.
            int burning = (int) (age - GAZE_CHARGE);
            // Plays once, on the first firing tick. This relies on tickGaze running every tick.
            if (burning == 0)
                level.playSound(null, g.x, g.y, g.z, OldOneSounds.YOG_GAZE.get(), SoundSource.HOSTILE, 5f, 1f);
            // Damage lands on burning 0, 10, 20, 30 and 40: five hits per beam.
            if (burning % 10 == 0 && burning < GAZE_FIRE) burnAlong(level, from, end);
            if (burning % 2 == 0 && hit.getType() != HitResult.Type.MISS)
                level.sendParticles(ParticleTypes.END_ROD, end.x, end.y, end.z, 2, 0.15, 0.15, 0.15, 0.05);
        }

        // Ends GAZE_CHARGE + GAZE_FIRE = 80 ticks after the gaze began.
        if (age >= GAZE_CHARGE + GAZE_FIRE) {
            setGazers(NO_GLOBE, NO_GLOBE);
            beamOn[0] = beamOn[1] = null;
            if (isEcho()) setTargetId(-1);
            // eyes() unchanged: the globes stay open.
        }
    }

    /** Hurts every eligible player the beam passes through. */
    private void burnAlong(ServerLevel level, Vec3 from, Vec3 end) {
        // Base damage is 3, scaled by the level's damage scale and by the worth given to
        // beginGaze.
        float harm = 3f * OldOneDamage.scale(level) * gazeWorth;
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(from, end).inflate(1))) {
            if (!Participants.eligible(player)) continue;
            if (player.getBoundingBox().inflate(0.3).clip(from, end).isEmpty()) continue;
            player.hurt(OldOneDamage.source(level, OldOneDamage.YOG_GAZE, this), harm);
            player.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0), this);
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0), this);
            player.causeFoodExhaustion(2.5f);
            // add is true only the first time a player is burned in this gaze.
            if (aged.add(player.getUUID()))
                player.displayClientMessage(Component.translatable("message.binding.gatekeeper.years").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Largest turn a beam may make in a tick: three degrees, or less at range, so the beam end never slides more
     * than {@link #GAZE_SWEEP} blocks.
     */
    static double follow(double distance) {
        // Within about 4.4 blocks the 3 degree cap applies, since tan 3 degrees is about 0.052. At
        // 40 blocks the cap is about 0.33 degrees. Distances below 1 are treated as 1.
        return Math.min(Math.toRadians(3), Math.atan2(GAZE_SWEEP, Math.max(1, distance)));
    }

    /** Rotates {@code from} toward {@code to} by at most {@code maxAngle}. */
    static Vec3 turn(Vec3 from, Vec3 to, double maxAngle) {
        double cos = Mth.clamp(from.dot(to), -1.0, 1.0);
        double angle = Math.acos(cos);
        // A turn within the cap snaps straight to the goal.
        if (angle <= maxAngle || angle < 1.0e-4) return to;
        // The part of to perpendicular to from. When to points almost exactly opposite, this
        // vanishes, and any axis perpendicular to from is used instead.
        Vec3 across = to.subtract(from.scale(cos));
        if (across.lengthSqr() < 1.0e-8) across = from.cross(Math.abs(from.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0));
        across = across.normalize();
        // Rotates by exactly maxAngle in the plane of from and across, keeping the vector unit
        // length.
        return from.scale(Math.cos(maxAngle)).add(across.scale(Math.sin(maxAngle))).normalize();
    }

    abstract boolean hurtPart(@Nullable YogPart part, DamageSource source, float amount);

    /* =========================================================== THE EYE */

    public final float[] lid = new float[12];
    public final float[] lidO = new float[12];
    public final float[] burn = new float[12];
    public final float[] burnO = new float[12];
    public final Vec3[] look = new Vec3[12];
    public final Vec3[] lookO = new Vec3[12];
    public final float[] spin = new float[3];
    public final float[] spinO = new float[3];

    // ============================================================ reaching, client side

    public final float[] reach = new float[12];
    public final float[] reachO = new float[12];
    /** The spot each globe is reaching for, held until it is back up. */
    private final Vec3[] reachAt = new Vec3[12];

    private void clientTick() {
        Entity target = target();
        boolean fighting = mode() == FIGHT;

        // ring spin rate: a burst while waking
        float turn = 1f;
        if (mode() == WAKE) {
            float a = modeAge(1);
            // During wake the rings speed up from 0 to 5 times over DILATE ticks, then slow back
            // to 1 by TITLE. At 95 ticks the rate is 5 - 4 * 55 / 110 = 3.
            turn = a < DILATE ? 5f * a / DILATE : a < TITLE ? 5f - 4f * (a - DILATE) / (TITLE - DILATE) : 1f;
        }
        // before a rewind the rings spin backwards, faster and faster
        if (action() == REWIND && actionAge(1) < REWIND_WARN) {
            float k = actionAge(1) / REWIND_WARN;
            // k runs from 0 to 1 over the warning, so the rate goes from -1 to -8.
            turn = -(1f + 7f * k * k);
        }
        // Applied after the wake and rewind rates, so closing slows whatever rate is current to a
        // stop over 100 ticks.
        if (mode() == CLOSE) turn *= 1 - (float) YogShape.ease(modeAge(1) / 100.0);

        for (int b = 0; b < 3; b++) {
            spinO[b] = spin[b];
            spin[b] += GATE_SPIN[b] * turn;
        }

        int a = gazer(0), b = gazer(1);
        float gaze = gazeAge(1);
        for (int i = 0; i < 12; i++) {
            lidO[i] = lid[i];
            burnO[i] = burn[i];
            lookO[i] = look[i];

            int slot = i == a ? 0 : i == b ? 1 : -1;
            // A globe stares only for the 80 ticks of charge and fire, even if the server has not
            // yet cleared the slot.
            boolean staring = slot >= 0 && fighting && gaze < GAZE_CHARGE + GAZE_FIRE;
            boolean open = fighting && (eyeOpen(i) || staring);
            lid[i] = Mth.approach(lid[i], open ? 1f : 0f, 0.09f);

            // the lens brightens while charging, then flickers while firing
            float want = open ? 0.45f : 0f;
            // While charging, the lens rises from 0.45 to 1.65; at 15 ticks it is 1.05. While
            // firing, it flickers at 1.45 plus or minus 0.15.
            if (staring) want = gaze < GAZE_CHARGE ? 0.45f + 1.2f * gaze / GAZE_CHARGE : 1.45f + 0.15f * Mth.sin(tickCount * 1.3f);
            burn[i] = Mth.approach(burn[i], want, 0.12f);

            Vec3 g = globe(i, 1);
            Vec3 out = g.subtract(centre());
            Vec3 goal;
            // A zero beam end means the server has not written one yet, so the eye does not turn
            // toward the origin.
            if (staring && beamEnd(slot).lengthSquared() > 0) {
                Vector3f end = beamEnd(slot);
                goal = new Vec3(end.x, end.y, end.z).subtract(g);
            } else if (open && target != null && !isEcho()) {
                goal = target.getEyePosition().subtract(g);
            } else if (open && isEcho()) {
                // echoes let their eyes wander
                double t = time(1) * 0.013 + i * 1.7;
                goal = out.normalize().add(Math.sin(t) * 0.6, Math.cos(t * 0.8) * 0.35, Math.cos(t) * 0.6);
            } else {
                goal = out;
            }
            // A zero goal falls back to +x, so normalize never sees a zero vector.
            goal = goal.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : goal.normalize();
            // Moves 16% of the way to the goal each tick. A zero look, as set in the constructor,
            // snaps straight to the goal.
            look[i] = look[i].lengthSqr() < 1.0e-6 ? goal : look[i].lerp(goal, 0.16).normalize();
            // Keeps the first frame from interpolating out of a zero vector.
            if (lookO[i].lengthSqr() < 1.0e-6) lookO[i] = look[i];

        }

        effects();
    }

    /** Ambient particles while fighting. */
    protected void effects() {
        if (mode() != FIGHT) return;

        // coloured dust on a globe's surface
        if (tickCount % 3 == 0) {
            int i = random.nextInt(12);
            Vec3 g = globe(i, 1);
            double r = globeRadius(i, 1);
            Vec3 d = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian())
                    .normalize().scale(r * 1.02);
            float[] from = DUST[random.nextInt(DUST.length)];
            float[] to = DUST[random.nextInt(DUST.length)];
            level().addAlwaysVisibleParticle(new DustColorTransitionOptions(
                            new Vector3f(from[0], from[1], from[2]),
                            new Vector3f(to[0], to[1], to[2]), 1.4f),
                    g.x + d.x, g.y + d.y, g.z + d.z, d.x * 0.01, d.y * 0.01, d.z * 0.01);
        }

        // ===== a globe that leaks ===========================================================
        if (tickCount % 9 == 0) {
            int i = random.nextInt(12);
            Vec3 g = globe(i, 1);
            Vec3 d = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian())
                    .normalize().scale(globeRadius(i, 1));
            level().addAlwaysVisibleParticle(ParticleTypes.END_ROD, g.x + d.x, g.y + d.y, g.z + d.z,
                    d.x * 0.01, d.y * 0.01, d.z * 0.01);
        }
    }

    /* ============================================================ dust colours */

    protected static final float[][] DUST = {
            {0.62f, 0.35f, 1.0f}, {0.25f, 0.9f, 0.85f}, {1.0f, 0.8f, 0.3f}, {1.0f, 0.45f, 0.7f}
    };

    @Override
    public void setId(int id) {
        super.setId(id);
        // Part ids run id + 1 to id + 13, the block the constructor reserved. Any later setId must
        // keep those ids free too.
        for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    public boolean isMultipartEntity() {
        return true;
    }

    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    protected void pushEntities() {
    }

    public boolean isPushedByFluid() {
        return false;
    }

    public boolean canDrownInFluidType(FluidType type) {
        return false;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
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
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    protected boolean canRide(Entity vehicle) {
        return false;
    }

    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    /** Covers the globes around the body, the gate, and the arena around the heart. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // 11.41 blocks around the body covers the globes in formation.
        AABB box = getBoundingBox().inflate(11.41);
        Vector3f gate = entityData.get(DATA_GATE);
        if (gate.lengthSquared() > 0)
            box = box.minmax(new AABB(gate.x, gate.y, gate.z, gate.x, gate.y, gate.z).inflate(14));
        Vec3 heart = heart();
        if (heart != null)
            box = box.minmax(new AABB(heart.x - 22, heart.y - 1, heart.z - 22, heart.x + 22, heart.y + 12, heart.z + 22));
        return box;
    }

    /** Rendered out to 256 blocks, scaled by the view scale. */
    public boolean shouldRenderAtSqrDistance(double distance) {
        double d = 256 * getViewScale();
        // distance is already squared, so it is compared with d squared.
        return distance < d * d;
    }

    protected void registerGoals() {
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Only players are valid targets.
        return target instanceof Player;
    }
}
