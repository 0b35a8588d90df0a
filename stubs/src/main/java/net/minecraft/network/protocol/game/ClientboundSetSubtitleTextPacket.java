// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket: sets the subtitle under the title on a client's screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetSubtitleText(this);
    }
}
