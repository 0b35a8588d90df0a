package com.pelnovex.binding.oldone.yog;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A Threshold block that carries a phase in its state; the light it gives off is read from
 * that phase.
 */
public class ThresholdGlowBlock extends ThresholdBlock {

    public static final MapCodec<ThresholdGlowBlock> CODEC = simpleCodec(ThresholdGlowBlock::new);

    public static final int DARK = 0;
    public static final int GATE = 1;
    public static final int WIDE = 2;
    public static final int ALL = 3;
    public static final int EMBER = 4;

    /**
     * Values 0 to 4, one per constant above. Both light arrays are indexed by it.
     */
    public static final IntegerProperty PHASE = IntegerProperty.create("phase", DARK, EMBER);

    public ThresholdGlowBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks start at GATE, not DARK.
        registerDefaultState(stateDefinition.any().setValue(PHASE, GATE));
    }

    @Override
    protected MapCodec<? extends ThresholdGlowBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PHASE);
    }

    /** Light for a phase under the given schedule, with the phase clamped into range. */
    public static int light(final int phase, final int[] byPhase) {
        return byPhase[Math.max(0, Math.min(byPhase.length - 1, phase))];
    }
}
