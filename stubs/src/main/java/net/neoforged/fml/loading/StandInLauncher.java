// Stand-in for the loader and the dedicated server: loads the mod as NeoForge would and runs typed commands.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import mezz.jei.api.standin.JeiRunner;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The host's part, in the order the loader and a dedicated server do it: read the modId from
 * META-INF/neoforge.mods.toml, construct the {@code @Mod} classes of that id with the mod bus, post
 * the registry events, start a server with a flat overworld, register the commands and log one
 * player in, then read lines from standard input and run each as that player's command, ticking 20
 * times a second. {@code stop} or the end of input ends it; {@code wait N} lets N ticks pass; the
 * player's own controls and vanilla commands are {@link PlayerVerbs}.
 */
public final class StandInLauncher {
    private static final String END = "\u0000end";
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    private final Dist dist;
    private final Path runDir;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<Object> mods = new ArrayList<>();
    private ModContainer container;
    private MinecraftServer server;
    private ServerPlayer player;
    private LevelStorageSource.LevelStorageAccess world;
    private StandInClient client;
    private int waitTicks;
    private final Map<ModConfig, java.nio.file.attribute.FileTime> configTimes = new java.util.LinkedHashMap<>();

    public StandInLauncher(Dist dist, Path runDir) {
        this.dist = dist;
        this.runDir = runDir;
    }

    public static void main(String[] args) throws Exception {
        boolean client = List.of(args).contains("--client");
        StandInLauncher launcher = new StandInLauncher(client ? Dist.CLIENT : Dist.DEDICATED_SERVER, Path.of("").toAbsolutePath());
        launcher.load();
        launcher.start();
        launcher.console(System.in);
    }

    /** Reads the modId, constructs every {@code @Mod} class of that id for this side, and posts the mod-bus events. */
    public void load() throws Exception {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(runDir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        String modId = readModId();
        // The Curios stand-in in stubs/ is loaded as a mod of its own, ahead of the mod that looks for it.
        new ModContainer("curios", BusBuilder.builder().build());
        container = new ModContainer(modId, modBus);
        for (Class<?> type : findModClasses(modId)) {
            mods.add(construct(type, container));
            System.out.println("[loader] constructed " + type.getName());
        }
        if (mods.isEmpty()) {
            System.out.println("[loader] found no @Mod class for '" + modId + "' on the class path; running on without it");
        }
        NeoForgeMod.register(modBus);
        postModBusEvents();
        loadConfigs(type -> type != ModConfig.Type.SERVER);
        if (dist.isClient()) {
            client = new StandInClient(modBus);
            client.load();
        }
    }

    /** The mod-bus events in the host's order: registries, attributes, spawn placements, payloads, setup, tabs. */
    private void postModBusEvents() {
        List<Registry<?>> registries = new ArrayList<>(NeoForgeRegistries.all());
        registries.addAll(BuiltInRegistries.inOrder());
        for (Registry<?> registry : registries) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        EntityAttributeCreationEvent attributes = modBus.post(new EntityAttributeCreationEvent());
        RegisterSpawnPlacementsEvent placements = modBus.post(new RegisterSpawnPlacementsEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        FMLCommonSetupEvent setup = modBus.post(new FMLCommonSetupEvent());
        setup.runEnqueuedWork();
        modBus.post(new BlockEntityTypeAddBlocksEvent());
        for (var tab : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            modBus.post(new BuildCreativeModeTabContentsEvent(tab.getValue(), tab.getKey()));
        }
        System.out.println("[loader] " + registries.stream().mapToInt(r -> r.keySet().size()).sum() + " registry entries, "
                + attributes.getAttributes().size() + " attribute maps, " + placements.getPlacements().size() + " spawn placements");
    }

    /** Loads the mod's registered configs of the given types from the config folder. */
    private void loadConfigs(java.util.function.Predicate<ModConfig.Type> which) {
        for (ModConfig config : container.getConfigs()) {
            if (which.test(config.getType())) {
                config.load(FMLPaths.CONFIGDIR.get());
                configTimes.put(config, modified(config));
            }
        }
    }

    /** Opens the run folder's world, starts the server with its levels, registers the commands and logs the player in. */
    public void start() throws IOException {
        world = new LevelStorageSource(runDir).validateAndCreateAccess("world");
        server = new MinecraftServer(runDir);
        ServerLifecycleHooks.setCurrentServer(server);
        loadConfigs(type -> type == ModConfig.Type.SERVER);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        Commands commands = server.getCommands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.DEDICATED, null));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = new ServerPlayer(server, server.overworld(), "Dev");
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        if (client != null) {
            client.connect(server, player);
        }
        System.out.println("[server] " + player.getName().getString() + " joined; "
                + commands.getDispatcher().getRoot().getChildren().size() + " command roots registered");
    }

    public MinecraftServer server() {
        return server;
    }

    /** The player; a dead one clicks respawn first, as the game's death screen offers. */
    public ServerPlayer player() {
        if (player.isDeadOrDying()) {
            player = server.getPlayerList().respawn(player, false);
        }
        return player;
    }

    /** Runs each line of the input as a command until {@code stop} or the end of input. */
    public void console(InputStream in) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("[console] " + e.getMessage());
            }
            lines.add(END);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("[server] ready: type a command, or stop");
        while (true) {
            long start = System.nanoTime();
            tick();
            if (waitTicks > 0) {
                waitTicks--;
            } else {
                String line = lines.poll();
                if (line != null && !run(line.strip())) {
                    break;
                }
            }
            long left = 50_000_000L - (System.nanoTime() - start);
            if (left > 0) {
                Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
            }
        }
        server.stopServer();
        world.safeClose();
        System.out.println("[server] stopped after " + server.getTickCount() + " ticks");
    }

    /** One server tick. */
    public void tick() {
        reloadChangedConfigs();
        server.tickServer();
        if (client != null) {
            client.tick();
        }
    }

    /**
     * Reloads each loaded config whose file changed since it was last read, as NeoForge's config watcher does: the
     * reload posts {@code ModConfigEvent.Reloading} on the mod bus.
     */
    private void reloadChangedConfigs() {
        for (Map.Entry<ModConfig, java.nio.file.attribute.FileTime> seen : configTimes.entrySet()) {
            java.nio.file.attribute.FileTime time = modified(seen.getKey());
            if (time != null && !time.equals(seen.getValue())) {
                seen.setValue(time);
                seen.getKey().load(FMLPaths.CONFIGDIR.get());
                System.out.println("[loader] reloaded " + seen.getKey().getFileName());
            }
        }
    }

    /** When the config's file was last written, or null while there is none. */
    private static java.nio.file.attribute.FileTime modified(ModConfig config) {
        try {
            return Files.getLastModifiedTime(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
        } catch (IOException e) {
            return null;
        }
    }

    /** Runs one typed line as the player: a verb or a command; false ends the console. */
    public boolean run(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        if (line.equals(END) || line.equals("stop") || line.equals("/stop")) {
            return false;
        }
        String[] words = line.split("\\s+");
        if (words[0].equals("wait")) {
            waitTicks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
            return true;
        }
        if (client != null && client.run(words)) {
            return true;
        }
        if (PlayerVerbs.run(player(), words)) {
            return true;
        }
        if (words[0].equals("jei")) {
            try {
                JeiRunner.run(System.out);
            } catch (IOException e) {
                System.out.println("[jei] " + e);
            }
            return true;
        }
        server.getCommands().performPrefixedCommand(player().createCommandSourceStack(), line);
        return true;
    }

    private static String readModId() throws IOException {
        try (InputStream in = StandInLauncher.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) {
                throw new IllegalStateException("no META-INF/neoforge.mods.toml on the class path");
            }
            Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) {
                throw new IllegalStateException("META-INF/neoforge.mods.toml names no modId");
            }
            return m.group(1);
        }
    }

    /** Scans the class path's folders and jars for classes annotated {@code @Mod(modId)} that load on this side. */
    private List<Class<?>> findModClasses(String modId) throws IOException {
        List<Class<?>> found = new ArrayList<>();
        byte[] marker = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path root = Path.of(entry);
            if (Files.isDirectory(root)) {
                scan(root, root, marker, modId, found);
            } else if (entry.endsWith(".jar") && Files.isRegularFile(root)) {
                try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + root.toUri()), Map.of())) {
                    Path top = jar.getPath("/");
                    scan(top, top, marker, modId, found);
                }
            }
        }
        return found;
    }

    private void scan(Path root, Path dir, byte[] marker, String modId, List<Class<?>> found) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                if (!contains(Files.readAllBytes(file), marker)) {
                    continue;
                }
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                try {
                    Class<?> type = Class.forName(name, false, StandInLauncher.class.getClassLoader());
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId) && List.of(mod.dist()).contains(dist)) {
                        found.add(type);
                    }
                } catch (ReflectiveOperationException | LinkageError e) {
                    System.out.println("[loader] skipped " + name + ": " + e);
                }
            }
        }
    }

    private static boolean contains(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i + marker.length <= data.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (data[i + j] != marker[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /** Calls the mod's constructor, handing in the mod bus, its container and the side by parameter type, as the loader does. */
    private Object construct(Class<?> type, ModContainer container) throws ReflectiveOperationException {
        Constructor<?> ctor = type.getConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] params = ctor.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            if (params[i] == IEventBus.class) {
                args[i] = modBus;
            } else if (params[i] == ModContainer.class) {
                args[i] = container;
            } else if (params[i] == Dist.class) {
                args[i] = dist;
            } else {
                throw new IllegalStateException(type.getName() + ": the loader can't hand in a " + params[i].getName());
            }
        }
        return ctor.newInstance(args);
    }
}
