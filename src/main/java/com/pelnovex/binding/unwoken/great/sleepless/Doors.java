package com.pelnovex.binding.unwoken.great.sleepless;

import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.unwoken.UnwokenEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Sleepers around a Sleepless, and waking or lulling them. */
public final class Doors {
    private Doors() {}

    /**
     * Stores a game-time deadline. A mob counts as lulled only while its AI is off and this tick
     * is still ahead of the level's game time. A missing key reads as 0, which never passes.
     */
    private static final String LULLED = "binding_lulled";

    /** A living sleeper: drowsy or in bed, a sleeping Unwoken, or a mob lulled with its AI off -
     *  never a Sleepless, one of the greats, or a creative or spectating player. */
    public static boolean isSleeper(LivingEntity entity) {
        if (!entity.isAlive() || entity instanceof SleeplessEntity || entity.getType().is(SleeplessEntity.GREATS)) {
            return false;
        }
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        // Unwoken are judged only by their own sleep flag. A drowsy or bed-sleeping Unwoken that
        // isn't asleep by that flag is not a sleeper.
        if (entity instanceof UnwokenEntity unwoken) {
            return unwoken.isAsleep();
        }
        if (Drowsy.asleep(entity) || entity.isSleeping()) {
            return true;
        }
        return entity instanceof Mob mob && mob.isNoAi()
                && mob.getPersistentData().getLong(LULLED) > entity.level().getGameTime();
    }

    /** Sleepers within reach of the entity, nearest first. */
    public static List<LivingEntity> near(ServerLevel level, LivingEntity at, double reach) {
        // The box reaches 8 blocks up and down whatever the reach, and the distance filter trims
        // it to a sphere. So with a reach above 8, sleepers more than 8 blocks above or below are
        // still missed.
        List<LivingEntity> found = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                at.getBoundingBox().inflate(reach, 8.0, reach), entity -> entity != at && isSleeper(entity)
                        && entity.distanceToSqr(at) <= reach * reach));
        // Squared distances sort in the same order as true distances.
        found.sort((a, b) -> Double.compare(a.distanceToSqr(at), b.distanceToSqr(at)));
        return found;
    }

    /** Wakes this sleeper, turning an Unwoken at the prey. */
    public static void wake(LivingEntity door, @Nullable LivingEntity prey) {
        // Checks run in order, and only the first match acts. An Unwoken always goes through
        // startAwake. A drowsy entity that is also in bed only gets Drowsy.wake on this call.
        if (door instanceof UnwokenEntity unwoken) {
            unwoken.startAwake(prey, false);
        } else if (Drowsy.asleep(door)) {
            Drowsy.wake(door);
        } else if (door.isSleeping()) {
            if (door instanceof ServerPlayer player) {
                player.stopSleepInBed(true, true);
            } else {
                door.stopSleeping();
            }
        }
    }

    /** Whether the entity can be put to sleep: awake, able to drowse and not kept awake, and an
     *  Unwoken, an animal, or a pinned player in survival or adventure. */
    public static boolean hushable(LivingEntity entity) {
        // An entity that is already a sleeper is refused, so it can't be hushed twice.
        if (!entity.isAlive() || isSleeper(entity) || !Drowsy.canDrowse(entity) || Drowsy.keptAwake(entity)) {
            return false;
        }
        if (entity.getType().is(SleeplessEntity.GREATS)) {
            return false;
        }
        if (entity instanceof UnwokenEntity) {
            return true;
        }
        if (entity instanceof Player player) {
            return !player.isCreative() && !player.isSpectator() && player.hasEffect(SleeplessEffects.PINNED);
        }
        return entity instanceof Animal;
    }

    /** The reach as a box. */
    public static AABB around(LivingEntity at, double reach) {
        // Matches the box near() searches before its distance filter, so keep the 8.0 in step.
        return at.getBoundingBox().inflate(reach, 8.0, reach);
    }
}
