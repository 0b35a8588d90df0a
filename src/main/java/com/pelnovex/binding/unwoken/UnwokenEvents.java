package com.pelnovex.binding.unwoken;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.relic.RelicWear;
import com.pelnovex.binding.unwoken.well.Lift;
import com.pelnovex.binding.unwoken.well.Wells;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Unwoken's side of the server tick: each player's wells, the mask's stillness price, and
 * particle trails. All of it is held in memory only and cleared when the server stops.
 */
public final class UnwokenEvents {

    /** Seconds of stillness before the mask makes its wearer drowsy. */
    private static final int STILL_SECONDS = 5;

    /** Distinct sleepers a player must pass close to for the sleepwalker advancement. */
    private static final int SLEEPERS = 5;

    private UnwokenEvents() {}

    /** Which sleepers each player has passed close to. */
    private static final Map<UUID, Set<UUID>> PASSED = new HashMap<>();

    /** Where the mask last saw each player, and for how many readings they have stayed there. */
    private static final Map<UUID, Vec3> STILL_AT = new HashMap<>();
    private static final Map<UUID, Integer> STILL_FOR = new HashMap<>();

    /** A trail's horizontal direction and the ticks it has left. */
    private record Trail(Vec3 dir, int[] left) {}

    /**
     * The countdown is a one-element array so trails() can decrement it in place without replacing
     * the record.
     */
    private static final Map<UUID, Trail> TRAILS = new HashMap<>();

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        Processions.tick(server);
        TokenHum.tick(server);
        ServerLevel overworld = server.overworld();
        long now = overworld.getGameTime();

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // The player's entity id offsets each schedule so players do not all land on one tick.
            // Wells run every 40 ticks and the mask every 20; with id 7, the mask runs when now is
            // 13, 33, 53 and so on. Every player uses overworld time.
            if ((now + player.getId()) % 40L == 0L) {
                Wells.visit(player);
            }
            if ((now + player.getId()) % 20L == 0L) {
                maskPrice(player);
            }
        }
        if (!TRAILS.isEmpty()) {
            trails(server);
        }
    }

    /** Forgets the sleepers a player has passed. */
    public static void woke(ServerPlayer player) {
        // The next passedClose starts a fresh count from zero.
        PASSED.remove(player.getUUID());
    }

    /** Records that a player passed close to a sleeper; enough distinct ones fire the advancement. */
    public static void passedClose(ServerPlayer player, UnwokenEntity sleeper) {
        var passed = PASSED.computeIfAbsent(player.getUUID(), id -> new HashSet<>());
        // add() is false for a sleeper already counted. The trigger therefore fires on the fifth
        // distinct sleeper and again on every new one after that.
        if (passed.add(sleeper.getUUID()) && passed.size() >= SLEEPERS) {
            ModTriggers.fire(player, "unwoken_sleepwalker");
        }
    }

    /**
     * A player wearing the mask who stands still long enough gets Drowsy, and keeps it while they
     * stay still.
     */
    private static void maskPrice(ServerPlayer player) {
        UUID id = player.getUUID();
        // Both entries are dropped, so taking the mask off or switching mode restarts the count.
        if (player.isSpectator() || player.isCreative() || !player.isAlive()
                || !RelicWear.wears(player, UnwokenItems.MASK.get())) {
            STILL_AT.remove(id);
            STILL_FOR.remove(id);
            return;
        }
        Vec3 at = player.position();
        // The readings come every 20 ticks; drifting less than a twentieth of a block between two
        // of them still counts as standing still.
        Vec3 was = STILL_AT.put(id, at);
        // 0.0025 is a squared distance, which is 0.05 blocks. Riding anything resets the count.
        // The first reading only sets the baseline at 0.
        if (was == null || was.distanceToSqr(at) > 0.0025 || player.isPassenger()) {
            STILL_FOR.put(id, 0);
            return;
        }
        // The count reaches 5 on the fifth still reading after the baseline, which is about 100
        // ticks.
        int still = STILL_FOR.merge(id, 1, Integer::sum);
        if (still < STILL_SECONDS) {
            return;
        }
        MobEffectInstance now = player.getEffect(Drowsy.EFFECT);
        if (now == null) {
            // A little longer than two readings, so it does not lapse between them.
            Drowsy.deepen(player, 50, 0);
            // The nod is shown only on the exact threshold reading, and only if no Drowsy was
            // already running then.
            if (still == STILL_SECONDS) {
                player.displayClientMessage(Component.translatable("message.binding.unwoken.mask_nod")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
        } else if (now.getAmplifier() == 0 && now.getDuration() < 30) {
            // Refresh the plain level while it is running out; stronger levels are left alone.
            player.addEffect(new MobEffectInstance(Drowsy.EFFECT, 50, 0));
        }
    }

    /** Shows a player a particle trail pointing along {@code dir} for {@code ticks} ticks. */
    public static void trail(ServerPlayer player, Vec3 dir, int ticks) {
        // Any earlier trail for this player is replaced. A straight up or down dir flattens to
        // zero, which gives glints with no horizontal drift.
        TRAILS.put(player.getUUID(),
                new Trail(dir.multiply(1.0, 0.0, 1.0).normalize(), new int[] {ticks}));
    }

    private static void trails(MinecraftServer server) {
        var it = TRAILS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            Trail trail = e.getValue();
            // The countdown drops before it is checked, so ticks = 10 lives 9 more ticks and shows
            // glints at 9, 6 and 3. A value of 1 or less shows nothing. An offline player's trail
            // is dropped.
            if (player == null || --trail.left()[0] <= 0) {
                it.remove();
                continue;
            }
            if (trail.left()[0] % 3 != 0) {
                continue;
            }
            ServerLevel level = player.serverLevel();
            Vec3 d = trail.dir();
            // A glint ahead of the player drifting along the trail, sent only to that player.
            double s = 0.08 + level.random.nextDouble() * 0.05;
            // With a count of 0, the three offsets act as a motion direction scaled by s.
            level.sendParticles(player, ParticleTypes.END_ROD, false,
                    player.getX() + d.x * 0.8 + (level.random.nextDouble() - 0.5) * 0.5,
                    player.getY() + 0.9 + level.random.nextDouble() * 0.5,
                    player.getZ() + d.z * 0.8 + (level.random.nextDouble() - 0.5) * 0.5,
                    0, d.x, 0.02, d.z, s);
        }
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Lift.onLogin(event);
    }

    /**
     * Everything is memory-only, so a restarted server begins with no state.
     */
    public static void onServerStopping(ServerStoppingEvent event) {
        Processions.clear();
        Lift.clear();
        TokenHum.clear();
        Wells.clear();
        UnwokenEye.reset();
        PASSED.clear();
        STILL_AT.clear();
        STILL_FOR.clear();
        TRAILS.clear();
    }
}
