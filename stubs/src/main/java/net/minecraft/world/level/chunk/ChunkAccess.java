// Stand-in for Minecraft's ChunkAccess: a chunk's block states by section, its heightmaps and structure starts.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();
    private final LongSet postProcessing = new LongOpenHashSet();

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    public LevelChunkSection getSection(int index) {
        if (sections[index] == null) {
            sections[index] = new LevelChunkSection();
        }
        return sections[index];
    }

    public LevelChunkSection[] getSections() {
        for (int i = 0; i < sections.length; i++) getSection(i);
        return sections;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return getSection(getSectionIndex(pos.getY())).getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        if (isOutsideBuildHeight(pos)) return null;
        BlockState old = getSection(getSectionIndex(pos.getY())).setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        for (Heightmap heightmap : heightmaps.values()) {
            heightmap.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        }
        return old;
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Always null here; Minecraft's looks the position up among the chunk's block entities.
        return null;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    /** Marks a position whose shape is to be updated once the chunk is finished. */
    public void markPosForPostprocessing(BlockPos pos) {
        postProcessing.add(pos.asLong());
    }

    public Map<Structure, LongSet> getAllReferences() {
        return structureReferences;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // A new empty map on each call, so nothing put in it is kept; Minecraft's returns the
        // chunk's own block entities.
        return new HashMap<>();
    }

    /**
     * Does nothing here; Minecraft's removes the block entity at that position.
     */
    public void removeBlockEntity(BlockPos pos) {
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return structureStarts;
    }
}
