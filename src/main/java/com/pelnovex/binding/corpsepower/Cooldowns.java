package com.pelnovex.binding.corpsepower;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The cooldown bookkeeping. There is one rest per player for the borrowed power, no matter whose
 * flesh is being worn.
 *
 * <p>The rest is stored in the player's persistent data. A lasting power is held in memory only.
 * Everything is pushed to the client, which paints the cooldown over the power's icon.
 */
final class Cooldowns {

    /** Game time at which the current rest ends. */
    private static final String READY_AT = "binding_power_ready";

    /** Length of the rest that started then, in ticks — what the overlay needs for its fraction. */
    private static final String TOTAL = "binding_power_rest";

    private Cooldowns() {}

    /** A power a player is currently holding open, kept in memory only. */
    private record Active(long until, int total, String power) {}

    /**
     * Held only in memory, so an open window is gone after a restart while the rest, kept in
     * persistent data, survives it.
     */
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();

    /** Ticks of rest the player has left; 0 means none. */
    static int left(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(READY_AT)) return 0;

        // Worked example: ready at tick 1200 and now at tick 1150 leaves 50 ticks of rest.
        long left = data.getLong(READY_AT) - player.level().getGameTime();
        // A rest longer than its recorded length is stale; treat it as none.
        return left <= 0 || left > data.getInt(TOTAL) ? 0 : (int) left;
    }

    /**
     * Resting has begun: store when, and open the lasting window if this power has one. Replaces any
     * window already open.
     */
    static void start(ServerPlayer player, int rest, int lasts, String power) {
        CompoundTag data = player.getPersistentData();
        data.putLong(READY_AT, player.level().getGameTime() + rest);
        data.putInt(TOTAL, rest);

        // A power with no lasting window still clears any window left open from before, so only
        // the newest use is ever shown.
        if (lasts > 0) ACTIVE.put(player.getUUID(), new Active(player.level().getGameTime() + lasts, lasts, power));
        else ACTIVE.remove(player.getUUID());
        sync(player);
    }

    /** Close a lasting window from its own side, keeping the rest it started. */
    static void stopActive(ServerPlayer player) {
        if (ACTIVE.remove(player.getUUID()) != null) sync(player);
    }

    /** Wipe the rest. */
    static void rest(ServerPlayer player) {
        // TOTAL is left behind, but without READY_AT left() reports 0, so the old length is never
        // read.
        player.getPersistentData().remove(READY_AT);
        sync(player);
    }

    /** Drop a player's open window without telling the client. */
    static void forget(ServerPlayer player) {
        ACTIVE.remove(player.getUUID());
    }

    /**
     * Push the client the rest and the open window, dropping a window that has run out.
     */
    static void sync(ServerPlayer player) {
        int left = left(player);
        // The length goes out only while resting, so an idle overlay receives 0 and 0.
        int total = left > 0 ? player.getPersistentData().getInt(TOTAL) : 0;
        Active active = ACTIVE.get(player.getUUID());
        int activeLeft = active == null ? 0 : (int) Math.max(0, active.until() - player.level().getGameTime());
        // An expired window is dropped only here, when a sync happens.
        if (active != null && activeLeft == 0) ACTIVE.remove(player.getUUID());

        PacketDistributor.sendToPlayer(player,
                new PowerSyncPayload(left, total, activeLeft, activeLeft > 0 ? active.total() : 0,
                        activeLeft > 0 ? active.power() : ""));
    }
}
