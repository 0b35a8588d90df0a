/*
 * Maps each round template part and a small variant number to the block state to place, building
 * each state once and caching it. state is the entry point: it checks the cache and otherwise
 * calls make. make picks a facing from the variant and then a block per part. Whorlstone-family
 * parts go through lookup, which takes the block from the registry under the binding namespace
 * when it is present and uses a vanilla block otherwise.
 */
package com.pelnovex.binding.oldone.oldest;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;

/**
 * The round's blocks. Whorlstone parts use the "binding" blocks when
 * they are registered and fall back to vanilla analogues otherwise.
 */
public final class RoundPalette {
    private RoundPalette() {}

    /**
     * Keyed by the packed part and variant from state; entries are only added, never removed.
     */
    private static final Map<Integer, BlockState> CACHE = new HashMap<>();

    /** Cached per part and variant. */
    public static BlockState state(RoundTemplate.Part part, int r) {
        // The part's ordinal sits above the low eight bits of r, so ordinal 3 with r 5 gives
        // 0x305, which is 773.
        int key = (part.ordinal() << 8) | (r & 0xff);
        BlockState s = CACHE.get(key);
        if (s != null) return s;
        s = make(part, r);
        CACHE.put(key, s);
        return s;
    }

    /** True when the whorlstone bricks are registered. */
    public static boolean whorlstone() {
        // Checks only the bricks id; the other whorlstone parts are looked up one by one in make.
        return BuiltInRegistries.BLOCK.containsKey(
            ResourceLocation.fromNamespaceAndPath("binding", "whorlstone_bricks"));
    }

    private static Block lookup(String id, Block fallback) {
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("binding", id);
        return BuiltInRegistries.BLOCK.containsKey(rl)
            ? BuiltInRegistries.BLOCK.get(rl)
            : fallback;
    }

    private static BlockState make(RoundTemplate.Part part, int r) {
        // Only the low two bits choose the facing, so r 6 gives 6 & 3 = 2, which is south, and r 4
        // wraps back to north.
        Direction facing = switch (r & 3) {
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            case 3 -> Direction.WEST;
            default -> Direction.NORTH;
        };
        return switch (part) {
            case BRICKS -> lookup("whorlstone_bricks", Blocks.CALCITE).defaultBlockState();
            case TILES -> lookup("whorlstone_tiles", Blocks.POLISHED_DIORITE).defaultBlockState();
            case STONE -> lookup("whorlstone", Blocks.CALCITE).defaultBlockState();
            // trySetValue leaves the state unchanged when the chosen block lacks the property, so
            // a fallback block without it still works.
            case PILLAR -> lookup("whorlstone_pillar", Blocks.QUARTZ_PILLAR).defaultBlockState()
                .trySetValue(BlockStateProperties.AXIS, Direction.Axis.Y);
            case STAIR -> stair(facing, Half.BOTTOM);
            // A corbel is the same stair placed in its top half, which turns it upside down.
            case CORBEL -> stair(facing, Half.TOP);
            case SLAB -> lookup("whorlstone_brick_slab", Blocks.POLISHED_DIORITE_SLAB).defaultBlockState()
                .trySetValue(SlabBlock.TYPE, SlabType.BOTTOM);
            case STARGLASS -> lookup("starglass", Blocks.PEARLESCENT_FROGLIGHT).defaultBlockState();
            case STAR_LAMP -> lookup("star_lamp", Blocks.SEA_LANTERN).defaultBlockState();
            case BRASS -> Blocks.WAXED_CUT_COPPER.defaultBlockState();
            // Plain setValue is enough here because these parts are always vanilla blocks that
            // carry the property.
            case BRASS_SLAB -> Blocks.WAXED_CUT_COPPER_SLAB.defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.BOTTOM);
            case VENT -> lookup("updraft_vent", Blocks.WAXED_COPPER_GRATE).defaultBlockState();
            case BELL -> OldestBlocks.SLEEP_BELL.get().defaultBlockState()
                .setValue(SleepBellBlock.FACING, facing)
                .setValue(SleepBellBlock.CHARGE, 4);    // full charge
            case LIGHT -> Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, Math.max(0, Math.min(15, r)));
            case KEYS -> OldestBlocks.PIPE_KEYS.get().defaultBlockState()
                .setValue(PipeKeysBlock.FACING, facing);
            case CANDLES -> Blocks.WHITE_CANDLE.defaultBlockState()
                .setValue(CandleBlock.CANDLES, Math.max(1, Math.min(4, r)))
                .setValue(CandleBlock.LIT, true);
        };
    }

    private static BlockState stair(Direction facing, Half half) {
        // Stairs are always straight; the facing and half come from the caller.
        return lookup("whorlstone_brick_stairs", Blocks.POLISHED_DIORITE_STAIRS)
            .defaultBlockState()
            .trySetValue(StairBlock.FACING, facing)
            .trySetValue(StairBlock.HALF, half)
            .trySetValue(StairBlock.SHAPE, StairsShape.STRAIGHT);
    }
}
