/*
 * Client screen for working on a player's organs with a held syringe dagger. It draws an organ
 * silhouette, the dagger's blood gauge and a text panel, and turns clicks into HarvestPayload
 * action codes sent to the server. Its own state is just the selected organ and a heart-confirm
 * flag. refresh() rebuilds every button's label, activity and visibility from that state, the live
 * target and the dagger's blood, and runs after each change and every tick. tick() also closes the
 * screen when the target or dagger is gone, or when another player's target moves out of range.
 */
package com.pelnovex.binding.client;

import com.pelnovex.binding.blood.Limbs;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.blood.Organs;
import com.pelnovex.binding.item.SyringeDaggerItem;
import com.pelnovex.binding.network.HarvestPayload;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The surgery screen: the target's organ silhouette, the blood gauge of the held syringe dagger and
 * the draw / extract actions, plus vial, bucket and read when working on yourself.
 */
public class HarvestScreen extends Screen {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/gui/harvest.png");
    private static final ResourceLocation ELDRITCH_ATLAS = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/gui/eldritch_organs.png");
    /**
     * Panel size in pixels, read from a 256×256 sheet; init() centres it, e.g. a 400-wide screen
     * gives left = (400 - 236) / 2 = 82.
     */
    private static final int W = 236, H = 170;

    // Organ centres on the silhouette, indexed by Organ ordinal.
    private static final int[][] SPOTS = {
            {52, 35}, {40, 35},
            {54, 70}, {38, 70},
            {49, 82},
            {40, 94},
            {54, 108}, {39, 108},
    };
    /**
     * Gauge rectangle, offset from the panel corner; its 88 pixels stand for 1000 mB.
     */
    private static final int GAUGE_X = 92, GAUGE_Y = 104, GAUGE_W = 88, GAUGE_H = 6;
    private static final int TEXT_Y = 117;

    /**
     * Only the entity id is kept, and the Player is looked up again on each use, so a removed or
     * dead target shows up as null.
     */
    private final int targetId;
    private int left, top;
    private @Nullable Organ selected;
    /**
     * True only between the first and second extract click on the heart.
     */
    private boolean confirming;
    private Button draw, extract, vial, bucket, read;

    public HarvestScreen(int targetId) {
        super(Component.translatable("gui.binding.harvest.title"));
        this.targetId = targetId;
    }

    /**
     * Null when there is no level, the id is unknown, the entity is not a player or it is dead;
     * every caller treats null as the target having gone.
     */
    private @Nullable Player target() {
        if (minecraft == null || minecraft.level == null) return null;
        Entity entity = minecraft.level.getEntity(targetId);
        return entity instanceof Player player && player.isAlive() ? player : null;
    }

    /**
     * Compares ids, so it still answers while target() is null.
     */
    private boolean self() {
        return minecraft != null && minecraft.player != null && minecraft.player.getId() == targetId;
    }

    /**
     * The main hand wins over the offhand; EMPTY when neither holds a dagger, which makes tick()
     * close the screen. It expects a local player to exist.
     */
    private ItemStack dagger() {
        var me = minecraft.player;
        if (me.getMainHandItem().getItem() instanceof SyringeDaggerItem) return me.getMainHandItem();
        if (me.getOffhandItem().getItem() instanceof SyringeDaggerItem) return me.getOffhandItem();
        return ItemStack.EMPTY;
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        // The button column starts 92 px in, the same x as the title and text panel.
        int bx = left + 92, bw = 138, bh = 18;
        draw = addRenderableWidget(Button.builder(Component.translatable("gui.binding.harvest.draw"),
                b -> send(0)).bounds(bx, top + 21, bw, bh).build());
        // The label stays empty here because refresh() sets it from the selection.
        extract = addRenderableWidget(Button.builder(Component.empty(),
                b -> onExtract()).bounds(bx, top + 41, bw, bh).build());
        // (138 - 2) / 2 = 68, so vial sits at bx and bucket at bx + 70, leaving a 2 px gap.
        int half = (bw - 2) / 2;
        vial = addRenderableWidget(Button.builder(Component.translatable("gui.binding.harvest.vial"),
                b -> send(20)).bounds(bx, top + 61, half, bh)
                .tooltip(Tooltip.create(Component.translatable("gui.binding.harvest.vial.tip"))).build());
        bucket = addRenderableWidget(Button.builder(Component.translatable("gui.binding.harvest.bucket"),
                b -> send(21)).bounds(bx + bw - half, top + 61, half, bh)
                .tooltip(Tooltip.create(Component.translatable("gui.binding.harvest.bucket.tip"))).build());
        read = addRenderableWidget(Button.builder(Component.translatable("gui.binding.harvest.read"),
                b -> send(22)).bounds(bx, top + 81, bw, bh)
                .tooltip(Tooltip.create(Component.translatable("gui.binding.harvest.read.tip"))).build());
        // Must run after every button is built, since refresh() writes to all five.
        refresh();
    }

    /**
     * Action codes: 0 draw, 1 + organ ordinal extract, 20 vial, 21 bucket, 22 read. The screen
     * only asks; the server acts.
     */
    private void send(int action) {
        PacketDistributor.sendToServer(new HarvestPayload(targetId, action));
    }

    private void onExtract() {
        if (selected == null) return;
        // Taking the heart needs a second click to confirm.
        if (selected == Organ.HEART && !confirming) {
            confirming = true;
            refresh();
            return;
        }
        // Ordinal 0 sends 1, ordinal 3 sends 4.
        send(1 + selected.ordinal());
        // Clearing both means the next heart removal again needs two clicks.
        selected = null;
        confirming = false;
        refresh();
    }

    private void refresh() {
        Player target = target();
        ItemStack dagger = dagger();
        int blood = SyringeDaggerItem.getBlood(dagger);
        // True only when a dagger is held and the target is alive.
        boolean team = !dagger.isEmpty() && target != null;
        // Drawing stops once the dagger holds 1000 mB.
        draw.active = team && blood < 1000;
        boolean take = team && selected != null && takeable(target, selected);
        extract.active = take;
        // Branch order matters: the eldritch label wins over the confirm prompt, and extract is
        // already inactive for eldritch organs through takeable().
        if (selected == null) {
            extract.setMessage(Component.translatable("gui.binding.harvest.pick"));
        } else if (target != null && Organs.has(target, selected) && Organs.isEldritch(target, selected)) {
            // Eldritch organs cannot be taken.
            extract.setMessage(Component.translatable("gui.binding.harvest.stuck")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        } else if (confirming) {
            extract.setMessage(Component.translatable("gui.binding.harvest.confirm")
                    .withStyle(ChatFormatting.RED));
        } else {
            extract.setMessage(Component.translatable("gui.binding.harvest.take",
                    Component.translatable(selected.nameKey())));
        }
        // Vial, bucket and read only apply when working on yourself.
        vial.visible = bucket.visible = read.visible = self();
        read.active = team;
        // A vial needs 250 mB and a bucket a full 1000 mB.
        vial.active = team && blood >= 250;
        bucket.active = team && blood >= 1000;
    }

    /**
     * The organ must be present and not eldritch, and eyes can't be taken from a headless target.
     */
    private static boolean takeable(@Nullable Player target, Organ organ) {
        return target != null && Organs.has(target, organ)
                && !Organs.isEldritch(target, organ)
                && !(organ.kind == Organ.Kind.EYE && Limbs.isHeadless(target));
    }

    @Override
    public void tick() {
        Player target = target();
        // Target gone or dead, or the dagger no longer held: close.
        if (target == null || dagger().isEmpty()) {
            onClose();
            return;
        }
        // Someone else must stay within six blocks.
        if (!self() && minecraft.player.distanceToSqr(target) > 36.0) {
            onClose();
            return;
        }
        // Drop a selection whose organ has gone.
        if (selected != null && !Organs.has(target, selected)) {
            selected = null;
            confirming = false;
        }
        refresh();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        Organ hit = organAt(mouseX, mouseY);
        if (hit != null) {
            // Choosing a different organ cancels a pending heart confirm, while clicking the same
            // organ again keeps it.
            if (hit != selected) confirming = false;
            selected = hit;
            refresh();
            return true;
        }
        // Clicks that miss every organ go on to the buttons.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Square hit boxes reach size / 2 each way, so ±6 px for 12 and ±5 for eyes at 10. If boxes
     * overlap, the first organ in ordinal order wins.
     */
    private @Nullable Organ organAt(double mouseX, double mouseY) {
        for (Organ organ : Organ.values()) {
            int[] spot = SPOTS[organ.ordinal()];
            int size = size(organ);
            if (Math.abs(mouseX - (left + spot[0])) <= size / 2
                    && Math.abs(mouseY - (top + spot[1])) <= size / 2) return organ;
        }
        return null;
    }

    private static int size(Organ organ) {
        return organ.kind == Organ.Kind.EYE ? 10 : 12;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        g.blit(TEXTURE, left, top, 0, 0, W, H, 256, 256);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background and buttons are drawn first, so organs and text land on top.
        super.render(g, mouseX, mouseY, partialTick); // buttons
        Player target = target();
        if (target == null) return;
        Component name = self() ? Component.translatable("gui.binding.harvest.yourself")
                : target.getDisplayName();
        g.drawString(font, Component.translatable("gui.binding.harvest.of", name),
                left + 92, top + 8, 0xE8C8C0, false);

        Organ hover = organAt(mouseX, mouseY);
        for (Organ organ : Organ.values()) {
            int[] spot = SPOTS[organ.ordinal()];
            int size = size(organ);
            int x = left + spot[0] - size / 2, y = top + spot[1] - size / 2;
            // The ring sits 2 px outside the tile: red while a heart confirm is pending, gold
            // otherwise.
            if (organ == selected) g.fill(x - 2, y - 2, x + size + 2, y + size + 2,
                    confirming ? 0xFFE03030 : 0xFFE0B040);
            // Eyes of a headless target count as gone.
            boolean headGone = organ.kind == Organ.Kind.EYE && Limbs.isHeadless(target);
            if (Organs.has(target, organ) && Organs.isEldritch(target, organ) && !headGone) {
                // Eldritch organ: pulsing purple backdrop under its atlas tile.
                float glimmer = 0.5f + 0.5f * Mth.sin((minecraft.player.tickCount + partialTick) * 0.2f);
                g.fill(x - 1, y - 1, x + size + 1, y + size + 1,
                        ((int) (40 + 50 * glimmer) << 24) | 0xA040FF);
                // The atlas is 80×16, and each organ kind takes the 16-pixel column at its
                // ordinal, scaled down to the tile size.
                g.blit(ELDRITCH_ATLAS, x, y, size, size,
                        organ.kind.ordinal() * 16, 0, 16, 16, 80, 16);
            } else if (Organs.has(target, organ) && !headGone) {
                g.pose().pushPose();
                g.pose().translate(x, y, 0);
                // A 16 px item drawn at 12 px is scaled by 0.75.
                g.pose().scale(size / 16f, size / 16f, 1f);
                g.renderItem(new ItemStack(organ.kind.item()), 0, 0);
                g.pose().popPose();
            } else {
                // Missing organ: an empty socket.
                g.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF1A0206);
                g.fill(x + 3, y + 3, x + size - 3, y + size - 3, 0xFF4A0810);
            }
            // The hover tint is skipped on the selected organ so its ring stays clear.
            if (organ == hover && organ != selected) {
                g.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0x40FFFFFF);
            }
        }

        int blood = SyringeDaggerItem.getBlood(dagger());
        // 500 mB fills round(88 × 500 / 1000) = 44 px, and 1000 mB fills all 88.
        int fill = Math.round(GAUGE_W * blood / 1000.0F);
        if (fill > 0) {
            g.fill(left + GAUGE_X, top + GAUGE_Y, left + GAUGE_X + fill, top + GAUGE_Y + GAUGE_H, 0xFF8A0A18);
            g.fill(left + GAUGE_X, top + GAUGE_Y, left + GAUGE_X + fill, top + GAUGE_Y + 2, 0xFFB8202E);
        }
        Component mb = Component.literal(blood + " mB");
        // Right-aligns the reading so it ends 229 px from the panel's left edge.
        g.drawString(font, mb, left + 229 - font.width(mb), top + GAUGE_Y - 1, 0xE0A0A0, false);

        // Hovering overrides the selection in the text panel.
        Organ info = hover != null ? hover : selected;
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (info != null) {
            boolean headGone = info.kind == Organ.Kind.EYE && Limbs.isHeadless(target);
            boolean eldritch = Organs.has(target, info) && Organs.isEldritch(target, info) && !headGone;
            Component title = eldritch
                    ? Component.translatable("organ.binding.eldritch", Component.translatable(info.nameKey()))
                            .withStyle(ChatFormatting.BOLD, ChatFormatting.LIGHT_PURPLE)
                    : Component.translatable(info.nameKey()).withStyle(ChatFormatting.BOLD);
            lines.add(title.getVisualOrderText());
            // Precedence: a headless target's eyes, then a missing organ, then the eldritch gift
            // text, then the normal loss text.
            String body = headGone ? "gui.binding.harvest.head_gone"
                    : !Organs.has(target, info) ? "gui.binding.harvest.gone"
                    : eldritch ? Organ.eldritchGiftKey(info.kind) : info.lossKey();
            lines.addAll(font.split(Component.translatable(body), 136));
        } else {
            lines.addAll(font.split(Component.translatable("gui.binding.harvest.hint"), 136));
        }
        int y = top + TEXT_Y;
        // At most five lines, 9 px apart, fit the panel; the first line is brighter only when it
        // is an organ title.
        for (int i = 0; i < Math.min(5, lines.size()); i++) {
            g.drawString(font, lines.get(i), left + 92, y, i == 0 && info != null ? 0xF0D0C8 : 0xC89890, false);
            y += 9;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the screen, so tick() can still see the target leave or
        // die.
        return false;
    }
}
