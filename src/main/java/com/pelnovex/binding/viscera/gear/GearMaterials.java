/*
 * Defines the cruorite tool tier as a plain SimpleTier and registers the cruorite armor material
 * through ModMaterials.ARMOR_MATERIALS. Both repair ingredients are suppliers that call
 * GearItems.CRUORITE.get() only when asked, so building them during class init never looks up the
 * item before it is registered. init() exists so that registration runs when the class loads.
 */
package com.pelnovex.binding.viscera.gear;

import com.pelnovex.binding.registry.ModMaterials;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.SimpleTier;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The cruorite kit: a diamond-grade tool material and an armor material, both repaired
 * with {@link GearItems#CRUORITE}. The repair ingredients are suppliers, resolved lazily.
 */
public final class GearMaterials {

    private GearMaterials() {}

    /** Diamond-grade tool tier. */
    public static final Tier CRUORITE_TIER = new SimpleTier(
            BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 1900, 8.5f, 3.5f, 15,
            () -> Ingredient.of(GearItems.CRUORITE.get()));

    /** Toughness 2.5, knockback resistance 0.05, repairable with cruorite. */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> CRUORITE_ARMOR =
            ModMaterials.ARMOR_MATERIALS.register("cruorite", () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), slots -> {
                        // Armor points per slot: 3 + 6 + 8 + 3 gives 20 for a full worn set. BODY
                        // (11) is the value for the body slot used by animal armor.
                        slots.put(ArmorItem.Type.BOOTS, 3);
                        slots.put(ArmorItem.Type.LEGGINGS, 6);
                        slots.put(ArmorItem.Type.CHESTPLATE, 8);
                        slots.put(ArmorItem.Type.HELMET, 3);
                        slots.put(ArmorItem.Type.BODY, 11);
                    }),
                    15,
                    SoundEvents.ARMOR_EQUIP_DIAMOND,
                    () -> Ingredient.of(GearItems.CRUORITE.get()),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("binding", "cruorite"))),
                    2.5f, 0.05f));

    /** Forces class loading. */
    static void init() {
    }
}
