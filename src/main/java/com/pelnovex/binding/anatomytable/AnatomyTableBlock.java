/*
 * Runs the anatomy table block: placement stores the base tier from AnatomyStructure.computeTier
 * in the TIER state, and the block entity holds at most one corpse. Using a corpse on the table
 * lays it down, sneak-use takes it back, and plain use opens the menu. At tier 0 both laying and
 * the menu are refused with an action-bar message. Breaking the table drops any corpse on it,
 * comparators read a signal from the block entity, and the client shows blood-drip particles based
 * on the tier and whether a corpse is present.
 */
package com.pelnovex.binding.anatomytable;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.registry.ModParticles;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A table to lay a corpse on. Its tier comes from the base built around it (see
 * {@link AnatomyStructure}) and is computed when the block is placed; at tier 0 it refuses
 * corpses and does not open its menu.
 */
public class AnatomyTableBlock extends BaseEntityBlock {

    public static final MapCodec<AnatomyTableBlock> CODEC = simpleCodec(AnatomyTableBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The range starts at 0, so callers must clamp the -1 that computeTier returns for an unloaded
     * area before storing it.
     */
    public static final IntegerProperty TIER = IntegerProperty.create("tier", 0, AnatomyStructure.MAX_TIER);

    /** Table top, four legs and a lower shelf. */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(1, 11, 1, 15, 15, 15),
            Block.box(1.5, 0, 1.5, 4.5, 11, 4.5),
            Block.box(11.5, 0, 1.5, 14.5, 11, 4.5),
            Block.box(1.5, 0, 11.5, 4.5, 11, 14.5),
            Block.box(11.5, 0, 11.5, 14.5, 11, 14.5),
            Block.box(4, 3.5, 4, 12, 6.5, 12)   // the lower shelf
    );

    private static final Component TITLE = Component.translatable("container.binding.anatomy_table");

    public AnatomyTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TIER, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TIER);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The tier is read from the world around the clicked position at the moment of placement
        // and stored in the state; this method never recomputes it afterwards.
        int tier = AnatomyStructure.computeTier(context.getLevel(), context.getClickedPos());
        // Math.max turns the unloaded-area result of -1 into 0, because setValue rejects values
        // outside the property's 0 to MAX_TIER range.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection())
                .setValue(TIER, Math.max(0, tier));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        int tier = state.getValue(TIER);
        // Only the server reacts, and a table placed without a base stays silent.
        if (level.isClientSide || tier == 0) {
            return;
        }
        // Pitch rises with the tier, for example 0.85 + 1 * 0.05 = 0.90 at tier 1 and 1.05 at tier
        // 4.
        level.playSound(null, pos, AnatomyTableSounds.WAKE.get(), SoundSource.BLOCKS, 0.7f, 0.85f + tier * 0.05f);
        if (placer instanceof Player player) {
            // Only a placing player is passed on; dispensers and other placers skip this call.
            AnatomyTableBlockEntity.reached(player, tier);
        }
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is expressed as the rotation that maps the current facing to its mirrored
        // facing, so only FACING changes and TIER is kept.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AnatomyTableBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The side picks the tick method. createTickerHelper yields no ticker when the given type
        // is not the table's block entity type.
        return level.isClientSide
                ? createTickerHelper(type, AnatomyTableBlocks.ANATOMY_TABLE_ENTITY.get(),
                (l, p, s, be) -> AnatomyTableBlockEntity.clientTick(l, p, s, (AnatomyTableBlockEntity) be))
                : createTickerHelper(type, AnatomyTableBlocks.ANATOMY_TABLE_ENTITY.get(),
                (l, p, s, be) -> AnatomyTableBlockEntity.serverTick(l, p, s, (AnatomyTableBlockEntity) be));
    }

    // --- interaction ----------------------------------------------------------------------

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // A non-corpse item, a missing block entity or an already occupied table falls through to
        // the default interaction. This is why a second corpse is never accepted.
        if (!isCorpse(stack) || !(level.getBlockEntity(pos) instanceof AnatomyTableBlockEntity table)
                || table.hasCorpse()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Both sides return success so the click is consumed and the hand swings, but only the
        // server sends the message.
        if (state.getValue(TIER) == 0) {
            if (!level.isClientSide) {
                tellNoBase(player);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        if (!level.isClientSide) {
            // The single copy is handed to the table before consume shrinks the held stack.
            // Reversing the order would give the table an empty or wrong-sized stack when the
            // player holds exactly one.
            table.lay(stack.copyWithCount(1), player);
            stack.consume(1, player);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof AnatomyTableBlockEntity table)) {
            return InteractionResult.PASS;
        }
        if (player.isSecondaryUseActive()) {
            // Sneak-use takes the corpse back; with nothing on the table it does nothing.
            if (!table.hasCorpse()) {
                // Passing lets other interactions run when there is nothing to take back.
                return InteractionResult.PASS;
            }
            if (!level.isClientSide) {
                table.takeBack(player);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (!level.isClientSide) {
            if (state.getValue(TIER) == 0) {
                tellNoBase(player);
            } else {
                // The overload that takes a position sends it with the open request, so the
                // client-side menu can find the same table.
                player.openMenu(state.getMenuProvider(level, pos), pos);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static boolean isCorpse(ItemStack stack) {
        // A corpse item whose data is null is treated like any other item and is never laid on the
        // table.
        return stack.is(CorpseItems.CORPSE_ITEM.get()) && CorpseItems.data(stack) != null;
    }

    private static void tellNoBase(Player player) {
        // The true argument shows the text on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable("message.binding.anatomy_table.no_base")
                .withStyle(ChatFormatting.RED), true);
    }

    @Nullable
    @Override
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof AnatomyTableBlockEntity table) {
            return new SimpleMenuProvider(
                    (id, inventory, player) -> new AnatomyTableMenu(id, inventory, ContainerLevelAccess.create(level, pos), table),
                    TITLE);
        }
        // Without the table's block entity there is nothing to bind the menu to, so no provider is
        // offered.
        return null;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Drop any corpse still on the table when the table goes.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof AnatomyTableBlockEntity table && table.hasCorpse()) {
            // The corpse drops centred over the table one block up, and spillCorpse empties the
            // table so the item is not kept twice.
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, table.spillCorpse());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Reports 0 when the block entity is missing instead of failing.
        return level.getBlockEntity(pos) instanceof AnatomyTableBlockEntity table ? table.comparatorSignal() : 0;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        int tier = state.getValue(TIER);
        Direction facing = state.getValue(FACING);
        // From tier 3 blood drips off the back edge of the table, twice as often at tier 4.
        if (tier >= 3) {
            // Each attempt is skipped one time in four, so tier 3 averages 0.75 drops per
            // animation tick and tier 4 averages 1.5.
            int drops = tier >= 4 ? 2 : 1;
            for (int i = 0; i < drops; i++) {
                if (random.nextInt(4) == 0) {
                    continue;
                }
                // 0.34375 is 5.5/16, which places the drop toward one of the two back corners,
                // picked at random.
                double along = (random.nextBoolean() ? -1.0 : 1.0) * 0.34375;
                double back = 8.3 / 16.0;
                // The step components rotate the offsets by facing. For NORTH (stepX 0, stepZ -1)
                // x becomes 0.5 - along and z becomes 0.5 + 0.519, which is just past the tabletop
                // edge on the south side, opposite the facing.
                double x = pos.getX() + 0.5 - facing.getStepX() * back + facing.getStepZ() * along;
                double z = pos.getZ() + 0.5 - facing.getStepZ() * back - facing.getStepX() * along;
                level.addParticle(ModParticles.BLOOD_DRIP.get(), x, pos.getY() + 0.76875, z, 0.0, -0.02, 0.0);
            }
        }
        // A corpse on the table drips as well.
        if (tier >= 1 && random.nextInt(3) == 0 && level.getBlockEntity(pos) instanceof AnatomyTableBlockEntity table
                && table.hasCorpse()) {
            // The corpse drip appears on one tick in three, spread up to 0.45 either way from the
            // centre, and falls more slowly than the edge drips.
            double x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.9;
            double z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.9;
            level.addParticle(ModParticles.BLOOD_DRIP.get(), x, pos.getY() + 0.675, z, 0.0, -0.01, 0.0);
        }
    }
}
