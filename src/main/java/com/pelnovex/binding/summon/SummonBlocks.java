package com.pelnovex.binding.summon;

import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The blocks that make up the ritual circle's higher tiers, with their items
 * and block entity.
 */
public final class SummonBlocks {

    /**
     * This class is never instantiated. Its statics are added to the deferred registers when the
     * class loads, which init() triggers. Each supplier runs only when its registry fires.
     */
    private SummonBlocks() {}

    /** A candle-skull, a piece of the bone tier. Lit while {@link RitualCircle#ACTIVE}. */
    public static final DeferredBlock<CandleSkullBlock> CANDLE_SKULL =
            ModBlocks.BLOCKS.register(
                    "candle_skull",
                    () -> new CandleSkullBlock(
                            BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.SAND)
                                    .instrument(NoteBlockInstrument.SKELETON)
                                    .strength(1.0F)
                                    .sound(SoundType.BONE_BLOCK)
                                    .noOcclusion()
                                    .lightLevel(state -> state.getValue(RitualCircle.ACTIVE) ? 10 : 0)
                                    // Broken when pushed by a piston.
                                    .pushReaction(PushReaction.DESTROY)));

    /** A void obelisk, a piece of the void tier. Dimly lit while {@link RitualCircle#ACTIVE}. */
    public static final DeferredBlock<VoidObeliskBlock> VOID_OBELISK =
            ModBlocks.BLOCKS.register(
                    "void_obelisk",
                    () -> new VoidObeliskBlock(
                            BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.COLOR_BLACK)
                                    .instrument(NoteBlockInstrument.BASEDRUM)
                                    .requiresCorrectToolForDrops()
                                    .strength(4.0F, 12.0F)
                                    .sound(SoundType.POLISHED_DEEPSLATE)
                                    .noOcclusion()
                                    .lightLevel(state -> state.getValue(RitualCircle.ACTIVE) ? 4 : 0)
                                    // Pistons cannot move it.
                                    .pushReaction(PushReaction.BLOCK)));

    /**
     * The item takes the block's name, "candle_skull", so block and item share one id. The
     * uncommon rarity only colours the item's name.
     */
    public static final DeferredItem<BlockItem> CANDLE_SKULL_ITEM = ModItems.ITEMS.registerSimpleBlockItem(
            "candle_skull", CANDLE_SKULL, new Item.Properties().rarity(Rarity.UNCOMMON));

    /** The obelisk is two blocks high, so it needs the two-high item class. */
    public static final DeferredItem<DoubleHighBlockItem> VOID_OBELISK_ITEM = ModItems.ITEMS.register(
            "void_obelisk",
            () -> new DoubleHighBlockItem(VOID_OBELISK.get(), new Item.Properties().rarity(Rarity.RARE)));

    /**
     * This type is valid only on VOID_OBELISK; the candle-skull has no block entity. The supplier
     * calls VOID_OBELISK.get(), which works because blocks register before block entity types. The
     * null given to build means no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VoidObeliskBlockEntity>> VOID_OBELISK_ENTITY =
            ModBlockEntities.BLOCK_ENTITIES.register(
                    "void_obelisk",
                    () -> BlockEntityType.Builder.of(VoidObeliskBlockEntity::new, VOID_OBELISK.get())
                            .build(null));

    /** Touches the statics above so that they are registered. */
    static void init() {}
}
