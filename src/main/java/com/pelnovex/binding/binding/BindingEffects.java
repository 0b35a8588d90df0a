/*
 * Gives a player a binding on the server along with its sounds, particles and action-bar message.
 * A curse first goes to HexWardItem.turnAside and stops there with false if the ward takes it.
 * Otherwise the aura in the binding's color plays, and the Flesh and Crown tiers add their own
 * sound and particles. After that, curses are recorded through Curses and PuppetCurses, while
 * blessings put their effects on the player directly. Both branches name the binding at the level
 * that took hold.
 */
package com.pelnovex.binding.binding;

import com.pelnovex.binding.binding.crown.CrownSounds;
import com.pelnovex.binding.item.HexWardItem;
import com.pelnovex.binding.item.SeersGogglesItem;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.voodoo.PuppetCurses;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3f;

public class BindingEffects {
    // Colors of the ring drawn over the head for a Crowned binding.
    private static final Vector3f[] CROWN_RING = {
            new Vector3f(1.0f, 0.86f, 0.45f),
            new Vector3f(0.37f, 0.88f, 0.69f),
            new Vector3f(0.94f, 0.29f, 0.37f)};

    /**
     * Applies the binding at level 1, unless a Hex Ward turns a curse aside.
     *
     * @return whether the binding took hold
     */
    public static boolean apply(ServerPlayer player, Binding binding) {
        return apply(player, binding, 1);
    }

    /**
     * Applies the binding at the given level, unless a Hex Ward turns a curse aside.
     *
     * @return whether the binding took hold
     */
    public static boolean apply(ServerPlayer player, Binding binding, int level) {
        // Only curses check the ward, so blessings always take hold. Returning before any effect
        // means a warded player sees and hears nothing from this method.
        if (binding.curse() && HexWardItem.turnAside(player, binding)) return false;

        ServerLevel serverLevel = player.serverLevel();
        int rgb = binding.color();
        // Unpacks 0xRRGGBB into floats from 0 to 1. For example, 0xFF8000 becomes (1.0, about 0.5,
        // 0.0), drawn at size 1.4.
        DustParticleOptions aura = new DustParticleOptions(
                new Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                        (rgb & 0xFF) / 255f),
                1.4f);
        // Forty particles at chest height, spread 0.45/0.7/0.45 with no speed.
        serverLevel.sendParticles(aura,
                player.getX(), player.getY() + 1, player.getZ(), 40, 0.45, 0.7, 0.45, 0);
        if (binding.flesh()) {
            // The Flesh shows itself: a fleshly squelch and a flash of blood.
            serverLevel.playSound(null, player.blockPosition(), ModSounds.HARVEST_SQUELCH.get(),
                    SoundSource.PLAYERS, 1f, binding.curse() ? 0.6f : 0.9f);
            serverLevel.sendParticles(ModParticles.BLOOD.get(),
                    player.getX(), player.getY() + 1, player.getZ(), 16, 0.3, 0.5, 0.3, 0.1);
        }

        if (binding.crowned()) {
            // And the Crown shows itself: a bell, and a ring of colored dust over the head.
            serverLevel.playSound(null, player.blockPosition(), CrownSounds.BIND.get(),
                    SoundSource.PLAYERS, 0.8f, binding.curse() ? 0.75f : 1.1f);

            // Eighteen points 20 degrees apart on a circle of radius 0.55, 0.35 above the top of
            // the bounding box. Each point is sent as one particle with no spread, so the ring
            // keeps its shape.
            for (int i = 0; i < 18; i++) {
                double ring = i * Math.PI * 2 / 18;
                Vector3f color = CROWN_RING[i % CROWN_RING.length];
                serverLevel.sendParticles(new DustParticleOptions(color, 1.0f),
                        player.getX() + Math.cos(ring) * 0.55,
                        player.getY() + player.getBbHeight() + 0.35,
                        player.getZ() + Math.sin(ring) * 0.55,
                        1, 0, 0, 0, 0);
            }
        }

        if (binding.curse()) {
            // Curses stores the curse, and the level is then read back from Curses. The message
            // names the level Curses reports, not necessarily the one requested.
            Curses.add(player, binding, level);
            PuppetCurses.forget(player, binding);
            level = Curses.level(player, binding);
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 0.6f, 0.6f);
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 0.5f, 0.5f);
            serverLevel.sendParticles(ParticleTypes.SMOKE,
                    player.getX(), player.getY() + 1, player.getZ(), 30, 0.3, 0.5, 0.3, 0.02);
            serverLevel.sendParticles(ParticleTypes.SCULK_SOUL,
                    player.getX(), player.getY() + 1, player.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
            // When SeersGogglesItem.canSee is false, the message says only that the player is
            // cursed, without naming the binding.
            Component name = SeersGogglesItem.canSee(player)
                    ? Component.translatable("message.binding.cursed",
                            binding.name(level).withStyle(ChatFormatting.DARK_RED))
                    : Component.translatable("message.binding.cursed_unknown");
            // The true flag shows the message above the hotbar instead of in chat.
            player.displayClientMessage(name.copy().withStyle(ChatFormatting.RED), true);
        } else {
            // Blessings go straight to Binding.apply, which clamps the level itself.
            binding.apply(player, level);
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8f, 1.4f);
            serverLevel.sendParticles(ParticleTypes.WITCH,
                    player.getX(), player.getY() + 1, player.getZ(), 25, 0.4, 0.6, 0.4, 0.1);
            player.displayClientMessage(Component.translatable("message.binding.blessed",
                    binding.name(level).withStyle(ChatFormatting.GOLD)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        // Reached for every blessing and for every curse the ward did not turn aside.
        return true;
    }
}
