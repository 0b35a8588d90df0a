package com.pelnovex.binding.oldone.dreamer.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnovex.binding.oldone.client.Glow;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Screen overlays for the dreamer's hall: the breathing rings near the bottom of the screen,
 * the margin glow while listening, and the dark fades when entering or leaving the dream.
 */
public final class HallOverlay {

    private HallOverlay() {}

    private static final ResourceLocation RING = ResourceLocation
            .fromNamespaceAndPath("binding", "textures/gui/dreamer/ripple.png");
    // Soft screen-margin sprite, stretched over the whole screen.
    private static final ResourceLocation EDGE = ResourceLocation
            .fromNamespaceAndPath("binding", "textures/gui/dreamer/edge.png");

    /** Concentric rings that pulse with the measured loudness while in the hall. */
    public static void ripples(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!DreamerClient.inHall() || mc.options.hideGui || mc.player == null
                || mc.player.isSpectator()) {
            return;
        }
        float pt = delta.getGameTimeDeltaPartialTick(false);
        float loud = DreamerClient.loudness(pt);   // 0..100
        float time = mc.player.tickCount + pt;
        // Centred horizontally, a little above the bottom edge.
        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() - 45;
        boolean lucid = DreamerClient.lucid();
        // The threshold sits on the 0..100 loudness scale. The colours below switch on it.
        boolean heard = loud >= 15.0f;
        float listen = DreamerClient.listening(pt);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();  // drawn over world geometry

        if (lucid) {
            // Lucid: a single slowly pulsing pale ring.
            float s = 0.40f + 0.15f * Mth.sin(time * 0.2f);
            ring(g, cx, cy, 9.0f, 0.86f, 1.0f, 0.9f, s);
        } else {
            // Below the heard threshold the rings are grey-ish; once heard they turn green.
            float k = loud / 100.0f;
            float reach = 5f + 17f * k;                    // rings swell outward with loudness
            // Silence gives a 46-tick cycle and full loudness a 16-tick cycle.
            float period = Mth.lerp(k, 46f, 16f);          // ...and pulse faster
            int rings = 3;
            float r0 = heard ? 0.45f : 0.62f;
            float g0 = heard ? 1.0f : 0.72f;
            float b0 = heard ? 0.6f : 0.66f;
            // Brightness saturates once k reaches 0.6. At most it is 0.28 + 0.55 + 0.25 = 1.08,
            // which ring() clamps to 1.
            float bright = (0.28f + 0.55f * Glow.smoothstep(0.0f, 0.6f, k)) + 0.25f * listen;
            for (int i = 0; i < rings; i++) {
                // Each ring is offset by a third of a cycle, so the rings stay evenly spaced. With
                // time 23 and period 46, t is 0.5, 0.833 and 0.167.
                float t = (time / period + (float) i / rings) % 1.0f;
                float r = 1.5f + t * reach;
                // Alpha rises over the first sixth of the cycle and then falls linearly to zero.
                // At t = 0.1 it is bright * 0.9 * 0.6.
                float a = bright * (1.0f - t) * Math.min(1.0f, t * 6.0f); // expand, fade
                if (loud < 1.0f) {
                    a *= 0.25f;          // nearly silent: barely visible
                }
                ring(g, cx, cy, r, r0, g0, b0, a);
            }
            // Centre dot, brighter with loudness.
            float dot = 0.35f + 0.65f * k;
            ring(g, cx, cy, 1.2f, r0, g0, b0, dot);
            // An extra outer ring while hushed.
            if (DreamerClient.hushed()) {
                ring(g, cx, cy, 14.35f, 0.55f, 0.75f, 0.85f, 0.22f + 0.06f * Mth.sin(time * 0.1f));
            }
        }
        // Reset the tint so later GUI drawing is not coloured, then restore the depth and blend
        // state set above.
        g.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private static void ring(GuiGraphics g, float cx, float cy, float r,
            float red, float green, float blue, float alpha) {
        // Rings that are nearly invisible or too small are skipped before any pose push.
        if (alpha <= 0.01f || r <= 0.1f) {
            return;
        }
        float w = r * 2.0f * 1.6f;   // stretched wide
        float h = r * 2.0f * 0.55f;  // ...and shallow
        g.setColor(red, green, blue, Mth.clamp(alpha, 0.0f, 1.0f));
        g.pose().pushPose();
        g.pose().translate(cx - w / 2.0f, cy - h / 2.0f, 0.0f);
        // The 64x64 texture is squashed to w by h. A ring of radius 9 becomes 28.8 wide and 9.9
        // tall.
        g.pose().scale(w / 64.0f, h / 64.0f, 1.0f);
        g.blit(RING, 0, 0, 0.0f, 0.0f, 64, 64, 64, 64);
        g.pose().popPose();
    }

    /**
     * Screen-margin effects: the listening glow while in the hall, the mire moments, and the
     * dark fade for the current fade kind.
     */
    public static void edges(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        float pt = delta.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth();
        int h = g.guiHeight();
        boolean hall = DreamerClient.inHall();
        int kind = DreamerClient.fadeKind();
        if (!hall && kind < 0) {
            return;   // neither in the hall nor fading: nothing to draw
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        if (hall) {
            float time = mc.player.tickCount + pt;
            float listen = DreamerClient.listening(pt);
            if (listen > 0.01f) {
                // Green margin glow that beats while listening.
                float beat = 0.5f + 0.5f * Mth.sin(time * 0.26f);
                edge(g, w, h, 0.25f, 1.0f, 0.5f, listen * (0.12f + 0.16f * beat), 1.25f);
            }
        }
        MireMoments.render(g, pt);
        // Restore the blend/depth state after the moments renderer.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        if (kind >= 0) {
            dark(g, w, h, kind, pt);
        }
        g.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /** One tinted margin sprite covering the screen, scaled about its centre. */
    private static void edge(GuiGraphics g, int w, int h, float r, float gr, float b,
            float alpha, float scale) {
        if (alpha <= 0.005f) {
            return;
        }
        float ew = w * scale;
        float eh = h * scale;
        g.setColor(r, gr, b, Mth.clamp(alpha, 0.0f, 1.0f));
        g.pose().pushPose();
        // The sprite is centred on the screen. With a scale of 1.25 it overhangs each edge by
        // 12.5% of the screen size, which pushes the margin outward.
        g.pose().translate((w - ew) / 2.0f, (h - eh) / 2.0f, 0.0f);
        g.pose().scale(ew / 256.0f, eh / 256.0f, 1.0f);
        g.blit(EDGE, 0, 0, 0.0f, 0.0f, 256, 256, 256, 256);
        g.pose().popPose();
        g.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /** The near-black full-screen fade; kind 0 closes in, kinds 1-3 open back up. */
    private static void dark(GuiGraphics g, int w, int h, int kind, float pt) {
        float t = DreamerClient.fade(pt);
        float cover;
        switch (kind) {
            case 0 -> {   // closing: a dark green margin moves in, then the screen goes dark
                float in = Glow.smoothstep(0.0f, 1.0f, t);
                // The margin reaches full alpha at in = 0.625. Its scale shrinks from 1.6 to 1.0,
                // so the margin closes in.
                edge(g, w, h, 0.02f, 0.12f, 0.06f, Math.min(1.0f, in * 1.6f),
                        1.0f + 0.6f * (1.0f - in));
                // The dark cover only starts once t passes 0.35, after the margin has begun moving
                // in.
                cover = Glow.smoothstep(0.35f, 1.0f, t);
            }
            case 1, 2 -> cover = 1.0f - Glow.smoothstep(0.1f, 1.0f, t);
            case 3 -> cover = 1.0f - Glow.smoothstep(0.2f, 1.0f, t);  // slower open
            default -> cover = 0.0f;
        }
        if (cover > 0.005f) {
            // The cover is mapped to an alpha byte. A cover of 0.5 gives 127, so the colour is
            // 0x7F020805. At 255 the shifted int goes negative but is still a valid ARGB value.
            int a = (int) (Mth.clamp(cover, 0.0f, 1.0f) * 255.0f);
            g.fill(0, 0, w, h, (a << 24) | 0x020805);
        }
    }
}
