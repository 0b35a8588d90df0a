// Stand-in for Minecraft's ServerChunkCache: generates a level's chunks through its generator and keeps them loaded.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache {
    /** How many chunks around each player are generated and kept loaded. */
    private static final int PLAYER_RADIUS = 3;

    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState structureState;
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final Long2ObjectOpenHashMap<LevelChunk> loaded = new Long2ObjectOpenHashMap<>();
    /** The chunks whose ground is laid, and those whose decoration step has run (the loaded ones are whole). */
    private final LongSet ground = new LongOpenHashSet();
    private final LongSet decorated = new LongOpenHashSet();
    private final Map<Ticket, Long> tickets = new HashMap<>();
    /** Above 0 while a chunk is being generated: chunks asked for then are not generated in turn. */
    private int generating;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(level);
        this.randomState = new RandomState(level.getSeed());
        this.structureState = generator.createState(level.getSeed());
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return structureState;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** The chunk if it is generated and loaded, else null. */
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return loaded.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    @Nullable
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        LevelChunk chunk = getChunkNow(chunkX, chunkZ);
        if (chunk == null && load) {
            if (generating > 0) {
                return new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
            }
            generating++;
            try {
                chunk = generate(new ChunkPos(chunkX, chunkZ));
            } finally {
                generating--;
            }
        }
        return chunk;
    }

    /** The chunk at least at the status: a decorated one is at FEATURES before it is whole. */
    @Nullable
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        if (!load && !status.isOrAfter(ChunkStatus.FULL) && decorated.contains(ChunkPos.asLong(chunkX, chunkZ))) {
            return new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
        }
        return getChunk(chunkX, chunkZ, load);
    }

    /** Whether a chunk is being generated now (chunks asked for then are not generated in turn). */
    boolean isGenerating() {
        return generating > 0;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ) != null;
    }

    public int getLoadedChunksCount() {
        return loaded.size();
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        Ticket ticket = new Ticket(type, pos, distance, value);
        tickets.put(ticket, type.timeout() > 0 ? level.getGameTime() + type.timeout() : Long.MAX_VALUE);
        loadAround(pos, distance);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(new Ticket(type, pos, distance, value));
    }

    /** Generates the chunks around each player, forced chunk and ticket; expired tickets are dropped; the entities' trackers are updated. */
    public void tick() {
        for (ServerPlayer player : level.players()) {
            move(player);
        }
        for (long forced : level.getForcedChunks()) {
            getChunk(ChunkPos.getX(forced), ChunkPos.getZ(forced), true);
        }
        Iterator<Map.Entry<Ticket, Long>> it = tickets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Ticket, Long> entry = it.next();
            if (entry.getValue() <= level.getGameTime()) {
                it.remove();
            }
        }
        chunkMap.tick();
    }

    /** Keeps the chunks round a player generated and loaded where it stands now (on each tick, and at once when it moves). */
    public void move(ServerPlayer player) {
        loadAround(new ChunkPos(player.blockPosition()), PLAYER_RADIUS);
    }

    private void loadAround(ChunkPos centre, int radius) {
        if (generating == 0) {
            layGround(centre, radius + 2);
        }
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                getChunk(centre.x + dx, centre.z + dz, true);
            }
        }
    }

    /**
     * Makes a chunk whole, as the host's chunk statuses do: it and its neighbours are decorated (each once its own
     * neighbours' ground is laid), so no later decoration writes into it; then it spawns its mobs.
     */
    private LevelChunk generate(ChunkPos pos) {
        layGround(pos, 2);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                decorate(pos.x + dx, pos.z + dz);
            }
        }
        LevelChunk chunk = new LevelChunk(level, pos);
        loaded.put(pos.toLong(), chunk);
        generator.spawnOriginalMobs(new WorldGenRegion(level, pos));
        return chunk;
    }

    /** Runs the decoration step of a chunk once, after laying the ground of it and its neighbours. */
    private void decorate(int chunkX, int chunkZ) {
        if (!decorated.add(ChunkPos.asLong(chunkX, chunkZ))) return;
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        layGround(pos, 1);
        generator.applyBiomeDecoration(new WorldGenRegion(level, pos), new LevelChunk(level, pos), level.structureManager());
    }

    /**
     * Runs the generator's ground steps once on each chunk within the radius that lacks them, their noise filled side by
     * side, and copies their blocks into the level (a flat floor is there already).
     */
    private void layGround(ChunkPos centre, int radius) {
        List<ProtoChunk> protos = new ArrayList<>();
        List<CompletableFuture<ChunkAccess>> filled = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos pos = new ChunkPos(centre.x + dx, centre.z + dz);
                if (!ground.add(pos.toLong()) || generator instanceof FlatLevelSource) continue;
                ProtoChunk proto = new ProtoChunk(pos, UpgradeData.EMPTY, level, level.registryAccess().registryOrThrow(Registries.BIOME), null);
                generator.createStructures(level.registryAccess(), structureState, level.structureManager(), proto,
                        level.getServer().getStructureManager());
                protos.add(proto);
                filled.add(generator.fillFromNoise(Blender.empty(), randomState, level.structureManager(), proto));
            }
        }
        for (int p = 0; p < protos.size(); p++) {
            ProtoChunk proto = protos.get(p);
            ChunkPos pos = proto.getPos();
            filled.get(p).join();
            WorldGenRegion region = new WorldGenRegion(level, pos);
            generator.buildSurface(region, level.structureManager(), randomState, proto);
            generator.applyCarvers(region, level.getSeed(), randomState, new net.minecraft.world.level.biome.BiomeManager(
                    generator.getBiomeSource(), randomState.sampler()), level.structureManager(), proto, GenerationStep.Carving.AIR);
            LevelChunkSection[] sections = proto.getSections();
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int i = 0; i < sections.length; i++) {
                if (sections[i].hasOnlyAir()) continue;
                int baseY = (level.getMinSection() + i) << 4;
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            BlockState state = sections[i].getBlockState(x, y, z);
                            if (!state.isAir()) {
                                level.placeGenerated(at.set(pos.getMinBlockX() + x, baseY + y, pos.getMinBlockZ() + z), state);
                            }
                        }
                    }
                }
            }
        }
    }

    private record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) {
    }

    List<LevelChunk> loadedChunks() {
        return new ArrayList<>(loaded.values());
    }
}
