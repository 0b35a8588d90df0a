// Stand-in for Minecraft's EntityGetter: entity queries by box, class and type test, and the players.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter);

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> !e.isSpectator());
    }

    default List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> !e.isSpectator());
    }

    List<? extends Player> players();

    @Nullable
    default Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double maxDistance, @Nullable Predicate<Entity> filter) {
        Player best = null;
        double bestDist = -1.0;
        for (Player player : players()) {
            if (filter != null && !filter.test(player)) continue;
            double d = player.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && (bestDist < 0.0 || d < bestDist)) {
                bestDist = d;
                best = player;
            }
        }
        return best;
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeToo) {
        // True here lets creative players through and false leaves them out; the game's method
        // does the reverse and leaves them out on true.
        return getNearestPlayer(x, y, z, maxDistance, creativeToo ? (Predicate<Entity>) e -> !e.isSpectator()
                : (Predicate<Entity>) e -> !e.isSpectator() && !(e instanceof Player p && p.isCreative()));
    }

    @Nullable
    default Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false);
    }

    default boolean isUnobstructed(@Nullable Entity except, net.minecraft.world.phys.shapes.VoxelShape shape) {
        if (shape.isEmpty()) return true;
        for (Entity entity : getEntities(except, shape.bounds())) {
            // Passengers of the same vehicle as except still block here, while the game skips
            // them.
            if (!entity.isRemoved() && entity.blocksBuilding) {
                for (AABB part : shape.toAabbs()) {
                    if (part.intersects(entity.getBoundingBox())) return false;
                }
            }
        }
        return true;
    }
}
