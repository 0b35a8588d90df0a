/*
 * Plays and steers client sounds for the sky kin. The chanter and star methods start a NoteLoop or
 * FallShriek for one entity. Each of these then follows its entity every tick until the entity is
 * removed or the sound stops itself. While the local player rides a Welter that holds someone, the
 * client tick keeps one InsideLoop alive and sends one struggle packet per jump press. Under the
 * same condition, the muffle listener swaps qualifying played sounds for a quieter, lower Muffled
 * wrapper.
 */
package com.pelnovex.binding.backofsky.kin.client;

import com.pelnovex.binding.backofsky.kin.ChanterEntity;
import com.pelnovex.binding.backofsky.kin.SkyKinSounds;
import com.pelnovex.binding.backofsky.kin.StarwretchEntity;
import com.pelnovex.binding.backofsky.kin.WelterEntity;
import com.pelnovex.binding.backofsky.kin.WelterStrugglePayload;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client sounds of the sky kin: the Chanter's note loop that follows its pipe
 * mouths, the Starwretch's fall shriek that fades once the fall ends, and,
 * while held by a Welter, an inside loop with all other world sounds muffled.
 */
public final class SkyKinLoops {

    /**
     * At full level the note plays at volume 1.5, and level scales it down from there.
     */
    private static final float NOTE_VOLUME = 1.5f;
    /**
     * These factors apply to a muffled sound: one at volume 1 and pitch 1 plays at 0.35 and 0.82.
     */
    private static final float MUFFLED_VOLUME = 0.35f;
    private static final float MUFFLED_PITCH = 0.82f;

    /**
     * The inside field is null until the player is first held. It is replaced only after the
     * previous loop has stopped, so a quick re-capture ramps the existing loop back up.
     */
    private static @Nullable InsideLoop inside;
    /**
     * This holds the previous tick's jump state for edge detection. It is reset to false while not
     * held, so a jump already held at capture counts as a fresh press.
     */
    private static boolean jumpWas;

    private SkyKinLoops(){}

    public static void chanter(ChanterEntity chanter){
        Minecraft.getInstance().getSoundManager().play(new NoteLoop(chanter));
    }

    public static void star(StarwretchEntity star){
        Minecraft.getInstance().getSoundManager().play(new FallShriek(star));
    }

    static void tick(ClientTickEvent.Post event){
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        WelterEntity welter = player != null
                && player.getVehicle() instanceof WelterEntity w
                && w.holdsSomeone() ? w : null;

        if(welter != null){
            // The isStopped check catches a loop that faded out and stopped itself on an earlier
            // release.
            if(inside == null || inside.isStopped()){
                inside = new InsideLoop();
                mc.getSoundManager().play(inside);
            }
            // A struggle is sent only when jump is first pressed.
            boolean jump = player.input.jumping;
            // If jump is held for ten ticks, one payload goes out on the first tick and none on
            // the other nine.
            if(jump && !jumpWas) PacketDistributor.sendToServer(WelterStrugglePayload.INSTANCE);
            jumpWas = jump;
        } else {
            jumpWas = false;
        }
    }

    // --- muffling while held by a welter ------------------------------------

    static boolean held(){
        // This is the same held test tick uses. Both muffle and InsideLoop call it every time, so
        // release is noticed on the next event or tick.
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getVehicle() instanceof WelterEntity w
                && w.holdsSomeone();
    }

    static void muffle(PlaySoundEvent event){
        SoundInstance sound = event.getSound();
        // Muffled implements only SoundInstance, so wrapping a tickable sound would lose its
        // per-tick updates. Tickable sounds, which include all three loops here, pass through
        // unchanged.
        if(sound == null || sound instanceof TickableSoundInstance || !held()) return;
        SoundSource source = sound.getSource();
        // Master, music, records and voice sounds are never muffled.
        if(source == SoundSource.MASTER || source == SoundSource.MUSIC
                || source == SoundSource.RECORDS || source == SoundSource.VOICE) return;
        ResourceLocation id = sound.getLocation();
        // The welter's own sounds stay clear.
        if(id.getNamespace().equals("binding")
                && id.getPath().startsWith("skykin.welter")) return;
        // The replacement delegates everything to the original except its volume and pitch.
        event.setSound(new Muffled(sound));
    }

    private static final class NoteLoop extends AbstractTickableSoundInstance {

        private final ChanterEntity chanter;
        private float level;
        /**
         * NaN means no pitch has been set yet, so the first tick snaps straight to the goal
         * instead of gliding.
         */
        private float semitones = Float.NaN;

        NoteLoop(ChanterEntity chanter){
            super(SkyKinSounds.CHANTER_NOTE.get(), SoundSource.HOSTILE,
                    SoundInstance.createUnseededRandom());
            this.chanter = chanter;
            this.looping = true;
            this.delay = 0;
            // The note starts silent, and canStartSilent lets the engine begin playback at that
            // volume.
            this.volume = 0.0f;
            // Start at the chanter, not at the world origin.
            this.x = chanter.getX();
            this.y = chanter.getY() + 1.7;
            this.z = chanter.getZ();
        }

        @Override
        public void tick(){
            // Stopping here is final. A chanter needs a new chanter() call to sing again.
            if(chanter.isRemoved() || chanter.owned()){
                stop();
                return;
            }
            // Follow the pipe mouths.
            Vec3 mouths = chanter.pipeMouths();
            x = mouths.x;
            y = mouths.y;
            z = mouths.z;

            // Fade in while singing, cut out quickly otherwise.
            boolean live = chanter.state() == 1 && chanter.isAlive();
            // The level rises 0.1 per tick, so it takes ten ticks to reach full. It falls 0.5 per
            // tick, so it is silent two ticks after singing ends.
            level = live ? Math.min(1f, level + 0.10f) : Math.max(0f, level - 0.50f);

            // Glide toward the tuned pitch, with a slight vibrato.
            float age = chanter.tickCount + chanter.getId() * 11f;
            float goal = ChanterModel.tune(age).semitones();
            // Each tick closes 55% of the remaining gap. Gliding from 0 toward a goal of 4 gives
            // 2.2, then 3.19.
            semitones = Float.isNaN(semitones) ? goal : semitones + (goal - semitones) * 0.55f;
            // Semitones convert to a pitch factor as 2^(s/12): +12 gives 2.0 and -12 gives 0.5.
            // The sine then adds a vibrato of plus or minus 0.4%.
            this.pitch = (float) Math.pow(2.0, semitones / 12.0)
                    * (1f + 0.004f * Mth.sin(age * 0.9f));
            // Volume is floored at 0.001, so it never drops to zero while the loop runs.
            this.volume = Math.max(0.001f, NOTE_VOLUME * level);
        }

        @Override
        public boolean canStartSilent(){
            return true;
        }
    }

    private static final class FallShriek extends AbstractTickableSoundInstance {

        private final StarwretchEntity star;
        /**
         * A value of -1 means the shriek is still following the star. From 0 upward it counts fade
         * ticks.
         */
        private int fading = -1;

        FallShriek(StarwretchEntity star){
            super(SkyKinSounds.STARWRETCH_FALL.get(), SoundSource.HOSTILE,
                    SoundInstance.createUnseededRandom());
            this.star = star;
            this.looping = false;
            this.delay = 0;
            this.volume = 4.0f;
            // Each shriek gets a random pitch between 0.95 and 1.05.
            this.pitch = 0.95f + star.getRandom().nextFloat() * 0.1f;
            this.x = star.getX();
            this.y = star.getY();
            this.z = star.getZ();
        }

        @Override
        public void tick(){
            if(star.isRemoved()){
                stop();
                return;
            }
            // Once the fall ends, fade out over three ticks.
            if(star.state() != 0 && fading < 0) fading = 0;
            if(fading >= 0){
                // Volume goes from 4.0 to 2.67, then 1.33, then 0, and the sound stops at the
                // third tick. The early return freezes the position during the fade.
                volume = Math.max(0f, 4.0f * (1f - (++fading) / 3f));
                if(fading >= 3) stop();
                return;
            }
            x = star.getX();
            y = star.getY();
            z = star.getZ();
        }
    }

    /**
     * InsideLoop is relative to the listener and has no attenuation, so it sounds the same
     * wherever the player is.
     */
    private static final class InsideLoop extends AbstractTickableSoundInstance {

        private float level;

        InsideLoop(){
            super(SkyKinSounds.WELTER_INSIDE.get(), SoundSource.HOSTILE,
                    SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.001f;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
        }

        @Override
        public void tick(){
            boolean held = SkyKinLoops.held();
            // The loop fades in over four ticks and out over five. It stops only once released and
            // fully silent.
            level = held ? Math.min(1f, level + 0.25f) : Math.max(0f, level - 0.2f);
            volume = Math.max(0.001f, 0.9f * level);
            if(!held && level <= 0f) stop();
        }

        @Override
        public boolean canStartSilent(){
            return true;
        }
    }

    /** Wraps a sound so it plays quieter and lower-pitched, as if heard from inside. */
    private record Muffled(SoundInstance inner) implements SoundInstance {

        @Override
        public ResourceLocation getLocation(){
            // Every member other than volume and pitch forwards to the wrapped sound, so the
            // chosen sound, position and attenuation stay unchanged.
            return inner.getLocation();
        }

        @Override
        public @Nullable WeighedSoundEvents resolve(SoundManager manager){
            return inner.resolve(manager);
        }

        @Override
        public Sound getSound(){
            return inner.getSound();
        }

        @Override
        public SoundSource getSource(){
            return inner.getSource();
        }

        @Override
        public boolean isLooping(){
            return inner.isLooping();
        }

        @Override
        public boolean isRelative(){
            return inner.isRelative();
        }

        @Override
        public int getDelay(){
            return inner.getDelay();
        }

        @Override
        public float getVolume(){
            // A sound at volume 0.8 plays at 0.28 while held.
            return inner.getVolume() * SkyKinLoops.MUFFLED_VOLUME;
        }

        @Override
        public float getPitch(){
            // A sound at pitch 1.2 plays at about 0.98 while held.
            return inner.getPitch() * SkyKinLoops.MUFFLED_PITCH;
        }

        @Override
        public double getX(){
            return inner.getX();
        }

        @Override
        public double getY(){
            return inner.getY();
        }

        @Override
        public double getZ(){
            return inner.getZ();
        }

        @Override
        public Attenuation getAttenuation(){
            return inner.getAttenuation();
        }

        @Override
        public boolean canStartSilent(){
            return inner.canStartSilent();
        }

        @Override
        public boolean canPlaySound(){
            return inner.canPlaySound();
        }
    }
}
