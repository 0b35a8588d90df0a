package com.pelnovex.binding.backofsky.client;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * The Whorl's ambient song, wrapped: everything is the wrapped loop's, but its volume is scaled by
 * {@link WhorlClient#songGain()} (silent in the round, muted after a stop) and its pitch by
 * {@link WhorlClient#songPitch()} (the wobble after a stop). Installed by
 * {@link WhorlClient#onPlaySound}. Other wrapped loops extend it and scale by their own measure.
 */
public class SongLoop implements TickableSoundInstance {
    protected final TickableSoundInstance inner;

    protected SongLoop(TickableSoundInstance inner) {
        this.inner = inner;
    }

    @Override
    public boolean isStopped() {
        return inner.isStopped();
    }

    @Override
    public void tick() {
        inner.tick();
    }

    @Override
    public ResourceLocation getLocation() {
        return inner.getLocation();
    }

    @Nullable
    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        return inner.resolve(manager);
    }

    @Override
    public Sound getSound() {
        return inner.getSound();
    }

    @Override
    public SoundSource getSource() {
        return inner.getSource();
    }

    @Override
    public boolean isLooping() {
        return inner.isLooping();
    }

    @Override
    public boolean isRelative() {
        return inner.isRelative();
    }

    @Override
    public int getDelay() {
        return inner.getDelay();
    }

    @Override
    public float getVolume() {
        return inner.getVolume() * WhorlClient.songGain();
    }

    @Override
    public float getPitch() {
        return inner.getPitch() * WhorlClient.songPitch();
    }

    @Override
    public double getX() {
        return inner.getX();
    }

    @Override
    public double getY() {
        return inner.getY();
    }

    @Override
    public double getZ() {
        return inner.getZ();
    }

    @Override
    public SoundInstance.Attenuation getAttenuation() {
        return inner.getAttenuation();
    }

    @Override
    public boolean canStartSilent() {
        // The gain may be zero when the loop starts (inside the round, or hushed); it must still start.
        return true;
    }
}
