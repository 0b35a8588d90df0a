package com.pelnovex.binding.invasion.client;

import com.pelnovex.binding.invasion.InvasionSounds;
import com.pelnovex.binding.invasion.SingingStarEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/** The Singing Star's looping song — louder with a bigger choir, lower in pitch as it cracks. */
public class StarSong extends AbstractTickableSoundInstance {

    private final SingingStarEntity star;
    private float level;

    private StarSong(SingingStarEntity star) {
        super(InvasionSounds.STAR_SONG.get(), SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
        this.star = star;
        this.looping = true;
        this.delay = 0;
        // Volume is never zero; tick also floors it at 0.01.
        this.volume = 0.01f;
        this.x = star.getX();
        // Set once from the star's position at start, 2 blocks above its base; tick never moves
        // it.
        this.y = star.getY() + 2;
        this.z = star.getZ();
    }

    /** Starts a song for this star on the local client. Call client-side only. */
    public static void start(SingingStarEntity star) {
        Minecraft.getInstance().getSoundManager().play(new StarSong(star));
    }

    @Override
    public void tick() {
        // Without this, the looping sound would outlive the star.
        if (star.isRemoved()) {
            stop();
            return;
        }
        // Each choir member adds 8%. Level rises by 0.04 per tick (about 25 ticks to reach 1) and
        // falls twice as fast. For example, a choir of 5 gives level 1.4 and volume 3.36.
        float want = star.singing() ? 1 + 0.08f * star.choir() : 0;
        level = Mth.approach(level, want, star.singing() ? 0.04f : 0.08f);
        volume = Math.max(0.01f, 2.4f * level);
        // Each crack lowers the pitch by 3%, so three cracks give 0.91.
        pitch = 1 - 0.03f * star.cracks();
    }
}
