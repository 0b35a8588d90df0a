/*
 * Keeps the invasion state as one SavedData in the overworld's storage: per-player Seen tallies
 * keyed by UUID, active invasions keyed by id, a leftover Scar and the next id to hand out. load
 * and save use the same NBT keys. Methods that change the maps or the counter call setDirty
 * themselves. The Seen, Invasion and Scar objects handed out are live, so a caller that changes
 * one must mark the data dirty for the change to be saved.
 */
package com.pelnovex.binding.invasion;

import java.util.ArrayList;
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
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The invasions' saved state, kept with the overworld: what each player has seen
 * ({@link Seen}), the active invasions by id, and leftover scar still to restore.
 */
public class InvasionData extends SavedData {

    /**
     * Name of the storage entry; changing it makes existing worlds start with empty data, because
     * get then finds nothing saved under the new name.
     */
    private static final String NAME = "binding_invasions";

    /** Per-player invasion tallies. */
    public static final class Seen {
        /** Times noticed, per kind. */
        public final int[] notice = new int[InvasionKind.values().length];
        /** The game day the tallies date from. */
        public long day = -1;
        /** Minutes counted, per kind. */
        public final int[] minutes = new int[InvasionKind.values().length];
        /** Kills, per kind. */
        public final int[] kills = new int[InvasionKind.values().length];
        public int entered;
        public int gained;
        /** Wins, per kind. */
        public final int[] wins = new int[InvasionKind.values().length];
        /** Index of the kind seeking this player, -1 for none. */
        public int sought = -1;
        public long warnedAt;
        public long dueAfter;
        public long restUntil;
        /** Damage dealt, per kind. */
        public final int[] dealt = new int[InvasionKind.values().length];
        /** Withdrawals, per kind. */
        public final int[] withdrew = new int[InvasionKind.values().length];

        /**
         * The kind seeking this player, or {@code null} while none is or the stored
         * index is out of range.
         */
        @Nullable
        public InvasionKind soughtBy() {
            // Guards against stale saves: with three kinds, a stored 5 or -1 both give null rather
            // than an exception.
            return sought >= 0 && sought < InvasionKind.values().length
                    ? InvasionKind.values()[sought] : null;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putIntArray("Notice", notice);
            tag.putLong("Day", day);
            tag.putIntArray("Minutes", minutes);
            tag.putIntArray("Kills", kills);
            tag.putInt("Entered", entered);
            tag.putInt("Gained", gained);
            tag.putIntArray("Wins", wins);
            tag.putInt("Sought", sought);
            tag.putLong("WarnedAt", warnedAt);
            tag.putLong("DueAfter", dueAfter);
            tag.putLong("RestUntil", restUntil);
            tag.putIntArray("Dealt", dealt);
            tag.putIntArray("Withdrew", withdrew);
            return tag;
        }

        /**
         * Absent keys read as zero or as empty arrays. Only Sought is checked first, because 0 is
         * a real kind index and the value for no kind is -1.
         */
        static Seen load(CompoundTag tag) {
            Seen seen = new Seen();
            copy(tag.getIntArray("Notice"), seen.notice);
            seen.day = tag.getLong("Day");
            copy(tag.getIntArray("Minutes"), seen.minutes);
            copy(tag.getIntArray("Kills"), seen.kills);
            seen.entered = tag.getInt("Entered");
            seen.gained = tag.getInt("Gained");
            copy(tag.getIntArray("Wins"), seen.wins);
            seen.sought = tag.contains("Sought") ? tag.getInt("Sought") : -1;
            seen.warnedAt = tag.getLong("WarnedAt");
            seen.dueAfter = tag.getLong("DueAfter");
            seen.restUntil = tag.getLong("RestUntil");
            copy(tag.getIntArray("Dealt"), seen.dealt);
            copy(tag.getIntArray("Withdrew"), seen.withdrew);
            return seen;
        }

        /** Copies what is there; entries beyond the saved length stay 0. */
        private static void copy(int[] from, int[] to) {
            // Example: a saved array of 3 copied into 4 slots fills slots 0 to 2; a saved array of
            // 5 copied into 4 slots drops the fifth entry.
            System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
        }
    }

    private final Map<UUID, Seen> seen = new HashMap<>();
    /**
     * Insertion order is kept, so save, all and the searches below visit invasions in the order
     * they were added.
     */
    private final Map<Integer, Invasion> active = new LinkedHashMap<>();
    private Scar leftovers = new Scar();
    /**
     * Ids start at 1; load raises a missing or zero NextId to 1.
     */
    private int nextId = 1;

    public static InvasionData get(MinecraftServer server) {
        // Always reads the overworld's storage, whatever level the caller is in. The storage
        // creates a blank instance or loads the saved one on first use and returns that same
        // instance afterwards.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(InvasionData::new, InvasionData::load), NAME);
    }

    private static InvasionData load(CompoundTag tag, HolderLookup.Provider registries) {
        InvasionData data = new InvasionData();
        var blocks = registries.lookupOrThrow(Registries.BLOCK);
        // Player entries without an Id are dropped, and so are invasions whose load returns null;
        // without Leftovers, the empty Scar set up by the constructor stays.
        for (Tag t : tag.getList("Players", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            if (e.hasUUID("Id")) data.seen.put(e.getUUID("Id"), Seen.load(e));
        }
        for (Tag t : tag.getList("Active", Tag.TAG_COMPOUND)) {
            Invasion invasion = Invasion.load((CompoundTag) t, blocks);
            if (invasion != null) data.active.put(invasion.id(), invasion);
        }
        if (tag.contains("Leftovers")) {
            data.leftovers = Scar.load(tag.getCompound("Leftovers"), blocks);
        }
        data.nextId = Math.max(1, tag.getInt("NextId"));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag players = new ListTag();
        for (Map.Entry<UUID, Seen> entry : seen.entrySet()) {
            CompoundTag e = entry.getValue().save();
            e.putUUID("Id", entry.getKey());
            players.add(e);
        }
        tag.put("Players", players);
        ListTag list = new ListTag();
        for (Invasion invasion : active.values()) list.add(invasion.save());
        tag.put("Active", list);
        tag.put("Leftovers", leftovers.save());
        tag.putInt("NextId", nextId);
        return tag;
    }

    public Seen seen(UUID player) {
        // Creates a blank record on first use but does not mark the data dirty, so changes to the
        // returned tallies are saved only once something calls setDirty.
        return seen.computeIfAbsent(player, id -> new Seen());
    }

    @Nullable
    public Seen seenIfAny(UUID player) {
        return seen.get(player);
    }

    public int nextId() {
        setDirty();
        // Post-increment: the first call returns 1 and leaves 2. Marking the data dirty keeps an
        // id that was handed out from being reused after a reload.
        return nextId++;
    }

    public void add(Invasion invasion) {
        active.put(invasion.id(), invasion);
        setDirty();
    }

    public void remove(Invasion invasion) {
        active.remove(invasion.id());
        setDirty();
    }

    @Nullable
    public Invasion invasion(int id) {
        return active.get(id);
    }

    public List<Invasion> all() {
        // Returns a copy, so callers such as the tick loop can add or remove invasions while
        // iterating it.
        return new ArrayList<>(active.values());
    }

    public int count() {
        return active.size();
    }

    /** The closest invasion to a position, or null if none is within reach. */
    @Nullable
    public Invasion nearest(Vec3 at, double reach) {
        Invasion best = null;
        // Compares squared distances to avoid square roots; a reach of 16 starts the limit at 256.
        // The strict less-than leaves out an invasion exactly at reach, and on a tie it keeps the
        // one added first.
        double bestD = reach * reach;
        for (Invasion invasion : active.values()) {
            double d = Vec3.atBottomCenterOf(invasion.centre()).distanceToSqr(at);
            if (d < bestD) {
                bestD = d;
                best = invasion;
            }
        }
        return best;
    }

    /** The invasion whose scar is at this block, if any. */
    @Nullable
    public Invasion scarAt(BlockPos pos) {
        for (Invasion invasion : active.values()) {
            // Searches all active invasions one by one; where scars overlap, the invasion added
            // first wins.
            if (invasion.scar().has(pos)) return invasion;
        }
        return null;
    }

    public boolean any(InvasionKind kind) {
        for (Invasion invasion : active.values()) if (invasion.kind() == kind) return true;
        return false;
    }

    public Scar leftovers() {
        // Returns the live Scar; a caller that changes it must call setDirty, as the server tick
        // does.
        return leftovers;
    }
}
