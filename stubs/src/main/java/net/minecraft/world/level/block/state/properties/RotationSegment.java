// Stand-in for Minecraft's RotationSegment: turns a yaw into one of 16 rotation steps and back.
package net.minecraft.world.level.block.state.properties;

public final class RotationSegment {
    private RotationSegment() {
    }

    public static int convertToSegment(float yaw) {
        return (int) Math.floor(yaw * 16.0F / 360.0F + 0.5F) & 15;
    }

    public static float convertToDegrees(int segment) {
        return segment * 22.5F;
    }
}
