package com.pelnovex.binding.unwoken.well;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.unwoken.LiftPayload;
import com.pelnovex.binding.unwoken.UnwokenSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The ride up: a player is levitated up the well's column, steered first
 * toward its wall and then toward its axis, washed out on the client once high
 * enough, and then handed to the Back of the Sky.
 */
public final class Lift {

    /** Levitation amplifier for the ride. */
    private static final int LEVEL = 10;
    /** Ticks after which the wash starts even if the height is not reached. */
    private static final int WASH_AT_TICKS = 180;
    /** Ticks between the wash and the hand-over. */
    private static final int WASH_TICKS = 20;
    /** Height above the floor at which the wash starts. */
    private static final double WASH_AT_HEIGHT = 80.0;
    /** Top sideways speed when steering the player. */
    private static final double SIDE_PULL = 0.30;
    /** Persistent-data tag {bell, copy}, so a ride cut off by logging out can be settled on login. */
    private static final String LIFTING = "binding_unwoken_lifting";

    private Lift() {
    }

    /**
     * ticks and washed are one-element arrays so the counters can change while the record stays as
     * it is; washed holds -1 until the wash starts, then the tick it started on.
     */
    private record Lifted(BlockPos bell, BlockPos axis, int floorY,
                          int copy, int[] ticks, int[] washed) {
    }

    /**
     * In memory only; the persistent-data tag under LIFTING is what outlasts a logout.
     */
    private static final Map<UUID, Lifted> LIFTED = new HashMap<>();

    public static boolean lifting(ServerPlayer player) {
        return LIFTED.containsKey(player.getUUID());
    }

    /** Begin the ride, unless one is already under way for this player. */
    public static void start(ServerPlayer player, BlockPos bell, BlockPos axis, int floorY, int copy) {
        if (LIFTED.containsKey(player.getUUID())) return;
        // immutable() keeps later changes to a mutable position passed in from moving the stored
        // bell or axis.
        LIFTED.put(player.getUUID(), new Lifted(bell.immutable(), axis.immutable(), floorY,
                copy, new int[]{0}, new int[]{-1}));
        CompoundTag tag = new CompoundTag();
        tag.putLong("bell", bell.asLong());
        tag.putInt("copy", copy);
        // Written at the start, so a logout at any point in the ride is settled by onLogin.
        player.getPersistentData().put(LIFTING, tag);
        // A passenger's position follows its vehicle, so the column could not carry the player
        // while mounted.
        if (player.isPassenger()) player.stopRiding();
        // 240 ticks outlasts the 180-tick fallback plus the 20-tick wash, so levitation cannot
        // lapse before the hand-over; amplifier 10 is level XI, with no particles or icon.
        player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 240, LEVEL, false, false, false));
        player.fallDistance = 0.0f;
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                UnwokenSounds.LIFT.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
        BindingMod.LOGGER.info("[unwoken] the column lifts {} (copy {})",
                player.getGameProfile().getName(), copy);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (LIFTED.isEmpty()) return;
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, Lifted>> it = LIFTED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Lifted> entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Lifted lift = entry.getValue();
            // Logged out, dead or removed: the entry is dropped here, but the persistent tag stays
            // for onLogin to settle.
            if (player == null || !player.isAlive() || player.isRemoved()) {
                it.remove();
                continue;
            }
            if (step(player, lift)) it.remove();
        }
    }

    /** One tick of the ride. Returns true once the ride is over. */
    private static boolean step(ServerPlayer player, Lifted lift) {
        // Counts from 1 on the first step.
        int t = ++lift.ticks()[0];
        player.fallDistance = 0.0f;
        ServerLevel level = player.serverLevel();
        double over = player.getY() - lift.floorY();

        if (lift.washed()[0] < 0) {
            // Low in the shaft, steer toward a point 1.7 blocks off the axis;
            // higher up, toward the axis itself. The pull is capped and the
            // player keeps rising.
            double ax = lift.axis().getX() + 0.5;
            double az = lift.axis().getZ() + 0.5;
            double dx = player.getX() - ax;
            double dz = player.getZ() - az;
            double r = Math.sqrt(dx * dx + dz * dz);
            // Below 9.5 blocks up the target is 1.7 blocks off the axis, on the player's own side
            // along z; higher up it is the axis.
            double want = over < 9.5 ? 1.7 : 0.0;
            // Steering runs only on even ticks, and only when the player is more than 0.25 blocks
            // off the wanted radius.
            if ((t & 1) == 0 && Math.abs(r - want) > 0.25) {
                double tx, tz;
                if (want > 0) {
                    // The wall point is offset along z only; x always aims at the axis.
                    tx = ax;
                    tz = az + (dz >= 0 ? want : -want);
                } else {
                    tx = ax;
                    tz = az;
                }
                double mx = tx - player.getX();
                double mz = tz - player.getZ();
                double m = Math.sqrt(mx * mx + mz * mz);
                // Speed is 0.35 of the gap, at most 0.30: from 2 blocks away it is 0.30, from 0.5
                // away 0.175.
                double pull = Math.min(SIDE_PULL, m * 0.35);
                if (m > 0.001) {
                    Vec3 v = player.getDeltaMovement();
                    // Upward speed is raised to at least 0.45, so steering never slows the climb.
                    player.setDeltaMovement(mx / m * pull, Math.max(v.y, 0.45), mz / m * pull);
                    // Marks the new velocity to be sent to the client, which otherwise moves the
                    // player on its own.
                    player.hurtMarked = true;
                }
            }
            // A trail of light around the rising player.
            if (t % 3 == 0)
                level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 0.2, player.getZ(),
                        2, 0.4, 0.3, 0.4, 0.04);
            // Whichever comes first: 80 blocks above the floor or 180 ticks.
            if (over >= WASH_AT_HEIGHT || t >= WASH_AT_TICKS) {
                lift.washed()[0] = t;
                // The client washes out over the same 20 ticks the server waits before the
                // hand-over.
                LiftPayload.send(player, WASH_TICKS);
            }
            return false;
        }
        // For example, washed at tick 150: ticks 151–169 wait, and tick 170 hands over.
        if (t - lift.washed()[0] < WASH_TICKS) return false;
        handOver(player, lift.bell(), lift.copy());
        return true;
    }

    private static void handOver(ServerPlayer player, BlockPos bell, int copy) {
        player.removeEffect(MobEffects.LEVITATION);
        // Cleared before arriving, so a later login cannot settle the same ride a second time.
        player.getPersistentData().remove(LIFTING);
        player.fallDistance = 0.0f;
        BindingMod.LOGGER.info(
                "[unwoken] {} is handed over to the Back of the Sky (copy {}) at {} over the floor",
                player.getGameProfile().getName(), copy,
                String.format("%.1f", player.getY() - (bell.getY() - 4)));
        BackOfSky.arrive(player, copy, bell);
        // Still outside the realm after arriving: come down slowly.
        if (!BackOfSky.isRealm(player.level()))
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 400, 0));
    }

    /** Logging back in with an unfinished ride: finish the hand-over if the way
     *  up from the Bell is still open in the overworld; otherwise end the ride
     *  and let the player down in slow fall. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // With no ride stored this is an empty tag, and the check below returns.
        CompoundTag tag = player.getPersistentData().getCompound(LIFTING);
        if (!tag.contains("bell")) return;
        BlockPos bell = BlockPos.of(tag.getLong("bell"));
        // A dead player only has the stale tag dropped.
        if (!player.isAlive()) {
            player.getPersistentData().remove(LIFTING);
            return;
        }
        // The in-memory entry is gone by now, so a resumed ride skips the climb and hands over at
        // once, but only in the overworld with the way still open for the stored bell.
        if (player.level().dimension() == Level.OVERWORLD && BackOfSky.wayOpen(player.server.overworld(), bell)) {
            player.displayClientMessage(Component.translatable("message.binding.unwoken.lift_resumed")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            handOver(player, bell, tag.getInt("copy"));
            return;
        }
        // The way has closed: the ride ends where the player is, gently.
        player.getPersistentData().remove(LIFTING);
        player.fallDistance = 0.0f;
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 400, 0));
        player.displayClientMessage(Component.translatable("message.binding.unwoken.lift_lost")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        BindingMod.LOGGER.info("[unwoken] {} is back, but the way up from the Bell at {} has closed: let down gently",
                player.getGameProfile().getName(), bell);
    }

    public static void clear() {
        LIFTED.clear();
    }
}
