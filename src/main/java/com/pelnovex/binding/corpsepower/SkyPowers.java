package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.backofsky.kin.EmberLightBlock;
import com.pelnovex.binding.backofsky.kin.SkyKinSounds;
import com.pelnovex.binding.backofsky.kin.StarwretchEntity;
import com.pelnovex.binding.corpse.CorpseData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The Sky Bind's worn powers: {@code worn_playing}, {@code worn_bubble} and
 * {@code worn_starfall}, each run as a {@link Lasting} through {@link PowerState}.
 */
final class SkyPowers {

    private SkyPowers() {}

    /**
     * Worn playing. While the tune lasts the player is slowed, and hostile mobs close
     * enough to hear it lose the player as a target, are sent wandering off and are
     * drowsed once each. Striking anything, or being struck by an entity, breaks the
     * tune.
     */
    static Power.Result play(ServerPlayer player, CorpseData corpse) {
        var speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // Because this is a transient modifier under a fixed id, a recast updates it rather
            // than stacking, and it is not saved with the player. ADD_MULTIPLIED_TOTAL at -0.5
            // halves the final speed.
            speed.addOrUpdateTransientModifier(
                    new AttributeModifier(PLAYING, PLAY_SHUFFLE, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        PowerState.start(player, new Tune());
        SkinMoment.show(player, (byte) 1, HOLD_PLAY);
        return Power.Result.lasting(HOLD_PLAY);
    }

    private static final int HOLD_PLAY = 120;

    /** How close the note still carries. */
    private static final double PLAY_RANGE = 12.0;
    /** The movement-speed multiplier while playing. */
    private static final double PLAY_SHUFFLE = -0.5;

    /** The tune, for as long as it is held. */
    private static final class Tune extends Lasting {
        /** The mobs the note has reached this play — drowsed once each. */
        private final Set<Entity> heard = new HashSet<>();
        /** The tick each walker was last sent away. */
        private final Map<Entity, Integer> wandered = new HashMap<>();
        /** Whether a blow has broken the tune. */
        private boolean broken;

        Tune() {
            super(HOLD_PLAY);
        }

        @Override
        boolean tick(ServerPlayer player) {
            // A blow only sets the flag, so the sour note and the end come on the tune's next
            // tick.
            if (broken) {
                Fx.play(player, SkyKinSounds.CHANTER_SOUR.get(), 0.7F, 1.35F);
                return false;
            }
            ServerLevel world = player.serverLevel();
            var at = pipes(player);
            /** Every ten ticks: a few motes at the pipes, and the nearby mobs listen. */
            if (age % 10 == 1) {
                world.sendParticles(NOTE_MOTE, at.x, at.y, at.z, 3, 0.18, 0.10, 0.18, 0.004);
                listen(player, world, at);
            }
            return true;
        }


        /** Turns away, and drowses once, every mob that {@linkplain #hears hears} the note. */
        private void listen(ServerPlayer player, ServerLevel world, Vec3 at) {
            var reach = PLAY_RANGE;
            // The box is a cube, so its corners reach past PLAY_RANGE. hears trims the result to
            // the sphere.
            for (LivingEntity listener : world.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(reach), listener -> hears(player, listener))) {
                if (listener instanceof Mob mob) {
                    /** A mob hunting the player gives it up. */
                    if (mob.getTarget() == player) {
                        WaterPowers.lose(mob);
                    }

                    Integer last = wandered.get(mob);
                    // listen runs every ten ticks, but a walker is only sent off once every
                    // WANDER_EVERY (40) ticks, so at most every fourth listen. A walker not yet in
                    // the map goes at once.
                    if (mob instanceof PathfinderMob walker && (last == null || age - last >= WANDER_EVERY)) {
                        wandered.put(mob, age);
                        // The walker tries a spot up to 10 blocks out and 4 up or down, away from
                        // the player. If there is none, it falls back to any spot within 8.
                        var to = DefaultRandomPos.getPosAway(walker, 10, 4, player.position());
                        if (to == null)
                            to = DefaultRandomPos.getPos(walker, 8, 4);
                        if (to != null)
                            walker.getNavigation().moveTo(to.x, to.y, to.z, 0.8);
                    }
                }

                // The set's add returns false for a mob already reached, so drowsing and the mote
                // line happen once per mob per play.
                if (heard.add(listener)) {
                    // Drowsy is only added when none is present, so an existing drowse is never
                    // overwritten.
                    if (Drowsy.depth(listener) == 0)
                        Drowsy.deepen(listener, 180, 0);
                    /** A line of motes drawn from the pipes to whatever was reached. */
                    var toward = listener.getEyePosition().subtract(at);
                    for (int i = 1; i <= 6; i++) {
                        // i/7 for i = 1..6 places six motes evenly between the pipes and the eyes,
                        // leaving out both ends.
                        Vec3 mote = at.add(toward.scale(i / 7.0));
                        world.sendParticles(NOTE_MOTE, mote.x, mote.y, mote.z, 1, 0.05, 0.05, 0.05, 0.0);
                    }
                }
            }
        }

        /** Hostile mobs within range that are not too great for the note. */
        private boolean hears(ServerPlayer player, LivingEntity mob) {
            return mob.distanceToSqr(player) <= PLAY_RANGE * PLAY_RANGE
                    && !Aim.tooGreat(mob) && Aim.hostile(player, mob);
        }

        /** Mobs within range, and not too great, are hidden from while the tune is unbroken. */
        @Override
        boolean hides(ServerPlayer player, Mob mob) {
            // Unlike hears, this does not require the mob to be hostile.
            return !broken && mob.distanceToSqr(player) <= PLAY_RANGE * PLAY_RANGE
                    && !Aim.tooGreat(mob);
        }

        /** Striking anything breaks the tune. */
        @Override
        void hit(ServerPlayer player, LivingEntity struck, LivingIncomingDamageEvent event) {
            broken = true;
        }

        /** A blow from any entity breaks the tune. */
        @Override
        void hurt(ServerPlayer player, LivingIncomingDamageEvent event) {
            // Only harm with an entity behind it breaks the tune. Falls, fire and the like do not.
            if (event.getSource().getEntity() != null || event.getSource().getDirectEntity() != null) {
                broken = true;
            }
        }

        @Override
        void end(ServerPlayer player) {
            var speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
            // This removes the modifier by the same id it was added under.
            if (speed != null)
                speed.removeModifier(PLAYING);
            SkinMoment.end(player);
            Cooldowns.stopActive(player);
        }
    }

    private static final ResourceLocation PLAYING = ResourceLocation.fromNamespaceAndPath("binding", "worn_playing");
    private static final int WANDER_EVERY = 40;
    /** The note's mote. */
    private static final DustParticleOptions NOTE_MOTE = new DustParticleOptions(
            new org.joml.Vector3f(0.7F, 0.84F, 1.0F), 0.8F);

    /**
     * Where the motes leave from: a quarter block ahead of the body, at head height.
     */
    private static net.minecraft.world.phys.Vec3 pipes(ServerPlayer player) {
        var ahead = net.minecraft.world.phys.Vec3
                .directionFromRotation(0.0F, player.yBodyRot).scale(0.25);
        return player.position().add(ahead.x, 1.7, ahead.z);
    }


    /**
     * Worn bubble. An ink bubble holds the player up with hidden levitation and turns
     * away blows from entities and explosions until it pops — on a strike, a second
     * cast, or a blow from something too great. It ends in a slow fall.
     */
    static Power.Result bubble(ServerPlayer player, CorpseData corpse) {
        ServerLevel world = player.serverLevel();
        // Riding is stopped first so the levitation lifts the player rather than being spent on a
        // mount.
        if (player.isPassenger())
            player.stopRiding();

        /** The hold: levitation with no particles and no icon. */
        player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, HOLD_BUBBLE, 0, false, false, false), player);
        player.resetFallDistance();

        world.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                SkyKinSounds.WELTER_ENGULF.get(), SoundSource.PLAYERS, 1.4F, 1.0F);
        world.sendParticles(INK, player.getX(), player.getY() + 1.1, player.getZ(), 30, 0.7, 0.7, 0.7, 0.02);

        PowerState.start(player, new Bubble());
        SkinMoment.show(player, (byte) 2, HOLD_BUBBLE);
        return Power.Result.lasting(HOLD_BUBBLE);
    }

    private static final int HOLD_BUBBLE = 120;

    /** The bubble, while it holds. */
    private static final class Bubble extends Lasting {
        /** Set once the bubble has burst. */
        private boolean popped;
        /** The tick it last shuddered — at most one shudder every five ticks. */
        private int shudderedAt = -100;

        Bubble() {
            super(HOLD_BUBBLE);
        }

        @Override
        boolean tick(ServerPlayer player) {
            if (popped)
                return false;
            player.resetFallDistance();
            if (age % 5 == 0) {
                player.serverLevel().sendParticles(INK, player.getX(), player.getY() - 0.1, player.getZ(), 2, 0.4,
                        0.05, 0.4, 0.0);
            }
            return true;
        }

        /**
         * Blows from entities and explosions are cancelled, with a shudder; a blow from
         * something too great pops the bubble instead.
         */
        @Override
        void hurt(ServerPlayer player, LivingIncomingDamageEvent event) {
            DamageSource damage = event.getSource();
            /** What cannot be refused passes. */
            if (popped || damage.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
                return;
            /** Damage with no entity behind it passes, unless it is an explosion. */
            Entity by = damage.getEntity() != null ? damage.getEntity() : damage.getDirectEntity();
            // Sourceless harm such as falling or fire passes through. Explosions are refused even
            // when no entity is behind them.
            if (by == null && !damage.is(DamageTypeTags.IS_EXPLOSION))
                return;

            // A blow from something too great is not cancelled. It lands, and it pops the bubble.
            if (by != null && Aim.tooGreat(by)) {
                popped = true;
                return;
            }

            // The blow is cancelled before the throttle check, so every refused blow is cancelled
            // even when no shudder plays.
            event.setCanceled(true);
            // Shudders come at most once every five ticks. The starting value of -100 makes the
            // first blow always shudder.
            if (age - shudderedAt < 5)
                return;
            shudderedAt = age;
            ServerLevel world = player.serverLevel();
            world.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                    SkyKinSounds.WELTER_HURT.get(), SoundSource.PLAYERS, 0.8F,
                    0.85F + world.random.nextFloat() * 0.2F);
            world.sendParticles(INK, player.getX(), player.getY() + 1.1, player.getZ(), 6, 0.7, 0.7, 0.7, 0.02);
            SkinMoment.show(player, (byte) 3, 0);
        }

        @Override
        boolean steadies() {
            return !popped;
        }

        /** Striking anything pops the bubble. */
        @Override
        void hit(ServerPlayer player, LivingEntity struck, LivingIncomingDamageEvent event) {
            popped = true;
        }

        /** Casting again pops it. */
        @Override
        boolean again(ServerPlayer player) {
            // Popping here leaves the ending to the next tick, which returns false once popped.
            popped = true;
            return true;
        }

        @Override
        void end(ServerPlayer player) {
            /** The bubble bursts. */
            ServerLevel world = player.serverLevel();
            var at = player.position().add(0.0, 1.1, 0.0);
            world.playSound(null, at.x, at.y, at.z, SkyKinSounds.WELTER_POP.get(),
                    SoundSource.PLAYERS, 1.5F, 0.9F + world.random.nextFloat() * 0.2F);
            world.sendParticles(INK, at.x, at.y, at.z, 40, 0.8, 0.8, 0.8, 0.08);
            world.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y, at.z, 12, 0.7, 0.7, 0.7, 0.05);
            world.sendParticles(ParticleTypes.WAX_OFF, at.x, at.y, at.z, 10, 0.7, 0.7, 0.7, 0.3);

            /**
             * Drop the bubble's own hidden levitation and leave a slow fall instead.
             */
            MobEffectInstance held = player.getEffect(MobEffects.LEVITATION);
            // Only a levitation that matches the bubble's own is removed: one with no icon and no
            // longer than HOLD_BUBBLE. A visible or longer levitation from elsewhere is left in
            // place.
            if (held != null && !held.showIcon() && held.getDuration() <= HOLD_BUBBLE) {
                player.removeEffect(MobEffects.LEVITATION);
            }
            // The slow fall is shown with its icon, unlike the hidden hold before it, and it lasts
            // 100 ticks.
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, true, true), player);
            player.resetFallDistance();
            SkinMoment.end(player);
            Cooldowns.stopActive(player);
        }
    }

    /**
     * The bubble's ink.
     */
    private static final DustParticleOptions INK = new DustParticleOptions(
            new org.joml.Vector3f(0.05F, 0.04F, 0.09F), 1.6F);

    /**
     * Worn starfall. The player crouches, springs up, then falls onto the aimed ground
     * and strikes everything around the landing; afterwards melee blows burn for a while.
     * Fails without a cooldown when there is no ground to land on.
     */
    static Power.Result starfall(ServerPlayer player, CorpseData corpse) {
        var to = landing(player);
        if (to == null)
            return Power.Result.fail("no_ground");
        ServerLevel world = player.serverLevel();

        world.playSound(null, player, SkyKinSounds.STARWRETCH_POUNCE.get(), SoundSource.PLAYERS, 1.4F, 1.1F);

        PowerState.start(player, new Fall(to));
        SkinMoment.show(player, (byte) 4, 20);
        return Power.Result.lasting(34);
    }

    /**
     * The ground under the aimed mob, the aimed block or the end of the reach; null when
     * there is none, when it is too far above the player, or when the player already
     * stands on it.
     */
    @Nullable
    private static Vec3 landing(ServerPlayer player) {
        ServerLevel world = player.serverLevel();

        LivingEntity on = Aim.target(player, STAR_REACH);
        Vec3 from;
        if (on != null) {
            // The search starts half a block above the aimed mob's feet.
            from = on.position().add(0.0, 0.5, 0.0);
        } else {
            BlockHitResult hit = Aim.block(player, STAR_REACH);
            // A block hit is pushed half a block out along the struck face, so the ground search
            // starts in the open space before the face rather than inside the block.
            from = hit.getType() == HitResult.Type.MISS
                    ? player.getEyePosition().add(player.getViewVector(1.0F).scale(STAR_REACH))
                    : hit.getLocation()
                            .add(net.minecraft.world.phys.Vec3
                                    .atLowerCornerOf(hit.getDirection().getNormal()).scale(0.5));
        }
        Vec3 to = StarwretchEntity.groundUnder(world, from, 24);
        // The landing is refused if it is more than 12 blocks above the player or within one block
        // of where the player stands (squared distance under 1).
        if (to == null || to.y - player.getY() > 12.0 || to.distanceToSqr(player.position()) < 1.0) {
            return null;
        }
        return to;
    }

    private static final double STAR_REACH = 16.0;
    /** Radius of the landing blast. */
    private static final double STAR_BLAST = 3.0;
    private static final double STAR_UP = 12.0;
    private static final float STAR_DAMAGE = 7.0F;
    private static final double STAR_SPRING = 1.25; // blocks/tick upward
    private static final int STAR_MAX_RISE = 16; // ticks of rising before the fall, however high the ceiling
    private static final int STAR_FALL = 14; // ticks the eased fall is spread over

    /**
     * How long, after the landing, the player's blows set things alight, and how long
     * each burn lasts.
     */
    private static final int STAR_BURNING = 300;
    private static final int STAR_BURN = 60;
    private static final DustParticleOptions SPARK = new DustParticleOptions(
            new org.joml.Vector3f(1.0F, 0.9F, 0.7F), 1.0F);

    /** The starfall: crouch, rise, fall, and land. */
    private static final class Fall extends Lasting {
        private static final int CROUCH = 0;
        private static final int RISING = 1;
        private static final int FALLING = 2;
        private static final int LANDED = 3;


        private final Vec3 landing;
        /** {@link #CROUCH}, {@link #RISING}, {@link #FALLING}, {@link #LANDED}. */
        private int phase = CROUCH;
        /** When the current {@link #phase} began. */
        private int phaseAt;
        /** Where the height starts — the eased fall is measured from the apex, not the trigger. */
        @Nullable
        private Vec3 top;

        Fall(Vec3 landing) {
            // The 50-tick budget covers the longest path: a 4-tick crouch, at most 16 ticks
            // rising, at most 18 falling, and a 10-tick stand, 48 ticks in all.
            super(50);
            this.landing = landing;
        }

        @Override
        boolean tick(ServerPlayer player) {
            ServerLevel world = player.serverLevel();
            int t = age - phaseAt;

            switch (phase) {
                /**
                 * The crouch: a few ticks still, then the launch.
                 */
                case CROUCH -> {
                    // The crouch holds the player still until age 4.
                    if (age < 4) {
                        return true;
                    }

                    /** A slight lean toward the landing, capped. */
                    var flat = landing.subtract(player.position()).multiply(1.0, 0.0, 1.0);
                    // The lean is 0.03 per block of horizontal distance, capped at 0.3, so a
                    // landing 6 blocks off gives 0.18. The length check avoids normalising a zero
                    // vector when the landing is straight below.
                    Vec3 lean = flat.lengthSqr() > 1.0E-4
                            ? flat.normalize().scale(Math.min(0.3, flat.length() * 0.03))
                            : Vec3.ZERO;
                    Fx.launch(player, new Vec3(lean.x, STAR_SPRING, lean.z));

                    /**
                     * The kick: a burst of the ground taken off from.
                     */
                    BlockState floor = world.getBlockState(player.blockPosition().below());
                    if (!floor.isAir()) {
                        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor),
                                player.getX(), player.getY() + 0.1, player.getZ(), 20, 0.5, 0.1, 0.5, 0.15);
                    }
                    world.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 0.2, player.getZ(),
                            16, 0.3, 0.1, 0.3, 0.12);
                    world.playSound(null, player.getX(), player.getY(), player.getZ(),
                            SkyKinSounds.STARWRETCH_SMASH.get(), SoundSource.PLAYERS, 0.8F, 1.5F);
                    phase = RISING;
                    phaseAt = age;
                }
                /**
                 * The rise: until the upward speed runs low, or for at most
                 * {@link #STAR_MAX_RISE} ticks.
                 */
                case RISING -> {
                    player.resetFallDistance();
                    world.sendParticles(SPARK, player.getX(), player.getY() + 0.6, player.getZ(), 3, 0.2, 0.3, 0.2,
                            0.0);
                    world.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 0.4, player.getZ(),
                            1, 0.1, 0.2, 0.1, 0.02);
                    // The t > 3 guard gives the launch a few ticks to take effect before low
                    // upward speed can end the rise. A low ceiling still ends it through the
                    // STAR_MAX_RISE cap.
                    if ((t > 3 && player.getDeltaMovement().y < 0.15) || t >= STAR_MAX_RISE) {
                        // The apex is fixed here, so the eased fall runs from where the rise
                        // actually stopped.
                        top = player.position();
                        phase = FALLING;
                        phaseAt = age;
                        /** The fall's skin moment, aimed at the landing. */
                        SkinMoment.show(player, (byte) 5, STAR_FALL, landing);
                    }
                }
                /**
                 * The fall: eased from the apex to the landing; it strikes on arrival, on
                 * reaching the ground, or after 18 ticks.
                 */
                case FALLING -> {
                    player.resetFallDistance();
                    // The strike comes on whichever happens first: 18 ticks of falling, touching
                    // ground, or coming within half a block of the landing (0.25 squared). The
                    // ground check waits until t > 2.
                    if (t >= 18 || (t > 2 && player.onGround()) || player.position().distanceToSqr(landing) < 0.25) {
                        strike(player, world);
                        phase = LANDED;
                        phaseAt = age;
                    } else {
                        Vec3 from = top != null ? top : player.position();
                        // Progress along the track is eased as (t/STAR_FALL)^1.5, so the fall
                        // starts slowly and speeds up. At t = 7 the player is at about 0.35 of the
                        // way and heads for about 0.43. Once t reaches STAR_FALL both values clamp
                        // to 1, so only the quarter-gap pull toward the landing remains.
                        double e2 = Math.pow(Math.min(1.0, t / (double) STAR_FALL), 1.5);
                        double e3 = Math.pow(Math.min(1.0, (t + 1) / (double) STAR_FALL), 1.5);
                        var next = from.lerp(landing, e3);
                        /** The step to the next point on the track, plus a quarter of the gap to
                         * the current one. */
                        var now = from.lerp(landing, e2);
                        // The velocity covers the next track step and also closes a quarter of any
                        // drift from the track each tick, so blocks or knockback that push the
                        // player off line are pulled back gradually rather than snapped.
                        player.setDeltaMovement(next.subtract(now).add(now.subtract(player.position()).scale(0.25)));
                        // This marks the motion to be sent to the player's client, since a
                        // server-side velocity change on a player is not otherwise applied there.
                        player.hurtMarked = true;
                        /** A light trail behind the player. */
                        world.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 0.9, player.getZ(),
                                2, 0.15, 0.15, 0.15, 0.01);
                        /**
                         * And a ring at the landing, growing as the fall goes on.
                         */
                        if (t % 2 == 0)
                            ring(world, landing, t / (float) STAR_FALL);
                    }
                }
                /** After the strike: a short stand, with no fall damage. */
                default -> {
                    player.resetFallDistance();
                    // The stand lasts 10 ticks after the strike, then the fall ends.
                    return t < 10;
                }
            }
            return true;
        }

        /** No fall damage during the starfall. */
        @Override
        void hurt(ServerPlayer player, LivingIncomingDamageEvent event) {
            if (event.getSource().is(DamageTypeTags.IS_FALL)) {
                event.setCanceled(true);
            }
        }

        /** Keeps running after the skin moment ends. */
        @Override
        boolean outlivesSkin() {
            return true;
        }

        @Override
        void end(ServerPlayer player) {
            Cooldowns.stopActive(player);
        }
    }

    /**
     * A ring of end rods at the landing, widening and filling with progress.
     */
    private static void ring(ServerLevel world, Vec3 at, float progress) {
        // The radius grows from 0.75 at progress 0 to 2.5 at progress 1, with 14 to 24 motes.
        // Rings drawn after t reaches STAR_FALL have progress above 1, so they grow slightly
        // wider.
        double r = 2.5 * (0.3 + 0.7 * progress);
        Fx.ring(world, ParticleTypes.END_ROD, at.add(0.0, 0.1, 0.0), r, 14 + (int) (10 * progress), 0.0);
    }

    /** The landing: effects, a brief light, and a blow to everything around. */
    private static void strike(ServerPlayer player, ServerLevel world) {
        Vec3 impact = player.position();
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.resetFallDistance();

        world.playSound(null, impact.x, impact.y, impact.z, SkyKinSounds.STARWRETCH_IMPACT.get(),
                SoundSource.PLAYERS, 2.5F, 0.95F + world.random.nextFloat() * 0.15F);
        world.sendParticles(ParticleTypes.FLASH, impact.x, impact.y + 0.5, impact.z, 1, 0.0, 0.0, 0.0, 0.0);
        /**
         * Rods, lava and smoke.
         */
        world.sendParticles(ParticleTypes.END_ROD, impact.x, impact.y + 0.3, impact.z, 40, 0.3, 0.2, 0.3, 0.25);
        world.sendParticles(ParticleTypes.LAVA, impact.x, impact.y + 0.2, impact.z, 12, 0.6, 0.1, 0.6, 0.0);
        world.sendParticles(ParticleTypes.LARGE_SMOKE, impact.x, impact.y + 0.4, impact.z, 16, 0.8, 0.3, 0.8, 0.02);
        var floor = world.getBlockState(net.minecraft.core.BlockPos.containing(impact).below());
        if (!floor.isAir()) {
            world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor),
                    impact.x, impact.y + 0.1, impact.z, 40, 1.0, 0.1, 1.0, 0.2);
        }
        /** A short-lived light at the impact. */
        EmberLightBlock.light(world, net.minecraft.core.BlockPos.containing(impact.x, impact.y + 0.5, impact.z),
                100);

        for (LivingEntity struck : Aim.around(player, STAR_BLAST)) {
            // Only mobs the blow actually hurt, and that are not too great, are shoved away from
            // the impact.
            if (struck.hurt(player.damageSources().mobAttack(player), STAR_DAMAGE) && !Aim.tooGreat(struck)) {
                Fx.shove(struck, struck.position().subtract(impact), 1.1, 0.45);
            }
        }
        SkinMoment.show(player, (byte) 6, 24);
        /** The burning blows that follow (see {@link #STAR_BURNING}). */
        PowerState.start(player, new Hot());
    }

    /** The burning: for a while after the landing, melee blows set what they strike alight. */
    private static final class Hot extends Lasting {
        Hot() {
            super(STAR_BURNING);
        }

        /**
         * Direct player attacks ignite what they strike, unless it is fire immune.
         */
        @Override
        void hit(ServerPlayer player, LivingEntity struck, LivingIncomingDamageEvent event) {
            // Only the player's own direct melee ignites. Projectiles and other damage types do
            // not.
            if (event.getSource().getDirectEntity() != player
                    || !event.getSource().is(net.minecraft.world.damagesource.DamageTypes.PLAYER_ATTACK)
                    || struck.fireImmune())
                return;

            struck.igniteForTicks(STAR_BURN);
            player.serverLevel().sendParticles(ParticleTypes.FLAME, struck.getX(), struck.getY(0.6), struck.getZ(),
                    8, 0.2, 0.3, 0.2, 0.02);
        }
    }
}
