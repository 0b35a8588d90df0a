/*
 * Draws one structure in a recipe-viewer widget as a stack of horizontal slices, one slice at a
 * time, with clickable arrows to step between them. The constructor samples the at lookup over a
 * size-by-size square around the origin for y from -1 to 3. It keeps a slice only if the slice has
 * any item or is at y 0, and it marks cells whose item differs from the before lookup. layers,
 * cells and fresh are parallel lists indexed by shown; drawWidget, getTooltip, arrowAt and label
 * all read the slice at shown, and only handleInput changes it. Drawing and mouse positions are
 * relative to the widget's corner.
 */
package com.pelnovex.binding.compat.jei;

import com.mojang.blaze3d.platform.InputConstants;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.ritual.Sigil;
import com.pelnovex.binding.summon.RitualCircle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.inputs.IJeiUserInput;
import mezz.jei.api.gui.widgets.IRecipeWidget;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a structure layer by layer, with arrows to switch between layers. Parts added by this tier
 * are outlined as new.
 */
final class StructureDiagram implements IRecipeWidget, IJeiInputHandler {
    /** Colour of the label and of enabled arrows. */
    private static final int LABEL = 0xFF3F3F3F;

    /**
     * ARROW_HOVER colours an enabled arrow under the cursor; ARROW_OFF is a translucent black for
     * an arrow with no slice in its direction.
     */
    private static final int ARROW_HOVER = 0xFF9A1424;
    private static final int ARROW_OFF = 0x50000000;

    /** Outline for parts added by this tier. */
    private static final int NEW = 0xFFB3801A;

    private final String layerKey;

    /**
     * Height of the label strip above the grid; top is either this value or 0.
     */
    private static final int LABEL_H = 12;

    private final int x;
    private final int y;
    private final int width;
    private final int size;
    /**
     * Side of one cell in pixels, including a one-pixel gap at the right and bottom that is left
     * unfilled.
     */
    private final int cell;
    private final int top;

    /**
     * Holds the y values of the kept slices, bottom first; cells and fresh hold the matching grids
     * at the same index.
     */
    private final List<Integer> layers = new ArrayList<>();
    private final List<ItemStack[]> cells = new ArrayList<>();

    /** Per layer, per cell: whether the part there is new in this tier. */
    private final List<boolean[]> fresh = new ArrayList<>();

    /**
     * Stays -1 only while the constructor has not yet picked a slice to open on.
     */
    private int shown = -1;

    StructureDiagram(int x, int y, int width, int size, Function<BlockPos, ItemStack> at,
                     Function<BlockPos, ItemStack> before) {
        // open is Integer.MIN_VALUE, which never equals a sampled y, so this opens on the first
        // slice with new parts. Cells are limited so that size cells fit within 65 pixels.
        this(x, y, width, size, at, before, true, "codex.binding.layer.", Integer.MIN_VALUE, 65);
    }

    StructureDiagram(int x, int y, int width, int size, Function<BlockPos, ItemStack> at,
                     Function<BlockPos, ItemStack> before, boolean labelled) {
        this(x, y, width, size, at, before, labelled, "codex.binding.layer.", Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    StructureDiagram(int x, int y, int width, int size, Function<BlockPos, ItemStack> at,
                     String layerKey, int open) {
        // at is passed as both lookups, so no cell is ever fresh. The diagram opens on the layer
        // open, or on the first slice if open is not among the kept slices.
        this(x, y, width, size, at, at, true, layerKey, open, Integer.MAX_VALUE);
    }

    private StructureDiagram(int x, int y, int width, int size, Function<BlockPos, ItemStack> at,
                             Function<BlockPos, ItemStack> before, boolean labelled, String layerKey,
                             int open, int maxSide) {
        this.layerKey = layerKey;
        this.x = x;
        this.y = y;
        this.width = width;
        this.size = size;
        this.top = labelled ? LABEL_H : 0;
        // Larger grids get smaller cells, and the whole grid is kept within maxSide pixels.
        this.cell = Math.min(size >= 7 ? 9 : size == 5 ? 13 : 17, maxSide / size);

        int half = size / 2;
        for (int layer = -1; layer <= 3; layer++) {
            ItemStack[] slots = new ItemStack[size * size];
            boolean[] fresh = new boolean[size * size];
            // y 0 is kept even when empty, so layers is never empty and shown = 0 always names a
            // slice.
            boolean any = layer == 0;
            boolean worked = false;
            for (int dz = -half; dz <= half; dz++) {
                for (int dx = -half; dx <= half; dx++) {
                    BlockPos at0 = new BlockPos(dx, layer, dz);
                    ItemStack stack = at.apply(at0);
                    // Cells are stored row-major with z as the row. For size 3 (half 1), dx -1, dz
                    // -1 is index 0, the origin is index 4, and dx 1, dz 1 is index 8.
                    int index = (dz + half) * size + dx + half;
                    slots[index] = stack;
                    // A cell is new when it holds an item and before has a different item, or
                    // none, at that spot.
                    fresh[index] = !stack.isEmpty() && !ItemStack.isSameItem(stack, before.apply(at0));
                    any |= !stack.isEmpty();
                    worked |= fresh[index];
                }
            }
            if (any) {
                // Open on the first layer with new parts, or on the requested layer.
                if ((worked || layer == open) && shown < 0) {
                    shown = layers.size();
                }
                layers.add(layer);
                cells.add(slots);
                this.fresh.add(fresh);
            }
        }
        // If no kept slice had new parts or matched open, the first slice is shown.
        this.shown = Math.max(0, shown);
    }

    int height() {
        // For example, a labelled 7-wide grid with 9-pixel cells is 12 + 63 = 75 pixels tall.
        return top + size * cell;
    }

    /** The most height the diagram takes up. */
    static int maxHeight() {
        // 77 equals a labelled 5-wide grid of 13-pixel cells: 12 + 5 × 13.
        return 77;
    }

    @Override
    public ScreenPosition getPosition() {
        return new ScreenPosition(x, y);
    }

    /** The area this widget covers. */
    public ScreenRectangle getScreenRectangle() {
        return new ScreenRectangle(x, y, width, height());
    }

    /** Same area as {@code getScreenRectangle}. */
    @Override
    public ScreenRectangle getArea() {
        return getScreenRectangle();
    }

    @Override
    public void drawWidget(GuiGraphics g, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;

        // The label and arrows are drawn only for labelled diagrams, and the arrows only when
        // there is more than one slice.
        if (top > 0) {
            Component label = label();
            int labelWidth = font.width(label);
            int labelX = (width - labelWidth) / 2;
            g.drawString(font, label, labelX, 1, LABEL, false);

            if (layers.size() > 1) {
                // These arrow positions must match the hit ranges in arrowAt: the left glyph sits
                // 10 pixels before the label and the right glyph 3 pixels after it.
                arrow(g, font, labelX - 10, "◀", shown > 0, mouseX, mouseY);
                arrow(g, font, labelX + labelWidth + 3, "▶", shown < layers.size() - 1, mouseX, mouseY);
            }
        }

        int ox = gridX();
        int hover = cellAt(mouseX, mouseY);

        ItemStack[] slots = cells.get(shown);
        boolean[] fresh = this.fresh.get(shown);
        for (int i = 0; i < slots.length; i++) {
            int cx = ox + (i % size) * cell;
            int cy = top + (i / size) * cell;

            // The hovered cell is lit, and the other cells alternate between two faint shades by
            // (column + row) parity to form a checkerboard.
            int base = i == hover ? 0x40FFFFFF : (((i % size + i / size) & 1) == 0 ? 0x22000000 : 0x14000000);
            g.fill(cx, cy, cx + cell - 1, cy + cell - 1, base);

            if (fresh[i]) {
                // The outline starts one pixel outside the filled square, so it frames the square
                // without covering it.
                g.renderOutline(cx - 1, cy - 1, cell + 1, cell + 1, NEW);
            }

            if (slots[i].is(ModItems.BLOOD_CHALK.get())) {
                // A chalk cell is drawn as the sigil RitualCircle assigns to this cell's world
                // offset, stretched to fill the cell, instead of as the chalk item.
                Sigil sigil = RitualCircle.diagramSigil(RitualCircle.sigilSpot(offsetOf(i)));
                g.blit(sigil.texture(), cx, cy, cell - 1, cell - 1, 0, 0, 16, 16, 16, 16);
            } else if (!slots[i].isEmpty()) {
                g.pose().pushPose();
                g.pose().translate(cx, cy, 0);
                // Items render at 16 pixels, so they are scaled to the cell's filled width; with
                // 9-pixel cells the scale is 8/16 = 0.5.
                float scale = (cell - 1) / 16.0F;
                g.pose().scale(scale, scale, 1.0F);
                g.renderItem(slots[i], 0, 0);
                g.pose().popPose();
            }
        }
    }

    private void arrow(GuiGraphics g, Font font, int x, String glyph, boolean on, double mouseX,
                       double mouseY) {
        // The hover box runs from 2 pixels left of the glyph to 9 pixels right of it, across the
        // label strip, which is the same box arrowAt tests.
        boolean hot = on && mouseX >= x - 2 && mouseX < x + 9 && mouseY >= -1 && mouseY < LABEL_H - 1;
        g.drawString(font, glyph, x, 1, !on ? ARROW_OFF : hot ? ARROW_HOVER : LABEL, false);
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, double mouseX, double mouseY) {
        int hover = cellAt(mouseX, mouseY);
        // Empty cells and points outside the grid get no tooltip.
        if (hover < 0 || cells.get(shown)[hover].isEmpty()) {
            return;
        }
        // Chalk cells stand for sigils, so the sigil is named instead of the chalk.
        if (cells.get(shown)[hover].is(ModItems.BLOOD_CHALK.get())) {
            tooltip.add(Component.translatable("codex.binding.circle.sigil"));
            tooltip.add(Component.translatable("codex.binding.circle.sigil.which").withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(cells.get(shown)[hover].getHoverName());
        }
        // New parts get an extra gold line.
        if (fresh.get(shown)[hover]) {
            tooltip.add(Component.translatable("jei.binding.structure.new").withStyle(ChatFormatting.GOLD));
        }
    }

    @Override
    public boolean handleInput(double mouseX, double mouseY, IJeiUserInput input) {
        var key = input.getKey();
        // Only mouse button 0 turns slices; any other input is passed on unhandled.
        if (key.getType() != InputConstants.Type.MOUSE || key.getValue() != 0) {
            return false;
        }
        int step = arrowAt(mouseX, mouseY);
        if (step == 0) {
            return false;
        }
        // In a simulated pass the click is claimed but shown is left unchanged. arrowAt returns a
        // step only toward an existing slice, so shown stays within layers.
        if (!input.isSimulate()) {
            shown += step;
        }
        return true;
    }

    /** Which arrow the cursor is over, if any — drawn and clicked by the same measure. */
    private int arrowAt(double mouseX, double mouseY) {
        if (top == 0 || layers.size() < 2 || mouseY < -1 || mouseY >= LABEL_H - 1) {
            return 0;
        }
        Font font = Minecraft.getInstance().font;
        int labelWidth = font.width(label());
        int labelX = (width - labelWidth) / 2;
        // The left range, labelX - 12 to labelX - 1, equals the arrow's box of x - 2 to x + 9 for
        // x = labelX - 10. The right range matches the same way for x = labelX + labelWidth + 3.
        if (shown > 0 && mouseX >= labelX - 12 && mouseX < labelX - 1) {
            return -1;
        }
        if (shown < layers.size() - 1 && mouseX >= labelX + labelWidth + 1 && mouseX < labelX + labelWidth + 12) {
            return 1;
        }
        return 0;
    }

    /**
     * The label shows the slice number, the slice count and the name found under layerKey followed
     * by the slice's y, such as layerKey + "-1" for a slice at y -1.
     */
    private Component label() {
        int layer = layers.get(shown);
        return Component.translatable("codex.binding.layer", shown + 1, layers.size(),
                Component.translatable(layerKey + layer));
    }

    private int gridX() {
        // Centres the grid horizontally within the widget's width.
        return (width - size * cell) / 2;
    }

    /**
     * Reverses the constructor's indexing: for size 3, index 0 is dx -1, dz -1 at the shown
     * slice's y.
     */
    private BlockPos offsetOf(int index) {
        int half = size / 2;
        return new BlockPos(index % size - half, layers.get(shown), index / size - half);
    }

    /** The index of the cell under the cursor, or -1 if there is none. */
    private int cellAt(double mouseX, double mouseY) {
        double ox = mouseX - gridX();
        double oy = mouseY - top;
        if (ox < 0 || oy < 0 || ox >= size * cell || oy >= size * cell) {
            return -1;
        }
        // For example, with 9-pixel cells and size 9, a point 20 pixels right of and 10 pixels
        // below the grid corner is row 1, column 2, which is index 11.
        return (int) oy / cell * size + (int) ox / cell;
    }
}
