package com.pelnovex.binding.spoils;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

/**
 * The four spoils, each with its id, colour, armour material and item.
 */
public enum Spoil {
    /**
     * Each constant holds suppliers rather than values, so SpoilsMaterials and SpoilsItems are not
     * read until material() or item() is called.
     */
    IRISGLASS("irisglass", ChatFormatting.GOLD, () -> SpoilsMaterials.IRISGLASS, () -> SpoilsItems.IRISGLASS_SHARD.get()),
    FATHOM("fathom", ChatFormatting.DARK_AQUA, () -> SpoilsMaterials.FATHOM, () -> SpoilsItems.FATHOM_LENS.get()),
    HEARTSTRING("heartstring", ChatFormatting.RED, () -> SpoilsMaterials.HEARTSTRING, () -> SpoilsItems.HEARTSTRING.get()),
    FIRSTDARK("firstdark", ChatFormatting.DARK_PURPLE, () -> SpoilsMaterials.FIRSTDARK, SpoilsItems::firstdark);

    private final String id;
    private final ChatFormatting colour;
    private final Supplier<Holder<ArmorMaterial>> material;
    private final Supplier<Item> item;

    Spoil(final String id, final ChatFormatting colour,
          final Supplier<Holder<ArmorMaterial>> material, final Supplier<Item> item) {
        this.id = id;
        this.colour = colour;
        this.material = material;
        this.item = item;
    }

    public String id() {
        return id;
    }

    public ChatFormatting colour() {
        return colour;
    }

    /**
     * The supplier is evaluated on every call. Nothing is cached.
     */
    public Holder<ArmorMaterial> material() {
        return material.get();
    }

    /**
     * This resolves the item anew on each call, like material().
     */
    public Item item() {
        return item.get();
    }
}
