/*
 * Keeps per-player win counts for each Old One, and a bundle of rewards waiting for each absent
 * player, as one saved-data instance on the Overworld. get loads that instance by NAME or creates
 * it. load and save turn both maps into NBT lists of compounds keyed by UUID and back. Each method
 * that changes a map calls setDirty so the change gets saved. OldOneRewards.rewardAbsent fills a
 * bundle through markWon and leaveFor, and OldOneRewards.deliver empties it through takeLeft.
 */
package com.pelnovex.binding.oldone;

import java.util.EnumMap;
import java.util.HashMap;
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
 * World record of how often each player has won against each of the Old Ones, and of the
 * rewards left for players who won while away.  Stored on the Overworld.
 */
public class OldOneRecord extends SavedData {

    private static final String NAME = "binding_old_ones";

    /**
     * A player missing from this map, or an Old One missing from a player's inner map, counts as
     * zero wins.
     */
    private final Map<UUID, EnumMap<OldOne, Integer>> won = new HashMap<>();

    /**
     * Rewards waiting for players who were not present when they won.
     */
    private final Map<UUID, CompoundTag> absent = new HashMap<>();

    public static OldOneRecord get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(OldOneRecord::new, OldOneRecord::load), NAME);
    }

    /**
     * Entries without an id are skipped. Counts of zero or less are dropped, and a player whose
     * counts are all dropped is left out entirely, so such a player reads back as having no wins.
     */
    private static OldOneRecord load(CompoundTag tag, HolderLookup.Provider registries) {
        OldOneRecord record = new OldOneRecord();
        for (Tag t : tag.getList("players", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            if (!entry.hasUUID("id")) {
                continue;
            }
            EnumMap<OldOne, Integer> counts = new EnumMap<>(OldOne.class);
            CompoundTag wins = entry.getCompound("won");
            for (OldOne one : OldOne.values()) {
                // getInt gives 0 for a missing key, so an Old One with nothing stored under its id
                // is simply not added.
                if (wins.getInt(one.id()) > 0) {
                    counts.put(one, wins.getInt(one.id()));
                }
            }
            if (!counts.isEmpty()) {
                record.won.put(entry.getUUID("id"), counts);
            }
        }
        for (Tag t : tag.getList("absent", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            if (entry.hasUUID("id")) {
                record.absent.put(entry.getUUID("id"), entry.getCompound("left"));
            }
        }
        return record;
    }

    /**
     * Writes the players and absent lists in the shape load reads back, with each count stored
     * under the Old One's id.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, EnumMap<OldOne, Integer>> entry : won.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.putUUID("id", entry.getKey());
            CompoundTag wins = new CompoundTag();
            entry.getValue().forEach((one, count) -> wins.putInt(one.id(), count));
            e.put("won", wins);
            list.add(e);
        }
        tag.put("players", list);

        ListTag away = new ListTag();
        for (Map.Entry<UUID, CompoundTag> entry : absent.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.putUUID("id", entry.getKey());
            e.put("left", entry.getValue());
            away.add(e);
        }
        tag.put("absent", away);
        return tag;
    }

    public void markWon(UUID player, OldOne one) {
        // A first win creates an empty EnumMap for the player, then merge adds one. A second win
        // over the same Old One leaves a count of 2.
        won.computeIfAbsent(player, id -> new EnumMap<>(OldOne.class)).merge(one, 1, Integer::sum);
        setDirty();
    }

    /**
     * Adds rewards for a player who is away: the items, loot tables to roll and advancement
     * events are appended to what is already waiting, and the xp is added up.
     */
    public void leaveFor(UUID player, CompoundTag left) {
        // The bundle starts empty on the first call. Each list is read from it (empty if absent),
        // extended with the new entries, and put back. items holds compounds, while rolls and
        // events hold strings; a list stored with another element type reads back empty. Two calls
        // with xp 5 and 10 leave xp 15.
        CompoundTag had = absent.computeIfAbsent(player, id -> new CompoundTag());
        for (String list : new String[]{"items", "rolls", "events"}) {
            ListTag into = had.getList(list, list.equals("items") ? Tag.TAG_COMPOUND : Tag.TAG_STRING);
            into.addAll(left.getList(list, list.equals("items") ? Tag.TAG_COMPOUND : Tag.TAG_STRING));
            had.put(list, into);
        }
        had.putInt("xp", had.getInt("xp") + left.getInt("xp"));
        setDirty();
    }

    /**
     * Removes and returns what was left for the player, or null if nothing is waiting.
     */
    @Nullable
    public CompoundTag takeLeft(UUID player) {
        // setDirty is called only when a bundle was actually removed, so asking for a player with
        // nothing waiting causes no save.
        CompoundTag left = absent.remove(player);
        if (left != null) {
            setDirty();
        }
        return left;
    }

    public int wins(UUID player, OldOne one) {
        EnumMap<OldOne, Integer> counts = won.get(player);
        return counts == null ? 0 : counts.getOrDefault(one, 0);
    }

    public boolean hasWon(UUID player, OldOne one) {
        return wins(player, one) > 0;
    }

    /**
     * Returns true only if each Old One in THE_THREE has at least one win. An Old One outside
     * THE_THREE is not checked.
     */
    public boolean hasWonAll(UUID player) {
        for (OldOne one : OldOne.THE_THREE) {
            if (!hasWon(player, one)) {
                return false;
            }
        }
        return true;
    }
}
