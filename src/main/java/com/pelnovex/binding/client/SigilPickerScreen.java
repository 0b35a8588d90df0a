/*
 * Shows a non-pausing panel of sigil icons for the Blood Chalk in one hand. The panel highlights
 * the chalk's current sigil and the one under the cursor. A left click on a cell sends the hand
 * and the sigil's ordinal to the server, then closes the screen. init sets left and top, which
 * sigilAt and render both need; sigilAt maps mouse coordinates to a grid index for both clicking
 * and hover drawing. tick closes the screen as soon as that hand stops holding a chalk.
 */
package com.pelnovex.binding.client;

import com.pelnovex.binding.item.BloodChalkItem;
import com.pelnovex.binding.network.ChalkPayload;
import com.pelnovex.binding.ritual.Sigil;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side GUI for selecting the active sigil on a Blood Chalk.
 *
 * <p>Sigil icons drawn at 32px in a 4-column grid of 40px cells. Clicking any
 * icon sends a ChalkPayload and closes the screen.</p>
 */
public class SigilPickerScreen extends Screen {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/gui/sigil_picker.png");

    // GUI dimensions
    private static final int W = 180;
    private static final int H = 166;
    private static final int COLS = 4;
    private static final int CELL = 40;
    private static final int GRID_X = 10;
    private static final int GRID_Y = 22;  // below title

    /**
     * Fixed at construction; the stack in this hand is re-read every frame and tick rather than
     * cached.
     */
    private final InteractionHand hand;
    private int left, top;

    public SigilPickerScreen(InteractionHand hand) {
        super(Component.translatable("gui.binding.sigil_picker.title"));
        this.hand = hand;
    }

    @Override
    protected void init() {
        // Recomputed on every init, so the panel stays centred after a resize.
        left = (width - W) / 2;
        top = (height - H) / 2;
    }

    private Sigil current() {
        ItemStack stack = minecraft.player.getItemInHand(hand);
        // Falls back to EYE when the hand holds no chalk, so render always has a sigil to show.
        return stack.getItem() instanceof BloodChalkItem
                ? BloodChalkItem.selected(stack)
                : Sigil.EYE;
    }

    @Nullable
    private Sigil sigilAt(double mx, double my) {
        // Floor sends positions left of or above the grid to -1 rather than 0. Example with left
        // 0: mx 55 gives 45/40 = 1.125, so column 1; mx 5 gives -0.125, so -1 and null. The whole
        // 40px cell counts, including the gap around the 32px icon.
        int cx = (int) Math.floor((mx - left - GRID_X) / (double) CELL);
        int cy = (int) Math.floor((my - top - GRID_Y) / (double) CELL);
        if (cx < 0 || cx >= COLS || cy < 0) return null;
        if (mx < left + GRID_X || my < top + GRID_Y) return null;
        // Rows have no upper bound here, so indexes past the last sigil are passed to
        // Sigil.byIndex unchanged.
        return Sigil.byIndex(cy * COLS + cx);
    }

    @Override
    public void tick() {
        if (!(minecraft.player.getItemInHand(hand).getItem() instanceof BloodChalkItem)) {
            onClose();
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        Sigil picked = sigilAt(mx, my);
        // Only button 0 picks a sigil; any other click falls through to super.
        if (picked != null && button == 0) {
            boolean isOffHand = hand == InteractionHand.OFF_HAND;
            PacketDistributor.sendToServer(
                    new ChalkPayload(isOffHand, picked.ordinal()));
            onClose();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        // Copies the 180×166 panel from the top-left of a 256×256 sheet.
        g.blit(TEXTURE, left, top, 0, 0, W, H, 256, 256);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);

        // Title
        g.drawString(this.font, this.title,
                left + W / 2 - this.font.width(this.title) / 2,
                top + 8, 0xE8C8C0, false);

        // Hovered / selected sigil
        Sigil hovered = sigilAt(mx, my);
        Sigil sel = current();

        // Draw each sigil icon centered in its cell
        for (Sigil s : Sigil.values()) {
            // Example: ordinal 5 gives column 1, row 1, so the icon sits at left + 54, top + 66.
            int col = s.ordinal() % COLS;
            int row = s.ordinal() / COLS;
            int sx = left + GRID_X + col * CELL + 4;  // 4px inset for 32px icon
            int sy = top + GRID_Y + row * CELL + 4;

            // Scale 16px icon to 32px within the 40px cell grid
            g.blit(s.texture(), sx, sy, 32, 32, 0, 0, 16, 16, 16, 16);

            if (s == sel) {
                // The frame is 38px square, 3px outside the icon. The selected sigil wins over
                // hover with opaque gold; hover uses translucent white.
                frame(g, sx - 3, sy - 3, sx + 35, sy + 35, 0xFFE0B040);
            } else if (s == hovered) {
                frame(g, sx - 3, sy - 3, sx + 35, sy + 35, 0xA0FFFFFF);
            }
        }

        // Sigil name label at bottom
        Sigil display = hovered != null ? hovered : sel;
        Component name = display.displayName();
        int nameY = top + H - 16;
        g.drawString(this.font, name,
                left + W / 2 - this.font.width(name) / 2,
                nameY,
                hovered != null ? 0xF0D0C8 : 0xC89890, false);
    }

    private static void frame(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // The side strips stop 2px short of each end, so no corner is filled twice and translucent
        // colours blend evenly.
        g.fill(x0, y0, x1, y0 + 2, color);
        g.fill(x0, y1 - 2, x1, y1, color);
        g.fill(x0, y0 + 2, x0 + 2, y1 - 2, color);
        g.fill(x1 - 2, y0 + 2, x1, y1 - 2, color);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
