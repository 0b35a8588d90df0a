/*
 * Registers four Crown part blocks, each a CrownPartBlock of one Kind, plus a block item for each,
 * through the mod's deferred registers. Block properties are built inside suppliers, so they are
 * created only when the block register runs them, and each item is tied to its block holder rather
 * than to a built block. Every part's light level is read from the block state's ACTIVE property,
 * so changing that property alone changes the glow.
 */
package com.pelnovex.binding.binding.crown;

import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.viscera.flesh.FleshSounds;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * <h2>The Crown parts</h2>
 *
 * <p>{@link CrownPartBlock} registered in four kinds: the Crownstone and the three
 * spires Irisglass, Fathom and Heartstring. Every part gives more light while it is
 * Active.
 */
public final class CrownBlocks {

    /**
     * Holds only static registry entries, so it is never instantiated.
     */
    private CrownBlocks() {
    }

    /** The Crownstone; light 6 while Active, none otherwise. */
    public static final DeferredBlock<CrownPartBlock> CROWNSTONE = ModBlocks.BLOCKS.register("crownstone",
            () -> new CrownPartBlock(CrownPartBlock.Kind.CROWNSTONE,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.TERRACOTTA_BLACK)
                            .instrument(NoteBlockInstrument.BASEDRUM)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.POLISHED_DEEPSLATE)
                            .lightLevel(state -> state.getValue(CrownPartBlock.ACTIVE) ? 6 : 0)
                            .strength(5.0F, 1200.0F)));

    /** The Irisglass Spire. */
    public static final DeferredBlock<CrownPartBlock> IRISGLASS_SPIRE = ModBlocks.BLOCKS.register("irisglass_spire",
            () -> new CrownPartBlock(CrownPartBlock.Kind.IRISGLASS,
                    spire(MapColor.GOLD, SoundType.AMETHYST_CLUSTER)));

    /** The Fathom Spire. */
    public static final DeferredBlock<CrownPartBlock> FATHOM_SPIRE = ModBlocks.BLOCKS.register("fathom_spire",
            () -> new CrownPartBlock(CrownPartBlock.Kind.FATHOM,
                    spire(MapColor.COLOR_CYAN, SoundType.DEEPSLATE_BRICKS)));

    /** The Heartstring Spire. */
    public static final DeferredBlock<CrownPartBlock> HEARTSTRING_SPIRE = ModBlocks.BLOCKS.register("heartstring_spire",
            () -> new CrownPartBlock(CrownPartBlock.Kind.HEARTSTRING,
                    spire(MapColor.COLOR_RED, FleshSounds.FLESH)));

    /** The block items of the four Crown parts. */
    public static final DeferredItem<BlockItem> CROWNSTONE_ITEM = ModItems.ITEMS.registerSimpleBlockItem(
            "crownstone",
            CROWNSTONE,
            new Item.Properties().rarity(Rarity.RARE));
    /**
     * Spire items are Epic and fire resistant, unlike the Rare Crownstone item, so dropped spires
     * are not destroyed by fire or lava.
     */
    public static final DeferredItem<BlockItem> IRISGLASS_SPIRE_ITEM = ModItems.ITEMS.registerSimpleBlockItem(
            "irisglass_spire",
            IRISGLASS_SPIRE,
            new Item.Properties().rarity(Rarity.EPIC).fireResistant());
    public static final DeferredItem<BlockItem> FATHOM_SPIRE_ITEM = ModItems.ITEMS.registerSimpleBlockItem(
            "fathom_spire",
            FATHOM_SPIRE,
            new Item.Properties().rarity(Rarity.EPIC).fireResistant());
    public static final DeferredItem<BlockItem> HEARTSTRING_SPIRE_ITEM = ModItems.ITEMS.registerSimpleBlockItem(
            "heartstring_spire",
            HEARTSTRING_SPIRE,
            new Item.Properties().rarity(Rarity.EPIC).fireResistant());

    /** Shared spire properties: light 14 while Active, 5 otherwise. */
    private static BlockBehaviour.Properties spire(MapColor colour, SoundType sound) {
        // Builds a new Properties object on each call, so no two spires share a builder. Unlike
        // the Crownstone, spires skip occlusion and always give some light: 5 when inactive and 14
        // when active, against the Crownstone's 0 and 6. Hardness 6 makes them a little slower to
        // mine than the Crownstone's 5, with the same blast resistance of 1200.
        return BlockBehaviour.Properties.of()
                .mapColor(colour)
                .instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops()
                .sound(sound)
                .noOcclusion()
                .lightLevel(state -> state.getValue(CrownPartBlock.ACTIVE) ? 14 : 5)
                .strength(6.0F, 1200.0F);
    }

    /**
     * Has no body; calling it loads the class, and loading runs the static initialisers that add
     * these blocks and items to the deferred registers.
     */
    public static void init() {
    }
}
