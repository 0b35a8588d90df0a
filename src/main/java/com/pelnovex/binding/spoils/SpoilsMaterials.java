/*
 * Holds the stats of the four spoils and builds a tool tier and an armour material from them for
 * each one. The four tiers are plain SimpleTier objects, created when the class loads. The armour
 * materials are registered in ModMaterials.ARMOR_MATERIALS as deferred holders, and each one's
 * supplier calls armour() only when the registry fills. Repair ingredients are wrapped in
 * suppliers, so the items are looked up only when an ingredient is asked for. Calling init() loads
 * the class, which runs every static register call.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.registry.ModMaterials;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.SimpleTier;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The tool tiers and armour materials of the four spoils.
 */
public final class SpoilsMaterials {

	/**
	 * Defense points of each piece; all four materials share them, because armour() fills its
	 * per-type map from these constants rather than from its parameters.
	 */
	public static final int HELMET_ARMOUR = 5;
	public static final int CHESTPLATE_ARMOUR = 11;
	public static final int LEGGINGS_ARMOUR = 9;
	public static final int BOOTS_ARMOUR = 5;

	/**
	 * Defense for ArmorItem.Type.BODY, the fifth slot type; every material maps it too.
	 */
	public static final int BODY_ARMOUR = 15;

	public static final int IRISGLASS_WEAR = 58;
	public static final int FATHOM_WEAR = 62;
	public static final int HEARTSTRING_WEAR = 60;
	public static final int FIRSTDARK_WEAR = 66;

	/**
	 * Each material passes its own toughness to armour(), so one can change without touching the
	 * others, though all four are 5 now.
	 */
	public static final float IRISGLASS_TOUGHNESS = 5f;
	public static final float FATHOM_TOUGHNESS = 5f;
	public static final float HEARTSTRING_TOUGHNESS = 5f;
	public static final float FIRSTDARK_TOUGHNESS = 5f;

	/** The lightest of the four. */
	public static final float IRISGLASS_KNOCKBACK = 0.15f;

	/**
	 * Knockback resistance handed to armour(); at 0.3, fathom's is the largest of the four.
	 */
	public static final float FATHOM_KNOCKBACK = 0.3f;

	public static final float HEARTSTRING_KNOCKBACK = 0.2f;

	public static final float FIRSTDARK_KNOCKBACK = 0.25f;

	/**
	 * Durability of each tier, passed as the uses argument of SimpleTier.
	 */
	public static final int IRISGLASS_USES = 3000;
	public static final int FATHOM_USES = 3120;
	public static final int HEARTSTRING_USES = 2880;

	public static final int FIRSTDARK_USES = 3600;
	/**
	 * Shared by the firstdark tier and armour material; the other spoils pass their matching
	 * literals instead (20, 16, 18).
	 */
	public static final int FIRSTDARK_ENCHANTABILITY = 20;

	/** The attack damage bonus shared by every spoil tier. */
	public static final float BLADE_DAMAGE = 6f;

	/**
	 * Only static members; never instantiated.
	 */
	private SpoilsMaterials() {
	}

	/**
	 * SimpleTier arguments in order: the incorrect-for-drops block tag (netherite's), uses, mining
	 * speed 10.0, attack damage bonus, enchantability 20, and a repair ingredient supplier.
	 */
	public static final Tier IRISGLASS_TIER = new SimpleTier(
		BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
		IRISGLASS_USES, 10.0f, BLADE_DAMAGE, 20,
		() -> Ingredient.of(SpoilsItems.IRISGLASS_SHARD.get()));

	public static final Tier FATHOM_TIER = new SimpleTier(
		BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
		FATHOM_USES, 9.0f, BLADE_DAMAGE, 16,
		() -> Ingredient.of(SpoilsItems.FATHOM_LENS.get()));

	public static final Tier HEARTSTRING_TIER = new SimpleTier(
		BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
		HEARTSTRING_USES, 9.5f, BLADE_DAMAGE, 18,
		() -> Ingredient.of(SpoilsItems.HEARTSTRING.get()));

	/**
	 * Repairs with whatever SpoilsItems.firstdark() returns, called lazily like the other
	 * suppliers.
	 */
	public static final Tier FIRSTDARK_TIER = new SimpleTier(
		BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
		FIRSTDARK_USES, 10.0f, BLADE_DAMAGE, FIRSTDARK_ENCHANTABILITY,
		() -> Ingredient.of(SpoilsItems.firstdark()));

	/**
	 * Registered under the id "irisglass"; the supplier reads the equip sound holder and builds
	 * the material when the registry resolves it.
	 */
	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> IRISGLASS = ModMaterials.ARMOR_MATERIALS.register(
		"irisglass",
		() -> armour(20, SpoilsSounds.IRISGLASS_EQUIP,
			() -> Ingredient.of(SpoilsItems.IRISGLASS_SHARD.get()),
			"irisglass", IRISGLASS_TOUGHNESS, IRISGLASS_KNOCKBACK));

	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> FATHOM = ModMaterials.ARMOR_MATERIALS.register(
		"fathom",
		() -> armour(16, SpoilsSounds.FATHOM_EQUIP,
			() -> Ingredient.of(SpoilsItems.FATHOM_LENS.get()),
			"fathom", FATHOM_TOUGHNESS, FATHOM_KNOCKBACK));

	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> HEARTSTRING = ModMaterials.ARMOR_MATERIALS.register(
		"heartstring",
		() -> armour(18, SpoilsSounds.HEARTSTRING_EQUIP,
			() -> Ingredient.of(SpoilsItems.HEARTSTRING.get()),
			"heartstring", HEARTSTRING_TOUGHNESS, HEARTSTRING_KNOCKBACK));

	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> FIRSTDARK = ModMaterials.ARMOR_MATERIALS.register(
		"firstdark",
		() -> armour(FIRSTDARK_ENCHANTABILITY, FirstdarkSounds.EQUIP,
			() -> Ingredient.of(SpoilsItems.firstdark()),
			"firstdark", FIRSTDARK_TOUGHNESS, FIRSTDARK_KNOCKBACK));

	/**
	 * Builds a spoil armour material with the shared defense values.
	 *
	 * @param toughness the armour toughness of each piece.
	 * @param knockback the knockback resistance of each piece.
	 */
	private static ArmorMaterial armour(int enchantability,
		Holder<SoundEvent> equipSound, Supplier<Ingredient> repair, String layer,
		float toughness, float knockback) {
		// Util.make creates the EnumMap, fills it through the consumer and returns it, so every
		// piece type, BODY included, gets a defense value.
		return new ArmorMaterial(Util.make(new EnumMap<>(ArmorItem.Type.class), byType -> {
			byType.put(ArmorItem.Type.BOOTS, BOOTS_ARMOUR);
			byType.put(ArmorItem.Type.LEGGINGS, LEGGINGS_ARMOUR);
			byType.put(ArmorItem.Type.CHESTPLATE, CHESTPLATE_ARMOUR);
			byType.put(ArmorItem.Type.HELMET, HELMET_ARMOUR);
			byType.put(ArmorItem.Type.BODY, BODY_ARMOUR);
		}), enchantability, equipSound, repair,
			List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("binding", layer))),
			toughness, knockback);
	}

	/** Loads this class, which builds the materials above. */
	static void init() {
	}
}
