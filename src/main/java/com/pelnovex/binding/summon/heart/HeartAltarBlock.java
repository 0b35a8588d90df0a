/*
 * Holds no logic of its own beyond facing and rendering. It hands every event to its
 * HeartAltarBlockEntity: placed() on placement, separate client and server tickers, feed, take,
 * begin or inspect on use, and onBroken on removal. World changes run only on the server, guarded
 * by isClientSide or by the ServerPlayer check. The client still reports success, so the hand
 * swings. Nothing in this class sets LIT; that flag is left to other code.
 */
package com.pelnovex.binding.summon.heart;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The heart altar at the middle of the heart stage: it faces its celebrant and is {@link #LIT} while
 * its cage stands whole. Everything it holds and does is its {@link HeartAltarBlockEntity}: using it
 * with an item feeds that item as an offering; an empty hand begins the rite when offerings lie on
 * it, or reads the cage when none do; sneaking with an empty hand takes the last offering back.
 * Breaking it spills the offerings and ends a running rite.
 */
public class HeartAltarBlock extends BaseEntityBlock {
    public static final MapCodec<HeartAltarBlock> CODEC = simpleCodec(HeartAltarBlock::new);
    /**
     * Set at placement to the opposite of the placer's horizontal direction, so the altar faces
     * its celebrant.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public HeartAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default is south and unlit; placement changes only FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Runs only on the server. By the time setPlacedBy runs, the block entity already exists
        // at pos, created through newBlockEntity.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HeartAltarBlockEntity heart) {
            heart.placed();
        }
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Needed because BaseEntityBlock would otherwise render nothing for this block.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HeartAltarBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Picks the tick method by side. createTickerHelper yields a ticker only when the
        // requested type is HEART_ALTAR_ENTITY and null otherwise.
        return level.isClientSide
                ? createTickerHelper(type, StageBlocks.HEART_ALTAR_ENTITY.get(),
                (l, p, s, be) -> HeartAltarBlockEntity.clientTick(l, p, s, be))
                : createTickerHelper(type, StageBlocks.HEART_ALTAR_ENTITY.get(),
                (l, p, s, be) -> HeartAltarBlockEntity.serverTick(l, p, s, be));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand passes on to the default interaction, so useWithoutItem handles every
        // bare-hand click. The same happens when the block entity is missing.
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof HeartAltarBlockEntity heart)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Feeding changes state, so it runs on the server alone; the client just swings.
        if (!level.isClientSide) {
            heart.feed(player, stack);
        }
        // Returns SUCCESS on the client and CONSUME on the server, so the held item's own use does
        // not also run.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof HeartAltarBlockEntity heart)) {
            return InteractionResult.PASS;
        }
        // Client-side calls skip this block and still return success. The actual choice is made
        // when the server runs the same click.
        if (player instanceof ServerPlayer sp) {
            // Sneaking is checked first. A sneaking player with offerings on the altar takes one
            // back rather than starting the rite; only a non-sneaking click with offerings calls
            // tryBegin.
            if (sp.isSecondaryUseActive()) {
                heart.takeOffering(sp);
            } else if (!heart.getOfferings().isEmpty()) {
                heart.tryBegin(sp);
            } else {
                heart.inspect(sp);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // onRemove also fires on state changes such as LIT toggling. The block check limits
        // onBroken to the altar actually being replaced by another block.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof HeartAltarBlockEntity heart) {
            heart.onBroken();
        }
        // Must come after onBroken, since the default onRemove discards the block entity when the
        // block changes.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
