package com.pelnovex.binding.unwoken.well;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Great Bell at the bottom of a Well: three blocks stacked ({@link #PART} 0 at the foot, 2 at
 * the crown). Only the foot carries the {@link GreatBellBlockEntity} that holds the rite; using any
 * part lays a hand on the rope and rings it, on the side struck.
 */
public class GreatBellBlock extends BaseEntityBlock {
    public static final MapCodec<GreatBellBlock> CODEC = simpleCodec(GreatBellBlock::new);
    /** Which of the three stacked blocks this is, from the foot up. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 2);

    public GreatBellBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == 0 ? new GreatBellBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (state.getValue(PART) != 0) return null;
        return level.isClientSide
                ? createTickerHelper(type, WellBlocks.GREAT_BELL_ENTITY.get(),
                (l, p, s, be) -> GreatBellBlockEntity.clientTick(l, p, s, be))
                : createTickerHelper(type, WellBlocks.GREAT_BELL_ENTITY.get(),
                (l, p, s, be) -> GreatBellBlockEntity.serverTick(l, p, s, be));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The rite lives in the foot, whichever part was struck.
        BlockPos foot = pos.below(state.getValue(PART));
        if (!(level.getBlockEntity(foot) instanceof GreatBellBlockEntity bell)) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp) {
            bell.ring(sp, hit.getDirection());
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
