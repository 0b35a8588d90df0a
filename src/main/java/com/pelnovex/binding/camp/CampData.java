/*
 * Keeps one saved map per level from altar position to camp record, holding the cult and a cleared
 * flag. know and clear update the map and mark it dirty so the game writes it at save time.
 * nearest answers position lookups for commands, and save and load turn the map into and out of a
 * list of compounds.
 */
package com.pelnovex.binding.camp;

import com.pelnovex.binding.cult.Cult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

// Every known camp in the saved world, by altar position: its cult and
// whether it has been cleared.
public class CampData extends SavedData {
  private static final String NAME = "binding_camps";

  // `cleared`: the camp is done.
  public record Camp(Cult cult, boolean cleared) {}

  private final Map<BlockPos, Camp> camps = new HashMap<>();

  public static CampData get(ServerLevel level) {
    // Loads through load when saved data exists, otherwise builds an empty instance. Later calls
    // on the same level get the same instance.
    return level.getDataStorage().computeIfAbsent(
        new SavedData.Factory<>(CampData::new, CampData::load), NAME);
  }

  // Remember a camp; re-remembering keeps an earlier `cleared` stamp.
  void know(BlockPos altar, Cult cult) {
    Camp old = camps.get(altar);
    // Same cult: no change and no dirty mark. A different cult replaces the record but keeps its
    // cleared flag.
    if (old != null && old.cult() == cult) return;
    // The key is stored as an immutable copy, because a mutable BlockPos changed later would be
    // lost to the HashMap.
    camps.put(altar.immutable(), new Camp(cult, old != null && old.cleared()));
    setDirty();
  }

  // Marks the camp as cleared.
  void clear(BlockPos altar, Cult cult) {
    Camp old = camps.get(altar);
    // Already cleared is a no-op. Otherwise the record is stored as cleared with the given cult,
    // even if the altar was unknown.
    if (old != null && old.cleared()) return;
    camps.put(altar.immutable(), new Camp(cult, true));
    setDirty();
  }

  boolean isCleared(BlockPos altar) {
    Camp camp = camps.get(altar);
    return camp != null && camp.cleared();
  }

  public Map<BlockPos, Camp> camps() {
    return Collections.unmodifiableMap(camps);
  }

  // The camp nearest to a position. A null cult matches any camp.
  @Nullable
  public BlockPos nearest(BlockPos pos, @Nullable Cult cult) {
    BlockPos best = null;
    double bestDist = Double.MAX_VALUE;
    for (Map.Entry<BlockPos, Camp> entry : camps.entrySet()) {
      if (cult != null && entry.getValue().cult() != cult) continue;
      // Squared distance avoids a sqrt. On a tie, the first entry in iteration order wins.
      double d = entry.getKey().distSqr(pos);
      if (d < bestDist) { bestDist = d; best = entry.getKey(); }
    }
    return best;
  }

  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    ListTag list = new ListTag();
    for (Map.Entry<BlockPos, Camp> entry : camps.entrySet()) {
      CompoundTag camp = new CompoundTag();
      camp.putLong("Pos", entry.getKey().asLong());
      camp.putString("Cult", entry.getValue().cult().id());
      camp.putBoolean("Cleared", entry.getValue().cleared());
      list.add(camp);
    }
    tag.put("Camps", list);
    return tag;
  }

  private static CampData load(CompoundTag tag, HolderLookup.Provider registries) {
    CampData data = new CampData();
    ListTag list = tag.getList("Camps", Tag.TAG_COMPOUND);
    for (int i = 0; i < list.size(); i++) {
      CompoundTag camp = list.getCompound(i);
      Cult cult = Cult.byId(camp.getString("Cult"));
      // An entry with an unrecognised cult id is dropped, so the next save no longer contains it.
      if (cult != null)
        data.camps.put(BlockPos.of(camp.getLong("Pos")),
            new Camp(cult, camp.getBoolean("Cleared")));
    }
    return data;
  }
}
