package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.BindingMod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Lays the chambers' templates a little every server tick, under a time
 * budget, until each chamber is whole.
 */
public final class WombBuilder {

    /** Blocks laid between checks of the time budget. */
    private static final int BATCH = 64;

    /** Nanoseconds all building may spend in one tick. */
    private static final long BUDGET = 25_000_000L;

    private static final class Job {
        final int k;
        int done;
        int ticks;
        long longest;

        Job(int k) { this.k = k; }
    }

    /**
     * Held in memory only. After a restart, resume() starts every BUILDING chamber again from its
     * first block.
     */
    private static final List<Job> JOBS = new ArrayList<>();

    private WombBuilder() {}

    /** Begin laying a chamber's template. Idempotent. */
    public static void start(ServerLevel womb, WombArenas.Arena arena) {
        // keep the chamber's chunks loaded while it is built
        WombArenas.force(womb, arena, true);
        WombTemplate.prepare();
        for (Job j : JOBS) if (j.k == arena.k) return;
        JOBS.add(new Job(arena.k));
    }

    public static boolean building(int k) {
        for (Job j : JOBS) if (j.k == k) return true;
        return false;
    }

    /** Forget all pending work. */
    public static void clear() {
        JOBS.clear();
    }

    /**
     * Restart building every chamber still in the BUILDING state, e.g. after
     * the server restarts.
     */
    public static void resume(MinecraftServer server) {
        ServerLevel womb = server.getLevel(WombRealm.WOMB);
        if (womb == null) return;
        for (WombArenas.Arena a : WombArenas.get(server).all()) {
            if (a.state() == WombArenas.State.BUILDING) start(womb, a);
        }
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (JOBS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        ServerLevel womb = server.getLevel(WombRealm.WOMB);
        WombTemplate template = WombTemplate.ready();
        // Jobs stay queued while the Womb level or the template isn't ready.
        if (womb == null || template == null) return;

        // One budget is shared by all jobs in a tick: 25 ms of a 50 ms tick.
        long until = System.nanoTime() + BUDGET;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Iterator<Job> it = JOBS.iterator();
        // Jobs earlier in the list are served first. Those after the one that uses up the budget
        // wait for a later tick.
        while (it.hasNext() && System.nanoTime() < until) {
            Job job = it.next();
            WombArenas.Arena arena = WombArenas.get(server).get(job.k);
            if (arena == null || arena.state() == WombArenas.State.OVER) {
                it.remove();
                continue;
            }
            // getChunkNow checks without loading. The forced chunks come in over later ticks.
            if (!loaded(womb, arena)) continue; // wait until every chunk is loaded
            BlockPos c = arena.centre();
            long began = System.nanoTime();
            job.ticks++;
            // The budget is checked only between batches, so a tick can overrun it by up to one
            // batch of 64 blocks.
            while (job.done < template.size() && System.nanoTime() < until) {
                int end = Math.min(template.size(), job.done + BATCH);
                for (int i = job.done; i < end; i++) {
                    pos.set(c.getX() + template.dx(i), c.getY() + template.dy(i), c.getZ() + template.dz(i));
                    // flags 18: sent to clients, without neighbour or shape updates
                    womb.setBlock(pos, template.state(i), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
                job.done = end;
            }
            // The longest time this job spent in a single tick.
            job.longest = Math.max(job.longest, System.nanoTime() - began);
            if (job.done >= template.size()) {
                it.remove();
                BindingMod.LOGGER.info("Built chamber {} of the Womb: {} blocks over {} ticks (the longest {} ms)",
                        job.k, template.size(), job.ticks, job.longest / 1_000_000);
                built(womb, arena);
            }
        }
    }

    private static boolean loaded(ServerLevel womb, WombArenas.Arena arena) {
        for (int[] c : arena.chunks()) {
            if (womb.getChunkSource().getChunkNow(c[0], c[1]) == null) return false;
        }
        return true;
    }

    /** Marks a finished chamber ready and furnishes it. */
    private static void built(WombArenas.Arena arena, ServerLevel womb, boolean unused) {
        built(womb, arena);
    }

    private static void built(ServerLevel womb, WombArenas.Arena arena) {
        WombArenas data = WombArenas.get(womb.getServer());
        // A chamber whose state changed while it was building is left as it is.
        if (arena.state() != WombArenas.State.BUILDING) return; // only a chamber still building becomes ready
        data.setState(arena, WombArenas.State.READY);
        Mothers.furnish(womb, arena);
    }

    @Nullable
    public static String describe(int k) {
        for (Job j : JOBS) {
            // Returns null when no job for this chamber is pending.
            if (j.k == k) return "building: " + j.done + " blocks laid";
        }
        return null;
    }
}
