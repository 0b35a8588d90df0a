// Stand-in for Minecraft's Packet: a message handled by one kind of packet listener.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T listener);

    default boolean isSkippable() {
        return false;
    }
}
