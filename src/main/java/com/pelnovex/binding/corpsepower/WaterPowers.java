/*
 * Seven water-creature powers, each a static method that takes the player and the worn corpse's
 * data and returns a Power.Result. ink, puff, shell, playDead and laser start a Lasting through
 * PowerState.start, and its overridden hooks (tick, hit, hides, steadies, end) shape what happens
 * during the window. grace relies on its potion effects alone, and dart returns done at once. ink
 * and playDead share lose to make mobs drop the player. laser's Beam charges for LASER_CHARGE
 * ticks, checks the target on every tick, and strikes once at the end.
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/** The sea powers: ink, puff, shell, play dead, grace, dart and laser. */
final class WaterPowers {
    private WaterPowers() {}

    /** Shoot an ink cloud, hide, speed up, and untarget the crowd. */
    private static final int INK_HIDE = 80;

    /**
     * A glow squid corpse switches to glow ink particles and the glow squirt sound, and adds night
     * vision; every other corpse type gets the plain squid versions.
     */
    static Power.Result ink(ServerPlayer p, CorpseData c) {
        boolean glow = c.type() == EntityType.GLOW_SQUID;
        ServerLevel level = p.serverLevel();
        Fx.play(p, glow ? SoundEvents.GLOW_SQUID_SQUIRT : SoundEvents.SQUID_SQUIRT, 1.2f, Fx.pitch(level.random, 1f));

        // A cloud of ink bursting out from the player.
        Vec3 mid = Fx.middle(p);
        // With a particle count of 0, sendParticles reads the three offsets as a direction and the
        // last value as a speed. Each of the 50 particles therefore flies out along its own random
        // unit vector at 0.12 to 0.32.
        for (int i = 0; i < 50; i++) {
            // Scaling the vertical Gaussian by 0.6 before normalizing flattens the spray into a
            // lower, wider cloud.
            Vec3 dir = new Vec3(level.random.nextGaussian(), level.random.nextGaussian() * 0.6,
                    level.random.nextGaussian()).normalize();
            level.sendParticles(glow ? ParticleTypes.GLOW_SQUID_INK : ParticleTypes.SQUID_INK,
                    mid.x, mid.y, mid.z, 0, dir.x, dir.y, dir.z, 0.12 + level.random.nextDouble() * 0.2);
        }

        // Blind players close by, and untarget any mob that had you.
        for (LivingEntity e : Aim.around(p, 6.0)) {
            // Only players are blinded, for 100 ticks; mobs in the 6-block circle are handled by
            // the targeting check below instead.
            if (e instanceof Player) {
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0), p);
            }
            if (e instanceof Mob mob && mob.getTarget() == p) {
                lose(mob);
            }
        }
        // Then a wider sweep of every mob that had you.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(16.0),
                m -> m.getTarget() == p)) {
            lose(mob);
        }
        // Amplifier 1 gives Speed II for 60 ticks, shorter than the 80-tick hide. The glow squid's
        // night vision lasts 400 ticks, well past it.
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 1), p);
        if (glow) {
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0), p);
        }
        // In water a squid darts on the current, as well as hanging in it.
        if (p.isInWater()) {
            p.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 60, 0), p);
            // In water the player is also pushed 0.9 along the look direction, weaker than grace's
            // 1.2 and dart's 1.3.
            Fx.launch(p, p.getViewVector(1f).scale(0.9));
        }

        PowerState.start(p, new Lasting(INK_HIDE) {
            @Override
            boolean hides(ServerPlayer p, Mob mob) {
                // Answering true for any mob means the hide covers every mob asked about during
                // the window, not only those cleared above.
                return true;
            }
        });
        return Power.Result.lasting(INK_HIDE);
    }

    /** Drop you from a mob's mind. */
    static void lose(Mob m) {
        // Clearing both the goal target and the brain's ATTACK_TARGET memory covers goal-driven
        // and brain-driven mobs alike. Without the memory erase, a brain-driven mob could pick its
        // target straight back up.
        m.setTarget(null);
        m.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
    }

    /** Bristle a window of armour, then shove and poison anyone within reach. */
    private static final int PUFF_TICKS = 120;

    static Power.Result puff(ServerPlayer p, CorpseData c) {
        Fx.play(p, SoundEvents.PUFFER_FISH_BLOW_UP, 1.2f, Fx.pitch(p.getRandom(), 1f));
        // Resistance I (amplifier 0) lasts the same PUFF_TICKS as the sting window.
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, PUFF_TICKS, 0), p);

        PowerState.start(p, new Lasting(PUFF_TICKS) {
            // Holds the age at which each entity was last stung; entries are never removed, and
            // the map lives only as long as this one Lasting.
            private final Map<Entity, Integer> stungAt = new HashMap<>();

            @Override
            boolean tick(ServerPlayer p) {
                ServerLevel level = p.serverLevel();
                // Crit particles show every fifth tick rather than every tick.
                if (age % 5 == 0) {
                    Fx.burst(level, ParticleTypes.CRIT, Fx.middle(p), 3, 0.5, 0.05);
                }
                // Sting anything touching the puffed-up player, at most once a second each.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(0.8), e -> Aim.hittable(p, e))) {
                    // The age is stored before hurt is called, so even a hit that hurt rejects
                    // starts the 20-tick gap. Example: an entity stung at age 10 is skipped
                    // through age 29 and can be stung again at 30.
                    Integer last = stungAt.get(e);
                    if (last != null && age - last < 20) {
                        continue;
                    }
                    stungAt.put(e, age);
                    if (e.hurt(p.damageSources().mobAttack(p), 2f)) {
                        // Poison for 100 ticks is added only when the 2 damage actually landed;
                        // the shove and the sting sound happen either way.
                        e.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0), p);
                    }
                    // The shove points from the player to the entity, so it is pushed outward.
                    Fx.shove(e, e.position().subtract(p.position()), 0.5, 0.15);
                    Fx.play(p, SoundEvents.PUFFER_FISH_STING, 1f, Fx.pitch(p.getRandom(), 1f));
                }
                return true;
            }

            @Override
            void end(ServerPlayer p) {
                Fx.play(p, SoundEvents.PUFFER_FISH_BLOW_OUT, 1f, 1f);
            }
        });
        return Power.Result.lasting(PUFF_TICKS);
    }

    /** A turtle's shell for a breath: heavy armour, at the cost of speed. */
    private static final int SHELL_TICKS = 120;

    static Power.Result shell(ServerPlayer p, CorpseData c) {
        // Strong resistance, paid for with slowness.
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, SHELL_TICKS, 2), p);
        // Amplifier 2 on both effects means Resistance III and Slowness III for SHELL_TICKS: a 60%
        // damage cut, paid for with heavy slowness.
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, SHELL_TICKS, 2), p);
        Fx.play(p, SoundEvents.ARMOR_EQUIP_TURTLE, 1f, 0.8f);
        Fx.play(p, SoundEvents.TURTLE_AMBIENT_LAND, 1f, 0.9f);
        Fx.burst(p.serverLevel(), new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.TURTLE_SCUTE)),
                Fx.middle(p), 10, 0.3, 0.05);
        PowerState.start(p, new Lasting(SHELL_TICKS) {
            @Override
            boolean steadies() {
                return true;
            }

            @Override
            void end(ServerPlayer p) {
                Fx.play(p, SoundEvents.TURTLE_SHAMBLE, 1f, 1f);
            }
        });
        return Power.Result.lasting(SHELL_TICKS);
    }

    /** Fake death for the span of the power's window: hunting mobs lose you,
     *  regeneration ticks, and the first hit you land gives it all away. */
    private static final int DEAD_TICKS = 200;

    static Power.Result playDead(ServerPlayer p, CorpseData c) {
        // Regeneration II runs for the whole DEAD_TICKS window.
        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, DEAD_TICKS, 1), p);
        ServerLevel level = p.serverLevel();
        // The sweep reaches 32 blocks, twice ink's wider sweep, and clears only mobs already
        // targeting the player. Mobs that look later are answered by hides.
        for (Mob m : level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(32.0), m -> m.getTarget() == p)) {
            lose(m);
        }
        // A hurt cry and a puff of bubbles.
        Fx.play(p, SoundEvents.AXOLOTL_HURT, 1f, 0.8f);
        Fx.burst(level, ParticleTypes.BUBBLE_POP, Fx.middle(p), 12, 0.4, 0.02);

        PowerState.start(p, new Lasting(DEAD_TICKS) {
            private boolean broken;

            @Override
            boolean tick(ServerPlayer p) {
                // A small bubble puff rises at eye level once every 20 ticks.
                if (age % 20 == 0) {
                    Fx.burst(p.serverLevel(), ParticleTypes.BUBBLE_POP, p.getEyePosition(), 2, 0.2, 0.01);
                }
                // Once hit sets broken, tick answers false from the next tick on, the same answer
                // Beam gives when it is finished. hides stops covering the player at the same
                // moment.
                return !broken;
            }

            @Override
            void hit(ServerPlayer p, LivingEntity victim, LivingIncomingDamageEvent e) {
                broken = true;  // attacking gives the act away
            }

            @Override
            boolean hides(ServerPlayer p, Mob m) {
                return !broken;
            }

            @Override
            void end(ServerPlayer p) {
                // end hands over to Cooldowns.stopActive, just as Beam does when its beam breaks.
                Cooldowns.stopActive(p);
            }
        });
        return Power.Result.lasting(DEAD_TICKS);
    }

    /** Dolphin's grace and speed, with a push forward when in water. */
    private static final int GRACE_TICKS = 300;

    static Power.Result grace(ServerPlayer p, CorpseData c) {
        // No Lasting is started here. The two 300-tick effects carry the whole power, and the
        // returned length only reports the window.
        p.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, GRACE_TICKS, 0), p);
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, GRACE_TICKS, 0), p);
        if (p.isInWater()) {
            Fx.launch(p, p.getViewVector(1f).scale(1.2));
        }
        Fx.play(p, SoundEvents.DOLPHIN_PLAY, 1f, 1f);
        Fx.play(p, SoundEvents.DOLPHIN_SPLASH, 0.8f, 1f);
        Fx.burst(p.serverLevel(), ParticleTypes.DOLPHIN, Fx.middle(p), 20, 0.4, 0.05);
        return Power.Result.lasting(GRACE_TICKS);
    }

    /** Lunge the way you face: a darting burst through water, a hop on land. */
    static Power.Result dart(ServerPlayer p, CorpseData c) {
        ServerLevel level = p.serverLevel();
        // In water the lunge is 1.3 along the look direction. On land it is a hop of 0.45 upward,
        // with Gaussian sideways jitter of standard deviation 0.2. Either way the power ends at
        // once.
        if (p.isInWater()) {
            Fx.launch(p, p.getViewVector(1f).scale(1.3));
            Fx.play(p, SoundEvents.FISH_SWIM, 1f, Fx.pitch(level.random, 1.2f));
            Fx.burst(level, ParticleTypes.BUBBLE, Fx.middle(p), 20, 0.3, 0.1);
        } else {
            // A flop into the air.
            Fx.launch(p, new Vec3(level.random.nextGaussian() * 0.2, 0.45, level.random.nextGaussian() * 0.2));
            // Fx.voice can return null when the corpse type has no "flop" sound, and then the cod
            // flop plays instead.
            SoundEvent flop = Fx.voice(c.type(), "flop");
            Fx.play(p, flop != null ? flop : SoundEvents.COD_FLOP, 1f, 1f);
            Fx.burst(level, ParticleTypes.SPLASH, p.position().add(0, 0.2, 0), 10, 0.3, 0.1);
        }
        return Power.Result.done();
    }

    /** A beam that charges before it bites hard. */
    private static final double LASER_RANGE = 18.0;
    private static final double LASER_HOLD = 24.0;
    private static final int LASER_CHARGE = 40;

    static Power.Result laser(ServerPlayer p, CorpseData c) {
        // A target is picked within LASER_RANGE (18), but the beam holds up to LASER_HOLD (24), so
        // a target that backs off a few blocks after lock-on keeps the beam.
        LivingEntity target = Aim.target(p, LASER_RANGE);
        if (target == null) {
            return Power.Result.fail("no_target");
        }
        // An elder guardian corpse lowers the charge cry's pitch, raises damage from 7 to 9, and
        // adds mining fatigue.
        boolean elder = c.type() == EntityType.ELDER_GUARDIAN;
        // The charge cry.
        Fx.play(p, SoundEvents.GUARDIAN_ATTACK, 1f, elder ? 0.8f : 1f);
        PowerState.start(p, new Beam(target, elder));
        // The returned window is the charge time, and the strike lands at its end.
        return Power.Result.lasting(LASER_CHARGE);
    }

    private static final class Beam extends Lasting {
        /**
         * The target is fixed at cast, and the beam never picks another.
         */
        private final LivingEntity target;
        private final boolean elder;

        Beam(LivingEntity target, boolean elder) {
            super(LASER_CHARGE);
            this.target = target;
            this.elder = elder;
        }

        @Override
        boolean tick(ServerPlayer p) {
            ServerLevel level = p.serverLevel();
            // The beam breaks if the target dies, leaves, strays too far or slips out of sight.
            if (!target.isAlive() || target.level() != level
                    || p.distanceTo(target) > LASER_HOLD || !p.hasLineOfSight(target)) {
                Fx.play(p, PowerSounds.FIZZLE.get(), 0.6f, 1.4f);
                Cooldowns.stopActive(p);  // broken before it fired
                return false;
            }
            // hold climbs from 0 at cast to 1 at the strike; halfway through the 40-tick charge,
            // at age 20, it is 0.5.
            float hold = age / (float) life;
            // The beam starts 0.2 below the eyes and ends at the middle of the target.
            Vec3 eye = p.getEyePosition().subtract(0, 0.2, 0);
            Vec3 token = Fx.middle(target);
            // A beam that shifts colour as it charges.
            if (age % 3 == 0) {
                // The colour blends from (0.45, 0.30, 0.70) toward (1.0, 0.95, 0.25), and the size
                // from 0.6 to 1.1. At hold 0.5 that gives (0.725, 0.625, 0.475) at size 0.85,
                // drawn every third tick.
                var dust = new DustParticleOptions(
                        new Vector3f(Mth.lerp(hold, 0.45f, 1f),
                                Mth.lerp(hold, 0.30f, 0.95f),
                                Mth.lerp(hold, 0.70f, 0.25f)), 0.6f + hold * 0.5f);
                Fx.line(level, dust, eye, token, 0.7);
            }
            // While age is below life the beam only draws; the first tick with age at or past life
            // falls through to the strike.
            if (age < life) {
                return true;
            }
            float harm = elder ? 9f : 7f;
            // The damage is indirect magic, with the player as both source and cause. Mining
            // fatigue III for 600 ticks follows only for an elder, and only if the damage was
            // taken.
            if (target.hurt(p.damageSources().indirectMagic(p, p), harm)) {
                if (elder) {
                    target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 600, 2), p);
                }
            }
            // The sparks, hit particles and hurt sound play at the target whether or not the
            // damage went through.
            Fx.burst(level, ParticleTypes.ELECTRIC_SPARK, token, 16, 0.3, 0.3);
            Fx.burst(level, ParticleTypes.ENCHANTED_HIT, token, 10, 0.3, 0.2);
            Fx.play(level, token, SoundEvents.GUARDIAN_HURT, 0.8f, 0.6f);
            // Answering false after firing means the beam strikes exactly once.
            return false;
        }
    }
}
