package com.pelnovex.binding.endoftimes.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Looping wind sound that follows the player while riding a current.
 * Volume and pitch follow the player's speed; a short hold fades it out
 * after leaving the current before the sound stops.
 */
public class CurrentRideSound extends AbstractTickableSoundInstance {
    private final LocalPlayer player;
    private float hold;

    public CurrentRideSound(LocalPlayer player) {
        super(SoundEvents.ELYTRA_FLYING, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
        this.player = player;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.0F;
        this.pitch = 0.6f;  // pitched down from the elytra loop
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public void tick() {
        if (player.isRemoved()) {
            stop();
            return;
        }
        // Hold rises by 0.1 per tick while riding, reaching full in 10 ticks. It falls by 0.05 per
        // tick, reaching zero in 20 ticks.
        hold = Mth.clamp(hold + (EotClient.riding() ? 0.1f : -0.05f), 0.0f, 1.0f);
        // The sound stops only once it has fully faded and the player is not riding.
        if (hold <= 0.0f && !EotClient.riding()) {
            stop();
            return;
        }
        x = player.getX();
        y = player.getY();
        z = player.getZ();

        float speed = (float) player.getDeltaMovement().length();
        // The 0.15 floor keeps the wind audible at low speed. Pitch stays within 0.55 to 0.8.
        volume = hold * Mth.clamp(speed * 0.9f, 0.15f, 0.7f);
        pitch = 0.55f + Mth.clamp(speed * 0.3f, 0.0f, 0.25f);
    }
}
