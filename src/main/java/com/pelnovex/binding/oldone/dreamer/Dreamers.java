package com.pelnovex.binding.oldone.dreamer;

import net.minecraft.server.level.ServerPlayer;

/** The Dreamer's entry points from elsewhere in the mod. */
public final class Dreamers {
    private Dreamers() {
    }

    /** Watches for the player drowning in a well. */
    public static void drowning(ServerPlayer player) {
        // Only forwards the call. The immersion count and sinking state are kept in Drowning.
        Drowning.check(player);
    }
}
