package com.pelnovex.binding.oldone.oldest;
import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.backofsky.WhorlSounds;
import com.pelnovex.binding.oldone.Participants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class OldestEntity extends Monster {

    /** Breath state, synced to the client: x the start radius, y the end radius, z the beat curve (0 none). */
    private static final EntityDataAccessor<Vector3f> DATA_BREATH =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);

    /** The live body for each copy id. */
    private static final Map<Integer, OldestEntity> LIVE = new HashMap<>();

    private final ServerBossEvent bar = new ServerBossEvent(barName(1), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_20);
    /** Shown while asleep. */
    private final ServerBossEvent sleepBar = new ServerBossEvent(sleepName(0), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);
    /** Who has taken part in the fight. */
    private final Participants participants = new Participants(48.0, 600);

    /** Which copy this body belongs to. */
    private int copy = -1;
    private float riseLast, fallLast;     // totals of the last whole second
    /** This tick's rise and fall. */
    private float riseNow, fallNow;
    /** Calm from rung bells, not yet applied. */
    private float pendingFall;
    private int beatAge, lullabyCool;
    private final ChanterDefense defense = new ChanterDefense(this);
    /** Scales the moorings' health: each step past 1 adds chanterHealth(). */
    private int fighting = 1;

    /** Game time each bell is ready again; 0 = ready. */
    private final long[] bellReady = new long[4];
    /** The charge shown per bell (0..4, 4 = ready), so block updates only happen on change. */
    private final int[] bellShown = {4, 4, 4, 4};

    /** Per-mooring bearing in degrees, and how much it has taken. */
    private final float[] mooringAt = new float[3];
    private final float[] mooringTaken = new float[3];
    private final boolean[] mooringUp = new boolean[3];
    /** Game time each mooring was grown. */
    private final long[] mooringGrow = new long[3];
    /** The mooring entity placed in each slot. */
    private final UUID[] mooringId = new UUID[3];

    private final java.util.Map<UUID, Hold> holds = new java.util.HashMap<>();
    private float riseSecond, fallSecond;   // totals in the current second
    /** Whether the wall sections are lowered. */
    private boolean sectionsDown;

    /**
     * How far the body has sunk during the ending, in blocks: 0 for the first 40 ticks,
     * then eased down to 18, a slow 2 more, then accelerating to 60 at 250 ticks.
     */
    public double sunk(float t) {
        // At 75 ticks into the ending the body has sunk 18 * smooth(0.5) = 9 blocks. At 210 ticks
        // u = 0.5, which gives 20 + 40 * 0.25 = 30.
        if (mode() != 3) {
            return 0.0;
        }
        double s = modeAge(t);
        if (s < 40.0) {
            return 0.0;
        }
        if (s < 110.0) {
            return 18.0 * smooth((s - 40.0) / 70.0);
        }
        if (s < 170.0) {
            return 18.0 + 2.0 * (s - 110.0) / 60.0;
        }
        if (s < 250.0) {
            double u = (s - 170.0) / 80.0;
            return 20.0 + 40.0 * u * u;
        }
        return 60.0;
    }

    /**
     * The live body radius: rest when no beat, else the synced beat curve.
     */
    public float radius(float t) {
        Vector3f b = entityData.get(DATA_BREATH);
        byte curve = (byte) Math.round(b.z);
        if (curve == 0) {
            return restRadius(now() + t);
        }
        // The max(1, ...) keeps the divisor at least 1. k is the share of the beat already played,
        // held to 0..1.
        float k = Mth.clamp((beatAge(t)) / Math.max(1, beatLength()), 0f, 1f);
        return switch (curve) {
            case 1 -> b.x + (b.y - b.x) * (float) smooth(k);
            // This eases out: at k = 0.5 the radius is already 0.75 of the way from start to end.
            case 3 -> b.x + (b.y - b.x) * (1f - (1f - k) * (1f - k));
            case 2, 4 -> b.y;
            case 6 -> b.x + (b.y - b.x) * (float) smooth(k);
            default -> b.x;
        };
    }

    /** The gentle rest breath. */
    public static float restRadius(double tick) {
        // The radius swings 1.2 blocks either side of radiusRest, once every 260 ticks.
        return OldestTuning.get().radiusRest() + 1.2f
                * (float) Math.sin(tick * Math.PI * 2.0 / 260.0);
    }

    /** Classic smoothstep easing. */
    private static double smooth(double x) {
        x = Mth.clamp(x, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * One of six 60° sectors; sector 0 is centred on north (-Z), the rest follow clockwise.
     */
    public static int sectorOf(double degrees) {
        // Adding 30 moves the sector edges to ±30° about each centre bearing, and floorMod keeps
        // negative bearings in 0..5: -45° gives floor(-0.25) = -1, which becomes sector 5, and
        // 100° gives floor(2.17) = 2.
        return Math.floorMod((int) Math.floor((degrees + 30.0) / 60.0), 6);
    }

    public static Vec3 sectorDir(int sector) {
        double a = Math.toRadians(60.0 * sector);
        return new Vec3(Math.sin(a), 0.0, -Math.cos(a));
    }

    /** Which sector a point is in, about the centre. */
    public int sectorAt(Vec3 p) {
        Vec3 c = centre();
        // atan2(dx, -dz) gives 0° for north and 90° for east, the same bearing convention as
        // sectorDir and mooringPos.
        return sectorOf(Math.toDegrees(Math.atan2(p.x - c.x, -(p.z - c.z))));
    }

    /** Horizontal distance from the centre. */
    public double flat(Vec3 p) {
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
        // The entity must be between 0.5 and 7 blocks below the centre, both bounds exclusive.
        return d > 15.5 && d < 26.8 && dy < -0.5 && dy > -7.0;
    }

    /** Players within reach of the centre. */
    List<ServerPlayer> within(ServerLevel level, double reach) {
        List<ServerPlayer> out = new ArrayList<>();
        Vec3 c = centre();
        for (ServerPlayer p : level.players()) {
            // Comparing squared distances avoids a square root.
            if (p.distanceToSqr(c) < reach * reach) {
                out.add(p);
            }
        }
        return out;
    }

    List<ServerPlayer> watching(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        Vec3 stair = Vec3.atBottomCenterOf(WhorlLayout.doorway(copy()));
        Vec3 c = centre();
        for (ServerPlayer p : level.players()) {
            // Players near the doorway count as watching even beyond 70 blocks from the centre.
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
            OldestEntity other = LIVE.get(copy);
            // A removed holder's seat can be taken straight away.
            if (other == null || other.isRemoved()) {
                LIVE.put(copy, this);
            }
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (!level().isClientSide) {
            // Clear the seat only if this body holds it, so a discarded spare never evicts the
            // live body.
            if (LIVE.get(copy) == this) {
                LIVE.remove(copy);
            }
            // Both bars are emptied so removal leaves no bar on any player.
            bar.removeAllPlayers();
            sleepBar.removeAllPlayers();
            if (level() instanceof ServerLevel sl) {
                defense.unreelAll(sl);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel sl) {
            if (!isRemoved()) {
                serverTick(sl);
            }
        } else {
            clientTick();
        }
        // Parts are placed on both sides, but not after the body was discarded this tick.
        if (!isRemoved()) {
            placeParts();
        }
    }

    private void serverTick(ServerLevel level) {
        // A body with no copy, or whose copy is held by another body, is always discarded here. An
        // empty seat is claimed.
        if (copy < 0 || LIVE.get(copy) != this) {
            if (copy < 0 || LIVE.get(copy) != null) {
                // Another body of this copy already holds the seat.
                discard();
                return;
            }
            LIVE.put(copy, this);
        }
        // The mode handlers below add this tick's rise and fall, so both start from zero.
        fallNow = 0f;
        riseNow = 0f;
        switch (mode()) {
            case 0 -> asleep(level);
            case 1 -> waking(level);
            case 2 -> fight(level);
            case 3 -> ending(level);
            case 4 -> withdrawing(level);
            // An unknown mode falls back to asleep.
            default -> setMode((byte) 0);
        }
        // A mode handler may have discarded the body, so nothing further touches the world.
        if (isRemoved()) {
            return;
        }

        moveHome();
        if (sectionsDown && mode() != 2) {
            raiseSections(level);
        }
        vents(level);
        if (tickCount % 10 == 3) {
            bells(level);
        }
        if (mode() == 2 && tickCount % 5 == 0) {
            pressOut(level);
        }

        if (lullabyCool > 0) {
            lullabyCool--;
        }
        // Settling before this tick's amounts are added means riseLast and fallLast hold exactly
        // the 20 ticks before the boundary.
        if (tickCount % 20 == 0) {   // settle the one-second totals
            riseLast = riseSecond;
            fallLast = fallSecond;
            fallSecond = riseSecond = 0f;
        }
        riseSecond += riseNow;
        fallSecond += fallNow;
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
            if (d > 26.5) {
                continue;
            }
            double dy = (p.getY() + p.getBbHeight() * 0.5) - body.y;
            if (Math.abs(dy) >= rad) {
                continue;   // above or below the body
            }
            // The body is taken as a sphere, so at height dy its horizontal reach is sqrt(rad² -
            // dy²). With rad 20 and dy 12 that is 16, so players closer than 11 blocks are pushed
            // out, because of the 5-block margin.
            double bellyAt = Math.sqrt(rad * rad - dy * dy);
            if (d >= bellyAt - 5.0) {
                continue;   // already outside the body
            }
            // A player standing on the exact centre has no bearing, so they are sent toward +Z
            // (south).
            double ox = d < 0.001 ? 0.0 : dx / d, oz = d < 0.001 ? 1.0 : dz / d;
            // The player lands at the centre's height, not their own.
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
        if (mode() == 3 || level.players().isEmpty()) {
            return;
        }
        Vec3 c = centre();
        long gt = now();
        for (ServerPlayer p : level.players()) {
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
                    int[] line = RoundTemplate.VENTS[(int) ride[1]];
                    // Vent offsets are relative to the centre. The target is the point on the same
                    // bearing 44.8 blocks out.
                    double len = Math.sqrt(line[0] * line[0] + line[1] * line[1]);
                    double tx = line[0] / len * 44.8;
                    double tz = line[1] / len * 44.8;
                    double ex = tx - dx, ez = tz - dz;
                    double gap = Math.sqrt(ex * ex + ez * ez);
                    // Speed is capped at 0.32 per tick and tapers off within 1.28 blocks of the
                    // target.
                    double drive = Math.min(0.32, gap * 0.25);
                    // The player climbs 0.04 per tick while below 12.5 and not yet there, and
                    // otherwise sinks 0.03.
                    double lift = h < 12.5 && gap > 1.0 ? 0.04 : -0.03;
                    throwPlayer(p, gap < 0.001 ? new Vec3(0, lift, 0) : new Vec3(ex / gap * drive, lift, ez / gap * drive));
                    // Clearing fallDistance each tick keeps the carry and the vent lift from
                    // building up fall damage.
                    p.fallDistance = 0f;
                    if (gap < 0.6) {
                        carried.remove(p.getUUID());
                    }
                    continue;
                }
                carried.remove(p.getUUID());   // the carry has run out
            }

            // The vent ring runs 34 to 43 blocks out and from -0.5 to 14.5 blocks above the
            // centre.
            if (h < -0.5 || h > 14.5 || rr < 34.0 * 34.0 || rr > 43.0 * 43.0) {
                continue;   // not in the vent ring
            }

            for (int k = 0; k < RoundTemplate.VENTS.length; k++) {
                int[] line = RoundTemplate.VENTS[k];
                double vx = dx - line[0], vz = dz - line[1];
                // 2.1025 is 1.45², so the player is over a vent when within 1.45 blocks of it
                // horizontally.
                if (vx * vx + vz * vz > 2.1025) {
                    continue;   // not over this vent
                }
                p.fallDistance = 0f;
                // The time is refreshed every tick over a vent, so the sound plays again only
                // after 40 ticks away from all vents.
                Long last = lifted.put(p.getUUID(), gt);
                if (last == null || gt - last > 40) {
                    level.playSound(null, c.x + line[0], c.y, c.z + line[1], WhorlSounds.UPDRAFT.get(), SoundSource.AMBIENT, 1.2f, 1.1f);
                }
                if (h < 12.6) {
                    // still rising
                    p.removeEffect(MobEffects.SLOW_FALLING);
                    // Levitation V lasts 6 ticks and is renewed every tick over the vent, so it
                    // lapses soon after the player leaves.
                    p.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 6, 4, false, false));
                } else {
                    // at the top: start the carry
                    p.removeEffect(MobEffects.LEVITATION);
                    p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 50, 0, false, false));
                    // The carry's 50 ticks match the slow falling's length.
                    carried.put(p.getUUID(), new long[]{gt + 50, k});
                }
                // At most one vent acts on a player each tick.
                break;
            }
        }
        if (tickCount % 200 == 0) {
            // Every 200 ticks, drop lift times older than 200 ticks.
            lifted.values().removeIf(last -> gt - last > 200);
        }
    }

    // ---- the bells ----
    public BlockPos bellPos(int i) {
        int[] b = RoundTemplate.BELLS[i];
        return WhorlLayout.centre(copy()).offset(b[0], b[1], b[2]);
    }

    /** A player strikes bell i. */
    public void ring(ServerPlayer player, int i) {
        if (!(level() instanceof ServerLevel level) || i < 0 || i >= bellReady.length) {
            return;
        }
        OldestTuning t = OldestTuning.get();
        BlockPos pos = bellPos(i);
        long now = now();
        // A ring during cooldown only sounds dull. It neither restarts the cooldown nor adds calm.
        if (now < bellReady[i]) {
            // Still cooling down: a dull ring only.
            level.blockEvent(pos, OldestBlocks.SLEEP_BELL.get(), 1, 0);
            level.playSound(null, pos, OldestSounds.BELL_DULL.get(), SoundSource.BLOCKS, 1.4f, 0.9f + random.nextFloat() * 0.2f);
            if (once(player, "bell_cool", 60L)) {
                player.displayClientMessage(say("message.binding.oldest.bell_cool"), true);
            }
            return;
        }
        level.blockEvent(pos, OldestBlocks.SLEEP_BELL.get(), 1, 1);
        level.playSound(null, pos, OldestSounds.BELL.get(), SoundSource.BLOCKS, 12.0f, 1.0f);
        // Outside the fight a ring starts no cooldown and adds no calm.
        if (mode() != 2) {
            return;   // outside the fight the bell only sounds
        }

        bellReady[i] = now + t.bellCool();
        showBell(level, i, 0);
        // The calm is queued into pendingFall and the player is recorded as taking part.
        pendingFall += t.bellCalm();
        participants.hurtBy(player);
        // Rings at the bell and motes along the line to the body.
        Vec3 at = Vec3.atCenterOf(pos);
        Vec3 body = bodyCentre(0f);
        for (int r = 0; r < 3; r++) {
            ring(level, at.x, at.y - 0.4, at.z, 0.35 + r * 0.12, 1.0, 34 + r * 6);
        }
        Vec3 to = body.subtract(at);
        for (int k = 1; k <= 12; k++) {
            // k / 13 for k = 1..12 spaces the motes strictly between the bell and the body.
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
                    // A distSqr under 30 is within about 5.5 blocks. Each player gets the hint
                    // once.
                    if (p.blockPosition().distSqr(bellPos(i)) < 30 && once(p, "hint_bell")) {
                        p.displayClientMessage(say("message.binding.oldest.hint_bell"), true);
                    }
                }
            }
        }
        for (int i = 0; i < bellReady.length; i++) {
            // Charge 0..3 while cooling down, 4 once ready.
            long left = bellReady[i] - now;
            // With bellCool 200 and 150 ticks left the charge is 1. With 1 tick left, 3.98
            // truncates to 3, so 4 appears only once the bell is ready.
            int ch = left <= 0
                    ? 4
                    : Mth.clamp((int) (4.0 * (1.0 - (double) left / Math.max(1, t.bellCool()))), 0, 3);
            if (ch != bellShown[i]) {
                // The ready sound plays only on the step up to 4.
                if (ch == 4 && bellShown[i] < 4) {
                    BlockPos pos = bellPos(i);
                    level.playSound(null, pos, OldestSounds.BELL_READY.get(), SoundSource.BLOCKS, 2.5f, 1.0f);
                }
                showBell(level, i, ch);
            }
        }
    }

    private void showBell(ServerLevel level, int i, int charge) {
        // The charge is recorded even when the block is not loaded, so that block catches up only
        // at the next change.
        bellShown[i] = charge;
        BlockPos pos = bellPos(i);
        if (!level.isLoaded(pos)) {
            return;
        }
        BlockState st = level.getBlockState(pos);
        if (st.getBlock() instanceof SleepBellBlock && st.getValue(SleepBellBlock.CHARGE) != charge) {
            // Flag 2 sends the change to clients without neighbour updates.
            level.setBlock(pos, st.setValue(SleepBellBlock.CHARGE, charge), 2);
        }
    }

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
        // Matching the UUID makes a mooring entity left from an earlier growth not count.
        return mode() == 2
                && i >= 0 && i < mooringUp.length
                && mooringUp[i] && m.getUUID().equals(mooringId[i]);
    }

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
        return new Vec3(c.x + R_MOORING * Math.sin(a), c.y + 0.0, c.z - R_MOORING * Math.cos(a));
    }

    /** Grows three moorings at well-separated bearings. */
    private void growMoorings(ServerLevel level) {
        long now = now();
        // Pick bearings at least 55° apart, from 55°–155° and 205°–305°.
        float[] picked = new float[3];
        int n = 0;
        // The loop stops after 400 tries even with fewer than three bearings picked.
        for (int tries = 0; n < 3 && tries < 400; tries++) {
            // 55 + [0, 200) spans 55°–255°. Shifting the upper part by 50 maps it to 205°–305°, so
            // 180 becomes 230.
            float ang = 55f + random.nextFloat() * 200f;
            if (ang > 155f) {
                ang += 50f; // skip 155°–205°
            }
            boolean ok = true;
            for (int k = 0; k < n; k++) {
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
            // Unpicked slots take 90°, 180° or 270° by slot, whatever was picked.
            mooringAt[i] = i < n ? picked[i] : 90f + 90f * i;
            mooringUp[i] = true;
            mooringTaken[i] = 0f;
            mooringGrow[i] = now;
            mooringId[i] = null;
            // If the spot is unloaded no entity is placed, mooringId stays null, and holds() is
            // false for that slot.
            placeMooring(level, i);
            Vec3 p = mooringPos(i);
            level.playSound(null, p.x, p.y + 1.0, p.z, OldestSounds.MOORING_GROW.get(), SoundSource.HOSTILE, 4.0f, 0.9f + 0.1f * i);
        }
        for (ServerPlayer p : participants.near()) {
            // movement() 1 gives the first-time message. Any other value gives the repeat one.
            p.displayClientMessage(say(movement() == 1 ? "message.binding.oldest.moorings" : "message.binding.oldest.moorings_again"), true);
        }
    }

    private void placeMooring(ServerLevel level, int i) {
        Vec3 p = mooringPos(i);
        if (!level.isLoaded(BlockPos.containing(p))) {
            return;
        }
        MooringEntity m = OldestEntities.MOORING.get().create(level);
        if (m == null) {
            return;
        }
        OldestTuning t = OldestTuning.get();
        // Adding 180° turns the mooring to face the centre.
        m.moveTo(p.x, p.y, p.z, mooringAt[i] + 180f, 0f);
        // Health scales with fighting; taken and grow time carry over from the slot.
        m.setUp(copy, i, t.mooringMost() * (1.0f + t.chanterHealth() * (fighting - 1)), mooringTaken[i], mooringGrow[i]);
        mooringId[i] = m.getUUID();
        level.addFreshEntity(m);
    }

}
