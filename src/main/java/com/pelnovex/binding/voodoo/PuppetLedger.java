/*
 * Keeps world-saved puppet state: the latest sighting of each puppet, and the puppet ids burned
 * while their owner was offline. One instance lives in the overworld data storage under NAME. get
 * creates or loads it, mutators call setDirty so save writes it, and load reads the same layout
 * back.
 */
package com.pelnovex.binding.voodoo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class PuppetLedger extends SavedData {

    /**
     * holder may be empty, which Scrying reports with its own scry_lying message.
     */
    public record Sighting(UUID person, String personName, String holder,
                           ResourceKey<Level> dimension, BlockPos pos, long time) {}

    private static final String NAME = "binding_puppets";

    /**
     * 20 * 60 * 60 * 20 = 1,440,000 ticks, sixty in-game days of 24,000 ticks.
     */
    private static final long FORGET_AFTER = 20L * 60 * 60 * 20;

    private final Map<UUID, Sighting> puppets = new HashMap<>();
    /**
     * Owner UUID to puppet ids burned while that owner was offline.
     */
    private final Map<UUID, Set<UUID>> burned = new HashMap<>();

    public static PuppetLedger get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(PuppetLedger::new, PuppetLedger::load), NAME);
    }

    /**
     * Drops a sighting close to the stored one (same holder and dimension, under 4 blocks
     * Manhattan, under 1,200 ticks later), so the save is not rewritten. The stored time is not
     * refreshed, so a still puppet is rewritten about once a minute. Example: stored at (0,64,0)
     * tick 1000; (1,64,2) at tick 1500 is dropped, at tick 2300 it replaces it.
     */
    public void saw(UUID puppet, Sighting sighting) {
        Sighting old = puppets.get(puppet);
        if (old != null
                && old.holder().equals(sighting.holder())
                && old.dimension() == sighting.dimension()
                && old.pos().distManhattan(sighting.pos()) < 4
                && sighting.time() - old.time() < 20L * 60) return;
        puppets.put(puppet, sighting);
        setDirty();
    }

    public void forget(UUID puppet) {
        if (puppets.remove(puppet) != null) setDirty();
    }

    /**
     * Prunes every person's sightings older than FORGET_AFTER before collecting this person's,
     * newest first.
     */
    public List<Map.Entry<UUID, Sighting>> of(UUID person, long now) {
        List<Map.Entry<UUID, Sighting>> out = new ArrayList<>();
        boolean pruned = puppets.values().removeIf(s -> now - s.time() > FORGET_AFTER);
        if (pruned) setDirty();

        for (var entry : puppets.entrySet()) {
            if (entry.getValue().person().equals(person)) out.add(Map.entry(entry.getKey(), entry.getValue()));
        }
        out.sort((a, b) -> Long.compare(b.getValue().time(), a.getValue().time()));
        return out;
    }

    public void burnedWhileAway(UUID person, UUID puppet) {
        burned.computeIfAbsent(person, p -> new HashSet<>()).add(puppet);
        setDirty();
    }

    /**
     * Removes the queue, so each burn is returned once; setDirty is skipped when nothing was
     * queued.
     */
    public Set<UUID> takeBurned(UUID person) {
        Set<UUID> out = burned.remove(person);
        if (out == null) return Set.of();
        setDirty();
        return out;
    }

    /**
     * Skips entries lacking an id or person UUID or with an unparsable dimension; missing names
     * read as empty strings.
     */
    private static PuppetLedger load(CompoundTag tag, HolderLookup.Provider registries) {
        PuppetLedger ledger = new PuppetLedger();

        ListTag list = tag.getList("puppets", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.getCompound(i);
            if (!p.hasUUID("id") || !p.hasUUID("person")) continue;
            ResourceLocation dim = ResourceLocation.tryParse(p.getString("dim"));
            if (dim == null) continue;
            ledger.puppets.put(p.getUUID("id"), new Sighting(
                    p.getUUID("person"),
                    p.getString("name"),
                    p.getString("holder"),
                    ResourceKey.create(Registries.DIMENSION, dim),
                    BlockPos.of(p.getLong("pos")),
                    p.getLong("time")));
        }

        ListTag burnedList = tag.getList("burned", Tag.TAG_COMPOUND);
        for (int i = 0; i < burnedList.size(); i++) {
            CompoundTag b = burnedList.getCompound(i);
            if (!b.hasUUID("person")) continue;
            Set<UUID> set = new HashSet<>();
            // save writes UUIDs as int array tags, so only those are read; empty sets are dropped.
            for (Tag t : b.getList("puppets", Tag.TAG_INT_ARRAY)) set.add(NbtUtils.loadUUID(t));
            if (!set.isEmpty()) ledger.burned.put(b.getUUID("person"), set);
        }
        return ledger;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (var entry : puppets.entrySet()) {
            Sighting s = entry.getValue();
            CompoundTag p = new CompoundTag();
            p.putUUID("id", entry.getKey());
            p.putUUID("person", s.person());
            p.putString("name", s.personName());
            p.putString("holder", s.holder());
            p.putString("dim", s.dimension().location().toString());
            p.putLong("pos", s.pos().asLong());
            p.putLong("time", s.time());
            list.add(p);
        }
        tag.put("puppets", list);

        ListTag burnedList = new ListTag();
        for (var entry : burned.entrySet()) {
            CompoundTag b = new CompoundTag();
            b.putUUID("person", entry.getKey());
            ListTag ids = new ListTag();
            for (UUID id : entry.getValue()) ids.add(NbtUtils.createUUID(id));
            b.put("puppets", ids);
            burnedList.add(b);
        }
        tag.put("burned", burnedList);
        return tag;
    }
}
