/*
 * Runs a timed client-side vision from static state shared by all handlers. `start` seeds a
 * countdown and schedules phantom sounds at offsets set by the player's facing. `onClientTick`
 * counts down on each unpaused tick, eases a strength value toward a target and plays each phantom
 * once its tick is reached. The GUI-layer and viewport handlers read that strength, interpolated
 * by partial tick, to draw a pulsing overlay and an opening flash and to sway FOV and roll. A new
 * `start` replaces the current countdown and phantom list, but strength carries over and eases
 * from where it was.
 */
package com.pelnovex.binding.viscera.organs.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnovex.binding.viscera.organs.OrganSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client-side cerebrant vision: a breathing overlay, FOV and roll sway, and
 * phantom sounds played around the player while the vision lasts.
 */
public final class CerebrantVisions {
    private static final ResourceLocation OVERLAY = ResourceLocation.fromNamespaceAndPath("binding", "textures/misc/cerebrant_vision.png");
    /**
     * Full texture size, passed to `blit` so the whole image is stretched over the screen.
     */
    private static final int OVERLAY_W = 320, OVERLAY_H = 180;
    /**
     * One entry is picked at random each time a creature phantom plays; a lookup that returns null
     * plays nothing.
     */
    private static final ResourceLocation[] CREATURES = {ResourceLocation.fromNamespaceAndPath("binding", "viscera.crawlers.mouthcrawler_chatter"), ResourceLocation.fromNamespaceAndPath("binding", "viscera.crawlers.gutworm_ambient"), ResourceLocation.fromNamespaceAndPath("binding", "viscera.drifters.phagocyte_hum"), ResourceLocation.fromNamespaceAndPath("binding", "viscera.drifters.pustule_slosh"), ResourceLocation.fromNamespaceAndPath("binding", "viscera.organs.bellows_breathe")};
    private static final RandomSource RANDOM = RandomSource.create();

    private enum Sound {STEP, WHISPER, CREATURE}

    /**
     * `at` is the elapsed tick on which the phantom fires; `offset` is added to the player's
     * position when it plays, not when it is scheduled, so the sound follows the player.
     */
    private record Phantom(int at, Sound sound, Vec3 offset) {
    }

    /**
     * Pending phantoms; each is removed as it plays, and `start` or a missing player clears the
     * rest.
     */
    private static final List<Phantom> PHANTOMS = new ArrayList<>();

    /**
     * `ticksLeft` counts down while `total` keeps the starting length, so `total - ticksLeft` is
     * the elapsed tick count.
     */
    private static int ticksLeft;
    private static int total = 1;
    /**
     * `kind` 1 is the stronger variant: full target strength, wider roll, brighter flash and an
     * extra whisper.
     */
    private static int kind;
    /**
     * Entity id looked up each tick; once that entity is absent or dead, the vision is cut short.
     */
    private static int source;
    /**
     * Animation clock shared by overlay, FOV and roll, advanced only on unpaused ticks.
     */
    private static int clientTicks;
    /**
     * Strength now and one tick earlier, interpolated by partial tick in `grip(float)`.
     */
    private static float grip, gripO;

    private CerebrantVisions() {
    }

    /**
     * Does nothing without a local player. Duration is at least 20 ticks, so a request of 5 runs
     * for 20.
     */
    public static void start(int newKind, int ticks, int sourceId) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        kind = newKind;
        source = sourceId;
        ticksLeft = total = Math.max(20, ticks);
        PHANTOMS.clear();
        Vec3 look = player.getLookAngle();
        // Horizontal direction opposite the look. Looking straight up or down leaves it near zero,
        // so +x is used instead; `side` is that direction turned a quarter turn in the horizontal
        // plane.
        Vec3 back = new Vec3(-look.x, 0, -look.z);
        back = back.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : back.normalize();
        Vec3 side = new Vec3(-back.z, 0, back.x);
        // footsteps closing in from behind, alternating left and right
        int steps = 5 + RANDOM.nextInt(3);
        // Random bias in [-1, 1) that shifts the whole trail to one side, more with distance.
        double lean = (RANDOM.nextDouble() - 0.5) * 2;
        for (int s = 0; s < steps; s++) {
            // Steps come in from 7 to 1.6 blocks. With 5 steps, step 2 sits at 4.3 and fires at
            // tick 26 or 27. Each step alternates ±0.2 sideways plus `lean * d * 0.2`.
            double d = Mth.lerp(s / (steps - 1.0), 7.0, 1.6);
            PHANTOMS.add(new Phantom(12 + s * 7 + RANDOM.nextInt(2), Sound.STEP, back.scale(d).add(side.scale(lean * d * 0.2 + (s % 2 == 0 ? 0.2 : -0.2)))));
        }
        // a whisper somewhere around the player
        PHANTOMS.add(new Phantom(3 + RANDOM.nextInt(10), Sound.WHISPER, around(3, 5)));
        // a creature sound behind the player
        PHANTOMS.add(new Phantom(20 + RANDOM.nextInt(30), Sound.CREATURE, back.scale(5 + RANDOM.nextDouble() * 3).add(side.scale(RANDOM.nextGaussian() * 2))));
        // the stronger kind adds a second, closer whisper
        if (kind == 1) {
            PHANTOMS.add(new Phantom(40 + RANDOM.nextInt(30), Sound.WHISPER, around(2, 4)));
        }
    }

    /**
     * Random horizontal angle, distance uniform in [min, max), and height Gaussian with spread
     * 0.8.
     */
    private static Vec3 around(double min, double max) {
        double a = RANDOM.nextDouble() * Math.PI * 2;
        double d = Mth.lerp(RANDOM.nextDouble(), min, max);
        return new Vec3(Math.cos(a) * d, RANDOM.nextGaussian() * 0.8, Math.sin(a) * d);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) {
            return;
        }
        // `gripO` is saved before `grip` changes, so interpolation spans exactly this tick.
        clientTicks++;
        gripO = grip;
        LocalPlayer player = mc.player;
        // With no player or level, the vision ends at once and strength drops to zero without
        // easing.
        if (player == null || mc.level == null) {
            ticksLeft = 0;
            PHANTOMS.clear();
            gripO = grip = 0;
            return;
        }
        // Read before the decrement, so the first tick after `start` sees elapsed 0.
        int elapsed = total - ticksLeft;
        if (ticksLeft > 0) {
            ticksLeft--;
        }
        // fade out quickly once the source entity is gone or dead
        Entity owner = mc.level.getEntity(source);
        // Caps the remaining time at 10 ticks rather than ending at once, so strength eases out.
        if ((owner == null || !owner.isAlive()) && ticksLeft > 10) {
            ticksLeft = 10;
        }
        // The target fades over the last 20 ticks: 10 left gives 0.5, or 0.4 for kind 0. Strength
        // rises by up to 0.2 per tick and falls by 0.05, so it can go from 0 to 1 in 5 ticks and
        // back in 20.
        float want = ticksLeft > 0 ? Math.min(1f, ticksLeft / 20f) * (kind == 1 ? 1f : 0.8f) : 0f;
        grip = Mth.approach(grip, want, want > grip ? 0.2f : 0.05f);
        Iterator<Phantom> it = PHANTOMS.iterator();
        while (it.hasNext()) {
            Phantom phantom = it.next();
            // A phantom fires on the first tick where elapsed reaches `at` and is removed through
            // the iterator, so it plays once.
            if (phantom.at() > elapsed) {
                continue;
            }
            it.remove();
            play(mc, player, phantom);
        }
    }

    /**
     * Steps sound at the phantom's spot but take their sound type from the block under the player,
     * at 0.3× volume. Whispers use eye height plus the offset's y, and creatures play half a block
     * up.
     */
    private static void play(Minecraft mc, LocalPlayer player, Phantom phantom) {
        Vec3 at = player.position().add(phantom.offset());
        switch (phantom.sound()) {
            case STEP -> {
                // step sound of the block the player is standing on
                SoundType type = mc.level.getBlockState(player.getOnPos()).getSoundType(mc.level, player.getOnPos(), player);
                mc.level.playLocalSound(at.x, at.y, at.z, type.getStepSound(), SoundSource.PLAYERS, type.getVolume() * 0.3f, type.getPitch() * 0.95f, false);
            }
            case WHISPER -> mc.level.playLocalSound(at.x, player.getEyeY() + phantom.offset().y, at.z, OrganSounds.CEREBRANT_WHISPER.get(), SoundSource.HOSTILE, 0.9f, 0.85f + RANDOM.nextFloat() * 0.3f, false);
            case CREATURE -> {
                SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(CREATURES[RANDOM.nextInt(CREATURES.length)]);
                if (sound != null) {
                    mc.level.playLocalSound(at.x, at.y + 0.5, at.z, sound, SoundSource.HOSTILE, 0.8f, 0.85f + RANDOM.nextFloat() * 0.3f, false);
                }
            }
        }
    }

    private static float grip(float partialTick) {
        return Mth.lerp(partialTick, gripO, grip);
    }

    /**
     * Draws only after the camera-overlays layer and skips strength at or below 0.005. Outside
     * first person it draws at 0.4× strength.
     */
    public static void onRenderGuiLayer(RenderGuiLayerEvent.Post event) {
        if (!event.getName().equals(VanillaGuiLayers.CAMERA_OVERLAYS)) {
            return;
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float s = grip(pt);
        if (s <= 0.005f) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!mc.options.getCameraType().isFirstPerson()) {
            s *= 0.4f; // weaker outside first person
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        float seconds = (clientTicks + pt) / 20f;
        // Scale swings 1 ± 0.03 with a period of about 2.9 seconds, and alpha pulses between 0.85
        // and 1.0 of strength.
        float breathe = 1 + 0.03f * Mth.sin(seconds * 2.2f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        // the overlay pulses in scale around the screen centre
        g.pose().pushPose();
        g.pose().translate(w * 0.5f, h * 0.5f, 0);
        g.pose().scale(breathe, breathe, 1f);
        g.pose().translate(-w * 0.5f, -h * 0.5f, 0);
        g.setColor(1, 1, 1, s * (0.85f + 0.15f * Mth.sin(seconds * 5.0f)));
        g.blit(OVERLAY, 0, 0, w, h, 0, 0, OVERLAY_W, OVERLAY_H, OVERLAY_W, OVERLAY_H);
        g.pose().popPose();
        // Resets the tint so later GUI drawing is not faded.
        g.setColor(1, 1, 1, 1);
        // brief purple flash during the first ticks of the vision
        int elapsed = total - ticksLeft;
        if (elapsed < 5 && ticksLeft > 0) {
            // The alpha byte falls linearly over 5 ticks. At elapsed 2, kind 0 and strength 0.6 it
            // is `(0.6 × 55 × 0.6)` = 19, placed above the fixed colour.
            g.fill(0, 0, w, h, (int) ((1 - elapsed / 5f) * (kind == 1 ? 90 : 55) * s) << 24 | 0x5a2a7a);
        }
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /** Sways the FOV with two sine waves scaled by the current grip. */
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // At full strength the FOV factor stays within 1 ± 0.07.
        float s = grip((float) event.getPartialTick());
        if (s <= 0) {
            return;
        }
        float t = (clientTicks + (float) event.getPartialTick()) / 20f;
        event.setFOV(event.getFOV() * (1 + 0.05 * s * Mth.sin(t * 2.1f) + 0.02 * s * Mth.sin(t * 5.3f)));
    }

    /**
     * Adds two sine waves to the roll. At strength 1 the peak is 7.2 for kind 1 and 4.7 otherwise.
     */
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float s = grip((float) event.getPartialTick());
        if (s <= 0) {
            return;
        }
        float t = (clientTicks + (float) event.getPartialTick()) / 20f;
        float sway = kind == 1 ? 6f : 3.5f;
        event.setRoll(event.getRoll() + sway * s * Mth.sin(t * 1.3f) + 1.2f * s * Mth.sin(t * 3.7f));
    }
}
