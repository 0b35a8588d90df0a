package com.pelnovex.binding.unwoken.great.carillon.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Camera shake for the carillon's blows, tapering over its length.
 */
public final class CarillonClient {

    private CarillonClient() {
    }

    // =========================================================================
    //  The shaken
    // =========================================================================

    /** Remaining shake and its strength. */
    private static float strength; //         current strength
    private static float strengthO; //        previous tick's strength, lerped for a smooth shake.
    private static int   ticks;
    private static int   total; //            the shake's full length, for the taper

    /**
     * The strength eases between ticks and tapers with the square of the share left. With total 20
     * and ticks 10, the factor is 0.5 * 0.5 = 0.25.
     */
    private static float current(float partialTick) {
        if (ticks <= 0 || total <= 0) {
            return 0;
        }
        float left = (ticks - partialTick) / total;
        return Mth.lerp(partialTick, strengthO, strength) * Math.max(0.0F, left) * Math.max(0.0F, left);
    }

    private static int clock;

    // =========================================================================
    //  Events
    // =========================================================================

    private static final RandomSource RANDOM  = RandomSource.create();

    /** Starts a shake unless a stronger one is still running. */
    public static void shake(float power, int length) {
        // A new shake replaces the running one only if it is at least as strong as the running
        // one's value at the end of this tick. Power is capped at 1, and length is raised to at
        // least 1.
        if (power >= current(1.0F)) {
            strength = Math.min(1.0F, power);
            // The previous value is set to match, so the new shake does not ease in from the old
            // strength.
            strengthO = strength;
            total       = ticks = Math.max(1, length);
        }
    }

    static void onClientTick(ClientTickEvent.Post event) {
        clock++;
        strengthO = strength;
        if (ticks > 0) {
            ticks--;
        }

        if (ticks <= 0) {
            strength = 0;
        }
    }

    /** Quiet, tapering, uneven sway of the camera, scaled by the screen effect option. */
    static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float pt = (float) event.getPartialTick();
        float k = current(pt);
        if (k <= 0.001F) {
            return;
        }

        final double scale = Minecraft.getInstance().options.screenEffectScale().get();
        // A screen effect scale of 0 turns the shake off.
        if (scale <= 0.0) {
            return;
        }

        float t = clock + pt;
        k *= (float) scale;

        // Reseeding from t * 3, truncated, keeps the jitter fixed for a third of a tick and the
        // same across the frames inside it.
        RANDOM.setSeed((long) (t * 3));
        float roll = Mth.sin(t * 2.7F) * 1.6F + (RANDOM.nextFloat() - 0.5F) * 1.2F;
        float pitch  = Mth.sin(t * 3.3F + 1) * 1.1F + (RANDOM.nextFloat() - 0.5F) * 0.8F;
        float yaw = Mth.sin(t * 2.1F + 2) * 0.6F;

        event.setRoll(event.getRoll() + roll * k);
        event.setPitch(event.getPitch() + pitch * k);
        event.setYaw(event.getYaw() + yaw * k);
    }
}
