/*
 * Lists nine gear sets in ladder order, each with an id, a tier, a chat colour, four armour
 * suppliers and a blade supplier. The suppliers are stored, not resolved, so items are fetched
 * only when pieces, icon or blade is called. Declaration order fixes rank, so adding or moving a
 * constant renumbers every set after it. byId maps a stored id string back to its constant.
 */
package com.pelnovex.binding.ladder;

import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.spoils.SpoilsItems;
import com.pelnovex.binding.viscera.gear.GearItems;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;

/** Gear sets in ladder order, each four armour pieces and a blade, grouped
 *  into tiers. */
public enum Ladder {
    /**
     * Constants are grouped by tier: two OVERWORLD, three REALM, then four OLD_ONE, giving ranks 1
     * (SIGILITE) through 9 (FIRSTDARK).
     */
    SIGILITE("sigilite", Tier.OVERWORLD, ChatFormatting.RED,
            () -> ModItems.SIGILITE_HELMET.get(), () -> ModItems.SIGILITE_CHESTPLATE.get(),
            () -> ModItems.SIGILITE_LEGGINGS.get(), () -> ModItems.SIGILITE_BOOTS.get(), () -> ModItems.SIGILITE_SWORD.get()),
    CLOUD_RESIN("cloud_resin", Tier.OVERWORLD, ChatFormatting.AQUA,
            () -> ModItems.CLOUD_RESIN_HELMET.get(), () -> ModItems.CLOUD_RESIN_CHESTPLATE.get(),
            () -> ModItems.CLOUD_RESIN_LEGGINGS.get(), () -> ModItems.CLOUD_RESIN_BOOTS.get(), () -> ModItems.CLOUD_RESIN_SWORD.get()),
    ICHORITE("ichorite", Tier.REALM, ChatFormatting.GOLD,
            () -> ModItems.ICHORITE_HELMET.get(), () -> ModItems.ICHORITE_CHESTPLATE.get(),
            () -> ModItems.ICHORITE_LEGGINGS.get(), () -> ModItems.ICHORITE_BOOTS.get(), () -> ModItems.ICHORITE_SWORD.get()),
    CRUORITE("cruorite", Tier.REALM, ChatFormatting.DARK_RED,
            () -> GearItems.CRUORITE_HELMET.get(), () -> GearItems.CRUORITE_CHESTPLATE.get(),
            () -> GearItems.CRUORITE_LEGGINGS.get(), () -> GearItems.CRUORITE_BOOTS.get(), () -> GearItems.CRUORITE_SWORD.get()),
    MAW_HIDE("maw_hide", Tier.REALM, ChatFormatting.DARK_GREEN,
            () -> ModItems.MAW_HIDE_HELMET.get(), () -> ModItems.MAW_HIDE_CHESTPLATE.get(),
            () -> ModItems.MAW_HIDE_LEGGINGS.get(), () -> ModItems.MAW_HIDE_BOOTS.get(), () -> ModItems.MAW_FANG_SWORD.get()),
    IRISGLASS("irisglass", Tier.OLD_ONE, ChatFormatting.GOLD,
            () -> SpoilsItems.IRISGLASS_HELMET.get(), () -> SpoilsItems.IRISGLASS_CHESTPLATE.get(),
            () -> SpoilsItems.IRISGLASS_LEGGINGS.get(), () -> SpoilsItems.IRISGLASS_BOOTS.get(), () -> SpoilsItems.SECOND_HAND.get()),
    FATHOM("fathom", Tier.OLD_ONE, ChatFormatting.DARK_AQUA,
            () -> SpoilsItems.FATHOM_HELMET.get(), () -> SpoilsItems.FATHOM_CHESTPLATE.get(),
            () -> SpoilsItems.FATHOM_LEGGINGS.get(), () -> SpoilsItems.FATHOM_BOOTS.get(), () -> SpoilsItems.PLUMMET.get()),
    HEARTSTRING("heartstring", Tier.OLD_ONE, ChatFormatting.RED,
            () -> SpoilsItems.HEARTSTRING_HELMET.get(), () -> SpoilsItems.HEARTSTRING_CHESTPLATE.get(),
            () -> SpoilsItems.HEARTSTRING_LEGGINGS.get(), () -> SpoilsItems.HEARTSTRING_BOOTS.get(), () -> SpoilsItems.TITHE.get()),
    FIRSTDARK("firstdark", Tier.OLD_ONE, ChatFormatting.DARK_PURPLE,
            () -> SpoilsItems.FIRSTDARK_HELMET.get(), () -> SpoilsItems.FIRSTDARK_CHESTPLATE.get(),
            () -> SpoilsItems.FIRSTDARK_LEGGINGS.get(), () -> SpoilsItems.FIRSTDARK_BOOTS.get(), () -> SpoilsItems.SLUMBER.get());

    /**
     * Tier constants follow the same order in which the sets climb the ladder.
     */
    public enum Tier { OVERWORLD, REALM, OLD_ONE }

    private final String id;
    private final Tier tier;
    private final ChatFormatting colour;
    /**
     * The order is helmet, chestplate, leggings, boots; icon depends on the chestplate being at
     * index 1.
     */
    private final List<Supplier<Item>> pieces;
    private final Supplier<Item> blade;

    Ladder(String id, Tier tier, ChatFormatting colour,
           Supplier<Item> helmet, Supplier<Item> chestplate, Supplier<Item> leggings, Supplier<Item> boots,
           Supplier<Item> blade) {
        this.id = id;
        this.tier = tier;
        this.colour = colour;
        // List.of gives a fixed list and throws on a null element, so a null supplier would fail
        // when the enum is initialised.
        this.pieces = List.of(helmet, chestplate, leggings, boots);
        this.blade = blade;
    }

    public String id() { return id; }

    /** 1-based position on the ladder. */
    public int rank() { return ordinal() + 1; }

    public Tier tier() { return tier; }

    public ChatFormatting colour() { return colour; }

    /**
     * Resolves every supplier on each call and returns a new unmodifiable list in helmet-to-boots
     * order.
     */
    public List<Item> pieces() {
        return pieces.stream().map(Supplier::get).toList();
    }

    public Item icon() { return pieces.get(1).get(); /* chestplate */ }

    public Item blade() { return blade.get(); }

    /**
     * Example: FATHOM gives "codex.binding.ladder.fathom".
     */
    public String codexKey() { return "codex.binding.ladder." + id; }

    @Nullable
    public static Ladder byId(String id) {
        // A linear scan over all nine constants; an unknown or null id matches none and returns
        // null.
        for (Ladder l : values())
            if (l.id.equals(id)) return l;
        return null;
    }
}
