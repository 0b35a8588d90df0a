package com.pelnovex.binding.oldone.mother.client;

import com.pelnovex.binding.oldone.mother.MotherEntity;
import com.pelnovex.binding.oldone.mother.MotherSounds;
import com.pelnovex.binding.oldone.mother.StrugglePayload;
import com.pelnovex.binding.oldone.mother.WombCocoonEntity;
import com.pelnovex.binding.oldone.mother.WombRealm;
import com.pelnovex.binding.registry.ModDimensions;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side mother state and its sounds: the absorbed tallies (server-authored, client-held
 * for rendering), the fight flag with hysteresis, the fades, the hush and the struggle input.
 */
public final class MotherClient {
    private MotherClient() {}

    private static final RandomSource RANDOM = RandomSource.create();
    // Fight-mode hysteresis: you trigger it closer than you keep it (no flicker at the radius).
    private static final double IN = 48;
    private static final double OUT = 56;

    // Snapshot from the server syncs; reads fold to 0 once it goes stale.
    private static final Int2IntOpenHashMap ABSORBED = new Int2IntOpenHashMap();
    /**
     * Starting far in the past makes every read before the first sync count as stale and return 0.
     */
    private static long absorbedAt = -1000;
    private static float own, ownO; // own tally, interpolated for rendering

    private static @Nullable MotherEntity near;
    private static boolean inFight;
    private static boolean jumpWas;

    // fade kind 2 is a flash instead of darkness
    private static int fadeKind;
    /**
     * This starts at 1 and fade() keeps it at 1 or more, so the fade ratios never divide by zero.
     */
    private static int fadeTicks = 1;
    /**
     * -1 means no fade is running.
     */
    private static int fadeAge = -1;

    // hush ticks left, and the gain that follows them
    private static int hush;
    private static float hushGain = 1;

    // --- state setters ----------------------------------------------------------------------

    public static void absorb(List<Integer> ids, List<Integer> values) {
        // Each sync replaces the whole snapshot; an id left out drops to 0. With unequal lists,
        // the extra entries are ignored.
        ABSORBED.clear();
        for (int i = 0; i < Math.min(ids.size(), values.size()); i++) {
            ABSORBED.put(ids.get(i), values.get(i));
        }
        var level = Minecraft.getInstance().level;
        absorbedAt = level == null ? 0 : level.getGameTime();
    }

    public static void fade(int kind, int ticks) {
        fadeKind = kind;
        fadeTicks = Math.max(1, ticks);
        fadeAge = 0;
        // Kind 2 stops the fight music; the others play the ambient cue.
        var mc = Minecraft.getInstance();
        if (kind == 2) {
            mc.getSoundManager().stop(MotherSounds.MUSIC.get().getLocation(), SoundSource.MUSIC);
        } else {
            play(mc, MotherSounds.AMBIENT.get(), 1, 1.3f);
        }
    }

    public static void hush(int ticks) {
        // The longer hush wins; a shorter call never cuts one short.
        hush = Math.max(hush, ticks);
    }

    // --- read surface for renderers --------------------------------------------------------

    /** Client-held absorption tally (0 once the snapshot is older than 40 ticks). */
    public static int absorbed(int entityId) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.level.getGameTime() - absorbedAt > 40) return 0;
        return ABSORBED.getOrDefault(entityId, 0);
    }

    /** This client's own tally, smoothed for rendering. */
    public static float ownAbsorbed(float partialTick) {
        return Mth.lerp(partialTick, ownO, own);
    }

    public static @Nullable MotherEntity mother() {
        return near != null && !near.isRemoved() ? near : null;
    }

    public static float fadeDark(float partialTick) {
        if (fadeAge < 0) return 0;
        // t runs from 0 to just over 1 across the fade.
        float t = (fadeAge + partialTick) / fadeTicks;
        if (fadeKind == 2) return 0; // kind 2 flashes instead
        // The screen darkens over the first 45% and clears over the rest. Over 20 ticks, it is
        // darkest at tick 9.
        return t < 0.45f ? MotherEntity.ease(t / 0.45f)
                : 1f - MotherEntity.ease((t - 0.45f) / 0.55f);
    }

    public static int fadeKind() { return fadeKind; }

    /** Flash for fade kind 2: rises fast and falls with the fade. */
    public static float stillFlash(float partialTick) {
        if (fadeAge < 0 || fadeKind != 2) return 0;
        float t = (fadeAge + partialTick) / fadeTicks;
        // This reaches its peak at t = 0.125, then falls linearly to 0 at t = 1.
        return Math.max(0, 1 - t) * Math.min(1, t * 8f);
    }

    public static boolean hushed() {
        return hush > 0;
    }

    /** The fight theme while in the fight. */
    public static @Nullable SoundEvent music() {
        return inFight ? MotherSounds.MUSIC.get() : null;
    }

    // --- per-tick ---------------------------------------------------------------------------

    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var me = mc.player;

        // fades and hush count down regardless of dimension
        if (fadeAge >= 0 && ++fadeAge > fadeTicks) fadeAge = -1;
        // The count holds while paused, but the gain ramp in tickHush still moves.
        if (hush > 0 && !mc.isPaused()) hush--;
        tickHush();

        if (me == null || mc.level == null) {
            near = null;
            inFight = false;
            return;
        }

        ownO = own;
        // Moves at most 6 per tick toward the synced tally.
        own = Mth.approach(own, absorbed(me.getId()), 6f);

        boolean womb = mc.level.dimension() == WombRealm.WOMB;
        if (!womb) {
            near = null;
            inFight = false;
            // Zeroed outside the womb, so the next entry grows from 0 instead of easing down.
            own = 0;
            ownO = 0;
            return;
        }

        // nearest mother, refreshed every 10 ticks or when the current one is removed
        if (me.tickCount % 10 == 0 || near != null && near.isRemoved()) {
            near = null;
            double best = Double.MAX_VALUE;
            for (MotherEntity m : mc.level.getEntitiesOfClass(MotherEntity.class,
                    me.getBoundingBox().inflate(96), e -> !e.isRemoved())) {
                double d = m.distanceToSqr(me);
                if (d < best) {
                    best = d;
                    near = m;
                }
            }
        }

        MotherEntity m = mother();
        if (m == null) {
            inFight = false;
        } else {
            // Measured to the centre of the mother's centre block, not to the entity.
            double d = Math.sqrt(me.distanceToSqr(m.centreBlock().getX() + 0.5,
                    m.centreBlock().getY() + 0.5, m.centreBlock().getZ() + 0.5));
            // modes 1 and 2 count as the fight
            boolean on = m.mode() == 1 || m.mode() == 2;
            // Entering takes under 48 blocks; once in, the fight holds until past 56.
            inFight = on && !me.isSpectator() && (inFight ? d < OUT : d < IN);
            heartbeat(mc, m);
        }

        // struggle: jump while held in a cocoon
        boolean jump = me.input.jumping;
        // Edge-triggered: one packet per press, not per tick held.
        if (jump && !jumpWas && me.getVehicle() instanceof WombCocoonEntity) {
            PacketDistributor.sendToServer(StrugglePayload.INSTANCE);
        }
        jumpWas = jump;
    }

    private static void heartbeat(Minecraft mc, MotherEntity m) {
        if (!m.beatNow() || m.mode() == 3 || mc.isPaused()) return;
        // racing under the split
        float racing = m.split() ? 1f : (m.phase() - 1) * 0.25f;
        play(mc, MotherSounds.AMBIENT.get(), 0.7f + 0.3f * racing,
                0.95f + 0.15f * racing + RANDOM.nextFloat() * 0.04f);
    }

    /** An exact pitch, not the vanilla random jitter. */
    private static void play(Minecraft mc, SoundEvent sound, float volume, float pitch) {
        mc.getSoundManager().play(new SimpleSoundInstance(sound.getLocation(), SoundSource.HOSTILE,
                volume, pitch, RANDOM, false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }

    /**
     * In the viscera, wraps the atmosphere loop in a {@link HushedLoop} and drops the realm's
     * ambient sounds while hushed.
     */
    public static void onPlaySound(PlaySoundEvent event) {
        var sound = event.getSound();
        var mc = Minecraft.getInstance();
        if (sound == null || mc.level == null || mc.level.dimension() != ModDimensions.VISCERA) return;
        String path = sound.getLocation().getPath();
        if (!sound.getLocation().getNamespace().equals("binding")) return;
        // The HushedLoop check keeps an already wrapped loop from being wrapped again.
        if (path.equals("viscera.atmosphere.ambient") && !(sound instanceof HushedLoop)
                && sound instanceof TickableSoundInstance tickable) {
            event.setSound(new HushedLoop(tickable));
        } else if (hush > 0 && (path.startsWith("viscera.atmosphere.")
                || path.equals("viscera.flesh.heart_block")
                || path.equals("viscera.flesh.lung_block")
                || path.equals("viscera.flesh.bile_bubble")
                || path.equals("viscera.realm.mood"))) {
            // A null sound cancels playback.
            event.setSound(null);
        }
    }

    /** The fraction of the loop the hush still lets through: 1 passes it, 0 chokes it. Driven by
        {@link #hushGain} (the ramp), not {@link #hush} (the count). Read by {@link HushedLoop}. */
    static float hushLevel() {
        return hushGain;
    }

    private static void tickHush() {
        // drops fast while hushed, recovers slowly afterwards
        hushGain = hush > 0 ? Math.max(0, hushGain - 0.1f) : Math.min(1, hushGain + 0.012f);
    }
}
