package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.door.DoorStoneBlock;
import com.pelnovex.binding.oldone.oldest.OldestFights;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Lays a Whorl over several server ticks, within a time budget per tick.
 */
public final class WhorlBuilder {

    private WhorlBuilder() {}

    /**
     * The nanoseconds of a server tick that laying may take.
     */
  static final long BUDGET = 16_000_000L;

    /**
     * Blocks laid between checks of the budget.
     */
  private static final int BATCH = 48;

    /**
     * Game ticks to wait after the last block is laid before the light may count as settled.
     */
    private static final int SETTLE = 60;

    /**
     * Game ticks after the last block is laid when the Whorl is finished even if light work remains.
     */
    private static final int SETTLE_MAX = 600;

    /**
     * One Whorl being laid, with the timings for its report.
     */
    private static final class Job {
        final int k;
        int done;
        int ticks;
        long longest;
        /**
         * A value of -1 means not measured yet.
         */
        long first = -1;   // nanoseconds spent in the first tick
        long spent;
        long began = -1;   // game time the laying started
      /**
             * Game time the last block was laid.
             */
            long laid = -1;
            int longestFrom, longestTo;   // the blocks laid in the longest tick
            @Nullable String report;   // this copy's report, logged once its light has settled

        Job(int k) {
            this.k = k;
        }
    }

    /** Layings in progress. */
    private static final List<Job> JOBS = new ArrayList<>();

    @Nullable private static String lastReport;

    /**
     * Holds the copy's chunks and queues it for laying, unless it already is.
     */
    public static void start(ServerLevel realm, int k) {
      force(realm, k, true);
      WhorlTemplate.prepare();
        // A second start for the same copy adds no second job.
        if (!building(k)) JOBS.add(new Job(k));
    }

    public static boolean building(int k) {
        for (Job j : JOBS) if (j.k == k) return true;
        return false;
    }

    public static void clear() {
        JOBS.clear();
    }

    /** After a restart: pick up every Whorl that was mid-build. */
    public static void resume(MinecraftServer server) {
        ServerLevel realm = server.getLevel(BackOfSky.LEVEL);
        if (realm == null) return;
        for (WhorlCopies.Copy c : WhorlCopies.get(server).all()) {
            // Only copies still marked BUILDING are picked up.
            if (c.state() == WhorlCopies.State.BUILDING) start(realm, c.k);
        }
    }

    // A ticket of our own that keeps the Whorl's chunks loaded while it is laid.
    private static final TicketType<ChunkPos> HOLD =
            TicketType.create("binding_whorl", Comparator.comparingLong(ChunkPos::toLong));
    private static final int HOLD_DISTANCE = 2;

    /** Holds or releases every chunk within reach of the copy's centre. */
    static void force(ServerLevel realm, int k, boolean on) {
        BlockPos c = WhorlLayout.centre(k);
        // This reach is in blocks and is turned into chunks with >> 4, which floors for negative
        // coordinates too. With the centre at x 0, the chunks run from -8 to 7. That is 16 a side
        // and 256 in all.
        int r = 118;
        ServerChunkCache chunks = realm.getChunkSource();
        for (int cx = (c.getX() - r) >> 4; cx <= (c.getX() + r) >> 4; cx++) {
            for (int cz = (c.getZ() - r) >> 4; cz <= (c.getZ() + r) >> 4; cz++) {
                ChunkPos pos = new ChunkPos(cx, cz);
                // Removal must use the same type, distance and key as the add, or the ticket is
                // not found.
                if (on) chunks.addRegionTicket(HOLD, pos, HOLD_DISTANCE, pos);
                else chunks.removeRegionTicket(HOLD, pos, HOLD_DISTANCE, pos);
            }
        }
    }

    /** True once every chunk the hold wanted is actually there, which is a different thing from it having been asked for. */
    private static boolean loaded(ServerLevel realm, int k) {
        BlockPos c = WhorlLayout.centre(k);
      int r = 118;   // must equal the reach in force
        for (int cx = (c.getX() - r) >> 4; cx <= (c.getX() + r) >> 4; cx++)
            for (int cz = (c.getZ() - r) >> 4; cz <= (c.getZ() + r) >> 4; cz++)
                if (realm.getChunkSource().getChunkNow(cx, cz) == null) return false;
        return true;
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (JOBS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        ServerLevel realm = server.getLevel(BackOfSky.LEVEL);
        // The template may not be read yet; try again next tick.
        WhorlTemplate template = WhorlTemplate.ready();
        if (realm == null || template == null) return;

        // One deadline covers every job this tick. Jobs nearer the head of the list are served
        // first, and the rest wait for the next tick once the time is used up.
        long until = System.nanoTime() + BUDGET;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        WhorlCopies data = WhorlCopies.get(server);

        Iterator<Job> it = JOBS.iterator();
        while (it.hasNext() && System.nanoTime() < until) {
            Job job = it.next();
            WhorlCopies.Copy copy = data.get(job.k);
          // A Whorl gone or closed mid-build is not laid, and its chunks are let go.
            if (copy == null || copy.state() == WhorlCopies.State.CLOSED) {
                force(realm, job.k, false);
              it.remove();
                continue;
            }
            // A job whose chunks are not yet loaded is skipped without holding up the others.
            if (!loaded(realm, job.k)) continue;   // wait for the held chunks to load

            // Once laid, wait for the light engine to settle, but no longer than SETTLE_MAX.
            if (job.laid >= 0) {
                long waited = realm.getGameTime() - job.laid;
                // After SETTLE_MAX (600 ticks, 30 s at 20 ticks a second), the Whorl finishes
                // whatever light work remains. Before then it needs at least SETTLE (60) ticks and
                // an idle light engine.
                if (waited < SETTLE_MAX
                        && (waited < SETTLE || realm.getChunkSource().getLightEngine().hasLightWork())) {
                    continue;
                }
                // The job is removed before finish runs, so building(k) is already false during
                // finish.
                it.remove();
                finish(realm, data, copy, template);
                BindingMod.LOGGER.info("Laid the Whorl's {} (its light settled in {} ticks)",
                        job.report, waited);
                continue;
            }
            // This is set only on the first tick that lays blocks, so the reported game ticks
            // leave out the wait for chunks.
            if (job.began < 0) job.began = realm.getGameTime();

            BlockPos c = WhorlLayout.centre(job.k);
            long began = System.nanoTime();
          int from = job.done;   // the first block laid this tick
            job.ticks++;
            // The clock is read only between batches, so a tick can overrun the budget by up to
            // one batch of 48 blocks.
            while (job.done < template.size() && System.nanoTime() < until) {
                int end = Math.min(template.size(), job.done + BATCH);
                for (int i = job.done; i < end; i++) {
                    pos.set(c.getX() + template.dx(i), template.y(i), c.getZ() + template.dz(i));
                  // 2|16: send the change to clients, without neighbour shape updates
                    realm.setBlock(pos, template.state(i), 18);
                }
                // Kept in the job, so the next tick resumes at this index.
                job.done = end;
            }
            long took = System.nanoTime() - began;
            if (job.first < 0) job.first = took;
            if (took > job.longest) { job.longest = took; job.longestFrom = from; job.longestTo = job.done; }
            job.spent += took;
            if (job.done >= template.size()) {
                job.laid = realm.getGameTime();
              // Logged once the light has settled.
                lastReport = job.report = String.format(
                        "copy %d: %d blocks over %d ticks (%d game ticks), longest %.1f ms a tick "
                                + "(blocks %d-%d; the first tick %.1f), %.0f ms in all",
                        job.k, template.size(), job.ticks, realm.getGameTime() - job.began, job.longest / 1e6,
                        job.longestFrom, job.longestTo, job.first / 1e6, job.spent / 1e6);
                // finish never runs in the tick that laid the last block, because the settle wait
                // starts from job.laid.
                continue;
            }
        }
    }

    /** The Whorl is laid and its light has settled: fill its chests, mark it, let its chunks go and open it. */
    private static void finish(ServerLevel realm, WhorlCopies data, WhorlCopies.Copy copy, WhorlTemplate template) {
        BlockPos c = WhorlLayout.centre(copy.k);
        // Each chest in the plan gets its loot table.
        for (WhorlPlan.Chest chest : template.plan().chests) {
            // Chest x and z are relative to the centre, while y is absolute, as in the template.
            BlockPos at = c.offset(chest.x(), 0, chest.z()).atY(chest.y());
            RandomizableContainer.setBlockEntityLootTable(realm, realm.getRandom(), at,
                    ResourceKey.create(Registries.LOOT_TABLE,
                            ResourceLocation.fromNamespaceAndPath("binding", chest.table())));
        }
        // Once any fight has been won, the hubstones show the mark.
        boolean marked = OldestFights.anyWon(realm.getServer());
        data.mark(copy, marked);
        if (marked) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int i : template.hubStones()) {
                pos.set(c.getX() + template.dx(i), template.y(i), c.getZ() + template.dz(i));
                BlockState s = realm.getBlockState(pos);
                // Only door stones take the mark, and any other block at a hub position is left as
                // it is.
                if (s.is(WhorlBlocks.DOOR_STONE.get())) {
                    realm.setBlock(pos, s.setValue(DoorStoneBlock.SPOKE, DoorStoneBlock.Spoke.MARK), Block.UPDATE_CLIENTS);
                }
            }
        }
        // The chunks need no longer be held.
        force(realm, copy.k, false);
        // Only a BUILDING copy becomes OPEN, and any other state is kept.
        if (copy.state() == WhorlCopies.State.BUILDING) data.setState(copy, WhorlCopies.State.OPEN);
        data.presence(copy, realm.getGameTime());

        OldestFights.furnish(realm, copy.k);

        boolean old = Gauntlet.laid(realm, data, copy);
        // Copies from before version 2, or reported old by the gauntlet, get patched.
        if (copy.version() < 2 || old) WhorlPatch.start(realm, copy, copy.version(), old);
    }

    /** A status line for a copy being laid, or null if it is not. */
    @Nullable
    public static String describe(int k) {
        for (Job j : JOBS) {
            if (j.k == k) return "laying: " + j.done + " blocks laid over " + j.ticks + " ticks";
        }
        return null;
    }

    @Nullable
    public static String lastReport() {
        return lastReport;
    }
}
