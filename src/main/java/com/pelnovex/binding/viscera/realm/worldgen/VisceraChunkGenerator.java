/*
 * Builds a fixed 192-block-tall world from a terrain object seeded by the RandomState; that
 * terrain yields one material byte per block, and a palette maps each byte to a block state.
 * fillFromNoise locks the chunk's sections, then fill computes a per-chunk grid once and writes
 * all 256 columns from the top down, updating two worldgen heightmaps as it goes. Height and
 * column queries instead build a single column through the same terrain and palette. The terrain
 * and the palette are built lazily and cached in volatile fields shared by worldgen threads.
 * Surface building and carving do nothing.
 */
package com.pelnovex.binding.viscera.realm.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelnovex.binding.viscera.flesh.ToothSpikeBlock;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;
import com.pelnovex.binding.viscera.flesh.VisceraFluids;
import com.pelnovex.binding.viscera.heart.HeartCocoons;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Generates the Viscera abyss. Every block comes from a seeded VisceraTerrain, laid out column by column
 * through VisceraColumns; the same logic answers column queries. */
public class VisceraChunkGenerator extends ChunkGenerator {
    /**
     * Only the biome source is serialized; the terrain is rebuilt from the RandomState whenever it
     * is needed.
     */
    public static final MapCodec<VisceraChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(BiomeSource.CODEC.fieldOf("biome_source").forGetter(generator -> generator.biomeSource))
                    .apply(instance, instance.stable((Function<BiomeSource, VisceraChunkGenerator>) VisceraChunkGenerator::new)));

    /**
     * Every column array has this length, and the minimum Y is 0, so an array index equals the
     * world Y.
     */
    private static final int HEIGHT = 192;
    private static final int TOP = HEIGHT - 1;

    /**
     * Holds the last terrain together with the RandomState it was built from; concurrent callers
     * may each build one, and the later write replaces the earlier.
     */
    private volatile Seeded seeded;
    private volatile BlockState[] palette;

    public VisceraChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /**
     * Pairing state and terrain in one record lets a single volatile write publish both, so a
     * reader never sees a terrain matched with another state.
     */
    private record Seeded(RandomState state, VisceraTerrain terrain) {}

    public VisceraTerrain terrain(RandomState state) {
        Seeded current = seeded;
        // The comparison is by identity, so a different RandomState instance triggers a rebuild
        // even if it carries the same seed.
        if (current == null || current.state() != state) {
            current = new Seeded(state, new VisceraTerrain(HeartCocoons.seed(state)));
            seeded = current;
        }
        return current.terrain();
    }

    /**
     * Static entry for code that holds a level rather than a RandomState; when the level's
     * generator is this class, its cached terrain is reused.
     */
    public static VisceraTerrain terrain(ServerLevel level) {
        if (level.getChunkSource().getGenerator() instanceof VisceraChunkGenerator generator) {
            return generator.terrain(level.getChunkSource().randomState());
        }
        // Levels not driven by this generator: build the terrain from the level's own seed.
        return new VisceraTerrain(HeartCocoons.seed(level));
    }

    /** Block states indexed by the material bytes VisceraColumns produces. */
    private BlockState[] palette() {
        // The volatile field is read once into a local, so the null check and the returned array
        // refer to the same palette.
        BlockState[] blocks = palette;
        if (blocks == null) {
            // Indices 0 to 20 only; a material byte outside that range, including a negative byte,
            // would throw on lookup. Index 0 is air, which fill skips.
            blocks = new BlockState[21];
            BlockState gut = VisceraBlocks.INTESTINE_BLOCK.get().defaultBlockState();
            BlockState artery = VisceraBlocks.ARTERY.get().defaultBlockState();
            blocks[0] = Blocks.AIR.defaultBlockState();
            blocks[1] = Blocks.BEDROCK.defaultBlockState();
            blocks[2] = VisceraBlocks.FLESH.get().defaultBlockState();
            blocks[3] = VisceraBlocks.FATTY_TISSUE.get().defaultBlockState();
            blocks[4] = VisceraBlocks.BONE_MASS.get().defaultBlockState();
            blocks[5] = VisceraBlocks.GUM.get().defaultBlockState();
            blocks[6] = VisceraBlocks.ENAMEL.get().defaultBlockState();
            blocks[7] = VisceraBlocks.TOOTH_SPIKE.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP);
            // Intestine gets two horizontal axes, while artery gets all three axes under separate
            // bytes.
            blocks[8] = gut.setValue(BlockStateProperties.AXIS, Direction.Axis.X);
            blocks[9] = gut.setValue(BlockStateProperties.AXIS, Direction.Axis.Z);
            blocks[10] = artery.setValue(BlockStateProperties.AXIS, Direction.Axis.X);
            blocks[11] = artery.setValue(BlockStateProperties.AXIS, Direction.Axis.Y);
            blocks[12] = artery.setValue(BlockStateProperties.AXIS, Direction.Axis.Z);
            blocks[13] = VisceraBlocks.EYE_CLUSTER.get().defaultBlockState();
            blocks[14] = VisceraBlocks.SINEW_BLOCK.get().defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y);
            blocks[15] = VisceraFluids.BILE_BLOCK.get().defaultBlockState();
            blocks[16] = VisceraBlocks.HEART_BLOCK.get().defaultBlockState();
            blocks[17] = VisceraBlocks.BRAIN_BLOCK.get().defaultBlockState();
            blocks[18] = VisceraBlocks.LUNG_BLOCK.get().defaultBlockState();
            blocks[19] = VisceraBlocks.KIDNEY_BLOCK.get().defaultBlockState();
            blocks[20] = VisceraBlocks.LIVER_BLOCK.get().defaultBlockState();
            palette = blocks;
        }
        return blocks;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        // Work runs on the background executor under a named task, and the future completes with
        // the same chunk that was passed in.
        return CompletableFuture.supplyAsync(Util.wrapThreadWithTaskName("wgen_fill_viscera", () -> {
            Set<LevelChunkSection> sections = new HashSet<>();
            // Covers every section spanning Y 0 to TOP. The set releases each section once in the
            // finally block, even if fill throws.
            for (int i = chunk.getSectionIndex(0); i <= chunk.getSectionIndex(TOP); i++) {
                LevelChunkSection section = chunk.getSection(i);
                section.acquire();
                sections.add(section);
            }
            try {
                return fill(randomState, chunk);
            } finally {
                for (LevelChunkSection section : sections) {
                    section.release();
                }
            }
        }), Util.backgroundExecutor());
    }

    private ChunkAccess fill(RandomState randomState, ChunkAccess chunk) {
        BlockState[] palette = palette();
        ChunkPos pos = chunk.getPos();
        int x0 = pos.getMinBlockX();
        int z0 = pos.getMinBlockZ();
        // A one-element array passed to chunkGrid; each column call later reads plan[0], so the
        // plan is shared by all columns of the chunk.
        VisceraColumns.Plan[] plan = new VisceraColumns.Plan[1];
        VisceraColumns.Grid grid = VisceraColumns.chunkGrid(terrain(randomState), x0, z0, plan);
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        // The byte buffer and the scratch object are reused across all 256 columns instead of
        // being allocated per column.
        byte[] column = new byte[HEIGHT];
        VisceraColumns.Scratch scratch = new VisceraColumns.Scratch();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                VisceraColumns.column(plan[0], grid, x0 + lx, z0 + lz, column, scratch);
                LevelChunkSection section = null;
                int sectionIndex = -1;
                // Walking from the top down lets the current section stay cached until Y crosses a
                // 16-block boundary, so a full column from 191 to 0 performs twelve lookups.
                for (int y = TOP; y >= 0; y--) {
                    // Air bytes are skipped: no block is written, and neither heightmap is updated
                    // for them.
                    if (column[y] != 0) {
                        BlockState state = palette[column[y]];
                        int index = chunk.getSectionIndex(y);
                        if (index != sectionIndex) {
                            sectionIndex = index;
                            section = chunk.getSection(index);
                        }
                        // y & 15 gives the position inside the section, for example Y 100 becomes
                        // 4. The false flag skips per-block locking because fillFromNoise already
                        // holds every section.
                        section.setBlockState(lx, y & 15, lz, state, false);
                        oceanFloor.update(lx, y, lz, state);
                        surface.update(lx, y, lz, state);
                    }
                }
            }
        }
        return chunk;
    }

    /**
     * Query path: each call builds a fresh 192-entry state array from a single-column computation,
     * with no shared grid.
     */
    private BlockState[] column(int x, int z, RandomState randomState) {
        BlockState[] palette = palette();
        byte[] materials = VisceraColumns.single(terrain(randomState), x, z);
        BlockState[] states = new BlockState[HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            states[y] = palette[materials[y]];
        }
        return states;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        BlockState[] states = column(x, z, random);
        // Returns one above the highest block that passes the heightmap type's opacity test; if
        // the topmost opaque block is at Y 63, the result is 64.
        for (int y = TOP; y >= 0; y--) {
            if (type.isOpaque().test(states[y])) {
                return y + 1;
            }
        }
        // A column with no block passing the test falls back to the level's minimum build height.
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        // The column starts at Y 0, consistent with getMinY and with array indices equal to world
        // Y.
        return new NoiseColumn(0, column(x, z, random));
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
        ChunkPos pos = level.getCenter();
        // The biome is sampled once per chunk, at the chunk's minimum corner at Y 96, the middle
        // of the 192-block range.
        Holder<Biome> biome = level.getBiome(pos.getWorldPosition().atY(96));
        // A unique seed is generated first, then replaced by a decoration seed derived from the
        // level seed and the chunk corner.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
        random.setDecorationSeed(level.getSeed(), pos.getMinBlockX(), pos.getMinBlockZ());
        NaturalSpawner.spawnMobsForChunkGeneration(level, biome, pos, random);
    }

    /**
     * Left empty because fill already places every final block.
     */
    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState random, ChunkAccess chunk) {
    }

    /**
     * No carvers run, so the terrain written by fill stays unchanged.
     */
    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
        VisceraTerrain terrainData = terrain(random);
        // Reports the abyss floor height and the nearest cocoon site, along with its straight-line
        // distance from the queried position.
        BlockPos site = HeartCocoons.nearest(terrainData.seed(), pos.getX(), pos.getZ());
        info.add(String.format("Viscera: abyss floor y %.0f, nearest cocoon %d %d %d (%.0f blocks)",
                Double.valueOf(terrainData.floorHeight(pos.getX(), pos.getZ())),
                site.getX(), site.getY(), site.getZ(), Math.sqrt(site.distSqr(pos))));
    }

    @Override
    public int getGenDepth() {
        // Matches HEIGHT, so the generation depth covers exactly the columns that fill writes.
        return HEIGHT;
    }

    @Override
    public int getSeaLevel() {
        // A fixed sea level of 8, independent of the terrain.
        return 8;
    }

    @Override
    public int getMinY() {
        return 0;
    }
}
