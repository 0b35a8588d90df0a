package com.pelnovex.binding.viscera.flesh;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A stair of the Viscera that carries {@link VisceraBlocks#GLOW} like a {@link GlowBlock}, on
 * top of the stair's own properties. New placements are dark.
 */
public class GlowStairBlock extends StairBlock {

    /** Persists the base stair state and the block properties, as the constructor takes them. */
    public static final MapCodec<GlowStairBlock> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(BlockState.CODEC.fieldOf("base_state").forGetter(block -> block.baseState), propertiesCodec())
                    .apply(instance, GlowStairBlock::new));

    public GlowStairBlock(final BlockState base, final BlockBehaviour.Properties properties) {
        super(base, properties);
        registerDefaultState(defaultBlockState().setValue(VisceraBlocks.GLOW, 0));
    }

    @Override
    public MapCodec<? extends StairBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(VisceraBlocks.GLOW);
    }
}
