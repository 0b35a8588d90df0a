// Stand-in for Minecraft's SignBlockEntity: the block entity of standing, wall and hanging signs.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    public SignBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.SIGN, pos, state);
    }

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static SignBlockEntity hanging(BlockPos pos, BlockState state) {
        return new SignBlockEntity(BlockEntityType.HANGING_SIGN, pos, state);
    }
}
