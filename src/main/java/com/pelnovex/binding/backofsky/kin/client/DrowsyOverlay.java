package com.pelnovex.binding.backofsky.kin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.backofsky.kin.WelterEntity;
import com.pelnovex.binding.oldone.client.Rim;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/**
 * A dark band that closes in from the screen edges as the player grows
 * drowsy, plus a wobbling film while held inside a Welter. Drawn with blend
 * on and depth test off through {@link Rim}; {@link #input} blocks movement
 * while asleep.
 */
public final class DrowsyOverlay {

    private DrowsyOverlay(){}

    // Target alpha and reach per Drowsy depth (0 to 4).
    private static final float[] ALPHA = {0f, 0.06f, 0.10f, 0.15f, 0.82f};
    /**
     * Both tables are indexed directly by Drowsy.depth, so depth must stay within 0 to 4.
     */
    private static final float[] REACH = {0f, 0.13f, 0.17f, 0.21f, 0.34f};
    private static final int DUSK = 0x0B0A16;
    // Film color while held inside a Welter.
    private static final int FILM = 0x0C0816;
    private static final float FILM_ALPHA = 0.55f;
    private static final float FILM_REACH = 0.20f;

    /**
     * Every value keeps a previous-tick copy, the O field, so render can interpolate by partial
     * tick.
     */
    private static float alpha;
    private static float alphaO;
    private static float reach;
    private static float reachO;
    private static float film;
    private static float filmO;
    private static float shudder;
    private static float shudderO;
    private static int ticks;
    /**
     * -1 means not held. Because of the check below, the first struggle count seen after being
     * grabbed does not cause a shudder.
     */
    private static int struggles = -1;

    static void tick(ClientTickEvent.Post event){
        LocalPlayer player = Minecraft.getInstance().player;
        alphaO = alpha;
        reachO = reach;
        ++ticks;

        // Fades in slowly and out faster; the deepest stage closes in quickly.
        int depth = player == null || !player.isAlive() ? 0 : Drowsy.depth(player);
        // From 0 to depth 3 (0.15) at 0.012 per tick takes about 13 ticks. Fading back at 0.08
        // takes 2 ticks. Depth 4 moves 0.12 per tick, reaching 0.82 in 7 ticks.
        float speed = depth == 4 ? 0.12f
                : alpha > ALPHA[depth] ? 0.08f : 0.012f;
        alpha = Mth.approach(alpha, ALPHA[depth], speed);
        // Reach moves at 60% of the alpha speed, so the band widens a little behind its darkening.
        reach = Mth.approach(reach, REACH[depth], speed * 0.6f);

        // Shudder each time the struggle count rises, then decay.
        filmO = film;
        shudderO = shudder;
        WelterEntity welter = player != null && player.getVehicle() instanceof WelterEntity w
                && w.holdsSomeone() ? w : null;
        film = Mth.approach(film, welter != null ? 1f : 0f, welter != null ? 0.20f : 0.10f);
        int now = welter == null ? -1 : welter.struggles();
        if(now > struggles && struggles >= 0) shudder = 1f;
        struggles = now;
        // From 1, the shudder is gone after 7 ticks.
        shudder = Math.max(0f, shudder - 0.15f);
    }

    // Clears all movement input while the player is asleep.
    static void input(MovementInputUpdateEvent event){
        if(!Drowsy.asleep(event.getEntity())) return;
        event.getInput().forwardImpulse = 0f;
        event.getInput().leftImpulse = 0f;
        event.getInput().up = event.getInput().down = event.getInput().left
                = event.getInput().right = false;
        event.getInput().jumping = false;
    }

    public static void render(GuiGraphics graphics, DeltaTracker delta){
        Minecraft mc = Minecraft.getInstance();
        if(mc.player == null || mc.options.hideGui) return;
        float pt = delta.getGameTimeDeltaPartialTick(false);

        float f = Mth.lerp(pt, filmO, film);
        // The film is drawn first, so the dusk band lands on top of it.
        if(f > 0.003f)
                renderFilm(graphics, f, Mth.lerp(pt, shudderO, shudder), (ticks + pt) / 20f);

        float a = Mth.lerp(pt, alphaO, alpha);
        float r = Mth.lerp(pt, reachO, reach);
        if(a <= 0.003f) return;

        // The band breathes, slower and deeper as the player falls asleep.
        float seconds = (ticks + pt) / 20f;
        // Maps alpha from the depth 3 target to the depth 4 target onto 0 to 1. For example, alpha
        // 0.485 gives 0.5.
        float carnage = Mth.clamp((a - ALPHA[3]) / (ALPHA[4] - ALPHA[3]), 0f, 1f);
        // Used as radians per second: 0.9 is a breath about every 7 s, 0.55 about every 11.4 s.
        float period = Mth.lerp(carnage, 0.9f, 0.55f);
        float breathe = Mth.sin(seconds * period);
        float reachPx = graphics.guiHeight() * r
                * (1f + Mth.lerp(carnage, 0.05f, 0.10f) * breathe);
        // Alpha swings by up to 6% each way; the band call caps it at 0.9.
        float alphaF = a * (1f + 0.06f * breathe);

        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        Rim.begin(graphics);
        Rim.band((side, t) -> reachPx, t -> DUSK, Math.min(0.9f, alphaF),
                Rim.SOFT);
        Rim.end(false);

        // These calls set the defaults back unconditionally, not whatever state was active before.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    // The Welter's film: wobbling edges that swell with each struggle.
    private static void renderFilm(GuiGraphics graphics, float f, float shudder, float seconds){
        float h = graphics.guiHeight();
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        Rim.begin(graphics);
        // At full film and no shudder, the edge reaches 20% of the screen height. The two sines
        // vary it along each side by up to 13%, and a fresh shudder adds 25%.
        Rim.band((side, t) -> h * FILM_REACH * f
                        * (1f + 0.25f * shudder
                                + 0.08f * Mth.sin(seconds * 2.3f + (side + t) * 9f)
                                + 0.05f * Mth.sin(seconds * 1.1f - (side + t) * 5f)),
                t -> FILM, Math.min(0.9f, FILM_ALPHA * f * (1f + 0.3f * shudder)),
                Rim.BODY);
        Rim.end(false);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }
}
