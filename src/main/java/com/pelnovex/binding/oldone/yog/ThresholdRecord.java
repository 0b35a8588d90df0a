/*
 * Keeps a per-level set of standing threshold positions, each packed into a long. get loads the
 * set from the level's data storage under NAME, or creates it empty, and save writes it back as a
 * long array. raised and gone mark the data dirty only when the set actually changes, so duplicate
 * or absent keys trigger no save.
 */
package com.pelnovex.binding.oldone.yog;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The set of threshold positions that stand, saved with the level.
 */
public class ThresholdRecord extends SavedData {

    private static final String NAME = "binding_thresholds";

    private final LongOpenHashSet standing = new LongOpenHashSet();

    /** Loads this level's record, or starts an empty one. */
    public static ThresholdRecord get(final ServerLevel level) {
        // computeIfAbsent returns the cached instance on later calls, so every caller shares one
        // record per level.
        return level.getDataStorage().computeIfAbsent(
            new Factory<>(ThresholdRecord::new, ThresholdRecord::load), NAME);
    }

    private static ThresholdRecord load(
        final CompoundTag nbt, final HolderLookup.Provider registries) {
        final ThresholdRecord record = new ThresholdRecord();
        // A missing "standing" tag reads as an empty array, which yields an empty record.
        for (final long n : nbt.getLongArray("standing")) {
            record.standing.add(n);
        }
        return record;
    }

    @Override
    public CompoundTag save(final CompoundTag nbt, final HolderLookup.Provider registries) {
        nbt.put("standing", new LongArrayTag(standing.toLongArray()));
        return nbt;
    }

    public void raised(final long eyeball) {
        // add returns false for a key already present, so repeats leave the data clean.
        if (standing.add(eyeball)) {
            setDirty();
        }
    }

    public void gone(final long eyeball) {
        if (standing.remove(eyeball)) {
            setDirty();
        }
    }

    public boolean stands(final long eyeball) {
        return standing.contains(eyeball);
    }

    /** Every position that stands. */
    public long[] all() {
        // The returned array is a fresh copy in hash order, not insertion order.
        return standing.toLongArray();
    }
}
