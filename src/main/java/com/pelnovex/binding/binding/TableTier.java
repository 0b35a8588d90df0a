package com.pelnovex.binding.binding;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The names, roman numerals and colours of the seven tiers of the binding
 * table. Index 0 of the lookup arrays is unused padding; tiers are clamped
 * to 1–7 before lookup.
 */
public final class TableTier {

    public static final int MIN = 1;

    /**
     * Both lookup arrays hold MAX + 1 entries, so raising MAX needs a new entry in each.
     */
    public static final int MAX = 7;

    /** The seventh and last tier, the Crowned Tier. */
    public static final int CROWNED = 7;

    private static final int[] COLORS = {0xB58CFF, 0xB58CFF, 0x5FD3FF, 0xE070FF, 0xFFB347, 0x6CE08A, 0xE0364C, 0xFFD447};

    private static final String[] NUMERALS = {"", "I", "II", "III", "IV", "V", "VI", "VII"};

    private TableTier() {
    }

    public static int clamp(int tier) {
        return Math.max(MIN, Math.min(MAX, tier));
    }

    /** Just the tier's own translated name. */
    public static MutableComponent name(int tier) {
        // The keys run from tier.binding.1 to tier.binding.7.
        return Component.translatable("tier.binding." + clamp(tier));
    }

    /** The roman numeral and the tier's name together. */
    public static MutableComponent fullName(int tier) {
        // The full key takes two arguments: the numeral string, then the name component.
        return Component.translatable("tier.binding.full", numeral(tier), name(tier));
    }

    /** The tier's roman numeral, e.g. "VII" for the seventh. */
    public static String numeral(int tier) {
        return NUMERALS[clamp(tier)];
    }

    public static int color(int tier) {
        return COLORS[clamp(tier)];
    }
}
