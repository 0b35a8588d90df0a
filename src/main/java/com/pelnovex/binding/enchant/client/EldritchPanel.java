/*
 * Builds and draws a scrollable list of the eldritch inscriptions that the item in the menu's
 * potion slot supports, a four-cell idol gauge and one button per level of the chosen inscription,
 * and sends the chosen inscription and level to the server. tick rebuilds the rows only when that
 * item changes, keeps the selection by inscription and clamps scroll and level. Clicks, drags and
 * wheel input then change the selection, level and scroll offset, which rendering and tooltips
 * read. Whether a bind may go ahead always comes from EldritchTable.check, which the buttons,
 * status text, tooltips and bind share.
 */
package com.pelnovex.binding.enchant.client;

import com.pelnovex.binding.binding.TableTier;
import com.pelnovex.binding.enchant.Eldritch;
import com.pelnovex.binding.enchant.EldritchBindPayload;
import com.pelnovex.binding.enchant.EldritchTable;
import com.pelnovex.binding.menu.BindingTableMenu;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The eldritch part of the binding table screen: the list of inscriptions the
 * gear can take, the idol gauge and the level buttons. Coordinates are
 * relative to the screen's left and top edges.
 */
public final class EldritchPanel {

    private static final int LIST_X = 8;
    private static final int LIST_Y = 18;
    private static final int LIST_W = 120;
    private static final int ROW_H = 17;
    private static final int ROWS = 6;
    private static final int BAR_X = 130;
    private static final int BAR_W = 8;
    /**
     * 17 * 6 = 102, so the scroll rail is exactly as tall as the visible rows, and rowAt and the
     * rail hit test cover the same vertical range.
     */
    private static final int BAR_H = ROW_H * ROWS;
    private static final int THUMB_H = 15;

    private static final int RIGHT_X = 144;
    private static final int RIGHT_W = 78;

    private static final int GAUGE_X = 168;
    private static final int GAUGE_Y = 20;
    private static final int GAUGE_W = 26;
    private static final int GAUGE_H = 24;

    private static final int CELL_X = GAUGE_X + 2;
    private static final int CELL_W = 5;
    private static final int CELL_STEP = 6;
    /**
     * 20 + 24 - 3 = 41; segments stack upward from here, so segment k=0 spans y 37 to 41 and k=3
     * spans y 22 to 26.
     */
    private static final int CELL_BOTTOM = GAUGE_Y + GAUGE_H - 3;
    private static final int SEG_H = 4;
    private static final int SEG_STEP = 5;

    private static final int LEVEL_X = 181;
    private static final int LEVEL_Y = 45;
    private static final int LEVEL_W = 13;
    private static final int LEVEL_H = 10;
    private static final int LEVEL_STEP = 14;

    private static final int PICKED = 0xFF4A2468;
    private static final int HOVERED = 0xFF32203F;
    private static final int IDLE = 0xFF20152A;
    private static final int UNKNOWN = 0xFF1A1A1E;
    private static final int NAME = 0xFFE4C8FF;
    private static final int NAME_UNKNOWN = 0xFF6E6878;
    private static final int HAS = 0xFFB08ACF;
    private static final int OUTLINE = 0xFFE0B040;
    private static final int GAUGE_FULL = 0xFF6CE08A;
    private static final int GAUGE_EMPTY = 0xFF16261B;
    private static final int LACKING = 0xFF6A2020;
    private static final int BUTTON = 0xFF6A2E96;
    private static final int BUTTON_EDGE = 0xFF4A3A5A;
    private static final int BUTTON_TEXT = 0xFFE4C8FF;

    /**
     * Pairs an inscription with its registry holder and a level-1 enchanted book icon that is
     * built once per rebuild rather than once per frame.
     */
    private record Row(Eldritch eldritch, Holder<Enchantment> holder, ItemStack icon) {}

    private final BindingTableMenu menu;

    private final List<Row> rows = new ArrayList<>();
    /**
     * Copy of the item the current rows were built for; tick compares against it to skip
     * rebuilding.
     */
    private ItemStack rowsFor = ItemStack.EMPTY;

    @Nullable
    private Row selected;
    /**
     * 1-based level of the selected inscription, kept within 1..max level by clampLevel whenever
     * the selection changes.
     */
    private int level = 1;

    /**
     * Index of the first visible row, kept within 0..maxScroll().
     */
    private int scroll;
    private boolean dragging;

    public EldritchPanel(BindingTableMenu menu) {
        this.menu = menu;
    }

    /**
     * The panel has content only while EldritchTable accepts the item in the potion slot, which
     * gear() also reads.
     */
    public boolean active() {
        return EldritchTable.accepts(menu.getPotion());
    }

    private ItemStack gear() {
        return menu.getPotion();
    }

    public void tick() {
        var gear = gear();
        if (!active()) {
            rows.clear();
            rowsFor = ItemStack.EMPTY;
            return;
        }
        // A list that came out empty is not treated as up to date, so it is rebuilt on later
        // ticks, for example once a client level exists.
        if (ItemStack.isSameItemSameComponents(gear, rowsFor) && !rows.isEmpty()) return;

        rowsFor = gear.copy();
        rows.clear();
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // One row per Eldritch value whose holder resolves in the registry and which the item
        // supports, in the order of Eldritch.values().
        for (var eldritch : Eldritch.values()) {
            eldritch.holder(mc.level.registryAccess()).ifPresent(holder -> {
                if (!gear.supportsEnchantment(holder)) return;
                rows.add(new Row(eldritch, holder,
                        EnchantedBookItem.createForEnchantment(new EnchantmentInstance(holder, 1))));
            });
        }

        // Rows are new objects after a rebuild, so the selection is matched by inscription; it
        // becomes null if the new item doesn't support it.
        if (selected != null) {
            selected = rows.stream().filter(r -> r.eldritch() == selected.eldritch()).findFirst().orElse(null);
        }
        // The list may have shrunk: with 9 rows and scroll 3, a rebuild to 7 rows gives maxScroll
        // 1, so scroll becomes 1.
        scroll = Mth.clamp(scroll, 0, maxScroll());
        clampLevel();
    }

    private int maxScroll() {
        // Number of rows past the six visible ones, for example 9 rows give 3.
        return Math.max(0, rows.size() - ROWS);
    }

    private void clampLevel() {
        if (selected != null) {
            // For example, level 3 kept while selecting an inscription whose max level is 2
            // becomes 2.
            level = Mth.clamp(level, 1, selected.holder().value().getMaxLevel());
        }
    }

    // --- the contract with the server -------------------------------------

    private EldritchTable.Check check(Row row, int l) {
        // Runs EldritchTable.check with the client player, table tier, idol charges, item,
        // inscription, level and whether the player knows it. Its ok, problem and clash drive the
        // buttons, status line and tooltips.
        var mc = Minecraft.getInstance();
        return EldritchTable.check(mc.player, menu.getTier(), menu.getIdolCharges(),
                gear(), row.holder(), row.eldritch(), l, KnownClient.knows(row.eldritch()));
    }

    public boolean canBind() {
        return active() && selected != null && check(selected, level).ok();
    }

    public void bind() {
        // Re-checks before sending; the payload carries the container id, the inscription id and
        // the chosen level.
        if (!canBind() || selected == null) return;
        PacketDistributor.sendToServer(new EldritchBindPayload(
                menu.containerId, selected.eldritch().id(), level));
    }

    public Component status() {
        // Messages are chosen in order: no supported inscriptions, nothing selected, then ready or
        // the check's problem message.
        if (rows.isEmpty()) return Component.translatable("gui.binding.eldritch.none");
        if (selected == null) return Component.translatable("gui.binding.eldritch.choose");

        var check = check(selected, level);
        return check.ok()
                ? Component.translatable("gui.binding.eldritch.ready")
                : check.problem().message(check.clash(), level);
    }

    // --- input ------------------------------------------------------------

    @Nullable
    private Row rowAt(double x, double y) {
        // Converts to list-relative coordinates; for example a y of 18 + 40 gives 40 / 17 = 2, so
        // the row at index scroll + 2.
        x -= LIST_X;
        y -= LIST_Y;
        if (x < 0 || x >= LIST_W || y < 0 || y >= BAR_H) return null;
        var index = scroll + (int) (y / ROW_H);
        return index < rows.size() ? rows.get(index) : null;
    }

    private int levelAt(double x, double y) {
        if (selected == null) return 0;
        // Buttons start at x 181, are 14 apart and 13 wide, so a relative x of 195 to 207 gives
        // level 2. The 1-pixel gaps and having no selection give 0.
        for (var l = 1; l <= selected.holder().value().getMaxLevel(); l++) {
            var bx = x - (LEVEL_X + (l - 1) * LEVEL_STEP);
            var by = y - LEVEL_Y;
            if (bx >= 0 && bx < LEVEL_W && by >= 0 && by < LEVEL_H) return l;
        }
        return 0;
    }

    private boolean overGauge(double x, double y) {
        return x >= GAUGE_X && x < GAUGE_X + GAUGE_W
                && y >= GAUGE_Y && y < GAUGE_Y + GAUGE_H;
    }

    public boolean mouseClicked(double x, double y) {
        // Level buttons are tested first, then rows, then the scroll rail; a true result marks the
        // click as handled by the panel.
        var clickedLevel = levelAt(x, y);
        if (clickedLevel > 0) {
            level = clickedLevel;
            return true;
        }

        var row = rowAt(x, y);
        if (row != null) {
            selected = row;
            // Keeps the current level when the new inscription allows it, otherwise clamps it.
            clampLevel();
            return true;
        }

        // The rail can only be grabbed when there is something to scroll; dragging stays set until
        // mouseReleased.
        if (x >= BAR_X && x < BAR_X + BAR_W
                && y >= LIST_Y && y < LIST_Y + BAR_H
                && maxScroll() > 0) {
            dragging = true;
            scrollToBar(y);
            return true;
        }
        return false;
    }

    public boolean mouseDragged(double y) {
        if (!dragging) return false;
        scrollToBar(y);
        return true;
    }

    public void mouseReleased() {
        dragging = false;
    }

    public void scroll(double amount) {
        // Each wheel event moves exactly one row whatever the amount's size; a positive amount
        // moves toward the top.
        scroll = Mth.clamp(scroll - (int) Math.signum(amount), 0, maxScroll());
    }

    private void scrollToBar(double y) {
        // Centres the 15-pixel handle on the pointer over the 87 pixels of travel. With maxScroll
        // 3 and y = 69: (69 - 18 - 7.5) / 87 = 0.5, and round(1.5) = 2.
        var at = (float) (y - LIST_Y - THUMB_H / 2.0F) / (BAR_H - THUMB_H);
        scroll = Mth.clamp(Math.round(at * maxScroll()), 0, maxScroll());
    }

    // --- drawing ----------------------------------------------------------

    public void renderBg(GuiGraphics graphics, Font font, int x0, int y0, int mouseX, int mouseY) {
        // Hover uses panel-relative coordinates, like the click handlers.
        var hovered = rowAt(mouseX - x0, mouseY - y0);

        for (var r = 0; r < ROWS; r++) {
            var index = scroll + r;
            if (index >= rows.size()) break;

            var row = rows.get(index);
            var known = KnownClient.knows(row.eldritch());

            // Unknown inscriptions get a darker row and a dimmed icon.
            var rx = x0 + LIST_X;
            var ry = y0 + LIST_Y + r * ROW_H;
            // The selected row wins over unknown, and unknown wins over hover, so unknown rows
            // never show hover highlighting.
            var bg = row == selected ? PICKED
                    : !known ? UNKNOWN
                    : row == hovered ? HOVERED
                    : IDLE;
            graphics.fill(rx, ry, rx + LIST_W, ry + ROW_H - 1, bg);
            if (row == selected) graphics.renderOutline(rx, ry, LIST_W, ROW_H - 1, OUTLINE);

            graphics.pose().pushPose();
            // The 16-pixel item icon is drawn at 3/4 scale, so about 12 pixels, inside its own
            // pose push and pop.
            graphics.pose().translate(rx + 2, ry + 2, 0);
            graphics.pose().scale(0.75f, 0.75f, 1.0f);
            if (!known) graphics.setColor(0.40f, 0.40f, 0.45f, 1.0f);
            graphics.renderFakeItem(row.icon(), 0, 0);
            // Resets the tint so the dimming of unknown icons doesn't carry over to later draws.
            graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
            graphics.pose().popPose();

            // The level the item already has (this local shadows the level field). The mark shows
            // its numeral, "?" for unknown inscriptions not on the item, and nothing otherwise.
            var level = row.eldritch().level(gear());
            var mark = level > 0 ? numeral(level) : !known ? "?" : "";
            // Truncates the name to leave room for the icon and the mark: 120 - 22 - width(mark)
            // pixels.
            var name = font.plainSubstrByWidth(row.eldritch().displayName().getString(),
                    LIST_W - 22 - font.width(mark));
            graphics.drawString(font, name, rx + 16, ry + 4, known ? NAME : NAME_UNKNOWN, false);
            if (!mark.isEmpty()) {
                graphics.drawString(font, mark, rx + LIST_W - 4 - font.width(mark), ry + 4,
                        level > 0 ? HAS : NAME_UNKNOWN, false);
            }
        }

        // The rail is always drawn; the handle only moves when there is
        // something to scroll.
        var thumbY = y0 + LIST_Y + (maxScroll() == 0 ? 0
                : (int) (((BAR_H - THUMB_H) * ((float) scroll / maxScroll()))));
        // With scroll 1 of 3 the handle sits at 87 * 1/3 = 29 pixels down. It is grey when nothing
        // scrolls and uses the outline colour while dragging.
        graphics.fill(x0 + BAR_X + 1, thumbY, x0 + BAR_X + BAR_W - 1, thumbY + THUMB_H,
                maxScroll() == 0 ? 0xFF4A4A4A
                        : dragging ? OUTLINE
                        : 0xFFB26EF0);

        renderGauge(graphics, x0, y0);
        if (selected != null) renderLevels(graphics, font, x0, y0, mouseX, mouseY);
    }

    private void renderGauge(GuiGraphics graphics, int x0, int y0) {
        var charges = menu.getIdolCharges();
        // With nothing selected the cost is 0, so no segment pulses.
        var cost = selected == null ? 0 : EldritchTable.idolCost(level);
        // Oscillates between 0 and 1, with a period of about 2π * 160 ≈ 1005 ms.
        var pulse = 0.5f + 0.5f * Mth.sin(Util.getMillis() / 160.0f);

        for (var i = 0; i < 4; i++) {
            // Cells past the end of the charges array draw as empty; only four segments per cell
            // are drawn whatever the fill.
            var fill = i < charges.length ? charges[i] : 0;
            var cx = x0 + CELL_X + i * CELL_STEP;

            for (var k = 0; k < 4; k++) {
                var top = y0 + CELL_BOTTOM - (k + 1) * SEG_STEP + 1;
                var filled = k < fill;
                var color = filled ? GAUGE_FULL : GAUGE_EMPTY;

                // Ready: the strokes the work would spend breathe.
                if (filled && k >= fill - cost) {
                    // Applies to each cell separately: with fill 3 and cost 2, segments k=1 and
                    // k=2 pulse between the full and empty colours.
                    color = blend(GAUGE_FULL, GAUGE_EMPTY, 0.25f + 0.60f * pulse);
                }
                // Not ready: the missing strokes breathe too.
                if (!filled && cost > fill && k < cost) {
                    // With fill 1 and cost 3, empty segments k=1 and k=2 pulse toward the lacking
                    // colour.
                    color = blend(LACKING, GAUGE_EMPTY, 0.35f * pulse);
                }
                graphics.fill(cx, top, cx + CELL_W, top + SEG_H, color);
            }
        }
    }

    private void renderLevels(GuiGraphics graphics, Font font, int x0, int y0, int mouseX, int mouseY) {
        if (selected == null) return;
        var hovered = levelAt(mouseX - x0, mouseY - y0);

        for (var l = 1; l <= selected.holder().value().getMaxLevel(); l++) {
            var bx = x0 + LEVEL_X + (l - 1) * LEVEL_STEP;
            var by = y0 + LEVEL_Y;
            var picked = l == level;
            // Each button is checked at its own level, so only the levels that would fail get the
            // reddish numeral.
            var can = check(selected, l).ok();

            graphics.fill(bx, by, bx + LEVEL_W, by + LEVEL_H,
                    picked ? BUTTON : l == hovered ? HOVERED : IDLE);
            graphics.renderOutline(bx, by, LEVEL_W, LEVEL_H, picked ? OUTLINE : BUTTON_EDGE);

            var numeral = numeral(l);
            graphics.drawString(font, numeral,
                    bx + (LEVEL_W - font.width(numeral)) / 2 + 1, by + 1,
                    picked ? 0xFFFFFFFF : can ? BUTTON_TEXT : 0xFF9A6A6A,
                    false);
        }
    }

    /** Draws the level label, the experience cost and the status text, in screen-relative coordinates. */
    public void renderLabels(GuiGraphics graphics, Font font, boolean ready) {
        if (selected != null) {
            graphics.drawString(font, Component.translatable("gui.binding.eldritch.level"),
                    RIGHT_X, 46, 0x404040, false);

            // Only colours the cost line; creative instabuild counts as affordable whatever the
            // experience level.
            var affordable = Minecraft.getInstance().player != null
                    && (Minecraft.getInstance().player.getAbilities().instabuild
                    || Minecraft.getInstance().player.experienceLevel >= EldritchTable.xpCost(level));
            graphics.drawString(font,
                    Component.translatable("gui.binding.eldritch.cost_short", EldritchTable.xpCost(level)),
                    RIGHT_X, 60, affordable ? 0x2E7D32 : 0x9A2020,
                    false);
        }

        // Status is wrapped to 78 pixels and at most two lines are drawn; the rest are dropped.
        // The caller decides the ready colour.
        var lines = font.split(status(), RIGHT_W);
        for (var i = 0; i < Math.min(2, lines.size()); i++) {
            graphics.drawString(font, lines.get(i), RIGHT_X, 75 + i * 10,
                    ready ? 0x2E7D32 : 0x5A4A6A, false);
        }
    }

    /** Only overrides vanilla when the pointer is somewhere the panel is. */
    public boolean renderTooltip(GuiGraphics graphics, Font font, int mouseX, int mouseY, int x0, int y0) {
        // Priority is row, then level button, then gauge; anywhere else it returns false and draws
        // nothing.
        double x = mouseX - x0;
        double y = mouseY - y0;
        var lines = new ArrayList<FormattedCharSequence>();

        var row = rowAt(x, y);
        var hoveredLevel = levelAt(x, y);

        if (row != null) {
            // The selected row shows the chosen level, and any other row shows level 1.
            var showing = row == selected ? level : 1;
            describe(lines, font, row, showing);
            if (!KnownClient.knows(row.eldritch())) {
                lines.add(Component.translatable("gui.binding.eldritch.unknown")
                        .withStyle(ChatFormatting.RED).getVisualOrderText());
                lines.addAll(font.split(Component.translatable("gui.binding.eldritch.unknown.hint")
                        .withStyle(ChatFormatting.GRAY), 190));
            }
            var has = row.eldritch().level(gear());
            if (has > 0) {
                lines.add(Component.translatable("gui.binding.eldritch.has", numeral(has))
                        .withStyle(ChatFormatting.DARK_PURPLE).getVisualOrderText());
            }
        } else if (hoveredLevel > 0 && selected != null) {
            describe(lines, font, selected, hoveredLevel);
            // The cost line is green or red from the check at the hovered level, which may differ
            // from the chosen one.
            var check = check(selected, hoveredLevel);
            lines.add(Component.translatable("gui.binding.eldritch.cost",
                    EldritchTable.xpCost(hoveredLevel), EldritchTable.idolCost(hoveredLevel))
                    .withStyle(check.ok() ? ChatFormatting.GREEN : ChatFormatting.RED).getVisualOrderText());
            if (!check.ok()) {
                lines.addAll(font.split(check.problem().message(check.clash(), hoveredLevel)
                        .withStyle(ChatFormatting.GRAY), 190));
            }
        } else if (overGauge(x, y)) {
            var charges = menu.getIdolCharges();
            var readout = new StringBuilder();
            // Joins the charges with a middle dot, for example 2 · 0 · 4 · 1, and passes 4 as the
            // second argument.
            for (var i = 0; i < charges.length; i++) {
                readout.append(i > 0 ? " \u00b7 " : "").append(charges[i]);
            }
            lines.add(Component.translatable("gui.binding.binding_table.idol_charge")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD).getVisualOrderText());
            lines.add(Component.translatable("gui.binding.binding_table.idol_values",
                            readout.toString(), 4)
                    .withStyle(ChatFormatting.WHITE).getVisualOrderText());
            lines.addAll(font.split(Component.translatable("gui.binding.binding_table.idol_hint")
                    .withStyle(ChatFormatting.GRAY), 190));
            if (selected != null) {
                lines.add(Component.translatable("gui.binding.eldritch.idols",
                                EldritchTable.idolCost(level))
                        .withStyle(check(selected, level).problem() == EldritchTable.Problem.IDOLS
                                ? ChatFormatting.RED : ChatFormatting.GREEN).getVisualOrderText());
            }

            // The highest level the table's tier allows.
            var ceiling = EldritchTable.maxLevel(menu.getTier());
            // A ceiling of 0 or less shows the tier problem text, 3 or more uses the levels_top
            // key, and 1 or 2 uses the levels key.
            var reach = ceiling <= 0
                    ? Component.translatable("gui.binding.eldritch.problem.tier")
                    : ceiling >= 3
                    ? Component.translatable("gui.binding.eldritch.levels_top", numeral(ceiling))
                    : Component.translatable("gui.binding.eldritch.levels", numeral(ceiling));
            lines.add(reach.copy().withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText());
        } else {
            return false;
        }

        graphics.renderTooltip(font, lines, mouseX, mouseY);
        return true;
    }

    private void describe(List<FormattedCharSequence> lines, Font font, Row row, int l) {
        lines.add(row.eldritch().displayName(l).withStyle(ChatFormatting.BOLD).getVisualOrderText());
        lines.addAll(font.split(row.eldritch().gift(l), 200));
        lines.addAll(font.split(row.eldritch().price(l), 200));

        // Levels 3 and up end with TableTier.fullName(6); lower levels end with fullName(5).
        var cut = l >= 3 ? 6 : 5;
        lines.add(TableTier.fullName(cut).withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText());
    }

    private static String numeral(int level) {
        // Any level other than 2 or 3, including 0 or 4, becomes "I".
        return switch (level) {
            case 2 -> "II";
            case 3 -> "III";
            default -> "I";
        };
    }

    /** Linear blend of two RGB colours; the result is fully opaque. */
    private static int blend(int a, int b, float t) {
        // t = 0 gives a and t = 1 gives b; alpha is dropped and each channel is truncated. For
        // full and empty at 0.5, red is 108 + (22 - 108) * 0.5 = 65.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }
}
