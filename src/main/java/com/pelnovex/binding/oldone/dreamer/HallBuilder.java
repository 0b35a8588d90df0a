/*
 * Carves numbered sanctums into the world over many server ticks and later patches them. start
 * queues a build job, and tick first force-loads that job's chunks, at most four per tick. On
 * later ticks it walks a cursor through the 55 by 104 by 46 cell layout, setting blocks until a 10
 * ms budget runs out. When every cell is set it marks the arena built in HallData and begins the
 * DreamerEntity for it. Every hundred ticks findUnlit queues open arenas whose light flag is
 * unset, and relightSome swaps their cells from the unlit layout to the lit one under its own
 * budget, while flood and drain let a caller fill or empty one horizontal layer a budgeted run at
 * a time.
 */
package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.block.AltarPartBlock;
import com.pelnovex.binding.block.CarvedEyeBlock;
import com.pelnovex.binding.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;

/**
 * Builds a Sunken Hall slice by slice across ticks: the voxel grid is 55 x 104 x 46 cells,
 * placed under a per-tick time budget.
 */
public final class HallBuilder {
    private HallBuilder() {}

    /** Time a tick may spend building, in nanoseconds. */
    private static final long BUDGET = 10_000_000L;
    /**
     * Set-block flags: 2 sends the change to clients and 16 skips neighbour shape updates, so
     * freshly placed cells do not reshape their neighbours while the carving is half built.
     */
    private static final int QUIET = 2 | 16;
    private static final int CHUNKS_A_TICK = 4;

    /**
     * Build progress for one sanctum: chunk counts how many entries of chunks have been
     * force-loaded, cursor is the next flat cell index for place, and done is set once every cell
     * is placed; the job then stays in JOBS until the following tick removes it.
     */
    private static final class Job {
        final int k;
        final List<ChunkPos> chunks;
        int chunk;
        int cursor;
        boolean done;

        Job(int k) {
            this.k = k;
            this.chunks = HallBuilder.chunks(k);
        }
    }

    private static final List<Job> JOBS = new ArrayList<>();
    private static final int LOOK_EVERY = 100;

    /**
     * A k that is already queued is ignored, so repeated calls never start a second carving of the
     * same slice.
     */
    public static void start(int k) {
        for (Job job : JOBS) if (job.k == k) return;
        JOBS.add(new Job(k));
    }

    /**
     * A k with no job counts as ready, so this is also true before start is called and after the
     * finished job has been dropped from JOBS.
     */
    public static boolean ready(int k) {
        for (Job job : JOBS) if (job.k == k) return job.done;
        return true;
    }

    /** A sanctum is being built but its stones are not stood yet. */
    public static boolean building(int k) {
        // Unlike ready, an unknown k gives false here.
        for (Job job : JOBS) if (job.k == k) return !job.done;
        return false;
    }

    /**
     * Drops every pending build and relight; chunks already forced stay forced until release is
     * called.
     */
    public static void clear() {
        JOBS.clear();
        RELIGHTS.clear();
    }

    public static void tick(MinecraftServer server) {
        // Runs on ticks whose count modulo 100 is 17, for example ticks 17, 117 and 217.
        if (server.getTickCount() % LOOK_EVERY == 17) findUnlit(server);
        if (JOBS.isEmpty() && RELIGHTS.isEmpty()) return;
        ServerLevel level = SunkenHall.level(server);
        if (level == null) return;
        long start = System.nanoTime();
        // Relighting runs first and shares the same start time, so the time it spends counts
        // against the build budget too.
        if (!RELIGHTS.isEmpty()) relightSome(level, start);
        Iterator<Job> it = JOBS.iterator();
        while (it.hasNext()) {
            Job job = it.next();
            // A job finished on an earlier tick is removed here, one tick after it set done.
            if (job.done) {
                it.remove();
                continue;
            }
            if (job.chunk < job.chunks.size()) {
                int n = 0;
                // Forces up to four chunks per tick; for example a 4 by 7 rectangle of 28 chunks
                // takes seven ticks before any block is placed.
                while (n < CHUNKS_A_TICK && job.chunk < job.chunks.size()) {
                    ChunkPos c = job.chunks.get(job.chunk);
                    level.setChunkForced(c.x, c.z, true);
                    ++n;
                    ++job.chunk;
                }
                // The return also skips every later job this tick, so jobs queued behind one that
                // is still loading wait for it.
                return; // Load first; place next tick with the budget intact.
            }
            // place resumes from job.cursor; on true the arena is flagged built in saved data and
            // the dreamer is begun for k.
            if (place(level, job, start)) {
                job.done = true;
                HallData.get(server).built(job.k);
                DreamerEntity.begin(level, job.k);
            }
            // Checked between jobs, so a job that ends under budget lets the next job start in the
            // same tick.
            if (System.nanoTime() - start > BUDGET) return;
        }
    }

    /** Places one tick's budget of cells; true once the whole carving is set. */
    private static boolean place(ServerLevel level, Job job, long start) {
        HallLayout hall = HallLayout.get();
        BlockPos o = SunkenHall.origin(job.k);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // 55 * 104 * 46 cells, walked with x fastest, then z, then y.
        int total = 263120;
        int n = 0;
        while (job.cursor < total) {
            // Worked example: i = 5776 gives x = -27 + 1 = -26, z = -58 + 105 % 104 = -57 and y =
            // -3 + 1 = -2; 5720 = 55 * 104 cells make one y layer.
            int i = job.cursor++;
            int x = -27 + i % 55;
            int z = -58 + i / 55 % 104;
            int y = -3 + i / 5720;
            byte m = hall.at(x, y, z);
            // Codes 0 and 1 both map to air in state, so these cells are skipped and whatever the
            // world already holds there stays.
            if (m == 0 || m == 1) continue;
            // Cells below y = 2 are waterlogged when their block supports it.
            level.setBlock(pos.set(o.getX() + x, o.getY() + y, o.getZ() + z),
                    state(m, y < 2, hall.glow(x, y, z)), QUIET);
            // The clock is read only every 256 placed blocks, and skipped cells do not count; the
            // cursor already points past the last placed cell, so the next tick resumes after it.
            if ((++n & 255) == 0 && System.nanoTime() - start > BUDGET) return false;
        }
        return true;
    }

    public static BlockState state(byte m, boolean wet) {
        return state(m, wet, 0);
    }

    /**
     * Maps a layout code to a block state; glow only affects codes 5, 29 and 7, and wet only
     * affects blocks that have a waterlogged property.
     */
    public static BlockState state(byte m, boolean wet, int glow) {
        BlockState s;
        if (m >= 12 && m < 20) {
            // Codes 12 to 19 cycle facing every four: m = 17 gives f = 1, so EAST, and because 17
            // >= 16 the stair is the top half.
            int f = (m - 12) % 4;
            Direction facing = f == 0 ? Direction.NORTH : f == 1 ? Direction.EAST : f == 2 ? Direction.SOUTH : Direction.WEST;
            s = ModBlocks.DEEPSTONE_BRICK_STAIRS.get().defaultBlockState()
                    .setValue(StairBlock.FACING, facing)
                    .setValue(StairBlock.HALF, m >= 16 ? Half.TOP : Half.BOTTOM);
        } else if (HallLayout.isVeins(m)) {
            // Offsets 0 to 4 pick a side and any other offset gives UP; only that one face is set
            // on the block.
            Direction on = switch (m - 23) {
                case 0 -> Direction.NORTH;
                case 1 -> Direction.EAST;
                case 2 -> Direction.SOUTH;
                case 3 -> Direction.WEST;
                case 4 -> Direction.DOWN;
                default -> Direction.UP;
            };
            s = ModBlocks.DEEP_VEINS.get().defaultBlockState().setValue(MultifaceBlock.getFaceProperty(on), true);
        } else {
            s = switch (m) {
                case 0, 1 -> Blocks.AIR.defaultBlockState();
                case 2 -> Blocks.WATER.defaultBlockState();
                case 4 -> ModBlocks.DEEPSTONE.get().defaultBlockState();
                // Glow is clamped to the 0 to 15 range of the property, so 20 becomes 15 and -3
                // becomes 0.
                case 5, 29 ->
                        ModBlocks.CHISELED_DEEPSTONE_BRICKS.get().defaultBlockState()
                                .setValue(CarvedEyeBlock.GLOW, Math.max(0, Math.min(15, glow)));
                case 6 -> ModBlocks.ABYSSAL_TILES.get().defaultBlockState();
                case 7 -> ModBlocks.ABYSSAL_PILLAR.get().defaultBlockState()
                        .setValue(AltarPartBlock.ACTIVE, glow > 0);
                case 8 -> ModBlocks.MIRE.get().defaultBlockState();
                case 9 -> ModBlocks.DEEPSTONE_BRICK_SLAB.get().defaultBlockState();
                case 10 -> ModBlocks.DEEPSTONE_BRICK_SLAB.get().defaultBlockState()
                        .setValue(SlabBlock.TYPE, SlabType.TOP);
                case 11 -> ModBlocks.ABYSSAL_TILE_SLAB.get().defaultBlockState();
                case 20 -> ModBlocks.SIGIL_LAMP.get().defaultBlockState();
                case 21 -> ModBlocks.ICHOR_LANTERN.get().defaultBlockState().setValue(LanternBlock.HANGING, true);
                case 22 -> ModBlocks.ICHOR_LANTERN.get().defaultBlockState();
                // Any code not listed above, such as 3, falls back to plain bricks.
                default -> ModBlocks.DEEPSTONE_BRICKS.get().defaultBlockState();
            };
        }
        if (wet && s.hasProperty(BlockStateProperties.WATERLOGGED)) {
            s = s.setValue(BlockStateProperties.WATERLOGGED, true);
        }
        return s;
    }

    /** The chunk rectangle the carved slice touches. */
    static List<ChunkPos> chunks(int k) {
        // The rectangle covers the grid's x range -27..27 and z range -58..45 around the origin;
        // >> 4 floors, so negative coordinates land in the right chunk, for example x = -1 gives
        // chunk -1.
        BlockPos o = SunkenHall.origin(k);
        List<ChunkPos> list = new ArrayList<>();
        for (int cx = (o.getX() - 27) >> 4; cx <= (o.getX() + 27) >> 4; ++cx)
            for (int cz = (o.getZ() - 58) >> 4; cz <= (o.getZ() + 45) >> 4; ++cz)
                list.add(new ChunkPos(cx, cz));
        return list;
    }

    /** Lets the slice's chunks unload again. */
    public static void release(ServerLevel level, int k) {
        // Recomputes the same rectangle from the origin, so it unforces exactly the chunks that
        // tick and hold forced.
        for (ChunkPos c : chunks(k)) level.setChunkForced(c.x, c.z, false);
    }

    /** Keeps the slice's chunks loaded. */
    public static void hold(ServerLevel level, int k) {
        for (ChunkPos c : chunks(k)) level.setChunkForced(c.x, c.z, true);
    }

    // ----------------------------------------------------------- relighting an open sanctum ---

    /** Time a tick may spend relighting, in nanoseconds. */
    private static final long RELIGHT_BUDGET = 4_000_000L;

    /**
     * Progress of one relight: cursor indexes into the layout's lightCells array, and swapped
     * counts the cells actually changed, for the log line.
     */
    private static final class Relight {
        final int k;
        int cursor;
        int swapped;

        Relight(int k) {
            this.k = k;
        }
    }

    private static final List<Relight> RELIGHTS = new ArrayList<>();

    /** Queues open sanctums that never got their light. */
    private static void findUnlit(MinecraftServer server) {
        ServerLevel level = SunkenHall.level(server);
        if (level == null) return;
        for (HallData.Arena arena : HallData.get(server).open()) {
            // Arenas made by begin start with light 1 and are skipped; only arenas whose loaded
            // light is below 1, that are not flagged building and have no build job, get queued.
            if (arena.building || arena.light >= 1 || building(arena.k)) continue;
            boolean queued = false;
            // Prevents queuing an arena that is still being relit a second time.
            for (Relight r : RELIGHTS) queued |= r.k == arena.k;
            if (queued) continue;
            // Hold the chunks until the light is set.
            hold(level, arena.k);
            RELIGHTS.add(new Relight(arena.k));
        }
    }

    public static boolean relighting(int k) {
        for (Relight r : RELIGHTS) if (r.k == k) return true;
        return false;
    }

    /**
     * Swaps the cells of the unlit grid for their lit form, one tick's budget at a time,
     * and marks the sanctum lit when all cells are done.
     */
    private static void relightSome(ServerLevel level, long start) {
        // Only the head of the queue advances each tick; later arenas wait until it finishes.
        Relight job = RELIGHTS.get(0);
        HallData data = HallData.get(level.getServer());
        HallData.Arena arena = data.arena(job.k);
        // A sanctum closed in the meantime is dropped without being marked lit.
        if (arena == null) {
            RELIGHTS.remove(0);
            return;
        }
        HallLayout hall = HallLayout.get();
        int[] cells = hall.lightCells();
        BlockPos o = SunkenHall.origin(job.k);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (job.cursor < cells.length) {
            // Each entry is a packed cell index, unpacked by HallLayout's cellX, cellY and cellZ.
            int i = cells[job.cursor++];
            int x = HallLayout.cellX(i), y = HallLayout.cellY(i), z = HallLayout.cellZ(i);
            pos.set(o.getX() + x, o.getY() + y, o.getZ() + z);
            if (relight(level, data, hall, pos, x, y, z)) ++job.swapped;
            // Budget checked every 64 cells.
            if ((job.cursor & 63) == 0 && System.nanoTime() - start > RELIGHT_BUDGET) return;
        }
        RELIGHTS.remove(0);
        // Once marked lit, findUnlit skips this arena from then on.
        data.lit(job.k);
        BindingMod.LOGGER.info("Sunken Hall {} was set before it had its light: given it"
                + " ({} stones changed)", job.k, job.swapped);
    }

    /**
     * Swaps a single cell. Player-placed blocks and changed stones are left alone, and a
     * solid is not placed where a living entity stands.
     */
    private static boolean relight(ServerLevel level, HallData data, HallLayout hall, BlockPos pos,
                                   int x, int y, int z) {
        // Player-placed positions are never touched, and the world block must still be the unlit
        // stone before anything is swapped.
        if (data.placedByPlayer(pos)) return false;
        BlockState world = level.getBlockState(pos);
        byte was = hall.unlit(x, y, z);
        byte now = hall.at(x, y, z);
        if (!asSet(world, was)) return false;
        boolean wet = world.getFluidState().is(FluidTags.WATER);
        // A cell whose lit code is 1 becomes water rather than air when it is already wet or water
        // touches it from above or a side, so the relight leaves no dry pocket in flooded space.
        BlockState to = now == 1 && (wet || waterBeside(level, pos))
                ? Blocks.WATER.defaultBlockState()
                : state(now, wet, hall.glow(x, y, z));
        // Returning false keeps unchanged cells out of the swapped count.
        if (to.equals(world)) return false;
        // Blocks a change from passable to solid only while a living entity's box overlaps the
        // block cell; the cell then stays unlit, because the cursor has already moved past it.
        if (world.getCollisionShape(level, pos).isEmpty()
                && !to.getCollisionShape(level, pos).isEmpty()
                && !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty()) {
            return false; // Would put a solid where someone stands.
        }
        level.setBlock(pos, to, QUIET);
        return true;
    }

    /** Is this the stone the carving laid here, not one somebody put back? */
    private static boolean asSet(BlockState world, byte was) {
        // For veins, any set of faces counts, and air or water also pass, so a veins cell is
        // swapped even after it was emptied or flooded.
        if (HallLayout.isVeins(was)) {
            return world.is(ModBlocks.DEEP_VEINS.get()) || world.isAir() || world.is(Blocks.WATER);
        }
        // Compares against the dry, zero-glow form of the unlit code; a code that maps to air
        // always fails, so such cells are never swapped.
        BlockState old = state(was, false, 0);
        if (old.isAir() || !world.is(old.getBlock())) return false;
        // A carved eye with glow above 0 or an active pillar is left alone.
        if (world.hasProperty(CarvedEyeBlock.GLOW) && world.getValue(CarvedEyeBlock.GLOW) != 0) return false;
        if (world.hasProperty(AltarPartBlock.ACTIVE) && world.getValue(AltarPartBlock.ACTIVE)) return false;
        // Stairs must also match facing and half; other properties, such as slab type, are not
        // compared.
        if (world.getBlock() instanceof StairBlock) {
            return world.getValue(StairBlock.FACING) == old.getValue(StairBlock.FACING)
                    && world.getValue(StairBlock.HALF) == old.getValue(StairBlock.HALF);
        }
        return true;
    }

    private static boolean waterBeside(ServerLevel level, BlockPos pos) {
        // Checks above and the four sides, but not below.
        for (Direction d : new Direction[] {
                Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST }) {
            if (level.getFluidState(pos.relative(d)).is(FluidTags.WATER)) return true;
        }
        return false;
    }

    // ----------------------------------------------------------------------- the flooding ---

    /**
     * Floods a y-slice of an open sanctum, a budgeted run of cells from cursor to total.
     * Returns -1 once the slice is set, or the next cursor so the caller can spend its budget.
     */
    public static int flood(ServerLevel level, int k, int y, int from, int budget) {
        return water(level, k, y, from, budget, true);
    }

    /** Drains a y-slice; returns the cursor the same way as flood. */
    public static int drain(ServerLevel level, int k, int y, int from, int budget) {
        return water(level, k, y, from, budget, false);
    }

    /**
     * The budget counts every visited cell, floodable or not: from = 5700 with budget 100 stops at
     * 5720 and returns -1, while from = 0 with budget 100 returns 100.
     */
    private static int water(ServerLevel level, int k, int y, int from, int budget, boolean fill) {
        HallLayout hall = HallLayout.get();
        BlockPos o = SunkenHall.origin(k);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int total = 5720;
        int i = from, n = 0;
        for (; i < total && n < budget; ++i, ++n) {
            int x = -27 + i % 55;
            // There is no modulo because y is fixed: i / 55 runs 0..103 across the 5720 cells of
            // one layer.
            int z = -58 + i / 55;
            if (!hall.floodable(x, y, z)) continue;
            pos.set(o.getX() + x, o.getY() + y, o.getZ() + z);
            BlockState was = level.getBlockState(pos);
            if (fill) {
                // Air, veins and flowing water become source water; source water and other blocks
                // stay, except that a block with an unset waterlogged property gets waterlogged.
                if (was.isAir() || was.is(ModBlocks.DEEP_VEINS.get())
                        || (was.is(Blocks.WATER) && !was.getFluidState().isSource())) {
                    level.setBlock(pos, Blocks.WATER.defaultBlockState(), QUIET);
                } else if (was.hasProperty(BlockStateProperties.WATERLOGGED)
                        && !was.getValue(BlockStateProperties.WATERLOGGED)) {
                    level.setBlock(pos, was.setValue(BlockStateProperties.WATERLOGGED, true), QUIET);
                }
            } else {
                // Draining removes source and flowing water alike.
                if (was.is(Blocks.WATER)) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), QUIET);
                } else if (was.hasProperty(BlockStateProperties.WATERLOGGED)
                        && was.getValue(BlockStateProperties.WATERLOGGED)) {
                    level.setBlock(pos, was.setValue(BlockStateProperties.WATERLOGGED, false), QUIET);
                }
            }
        }
        return i >= total ? -1 : i;
    }
}
