package com.pelnovex.binding.block;

import com.pelnovex.binding.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;

/**
 * A pool of blood. A source block dries to air on its scheduled tick.
 * Each vial drawn raises {@link #DRAINED} by one, and the fourth vial
 * empties the pool to air.
 */
public class BloodBlock extends LiquidBlock
{

    /** Game ticks for a pool to run dry. */
    public static final int POOL_TICKS = 1800;

    /** Vials one pool yields before only air is left. */
    public static final int VIALS = 4;

    /**
     * The range ends at 3 because the draw that would make it 4 turns the pool to air instead.
     */
    public static final IntegerProperty DRAINED = IntegerProperty.create("drained", 0, 3);

    public BloodBlock(FlowingFluid fluid, BlockBehaviour.Properties props)
    {
        super(fluid, props);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        super.createBlockStateDefinition(builder);
        builder.add(DRAINED);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random)
    {
        // Only a source pool dries away.
        if(!state.getFluidState().isSource()) return;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(),
            Block.UPDATE_ALL);
        level.playSound(null, pos, ModSounds.HARVEST_SQUELCH.get(), SoundSource.BLOCKS,
            0.35f, 0.55f);
    }

    /** Only an undrained pool can be picked up. */
    @Override
    public ItemStack pickupBlock(@Nullable Player player, LevelAccessor level,
        BlockPos pos, BlockState state)
    {
        // A state without the property counts as undrained.
        if(state.hasProperty(DRAINED) && state.getValue(DRAINED) > 0) return ItemStack.EMPTY;
        return super.pickupBlock(player, level, pos, state);
    }

    /**
     * Server: one vial drawn; empties the pool to air after the
     * fourth.
     */
    public static void drawVial(Level level, BlockPos pos, BlockState state)
    {
        // A missing property counts as 0; at DRAINED 3 the draw makes 4, which reaches VIALS and
        // empties the pool.
        int drained = (state.hasProperty(DRAINED) ? state.getValue(DRAINED) : 0) + 1;
        if(drained >= VIALS)
        {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(),
                Block.UPDATE_ALL_IMMEDIATE);
        }
        else
        {
            level.setBlock(pos, state.setValue(DRAINED, drained), Block.UPDATE_ALL);
        }
    }
}
