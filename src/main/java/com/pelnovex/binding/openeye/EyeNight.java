package com.pelnovex.binding.openeye;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.oldone.OldOneTitle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The state of an Open Eye night. One of these exists per save (overworld data storage).
 *
 * <p>The sky opens either by the nightly roll after sunset, or on demand through {@link #begin}. Opened on demand
 * outside the night hours, the day time is first turned forward to nightfall.
 *
 * <p>It closes at dawn, when the daylight cycle is off and the night has run long enough, or early through
 * {@link #end}. Opening and closing are both eased over time rather than instant.
 */
public final class EyeNight extends SavedData {
    private static final String NAME = "binding_open_eye";

    /** The first day the nightly roll may open the sky. */
    public static final long FIRST_DAY = 7;

    static final long ROLL_AT = 12_500;
    static final long ROLL_WINDOW = 1_000;
    static final long DAWN = 23_000;
    /** How long a night may run while the daylight cycle is off. */
    static final long LONGEST = 12_500;
    static final int NIGHT_OPENING = 1_200;
    static final int CALLED_OPENING = 100;
    /** Ticks a turn toward nightfall takes. */
    static final int TURN = 110;
    static final int DAWN_CLOSING = 400;
    static final int QUICK_CLOSING = 60;
    /** The time of day a sky opened outside the night hours is turned to. */
    static final long NIGHTFALL = 13_800;
    /** How long after the opening a joining player still counts as present. */
    private static final long GRACE = 1_200;

    /** Whether the sky is open, including while it is closing. */
    boolean open;
    /** What opened the sky; picks the subtitle shown when it opens. */
    OpenEye.Cause cause = OpenEye.Cause.NIGHT;
    /** {@code level.getGameTime()} when the opening began. */
    long openedAt;
    /** Ticks from {@link #openedAt} until the sky has fully opened. */
    int openTicks = NIGHT_OPENING;
    /** The game time the closing began, or negative while not closing. */
    long closingAt = -1;
    /** Ticks from {@link #closingAt} until the sky has fully closed. */
    int closeTicks = DAWN_CLOSING;
    /** A bearing in degrees, picked at random each time the sky opens. */
    float bearing;
    /** The day time being turned toward, or negative when not turning. */
    long turnTarget = -1;
    /** Day-time ticks advanced per game tick while turning. */
    float turnRate;
    /** The day time per tick to restore once the turn is over. */
    float turnBefore = -1f;
    /** Whether the turn sets the day time directly, because the daylight cycle is off. */
    boolean turnByHand;

    /** The player being gazed at, or {@code null}. */
    @Nullable UUID gazeOn;
    long gazeStart;
    long gazeUntil;
    /** When the Eye next turns its gaze. */
    long nextGazeAt;
    boolean gazeHeld;

    /** The last player gazed at this night. */
    @Nullable UUID lastGazed;

    /** Where the Eye is focused, or {@code null}. */
    @Nullable Vec3 focus;
    long focusStart;
    int focusTicks;

    /** The day the nightly roll last ran, so it runs once a night. */
    long lastRollDay = -1;
    /** The day of the last night the sky opened; the roll skips the night right after it. */
    long lastEyeDay = -100;
    /** How many nights the sky has opened on this world. */
    int nights;
    /** Open on the next roll whatever the chance says. */
    boolean forceTonight;

    /** Players who were there when the sky opened. */
    final Set<UUID> present = new HashSet<>();
    /** Present players who died while it was open. */
    final Set<UUID> fallen = new HashSet<>();
    /** How many marches there have been this night. */
    int marches;
    /** Per player, when tears may next fall on them. */
    final Map<UUID, Long> nextTear = new HashMap<>();
    /** Per player, when the next march may come for them. */
    final Map<UUID, Long> nextMarch = new HashMap<>();

    /** The state for this save, created if there is none yet. */
    public static EyeNight get(ServerLevel level) {
        // Kept on the overworld whatever level is passed, so every dimension shares one night.
        ServerLevel overworld = level.getServer().overworld();
        SavedData.Factory<EyeNight> factory = new SavedData.Factory<>(EyeNight::new, EyeNight::load);
        return overworld.getDataStorage().computeIfAbsent(factory, NAME);
    }

    public boolean isOpen() {
        // The sky counts as open only until the closing begins; open stays true through the
        // closing so openness can fade out.
        return open && closingAt < 0;
    }

    /**
     * How open the sky looks, {@code 0} shut to {@code 1} full. Eased from elapsed game-time rather than stored,
     * so it is smooth across the whole opening and correct for anyone who was away when it began.
     */
    public float openness(long now) {
        if (!open) return 0;
        // Math.max(1, ...) keeps a zero length from dividing by zero. Halfway through a 1200-tick
        // opening, t is 0.5 and the sky looks half open.
        float k = smooth((float) (now - openedAt) / Math.max(1, openTicks));
        if (closingAt >= 0) {
            // The closing runs from where the opening got to, so a sky closed early never snaps fully open.
            k *= 1f - smooth((float) (now - closingAt) / Math.max(1, closeTicks));
        }
        return k;
    }

    /** The sky is open, not turning, and the opening has played out. */
    boolean awake(long now) {
        return isOpen() && turnTarget < 0 && now >= openedAt + openTicks;
    }

    private static float smooth(float t) {
        t = Math.max(0, Math.min(1, t));
        // A smoothstep curve, flat at both ends: t = 0.25 gives 0.0625 × 2.5 ≈ 0.156. Time outside
        // the span is clamped, so an openedAt still in the future reads as 0.
        return t * t * (3 - 2 * t);
    }

    // --- the night ---

    void tick(ServerLevel level) {
        long now = level.getGameTime();
        long dayTime = level.getDayTime();
        // With dayTime 60_500, day is 2 and into is 12_500, the first tick of the roll window.
        long day = dayTime / 24_000L;
        long into = dayTime % 24_000L;

        if (!open) {
            // The nightly roll: once per day, in the window after sunset.
            if (into >= ROLL_AT && into < ROLL_AT + ROLL_WINDOW && lastRollDay != day) {
                // Marked before rolling, so a failed roll is not tried again on later ticks of the
                // same window.
                lastRollDay = day;
                setDirty();
                if (rolls(level, day)) {
                    open(level, OpenEye.Cause.NIGHT, true);
                }
            }
            return;
        }

        if (turnTarget >= 0) {
            turn(level);
            // A turn that has run past its time is finished where it stands.
            if (turnTarget >= 0 && now > openedAt + TURN) {
                // The opening starts 55 ticks into the turn, so this fires 165 ticks after begin
                // if the day time never reached its target.
                finishTurn(level);
            }
            // Read again because the turn moved the day time, and the dawn check below must see
            // where it landed.
            into = level.getDayTime() % 24_000L;
        }

        // Closing: nothing else happens until it is done.
        if (closingAt >= 0) {
            if (now >= closingAt + closeTicks) shut(level);
            return;
        }

        // Dawn ends it. With the daylight cycle off, dawn never comes, so the night ends once it has run long enough.
        boolean morning = into >= DAWN || into < 12_000L;
        boolean slept = !level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT);
        // No close while turning, since the day time still reads as morning until the turn ends.
        // The 200-tick floor means no sky closes right after opening.
        if (turnTarget < 0 && now - openedAt > 200 && (morning || (slept && now - openedAt > LONGEST))) {
            close(level, true);
            return;
        }

        EyeGaze.tick(level, this, now);
        // Tears run on ticks where now % 20 is 0 and marches where it is 5, so the two never share
        // a tick.
        if (now % 20 == 0) EyeTears.tick(level, this, now);
        if (now % 20 == 5) EyeMarch.tick(level, this, now);
    }

    /** Whether tonight's roll opens the sky: forced, or by the chance game rule from {@link #FIRST_DAY} on. */
    private boolean rolls(ServerLevel level, long day) {
        if (forceTonight) {
            forceTonight = false;
            return true;
        }
        int chance = level.getGameRules().getInt(OpenEyeSetup.CHANCE);
        // Never two nights in a row.
        return day >= FIRST_DAY && lastEyeDay != day - 1 && chance > 0 && level.random.nextInt(chance) == 0;
    }

    /** Opens the sky outside the nightly roll. */
    boolean begin(ServerLevel level, OpenEye.Cause cause) {
        return open(level, cause, false);
    }

    private boolean open(ServerLevel level, OpenEye.Cause cause, boolean natural) {
        // A sky that is closing is not open here, so opening again during a closing restarts it;
        // closingAt is reset below.
        if (isOpen()) return false;
        long now = level.getGameTime();
        long dayTime = level.getDayTime();
        long into = dayTime % 24_000L;

        open = true;
        this.cause = cause;
        closingAt = -1;
        bearing = level.random.nextFloat() * 360f;
        gazeOn = null;
        lastGazed = null;
        focus = null;
        marches = 0;
        present.clear();
        fallen.clear();
        nextTear.clear();
        nextMarch.clear();

        // The night this opening belongs to.
        long owed = dayTime;
        if (natural) {
            // The nightly roll: open slowly, right away.
            openedAt = now;
            openTicks = NIGHT_OPENING;
        } else if (into >= 13_000L && into < 21_000L) {
            // Already night: open at once.
            openedAt = now;
            openTicks = CALLED_OPENING;
        } else {
            // Otherwise turn the day time forward to the next nightfall first.
            long retire = dayTime / 24_000L * 24_000L + NIGHTFALL;
            if (retire <= dayTime) retire += 24_000L;
            startTurn(level, retire);
            owed = retire;
            // Half the 110-tick turn, so the opening begins while the sky is still darkening.
            openedAt = now + 55;
            openTicks = CALLED_OPENING;
        }

        // The first gaze comes 600 to 1199 ticks after the opening has played out.
        nextGazeAt = openedAt + openTicks + 600 + level.random.nextInt(600);
        // Taken from the night the opening lands on, not the day it was called. Setting
        // lastRollDay too keeps the nightly roll from opening that same night again.
        lastEyeDay = owed / 24_000L;
        lastRollDay = lastEyeDay;
        nights++;
        setDirty();

        announce(level);
        sync(level);
        return true;
    }

    /** Everyone is warned, everyone hears it, and anyone not spectating is marked as present. */
    private void announce(ServerLevel level) {
        Component note = Component.translatable("message.binding.open_eye.opens")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC);
        Component title = Component.translatable("title.binding.open_eye").withStyle(ChatFormatting.GOLD);
        Component sub = Component.translatable(cause == OpenEye.Cause.RITE
                        ? "title.binding.open_eye.rite" : "title.binding.open_eye.line")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        List<ServerPlayer> all = level.players();
        for (ServerPlayer player : all) {
            hear(player, OpenEyeSounds.OPEN.get(), 1f, 1f);
            player.sendSystemMessage(note);
            // Sleepers are woken, so sleeping cannot pass the night.
            if (player.isSleeping()) player.stopSleepInBed(true, true);
            if (!player.isSpectator()) {
                present.add(player.getUUID());
                ModTriggers.fire(player, "open_eye_seen");
            }
        }
        // Also shown as a title on screen.
        OldOneTitle.show(all, title, sub, 20, 80, 40);
    }

    /** Plays a sound to one player only. */
    static void hear(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.playNotifySound(sound, SoundSource.AMBIENT, volume, pitch);
    }

    private void startTurn(ServerLevel level, long target) {
        long now = level.getDayTime();
        long span = target - now;
        turnTarget = target;
        // From into 2_000 to 13_800 the span is 11_800, about 107.3 day-time ticks per game tick.
        // Never below 1.
        turnRate = Math.max(1f, span / (float) TURN);
        // With the daylight cycle on, speed it up for the turn; otherwise the day time is set by hand each tick.
        turnByHand = !level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT);
        if (!turnByHand) {
            // Saved so finishTurn or turn can put the speed back.
            turnBefore = level.getDayTimePerTick();
            level.setDayTimePerTick(turnRate);
        }
    }

    private void turn(ServerLevel level) {
        if (!turnByHand && !level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            // The daylight cycle was switched off mid-turn: restore the rate and carry on by hand.
            level.setDayTimePerTick(turnBefore == 0 ? -1f : turnBefore);
            turnByHand = true;
            setDirty();
        }
        long now = level.getDayTime();
        if (turnByHand) {
            // By hand the time moves ceil(turnRate) per tick, never past the target.
            now = Math.min(turnTarget, now + (long) Math.ceil(turnRate));
            level.setDayTime(now);
            level.getServer().forceTimeSynchronization();
        }
        // Finished within one step of the target, so the last step lands exactly on it instead of
        // stepping past it.
        if (now >= turnTarget - (long) Math.ceil(turnRate)) finishTurn(level);
    }

    private void finishTurn(ServerLevel level) {
        // Safe to call when no turn is running; close calls it unconditionally.
        if (turnTarget < 0) return;
        level.setDayTime(turnTarget);
        if (!turnByHand) {
            level.setDayTimePerTick(turnBefore == 0 ? -1f : turnBefore);
        }
        level.getServer().forceTimeSynchronization();
        turnTarget = -1;
        setDirty();
    }

    /**
     * Begins closing the sky; {@link #shut} finishes it once the closing has played out. Closed at dawn it
     * takes {@link #DAWN_CLOSING} ticks, ended early it takes {@link #QUICK_CLOSING}.
     */
    void close(ServerLevel level, boolean dawn) {
        if (!isOpen()) return;
        long now = level.getGameTime();
        // An interrupted turn still lands on nightfall and its speed is put back before the
        // closing starts.
        finishTurn(level);

        // Only a night that ran to dawn counts as survived, and only for players who were present,
        // did not fall, and are alive now.
        if (dawn) {
            for (ServerPlayer player : level.players()) {
                if (present.contains(player.getUUID()) && !fallen.contains(player.getUUID())
                        && player.isAlive() && !player.isSpectator()) {
                    ModTriggers.fire(player, "open_eye_survived");
                }
            }
        }

        EyeGaze.stop(level, this, false);
        EyeMarch.dawn(level);
        // Never before it opened: a sky closed during its turn closes from where it got to.
        closingAt = Math.max(now, openedAt);
        closeTicks = dawn ? DAWN_CLOSING : QUICK_CLOSING;

        Component note = Component.translatable(dawn ? "message.binding.open_eye.dawn" : "message.binding.open_eye.shut")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer player : level.players()) {
            hear(player, OpenEyeSounds.CLOSE.get(), 1f, dawn ? 1f : 1.15f);
            player.sendSystemMessage(note);
        }
        setDirty();
        sync(level);
    }

    private void shut(ServerLevel level) {
        open = false;
        closingAt = -1;
        focus = null;
        gazeOn = null;
        present.clear();
        fallen.clear();
        nextTear.clear();
        nextMarch.clear();
        setDirty();
        sync(level);
    }

    /** Ends the night early, without dawn. */
    void end(ServerLevel level) {
        close(level, false);
    }

    // --- focus ---

    /** Focus the Eye on {@code where} for {@code ticks}. Already focused close by, the focus is extended instead.
     *  Does nothing unless the sky is open. */
    void focus(ServerLevel level, Vec3 where, int ticks) {
        if (!isOpen()) return;
        long now = level.getGameTime();
        // Within 2 blocks (distance squared under 4) counts as the same spot.
        if (focusing(now) && focus.distanceToSqr(where) < 4) {
            // Keeps whichever end is later. Focus from 100 for 40 ends at 140; a call at 120 for
            // 60 moves the end to 180, so focusTicks becomes 80. The min keeps the int cast from
            // overflowing.
            focusTicks = (int) Math.min(Integer.MAX_VALUE, Math.max(focusStart + focusTicks, now + ticks) - focusStart);
            setDirty();
            sync(level);
            return;
        }
        focus = where;
        focusStart = now;
        focusTicks = ticks;
        setDirty();
        sync(level);

        // Loud at the spot; players too far away to hear it get a faint copy.
        level.playSound(null, where.x, where.y, where.z, OpenEyeSounds.BEAM.get(),
                SoundSource.AMBIENT, 12f, 1f);
        for (ServerPlayer player : level.players()) {
            // Beyond 160 blocks.
            if (player.position().distanceToSqr(where) > 160 * 160.0) {
                hear(player, OpenEyeSounds.BEAM.get(), 0.35f, 0.8f);
            }
        }
    }

    boolean focusing(long now) {
        return focus != null && now < focusStart + focusTicks;
    }

    /** A player has joined: send them the sky, and count them as present if they came soon after it opened. */
    void arrived(ServerLevel level, ServerPlayer player) {
        // Sent even when the sky is shut, so the client also learns it is closed.
        PacketDistributor.sendToPlayer(player, OpenEyePayload.of(this, level));
        if (isOpen() && !player.isSpectator()) {
            // Present only within GRACE ticks of the opening. present.add is false for someone
            // already counted, so the trigger fires once per player.
            if (level.getGameTime() - openedAt <= GRACE && present.add(player.getUUID())) {
                ModTriggers.fire(player, "open_eye_seen");
                setDirty();
            }
            // Remind a joining player that the sky is open.
            player.displayClientMessage(Component.translatable("message.binding.open_eye.still_open")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
        }
    }

    /** A player has died; a present player counts as fallen for this night. */
    void died(ServerPlayer player) {
        // Only present players can fall, and fallen.add stops a second death from marking the
        // state dirty again.
        if (isOpen() && present.contains(player.getUUID()) && fallen.add(player.getUUID())) {
            setDirty();
        }
    }

    void sync(ServerLevel level) {
        OpenEyePayload payload = OpenEyePayload.of(this, level);
        List<ServerPlayer> everyone = level.players();
        for (ServerPlayer player : everyone) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    // --- persistence ---

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("Open", open);
        // Stored by enum name; a name that no longer matches loads as NIGHT.
        tag.putString("Cause", cause.name());
        tag.putLong("OpenedAt", openedAt);
        tag.putInt("OpenTicks", openTicks);
        tag.putLong("ClosingAt", closingAt);
        tag.putInt("CloseTicks", closeTicks);
        tag.putFloat("Bearing", bearing);
        tag.putLong("TurnTarget", turnTarget);
        tag.putFloat("TurnRate", turnRate);
        tag.putFloat("TurnBefore", turnBefore);
        tag.putBoolean("TurnByHand", turnByHand);
        // Written only when set; load reads a missing key as null.
        if (gazeOn != null) tag.putUUID("GazeOn", gazeOn);
        if (lastGazed != null) tag.putUUID("LastGazed", lastGazed);
        tag.putLong("GazeStart", gazeStart);
        tag.putLong("GazeUntil", gazeUntil);
        tag.putLong("NextGazeAt", nextGazeAt);
        tag.putBoolean("GazeHeld", gazeHeld);

        // Focus and its timing are written only while a focus exists.
        if (focus != null) {
            tag.putDouble("FocusX", focus.x);
            tag.putDouble("FocusY", focus.y);
            tag.putDouble("FocusZ", focus.z);
            tag.putLong("FocusStart", focusStart);
            tag.putInt("FocusTicks", focusTicks);
        }

        tag.putLong("LastRollDay", lastRollDay);
        tag.putLong("LastEyeDay", lastEyeDay);
        tag.putInt("Nights", nights);
        tag.putBoolean("ForceTonight", forceTonight);
        // nextTear and nextMarch are not written, so they start empty after a load.
        tag.put("Present", uuids(present));
        tag.put("Fallen", uuids(fallen));
        tag.putInt("Marches", marches);
        return tag;
    }

    private static EyeNight load(CompoundTag tag, HolderLookup.Provider registries) {
        EyeNight night = new EyeNight();
        night.open = tag.getBoolean("Open");
        try {
            night.cause = OpenEye.Cause.valueOf(tag.getString("Cause"));
        } catch (IllegalArgumentException ignored) {
            night.cause = OpenEye.Cause.NIGHT;
        }
        night.openedAt = tag.getLong("OpenedAt");
        // Missing keys fall back to the same values the fields start with.
        night.openTicks = tag.contains("OpenTicks") ? tag.getInt("OpenTicks") : NIGHT_OPENING;
        night.closingAt = tag.contains("ClosingAt") ? tag.getLong("ClosingAt") : -1;
        night.closeTicks = tag.contains("CloseTicks") ? tag.getInt("CloseTicks") : DAWN_CLOSING;
        night.bearing = tag.getFloat("Bearing");
        night.turnTarget = tag.contains("TurnTarget") ? tag.getLong("TurnTarget") : -1;
        night.turnRate = tag.getFloat("TurnRate");
        night.turnBefore = tag.contains("TurnBefore") ? tag.getFloat("TurnBefore") : -1f;
        night.turnByHand = tag.getBoolean("TurnByHand");
        night.gazeOn = tag.hasUUID("GazeOn") ? tag.getUUID("GazeOn") : null;
        night.lastGazed = tag.hasUUID("LastGazed") ? tag.getUUID("LastGazed") : null;
        night.gazeStart = tag.getLong("GazeStart");
        night.gazeUntil = tag.getLong("GazeUntil");
        night.nextGazeAt = tag.getLong("NextGazeAt");
        night.gazeHeld = tag.getBoolean("GazeHeld");
        if (tag.contains("FocusX")) {
            night.focus = new Vec3(tag.getDouble("FocusX"), tag.getDouble("FocusY"), tag.getDouble("FocusZ"));
            night.focusStart = tag.getLong("FocusStart");
            night.focusTicks = tag.getInt("FocusTicks");
        }
        night.lastRollDay = tag.contains("LastRollDay") ? tag.getLong("LastRollDay") : -1;
        night.lastEyeDay = tag.contains("LastEyeDay") ? tag.getLong("LastEyeDay") : -100;
        night.nights = tag.getInt("Nights");
        night.forceTonight = tag.getBoolean("ForceTonight");
        // 11 is the int-array tag type that NbtUtils.createUUID writes. A list stored under
        // another type reads as empty.
        readUuids(tag.getList("Present", 11), night.present);
        readUuids(tag.getList("Fallen", 11), night.fallen);
        night.marches = tag.getInt("Marches");
        return night;
    }

    private static ListTag uuids(Set<UUID> set) {
        ListTag list = new ListTag();
        for (UUID id : set) list.add(NbtUtils.createUUID(id));
        return list;
    }

    private static void readUuids(ListTag list, Set<UUID> into) {
        for (Tag in : list) {
            try {
                // loadUUID throws IllegalArgumentException for an entry that is not a four-int
                // array.
                into.add(NbtUtils.loadUUID(in));
            } catch (IllegalArgumentException ignored) {
                // A malformed entry is skipped; the rest are still read.
            }
        }
    }
}
