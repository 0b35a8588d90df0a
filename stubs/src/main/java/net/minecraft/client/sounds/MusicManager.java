// Stand-in for the host's MusicManager: the music playing now, if any.
package net.minecraft.client.sounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;

/**
 * Has no tick here, so music starts only on startPlaying, unlike the game's manager.
 */
public class MusicManager {
    @Nullable
    private SoundInstance currentMusic;

    public void startPlaying(SoundEvent music) {
        currentMusic = SimpleSoundInstance.forMusic(music);
        Minecraft.getInstance().getSoundManager().play(currentMusic);
    }

    public void stopPlaying() {
        if (currentMusic != null) {
            Minecraft.getInstance().getSoundManager().stop(currentMusic);
            currentMusic = null;
        }
    }

    public boolean isPlayingMusic(SoundEvent music) {
        return currentMusic != null && music.getLocation().equals(currentMusic.getLocation());
    }
}
