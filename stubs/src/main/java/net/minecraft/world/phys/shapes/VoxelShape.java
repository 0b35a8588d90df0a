// Stand-in for Minecraft's VoxelShape: a block's shape as a list of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A plain list of boxes, unlike the game's abstract VoxelShape, which is built on a voxel grid.
 */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public double min(Direction.Axis axis) {
        double v = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) v = Math.min(v, box.min(axis));
        return v;
    }

    public double max(Direction.Axis axis) {
        double v = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) v = Math.max(v, box.max(axis));
        return v;
    }

    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB box : boxes) b = b.minmax(box);
        return b;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>();
        for (AABB box : boxes) moved.add(box.move(dx, dy, dz));
        return new VoxelShape(moved);
    }

    public VoxelShape optimize() {
        // Gives back the same shape, unlike the game, where optimize rebuilds the shape to merge
        // its boxes.
        return this;
    }

    /** The nearest hit of the segment on this shape placed at a block position, or null. */
    @Nullable
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        // Unlike the game, a near-zero-length segment gets no early null, and the inside test uses
        // the start point rather than one nudged a thousandth of the way along the segment.
        BlockHitResult best = null;
        for (AABB box : boxes) {
            BlockHitResult hit = clipBox(box.move(pos), from, to, pos);
            if (hit != null && (best == null || from.distanceToSqr(hit.getLocation()) < from.distanceToSqr(best.getLocation()))) {
                best = hit;
            }
        }
        return best;
    }

    /** Where the segment enters a world-space box, with the face it enters through; inside when it starts in it. */
    @Nullable
    public static BlockHitResult clipBox(AABB box, Vec3 from, Vec3 to, BlockPos pos) {
        if (box.contains(from)) {
            Vec3 d = to.subtract(from);
            return new BlockHitResult(from, Direction.getNearest(-d.x, -d.y, -d.z), pos, true);
        }
        return box.clip(from, to).map(at -> new BlockHitResult(at, face(box, at), pos, false)).orElse(null);
    }

    private static Direction face(AABB box, Vec3 at) {
        double eps = 1.0E-7;
        if (Math.abs(at.x - box.minX) < eps) return Direction.WEST;
        if (Math.abs(at.x - box.maxX) < eps) return Direction.EAST;
        if (Math.abs(at.y - box.minY) < eps) return Direction.DOWN;
        if (Math.abs(at.y - box.maxY) < eps) return Direction.UP;
        if (Math.abs(at.z - box.minZ) < eps) return Direction.NORTH;
        return Direction.SOUTH;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
