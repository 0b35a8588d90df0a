package com.pelnovex.binding.viscera.heart;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The core of a Great Heart, the middle block of its 3x3x3 body. It carries the
 * {@link GreatHeartBlockEntity} that beats, bleeds and dies, and its renderer draws the whole
 * heart; like the shell parts around it the block itself draws nothing, collides as a full cube
 * and hands projectile hits on to the heart.
 */
public class GreatHeartBlock extends BaseEntityBlock {

    public static final MapCodec<GreatHeartBlock> CODEC = simpleCodec(GreatHeartBlock::new);

    public GreatHeartBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /** The block entity's renderer draws the heart. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return GreatHearts.outline(GreatHearts.CORE);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }

    /** Projectile hits are passed on to the heart, as the shell parts do. */
    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
        GreatHearts.shot(level, hit.getBlockPos(), hit.getDirection(), projectile);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return ItemStack.EMPTY;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GreatHeartBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide
                ? createTickerHelper(type, HeartBlocks.GREAT_HEART_ENTITY.get(),
                (l, p, s, be) -> GreatHeartBlockEntity.clientTick(l, p, s, be))
                : createTickerHelper(type, HeartBlocks.GREAT_HEART_ENTITY.get(),
                (l, p, s, be) -> GreatHeartBlockEntity.serverTick(l, p, s, be));
    }
}
