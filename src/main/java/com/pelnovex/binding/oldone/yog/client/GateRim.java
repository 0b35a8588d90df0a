package com.pelnovex.binding.oldone.yog.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnovex.binding.oldone.client.RewindOverlay;
import com.pelnovex.binding.oldone.client.Rim;

import java.lang.ref.WeakReference;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Screen-rim animation played for a gate moment: a tinted band around the
 * screen edge plus twelve clock marks, running for a fixed number of ticks.
 * Pure rendering state; it only draws what it is told has happened.
 */
public final class GateRim {

    private GateRim() {}

    // Durations, in ticks, of each moment's rim animation.
    public static final int OPENS_TICKS = 60;
    public static final int WIDE_TICKS = 50;
    public static final int ALL_TICKS = 50;
    public static final int SHUTS_TICKS = 60;

    // Tints mixed into the shared Rim colour cycle.
    private static final int GOLD = 0xFFC24C;
    private static final int WHITE = 0xEAF4FF;
    private static final int EMBER = 0xB0502A;

    /**
     * A kind of -1 means idle, so render draws nothing until start sets a moment.
     */
    private static int kind = -1;
    private static int total = 1;
    private static long startedAt;
    private static WeakReference<ClientLevel> startedIn = new WeakReference<>(null);

    /**
     * Does nothing while no level is loaded. Calling it again replaces the running animation.
     * Ticks are clamped to at least 1 so render never divides by zero.
     */
    public static void start(int moment, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        kind = moment;
        total = Math.max(1, ticks);
        startedAt = mc.level.getGameTime();
        startedIn = new WeakReference<>(mc.level);
    }

    /**
     * Any moment other than 0, 1 or 2, negatives included, gets the shutting duration.
     */
    public static int ticksOf(int moment) {
        return switch (moment) {
            case 0 -> OPENS_TICKS;
            case 1 -> WIDE_TICKS;
            case 2 -> ALL_TICKS;
            default -> SHUTS_TICKS;
        };
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (kind < 0 || mc.level == null) return;
        // Adding the partial tick keeps the animation moving smoothly between game ticks.
        float age = (mc.level.getGameTime() - startedAt)
            + delta.getGameTimeDeltaPartialTick(false);
        // The animation ends once it outlasts its duration, or when the current level is no longer
        // the one it started in. Either way it goes back to idle. The weak reference means this
        // class never keeps an old level reachable.
        if (age > total || startedIn.get() != mc.level) {
            kind = -1;
            return;
        }
        // If game time reads earlier than the start, nothing is drawn but the animation stays
        // armed.
        if (age < 0.0F) return;

        // Depth and blend state is changed only around the rim and then put back in reverse order.
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        Rim.begin(g);
        draw(kind, age, total, g.guiHeight());
        Rim.end(true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    static void draw(int kind, float age, int total, int h) {
        float p = age / total;
        // The envelope fades in over the first 12% and out over the last 40%. With 60 ticks it is
        // at full strength from about tick 7 to tick 36.
        float env = Rim.smooth(0f, 0.12f, p) * (1f - Rim.smooth(0.6f, 1f, p));
        float depth = h * 0.032f;
        float drift = age * 0.012f;

        // One silhouette for all moments; only the colouring differs.
        Rim.Paint paint = switch (kind) {
            case 1 ->
                s -> Rim.mix(Rim.cycle(RewindOverlay.IRIS, s * 0.5f + drift), GOLD, 0.60f);
            case 2 ->
                s -> Rim.mix(Rim.cycle(RewindOverlay.IRIS, s * 0.5f + drift), WHITE, 0.55f);
            case 3 ->
                s -> Rim.mix(Rim.mix(
                    Rim.cycle(RewindOverlay.IRIS, s * 0.5f + drift), GOLD, 0.50f),
                    EMBER, Rim.smooth(0.1f, 0.6f, p));
            default ->
                s -> Rim.cycle(RewindOverlay.IRIS, s * 0.5f + drift);
        };

        Rim.band((s, t) -> depth, paint, 0.30f * env, Rim.SOFT);
        marks(kind, age, p, env, h);
    }

    private static void marks(int kind, float age, float p, float env, int h) {
        float inset = h * 0.045f;
        for (int k = 0; k < 12; ++k) {
            // Mark 0 sits a quarter turn back from angle zero, and the marks step a twelfth of a
            // turn each.
            float angle = (k / 12f - 0.25f) * (float)(Math.PI * 2.0);
            // Marks 0, 3, 6 and 9 are drawn longer and thicker.
            boolean quarter = (k % 3) == 0;
            float length = h * (quarter ? 0.042f : 0.028f);
            float thick = quarter ? 1.6f : 1.1f;
            float in = inset;
            float a;
            int colour;
            switch (kind) {
                case 1 -> {
                    // The marks slide in from further out and settle on the rim.
                    in = Mth.lerp(Rim.smooth(0f, 0.45f, p), inset * 2.6f, inset);
                    a = env;
                    colour = GOLD;
                }
                case 2 -> {
                    // Each mark splits into a fainter pair that spreads apart.
                    colour = WHITE;
                    a = env;
                    float spread = Rim.smooth(0f, 0.5f, p) * 0.13f;
                    // Kind 2 draws these two half-strength side dashes, and the shared call after
                    // the switch still draws the centre mark.
                    for (int side = -1; side <= 1; side += 2)
                        mark(angle + side * spread, in, length * 0.8f, thick * 0.8f,
                            colour, 0.42f * a * 0.5f);
                }
                case 3 -> {
                    // The marks go out one by one while cooling to ember.
                    float out = 4f + ((12 - k) % 12) * 2.2f;
                    a = Math.min(Rim.smooth(0f, 0.08f, p),
                        1f - Rim.smooth(out, out + 5f, age));
                    colour = Rim.mix(GOLD, EMBER, Rim.smooth(0.1f, 0.5f, p));
                }
                default -> {
                    // The marks light one after another around the clock face.
                    a = Rim.smooth(k * 1.6f, k * 1.6f + 4f, age)
                        * (1f - Rim.smooth(0.6f, 1f, p));
                    colour = Rim.cycle(RewindOverlay.IRIS, k / 12f);
                }
            }
            mark(angle, in, length, thick, colour, 0.42f * a);
        }
    }

    /** A short radial dash at `angle`, starting `inset` in from the rim. */
    private static void mark(float angle, float inset, float length,
                             float thick, int rgb, float alpha) {
        float[] at = Rim.onRim(angle, inset + length / 2f);
        Rim.mark(at[0], at[1], angle, length, thick, rgb, alpha);
    }
}
