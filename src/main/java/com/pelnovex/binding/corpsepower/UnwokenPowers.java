/*
 * Runs the Unwoken corpse's three powers, each as timed states handed to PowerState. The needle
 * plays a tell and, START_TELL ticks later, launches the player into a charge that hurts and
 * deepens drowsiness in whoever it meets. The raise slows the aimed target and draws a ring at its
 * starting spot; after the wind-up it lifts the target if the target is still alive, on the same
 * level, in sight and inside the ring, and otherwise it fizzles. Damage from any entity breaks the
 * ring. The toll swings for TOLL_SWING ticks, then puts drowsy foes to sleep, makes the rest
 * drowsy and wakes nearby unwoken.
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.unwoken.UnwokenEntity;
import com.pelnovex.binding.unwoken.UnwokenMagic;
import com.pelnovex.binding.unwoken.UnwokenSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Powers of the Unwoken corpse: the needle lunge, the raise and the toll.
 */
final class UnwokenPowers {

    private UnwokenPowers() {
    }

    private static final DustParticleOptions PALE = new DustParticleOptions(UnwokenMagic.PALE, 1.0F);

    // --- Needle: a short tell, then a lunge ---

    private static final int START_TELL = 4;
    private static final int START_LUNGE = 14;
    private static final float START_DAMAGE = 6.0F;

    static Power.Result start(ServerPlayer player, CorpseData corpse) {
        // Pitch falls between 0.95 and 1.15.
        player.level().playSound(null, player, UnwokenSounds.START.get(), SoundSource.PLAYERS,
                1.3F, 0.95F + player.getRandom().nextFloat() * 0.2F);
        SkinMoment.show(player, (byte) 7, 58);
        PowerState.start(player, Lasting.after(START_TELL, UnwokenPowers::lunge));
        return Power.Result.done();
    }

    /** Leaps forward; the one struck is hurt and made drowsier. */
    private static void lunge(ServerPlayer player) {
        Vec3 look = player.getViewVector(1.0F);
        // Launches along the flat look with an upward push of 0.28, plus 0.3 times any upward
        // look. Looking 30 degrees up gives look.y 0.5, so the push is 0.43; looking down adds
        // nothing.
        Fx.launch(player, Aim.flatLook(player).scale(1.0).add(0, 0.28 + Math.max(0, look.y) * 0.3, 0));
        PowerState.start(player, new Lasting.Charge(START_LUNGE, 1, false, 0.7, (p, victim) -> {
            ServerLevel level = p.serverLevel();
            // Drowsiness deepens only when the hurt call reports damage was dealt, so a victim
            // that takes no damage stays as drowsy as it was.
            if (victim.hurt(p.damageSources().mobAttack(p), START_DAMAGE)) {
                Drowsy.deepen(victim, 120, 0);
            }
            level.playSound(null, victim.getX(), victim.getY(0.6), victim.getZ(), UnwokenSounds.NEEDLE.get(),
                    SoundSource.PLAYERS, 1.0F, 0.9F + level.random.nextFloat() * 0.25F);
            level.sendParticles(PALE, victim.getX(), victim.getY(0.6), victim.getZ(), 8, 0.2, 0.25, 0.2, 0);
        }) {
            @Override
            void trail(ServerPlayer p) {
                p.serverLevel().sendParticles(PALE, p.getX(), p.getY() + 1, p.getZ(), 2, 0.25, 0.4, 0.25, 0);
            }
        });
    }

    // --- Raise: a ring gathers under the target, then lifts it ---

    private static final double RAISE_RANGE = 16.0;
    /**
     * Wind-up 12 ticks, rise 14, hang 22.
     */
    private static final int RAISE_WINDUP = 12;
    private static final int RISE_TICKS = 14;
    private static final int HANG_TICKS = 22;

    static Power.Result raise(ServerPlayer player, CorpseData corpse) {
        LivingEntity target = Aim.target(player, RAISE_RANGE);
        if (target == null) {
            return Power.Result.fail("no_target");
        }
        if (Aim.tooGreat(target)) {
            return Power.Result.fail("too_heavy");
        }
        player.level().playSound(null, player, UnwokenSounds.RAISE.get(), SoundSource.PLAYERS, 1.5F, 1.0F);
        // the target is held slow while the ring gathers
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, RISE_TICKS, 3, false, false, true),
                player);
        PowerState.start(player, new Lantern(target));
        SkinMoment.show(player, (byte) 8, RAISE_WINDUP);
        return Power.Result.lasting(RAISE_WINDUP);
    }

    /** The raise wind-up: the ring gathers, and being struck by anyone breaks it. */
    private static final class Lantern extends Lasting {
        private final LivingEntity target;
        private final Vec3 ring;
        private boolean struck;

        Lantern(LivingEntity target) {
            // One tick longer than the wind-up, leaving a tick where age reaches RAISE_WINDUP and
            // the outcome is decided.
            super(RAISE_WINDUP + 1);
            this.target = target;
            // The ring stays where the target stood at the cast; a target that walks out of it
            // fails the inRing check.
            ring = target.position();
        }

        @Override
        boolean tick(ServerPlayer player) {
            ServerLevel level = player.serverLevel();
            // Checked before the wind-up, so a blow on any tick, the last included, still fizzles
            // the raise.
            if (struck) {
                fizzle(player, level);
                return false;
            }
            if (age < RAISE_WINDUP) {
                // k grows from 0 toward 11/12 as the ring gathers.
                ring(level, ring, age / (float) RAISE_WINDUP);
                return true;
            }
            if (target.isAlive() && target.level() == level && player.hasLineOfSight(target)
                    && UnwokenMagic.inRing(target, ring)) {
                lift(player, level, target);
            } else {
                fizzle(player, level);
            }
            return false;
        }

        @Override
        void hurt(ServerPlayer player, LivingIncomingDamageEvent event) {
            // Only damage with a causing or direct entity breaks the ring; falls, fire and similar
            // damage leave it whole.
            if (event.getSource().getEntity() != null || event.getSource().getDirectEntity() != null) {
                struck = true; // damage from an entity breaks the ring
            }
        }

        @Override
        void end(ServerPlayer player) {
            // Like the toll, this state calls Cooldowns.stopActive when it ends.
            Cooldowns.stopActive(player);
        }
    }

    private static void ring(ServerLevel level, Vec3 at, float k) {
        // 18 dust points on a 1.6-block circle that turns 0.06 radians per game tick. Dust size
        // grows from 0.7 to 1.3 with k; at k 0.5 it is 1.0.
        int points = 18;
        DustParticleOptions dust = new DustParticleOptions(UnwokenMagic.PALE, 0.7F + 0.6F * k);
        double spin = level.getGameTime() * 0.06;
        for (int i = 0; i < points; i++) {
            double a = spin + i * Math.PI * 2 / points;
            level.sendParticles(dust, at.x + Math.sin(a) * 1.6, at.y + 0.08, at.z - Math.cos(a) * 1.6, 1, 0, 0, 0, 0);
        }
        // Past 40% of the wind-up, each tick has chance k of an end-rod spark somewhere inside the
        // disc. A count of 0 makes the offsets a direction, so it drifts straight up at speed
        // 0.06.
        if (k > 0.4F && level.random.nextFloat() < k) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double r = level.random.nextDouble() * 1.6;
            level.sendParticles(ParticleTypes.END_ROD, at.x + Math.sin(a) * r, at.y + 0.1, at.z - Math.cos(a) * r,
                    0, 0, 1, 0, 0.06);
        }
    }

    /**
     * The lift: a long gentle levitation for the rise and hang, with a short strong one on top
     * for the first burst upward.
     */
    private static void lift(ServerPlayer player, ServerLevel level, LivingEntity target) {
        target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, RISE_TICKS + HANG_TICKS, 0, false, false, true),
                player);
        target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, RISE_TICKS, 9, false, false, true), player);
        level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + 0.1, target.getZ(),
                24, 0.5, 0.1, 0.5, 0.12);
        // The 0.96 spread keeps the dust inside the 1.6 ring radius.
        level.sendParticles(new DustParticleOptions(UnwokenMagic.PALE, 1.4F), target.getX(), target.getY() + 0.1,
                target.getZ(), 20, 0.96, 0.05, 0.96, 0);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.BREEZE_JUMP,
                SoundSource.PLAYERS, 1.2F, 0.7F);
        // A raised player sees the line in the action bar rather than in chat.
        if (target instanceof ServerPlayer victim) {
            victim.displayClientMessage(Component.translatable("message.binding.unwoken.raised")
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    private static void fizzle(ServerPlayer player, ServerLevel level) {
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CANDLE_EXTINGUISH,
                SoundSource.PLAYERS, 1.0F, 0.7F);
        Fx.notify(player, PowerSounds.FIZZLE.get(), 0.6F, 1.0F);
        Fx.tell(player, "power.binding.fail.ring_out");
        SkinMoment.end(player);
    }

    // --- Toll: the bell swings, then strikes ---

    private static final int TOLL_SWING = 30;
    /**
     * The strike reaches foes within 10 blocks, while the waking reaches 32.
     */
    private static final double TOLL_RANGE = 10.0;
    private static final double TOLL_WAKES = 32.0;
    private static final int TOLL_SLEEP = 60;

    static Power.Result toll(ServerPlayer player, CorpseData corpse) {
        player.level().playSound(null, player, UnwokenSounds.TOLL.get(), SoundSource.PLAYERS, 2.5F, 1.0F);
        SkinMoment.show(player, (byte) 9, TOLL_SWING);
        PowerState.start(player, new Lasting(TOLL_SWING + 1) {
            @Override
            boolean tick(ServerPlayer p) {
                // The bell strikes on the tick where age reaches TOLL_SWING; the extra tick of
                // life leaves room for it.
                if (age < TOLL_SWING) {
                    return true;
                }
                strike(p);
                return false;
            }

            @Override
            void end(ServerPlayer p) {
                Cooldowns.stopActive(p);
            }
        });
        return Power.Result.lasting(TOLL_SWING);
    }

    /** Drowsy foes in range fall asleep, the rest grow drowsy; nearby unwoken are woken. */
    private static void strike(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position().add(0, 1.2, 0);
        for (LivingEntity heard : Aim.around(player, TOLL_RANGE)) {
            // Skips anyone not hostile to the player, out of the player's sight, or unable to grow
            // drowsy.
            if (!Aim.hostile(player, heard) || !player.hasLineOfSight(heard) || !Drowsy.canDrowse(heard)) {
                continue;
            }
            // A foe already drowsy sleeps for 60 ticks; the others only get drowsyTwo, so it takes
            // two tolls to put a fresh foe to sleep.
            if (Drowsy.depth(heard) > 0) {
                Drowsy.sleep(heard, TOLL_SLEEP);
            } else {
                UnwokenMagic.drowsyTwo(heard);
            }
            if (heard instanceof ServerPlayer victim) {
                victim.displayClientMessage(Component.translatable("message.binding.unwoken.tolled")
                                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
        }
        // Unwoken are woken over a wider radius than the toll's own effect.
        UnwokenEntity.wakeAround(level, player.position(), TOLL_WAKES, null, false);
        UnwokenMagic.wave(level, at, TOLL_RANGE, 1.2F);
        level.sendParticles(ParticleTypes.END_ROD, at.x, player.getY() + 2.6, at.z, 8, 0.4, 0.2, 0.4, 0.05);
    }
}
