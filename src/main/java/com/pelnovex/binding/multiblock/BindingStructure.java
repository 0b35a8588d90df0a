package com.pelnovex.binding.multiblock;

import com.pelnovex.binding.binding.crown.CrownBlocks;
import com.pelnovex.binding.binding.crown.CrownPartBlock;
import com.pelnovex.binding.block.AltarPartBlock;
import com.pelnovex.binding.fleshtier.FleshBlocks;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The Binding Altar layout. Every part offset is relative to the altar centre; a part's tier is the tier from
 * which it counts, and {@link #computeTier} returns the highest tier for which every tier from 2 upwards is
 * complete, so a gap caps the tier.
 */
public final class BindingStructure
{
    /** One altar part: a block at an offset from the centre, belonging to a tier. */
    public record Part(BlockPos offset, Supplier<? extends Block> block, int tier)
    {
    }

    /**
     * Filled once in the static block below, in ascending tier order. Part offsets are all
     * distinct, so blockAt finds at most one match.
     */
    public static final List<Part> PARTS = new ArrayList<>();
    public static final List<BlockPos> RUNES = new ArrayList<>();
    public static final List<BlockPos> PILLARS = new ArrayList<>();
    public static final List<BlockPos> PYLONS = new ArrayList<>();
    public static final List<BlockPos> OBELISKS = new ArrayList<>();
    public static final List<BlockPos> TILES = new ArrayList<>();
    public static final List<BlockPos> ABYSSAL = new ArrayList<>();
    public static final List<BlockPos> IDOLS = new ArrayList<>();
    public static final List<BlockPos> FLESH = new ArrayList<>();
    public static final List<BlockPos> ARTERIES = new ArrayList<>();
    public static final List<BlockPos> HEART_IDOLS = new ArrayList<>();
    public static final List<BlockPos> CROWNSTONE = new ArrayList<>();
    public static final List<BlockPos> SPIRES = new ArrayList<>();
    /**
     * Index-aligned with SPIRES, so entry i is the kind of the spire at SPIRES entry i.
     */
    public static final List<CrownPartBlock.Kind> SPIRE_KINDS = new ArrayList<>();

    /**
     * Equals the largest horizontal offset of any part, which is the crownstone ring and the
     * spires at 4.
     */
    public static final int REACH = 4;

    /** Registers both the grouped lists and the flat {@link #PARTS}, so the two cannot drift. */
    private static void add(List<BlockPos> group, BlockPos offset,
                            Supplier<? extends Block> block, int tier)
    {
        group.add(offset);
        PARTS.add(new Part(offset, block, tier));
    }

    private BindingStructure()
    {
    }

    static
    {
        // Tier 2 — a 3x3 floor of rune stones under the centre.
        for (int dx = -1; dx <= 1; dx++)
        {
            for (int dz = -1; dz <= 1; dz++)
            {
                add(RUNES, new BlockPos(dx, -1, dz), ModBlocks.RUNE_STONE, 2);
            }
        }

        // Tier 3 — two-high arcane pillars at the four corners, topped by pylons.
        for (int dx : new int[]{-2, 2})
        {
            for (int dz : new int[]{-2, 2})
            {
                add(PILLARS, new BlockPos(dx, -1, dz), ModBlocks.ARCANE_PILLAR, 3);
                add(PILLARS, new BlockPos(dx, 0, dz), ModBlocks.ARCANE_PILLAR, 3);
                add(PYLONS, new BlockPos(dx, 1, dz), ModBlocks.CRYSTAL_PYLON, 3);
            }
        }

        // Tier 4 — four eclipse obelisks on the cardinal axes.
        add(OBELISKS, new BlockPos(3, -1, 0), ModBlocks.ECLIPSE_OBELISK, 4);
        add(OBELISKS, new BlockPos(-3, -1, 0), ModBlocks.ECLIPSE_OBELISK, 4);
        add(OBELISKS, new BlockPos(0, -1, 3), ModBlocks.ECLIPSE_OBELISK, 4);
        add(OBELISKS, new BlockPos(0, -1, -3), ModBlocks.ECLIPSE_OBELISK, 4);

        // Tier 5 — a tile ring on the 5x5 edge, corners excluded (twelve tiles)...
        for (int dx = -2; dx <= 2; dx++)
        {
            for (int dz = -2; dz <= 2; dz++)
            {
                // Chebyshev distance 2 gives the 16-cell edge of the 5x5. Removing the four
                // corners, which the tier-3 pillars occupy, leaves twelve tiles.
                boolean ring = Math.max(Math.abs(dx), Math.abs(dz)) == 2;
                boolean corner = Math.abs(dx) == 2 && Math.abs(dz) == 2;
                if (ring && !corner) add(TILES, new BlockPos(dx, -1, dz), ModBlocks.ABYSSAL_TILES, 5);
            }
        }
        // ...four three-high abyssal pillars at the outer corners, each topped by a tentacle idol.
        for (int dx : new int[]{-3, 3})
        {
            for (int dz : new int[]{-3, 3})
            {
                for (int dy = -1; dy <= 1; dy++)
                {
                    add(ABYSSAL, new BlockPos(dx, dy, dz), ModBlocks.ABYSSAL_PILLAR, 5);
                }
                add(IDOLS, new BlockPos(dx, 2, dz), ModBlocks.TENTACLE_IDOL, 5);
            }
        }

        // Tier 6 — flesh on the radius-3 rim, skipping corners and axes (sixteen blocks); eight arteries
        // beside the abyssal pillars at y=0; four heart idols at the inner corners at y=0.
        for (int dx = -3; dx <= 3; dx++)
        {
            for (int dz = -3; dz <= 3; dz++)
            {
                boolean rim = Math.max(Math.abs(dx), Math.abs(dz)) == 3;
                // Excluding |dx| == |dz| skips the corners, where the abyssal pillars stand.
                // Excluding the zero axes skips the obelisks. That leaves 4 per side, 16 in all.
                if (rim && Math.abs(dx) != Math.abs(dz) && dx != 0 && dz != 0)
                {
                    add(FLESH, new BlockPos(dx, -1, dz), VisceraBlocks.FLESH, 6);
                }
            }
        }
        for (int dx : new int[]{-3, 3})
        {
            for (int dz : new int[]{-3, 3})
            {
                // One step toward the centre along each axis, e.g. for (3, 3) this gives (3, 0, 2)
                // and (2, 0, 3).
                add(ARTERIES, new BlockPos(dx, 0, dz - Integer.signum(dz)), VisceraBlocks.ARTERY, 6);
                add(ARTERIES, new BlockPos(dx - Integer.signum(dx), 0, dz), VisceraBlocks.ARTERY, 6);
            }
        }
        for (BlockPos corner : new BlockPos[]{new BlockPos(-1, 0, -1), new BlockPos(1, 0, -1),
                new BlockPos(1, 0, 1), new BlockPos(-1, 0, 1)})
        {
            add(HEART_IDOLS, corner, FleshBlocks.HEART_IDOL, 6);
        }

        // Tier 7 — a crownstone ring at radius 4 (y = -1), and twelve spires at y = 0: three sample
        // positions rotated through four quarter turns, one of each spire kind per quarter.
        for (int dx = -4; dx <= 4; dx++)
        {
            for (int dz = -4; dz <= 4; dz++)
            {
                if (Math.max(Math.abs(dx), Math.abs(dz)) == 4)
                {
                    add(CROWNSTONE, new BlockPos(dx, -1, dz), CrownBlocks.CROWNSTONE, 7);
                }
            }
        }
        // All three samples lie on the x = 4 edge. Rotating them covers the other three edges, and
        // (4, -4) covers the corners.
        int[][] samples = {{4, -4}, {4, -2}, {4, 2}};
        for (int quarter = 0; quarter < 4; quarter++)
        {
            for (int i = 0; i < samples.length; i++)
            {
                int dx = samples[i][0];
                int dz = samples[i][1];
                for (int turn = 0; turn < quarter; turn++)
                {
                    // Quarter turn (dx, dz) -> (-dz, dx), e.g. (4, -2) -> (2, 4) -> (-4, 2) ->
                    // (-2, -4). The rx temporary keeps the old dz.
                    int rx = -dz;
                    dz = dx;
                    dx = rx;
                }
                // The same index i chooses both kind and block, keeping them paired.
                CrownPartBlock.Kind kind = i == 0 ? CrownPartBlock.Kind.FATHOM
                        : i == 1 ? CrownPartBlock.Kind.HEARTSTRING : CrownPartBlock.Kind.IRISGLASS;
                Supplier<? extends Block> block = i == 0 ? CrownBlocks.FATHOM_SPIRE
                        : i == 1 ? CrownBlocks.HEARTSTRING_SPIRE : CrownBlocks.IRISGLASS_SPIRE;
                add(SPIRES, new BlockPos(dx, 0, dz), block, 7);
                // Must be added right after the SPIRES entry to keep the two lists aligned.
                SPIRE_KINDS.add(kind);
            }
        }
    }

    /**
     * The highest complete tier of the altar around {@code core}, at least 1, or -1 when its reach is not
     * fully loaded.
     */
    public static int computeTier(Level level, BlockPos core)
    {
        // Any unloaded corner of the reach means the altar cannot be judged yet.
        if (!level.isLoaded(core.offset(4, 0, 4)) || !level.isLoaded(core.offset(-4, 0, -4))
                || !level.isLoaded(core.offset(4, 0, -4)) || !level.isLoaded(core.offset(-4, 0, 4)))
        {
            return -1;
        }

        // A bare core with no tier-2 parts still counts as tier 1.
        int tier = 1;
        for (int k = 2; k <= 7; k++)
        {
            // Stops at the first gap, e.g. tiers 2 and 3 complete, 4 missing, 5 complete gives 3.
            if (!complete(level, core, k)) break;
            tier = k;
        }
        return tier;
    }

    private static boolean complete(Level level, BlockPos core, int tier)
    {
        for (Part part : PARTS)
        {
            if (part.tier() != tier) continue;
            // A block placed in the wrong spot fails only the tier that expects that spot.
            if (!level.getBlockState(core.offset(part.offset())).is(part.block().get())) return false;
        }
        return true;
    }

    /**
     * Sets the ACTIVE flag on every loaded part: parts at or below {@code tier} become active, all others
     * inactive. Only parts that are still the expected block and carry the flag are changed.
     */
    public static void updateActive(Level level, BlockPos core, int tier)
    {
        for (Part part : PARTS)
        {
            BlockPos pos = core.offset(part.offset());
            // Unloaded positions are skipped rather than read, so no chunk is loaded here.
            if (!level.isLoaded(pos))
            {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            boolean active = tier >= part.tier();
            // A part replaced by another block, or one whose block has no ACTIVE property, is left
            // untouched.
            if (!state.is(part.block().get()) || !state.hasProperty(AltarPartBlock.ACTIVE)) continue;
            // Writing only on change avoids redundant block updates every time this runs.
            if (state.getValue(AltarPartBlock.ACTIVE) != active)
            {
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(pos, state.setValue(AltarPartBlock.ACTIVE, active), 3);
            }
        }
    }

    /** The block expected at {@code offset} for {@code tier}, or null when no part there counts yet. */
    public static Block blockAt(BlockPos offset, int tier)
    {
        for (Part part : PARTS)
        {
            // Parts above the given tier are ignored, so their offsets return null until that tier
            // is reached.
            if (part.tier() <= tier && part.offset().equals(offset)) return part.block().get();
        }
        return null;
    }
}
