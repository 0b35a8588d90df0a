package com.pelnovex.binding.viscera.organs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A cord of Verlet points hung from an anchor: gravity pulls each point down, a segment
 * constraint keeps the length, and wherever a point would sink into a block it rests on
 * that block's surface. The cord resets when the anchor jumps more than three blocks.
 */
public final class SpinalCord {

    public static final int POINTS = 11;

    private static final double LINK = 0.15;
    private static final double GRAVITY = 0.03;
    private static final double DAMPING = 0.9;

    private final Vec3[] point = new Vec3[POINTS];
    private final Vec3[] prev = new Vec3[POINTS];
    private final Vec3[] old = new Vec3[POINTS];

    public void tick(Level level, Vec3 anchor, Vec3 back) {
        // 9.0 is three squared. This also runs on the first tick, when point[0] is still null.
        if (point[0] == null || anchor.distanceToSqr(point[0]) > 9.0) {
            reset(anchor, back);
        }
        // old keeps last tick's points so rendering can lerp.
        for (int i = 0; i < POINTS; i++) old[i] = point[i];

        // prev[0] matches, so the anchor carries no Verlet velocity.
        point[0] = anchor;
        prev[0] = anchor;

        // Verlet swing: the last move, damped, plus whatever gravity adds this tick.
        for (int i = 1; i < POINTS; i++) {
            // A move of 0.1 last tick carries on as 0.09 this tick.
            Vec3 velocity = point[i].subtract(prev[i]).scale(DAMPING);
            prev[i] = point[i];
            point[i] = point[i].add(velocity).add(0, -GRAVITY, 0);
        }

        // Hold the links, then lay any point that would fall through the world onto
        // its surface.
        for (int i = 1; i < POINTS; i++) {
            Vec3 offset = point[i].subtract(point[i - 1]);
            double length = offset.length();
            if (length > 1e-6) {
                // Links are fixed outward from the anchor, so the cord is exactly 10 × 0.15 = 1.5
                // blocks. Near-zero links are left alone to avoid dividing by zero.
                point[i] = point[i - 1].add(offset.scale(LINK / length));
            }

            Vec3 held = rest(level, point[i]);
            // rest() returns the same instance when nothing moved.
            if (held != point[i]) {
                point[i] = held;
                // Halve the sideways velocity so it skids instead of bouncing.
                prev[i] = new Vec3((prev[i].x + held.x) * 0.5, prev[i].y, (prev[i].z + held.z) * 0.5);
            }
        }
    }

    private void reset(Vec3 anchor, Vec3 back) {
        // The cord starts down and behind the anchor. A zero back vector hangs it straight down.
        Vec3 dir = back.lengthSqr() < 1e-6
                ? new Vec3(0, -1, 0)
                : back.normalize().add(0, -1.2, 0).normalize();
        for (int i = 0; i < POINTS; i++) {
            old[i] = point[i] = prev[i] = anchor.add(dir.scale(i * LINK));
        }
    }

    private static Vec3 rest(Level level, Vec3 p) {
        BlockPos pos = BlockPos.containing(p);
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        if (shape.isEmpty()) return p;
        // Only the block containing the point is checked. A full block lifts the point to its top
        // plus 0.03.
        double top = pos.getY() + shape.max(Direction.Axis.Y) + 0.03;
        return p.y < top ? new Vec3(p.x, top, p.z) : p;
    }

    public Vec3 point(int i, float partialTick) {
        if (point[i] == null) return null;
        // This is null until the first tick.
        return old[i] == null ? point[i] : old[i].lerp(point[i], partialTick);
    }
}
