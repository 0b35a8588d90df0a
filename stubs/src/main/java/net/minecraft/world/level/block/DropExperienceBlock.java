// Stand-in for Minecraft's DropExperienceBlock: an ore-like block that drops experience when mined.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Holds an experience range but, unlike Minecraft's block, drops no experience when broken.
 */
public class DropExperienceBlock extends Block {
    private final IntProvider xpRange;

    public DropExperienceBlock(IntProvider xpRange, BlockBehaviour.Properties properties) {
        super(properties);
        this.xpRange = xpRange;
    }

    @Override
    protected MapCodec<? extends DropExperienceBlock> codec() {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(propertiesCodec()).apply(instance, p -> new DropExperienceBlock(xpRange, p)));
    }

    public IntProvider getXpRange() {
        return xpRange;
    }
}
