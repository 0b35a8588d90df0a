// Stand-in for Minecraft's MinecraftServer: the server's levels, players, registries, rules, commands and tick loop.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Builds its registries once in the constructor from the built-in ones plus data files on the
 * class path, keeps its levels by dimension, and runs queued tasks only when tickServer drains
 * them; unlike the game, it reads no world save, and the caller drives each tick.
 */
public class MinecraftServer {
    private static RegistryAccess builtInAccess;

    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameRules gameRules = new GameRules();
    private final RegistryAccess registryAccess;
    private final ReloadableServerRegistries.Holder reloadableRegistries;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long worldSeed;
    private final StructureTemplateManager structureTemplates = new StructureTemplateManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final LootModifierManager lootModifiers;
    private long lastTickNanos;
    private final RecipeManager recipeManager = new RecipeManager();
    private final TickRateManager tickRateManager = new TickRateManager();
    private final ResourceManager resourceManager = ResourceManager.classPath("data");
    private final PotionBrewing potionBrewing;
    private Commands commands;
    private Difficulty difficulty = Difficulty.NORMAL;
    private int tickCount;
    private boolean running = true;
    private Thread serverThread = Thread.currentThread();

    /** A server with an overworld whose floor is flat (bedrock, two dirt, grass at y -64..-61) and air above. */
    public MinecraftServer(Path serverDirectory) {
        this(serverDirectory, 0L);
    }

    public MinecraftServer(Path serverDirectory, long worldSeed) {
        this.serverDirectory = serverDirectory;
        this.worldSeed = worldSeed;
        this.registryAccess = makeRegistryAccess();
        this.reloadableRegistries = new ReloadableServerRegistries.Holder(registryAccess);
        this.potionBrewing = PotionBrewing.bootstrap(registryAccess);
        ClassPathData data = new ClassPathData();
        this.lootModifiers = new LootModifierManager(ServerDataFiles.loadLootModifiers(data, registryAccess));
        this.playerList = new PlayerList(this);
        addLevel(new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD, FlatLevelSource.standard(registryAccess)));
        ServerDataFiles.addDimensions(this, data);
        ServerDataFiles.loadRecipes(data, recipeManager, registryAccess);
        ServerDataFiles.loadAdvancements(data, advancements, registryAccess);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(registryAccess, false));
    }

    /**
     * The built-in registries plus the data-driven ones: the game's damage types, enchantments and banner patterns, then the damage
     * types of data/<ns>/damage_type on the class path, the configured features and biomes of data/<ns>/worldgen; then the tags of
     * data/<ns>/tags bound in every registry, and NeoForge's biome modifiers applied.
     */
    private static RegistryAccess makeRegistryAccess() {
        ClassPathData data = new ClassPathData();
        List<Registry<?>> all = new ArrayList<>(BuiltInRegistries.inOrder());
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap(damageTypes);
        data.loadDamageTypes(damageTypes);
        MappedRegistry<Enchantment> enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
        Enchantments.bootstrap(enchantments);
        ServerDataFiles.loadEnchantments(data, enchantments);
        all.add(damageTypes);
        all.add(enchantments);
        MappedRegistry<BannerPattern> bannerPatterns = new MappedRegistry<>(Registries.BANNER_PATTERN);
        for (ResourceKey<BannerPattern> key : BannerPatterns.keys()) {
            bannerPatterns.register(key, BannerPatterns.pattern(key));
        }
        all.add(bannerPatterns);
        ServerWorldgenFiles worldgen = new ServerWorldgenFiles(data);
        all.add(worldgen.biomes());
        all.add(worldgen.configuredFeatures());
        MappedRegistry<net.minecraft.world.level.storage.loot.LootTable> lootTables = new MappedRegistry<>(Registries.LOOT_TABLE);
        all.add(lootTables);
        for (Registry<?> registry : all) {
            data.bindTags(registry);
        }
        RegistryAccess access = RegistryAccess.of(all);
        worldgen.applyBiomeModifiers();
        ServerDataFiles.loadLootTables(data, lootTables, access);
        return access;
    }

    /** The registry access used where no server is running (the built-in registries only). */
    public static synchronized RegistryAccess builtInAccess() {
        if (builtInAccess == null) {
            builtInAccess = RegistryAccess.of(BuiltInRegistries.inOrder());
        }
        return builtInAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public PotionBrewing potionBrewing() {
        return potionBrewing;
    }

    public long getWorldSeed() {
        return worldSeed;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public LootModifierManager getLootModifierManager() {
        return lootModifiers;
    }

    /** How long the last tick took, in nanoseconds. */
    public long getAverageTickTimeNanos() {
        // The game averages this over recent ticks; here it is only the length of the last
        // tickServer call, zero before the first.
        return lastTickNanos;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplates;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    // ---- levels ----

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    // ---- players, rules, commands ----

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty, boolean force) {
        // Sets the difficulty as given and ignores force; the game also honours a locked
        // difficulty, forces hard in hardcore and sends the change to players.
        this.difficulty = difficulty;
    }

    public boolean isSpawningMonsters() {
        return difficulty != Difficulty.PEACEFUL;
    }

    public Commands getCommands() {
        if (commands == null) {
            commands = new Commands();
        }
        return commands;
    }

    public boolean isDedicatedServer() {
        // Fixed at true; in the game only a dedicated server answers true and an integrated one
        // answers false.
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean wait) {
        // The wait flag is ignored; the game joins the server thread when it is true.
        running = false;
    }

    /** Stops the server: the stopping event, every player logged out, each level's saved data saved, the stopped event. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            playerList.remove(player);
        }
        for (ServerLevel level : getAllLevels()) {
            level.getDataStorage().save();
        }
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    public int getTickCount() {
        return tickCount;
    }

    /**
     * Does nothing here; the game sends each level's time to the players in it.
     */
    public void forceTimeSynchronization() {
    }

    // ---- tasks ----

    /** Queues a task to run at the start of the next tick (or now, when already on the server thread and ticking). */
    public void execute(Runnable task) {
        // Always queues, even on the server thread, where the game runs the task at once unless
        // the server has stopped.
        tasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                future.complete(task.get());
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    public void tell(TickTask task) {
        tasks.add(task);
    }

    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    // ---- ticking ----

    /** One server tick: queued tasks, the tick events, every level's tick, then the tick count. */
    public void tickServer() {
        long start = System.nanoTime();
        serverThread = Thread.currentThread();
        runQueuedTasks();
        // Always true here; the game passes a check that turns false once the tick's time budget
        // is spent.
        BooleanSupplier hasTime = () -> true;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, level));
            level.tick(hasTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, level));
        }
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
        lastTickNanos = System.nanoTime() - start;
    }
}
