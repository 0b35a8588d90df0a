// Stand-in for the host's Gui: the in-game HUD, drawn as named layers in order, with its tick count and side bar heights.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final Minecraft minecraft;
    private final List<RegisterGuiLayersEvent.Layer> layers = new ArrayList<>();
    public int leftHeight = 39;
    public int rightHeight = 39;
    private int tickCount;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        layers.addAll(vanillaLayers());
    }

    /** The host's own layers, in drawing order, named as VanillaGuiLayers names them. */
    public List<RegisterGuiLayersEvent.Layer> vanillaLayers() {
        List<RegisterGuiLayersEvent.Layer> vanilla = new ArrayList<>();
        for (ResourceLocation name : VanillaGuiLayers.ORDER) {
            // Only the hotbar layer draws here, and only the item icons of the first nine slots;
            // every other layer has an empty body, where the host draws health, chat and the rest.
            LayeredDraw.Layer layer = name.equals(VanillaGuiLayers.HOTBAR) ? this::renderHotbar : (g, d) -> {
            };
            vanilla.add(new RegisterGuiLayersEvent.Layer(name, layer));
        }
        return vanilla;
    }

    /** Replaces the layers with the ordered list the layer registration event produced. */
    public void setLayers(List<RegisterGuiLayersEvent.Layer> ordered) {
        layers.clear();
        layers.addAll(ordered);
    }

    public List<RegisterGuiLayersEvent.Layer> getLayers() {
        return layers;
    }

    private void renderHotbar(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        Player player = minecraft.player;
        if (player == null) {
            return;
        }
        int x = guiGraphics.guiWidth() / 2 - 91;
        int y = guiGraphics.guiHeight() - 19;
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                guiGraphics.renderItem(stack, x + slot * 20 + 3, y);
            }
        }
    }

    /** Draws each layer, with the GUI events around the whole and around each layer. */
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (minecraft.options.hideGui) {
            return;
        }
        leftHeight = 39;
        rightHeight = 39;
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(guiGraphics, deltaTracker)).isCanceled()) {
            return;
        }
        guiGraphics.pose().pushPose();
        for (RegisterGuiLayersEvent.Layer layer : layers) {
            if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(guiGraphics, deltaTracker, layer.name(), layer.layer())).isCanceled()) {
                layer.layer().render(guiGraphics, deltaTracker);
                NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(guiGraphics, deltaTracker, layer.name(), layer.layer()));
            }
            guiGraphics.pose().translate(0.0F, 0.0F, LayeredDraw.Z_SEPARATION);
        }
        guiGraphics.pose().popPose();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(guiGraphics, deltaTracker));
    }

    public void tick(boolean paused) {
        if (!paused) {
            tickCount++;
        }
    }

    public int getGuiTicks() {
        return tickCount;
    }

    public Font getFont() {
        return minecraft.font;
    }
}
