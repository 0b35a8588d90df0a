package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.door.DoorSocketBlock;
import com.pelnovex.binding.backofsky.door.DoorStoneBlock;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Brings copies of the Whorl laid by an older plan up to {@link #VERSION} by laying
 * the shipped per-version diffs ({@code data/binding/whorl_patch/}) over them, a
 * slice of each server tick at a time.
 *
 * <p>A cell is only changed if it still holds the material the diff says it held;
 * blocks placed by players are left alone. A copy's chunks are held while it is
 * patched, and its version mark only moves once the last diff has been laid and
 * has settled, so a restart simply starts the copy again from its mark.</p>
 */
public final class WhorlPatch {

    private WhorlPatch() {}

    /** The version this build patches copies to. */
    public static final int VERSION = 2;

    /** The least time, in ticks, a laid patch waits before the copy's version is
     *  marked; it waits longer while light work is pending. */
    private static final int SETTLE = 60;

    /** The most a laid patch waits, in ticks. */
    private static final int SETTLE_MAX = 600;

    /** A diff's magic number. */
    private static final int MAGIC = 0x57504154;

    /** The tag of the extra diff laid for a copy without its guardians, shipped as
     *  {@code gauntlet.bin}. */
    static final int GAUNTLET = 1100;

    /** The chunk ticket holding a copy's chunks while it is patched. */
    private static final TicketType<ChunkPos> HOLD = TicketType.create("binding_whorl_patch",
            Comparator.comparingLong(ChunkPos::toLong));

    /** One diff, as columns: each cell's offset from the copy's centre and its
     *  height, the material it should still hold and the one it gets. */
    private record Changes(int version, short[] dx, short[] y, short[] dz, short[] was, short[] now) {
        /**
         * All five columns have this length.
         */
        int size() {
            return dx.length;
        }
    }

    /** The diffs read so far, by version. */
    private static final Map<Integer, Changes> READ = new HashMap<>();

    /** One copy on its way to the new version. */
    private static final class Job {
        /**
         * The copy this job patches; at most one job per copy.
         */
        final int k;
        /** The diffs to lay, in order. */
        final List<Changes> steps;
        /** Every chunk a step touches. */
        final LongSet chunks = new LongOpenHashSet();
        /**
         * step is the diff being laid; done is the next cell within it.
         */
        int step, done;
        /** The tally for the report. */
        int changed, already, kept;
        /** The game time the last step was laid; -1 while still laying. */
        long laid = -1;
        /**
         * Whether this job's tickets are currently added.
         */
        boolean held;

        Job(int k, List<Changes> steps) {
            this.k = k;
            this.steps = steps;
        }
    }

    private static final List<Job> JOBS = new ArrayList<>();

    /** The last patch's outcome. */
    private static @Nullable String lastReport;

    // --- boot / restart ---

    /** Starts a patch for every open or fighting copy laid before {@link #VERSION}. */
    static void resume(MinecraftServer server) {
        ServerLevel realm = server.getLevel(BackOfSky.LEVEL);
        if (realm == null) {
            return;
        }
        for (WhorlCopies.Copy c : WhorlCopies.get(server).all()) {
            // Only open or fighting copies are patched; closed ones keep their version.
            if (c.version() < VERSION && (c.state() == WhorlCopies.State.OPEN || c.state() == WhorlCopies.State.FIGHT)) {
                start(realm, c, c.version());
            }
        }
    }

    /** Drops every job: a copy's version mark only moves when its patch is done,
     *  so an unfinished copy is picked up again from its mark. */
    static void clear() {
        JOBS.clear();
    }

    /** Starts bringing the copy up to {@link #VERSION} from version {@code from},
     *  unless a job already carries it; {@code false} when there is nothing to lay. */
    static boolean start(ServerLevel realm, WhorlCopies.Copy c, int from) {
        return start(realm, c, from, false);
    }

    /** As {@link #start(ServerLevel, WhorlCopies.Copy, int)}, with the gauntlet's diff
     *  laid last too when {@code gauntlet} is set. */
    static boolean start(ServerLevel realm, WhorlCopies.Copy c, int from, boolean gauntlet) {
        for (Job j : JOBS) {
            // A copy already carried by a job is reported as started; the later call's gauntlet
            // flag is not added to that job.
            if (j.k == c.k) {
                return true;
            }
        }
        List<Changes> steps = new ArrayList<>();
        // Versions below 1 count as 1, so the first diff ever laid is version 2's. For example,
        // from 0 or 1 with VERSION 2 lays only diff 2; from 2 lays nothing.
        for (int v = Math.max(1, from) + 1; v <= VERSION; v++) {
            Changes ch = changes(realm.getServer(), v);
            if (ch.size() > 0) {
                steps.add(ch);
            }
        }
        if (gauntlet) {
            Changes ch = changes(realm.getServer(), GAUNTLET);
            if (ch.size() > 0) {
                steps.add(ch);
            }
        }
        // No steps when every diff is missing, unreadable or empty. The copy's version then stays
        // where it is.
        if (steps.isEmpty()) {
            return false;
        }
        Job job = new Job(c.k, steps);
        BlockPos o = WhorlLayout.centre(c.k);
        for (Changes ch : steps) {
            for (int i = 0; i < ch.size(); i++) {
                // The shift floors negative coordinates, so x = -1 falls in chunk -1.
                job.chunks.add(ChunkPos.asLong((o.getX() + ch.dx[i]) >> 4, (o.getZ() + ch.dz[i]) >> 4));
            }
        }
        JOBS.add(job);
        BindingMod.LOGGER.info("Bringing the Whorl's copy {} (laid at version {}) up to version {}: the changes of version {} to {} ({} chunks)",
                c.k, c.version(), VERSION, Math.max(1, from) + 1, VERSION, job.chunks.size());
        return true;
    }

    /** {@code true} while the copy is having diffs laid. */
    public static boolean patching(int k) {
        for (Job j : JOBS) {
            if (j.k == k) {
                return true;
            }
        }
        return false;
    }

    /** The last outcome of laying diffs, or {@code null}. */
    public static @Nullable String lastReport() {
        return lastReport;
    }

    // --- the diffs ---

    /** One version's diff, read once; a missing or unreadable one is empty, with a
     *  warning or error logged. */
    private static Changes changes(MinecraftServer server, int v) {
        // Empty results are cached too, so a missing or broken diff is logged once and stays empty
        // until the server restarts.
        return READ.computeIfAbsent(v, version -> {
            // the gauntlet's diff ships under its own name
            ResourceLocation at = ResourceLocation.fromNamespaceAndPath("binding",
                    "whorl_patch/" + (version == GAUNTLET ? "gauntlet" : version) + ".bin");
            Optional<Resource> res = server.getResourceManager().getResource(at);
            if (res.isEmpty()) {
                BindingMod.LOGGER.warn("No patch for the Whorl's version {} ({}): copies laid before it stay as they are", v, at);
                return new Changes(version, new short[0], new short[0], new short[0], new short[0], new short[0]);
            }
            try (InputStream raw = res.get().open(); DataInputStream in = new DataInputStream(raw)) {
                // The version in the header must match the one asked for, so a file shipped under
                // another version's name is rejected.
                if (in.readInt() != MAGIC || in.readInt() != version) {
                    throw new IOException("not version " + version + "'s patch");
                }
                // After the magic number and version comes a cell count, then five shorts (10
                // bytes) per cell.
                int n = in.readInt();
                short[] dx = new short[n];
                short[] y = new short[n];
                short[] dz = new short[n];
                short[] was = new short[n];
                short[] now = new short[n];
                for (int i = 0; i < n; i++) {
                    dx[i] = in.readShort();
                    y[i] = in.readShort();
                    dz[i] = in.readShort();
                    was[i] = in.readShort();
                    now[i] = in.readShort();
                    // Both materials must be non-negative, and their low byte must index
                    // WhorlPlan.Mat.VALUES. One bad cell throws away the whole diff, so no partial
                    // diff is ever laid.
                    if (was[i] < 0 || now[i] < 0 || (was[i] & 0xff) >= WhorlPlan.Mat.VALUES.length
                            || (now[i] & 0xff) >= WhorlPlan.Mat.VALUES.length) {
                        throw new IOException("cell " + i + " names a material the Whorl doesn't have "
                                + "(made from another plan?)");
                    }
                }
                return ordered(new Changes(version, dx, y, dz, was, now));
            } catch (IOException e) {
                BindingMod.LOGGER.error("Couldn't read the Whorl's patch {}: copies laid before it stay as they are", at, e);
                return new Changes(version, new short[0], new short[0], new short[0], new short[0], new short[0]);
            }
        });
    }

    /** A diff's cells in laying order: cells that get a block first, bottom up, then
     *  cells that become air, top down. */
    private static Changes ordered(Changes c) {
        Integer[] order = new Integer[c.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // the sort is stable: ties keep the diff's order
        Arrays.sort(order, (a, b) -> {
            // Material 0 is treated as air. Placing bottom up puts supporting blocks in before
            // those resting on them; clearing top down removes upper blocks before what holds
            // them.
            boolean ga = c.now[a] == 0, gb = c.now[b] == 0;
            if (ga != gb) {
                return ga ? 1 : -1;
            }
            return ga ? Integer.compare(c.y[b], c.y[a]) : Integer.compare(c.y[a], c.y[b]);
        });
        short[] dx = new short[order.length];
        short[] y = new short[order.length];
        short[] dz = new short[order.length];
        short[] was = new short[order.length];
        short[] now = new short[order.length];
        for (int i = 0; i < order.length; i++) {
            int j = order[i];
            dx[i] = c.dx[j];
            y[i] = c.y[j];
            dz[i] = c.dz[j];
            was[i] = c.was[j];
            now[i] = c.now[j];
        }
        return new Changes(c.version, dx, y, dz, was, now);
    }

    // --- the laying ---

    static void onServerTick(MinecraftServer server) {
        if (JOBS.isEmpty()) {
            return;
        }
        ServerLevel realm = server.getLevel(BackOfSky.LEVEL);
        if (realm == null) {
            return;
        }
        WhorlCopies data = WhorlCopies.get(server);
        // Each tick gets 16 ms of wall time, shared by every job. Jobs that come later in the list
        // wait for a later tick once it runs out.
        long until = System.nanoTime() + 16_000_000L;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        var it = JOBS.iterator();
        while (it.hasNext() && System.nanoTime() < until) {
            Job job = it.next();
            WhorlCopies.Copy copy = data.get(job.k);
            // A gone or closed copy loses its job without its version moving.
            if (copy == null || copy.state() == WhorlCopies.State.CLOSED) {
                // the copy is gone or closed: let its chunks go
                hold(realm, job, false);
                it.remove();
                continue;
            }
            if (!job.held) {
                hold(realm, job, true);
            }
            // wait until every chunk the job touches is loaded
            boolean in = true;
            for (LongIterator iterator = job.chunks.iterator(); iterator.hasNext(); ) {
                long cp = iterator.nextLong();
                // getChunkNow is null for a chunk that isn't fully loaded. The job is skipped this
                // tick, with its tickets still held.
                if (realm.getChunkSource().getChunkNow(ChunkPos.getX(cp), ChunkPos.getZ(cp)) == null) {
                    in = false;
                    break;
                }
            }
            if (!in) {
                continue;
            }
            if (job.laid >= 0) {
                // let the laid blocks settle (and the light catch up, up to
                // SETTLE_MAX) before marking the copy's version
                long waited = realm.getGameTime() - job.laid;
                // A laid copy waits at least 60 ticks. Past that, it keeps waiting only while the
                // light engine has work, and never past 600 ticks.
                if (waited < SETTLE_MAX && (waited < SETTLE || realm.getChunkSource().getLightEngine().hasLightWork())) {
                    continue;
                }
                // Tickets are released and the job dropped before the version moves. Nothing else
                // in this class moves a copy's version mark.
                hold(realm, job, false);
                it.remove();
                data.version(copy, VERSION);
                lastReport = String.format("copy %d: %d blocks changed to version %d's, %d were already, %d left as they were (changed since it was laid)",
                        job.k, job.changed, VERSION, job.already, job.kept);
                BindingMod.LOGGER.info("Patched the Whorl's {}", lastReport);
                continue;
            }
            BlockPos o = WhorlLayout.centre(job.k);
            while (job.step < job.steps.size() && System.nanoTime() < until) {
                Changes ch = job.steps.get(job.step);
                // Cells are laid in batches of 64 between clock checks. step and done record where
                // to resume next tick: a 150-cell diff takes 0-63, 64-127, then 128-149.
                int end = Math.min(ch.size(), job.done + 64);
                for (int i = job.done; i < end; i++) {
                    pos.set(o.getX() + ch.dx[i], ch.y[i], o.getZ() + ch.dz[i]);
                    // The gauntlet's removals apply only while its own diff is laid.
                    switch (patch(realm, copy, pos, ch.was[i], ch.now[i], ch.version == GAUNTLET)) {
                        case CHANGED -> job.changed++;
                        case ALREADY -> job.already++;
                        default -> job.kept++;
                    }
                }
                job.done = end;
                if (job.done >= ch.size()) {
                    job.step++;
                    job.done = 0;
                }
            }
            // laid is set only once every step is finished. The settle wait is measured from this
            // game time.
            if (job.step >= job.steps.size()) {
                job.laid = realm.getGameTime();
            }
        }
    }

    private enum Done { CHANGED, ALREADY, KEPT }

    /** Whether {@code there} matches the plan's state. Waylight and candle lighting,
     *  waterlogging, the door's spoke and socket state are never compared, and a
     *  stair's shape only when {@code shapes} is set. */
    static boolean same(BlockState there, BlockState plan, boolean shapes) {
        // Any air block matches an air plan.
        if (plan.isAir()) {
            return there.isAir();
        }
        if (there.getBlock() != plan.getBlock()) {
            return false;
        }
        for (Property<?> p : plan.getProperties()) {
            if ((shapes || p != StairBlock.SHAPE) && p != WaylightBlock.LIT && p != BlockStateProperties.WATERLOGGED
                    && p != DoorStoneBlock.SPOKE && p != DoorSocketBlock.STATE
                    && !(p == CandleBlock.LIT && plan.getBlock() instanceof CandleBlock)
                    && !there.getValue(p).equals(plan.getValue(p))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lays one cell. Blocks placed by players, cells that no longer hold the diff's
     * old material and blocks whose things must be kept are left as they are; a
     * waylight gets the copy's own lit state.
     */
    private static Done patch(ServerLevel realm, WhorlCopies.Copy copy, BlockPos pos, int was, int now, boolean gauntlet) {
        if (copy.placedByPlayer(pos)) {
            return Done.KEPT;
        }
        BlockState there = realm.getBlockState(pos);
        BlockState to = WhorlTemplate.stateOf(now);
        // Matching the new state exactly, stair shape included, counts as already done. The
        // old-state test below ignores stair shape, since that shape depends on the neighbours.
        if (same(there, to, true)) {
            return Done.ALREADY;
        }
        // A player's block is never touched, even if it happens to match. A block entity is
        // replaced only when keepsItsThings allows it.
        if (!same(there, WhorlTemplate.stateOf(was), false)
                || (there.hasBlockEntity() && keepsItsThings(realm, pos, there, to, gauntlet))) {
            return Done.KEPT;
        }
        if (to.is(WhorlBlocks.WAYLIGHT.get())) {
            BlockPos o = WhorlLayout.centre(copy.k);
            // A waylight's lit state comes from the copy's entry at the index of the WAYLIGHTS
            // position it sits on. A waylight cell matching no entry keeps the template's value.
            for (int n = 0; n < WhorlShape.WAYLIGHTS.size(); n++) {
                WhorlShape.Waylight w = WhorlShape.WAYLIGHTS.get(n);
                if (pos.getX() - o.getX() == w.bx() && pos.getY() == w.by() && pos.getZ() - o.getZ() == w.bz()) {
                    to = to.setValue(WaylightBlock.LIT, copy.lit(n));
                }
            }
        }
        // Without UPDATE_NEIGHBORS and with UPDATE_KNOWN_SHAPE, laying a cell sends no neighbour
        // or shape updates. Clients are still told.
        realm.setBlock(pos, to, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        return Done.CHANGED;
    }

    /** Whether a block with a block entity must be kept. Only the gauntlet's chests
     *  and bells going to air are removed, with any loot table cleared first. */
    private static boolean keepsItsThings(ServerLevel realm, BlockPos pos, BlockState there, BlockState to, boolean gauntlet) {
        // Only the gauntlet's diff may remove a chest or bell, and only to air.
        if (gauntlet && to.isAir() && (there.is(Blocks.CHEST) || there.is(Blocks.BELL))) {
            if (realm.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity box
                    && box.getLootTable() != null) {
                box.setLootTable(null);
            }
            return false;
        }
        return true;
    }

    // --- the chunks ---

    private static void hold(ServerLevel realm, Job job, boolean on) {
        for (LongIterator iterator = job.chunks.iterator(); iterator.hasNext(); ) {
            long cp = iterator.nextLong();
            ChunkPos c = new ChunkPos(cp);
            if (on) {
                // Level 2 tickets keyed by the chunk itself. Removal must pass the same type,
                // level and key to undo the add.
                realm.getChunkSource().addRegionTicket(HOLD, c, 2, c);
            } else {
                realm.getChunkSource().removeRegionTicket(HOLD, c, 2, c);
            }
        }
        job.held = on;
    }

    // --- the check ---

    /**
     * Compares a copy with the template (and, for a copy without its guardians, with
     * what the gauntlet's diff found there), and with the cells the latest diff
     * empties, and reports how many cells differ. Cells inside the Round are left
     * out. If some of the copy's chunks aren't loaded, they are held and the check
     * asks to be run again.
     */
    public static List<String> check(ServerLevel realm, int k) {
        List<String> out = new ArrayList<>();
        WhorlTemplate t = WhorlTemplate.ready();
        if (t == null) {
            out.add("the template isn't worked out yet");
            return out;
        }
        BlockPos o = WhorlLayout.centre(k);
        // 118 blocks around the centre. For a centre at x = 0 the chunks run from -118 >> 4 = -8
        // to 118 >> 4 = 7, which is 16 across.
        int r = 118;
        int missing = 0;
        for (int cx = (o.getX() - r) >> 4; cx <= (o.getX() + r) >> 4; cx++) {
            for (int cz = (o.getZ() - r) >> 4; cz <= (o.getZ() + r) >> 4; cz++) {
                if (realm.getChunkSource().getChunkNow(cx, cz) == null) {
                    missing++;
                }
            }
        }
        if (missing > 0) {
            // The check holds the chunks and returns without looking at anything; a later run
            // finds them loaded.
            WhorlBuilder.force(realm, k, true);
            out.add(missing + " of its chunks aren't in: holding them - run it again in a few seconds");
            return out;
        }
        WhorlCopies.Copy copy = WhorlCopies.get(realm.getServer()).get(k);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int differ = 0, shapes = 0, placed = 0, looked = 0;
        int round = 0;
        List<String> first = new ArrayList<>();
        // a copy without its guardians is judged against the gauntlet diff's old
        // states wherever that diff reaches
        boolean without = copy != null && !copy.guarded();
        // Keyed by the offset from the centre, not the world position, to match the template's
        // offsets.
        Map<Long, Short> older = new HashMap<>();
        if (without) {
            Changes g = changes(realm.getServer(), GAUNTLET);
            for (int i = 0; i < g.size(); i++) {
                older.put(BlockPos.asLong(g.dx[i], g.y[i], g.dz[i]), g.was[i]);
            }
        }
        for (int i = 0; i < t.size(); i++) {
            if (inRound(t.dx(i), t.y(i), t.dz(i))) {
                round++;
                continue;
            }
            // These cells are judged in the pass below against the states the gauntlet's diff
            // expects to find.
            if (without && older.containsKey(BlockPos.asLong(t.dx(i), t.y(i), t.dz(i)))) {
                continue;
            }
            pos.set(o.getX() + t.dx(i), t.y(i), o.getZ() + t.dz(i));
            looked++;
            BlockState there = realm.getBlockState(pos);
            BlockState plan = t.state(i);
            // a veil cell of a fallen guardian is meant to be open
            if (copy != null && copy.guarded()
                    && plan.is(WhorlBlocks.SLEEPERS_VEIL.get()) && lifted(t, copy, i)) {
                plan = Blocks.AIR.defaultBlockState();
            }
            if (same(there, plan, true)) {
                continue;
            }
            if (copy != null && copy.placedByPlayer(pos)) {
                placed++;
                continue;
            }
            if (same(there, plan, false)) {
                shapes++;
            } else {
                differ++;
                if (first.size() < 8) {
                    first.add(t.dx(i) + " " + t.y(i) + " " + t.dz(i) + ": " + name(there)
                            + " (the plan: " + name(plan) + ")");
                }
            }
        }
        // the cells the gauntlet's diff reaches, against the states it found there
        if (without) {
            for (Map.Entry<Long, Short> e : older.entrySet()) {
                BlockPos rel = BlockPos.of(e.getKey());
                if (inRound(rel.getX(), rel.getY(), rel.getZ())) {
                    continue;
                }
                pos.set(o.getX() + rel.getX(), rel.getY(), o.getZ() + rel.getZ());
                looked++;
                BlockState there = realm.getBlockState(pos);
                BlockState plan = WhorlTemplate.stateOf(e.getValue());
                if (same(there, plan, true)) {
                    continue;
                }
                // copy can't be null here: without needs a copy.
                if (copy.placedByPlayer(pos)) {
                    placed++;
                } else if (same(there, plan, false)) {
                    shapes++;
                } else {
                    differ++;
                    if (first.size() < 8) {
                        first.add(rel.getX() + " " + rel.getY() + " " + rel.getZ() + ": " + name(there)
                                + " (the Whorl without its guardians: " + name(plan) + ")");
                    }
                }
            }
        }
        // cells the latest diff turns to air that still hold a block
        Changes last = changes(realm.getServer(), VERSION);
        for (int i = 0; i < last.size(); i++) {
            if (last.now[i] != 0 || inRound(last.dx[i], last.y[i], last.dz[i])) {
                continue;
            }
            if (without && older.containsKey(BlockPos.asLong(last.dx[i], last.y[i], last.dz[i]))) {
                continue;
            }
            pos.set(o.getX() + last.dx[i], last.y[i], o.getZ() + last.dz[i]);
            looked++;
            BlockState there = realm.getBlockState(pos);
            if (there.isAir()) {
                continue;
            }
            if (copy != null && copy.placedByPlayer(pos)) {
                placed++;
            } else {
                differ++;
                if (first.size() < 8) {
                    first.add(last.dx[i] + " " + last.y[i] + " " + last.dz[i] + ": " + name(there) + " (the plan: air)");
                }
            }
        }
        out.add("copy " + k + (copy == null ? "" : " (version " + copy.version()
                + (copy.guarded() ? ", with its guardians" : ", without guardians") + ")") + ": " + looked + " cells looked at, "
                + differ + " differ from the plan, " + shapes + " only in a stair's shape, "
                + placed + " put there by players (" + round + " in the Round not looked at)");
        out.addAll(first);
        // The hold is let go only if the builder isn't using the chunks itself.
        if (!WhorlBuilder.building(k)) {
            WhorlBuilder.force(realm, k, false);
        }
        return out;
    }

    /** Whether cell {@code i} belongs to the veil of one of the three guardians
     *  that has fallen. */
    private static boolean lifted(WhorlTemplate t, WhorlCopies.Copy copy, int i) {
        for (int g = 0; g < 3; g++) {
            if (copy.fallen(g)) {
                for (int j : t.veil(g)) {
                    if (j == i) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether a cell lies in the Round, which the check leaves out. */
    private static boolean inRound(int dx, int y, int dz) {
        // The Round is a cylinder: horizontal distance under 48, and y up to 80. An offset of (30,
        // 40) is 50 away, so it is outside.
        return Math.hypot(dx, dz) < 48.0 && y <= 80;
    }

    private static String name(BlockState s) {
        String n = s.toString();
        // Turns "Block{minecraft:stone}" into "minecraft:stone" and keeps any "[...]" properties
        // that follow.
        return n.startsWith("Block{") ? n.substring(6).replaceFirst("}", "") : n;
    }
}
