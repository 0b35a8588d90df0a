// Stand-in for NeoForge's RegisterGuiLayersEvent: orders the GUI layers, vanilla's and the mod's, from bottom to top.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /** One named layer. */
    public record Layer(ResourceLocation name, LayeredDraw.Layer layer) {
    }

    private final List<Layer> layers;

    /** Starts from the given layers (vanilla's, in drawing order). */
    public RegisterGuiLayersEvent(List<Layer> initial) {
        this.layers = new ArrayList<>(initial);
    }

    private int indexOf(ResourceLocation name) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).name().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No GUI layer named " + name);
    }

    private void check(ResourceLocation id) {
        for (Layer l : layers) {
            if (l.name().equals(id)) {
                throw new IllegalArgumentException("GUI layer " + id + " is registered twice");
            }
        }
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(0, new Layer(id, layer));
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(new Layer(id, layer));
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(indexOf(other), new Layer(id, layer));
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(indexOf(other) + 1, new Layer(id, layer));
    }

    /** The layers in drawing order, bottom first. */
    public List<Layer> getLayers() {
        return Collections.unmodifiableList(layers);
    }
}
