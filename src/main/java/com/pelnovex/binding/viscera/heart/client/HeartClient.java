package com.pelnovex.binding.viscera.heart.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnovex.binding.viscera.heart.FleshRiftEntity;
import com.pelnovex.binding.viscera.heart.HeartSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Client-side heartbeat sound and the single full-screen pulse it triggers.
 */
public final class HeartClient {

    private static final ResourceLocation PULSE = ResourceLocation.fromNamespaceAndPath("binding",
        "textures/misc/heart_pulse.png");

    private HeartClient() {}

    /** How far from the listener, at most, the beat is placed. */
    private static final double SOUND_DISTANCE = 6d;

    /** Nearness above which the clearer beat sound is played. */
    private static final float CLEARER = 0.55f;

    // Heading spread in degrees: a far beat is hard to place, a near one exact.
    private static final float VAGUENESS = 38f;

    private static final int PULSE_TICKS = 30;

    // Ticks since the last beat's screen pulse, or -1 when none is showing.
    private static int pulseAge = -1;
    private static float pulseStrength;

    /** Plays a heartbeat heard from afar: the farther it is, the quieter and vaguer its direction,
     *  and shows a screen pulse scaled by nearness. */
    public static void hearHeart(BlockPos heart, float nearness) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        Vec3 eye = mc.player.getEyePosition();
        Vec3 toward = Vec3.atCenterOf(heart).subtract(eye);
        double distance = toward.length();

        // Random within ±VAGUENESS·(1 − nearness)²: ±38° at nearness 0, ±9.5° at 0.5, exact at 1.
        // Only the heading turns, not the height.
        float wander = (mc.level.random.nextFloat() * 2f - 1f) * VAGUENESS * (1f - nearness) * (1f - nearness);
        toward = toward.yRot(wander * Mth.DEG_TO_RAD);

        // Placed at most SOUND_DISTANCE away, in the wandered direction.
        Vec3 at = distance < 1e-3 ? eye
            : eye.add(toward.scale(Math.min(SOUND_DISTANCE, distance) / distance));
        float pitch = 0.95f + mc.level.random.nextFloat() * 0.10f;
        // Volume rises convexly with nearness.
        float volume = 0.4f + 2.6f * nearness * (float) Math.sqrt(nearness);
        mc.level.playLocalSound(at.x, at.y, at.z,
            (nearness > CLEARER ? HeartSounds.FAR_BEAT : HeartSounds.FAINT_BEAT).get(),
            SoundSource.BLOCKS, volume, pitch, false);

        pulseAge = 0;
        // A new beat restarts the pulse and replaces any running one; strength runs 0.25 to 1.
        pulseStrength = 0.25f + 0.75f * nearness;
    }

    /** Starts the hum that follows a rift. */
    public static void riftAppeared(FleshRiftEntity rift) {
        Minecraft.getInstance().getSoundManager().play(new FleshRiftHum(rift));
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        // Age holds while paused; the pulse ends after PULSE_TICKS.
        if (pulseAge >= 0 && !Minecraft.getInstance().isPaused() && ++pulseAge > PULSE_TICKS) {
            pulseAge = -1;
        }
    }

    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (pulseAge < 0) return;

        float t = pulseAge + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Two thumps in quick succession, the second softer.
        float thump = (float) (Math.exp(-sq((t - 1.5f) / 1.6f)) + 0.6 * Math.exp(-sq((t - 7.5f) / 2.0f)));
        // At full strength the first peak is about 0.55 alpha.
        float alpha = Mth.clamp(thump * pulseStrength * 0.55f, 0f, 1f);
        if (alpha < 0.01f) return;

        GuiGraphics g = event.getGuiGraphics();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        // The tint is reset afterwards so later GUI drawing isn't faded.
        g.setColor(1f, 1f, 1f, alpha);
        g.blit(PULSE, 0, 0, g.guiWidth(), g.guiHeight(), 0f, 0f, 64, 64, 64, 64);
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private static float sq(float x) {
        return x * x;
    }
}
