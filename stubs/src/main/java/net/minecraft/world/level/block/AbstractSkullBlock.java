// Stand-in for Minecraft's AbstractSkullBlock: a mob head or skull of some type.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;

/**
 * Extends Block, not BaseEntityBlock as in Minecraft, so it has no skull block entity.
 */
public abstract class AbstractSkullBlock extends Block {
    private final SkullBlock.Type type;

    public AbstractSkullBlock(SkullBlock.Type type, BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    protected abstract MapCodec<? extends AbstractSkullBlock> codec();

    public SkullBlock.Type getType() {
        return type;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }
}
