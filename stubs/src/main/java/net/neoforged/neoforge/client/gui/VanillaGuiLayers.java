// Stand-in for NeoForge's VanillaGuiLayers: the names of vanilla's GUI layers, in drawing order.
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    /**
     * Only seven vanilla layers are named here; NeoForge's class names many more, such as the
     * health and food bars.
     */
    public static final ResourceLocation CAMERA_OVERLAYS = id("camera_overlays");
    public static final ResourceLocation CROSSHAIR = id("crosshair");
    public static final ResourceLocation HOTBAR = id("hotbar");
    public static final ResourceLocation EFFECTS = id("effects");
    public static final ResourceLocation BOSS_OVERLAY = id("boss_overlay");
    public static final ResourceLocation CHAT = id("chat");
    public static final ResourceLocation DEBUG_OVERLAY = id("debug_overlay");

    /** Every vanilla layer, bottom first. */
    public static final List<ResourceLocation> ORDER =
            List.of(CAMERA_OVERLAYS, CROSSHAIR, HOTBAR, EFFECTS, BOSS_OVERLAY, CHAT, DEBUG_OVERLAY);

    private VanillaGuiLayers() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }
}
