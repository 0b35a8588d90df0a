/*
 * Registers the Great Bell's block, its block entity type and its block item through the mod's
 * deferred registers, all under the name "great_bell". The entity type and the item call
 * GREAT_BELL.get() inside their suppliers, so the block must be registered by the time those
 * suppliers run. Calling init() only makes the class load, which runs these static registrations.
 */
package com.pelnovex.binding.unwoken.well;

import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Blocks of the Well of the Unwoken: the Great Bell, its block entity and its item.
 */
public final class WellBlocks {
    /**
     * Holds only static registrations and is never instantiated.
     */
    private WellBlocks() {}

    /** It cannot be broken, pushed, or exploded, and nothing spawns on it. */
    public static final DeferredBlock<GreatBellBlock> GREAT_BELL =
        ModBlocks.BLOCKS.register("great_bell", () -> new GreatBellBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.GOLD)
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.ANVIL)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((state, level, pos, type) -> false)));

    /**
     * The type is tied to the Great Bell alone and is built with a null data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GreatBellBlockEntity>> GREAT_BELL_ENTITY =
        ModBlockEntities.BLOCK_ENTITIES.register("great_bell", () -> BlockEntityType.Builder
                .of(GreatBellBlockEntity::new, GREAT_BELL.get()).build(null));

    /**
     * The item places the Great Bell, shows epic rarity and stacks to one.
     */
    public static final DeferredItem<BlockItem> GREAT_BELL_ITEM =
        ModItems.ITEMS.register("great_bell", () -> new BlockItem(GREAT_BELL.get(),
                new Item.Properties().rarity(Rarity.EPIC).stacksTo(1)));

    /**
     * Empty on purpose: calling it forces the static fields above to be initialised.
     */
    public static void init() {}
}
