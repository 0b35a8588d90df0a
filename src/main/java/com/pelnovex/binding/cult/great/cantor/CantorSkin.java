package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.corpsepower.Power;
import com.pelnovex.binding.disguise.WornCorpses;
import com.pelnovex.binding.spoils.SpoilsHarm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The worn Cantor's Lure: while it lasts, enemies in range that can see the wearer are pulled
 * toward them, and slowed once they arrive.
 */
public final class CantorSkin {

    private CantorSkin() {}

    /** Reach of the pull. */
    static final double DRAWS = 16;
    /** Horizontal distance at which a mob counts as arrived. */
    static final double ARRIVE = 2.2;
    /** Per-tick pull speed toward the wearer. */
    static final double PULL = 0.28;
    /** Ticks of slowness given to an arrived mob. */
    static final int HOLDS = 60;

    /** Wearers mid-lure — player -> start tick. */
    private static final Map<UUID, Long> SWAYING = new HashMap<>();
    /** Mobs each wearer has already slowed on arrival. */
    private static final Map<UUID, Set<UUID>> HELD = new HashMap<>();

    /** Is the player wearing a Cantor's corpse? */
    public static boolean worn(Player player) {
        CorpseData data = CorpseItems.data(WornCorpses.worn(player));
        return data != null && data.type() == CantorEntities.CANTOR.get();
    }

    /**
     * Starts the Lure for the wearer; it lasts {@code CantorMotion.lureTicks()}.
     */
    public static Power.Result lure(ServerPlayer player, CorpseData corpse) {
        ServerLevel level = player.serverLevel();
        // Restarting a lure resets its start and forgets the mobs it already slowed, so they can
        // be slowed again.
        SWAYING.put(player.getUUID(), level.getGameTime());
        HELD.remove(player.getUUID());
        // action 5: lure begins
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CantorSkinPayload(player.getId(), (byte) 5, 0));
        level.playSound(null, player.getX(), player.getEyeY() + 1.0, player.getZ(),
                CantorSounds.LURE.get(), SoundSource.PLAYERS, 1.6f, 1.1f);
        return Power.Result.lasting(CantorMotion.lureTicks());
    }

    /** Drive the Lure for every wearer; release them when it ends. */
    static void tick(MinecraftServer server) {
        if (SWAYING.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Long>> it = SWAYING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            // A missing player yields -1, which falls into the end branch below. Logging out
            // therefore always ends the lure.
            long into = player == null ? -1
                    : player.serverLevel().getGameTime() - e.getValue();
            if (player == null || !player.isAlive() || player.isSpectator()
                    || !worn(player) || into < 0 || into >= CantorMotion.lureTicks()) {
                // Clients are only told to stop when the lure is cut short mid-run. Natural expiry
                // and a vanished player send nothing.
                if (player != null && into >= 0 && into < CantorMotion.lureTicks()) {
                    // cut short: tell clients to stop (action 0)
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                            new CantorSkinPayload(player.getId(), (byte) 0, 0));
                }
                // HELD is always dropped together with the SWAYING entry, so neither outlives the
                // lure.
                HELD.remove(e.getKey());
                it.remove();
                continue;
            }
            // Pulling only happens from tick 20 to tick 69, which is 50 ticks. If lureTicks() is
            // 20 or less, nothing is ever pulled.
            if (into < 20) {
                continue; // a beat of humming before the mobs answer
            }
            if (into >= 70) {
                continue; // no more pulling after this
            }
            draw(player, into);
        }
    }

    /**
     * Pull every enemy in range toward the wearer; once one arrives, slow it once.
     */
    private static void draw(ServerPlayer player, long into) {
        ServerLevel level = player.serverLevel();
        Set<UUID> held = HELD.computeIfAbsent(player.getUUID(), k -> new HashSet<>());
        for (Mob mob : level.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(DRAWS), m -> m instanceof Enemy && m.isAlive()
                        && !SpoilsHarm.immovable(m) && !m.isAlliedTo(player))) {
            if (mob.distanceToSqr(player) > DRAWS * DRAWS || !mob.hasLineOfSight(player)) {
                continue;
            }
            // Height is zeroed, so the pull never lifts a mob or drags it down.
            Vec3 way = player.position().subtract(mob.position()).multiply(1, 0, 1);
            double flat = way.length();
            // Arrival uses horizontal distance only. A mob directly above or below within 2.2
            // blocks counts as arrived.
            if (flat <= ARRIVE) {
                // Arrived: slow it, once per lure.
                if (held.add(mob.getUUID())) {
                    // Amplifier 2 is Slowness III, lasting 60 ticks (3 seconds).
                    mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, HOLDS, 2),
                            player);
                    level.sendParticles(ParticleTypes.GLOW, mob.getX(), mob.getEyeY(), mob.getZ(),
                            6, 0.25, 0.25, 0.25, 0.02);
                }
                continue;
            }
            // Off any mount, then steer it in, overriding its own navigation.
            if (mob.isPassenger()) {
                mob.stopRiding();
            }
            // The pull is scaled to a fixed speed. For example, at a flat distance of 10 the push
            // is 0.28 blocks per tick, the same as at any other distance.
            Vec3 v = way.scale(PULL / flat);
            // Falling speed is kept, but upward speed is capped at 0.1 so the pull cannot launch a
            // mob.
            mob.setDeltaMovement(v.x, Math.min(mob.getDeltaMovement().y, 0.1), v.z);
            // hurtMarked makes the server send the new velocity to clients.
            mob.hurtMarked = true;
            // Navigation is stopped so pathfinding does not replace this tick's push.
            mob.getNavigation().stop();
            // Particles appear only every fourth tick.
            if (into % 4 == 0) {
                level.sendParticles(CantorEntity.SONG, mob.getX(), mob.getEyeY(), mob.getZ(), 2,
                        0.2, 0.2, 0.2, 0.0);
            }
        }
    }

    /** Forget all lures and holds. */
    static void clear() {
        SWAYING.clear();
        HELD.clear();
    }
}
