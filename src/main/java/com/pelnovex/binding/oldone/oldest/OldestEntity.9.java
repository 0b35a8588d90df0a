package com.pelnovex.binding.oldone.oldest;
import com.pelnovex.binding.backofsky.kin.SkyKin;
import com.pelnovex.binding.oldone.OldOneTitle;
import com.pelnovex.binding.oldone.Participants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class OldestEntity extends Monster {
    private static final EntityDataAccessor<Byte> DATA_MOVEMENT = SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);

    private static final EntityDataAccessor<Float> DATA_SLEEP = SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Byte> DATA_RAW = SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);

    private static final EntityDataAccessor<Byte> DATA_CHOKE = SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);

    private static final EntityDataAccessor<Long> DATA_MUSIC_AT = SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);

    private final ServerBossEvent bar = new ServerBossEvent(barName(1), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_20);

    private final ServerBossEvent sleepBar = new ServerBossEvent(sleepName(0), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);

    private final Participants participants = new Participants(48.0, 600);

    private int copy = -1;

    @Nullable
    private UUID opener;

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

    private float pendingFall;

    private byte beat = 0;

    private int beatAge;

    private byte reflex = 0;

    private int reflexAge;

    private int reflexArg;

    private final float[] ache = new float[6];

    private int rawSector = -1;

    private int rawLeft;

    private float spin;

    private int turnIn;

    private int wordIn;

    private int wordGap;

    private final int[] rising = new int[6];

    private int remanIn;

    private int welterIn;

    private int seetheLeft = -1;

    private final List<UUID> welters = new ArrayList<>();

    private int lullabyCool;

    private final ChanterDefense defense = new ChanterDefense(this);

    private int fighting = 1;

    private final Set<UUID> rewarded = new HashSet<>();

    private final Map<String, Long> told = new HashMap<>();

    private final Set<UUID> inside = new HashSet<>();

    public boolean paused;

    private final long[] bellReady = new long[4];

    private final float[] mooringAt = new float[3];

    private final float[] mooringTaken = new float[3];

    private final boolean[] mooringUp = new boolean[3];

    private long chokeReady;

    private final Map<UUID, Hold> holds = new HashMap<>();

    private static final class Hold {
        float meter;

        float sent;

        int hitIn;

        boolean told;
    }

    private int shownStage = -1;

    private byte strike = 0;

    private int strikeAge;

    private int starfallIn = -1;

    private int sweepIn = -1;

    private int gazeIn = -1;

    private int quakeIn = -1;

    private float sweepFrom;

    private int sweepDir = 1;

    private int droppedLeft;

    private boolean sectionsDown;

    /**
     * Returns the boss to its asleep starting state: full health, the starting sleep from tuning,
     * and cleared bells, moorings, aches, players and timers. It also marks this copy's round
     * READY in the record.
     */
    private void settle(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        setHealth(getMaxHealth());
        sleep = t.sleepStart();
        entityData.set(DATA_SLEEP, sleep);
        floor = 0.0F;
        alarmTold = 0;
        startArmed = true;
        woke = false;
        pendingFall = 0.0F;
        shownStage = -1;
        // Bells and moorings are cleared here, before the round is begun, so the new round starts
        // with none standing.
        resetBells(level);
        clearMoorings();
        chokeReady = 0L;
        entityData.set(DATA_CHOKE, (byte)-1);
        Arrays.fill(ache, 0.0F);
        rawSector = -1;
        rawLeft = 0;
        entityData.set(DATA_RAW, (byte)-1);
        entityData.set(DATA_MOVEMENT, (byte)1);
        entityData.set(DATA_MUSIC_AT, 0L);
        bar.setName(barName(1));
        participants.load(null);
        inside.clear();
        opener = null;
        Arrays.fill(setters, null);
        party.clear();
        setMode((byte)0);
        setBreath((byte)0, 22.0F, 22.0F, 1);
        OldestRecord record = OldestRecord.get(level.getServer());
        OldestRecord.Round round = record.begin(copy);
        record.setState(round, OldestRecord.State.READY);
        RoundBuilder.hold(level, copy, false);
        // Each of the six keys starts with a random rising value from 10 to 69 inclusive.
        for (int i = 0; i < 6; i++) {
            rising[i] = 10 + random.nextInt(60);
        }
        // Only rounds whose record version is below 5 go through RoundBuilder.relay; newer rounds
        // skip it.
        if (round.version() < 5) {
            RoundBuilder.relay(level, copy);
        }
    }

    /**
     * Nothing happens off the server. Modes 1 and 2 withdraw instead of being removed, mode 0
     * dismisses everyone and discards the entity, and any other mode is left alone.
     */
    public void kill() {
        if (!(level() instanceof ServerLevel level))
            return;
        if (mode() == 2 || mode() == 1) {
            withdraw(level);
        } else if (mode() == 0) {
            dismissAll(level, true);
            discard();
        }
    }

    // The boss never dies normally; lethal damage starts the ending during the fight instead.
    public void die(DamageSource source) {
        // Health is pinned to 1 in every mode, so lethal damage never leaves the boss dead, even
        // when no ending starts.
        setHealth(1.0F);
        if (!(level() instanceof ServerLevel level) || mode() != 2)
            return;
        beginEnding(level);
    }

    protected void tickDeath() {
        // Holding deathTime at 0 keeps the vanilla death countdown from ever reaching the point
        // where it removes the entity.
        deathTime = 0;
    }

    public boolean isAlive() {
        // Liveness ignores health, so the boss counts as alive until it is actually removed.
        return !isRemoved();
    }

    private static final String[] MOVEMENTS = new String[] { "boss.binding.oldest.phase1", "boss.binding.oldest.phase2", "boss.binding.oldest.phase3" };

    /**
     * The movement index is clamped to 1..3, so out-of-range values show the first or last
     * movement rather than throwing.
     */
    private void titleCard(Collection<ServerPlayer> to, int m, int in, int stay, int out) {
        OldOneTitle.show(to, Component.translatable("entity.binding.oldest").withStyle(ChatFormatting.WHITE), Component.translatable(MOVEMENTS[Mth.clamp(m, 1, 3) - 1]).withStyle(new ChatFormatting[]{
                    ChatFormatting.GRAY, ChatFormatting.ITALIC
                }), in, stay, out);
    }

    private static MutableComponent barName(int m) {
        return Component.translatable("entity.binding.oldest").withStyle(ChatFormatting.WHITE).append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY)).append(
                Component.translatable(MOVEMENTS[Mth.clamp(m, 1, 3) - 1]).withStyle(new ChatFormatting[]{
                    ChatFormatting.GRAY, ChatFormatting.ITALIC
                }));
    }

    /**
     * Any stage outside 0..4, negative ones included, falls through to the "wide" key.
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

    private void updateBars(ServerLevel level) {
        // Clamped because health above max, or a zero max, would push the progress outside the
        // 0..1 range the bar takes.
        bar.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));
        showSleep();
        List<ServerPlayer> in = within(level, 54.0D);
        // The player sets are copied before iterating, because removePlayer changes the set being
        // walked.
        for (ServerPlayer p : List.copyOf(bar.getPlayers())) {
            if (!in.contains(p))
                bar.removePlayer(p);
        }
        for (ServerPlayer p : List.copyOf(sleepBar.getPlayers())) {
            if (!in.contains(p))
                sleepBar.removePlayer(p);
        }
        // Adding players who are already on a bar is harmless, so everyone within 54 blocks is
        // simply re-added each update.
        for (ServerPlayer p : in) {
            bar.addPlayer(p);
            sleepBar.addPlayer(p);
        }
    }

    /**
     * Bars are dropped as soon as the player stops tracking the entity, without waiting for the
     * next range check.
     */
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.removePlayer(player);
        sleepBar.removePlayer(player);
    }

    static MutableComponent say(String key) {
        return Component.translatable(key).withStyle(new ChatFormatting[] {
                    ChatFormatting.GRAY, ChatFormatting.ITALIC
                });
    }

    static MutableComponent warn(String key, ChatFormatting colour) {
        return Component.translatable(key).withStyle(colour);
    }

    /**
     * Keyed by "uuid/what". This is true only the first time for that key, until `told` is
     * cleared, and the first time is kept.
     */
    private boolean once(ServerPlayer p, String what) {
        return (told.putIfAbsent(String.valueOf(p.getUUID()) + "/" + what, Long.valueOf(now()))) == null;
    }

    /**
     * True when the key is new or at least `gap` ticks have passed since it last returned true. A
     * refused call does not reset the clock.
     */
    private boolean once(ServerPlayer p, String what, long gap) {
        String key = String.valueOf(p.getUUID()) + "/" + what;
        Long last = told.get(key);
        if (last != null && now() - last.longValue() < gap)
            return false;
        told.put(key, Long.valueOf(now()));
        return true;
    }

    static void throwPlayer(ServerPlayer player, Vec3 v) {
        // The player is dismounted first, because motion set on a passenger is overridden by the
        // vehicle.
        if (player.isPassenger())
            player.stopRiding();
        player.setDeltaMovement(v);
        // hurtMarked makes the server send the new velocity to the client on the next tick.
        player.hurtMarked = true;
    }

    void shake(ServerLevel level, Vec3 at, float strength, double reach) {
        for (ServerPlayer p : within(level, 140.0D)) {
            double d = p.position().distanceTo(at);
            if (d > reach)
                continue;
            // Strength falls off linearly to 30% at the edge of reach. For example, strength 1,
            // reach 20 and distance 10 give 0.65, sent as 65.
            float k = strength * (float)(1.0D - 0.7D * d / reach);
            OldestMomentPayload.send(List.of(p), 6, 12, Math.round(k * 100.0F));
        }
    }

    void fx(ServerLevel level, ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Sent to each player within 140 blocks with the long-distance flag set, so the effects
        // show beyond normal particle range.
        for (ServerPlayer p : within(level, 140.0D))
            level.sendParticles(p, type, true, x, y, z, count, dx, dy, dz, speed);
    }

    private void ring(ServerLevel level, double x, double y, double z, double grow, double size, int life) {
        // With a count of 0 the offset slots act as per-particle parameters scaled by speed. Speed
        // 1.0 passes grow, size and life through unchanged.
        fx(level, (ParticleOptions)OldestParticles.RING.get(), x, y, z, 0, grow, size, life, 1.0D);
    }

    private void dust(ServerLevel level, int count) {
        Vec3 c = centre();
        // The count is split over three random spots up to 40 blocks out, 30 above the centre. The
        // remainder is dropped, so 10 gives 3 per spot.
        for (int k = 0; k < 3; k++) {
            double a = this.random.nextDouble() * Math.PI * 2.0D;
            double rr = this.random.nextDouble() * 40.0D;
            fx(level, new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.CALCITE.defaultBlockState()), c.x + Math.sin(a) * rr, c.y + 30.0D, c.z - Math.cos(a) * rr, count / 3, 3.0D, 2.0D, 3.0D, 0.0D);
        }
    }

    private void drift(ServerLevel level, int strength) {
        Vec3 b = bodyCentre(0.0F);
        float r = radius(0.0F);
        for (int k = 0; k < strength; k++) {
            double a = this.random.nextDouble() * Math.PI * 2.0D;
            // u in [0.1, 1.0) picks a height on the upper half of the body sphere. Heights near
            // the bottom of that half are skipped.
            double u = this.random.nextDouble() * 0.9D + 0.1D;
            double y = b.y + u * r;
            // This is the horizontal radius of the sphere slice at that height, plus 0.3 so motes
            // start just outside the surface. For example, r = 4 and u = 0.5 give sqrt(16 - 4) +
            // 0.3 ≈ 3.76.
            double flatR = Math.sqrt(Math.max(0.0D, r * r - (y - b.y) * (y - b.y))) + 0.3D;
            // Count 0 makes the offsets the mote's velocity. The upward speed grows with strength:
            // 4 gives 0.08.
            fx(level, (ParticleOptions)OldestParticles.MOTE.get(), b.x + Math.sin(a) * flatR, y, b.z - Math.cos(a) * flatR, 0, Math.sin(a) * 0.01D, 0.02D + 0.015D * strength, -Math.cos(a) * 0.01D, 1.0D);
        }
    }

    /**
     * Builds a multi-line status dump. Lookup tables are indexed through clamps so odd modes or
     * beats still print.
     */
    public String info() {
        StringBuilder sb = new StringBuilder();
        OldestTuning t = OldestTuning.get();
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
                // The split is limited to 2 parts, so a "what" containing '/' stays whole. Names
                // are used for online players, and the first 8 UUID characters otherwise.
                String[] kv = key.split("/", 2);
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(UUID.fromString(kv[0]));
                tl.append(' ').append((p == null) ? kv[0].substring(0, 8) : p.getGameProfile().getName()).append(':').append((kv.length > 1) ? kv[1] : "?");
            }
            sb.append(tl);
        }
        return sb.toString();
    }
}
