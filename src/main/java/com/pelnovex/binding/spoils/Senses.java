package com.pelnovex.binding.spoils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Per-player sense state, held server-side and sent only when it changes:
 * the entities being hunted and the entities heard (until their time runs
 * out). Entries go stale by absence - the next flush simply does not name
 * them, so there is no second clock on the client.
 */
public final class Senses {
    /** How long a heard entity stays sensed, in ticks. */
    public static final int HEARD_FOR = 40;

    private Senses() {
    }

    private static final class Sense {
        List<Integer> hunting = List.of();
        /** Entity id -> expiry game-time. */
        final Map<Integer, Long> heard = new HashMap<>();
        /** What was last sent, to send only changes. */
        List<Integer> sentHunting = List.of();
        List<Integer> sentHeard = List.of();
    }

    /**
     * This is keyed by player UUID. Entries leave only through flush, once empty, or through
     * forget.
     */
    private static final Map<UUID, Sense> SENSES = new HashMap<>();

    /** Declare the entities this player is hunting (empty clears). */
    public static void hunting(ServerPlayer player, List<Integer> ids) {
        // An empty list never creates state, but it does empty existing state so the next flush
        // sends the clear and then drops it.
        Sense sense = ids.isEmpty() ? SENSES.get(player.getUUID()) : SENSES.computeIfAbsent(player.getUUID(), u -> new Sense());
        // Lists longer than MOST are cut to the first MOST so the payload still encodes. Shorter
        // lists are held as given.
        if (sense != null) sense.hunting = ids.size() > SensePayload.MOST
                ? List.copyOf(ids.subList(0, SensePayload.MOST)) : ids;
    }

    /** Mark an entity as heard for {@link #HEARD_FOR} ticks. */
    public static void heard(ServerPlayer player, int id) {
        Sense sense = SENSES.computeIfAbsent(player.getUUID(), u -> new Sense());
        // The payload's lists hold at most MOST entries: entries already held
        // are refreshed, new ones beyond the limit are dropped.
        if (sense.heard.size() >= SensePayload.MOST && !sense.heard.containsKey(id)) return;
        sense.heard.put(id, player.level().getGameTime() + HEARD_FOR);
    }

    /** Summary of the player's sense counts. */
    public static String count(ServerPlayer player) {
        Sense sense = SENSES.get(player.getUUID());
        return sense == null ? "hunting 0, heard 0"
                : "hunting " + sense.hunting.size() + ", heard " + sense.heard.size();
    }

    /** Flush changed state to one player; drops the state once it is empty. */
    public static void flush(ServerPlayer player) {
        Sense sense = SENSES.get(player.getUUID());
        if (sense == null) return;
        long now = player.level().getGameTime();
        // Strictly-less keeps an entity on its expiry tick: heard at t, it is still sent at t + 40
        // and gone at t + 41.
        sense.heard.values().removeIf(expiry -> expiry < now);
        List<Integer> heard = new ArrayList<>(sense.heard.keySet());
        // Sorting makes the comparison with the last send independent of hash order.
        heard.sort(null); // stable wire order
        // If nothing changed, nothing is sent.
        if (sense.hunting.equals(sense.sentHunting) && heard.equals(sense.sentHeard)) return;
        sense.sentHunting = sense.hunting;
        sense.sentHeard = heard;
        PacketDistributor.sendToPlayer(player, new SensePayload(sense.hunting, heard));
        // State is dropped only after the empty payload has gone out, so the client clears before
        // the server forgets.
        if (sense.hunting.isEmpty() && heard.isEmpty()) SENSES.remove(player.getUUID());
    }

    /** Drop the player's sense state, telling the client to clear it if asked. */
    public static void forget(ServerPlayer player, boolean notify) {
        // The clear is sent only when there was state to drop and notify is set.
        if (SENSES.remove(player.getUUID()) != null && notify) {
            PacketDistributor.sendToPlayer(player, new SensePayload(List.of(), List.of()));
        }
    }
}
