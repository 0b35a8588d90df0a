package com.pelnovex.binding.viscera.heart;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One part of a Great Heart's 3×3×3 body. The block only knows which part it
 * is (see {@link GreatHearts} for the layout); the core block entity holds
 * everything else.
 */
public class GreatHeartShellBlock extends Block {

    /** Index of this part in the 3×3×3 body; 13 is the core. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 26);

    public GreatHeartShellBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Part 0 is only a default; parts put back by the heart's mend take their state from
        // GreatHearts.partState.
        registerDefaultState(stateDefinition.any().setValue(PART, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART);
    }

    /** The shell draws nothing itself. */
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /** Per-part outline shape. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline follows the part's index while collision stays a full block, so what players
        // see and what stops them can differ.
        return GreatHearts.outline(state.getValue(PART));
    }

    /** Every part collides as a full cube, so the body is one solid. */
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /** Lets skylight through. */
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    /** No face shadows. */
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }

    /** Projectile hits are passed on to the heart. */
    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
        // Passes the struck block and face, so the heart can tell which part and side was hit.
        GreatHearts.shot(level, hit.getBlockPos(), hit.getDirection(), projectile);
    }

    /**
     * Orphaned parts go one at a time on random ticks, not all at once when the core vanishes; a
     * burst clears every part itself.
     */
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A part whose core is gone disappears.
        if (!level.getBlockState(core(pos, state)).is(HeartBlocks.GREAT_HEART.get())) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block on a part yields nothing.
        return ItemStack.EMPTY;
    }

    /** Core position of the heart this part belongs to. */
    public static BlockPos core(BlockPos pos, BlockState state) {
        // Relies on PART being right: a wrong index points at the wrong core.
        return GreatHearts.corePos(pos, state.getValue(PART));
    }
}
