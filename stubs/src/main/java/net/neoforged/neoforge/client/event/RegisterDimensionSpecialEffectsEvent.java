// Stand-in for NeoForge's RegisterDimensionSpecialEffectsEvent: collects the sky and fog effects of dimension types.
package net.neoforged.neoforge.client.event;

import java.util.Map;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterDimensionSpecialEffectsEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, DimensionSpecialEffects> effects;

    /** Registrations go into {@code effects} (the client's map of effects by dimension type effects id). */
    public RegisterDimensionSpecialEffectsEvent(Map<ResourceLocation, DimensionSpecialEffects> effects) {
        this.effects = effects;
    }

    public void register(ResourceLocation dimensionEffects, DimensionSpecialEffects effect) {
        effects.put(dimensionEffects, effect);
    }
}
