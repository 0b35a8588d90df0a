package com.pelnovex.binding.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Resource keys for Binding's custom dimensions. */
public final class ModDimensions {

    /**
     * This class holds only constants and is never instantiated. Each dimension key and its
     * effects id share a binding path, such as binding:viscera, but they are separate values. The
     * key names the level and the effects id names its client-side rendering effects, so renaming
     * one does not rename the other.
     */
    private ModDimensions() {
    }

    /** The End of Times dimension. */
    public static final ResourceKey<Level> END_OF_TIMES = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("binding", "end_of_times"));

    /** Dimension-effects id of the End of Times. */
    public static final ResourceLocation END_OF_TIMES_EFFECTS = ResourceLocation.fromNamespaceAndPath("binding", "end_of_times");

    /** The eldritch deep dimension. */
    public static final ResourceKey<Level> ELDRITCH_DEEP = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("binding", "eldritch_deep"));

    /** Dimension-effects id of the eldritch deep. */
    public static final ResourceLocation ELDRITCH_DEEP_EFFECTS = ResourceLocation.fromNamespaceAndPath("binding", "eldritch_deep");

    /** Surface height of the eldritch deep. */
    public static final int DEEP_SURFACE_Y = 64;

    /** The viscera dimension. */
    public static final ResourceKey<Level> VISCERA = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("binding", "viscera"));

    /** Dimension-effects id of the viscera. */
    public static final ResourceLocation VISCERA_EFFECTS = ResourceLocation.fromNamespaceAndPath("binding", "viscera");

    /** Height of the viscera dimension. */
    public static final int VISCERA_HEIGHT = 192;

    /** Bile level of the viscera. */
    public static final int VISCERA_BILE_Y = 40;
}
