// Stand-in for Minecraft's ClientGamePacketListener: the client side of the game protocol.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Every handler here has an empty default body; Minecraft's interface declares them abstract.
 */
public interface ClientGamePacketListener extends PacketListener {
    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
    }

    default void handleSetTitleText(ClientboundSetTitleTextPacket packet) {
    }

    default void handleSetSubtitleText(ClientboundSetSubtitleTextPacket packet) {
    }

    default void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {
    }

    default void handleSoundEvent(ClientboundSoundPacket packet) {
    }

    default void handleStopSoundEvent(ClientboundStopSoundPacket packet) {
    }

    default void handleSetCarriedItem(ClientboundSetCarriedItemPacket packet) {
    }
}
