package com.pelnovex.binding.enchant.client;

import com.pelnovex.binding.enchant.Eldritch;

import java.util.List;
import java.util.Set;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client copy of the ids of the eldritch inscriptions this player knows.
 * Replaced by {@link #set} and cleared on logout.
 */
public final class KnownClient {

    private KnownClient() {}

    /**
     * The set is replaced whole, never mutated, and volatile lets readers on any thread see either
     * the old set or the new one.
     */
    private static volatile Set<String> known = Set.of();

    public static void set(List<String> ids) {
        // Duplicate ids collapse into one, and a null id throws.
        known = Set.copyOf(ids);
    }

    public static boolean knows(Eldritch eldritch) {
        return known.contains(eldritch.id());
    }

    public static int count() {
        return known.size();
    }

    static void onLogOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout stops one server's known list carrying over to the next.
        known = Set.of();
    }
}
