package com.pelnovex.binding.unwoken;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.openeye.OpenEye;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Whether the Eye is open for the Unwoken: {@link OpenEye}, plus a test switch that can make it
 * seem open.
 */
public final class UnwokenEye {

    /** Set by the test switch to treat the Eye as open. */
    private static boolean pretend;

    private UnwokenEye() {}

    /**
     * Whether the Unwoken believe the Eye open. Everything that asks goes through here.
     */
    public static boolean open(Level level) {
        // This returns false off the server overworld even while the test switch is on.
        if (!(level instanceof ServerLevel server) || level.dimension() != Level.OVERWORLD) {
            // Only the server overworld counts.
            return false;
        }
        // While the switch is on, OpenEye is not consulted.
        return pretend || OpenEye.isOpen(server);
    }

    public static boolean open(MinecraftServer server) {
        return open(server.overworld());
    }

    /**
     * <b>TEST SWITCH.</b> Makes the Unwoken treat the Eye as open, or stop doing so.
     */
    static void pretend(boolean on) {
        pretend = on;
        BindingMod.LOGGER.info("[unwoken] the Unwoken {} the Eye is open (test switch)",
                on ? "now believe" : "no longer believe");
    }

    static boolean pretending() {
        return pretend;
    }

    /**
     * Turns the test switch off, if it is on.
     */
    static void tolledShut() {
        // The check keeps the log line to real changes from on to off.
        if (pretend) {
            pretend(false);
        }
    }

    /** Server stopping: clears the test switch. */
    static void reset() {
        // This sets the field directly, so stopping the server logs nothing.
        pretend = false;
    }
}
