/*
 * Runs one invasion on the server from its arrival through the fight to its unwinding, leaving
 * kind-specific choices to a Director. begin picks a site, registers the invasion with
 * InvasionData and plays the arrival. Each tick call grows and lays the ground's scar, or recedes
 * it while ending, and then runs the handler for the current state. Once a second it also counts
 * who is near, drops lost invaders, refreshes objective health, the boss bar and client sync, and
 * then checks phase and resolution. end fades the mobs and hands out rewards, but the invasion
 * leaves InvasionData only once its unwinding time has passed and the scar is gone; save and load
 * carry all of this through NBT.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.oldone.OldOneRecord;
import com.pelnovex.binding.oldone.OldOneRewards;
import com.pelnovex.binding.oldone.OldOneTitle;
import com.pelnovex.binding.oldone.Participants;
import com.pelnovex.binding.oldone.oldest.OldestFights;
import com.pelnovex.binding.openeye.OpenEye;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * One invasion, run by its {@link Director}.
 *
 * <p>This class holds what every kind shares — who it came for, who is near, who struck it,
 * the waves, the objective parts and their health, the ground's scar — and defers the
 * kind-specific decisions to the director.
 */
public final class Invasion {

    /** States. {@code RISING} is the lead-up before the fight, {@code OPEN} is the fight,
     * {@code ENDING} is the unwinding after it was dealt with or withdrew. */
    public enum State {RISING, OPEN, ENDING}

    /** Ticks for the rise. */
    public static final int RISE = 8 * 20;
    /** Ticks for the unwind. */
    public static final int END = 11 * 20;
    /** Distance within which players hear it, see it and are counted near it. */
    public static final double REACH = 96.0;
    /** Participation threshold, in ticks, handed to the party tracker. */
    public static final int TOOK_PART = 400;
    /** Ticks of nobody near, past which it withdraws. */
    public static final int EMPTY = 180 * 20;

    /**
     * Upper bound on scar blocks laid in one tick while the invasion is rising or open.
     */
    private static final int LAY_PER_TICK = 40;

    /**
     * Used in logs, in the client payload and in the tag on its mobs; it also offsets the
     * once-a-second check, so an invasion with id 3 does that work on ticks where the game time
     * mod 20 is 17.
     */
    private final int id;
    private final InvasionKind kind;
    private final BlockPos centre;
    /**
     * Passed to every ScarPattern.plan call for this invasion.
     */
    private final long seed;

    private State state;
    /**
     * Game time the current state began; age in tick is measured from here, and open and end reset
     * it.
     */
    private long since;
    /**
     * Game time the invasion was created; never reset, so dusk without a daylight cycle and age()
     * count from the very start.
     */
    private long began;
    /** Which phase it is in, 1 to 3; rises as the objectives lose health. */
    private int phase = 1;
    /**
     * Outcome set by end: true when every objective went down, false when it withdrew.
     */
    private boolean dealt;
    /**
     * Reason key given to end; it is appended to "withdrew_" to pick the message and is written to
     * the log.
     */
    private String why = "";

    /** Who it came for. */
    private final Set<UUID> sought = new LinkedHashSet<>();
    /**
     * Tracks presence and participation using REACH and TOOK_PART; it is counted each second and
     * supplies the reward list.
     */
    private final Participants party = new Participants(REACH, TOOK_PART);
    /** Who struck at it. */
    private final Set<UUID> struck = new HashSet<>();
    /** Players it has hit. */
    private final Set<UUID> hit = new HashSet<>();

    /** Objective health and max health, by entity. */
    private final Map<UUID, float[]> parts = new LinkedHashMap<>();
    /** Mobs it brought, with their cost against the cap. */
    private final Map<UUID, Integer> invaders = new LinkedHashMap<>();
    /** How many of each kin it has fielded. */
    private final Map<String, Integer> counted = new HashMap<>();

    /**
     * Not final because load replaces it with the saved scar.
     */
    private Scar scar = new Scar();
    /**
     * Ground radius. The rising handler, open and spreadTo raise it with Math.max; it drives scar
     * planning and is sent to clients.
     */
    private float radius;
    /**
     * Radius the scar was last planned for; -1 means it has never been planned, so the first plan
     * starts at the centre.
     */
    private float plannedFor = -1;
    /**
     * Game time of the next regular wave while open.
     */
    private long nextWave;
    /**
     * Last once-a-second check that found someone near; resolution compares it with EMPTY.
     */
    private long lastNear;
    /**
     * Count of players near, clamped to 1 to 5; it feeds cap() and the wave interval.
     */
    private int near = 1;
    /**
     * Cached result of rescale; it stays 1 until rescale runs, and on saves without a Scale entry.
     */
    private float scale = 1;

    private final Director director;
    /**
     * Not saved. It is created 20 ticks into the rise, or lazily by updateBar, and is dropped 40
     * ticks into the ending.
     */
    @Nullable private ServerBossEvent bar;

    /**
     * All three clocks start at now; load passes the saved Since here and then overwrites began
     * and lastNear.
     */
    Invasion(int id, InvasionKind kind, BlockPos centre, long seed, long now) {
        this.id = id;
        this.kind = kind;
        this.centre = centre.immutable();
        this.seed = seed;
        this.state = State.RISING;
        this.since = now;
        this.began = now;
        this.lastNear = now;
        this.director = Director.of(kind);
    }

    // --- Beginning ---------------------------------------------------------

    /** Bring it against a player. Null when no site can be found. */
    @Nullable
    public static Invasion begin(ServerLevel level, InvasionKind kind, ServerPlayer target) {
        // InvasionData supplies the next id and the seen records used to gather more sought
        // players.
        var data = InvasionData.get(level.getServer());
        var random = level.random;
        var at = Sites.find(level, target.blockPosition(), random);
        // With no site, nothing is registered and no id is drawn.
        if (at == null) return null;

        // A fresh seed is drawn here and saved, so later scar plans for this invasion reuse it.
        var invasion = new Invasion(data.nextId(), kind, at, random.nextLong(), level.getGameTime());
        invasion.sought.add(target.getUUID());
        // Players near the target who were sought by the same kind come for it too.
        for (var player : level.players()) {
            if (player == target) continue;
            // Squared distance, so only players within 64 blocks of the target qualify.
            if (player.distanceToSqr(target) > 64 * 64) continue;
            // Null when the player has no record; such players are not added.
            var seen = data.seenIfAny(player.getUUID());
            if (seen != null && seen.soughtBy() == kind) invasion.sought.add(player.getUUID());
        }
        // Registered before the arrival effects and the log line run.
        data.add(invasion);
        invasion.moment(level);
        BindingMod.LOGGER.info("[invasion] {} ({}) began for {} at {}",
            kind.key(), invasion.id, target.getGameProfile().getName(), at.toShortString());
        return invasion;
    }

    /** The arrival at the site: its sound, for those near too, and a burst of particles. */
    private void moment(ServerLevel level) {
        var at = middle();
        // A world sound at volume 8; the loop below also plays it directly at 0.7 to each
        // non-spectator within REACH.
        level.playSound(null, at.x, at.y, at.z, director.momentSound(), SoundSource.HOSTILE, 8, 1);
        for (var player : within(level, REACH)) {
            InvasionSounds.playTo(player, director.momentSound(), 0.7f, 1);
        }
        var light = new DustParticleOptions(kind.light(), 2);
        // 120 dust particles in the kind's colour, spread 2.5 by 0.8 by 2.5 blocks around a point
        // half a block above the middle.
        level.sendParticles(light, at.x, at.y + 0.5, at.z, 120, 2.5, 0.8, 2.5, 0.08);
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.2, at.z, 40, 2, 0.2, 2, 0.05);
        Notice.fulfilled(level, this);
    }

    // --- Ticking -----------------------------------------------------------

    public void tick(ServerLevel level) {
        var now = level.getGameTime();
        var age = now - since;

        // While rising or open the scar is re-planned as the radius grows, and InvasionData is
        // marked dirty only on ticks where lay reports blocks placed.
        if (state != State.ENDING) {
            growScar(level);
            if (scar.lay(level, LAY_PER_TICK) > 0) InvasionData.get(level.getServer()).setDirty();
        } else if (age >= 40 && !scar.empty()) {
            // The recede budget scales with what is left. For example, 900 scar entries give
            // 900/90+4 = 14 per tick; under 180 entries the result is clamped up to 6; from 10440
            // entries on it is capped at 120.
            int budget = Mth.clamp(scar.size() / 90 + 4, 6, 120);
            // Receded blocks go through InvasionData's leftovers, and the data is marked dirty
            // only when some were undone.
            if (scar.recede(level, budget, InvasionData.get(level.getServer()).leftovers()) > 0) {
                InvasionData.get(level.getServer()).setDirty();
            }
        }

        // State handlers run after the scar step, so a state change takes effect on the scar from
        // the next tick.
        switch (state) {
            case RISING -> rising(level, age);
            case OPEN -> opened(level, now, age);
            case ENDING -> ending(level, age);
        }

        if ((now + id) % 20 == 0) second(level, now);
    }

    private void rising(ServerLevel level, long age) {
        // The director's curve for the rise can only widen the ground, never shrink it.
        radius = Math.max(radius, director.radiusAt(age));
        // Runs on exactly one tick: those within REACH get the title and advancement trigger, and
        // every other player on the server gets a line naming the sought players.
        if (age == 20) {
            var heard = within(level, REACH);
            OldOneTitle.show(heard, kind.titleName(), kind.titleLine(), 20, 90, 30);
            for (var player : heard) ModTriggers.fire(player, "invasion_recognised");
            var who = names(level);
            for (var player : level.getServer().getPlayerList().getPlayers()) {
                if (heard.contains(player)) continue;
                player.displayClientMessage(Component.translatable("invasion.binding.far",
                        kind.which(), who)
                    .withStyle(kind.lineColour(), ChatFormatting.ITALIC), false);
            }
            bar(level);
        }
        director.rise(level, this, age);
        // RISE is 160 ticks, so the fight opens eight seconds after the rise began.
        if (age >= RISE) open(level);
    }

    private void open(ServerLevel level) {
        state = State.OPEN;
        // Age restarts from zero, so the director's open hook and the ending timer both count from
        // their own state's start.
        since = level.getGameTime();
        radius = Math.max(radius, director.firstRadius());
        // near is set before the first wave so that cap() reflects the party right away.
        near = Math.max(1, Math.min(5, party.near().size()));
        // The opening wave asks for half the cap, but at least 2: 2 kin with one player near (cap
        // 4), 4 with three (cap 8), 6 with five (cap 12).
        wave(level, Math.max(2, cap() / 2));
        nextWave = level.getGameTime() + interval(level.random);
        for (var player : within(level, REACH)) {
            player.displayClientMessage(kind.say("open"), false);
        }
        InvasionData.get(level.getServer()).setDirty();
    }

    private void opened(ServerLevel level, long now, long age) {
        director.open(level, this, age);
        // The timer is rescheduled even when nobody is near and no wave came, so skipped waves do
        // not pile up.
        if (now >= nextWave) {
            var fighting = party.near();
            // Three or more players near bring two kin per regular wave; fewer bring one.
            if (!fighting.isEmpty()) wave(level, near >= 3 ? 2 : 1);
            nextWave = now + interval(level.random);
        }
    }

    private void ending(ServerLevel level, long age) {
        // The bar is cleared once, 40 ticks in, and is not recreated because updateBar only
        // creates it while rising or open.
        if (age == 40 && bar != null) {
            bar.removeAllPlayers();
            bar = null;
        }
        // Removal needs both END ticks (220) since end and a fully receded scar; the final sync
        // carries radius -1 to clients.
        if (age >= END && scar.empty()) {
            InvasionData.get(level.getServer()).remove(this);
            sync(level, true);
            BindingMod.LOGGER.info("[invasion] {} ({}) is over ({})",
                kind.key(), id, dealt ? "dealt with" : "withdrew: " + why);
        }
    }

    private void second(ServerLevel level, long now) {
        party.count(level, middle(), 20);
        var fighting = party.near();
        // lastNear only moves forward when someone is near, so the EMPTY countdown runs through
        // every second with nobody present.
        if (!fighting.isEmpty()) lastNear = now;
        near = Math.max(1, Math.min(5, fighting.size()));

        // Drops invaders the level cannot return as living, including ones that are not loaded, so
        // they stop weighing on the cap until rejoin adds them back.
        invaders.keySet().removeIf(uuid -> {
            var entity = level.getEntity(uuid);
            return entity == null || !entity.isAlive();
        });

        // Parts that are not loaded keep their last stored health.
        for (var part : loadedParts(level)) partChanged(part);
        updateBar(level);
        sync(level, false);
        // An ending invasion still gets bar and client updates above, but no director, phase or
        // resolution work.
        if (state == State.ENDING) return;

        director.second(level, this);
        // Returns while rising, and also when the director's second hook has itself ended the
        // invasion.
        if (state != State.OPEN) return;

        int was = phase;
        float left = healthLeft();
        // Phase only rises. For example, 50% health left gives 2, 20% gives 3, and exactly 0.66
        // already gives 2.
        phase = Math.max(phase, left > 0.66f ? 1 : left > 0.33f ? 2 : 3);
        // A new phase brings a wave of half the cap and restarts the wave timer.
        if (phase > was) {
            director.newPhase(level, this, phase);
            wave(level, Math.max(2, cap() / 2));
            nextWave = now + interval(level.random);
        }

        // Resolution: dealt with once every objective is down; otherwise it withdraws on
        // peaceful difficulty, an open eye, dusk, or when nobody has been near for too long.
        if (allDown()) {
            end(level, true, "dealt");
        } else if (level.getDifficulty() == Difficulty.PEACEFUL) {
            end(level, false, "peace");
        } else if (OpenEye.isOpen(level)) {
            end(level, false, "eye");
        } else if (dusk(level, now)) {
            end(level, false, "dusk");
        } else if (now - lastNear > EMPTY) {
            end(level, false, "empty");
        }
    }

    private boolean dusk(ServerLevel level, long now) {
        // Without a daylight cycle, dusk means 12000 ticks since creation.
        if (!level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) return now - began > 12000;
        long time = level.getDayTime() % 24000;
        // Day time from 12000 to 23499 counts as dusk, so an invasion that opens inside that
        // window withdraws at its first check.
        return time >= 12000 && time < 23500;
    }

    // --- Its size ----------------------------------------------------------

    /** Plan the scar out to the current radius. Re-planned only when the radius has grown
     * enough since the last plan. */
    private void growScar(ServerLevel level) {
        // Nothing is planned until the ground has some radius.
        if (radius <= 0) return;
        if (plannedFor >= 0 && radius - plannedFor < 0.75f) return;
        // Each re-plan covers a band from just inside 80% of the last planned radius out to 1.2
        // times the new one plus 2. For example, a plan at 5 followed by radius 6 covers rings 3
        // to 10; the first plan starts at 0.
        int from = plannedFor < 0 ? 0 : Math.max(0, (int) (plannedFor * 0.8f) - 1);
        int to = (int) Math.ceil(radius * 1.2f) + 2;
        ScarPattern.plan(kind, scar, level, centre, from, to, radius, seed);
        plannedFor = radius;
    }

    /** Widen the ground to at least this far, up to the director's limit. */
    public void spreadTo(float r) {
        // The result is capped at the director's mostRadius.
        radius = Math.min(director.mostRadius(), Math.max(radius, r));
    }

    /** The fielding cap, scaled by who is near: more of you, more of it. */
    public int cap() {
        // Grows by 2 per extra player: 4 alone, 8 with three near, 12 with five.
        return Math.min(12, 4 + 2 * (near - 1));
    }

    private int interval(RandomSource random) {
        // Base gap of 300 ticks, less 40 per phase past the first and 15 per extra player near. A
        // random -60 to +60 is added, with a floor of 140. Phase 1 alone gives 240 to 360; phase 3
        // with five near gives base 160, that is 100 to 220, raised to 140 to 220.
        int base = 300 - 40 * (phase - 1) - 15 * (near - 1);
        return Math.max(140, base - 60 + random.nextInt(121));
    }

    private int aliveCost() {
        // Sums the recorded cost of every tracked invader, including ones not yet pruned by the
        // once-a-second check.
        int total = 0;
        for (int cost : invaders.values()) total += cost;
        return total;
    }

    /** Bring up to {@code count} kin, never past the cap. */
    public void wave(ServerLevel level, int count) {
        // Peaceful difficulty fields nothing, even when the director or forcePhase asks.
        if (level.getDifficulty() == Difficulty.PEACEFUL) return;
        int spent = aliveCost();
        var random = level.random;
        for (int i = 0; i < count; i++) {
            // The cap is checked before each kin using the running spend, so the loop stops once
            // earlier kin in this wave have filled it.
            if (spent >= cap()) return;
            var kin = InvasionKin.pick(kind, phase, counted, random, InvasionCommand.standIns());
            // No kin available ends the wave. A missing or unloaded spawn point, or a failed
            // bring, skips just that slot, so fewer than count may come.
            if (kin == null) return;
            var at = director.comeFrom(level, this, kin, random);
            if (at == null || !level.isLoaded(BlockPos.containing(at))) continue;

            var prey = nearestPlayer(level, at);
            // Faces the nearest eligible player within 96 blocks. For example, prey due +x gives
            // atan2 = 0 and yaw -90, which faces +x; with no prey the yaw is random.
            float yaw = prey == null
                ? random.nextFloat() * 360
                : (float) (Mth.atan2(prey.getZ() - at.z, prey.getX() - at.x) * Mth.RAD_TO_DEG) - 90;
            var mob = InvasionKin.bring(level, id, kin, at, yaw, prey);
            if (mob == null) continue;
            invaders.put(mob.getUUID(), kin.cost());
            // Tallied by kin id; InvasionKin.pick reads these tallies, and they are saved under
            // Counted.
            counted.merge(kin.id(), 1, Integer::sum);
            spent += kin.cost();
            director.cameThrough(level, this, mob, kin);
        }
    }

    /**
     * Count a mob that was not fielded by a wave as one of this invasion's: it is tagged with
     * the invasion, kept loaded, and weighs against the cap at the given cost.
     */
    public void adopt(Mob mob, int cost) {
        // Stores the invasion id and cost on the mob, where InvasionKin.invasionOf and end's sweep
        // can find it later.
        mob.getPersistentData().putInt("binding_invasion", id);
        mob.getPersistentData().putInt("binding_invasion_cost", cost);
        mob.setPersistenceRequired();
        invaders.put(mob.getUUID(), cost);
    }

    public void rejoin(Mob mob) {
        // Ignored while ending, so mobs that load after end stay out of the cleared invader map.
        if (state == State.ENDING) return;
        invaders.put(mob.getUUID(), InvasionKin.costOf(mob));
    }

    // --- Parts -------------------------------------------------------------

    public void addPart(ObjectiveEntity part) {
        // Health and max are a snapshot; partChanged and the once-a-second check refresh them.
        parts.put(part.getUUID(), new float[] {part.health(), part.maxHealth()});
    }

    public void partChanged(ObjectiveEntity part) {
        // The local shadows the state field. Parts not added via addPart leave the map alone, but
        // the bar is still refreshed.
        var state = parts.get(part.getUUID());
        if (state != null) {
            state[0] = part.health();
            state[1] = part.maxHealth();
        }
        if (bar != null) bar.setProgress(Mth.clamp(healthLeft(), 0, 1));
    }

    public float healthLeft() {
        float current = 0, max = 0;
        for (var part : parts.values()) {
            // Negative health counts as 0 while max is summed in full. For example, parts at
            // 30/100 and -5/50 give 30/150 = 0.2.
            current += Math.max(0, part[0]);
            max += part[1];
        }
        // With no parts, or no max health, this reports full health.
        return max <= 0 ? 1 : current / max;
    }

    private boolean allDown() {
        // No parts means never all down, so such an invasion can only end by withdrawal or by an
        // explicit end call.
        if (parts.isEmpty()) return false;
        for (var part : parts.values()) {
            if (part[0] > 0) return false;
        }
        return true;
    }

    public List<ObjectiveEntity> loadedParts(ServerLevel level) {
        var out = new ArrayList<ObjectiveEntity>();
        for (var uuid : parts.keySet()) {
            // Only parts the level can return and that are not removed.
            if (level.getEntity(uuid) instanceof ObjectiveEntity part && !part.isRemoved()) out.add(part);
        }
        return out;
    }

    /** The whole fight grows with the party: +0.4 per extra player, ±25% on difficulty. */
    public float scale() {
        return scale;
    }

    public float rescale(ServerLevel level) {
        // Counts non-spectators within 48 blocks, clamped to 1 to 5. For example, three players on
        // hard give (1 + 0.8) × 1.25 = 2.25.
        int n = Math.max(1, Math.min(5, within(level, 48).size()));
        float diff = switch (level.getDifficulty()) {
            case PEACEFUL, EASY -> 0.75f;
            case NORMAL -> 1f;
            case HARD -> 1.25f;
        };
        scale = (1 + 0.4f * (n - 1)) * diff;
        return scale;
    }

    public void struckBy(ServerPlayer player) {
        // Recorded both for the reward bonus and in the party tracker.
        struck.add(player.getUUID());
        party.hurtBy(player);
    }

    public void hitPlayer(ServerPlayer player) {
        // Checked only by the Mire reward, which needs a striker never hit.
        hit.add(player.getUUID());
    }

    // --- Ending ------------------------------------------------------------

    public void end(ServerLevel level, boolean dealt, String why) {
        // A second end call does nothing, so the first outcome and reason stand.
        if (state == State.ENDING) return;
        this.dealt = dealt;
        this.why = why;
        this.state = State.ENDING;
        // Restarting since makes the ending's 40-tick and END timers count from here.
        this.since = level.getGameTime();
        scar.stopSpreading();
        for (var part : loadedParts(level)) part.finish(level, dealt);
        // Tracked invaders are faded and the map cleared before the sweep below, which looks 128
        // blocks out horizontally and 64 vertically from the centre.
        for (var uuid : invaders.keySet()) {
            var entity = level.getEntity(uuid);
            if (entity != null && entity.isAlive()) fade(level, entity);
        }
        invaders.clear();
        for (var mob : level.getEntitiesOfClass(Mob.class,
                new AABB(centre).inflate(128, 64, 128),
                m -> m.isAlive() && InvasionKin.invasionOf(m) == id)) {
            fade(level, mob); // anything else still tagged with this invasion goes too
        }
        // The director hears of the end after the mobs are gone and before rewards and messages.
        director.end(level, this, dealt);

        var at = middle();
        var heard = within(level, REACH);
        if (dealt) {
            level.playSound(null, at.x, at.y, at.z, InvasionSounds.RECEDE.get(),
                SoundSource.HOSTILE, 5, 1);
            for (var player : heard) player.displayClientMessage(kind.say("dealt"), false);
            reward(level);
        } else {
            level.playSound(null, at.x, at.y, at.z, InvasionSounds.WITHDRAW.get(),
                SoundSource.HOSTILE, 5, 1);
            // The message key is "withdrew_" followed by the reason, one of peace, eye, dusk or
            // empty from the once-a-second check.
            for (var player : heard) player.displayClientMessage(kind.say("withdrew_" + why), false);
        }
        // Empties the bar at once; it is removed 40 ticks later.
        if (bar != null) bar.setProgress(0);
        Notice.after(level, this, dealt);
        InvasionData.get(level.getServer()).setDirty();
    }

    public void fade(ServerLevel level, Entity entity) {
        var at = entity.getBoundingBox().getCenter();
        var light = new DustParticleOptions(kind.light(), 1.4f);
        // Particle spread scales with the entity's bounding box.
        level.sendParticles(light, at.x, at.y, at.z, 20,
            entity.getBbWidth() * 0.4, entity.getBbHeight() * 0.4, entity.getBbWidth() * 0.4, 0.02);
        level.sendParticles(director.fadeParticle(), at.x, at.y, at.z, 16,
            entity.getBbWidth() * 0.4, entity.getBbHeight() * 0.4, entity.getBbWidth() * 0.4, 0.1);
        // discard removes the entity without a death, so no death drops or death events come from
        // a fade.
        entity.discard();
    }

    private void reward(ServerLevel level) {
        var server = level.getServer();
        var data = InvasionData.get(server);
        // Rewards go to everyone the party tracker counts plus anyone who struck the invasion, in
        // that order, each once.
        var who = new LinkedHashSet<>(party.all());
        who.addAll(struck);
        for (var uuid : who) {
            // 60 experience, or 90 for one who struck it.
            int xp = 60 + (struck.contains(uuid) ? 30 : 0);
            var seen = data.seen(uuid);
            // Each player's per-kind tally rises; all becomes true only when every kind's tally is
            // above zero.
            seen.dealt[kind.ordinal()]++;
            boolean all = true;
            for (int n : seen.dealt) all &= n > 0;

            var player = server.getPlayerList().getPlayer(uuid);
            var events = new ArrayList<>(List.of(kind.event()));
            if (all) events.add("invasion_all_four");
            // The Mire: struck it without ever being hit by it.
            if (kind == InvasionKind.MIRE && !hit.contains(uuid) && struck.contains(uuid)) {
                events.add("invasion_unheard");
            }

            if (player != null && !player.isDeadOrDying()) {
                for (var stack : things(level, player)) OldOneRewards.give(player, stack);
                player.giveExperiencePoints(xp);
                for (var event : events) ModTriggers.fire(player, event);
            } else {
                // Offline or dead: leave the reward in the record for later.
                var left = new CompoundTag();
                // An online but dead player has items rolled now and stored. An offline player,
                // with no player to roll for, gets only the loot table id under rolls.
                if (player != null) {
                    var items = new ListTag();
                    for (var stack : things(level, player)) {
                        // Empty stacks are left out of the stored items.
                        if (!stack.isEmpty()) items.add(stack.save(server.registryAccess()));
                    }
                    left.put("items", items);
                } else {
                    var rolls = new ListTag();
                    rolls.add(StringTag.valueOf(kind.loot().toString()));
                    left.put("rolls", rolls);
                }
                var ev = new ListTag();
                for (var event : events) ev.add(StringTag.valueOf(event));
                left.put("events", ev);
                left.putInt("xp", xp);
                OldOneRecord.get(server).leaveFor(uuid, left);
            }
        }
        data.setDirty();
    }

    /** The kind's loot roll, plus, for a player who has beaten this kind's founder, one or two
     * of the first item from that founder's spoils. */
    private List<ItemStack> things(ServerLevel level, ServerPlayer player) {
        // The kind's loot table is rolled for this player; the copied list can take the extra bit.
        var list = new ArrayList<>(OldOneRewards.roll(player, kind.loot()));
        if (beaten(level.getServer(), player.getUUID())) {
            for (var stack : OldOneRewards.roll(player, kind.one().spoils())) {
                var bit = stack.copy();
                // For example, a first stack of 5 is cut to 1 or 2, while a stack of 1 stays at 1;
                // the loop then breaks.
                bit.setCount(Math.min(bit.getCount(), 1 + level.random.nextInt(2)));
                list.add(bit);
                break;
            }
        }
        return list;
    }

    /** Has this player beaten the founder behind this kind? For the Whorl, any phase won
     * counts; elsewhere, the win itself. */
    private boolean beaten(MinecraftServer server, UUID player) {
        // For the Whorl, OldestFights must report a phase number above zero.
        if (kind == InvasionKind.WHORL) return OldestFights.phaseWon(server, player) > 0;
        return OldOneRecord.get(server).hasWon(player, kind.one());
    }

    // --- Its bar -----------------------------------------------------------

    private void bar(ServerLevel level) {
        // Does nothing if a bar exists; otherwise it makes a ten-notch bar at full, without
        // darkening, and fills it through updateBar.
        if (bar != null) return;
        bar = new ServerBossEvent(kind.objectiveName().withStyle(kind.nameColour()),
            kind.barColour(), BossEvent.BossBarOverlay.NOTCHED_10);
        bar.setDarkenScreen(false);
        bar.setProgress(1);
        updateBar(level);
    }

    private void updateBar(ServerLevel level) {
        if (bar == null) {
            // Lazily creates the bar while open, or rising past 20 ticks, which covers invasions
            // loaded from a save where the bar was never stored.
            if (state == State.OPEN || state == State.RISING && level.getGameTime() - since >= 20) {
                bar(level);
            }
            if (bar == null) return;
        }
        var at = middle();
        // Iterates over a copy, since removePlayer changes the bar's player set.
        for (var player : List.copyOf(bar.getPlayers())) {
            // Players leave the bar when removed, in another level, or beyond 96 blocks of the
            // middle; spectators within range are added below, unlike in within().
            if (player.isRemoved() || player.level() != level || player.position().distanceToSqr(at) > 96 * 96) {
                bar.removePlayer(player);
            }
        }
        for (var player : level.players()) {
            if (player.position().distanceToSqr(at) <= 96 * 96 && !bar.getPlayers().contains(player)) {
                bar.addPlayer(player);
            }
        }
        // An ending invasion always shows an empty bar.
        bar.setProgress(state == State.ENDING ? 0 : Mth.clamp(healthLeft(), 0, 1));
    }

    public void dropBar(@Nullable ServerPlayer only) {
        if (bar == null) return;
        // Null clears everyone; otherwise only that player.
        if (only == null) bar.removeAllPlayers();
        else bar.removePlayer(only);
    }

    private void sync(ServerLevel level, boolean gone) {
        // Radius -1 tells clients it is gone; ticks since the state began are clamped to int
        // range.
        var packet = new InvasionPayload(id, (byte) kind.ordinal(), centre,
            gone ? -1 : radius, (byte) state.ordinal(), (byte) phase,
            (int) Math.min(Integer.MAX_VALUE, level.getGameTime() - since));
        var at = middle();
        for (var player : level.players()) {
            // Sent to players within 176 blocks of the middle, wider than the bar's range, so
            // clients see it before they reach it.
            if (player.position().distanceToSqr(at) < 176 * 176) {
                PacketDistributor.sendToPlayer(player, packet);
            }
        }
    }

    // --- Queries -----------------------------------------------------------

    public List<ServerPlayer> within(ServerLevel level, double reach) {
        var out = new ArrayList<ServerPlayer>();
        var at = middle();
        for (var player : level.players()) {
            if (player.isSpectator()) continue;
            // Inclusive at exactly reach; spectators are never counted.
            if (player.position().distanceToSqr(at) <= reach * reach) out.add(player);
        }
        return out;
    }

    @Nullable
    public ServerPlayer nearestPlayer(ServerLevel level, Vec3 around) {
        // Nearest eligible player within 96 blocks.
        ServerPlayer best = null;
        // Starting at 96 squared means only players strictly within 96 blocks, and eligible by
        // Participants, can be chosen.
        double bestd = 96.0 * 96.0;
        for (var player : level.players()) {
            if (!Participants.eligible(player)) continue;
            double d = player.distanceToSqr(around);
            if (d < bestd) {
                bestd = d;
                best = player;
            }
        }
        return best;
    }

    private Component names(ServerLevel level) {
        var list = new ArrayList<String>();
        // Only sought players currently online are named, joined with " & "; with none online the
        // line reads "someone".
        for (var uuid : sought) {
            var player = level.getServer().getPlayerList().getPlayer(uuid);
            if (player != null) list.add(player.getGameProfile().getName());
        }
        return Component.literal(list.isEmpty() ? "someone" : String.join(" & ", list));
    }

    // --- Accessors ---------------------------------------------------------

    public int id() {
        return id;
    }

    public InvasionKind kind() {
        return kind;
    }

    public BlockPos centre() {
        return centre;
    }

    public Vec3 middle() {
        // The bottom centre of the centre block, at x+0.5, y, z+0.5.
        return Vec3.atBottomCenterOf(centre);
    }

    public long seed() {
        return seed;
    }

    public State state() {
        return state;
    }

    public int phase() {
        return phase;
    }

    public float radius() {
        return radius;
    }

    public Scar scar() {
        return scar;
    }

    public Set<UUID> sought() {
        return sought;
    }

    public Participants party() {
        return party;
    }

    public int near() {
        return near;
    }

    public boolean dealt() {
        return dealt;
    }

    public Director director() {
        return director;
    }

    public long age(ServerLevel level) {
        // Counts from creation, not from the current state.
        return level.getGameTime() - began;
    }

    /** Set the phase by hand; raising it starts the new phase with a wave. */
    public void forcePhase(ServerLevel level, int to) {
        // Raising runs the director's phase hook and a wave but leaves the wave timer as it was;
        // lowering only clamps to 1 to 3. The once-a-second check may raise the phase again when
        // health calls for it.
        if (to > phase) {
            phase = to;
            director.newPhase(level, this, phase);
            wave(level, Math.max(2, cap() / 2));
        } else {
            phase = Mth.clamp(to, 1, 3);
        }
    }

    public String describe(ServerLevel level) {
        // One status line for commands. Time is given in seconds since the current state began,
        // and health is a percentage.
        var out = new StringBuilder()
            .append(String.format("#%d %s at %s: %s %ds, phase %d, %d near (cap %d, alive cost %d), "
                    + "health %.0f%%, ground r %.1f (%d laid, %d to lay)",
                id, kind.key(), centre.toShortString(), state, (level.getGameTime() - since) / 20,
                phase, near, cap(), aliveCost(), healthLeft() * 100, radius, scar.size(), scar.pending()));
        for (var part : parts.entrySet()) {
            var entity = level.getEntity(part.getKey());
            // Parts that are not loaded show as "(away)" with their stored health; loaded ones add
            // their own state.
            out.append(String.format(" | %s%s %.0f/%.0f",
                entity == null ? "(away)" : entity.getType().toShortString(),
                entity instanceof ObjectiveEntity e ? " s" + e.state() : "",
                part.getValue()[0], part.getValue()[1]));
        }
        return out.append(" | came: ").append(counted).toString();
    }

    // --- Saving ------------------------------------------------------------

    CompoundTag save() {
        // near and the bar are not saved: near is recomputed each second and the bar is rebuilt by
        // updateBar.
        var tag = new CompoundTag();
        tag.putInt("Id", id);
        tag.putString("Kind", kind.key());
        tag.put("Centre", NbtUtils.writeBlockPos(centre));
        tag.putLong("Seed", seed);
        tag.putString("State", state.name());
        tag.putLong("Since", since);
        tag.putLong("Began", began);
        tag.putInt("Phase", phase);
        tag.putBoolean("Dealt", dealt);
        tag.putString("Why", why);

        var list = new ListTag();
        // UUIDs are written as int arrays, which is the element type load reads back.
        for (var uuid : sought) list.add(NbtUtils.createUUID(uuid));
        tag.put("Sought", list);
        tag.put("Party", party.save());

        var hits = new ListTag();
        for (var uuid : struck) hits.add(NbtUtils.createUUID(uuid));
        tag.put("Struck", hits);
        var found = new ListTag();
        for (var uuid : hit) found.add(NbtUtils.createUUID(uuid));
        tag.put("Hit", found);

        var partList = new ListTag();
        for (var part : parts.entrySet()) {
            var p = new CompoundTag();
            p.putUUID("Id", part.getKey());
            p.putFloat("Health", part.getValue()[0]);
            p.putFloat("Max", part.getValue()[1]);
            partList.add(p);
        }
        tag.put("Parts", partList);

        var inv = new ListTag();
        for (var entry : invaders.entrySet()) {
            var p = new CompoundTag();
            p.putUUID("Id", entry.getKey());
            p.putInt("Cost", entry.getValue());
            inv.add(p);
        }
        tag.put("Invaders", inv);
        var came = new CompoundTag();
        counted.forEach(came::putInt);
        tag.put("Counted", came);
        tag.put("Scar", scar.save());
        tag.putFloat("Radius", radius);
        // Saved so a reload does not re-plan the scar from the centre.
        tag.putFloat("PlannedFor", plannedFor);
        tag.putLong("NextWave", nextWave);
        tag.putLong("LastNear", lastNear);
        tag.putFloat("Scale", scale);
        tag.put("Director", director.save());
        return tag;
    }

    @Nullable
    static Invasion load(CompoundTag tag, HolderGetter<Block> blocks) {
        // An unknown kind or a missing centre makes load return null instead of an invasion.
        var kind = InvasionKind.byKey(tag.getString("Kind"));
        if (kind == null) return null;
        var centre = NbtUtils.readBlockPos(tag, "Centre").orElse(null);
        if (centre == null) return null;

        // Since is passed as the constructor's now, which restores since; began and lastNear are
        // overwritten below.
        var invasion = new Invasion(tag.getInt("Id"), kind, centre, tag.getLong("Seed"), tag.getLong("Since"));
        try {
            invasion.state = State.valueOf(tag.getString("State"));
        } catch (IllegalArgumentException e) {
            // An unrecognised state name resumes as open.
            invasion.state = State.OPEN;
        }
        invasion.began = tag.getLong("Began");
        // Out-of-range phases from a tag are clamped to 1 to 3.
        invasion.phase = Mth.clamp(tag.getInt("Phase"), 1, 3);
        invasion.dealt = tag.getBoolean("Dealt");
        invasion.why = tag.getString("Why");

        for (var entry : tag.getList("Sought", Tag.TAG_INT_ARRAY)) invasion.sought.add(NbtUtils.loadUUID(entry));
        invasion.party.load(tag.getCompound("Party"));
        for (var entry : tag.getList("Struck", Tag.TAG_INT_ARRAY)) invasion.struck.add(NbtUtils.loadUUID(entry));
        for (var entry : tag.getList("Hit", Tag.TAG_INT_ARRAY)) invasion.hit.add(NbtUtils.loadUUID(entry));

        for (var entry : tag.getList("Parts", Tag.TAG_COMPOUND)) {
            var part = (CompoundTag) entry;
            // Parts and invaders without an Id entry are skipped.
            if (part.hasUUID("Id")) {
                invasion.parts.put(part.getUUID("Id"), new float[] {part.getFloat("Health"), part.getFloat("Max")});
            }
        }
        for (var entry : tag.getList("Invaders", Tag.TAG_COMPOUND)) {
            var p = (CompoundTag) entry;
            if (p.hasUUID("Id")) invasion.invaders.put(p.getUUID("Id"), p.getInt("Cost"));
        }
        var came = tag.getCompound("Counted");
        for (var key : came.getAllKeys()) invasion.counted.put(key, came.getInt(key));

        invasion.scar = Scar.load(tag.getCompound("Scar"), blocks);
        invasion.radius = tag.getFloat("Radius");
        // A tag without PlannedFor re-plans the scar from the centre; one without Scale starts at
        // 1.
        invasion.plannedFor = tag.contains("PlannedFor") ? tag.getFloat("PlannedFor") : -1;
        invasion.nextWave = tag.getLong("NextWave");
        invasion.lastNear = tag.getLong("LastNear");
        invasion.scale = tag.contains("Scale") ? tag.getFloat("Scale") : 1;
        // The director restores its own state last, after every shared field is in place.
        invasion.director.load(tag.getCompound("Director"));
        return invasion;
    }
}
