package com.pelnovex.binding.disguise.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnovex.binding.disguise.WornCorpses;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * A full-screen overlay of worn skin, shown in first person while the player wears a corpse. It
 * slides in and out, breathes slowly and takes on a sickly tint as the corpse rots.
 */
public final class SkinVignette {

    private SkinVignette() {}

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/misc/worn_skin.png");
    private static final int TEX_W = 320;
    private static final int TEX_H = 180;
    /** Opacity of the overlay when fully shown. */
    private static final float STRENGTH = 0.6F;

    /** How far the overlay is shown, 0 to 1, this tick and the last. */
    private static float on, onO;
    /** Rot of the worn corpse, eased toward its real value, this tick and the last. */
    private static float rot, rotO;
    /** Client ticks counted, for the breathing. */
    private static int ticks;

    static void tick(@Nullable LocalPlayer player) {
        // Last tick's values are kept so render can interpolate between ticks.
        onO = on;
        rotO = rot;
        ticks++;

        ItemStack worn = player != null && player.isAlive()
                ? WornCorpses.worn(player)
                : ItemStack.EMPTY;
        boolean wearing = !worn.isEmpty();
        // Fades in within about 23 ticks and out within about 15.
        on = Mth.approach(on, wearing ? 1F : 0F, wearing ? 0.045F : 0.07F);
        // Rot is held while not wearing, so a fading overlay keeps its last tint.
        if (wearing) {
            // Rot moves at most 0.02 a tick, so a jump from 0 to 1 takes 50 ticks to show fully.
            rot = Mth.approach(rot, WornCorpses.rot(worn), 0.02F);
        }
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Only in first person, with the HUD shown.
        if (mc.player == null || mc.options.hideGui
                || !mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        float on = Mth.lerp(partialTick, onO, SkinVignette.on);
        // Below this the overlay would be invisible, so nothing is drawn.
        if (on <= 0.004F) {
            return;
        }
        float rot = Mth.lerp(partialTick, rotO, SkinVignette.rot);

        // An ease-out cubic: on 0.5 gives 0.875.
        float eased = 1F - (1F - on) * (1F - on) * (1F - on);
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Slides in from above as it fades in.
        float slide = (1F - eased) * h * 0.45F;
        // A slow breathing pulse in its scale.
        float seconds = (ticks + partialTick) / 20F;
        // Scales between 1.000 and 1.024, one breath about every 3.9 seconds.
        float breathe = 1.012F + 0.012F * Mth.sin(seconds * 1.6F);

        // Drawn blended over everything before it, without depth testing.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();

        g.pose().pushPose();
        g.pose().translate(w * 0.5F, h * 0.5F - slide, 0);
        g.pose().scale(breathe, breathe, 1F);
        g.pose().translate(w * -0.5F, h * -0.5F, 0);
        // Rot tints it and makes it a little more opaque.
        g.setColor(1F - 0.20F * rot, 1F - 0.07F * rot, 1F - 0.34F * rot,
                STRENGTH * on * (0.85F + 0.15F * rot));
        // The whole 320 by 180 texture is stretched over the screen.
        g.blit(TEXTURE, 0, 0, w, h, 0, 0, TEX_W, TEX_H, TEX_W, TEX_H);
        g.pose().popPose();
        // Colour and render state are restored so later GUI draws aren't tinted or drawn without
        // depth testing.
        g.setColor(1F, 1F, 1F, 1F);

        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }
}
