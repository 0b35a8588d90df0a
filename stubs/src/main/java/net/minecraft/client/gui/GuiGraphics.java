// Stand-in for the host's GuiGraphics: records the text, fills, images, items and tooltips it is asked to draw.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private final List<ResourceLocation> images = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private final List<String> tooltip = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public GuiGraphics(Minecraft minecraft) {
        this(minecraft, MultiBufferSource.immediate(new ByteBufferBuilder(1536)));
    }

    /** A piece of text drawn, where it stands on screen and in which colour. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    /** An item drawn, where it stands on screen. */
    public record DrawnItem(ItemStack stack, int x, int y) {
    }

    /** A rectangle filled, and its colour. */
    public record Fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public List<DrawnText> drawnTexts() {
        return texts;
    }

    public List<Fill> fills() {
        return fills;
    }

    public List<ResourceLocation> images() {
        return images;
    }

    public List<DrawnItem> items() {
        return items;
    }

    public List<String> tooltip() {
        return tooltip;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void setColor(float red, float green, float blue, float alpha) {
        // The colour is stored to be read back; the host hands it to the shader colour.
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public float[] getColor() {
        return color;
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        scissors.push(new int[]{minX, minY, maxX, maxY});
    }

    public void disableScissor() {
        // Nothing changes in rendering, and an empty stack gives null here, whereas the host
        // throws on scissor stack underflow.
        scissors.poll();
    }

    public boolean containsPointInScissor(int x, int y) {
        int[] s = scissors.peek();
        return s == null || x >= s[0] && x < s[2] && y >= s[1] && y < s[3];
    }

    public void hLine(int minX, int maxX, int y, int color) {
        fill(Math.min(minX, maxX), y, Math.max(minX, maxX) + 1, y + 1, color);
    }

    public void vLine(int x, int minY, int maxY, int color) {
        fill(x, Math.min(minY, maxY) + 1, x + 1, Math.max(minY, maxY), color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fill(minX, minY, maxX, maxY, 0, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
        // Only the rectangle and colour are recorded; z is dropped and nothing is drawn, where the
        // host fills the area into its GUI buffer.
        fills.add(new Fill(Math.min(minX, maxX), Math.min(minY, maxY), Math.max(minX, maxX), Math.max(minY, maxY), color));
    }

    public void fill(RenderType renderType, int minX, int minY, int maxX, int maxY, int color) {
        // The render type is ignored here.
        fill(minX, minY, maxX, maxY, 0, color);
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
        // Recorded as a flat fill in the start colour; the host blends from the first colour to
        // the second down the rectangle.
        fill(minX, minY, maxX, maxY, colorFrom);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        // The text and its pose-transformed position are recorded instead of drawn; the host
        // renders the glyphs, with a shadow when asked.
        texts.add(new DrawnText(text, onScreenX(x, y), onScreenY(x, y), color));
        return (int) x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
        texts.add(new DrawnText(FormattedCharSequence.toPlainString(text), onScreenX(x, y), onScreenY(x, y), color));
        return (int) x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getVisualOrderText(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        FormattedCharSequence seq = text.getVisualOrderText();
        drawString(font, seq, x - font.width(seq) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawWordWrap(Font font, net.minecraft.network.chat.FormattedText text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += 9;
        }
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        // Only the texture is recorded; position, UV and size are ignored, where the host draws
        // that part of the texture.
        images.add(texture);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        images.add(texture);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int texWidth, int texHeight) {
        images.add(texture);
    }

    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height,
                     int texWidth, int texHeight) {
        images.add(texture);
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
        images.add(sprite.contents().name());
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite,
                     float red, float green, float blue, float alpha) {
        images.add(sprite.contents().name());
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        images.add(sprite);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int blitOffset, int width, int height) {
        images.add(sprite);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        items.add(new DrawnItem(stack, onScreenX(x, y), onScreenY(x, y)));
    }

    public void renderItem(ItemStack stack, int x, int y, int seed) {
        items.add(new DrawnItem(stack, onScreenX(x, y), onScreenY(x, y)));
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        items.add(new DrawnItem(stack, onScreenX(x, y), onScreenY(x, y)));
    }

    /** Where a point drawn at (x, y) under the current pose stands on screen. */
    private int onScreenX(float x, float y) {
        return (int) Math.floor(pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f()).x());
    }

    private int onScreenY(float x, float y) {
        return (int) Math.floor(pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f()).y());
    }

    /**
     * Empty here; the host draws the stack count, durability bar and cooldown overlay.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        // Only the hover name is kept, replacing any earlier tooltip; the host draws the stack's
        // full tooltip at the mouse.
        tooltip.clear();
        tooltip.add(stack.getHoverName().getString());
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        tooltip.clear();
        tooltip.add(text.getString());
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
        // The image part is dropped here.
        renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        tooltip.clear();
        for (Component line : lines) {
            tooltip.add(line.getString());
        }
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        tooltip.clear();
        for (FormattedCharSequence line : lines) {
            tooltip.add(FormattedCharSequence.toPlainString(line));
        }
    }
}
