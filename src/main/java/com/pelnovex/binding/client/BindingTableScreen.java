package com.pelnovex.binding.client;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.TableTier;
import com.pelnovex.binding.binding.client.KnownTiers;
import com.pelnovex.binding.binding.client.Sealed;
import com.pelnovex.binding.enchant.client.EldritchPanel;
import com.pelnovex.binding.item.BindingPotionItem;
import com.pelnovex.binding.item.HexTotemItem;
import com.pelnovex.binding.item.VoodooPuppetItem;
import com.pelnovex.binding.menu.BindingTableMenu;
import com.pelnovex.binding.network.BindPotionPayload;
import com.pelnovex.binding.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The GUI of the Binding Table: the list of bindings on the left; the name field, charge gauge,
 * level buttons, status and bind button on the right. While the eldritch panel is active it
 * takes over the page.
 */
public class BindingTableScreen extends AbstractContainerScreen<BindingTableMenu> {

    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("binding", "textures/gui/container/binding_table.png");

    // List area.
    private static final int LIST_X         = 8;
    private static final int LIST_Y         = 18;
    private static final int LIST_W         = 120;
    private static final int ROW_H          = 17;
    private static final int ROWS           = 6;
    private static final int BAR_X          = 130;
    private static final int BAR_W          = 8;
    private static final int BAR_H          = 102;
    private static final int THUMB_H        = 15;
    private static final int RIGHT_X        = 144;
    private static final int RIGHT_W        = 78;

    // Charge gauge: four columns of four segments.
    private static final int GAUGE_X        = 168;
    private static final int GAUGE_Y        = 20;
    private static final int GAUGE_W        = 26;
    private static final int GAUGE_H        = 24;
    private static final int CELL_X         = 170;
    private static final int CELL_W         = 5;
    private static final int CELL_STEP      = 6;
    private static final int CELL_BOTTOM    = 41;
    private static final int SEG_H          = 4;
    private static final int SEG_STEP       = 5;

    // Level selector: one small button per level, in the right panel (only for a leveled binding).
    private static final int LEVEL_X        = 181;
    private static final int LEVEL_Y        = 45;
    private static final int LEVEL_W        = 13;
    private static final int LEVEL_H        = 10;
    private static final int LEVEL_STEP     = 14;

    /**
     * The colors for one tree of bindings: list rows, text, the gauge and the level buttons.
     */
    private record Palette(
            // List rows: selected, the hovered row, a known row, and the swatch on a curse.
            int picked, int hovered, int idle, int mark,
            // The binding name's text color on a curse and on a blessing.
            int curseText, int blessingText,
            // The charge gauge: filled and empty segments.
            int gaugeFull, int gaugeEmpty,
            // The level buttons: the button itself, its border, and the numerals.
            int button, int buttonEdge, int buttonText) {}

    private static final Palette ORDINARY = new Palette(
            -10802554, -12965302, -14476756, -5236712,
            -30070, -1651457,
            -4879105, -13950410,
            -10802554, -11912614, -1651457);

    private static final Palette ELDRITCH = new Palette(
            -14722508, -14796248, -15457254, -13726907,
            -8399218, -4653116,
            -9641846, -15325669,
            -13726907, -12953020, -4653116);

    private static final Palette FLESH = new Palette(
            -9561560, -12577250, -14282732, -3135428,
            -1019780, -16188,
            -2083252, -13757930,
            -6675916, -9819596, -16188);

    private static final Palette CROWN = new Palette(
            -9547244, -12701672, -14476786, -2061794,
            -872358, -5720,
            -11193, -14015984,
            -7706086, -10859990, -5720);

    /** The colors of a sealed row. */
    private static final int SEALED         = -15462376;   // the row's resting coat
    private static final int SEALED_HOVER  = -14804954;
    private static final int SEALED_RUNES  = -10595216;

    /** The crown gauge's two threads, ichor and blood, filled and empty. */
    private static final int ICHOR_FULL = -9641846;
    private static final int ICHOR_EMPTY = -15325669;
    private static final int BLOOD_FULL = -2083252;
    private static final int BLOOD_EMPTY = -13757930;

    /** The palette of the tree a binding belongs to — crown first, then flesh, then eldritch. */
    private static Palette palette(Binding binding) {
        // A binding flagged for several trees takes the first match in this order.
        return binding.crowned() ? CROWN : binding.flesh() ? FLESH : binding.eldritch() ? ELDRITCH : ORDINARY;
    }

    /** Every binding, sorted by tier, blessings before curses. */
    private final List<Binding> entries = new ArrayList<>();
    private int scroll;
    private boolean draggingBar;

    @Nullable
    private Binding selected;
    /** The level picked for a leveled binding. */
    private int level = 1;

    private EditBox nameField;
    private Button bindButton;
    /** Whether the name field currently shows a puppet's owner or a totem's empty name (flips it read-only). */
    private boolean nameFromPuppet;

    /** The eldritch panel, shown in place of the list and the name field while active. */
    private final EldritchPanel eldritch;
    /** When the screen opened — an unsealing animation starts no earlier than this. */
    private final long openedAt = Util.getMillis();

    public BindingTableScreen(BindingTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // blit reads a region of this size from the top-left of the background texture, so the two
        // must agree.
        imageWidth = 230;
        imageHeight = 219;

        inventoryLabelX = 35;
        inventoryLabelY = 126;

        eldritch = new EldritchPanel(menu);

        entries.addAll(Bindings.all());
        // Boolean order puts false first, so blessings come before curses within a tier. List.sort
        // is stable, so Bindings.all() order is kept among equal entries.
        entries.sort(Comparator.comparingInt(Binding::tier).thenComparing(Binding::curse));
    }

    @Override
    protected void init() {
        super.init();

        nameField = new EditBox(font, leftPos + RIGHT_X, topPos + 56, RIGHT_W, 14,
                Component.translatable("gui.binding.binding_table.name"));
        nameField.setMaxLength(16);
        // Keystrokes are filtered so the name never shows a character a binding can't hold.
        nameField.setFilter(text -> text.matches("[A-Za-z0-9_]*"));
        nameField.setHint(Component.translatable("gui.binding.binding_table.name_hint").withStyle(ChatFormatting.DARK_GRAY));
        nameField.setResponder(text -> updateButton());
        addRenderableWidget(nameField);

        bindButton = addRenderableWidget(Button.builder(Component.translatable("gui.binding.binding_table.bind"), button -> onBind())
                .bounds(leftPos + RIGHT_X, topPos + 98, RIGHT_W, 20).build());
        updateButton();

        // On the first init, scroll to the first tier that is currently unsealing.
        if (!scrolledToNew) {
            scrolledToNew = true;
            for (int i = 0; i < entries.size(); i++) {
                if (KnownTiers.unsealing(entries.get(i).tier()) >= 0) {
                    // One row is left above the first unsealing entry. The clamp keeps the value
                    // valid near either end of the list.
                    scroll = Mth.clamp(i - 1, 0, maxScroll());
                    break;
                }
            }
        }
    }

    /** Whether the initial scroll has been done yet. */
    private boolean scrolledToNew;

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // Resizing rebuilds the widgets with a fresh, empty name field. The typed name and the
        // puppet flag are saved first and restored afterwards.
        String name = nameField.getValue();
        boolean fromPuppet = nameFromPuppet;
        super.resize(minecraft, width, height);
        nameField.setValue(name);
        nameFromPuppet = fromPuppet;
        // Re-applies the owner name and the lock to the new field, which starts out editable.
        syncNameWithPuppet();
    }

    private int tier() {
        return menu.getTier();
    }

    /** Within the table's tier and known to the player. */
    private boolean isUnlocked(Binding binding) {
        // Both are required: a known binding above the table's tier stays greyed out, and so does
        // an unknown one within it.
        return binding.tier() <= tier() && known(binding);
    }

    /** Whether the player knows of this binding at all. */
    private static boolean known(Binding binding) {
        return KnownTiers.knows(binding);
    }

    /**
     * How far a sealed row has opened, from 0 to 1. Rows of an unsealing tier start one after
     * another, 90 ms apart, and take 1.6 s each; without an unsealing time a row is simply open
     * if known and shut if not.
     */
    private float unsealed(Binding binding, int indexInTier) {
        long learned = KnownTiers.unsealing(binding.tier());
        if (learned < 0) {
            // With no unsealing time there is no animation: the row is either fully open or fully
            // shut.
            return known(binding) ? 1f : 0f;
        }
        // The animation never starts before the screen opened, so a tier learned earlier still
        // plays its sweep here. Row 3 of a tier starts 270 ms after row 0 and is fully open 1600
        // ms after that.
        long start = Math.max(learned, openedAt) + 90L * indexInTier;
        // Before the start the elapsed time is negative, and the clamp holds the row shut at 0.
        return Mth.clamp((Util.getMillis() - start) / 1600f, 0f, 1f);
    }

    private int maxScroll() {
        return Math.max(0, entries.size() - ROWS);
    }

    private boolean isPuppet() {
        return menu.getPotion().is(ModItems.VOODOO_PUPPET.get());
    }

    private boolean isTotem() {
        return menu.getPotion().is(ModItems.HEX_TOTEM.get());
    }

    private boolean canBind() {
        // While the panel is active, it alone decides whether a bind is possible.
        if (eldritch.active()) return eldritch.canBind();
        ItemStack potion = menu.getPotion();
        if (potion.isEmpty() || selected == null || !isUnlocked(selected) || !menu.canAfford(selected, level)) return false;

        if (isTotem()) return !HexTotemItem.isBound(potion);
        if (isPuppet()) return !VoodooPuppetItem.isCharged(potion) && VoodooPuppetItem.ownerName(potion) != null;
        return !BindingPotionItem.isBound(potion) && BindingPotionItem.isValidName(nameField.getValue());
    }

    /** The picked binding has levels to choose from. */
    private boolean leveledPicked() {
        return selected != null && selected.leveled();
    }

    /** A puppet's binding is its owner's name — copied in and held there, not typed. */
    private void syncNameWithPuppet() {
        // Nothing can be synced until init has created the field.
        if (nameField == null) return;
        // A totem takes no name: the field is emptied and locked.
        String owner = isPuppet() ? VoodooPuppetItem.ownerName(menu.getPotion()) : isTotem() ? "" : null;
        if (owner != null) {
            // Setting the value only on change avoids resetting the cursor and firing the
            // responder every tick.
            if (!owner.equals(nameField.getValue())) nameField.setValue(owner);
            nameField.setEditable(false);
            nameFromPuppet = true;
        } else if (nameFromPuppet) {
            nameField.setValue("");
            nameField.setEditable(true);
            nameFromPuppet = false;
        }
    }

    private void updateButton() {
        if (bindButton == null) return;
        bindButton.active = canBind();
        bindButton.setMessage(Component.translatable(
                !eldritch.active() && selected != null && selected.curse() ? "gui.binding.binding_table.curse" : "gui.binding.binding_table.bind"));
    }

    private void onBind() {
        if (eldritch.active()) {
            eldritch.bind();
            return;
        }
        if (!canBind() || selected == null) return;
        // The level is clamped to what this binding allows. `level` keeps its value when another
        // binding is picked.
        PacketDistributor.sendToServer(new BindPotionPayload(menu.containerId, nameField.getValue(), selected.id(), selected.clampLevel(level)));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Drop a pick that is no longer unlocked.
        if (selected != null && !isUnlocked(selected)) {
            selected = null;
        }
        eldritch.tick();
        nameField.visible = !eldritch.active();
        // A hidden field that kept focus would still receive keys through keyPressed.
        if (!nameField.visible && getFocused() == nameField) setFocused(null);
        syncNameWithPuppet();
        updateButton();
    }

    /** The status line telling the player what the bind is waiting on. */
    private Component statusText() {
        if (eldritch.active()) return eldritch.status();
        ItemStack potion = menu.getPotion();
        if (potion.isEmpty()) return Component.translatable("gui.binding.binding_table.insert");

        if (isTotem()) {
            if (HexTotemItem.isBound(potion)) return Component.translatable("gui.binding.binding_table.totem_bound");
            if (selected == null) return Component.translatable("gui.binding.binding_table.choose");
            if (!menu.canAfford(selected, level)) return costProblem();
            return Component.translatable("gui.binding.binding_table.totem_ready", potion.getCount());
        }

        if (isPuppet()) {
            if (VoodooPuppetItem.isCharged(potion)) return Component.translatable("gui.binding.binding_table.puppet_full");
            if (selected == null) return Component.translatable("gui.binding.binding_table.puppet_choose");
            if (!menu.canAfford(selected, level)) return costProblem();
            return Component.translatable(selected.curse() ? "gui.binding.binding_table.puppet_ready_curse" : "gui.binding.binding_table.puppet_ready");
        }

        if (BindingPotionItem.isBound(potion)) return Component.translatable("gui.binding.binding_table.already_bound");
        if (selected == null) return Component.translatable("gui.binding.binding_table.choose");
        if (!menu.canAfford(selected, level)) return costProblem();
        if (!BindingPotionItem.isValidName(nameField.getValue())) return Component.translatable("gui.binding.binding_table.enter_name");
        return Component.translatable(selected.curse() ? "gui.binding.binding_table.ready_curse" : "gui.binding.binding_table.ready");
    }

    /** Why a valid pick can't be bound at the asked level — crowned, flesh, or plain charge. */
    private Component costProblem() {
        if (selected != null && selected.crowned()) return Component.translatable("gui.binding.binding_table.crown_hungry");
        if (selected != null && selected.flesh()) return Component.translatable("gui.binding.binding_table.hearts_hungry");
        return Component.translatable(leveledPicked() ? "gui.binding.binding_table.idols_hungry" : "gui.binding.binding_table.no_charge");
    }

    @Nullable
    private Binding entryAt(double mouseX, double mouseY) {
        double x = mouseX - (leftPos + LIST_X);
        double y = mouseY - (topPos + LIST_Y);
        if (x < 0 || x >= LIST_W || y < 0 || y >= BAR_H) return null;
        // The list area is exactly ROWS × ROW_H = 102 px tall, so y / 17 runs from 0 to 5 and is
        // added to the scroll offset.
        int index = scroll + (int) (y / ROW_H);
        // Below the last entry of a short list, nothing is hit.
        return index < entries.size() ? entries.get(index) : null;
    }

    /** The level button (1, 2 or 3) under the cursor, or 0. */
    private int levelAt(double mouseX, double mouseY) {
        if (!leveledPicked()) return 0;
        for (int l = 1; l <= 3; l++) {
            // The buttons are 13 px wide and 14 px apart, at x 181, 195 and 209. The 1-px gaps
            // between them belong to no level.
            double x = mouseX - (leftPos + LEVEL_X + (l - 1) * LEVEL_STEP);
            double y = mouseY - (topPos + LEVEL_Y);
            if (x >= 0 && x < LEVEL_W && y >= 0 && y < LEVEL_H) return l;
        }
        return 0;
    }

    private boolean overGauge(double mouseX, double mouseY) {
        double x = mouseX - (leftPos + GAUGE_X);
        double y = mouseY - (topPos + GAUGE_Y);
        return x >= 0 && x < GAUGE_W && y >= 0 && y < GAUGE_H;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The panel works in page-relative coordinates.
        if (eldritch.active() && button == 0 && eldritch.mouseClicked(mouseX - leftPos, mouseY - topPos)) {
            playClick();
            updateButton();
            return true;
        }
        if (button == 0 && !eldritch.active()) {
            int clickedLevel = levelAt(mouseX, mouseY);
            if (clickedLevel > 0) {
                level = clickedLevel;
                playClick();
                updateButton();
                return true;
            }
            Binding clicked = entryAt(mouseX, mouseY);
            if (clicked != null) {
                // A greyed-out binding is not on offer: it can neither be chosen nor bound.
                if (isUnlocked(clicked)) {
                    selected = clicked;
                    playClick();
                    updateButton();
                }
                // The click is consumed even on a locked row, so it doesn't fall through to the
                // scrollbar or the slots.
                return true;
            }
            double bx = mouseX - (leftPos + BAR_X);
            double by = mouseY - (topPos + LIST_Y);
            // There is nothing to drag when every entry fits in the six rows.
            if (bx >= 0 && bx < BAR_W && by >= 0 && by < BAR_H && maxScroll() > 0) {
                draggingBar = true;
                scrollToBar(mouseY);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** The eldritch panel gets the drag first while it's active, then the scrollbar. */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (eldritch.active() && eldritch.mouseDragged(mouseY - topPos)) return true;
        if (draggingBar) {
            scrollToBar(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The drag ends when any button is released, for the list and the panel alike.
        draggingBar = false;
        eldritch.mouseReleased();
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (eldritch.active()) {
            eldritch.scroll(scrollY);
            return true;
        }
        if (maxScroll() > 0) {
            // One row moves per wheel notch, whatever the delta. Scrolling up gives a positive
            // delta and moves toward the top.
            scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void scrollToBar(double mouseY) {
        // The thumb is centred on the cursor, so the usable track is BAR_H - THUMB_H = 87 px. A
        // cursor 7.5 px below the list top gives 0 and one 94.5 px below gives 1; anything outside
        // is clamped by the next line.
        float pos = (float) (mouseY - (topPos + LIST_Y) - THUMB_H / 2f) / (BAR_H - THUMB_H);
        // The fraction is mapped onto whole rows: with maxScroll 10, a fraction of 0.46 rounds to
        // row 5.
        scroll = Mth.clamp(Math.round(pos * maxScroll()), 0, maxScroll());
    }

    private void playClick() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is handled before the name field, so it closes the screen even while the player
        // is typing.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }

        // While the binding name is being typed, editing keys belong to the field —
        // even the inventory key, and it must not close the screen along with it.
        if (nameField.isFocused()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                onBind();
                return true;
            }
            // canConsumeInput swallows keys the field did not use, such as the inventory key,
            // which would otherwise close the screen.
            if (nameField.keyPressed(keyCode, scanCode, modifiers) || nameField.canConsumeInput()) {
                return true;
            }
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        if (eldritch.active()) {
            // The panel's own tooltip, otherwise the usual one.
            if (!eldritch.renderTooltip(graphics, font, mouseX, mouseY, leftPos, topPos)) {
                renderTooltip(graphics, mouseX, mouseY);
            }
            return;
        }

        Binding hovered = entryAt(mouseX, mouseY);
        int hoveredLevel = levelAt(mouseX, mouseY);
        if (hovered != null) {
            // An unknown binding reveals nothing more than that there is one to find.
            graphics.renderTooltip(font, known(hovered) ? tooltipFor(hovered) : sealedTooltip(hovered), mouseX, mouseY);
        } else if (hoveredLevel > 0 && selected != null) {
            graphics.renderTooltip(font, levelTooltip(selected, hoveredLevel), mouseX, mouseY);
        } else if (overGauge(mouseX, mouseY)) {
            graphics.renderTooltip(font, gaugeTooltip(), mouseX, mouseY);
        } else if (menu.getCarried().isEmpty() && hoveredSlot == menu.getSlot(1) && !hoveredSlot.hasItem()) {
            // Explain the empty fuel slot.
            graphics.renderTooltip(font, List.of(
                    Component.translatable("gui.binding.binding_table.fuel").withStyle(ChatFormatting.LIGHT_PURPLE).getVisualOrderText(),
                    Component.translatable("gui.binding.binding_table.fuel_hint").withStyle(ChatFormatting.GRAY).getVisualOrderText()), mouseX, mouseY);
        } else if (menu.getCarried().isEmpty() && hoveredSlot == menu.getSlot(0) && !hoveredSlot.hasItem()) {
            // Explain the empty first slot.
            graphics.renderTooltip(font, font.split(Component.translatable("gui.binding.eldritch.slot")
                    .withStyle(ChatFormatting.GRAY), 190), mouseX, mouseY);
        } else {
            renderTooltip(graphics, mouseX, mouseY);
        }
    }

    private List<FormattedCharSequence> levelTooltip(Binding binding, int l) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.add(binding.name(l).withStyle(binding.textColor(), net.minecraft.ChatFormatting.BOLD).getVisualOrderText());
        lines.addAll(font.split(binding.levelDescription(l).withStyle(net.minecraft.ChatFormatting.WHITE), 190));
        // The cost line names what the binding's tree spends.
        String cost = binding.crowned() ? "gui.binding.binding_table.crown_each"
                : binding.flesh() ? "gui.binding.binding_table.heart_cost" : "gui.binding.binding_table.idol_cost";
        lines.add(Component.translatable(cost, binding.cost(l))
                .withStyle(menu.canAfford(binding, l) ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED)
                .getVisualOrderText());
        return lines;
    }

    /**
     * A binding not yet known shows only that there is one to find and the tier it waits in.
     * Its name stays sealed.
     */
    private List<FormattedCharSequence> sealedTooltip(Binding binding) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.binding.binding_table.unknown")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD).getVisualOrderText());
        lines.add(TableTier.fullName(binding.tier())
                .withStyle(s -> s.withColor(TableTier.color(binding.tier())))
                .getVisualOrderText());
        lines.addAll(font.split(Component.translatable("gui.binding.binding_table.unknown_hint",
                TableTier.numeral(binding.tier())).withStyle(ChatFormatting.DARK_GRAY), 190));
        return lines;
    }

    /** What the gauge holds and what the next bind costs. */
    private List<FormattedCharSequence> gaugeTooltip() {
        List<FormattedCharSequence> lines = new ArrayList<>();

        // A crowned pick reads its own two gauges: idols and hearts.
        if (selected != null && selected.crowned()) {
            lines.add(Component.translatable("gui.binding.binding_table.crown_charge")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD).getVisualOrderText());
            lines.add(Component.translatable("gui.binding.binding_table.crown_idols", joined(menu.getIdolCharges()))
                    .withStyle(ChatFormatting.GREEN).getVisualOrderText());
            lines.add(Component.translatable("gui.binding.binding_table.crown_hearts", joined(menu.getHeartCharges()))
                    .withStyle(ChatFormatting.RED).getVisualOrderText());
            lines.addAll(font.split(Component.translatable("gui.binding.binding_table.crown_hint")
                    .withStyle(ChatFormatting.GRAY), 190));
            lines.add(Component.translatable("gui.binding.binding_table.crown_each", selected.cost(level))
                    .withStyle(menu.canAfford(selected, level) ? ChatFormatting.GREEN : ChatFormatting.RED).getVisualOrderText());
            return lines;
        }

        // A leveled pick reads its own charge, not the fuel's.
        if (leveledPicked() && selected != null) {
            boolean flesh = selected.flesh();
            int[] charges = menu.chargesFor(selected);
            StringBuilder numbers = new StringBuilder();
            for (int i = 0; i < charges.length; i++) {
                numbers.append(i > 0 ? " · " : "").append(charges[i]);
            }
            String kind = flesh ? "heart" : "idol";
            lines.add(Component.translatable("gui.binding.binding_table." + kind + "_charge")
                    .withStyle(flesh ? ChatFormatting.RED : ChatFormatting.GREEN, ChatFormatting.BOLD).getVisualOrderText());
            // 4 is the most one column can hold.
            lines.add(Component.translatable("gui.binding.binding_table." + kind + "_values",
                    numbers.toString(), 4).withStyle(ChatFormatting.WHITE).getVisualOrderText());
            lines.addAll(font.split(Component.translatable("gui.binding.binding_table." + kind + "_hint")
                    .withStyle(ChatFormatting.GRAY), 190));
            lines.add(Component.translatable("gui.binding.binding_table." + kind + "_cost", selected.cost(level))
                    .withStyle(menu.canAfford(selected, level) ? ChatFormatting.GREEN : ChatFormatting.RED).getVisualOrderText());
            return lines;
        }

        lines.add(Component.translatable("gui.binding.binding_table.charge")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD).getVisualOrderText());
        // 16 is the full gauge: four columns of four.
        lines.add(Component.translatable("gui.binding.binding_table.charge_values",
                menu.getCharge(), 16).withStyle(ChatFormatting.WHITE).getVisualOrderText());
        lines.addAll(font.split(Component.translatable("gui.binding.binding_table.charge_hint",
                4).withStyle(ChatFormatting.GRAY), 190));
        if (selected != null) {
            // A plain pick is always priced at level 1.
            lines.add(Component.translatable("gui.binding.binding_table.cost", selected.cost(1))
                    .withStyle(menu.canAfford(selected, 1) ? ChatFormatting.GREEN : ChatFormatting.RED).getVisualOrderText());
        }
        return lines;
    }

    private static String joined(int[] charges) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < charges.length; i++) {
            text.append(i > 0 ? " · " : "").append(charges[i]);
        }
        return text.toString();
    }

    private List<FormattedCharSequence> tooltipFor(Binding binding) {
        List<FormattedCharSequence> lines = new ArrayList<>();

        lines.add(binding.name().withStyle(binding.textColor(), net.minecraft.ChatFormatting.BOLD).getVisualOrderText());
        lines.add(binding.typeName().append(" · ").append(TableTier.fullName(binding.tier())).withStyle(net.minecraft.ChatFormatting.GRAY).getVisualOrderText());
        lines.addAll(font.split(binding.description().withStyle(net.minecraft.ChatFormatting.WHITE), 190));
        // The levels above the first, each numeral in its tree's color.
        if (binding.leveled()) {
            // Level 1 is covered by the description above, so only levels 2 and up are listed.
            for (int l = 2; l <= binding.maxLevel(); l++) {
                lines.addAll(font.split(Component.literal(Binding.numeral(l) + ": ")
                        .withStyle(binding.crowned() ? net.minecraft.ChatFormatting.GOLD
                                : binding.flesh() ? net.minecraft.ChatFormatting.RED : net.minecraft.ChatFormatting.GREEN)
                        .append(binding.levelDescription(l).withStyle(net.minecraft.ChatFormatting.GRAY)), 190));
            }
        }
        lines.add(Component.translatable("tooltip.binding.binding_potion.duration", binding.durationText()).withStyle(net.minecraft.ChatFormatting.DARK_GRAY).getVisualOrderText());
        // Crowned, flesh and eldritch bindings each name their own price; a plain one shows its charge cost.
        Component cost = binding.crowned() ? Component.translatable("gui.binding.binding_table.crown_cost")
                : binding.flesh() ? Component.translatable("gui.binding.binding_table.flesh_cost")
                : binding.eldritch() ? Component.translatable("gui.binding.binding_table.eldritch_cost")
                : Component.translatable("gui.binding.binding_table.cost", binding.cost(1));
        lines.add(cost.copy().withStyle(net.minecraft.ChatFormatting.DARK_AQUA).getVisualOrderText());
        if (binding.curse()) {
            String hint = binding.crowned() ? "gui.binding.binding_table.crown_curse_hint"
                    : binding.flesh() ? "gui.binding.binding_table.flesh_curse_hint"
                    : binding.eldritch() ? "gui.binding.binding_table.eldritch_curse_hint"
                    : "gui.binding.binding_table.curse_hint";
            lines.addAll(font.split(Component.translatable(hint)
                    .withStyle(binding.crowned() ? net.minecraft.ChatFormatting.GOLD : binding.eldritch()
                            ? net.minecraft.ChatFormatting.DARK_GREEN : net.minecraft.ChatFormatting.DARK_RED), 190));
        }
        // A greyed-out binding can't be chosen, and says which tier unlocks it.
        if (!isUnlocked(binding)) {
            lines.add(Component.translatable("gui.binding.binding_table.locked", TableTier.fullName(binding.tier()))
                    .withStyle(net.minecraft.ChatFormatting.RED).getVisualOrderText());
        }
        return lines;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x0 = leftPos;
        int y0 = topPos;
        graphics.blit(BACKGROUND, x0, y0, 0, 0, imageWidth, imageHeight);

        if (eldritch.active()) {
            // The eldritch panel draws the rest of the page.
            eldritch.renderBg(graphics, font, x0, y0, mouseX, mouseY);
            return;
        }

        // The binding list.
        Binding hovered = entryAt(mouseX, mouseY);
        for (int row = 0; row < ROWS; row++) {
            int index = scroll + row;
            if (index >= entries.size()) break;
            Binding b = entries.get(index);
            int rx = x0 + LIST_X;
            int ry = y0 + LIST_Y + row * ROW_H;
            // A row that is not fully open is drawn sealed, with its unsealing sweep.
            float open = unsealed(b, index - firstOfTier(b.tier()));
            if (open < 1f) {
                renderSealedRow(graphics, b, rx, ry, b == hovered, open);
            } else {
                Palette colors = palette(b);
                boolean unlocked = isUnlocked(b);
                int bg = b == selected ? colors.picked()
                        : b == hovered && unlocked ? colors.hovered() : unlocked ? colors.idle() : 0xff1a1a1a;
                graphics.fill(rx, ry, rx + LIST_W, ry + ROW_H - 1, bg);
                if (b == selected) {
                    graphics.renderOutline(rx, ry, LIST_W, ROW_H - 1, 0xffe0b040);
                }

                // The effect's icon, dimmed while locked; a curse gets a small mark on its corner.
                TextureAtlasSprite icon = Minecraft.getInstance().getMobEffectTextures().get(b.effects().get(0).effect());
                if (!unlocked) {
                    // The tint must be reset straight after the icon, or every later draw on the
                    // page would be dimmed too.
                    graphics.setColor(0.35f, 0.35f, 0.35f, 1f);
                }
                graphics.blit(rx + 2, ry + 2, 0, 12, 12, icon);
                graphics.setColor(1f, 1f, 1f, 1f);
                if (b.curse()) {
                    graphics.fill(rx + 11, ry + 11, rx + 14, ry + 14, unlocked ? colors.mark() : 0xff553333);
                }

                int textColor = !unlocked ? 0xff6e6e6e : b.curse() ? colors.curseText() : colors.blessingText();
                // 86 px of name fits between the icon and the tier numeral at the right.
                String name = font.plainSubstrByWidth(b.name().getString(), 86);
                graphics.drawString(font, name, rx + 17, ry + 4, textColor, false);

                String numeral = TableTier.numeral(b.tier());
                int tierColor = unlocked ? 0xff000000 | TableTier.color(b.tier()) : 0xff6e6e6e;
                // Right-aligned, 4 px inside the row's edge.
                graphics.drawString(font, numeral, rx + LIST_W - 4 - font.width(numeral), ry + 4, tierColor, false);
            }
        }

        // The scrollbar thumb.
        int thumbY = y0 + LIST_Y + (maxScroll() == 0 ? 0 : (int) ((BAR_H - THUMB_H) * ((float) scroll / maxScroll())));
        int thumbColor = maxScroll() == 0 ? 0xff4a4a4a : draggingBar ? 0xffe0b040 : 0xffb58cff;
        graphics.fill(x0 + BAR_X + 1, thumbY, x0 + BAR_X + BAR_W - 1, thumbY + THUMB_H, thumbColor);

        renderGauge(graphics, x0, y0);
        if (leveledPicked()) {
            renderLevelButtons(graphics, x0, y0, mouseX, mouseY);
        }
    }

    /** The index of the first entry of the given tier, or 0 if there is none. */
    private int firstOfTier(int tier) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).tier() == tier) return i;
        }
        return 0;
    }

    /**
     * A row not yet fully unsealed: a seal and runes in place of the name. While it opens, a
     * sweep of light moves left to right and the real row shows behind it.
     */
    private void renderSealedRow(GuiGraphics graphics, Binding b, int rx, int ry, boolean hover, float open) {
        // The hover highlight shows only while the row is fully shut.
        graphics.fill(rx, ry, rx + LIST_W, ry + ROW_H - 1,
                hover && open <= 0f ? SEALED_HOVER : SEALED);

        // The sweep runs from 8 px left of the row at open 0 to 8 px past its right edge at open 1
        // (120 + 16 - 8 = 128). The 13-px glow therefore enters and leaves outside the row.
        int sweep = rx + Math.round(open * (LIST_W + 16)) - 8;

        // The real row, clipped to the part the sweep has passed.
        String realName = font.plainSubstrByWidth(b.name().getString(), 86);
        if (open > 0f) {
            // The right edge is clamped to the row, so a sweep still left of the row gives a
            // zero-width box rather than a reversed one.
            graphics.enableScissor(rx, ry, Math.max(rx, Math.min(rx + LIST_W, sweep)), ry + ROW_H - 1);
            Palette colors = palette(b);
            graphics.fill(rx, ry, rx + LIST_W, ry + ROW_H - 1, colors.idle());
            TextureAtlasSprite icon = Minecraft.getInstance().getMobEffectTextures().get(b.effects().get(0).effect());
            graphics.blit(rx + 2, ry + 2, 0, 12, 12, icon);
            graphics.drawString(font, realName, rx + 17, ry + 4,
                    b.curse() ? colors.curseText() : colors.blessingText(), false);
            graphics.disableScissor();
        }

        // The seal and runes, on the part the sweep has not reached yet.
        graphics.enableScissor(Math.min(rx + LIST_W, Math.max(rx, sweep)), ry, rx + LIST_W, ry + ROW_H - 1);
        Sealed.seal(graphics, rx + 2, ry + 2, 12);
        graphics.drawString(font, Sealed.runes(b), rx + 17, ry + 4, SEALED_RUNES, false);
        graphics.disableScissor();

        // The glowing leading edge of the sweep.
        if (open > 0f && open < 1f) {
            for (int k = -6; k <= 6; k++) {
                // The glow is brightest at the edge and falls off linearly, to about 28 at six
                // pixels away. The sine fades the whole glow in and out, peaking at 200 when the
                // row is half open.
                int alpha = (int) (200 * (1f - Math.abs(k) / 7f) * Mth.sin(open * Mth.PI));
                int x = sweep + k;
                if (x >= rx && x < rx + LIST_W) {
                    // alpha stays within 0 to 200, so it fits the top byte.
                    graphics.fill(x, ry, x + 1, ry + ROW_H - 1, (alpha << 24) | 0xffe08a);
                }
            }
        }

        String numeral = TableTier.numeral(b.tier());
        // The tier numeral, darkened while the row is fully shut.
        int tierColor = 0xff000000 | (open > 0f ? TableTier.color(b.tier()) : darken(TableTier.color(b.tier())));
        graphics.drawString(font, numeral, rx + LIST_W - 4 - font.width(numeral), ry + 4, tierColor, false);
    }

    /**
     * The charge gauge: four columns of four segments. A leveled pick shows its own charges per
     * column; otherwise the table's charge fills the columns four units each. What the next bind
     * would spend pulses, and for a leveled pick the missing part of the cost glows faintly.
     */
    private void renderGauge(GuiGraphics graphics, int x0, int y0) {
        if (selected != null && selected.crowned()) {
            renderCrownGauge(graphics, x0, y0);
            return;
        }

        boolean idols = leveledPicked();
        int[] lit = new int[4];
        if (idols) {
            int[] seg = menu.chargesFor(selected);
            // A shorter charge array leaves the remaining columns empty, and values past the
            // fourth are not drawn.
            for (int i = 0; i < 4; i++) lit[i] = i < seg.length ? seg[i] : 0;
        } else {
            int charge = menu.getCharge();
            // The charge fills four units per column, left to right: charge 10 gives 4, 4, 2 and
            // 0.
            for (int i = 0; i < 4; i++) lit[i] = Mth.clamp(charge - i * 4, 0, 4);
        }

        // A leveled pick takes its tree's colors; plain charge takes the ordinary ones.
        Palette colors = idols ? palette(selected) : ORDINARY;
        int full = colors.gaugeFull();
        int empty = colors.gaugeEmpty();
        int lacking = idols && selected.flesh() ? 0xff5a1a3a : 0xff6a2020;
        // Swings between 0 and 1 with a period of about one second (2π × 160 ms).
        float pulse = 0.5f + 0.5f * Mth.sin(Util.getMillis() / 160f);
        // With nothing picked the cost is 0, so no segment is marked as spent or lacking.
        int cost = selected == null ? 0 : selected.cost(level);

        int charge = menu.getCharge();
        for (int i = 0; i < 4; i++) {
            int cx = x0 + CELL_X + i * CELL_STEP;
            for (int k = 0; k < 4; k++) {
                // Segments stack upward from CELL_BOTTOM, page-relative. k = 0 spans y 37 to 41
                // and k = 3 spans 22 to 26, with one pixel between segments.
                int top = y0 + CELL_BOTTOM - (k + 1) * SEG_STEP + 1;
                boolean filled = k < lit[i];
                // What the next bind would draw: for a leveled pick, the top of each column;
                // otherwise the topmost units of the table's charge.
                boolean spent = idols ? (k >= lit[i] - cost && k < lit[i])
                        : (selected != null && !selected.leveled() && (i * 4 + k) >= charge - cost && (i * 4 + k) < charge);
                int color = filled ? full : empty;
                if (filled && spent) {
                    color = blend(full, empty, 0.25f + 0.60f * pulse);
                }
                // Only empty segments below the cost line glow. A column holding 1 with cost 3
                // lights segments 1 and 2.
                if (!filled && idols && cost > lit[i] && k < cost) {
                    // Missing from this column to cover the cost.
                    color = blend(lacking, empty, 0.35f * pulse);
                }
                graphics.fill(cx, top, cx + CELL_W, top + SEG_H, color);
            }
        }
    }

    /**
     * A crowned pick's gauge: each column split into an ichor and a blood thread. What the next
     * bind would spend pulses, and a thread short of the cost glows faintly.
     */
    private void renderCrownGauge(GuiGraphics graphics, int x0, int y0) {
        int[] ichor = menu.getIdolCharges();
        int[] blood = menu.getHeartCharges();
        int cost = selected == null ? 0 : selected.cost(level);
        float pulse = 0.5f + 0.5f * Mth.sin(Util.getMillis() / 160f);

        for (int i = 0; i < 4; i++) {
            int cx = x0 + CELL_X + i * CELL_STEP;
            for (int side = 0; side < 2; side++) { // 0: ichor, 1: blood
                // A missing reading counts as empty.
                int fill = side == 0 ? (i < ichor.length ? ichor[i] : 0) : (i < blood.length ? blood[i] : 0);
                int full = side == 0 ? ICHOR_FULL : BLOOD_FULL;
                int empty = side == 0 ? ICHOR_EMPTY : BLOOD_EMPTY;
                // Each 5-px cell holds two 2-px threads with a 1-px gap between them.
                int sx = cx + side * 3;
                for (int k = 0; k < 4; k++) {
                    int top = y0 + CELL_BOTTOM - (k + 1) * SEG_STEP + 1;
                    boolean filled = k < fill;
                    int color = filled ? full : empty;
                    // The same cost is marked against both threads of every column.
                    if (filled && k >= fill - cost) {
                        color = blend(full, empty, 0.25f + 0.60f * pulse); // spent by this bind
                    }
                    if (!filled && cost > fill && k < cost) {
                        color = blend(0xff6a2020, empty, 0.35f * pulse); // short of the cost
                    }
                    graphics.fill(sx, top, sx + 2, top + SEG_H, color);
                }
            }
        }
    }

    /**
     * The level buttons I to III. The picked one is drawn in the tree's button color with a
     * highlighted border; an unaffordable level's numeral is dimmed.
     */
    private void renderLevelButtons(GuiGraphics graphics, int x0, int y0, int mouseX, int mouseY) {
        if (selected == null) return;
        Palette colors = palette(selected);
        int hovered = levelAt(mouseX, mouseY);
        for (int l = 1; l <= 3; l++) {
            int bx = x0 + LEVEL_X + (l - 1) * LEVEL_STEP;
            int by = y0 + LEVEL_Y;
            boolean picked = l == level;
            boolean affordable = menu.canAfford(selected, l);
            int bg = picked ? colors.button() : l == hovered ? colors.hovered() : colors.idle();
            graphics.fill(bx, by, bx + LEVEL_W, by + LEVEL_H, bg);
            graphics.renderOutline(bx, by, LEVEL_W, LEVEL_H, picked ? 0xffe0b040 : colors.buttonEdge());
            String numeral = Binding.numeral(l);
            int color = picked ? 0xffffffff : affordable ? colors.buttonText() : 0xff9a6a6a;
            graphics.drawString(font, numeral, bx + (LEVEL_W - font.width(numeral)) / 2 + 1, by + 1, color, false);
        }
    }

    /**
     * Mixes two colors ({@code 0xAARRGGBB}), with alpha forced to full. {@code t} is how far
     * toward {@code b}.
     */
    private static int blend(int a, int b, float t) {
        int ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
        int br = (b >> 16) & 0xff, bgc = (b >> 8) & 0xff, bb = b & 0xff;
        // Each channel is interpolated separately and truncated. Blending 0xff000000 toward
        // 0xffffffff at 0.5 gives 0xff7f7f7f.
        int r = (int) (ar + (br - ar) * t), g = (int) (ag + (bgc - ag) * t), bl = (int) (ab + (bb - ab) * t);
        return 0xff000000 | (r << 16) | (g << 8) | bl;
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
        // The table's tier in its own color, darkened; from tier 7 on it pulses toward gold.
        Component tierText = TableTier.fullName(tier());
        int tierColor = darken(TableTier.color(tier()));
        // The pulse cycles about every 2.6 s. The mask drops alpha again, so tierColor stays plain
        // RGB like the unpulsed value.
        if (tier() >= 7) tierColor = blend(0xff000000 | tierColor, 0xffb8861a, 0.5f + 0.5f * Mth.sin(Util.getMillis() / 420f)) & 0xffffff;
        graphics.drawString(font, tierText, imageWidth - 8 - font.width(tierText), 6, tierColor, false);

        if (eldritch.active()) {
            eldritch.renderLabels(graphics, font, canBind());
            return;
        }

        // The label above the name field.
        graphics.drawString(font, Component.translatable("gui.binding.binding_table.target"), RIGHT_X, 46, 0x404040, false);

        // The status, wrapped to at most two lines.
        List<FormattedCharSequence> status = font.split(statusText(), RIGHT_W);
        for (int i = 0; i < Math.min(2, status.size()); i++) {
            // The lines sit at y 75 and 85; any text beyond two lines is dropped. The status is
            // green only when a bind is possible.
            graphics.drawString(font, status.get(i), RIGHT_X, 75 + i * 10, canBind() ? 0x2e7d32 : 0x5a4a6a, false);
        }
    }

    /** A half-strength shade of a rich color — for labels on the page's gray background. */
    private static int darken(int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        // Halves each channel with truncation: 0xff8040 becomes 0x7f4020. The result carries no
        // alpha.
        r = r * 5 / 10; g = g * 5 / 10; b = b * 5 / 10;
        return (r << 16) | (g << 8) | b;
    }
}
