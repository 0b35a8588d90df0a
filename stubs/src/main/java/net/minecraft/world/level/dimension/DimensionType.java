// Stand-in for Minecraft's DimensionType: a dimension's height range, light and time settings.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm,
                            boolean natural, double coordinateScale, boolean bedWorks, boolean respawnAnchorWorks,
                            int minY, int height, int logicalHeight, float ambientLight) {
    /** The overworld's settings: y -64 to 319, sky light, day cycle. */
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, false, true,
            1.0, true, false, -64, 384, 384, 0.0F);

    public boolean hasFixedTime() {
        return fixedTime.isPresent();
    }
}
