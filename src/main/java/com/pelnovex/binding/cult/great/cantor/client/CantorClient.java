package com.pelnovex.binding.cult.great.cantor.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnovex.binding.cult.great.cantor.CantorTide;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** The Cantor's screen effects: camera shake, the tide's fog and tint, and the ear rings. Client-only. */
public final class CantorClient {

    private CantorClient() {
    }

    /* ---------- ear state ---------- */

    /** How loud the player is heard, 0..100. */
    private static int heardLoud;
    /** 0 silent, 1 listening, 2 hunted. */
    private static int heardState;
    private static float shownLoud, shownLoudO;
    private static float hunted, huntedO;

    /** How visible the ear rings are, fading in while listening. */
    private static float listened, listenedO;

    /**
     * Only stores the values; they take effect on the next client tick. State 0 hides the
     * loudness.
     */
    public static void ear(int loudness, byte state) {
        heardLoud = loudness;
        heardState = state;
    }

    /* ---------- the tide ---------- */

    private static float under, underO;

    /* ---------- the shake ---------- */

    private static float shake, shakeO;
    private static int shakeTicks;
    private static int shakeTotal;
    private static int clock;

    /**
     * Starts a shake, but only if it is at least as strong as the one still running.
     */
    public static void shake(float strength, int ticks) {
        // Compares with the running shake's strength as it stands now, so a weaker call never cuts
        // a stronger shake short.
        if (strength >= shaken(1.0F)) {
            shake = Math.min(1.0F, strength);
            shakeO = shake;
            // At least one tick, so shaken never divides by a zero length.
            shakeTicks = shakeTotal = Math.max(1, ticks);
        }
    }

    /* ---------- tick: smooth the numbers ---------- */

    static void onClientTick(ClientTickEvent.Post event) {
        // Advances even with no player; it drives the shake wave and the jitter seed.
        clock++;
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Previous values are saved before updating so rendering can interpolate between the last
        // tick and this one.
        shownLoudO = shownLoud;
        huntedO = hunted;
        listenedO = listened;
        underO = under;
        shakeO = shake;
        if (shakeTicks > 0) shakeTicks--;
        if (shakeTicks <= 0) shake = 0;
        // Without a player the tide drops to zero at once instead of fading out.
        if (player == null) {
            heardState = 0;
            under = 0;
            return;
        }

        // Loudness eases 25% of the way each tick; the others move by fixed steps, so hunted takes
        // 10 ticks to go fully on or off, and listened 12.5.
        shownLoud = Mth.lerp(0.25F, shownLoud, heardState == 0 ? 0 : heardLoud);
        hunted = Mth.approach(hunted, heardState == 2 ? 1.0F : 0.0F, 0.1F);

        listened = Mth.approach(listened, heardState > 0 ? 1.0F : 0.0F, 0.08F);

        /* how deep the player is under the tide above them, full at 0.6 */
        CantorTide.Source tide = CantorTide.over(player);
        // Depth 0.3 under the tide gives 0.5; 0.6 or more gives 1.
        float depth = tide == null ? 0 : (float) Math.min(1.0, CantorTide.under(tide, player) / 0.6);
        // Moves 0.15 per tick, about 7 ticks from none to full.
        under = Mth.approach(under, depth, 0.15F);
    }

    /* ---------- the camera ---------- */

    /** The current shake strength, decaying quadratically over its length. */
    private static float shaken(float partial) {
        if (shakeTicks <= 0 || shakeTotal <= 0) return 0;
        // s falls from 1 to 0 over the shake. It is squared, so halfway through the strength is a
        // quarter of its start.
        float s = (shakeTicks - partial) / shakeTotal;
        return Mth.lerp(partial, shakeO, shake) * Math.max(0, s) * Math.max(0, s);
    }

    static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float partial = (float) event.getPartialTick();
        float strength = shaken(partial);
        if (strength <= 0.001F) return;
        /* scaled by the screen effect scale option */
        double slider = Minecraft.getInstance().options.screenEffectScale().get();
        // A screen effect scale of 0 turns the shake off.
        if (slider <= 0) return;
        float t = clock + partial;
        strength *= (float) slider;

        /* a sine wave plus seeded jitter */
        RANDOM.setSeed((long) (t * 3));
        float roll = strength * (1.4F * Mth.sin(t * 2.5F) + 1.0F * (RANDOM.nextFloat() - 0.5F));
        float pitch = strength * (1.6F * Mth.sin(t * 3.1F + 1.0F) + 0.8F * (RANDOM.nextFloat() - 0.5F));
        event.setRoll(event.getRoll() + roll);
        event.setPitch(event.getPitch() + pitch);
    }

    /* ---------- the tide: fog and colour ---------- */

    /**
     * How far under the tide the camera is. Zero when the camera is in a fluid or the player is blind or
     * in darkness, so those keep their own fog.
     */
    private static float underNow(float partial, Camera camera) {
        // A camera inside a fluid keeps that fluid's own fog and colour.
        if (camera.getFluidInCamera() != FogType.NONE) return 0;
        if (camera.getEntity() instanceof Player p
                && (p.hasEffect(MobEffects.BLINDNESS) || p.hasEffect(MobEffects.DARKNESS))) return 0;
        return Mth.lerp(partial, underO, under);
    }

    static void onRenderFog(ViewportEvent.RenderFog event) {
        float u = underNow((float) event.getPartialTick(), event.getCamera());
        if (u <= 0.01F) return;
        /* pull the far plane in toward 28 blocks */
        float far = Mth.lerp(u, event.getFarPlaneDistance(), 28.0F);
        // Sky fog starts at the camera; terrain fog's near plane is pulled toward -4, so fog
        // begins slightly behind the camera.
        event.setNearPlaneDistance(event.getMode() == FogRenderer.FogMode.FOG_SKY
                ? 0.0F
                : Mth.lerp(u, event.getNearPlaneDistance(), -4.0F));
        // Only ever brings the far plane closer, never pushes it out.
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), far));
        event.setFogShape(FogShape.SPHERE);
        // NeoForge applies the changed fog planes and shape only when this event is cancelled.
        event.setCanceled(true);
    }

    static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float u = underNow((float) event.getPartialTick(), event.getCamera());
        if (u <= 0.01F) return;
        /* dark teal water */
        event.setRed(Mth.lerp(u, event.getRed(), 0.05F));
        event.setGreen(Mth.lerp(u, event.getGreen(), 0.24F));
        event.setBlue(Mth.lerp(u, event.getBlue(), 0.26F));
    }

    private static final ResourceLocation RING =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/gui/dreamer/ripple.png");
    private static final ResourceLocation EDGE =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/gui/dreamer/edge.png");

    private static final RandomSource RANDOM = RandomSource.create();

    /* ---------- the ear: rings above the hotbar ---------- */

    static void ripples(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null || mc.player.isSpectator()) return;
        float partial = delta.getGameTimeDeltaPartialTick(false);
        float t = Mth.lerp(partial, listenedO, listened);
        if (t <= 0.01F) return;
        float loud = Mth.lerp(partial, shownLoudO, shownLoud);
        float gaze = Mth.lerp(partial, huntedO, hunted);
        float anim = mc.player.tickCount + partial;

        /* centred just above the hotbar */
        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() - 45;

        /* teal once the player is heard, a muted grey-rose below that */
        boolean heard = loud >= 10;
        float k = loud / 100.0F;
        float r = heard ? 0.38F : 0.62F;
        float gr = heard ? 0.95F : 0.74F;
        float b = heard ? 0.82F : 0.70F;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();

        /* quiet is close, faint and slow; loud is far, bright and quick */
        float max = 5.0F + 17.0F * k;
        float travel = Mth.lerp(k, 46.0F, 16.0F);
        // Base brightness is full at 60 loudness; a hunted player adds a pulse of up to 0.30.
        float alpha = (0.28F + 0.55F * Math.min(1.0F, k / 0.6F)) * t
                + 0.30F * gaze * (0.5F + 0.5F * Mth.sin(anim * 0.3F));
        /* near-silence draws the travelling rings faintly */
        float seen = loud < 1.0F ? 0.25F : 1.0F;
        for (int i = 0; i < 3; i++) {
            // Three rings a third of a cycle apart, each phase running 0..1.
            float phase = (anim / travel + i / 3.0F) % 1.0F;
            // Fades in over the first sixth of the cycle, then fades out linearly; at phase 0.5 a
            // ring shows half the alpha.
            float dim = alpha * (1.0F - phase) * Math.min(1.0F, phase * 6.0F) * seen;
            ring(g, cx, cy, 1.5F + phase * max, r, gr, b, dim);
        }
        /* a small standing glow at the centre */
        ring(g, cx, cy, 1.2F, r, gr, b, (0.35F + 0.65F * k) * t);

        if (gaze > 0.01F) {
            /* hunted: a wide pulsing ring */
            ring(g, cx, cy, 24.0F, 0.40F, 1.0F, 0.85F, gaze * (0.18F + 0.10F * Mth.sin(anim * 0.3F)));
        }
        // The colour set here would carry over to later GUI drawing, so it is reset to white.
        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /* ---------- under the tide: screen tint and vignette ---------- */

    /**
     * Tints the whole screen dark teal and draws an edge vignette while under the tide.
     */
    static void deep(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        float partial = delta.getGameTimeDeltaPartialTick(false);
        float u = underNow(partial, mc.gameRenderer.getMainCamera());
        if (u <= 0.01F) return;
        int w = g.guiWidth();
        int h = g.guiHeight();
        float anim = mc.player.tickCount + partial;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();

        /* a slowly breathing full-screen tint */
        int alpha = (int) (u * (46.0F + 8.0F * Mth.sin(anim * 0.08F)));
        // Alpha peaks near 54 of 255 at full depth, packed above the RGB colour.
        g.fill(0, 0, w, h, (alpha << 24) | 0x0e4a48);

        /* the edge texture, stretched slightly past the screen on every side */
        g.setColor(0.08F, 0.35F, 0.34F, Mth.clamp(u * 0.8F, 0.0F, 1.0F));
        g.pose().pushPose();
        g.pose().translate(-w * 0.05F, -h * 0.05F, 0.0F);
        // The 256x256 texture is scaled to 110% of the screen and offset by 5%, so it stays
        // centred with its edges past the screen.
        g.pose().scale(w * 1.1F / 256.0F, h * 1.1F / 256.0F, 1.0F);
        g.blit(EDGE, 0, 0, 0.0F, 0.0F, 256, 256, 256, 256);
        g.pose().popPose();
        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private static void ring(
            GuiGraphics g, float cx, float cy, float r, float red, float green, float blue, float alpha) {
        // Skips rings that would be invisible or too small to see.
        if (alpha <= 0.01F || r <= 0.1F) return;
        /* a flattened ellipse centred on (cx, cy), scaled from the 64x64 texture */
        float w = r * 2.0F * 1.6F;
        float h = r * 2.0F * 0.55F;
        g.setColor(red, green, blue, Mth.clamp(alpha, 0.0F, 1.0F));
        g.pose().pushPose();
        g.pose().translate(cx - w / 2.0F, cy - h / 2.0F, 0.0F);
        g.pose().scale(w / 64.0F, h / 64.0F, 1.0F);
        g.blit(RING, 0, 0, 0.0F, 0.0F, 64, 64, 64, 64);
        g.pose().popPose();
    }

}
