/*
 * Registers the Threshold's blocks on the shared deferred register and turns compact material
 * codes into block states. All five use the properties from held: unbreakable, no loot, immovable
 * by pistons and never a mob spawn spot. The glyph and vein add a light level read from the PHASE
 * property through lit and a per-phase table. Registration runs only once the class is loaded,
 * which init forces.
 */
package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.viscera.flesh.FleshSounds;

import java.util.function.ToIntFunction;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * The Threshold's blocks: stone, flesh, the iris fibre, and the glowing glyph and vein.
 */
public final class ThresholdBlocks {

    private ThresholdBlocks() {}

    /**
     * Strength -1 blocks mining. The huge resistance withstands explosions. PushReaction.BLOCK
     * stops pistons, and Blocks.never rejects every spawn check.
     */
    private static BlockBehaviour.Properties held(
        final MapColor colour, final SoundType sound) {
        return BlockBehaviour.Properties.of()
            .mapColor(colour)
            // Unbreakable: no hardness to mine it.
            .strength(-1.0F, 3_600_000.0F)
            .noLootTable()
            .sound(sound)
            .pushReaction(PushReaction.BLOCK)
            .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type));
    }

    /** Light read off the phase the state carries. */
    private static ToIntFunction<BlockState> lit(final int[] byPhase) {
        // ThresholdGlowBlock.light clamps the phase to the table's bounds. For example, phase 3
        // against GLYPH_LIGHT gives 13.
        return state -> ThresholdGlowBlock.light(state.getValue(ThresholdGlowBlock.PHASE), byPhase);
    }

    public static final DeferredBlock<ThresholdBlock> STONE =
        ModBlocks.BLOCKS.register(
            "threshold_stone",
            () -> new ThresholdBlock(held(MapColor.COLOR_BLACK, SoundType.POLISHED_DEEPSLATE)));

    public static final DeferredBlock<ThresholdBlock> FLESH =
        ModBlocks.BLOCKS.register(
            "threshold_flesh",
            () -> new ThresholdBlock(held(MapColor.TERRACOTTA_WHITE, FleshSounds.FLESH)));

    public static final DeferredBlock<ThresholdFibreBlock> IRIS =
        ModBlocks.BLOCKS.register(
            "threshold_iris",
            () -> new ThresholdFibreBlock(held(MapColor.COLOR_PURPLE, FleshSounds.FLESH)));

    /**
     * The suppliers run only at registration, after class initialisation has finished, so they see
     * GLYPH_LIGHT and VEIN_LIGHT filled in even though those arrays are declared below.
     */
    public static final DeferredBlock<ThresholdGlowBlock> GLYPH =
        ModBlocks.BLOCKS.register(
            "threshold_glyph",
            () ->
                new ThresholdGlowBlock(
                    held(MapColor.COLOR_BLACK, SoundType.POLISHED_DEEPSLATE)
                        .lightLevel(lit(ThresholdBlocks.GLYPH_LIGHT))));

    public static final DeferredBlock<ThresholdGlowBlock> VEIN =
        ModBlocks.BLOCKS.register(
            "threshold_vein",
            () ->
                new ThresholdGlowBlock(
                    held(MapColor.COLOR_BLACK, SoundType.POLISHED_DEEPSLATE)
                        .lightLevel(lit(ThresholdBlocks.VEIN_LIGHT))));

    /** Light level per phase, 0–4. */
    public static final int[] GLYPH_LIGHT = {0, 11, 12, 13, 6};

    /**
     * The vein stays dark through phases 0 and 1, peaks at 10 in phase 3, and dims to 4 in phase
     * 4.
     */
    public static final int[] VEIN_LIGHT = {0, 0, 6, 10, 4};

    /** The state for a material code, at a phase where the block has one. */
    public static BlockState state(final byte material, final int phase) {
        // Codes 2 to 6 pick flesh, iris, glyph or vein. Any other code falls back to stone. Phase
        // matters only for codes 4 and 5 and must be in 0–4, the range PHASE accepts.
        return switch (material) {
            case 2 -> FLESH.get().defaultBlockState();
            // Codes 3 and 6 give the same iris block with its grain along Z and X respectively.
            case 3 -> IRIS.get().defaultBlockState()
                .setValue(ThresholdFibreBlock.AXIS, Direction.Axis.Z);
            case 6 -> IRIS.get().defaultBlockState()
                .setValue(ThresholdFibreBlock.AXIS, Direction.Axis.X);
            case 4 -> GLYPH.get().defaultBlockState()
                .setValue(ThresholdGlowBlock.PHASE, phase);
            case 5 -> VEIN.get().defaultBlockState()
                .setValue(ThresholdGlowBlock.PHASE, phase);
            default -> STONE.get().defaultBlockState();
        };
    }

    /** Loads the class so the registrations above run. */
    static void init() {}
}
