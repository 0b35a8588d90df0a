package com.pelnovex.binding.endoftimes;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Which sockets of each eyeball have been ripped, keyed by the eyeball's key.
 */
public class EyeballData extends SavedData {

    private static final String NAME = "binding_eyeballs";

    /** eyeball key -> bitmask of ripped sockets, by index in the eyeball's socket list. */
    private final Long2IntOpenHashMap ripped = new Long2IntOpenHashMap();

    public static EyeballData get(ServerLevel level) {
        // Each dimension has its own data storage, so records are per level. A missing record
        // starts empty.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(EyeballData::new, EyeballData::load), NAME);
    }

    private static EyeballData load(CompoundTag tag, HolderLookup.Provider registries) {
        EyeballData data = new EyeballData();
        for (Tag element : tag.getList("eyeballs", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) element;
            data.ripped.put(entry.getLong("key"), entry.getInt("ripped"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Long2IntMap.Entry entry : this.ripped.long2IntEntrySet()) {
            CompoundTag compound = new CompoundTag();
            compound.putLong("key", entry.getLongKey());
            compound.putInt("ripped", entry.getIntValue());
            list.add(compound);
        }
        tag.put("eyeballs", list);
        return tag;
    }

    public boolean isRipped(long eyeball, int socket) {
        // A missing key reads 0, meaning nothing is ripped. The socket must be 0–31, because Java
        // masks the shift count and 32 would hit bit 0.
        return (this.ripped.get(eyeball) & (1 << socket)) != 0;
    }

    /** True while at least one of the first three sockets is not ripped. */
    public boolean hasEyes(long eyeball) {
        // For example, ripped 0b1011 keeps 0b011, two of three ripped, so eyes remain. Sockets 3
        // and up never count.
        int peripheral = this.ripped.get(eyeball) & 0b111;
        return Integer.bitCount(peripheral) < 3;
    }

    public void rip(long eyeball, int socket) {
        // Ripping an already ripped socket leaves the mask unchanged but still marks the data
        // dirty.
        this.ripped.put(eyeball, this.ripped.get(eyeball) | (1 << socket));
        this.setDirty();
    }

    /** Mark every socket of the eyeball whole again. */
    public void mend(long eyeball) {
        // Removing the key equals storing 0, since a missing key reads 0, and it keeps the save
        // smaller.
        this.ripped.remove(eyeball);
        this.setDirty();
    }
}
