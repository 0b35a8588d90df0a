package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import java.util.Arrays;
import java.util.Comparator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

/**
 * Stills the womb: her reachable flesh is turned into stilled flesh,
 * nearest HOME first, keeping its glow.
 */
public final class WombStill {

    private WombStill() {}

    // The number of shares the reachable womb is divided into.
    public static final int SPREAD = 60;

    // Indices of the template's solids that are hers, sorted by distance
    // from HOME; computed once and cached.
    @Nullable private static int[] order;

    /**
     * The first template to arrive builds the cache. Every later call returns that same array,
     * whichever template it is given.
     */
    private static int[] order(WombTemplate template) {
        if (order != null) return order;
        var home = WombShape.HOME;
        int n = 0;
        for (int i = 0; i < template.solids(); i++)
            if (Absorption.hers(template.state(i))) n++;
        // The first pass counts, so this array is exactly the right size.
        Integer[] list = new Integer[n];
        n = 0;
        for (int i = 0; i < template.solids(); i++)
            if (Absorption.hers(template.state(i))) list[n++] = i;
        // The key is the squared distance from each voxel centre to HOME, which keeps the order
        // without a sqrt. Arrays.sort on objects is stable, so ties keep template index order.
        Arrays.sort(list, Comparator.comparingDouble(k -> {
            double dx = template.dx(k) + 0.5 - home.x;
            double dy = template.dy(k) + 0.5 - home.y;
            double dz = template.dz(k) + 0.5 - home.z;
            return dx * dx + dy * dy + dz * dz;
        }));
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = list[i];
        order = out;
        return order;
    }

    // Computes the order up front, if the template is ready.
    static void begin(ServerLevel level, MotherEntity mother) {
        var template = WombTemplate.ready();
        // This builds the sort ahead of time. If the template is not ready yet, the first spread
        // call builds it instead.
        if (template != null) order(template);
    }

    /** Stills every block whose place in the order falls among
     *  [fromShare, toShare) out of SPREAD shares. Blocks that
     *  Absorption.hersAt rejects are skipped. */
    static void spread(ServerLevel level, MotherEntity mother, int fromShare, int toShare) {
        int from = Math.max(0, fromShare);
        int to = Math.min(SPREAD, toShare);
        // An empty or inverted range does nothing.
        if (from >= to) return;
        var template = WombTemplate.ready();
        if (template == null) return;
        int[] all = order(template);
        var arena = mother.arena();
        var c = mother.centreBlock();
        var pos = new BlockPos.MutableBlockPos();
        // Share bounds use integer division, so ranges next to each other meet with no gap or
        // overlap. For example, 6000 blocks and shares 3..5 give indices 300..500.
        int begin = all.length * from / SPREAD;
        int end = all.length * to / SPREAD;
        for (int j = begin; j < end; j++) {
            int i = all[j];
            pos.set(c.getX() + template.dx(i), c.getY() + template.dy(i),
                c.getZ() + template.dz(i));
            // Each block's current state is checked, not just the template's.
            if (Absorption.hersAt(level, arena, pos)) {
                var was = level.getBlockState(pos);
                // Glow is carried over when present and is 0 otherwise.
                int glow = was.hasProperty(VisceraBlocks.GLOW)
                    ? was.getValue(VisceraBlocks.GLOW) : 0;
                level.setBlock(pos,
                    ((Block) MotherBlocks.STILLED_FLESH.get())
                        .defaultBlockState().setValue(VisceraBlocks.GLOW, glow),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }
}
