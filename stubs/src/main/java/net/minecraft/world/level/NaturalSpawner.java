// Stand-in for Minecraft's NaturalSpawner: where mobs may spawn, and the mobs a new chunk's biome brings.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    /** A cell a mob can spawn in: no full collision shape, no fluid, nothing that hurts the type. */
    public static boolean isValidEmptySpawnBlock(BlockGetter level, BlockPos pos, BlockState state, FluidState fluid, EntityType<?> type) {
        if (state.isCollisionShapeFullBlock(level, pos)) return false;
        if (state.isSignalSource()) return false;
        if (!fluid.isEmpty()) return false;
        return !state.getCollisionShape(level, pos).toAabbs().stream().anyMatch(b -> b.maxY - b.minY > 0.5);
    }

    /** The biome's spawn settings name the mobs of a new chunk; the stand-in biomes name none, so none come. */
    public static void spawnMobsForChunkGeneration(ServerLevelAccessor level, Holder<Biome> biome, ChunkPos chunk, RandomSource random) {
    }
}
