// Stand-in for the host's Font: a width per character, line height 9, splitting and cutting text by width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    private static final ResourceLocation FONT_TEXTURE = ResourceLocation.withDefaultNamespace("textures/font/ascii.png");
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter((cp, style) -> charWidth(cp, style));

    /** The advance of one character: its glyph plus one pixel of spacing (one more when bold). */
    static float charWidth(int cp, Style style) {
        // Widths come from this fixed table, not from loaded font resources as in the host;
        // unlisted printable characters measure 6, control characters 0.
        int w = switch (cp) {
            case ' ' -> 4;
            case '!', '\'', ',', '.', ':', ';', 'i', '|' -> 2;
            case '`', 'l' -> 3;
            case '"', '(', ')', '*', 'I', '[', ']', 't', '{', '}' -> 4;
            case '<', '>', 'f', 'k' -> 5;
            case '@', '~' -> 7;
            default -> cp < 32 ? 0 : 6;
        };
        return style != null && style.isBold() && w > 0 ? w + 1 : w;
    }

    public int width(String text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedText text) {
        float[] width = {0.0F};
        text.visit((style, s) -> {
            for (int i = 0; i < s.length(); ) {
                int cp = s.codePointAt(i);
                width[0] += charWidth(cp, style);
                i += Character.charCount(cp);
            }
            return java.util.Optional.empty();
        }, Style.EMPTY);
        return (int) Math.ceil(width[0]);
    }

    public int width(FormattedCharSequence text) {
        float[] width = {0.0F};
        text.accept((index, style, cp) -> {
            width[0] += charWidth(cp, style);
            return true;
        });
        return (int) Math.ceil(width[0]);
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        return tail ? splitter.plainTailByWidth(text, maxWidth) : splitter.plainHeadByWidth(text, maxWidth);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return splitter.headByWidth(text, maxWidth, Style.EMPTY);
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY)) {
            lines.add(FormattedCharSequence.of(line));
        }
        return lines;
    }

    /** Emits one quad per visible character into the text render type; returns the x after the text. */
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor, int packedLight) {
        // Display mode and background colour are ignored, no shadow copy is drawn, and every glyph
        // maps the whole font texture; the host draws the shadow, uses the mode's render type and
        // takes each glyph from its own place on the texture.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.text(FONT_TEXTURE));
        float[] cursor = {x};
        text.accept((index, style, cp) -> {
            float w = charWidth(cp, style);
            if (cp != ' ' && w > 0) {
                float x0 = cursor[0];
                float x1 = x0 + w - 1.0F;
                consumer.addVertex(pose, x0, y, 0.0F).setColor(color).setUv(0.0F, 0.0F).setLight(packedLight);
                consumer.addVertex(pose, x0, y + 8.0F, 0.0F).setColor(color).setUv(0.0F, 1.0F).setLight(packedLight);
                consumer.addVertex(pose, x1, y + 8.0F, 0.0F).setColor(color).setUv(1.0F, 1.0F).setLight(packedLight);
                consumer.addVertex(pose, x1, y, 0.0F).setColor(color).setUv(1.0F, 0.0F).setLight(packedLight);
            }
            cursor[0] += w;
            return true;
        });
        return (int) cursor[0] + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose, MultiBufferSource bufferSource,
                           DisplayMode displayMode, int backgroundColor, int packedLight) {
        return drawInBatch(FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, dropShadow, pose, bufferSource, displayMode,
                backgroundColor, packedLight);
    }

    public int drawInBatch(net.minecraft.network.chat.Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor, int packedLight) {
        return drawInBatch(text.getVisualOrderText(), x, y, color, dropShadow, pose, bufferSource, displayMode, backgroundColor,
                packedLight);
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return lineHeight * split(text, maxWidth).size();
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    public boolean isBidirectional() {
        // False regardless of language; the host answers from the selected language.
        return false;
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
