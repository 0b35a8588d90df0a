package com.pelnovex.binding.client;

import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side effects of the Eldritch Confusion: turned movement input, a wavering field
 * of view and whispers around the player.
 *
 * <p>The strength tracks the effect's remaining duration, so an expiring confusion eases
 * out over its last 100 ticks instead of snapping off.
 */
public final class ConfusionClient {
    private ConfusionClient() {
    }

    private static float strength(Player player) {
        MobEffectInstance instance = player.getEffect(ModEffects.ELDRITCH_CONFUSION);
        if (instance == null) {
            return 0f;
        }
        // Linear ramp over the last 100 ticks. At 50 ticks left the strength is 0.5, and an
        // infinite effect stays at 1.
        return instance.isInfiniteDuration() ? 1f : Math.min(1f, instance.getDuration() / 100f);
    }

    /**
     * Turns the movement axes by a slowly wavering angle, scaled by the strength.
     */
    public static void onMovementInput(MovementInputUpdateEvent event) {
        float power = strength(event.getEntity());
        if (power <= 0f) {
            return;
        }
        float t = event.getEntity().tickCount / 20f;
        // Two sines at unrelated rates, so the turn seldom repeats. At full strength it can reach
        // ±105°.
        float degrees = (70f * Mth.sin(t * 0.43f) + 35f * Mth.sin(t * 1.21f + 1.3f)) * power;
        float rad = degrees * Mth.DEG_TO_RAD;
        Input input = event.getInput();
        // Both old values are read first, because leftImpulse needs the forward value from before
        // the rotation.
        float forward = input.forwardImpulse;
        float left = input.leftImpulse;
        input.forwardImpulse = forward * Mth.cos(rad) - left * Mth.sin(rad);
        input.leftImpulse = forward * Mth.sin(rad) + left * Mth.cos(rad);
    }

    /**
     * The world breathes: the field of view swells and contracts, continuous in the
     * partial tick, so nothing steps.
     */
    public static void onFov(ViewportEvent.ComputeFov event) {
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        float power = strength(player);
        if (power <= 0f) {
            return;
        }
        float t = (player.tickCount + (float) event.getPartialTick()) / 20f;
        double wobble = 0.08 * power * Mth.sin(t * 1.9f) + 0.03 * power * Mth.sin(t * 4.7f);
        // At full strength the field of view swings by up to ±11%.
        event.setFOV(event.getFOV() * (1.0 + wobble));
    }

    /** The voices: sparse, close, belonging to no speaker and to no source. */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.isPaused()) {
            return;
        }
        float power = strength(player);
        if (power <= 0f) {
            return;
        }
        // roughly one every six seconds
        if (player.getRandom().nextInt(120) != 0) {
            return;
        }
        double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
        // The sound lands 3–8 blocks away on a random bearing, with its height scattered around
        // eye level.
        double dist = 3.0 + player.getRandom().nextDouble() * 5.0;
        mc.level.playLocalSound(
                player.getX() + Math.cos(angle) * dist,
                player.getEyeY() + player.getRandom().nextGaussian(),
                player.getZ() + Math.sin(angle) * dist,
                ModSounds.END_OF_TIMES_WHISPERS.get(),
                SoundSource.AMBIENT, 0.8f * power, 0.8f + player.getRandom().nextFloat() * 0.4f, false);
    }
}
