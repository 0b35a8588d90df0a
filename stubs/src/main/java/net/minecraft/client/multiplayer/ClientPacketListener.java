// Stand-in for the host's ClientPacketListener: the client's connection, its player list and the packets it sent.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    /**
     * Only appends the packet to the list read back by sentPackets; unlike the real listener, send
     * puts nothing on a network connection.
     */
    private final List<Packet<?>> sent = new ArrayList<>();

    public PlayerInfo addPlayer(GameProfile profile) {
        return playerInfoMap.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile, false));
    }

    public void removePlayer(UUID id) {
        playerInfoMap.remove(id);
    }

    @Nullable
    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    @Nullable
    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.getProfile().getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    public Collection<UUID> getOnlinePlayerIds() {
        return playerInfoMap.keySet();
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** The packets sent to the server so far. */
    public List<Packet<?>> sentPackets() {
        return sent;
    }
}
