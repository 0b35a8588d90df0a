// Stand-in for Minecraft's BellBlock: a bell on the floor, ceiling or wall that can be rung.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BellBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<BellAttachType> ATTACHMENT = BlockStateProperties.BELL_ATTACHMENT;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public BellBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH)
                .setValue(ATTACHMENT, BellAttachType.FLOOR).setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends BellBlock> codec() {
        return simpleCodec(BellBlock::new);
    }

    /** Rings the bell toward its facing; whether it rang. */
    public boolean attemptToRing(Level level, BlockPos pos, @Nullable Direction direction) {
        return attemptToRing(null, level, pos, direction);
    }

    /**
     * Needs only that the block here is this bell; Minecraft needs a bell block entity and returns
     * false on the client without ringing.
     */
    public boolean attemptToRing(@Nullable Entity entity, Level level, BlockPos pos, @Nullable Direction direction) {
        if (!level.getBlockState(pos).is(this)) {
            return false;
        }
        Direction way = direction != null ? direction : level.getBlockState(pos).getValue(FACING);
        level.blockEvent(pos, this, 1, way.get3DDataValue());
        level.playSound(null, pos, net.minecraft.sounds.SoundEvents.BELL_BLOCK, net.minecraft.sounds.SoundSource.BLOCKS, 2.0F, 1.0F);
        level.gameEvent(entity, net.minecraft.world.level.gameevent.GameEvent.BLOCK_CHANGE, pos);
        return true;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One box for every attachment and facing; Minecraft's shape depends on both.
        return Block.box(4.0, 4.0, 4.0, 12.0, 16.0, 12.0);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ATTACHMENT, POWERED);
    }
}
