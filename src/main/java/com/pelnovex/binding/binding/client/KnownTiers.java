package com.pelnovex.binding.binding.client;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.TableTier;

import net.minecraft.Util;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * The binding tier the client player has learned. Starts at one and is reset
 * on logout; bindings above it are shown sealed.
 */
public final class KnownTiers {
    private KnownTiers() {}

    /** Length of the unsealing animation, in milliseconds. */
    public static final long UNSEAL_MS = 1600;
    /** How long after learning a new tier its bindings still count as unsealing, in milliseconds. */
    public static final long UNSEAL_WINDOW_MS = 4000L;

    private static volatile int known = 1;
    private static volatile int learnedAfter; // the tier learned from, if any
    private static volatile long learnedAt;

    /**
     * The tier is clamped first. The unsealing window starts only when `from` is positive and
     * below the new tier. For example, set(3, 1) makes tiers 2 and 3 unseal, while set(3, 0) and
     * set(3, 3) do not.
     */
    public static void set(int tier, int from) {
        known = TableTier.clamp(tier);
        if (from > 0 && from < known) {
            learnedAfter = from;
            learnedAt = Util.getMillis();
        }
    }

    public static int known() { return known; }

    public static boolean knows(int tier) { return tier <= known; }

    public static boolean knows(Binding binding) { return knows(binding.tier()); }

    /** The time the given tier was just learned, while it is still unsealing, or -1. */
    public static long unsealing(int tier) {
        // Only tiers above the one learned from, and not above the known tier, unseal. For
        // example, with learnedAfter 1 and known 3, tiers 2 and 3 do.
        if (learnedAfter <= 0 || tier <= learnedAfter || tier > known) return -1;
        return Util.getMillis() - learnedAt <= UNSEAL_WINDOW_MS ? learnedAt : -1;
    }

    /**
     * Clearing learnedAfter is enough to stop unsealing() reporting, because learnedAt is only
     * read while learnedAfter is positive.
     */
    static void onLogOut(ClientPlayerNetworkEvent.LoggingOut event) {
        known = 1;
        learnedAfter = 0;
    }
}
