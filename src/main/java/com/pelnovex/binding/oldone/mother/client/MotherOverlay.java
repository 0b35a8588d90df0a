package com.pelnovex.binding.oldone.mother.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnovex.binding.oldone.mother.MotherEntity;
import com.pelnovex.binding.oldone.mother.WombCocoonEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The mother's HUD overlay: membrane creeping up from the bottom edge while absorbed, the
 * cocoon frame and struggle bar while held, and a dark red fade that pulses with the beat.
 */
public final class MotherOverlay {

    private MotherOverlay() {
    }

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/gui/mother/" + name + ".png");
    }

    static final ResourceLocation CREEP = tex("creep");
    static final ResourceLocation EDGES = tex("edges");
    static final ResourceLocation HELD = tex("held");

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // With the GUI hidden, the overlay still shows while riding, so the cocoon view stays.
        if (mc.player == null || (mc.options.hideGui && !mc.player.isPassenger())) return;

        float pt = delta.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth(), h = g.guiHeight();
        float time = mc.player.tickCount + pt;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();

        float a = MotherClient.ownAbsorbed(pt);
        boolean held = mc.player.getVehicle() instanceof WombCocoonEntity;
        // Absorption of 1 or less draws no membrane, and the membrane is never drawn while held.
        if (a > 1.0F && !held) creep(g, w, h, a, time);

        WombMoments.render(g, pt);

        // Blend and depth are set again after WombMoments.render so what follows does not rely on
        // the state it leaves.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();

        if (held) held(g, w, h, (WombCocoonEntity) mc.player.getVehicle(), time, pt);

        // Full-screen dark red fade whose red pulses with the beat envelope.
        float dark = MotherClient.fadeDark(pt);
        if (dark > 0.01F) {
            // A 24-tick cycle maps the envelope input to 0 to 1.2. Time 30 gives 6/20 = 0.3.
            float beat = MotherEntity.envelope(( time % 24.0F) / 20.0F);
            // At dark 0 red is 0x5A. At dark 1 it pulses between 0x1A and 0x38.
            int r = (int) Mth.lerp(dark, 0x5A, 0x1A + 0x1E * beat);
            int gg = (int) (0x08 * (1.0F - dark));
            int b = (int) (0x0A * (1.0F - dark) + 0x04);
            // Alpha reaches full at dark of about 0.95.
            int aa = (int) (Math.min(1.0F, dark * 1.05F) * 0xFF);
            g.fill(0, 0, w, h, (aa << 24) | (r << 16) | (gg << 8) | b);
        }

        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /** The membrane: 32 wavering strips rising from the bottom edge. */
    private static void creep(GuiGraphics g, int w, int h, float a, float time) {
        // Smoothstep over absorption 0 to 120 moves coverage from 6% to 50% of the height. a = 60
        // gives f = 0.5 and cover 0.28.
        float f = Mth.clamp(a / 120.0F, 0.0F, 1.0F);
        float cover = 0.06F + 0.44F * f * f * (3.0F - 2.0F * f);
        float top = h * (1.0F - cover);
        // The membrane fades in over the first 20 of absorption.
        float alpha = Mth.clamp(a / 20.0F, 0.0F, 1.0F);
        g.setColor(1.0F, 1.0F, 1.0F, alpha);

        int strips = 32;
        float sw = w / (float) strips;
        for (int i = 0; i < strips; i++) {
            float x = i * sw;
            float wave = 6.0F * Mth.sin(time * 0.08F + i * 0.7F)
                    + 4.0F * Mth.sin(time * 0.05F - i * 1.3F);
            int y = (int) (top + wave);
            // Each strip samples its own 8-texel column of the 256x128 texture.
            int u = (int) (i * 256.0F / strips);
            // Widths are rounded up so neighbouring strips overlap rather than leave seams.
            g.blit(CREEP, (int) x, y, (int) Math.ceil(sw), h - y, u, 0,
                    (int) Math.ceil(256.0F / strips), 128, 256, 128);
        }

        // Edge alpha rises from 0 at f 0.3 to 0.35 at f 1.
        if (f > 0.3F) edges(g, w, h, 0.35F * (f - 0.3F) / 0.7F, 1.0F);
        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** The edge texture framed around a centred rectangle scaled by {@code scale}. */
    private static void edges(GuiGraphics g, int w, int h, float alpha, float scale) {
        float ew = w * scale, eh = h * scale;
        float ex = (w - ew) / 2.0F, ey = (h - eh) / 2.0F;
        g.setColor(1.0F, 1.0F, 1.0F, alpha);
        framed(g, EDGES, w, h, ex, ey, ew, eh);
        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Draws the 256px texture stretched over ex,ey,ew,eh and fills the four screen bands
     *  outside that rect with a single texel of it. */
    private static void framed(GuiGraphics g, ResourceLocation tex,
                               int w, int h, float ex, float ey, float ew, float eh) {
        g.pose().pushPose();
        g.pose().translate(ex, ey, 0.0F);
        g.pose().scale(ew / 256.0F, eh / 256.0F, 1.0F);
        g.blit(tex, 0, 0, 0.0F, 0.0F, 256, 256, 256, 256);
        g.pose().popPose();
        rim(g, tex, 0, 0, w, ey);                    // top band, full width
        rim(g, tex, 0, ey + eh, w, h);               // bottom band, full width
        // The side bands are clamped to the screen and span only between the top and bottom bands,
        // so corners are not filled twice.
        rim(g, tex, 0, Math.max(ey, 0), ex, Math.min(ey + eh, h));           // left side
        rim(g, tex, ex + ew, Math.max(ey, 0), w, Math.min(ey + eh, h));      // right side
    }

    /** Fills the rect with the texture's top-left texel; empty rects are skipped. */
    private static void rim(GuiGraphics g, ResourceLocation tex, float x0, float y0, float x1, float y1) {
        if (x1 <= x0 || y1 <= y0) return;
        g.pose().pushPose();
        g.pose().translate(x0, y0, 0.0F);
        // Scaling a 1x1 blit to the rect stretches one texel over it.
        g.pose().scale(x1 - x0, y1 - y0, 1.0F);
        g.blit(tex, 0, 0, 0.0F, 0.0F, 1, 1, 256, 256);
        g.pose().popPose();
    }

    /** Inside the cocoon: the closing frame, shaken after each struggle, a bar of the
     *  struggles made so far, and the prompt to press jump. */
    private static void held(GuiGraphics g, int w, int h, WombCocoonEntity cocoon,
                             float time, float pt) {
        float closed = cocoon.closed(pt);
        float since = cocoon.struggleAge(pt);
        // The shake is a 6 px sway that dies out over 8 ticks.
        float shake = since >= 0.0F && since < 8.0F
                ? (1.0F - since / 8.0F) * 6.0F * Mth.sin(since * 2.5F) : 0.0F;
        // Slow pulse of the frame's scale.
        float pulse = 1.0F + 0.03F * Mth.sin(time * 0.30F);
        // Open, the frame is 1.8 times the screen with its edges off-screen. Closed, it fits the
        // screen.
        float scale = Mth.lerp(closed, 1.8F, 1.0F) * pulse;
        float ew = w * scale, eh = h * scale;
        float ex = (w - ew) / 2.0F + shake, ey = (h - eh) / 2.0F;

        g.setColor(1.0F, 1.0F, 1.0F, 0.97F);
        framed(g, HELD, w, h, ex, ey, ew, eh);
        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);

        Minecraft mc = Minecraft.getInstance();
        int n = cocoon.struggles();
        int of = 12;
        int bw = 12, bh = 5, gap = 3;
        // 12 * 12 + 11 * 3 = 177 px wide.
        int total = of * bw + (of - 1) * gap;
        int x0 = (w - total) / 2, y0 = h * 2 / 3;
        for (int i = 0; i < of; i++) {
            // The first n segments are lit. Twelve or more struggles light them all.
            int lit = i < n ? 0xFFD8342A : 0x88401014;
            g.fill(x0 + i * (bw + gap), y0, x0 + i * (bw + gap) + bw, y0 + bh, lit);
        }
        Component say = Component.translatable("gui.binding.mother.struggle",
                mc.options.keyJump.getTranslatedKeyMessage())
                .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC);
        float blink = 0.6F + 0.4F * Mth.sin(time * 0.25F);
        // Alpha swings between 51 and 255.
        int alpha = (int) (blink * 255.0F);
        g.drawCenteredString(mc.font, say, w / 2, y0 - 14, (alpha << 24) | 0xE05050);
    }
}
