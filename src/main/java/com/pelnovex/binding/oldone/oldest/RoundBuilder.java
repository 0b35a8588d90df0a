package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.WhorlCopies;
import com.pelnovex.binding.backofsky.WhorlLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Lays the Round of each Whorl copy a batch at a time, within a time budget per server tick. */
public final class RoundBuilder {

    /** Time allowed per tick for laying, in nanoseconds. */
    private static final long BUDGET = 20_000_000L;
    /** Blocks set between two checks of the clock. */
    private static final int BATCH = 64;
    // How far around the centre the Round's chunks reach, in blocks.
    public static final int REACH = 48;

    /** The area cleared of an older plan's blocks before laying again. */
    private static final int CLEAR_R = 46;      // horizontal radius
    /**
     * Clearing covers 29 layers, from 8 below the centre to 20 above it.
     */
    private static final int CLEAR_LO = -8;      // lowest layer, relative to the centre
    private static final int CLEAR_HI = 20;      // highest layer, relative to the centre
    /**
     * CLEAR_SIDE is 93, so CLEAR_CELLS = 93 × 93 × 29 = 250,821 cells, walked by index across
     * ticks.
     */
    private static final int CLEAR_SIDE = CLEAR_R * 2 + 1, CLEAR_CELLS =
            CLEAR_SIDE * CLEAR_SIDE * (CLEAR_HI - CLEAR_LO + 1);

    private RoundBuilder() {}

    /** A Round being laid. {@code cleared} is -1 unless an older plan's blocks are cleared first. */
    private static final class Job {
        final int copy;
        /**
         * cleared is the next cell index to check while clearing; done is the next template index
         * to lay.
         */
        int done, ticks, cleared = -1, removed;
        long longest;
        Job(int copy) { this.copy = copy; }
    }

    private static final List<Job> JOBS = new ArrayList<>();

    /** Starts laying the Round of a copy. */
    static void start(ServerLevel realm, int copy) { start(realm, copy, false); }

    /** Lays a Round of an older plan again, clearing what the old plan left first. */
    static void relay(ServerLevel realm, int copy) {
        // Plan 5 is the current plan; resume relays anything recorded below it.
        BindingMod.LOGGER.info("Copy {}'s Round was laid by an older plan: laying it again by plan {}", copy, RoundTemplate.VERSION);
        start(realm, copy, true);
    }

    private static void start(ServerLevel realm, int copy, boolean clear) {
        OldestRecord record = OldestRecord.get(realm.getServer());
        OldestRecord.Round round = record.begin(copy);
        // The state is recorded before the job exists, so a restart finds BUILDING and resume
        // starts it again.
        record.setState(round, OldestRecord.State.BUILDING);
        // Keep the Round's chunks loaded while it is laid.
        hold(realm, copy, true);
        RoundTemplate.prepare();
        // A copy already queued is not queued twice; its clear flag from this call is then
        // ignored.
        for (Job j : JOBS) if (j.copy == copy) return;
        Job job = new Job(copy);
        if (clear) job.cleared = 0;
        JOBS.add(job);
    }

    /** Whether the Round of this copy is being laid. */
    public static boolean building(int copy) {
        for (Job j : JOBS) if (j.copy == copy) return true;
        return false;
    }

    public static void clear() { JOBS.clear(); }

    /** After a restart: carries on unfinished Rounds and lays again those of an older plan (below plan 5). */
    public static void resume(MinecraftServer server) {
        ServerLevel realm = server.getLevel(BackOfSky.LEVEL);
        if (realm == null) return;
        // Iterates over a snapshot, since start writes to the same record while the loop runs.
        for (OldestRecord.Round r : List.copyOf(OldestRecord.get(server).all())) {
            // A half-laid Round of an older plan is also cleared before laying; a finished one is
            // relaid.
            if (r.state() == OldestRecord.State.BUILDING) start(realm, r.copy, r.version() < RoundTemplate.VERSION);
            else if (r.state() == OldestRecord.State.READY && r.version() < RoundTemplate.VERSION) relay(realm, r.copy);
        }
    }

    /** Whether a block is of the kinds a Round is made of. */
    private static boolean roundBlock(BlockState state) {
        if (state.isAir()) return false;
        Block b = state.getBlock();
        if (b == Blocks.DIORITE_WALL
                || b == Blocks.WHITE_CANDLE
                || b == Blocks.LIGHT
                || b == Blocks.QUARTZ_PILLAR
                || b == Blocks.SEA_LANTERN
                || b == Blocks.PEARLESCENT_FROGLIGHT
                || b == Blocks.CALCITE
                || b == Blocks.POLISHED_DIORITE
                || b == Blocks.POLISHED_DIORITE_STAIRS
                || b == Blocks.POLISHED_DIORITE_SLAB
                || b == Blocks.WAXED_CUT_COPPER
                || b == Blocks.WAXED_CUT_COPPER_SLAB
                || b == Blocks.WAXED_COPPER_GRATE
                || b == OldestBlocks.PIPE_KEYS.get()) return true;
        // The mod's own Round blocks.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
        // Only the mod's namespace counts here, so same-named blocks of other mods are left alone.
        return "binding".equals(id.getNamespace()) && (id.getPath().startsWith("whorlstone")
                || id.getPath().equals("starglass")
                || id.getPath().equals("star_lamp")
                || id.getPath().equals("updraft_vent"));
    }

    /**
     * Clears Round blocks that the current plan does not place, in slices until {@code until}; blocks a
     * player placed are kept. True once the whole area is done.
     */
    private static boolean clearSlice(ServerLevel realm, Job job, RoundTemplate template,
                                      long until, BlockPos.MutableBlockPos pos) {
        BlockPos c = WhorlLayout.centre(job.copy);
        BlockState air = Blocks.AIR.defaultBlockState();
        WhorlCopies.Copy whorl = WhorlCopies.get(realm.getServer()).get(job.copy);
        while (job.cleared < CLEAR_CELLS && System.nanoTime() < until) {
            // Clears in steps of 512 cells between clock checks.
            int end = Math.min(CLEAR_CELLS, job.cleared + 512);
            for (int i = job.cleared; i < end; i++) {
                // x varies fastest, then z, then y: index 93 gives dx = -46, dz = -45, dy = -8.
                int dx = i % CLEAR_SIDE - CLEAR_R;
                int dz = i / CLEAR_SIDE % CLEAR_SIDE - CLEAR_R;
                int dy = CLEAR_LO + i / (CLEAR_SIDE * CLEAR_SIDE);
                // Strictly inside radius 46; the square's corners are skipped.
                if (dx * dx + dz * dz >= CLEAR_R * CLEAR_R) continue;   // outside the circle
                if (template.has(dx, dy, dz)) continue;                  // the current plan sets this block
                pos.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                if (!roundBlock(realm.getBlockState(pos))) continue;
                if (whorl != null && whorl.placedByPlayer(pos)) continue;
                // Flag 18 is 2 | 16: sends the change to clients and skips neighbour shape
                // updates.
                realm.setBlock(pos, air, 18);
                job.removed++;
            }
            // The cursor moves past skipped cells too, so each cell is checked once.
            job.cleared = end;
        }
        return job.cleared >= CLEAR_CELLS;
    }

    /** Works on the pending Rounds until the tick's budget is spent. */
    public static void onServerTick(ServerTickEvent.Post event) {
        // Nothing to lay, so the tick costs nothing.
        if (JOBS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        ServerLevel realm = server.getLevel(BackOfSky.LEVEL);
        RoundTemplate template = RoundTemplate.ready();
        // Without the realm or a ready template, jobs wait untouched for a later tick.
        if (realm == null || template == null) return;
        long until = System.nanoTime() + BUDGET;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Iterator<Job> it = JOBS.iterator();
        // A job cut off by the budget keeps its cursor and carries on from there next tick.
        while (it.hasNext() && System.nanoTime() < until) {
            Job job = it.next();
            // A copy whose chunks are not all loaded is skipped and does not count a tick.
            if (!loaded(realm, job.copy)) continue;     // wait until all of its chunks are loaded
            BlockPos c = WhorlLayout.centre(job.copy);
            long began = System.nanoTime();
            job.ticks++;
            // Laying begins only once clearing has covered every cell.
            if (job.cleared >= 0 && !clearSlice(realm, job, template, until, pos)) {
                job.longest = Math.max(job.longest, System.nanoTime() - began);
                continue;      // clearing is not done yet
            }
            while (job.done < template.size() && System.nanoTime() < until) {
                int end = Math.min(template.size(), job.done + BATCH);
                for (int i = job.done; i < end; i++) {
                    pos.set(c.getX() + template.dx(i), c.getY() + template.dy(i), c.getZ() + template.dz(i));
                    // Same flag 18 as in clearing.
                    realm.setBlock(pos, RoundPalette.state(template.part(i), template.variant(i)), 18);
                }
                job.done = end;
            }
            job.longest = Math.max(job.longest, System.nanoTime() - began);
            if (job.done >= template.size()) {
                // Removed through the iterator, the only safe way to drop it mid-loop.
                it.remove();
                BindingMod.LOGGER.info("Laid the Round of copy {} of the Whorl (plan {}): {} blocks ({} of them light){} over {} ticks (the longest {} ms)",
                        job.copy, 5, template.size(), template.fills(),
                        job.cleared >= 0 ? ", " + job.removed + " left by an older plan cleared" : "",
                        job.ticks, job.longest / 1_000_000);
                // The job is already gone, so building(copy) is false when furnished runs.
                OldestFights.furnished(realm, job.copy);
            }
        }
    }

    private static boolean loaded(ServerLevel realm, int copy) {
        for (int[] c : chunks(copy))
            if (realm.getChunkSource().getChunkNow(c[0], c[1]) == null) return false;
        return true;
    }

    /** The chunks within {@link #REACH} of the copy's centre. */
    public static List<int[]> chunks(int copy) {
        BlockPos c = WhorlLayout.centre(copy);
        List<int[]> list = new ArrayList<>();
        // The >> 4 floors for negative coordinates too: centre x = 0 spans chunks -3 to 3, so 7 ×
        // 7 = 49 chunks.
        for (int cx = (c.getX() - REACH) >> 4; cx <= (c.getX() + REACH) >> 4; cx++)
            for (int cz = (c.getZ() - REACH) >> 4; cz <= (c.getZ() + REACH) >> 4; cz++)
                list.add(new int[] { cx, cz });
        return list;
    }

    /** Forces or releases the Round's chunks, and records the change; does nothing if already so. */
    public static void hold(ServerLevel realm, int copy, boolean on) {
        OldestRecord record = OldestRecord.get(realm.getServer());
        OldestRecord.Round round = record.begin(copy);
        // Asking for the state already recorded changes no chunk.
        if (round.held() == on) return;
        for (int[] c : chunks(copy))
            realm.setChunkForced(c[0], c[1], on);
        record.setHeld(round, on);
    }

    /** Opens the bowl by removing the stone of the Round. */
    static void openBowl(ServerLevel realm, int copy) {
        RoundTemplate template = RoundTemplate.now();
        BlockPos c = WhorlLayout.centre(copy);
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < template.size(); i++) {
            // Only STONE parts are removed; everything else of the Round stays.
            if (template.part(i) != RoundTemplate.Part.STONE) continue;
            pos.set(c.getX() + template.dx(i), c.getY() + template.dy(i), c.getZ() + template.dz(i));
            realm.setBlock(pos, air, 18);
        }
    }

    /** Whether the bowl is open: the block right below the centre is air. */
    static boolean bowlOpen(ServerLevel realm, int copy) {
        BlockPos c = WhorlLayout.centre(copy);
        // Relies on the block one below the centre being air only once the bowl is open.
        return realm.getBlockState(c.offset(0, -1, 0)).isAir();
    }

    /** Progress text for a Round being laid, or null if it is not. */
    @Nullable
    public static String describe(int copy) {
        // Queued jobs that are still clearing report 0 blocks so far.
        for (Job j : JOBS) if (j.copy == copy)
            return "laying: " + j.done + " blocks so far";
        return null;
    }
}
