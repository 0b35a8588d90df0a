package com.pelnovex.binding.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.MultifaceSpreader;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Eldritch veins: a thin crawling vine. A multiface block, so it sits on
 * the faces of neighbouring blocks and spreads from face to face.
 */
public class EldritchVeinsBlock extends MultifaceBlock
{

    public static final MapCodec<EldritchVeinsBlock> CODEC = simpleCodec(EldritchVeinsBlock::new);

    /** The spreader that grows the veins from face to face. */
    private final MultifaceSpreader spreader = new MultifaceSpreader(this);

    public EldritchVeinsBlock(BlockBehaviour.Properties props)
    {
        super(props);
    }

    @Override
    protected MapCodec<? extends MultifaceBlock> codec()
    {
        return CODEC;
    }

    @Override
    public MultifaceSpreader getSpreader()
    {
        // The same spreader instance is returned on every call.
        return spreader;
    }
}
