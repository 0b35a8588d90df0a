package com.pelnovex.binding.oldone.mother.client;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * The viscera's atmosphere loop, wrapped while the Mother is near: everything is the wrapped loop's,
 * but its volume is scaled by {@link MotherClient#hushLevel()}, so the realm falls silent when she
 * hushes it and swells back after. Installed by {@link MotherClient#onPlaySound}.
 */
final class HushedLoop implements TickableSoundInstance {
    private final TickableSoundInstance inner;

    HushedLoop(TickableSoundInstance inner) {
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
        return inner.getVolume() * MotherClient.hushLevel();
    }

    @Override
    public float getPitch() {
        return inner.getPitch();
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
        // The hush may be full when the loop starts; it must still start.
        return true;
    }
}
