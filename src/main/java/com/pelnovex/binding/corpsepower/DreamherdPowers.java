/*
 * Drives a three-verse lullaby power. lullaby halves the caster's movement speed, plays the song
 * and hands a Song to PowerState. Song overrides the tick, hit, hurt and end hooks, and counts
 * verses from its inherited age. At each verse's peak tick it rings the caster with motes, deepens
 * drowsiness in hostile hearers and settles idle nearby Unwoken. A hit dealt by the caster, or
 * damage traced to an entity, sets a flag that makes the next tick play a choke sound and return
 * false. end undoes the speed change.
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.unwoken.UnwokenEntity;
import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdEntity;
import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdSounds;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

final class DreamherdPowers {

    private DreamherdPowers() {}

    // The song is sung verse after verse; each verse takes hold once, at its peak.
    private static final int VERSE = 30;
    /** Tick within each verse at which the song takes hold. */
    private static final int PEAK = 22;
    /**
     * Verses are counted from 0 and only verses 0 to 2 sing, so with 30-tick verses the song acts
     * only during its first 90 ticks.
     */
    private static final int VERSES = 3;
    /**
     * Six ticks longer than three verses: ages 91 to 96 give verse 3, which tick lets pass without
     * effect.
     */
    private static final int SONG_TICKS = 96;
    /**
     * Used both as the radius of the mote ring and as the range for finding hearers, so the ring
     * marks the reach.
     */
    private static final double REACH = 10.0;
    /**
     * Half-size of the box, centred on the caster's block, that is searched for Unwoken to settle;
     * it is wider than REACH.
     */
    private static final double LULLS_UNWOKEN = 16.0;

    private static final ResourceLocation SINGING =
            ResourceLocation.fromNamespaceAndPath("binding", "worn_singing");
    /**
     * With ADD_MULTIPLIED_TOTAL the final speed is multiplied by 1 + SHUFFLE, so a speed of 0.1
     * becomes 0.05 while singing.
     */
    private static final double SHUFFLE = -0.5;

    static Power.Result lullaby(ServerPlayer player, CorpseData corpse) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // The modifier is transient and keyed by SINGING, so a repeat cast updates the one
            // modifier rather than stacking a second; Song.end removes it.
            speed.addOrUpdateTransientModifier(new AttributeModifier(SINGING, SHUFFLE,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        player.level().playSound(null, player, DreamherdSounds.SONG.get(), SoundSource.PLAYERS, 2.0F, 1.1F);
        PowerState.start(player, new Song());
        SkinMoment.show(player, (byte) 10, SONG_TICKS);
        return Power.Result.lasting(SONG_TICKS);
    }

    private static final class Song extends Lasting {
        /**
         * Set by hit or hurt between ticks and checked first in tick, so the song stops before it
         * can sing again.
         */
        private boolean broken;

        Song() {
            super(SONG_TICKS);
        }

        @Override
        boolean tick(ServerPlayer player) {
            if (broken) {
                player.level().playSound(null, player, DreamherdSounds.CHOKE.get(), SoundSource.PLAYERS, 1.2F, 1.2F);
                return false;
            }
            // Example: age 53 gives into 22 and verse 1, the second verse's peak; age 31 gives
            // into 0 in verse 1, which plays the verse sound.
            int into = (age - 1) % VERSE;
            int verse = (age - 1) / VERSE;
            if (verse >= VERSES) {
                return true;
            }
            if (into == 0) {
                player.level().playSound(null, player, DreamherdSounds.VERSE.get(), SoundSource.PLAYERS, 2.0F, 1.15F);
            }
            if (into == PEAK) {
                sing(player, verse);
            }
            // Motes rise above the head on verse ticks 0, 8, 16 and 24.
            if (into % 8 == 0) {
                player.serverLevel().sendParticles(DreamherdEntity.SONG_MOTE, player.getX(), player.getY() + 2.2,
                        player.getZ(), 2, 0.3, 0.2, 0.3, 0.0);
            }
            return true;
        }

        private void sing(ServerPlayer player, int verse) {
            ServerLevel level = player.serverLevel();
            for (int i = 0; i < 40; i++) {
                double a = i * Math.PI * 2.0 / 40.0;
                level.sendParticles(DreamherdEntity.SONG_MOTE, player.getX() + Math.sin(a) * REACH, player.getY() + 0.2,
                        player.getZ() + Math.cos(a) * REACH, 1, 0.05, 0.02, 0.05, 0.0);
            }
            // Hostile hearers in reach grow drowsier; the last verse is firmer.
            for (LivingEntity hearer : Aim.around(player, REACH)) {
                if (!Aim.hostile(player, hearer) || Aim.tooGreat(hearer) || !Drowsy.canDrowse(hearer)) {
                    continue;
                }
                // Only the final verse, index 2, passes 60 as the second amount; earlier verses
                // pass 0.
                Drowsy.deepen(hearer, 200, verse == VERSES - 1 ? 60 : 0);
                if (hearer instanceof ServerPlayer victim) {
                    victim.displayClientMessage(Component.translatable("message.binding.dreamherd.sung")
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                }
            }
            // Awake Unwoken nearby without a living target settle down.
            List<UnwokenEntity> near = level.getEntitiesOfClass(UnwokenEntity.class,
                    new AABB(player.blockPosition()).inflate(LULLS_UNWOKEN),
                    u -> u.isAwake() && (u.getTarget() == null || !u.getTarget().isAlive()));
            // The filter above leaves alone any Unwoken with a living target, so the song cannot
            // calm one that is already fighting.
            for (UnwokenEntity u : near) {
                u.settle();
            }
        }

        @Override
        void hit(ServerPlayer player, LivingEntity victim, LivingIncomingDamageEvent event) {
            broken = true;
        }

        @Override
        void hurt(ServerPlayer player, LivingIncomingDamageEvent event) {
            // Only damage traced to an entity breaks the song; falls, fire and other sourceless
            // harm do not.
            if (event.getSource().getEntity() != null || event.getSource().getDirectEntity() != null) {
                broken = true;
            }
        }

        /**
         * Undoes what lullaby set up; without removing SINGING, the halved speed would outlast the
         * song.
         */
        @Override
        void end(ServerPlayer player) {
            AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                speed.removeModifier(SINGING);
            }
            SkinMoment.end(player);
            Cooldowns.stopActive(player);
        }
    }
}
