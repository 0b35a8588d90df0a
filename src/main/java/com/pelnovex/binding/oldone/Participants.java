package com.pelnovex.binding.oldone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Who is near a fight and who took part in it.
 *
 * <p>Time spent within reach is added up per player; once it reaches {@code enough}
 * ticks, or the player hurts the boss, they count as having taken part. Separately
 * a list of players near right now is kept for scaling the fight.
 */
public class Participants {

    /**
     * Reach is compared squared. A player exactly at reach is still counted.
     */
    private final double reach;
    private final int enough;

    /** Everyone who has been somewhere close, and for how long. */
    private final Map<UUID, Integer> seen = new LinkedHashMap<>();
    /** Everyone who stayed long enough or hurt the boss. */
    private final Set<UUID> tookPart = new HashSet<>();


    /**
     * This is reused between counts and returned as-is by near(), so the next count clears what
     * callers were handed.
     */
    private final List<ServerPlayer> near = new ArrayList<>();
    /** The level of the last count; players who have left it drop out of {@link #near()}. */
    @Nullable private Level countedIn;

    public Participants(double reach, int enough) {
        this.reach = reach;
        this.enough = enough;
    }

    /** Alive, not spectating and not in creative. */
    public static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isCreative();
    }

    /** Adds {@code ticks} to every eligible player within reach of {@code home} and refreshes who is near. */
    public void count(ServerLevel level, Vec3 home, int ticks) {
        // Cleared first so near holds only this count's players. Time in seen is kept.
        near.clear();
        countedIn = level;
        for (ServerPlayer player : level.players()) {
            if (!eligible(player)) continue;
            if (player.distanceToSqr(home) > reach * reach) continue;
            near.add(player);

            // Time accumulates across counts, even with gaps away. Counting 20 ticks every second
            // with enough = 200 marks a player after ten counts within reach.
            int total = seen.merge(player.getUUID(), ticks, Integer::sum);
            // Nothing ever removes from tookPart, so leaving or dying later does not undo taking
            // part.
            if (total >= enough) tookPart.add(player.getUUID());
        }
    }

    /** Players from the last count who are still eligible, present and in the same level. */
    public List<ServerPlayer> near() {
        // Filtered on read because players can die, leave or change level between counts. Before
        // any count, countedIn is null and nothing passes.
        near.removeIf(player -> !eligible(player) || player.isRemoved()
                || player.level() != countedIn);
        return near;
    }

    public int fighting(int cap) {
        // Clamped to 1..cap so scaling never sees zero. With cap 4, six near gives 4 and nobody
        // near gives 1. A cap below 1 still yields 1.
        return Math.max(1, Math.min(cap, near().size()));
    }

    /** A player who hurt the boss takes part at once, wherever they stand. */
    public void hurtBy(ServerPlayer player) {
        // putIfAbsent keeps time already counted and makes knows() true. Together with count, this
        // keeps every tookPart id inside seen, which save() relies on.
        seen.putIfAbsent(player.getUUID(), 0);
        tookPart.add(player.getUUID());
    }

    /** Whether the player has ever been seen here. */
    public boolean knows(UUID player) {
        return seen.containsKey(player);
    }

    /** Whether the player counts as having taken part. */
    public boolean tookPart(UUID player) {
        return tookPart.contains(player);
    }

    /** Everyone who took part. */
    public Set<UUID> all() {
        // This is the live set, not a copy.
        return tookPart;
    }

    /** Everyone ever seen, whether or not they are still logged in. */
    public Set<UUID> everyone() {
        // This is a live view of seen, so removing from it removes the player's time too.
        return seen.keySet();
    }

    /** Ticks the player has spent within reach. */
    public int timeIn(UUID player) {
        return seen.getOrDefault(player, 0);
    }

    /**
     * Each entry carries its own part flag, so only players in seen are written.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (var entry : seen.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.putUUID("id", entry.getKey());
            e.putInt("ticks", entry.getValue());
            e.putBoolean("part", tookPart.contains(entry.getKey()));
            list.add(e);
        }
        tag.put("seen", list);
        return tag;
    }

    public void load(@Nullable CompoundTag tag) {
        // Cleared first so a load replaces the state. A null tag leaves it empty.
        seen.clear();
        tookPart.clear();
        if (tag == null) return;
        // 10 is the compound tag type. A list of any other type reads as empty.
        for (Tag t : tag.getList("seen", 10)) {
            CompoundTag e = (CompoundTag) t;
            // Entries without an id are skipped.
            if (e.hasUUID("id")) {
                seen.put(e.getUUID("id"), e.getInt("ticks"));
                if (e.getBoolean("part")) tookPart.add(e.getUUID("id"));
            }
        }
    }
}
