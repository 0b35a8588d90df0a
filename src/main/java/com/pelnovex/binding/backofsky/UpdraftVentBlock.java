package com.pelnovex.binding.backofsky;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The vent at the foot of a copy's updraft column. The block itself is plain and unbreakable;
 * the lift above it is {@link Updrafts}, which measures each player against the vent's place in
 * {@link WhorlShape}.
 */
public class UpdraftVentBlock extends Block {

    public UpdraftVentBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
