package com.pelnovex.binding.oldone.oldest.client;

import com.pelnovex.binding.oldone.client.Rim;
import com.pelnovex.binding.oldone.oldest.OldestEntity;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** The screen-edge effects of the Oldest fight. Every effect here draws the same two things —
 *  {@link Rim} bands and hairlines. */
public final class OldestMoments {
    private OldestMoments() {}

    /// ── The ink. ──
    static final int DARK = 0x07050F;
    static final int DARK_LINE = 0x3A3160;
    static final int PALE = 0xCFD4F2;
    static final int HUSH = 0x0A0816;
    static final int EYE = 0xE6E8F4;
    static final int TURNS = 0xB9A8E8;
    static final int SPEAKS = 0xE8D6A8;
    static final int BRINK = 0x7A2FC8;
    static final int WIDE = 0xA0205A;
    static final int FLOOD = 0xFFF4DC;
    static final int FLOOD_LINE = 0xFFE6A8;
    static final int DOMAIN = 0x0C0418;
    static final int DOMAIN_LINE = 0x4A1F78;

    /** The moment layer: the domain reach is drawn always, the brink when no moment runs,
     *  otherwise the current moment by kind. Nothing is drawn while the GUI is hidden. */
    public static void render(GuiGraphics g, DeltaTracker delta) {
        int kind = OldestClient.momentKind();

        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;

        float pt = delta.getGameTimeDeltaPartialTick(false);
        int h = g.guiHeight();
        // Reach is drawn first and in its own pass, so any moment or the brink layers over it.
        reach(g, pt, h);
        if (kind < 0) { brink(g, pt, h); return; }
        float age = OldestClient.momentAge(pt);
        int total = OldestClient.momentTicks();

        // Kind 5 runs its own Rim pass and a full-screen fill, so it returns before the shared
        // begin.
        if (kind == 5) {
            woke(g, age, total, h);
            return;
        }

        Rim.begin(g);
        switch (kind) {
            case 0 -> waking(age, total, h);
            case 1 -> start(age, total, h);
            case 2 -> word(age, total, h, OldestClient.momentArg());
            // Kinds 3 and 4 close the shared pass and draw in a fresh one finished with end(true).
            // They return so end(false) is not run a second time.
            case 3 -> {
                Rim.end(false);
                Rim.begin(g);
                eye(age, total, h);
                Rim.end(true);
                return;
            }
            case 4 -> {
                Rim.end(false);
                Rim.begin(g);
                movement(age, total, h, OldestClient.momentArg());
                Rim.end(true);
                return;
            }
            // Unknown kinds draw nothing, but the opened pass is still closed below.
            default -> {}
        }
        Rim.end(false);
    }

    /// ── Witness-types ──

    /** KIND 0: a dark band comes in from the edges and deepens, with a gentle wave along it,
     *  then fades out over the last ticks. */
    static void waking(float age, int total, int h) {
        // Builds in until 12 ticks before the end, then fades over those last 12.
        float k = Rim.smooth(0, total - 12, age) * (1 - Rim.smooth(total - 12, total, age));
        if (k <= 0) return;
        Rim.Depth depth = (side, t) -> h * (0.05f + 0.11f * k)
                + h * 0.004f * k * Mth.sin(Mth.TWO_PI * 2.0f * t + age * 0.05f + side);
        Rim.band(depth, s -> DARK, 0.62f * k, Rim.BODY);
        Rim.edgeLine(depth, s -> DARK_LINE, 0.18f * k, 1.2f);
    }

    /** KIND 1: a dark band that fades in quickly, then pulls back and fades near the end. */
    static void start(float age, int total, int h) {
        // The release starts 24 ticks before the end and its fade spans 16 of them.
        float release = total - 24.0f;
        float k = Rim.smooth(0, 6, age) * (1 - Rim.smooth(release, release + 16, age));
        if (k <= 0) return;
        float lift = Rim.smooth(release, release + 16, age); // how much of the grip has loosened
        // At full grip the depth is 9% of the screen height. As lift grows and k falls, the band
        // draws back toward the edge.
        Rim.Depth depth = (side, t) -> h * (0.09f * k - 0.05f * lift)
                + h * 0.0025f * Mth.sin(Mth.TWO_PI * 3.0f * t + age * 0.3f + side * 1.7f);
        Rim.band(depth, s -> DARK, 0.50f * k, Rim.BODY);
        Rim.edgeLine(depth, s -> DARK_LINE, 0.16f * k, 1.0f);
    }

    /** KIND 2: which 0 is a pale, uneven band; anything else a dark hushed band. */
    static void word(float age, int total, int h, int which) {
        float k = Rim.smooth(0, 8, age) * (1 - Rim.smooth(total - 14, total, age));
        if (k <= 0) return;
        if (which == 0) {
            Rim.Depth depth = (side, t) -> {
                // Side 2 is deepest (5%), side 0 shallowest (2%), the others 3.5%.
                float base = side == 2 ? 0.050f : side == 0 ? 0.020f : 0.035f;
                // Side 1 runs its wave backwards.
                float run = side == 1 ? 1 - t : t;
                return h * k * (base + 0.008f * Mth.sin(Mth.TWO_PI * 2.5f * run + age * 0.12f));
            };
            Rim.band(depth, s -> PALE, 0.13f * k, Rim.SOFT);
            Rim.edgeLine(depth, s -> PALE, 0.22f * k, 1.0f);
        } else {
            Rim.Depth depth = (side, t) -> h * k * (side == 0 ? 0.075f : 0.055f)
                    + h * 0.004f * k * Mth.sin(Mth.TWO_PI * 2.0f * t - age * 0.06f + side);
            Rim.band(depth, s -> HUSH, 0.40f * k, Rim.SOFT);
            Rim.edgeLine(depth, s -> DARK_LINE, 0.12f * k, 1.0f);
        }
    }

    /** KIND 4: a thin shivering band whose tremor settles over time; which 3 and above uses
     *  the SPEAKS colour, lower values TURNS. */
    static void movement(float age, int total, int h, int which) {
        float k = Rim.smooth(0, 6, age) * (1 - Rim.smooth(total * 0.5f, total, age));
        if (k <= 0) return;
        // The tremor goes from 1 to 0 over the first 70% of the moment.
        float shiver = 1 - Rim.smooth(0, total * 0.7f, age);
        int colour = which >= 3 ? SPEAKS : TURNS;
        Rim.Depth depth = (side, t) -> h * (0.012f + 0.006f * shiver
                * Mth.sin(Mth.TWO_PI * 5.0f * t + age * 0.16f + side * 1.3f));
        Rim.band(depth, s -> colour, 0.10f * k, Rim.SOFT);
        Rim.edgeLine(depth, s -> colour, 0.28f * k, 1.0f);
    }

    /** KIND -1 — THE BRINK: while the player is in the fight and Oldest's alarm is 2 or more,
     *  a band pulsing with the beat; alarm 3 makes it wider and stronger. */
    static void brink(GuiGraphics g, float pt, int h) {
        OldestEntity o = OldestClient.near();
        Minecraft mc = Minecraft.getInstance();
        if (o == null || mc.player == null || !OldestClient.inFight(o, mc.player)) return;
        int alarm = OldestEntity.alarm(o.sleepNow());
        if (alarm < 2) return;
        float beat = OldestClient.beatPulse(pt);
        boolean wide = alarm == 3;
        // Alarm 2 pulses between 0.20 and 0.34. Alarm 3 pulses between 0.34 and 0.54.
        float k = (wide ? 0.34f : 0.20f) + (wide ? 0.20f : 0.14f) * beat;
        int colour = wide ? WIDE : BRINK;

        Rim.begin(g);
        Rim.Depth depth = (side, t) -> h * ((wide ? 0.075f : 0.05f) + 0.02f * beat);
        Rim.band(depth, s -> colour, k, Rim.SOFT);
        Rim.edgeLine(depth, s -> colour, 0.12f * k, 1.0f);
        Rim.end(false);
    }

    /// ── The fight's wound ──

    /** Domain pressure: a deep inking that deepens the longer {@link OldestClient#reachShown}
     *  grows, pulsing once it passes 1. Drawn outside the moment system. */
    static void reach(GuiGraphics g, float pt, int h) {
        float hold = OldestClient.reachShown(pt);
        if (hold <= 0.01f) return;

        Minecraft mc = Minecraft.getInstance();
        /** The first unit of hold, and the part past it (capped at 1.5). */
        float grace = Math.min(1f, hold);
        // The uncapped k can reach 0.22 + 0.40 + 0.27 + 0.08 = 0.97, which the band clamps to
        // 0.90.
        float past = Mth.clamp(hold - 1f, 0f, 1.5f);
        /** A one-second pulse once the hold is past 1. */
        float pulse = past > 0f && mc.level != null
                ? 0.5f + 0.5f * Mth.sin((mc.level.getGameTime() + pt) * Mth.TWO_PI / 20f) : 0f;
        float k = 0.22f + 0.40f * grace + 0.18f * past + 0.08f * pulse;

        Rim.begin(g);
        Rim.Depth depth = (side, t) -> h * (0.04f + 0.12f * grace + 0.06f * past + 0.01f * pulse)
                + h * 0.004f * Mth.sin(Mth.TWO_PI * 2.0f * t + side * 1.3f);
        Rim.band(depth, s -> DOMAIN, Math.min(0.90f, k), Rim.BODY);
        Rim.edgeLine(depth, s -> DOMAIN_LINE, 0.15f * grace, 1.0f);
        Rim.end(false);
    }

    /** KIND 5 — THE WAKING: a bright flood band grows in from the edges while its hairline
     *  fades, and over the last part the whole screen fills with the flood colour. */
    static void woke(GuiGraphics g, float age, int total, int h) {
        // The max guards against a zero or negative total.
        float f = Mth.clamp(age / Math.max(1f, total), 0f, 1f);
        float in = f * f;

        Rim.begin(g);
        Rim.Depth depth = (side, t) -> h * (0.05f + 0.55f * in)
                + h * 0.006f * Mth.sin(Mth.TWO_PI * 3.0f * t + age * 0.4f + side);
        Rim.band(depth, s -> FLOOD, 0.35f + 0.55f * in, Rim.SOFT);
        // The hairline fades out over the first third.
        Rim.edgeLine(depth, s -> FLOOD_LINE, 0.35f * (1f - Mth.clamp(f * 3f, 0f, 1f)), 1.2f);
        Rim.end(true);

        // 0 until 72% through, 1 at the end.
        float whole = Mth.clamp((f - 0.72f) / 0.28f, 0f, 1f);
        if (whole > 0f) g.fill(0, 0, g.guiWidth(), h,
                (Math.round(whole * whole * 235f) << 24) | 0xFFF4DC);
    }


    /// ── The Eye ──

    /** KIND 3 — THE EYE'S OPENING: a faint pale band that slowly deepens and fades out over
     *  the second half. */
    static void eye(float age, int total, int h) {
        float k = Rim.smooth(0, 10, age) * (1 - Rim.smooth(total * 0.45f, total, age));
        if (k <= 0) return;
        float in = Rim.smooth(0, total, age);
        // Depth grows from 1.2% to 4.2% of the screen height.
        Rim.Depth depth = (side, t) -> h * (0.012f + 0.030f * in);
        Rim.band(depth, s -> EYE, 0.16f * k, Rim.SOFT);
        Rim.edgeLine(depth, s -> EYE, 0.30f * k, 1.1f);
    }
}
