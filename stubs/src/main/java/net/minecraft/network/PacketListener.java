// Stand-in for Minecraft's PacketListener: the side that handles packets of one protocol.
package net.minecraft.network;

public interface PacketListener {
}
