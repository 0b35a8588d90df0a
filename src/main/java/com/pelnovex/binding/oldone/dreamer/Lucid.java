/*
 * Starts and reports a lucid spell that keeps Loudness from counting noise. Begin stamps the ear's
 * lucid deadline through Loudness.makeLucid, then sends a message, plays a sound and fires an
 * advancement trigger. The spell ends on its own once game time passes that deadline, and shimmer
 * draws motes only while is() still holds.
 */
package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.advancement.ModTriggers;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3f;

/**
 * A lucid spell silences the ear for twenty seconds, with a shimmer around
 * the player while it lasts.
 */
public final class Lucid {

    private Lucid() {}

    /**
     * 400 ticks at twenty ticks a second gives the twenty seconds.
     */
    public static final int TICKS = 400;

    private static final DustParticleOptions SHIMMER = new DustParticleOptions(new Vector3f(0.86F, 1F, 0.9F), 0.7F);

    public static void begin(ServerPlayer player) {
        Loudness.makeLucid(player, TICKS);
        player.displayClientMessage(WayBack.say("message.binding.dreamer.lucid"), true);
        player.serverLevel().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                DreamerSounds.LUCID.get(), SoundSource.PLAYERS, 1.5F, 1.0F);
        ModTriggers.fire(player, "dreamer_lucid");
    }

    public static boolean is(ServerPlayer player) {
        return Loudness.lucid(player);
    }

    /** While lucid, motes spiral up around the player. */
    static void shimmer(ServerPlayer player) {
        if (player.tickCount % 2 != 0 || !is(player)) return;
        var level = player.serverLevel();
        // Two motes opposite each other circle at radius 0.55 and climb through a 1.8-block loop.
        // At tick 10 the angle is 3.5, and they sit 0.9 and 1.8 above the feet.
        double angle = player.tickCount * 0.35;
        for (int i = 0; i < 2; i++) {
            double a = angle + i * Math.PI;
            level.sendParticles(SHIMMER, player.getX() + Math.cos(a) * 0.55,
                    player.getY() + 0.2 + (player.tickCount * 0.07 + i * 0.9) % 1.8,
                    player.getZ() + Math.sin(a) * 0.55, 1, 0.05, 0.05, 0.05, 0);
        }
    }
}
