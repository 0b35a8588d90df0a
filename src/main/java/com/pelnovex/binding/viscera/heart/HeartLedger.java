package com.pelnovex.binding.viscera.heart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/** Remembers known Great Hearts, dead sites and promised spots for a level. */
public class HeartLedger extends SavedData {

    /**
     * Storage key for this data in the level's save. Renaming it leaves existing saved hearts,
     * dead sites and promises behind.
     */
    private static final String NAME = "binding_great_hearts";

    /** A found position, and whether it came from the promised set. */
    public record Target(BlockPos pos, boolean promised) {}

    /**
     * Positions go in via immutable(), so a mutable BlockPos changed later cannot corrupt the
     * set's hashing.
     */
    private final Set<BlockPos> hearts = new HashSet<>();

    /** Seen, and no longer alive. Kept so a site is not checked again. */
    private final Set<BlockPos> dead = new HashSet<>();

    /**
     * Spots not yet kept. keep() removes them; nothing here turns them into hearts.
     */
    private final Set<BlockPos> promised = new HashSet<>();

    /**
     * Returns the one instance for this level, loading it from the save or creating an empty one.
     */
    public static HeartLedger get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(HeartLedger::new, HeartLedger::load), NAME);
    }

    /**
     * A heart and a dead site are exclusive: adding moves the spot out of the dead set. The data
     * is marked dirty only when either set actually changed.
     */
    public void add(BlockPos core) {
        boolean changed = this.hearts.add(core.immutable());
        changed |= this.dead.remove(core);
        if (changed) setDirty();
    }

    /**
     * The reverse of add(): the spot leaves the live set and is remembered as dead.
     */
    public void remove(BlockPos core) {
        boolean changed = this.hearts.remove(core);
        changed |= this.dead.add(core.immutable());
        if (changed) setDirty();
    }

    public void promise(BlockPos pos) {
        if (this.promised.add(pos.immutable())) setDirty();
    }

    public void keep(BlockPos promise) {
        if (this.promised.remove(promise)) setDirty();
    }

    /** A copy of the promised spots not yet kept. */
    public List<BlockPos> promises() {
        // A copy, so callers may iterate it or call keep() without a concurrent modification.
        return new ArrayList<>(this.promised);
    }

    /**
     * The nearest living target inside {@code range}: a generated cocoon site, a recorded
     * heart, or a promised spot.
     */
    @Nullable
    public Target nearestAlive(ServerLevel level, long seed, Vec3 from, double range) {
        Target best = null;
        // Squared distances avoid a square root. Every comparison is strict, so a target exactly
        // at the range, or tied with the current best, is ignored.
        double bestSq = range * range;

        // Only look at the cocoon cells that can lie within range.
        int cx = HeartCocoons.cell((int) Math.floor(from.x));
        int cz = HeartCocoons.cell((int) Math.floor(from.z));
        // The grid reaches ceil(range / 384) + 1 cells each way. For example, range 500 gives 3, a
        // 7 x 7 scan of 49 sites.
        int cells = (int) Math.ceil(range / 384.0) + 1;

        for (int dx = -cells; dx <= cells; dx++) {
            for (int dz = -cells; dz <= cells; dz++) {
                BlockPos site = HeartCocoons.siteInCell(seed, cx + dx, cz + dz);
                double d = site.distToCenterSqr(from);
                // The distance test runs first, so stillThere(), which may mark a site dead and
                // dirty the data, only runs for sites that would win.
                if (d >= bestSq || this.dead.contains(site) || !stillThere(level, site)) continue;
                bestSq = d;
                best = new Target(site, false);
            }
        }

        // An explicit iterator lets stale hearts be dropped while scanning. Only hearts closer
        // than the current best are checked at all.
        for (Iterator<BlockPos> it = this.hearts.iterator(); it.hasNext(); ) {
            BlockPos core = it.next();
            double d = core.distToCenterSqr(from);
            if (d >= bestSq) continue;

            // The heart block is gone from loaded ground: record it as dead.
            if (level.isLoaded(core) && !level.getBlockState(core).is(HeartBlocks.GREAT_HEART.get())) {
                it.remove();
                this.dead.add(core);
                setDirty();
                continue;
            }

            bestSq = d;
            best = new Target(core, false);
        }

        // Promised spots are checked last and not verified. On a tie, an earlier site or heart
        // keeps the win.
        for (BlockPos p : this.promised) {
            double d = p.distToCenterSqr(from);
            if (d < bestSq) {
                bestSq = d;
                best = new Target(p, true);
            }
        }

        return best;
    }

    /**
     * Whether {@code site} may still hold a Great Heart.
     *
     * <p>A site is ruled dead only when its chunk is loaded and the heart is missing;
     * an unloaded site counts as possibly alive.</p>
     */
    private boolean stillThere(ServerLevel level, BlockPos site) {
        // The block is read only when the chunk is loaded, so an unloaded site is never ruled
        // dead.
        if (level.isLoaded(site) && !level.getBlockState(site).is(HeartBlocks.GREAT_HEART.get())) {
            this.dead.add(site);
            setDirty();
            return false;
        }
        return true;
    }

    private static HeartLedger load(CompoundTag tag, HolderLookup.Provider registries) {
        HeartLedger ledger = new HeartLedger();
        read(tag, "hearts", ledger.hearts);
        read(tag, "dead", ledger.dead);
        read(tag, "promised", ledger.promised);
        return ledger;
    }

    private static void read(CompoundTag tag, String key, Set<BlockPos> into) {
        // 12 is the NBT long-array type. A missing or differently typed key leaves the set empty.
        if (!tag.contains(key, 12)) return;
        for (long packed : tag.getLongArray(key)) into.add(BlockPos.of(packed));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Each key must match the one load() reads, with positions packed by BlockPos.asLong.
        tag.put("hearts", new LongArrayTag(this.hearts.stream().mapToLong(BlockPos::asLong).toArray()));
        tag.put("dead", new LongArrayTag(this.dead.stream().mapToLong(BlockPos::asLong).toArray()));
        tag.put("promised", new LongArrayTag(this.promised.stream().mapToLong(BlockPos::asLong).toArray()));
        return tag;
    }
}
