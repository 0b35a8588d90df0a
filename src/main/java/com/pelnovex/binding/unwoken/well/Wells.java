package com.pelnovex.binding.unwoken.well;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.unwoken.UnwokenData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The wells, as the world meets them, near each player. Everything here is cheap until a site has to be worked
 * out; what is expensive is done once, and where possible on the side.
 */
public final class Wells {
    private Wells() {}

    /** How near a player must be to an unchecked site for it to be checked. */
    private static final double SETTLE = 32.0;
    /** How near a player must be to a known well for Follow the Bells. */
    private static final double FOLLOWED = 16.0;

    // ── Foresight, off the server thread ──────────────────────────────────────────
    //
    // Working out a well site is costly, so it may be done ahead of time on a thread of our own: single,
    // low-priority and daemon, so that it never holds the server up when it stops.
    private static final Map<Long, WellFeature.Foreseen> FORESEEN = new ConcurrentHashMap<>();
    /**
     * Marks sites with a request queued or running, so a site is asked for at most once at a time.
     */
    private static final Map<Long, Boolean> PENDING = new ConcurrentHashMap<>();
    /** Bumped by {@link #clear()}, so that a result from before the clear is never written back. */
    private static final AtomicInteger EPOCH = new AtomicInteger();
    /**
     * A single thread runs the requests one after another, in the order they were asked.
     */
    private static final ExecutorService FORESIGHT = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Unwoken foresight");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** What a well site will hold, worked out now on the calling thread if not already known, and cached. */
    public static WellFeature.Foreseen foreseen(ServerLevel level, ChunkPos site) {
        // This can stall the calling thread for a full foresee. The result stays until clear() or
        // until the site is struck off.
        return FORESEEN.computeIfAbsent(site.toLong(), key -> WellFeature.foresee(level, site));
    }

    /** Foresight if it has arrived; otherwise it is requested in the background and null is returned. */
    @Nullable
    private static WellFeature.Foreseen foreseenSoon(ServerLevel level, ChunkPos site) {
        long key = site.toLong();
        WellFeature.Foreseen known = FORESEEN.get(key);
        // Returns null without queueing when another request for this site is already pending.
        if (known != null || PENDING.putIfAbsent(key, Boolean.TRUE) != null) return known;
        // Captured before queueing: a clear() after this point makes the job skip its work or drop
        // its result.
        int epoch = EPOCH.get();
        try {
            FORESIGHT.execute(() -> {
                try {
                    // Checked before the costly work, and again before writing, because clear()
                    // may run while foresee does.
                    if (epoch != EPOCH.get()) return;
                    WellFeature.Foreseen f = WellFeature.foresee(level, site);
                    synchronized (EPOCH) { if (epoch == EPOCH.get()) FORESEEN.put(key, f); }
                } catch (RuntimeException e) {
                    BindingMod.LOGGER.warn("[unwoken] couldn't foresee the Well site at chunk {}", site, e);
                } finally {
                    // In finally, so a failed or skipped job frees the site to be asked again.
                    PENDING.remove(key);
                }
            });
        } catch (RejectedExecutionException ignored) {
            PENDING.remove(key); // a later call may ask again
        }
        return null;
    }

    /** The nearest place where a well stands: a known mouth, or the mouth a nearby site will have. */
    @Nullable
    public static BlockPos nearest(ServerLevel level, int x, int z, int radius) {
        // Wells exist only in the Overworld.
        if (level.dimension() != Level.OVERWORLD) return null;
        UnwokenData data = UnwokenData.get(level.getServer());
        // Sites come nearest first; stop once they lie beyond the nearest known mouth.
        BlockPos best = knownNearest(data, x, z, radius);
        // With no known mouth, radius² is the bound, which the sites from within() already
        // satisfy.
        double bestD = best == null ? (double) radius * radius : sq(best.getX() - x, best.getZ() - z);
        for (ChunkPos site : WellSites.within(level.getSeed(), x, z, radius)) {
            double d = sq(site.getMiddleBlockX() - x, site.getMiddleBlockZ() - z);
            // Sites are nearest first, so no later site can beat best.
            if (d > bestD) break;
            if (data.struck(site)) continue;
            BlockPos mouth = data.mouth(site);
            // May work the site out here, on the calling thread.
            if (mouth == null) mouth = foreseen(level, site).mouth();
            // A foreseen site without a mouth is passed over and the search goes on.
            if (mouth != null) return mouth;
        }
        return best;
    }

    /**
     * The nearest well found so far, and whether a nearer one might still exist at a site whose foresight has not
     * yet arrived.
     *
     * <p>{@link #nearestSoFar} never works a site out on the calling thread; at most {@code ask} unknown sites are
     * requested per call.
     */
    public record Nearest(@Nullable BlockPos well, boolean unsure) {}
    public static Nearest nearestSoFar(ServerLevel level, int x, int z, int radius, int ask) {
        if (level.dimension() != Level.OVERWORLD) return new Nearest(null, false);
        UnwokenData data = UnwokenData.get(level.getServer());
        BlockPos best = knownNearest(data, x, z, radius);
        double bestD = best == null ? (double) radius * radius : sq(best.getX() - x, best.getZ() - z);
        boolean unsure = false;
        for (ChunkPos site : WellSites.within(level.getSeed(), x, z, radius)) {
            double d = sq(site.getMiddleBlockX() - x, site.getMiddleBlockZ() - z);
            if (d > bestD) break;
            if (data.struck(site)) continue;
            BlockPos mouth = data.mouth(site);
            if (mouth == null) {
                WellFeature.Foreseen f = FORESEEN.get(site.toLong());
                if (f == null) {
                    // ask is spent on every unknown site, including ones already pending. At most
                    // ask new requests are sent.
                    if (ask-- > 0) foreseenSoon(level, site);
                    // The search carries on past an unknown site, so a farther well may come back
                    // with unsure set.
                    unsure = true;
                    continue;
                }
                mouth = f.mouth();
            }
            if (mouth != null) return new Nearest(mouth, unsure);
        }
        return new Nearest(best, unsure);
    }

    @Nullable
    private static BlockPos knownNearest(UnwokenData data, int x, int z, int radius) {
        BlockPos best = null;
        // Uses <=, so among mouths at equal distance the last one seen wins.
        double bestD = (double) radius * radius;
        for (BlockPos mouth : data.wells()) {
            double d = sq(mouth.getX() - x, mouth.getZ() - z);
            if (d <= bestD) { best = mouth; bestD = d; }
        }
        return best;
    }

    private static double sq(double dx, double dz) { return dx * dx + dz * dz; }

    /** Checks the loaded well sites near a player, and fires Follow the Bells near a known well. */
    public static void visit(ServerPlayer player) {
        // Spectators neither check sites nor earn the advancement.
        if (!(player.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD || player.isSpectator())
            return;
        UnwokenData data = UnwokenData.get(level.getServer());
        int px = player.getBlockX(), pz = player.getBlockZ();
        // Sites are asked whether they were built — but only those already loaded, where the asking is free.
        for (ChunkPos site : WellSites.within(level.getSeed(), px, pz, 40)) {
            if (data.struck(site) || data.mouth(site) != null) continue;
            double dx = site.getMiddleBlockX() + 0.5 - player.getX(), dz = site.getMiddleBlockZ() + 0.5 - player.getZ();
            // 1024 is 32², matching SETTLE; the distance is measured to the centre of the site's
            // middle block.
            if (dx * dx + dz * dz > 1024.0) continue;
            // getChunkNow returns null for a chunk that is not loaded, and never loads it.
            LevelChunk chunk = level.getChunkSource().getChunkNow(site.x, site.z);
            if (chunk == null) continue; // it will be asked when it is loaded, the next time a player is near.
            GreatBellBlockEntity bell = bellIn(chunk);
            if (bell != null) data.knowWell(bell.mouth(), true);
            else {
                // A loaded site chunk with no Great Bell is struck off for good, and its cached
                // foresight goes with it.
                data.strike(site);
                FORESEEN.remove(site.toLong());
                BindingMod.LOGGER.info("[unwoken] the Well site at chunk {} has no Well: struck off", site);
            }
        }
        // Follow the Bells is earned by standing near a known well.
        for (BlockPos mouth : data.wells())
            if (sq(mouth.getX() + 0.5 - player.getX(), mouth.getZ() + 0.5 - player.getZ()) <= 256.0
                    && Math.abs(player.getY() - mouth.getY()) < 48.0) {
                ModTriggers.fire(player, "unwoken_follow_the_bells");
                // Fires once per visit, however many wells are near.
                break;
            }
    }

    @Nullable
    private static GreatBellBlockEntity bellIn(LevelChunk chunk) {
        // The first Great Bell found in the chunk is taken.
        for (BlockEntity be : chunk.getBlockEntities().values())
            if (be instanceof GreatBellBlockEntity bell) return bell;
        return null;
    }

    /** Forgets all foresight, and discards any still being worked out. */
    public static void clear() {
        // The epoch goes up before the maps are emptied, so a running job cannot write back into
        // the fresh cache.
        synchronized (EPOCH) {
            EPOCH.incrementAndGet();
            FORESEEN.clear();
        }
        PENDING.clear();
    }
}
