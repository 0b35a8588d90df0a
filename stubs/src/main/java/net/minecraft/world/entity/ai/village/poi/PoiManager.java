// Stand-in for Minecraft's PoiManager: the points of interest of a level by position, with range queries.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> records = new HashMap<>();
    private final Map<BlockPos, Integer> freeTickets = new HashMap<>();

    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.immutable(), type);
        freeTickets.put(pos.immutable(), type.value().maxTickets());
    }

    public void remove(BlockPos pos) {
        records.remove(pos);
        freeTickets.remove(pos);
    }

    public boolean take(BlockPos pos) {
        Integer free = freeTickets.get(pos);
        if (free == null || free <= 0) return false;
        freeTickets.put(pos, free - 1);
        return true;
    }

    /**
     * A position with no point of interest gives false in this stub, while Minecraft's PoiManager
     * throws an IllegalStateException for it.
     */
    public boolean release(BlockPos pos) {
        Integer free = freeTickets.get(pos);
        Holder<PoiType> type = records.get(pos);
        if (free == null || type == null || free >= type.value().maxTickets()) return false;
        freeTickets.put(pos, free + 1);
        return true;
    }

    private boolean matches(BlockPos pos, Predicate<Holder<PoiType>> type, BlockPos centre, int radius, Occupancy occupancy) {
        if (pos.distSqr(centre) > (double) radius * radius) return false;
        Holder<PoiType> holder = records.get(pos);
        if (!type.test(holder)) return false;
        int free = freeTickets.getOrDefault(pos, 0);
        return switch (occupancy) {
            case ANY -> true;
            case HAS_SPACE -> free > 0;
            case IS_OCCUPIED -> free < holder.value().maxTickets();
        };
    }

    public long getCountInRange(Predicate<Holder<PoiType>> type, BlockPos pos, int radius, Occupancy occupancy) {
        return records.keySet().stream().filter(p -> matches(p, type, pos, radius, occupancy)).count();
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, BlockPos pos, int radius,
                                          Occupancy occupancy) {
        return records.keySet().stream().filter(p -> matches(p, type, pos, radius, occupancy))
                .min(Comparator.comparingDouble(p -> p.distSqr(pos)));
    }

    public boolean existsAtPosition(ResourceKey<PoiType> key, BlockPos pos) {
        Holder<PoiType> holder = records.get(pos);
        return holder != null && holder.is(key);
    }

    public enum Occupancy {
        HAS_SPACE,
        IS_OCCUPIED,
        ANY
    }
}
