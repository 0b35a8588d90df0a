// Stand-in for Minecraft's DefaultRandomPos: random positions near, toward or away from a point.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return RandomPos.generateRandomPos(mob, horizontal, vertical, null, 0.0, pos -> mob.isWithinRestriction(pos));
    }

    @Nullable
    public static Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 target, double maxAngle) {
        Vec3 direction = target.subtract(mob.getX(), mob.getY(), mob.getZ());
        // Takes any in-world candidate; Minecraft also rejects unstable ones and ones outside the
        // mob's restriction.
        return RandomPos.generateRandomPos(mob, horizontal, vertical, direction, maxAngle, pos -> true);
    }

    @Nullable
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 avoid) {
        Vec3 direction = mob.position().subtract(avoid);
        return RandomPos.generateRandomPos(mob, horizontal, vertical, direction, Math.PI / 2, pos -> true);
    }
}
