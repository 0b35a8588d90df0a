// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; what it sends to the client is printed.
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    /** The flight anti-kick state: whether the client floats, and for how many ticks it has been off the ground. */
    private boolean clientIsFloating;
    private int aboveGroundTickCount;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Sends a packet to the client: titles and subtitles are printed to the console; the rest are not shown. */
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            System.out.println("[" + player.getGameProfile().getName() + " title] " + title.text().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            System.out.println("[" + player.getGameProfile().getName() + " subtitle] " + subtitle.text().getString());
        }
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        // The values are absolute; the flags only say what the client is sent as a change.
        player.moveTo(x, y, z, yRot, xRot);
    }

    public void resetPosition() {
        player.setOldPosAndRot();
    }
}
