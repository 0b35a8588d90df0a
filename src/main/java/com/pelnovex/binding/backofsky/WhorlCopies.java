/*
 * Keeps the whorl's numbered copies as one saved-data object in the overworld's data storage, each
 * Copy holding its state, well position, lit waylights, filled spots, player-placed blocks,
 * visitor times and guardian bits. get loads or creates the instance; open and test add copies,
 * the lookups read them, and the mutation methods change Copy fields and mark the data dirty, some
 * only when something actually changed. Copies sit in a LinkedHashMap keyed by number, so every
 * loop over them follows insertion order. save writes each copy as its own compound tag in a
 * "copies" list, and load rebuilds them from that list.
 */
package com.pelnovex.binding.backofsky;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** The whorl's copies, kept in the overworld's saved data. */
public class WhorlCopies extends SavedData {
    private static final String NAME = "binding_whorl";
    public static final int MAX_OPEN = 4;

    /** BUILDING, OPEN and FIGHT count as open; WON and CLOSED do not. */
    public enum State { BUILDING, OPEN, FIGHT, WON, CLOSED;
        public boolean open() { return this == BUILDING || this == OPEN || this == FIGHT; }
    }

    /**
     * Its fields are package-private, so only WhorlCopies' mutation methods should change them;
     * writing a field directly would not mark the data dirty, and the change could be left
     * unsaved.
     */
    public static final class Copy {
        public final int k;
        State state = State.BUILDING;
        /** Where the copy was opened. */
        @Nullable ResourceKey<Level> wellLevel;
        @Nullable BlockPos well;
        @Nullable BlockPos rim;
        /** Who opened the copy, if known. */
        @Nullable UUID celebrant;
        /**
         * Bit n set means waylight n is lit, so only waylights 0 to 31 fit; Java masks shift
         * counts to five bits, so a larger number would land on a lower bit.
         */
        int lit;
        /** The last waylight lit; -1 when none. */
        int lastLit = -1;
        /**
         * Indexed by spot number, growing as needed.
         */
        final BitSet filled = new BitSet();
        /**
         * Positions packed with BlockPos.asLong, so a lookup compares whole coordinates.
         */
        final LongSet placed = new LongOpenHashSet();
        /**
         * Player id to the game time they were last seen near the copy; save writes it as a list
         * of id and time pairs.
         */
        final Map<UUID, Long> visitors = new HashMap<>();
        /** Game time of the last presence near the copy. */
        long lastPresence;
        boolean marked;
        /**
         * -1 means unset; load also gives -1 when the tag lacks the key.
         */
        long castAt = -1;
        boolean doorOpen;
        /** 2 for new copies; 1 for saved copies without a version tag. */
        int version = 2;
        // Guardians: one bit per guardian for fallen and lifted.
        boolean guarded;
        /**
         * Bit g stands for guardian g, matching the index into guardians, so g runs 0 to 2.
         */
        int fallen, lifted;
        final UUID[] guardians = new UUID[3];

        Copy(int k) { this.k = k; }

        public boolean guarded() { return guarded; }
        public boolean fallen(int g) { return (fallen >> g & 1) != 0; }
        public boolean lifted(int g) { return (lifted >> g & 1) != 0; }
        public @Nullable UUID guardian(int g) { return guardians[g]; }

        public State state() { return state; }
        public @Nullable ResourceKey<Level> wellLevel() { return wellLevel; }
        public @Nullable BlockPos well() { return well; }
        public @Nullable BlockPos rim() { return rim; }
        public @Nullable UUID celebrant() { return celebrant; }
        public boolean lit(int waylight) { return (lit >> waylight & 1) != 0; }
        /** The furthest waylight lit - -1 when none. */
        public int furthestLit() { return lit == 0 ? -1 : 31 - Integer.numberOfLeadingZeros(lit); }
        public int lastLit() { return lastLit; }
        public boolean filled(int spot) { return filled.get(spot); }
        public boolean placedByPlayer(BlockPos pos) { return placed.contains(pos.asLong()); }
        public Map<UUID, Long> visitors() { return visitors; }
        public long lastPresence() { return lastPresence; }
        public boolean marked() { return marked; }
        public long castAt() { return castAt; }
        public boolean doorOpen() { return doorOpen; }
        public int version() { return version; }

        /**
         * Null fields are left out of the tag rather than written empty, and the guardian fields
         * are written only for guarded copies, since load reads missing keys as zero, false or
         * null anyway.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("k", k);
            tag.putString("state", state.name());
            if (wellLevel != null) tag.putString("wellLevel", wellLevel.location().toString());
            if (well != null) tag.put("well", NbtUtils.writeBlockPos(well));
            if (rim != null) tag.put("rim", NbtUtils.writeBlockPos(rim));
            if (celebrant != null) tag.putUUID("celebrant", celebrant);
            tag.putInt("lit", lit);
            tag.putInt("lastLit", lastLit);
            tag.putLongArray("filled", filled.toLongArray());
            tag.put("placed", new LongArrayTag(placed.toLongArray()));
            ListTag seen = new ListTag();
            for (Map.Entry<UUID, Long> e : visitors.entrySet()) {
                CompoundTag v = new CompoundTag();
                v.putUUID("id", e.getKey());
                v.putLong("at", e.getValue());
                seen.add(v);
            }
            tag.put("visitors", seen);
            tag.putLong("lastPresence", lastPresence);
            tag.putBoolean("marked", marked);
            tag.putLong("castAt", castAt);
            tag.putBoolean("doorOpen", doorOpen);
            tag.putInt("version", version);
            if (guarded) {
                tag.putBoolean("guarded", true);
                tag.putInt("fallen", fallen);
                tag.putInt("lifted", lifted);
                for (int g = 0; g < guardians.length; g++)
                    if (guardians[g] != null) tag.putUUID("guardian" + g, guardians[g]);
            }
            return tag;
        }

        /**
         * Every key is optional: missing numbers read as 0 and missing booleans as false, except
         * lastLit and castAt, which fall back to -1, and version, which falls back to 1.
         */
        static Copy load(CompoundTag tag) {
            Copy c = new Copy(tag.getInt("k"));
            // A state name that is no longer a State constant loads as CLOSED, so such a copy
            // stops counting as open and is dropped on the next save unless it has visitors.
            try { c.state = State.valueOf(tag.getString("state")); }
            catch (IllegalArgumentException e) { c.state = State.CLOSED; }
            ResourceLocation level = tag.contains("wellLevel")
                    ? ResourceLocation.tryParse(tag.getString("wellLevel")) : null;
            c.wellLevel = level == null ? null : ResourceKey.create(Registries.DIMENSION, level);
            c.well = NbtUtils.readBlockPos(tag, "well").orElse(null);
            c.rim = NbtUtils.readBlockPos(tag, "rim").orElse(null);
            c.celebrant = tag.hasUUID("celebrant") ? tag.getUUID("celebrant") : null;
            c.lit = tag.getInt("lit");
            c.lastLit = tag.contains("lastLit") ? tag.getInt("lastLit") : -1;
            // The new Copy's BitSet is empty, so or-ing the saved words into it copies them in.
            c.filled.or(BitSet.valueOf(tag.getLongArray("filled")));
            for (long p : tag.getLongArray("placed")) c.placed.add(p);
            // Type 10 selects compound tags; an entry without an id is skipped.
            for (Tag t : tag.getList("visitors", 10)) {
                CompoundTag v = (CompoundTag) t;
                if (v.hasUUID("id")) c.visitors.put(v.getUUID("id"), v.getLong("at"));
            }
            c.lastPresence = tag.getLong("lastPresence");
            c.marked = tag.getBoolean("marked");
            c.castAt = tag.contains("castAt") ? tag.getLong("castAt") : -1;
            c.doorOpen = tag.getBoolean("doorOpen");
            c.version = tag.contains("version") ? tag.getInt("version") : 1;
            c.guarded = tag.getBoolean("guarded");
            c.fallen = tag.getInt("fallen");
            c.lifted = tag.getInt("lifted");
            for (int g = 0; g < c.guardians.length; g++)
                c.guardians[g] = tag.hasUUID("guardian" + g) ? tag.getUUID("guardian" + g) : null;
            return c;
        }
    }

    /**
     * The number open gives the next copy; it starts at 1, so open never hands out copy 0.
     */
    private int next = 1;
    private final Map<Integer, Copy> copies = new LinkedHashMap<>();

    public static WhorlCopies get(MinecraftServer server) {
        // computeIfAbsent returns the loaded instance under NAME, or builds an empty one the first
        // time.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(WhorlCopies::new, WhorlCopies::load), NAME);
    }

    private static WhorlCopies load(CompoundTag tag, HolderLookup.Provider registries) {
        WhorlCopies data = new WhorlCopies();
        // A missing "next" reads as 0, which the max turns into 1.
        data.next = Math.max(1, tag.getInt("next"));
        for (Tag t : tag.getList("copies", 10)) {
            Copy c = Copy.load((CompoundTag) t);
            // If two saved entries share a number, the later one replaces the earlier.
            data.copies.put(c.k, c);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // next is saved even when copies are skipped, so the numbers of dropped copies are not
        // handed out again.
        tag.putInt("next", next);
        ListTag list = new ListTag();
        for (Copy c : copies.values()) {
            // Closed copies without visitors are not saved.
            if (c.state == State.CLOSED && c.visitors.isEmpty()) continue;
            list.add(c.save());
        }
        tag.put("copies", list);
        return tag;
    }

    /** Open a new guarded copy at the given well. */
    public Copy open(ResourceKey<Level> wellLevel, BlockPos well, @Nullable BlockPos rim,
                     @Nullable UUID celebrant) {
        // Takes the current counter as the new copy's number, then advances it.
        Copy c = new Copy(next++);
        c.wellLevel = wellLevel;
        c.well = well.immutable();
        c.rim = rim == null ? null : rim.immutable();
        c.celebrant = celebrant;
        c.guarded = true;
        copies.put(c.k, c);
        setDirty();
        return c;
    }

    /** Copy k, replaced by a fresh guarded one when it is missing or closed. */
    public Copy test(int k) {
        Copy c = copies.get(k);
        if (c == null || c.state == State.CLOSED) {
            c = new Copy(k);
            c.guarded = true;
            copies.put(k, c);
            if (k >= next) next = k + 1;
            setDirty();
        }
        return c;
    }

    public @Nullable Copy get(int k) { return copies.get(k); }
    public Collection<Copy> all() { return copies.values(); }

    public @Nullable Copy openAt(ResourceKey<Level> wellLevel, BlockPos well) {
        for (Copy c : copies.values())
            if (c.state.open() && wellLevel.equals(c.wellLevel) && well.equals(c.well)) return c;
        return null;
    }

    public int openCount() {
        int n = 0;
        // Copy 0 is left out of the count, since only test can create it.
        for (Copy c : copies.values()) if (c.k > 0 && c.state.open()) n++;
        return n;
    }

    /** The copies still open, plus the won ones. */
    public List<Copy> openCopies() {
        List<Copy> out = new ArrayList<>();
        for (Copy c : copies.values())
            if (c.state.open() || c.state == State.WON) out.add(c);
        return out;
    }

    // --- Mutations ---

    public void setState(Copy c, State state) { c.state = state; setDirty(); }

    /** Light a waylight in the copy's numbering. Returns whether it was
     *  not lit before. */
    public boolean light(Copy c, int n) {
        // Takes the old bit before setting it; lastLit moves to n even when n was already lit.
        boolean was = c.lit(n);
        c.lit |= 1 << n;
        c.lastLit = n;
        setDirty();
        return !was;
    }

    public void fill(Copy c, int spot) { c.filled.set(spot); setDirty(); }
    /**
     * Marks the data dirty only when the set actually changed, and unplaced does the same on
     * removal.
     */
    public void placed(Copy c, BlockPos pos) { if (c.placed.add(pos.asLong())) setDirty(); }
    public void unplaced(Copy c, BlockPos pos) { if (c.placed.remove(pos.asLong())) setDirty(); }

    /** Note who stood near the copy and when; marks the data dirty only for
     *  a new visitor or after more than 1200 ticks. */
    public void seen(Copy c, UUID who, long now) {
        // put returns the previous time: with was = 1000, now = 2300 is 1300 ticks later, so the
        // data is marked dirty; at now = 2000 the map and lastPresence still change in memory but
        // are saved only if something else marks the data dirty.
        Long was = c.visitors.put(who, now);
        c.lastPresence = now;
        if (was == null || now - was > 1200) setDirty();
    }
    public void mark(Copy c, boolean marked) { c.marked = marked; setDirty(); }
    public void castAt(Copy c, long at) { c.castAt = at; setDirty(); }
    public void doorOpen(Copy c, boolean open) { c.doorOpen = open; setDirty(); }
    /** Presence without a visitor. */
    public void presence(Copy c, long now) { c.lastPresence = now; setDirty(); }
    public void version(Copy c, int version) { c.version = version; setDirty(); }

    public void guard(Copy c) { guard(c, true); }
    public void guard(Copy c, boolean on) { c.guarded = on; setDirty(); }
    public void guardian(Copy c, int g, @Nullable UUID who) { c.guardians[g] = who; setDirty(); }
    /** Mark guardian g fallen. Returns whether it had not fallen
     *  before. */
    public boolean fall(Copy c, int g) {
        // Reads the bit before setting it, so a second fall for the same guardian returns false.
        boolean was = c.fallen(g);
        c.fallen |= 1 << g;
        setDirty();
        return !was;
    }
    public void lift(Copy c, int g) { c.lifted |= 1 << g; setDirty(); }
    public void unfill(Copy c, int spot) { c.filled.clear(spot); setDirty(); }

    /** Reset guardian g, and clear its spot from the pattern - or nothing
     *  when spot is negative. */
    public void unfall(Copy c, int g, int spot) {
        // Clears both the fallen and lifted bits and forgets the guardian's id, so fall returns
        // true again for g.
        c.fallen &= ~(1 << g);
        c.lifted &= ~(1 << g);
        c.guardians[g] = null;
        if (spot >= 0) c.filled.clear(spot);
        setDirty();
    }
}
