// Stand-in for Minecraft's Connection: one end of a network link; here it records what was sent.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class Connection {
    private final List<Packet<?>> sent = new ArrayList<>();
    private boolean connected = true;

    public void send(Packet<?> packet) {
        if (connected) {
            sent.add(packet);
        }
    }

    /** Every packet sent through this connection so far, in order. */
    public List<Packet<?>> sentPackets() {
        return Collections.unmodifiableList(sent);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isMemoryConnection() {
        return true;
    }

    public void disconnect(net.minecraft.network.chat.Component reason) {
        connected = false;
    }
}
