/*
 * Keeps a server-wide map from each owner's UUID to their Eyeling's UUID as saved data, so it
 * survives restarts. get loads or creates the one instance. eyelingOf reads the map. setEyeling
 * writes it and marks the data dirty only on a real change, so the game rewrites the file only
 * then. save turns the map into a compound keyed by the owner's UUID string, and load turns it
 * back.
 */
package com.pelnovex.binding.servant;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved record of which Eyeling belongs to which owner. Voidwings are looked up by their owner
 * instead, so only Eyelings are kept here.
 */
public class Familiars extends SavedData {
    private static final String NAME = "binding_familiars";

    /**
     * One Eyeling per owner: putting a new id for the same owner replaces the old one.
     */
    private final Map<UUID, UUID> eyelings = new HashMap<>();

    public static Familiars get(MinecraftServer server) {
        // Always uses the overworld's storage whatever level the caller is in, so every dimension
        // shares one record; with no file yet, the Factory builds an empty instance.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(Familiars::new, Familiars::load), NAME);
    }

    @Nullable
    public UUID eyelingOf(UUID owner) {
        return eyelings.get(owner);
    }

    public void setEyeling(UUID owner, @Nullable UUID eyeling) {
        // remove and put both return the previous value, so old is what the owner had before;
        // passing null clears the entry.
        UUID old = eyeling == null ? eyelings.remove(owner) : eyelings.put(owner, eyeling);
        // Setting the same id twice leaves old equal to eyeling, so nothing is marked dirty;
        // clearing an owner with no entry gives null on both sides and is skipped as well.
        if (old == null ? eyeling != null : !old.equals(eyeling)) {
            setDirty();
        }
    }

    public Familiars() {
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag list = new CompoundTag();
        eyelings.forEach((owner, eyeling) -> list.putUUID(owner.toString(), eyeling));
        tag.put("Eyelings", list);
        return tag;
    }

    private static Familiars load(CompoundTag tag, HolderLookup.Provider registries) {
        Familiars data = new Familiars();
        // A tag without "Eyelings" gives an empty compound, so load yields an empty map.
        CompoundTag list = tag.getCompound("Eyelings");
        for (String key : list.getAllKeys()) {
            data.eyelings.put(UUID.fromString(key), list.getUUID(key));
        }
        return data;
    }
}
