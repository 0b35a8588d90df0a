package com.pelnovex.binding.backofsky.door;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.backofsky.ThreefoldDoor;
import com.pelnovex.binding.backofsky.WhorlBlocks;
import com.pelnovex.binding.oldone.OldOne;
import com.pelnovex.binding.oldone.OldOneTokens;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * One of the Threefold Door's sockets, made for the token of one Old One. Its state says whether
 * it waits (empty), holds a token (filled) or is spent after a won fight; what it holds lives in
 * its {@link DoorSocketBlockEntity}. Setting, taking back and describing are {@link ThreefoldDoor}'s.
 */
public class DoorSocketBlock extends BaseEntityBlock {
    public static final EnumProperty<State> STATE = EnumProperty.create("state", State.class);

    /** Empty and waiting, holding a token, or spent after the fight behind the door was won. */
    public enum State implements StringRepresentable {
        EMPTY, FILLED, SPENT;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final OldOne token;

    public DoorSocketBlock(OldOne token, BlockBehaviour.Properties properties) {
        super(properties);
        this.token = token;
        registerDefaultState(stateDefinition.any().setValue(STATE, State.EMPTY));
    }

    /** The Old One whose token this socket takes. */
    public OldOne token() {
        return token;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(p -> new DoorSocketBlock(token, p));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STATE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DoorSocketBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the client ticks: its hook drives the sockets' voices.
        return level.isClientSide
                ? createTickerHelper(type, WhorlBlocks.DOOR_SOCKET_ENTITY.get(),
                (l, p, s, be) -> DoorSocketBlockEntity.clientTick(l, p, s, (DoorSocketBlockEntity) be))
                : null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only an Old One's token is set; anything else falls through to the plain use.
        if (OldOneTokens.tokenOf(stack) == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level instanceof ServerLevel realm && player instanceof ServerPlayer sp) {
            ThreefoldDoor.set(realm, pos, sp, hand);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // An empty hand takes one's own token back, or hears what the socket holds or waits for.
        if (level instanceof ServerLevel realm && player instanceof ServerPlayer sp) {
            ThreefoldDoor.takeBack(realm, pos, sp);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
