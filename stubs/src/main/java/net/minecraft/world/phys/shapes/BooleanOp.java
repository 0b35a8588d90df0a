// Stand-in for Minecraft's BooleanOp: how two shapes combine, worked out on their boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/**
 * Unlike the game's BooleanOp, which maps two booleans to one for each voxel cell and has sixteen
 * constants, this one works on box lists and has three.
 */
public interface BooleanOp {
    /**
     * Only joins the lists, so overlapping boxes stay separate, where the game merges the union
     * into one voxel grid.
     */
    BooleanOp OR = (a, b) -> {
        List<AABB> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    };
    BooleanOp AND = (a, b) -> {
        List<AABB> out = new ArrayList<>();
        for (AABB x : a) {
            for (AABB y : b) {
                if (x.intersects(y)) out.add(x.intersect(y));
            }
        }
        return out;
    };
    BooleanOp ONLY_FIRST = (a, b) -> {
        List<AABB> out = new ArrayList<>(a);
        for (AABB cut : b) {
            List<AABB> next = new ArrayList<>();
            for (AABB box : out) next.addAll(subtract(box, cut));
            out = next;
        }
        return out;
    };

    /** The boxes of the result of combining two box lists. */
    List<AABB> apply(List<AABB> first, List<AABB> second);

    /** The parts of a box outside another, as up to six boxes. */
    static List<AABB> subtract(AABB box, AABB cut) {
        List<AABB> out = new ArrayList<>();
        if (!box.intersects(cut)) {
            out.add(box);
            return out;
        }
        double x1 = Math.max(box.minX, cut.minX);
        double x2 = Math.min(box.maxX, cut.maxX);
        double y1 = Math.max(box.minY, cut.minY);
        double y2 = Math.min(box.maxY, cut.maxY);
        if (box.minX < x1) out.add(new AABB(box.minX, box.minY, box.minZ, x1, box.maxY, box.maxZ));
        if (x2 < box.maxX) out.add(new AABB(x2, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
        if (box.minY < y1) out.add(new AABB(x1, box.minY, box.minZ, x2, y1, box.maxZ));
        if (y2 < box.maxY) out.add(new AABB(x1, y2, box.minZ, x2, box.maxY, box.maxZ));
        if (box.minZ < cut.minZ) out.add(new AABB(x1, y1, box.minZ, x2, y2, cut.minZ));
        if (cut.maxZ < box.maxZ) out.add(new AABB(x1, y1, cut.maxZ, x2, y2, box.maxZ));
        return out;
    }
}
