package com.pelnovex.binding.unwoken;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved Unwoken state: struck sites, built sites, known wells and the nightly toll count. */
public class UnwokenData extends SavedData {

    private static final String NAME = "binding_unwoken";

    /** Chunk sites whose carving has been struck. */
    private final LongSet struck = new LongOpenHashSet();

    /** Built sites -- chunk site to the well-mouth position. */
    private final Long2LongMap built = new Long2LongOpenHashMap();

    /** Known well-mouth positions. */
    private final LongSet wells = new LongOpenHashSet();

    private long tollNight = -1L;
    private int tolls;

    public static UnwokenData get(MinecraftServer server) {
        // Always stored in the overworld's data storage, whichever level the caller is in.
        return server.overworld().getDataStorage().computeIfAbsent(new Factory<>(UnwokenData::new, UnwokenData::load), NAME);
    }

    private static UnwokenData load(CompoundTag tag, HolderLookup.Provider registries) {
        UnwokenData data = new UnwokenData();
        // Site keys are ChunkPos longs; mouths and wells are BlockPos longs.
        for (long site : tag.getLongArray("struck")) {
            data.struck.add(site);
        }
        for (Tag t : tag.getList("built", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            data.built.put(e.getLong("site"), e.getLong("mouth"));
        }
        for (long mouth : tag.getLongArray("wells")) {
            data.wells.add(mouth);
        }
        // A missing key gives -1, the same as a fresh instance. A missing tolls count reads as 0.
        data.tollNight = tag.contains("tollNight") ? tag.getLong("tollNight") : -1L;
        data.tolls = tag.getInt("tolls");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("struck", new LongArrayTag(struck.toLongArray()));
        ListTag list = new ListTag();
        for (Long2LongMap.Entry e : built.long2LongEntrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("site", e.getLongKey());
            entry.putLong("mouth", e.getLongValue());
            list.add(entry);
        }
        tag.put("built", list);
        tag.put("wells", new LongArrayTag(wells.toLongArray()));
        tag.putLong("tollNight", tollNight);
        tag.putInt("tolls", tolls);
        return tag;
    }

    /** Records the site as built with this mouth, clearing any strike. */
    public void markBuilt(ChunkPos site, BlockPos mouth) {
        long key = site.toLong();
        // Returning early skips setDirty when the same mouth is already recorded and the site is
        // not struck.
        if (built.containsKey(key) && built.get(key) == mouth.asLong() && !struck.contains(key)) return;
        built.put(key, mouth.asLong());
        struck.remove(key);
        setDirty();
    }

    /** Remembers a well-mouth seen in the overworld. */
    public void knowWell(BlockPos mouth, boolean overworld) {
        if (!overworld) return;
        // The chunk's built entry is written even when the well was already known. Knowing a well
        // also clears any strike on its chunk.
        if (wells.add(mouth.asLong())) setDirty();
        // The mouth's chunk also counts as a built site.
        markBuilt(new ChunkPos(mouth), mouth);
    }

    public List<BlockPos> wells() {
        List<BlockPos> out = new ArrayList<>();
        // The list order follows the hash set and is not fixed.
        for (long mouth : wells) out.add(BlockPos.of(mouth));
        return out;
    }

    public void forgetWell(BlockPos mouth) {
        if (wells.remove(mouth.asLong())) setDirty();
    }

    /** Marks the site struck and drops it from the built sites. */
    public void strike(ChunkPos site) {
        // Only the first strike changes anything. A later markBuilt removes the strike again.
        if (struck.add(site.toLong())) {
            built.remove(site.toLong());
            setDirty();
        }
    }

    public boolean struck(ChunkPos site) {
        return struck.contains(site.toLong());
    }

    /** The well-mouth built at this site, or null if none. */
    @Nullable
    public BlockPos mouth(ChunkPos site) {
        long key = site.toLong();
        return built.containsKey(key) ? BlockPos.of(built.get(key)) : null;
    }

    /** Tolls counted on the given night. */
    public int tolls(long night) {
        // Only one night's count is kept, so asking about any other night gives 0.
        return tollNight == night ? tolls : 0;
    }

    public void countToll(long night) {
        // A new night resets the count before the increment, so the first toll of a night stores
        // 1.
        if (tollNight != night) {
            tollNight = night;
            tolls = 0;
        }
        tolls++;
        setDirty();
    }
}
