package com.pelnovex.binding.registry;

import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.WoodType;

/**
 * Custom wood types, each paired with a {@link BlockSetType}.
 */
public final class ModWoodTypes {
    /**
     * Holds constants only. CLOUD is registered with WoodType when this class first loads.
     */
    private ModWoodTypes() {}

    /** Cloud wood, using the oak block set. */
    public static final WoodType CLOUD = WoodType.register(
            new WoodType("binding:cloud", BlockSetType.OAK));
}
