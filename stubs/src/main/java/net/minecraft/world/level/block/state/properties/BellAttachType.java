// Stand-in for Minecraft's BellAttachType: how a bell hangs.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/**
 * Each constant serializes and prints as its lowercase name.
 */
public enum BellAttachType implements StringRepresentable {
    FLOOR,
    CEILING,
    SINGLE_WALL,
    DOUBLE_WALL;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return getSerializedName();
    }
}
