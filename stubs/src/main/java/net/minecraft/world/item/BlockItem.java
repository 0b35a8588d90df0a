// Stand-in for Minecraft's BlockItem: an item that places its block where it is used.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    /** Which item places each block: what Block.asItem reads. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        // In this stub the constructor fills the block-to-item map and keeps the first item made
        // for a block; in Minecraft the map lives on Item as BY_BLOCK and is filled through
        // registerBlocks when items are registered.
        BY_BLOCK.putIfAbsent(block, this);
    }

    public Block getBlock() {
        return block;
    }

    public void registerBlocks(Map<Block, Item> map, Item item) {
        map.put(block, item);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        InteractionResult result = place(new BlockPlaceContext(context));
        if (!result.consumesAction() && context.getItemInHand().has(net.minecraft.core.component.DataComponents.FOOD)) {
            InteractionResult eat = use(context.getLevel(), context.getPlayer(), context.getHand()).getResult();
            return eat == InteractionResult.CONSUME ? InteractionResult.CONSUME_PARTIAL : eat;
        }
        return result;
    }

    /**
     * Unlike Minecraft, which first fails for a block not enabled by the level's feature flags,
     * this stub goes straight on to place any block.
     */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) {
            return InteractionResult.FAIL;
        }
        BlockPlaceContext placing = updatePlacementContext(context);
        if (placing == null) {
            return InteractionResult.FAIL;
        }
        BlockState state = getPlacementState(placing);
        BlockPos pos = placing.getClickedPos();
        Level level = placing.getLevel();
        Player player = placing.getPlayer();
        BlockSnapshot before = BlockSnapshot.create(level.dimension(), level, pos);
        if (state == null || !placeBlock(placing, state)) {
            return InteractionResult.FAIL;
        }
        // Once it is set, the place event: cancelled, the old block is put back and the item is not spent.
        BlockState against = level.getBlockState(pos.relative(placing.getClickedFace().getOpposite()));
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(before, against, player)).isCanceled()) {
            level.setBlock(pos, before.getState(), Block.UPDATE_ALL_IMMEDIATE);
            return InteractionResult.FAIL;
        }
        ItemStack stack = placing.getItemInHand();
        BlockState placed = level.getBlockState(pos);
        // Unlike Minecraft, this stub does not apply the stack's block-state component to the
        // placed block, and after placing it neither emits a block-place game event nor fires the
        // placed-block advancement trigger.
        if (placed.is(state.getBlock())) {
            updateCustomBlockEntityTag(pos, level, player, stack, placed);
            if (level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.BlockEntity entity) {
                net.minecraft.core.component.DataComponentMap.Builder parts = net.minecraft.core.component.DataComponentMap.builder();
                stack.getComponentsPatch().forEach((type, value) -> parts.set((net.minecraft.core.component.DataComponentType<Object>) type, value.orElse(null)));
                entity.applyComponents(parts.build());
                entity.setChanged();
            }
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        SoundType sound = placed.getSoundType(level, pos, player);
        level.playSound(player, pos, getPlaceSound(placed, level, pos, player), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        stack.consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    protected SoundEvent getPlaceSound(BlockState state, Level level, BlockPos pos, @Nullable Player player) {
        return state.getSoundType(level, pos, player).getPlaceSound();
    }

    @Nullable
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        return context;
    }

    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, @Nullable Player player, ItemStack stack, BlockState state) {
        return false;
    }

    @Nullable
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        Player player = context.getPlayer();
        CollisionContext collision = player == null ? CollisionContext.empty() : CollisionContext.of(player);
        return state.canSurvive(context.getLevel(), context.getClickedPos())
                && context.getLevel().isUnobstructed(state, context.getClickedPos(), collision);
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL_IMMEDIATE);
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }

    @Override
    public boolean canFitInsideContainerItems() {
        return !(block instanceof net.minecraft.world.level.block.ShulkerBoxBlock);
    }
}
