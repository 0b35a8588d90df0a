package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.registry.ModParticles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Hostile mobs caught near a {@linkplain LullabyShellItem shell} fall ASLEEP:
 * AI off, waking on a timer. They snore slumber motes while they sleep.
 */
final class Lulled {

    static final int TICKS = 160; // eight seconds
    static final String TAG = "binding_lulled";

    private Lulled() {}

    private record Sleep(ResourceKey<Level> level, long until) {}

    /**
     * Keyed by UUID with the mob's dimension and wake time; the TAG on the mob mirrors the wake
     * time.
     */
    private static final Map<UUID, Sleep> SLEEPING = new HashMap<>();

    /** Lull hostile mobs near {@code player}: returns how many fell asleep. */
    static int lull(ServerLevel level, Player player, double reach) {
        long until = level.getGameTime() + TICKS;
        int count = 0;
        // The box is a cheap first pass; the predicate trims it to a sphere of radius reach.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(reach),
                m -> m.isAlive() && m instanceof Enemy && m.distanceToSqr(player) <= reach * reach)) {
            if (!canSleep(mob)) continue;
            // Lulling again extends the wake time, but the fall-asleep steps run only once.
            boolean already = SLEEPING.containsKey(mob.getUUID());
            SLEEPING.put(mob.getUUID(), new Sleep(level.dimension(), until));
            mob.getPersistentData().putLong(TAG, until); // survives reloads
            if (!already) fallAsleep(mob);
            count++;
        }
        return count;
    }

    private static boolean canSleep(Mob mob) {
        // A mob whose AI was turned off elsewhere is left alone, so waking never turns its AI back
        // on.
        if (mob.isNoAi() && !SLEEPING.containsKey(mob.getUUID())) return false; // AI already off by someone else
        if (mob.getType().is(Tags.EntityTypes.BOSSES)) return false;
        if (mob instanceof EnderDragon || mob instanceof WitherBoss) return false;
        // The Dreamer itself never sleeps.
        if (mob instanceof DreamerEntity) return false;
        return true;
    }

    private static void fallAsleep(Mob mob) {
        mob.setNoAi(true);
        mob.setTarget(null);
        mob.getNavigation().stop();
        mob.setAggressive(false);
        if (mob instanceof Creeper creeper) creeper.setSwellDir(-1); // stop any mid-swell
        mob.stopUsingItem();
    }

    static boolean asleep(Entity entity) {
        return SLEEPING.containsKey(entity.getUUID());
    }

    static void wake(Mob mob) {
        SLEEPING.remove(mob.getUUID());
        mob.getPersistentData().remove(TAG);
        mob.setNoAi(false);
    }

    /** A sleeper that crossed a relog or a chunk unload: the tag remembers, the map may not. */
    static void loaded(Mob mob) {
        // SLEEPING lives only in memory; a TAG without a map entry means this server never tracked
        // the sleep.
        if (!mob.getPersistentData().contains(TAG) || SLEEPING.containsKey(mob.getUUID())) return;
        // time left is unknown after a reload: wake clean rather than sleep forever
        mob.getPersistentData().remove(TAG);
        mob.setNoAi(false);
    }

    static void tick(MinecraftServer server) {
        if (SLEEPING.isEmpty()) return;
        // Copied because entries are removed while looping.
        for (UUID id : List.copyOf(SLEEPING.keySet())) {
            Sleep sleep = SLEEPING.get(id);
            if (sleep == null) continue;
            ServerLevel level = server.getLevel(sleep.level());
            Entity entity = level == null ? null : level.getEntity(id);
            // An unloaded mob also lands here: its NoAi flag and TAG stay, and loaded() wakes it
            // when it returns.
            if (!(entity instanceof Mob mob) || !mob.isAlive()) {
                SLEEPING.remove(id); // gone or dead: stop tracking
                continue;
            }
            if (level.getGameTime() >= sleep.until()) {
                SLEEPING.remove(id);
                mob.getPersistentData().remove(TAG);
                mob.setNoAi(false);
                continue;
            }
            // Target and swell are cleared on every sleeping tick, not just when sleep begins.
            mob.setTarget(null);
            if (mob instanceof Creeper creeper) creeper.setSwellDir(-1);
            // Asleep in the air: settle to the ground slowly.
            if (!mob.onGround() && !mob.isNoGravity() && !mob.isInWater()) {
                // Falls 0.35 blocks per tick until it lands, swims or has gravity off.
                mob.move(MoverType.SELF, new Vec3(0, -0.35, 0));
            }
            // Adding the entity id staggers sleepers, so each puffs once every 8 ticks but not all
            // on the same tick.
            if ((level.getGameTime() + mob.getId()) % 8 == 0) {
                // Slumber motes.
                level.sendParticles(ModParticles.DEEP_MOTE.get(), mob.getX(),
                        mob.getY() + mob.getBbHeight() + 0.2, mob.getZ(), 0, 0, 0.03, 0, 1);
                level.sendParticles(ModParticles.DEEP_MOTE.get(),
                        mob.getX() + (level.random.nextDouble() - 0.5) * mob.getBbWidth(),
                        mob.getY() + mob.getBbHeight() * 0.6,
                        mob.getZ() + (level.random.nextDouble() - 0.5) * mob.getBbWidth(), 0, 0, 0.025, 0, 1);
            }
        }
    }

    static void clear() {
        SLEEPING.clear();
    }
}
