// Stand-in for Minecraft's LandRandomPos: random positions on solid ground out of water.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class LandRandomPos {
    private LandRandomPos() {
    }

    /**
     * Keeps only candidates that already stand in air on a non-air block; Minecraft first lifts
     * each candidate up out of solid blocks.
     */
    private static boolean onLand(PathfinderMob mob, BlockPos pos) {
        return !mob.level().getBlockState(pos.below()).isAir() && mob.level().getBlockState(pos).isAir()
                && mob.level().getFluidState(pos).isEmpty() && mob.isWithinRestriction(pos);
    }

    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return RandomPos.generateRandomPos(mob, horizontal, vertical, null, 0.0, pos -> onLand(mob, pos));
    }

    @Nullable
    public static Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 target) {
        Vec3 direction = target.subtract(mob.getX(), mob.getY(), mob.getZ());
        return RandomPos.generateRandomPos(mob, horizontal, vertical, direction, Math.PI / 2, pos -> onLand(mob, pos));
    }

    @Nullable
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 avoid) {
        Vec3 direction = mob.position().subtract(avoid);
        return RandomPos.generateRandomPos(mob, horizontal, vertical, direction, Math.PI / 2, pos -> onLand(mob, pos));
    }
}
