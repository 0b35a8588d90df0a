/*
 * Registers the heart idol as three linked pieces: the block, a plain block item that places it,
 * and a block entity type bound to that block. Each holder is filled in lazily when its deferred
 * register fires. The block entity supplier looks up the block holder, so the block has to be
 * registered before the block entity types are.
 */
package com.pelnovex.binding.fleshtier;

import com.pelnovex.binding.block.AltarPartBlock;
import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.viscera.flesh.FleshSounds;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class FleshBlocks {
	private FleshBlocks() {}

	/**
	 * Light follows 1 + 2 × charge, plus 1 while active. At charge 4 an inactive idol gives 9 and
	 * an active one gives 10. Hardness is 5 and blast resistance is 1200.
	 */
	public static final DeferredBlock<HeartIdolBlock> HEART_IDOL = ModBlocks.BLOCKS.register("heart_idol",
			() -> new HeartIdolBlock(BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_RED)
					.instrument(NoteBlockInstrument.BASEDRUM)
					.requiresCorrectToolForDrops()
					.sound(FleshSounds.FLESH)
					.noOcclusion()
					// Charge brightens it; an active idol adds one more level
					.lightLevel(state -> 1 + state.getValue(HeartIdolBlock.CHARGE) * 2
							+ (state.getValue(AltarPartBlock.ACTIVE) ? 1 : 0))
					.strength(5f, 1200f)));

	public static final DeferredItem<BlockItem> HEART_IDOL_ITEM = ModItems.ITEMS.registerSimpleBlockItem("heart_idol",
			HEART_IDOL, new Item.Properties().rarity(Rarity.RARE));

	/**
	 * HEART_IDOL.get() is only called when this supplier runs, which is after the block registry
	 * has been filled.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HeartIdolBlockEntity>> HEART_IDOL_ENTITY =
			ModBlockEntities.BLOCK_ENTITIES.register("heart_idol", () -> BlockEntityType.Builder
					.of(HeartIdolBlockEntity::new, HEART_IDOL.get()).build(null));

	static void init() {} // forces class loading so the static registrations run
}
