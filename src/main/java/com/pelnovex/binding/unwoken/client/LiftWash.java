package com.pelnovex.binding.unwoken.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The whiteout at the top of a Well's lift: the screen washes to white over the ticks the server
 * sends (while it waits to hand the player over), holds white a moment across the hand-over, then
 * clears. Started by {@link com.pelnovex.binding.unwoken.LiftPayload}; ticked and drawn through
 * {@link UnwokenClientSetup}.
 */
public final class LiftWash {
    private LiftWash() {}

    /** Ticks white is held after the wash is full, and ticks it takes to clear. */
    private static final int HOLD = 10, CLEAR = 30;

    /** Ticks since the wash started, and how long it takes to reach white; -1 when none runs. */
    private static int age = -1;
    private static int rise = 1;

    /** Starts a wash that reaches full white after {@code ticks}. */
    public static void start(int ticks) {
        age = 0;
        rise = Math.max(1, ticks);
    }

    /** How white the screen is, 0..1, at {@code t} ticks into the wash. */
    static float level(float t) {
        if (age < 0) return 0.0F;
        if (t < rise) return t / rise;
        if (t < rise + HOLD) return 1.0F;
        return Mth.clamp(1.0F - (t - rise - HOLD) / CLEAR, 0.0F, 1.0F);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        if (age < 0 || Minecraft.getInstance().isPaused()) return;
        if (++age > rise + HOLD + CLEAR) age = -1;
    }

    /** Draws the wash over the whole screen. */
    public static void render(GuiGraphics g, DeltaTracker delta) {
        if (age < 0) return;
        float white = level(age + delta.getGameTimeDeltaPartialTick(false));
        if (white <= 0.0F) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        int alpha = (int) (white * 255.0F);
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (alpha << 24) | 0xF4F1E8);
        RenderSystem.disableBlend();
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        age = -1;
    }
}
