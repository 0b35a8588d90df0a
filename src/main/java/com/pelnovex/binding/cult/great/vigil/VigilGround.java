package com.pelnovex.binding.cult.great.vigil;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Where the clock can stand: a floor under a spot, room for the body, and open sky above. */
final class VigilGround {
    private VigilGround() {}

    /**
     * The floor to stand the clock on, near {@code at}: searching down from a little above
     * {@code y}, the top of the first solid block that is not leaves or liquid and has two clear
     * blocks above it. Null over an unloaded spot or when no such floor is found.
     * {@code drop} is how far below {@code y} the search may go.
     */
    @Nullable
    static Vec3 floorNear(ServerLevel level, Vec3 at, double y, int drop) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x = Mth.floor(at.x);
        int z = Mth.floor(at.z);
        int top = Mth.floor(y) + 3;
        if (!level.isLoaded(p.set(x, top, z))) return null;
        for (int fy = top; fy >= top - 3 - drop; fy--) {
            p.set(x, fy - 1, z);
            BlockState ground = level.getBlockState(p);
            VoxelShape shape = ground.getCollisionShape(level, p);
            if (shape.isEmpty() || ground.is(BlockTags.LEAVES) || !ground.getFluidState().isEmpty()) {
                continue;
            }
            double floor = (fy - 1) + shape.max(Direction.Axis.Y);
            boolean clear = true;
            for (int i = 0; i < 2 && clear; i++) {
                BlockPos head = new BlockPos(x, Mth.ceil(floor) + i, z);
                clear = level.getBlockState(head).getCollisionShape(level, head).isEmpty()
                        && level.getFluidState(head).isEmpty();
            }
            if (clear) return new Vec3(at.x, floor, at.z);
        }
        return null;
    }

    /**
     * A spot is good for standing when its chunk is loaded and ticks entities, the body fits in
     * it, there is no liquid around it, and there is ground just under it.
     */
    static boolean room(ServerLevel level, Vec3 at) {
        if (!level.isLoaded(BlockPos.containing(at))
                || !level.isPositionEntityTicking(BlockPos.containing(at))) {
            return false;
        }
        AABB body = VigilEntities.VIGIL.get().getDimensions().makeBoundingBox(at);
        if (!level.noCollision(body) || level.containsAnyLiquid(body.inflate(0.0, 0.2, 0.0))) {
            return false;
        }
        AABB ground = new AABB(body.minX + 0.1, at.y - 0.55, body.minZ + 0.1,
                body.maxX - 0.1, at.y, body.maxZ - 0.1);
        return !level.noCollision(ground);
    }

    /** Whether the sky is visible from a little above the spot. */
    static boolean openSky(ServerLevel level, Vec3 at) {
        return level.canSeeSky(BlockPos.containing(at.x, at.y + 5.2, at.z));
    }
}
