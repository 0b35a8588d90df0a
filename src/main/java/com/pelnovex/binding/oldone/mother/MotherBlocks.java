/*
 * Adds a stilled flesh block to the shared block register and a block item of the same name to the
 * shared item register, both held as deferred entries; the registrations run when this class is
 * first initialised.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.viscera.flesh.FleshSounds;
import com.pelnovex.binding.viscera.flesh.GlowBlock;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

public final class MotherBlocks {
    private MotherBlocks() {
    }

    public static final DeferredBlock<Block> STILLED_FLESH = ModBlocks.BLOCKS.register("stilled_flesh", () -> new GlowBlock(
            BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE).strength(1.2F)
                    .sound(FleshSounds.FLESH).lightLevel(VisceraBlocks.glow(0))));
    /**
     * The item takes the deferred block itself, so it need not be resolved at this point.
     */
    public static final DeferredItem<BlockItem> STILLED_FLESH_ITEM = ModItems.ITEMS.registerSimpleBlockItem("stilled_flesh", STILLED_FLESH);

    /**
     * Calling this empty method loads the class, which runs the field registrations above.
     */
    static void init() {
    }
}
