/*
 * Static helpers through which other code spawns the two summonable kin and gives orders to kin it
 * holds only as a plain Entity. The two spawn methods follow the same order: create the entity,
 * place it, link it to its fight, finalize the spawn through the NeoForge hook, then add it to the
 * level. The query and command helpers use instanceof checks, so they are harmless on any other
 * entity: they return false, do nothing, or fall back to a plain discard.
 */
package com.pelnovex.binding.backofsky.kin;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public final class SkyKin {
    private SkyKin() {}

    /**
     * Spawns a persistent chanter at {@code from}, posted at {@code post} and facing {@code yRot};
     * counted as summoned when it belongs to a fight, as a structure spawn otherwise.
     */
    @Nullable
    public static Mob chanter(ServerLevel level, Vec3 from, BlockPos post, float yRot, @Nullable Entity fight) {
        // EntityType.create can yield null, and the caller then gets null instead of a mob.
        ChanterEntity chanter = SkyKinEntities.CHANTER.get().create(level);
        if (chanter == null) {
            return null;
        }
        chanter.moveTo(from.x, from.y, from.z, yRot, 0f);
        chanter.setYHeadRot(yRot);
        // The post and its facing are stored apart from the spawn point, so a chanter can appear
        // at one place and keep another as its post.
        chanter.setPost(post, yRot);
        chanter.setFight(fight);
        // Finalizing runs before addFreshEntity, so the mob joins the world already set up.
        // Difficulty is read at the post, not at the spawn point. A chanter with a fight counts as
        // summoned, and one without counts as a structure spawn.
        EventHooks.finalizeMobSpawn(chanter, level, level.getCurrentDifficultyAt(post),
                fight != null ? MobSpawnType.MOB_SUMMONED : MobSpawnType.STRUCTURE, null);
        // Marked persistent so the chanter is not despawned when players move away.
        chanter.setPersistenceRequired();
        level.addFreshEntity(chanter);
        return chanter;
    }

    public static boolean playing(Entity entity) {
        return entity instanceof ChanterEntity chanter && chanter.playing();
    }

    public static void stun(Entity chanter, int ticks) {
        if (chanter instanceof ChanterEntity c) {
            c.stun(ticks);
        }
    }

    /**
     * Summons a welter at {@code at} with a random facing, marking and targeting {@code target}
     * when one is given.
     */
    @Nullable
    public static Mob welter(ServerLevel level, Vec3 at, @Nullable ServerPlayer target, @Nullable Entity fight) {
        WelterEntity welter = SkyKinEntities.WELTER.get().create(level);
        if (welter == null) {
            return null;
        }
        // The facing is a random yaw in [0, 360); the pitch stays 0.
        welter.moveTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360f, 0f);
        welter.setFight(fight);
        // setMark receives the target even when it is null, while setTarget below is called only
        // for a real player.
        welter.setMark(target);
        // BlockPos.containing floors each coordinate, so (3.7, 64.2, -1.5) reads difficulty at (3,
        // 64, -2).
        EventHooks.finalizeMobSpawn(welter, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.MOB_SUMMONED, null);
        if (target != null) {
            welter.setTarget(target);
        }
        level.addFreshEntity(welter);
        return welter;
    }

    /**
     * A player counts as engulfed whenever some welter reports holding them.
     */
    public static boolean engulfed(ServerPlayer player) {
        return WelterEntity.holding(player) != null;
    }

    /**
     * Each kind is removed its own way: chanters crumble, welters are dismissed, and anything else
     * is discarded at once.
     */
    public static void dismiss(Entity kin) {
        if (kin instanceof ChanterEntity chanter) {
            chanter.crumble();
        } else if (kin instanceof WelterEntity welter) {
            welter.dismiss();
        } else {
            kin.discard();
        }
    }
}
