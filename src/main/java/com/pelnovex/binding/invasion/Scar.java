package com.pelnovex.binding.invasion;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * The trace an invasion leaves across its site: every block it changed, and
 * what was there before, plus the blocks still scheduled to be laid.
 *
 * The record is per BLOCK, not per change: once a block is on the record it
 * is not scheduled again, so it keeps its oldest original, because the
 * question the scar answers is "what was here", not "how many times".
 */
public final class Scar {
    /** The flags every scar write uses: tell clients, skip neighbour shape updates. */
    static final int FLAGS = Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS;

    /** One overwritten block: what the world had, and what we put there. */
    public record Change(BlockState was, BlockState put) { }

    /** Packed pos to state, insertion-ordered so laying and receding run in order. */
    private final Long2ObjectLinkedOpenHashMap<Change> changes = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Blocks still to be laid, in the order they were scheduled. plan and replan skip positions
     * already on the record, and lay takes an entry off before recording it.
     */
    private final Long2ObjectLinkedOpenHashMap<BlockState> planned = new Long2ObjectLinkedOpenHashMap<>();

    /**
     * Ground a host may overwrite. Deliberately a WHITELIST, and nothing with
     * a block entity or a fluid.
     */
    public static boolean ground(BlockState state) {
        // Block entities and fluids are refused before the tags, so no tag below can let one in.
        if (state.hasBlockEntity() || !state.getFluidState().isEmpty()) return false;
        return state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY)
                || state.is(Blocks.SNOW_BLOCK)
                || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.RED_SANDSTONE)
                || state.is(Blocks.CALCITE)
                || state.is(Blocks.PACKED_ICE)
                || state.is(Blocks.SMOOTH_BASALT);
    }

    /** Air, and replaceable plants, flowers, carpets and mushrooms — never leaves or light blocks. */
    public static boolean open(BlockState state) {
        if (state.isAir()) return true;
        if (state.hasBlockEntity() || !state.getFluidState().isEmpty()) return false;
        // Light blocks and leaves are refused before the tag checks, so REPLACEABLE cannot admit
        // them.
        if (state.is(Blocks.LIGHT)) return false;
        if (state.is(BlockTags.LEAVES)) return false;
        return state.is(BlockTags.REPLACEABLE)
                || state.is(BlockTags.SMALL_FLOWERS)
                || state.is(BlockTags.TALL_FLOWERS)
                || state.is(Blocks.MOSS_CARPET)
                || state.is(Blocks.PINK_PETALS)
                || state.is(Blocks.BROWN_MUSHROOM)
                || state.is(Blocks.RED_MUSHROOM);
    }

    /** Either kind: ground or an opening. */
    public static boolean mayTake(BlockState state) {
        return ground(state) || open(state);
    }

    /** Schedule a block for laying, unless it is already on the record or on the schedule. */
    public void plan(BlockPos pos, BlockState put) {
        long key = pos.asLong();
        // The first schedule wins here; replan is the call that overwrites.
        if (changes.containsKey(key) || planned.containsKey(key)) return;
        planned.put(key, put);
    }

    /** Replace a block on the SCHEDULE — never on the record. */
    public void replan(BlockPos pos, BlockState put) {
        long key = pos.asLong();
        if (changes.containsKey(key)) return;
        planned.put(key, put);
    }

    public boolean has(BlockPos pos) { return changes.containsKey(pos.asLong()); }

    /** True if a block is still scheduled at this position. */
    public boolean plannedAt(BlockPos pos) { return planned.containsKey(pos.asLong()); }

    @Nullable public Change at(BlockPos pos) { return changes.get(pos.asLong()); }

    public int size() { return changes.size(); }

    public int pending() { return planned.size(); }

    /**
     * Lay scheduled blocks into the world now, up to a per-tick budget. Each
     * scheduled block is taken off the schedule whether or not it is laid:
     * anything unloaded, already the wanted state, or not something we may
     * take is dropped.
     */
    public int lay(ServerLevel level, int budget) {
        int laid = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The budget counts only blocks actually laid. Dropped entries are free, so one call may
        // clear a long run of them.
        while (laid < budget && !planned.isEmpty()) {
            long key = planned.firstLongKey();
            // Oldest scheduled first.
            BlockState put = planned.removeFirst();
            pos.set(BlockPos.getX(key), BlockPos.getY(key), BlockPos.getZ(key));

            if (!level.isLoaded(pos)) continue;
            BlockState was = level.getBlockState(pos);
            // Block states are shared instances, so identity works as a state comparison here.
            if (was == put || !mayTake(was)) continue;
            // A failed write is not recorded, and the entry is already off the schedule.
            if (level.setBlock(pos, put, FLAGS)) {
                // was is what the world held at the moment of laying.
                changes.put(key, new Change(was, put));
                laid++;
            }
        }
        return laid;
    }

    /** Drop everything still scheduled; the record stays. */
    public void stopSpreading() { planned.clear(); }

    /**
     * Undo a bounded number of changes, newest first.
     *
     * Blocks in unloaded chunks are not written: they are handed to
     * {@code later}, if given, to be restored once their chunk is loaded.
     */
    public int recede(ServerLevel level, int budget, @Nullable Scar later) {
        int done = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Newest first, the reverse of laying, so stacked changes come undone in order.
        while (done < budget && !changes.isEmpty()) {
            long key = changes.lastLongKey();
            Change change = changes.removeLast();
            pos.set(BlockPos.getX(key), BlockPos.getY(key), BlockPos.getZ(key));
            // Unlike lay, every entry taken counts toward the budget, whether loaded or not.
            done++;
            if (!level.isLoaded(pos)) {
                // With no later scar, an unloaded change leaves the record unrestored. As in absorb, an
                // original which is only the later scar's placed block gives way to its original.
                if (later != null) later.changes.merge(key, change, Scar::over);
                continue;
            }
            restore(level, pos, change);
        }
        return done;
    }

    /**
     * Put one block back as it was — if it still holds what we put, has
     * opened up, or fluid has run into it — then clear flow from a fluid we
     * put there, or let neighbouring flow settle into the space.
     */
    static void restore(ServerLevel level, BlockPos pos, Change change) {
        BlockState now = level.getBlockState(pos);
        // Fluid counts as having run in unless it is a source standing where
        // we put something other than air.
        boolean ranIn = now.getBlock() instanceof LiquidBlock
                && (change.put().isAir() || !now.getFluidState().isSource());
        // Blocks are compared, not states, so a block we put still counts as ours after its
        // properties change. Anything else standing there that isn't open is kept.
        if (now.getBlock() == change.put().getBlock() || open(now) || ranIn)
            level.setBlock(pos, change.was(), FLAGS);

        // If we placed a fluid, its flow is cleared. Otherwise, fluid that ran in makes the
        // neighbouring flow re-settle.
        if (!change.put().getFluidState().isEmpty())
            dryUp(level, pos, change.put().getFluidState().getType());
        else if (ranIn)
            settle(level, pos);
    }

    /**
     * Schedule a fluid tick for every flowing (non-source) fluid beside the
     * position so it re-settles. Places and removes nothing itself.
     */
    private static void settle(ServerLevel level, BlockPos pos) {
        for (Direction dir : Direction.values()) {
            BlockPos next = pos.relative(dir);
            if (!level.isLoaded(next)) continue;
            FluidState fs = level.getFluidState(next);
            if (!fs.isEmpty() && !fs.isSource())
                level.scheduleTick(next, fs.getType(), fs.getType().getTickDelay(level));
        }
    }

    /**
     * Clear flowing blocks of the same fluid connected to {@code from},
     * spreading down and sideways but never up, and leaving sources alone.
     * Bounded to 48 blocks.
     */
    private static void dryUp(ServerLevel level, BlockPos from, Fluid fluid) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(from);
        seen.add(from);
        // The count is checked only between queue pops, and one pass can clear five neighbours. So
        // at most 52 blocks are cleared.
        int left = 48;
        while (!queue.isEmpty() && left > 0) {
            BlockPos at = queue.poll();
            for (Direction dir : Direction.values()) {
                if (dir == Direction.UP) continue;
                BlockPos next = at.relative(dir);
                // seen records positions even when they are unloaded or rejected, so each is
                // looked at once.
                if (!seen.add(next) || !level.isLoaded(next)) continue;
                FluidState fs = level.getFluidState(next);
                if (fs.isEmpty() || fs.isSource() || !fs.getType().isSame(fluid)) continue;
                level.setBlock(next, Blocks.AIR.defaultBlockState(), FLAGS);
                queue.add(next);
                left--;
            }
        }
    }

    /**
     * Undo a single recorded change: the original block is written back and
     * the record is forgotten. Returns false if nothing was recorded there.
     */
    public boolean giveBack(ServerLevel level, BlockPos pos) {
        Change change = changes.remove(pos.asLong());
        if (change == null) return false;
        // Unlike restore, this writes the original whatever stands there now, with no load check.
        level.setBlock(pos, change.was(), FLAGS);
        return true;
    }

    /** True when there is nothing left on the record. */
    public boolean empty() { return changes.isEmpty(); }

    /**
     * Restore recorded blocks that sit in loaded chunks, up to a budget;
     * the rest stay on the record.
     */
    public int restoreLoaded(ServerLevel level, int budget) {
        int done = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        var it = changes.long2ObjectEntrySet().fastIterator();
        while (it.hasNext() && done < budget) {
            var e = it.next();
            long key = e.getLongKey();
            pos.set(BlockPos.getX(key), BlockPos.getY(key), BlockPos.getZ(key));
            // Unloaded entries stay on the record and cost no budget.
            if (!level.isLoaded(pos)) continue;
            restore(level, pos, e.getValue());
            // Removing through the iterator keeps the walk valid.
            it.remove();
            done++;
        }
        return done;
    }

    /** Take over another scar's record wholesale; its record and schedule are emptied. */
    public void absorb(Scar other) {
        // Where both scars hold a position, the other scar's Change replaces this one's, except
        // that an original which is only this scar's placed block gives way to this scar's original.
        other.changes.forEach((key, theirs) -> changes.merge(key, theirs, Scar::over));
        other.changes.clear();
        // The other scar's schedule is thrown away, not merged.
        other.planned.clear();
    }

    /** The change that stands when next is recorded over mine at one position. */
    private static Change over(Change mine, Change next) {
        return next.was() == mine.put() ? new Change(mine.was(), next.put()) : next;
    }

    // ----- persistence ------------------------------------------------------

    /**
     * Serialized as a palette plus parallel arrays: many entries, few
     * distinct states.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> index = new HashMap<>();

        long[] pos = new long[changes.size()];
        int[] was = new int[changes.size()];
        int[] put = new int[changes.size()];
        int i = 0;

        for (var e : changes.long2ObjectEntrySet()) {
            pos[i] = e.getLongKey();
            // One palette serves was, put and plan. Indices are in first-seen order, matching the
            // palette list written below.
            was[i] = index.computeIfAbsent(e.getValue().was(), s -> { palette.add(s); return palette.size() - 1; });
            put[i] = index.computeIfAbsent(e.getValue().put(), s -> { palette.add(s); return palette.size() - 1; });
            i++;
        }

        long[] planPos = new long[planned.size()];
        int[] plan = new int[planned.size()];
        i = 0;
        for (var e : planned.long2ObjectEntrySet()) {
            planPos[i] = e.getLongKey();
            plan[i] = index.computeIfAbsent(e.getValue(), s -> { palette.add(s); return palette.size() - 1; });
            i++;
        }

        ListTag states = new ListTag();
        for (BlockState s : palette) states.add(NbtUtils.writeBlockState(s));
        tag.put("Palette", states);
        // Pos, Was and Put are parallel arrays: entry i of each describes one position.
        tag.put("Pos", new LongArrayTag(pos));
        tag.put("Was", new IntArrayTag(was));
        tag.put("Put", new IntArrayTag(put));
        tag.put("PlanPos", new LongArrayTag(planPos));
        tag.put("Plan", new IntArrayTag(plan));
        return tag;
    }

    public static Scar load(CompoundTag tag, HolderGetter<Block> blocks) {
        Scar scar = new Scar();
        List<BlockState> palette = new ArrayList<>();
        for (Tag t : tag.getList("Palette", Tag.TAG_COMPOUND))
            palette.add(NbtUtils.readBlockState(blocks, (CompoundTag) t));

        long[] pos = tag.getLongArray("Pos");
        int[] was = tag.getIntArray("Was");
        int[] put = tag.getIntArray("Put");
        // Stops at the shortest of the three arrays, so a short array drops only trailing entries.
        for (int i = 0; i < pos.length && i < was.length && i < put.length; i++) {
            if (was[i] >= palette.size() || put[i] >= palette.size()) continue; // index outside the palette: skip
            // Array order is the map's iteration order at save, so insertion order survives a
            // reload, and with it the laying and receding order.
            scar.changes.put(pos[i], new Change(palette.get(was[i]), palette.get(put[i])));
        }

        long[] planPos = tag.getLongArray("PlanPos");
        int[] plan = tag.getIntArray("Plan");
        for (int i = 0; i < planPos.length && i < plan.length; i++) {
            if (plan[i] >= palette.size()) continue;
            scar.planned.put(planPos[i], palette.get(plan[i]));
        }
        return scar;
    }

    public static HolderGetter<Block> blocks(ServerLevel level) {
        return level.holderLookup(Registries.BLOCK);
    }
}
