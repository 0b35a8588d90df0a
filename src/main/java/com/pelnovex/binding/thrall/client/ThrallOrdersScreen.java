/*
 * Shows a thrall's orders screen and sends the player's choices to the server as menu button ids:
 * an order's ordinal for each order button, 10 for the selection icon and 11 for clearing the
 * drop-off. The thrall comes from the menu and counts as gone once dead, which closes the screen
 * on the next tick. init builds one button for each order, and refresh recomputes their enabled,
 * current, armed and note states; it runs every tick but does work only when a packed state key
 * changes. The background, preview model and health bar are drawn in renderBg, the text rows in
 * renderLabels, and hover tooltips last in render.
 */
package com.pelnovex.binding.thrall.client;

import com.pelnovex.binding.thrall.ThrallEntity;
import com.pelnovex.binding.thrall.ThrallOrder;
import com.pelnovex.binding.thrall.ThrallOrdersMenu;
import com.pelnovex.binding.thrall.ThrallTrait;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;

/**
 * Orders screen for a thrall: its model, health, trait, current order, drop-off and the order buttons.
 */
public class ThrallOrdersScreen extends AbstractContainerScreen<ThrallOrdersMenu> {

    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/gui/container/thrall_orders.png");

    // Box the entity preview is drawn in.
    private static final int MODEL_X0 = 26;
    private static final int MODEL_Y0 = 18;
    private static final int MODEL_X1 = 77;
    private static final int MODEL_Y1 = 90;

    // Status column and the health bar.
    private static final int STATUS_X = 102;
    /**
     * The status column spans x 102 to 102 + 66 = 168 within the 176-wide image.
     */
    private static final int STATUS_W = 66;
    /**
     * The bar starts 11 pixels into the column, past the 9-pixel health icon, and ends at 113 + 53
     * = 166, inside the column.
     */
    private static final int BAR_X = 113;
    private static final int BAR_Y = 22;
    private static final int BAR_W = 53;
    private static final int BAR_H = 5;

    // Row of order buttons.
    private static final int BUTTONS_X = 9;
    private static final int BUTTONS_Y = 95;
    /**
     * Buttons are spaced by order ordinal, so ordinal 2 lands at x 9 + 2 × 23 = 55.
     */
    private static final int BUTTON_STEP = 23;

    // Selection toggle icon on the title bar.
    private static final int EYE_X = 157;
    private static final int EYE_Y = 5;
    // Button that clears the drop-off.
    private static final int CLEAR_X = 160;
    /**
     * A 7 by 7 hit box at x 160 to 166, which the drop-off text and its tooltip row stop short of.
     */
    private static final int CLEAR_Y = 67;

    // Rows of the status column.
    private static final int TRAIT_Y = 32;
    private static final int ORDER_Y = 44;
    private static final int WHERE_Y = 54;
    private static final int DROP_Y = 66;
    private static final int TROUBLE_Y = 79;

    /**
     * Filled in ordinal order from values(), so buttons.get(DISMISS.ordinal()) finds the dismiss
     * button.
     */
    private final List<ThrallGui.OrderButton> buttons = new ArrayList<>();
    /**
     * Set by the first dismiss press and cleared by the confirming press, by any other order
     * press, or by a click elsewhere.
     */
    private boolean armed;
    /**
     * Last state key applied by refresh; -1 matches no real key, so the next refresh always does a
     * full update.
     */
    private int shown = -1;

    public ThrallOrdersScreen(ThrallOrdersMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 236;
        // Places the inventory label at 236 - 93 = 143 pixels down.
        inventoryLabelY = imageHeight - 93;
    }

    @Nullable
    private ThrallEntity thrall() {
        // A dead thrall is returned as null, so every caller treats it like a missing one: nothing
        // is drawn and containerTick closes the screen.
        ThrallEntity thrall = menu.thrall();
        return thrall != null && thrall.isAlive() ? thrall : null;
    }

    @Override
    protected void init() {
        super.init();
        // init can run more than once, so old buttons are dropped before the new widgets are
        // added.
        buttons.clear();
        for (ThrallOrder order : ThrallOrder.values()) {
            buttons.add(addRenderableWidget(new ThrallGui.OrderButton(leftPos + BUTTONS_X + order.ordinal() * BUTTON_STEP,
                    topPos + BUTTONS_Y, order, this::press)));
        }
        // New buttons start without state, so the cached key is reset to make refresh apply state
        // even if the thrall is unchanged.
        shown = -1;
        refresh();
    }

    private void press(int id) {
        // Dismiss needs two presses: the first arms it, the second sends it.
        if (id == ThrallOrder.DISMISS.ordinal() && !armed) {
            armed = true;
            refresh();
            return;
        }
        // Reached by every order press except the first dismiss press, so arming is always cleared
        // before an id is sent.
        armed = false;
        click(id);
        // Close the screen once a farm order the thrall obeys has been sent.
        ThrallEntity thrall = thrall();
        // The id is sent either way; only closing the screen depends on the trait obeying the farm
        // order.
        if (id == ThrallOrder.FARM.ordinal() && thrall != null && thrall.trait().obeys(ThrallOrder.FARM)) {
            onClose();
        }
    }

    private void click(int id) {
        // Sends the id to the open menu by containerId through the game mode; does nothing while
        // the client has no game mode.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /** Updates the buttons' state and notes; skipped while order, trait and arming are unchanged. */
    private void refresh() {
        ThrallEntity thrall = thrall();
        // With no live thrall the buttons keep their last state.
        if (thrall == null) {
            return;
        }
        ThrallTrait trait = thrall.trait();
        ThrallOrder order = thrall.order();
        // Packs order, trait and arming into one key, distinct while there are at most 16 traits;
        // order 2, trait 3, armed gives (2 × 16 + 3) × 2 + 1 = 71.
        int state = (order.ordinal() * 16 + trait.ordinal()) * 2 + (armed ? 1 : 0);
        if (state == shown) {
            return;
        }
        shown = state;
        for (ThrallGui.OrderButton button : buttons) {
            ThrallOrder o = button.order;
            boolean obeys = trait.obeys(o);
            Component note = null;
            // A button starts enabled exactly when the trait obeys its order; the attack case
            // narrows this below.
            boolean active = obeys;
            if (!obeys) {
                // Greyed out, with the trait named in its own colour as the reason.
                note = Component.translatable("gui.binding.thrall.cant",
                        Component.translatable(trait.nameKey()).withColor(trait.color())).withColor(0xE0A050);
            } else if (o == ThrallOrder.ATTACK) {
                // Attack is only clickable while attacking, to stop it.
                active = order == ThrallOrder.ATTACK;
                note = Component.translatable(active ? "gui.binding.thrall.attack_stop"
                        : "gui.binding.thrall.attack_how").withColor(0xA07878);
            } else if (o == ThrallOrder.DISMISS) {
                note = Component.translatable(armed ? "gui.binding.thrall.dismiss_sure"
                        : "gui.binding.thrall.dismiss_warn")
                        .withColor(armed ? 0xF06058 : 0xA07878);
            }
            // Passes whether the button is enabled, whether its order is the current one, whether
            // it is the armed dismiss button, and the note, which stays null for obeyed orders
            // other than attack and dismiss.
            button.set(active, o == order, o == ThrallOrder.DISMISS && armed, note);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // A thrall that died or vanished closes the screen rather than leaving stale controls.
        if (thrall() == null) {
            onClose();
            return;
        }
        // Ticking picks up order, trait or arming changes while the screen is open; the key check
        // keeps this cheap.
        refresh();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks with a live thrall reach the eye and clear spots; both return true, so
        // super never sees them and arming is left as it was.
        if (button == 0 && thrall() != null) {
            if (over(mouseX, mouseY, EYE_X, EYE_Y, 11, 9)) {
                click(10);
                return true;
            }
            // The clear spot responds only while a drop-off is set, the same condition under which
            // its icon is drawn.
            if (menu.thrall() != null && menu.thrall().dropOff() != null && over(mouseX, mouseY, CLEAR_X, CLEAR_Y, 7, 7)) {
                click(11);
                return true;
            }
        }
        // A click anywhere but the dismiss button disarms it.
        if (armed && !buttons.get(ThrallOrder.DISMISS.ordinal()).isMouseOver(mouseX, mouseY)) {
            armed = false;
            refresh();
        }
        // Disarming runs before super, so a click on the dismiss button keeps arming set and
        // reaches press as the confirming press.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean over(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Offsets are relative to the image; the box includes its left and top edges and excludes
        // its right and bottom ones.
        return mouseX >= leftPos + x && mouseX < leftPos + x + w && mouseY >= topPos + y && mouseY < topPos + y + h;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
        // Drawn after everything else in render, including slot tooltips.
        statusTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The background is drawn even without a thrall; everything after it needs one.
        g.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight);
        ThrallEntity thrall = thrall();
        if (thrall == null) {
            return;
        }
        // The crosshair target is cleared while the preview is drawn and restored afterwards.
        var dispatcher = minecraft.getEntityRenderDispatcher();
        Entity picked = dispatcher.crosshairPickEntity;
        dispatcher.crosshairPickEntity = null;
        // The model fills the preview box at scale 28 with a 0.0625 vertical offset and turns
        // toward the mouse.
        InventoryScreen.renderEntityInInventoryFollowsMouse(g, leftPos + MODEL_X0, topPos + MODEL_Y0,
                leftPos + MODEL_X1, topPos + MODEL_Y1, 28, 0.0625f, mouseX, mouseY, thrall);
        // Putting the saved target back leaves world rendering with its real crosshair target.
        dispatcher.crosshairPickEntity = picked;

        // Health icon and bar, with a light row on top and a dark row at the bottom.
        ThrallGui.small(g, thrall.getHealth() > 0f ? 0 : 9, 9, 9, leftPos + STATUS_X, topPos + 20);
        // Fill rounds up, so any health above zero shows at least one pixel; 10 of 20 health gives
        // ceil(53 × 0.5) = 27 pixels.
        int fill = Mth.ceil(BAR_W * Mth.clamp(thrall.getHealth() / thrall.getMaxHealth(), 0f, 1f));
        int bx = leftPos + BAR_X;
        int by = topPos + BAR_Y;
        if (fill > 0) {
            g.fill(bx, by, bx + fill, by + BAR_H, 0xFFB8242E);
            g.fill(bx, by, bx + fill, by + 1, 0xFFE05A60);
            g.fill(bx, by + BAR_H - 1, bx + fill, by + BAR_H, 0xFF7A1220);
        }
        // The icon offset switches between 27 and 38 depending on whether the thrall is selected.
        ThrallGui.small(g, thrall.isSelected() ? 27 : 38, 11, 9, leftPos + EYE_X, topPos + EYE_Y);

        // Drop-off icon, plus the clear button while a drop-off is set.
        ThrallGui.small(g, 18, 9, 9, leftPos + STATUS_X, topPos + DROP_Y - 1);
        if (thrall.dropOff() != null) {
            boolean hot = over(mouseX, mouseY, CLEAR_X, CLEAR_Y, 7, 7);
            // Highlighted while the mouse is inside the same hit box that mouseClicked uses.
            ThrallGui.small(g, hot ? 56 : 49, 7, 7, leftPos + CLEAR_X, topPos + CLEAR_Y);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // The title is cut short of the selection icon.
        g.drawString(font,
                font.plainSubstrByWidth(title.getString(), EYE_X - titleLabelX - 3),
                titleLabelX, titleLabelY, 0xE8C8C0, false);
        // Label coordinates here are relative to the image, so the inventory label sits at the 143
        // set in the constructor.
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xC8AAA0, false);
        ThrallEntity thrall = thrall();
        if (thrall == null) {
            return;
        }
        ThrallTrait trait = thrall.trait();
        // Each row is cut to the column width by fitted; the trait name uses the trait's own
        // colour.
        fitted(g, Component.translatable(trait.nameKey()), TRAIT_Y, trait.color());
        ThrallOrder order = thrall.order();
        fitted(g, Component.translatable(order.doingKey()), ORDER_Y, 0xE8C8C0);
        fitted(g, whereLine(thrall), WHERE_Y, 0xA07878);
        BlockPos dropOff = thrall.dropOff();
        Component drop = dropOff != null ? ThrallGui.where(minecraft.player, dropOff)
                : Component.translatable("gui.binding.thrall.no_drop_off");
        // Drawn right of the drop-off icon, leaving room for the clear button when one is set.
        String dropText = cut(drop.getString(), dropOff != null ? STATUS_W - 21 : STATUS_W - 11);
        // A set drop-off gets 66 - 21 = 45 pixels, ending at 158 before the clear button at 160;
        // otherwise 55 pixels reach the column edge at 168.
        g.drawString(font, dropText, STATUS_X + 11, DROP_Y, dropOff != null ? 0xA07878 : 0x6A4A4E, false);
        String trouble = troubleKey(thrall);
        if (trouble != null) {
            // Trouble 1, delivering, uses the softer colour; codes 2 to 4 use the warning orange.
            fitted(g, Component.translatable(trouble), TROUBLE_Y,
                    thrall.trouble() == 1 ? 0xC8AAA0 : 0xE0A050);
        }
    }

    /** Draws one status line, truncated to the column width. */
    private void fitted(GuiGraphics g, Component text, int y, int color) {
        // Every fitted row starts at the column's left edge and is cut to its full width of 66.
        g.drawString(font, cut(text.getString(), STATUS_W), STATUS_X, y, color, false);
    }

    /** Cuts the text to the given width, ending it with ".." when shortened. */
    private String cut(String text, int width) {
        // Text that fits is returned unchanged.
        if (font.width(text) <= width) {
            return text;
        }
        // Room for ".." is reserved before cutting, and trailing spaces are stripped so the dots
        // follow the last visible character.
        return font.plainSubstrByWidth(text, width - font.width("..")).stripTrailing() + "..";
    }

    /** Where the current order is carried out: the attack target, the order's spot, or near the player. */
    private Component whereLine(ThrallEntity thrall) {
        ThrallOrder order = thrall.order();
        // An attack with no target entity shows the far_off text instead of a name.
        if (order == ThrallOrder.ATTACK) {
            var target = thrall.orderTargetEntity();
            return target != null ? target.getDisplayName()
                    : Component.translatable("gui.binding.thrall.far_off");
        }
        BlockPos spot = thrall.spot();
        if (spot != null) {
            return ThrallGui.where(minecraft.player, spot);
        }
        // Without a spot, fetch reads as around the player and every other order as at the
        // player's side.
        return Component.translatable(order == ThrallOrder.FETCH ? "gui.binding.thrall.around_you"
                : "gui.binding.thrall.at_your_side");
    }

    @Nullable
    private static String troubleKey(ThrallEntity thrall) {
        // Codes 1 to 4 map to keys; any other value means no trouble row and no trouble tooltip.
        return switch (thrall.trouble()) {
            case 1 -> "gui.binding.thrall.trouble.delivering";
            case 2 -> "gui.binding.thrall.trouble.pack_full";
            case 3 -> "gui.binding.thrall.trouble.chest_full";
            case 4 -> "gui.binding.thrall.trouble.no_seeds";
            default -> null;
        };
    }

    /**
     * Tooltips for the status rows, the drop-off clear button and the selection icon.
     */
    private void statusTooltip(GuiGraphics g, int mouseX, int mouseY) {
        ThrallEntity thrall = thrall();
        if (thrall == null || !menu.getCarried().isEmpty()) {
            // No tooltips while an item is held.
            return;
        }
        List<Component> lines = new ArrayList<>();
        // Regions are tested in order and only the first hit adds lines; this one spans y 19 to
        // 28, covering the health icon at 20 and the bar.
        if (over(mouseX, mouseY, STATUS_X, BAR_Y - 3, STATUS_W, BAR_H + 5)) {
            lines.add(Component.translatable("gui.binding.thrall.health",
                    Mth.ceil(thrall.getHealth()), Mth.ceil(thrall.getMaxHealth())));
            lines.add(Component.translatable("gui.binding.thrall.health_hint").withColor(0xA07878));
        } else if (over(mouseX, mouseY, STATUS_X, TRAIT_Y - 1, STATUS_W, 10)) {
            ThrallTrait trait = thrall.trait();
            lines.add(Component.translatable(trait.nameKey()).withColor(trait.color()));
            lines.add(Component.translatable(trait.descKey()).withColor(0xC8AAA0));
            EntityType<?> brain = thrall.brainSource();
            if (brain != null) {
                lines.add(Component.translatable("gui.binding.thrall.brain_of", brain.getDescription())
                        .withColor(0xA07878));
            }
        } else if (over(mouseX, mouseY, STATUS_X, ORDER_Y - 1, STATUS_W, 20)) {
            // This region is 20 pixels tall, y 43 to 62, so hovering the where row also shows the
            // order.
            ThrallOrder order = thrall.order();
            lines.add(Component.translatable(order.nameKey()));
            lines.add(Component.translatable(order.descKey()).withColor(0xC8AAA0));
            BlockPos spot = thrall.spot();
            if (spot != null) {
                lines.add(Component.translatable("gui.binding.thrall.at", spot.getX(), spot.getY(), spot.getZ())
                        .withColor(0xA07878));
            }
            // For an attack, the standing order's name is added as well.
            if (order == ThrallOrder.ATTACK) {
                lines.add(Component.translatable("gui.binding.thrall.then",
                        Component.translatable(thrall.standingOrder().nameKey())).withColor(0xA07878));
            }
        } else if (over(mouseX, mouseY, STATUS_X, DROP_Y - 1, 57, 10)) {
            // Narrower than the column so the clear button keeps its own tooltip.
            BlockPos dropOff = thrall.dropOff();
            // 102 + 57 = 159 stops one pixel before the clear button at 160.
            lines.add(Component.translatable("gui.binding.thrall.drop_off"));
            lines.add(dropOff != null
                    ? Component.translatable("gui.binding.thrall.at", dropOff.getX(), dropOff.getY(), dropOff.getZ())
                        .withColor(0xA07878)
                    : Component.translatable("gui.binding.thrall.drop_off_how").withColor(0xC8AAA0));
        } else if (thrall.dropOff() != null && over(mouseX, mouseY, CLEAR_X, CLEAR_Y, 7, 7)) {
            lines.add(Component.translatable("gui.binding.thrall.clear_drop_off"));
        } else if (over(mouseX, mouseY, STATUS_X, TROUBLE_Y - 1, STATUS_W, 10) && troubleKey(thrall) != null) {
            // The tooltip key is the row's key with ".desc" appended, such as
            // gui.binding.thrall.trouble.pack_full.desc.
            lines.add(Component.translatable(troubleKey(thrall) + ".desc").withColor(0xC8AAA0));
        } else if (over(mouseX, mouseY, EYE_X, EYE_Y, 11, 9)) {
            lines.add(Component.translatable(thrall.isSelected() ? "gui.binding.thrall.selected"
                    : "gui.binding.thrall.not_selected"));
            lines.add(Component.translatable("gui.binding.thrall.selected_hint").withColor(0xA07878));
        }
        if (lines.isEmpty()) {
            return;
        }
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : lines) {
            // Each line is wrapped to 180 pixels, and all of them are drawn as one tooltip.
            wrapped.addAll(font.split(line, 180));
        }
        g.renderTooltip(font, wrapped, mouseX, mouseY);
    }

}
