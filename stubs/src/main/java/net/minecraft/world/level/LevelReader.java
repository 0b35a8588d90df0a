// Stand-in for Minecraft's LevelReader: a readable level (blocks, heights, light, biomes, collisions).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();

    RegistryAccess registryAccess();

    DimensionType dimensionType();

    int getHeight(Heightmap.Types type, int x, int z);

    Holder<Biome> getBiome(BlockPos pos);

    int getBrightness(LightLayer layer, BlockPos pos);

    int getSkyDarken();

    net.minecraft.world.level.border.WorldBorder getWorldBorder();

    ChunkAccess getChunk(int chunkX, int chunkZ);

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default int getSeaLevel() {
        // A fixed 63 in this stub, whereas in Minecraft each level gives its own sea level.
        return 63;
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    default boolean canSeeSky(BlockPos pos) {
        // Also true here at or above the MOTION_BLOCKING height, whereas Minecraft asks only
        // whether sky light is at its maximum.
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ())
                || getBrightness(LightLayer.SKY, pos) >= getMaxLightLevel();
    }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.BLOCK, pos), getBrightness(LightLayer.SKY, pos) - getSkyDarken());
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunkAt(pos.getX(), pos.getZ());
    }

    default boolean hasChunkAt(int x, int z) {
        return hasChunk(x >> 4, z >> 4);
    }

    /** Whether the chunk is there to read; a plain reader holds all of its ground. */
    default boolean hasChunk(int chunkX, int chunkZ) {
        // Always true in this stub, unlike Minecraft, where each level answers from its loaded
        // chunks; so every hasChunkAt, hasChunksAt and isAreaLoaded check here passes.
        return true;
    }

    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        return hasChunksAt(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ());
    }

    default boolean hasChunksAt(int x1, int z1, int x2, int z2) {
        for (int cx = x1 >> 4; cx <= x2 >> 4; cx++) {
            for (int cz = z1 >> 4; cz <= z2 >> 4; cz++) {
                if (!hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }

    default boolean hasChunksAt(int x1, int y1, int z1, int x2, int y2, int z2) {
        return y2 >= getMinBuildHeight() && y1 < getMaxBuildHeight() && hasChunksAt(x1, z1, x2, z2);
    }

    @Deprecated
    default boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    default boolean isAreaLoaded(BlockPos center, int range) {
        return hasChunksAt(center.offset(-range, -range, -range), center.offset(range, range, range));
    }

    default boolean containsAnyLiquid(AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7))) {
            if (!getBlockState(pos).getFluidState().isEmpty()) return true;
        }
        return false;
    }

    /** Whether no block's collision shape meets the box (entities are not counted here). */
    default boolean noBlockCollision(Entity entity, AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX - 1.0E-7, box.minY - 1.0E-7, box.minZ - 1.0E-7),
                BlockPos.containing(box.maxX + 1.0E-7, box.maxY + 1.0E-7, box.maxZ + 1.0E-7))) {
            BlockState state = getBlockState(pos);
            if (state.isAir()) continue;
            for (AABB part : state.getCollisionShape(this, pos).toAabbs()) {
                if (part.move(pos).intersects(box)) return false;
            }
        }
        return true;
    }

    /** Whether no entity that blocks building stands in the shape (a plain block reader knows no entities). */
    default boolean isUnobstructed(@javax.annotation.Nullable Entity entity, net.minecraft.world.phys.shapes.VoxelShape shape) {
        return true;
    }

    default boolean isUnobstructed(Entity entity) {
        return isUnobstructed(entity, net.minecraft.world.phys.shapes.Shapes.create(entity.getBoundingBox()));
    }

    default boolean noCollision(Entity entity, AABB box) {
        // Only block shapes count in this stub; Minecraft's check also fails on colliding entities
        // and the world border.
        return noBlockCollision(entity, box);
    }

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    default java.util.stream.Stream<BlockState> getBlockStates(AABB box) {
        java.util.List<BlockState> states = new java.util.ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            states.add(getBlockState(pos));
        }
        return states.stream();
    }
}
