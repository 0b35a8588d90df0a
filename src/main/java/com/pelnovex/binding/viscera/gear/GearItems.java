/*
 * Declares every gear item as a DeferredItem built through item(), which hands the supplier to
 * ModItems.ITEMS and appends the holder to ALL. Static fields initialise in source order, so ALL
 * exists before the first item() call. Suppliers run only when the registry fires, so references
 * such as TIER and GearMaterials.CRUORITE_ARMOR only have to exist at class init, not resolve.
 * init() only triggers this class initialisation, which has to happen before the item register
 * event.
 */
package com.pelnovex.binding.viscera.gear;

import com.pelnovex.binding.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Every gear item: the cruorite kit and its armor, the marrowbone bow and crossbow, the
 * sinew fishing rod, the beating heart, the lymph, the materials, and the offal foods.
 */
public final class GearItems {

    private GearItems() {}

    /** Every holder registered here, in registration order. */
    static final List<DeferredItem<? extends Item>> ALL = new ArrayList<>();

    /**
     * Read during class init. CRUORITE_TIER is a plain static whose repair ingredient is a
     * supplier, so no item lookup happens yet; touching it also initialises GearMaterials, which
     * registers the armor material.
     */
    private static final Tier TIER = GearMaterials.CRUORITE_TIER;

    // Materials.

    public static final DeferredItem<Item> CRUORITE = item("cruorite", () ->
            new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));

    /**
     * Plain crafting materials with default properties, so they stack to 64 with common rarity.
     */
    public static final DeferredItem<Item> MARROWBONE = item("marrowbone", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SINEW = item("sinew", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> TOOTH = item("tooth", () -> new Item(new Item.Properties()));

    public static final DeferredItem<Item> BILE_SAC = item("bile_sac", () -> new Item(new Item.Properties()));

    public static final DeferredItem<LymphItem> LYMPH = item("lymph", () ->
            new LymphItem(new Item.Properties().stacksTo(16)));

    /** Always edible; grants regeneration and absorption, with a spell of nausea. */
    public static final DeferredItem<BeatingHeartItem> BEATING_HEART = item("beating_heart", () ->
            new BeatingHeartItem(new Item.Properties()
                    .rarity(Rarity.RARE)
                    .food(new FoodProperties.Builder()
                            .nutrition(4)
                            .saturationModifier(0.8f)
                            .alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 200, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 600, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.CONFUSION, 100, 0), 1.0f)
                            .build())));

    // Tools and armor — cruorite is diamond-grade.

    public static final DeferredItem<SwordItem> CRUORITE_SWORD = item("cruorite_sword", () ->
            new SwordItem(TIER, tool().attributes(SwordItem.createAttributes(TIER, 3, -2.4f))));

    /**
     * The floats are the attack damage and attack speed modifiers; the tier's 3.5 attack bonus is
     * added to the damage. The pickaxe gets 1.0 + 3.5 = 4.5 extra damage and -2.8 speed, and the
     * axe gets 5.0 + 3.5 = 8.5.
     */
    public static final DeferredItem<PickaxeItem> CRUORITE_PICKAXE = item("cruorite_pickaxe", () ->
            new PickaxeItem(TIER, tool().attributes(DiggerItem.createAttributes(TIER, 1.0f, -2.8f))));

    public static final DeferredItem<AxeItem> CRUORITE_AXE = item("cruorite_axe", () ->
            new AxeItem(TIER, tool().attributes(DiggerItem.createAttributes(TIER, 5.0f, -3.0f))));

    public static final DeferredItem<ShovelItem> CRUORITE_SHOVEL = item("cruorite_shovel", () ->
            new ShovelItem(TIER, tool().attributes(DiggerItem.createAttributes(TIER, 1.5f, -3.0f))));

    /**
     * -3.5 cancels the tier's 3.5 bonus, so the hoe adds 0 damage and keeps full attack speed.
     */
    public static final DeferredItem<HoeItem> CRUORITE_HOE = item("cruorite_hoe", () ->
            new HoeItem(TIER, tool().attributes(DiggerItem.createAttributes(TIER, -3.5f, 0.0f))));

    /**
     * Each piece passes its own slot type twice: once so the item knows its slot, and once so
     * armor() can size its durability.
     */
    public static final DeferredItem<CruoriteArmorItem> CRUORITE_HELMET = item("cruorite_helmet", () ->
            new CruoriteArmorItem(GearMaterials.CRUORITE_ARMOR, ArmorItem.Type.HELMET, armor(ArmorItem.Type.HELMET)));

    public static final DeferredItem<CruoriteArmorItem> CRUORITE_CHESTPLATE = item("cruorite_chestplate", () ->
            new CruoriteArmorItem(GearMaterials.CRUORITE_ARMOR, ArmorItem.Type.CHESTPLATE, armor(ArmorItem.Type.CHESTPLATE)));

    public static final DeferredItem<CruoriteArmorItem> CRUORITE_LEGGINGS = item("cruorite_leggings", () ->
            new CruoriteArmorItem(GearMaterials.CRUORITE_ARMOR, ArmorItem.Type.LEGGINGS, armor(ArmorItem.Type.LEGGINGS)));

    public static final DeferredItem<CruoriteArmorItem> CRUORITE_BOOTS = item("cruorite_boots", () ->
            new CruoriteArmorItem(GearMaterials.CRUORITE_ARMOR, ArmorItem.Type.BOOTS, armor(ArmorItem.Type.BOOTS)));

    // Ranged.

    public static final DeferredItem<MarrowboneBowItem> MARROWBONE_BOW = item("marrowbone_bow",
            () -> new MarrowboneBowItem(new Item.Properties()
                    .durability(560).rarity(Rarity.UNCOMMON)));

    public static final DeferredItem<MarrowboneCrossbowItem> MARROWBONE_CROSSBOW = item("marrowbone_crossbow",
            () -> new MarrowboneCrossbowItem(new Item.Properties()
                    .durability(620).rarity(Rarity.UNCOMMON)));

    // Fishing.

    public static final DeferredItem<SinewFishingRodItem> SINEW_FISHING_ROD = item("sinew_fishing_rod",
            () -> new SinewFishingRodItem(new Item.Properties().durability(256)));

    // Offal foods.

    public static final DeferredItem<Item> RAW_OFFAL = item("raw_offal", () ->
            new Item(new Item.Properties()
                    .food(new FoodProperties.Builder()
                            .nutrition(3)
                            .saturationModifier(0.3f)
                            .effect(() -> new MobEffectInstance(MobEffects.HUNGER, 600, 0), 0.3f)
                            .build())));

    public static final DeferredItem<Item> GRILLED_OFFAL = item("grilled_offal", () ->
            new Item(new Item.Properties()
                    .food(new FoodProperties.Builder()
                            .nutrition(7)
                            .saturationModifier(0.8f)
                            .build())));

    /** Eaten from a bowl, which is given back; grants resistance. */
    public static final DeferredItem<Item> MARROW_BROTH = item("marrow_broth", () ->
            new Item(new Item.Properties()
                    .stacksTo(1)
                    .food(new FoodProperties.Builder()
                            .nutrition(8)
                            .saturationModifier(0.7f)
                            .usingConvertsTo(Items.BOWL)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 0), 1.0f)
                            .build())));

    /**
     * alwaysEdible lets it be eaten on a full hunger bar; night vision lasts 1200 ticks (60 s) and
     * nausea 80 ticks (4 s) at 20 ticks per second.
     */
    public static final DeferredItem<Item> PICKLED_EYE = item("pickled_eye", () ->
            new Item(new Item.Properties()
                    .food(new FoodProperties.Builder()
                            .nutrition(2)
                            .saturationModifier(0.6f)
                            .alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.NIGHT_VISION, 1200, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.CONFUSION, 80, 0), 1.0f)
                            .build())));

    /** Forces class loading. */
    static void init() {
    }

    /**
     * Registers the supplier under the given path and records the holder in ALL. The item object
     * is only created later by the registry, so calling get() on the returned holder before
     * registration fails. A repeated id makes the register throw.
     */
    private static <I extends Item> DeferredItem<I> item(String id, Supplier<I> item) {
        DeferredItem<I> holder = ModItems.ITEMS.register(id, item);
        ALL.add(holder);
        return holder;
    }

    /**
     * Builds a fresh Properties on each call, so no two items share one mutable builder.
     */
    private static Item.Properties tool() {
        return new Item.Properties().rarity(Rarity.UNCOMMON);
    }

    /**
     * type.getDurability(35) scales the per-slot base durability by 35. The helmet base of 11
     * gives 385, and boots at 13 give 455.
     */
    private static Item.Properties armor(ArmorItem.Type type) {
        return new Item.Properties().rarity(Rarity.UNCOMMON).durability(type.getDurability(35));
    }
}
