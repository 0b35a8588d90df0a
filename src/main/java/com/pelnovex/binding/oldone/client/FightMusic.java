package com.pelnovex.binding.oldone.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

public final class FightMusic
{
    private FightMusic() {}

    private static final List<Supplier<SoundEvent>> FIGHTS = new ArrayList<>();
    /**
     * Ticks the normal music stays muted after a fight's music is no longer wanted.
     */
    private static final int HUSH = 200;

    @Nullable
    private static Loop playing;
    private static int hush;

    /**
     * Register a fight's music. The supplier yields the track while that fight is on, null otherwise.
     */
    public static void register(Supplier<SoundEvent> fight)
    {
        FIGHTS.add(fight);
    }

    public static void onClientTick(ClientTickEvent.Post event)
    {
        var mc = Minecraft.getInstance();
        SoundEvent want = null;
        if (mc.level != null && mc.player != null)
        {
            for (var fight : FIGHTS)
            {
                // Suppliers are asked in registration order and the first non-null track wins, so
                // earlier registrations take priority.
                want = fight.get();
                if (want != null) break;
            }
        }
        if (want != null)
        {
            // Reset on every tick a track is wanted, so the 200-tick countdown only starts once no
            // fight wants music.
            hush = HUSH;
            // A loop that has not ticked yet may not be active in the sound manager, so !started
            // keeps it from being replaced the tick after it is queued.
            if (playing != null && !playing.isStopped() && (mc.getSoundManager().isActive(playing) || !playing.started)
                && playing.event == want)
                playing.fadeIn();
            else
            {
                // Another track is wanted, or the old loop is gone: fade the old one out
                // and start a fresh loop.
                if (playing != null) playing.fadeOut();
                playing = new Loop(want);
                mc.getSoundManager().play(playing);
            }
        }
        else
        {
            if (playing != null)
            {
                playing.fadeOut();
                // The loop stays referenced while it fades, which keeps the normal music muted
                // until it has stopped.
                if (playing.isStopped() || !mc.getSoundManager().isActive(playing))
                    // Faded out or no longer playing: release it.
                    playing = null;
            }
            if (hush > 0) hush--;
        }
    }

    /**
     * Mute the normal music while a fight loop plays and for a while after it ends.
     */
    public static void onSelectMusic(SelectMusicEvent event)
    {
        // && binds tighter than ||: music is muted while a live loop exists or while hush is still
        // counting down.
        if (playing != null && !playing.isStopped() || hush > 0) event.setMusic(null);
    }

    /**
     * A looping fight track that fades in while wanted and fades out, then stops, once it isn't.
     */
    private static final class Loop extends AbstractTickableSoundInstance
    {
        final SoundEvent event;
        private float level;
        private boolean fading;
        boolean started;

        Loop(SoundEvent event)
        {
            super(event, SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            this.event = event;
            looping = true;
            delay = 0;
            relative = true;
            attenuation = Attenuation.NONE; // no distance falloff: plays at the listener
            volume = 0.001F; // starts near silent; tick fades it in
        }

        void fadeOut()
        {
            fading = true;
        }

        void fadeIn()
        {
            fading = false;
        }

        @Override
        public boolean canStartSilent()
        {
            return true;
        }

        @Override
        public void tick()
        {
            started = true;
            // Fading in takes 40 ticks from 0 to 1. Fading out takes 60 ticks from 1. A fadeIn
            // mid-fade resumes from the current level.
            level = fading ? level - 1 / 60F : Math.min(1F, level + 0.025F); // ~2s in / ~3s out
            if (fading && level <= 0F)
            {
                stop();
                return;
            }
            // Volume never goes below 0.001, while level itself starts at 0.
            volume = Math.max(0.001F, level);
        }
    }
}
