// Stand-in for Minecraft's ProtoChunk: a chunk being generated, holding its own block states.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;

public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor height, Registry<Biome> biomes,
                      @Nullable Object blendingData) {
        super(pos, height);
    }
}
