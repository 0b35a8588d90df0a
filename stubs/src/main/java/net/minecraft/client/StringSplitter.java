// Stand-in for the host's StringSplitter: measures and wraps text with a width per character.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float stringWidth(String text) {
        float width = 0.0F;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            width += widthProvider.getWidth(cp, Style.EMPTY);
            i += Character.charCount(cp);
        }
        return width;
    }

    public float stringWidth(FormattedText text) {
        // Styles are dropped, so bold text measures as plain here; the host measures each part
        // with its own style.
        return stringWidth(text.getString());
    }

    /** The longest start of the text (in chars) that fits in the width. */
    public int plainIndexAtWidth(String text, int maxWidth) {
        float width = 0.0F;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            width += widthProvider.getWidth(cp, Style.EMPTY);
            if (width > maxWidth) {
                break;
            }
            i += Character.charCount(cp);
        }
        return i;
    }

    public String plainHeadByWidth(String text, int maxWidth) {
        return text.substring(0, plainIndexAtWidth(text, maxWidth));
    }

    public String plainTailByWidth(String text, int maxWidth) {
        float width = 0.0F;
        int i = text.length();
        while (i > 0) {
            int cp = text.codePointBefore(i);
            width += widthProvider.getWidth(cp, Style.EMPTY);
            if (width > maxWidth) {
                break;
            }
            i -= Character.charCount(cp);
        }
        return text.substring(i);
    }

    public FormattedText headByWidth(FormattedText text, int maxWidth, Style style) {
        return FormattedText.of(plainHeadByWidth(text.getString(), maxWidth), style);
    }

    /** Splits plain text into lines no wider than the width, breaking at spaces where it can. */
    public List<String> splitPlain(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (!rest.isEmpty() && stringWidth(rest) > maxWidth) {
                int cut = Math.max(1, plainIndexAtWidth(rest, maxWidth));
                int space = rest.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String line : splitPlain(text.getString(), maxWidth)) {
            // Each line takes the one given style; the host keeps each part's own style when it
            // splits.
            lines.add(FormattedText.of(line, style));
        }
        return lines;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }
}
