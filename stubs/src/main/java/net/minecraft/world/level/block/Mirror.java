// Stand-in for Minecraft's Mirror: a reflection across the X or Z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    public Direction mirror(Direction direction) {
        if (this == FRONT_BACK && direction.getAxis() == Direction.Axis.X) {
            return direction.getOpposite();
        }
        if (this == LEFT_RIGHT && direction.getAxis() == Direction.Axis.Z) {
            return direction.getOpposite();
        }
        return direction;
    }

    public Rotation getRotation(Direction direction) {
        Direction.Axis axis = direction.getAxis();
        boolean flips = this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X;
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public int mirror(int rotation, int positions) {
        int half = positions / 2;
        int turned = rotation > half ? rotation - positions : rotation;
        return switch (this) {
            case NONE -> rotation;
            case LEFT_RIGHT -> (half - turned + positions) % positions;
            case FRONT_BACK -> (positions - turned) % positions;
        };
    }
}
