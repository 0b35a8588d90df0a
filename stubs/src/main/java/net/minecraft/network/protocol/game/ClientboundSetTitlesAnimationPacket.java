// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket: fade-in, stay and fade-out ticks of the title.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * No stream codec here, unlike Minecraft's packet, so nothing is serialized.
 */
public class ClientboundSetTitlesAnimationPacket implements Packet<ClientGamePacketListener> {
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.setTitlesAnimation(this);
    }

    public int getFadeIn() {
        return fadeIn;
    }

    public int getStay() {
        return stay;
    }

    public int getFadeOut() {
        return fadeOut;
    }
}
