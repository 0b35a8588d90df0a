package com.pelnovex.binding.thrall.client;

import com.pelnovex.binding.thrall.ThrallOrder;

import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Shared pieces for the thrall screens: the order buttons, drawn off {@code thrall_icons.png},
 * a plain text button, and the shared colours.
 */
public final class ThrallGui {
    private ThrallGui() {
    }

    /** thrall_icons.png is 128x64: button faces at v=0, order glyphs at v=20, small glyphs at v=36. */
    static final ResourceLocation ICONS = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/gui/thrall_icons.png");
    /**
     * blit is given the sheet size so that u and v are read in pixels.
     */
    static final int ICONS_W = 128;
    static final int ICONS_H = 64;

    /** Button face U offsets (all 20 wide, at v=0). */
    private static final int FACE_NORMAL = 0;
    private static final int FACE_HOVER = 20;
    private static final int FACE_CURRENT = 40;
    private static final int FACE_CANT = 60;
    private static final int FACE_ARMED = 80;

    /** Small glyph U offsets in the strip at SMALL_V. */
    static final int HEART_U = 0;
    static final int HEART_EMPTY_U = 9;
    static final int CHEST_U = 18;
    static final int EYE_ON_U = 27;
    static final int EYE_OFF_U = 38;
    static final int CLEAR_U = 49;
    static final int CLEAR_HOVER_U = 56;
    static final int SMALL_V = 36;

    /** Label colours shared by every screen built from these pieces. */
    static final int TEXT = 0xE8C8C0;
    static final int DIM = 0xA07878;
    static final int LABEL = 0xC8AAA0;
    static final int WARN = 0xE0A050;
    static final int DANGER = 0xF06058;

    /** Blits a small glyph out of the strip. */
    static void small(GuiGraphics g, int u, int width, int height, int x, int y) {
        g.blit(ICONS, x, y, u, SMALL_V, width, height, ICONS_W, ICONS_H);
    }

    /** Distance and compass direction from the viewer to a block, or "here" when close. */
    static Component where(Player viewer, BlockPos pos) {
        double dx = pos.getX() + 0.5 - viewer.getX();
        double dz = pos.getZ() + 0.5 - viewer.getZ();
        // Only horizontal distance counts; height is ignored. For example, dx = 3 and dz = 4 give
        // 5.
        int distance = Mth.floor(Math.sqrt(dx * dx + dz * dz));
        if (distance < 2) {
            return Component.translatable("gui.binding.thrall.here");
        }
        // Nearest of eight compass directions; 0 is north, counting clockwise.
        int octant = Math.floorMod(Math.round((float) (Math.atan2(dx, -dz) / (Math.PI / 4))), 8);
        return Component.translatable("gui.binding.thrall.away", distance,
                Component.translatable("gui.binding.thrall.dir." + octant));
    }

    /** One order: a 20x20 card, the order's glyph, and the order's briefing in its tooltip. */
    static final class OrderButton extends AbstractButton {
        final ThrallOrder order;
        private final IntConsumer press;
        boolean current, armed;

        OrderButton(int x, int y, ThrallOrder order, IntConsumer press) {
            super(x, y, 20, 20, Component.translatable(order.nameKey()));
            this.order = order;
            this.press = press;
        }

        /**
         * The tooltip is rebuilt on every call, so it always matches the latest note; a null note
         * just leaves out the third line.
         */
        void set(boolean active, boolean current, boolean armed, @Nullable Component note) {
            this.active = active;
            this.current = current;
            this.armed = armed;
            Component tip = Component.translatable(order.nameKey()).withColor(armed ? DANGER : TEXT)
                    .append(Component.literal("\n"))
                    .append(Component.translatable(order.descKey()).withColor(LABEL));
            if (note != null) {
                // copy() gives a mutable component that the note can be appended to.
                tip = tip.copy().append(Component.literal("\n")).append(note);
            }
            setTooltip(Tooltip.create(tip));
        }

        @Override
        public void onPress() {
            // The callback receives the ordinal, not the order itself.
            press.accept(order.ordinal());
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Precedence runs armed, then current, then unusable, then hover, then normal. An
            // armed or current card keeps its face even when inactive.
            int face = armed ? FACE_ARMED : current ? FACE_CURRENT
                    : !active ? FACE_CANT : isHoveredOrFocused() ? FACE_HOVER : FACE_NORMAL;
            g.blit(ICONS, getX(), getY(), face, 0.0F, 20, 20, ICONS_W, ICONS_H);

            if (!active) {
                // While unusable, the glyph is tinted grey.
                g.setColor(0.45F, 0.4F, 0.42F, 1F);
            }
            // Order glyph: 16x16 frames at v=20, one per ordinal.
            g.blit(ICONS, getX() + 2, getY() + 2 + (isHoveredOrFocused() && active && !current ? -1 : 0),
                    order.ordinal() * 16, 20.0F, 16, 16, ICONS_W, ICONS_H);
            // The tint must be reset here, or everything drawn after this button would come out
            // grey.
            g.setColor(1F, 1F, 1F, 1F);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /** A plain text button for actions that are not orders, with a hand-drawn bevelled frame. */
    static final class TextButton extends AbstractButton {
        private final Runnable press;

        TextButton(int x, int y, int width, int height, Component message, Runnable press) {
            super(x, y, width, height, message);
            this.press = press;
        }

        @Override
        public void onPress() {
            press.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean hot = isHoveredOrFocused() && active;
            int x0 = getX(), y0 = getY(), x1 = x0 + width, y1 = y0 + height;
            // Each fill paints over the one before. Because the shade starts at y0 + 2, only a
            // single top row of the light colour shows.
            g.fill(x0, y0, x1, y1, 0xFF1A0508);                              // outline
            g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, hot ? 0xFF8A4450 : 0xFF68343C); // bevel light
            g.fill(x0 + 1, y0 + 2, x1 - 1, y1 - 1, hot ? 0xFF582630 : 0xFF421C24); // bevel shade
            g.fill(x0 + 2, y0 + 2, x1 - 2, y1 - 2, hot ? 0xFF6C2E3A : 0xFF4E2029); // face
            // This centres the text vertically, assuming 8-pixel-high text.
            g.drawCenteredString(Minecraft.getInstance().font, getMessage(), x0 + width / 2, y0 + (height - 8) / 2,
                    active ? TEXT : DIM);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
