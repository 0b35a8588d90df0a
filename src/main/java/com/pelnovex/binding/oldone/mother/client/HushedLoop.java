package com.pelnovex.binding.oldone.mother.client;

import com.pelnovex.binding.backofsky.client.SongLoop;

import net.minecraft.client.resources.sounds.TickableSoundInstance;

/**
 * The viscera's atmosphere loop, wrapped while the Mother is near: everything is the wrapped loop's,
 * but its volume is scaled by {@link MotherClient#hushLevel()}, so the realm falls silent when she
 * hushes it and swells back after. Installed by {@link MotherClient#onPlaySound}.
 */
final class HushedLoop extends SongLoop {
    HushedLoop(TickableSoundInstance inner) {
        super(inner);
    }

    @Override
    public float getVolume() {
        return inner.getVolume() * MotherClient.hushLevel();
    }

    @Override
    public float getPitch() {
        return inner.getPitch();
    }
}
