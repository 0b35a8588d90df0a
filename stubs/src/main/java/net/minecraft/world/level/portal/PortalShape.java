// Stand-in for Minecraft's PortalShape: the frame of a nether portal being lit (its corner, axis and size).
package net.minecraft.world.level.portal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class PortalShape {
    private final BlockPos bottomLeft;
    private final Direction.Axis axis;
    private final int width;
    private final int height;

    public PortalShape(BlockPos bottomLeft, Direction.Axis axis, int width, int height) {
        this.bottomLeft = bottomLeft;
        this.axis = axis;
        this.width = width;
        this.height = height;
    }

    public BlockPos getBottomLeft() {
        return bottomLeft;
    }

    public Direction.Axis getAxis() {
        return axis;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
