package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.disguise.WornCorpses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * The registry of what is currently holding on: powers that last after they are
 * used, kept per player, and world effects with no player to belong to.
 */
final class PowerState {
    private PowerState() {
    }

    /**
     * One list per player UUID; a list left empty is removed rather than kept.
     */
    private static final Map<UUID, List<Lasting>> LASTING = new HashMap<>();
    private static final List<WorldEffect> WORLD = new ArrayList<>();
    /**
     * Same purpose as PENDING, for world effects begun during tickWorld.
     */
    private static final List<WorldEffect> WORLD_PENDING = new ArrayList<>();
    // Holds begun while a tick is running must not be added to the map mid-iteration.
    private static final Map<UUID, List<Lasting>> PENDING = new HashMap<>();
    /**
     * A single flag shared by player and world ticks; start() checks it to choose the pending
     * store.
     */
    private static boolean ticking;

    static void start(ServerPlayer player, Lasting power) {
        // Records whether the power began with no skin worn, so taking a skin off never stops it.
        power.bare = !WornCorpses.isWearing(player);
        (ticking ? PENDING : LASTING)
                .computeIfAbsent(player.getUUID(), id -> new ArrayList<>())
                .add(power);
    }

    static void start(WorldEffect effect) {
        (ticking ? WORLD_PENDING : WORLD).add(effect);
    }

    static List<Lasting> of(ServerPlayer player) {
        var list = LASTING.get(player.getUUID());
        // A copy, so callers may start or end powers while looping over it. Returns an empty list
        // when none.
        return list == null || list.isEmpty() ? List.of() : List.copyOf(list);
    }

    static void tick(ServerPlayer player, boolean wearing) {
        UUID id = player.getUUID();
        // Pulls in powers started since the last tick so they run this tick.
        merge(id);
        var list = LASTING.get(id);
        if (list == null)
            return;
        ticking = true;
        try {
            // Iterates a copy because tick and end may start or end powers of this same player.
            for (var power : List.copyOf(list)) {
                if (!list.contains(power))
                    continue; // ended between the copy and now
                // Counted before the check, so a power with life 3 ticks three times and ends
                // after the third.
                power.age++;
                // Powers begun without a skin, or that outlive it, keep running
                // when no skin is worn.
                boolean keep = (wearing || power.bare || power.outlivesSkin())
                        && power.tick(player);
                // Removed before end() is called, so end() never sees itself still listed.
                if (!keep || power.age >= power.life) {
                    list.remove(power);
                    power.end(player);
                }
            }
        } finally {
            ticking = false;
        }
        // Powers begun during this tick join now and first run next tick.
        merge(id);
        var left = LASTING.get(id);
        if (left != null && left.isEmpty())
            LASTING.remove(id);
    }

    private static void merge(UUID id) {
        var pending = PENDING.remove(id);
        if (pending != null)
            LASTING.computeIfAbsent(id, uuid -> new ArrayList<>()).addAll(pending);
    }

    /**
     * Ends every power of one player. {@code skinOnly} keeps the powers that
     * outlive the skin running.
     */
    static void endAll(ServerPlayer player, boolean skinOnly) {
        var list = LASTING.get(player.getUUID());
        if (list == null)
            return;
        for (var power : List.copyOf(list)) {
            if (skinOnly && power.outlivesSkin())
                continue;
            list.remove(power);
            power.end(player);
        }
        if (list.isEmpty())
            LASTING.remove(player.getUUID());
    }

    static void tickWorld() {
        ticking = true;
        try {
            WORLD.removeIf(effect -> !effect.tick());
        } finally {
            ticking = false;
        }
        // Effects started during this pass first tick on the next server tick.
        WORLD.addAll(WORLD_PENDING);
        WORLD_PENDING.clear();
    }

    /** The player whose lasting power holds {@code entity}, if any. */
    @Nullable
    static UUID holder(Entity entity) {
        // Scans every player's powers; the first match wins.
        for (var entry : LASTING.entrySet())
            for (var power : entry.getValue())
                if (power.holds(entity))
                    return entry.getKey();
        return null;
    }

    static boolean hidden(ServerPlayer player, Mob mob) {
        var list = LASTING.get(player.getUUID());
        if (list == null)
            return false;
        for (var power : list)
            if (power.hides(player, mob))
                return true;
        return false;
    }

    static boolean again(ServerPlayer player) {
        for (var power : of(player))
            if (power.again(player))
                return true;
        return false;
    }

    static boolean steadied(ServerPlayer player) {
        var list = LASTING.get(player.getUUID());
        if (list == null)
            return false;
        for (var power : list)
            if (power.steadies())
                return true;
        return false;
    }

    static void clear() {
        // Pending entries are dropped too, so nothing merges in after a restart.
        LASTING.clear();
        PENDING.clear();
        WORLD.clear();
        WORLD_PENDING.clear();
    }

    /** An effect with no player behind it; returns false when its work is done. */
    @FunctionalInterface
    interface WorldEffect {
        boolean tick();
    }
}
