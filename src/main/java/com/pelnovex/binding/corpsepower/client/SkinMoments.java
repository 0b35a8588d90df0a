package com.pelnovex.binding.corpsepower.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnovex.binding.backofsky.kin.SkyKinSounds;
import com.pelnovex.binding.backofsky.kin.client.ChanterModel;
import com.pelnovex.binding.corpsepower.SkinMomentPayload;
import com.pelnovex.binding.disguise.client.DisguiseRender;
import com.pelnovex.binding.oldone.client.Rim;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * The visible / audible readout of an in-progress Skin-Kin moment on the
 * client.
 *
 * The server tells us when a moment begins and when a beat lands
 * ({@link SkinMomentPayload}); the moments seen are kept per player id and
 * pruned once they run out.
 *
 * Everything here is client-only and presentation-only: the HUD film for a
 * bubbled local player, the held note, the fall shriek, the inside hum and
 * the world's muffle for a bubbled player.
 */
public final class SkinMoments {

    /**
     * Static-only holder; it is never instantiated.
     */
    private SkinMoments() {}

    /** A seen {@code (kind, start, ticks, at, struck)}. */
    public record Moment(byte kind, long start, int ticks, Vec3 at, int struck, long struckAt) {
        /**
         * Ticks since the moment began, plus the frame fraction: start 100, now 105, partial 0.5
         * gives 5.5.
         */
        public float age(long now, float partialTick) {
            return (now - start) + partialTick;
        }

        /**
         * Live while fewer than ticks have passed: start 100 with ticks 40 is on through 139 and
         * off at 140. A length of 0 is never on.
         */
        public boolean on(long now) {
            return now - start < ticks;
        }
    }

    /**
     * Keyed by entity id, so at most one moment per player. A new moment replaces the old one.
     */
    private static final Map<Integer, Moment> MOMENTS = new HashMap<>();

    /** The note's gain at full level. */
    private static final float NOTE_VOLUME = 1.3F;
    private static final float MUFFLED_VOLUME = 0.35F;
    private static final float MUFFLED_PITCH = 0.82F;

    // ===== The bubble, from the inside =====

    /** The film's colour. */
    private static final int FILM = 0x0C0816;
    private static final float FILM_ALPHA = 0.5F;
    /** The film band's reach, as a fraction of the screen height. */
    private static final float FILM_REACH = 0.18F;
    @Nullable
    private static InsideLoop inside;
    /** The film's own eased thickness, so the layer fades in and out. */
    private static float film;
    private static float filmO;
    /** The flinch when the struck count ticks up. */
    private static float shudder;
    private static float shudderO;
    private static int ticks;
    /** The struck count we last reacted to, so the flinch fires once per hit. */
    private static int seenStruck;

    /**
     * Ignored when there is no level or the id is not a loaded player, so a payload for an unseen
     * entity is dropped.
     */
    public static void receive(SkinMomentPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(p.entity()) instanceof Player player)) return;
        long now = mc.level.getGameTime();

        // Kind 0 ends the moment.
        if (p.moment() == 0) {
            MOMENTS.remove(player.getId());
            return;
        }
        if (p.moment() == 3) {
            // A beat landed: advance the count the film flinches on.
            var was = MOMENTS.get(player.getId());
            // A beat only counts inside a kind 2 moment. Otherwise it is dropped and no moment is
            // created.
            if (was != null && was.kind() == 2) {
                MOMENTS.put(player.getId(),
                        new Moment(was.kind(), was.start(), was.ticks(), was.at(), was.struck() + 1, now));
            }
            return;
        }
        // Backdating the start by into lets a player who sees the moment late join it at the right
        // age. struckAt starts at -100 until the first beat.
        Moment moment = new Moment(p.moment(), now - p.into(), p.ticks(),
                new Vec3(p.x(), p.y(), p.z()), 0, -100);
        Moment was = MOMENTS.put(player.getId(), moment);
        SoundManager sounds = mc.getSoundManager();
        switch (p.moment()) {
            case 1 -> {
                // Start the held note unless one is already running for this moment kind.
                if (was == null || was.kind() != 1) sounds.play(new NoteLoop(player));
            }
            case 2 -> {
                // Only the local player hears the inside hum.
                if (player == mc.player && (inside == null || inside.isStopped())) {
                    inside = new InsideLoop();
                    sounds.play(inside);
                }
            }
            // One cry for the whole fall.
            case 5 -> sounds.play(new ShriekLoop(player));
            default -> {
            }
        }
    }

    /** The live moment on an entity, expired ones pruned on read. */
    @Nullable
    public static Moment of(Player player) {
        Moment moment = MOMENTS.get(player.getId());
        if (moment == null) return null;
        // Uses the player's own level clock, so expiry needs no tick of its own.
        if (!moment.on(player.level().getGameTime())) {
            MOMENTS.remove(player.getId());
            return null;
        }
        return moment;
    }

    public static boolean in(Player player, byte kind) {
        Moment moment = of(player);
        return moment != null && moment.kind() == kind;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Eases and ticks freeze while paused, so the film holds its thickness.
        if (mc.isPaused()) return;
        ticks++;
        // The film eases in faster than it fades out.
        LocalPlayer me = mc.player;
        Moment mine = me == null ? null : of(me);
        boolean bubbled = mine != null && mine.kind() == 2;
        // The previous values are kept so renderBubble can lerp between ticks.
        filmO = film;
        shudderO = shudder;
        // In at 0.20 per tick reaches full in 5 ticks. Out at 0.10 per tick takes 10.
        film = Mth.approach(film, bubbled ? 1F : 0F, bubbled ? 0.20F : 0.10F);
        // The flinch: jump on the beat, decay over the next ticks.
        int struck = bubbled ? mine.struck() : 0;
        if (struck > seenStruck) shudder = 1F;
        seenStruck = struck;
        // The decay also runs on the hit tick, so a hit first shows as 0.85 and is gone after
        // about 7 ticks.
        shudder = Math.max(0F, shudder - 0.15F);
    }

    public static void onLoggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        MOMENTS.clear();
        // The eases are zeroed so a fresh session opens with no film.
        filmO = shudder = shudderO = film = 0F;
        seenStruck = 0;
    }

    // ===== The muffle: the world goes far away for a bubbled player =====

    public static void muffle(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        LocalPlayer me = Minecraft.getInstance().player;
        // Tickable sounds are passed through untouched, which includes the note, shriek and hum
        // here.
        if (sound == null || sound instanceof TickableSoundInstance || me == null) return;
        if (!in(me, (byte) 2)) return;
        // Master, music, records and voice stay unmuffled.
        SoundSource source = sound.getSource();
        if (source == SoundSource.MASTER || source == SoundSource.MUSIC || source == SoundSource.RECORDS
                || source == SoundSource.VOICE) return;
        ResourceLocation id = sound.getLocation();
        // The whole welter family stays unmuffled.
        if (id.getNamespace().equals("binding") && id.getPath().startsWith("skykin.welter")) return;
        event.setSound(new Muffled(sound));
    }

    /** The bubble, drawn from the inside: a band around the screen edge that
     *  thickens with the film and flinches on every hit. */
    public static void renderBubble(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        float pt = delta.getGameTimeDeltaPartialTick(false);
        float f = Mth.lerp(pt, filmO, film);
        // Below this the band would be invisible, so nothing is drawn.
        if (f <= 0.003F) return;
        float sh = Mth.lerp(pt, shudderO, shudder);
        // Counted in client ticks at 20 per second, which drives the breathing waves.
        float seconds = (ticks + pt) / 20F;
        float h = g.guiHeight();
        RenderSystem.enableBlend();
        // The overlay draws over everything and writes no depth. Both settings are restored below.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        Rim.begin(g);
        // The whole band breathes and flinches outward on a hit.
        Rim.band((side, t) -> h * FILM_REACH * f * (1F + 0.25F * sh
                        + 0.08F * Mth.sin(seconds * 2.3F + (side + t) * 9F)
                        + 0.05F * Mth.sin(seconds * 1.1F - (side + t) * 5F)),
                s -> FILM,
                Math.min(0.9F, FILM_ALPHA * f * (1F + 0.3F * sh)),
                Rim.BODY);
        Rim.end(false);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    // ===== Sounds =====

    /** The note: one held tone for the whole moment, liveness in volume and a
     *  whisper of vibrato. */
    private static final class NoteLoop extends AbstractTickableSoundInstance {
        private final Player player;
        private float level;
        /** Smoothed semitone offset, so a change of voice never clicks. */
        private float semitones = Float.NaN;

        NoteLoop(Player player) {
            super(SkyKinSounds.CHANTER_NOTE.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.player = player;
            this.looping = true;
            this.delay = 0;
            // The loop starts near silent and canStartSilent keeps it from being dropped before
            // the level rises.
            this.volume = 0.001F;
            place();
        }

        private void place() {
            // The note sits a quarter block ahead of the body's facing, at head height.
            Vec3 ahead = Vec3.directionFromRotation(0, player.yBodyRot).scale(0.25);
            this.x = player.getX() + ahead.x;
            this.y = player.getY() + 1.7;
            this.z = player.getZ() + ahead.z;
        }

        @Override
        public void tick() {
            boolean plays = !player.isRemoved() && player.isAlive() && SkinMoments.in(player, (byte) 1);
            // It rises over 10 ticks and drops out in 2 once the moment ends or the player dies.
            level = plays ? Math.min(1F, level + 0.1F) : Math.max(0F, level - 0.5F);
            if (!plays && level <= 0F) {
                stop();
                return;
            }
            place();
            // The voice is seeded from the disguise stand-in's id when there is
            // one, otherwise the player's own; the offset is smoothed so a
            // change of voice glides through the held note.
            LivingEntity standIn = DisguiseRender.standIn(player);
            // Multiplying the id by 11 spreads the tune phase, so different players are not in
            // unison.
            float age = player.tickCount + (standIn != null ? standIn.getId() : player.getId()) * 11f;
            float want = ChanterModel.tune(age).semitones();
            // The first tick snaps to the wanted pitch. After that each tick closes 55% of the
            // gap.
            semitones = Float.isNaN(semitones) ? want : semitones + (want - semitones) * 0.55F;
            // 12 semitones doubles the pitch. The vibrato adds about ±0.4%.
            this.pitch = (float) Math.pow(2, semitones / 12.0) * (1F + 0.004F * Mth.sin(age * 0.9F));
            // The 0.001 floor keeps the instance audible to the engine between fades.
            this.volume = Math.max(0.001F, NOTE_VOLUME * level);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    /** The fall shriek: a one-shot cry that follows the player while the fall
     *  lasts, then fades out over three ticks. */
    private static final class ShriekLoop extends AbstractTickableSoundInstance {
        private final Player player;
        /** Ticks into the fade-out once the fall is over, -1 while held. */
        private int fading = -1;

        ShriekLoop(Player player) {
            super(SkyKinSounds.STARWRETCH_FALL.get(), SoundSource.PLAYERS,
                    SoundInstance.createUnseededRandom());
            this.player = player;
            this.looping = false;
            this.delay = 0;
            this.volume = 3F;
            // A mild, narrow varispeed off the entity's own randomness.
            this.pitch = 1.05F + player.getRandom().nextFloat() * 0.10F;
            this.x = player.getX();
            this.y = player.getY() + 0.9;
            this.z = player.getZ();
        }

        @Override
        public void tick() {
            // It cuts at once if the entity is gone, with no fade.
            if (player.isRemoved()) {
                stop();
                return;
            }
            if (fading < 0 && !SkinMoments.in(player, (byte) 5)) fading = 0;
            if (fading >= 0) {
                // The fade steps the volume 3 → 2 → 1 → 0 over three ticks, then stops. The
                // position stays frozen while it fades.
                volume = Math.max(0F, 3F * (1F - (++fading) / 3F));
                if (fading >= 3) stop();
                return;
            }
            x = player.getX();
            y = player.getY() + 0.9;
            z = player.getZ();
        }
    }

    /** The local player's inside hum: relative to the listener, without
     *  attenuation, eased in and out with the moment. */
    private static final class InsideLoop extends AbstractTickableSoundInstance {
        private float level;

        InsideLoop() {
            super(SkyKinSounds.WELTER_INSIDE.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.001F;
            // Relative with no attenuation, the hum sits on the listener wherever they move.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick() {
            LocalPlayer me = Minecraft.getInstance().player;
            boolean held = me != null && SkinMoments.in(me, (byte) 2);
            // It takes 4 ticks to reach full and 5 ticks to die out. The peak volume is 0.8.
            level = held ? Math.min(1F, level + 0.25F) : Math.max(0F, level - 0.2F);
            volume = Math.max(0.001F, 0.8F * level);
            if (!held && level <= 0F) stop();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    /** The far world: the same sound at a lower pitch and a fraction of its
     *  gain. */
    private record Muffled(SoundInstance inner) implements SoundInstance {
        @Override
        public ResourceLocation getLocation() {
            return inner.getLocation();
        }

        @Override
        @Nullable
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
            return inner.getVolume() * MUFFLED_VOLUME;
        }

        @Override
        public float getPitch() {
            return inner.getPitch() * MUFFLED_PITCH;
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
        public Attenuation getAttenuation() {
            return inner.getAttenuation();
        }

        @Override
        public boolean canStartSilent() {
            return inner.canStartSilent();
        }

        @Override
        public boolean canPlaySound() {
            return inner.canPlaySound();
        }
    }
}
