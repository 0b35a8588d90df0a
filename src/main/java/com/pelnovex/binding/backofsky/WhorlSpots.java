package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.BindingMod;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fills the spots of a Whorl copy with their spawners.
 *
 * <p>A spot fills once the gauntlet allows its kind and a player in the copy stands
 * within {@link #NEAR} of it. A spot is marked filled before its spawner runs, so it
 * is never filled twice.</p>
 */
public final class WhorlSpots {
    private WhorlSpots() {
    }

    /** Distance in blocks within which a player wakes a spot. */
    public static final double NEAR = 48.0;

    /**
     * Fill every unfilled spot that the gauntlet allows and that a player in this copy
     * stands near. Does nothing when no template is ready or the copy's state is not open.
     * A spawner that throws is logged; its spot stays marked filled.
     */
    static void check(ServerLevel realm, WhorlCopies data, WhorlCopies.Copy copy,
                      List<ServerPlayer> inCopy) {
        WhorlTemplate t = WhorlTemplate.ready();
        // No template means no spot list, and spots only wake while the copy's state is open.
        if (t == null || !copy.state().open()) {
            return;
        }

        // Spot x and z are offsets from the copy's centre, but y is absolute. For example, centre
        // x 1000 and spot x -5 give x 995.
        BlockPos o = WhorlLayout.centre(copy.k);
        List<WhorlPlan.Spot> spots = t.plan().spots;
        for (int i = 0; i < spots.size(); i++) {
            if (copy.filled(i)) {
                continue;
            }
            WhorlPlan.Spot s = spots.get(i);
            if (!Gauntlet.fills(copy, s.kind())) {
                continue;
            }
            BlockPos at = new BlockPos(o.getX() + s.x(), s.y(), o.getZ() + s.z());
            if (!near(inCopy, at)) {
                continue;
            }
            WhorlSpawns.Spawner spawner = WhorlSpawns.get(s.kind());
            if (spawner == null) {
                continue; // no spawner registered for this kind yet
            }
            // The spot is marked before spawning, so a spawner that throws is not retried on every
            // later check.
            data.fill(copy, i);
            try {
                spawner.spawn(realm, copy.k, at, s.facing(), realm.getRandom());
            } catch (RuntimeException e) {
                BindingMod.LOGGER.error("The Whorl's '{}' spot at {} (copy {}) failed to fill",
                        s.kind(), at, copy.k, e);
            }
        }
    }

    private static boolean near(List<ServerPlayer> players, BlockPos at) {
        for (ServerPlayer p : players) {
            // Compares squared distances against 48² = 2304, measured to the block's horizontal
            // centre at its floor height.
            if (p.distanceToSqr(at.getX() + 0.5, at.getY(), at.getZ() + 0.5) < NEAR * NEAR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fill every unfilled spot the gauntlet allows, regardless of where players are.
     * Spots whose kind has no spawner stay unfilled.
     *
     * @return the spots filled by this call
     */
    static int fillAll(ServerLevel realm, WhorlCopies data, WhorlCopies.Copy copy) {
        // Unlike check, this ignores players and the copy's open state.
        WhorlTemplate t = WhorlTemplate.ready();
        if (t == null) {
            return 0;
        }
        int woke = 0;
        BlockPos o = WhorlLayout.centre(copy.k);
        List<WhorlPlan.Spot> spots = t.plan().spots;
        for (int i = 0; i < spots.size(); i++) {
            if (copy.filled(i)) {
                continue;
            }
            WhorlPlan.Spot s = spots.get(i);
            if (!Gauntlet.fills(copy, s.kind())) {
                continue;
            }
            WhorlSpawns.Spawner spawner = WhorlSpawns.get(s.kind());
            if (spawner == null) {
                continue;
            }
            // There is no try here. If a spawner throws, its spot stays marked, the exception
            // leaves this method, and the later spots stay unfilled.
            data.fill(copy, i);
            spawner.spawn(realm, copy.k, new BlockPos(o.getX() + s.x(), s.y(), o.getZ() + s.z()),
                    s.facing(), realm.getRandom());
            woke++;
        }
        return woke;
    }

}
