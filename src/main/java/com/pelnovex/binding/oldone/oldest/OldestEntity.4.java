package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.oldone.Participants;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class OldestEntity extends Monster {

    private static final EntityDataAccessor<Float> DATA_SLEEP =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.FLOAT);
    /**
     * x holds the spin at the start of a turn and y the spin it turns to. turnDone copies y into
     * both once the turn finishes.
     */
    private static final EntityDataAccessor<Vector3f> DATA_SPIN =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);

    private static final EntityDataAccessor<Byte> DATA_TWITCH =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_TWITCH_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> DATA_SEETHE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Byte> DATA_RAW =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_RAW_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);

    private final ServerBossEvent bar = new ServerBossEvent(
            barName(1), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_20);
    private final ServerBossEvent sleepBar = new ServerBossEvent(
            sleepName(0), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);

    private final Participants participants = new Participants(48.0, 600);

    private int copy = -1;

    private float sleep = 25.0F;

    private int starts;
    private boolean everStarted;

    private boolean startArmed = true;

    private boolean woke;

    /**
     * Reflex codes set here: 0 idle, 1 flinch tell, 2 flinch, 3 start tell, 4 start landed, 5 turn
     * tell, 6 turn rolling, 7 word tell, 9 woke.
     */
    private byte reflex = 0;
    private int reflexAge;

    private int reflexArg;

    private final float[] ache = new float[6];
    private final boolean[] twitched = new boolean[6];

    /**
     * -1 means no sector is raw.
     */
    private int rawSector = -1;
    private int rawLeft;

    /**
     * -1 lets the first turn pick any of the six sectors.
     */
    private int lastRaw = -1;

    private float spin;

    private int turnIn;

    private int wordIn;
    private int wordGap;

    private int lastWord = 1;

    private int seetheLeft = -1;

    private final Map<String, Long> told = new HashMap<>();

    public boolean paused;

    private byte strike = 0;

    private void aches(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        int b = band(sleep);
        for (int s = 0; s < 6; s++) {
            // Ache decays by one twentieth of acheFades on each call.
            ache[s] = Math.max(0.0F, ache[s] - t.acheFades() / 20.0F);
            // In band 0 no sector twitches or flinches, and twitch flags are cleared so the next
            // rise starts fresh.
            if (b == 0) {
                twitched[s] = false;
                continue;
            }
            // The raw sector's threshold is scaled by rawMark, so it reaches its flinch at a
            // different ache than the others.
            float mark = (b == 1 ? t.markRestless() : t.markSurfacing())
                    * (s == rawSector ? t.rawMark() : 1.0F);
            if (ache[s] < mark * 0.5F) twitched[s] = false;
            // Hysteresis: a sector twitches once as its ache climbs from twitchAt of the mark up
            // to the mark. It can twitch again only after falling below half the mark.
            if (!twitched[s] && ache[s] >= mark * t.twitchAt() && ache[s] < mark) {
                twitched[s] = true;
                entityData.set(DATA_TWITCH, (byte) s);
                entityData.set(DATA_TWITCH_AT, now());
                Vec3 p = sidePoint(s, 1.0);
                level.playSound(null, p.x, p.y, p.z, OldestSounds.TWITCH.get(),
                        SoundSource.HOSTILE, 5.0F, 0.9F + random.nextFloat() * 0.2F);
                for (ServerPlayer pl : participants.near()) {
                    if (sectorAt(pl.position()) == s && flat(pl.position()) < 34.0
                            && once(pl, "twitch")) {
                        pl.displayClientMessage(say("message.binding.oldest.twitch"), true);
                    }
                }
            }
            // A flinch tell starts only when no reflex is running, the fight is not paused and
            // strike is 0. Otherwise the ache stays at or above the mark and the tell fires on a
            // later call.
            if (ache[s] >= mark && !reflexBusy() && !paused && strike == 0) {
                flinchTell(level, s);
            }
        }
    }

    private void flinchTell(ServerLevel level, int s) {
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
        ache[s] = 0;
        twitched[s] = false;

        Vec3 p = sidePoint(s, 1.5);
        level.playSound(null, p.x, p.y, p.z, OldestSounds.FLINCH.get(),
                SoundSource.HOSTILE, 10.0F, 0.9F + random.nextFloat() * 0.15F);
        Vec3 c = centre();
        Vec3 d = sectorDir(s);
        for (int k = 0; k < 3; k++) {
            // The three rings sit at 24, 27 and 30 blocks out along the sector.
            double rr = 24.0 + k * 3.0;
            ring(level, c.x + d.x * rr, c.y + 0.1, c.z + d.z * rr,
                    0.25 + k * 0.05, 1.5, 22 + k * 4);
        }
        fx(level, OldestParticles.MOTE.get(), c.x + d.x * 26.0, c.y + 1.0,
                c.z + d.z * 26.0, 60, 6.0, 1.5, 6.0, 0.25);
        shake(level, new Vec3(c.x + d.x * 26.0, c.y,
                c.z + d.z * 26.0), 0.6F, 30.0);

        for (ServerPlayer pl : participants.near()) {
            if (!Participants.eligible(pl) || sectorAt(pl.position()) != s) continue;
            double r = flat(pl.position());
            double y = pl.getY() - c.y;
            // Only players in the flinching sector are hit, within flinchReach horizontally and
            // from 7 below the centre up to flinchHeight above it.
            if (r > t.flinchReach() || y > t.flinchHeight() || y < -7.0 || playing(pl)) continue;
            OldestDamage.deal(level, pl, OldestDamage.FLINCH, this, t.flinchDamage());
            throwPlayer(pl, outward(pl.position()).scale(0.95).add(0.0, 0.55, 0.0));
        }
    }

    public void forceFlinch(int s) {
        if (!(level() instanceof ServerLevel level) || mode() != 2) return;
        settleSpin();
        setReflex((byte) 0, 0);
        // The reflex is cleared first so the tell begins from idle whatever was running.
        flinchTell(level, Math.floorMod(s, 6));
    }

    private void start(ServerLevel level) {
        // A start already under way, or the woken state, is not restarted.
        if (reflex == 3 || reflex == 4 || reflex == 9
                || mode() != 2) return;
        endStrike();
        startArmed = false;
        settleSpin();
        setReflex((byte) 3, 0);
        seetheLeft = -1;
        entityData.set(DATA_SEETHE_AT, -1000L);
        setBreath((byte) 5, radius(0.0F), radius(0.0F), 1);
        Vec3 b = bodyCentre(0.0F);
        level.playSound(null, b.x, b.y, b.z, OldestSounds.START_HUSH.get(),
                SoundSource.HOSTILE, 12.0F, 1.0F);
        OldestMomentPayload.send(within(level, 64.0), 1,
                OldestTuning.get().startTell() + 24, 0);
    }

    private void startLands(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        setReflex((byte) 4, 0);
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
        for (ServerPlayer p : participants.near()) {
            if (!Participants.eligible(p)) continue;
            if (playing(p)) {
                p.displayClientMessage(say("message.binding.oldest.held_on"), true);
                continue;
            }
            OldestDamage.deal(level, p, OldestDamage.START, this, t.startDamage());
            throwPlayer(p, outward(p.position()).scale(0.5).add(0.0, 1.0, 0.0));
            p.displayClientMessage(warn("message.binding.oldest.started", ChatFormatting.GOLD), true);
        }
    }

    public void forceStart() {
        if (!(level() instanceof ServerLevel level) || mode() != 2) return;
        startArmed = true;
        start(level);
    }

    private void woke(ServerLevel level) {
        if (reflex == 9 || mode() != 2) return;
        endStrike();
        settleSpin();
        setReflex((byte) 9, 0);
        seetheLeft = -1;
        entityData.set(DATA_SEETHE_AT, -1000L);
        setBreath((byte) 5, radius(0.0F), radius(0.0F), 1);
        Vec3 b = bodyCentre(0.0F);
        level.playSound(null, b.x, b.y, b.z, OldestSounds.WOKE.get(),
                SoundSource.HOSTILE, 24.0F, 1.0F);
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
            fx(level, OldestParticles.MOTE.get(), b.x, b.y, b.z, 30, 14.0, 10.0, 14.0,
                    0.5 + reflexAge * 0.02);
        }
        if (reflexAge % 6 == 0) dust(level, 12);
        if (reflexAge >= t.wokeTicks()) unmake(level);
    }

    private void unmake(ServerLevel level) {
        DamageSource source = OldOneDamage.source(level, OldestDamage.WOKE, this);
        int n = 0;
        // The player list is copied because players die inside the loop.
        for (ServerPlayer p : List.copyOf(level.players())) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative() || !inRound(p)) continue;
            p.hurt(source, 1.0E6F);
            // Anything that survived the hit is killed outright.
            if (p.isAlive()) {
                p.getCombatTracker().recordDamage(source, 1.0E6F);
                p.setHealth(0.0F);
                p.die(source);
            }
            // n counts every player unmade, whether the hit or the fallback killed them.
            n++;
        }
        BindingMod.LOGGER.info("The Old One older than the stars woke in copy {}: {} unmade in the Round", copy, n);
        lost(level);
    }

    public boolean inRound(Entity e) {
        Vec3 c = centre();
        double dx = e.getX() - c.x;
        double dz = e.getZ() - c.z;
        double dy = e.getY() - c.y;
        // The Round extends from 16 below the centre to 64 above it.
        if (dy < -16.0 || dy > 64.0) return false;
        double r = Math.sqrt(dx * dx + dz * dz);
        // Inside the ring, or in the gateway on the positive-z side.
        return r <= 47.5
                || dz > 0.0 && Math.abs(dx) <= 9.0
                && r <= 51.0;
    }

    private void lost(ServerLevel level) {
        letGo(level);
        woke = true;
        setMode((byte) 4);
        setReflex((byte) 0, 0);
        bar.removeAllPlayers();
        sleepBar.removeAllPlayers();
        dismissAll(level, true);
        sleep = OldestTuning.get().sleepStart();
        entityData.set(DATA_SLEEP, sleep);
        setBreath((byte) 6, radius(0.0F), OldestTuning.get().radiusRest(), 60);
        // This local list shadows the told field. It joins players in the copy with anyone within
        // 68 blocks, skipping duplicates.
        List<ServerPlayer> told = inCopy(level);
        for (ServerPlayer p : within(level, 68.0)) {
            if (!told.contains(p)) told.add(p);
        }
        for (ServerPlayer p : told) {
            p.displayClientMessage(warn("message.binding.oldest.woke", ChatFormatting.RED), false);
        }
    }

    private void turnTell(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        int dir = random.nextBoolean() ? 1 : -1;
        int raw;
        // Drawing again until the value differs from lastRaw keeps the same sector from going raw
        // twice in a row. Six choices with at most one excluded means the loop always ends. While
        // lastRaw is -1, all six are allowed.
        do { raw = random.nextInt(6); } while (raw == lastRaw);
        // Low three bits carry the sector left raw, bit 8 the turning direction.
        setReflex((byte) 5, raw | (dir > 0 ? 8 : 0));
        // A turn covers π/3, one sixth of a full circle, which is one sector.
        entityData.set(DATA_SPIN, new Vector3f(spin, spin + dir * (float) (Math.PI / 3.0), 0.0F));
        Vec3 b = bodyCentre(0.0F);
        level.playSound(null, b.x, b.y, b.z, OldestSounds.TURN_TELL.get(),
                SoundSource.HOSTILE, 12.0F, 1.0F);
        for (ServerPlayer p : participants.near()) {
            // The ternary binds loosest, so this reads as (inMoat || flat < 29.5) ? once : false.
            // once is consulted only for players close enough, so players farther out do not use
            // up their "turn" notice.
            if (inMoat(p) || flat(p.position()) < 29.5
                    ? once(p, "turn") : false) {
                p.displayClientMessage(say("message.binding.oldest.turn"), true);
            }
        }
        // nextInt(2j + 1) - j spans -j to j inclusive, so turnJitter must not be negative. With
        // turnEvery 400 and turnJitter 60, turnIn falls in 340 to 460.
        turnIn = t.turnEvery() + random.nextInt(2 * t.turnJitter() + 1) - t.turnJitter();
    }

    private void turnTellTick(ServerLevel level) {
        if (reflexAge % 3 != 0) return;
        int dir = (reflexArg & 8) != 0 ? 1 : -1;
        Vec3 c = centre();
        Vec3 b = bodyCentre(0.0F);
        float r = radius(0.0F) + 0.8F;
        for (int k = 0; k < 6; k++) {
            double a = random.nextDouble() * Math.PI * 2;
            double y = b.y + (random.nextDouble() - 0.4) * 10.0;
            // This is the horizontal radius of a sphere of radius r at height y. The max(1.0, ...)
            // keeps the root defined when y lands beyond the sphere, and pins such motes 1 block
            // from the axis.
            double rr = Math.sqrt(Math.max(1.0, r * r - (y - b.y) * (y - b.y)));
            double x = c.x + Math.sin(a) * rr;
            double z = c.z - Math.cos(a) * rr;
            // The velocity (cos a, sin a) is perpendicular to the offset (sin a, -cos a), so motes
            // drift tangentially around the body, in the turning direction.
            double vx = Math.cos(a) * dir * 0.35;
            double vz = Math.sin(a) * dir * 0.35;
            fx(level, OldestParticles.MOTE.get(), x, y, z, 0, vx, 0.0, vz, 1.0);
        }
        if (reflexAge % 6 == 0) {
            double a = random.nextDouble() * Math.PI * 2;
            double rr = 18.0 + random.nextDouble() * 8.0;
            fx(level, new BlockParticleOption(ParticleTypes.FALLING_DUST,
                            Blocks.POLISHED_DIORITE.defaultBlockState()),
                    c.x + Math.sin(a) * rr, c.y - 2.8, c.z - Math.cos(a) * rr,
                    8, 1.5, 0.1, 1.5, 0.0);
        }
    }

    private void turnRolls(ServerLevel level) {
        setReflex((byte) 6, reflexArg);
        Vec3 b = bodyCentre(0.0F);
        level.playSound(null, b.x, b.y - 2.0, b.z, OldestSounds.TURN.get(),
                SoundSource.HOSTILE, 12.0F, 1.0F);
    }

    private void turnTick(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        // Moat damage lands every 20 reflex ticks, first at age 10.
        if (reflexAge % 20 != 10) return;
        for (ServerPlayer p : participants.near()) {
            if (!Participants.eligible(p) || !inMoat(p)) continue;
            OldestDamage.deal(level, p, OldestDamage.TURN, this, t.turnDamage());
        }
    }

    private void turnDone(ServerLevel level) {
        // The finished turn's target becomes the resting spin.
        Vector3f s = entityData.get(DATA_SPIN);
        spin = s.y;
        entityData.set(DATA_SPIN, new Vector3f(spin, spin, 0.0F));
        int raw = reflexArg & 7;
        rawSector = raw;
        lastRaw = raw;
        rawLeft = OldestTuning.get().rawTicks();
        // The sector that has just gone raw starts with no ache.
        ache[raw] = 0;
        entityData.set(DATA_RAW, (byte) raw);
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

    public void forceRaw(int s) {
        // floorMod keeps the index in 0 to 5 for negative input. For example, -1 becomes 5.
        rawSector = Math.floorMod(s, 6);
        lastRaw = rawSector;
        rawLeft = OldestTuning.get().rawTicks();
        entityData.set(DATA_RAW, (byte) rawSector);
        entityData.set(DATA_RAW_AT, now());
    }

    private void wordTell(ServerLevel level, int which) {
        OldestTuning t = OldestTuning.get();
        setReflex((byte) 7, which);
        lastWord = which;
        wordGap = t.wordGap();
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
        OldestMomentPayload.send(within(level, 64.0), 2, t.wordTell() + 16, which);
    }

    private void wordTellTick(ServerLevel level, int which) {
        if (reflexAge % 2 != 0) return;
        Vec3 c = centre();
        for (int k = 0; k < 10; k++) {
            double a = random.nextDouble() * Math.PI * 2;
            // The square root pushes samples toward the outer edge of the 17 to 46 block band.
            double rr = 17.0 + Math.sqrt(random.nextDouble()) * 29.0;
            double x = c.x + Math.sin(a) * rr;
            double z = c.z - Math.cos(a) * rr;
            if (which == 0) {
                // Inside 26.5 blocks motes start 2.8 below the centre, and farther out 0.2 above
                // it. They rise for the weightless word and fall from 10 to 22 up for the other.
                fx(level, OldestParticles.MOTE.get(), x, c.y + (rr < 26.5 ? -2.8 : 0.2),
                        z, 0, 0.0, 0.12 + random.nextDouble() * 0.1, 0.0, 1.0);
            } else {
                fx(level, OldestParticles.MOTE.get(), x, c.y + 10.0 + random.nextDouble() * 12.0,
                        z, 0, 0.0, -0.08 - random.nextDouble() * 0.05, 0.0, 1.0);
            }
        }
    }

}
