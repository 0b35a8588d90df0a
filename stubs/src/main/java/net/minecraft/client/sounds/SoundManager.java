// Stand-in for the host's SoundManager: keeps the sounds playing, ticks the tickable ones and ends what stops.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(Sound.EMPTY_SOUND_LOCATION, 1.0F, 1.0F, 1, false, 16);
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();
    private final Map<SoundInstance, Integer> delayed = new HashMap<>();
    private final SoundEngine soundEngine = new SoundEngine(this);

    public SoundEngine getSoundEngine() {
        return soundEngine;
    }

    /** The sound events known by location; a location not yet known gets one sound of its own name. */
    @Nullable
    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        // Never null here: an unknown location gets a new entry, unlike the game, which returns
        // null for sounds not loaded.
        return registry.computeIfAbsent(location, loc -> {
            WeighedSoundEvents events = new WeighedSoundEvents(loc, null);
            events.addSound(new Sound(loc, 1.0F, 1.0F, 1, false, 16));
            return events;
        });
    }

    /** Plays a sound: PlaySoundEvent may replace or silence it; once it starts, PlaySoundSourceEvent gives its channel. */
    public void play(SoundInstance original) {
        PlaySoundEvent event = NeoForge.EVENT_BUS.post(new PlaySoundEvent(soundEngine, original));
        SoundInstance sound = event.getSound();
        if (sound == null) {
            return;
        }
        WeighedSoundEvents events = sound.resolve(this);
        if (events == null || !sound.canPlaySound()) {
            return;
        }
        if (sound.getVolume() <= 0.0F && !sound.canStartSilent()) {
            return;
        }
        if (sound.getDelay() > 0) {
            delayed.put(sound, sound.getDelay());
            return;
        }
        start(sound);
    }

    private void start(SoundInstance sound) {
        playing.add(sound);
        played.add(sound);
        Channel channel = soundEngine.channelFor(sound);
        channel.play();
        NeoForge.EVENT_BUS.post(new PlaySoundSourceEvent(soundEngine, sound, channel));
    }

    public void playDelayed(SoundInstance sound, int delay) {
        delayed.put(sound, delay);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound) || delayed.containsKey(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
        delayed.remove(sound);
        soundEngine.release(sound);
    }

    public void stop(@Nullable ResourceLocation location, @Nullable SoundSource source) {
        // Channels are not released here or in stop(), unlike the game, where stopping a sound
        // also stops its channel.
        playing.removeIf(s -> (location == null || s.getLocation().equals(location)) && (source == null || s.getSource() == source));
        delayed.keySet().removeIf(s -> (location == null || s.getLocation().equals(location)) && (source == null || s.getSource() == source));
    }

    public void stop() {
        playing.clear();
        delayed.clear();
    }

    /** Ticks the tickable sounds, ends the stopped and the one-shot ones, and starts delayed sounds whose time came. */
    public void tick(boolean paused) {
        if (paused) {
            return;
        }
        for (Iterator<SoundInstance> it = playing.iterator(); it.hasNext(); ) {
            SoundInstance sound = it.next();
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    it.remove();
                    soundEngine.release(sound);
                }
            } else if (!sound.isLooping()) {
                it.remove();
                soundEngine.release(sound);
            }
        }
        for (Iterator<Map.Entry<SoundInstance, Integer>> it = delayed.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<SoundInstance, Integer> entry = it.next();
            if (entry.getValue() <= 1) {
                it.remove();
                start(entry.getKey());
            } else {
                entry.setValue(entry.getValue() - 1);
            }
        }
    }

    /** The sounds playing now. */
    public List<SoundInstance> getPlaying() {
        return playing;
    }

    /** Every sound started so far, in order. */
    public List<SoundInstance> getPlayed() {
        return played;
    }
}
