package com.pelnovex.binding.block;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The heart of a rift: the middle piece of the frame, which carries the
 * {@link RiftHeartBlockEntity} that hums, sheds motes and closes the rift when its time is up.
 * It shares the frame's AXIS, shape and pull.
 */
public class RiftHeartBlock extends DeepRiftBlock implements EntityBlock {

    public static final MapCodec<RiftHeartBlock> CODEC = simpleCodec(RiftHeartBlock::new);

    public RiftHeartBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RiftHeartBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks the heart; the client sees what it sends.
        return !level.isClientSide && type == ModBlockEntities.RIFT_HEART.get()
                ? (tickLevel, pos, tickState, rift) -> RiftHeartBlockEntity.serverTick(tickLevel, pos, tickState, (RiftHeartBlockEntity) rift)
                : null;
    }
}
