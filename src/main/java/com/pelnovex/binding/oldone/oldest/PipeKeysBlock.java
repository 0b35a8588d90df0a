/*
 * Makes a block that faces the player who places it and has a stem-and-top shape turned to that
 * facing. Each block carries a PipeKeysBlockEntity. A bare-hand click on the server passes the
 * player and position to OldestFights.play. That click answers SUCCESS when the key played and
 * CONSUME when it did not, while the client side answers SUCCESS. The item's tooltip is one grey
 * translated line.
 */
package com.pelnovex.binding.oldone.oldest;

import com.mojang.serialization.MapCodec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One of the six keys that stand in the Round of the Whorl; using it plays that key.
 */
public class PipeKeysBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * The codec carries only the block properties, because the facing lives in the block state.
     */
    public static final MapCodec<PipeKeysBlock> CODEC = simpleCodec(PipeKeysBlock::new);

    // A stem with a wide top, per facing.
    private static final VoxelShape NORTH = Shapes.or(
            Block.box(5, 0, 6, 11, 9, 12), Block.box(0, 9, 1, 16, 14, 15));
    /**
     * SOUTH mirrors NORTH along z. The stem sits one pixel off centre on the side away from the
     * facing (z 4 to 10 here, 6 to 12 for NORTH). The top spans the full width across the facing
     * and leaves one pixel at each end along it.
     */
    private static final VoxelShape SOUTH = Shapes.or(
            Block.box(5, 0, 4, 11, 9, 10), Block.box(0, 9, 1, 16, 14, 15));
    /**
     * EAST and WEST are the same two boxes with x and z swapped, so the stem moves along x
     * instead.
     */
    private static final VoxelShape EAST  = Shapes.or(
            Block.box(4, 0, 5, 10, 9, 11), Block.box(1, 9, 0, 15, 14, 16));
    private static final VoxelShape WEST  = Shapes.or(
            Block.box(6, 0, 5, 12, 9, 11), Block.box(1, 9, 0, 15, 14, 16));

    public PipeKeysBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // States not made through getStateForPlacement face south.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be registered here, or the setValue in the constructor would throw.
        builder.add(FACING);
    }

    /** Faces toward the placing player. */
    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The placer's look direction is reversed so the front faces them. A player looking north
        // gets a key facing south.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            // FACING on a horizontal block holds only the four horizontal directions, so the
            // default arm covers NORTH.
            default -> NORTH;
        };
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity works out its key index from its position alone.
        return new PipeKeysBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server decides whether the key plays.
        if (player instanceof ServerPlayer sp) {
            if (OldestFights.play(sp, pos)) return InteractionResult.SUCCESS;
            // A key that could not be played still takes the click.
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("block.binding.pipe_keys.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
