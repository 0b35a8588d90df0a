// Stand-in for the game's client: with --client, the launcher runs the mod's client side through this.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * What the game's client does beside the server: posts the client mod-bus events, mirrors the
 * server's level and player, and each tick renders one frame through the registered renderers.
 * Its verbs: {@code screen} (the text and items the last frame drew, where they stand on screen),
 * {@code vertices} (the vertices the last frame drew through any buffer, by render type, and the
 * fog it left set), {@code click <button text>}, {@code clickat X Y}, {@code type TEXT} and
 * {@code close} (the open screen), {@code key NAME} (a registered key mapping, held for one tick); a command line whose
 * root the mod registered as a client command runs here. An item's use runs for the client's
 * player first, as the game's client does.
 */
public final class StandInClient {
    private final IEventBus modBus;
    private final Minecraft minecraft = Minecraft.getInstance();
    private final ResourceManager resources = ResourceManager.classPath("assets");
    private final Commands clientCommands = new Commands();
    private final Set<String> frameFailures = new LinkedHashSet<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private Map<String, Long> lastFrameVertices = Map.of();
    /** The key mapping pressed by the last {@code key} verb, released after one tick. */
    @Nullable
    private KeyMapping pressedKey;
    @Nullable
    private ServerPlayer serverPlayer;
    /** The menu whose screen the client shows, to close it when the server closes the menu. */
    @Nullable
    private AbstractContainerMenu shownMenu;

    public StandInClient(IEventBus modBus) {
        this.modBus = modBus;
    }

    /** Posts the client's mod-bus events, after the common ones. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load() {
        modBus.post(new RegisterClientExtensionsEvent());
        RegisterKeyMappingsEvent keys = modBus.post(new RegisterKeyMappingsEvent());
        keyMappings.addAll(keys.getKeyMappings());
        RegisterClientReloadListenersEvent reloads = modBus.post(new RegisterClientReloadListenersEvent());

        EntityRenderersEvent.RegisterLayerDefinitions layers = modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        layers.getLayerDefinitions().forEach((location, definition) -> minecraft.getEntityModels().register(location, definition.get()));
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        dispatcher.setResourceManager(resources);
        for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> e : renderers.getEntityRenderers().entrySet()) {
            dispatcher.register((EntityType) e.getKey(), (EntityRendererProvider) e.getValue());
        }
        for (Map.Entry<BlockEntityType<?>, BlockEntityRendererProvider<?>> e : renderers.getBlockEntityRenderers().entrySet()) {
            minecraft.getBlockEntityRenderDispatcher().register((BlockEntityType) e.getKey(), (BlockEntityRendererProvider) e.getValue());
        }
        modBus.post(new EntityRenderersEvent.AddLayers(dispatcher.getRenderers(), dispatcher.getSkinMap(), dispatcher.context()));

        RegisterColorHandlersEvent.Block blockColors = modBus.post(new RegisterColorHandlersEvent.Block());
        RegisterColorHandlersEvent.Item itemColors = modBus.post(new RegisterColorHandlersEvent.Item());
        modBus.post(new RegisterParticleProvidersEvent(minecraft.particleEngine));
        RegisterMenuScreensEvent screens = modBus.post(new RegisterMenuScreensEvent());
        RegisterGuiLayersEvent gui = modBus.post(new RegisterGuiLayersEvent(minecraft.gui.vanillaLayers()));
        minecraft.gui.setLayers(gui.getLayers());
        Map<ResourceLocation, DimensionSpecialEffects> effects = new HashMap<>();
        modBus.post(new RegisterDimensionSpecialEffectsEvent(effects));
        effects.forEach(DimensionSpecialEffects::register);
        RegisterShadersEvent shaders = modBus.post(new RegisterShadersEvent(resources::getResource));

        FMLClientSetupEvent setup = modBus.post(new FMLClientSetupEvent());
        setup.runEnqueuedWork();
        for (PreparableReloadListener listener : reloads.getListeners()) {
            listener.reload(resources);
        }
        System.out.println("[client] " + dispatcher.getRenderers().size() + " entity renderers, "
                + renderers.getBlockEntityRenderers().size() + " block-entity renderers, "
                + layers.getLayerDefinitions().size() + " model layers, " + screens.getScreens().size() + " menu screens, "
                + gui.getLayers().size() + " GUI layers, " + effects.size() + " dimension effects, "
                + shaders.getShaders().size() + " shaders, " + keys.getKeyMappings().size() + " key mappings, "
                + (blockColors.getColors().size() + itemColors.getColors().size()) + " colour handlers");
    }

    /** Joins the server's level as its player. */
    public void connect(MinecraftServer server, ServerPlayer player) {
        serverPlayer = player;
        LocalPlayer local = minecraft.connect(player.level(), player);
        NetworkRegistry.setClientPlayer(target -> target == serverPlayer ? minecraft.player : target);
        // The open-screen packet: handled on the client's next tick.
        player.menuOpened = (menu, title) -> minecraft.execute(() -> openScreen(menu, title));
        // The game's client runs an item's use for its own player in its own level before the server does.
        PlayerVerbs.clientPlayer = () -> {
            minecraft.player.copyFromMirrored();
            return minecraft.player;
        };
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands.getDispatcher(),
                CommandBuildContext.simple(player.registryAccess())));
        System.out.println("[client] " + local.getName().getString() + " joined " + player.level().dimension().location()
                + "; " + clientCommands.getDispatcher().getRoot().getChildren().size() + " client command roots");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openScreen(AbstractContainerMenu menu, Component title) {
        if (serverPlayer == null || serverPlayer.containerMenu != menu) {
            return;
        }
        if (MenuScreens.create((MenuType) menu.getType(), minecraft, menu.containerId, title, menu)) {
            shownMenu = menu;
        } else {
            System.out.println("[client] no screen is registered for the menu " + menu.getClass().getSimpleName());
        }
    }

    /** One client tick and one rendered frame. */
    public void tick() {
        if (serverPlayer == null || minecraft.level == null) {
            return;
        }
        followLevel();
        if (shownMenu != null && serverPlayer.containerMenu != shownMenu) {
            // The server closed the menu: the client closes its screen.
            if (minecraft.screen instanceof MenuAccess<?> access && access.getMenu() == shownMenu) {
                minecraft.setScreen(null);
            }
            shownMenu = null;
        }
        try {
            minecraft.tick();
            Map<RenderType, Long> before = new HashMap<>(MultiBufferSource.BufferSource.everyDrawnByType());
            long uploadedBefore = BufferUploader.drawnVertices();
            minecraft.renderFrame(1.0F);
            Map<String, Long> frame = new HashMap<>();
            MultiBufferSource.BufferSource.everyDrawnByType().forEach((type, count) -> {
                long drawn = count - before.getOrDefault(type, 0L);
                if (drawn > 0) {
                    frame.merge(type.toString(), drawn, Long::sum);
                }
            });
            if (BufferUploader.drawnVertices() > uploadedBefore) {
                frame.put("(meshes drawn with a shader)", BufferUploader.drawnVertices() - uploadedBefore);
            }
            lastFrameVertices = frame;
        } catch (RuntimeException e) {
            // Reported once per distinct failure, so that one broken renderer doesn't flood the console.
            if (frameFailures.add(String.valueOf(e))) {
                System.out.println("[client] frame failed: " + e);
                e.printStackTrace(System.out);
            }
        }
        if (pressedKey != null) {
            pressedKey.setDown(false);
            pressedKey = null;
        }
    }

    /** Moves the client into the level the server player is in, when it changed. */
    private void followLevel() {
        ClientLevel level = minecraft.level;
        LocalPlayer local = minecraft.player;
        if (level.getMirrored() == serverPlayer.level() || local == null) {
            return;
        }
        ClientLevel next = new ClientLevel(serverPlayer.level());
        level.removePlayer(local);
        local.setLevel(next);
        next.addPlayer(local);
        minecraft.level = next;
        minecraft.particleEngine.setLevel(next);
        minecraft.getEntityRenderDispatcher().level = next;
    }

    /** The failures the frames met so far (each once). */
    public Set<String> frameFailures() {
        return frameFailures;
    }

    /** The text the last frame drew on screen: the open screen's title, then each piece of text, then the tooltip. */
    public List<String> screenText() {
        List<String> out = new ArrayList<>();
        Screen screen = minecraft.screen;
        out.add(screen == null ? "(no screen)" : screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        GuiGraphics last = minecraft.gameRenderer.lastGuiGraphics();
        if (last != null) {
            for (GuiGraphics.DrawnText text : last.drawnTexts()) {
                out.add(text.x() + "," + text.y() + " " + text.text());
            }
            for (GuiGraphics.DrawnItem item : last.items()) {
                if (!item.stack().isEmpty()) {
                    out.add(item.x() + "," + item.y() + " [" + item.stack().getHoverName().getString() + "]");
                }
            }
            for (String line : last.tooltip()) {
                out.add("tooltip " + line);
            }
        }
        return out;
    }

    /** The vertices the last frame drew, by render type name. */
    public Map<String, Long> frameVertices() {
        return new TreeMap<>(lastFrameVertices);
    }

    /** Runs a client verb; false when the line is not one. */
    public boolean run(String[] words) {
        switch (words[0]) {
            case "screen" -> screenText().forEach(line -> System.out.println("[screen] " + line));
            case "vertices" -> {
                Map<String, Long> vertices = frameVertices();
                System.out.println("[vertices] " + minecraft.levelRenderer.renderedEntities() + " entities drawn; "
                        + vertices.values().stream().mapToLong(Long::longValue).sum() + " vertices");
                vertices.forEach((type, count) -> System.out.println("[vertices] " + type + " " + count));
                float[] fog = RenderSystem.getShaderFogColor();
                System.out.printf("[vertices] fog from %.1f to %.1f, %s, colour %.3f %.3f %.3f%n", RenderSystem.getShaderFogStart(),
                        RenderSystem.getShaderFogEnd(), RenderSystem.getShaderFogShape(), fog[0], fog[1], fog[2]);
                minecraft.levelRenderer.outlinedEntities().forEach((entity, colour) -> System.out.printf(
                        "[vertices] outlined %s #%06X%n", EntityType.getKey(entity.getType()), colour & 0xFFFFFF));
            }
            case "click" -> click(String.join(" ", List.of(words).subList(1, words.length)));
            case "clickat" -> clickAt(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "key" -> key(words.length > 1 ? words[1] : "");
            case "type" -> type(String.join(" ", List.of(words).subList(1, words.length)));
            case "close" -> {
                if (minecraft.screen == null) {
                    System.out.println("[client] no screen is open");
                } else {
                    minecraft.screen.onClose();
                    shownMenu = null;
                    System.out.println("[client] closed the screen");
                }
            }
            default -> {
                if (!words[0].startsWith("/") || !clientCommands.getDispatcher().getRoot().getChildren().stream()
                        .anyMatch(node -> node.getName().equals(words[0].substring(1)))) {
                    return false;
                }
                clientCommands.performPrefixedCommand(serverPlayer.createCommandSourceStack(), String.join(" ", words));
            }
        }
        return true;
    }

    /** Presses and releases the left button at these screen coordinates, through the open screen. */
    private void clickAt(double x, double y) {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("[client] no screen is open");
            return;
        }
        boolean taken = screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        System.out.println("[client] clicked at " + x + ", " + y + (taken ? "" : ": nothing there took the click"));
    }

    /** Types the text on the keyboard into the open screen, a character at a time, as into its focused field. */
    private void type(String text) {
        if (minecraft.screen == null) {
            System.out.println("[client] no screen is open");
            return;
        }
        boolean taken = false;
        for (char c : text.toCharArray()) {
            taken |= minecraft.screen.charTyped(c, 0);
        }
        System.out.println("[client] typed \"" + text + "\"" + (taken ? "" : ": nothing focused took it"));
    }

    /** Presses the registered key mapping of this name for one tick; with a screen open, the key goes to the screen. */
    private void key(String name) {
        KeyMapping mapping = keyMappings.stream().filter(k -> k.getName().equals(name)).findFirst().orElse(null);
        if (mapping == null) {
            System.out.println("[client] no key mapping \"" + name + "\"; registered: "
                    + keyMappings.stream().map(KeyMapping::getName).toList());
        } else if (minecraft.screen != null) {
            minecraft.screen.keyPressed(mapping.getKey().getValue(), 0, 0);
            System.out.println("[client] pressed " + name + " on the open screen");
        } else {
            mapping.setDown(true);
            pressedKey = mapping;
            System.out.println("[client] pressed " + name);
        }
    }

    /** Clicks (presses and releases the left button on the middle of) the open screen's widget showing this text. */
    private void click(String text) {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("[client] no screen is open");
            return;
        }
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage().getString().equalsIgnoreCase(text)) {
                if (!widget.active || !widget.visible) {
                    System.out.println("[client] \"" + text + "\" is not active");
                    return;
                }
                double x = widget.getX() + widget.getWidth() / 2.0;
                double y = widget.getY() + widget.getHeight() / 2.0;
                screen.mouseClicked(x, y, 0);
                screen.mouseReleased(x, y, 0);
                System.out.println("[client] clicked \"" + widget.getMessage().getString() + "\"");
                return;
            }
        }
        System.out.println("[client] the screen has no button \"" + text + "\"");
    }
}
