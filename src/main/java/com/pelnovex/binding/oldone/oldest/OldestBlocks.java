/*
 * Registers two blocks with their block entity types, and a block item for the first, through the
 * mod's shared deferred registers. The fields only reach those registers when the class loads,
 * which is what init is for. Each block entity type looks up its block with get() inside its
 * supplier, so it relies on the blocks having been registered before the block entity types are
 * built.
 */
package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.BlockItem;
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

public final class OldestBlocks {
    private OldestBlocks() {
    }

    /**
     * A blast resistance of 1200, matching obsidian, together with PushReaction.BLOCK means
     * ordinary explosions and pistons cannot remove or move it; its light is 12 whatever the
     * state, and the flute is what a note block placed on it plays.
     */
    public static final DeferredBlock<PipeKeysBlock> PIPE_KEYS = ModBlocks.BLOCKS.register("pipe_keys",
            () -> new PipeKeysBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_WHITE)
                    .instrument(NoteBlockInstrument.FLUTE)
                    .strength(3.0F, 1200.0F)
                    .sound(SoundType.BONE_BLOCK)
                    .noOcclusion()
                    .lightLevel(state -> 12)
                    .pushReaction(PushReaction.BLOCK)));

    public static final DeferredItem<BlockItem> PIPE_KEYS_ITEM = ModItems.ITEMS.registerSimpleBlockItem(
            "pipe_keys", PIPE_KEYS, new Item.Properties().rarity(Rarity.UNCOMMON));

    /**
     * Bound to the pipe keys block only; build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PipeKeysBlockEntity>> PIPE_KEYS_ENTITY =
            ModBlockEntities.BLOCK_ENTITIES.register("pipe_keys",
                    () -> BlockEntityType.Builder.of(PipeKeysBlockEntity::new, PIPE_KEYS.get()).build(null));

    /**
     * Light follows CHARGE: 5 at charge 0 and 7 at charge 1, with each step adding 2.
     */
    public static final DeferredBlock<SleepBellBlock> SLEEP_BELL = ModBlocks.BLOCKS.register("sleep_bell",
            () -> new SleepBellBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD)
                    .strength(5.0F, 1200.0F)
                    .sound(SoundType.ANVIL)
                    .noOcclusion()
                    // the more charge it holds, the brighter it glows
                    .lightLevel(state -> 5 + 2 * state.getValue(SleepBellBlock.CHARGE))
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * Bound to the sleep bell block only, built the same way as the pipe keys type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SleepBellBlockEntity>> SLEEP_BELL_ENTITY =
            ModBlockEntities.BLOCK_ENTITIES.register("sleep_bell",
                    () -> BlockEntityType.Builder.of(SleepBellBlockEntity::new, SLEEP_BELL.get()).build(null));

    static void init() {
        // loads the class so the registrations above run
    }
}
