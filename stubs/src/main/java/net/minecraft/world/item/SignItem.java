// Stand-in for Minecraft's SignItem: places a standing or wall sign.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

public class SignItem extends StandingAndWallBlockItem {
    public SignItem(Properties properties, Block standing, Block wall) {
        super(standing, wall, properties, Direction.DOWN);
    }

    public SignItem(Properties properties, Block standing, Block wall, Direction attachment) {
        super(standing, wall, properties, attachment);
    }
}
