package com.pelnovex.binding.lantern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The invisible light the Lantern sheds where its keeper stands. {@link LanternLight} places it in
 * air or in a water source (then it is {@link #WATERLOGGED} and keeps the water), sets its
 * {@link #LEVEL} to the brightest keeper's wish, and puts it out again with {@link #goOut}, which
 * leaves the air or water that was there.
 */
public class LanternLightBlock extends Block implements SimpleWaterloggedBlock {
    public static final MapCodec<LanternLightBlock> CODEC = simpleCodec(LanternLightBlock::new);
    /** The brightness, which is also the light level the block gives. */
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public LanternLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 15).setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL, WATERLOGGED);
    }

    /** The state of a light at {@code level} (clamped to 0..15), in water or not. */
    public BlockState lit(int level, boolean water) {
        return defaultBlockState().setValue(LEVEL, Math.max(0, Math.min(15, level))).setValue(WATERLOGGED, water);
    }

    /** Puts the light at {@code pos} out, leaving water where it was waterlogged and air elsewhere. */
    public static void goOut(Level level, BlockPos pos, BlockState state) {
        boolean water = state.hasProperty(WATERLOGGED) && state.getValue(WATERLOGGED);
        level.setBlock(pos, water ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), LanternLight.FLAGS);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }
}
