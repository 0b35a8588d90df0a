// Stand-in for the host's Minecraft: the client singleton holding the player, level, options, screen and managers.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.Queue;

import javax.annotation.Nullable;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen screen;
    @Nullable
    public HitResult hitResult;
    @Nullable
    public Entity crosshairPickEntity;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    private Entity cameraEntity;
    @Nullable
    private ClientPacketListener connection;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine;
    private final Window window = new Window(854, 480);
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private boolean pause;

    protected Minecraft() {
        instance = this;
        gui = new Gui(this);
        gameRenderer = new GameRenderer(this);
        levelRenderer = new LevelRenderer(this);
        particleEngine = new ParticleEngine();
        entityRenderDispatcher = new EntityRenderDispatcher(this, font, entityModels, itemRenderer);
        blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font, entityModels);
    }

    public static Minecraft getInstance() {
        // The client is created on first request here; the host builds its one client at startup,
        // and getInstance only returns it.
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    public void setScreen(@Nullable Screen next) {
        // A null screen just closes the current one here; the host may open the title or death
        // screen instead of null.
        if (screen != null && screen != next) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public boolean isPaused() {
        return pause;
    }

    public void setPaused(boolean pause) {
        this.pause = pause;
    }

    @Nullable
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(@Nullable Entity entity) {
        cameraEntity = entity;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        // Only the entity's own glowing state counts here; the host also shows players glowing to
        // a spectator who holds the spectator outline key.
        return entity.isCurrentlyGlowing();
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public DeltaTracker.Timer timer() {
        return timer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public MobEffectTextureManager getMobEffectTextures() {
        return mobEffectTextures;
    }

    /** Joins a server level as the given server player: the client level and player mirror them from here on. */
    public LocalPlayer connect(Level serverLevel, Player serverPlayer) {
        ClientPacketListener listener = new ClientPacketListener();
        listener.addPlayer(serverPlayer.getGameProfile());
        connection = listener;
        ClientLevel clientLevel = new ClientLevel(serverLevel);
        LocalPlayer localPlayer = new LocalPlayer(this, clientLevel, listener, serverPlayer);
        clientLevel.addPlayer(localPlayer);
        level = clientLevel;
        player = localPlayer;
        gameMode = new MultiPlayerGameMode(this);
        cameraEntity = null;
        particleEngine.setLevel(clientLevel);
        entityRenderDispatcher.level = clientLevel;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(localPlayer));
        return localPlayer;
    }

    /** Leaves the level: the client level and player are dropped. */
    public void disconnect() {
        if (player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        }
        setScreen(null);
        soundManager.stop();
        particleEngine.setLevel(null);
        level = null;
        player = null;
        gameMode = null;
        connection = null;
        cameraEntity = null;
    }

    /** One client tick: the player mirror, the HUD, the open screen, particles and sounds, between the tick events. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        runTasks();
        gui.tick(pause);
        if (level != null && player != null && !pause) {
            player.tick();
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, player.input));
            levelRenderer.tick();
            particleEngine.tick();
        }
        if (screen != null) {
            screen.tick();
        }
        soundManager.tick(pause);
        timer.updatePauseState(pause);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Draws one frame at the given partial tick. */
    public void renderFrame(float partialTick) {
        timer.setPartialTick(partialTick);
        gameRenderer.render(timer, true);
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new)::getSprite;
    }

    public void execute(Runnable task) {
        // Tasks wait in the queue until runTasks, even when called from the client thread; the
        // host runs a task at once when it is called on its own thread.
        tasks.add(task);
    }

    /** Runs the tasks handed to execute, in order. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
