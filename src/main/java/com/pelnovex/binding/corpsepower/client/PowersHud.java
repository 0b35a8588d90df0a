package com.pelnovex.binding.corpsepower.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.corpsepower.Power;
import com.pelnovex.binding.corpsepower.PowerTable;
import com.pelnovex.binding.disguise.WornCorpses;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/**
 * HUD panel for the power of the worn corpse.
 *
 * <p>Shows a small live model of the corpse (or its item icon), its name and
 * remaining freshness, the power key and the cooldown plate with the power's
 * name. The panel slides in when a corpse is worn and out when it comes off.
 */
public final class PowersHud {
    private PowersHud() {
    }

    private static final ResourceLocation PANEL = sprite("hud/power_panel");
    private static final ResourceLocation WELL = sprite("hud/power_well");
    private static final ResourceLocation VIGNETTE = sprite("hud/power_vignette");
    private static final ResourceLocation KEY = sprite("hud/power_key");
    private static final ResourceLocation KEY_RESTING = sprite("hud/power_key_resting");
    private static final ResourceLocation PLATE = sprite("hud/power_plate");
    private static final ResourceLocation PLATE_FILL = sprite("hud/power_plate_fill");
    private static final ResourceLocation PLATE_READY = sprite("hud/power_plate_ready");

    /** The panel's height, and the bounds its width is held within. */
    private static final int H = 26, MIN_W = 84, MAX_W = 156;

    private static final int PLATE_H = 10, WELL_AT = 2, WELL_SIZE = 22, FACE = WELL_SIZE - 2, TEXT_X = 27;

    private static final int NAME = 0xE8DCCB, DIM = 0xA8988A, WARN = 0xE0525A;
    private static final int TRACK = 0x160709, KEY_TEXT = 0x2B1B19, KEY_TEXT_RESTING = 0xCDB9A9;
    private static final int POWER_READY = 0xF6E6D6, POWER_RESTING = 0xB29C90, SECONDS = 0xD7B6A6;

    private static final int ACTIVE = 0xF0B54A;

    /** How far the panel has slid in, from 0 (hidden) to 1 (fully shown). */
    private static float shown;

    private static long lastFrame;

    /** The last worn corpse, kept so the panel can slide out after it comes off. */
    private static ItemStack lastWorn = ItemStack.EMPTY;

    /** The corpse data the cached model in the well was made from. */
    @Nullable
    private static CorpseData faceOf;

    @Nullable
    private static LivingEntity face;

    /** Entity types that could not be created or drawn; these show the item icon instead. */
    private static final Set<EntityType<?>> FACELESS = new HashSet<>();

    /** Clears all cached state, including the model, which belongs to the level it was made in. */
    public static void reset() {
        // FACELESS is kept, so types that failed to draw stay on their icon.
        shown = 0f;
        lastFrame = 0;
        lastWorn = ItemStack.EMPTY;
        faceOf = null;
        face = null;
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }
        if (mc.options.hideGui) {
            // Zeroed so the time the GUI was hidden isn't taken as one long step when it comes
            // back.
            lastFrame = 0;
            return;
        }
        ItemStack worn = WornCorpses.worn(player);
        boolean wearing = CorpseItems.data(worn) != null;
        long now = Util.getMillis();
        // The first frame after a pause steps by 0 so the panel doesn't jump, and any stall counts
        // as at most 0.1 s.
        float dt = lastFrame == 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // Slides at 6 per second, so a full slide in or out takes about 1/6 s.
        shown = Mth.clamp(shown + (wearing ? dt : -dt) * 6f, 0f, 1f);

        if (wearing) {
            lastWorn = worn;
        }
        // Fully hidden: nothing is drawn. The cache is dropped only when nothing is worn, so a
        // corpse that was just put on keeps it.
        if (shown <= 0f) {
            {
                if (!wearing) {
                    // Nothing left to slide out, and nothing to keep a face for.
                    lastWorn = ItemStack.EMPTY;
                    face = null;
                    faceOf = null;
                }
                return;
            }
        }

        // While sliding out, the corpse that just came off is still shown.
        ItemStack stack = wearing ? worn : lastWorn;
        CorpseData data = CorpseItems.data(stack);
        if (data == null) {
            return;
        }

        // Smoothstep easing, 3s² - 2s³: shown 0.25 gives 0.156 and 0.5 stays 0.5, so the fade
        // starts and ends gently.
        float alpha = shown * shown * (3 - 2 * shown);
        draw(g, mc, player, stack, data, delta.getGameTimeDeltaPartialTick(true), alpha);
    }

    private static void draw(
            GuiGraphics g,
            Minecraft mc,
            LocalPlayer player,
            ItemStack stack,
            CorpseData data,
            float partial,
            float alpha
    ) {
        Font font = mc.font;
        Power power = PowerTable.of(data.type());
        String name = stack.has(DataComponents.CUSTOM_NAME) ? stack.getHoverName().getString() : data.typeName().getString();
        int whole = stack.isDamageableItem() ? stack.getMaxDamage() : 0;
        int left = whole > 0 ? whole - stack.getDamageValue() : 0;
        // Items without durability count as fully fresh and show no time. Max 600 with 150 damage
        // gives 450 left, fresh 0.75 and "7:30".
        float fresh = whole > 0 ? Mth.clamp((float) left / whole, 0f, 1f) : 1f;
        String time = whole > 0 ? clock(left) : "";
        String keyText = PowersClient.keyName().getString();
        // Long key names are cut to FACE + 10 pixels plus "..", only once they pass FACE + 16.
        if (font.width(keyText) > FACE + 16) {
            keyText = font.plainSubstrByWidth(keyText, FACE + 10) + "..";
        }
        float rest = PowersClient.rest(partial);
        boolean ready = rest <= 0f;
        String seconds = ready ? "" : PowersClient.restSeconds() + "s";
        String powerName = power.name().getString();
        int keyW = Math.max(FACE - 11, font.width(keyText) + 5);

        // The width the text needs - the panel hugs its text rather than
        // stretching to fill the hotbar.
        int row1 = font.width(name) + (time.isEmpty() ? 0 : 6 + font.width(clock(whole)));
        int row2 = keyW + 2 + 4 + font.width(powerName) + 7 + font.width(power.cooldown() + "s");
        int w = Mth.clamp(TEXT_X + Math.max(row1, row2) + 4, MIN_W, MAX_W);

        int sw = g.guiWidth(), sh = g.guiHeight();
        // 91 is half the hotbar; 29 the offhand slot drawn left of it.
        boolean offhandLeft = player.getMainArm() == HumanoidArm.RIGHT && !player.getOffhandItem().isEmpty();
        // Space left of the hotbar, less a 6-pixel margin.
        int room = sw / 2 - 91 - (offhandLeft ? 29 : 0) - 6;
        int x, y;
        if (room >= MIN_W) {
            // Enough room left of the hotbar: sit in the bottom-left corner.
            w = Math.min(w, room);
            x = 3;
            y = sh - 40;
        } else {
            // Otherwise stack above the hotbar with the left-side bars.
            w = Math.min(w, 182);
            x = sw / 2 - 91;
            y = sh - mc.gui.leftHeight - H - 1;
            // Raised so bars drawn after this on the left stack above the panel instead of over
            // it.
            mc.gui.leftHeight += H + 1;
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.setColor(1f, 1f, 1f, alpha);
        g.blitSprite(PANEL, x, y, w, H);

        g.blitSprite(WELL, x + WELL_AT, y + WELL_AT, WELL_SIZE, WELL_SIZE);
        // Opaque again before the model and icon, which would otherwise take the panel's fade.
        g.setColor(1f, 1f, 1f, 1f);
        int fx = x + WELL_AT + 1, fy = y + WELL_AT + 1;
        // The model is only drawn once the panel is nearly opaque, falling
        // back to the item icon when it can't be drawn.
        boolean faced = false;
        if (alpha > 0.95f) {
            faced = face(g, mc, data, fx, fy, partial);
            if (!faced) {
                g.renderItem(stack, fx + 2, fy + 2);
            }
            // Tinted backing and vignette, lifted above the model.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            g.fill(fx, fy, fx + FACE, fy + FACE, 0x268C9A7E);
            g.blitSprite(VIGNETTE, fx, fy, FACE, FACE);
            g.pose().popPose();
        }

        int tx = x + TEXT_X, right = x + w - 4;
        int timeW = time.isEmpty() ? 0 : font.width(time) + 6;
        boolean rotting = fresh < 0.15f;
        // Toggles every 8 ticks while under 15% fresh.
        boolean blink = rotting && PowersClient.ticks() / 8 % 2 == 0;

        g.drawString(font, fit(font, name, right - tx - timeW), tx, y + 3, argb(alpha, NAME), false);
        if (!time.isEmpty()) {
            g.drawString(font, time, right - font.width(time), y + 3, argb(alpha, rotting ? WARN : DIM), false);
        }

        // The freshness bar: a dark track, filled by what is left.
        int by = y + 11;
        g.fill(tx, by, right, by + 2, argb(alpha, TRACK));
        int fillW = Math.round((right - tx) * fresh);
        if (fillW > 0) {
            int colour = freshColour(fresh);
            if (blink) {
                colour = mix(colour, 0xFFFFFF, 0.25f);
            }
            g.fill(tx, by, tx + fillW, by + 1, argb(alpha, mix(colour, 0xFFFFFF, 0.28f)));
            g.fill(tx, by + 1, tx + fillW, by + 2, argb(alpha, colour));
        }

        // The key cap and the cooldown plate.
        int ky = y + 14;
        g.setColor(1f, 1f, 1f, alpha);
        g.blitSprite(ready ? KEY : KEY_RESTING, tx, ky, keyW, PLATE_H);
        int px = tx + keyW + 2;
        int pw = right - px;
        g.blitSprite(PLATE, px, ky, pw, PLATE_H);
        // rest is the share still resting, so a 60-pixel plate at rest 0.25 lights 45 pixels.
        int filled = ready ? pw : Math.round(pw * (1f - rest));
        if (filled > 0) {
            // Only the recovered part of the plate is lit.
            g.enableScissor(px, ky, px + filled, ky + PLATE_H);
            g.blitSprite(ready ? PLATE_READY : PLATE_FILL, px, ky, pw, PLATE_H);
            g.disableScissor();
        }
        g.setColor(1f, 1f, 1f, 1f);
        if (ready) {
            // A gentle pulse while ready.
            float glow = 0.5f + 0.5f * Mth.sin((PowersClient.ticks() + partial) * 0.12f);
            // glow runs 0 to 1, so this line's alpha swings between 0.15 and 0.40 of the panel's.
            g.fill(px + 1, ky + 1, px + pw - 1, ky + 2, argb(alpha * (0.15f + 0.25f * glow), 0xFFD9C4));
            // ...and a fading flash for the first ticks after becoming ready.
            int since = PowersClient.sinceReady();
            if (since < 10) {
                // Fades from 1 to 0 over the 10 ticks after becoming ready, peaking at 0.55 alpha.
                float beat = 1f - (since + partial) / 10f;
                g.fill(px, ky, px + pw, ky + PLATE_H, argb(alpha * beat * 0.55f, 0xFFF1E6));
            }
        }
        // The time left on an active power, as a thin line in the plate.
        float going = PowersClient.active(power.id()) ? PowersClient.activeLeft(partial) : 0f;
        if (going > 0f) {
            g.fill(px + 1, ky + 8, px + 1 + Math.round((pw - 2) * going), ky + 9, argb(alpha, ACTIVE));
        }
        // Dark text on the ready key, light text on the resting one.
        g.drawString(
                font,
                keyText,
                tx + (keyW - font.width(keyText) + 1) / 2,
                ky + 1,
                argb(alpha, ready ? KEY_TEXT : KEY_TEXT_RESTING),
                false
        );

        int secondsW = seconds.isEmpty() ? 0 : font.width(seconds) + 5;
        g.drawString(font, fit(font, powerName, pw - 5 - secondsW), px + 3, ky + 1, argb(alpha, ready ? POWER_READY : POWER_RESTING), false);
        if (!seconds.isEmpty()) {
            g.drawString(font, seconds, px + pw - 2 - font.width(seconds), ky + 1, argb(alpha, SECONDS), false);
        }
        RenderSystem.disableBlend();
    }

    /**
     * Draws a live model of the corpse in the well; returns whether it was
     * drawn, so the caller can fall back to the item icon.
     */
    private static boolean face(GuiGraphics g, Minecraft mc, CorpseData data, int x, int y, float partial) {
        LivingEntity entity = faceFor(mc, data);
        if (entity == null) {
            return false;
        }
        // Scale so the body's width fits the well.
        float view = Mth.clamp(entity.getBbWidth() * 1.1f, 0.62f, 3.2f);
        float scale = FACE / view;
        float yBody = entity.yBodyRot, yBodyO = entity.yBodyRotO, yHead = entity.yHeadRot, yHeadO = entity.yHeadRotO;
        float yRot = entity.getYRot(), xRot = entity.getXRot();
        // Turn the model towards the viewer; the rotations are restored afterwards.
        float yaw = 200f;
        entity.yBodyRotO = entity.yBodyRot = yaw;
        entity.yHeadRotO = entity.yHeadRot = yaw;
        entity.setYRot(yaw);
        entity.setXRot(6f);
        entity.xRotO = 6f;
        // Keeps the model's animations running.
        entity.tickCount = PowersClient.ticks();

        // Start from the GUI's pose at the well's centre...
        PoseStack pose = new PoseStack();
        // Starts from the GUI's current matrix, so the model follows any transform applied to the
        // GUI.
        pose.last().pose().set(g.pose().last().pose());
        pose.translate(x + 10f, y + 10f, 50f);
        pose.scale(scale, scale, -scale);
        // ...centred on the eyes...
        pose.translate(0f, entity.getEyeHeight() + 0.02f, 0f);
        // ...turned upright and tilted slightly.
        Quaternionf tilt = new Quaternionf().rotateX(-FACE_TILT);
        pose.mulPose(new Quaternionf().rotateZ((float) Math.PI).mul(tilt));
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        g.enableScissor(x, y, x + FACE, y + FACE);
        boolean drawn = true;
        try {
            // Flush pending GUI draws so the model renders on its own.
            g.flush();
            Lighting.setupForEntityInInventory();
            // The inverse of the model's tilt, turned half a turn, so anything drawn facing the
            // camera faces the screen.
            dispatcher.overrideCameraOrientation(tilt.conjugate(new Quaternionf()).rotateY((float) Math.PI));
            dispatcher.setRenderShadow(false);
            // Drawn with fancy graphics whatever the player's setting.
            RenderSystem.runAsFancy(() -> dispatcher.render(entity, 0, 0, 0, 0f, partial, pose, g.bufferSource(), LightTexture.FULL_BRIGHT));
            g.flush();
        } catch (RuntimeException e) {
            BindingMod.LOGGER.warn("Can't draw a {} on the corpse power HUD; showing its icon instead", data.type(), e);
            // Remembered so a failing type isn't retried every frame.
            FACELESS.add(data.type());
            drawn = false;
            // Drops the cached model so it isn't reused after failing.
            face = null;
            faceOf = null;
        } finally {
            dispatcher.setRenderShadow(true);
            Lighting.setupFor3DItems();
            g.disableScissor();
            entity.yBodyRot = yBody;
            entity.yBodyRotO = yBodyO;
            entity.yHeadRot = yHead;
            entity.yHeadRotO = yHeadO;
            entity.setYRot(yRot);
            entity.setXRot(xRot);
        }
        return drawn;
    }

    /** Eight degrees, in radians. */
    private static final float FACE_TILT = 0.13962634f;

    /** Creates the model lazily and reuses it while the corpse data and level stay the same. */
    @Nullable
    private static LivingEntity faceFor(Minecraft mc, CorpseData data) {
        if (FACELESS.contains(data.type())) {
            return null;
        }
        // Rebuilt when the data changes or the level does, since a model belongs to the level it
        // was made in.
        if (face == null || !data.equals(faceOf) || face.level() != mc.level) {
            faceOf = data;
            face = null;
            try {
                Entity made = data.create(mc.level);
                if (made instanceof LivingEntity living) {
                    face = living;
                } else {
                    FACELESS.add(data.type());
                }
            } catch (RuntimeException e) {
                FACELESS.add(data.type());
            }
        }
        return face;
    }

    /** The freshness bar's colour, from decayed to fresh. */
    private static int freshColour(float fresh) {
        // Two gradients meeting at half freshness: fresh 0.75 lies halfway between the middle and
        // the freshest colour.
        return fresh >= 0.5f
                ? mix(0x8E4A38, 0xC8303A, (fresh - 0.5f) * 2f)
                : mix(0x6C7A5C, 0x8E4A38, fresh * 2f);
    }

    private static int mix(int from, int to, float t) {
        int r = Math.round(Mth.lerp(t, from >> 16 & 0xFF, to >> 16 & 0xFF));
        int g = Math.round(Mth.lerp(t, from >> 8 & 0xFF, to >> 8 & 0xFF));
        int b = Math.round(Mth.lerp(t, from & 0xFF, to & 0xFF));
        // t isn't clamped; both callers keep it within 0 to 1.
        return r << 16 | g << 8 | b;
    }

    private static int argb(float alpha, int rgb) {
        // Alpha never drops below 4 because the font draws text whose alpha is under 4 fully
        // opaque. Even a hidden panel's text stays faint rather than flashing solid: alpha 0 gives
        // a top byte of 0x04.
        return Math.max(4, Math.round(Mth.clamp(alpha, 0f, 1f) * 255)) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Whole seconds as m:ss, so 65 gives "1:05".
     */
    private static String clock(int seconds) {
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    private static String fit(Font font, String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // Reserves room for ".."; a width too small for it leaves only "..".
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width(".."))) + "..";
    }

    private static ResourceLocation sprite(String path) {
        return ResourceLocation.fromNamespaceAndPath("binding", path);
    }
}
