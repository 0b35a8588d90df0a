package com.pelnovex.binding.anatomytable;

import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Geometry and tier logic for the multiblock base around the anatomy table. All offsets are
 * relative to the table's own position.
 *
 * <p><b>Tiers</b>:
 * <ol start="0">
 *   <li>No base.</li>
 *   <li>A 3×3 flesh plinth under the table.</li>
 *   <li>Plus an organ at each of the four inner corners (lung, liver, kidney, intestine).</li>
 *   <li>Plus a bone-mass brick ring completing the 5×5 floor and upright two-block artery
 *       columns at the four outer corners.</li>
 *   <li>Plus an eye cluster on top of each column and a heart at each cardinal point of the
 *       floor.</li>
 * </ol>
 */
public final class AnatomyStructure {

    private AnatomyStructure() {
    }

    // --- layout (offsets from the table's own position) ------------------------------------

    /** 3×3 flesh plinth — the tier-1 requirement. */
    public static final List<BlockPos> FLESH = new ArrayList<>();
    /** The four inner corner blocks: one organ each (lung/liver/kidney/intestine) — the tier-2
     *  requirement. */
    public static final List<BlockPos> CORNERS = new ArrayList<>();
    /** 5×5 outer ring — the frame around the plinth at tier 3 (completing the 5×5). */
    public static final List<BlockPos> BRICKS = new ArrayList<>();
    /** Artery column feet at the four outer corners — each is 2 blocks tall (feet + one above). */
    public static final List<BlockPos> COLUMNS = new ArrayList<>();
    /** Tier-4 only: an eye cluster on top of each artery column. */
    public static final List<BlockPos> EYES = new ArrayList<>();
    /** Tier-4 only: a heart at each of the four cardinal points, just outside the 5×5 floor. */
    public static final List<BlockPos> HEARTS = new ArrayList<>();

    static {
        // 5×5 floor one below the table: flesh inside, bricks around it.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // |x|,|z| ≤ 1 picks the 9 inner cells as flesh. The other 16 of the 25 form the
                // brick ring.
                boolean inner = Math.abs(x) <= 1 && Math.abs(z) <= 1;
                (inner ? FLESH : BRICKS).add(new BlockPos(x, -1, z));
            }
        }

        // Corner order matches cornerOrgans() for build().
        for (int dx : new int[]{-1, 1}) {
            for (int dz : new int[]{-1, 1}) {
                // The order is (-1,-1), (-1,1), (1,-1), (1,1). Index i pairs with
                // cornerOrgans().get(i) in blockAt() and build(). organCorners() accepts any
                // arrangement.
                CORNERS.add(new BlockPos(dx, 0, dz));
            }
        }

        for (int dx : new int[]{-2, 2}) {
            for (int dz : new int[]{-2, 2}) {
                COLUMNS.add(new BlockPos(dx, 0, dz));
                // The eye rests on the column's top block at dy 1, hence dy 2.
                EYES.add(new BlockPos(dx, 2, dz));
            }
        }

        // Hearts sit on the floor layer at distance 3, one block outside the 5×5.
        HEARTS.add(new BlockPos(3, -1, 0));
        HEARTS.add(new BlockPos(-3, -1, 0));
        HEARTS.add(new BlockPos(0, -1, 3));
        HEARTS.add(new BlockPos(0, -1, -3));
    }

    // --- tiers ----------------------------------------------------------------------------

    public static final int MAX_TIER = 4;

    /**
     * Indexed by tier, so it needs MAX_TIER + 1 entries, as do COLORS and WHOLE.
     */
    private static final String[] NUMERALS = {"0", "I", "II", "III", "IV"};

    /** Name tint per tier. */
    private static final int[] COLORS = {0x8C8078, 0xD8A090, 0xE58AA2, 0xE8C48A, 0xFF6A5A};

    /** Best whole-body odds each tier can offer at all. */
    private static final float[] WHOLE = {0f, 0.50f, 0.65f, 0.80f, 0.95f};

    public static final int BRAIN_TIER = 2;

    /** The block a tier-n base wants at an offset, or null if it wants nothing there. */
    @Nullable
    public static Block blockAt(BlockPos offset, int tier) {
        // The six layout lists never share a position, so the order of these checks does not
        // change the result. Lower tiers' blocks stay wanted at higher tiers.
        if (tier >= 1 && FLESH.contains(offset)) {
            return VisceraBlocks.FLESH.get();
        }
        if (tier >= 2 && CORNERS.contains(offset)) {
            return cornerOrgans().get(CORNERS.indexOf(offset)).get();
        }
        if (tier >= 3) {
            if (BRICKS.contains(offset)) {
                return VisceraBlocks.BONE_MASS_BRICKS.get();
            }
            for (BlockPos at : COLUMNS) {
                if (offset.equals(at) || offset.equals(at.above())) {
                    return VisceraBlocks.ARTERY.get();
                }
            }
        }
        if (tier >= 4) {
            if (EYES.contains(offset)) {
                return VisceraBlocks.EYE_CLUSTER.get();
            }
            if (HEARTS.contains(offset)) {
                return VisceraBlocks.HEART_BLOCK.get();
            }
        }
        return null;
    }

    /** The highest tier whose base is complete around {@code table}, or -1 if the surrounding
     *  area is not loaded. */
    public static int computeTier(Level level, BlockPos table) {
        // Each probe sits at a corner of the 7×7 area (±3 on both axes). A 7-block span crosses at
        // most one chunk border per axis, so these four cover every chunk that the checks below
        // read. Returning -1 lets callers tell "not loaded" apart from tier 0.
        if (!level.isLoaded(table.offset(3, 0, 3)) || !level.isLoaded(table.offset(-3, 0, -3))
                || !level.isLoaded(table.offset(3, 0, -3)) || !level.isLoaded(table.offset(-3, 0, 3))) {
            return -1;
        }
        // Tiers are cumulative: the first incomplete layer decides the result, and later layers
        // are not read.
        if (!all(level, table, FLESH, VisceraBlocks.FLESH.get())) {
            return 0;
        }
        if (!organCorners(level, table)) {
            return 1;
        }
        if (!all(level, table, BRICKS, VisceraBlocks.BONE_MASS_BRICKS.get()) || !arteryColumns(level, table)) {
            return 2;
        }
        return all(level, table, EYES, VisceraBlocks.EYE_CLUSTER.get())
                && all(level, table, HEARTS, VisceraBlocks.HEART_BLOCK.get())
                ? 4
                : 3;
    }

    /**
     * An empty offset list counts as complete.
     */
    private static boolean all(Level level, BlockPos table, List<BlockPos> offsets, Block block) {
        for (BlockPos at : offsets) {
            if (!level.getBlockState(table.offset(at)).is(block)) {
                return false;
            }
        }
        return true;
    }

    /** The four corners carry the four different organs, in any arrangement. */
    private static boolean organCorners(Level level, BlockPos table) {
        // Bitmask of organ indices already found. With two lungs, the second lung finds bit 0
        // already set and fails the whole tier. Four distinct hits fill bits 0..3.
        int seen = 0;
        List<Supplier<? extends Block>> wanted = cornerOrgans();
        for (BlockPos at : CORNERS) {
            BlockState state = level.getBlockState(table.offset(at));
            int found = -1;
            for (int i = 0; i < wanted.size(); i++) {
                if (state.is(wanted.get(i).get())) {
                    found = i;
                }
            }
            if (found < 0 || (seen & (1 << found)) != 0) {
                return false;
            }
            seen |= 1 << found;
        }
        return true;
    }

    /** Each column is two artery blocks standing upright. */
    private static boolean arteryColumns(Level level, BlockPos table) {
        for (BlockPos at : COLUMNS) {
            for (int up = 0; up < 2; up++) {
                BlockState state = level.getBlockState(table.offset(at).above(up));
                // The is() test comes first and short-circuits, so AXIS is only read from artery
                // states. A sideways artery does not count, which is why build() forces Y.
                if (!state.is(VisceraBlocks.ARTERY.get())
                        || state.getValue(BlockStateProperties.AXIS) != Direction.Axis.Y) {
                    return false;
                }
            }
        }
        return true;
    }

    // --- placement ------------------------------------------------------------------------

    /** The corner organs, in the order build() lays them on CORNERS. */
    private static List<Supplier<? extends Block>> cornerOrgans() {
        // A new list on every call. Its order must stay in step with CORNERS.
        return List.of(
                VisceraBlocks.LUNG_BLOCK,
                VisceraBlocks.LIVER_BLOCK,
                VisceraBlocks.KIDNEY_BLOCK,
                VisceraBlocks.INTESTINE_BLOCK
        );
    }

    /** Clears the area above the floor and builds the base exactly as a tier-{@code tier} pattern
     *  dictates, then places the table with the tier the result actually reaches. */
    public static void build(ServerLevel level, BlockPos table, int tier, Direction facing) {
        BlockState air = Blocks.AIR.defaultBlockState();
        // Clears dy 0..3 over 7×7. That covers the corner organs, both column blocks, the eye tops
        // at dy 2 and one layer above.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                for (int dy = 0; dy <= 3; dy++) {
                    level.setBlock(table.offset(dx, dy, dz), air, Block.UPDATE_ALL);
                }
            }
        }
        if (tier >= 1) {
            place(level, table, FLESH, VisceraBlocks.FLESH.get().defaultBlockState());
        }
        if (tier >= 2) {
            List<Supplier<? extends Block>> organs = cornerOrgans();
            for (int i = 0; i < CORNERS.size(); i++) {
                level.setBlock(table.offset(CORNERS.get(i)), organs.get(i).get().defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        if (tier >= 3) {
            place(level, table, BRICKS, VisceraBlocks.BONE_MASS_BRICKS.get().defaultBlockState());
            // The Y axis is required by arteryColumns(). The default state's axis would not be
            // checked here.
            BlockState artery = VisceraBlocks.ARTERY.get().defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y);
            for (BlockPos at : COLUMNS) {
                level.setBlock(table.offset(at), artery, Block.UPDATE_ALL);
                level.setBlock(table.offset(at).above(), artery, Block.UPDATE_ALL);
            }
        }
        if (tier >= 4) {
            place(level, table, EYES, VisceraBlocks.EYE_CLUSTER.get().defaultBlockState());
            place(level, table, HEARTS, VisceraBlocks.HEART_BLOCK.get().defaultBlockState());
        }
        // The table goes in last, so computeTier sees the finished base. Math.max turns an
        // unloaded -1 into 0, because TIER only accepts 0..MAX_TIER.
        BlockState state = AnatomyTableBlocks.ANATOMY_TABLE.get().defaultBlockState()
                .setValue(AnatomyTableBlock.FACING, facing);
        level.setBlock(table, state.setValue(AnatomyTableBlock.TIER, Math.max(0, computeTier(level, table))),
                Block.UPDATE_ALL);
    }

    private static void place(ServerLevel level, BlockPos table, List<BlockPos> offsets, BlockState state) {
        for (BlockPos at : offsets) {
            level.setBlock(table.offset(at), state, Block.UPDATE_ALL);
        }
    }

    // --- description ----------------------------------------------------------------------

    private static int clamp(int tier) {
        // Keeps every array lookup in bounds. For example, -1 reads index 0 and 7 reads index 4.
        return Math.max(0, Math.min(MAX_TIER, tier));
    }

    public static MutableComponent name(int tier) {
        return Component.translatable("anatomy_table.binding.tier." + clamp(tier));
    }

    public static MutableComponent fullName(int tier) {
        // Tier 0 and below get the bare tier-0 name without a numeral.
        return tier <= 0 ? name(0)
                : Component.translatable("anatomy_table.binding.tier_full", name(tier), numeral(tier));
    }

    public static String numeral(int tier) {
        return NUMERALS[clamp(tier)];
    }

    public static int color(int tier) {
        return COLORS[clamp(tier)];
    }

    public static float wholeChance(int tier) {
        return WHOLE[clamp(tier)];
    }
}
