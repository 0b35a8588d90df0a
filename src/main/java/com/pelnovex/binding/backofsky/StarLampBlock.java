package com.pelnovex.binding.backofsky;

import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The Whorl's star lamp: a lantern of the Whorl's metal that stands on a floor or hangs from a
 * ceiling (the template sets {@code HANGING} from the plan's variant). Its light and toughness
 * come from the properties {@link WhorlBlocks} gives it.
 */
public class StarLampBlock extends LanternBlock {

    public StarLampBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
