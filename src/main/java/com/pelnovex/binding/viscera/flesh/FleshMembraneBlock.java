/*
 * A see-through block whose state carries a GLOW property, starting at 0; any entity inside its
 * space is slowed by fixed per-axis factors.
 */
package com.pelnovex.binding.viscera.flesh;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;

/**
 * See-through membrane with a glow state; entities passing through it are slowed.
 */
public class FleshMembraneBlock extends TransparentBlock {

    public static final MapCodec<FleshMembraneBlock> CODEC = simpleCodec(FleshMembraneBlock::new);

    /**
     * Movement scale factors for x, y and z: horizontal movement keeps 55%, while vertical
     * movement is cut harder to 35%.
     */
    private static final Vec3 DRAG = new Vec3(0.55, 0.35, 0.55);

    public FleshMembraneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(VisceraBlocks.GLOW, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(VisceraBlocks.GLOW);
    }

    @Override
    protected MapCodec<? extends FleshMembraneBlock> codec() {
        return CODEC;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Called for every entity type and on both sides; vanilla's makeStuckInBlock also resets
        // the entity's fall distance while it is inside.
        entity.makeStuckInBlock(state, DRAG);
    }

}
