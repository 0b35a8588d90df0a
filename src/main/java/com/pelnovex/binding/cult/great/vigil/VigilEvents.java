package com.pelnovex.binding.cult.great.vigil;

import com.pelnovex.binding.camp.CampGrudges;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class VigilEvents {
    private VigilEvents() {}

    static void listen() {
        // This hands VigilGrudges.cleared to CampGrudges, so cleared grudges reach the Vigil side.
        CampGrudges.listen(VigilGrudges::cleared);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        VigilSpawner.tick(server);
        VigilGrudges.tick(server);
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !VigilEntity.prey(player)) return;
        // The carried watch strikes at the top of each thousand-tick hour of the overworld clock
        // and chimes twenty ticks before it; every other tick it stays quiet.
        long day = player.server.overworld().getDayTime();
        long into = day % 1000;
        boolean strikes = into == 0;
        boolean chimes = into == 980;
        if (!strikes && !chimes) return;
        // This gives two moments per hour, even for the chime and odd for the strike, so none
        // repeats across hours. For example, 5980 gives chime moment 10, and 6000 gives strike
        // moment 13.
        long moment = (day / 1000) * 2 + (strikes ? 1 : 0);
        Long last = STRUCK.get(player.getUUID());
        // If the clock stands still, the same moment comes round every tick. This check lets it
        // fire once.
        if (last != null && last == moment) return;
        // Recorded whether or not a watch is carried, so each moment is handled only once.
        STRUCK.put(player.getUUID(), moment);
        if (!VigilWatchItem.carries(player)) return;
        if (strikes) VigilWatchItem.strike(player); else VigilWatchItem.chime(player);
    }

    // Per player, the last strike or chime moment handled, so none fires twice.
    private static final Map<UUID, Long> STRUCK = new HashMap<>();

    public static void onServerStopping(ServerStoppingEvent event) {
        // Static state would outlive the server within one process. It is reset so the next server
        // starts fresh.
        VigilSpawner.clear();
        VigilGrudges.clear();
        STRUCK.clear();
        VigilEntity.logBlows = false;
    }
}
