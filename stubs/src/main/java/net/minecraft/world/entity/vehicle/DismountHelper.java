// Stand-in for Minecraft's DismountHelper: checks where a rider can get off.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class DismountHelper {
    private DismountHelper() {
    }

    public static boolean isBlockFloorValid(double floorHeight) {
        return !Double.isInfinite(floorHeight) && floorHeight < 1.0;
    }

    /** True when the box touches no solid block (blocks are taken as full cubes). */
    public static boolean canDismountTo(Level level, LivingEntity passenger, AABB box) {
        return level.noBlockCollision(passenger, box);
    }
}
