// Stand-in for Minecraft's ProjectileItem: an item a dispenser can fire as a projectile.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public interface ProjectileItem {
    Projectile asProjectile(Level level, Position pos, ItemStack stack, Direction direction);

    default DispenseConfig createDispenseConfig() {
        return DispenseConfig.DEFAULT;
    }

    default void shoot(Projectile projectile, double x, double y, double z, float velocity, float inaccuracy) {
        projectile.shoot(x, y, z, velocity, inaccuracy);
    }

    /** How a dispenser fires the item: spread and power. */
    record DispenseConfig(float uncertainty, float power, int overrideDispenseEvent) {
        public static final DispenseConfig DEFAULT = new DispenseConfig(6.0F, 1.1F, -1);
    }
}
