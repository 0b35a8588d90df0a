/*
 * Draws the Gaze eye in the middle of the screen from client state that RelicClient updates on
 * each tick. While flash counts down after a gaze, it draws a growing, fading eye; otherwise, once
 * a stare has run past three ticks, it picks one of five opening-eye frames from the charge.
 */
package com.pelnovex.binding.relic.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Gaze overlay: an eye at the screen centre that opens as the stare charges, and an expanding,
 * fading eye right after the gaze fires.
 */
public final class GazeLayer {
    private GazeLayer() {

    }

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("binding", "relic_gaze");

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath( "binding", "textures/gui/relic_gaze.png");
    private static final int W = 25,H = 13, TEX_W = 128, TEX_H = 32;
    private static final int FRAMES = 5;

    public static void render(GuiGraphics g, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        // The eye is only shown in first person, with the HUD visible, for a non-spectator player.
        if (mc.options.hideGui || !mc.options.getCameraType().isFirstPerson()) return;
        if (mc.player == null || mc.player.isSpectator()) return;

        // Centered
        int x = (g.guiWidth() - W) / 2;
        int y = (g.guiHeight() - H) / 2;

        RenderSystem.enableBlend();

        if (RelicClient.flash > 0) {
            // t runs from 1 down to 0 as flash counts down from FLASH_TICKS; e.g. flash 7 at
            // partial tick 0 gives t 0.5, scale 1.3 and alpha 0.5.
            float t = (RelicClient.flash - tracker.getGameTimeDeltaPartialTick(false)) / RelicClient.FLASH_TICKS;
            float s = 1f + (1f - t) * 0.6f;
            g.pose().pushPose();
            g.pose().translate(g.guiWidth()/2f, g.guiHeight()/2f, 0);
            g.pose().scale(s, s, 1f);
            g.setColor(1,1,1, Mth.clamp(t, 0, 1));
            // Draws the 27x15 wide eye from the texture's second row at -13,-7, so it is centred
            // on the translated screen middle and grows outward from it.
            g.blit(TEXTURE,-13,-7, 0,16, 27,15, 128,32);
            g.pose().popPose();
        } else if (RelicClient.stareTarget >=0 && RelicClient.stareTicks > 3) {
            // stareTicks is capped at 30 by RelicClient, so p reaches 1 on a full charge; e.g. 15
            // ticks gives p 0.5, frame 2 and alpha 0.6.
            float p = Mth.clamp((RelicClient.stareTicks + tracker.getGameTimeDeltaPartialTick(false)) / 30f, 0, 1);
            int frame = Math.min(FRAMES - 1, (int) (p * FRAMES));

            g.setColor(1,1,1, 0.35f + 0.5f * p);
            g.blit(TEXTURE,x,y, frame * W, 0, W, H, 128,32);
        }
        // The colour and blend state are reset so the tint does not carry into later HUD drawing.
        g.setColor(1,1,1,1);
        RenderSystem.disableBlend();
    }
}
