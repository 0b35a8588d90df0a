package com.pelnovex.binding.viscera.flesh;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fatty tissue: slick underfoot (its friction is set in {@link VisceraBlocks}) and soft to land
 * on, taking half the damage of a fall. It carries {@link VisceraBlocks#GLOW}.
 */
public class FattyTissueBlock extends GlowBlock {

    public static final MapCodec<FattyTissueBlock> CODEC = simpleCodec(FattyTissueBlock::new);

    public FattyTissueBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends FattyTissueBlock> codec() {
        return CODEC;
    }

    /** The fat gives under a fall: damage is worked out on half the distance. */
    @Override
    public void fallOn(final Level level, final BlockState state, final BlockPos pos, final Entity entity, final float fallDistance) {
        super.fallOn(level, state, pos, entity, fallDistance * 0.5f);
    }
}
