package com.pelnovex.binding.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModEffects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side eldritch screen effects: pulsing veins, watching eyes at the screen edges, a close
 * staring eye, ritual tear splashes, a black cut and camera sway.
 *
 * <p>Eye textures are parts at v=0/v=32 on a 256x128 sheet, see
 * {@link #LIDS}/{@link #IRIS_U}/... below. Resources required:
 * <pre>
 *   assets/binding/textures/misc/eldritch_eyes.png      256x128  (parts above)
 *   assets/binding/textures/misc/eldritch_veins.png     320x720  (4 frames of 320x180)
 *   assets/binding/textures/misc/eldritch_tears.png     288x96   (3 splashes of 96x96)
 * </pre>
 */
public final class GlitchOverlay {
    private GlitchOverlay() {
    }

    public static final ResourceLocation EYES = tex("eldritch_eyes");
    public static final ResourceLocation VEINS = tex("eldritch_veins");
    public static final ResourceLocation TEARS = tex("eldritch_tears");

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/misc/" + name + ".png");
    }

    // ---- eyes sheet slices (see top javadoc for the contract) ----
    public static final int SHEET_W = 256;
    public static final int SHEET_H = 128;
    public static final int[][] LIDS = {{64, 0}, {128, 0}, {192, 0}, {0, 32}};
    public static final int IRIS_U = 64; // iris
    public static final int PUPIL_U = 96; // eye-shaped dark pupil (center)
    public static final int PUPIL_ROUND_U = 128; // round dark pupil
    public static final int PINK_IRIS_U = 160; // pink iris (32x32)
    public static final int PART_V = 32; // v of the row-1 parts
    // halo, violet and band slices
    public static final int HALO_U = 192, HALO_V = 32, HALO_SIZE = 64;
    public static final int VIOLET_U = 0, VIOLET_V = 64, VIOLET_SIZE = 32;
    public static final int BAND_U = 0, BAND2_U = 128, BAND_V = 96, BAND_W = 128, BAND_H = 16;
    // vein frame geometry inside the 320x720 strip
    private static final int VEIN_W = 320;
    private static final int VEIN_H = 180;
    // ---------------------------------------------------------

    private static final RandomSource RANDOM = RandomSource.create();
    // ---- glitch state ----
    private static int ticksLeft;
    private static int total = 1;
    private static int kind = -1;
    private static int clientTicks;

    private static float ambient; // 0..1, fades in inside the end of times
    private static float prevAmbient;
    private static float stare; // 0..1, player looking at a watching eye block
    private static float prevStare;
    private static float madness; // 0..1, eldritch_confusion effect
    private static float prevMadness;
    private static float ritual; // 0..1, follows RitualClient.intensity()
    private static float prevRitual;

    /** One detached eye watching the HUD: edge eyes and close ones have a look + openness curve. */
    private static final class ScreenEye {
        final float x, y, size; // center as fraction of screen, eye height as fraction of screen height
        final int life;
        final boolean big, pink; // "big" = a close eye in front that keeps eye contact
        int age, delay;
        int nextGlance = 4 + RANDOM.nextInt(10);
        int blinkAt = -10;
        float lookX, lookY, prevLookX, prevLookY, targetX, targetY; // -1..1, direction the pupil looks

        ScreenEye(float x, float y, float size, int life, boolean big, boolean pink) {
            this.x = x;
            this.y = y;
            this.size = size;
            this.life = life;
            this.big = big;
            this.pink = pink;
            if (life > 30 && RANDOM.nextBoolean()) {
                blinkAt = 10 + RANDOM.nextInt(life - 20);
            }
        }

        void tick() {
            age++;
            prevLookX = lookX;
            prevLookY = lookY;
            if (--nextGlance <= 0) {
                if (big || RANDOM.nextFloat() < 0.65f) { // about a third of edge eye glances wander off-center
                    targetX = 0;
                    targetY = 0;
                } else {
                    targetX = RANDOM.nextFloat() * 2 - 1;
                    targetY = RANDOM.nextFloat() * 2 - 1;
                }
                nextGlance = 12 + RANDOM.nextInt(28);
            }
            lookX += (targetX - lookX) * 0.35f;
            lookY += (targetY - lookY) * 0.35f;
        }

        float openness(float pt) {
            float a = age + pt;
            float open = Math.min(Math.min(1f, a / 6f), Math.min(1f, (life - a) / 5f));
            if (a > blinkAt && a < blinkAt + 4) { // quick blink for selected eyes
                open = Math.min(open, Math.abs(a - blinkAt - 2f) / 2f);
            }
            return Mth.clamp(open, 0, 1);
        }
    }

    /** A charcoal splash on the screen during the ritual. */
    private static final class Tear {
        final float x, y, size, angle;
        final int variant, life;
        int age;

        Tear(float x, float y, int life, float size, float angle, int variant) {
            this.x = x;
            this.y = y;
            this.life = life;
            this.size = size;
            this.angle = angle;
            this.variant = variant;
        }
    }

    private static final List<ScreenEye> SCREEN_EYES = new ArrayList<>();
    private static final List<Tear> SCREEN_TEARS = new ArrayList<>();

    /** Starts a glitch: kind 0 also spawns edge eyes, kind 2 a close staring eye. */
    public static void start(int ticks, int kind) {
        GlitchOverlay.ticksLeft = GlitchOverlay.total = Math.max(1, ticks);
        GlitchOverlay.kind = kind;
        // Drop tears and any close eye left from a previous glitch.
        SCREEN_TEARS.clear();
        SCREEN_EYES.removeIf(e -> e.big);
        if (kind == 0) {
            for (int i = 0; i < 5; i++) {
                spawnEdgeEye(0.07f + RANDOM.nextFloat() * 0.05f, 30 + RANDOM.nextInt(30),
                        6 + RANDOM.nextInt(14));
            }
        } else if (kind == 2) {
            // A close eye in the middle of the screen that stares back at you.
            ScreenEye close = new ScreenEye(0.5f, 0.5f, 0.42f, 24, true, false);
            close.age = 8;
            SCREEN_EYES.add(close);
        }
    }

    /** Current ritual strength (0..1) for other client visuals. */
    public static float ritual(float partialTick) {
        return Mth.lerp(partialTick, prevRitual, ritual);
    }

    /** 0..1 double-thump heartbeat pulse (~55 bpm). */
    public static float heartbeat(float seconds) {
        float phase = seconds * 0.9f * Mth.TWO_PI;
        float thump = (float) Math.pow(Math.max(0, Mth.sin(phase)), 12);
        float second = (float) Math.pow(Math.max(0, Mth.sin(phase - 0.9f)), 12);
        return Math.min(1, thump + 0.6f * second);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) return;
        clientTicks++;
        prevAmbient = ambient;
        prevStare = stare;
        prevMadness = madness;
        prevRitual = ritual;

        boolean inEot = mc.level != null
                && mc.level.dimension() == ModDimensions.END_OF_TIMES;
        ambient = approach(ambient, inEot ? 1f : 0f, 0.02f);

        // Staring: the crosshair rests on a watching eye block.
        boolean staring = false;
        if (mc.level != null && mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            staring = mc.level.getBlockState(hit.getBlockPos()).is((Block) ModBlocks.WATCHING_EYE.get());
        }
        stare = approach(stare, staring ? 1f : 0f, staring ? 1 / 90f : 1 / 30f);

        float madnessTarget = 0f;
        if (mc.player != null) {
            MobEffectInstance confusion = mc.player.getEffect(ModEffects.ELDRITCH_CONFUSION);
            if (confusion != null) madnessTarget = Math.min(1f, 0.55f + 0.2f * confusion.getAmplifier());
        }
        madness = approach(madness, madnessTarget, 1 / 25f);

        ritual = approach(ritual, RitualClient.intensity(), 1 / 25f);

        if (ticksLeft > 0 && --ticksLeft == 0) {
            kind = -1;
            SCREEN_TEARS.clear();
        }

        float lure = Math.max(Math.max(stare * 0.8f, madness), ritual * 0.9f);

        // Reactive splashes: during full ritual, drops stain random spots of the screen.
        if (ritual > 0.7f && kind < 0 && SCREEN_TEARS.size() < 3
                && RANDOM.nextFloat() < 0.03f * ritual) {
            SCREEN_TEARS.add(new Tear(0.12f + RANDOM.nextFloat() * 0.76f,
                    0.12f + RANDOM.nextFloat() * 0.76f, 18 + RANDOM.nextInt(20),
                    0.18f + RANDOM.nextFloat() * 0.2f, RANDOM.nextFloat() * 360f,
                    RANDOM.nextInt(3)));
        }
        if (lure > 0.2f && SCREEN_EYES.size() < 6 && RANDOM.nextFloat() < 0.025f * lure) {
            spawnEdgeEye(0.06f + RANDOM.nextFloat() * 0.05f, 40 + RANDOM.nextInt(50), 0);
        }
        for (Iterator<ScreenEye> it = SCREEN_EYES.iterator(); it.hasNext(); ) {
            ScreenEye eye = it.next();
            if (eye.delay > 0) {
                eye.delay--;
                continue;
            }
            eye.tick();
            if (eye.age >= eye.life) it.remove();
        }
        for (Iterator<Tear> it = SCREEN_TEARS.iterator(); it.hasNext(); ) {
            Tear tear = it.next();
            if (++tear.age >= tear.life) it.remove();
        }
    }

    private static float approach(float value, float target, float step) {
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }

    private static float progress(float partialTick) {
        return Mth.clamp(1f - (ticksLeft - partialTick) / total, 0f, 1f);
    }

    /** 0..1 glitch strength of the running glitch: kind 2 fades out, others rise and fall. */
    private static float transition(float partialTick) {
        if (kind < 0 || ticksLeft <= 0) return 0f;
        float p = progress(partialTick);
        return kind == 2
                ? 1f - p
                : Mth.sin(p * Mth.PI) * 0.85f;
    }

    /** 0..1 black cut of the running glitch; strongest at the start, then fading out. */
    private static float blackness(float partialTick) {
        if (kind < 0 || ticksLeft <= 0) return 0f;
        float p = progress(partialTick);
        // kind 2 fades out fully and somewhat slower
        return kind == 2 ? Math.max(0f, 1f - p * 2.2f) : Math.max(0f, 1f - p * 3f) * 0.95f;
    }

    private static void spawnEdgeEye(float size, int life, int delay) {
        float x;
        float y;
        // Huddle near an edge but leave the central area free.
        switch (RANDOM.nextInt(4)) {
            case 0 -> {
                x = 0.08f + RANDOM.nextFloat() * 0.84f;
                y = 0.07f + RANDOM.nextFloat() * 0.1f;
            }
            case 1 -> {
                x = 0.08f + RANDOM.nextFloat() * 0.84f;
                y = 0.83f - RANDOM.nextFloat() * 0.1f;
            }
            case 2 -> {
                x = 0.06f + RANDOM.nextFloat() * 0.1f;
                y = 0.12f + RANDOM.nextFloat() * 0.76f;
            }
            default -> {
                x = 0.94f - RANDOM.nextFloat() * 0.1f;
                y = 0.12f + RANDOM.nextFloat() * 0.76f;
            }
        }
        ScreenEye eye = new ScreenEye(x, y, size, life, false, false);
        eye.delay = delay;
        SCREEN_EYES.add(eye);
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        float pt = delta.getGameTimeDeltaPartialTick(false);
        float trans = transition(pt);
        float amb = Mth.lerp(pt, prevAmbient, ambient);
        float st = Mth.lerp(pt, prevStare, stare);
        float md = Mth.lerp(pt, prevMadness, madness);
        float rt = ritual(pt);
        float black = blackness(pt);
        float veins = Math.max(Math.max(trans, rt * 0.7f), Math.max(amb * 0.2f + st * 0.55f, md * 0.6f));
        if (veins <= 0.01f && black <= 0 && SCREEN_EYES.isEmpty() && SCREEN_TEARS.isEmpty()) return;

        int w = g.guiWidth();
        int h = g.guiHeight();
        float seconds = (clientTicks + pt) / 20f;
        float beat = heartbeat(seconds);

        if (black > 0) {
            g.fill(0, 0, w, h, ((int) (black * 255) << 24));
            g.flush(); // upload quads so the vein pass draws on top instead of under them
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();

        if (veins > 0.01f) {
            int frame = Mth.clamp((int) (veins * 4f), 0, 3);
            // Veins pulse with the heartbeat.
            float pulse = 0.75f + 0.35f * beat;
            float alpha = Mth.clamp(veins * pulse * 1.15f, 0f, 1f);
            g.setColor(1, 1, 1, alpha);
            g.blit(VEINS, 0, 0, w, h, 0, frame * VEIN_H, VEIN_W, VEIN_H, VEIN_W, VEIN_H * 4);
        }

        // Ritual splashes: fade in, flicker, fade out.
        for (Tear tear : SCREEN_TEARS) {
            float fade = Math.min(1f, (tear.age + pt) / 4f) * Math.min(1f, (tear.life - tear.age - pt) / 6f);
            float pulse = 0.75f + 0.25f * Mth.sin(seconds * 23f + tear.angle);
            float size = tear.size * h;
            g.setColor(1, 1, 1, Mth.clamp(fade * pulse, 0f, 1f));
            g.pose().pushPose();
            g.pose().translate(tear.x * w, tear.y * h, 0);
            g.pose().mulPose(Axis.ZP.rotationDegrees(tear.angle));
            g.pose().scale(size / 96f, size / 96f, 1f);
            g.blit(TEARS, -48, -48, 96, 96, tear.variant * 96f, 0, 96, 96, 96 * 3, 96);
            g.pose().popPose();
        }

        for (ScreenEye eye : SCREEN_EYES) {
            if (!eye.big && eye.delay <= 0) drawEye(g, eye, pt, w, h);
        }
        for (ScreenEye eye : SCREEN_EYES) {
            if (eye.big) drawEye(g, eye, pt, w, h);
        }

        g.setColor(1, 1, 1, 1);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private static void drawEye(GuiGraphics g, ScreenEye eye, float pt, int w, int h) {
        float open = eye.openness(pt);
        float eh = eye.size * h; // eye height on screen (part v-size 32)
        float ew = eh * 2f; // parts are 64x32
        float cx = eye.x * w;
        float cy = eye.y * h;
        float texel = ew / 64f;
        float fade = Mth.clamp(Math.min(eye.age + pt, eye.life - eye.age - pt) / 4f, 0f, 1f);
        if (eye.big) fade = Math.max(fade, 0.9f);
        float shown = Mth.clamp(open / 0.85f, 0f, 1f);
        if (shown <= 0.01f) return;

        if (eye.big) { // additive light around close eyes
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            float hs = ew * 1.3f;
            float glow = 0.8f * fade * shown;
            g.setColor(glow, glow, glow, 1);
            part(g, cx - hs / 2, cy - hs / 2, hs, hs, HALO_U, HALO_V, HALO_SIZE, HALO_SIZE);
            RenderSystem.defaultBlendFunc();
        }
        g.setColor(1, 1, 1, fade * shown);
        part(g, cx - ew / 2, cy - eh / 2, ew, eh, 0, 0, 64, 32); // whites
        // Look offset: mostly sideways, barely vertical.
        float lx = Mth.lerp(pt, eye.prevLookX, eye.lookX) * 7f * texel;
        float ly = Mth.lerp(pt, eye.prevLookY, eye.lookY) * 1f * texel;
        float iris = 32f * texel;
        // iris
        part(g, cx - iris / 2 + lx, cy - iris / 2 + ly, iris, iris, eye.pink ? PINK_IRIS_U : 64,
                32, 32, 32);
        // dark pupil, shifted slightly further than the iris
        part(g, cx - iris / 2 + lx * 1.1f, cy - iris / 2 + ly * 1.1f, iris, iris, PUPIL_U, 32,
                32, 32);
        // lids on top
        part(g, cx - ew / 2, cy - eh / 2, ew, eh, LIDS[0][0], LIDS[0][1], 64, 32);
    }

    /** Draws one part of the 256x128 eye sheet into a w x h rectangle anchored at (x, y). */
    private static void part(GuiGraphics g, float x, float y, float w, float h, int u, int v,
                             int uw, int vh) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(w / uw, h / vh, 1f);
        g.blit(EYES, 0, 0, uw, vh, u, v, uw, vh, SHEET_W, SHEET_H);
        g.pose().popPose();
    }

    public static void shakeCamera(ViewportEvent.ComputeCameraAngles event) {
        float pt = (float) event.getPartialTick();
        float trans = transition(pt);
        float md = Mth.lerp(pt, prevMadness, madness);
        float rt = ritual(pt);
        float shake = Math.max(trans, Math.max(md * 0.7f, rt * 0.6f));
        if (shake <= 0.01f) return;
        float t = (clientTicks + pt) / 20f;
        float roll = Mth.sin(t * 1.3f) * 4f * shake;
        float yaw = Mth.sin(t * 0.7f + 1f) * 1.5f * shake;
        float pitch = Mth.sin(t * 0.9f + 2f) * 1f * shake;
        if (rt > 0.85f) {
            // near full ritual intensity: add random per-tick jolts
            RandomSource shakeRandom = RandomSource.create((long) (t * 20f) + 7L);
            float violent = (rt - 0.85f) * 6f;
            roll += (shakeRandom.nextFloat() - 0.5f) * 4f * violent;
            pitch += (shakeRandom.nextFloat() - 0.5f) * 1.5f * violent;
        }
        event.setRoll(event.getRoll() + roll);
        event.setYaw(event.getYaw() + yaw);
        event.setPitch(event.getPitch() + pitch);
    }
}
