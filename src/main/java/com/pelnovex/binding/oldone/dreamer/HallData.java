/*
 * Persists the open sanctums and the block positions players placed, in the overworld's saved-data
 * storage. begin hands out serial numbers from next and registers an Arena, whose building and
 * light flags built and lit later change. close removes an arena and forgets placed positions near
 * its origin. Each mutator calls setDirty only when something changed, so the data is written on
 * the next save, and load and save round-trip the same tag keys.
 */
package com.pelnovex.binding.oldone.dreamer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Which carved sanctums currently exist, where and for whom, plus the stones players have
 * put down inside them, kept as packed block positions.
 */
public class HallData extends SavedData {
    private static final String NAME = "binding_sunken_halls";

    /** Serial of the next carving. */
    private int next;

    /** One live sanctum. */
    public static final class Arena {
        /**
         * k is both the key in open and the argument passed to SunkenHall.origin.
         */
        public final int k;
        public final ResourceKey<Level> poolLevel;
        public final Vec3 pool;
        public final Vec3 rim;
        /** The caster for whom it was made, or null. */
        @Nullable
        public final UUID bearer;
        public final boolean heart;
        /** Still being carved. */
        public boolean building = true;
        /** 1 once the sanctum has its light. */
        public int light = 1;

        /**
         * building and light keep their defaults here; load overwrites them from the tag.
         */
        Arena(int k, ResourceKey<Level> poolLevel, Vec3 pool, Vec3 rim, @Nullable UUID bearer, boolean heart) {
            this.k = k;
            this.poolLevel = poolLevel;
            this.pool = pool;
            this.rim = rim;
            this.bearer = bearer;
            this.heart = heart;
        }
    }

    private final Map<Integer, Arena> open = new HashMap<>();
    /**
     * Positions packed with BlockPos.asLong, shared across all sanctums rather than kept per
     * arena.
     */
    private final LongSet placed = new LongOpenHashSet();

    public static HallData get(MinecraftServer server) {
        // Always stored on the overworld, whatever dimension the pool lies in.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(HallData::new, HallData::load), NAME);
    }

    public Arena begin(ResourceKey<Level> poolLevel, Vec3 pool, Vec3 rim, @Nullable UUID bearer, boolean heart) {
        // next++ hands out k, so a serial is not reused while this saved data persists, even after
        // close.
        Arena arena = new Arena(next++, poolLevel, pool, rim, bearer, heart);
        open.put(arena.k, arena);
        setDirty();
        return arena;
    }

    @Nullable
    public Arena arena(int k) {
        return open.get(k);
    }

    /** A snapshot copy of the open sanctums. */
    public List<Arena> open() {
        // Being a copy, the list lets callers close arenas while iterating it.
        return new ArrayList<>(open.values());
    }

    public void built(int k) {
        Arena arena = open.get(k);
        if (arena != null) {
            arena.building = false;
            setDirty();
        }
    }

    public void lit(int k) {
        Arena arena = open.get(k);
        // Does nothing when light is already 1, which avoids a needless save.
        if (arena != null && arena.light != 1) {
            arena.light = 1;
            setDirty();
        }
    }

    public void close(int k) {
        if (open.remove(k) == null) return;
        BlockPos o = SunkenHall.origin(k);
        // Forget the player-placed stones around the closed sanctum.
        placed.removeIf(p -> {
            BlockPos pos = BlockPos.of(p);
            // A square reaching 199 blocks from the origin on X and Z at any Y: a stone 199 blocks
            // east is forgotten, one 200 blocks east is kept, including stones that belong to
            // another open sanctum inside that square.
            return Math.abs(pos.getX() - o.getX()) < 200
                    && Math.abs(pos.getZ() - o.getZ()) < 200;
        });
        setDirty();
    }

    /** Open sanctum whose pool lies near this place, or null. */
    @Nullable
    public Arena openPoolNear(ResourceKey<Level> level, Vec3 at, double reach) {
        for (Arena arena : open.values()) {
            // Only arenas whose pool lies in the same dimension key are considered.
            if (arena.poolLevel != level) continue;
            double dx = arena.pool.x - at.x, dz = arena.pool.z - at.z;
            // Horizontal circle of radius reach plus less than 12 blocks vertically: with reach 5,
            // dx 3 and dz 4 pass (25 <= 25) but dx 4 and dz 4 do not; the first match in map order
            // is returned.
            if (dx * dx + dz * dz <= reach * reach && Math.abs(arena.pool.y - at.y) < 12.0) {
                return arena;
            }
        }
        return null;
    }

    /** Whether a player put this block down. */
    public boolean placedByPlayer(BlockPos pos) {
        return placed.contains(pos.asLong());
    }

    public void place(BlockPos pos) {
        // setDirty is called only when the set actually changed; unplace follows the same rule.
        if (placed.add(pos.asLong())) setDirty();
    }

    public void unplace(BlockPos pos) {
        if (placed.remove(pos.asLong())) setDirty();
    }

    // ------------------------------------------------------------------- persistence ---

    private static HallData load(CompoundTag tag, HolderLookup.Provider registries) {
        HallData data = new HallData();
        // Missing keys read as 0 or false, so an empty tag gives next = 0.
        data.next = tag.getInt("Next");
        for (Tag t : tag.getList("Open", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            ResourceLocation dim = ResourceLocation.tryParse(e.getString("PoolLevel"));
            if (dim == null) continue; // unreadable dimension id
            Arena arena = new Arena(e.getInt("K"),
                    ResourceKey.create(Registries.DIMENSION, dim),
                    new Vec3(e.getDouble("PoolX"), e.getDouble("PoolY"), e.getDouble("PoolZ")),
                    new Vec3(e.getDouble("RimX"), e.getDouble("RimY"), e.getDouble("RimZ")),
                    e.hasUUID("Bearer") ? e.getUUID("Bearer") : null,
                    e.getBoolean("Heart"));
            arena.building = e.getBoolean("Building");
            // An entry saved with no Light key reads as 0, and findUnlit then queues it for
            // relighting.
            arena.light = e.getInt("Light");
            data.open.put(arena.k, arena);
        }
        for (long p : tag.getLongArray("Placed")) data.placed.add(p);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Next", next);
        ListTag list = new ListTag();
        for (Arena arena : open.values()) {
            CompoundTag e = new CompoundTag();
            e.putInt("K", arena.k);
            e.putString("PoolLevel", arena.poolLevel.location().toString());
            e.putDouble("PoolX", arena.pool.x);
            e.putDouble("PoolY", arena.pool.y);
            e.putDouble("PoolZ", arena.pool.z);
            e.putDouble("RimX", arena.rim.x);
            e.putDouble("RimY", arena.rim.y);
            e.putDouble("RimZ", arena.rim.z);
            // Bearer is written only when present; load tests hasUUID to restore null.
            if (arena.bearer != null) e.putUUID("Bearer", arena.bearer);
            e.putBoolean("Heart", arena.heart);
            e.putBoolean("Building", arena.building);
            e.putInt("Light", arena.light);
            list.add(e);
        }
        tag.put("Open", list);
        tag.put("Placed", new LongArrayTag(placed.toLongArray()));
        return tag;
    }
}
