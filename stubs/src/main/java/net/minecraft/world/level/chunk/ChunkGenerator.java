// Stand-in for Minecraft's ChunkGenerator: generates a level's chunks (terrain, surface, structures, mobs).
package net.minecraft.world.level.chunk;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public ChunkGeneratorStructureState createState(long seed) {
        // Always an empty list of structure sets; Minecraft builds the state from the level's
        // structure sets.
        return new ChunkGeneratorStructureState(seed, List.of());
    }

    /** Starts the structures of a chunk; no structure sets are known here, so none start. */
    public void createStructures(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structureManager,
                                 ChunkAccess chunk, StructureTemplateManager templates) {
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                                 StructureManager structureManager, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState random, ChunkAccess chunk);

    public abstract void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomeManager,
                                      StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step);

    public abstract void spawnOriginalMobs(WorldGenRegion level);

    /**
     * The decoration step: each step's features of the biomes in the chunk and its neighbours (sampled once a section), in
     * the order of the biome source's features, each seeded from the chunk's decoration seed, its index and the step, placed
     * from the chunk's lowest corner through its placement modifiers.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinSection() << 4, pos.getMinBlockZ());
        Climate.Sampler sampler = level.getLevel().getChunkSource().randomState().sampler();
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        // Biomes come straight from the biome source, not from the biomes stored in the chunks'
        // sections as in Minecraft.
        for (int qx = (pos.x - 1) << 2; qx < (pos.x + 2) << 2; qx++) {
            for (int qz = (pos.z - 1) << 2; qz < (pos.z + 2) << 2; qz++) {
                for (int qy = level.getMinBuildHeight() >> 2; qy < level.getMaxBuildHeight() >> 2; qy += 4) {
                    biomes.add(biomeSource.getNoiseBiome(qx, qy, qz, sampler));
                }
            }
        }
        // Seeded through a legacy random source here; Minecraft uses a Xoroshiro source.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
        long decorationSeed = random.setDecorationSeed(level.getSeed(), origin.getX(), origin.getZ());
        // Places no structure pieces in any step, unlike Minecraft, which places each step's
        // structures before its features.
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            List<PlacedFeature> ordered = new ArrayList<>();
            for (Holder<Biome> biome : biomeSource.possibleBiomes()) {
                for (PlacedFeature feature : biome.value().features(step)) {
                    if (!ordered.contains(feature)) ordered.add(feature);
                }
            }
            for (int index = 0; index < ordered.size(); index++) {
                PlacedFeature feature = ordered.get(index);
                if (biomes.stream().noneMatch(biome -> biome.value().features(step).contains(feature))) continue;
                random.setFeatureSeed(decorationSeed, index, step.ordinal());
                feature.placeWithBiomeCheck(level, this, random, origin);
            }
        }
    }

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random);

    public abstract void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos);

    public abstract int getGenDepth();

    public abstract int getSeaLevel();

    public abstract int getMinY();
}
