// Stand-in for Minecraft's FlatLevelSource: a generator of flat layers from the level's lowest y up, decorated by its biome's features if its settings say so.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public class FlatLevelSource extends ChunkGenerator {
    private final BlockState[] layers;
    private final int minY;
    /** The settings' "features": whether the biome's features are placed (else no decoration runs). */
    private final boolean features;

    public FlatLevelSource(Holder<Biome> biome, int minY, BlockState... layers) {
        this(biome, minY, false, layers);
    }

    public FlatLevelSource(Holder<Biome> biome, int minY, boolean features, BlockState... layers) {
        super(new FixedBiomeSource(biome));
        this.minY = minY;
        this.features = features;
        this.layers = layers.clone();
    }

    /**
     * Bedrock, two dirt and grass at y -64..-61, in plains (taken from the registries, made there if missing), decorated
     * as the overworld it stands for is.
     */
    public static FlatLevelSource standard(RegistryAccess registries) {
        var biomes = registries.registryOrThrow(Registries.BIOME);
        Holder<Biome> plains = biomes.getHolder(Biomes.PLAINS).<Holder<Biome>>map(h -> h)
                .orElseGet(() -> ((net.minecraft.core.WritableRegistry<Biome>) biomes).register(Biomes.PLAINS, new Biome(true, 0.8F)));
        return new FlatLevelSource(plains, -64, true, Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState());
    }

    public BlockState[] layers() {
        return layers.clone();
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        // Unlike the game's codec, which writes the flat settings, this unit codec saves nothing
        // and decodes to this same generator.
        return MapCodec.unit(this);
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < layers.length; i++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    chunk.setBlockState(pos.set(chunk.getPos().getBlockX(x), minY + i, chunk.getPos().getBlockZ(z)), layers[i], false);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState random, ChunkAccess chunk) {
    }

    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomeManager, StructureManager structureManager,
                             ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        if (features) super.applyBiomeDecoration(level, chunk, structureManager);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        for (int i = layers.length - 1; i >= 0; i--) {
            if (type.isOpaque().test(layers[i])) return minY + i + 1;
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        return new NoiseColumn(minY, layers.clone());
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
    }

    @Override
    public int getGenDepth() {
        return 384;
    }

    @Override
    public int getSeaLevel() {
        return -63;
    }

    @Override
    public int getMinY() {
        return minY;
    }
}
