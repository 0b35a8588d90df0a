/*
 * Implements a group of player powers, each a static method that takes the player and its
 * CorpseData and returns a Power.Result; only lunge reads the corpse. Most powers hand an
 * anonymous or nested Lasting to PowerState.start, and that Lasting does the work: tick runs each
 * step and returns false to finish early, end cleans up, and holds, hides and hurt report state
 * back to the caller. The HUSHED set is the one piece of shared state. hush adds a player's UUID
 * to it, and its Lasting's end, forget or forgetAll take it out again. bileCloud is the one effect
 * registered through PowerState.WorldEffect, with no player attached.
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.entity.BloodTearEntity;
import com.pelnovex.binding.oldone.yog.YogBody;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.viscera.abyss.KidneyStoneEntity;
import com.pelnovex.binding.viscera.organs.SynapseBoltEntity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/** The strange senses, movement, engulfing, swallowed winds and the Old One's stare. */
final class DeepPowers {

    /**
     * Only static powers live here, so the class is never instantiated.
     */
    private DeepPowers() {}

    /* Hush: while it lasts the player counts as hushed for {@link #hushed}, directly or
       behind its own projectiles. It ends on its own. */
    private static final Set<UUID> HUSHED = ConcurrentHashMap.newKeySet();
    /**
     * Used both as the Lasting's life and as the duration reported in the Result, so the two stay
     * in step.
     */
    private static final int HUSH_TICKS = 400;
    private static final int STARE_TICKS = 200;

    static Power.Result hush(ServerPlayer player, CorpseData corpse) {
        Fx.play(player, PowerSounds.HUSH.get(), 1.0F, 1.0F);
        Fx.play(player, "mire_stalker.listen", 0.5F, 0.6F);
        Fx.burst(player.serverLevel(), ParticleTypes.SMOKE, player.getEyePosition(), 6, 0.2, 0.01);
        // The UUID goes in before the Lasting starts, so hushed() answers true right away. Adding
        // a UUID that is already present changes nothing, and the first end hook to run removes
        // it.
        HUSHED.add(player.getUUID());
        PowerState.start(player, new Lasting(HUSH_TICKS) {
            @Override
            void end(ServerPlayer p) {
                // The end hook undoes what hush added and then calls Cooldowns.stopActive for the
                // player.
                HUSHED.remove(p.getUUID());
                Cooldowns.stopActive(p);
            }
        });
        return Power.Result.lasting(HUSH_TICKS);
    }

    /** Whether {@code shooter} is currently Hushed (directly or behind a projectile). */
    static boolean hushed(@Nullable Entity shooter) {
        // The empty check comes first so the common case, where no one is hushed, skips the owner
        // lookup. A null shooter is never hushed.
        if (HUSHED.isEmpty() || shooter == null) {
            return false;
        }
        // A projectile stands in for its owner, which may itself be null. A null owner then fails
        // the Player test below.
        Entity actual = shooter instanceof Projectile projectile ? projectile.getOwner() : shooter;
        // Only players count. An arrow fired by a hushed player resolves to that player and
        // answers true, while a mob's arrow answers false even when the mob shares a UUID with
        // nothing in the set.
        return actual instanceof Player && HUSHED.contains(actual.getUUID());
    }

    /** Whether anyone is Hushed at all — lets callers skip the owner lookups if not. */
    static boolean anyHushed() {
        return !HUSHED.isEmpty();
    }

    static void forget(UUID player) {
        // Removing a UUID that is not in the set is harmless.
        HUSHED.remove(player);
    }

    static void forgetAll() {
        HUSHED.clear();
    }

    /* Gaze: three Blood Tears, six ticks apart, at the aimed target. */
    static Power.Result gaze(ServerPlayer player, CorpseData corpse) {
        // The target is taken once, at cast time, and may be null. weep handles the null and any
        // later death.
        LivingEntity target = Aim.target(player, 24);
        for (int i = 0; i < 3; i++) {
            // The delays come out as 1, 7 and 13 ticks (i = 0, 1, 2), so the reported life of 14
            // covers the last tear.
            PowerState.start(player, Lasting.after(1 + i * 6, p -> weep(p, target)));
        }
        return Power.Result.lasting(14);
    }

    private static void weep(ServerPlayer player, @Nullable LivingEntity target) {
        ServerLevel level = player.serverLevel();
        BloodTearEntity tear = new BloodTearEntity(level, player);
        Vec3 eye = player.getEyePosition();
        // The tear starts 0.1 below the eye; the aim height below uses the same offset.
        tear.setPos(eye.x, eye.y - 0.1, eye.z);
        // If the target is gone, dead or out of sight, the tear still flies, along the player's
        // own look.
        if (target != null && target.isAlive() && player.hasLineOfSight(target)) {
            // Aim a little high to make up for the drop over the horizontal distance.
            double dx = target.getX() - eye.x;
            double dz = target.getZ() - eye.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            double dy = target.getY(0.5) - (eye.y - 0.1);
            // A worked example: at a horizontal distance of 10 the aim rises by 0.8 above the
            // straight line. Speed is 0.95 and inaccuracy is 2.0.
            tear.shoot(dx, dy + distance * 0.08, dz, 0.95F, 2.0F);
        } else {
            tear.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 0.95F, 2.0F);
        }
        level.addFreshEntity(tear);
        // The pitch varies between 1.6 and 1.8 for each tear.
        Fx.play(player, "unblinking.weep", 1.0F, 1.6F + level.random.nextFloat() * 0.2F);
        Fx.burst(level, ModParticles.BLOOD_DRIP.get(), eye, 3, 0.15, 0.0);
    }

    /**
     * Shared by stare for both its beam line and the burst at the held creature's eyes.
     */
    private static final DustParticleOptions GAZE_RED =
        new DustParticleOptions(new Vector3f(0.78F, 0.06F, 0.10F), 0.7F);

    /**
     * A packed 0xRRGGBB value; bileCloud splits it into float channels.
     */
    private static final int BILE_COLOUR = 0xB8_C2_3A;
    private static final int ENGULF_TICKS = 60;

    /* Stare: whatever the player looks at is pinned in place and slowed while the look
       lasts. Bosses and the Old One's body are not held. */
    static Power.Result stare(ServerPlayer player, CorpseData corpse) {
        Fx.play(player, "unblinking.charge", 0.8F, 1.3F);
        PowerState.start(player, new Lasting(STARE_TICKS) {
            @Nullable
            private LivingEntity held;

            @Override
            boolean tick(ServerPlayer p) {
                // The target is picked again on every tick, so the hold follows wherever the
                // player looks. The field is what holds() compares against.
                held = Aim.target(p, 32.0);
                // Bosses and the Old One's body are cleared here, so holds() also reports them as
                // not held.
                if (held != null && (held.getType().is(Tags.EntityTypes.BOSSES) || held instanceof YogBody)) {
                    held = null;
                }
                if (held == null) {
                    // Looking at nothing keeps the stare alive for its full life; only the hold
                    // lapses until something is aimed at again.
                    return true;
                }
                if (held instanceof Mob mob) {
                    mob.getNavigation().stop();
                }
                // Stop sideways and upward motion; falling is still allowed.
                Vec3 v = held.getDeltaMovement();
                // For example, a velocity of (0.3, 0.2, -0.1) becomes (0, 0, 0), while (0, -0.5,
                // 0) is kept and the creature can still fall.
                held.setDeltaMovement(0.0, Math.min(v.y, 0.0), 0.0);
                // Slowness at amplifier 6 lasts only 5 ticks but is laid on every tick while held,
                // so it runs out soon after the look moves away. Particles and icon are hidden.
                held.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 6, false, false, false), p);
                // Particles go out on every third tick only, to thin the beam.
                if (age % 3 == 0) {
                    ServerLevel level = p.serverLevel();
                    Fx.line(level, GAZE_RED, p.getEyePosition().subtract(0.0, 0.15, 0.0),
                        held.getEyePosition(), 1.2);
                    Fx.burst(level, GAZE_RED, held.getEyePosition(), 3, held.getBbWidth() * 0.4, 0.0);
                }
                return true;
            }

            @Override
            boolean holds(Entity entity) {
                return entity == held;
            }

            @Override
            void end(ServerPlayer p) {
                Fx.play(p, "unblinking.blink", 0.8F, 1.3F);
            }
        });
        return Power.Result.lasting(STARE_TICKS);
    }

    /* Lunge forward and bite whatever is hit; the gutwyrm hits harder and drags the
       victim toward the player. */
    static Power.Result lunge(ServerPlayer player, CorpseData corpse) {
        // Only the registry path is compared, so a type whose path is gutwyrm counts as the wyrm
        // whatever its namespace.
        boolean wyrm = "gutwyrm".equals(BuiltInRegistries.ENTITY_TYPE.getKey(corpse.type()).getPath());
        Fx.play(player, wyrm ? "viscera.abyss.gutwyrm_lunge" : "viscera.crawlers.gutworm_emerge", 1.0F, 1.1F);
        // The launch follows the flat look direction, scaled 1.4 for the wyrm and 1.2 otherwise,
        // with 0.3 added upward.
        Fx.launch(player, Aim.flatLook(player).scale(wyrm ? 1.4 : 1.2).add(0.0, 0.3, 0.0));
        PowerState.start(player, new Lasting.Charge(14, 1, false, 0.7, (p, victim) -> {
            // Bleeding and the drag apply only when hurt reports that the hit landed. The sound
            // and the blood play either way.
            if (victim.hurt(wyrm ? Fx.harm(p, "gutwyrm") : p.damageSources().mobAttack(p), wyrm ? 10.0F : 6.0F)) {
                victim.addEffect(new MobEffectInstance(ModEffects.BLEEDING, wyrm ? 100 : 60, 0), p);
                if (wyrm) {
                    // The shove direction points from the victim to the player, so the victim is
                    // drawn in.
                    Fx.shove(victim, p.position().subtract(victim.position()), 1.0, 0.3);
                }
            }
            Fx.play(p, wyrm ? "viscera.abyss.gutwyrm_bite" : "viscera.crawlers.gutworm_bite", 1.0F,
                Fx.pitch(p.getRandom(), 1.0F));
            Fx.burst(p.serverLevel(), ModParticles.BLOOD.get(), Fx.middle(victim), 16, 0.3, 0.2);
        }));
        return Power.Result.done();
    }

    /* Leap toward the target (or the aimed point) and bite on landing. */
    static Power.Result leapBite(ServerPlayer player, CorpseData corpse) {
        // With no target within 14, the leap heads for the aimed point 10 ahead.
        LivingEntity target = Aim.target(player, 14.0);
        Vec3 to = target != null ? target.position() : Aim.point(player, 10.0);
        Vec3 d = to.subtract(player.position());
        Vec3 flat = new Vec3(d.x, 0.0, d.z);
        double reach = flat.length();
        // A near-zero horizontal reach, such as a target straight above, would divide by zero. In
        // that case the flat look direction is used instead.
        Vec3 heading = reach < 0.001 ? Aim.flatLook(player) : flat.scale(1.0 / reach);
        // A reach of 5 gives 0.55. A reach of 2 gives 0.22, raised to 0.5. A reach of 14 gives
        // 1.54, capped at 1.3.
        double speed = Mth.clamp(reach * 0.11, 0.5, 1.3);
        // A target 3 above gives 0.68. One 5 below gives 0.2, raised to 0.4. One 10 above gives
        // 1.1, capped at 0.9.
        double up = Mth.clamp(0.5 + d.y * 0.06, 0.4, 0.9);
        Fx.play(player, "viscera.crawlers.mouthcrawler_hiss", 1.0F, Fx.pitch(player.getRandom(), 1.0F));
        Fx.launch(player, heading.scale(speed).add(0.0, up, 0.0));
        PowerState.start(player, new Lasting.Charge(30, 1, true, 0.6, (p, victim) -> {
            if (victim.hurt(p.damageSources().mobAttack(p), 6.0F)) {
                victim.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 60, 0), p);
            }
            Fx.play(p, "viscera.crawlers.mouthcrawler_bite", 1.0F, Fx.pitch(p.getRandom(), 1.0F));
            Fx.burst(p.serverLevel(), ModParticles.BLOOD.get(), Fx.middle(victim), 12, 0.3, 0.2);
        }));
        return Power.Result.done();
    }

    /* Swell, then burst: hurts everything close and leaves a cloud of bile. */
    static Power.Result burst(ServerPlayer player, CorpseData corpse) {
        Fx.play(player, "viscera.drifters.pustule_stretch", 1.0F, 1.0F);
        PowerState.start(player, new Lasting(14) {
            @Override
            boolean tick(ServerPlayer p) {
                // Nothing happens until age reaches life. On that tick the burst fires once and
                // the Lasting ends by returning false.
                if (age < life) {
                    return true;
                }
                ServerLevel level = p.serverLevel();
                Vec3 at = Fx.middle(p);
                Fx.play(p, "viscera.drifters.pustule_burst", 1.3F, Fx.pitch(p.getRandom(), 1.0F));
                Fx.burst(level, Fx.modParticle("pustule_bile", ParticleTypes.ITEM_SLIME), at, 40, 0.6, 0.35);
                // Each living thing within 2.5 takes 3 damage, counted separately, with no
                // falloff.
                for (LivingEntity victim : Aim.around(p, 2.5)) {
                    victim.hurt(p.damageSources().mobAttack(p), 3.0F);
                }
                // The cloud is centred 0.3 above the feet, with radius 3.5, and lasts 100 ticks.
                bileCloud(level, p, p.position().add(0.0, 0.3, 0.0), 3.5, 100);
                return false;
            }

            @Override
            boolean outlivesSkin() {
                return true;
            }
        });
        return Power.Result.lasting(14);
    }

    /* A shrinking cloud that poisons and confuses whatever stands in it. */
    private static void bileCloud(ServerLevel level, ServerPlayer owner, Vec3 at, double radius, int ticks) {
        // Each channel becomes 0 to 1; for example 0xB8 gives 184 / 255, about 0.72.
        float r = (BILE_COLOUR >> 16 & 0xFF) / 255.0F;
        float g = (BILE_COLOUR >> 8 & 0xFF) / 255.0F;
        float b = (BILE_COLOUR & 0xFF) / 255.0F;
        DustParticleOptions bile = new DustParticleOptions(new Vector3f(r, g, b), 1.4F);
        // The box reaches radius sideways but only 1.2 up and down. The round, shrinking test in
        // tick then narrows it further; the box itself never shrinks.
        AABB zone = new AABB(at, at).inflate(radius, 1.2, radius);
        // The cloud is registered without a player, so its ticking depends on nothing about the
        // owner except the owner reference used for effects and hittable.
        PowerState.start(new PowerState.WorldEffect() {
            private int age;

            @Override
            public boolean tick() {
                // age counts up before the check, so the cloud acts for ages 1 to ticks and stops
                // on the following tick.
                if (++age > ticks) {
                    return false;
                }
                // Shrinks to half its radius over its life.
                double shrink = 1.0 - (double) age / ticks * 0.5;
                if (age % 2 == 0) {
                    level.sendParticles(bile, at.x, at.y, at.z, 4, radius * 0.5 * shrink, 0.25,
                        radius * 0.5 * shrink, 0.0);
                }
                // Every 10 ticks, anything inside the current radius is re-poisoned for 60 ticks
                // and confused for 100. At age 50 that radius is 3.5 × 0.75 = 2.625.
                if (age % 10 == 0) {
                    for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, zone,
                        e -> e.isAlive() && Aim.hittable(owner, e)
                            && e.position().distanceToSqr(at) <= radius * radius * shrink * shrink)) {
                        living.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), owner);
                        living.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0), owner);
                    }
                }
                return true;
            }
        });
    }

    /* Engulf: swallow a small creature, digest it while holding it in front of the
       player, and spit it out at the end or when the player takes a heavy hit. */
    static Power.Result engulf(ServerPlayer player, CorpseData corpse) {
        // Reach is only 4. A failure returns a reason code instead of starting anything.
        LivingEntity target = Aim.target(player, 4.0);
        if (target == null) {
            return Power.Result.fail("no_target");
        }
        // Players and bosses are refused outright. Anything wider than 1.6 or taller than 2.4 is
        // also too big.
        if (target instanceof Player || target.getType().is(Tags.EntityTypes.BOSSES)
            || target.getBbWidth() > 1.6F || target.getBbHeight() > 2.4F) {
            return Power.Result.fail("too_big");
        }
        Fx.play(player, "viscera.drifters.phagocyte_engulf", 1.2F, 1.0F);
        PowerState.start(player, new Engulf(target));
        return Power.Result.lasting(ENGULF_TICKS);
    }

    /**
     * Holds the creature it swallowed for ENGULF_TICKS, biting it and healing the player, until a
     * heavy hit or its end makes it spit the creature out.
     */
    private static final class Engulf extends Lasting {
        private final LivingEntity held;
        /**
         * Set by hurt() and read on the next tick, which then ends the Lasting.
         */
        private boolean spit;

        Engulf(LivingEntity held) {
            super(ENGULF_TICKS);
            this.held = held;
        }

        @Override
        boolean tick(ServerPlayer player) {
            // The hold also ends once the creature dies, is removed or ends up in another level
            // from the player.
            if (spit || !held.isAlive() || held.isRemoved() || held.level() != player.level()) {
                return false;
            }
            ServerLevel level = player.serverLevel();
            // When no free point is found the creature is not moved, but it is still frozen below.
            Vec3 hold = holdPoint(player, held);
            if (hold != null) {
                held.teleportTo(hold.x, hold.y, hold.z);
            }
            held.setDeltaMovement(Vec3.ZERO);
            held.resetFallDistance();
            if (held instanceof Mob mob) {
                mob.getNavigation().stop();
            }
            // Digesting heals the player for every hit that lands.
            if (age % 10 == 0 && held.hurt(Fx.harm(player, "engulfed"), 2.0F)) {
                player.heal(1.0F);
            }
            // The digest sound plays once every 20 ticks, offset by 5 from the bites.
            if (age % 20 == 5) {
                Fx.play(player, "viscera.drifters.phagocyte_digest", 0.8F, Fx.pitch(player.getRandom(), 1.0F));
            }
            if (age % 3 == 0) {
                Fx.burst(level, Fx.modParticle("phagocyte_mucus", ParticleTypes.ITEM_SLIME), Fx.middle(held), 2,
                    held.getBbWidth() * 0.5, 0.0);
            }
            return true;
        }

        @Override
        void hurt(ServerPlayer player, LivingIncomingDamageEvent event) {
            // A hit of 4 or more spits the creature out, so 3.5 is ignored and 4.0 triggers it.
            // Smaller hits never clear the flag.
            if (event.getAmount() >= 4.0F) {
                spit = true;
            }
        }

        @Override
        boolean holds(Entity entity) {
            return entity == held;
        }

        @Override
        void end(ServerPlayer player) {
            // The cooldown call comes before the alive check, so it runs even when the creature
            // was digested.
            Cooldowns.stopActive(player);
            if (!held.isAlive()) {
                return;
            }
            // The spit pushes along the player's flat look.
            Fx.shove(held, Aim.flatLook(player), 1.2, 0.3);
            Fx.play(player, "viscera.drifters.phagocyte_spit", 1.0F, Fx.pitch(player.getRandom(), 1.0F));
        }
    }

    /** Where a held creature fits in front of the player, or null if nowhere is free. */
    @Nullable
    private static Vec3 holdPoint(ServerPlayer player, LivingEntity held) {
        // Shared by Engulf and Grasp; a null means the caller leaves the creature where it is.
        Vec3 look = Aim.flatLook(player);
        // Try at arm's length first, then closer in.
        for (double reach : new double[] {0.9 + held.getBbWidth() * 0.5, 0.5}) {
            Vec3 at = player.position().add(look.scale(reach))
                .add(0.0, Math.max(0.0, player.getBbHeight() * 0.55 - held.getBbHeight() * 0.5), 0.0);
            // The test uses the creature's own box at the candidate spot, so a point counts as
            // free only where the whole creature fits.
            if (player.level().noCollision(held, held.getDimensions(held.getPose()).makeBoundingBox(at.x, at.y, at.z))) {
                return at;
            }
        }
        return null;
    }

    /**
     * Draws air in for the first life ticks, pulling what is in front, then blows it all out once
     * through exhale.
     */
    static Power.Result gust(ServerPlayer player, CorpseData corpse) {
        Fx.play(player, "viscera.organs.bellows_inhale", 1.0F, 1.1F);
        var breath = Fx.modParticle("bellows_breath", ParticleTypes.CLOUD);
        PowerState.start(player, new Lasting(14) {
            @Override
            boolean tick(ServerPlayer p) {
                ServerLevel level = p.serverLevel();
                Vec3 look = p.getViewVector(1.0F);
                Vec3 mouth = p.getEyePosition().subtract(0.0, 0.2, 0.0);
                // Below life this is the draw. The tick where age reaches life calls exhale and
                // ends.
                if (age < life) {
                    // The draw: particles start out in front of the mouth and rush in, and
                    // anything caught in the cone is pulled the same way.
                    if (age % 2 == 0) {
                        // Particles spawn 4 to 7 blocks out along the look, scattered by gaussian
                        // noise, half as much vertically.
                        Vec3 from = mouth.add(look.scale(4 + level.random.nextDouble() * 3))
                            .add(level.random.nextGaussian(), level.random.nextGaussian() * 0.5,
                                level.random.nextGaussian());
                        Vec3 v = mouth.subtract(from).scale(0.12);
                        // With a count of 0, sendParticles treats the offsets as a velocity, so
                        // each puff moves 12% of the way to the mouth per tick.
                        level.sendParticles(breath, from.x, from.y, from.z, 0, v.x, v.y, v.z, 1.0);
                    }
                    for (LivingEntity victim : Aim.cone(p, 8.0, 35.0)) {
                        // A pull of 0.06 per tick is added, horizontally only. hurtMarked flags
                        // the changed velocity to be sent to clients.
                        Vec3 pull = p.position().subtract(victim.position()).normalize().scale(0.06);
                        victim.setDeltaMovement(victim.getDeltaMovement().add(pull.x, 0.0, pull.z));
                        victim.hurtMarked = true;
                    }
                    return true;
                }
                exhale(p, mouth, look);
                return false;
            }
        });
        return Power.Result.lasting(14);
    }

    private static void exhale(ServerPlayer player, Vec3 mouth, Vec3 look) {
        ServerLevel level = player.serverLevel();
        Fx.play(player, "viscera.organs.bellows_exhale", 1.4F,
            Fx.pitch(level.random, 1.0F));
        // Everything in the cone is thrown back and slowed; players are confused too.
        for (LivingEntity victim : Aim.cone(player, 10.0, 35.0)) {
            Fx.shove(victim, look, 1.8, 0.35);
            // Slowness at amplifier 0 for 60 ticks applies to every victim; confusion for 80 ticks
            // applies only to players.
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60), player);
            if (victim instanceof Player) {
                victim.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 80), player);
            }
        }
        // Loose items in front of the mouth are blown along.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
            player.getBoundingBox().inflate(8.0),
            i -> i.position().subtract(mouth).normalize().dot(look) > 0.8)) {
            // Speed is added, not set: 0.8 along the look plus 0.2 upward.
            item.setDeltaMovement(item.getDeltaMovement().add(look.scale(0.8)).add(0.0, 0.2, 0.0));
            item.hurtMarked = true;
        }
        var breath = Fx.modParticle("bellows_breath", ParticleTypes.CLOUD);
        var spores = Fx.modParticle("bellows_spore", ParticleTypes.SPORE_BLOSSOM_AIR);
        // This gives 24 breath puffs and 12 spores, one spore on each even i.
        for (int i = 0; i < 24; i++) {
            Vec3 v = look.add(level.random.nextGaussian() * 0.22, level.random.nextGaussian() * 0.12,
                    level.random.nextGaussian() * 0.22);
            level.sendParticles(breath, mouth.x, mouth.y, mouth.z, 0, v.x, v.y, v.z,
                    0.6 + level.random.nextDouble() * 0.4);
            if (i % 2 == 0) {
                level.sendParticles(spores, mouth.x, mouth.y, mouth.z, 0, v.x, v.y, v.z,
                        0.3 + level.random.nextDouble() * 0.3);
            }
        }
    }

    /* Synapse Bolt: a bolt at a target up to 32 away; viscera natives are zapped
       directly instead. */
    static Power.Result synapseBolt(ServerPlayer player, CorpseData corpse) {
        LivingEntity target = Aim.target(player, 32.0);
        if (target == null) {
            return Power.Result.fail("no_target");
        }
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getViewVector(1.0F);
        // The muzzle sits 0.8 ahead along the full look and 0.2 below the eye; both branches start
        // from it.
        Vec3 from = player.getEyePosition().add(look.scale(0.8)).subtract(0.0, 0.2, 0.0);
        // Natives of the tag take an instant hit and return early; no bolt is spawned.
        if (target.getType().is(VISCERA_NATIVES)) {
            // An instant charge along the line of sight, no projectile to dodge.
            var spark = Fx.modParticle("synapse_spark", ParticleTypes.ELECTRIC_SPARK);
            Fx.line(level, spark, from, Fx.middle(target), 0.6);
            // Slowness at amplifier 1 for 25 ticks follows only when the 4 damage lands.
            if (target.hurt(Fx.harm(player, "synapse"), 4.0F)) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 25, 1), player);
            }
            Fx.burst(level, spark, Fx.middle(target), 16, 0.2, 0.1);
            Fx.play(player, "viscera.organs.cerebrant_zap", 1.2F, Fx.pitch(level.random, 1.0F));
            return Power.Result.done();
        }
        SynapseBoltEntity bolt = new SynapseBoltEntity(level, player, target, from);
        // Lead the target a little: flight time over the distance to be covered.
        Vec3 at = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        // Distance divided by the bolt speed of 0.8 gives the flight ticks, and 0.6 of that is
        // led. At 16 away that is 20 ticks, so 12 ticks of known movement are added.
        Vec3 predicted = at.add(target.getKnownMovement().scale(
            at.distanceTo(from) / 0.8 * 0.6));
        Vec3 aim = predicted.subtract(from);
        // Speed 0.8 here matches the 0.8 used in the lead estimate above.
        bolt.shoot(aim.x, aim.y, aim.z, 0.8F, 1.0F);
        level.addFreshEntity(bolt);
        Fx.play(player, "viscera.organs.cerebrant_bolt", 1.2F, Fx.pitch(level.random, 1.0F));
        Fx.burst(level, Fx.modParticle("synapse_spark", ParticleTypes.ELECTRIC_SPARK),
            from, 8, 0.15, 0.05);
        return Power.Result.done();
    }

    /* Entity types the synapse bolt zaps directly instead of firing at. */
    private static final TagKey<EntityType<?>> VISCERA_NATIVES = TagKey.create(Registries.ENTITY_TYPE,
        ResourceLocation.fromNamespaceAndPath("binding", "viscera_natives"));

    /**
     * Covers the pull, the squeeze and the throw together; the Grasp may end sooner.
     */
    private static final int GRASP_TICKS = 70;

    /* Stone Lob: after a short cough, lobs a kidney stone at the target or the aimed point. */
    static Power.Result stoneLob(ServerPlayer player, CorpseData corpse) {
        LivingEntity target = Aim.target(player, 32.0);
        // The fallback point is fixed at cast time, 32 ahead.
        Vec3 aimed = target != null ? target.position() : Aim.point(player, 32.0);
        Fx.play(player, "viscera.abyss.stonebearer_cough", 1.0F, 1.1F);
        PowerState.start(player, Lasting.after(8, p -> {
            ServerLevel level = p.serverLevel();
            Vec3 from = p.getEyePosition().subtract(0.0, 0.1, 0.0).add(Aim.flatLook(p).scale(0.5));
            // After the cough, a living target is thrown at where it stands now; otherwise the
            // stone goes to the point taken at cast time.
            Vec3 at = target != null && target.isAlive() ? target.position() : aimed;
            KidneyStoneEntity stone = new KidneyStoneEntity(level, p);
            stone.setPos(from.x, from.y, from.z);
            // The starting velocity comes from KidneyStoneEntity.lob, given the start, the goal
            // and the player's random source.
            stone.setDeltaMovement(KidneyStoneEntity.lob(from, at, 1.0F, p.getRandom()));
            level.addFreshEntity(stone);
            Fx.play(p, "viscera.abyss.stonebearer_hurl", 1.0F, Fx.pitch(p.getRandom(), 1.0F));
        }));
        return Power.Result.lasting(8);
    }

    /* The amalgam's clutch: drag the target in, squeeze it, then throw it. */
    static Power.Result grasp(ServerPlayer player, CorpseData corpse) {
        // A target within 10 is required; without one nothing starts.
        LivingEntity target = Aim.target(player, 10.0);
        if (target == null) {
            return Power.Result.fail("no_target");
        }
        Fx.play(player, "viscera.horrors.amalgam_reach", 1.2F, Fx.pitch(player.getRandom(), 1.0F));
        PowerState.start(player, new Grasp(target));
        return Power.Result.lasting(GRASP_TICKS);
    }

    /* The amalgam's grab: a pull to arm's length, a short squeeze, then the throw along
       the player's look. Players, bosses and anything too big are only bitten once. */
    private static final class Grasp extends Lasting {
        /**
         * The longest the pull can run before the creature counts as caught wherever it is.
         */
        private static final int PULL_TICKS = 16;
        /**
         * Counted from the catch, not from the start of the Lasting.
         */
        private static final int SQUEEZE_TICKS = 36;
        private final LivingEntity held;
        private final boolean holdable;
        /**
         * A value of -1 means still pulling; the catch tick's age is recorded here.
         */
        private int caughtAt = -1;

        Grasp(LivingEntity held) {
            super(GRASP_TICKS);
            this.held = held;
            // The limits of 2.0 wide and 3.0 tall are looser than Engulf's. Players and bosses are
            // never holdable.
            this.holdable = !(held instanceof Player)
                && !held.getType().is(Tags.EntityTypes.BOSSES)
                && held.getBbWidth() <= 2.0F && held.getBbHeight() <= 3.0F;
        }

        @Override
        boolean tick(ServerPlayer player) {
            if (!held.isAlive() || held.isRemoved() || held.level() != player.level()) {
                return false;
            }
            ServerLevel level = player.serverLevel();
            if (caughtAt < 0) {
                Vec3 to = Fx.middle(player).subtract(Fx.middle(held));
                // The catch happens when the middles come within 2.2, or when the pull runs out at
                // 16. A target stuck behind something is still caught at range.
                if (to.length() < 2.2 || age >= PULL_TICKS) {
                    caughtAt = age;
                    Fx.play(player, "viscera.horrors.amalgam_grab", 1.0F,
                        Fx.pitch(player.getRandom(), 1.0F));
                    // A target that can't be held takes one bite of 4 and the grasp ends there,
                    // with no squeeze or throw.
                    if (!holdable) {
                        held.hurt(player.damageSources().mobAttack(player), 4.0F);
                        return false;
                    }
                    return true;
                }
                // The pull: drag the target toward the player.
                held.setDeltaMovement(to.normalize().scale(0.9).add(0.0, 0.08, 0.0));
                held.hurtMarked = true;
                if (age % 2 == 0) {
                    Fx.line(level, new DustParticleOptions(new Vector3f(0.55F, 0.33F, 0.30F), 1.0F),
                        Fx.middle(player), Fx.middle(held), 0.8);
                }
                return true;
            }
            // The squeeze.
            Vec3 hold = holdPoint(player, held);
            if (hold != null) {
                held.teleportTo(hold.x, hold.y, hold.z);
            }
            held.setDeltaMovement(Vec3.ZERO);
            held.resetFallDistance();
            if (held instanceof Mob mob) {
                mob.getNavigation().stop();
            }
            // Bites land when squeezed is 5, 15, 25 or 35, all before the throw at 36.
            int squeezed = age - caughtAt;
            if (squeezed % 10 == 5) {
                // A bite every half second while held.
                held.hurt(player.damageSources().mobAttack(player), 3.0F);
                Fx.play(player, "viscera.horrors.amalgam_bite", 0.9F,
                    Fx.pitch(player.getRandom(), 1.0F));
                Fx.burst(level, ModParticles.BLOOD.get(), Fx.middle(held), 8, 0.25, 0.15);
            }
            if (squeezed < SQUEEZE_TICKS) {
                return true;
            }
            Vec3 look = player.getViewVector(1.0F);
            // A flat look of (1, 0, 0) throws at (1.6, 0.5, 0). Looking up with y = 0.5 gives 1.2
            // upward. The upward part is never below 0.5.
            held.setDeltaMovement(look.x * 1.6, Math.max(0.5, look.y * 1.6 + 0.4), look.z * 1.6);
            held.hurtMarked = true;
            Fx.play(player, "viscera.horrors.amalgam_throw", 1.1F,
                Fx.pitch(player.getRandom(), 1.0F));
            return false;
        }

        @Override
        boolean holds(Entity entity) {
            // During the pull the target is not reported as held; only after caughtAt is set.
            return entity == held && caughtAt >= 0;
        }

        @Override
        void end(ServerPlayer player) {
            Cooldowns.stopActive(player);
        }
    }

    /* Unseen: while no player or hunting mob is looking, the player turns invisible and
       hidden from mobs. */
    private static final int UNSEEN_TICKS = 400;

    /**
     * Keeps the player invisible and hidden from mobs for as long as watched() finds no observer,
     * rechecked every other tick for UNSEEN_TICKS.
     */
    static Power.Result unseen(ServerPlayer player, CorpseData corpse) {
        Fx.play(player, PowerSounds.UNSEEN.get(), 1.0F, 1.0F);
        Fx.play(player, "viscera.horrors.skinless_ambient", 0.5F, 1.2F);
        PowerState.start(player, new Lasting(UNSEEN_TICKS) {
            private boolean hidden;

            @Override
            boolean tick(ServerPlayer p) {
                // Only even ages are checked. The 12-tick invisibility laid below outlasts the
                // gap.
                if (age % 2 != 0) {
                    return true;
                }
                boolean watched = watched(p);
                if (!watched) {
                    // Ambient, so unhide can tell it apart from a potion's invisibility.
                    p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 12, 0, true, false, true), p);
                    if (!hidden) {
                        // The drip shows only on the step from seen to hidden, not on every
                        // renewal.
                        Fx.burst(p.serverLevel(), ModParticles.BLOOD_DRIP.get(), Fx.middle(p), 4, 0.3, 0.0);
                    }
                } else if (hidden) {
                    unhide(p);
                }
                // hidden reflects this check, so hides() and the next tick see the new state.
                hidden = !watched;
                return true;
            }

            @Override
            boolean hides(ServerPlayer p, Mob mob) {
                // The mob argument is not consulted; while hidden, every mob is told the player is
                // hidden.
                return hidden;
            }

            @Override
            void end(ServerPlayer p) {
                // The end hook clears only the ambient invisibility this power laid.
                unhide(p);
            }
        });
        return Power.Result.lasting(UNSEEN_TICKS);
    }

    private static void unhide(ServerPlayer player) {
        // Only take back what this power laid: an invisibility potion drunk meanwhile
        // must survive the end of it.
        MobEffectInstance invisible = player.getEffect(MobEffects.INVISIBILITY);
        if (invisible != null && invisible.isAmbient()) {
            player.removeEffect(MobEffects.INVISIBILITY);
        }
    }

    private static boolean watched(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        // A half-angle of 55 degrees, so the cosine is about 0.574. A player looking more than 55
        // degrees away does not see.
        double cos = Math.cos(Math.toRadians(55.0));
        for (Player other : player.level().players()) {
            // Self, spectators and anyone beyond 48 blocks are skipped.
            if (other == player || other.isSpectator() || other.distanceToSqr(player) > 48.0 * 48.0) {
                continue;
            }
            Vec3 to = eye.subtract(other.getEyePosition());
            double d = to.length();
            // Dividing the dot product by d gives the cosine of the angle between the other's look
            // and the line to this player's eye. The d check avoids dividing by zero when the eyes
            // coincide.
            if (d > 0.001 && other.getViewVector(1.0F).dot(to) / d > cos && other.hasLineOfSight(player)) {
                return true;
            }
        }
        // Mobs hunting the player count when it is in their field of view.
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class,
            player.getBoundingBox().inflate(24.0), m -> m.getTarget() == player)) {
            Vec3 to = eye.subtract(mob.getEyePosition());
            double d = to.length();
            // A threshold of 0.5 is a 60 degree half-angle, wider than the 55 used for players.
            if (d > 0.001 && mob.getViewVector(1.0F).dot(to) / d > 0.5 && mob.hasLineOfSight(player)) {
                return true;
            }
        }
        return false;
    }

}
