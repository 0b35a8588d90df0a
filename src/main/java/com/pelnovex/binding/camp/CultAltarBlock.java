/*
 * Defines a directional altar block whose behaviour lives in its block entity. Placement turns the
 * altar to face the placer, and the block state stores that facing alongside a lit flag. On the
 * server, using an item on an empty altar passes the stack to the entity's lay method. Using an
 * empty hand on a loaded altar calls take for a server player. Ticking is handed to the entity on
 * each side, and replacing the altar with a different block calls broken before the base removal.
 */
package com.pelnovex.binding.camp;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.cult.Cult;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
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
 * A cult camp's altar, one block for each {@link Cult}. It faces its priest and is {@link #ACTIVE}
 * (lit) while a rite runs; the offering, the rite and the camp live in its
 * {@link CultAltarBlockEntity}. Using it with an item lays that item as the offering, an empty hand
 * takes the offering back; breaking it drops the offering and stops the rite.
 */
public class CultAltarBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Starts false in the default state; no method here changes it.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * Kept per instance so the codec can rebuild a block bound to the same cult.
     */
    private final Cult cult;

    public CultAltarBlock(Cult cult, BlockBehaviour.Properties properties) {
        super(properties);
        this.cult = cult;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    /** The cult this altar serves. */
    public Cult cult() {
        return cult;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The lambda captures this block's cult, so a block decoded from properties serves the
        // same cult.
        return simpleCodec(p -> new CultAltarBlock(cult, p));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite of the placer's horizontal facing, so the front looks back at them: a player
        // facing north places an altar facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes the rotation it implies for the current facing, applied through
        // rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The base entity block class draws nothing by default; MODEL makes the block model
        // render.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CultAltarBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The helper returns a ticker only when the requested type is the altar's entity type, and
        // null otherwise.
        return level.isClientSide
                ? createTickerHelper(type, CampBlocks.ALTAR_ENTITY.get(),
                (l, p, s, be) -> CultAltarBlockEntity.clientTick(l, p, s, be))
                : createTickerHelper(type, CampBlocks.ALTAR_ENTITY.get(),
                (l, p, s, be) -> CultAltarBlockEntity.serverTick(l, p, s, be));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only an empty altar takes an offering; otherwise the use falls through to the empty hand.
        if (!(level.getBlockEntity(pos) instanceof CultAltarBlockEntity altar) || altar.hasOffering()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Only the server changes the offering; the client still reports success so the hand
        // swings in step.
        if (!level.isClientSide) {
            altar.lay(player, stack);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof CultAltarBlockEntity altar) || !altar.hasOffering()) {
            return InteractionResult.PASS;
        }
        // On the client the player is not a server player, so take runs on the server only.
        if (player instanceof ServerPlayer sp) {
            altar.take(sp);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Changing to another state of the same block, such as toggling ACTIVE, fails this check,
        // so the offering stays put when the altar only lights up.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof CultAltarBlockEntity altar) {
            altar.broken();
        }
        // Runs after broken because the base removal discards the block entity; calling it first
        // would leave no altar to find.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
