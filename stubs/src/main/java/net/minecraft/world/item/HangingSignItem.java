// Stand-in for Minecraft's HangingSignItem: places a ceiling or wall hanging sign.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

public class HangingSignItem extends SignItem {
    public HangingSignItem(Block hanging, Block wallHanging, Properties properties) {
        super(properties, hanging, wallHanging, Direction.UP);
    }
}
