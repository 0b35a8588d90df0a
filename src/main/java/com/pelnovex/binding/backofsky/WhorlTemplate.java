/*
 * Turns the Whorl's cell plan into a compact block list that is ready to copy, and builds it once
 * on a background thread. prepare starts compute through one shared future, and ready hands back
 * the finished template or null; describe reports on it. compute reads each non-empty plan code
 * and sorts the cells by y, then z, then x. It packs each coordinate into one int, decodes each
 * code to a block state through stateOf, and records the indices of door stones, hub stones and
 * the three veil groups. Callers then read cells by index through size, dx, y, dz and state.
 */
package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.door.DoorSocketBlock;
import com.pelnovex.binding.backofsky.door.DoorStoneBlock;
import com.pelnovex.binding.block.AltarPartBlock;
import com.pelnovex.binding.block.TentacleSproutBlock;
import com.pelnovex.binding.block.VoidGlassBlock;
import com.pelnovex.binding.block.WatchingEyeBlock;
import com.pelnovex.binding.endoftimes.EotBlocks;
import com.pelnovex.binding.endoftimes.PupilMembraneBlock;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;

/**
 * Where the Whorl's blocks come from -- worked out once, off the main thread, then copied from.
 *
 * The template holds only a handful of small arrays: each cell's coordinates packed into one int, and its
 * block state alongside.*/
public final class WhorlTemplate {

    /** dx,y,dz packed -- dx in 9 bits, y in 8, dz in 8, dx and dz biased, so a coordinate is
     *  ONE int and an array of a whole Whorl is one int[] rather than an int[3] per cell. */
    private final int[] offsets;
    /**
     * Block state of each cell, parallel to offsets: index i in both arrays describes the same
     * cell.
     */
    private final BlockState[] states;

    /**
     * The plan the template was built from, kept so callers can reach its stands, spots and
     * chests.
     */
    private final WhorlPlan plan;
    /**
     * Ascending indices into offsets and states: every door-stone cell, and the subset whose spoke
     * channel (variant bits 2-4) is 1, the hub.
     */
    private final int[] doorStones; private final int[] hubStones;
    /** Sleeper's Veil cells, in three groups by variant. */
    private final int[][] veils;

    /**
     * Takes the arrays as given; being private, it is reached only through compute, which builds
     * them fresh.
     */
    private WhorlTemplate(int[] offsets, BlockState[] states, WhorlPlan plan, int[] doorStones, int[] hubStones, int[][] veils) {
        this.offsets = offsets; this.states = states;
        this.plan = plan; this.doorStones = doorStones; this.hubStones = hubStones; this.veils = veils;
    }

    /**
     * Null until the first prepare, then the one future for the whole run, so the Whorl is worked
     * out at most once, and a failed run is never retried.
     */
    @Nullable
    private static CompletableFuture<WhorlTemplate> worked;

    /** Start the working out in the background, once. */
    public static synchronized void prepare() {
        // The check sits inside a synchronized method, so two threads calling at once cannot start
        // two computations.
        if (worked == null) {
            // Runs compute on the game's background worker pool, never on the calling thread.
            worked = CompletableFuture.supplyAsync(WhorlTemplate::compute, Util.backgroundExecutor());
            worked.whenComplete((t, e) -> {
                // A failure is only logged; the future stays exceptional, so ready keeps returning
                // null from then on.
                if (e != null) BindingMod.LOGGER.error("Couldn't work out the Whorl: no copy of it can be laid", e);
            });
        }
    }

    /** The Whorl copied from, if it is worked out -- or null while it is still being worked out or if that failed. */
    public static @Nullable WhorlTemplate ready() {
        // A caller that asks before anyone started the work kicks it off here and gets null this
        // time.
        prepare();
        // join runs only once the future is done and did not fail, so it returns at once without
        // blocking or throwing.
        return worked.isDone() && !worked.isCompletedExceptionally() ? worked.join() : null;
    }

    /** How many blocks the Whorl is. */
    public int size() { return offsets.length; }
    /** The blocks' offsets, one folded int each . unpack with dx/y/dz. */
    public int dx(int i) { return ((offsets[i] >> 16) & 0x1FF) - 256; }
    /**
     * y is stored without a bias in 8 bits, so only 0 to 255 round-trip; dx holds -256 to 255 and
     * dz -128 to 127 once their biases are removed.
     */
    public int y(int i) { return (offsets[i] >> 8) & 0xFF; }
    /**
     * Example: dz 5 is stored as 133 in the low byte, and 133 - 128 gives 5 back; dz -128 is
     * stored as 0.
     */
    public int dz(int i) { return (offsets[i] & 0xFF) - 128; }
    /** A cell's state. */
    public BlockState state(int i) { return states[i]; }

    /**
     * These return the arrays themselves, not copies, so writing into them changes the shared
     * template.
     */
    public WhorlPlan plan() { return plan; }
    public int[] doorStones() { return doorStones; }
    public int[] hubStones() { return hubStones; }
    /**
     * g is 0, 1 or 2; compute folds veil variants of 2 and above into group 2.
     */
    public int[] veil(int g) { return veils[g]; }

    /** One cell's offset, packed -- dx in bits 16-24, y in 8-15, dz in 0-7. */
    private static int pack(int dx, int y, int dz) { return ((dx + 256) << 16) | (y << 8) | (dz + 128); }

    /**
     * Runs on the background pool. It plans the Whorl, turns its non-empty cells into parallel
     * offset and state arrays, gathers door, hub and veil indices into those arrays, then logs
     * totals and timing.
     */
    private static WhorlTemplate compute() {
        // Start time, for the millisecond figure in the log line.
        long began = System.nanoTime();
        WhorlPlan plan = WhorlPlan.plan();

        /* Collect the non-empty cells, then sort by y, then z, then x. */
        List<int[]> cells = new ArrayList<>(300_000);
        for (int i = 0, n = WhorlPlan.cells(); i < n; i++) {
            int code = plan.code(i);
            // A zero code takes no slot at all, so the template lists only cells the plan fills.
            if (code == 0) continue;
            // Each entry is x, y, z, code; the comparator and the loop below read them by
            // position.
            cells.add(new int[] { WhorlPlan.xOf(i), WhorlPlan.yOf(i), WhorlPlan.zOf(i), code });
        }
        // Sorting by y first makes index order walk layer by layer from the lowest y, with ties
        // broken by z and then x.
        cells.sort((a, b) -> a[1] != b[1] ? Integer.compare(a[1], b[1]) :
            a[2] != b[2] ? Integer.compare(a[2], b[2]) : Integer.compare(a[0], b[0]));

        int[] offsets = new int[cells.size()];
        BlockState[] states = new BlockState[cells.size()];
        // Boxed lists, since the counts are unknown until the loop ends; they become int arrays
        // afterward.
        List<Integer> door = new ArrayList<>(), hub = new ArrayList<>();
        List<List<Integer>> veil = new ArrayList<>(); for (int g = 0; g < 3; g++) veil.add(new ArrayList<>());
        for (int i = 0; i < cells.size(); i++) {
            int[] c = cells.get(i);
            // i is the position after sorting, so every index stored below points into offsets and
            // states as sorted.
            offsets[i] = pack(c[0], c[1], c[2]);
            states[i] = stateOf(c[3]);
            if (WhorlPlan.matOf(c[3]) == WhorlPlan.Mat.DOOR_STONE) {
                door.add(i);
                // Uses the same bits stateOf reads as the spoke, where channel 1 is HUB, so hub is
                // a subset of door. Example: variant 6 is 0b110, and (6 >> 2) & 7 = 1, a hub stone
                // on ring 2.
                if (((WhorlPlan.variantOf(c[3]) >> 2) & 7) == 1) hub.add(i);
            }
            // Variants 0 and 1 each keep their own group; 2 and above all share group 2.
            if (WhorlPlan.matOf(c[3]) == WhorlPlan.Mat.VEIL)
                veil.get(Math.min(2, WhorlPlan.variantOf(c[3]))).add(i);
        }
        int[][] veils = new int[3][];
        for (int g = 0; g < 3; g++)
            veils[g] = veil.get(g).stream().mapToInt(Integer::intValue).toArray();

        // Starglass added by the plan's light pass is counted within the block total, not on top
        // of it.
        BindingMod.LOGGER.info("Worked out the Whorl: {} blocks ({} Starglass set by the light pass), {} places to stand, {} spots, {} chests, veils of {}, {} and {} blocks, in {} ms",
            offsets.length, plan.added, plan.stands().cardinality(), plan.spots.size(), plan.chests.size(),
            veils[0].length, veils[1].length, veils[2].length, (System.nanoTime() - began) / 1_000_000);
        return new WhorlTemplate(offsets, states, plan,
            door.stream().mapToInt(Integer::intValue).toArray(),
            hub.stream().mapToInt(Integer::intValue).toArray(), veils);
    }

    /**
     * Facing comes from the variant's low two bits: 0 north, 1 east, 2 south, 3 west. Higher bits
     * are ignored, so stairs and bells can reuse them.
     */
    private static Direction way(int variant) {
        return switch (variant & 3) { case 1 -> Direction.EAST; case 2 -> Direction.SOUTH; case 3 -> Direction.WEST; default -> Direction.NORTH; };
    }

    /**
     * 1 gives X and 2 gives Z; anything else, including 0 and 3, gives Y. Callers mask the bits
     * they pass in.
     */
    private static Direction.Axis axis(int variant) {
        return switch (variant) { case 1 -> Direction.Axis.X; case 2 -> Direction.Axis.Z; default -> Direction.Axis.Y; };
    }

    /** A block at the glow level in the variant's low four bits -- and its axis from bits 4-5, if it has one. */
    private static BlockState glowing(Block block, int variant) {
        // Example: variant 0x17 gives glow 7 and, for a block with an axis, axis (0x17 >> 4) & 3 =
        // 1, which is X.
        BlockState s = block.defaultBlockState().setValue(VisceraBlocks.GLOW, Math.min(15, variant & 15));
        // Blocks without an AXIS property keep their default, since setting a missing property
        // throws.
        if (s.hasProperty(RotatedPillarBlock.AXIS)) s = s.setValue(RotatedPillarBlock.AXIS, axis((variant >> 4) & 3));
        return s;
    }

    /** The state a code sets, with its material and variant decoded. */
    static BlockState stateOf(int code) {
        // matOf and variantOf split the code; each case below reads only the variant bits it
        // needs.
        WhorlPlan.Mat mat = WhorlPlan.matOf(code); int variant = WhorlPlan.variantOf(code);
        // A switch expression over the enum must name every Mat, so a new material won't compile
        // until it gets a case here.
        return switch (mat) {
            case AIR -> Blocks.AIR.defaultBlockState();
            case WHORLSTONE -> WhorlBlocks.WHORLSTONE.get().defaultBlockState();
            case BRICKS -> WhorlBlocks.WHORLSTONE_BRICKS.get().defaultBlockState();
            case TILES -> WhorlBlocks.WHORLSTONE_TILES.get().defaultBlockState();
            case PILLAR -> WhorlBlocks.WHORLSTONE_PILLAR.get().defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis(variant & 3));
            // Variant bits: 0-1 facing, 2 top half, 3 lit, 4-6 shape. Example: 0x2D is 0b101101,
            // which gives east, top, lit and shape 2, INNER_RIGHT.
            case STAIRS -> WhorlBlocks.WHORLSTONE_BRICK_STAIRS.get().defaultBlockState()
                .setValue(StairBlock.FACING, way(variant)).setValue(StairBlock.HALF, (variant & 4) != 0 ? Half.TOP : Half.BOTTOM)
                .setValue(WhorlStairBlock.LIT, (variant & 8) != 0)
                .setValue(StairBlock.SHAPE, stairShape((variant >> 4) & 7));
            // Only variant 1 gives a top slab; any other value gives a bottom slab.
            case SLAB -> WhorlBlocks.WHORLSTONE_BRICK_SLAB.get().defaultBlockState().setValue(SlabBlock.TYPE, variant == 1 ? SlabType.TOP : SlabType.BOTTOM);
            case STARGLASS -> WhorlBlocks.STARGLASS.get().defaultBlockState();
            case STAR_LAMP -> WhorlBlocks.STAR_LAMP.get().defaultBlockState().setValue(LanternBlock.HANGING, variant == 1);
            case CUPOLA_GLASS -> WhorlBlocks.CUPOLA_GLASS.get().defaultBlockState();
            case WAYLIGHT -> WhorlBlocks.WAYLIGHT.get().defaultBlockState();
            case UPDRAFT_VENT -> WhorlBlocks.UPDRAFT_VENT.get().defaultBlockState();
            // Ring comes from bits 0-1 and spoke from bits 2-4, matching the hub test in compute.
            case DOOR_STONE -> WhorlBlocks.DOOR_STONE.get().defaultBlockState().setValue(DoorStoneBlock.RING, variant & 3).setValue(DoorStoneBlock.SPOKE, spoke((variant >> 2) & 7));
            // Every socket is placed in its EMPTY state.
            case GLOBE_SOCKET -> WhorlBlocks.GLOBE_SOCKET.get().defaultBlockState().setValue(DoorSocketBlock.STATE, DoorSocketBlock.State.EMPTY);
            case PEARL_SOCKET -> WhorlBlocks.PEARL_SOCKET.get().defaultBlockState().setValue(DoorSocketBlock.STATE, DoorSocketBlock.State.EMPTY);
            case HEART_SOCKET -> WhorlBlocks.HEART_SOCKET.get().defaultBlockState().setValue(DoorSocketBlock.STATE, DoorSocketBlock.State.EMPTY);
            case CHEST -> Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, way(variant));
            // The count is clamped to 1-4, the range the candles property allows, so variant 0
            // still gives one lit candle.
            case CANDLES -> Blocks.WHITE_CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, Math.max(1, Math.min(4, variant))).setValue(CandleBlock.LIT, true);
            case CHAIN -> Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, axis(variant & 3));
            // Bits 0-1 give the facing; bit 4 picks a ceiling mount over a floor one.
            case BELL -> Blocks.BELL.defaultBlockState().setValue(BellBlock.FACING, way(variant)).setValue(BellBlock.ATTACHMENT, (variant & 16) != 0 ? BellAttachType.CEILING : BellAttachType.FLOOR);
            case BRASS -> Blocks.WAXED_EXPOSED_CUT_COPPER.defaultBlockState();
            case CARPET -> Blocks.WHITE_CARPET.defaultBlockState();
            case LANTERN -> Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, variant == 1);
            case VOID_STONE -> EotBlocks.VOID_STONE.get().defaultBlockState();
            case VOID_GLASS -> ModBlocks.VOID_GLASS.get().defaultBlockState();
            case WATCHING_EYE -> ModBlocks.WATCHING_EYE.get().defaultBlockState();
            case SCLERA -> EotBlocks.SCLERA.get().defaultBlockState();
            case IRIS -> EotBlocks.IRIS.get().defaultBlockState();
            case PUPIL -> EotBlocks.PUPIL_MEMBRANE.get().defaultBlockState();
            case MIRE -> ModBlocks.MIRE.get().defaultBlockState();
            case DEEPSTONE -> ModBlocks.DEEPSTONE.get().defaultBlockState();
            case DEEPSTONE_BRICKS -> ModBlocks.DEEPSTONE_BRICKS.get().defaultBlockState();
            case ABYSSAL_PILLAR -> ModBlocks.ABYSSAL_PILLAR.get().defaultBlockState().setValue(AltarPartBlock.ACTIVE, true);
            case TENTACLE_SPROUT -> ModBlocks.TENTACLE_SPROUT.get().defaultBlockState();
            case SIGIL_LAMP -> ModBlocks.SIGIL_LAMP.get().defaultBlockState();
            case FLESH -> glowing(VisceraBlocks.FLESH.get(), variant);
            case BONE_MASS -> glowing(VisceraBlocks.BONE_MASS.get(), variant);
            case HEART_BLOCK -> glowing(VisceraBlocks.HEART_BLOCK.get(), variant);
            case ARTERY -> glowing(VisceraBlocks.ARTERY.get(), variant);
            case GRASS -> Blocks.GRASS_BLOCK.defaultBlockState();
            case DIRT -> Blocks.DIRT.defaultBlockState();
            case COARSE_DIRT -> Blocks.COARSE_DIRT.defaultBlockState();
            case STONE -> Blocks.STONE.defaultBlockState();
            case COBBLESTONE -> Blocks.COBBLESTONE.defaultBlockState();
            case MOSSY_COBBLESTONE -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            case OAK_LOG -> Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis(variant & 3));
            // Persistent leaves don't decay when no log is near.
            case OAK_LEAVES -> Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
            case SHORT_GRASS -> Blocks.SHORT_GRASS.defaultBlockState();
            case POPPY -> Blocks.POPPY.defaultBlockState();
            case DANDELION -> Blocks.DANDELION.defaultBlockState();
            case CORNFLOWER -> Blocks.CORNFLOWER.defaultBlockState();
            case OXEYE_DAISY -> Blocks.OXEYE_DAISY.defaultBlockState();
            case AZURE_BLUET -> Blocks.AZURE_BLUET.defaultBlockState();
            case VEIL -> WhorlBlocks.SLEEPERS_VEIL.get().defaultBlockState();
        };
    }

    /**
     * Shape codes 1-4 give the four corner shapes; 0 and 5-7 give a straight stair.
     */
    private static StairsShape stairShape(int shape) {
        return switch (shape) { case 1 -> StairsShape.INNER_LEFT; case 2 -> StairsShape.INNER_RIGHT; case 3 -> StairsShape.OUTER_LEFT; case 4 -> StairsShape.OUTER_RIGHT; default -> StairsShape.STRAIGHT; };
    }

    /* The spoke a door stone marks, from its channel number. */
    private static DoorStoneBlock.Spoke spoke(int channel) {
        // Channels 0, 6 and 7 give NONE.
        return switch (channel) {
            case 1 -> DoorStoneBlock.Spoke.HUB;
            case 2 -> DoorStoneBlock.Spoke.GLOBE;
            case 3 -> DoorStoneBlock.Spoke.PEARL;
            case 4 -> DoorStoneBlock.Spoke.HEART;
            case 5 -> DoorStoneBlock.Spoke.MARK;
            default -> DoorStoneBlock.Spoke.NONE;
        };
    }

    /** The Whorl described -- its size, and what the plan put in it. */
    public static List<String> describe() {
        // ready may start the work, so an early call returns the placeholder line rather than
        // waiting.
        WhorlTemplate t = ready();
        if (t == null) return Collections.singletonList("still being worked out");
        // Built from the same plan counts the compute log line prints, plus the number of door
        // stones.
        return List.of(t.size() + " blocks, " + t.plan.stands().cardinality() + " places to stand, " +
            t.plan.spots.size() + " spots, " + t.plan.chests.size() + " chests, " + t.doorStones.length + " door stones");
    }
}
