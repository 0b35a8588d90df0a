// Stand-in for Minecraft's RandomPos: random positions around a mob, scored by its walk target value.
package net.minecraft.world.entity.ai.util;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class RandomPos {
    private RandomPos() {
    }

    /** A random offset within the ranges; with a direction, only within the given angle of it. */
    @Nullable
    public static BlockPos generateRandomDirection(RandomSource random, int horizontal, int vertical,
                                                   @Nullable Vec3 direction, double maxAngle) {
        if (direction == null) {
            int x = random.nextInt(2 * horizontal + 1) - horizontal;
            int y = random.nextInt(2 * vertical + 1) - vertical;
            int z = random.nextInt(2 * horizontal + 1) - horizontal;
            return new BlockPos(x, y, z);
        }
        double angle = Mth.atan2(direction.z, direction.x) - Math.PI / 2 + (2.0 * random.nextDouble() - 1.0) * maxAngle;
        double dist = Math.sqrt(random.nextDouble()) * Math.sqrt(2.0) * horizontal;
        double x = -dist * Math.sin(angle);
        double z = dist * Math.cos(angle);
        if (Math.abs(x) > horizontal || Math.abs(z) > horizontal) return null;
        int y = random.nextInt(2 * vertical + 1) - vertical;
        return BlockPos.containing(x, y, z);
    }

    /** Tries ten candidates and keeps the one the mob values most, as a bottom-centre position. */
    @Nullable
    public static Vec3 generateRandomPos(PathfinderMob mob, int horizontal, int vertical, @Nullable Vec3 direction,
                                         double maxAngle, Predicate<BlockPos> accept) {
        BlockPos best = null;
        float bestValue = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < 10; i++) {
            BlockPos offset = generateRandomDirection(mob.getRandom(), horizontal, vertical, direction, maxAngle);
            if (offset == null) continue;
            BlockPos pos = mob.blockPosition().offset(offset.getX(), offset.getY(), offset.getZ());
            if (!mob.level().isInWorldBounds(pos) || !accept.test(pos)) continue;
            float value = mob.getWalkTargetValue(pos);
            if (value > bestValue) {
                bestValue = value;
                best = pos;
            }
        }
        return best == null ? null : Vec3.atBottomCenterOf(best);
    }
}
