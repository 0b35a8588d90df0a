package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.deep.kin.DeepKinSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.GameEventTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/** The DeepKin corpse powers: the lantern lure, the drag under, and the keen. */
final class DeepKinPowers {
    private DeepKinPowers() {}

    // ----- Lantern Lure: set a lure in the water; the mud takes it, a stander steps on it -----

    /** How long the light shines before it gives up. */
    private static final int WAIT_TICKS  = 300;
    /** The warning before the lure strikes: mud surfaces all around, then the grab. */
    private static final int WAIT_TELL   = 4;
    /** How close something must come, flat, to set the jaws off. */
    private static final double WAIT_TRIGGER = 3.0;
    private static final double WAIT_REACH   = 2.6;
    private static final double LURE_RANGE   = 16.0;
    /** How far the caster may wander before the jaws go off (blocks). */
    private static final double WAIT_STILL   = 0.6;
    /** The bite's damage. */
    private static final float  WAIT_BITE    = 10.0f;
    private static final int    WAIT_HOLD    = 30;
    private static final int    WAIT_GASP    = 40;
    /** The marker's color: warm lantern light. */
    private static final DustParticleOptions LURE_LIGHT =
            new DustParticleOptions(new Vector3f(0.86f, 0.92f, 0.5f), 0.75f);

    /**
     * Mobs within 16 blocks that target the caster lose track of them. The lure keeps them hidden
     * until it goes off (see hides).
     */
    static Power.Result lieInWait(ServerPlayer player, CorpseData corpse) {
        ServerLevel level = player.serverLevel();
        Fx.play(player, DeepKinSounds.LANTERNJAW_SINK, 0.9f, 1.2f);
        mud(level, player.position(), 14, 0.5);
        // Mobs hunting the caster lose track of them.
        for (Mob mob : level.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(16), m -> m.getTarget() == player))
            WaterPowers.lose(mob);
        PowerState.start(player, new Lure(player.position()));
        return Power.Result.lasting(WAIT_TICKS);
    }

    private static final class Lure extends Lasting {
        private final Vec3 at;
        /** The tick the mud started closing in, or -1 while only the light shows. */
        private int setOffAt = -1;

        Lure(Vec3 at) {
            // Five ticks past WAIT_TICKS, so a lure that times out at age 300 still has room for
            // the four tell ticks and the snap at age 304.
            super(WAIT_TICKS + 5);
            this.at = at;
        }

        @Override
        boolean tick(ServerPlayer player) {
            ServerLevel level = player.serverLevel();
            if (setOffAt < 0) {
                // The light bobs half a block above the head, rising and falling by at most 0.08.
                Vec3 lure = player.position().add(0, player.getBbHeight() + 0.5 + Mth.sin(age * 0.15f) * 0.08, 0);
                if (age % 2 == 0)
                    level.sendParticles(LURE_LIGHT, lure.x, lure.y, lure.z, 1, 0.02, 0.02, 0.02, 0.0);
                if (age % 40 == 1)
                    Fx.play(player, DeepKinSounds.LANTERNJAW_LURE, 0.8f, 1.0f);
                // Every so often, idle enemies nearby are drawn toward the light.
                if (age % 10 == 5)
                    draw(player);
                // Timing out, stepping off the spot, or something coming near all end in the same
                // tell and bite.
                if (age >= WAIT_TICKS || moved(player) || somethingClose(player))
                    setOff(player);
                return true;
            }
            // Ticks since the jaws went off. Ticks 0 to 3 show the heave and tick 4 bites, then
            // the power ends.
            int t = age - setOffAt;
            if (t < WAIT_TELL) {
                heave(level, player.position());
                return true;
            }
            snap(player);
            return false;
        }

        /** Enemies nearby with no target, that the caster may hit and that aren't too great,
         *  walk toward the caster unless already close. */
        private void draw(ServerPlayer player) {
            Vec3 p = player.position();
            for (Mob mob : player.serverLevel().getEntitiesOfClass(Mob.class,
                    player.getBoundingBox().inflate(16, 6, 16),
                    m -> m instanceof Enemy && m.getTarget() == null
                            && Aim.hittable(player, m) && !Aim.tooGreat(m))) {
                // 9.0 is three blocks squared. Mobs already that close are not given a new path.
                if (mob.distanceToSqr(p) > 9.0)
                    mob.getNavigation().moveTo(p.x, p.y, p.z, 1.0);
            }
        }

        private boolean moved(ServerPlayer player) {
            Vec3 d = player.position().subtract(at);
            // Only sideways drift or a rise beyond 0.6 counts as moving. Sinking or falling never
            // sets the jaws off.
            return d.horizontalDistanceSqr() > WAIT_STILL * WAIT_STILL || d.y > WAIT_STILL;
        }

        private boolean somethingClose(ServerPlayer player) {
            Vec3 p = player.position();
            // The box reaches 2 blocks up and down, and the flat check keeps only things within a
            // 3-block circle.
            return !player.level().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(WAIT_TRIGGER, 2, WAIT_TRIGGER),
                    e -> Aim.hittable(player, e)
                            && flat(e.position().subtract(p)) <= WAIT_TRIGGER * WAIT_TRIGGER).isEmpty();
        }

        private void setOff(ServerPlayer player) {
            setOffAt = age;
            Fx.play(player, DeepKinSounds.LANTERNJAW_TENSE, 1.2f, 1.5f);
        }

        /**
         * Only the first hit while waiting matters. Once set off, further hits change nothing.
         */
        @Override void hurt(ServerPlayer player, LivingIncomingDamageEvent event) {
            // Struck while waiting: the jaws go off early.
            if (setOffAt < 0) setOff(player);
        }

        /**
         * Once the jaws go off, the caster can be seen again for the tell and the bite.
         */
        @Override boolean hides(ServerPlayer player, Mob mob) {
            // Hidden from mobs until the jaws go off.
            return setOffAt < 0;
        }

        @Override void end(ServerPlayer player) {
            Cooldowns.stopActive(player);
        }
    }

    /** The bite: everything between the jaws and the ground. */
    private static void snap(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 p = player.position();
        Fx.play(player, DeepKinSounds.LANTERNJAW_SNAP, 1.6f, Fx.pitch(level.random, 1.0f));
        mud(level, p, 40, 1.0);
        Fx.burst(level, ParticleTypes.CRIT, p.add(0, 0.9, 0), 14, 1.0, 0.3, 1.0, 0.2);
        // The box runs from 1.5 below to 2.5 above the caster's feet and 2.6 to each side. The
        // flat check below trims its corners to a circle.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(p, p).inflate(WAIT_REACH, 0, WAIT_REACH).expandTowards(0, 2.5, 0).expandTowards(0, -1.5, 0),
                e -> Aim.hittable(player, e))) {
            Vec3 d = victim.position().subtract(p);
            if (flat(d) > WAIT_REACH * WAIT_REACH || !jawsReach(player, victim)) continue;
            // A victim that takes no damage gets no slow and no pull.
            if (!victim.hurt(player.damageSources().mobAttack(player), WAIT_BITE)) continue;
            Fx.burst(level, ParticleTypes.CRIT, Fx.middle(victim), 6, 0.2, 0.1);
            // Too-great victims still take the bite but are neither held nor pulled.
            if (Aim.tooGreat(victim)) continue;
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, WAIT_HOLD, 4, false, true, true), player);
            Vec3 in = new Vec3(-d.x, 0, -d.z);
            // A victim standing right over the centre gets no sideways pull. Any other gets
            // exactly 0.25 toward the centre.
            if (in.lengthSqr() > 1.0e-4) in = in.normalize().scale(0.25);
            victim.push(in.x, 0.05, in.z);
            // Flags the new motion so it is sent to the client.
            victim.hurtMarked = true;
        }
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, WAIT_GASP, 1, false, false, true), player);
        // The gasp sound comes 8 ticks after the bite.
        PowerState.start(player, Lasting.after(8, who ->
                Fx.play(who, DeepKinSounds.LANTERNJAW_GASP, 0.8f, 1.1f)));
        level.gameEvent(player, GameEvent.ENTITY_ACTION, p);
    }

    /** Whether a clear line runs from the caster's middle to the victim's eyes or its centre. */
    private static boolean jawsReach(ServerPlayer player, LivingEntity victim) {
        Vec3 from = player.position().add(0, 1.0, 0);
        // One clear line to either point is enough, so a victim with only its eyes or only its
        // middle showing can still be bitten.
        return from(player, from, victim.getEyePosition()) || from(player, from, victim.getBoundingBox().getCenter());
    }

    private static boolean from(ServerPlayer player, Vec3 from, Vec3 to) {
        // Only block colliders stop the line. Fluids are ignored, so the jaws bite through water.
        return player.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    /** Mud surfacing in a ring: the only warning. */
    private static void heave(ServerLevel level, Vec3 at) {
        BlockParticleOption dirt = new BlockParticleOption(ParticleTypes.BLOCK, ground(level, at));
        Fx.ring(level, dirt, at.add(0, 0.1, 0), 2.6, 18, 0.12);
        // The inner bubble ring sits at 0.6 of the outer one. The outer ring's 2.6 matches
        // WAIT_REACH, marking where the bite lands.
        Fx.ring(level, ParticleTypes.BUBBLE_POP, at.add(0, 0.15, 0), 1.56, 8, 0.02);
    }

    private static void mud(ServerLevel level, Vec3 at, int count, double spread) {
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground(level, at)),
                at.x, at.y + 0.3, at.z, count, spread, 0.3, spread, 0.15);
    }

    private static BlockState ground(ServerLevel level, Vec3 at) {
        BlockState below = level.getBlockState(BlockPos.containing(at.x, at.y - 0.2, at.z));
        // With air underfoot, the mud texture stands in, so the particles always have a block to
        // show.
        return below.isAir() ? Blocks.MUD.defaultBlockState() : below;
    }

    /**
     * Squared horizontal distance. Callers compare it against a squared radius.
     */
    private static double flat(Vec3 d) {
        return d.x * d.x + d.z * d.z;
    }

    // ----- Dragging the Deep: haul out of the water, or drag under if already soaked -----

    private static final int    DRAG_LUNGE  =  16;
    private static final int    DRAG_HOLD   =  60;
    private static final float  DRAG_SEIZE  = 4.0f;
    private static final float  DRAG_BITE   = 3.0f;
    /** The hold breaks after the caster takes this much damage. */
    private static final float  DRAG_BREAK  = 6.0f;

    static Power.Result dragUnder(ServerPlayer player, CorpseData corpse) {
        ServerLevel level = player.serverLevel();
        // Whether this is a dive or a leap is settled once, at the cast. Drag.dive never changes
        // afterward.
        boolean wet = wet(player);
        // In fluid, lunge along the view; on land, leap forward and a little up.
        Vec3 push = wet ? player.getViewVector(1.0f).scale(1.3)
                : Aim.flatLook(player).scale(1.05).add(0, 0.28, 0);
        Fx.play(player, DeepKinSounds.SINKER_RISE, 1.3f, Fx.pitch(level.random, 1.0f));
        Fx.burst(level, wet ? ParticleTypes.BUBBLE : ParticleTypes.SPLASH, Fx.middle(player), 20, 0.4, 0.1);
        Fx.launch(player, push);
        PowerState.start(player, new Drag(wet));
        return Power.Result.lasting(DRAG_LUNGE + DRAG_HOLD);
    }

    private static final class Drag extends Lasting {
        private final boolean dive;
        private @Nullable LivingEntity held;
        private int caughtAt = -1;
        /** While airborne you're still snatching mid-leap; grounding ends it. A dive just dives. */
        private boolean airborne;
        private float taken;

        Drag(boolean dive) {
            // One tick past the reported 76 (16 + 60), so the last hold tick still runs.
            super(DRAG_LUNGE + DRAG_HOLD + 1);
            this.dive = dive;
        }

        @Override
        boolean tick(ServerPlayer player) {
            ServerLevel level = player.serverLevel();
            if (caughtAt < 0) {
                // Lunging: seize the first thing touched. A leap ends on landing (or on the ground
                // after a short grace); either way the lunge runs out after DRAG_LUNGE ticks.
                if (!player.onGround()) airborne = true;
                else if (!dive && (airborne || age > 8)) return false;
                if (age > DRAG_LUNGE) return false;
                if (age % 2 == 0)
                    Fx.burst(level, wet(player) ? ParticleTypes.BUBBLE : ParticleTypes.DRIPPING_WATER,
                            Fx.middle(player), 3, 0.3, 0.02);
                List<LivingEntity> touched = level.getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(0.7), e -> Aim.hittable(player, e));
                // Only the first entity in the list is tried. If seize fails, the whole power
                // ends.
                return touched.isEmpty() || seize(player, touched.get(0));
            }
            LivingEntity victim = held;
            // The hold breaks after 6 damage taken, on death, removal, a change of level, more
            // than 6 blocks apart (36 squared), or after DRAG_HOLD ticks.
            if (victim == null || taken >= DRAG_BREAK || !victim.isAlive() || victim.isRemoved()
                    || victim.level() != player.level()
                    || victim.distanceToSqr(player) > 36.0 || age - caughtAt > DRAG_HOLD) {
                return false;
            }
            // Hold the victim in front of the caster; sunk and drowning only when either is in fluid.
            boolean under = wet(player) || wet(victim);
            // The hold point is 0.9 blocks plus half the victim's width ahead, and half a block
            // lower when either is in fluid.
            Vec3 hold = player.position().add(Aim.flatLook(player).scale(0.9 + victim.getBbWidth() * 0.5))
                    .add(0, under ? -0.5 : 0, 0);
            // Each tick closes 35% of the gap to the hold point.
            Vec3 pull = hold.subtract(victim.position()).scale(0.35);
            // Never lifted; in fluid, always sinking.
            victim.setDeltaMovement(pull.x, under ? Math.min(pull.y, -0.04) : Math.min(pull.y, 0.0), pull.z);
            victim.hurtMarked = true;
            // Clears fall distance so the drag itself builds up no fall damage.
            victim.resetFallDistance();
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 3, false, false, true), player);
            if (victim instanceof Mob mob) mob.getNavigation().stop();
            if (under && victim.isUnderWater() && !victim.canBreatheUnderwater())
                victim.setAirSupply(Math.max(0, victim.getAirSupply() - 5));

            int since = age - caughtAt;
            // Bites land at 19, 39 and 59 ticks after the catch, three in a full hold.
            if (since % 20 == 19 && victim.hurt(player.damageSources().mobAttack(player), DRAG_BITE))
                Fx.play(player, DeepKinSounds.SINKER_DRAG, 1.0f, Fx.pitch(player.getRandom(), 1.0f));
            if (since % 4 == 0)
                Fx.burst(level, under ? ParticleTypes.BUBBLE_POP : ParticleTypes.DRIPPING_WATER,
                        Fx.middle(victim), 5, victim.getBbWidth() * 0.4, 0.02);
            return true;
        }

        /** Bite the victim and, unless it is too big, hold on to it. */
        private boolean seize(ServerPlayer player, LivingEntity victim) {
            ServerLevel level = player.serverLevel();
            Fx.play(player, DeepKinSounds.SINKER_GRAB, 1.4f, Fx.pitch(level.random, 1.0f));
            Fx.burst(level, ParticleTypes.SPLASH, Fx.middle(victim), 24, 0.4, 0.2);
            // If the seize does no damage, nothing is held and the lunge ends.
            if (!victim.hurt(player.damageSources().mobAttack(player), DRAG_SEIZE)) return false;
            // Boss-class or oversized prizes can't be held.
            if (Aim.tooGreat(victim) || victim.getBbWidth() > 2.0f || victim.getBbHeight() > 3.0f) return false;
            if (victim.isPassenger()) victim.stopRiding();
            held = victim;
            caughtAt = age;
            return true;
        }

        @Override void hurt(ServerPlayer player, LivingIncomingDamageEvent event) {
            // Only damage taken after the catch counts toward DRAG_BREAK.
            if (caughtAt >= 0) taken += event.getAmount();
        }

        @Override boolean holds(Entity entity) {
            return caughtAt >= 0 && entity == held;
        }

        @Override void end(ServerPlayer player) {
            Cooldowns.stopActive(player);
            if (held != null && held.isAlive())
                Fx.burst(player.serverLevel(), ParticleTypes.SPLASH, Fx.middle(held), 12, 0.3, 0.1);
        }
    }

    /** In any fluid but lava. */
    private static boolean wet(Entity entity) {
        return entity.isInFluidType() && !entity.isInLava();
    }

    // ----- The Keening Hush: mark everything heard during the keen, then haul it in -----

    private static final int    KEEN_TELL   = 16;  // the rise before the keen
    private static final int    KEEN_TICKS  = 60;  // the keen itself
    private static final double KEEN_RANGE  = 20;
    private static final double KEEN_SHORT  = 2.4; // how far short of the caster the yank stops
    private static final float  KEEN_DAMAGE = 6f;
    private static final int    KEEN_SLOW    = 60;
    /** The keen's color: deep teal. */
    private static final DustParticleOptions KEEN_RING =
            new DustParticleOptions(new Vector3f(0.55f, 0.85f, 0.72f), 1.3f);
    /** Keenings in progress by caster, fed by {@link #heard}. */
    private static final Map<UUID, Keening> KEENING = new HashMap<>();

    static Power.Result keen(ServerPlayer player, CorpseData corpse) {
        Fx.play(player, DeepKinSounds.KEENER_KEEN_RISE, 1.6f, 1.15f);
        PowerState.start(player, new Keening(player));
        return Power.Result.lasting(KEEN_TELL + KEEN_TICKS);
    }

    private static final class Keening extends Lasting {
        private final UUID who;
        /** Creatures heard while the keen lasts. */
        private final Set<UUID> heard = new HashSet<>();

        Keening(ServerPlayer player) {
            // One tick past the reported 76, so the haul at age 76 still runs.
            super(KEEN_TELL + KEEN_TICKS + 1);
            who = player.getUUID();
        }

        @Override
        boolean tick(ServerPlayer player) {
            ServerLevel level = player.serverLevel();
            if (age < KEEN_TELL) {
                // The call rising: threads gathering at the throat.
                if (age % 2 == 0) {
                    Vec3 throat = player.getEyePosition().subtract(0, 0.45, 0);
                    Vec3 from = throat.add(level.random.nextGaussian() * 1.2,
                            level.random.nextGaussian() * 0.6, level.random.nextGaussian() * 1.2);
                    Vec3 v = throat.subtract(from).scale(0.15);
                    level.sendParticles(KEEN_RING, from.x, from.y, from.z, 0, v.x, v.y, v.z, 1.0);
                }
                return true;
            }
            // Listening starts only when the keen itself sounds. Nothing made during the rise is
            // heard.
            if (age == KEEN_TELL) {
                KEENING.put(who, this);
                Fx.play(player, DeepKinSounds.KEENER_KEEN, 2.5f, 1.0f);
                level.gameEvent(player, GameEvent.ENTITY_ACTION, player.position());
            }
            int t = age - KEEN_TELL;
            // Waves of pressure outward.
            if (t % 3 == 0) rings(level, player.position(), t);
            // At t == 60 the keen ends with the haul.
            if (t < KEEN_TICKS) return true;
            haul(player);
            return false;
        }

        /** The call ends: everything it heard and can still be seen is hurt and dragged in. */
        private void haul(ServerPlayer player) {
            // Removed first, so events raised while hauling aren't added to the set being walked.
            KEENING.remove(who);
            ServerLevel level = player.serverLevel();
            int hauled = 0;
            for (UUID id : heard) {
                // Things are heard within 20 blocks but hauled within 24, so a creature that
                // wandered a little farther off is still caught.
                if (!(level.getEntity(id) instanceof LivingEntity near) || !near.isAlive()
                        || !Aim.hittable(player, near) || near.distanceToSqr(player) > 24.0 * 24.0)
                    continue;
                if (!player.hasLineOfSight(near)) continue;
                hauled++;
                if (near instanceof ServerPlayer other)
                    other.displayClientMessage(Component.translatable("message.binding.deepkin.keener.heard")
                            .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
                near.hurt(player.damageSources().mobAttack(player), KEEN_DAMAGE);
                if (Aim.tooGreat(near)) continue; // hurt, but too great to move
                Vec3 to = player.position().subtract(near.position());
                double d = to.horizontalDistance();
                Vec3 yank = d > 0.01
                        ? new Vec3(to.x, 0, to.z).normalize().scale(Math.min(3.0, Math.max(0, d - KEEN_SHORT) / 7.3))
                        : Vec3.ZERO;
                if (near.isPassenger()) near.stopRiding();
                // Stop it dead, then yank it in with one shove.
                near.setDeltaMovement(0, 0, 0);
                near.push(yank.x, 0.45, yank.z);
                near.hurtMarked = true;
                near.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, KEEN_SLOW, 1), player);
                level.sendParticles(ParticleTypes.SONIC_BOOM, near.getX(), near.getY(0.5), near.getZ(), 1, 0, 0, 0, 0);
            }
            Fx.play(player, hauled > 0 ? DeepKinSounds.KEENER_PULL : DeepKinSounds.KEENER_SILENT, hauled > 0 ? 2.2f : 1.4f, 1.0f);
        }

        @Override void end(ServerPlayer player) {
            // Also removed here, so a keen cut short stops collecting.
            KEENING.remove(who);
            Cooldowns.stopActive(player);
        }
    }

    /** A game event caused by a living thing: every keener in range who may hit it marks it as heard.
     *  Sneaking past sneak-ignored events and dampened sounds go unheard. */
    static void heard(ServerLevel level, Holder<GameEvent> event, Vec3 at, @Nullable Entity cause) {
        // Only living causes of events a warden can listen to are marked.
        if (KEENING.isEmpty() || !(cause instanceof LivingEntity living)
                || !event.is(GameEventTags.WARDEN_CAN_LISTEN)) return;
        if (cause.isSteppingCarefully() && event.is(GameEventTags.IGNORE_VIBRATIONS_SNEAKING)) return;
        if (cause.dampensVibrations()) return;
        // Walks a copy of the entries, so the map may change without breaking the loop.
        for (Map.Entry<UUID, Keening> e : List.copyOf(KEENING.entrySet())) {
            // Only keeners in this level are found. A keener's own sounds never mark themselves.
            if (!(level.getPlayerByUUID(e.getKey()) instanceof ServerPlayer keener)
                    || keener == cause || keener.distanceToSqr(at) > 20.0 * 20.0
                    || !Aim.hittable(keener, living)) continue;
            e.getValue().heard.add(living.getUUID());
        }
    }

    /** One wavefront of the keen, spreading outward with time. */
    private static void rings(ServerLevel level, Vec3 at, int t) {
        // The radius grows from 2 at t = 0 to 19 at t = 60.
        double r = 2.0 + t / (double) KEEN_TICKS * (KEEN_RANGE - 3.0);
        // Three points per block, capped at 64. At r = 19 that gives 57.
        int n = Math.min(64, (int) (r * 3.0));
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            level.sendParticles(KEEN_RING, at.x + Math.cos(a) * r, at.y + 0.15, at.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
    }

    /** Drop every keening in progress. */
    static void forgetAll() {
        KEENING.clear();
    }
}
