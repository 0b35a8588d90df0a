/*
 * Registers the single block of the sky kin, an invisible light, into the shared block register.
 */
package com.pelnovex.binding.backofsky.kin;

import com.pelnovex.binding.registry.ModBlocks;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;

public final class SkyKinBlocks {
    private SkyKinBlocks() {}

    // Unbreakable, collision-less light source whose brightness is its LEVEL property.
    public static final DeferredBlock<EmberLightBlock> EMBER_LIGHT = ModBlocks.BLOCKS.register("ember_light", () ->
            new EmberLightBlock(BlockBehaviour.Properties.of()
                    .replaceable().noCollission().noOcclusion().noLootTable()
                    .strength(-1.0F, 3600000.8F)
                    .mapColor(MapColor.NONE)
                    .pushReaction(PushReaction.DESTROY)
                    .lightLevel(state -> state.getValue(EmberLightBlock.LEVEL))));

    /**
     * Empty on purpose: calling it loads the class, which runs the static registration above
     * before the register fires.
     */
    static void init() {}
}
