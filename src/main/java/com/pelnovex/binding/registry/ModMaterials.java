/*
 * Defines four gear materials, each made of a tool Tier and an armor material. The tiers are plain
 * static objects, while the armor materials are queued in a deferred register under the binding
 * namespace and built only when that register fires. Both halves name their repair item through a
 * supplier, so the ModItems holders are read only when a repair item is checked, not while this
 * class initializes. The tier numbers and armor numbers of a material are set separately, so
 * changing one does not change the other.
 */
package com.pelnovex.binding.registry;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.SimpleTier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMaterials {
    /**
     * Declared before the holders below because static fields initialize in source order; if it
     * moved lower it would still be null when the first register call runs. Its entries exist only
     * once this register is attached to the mod event bus, and registering after that event has
     * fired throws.
     */
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "binding");

    // ===== Sigilite =====
    public static final Tier SIGILITE_TIER = new SimpleTier(
            BlockTags.INCORRECT_FOR_DIAMOND_TOOL, // same mining level as diamond
            1900,  // durability
            8.5F,  // speed
            3.5F,  // attack damage bonus
            14,    // enchantability
            () -> Ingredient.of(ModItems.SIGILITE.get())
    );

    /**
     * Reading the value from this holder before armor materials are registered fails, so armor
     * items must read it lazily. A full player set gives 3+6+8+3 = 20 defense.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SIGILITE_ARMOR =
            ARMOR_MATERIALS.register("sigilite", () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                        map.put(ArmorItem.Type.BOOTS, 3);
                        map.put(ArmorItem.Type.LEGGINGS, 6);
                        map.put(ArmorItem.Type.CHESTPLATE, 8);
                        map.put(ArmorItem.Type.HELMET, 3);
                        // BODY is the slot type used by body armor items rather than the four
                        // player slots, and filling it gives all five types an entry in the map.
                        map.put(ArmorItem.Type.BODY, 11);
                    }),
                    15, // enchantability
                    SoundEvents.ARMOR_EQUIP_DIAMOND,
                    () -> Ingredient.of(ModItems.SIGILITE.get()),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("binding", "sigilite"))),
                    2.5F, // toughness
                    0.05F // knockback resistance
            ));

    // ===== Ichorite =====
    public static final Tier ICHORITE_TIER = new SimpleTier(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL, // same mining level as netherite
            2100,  // durability
            9.0F,  // speed
            4.0F,  // attack damage bonus
            16,    // enchantability
            () -> Ingredient.of(ModItems.ICHORITE_SHARD.get())
    );

    /**
     * Toughness and knockback resistance apply per worn piece, so a full set gives 4 × 3.0 = 12
     * toughness and 4 × 0.1 = 0.4 knockback resistance. Sigilite gives 2.5 and 0.05 per piece,
     * which is 10 and 0.2 in total. Defense points match sigilite exactly.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ICHORITE_ARMOR =
            ARMOR_MATERIALS.register("ichorite", () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                        map.put(ArmorItem.Type.BOOTS, 3);
                        map.put(ArmorItem.Type.LEGGINGS, 6);
                        map.put(ArmorItem.Type.CHESTPLATE, 8);
                        map.put(ArmorItem.Type.HELMET, 3);
                        map.put(ArmorItem.Type.BODY, 11);
                    }),
                    16, // enchantability
                    SoundEvents.ARMOR_EQUIP_NETHERITE,
                    () -> Ingredient.of(ModItems.ICHORITE_SHARD.get()),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("binding", "ichorite"))),
                    3.0F, // toughness
                    0.1F  // knockback resistance
            ));

    // ===== The Maw material (tougher than netherite) =====
    public static final Tier MAW_FANG_TIER = new SimpleTier(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            2400,  // tougher than netherite (2031)
            9.5F,  // faster than netherite (9.0)
            4.5F,  // harder hitting than netherite (4.0)
            15,
            () -> Ingredient.of(ModItems.MAW_FANG.get())
    );

    /**
     * Each slot is one point above the other materials, so a full player set gives 4+7+9+4 = 24
     * defense instead of 20. Knockback resistance of 0.2 per piece adds up to 0.8 over four
     * pieces.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MAW_HIDE_ARMOR =
            ARMOR_MATERIALS.register("maw_hide", () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                        map.put(ArmorItem.Type.BOOTS, 4);
                        map.put(ArmorItem.Type.LEGGINGS, 7);
                        map.put(ArmorItem.Type.CHESTPLATE, 9);
                        map.put(ArmorItem.Type.HELMET, 4);
                        map.put(ArmorItem.Type.BODY, 13);
                    }),
                    15,
                    SoundEvents.ARMOR_EQUIP_LEATHER,
                    () -> Ingredient.of(ModItems.MAW_HIDE.get()),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("binding", "maw_hide"))),
                    4.5F, // more toughness than netherite (3.0)
                    0.2F  // more knockback resistance
            ));

    // ===== Cloud Resin (uses the elytra sound) =====
    public static final Tier CLOUD_RESIN_TIER = new SimpleTier(
            BlockTags.INCORRECT_FOR_DIAMOND_TOOL, // same mining level as diamond
            1750,  // durability
            9.0F,  // speed
            3.0F,  // attack damage bonus
            18,    // enchantability
            () -> Ingredient.of(ModItems.CLOUD_RESIN.get())
    );

    /**
     * Defense matches sigilite, but with 0.0 knockback resistance a full set adds none. Its
     * enchantability of 18 is the highest of the four armor materials here.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> CLOUD_RESIN_ARMOR =
            ARMOR_MATERIALS.register("cloud_resin", () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                        map.put(ArmorItem.Type.BOOTS, 3);
                        map.put(ArmorItem.Type.LEGGINGS, 6);
                        map.put(ArmorItem.Type.CHESTPLATE, 8);
                        map.put(ArmorItem.Type.HELMET, 3);
                        map.put(ArmorItem.Type.BODY, 11);
                    }),
                    18,
                    SoundEvents.ARMOR_EQUIP_ELYTRA,   // elytra equip sound
                    () -> Ingredient.of(ModItems.CLOUD_RESIN.get()),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("binding", "cloud_resin"))),
                    2.5F, // toughness
                    0.0F  // no knockback resistance
            ));
}
