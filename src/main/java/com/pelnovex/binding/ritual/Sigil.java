package com.pelnovex.binding.ritual;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/** The twelve sigils that can be laid into a ring. */
public enum Sigil {
    /**
     * The declaration order fixes each ordinal, which sets the glyph code point and the byIndex
     * value. It is also the pool that sigilsFor shuffles, so reordering changes every world's
     * rings.
     */
    EYE, MAW, VEIN, SPIRAL, CROWN, HAND, TEAR, KNOT,
    THORN, MOON, HOLLOW, KEY;

    /** The font holding the sigil glyphs. */
    public static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("binding", "sigils");

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String nameKey() {
        return "sigil.binding." + id();
    }

    public Component displayName() {
        return Component.translatable(nameKey());
    }

    /** The block texture of this sigil. */
    public ResourceLocation texture() {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/block/sigil/" + id() + ".png");
    }

    /** The sigil as a coloured private-use glyph in the sigil font, showing its name on hover. */
    public MutableComponent glyph() {
        // The code point is U+E000 plus the ordinal: EYE is U+E000 and KEY is U+E00B. The sigil
        // font has to map that range.
        return Component.literal(String.valueOf((char) (0xE000 + ordinal())))
                .withStyle(style -> style.withFont(FONT)
                        .withColor(0xD0283A)
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, displayName())));
    }

    /** Null for an index outside the sigils. */
    @Nullable
    public static Sigil byIndex(int index) {
        Sigil[] all = values();
        // An index out of range gives null rather than an exception.
        return index >= 0 && index < all.length ? all[index] : null;
    }
}
