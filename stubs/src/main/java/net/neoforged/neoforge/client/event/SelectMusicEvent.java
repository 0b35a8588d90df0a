// Stand-in for NeoForge's SelectMusicEvent: posted when the client picks the music to play; a listener may change it.
package net.neoforged.neoforge.client.event;

import javax.annotation.Nullable;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * setMusic only swaps the chosen music, while overrideMusic also marks the event canceled;
 * getOriginalMusic keeps the first choice.
 */
public class SelectMusicEvent extends Event implements ICancellableEvent {
    private final @Nullable Music originalMusic;
    private @Nullable Music music;
    private final @Nullable SoundInstance playingMusic;

    public SelectMusicEvent(@Nullable Music music, @Nullable SoundInstance playingMusic) {
        this.originalMusic = music;
        this.music = music;
        this.playingMusic = playingMusic;
    }

    public @Nullable Music getOriginalMusic() {
        return originalMusic;
    }

    public @Nullable Music getMusic() {
        return music;
    }

    public void setMusic(@Nullable Music music) {
        this.music = music;
    }

    public @Nullable SoundInstance getPlayingMusic() {
        return playingMusic;
    }

    public void overrideMusic(@Nullable Music newMusic) {
        this.music = newMusic;
        setCanceled(true);
    }
}
