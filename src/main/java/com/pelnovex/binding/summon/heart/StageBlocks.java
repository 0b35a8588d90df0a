/*
 * Registers the heart altar and rib blocks, their block items and their block entity types through
 * the shared deferred registers in ModBlocks, ModItems and ModBlockEntities. Each entry is built
 * by a supplier that the register calls later. The item and block entity suppliers call get() on
 * the block holders, so they rely on the block registry having filled first. init() only has to be
 * called to load this class, which runs every registration in its static fields, and it loads
 * StageSounds the same way.
 */
package com.pelnovex.binding.summon.heart;

import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.viscera.flesh.FleshSounds;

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

public final class StageBlocks {

    private StageBlocks() { }

    /**
     * Strength is hardness 3.5 and blast resistance 9.0, and PushReaction.BLOCK stops pistons from
     * moving the altar.
     */
    public static final DeferredBlock<HeartAltarBlock> HEART_ALTAR = ModBlocks.BLOCKS.register(
            "heart_altar",
            () -> new HeartAltarBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(3.5F, 9.0F)
                    .sound(FleshSounds.FLESH)
                    .noOcclusion()
                    // 10 while lit, 4 otherwise.
                    .lightLevel(state -> state.getValue(HeartAltarBlock.LIT) ? 10 : 4)
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * Same pattern as the altar, but softer at hardness 2.5 and resistance 6.0, with the vanilla
     * bone block sounds.
     */
    public static final DeferredBlock<RibBlock> RIB = ModBlocks.BLOCKS.register(
            "rib",
            () -> new RibBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND)
                    .instrument(NoteBlockInstrument.XYLOPHONE)
                    .requiresCorrectToolForDrops()
                    .strength(2.5F, 6.0F)
                    .sound(SoundType.BONE_BLOCK)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * Registered under the same "heart_altar" id as the block, so the item places the altar and
     * drops as it.
     */
    public static final DeferredItem<BlockItem> HEART_ALTAR_ITEM = ModItems.ITEMS.registerSimpleBlockItem(
            "heart_altar", HEART_ALTAR, new Item.Properties().rarity(Rarity.RARE));

    /**
     * RIB.get() runs inside the supplier, so the rib block is only looked up once registration
     * actually builds the item.
     */
    public static final DeferredItem<DoubleHighBlockItem> RIB_ITEM = ModItems.ITEMS.register(
            "rib",
            () -> new DoubleHighBlockItem(RIB.get(), new Item.Properties().rarity(Rarity.UNCOMMON)));

    /**
     * The builder is tied to the altar block, so only that block can carry this entity type;
     * build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HeartAltarBlockEntity>> HEART_ALTAR_ENTITY =
            ModBlockEntities.BLOCK_ENTITIES.register("heart_altar",
                    () -> BlockEntityType.Builder.of(HeartAltarBlockEntity::new, HEART_ALTAR.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RibBlockEntity>> RIB_ENTITY =
            ModBlockEntities.BLOCK_ENTITIES.register("rib",
                    () -> BlockEntityType.Builder.of(RibBlockEntity::new, RIB.get()).build(null));

    public static void init() {
        // The call does nothing itself; invoking a static method forces StageSounds to initialise,
        // which registers its sounds.
        StageSounds.init();
    }
}
