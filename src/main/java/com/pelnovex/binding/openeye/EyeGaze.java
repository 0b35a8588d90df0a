package com.pelnovex.binding.openeye;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.registry.ModEffects;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * The gaze mechanic. While the night is awake, a randomly chosen player
 * standing outside is "looked upon": as long as they stay under the open
 * sky, a renewing effect marks and highlights them. Taking shelter lets
 * the mark lapse; holding out until the gaze ends counts as staring it down.
 */
final class EyeGaze {

    /** Ticks the eye holds a stare before looking away (~25s). */
    static final int LENGTH = 500;
    /** Duration of the renewing stare effects, re-applied every ten ticks while a gaze holds. */
    static final int HOLD = 30;
    /** Rest between stares. */
    private static final int REST = 1_200;
    private static final int REST_MORE = 1_200;

    private EyeGaze() {}

    static void tick(ServerLevel level, EyeNight n, long now) {
        if (n.gazeOn != null) {
            // While a gaze is on it keeps running here even if the night is no longer awake.
            // Checking every ten ticks with a 30-tick effect keeps the mark unbroken, and the end
            // is seen at the first multiple of ten at or past gazeUntil, up to nine ticks late.
            if (now % 10 == 0) hold(level, n, now);
            return;
        }
        if (!n.awake(now) || now < n.nextGazeAt) return;
        if (level.getDifficulty() == Difficulty.PEACEFUL) return;
        ServerPlayer chosen = choose(level, n);
        if (chosen == null) {
            // Nobody eligible is outside, so look again in 200 ticks (10s) rather than waiting a
            // full rest.
            n.nextGazeAt = now + 200;
            return;
        }
        start(level, n, chosen, now);
    }

    @Nullable
    private static ServerPlayer choose(ServerLevel level, EyeNight n) {
        List<ServerPlayer> can = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (eligible(p) && EyeTears.outside(level, p)) can.add(p);
        }
        if (can.isEmpty()) return null;
        // The last target is skipped only when someone else can be chosen, so a lone player can be
        // gazed at again and again.
        if (can.size() > 1 && n.lastGazed != null) {
            can.removeIf(p -> p.getUUID().equals(n.lastGazed));
        }
        return can.get(level.random.nextInt(can.size()));
    }

    static boolean eligible(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !p.isCreative();
    }

    static void start(ServerLevel level, EyeNight n, ServerPlayer player, long now) {
        n.gazeOn = player.getUUID();
        n.lastGazed = player.getUUID();
        n.gazeStart = now;
        n.gazeUntil = now + LENGTH;
        n.gazeHeld = true;           // the eye has chosen
        n.setDirty();
        n.sync(level);

        EyeNight.hear(player, OpenEyeSounds.GAZE.get(), 1.0F, 1.0F);
        player.displayClientMessage(Component.translatable("message.binding.open_eye.gaze")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        // Apply the mark now instead of waiting up to ten ticks for the next check.
        hold(level, n, now);
    }

    private static void hold(ServerLevel level, EyeNight n, long now) {
        ServerPlayer player = n.gazeOn == null ? null
                : level.getServer().getPlayerList().getPlayer(n.gazeOn);
        // Logging out, changing dimension, dying or leaving survival ends the gaze early, which
        // never counts as staring it down.
        if (player == null || player.level() != level || !eligible(player)) {
            stop(level, n, false);
            return;
        }
        if (now >= n.gazeUntil) {
            stop(level, n, true);
            return;
        }
        if (underSky(player)) {
            // The mark is only applied outside peaceful difficulty.
            if (level.getDifficulty() != Difficulty.PEACEFUL) {
                player.addEffect(new MobEffectInstance(
                        ModEffects.MARKED, HOLD, 0, false, false, true));
                // The gaze also lets them be found.
                player.addEffect(new MobEffectInstance(
                        MobEffects.GLOWING, HOLD, 0, false, false, true));
            }
        } else {
            // Sheltered from the sky: the gaze no longer holds them.
            if (n.gazeHeld) {
                // Once cleared, this stays false for the rest of the gaze, so a single moment of
                // shelter forfeits the stared-down trigger.
                n.gazeHeld = false;
                n.setDirty();
            }
            lapse(player);
        }
    }

    /** Ends the current gaze; {@code looksAway} means it ran its full length. */
    static void stop(ServerLevel level, EyeNight n, boolean looksAway) {
        // A second call for the same gaze does nothing.
        if (n.gazeOn == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(n.gazeOn);
        if (player != null) {
            lapse(player);
            if (looksAway && player.level() == level && player.isAlive()) {
                player.displayClientMessage(Component.translatable(
                                "message.binding.open_eye.gaze_away")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                if (n.gazeHeld && level.getDifficulty() != Difficulty.PEACEFUL) {
                    ModTriggers.fire(player, "open_eye_stared_down");
                }
            }
        }
        n.gazeOn = null;
        // Example: 1,200 + nextInt(1,200) puts the next gaze 1,200 to 2,399 ticks away.
        n.nextGazeAt = level.getGameTime() + REST + level.random.nextInt(REST_MORE);
        n.setDirty();
        n.sync(level);
    }

    /** Whether the sky can be seen from the player's eye position. */
    static boolean underSky(ServerPlayer p) {
        return p.level().canSeeSky(BlockPos.containing(
                p.getX(), p.getEyeY(), p.getZ()));
    }

    /** Removes the short-lived gaze effects, leaving longer ones from other sources. */
    private static void lapse(ServerPlayer player) {
        drop(player, ModEffects.MARKED);
        drop(player, MobEffects.GLOWING);
    }

    private static void drop(ServerPlayer player, Holder<MobEffect> effect) {
        MobEffectInstance inst = player.getEffect(effect);
        // Gaze effects never last more than HOLD ticks, so one with more time left, or an infinite
        // one, came from elsewhere and is kept.
        if (inst != null && !inst.isInfiniteDuration() && inst.getDuration() <= HOLD) {
            player.removeEffect(effect);
        }
    }
}
