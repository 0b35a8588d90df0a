// Stand-in for Minecraft's Level: blocks by position (air by default), block entities, entities, time and ticks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Block positions that give light, by the chunk column they stand in. */
    private final Map<Long, Set<Long>> lightSources = new HashMap<>();
    /** Block positions of randomly ticking blocks, in a list (to pick from) with each one's index. */
    private final List<Long> randomTicking = new ArrayList<>();
    private final Map<Long, Integer> randomTickIndex = new HashMap<>();
    /** The highest y at which a non-air block was set, by column (x, z packed as a chunk long). */
    private final Long2IntOpenHashMap columnTops = new Long2IntOpenHashMap();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final PriorityQueue<ScheduledTick> scheduledTicks = new PriorityQueue<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private long tickOrder;
    @Nullable
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;
    private float rainLevel;
    private float thunderLevel;
    /** The layered floor that stands where no block was set: index 0 is the lowest y of the level. */
    private BlockState[] floor = new BlockState[0];

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide, long seed) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
        this.random = RandomSource.create(seed);
    }

    /** Sets the layers that stand where no block was set, bottom up from the level's lowest y. */
    public void setFloor(BlockState... layers) {
        this.floor = layers.clone();
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    @Override
    public RegistryAccess registryAccess() {
        MinecraftServer server = getServer();
        return server != null ? server.registryAccess() : MinecraftServer.builtInAccess();
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess());
        }
        return damageSources;
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        MinecraftServer server = getServer();
        return server != null ? server.getRecipeManager() : new net.minecraft.world.item.crafting.RecipeManager();
    }

    public net.minecraft.world.TickRateManager tickRateManager() {
        MinecraftServer server = getServer();
        return server != null ? server.tickRateManager() : new net.minecraft.world.TickRateManager();
    }

    public int getLogicalHeight() {
        return dimensionType.logicalHeight();
    }

    public <T> net.minecraft.core.HolderLookup<T> holderLookup(ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) {
        return registryAccess().lookupOrThrow(key);
    }

    /** Whether a player may change blocks here (inside the world border, and any block for a server level). */
    public boolean mayInteract(Player player, BlockPos pos) {
        // Minecraft's base level returns true here, and its server level also refuses
        // spawn-protected blocks; this stub checks only the border.
        return worldBorder.isWithinBounds(pos);
    }

    /** Whether no entity that blocks building stands in the state's collision shape placed at the position. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        net.minecraft.world.phys.shapes.VoxelShape shape = state.getCollisionShape(this, pos, context);
        return shape.isEmpty() || isUnobstructed(null, shape.move(pos.getX(), pos.getY(), pos.getZ()));
    }

    public boolean isWaterAt(BlockPos pos) {
        return getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER);
    }

    @Nullable
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, context);
    }

    /** The multipart pieces of the entities here, read from their owners. */
    public java.util.Collection<net.neoforged.neoforge.entity.PartEntity<?>> getPartEntities() {
        List<net.neoforged.neoforge.entity.PartEntity<?>> parts = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity.isMultipartEntity() && entity.getParts() != null) {
                parts.addAll(List.of(entity.getParts()));
            }
        }
        return parts;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // Minecraft allows x and z from -30000000 up to, but not including, 30000000; this abs
        // check also accepts 30000000 itself.
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) <= 30000000 && Math.abs(pos.getZ()) <= 30000000;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        if (state != null) {
            return state;
        }
        int layer = pos.getY() - getMinBuildHeight();
        // Minecraft returns void air outside the build height; here an unset position gives a
        // floor layer or plain air.
        return layer >= 0 && layer < floor.length ? floor[layer] : Blocks.AIR.defaultBlockState();
    }

    /** Writes a generated block straight into the map, where none stood: no hooks, neighbours or block entities. */
    public void placeGenerated(BlockPos pos, BlockState state) {
        long key = pos.asLong();
        blocks.put(key, state);
        noteColumn(pos, state);
        if (state.getLightEmission() > 0 || state.isRandomlyTicking()) {
            noteLightAndTicking(pos, key, state);
        }
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) {
            return false;
        }
        long key = at.asLong();
        blocks.put(key, state);
        noteColumn(at, state);
        noteLightAndTicking(at, key, state);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) {
            old.onRemove(this, at, state, moved);
        }
        if (old.hasBlockEntity() && (!state.is(old.getBlock()) || !state.hasBlockEntity())) {
            removeBlockEntity(at);
        }
        if (state.hasBlockEntity()) {
            BlockEntity existing = blockEntities.get(key);
            if (existing == null) {
                if (state.getBlock() instanceof EntityBlock entityBlock) {
                    BlockEntity made = entityBlock.newBlockEntity(at, state);
                    if (made != null) setBlockEntity(made);
                }
            } else {
                existing.setBlockState(state);
            }
        }
        if (!isClientSide) {
            state.onPlace(this, at, old, moved);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && recursionLeft > 0) {
            updateNeighborsAt(at, state.getBlock());
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (Direction d : Direction.values()) {
                BlockPos next = at.relative(d);
                BlockState neighbour = getBlockState(next);
                if (neighbour.isAir()) continue;
                // Minecraft routes a shape change through updateOrDestroy, which breaks a
                // neighbour that turns into air and drops its items, and clears the
                // drop-suppressing flag as well; here the neighbour is set plainly, without drops.
                BlockState updated = neighbour.updateShape(d.getOpposite(), state, this, next, at);
                if (updated != neighbour) {
                    setBlock(next, updated, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        BlockState air = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, air, Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock && !isClientSide && this instanceof net.minecraft.server.level.ServerLevel) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY);
        }
        // Unlike Minecraft, no BLOCK_DESTROY game event follows a successful break, so vibration
        // listeners never hear it.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are told at once, in Direction.values() order; Minecraft uses west, east,
        // down, up, north, south and queues the updates through its neighbour updater.
        for (Direction d : Direction.values()) {
            BlockPos next = pos.relative(d);
            getBlockState(next).handleNeighborChanged(this, next, block, pos, false);
        }
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        // Minecraft tells only comparators in the horizontal neighbours, or one block past a
        // conductor; this stub sends a plain update to all six neighbours.
        updateNeighborsAt(pos, block);
    }

    /**
     * Does nothing, where a Minecraft server level sends the change to watching players and marks
     * mob paths for recomputing.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        // Runs at once; a Minecraft server level queues block events, runs them later in the tick
        // and sends them to players.
        BlockState state = getBlockState(pos);
        if (state.is(block)) {
            state.triggerEvent(this, pos, id, param);
        }
    }

    // ---- block entities ----

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) {
            return;
        }
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos.asLong(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        blockEntity.onLoad();
    }

    /** The block entities whose positions lie in a chunk's columns. */
    public List<BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        List<BlockEntity> out = new ArrayList<>();
        for (BlockEntity be : blockEntities.values()) {
            BlockPos pos = be.getBlockPos();
            if (pos.getX() >> 4 == chunk.x && pos.getZ() >> 4 == chunk.z) out.add(be);
        }
        return out;
    }

    /** Every block entity of the level, in the order they were set. */
    public List<BlockEntity> getAllBlockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos.asLong());
        if (old != null) {
            old.setRemoved();
        }
    }

    /** Runs the ticker of each block entity whose block has one. */
    protected void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                tickOne(entityBlock, state, be);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickOne(EntityBlock block, BlockState state, T be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) {
            ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    // ---- scheduled ticks ----

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // A repeat tick for the same position and block is queued again, while Minecraft keeps one
        // pending tick per position and type.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, null, gameTime + delay, tickOrder++));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), null, fluid, gameTime + delay, tickOrder++));
    }

    /** Drops the pending block ticks inside the box. */
    protected void clearBlockTicks(net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        scheduledTicks.removeIf(t -> t.block != null && box.isInside(t.pos));
    }

    /** Runs every block tick that is due, in the order they were scheduled. */
    protected void runScheduledTicks(net.minecraft.server.level.ServerLevel level) {
        while (!scheduledTicks.isEmpty() && scheduledTicks.peek().due <= gameTime) {
            ScheduledTick tick = scheduledTicks.poll();
            BlockState state = getBlockState(tick.pos);
            // Fluid ticks are polled and dropped without running, unlike Minecraft, which runs
            // them.
            if (tick.block != null && state.is(tick.block)) {
                state.tick(level, tick.pos, random);
            }
        }
    }

    /** Keeps the indexes of light-giving and randomly ticking blocks up to date for a position's new state. */
    private void noteLightAndTicking(BlockPos pos, long key, BlockState state) {
        long column = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        if (state.getLightEmission() > 0) {
            lightSources.computeIfAbsent(column, c -> new HashSet<>()).add(key);
        } else {
            Set<Long> set = lightSources.get(column);
            if (set != null) set.remove(key);
        }
        Integer index = randomTickIndex.get(key);
        if (state.isRandomlyTicking()) {
            if (index == null) {
                randomTickIndex.put(key, randomTicking.size());
                randomTicking.add(key);
            }
        } else if (index != null) {
            long last = randomTicking.remove(randomTicking.size() - 1);
            randomTickIndex.remove(key);
            if (last != key) {
                randomTicking.set(index, last);
                randomTickIndex.put(last, index);
            }
        }
    }

    /**
     * Random ticks: as many as the tick speed gives on average (speed in 4096 per block and tick), each to a randomly
     * picked randomly ticking block.
     */
    protected void runRandomTicks(net.minecraft.server.level.ServerLevel level, int speed) {
        if (speed <= 0 || randomTicking.isEmpty()) return;
        double expected = randomTicking.size() * (double) speed / 4096.0;
        int count = (int) expected + (random.nextDouble() < expected - Math.floor(expected) ? 1 : 0);
        for (int i = 0; i < count && !randomTicking.isEmpty(); i++) {
            BlockPos pos = BlockPos.of(randomTicking.get(random.nextInt(randomTicking.size())));
            BlockState state = getBlockState(pos);
            // Fluids get no random ticks here; Minecraft also random-ticks the fluid state of each
            // picked block.
            if (state.isRandomlyTicking()) {
                state.randomTick(level, pos, random);
            }
        }
    }

    private record ScheduledTick(BlockPos pos, @Nullable Block block, @Nullable Fluid fluid, long due, long order)
            implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick o) {
            return due != o.due ? Long.compare(due, o.due) : Long.compare(order, o.order);
        }
    }

    // ---- heights, light, biomes, chunks ----

    private void noteColumn(BlockPos pos, BlockState state) {
        if (!state.isAir()) {
            columnTops.mergeInt(ChunkPos.asLong(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        }
    }

    /** The first y above the highest block of the kind (scanning down from the highest block ever set there). */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int top = Math.max(columnTops.getOrDefault(ChunkPos.asLong(x, z), Integer.MIN_VALUE), getMinBuildHeight() + floor.length - 1);
        for (int y = Math.min(top, getMaxBuildHeight() - 1); y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(cursor.set(x, y, z)))) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return dimensionType.hasSkyLight() && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /** Sky light: full where the sky is seen; block light: the brightest source less its distance in blocks. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            // Sky light is all or nothing; Minecraft dims it through leaves and water and spreads
            // it sideways under overhangs.
            return canSeeSky(pos) ? 15 : 0;
        }
        int best = 0;
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Set<Long> sources = lightSources.get(ChunkPos.asLong(cx + dx, cz + dz));
                if (sources == null) continue;
                for (Long key : sources) {
                    BlockPos source = BlockPos.of(key);
                    // Blocks in between never stop this light, unlike Minecraft's light engine,
                    // where opaque blocks block it.
                    int light = getBlockState(source).getLightEmission() - source.distManhattan(pos);
                    if (light > best) best = light;
                }
            }
        }
        return Math.min(15, best);
    }

    @Override
    public int getSkyDarken() {
        double angle = getTimeOfDay(1.0F);
        double brightness = 1.0 - (Math.cos(angle * Math.PI * 2.0) * 2.0 + 0.5);
        brightness = Math.max(0.0, Math.min(1.0, brightness));
        brightness = 1.0 - brightness;
        brightness *= 1.0 - rainLevel * 5.0 / 16.0;
        brightness *= 1.0 - thunderLevel * 5.0 / 16.0;
        return (int) ((1.0 - brightness) * 11.0);
    }

    public float getTimeOfDay(float partialTick) {
        // Minecraft uses a dimension's fixed time when it has one and ignores partialTick; this
        // uses dayTime plus partialTick in every dimension.
        double t = ((dayTime % 24000L) + partialTick) / 24000.0 - 0.25;
        double frac = t - Math.floor(t);
        double smooth = 0.5 - Math.cos(frac * Math.PI) / 2.0;
        return (float) ((frac * 2.0 + smooth) / 3.0);
    }

    public int getMoonPhase() {
        return (int) (dayTime / 24000L % 8L + 8L) % 8;
    }

    public float getMoonBrightness() {
        float[] phases = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};
        return phases[getMoonPhase()];
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // The biome is read from the quart cell holding the position, without the seeded jitter
        // that Minecraft's BiomeManager adds.
        return getUncachedNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    public abstract Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ);

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        // Builds a new chunk object on each call, where Minecraft returns the loaded chunk, so two
        // calls give different objects.
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return new LevelChunk(this, new ChunkPos(pos));
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }

    // ---- time and weather ----

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    @Override
    public long dayTime() {
        return dayTime;
    }

    public boolean isDay() {
        return !dimensionType.hasFixedTime() && getSkyDarken() < 4;
    }

    public boolean isNight() {
        return !dimensionType.hasFixedTime() && !isDay();
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    public boolean isRainingAt(BlockPos pos) {
        // Minecraft also needs the biome's precipitation at the position to be rain; here cold or
        // dry biomes count as raining too.
        return isRaining() && canSeeSky(pos);
    }

    public float getRainLevel(float partialTick) {
        // partialTick is ignored; Minecraft blends from the previous tick's rain level.
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        // Minecraft blends from the previous tick and multiplies by the rain level; here the
        // stored thunder level comes back alone.
        return thunderLevel;
    }

    public void setRainLevel(float level) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public void setThunderLevel(float level) {
        this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public abstract GameRules getGameRules();

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time is always 0, where Minecraft reads it from the position's chunk, so
        // regional difficulty never gains that part.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, getMoonBrightness());
    }

    // ---- entities ----

    /** Adds an entity to this level; false if it is removed or already here. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        // Duplicates are caught by network id only. Minecraft also refuses an entity whose UUID is
        // already present, and NeoForge posts EntityJoinLevelEvent, which this stub does not.
        if (entity.isRemoved() || entities.containsKey(entity.getId())) {
            return false;
        }
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Drops an entity from this level's lists (the entity itself is not changed). */
    public void removeEntityFromLists(Entity entity) {
        if (entities.get(entity.getId()) == entity) {
            entities.remove(entity.getId());
        }
        if (entitiesByUuid.get(entity.getUUID()) == entity) {
            entitiesByUuid.remove(entity.getUUID());
        }
    }

    /** Ticks a rider after its vehicle (and its own riders after it), or lets it off if it left. */
    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.setOldPosAndRot();
        passenger.tickCount++;
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(passenger)).isCanceled()) {
            passenger.rideTick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(passenger));
        }
        for (Entity rider : new ArrayList<>(passenger.getPassengers())) tickPassenger(passenger, rider);
    }

    /** Ticks each entity that is here and not riding, then drops the removed ones. */
    protected void tickEntities() {
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved() && !entity.isPassenger() && entity.level() == this) {
                entity.setOldPosAndRot();
                entity.tickCount++;
                if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
                    entity.tick();
                    NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
                }
                for (Entity passenger : new ArrayList<>(entity.getPassengers())) tickPassenger(entity, passenger);
            }
        }
        Iterator<Entity> it = entities.values().iterator();
        while (it.hasNext()) {
            Entity entity = it.next();
            if (entity.isRemoved() || entity.level() != this) {
                it.remove();
                entity.onRemovedFromLevel();
                if (entitiesByUuid.get(entity.getUUID()) == entity) {
                    entitiesByUuid.remove(entity.getUUID());
                }
            }
        }
    }

    @Nullable
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    @Nullable
    public Entity getEntityByUuid(UUID uuid) {
        return entitiesByUuid.get(uuid);
    }

    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        // Multipart pieces are left out; Minecraft also lists the parts that meet the box and the
        // filter.
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entities.values().toArray(new Entity[0])) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                out.add(entity);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities.values().toArray(new Entity[0])) {
            if (entity.isRemoved() || !entity.getBoundingBox().intersects(box)) continue;
            T cast = test.tryCast(entity);
            if (cast != null && filter.test(cast)) out.add(cast);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities.values().toArray(new Entity[0])) {
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) out.add(cast);
            }
        }
        return out;
    }

    @Override
    public abstract List<? extends Player> players();

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    // ---- sounds, particles, events, explosions (accepted, not played or drawn) ----

    /** A sound at a place: the sound event is posted (a cancelled one is not played); nothing is heard here. */
    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), sound, source, volume, pitch));
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, x, y, z, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch);
    }

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Entity entity, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(entity instanceof Player player ? player : null, pos, sound, source, volume, pitch);
    }

    /** A sound from an entity: the sound event is posted (a cancelled one is not played); nothing is heard here. */
    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(entity, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch));
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    /** A game event (vibration): posted as NeoForge's vanilla game event, then, on a server and unless cancelled, heard by the listeners in range. */
    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
        if (!NeoForge.EVENT_BUS.post(new VanillaGameEvent(this, event, pos, context.sourceEntity())).isCanceled()
                && this instanceof net.minecraft.server.level.ServerLevel server) {
            net.minecraft.world.level.gameevent.DynamicGameEventListener.post(server, event, pos, context);
        }
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    /** Makes an explosion: it hurts and pushes the entities near it, and breaks blocks when the interaction says so. */
    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                             double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // BLOCK, MOB and TNT all destroy blocks here; Minecraft keeps blocks for MOB when
        // mobGriefing is off and uses the drop-decay rules to choose between DESTROY and
        // DESTROY_WITH_DECAY.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
            default -> Explosion.BlockInteraction.DESTROY;
        };
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blocks);
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Start(this, explosion)).isCanceled()) {
            return explosion;
        }
        explosion.explode();
        explosion.finalizeExplosion(true);
        return explosion;
    }

    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                             double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction,
                             ParticleOptions small, ParticleOptions large, Holder<SoundEvent> sound) {
        // The particle and sound arguments are ignored.
        return explode(source, damageSource, calculator, x, y, z, radius, fire, interaction);
    }

    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                             double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction,
                             ParticleOptions small, ParticleOptions large, SoundEvent sound) {
        return explode(source, damageSource, calculator, x, y, z, radius, fire, interaction);
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
