// Stand-in for Minecraft's ClientboundStopSoundPacket: stops a sound, a category, or all sounds on a client.
package net.minecraft.network.protocol.game;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * No stream codec here, unlike Minecraft's packet.
 */
public class ClientboundStopSoundPacket implements Packet<ClientGamePacketListener> {
    @Nullable
    private final ResourceLocation name;
    @Nullable
    private final SoundSource source;

    public ClientboundStopSoundPacket(@Nullable ResourceLocation name, @Nullable SoundSource source) {
        this.name = name;
        this.source = source;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleStopSoundEvent(this);
    }

    @Nullable
    public ResourceLocation getName() {
        return name;
    }

    @Nullable
    public SoundSource getSource() {
        return source;
    }
}
