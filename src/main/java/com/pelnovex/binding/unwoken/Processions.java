package com.pelnovex.binding.unwoken;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.openeye.OpenEye;
import com.pelnovex.binding.unwoken.well.GreatBellBlockEntity;
import com.pelnovex.binding.unwoken.well.WellLayout;
import com.pelnovex.binding.unwoken.well.Wells;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Unwoken Processions:
 * <ul>
 *   <li><b>At night</b>: a Priest and a few Acolytes set out near a player toward the nearest
 *       Well, walk to it and go down its stair.</li>
 *   <li><b>At the open Eye</b> (≤2 tolls a night): a Bellwarden and Acolytes (sometimes a Priest)
 *       walk toward a player and ring a toll, with a boss bar for everyone close. When the toll
 *       is done the Eye shuts and they leave. Killing the Bellwarden breaks the toll.</li>
 * </ul>
 * Followers keep their spacing behind the walker ahead, or follow the leader's trail when they
 * fall far behind; stragglers that stay out of formation too long fade away.
 */
public final class Processions {
    private Processions() {
    }

    // ---- tuning ----
    /** Ambient night processions: each player is looked at every 2 minutes. */
    private static final int LOOK_EVERY = 20 * 120;
    /** ...with a one-in-this chance. */
    private static final int CHANCE = 6;
    /** Only Wells this close to walk to. */
    private static final int WELL_REACH = 800;
    /** At most this many night processions walking at once, world-wide. */
    private static final int AT_ONCE = 3;

    /** Toll checks, every 5 minutes, tried only while the Eye is open. */
    private static final int TOLL_EVERY = 20 * 300;
    private static final int TOLL_CHANCE = 2;
    private static final int TOLLS_A_NIGHT = 2;
    /** How close the Bellwarden gets before it rings. */
    private static final double TOLL_STOP = 20;
    /** A stuck toll rings from this far. */
    private static final double TOLL_BAR = 48;
    /** How long a toll rings. */
    private static final int TOLL_TICKS = 20 * 60;
    /** One peal per this many ticks, for the whole toll. */
    private static final int PEAL_LENGTH = 70;

    /** Walkers' speed. */
    private static final double WALK = 0.2;
    /** How far ahead a night procession's leader sets its next waypoint. */
    private static final double LEG = 20;

    /** Spacing between the folk of a procession. */
    private static final double SPACING = 1.9;
    /** Gap beyond the spacing at which the formation counts as stretched. */
    private static final double STRETCH = 8;
    /** A follower's catch-up target is at most this far away. */
    private static final double CATCH_UP = 12;

    /** A new trail point is marked this far from the last one. */
    private static final double TRAIL_STEP = 1.5;

    /** Ticks a stretched procession waits before its stragglers fade. */
    private static final int WAIT_AT_MOST = 20 * 20;

    public enum Stage {
        /** Walking toward the Well, or a toll toward its player. */
        WALKING,
        /** Going down the Well's stair. */
        DESCENDING,
        /** A toll ringing near its player. */
        RINGING,
        /** A toll walking away, after ringing or once the Eye shuts. */
        LEAVING,
        /** A toll whose Bellwarden was killed: it lingers while the Eye is open at night. */
        BROKEN
    }

    public static final class Procession {
        final List<UnwokenEntity> walkers = new ArrayList<>();
        /** A toll (led by a Bellwarden) or a night procession (led by a Priest). */
        final boolean toll;
        /** The Well the procession belongs to; a toll's may be null. */
        @Nullable
        final BlockPos well;
        /** Toll only: the player walked toward. */
        @Nullable
        UUID toward;
        /** Toll: the player's position; procession: the Well's mouth. Updated as the toll closes. */
        Vec3 goal;
        Stage stage = Stage.WALKING;
        int ticks;
        /** Checks in a row in which the leader made little headway. */
        int stuck;
        /** Ticks spent stretched, up to {@link #WAIT_AT_MOST}. */
        int waited;
        /** Whether the formation is stretched; the leader holds while it is. */
        boolean stretched;
        /**
         * -1 until the toll starts ringing, then counts toll ticks.
         */
        int tollTicks = -1;
        Vec3 lastPlace;
        /** Where the leader walks. */
        @Nullable
        Vec3 waypoint;
        /**
         * The leader's position on arrival: where it rings and the centre the others circle.
         */
        @Nullable
        Vec3 ring;
        /** The toll's boss bar while it rings. */
        @Nullable
        ServerBossEvent bar;

        // ---- downstairs ----
        // how far down the stair each walker on it is; each step is 18 further.
        final java.util.Map<UnwokenEntity, Double> down = new java.util.HashMap<>();

        // ---- on foot ----
        /** Where the leader has actually been. */
        final List<Vec3> trail = new ArrayList<>();
        /** How far along the trail each follower on it is. */
        final java.util.Map<UnwokenEntity, Integer> onTrail = new java.util.HashMap<>();

        void markTrail() {
            UnwokenEntity leader = leader();
            if (leader == null) {
                return;
            }
            Vec3 at = leader.position();
            if (trail.isEmpty() || trail.get(trail.size() - 1).distanceToSqr(at) >= TRAIL_STEP * TRAIL_STEP) {
                trail.add(at);
            }
            // The trail is capped at 160 points, but only points every follower has already passed
            // are dropped. Followers not on the trail count as MAX_VALUE, so they never hold
            // points back. For example, with 170 points and the rearmost follower at index 4, only
            // 4 are dropped and 166 remain. With nobody on the trail, 10 are dropped.
            if (trail.size() > 160) {
                int least = Integer.MAX_VALUE;
                for (int k = 1; k < walkers.size(); k++) {
                    least = Math.min(least, onTrail.getOrDefault(walkers.get(k), Integer.MAX_VALUE));
                }
                int drop = Math.min(least, trail.size() - 160);
                if (drop > 0) {
                    trail.subList(0, drop).clear();
                    // Indices shift down by the number dropped so they still point at the same
                    // places; a follower that was before the cut lands on 0.
                    onTrail.replaceAll((walker, at2) -> Math.max(0, at2 - drop));
                }
            }
        }

        Procession(boolean toll, @Nullable BlockPos well, Vec3 goal) {
            this.toll = toll;
            this.well = well;
            this.goal = goal;
            this.lastPlace = goal;
        }

        /** A toll that hasn't been broken. */
        public boolean tolling() {
            return toll && stage != Stage.BROKEN;
        }

        public boolean isToll() {
            return toll;
        }

        public Stage stage() {
            return stage;
        }

        @Nullable
        UnwokenEntity leader() {
            return walkers.isEmpty() ? null : walkers.get(0);
        }

        /** A walker is gone: drop it from the procession. */
        void lost(UnwokenEntity who, DamageSource source) {
            // This must be read before the removal, since afterwards leader() is the next walker.
            boolean wasLeader = leader() == who;
            walkers.remove(who);
            down.remove(who);
            onTrail.remove(who);
            if (toll && wasLeader && who instanceof UnwokenBellwardenEntity
                    && (stage == Stage.WALKING || stage == Stage.RINGING)) {
                // The toll's Bellwarden falling breaks the toll.
                breakToll(this, source.getEntity() instanceof LivingEntity killerLiving ? killerLiving : null);
            }
        }

        /** Where this walker should head now, or {@code null} to stand. */
        @Nullable
        Vec3 targetFor(UnwokenEntity walker) {
            int i = walkers.indexOf(walker);
            if (i < 0) {
                return null;
            }
            Double phi = down.get(walker);
            if (phi != null && well != null) {
                return WellLayout.stairPoint(well, phi);
            }
            // Ringing followers stand evenly on a circle of radius 3.2 around the ring point, and
            // the leader stands still. With 4 followers they sit at 0°, 90°, 180° and 270°, and
            // the first is 3.2 toward negative z.
            if (stage == Stage.RINGING) {
                if (i == 0 || ring == null) {
                    return null;
                }
                int n = walkers.size() - 1;
                double a = (i - 1) * Math.PI * 2 / Math.max(1, n);
                return ring.add(Math.sin(a) * 3.2, 0, -Math.cos(a) * 3.2);
            }
            if (i == 0) {
                // The leader holds while the formation is stretched.
                return (stretched && stage == Stage.WALKING) ? null : waypoint;
            }
            UnwokenEntity ahead = walkers.get(i - 1);
            Vec3 me = walker.position();
            Vec3 them = ahead.position();
            Vec3 back = me.subtract(them);
            double len = back.horizontalDistance();
            if (len < 1.0e-3) {
                // Standing on the one ahead: no direction to keep.
                return null;
            }
            // The trail is only used while walking and when more than 4.9 from the one ahead.
            // Inside that, or while descending, ringing or leaving, plain spacing applies.
            if (me.distanceTo(them) <= 4.9 || stage != Stage.WALKING || trail.isEmpty()) {
                // Close enough, or no trail to follow: keep SPACING behind the one ahead.
                onTrail.remove(walker);
                // This is SPACING behind the one ahead, on the line from it back toward this
                // walker.
                Vec3 to = them.add(back.x / len * SPACING, 0, back.z / len * SPACING);
                Vec3 way = to.subtract(me);
                // A far target is cut to a point CATCH_UP (12) along the way, so each path request
                // stays short.
                return way.length() > CATCH_UP ? me.add(way.normalize().scale(CATCH_UP)) : to;
            }
            // Far behind while walking: follow the leader's trail instead.
            Integer at = onTrail.get(walker);
            int idx;
            // Rejoin by nearest point when there is no index, the index is past the end, or its
            // point is more than 16 blocks away (256 = 16²).
            if (at == null || at >= trail.size() || trail.get(at).distanceToSqr(me) > 256) {
                // Rejoin the trail at the point nearest this walker.
                idx = 0;
                double near = Double.MAX_VALUE;
                for (int k = 0; k < trail.size(); k++) {
                    double d = trail.get(k).distanceToSqr(me);
                    if (d < near) {
                        near = d;
                        idx = k;
                    }
                }
            } else {
                idx = at;
            }
            // A short lead along it: the nearest of the next few points.
            for (int k = idx + 1; k < trail.size() && k <= idx + 6; k++) {
                if (trail.get(k).distanceToSqr(me) < trail.get(idx).distanceToSqr(me)) {
                    idx = k;
                }
            }
            // Step on once this point is reached, but never past the last point.
            if (idx < trail.size() - 1 && arrived(walker, trail.get(idx), 1.6)) {
                idx++;
            }
            onTrail.put(walker, idx);
            return trail.get(idx);
        }

        /** Walk speed, scaled so every kind walks alike; followers hurry or slow to keep their
            spacing, and leaving is quicker. */
        double speedFor(UnwokenEntity walker, Vec3 to) {
            // Dividing by the walker's own base speed makes every kind cover ground alike. For
            // example, a base speed of 0.25 gives a multiplier of 0.8. The 0.05 floor keeps a zero
            // or tiny attribute from blowing it up.
            double base = WALK / Math.max(0.05, walker.getAttributeBaseValue(Attributes.MOVEMENT_SPEED));
            int i = walkers.indexOf(walker);
            if (i > 0 && stage != Stage.RINGING) {
                UnwokenEntity ahead = walkers.get(i - 1);
                double gap = walker.position().distanceTo(ahead.position());
                // A gap of exactly SPACING gives 0.7. The multiplier falls to its 0.6 floor at a
                // gap of 1.5 and reaches its 1.6 cap at 5.5.
                base *= Mth.clamp(0.7 + (gap - SPACING) * 0.25, 0.6, 1.6);
            }
            if (stage == Stage.LEAVING) {
                base *= 1.2;
            }
            return base;
        }
    }

    private static final List<Procession> ACTIVE = new ArrayList<>();
    /** Per-player game time of the next ambient look. */
    private static final java.util.Map<UUID, Long> NEXT_LOOK = new java.util.HashMap<>();
    /**
     * Starting at 0 means the first toll check comes on the first whole second.
     */
    private static long nextTollLook;

    /**
     * This is the live list, not a copy.
     */
    public static List<Procession> active() {
        return ACTIVE;
    }

    public static void tick(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        Iterator<Procession> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Procession p = it.next();
            // Dead or removed walkers are dropped first, so step never sees them. end() then
            // releases whatever is left.
            p.walkers.removeIf(walker -> walker.isRemoved() || !walker.isAlive());
            if (p.walkers.isEmpty()) {
                end(p);
                it.remove();
            } else if (step(overworld, p)) {
                end(p);
                it.remove();
            }
        }
        long time = overworld.getGameTime();
        // The rest runs once a second.
        if (time % 20 != 0) {
            return;
        }
        for (ServerPlayer player : overworld.players()) {
            long next = NEXT_LOOK.computeIfAbsent(player.getUUID(),
                    id -> time + 20 * 60 + overworld.random.nextInt(LOOK_EVERY));
            if (time < next) {
                continue;
            }
            NEXT_LOOK.put(player.getUUID(), time + LOOK_EVERY);
            // At a one-in-6 chance every 2 minutes, a player gets a try about every 12 minutes on
            // average.
            if (overworld.random.nextInt(CHANCE) == 0) {
                tryProcession(overworld, player, false);
            }
        }
        if (time >= nextTollLook) {
            nextTollLook = time + TOLL_EVERY;
            if (UnwokenEye.open(overworld) && overworld.random.nextInt(TOLL_CHANCE) == 0) {
                tryToll(overworld, null, false);
            }
        }
    }

    /** @return true when the procession is done and should be removed. */
    private static boolean step(ServerLevel level, Procession p) {
        p.ticks++;
        if (!p.toll && level.isDay()) {
            // Night processions go at daybreak.
            vanish(level, p);
            return true;
        }
        // leave() switches the stage and this tick carries on as LEAVING.
        if (p.toll && !UnwokenEye.open(level) && p.stage != Stage.LEAVING && p.stage != Stage.BROKEN) {
            // The Eye shut mid-toll: they leave.
            leave(level, p);
        }
        if (p.stage == Stage.BROKEN) {
            // A broken toll stays while the Eye is open at night, then goes.
            if (!UnwokenEye.open(level) || level.isDay()) {
                vanish(level, p);
                return true;
            }
            return false;
        }
        UnwokenEntity leader = p.leader();
        if (leader == null) {
            return true;
        }
        if (!p.toll && p.walkers.stream().anyMatch(w -> !w.isAsleep())) {
            // A night procession halts while any of it is awake; dawn takes it otherwise.
            p.waypoint = null;
            return false;
        }

        // The trail and formation are kept only while walking.
        if (p.stage == Stage.WALKING) {
            p.markTrail();
            keepTogether(level, p);
        }
        boolean done = switch (p.stage) {
            case WALKING -> walk(level, p, leader);
            case DESCENDING -> descend(level, p);
            case RINGING -> ringStep(level, p, leader);
            case LEAVING -> {
                // A leaving procession is removed after 45 seconds, or after 10 seconds once no
                // player within 24 can see any of it. Both limits count from leave(), which resets
                // ticks.
                if (p.ticks > 20 * 45
                        || (p.walkers.stream().allMatch(w -> nobodySees(level, w, 24)) && p.ticks > 20 * 10)) {
                    // Gone once out of sight, or out of patience.
                    yield vanishQuietly(p);
                }
                yield false;
            }
            case BROKEN -> false;
        };
        return done;
    }

    private static boolean walk(ServerLevel level, Procession p, UnwokenEntity leader) {
        Vec3 at = leader.position();
        if (p.toll) {
            // Follow the player while they're here and alive.
            ServerPlayer toward = p.toward == null ? null
                    : level.getServer().getPlayerList().getPlayer(p.toward);
            if (toward != null && toward.level() == level && toward.isAlive()) {
                p.goal = toward.position();
            }
            // Rings within TOLL_STOP (20), or within TOLL_BAR (48) after two stuck checks in a
            // row, which is about a minute of little headway. Resetting ticks makes ringStep's
            // 50-tick pause count from arrival.
            if (at.distanceTo(p.goal) <= TOLL_STOP || (p.stuck >= 2 && at.distanceTo(p.goal) <= TOLL_BAR)) {
                p.stage = Stage.RINGING;
                p.ring = at;
                p.ticks = 0;
                for (UnwokenEntity walker : p.walkers) {
                    walker.getNavigation().stop();
                }
                return false;
            }
            // The waypoint is refreshed once a second so the toll keeps turning after a moving
            // player.
            if (p.waypoint == null || p.ticks % 20 == 0) {
                p.waypoint = ground(level, p.goal, at);
            }
        } else {
            BlockPos well = p.well;
            if (well == null) {
                return true;
            }
            Vec3 mouth = Vec3.atBottomCenterOf(well);
            // Within 24 of the mouth the leader makes for the head of the stair (phi 12).
            if (at.distanceTo(mouth) < 24) {
                // Near the Well: head for the top of the stair, then go down it.
                Vec3 head = WellLayout.stairPoint(well, 12);
                p.waypoint = head;
                if (arrived(leader, head, 3)) {
                    p.stage = Stage.DESCENDING;
                    BindingMod.LOGGER.info("[unwoken] a procession of {} reaches its Well at {} and goes down the stair",
                            p.walkers.size(), well);
                }
            } else if (p.waypoint == null || at.distanceTo(p.waypoint) < 4
                    || (leader.getNavigation().isDone() && p.ticks % 40 == 0)) {
                // Step toward the Well, turning more at random the longer they're stuck.
                Vec3 dir = mouth.subtract(at).multiply(1, 0, 1).normalize();
                double leg = Math.min(LEG, at.distanceTo(mouth));
                // The random turn grows with how stuck they are: up to ±0.27 radians after one
                // stuck check and ±0.8 radians (about 46°) from three on.
                double turn = p.stuck > 0 ? (level.random.nextDouble() - 0.5) * 1.6 * Math.min(1, p.stuck / 3.0) : 0;
                double c = Math.cos(turn);
                double s = Math.sin(turn);
                // This rotates the flat heading by the turn angle; the leg is never longer than
                // the distance left to the mouth.
                Vec3 ahead = new Vec3(dir.x * c - dir.z * s, 0, dir.x * s + dir.z * c).scale(leg);
                p.waypoint = ground(level, at.add(ahead), at);
            }
        }

        // Every 30 seconds: little headway counts as stuck; four in a row and they're gone.
        if (p.ticks % 600 == 0) {
            if (at.distanceTo(p.lastPlace) < 4) {
                p.stuck++;
            } else {
                p.stuck = 0;
            }
            p.lastPlace = at;
            if (p.stuck >= 4) {
                BindingMod.LOGGER.info("[unwoken] a procession at {} can't find its way on: it's gone",
                        BlockPos.containing(at));
                if (p.toll) {
                    // A lost toll goes without smoke; a lost night procession goes in a puff.
                    return vanishQuietly(p);
                }
                vanish(level, p);
                return true;
            }
        }
        return false;
    }

    /** Keeps the formation together: while it's stretched the leader holds, and after
        {@link #WAIT_AT_MOST} ticks the stragglers fade. */
    private static void keepTogether(ServerLevel level, Procession p) {
        UnwokenEntity leader = p.leader();
        if (leader == null) {
            return;
        }
        double far = 0;
        for (int i = 1; i < p.walkers.size(); i++) {
            far = Math.max(far, p.walkers.get(i).distanceTo(p.walkers.get(i - 1)));
        }
        // The formation is stretched when any neighbouring gap passes 9.9 (SPACING + STRETCH).
        boolean stretched = far > SPACING + STRETCH;
        if (!stretched) {
            p.stretched = false;
            p.waited = 0;
            return;
        }
        p.stretched = true;
        p.waited++;
        if (p.waited < WAIT_AT_MOST) {
            return;
        }
        // Stragglers fade away.
        for (int i = p.walkers.size() - 1; i >= 1; i--) {
            UnwokenEntity stray = p.walkers.get(i);
            if (stray.distanceTo(p.walkers.get(i - 1)) > SPACING + STRETCH) {
                level.sendParticles(ParticleTypes.WHITE_SMOKE, stray.getX(), stray.getY(0.5), stray.getZ(),
                        12, 0.25, 0.6, 0.25, 0.01);
                p.walkers.remove(i);
                p.down.remove(stray);
                p.onTrail.remove(stray);
                stray.discard();
            }
        }
        p.stretched = false;
        p.waited = 0;
    }

    /** Walks each member down the Well's stair; deep enough and unseen, they're gone.
        Returns {@code true} once all are gone. */
    private static boolean descend(ServerLevel level, Procession p) {
        BlockPos well = p.well;
        if (well == null) {
            return true;
        }
        Vec3 head = WellLayout.stairPoint(well, 12);
        // This iterates over a copy because walkers are removed inside the loop.
        for (UnwokenEntity walker : List.copyOf(p.walkers)) {
            Double phi = p.down.get(walker);
            if (phi == null) {
                // Still up top, crossing to the head of the stair.
                if (arrived(walker, head, 2.5)) {
                    // Walkers join the stair at 12.0, the same point as the stair head.
                    p.down.put(walker, 12.0);
                } else if (p.leader() == walker) {
                    p.waypoint = head;
                }
                continue;
            }
            Vec3 point = WellLayout.stairPoint(well, phi);
            if (arrived(walker, point, 1.6)) {
                // Each point reached moves a walker 18 further. Starting at 12, phi passes 270 at
                // 282 (15 steps) and 540 at 552 (30 steps). The check below uses the value from
                // before this tick's step.
                p.down.put(walker, phi + 18);
            }
            // Past 270 they go only where no player within 20 sees them; past 540 they go
            // regardless.
            if ((phi > 270 && nobodySees(level, walker, 20)) || phi > 540) {
                p.walkers.remove(walker);
                p.down.remove(walker);
                walker.discard();
            }
        }
        return p.walkers.isEmpty();
    }

    /** Rings the toll; once it's done the procession leaves. Always returns false. */
    private static boolean ringStep(ServerLevel level, Procession p, UnwokenEntity leader) {
        // A tollTicks of -1 means the toll hasn't started; the group pauses 50 ticks (2.5 s) after
        // arriving.
        if (p.tollTicks < 0) {
            // Arrived: gather a breath, then ring out.
            if (p.ticks < 50) {
                return false;
            }
            p.tollTicks = 0;
            for (UnwokenEntity walker : p.walkers) {
                walker.setFacingUp(true);
            }
            if (leader instanceof UnwokenBellwardenEntity warden) {
                warden.peal(true);
            }
            p.bar = new ServerBossEvent(Component.translatable("message.binding.unwoken.toll.bar"),
                    BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
            BindingMod.LOGGER.info("[unwoken] a toll begins at {}", leader.blockPosition());
        }
        p.tollTicks++;
        // Peals fall at toll ticks 1, 71, 141 and so on: 18 peals over the 1200-tick toll.
        if (p.tollTicks % PEAL_LENGTH == 1) {
            // Peal from above the leader.
            level.playSound(null, leader.getX(), leader.getY() + 2.0, leader.getZ(),
                    UnwokenSounds.TOLL_PEAL.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
        }
        if (p.tollTicks % 4 == 0) {
            for (UnwokenEntity walker : p.walkers) {
                // With a count of 0, the offsets act as a direction (straight up) and 0.25 as its
                // speed, so each particle rises from the walker's head.
                level.sendParticles(ParticleTypes.END_ROD,
                        walker.getX() + (level.random.nextDouble() - 0.5) * 0.6,
                        walker.getY() + walker.getBbHeight(),
                        walker.getZ() + (level.random.nextDouble() - 0.5) * 0.6, 0, 0, 1, 0, 0.25);
            }
        }
        if (p.bar != null) {
            // The bar fills from 0 to 1 over the 1200 ticks.
            p.bar.setProgress(Mth.clamp(p.tollTicks / (float) TOLL_TICKS, 0, 1));
            // Membership is refreshed every 10 ticks. Players join within 48 but leave only past
            // 64, so someone near the edge doesn't flicker on and off the bar.
            if (p.tollTicks % 10 == 1) {
                // Players within 48 join the bar; those gone, elsewhere or past 64 leave it.
                Vec3 middle = leader.position();
                for (ServerPlayer was : List.copyOf(p.bar.getPlayers())) {
                    if (was.hasDisconnected() || was.level() != level || was.distanceToSqr(middle) > 64 * 64) {
                        p.bar.removePlayer(was);
                    }
                }
                for (ServerPlayer now : level.players()) {
                    if (!now.isSpectator() && now.distanceToSqr(middle) < 48 * 48) {
                        p.bar.addPlayer(now);
                    }
                }
            }
        }
        // After leave() the stage is LEAVING, so step's Eye-shut check won't call leave() again
        // next tick.
        if (p.tollTicks >= TOLL_TICKS) {
            // Done: the toll shuts the Eye, and they leave.
            BindingMod.LOGGER.info("[unwoken] a toll finishes at {}: OpenEye.end", leader.blockPosition());
            OpenEye.end(level);
            UnwokenEye.tolledShut();
            for (ServerPlayer player : level.players()) {
                player.displayClientMessage(Component.translatable("message.binding.unwoken.toll.done")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
            }
            leave(level, p);
        }
        return false;
    }

    /** Ends any ringing and turns the procession away from its goal. */
    private static void leave(ServerLevel level, Procession p) {
        p.stage = Stage.LEAVING;
        p.ticks = 0;
        if (p.bar != null) {
            p.bar.removeAllPlayers();
            p.bar = null;
        }
        UnwokenEntity leader = p.leader();
        for (UnwokenEntity walker : p.walkers) {
            walker.setFacingUp(false);
            if (walker instanceof UnwokenBellwardenEntity warden) {
                warden.peal(false);
            }
        }
        if (leader != null) {
            // Head 40 blocks away from the goal.
            Vec3 away = leader.position().subtract(p.goal).multiply(1, 0, 1);
            // With the leader on the goal there's no direction away, so it heads toward +x.
            if (away.lengthSqr() < 0.001) {
                away = new Vec3(1, 0, 0);
            }
            p.waypoint = ground(level, leader.position().add(away.normalize().scale(40)), leader.position());
        }
    }

    /** A toll's Bellwarden killed: those under the bar and the killer get the trigger and a
        message, and the rest of the toll turns on the killer where it may. */
    static void breakToll(Procession p, @Nullable LivingEntity killer) {
        // The stage is set first, so tolling() turns false and WalkGoal lets go of the walkers.
        // This runs from lost() after the Bellwarden is removed, so any is the next walker. level
        // is null only when none are left, and then it only changes the log line.
        p.stage = Stage.BROKEN;
        UnwokenEntity any = p.leader();
        ServerLevel level = any != null && any.level() instanceof ServerLevel ls ? ls : null;
        List<ServerPlayer> tollers = new ArrayList<>();
        if (p.bar != null) {
            tollers.addAll(p.bar.getPlayers());
            p.bar.removeAllPlayers();
            p.bar = null;
        }
        // The killer is told even when not under the bar, and is never added twice.
        if (killer instanceof ServerPlayer slayer && !tollers.contains(slayer)) {
            tollers.add(slayer);
        }
        for (ServerPlayer player : tollers) {
            ModTriggers.fire(player, "unwoken_let_it_watch");
            player.displayClientMessage(Component.translatable("message.binding.unwoken.toll.broken")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
        for (UnwokenEntity walker : p.walkers) {
            walker.setFacingUp(false);
            // Walkers turn on the killer only where mayChaseNow allows it.
            if (killer != null && killer.isAlive() && walker.mayChaseNow(killer)) {
                walker.setTarget(killer);
            }
        }
        BindingMod.LOGGER.info("[unwoken] a toll is broken{}",
                level == null ? "" : " (its Bellwarden killed)");
    }

    /** They vanish in a puff of smoke. */
    private static void vanish(ServerLevel level, Procession p) {
        for (UnwokenEntity walker : p.walkers) {
            level.sendParticles(ParticleTypes.WHITE_SMOKE, walker.getX(), walker.getY(0.5), walker.getZ(),
                    12, 0.25, 0.6, 0.25, 0.01);
            walker.discard();
        }
        p.walkers.clear();
    }

    private static boolean vanishQuietly(Procession p) {
        for (UnwokenEntity walker : p.walkers) {
            walker.discard();
        }
        p.walkers.clear();
        return true;
    }

    /**
     * Walkers are released rather than discarded. With procession null, their WalkGoal stops
     * applying.
     */
    private static void end(Procession p) {
        if (p.bar != null) {
            p.bar.removeAllPlayers();
            p.bar = null;
        }
        for (UnwokenEntity walker : p.walkers) {
            walker.procession = null;
        }
    }

    static boolean arrived(UnwokenEntity walker, Vec3 to, double within) {
        double dx = walker.getX() - to.x;
        double dz = walker.getZ() - to.z;
        double flat = dx * dx + dz * dz;
        // && binds before ||. A walker has arrived within the distance horizontally and within 1.6
        // vertically, or at any height once its navigation is done and it is within the distance
        // plus 1.5. For example, a within of 1.6 also accepts 3.1 once it has stopped.
        return flat < within * within && Math.abs(walker.getY() - to.y) < 1.6
                || (walker.getNavigation().isDone() && flat < (within + 1.5) * (within + 1.5));
    }

    private static boolean nobodySees(ServerLevel level, UnwokenEntity walker, double range) {
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.distanceToSqr(walker) < range * range
                    && player.hasLineOfSight(walker)) {
                return false;
            }
        }
        return true;
    }

    /** The surface at {@code at}'s column; where the chunk isn't loaded, {@code at} at
        {@code near}'s height. */
    private static Vec3 ground(ServerLevel level, Vec3 at, Vec3 near) {
        // The load check uses near's height. The result is centred on the block at the heightmap
        // top, ignoring leaves. An unloaded column gives back at itself, uncentred, at near's
        // height.
        BlockPos column = BlockPos.containing(at.x, near.y, at.z);
        if (!level.isLoaded(column)) {
            return new Vec3(at.x, near.y, at.z);
        }
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column.getX(), column.getZ());
        return new Vec3(column.getX() + 0.5, y, column.getZ() + 0.5);
    }

    // ------------------------------------------------------------------ forming

    /** A Priest with a few Acolytes, walking to the player's nearest Well. {@code forced}
        skips the night/Eye, cap and unsure-Well checks. */
    public static String tryProcession(ServerLevel level, ServerPlayer player, boolean forced) {
        if (level.dimension() != Level.OVERWORLD) {
            return "not in the overworld";
        }
        if (!forced && (level.isDay() || UnwokenEye.open(level))) {
            return "not a quiet night";
        }
        // The cap counts only night processions, but the nearness check below also counts tolls
        // within 128.
        if (!forced && ACTIVE.stream().filter(p -> !p.toll).count() >= AT_ONCE) {
            return AT_ONCE + " processions walk already";
        }
        for (Procession other : ACTIVE) {
            UnwokenEntity leader = other.leader();
            if (leader != null && leader.distanceToSqr(player) < 128 * 128) {
                return "a procession is already near";
            }
        }
        Wells.Nearest nearest = Wells.nearestSoFar(level, player.getBlockX(), player.getBlockZ(), WELL_REACH, 3);
        BlockPos well = nearest.well();
        if (nearest.unsure() && !forced) {
            return "the nearest Well isn't known yet (being worked out)";
        }
        if (well == null) {
            return "no Well within " + WELL_REACH;
        }
        Vec3 goal = Vec3.atBottomCenterOf(well);
        double walk = goal.subtract(player.position()).horizontalDistance();
        // A player within 64 blocks of the Well (horizontally) gets no procession.
        if (walk < 64) {
            return "too near its Well (" + (int) walk + ")";
        }
        RandomSource random = level.random;
        // Set them down 40 to 64 blocks from the player, on the side away from the Well.
        double bearing = Math.atan2(player.getX() - goal.x, player.getZ() - goal.z);
        for (int tries = 0; tries < 10; tries++) {
            double a = bearing + (random.nextDouble() - 0.5) * Math.toRadians(120);
            double r = 40 + random.nextDouble() * 24;
            Vec3 at = ground(level, player.position().add(Math.sin(a) * r, 0, Math.cos(a) * r), player.position());
            if (!standable(level, at)) {
                continue;
            }
            // A priest and a small flock, heading for the mouth.
            int acolytes = 3 + random.nextInt(3);
            Procession formation = new Procession(false, well, goal);
            Vec3 dir = goal.subtract(at).multiply(1, 0, 1).normalize();
            // This is the facing for the walking direction. For example, heading +z gives 0 and
            // heading -x gives 90.
            float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
            formation.walkers.add(walker(level, UnwokenEntities.PRIEST.get(), at, yaw, false, well));
            for (int i = 1; i <= acolytes; i++) {
                // Followers start SPACING apart behind the leader. Where that spot isn't standable
                // they share the leader's spot.
                Vec3 spot = ground(level, at.subtract(dir.scale(SPACING * i)), at);
                formation.walkers.add(walker(level, UnwokenEntities.ACOLYTE.get(),
                        standable(level, spot) ? spot : at, yaw, false, well));
            }
            // A walker that failed to be created is dropped. If the Priest failed, the first
            // Acolyte leads.
            formation.walkers.removeIf(w -> w == null);
            if (formation.walkers.isEmpty()) {
                return "couldn't set them down";
            }
            for (UnwokenEntity walker : formation.walkers) {
                walker.procession = formation;
            }
            ACTIVE.add(formation);
            BindingMod.LOGGER.info("[unwoken] a procession of {} at {} walks toward the Well at {} ({} blocks)",
                    formation.walkers.size(), BlockPos.containing(at), well, (int) at.distanceTo(goal));
            return "a procession of " + formation.walkers.size() + " at " + BlockPos.containing(at).toShortString()
                    + " walking to the Well at " + well.toShortString();
        }
        return "no ground to set them down on";
    }

    /** A Bellwarden and Acolytes (sometimes a Priest) walking toward a player while the Eye is
        open. {@code forced} skips the Eye, nightly-cap and busy checks. */
    public static String tryToll(ServerLevel level, @Nullable ServerPlayer near, boolean forced) {
        if (level.dimension() != Level.OVERWORLD) {
            return "not in the overworld";
        }
        if (!forced && !UnwokenEye.open(level)) {
            return "the Eye isn't open";
        }
        // night is the whole-day count, so tolls are tallied per day of the world's day time.
        long night = level.getDayTime() / 24000L;
        UnwokenData data = UnwokenData.get(level.getServer());
        if (!forced && data.tolls(night) >= TOLLS_A_NIGHT) {
            return "two tolls tonight already";
        }
        List<ServerPlayer> candidates = new ArrayList<>();
        if (near != null) {
            candidates.add(near);
        } else {
            for (ServerPlayer player : level.players()) {
                if (!player.isSpectator() && player.isAlive()) {
                    candidates.add(player);
                }
            }
        }
        RandomSource random = level.random;
        // The shuffle is seeded from the level's random, so which player is tried first follows
        // that random.
        Collections.shuffle(candidates, new java.util.Random(random.nextLong()));
        for (ServerPlayer player : candidates) {
            // Skip players another toll is already near.
            boolean tolling = false;
            for (Procession p : ACTIVE) {
                UnwokenEntity leader = p.leader();
                // Players within 96 of another toll's leader are skipped unless forced.
                if (p.toll && leader != null && leader.distanceToSqr(player) < 96 * 96) {
                    tolling = true;
                }
            }
            if (tolling && !forced) {
                continue;
            }
            // Skip players close to a Well whose Great Bell is busy.
            BlockPos well = Wells.nearestSoFar(level, player.getBlockX(), player.getBlockZ(), 2000, 3).well();
            if (!forced && well != null && player.position().distanceTo(Vec3.atCenterOf(well)) < 160
                    && GreatBellBlockEntity.busy(level, well)) {
                continue;
            }
            // From the Well's side when one is known; from any bearing otherwise.
            double bearing = well != null
                    ? Math.atan2(well.getX() + 0.5 - player.getX(), well.getZ() + 0.5 - player.getZ())
                    : random.nextDouble() * Math.PI * 2;
            for (int tries = 0; tries < 10; tries++) {
                double a = bearing + (random.nextDouble() - 0.5) * Math.toRadians(70);
                double r = 40 + random.nextDouble() * 16;
                Vec3 at = ground(level, player.position().add(Math.sin(a) * r, 0, Math.cos(a) * r), player.position());
                if (!standable(level, at)) {
                    continue;
                }
                Procession formation = new Procession(true, well, player.position());
                formation.toward = player.getUUID();
                Vec3 dir = player.position().subtract(at).multiply(1, 0, 1).normalize();
                float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
                formation.walkers.add(walker(level, UnwokenEntities.BELLWARDEN.get(), at, yaw, true, well));
                // Acolytes, sometimes with a Priest right behind the Bellwarden.
                int acolytes = 3 + random.nextInt(3);
                boolean priest = random.nextBoolean();
                for (int i = 1; i <= acolytes + (priest ? 1 : 0); i++) {
                    Vec3 spot = ground(level, at.subtract(dir.scale(SPACING * i)), at);
                    EntityType<? extends UnwokenEntity> kind = i == 1 && priest
                            ? UnwokenEntities.PRIEST.get() : UnwokenEntities.ACOLYTE.get();
                    formation.walkers.add(walker(level, kind, standable(level, spot) ? spot : at, yaw,
                            true, well));
                }
                formation.walkers.removeIf(w -> w == null);
                // A toll must be led by a Bellwarden, since lost() and ringStep depend on it. If
                // it couldn't be made, the rest are discarded and no other spot or player is
                // tried.
                if (formation.walkers.isEmpty() || !(formation.walkers.get(0) instanceof UnwokenBellwardenEntity)) {
                    vanishQuietly(formation);
                    return "couldn't set them down";
                }
                for (UnwokenEntity walker : formation.walkers) {
                    walker.procession = formation;
                }
                ACTIVE.add(formation);
                // A toll is counted against tonight's limit only once it has been set down.
                data.countToll(night);
                BindingMod.LOGGER.info("[unwoken] a toll of {} at {} walks toward {}",
                        formation.walkers.size(), BlockPos.containing(at), player.getGameProfile().getName());
                return "a toll of " + formation.walkers.size() + " at " + BlockPos.containing(at).toShortString()
                        + " walking toward " + player.getGameProfile().getName();
            }
        }
        // This is also the answer when there are no candidates at all.
        return "no ground to set them down on";
    }

    private static boolean standable(ServerLevel level, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        // Only ground in loaded, entity-ticking chunks counts.
        if (!level.isLoaded(pos) || !level.isPositionEntityTicking(pos)) {
            return false;
        }
        BlockState below = level.getBlockState(pos.below());
        // Ground needs a sturdy dry top below and two free, fluid-free blocks for the body.
        return below.isFaceSturdy(level, pos.below(), Direction.UP)
                && below.getFluidState().isEmpty()
                && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                && level.getFluidState(pos).isEmpty();
    }

    @Nullable
    private static UnwokenEntity walker(ServerLevel level, EntityType<? extends UnwokenEntity> type,
            Vec3 at, float yaw, boolean awake, @Nullable BlockPos well) {
        UnwokenEntity walker = type.create(level);
        if (walker == null) {
            return null;
        }
        // The walker is placed before finalizeMobSpawn, so the spawn setup sees its real position.
        walker.moveTo(at.x, at.y, at.z, yaw, 0);
        walker.setYHeadRot(yaw);
        walker.setYBodyRot(yaw);
        EventHooks.finalizeMobSpawn(walker, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.EVENT, null);
        walker.setTransient();
        walker.setWell(well);
        level.addFreshEntityWithPassengers(walker);
        // Only tolls wake their walkers. A night procession must stay asleep, since step halts it
        // while any member is awake.
        if (awake) {
            walker.wakeQuietly();
        }
        return walker;
    }

    /** Forgets all processions (their walkers stay) and the timers. */
    public static void clear() {
        for (Procession p : ACTIVE) {
            end(p);
        }
        ACTIVE.clear();
        NEXT_LOOK.clear();
        nextTollLook = 0;
    }

    /** Walks a procession member to where its procession wants it. */
    static final class WalkGoal extends Goal {
        private final UnwokenEntity walker;
        private int repath;

        WalkGoal(UnwokenEntity walker) {
            this.walker = walker;
            // Holding MOVE and LOOK keeps other goals from steering or turning the walker while
            // this runs.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            Procession p = walker.procession;
            // A broken toll's walkers are left to their other goals, such as fighting.
            if (p == null || p.stage == Stage.BROKEN) {
                return false;
            }
            // Night processions walk only while asleep; a live target takes over unless a
            // toll's walker isn't fighting yet.
            if (!p.toll && !walker.isAsleep()) {
                return false;
            }
            LivingEntity target = walker.getTarget();
            // A toll still walking keeps its walkers in line while they have a target but aren't
            // fighting yet.
            return target == null || !target.isAlive()
                    || (p.tolling() && !walker.fighting());
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void stop() {
            walker.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            Procession p = walker.procession;
            if (p == null) {
                return;
            }
            Vec3 to = p.targetFor(walker);
            // A ringing leader stands still.
            if (p.stage == Stage.RINGING && p.leader() == walker) {
                walker.getNavigation().stop();
                return;
            }
            if (to == null) {
                walker.getNavigation().stop();
                if (p.stage == Stage.RINGING && p.ring != null) {
                    walker.getLookControl().setLookAt(p.ring.x, p.ring.y + 1.5, p.ring.z);
                }
                return;
            }
            // Within about 0.77 blocks (0.6 squared) of its ring spot, a walker stops and faces
            // the middle.
            if (p.stage == Stage.RINGING && walker.position().distanceToSqr(to) < 0.6) {
                walker.getNavigation().stop();
                if (p.ring != null) {
                    walker.getLookControl().setLookAt(p.ring.x, p.ring.y + 1.5, p.ring.z);
                }
                return;
            }
            repath--;
            // The path is asked for again every 10 ticks, or as soon as the last one ends.
            if (repath <= 0 || walker.getNavigation().isDone()) {
                repath = 10;
                walker.getNavigation().moveTo(to.x, to.y, to.z, p.speedFor(walker, to));
            }
        }
    }
}
