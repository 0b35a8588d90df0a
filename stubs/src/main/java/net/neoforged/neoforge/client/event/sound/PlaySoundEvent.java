// Stand-in for NeoForge's PlaySoundEvent: posted when the client is about to play a sound; a listener may replace or silence it.
package net.neoforged.neoforge.client.event.sound;

import javax.annotation.Nullable;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.neoforged.bus.api.Event;

/**
 * getName gives the original sound's location path, or an empty string when there is none.
 */
public class PlaySoundEvent extends Event {
    private final SoundEngine engine;
    private final @Nullable SoundInstance originalSound;
    private @Nullable SoundInstance sound;

    public PlaySoundEvent(SoundEngine engine, @Nullable SoundInstance sound) {
        this.engine = engine;
        this.originalSound = sound;
        this.sound = sound;
    }

    public SoundEngine getEngine() {
        return engine;
    }

    public @Nullable SoundInstance getOriginalSound() {
        return originalSound;
    }

    public @Nullable SoundInstance getSound() {
        return sound;
    }

    public void setSound(@Nullable SoundInstance sound) {
        this.sound = sound;
    }

    public String getName() {
        return originalSound == null ? "" : originalSound.getLocation().getPath();
    }
}
