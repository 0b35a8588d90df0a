package com.pelnovex.binding.oldone.oldest;
import com.pelnovex.binding.oldone.Participants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.fluids.FluidType;

import org.joml.Vector3f;

public class OldestEntity extends Monster {

    private static final EntityDataAccessor<Integer> DATA_COPY =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_MOVEMENT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_SLEEP =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Vector3f> DATA_BREATH =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> DATA_BREATH_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_BREATH_LEN =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> DATA_SPIN =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Byte> DATA_RAW =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_RAW_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Vector3f> DATA_HIT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> DATA_HIT_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> DATA_MUSIC_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);

    /**
     * Position of a hit and the game time it was seen.
     */
    public record Hit(float x, float y, float z, long at) {}

    /** The body's hit segments. */
    private final OldestPart[] parts = new OldestPart[43];

    /**
     * -1 means no copy is assigned.
     */
    private int copy = -1;

    @Nullable
    private UUID opener;
    private final UUID[] setters = new UUID[3];
    /**
     * Keeps players in the order they joined.
     */
    private final Set<UUID> party = new LinkedHashSet<>();
    private float sleep = 25.0F;
    private float floor;

    private int starts;

    private boolean everStarted;

    private int alarmTold;

    /**
     * Starts armed; a save without the key also loads as armed.
     */
    private boolean startArmed = true;

    private boolean woke;

    private int lastBand;

    private byte beat = 0;
    private int beatAge;
    private int beatLen = 1;
    private float beatFrom = 22.0F;
    private float beatTo = 22.0F;
    private byte reflex = 0;
    private final float[] ache = new float[6];
    private int rawSector = -1;
    private int rawLeft;

    private float spin;

    private int turnIn;
    private int wordIn;
    private int wordGap;
    private int lastWord = 1;
    /**
     * Fixed slots; an empty slot is null.
     */
    private final UUID[] chanters = new UUID[6];
    private int remanIn;
    private int welterIn;
    private final List<UUID> welters = new ArrayList<>();
    private int lullabyCool;
    private final Set<UUID> rewarded = new HashSet<>();
    private final long[] bellReady = new long[4];
    private final float[] mooringAt = new float[3];
    private final float[] mooringTaken = new float[3];
    private final boolean[] mooringUp = new boolean[3];
    private final long[] mooringGrow = new long[3];
    private final UUID[] mooringId = new UUID[3];

    private long chokeReady;

    private final ServerBossEvent bar = new ServerBossEvent(barName(1), BossEvent.BossBarColor.WHITE,
            BossEvent.BossBarOverlay.NOTCHED_20);

    private final Participants participants = new Participants(48.0, 600);

    public final List<Hit> hits = new ArrayList<>();

    private int lastRaw = -1;

    private long hitSeen = -1L;

    private int starfallIn = -1;
    private int sweepIn = -1;
    private int gazeIn = -1;
    private int quakeIn = -1;

    private final float[] dropped = new float[3];
    private int droppedN;

    private int droppedLeft;

    private boolean sectionsDown;

    @Override
    public void setId(int id) {
        super.setId(id);
        // Parts take the ids right after this entity's. Entity id 100 gives parts 101 to 143.
        for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    public boolean isMultipartEntity() {
        return true;
    }

    public PartEntity<?>[] getParts() {
        return parts;
    }

    /** Put every part where its segment is this tick. */
    void placeParts() {
        // Nothing is placed until a copy is assigned.
        if (copy() < 0) return;
        float r = radius(0);
        Vec3 b = bodyCentre(0);
        Vec3 c = centre();
        boolean struckable = mode() != 3 && isAlive();
        for (OldestPart part : parts) {
            double t = Math.toRadians(part.theta);
            double sx = Math.sin(t);
            double sz = -Math.cos(t);
            double spread = Math.abs(sx) + Math.abs(sz);
            AABB box;
            switch (part.ring) {
                case 0 -> { // lowest band
                    double w = 3.2;
                    double out = r + 0.25;
                    // Each box is pulled inward by w times spread (|sin| + |cos|, 1 to about 1.41)
                    // so its outer face or corner lands on out. At theta 0, rc = out - 3.2 and the
                    // face sits at out; at 45 degrees, rc = out - 3.2 * 1.41 and the outer corner
                    // sits at out.
                    double rc = out - w * spread;
                    box = new AABB(b.x + sx * rc - w, c.y - 3.3, b.z + sz * rc - w,
                            b.x + sx * rc + w, c.y + 5.0, b.z + sz * rc + w);
                }
                case 1 -> { // middle band
                    double lo = c.y + 5.0;
                    double hi = c.y + 13.0;
                    double mid = (lo + hi) * 0.5 - b.y;
                    // Horizontal radius of the body sphere at the band's mid height. The floor of
                    // 1.0 keeps the root real when the band lies above the sphere.
                    double surface = Math.sqrt(Math.max(1.0, r * r - mid * mid));
                    // Half-width is the arc of 15 degrees at that radius plus 0.4, never under 2.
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
                    // Same as the middle band, but with 30 degrees of arc, so upper boxes are
                    // wider for their radius.
                    double w = Math.max(2.0, surface * Math.PI / 6 + 0.3);
                    double out = surface + 0.4;
                    double rc = out - w * spread;
                    box = new AABB(b.x + sx * rc - w, lo, b.z + sz * rc - w,
                            b.x + sx * rc + w, hi, b.z + sz * rc + w);
                }
                default -> { // the crown of the dome
                    double lo = c.y + 20.0;
                    double top = b.y + r + 0.3;
                    // The floor of 4 inside the root keeps the crown at least 2 wide each way even
                    // when lo is above the sphere.
                    double w = Math.sqrt(Math.max(4.0, r * r - (lo - b.y) * (lo - b.y)));
                    // The bottom never rises above top - 1, so the crown stays at least 1 tall
                    // when the sphere top falls below lo.
                    box = new AABB(b.x - w, Math.min(lo, top - 1.0), b.z - w,
                            b.x + w, top, b.z + w);
                }
            }
            // Parts can be struck only while alive, not in mode 3, and while sunk(0) is under 1.
            part.place(box, struckable && sunk(0) < 1);
        }
    }

    // ===================== client life ====================================

    public float sleepShown;
    public float sleepShownO;
    public float spinShown;
    public float spinShownO;

    private void clientTick() {
        sleepShownO = sleepShown;
        spinShownO = spinShown;
        float s = sleepNow();
        // The first two ticks snap to the synced value; after that it moves 12% of the gap each
        // tick.
        sleepShown = tickCount <= 2 ? s : Mth.lerp(0.12f, sleepShown, s);
        spinShown = spin(1);
        // Stops the first frames from interpolating spin up from 0.
        if (tickCount <= 2) spinShownO = spinShown;
        long at = entityData.get(DATA_HIT_AT);
        // Only the stamp is compared, so two hits in the same tick show as one.
        if (at != hitSeen) {
            hitSeen = at;
            // don't turn a backlog of old hits into effects on arrival
            if (tickCount > 2 && now() - at < 10) {
                Vector3f d = entityData.get(DATA_HIT);
                hits.add(new Hit(d.x, d.y, d.z, at));
                // Keeps at most the 8 newest hits.
                if (hits.size() > 8) hits.remove(0);
            }
        }
        // Effects expire 40 ticks after their hit.
        hits.removeIf(h -> now() - h.at() > 40L);
    }

    // ===================== behaviour ======================================

    /** Anchored: it never moves. */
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

    protected void pushEntities() {
    }

    public boolean isPushedByFluid() {
        return false;
    }

    public boolean canDrownInFluidType(FluidType fluidType) {
        return false;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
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
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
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

    /** No mob AI goals. */
    protected void registerGoals() {
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return false;
    }

    /** Culled by a fixed box around the body. */
    @Override
    public AABB getBoundingBoxForCulling() {
        Vec3 b = bodyCentre(0);
        // Fixed box 96 wide, from 40 below to 56 above the body centre, whatever the small hitbox.
        return new AABB(b.x - 48, b.y - 40, b.z - 48, b.x + 48, b.y + 56, b.z + 48);
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        double d = 256.0 * getViewScale();
        // Distance arrives squared, so the limit is squared too: 256 blocks times the view scale.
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
        super.addAdditionalSaveData(tag);
        tag.putInt("Copy", copy);
        tag.putByte("Mode", mode());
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
        tag.putInt("BeatAge", (int) beatAge(0));
        tag.putInt("BeatLen", beatLen);
        tag.putFloat("BeatFrom", beatFrom);
        tag.putFloat("BeatTo", beatTo);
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
        long gtSave = level().getGameTime();
        int[] bellsLeft = new int[bellReady.length];
        // Cooldowns are saved as ticks left, not absolute game times, so they survive a change of
        // world time. Ready bells save as 0.
        for (int i = 0; i < bellReady.length; i++) bellsLeft[i] = (int) Math.max(0, bellReady[i] - gtSave);
        tag.putIntArray("BellsCooling", bellsLeft);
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
        tag.putInt("ChokeCool", (int) Math.max(0, chokeReady - gtSave));
        tag.putIntArray("StrikesIn", new int[]{starfallIn, sweepIn, gazeIn, quakeIn});
        // Dropped sections are written only while down; on load an absent list means not down.
        if (sectionsDown) {
            ListTag down = new ListTag();
            for (int k = 0; k < droppedN; k++) down.add(FloatTag.valueOf(dropped[k]));
            tag.put("Dropped", down);
            tag.putInt("DroppedLeft", droppedLeft);
        }
        if (opener != null) tag.putUUID("Opener", opener);
        ListTag set = new ListTag();
        for (UUID s : setters) {
            CompoundTag e = new CompoundTag();
            // An empty compound keeps the slot, so setters load back into the same positions.
            if (s != null) e.putUUID("id", s);
            set.add(e);
        }
        tag.put("Setters", set);
        tag.put("Party", uuids(party));
        tag.put("Rewarded", uuids(rewarded));
        tag.put("Participants", participants.save());
        ListTag ch = new ListTag();
        for (UUID c : chanters) {
            CompoundTag e = new CompoundTag();
            if (c != null) e.putUUID("id", c);
            ch.add(e);
        }
        tag.put("Chanters", ch);
        tag.put("Welters", uuids(welters));
    }

    private static ListTag uuids(Collection<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) list.add(NbtUtils.createUUID(id));
        return list;
    }

    /**
     * Clears first, then skips entries that are not valid UUIDs.
     */
    private static void readUuids(ListTag list, Collection<UUID> into) {
        into.clear();
        for (Tag t : list) {
            try {
                into.add(NbtUtils.loadUUID(t));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // No copy means the body is unassigned; the early return leaves every other field at its
        // default.
        copy = tag.contains("Copy") ? tag.getInt("Copy") : -1;
        entityData.set(DATA_COPY, copy);
        if (copy < 0) return;

        long gt = level().getGameTime();
        byte m = tag.getByte("Mode");
        int age = tag.getInt("ModeAge");
        // Out-of-range movement bytes, including a missing key read as 0, become 1 to 3.
        int movement = Mth.clamp(tag.getByte("Movement"), 1, 3);
        entityData.set(DATA_MOVEMENT, (byte) movement);
        bar.setName(barName(movement));
        sleep = tag.getFloat("Sleep");
        entityData.set(DATA_SLEEP, sleep);
        floor = tag.getFloat("Floor");
        starts = tag.getInt("Starts");
        everStarted = tag.getBoolean("EverStarted");
        alarmTold = tag.getInt("AlarmTold");
        // a missing key defaults to armed
        startArmed = !tag.contains("StartArmed") || tag.getBoolean("StartArmed");
        woke = tag.getBoolean("Woke");
        // Recomputed from the loaded sleep rather than saved.
        lastBand = band(sleep);
        ListTag aches = tag.getList("Aches", Tag.TAG_FLOAT);
        // Reads at most 6 values; sectors missing from a short list keep their current value.
        for (int s = 0; s < 6 && s < aches.size(); s++) ache[s] = aches.getFloat(s);
        rawSector = tag.getInt("Raw");
        rawLeft = tag.getInt("RawLeft");
        lastRaw = tag.getInt("LastRaw");
        // A finished raw move clears the sector, whatever was saved.
        if (rawLeft <= 0) rawSector = -1;
        entityData.set(DATA_RAW, (byte) rawSector);
        // continue the raw move from where it was
        entityData.set(DATA_RAW_AT, gt - Math.max(0, OldestTuning.get().rawTicks() - rawLeft));
        spin = tag.getFloat("Spin");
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
        int[] bellsLeft = tag.getIntArray("BellsCooling");
        for (int i = 0; i < bellReady.length; i++)
            bellReady[i] = (i < bellsLeft.length && bellsLeft[i] > 0) ? gt + bellsLeft[i] : 0L;
        ListTag moor = tag.getList("Moorings", Tag.TAG_COMPOUND);
        for (int i = 0; i < mooringUp.length; i++) {
            CompoundTag e = i < moor.size() ? moor.getCompound(i) : new CompoundTag();
            // Moorings are restored raised only when the saved mode is 2.
            mooringUp[i] = e.getBoolean("Up") && m == 2;
            mooringAt[i] = e.getFloat("At");
            mooringTaken[i] = e.getFloat("Taken");
            mooringGrow[i] = gt - e.getInt("Grown");
            // Mooring ids are not saved and always load as null.
            mooringId[i] = null; // not carried across loads
        }
        chokeReady = gt + tag.getInt("ChokeCool");
        int[] si = tag.getIntArray("StrikesIn");
        // Entries missing from a short array load as -1.
        starfallIn = si.length > 0 ? si[0] : -1;
        sweepIn = si.length > 1 ? si[1] : -1;
        gazeIn = si.length > 2 ? si[2] : -1;
        quakeIn = si.length > 3 ? si[3] : -1;
        ListTag down = tag.getList("Dropped", Tag.TAG_FLOAT);
        droppedN = Math.min(3, down.size());
        for (int k = 0; k < droppedN; k++) dropped[k] = down.getFloat(k);
        // An empty or absent list means the sections are not down.
        sectionsDown = droppedN > 0;
        // In mode 2 at least 1 tick stays; in any other mode it is cut to 1. No dropped sections
        // means 0.
        droppedLeft = sectionsDown ? (m == 2 ? Math.max(1, tag.getInt("DroppedLeft")) : 1) : 0;
        opener = tag.hasUUID("Opener") ? tag.getUUID("Opener") : null;
        ListTag set = tag.getList("Setters", Tag.TAG_COMPOUND);
        for (int i = 0; i < 3; i++)
            setters[i] = i < set.size() && set.getCompound(i).hasUUID("id") ? set.getCompound(i).getUUID("id") : null;
        readUuids(tag.getList("Party", Tag.TAG_INT_ARRAY), party);
        readUuids(tag.getList("Rewarded", Tag.TAG_INT_ARRAY), rewarded);
        participants.load(tag.getCompound("Participants"));
        ListTag ch = tag.getList("Chanters", Tag.TAG_COMPOUND);
        for (int i = 0; i < 6; i++)
            chanters[i] = i < ch.size() && ch.getCompound(i).hasUUID("id") ? ch.getCompound(i).getUUID("id") : null;
        readUuids(tag.getList("Welters", Tag.TAG_INT_ARRAY), welters);
        byte b = tag.getByte("Beat");
        beat = b;
        beatFrom = tag.getFloat("BeatFrom");
        beatTo = tag.getFloat("BeatTo");
        // Kept at least 1 whatever was saved.
        beatLen = Math.max(1, tag.getInt("BeatLen"));
        // beat 5 is synced as beat 4
        entityData.set(DATA_BREATH, new Vector3f(beatFrom, beatTo,
                b == 5 ? 4.0F : b));
        entityData.set(DATA_BREATH_AT, gt - tag.getInt("BeatAge"));
        entityData.set(DATA_BREATH_LEN, beatLen);

        // Reflex state is not saved and always starts cleared.
        reflex = 0;
        // restore the mode at its saved age
        switch (m) {
            case 1, 2, 3, 4 -> setModeRaw(m, gt - age);
            // Any mode outside 1 to 4 falls back to mode 0, aged from now.
            default -> setModeRaw((byte) 0, gt);
        }
        // mode 2 with beat 5 or 0 resumes on beat 4
        if (m == 2 && (b == 5 || b == 0)) {
            beat = 4;
            entityData.set(DATA_BREATH, new Vector3f(beatTo, beatTo, 4.0F));
        }
        // mode 3 reopens its bowl once the server is running again
        if (m == 3 && age > 40 && level() instanceof ServerLevel level) {
            level.getServer().execute(() -> {
                if (!isRemoved() && !RoundBuilder.bowlOpen(level, copy)) RoundBuilder.openBowl(level, copy);
            });
        }
    }
}
