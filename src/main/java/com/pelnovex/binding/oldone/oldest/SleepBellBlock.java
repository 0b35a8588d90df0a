/*
 * Defines a horizontally facing bell block with a charge of 0 to 4 and a block entity. When a
 * server-side player uses or hits the bell, its position is handed to OldestFights.ring. A later
 * block event with id RING reaches triggerEvent, which stamps the bell's block entity with the
 * current game time and the event's parameter. The outline shape follows the facing axis.
 */
package com.pelnovex.binding.oldone.oldest;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The sleep bell. Using or hitting it rings it through OldestFights;
 * the ring block event stamps its block entity.
 */
public class SleepBellBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<SleepBellBlock> CODEC = simpleCodec(SleepBellBlock::new);
    // Charge left in the bell, 0 to 4.
    public static final IntegerProperty CHARGE = IntegerProperty.create("charge", 0, 4);

    /**
     * New bells face north and start with the full charge of 4.
     */
    public SleepBellBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
            .setValue(CHARGE, 4));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
    /**
     * Both properties must be registered here, or the constructor's setValue calls on the default
     * state would fail.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, CHARGE);
    }
    @Nullable
    @Override public BlockState getStateForPlacement(BlockPlaceContext c) {
        // Facing is the opposite of the placer's look direction, so a player looking north places
        // a bell that faces south, toward them.
        return defaultBlockState().setValue(FACING, c.getHorizontalDirection().getOpposite());
    }

    // A base, two posts, a rail and the bell between them.
    private static final VoxelShape NS = Shapes.or(
        Block.box(1, 0, 6, 15, 1, 10),          // base
        Block.box(0.5, 1, 7, 2, 16, 9),         // post
        Block.box(14, 1, 7, 15.5, 16, 9),       // post
        Block.box(2, 14, 7.3, 14, 15.6, 8.7),   // rail
        Block.box(2.2, 2.2, 2.2, 13.8, 14, 13.8)); // bell
    /**
     * Holds the same parts as NS with x and z swapped; the bell box is symmetric, so it is the
     * same in both shapes.
     */
    private static final VoxelShape EW = Shapes.or(
        Block.box(6, 0, 1, 10, 1, 15),
        Block.box(7, 1, 0.5, 9, 16, 2),
        Block.box(7, 1, 14, 9, 16, 15.5),
        Block.box(7.3, 14, 2, 8.7, 15.6, 14),
        Block.box(2.2, 2.2, 2.2, 13.8, 14, 13.8));

    @Override protected VoxelShape getShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
        // North and south lie on the Z axis and use NS; east and west use EW.
        return s.getValue(FACING).getAxis() == Direction.Axis.Z ? NS : EW;
    }
    @Override protected RenderShape getRenderShape(BlockState s) { return RenderShape.MODEL; }

    @Nullable
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SleepBellBlockEntity(pos, state);
    }

    /** Block event id for a ring. */
    public static final int RING = 1;

    @Override protected InteractionResult useWithoutItem(BlockState s, Level lvl, BlockPos pos,
                                                          Player player, BlockHitResult hit) {
        // Only a server player rings the bell; on the client the call still returns SUCCESS, so
        // the hand swings.
        if (player instanceof ServerPlayer sp) OldestFights.ring(sp, pos);
        return InteractionResult.SUCCESS;
    }

    @Override protected void attack(BlockState s, Level lvl, BlockPos pos, Player player) {
        // Left-clicking rings the bell the same way as using it, again only for server players.
        if (player instanceof ServerPlayer sp) OldestFights.ring(sp, pos);
    }

    @Override protected boolean triggerEvent(BlockState s, Level level, BlockPos pos, int id, int param) {
        // Other event ids go to the default handling.
        if (id != RING) return super.triggerEvent(s, level, pos, id, param);
        // If the block entity is missing or of another type, the ring is dropped, but the event
        // still counts as handled.
        if (level.getBlockEntity(pos) instanceof SleepBellBlockEntity be) {
            be.rung(level.getGameTime(), param);
        }
        return true;
    }
}
