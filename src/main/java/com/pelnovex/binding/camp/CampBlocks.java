/*
 * Registers the three cult altar blocks, one for each Cult value, each with its own properties and
 * a light level read from the block's ACTIVE state. It then registers a block item under each
 * block's name and one block entity type that all three share. The block entity supplier calls
 * get() on the three altar holders, so it relies on blocks being registered first. altar(cult)
 * maps a cult back to its registered block and, like the holders, works only after registration.
 */
package com.pelnovex.binding.camp;

import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/** Deferred registrations for the cult altars, their items and their block entity. */
public final class CampBlocks {
	/**
	 * Holds only static registrations and is never instantiated.
	 */
	private CampBlocks() {}

	private static final int LIGHT_LIT = 11;
	private static final int LIGHT_UNLIT = 5;
	/**
	 * Used as the explosion resistance, the second argument of strength, for the watchful and
	 * drowned altars.
	 */
	private static final int ALTAR_DURABILITY = 6;

	/**
	 * The watchful altar gives light 11 when ACTIVE is true and 4 when it is false.
	 */
	public static final DeferredBlock<CultAltarBlock> WATCHFUL_ALTAR = ModBlocks.BLOCKS.register("watchful_altar", () -> new CultAltarBlock(Cult.WATCHFUL, BlockBehaviour.Properties.of()
			.mapColor(MapColor.COLOR_BLACK).instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
			.strength(3.5f, ALTAR_DURABILITY).sound(SoundType.POLISHED_DEEPSLATE).noOcclusion()
			.lightLevel(state -> state.getValue(CultAltarBlock.ACTIVE) ? LIGHT_LIT : 4)));

	public static final DeferredBlock<CultAltarBlock> DROWNED_ALTAR = ModBlocks.BLOCKS.register("drowned_altar", () -> new CultAltarBlock(Cult.DROWNED, BlockBehaviour.Properties.of()
			.mapColor(MapColor.COLOR_CYAN).instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
			.strength(2.0f, ALTAR_DURABILITY).sound(SoundType.STONE).noOcclusion()
			.lightLevel(state -> state.getValue(CultAltarBlock.ACTIVE) ? LIGHT_LIT : LIGHT_UNLIT)));

	/**
	 * Lit light is LIGHT_LIT - 1, so 10, and unlit is 2. The single-argument strength sets both
	 * hardness and resistance to 2.5, and unlike the other two altars this one omits
	 * requiresCorrectToolForDrops.
	 */
	public static final DeferredBlock<CultAltarBlock> FLESH_WED_ALTAR = ModBlocks.BLOCKS.register("flesh_wed_altar", () -> new CultAltarBlock(Cult.FLESH_WED, BlockBehaviour.Properties.of()
			.mapColor(MapColor.PODZOL).instrument(NoteBlockInstrument.BASS).strength(2.5f).sound(SoundType.WOOD)
			.noOcclusion().ignitedByLava()
			.lightLevel(state -> state.getValue(CultAltarBlock.ACTIVE) ? LIGHT_LIT - 1 : 2)));

	/**
	 * Each item reuses its block's registry name, so the item and block ids match.
	 */
	public static final DeferredItem<BlockItem> WATCHFUL_ALTAR_ITEM = ModItems.ITEMS.registerSimpleBlockItem("watchful_altar", WATCHFUL_ALTAR, new Item.Properties().rarity(Rarity.UNCOMMON));
	public static final DeferredItem<BlockItem> DROWNED_ALTAR_ITEM = ModItems.ITEMS.registerSimpleBlockItem("drowned_altar", DROWNED_ALTAR, new Item.Properties().rarity(Rarity.UNCOMMON));
	public static final DeferredItem<BlockItem> FLESH_WED_ALTAR_ITEM = ModItems.ITEMS.registerSimpleBlockItem("flesh_wed_altar", FLESH_WED_ALTAR, new Item.Properties().rarity(Rarity.UNCOMMON));

	/**
	 * Listing all three altars as valid blocks lets CultAltarBlockEntity attach to any of them.
	 * The supplier resolves each altar holder, so it can only run after the blocks are registered.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CultAltarBlockEntity>> ALTAR_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("cult_altar", () -> BlockEntityType.Builder
			.of(CultAltarBlockEntity::new, WATCHFUL_ALTAR.get(), DROWNED_ALTAR.get(), FLESH_WED_ALTAR.get())
			.build(null));

	/**
	 * The switch has no default, so it compiles only while it covers every Cult constant. Calling
	 * it before registration fails in get().
	 */
	public static Block altar(Cult cult) {
		return switch (cult) {
			case WATCHFUL -> WATCHFUL_ALTAR.get();
			case DROWNED -> DROWNED_ALTAR.get();
			case FLESH_WED -> FLESH_WED_ALTAR.get();
		};
	}

	/** Classloads the class so its deferred registrations are queued before the registries fire. */
	static void init() {}
}
