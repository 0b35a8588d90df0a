// Stand-in for the host's SoundEngine: the sound manager's engine, which hands out a channel per playing sound.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    private final SoundManager soundManager;
    private final Map<SoundInstance, Channel> channels = new HashMap<>();

    public SoundEngine(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** The channel a sound plays on, made when first asked for. */
    public Channel channelFor(SoundInstance sound) {
        return channels.computeIfAbsent(sound, s -> new Channel());
    }

    public void release(SoundInstance sound) {
        Channel channel = channels.remove(sound);
        if (channel != null) {
            channel.stop();
        }
    }
}
