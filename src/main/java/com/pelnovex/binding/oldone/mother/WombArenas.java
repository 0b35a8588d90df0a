/*
 * Saved on the overworld's data storage, this holds a map of chambers keyed by an increasing
 * number k. Each chamber holds its build state, the way in it was opened from, its celebrant and
 * wound ids, and the packed positions of blocks players placed in it. WombRealm maps k to a centre
 * and an x coordinate back to k, so at and anyAt find a chamber with one lookup plus a bounds
 * check. The mutators here call setDirty. save leaves out OVER chambers, so they are gone after
 * the next load, while next keeps counting past them.
 */
package com.pelnovex.binding.oldone.mother;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collection;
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
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The chambers of the Womb. Each one is opened with a way in, its blocks are
 * laid on later ticks, and every block a player places in it is remembered.
 */
public class WombArenas extends SavedData {

    private static final String NAME = "binding_womb";

    /** The chamber's reach from its centre on each axis. */
    public static final int REACH_X = 40;
    public static final int REACH_Y = 30;
    public static final int REACH_Z = 34;

    /**
     * load turns an unknown or missing state name into OVER, and at treats OVER chambers as
     * absent.
     */
    public enum State {
        BUILDING,  // laying its blocks
        READY,     // built and furnished
        FIGHT,
        OVER       // no longer saved
    }

    /**
     * One open chamber.
     */
    public static final class Arena {

        /**
         * WombRealm.centre derives the chamber's position from this number alone, so k fixes where
         * it lies.
         */
        public final int k;
        State state = State.BUILDING;
        ResourceKey<Level> wayInLevel = Level.OVERWORLD;
        Vec3 wayIn = Vec3.ZERO;
        boolean byRite;
        @Nullable UUID celebrant;
        @Nullable UUID wound;
        boolean holdsWayIn;

        /**
         * The blocks a player laid here, as packed positions.
         */
        final LongSet placed = new LongOpenHashSet();

        Arena(int k) { this.k = k; }

        public State state() { return state; }

        public BlockPos centre() { return WombRealm.centre(k); }

        /**
         * The upper corner adds 1 because AABB bounds are block edges. A centre x of 0 gives -40
         * to 41, which covers the 81 columns that contains accepts.
         */
        public AABB box() {
            BlockPos c = centre();
            return new AABB(
                    c.getX() - REACH_X, c.getY() - REACH_Y, c.getZ() - REACH_Z,
                    c.getX() + REACH_X + 1, c.getY() + REACH_Y + 1, c.getZ() + REACH_Z + 1);
        }

        public boolean contains(BlockPos pos) {
            BlockPos c = centre();
            return Math.abs(pos.getX() - c.getX()) <= REACH_X
                    && Math.abs(pos.getY() - c.getY()) <= REACH_Y
                    && Math.abs(pos.getZ() - c.getZ()) <= REACH_Z;
        }

        public ResourceKey<Level> wayInLevel() { return wayInLevel; }
        public Vec3 wayIn() { return wayIn; }
        public boolean byRite() { return byRite; }
        @Nullable public UUID celebrant() { return celebrant; }
        @Nullable public UUID wound() { return wound; }
        public boolean holdsWayIn() { return holdsWayIn; }

        /**
         * Positions are compared in BlockPos.asLong form, the same form placed and unplaced store.
         */
        public boolean placedByPlayer(BlockPos pos) {
            return placed.contains(pos.asLong());
        }

        /** Every chunk the chamber occupies. */
        public List<int[]> chunks() {
            BlockPos c = centre();
            List<int[]> list = new ArrayList<>();
            // Shifting by 4 turns block coordinates into chunk coordinates, rounding toward
            // negative infinity. For example, x from -40 to 40 gives chunks -3 to 2, which is six
            // columns.
            for (int cx = (c.getX() - REACH_X) >> 4; cx <= (c.getX() + REACH_X) >> 4; cx++) {
                for (int cz = (c.getZ() - REACH_Z) >> 4; cz <= (c.getZ() + REACH_Z) >> 4; cz++) {
                    list.add(new int[]{cx, cz});
                }
            }
            return list;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("k", k);
            tag.putString("state", state.name());
            tag.putString("wayInLevel", wayInLevel.location().toString());
            tag.putDouble("wayInX", wayIn.x);
            tag.putDouble("wayInY", wayIn.y);
            tag.putDouble("wayInZ", wayIn.z);
            tag.putBoolean("byRite", byRite);
            if (celebrant != null) tag.putUUID("celebrant", celebrant);
            if (wound != null) tag.putUUID("wound", wound);
            tag.putBoolean("holdsWayIn", holdsWayIn);
            tag.put("placed", new LongArrayTag(placed.toLongArray()));
            return tag;
        }

        static Arena load(CompoundTag tag) {
            Arena a = new Arena(tag.getInt("k"));
            try {
                // A missing or unknown name makes valueOf throw, so such a chamber loads as OVER
                // and is left out of the next save.
                a.state = State.valueOf(tag.getString("state"));
            } catch (IllegalArgumentException e) {
                a.state = State.OVER;
            }
            ResourceLocation level = ResourceLocation.tryParse(tag.getString("wayInLevel"));
            // wayInLevel falls back to the overworld when the stored id does not parse.
            a.wayInLevel = level == null ? Level.OVERWORLD
                    : ResourceKey.create(Registries.DIMENSION, level);
            a.wayIn = new Vec3(tag.getDouble("wayInX"), tag.getDouble("wayInY"), tag.getDouble("wayInZ"));
            a.byRite = tag.getBoolean("byRite");
            a.celebrant = tag.hasUUID("celebrant") ? tag.getUUID("celebrant") : null;
            a.wound = tag.hasUUID("wound") ? tag.getUUID("wound") : null;
            // without a saved flag, a chamber with a wound is taken to hold its way in
            a.holdsWayIn = tag.contains("holdsWayIn")
                    ? tag.getBoolean("holdsWayIn") : a.wound != null;
            for (long p : tag.getLongArray("placed")) a.placed.add(p);
            return a;
        }
    }

    /**
     * Insertion order means all() and save walk chambers in the order they were opened or loaded.
     */
    private final Map<Integer, Arena> arenas = new LinkedHashMap<>();
    /**
     * next is saved even when chambers are dropped, so a number freed by an OVER chamber is not
     * handed out again.
     */
    private int next;

    /**
     * computeIfAbsent loads the data saved under NAME, or creates an empty instance. The storage
     * keeps that instance, so every caller shares the same chambers.
     */
    public static WombArenas get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(WombArenas::new, WombArenas::load), NAME);
    }

    private static WombArenas load(CompoundTag tag, HolderLookup.Provider registries) {
        WombArenas data = new WombArenas();
        data.next = tag.getInt("next");
        // Each entry is keyed by its own saved k, so if two entries share a k, the later one wins.
        for (Tag t : tag.getList("arenas", Tag.TAG_COMPOUND)) {
            Arena a = Arena.load((CompoundTag) t);
            data.arenas.put(a.k, a);
        }
        return data;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("next", next);
        ListTag list = new ListTag();
        for (Arena a : arenas.values()) {
            // chambers that are over are not kept
            if (a.state != State.OVER) list.add(a.save());
        }
        tag.put("arenas", list);
        return tag;
    }

    /** Open the next chamber. Its blocks are laid on later server ticks. */
    public Arena open(ResourceKey<Level> wayInLevel, Vec3 wayIn, boolean byRite, @Nullable UUID celebrant) {
        // The chamber takes the current value and next moves on by one. For example, with next at
        // 3, this opens chamber 3 and leaves next at 4.
        Arena a = new Arena(next++);
        a.wayInLevel = wayInLevel;
        a.wayIn = wayIn;
        a.byRite = byRite;
        a.celebrant = celebrant;
        arenas.put(a.k, a);
        setDirty();
        return a;
    }

    @Nullable
    public Arena get(int k) {
        return arenas.get(k);
    }

    /**
     * The chamber a position lies in, if that chamber is not over.
     */
    @Nullable
    public Arena at(BlockPos pos) {
        // arenaAt picks a candidate from x alone, so contains still has to check all three axes.
        Arena a = arenas.get(WombRealm.arenaAt(pos.getX()));
        if (a == null || a.state == State.OVER || !a.contains(pos)) return null;
        return a;
    }

    /** The chamber a position lies in, whatever state it is in. */
    @Nullable
    public Arena anyAt(BlockPos pos) {
        // Unlike at, this also returns OVER chambers until a save and reload drops them.
        Arena a = arenas.get(WombRealm.arenaAt(pos.getX()));
        return a != null && a.contains(pos) ? a : null;
    }

    public Collection<Arena> all() {
        return arenas.values();
    }

    public void setState(Arena a, State state) {
        a.state = state;
        setDirty();
    }

    public void setWound(Arena a, @Nullable UUID wound, boolean holdsWayIn) {
        a.wound = wound;
        a.holdsWayIn = holdsWayIn;
        setDirty();
    }

    public void placed(Arena a, BlockPos pos) {
        // LongSet.add returns false for a duplicate, so placing the same position twice marks the
        // data dirty only once. unplaced likewise marks it dirty only when the position was
        // stored.
        if (a.placed.add(pos.asLong())) setDirty();
    }

    public void unplaced(Arena a, BlockPos pos) {
        if (a.placed.remove(pos.asLong())) setDirty();
    }

    /**
     * Force-load every chunk of a chamber, or release them.
     */
    public static void force(ServerLevel womb, Arena a, boolean on) {
        // WombBuilder.start calls this with on set to true so the chamber's chunks stay loaded
        // while its blocks are laid.
        for (int[] c : a.chunks()) {
            womb.setChunkForced(c[0], c[1], on);
        }
    }
}
