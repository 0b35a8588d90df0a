/*
 * Draws and drives the anatomy table's client screen from the block entity that the menu exposes,
 * read again on every frame and tick. The player's choices go back to the server as numbered
 * container button clicks: the organ's index (0 to 9) for an organ cavity, 100 for the brain, 101
 * to hollow and 102 to butcher. The checks cuttable, canHollow and canButcher decide both what a
 * click sends and how cavities and buttons are drawn. State kept only on the screen covers the
 * drag-turned view angles, a butcher confirmation countdown and a short flash of the last cut's
 * result, which containerTick finds by watching the table's cut counter change.
 */
package com.pelnovex.binding.anatomytable.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.anatomytable.AnatomyStructure;
import com.pelnovex.binding.anatomytable.AnatomyTableBlockEntity;
import com.pelnovex.binding.anatomytable.AnatomyTableMenu;
import com.pelnovex.binding.anatomytable.Dissection;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.corpse.CorpseKinds;
import com.pelnovex.binding.viscera.gear.GearItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The anatomy table's screen: the body view on the left, the organ tray and the
 * hollow/butcher buttons on the right, with an info column describing the body.
 */
public class AnatomyTableScreen extends AbstractContainerScreen<AnatomyTableMenu> {

    /**
     * One atlas holds the panel background, button states, cavity cells and icons, so every blit
     * passes the atlas size from the next line.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding", "textures/gui/container/anatomy_table.png");
    private static final int TEX_W = 512, TEX_H = 256;

    // ---- viewing area ----
    private static final int VIEW_X = 8, VIEW_Y = 18, VIEW_W = 100, VIEW_H = 113;

    // ---- the tray ----
    /** Tray origin, cavity size and grid step, in pixels. */
    private static final int TRAY_X = 112, TRAY_Y = 18, CAVITY = 18, STEP = 19;
    private static final int TRAY_ROWS = 5;

    // ---- the buttons ----
    private static final int INFO_X = 154, INFO_Y = 18, INFO_W = 94;
    /**
     * Both action buttons share this size and the info column's x, so drawing, hit testing and
     * tooltips all use the same rectangle.
     */
    private static final int BUTTON_W = 94, BUTTON_H = 18;
    /**
     * Panel-relative tops of the hollow and butcher buttons; the butcher button sits 21 px below
     * the hollow one.
     */
    private static final int HOLLOW_Y = 92, BUTCHER_Y = 113;
    /**
     * Button backgrounds are stacked down this column, one 18 px row per state (normal, hover,
     * inactive, armed).
     */
    private static final int BUTTON_U = 256;
    private static final int CAVITY_U = 352;   // cavity sprites along the top row; action icons sit below at ICON_V
    /**
     * Action icons are 9 px cells at a 10 px stride: cell 0 hollow, cell 1 butcher, cell 2 the
     * lock overlay.
     */
    private static final int ICON_U = 352, ICON_V = 20;

    /**
     * Text colours for normal text, secondary text, and met or failed requirements.
     */
    private static final int TEXT = 0xE8DCC8, DIM = 0xA89494, GOOD = 0x8FD694, BAD = 0xE86A6A;

    // ---- the cut ----
    /** Drag-to-turn state and its two angles. */
    private float yaw = 0f;
    /**
     * Tilt in degrees, kept between 20 and 90 by mouseDragged; yaw is wrapped to plus or minus
     * 180.
     */
    private float tilt = 62f;
    /**
     * Set only by a left click inside the view while a body lies on the table; any mouse release
     * clears it.
     */
    private boolean dragging = false;

    /**
     * Ticks left on the butcher confirmation; above zero means the next click on the button
     * butchers.
     */
    private int armed;
    /**
     * Starts at -1 so the first tick only records the table's cut count and does not flash a cut
     * made before the screen opened.
     */
    private int seenCuts = -1;
    /**
     * Ticks left on the cut-result flash and status line, set to 60 when a new cut shows up.
     */
    private int resultTicks;
    /**
     * Button id of the cavity last cut (organ index, or 100 for the brain), matched against each
     * cavity when flashing.
     */
    private int resultCut = -1;
    private boolean resultWhole;

    /**
     * The panel is 256 × 226, with the inventory label moved to sit below the body view.
     */
    public AnatomyTableScreen(AnatomyTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 256;
        imageHeight = 226;
        inventoryLabelX = 48;
        inventoryLabelY = 133;
    }

    // ---------------------------------------------------------------------------------------------
    // Accessors

    /** The block entity behind the menu, if any. */
    @Nullable private AnatomyTableBlockEntity table() { return menu.table(); }

    /**
     * Table tier from the menu; the checks below treat 2 as the tier that allows brain cuts and
     * above 0 as the tier that allows butchering.
     */
    private int tier() { return menu.tier(); }

    /**
     * Null when no block entity is present or the table reports no kind for its body.
     */
    @Nullable private CorpseKinds.Kind kind() { var t = table(); return t == null ? null : t.kind(); }
    private Dissection dissection() { var t = table(); return t == null ? Dissection.NONE : t.dissection(); }
    private boolean hasBody() { var t = table(); return t != null && t.hasCorpse(); }
    /**
     * True when a body lies on the table, its kind is known and the table's tier is at least the
     * kind's required tier.
     */
    private boolean workable() { var kind = kind(); return hasBody() && kind != null && tier() >= kind.tier(); }

    // ---------------------------------------------------------------------------------------------
    // Geometry

    /** One tray cavity. {@code organ == null} is the brain. */
    private record Cavity(int button, @Nullable Organ.Kind organ, int x, int y) {
        /**
         * A brain cavity carries button id 100 and no organ kind.
         */
        boolean brain() { return organ == null; }
    }

    /** The tray's cavities for the body on the table, in display order. */
    private List<Cavity> cavities() {
        // The brain cavity is always first, centred over the two organ columns, and it is the only
        // entry when the table has no body or no known kind.
        List<Cavity> out = new ArrayList<>();
        out.add(new Cavity(100, null, TRAY_X + 9, TRAY_Y));
        CorpseKinds.Kind kind = kind();
        if (kind == null || !hasBody()) return out;

        List<Organ.Kind> organs = kind.organs();
        // Organs are laid out two per row, ordered by their ordinal.
        List<Integer> pending = new ArrayList<>();
        // Only the first ten organs of the kind get cavities; the same cap of 10 limits the organ
        // total in the info column.
        for (int i = 0; i < Math.min(organs.size(), 10); i++) pending.add(i);
        // Each cavity keeps the organ's index in kind.organs() as its button id, so sorting the
        // indices changes the display order without changing what a click sends.
        pending.sort((a, b) -> Integer.compare(organs.get(a).ordinal(), organs.get(b).ordinal()));
        int n = Math.min(pending.size(), 10);
        for (int i = 0; i < n; i++) {
            int row = i / 2;
            int col = i % 2;
            // A lone last organ in the left column is centred between both columns.
            int x = TRAY_X + ((col == 0 && i == n - 1) ? 9 : col * STEP);
            // Organ rows start one step below the brain: row 0 at y 37, row 1 at 56, row 2 at 75.
            int y = TRAY_Y + STEP + row * STEP;
            out.add(new Cavity(pending.get(i), organs.get(pending.get(i)), x, y));
        }
        return out;
    }

    /**
     * The brain is tracked by its own flag in the dissection, and organs by their index.
     */
    private boolean taken(Cavity c) {
        Dissection d = dissection();
        return c.brain() ? d.brain() : d.taken(c.button());
    }

    /**
     * An organ cavity needs only a workable, untaken body; the brain also needs a kind that has
     * one and a table of tier 2 or higher.
     */
    private boolean cuttable(Cavity c) {
        CorpseKinds.Kind kind = kind();
        if (!workable() || kind == null || taken(c)) return false;
        if (c.brain()) return kind.brain() && tier() >= 2;
        return true;
    }

    private int sinew() {
        // Counts the sinew carried by the local player; reads 0 while there is no client or
        // player.
        return minecraft == null || minecraft.player == null ? 0 : minecraft.player.getInventory().countItem(GearItems.SINEW.get());
    }

    private boolean free() {
        // True for a player with infinite materials, who may hollow without carrying sinew.
        return minecraft != null && minecraft.player != null && minecraft.player.hasInfiniteMaterials();
    }

    /**
     * Every organ taken, and the brain out where the table's tier allows cutting it.
     * Below that tier a brain left inside doesn't block the hollow.
     */
    private boolean emptied() {
        CorpseKinds.Kind kind = kind();
        if (kind == null) return false;
        Dissection d = dissection();
        boolean brainInside = kind.brain() && !d.brain();
        // With no organs left, a tier 1 table may hollow a body whose brain is still inside, while
        // a tier 2 table first needs the brain cut out.
        return d.left(kind.organs()) == 0 && (!brainInside || tier() < 2);
    }

    private boolean canHollow() {
        // Hollowing also needs at least two sinew unless materials are free; the hollow tooltip
        // shows the same requirements as a checklist.
        return workable() && emptied() && (free() || sinew() >= 2);
    }

    private boolean canButcher() {
        // Butchering needs only a body and a tier above 0, not a known kind or a high enough tier.
        return hasBody() && tier() > 0;
    }

    // ---------------------------------------------------------------------------------------------
    // Hit testing

    @Nullable private Cavity cavityAt(double mouseX, double mouseY) {
        // Cavities are rebuilt on each call and tested in display order; the first 18 × 18 cell
        // under the cursor wins.
        for (Cavity c : cavities()) {
            double lx = mouseX - (leftPos + c.x());
            double ly = mouseY - (topPos + c.y());
            if (lx >= 0 && lx < CAVITY && ly >= 0 && ly < CAVITY) return c;
        }
        return null;
    }

    /**
     * Converts screen coordinates to panel coordinates by subtracting leftPos and topPos; the
     * rectangle includes its top-left edge and excludes its far edges.
     */
    private boolean over(double mouseX, double mouseY, int x, int y, int w, int h) {
        double lx = mouseX - (leftPos + x);
        double ly = mouseY - (topPos + y);
        return lx >= 0 && lx < w && ly >= 0 && ly < h;
    }

    private boolean overView(double mouseX, double mouseY) {
        return over(mouseX, mouseY, VIEW_X, VIEW_Y, VIEW_W, VIEW_H);
    }

    // ---------------------------------------------------------------------------------------------
    // Input

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons and clicks outside these areas go to
        // the container's own slot handling.
        if (button == 0) {
            Cavity cavity = cavityAt(mouseX, mouseY);
            if (cavity != null) {
                if (cuttable(cavity)) press(cavity.button());
                // A click on a cavity is used up even when the cut is not allowed, so it never
                // reaches slot handling.
                return true;
            }
            if (over(mouseX, mouseY, INFO_X, HOLLOW_Y, BUTTON_W, BUTTON_H)) {
                if (canHollow()) press(101);
                return true;
            }
            if (over(mouseX, mouseY, INFO_X, BUTCHER_Y, BUTTON_W, BUTTON_H)) {
                if (canButcher()) {
                    // Butchering takes two clicks: the first arms the button, and a second click
                    // before containerTick runs the countdown out sends id 102.
                    if (armed > 0) {
                        press(102);
                        armed = 0;
                    } else {
                        armed = 60;     // three seconds to confirm
                        playClick(0.8f);
                    }
                }
                return true;
            }
            // Dragging starts only over the view with a body present, and the drag handler then
            // turns the model instead of moving items.
            if (overView(mouseX, mouseY) && hasBody()) { dragging = true; return true; }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) {
            // Each pixel of horizontal drag turns the body 2.5 degrees; the angle wraps so it
            // never grows without bound.
            yaw = Mth.wrapDegrees(yaw + (float) dx * 2.5f);
            // Dragging down by 10 px lowers tilt by 15 degrees, never below 20 or above 90.
            tilt = Mth.clamp(tilt - (float) dy * 1.5f, 20f, 90f);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void press(int buttonId) {
        // Does nothing without a game mode to carry the click, and then plays no sound.
        if (minecraft == null || minecraft.gameMode == null) return;
        // Sends only the button id; the server's menu decides what that id does.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        playClick(1f);
    }

    private void playClick(float pitch) {
        if (minecraft != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Reads as (armed > 0 and it just reached 0) or butchering is no longer allowed; either
        // way the confirmation is dropped.
        if (armed > 0 && --armed == 0 || !canButcher()) armed = 0;

        if (resultTicks > 0) resultTicks--;
        AnatomyTableBlockEntity table = table();
        if (table != null) {
            // A change in the table's cut count with a valid last cut index starts a 60-tick flash
            // of that cut's result.
            if (seenCuts >= 0 && table.cuts() != seenCuts && table.lastCut() >= 0) {
                resultTicks = 60;
                resultCut = table.lastCut();
                resultWhole = table.lastWhole();
            }
            seenCuts = table.cuts();
        }
        // With the body gone, a pending flash and the turned yaw are cleared; tilt keeps its
        // value.
        if (!hasBody()) { resultTicks = 0; yaw = 0; }
    }

    // ---------------------------------------------------------------------------------------------
    // Rendering

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x0 = leftPos, y0 = topPos;
        // The background blit is drawn first, so the body, tray and buttons after it appear on
        // top.
        graphics.blit(TEXTURE, x0, y0, 0, 0, imageWidth, imageHeight, TEX_W, TEX_H);

        renderBody(graphics, x0, y0, partialTick);
        renderTray(graphics, x0, y0, mouseX, mouseY);
        renderButton(graphics, x0 + INFO_X, y0 + HOLLOW_Y, canHollow(), false, 0,
                Component.translatable("gui.binding.anatomy_table.hollow"), mouseX, mouseY);
        renderButton(graphics, x0 + INFO_X, y0 + BUTCHER_Y, canButcher(), armed > 0, 1,
                Component.translatable(armed > 0 ? "gui.binding.anatomy_table.butcher_confirm"
                        : "gui.binding.anatomy_table.butcher"), mouseX, mouseY);
    }

    /** The body, scaled to fit the viewing area at any tilt and yaw. */
    private void renderBody(GuiGraphics graphics, int x0, int y0, float partialTick) {
        AnatomyTableBlockEntity table = table();
        Entity body = table == null ? null : table.displayEntity();
        if (body == null) return;

        float length = CorpseDisplay.length(body);
        float width = CorpseDisplay.width(body);
        float depth = CorpseDisplay.depth(body);
        float pitch = tilt * Mth.DEG_TO_RAD;
        // Width on screen grows with yaw as the body turns lengthwise; tilt sets the height on
        // screen from the body's length and depth.
        float footprint = Math.max(width, Math.abs(Mth.sin(yaw * Mth.DEG_TO_RAD)) * length);
        float profile = length * Mth.sin(pitch) + depth * Mth.cos(pitch);

        // At most 58 px per block. For length 1.8, width 0.6, depth 0.3 at yaw 0 and tilt 62:
        // footprint 0.6 gives 86/0.6 ≈ 143, profile ≈ 1.73 gives 97/1.73 ≈ 56, so scale ≈ 56.
        float scale = Math.min(58f,
                Math.min((VIEW_W - 14) / footprint, (VIEW_H - 16) / Math.max(0.2f, profile)));

        // Tier 4 tables make the view pulse: the scale is multiplied by 1 plus 0.012 times the
        // beat value for the table's phase.
        if (tier() >= 4 && minecraft != null && minecraft.level != null) {
            float t = AnatomyTableBlockEntity.beatPhase(minecraft.level.getGameTime(), menu.pos()) + partialTick;
            scale *= 1f + 0.012f * AnatomyTableRenderer.beat(t);
        }

        // The scissor is inset 1 px inside the view frame, so the model cannot draw over the
        // frame's border.
        graphics.enableScissor(x0 + VIEW_X + 1, y0 + VIEW_Y + 1, x0 + VIEW_X + VIEW_W - 1, y0 + VIEW_Y + VIEW_H - 1);
        PoseStack pose = graphics.pose();
        pose.pushPose();
        // Centres the model in the view, 2 px low, and lifts it 100 units in z above the flat GUI
        // layers.
        pose.translate(x0 + VIEW_X + VIEW_W / 2f, y0 + VIEW_Y + VIEW_H / 2f + 2f, 100f);
        // The negative z scale flips depth for the GUI's projection, as inventory entity rendering
        // does.
        pose.scale(scale, scale, -scale);
        // The added 180 degrees turn the body upright for the screen, and tilt then tips it back.
        pose.mulPose(Axis.XP.rotationDegrees(180f + tilt));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(0f, -depth * 0.5f, 0f);
        CorpseDisplay.layOut(pose, body);

        Lighting.setupForEntityInInventory();
        RenderSystem.runAsFancy(() -> CorpseDisplay.draw(body, pose, graphics.bufferSource(), LightTexture.FULL_BRIGHT));
        // The buffered vertices are flushed while entity lighting is still set; otherwise they
        // would draw later under the restored item lighting.
        graphics.flush();
        Lighting.setupFor3DItems();

        pose.popPose();
        graphics.disableScissor();
    }

    /** The brain cavity, up to ten organ cavities, and lock overlays. */
    private void renderTray(GuiGraphics graphics, int x0, int y0, int mouseX, int mouseY) {
        Cavity hovered = cavityAt(mouseX, mouseY);
        CorpseKinds.Kind kind = kind();
        AnatomyTableBlockEntity table = table();
        CorpseData data = table == null ? null : table.data();

        for (Cavity cavity : cavities()) {
            int x = x0 + cavity.x(), y = y0 + cavity.y();
            boolean taken = taken(cavity);
            // An empty brain cavity (kind without a brain) counts as not present, so it shows the
            // empty cell and no item.
            boolean present = hasBody() && !taken && (!cavity.brain() || kind != null && kind.brain());
            boolean locked = present && !cuttable(cavity);
            // Cavities are rebuilt on every call, so a hover also matches by button id and not
            // only by being the same object.
            boolean hover = cavity == hovered || hovered != null && hovered.button() == cavity.button();

            // Cavity sprite: brain cells 4/5, organ cells 0-3 by state.
            int hole = cavity.brain()
                    ? (present && !locked && hover ? 5 : 4)
                    : (!present ? 2 : locked ? 3 : hover ? 1 : 0);
            graphics.blit(TEXTURE, x, y, CAVITY_U + hole * CAVITY, 0, CAVITY, CAVITY, TEX_W, TEX_H);

            // Flash the outcome of the last cut
            if (resultTicks > 0 && cavity.button() == resultCut) {
                // Alpha 0x70 holds for the first 40 of the 60 ticks, then fades; at 10 ticks left
                // it is 0x70 × 0.5 = 0x38.
                int wash = (int) (0x70 * Math.min(1f, resultTicks / 20f));
                graphics.fill(x + 1, y + 1, x + CAVITY - 1, y + CAVITY - 1,
                        (wash << 24) | (resultWhole ? 0x60D070 : 0xE03030));
            }
            if (!present) continue;

            // The organ itself, dimmed while locked
            ItemStack item = cavity.brain() ? CorpseItems.brain(data == null ? null : data.type()) : new ItemStack(cavity.organ().item());
            // Tints the item for a locked organ; the colour is reset right after so it does not
            // carry over to later drawing.
            if (locked) graphics.setColor(0.45f, 0.40f, 0.40f, 1f);
            graphics.renderItem(item, x + 1, y + 1);
            graphics.setColor(1f, 1f, 1f, 1f);

            // Lock overlay, drawn above the item.
            if (locked) {
                graphics.pose().pushPose();
                // Items are drawn at a raised z, so the lock icon is pushed further up to land on
                // top of the item.
                graphics.pose().translate(0, 0, 200);
                graphics.blit(TEXTURE, x + CAVITY - 9, y + CAVITY - 10, ICON_U + 20, ICON_V, 9, 9, TEX_W, TEX_H);
                graphics.pose().popPose();
            }
        }
    }

    private void renderButton(GuiGraphics graphics, int x, int y, boolean active, boolean armedNow,
                              int icon, Component label, int mouseX, int mouseY) {
        // An inactive button never shows a hover state.
        boolean hover = active && mouseX >= x && mouseX < x + BUTTON_W && mouseY >= y && mouseY < y + BUTTON_H;
        // Chooses the background row: inactive wins over armed, and armed wins over hover.
        int state = !active ? 2 : armedNow ? 3 : hover ? 1 : 0;
        graphics.blit(TEXTURE, x, y, BUTTON_U, state * BUTTON_H, BUTTON_W, BUTTON_H, TEX_W, TEX_H);
        if (!active) graphics.setColor(0.5f, 0.5f, 0.5f, 1f);
        graphics.blit(TEXTURE, x + 5, y + 5, ICON_U + icon * 10, ICON_V, 9, 9, TEX_W, TEX_H);
        graphics.setColor(1f, 1f, 1f, 1f);

        int color = !active ? 0x7A6A6A
                : armedNow ? 0xFFD0C0
                : hover ? 0xFFF4E0 : TEXT;
        // Centres the label in the 72 px to the right of the icon gap; a 40 px label starts at x +
        // 34.
        int textX = x + 18 + (72 - font.width(label)) / 2;
        graphics.drawString(font, label, textX, y + 5, color, true);
    }

    // ---------------------------------------------------------------------------------------------
    // Labels and tooltips

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel, since the container screen calls
        // renderLabels with the pose already moved to leftPos and topPos.
        graphics.drawString(font, title, titleLabelX, titleLabelY, TEXT, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, DIM, false);

        int tier = tier();
        Component badge = AnatomyStructure.fullName(tier);
        // The tier badge is right-aligned 8 px in from the panel edge on the title row; the
        // tooltip hit test uses the same x.
        graphics.drawString(font, badge, imageWidth - 8 - font.width(badge), titleLabelY, AnatomyStructure.color(tier), false);

        if (!hasBody()) {
            List<FormattedCharSequence> hint = font.split(Component.translatable("gui.binding.anatomy_table.empty_hint"), VIEW_W - 12);
            // Lines are 10 px apart, so subtracting 5 px per line centres the block; two lines
            // start at y 18 + 56 − 10 = 64.
            int y = VIEW_Y + VIEW_H / 2 - hint.size() * 5;
            for (FormattedCharSequence line : hint) {
                graphics.drawString(font, line, VIEW_X + (VIEW_W - font.width(line)) / 2, y, 0xD8C4B4, true);
                y += 10;
            }
        }

        renderInfo(graphics);
    }

    /** The right column, filled with whatever lies on the table. */
    private void renderInfo(GuiGraphics graphics) {
        int x = INFO_X + 3, y = INFO_Y + 3, w = INFO_W - 6;

        AnatomyTableBlockEntity table = table();
        CorpseKinds.Kind kind = kind();
        int tier = tier();

        List<Line> lines = new ArrayList<>();
        if (hasBody() && table != null) {
            CorpseData data = table.data();
            // Uses the corpse data's type name when present, and otherwise the corpse item's hover
            // name.
            Component name = data != null ? data.typeName() : table.corpse().getHoverName();
            // The body's name, wrapped to at most two lines.
            List<FormattedCharSequence> fit = font.split(name, w);
            for (int i = 0; i < Math.min(2, fit.size()); i++) { graphics.drawString(font, fit.get(i), x, y, TEXT, false); y += 10; }
            if (kind == null) {
                lines.add(new Line(Component.translatable("gui.binding.anatomy_table.strange"), DIM));
            } else {
                boolean ok = tier >= kind.tier();
                lines.add(new Line(Component.translatable("gui.binding.anatomy_table.needs",
                        AnatomyStructure.numeral(kind.tier())).append(ok ? " ✔" : " ✘"), ok ? GOOD : BAD));
                if (ok) {
                    lines.add(new Line(Component.translatable("gui.binding.anatomy_table.whole", pct(tier)), DIM));
                    // The total uses the same cap of ten as the tray, while the count left comes
                    // from the dissection over the kind's full organ list.
                    int total = Math.min(kind.organs().size(), 10);
                    lines.add(new Line(Component.translatable("gui.binding.anatomy_table.organs_left",
                            dissection().left(kind.organs()), total), DIM));
                }
            }
        } else {
            lines.add(new Line(Component.translatable("gui.binding.anatomy_table.empty"), TEXT));
            lines.add(new Line(Component.translatable("gui.binding.anatomy_table.whole", pct(tier)), DIM));
            lines.add(new Line(Component.translatable(tier >= 2 ? "gui.binding.anatomy_table.brains_yes"
                    : "gui.binding.anatomy_table.brains_no", AnatomyStructure.numeral(2)), DIM));
        }
        for (Line line : lines) {
            // Each line is cut to the column width as plain text, so any styling in the component
            // is dropped.
            graphics.drawString(font, font.plainSubstrByWidth(line.text().getString(), w), x, y, line.color(), false);
            y += 10;
        }

        Line status = status();
        if (status != null) {
            // The status sits near the bottom of the column, but never over the lines above it.
            List<FormattedCharSequence> wrapped = font.split(status.text(), w);
            int n = Math.min(2, wrapped.size());
            // The status ends at INFO_Y + 69, just above the hollow button; two status lines start
            // at y 67, or lower if the lines above already reach past that.
            int top = Math.max(y, INFO_Y + 69 - n * 10);
            for (int i = 0; i < n; i++)
                graphics.drawString(font, wrapped.get(i), x, top + i * 10, status.color(), false);
        }
    }

    private record Line(Component text, int color) {}

    private static String pct(int tier) {
        // The tier's whole chance as a rounded percentage, for example 0.25 gives "25%".
        return Math.round(AnatomyStructure.wholeChance(tier) * 100) + "%";
    }

    /** The status line: the last cut's result, or what the body needs next. */
    @Nullable private Line status() {
        CorpseKinds.Kind kind = kind();
        // A fresh cut result takes priority over every other status, even with an unknown kind.
        if (resultTicks > 0 && resultCut != -1 && hasBody()) {
            return new Line(Component.translatable(resultWhole ? "gui.binding.anatomy_table.came_out_whole"
                    : "gui.binding.anatomy_table.ruined"), resultWhole ? GOOD : BAD);
        }
        if (hasBody() && kind != null) {
            if (tier() < kind.tier()) {
                return new Line(Component.translatable("gui.binding.anatomy_table.too_low",
                        AnatomyStructure.name(kind.tier())), BAD);
            }
            Dissection d = dissection();
            // Checks run in the order they block hollowing: tier first, then organs left, then the
            // brain, then sinew.
            if (d.left(kind.organs()) > 0) return new Line(Component.translatable("gui.binding.anatomy_table.cut_hint"), DIM);
            if (kind.brain() && !d.brain()) {
                // Matches emptied(): at tier 2 and above the brain must come out first, while
                // below it the status says the brain is scooped out with the hollow.
                return tier() >= 2
                        ? new Line(Component.translatable("gui.binding.anatomy_table.brain_first"), DIM)
                        : new Line(Component.translatable("gui.binding.anatomy_table.brain_scooped"), DIM);
            }
            if (!free() && sinew() < 2) {
                return new Line(Component.translatable("gui.binding.anatomy_table.need_sinew", 2), BAD);
            }
            return new Line(Component.translatable("gui.binding.anatomy_table.ready"), GOOD);
        }
        // No status for an empty table or a body of unknown kind.
        return null;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The screen's own tooltips replace the slot tooltip; the slot tooltip is drawn only when
        // none apply.
        super.render(graphics, mouseX, mouseY, partialTick);
        List<Component> tooltip = tooltip(mouseX, mouseY);
        if (!tooltip.isEmpty()) {
            List<FormattedCharSequence> lines = new ArrayList<>();
            // Each tooltip component is wrapped at 200 px before the lines are drawn.
            for (Component line : tooltip) lines.addAll(font.split(line, 200));
            graphics.renderTooltip(font, lines, mouseX, mouseY);
        } else {
            renderTooltip(graphics, mouseX, mouseY);
        }
    }

    private List<Component> tooltip(int mouseX, int mouseY) {
        List<Component> out = new ArrayList<>();
        Cavity cavity = cavityAt(mouseX, mouseY);

        // The tier badge, right-aligned in the title row.
        int tierW = font.width(AnatomyStructure.fullName(tier()));
        // The hit tests are tried in order and only the first match gives a tooltip, so the tier
        // badge beats everything else.
        if (over(mouseX, mouseY, imageWidth - 8 - tierW, titleLabelY - 1, tierW, 10)) tierTooltip(out);
        else if (cavity != null && hasBody()) cavityTooltip(cavity, out);
        else if (over(mouseX, mouseY, INFO_X, HOLLOW_Y, BUTTON_W, BUTTON_H) && hasBody()) hollowTooltip(out);
        else if (over(mouseX, mouseY, INFO_X, BUTCHER_Y, BUTTON_W, BUTTON_H) && hasBody()) {
            out.add(Component.translatable("gui.binding.anatomy_table.butcher").withStyle(ChatFormatting.BOLD));
            out.add(Component.translatable("gui.binding.anatomy_table.butcher_tip").withStyle(ChatFormatting.GRAY));
            CorpseKinds.Kind kind = kind();
            // Warns that butchering will lose whatever is still inside, counting a brain left
            // inside at any tier.
            if (kind != null && (dissection().left(kind.organs()) > 0 || (kind.brain() && !dissection().brain()))) {
                out.add(Component.translatable("gui.binding.anatomy_table.butcher_loses").withStyle(ChatFormatting.RED));
            }
            out.add(Component.translatable("gui.binding.anatomy_table.butcher_click").withStyle(ChatFormatting.DARK_GRAY));
        } else if (overView(mouseX, mouseY) && hasBody() && !dragging) {
            out.add(Component.translatable("gui.binding.anatomy_table.view_tip").withStyle(ChatFormatting.GRAY));
            out.add(Component.translatable("gui.binding.anatomy_table.take_back_tip").withStyle(ChatFormatting.DARK_GRAY));
        }
        return out;
    }

    private void tierTooltip(List<Component> out) {
        int tier = tier();
        out.add(AnatomyStructure.fullName(tier).withStyle(s -> s.withColor(AnatomyStructure.color(tier)).withBold(true)));
        // A tier 0 table lists no whole chance or brain rule, since it cannot cut.
        if (tier > 0) {
            out.add(Component.translatable("gui.binding.anatomy_table.tier_whole", pct(tier)).withStyle(ChatFormatting.GRAY));
            out.add(Component.translatable(tier >= 2
                    ? "gui.binding.anatomy_table.tier_brains"
                    : "gui.binding.anatomy_table.tier_no_brains").withStyle(ChatFormatting.GRAY));
        }
        // Tier 4 is treated as the top; below it the tooltip names the next tier and a build hint
        // key ending in that tier's number.
        if (tier < 4) {
            out.add(Component.translatable("gui.binding.anatomy_table.next", AnatomyStructure.fullName(tier + 1))
                    .withStyle(s -> s.withColor(AnatomyStructure.color(tier + 1))));
            out.add(Component.translatable("gui.binding.anatomy_table.build." + (tier + 1)).withStyle(ChatFormatting.DARK_GRAY));
        } else {
            out.add(Component.translatable("gui.binding.anatomy_table.max").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private void cavityTooltip(Cavity cavity, List<Component> out) {
        CorpseKinds.Kind kind = kind();
        AnatomyTableBlockEntity table = table();
        CorpseData data = table == null ? null : table.data();
        if (cavity.brain()) {
            // Names the brain after this body type's brain item when corpse data is present, and
            // uses a generic key otherwise.
            out.add((data != null ? CorpseItems.brain(data.type()).getHoverName().copy()
                    : Component.translatable("gui.binding.anatomy_table.brain")).withStyle(ChatFormatting.BOLD));
            // For a kind with no brain the tooltip stops after saying so, without the cut checks
            // below.
            if (kind == null || !kind.brain()) {
                out.add(Component.translatable("gui.binding.anatomy_table.no_brain").withStyle(ChatFormatting.GRAY));
                return;
            }
        } else {
            out.add(Component.translatable(cavity.organ() == null ? "gui.binding.anatomy_table.brain"
                    : organKey(cavity.organ())).withStyle(ChatFormatting.BOLD));
        }
        // Reasons are checked in priority order: already taken, table tier below the kind's, brain
        // below tier 2, and only then the cut hint with its chance.
        if (taken(cavity)) {
            out.add(Component.translatable("gui.binding.anatomy_table.taken").withStyle(ChatFormatting.GRAY));
        } else if (kind != null && tier() < kind.tier()) {
            out.add(Component.translatable("gui.binding.anatomy_table.locked", AnatomyStructure.fullName(kind.tier()))
                    .withStyle(ChatFormatting.RED));
        } else if (cavity.brain() && tier() < 2) {
            out.add(Component.translatable("gui.binding.anatomy_table.brain_locked",
                    AnatomyStructure.fullName(2)).withStyle(ChatFormatting.RED));
        } else {
            out.add(Component.translatable("gui.binding.anatomy_table.cut_tip").withStyle(ChatFormatting.GRAY));
            out.add(Component.translatable("gui.binding.anatomy_table.chance", pct(tier())).withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private static String organKey(Organ.Kind organ) {
        // Uses the organ item's description id as the translation key, so the tooltip name matches
        // the item's own name.
        return new ItemStack(organ.item()).getDescriptionId();
    }

    /**
     * Lists the same requirements as canHollow, with a tick or cross on each, so the player can
     * see which one is failing.
     */
    private void hollowTooltip(List<Component> out) {
        CorpseKinds.Kind kind = kind();
        out.add(Component.translatable("gui.binding.anatomy_table.hollow").withStyle(ChatFormatting.BOLD));
        out.add(Component.translatable("gui.binding.anatomy_table.hollow_tip").withStyle(ChatFormatting.GRAY));
        if (kind == null) return;

        int tier = tier();
        out.add(check(tier >= kind.tier(), Component.translatable("gui.binding.anatomy_table.req_tier",
                AnatomyStructure.fullName(kind.tier()))));

        // Organs still inside, and whether the brain is still in the skull.
        int left = dissection().left(kind.organs());
        // A kind without a brain counts as having its brain out.
        boolean brainOut = !kind.brain() || dissection().brain();
        out.add(check(left == 0, left == 0 ? Component.translatable("gui.binding.anatomy_table.req_empty")
                : Component.translatable("gui.binding.anatomy_table.req_organs", left)));
        if (!brainOut) {
            // Below the brain-cutting tier the brain doesn't block the hollow; say so instead of failing a check.
            if (tier >= 2) out.add(check(false, Component.translatable("gui.binding.anatomy_table.req_brain")));
            else out.add(Component.translatable("gui.binding.anatomy_table.brain_scooped").withStyle(ChatFormatting.GOLD));
        }

        // The sinew line is left out for players with infinite materials, who need none.
        if (!free()) {
            int have = sinew();
            out.add(check(have >= 2, Component.translatable("gui.binding.anatomy_table.req_sinew",
                    2, have)));
        }
    }

    private static Component check(boolean ok, MutableComponent text) {
        // Puts a tick or cross in front of the text and colours the whole line green or red.
        return Component.literal(ok ? "✔ " : "✘ ").append(text).withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED);
    }
}
