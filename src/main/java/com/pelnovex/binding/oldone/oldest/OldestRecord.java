package com.pelnovex.binding.oldone.oldest;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Bookkeeping for the Oldest, kept in the overworld's SavedData. Each copy gets its own
 * {@link Round}; per-player phase progress is kept alongside.
 */
public class OldestRecord extends SavedData {

    private static final String NAME = "binding_oldest";

    public enum State { BUILDING, READY, FIGHT, WON }

    /** One round for one copy. Read-only view; mutate through {@link OldestRecord}. */
    public static final class Round {
        public final int copy;
        State state = State.BUILDING;
        @Nullable UUID sleeper;
        boolean held;
        /** Bookkeeping generation of this round. */
        int version = 1;

        Round(int copy) { this.copy = copy; }

        public State state() { return state; }
        @Nullable public UUID sleeper() { return sleeper; }
        public boolean held() { return held; }
        public int version() { return version; }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("copy", copy);
            tag.putString("state", state.name());
            // Left out when there is no sleeper; load reads the missing key as null.
            if (sleeper != null) tag.putUUID("sleeper", sleeper);
            tag.putBoolean("held", held);
            tag.putInt("version", version);
            return tag;
        }

        static Round load(CompoundTag tag) {
            Round r = new Round(tag.getInt("copy"));
            // An unknown or missing state name falls back to BUILDING instead of failing the whole
            // load.
            try { r.state = State.valueOf(tag.getString("state")); }
            catch (IllegalArgumentException e) { r.state = State.BUILDING; }
            r.sleeper = tag.hasUUID("sleeper") ? tag.getUUID("sleeper") : null;
            r.held = tag.getBoolean("held");
            // Saves without a version are treated as generation 1, like a fresh round.
            r.version = tag.contains("version") ? tag.getInt("version") : 1;
            return r;
        }
    }

    /**
     * Insertion order is kept, so all() and save walk rounds in the order they were first begun or
     * loaded.
     */
    private final Map<Integer, Round> rounds = new LinkedHashMap<>();
    /**
     * Highest phase each player has won — 0 means none yet. Cleared by {@link #forgetWins}.
     */
    private final Map<UUID, Integer> phaseWon = new HashMap<>();
    /**
     * Whether any phase has been won since the last {@link #forgetWins}.
     */
    private boolean anyWon;

    public static OldestRecord get(MinecraftServer server) {
        // Always the overworld's storage, so one record is shared by every dimension;
        // computeIfAbsent loads the saved data or builds an empty record.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(OldestRecord::new, OldestRecord::load), NAME);
    }

    private static OldestRecord load(CompoundTag tag, HolderLookup.Provider registries) {
        OldestRecord record = new OldestRecord();
        for (Tag t : tag.getList("rounds", Tag.TAG_COMPOUND)) {
            Round r = Round.load((CompoundTag) t);
            // Rounds are keyed by copy; if two saved rounds share a copy, the later one replaces
            // the earlier but keeps its place in the order.
            record.rounds.put(r.copy, r);
        }
        for (Tag t : tag.getList("won", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            // Entries without an id are skipped; a missing phase reads as 0.
            if (e.hasUUID("id")) record.phaseWon.put(e.getUUID("id"), e.getInt("phase"));
        }
        record.anyWon = tag.getBoolean("anyWon");
        return record;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Round r : rounds.values()) list.add(r.save());
        tag.put("rounds", list);
        ListTag won = new ListTag();
        for (var e : phaseWon.entrySet()) {
            CompoundTag w = new CompoundTag();
            w.putUUID("id", e.getKey());
            w.putInt("phase", e.getValue());
            won.add(w);
        }
        tag.put("won", won);
        tag.putBoolean("anyWon", anyWon);
        return tag;
    }

    @Nullable
    public Round round(int copy) { return rounds.get(copy); }

    /** The copy's round, creating it in {@link State#BUILDING} the first time it's touched. */
    Round begin(int copy) {
        // Marks dirty even when the round already existed.
        Round r = rounds.computeIfAbsent(copy, Round::new);
        setDirty();
        return r;
    }

    /**
     * A live view backed by the map, not a copy.
     */
    public Collection<Round> all() { return rounds.values(); }

    /**
     * Change Round fields through these setters: each marks the data dirty, and a direct field
     * write might not be saved.
     */
    void setState(Round r, State state) { r.state = state; setDirty(); }
    void setSleeper(Round r, @Nullable UUID sleeper) { r.sleeper = sleeper; setDirty(); }
    void setHeld(Round r, boolean held) { r.held = held; setDirty(); }
    void setVersion(Round r, int version) { r.version = version; setDirty(); }

    /**
     * Records a player's win at a phase, keeping whichever phase is higher.
     */
    void won(UUID player, int phase) {
        // Merge keeps the larger phase, so a later win at a lower phase never lowers progress:
        // with 3 stored, won(p, 2) leaves 3.
        phaseWon.merge(player, phase, Math::max);
        // Phase 0 or below is still stored for the player but never sets anyWon.
        if (phase >= 1) anyWon = true;
        setDirty();
    }

    /** The furthest phase this player has won, 0 if none. */
    public int phaseWon(UUID player) { return phaseWon.getOrDefault(player, 0); }

    /** Whether anyone has won a phase since the last reset. */
    public boolean anyWon() { return anyWon; }

    /**
     * Wipes every player's phase progress and the any-won flag.
     */
    void forgetWins() {
        // Rounds are left as they are; only win progress is reset.
        phaseWon.clear();
        anyWon = false;
        setDirty();
    }
}
