package com.pelnovex.binding.thrall.client;

import com.pelnovex.binding.thrall.ThrallGroupOrderPayload;
import com.pelnovex.binding.thrall.ThrallGroupPayload;
import com.pelnovex.binding.thrall.ThrallOrder;
import com.pelnovex.binding.thrall.ThrallTrait;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * One screen for the whole group: what it is made of, what it can do, and the orders to give at once.
 *
 * <p>The dismissal asks twice: the first press only arms it.
 */
public class ThrallGroupScreen extends Screen {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/gui/thrall_group.png");

    private static final int W = 196;
    private static final int H = 118;

    private static final int BUTTONS_X = 16;
    private static final int BUTTONS_Y = 36;
    private static final int BUTTON_STEP = 24;
    private static final int TRAITS_X = 14;
    private static final int TRAITS_Y = 20;
    private static final int INFO_X = 14;
    private static final int INFO_Y = 75;
    private static final int INFO_W = W - 28;

    private ThrallGroupPayload group;
    private final List<ThrallGui.OrderButton> buttons = new ArrayList<>();
    private int left;
    private int top;
    /** The dismissal has been pressed once and is waiting for the second. */
    private boolean armed;

    public ThrallGroupScreen(ThrallGroupPayload group) {
        super(Component.translatable("gui.binding.thrall_group.title"));
        this.group = group;
    }

    /** A fresh summary from the server. An empty group closes the screen. */
    void update(ThrallGroupPayload group) {
        this.group = group;
        // The screen closes on an empty group, so zero counts are never shown; refresh is skipped
        // because the screen is already closing.
        if (group.count() == 0) {
            onClose();
        } else {
            refresh();
        }
    }

    @Override
    protected void init() {
        // This centres the panel using integer division. For example, a width of 427 gives left =
        // (427 - 196) / 2 = 115.
        left = (width - W) / 2;
        top = (height - H) / 2;

        // init runs again on every resize, so the old buttons are dropped first. The refresh at
        // the end restores their state, because new buttons start blank.
        buttons.clear();
        for (ThrallOrder order : ThrallOrder.values()) {
            // Buttons are added in ordinal order, so buttons.get(order.ordinal()) finds that
            // order's button. With the 24-pixel step, ordinal 2 sits at left + 64.
            buttons.add(addRenderableWidget(new ThrallGui.OrderButton(left + BUTTONS_X + order.ordinal() * BUTTON_STEP,
                    top + BUTTONS_Y, order, this::press)));
        }
        // Action 20 is "let go".
        addRenderableWidget(new ThrallGui.TextButton(left + 58, top + 99, 80, 14,
                Component.translatable("gui.binding.thrall_group.let_go"), () -> send(20)));

        refresh();
    }

    private void press(int id) {
        // The id is the order's ordinal, passed in by OrderButton.onPress.
        if (id == ThrallOrder.DISMISS.ordinal() && !armed) {
            // The first press only arms the dismissal.
            armed = true;
            refresh();
            return;
        }
        armed = false;
        send(id);
        // && binds tighter than ||. DISMISS always closes the screen, and FARM closes it only if
        // at least one member can farm. Every other order leaves the screen open.
        if (id == ThrallOrder.DISMISS.ordinal() || id == ThrallOrder.FARM.ordinal() && able(ThrallOrder.FARM) > 0) {
            onClose();
        }
    }

    private void send(int action) {
        PacketDistributor.sendToServer(new ThrallGroupOrderPayload(action));
        // Only action 20 closes the screen here; every other action leaves it open.
        if (action == 20) {
            // Letting go ends the group this screen was about.
            onClose();
        }
    }

    /** How many of the group can be given this at all. */
    private int able(ThrallOrder order) {
        int n = 0;
        // traits() holds one trait index per member, so n counts members, not trait kinds.
        for (byte trait : group.traits()) {
            if (ThrallTrait.byIndex(trait).obeys(order)) {
                n++;
            }
        }
        return n;
    }

    /** How many of the group are already holding to it. */
    private int on(ThrallOrder order) {
        int n = 0;
        // orders() holds one order ordinal per member.
        for (byte o : group.orders()) {
            if (o == order.ordinal()) {
                n++;
            }
        }
        return n;
    }

    private void refresh() {
        int count = group.count();
        for (ThrallGui.OrderButton button : buttons) {
            ThrallOrder order = button.order;
            int able = able(order);

            Component note;
            // A button is usable only for an order the menu offers that at least one member can
            // obey.
            boolean active = order.fromMenu() && able > 0;
            // The ATTACK note takes priority over the partial "able of count" note.
            if (order == ThrallOrder.ATTACK) {
                note = Component.translatable("gui.binding.thrall_group.attack_how").withColor(ThrallGui.DIM);
            } else if (able < count) {
                // Partial obedience is shown as "able of count".
                note = Component.translatable("gui.binding.thrall_group.able", able, count)
                        .withColor(ThrallGui.WARN);
            } else if (order == ThrallOrder.DISMISS) {
                note = Component.translatable(armed ? "gui.binding.thrall_group.dismiss_sure"
                        : "gui.binding.thrall_group.dismiss_warn", count)
                        .withColor(armed ? ThrallGui.DANGER : ThrallGui.DIM);
            } else {
                note = Component.translatable("gui.binding.thrall_group.where." + order.id())
                        .withColor(ThrallGui.DIM);
            }

            // An order is marked current only when every member holds it. Without count > 0, an
            // empty group would mark every order current, since 0 == 0.
            button.set(active, count > 0 && on(order) == count,
                    order == ThrallOrder.DISMISS && armed, note);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click anywhere other than the dismiss button disarms it before the normal dispatch, so
        // a click on another button disarms and also presses that button. A click on dismiss
        // itself keeps it armed, so that press sends the dismissal.
        if (armed && !buttons.get(ThrallOrder.DISMISS.ordinal()).isMouseOver(mouseX, mouseY)) {
            // Clicking anywhere else disarms the dismissal.
            armed = false;
            refresh();
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // The panel is cut from the top-left of a 256x128 sheet.
        g.blit(BACKGROUND, left, top, 0.0F, 0.0F, W, H, 256, 128);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        int count = group.count();
        Component heading = Component.translatable("gui.binding.thrall_group.heading", count);
        g.drawString(font, heading, left + (W - font.width(heading)) / 2, top + 7, ThrallGui.TEXT, false);

        // What the group is made of: a dot of the trait's colour and a count, for each kind present.
        int x = left + TRAITS_X;
        for (ThrallTrait trait : ThrallTrait.values()) {
            int n = 0;
            for (byte t : group.traits()) {
                if (t == trait.ordinal()) {
                    n++;
                }
            }
            if (n == 0) {
                continue;
            }
            Component label = Component.translatable("gui.binding.thrall_group.trait_count", n,
                    Component.translatable(trait.nameKey()));
            // Each entry is a 6-pixel dot, a 3-pixel gap, then the label, with a 12-pixel right
            // margin. The first entry that does not fit stops the row, and later traits are
            // dropped instead of wrapped.
            if (x + 8 + 1 + font.width(label) > left + W - 12) {
                break;
            }
            // The alpha is forced opaque, because the trait colour is treated as plain RGB.
            g.fill(x, top + TRAITS_Y + 1, x + 6, top + TRAITS_Y + 7, 0xFF000000 | trait.color());
            // drawString returns the x where the text ended; 8 pixels separate the entries.
            x = g.drawString(font, label, x + 9, top + TRAITS_Y, ThrallGui.LABEL, false) + 8;
        }

        // Who is holding to what, across the whole group.
        for (ThrallGui.OrderButton button : buttons) {
            int n = on(button.order);
            if (n == 0) {
                continue;
            }
            String s = Integer.toString(n);
            // The count is centred under the 20-pixel button, 3 pixels below its bottom edge.
            g.drawString(font, s, button.getX() + 10 - font.width(s) / 2, button.getY() + 23, ThrallGui.DIM, false);
        }

        // The briefing: the name of the hovered order and what it does, or a hint when nothing is hovered.
        ThrallGui.OrderButton hovered = null;
        for (ThrallGui.OrderButton button : buttons) {
            if (button.isMouseOver(mouseX, mouseY)) {
                hovered = button;
            }
        }
        Component info = hovered != null
                ? Component.translatable(hovered.order.nameKey()).withColor(ThrallGui.TEXT)
                    .append(Component.literal(": ").withColor(ThrallGui.TEXT))
                    .append(Component.translatable("gui.binding.thrall_group.does." + hovered.order.id())
                        .withColor(ThrallGui.LABEL))
                : Component.translatable("gui.binding.thrall_group.hint").withColor(ThrallGui.DIM);

        int y = top + INFO_Y;
        for (FormattedCharSequence line : font.split(info, INFO_W)) {
            // This allows at most two lines, at INFO_Y and INFO_Y + 10; anything longer is cut
            // off.
            if (y > top + INFO_Y + 10) {
                break;
            }
            g.drawString(font, line, left + INFO_X, y, ThrallGui.LABEL, false);
            y += 10;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open.
        return false;
    }
}
