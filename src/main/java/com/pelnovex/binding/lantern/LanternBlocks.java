package com.pelnovex.binding.lantern;

import com.pelnovex.binding.registry.ModBlocks;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;

/** The Lantern's own blocks. */
public final class LanternBlocks {
    private LanternBlocks() {}

    /**
     * An invisible, replaceable, unbreakable light without collision, giving off light at its
     * {@code LEVEL}.
     */
    public static final DeferredBlock<LanternLightBlock> LANTERN_LIGHT =
            ModBlocks.BLOCKS.register("lantern_light", () -> new LanternLightBlock(
                    BlockBehaviour.Properties.of()
                            .replaceable()
                            .noCollission()
                            .noOcclusion()
                            .strength(-1, 3600000.8F)
                            .mapColor(MapColor.NONE)
                            .pushReaction(PushReaction.DESTROY)
                            .lightLevel(state -> state.getValue(LanternLightBlock.LEVEL))));

    /** Loads the class so the block is registered. */
    static void init() {}
}
