package com.pelnovex.binding.summon;

import com.pelnovex.binding.ritual.Sigil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Text forms for sequences of sigils, and conversion to and from their
 * ordinals.
 */
public final class SigilText {

    /** How many sigils a row holds. */
    private static final int PER_ROW = 4;

    private SigilText() {}

    /**
     * The sigils as indented rows of {@link #PER_ROW}, each written as glyph
     * and name, with a separator after every sigil but the last.
     */
    public static List<MutableComponent> rows(Sigil[] sigils) {
        List<MutableComponent> rows = new ArrayList<>();
        // Rows are the length divided by four, rounded up. Nine sigils give rows of 4, 4 and 1,
        // and an empty array gives no rows.
        for (int row = 0; row * PER_ROW < sigils.length; row++) {
            MutableComponent line = Component.literal("  ");
            for (int i = row * PER_ROW; i < Math.min(sigils.length, row * PER_ROW + PER_ROW); i++) {
                line.append(sigils[i].glyph())
                        .append(Component.literal(" "))
                        .append(sigils[i].displayName().copy().withStyle(ChatFormatting.WHITE));
                // The test is against the whole sequence, not the row, so a full row ends with a
                // separator that leads into the next.
                if (i < sigils.length - 1) {
                    line.append(Component.literal(" › ").withStyle(ChatFormatting.DARK_GRAY));
                }
            }
            rows.add(line);
        }
        return rows;
    }

    /** Just the glyphs, separated by spaces. */
    public static MutableComponent glyphs(Sigil[] sigils) {
        // An empty array gives an empty component.
        MutableComponent line = Component.empty();
        for (int i = 0; i < sigils.length; i++) {
            if (i > 0) {
                line.append(Component.literal(" "));
            }
            line.append(sigils[i].glyph());
        }
        return line;
    }

    /**
     * Back from {@link #toOrdinals}.
     *
     * @return null when the list is null or empty, or holds an ordinal that
     *     names no sigil.
     */
    @Nullable
    public static Sigil[] fromOrdinals(@Nullable List<Integer> ordinals) {
        // Empty input gives null rather than an empty array, the same as a bad ordinal.
        if (ordinals == null || ordinals.isEmpty()) {
            return null;
        }
        Sigil[] sigils = new Sigil[ordinals.size()];
        for (int i = 0; i < sigils.length; i++) {
            sigils[i] = Sigil.byIndex(ordinals.get(i));
            // One unknown ordinal rejects the whole list; no partial array is returned.
            if (sigils[i] == null) {
                return null;
            }
        }
        return sigils;
    }

    /** The sigils' ordinals, as an unmodifiable list. */
    public static List<Integer> toOrdinals(Sigil[] sigils) {
        List<Integer> ordinals = new ArrayList<>(sigils.length);
        for (Sigil sigil : sigils) {
            ordinals.add(sigil.ordinal());
        }
        // The copy is unmodifiable, so later changes to the working list cannot leak out.
        return List.copyOf(ordinals);
    }
}
