package com.pelnovex.binding.binding.client;

import com.pelnovex.binding.binding.Binding;

import java.util.Random;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/**
 * How a binding the player cannot read yet is shown: a scramble of letters in
 * the rune font and a seal icon. The scramble is stable per binding id.
 */
public final class Sealed {
    private Sealed() {}

    public static final ResourceLocation RUNES = ResourceLocation.withDefaultNamespace("alt");

    /** The seal texture drawn for a sealed binding. */
    public static final ResourceLocation SEAL =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/gui/sealed_binding.png");

    /** A stable scramble of letters, seeded by the binding's id, in the rune font. */
    public static MutableComponent runes(Binding binding) {
        // The seed depends only on the id's hash, so the same hash always yields the same word.
        Random random = new Random(binding.id().hashCode() * -7046029254386353131L + 20973);
        // The word is 5 to 11 characters long.
        int length = 5 + random.nextInt(7);
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Spaces fall only from the fourth character to the third from last, never twice in a
            // row, with a 1 in 6 chance. The first three and last two characters are always
            // letters.
            if (i > 2 && i < length - 2 && random.nextInt(6) == 0
                    && word.charAt(word.length() - 1) != ' ') {
                word.append(' ');
            } else {
                word.append((char) ('a' + random.nextInt(26)));
            }
        }
        // The scramble uses only lowercase letters, drawn in the rune font.
        return Component.literal(word.toString()).withStyle((UnaryOperator<Style>) style -> style.withFont(RUNES));
    }

    /** Draws the seal texture at the given position and size. */
    public static void seal(GuiGraphics graphics, int x, int y, int size) {
        // The whole 16x16 texture is drawn scaled to size by size.
        graphics.blit(SEAL, x, y, size, size, 0, 0, 16, 16, 16, 16);
    }
}
