package com.pelnovex.binding.oldone.oldest;
import com.pelnovex.binding.oldone.OldOneTitle;
import com.pelnovex.binding.oldone.Participants;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class OldestEntity extends Monster {

    private static final EntityDataAccessor<Byte> DATA_MOVEMENT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);

    // -- The sleep gauge, 0-100. --
    private static final EntityDataAccessor<Float> DATA_SLEEP =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.FLOAT);

    // -- The breath: x/y = from/to body radius, z = beat kind (1 inhale, 2 hold,
    //    3 exhale, 4 full). It runs for DATA_BREATH_LEN ticks from DATA_BREATH_AT. --
    private static final EntityDataAccessor<Vector3f> DATA_BREATH =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> DATA_BREATH_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    /** The phase's length in ticks. */
    private static final EntityDataAccessor<Integer> DATA_BREATH_LEN =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.INT);

    // -- The reflex: its kind, the tick it began and its argument. --
    private static final EntityDataAccessor<Byte> DATA_REFLEX =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_REFLEX_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Byte> DATA_REFLEX_ARG =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    // -- The spin: (from, to) yaws. --
    private static final EntityDataAccessor<Vector3f> DATA_SPIN =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    /** The tick at which the current music bar began. */
    private static final EntityDataAccessor<Long> DATA_MUSIC_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);

    /** The body. */
    private final OldestPart[] parts = new OldestPart[43];
    /** The movement bar, named for the current movement. */
    private final ServerBossEvent bar = new ServerBossEvent(barName(1), BossEvent.BossBarColor.WHITE,
            BossEvent.BossBarOverlay.NOTCHED_20);
    /** The sleep gauge shown next to the movement bar. */
    private final ServerBossEvent sleepBar = new ServerBossEvent(sleepName(0), BossEvent.BossBarColor.WHITE,
            BossEvent.BossBarOverlay.NOTCHED_10);

    private final Participants participants = new Participants(48.0, 600);
    /** The gauge, 0-100. */
    private float sleep = 25.0F;
    /** From movement III the gauge may not sink below this; it creeps up every tick. */
    private float floor;
    /** The highest alarm already told. */
    private int alarmTold;
    /** Whether the start may fire; re-armed once sleep falls below the re-arm line. */
    private boolean startArmed = true;
    private boolean woke;
    // -- The rate dial's accumulators. --
    private float riseNow;
    private float fallNow;
    private float lostNow;
    private float stirNow;
    private float pendingFall;
    /** The band as the dial last saw it. */
    private int lastBand;
    /** Tick of the last band line. */
    private long bandToldAt = -1000L;

    // -- Breathing and reflex (server side; the renderer reads the state). --
    private byte beat = 0;
    private int beatAge;
    private int beatLen = 1;
    private float beatFrom = 22.0F;
    private float beatTo = 22.0F;

    private byte reflex = 0;
    private int reflexAge;
    /** Argument of the current reflex. */
    private int reflexArg;
    private float spin;
    private int turnIn;
    private boolean wordOnSurfacing;
    private boolean firstWord;
    private int welterIn;
    private int lullabyCool;
    private int alone;
    private int fighting = 1;
    /** Players that were near at the last count. */
    private final Set<UUID> inside = new HashSet<>();
    public boolean paused;
    private int starfallIn = -1;
    private int sweepIn = -1;
    private int gazeIn = -1;
    private int quakeIn = -1;

    // =========================================================================
    //  THE COUNT
    // =========================================================================

    private void count(ServerLevel level, boolean canWithdraw) {
        participants.count(level, centre(), 20);
        fighting = participants.fighting(5);
        updateBars(level);

        // Greet players who have just come near.
        Set<UUID> now = new HashSet<>();
        for (ServerPlayer p : participants.near()) {
            now.add(p.getUUID());
            // && binds tighter than ||. Players are greeted only in mode 2, or in mode 1 once
            // modeAge passes 80, and only when they were not near at the previous count.
            if (!inside.contains(p.getUUID())
                    && (mode() == 2 || mode() == 1 && modeAge(0) > 80F)
                    && once(p, "greet", 300L)) {
                greet(p);
            }
        }
        inside.clear();
        inside.addAll(now);

        // Without canWithdraw the alone counter is neither advanced nor reset.
        if (!canWithdraw) return;
        // alone grows by 20 per count, so it is measured in ticks when the count runs every 20
        // ticks. Any nearby player resets it to 0.
        alone = participants.near().isEmpty() ? alone + 20 : 0;
        // The return needs both conditions, so on Peaceful difficulty the boss withdraws at the
        // first count that may withdraw, however many players are near.
        if (alone < OldestTuning.get().alone() && level.getDifficulty() != Difficulty.PEACEFUL) return;
        withdraw(level);
    }

    /** The title card of the current movement, for one player. */
    public void greet(ServerPlayer player) {
        titleCard(List.of(player), movement(), 20, 60, 25);
    }

    /** Enter movement {@code m}: rename the bar, sound and show the change, and reset the timers. */
    private void enterMovement(ServerLevel level, int m) {
        // The music clock for the new movement starts at the next bar.
        entityData.set(DATA_MUSIC_AT, Chant.nextBar(now()));
        entityData.set(DATA_MOVEMENT, (byte) m);
        bar.setName(barName(m));
        OldestTuning t = OldestTuning.get();
        Vec3 c = centre();
        level.playSound(null, c.x, c.y + 20, c.z - 30, OldestSounds.DISCORD.get(),
                SoundSource.HOSTILE, 12F, 1.0F);
        Vec3 b2 = bodyCentre(0);
        level.playSound(null, b2.x, b2.y + 6, b2.z,
                OldestSounds.NAMED.get(), SoundSource.HOSTILE, 12F, m == 2 ? 0.94F : 0.89F);

        titleCard(within(level, 64.0), m, 10, 60, 25);
        OldestMomentPayload.send(within(level, 64.0), 4, 80, m);
        // The quake timer starts again at 90 ticks on every movement change.
        quakeIn = 90;

        if (m == 2) {
            // Math.min only ever brings these timers forward and never postpones one that is
            // already due sooner.
            turnIn = Math.min(turnIn, 60);
            welterIn = Math.min(welterIn, t.welterEvery() / 2);
            starfallIn = 300;
            sweepIn = t.sweepEvery() / 2;
        } else if (m == 3) {
            // III raises the floor.
            gazeIn = 360;
            floor = t.floor();
            // The gauge is lifted to the new floor at once, so it never sits below the floor in
            // movement III.
            sleep = Math.max(sleep, floor);
            firstWord = true;
            welterIn = Math.min(welterIn, t.welterEveryIII());
        }
        growMoorings(level);
    }

    // =========================================================================
    //  THE RATE DIAL
    // =========================================================================

    private void dial(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        byte r = reflex();
        if (r == 9) {
            // While waking the gauge is held.
            entityData.set(DATA_SLEEP, sleep);
            return;
        }
        int m = movement();
        // The floor creeps up by floorCreep / 20 each tick, which is floorCreep per second, and is
        // capped at floorMost.
        if (m >= 3)
            floor = Math.min(t.floorMost(), floor + t.floorCreep() / 20.0F);

        // The low six bits of the mask count chanters, the next six keepers.
        int chanting = 0, keeping = 0;
        // Example: mask 0b000011_000101 gives 2 chanters (bits 0 and 2) and 2 keepers (bits 6 and
        // 7).
        int mask = keysMask();
        for (int i = 0; i < 6; i++) {
            if ((mask >> i & 1) != 0) chanting++;
            if ((mask >> (6 + i) & 1) != 0) keeping++;
        }
        // This blends lostNow towards stirNow by riseBeforeSleep, where 0 gives lostNow and 1
        // gives stirNow, and scales the result by risePerHealth.
        riseNow += t.risePerHealth() * (lostNow + t.riseBeforeSleep() * (stirNow - lostNow));
        fallNow += pendingFall;
        pendingFall = 0F;
        // The tuning rates are per second, so they are divided by 20 per tick. Example:
        // playerPlays 2 with 3 keepers adds 6 / 20 = 0.3 per tick. The settle term applies only
        // while the gauge is above settleAbove.
        fallNow += ((m >= 3 ? t.playerPlaysIII() : t.playerPlays()) * keeping
                + (sleep > t.settleAbove() ? t.settle() : 0.0F)) / 20F;
        float next = sleep + riseNow - fallNow;
        // Chanting lowers the gauge only down to the chanter hold line.
        float chanted = t.chanterPlays() * chanting / 20F;
        // Chanting can only lower the gauge down to chanterHold and never past it. Example with
        // hold 40: next 42 and chanted 0.5 gives 41.5, while next 40.2 gives exactly 40. Whatever
        // is taken is also added to fallNow.
        if (chanted > 0F && next > t.chanterHold()) {
            float by = Math.min(chanted, next - t.chanterHold());
            next -= by;
            fallNow += by;
        }
        boolean top = sleep >= 100F || next >= 100F;
        // Once the gauge has reached 100 it stays at 100 whatever next is, so the dial can never
        // pull a full gauge back down. Below the top it is clamped to the floor from movement III
        // on, and to 0 before.
        sleep = top ? 100F : Mth.clamp(next, m >= 3 ? floor : 0F, 100F);
        entityData.set(DATA_SLEEP, sleep);
        // The band is told on the action bar; a band change into surfacing is always
        // told, the others at most once per 60 ticks.
        int b = band(sleep);
        if (b != lastBand) {
            long gt = now();
            // && binds tighter than ||. A move into surfacing from a real band is told at once;
            // any other change waits until 60 ticks have passed since the last line. The starting
            // bandToldAt of -1000 lets the first change through.
            if (b == 2 && lastBand >= 0 || gt - bandToldAt > 60) {
                bandToldAt = gt;
                String key = b == 0 ? "message.binding.oldest.deep"
                        : b == 1 ? "message.binding.oldest.restless"
                        : "message.binding.oldest.surfacing";
                for (ServerPlayer p : participants.near()) p.displayClientMessage(say(key), true);
            }
            if (b == 2 && m >= 3) wordOnSurfacing = true;
            lastBand = b;
        }
        alarms(level);
        showSleep();

        // While paused the gauge still moves and is shown, but neither waking nor the start can
        // fire.
        if (paused) return;

        if (sleep >= 100F) {
            woke(level);
        } else if (startArmed && sleep >= t.brinkAt()) {
            start(level);
        }
        // The start fires once per arming and is re-armed only after the gauge sinks below
        // startRearm. This stops it firing on every tick near brinkAt.
        if (!startArmed && sleep < t.startRearm()) startArmed = true;
    }

    // -- The alarms --

    /** The alarm level for a gauge value: 0 none, 1 stir, 2 waking, 3 wide. */
    public static int alarm(float sleep) {
        OldestTuning t = OldestTuning.get();
        return sleep >= t.wideAt() ? 3 : sleep >= t.wakingAt() ? 2 : sleep >= t.stirAt() ? 1 : 0;
    }

    // Each alarm re-arms once the gauge is 6 below its zone.
    private void alarms(ServerLevel level) {
        int now = alarm(sleep);
        // Alarms only go up. An alarm is told again only after the gauge falls 6 below its zone.
        // Example with wakingAt 70: told at 72; at 66, alarm(72) is still 2, so nothing is
        // re-armed; at 63, alarm(69) is 1, so crossing 70 again tells it anew.
        int rearm = alarm(sleep + 6);
        if (rearm < alarmTold) alarmTold = rearm;
        // Only the highest new alarm is told in a tick. A jump from 0 straight to wide plays only
        // the wide alarm.
        if (now <= alarmTold) return;
        alarmTold = now;
        List<ServerPlayer> near = participants.near();
        Vec3 b = bodyCentre(0);
        switch (now) {
            case 1 -> {
                for (ServerPlayer p : near)
                    p.displayClientMessage(warn("message.binding.oldest.stirs", ChatFormatting.GOLD), true);
            }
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
        int stage = a > 0 ? 2 + a : b;
        // The name and colour change only when the stage does, while the progress is set every
        // tick. shownStage starts at -1, so the first call always sets them.
        if (stage != shownStage) {
            shownStage = stage;
            sleepBar.setName(sleepName(stage));
            // Stage 0 is white and stage 1 yellow; surfacing and every alarm stage are red.
            sleepBar.setColor(stage == 0 ? BossEvent.BossBarColor.WHITE
                    : stage == 1 ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.RED);
        }
        sleepBar.setProgress(Mth.clamp(sleep / 100.0F, 0.0F, 1.0F));
    }

    private int shownStage = -1;

    public void forceSleep(float to) {
        // A forced value still respects the movement III floor.
        sleep = Mth.clamp(to, movement() >= 3 ? floor : 0.0F, 100.0F);
        entityData.set(DATA_SLEEP, sleep);
    }

    /** A lullaby lowers the gauge once per cooldown, only in mode 2. */
    boolean lullaby(ServerPlayer by) {
        if (mode() == 2 && lullabyCool <= 0) {
            lullabyCool = 900;
            // The fall is not applied here. The dial adds it on its next tick. The 900-tick
            // cooldown is 45 seconds.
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
        // Reflexes 3, 4 and 9 freeze the breath cycle. Reflex 4 restarts it with a fresh inhale
        // when it ends.
        if (r != 3 && r != 4 && r != 9) {
            byte kind = beat();
            int age = (int) beatAge(0.0F);
            if (kind == 2 && age == 2) {
                holdWarning(level);
            }
            // During the hold, motes appear every third tick of its age.
            if (kind == 2 && age % 3 == 0) {
                moatMotes(level);
            }
            if (age >= beatLength()) {
                switch (kind) {
                    case 1 -> startBeat((byte) 2);
                    case 2 -> startBeat((byte) 3);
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
        // Each beat starts from radius(0.0F) rather than from the last target.
        float now = radius(0.0F);
        Vec3 c = bodyCentre(0.0F);
        ServerLevel level = (ServerLevel) level();
        switch (kind) {
            case 1 -> {
                int len = b == 0 ? t.inhaleDeep() : b == 1 ? t.inhaleRestless() : t.inhaleSurfacing();
                // Surfacing breaths are ragged.
                if (b == 2) {
                    // Surfacing inhales are stretched or shrunk by up to ragged either way, with
                    // at least 20 ticks. Example: inhaleSurfacing 60 with ragged 0.25 gives 45 to
                    // 75 ticks.
                    len = Math.max(20, Math.round(len * (1.0F + t.ragged() * (random.nextFloat() * 2.0F - 1.0F))));
                }
                setBreath((byte) 1, now, t.radiusIn(), len);
                level.playSound(null, c.x, c.y + 6.0, c.z, OldestSounds.INHALE.get(),
                        SoundSource.HOSTILE, 10.0F, pitch(b));
            }
            case 2 -> {
                setBreath((byte) 2, now, t.radiusIn(),
                        b == 0 ? t.holdDeep() : b == 1 ? t.holdRestless() : t.holdSurfacing());
                level.playSound(null, c.x, c.y - 1.0, c.z, OldestSounds.HOLD.get(), SoundSource.HOSTILE,
                        8.0F, pitch(b));
            }
            case 3 -> {
                setBreath((byte) 3, now, t.radiusOut(),
                        b == 0 ? t.exhaleDeep() : b == 1 ? t.exhaleRestless() : t.exhaleSurfacing());
                level.playSound(null, c.x, c.y + 6.0, c.z, OldestSounds.EXHALE.get(), SoundSource.HOSTILE,
                        10.0F, pitch(b));
            }
            default -> setBreath((byte) 4, now, t.radiusOut(),
                    b == 0 ? t.fullDeep() : b == 1 ? t.fullRestless() : t.fullSurfacing());
        }
    }

    private float pitch(int band) {
        // The band pitch is jittered by up to ±0.03.
        return (band == 0 ? 0.88F : band == 1 ? 1.0F : 1.1F) + (random.nextFloat() - 0.5F) * 0.06F;
    }

    private void setBreath(byte kind, float from, float to, int len) {
        beat = kind;
        beatFrom = from;
        beatTo = to;
        // A zero or negative length is raised to 1, so every beat lasts at least one tick.
        beatLen = Math.max(1, len);
        entityData.set(DATA_BREATH, new Vector3f(from, to, kind));
        entityData.set(DATA_BREATH_AT, now());
        entityData.set(DATA_BREATH_LEN, beatLen);
    }

    private void holdWarning(ServerLevel level) {
        for (ServerPlayer p : participants.near()) {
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
            double rr = 20.0 + random.nextDouble() * 6.0;
            // Scattered motes fall between radius 20 and 26, inside the ring at 26.3. sin goes on
            // x and -cos on z, so angle 0 points towards -z.
            fx(level, OldestParticles.MOTE.get(), c.x + Math.sin(a) * rr, c.y - 2.8,
                    c.z - Math.cos(a) * rr, 1, 0.2, 0.0, 0.2, 0.0);
        }
        // A random offset within one sixteenth of a turn keeps the ring's motes from landing on
        // the same points each time.
        double turn = random.nextDouble() * Math.PI * 2.0 / 16.0;
        for (int n = 0; n < 16; n++) {
            double a = turn + Math.PI * 2.0 * n / 16.0;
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
        for (int r = 0; r < 2; r++) {
            // There are two rings, at radius 24 and 25, the second with more points and a faster
            // speed.
            ring(level, c.x, c.y - 2.9, c.z, 0.12 + r * 0.05, 24.0 + r, 24 + r * 6);
        }
        for (ServerPlayer p : participants.near()) {
            if (inMoat(p) && Participants.eligible(p)) {
                OldestDamage.deal(level, p, OldestDamage.SWELL, this, t.swellDamage());
                shake(level, p.position(), 0.6F, 3.0);
                Vec3 out = outward(p.position());
                // The throw is 0.85 outwards plus 1.05 upwards.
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
        // A forced swell continues into the full beat, as a natural swell does, so the cycle
        // resumes from there.
        startBeat((byte) 4);
    }

    /** The equator part of side {@code s}, or null. */
    @Nullable
    OldestPart equatorPart(int s) {
        for (OldestPart p : parts) {
            // floorMod wraps the side into 0..5, so -1 gives 5 and 7 gives 1.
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
        // A player almost exactly at the centre has no direction, so +z is used instead of
        // dividing by a near-zero length.
        return l < 0.001 ? new Vec3(0.0, 0.0, 1.0) : d.scale(1.0 / l);
    }

    // =========================================================================
    //  THE REFLEXES
    // =========================================================================

    /** Arm a reflex; its age counts up every tick in `reflexes`. */
    private void setReflex(byte kind, int arg) {
        reflex = kind;
        reflexAge = 0;
        reflexArg = arg;
        entityData.set(DATA_REFLEX, kind);
        entityData.set(DATA_REFLEX_AT, now());
        // The synced argument is a byte, so values outside -128..127 wrap in the synced copy (200
        // becomes -56). reflexArg itself keeps the full int.
        entityData.set(DATA_REFLEX_ARG, (byte) arg);
    }

    private boolean reflexBusy() {
        return reflex != 0;
    }

    /** Settle the spin to its current pose while turning. */
    private void settleSpin() {
        if (reflex != 5 && reflex != 6) return;
        spin = spin(0F);
        entityData.set(DATA_SPIN, new Vector3f(spin, spin, 0F));
    }

    private void reflexes(ServerLevel level) {
        if (reflex == 0) return;
        OldestTuning t = OldestTuning.get();
        // The age is raised before the checks, so the first tick a reflex sees is age 1. Reflex 2
        // therefore ends on its 14th tick.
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
                if (reflexAge >= t.flinchTell()) flinch(level, reflexArg);
            }
            case 2 -> {
                if (reflexAge >= 14) setReflex((byte) 0, 0);
            }
            case 3 -> {
                if (reflexAge >= t.startTell()) startLands(level);
            }
            case 4 -> {
                // After this reflex the breath cycle restarts from an inhale.
                if (reflexAge >= 24) { setReflex((byte) 0, 0); startBeat((byte) 1); }
            }
            case 5 -> {
                turnTellTick(level);
                if (reflexAge >= t.turnTell()) turnRolls(level);
            }
            case 6 -> {
                turnTick(level);
                if (reflexAge >= t.turnRoll()) turnDone(level);
            }
            case 7 -> {
                wordTellTick(level, reflexArg);
                if (reflexAge >= t.wordTell()) word(level, reflexArg);
            }
            case 8 -> {
                if (reflexAge >= 16) setReflex((byte) 0, 0);
            }
            case 9 -> wokeTick(level);
            // An unknown reflex kind is cleared at once.
            default -> setReflex((byte) 0, 0);
        }
    }

}
